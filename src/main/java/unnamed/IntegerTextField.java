/*
 * Numeric text field holding at most five characters, written and read as an int.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

 public final class IntegerTextField extends TextField {

    public IntegerTextField(String label, String v) {
        super(label, v, 5, TextField.NUMERIC);
    }

    public final void setPosition(int p) {
        super.setString("" + p);
    }

    public final int getIntValue() {
        // An empty or unparsable entry yields -1, which callers cannot tell apart from a typed -1.
        int value = -1;
        String s = super.getString().trim();
        if (s.length() > 0) {
            try {
                value = Integer.parseInt(s);
            } catch (Exception e) {
            }
        }
        return value;
    }
}
