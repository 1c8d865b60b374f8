package unnamed;

import javax.microedition.lcdui.TextField;

 public final class IntegerTextField extends TextField {

    public IntegerTextField(String label, String v) {
        // At most 5 characters, numeric input only.
        super(label, v, 5, TextField.NUMERIC);
    }

    public final void setPosition(int p) {
        super.setString("" + p);
    }

    public final int getIntValue() {
        // Empty or unparsable text gives -1, the same as a typed -1.
        int i = -1;
        String s;
        if ((s = super.getString().trim()).length() > 0) {
            try {
                i = Integer.parseInt(s);
            } catch (Exception e) {
            }
        }
        return i;
    }
}
