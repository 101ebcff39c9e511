/*
 * An immutable pair of height and width that can travel in a Bundle or Intent as a Parcelable.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The size of the issue's pages in pixels.
 */
public class IssueSize implements Parcelable {
    public final int height;
    public final int width;

    /**
     * Height comes before width here and in the parcel, so callers must pass them in that order.
     */
    public IssueSize(int height, int width) {
        this.height = height;
        this.width = width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (height, then width) must stay the same as the read order in CREATOR.
        dest.writeInt(height);
        dest.writeInt(width);
    }

    public static final Creator<IssueSize> CREATOR = new Creator<IssueSize>() {
        @Override
        public IssueSize createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first int read becomes height and the
            // second width, matching writeToParcel.
            return new IssueSize(source.readInt(), source.readInt());
        }

        @Override
        public IssueSize[] newArray(int size) {
            return new IssueSize[size];
        }
    };
}
