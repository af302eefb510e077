/*
 * Stand-in (stubs/): the push service is not rebuilt. It gives this install a registration id,
 * made once and kept, never null.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    public static String getRegistrationID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        String id = sp.getString("registrationId", null);
        if (id == null) {
            // Made locally from a random UUID, not issued by any push service.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
            sp.edit().putString("registrationId", id).apply();
        }
        return id;
    }
}
