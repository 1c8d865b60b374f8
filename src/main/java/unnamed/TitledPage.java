/*
 * Base page holding a title, plus the Platform and Labels instance obtained from the midlet. Its
 * ItemHandler methods do nothing and return null, so subclasses override them to react to entries.
 */
package unnamed;

import app.FormField;

public class TitledPage implements ItemHandler {

    private String title;
    protected Platform platform;
    protected Labels menu;

    public TitledPage(LicensedMidlet midlet, String title) {
        this.title = title;
        this.menu = Labels.getInstance(midlet);
        this.platform = midlet.getMidlet();
    }

    public final String getTitle() {
        return title;
    }


    public void onItemSelected(FormField item) {
        
    }

    public String getItemText(FormField item) {
        return null;
    }

    
}
