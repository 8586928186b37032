// Stand-in for the pen's runtime: a sound file of the penlet's resources, read from the classpath.
package com.belravan.i18n;

import java.io.InputStream;

public class SoundResource extends AudibleResource {
    private final String path;

    SoundResource(String path) {
        this.path = path;
    }

    public InputStream getInputStream() {
        return SoundResource.class.getResourceAsStream(path);
    }

    public String getMimeType() {
        return "audio/x-wav";
    }
}
