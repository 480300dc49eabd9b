/*
 * Keeps a colour preference as a persisted int. The XML default is read as a colour, white if none
 * is given, and the stored or default value is applied at start. A click lists the palette names
 * in a dialog, and setColor persists the chosen value and shows it as an eight-digit hex summary.
 */
package com.ralvidor.multimedia.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.preference.Preference;

/**
 * Stores a colour as an int. A click offers a fixed palette; the picked colour goes through the
 * change listener before it is stored.
 */
public class ColorPickerPreference extends Preference {

    /**
     * COLORS and NAMES are parallel: the dialog's item index picks the colour at the same index,
     * so both arrays must keep the same length and order.
     */
    static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY};
    static final String[] NAMES = {"White", "Black", "Red", "Green", "Blue", "Yellow", "Cyan",
            "Magenta", "Gray"};

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getColor(index, Color.WHITE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setColor(restorePersistedValue ? getPersistedInt(Color.WHITE) : (Integer) defaultValue);
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(NAMES, (dialog, which) -> {
                    if (callChangeListener(COLORS[which])) {
                        setColor(COLORS[which]);
                    }
                })
                .show();
    }

    private void setColor(int color) {
        persistInt(color);
        // %08X prints the int as unsigned hex with alpha first, so Color.RED shows as #FFFF0000.
        setSummary(String.format("#%08X", color));
    }
}
