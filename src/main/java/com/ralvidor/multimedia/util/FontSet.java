package com.ralvidor.multimedia.util;

/**
 * The font families offered for styled text. Each name is one Typeface.create accepts.
 */
public class FontSet {
    /**
     * These are family names the system resolves, not font files shipped with the app.
     */
    public static final Font[] FONTS = {new Font("sans-serif"), new Font("serif"),
            new Font("monospace"), new Font("sans-serif-condensed"), new Font("cursive")};

    public static class Font {
        public final String name;

        public Font(String name) {
            this.name = name;
        }
    }
}
