/*
 * Checks how the elder's actions are logged. Each action is queued, and the queue is uploaded in
 * batches of one hundred. Each action is also logged under the statistics tag. What has not been
 * sent is written to a file when the service stops. The test presses LEFT on the main screen until
 * the first upload appears. It then checks that upload's batch, logs out with the remote keys and
 * reads back the kept actions. These are a Java-serialized list of HandleLog in the app's files
 * folder.
 */
package com.belretro.yjxyuetv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belretro.yjxyuecore.bean.HandleLog;
import com.belretro.yjxyuetv.activity.LoginActivity;
import com.belretro.yjxyuetv.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

/** Job 22: the elder's actions are logged, counted, uploaded a hundred at a time, and the rest kept in a file. */
@RunWith(RobolectricTestRunner.class)
public class OperationLogTest {
    @Test
    public void aHundredActionsAreUploadedAndTheRestIsSavedWhenTheServiceStops() throws Exception {
        // Lower bound for the times of the uploaded actions.
        long started = System.currentTimeMillis();
        AppHost host = AppHost.launch(new File("target/screens/OperationLogTest"));
        assertNotNull(host.login("laowang", "wang2015"));
        // each key on the main screen logs a key press (a card moved, one more); LEFT goes to newer cards
        for (int i = 0; i < 150 && ServerCalls.of("elderdetailopelog").isEmpty(); i++) {
            host.key("LEFT");
            host.pump(20);
        }
        List<JSONObject> uploads = ServerCalls.of("elderdetailopelog");
        assertEquals(1, uploads.size());
        assertEquals("android", uploads.get(0).optString("platform"));
        // The logs parameter is itself a JSON string whose object holds the array under logs.
        JSONArray logs = new JSONObject(uploads.get(0).optString("logs")).getJSONArray("logs");
        assertEquals(100, logs.length());
        String events = logs.toString();
        for (String event : new String[] {"101", "1001", "310"}) { // login, key, card moved
            assertTrue(event, events.contains("\"eventId\":" + event + ","));
        }
        // The time of the last action in the batch; every kept action must be at or after it.
        long lastSent = logs.getJSONObject(99).getLong("opetime");
        assertTrue(logs.getJSONObject(0).getLong("opetime") >= started && lastSent <= System.currentTimeMillis());
        // A hundred or more statistics lines, one for each uploaded action at least.
        assertTrue("each action also went to statistics", ShadowLog.getLogsForTag("StatService").size() >= 100);

        // logout (MENU, settings, logout, confirm) stops the service: what was not sent is kept in its file
        for (String key : new String[] {"LEFT", "MENU", "RIGHT", "OK", "DOWN", "OK", "OK"}) {
            host.key(key);
            host.pump(300);
        }
        assertNotNull(host.waitFor(LoginActivity.class, 10000));
        // The file the stopping service writes the unsent actions to.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "handleLogs");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            @SuppressWarnings("unchecked")
            List<HandleLog> kept = (List<HandleLog>) in.readObject();
            // At least the logout's own key presses and the logout event remain unsent.
            assertTrue(kept.size() >= 4);
            for (HandleLog log : kept) {
                assertTrue(log.getOpetime() >= lastSent);
            }
            assertEquals(609, kept.get(kept.size() - 1).getEventId()); // the logout
        }
    }
}
