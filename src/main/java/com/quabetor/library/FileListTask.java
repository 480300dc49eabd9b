/*
 * Runs AndroidExplorer.loadItems off the UI thread and reports the result through Callback.
 * onPreExecute calls onLoadStarted and schedules a check 700 ms later that shows a progress dialog
 * only if loading is still true. onPostExecute dismisses that dialog, if one was shown, then calls
 * onFilesLoaded. The loading flag is shared between the background thread and that delayed
 * runnable.
 */
package com.quabetor.library;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.quabetor.library.model.FileItem;

import java.io.File;
import java.util.List;

public class FileListTask extends AsyncTask<Void, Void, List<FileItem>> {

    private File directory;
    private AndroidExplorer explorer;
    private Callback listener;
    /**
     * Starts true so the delayed check still shows the dialog if doInBackground has not begun
     * within 700 ms.
     */
    private boolean loading = true;
    private Dialog progressDialog;

    public FileListTask(AndroidExplorer explorer, File directory, Callback callback) {
        this.explorer = explorer;
        this.listener = callback;
        this.directory = directory;
    }

    @Override
    protected List<FileItem> doInBackground(Void[] arg0) {
        loading = true;
        List<FileItem> list = explorer.loadItems(directory);
        loading = false;
        return list;
    }

    @Override
    protected void onPostExecute(List<FileItem> result) {
        super.onPostExecute(result);
        try {
            // Errors from dismissing are caught and printed so that the callback below still runs.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onFilesLoaded(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onLoadStarted(directory);
        }
        // Created in onPreExecute on the UI thread, so the delayed runnable runs on that thread
        // too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() { // show a progress dialog if
                                              // loading is still running
                                              // after the delay
                    @Override
                    public void run() {
                        // If loading ended within the delay, no dialog is shown at all.
                        if (loading) {
                            try {
                                Context activity = explorer
                                        .getActivity();
                                progressDialog = ProgressDialog
                                        .show(activity,
                                                activity.getString(StringIds.choose_file),
                                                activity.getString(StringIds.loading));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
        700);
    }

    /**
     * Both methods run on the UI thread: onLoadStarted before loading begins, onFilesLoaded with
     * the resulting list.
     */
    public static interface Callback {
        public void onFilesLoaded(List<FileItem> items);

        public void onLoadStarted(File file);
    }

}
