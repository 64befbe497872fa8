// Stand-in for the video platform SDK's channel base (a signalling link to the platform); MC is the one used here.
package com.melraro.channel;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class TSChannel {

	// xml[0]: the request in, the answer out
	public abstract int requestWithResponse(byte dstType, String dstId, String[] xml)
			throws InterruptedException, IOException, SAXException, ParserConfigurationException;

	public abstract int sendRequestNoResponse(byte dstType, String dstId, String xml) throws InterruptedException;

	public abstract int getPriority();

	public abstract String getEPID();

	public abstract boolean isPlatform();
}
