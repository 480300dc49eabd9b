/*
 * Receives two kinds of results: a list of MediaInfo items and a SocialLinks object.
 */
package com.ralvidor.multimedia.callback;

import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.multimedia.model.SocialLinks;

import java.util.List;

public interface MediaCallback {
    public void onItemsLoaded(List<MediaInfo> result);
    void onShareLinks(SocialLinks result);
}
