// Stand-in for the pen's runtime: text with enriched markup such as <bold>...</bold>, and "<<"
// for a plain '<'. It keeps the plain text; the display shows no styles.
package com.belravan.display;

public class AttributedText {
    private final String text;

    private AttributedText(String text) {
        this.text = text;
    }

    /** The string itself when it holds no markup, else an AttributedText of its plain text. */
    public static Object parseEnriched(String enriched, Object defaultStyle) {
        if (enriched == null || enriched.indexOf('<') < 0) {
            return enriched;
        }
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < enriched.length(); i++) {
            char c = enriched.charAt(i);
            if (c == '<' && i + 1 < enriched.length() && enriched.charAt(i + 1) == '<') {
                plain.append('<');
                i++;
            } else if (c == '<') {
                int end = enriched.indexOf('>', i);
                i = end < 0 ? enriched.length() : end;
            } else {
                plain.append(c);
            }
        }
        return new AttributedText(plain.toString());
    }

    public String toString() {
        return text;
    }
}
