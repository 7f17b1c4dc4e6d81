/*
 * Holds one stored ad's text, click target, size and local icon and banner file paths, and reports
 * whether it can still be shown. It is usable only while every non-empty file path still exists
 * and fewer than three days have passed since its timestamp. The ad travels between components as
 * a Parcel, and the field order in writeToParcel matches the Parcel constructor.
 */
package net.nend.android.internal.ad;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Arrays;

public class CachedAd implements Parcelable {

    public final String adName, description, clickUrl;
    public final int width, height;
    private final long timestamp;
    public String iconPath, bannerPath;

    @SuppressWarnings("unused")
    public CachedAd() {
        adName = "";
        description = "";
        width = 0;
        clickUrl = "";
        height = 0;
        // Long.MAX_VALUE makes the elapsed time in isValid negative, so an ad built this way never
        // expires.
        timestamp = Long.MAX_VALUE;
    }

    public final boolean isValid() {
        boolean hasFile = true;
        for (String filePath : Arrays.asList(iconPath, bannerPath)) {
            // Null or empty paths are skipped, so a missing icon or banner path does not
            // invalidate the ad; only a path set to a file that is gone does.
            if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
                hasFile = false;
                break;
            }
        }

        // Cached ads expire three days after they were stored
        boolean dueDate = (System.currentTimeMillis() - timestamp) >= (3 * DateUtils.DAY_IN_MILLIS);
        // For example, stored exactly 259,200,000 ms ago (3 × 86,400,000) counts as expired, and
        // one millisecond less still counts as valid.
        return hasFile && !dueDate;
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side would shift every
     * later field.
     */
    public CachedAd(Parcel in) {
        adName = in.readString();
        description = in.readString();
        width = in.readInt();
        clickUrl = in.readString();
        height = in.readInt();
        iconPath = in.readString();
        bannerPath = in.readString();
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adName);
        dest.writeString(description);
        dest.writeInt(width);
        dest.writeString(clickUrl);
        dest.writeInt(height);
        dest.writeString(iconPath);
        dest.writeString(bannerPath);
        dest.writeLong(timestamp);
    }

    public static final Parcelable.Creator<CachedAd> CREATOR = new Parcelable.Creator<CachedAd>() {
        public CachedAd createFromParcel(Parcel in) {
            return new CachedAd(in);
        }

        public CachedAd[] newArray(int size) {
            return new CachedAd[size];
        }
    };
}
