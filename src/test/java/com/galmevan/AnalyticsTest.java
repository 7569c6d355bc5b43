/*
 * Drives the app's analytics against a test back end and checks what reaches the server: the init
 * event, sessions, batching by count and by age on a mobile network, direct sending on Wi-Fi,
 * leftover event files, an outage and cached settings. The helpers read the uploads back as one
 * flat list of events and count the events still waiting in the files under joyCache/event.
 */
package com.galmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.base.net.http.CompressUtil;
import com.elravik.framework.PluginWrapper;
import com.valnetec.analyse.CCAnalyse2;
import com.valnetec.analyse.SettingManager;
import com.valnetec.analyse.UploadConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AnalyticsTest extends AppTest {

    /** The events that reached the server, each with the upload's app id and channel. */
    private List<JSONObject> uploaded() {
        List<JSONObject> events = new ArrayList<>();
        try {
            for (String body : backend.eventUploads()) {
                JSONObject upload = new JSONObject(body);
                JSONArray array = upload.getJSONArray("events");
                for (int i = 0; i < array.length(); i++) {
                    // Each event is changed in place to carry an app entry made of its upload's
                    // keys 7 and 9 joined by a slash, which the first test expects to read
                    // rpg18/official.
                    events.add(array.getJSONObject(i).put("app", upload.getString("7") + "/" + upload.getString("9")));
                }
            }
        } catch (JSONException e) {
            // JSON errors become unchecked, so the method can run inside the lambdas given to
            // host.await.
            throw new IllegalStateException(e);
        }
        return events;
    }

    private List<String> uploadedNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : uploaded()) {
            // optString gives an empty string for an event with no name, so the list keeps one
            // entry per uploaded event.
            names.add(event.optString("name"));
        }
        return names;
    }

    private boolean awaitUploads(int count) {
        // Counts events, not uploads: three events in a single upload already satisfy
        // awaitUploads(3).
        return host.await(() -> uploaded().size() >= count);
    }

    private static Map<String, Object> params(String msgId) {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", "rpg18");
        params.put("msgId", msgId);
        return params;
    }

    /** Starts analytics once the server has these settings, and waits until they are fetched. */
    private void start(int maxCount, String settings) {
        // maxCount is sent as a quoted string and settings is pasted into the analyse object as it
        // is, so it must begin with a comma; start(3, ",\"upload_interval\":\"1\"") serves
        // {"analyse":{"max_count":"3","upload_interval":"1"}}.
        backend.setSettings("rpg18", "{\"analyse\":{\"max_count\":\"" + maxCount + "\"" + settings + "}}");
        CCAnalyse2.init(host.app, "rpg18", "official");
        // A matching max count shows that the settings were fetched before the test sends any
        // event.
        assertTrue(host.await(() -> UploadConfig.getMaxCount() == maxCount));
    }

    private static int storedEvents(File dir) {
        int count = 0;
        // listFiles returns null for a missing folder, which counts as zero; every line of every
        // file is one stored event.
        for (File file : dir.listFiles() != null ? dir.listFiles() : new File[0]) {
            try {
                count += Files.readAllLines(file.toPath()).size();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    private File events(String priority) {
        // Init and events sent with true end up in h, events sent with false in l.
        return new File(host.app.getFilesDir(), "joyCache/event/" + priority);
    }

    @Test
    public void thePluginStartsAnalyticsAndTheGameTimesItsSession() throws Exception {
        // Launching the game and starting the plugin by its class name must start analytics by
        // itself, with no direct init call.
        ActivityController<rpg18Android> game = host.launch(rpg18Android.class, new Intent(Intent.ACTION_MAIN));
        PluginWrapper.initPlugin("com.elravik.framework.PushCoco");
        assertTrue(host.await(() -> uploadedNames().contains("init")));
        assertEquals("rpg18/official", uploaded().get(uploadedNames().indexOf("init")).getString("app"));

        // Pausing after 300 ms ends the session, and its reported duration must cover that wait.
        Thread.sleep(300);
        game.pause();
        assertTrue(host.await(() -> uploadedNames().contains("session")));
        assertTrue(uploaded().get(uploadedNames().indexOf("session")).getLong("duration") >= 300);
    }

    @Test
    public void eventsOnAMobileNetworkAreStoredAndSentByCountOrByAge() throws Exception {
        // On a mobile network with max_count 3, init plus one event stay on the device, and the
        // second event makes three and sends all of them in one upload.
        host.setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        start(3, ",\"upload_interval\":\"1\"");
        CCAnalyse2.onEvent("cc_push_receive_push", params("m1"), true);
        host.step();
        assertTrue(backend.eventUploads().isEmpty());
        CCAnalyse2.onEvent("cc_push_show_notification", params("m1"), true);
        assertTrue(awaitUploads(3));
        assertEquals("[init, cc_push_receive_push, cc_push_show_notification]", uploadedNames().toString());
        assertEquals("m1", uploaded().get(2).getJSONObject("params").getString("msgId"));

        // An event sent with false is stored in l; after 1.1 s, past the one-second
        // upload_interval, the next one sends both, which makes 5 events in 2 uploads.
        CCAnalyse2.onEvent("cc_push_service_oncreate", false);
        assertTrue(host.await(() -> storedEvents(events("l")) == 1));
        Thread.sleep(1100);
        CCAnalyse2.onEvent("cc_push_service_oncreate", false);
        assertTrue(awaitUploads(5));
        assertEquals(2, backend.eventUploads().size());
    }

    @Test
    public void onWifiEventsGoStraightToTheServer() throws Exception {
        // Although max_count is 20, on Wi-Fi init and the click arrive as two separate uploads.
        start(20, "");
        CCAnalyse2.onEvent("cc_push_notification_onclick", params("m2"), true);
        assertTrue(awaitUploads(2));
        assertEquals("[init, cc_push_notification_onclick]", uploadedNames().toString());
        assertEquals(2, backend.eventUploads().size());
    }

    @Test
    public void aSessionEndWithoutItsBeginIsDroppedAndALaterBeginRestartsIt() throws Exception {
        // The pause before any resume is dropped; the second resume starts the session again, so
        // the 300 ms after the first one is not counted and the session lasts under 300 ms.
        start(20, "");
        CCAnalyse2.onPause(null);
        CCAnalyse2.onResume(null);
        Thread.sleep(300);
        CCAnalyse2.onResume(null);
        CCAnalyse2.onPause(null);
        assertTrue(awaitUploads(2));
        // One more second passes to show that no further session event follows.
        host.advance(Duration.ofSeconds(1));
        assertEquals("[init, session]", uploadedNames().toString());
        assertTrue(uploaded().get(1).getLong("duration") < 300);
    }

    @Test
    public void leftoverFilesAreSentOrDiscardedOnInit() throws Exception {
        // File names in l are creation times in ms: the two-day-old file and the non-numeric one
        // are discarded and the minute-old one is sent; the h file named 5 is sent whatever its
        // name, and both folders end empty.
        long now = System.currentTimeMillis();
        String event = "{\"name\":\"%s\",\"timestamp\":1,\"duration\":0,\"params\":{}}\n";
        events("h").mkdirs();
        events("l").mkdirs();
        Files.write(new File(events("h"), "5").toPath(), String.format(event, "high").getBytes());
        Files.write(new File(events("l"), "" + (now - 2 * 86400_000L)).toPath(), String.format(event, "old").getBytes());
        Files.write(new File(events("l"), "" + (now - 60_000L)).toPath(), String.format(event, "young").getBytes());
        Files.write(new File(events("l"), "notatime").toPath(), String.format(event, "junk").getBytes());

        start(20, "");
        assertTrue(host.await(() -> uploadedNames().containsAll(List.of("high", "young", "init"))));
        assertTrue(host.await(() -> events("h").list().length == 0 && events("l").list().length == 0));
        assertFalse(uploadedNames().contains("old"));
        assertFalse(uploadedNames().contains("junk"));
    }

    @Test
    public void whileTheServerIsDownEventsAreStoredAndTheFileIsSentOnceItIsBack() throws Exception {
        // With event uploads failing and max_count 2, init and the push event reach the count and
        // are stored in h instead.
        backend.setEventsDown(true);
        start(2, "");
        CCAnalyse2.onEvent("cc_push_receive_push", params("m3"), true);
        assertTrue(host.await(() -> storedEvents(events("h")) == 2));
        assertTrue(backend.eventUploads().isEmpty());

        backend.setEventsDown(false);
        // Each poll moves the clock 30 s so a later send attempt comes due; both stored events
        // must then arrive, and the file must be removed.
        assertTrue(host.await(() -> {
            host.advance(Duration.ofSeconds(30));
            return uploaded().size() == 2;
        }));
        assertEquals("[init, cc_push_receive_push]", uploadedNames().toString());
        assertTrue(host.await(() -> events("h").list().length == 0));
    }

    @Test
    public void settingsAreFetchedCachedAndReadBackOnTheNextStart() throws Exception {
        start(5, ",\"discard_time\":\"1000\",\"upload_interval\":\"30\",\"sound\":\"true\",\"level\":\"high\"");
        assertEquals(1000, UploadConfig.getDiscardTime());
        assertEquals(30, UploadConfig.getUploadInterval());
        assertEquals("high", SettingManager.getInstance().getString("analyse", "level", null));
        // level holds the text high, so getInt returns its default 7 instead of a number.
        assertEquals(7, SettingManager.getInstance().getInt("analyse", "level", 7));
        assertTrue(SettingManager.getInstance().getBoolean("analyse", "sound", false));
        assertEquals("none", SettingManager.getInstance().getString("other", "level", "none"));
        // The settings are also written, compressed, to a cache file for each app id, which is
        // decompressed and read back here.
        File cache = new File(host.app.getFilesDir(), "joyCache/setting/rpg18/cache");
        assertTrue(host.await(() -> cache.exists()));
        assertEquals("30", new JSONObject(CompressUtil.decompress(Files.readAllBytes(cache.toPath())))
                .getJSONObject("analyse").getString("upload_interval"));

        // After a restart with no settings on the server, init must report max count 5 at once,
        // without waiting, so it reads the cache during init.
        restartProcess();
        backend.setSettings("rpg18", null);
        CCAnalyse2.init(host.app, "rpg18", "official");
        assertEquals(5, UploadConfig.getMaxCount());
    }
}
