/*
 * Loads an image from an application resource path, logging any IOException and returning null
 * instead of throwing.
 */
package midlet.graphics;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.err.println("Error on loading image: " + path);
            e.printStackTrace();
            // Failure reaches the caller only as a null image.
            return null;
        }
    }
}
