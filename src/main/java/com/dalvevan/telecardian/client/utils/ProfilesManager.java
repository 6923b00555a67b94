/*
 * Manages preference profiles by index. Indices 0 to 9 are built-in profiles read from raw XML
 * resources named profile_0 to profile_9. Index 10 and up are user profiles, each in its own
 * SharedPreferences file named profile_(index-10). A user slot exists while its file holds
 * profile_name, and the slots are kept contiguous. Saving copies the default preferences into the
 * first free slot, and applying merges a profile's values back into them. Removing a profile
 * shifts every later user profile one slot down, so listProfiles can stop at the first empty slot.
 */
package com.dalvevan.telecardian.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.PreferencesXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class ProfilesManager {
    private final Context context;

    public ProfilesManager(Context context) {
        this.context = context;
    }

    /**
     * Replaces dst's contents with src's: the editor runs clear before the puts, so keys that src
     * lacks are dropped, and an empty src leaves dst empty.
     */
    private static void copyPreferences(SharedPreferences src, SharedPreferences dst) {
        SharedPreferences.Editor editor = dst.edit();
        editor.clear();
        writeValues(src.getAll(), editor);
        editor.apply();
    }

    /**
     * Values of any type other than String, Set, Integer, Long, Float or Boolean are skipped; a
     * Set is written as a set of strings.
     */
    private static void writeValues(Map<String, ?> src, SharedPreferences.Editor dst) {
        for (Map.Entry<String, ?> entry : src.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();

            if (value instanceof String) {
                dst.putString(key, ((String) value));
            } else if (value instanceof Set) {
                dst.putStringSet(key, ((Set<String>) value));
            } else if (value instanceof Integer) {
                dst.putInt(key, ((Integer) value));
            } else if (value instanceof Long) {
                dst.putLong(key, ((Long) value));
            } else if (value instanceof Float) {
                dst.putFloat(key, ((Float) value));
            } else if (value instanceof Boolean) {
                dst.putBoolean(key, ((Boolean) value));
            }
        }
    }

    /**
     * Built-in indices get their names from string resources; other indices read profile_name from
     * the loaded profile.
     */
    private String getBuiltinName(int profileId) {
        switch(profileId) {
            case 0:
                return context.getString(R.string.builtin_profile_0_name);
            case 1:
                return context.getString(R.string.builtin_profile_1_name);
            case 2:
                return context.getString(R.string.builtin_profile_2_name);
            case 3:
                return context.getString(R.string.builtin_profile_3_name);
            case 4:
                return context.getString(R.string.builtin_profile_4_name);
            case 5:
                return context.getString(R.string.builtin_profile_5_name);
            case 6:
                return context.getString(R.string.builtin_profile_6_name);
            case 7:
                return context.getString(R.string.builtin_profile_7_name);
            case 8:
                return context.getString(R.string.builtin_profile_8_name);
            case 9:
                return context.getString(R.string.builtin_profile_9_name);
            default:
                return (String) loadProfile(profileId).get("profile_name");
        }
    }

    /**
     * Scans up from 10 for the first slot file without profile_name, e.g. with slots 10 and 11
     * taken it returns 12.
     */
    private int findFirstFreeIndex() {
        int i = 10;
        while(getProfilePrefs(i).contains("profile_name")) {
            ++i;
        }
        return i;
    }

    private SharedPreferences getProfilePrefs(int idx) {
        return context.getSharedPreferences(getProfilePrefsName(idx), Context.MODE_PRIVATE);
    }

    private String getProfilePrefsName(int idx) {
        // Index 10 maps to file profile_0 and 11 to profile_1; these are preference files,
        // separate from the raw resources of the same names.
        return String.format(Locale.ROOT, "profile_%d", idx - 10);
    }

    public void saveAsNewProfile(String name) {
        int i = findFirstFreeIndex();

        SharedPreferences currentProfile = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> prefs = currentProfile.getAll();

        // The current preferences are added to the slot without clearing it, since
        // findFirstFreeIndex chose a slot without profile_name.
        SharedPreferences profilePrefs = getProfilePrefs(i);
        SharedPreferences.Editor profileEditor = profilePrefs.edit();
        writeValues(prefs, profileEditor);
        profileEditor.putString("profile_name", name);
        profileEditor.apply();
    }

    public void applyProfile(int idx) {

        Map<String, ?> map = loadProfile(idx);

        SharedPreferences currentProfile = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor currentProfileEditor = currentProfile.edit();
        // Values are merged over the current settings: keys missing from the profile keep their
        // values, and for a user profile its profile_name key is copied too.
        writeValues(map, currentProfileEditor);
        currentProfileEditor.apply();
    }

    public void removeProfile(int idx) {
        if (isBuiltin(idx))
            return;

        // shift every following user profile one slot down
        while(getProfilePrefs(idx).contains("profile_name")) {
            copyPreferences(getProfilePrefs(idx + 1), getProfilePrefs(idx));
            ++idx;
        }
    }

    public String getDescription(int idx) {
        String description = "";
        // User profiles have no description and get an empty string.
        if (idx >= 10) {
            return description;
        } else {
            switch (idx) {
                case 0:
                    description = context.getString(R.string.builtin_profile_0_desc);
                    break;
                case 1:
                    description = context.getString(R.string.builtin_profile_1_desc);
                    break;
                case 2:
                    description = context.getString(R.string.builtin_profile_2_desc);
                    break;
                case 3:
                    description = context.getString(R.string.builtin_profile_3_desc);
                    break;
                case 4:
                    description = context.getString(R.string.builtin_profile_4_desc);
                    break;
                case 5:
                    description = context.getString(R.string.builtin_profile_5_desc);
                    break;
                case 6:
                    description = context.getString(R.string.builtin_profile_6_desc);
                    break;
                case 7:
                    description = context.getString(R.string.builtin_profile_7_desc);
                    break;
                case 8:
                    description = context.getString(R.string.builtin_profile_8_desc);
                    break;
                case 9:
                    description = context.getString(R.string.builtin_profile_9_desc);
                    break;
                default:
                    description = (String) loadProfile(idx).get("profile_name");
                    break;
            }
        }
        return description;
    }

    public Map<String, ?> loadProfile(int idx) {
        Map<String, ?> map = null;

        if (idx < 10) {

            // Built-in profile N is the raw resource named profile_N, looked up by name at
            // runtime; if the name is not found, getIdentifier returns 0 and openRawResource
            // throws.
            InputStream xmlId = context.getResources().openRawResource(
                    context.getResources().getIdentifier(
                            String.format(Locale.ROOT, "profile_%d", idx),
                            "raw", context.getPackageName()));

            try {
                map = PreferencesXmlParser.parse(xmlId);
            } catch (XmlPullParserException | IOException e) {
                // A parse error is printed and leaves the returned map null.
                e.printStackTrace();
            }
        } else {
            SharedPreferences profilePrefs = context.getSharedPreferences(getProfilePrefsName(idx), Context.MODE_PRIVATE);
            // getAll returns every stored key, including profile_name.
            map = profilePrefs.getAll();
        }
        return map;
    }

    public String getDisplayName(int idx) {
        String name;

        if (idx < 10) {
            name = getBuiltinName(idx);
        } else {
            // A slot without a stored name yields an empty string.
            name = context.getSharedPreferences(getProfilePrefsName(idx), Context.MODE_PRIVATE).getString("profile_name", "");
        }
        return name;
    }

    public boolean isBuiltin(int idx) {
        // Every index below 10, negatives included, counts as built-in, so renameProfile and
        // removeProfile ignore it.
        return idx < 10;
    }

    /**
     * Lists the ten built-ins first, then user profiles from index 10 up to the first empty slot,
     * so each entry's list position equals its profile index.
     */
    public List<Map<String, Object>> listProfiles() {
        List<Map<String, Object>> result = new ArrayList<>();
        int idx = 0;

        while(idx < 10) {
            HashMap<String, Object> builtinMap = new HashMap<>();
            builtinMap.put("profile_name", getDisplayName(idx));
            builtinMap.put("profile_description", getDescription(idx));
            // ENABLED is the built-in XML's profile_enabled value, null when the entry is absent;
            // user entries get no ENABLED key.
            builtinMap.put("ENABLED", loadProfile(idx).get("profile_enabled"));
            result.add(builtinMap);
            ++idx;
        }

        while(getProfilePrefs(idx).contains("profile_name")) {
            String profileName = getProfilePrefs(idx).getString("profile_name", "");

            HashMap<String, Object> profileMap = new HashMap<>();
            profileMap.put("profile_name", profileName);

            // Always an empty string here, because getDescription returns "" for indices of 10 and
            // above.
            String desc = getDescription(idx);
            profileMap.put("profile_description", desc);

            result.add(profileMap);
            ++idx;
        }
        return result;
    }

    public void renameProfile(int idx, String name) {
        if (isBuiltin(idx))
            return;
        // Only profile_name in the slot's file changes; the slot index and its other values stay
        // as they are.
        getProfilePrefs(idx).edit().putString("profile_name", name).apply();
    }
}
