/*
 * Keeps a stack of screens built from FormFields, held in two parallel Vectors with the main
 * screen at index 0, and turns user commands into calls on an ItemHandler. The UI thread only
 * posts command events into a queue; the worker thread takes them in next, which also records it
 * as the dispatch thread. run and openScreen loop on a pushed screen, dispatching events until the
 * stack drops below it, while ask and runModal wait for a single command on one screen and then
 * pop it. renew bumps a generation counter so that any thread blocked in next throws
 * CancelledException. An alert is kept pending for its timeout so that a screen change right after
 * it still shows it first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

import app.FormField;

/**
 * The display manager. Screens are built from FormFields and kept on a stack, the main screen
 * at the bottom. Commands are queued by the UI thread and handed to the handler on the worker
 * thread, in pause, waitForCommand and the modal runs; the handler's answer says where to go:
 * null to stay, "Back", "Main", or the title of the next screen.
 */
public final class Labels implements CommandListener, ItemCommandListener {

    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command backCommand = new Command("Back", Command.BACK, 2);
    public static final Command dismissCommand = new Command("Dismiss", Command.OK, 1);
    public static final Command linkCommand = new Command("Open Link", Command.ITEM, 1);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public static final Command cancelBackCommand = new Command("Cancel", Command.BACK, 2);
    public static final Command returnCommand = new Command("Back", Command.BACK, 1);
    /**
     * Added by createScreen to any screen that has help text; waitOn and dispatch recognise it by
     * identity and answer it with the help screen instead of passing it on.
     */
    private static final Command helpCommand = new Command("Help", Command.HELP, 90);

    /**
     * The Labels that create made last; the static showProgress and repaint use it, so create or
     * getInstance must have run before them.
     */
    private static Labels instance;

    private final Platform platform;
    private ItemHandler handler;
    /**
     * fields and screens always grow and shrink together: index i of one is the FormField that
     * built index i of the other.
     */
    private final Vector fields = new Vector();
    private final Vector screens = new Vector();
    /**
     * Pending events, each an Object[] of command, the Displayable it came from and the Item or
     * null; guarded by this.
     */
    private final Vector events = new Vector();
    /**
     * FormFields waiting to be shown as messages: label is the title, value the message, data the
     * dismiss Command.
     */
    private final Vector queued = new Vector();
    private final Hashtable helpTexts = new Hashtable();
    private final Hashtable screenTexts = new Hashtable();
    /**
     * Raised by renew; next compares it with the value it started with to know its wait was
     * cancelled.
     */
    private int generation;
    /**
     * The thread that last called next; showError uses it to tell the worker thread from others.
     */
    private Thread dispatchThread;
    private Alert alert;
    /**
     * Until this time a pending alert is put in front of the next screen shown.
     */
    private long alertEnd;
    /**
     * The caller-supplied Displayable built last and the commands put on it, so a rebuild can take
     * them off again.
     */
    private Displayable reused;
    private Vector reusedCommands;

    private Labels(LicensedMidlet midlet) {
        this.platform = midlet.getMidlet();
    }

    public static Labels create(LicensedMidlet midlet) {
        // Each call replaces the shared instance.
        instance = new Labels(midlet);
        return instance;
    }

    public static Labels getInstance(LicensedMidlet midlet) {
        if (instance == null) {
            create(midlet);
        }
        return instance;
    }

    /**
     * Ends every pending wait with a CancelledException and forgets the screens.
     */
    public Labels renew() {
        synchronized (this) {
            // Raising the generation and waking all waiters under the lock makes every blocked
            // next throw; pending events are dropped so commands from the old screens are never
            // dispatched.
            generation++;
            events.removeAllElements();
            notifyAll();
        }
        fields.removeAllElements();
        screens.removeAllElements();
        queued.removeAllElements();
        return this;
    }

    public void setHandler(ItemHandler handler) {
        this.handler = handler;
    }

    public void setScreenText(String title, String text) {
        screenTexts.put(title, text);
    }

    public void register(Object key, Object text) {
        helpTexts.put(key, text);
    }

