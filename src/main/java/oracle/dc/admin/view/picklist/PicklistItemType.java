/*
 * Wraps one item of a native choice list for the item table and the edit popup. The entity keeps
 * the item value as a string in the form the server stores (a whole number, a decimal number, or a
 * date as a UTC string), while the page works with the value typed for the list's data type:
 * 1 gives Long, 2 Double, 3 Date, and any other type String. The typed value is kept once read or
 * set, so it stays right after the items are converted to another data type.
 */
package oracle.dc.admin.view.picklist;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import oracle.odc.entity.PickListItemEntity;
import oracle.odc.util.DateUtil;

public class PicklistItemType implements Serializable {

    private static final long serialVersionUID = 1L;

    private PickListItemEntity itemEntity;
    private int listType;
    /**
     * Typed form of the entity's item value; null until it is read or set, and after clear.
     */
    private Object itemValue;

    /**
     * Wraps an existing item; the entity is shared, not copied.
     */
    public PicklistItemType(PickListItemEntity itemEntity, int listType) {
        this.itemEntity = itemEntity;
        this.listType = listType;
    }

    /**
     * Starts a new, empty item of the given list type.
     */
    public PicklistItemType(int listType) {
        this(new PickListItemEntity(), listType);
    }

    public PickListItemEntity getItemEntity() {
        return itemEntity;
    }

    public int getListType() {
        return listType;
    }

    /**
     * Stores the value in the entity in its string form and keeps the typed value.
     */
    public void setItemValue(Object itemValue) {
        this.itemValue = itemValue;
        itemEntity.setItemValue(convertItemValueToString(itemValue));
    }

    /**
     * The typed value, read from the entity's string by the list type on first use. A stored
     * string that does not read as the list type is returned as it is.
     */
    public Object getItemValue() {
        if (itemValue == null && itemEntity.getItemValue() != null) {
            String value = itemEntity.getItemValue();
            try {
                if (listType == 1) {
                    itemValue = Long.valueOf(value);
                } else if (listType == 2) {
                    itemValue = Double.valueOf(value);
                } else if (listType == 3) {
                    itemValue = DateUtil.dateFromUTCString(value);
                } else {
                    itemValue = value;
                }
            } catch (NumberFormatException e) {
                itemValue = value;
            } catch (ParseException e) {
                itemValue = value;
            }
        }
        return itemValue;
    }

    /**
     * The item value in the string form the entity stores.
     */
    public String getStringValue() {
        return itemEntity.getItemValue();
    }

    public void setDisplayValue(String displayValue) {
        itemEntity.setDisplayValue(displayValue);
    }

    public String getDisplayValue() {
        return itemEntity.getDisplayValue();
    }

    /**
     * Drops the kept typed value, so the next read takes it from the entity again.
     */
    public void clear() {
        this.itemValue = null;
    }

    /**
     * The string form stored for a value: a date as a UTC string, a whole number as its decimal
     * digits ("42"), any other number as a Java double ("4.5"), and anything else as its text; null
     * stays null.
     */
    public String convertItemValueToString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return DateUtil.toUTCString((Date)value);
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short ||
            value instanceof Byte || value instanceof BigInteger) {
            return String.valueOf(((Number)value).longValue());
        }
        if (value instanceof Number) {
            return String.valueOf(((Number)value).doubleValue());
        }
        return value.toString();
    }
}
