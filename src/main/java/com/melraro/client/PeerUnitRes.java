/*
 * Base for one resource of a peer unit. id() joins the PUID, the concrete class name and the
 * index, so a PTZ at index 0 of unit p gives "p:PTZ:0".
 */
package com.melraro.client;

public class PeerUnitRes extends TSNode {
	public String mName, mDesc, mPuid;
	public int mResIdx;
	public boolean mEnable, mOnline, mUsable;

	@Override
	public String id() {
		return mPuid + ":" + getClass().getSimpleName() + ":" + mResIdx;
	}
}
