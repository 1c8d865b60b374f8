package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * A text field for the licence forms.
 */
public final class InputField extends TextField {

    public InputField(String label, String text, int maxSize, int constraints) {
        super(label, text, maxSize, constraints);
    }
}
