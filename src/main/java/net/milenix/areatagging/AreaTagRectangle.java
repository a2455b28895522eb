/*
 * A rectangle tag is held as centre x,y and size w,h, all as fractions of the image's width and
 * height. getRectangle scales these to screen pixels for the shown size, and drawing, hit tests
 * and edge detection all use it. updateMouseState finds which edge or the body a point is on.
 * resizeOrMove applies a drag in that state by working on the four edges and storing them back as
 * centre and size. Saving writes centre and size to MWG areas, or a top-left corner form to the MS
 * regions.
 */
package net.milenix.areatagging;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.options.PropertyOptions;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.Locale;
import java.util.Map;

/**
 * Rectangle tag centred on x,y. w and h are its width and height in the same normalized unit.
 */
public class AreaTagRectangle extends AreaTag {

    /**
     * Fractions of the image, taken unchecked by the constructor; a resize never moves an edge
     * past the opposite one, so drags keep them at or above 0.
     */
    private float w;
    private float h;

    public AreaTagRectangle(String name, String description, String type, float x, float y, float w, float h) {
        setName(name);
        setDescription(description);
        setType(type);
        setX(x);
        setY(y);
        this.w = w;
        this.h = h;
    }

    /**
     * @return the w
     */
    public float getW() {
        return w;
    }

    /**
     * @return the h
     */
    public float getH() {
        return h;
    }

    /**
     * @return the rectangle on screen, where the image is shown sDim large
     */
    private Rectangle2D getRectangle(Dimension sDim) {
        return new Rectangle2D.Float((getX() - w / 2) * sDim.width, (getY() - h / 2) * sDim.height, w * sDim.width, h * sDim.height);
    }

    @Override
    void drawInactive(Graphics2D big, Dimension sDim) {
        drawOutline(big, getRectangle(sDim), false);
    }

    @Override
    void drawActive(Graphics2D big, Dimension sDim, String name) {
        Rectangle2D rectangle = getRectangle(sDim);
        drawOutline(big, rectangle, true);
        drawName(big, rectangle.getBounds(), name);
    }

    @Override
    int resizeOrMove(MouseState ms, Dimension sDim, Point p) {
        // The mouse position in the same fractional unit as x, y, w and h.
        float px = (float) p.x / sDim.width;
        float py = (float) p.y / sDim.height;
        float left = getX() - w / 2;
        float right = getX() + w / 2;
        float top = getY() - h / 2;
        float bottom = getY() + h / 2;
        // the moved edge follows p, but neither leaves the image nor passes the opposite edge
        switch (ms) {
            case MOVE:
                // MOVE keeps the whole rectangle inside the image: the centre stays at least half
                // the size from each border. Example: w 0.5 lets x range over 0.25 to 0.75, so a
                // drag to 390 of 400 px sets x to 0.75.
                setX(capValue(px, w / 2, 1 - w / 2));
                setY(capValue(py, h / 2, 1 - h / 2));
                return ms.getCursor();
            case RESIZE_NORTH:
                top = capValue(py, 0, bottom);
                break;
            case RESIZE_SOUTH:
                bottom = capValue(py, top, 1);
                break;
            case RESIZE_WEST:
                left = capValue(px, 0, right);
                break;
            case RESIZE_EAST:
                right = capValue(px, left, 1);
                break;
            default:
                return Cursor.DEFAULT_CURSOR;
        }
        // Only one edge changed, so rebuilding centre and size from all four keeps the others
        // where they were. Example: edges 0.5 and 1 with the west edge dragged to 0.75 give x
        // 0.875 and w 0.25.
        setX((left + right) / 2);
        setY((top + bottom) / 2);
        this.w = right - left;
        this.h = bottom - top;
        return ms.getCursor();
    }

    @Override
    MouseState updateMouseState(Graphics2D g, Dimension sDim, Point p) {
        Rectangle2D r = getRectangle(sDim);
        int border = getBorderActive();
        // Each span is widened by the border, so an edge can still be grabbed a few pixels beyond
        // a corner.
        boolean alongX = p.x >= r.getMinX() - border && p.x <= r.getMaxX() + border;
        boolean alongY = p.y >= r.getMinY() - border && p.y <= r.getMaxY() + border;
        // The edges are tested in the order north, south, west, east. Near a corner, or on a
        // rectangle thinner than twice the border, the first match wins. Only points off every
        // edge band fall through to MOVE or OUTSIDE.
        if (alongX && Math.abs(p.y - r.getMinY()) <= border) {
            return MouseState.RESIZE_NORTH;
        } else if (alongX && Math.abs(p.y - r.getMaxY()) <= border) {
            return MouseState.RESIZE_SOUTH;
        } else if (alongY && Math.abs(p.x - r.getMinX()) <= border) {
            return MouseState.RESIZE_WEST;
        } else if (alongY && Math.abs(p.x - r.getMaxX()) <= border) {
            return MouseState.RESIZE_EAST;
        }
        return r.contains(p) ? MouseState.MOVE : MouseState.OUTSIDE;
    }

    @Override
    boolean isPointInsideTag(Graphics2D g, Dimension dim, Point p) {
        return getRectangle(dim).contains(p);
    }

    @Override
    boolean isPointInsideName(Graphics2D g, Dimension dim, Point p) {
        return getNameBox(g, getRectangle(dim).getBounds(), getName()).contains(p);
    }

    @Override
    void storeMWGAreaTags(XMPMeta meta, int i) throws XMPException {
        storeMWGArea(meta, i, Map.of("w", this.w, "h", this.h));
    }

    @Override
    void storeMSAreaTags(XMPMeta meta, int i, Dimension dim) throws XMPException {
        String name = this.getName();
        String description = this.getDescription();
        // Circles and points append no item, so i may be past the end: the item appended here is
        // addressed as the last one.
        String region = "MP:RegionInfo/MPRI:Regions[last()]";
        meta.appendArrayItem(AreaTagHandler.MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions", new PropertyOptions().setArray(true), "", new PropertyOptions().setStruct(true));
        // MPReg:Rectangle holds "x, y, w, h" with x,y at the top-left corner
        meta.setProperty(AreaTagHandler.MS_PHOTO_NS, region + "/MPReg:Rectangle",
                String.format(Locale.ENGLISH, "%f, %f, %f, %f", getX() - w / 2, getY() - h / 2, w, h));
        // A null or empty name or description is left out, so the region gets no such property
        // rather than an empty one.
        if (name != null && !name.isEmpty()) {
            meta.setProperty(AreaTagHandler.MS_PHOTO_NS, region + "/MPReg:PersonDisplayName", name);
        }
        if (description != null && !description.isEmpty()) {
            // The description goes into PersonEmailDigest; the handler test reads it back from
            // there as the description.
            meta.setProperty(AreaTagHandler.MS_PHOTO_NS, region + "/MPReg:PersonEmailDigest", description);
        }
    }
}
