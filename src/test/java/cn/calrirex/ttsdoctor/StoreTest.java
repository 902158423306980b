/*
 * Checks Store's settings and offline queue. It covers defaults on fresh data, values surviving a
 * second Store.init over the same preferences, and old voice names mapped on write. It also checks
 * that the queue keeps order, clears, and reads corrupt JSON as empty.
 */
package cn.calrirex.ttsdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5 and 6: settings and the offline queue, through the Store that HtyApp made ready. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test public void settingsPersistWithDefaultsAndFallbacks() {
        // Each test runs on fresh application data, so these are Store's defaults.
        assertEquals("", Store.token());
        assertEquals(Store.DEFAULT_API_BASE, Store.apiBase());
        assertTrue(Store.voiceOn());
        assertEquals("normal", Store.ttsVoice());
        assertEquals("{}", Store.settingsJson());
        assertEquals(0, Store.configVer());
        assertEquals("/dev/ttyS4", Store.serialPath());
        assertEquals(9600, Store.serialBaud());

        Store.token("t1"); Store.operator("张三"); Store.phone("13800000000");
        Store.apiBase("http://logs.test/api/"); Store.voiceOn(false); Store.ttsVoice("fast");
        Store.settingsJson("{\"vol\":5}"); Store.configVer(3); Store.serialPath("/dev/ttyS1"); Store.serialBaud(115200);
        // With no settings password saved, the effective password falls back to the phone number.
        assertEquals("13800000000", Store.settingsPwdEffective());
        Store.settingsPwd("8888");
        // Re-initialising reads everything back from the preferences, proving the writes were
        // stored and not only held in memory.
        Store.init(RuntimeEnvironment.getApplication());

        assertEquals("t1", Store.token());
        assertEquals("张三", Store.operator());
        assertEquals("8888", Store.settingsPwdEffective());
        assertEquals("http://logs.test/api/", Store.apiBase());
        assertFalse(Store.voiceOn());
        assertEquals("fast", Store.ttsVoice());
        assertEquals("{\"vol\":5}", Store.settingsJson());
        assertEquals(3, Store.configVer());
        assertEquals("/dev/ttyS1", Store.serialPath());
        assertEquals(115200, Store.serialBaud());
        // Old voice names are mapped on write: xiaoyan becomes normal and xiaofeng becomes slow.
        Store.ttsVoice("xiaoyan");
        assertEquals("normal", Store.ttsVoice());
        Store.ttsVoice("xiaofeng");
        assertEquals("slow", Store.ttsVoice());
    }

    @Test public void offlineQueueKeepsOrderClearsAndReadsBadJsonAsEmpty() throws Exception {
        assertEquals(0, Store.queue().length());
        Store.enqueue(new JSONObject().put("n", 1));
        Store.enqueue(new JSONObject().put("n", 2));
        Store.init(RuntimeEnvironment.getApplication());
        // After reloading, the queue keeps both entries in enqueue order.
        assertEquals("[{\"n\":1},{\"n\":2}]", Store.queue().toString());
        Store.clearQueue();
        assertEquals(0, Store.queue().length());

        // Writes an invalid value straight under the queue key of the hty_scale preferences;
        // commit saves it before Store reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("hty_scale", Context.MODE_PRIVATE)
            .edit().putString("queue", "{broken").commit();
        assertEquals(0, Store.queue().length());
        // Enqueueing after corrupt data starts a new array holding only the new entry.
        Store.enqueue(new JSONObject().put("n", 3));
        assertEquals("[{\"n\":3}]", Store.queue().toString());
    }
}
