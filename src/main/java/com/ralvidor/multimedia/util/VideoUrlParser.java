/*
 * Pulls video stream URLs out of response text using start and end markers taken from a
 * VideoStreams object. parseVideoUrls collects every SD and HD match as labeled MediaInfo entries
 * through StringUtils.splitBetween. extractStreamUrls picks at most one SD, HD and DASH value
 * after narrowing the text to regions found with AppUtils.extractMatches. Both remove backslashes
 * from matches. A null videoStreams gives an empty list from parseVideoUrls and null from
 * extractStreamUrls.
 */
package com.ralvidor.multimedia.util;

import android.text.TextUtils;

import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.multimedia.model.MarkerPair;
import com.ralvidor.multimedia.model.VideoStreams;

import java.util.ArrayList;
import java.util.List;

public class VideoUrlParser {
    /**
     * Each MarkerPair gives start and end markers, and every piece between them becomes one entry.
     * SD entries always come before HD. Labels count up from 1 per quality across all ranges: two
     * SD hits and one HD hit give "sd 1", "sd 2", "hd 1". A null videoStreams returns an empty
     * list.
     */
    public static List<MediaInfo> parseVideoUrls(String responseData, VideoStreams videoStreams) {
        List<MediaInfo> urlList = new ArrayList<>();
        if (videoStreams == null) {
            return urlList;
        }
        int sdIndex = 0;
        int hdIndex = 0;
        if (videoStreams.sd != null && videoStreams.sd.length > 0) {
            for (MarkerPair markers : videoStreams.sd) {
                // splitBetween can return null, in which case this marker pair is skipped.
                String[] sdMatches = StringUtils.splitBetween(responseData, markers.start, markers.end);
                if (sdMatches != null) {
                    for (String matchUrl : sdMatches) {
                        // The regex matches one literal backslash, so every backslash is removed.
                        // A match left empty is dropped and does not advance the label counter.
                        String filename = matchUrl.replaceAll("\\\\", "");
                        if (!TextUtils.isEmpty(filename)) {
                            sdIndex++;
                            MediaInfo mediaInfo = new MediaInfo();
                            mediaInfo.filePath = filename;
                            mediaInfo.resolution = "sd " + sdIndex;
                            // The MIME type is fixed to video/mp4 whatever the matched URL
                            // contains.
                            mediaInfo.mimeType = "video/mp4";
                            urlList.add(mediaInfo);
                        }
                    }
                }
            }
        }
        if (videoStreams.hd != null && videoStreams.hd.length > 0) {
            for (MarkerPair markers : videoStreams.hd) {
                String[] hdMatches = StringUtils.splitBetween(responseData, markers.start, markers.end);
                if (hdMatches != null) {
                    for (String matchUrl : hdMatches) {
                        String filename = matchUrl.replaceAll("\\\\", "");
                        if (!TextUtils.isEmpty(filename)) {
                            hdIndex++;
                            MediaInfo mediaInfo = new MediaInfo();
                            mediaInfo.filePath = filename;
                            mediaInfo.resolution = "hd " + hdIndex;
                            mediaInfo.mimeType = "video/mp4";
                            urlList.add(mediaInfo);
                        }
                    }
                }
            }
        }
        return urlList;
    }

    /**
     * Returns {sd, hd, dash}, where any element may be null. When no region markers are set,
     * nothing is searched and all three stay null.
     */
    public static String[] extractStreamUrls(String responseData, VideoStreams videoStreams) {
        String sdUrl = null;
        String hdUrl = null;
        String dashUrl = null;
        String tempUrl;
        if (videoStreams == null) {
            return null;
        }
        if (videoStreams.region != null && videoStreams.region.length > 0) {
            List<String> regionDataList = new ArrayList<>();
            for (MarkerPair markers : videoStreams.region) {
                // extractMatches gives at most one region per marker pair.
                List<String> regionMatches = AppUtils.extractMatches(responseData, markers.start, markers.end);
                regionDataList.addAll(regionMatches);
            }
            // When no region is found, the whole response is searched as a single region.
            if (regionDataList.isEmpty()) {
                regionDataList.add(responseData);
            }
            for (String regionData : regionDataList) {
                // Each kind takes the first non-empty match, from the first region and then the
                // first marker pair within it. Later regions only fill kinds that are still empty.
                if (TextUtils.isEmpty(sdUrl)) {
                    if (videoStreams.sd != null && videoStreams.sd.length > 0) {
                        for (MarkerPair markers : videoStreams.sd) {
                            tempUrl = AppUtils.extractFirstMatch(regionData, markers.start, markers.end);
                            if (!TextUtils.isEmpty(tempUrl)) {
                                sdUrl = tempUrl.replaceAll("\\\\", "");
                                break;
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(hdUrl)) {
                    if (videoStreams.hd != null && videoStreams.hd.length > 0) {
                        for (MarkerPair markers : videoStreams.hd) {
                            tempUrl = AppUtils.extractFirstMatch(regionData, markers.start, markers.end);
                            if (!TextUtils.isEmpty(tempUrl)) {
                                hdUrl = tempUrl.replaceAll("\\\\", "");
                                break;
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(dashUrl)) {
                    if (videoStreams.dash != null && videoStreams.dash.length > 0) {
                        for (MarkerPair markers : videoStreams.dash) {
                            tempUrl = AppUtils.extractFirstMatch(regionData, markers.start, markers.end);
                            if (!TextUtils.isEmpty(tempUrl)) {
                                dashUrl = tempUrl.replaceAll("\\\\u003C", "<")
                                        .replaceAll("\\\\u003E", ">")
                                        .replaceAll("\\\\x3C", "<")
                                        .replaceAll("\\\\n", "")
                                        .replaceAll("amp;", "")
                                        .replaceAll("\\\\", "");
                                break;
                            }
                        }
                    }
                }
                // Stops scanning regions once all three values are filled.
                if (!TextUtils.isEmpty(sdUrl) && !TextUtils.isEmpty(hdUrl) && !TextUtils.isEmpty(dashUrl)) {
                    break;
                }
            }
        }
        return new String[]{sdUrl, hdUrl, dashUrl};
    }

}
