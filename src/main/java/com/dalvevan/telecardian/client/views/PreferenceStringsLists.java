/*
 * Stores named lists of string ids in SharedPreferences as one JSON map (list name to list),
 * written with Gson under "lists". Each operation loads the whole map, changes it and writes it
 * back with apply(). The "selected_list" preference names the current list, with "_default" when
 * it is unset; nothing here writes it. Until the first save, the map holds two empty lists,
 * "_default" and "_resent".
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceStringsLists {

    /**
     * The whole map is stored as a single JSON string under this key.
     */
    private static final String LISTS_KEY = "lists";
    private final String prefsName;
    private final Context context;

    // Локальное хранилище в Preferences именованных списков строк
    public PreferenceStringsLists(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    // загрузка списков; если их еще нет - пустые "_default" и "_resent"
    private Map<String, ArrayList> loadLists() {
        // The default map is built in memory only and is not saved until a write happens.
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preferences.contains(PreferenceStringsLists.LISTS_KEY)) {
            String jsoned = preferences.getString(PreferenceStringsLists.LISTS_KEY, null);
            Type type = new TypeToken<Map<String, ArrayList>>() {
            }.getType();
            Gson json = new Gson();
            // A raw ArrayList element type keeps JSON strings as Strings, so contains and remove
            // by String work on the loaded lists.
            return json.fromJson(jsoned, type);
        } else {
            Map<String, ArrayList> result = new HashMap<>();
            ArrayList<String> selected = new ArrayList<>();
            result.put("_default", selected);
            ArrayList<String> recent = new ArrayList<>();
            result.put("_resent", recent);
            return result;
        }
    }

    /**
     * apply() writes asynchronously, but later reads from the same SharedPreferences see the new
     * value at once.
     */
    private void saveLists(Map<String, ArrayList> lists) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson json = new Gson();
        String jsoned = json.toJson(lists);
        editor.putString(PreferenceStringsLists.LISTS_KEY, jsoned);
        editor.apply();
    }

    public void addToSelected(String id) {
        // Adds to whichever list "selected_list" names.
        String listName = getSelectedListName();
        addToList(listName, id);
    }

    public void addToList(String listName, String id) {
        // listName must be a key in the stored map; duplicates are ignored, and nothing is saved
        // when the id is already present.
        Map<String, ArrayList> lists = loadLists();

        ArrayList<String> list = lists.get(listName);
        if (!list.contains(id)) {
            list.add(id);
            saveLists(lists);
        }
    }

    public List getSelectedList() {
        // Returns a freshly deserialised list; changing it does not change what is stored.
        String listName = getSelectedListName();
        Map<String, ArrayList> lists = loadLists();
        return lists.get(listName);
    }

    public String getSelectedListName() {
        // Defaults to "_default" when no list has been selected.
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getString("selected_list", "_default");
    }

    public void removeFromSelected(String id) {
        // remove drops the first equal entry; the map is saved even when id was absent.
        String listName = getSelectedListName();
        Map<String, ArrayList> lists = loadLists();
        List list = lists.get(listName);
        list.remove(id);
        saveLists(lists);
    }
}
