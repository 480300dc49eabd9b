/*
 * Holds a public, mutable row and column pair that can be written to a Parcel and rebuilt from it.
 */
package com.quabetor.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class ItemListPosition implements Parcelable {

    public int row = 0;
    public int column = 0;

    public ItemListPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    /**
     * Reads in the same order that writeToParcel writes, row then column; changing the order on
     * only one side would swap the two values.
     */
    private ItemListPosition(Parcel in) {
        row = in.readInt();
        column = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(row);
        dest.writeInt(column);
    }


    /**
     * Android looks up this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<ItemListPosition> CREATOR = new Creator<ItemListPosition>() {

        @NonNull
        @Override
        public ItemListPosition createFromParcel(Parcel in) {
            return new ItemListPosition(in);
        }

        @NonNull
        @Override
        public ItemListPosition[] newArray(int size) {
            return new ItemListPosition[size];
        }
    };
}
