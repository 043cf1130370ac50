/*
 * Checks that YNLog.ProdInfo writes its message to the Android log at INFO level under the tag
 * [YSONETWORK], reading it back through Robolectric's ShadowLog.
 */
package com.norderel.ysonetwork.NordeRel;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YNLogTest {
    @Test
    public void prodInfoWritesInfoToAndroidLog() {
        YNLog.ProdInfo("hello");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("[YSONETWORK]").get(0);
        assertEquals(Log.INFO, item.type);
        assertEquals("hello", item.msg);
    }
}
