/*
 * Stand-in for the UI framework's skins as its Trinidad SkinFactory registers them: a few plain desktop skins, each
 * with the id "<family>.desktop", its family and a version, and no styling (the pages have none). The preference
 * bean offers them as skin choices and reads a chosen one's family and version; other members are not used here.
 */
package oracle.adf.view.rich.skin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;

import org.apache.myfaces.trinidad.context.LocaleContext;
import org.apache.myfaces.trinidad.context.RenderingContext;
import org.apache.myfaces.trinidad.skin.Icon;
import org.apache.myfaces.trinidad.skin.Skin;
import org.apache.myfaces.trinidad.skin.SkinAddition;
import org.apache.myfaces.trinidad.skin.SkinFactory;
import org.apache.myfaces.trinidad.skin.SkinVersion;

/**
 * Registers six unstyled desktop skins under "<family>.desktop" and finds them only by that id;
 * unlike Trinidad's skin factories, a lookup by family and render kit throws
 * UnsupportedOperationException here.
 */
public class DesktopSkinFactory extends SkinFactory {

    private final Map<String, Skin> skins = new LinkedHashMap<String, Skin>();

    public DesktopSkinFactory() {
        for (String family : new String[] { "blafplus-rich", "blafplus-medium", "blafplus", "fusion", "fusion-simple", "skyros-v1" }) {
            addSkin(family + ".desktop", new DesktopSkin(family));
        }
    }

    @Override
    public void addSkin(String skinId, Skin skin) {
        skins.put(skinId, skin);
    }

    @Override
    public Skin getSkin(FacesContext context, String skinId) {
        return skins.get(skinId);
    }

    @Override
    public Skin getSkin(FacesContext context, String family, String renderKitId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Skin getSkin(FacesContext context, String family, String renderKitId, String version) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<String> getSkinIds() {
        return skins.keySet().iterator();
    }

    private static final class DesktopSkin extends Skin {

        private final String family;

        DesktopSkin(String family) {
            this.family = family;
        }

        @Override public String getId() { return family + ".desktop"; }
        @Override public String getFamily() { return family; }
        @Override public SkinVersion getVersion() { return new SkinVersion("v1"); }
        @Override public String getRenderKitId() { return "org.apache.myfaces.trinidad.desktop"; }

        /**
         * Every styling, icon, property and addition member below throws
         * UnsupportedOperationException, where a Trinidad skin answers with its style sheets,
         * icons and properties.
         */
        @Override public String getStyleSheetDocumentId(RenderingContext context) { throw new UnsupportedOperationException(); }
        @Override public Map<String, String> getStyleClassMap(RenderingContext context) { throw new UnsupportedOperationException(); }
        @Override public String getStyleSheetName() { throw new UnsupportedOperationException(); }
        @Override public String getTranslatedString(LocaleContext context, String key) { throw new UnsupportedOperationException(); }
        @Override public Object getTranslatedValue(LocaleContext context, String key) { throw new UnsupportedOperationException(); }
        @Override public Icon getIcon(String name) { throw new UnsupportedOperationException(); }
        @Override public Icon getIcon(String name, boolean resolve) { throw new UnsupportedOperationException(); }
        @Override public Object getProperty(Object key) { throw new UnsupportedOperationException(); }
        @Override public void setProperty(Object key, Object value) { throw new UnsupportedOperationException(); }
        @Override public void registerIcon(String name, Icon icon) { throw new UnsupportedOperationException(); }
        @Override public void registerStyleSheet(String name) { throw new UnsupportedOperationException(); }
        @Override public void addSkinAddition(SkinAddition addition) { throw new UnsupportedOperationException(); }
        @Override public List<SkinAddition> getSkinAdditions() { throw new UnsupportedOperationException(); }
        @Override public boolean isDirty() { throw new UnsupportedOperationException(); }
        @Override public void setDirty(boolean dirty) { throw new UnsupportedOperationException(); }
    }
}
