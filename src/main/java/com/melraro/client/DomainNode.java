/*
 * Node of the TSNode tree whose id is its domain road, which is an empty string until
 * DomainRoadSets.format sets it. Both queries hand this node and an MC channel to MCHelper. The
 * resource query first takes a snapshot of the child ids while holding this node's monitor.
 */
package com.melraro.client;

import com.melraro.channel.MC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DomainNode extends TSNode {
	String mDomainRoad = "";

	@Override
	public String id() {
		return mDomainRoad;
	}

	public String getDomainRoad() {
		return mDomainRoad;
	}

	public int queryPUIDSets(MC mc, int offset, int[] count, PeerUnit[] out)
			throws ParserConfigurationException, InterruptedException,
			IOException, SAXException {
		return MCHelper.queryPUIDSets(mc, this, offset, count, out);
	}

	// asks the resources of up to count[0] child units from offset; count[0] becomes the number asked
	public int queryPUIDRes(MC mc, int offset, int[] count)
			throws ParserConfigurationException, InterruptedException,
			IOException, SAXException {
		List<String> puids;
		// The child ids are copied under this node's monitor, so the paging below slices a fixed
		// list rather than the live map.
		synchronized (this) {
			puids = new ArrayList<String>(mID2Children.keySet());
		}
		// The window is clamped to the list. With 5 children, offset 3 and count[0] 10, end is 5
		// and ids 3 and 4 are asked. An offset past the end gives an empty slice, count[0] becomes
		// 0, and E_OK is returned without a query.
		int end = Math.min(puids.size(), offset + count[0]);
		String[] ask = puids.subList(Math.min(offset, end), end).toArray(new String[0]);
		count[0] = ask.length;
		return ask.length == 0 ? MCHelper.E_OK : MCHelper.queryPUIDRes(mc, this, ask);
	}
}
