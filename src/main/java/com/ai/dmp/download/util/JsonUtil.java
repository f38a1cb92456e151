package com.ai.dmp.download.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * 解析电信云KV服务的JSON应答：{"key":"...","value":"..."}，没有该key时不含value
 */
public class JsonUtil {

    public static String getDxValue(String json) {
        JsonElement value = JsonParser.parseString(json).getAsJsonObject().get("value");
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.getAsString();
    }
}
