/*
 * Converts org.json trees into plain Java maps and lists, and normalizes maps for the SDK by
 * turning timestamp strings into Dates and lists into typed arrays. The two JSON converters call
 * each other for nested objects and arrays. validateMap then uses the three list helpers to choose
 * between String[], Number[] and Object[]. Failures are reported to Insider.Instance.putException
 * instead of being thrown.
 */
package com.pelteno.insiderhybrid;

import com.pelteno.insider.Insider;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsiderHybridUtils {

    public static ArrayList<Object> convertJSONArrayToArrayList(JSONArray jsonArray) {
        try {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Object item = jsonArray.get(i);
                // Boolean, Integer, Double and String values pass through. Any other JSON value,
                // such as a Long or JSONObject.NULL, is stored as its String.valueOf text, so a
                // JSON null becomes the string "null".
                if (item instanceof JSONObject) {
                    list.add(convertJSONObjectToMap((JSONObject) item));
                } else if (item instanceof JSONArray) {
                    list.add(convertJSONArrayToArrayList((JSONArray) item));
                } else if (item instanceof Boolean) {
                    list.add(item);
                } else if (item instanceof Integer) {
                    list.add(item);
                } else if (item instanceof Double) {
                    list.add(item);
                } else if (item instanceof String) {
                    list.add(item);
                } else {
                    list.add(String.valueOf(item));
                }
            }
            return list;
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
        // Any exception gives null, not a partial list, and a recursive caller then stores null
        // for that element.
        return null;

    }

    public static HashMap<String, Object> convertJSONObjectToMap(JSONObject jsonObject) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                // Values follow the same type rules as in convertJSONArrayToArrayList.
                Object value = jsonObject.get(key);
                if (value instanceof JSONObject) {
                    map.put(key, convertJSONObjectToMap((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    map.put(key, convertJSONArrayToArrayList((JSONArray) value));
                } else if (value instanceof Boolean) {
                    map.put(key, value);
                } else if (value instanceof Integer) {
                    map.put(key, value);
                } else if (value instanceof Double) {
                    map.put(key, value);
                } else if (value instanceof String) {
                    map.put(key, value);
                } else {
                    map.put(key, String.valueOf(value));
                }
            }
            return map;
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
        return null;
    }

    public static <T> boolean isConvertibleToArray(List<?> list, Class<T> type) {
        // Nulls count as matching, and an empty list matches any type, so validateMap turns an
        // empty or all-null list into a String[].
        return list.stream().allMatch(item -> item == null || type.isInstance(item));
    }

    public static Number[] toNumberArray(List<?> list) {
        // Nulls and non-numbers are filtered out, so the result can be shorter than the list; for
        // example, [1, null, 2.5] gives a two-element Number[].
        return list.stream()
                .filter(item -> item instanceof Number)
                .map(item -> (Number) item)
                .toArray(Number[]::new);
    }

    public static String[] toStringArray(List<?> list) {
        return list.stream()
                .filter(item -> item instanceof String)
                .map(item -> (String) item)
                .toArray(String[]::new);
    }

    // Strings that parse as UTC timestamps become Dates, lists become typed arrays.
    public static HashMap<String, Object> validateMap(Map<String, Object> map) {
        // A fresh formatter is built on each call, so parsing here never touches the shared static
        // formatter in InsiderHybrid. Locale.US keeps the parsing independent of the device
        // locale.
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        HashMap<String, Object> newMap = new HashMap<>();
        try {
            for (String key : map.keySet()) {
                final Object value = map.get(key);
                // A null value throws here. The outer catch reports it, which ends the loop and
                // returns only the entries copied so far.
                switch (value.getClass().getSimpleName()) {
                    case "String":
                        try {
                            // DateFormat.parse reads from the start of the string, so a matching
                            // prefix followed by extra text also becomes a Date, while strings
                            // that don't match are kept as they are.
                            newMap.put(key, dateFormatter.parse(value.toString()));
                        } catch (ParseException ex) {
                            newMap.put(key, value);
                        } catch (Exception exception) {
                            // Any other failure drops the entry instead of copying the string.
                            break;
                        }
                        break;
                    case "ArrayList":
                        ArrayList<Object> objectList = (ArrayList<Object>) value;
                        // String is tested before Number, so only lists that mix types, or that
                        // hold items that are neither String nor Number, end up as Object[], with
                        // their nulls kept.
                        if (isConvertibleToArray(objectList, String.class)) {
                            newMap.put(key, toStringArray(objectList));
                        } else if (isConvertibleToArray(objectList, Number.class)) {
                            newMap.put(key, toNumberArray(objectList));
                        } else {
                            newMap.put(key, objectList.toArray());
                        }
                        break;
                    default:
                        // Other values, including nested maps and numbers, are copied unchanged.
                        newMap.put(key, value);
                }
            }
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
        return newMap;
    }
}
