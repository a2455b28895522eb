package net.milenix.areatagging;

import com.adobe.xmp.XMPException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import javax.swing.JPanel;

import se.dradedex.milenix.XmpManager;

/**
 * Shows an image with its area tags, lets the mouse select, move and resize them, and saves them
 * back into the image's metadata.
 */
public class AreaTagPanel extends JPanel {

    private final BufferedImage image;
    private final XmpManager manager;
    private final AreaTagHandler handler = new AreaTagHandler();
    private final Dimension dim;
    private final List<AreaTag> tags;
    /**
     * Measures the names for the hit tests of the mouse, which happen outside of painting.
     */
    private final Graphics2D metrics;
    private AreaTag selected;
    private MouseState mouseState = MouseState.OUTSIDE;

    public AreaTagPanel(BufferedImage image, XmpManager manager) {
        this.image = image;
        this.manager = manager;
        this.dim = new Dimension(image.getWidth(), image.getHeight());
        this.tags = handler.getAreaTags(manager.getXMPMeta(), dim);
        // an invalid Apple region is read as null
        tags.removeIf(Objects::isNull);
        this.metrics = image.createGraphics();
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                select(e.getPoint());
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (selected != null) {
                    setCursor(Cursor.getPredefinedCursor(selected.updateMouseState(metrics, getShownSize(), e.getPoint()).getCursor()));
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (selected != null) {
                    setCursor(Cursor.getPredefinedCursor(selected.resizeOrMove(mouseState, getShownSize(), e.getPoint())));
                    repaint();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * @return the size in pixels at which the image is shown: as large as the panel allows,
     * keeping its proportions
     */
    private Dimension getShownSize() {
        double scale = Math.min((double) getWidth() / dim.width, (double) getHeight() / dim.height);
        return new Dimension((int) (dim.width * scale), (int) (dim.height * scale));
    }

    /**
     * Selects the tag at p: the selected one where p is on it or its edges, else the first one
     * whose shape or name box holds p, else none.
     */
    private void select(Point p) {
        Dimension sDim = getShownSize();
        if (selected == null || selected.updateMouseState(metrics, sDim, p) == MouseState.OUTSIDE) {
            selected = null;
            for (AreaTag tag : tags) {
                if (tag.isPointInsideTag(metrics, sDim, p) || tag.isPointInsideName(metrics, sDim, p)) {
                    selected = tag;
                    break;
                }
            }
        }
        mouseState = selected == null ? MouseState.OUTSIDE : selected.updateMouseState(metrics, sDim, p);
        repaint();
    }

    /**
     * Writes the tags into the image's file as MWG regions, and as Microsoft regions as well
     * where they were read from those.
     *
     * @throws XMPException if the metadata can't be written
     * @throws IOException if the file can't be written
     */
    public void save() throws XMPException, IOException {
        handler.saveMWGAreaTags(manager, dim, tags);
        if (handler.isSourceMS()) {
            handler.saveMSAreaTags(manager, dim, tags);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D big = (Graphics2D) g;
        big.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Dimension sDim = getShownSize();
        big.drawImage(image, 0, 0, sDim.width, sDim.height, null);
        for (AreaTag tag : tags) {
            tag.drawInactive(big, sDim);
        }
        if (selected != null) {
            selected.drawActive(big, sDim, selected.getName());
        }
    }
}
