/*
 * Robolectric tests that start the game activity through the shared host and check what its static
 * entry points hand back to the engine. They cover ids built from the IMEI, MAC and software
 * version, a file on external storage holding the MAC, and storage and device queries. They also
 * cover requests posted to the UI thread, the opening video and lifecycle calls into the native
 * side. Native calls are checked as "libgame: ..." lines in the captured output out, and posted
 * work only runs once host.step() is called, so each test launches first, then acts, steps and
 * asserts. Static getters answer for the most recent launch.
 */
package com.galmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.VideoView;

import com.elravik.framework.InterfacePush;
import com.elravik.framework.PluginWrapper;

import host.Host;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

import org.cocos2dx.playvideo.VedioActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GameTest extends AppTest {

    /**
     * Starts another instance with a MAIN intent; tests call it again after changing the host, so
     * that startup re-runs against the new MAC or storage state.
     */
    private ActivityController<rpg18Android> launch() {
        return host.launch(rpg18Android.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Builds the expected 40-character id: three copies of pair, more copies while shorter than
     * 40, then cut to 40. For "1234512345", three copies give 30 characters and one more gives 40,
     * which stays whole. A pair longer than 13 characters reaches 40 with the first three copies
     * and is only cut.
     */
    private static String shaped(String pair) {
        String id = pair + pair + pair;
        while (id.length() < 40) {
            id += pair;
        }
        return id.substring(0, 40);
    }

    @Test
    public void launchBuildsTheIdsAndKeepsTheFirstMac() throws Exception {
        launch();
        assertEquals(shaped(Host.IMEI + Host.SOFTWARE_VERSION), new String(rpg18Android.GetOldUDID()));
        String uuid = shaped(Host.IMEI + Host.MAC);
        assertEquals(uuid, new String(rpg18Android.getUUID()));
        // The id file sits under rpg18/document on external storage and holds the MAC as plain
        // UTF-8 text.
        File arc = new File(Environment.getExternalStorageDirectory(), "rpg18/document/gamedata.arc");
        assertEquals(Host.MAC, new String(Files.readAllBytes(arc.toPath()), "UTF-8"));
        // The push plugin is looked up by class name and must implement InterfacePush.
        assertTrue(PluginWrapper.initPlugin("com.elravik.framework.PushCoco") instanceof InterfacePush);

        // A second launch with another MAC still gives the first MAC from both getUUID and
        // getMacAddr, so the value kept in the id file wins over the current one.
        host.setMac("02:00:5e:99:99:99");
        launch();
        assertEquals(uuid, new String(rpg18Android.getUUID()));
        assertEquals(Host.MAC, new String(rpg18Android.getMacAddr()));
    }

    @Test
    public void aShortImeiIsRepeatedToFortyCharsAndStandsInForAMissingMac() throws Exception {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With a five-character IMEI and no MAC, the IMEI takes the MAC's place. The UUID source
        // is then "1234512345", which shaped repeats four times to exactly 40 characters, and the
        // id file holds the IMEI.
        shadowOf(phone).setDeviceId("12345");
        host.setMac(null);
        launch();
        assertEquals(shaped("12345" + Host.SOFTWARE_VERSION), new String(rpg18Android.GetOldUDID()));
        assertEquals(shaped("1234512345"), new String(rpg18Android.getUUID()));
        File arc = new File(Environment.getExternalStorageDirectory(), "rpg18/document/gamedata.arc");
        assertEquals("12345", new String(Files.readAllBytes(arc.toPath()), "UTF-8"));
    }

    @Test
    public void engineQueriesAnswer() throws Exception {
        rpg18Android game = launch().get();
        assertEquals(Host.MAC, new String(rpg18Android.getMacAddr()));
        assertEquals(Environment.getExternalStorageDirectory() + "/rpg18", rpg18Android.GetWriteablePath());
        // getDevice is private and static, so it is made accessible and invoked with a null
        // receiver; name and localizedModel are expected to come back empty.
        Method getDevice = rpg18Android.class.getDeclaredMethod("getDevice");
        getDevice.setAccessible(true);
        WindowManager wm = (WindowManager) game.getSystemService(Context.WINDOW_SERVICE);
        assertEquals("&name=&model=" + Build.MODEL + "&localizedModel=&systemName=Android&systemVersion="
                + Build.VERSION.RELEASE + "&width=" + wm.getDefaultDisplay().getWidth() + "&height="
                + wm.getDefaultDisplay().getHeight(), getDevice.invoke(null));
        assertEquals(game, rpg18Android.rtnContext());
        assertEquals(game, rpg18Android.rtnActivity());

        // With external storage unmounted, the next launch is expected to fall back to the app's
        // internal files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        launch();
        assertEquals(host.app.getFilesDir() + "/rpg18", rpg18Android.GetWriteablePath());
    }

    @Test
    public void engineRequestsRunOnTheUiThread() throws Exception {
        launch();
        rpg18Android.ASynBrowUrl("http://www.example/news");
        rpg18Android.ASynBuy("Thank you");
        rpg18Android.showDialogFromPlugin("Notice", "Maintenance at 3:00");
        rpg18Android.postInitChannelSdk();
        // Nothing has run yet because all four requests were only posted; host.step() below runs
        // them.
        assertFalse(out.toString().contains("nativeInitChannelSdk"));
        host.step();

        // The browse request leaves the app as a VIEW intent, the first one recorded outside it.
        Intent view = host.outsideActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example/news", view.getDataString());
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle());
        assertEquals("Maintenance at 3:00", shadowOf(dialog).getMessage());
        assertTrue(out.toString().contains("libgame: nativeInitChannelSdk"));

        // Exit is expected to log nativeDestroy and nativeUnLoadPlugins on consecutive lines, in
        // that order.
        rpg18Android.Exit();
        assertTrue(out.toString().contains("libgame: nativeDestroy\nlibgame: nativeUnLoadPlugins"));
    }

    /**
     * playVideo only posts its work; the step runs it, after which the VedioActivity is the latest
     * controller of that class.
     */
    private VedioActivity play() {
        rpg18Android.playVideo();
        host.step();
        assertTrue(rpg18Android.isPlaying());
        return (VedioActivity) host.activities.get(VedioActivity.class).get();
    }

    @Test
    public void theOpeningVideoPlaysFullScreenUntilItIsEnded() {
        launch();
        // Pins the raw resource id, since the expected video URI below spells that number out.
        assertEquals(2130968577, R.raw.openning);
        VedioActivity video = play();
        VideoView view = video.findViewById(R.id.view3d);
        assertEquals("android.resource://com.galmevan/2130968577", shadowOf(view).getVideoURIString());
        assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Clicks the parent first and then the button; ending playback must both clear isPlaying
        // and finish the activity.
        video.findViewById(R.id.videoParent).performClick();
        video.findViewById(R.id.buttonDown).performClick();
        assertFalse(rpg18Android.isPlaying());
        assertTrue(video.isFinishing());

        // The button also stops playback when it is clicked on a fresh video without touching the
        // parent first.
        play().findViewById(R.id.buttonDown).performClick();
        assertFalse(rpg18Android.isPlaying());

        play();
        // stopVideo ends playback from outside the video activity.
        rpg18Android.stopVideo();
        assertFalse(rpg18Android.isPlaying());

        video = play();
        // Pausing the video activity also ends playback and finishes it.
        host.activities.get(VedioActivity.class).pause();
        assertFalse(rpg18Android.isPlaying());
        assertTrue(video.isFinishing());
    }

    @Test
    public void resumeAndPauseShowAndHideTheToolbarAndABackgroundStopPausesOnce() {
        ActivityController<rpg18Android> game = launch();
        // Drops the output of launching so the assertions see only the lifecycle calls.
        out.reset();
        game.pause();
        assertEquals("libgame: nativeHideToolBar\n", out.toString());
        game.resume();
        assertEquals("libgame: nativeHideToolBar\nlibgame: nativeShowToolBar\n", out.toString());

        // Reports the app's own process at background importance, so the next return from stop
        // counts as coming back from the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                host.app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        game.pause().stop();
        out.reset();
        game.restart().start().resume();
        // After that stop, the resume logs nativeShowToolBar followed by one nativePause.
        assertEquals("libgame: nativeShowToolBar\nlibgame: nativePause\n", out.toString());
        game.pause().resume();
        // Counts nativePause in all output since the reset. split with limit -1 keeps a trailing
        // empty part, so n occurrences give n+1 parts. The plain pause and resume must add none to
        // the one logged above.
        assertEquals(1, out.toString().split("nativePause", -1).length - 1);
    }
}
