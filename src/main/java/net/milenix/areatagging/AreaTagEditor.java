/*
 * Starts the editor. main reads the image named by the first argument and its XMP metadata before
 * any window exists, then builds the panel, a save button and the frame on the Swing event thread.
 * The button calls the panel's save. A failed write shows its message in a dialog titled with the
 * file name instead of ending the program. Closing the frame exits the process.
 */
package net.milenix.areatagging;

import com.adobe.xmp.XMPException;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;

/**
 * The start: opens the JPEG named as the argument in a window that shows its area tags, lets the
 * mouse edit them and saves them back into the file.
 */
public class AreaTagEditor {

    public static void main(String[] args) throws XMPException, IOException {
        // args[0] must be present; with no argument, main throws before any window opens.
        File file = new File(args[0]);
        BufferedImage image = ImageIO.read(file);
        XmpManager manager = new XmpManager(file);
        SwingUtilities.invokeLater(() -> {
            AreaTagPanel panel = new AreaTagPanel(image, manager);
            JButton save = new JButton(Msg.getString(panel, "ui.save"));
            save.addActionListener(e -> {
                try {
                    panel.save();
                } catch (XMPException | IOException ex) {
                    JOptionPane.showMessageDialog(panel, ex.getMessage(), file.getName(), JOptionPane.ERROR_MESSAGE);
                }
            });
            JFrame frame = new JFrame(file.getName());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(panel, BorderLayout.CENTER);
            frame.add(save, BorderLayout.SOUTH);
            frame.setSize(900, 700);
            frame.setVisible(true);
        });
    }
}
