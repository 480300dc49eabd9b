/*
 * Wraps a File together with a thumbnail path, a type, a count and a selection flag, and is
 * Parcelable so it can be passed between components. writeToParcel and the private Parcel
 * constructor must handle fields in the same order: path, thumbnail, type, count, then a
 * one-element boolean array. Items sort by file name ignoring case, and getSizeText gives a
 * readable size for regular files.
 */
package com.quabetor.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.File;

public class FileItem implements Comparable<FileItem>, Parcelable {

    private  File file;
    private String thumbnailPath;

    private int itemType = 0;

    private int itemCount = 0;

    private boolean selected = false;

    /**
     * Picks the largest unit the size reaches and rounds to two decimals: 1536 gives 1536/1024.0 =
     * 1.5, times 100 is 150, rounded and divided by 100 gives "1.5 KB", while 1023 gives "1023
     * bytes".
     */
    public static String formatSize(long size) {

        if (size >= 1024 * 1024 * 1024) {
            return Math.round(size / (1024.0 * 1024 * 1024) * 100) / 100.0 + " GB";
        } else if (size >= 1024 * 1024) {
            return Math.round(size / (1024.0 * 1024) * 100) / 100.0 + " MB";
        } else if (size >= 1024) {
            return Math.round(size / 1024.0 * 100) / 100.0 + " KB";
        } else {
            return size + " bytes";
        }
    }

    public FileItem() {

    }

    private FileItem(Parcel in) {

        String path = in.readString();
        // An empty string is what writeToParcel writes for a null file, so it maps back to null
        // here.
        if (path != null && path.length() > 0) {
            file = new File(path);
        }

        thumbnailPath = in.readString();

        itemType = in.readInt();
        itemCount = in.readInt();

        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        selected = booleans[0];
    }

    public String getFileName(){
        return file != null ? file.getName() : "";
    }

    public File getFile(){
        return file;
    }

    public String getSizeText() {

        if (file != null && file.isFile()) {
            return formatSize(file.length());
        } else {
            return "";
        }
    }

    @Override
    public int compareTo(@NonNull FileItem another) {
        String name = getFileName();

        if (name == null) throw new IllegalArgumentException();

        // Lower-casing both names makes A.txt sort before b.txt; an item with no file counts as an
        // empty name and sorts first.
        return name.toLowerCase().compareTo(another.getFileName().toLowerCase());
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setFile(File f){
        file = f;
    }

    public void setThumbnailPath(String path) {
        thumbnailPath = path;
    }

    public void setItemType(int type) {
        itemType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file != null ? file.getAbsolutePath() : "");
        dest.writeString(thumbnailPath);
        dest.writeInt(itemType);
        dest.writeInt(itemCount);

        boolean[] booleans = new boolean[1];
        booleans[0] = selected;
        dest.writeBooleanArray(booleans);
    }

    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @NonNull
        @Override
        public FileItem createFromParcel(@NonNull Parcel in) {
            return new FileItem(in);
        }

        @NonNull
        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
}
