// Stand-in for the pen's runtime: an image of the pen's own format. Its first two bytes are the
// width and the height; the pixels that follow are never drawn, so a blank placeholder will do.
package com.belravan.display;

import java.io.IOException;
import java.io.InputStream;

public class Image {
    private final int width;

    private Image(int width) {
        this.width = width;
    }

    public static Image createImage(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        if (data.length < 2) {
            throw new IllegalArgumentException("not an image: " + data.length + " bytes");
        }
        return new Image(data[0] & 0xff);
    }

    public int getWidth() {
        return width;
    }
}
