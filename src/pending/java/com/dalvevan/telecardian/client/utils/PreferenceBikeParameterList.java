package com.dalvevan.telecardian.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvevan.telecardian.client.models.bike.BikeParameters;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * The whole map is stored as one JSON string under "list". Every put or remove loads, changes and
 * rewrites all entries.
 */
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
		t6.d_2 gson = new t6.d_2();
		String jsonString = gson.q(inputMap);
		editor.putString("list", jsonString);
		// apply writes to disk asynchronously, but the in-memory preferences update at once, so a
		// following loadMap sees the change.
		editor.apply();
	}

	public void remove(String key) {
		Map<String, BikeParameters> map = loadMap();
		map.remove(key);
		saveMap(map);
	}

	public BikeParameters get2(String key) {
		Map<String, BikeParameters> map = loadMap();
		// Null for an unknown key.
		return map.get(key);
	}

	public Map<String, BikeParameters> loadMap() {
		Map<String, BikeParameters> outputMap = null;
		SharedPreferences pSharedPref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (pSharedPref.contains("list")) {
			String jsonString = pSharedPref.getString("list", null);
			Type type = new a7.a_2<Map<String, BikeParameters>>() {
			}.e();
			t6.d_2 g2 = new t6.d_2();
			outputMap = (Map<String, BikeParameters>) g2.j(jsonString, type);
		} else {
			// With nothing stored yet, an empty mutable map is returned, so put and remove can
			// work on it.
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
