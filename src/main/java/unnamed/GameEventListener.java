/*
 * Receives widget, dialog and chat events; onChatEvent gets 1 for an unread line and 2 on closing.
 */
package unnamed;

/**
 * Hears the widgets, the dialogs and the chat room.
 */
public interface GameEventListener {
    void onMenuEvent(Object source, int event);

    void onToggleEvent(Object source, boolean on);

    void onDialogResult(int command, int dialogId);

    void onChatEvent(int e);
}
