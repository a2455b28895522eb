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
 * Circle tag centred on x,y. d is its full extent in the same normalized unit, since setCappedX
 * keeps d / 2 clear on each side.
 */
public class AreaTagCircle extends AreaTag {

    private float d;

    public AreaTagCircle(String name, String description, String type, float x, float y, float d) {
        setName(name);
        setDescription(description);
        setType(type);
        setX(x);
        setY(y);
        this.d = d;
    }

    /**
     * @return the d
     */
    public float getD() {
        return d;
    }

    /**
     * @param d the d to set
     */
    public void setD(float d) {
        this.d = d;
    }

    /**
     * @param x the new x position, capped so the circle stays within the image
     */
    public void setCappedX(float x) {
        // make sure, x does not get too big or too small 
        float min = 0 + this.d / 2;
        float max = 1 - this.d / 2;
        // With d = 0.2 the allowed x range is [0.1, 0.9]. A request of 0.95 becomes 0.9, which
        // keeps the whole circle inside the image horizontally.
        setX(capValue(x, min, max));
    }

    /**
     * @return the circle on screen, where the image is shown sDim large
     */
    private Ellipse2D getEllipse(Dimension sDim) {
        float r = this.d * sDim.width / 2;
        return new Ellipse2D.Float(getX() * sDim.width - r, getY() * sDim.height - r, 2 * r, 2 * r);
    }

    @Override
    void drawInactive(Graphics2D big, Dimension sDim) {
        drawOutline(big, getEllipse(sDim), false);
    }

    @Override
    void drawActive(Graphics2D big, Dimension sDim, String name) {
        Ellipse2D ellipse = getEllipse(sDim);
        drawOutline(big, ellipse, true);
        drawName(big, ellipse.getBounds(), name);
    }

    @Override
    int resizeOrMove(MouseState current, Dimension sDim, Point p) {
        switch (current) {
            case MOVE:
                // the radius in the unit of y is d / 2 scaled by the image's width to its height
                float rY = this.d / 2 * sDim.width / sDim.height;
                setCappedX((float) p.x / sDim.width);
                setY(capValue((float) p.y / sDim.height, rY, 1 - rY));
                break;
            case RESIZE_RIM:
                // the rim follows p, and the circle stays within the image
                float max = 2 * Math.min(Math.min(getX(), 1 - getX()), Math.min(getY(), 1 - getY()) * sDim.height / sDim.width);
                float r = (float) p.distance(getX() * sDim.width, getY() * sDim.height);
                this.d = capValue(2 * r / sDim.width, 0, max);
                break;
            default:
                return Cursor.DEFAULT_CURSOR;
        }
        return current.getCursor();
    }

    @Override
    MouseState updateMouseState(Graphics2D g, Dimension sDim, Point p) {
        double distance = p.distance(getX() * sDim.width, getY() * sDim.height);
        double r = this.d * sDim.width / 2;
        if (Math.abs(distance - r) <= getBorderActive()) {
            return MouseState.RESIZE_RIM;
        }
        return distance < r ? MouseState.MOVE : MouseState.OUTSIDE;
    }

    @Override
    boolean isPointInsideTag(Graphics2D g, Dimension dim, Point p) {
        return getEllipse(dim).contains(p);
    }

    @Override
    boolean isPointInsideName(Graphics2D g, Dimension dim, Point p) {
        return getNameBox(g, getEllipse(dim).getBounds(), getName()).contains(p);
    }

    @Override
    void storeMWGAreaTags(XMPMeta meta, int i) throws XMPException {
        storeMWGArea(meta, i, Map.of("d", this.d));
    }

    @Override
    void storeMSAreaTags(XMPMeta meta, int i, Dimension dim) throws XMPException {
    }
}
