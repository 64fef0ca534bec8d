package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The button rows, the key codes and the message fields.
 */
public class WidgetTest implements GameEventListener {
    private final List<Object> events = new ArrayList<Object>();

    public void onMenuEvent(Object source, int event) {
        events.add(source);
        events.add(event);
    }

    public void onToggleEvent(Object source, boolean on) {
    }

    public void onDialogResult(int command, int dialogId) {
    }

    public void onChatEvent(int e) {
    }

    @Test
    public void aRowMovesAmongItsLitSpritesAndReportsItsKeys() {
        SpriteGroup row = new SpriteGroup(new Rect(0, 0, 240, 25));
        row.setListener(this);
        Sprite[] sprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            sprites[i] = new Sprite(new Rect(i * 30, 0, 25, 25));
            sprites[i].selected = i != 1;
            row.add(sprites[i]);
        }
        row.select(sprites[0]);
        row.handleKey(-4);
        assertSame(sprites[2], row.getSelected());
        row.handleKey(-4);
        row.handleKey(-5);
        row.handleKey(-2);
        row.handleKey(-1);
        assertArrayEquals(new Object[] {row, SpriteGroup.EVENT_SELECT, sprites[2], 1001, row,
                SelectableSprite.EVENT_CANCEL, row, SelectableSprite.EVENT_PRESS}, events.toArray());
        // an unlit sprite is not pressed
        events.clear();
        sprites[2].selected = false;
        row.handleKey(-5);
        assertEquals(0, events.size());
    }

    @Test
    public void keysKeepTheCodesTheViewComparesWith() {
        for (int k : new int[] {-1, -2, -3, -4, -5, Canvas.KEY_NUM0, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND}) {
            assertEquals(k, GameUtils.toGameKey(k));
        }
        assertEquals(0, GameUtils.toGameKey(-6));
        assertEquals(0, GameUtils.toGameKey('a'));
    }

    @Test
    public void packetFieldsReadBackAsWritten() throws Exception {
        Packet p = new Packet(40);
        p.writeInt(0, -2147389438);
        p.writeShort(4, (short) -2);
        p.writeByte(6, (byte) 0x25);
        p.writeString(8, "玩家一二三四五六七", 20);
        assertEquals(-2147389438, p.readInt(0));
        assertEquals(-2, p.readShort(4));
        assertEquals(0x25, p.readByte(6));
        // cut to whole characters inside the 20-byte field
        assertEquals("玩家一二三四", p.readString(8, 20));
        assertEquals("玩家一二三四", MessageBox.toText(p.data, 8));
        assertNull(p.readString(30, 20));
    }
}
