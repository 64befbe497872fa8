// Stand-in for the video platform SDK's signalling channel (MC) and, in-process on loopback, the platform behind it: accounts, cameras, stream tokens.
package com.melraro.channel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.client.TSXMLHelper;
import com.melraro.common.MD5;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MC extends TSChannel {
	public static final int PORT = 9988;
	public static final int MEDIA_PORT = 9989;
	public static final int E_CONNECTING = 3001;
	public static final int E_UNREACHABLE = 3002;
	public static final int E_CLOSED = 3003;
	public static final int E_LOGIN = 3004;
	public static final int E_NO_RES = 3020;
	public static final int E_UNSUPPORTED = 3021;

	// the platform's accounts (id -> MD5 of the password) and cameras (puid -> key frame size in bytes); a camera
	// taken out goes offline and its streams end; cameras with a microphone have sound (IA), also in their video
	public static final Map<String, String> sUsers = new ConcurrentHashMap<String, String>();
	public static final Map<String, Integer> sCameras = new ConcurrentHashMap<String, Integer>();
	public static final Set<String> sMicrophones = ConcurrentHashMap.newKeySet();
	// stream token -> { puid, resource type }
	static final Map<String, String[]> sTokens = new ConcurrentHashMap<String, String[]>();

	static {
		sUsers.put("admin", MD5.encrypt(new byte[0]));
		sCameras.put("201115200219152783", 400);
		sCameras.put("201115200353370511", 400);
		sCameras.put("201115200235929999", 400);
	}

	private final Context mContext;
	private final String mIP, mID, mPassword, mEPID;
	private final int mPort;
	private volatile int mStatus = E_CONNECTING;
	private Thread mLoop;

	public MC(Context context, String ip, int port, String id, String password,
			String epid, String sdkVersion, boolean isOKIDAndPW) {
		mContext = context.getApplicationContext();
		mIP = ip;
		mPort = port;
		mID = id;
		mPassword = password;
		mEPID = epid;
	}

	public int create() {
		new Thread("MC_CONNECT") {
			@Override
			public void run() {
				mStatus = connect();
			}
		}.start();
		return 0;
	}

	private int connect() {
		if (!isLoopback(mIP) || mPort != PORT)
			return E_UNREACHABLE;
		return mPassword.equals(sUsers.get(mID)) ? 0 : E_LOGIN;
	}

	static boolean isLoopback(String ip) {
		try {
			return InetAddress.getByName(ip).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	public int getConnectStatus() {
		return mStatus;
	}

	// keeps the link: the platform drops it when the account's password changes or the account goes
	public void startLoop() {
		mLoop = new Thread("MC_LOOP") {
			@Override
			public void run() {
				try {
					while (mPassword.equals(sUsers.get(mID)))
						Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				mStatus = E_CLOSED;
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("action_channel_broken"));
			}
		};
		mLoop.start();
	}

	public void stopLoop() throws InterruptedException {
		if (mLoop != null) {
			mLoop.interrupt();
			mLoop.join();
		}
	}

	public void delete() {
		mStatus = E_CLOSED;
	}

	@Override
	public int requestWithResponse(byte dstType, String dstId, String[] xml)
			throws IOException, SAXException, ParserConfigurationException {
		if (mStatus != 0)
			return mStatus;
		Element m = TSXMLHelper.parseXML(xml[0]);
		Element c = TSXMLHelper.getFirstChildElement(m);
		Element res = TSXMLHelper.getFirstChildElement(c);
		String opt = "ComReq".equals(m.getAttribute("Type")) && res != null ? res.getAttribute("OptID") : c.getAttribute("OptID");
		Element out = TSXMLHelper.createElement(null, "M", "Type", m.getAttribute("Type").replace("Req", "Rsp"));
		if (("C_SCHEDULER_StartStream".equals(opt) || "C_SCHEDULER_StartCall".equals(opt)) && dstType == 5) {
			Element oRes = TSXMLHelper.getFirstChildElement((Element) m.getElementsByTagName("OSets").item(0));
			String puid = oRes.getAttribute("OID"), type = oRes.getAttribute("Type");
			Element cOut = TSXMLHelper.createElement(out, "C", "SPError", 0);
			if (sCameras.containsKey(puid) && (!"IA".equals(type) || sMicrophones.contains(puid))) {
				String token = UUID.randomUUID().toString();
				sTokens.put(token, new String[] { puid, type });
				Element rOut = TSXMLHelper.createElement(cOut, "Res", "Error", 0, "OptID", opt);
				TSXMLHelper.createElement(rOut, "Param", "IP", mIP, "Port", MEDIA_PORT, "Token", token);
			} else
				TSXMLHelper.createElement(cOut, "Res", "Error", E_NO_RES, "OptID", opt);
		} else
			TSXMLHelper.createElement(out, "C", "SPError", E_UNSUPPORTED, "OptID", opt);
		xml[0] = TSXMLHelper.node2string(out.getOwnerDocument());
		return 0;
	}

	// the platform takes these requests and answers none
	@Override
	public int sendRequestNoResponse(byte dstType, String dstId, String xml) {
		return mStatus;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public String getEPID() {
		return mEPID;
	}

	@Override
	public boolean isPlatform() {
		return true;
	}
}
