/*
 * Stand-in for the UTDID device-id library, which no registry here serves. It has just the two
 * members DeviceInfo.getUtdid calls: a random id is made once and kept in the context's
 * SharedPreferences, so the same device gives the same id.
 */
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UTUtdid {
    private final SharedPreferences prefs;

    private UTUtdid(Context context) {
        prefs = context.getSharedPreferences("utdid", Context.MODE_PRIVATE);
    }

    public static UTUtdid instance(Context context) {
        return new UTUtdid(context);
    }

    public String getValue() {
        String value = prefs.getString("utdid", null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("utdid", value).commit();
        }
        return value;
    }
}
