/*
 * Callback for form entries: it reacts to a chosen FormField and supplies display text for one.
 */
package unnamed;

import app.FormField;

public interface ItemHandler {

    void onItemSelected(FormField item);

    String getItemText(FormField item);
}
