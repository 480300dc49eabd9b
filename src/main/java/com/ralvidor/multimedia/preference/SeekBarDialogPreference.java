package com.ralvidor.multimedia.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Stores an int from 1 to 100 (the logo size in percent), picked with a seek bar in a dialog. The
 * change listener gets the new value as an Integer before it is stored.
 */
public class SeekBarDialogPreference extends DialogPreference {

    private static final int MAX = 100;
    /**
     * Starting value, and the default when the attribute is missing.
     */
    private int value = 20;
    private SeekBar seekBar;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, value);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        // Written back at once, so a default is stored even if the dialog is never opened.
        persistInt(value);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        // The bar runs from 0 to 99 and is shifted by one, so the value runs from 1 to 100.
        // Progress 19 stores 20.
        seekBar.setMax(MAX - 1);
        seekBar.setProgress(value - 1);
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Read even on cancel; only a confirmed value that the listener accepts is kept.
        int newValue = seekBar.getProgress() + 1;
        if (positiveResult && callChangeListener(newValue)) {
            value = newValue;
            persistInt(value);
        }
    }
}
