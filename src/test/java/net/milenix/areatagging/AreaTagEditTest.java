/*
 * Tests the tag shapes on a 400x300 image that serves as both the shown size and the drawing
 * surface, so the pixel coordinates in the assertions are screen coordinates. A pixel counts as
 * drawn when it is no longer pure black. Each test gets fresh tags, but within a test the drags
 * build on each other, so later expected values follow from earlier moves. The last test drives
 * the panel with synthetic mouse events and checks the file it saves.
 */
package net.milenix.areatagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.XmpManager;

class AreaTagEditTest {

    static final Dimension SHOWN = AreaTagHandlerTest.DIM;

    final BufferedImage image = new BufferedImage(SHOWN.width, SHOWN.height, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = image.createGraphics();
    // on screen (100, 75) to (300, 225)
    final AreaTagRectangle rectangle = new AreaTagRectangle("Alice", null, "Face", 0.5f, 0.5f, 0.5f, 0.5f);
    // on screen centred on (200, 150), radius 40
    final AreaTagCircle circle = new AreaTagCircle("Bob", null, "Face", 0.5f, 0.5f, 0.2f);

    @TempDir
    Path dir;

    boolean drawn(int x, int y) {
        // A new TYPE_INT_RGB image starts black, and getRGB reports that with opaque alpha, hence
        // 0xff000000.
        return image.getRGB(x, y) != 0xff000000;
    }

    @Test
    void drawsOutlinesAndTheNameBox() {
        rectangle.drawInactive(g, SHOWN);
        circle.drawInactive(g, SHOWN);
        assertTrue(drawn(100, 150));
        assertTrue(drawn(240, 150));
        // The rectangle's interior and the spot below it stay blank until the active drawing adds
        // the name box.
        assertFalse(drawn(150, 150) || drawn(101, 236));

        rectangle.drawActive(g, SHOWN, rectangle.getName());
        // the name box starts below the bottom edge, away by the active border
        assertTrue(drawn(101, 236));
        assertTrue(rectangle.isPointInsideName(g, SHOWN, new Point(101, 236)));
        assertFalse(rectangle.isPointInsideName(g, SHOWN, new Point(101, 226)));
    }

    @Test
    void mouseStatesMovesAndResizes() {
        assertEquals(MouseState.MOVE, rectangle.updateMouseState(g, SHOWN, new Point(200, 150)));
        assertEquals(MouseState.RESIZE_NORTH, rectangle.updateMouseState(g, SHOWN, new Point(200, 80)));
        assertEquals(MouseState.RESIZE_EAST, rectangle.updateMouseState(g, SHOWN, new Point(305, 150)));
        assertEquals(MouseState.OUTSIDE, rectangle.updateMouseState(g, SHOWN, new Point(350, 150)));
        assertEquals(MouseState.RESIZE_RIM, circle.updateMouseState(g, SHOWN, new Point(245, 150)));
        assertEquals(MouseState.MOVE, circle.updateMouseState(g, SHOWN, new Point(220, 150)));

        // a move stops at the image border
        assertEquals(Cursor.MOVE_CURSOR, rectangle.resizeOrMove(MouseState.MOVE, SHOWN, new Point(390, 20)));
        assertEquals(0.75f, rectangle.getX(), 1e-5);
        assertEquals(0.25f, rectangle.getY(), 1e-5);
        // the west edge follows the mouse, the east edge stays
        assertEquals(Cursor.W_RESIZE_CURSOR, rectangle.resizeOrMove(MouseState.RESIZE_WEST, SHOWN, new Point(300, 150)));
        assertEquals(0.875f, rectangle.getX(), 1e-5);
        assertEquals(0.25f, rectangle.getW(), 1e-5);
        // the rim follows the mouse, as far as the image allows
        assertEquals(Cursor.SE_RESIZE_CURSOR, circle.resizeOrMove(MouseState.RESIZE_RIM, SHOWN, new Point(260, 150)));
        assertEquals(0.3f, circle.getD(), 1e-5);
        // Dragging the rim to the image corner asks for more than the image allows, so the
        // diameter stops at 0.75 instead of following the mouse.
        circle.resizeOrMove(MouseState.RESIZE_RIM, SHOWN, new Point(0, 0));
        assertEquals(0.75f, circle.getD(), 1e-5);
        // A state the circle does not handle leaves it unchanged and returns the default cursor.
        assertEquals(Cursor.DEFAULT_CURSOR, circle.resizeOrMove(MouseState.RESIZE_NORTH, SHOWN, new Point(0, 0)));
    }

    @Test
    void panelDragsATagAndSavesIt() throws Exception {
        File file = AreaTagHandlerTest.jpeg(dir, null);
        // The tag is written into the file first so that the panel reads it back when it is built.
        new AreaTagHandler().saveMWGAreaTags(new XmpManager(file), SHOWN, List.of(rectangle));
        AreaTagPanel panel = new AreaTagPanel(ImageIO.read(file), new XmpManager(file));
        // shown at half size
        panel.setSize(SHOWN.width / 2, SHOWN.height);
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 75, 1, false, MouseEvent.BUTTON1));
        // The press selected the rectangle in MOVE state, so the drag sets the centre to 60/200 =
        // 0.3 and 45/150 = 0.3, both within the 0.25 to 0.75 limits.
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, 60, 45, 1, false, MouseEvent.BUTTON1));
        panel.save();

        AreaTag moved = AreaTagHandlerTest.read(file).get(0);
        assertEquals(0.3f, moved.getX(), 1e-5);
        assertEquals(0.3f, moved.getY(), 1e-5);
        assertEquals("Alice", moved.getName());
    }
}
