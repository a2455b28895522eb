package net.milenix.areatagging;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.options.PropertyOptions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Base class for one area tag. The position x,y is stored in the "normalized" unit that is written
 * to XMP. Subclasses supply the shape, the hit tests, the drawing, the mouse handling and the XMP
 * output.
 */
abstract public class AreaTag {

	private String name;
	private String description;
	private String type;
	/**
	 * Every tag reports this fixed unit. storeMWGArea writes it as stArea:unit.
	 */
	private final String unit = "normalized";
	private float x;
	private float y;

	private static final int borderInactive = 3;
	private static final int borderActive = 8;
	private static final int space = 2;
	private static final int shadow = 1;
	private static final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private static final Color dimmedW = new Color(255, 255, 255, 180);
	private static final Color dimmedG = new Color(220, 220, 220, 180);
	private static final Color dimmedBsoft = new Color(40, 40, 40, 120);
	private static final Color dimmedBhard = new Color(40, 40, 40, 220);

	abstract boolean isPointInsideTag(Graphics2D g, Dimension sDim, Point p);

	abstract boolean isPointInsideName(Graphics2D g, Dimension sDim, Point p);

	abstract void drawInactive(Graphics2D big, Dimension sDim);

	abstract void drawActive(Graphics2D big, Dimension sDim, String name);

	abstract MouseState updateMouseState(Graphics2D g, Dimension sDim, Point p);

	abstract int resizeOrMove(MouseState ms, Dimension sDim, Point p);

	abstract void storeMWGAreaTags(XMPMeta meta, int i) throws XMPException;

	abstract void storeMSAreaTags(XMPMeta meta, int i, Dimension dim) throws XMPException;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @return the x
	 */
	public float getX() {
		return x;
	}

	/**
	 * @return the y
	 */
	public float getY() {
		return y;
	}

	/**
	 * @return the borderInactive
	 */
	public int getBorderInactive() {
		return borderInactive;
	}

	/**
	 * @return the borderActive
	 */
	public int getBorderActive() {
		return borderActive;
	}

	/**
	 * @return the space
	 */
	public int getSpace() {
		return space;
	}

	/**
	 * @return the font
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * @return the dimmedW
	 */
	public Color getDimmedW() {
		return dimmedW;
	}

	/**
	 * @return the dimmedG
	 */
	public Color getDimmedG() {
		return dimmedG;
	}

	/**
	 * @return the dimmedBsoft
	 */
	public Color getDimmedBsoft() {
		return dimmedBsoft;
	}

	/**
	 * @return the dimmedBhard
	 */
	public Color getDimmedBhard() {
		return dimmedBhard;
	}

	/**
	 * @return the shadow
	 */
	public int getShadow() {
		return shadow;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param x the x to set
	 */
	public void setX(float x) {
		this.x = x;
	}

	/**
	 * @param y the y to set
	 */
	public void setY(float y) {
		this.y = y;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Equality checks only the concrete class and the position rounded to two decimals. Name,
		// description and type are ignored. For example, x = 0.123 and x = 0.1249 both round to
		// 12, so they are equal. AreaTagHandler relies on this when it drops duplicate tags.
		final AreaTag otherTag = (AreaTag) obj;
		int xA = Math.round(x * 100);
		int xB = Math.round(otherTag.getX() * 100);
		int yA = Math.round(y * 100);
		int yB = Math.round(otherTag.getY() * 100);
		if (xA == xB && yA == yB) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 29 * hash + Math.round(this.x * 100);
		hash = 29 * hash + Math.round(this.y * 100);
		return hash;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("\ttag name: \t\t ").append(name).append("\n");
		buf.append("\ttag description: \t ").append(description).append("\n");
		buf.append("\ttag type: \t\t ").append(type).append("\n");
		buf.append("\ttag unit: \t\t ").append(unit).append("\n");
		buf.append("\tx-position of tag: \t ").append(x).append("\n");
		buf.append("\ty-position of tag: \t ").append(y).append("\n");
		return buf.toString();
	}

	/**
	 * Appends this tag as region i of the MWG RegionList: the unit, x, y, the sizes of its shape
	 * by their stArea names (d for a circle, w and h for a rectangle, none for a point), name,
	 * description and type.
	 */
	void storeMWGArea(XMPMeta meta, int i, Map<String, Float> sizes) throws XMPException {
		// Values are rounded to six decimals, so 0.1234567 becomes 0.123457. Locale.ENGLISH keeps
		// '.' as the decimal separator, which Double.parseDouble needs.
		DecimalFormat formatter = new DecimalFormat("#0.000000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		double xF = Double.parseDouble(formatter.format(this.getX()));
		double yF = Double.parseDouble(formatter.format(this.getY()));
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
		for (Map.Entry<String, Float> size : sizes.entrySet()) {
			double sizeF = Double.parseDouble(formatter.format(size.getValue()));
			meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:" + size.getKey(), sizeF);
		}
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
	}

	/**
	 * Draws the outline of the shape s on screen over its shadow, wide and bright when active.
	 */
	void drawOutline(Graphics2D big, Shape s, boolean active) {
		big.setStroke(new BasicStroke(active ? borderActive : borderInactive));
		big.setColor(active ? dimmedBhard : dimmedBsoft);
		big.draw(AffineTransform.getTranslateInstance(shadow, shadow).createTransformedShape(s));
		big.setColor(active ? dimmedW : dimmedG);
		big.draw(s);
	}

	/**
	 * @return the box that drawName draws name in, below the screen bounds of the tag
	 */
	Rectangle getNameBox(Graphics2D g, Rectangle bounds, String name) {
		FontMetrics metrics = g.getFontMetrics(font);
		return new Rectangle(bounds.x, bounds.y + bounds.height + borderActive,
				metrics.stringWidth(Objects.toString(name, "")) + 2 * space, metrics.getHeight() + 2 * space);
	}

	/**
	 * Draws name in a box below the screen bounds of the tag.
	 */
	void drawName(Graphics2D big, Rectangle bounds, String name) {
		Rectangle box = getNameBox(big, bounds, name);
		big.setColor(dimmedBhard);
		big.fill(box);
		big.setColor(dimmedW);
		big.setFont(font);
		big.drawString(Objects.toString(name, ""), box.x + space, box.y + space + big.getFontMetrics().getAscent());
	}

	/**
	 * Clamps value into [min, max]. For example, capValue(1.2f, 0.1f, 0.9f) gives 0.9. If min
	 * exceeds max, the result is max, because the upper bound is applied last.
	 */
	public float capValue(float value, float min, float max) {
		value = Math.max(value, min);
		value = Math.min(value, max);
		return value;
	}
}
