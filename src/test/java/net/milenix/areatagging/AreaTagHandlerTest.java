/*
 * Tests reading and writing area tags through real JPEG files made in a temporary directory. jpeg
 * writes a blank 400x300 image and embeds a packet when one is given. read parses a file's tags
 * back at the same size, so each save test checks a full round trip through the disk. The shared
 * packet holds four MWG regions (rectangle, circle, point and a rectangle with a roll extension)
 * and two MS regions. One of the MS regions matches the first MWG rectangle and must be dropped as
 * a duplicate.
 */
package net.milenix.areatagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.XmpManager;

class AreaTagHandlerTest {

    /**
     * The size of every test image and of every read. The edit tests also use it as the shown
     * size, so fractions map to pixels at 400 and 300.
     */
    static final Dimension DIM = new Dimension(400, 300);

    @TempDir
    Path dir;

    /**
     * @return a new 400x300 JPEG in dir, holding the XMP packet xmp where it isn't null
     */
    static File jpeg(Path dir, String xmp) throws Exception {
        // The image is encoded in memory first, so it can either be written as it is or passed
        // through the XMP rewriter.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(DIM.width, DIM.height, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        File file = Files.createTempFile(dir, "photo", ".jpg").toFile();
        if (xmp == null) {
            Files.write(file.toPath(), plain.toByteArray());
        } else {
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                new JpegXmpRewriter().updateXmpXml(plain.toByteArray(), out, xmp);
            }
        }
        return file;
    }

    static List<AreaTag> read(File file) throws Exception {
        return new AreaTagHandler().getAreaTags(new XmpManager(file).getXMPMeta(), DIM);
    }

    /**
     * Builds one MWG list item: an area in normalized units from the given attributes, followed by
     * any extra child elements.
     */
    static String region(String area, String more) {
        return "<rdf:li rdf:parseType='Resource'><mwg-rs:Area stArea:unit='normalized' " + area + "/>" + more + "</rdf:li>";
    }

    static final String XMP = "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
            + "<rdf:Description rdf:about='' xmlns:mwg-rs='http://www.metadataworkinggroup.com/schemas/regions/'"
            + " xmlns:stArea='http://ns.adobe.com/xmp/sType/Area#' xmlns:stDim='http://ns.adobe.com/xap/1.0/sType/Dimensions#'"
            + " xmlns:apple-fi='http://ns.apple.com/faceinfo/1.0/' xmlns:MP='http://ns.microsoft.com/photo/1.2/'"
            + " xmlns:MPRI='http://ns.microsoft.com/photo/1.2/t/RegionInfo#' xmlns:MPReg='http://ns.microsoft.com/photo/1.2/t/Region#'>"
            + "<mwg-rs:Regions rdf:parseType='Resource'><mwg-rs:AppliedToDimensions stDim:w='400' stDim:h='300' stDim:unit='pixel'/>"
            + "<mwg-rs:RegionList><rdf:Bag>"
            + region("stArea:x='0.25' stArea:y='0.4' stArea:w='0.2' stArea:h='0.3'", "<mwg-rs:Name>Alice</mwg-rs:Name><mwg-rs:Type>Face</mwg-rs:Type>")
            + region("stArea:x='0.7' stArea:y='0.5' stArea:d='0.2'", "<mwg-rs:Name>Bob</mwg-rs:Name>")
            + region("stArea:x='0.5' stArea:y='0.85'", "")
            + region("stArea:x='0.25' stArea:y='0.5' stArea:w='0.1' stArea:h='0.2'",
                    "<mwg-rs:Extensions rdf:parseType='Resource'><apple-fi:AngleInfoRoll>90</apple-fi:AngleInfoRoll></mwg-rs:Extensions>")
            + "</rdf:Bag></mwg-rs:RegionList></mwg-rs:Regions>"
            + "<MP:RegionInfo rdf:parseType='Resource'><MPRI:Regions><rdf:Bag>"
            + "<rdf:li MPReg:Rectangle='0.15, 0.25, 0.2, 0.3' MPReg:PersonDisplayName='Alice MS'/>"
            + "<rdf:li MPReg:Rectangle='0.05, 0.1, 0.1, 0.2' MPReg:PersonDisplayName='Carol' MPReg:PersonEmailDigest='c1'/>"
            + "</rdf:Bag></MPRI:Regions></MP:RegionInfo></rdf:Description></rdf:RDF></x:xmpmeta>";

    /**
     * Checks that the tag is a rectangle, then compares its name and fields, with a float
     * tolerance of 1e-5.
     */
    static void assertRectangle(AreaTag tag, String name, float x, float y, float w, float h) {
        AreaTagRectangle rectangle = assertInstanceOf(AreaTagRectangle.class, tag);
        assertEquals(name, rectangle.getName());
        assertEquals(x, rectangle.getX(), 1e-5);
        assertEquals(y, rectangle.getY(), 1e-5);
        assertEquals(w, rectangle.getW(), 1e-5);
        assertEquals(h, rectangle.getH(), 1e-5);
    }

    @Test
    void readsTheShapesOfEverySourceAndDropsDuplicates() throws Exception {
        AreaTagHandler handler = new AreaTagHandler();
        List<AreaTag> tags = handler.getAreaTags(new XmpManager(jpeg(dir, XMP)).getXMPMeta(), DIM);

        // Six source regions give five tags, since the MS copy of the first rectangle is dropped.
        assertEquals(5, tags.size());
        // the MWG copy of Alice is kept, the Microsoft one dropped
        assertRectangle(tags.get(0), "Alice", 0.25f, 0.4f, 0.2f, 0.3f);
        assertEquals("Face", tags.get(0).getType());
        AreaTagCircle circle = assertInstanceOf(AreaTagCircle.class, tags.get(1));
        assertEquals(0.2f, circle.getD(), 1e-5);
        assertInstanceOf(AreaTagPoint.class, tags.get(2));
        assertEquals(0.85f, tags.get(2).getY(), 1e-5);
        // a quarter turn about the image centre: (100, 150) px becomes (200, 250) px, w and h swap
        assertRectangle(tags.get(3), null, 0.5f, 250f / 300, 0.2f, 0.1f);
        // the Microsoft box's top-left corner becomes its centre
        assertRectangle(tags.get(4), "Carol", 0.1f, 0.2f, 0.1f, 0.2f);
        // The MS PersonEmailDigest value becomes the description.
        assertEquals("c1", tags.get(4).getDescription());
        assertTrue(handler.isSourceMWG());
        assertTrue(handler.isSourceMS());
        // equal tags share a hash code, so a hash set keeps one of them
        assertEquals(1, new HashSet<>(List.of(tags.get(0), new AreaTagRectangle("Alice MS", null, null, 0.251f, 0.4f, 0.2f, 0.3f))).size());

        // an image without tags has neither source
        assertEquals(List.of(), handler.getAreaTags(new XmpManager(jpeg(dir, null)).getXMPMeta(), DIM));
        // Both flags are false after the empty read, so each getAreaTags call resets them rather
        // than adding to earlier results.
        assertFalse(handler.isSourceMWG());
        assertFalse(handler.isSourceMS());
    }

    @Test
    void savesMWGRegionsIntoTheFile() throws Exception {
        File file = jpeg(dir, null);
        // One tag of each shape, some with null description or type, to check that every shape's
        // MWG fields survive a save and a read.
        List<AreaTag> tags = List.of(
                new AreaTagRectangle("Alice", "friend", "Face", 0.3f, 0.4f, 0.2f, 0.1f),
                new AreaTagCircle("Bob", null, "Face", 0.6f, 0.5f, 0.25f),
                new AreaTagPoint("Dog", null, null, 0.8f, 0.9f));
        // The save writes the file itself; read then opens it with a new XmpManager, so the checks
        // cover what is on disk.
        new AreaTagHandler().saveMWGAreaTags(new XmpManager(file), DIM, tags);

        List<AreaTag> read = read(file);
        assertEquals(3, read.size());
        assertRectangle(read.get(0), "Alice", 0.3f, 0.4f, 0.2f, 0.1f);
        assertEquals("friend", read.get(0).getDescription());
        AreaTagCircle circle = assertInstanceOf(AreaTagCircle.class, read.get(1));
        assertEquals("Bob", circle.getName());
        assertEquals(0.25f, circle.getD(), 1e-5);
        assertInstanceOf(AreaTagPoint.class, read.get(2));
        assertEquals(0.8f, read.get(2).getX(), 1e-5);

        // an empty list removes the regions
        new AreaTagHandler().saveMWGAreaTags(new XmpManager(file), DIM, List.of());
        assertEquals(List.of(), read(file));
    }

    @Test
    void savesMicrosoftRegionsIntoTheFile() throws Exception {
        File file = jpeg(dir, null);
        List<AreaTag> tags = List.of(
                new AreaTagCircle("Bob", null, "Face", 0.6f, 0.5f, 0.25f),
                new AreaTagRectangle("Alice", "a1", "Face", 0.3f, 0.4f, 0.2f, 0.1f));
        new AreaTagHandler().saveMSAreaTags(new XmpManager(file), DIM, tags);

        List<AreaTag> read = read(file);
        // Only the rectangle comes back, because circles add no MS region.
        assertEquals(1, read.size());
        // The stored corner (0.3 - 0.1, 0.4 - 0.05) = (0.2, 0.35) is read back as the centre 0.3,
        // 0.4.
        assertRectangle(read.get(0), "Alice", 0.3f, 0.4f, 0.2f, 0.1f);
        assertEquals("a1", read.get(0).getDescription());
    }
}
