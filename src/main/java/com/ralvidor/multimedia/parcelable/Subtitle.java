package com.ralvidor.multimedia.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

/**
 * One subtitle: its text from one video position to another, in ms. Being a text track line, a
 * list of them goes straight into a TextTrackImpl.
 */
public class Subtitle extends TextTrackImpl.Line implements Parcelable {

    public Subtitle(long from, long to, String text) {
        super(from, to, text);
    }

    protected Subtitle(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow the write order: from, to,
        // text.
        this(in.readLong(), in.readLong(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must stay from, to, text, the order the parcel constructor reads.
        dest.writeLong(getFrom());
        dest.writeLong(getTo());
        dest.writeString(getText());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Subtitle> CREATOR = new Creator<Subtitle>() {
        @Override
        public Subtitle createFromParcel(Parcel in) {
            return new Subtitle(in);
        }

        @Override
        public Subtitle[] newArray(int size) {
            return new Subtitle[size];
        }
    };
}
