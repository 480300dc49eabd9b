/*
 * Lists the downloadable variants of one media item as labelled, coloured buttons and passes the
 * tapped MediaInfo to a ResolutionClickListener. Building the adapter starts a background pass
 * that asks NetworkUtils for each item's content length. That pass writes the size into the same
 * MediaInfo objects the list holds and then refreshes the list on the main thread. Until an item's
 * size text is filled, its row shows a progress bar instead of a size.
 */
package com.ralvidor.multimedia.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.multimedia.util.NetworkUtils;
import com.ralvidor.video.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class ResolutionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<MediaInfo> videos;
    private ResolutionClickListener listener;
    private LayoutInflater inflater;
    private Context context;

    /**
     * The size lookup starts here, so the list must already hold the items to be sized.
     */
    public ResolutionAdapter(Context context, List<MediaInfo> data, ResolutionClickListener listener) {
        this.videos = data;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        this.context = context;
        loadFileSizes(new WeakReference<>(this), data);
    }

    private void onItemClick(MediaInfo data, View view) {
        if (listener != null) {
            listener.onResolutionClick(data);
        }
    }

    /**
     * The task reaches the adapter only through a WeakReference, so a pending lookup does not keep
     * a discarded adapter alive. It runs on the shared thread pool, so lookups from several
     * adapters can overlap.
     */
    private static void loadFileSizes(final WeakReference<ResolutionAdapter> adapterReference, final List<MediaInfo> videos) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... path) {
                for (MediaInfo media : videos) {
                    // Items with a null or empty path are skipped. A length of zero or less leaves
                    // lSize and size as they were, so the row keeps its spinner if size was empty.
                    if (!TextUtils.isEmpty(media.filePath)) {
                        long length = NetworkUtils.getContentLength(media.filePath);
                        if (length > 0) {
                            media.lSize = length;
                            media.size = MediaFiles.formatFileSize(length);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void _void) {
                super.onPostExecute(_void);
                // Runs on the main thread after every item has been tried. A null here means the
                // adapter was already collected, and nothing is refreshed.
                ResolutionAdapter adapter = adapterReference.get();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaInfo data = videos.get(position);
        ResolutionViewHolder resolutionViewHolder = (ResolutionViewHolder) holder;
        // Reset on every bind because holders are reused; only the audio and image branches
        // replace this background.
        resolutionViewHolder.layout.setBackgroundResource(R.drawable.button_green);
        // Labels are chosen in this order: "sd" or "hd" resolution in any letter case, then an
        // audio mime type, then an image mime type, then the video string with the resolution
        // appended. For example, resolution "720p" is shown after the video string and a space.
        if ("sd".equalsIgnoreCase(data.resolution)) {
            resolutionViewHolder.title.setText(R.string.sd_video);
        } else if ("hd".equalsIgnoreCase(data.resolution)) {
            resolutionViewHolder.title.setText(R.string.hd_video);
        } else {
            String mimeType = data.mimeType;
            if (mimeType != null && mimeType.contains("audio")) {
                resolutionViewHolder.layout.setBackgroundResource(R.drawable.button_blue);
                resolutionViewHolder.title.setText(R.string.audio);
            } else if (data.mimeType != null && data.mimeType.contains("image")) {
                resolutionViewHolder.layout.setBackgroundResource(R.drawable.bg_photo);
                resolutionViewHolder.title.setText(R.string.photo);
            }
            else if (data.resolution != null && data.resolution.length() > 0) {
                resolutionViewHolder.title.setText(context.getString(R.string.video).concat(" ").concat(data.resolution));
            } else {
                // The layout's own title, so a reused holder does not keep another item's label.
                resolutionViewHolder.title.setText(R.string.video);
            }
        }
        resolutionViewHolder.itemView.setOnClickListener(view -> onItemClick(data, view));
        resolutionViewHolder.size.setText(data.size);
        // A null or empty size shows the spinner. Once the background pass fills size and
        // refreshes the list, the spinner is hidden.
        resolutionViewHolder.progressBar.setVisibility(TextUtils.isEmpty(data.size) ? View.VISIBLE : View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View resolutionViewLayout = inflater.inflate(R.layout.item_video_resolution, parent, false);
        return new ResolutionViewHolder(resolutionViewLayout);
    }

    private static class ResolutionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView size;
        ProgressBar progressBar;
        View layout;

        public ResolutionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.titleText);
            size = itemView.findViewById(R.id.sizeText);
            progressBar = itemView.findViewById(R.id.progressBar);
            layout = itemView.findViewById(R.id.rrLayout);
        }
    }

    public interface ResolutionClickListener {
        void onResolutionClick(MediaInfo video);
    }
}
