/*
 * Shows alerts and forms on the MIDlet's Display, and turns the pressed command into OK, CANCEL or
 * 31, passed to a GameEventListener with the dialog id. Form dialogs keep their listener, id and
 * return screen on the instance, so a second dialog from the same instance replaces the first
 * one's. A command first restores returnTo and then calls the listener. Alerts need no listener:
 * they are shown over a next screen, which screenThatWasUp finds by remembering the last screen
 * that was not an alert, across all instances.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Messages and questions shown over the current screen. Each instance shows one dialog.
 */
public final class Dialog implements CommandListener {
    public static final int OK = 1;
    public static final int CANCEL = 2;

    // the result of the single command of show()
    static final int LABEL_RESULT = 31;
    // the dialog id showModalText reports with
    private static final int MODAL_TEXT_ID = 2;

    // the last screen a dialog saw that was not an alert
    private static Displayable lastScreen;

    private GameEventListener listener;
    private int dialogId;
    // the screen a command gives back, or null when the listener brings its own
    private Displayable returnTo;

    /**
     * An alert that stays until dismissed, then gives back the screen that was up.
     */
    public void showMessage(String title, String text) {
        showAlert(title, text, AlertType.INFO, Alert.FOREVER, screenThatWasUp());
    }

    /**
     * The same as showMessage: the round's score sheet among them stays until it is read.
     */
    public void showNotice(String title, String text) {
        showMessage(title, text);
    }

    /**
     * An error that stays until dismissed, then shows the listener when it is a screen.
     */
    public void showAlert(String title, String text, GameEventListener listener) {
        // A listener that is itself a screen becomes the next screen; otherwise the screen that
        // was up comes back. The listener is never called.
        Displayable next = listener instanceof Displayable ? (Displayable) listener : screenThatWasUp();
        showAlert(title, text, AlertType.ERROR, Alert.FOREVER, next);
    }

    /**
     * A question: OK or Cancel is reported to the listener, which then picks the screen.
     */
    public void showConfirm(String title, String text, GameEventListener listener, int id) {
        // returnTo is null here, so nothing new is shown after the command until the listener sets
        // a screen.
        showForm(title, text, listener, id, null, new Command[] {
                new Command("确定", Command.OK, 1), new Command("取消", Command.CANCEL, 2)});
    }

    /**
     * A text with one command named label; it reports result 31 to the listener.
     */
    public void show(String title, String text, GameEventListener listener, int id, String label, int n) {
        // n is the command's priority.
        showForm(title, text, listener, id, null, new Command[] {new Command(label, Command.SCREEN, n)});
    }

    /**
     * A text with a back command that gives back the screen that was up.
     */
    public void showText(String title, String text) {
        // With no listener, the back command only restores the screen.
        showForm(title, text, null, 0, screenThatWasUp(), new Command[] {new Command("返回", Command.BACK, 1)});
    }

    /**
     * A text with OK, which gives back the screen that was up and then reports OK with id 2.
     */
    public void showModalText(String title, String text, GameEventListener listener) {
        showForm(title, text, listener, MODAL_TEXT_ID, screenThatWasUp(),
                new Command[] {new Command("确定", Command.OK, 1)});
    }

    public void commandAction(Command command, Displayable displayable) {
        // The screen is restored before the listener runs, so a listener that sets its own screen
        // wins.
        if (returnTo != null) {
            display().setCurrent(returnTo);
        }
        if (listener != null) {
            int result;
            // Any command that is neither OK nor CANCEL type, such as the labelled SCREEN command,
            // gives LABEL_RESULT.
            if (command.getCommandType() == Command.OK) {
                result = OK;
            } else if (command.getCommandType() == Command.CANCEL) {
                result = CANCEL;
            } else {
                result = LABEL_RESULT;
            }
            listener.onDialogResult(result, dialogId);
        }
    }

    /**
     * Shows a form with the text and the commands. A command gives back returnTo when it is not
     * null, then reports to the listener when there is one.
     */
    private void showForm(String title, String text, GameEventListener listener, int id,
            Displayable returnTo, Command[] commands) {
        // Overwrites the previous dialog's state on this instance.
        this.listener = listener;
        this.dialogId = id;
        this.returnTo = returnTo;
        Form form = new Form(title);
        form.append(text);
        for (int i = 0; i < commands.length; i++) {
            form.addCommand(commands[i]);
        }
        form.setCommandListener(this);
        display().setCurrent(form);
    }

    static void showAlert(String title, String text, AlertType type, int timeout, Displayable next) {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(timeout);
        if (next != null) {
            // the host shows an alert given with its next screen at once, ahead of the screens
            // still waiting their turn: the next screen goes in turn, and the alert over it
            display().setCurrent(next);
        }
        display().setCurrent(alert);
    }

    /**
     * The current screen, or the last one a dialog saw when the current one is an alert.
     */
    private static synchronized Displayable screenThatWasUp() {
        // An alert is passed over, so the screen beneath it is given back; if only alerts have
        // been seen, this returns null and showAlert puts up the alert alone.
        Displayable current = display().getCurrent();
        if (current != null && !(current instanceof Alert)) {
            lastScreen = current;
        }
        return lastScreen;
    }

    private static Display display() {
        // Relies on GameUtils.context, which MainMidlet.startApp sets; before that, the context is
        // null.
        return GameUtils.context.display;
    }
}
