package com.json;

/**
 * Stand-in for the maker's JSON library: hands on to org.json, turning parsed nested objects and
 * arrays into this package's types so that get, getJSONObject and getJSONArray give them.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String pSource) {
        super(pSource);
        for (String tKey : keySet()) {
            put(tKey, convert(get(tKey)));
        }
    }

    static Object convert(Object pValue) {
        if (pValue instanceof org.json.JSONObject) {
            return new JSONObject(pValue.toString());
        }
        if (pValue instanceof org.json.JSONArray) {
            return new JSONArray(pValue.toString());
        }
        return pValue;
    }

    @Override
    public JSONObject getJSONObject(String pKey) {
        return (JSONObject) super.getJSONObject(pKey);
    }

    @Override
    public JSONArray getJSONArray(String pKey) {
        return (JSONArray) super.getJSONArray(pKey);
    }
}