    /**
     * Shows a screen; mode 0x10 makes it the main screen, under any screen opened over it.
     */
    public void show(FormField field) {
        Displayable d = createScreen(field);
        // Mode bit 0x10 marks the main screen: pushed when the stack is empty, otherwise put in
        // place of the bottom screen.
        if ((field.mode & 0x10) != 0) {
            if (fields.isEmpty()) {
                fields.addElement(field);
                screens.addElement(d);
            } else {
                fields.setElementAt(field, 0);
                screens.setElementAt(d, 0);
            }
            // Shown only when nothing is open over it; with stack [main, settings] a new main
            // screen replaces index 0 and settings stays on view until Back.
            if (fields.size() == 1) {
                display(d);
            }
        } else {
            open(field, d);
        }
    }

    /**
     * Runs a page's screens until they are left through the back command.
     */
    public void show(TitledPage page, String backLabel) {
        FormField field = new FormField(page.getTitle());
        page.onItemSelected(field);
        // The page's back command is replaced by one with the given label, whose BACK type lets
        // dispatch pop the screen.
        field.secondaryCommand = new Command(backLabel, Command.BACK, 1);
        run(page, field);
    }

    /**
     * Runs the handler's screen of that title, and the screens opened from it, until they are
     * left.
     */
    public void openScreen(ItemHandler handler, String title) {
        FormField field = new FormField(title);
        handler.onItemSelected(field);
        // A handler that has no screen for the title leaves value null, and nothing is opened.
        if (field.value != null) {
            run(handler, field);
        }
    }

    public void push(FormField field) {
        open(field, createScreen(field));
    }

    /**
     * Waits for a command on the screen pushed last, closes it and returns the command.
     */
    public Command runModal() {
        // The depth is that of the top screen; timeout 0 waits until a command comes or the wait
        // is cancelled.
        return waitOn(fields.size(), 0);
    }

    public void queue(FormField field) {
        queued.addElement(field);
    }

    /**
     * Waits up to ms for a command and hands it to the handler.
     */
    public void pause(Object obj, int ms) {
        // Queued messages come first, each waiting to be dismissed, before a new command is
        // awaited.
        showQueued();
        Object[] event = next(ms);
        // With no handler set the command is taken off the queue and dropped.
        if (event != null && handler != null) {
            dispatch(handler, event);
        }
    }

    /**
     * Waits up to ms for a command of any screen and returns it, or null.
     */
    public Command waitForCommand(Object obj, int ms) {
        // The command may come from any screen, and no screen is closed.
        Object[] event = next(ms);
        return event == null ? null : (Command) event[0];
    }

    public Command askChoice(String title, String text, Command[] commands) {
        return ask(new FormField(title, text, commands), 0);
    }

    public Command askCommand(String text, Command command, int timeout) {
        // The given command and Cancel on an untitled screen; a positive timeout returns null when
        // it runs out.
        return ask(new FormField("", text, new Object[]{command, cancelCommand}), timeout);
    }

    public Command askOption(String title, String text, Object[] labels) {
        return ask(new FormField(title, text, labels), 0);
    }

    public Command askItems(String title, Item[] items, Command[] commands) {
        return ask(new FormField(title, items, commands), 0);
    }

    public void showMessage(String title, Object message, Command dismiss) {
        ask(new FormField(title, message, dismiss), 0);
    }

    /**
     * Shows a text for ms over the current screen, without waiting.
     */
    public void showMessage(String text, int ms) {
        Alert a = new Alert(null, text, null, AlertType.INFO);
        a.setTimeout(ms);
        showAlert(a);
    }

    public void showNotice(String text) {
        showMessage(text, 2000);
    }

    /**
     * Shows a status line on the current screen; null clears it.
     */
    public void showStatus(String text) {
        Displayable d = platform.getCurrent();
        if (d != null) {
            d.setTicker(text == null ? null : new Ticker(text));
        }
    }

