package com.ralvidor.multimedia.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.ralvidor.multimedia.model.StyledFont;
import com.ralvidor.multimedia.util.FontSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers each font of FontSet in each style and stores the chosen StyledFont's name, the form the
 * watermark overlay reads ("DEFAULT", "DEFAULT_BOLD", or a family with -BOLD, -ITALIC or
 * -BOLD_ITALIC).
 */
public class FontPreference extends ListPreference {

    private static final int[] STYLES = {Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC};

    public FontPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> names = new ArrayList<>();
        // The two system fonts come first, with no style variants.
        names.add("DEFAULT");
        names.add("DEFAULT_BOLD");
        for (FontSet.Font font : FontSet.FONTS) {
            for (int style : STYLES) {
                // Each font adds four names, one for each style in STYLES order. With three fonts
                // the list holds 2 + 12 = 14 entries.
                names.add(new StyledFont(font, style).getName());
            }
        }
        String[] values = names.toArray(new String[0]);
        setEntries(values);
        // Shown names and stored values are the same strings, so the stored value is the name
        // itself.
        setEntryValues(values);
    }
}
