/*
 * Tests JSONParser by example: every scalar comes back as its JSON text in a string map, named
 * keys holding arrays become nested lists of such maps, and a top-level object given where an
 * array is expected raises JSONException.
 */
package com.mirivio.dinner.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;

public class JSONParserTest {
	@Test
	public void oneObjectGivesStringsAndNulls() throws JSONException {
		Map<String, String> lmOne = JSONParser.parseOne("{\"success\":true,\"id\":12,\"price\":3.5,\"name\":null}");
		// true, 12 and 3.5 come back as the strings "true", "12" and "3.5".
		assertEquals("true", lmOne.get("success"));
		assertEquals("12", lmOne.get("id"));
		assertEquals("3.5", lmOne.get("price"));
		// JSON null keeps its key with a null value, so containsKey tells it apart from an absent
		// key.
		assertTrue(lmOne.containsKey("name"));
		assertNull(lmOne.get("name"));
	}

	@Test
	public void arraysAndNestedLists() throws JSONException {
		List<Map<String, String>> llMulti = JSONParser.parseMulti("[{\"id\":1},{\"id\":2}]");
		assertEquals("2", llMulti.get(1).get("id"));

		// Only keys listed in the String array turn into lists; success stays the string "false".
		Map<String, Object> lmSingle = JSONParser.parseMultiInSingle(
				"{\"success\":false,\"goods\":[{\"id\":7}],\"msg\":\"x\"}", new String[] { "goods" });
		assertEquals("false", lmSingle.get("success"));
		assertEquals("7", ((List<Map<String, String>>) lmSingle.get("goods")).get(0).get("id"));

		List<Map<String, Object>> llMulti2 = JSONParser.parseMultiInMulti(
				"[{\"id\":1,\"foods\":[{\"name\":\"a\",\"price\":2,\"count\":null}]},{\"id\":2,\"foods\":[]}]",
				new String[] { "foods" });
		Map<String, String> lmFood = ((List<Map<String, String>>) llMulti2.get(0).get("foods")).get(0);
		assertEquals("2", lmFood.get("price"));
		assertNull(lmFood.get("count"));
		assertEquals("2", llMulti2.get(1).get("id"));
		assertTrue(((List<?>) llMulti2.get(1).get("foods")).isEmpty());
	}

	@Test(expected = JSONException.class)
	public void objectWhereArrayExpectedThrows() throws JSONException {
		JSONParser.parseMulti("{\"success\":false}");
	}
}
