/*
 * Plain record of public fields with no behaviour of its own.
 */
package com.melraro.client;

public class StoredFileInfo {
	public String mSrcPuid, mSrcResType, mName, mPath, mID, mReason;
	public int mSrcResIdx;
	public long mSize, mBeginUTCSecond, mEndUTCSecond, mOffset;
}
