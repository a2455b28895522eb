package net.milenix.areatagging;

import java.awt.Cursor;

/**
 * Where the mouse is on a tag, and so what a drag does to it. Each state names the
 * java.awt.Cursor type that shows it.
 */
public enum MouseState {

    OUTSIDE(Cursor.DEFAULT_CURSOR),
    MOVE(Cursor.MOVE_CURSOR),
    RESIZE_NORTH(Cursor.N_RESIZE_CURSOR),
    RESIZE_SOUTH(Cursor.S_RESIZE_CURSOR),
    RESIZE_WEST(Cursor.W_RESIZE_CURSOR),
    RESIZE_EAST(Cursor.E_RESIZE_CURSOR),
    RESIZE_RIM(Cursor.SE_RESIZE_CURSOR);

    private final int cursor;

    MouseState(int cursor) {
        this.cursor = cursor;
    }

    /**
     * @return the java.awt.Cursor type
     */
    public int getCursor() {
        return cursor;
    }
}
