/*
 * Drives the game end to end from one JUnit method under the Robolectric runner. A stub back end
 * is started first. A host app then launches rpg18Android, and the method exercises in turn the
 * game's static bridge calls, the push plugin, a server push, video playback and exit. Each stage
 * waits through host.step or host.await before it reads what the stage produced, and each later
 * stage builds on what the earlier ones set up.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import backend.StubBackend;

import com.elravik.framework.InterfacePush;
import com.elravik.framework.PluginWrapper;
import com.galmevan.rpg18Android;
import com.valnetec.push.service.DeviceInfo;

import host.Host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start (no test): the stub back end, then the host's part under Robolectric, the
 * game launched, and the engine's calls; it prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Started before anything else so that register and push requests have a server to reach.
        // The finally block stops it even when a stage throws.
        StubBackend backend = StubBackend.start();
        try {
            run(backend);
        } finally {
            backend.stop();
        }
    }

    private static void run(StubBackend backend) throws Exception {
        Host host = new Host();
        Host.Receiver receiver = new Host.Receiver();
        // Registered before the game and the plugin run, so every broadcast with this action lands
        // in receiver.calls, which the wait further down counts.
        host.app.registerReceiver(receiver, new IntentFilter("com.valnetec.push.service.action.RECEIVE"));

        ActivityController<rpg18Android> game = host.launch(rpg18Android.class, new Intent(Intent.ACTION_MAIN));
        print("GetOldUDID", new String(rpg18Android.GetOldUDID()));
        print("getUUID", new String(rpg18Android.getUUID()));
        print("getMacAddr", new String(rpg18Android.getMacAddr()));
        print("GetWriteablePath", rpg18Android.GetWriteablePath());
        // getDevice is reached through reflection, with setAccessible lifting the access check;
        // invoke(null) works because the method is static.
        Method getDevice = rpg18Android.class.getDeclaredMethod("getDevice");
        getDevice.setAccessible(true);
        print("getDevice", getDevice.invoke(null));
        print("rtnContext", rpg18Android.rtnContext());
        print("rtnActivity", rpg18Android.rtnActivity());

        rpg18Android.ASynBuy("Thank you for your purchase");
        rpg18Android.ASynBrowUrl("http://www.example/news");
        rpg18Android.showDialogFromPlugin("Notice", "Server maintenance at 3:00");
        rpg18Android.postInitChannelSdk();
        // The four calls above are followed by a step, and only then are the toast, browser
        // launches and dialog read.
        host.step();
        print("toast", ShadowToast.getTextOfLatestToast());
        print("browser", host.outsideActivities);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        print("dialog", shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());

        // initPlugin builds the class through its Context constructor with the context kept by
        // PluginWrapper.init, and yields null if that fails.
        InterfacePush push = (InterfacePush) PluginWrapper.initPlugin("com.elravik.framework.PushCoco");
        print("push plugin", push.getSDKVersion() + ", " + push.getPluginVersion());
        String device = DeviceInfo.getUniqueId(host.app);
        // Polls until the back end holds a register id for this device under app "rpg18"; the id
        // is then fetched again to print it.
        host.await(() -> backend.registerId(device, "rpg18") != null);
        print("register id", backend.registerId(device, "rpg18"));

        push.startPush();
        push.setTags(new ArrayList<>(Arrays.asList("warrior", "level10")));
        push.setAlias("hero");
        push.setAlias("bad alias");
        // Waits for at least four collected broadcasts, one count per push call made just above.
        host.await(() -> receiver.calls.size() >= 4);
        print("push callbacks", receiver.calls);

        // The top package is switched before the push is sent, so the push arrives while the
        // launcher is on top.
        host.setTopPackage("com.android.launcher");
        print("pushed to", backend.push("rpg18", "warrior", null, "", "Double drops tonight", null));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is read, once at least one exists.
        host.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        print("notification", notification.tickerText);
        // Sending the content intent stands in for a tap; the step afterwards lets the host open
        // what it targets.
        notification.contentIntent.send();
        host.step();
        print("click opened", host.activities.keySet());

        rpg18Android.playVideo();
        host.step();
        print("isPlaying", rpg18Android.isPlaying());
        rpg18Android.stopVideo();
        // Read right after stopVideo, with no step in between.
        print("isPlaying after stopVideo", rpg18Android.isPlaying());

        // Runs the activity through pause and resume before Exit; the wait that follows needs at
        // least one analytics upload at the back end.
        game.pause().resume();
        rpg18Android.Exit();
        host.await(() -> !backend.eventUploads().isEmpty());
        print("analytics uploads", backend.eventUploads().size());
        print("device uploads", backend.deviceUploads().size());
    }

    /**
     * Every line has the form "start: <what> = <value>", with the value turned into text by string
     * concatenation.
     */
    private static void print(String what, Object value) {
        System.out.println("start: " + what + " = " + value);
    }
}
