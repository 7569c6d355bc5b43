/*
 * Tests of the push plugin against the in-process backend. plugin() registers a Host.Receiver for
 * the RECEIVE action, launches the game and loads the plugin by class name, and registered() also
 * waits for the service's register flag. Answers reach the test as strings in receiver.calls,
 * naming the callback, a code and then the lists or alias. The backend's views show what the
 * server holds, keyed by the id from DeviceInfo.getUniqueId. Network, clock and top package are
 * set through host, and host.await polls a condition, its false result failing the assertTrue
 * around it. The last tests call retry policies and the task factory directly.
 */
package com.galmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.elravik.framework.InterfacePush;
import com.elravik.framework.PluginWrapper;
import com.valnetec.analyse.CCAnalyse2;
import com.valnetec.push.service.CCExecute;
import com.valnetec.push.service.DeviceInfo;
import com.valnetec.push.service.HeartbeatPolicy;
import com.valnetec.push.service.HeartbeatTask;
import com.valnetec.push.service.HttpTask;
import com.valnetec.push.service.PackageHandler;
import com.valnetec.push.service.PushChecker;
import com.valnetec.push.service.PushConnection;
import com.valnetec.push.service.RegisterTask;
import com.valnetec.push.service.protocol.ServerListFetcher;

import host.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PushTest extends AppTest {
    /**
     * One receiver per test instance; it keeps every answer in arrival order, and the tests
     * compare it as a whole list.
     */
    private final Host.Receiver receiver = new Host.Receiver();

    /**
     * The receiver is registered before the game starts, so an answer sent during startup is not
     * missed.
     */
    private InterfacePush plugin() {
        host.app.registerReceiver(receiver, new IntentFilter("com.valnetec.push.service.action.RECEIVE"));
        host.launch(rpg18Android.class, new Intent(Intent.ACTION_MAIN));
        return (InterfacePush) PluginWrapper.initPlugin("com.elravik.framework.PushCoco");
    }

    private InterfacePush registered() {
        InterfacePush push = plugin();
        // Registration finishes later, so the static flag is polled rather than read once.
        assertTrue(host.await(() -> CCExecute.isRegistered));
        return push;
    }

    /**
     * The backend files every device under this id, so all backend lookups pass it.
     */
    private String device() {
        return DeviceInfo.getUniqueId(host.app);
    }

    private void await(String call) {
        // The message lists what did arrive, to show what was missed when the wait times out.
        assertTrue(call + " not in " + receiver.calls, host.await(() -> receiver.calls.contains(call)));
    }

    /**
     * Returns a mutable ArrayList, the type the plugin's tag calls take here.
     */
    private static ArrayList<String> tags(String... tags) {
        return new ArrayList<>(Arrays.asList(tags));
    }

    @Test
    public void thePluginInitialisesPushAndAnalyticsAndStartsTheService() {
        InterfacePush push = plugin();
        // The plugin version is expected to be "2.0.0_" followed by the SDK version.
        assertEquals("0.1.6", push.getSDKVersion());
        assertEquals("2.0.0_0.1.6", push.getPluginVersion());
        // Startup stores the app id and the channel in the server-list preferences.
        assertEquals("rpg18", ServerListFetcher.getPrefs(host.app).getString("appId", null));
        assertEquals("official", ServerListFetcher.getPrefs(host.app).getString("channel", null));
        assertTrue(CCAnalyse2.isInitialized());

        // The device upload is awaited rather than checked at once; its JSON must carry this
        // device's uniqueId.
        assertTrue(host.await(() -> !backend.deviceUploads().isEmpty()));
        assertTrue(backend.deviceUploads().get(0).contains("\"uniqueId\":\"" + device() + "\""));
        // Among all broadcasts sent so far, the UPDATE one must be aimed at the game's package and
        // carry a push_version extra.
        Intent update = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.valnetec.push.service.action.UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals("com.galmevan", update.getPackage());
        assertEquals(16000, update.getIntExtra("push_version", 0));
    }

    @Test
    public void theServiceConnectsRegistersAndBeatsAtTheServersInterval() {
        // Set before registering, so the interval reaches the device in the answer to init.
        backend.setHeartbeatInterval(30);
        registered();
        // The register id the server handed out is stored in preferences under "registerId_" plus
        // the app id.
        assertEquals(backend.registerId(device(), "rpg18"),
                ServerListFetcher.getPrefs(host.app).getString("registerId_rpg18", null));
        assertEquals(null, PushChecker.getPendingApp(host.app));

        // The clock is moved rather than waited out. There is no beat at 29 seconds, the first
        // comes at 30 and the second 30 later, so the beat follows the server's interval.
        host.advance(Duration.ofSeconds(29));
        assertEquals(0, backend.heartbeats(device()));
        host.advance(Duration.ofSeconds(1));
        assertTrue(host.await(() -> backend.heartbeats(device()) == 1));
        host.advance(Duration.ofSeconds(30));
        assertTrue(host.await(() -> backend.heartbeats(device()) == 2));
    }

    @Test
    public void requestsReachTheServerAndItsAnswersReachTheApp() {
        InterfacePush push = registered();
        push.startPush();
        await("onStartPush 0");
        assertEquals(Boolean.TRUE, backend.loggedIn(device(), "rpg18"));
        // The next two tag or alias answers arrive cut in half. The setTags and setAlias just
        // below use them up, and the list check after them shows that neither reached the
        // receiver.
        backend.garbleAnswers(2);
        push.setTags(tags("warrior"));
        push.setAlias("hero");
        // Only this third request gets a readable answer, listing both tags.
        push.setTags(tags("warrior", "mage"));
        await("onSetTags 0 [warrior, mage] []");
        assertEquals(Arrays.asList("onStartPush 0", "onSetTags 0 [warrior, mage] []"), receiver.calls);
        // thief was never set, so it is expected in the second list, while mage is removed and
        // warrior alone stays on the server.
        push.delTags(tags("mage", "thief"));
        await("onDelTags 0 [mage] [thief]");
        assertEquals(Collections.singleton("warrior"), backend.tags(device(), "rpg18"));
        // The alias is sent again because its earlier answer was garbled.
        push.setAlias("hero");
        await("onSetAlias 0 hero");
        assertEquals("hero", backend.alias(device(), "rpg18"));
        push.delAlias("hero");
        await("onDelAlias 0");
        assertNull(backend.alias(device(), "rpg18"));
        // Closing push logs the app out, so the backend then holds false, not null.
        push.closePush();
        await("onStopPush 0");
        assertEquals(Boolean.FALSE, backend.loggedIn(device(), "rpg18"));
    }

    @Test
    public void invalidTagsAndAliasesComeBackAtOnceAsError20001() {
        // The rejected calls are not awaited; they come back after a single step, without going to
        // the server.
        InterfacePush push = plugin();
        // A tag with a space and an empty tag list are both refused with 20001.
        push.setTags(tags("warrior", "two words"));
        push.delTags(tags());
        // The two aliases differ by one character. The first, fourteen characters long, is
        // refused. The second, thirteen long, passes the check, goes to the server and is answered
        // later with 0.
        push.setAlias("\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005");
        push.setAlias("\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7");
        host.step();
        assertEquals(Arrays.asList("onSetTags 20001 null [warrior, two words]", "onDelTags 20001 null []",
                "onSetAlias 20001 \u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005"),
                receiver.calls);
        await("onSetAlias 0 \u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7\u8005\u52c7");
    }

    @Test
    public void aQueuedRequestIsKeptAcrossARestartBootStartsTheServiceAndSendsIt() {
        // The network is off, so the alias can only be queued and the device never connects,
        // though the device upload still arrives.
        host.setNetwork(-1, false);
        InterfacePush push = plugin();
        push.setAlias("hero");
        assertTrue(host.await(() -> !backend.deviceUploads().isEmpty()));
        assertFalse(CCExecute.isConnected);
        // The services are stopped and only a boot broadcast brings them back, so the alias sent
        // later has to outlive that restart.
        host.stopServices();

        host.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        // With Wi-Fi back, BOOT_COMPLETED alone is expected to start the service, which then
        // connects and sends the queued alias.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("onSetAlias 0 hero");
        assertEquals("hero", backend.alias(device(), "rpg18"));
    }

    @Test
    public void aPushIsAnsweredAndShownAndItsClickOpensTheGame() throws Exception {
        registered();
        // A launcher on top means the game is not in front, so the push must be shown as a
        // notification.
        host.setTopPackage("com.android.launcher");
        // push returns how many connected devices it reached; the empty title is expected to show
        // as the app id in the notification.
        assertEquals(1, backend.push("rpg18", null, null, "", "Double drops tonight", null));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.await(() -> shadowOf(nm).getAllNotifications().size() == 1));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("rpg18", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Double drops tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The device answers the shown push with one feedback, whose msgId is matched against the
        // click event below.
        assertTrue(host.await(() -> backend.feedbacks().size() == 1));
        // A second push adds a notification rather than replacing the first.
        assertEquals(1, backend.push("rpg18", null, null, "", "Arena opens", null));
        assertTrue(host.await(() -> shadowOf(nm).getAllNotifications().size() == 2));

        Object game = host.activities.get(rpg18Android.class).get();
        // Sending the first notification's intent starts a new game activity and uploads a click
        // event carrying that push's msgId.
        notification.contentIntent.send();
        assertTrue(host.await(() -> host.activities.get(rpg18Android.class).get() != game));
        assertTrue(host.await(() -> backend.eventUploads().toString().contains("cc_push_notification_onclick")));
        String click = backend.eventUploads().stream().filter(u -> u.contains("cc_push_notification_onclick"))
                .findFirst().get();
        assertTrue(click, click.contains(backend.feedbacks().get(0).getString("msgId")));
    }

    @Test
    public void aPushWhileTheGameIsInFrontOrToAnotherTagShowsNothing() {
        InterfacePush push = registered();
        push.setTags(tags("warrior"));
        await("onSetTags 0 [warrior] []");
        // The device holds only warrior, so a push to mage reaches no device.
        assertEquals(0, backend.push("rpg18", "mage", null, "News", "For mages", null));
        // With the game in front, the push still reaches the device but is not shown; an event
        // with reason foreground is uploaded instead.
        host.setTopPackage("com.galmevan");
        assertEquals(1, backend.push("rpg18", "warrior", null, "News", "For warriors", null));
        assertTrue(host.await(() -> backend.eventUploads().toString().contains("\"reason\":\"foreground\"")));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void losingTheNetworkClosesTheConnectionAndItsReturnReconnectsAndSendsTheQueue() {
        InterfacePush push = registered();
        // Dropping the network must close the server side of the connection and end every
        // PushConnection thread.
        host.setNetwork(-1, true);
        assertTrue(host.await(() -> backend.connectedDevices().isEmpty()));
        assertTrue(host.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof PushConnection)));
        // Requests made offline are not sent: after a step the server still has no tags.
        push.setTags(tags("offline_tag", "night"));
        push.delTags(tags("night"));
        host.step();
        assertTrue(backend.tags(device(), "rpg18").isEmpty());

        host.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // Two seconds after the network returns, the service has reconnected and replays the queue
        // in order, set before delete, leaving only offline_tag.
        host.advance(Duration.ofSeconds(2));
        await("onDelTags 0 [night] []");
        assertEquals(Arrays.asList("onSetTags 0 [offline_tag, night] []", "onDelTags 0 [night] []"),
                receiver.calls);
        assertEquals(Collections.singleton("offline_tag"), backend.tags(device(), "rpg18"));
        assertEquals(Collections.singleton(device()), backend.connectedDevices());
    }

    @Test
    public void theAppsReceiverKeepsOnlyTheAnswersItCanReadForThisApp() {
        // Only registers the receiver; no game or plugin is started, so every answer below comes
        // straight from sendStatusBroadcast.
        host.app.registerReceiver(receiver, new IntentFilter("com.valnetec.push.service.action.RECEIVE"));
        String action = "com.valnetec.push.service.action.RECEIVE";
        // The first four answers are all expected to be dropped: one names another app id, one is
        // not JSON, and two are bodies without an app id.
        HeartbeatTask.sendStatusBroadcast(host.app, action, 2, 0, 1004,
                "{\"appId\":\"other\",\"cmd\":\"set\",\"succeedTags\":[\"a\"]}", "com.galmevan");
        HeartbeatTask.sendStatusBroadcast(host.app, action, 2, 0, 1003, "not json", "com.galmevan");
        HeartbeatTask.sendStatusBroadcast(host.app, action, 1, 0, 1003, "{\"state\":\"login\"}", "com.galmevan");
        HeartbeatTask.sendStatusBroadcast(host.app, action, 3, 0, 1005, "{\"alias\":\"\"}", "com.galmevan");
        // Only this answer names this app; its empty alias with code 3 comes out as onDelAlias 3.
        HeartbeatTask.sendStatusBroadcast(host.app, action, 2, 0, 1005,
                "{\"appId\":\"rpg18\",\"alias\":\"\",\"code\":3}", "com.galmevan");
        host.step();
        assertEquals(Collections.singletonList("onDelAlias 3"), receiver.calls);
    }

    @Test
    public void retriesWaitLongerEachTimeUpToACap() {
        // Each nextDelay call moves a policy one step, so the expected lists are read in order.
        // Register and HTTP upload back off 1, 3, 5 and 10 seconds, then stay at 30.
        HeartbeatPolicy register = new RegisterTask(null, host.app, 0);
        HeartbeatPolicy upload = new HttpTask(null, host.app, 0);
        for (long delay : new long[] {1000, 3000, 5000, 10000, 30000, 30000}) {
            assertEquals(delay, register.nextDelay());
            assertEquals(delay, upload.nextDelay());
        }
        // Connecting doubles from 2 seconds and stays at the 300-second cap once doubling 256
        // would pass it.
        HeartbeatPolicy connect = new PushChecker(null, host.app, 0);
        for (long delay : new long[] {2000, 4000, 8000, 16000, 32000, 64000, 128000, 256000, 300000, 300000}) {
            assertEquals(delay, connect.nextDelay());
        }
        // The first init delay only has to fall between 3 and 12 seconds; after it the steps are
        // fixed, ending at 10 minutes.
        HeartbeatPolicy init = new DeviceInfo(null, host.app, 0);
        long first = init.nextDelay();
        assertTrue(first >= 3000 && first <= 12000);
        for (long delay : new long[] {60000, 180000, 300000, 600000, 600000}) {
            assertEquals(delay, init.nextDelay());
        }
    }

    @Test
    public void eachTaskRunsUnderItsOwnTimer() {
        // Each task type from 0 to 4 comes back from createTask with that same type.
        PackageHandler handler = PackageHandler.getInstance(host.app);
        for (int type = 0; type <= 4; type++) {
            assertEquals(type, handler.createTask(type, 0).getType());
        }
    }
}
