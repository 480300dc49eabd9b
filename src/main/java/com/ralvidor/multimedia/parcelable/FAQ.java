/*
 * Holds one help entry as two public HTML strings, and makes it Parcelable so it can travel in an
 * Intent or Bundle. writeToParcel writes the question and then the answer, and the Parcel
 * constructor reads them back in that same order; changing one side alone swaps or corrupts the
 * fields.
 */
package com.ralvidor.multimedia.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One help entry: a question and its answer, both HTML.
 */
public class FAQ implements Parcelable {

    public String question;
    public String answer;

    public FAQ(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    protected FAQ(Parcel in) {
        question = in.readString();
        answer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeString(answer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FAQ> CREATOR = new Creator<FAQ>() {
        @Override
        public FAQ createFromParcel(Parcel in) {
            return new FAQ(in);
        }

        @Override
        public FAQ[] newArray(int size) {
            return new FAQ[size];
        }
    };
}
