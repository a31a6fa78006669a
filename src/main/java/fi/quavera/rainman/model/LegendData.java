/*
 * Holds a legend's localized headings and its list of colour/label rows.
 */
package fi.quavera.rainman.model;

import android.graphics.Color;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LegendData {
    HashMap<String, String> description = new HashMap<>();
    List<ColorTextPair> colors;

    public class ColorTextPair {
        private String color, label;
        boolean isColorParsed = false;
        int parsedColor = 0;
        public ColorTextPair(String color, String label) {
            this.color = color;
            this.label = label;
        }

        /**
         * Parses the colour string on the first call and reuses the result. Color.parseColor
         * throws IllegalArgumentException for text it cannot parse, and the flag then stays false,
         * so the next call retries.
         */
        public int getColor() {
            if(!isColorParsed) {
                parsedColor = Color.parseColor(color);
                isColorParsed = true;
            }
            return parsedColor;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Looks up the heading by device language code, e.g. "en"; a missing or empty entry falls back
     * to "fi", which may itself be null.
     */
    public String getHeading() {
        String country = Locale.getDefault().getLanguage();
        String title = description.get(country);
        if(title == null || "".equals(title)) {
            title = description.get("fi"); // Fall back to finnish
        }
        return title;
    }

    public List<ColorTextPair> getData() {
        return colors;
    }
}
