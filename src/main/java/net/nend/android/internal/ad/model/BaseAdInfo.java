/*
 * Abstract Parcelable base for ad records that adds tags, a version and two mutable text fields on
 * top of CachedAd. Subclasses call super(in) and super.writeToParcel first, so these four fields
 * sit right after the CachedAd data in the parcel.
 */
package net.nend.android.internal.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.nend.android.internal.ad.CachedAd;

/**
 * Base class for ad information.
 *
 */
public abstract class BaseAdInfo extends CachedAd {

    public static final Parcelable.Creator<BaseAdInfo> CREATOR = new Parcelable.Creator<BaseAdInfo>() {
        @Override
        public BaseAdInfo createFromParcel(Parcel source) {
            return null;
        }

        @Override
        public BaseAdInfo[] newArray(int size) {
            return null;
        }
    };

    @SuppressWarnings("ClassEscapesDefinedScope")
    public final String[] tags;
    public final int version;
    @SuppressWarnings("PublicField")
    public String name;
    @SuppressWarnings("PublicField")
    public String description2;

    /**
     * Reads tags, version, name and description2 in the same order writeToParcel writes them.
     */
    public BaseAdInfo(final Parcel in) {
        super(in);
        this.tags = in.createStringArray();
        this.version = in.readInt();
        this.name = in.readString();
        this.description2 = in.readString();
    }

    /**
     * Uses an empty array rather than null for tags. name and description2 stay null until they
     * are assigned.
     */
    public BaseAdInfo() {
        this.tags = new String[0];
        this.version = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(this.tags);
        dest.writeInt(this.version);
        dest.writeString(this.name);
        dest.writeString(this.description2);
    }
}
