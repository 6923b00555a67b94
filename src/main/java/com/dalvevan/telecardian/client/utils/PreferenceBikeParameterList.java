/*
 * Stores a map from string keys to BikeParameters as one Gson JSON string under the key "list" in
 * the named private SharedPreferences. get, put and remove each load and parse the whole map. put
 * and remove then write the whole map back.
 */
package com.dalvevan.telecardian.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvevan.telecardian.client.models.bike.BikeParameters;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PreferenceBikeParameterList {

	private final Context context;
	private final String prefsName;

	public PreferenceBikeParameterList(Context context, String prefsName) {
		this.context = context;
		this.prefsName = prefsName;
	}

	private void saveMap(Map<String, BikeParameters> inputMap) {
		SharedPreferences pSharedPref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pSharedPref.edit();
		com.google.gson.Gson gson = new com.google.gson.Gson();
		String jsonString = gson.toJson(inputMap);
		editor.putString("list", jsonString);
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// a following loadMap already sees the new map.
		editor.apply();
	}

	public void remove(String key) {
		Map<String, BikeParameters> map = loadMap();
		map.remove(key);
		saveMap(map);
	}

	public BikeParameters get(String key) {
		Map<String, BikeParameters> map = loadMap();
		return map.get(key);
	}

	public Map<String, BikeParameters> loadMap() {
		Map<String, BikeParameters> outputMap = null;
		SharedPreferences pSharedPref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// When nothing was stored yet, an empty HashMap is returned, so put can add to it
		// directly.
		if (pSharedPref.contains("list")) {
			String jsonString = pSharedPref.getString("list", null);
			Type type = new com.google.gson.reflect.TypeToken<Map<String, BikeParameters>>() {
			}.getType();
			com.google.gson.Gson g2 = new com.google.gson.Gson();
			// The TypeToken keeps the generic type, so Gson builds BikeParameters values instead
			// of generic maps.
			outputMap = (Map<String, BikeParameters>) g2.fromJson(jsonString, type);
		} else {
			outputMap = new HashMap<>();
		}

		return outputMap;
	}

	public void put(String keyString, BikeParameters bt) {
		Map<String, BikeParameters> map = loadMap();
		map.put(keyString, bt);
		saveMap(map);
	}

}
