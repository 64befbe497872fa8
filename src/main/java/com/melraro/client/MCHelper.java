/*
 * Builds XML requests for a channel, sends them, and turns the XML replies into client-side
 * objects such as peer units, resources, groups, stored files, stream endpoints and GPS readings.
 * Every request is an "M" document whose "C" child is one of two kinds. A custom request (Type
 * CusReq) is checked by parseCustomResp. A common request (Type ComReq) carries a "Res" element
 * and is checked by parseCommonResponse. Requests and replies pass through one-element arrays: the
 * caller puts the request in the slot and gets the reply, or an element of it, back in the same
 * slot. Every public call returns an int code where E_OK means success, and methods that add
 * children to a node hold that node's monitor while doing so.
 */
package com.melraro.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.MC;
import com.melraro.channel.MPU;
import com.melraro.channel.TSChannel;
import com.melraro.common.MD5;
import com.melraro.log.Log;
import com.melraro.va.Mp4Recorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MCHelper {
	/**
	 * Success code shared by the channel calls and the reply parsers. Other codes produced here
	 * are -1 for a reply that fails to parse, -2 for an OptID mismatch and -3010 for a login that
	 * kept connecting past the wait.
	 */
	public final static int E_OK = 0;

	/**
	 * Starts MPU before Mp4Recorder; cleanUp undoes them in the reverse order.
	 */
	public static void startUp() {
		MPU.startUp();
		Mp4Recorder.startup();
	}

	/**
	 * Shuts down in the reverse of startUp's order: the recorder first, then MPU.
	 */
	public static void cleanUp() {
		Mp4Recorder.cleanup();
		MPU.cleanUp();
	}

	/**
	 * Creates and connects a channel, then polls its status until it stops reporting the
	 * still-connecting value or the wait runs out. On success the channel's loop is started and
	 * the channel is stored in outObj[0]. On any later failure the channel is deleted and outObj
	 * is left untouched, so callers must check the return code before reading outObj[0].
	 */
	public static int login(Context context, String ip, int port, String id,
			String password, String epid, boolean isOKIDAndPW, MC[] outObj)
			throws InterruptedException {
		int err = E_OK;
		final String SDKVersion = "2.0.14.1219";

		// A null password is hashed as an empty byte array instead of failing on getBytes.
		password = password == null ? "" : password;
		// The version tag sent to the server is the constant prefixed with "SDK_".
		String sdkv = String.format("SDK_%s", SDKVersion);

		MC mc = new MC(context, ip, port, id,
				MD5.encrypt(password.getBytes()), epid, sdkv, isOKIDAndPW);
		// A failing create() returns its code directly, without the delete used for failures after
		// this point.
		err = mc.create();
		if (err != E_OK)
			return err;

		// 3000 / 100 gives 30 countdown steps with a 100 ms sleep before each check, so the wait
		// is roughly three seconds.
		int loopcount = 3000 / 100;
		// 3001: still connecting
		while ((err = mc.getConnectStatus()) == 3001) {
			try {
				// If the sleep is interrupted, the channel is deleted before rethrowing, so a
				// cancelled login never leaves a live channel behind.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.println("user canceled!");

				mc.delete();
				throw new InterruptedException();
			}
			if (loopcount-- <= 0)
				break;
		}

		// Worked case: the status stays 3001, and after 31 sleeps loopcount has dropped to -1, so
		// the code becomes -3010. A different error reported before the countdown ends keeps its
		// own code.
		if (loopcount <= 0 && err != E_OK)
			err = -3010;
		if (err != E_OK)
			mc.delete();
		else {
			// The loop is started only after a successful connection; logout stops it.
			mc.startLoop();
			outObj[0] = mc;
		}
		return err;
	}

	/**
	 * Stops the channel's loop and then deletes the channel. The delete sits in finally, so it
	 * still happens when stopLoop is interrupted, and that interrupt is only printed.
	 */
	public static void logout(MC mc) {
		try {
			mc.stopLoop();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} finally {
			mc.delete();
		}

	}

	/**
	 * Sends the custom domain-road query and fills out with the system name, the description and
	 * the Name attribute of every DomainRoad element. Names are appended to out.mDomainRoads,
	 * which is not cleared first.
	 */
	public static int getDomainRoad(MC mc, DomainRoadSets out)
			throws ParserConfigurationException, InterruptedException,

			IOException, SAXException {
		Element cRoot = generateCustomRoot("C", "C_CAS_QueryDomainRoad");
		String[] pData = new String[1];
		pData[0] = TSXMLHelper.node2string(cRoot.getOwnerDocument());
		// Custom requests all go to destination type 3 with no destination id. After the call,
		// pData[0] holds the reply text in place of the request.
		int err = mc.requestWithResponse((byte) 3, null, pData);
		if (err == E_OK) {
			Element[] pOut = new Element[1];
			err = parseCustomResp(pData[0], "C_CAS_QueryDomainRoad", pOut);
			if (err == E_OK) {
				// The reply's C element wraps one child; its attributes and DomainRoad descendants
				// hold the data.
				Element eSubChildTree = TSXMLHelper.getFirstChildElement(pOut[0]);
				out.mName = eSubChildTree.getAttribute("SystemName");
				out.mDesc = eSubChildTree.getAttribute("SystemDescription");
				NodeList domRoads = eSubChildTree.getElementsByTagName("DomainRoad");
				for (int i = 0; i < domRoads.getLength(); ++i) {
					Element domRd = (Element) domRoads.item(i);
					out.mDomainRoads.add(domRd.getAttribute("Name"));
				}
			}
		}
		return err;
	}

	/**
	 * Fetches one page of a domain road's PUIDs. pCount[0] is the requested count going in and the
	 * number stored in pOut coming out. With a node, each unit is also registered as a child of
	 * that node. With a null node, an empty DomainRoad is sent and the units are only returned.
	 */
	public static int queryPUIDSets(MC mc, DomainNode node, int offset,
			int[] pCount, PeerUnit[] pOut) throws ParserConfigurationException,
			InterruptedException, IOException, SAXException {
		Element cRoot = generateCustomRoot("C", "C_CAS_QueryPUIDSets");
		Element pe = TSXMLHelper.createElement(cRoot, "PUIDSets", "DomainRoad",
				node == null ? "" : node.getDomainRoad(), "Offset", offset,
				"Count", pCount[0]);
		String[] pData = new String[1];
		pData[0] = TSXMLHelper.node2string(cRoot.getOwnerDocument());
		int err = mc.requestWithResponse((byte) 3, null, pData);
		if (err == E_OK) {
			Element octree = TSXMLHelper.parseXML(pData[0]);
			Element[] pOutTree = new Element[1];
			err = parseCustomResp(pData[0], "C_CAS_QueryPUIDSets", pOutTree);
			if (err == E_OK) {
				Element puidSets = TSXMLHelper.getFirstChildElement(pOutTree[0]);
				if (puidSets != null) {
					NodeList puidList = puidSets.getElementsByTagName("PUID");
					// Results are capped by pOut's size. With pOut of length 20 and 25 PUID
					// elements in the reply, only the first 20 are stored and pCount[0] becomes
					// 20.
					int puidCount = Math.min(puidList.getLength(), pOut.length);

					// The node's monitor guards its children map while units are added. With no
					// node there is no shared map, so the output array serves as the lock.
					synchronized (node == null ? pOut : node) {
						Map<String, TSNode> id2Child = node == null ? null
								: node.mID2Children;
						for (int i = 0; i < puidCount; ++i) {
							Element puid = (Element) puidList.item(i);
							PeerUnit pu = createPeerUnit(puid);
							if (node != null) {
								// Keyed by the unit's id(); a child already present under the same
								// key is replaced.
								id2Child.put(pu.id(), pu);
								pu.mParent = node;
							}
							pOut[i] = pu;
						}
					}

					pCount[0] = puidCount;
				} else
					pCount[0] = 0;
			}
		}
		return err;
	}

	/**
	 * Fetches one unit by PUID. The reply's first element gives the unit, and its PUID attribute
	 * replaces the text content that createPeerUnit read. The first child with Type "ST", if any,
	 * supplies the name, description, enable flag and remark, overriding the values read from the
	 * unit element.
	 */
	public static int queryOnePU(MC mc, String puid, PeerUnit[] pOut)
			throws IOException, SAXException, ParserConfigurationException,
			InterruptedException {
		Element cRoot = generateCustomRoot("C", "C_CAS_QueryOnePU");
		Element pe = TSXMLHelper.createElement(cRoot, "PUID");
		TSXMLHelper.createText(pe, puid);
		// The array starts with the request root; requestCustomResp replaces it with the reply's C
		// element.
		Element[] pOutTree = new Element[] { cRoot };
		int err = requestCustomResp(pOutTree, "C_CAS_QueryOnePU", mc);
		if (err == E_OK) {
			Element node = TSXMLHelper.getFirstChildElement(pOutTree[0]);
			PeerUnit pu = createPeerUnit(node);
			pu.mPuid = node.getAttribute("PUID");

			Element res = TSXMLHelper.getFirstChildElement(node);
			// Scans siblings until one has Type "ST". If none does, res ends as null and the
			// unit's own attributes stand.
			while (res != null) {
				String type = res.getAttribute("Type");
				if ("ST".equals(type))
					break;
				res = TSXMLHelper.getNextSibling(res);
			}
			if (res != null) {
				pu.mName = res.getAttribute("Name");
				pu.mDesc = res.getAttribute("Description");
				pu.mEnable = "1".equals(res.getAttribute("Enable"));
				pu.mRemark = res.getAttribute("Remark");
			}
			pOut[0] = pu;
		}
		return err;
	}

	/**
	 * Refreshes the online flag and resources of units already present under group. Building stops
	 * at the first null PUID, so a partly filled array works: {"a","b",null,"c"} sends only a and
	 * b. Reply units that are not found in group are parsed and then dropped.
	 */
	public static int queryPUIDRes(MC mc, DomainNode group, String[] puids)
			throws ParserConfigurationException, InterruptedException,
			IOException, SAXException {
		Element root = generateCustomRoot("C", "C_CAS_QueryPUIDRes");
		for (String puid : puids) {
			if (puid == null)
				break;

			Element pe = TSXMLHelper.createElement(root, "PUID");
			TSXMLHelper.createText(pe, puid);
		}

		String[] cust = new String[1];
		cust[0] = TSXMLHelper.node2string(root.getOwnerDocument());
		int err = mc.requestWithResponse((byte) 3, null, cust);
		if (err == E_OK) {
			Element[] out = new Element[1];
			err = parseCustomResp(cust[0], "C_CAS_QueryPUIDRes", out);
			if (err == E_OK) {
				root = out[0];
				Element puidEle = TSXMLHelper.getFirstChildElement(root);
				while (puidEle != null) {
					PeerUnit updateRes = createPURes(puidEle);
					// The unit is looked up in group's tree by PUID, and the cast means the
					// matching node must be a PeerUnit.
					PeerUnit org = (PeerUnit) group
							.findById(updateRes.getPuid());
					if (org != null) {
						// Under the unit's lock, the online flag is copied and each parsed
						// resource is moved into the unit's children map. A resource with the same
						// key replaces the old one, and each moved resource is reparented to the
						// existing unit.
						synchronized (org) {
							org.mOnline = updateRes.mOnline;
							Iterator<Map.Entry<String, TSNode>> it = updateRes
									.getChildrenSet().iterator();
							while (it.hasNext()) {
								Map.Entry<String, TSNode> entry = it.next();
								org.mID2Children.put(entry.getKey(),
										entry.getValue());
								entry.getValue().mParent = org;

								// Removing through the iterator detaches each moved entry from the
								// temporary unit's set as it goes.
								it.remove();
							}
						}
					}
					puidEle = TSXMLHelper.getNextSibling(puidEle);
				}
			}
		}
		return err;
	}

	/**
	 * The same refresh for a single unit, keyed by that unit's own PUID. Every PUID element in the
	 * reply is merged into group without checking its PUID attribute.
	 */
	public static int queryPUIDRes(MC mc, PeerUnit group)
			throws ParserConfigurationException, InterruptedException,
			IOException, SAXException {
		Element root = generateCustomRoot("C", "C_CAS_QueryPUIDRes");
		String puid = group.getPuid();
		Element pe = TSXMLHelper.createElement(root, "PUID");
		TSXMLHelper.createText(pe, puid);

		String[] cust = new String[1];
		cust[0] = TSXMLHelper.node2string(root.getOwnerDocument());
		int err = mc.requestWithResponse((byte) 3, null, cust);
		if (err == E_OK) {
			Element[] out = new Element[1];
			err = parseCustomResp(cust[0], "C_CAS_QueryPUIDRes", out);
			if (err == E_OK) {
				root = out[0];
				Element puidEle = TSXMLHelper.getFirstChildElement(root);
				while (puidEle != null) {
					PeerUnit updateRes = createPURes(puidEle);
					synchronized (group) {
						group.mOnline = updateRes.mOnline;
						Iterator<Map.Entry<String, TSNode>> it = updateRes
								.getChildrenSet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, TSNode> entry = it.next();
							group.mID2Children.put(entry.getKey(),
									entry.getValue());
							entry.getValue().mParent = group;
							it.remove();
						}
					}
					puidEle = TSXMLHelper.getNextSibling(puidEle);
				}
			}
		}
		return err;
	}

	/**
	 * Lists all groups. Each child of the reply becomes a PUGroup whose Index attribute goes into
	 * mIndex, and each is appended to puGroups, which is not cleared first.
	 */
	public static int queryPUGroupInfo(MC mc, List<PUGroup> puGroups)
			throws ParserConfigurationException, InterruptedException,
			IOException, SAXException {
		Element root = generateCustomRoot("C", "C_CAS_QueryPUGroupInfo");
		String[] cust = new String[1];
		cust[0] = TSXMLHelper.node2string(root.getOwnerDocument());
		int err = mc.requestWithResponse((byte) 3, null, cust);
		if (err == E_OK) {
			Element[] out = new Element[1];
			err = parseCustomResp(cust[0], "C_CAS_QueryPUGroupInfo", out);
			if (err == E_OK) {
				root = out[0];
				Element puGroupEle = TSXMLHelper.getFirstChildElement(root);
				while (puGroupEle != null) {
					PUGroup pg = createPUGroup(puGroupEle, false);
					puGroups.add(pg);
					puGroupEle = TSXMLHelper.getNextSibling(puGroupEle);
				}
			}
		}

		return err;
	}

	/**
	 * Fetches one page of a group's nodes using Index, NodeIndex, Offset and Count. Each node's
	 * Index attribute becomes its mNodeIndex, while mIndex is copied from the parent. For example,
	 * a node with Index="7" under a group whose mIndex is 3 ends with mIndex 3 and mNodeIndex 7.
	 */
	public static int queryPUGroupNode(MC mc, PUGroup puGroup, int offset,
			int count) throws ParserConfigurationException,
			InterruptedException, IOException, SAXException {
		Element root = generateCustomRoot("C", "C_CAS_QueryPUGroupNode");
		Element pe = TSXMLHelper.createElement(root, "PUGroup", "Index",
				puGroup.mIndex, "NodeIndex", puGroup.mNodeIndex, "Offset",
				offset, "Count", count);

		String[] cust = new String[1];
		cust[0] = TSXMLHelper.node2string(root.getOwnerDocument());
		int err = mc.requestWithResponse((byte) 3, null, cust);
		if (err == E_OK) {
			Element[] out = new Element[1];
			err = parseCustomResp(cust[0], "C_CAS_QueryPUGroupNode", out);
			if (err == E_OK) {
				root = out[0];
				Element nodeEle = TSXMLHelper.getFirstChildElement(root);
				while (nodeEle != null) {
					PUGroup pg = createPUGroup(nodeEle, true);
					pg.mIndex = puGroup.mIndex;
					pg.mParent = puGroup;

					// Only the map insertion is locked; the new node is built and linked to its
					// parent before the lock is taken.
					synchronized (puGroup) {
						puGroup.mID2Children.put(pg.id(), pg);
					}
					nodeEle = TSXMLHelper.getNextSibling(nodeEle);
				}
			}
		}
		return err;
	}

	/**
	 * Fetches one page of a group's resources. Every reply element becomes an InputVideo child
	 * keyed by id(), and a child with the same key is replaced. The whole loop runs under the
	 * group's lock, so other code that locks the group sees either none of the page or all of it.
	 */
	public static int queryPUGroupResource(MC mc, PUGroup puGroup, int offset,
			int count) throws ParserConfigurationException,
			InterruptedException, IOException, SAXException {
		Element root = generateCustomRoot("C", "C_CAS_QueryPUGroupResource");
		Element pe = TSXMLHelper.createElement(root, "PUGroup", "Index",
				puGroup.mIndex, "NodeIndex", puGroup.mNodeIndex, "Offset",
				offset, "Count", count);

		String[] cust = new String[1];
		cust[0] = TSXMLHelper.node2string(root.getOwnerDocument());
		int err = mc.requestWithResponse((byte) 3, null, cust);
		if (err == E_OK) {
			Element[] out = new Element[1];
			err = parseCustomResp(cust[0], "C_CAS_QueryPUGroupResource", out);
			if (err == E_OK) {
				root = out[0];
				synchronized (puGroup) {
					Element resEle = TSXMLHelper.getFirstChildElement(root);
					while (resEle != null) {
						InputVideo iv = createPUGroupRes(resEle);
						puGroup.mID2Children.put(iv.id(), iv);
						iv.mParent = puGroup;

						resEle = TSXMLHelper.getNextSibling(resEle);
					}
				}
			}
		}
		return err;
	}

	/**
	 * Maps a direction to a PTZ turn OptID: 0 stops, -1 turns up, 1 down, -2 left and 2 right. It
	 * then sends through the String overload; a ParserConfigurationException is printed and -1 is
	 * returned.
	 */
	public static int turnPTZ(MC mc, String puid, int resIdx, int dir) {
		int ret = -1;
		String op = null;
		switch (dir) {
		case 0:
			op = "C_PTZ_StopTurn";
			break;
		case -1:
			op = "C_PTZ_StartTurnUp";
			break;
		case 1:
			op = "C_PTZ_StartTurnDown";
			break;
		case -2:
			op = "C_PTZ_StartTurnLeft";
			break;
		case 2:
			op = "C_PTZ_StartTurnRight";
			break;
		}

		try {
			ret = turnPTZ(mc, puid, resIdx, op);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return ret;
	}
	/**
	 * Zoom counterpart: 0 stops, -1 zooms in and 1 zooms out. It reuses turnPTZ(String), which
	 * only sends the given OptID with Degree 0.
	 */
	public static int zoomPTZ(MC mc, String puid, int resIdx, int dir) {
		int ret = -1;
		String op = null;
		switch (dir) {
		case 0:
			op = "C_PTZ_StopPictureZoom";
			break;
		case -1:
			op = "C_PTZ_ZoomInPicture";
			break;
		case 1:
			op = "C_PTZ_ZoomOutPicture";
			break;
		}

		try {
			ret = turnPTZ(mc, puid, resIdx, op);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return ret;
	}
	/**
	 * Sends one PTZ command for resource resIdx of unit puid as a common control request with
	 * Param Degree=0. It does not wait for a reply, so the result is only the send's code.
	 */
	public static int turnPTZ(MC mc, String puid, int resIdx, String op)
			throws ParserConfigurationException {
		Element root = generateCommonRoot("C", mc.getPriority(),
				mc.getEPID());
		Element res = TSXMLHelper.createElement(root, "Res", "Type", "PTZ",
				"Idx", resIdx, "OptID", op);
		Element param = TSXMLHelper.createElement(res, "Param", "Degree", 0);
		return mc.sendRequestNoResponse((byte) -55, puid,
				TSXMLHelper.node2string(root.getOwnerDocument()));

	}

	/**
	 * Moves to preset number pos using C_PTZ_MoveToPresetPos; like turnPTZ, no reply is awaited.
	 */
	public static int movePTZ2Position(MC mc, String puid, int resIdx, int pos)
			throws ParserConfigurationException {
		Element root = generateCommonRoot("C", mc.getPriority(),
				mc.getEPID());
		Element res = TSXMLHelper.createElement(root, "Res", "Type", "PTZ",
				"Idx", resIdx, "OptID", "C_PTZ_MoveToPresetPos");
		Element param = TSXMLHelper.createElement(res, "Param", "PresetPos",
				pos);
		return mc.sendRequestNoResponse((byte) -55, puid,
				TSXMLHelper.node2string(root.getOwnerDocument()));

	}

	/**
	 * Saves the current position as preset number position; no reply is awaited.
	 */
	public static int setPTZPosition(MC mc, String puid, int resIdx,
			int position) throws ParserConfigurationException {
		Element root = generateCommonRoot("C", mc.getPriority(),
				mc.getEPID());
		Element res = TSXMLHelper.createElement(root, "Res", "Type", "PTZ",
				"Idx", resIdx, "OptID", "C_PTZ_SetPresetPos");
		Element param = TSXMLHelper.createElement(res, "Param", "PresetPos",
				position);
		return mc.sendRequestNoResponse((byte) -55, puid,
				TSXMLHelper.node2string(root.getOwnerDocument()));
	}

	/**
	 * Queries the files stored for resource si between beginUTCTime and endUTCTime. Type 0 is sent
	 * when bQueryRecord is true, otherwise 1. Each reply child becomes a StoredFileInfo appended
	 * to sfis, which is not cleared first.
	 */
	public static int queryInStorageCell(MC tsc, ResInfo si, long beginUTCTime,
			long endUTCTime, boolean bQueryRecord, List<StoredFileInfo> sfis)
			throws ParserConfigurationException, InterruptedException,
			SAXException, IOException {
		Element root = generateCommonCTLRoot(tsc, "C_CSS_QueryStorageFiles",
				new ResInfo(null, "ST", 0));

		// Offset 0 with Count Integer.MAX_VALUE, sent as "2147483647", asks for every matching
		// file in one reply instead of paging.
		Element res = TSXMLHelper.createElement(root, "Param", "Offset", 0,
				"Count", String.valueOf(Integer.MAX_VALUE), "Begin",
				beginUTCTime, "End", endUTCTime, "Type", bQueryRecord ? 0 : 1);
		// res is the Param element, and the document element is M, so OSets is placed beside C.
		Element eRoot = res.getOwnerDocument().getDocumentElement();

		Element eOsets = TSXMLHelper.createElement(eRoot, "OSets");
		// OSets names the target resource; OType carries the unsigned value of the byte passed to
		// byte2Short.
		Element eRes = TSXMLHelper.createElement(eOsets, "Res",

		"OType",
				byte2Short((byte) -55),
				"OID", si.mPuid, "Type", si.mResType, "Idx", si.mResIdx);

		// pres only has to point into the request document; requestCommonResp replaces it with the
		// reply's Param element, whose children are the files.
		Element[] pres = new Element[1];
		pres[0] = eRes;
		int err = requestCommonResp(pres,
				(byte) 14, null,
				new String[] { "C_CSS_QueryStorageFiles" }, tsc);
		if (err == E_OK) {
			Element sfi = TSXMLHelper.getFirstChildElement(pres[0]);
			while (sfi != null) {
				sfis.add(createStoredFile(sfi));
				sfi = TSXMLHelper.getNextSibling(sfi);
			}
		}
		return err;
	}

	/**
	 * Requests a stream endpoint for si. On a platform channel it sends a scheduler request to
	 * destination 5 with OSets naming the unit; otherwise it sends a pull-mode start to
	 * destination -55. On success, the IP, Port and Token of the reply's Param element are copied
	 * into streamInfo. extra[0], when present, must be an Integer and selects the stream index;
	 * the default is 0.
	 */
	public static int startStream(TSChannel tsc, ResInfo si,
			StreamInfo streamInfo, Object... extra)
			throws ParserConfigurationException, InterruptedException,
			IOException, SAXException {
		Element root = generateCommonRoot("C", tsc.getPriority(),
				tsc.getEPID());
		byte request = (byte) -55;
		int stream = extra.length == 0 ? 0 : (Integer) extra[0];
		Element res = null;
		int err = E_OK;
		if (tsc.isPlatform()) {
			res = TSXMLHelper.createElement(root, "Res", "Type", si.mResType,
					"Idx", si.mResIdx, "OptID", "C_SCHEDULER_StartStream",
					"Stream", stream);
			TSXMLHelper.createElement(res, "Param", "TransMode", "AUTO");
			request = (byte) 5;
			// root is the C element, so its parent is the M element, where OSets belongs.
			Element eRoot = (Element) root.getParentNode();
			Element eOsets = TSXMLHelper.createElement(eRoot, "OSets");

			res = TSXMLHelper.createElement(eOsets, "Res", "OType",
					byte2Short((byte) -55),
					"OID", si.mPuid, "Type", si.mResType, "Idx", si.mResIdx);
			TSXMLHelper.createElement(res, "Param", "TransMode", "AUTO");
			Element[] pres = new Element[1];
			pres[0] = root;
			err = requestCommonResp(pres, request, null,
					new String[] { "C_SCHEDULER_StartStream" }, tsc);

			if (err == E_OK) {
				streamInfo.mIP = pres[0].getAttribute("IP");
				// A missing or non-numeric Port throws NumberFormatException to the caller, and by
				// then streamInfo.mIP is already set.
				streamInfo.mPort = Integer.parseInt(pres[0]
						.getAttribute("Port"));
				streamInfo.mToken = pres[0].getAttribute("Token");
			}
		} else {
			res = TSXMLHelper.createElement(root, "Res", "Type", si.mResType,
					"Idx", si.mResIdx, "OptID", "C_RES_StartStream_PullMode",
					"Stream", stream);
			Element[] pres = new Element[1];
			pres[0] = root;
			// optID is null here, so the reply's OptID is not checked.
			err = requestCommonResp(pres, request, null, null, tsc);

			if (err == E_OK) {
				streamInfo.mIP = pres[0].getAttribute("IP");
				streamInfo.mPort = Integer.parseInt(pres[0]
						.getAttribute("Port"));
				streamInfo.mToken = pres[0].getAttribute("Token");
			}

		}
		return err;
	}

	/**
	 * Starts a call with si and stores the returned endpoint in streamInfo. On a platform channel
	 * the request goes to the scheduler at destination 5 with OSets naming the unit. Otherwise it
	 * goes to destination -55 addressed by si's PUID. The reply's OptID is not checked.
	 */
	public static int startCall(TSChannel tsc, ResInfo si, StreamInfo streamInfo)
			throws ParserConfigurationException, InterruptedException,
			SAXException, IOException {
		Element[] pres = null;
		byte dstType = 0;
		String dstId = null;

		if (tsc.isPlatform()) {
			Element root = generateCommonCTLRoot(tsc,
					"C_SCHEDULER_StartCall", si);
			Element eRoot = root.getOwnerDocument()
					.getDocumentElement();
			Element eOsets = TSXMLHelper.createElement(eRoot, "OSets");
			Element eRes = TSXMLHelper.createElement(eOsets, "Res", "OType",
					byte2Short((byte) -55),
					"OID", si.mPuid, "Type", si.mResType, "Idx", si.mResIdx);

			pres = new Element[1];
			pres[0] = eRes;
			dstType = (byte) 5;
		} else {
			Element root = generateCommonCTLRoot(tsc, "C_OA_StartCall_PullMode",
					si);
			pres = new Element[1];
			pres[0] = root;
			dstType = (byte) -55;
			dstId = si.getPuid();
		}
		int err = requestCommonResp(pres, dstType, dstId, null, tsc);
		if (err == E_OK) {
			streamInfo.mIP = pres[0].getAttribute("IP");
			streamInfo.mPort = Integer.parseInt(pres[0].getAttribute("Port"));
			streamInfo.mToken = pres[0].getAttribute("Token");
		}
		return err;
	}

	/**
	 * Same structure as startCall; only the OptID strings differ.
	 */
	public static int startTalk(TSChannel tsc, ResInfo si,
			StreamInfo streamInfo) throws ParserConfigurationException,
			InterruptedException, SAXException, IOException {
		Element[] pres = null;
		byte dstType = 0;
		String dstId = null;

		if (tsc.isPlatform()) {
			Element root = generateCommonCTLRoot(tsc,
					"C_SCHEDULER_StartTalk", si);
			Element eRoot = root.getOwnerDocument()
					.getDocumentElement();
			Element eOsets = TSXMLHelper.createElement(eRoot, "OSets");
			Element eRes = TSXMLHelper.createElement(eOsets, "Res", "OType",
					byte2Short((byte) -55),
					"OID", si.mPuid, "Type", si.mResType, "Idx", si.mResIdx);

			pres = new Element[1];
			pres[0] = eRes;
			dstType = (byte) 5;
		} else {
			Element root = generateCommonCTLRoot(tsc,
					"C_OA_StartTalk_PullMode", si);
			pres = new Element[1];
			pres[0] = root;
			dstType = (byte) -55;
			dstId = si.getPuid();
		}

		int err = requestCommonResp(pres, dstType, dstId, null, tsc);
		if (err == E_OK) {
			streamInfo.mIP = pres[0].getAttribute("IP");
			streamInfo.mPort = Integer.parseInt(pres[0].getAttribute("Port"));
			streamInfo.mToken = pres[0].getAttribute("Token");
		}
		return err;
	}

	/**
	 * Requests one token from the scheduler. The first child of the reply's Param element carries
	 * the IP and Port as attributes and the token as its text content.
	 */
	public static int requestToken(TSChannel tsc, StreamInfo streamInfo)
			throws InterruptedException, ParserConfigurationException,
			SAXException, IOException {
		Element root = generateCommonCTLRoot(tsc,
				"C_SCHEDULER_RequestTokenSets", new ResInfo(null, "ST", 0));
		Element param = TSXMLHelper.createElement(root, "Param", "TokenNum", 1);

		Element[] pres = new Element[1];
		pres[0] = param;

		int err = requestCommonResp(pres, (byte) 5,
				null,
				new String[] { "C_SCHEDULER_RequestTokenSets" }, tsc);
		if (err == E_OK) {
			Element token = TSXMLHelper.getFirstChildElement(pres[0]);
			streamInfo.mIP = token.getAttribute("IP");
			streamInfo.mPort = Integer.parseInt(token.getAttribute("Port"));
			streamInfo.mToken = token.getTextContent();
		}
		return err;
	}

	/**
	 * Asks storage to play back sfi to the endpoint held in streamInfo. Pathname joins path and
	 * name with nothing between them: mPath "/rec/" and mName "a.mp4" give "/rec/a.mp4", so mPath
	 * must end with a separator. Start comes from mOffset, while Speed 0, Direction 1 and Duration
	 * 0 are fixed. Only the code is returned.
	 */
	public static int vodFile(TSChannel tsc, StoredFileInfo sfi,
			StreamInfo streamInfo) throws ParserConfigurationException,
			InterruptedException, SAXException, IOException {

		Element root = generateCommonCTLRoot(tsc, "C_CSS_VODFile", new ResInfo(
				null, "ST", 0));
		Element param = TSXMLHelper.createElement(root, "Param",

				"ID", sfi.mID, "Pathname",
				String.format("%s%s", sfi.mPath, sfi.mName), "Speed", 0,
				"Direction", 1, "Start",

				sfi.mOffset, "Duration", 0, "IP", streamInfo.mIP, "Port",
				streamInfo.mPort, "Token", streamInfo.mToken);
		Element[] pres = new Element[1];
		pres[0] = param;

		// {null} accepts any reply OptID; parseCommonResponse writes the reply's OptID into this
		// array, which is then discarded.
		int err = requestCommonResp(pres, (byte) 14, null,
				new String[] { null }, tsc);
		return err;
	}

	/**
	 * Requests a token pair and stores IP, Port, UDPPort, Token1 and Token2 in bd. UDPPort is
	 * optional: when it is absent, parsing the empty string throws and 0 is stored. Port has no
	 * such guard, so a missing Port throws to the caller.
	 */
	public static int requestTokenPair(TSChannel tsc, Bundle bd)
			throws ParserConfigurationException, InterruptedException,
			SAXException, IOException {

		ResInfo si = new ResInfo("", "ST", 0);
		Element root = generateCommonCTLRoot(tsc,
				"C_SCHEDULER_RequestTokenPair", si);

		Element[] pres = new Element[1];
		pres[0] = root;
		int err = requestCommonResp(pres, (byte) 5, null,
				new String[] { "C_SCHEDULER_RequestTokenPair" }, tsc);
		if (err == E_OK) {
			bd.putString("IP", pres[0].getAttribute("IP"));
			bd.putInt("Port", Integer.parseInt(pres[0].getAttribute("Port")));
			try {
				bd.putInt("UDPPort",
						Integer.parseInt(pres[0].getAttribute("UDPPort")));
			} catch (Exception ex) {
				bd.putInt("UDPPort", 0);
			}
			bd.putString("Token1", pres[0].getAttribute("Token1"));
			bd.putString("Token2", pres[0].getAttribute("Token2"));
		}

		return err;
	}

	/**
	 * Refreshes the last GPS fix of every entry in gpsInfos with one request, adding one OSets Res
	 * per entry's PUID. Updated entries are moved to the end in reply order: with the list [A,B,C]
	 * and a reply of B then A, the list becomes [C,B,A]. Entries absent from the reply keep their
	 * old values and stay in front.
	 */
	public static int queryLastGPSData(TSChannel tsc,
			ArrayList<GPSDataInfo> gpsInfos) throws ParserConfigurationException,
			InterruptedException, SAXException, IOException {
		Element root = generateCommonCTLRoot(tsc,
				"C_GS_QueryLastGPSData", new ResInfo(null, "ST", 0));
		Element eRoot = root.getOwnerDocument().getDocumentElement();
		Element eOsets = TSXMLHelper.createElement(eRoot, "OSets");
		Element res = root;
		for (GPSDataInfo info : gpsInfos) {
			res = TSXMLHelper.createElement(eOsets, "Res", "OType",
					byte2Short((byte) -55),
					"OID", info.mPuid, "Type", "GPS", "Idx", 0);
		}

		Element[] pres = new Element[1];
		// pres only needs an element of the document: the last OSets Res, or the control Res when
		// the list is empty.
		pres[0] = res;

		int err = requestCommonResp(pres, (byte) 33, null,
				new String[] { "C_GS_QueryLastGPSData" }, tsc);

		if (err == E_OK) {
			Element gpsData = TSXMLHelper.getFirstChildElement(pres[0]);
			ArrayList<GPSDataInfo> newArray = new ArrayList<GPSDataInfo>();
			while (gpsData != null) {
				GPSDataInfo di = initGpsDataInfo(gpsData, gpsInfos);
				if (di != null) {
					// Once moved into newArray, an entry is no longer in gpsInfos, so a repeated
					// PUID in the reply finds nothing the second time and is skipped.
					gpsInfos.remove(di);
					newArray.add(di);
				}
				gpsData = TSXMLHelper.getNextSibling(gpsData);
			}
			gpsInfos.addAll(newArray);
		}

		return err;
	}

	/**
	 * Finds the first entry whose mPuid equals the reply's PUID and fills it from the reply's
	 * first child; when no entry matches, it returns null and changes nothing. Every numeric
	 * attribute is required: a missing one throws NumberFormatException and leaves the entry
	 * partly updated.
	 */
	private static GPSDataInfo initGpsDataInfo(Element res,
			ArrayList<GPSDataInfo> gpsInfos) {
		String puid = res.getAttribute("PUID");
		Element gps = TSXMLHelper.getFirstChildElement(res);
		GPSDataInfo di = null;
		for (GPSDataInfo tmpDi : gpsInfos) {
			if (tmpDi.mPuid.equals(puid)) {
				di = tmpDi;
				break;
			}
		}
		if (di != null) {
			di.mLng = Double.parseDouble(gps.getAttribute("Longitude"));
			di.mLat = Double.parseDouble(gps.getAttribute("Latitude"));
			di.mBearing = Float.parseFloat(gps.getAttribute("Bearing"));
			di.mSpeed = Float.parseFloat(gps.getAttribute("Speed"));
			di.mAlt = Integer.parseInt(gps.getAttribute("Altitude"));
			di.mState = Integer.parseInt(gps.getAttribute("State"));
			di.mMaxSpeed = Integer.parseInt(gps.getAttribute("MaxSpeed"));
			di.mMinSpeed = Integer.parseInt(gps.getAttribute("MinSpeed"));
			di.mUTC = Long.parseLong(gps.getAttribute("UTC"));
		}
		return di;
	}

	/**
	 * Asks whether extension app appName is supported. The text of the reply's first child is
	 * parsed into out[0], and out is left untouched on error.
	 */
	public static int isSuppExApp(MC mc, String appName, int[] out)
			throws ParserConfigurationException, InterruptedException,
			SAXException, IOException {
		Element root = generateCustomRoot("C", "C_CAS_QueryIsSuppExApp");
		Element app = TSXMLHelper.createElement(root, "ExAppName");
		TSXMLHelper.createText(app, appName);

		Element[] param = new Element[1];
		param[0] = root;

		int err = requestCustomResp(param, "C_CAS_QueryIsSuppExApp", mc);
		if (err == E_OK) {
			Element isSupp = TSXMLHelper.getFirstChildElement(param[0]);
			out[0] = Integer.parseInt(isSupp.getTextContent());

		}
		return err;
	}

	/**
	 * Reads the resource description set over mc and fills pu's name, description and child
	 * resources. Each child with a known Type becomes a resource carrying pu's PUID and online
	 * flag; unknown types are skipped.
	 */
	public static int initPURes(PeerUnit pu, MC mc)
			throws ParserConfigurationException, InterruptedException,
			SAXException, IOException {
		Element res = generateCommonGETRoot(mc, "F_ST_ResDescSets",
				new ResInfo(null, "ST", 0));

		Element[] p = new Element[1];
		p[0] = res;
		int err = requestCommonResp(p, (byte) -55, null, null, mc);
		if (err == E_OK) {
			Element station = TSXMLHelper.getFirstChildElement(p[0]);
			pu.mName = station.getAttribute("Name");
			pu.mDesc = station.getAttribute("Desc");
			Element child = TSXMLHelper.getFirstChildElement(station);
			synchronized (pu) {
				while (child != null) {
					PeerUnitRes pr = element2puRes(child, pu.getPuid(),
							pu.mOnline);
					if (pr != null) {
						pu.mID2Children.put(pr.id(), pr);
						pr.mParent = pu;
					}
					child = TSXMLHelper.getNextSibling(child);
				}
			}
		}

		return err;
	}

	/**
	 * Reads F_ST_PUID and stores the Value attribute of the reply's Param element as pu.mPuid.
	 */
	public static int initPUID(PeerUnit pu, MC mc)
			throws ParserConfigurationException, InterruptedException,
			SAXException, IOException {
		Element res = generateCommonGETRoot(mc, "F_ST_PUID", new ResInfo("",
				"ST", 0));
		Element[] param = new Element[1];
		param[0] = res;
		int err = requestCommonResp(param, (byte) -55, null, null,
				mc);
		if (err == E_OK) {
			pu.mPuid = param[0].getAttribute("Value");
		}
		return err;
	}

	/**
	 * Serializes the whole document that owns param[0], logs it, sends it to dstType/dstID and
	 * waits for the reply. On success the reply is logged and parsed, and param[0] becomes the
	 * reply's Param element. A null optID skips the OptID check; {null} accepts any OptID and
	 * receives it; {"X"} requires X, otherwise -2.
	 */
	public static int requestCommonResp(Element[] param, byte dstType,
			String dstID, String[] optID, TSChannel mc)
			throws InterruptedException, ParserConfigurationException,
			SAXException, IOException {
		Element root = param[0];
		String[] msg = new String[1];
		msg[0] = TSXMLHelper.node2string(root.getOwnerDocument());
		Log.i(MCHelper.class.getSimpleName(), "REQUEST:" + msg[0]);
		int err = mc.requestWithResponse(dstType, dstID, msg);
		if (err == E_OK) {
			Log.i(MCHelper.class.getSimpleName(), "RESPONSE:" + msg[0]);
			err = parseCommonResponse(msg[0], optID, param);
		}
		return err;
	}

	/**
	 * Custom counterpart: it always sends to destination type 3 with no id, and root[0] is
	 * replaced by the reply's C element only when the OptID matches and SPError is 0.
	 */
	public static int requestCustomResp(Element[] root, String optID, TSChannel mc)
			throws IOException, SAXException, ParserConfigurationException,
			InterruptedException {
		String[] msg = new String[1];
		msg[0] = TSXMLHelper.node2string(root[0].getOwnerDocument());
		int err = mc.requestWithResponse((byte) 3, null, msg);
		if (err == E_OK) {
			err = parseCustomResp(msg[0], optID, root);
		}
		return err;
	}

	/**
	 * Sends the document that owns root without waiting and returns the channel's code; no reply
	 * is parsed.
	 */
	public static int requestNoResp(Element root, byte dstType, String dstID,
			TSChannel mc) throws IOException, SAXException,
			ParserConfigurationException, InterruptedException {
		return mc.sendRequestNoResponse(dstType, dstID,
				TSXMLHelper.node2string(root.getOwnerDocument()));
	}

	/**
	 * Maps a reply file element to a StoredFileInfo. The resource type is always set to "IV", and
	 * only the index comes from the reply. ResIdx, Size, Begin and End must be numeric, otherwise
	 * NumberFormatException propagates.
	 */
	private static StoredFileInfo createStoredFile(Element sfi) {
		StoredFileInfo minfo = new StoredFileInfo();
		minfo.mSrcPuid = sfi.getAttribute("PUID");
		minfo.mSrcResType = "IV";
		minfo.mSrcResIdx = Integer.parseInt(sfi.getAttribute("ResIdx"));
		minfo.mName = sfi.getAttribute("Name");
		minfo.mPath = sfi.getAttribute("Path");
		minfo.mSize = Long.parseLong(sfi.getAttribute("Size"));
		minfo.mBeginUTCSecond = Long.parseLong(sfi.getAttribute("Begin"));
		minfo.mEndUTCSecond = Long.parseLong(sfi.getAttribute("End"));
		minfo.mID = sfi.getAttribute("ID");// 此项点播时提供
		minfo.mReason = sfi.getAttribute("Reason");
		return minfo;
	}

	/**
	 * The Index attribute goes to mIndex for a group and to mNodeIndex for a node, and the other
	 * index stays 0. For example, a group with Index="3" gives mIndex 3 and mNodeIndex 0.
	 */
	private static PUGroup createPUGroup(Element nodeEle, boolean isNode) {
		PUGroup pg = new PUGroup();
		pg.mName = nodeEle.getAttribute("Name");
		pg.mIndex = isNode ? 0 : Integer.parseInt(nodeEle
				.getAttribute("Index"));
		pg.mNodeIndex = isNode ? Integer.parseInt(nodeEle.getAttribute("Index"))
				: 0;

		pg.mRefreshInterval = nodeEle.getAttribute("RefreshInterval");
		pg.mRefreshTime = nodeEle.getAttribute("RefreshTime");
		return pg;
	}

	/**
	 * Every group resource is built as an InputVideo; Enable is true only for "1".
	 */
	private static InputVideo createPUGroupRes(Element resEle) {
		InputVideo iv = new InputVideo();
		iv.mName = resEle.getAttribute("Name");
		iv.mPuid = resEle.getAttribute("PUID");
		iv.mResIdx = Integer.parseInt(resEle.getAttribute("Idx"));
		iv.mDesc = resEle.getAttribute("Description");
		iv.mEnable = "1".equals(resEle.getAttribute("Enable"));
		return iv;
	}

	/**
	 * Reads the byte as unsigned: 0 to 127 are unchanged and negatives get 256 added, so -1
	 * becomes 255 and -128 becomes 128.
	 */
	private static short byte2Short(byte value) {
		return (short) (value >= 0 ? value : (value + 256));
	}

	/**
	 * Builds M/C with C Type "C" and the channel's Prio and EPID. It returns the Res child
	 * carrying ri's type, ri's index and the OptID, so callers can hang a Param under it. The
	 * three generateCommon*Root builders differ only in the C Type: "C", "G" or "S".
	 */
	public static Element generateCommonCTLRoot(TSChannel mc, String id,
			ResInfo ri) throws ParserConfigurationException {
		Element root = generateCommonRoot("C", mc.getPriority(),
				mc.getEPID());
		return TSXMLHelper.createElement(root, "Res", "Type", ri.mResType,
				"Idx", ri.mResIdx, "OptID", id);
	}

	/**
	 * "G" variant, used by initPURes and initPUID.
	 */
	public static Element generateCommonGETRoot(TSChannel mc, String id,
			ResInfo ri) throws ParserConfigurationException {
		Element root = generateCommonRoot("G", mc.getPriority(),
				mc.getEPID());
		return TSXMLHelper.createElement(root, "Res", "Type", ri.mResType,
				"Idx", ri.mResIdx, "OptID", id);
	}

	/**
	 * "S" variant of the same builder.
	 */
	public static Element generateCommonSETRoot(TSChannel mc, String id,
			ResInfo ri) throws ParserConfigurationException {
		Element root = generateCommonRoot("S", mc.getPriority(),
				mc.getEPID());
		return TSXMLHelper.createElement(root, "Res", "Type", ri.mResType,
				"Idx", ri.mResIdx, "OptID", id);
	}

	/**
	 * Returns the C child of an M document with Type CusReq, carrying Type and OptID. Request
	 * parameters go under it, and callers send the whole owner document.
	 */
	public static Element generateCustomRoot(String type, String id)
			throws ParserConfigurationException {
		Element root = TSXMLHelper.createElement(null, "M", "Type", "CusReq");

		return TSXMLHelper.createElement(root, "C", "Type", type, "OptID", id);
	}

	/**
	 * Shared by the common builders; it returns the C element, not M.
	 */
	private static Element generateCommonRoot(String type, int priority,
			String epid) throws ParserConfigurationException {
		Element root = TSXMLHelper.createElement(null, "M", "Type", "ComReq");
		return TSXMLHelper.createElement(root, "C", "Type", type, "Prio",
				priority, "EPID", epid);
	}

	/**
	 * Checks the reply in order. The document element must be M, otherwise -1. The first child's
	 * OptID must equal optID unless optID is null, otherwise -2. SPError becomes the code, and a
	 * missing SPError parses as an empty string and yields -1. Only when the code is 0 is root[0]
	 * replaced by the C element, and non-zero codes log the reply text.
	 */
	private static int parseCustomResp(String xml, String optID, Element[] root)
			throws ParserConfigurationException, SAXException, IOException {
		int err = E_OK;
		try {
			Element ele = TSXMLHelper.parseXML(xml);
			if ("M".equals(ele.getTagName())) {
				Element cmd = TSXMLHelper.getFirstChildElement(ele);
				if (optID == null || optID.equals(cmd.getAttribute("OptID"))) {
					String erroCode = cmd.getAttribute("SPError");
					err = Integer.parseInt(erroCode);
					if (err == E_OK)
						root[0] = cmd;
				} else
					err = -2;
			} else
				err = -1;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (err != E_OK)
				Log.println(xml);
		}
		return err;
	}

	/**
	 * Builds a temporary PeerUnit from a reply PUID element. The unit is online only when
	 * OnlineFlag is "1", and its children become resources that inherit its PUID and flag.
	 * queryPUIDRes then moves those resources into the existing units.
	 */
	private static PeerUnit createPURes(Element puidEle) {
		PeerUnit pu = new PeerUnit();
		pu.mPuid = puidEle.getAttribute("PUID");
		pu.mOnline = "1".equals(puidEle.getAttribute("OnlineFlag"));
		Element res = TSXMLHelper.getFirstChildElement(puidEle);
		while (res != null) {
			PeerUnitRes puRes = element2puRes(res, pu.getPuid(), pu.mOnline);
			if (puRes != null) {
				pu.mID2Children.put(puRes.id(), puRes);
				puRes.mParent = pu;
			}
			res = TSXMLHelper.getNextSibling(res);
		}
		return pu;
	}

	/**
	 * Maps Type to a resource class for IV, IA, PTZ, OA, SC, GPS and SG; any other type returns
	 * null, which callers skip. An Idx that fails to parse is printed and leaves mResIdx as
	 * constructed, while the other fields are still filled.
	 */
	private static PeerUnitRes element2puRes(Element res, String puID,
			boolean puOnline) {
		String type = res.getAttribute("Type");
		PeerUnitRes puRes = null;
		if ("IV".equals(type))
			puRes = new InputVideo();
		else if ("IA".equals(type))
			puRes = new InputAudio();
		else if ("PTZ".equals(type))
			puRes = new PTZ();
		else if ("OA".equals(type))
			puRes = new OutputAudio();
		else if ("SC".equals(type))
			puRes = new StorageCell();
		else if ("GPS".equals(type))
			puRes = new GPS();
		else if ("SG".equals(type))
			puRes = new Storager();
		if (puRes != null) {
			puRes.mName = res.getAttribute("Name");
			try {
				puRes.mResIdx = Integer.parseInt(res.getAttribute("Idx"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			puRes.mDesc = res.getAttribute("Description");
			puRes.mEnable = "1".equals(res.getAttribute("Enable"));
			puRes.mPuid = puID;
			puRes.mOnline = puOnline;
			puRes.mUsable = "1".equals(res.getAttribute("Usable"));
		}
		return puRes;
	}

	/**
	 * Builds a unit from a unit element whose text content is the PUID; the flags are true only
	 * for "1". Latitude and Longitude parse failures are ignored, so those fields keep whatever
	 * the constructor set. The other attributes are copied as strings, which are empty when the
	 * attribute is absent.
	 */
	private static PeerUnit createPeerUnit(Element pu) {
		PeerUnit peerUnit = new PeerUnit();
		peerUnit.mPuid = pu.getTextContent();
		peerUnit.mName = pu.getAttribute("Name");
		peerUnit.mDesc = pu.getAttribute("Desc");
		peerUnit.mDesc = pu.getAttribute("Description");
		peerUnit.mEnable = "1".equals(pu.getAttribute("Enable"));
		peerUnit.mOnline = "1".equals(pu.getAttribute("OnlineFlag"));
		peerUnit.mImmitted = pu.getAttribute("Immitted");
		peerUnit.mModel = pu.getAttribute("Model");
		peerUnit.mType = pu.getAttribute("Type");
		peerUnit.mManufactureID = pu.getAttribute("ProducerID");
		peerUnit.mHardwareVersion = pu.getAttribute("HardwareVersion");
		peerUnit.mSoftwareVersion = pu.getAttribute("SoftwareVersion");
		try {
			peerUnit.mLatitude = Double.parseDouble(pu
					.getAttribute("Latitude"));
		} catch (Exception ex) {

		}
		try {
			peerUnit.mLongitude = Double.parseDouble(pu
					.getAttribute("Longitude"));
		} catch (Exception ex) {

		}

		peerUnit.mRemark = pu.getAttribute("Remark");
		peerUnit.mDeviceId = pu.getAttribute("DeviceID");
		return peerUnit;
	}

	/**
	 * Checks the reply at two levels: SPError on C and then Error on its first child Res must each
	 * parse to 0, and a missing code yields -1. The OptID rules of requestCommonResp are applied
	 * next. root[0] becomes Res's first child element, which is null when Res has none.
	 */
	private static int parseCommonResponse(String xml, String[] optID,
			Element[] root) throws ParserConfigurationException, SAXException,
			IOException {
		int err = E_OK;
		try {
			Element ele = TSXMLHelper.parseXML(xml);
			if ("M".equals(ele.getTagName())) {
				Element cmd = TSXMLHelper.getFirstChildElement(ele);
				String errorCode = cmd.getAttribute("SPError");
				err = Integer.parseInt(errorCode);
				if (err == E_OK) {
					Element res = TSXMLHelper.getFirstChildElement(cmd);
					err = Integer.parseInt(res.getAttribute("Error"));
					if (err == E_OK) {
						if (optID != null) {
							if (optID[0] == null)
								optID[0] = res.getAttribute("OptID");
							else if (!optID[0].equals(res.getAttribute("OptID"))) {
								err = -2;
								// Returning from inside try still runs finally, so an OptID
								// mismatch is logged.
								return err;
							}
						}
						Element param = TSXMLHelper.getFirstChildElement(res);
						root[0] = param;
					}
				}
			} else
				err = -1;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (err != E_OK)
				Log.println(xml);
		}
		return err;
	}

	/**
	 * Parcelable GPS record. createFromParcel reads the fields in exactly the order writeToParcel
	 * writes them, so a new field must take the same position in both.
	 */
	public static class GPSDataInfo implements Parcelable {
		/**
		 * 设备ID
		 */
		public String mPuid;

		/**
		 * 设备实例
		 */
		public PeerUnit mObj;

		/**
		 * Label shown by toString when no unit is linked.
		 */
		public String mName;

		/**
		 * 纬度
		 */
		public double mLat;

		/**
		 * 经度
		 */
		public double mLng;

		/**
		 * 卫星方向 单位° 0正北，90正东～
		 */
		public float mBearing;

		/***********
		 * 实时车速
		 ***********/
		public float mSpeed;

		/**
		 * 海拔高度
		 */
		public int mAlt;

		/**
		 * GPS状态
		 */
		public int mState;

		/**
		 * 最大限速
		 */
		public int mMaxSpeed;

		/**
		 * 最小限速
		 */
		public int mMinSpeed;

		/**
		 * UTC时间
		 */
		public long mUTC;

		/**
		 * Passing a null Parcel leaves every field at its default: null references and zero
		 * numbers.
		 */
		public GPSDataInfo() {
			this(null);
		}

		public GPSDataInfo(Parcel in) {
			if (in != null) {
				mPuid = in.readString();
				// PeerUnit's class loader lets the nested parcelable be recreated; this read must
				// stay in step with the writeParcelable call in writeToParcel.
				mObj = in.readParcelable(PeerUnit.class.getClassLoader());
				mName = in.readString();
				mLat = in.readDouble();
				mLng = in.readDouble();
				mBearing = in.readFloat();
				mSpeed = in.readFloat();
				mAlt = in.readInt();
				mState = in.readInt();
				mMaxSpeed = in.readInt();
				mMinSpeed = in.readInt();
				mUTC = in.readLong();
			}
		}

		/**
		 * Android's Parcelable contract requires this CREATOR to rebuild instances and arrays.
		 */
		public static final Parcelable.Creator<GPSDataInfo> CREATOR = new Parcelable.Creator<MCHelper.GPSDataInfo>() {
			@Override
			public GPSDataInfo createFromParcel(Parcel source) {
				return new GPSDataInfo(source);
			}

			@Override
			public GPSDataInfo[] newArray(int size) {
				return new GPSDataInfo[size];
			}
		};

		@Override
		public int describeContents() {
			// 0 means the parcel carries no file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mPuid);
			dest.writeParcelable(mObj, flags);
			dest.writeString(mName);
			dest.writeDouble(mLat);
			dest.writeDouble(mLng);
			dest.writeFloat(mBearing);
			dest.writeFloat(mSpeed);
			dest.writeInt(mAlt);
			dest.writeInt(mState);
			dest.writeInt(mMaxSpeed);
			dest.writeInt(mMinSpeed);
			dest.writeLong(mUTC);
		}

		@Override
		public String toString() {
			// Prefers the linked unit's text and falls back to mName.
			return mObj != null ? mObj.toString() : mName;
		}
	}

	/**
	 * Endpoint returned by the stream, call, talk and token requests. Those methods fill mIP,
	 * mPort and mToken, and vodFile reads them back.
	 */
	public static class StreamInfo {
		public String mIP;
		public int mPort;
		public String mToken;
		public int mUDPPort;
	}

	/**
	 * Names a resource by unit PUID, type and index. MCHelper reads the private fields directly,
	 * as nesting allows. Requests that only name type "ST" index 0 build it with a null or empty
	 * PUID.
	 */
	public static class ResInfo {
		private String mPuid;

		private String mResType;
		private int mResIdx;

		public ResInfo(String puid, String resType, int resIdx) {
			mPuid = puid;
			mResType = resType;
			mResIdx = resIdx;
		}

		public String getPuid() {
			return mPuid;
		}
		public String getType() {
			return mResType;
		}
		public int getIdx() {
			return mResIdx;
		}
	}
}
