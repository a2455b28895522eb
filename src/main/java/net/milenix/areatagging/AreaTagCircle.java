package net.milenix.areatagging;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.options.PropertyOptions;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Circle tag centred on x,y. d is its full extent in the same normalized unit, since setWeight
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
     * @param xWeight the new x position, capped so the circle stays within the image
     */
    public void setWeight(float xWeight) {
        // make sure, x does not get too big or too small 
        float min = 0 + this.d / 2;
        float max = 1 - this.d / 2;
        // With d = 0.2 the allowed x range is [0.1, 0.9]. A request of 0.95 becomes 0.9, which
        // keeps the whole circle inside the image horizontally.
        setX(capValue(xWeight, min, max));
    }

    @Override
    void drawInactive(Graphics2D big, Dimension sDim) {
    }

    @Override
    void drawActive(Graphics2D big, Dimension sDim, String name) {
    }

    @Override
    int resizeOrMove(MouseState current, Dimension sDim, Point p) {
        return 0;
    }

    @Override
    MouseState updateMouseState(Graphics2D g, Dimension sDim, Point p) {
        return MouseState.OUTSIDE;
    }

    @Override
    boolean isPointInsideTag(Graphics2D g, Dimension dim, Point p) {
        return false;
    }

    @Override
    boolean isPointInsideName(Graphics2D g, Dimension dim, Point p) {
        return false;
    }

    @Override
    void storeMWGAreaTags(XMPMeta meta, int i) throws XMPException {
        // Values are rounded to six decimals, so 0.1234567 becomes 0.123457. Locale.ENGLISH keeps
        // '.' as the decimal separator, which Double.parseDouble needs.
        DecimalFormat formatter = new DecimalFormat("#0.000000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        double xF = (double) this.getX();
        xF = Double.parseDouble(formatter.format(xF));
        double yF = (double) this.getY();
        yF = Double.parseDouble(formatter.format(yF));
        double dF = (double) this.d;
        dF = Double.parseDouble(formatter.format(dF));
        String name = this.getName();
        String description = this.getDescription();
        String type = this.getType();
        // This appends an empty struct at the end of RegionList, and the paths below address it by
        // index i. So i must be the new item's 1-based position, which saveMWGAreaTags ensures by
        // clearing the list and passing 1, 2, ... in order.
        meta.appendArrayItem(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList", new PropertyOptions().setArray(true), "", new PropertyOptions().setStruct(true));
        meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:unit", this.getUnit());
        meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:x", xF);
        meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:y", yF);
        meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:w", dF);
        // Name and description are written only when non-empty. Type is written whenever it is
        // non-null, even if empty.
        if (name != null && !name.isEmpty()) {
            meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Name", name);
        }
        if (description != null && !description.isEmpty()) {
            meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Description", description);
        }
        if (type != null) {
            meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Type", type);
        }
        i++;
    }

    @Override
    void storeMSAreaTags(XMPMeta meta, int i, Dimension dim) throws XMPException {
    }
}
