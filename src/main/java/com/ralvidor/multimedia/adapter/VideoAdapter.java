/*
 * Shows a list of local video files, each with a Glide thumbnail, a name, resolution, duration and
 * size. Manage, more and row taps are reported to a VideoActionListener set through setListener.
 * When the ad list is not empty, native ad rows are mixed in so that every row whose index is a
 * multiple of six is an ad. When binding, row positions are converted back to video indexes.
 * getItemCount, getItemViewType and onBindViewHolder must stay in step with this layout.
 */
package com.ralvidor.multimedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ralvidor.multimedia.fragment.BaseFragment;
import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.video.R;

import java.io.File;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<MediaInfo> videos;
    private VideoActionListener listener;
    private Context context;
    private LayoutInflater inflater;
    private List<UnifiedNativeAd> ads;

    /**
     * The context comes from fragment.getActivity(), which is null while the fragment is not
     * attached, so build the adapter while the fragment is attached.
     */
    public VideoAdapter(BaseFragment fragment, List<MediaInfo> videos, List<UnifiedNativeAd> ads) {
        this.context = fragment.getActivity();
        this.inflater = LayoutInflater.from(this.context);
        this.ads = ads;
        this.videos = videos;
    }

    private void onManageClick(MediaInfo data, View view) {
        if (listener != null) {
            listener.onManageClick(data);
        }
    }

    /**
     * Passes the row's more button, not the view argument, to the listener, and does nothing while
     * no listener is set.
     */
    private void onMoreClick(VideoViewHolder holder, MediaInfo data, View view) {
        if (listener != null) {
            listener.onMoreClick(holder.moreButton, data);
        }
    }

    private void onItemClick(MediaInfo data, View view) {
        if (listener != null) {
            listener.onItemClick(data);
        }
    }

    @Override
    public int getItemCount() {
        // With an empty video list and ads loaded, (0 - 1) / 5 truncates to 0, so the count is one
        // and that single row is an ad.
        if (ads != null && ads.size() > 0) {
            // One ad row leads each five videos: 11 videos give 14 rows, and row 13 is a video.
            return videos.size() + (videos.size() - 1) / 5 + 1;
        }
        return videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // When ads are loaded, every sixth row (starting at 0) shows a native ad
        if (ads != null && ads.size() > 0) {
            if (position % 6 == 0) {
                return 1;
            }
        }
        return 0;
    }


    public void setListener(VideoActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Type 1 rows come from getItemViewType and hold the AdViewHolder made in
        // onCreateViewHolder.
        if (holder.getItemViewType() == 1) {
            UnifiedNativeAd ad = null;
            if (ads != null && ads.size() > 0) {
                // The ad is picked by row index modulo the ad count. For example, with four ads,
                // row 6 shows ad 2 and row 12 shows ad 0.
                int adPos = position % (ads.size());
                ad = ads.get(adPos);
            }
            if (ad != null) {
                AdViewHolder.populateAd(ad, ((AdViewHolder) holder).getAdView());
            }
        } else {
            final VideoViewHolder videoHolder = (VideoViewHolder) holder;
            if (ads != null && ads.size() > 0) {
                // Skip the ad rows placed before this position
                int length = (position / 6 + 1);
                // For example, row 7 comes after ad rows 0 and 6, so 7 / 6 + 1 = 2 is subtracted
                // and the row shows video 5.
                position -= length;
            }
            // Any index past the end of the list falls back to the last video.
            if (position >= videos.size()) {
                position = videos.size() - 1;
            }
            MediaInfo data = videos.get(position);
            if (data != null) {
                File f = new File(data.filePath);
                com.bumptech.glide.Glide.with(context).load(f).into(videoHolder.thumbnail);
                String fileName = f.getName();
                // Drops the last four characters, which removes a dot and a three-letter
                // extension: "clip.mp4" shows as "clip". Names of four characters or fewer are
                // shown whole.
                if (fileName.length() > 4) {
                    videoHolder.fileName.setText(fileName.substring(0, fileName.length() - 4));
                } else {
                    videoHolder.fileName.setText(fileName);
                }
                videoHolder.resolution.setText(data.resolution);
                videoHolder.duration.setText(data.duration);
                videoHolder.size.setText(data.size);
                // Each bind replaces the listeners, so a reused holder reports the item it now
                // shows.
                videoHolder.manageButton.setOnClickListener(view -> onManageClick(data, view));
                videoHolder.moreButton.setOnClickListener(view -> onMoreClick(videoHolder, data, view));
                videoHolder.container.setOnClickListener(view -> onItemClick(data, view));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 gets the native ad layout; every other type gets a video row.
        if (viewType == 1) {
            final View unifiedNativeLayoutView = inflater.inflate(R.layout.google_native_ad, parent, false);
            return new AdViewHolder(unifiedNativeLayoutView);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_view, parent, false);
        return new VideoViewHolder(v);
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;
        ImageView thumbnail;
        TextView fileName;
        TextView resolution;
        TextView duration;
        TextView size;
        View manageButton;
        View moreButton;
        View checkboxLayout;

        VideoViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.videoLayout);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            fileName = itemView.findViewById(R.id.file_path);
            resolution = itemView.findViewById(R.id.tv_resolution);
            duration = itemView.findViewById(R.id.tv_duration);
            size = itemView.findViewById(R.id.tv_size);
            manageButton = itemView.findViewById(R.id.btn_manage_video);
            moreButton = itemView.findViewById(R.id.btn_more);
            checkboxLayout = itemView.findViewById(R.id.layout_checkbox_choose_item);
        }
    }

    public interface VideoActionListener {
        void onManageClick(MediaInfo video);

        void onMoreClick(View view, MediaInfo video);

        void onItemClick(MediaInfo video);
    }
}
