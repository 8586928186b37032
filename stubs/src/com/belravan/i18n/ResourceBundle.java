// Stand-in for the pen's runtime: the penlet's resources on the classpath: its texts in
// /text.properties and its sounds as /sounds/ID.wav.
package com.belravan.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ResourceBundle {
    private final String locale;
    private final Properties texts = new Properties();

    public ResourceBundle(String locale) {
        this.locale = locale;
        try (InputStream in = ResourceBundle.class.getResourceAsStream("/text.properties")) {
            if (in != null) {
                texts.load(in);
            }
        } catch (IOException e) {
            System.err.println("resource bundle: " + e);
        }
    }

    /** Null for an unknown id. */
    public TextResource getTextResource(String id) {
        String text = texts.getProperty(id);
        return text == null ? null : new TextResource(text);
    }

    /** Null when the penlet has no such sound. */
    public SoundResource getSoundResource(String id) {
        String path = "/sounds/" + id + ".wav";
        return ResourceBundle.class.getResource(path) == null ? null : new SoundResource(path);
    }

    public String getLocale() {
        return locale;
    }
}
