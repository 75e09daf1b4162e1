/*
 * Holds a latitude and longitude pair and lets Android pass it between components as a Parcelable.
 */
package com.melmeza.echat.icbc.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class LatLng implements Parcelable {
    /**
     * 纬度
     */
    public double latitude;

    /**
     * 经度
     */
    public double longitude;
    
    public LatLng(double latitude, double longitude){
    	this.latitude = latitude;
    	this.longitude = longitude;
    }
    
    /**
     * Reads the two doubles in the order writeToParcel writes them, latitude first; changing one
     * order without the other swaps the values.
     */
    public LatLng(Parcel in) {
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(latitude);
		out.writeDouble(longitude);
	}

	public static final Parcelable.Creator<LatLng> CREATOR = new Parcelable.Creator<LatLng>() {
		@Override
		public LatLng createFromParcel(Parcel in) {
			return new LatLng(in);
		}

		@Override
		public LatLng[] newArray(int size) {
			return new LatLng[size];
		}
	};
}
