package com.ralvidor.multimedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralvidor.multimedia.model.SelectableFile;
import com.ralvidor.video.R;

import java.util.ArrayList;

/**
 * Grid cells for GifListFragment: each file's image, covered while it is selected. The caller's
 * list is kept by reference, so its removals show after notifyDataSetChanged.
 */
public class GifAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<SelectableFile> files;
    /** False after the viewer edited files in place: images are then read again, not cached. */
    private final boolean cacheEnabled;

    public GifAdapter(Context context, ArrayList<SelectableFile> files, boolean cacheEnabled) {
        this.context = context;
        this.files = files;
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public SelectableFile getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gif, parent, false);
        }
        SelectableFile file = files.get(position);
        // Glide cancels any earlier load into the recycled ImageView, so a reused cell does not
        // end up showing the file it held before.
        RequestBuilder<?> request = Glide.with(context).load(file.file);
        if (!cacheEnabled) {
            // Both caches are skipped, so a file changed on disk under the same path is decoded
            // again instead of showing the old image.
            request = request.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        }
        request.into((ImageView) convertView.findViewById(R.id.imageView));
        // Set in both states, because a recycled cell may still show the overlay of its previous
        // file.
        convertView.findViewById(R.id.selectedView).setVisibility(file.isSelected ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
