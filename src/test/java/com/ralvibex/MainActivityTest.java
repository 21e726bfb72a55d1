/*
 * Checks how the activity is wired at start. The page URL comes from the page_url string, a Chat
 * command asks for the microphone alone, a Store command replies with an empty list, and an
 * unknown command is declined.
 */
package com.ralvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theStartJoinsThePageToChatAndStore() throws Exception {
        Phone phone = new Phone();
        phone.settle();
        WebView webView = phone.activity.findViewById(R.id.webView);
        assertEquals(phone.activity.getString(R.string.page_url), shadowOf(webView).getLastLoadedUrl());

        // send returns true as soon as Chat takes the command, before the permission is answered.
        // With includeVideo false, only RECORD_AUDIO is requested.
        assertTrue(phone.send("requestRecordingPermission", "{\"includeVideo\":\"false\",\"callback\":\"1\"}"));
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions);

        assertTrue(phone.send("getUnfulfilledConsumables", "{\"callback\":\"2\"}"));
        // Store's reply is produced only when the queues are run, which is why there is a settle
        // before lastCall.
        phone.settle();
        assertEquals("_reply(2, [])", phone.lastCall());

        assertFalse(phone.send("unknownCommand", "{}"));
    }
}
