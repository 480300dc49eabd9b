/*
 * Binds a list of FileItem objects to list rows, each showing a thumbnail, a file name and, for
 * regular files only, a formatted size. The first time a row is needed, getView inflates it and
 * caches its three child views in a ViewHolder stored as the view's tag. When the list hands back
 * a recycled row, getView reuses that holder.
 */
package com.quabetor.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quabetor.library.LayoutIds;
import com.quabetor.library.ViewIds;
import com.quabetor.library.icons.ImageUtils;
import com.quabetor.library.model.FileItem;

import java.util.List;

public class FileItemAdapter extends ArrayAdapter<FileItem> {

    private LayoutInflater inflater;
    private List<FileItem> items;

    private class ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView fileSize;
    }

    public FileItemAdapter(@NonNull Context context, List<FileItem> items) {
        super(context, LayoutIds.item_file, items);
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {

        ViewHolder holder = null;
        // A null view means no recycled row is available; otherwise the holder is read back from
        // the tag set below.
        if (view == null) {

            view = inflater.inflate(LayoutIds.item_file, parent, false);

            holder = new ViewHolder();
            holder.thumbnail = view.findViewById(ViewIds.thumbnailImageView);
            holder.name = view.findViewById(ViewIds.nameTextView);
            holder.fileSize = view.findViewById(ViewIds.fileSizeView);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        FileItem item = getItem(position);

        ImageUtils.loadInto(getContext(), holder.thumbnail, item.getThumbnailPath());
        holder.name.setText(item.getFileName());

        String fileSize = item.getSizeText();

        // getSizeText returns an empty string for folders and for a missing file, so the size view
        // is hidden in those cases.
        if (fileSize != null && fileSize.length() > 0) {
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.fileSize.setText(fileSize);
        } else {
            holder.fileSize.setVisibility(View.GONE);
            // Also cleared so a recycled row does not keep an earlier file's size.
            holder.fileSize.setText("");
        }

        return view;
    }
}
