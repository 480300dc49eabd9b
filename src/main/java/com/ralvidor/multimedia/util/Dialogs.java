package com.ralvidor.multimedia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.ralvidor.video.R;

/**
 * The app's dialogs. Each show* method builds its dialog, shows it and returns it, so the caller
 * can show it again later.
 */
public class Dialogs {

    public interface ConfirmListener {
        void onCancel();

        void onConfirm();
    }

    public static Dialog showConfirmDialog(Activity activity, String title, String message, final ConfirmListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onConfirm())
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel())
                .setOnCancelListener(d -> listener.onCancel())
                .create();
        dialog.show();
        return dialog;
    }

    public static Dialog showConfirmDialogByResId(Activity activity, int titleId, int messageId, ConfirmListener listener) {
        return showConfirmDialog(activity, activity.getString(titleId), activity.getString(messageId), listener);
    }

    public interface SubtitleListener {
        void onSubmit(String text, int durationSeconds);

        void onCancel();
    }

    /**
     * A subtitle's text and how many seconds it shows. Unlike the others, this dialog is only
     * built: the caller shows it each time a subtitle is to be added. The text is cleared after a
     * submit.
     */
    public static Dialog showSubtitleDialog(Activity activity, final SubtitleListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_subtitle, null);
        final EditText text = view.findViewById(R.id.subtitle_text);
        final NumberPicker seconds = view.findViewById(R.id.subtitle_seconds);
        seconds.setMinValue(1);
        seconds.setMaxValue(30);
        seconds.setValue(3);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.subtitle)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    listener.onSubmit(text.getText().toString(), seconds.getValue());
                    text.setText("");
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel())
                .setOnCancelListener(d -> listener.onCancel())
                .create();
    }

    public interface EncoderSettingsListener {
        void onConfirm();
    }

    /**
     * Lets the user pick the recording engine and stores it as pref_recording_engine (true = the
     * default engine, a missing key counts as true), then calls onConfirm.
     */
    public static Dialog showEncoderSettingsDialog(final Activity activity, final EncoderSettingsListener listener, boolean cancelable) {
        final String key = activity.getString(R.string.pref_recording_engine);
        boolean defaultEngine = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, true);
        String[] engines = {activity.getString(R.string.recording_mode_default), activity.getString(R.string.recording_mode_advanced)};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_recording_engine)
                .setCancelable(cancelable)
                .setSingleChoiceItems(engines, defaultEngine ? 0 : 1, (d, which) -> {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, which == 0).apply();
                    d.dismiss();
                    listener.onConfirm();
                })
                .create();
        dialog.show();
        return dialog;
    }

    /** Built but not shown: the message, with a button that opens the tutorial link. */
    public static Dialog showTutorialDialog(final Activity activity, String message, final String link) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.tutorial_open, (d, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