    /**
     * On the worker thread the error waits to be dismissed; elsewhere it shows as an alert.
     */
    public void showError(String title, Throwable t) {
        String text = t.getMessage() != null ? t.getMessage() : t.toString();
        // On the worker thread the message waits modally for Dismiss; any other thread gets an
        // Alert with no timeout, since a wait there would hold the thread that posts commands.
        if (Thread.currentThread() == dispatchThread) {
            showMessage(title, text, dismissCommand);
        } else {
            Alert a = new Alert(title, text, null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            showAlert(a);
        }
    }

    public static void showProgress(String text, Object obj, Item item) {
        Form form = new Form(text);
        if (item != null) {
            form.append(item);
        }
        form.addCommand(cancelCommand);
        form.setCommandListener(instance);
        // The form is not put on the stack, so its Cancel, though posted like any command, is
        // skipped by dispatch and waitOn and comes back only through waitForCommand.
        instance.display(form);
    }

    public static Item textItem(String text) {
        return new StringItem(null, text);
    }

    public static void repaint() {
        Displayable d = instance.platform.getCurrent();
        if (d instanceof Canvas) {
            ((Canvas) d).repaint();
        }
    }

    /**
     * mode is not used.
     */
    public void setCurrent(int mode, Displayable d) {
        display(d);
    }

    /**
     * Builds the screen: a Displayable is used as it is; Items, Strings or arrays of them are
     * laid out on a Form.
     */
    public Displayable createScreen(FormField field) {
        Displayable d;
        // Screen texts are looked up by the field's label, which is also the screen's title.
        String text = (String) screenTexts.get(field.label);
        if (field.value instanceof Displayable) {
            d = (Displayable) field.value;
            // A caller-supplied Form gets no text; other Displayables show it as a ticker.
            if (text != null && !(d instanceof Form)) {
                d.setTicker(new Ticker(text));
            }
        } else {
            Form form = new Form(field.label);
            append(form, field.value);
            if (text != null) {
                append(form, text);
            }
            d = form;
        }
        // Taking off the commands added the last time the same Displayable was built keeps them
        // from piling up on rebuilds.
        if (d == reused) {
            for (Enumeration e = reusedCommands.elements(); e.hasMoreElements();) {
                d.removeCommand((Command) e.nextElement());
            }
        }
        // Mode 8 builds a screen with no commands and no Help.
        Vector commands = field.mode != 8 ? commands(field) : new Vector();
        if (field.mode != 8) {
            for (Enumeration e = commands.elements(); e.hasMoreElements();) {
                d.addCommand((Command) e.nextElement());
            }
            if (!helpFor(field, commands).isEmpty()) {
                d.addCommand(helpCommand);
            }
        }
        if (field.value == d) {
            reused = d;
            reusedCommands = commands;
        }
        // The listener is set on every build, including caller-supplied Displayables, so their
        // commands also reach the queue.
        d.setCommandListener(this);
        return d;
    }

    public void commandAction(Command c, Displayable d) {
        post(new Object[]{c, d, null});
    }

    public void commandAction(Command c, Item item) {
        // An item command is posted with the current screen, so it matches the top screen just as
        // a screen command does, with the Item in the third slot.
        post(new Object[]{c, platform.getCurrent(), item});
    }

    private synchronized void post(Object[] event) {
        events.addElement(event);
        notifyAll();
    }

    /**
     * The next command, waiting up to ms for it (0: as long as it takes); null when none came.
     */
    private synchronized Object[] next(long ms) {
        // Called only by the worker thread, so this records it for showError.
        dispatchThread = Thread.currentThread();
        int gen = generation;
        long end = System.currentTimeMillis() + ms;
        while (events.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (ms > 0 && left <= 0) {
                return null;
            }
            try {
                // wait(0) waits until notified, so ms 0 waits with no limit.
                wait(ms > 0 ? left : 0);
            } catch (InterruptedException e) {
                // An interrupt cancels the wait as renew does.
                throw new CancelledException();
            }
            // A changed generation means renew ran during the wait; the caller's screens are gone,
            // so the wait is abandoned.
            if (gen != generation) {
                throw new CancelledException();
            }
        }
        // Events are taken first in, first out.
        Object[] event = (Object[]) events.elementAt(0);
        events.removeElementAt(0);
        return event;
    }

    /**
     * The Strings, Items and Commands in a value, out of any nesting of arrays and Vectors.
     */
    private static Vector flatten(Object value, Vector into) {
        // Nesting is walked depth first and nulls are dropped: {"a", {cmd, null}} gives ["a",
        // cmd].
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            for (int i = 0; i < values.length; i++) {
                flatten(values[i], into);
            }
        } else if (value instanceof Vector) {
            for (Enumeration e = ((Vector) value).elements(); e.hasMoreElements();) {
                flatten(e.nextElement(), into);
            }
        } else if (value != null) {
            into.addElement(value);
        }
        return into;
    }

