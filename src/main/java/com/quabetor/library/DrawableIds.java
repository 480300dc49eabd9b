/*
 * Holds the file-list icon drawables as int constants in this package, each read from the app's R
 * class, so code here can name an icon without importing R.
 */
package com.quabetor.library;

import com.ralvidor.video.R;

/**
 * The file-list icons, as drawable ids of the app's resources.
 */
public final class DrawableIds {
    /**
     * Each field has the same name as its R.drawable resource.
     */
    public static final int application_x_executable_script = R.drawable.application_x_executable_script;
    public static final int database_icon = R.drawable.database_icon;
    public static final int empty = R.drawable.empty;
    public static final int folder = R.drawable.folder;
    public static final int ic_7zip = R.drawable.ic_7zip;
    public static final int ic_apk = R.drawable.ic_apk;
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_iso = R.drawable.ic_iso;
    public static final int rar_icon = R.drawable.rar_icon;
    public static final int tar = R.drawable.tar;
    public static final int text_enriched = R.drawable.text_enriched;
    public static final int zip = R.drawable.zip;
}
