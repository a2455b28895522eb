package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

/**
 * Holds the XMP metadata of one JPEG file and writes it back into that file.
 */
public class XmpManager {

    private final File file;
    private final XMPMeta meta;

    /**
     * Reads the XMP packet embedded in the file, or starts empty metadata where there is none.
     *
     * @param file the JPEG file
     * @throws XMPException if the packet can't be parsed
     * @throws IOException if the file can't be read
     */
    public XmpManager(File file) throws XMPException, IOException {
        this.file = file;
        String xml = Imaging.getXmpXml(file);
        meta = xml == null ? XMPMetaFactory.create() : XMPMetaFactory.parseFromString(xml);
    }

    /**
     * @return the metadata of the file
     */
    public XMPMeta getXMPMeta() {
        return meta;
    }

    /**
     * Writes the metadata back into the file, in place of the packet that it held.
     *
     * @throws XMPException if the metadata can't be serialized
     * @throws IOException if the file can't be written
     */
    public void save() throws XMPException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JpegXmpRewriter().updateXmpXml(Files.readAllBytes(file.toPath()), out, XMPMetaFactory.serializeToString(meta, null));
        Files.write(file.toPath(), out.toByteArray());
    }
}
