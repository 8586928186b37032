// Stand-in for the pen's runtime: a text of the penlet's resource bundle.
package com.belravan.i18n;

public class TextResource {
    private final String text;

    TextResource(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
