/*
 * A point tag is a position held as fractions of the image's width and height, with no size of its
 * own. Every drawing and hit test goes through getMarker, so what is clicked always matches what
 * is drawn. A drag can only move the point, clamped to the image. When saved, it writes an MWG
 * area with no size fields and adds nothing to the MS regions.
 */
package net.milenix.areatagging;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.util.Map;

/**
 * Point tag at x,y. It has no size; on screen it is a small ring of the active border's radius.
 */
public class AreaTagPoint extends AreaTag {

    public AreaTagPoint(String name, String description, String type, float x, float y) {
        setName(name);
        setDescription(description);
        setType(type);
        setX(x);
        setY(y);
    }

    /**
     * @return the ring that marks the point on screen, where the image is shown sDim large
     */
    private Ellipse2D getMarker(Dimension sDim) {
        int r = getBorderActive();
        // The ring is centred on the scaled position. Example: x 0.5 shown 400 px wide puts the
        // ring from 200 - r to 200 + r across.
        return new Ellipse2D.Float(getX() * sDim.width - r, getY() * sDim.height - r, 2 * r, 2 * r);
    }

    @Override
    void drawInactive(Graphics2D big, Dimension sDim) {
        drawOutline(big, getMarker(sDim), false);
    }

    @Override
    void drawActive(Graphics2D big, Dimension sDim, String name) {
        Ellipse2D marker = getMarker(sDim);
        drawOutline(big, marker, true);
        drawName(big, marker.getBounds(), name);
    }

    @Override
    int resizeOrMove(MouseState ms, Dimension sDim, Point p) {
        // A point has no size, so any resize state leaves it unchanged and resets the cursor.
        if (ms != MouseState.MOVE) {
            return Cursor.DEFAULT_CURSOR;
        }
        // Dividing by the shown size turns pixels back into fractions, and capping to 0..1 keeps
        // the point on the image even when the mouse leaves it.
        setX(capValue((float) p.x / sDim.width, 0, 1));
        setY(capValue((float) p.y / sDim.height, 0, 1));
        return ms.getCursor();
    }

    @Override
    MouseState updateMouseState(Graphics2D g, Dimension sDim, Point p) {
        return isPointInsideTag(g, sDim, p) ? MouseState.MOVE : MouseState.OUTSIDE;
    }

    @Override
    boolean isPointInsideTag(Graphics2D g, Dimension dim, Point p) {
        return getMarker(dim).contains(p);
    }

    @Override
    boolean isPointInsideName(Graphics2D g, Dimension dim, Point p) {
        // The name box is placed from the ring's bounds, so it sits where drawActive draws the
        // name.
        return getNameBox(g, getMarker(dim).getBounds(), getName()).contains(p);
    }

    @Override
    void storeMWGAreaTags(XMPMeta meta, int i) throws XMPException {
        storeMWGArea(meta, i, Map.of());
    }

    @Override
    void storeMSAreaTags(XMPMeta meta, int i, Dimension dim) throws XMPException {
    }
}
