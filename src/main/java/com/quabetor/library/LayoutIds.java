package com.quabetor.library;

import com.ralvidor.video.R;

/**
 * The file-list row layout, as a layout id of the app's resources.
 */
public final class LayoutIds {
    /**
     * Same id as R.layout.item_file; nothing else may hold a copy that could drift from it.
     */
    public static final int item_file = R.layout.item_file;
}
