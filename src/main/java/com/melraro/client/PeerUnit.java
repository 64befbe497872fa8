/*
 * Peer unit node keyed by its PUID that holds descriptive strings, two flags and a position, and
 * can be passed between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must stay in step. The order is eleven strings as one array, then enable and online
 * as ints, then latitude and longitude as doubles. CREATOR routes unparcelling to that
 * constructor.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class PeerUnit extends TSNode implements Parcelable {
	public String mPuid, mName, mDesc, mRemark, mImmitted, mModel, mType,
			mManufactureID, mHardwareVersion, mSoftwareVersion, mDeviceId;
	public boolean mEnable, mOnline;
	public double mLatitude, mLongitude;

	public PeerUnit() {
	}

	/**
	 * Reads in exactly the order writeToParcel wrote. A field added on one side only shifts the
	 * string indices and every later read.
	 */
	private PeerUnit(Parcel in) {
		String[] s = in.createStringArray();
		mPuid = s[0]; mName = s[1]; mDesc = s[2]; mRemark = s[3];
		mImmitted = s[4]; mModel = s[5]; mType = s[6]; mManufactureID = s[7];
		mHardwareVersion = s[8]; mSoftwareVersion = s[9]; mDeviceId = s[10];
		// Booleans travel as ints, and only 1 reads back as true.
		mEnable = in.readInt() == 1;
		mOnline = in.readInt() == 1;
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
	}

	@Override
	public String id() {
		return mPuid;
	}

	public String getPuid() {
		return mPuid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the fields listed here cross the parcel; mParent and the children map from TSNode
		// are not written, so an unparcelled unit has no place in a tree.
		dest.writeStringArray(new String[] { mPuid, mName, mDesc, mRemark,
				mImmitted, mModel, mType, mManufactureID, mHardwareVersion,
				mSoftwareVersion, mDeviceId });
		dest.writeInt(mEnable ? 1 : 0);
		dest.writeInt(mOnline ? 1 : 0);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
	}

	public static final Parcelable.Creator<PeerUnit> CREATOR = new Parcelable.Creator<PeerUnit>() {
		@Override
		public PeerUnit createFromParcel(Parcel source) {
			return new PeerUnit(source);
		}

		@Override
		public PeerUnit[] newArray(int size) {
			return new PeerUnit[size];
		}
	};
}
