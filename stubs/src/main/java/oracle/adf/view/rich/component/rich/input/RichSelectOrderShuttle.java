/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichSelectOrderShuttle: an ordered choice
 * of many items moved between two lists, here the plain JSF multiple-choice list box, which holds
 * the same list of chosen values, so the standard renderer draws it. It draws the chosen items
 * first, in the order chosen (a browser sends them in the order drawn; a page's script may move
 * them), then the others.
 */
package oracle.adf.view.rich.component.rich.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.faces.component.UIComponent;
import javax.faces.component.UISelectItems;
import javax.faces.component.html.HtmlSelectManyListbox;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

public class RichSelectOrderShuttle extends HtmlSelectManyListbox {

    /**
     * Draws it; first it takes the choice by item index when its items' values are objects.
     */
    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        SelectItemIndexConverter.use(this);
        super.encodeBegin(context);
    }

    /**
     * Draws the options, the chosen ones first in the order of the value, and leaves the items as
     * they were. Items chosen by index keep the indexes of the items as the bean gives them.
     */
    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        List<UISelectItems> ordered = new ArrayList<UISelectItems>();
        SelectItemIndexConverter byIndex = getConverter() instanceof SelectItemIndexConverter
                ? (SelectItemIndexConverter) getConverter() : null;
        if (getValue() instanceof List) {
            if (byIndex != null) {
                byIndex.drawn = SelectItemIndexConverter.items(this);
            }
            for (UIComponent child : getChildren()) {
                if (child instanceof UISelectItems && ((UISelectItems)child).getValue() instanceof Collection) {
                    // read once: a bean may make its items afresh on each call
                    Collection<?> all = (Collection<?>)((UISelectItems)child).getValue();
                    List<SelectItem> items = new ArrayList<SelectItem>();
                    for (Object chosen : (List<?>)getValue()) {
                        for (Object item : all) {
                            if (Objects.equals(((SelectItem)item).getValue(), chosen)) {
                                items.add((SelectItem)item);
                            }
                        }
                    }
                    for (Object item : all) {
                        if (!items.contains(item)) {
                            items.add((SelectItem)item);
                        }
                    }
                    ((UISelectItems)child).setValue(items);
                    ordered.add((UISelectItems)child);
                }
            }
        }
        super.encodeEnd(context);
        for (UISelectItems items : ordered) {
            items.setValue(null);
        }
        if (byIndex != null) {
            byIndex.drawn = null;
        }
    }
}