    private void append(Form form, Object value) {
        for (Enumeration e = flatten(value, new Vector()).elements(); e.hasMoreElements();) {
            Object part = e.nextElement();
            // Non-empty Strings become StringItems; empty Strings and anything else that is not an
            // Item, such as Commands, are left off the form.
            if (part instanceof String && ((String) part).length() > 0) {
                part = new StringItem(null, (String) part);
            }
            if (part instanceof Item) {
                Item item = (Item) part;
                // Text that looks like a link gets Open Link as its default command, with this as
                // listener, so choosing it posts an event carrying the item.
                if (item instanceof StringItem && isLink(((StringItem) item).getText())) {
                    item.setDefaultCommand(linkCommand);
                    item.setItemCommandListener(this);
                }
                form.append(item);
            }
        }
    }

    private static boolean isLink(String text) {
        return text != null && (text.startsWith("http://") || text.startsWith("www."));
    }

    private static Vector commands(FormField field) {
        Vector commands = new Vector();
        // Strings in data become SCREEN commands ranked by position, so {"Save", "Delete"} gives
        // Save priority 1 and Delete priority 2; Command objects are used as they are.
        for (Enumeration e = flatten(new Object[]{field.data, field.secondaryCommand}, new Vector()).elements(); e.hasMoreElements();) {
            Object data = e.nextElement();
            if (data instanceof String) {
                data = new Command((String) data, Command.SCREEN, commands.size() + 1);
            }
            commands.addElement(data);
        }
        return commands;
    }

    /**
     * The screen text, then the help text for the label, then "label: text" for each command with
     * help; any entry makes createScreen add Help.
     */
    private Vector helpFor(FormField field, Vector commands) {
        Vector texts = new Vector();
        Object text = screenTexts.get(field.label);
        if (text != null) {
            texts.addElement(text);
        }
        if ((text = helpTexts.get(field.label)) != null) {
            texts.addElement(text);
        }
        for (Enumeration e = commands.elements(); e.hasMoreElements();) {
            String label = ((Command) e.nextElement()).getLabel();
            if ((text = helpTexts.get(label)) != null) {
                texts.addElement(label + ": " + text);
            }
        }
        return texts;
    }

    private void showHelp(FormField field) {
        Vector texts = helpFor(field, commands(field));
        Object[] lines = new Object[texts.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = texts.elementAt(i) + "\n";
        }
        // Each part gets a newline so it starts a line of its own on the help form.
        showMessage("Help", lines, backCommand);
    }

    private void display(Displayable d) {
        // An unexpired pending alert is put in front of the new screen and then cleared, so it
        // shows only once.
        if (alert != null && System.currentTimeMillis() < alertEnd && !(d instanceof Alert)) {
            platform.getDisplay().setCurrent(alert, d);
            alert = null;
        } else {
            platform.setCurrent(d);
        }
    }

    private void showAlert(Alert a) {
        Displayable top = screens.isEmpty() ? null : (Displayable) screens.lastElement();
        alert = a;
        // A timeout of FOREVER counts as 60 s here; a 2000 ms alert stays pending for 2 s.
        alertEnd = System.currentTimeMillis() + (a.getTimeout() == Alert.FOREVER ? 60000 : a.getTimeout());
        if (top != null) {
            // Shown over the top screen, which the display returns to once the alert is dismissed.
            platform.getDisplay().setCurrent(a, top);
        } else {
            platform.setCurrent(a);
        }
    }

