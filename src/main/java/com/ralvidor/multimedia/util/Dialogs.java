package com.ralvidor.multimedia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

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
