/*
 * Shows each path in the caller's list as an ImageView cell of a RecyclerView, and leaves the
 * loading to ImageUtils.loadInto. The list is held by reference, so the caller must call the
 * notify methods after changing it.
 */
package com.ralvidor.multimedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabetor.library.icons.ImageUtils;
import com.ralvidor.video.R;

import java.util.List;

/**
 * A strip of image files (the captured frames). The caller owns the list and tells the adapter
 * when it changes.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder> {

    private final Context context;
    private final List<String> paths;

    public ThumbnailAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    /**
     * The item_thumbnail layout must have an ImageView as its root, since onCreateViewHolder casts
     * the inflated view to it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((ImageView) LayoutInflater.from(context).inflate(R.layout.item_thumbnail, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Loads on every bind, so a reused cell is filled again with the image for its new
        // position.
        ImageUtils.loadInto(context, holder.image, paths.get(position));
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }
}
