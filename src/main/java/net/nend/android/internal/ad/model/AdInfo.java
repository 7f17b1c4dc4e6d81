/*
 * Immutable ad record passed between components as a Parcelable. CREATOR rebuilds it through the
 * private Parcel constructor, and writeToParcel writes the parent CachedAd data first, then its
 * own eight fields.
 */
package net.nend.android.internal.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.nend.android.internal.ad.CachedAd;

public final class AdInfo extends CachedAd {
    @SuppressWarnings("PublicField")
    public static final Parcelable.Creator<AdInfo> CREATOR = new Parcelable.Creator<AdInfo>() {
        @Override
        public final AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public final AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };

    public final int id;
    public final String title;
    public final String body;
    public final String imageUrl;
    public final String linkUrl;
    public final float ratio;
    public final int height2;
    public final String trackingUrl;

    /**
     * Builds an empty instance with zero numbers and null strings. Because it is private, only
     * code inside this class can create one.
     */
    private AdInfo() {
        this.id = 0;
        this.title = null;
        this.body = null;
        this.imageUrl = null;
        this.linkUrl = null;
        this.ratio = 0.0F;
        this.height2 = 0;
        this.trackingUrl = null;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after super(in) has read
     * the CachedAd part. Reordering either side shifts every later value; for example, title would
     * receive body's text.
     */
    private AdInfo(final Parcel in) {
        super(in);
        this.id = in.readInt();
        this.title = in.readString();
        this.body = in.readString();
        this.imageUrl = in.readString();
        this.linkUrl = in.readString();
        this.ratio = in.readFloat();
        this.height2 = in.readInt();
        this.trackingUrl = in.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.imageUrl);
        dest.writeString(this.linkUrl);
        dest.writeFloat(this.ratio);
        dest.writeInt(this.height2);
        dest.writeString(this.trackingUrl);
    }
}
