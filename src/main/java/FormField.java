/*
 * Turns one HTML-style form input into an LCDUI item and reports its current value for submission.
 * The constructor picks the item by type: text and password become TextFields, submit becomes a
 * button bound to the page's send command and the submit listener, select becomes a popup
 * ChoiceGroup filled afterwards through addOption, and any other type keeps its given value with
 * no visible item. addToForm registers the field with the listener, whose submit reads each field
 * through getValue, and appends the item to the page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FormField {

    private final AdForm page;
    public final String name;
    /**
     * Fixed value for types with no item; null for item-backed types so getValue reads the live
     * widget instead.
     */
    private final String value;
    public final Item item;
    /**
     * One StringItem per option, at the same index as its entry in choiceGroup; set only for
     * select fields.
     */
    private Vector options;
    private ChoiceGroup choiceGroup;


    public FormField(FormSubmitListener submitListener, AdForm page,
                     String name, String type, String value, String maxlength) {
        super();
        this.page = page;
        this.name = name;
        // Length cap used when maxlength is missing or not an integer, so a value like "abc"
        // leaves 2000.
        int maxLength = 2000;
        if (maxlength != null) {
            try {
                maxLength = Integer.parseInt(maxlength);
            } catch (Exception ex) {}
        }
        if (type == null) {
            type = "text";
        }
        if (type.equals("text")) {
            this.value = null;
            item = new TextField(null, value, maxLength, TextField.ANY);
        } else if (type.equals("password")) {
            this.value = null;
            item = new TextField(null, value, maxLength,
                                 TextField.PASSWORD);
        } else if (type.equals("submit")) {
            if (value == null) {
                value = "submit";
            }
            // A submit button stores no value, so getValue returns null for it and the listener
            // leaves it out of the data.
            item = new StringItem(null, value, StringItem.BUTTON);
            item.setLayout(Item.LAYOUT_2);
            this.value = null;
            if (submitListener != null) {
                item.setDefaultCommand(page.sendCommand);
                item.setItemCommandListener(submitListener);
            }
        } else if (type.equals("select")) {
            options = new Vector(1, 1);
            choiceGroup = new ChoiceGroup("",
                    Choice.POPUP);
            this.value = null;
            item = choiceGroup;
        } else {
            this.value = value;
            item = null;
        }
    }


    public String getValue() {
        if (value == null && item != null) {
            if (item instanceof TextField) {
                return ((TextField) item).getString();
            } else if (item.equals(choiceGroup)) {
                int sel = choiceGroup.getSelectedIndex();
                // A select with no options has no selection and so no value.
                if (sel < 0) {
                    return null;
                }
                // The option's text is its submitted value, not its shown label: an option added
                // as ("Red", "r") submits r.
                return ((StringItem) options.elementAt(sel)).getText();
            }
        }
        return value;
    }


    public void addOption(String name, String value, String selected) {
        try {
            choiceGroup.append(name, null);
            // The label keeps the shown name and the text keeps the value that getValue returns.
            StringItem option = new StringItem(name, value);
            options.addElement(option);
            if (selected.equals("selected")) {
                // A later option marked selected replaces the earlier choice, since a POPUP holds
                // one selection.
                choiceGroup.setSelectedIndex(options.size() - 1, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void addToForm(FormSubmitListener submitListener, AdForm page) {
        if (submitListener != null) {
            submitListener.fields.addElement(this);
        }
        page.append(item);
    }

}
