/*
 * Parcelable holder of a stay category id, sent as a single int.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The category of a stay; ids up to 26 have their own icon.
 */
public class Category implements Parcelable {
	public int id;

	public Category() {
	}

	private Category(Parcel in) {
		// Reads the one int that writeToParcel writes; both must change together to keep the
		// parcel order.
		id = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
	}

	public static final Creator<Category> CREATOR = new Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel source) {
			return new Category(source);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
