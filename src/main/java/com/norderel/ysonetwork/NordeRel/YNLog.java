/*
 * Info, Warning and Error discard their messages; only ProdInfo writes to logcat, under the tag
 * [YSONETWORK].
 */
package com.norderel.ysonetwork.NordeRel;

import android.util.Log;

public class YNLog {
    public static void Info(String message) {
    }

    public static void Warning(String message) {
    }

    public static void Error(String message) {
    }

    public static void ProdInfo(String message) {
        Log.i("[YSONETWORK]", message);
    }
}
