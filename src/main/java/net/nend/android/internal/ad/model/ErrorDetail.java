/*
 * Parcelable error record that extends BaseAdInfo with a numeric code and a label. Its parcel
 * holds the parent data, then code, then label.
 */
package net.nend.android.internal.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ErrorDetail extends BaseAdInfo {
    public static final Parcelable.Creator<ErrorDetail> CREATOR = new Parcelable.Creator<ErrorDetail>() {
        @Override
        public final ErrorDetail createFromParcel(Parcel in) {
            return new ErrorDetail(in);
        }

        @Override
        public final ErrorDetail[] newArray(int size) {
            return new ErrorDetail[size];
        }
    };

    public final int code;
    public final String label;

    /**
     * The default instance has code 0 and an empty, non-null label, while the inherited name and
     * description2 stay null.
     */
    private ErrorDetail() {
        this.code = 0;
        this.label = "";
    }

    /**
     * super(in) must run first so that code is read after the parent data.
     */
    private ErrorDetail(final Parcel in) {
        super(in);
        this.code = in.readInt();
        this.label = in.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.code);
        dest.writeString(this.label);
    }
}
