/*
 * Mutable holder for one form entry. It carries a label, a value, commands, attached data, a
 * position and display hints, all public so callers read and write them directly. The constructors
 * fill only the label, value and data. Every other field starts at its Java default (null or 0),
 * except the mode set by the four-argument constructor.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

public class FormField {

    public String label;
    public Object value;
    public Command command;
    public Command secondaryCommand;
    public Object data;
    public int index;
    public Item item;
    public int mode;
    public String hint;
    public String description;
    public String extra;

    public FormField() {
    }

    public FormField(String label) {
        this.label = label;
    }

    public FormField(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    public FormField(String label, Object value, Object data) {
        this.label = label;
        this.value = value;
        this.data = data;
    }

    // The mode argument is ignored; this constructor always uses mode 6.
    public FormField(String label, Object value, Object data, int mode) {
        this.label = label;
        this.value = value;
        this.data = data;
        this.mode = 6;
    }
}
