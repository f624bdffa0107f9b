/*
 * Sends events through ZenraVexManagement.LogEvent under Robolectric and checks the requests that
 * reach the TestHost's server. Ordinary events are gathered and posted together to
 * /device/log/batch. A session start name (match_start) goes alone to /device/log, and its reply
 * restarts recording. Each test gets a fresh host and management, and tearDown closes the host.
 */
package com.zenravex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.metrics.EventSender;
import app.metrics.TestHost;

import com.zenravex.core.ZenraVex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenraVexManagementTest {
    private TestHost host;
    private ZenraVexManagement management;

    @Before
    public void setUp() throws Exception {
        // The last argument, match_start, is the session start name that the second test logs.
        host = new TestHost(5, 60, 60, "E", "match_start");
        management = new ZenraVexManagement(host.activity, "dev1", "proj1", true, false, "https://policy.example/privacy");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void everyOverloadReachesTheServerInOneBatch() throws Exception {
        management.LogEvent("menu_open");
        management.LogEvent("coins", 5);
        management.LogEvent("speed", 1.5f);
        management.LogEvent("nick", "ace");
        management.LogEvent("shop", 7, 250);
        management.LogEvent("buy", 4, "gold");
        management.LogEvent("level_up", 6, 2.5f);
        management.LogEvent("tap", new int[]{1, 2, 3}, new String[]{"shoot", "hello"});

        // Waits up to ten seconds for the first batch; all eight events must arrive in that one
        // request.
        JSONObject batch = host.await("/device/log/batch", 1, 10000).get(0).json();
        assertEquals("dev1", batch.getString("developer"));
        JSONArray events = batch.getJSONArray("batch");
        String[] expected = {
                "menu_open {}", "coins {\"value\":5}", "speed {\"value\":1.5}", "nick {\"value\":\"ace\"}",
                "shop {\"price\":250}", "buy {\"currency\":\"gold\"}", "level_up {\"level\":2.5}",
                "tap {\"action\":\"shoot\",\"text\":\"hello\"}"};
        assertEquals(expected.length, events.length());
        for (int i = 0; i < expected.length; i++) {
            JSONObject event = events.getJSONObject(i);
            // Each expected string is the name, a space and the data object. The two-argument
            // forms keep only their second value: shop with 7 and 250 gives {"price":250}.
            assertEquals(expected[i], event.getString("name") + " " + event.getJSONObject("data"));
        }
        assertTrue(host.server.received("/device/log").isEmpty());
    }

    @Test
    public void sessionStartNameGoesOutAtOnceAndItsReplyStartsRecording() throws Exception {
        // Stops recording first, so recording being true afterwards can only come from the
        // match_start reply.
        ZenraVex.instance.recorder.abortRecording();
        assertFalse(ZenraVex.instance.recorder.recording);

        management.LogEvent("match_start", 9, "arena");

        JSONObject log = host.server.received("/device/log").get(0).json();
        assertEquals("match_start", log.getString("name"));
        assertEquals("arena", log.getJSONObject("data").getString("screenName"));
        // The match_start log adds a second session to the server's map, and the SDK's current
        // session id must be one of the two.
        assertEquals(2, host.server.sessions.size());
        assertTrue(host.server.sessions.containsKey(EventSender.sessionId));
        assertTrue(ZenraVex.instance.recorder.recording);
    }

    /** Live threads of the executors' default factory, which the SDK's timers take. */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-")).count();
    }

    @Test
    public void eventsBeforeCreationWaitAndShareOneTimerThreadWithTheBatch() throws Exception {
        long threads = timerThreads();
        // Events logged while creationStatus is 2 must wait; once it is 3, all five go out
        // together in one batch.
        ZenraVex.creationStatus = 2;
        for (int i = 0; i < 5; i++) management.LogEvent("early", i);
        ZenraVex.creationStatus = 3;

        assertEquals(5, host.await("/device/log/batch", 1, 10000).get(0).json().getJSONArray("batch").length());
        // The waiting events and the batch together may add at most one pool thread.
        assertTrue(timerThreads() <= threads + 1);
    }
}