    private int open(FormField field, Displayable d) {
        fields.addElement(field);
        screens.addElement(d);
        display(d);
        // The new size is this screen's depth, counted from 1, which waitOn and run compare
        // against.
        return fields.size();
    }

    private void back(int depth) {
        // Pops down to depth screens and shows the new top; back(0) empties the stack and shows
        // nothing.
        while (fields.size() > depth) {
            fields.removeElementAt(fields.size() - 1);
            screens.removeElementAt(screens.size() - 1);
        }
        if (!screens.isEmpty()) {
            display((Displayable) screens.lastElement());
        }
    }

    private void showQueued() {
        while (!queued.isEmpty()) {
            FormField field = (FormField) queued.elementAt(0);
            queued.removeElementAt(0);
            showMessage(field.label, field.value, (Command) field.data);
        }
    }

    private Command ask(FormField field, int timeout) {
        // Mode 6 is not 8, so the question gets its commands and any Help.
        field.mode = 6;
        return waitOn(open(field, createScreen(field)), timeout);
    }

    /**
     * Waits for a command on the screen at that depth, then closes it; Help is answered here.
     */
    private Command waitOn(int depth, int timeout) {
        try {
            while (true) {
                Object[] event = next(timeout);
                if (event == null) {
                    return null;
                }
                // Events of other screens are taken off the queue and dropped.
                if (event[1] != screens.elementAt(depth - 1)) {
                    continue;
                }
                if (event[0] == helpCommand) {
                    showHelp((FormField) fields.elementAt(depth - 1));
                    continue;
                }
                return (Command) event[0];
            }
        } finally {
            // The screen and anything over it close also on timeout or CancelledException; if
            // renew already emptied the stack below that depth, nothing is popped.
            if (fields.size() >= depth) {
                back(depth - 1);
            }
        }
    }

    private void run(ItemHandler handler, FormField field) {
        int depth = open(field, createScreen(field));
        // The loop lasts while the screen at depth is still open; at depth 2 a Back that pops to 1
        // ends it.
        while (fields.size() >= depth) {
            showQueued();
            // next(0) returns only with an event or throws, so dispatch never gets null here.
            dispatch(handler, next(0));
        }
    }

    /**
     * Hands a command of the top screen to the handler and follows its answer.
     */
    private void dispatch(ItemHandler handler, Object[] event) {
        // Only commands of the top screen are handled; others are dropped.
        if (screens.isEmpty() || event[1] != screens.lastElement()) {
            return;
        }
        int depth = fields.size();
        FormField field = (FormField) fields.lastElement();
        Command command = (Command) event[0];
        if (command == helpCommand) {
            showHelp(field);
            return;
        }
        // The field carries the command, its label and any item, for the handler to read.
        field.hint = command.getLabel();
        field.command = command;
        field.item = (Item) event[2];
        String answer;
        try {
            answer = handler.getItemText(field);
        } catch (CancelledException e) {
            // A cancel passes on, so that it unwinds the whole run.
            throw e;
        } catch (Exception e) {
            // Other failures are shown as an error and the screen stays open.
            showError(field.label, e);
            return;
        }
        // With no answer a BACK command pops one screen but never the main one, so at depth 3 it
        // goes to 2 and at depth 1 nothing changes; any other command is taken as the title of the
        // next screen.
        if (answer == null) {
            if (command.getCommandType() == Command.BACK) {
                back(Math.max(depth - 1, 1));
                return;
            }
            answer = command.getLabel();
        } else if (answer.equals("Back")) {
            back(Math.max(depth - 1, 1));
            return;
        } else if (answer.equals("Main")) {
            back(1);
            return;
        }
        FormField next = new FormField(answer);
        handler.onItemSelected(next);
        // The handler fills the field for the title; a null value opens nothing and the current
        // screen stays.
        if (next.value != null) {
            open(next, createScreen(next));
        }
    }
}
