/*
 * Converts Gson trees into model objects; a new Gson instance is made on each call.
 */
package com.quaralia.frame.core.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Gson 解析
 */
public class JsonUtil {

	/**
	 * 解析列表，每一项的形式为 {itemKey:{...}}
	 */
	public static <T> ArrayList<T> parseList(JsonArray array, Class<T> cls, String itemKey) {
		Gson gson = new Gson();
		ArrayList<T> list = new ArrayList<T>();
		for (JsonElement item : array) {
			// Each array element must be a JSON object or getAsJsonObject throws; only the value
			// under itemKey is mapped to cls.
			list.add(gson.fromJson(item.getAsJsonObject().get(itemKey), cls));
		}
		return list;
	}

	public static <T> T parseObject(JsonObject object, Class<T> cls) {
		return new Gson().fromJson(object, cls);
	}
}
