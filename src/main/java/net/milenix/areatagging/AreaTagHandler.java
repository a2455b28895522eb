package net.milenix.areatagging;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;

/**
 * Parses the XMPMeta object to retrieve a list of area tags
 * and save the changed list to the XMPMeta object
 */
public class AreaTagHandler {

    /**
     * These flags are static, so all handlers share them. getAreaTags sets them anew for each image.
     */
    private static boolean isSourceMWG = false;
    private static boolean isSourceMS = false;
    public static final String MWG_RS_NS = "http://www.metadataworkinggroup.com/schemas/regions/";
    public static final String STDIM_NS = "http://ns.adobe.com/xap/1.0/sType/Dimensions#";
    public static final String STAREA_NS = "http://ns.adobe.com/xmp/sType/Area#";
    public static final String MS_PHOTO_NS = "http://ns.microsoft.com/photo/1.2/";

    static {
        // Registers the prefixes used in the path strings below (mwg-rs, stDim, stArea, MP, MPRI,
        // MPReg). A failure is logged rather than thrown, so class loading still completes.
        XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
        try {
            // make sure, common namespaces are registered with preferred prefixes
            registry.registerNamespace(MWG_RS_NS, "mwg-rs");
            registry.registerNamespace(STDIM_NS, "stDim");
            registry.registerNamespace(STAREA_NS, "stArea");
            registry.registerNamespace(MS_PHOTO_NS, "MP");
            registry.registerNamespace(MS_PHOTO_NS + "t/RegionInfo#", "MPRI");
            registry.registerNamespace(MS_PHOTO_NS + "t/Region#", "MPReg");
        } catch (XMPException ex) {
            Logger.getLogger(AreaTagHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Parses the XMPMeta object for Area tags from MWG and MS and returns
     * a list of all found area tags
     *
     * @param meta the XMPMeta object that holds all metadata of the tagged
     * image
     * @param dim the dimension of the image
     * @return an List of AreaTag objects
     */
    public List<AreaTag> getAreaTags(XMPMeta meta, Dimension dim) {
        // MWG tags are collected before MS tags. When the two sources hold the same tag, the MWG
        // copy is the one kept.
        List<AreaTag> firstResultsMWG = getMWGAreaTags(meta, dim);
        List<AreaTag> firstResultsMS = getMSAreaTags(meta, dim);
        List<AreaTag> firstResults = new ArrayList<>();
        isSourceMWG = false;
        isSourceMS = false;
        if (!firstResultsMWG.isEmpty()) {
            firstResults.addAll(firstResultsMWG);
            isSourceMWG = true;
        }
        if (!firstResultsMS.isEmpty()) {
            firstResults.addAll(firstResultsMS);
            isSourceMS = true;
        }
        List<AreaTag> finalResults = new ArrayList<>();

        // Make sure, there are no duplicate results between the different sources and with the same x,y
        boolean isDuplicate = false;
        for (AreaTag res1 : firstResults) {
            for (AreaTag res2 : finalResults) {
                isDuplicate = res1.equals(res2);
                if (isDuplicate) {
                    break;
                }
            }
            if (!isDuplicate) {
                finalResults.add(res1);
            }
        }
        return finalResults;
    }

    /**
     * Returns information on the source of this image's area tags.
     *
     * @return true, if the area tags are from MWG source
     */
    public boolean isSourceMWG() {
        return isSourceMWG;
    }

    /**
     * Returns information on the source of this image's area tags.
     *
     * @return true, if the area tags are from Microsoft source
     */
    public boolean isSourceMS() {
        return isSourceMS;
    }

    /**
     * Parses the XMPMeta object for MWG Area tags and returns a list
     * of all found area tags
     *
     * @return an List of AreaTag objects
     */
    private List<AreaTag> getMWGAreaTags(XMPMeta meta, Dimension dim) {
        List<AreaTag> result = new ArrayList<>();
        boolean appleCheck = false;
        int tagCount = 0;
        try {
            tagCount = meta.countArrayItems(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList");
            if (tagCount == 0) {
                return result;
            }
            // XMP array indices are 1-based.
            for (int i = 1; i <= tagCount; i++) {
                Double x = null;
                Double y = null;
                Double d = null;
                Double w = null;
                Double h = null;
                String name = null;
                String description = null;
                String type = null;
                try {
                    // As soon as any region carries an Apple roll angle, only that region is
                    // converted and returned. All other regions are skipped.
                    if (meta.getPropertyInteger(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Extensions/apple-fi:AngleInfoRoll") != null) {
                        appleCheck = true;
                    }
                } catch (XMPException e) {
                }
                if (appleCheck) {
                    result.add(convertAppleAreaTagToMWG(meta, dim, MWG_RS_NS, i));
                    return result;
                }
                try {
                    x = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:x");
                } catch (XMPException e) {
                }
                try {
                    y = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:y");
                } catch (XMPException e) {
                }
                try {
                    d = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:d");
                } catch (XMPException e) {
                }
                try {
                    w = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:w");
                } catch (XMPException e) {
                }
                try {
                    h = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:h");
                } catch (XMPException e) {
                }
                try {
                    name = meta.getPropertyString(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Name");
                } catch (XMPException e) {
                }
                try {
                    description = meta.getPropertyString(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Description");
                } catch (XMPException e) {
                }
                try {
                    type = meta.getPropertyString(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Type");
                } catch (XMPException e) {
                }
                // The shape is chosen by which sizes are present: none makes a point, d alone a
                // circle, and w with h a rectangle. Any other combination adds nothing.
                if (x != null && y != null) {
                    if (d == null && w == null && h == null) {
                        result.add(new AreaTagPoint(name, description, type, x.floatValue(), y.floatValue()));
                    } else if (d != null && w == null && h == null) {
                        result.add(new AreaTagCircle(name, description, type, x.floatValue(), y.floatValue(), d.floatValue()));
                    } else if (d == null && w != null && h != null) {
                        result.add(new AreaTagRectangle(name, description, type, x.floatValue(), y.floatValue(), w.floatValue(), h.floatValue()));
                    }
                }
            }
        } catch (XMPException e) {
        }
        return result;
    }
    
    /**
     * This method interprets a rectangular area tag carrying an Apple roll angle as a MWG area tag.
     * The x,y coordinates and width and height of the tag are adjusted for the rotation.
     * If the area tag is invalid, null is returned.
     */
    private AreaTag convertAppleAreaTagToMWG(XMPMeta meta, Dimension dim, String ns, int i) {
        Double iw;
        Double ih;
        Double angle;
        Double x = null;
        Double y = null;
        Double w = null;
        Double h = null;
        try {
            // The image dimensions and the roll angle are required for the conversion. If reading
            // them throws, the region yields null.
            iw = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:w");
            ih = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:h");
            angle = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Extensions/apple-fi:AngleInfoRoll");
        } catch (XMPException e) {
            return null;
        }
        try {
            x = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:x");
        } catch (XMPException e) {
        }
        try {
            y = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:y");
        } catch (XMPException e) {
        }
        try {
            w = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:w");
        } catch (XMPException e) {
        }
        try {
            h = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:h");
        } catch (XMPException e) {
        }
        if (x != null && y != null) {
            // Only quarter and half turns are converted. Any other angle yields null.
            if (angle == 90.0 || angle == 180.0 || angle == 270.0) {
                if (w == null || h == null) {
                    return null;
                }
                // The centre is rotated about the image centre in pixel space. For example, with
                // iw = 400, ih = 300, x = 0.25, y = 0.5 and angle 90, the point (100, 150) becomes
                // (200, 250), which normalizes to (0.5, 0.833).
                Double xOrigin = iw / 2;
                Double yOrigin = ih / 2;
                Double xOld = x * iw;
                Double yOld = y * ih;
                Double angleRad = angle / 180 * Math.PI;
                Double xNew = (xOld - xOrigin) * Math.cos(angleRad) + (yOld - yOrigin)
                        * Math.sin(angleRad) + xOrigin;
                Double yNew = (yOld - yOrigin) * Math.cos(angleRad) - (xOld - xOrigin)
                        * Math.sin(angleRad) + yOrigin;
                xNew = 1 / iw * xNew;
                yNew = 1 / ih * yNew;
                Double wNew;
                Double hNew;
                // A quarter turn swaps width and height. A half turn keeps them.
                if (angle == 90.0 || angle == 270.0) {
                    wNew = h;
                    hNew = w;
                } else {
                    wNew = w;
                    hNew = h;
                }
                // Name, description and type are not read for Apple regions.
                return new AreaTagRectangle(null, null, null, xNew.floatValue(), yNew.floatValue(), wNew.floatValue(), hNew.floatValue());
            }
        }
        return null;
    }
    
    private List<AreaTag> getMSAreaTags(XMPMeta meta, Dimension dim) {
        List<AreaTag> result = new ArrayList<>();
        int tagCount = 0;
        try {
            tagCount = meta.countArrayItems(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions");
            // The initial name is the localized text for the ui.newTag key.
            String name = Msg.getString(this, "ui.newTag");
            String description = null;
            // Every MS region is typed as Face.
            String type = "Face";
            String rect = null;
            for (int i = 1; i <= tagCount; i++) {
                try {
                    rect = meta.getPropertyString(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:Rectangle");
                } catch (XMPException e) {
                }
                try {
                    name = meta.getPropertyString(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:PersonDisplayName");

                } catch (XMPException e) {
                }
                try {
                    description = meta.getPropertyString(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:PersonEmailDigest");
                } catch (XMPException e) {
                }
                // MPReg:Rectangle holds "x, y, w, h" with x,y at the top-left corner. This
                // converts it to the centre: x + w / 2, so x = 0.1 and w = 0.2 give 0.2. The
                // dimension cancels out, except that a zero width or height gives NaN. With fewer
                // than four values, or a non-number, the resulting exception is not caught here.
                if (rect != null) {
                    String replaced = rect.replace(" ", "");
                    String[] rectCoords = replaced.split(",");
                    Double x = Double.parseDouble(rectCoords[0]);
                    Double y = Double.parseDouble(rectCoords[1]);
                    Double w = Double.parseDouble(rectCoords[2]);
                    Double h = Double.parseDouble(rectCoords[3]);
                    double pixX = dim.width * x + dim.width * w / 2;
                    x = 1 / (double) dim.width * pixX;
                    double pixY = dim.height * y + dim.height * h / 2;
                    y = 1 / (double) dim.height * pixY;
                    result.add(new AreaTagRectangle(name, description, type, x.floatValue(), y.floatValue(), w.floatValue(), h.floatValue()));
                }
            }

        } catch (XMPException e) {
        }
        return result;
    }

    /**
     * Stores all AreaTag objects to the XMPMeta object of the manager and saves it
     *
     * @param manager the XmpManager holding the metadata
     * @param dim the dimension of the image
     * @param tags the area tags to store
     * @throws com.adobe.xmp.XMPException
     * @throws java.io.IOException
     */
    void saveMWGAreaTags(XmpManager manager, Dimension dim, List<AreaTag> tags) throws XMPException, IOException {
        XMPMeta meta = manager.getXMPMeta();
        // An empty list removes the whole Regions struct, including AppliedToDimensions.
        if (tags.isEmpty()) {
            meta.deleteProperty(MWG_RS_NS, "mwg-rs:Regions");
        } else {
            int items = meta.countArrayItems(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList");
            // delete all items from back to the front
            for (int i = items; i > 0; i--) {
                meta.deleteArrayItem(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList", i);
            }
            // The region list records the pixel size it was written against, stored as strings.
            String widthS = "" + dim.width;
            String heightS = "" + dim.height;
            meta.setProperty(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:unit", "pixel");
            meta.setProperty(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:w", widthS);
            meta.setProperty(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:h", heightS);
            // Numbering starts at 1 and follows list order. Each store call appends one item, so
            // the index must match the new array length.
            int item = 1;
            // store in list order
            for (AreaTag tag : tags) {
                tag.storeMWGAreaTags(meta, item);
                item++;
            }
        }
        manager.save();
    }
    
    void saveMSAreaTags(XmpManager manager, Dimension dim, List<AreaTag> tags) throws XMPException, IOException {
        XMPMeta meta = manager.getXMPMeta();
        if (tags.isEmpty()) {
            // An empty list removes the whole RegionInfo struct.
            meta.deleteProperty(MS_PHOTO_NS, "MP:RegionInfo");
        } else {
            int items = meta.countArrayItems(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions");
            // delete all items from back to the front
            for (int i = items; i > 0; i--) {
                // Deleting from the back keeps the remaining indices valid while the loop runs.
                meta.deleteArrayItem(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions", i);
            }
            int item = 1;
            // store in list order
            for (AreaTag tag : tags) {
                tag.storeMSAreaTags(meta, item, dim);
                item++;
            }
        }
        // The manager is saved in both branches, so clearing the tags is also persisted.
        manager.save();
    }
}
