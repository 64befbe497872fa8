/*
 * Typed settings store backed by one map. Each getter checks the stored value's type and falls
 * back when the key is missing or holds another type.
 */
package com.melraro.va;

import java.util.HashMap;

public class StreamParam {
    private final HashMap<String, Object> mValues = new HashMap<String, Object>();

    public void setInteger(String key, int value) {
        mValues.put(key, value);
    }

    public int getInteger(String key, int def) {
        Object v = mValues.get(key);
        // An Integer stored by setInteger is unboxed; a missing key or a value of any other type
        // yields def.
        return v instanceof Integer ? (Integer) v : def;
    }

    //null when no string was set under the key
    public String getString(String key) {
        Object v = mValues.get(key);
        return v instanceof String ? (String) v : null;
    }
}
