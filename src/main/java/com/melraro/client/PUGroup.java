/*
 * Group node whose id joins mIndex and mNodeIndex with a colon, so 3 and 7 give "3:7".
 */
package com.melraro.client;

public class PUGroup extends TSNode {
	public String mName, mRefreshInterval, mRefreshTime;
	public int mIndex, mNodeIndex;

	@Override
	public String id() {
		return mIndex + ":" + mNodeIndex;
	}
}
