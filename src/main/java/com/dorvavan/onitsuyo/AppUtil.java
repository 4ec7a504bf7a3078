/*
 * Static helpers for an Android app: a cached check of the debuggable flag, a check of whether a
 * secure lock screen is set, a string kept in private shared preferences, and a pair of methods
 * that turn a Serializable object into a URL-encoded string and back. The serialize and
 * deSerialization methods must be used as a pair, since each undoes the other's encoding steps in
 * reverse order.
 */
package com.dorvavan.onitsuyo;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

public class AppUtil {

    /**
     * -1 means not yet computed, 1 debuggable and 0 not; the value is worked out once per process
     * and reused, so the context passed on later calls is not consulted.
     */
    private static int sIsDebugMode = -1;

    /**
     * Check whether the application is in debug mode
     *
     * @param context Manifest file if is debug mode, the application will have a
     *                flags = flags | 2.
     * @return Debug mode or not.
     */
    public static boolean isDebugMode(Context context) {
        if (sIsDebugMode == -1) {
            // A null ApplicationInfo counts as not debuggable.
            sIsDebugMode = ((context.getApplicationInfo() != null)
                    && ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0))
                    ? 1
                    : 0;
        }

        return (sIsDebugMode == 1);
    }

    /**
     * @param context
     * @return true 设置密码 false  没有设置密码
     */
    @SuppressLint("NewApi")
    public static boolean checkPasswordToUnLock(Context context) {

        // From API 16 the public KeyguardManager answers; older versions fall back to reflection
        // on a framework class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return km.isKeyguardSecure();
        } else {
            return isSecured(context);
        }
    }

    /**
     * Check is lockerscreen set
     *
     * @param context
     * @return
     */
    private static boolean isSecured(Context context) {

        boolean secured = false;
        try {
            @SuppressWarnings("rawtypes")
            Class lockPatternUtilsClass = null;
            try {
                // If the class cannot be loaded, the device is reported as unsecured.
                lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
            } catch (Exception e) {
                return false;
            }
            Object lockPatternUtils = lockPatternUtilsClass.getConstructor(Context.class).newInstance(context.getApplicationContext());
            Method method = lockPatternUtilsClass.getMethod("isSecure");
            // Any failure in constructing or invoking lands in the outer catch and leaves secured
            // false.
            secured = (Boolean) method.invoke(lockPatternUtils);
        } catch (Exception e) {

        }
        return secured;
    }


    public static void saveFirebaseUser(String user, Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences("mFirebaseUser",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", user);
        // commit writes synchronously; its boolean result is discarded.
        editor.commit();
    }

    public static String getFirebaseUser(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences("mFirebaseUser",
                Context.MODE_PRIVATE);
        // Returns an empty string when nothing has been saved.
        return preferences.getString("user", "");
    }


    public static String serialize(Object object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        // ISO-8859-1 maps every byte 0 to 255 to exactly one char, so the bytes survive as a
        // String; URL-encoding then keeps the result to printable ASCII, e.g. byte 0xAC becomes
        // char U+00AC and then %C2%AC.
        String str = baos.toString("ISO-8859-1");
        str = java.net.URLEncoder.encode(str, "UTF-8");
        oos.close();
        baos.close();
        return str;
    }

    public static Object deSerialization(String str) throws IOException, ClassNotFoundException {
        // Reverses serialize: URL-decoding restores the one-char-per-byte string, and ISO-8859-1
        // turns each char back into its byte for ObjectInputStream.
        str = java.net.URLDecoder.decode(str, "UTF-8");
        ByteArrayInputStream bais = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object object = ois.readObject();
        ois.close();
        bais.close();
        return object;
    }

}
