/*
 * Stand-in for the UI framework's render kit: the host's render kits, each also giving Trinidad's
 * ExtendedRenderKitService (through Service.getRenderKitService), and drawing messages as the
 * framework shows them: each with its summary and, where it says more, its detail. The scripts that beans add are
 * kept in the request attribute "adfScripts" (a list), which a page writes out; a popup shown or hidden by one is
 * also noted in the request attribute "adfPopups" (its id to true or false), for the page to draw it or not. It also sets
 * Trinidad's SkinFactory to the framework's desktop skins (DesktopSkinFactory), which the preference bean offers.
 */
package oracle.adf.view.rich.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIMessages;

import javax.faces.context.FacesContext;
import javax.faces.render.RenderKit;
import javax.faces.render.RenderKitFactory;
import javax.faces.render.RenderKitWrapper;
import javax.faces.render.Renderer;
import javax.faces.render.RendererWrapper;

import oracle.adf.view.rich.skin.DesktopSkinFactory;

import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.skin.SkinFactory;
import org.apache.myfaces.trinidad.util.Service;

public class RichRenderKitFactory extends RenderKitFactory {

    private final RenderKitFactory wrapped;

    public RichRenderKitFactory(RenderKitFactory wrapped) {
        this.wrapped = wrapped;
        if (SkinFactory.getFactory() == null) {
            SkinFactory.setFactory(new DesktopSkinFactory());
        }
    }

    @Override
    public RenderKitFactory getWrapped() {
        return wrapped;
    }

    @Override
    public void addRenderKit(String renderKitId, RenderKit renderKit) {
        wrapped.addRenderKit(renderKitId, renderKit);
    }

    @Override
    public RenderKit getRenderKit(FacesContext context, String renderKitId) {
        RenderKit renderKit = wrapped.getRenderKit(context, renderKitId);
        return renderKit == null ? null : new ScriptingRenderKit(renderKit);
    }

    @Override
    public Iterator<String> getRenderKitIds() {
        return wrapped.getRenderKitIds();
    }

    private static final class ScriptingRenderKit extends RenderKitWrapper implements Service.Provider {

        private final RenderKit wrapped;

        ScriptingRenderKit(RenderKit wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public RenderKit getWrapped() {
            return wrapped;
        }

        @Override
        public Renderer getRenderer(String family, String rendererType) {
            Renderer renderer = super.getRenderer(family, rendererType);
            return renderer != null && UIMessages.COMPONENT_FAMILY.equals(family) ? new DetailedMessages(renderer) : renderer;
        }

        @Override
        public <T> T getService(Class<T> serviceClass) {
            return serviceClass == ExtendedRenderKitService.class ? serviceClass.cast(new Scripts()) : null;
        }
    }

    private static final class DetailedMessages extends RendererWrapper {

        private final Renderer wrapped;

        DetailedMessages(Renderer wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Renderer getWrapped() {
            return wrapped;
        }

        @Override
        public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
            for (FacesMessage message : context.getMessageList()) {
                if (Objects.equals(message.getSummary(), message.getDetail())) {
                    message.setDetail("");
                }
            }
            ((UIMessages)component).setShowDetail(true);
            super.encodeEnd(context, component);
        }
    }

    /**
     * Keeps the scripts in the request; the other members have nothing to do here.
     */
    private static final class Scripts implements ExtendedRenderKitService {

        private static final Pattern POPUP = Pattern.compile("AdfPage\\.PAGE\\.findComponent\\('(.*)'\\)\\.(show|hide)\\(\\);");

        @Override
        @SuppressWarnings("unchecked")
        public void addScript(FacesContext context, String script) {
            Map<String, Object> request = context.getExternalContext().getRequestMap();
            List<String> scripts = (List<String>)request.get("adfScripts");
            if (scripts == null) {
                scripts = new ArrayList<String>();
                request.put("adfScripts", scripts);
            }
            scripts.add(script);
            Matcher popup = POPUP.matcher(script);
            if (popup.matches()) {
                ((Map<String, Boolean>)request.computeIfAbsent("adfPopups", k -> new HashMap<String, Boolean>()))
                        .put(popup.group(1), "show".equals(popup.group(2)));
            }
        }

        @Override
        public void encodeScripts(FacesContext context) {
        }

        @Override
        public boolean shortCircuitRenderView(FacesContext context) {
            return false;
        }

        @Override
        public boolean isStateless(FacesContext context) {
            return false;
        }

        @Override
        public void encodeBegin(FacesContext context) {
        }

        @Override
        public void encodeEnd(FacesContext context) {
        }

        @Override
        public void encodeFinally(FacesContext context) {
        }
    }
}
