/*
 * Shows the image files of one directory, the DCIM video directory by default, in a grid with the
 * newest first, and lets the user open, multi-select and delete them. loadFiles rebuilds the files
 * list, the parallel filePaths list and a new GifAdapter. A tap opens GifViewerActivity with every
 * path and the tapped position, and a long press toggles selection and shows the delete item while
 * anything is selected. While its view exists the fragment is registered with App as a
 * NewImageCallback, so a new image triggers a full reload.
 */
package com.ralvidor.multimedia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.activity.GifViewerActivity;
import com.ralvidor.multimedia.activity.VideoViewActivity;
import com.ralvidor.multimedia.adapter.GifAdapter;
import com.ralvidor.multimedia.callback.NewImageCallback;
import com.ralvidor.multimedia.model.SelectableFile;
import com.ralvidor.multimedia.util.Dialogs;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GifListFragment extends BaseFragment implements NewImageCallback {
    /**
     * Replaced on each load and built around the files list current at that time.
     */
    private GifAdapter imageAdapter;

    private ArrayList<SelectableFile> files = new ArrayList<>();

    /**
     * Kept in the same order as files, so a grid position indexes both lists.
     */
    private ArrayList<String> filePaths = new ArrayList<>();

    private ArrayList<SelectableFile> selectedFiles = new ArrayList<>();

    private MenuItem deleteItem;

    /**
     * When set, onResume drops it from both lists if its file has gone or is empty.
     */
    private SelectableFile pendingFile;

    private Dialog deleteDialog;

    private GridView gridView;

    private void refresh() {
        // A refresh keeps the adapter's cache on; the reload after returning from the viewer turns
        // it off.
        loadFiles(true);
    }

    private void loadFiles(boolean cacheEnabled) {
        if (isActive()) {
            selectedFiles.clear();

            files = new ArrayList<>();

            File directory = getVideoDir();
            // listFiles returns null for a missing or unreadable directory, and the grid then
            // shows an empty list.
            File[] allFiles = directory.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                for (File file : allFiles) {
                    // Empty files are removed instead of listed
                    if (file.length() > 0) {
                        files.add(new SelectableFile(file));
                    } else {
                        // Zero-length files are deleted from disk during the load itself.
                        file.delete();
                    }
                }

                // Newest first
                Collections.sort(files, (lhs, rhs) -> {
                    // Example: modification times 2000 and 1000 give -1, so the file modified at
                    // 2000 is placed first.
                    if (lhs.file.lastModified() > rhs.file.lastModified()) {
                        return -1;
                    } else if (lhs.file.lastModified() < rhs.file.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                });
            }

            updateFilePaths();

            imageAdapter = new GifAdapter(activity, files, cacheEnabled);

            gridView.setAdapter(imageAdapter);
        }
    }

    /**
     * Subclasses can override this to list another directory.
     */
    protected File getVideoDir() {
        return MediaFiles.getDcimVideoDir();
    }

    private void deleteSelected() {
        // Only the first selected file's parent is rescanned; every file here comes from the
        // single directory loadFiles lists.
        String scanPath = selectedFiles.size() > 0 ? selectedFiles.get(0).file.getParent() : null;

        for (SelectableFile selectedFile : selectedFiles) {
            selectedFile.file.delete();
            files.remove(selectedFile);
            filePaths.remove(selectedFile.file.getAbsolutePath());
        }

        selectedFiles.clear();
        // deleteSelected runs from the delete item's confirm dialog, so deleteItem has been set by
        // then.
        deleteItem.setVisible(false);

        imageAdapter.notifyDataSetChanged();

        if (scanPath != null) {
            MediaFiles.scanMediaFile(getActivity(), scanPath);
        }
    }

    private void updateFilePaths() {
        filePaths.clear();
        for (SelectableFile file : files) {
            filePaths.add(file.file.getAbsolutePath());
        }
    }

    private void openGif(AdapterView adapterView, View view, int position, long id) {
        if (filePaths != null && filePaths.size() > 0) {
            Intent intent = new Intent(activity, GifViewerActivity.class);
            // The whole path list goes to the viewer, with position indexing it in grid order.
            intent.putExtra("gifPath", filePaths);
            intent.putExtra("currentPosition", position);
            // Request code 99 is the one onActivityResult reloads for.
            startActivityForResult(intent, 99);
        }
    }

    private boolean toggleSelection(AdapterView adapterView, View view, int position, long id) {
        SelectableFile file = files.get(position);
        file.isSelected = !file.isSelected;
        if (file.isSelected) {
            selectedFiles.add(file);
        } else {
            selectedFiles.remove(file);
        }
        imageAdapter.notifyDataSetChanged();

        if (selectedFiles.isEmpty()) {
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            if (deleteItem != null) {
                deleteItem.setVisible(true);
            }
        }

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * Returns true only when a selection was cleared; with nothing selected, no state changes.
     */
    public boolean clearSelection() {
        if (!selectedFiles.isEmpty()) {
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
            for (SelectableFile file : selectedFiles) {
                file.isSelected = false;
            }

            selectedFiles.clear();

            imageAdapter.notifyDataSetChanged();

            return true;
        }
        return false;
    }

    @Override
    public void onNewImage(String path) {
        if (isActive()) {
            // The reload is run on the UI thread because loadFiles replaces the grid's adapter.
            // The path is not used.
            getActivity().runOnUiThread(() -> refresh());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK from the viewer reloads, without cache; other results leave the grid
            // as it is.
            loadFiles(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_images, menu);
        deleteItem = menu.findItem(R.id.action_delete);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with removeImageCallback in onDestroyView, so callbacks arrive only while the
        // view exists.
        App.getInstance().addImageCallback(this);

        View view = inflater.inflate(R.layout.fragment_gif, container, false);

        gridView = view.findViewById(R.id.gridview);
        gridView.setOnItemClickListener((adapterView, view1, position, id) -> openGif(adapterView, view1, position, id));
        gridView.setOnItemLongClickListener((adapterView, view1, position, id) -> toggleSelection(adapterView, view1, position, id));

        // Each new view starts with an empty selection.
        selectedFiles = new ArrayList<>();

        TextView folderView = view.findViewById(R.id.photoFolder);
        folderView.setText("/" + Environment.DIRECTORY_DCIM + "/Video1080");

        loadFiles(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        App.getInstance().removeImageCallback(this);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // The dialog is made on the first delete tap and then reused, shown again only if it
            // is not already showing. Confirm deletes whatever is selected at that moment.
            if (deleteDialog == null) {
                deleteDialog = Dialogs.showConfirmDialog(activity, getString(R.string.app_name_title),
                        getString(R.string.message_warning_delete_one_video), new Dialogs.ConfirmListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                deleteSelected();
                            }
                        });
            } else if (!deleteDialog.isShowing()) {
                deleteDialog.show();
            }
        } else if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(getActivity(), VideoViewActivity.class);
            // appType 5 and request code 100 are passed to VideoViewActivity as they are.
            intent.putExtra("appType", 5);
            startActivityForResult(intent, 100);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only when the list is non-empty and a pending file is set.
        if (files != null && files.size() > 0 && pendingFile != null) {
            // A zero-length pending file is deleted first, so the check below then removes it from
            // both lists.
            if (pendingFile.file.length() < 1) {
                pendingFile.file.delete();
            }

            if (!pendingFile.file.exists() || pendingFile.file.length() < 1) {
                files.remove(pendingFile);
                filePaths.remove(pendingFile.file.getAbsolutePath());
                pendingFile = null;

                if (imageAdapter != null) {
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
