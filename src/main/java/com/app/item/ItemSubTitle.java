/*
 * An immutable subtitle track whose three strings are set once in the constructor and moved
 * through a Parcel. writeToParcel writes id, language and URL. The Parcel constructor reads them
 * back in that order, relying on Java's left-to-right evaluation of arguments.
 */
package com.app.item;

import android.os.Parcel;
import android.os.Parcelable;

/** A side-loaded subtitle track. The id "0" marks an "off" entry. */
public class ItemSubTitle implements Parcelable {
    private final String subTitleId;
    private final String subTitleLanguage;
    private final String subTitleUrl;

    public ItemSubTitle(String subTitleId, String subTitleLanguage, String subTitleUrl) {
        this.subTitleId = subTitleId;
        this.subTitleLanguage = subTitleLanguage;
        this.subTitleUrl = subTitleUrl;
    }

    protected ItemSubTitle(Parcel in) {
        // Keep this order in step with writeToParcel; swapping two writes would swap the fields on
        // the receiving side.
        this(in.readString(), in.readString(), in.readString());
    }

    public static final Creator<ItemSubTitle> CREATOR = new Creator<ItemSubTitle>() {
        @Override
        public ItemSubTitle createFromParcel(Parcel in) {
            return new ItemSubTitle(in);
        }

        @Override
        public ItemSubTitle[] newArray(int size) {
            return new ItemSubTitle[size];
        }
    };

    public String getSubTitleId() {
        return subTitleId;
    }

    public String getSubTitleLanguage() {
        return subTitleLanguage;
    }

    public String getSubTitleUrl() {
        return subTitleUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subTitleId);
        dest.writeString(subTitleLanguage);
        dest.writeString(subTitleUrl);
    }
}
