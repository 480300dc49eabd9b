package com.ralvidor.multimedia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvidor.multimedia.adapter.ResolutionAdapter;
import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.video.R;

import java.util.List;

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

    public interface InputListener {
        void onCancel();

        void onConfirm(String inputText);
    }

    /** A text input (view R.id.contentView) with OK and Cancel. */
    public static Dialog showDefaultInputDialog(Activity activity, String title, String defaultText, final InputListener listener) {
        View content = activity.getLayoutInflater().inflate(R.layout.dialog_input, null);
        final EditText input = content.findViewById(R.id.contentView);
        input.setText(defaultText);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onConfirm(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel())
                .setOnCancelListener(d -> listener.onCancel())
                .create();
        dialog.show();
        return dialog;
    }

    /** The sources a video can be added from, in the order of R.array.import_video_sources. */
    public interface ImportSourceListener {
        void onGallery();

        void onCamera();

        void onTiktok();

        void onTwitter();

        void onFacebook();

        void onInstagram();

        void onDailymotion();

        void onPaste();
    }

    public static Dialog showImportVideoDialog(Activity activity, final ImportSourceListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.add_video)
                .setItems(R.array.import_video_sources, (d, which) -> {
                    switch (which) {
                        case 0: listener.onGallery(); break;
                        case 1: listener.onCamera(); break;
                        case 2: listener.onTiktok(); break;
                        case 3: listener.onTwitter(); break;
                        case 4: listener.onFacebook(); break;
                        case 5: listener.onInstagram(); break;
                        case 6: listener.onDailymotion(); break;
                        default: listener.onPaste(); break;
                    }
                })
                .create();
        dialog.show();
        return dialog;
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

    /** The variants of a media item in a list; a pick closes the dialog and goes to listener. */
    public static Dialog showResolutionDialog(Activity activity, List<MediaInfo> list, ResolutionAdapter.ResolutionClickListener listener) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.import_video)
                .setView(recyclerView)
                .create();
        recyclerView.setAdapter(new ResolutionAdapter(activity, list, media -> {
            dialog.dismiss();
            listener.onResolutionClick(media);
        }));
        dialog.show();
        return dialog;
    }
}
