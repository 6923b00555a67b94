/*
 * Walks the XML with a pull parser and rebuilds the typed values. Each element's tag gives the
 * type, its name attribute the key, and its value attribute or text the value. String elements
 * inside a set are gathered, and the set is stored when its end tag is reached.
 */
package com.dalvevan.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads a preferences file in the SharedPreferences XML form (a map of string, boolean, int,
 * long, float and set elements, each with a name) into a map.
 */
public final class PreferencesXmlParser {
    private PreferencesXmlParser() {
    }

    public static Map<String, ?> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);
        Map<String, Object> map = new HashMap<>();
        Set<String> set = null;
        String setName = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // This is checked before the START_TAG filter, because it is the only end tag the loop
            // acts on.
            if (event == XmlPullParser.END_TAG && "set".equals(parser.getName())) {
                map.put(setName, set);
                set = null;
            }
            if (event != XmlPullParser.START_TAG)
                continue;
            String tag = parser.getName(), name = parser.getAttributeValue(null, "name");
            String value = parser.getAttributeValue(null, "value");
            // Tags outside these cases, such as the root element, are ignored.
            switch (tag) {
                case "string":
                    // nextText leaves the parser on the string's end tag, so the loop's next()
                    // moves past it.
                    String text = parser.nextText();
                    if (set != null) set.add(text);
                    else map.put(name, text);
                    break;
                case "boolean": map.put(name, Boolean.parseBoolean(value)); break;
                // A missing or malformed value makes the int, long and float parse calls throw,
                // and the exception leaves parse.
                case "int": map.put(name, Integer.parseInt(value)); break;
                case "long": map.put(name, Long.parseLong(value)); break;
                case "float": map.put(name, Float.parseFloat(value)); break;
                case "set":
                    set = new HashSet<>();
                    setName = name;
                    break;
            }
        }
        return map;
    }
}
