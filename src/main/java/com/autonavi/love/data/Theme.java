/*
 * Empty Parcelable: writeToParcel writes nothing and the Parcel constructor reads nothing, so a
 * Theme comes back from a Parcel as a fresh instance. Any field that needs parcelling must be
 * written and read in matching order.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parent of a notice. No field of it is read, so it parcels nothing.
 */
public class Theme implements Parcelable {

	public Theme() {
	}

	private Theme(Parcel in) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Creator<Theme> CREATOR = new Creator<Theme>() {
		@Override
		public Theme createFromParcel(Parcel source) {
			return new Theme(source);
		}

		@Override
		public Theme[] newArray(int size) {
			return new Theme[size];
		}
	};
}
