/*
 * Sorts JSONArray entries with a comparator built for one key. Each entry is compared as
 * lower-cased text, as an integer, or as a decimal where a comma is read as the decimal point.
 * sort() copies the entries into a list, sorts it with the comparator, and rebuilds a new
 * JSONArray, leaving the input array unchanged.
 */
package com.elnero.onespinnervar1.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    // type: 1 compares as text, 2 as integer (ties fall through to decimal), 3 as decimal
    public static Comparator getComparator(Context context, final String tagJSON, final int type) {
        return new Comparator() {
            public int compare(Object a, Object b) {
                try {
                    JSONObject objectA = (JSONObject) a;
                    JSONObject objectB = (JSONObject) b;
                    String stringA;
                    String stringB;
                    String auxA;
                    String auxB;
                    int intA;
                    int intB;
                    double doubleA;
                    double doubleB;

                    switch (type) {
                        case 2:
                            intA = objectA.getInt(tagJSON);
                            intB = objectB.getInt(tagJSON);
                            if (intA > intB)
                                return +1;
                            if (intA < intB)
                                return -1;
                        case 3:
                            // The comma is swapped for a dot before parsing, so "3,5" sorts as
                            // 3.5.
                            auxA = objectA.getString(tagJSON).replace(",", ".");
                            auxB = objectB.getString(tagJSON).replace(",", ".");
                            doubleA = Double.parseDouble(auxA);
                            doubleB = Double.parseDouble(auxB);

                            if (doubleA > doubleB) {
                                return +1;
                            } else if (doubleA < doubleB) {
                                return -1;
                            } else {
                                return 0;
                            }
                        case 1:
                            // A missing key compares as an empty string, so such entries sort
                            // first.
                            stringA = objectA.optString(tagJSON, "").toLowerCase();
                            stringB = objectB.optString(tagJSON, "").toLowerCase();
                            return stringA.compareTo(stringB);
                    }
                } catch (Exception e) {
                    // A missing key, bad number or wrong element type shows a toast with the error
                    // and counts the pair as equal, so the sort carries on. Any other type value
                    // also returns 0.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return 0;
            }
        };

    }

    /**
     * Elements are taken with opt(), so null slots are passed to the comparator too.
     */
    public static JSONArray sort(JSONArray array, Comparator comp) {
        ArrayList mJsonValues = new ArrayList(array.length());

        for (int i = 0; i < array.length(); i++)
            mJsonValues.add(array.opt(i));

        Collections.sort(mJsonValues, comp);

        JSONArray json = new JSONArray();
        for (Object obj : mJsonValues)
            json.put(obj);

        return json;
    }
}
