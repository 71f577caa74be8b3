/*
 * Parcelable holder of four card setting strings, copied to and from a Parcel in field order.
 */
package com.autonavi.love.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CardSetting implements Parcelable {

	public String card_1;
	public String card_2;
	public String card_3;
	public String card_4;
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * writeString accepts null, so an unset card value survives the round trip as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(card_1);
		dest.writeString(card_2);
		dest.writeString(card_3);
		dest.writeString(card_4);
	}
	/**
	 * This constructor is private, so instances come only from CREATOR. The four reads mirror the
	 * four writes above.
	 */
	private CardSetting(Parcel in){
		card_1=in.readString();
		card_2=in.readString();
		card_3=in.readString();
		card_4=in.readString();
	}
	public static final Parcelable.Creator<CardSetting> CREATOR = new Parcelable.Creator<CardSetting>() {
		public CardSetting createFromParcel(Parcel in) {
			return new CardSetting(in);
		}

		public CardSetting[] newArray(int size) {
			return new CardSetting[size];
		}
	};
}
