/*
 * Turns JSON text into plain Java maps and lists. Objects become maps of strings, and arrays of
 * objects become lists of such maps. The two multi methods also let chosen keys hold a nested
 * array of objects. Every path ends in toMap or scalar, so every leaf value is read with getString
 * and JSON null becomes Java null.
 */
package com.mirivio.dinner.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON解析: 标量一律转为String, JSON null 转为 null
 */
public class JSONParser {
	/**
	 * parseOne needs an object at the top level and parseMulti an array; any other JSON throws
	 * JSONException.
	 */
	public static Map<String, String> parseOne(String psJson) throws JSONException {
		return toMap(new JSONObject(psJson));
	}

	public static List<Map<String, String>> parseMulti(String psJson) throws JSONException {
		return toList(new JSONArray(psJson));
	}

	public static Map<String, Object> parseMultiInSingle(String psJson, String[] paMultiKeys) throws JSONException {
		// A key listed in paMultiKeys but absent from the object is simply not in the result.
		return toMultiMap(new JSONObject(psJson), Arrays.asList(paMultiKeys));
	}

	public static List<Map<String, Object>> parseMultiInMulti(String psJson, String[] paMultiKeys)
			throws JSONException {
		JSONArray loArray = new JSONArray(psJson);
		List<String> llKeys = Arrays.asList(paMultiKeys);
		List<Map<String, Object>> llResult = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < loArray.length(); i++) {
			llResult.add(toMultiMap(loArray.getJSONObject(i), llKeys));
		}
		return llResult;
	}

	private static Map<String, Object> toMultiMap(JSONObject poObj, List<String> plMultiKeys) throws JSONException {
		Map<String, Object> lmResult = new HashMap<String, Object>();
		Iterator<String> loKeys = poObj.keys();
		while (loKeys.hasNext()) {
			String lsKey = loKeys.next();
			// A listed key holding JSON null maps to null instead of failing in getJSONArray,
			// while a listed key holding a non-array throws JSONException.
			if (plMultiKeys.contains(lsKey) && !poObj.isNull(lsKey)) {
				lmResult.put(lsKey, toList(poObj.getJSONArray(lsKey)));
			} else {
				lmResult.put(lsKey, scalar(poObj, lsKey));
			}
		}
		return lmResult;
	}

	private static List<Map<String, String>> toList(JSONArray poArray) throws JSONException {
		List<Map<String, String>> llResult = new ArrayList<Map<String, String>>();
		for (int i = 0; i < poArray.length(); i++) {
			// Every element must be an object; a scalar element throws JSONException.
			llResult.add(toMap(poArray.getJSONObject(i)));
		}
		return llResult;
	}

	private static Map<String, String> toMap(JSONObject poObj) throws JSONException {
		Map<String, String> lmResult = new HashMap<String, String>();
		Iterator<String> loKeys = poObj.keys();
		while (loKeys.hasNext()) {
			String lsKey = loKeys.next();
			lmResult.put(lsKey, scalar(poObj, lsKey));
		}
		return lmResult;
	}

	private static String scalar(JSONObject poObj, String psKey) throws JSONException {
		// isNull is true both for a missing key and for JSON null, so both give null.
		return poObj.isNull(psKey) ? null : poObj.getString(psKey);
	}
}
