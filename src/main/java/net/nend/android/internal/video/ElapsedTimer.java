/*
 * Adds up wall-clock milliseconds from SystemClock.elapsedRealtime across run and pause spans,
 * where a startTime of 0 means stopped. It is parcelable, writing and reading both fields in the
 * same order.
 */
package net.nend.android.internal.video;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public final class ElapsedTimer implements Parcelable {

    public long startTime;
    public long elapsedTime;

    public ElapsedTimer() {
        startTime = 0;
        elapsedTime = 0;
    }

    public final void pause() {
        if (isRunning()) {
            // For example, a span begun at 1000 and paused at 4000 adds 3000 ms.
            elapsedTime += SystemClock.elapsedRealtime() - startTime;
        }
        // Clearing startTime makes a second pause add nothing, so one span is never counted twice.
        startTime = 0;
    }

    public final boolean isRunning() {
        return startTime != 0;
    }

    /* Methods for Parcelable */

    public static final Parcelable.Creator<ElapsedTimer> CREATOR =
            new Parcelable.Creator<ElapsedTimer>() {
                @Override
                public ElapsedTimer createFromParcel(Parcel in) {
                    return new ElapsedTimer(in);
                }

                @Override
                public ElapsedTimer[] newArray(int i) {
                    return null;
                }
            };

    /**
     * Fields must be read in the order writeToParcel writes them.
     */
    private ElapsedTimer(Parcel in) {
        startTime = in.readLong();
        elapsedTime = in.readLong();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(startTime);
        parcel.writeLong(elapsedTime);
    }
}
