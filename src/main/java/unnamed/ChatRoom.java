/*
 * Holds the chat form, adds incoming lines above the input field, and sends the typed line through
 * the MIDlet's connection. MainMidlet creates it on the first chat packet and feeds it lines
 * through receive. open switches between this form and the GameView, and closing is reported to
 * the view with onChatEvent(2). receive reports an unread line with onChatEvent(1) when the view's
 * chatOpen is false.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The room's chat screen: the lines so far, a field to write in, and commands to send and to go
 * back to the board. A sent line goes through the server to everyone in the room, the sender too.
 */
public final class ChatRoom implements CommandListener {
    private GameView view;
    private Display display;
    private MainMidlet app;
    private Form form;
    private TextField input;
    private Command sendCommand;
    private Command backCommand;

    public ChatRoom(GameView view, Display display, MainMidlet app) {
        this.view = view;
        this.display = display;
        this.app = app;
        form = new Form("聊天室");
        // The input holds at most 60 characters.
        input = new TextField("发言:", "", 60, TextField.ANY);
        form.append(input);
        sendCommand = new Command("发送", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 2);
        form.addCommand(sendCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    /**
     * Shows the chat screen, or with false goes back to the board.
     */
    public final void open(boolean show) {
        if (show) {
            display.setCurrent(form);
        } else {
            display.setCurrent(view);
            view.onChatEvent(2);
        }
    }

    /**
     * A line from the room; while the screen is closed it marks the chat button.
     */
    public final void receive(String name, String text) {
        // the lines stand above the input field, oldest first
        form.insert(form.size() - 1, new StringItem(name + ":", text + "\n"));
        if (!view.chatOpen) {
            view.onChatEvent(1);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == sendCommand) {
            // Read once into a local, since leaving the room can set the MIDlet's connection to
            // null at any time.
            GameConnection connection = app.connection;
            String text = input.getString().trim();
            // Blank lines are never sent, and the field is cleared only after a send succeeds, so
            // a line that failed or found no connection stays to be sent again.
            if (connection != null && text.length() > 0 && connection.sendChat(text)) {
                input.setString("");
            }
        } else if (command == backCommand) {
            open(false);
        }
    }
}
