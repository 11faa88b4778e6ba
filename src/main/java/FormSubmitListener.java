/*
 * Collects the fields of one form and submits them when a submit button's command fires.
 * FormField.addToForm adds fields to the shared vector; commandAction walks it, URL-encodes each
 * non-empty name=value pair through AdForm.urlEncodeInto, and hands the result to the page's
 * request thread as a POST body or to its URL-opening thread after a '?'.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class FormSubmitListener implements ItemCommandListener {

    public final AdForm page;
    public final String method;
    public final String url;
    public final Vector fields = new Vector();
    public String title = "";

    public FormSubmitListener(AdForm page, String title, String method,
                              String url) {
        this.page = page;
        this.title = title;
        this.method = method;
        this.url = url;
    }


    public final void commandAction(Command c, Item item) {
        if (url != null) {
            StringBuffer data = new StringBuffer();
            // Walks from last to first, so pairs come out in reverse of registration: fields a
            // then b give b=...&a=...
            for (int i = fields.size() - 1; i >= 0; --i) {
                Object obj = fields.elementAt(i);
                if (obj != null) {
                    String name = null;
                    String value = null;
                    if (obj instanceof FormField) {
                        FormField field = (FormField) obj;
                        name = field.name;
                        value = field.getValue();
                    } else if (obj instanceof ChoiceGroup) {
                        ChoiceGroup choiceGroup = (ChoiceGroup) obj;
                        name = choiceGroup.getLabel();
                        int sel = choiceGroup.getSelectedIndex();
                        value = choiceGroup.getString(sel);
                    }
                    // Null or empty names and values are dropped, so a blank text field is not
                    // sent.
                    if (name != null && value != null && name.length() > 0 &&
                        value.length() > 0) {
                        if (data.length() > 0) {
                            data.append('&');
                        }
                        AdForm.urlEncodeInto(name, data);
                        data.append('=');
                        AdForm.urlEncodeInto(value, data);
                    }
                }
            }
            if (isPost()) {
                page.newRequestThread(url, data.toString()).start();
            } else {
                // With no pairs the URL still ends in '?'.
                page.openUrlThread(url + "?" + data.toString()).start();
            }
        }
    }


    public final boolean isPost() {
        // Compares case-insensitively, so post also counts; a null method means GET.
        return method != null && method.toUpperCase().equals("POST");
    }
}
