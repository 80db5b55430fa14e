/*
 * Part of the stand-in for the select components of oracle.adf.view.rich.component.rich.input: the
 * choice of an item by its index (the components' default, valuePassThru="false"), so a bean may
 * offer select items whose values are objects. A component takes it when it is first drawn, if it
 * has no converter of its own and its items hold values that are not strings and that JSF has no
 * converter for (e.g. entities); an option then sends the index of its item among the component's
 * select items, and a sent index gives back that item's value. Items of an f:selectItems that are
 * not select items are read through its var, itemValue and itemLabel.
 */
package oracle.adf.view.rich.component.rich.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.faces.component.UIComponent;
import javax.faces.component.UISelectItem;
import javax.faces.component.UISelectItems;
import javax.faces.component.ValueHolder;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.model.SelectItem;

public class SelectItemIndexConverter implements Converter<Object>, Serializable {

    private static final long serialVersionUID = 1L;

    /** While a component draws its items in another order, the items in the order whose indexes its options send. */
    transient List<SelectItem> drawn;

    /**
     * Gives the component this converter when it has none and an item value needs it; the
     * components call it before they are drawn, once their items can be read.
     */
    static void use(UIComponent component) {
        ValueHolder holder = (ValueHolder) component;
        if (holder.getConverter() != null) {
            return;
        }
        FacesContext context = FacesContext.getCurrentInstance();
        for (SelectItem item : items(component)) {
            Object value = item.getValue();
            if (value != null && !(value instanceof String)
                    && context.getApplication().createConverter(value.getClass()) == null) {
                holder.setConverter(new SelectItemIndexConverter());
                return;
            }
        }
    }

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return items(component).get(Integer.parseInt(value)).getValue();
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) {
        List<SelectItem> items = drawn != null ? drawn : items(component);
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).getValue(), value)) {
                return String.valueOf(i);
            }
        }
        return "";
    }

    /** The select items of the component's f:selectItem and f:selectItems children, in order. */
    static List<SelectItem> items(UIComponent component) {
        List<SelectItem> items = new ArrayList<SelectItem>();
        for (UIComponent child : component.getChildren()) {
            if (child instanceof UISelectItem) {
                UISelectItem item = (UISelectItem) child;
                items.add(item.getValue() instanceof SelectItem ? (SelectItem) item.getValue()
                        : new SelectItem(item.getItemValue(), item.getItemLabel()));
            } else if (child instanceof UISelectItems && ((UISelectItems) child).getValue() instanceof Collection) {
                Map<String, Object> attributes = child.getAttributes();
                Map<String, Object> request = FacesContext.getCurrentInstance().getExternalContext().getRequestMap();
                for (Object item : (Collection<?>) ((UISelectItems) child).getValue()) {
                    if (item instanceof SelectItem) {
                        items.add((SelectItem) item);
                        continue;
                    }
                    // an item named by the tag's var, its value and label read from the tag's itemValue and itemLabel
                    String var = (String) attributes.get("var");
                    Object shadowed = request.put(var, item);
                    items.add(new SelectItem(attributes.get("itemValue"), String.valueOf(attributes.get("itemLabel"))));
                    if (shadowed == null) {
                        request.remove(var);
                    } else {
                        request.put(var, shadowed);
                    }
                }
            }
        }
        return items;
    }
}
