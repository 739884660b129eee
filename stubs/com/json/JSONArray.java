package com.json;

/**
 * Stand-in for the maker's JSON library: an org.json array whose nested values are this
 * package's types.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray(String pSource) {
        super(pSource);
        for (int i = 0; i < length(); i++) {
            put(i, JSONObject.convert(get(i)));
        }
    }
}
