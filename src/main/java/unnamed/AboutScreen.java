/*
 * Builds the About page as an array of items: a centred icon, then product name with edition,
 * version, build number and date, a support link and any expiry text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 * The About page: product, edition, version and build, the support address and the licence
 * expiry.
 */
public final class AboutScreen {

    private final AppBase midlet;

    public AboutScreen(LicensedMidlet midlet, boolean active) {
        // The boolean is not kept, and the cast needs the midlet to be an AppBase.
        this.midlet = (AppBase) midlet;
    }

    public Object[] createContent() {
        Vector items = new Vector();
        items.addElement(new ImageItem(null, LicensedMidlet.getImage(midlet.getIconPath(false)),
                ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        // Edition reads Trial while unlicensed, Full otherwise.
        items.addElement(midlet.getProductName() + " " + midlet.getEdition(!midlet.isLicensed()) + "\n");
        items.addElement("Version " + midlet.getMidlet().getVersion() + "\n");
        items.addElement("Build " + AppConfig.buildNumber + " (" + AppConfig.buildDate + ")\n");
        items.addElement(new StringItem("Support", "www." + midlet.getSupportDomain()));
        // The expiry text is appended to the same Vector, so it comes last.
        midlet.addExpiryText(items);
        Object[] content = new Object[items.size()];
        items.copyInto(content);
        return content;
    }
}
