/*
 * Loads lock screens from lock style archives the way the keyguard does and checks drawing,
 * unlocking by sliders, battery categories and frame rates, and carrier text from the built-in
 * telephony updater versus the keyguard's onRefreshCarrierInfo. Host records what the lock screen
 * asks of its host. load writes the archive into a theme folder, points ThemeConstants there,
 * resets ThemeResources, and builds a LockScreenRoot from a ScreenContext, resource manager and
 * element factory; a FancyLockScreenView then hosts the root. draw measures and lays out the view
 * before drawing, and touch sends single events at given points. Static switches, such as the
 * built-in updater flag and the wallpaper cover colour, are restored in finally blocks.
 */
package app.aliyun.v3.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.IUserManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

import app.aliyun.aml.RendererController;
import app.aliyun.aml.ResourceManager;
import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.data.TelephonyVariableUpdater;
import app.aliyun.aml.data.Variables;
import app.aliyun.aml.util.TestArchives;
import app.aliyun.content.res.ThemeConstants;
import app.aliyun.content.res.ThemeResources;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what the lock screen asks of its host. */
    public static class Host implements LockScreenRoot.UnlockerCallback {
        /**
         * Unlock intents in order; snaps holds the snap target passed with each, at the same
         * index.
         */
        public final ArrayList<Intent> intents = new ArrayList<Intent>();
        public final ArrayList<Integer> snaps = new ArrayList<Integer>();
        public int pokes;
        public int haptics;
        /**
         * Returned by isSecure(); a secure keyguard shows the wallpaper as its screenshot image.
         */
        public boolean secure;

        public void unlocked(Intent i, int snap) { intents.add(i); snaps.add(snap); }
        public boolean isSecure() { return secure; }
        public boolean isSoundEnable() { return false; }
        public void haptic(int effectId) { haptics++; }
        public void pokeWakelock() { pokes++; }
        public void pokeWakelock(int duration) { pokes++; }
    }

    /**
     * Writes a lock style archive (entries under advance/, name then content) in a theme folder,
     * makes it the current theme's, and loads a lock screen from it the way the keyguard does.
     */
    public static LockScreenRoot load(File theme, Host host, String... entries) throws Exception {
        theme.mkdirs();
        // The array is cloned so the caller's array keeps its names; even indexes are entry names,
        // odd ones their contents.
        String[] advance = entries.clone();
        for (int i = 0; i < advance.length; i += 2) {
            advance[i] = "advance/" + advance[i];
        }
        // The cast passes the array as the varargs array itself, not as one element.
        TestArchives.zip(new File(theme, "lockstyle"), (Object[]) advance);
        ThemeConstants.setThemeDirectory(theme.getPath());
        // The reset comes after the directory change so root.load() reads this archive.
        ThemeResources.reset();
        Context c = RuntimeEnvironment.getApplication();
        LockScreenRoot root = new LockScreenRoot(new ScreenContext(c,
                new ResourceManager(new LockScreenResourceLoader()), new LockScreenElementFactory()));
        root.setUnlockerCallback(host);
        root.load();
        return root;
    }

    public static Bitmap draw(View v) {
        // With UNSPECIFIED specs the view picks its own size, which then sizes the bitmap.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The event comes from MotionEvent's pool, so it is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void showsLockStyle() throws Exception {
        // A small white lock wallpaper: filled to the screen and, with cover, tinted blue.
        tmp.getRoot().mkdirs();
        // A 32 x 47 white PNG becomes the lock wallpaper, drawn filled to the screen.
        Files.write(new File(tmp.getRoot(), "lockwallpaper").toPath(),
                TestArchives.png(32, 47, Color.WHITE));
        // The user service gives the same white picture as the user's icon.
        final ParcelFileDescriptor icon = ParcelFileDescriptor.open(new File(tmp.getRoot(), "lockwallpaper"),
                ParcelFileDescriptor.MODE_READ_ONLY);
        // The user service hands out the same white file as the user's icon, so the UserIcon image
        // also draws white.
        ShadowServiceManager.addBinderService(Context.USER_SERVICE, IUserManager.class, new IUserManager.Default() {
            @Override
            public ParcelFileDescriptor getUserIcon(int userId) {
                return icon;
            }
        });
        // AsyncTask work runs inline, so images loaded in the background are in place before
        // drawing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host host = new Host();
        host.secure = true;
        LockScreenRoot root = load(tmp.getRoot(), host, "manifest.xml", "<Lockscreen screenWidth='320'>"
                + "<Wallpaper cover='true'/><Image srcType='Screenshot' x='250' y='400' w='20' h='20'/>"
                + "<Image srcType='UserIcon' x='20' y='400' w='20' h='20'/>"
                + "<Circle x='100' y='100' r='40' fillColor='#FF00FF00'/></Lockscreen>");
        // The cover colour is static, so it is set back to 0 in finally.
        WallpaperScreenElement.setWallpaperCoverColor(Color.BLUE);
        try {
            FancyLockScreenView v = new FancyLockScreenView(RuntimeEnvironment.getApplication(), root);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap b = draw(v);
            // Worked points: (100, 100) is the centre of the green circle; (200, 200) and (315,
            // 465) lie outside every element and show the blue-covered wallpaper; (260, 410) is
            // inside the Screenshot image spanning 250 to 270, and (30, 410) inside the UserIcon
            // image spanning 20 to 40.
            assertEquals(Color.GREEN, b.getPixel(100, 100));
            assertEquals(Color.BLUE, b.getPixel(200, 200));
            assertEquals(Color.BLUE, b.getPixel(315, 465));
            // A secure keyguard's screenshot is the wallpaper.
            assertEquals(Color.WHITE, b.getPixel(260, 410));
            assertEquals(Color.WHITE, b.getPixel(30, 410));
        } finally {
            WallpaperScreenElement.setWallpaperCoverColor(0);
        }
    }

    @Test
    public void unlocks() throws Exception {
        Host host = new Host();
        Context c = RuntimeEnvironment.getApplication();
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(new ComponentName("app.aliyun", "app.aliyun.Open"));
        // Format arguments: element tag, name, start y (also reused for the end point by %3$d) and
        // the end point's content; the start point spans x 0 to 60 and the end point x 250 to 310.
        String slider = "<%s name='%s'><StartPoint x='0' y='%d' w='60' h='60'>"
                + "<NormalState><Circle x='30' y='30' r='20' fillColor='#FFFF0000'/></NormalState>"
                + "<PressedState><Circle x='30' y='30' r='20' fillColor='#FF0000FF'/></PressedState></StartPoint>"
                + "<EndPoint x='250' y='%3$d' w='60' h='60'>%s</EndPoint></%1$s>";
        // The %s takes extra attributes, such as unlock='true' for the slider's end point.
        String open = "<Intent %s package='app.aliyun' class='app.aliyun.Open'/>";
        // Unlocker a at y 100 opens the activity, unlocker b at y 300 has an empty end point,
        // slider s at y 400 has a trigger and an unlock intent, and button k sits at x 200 to 260
        // on top.
        LockScreenRoot root = load(tmp.getRoot(), host, "manifest.xml", "<Lockscreen screenWidth='320'>"
                + String.format(slider, "Unlocker", "a", 100, String.format(open, ""))
                + String.format(slider, "Unlocker", "b", 300, "")
                + String.format(slider, "Slider", "s", 400, "<Trigger><ExternCommand command='pokewakelock'/><SystemUiVisibilityCommand visibility='4'/>"
                        + "<ExternCommand command='unlock' numPara='3' strPara=\"'app.aliyun.OPEN'\"/></Trigger>"
                        + String.format(open, "unlock='true'"))
                + "<Button name='k' x='200' y='0' w='60' h='60'/></Lockscreen>");
        FancyLockScreenView v = new FancyLockScreenView(c, root);
        // (30, 130) is the centre of a's start point, drawn in its red normal state.
        assertEquals(0xFFFF0000, draw(v).getPixel(30, 130));
        // A button's press is felt through the host.
        touch(v, MotionEvent.ACTION_DOWN, 230, 30);
        touch(v, MotionEvent.ACTION_UP, 230, 30);
        assertEquals(1, host.haptics);
        // Dragged: the handle follows the finger, pressed; the other unlocker steps aside.
        touch(v, MotionEvent.ACTION_DOWN, 30, 130);
        touch(v, MotionEvent.ACTION_MOVE, 130, 130);
        Bitmap b = draw(v);
        assertEquals(0xFF0000FF, b.getPixel(130, 130));
        // Both start points are now empty: a's handle moved to x 130, and b is hidden while a is
        // dragged.
        assertEquals(0, b.getPixel(30, 130));
        assertEquals(0, b.getPixel(30, 330));
        assertFalse(root.findElement("b").isVisible());
        // Let go away from the end point: back at the start, nothing unlocked, b is back.
        touch(v, MotionEvent.ACTION_UP, 130, 130);
        assertEquals(0, host.intents.size());
        assertTrue(root.findElement("b").isVisible());
        assertEquals(0xFFFF0000, draw(v).getPixel(30, 130));
        // Let go over the end point: unlocked with its intent (no animation: snap target 1).
        drag(v, 130, 280);
        assertEquals(new ComponentName("app.aliyun", "app.aliyun.Open"), host.intents.get(0).getComponent());
        assertEquals(1, (int) host.snaps.get(0));
        // A plain slider's end point: its trigger's commands (to the host and the view), then its
        // unlock intent.
        int pokes = host.pokes;
        // y 430 is slider s's row; its end point runs the trigger's commands and then its unlock
        // intent.
        drag(v, 430, 280);
        assertEquals(pokes + 1, host.pokes);
        // visibility='4' in the trigger equals SYSTEM_UI_FLAG_FULLSCREEN, applied to the view.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, v.getSystemUiVisibility());
        // The unlock command's strPara gives the intent action and its numPara 3 gives the snap
        // target; the end point's own intent is recorded third.
        assertEquals("app.aliyun.OPEN", host.intents.get(1).getAction());
        assertEquals(3, (int) host.snaps.get(1));
        assertTrue((host.intents.get(1).getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertEquals("app.aliyun.Open", host.intents.get(2).getComponent().getClassName());

        // A lock style with no layout: any touch unlocks.
        Host host2 = new Host();
        // The archive holds only config.xml, no manifest.xml, so there is no layout.
        LockScreenRoot empty = load(tmp.newFolder("empty"), host2, "config.xml", "<Config/>");
        touch(new FancyLockScreenView(c, empty), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(1, host2.intents.size());
    }

    /**
     * The start is at x 30 on row y, and the finger is released at toX on the same row.
     */
    public static void drag(View v, float y, float toX) {
        touch(v, MotionEvent.ACTION_DOWN, 30, y);
        touch(v, MotionEvent.ACTION_MOVE, toX, y);
        touch(v, MotionEvent.ACTION_UP, toX, y);
    }

    @Test
    public void batteryShowsOneCategory() throws Exception {
        // One tiny circle per category, each named after its category so findElement can check its
        // visibility.
        String cats = "";
        for (String c : new String[] { "BatteryFull", "Charging", "BatteryLow", "Normal" }) {
            cats += "<Circle name='" + c + "' category='" + c + "' x='1' y='1' r='1'/>";
        }
        LockScreenRoot root = load(tmp.getRoot(), new Host(), "manifest.xml",
                "<Lockscreen screenWidth='320' useVariableUpdater='Battery' frameRate='10' frameRateCharging='20'"
                + " frameRateBatteryLow='5' frameRateBatteryFull='1'>" + cats + "</Lockscreen>");
        FancyLockScreenView v = new FancyLockScreenView(RuntimeEnvironment.getApplication(), root);
        final float[] rate = new float[1];
        // The render controller is replaced so the test can capture the frame rate the root asks
        // for.
        root.setRenderController(new RendererController(v) {
            @Override
            public void requestFramerate(float f) {
                rate[0] = f;
            }
        });
        // Columns: charging, level, visible category, battery_state, frame rate. Worked cases:
        // charging at 50 is Charging (1, 20), charging at 100 is BatteryFull (3, 1), unplugged at
        // 19 is BatteryLow (2, 5), unplugged at 20 is Normal (0, 10).
        Object[][] cases = { { true, 50, "Charging", 1, 20f }, { true, 100, "BatteryFull", 3, 1f },
                { false, 19, "BatteryLow", 2, 5f }, { false, 20, "Normal", 0, 10f } };
        for (Object[] c : cases) {
            root.onRefreshBatteryInfo((Boolean) c[0], (Integer) c[1]);
            assertEquals(((Integer) c[1]).doubleValue(), root.getVariables().getNum("battery_level"), 0);
            assertEquals(((Integer) c[3]).doubleValue(), root.getVariables().getNum("battery_state"), 0);
            assertEquals((Float) c[4], rate[0], 0);
            for (String cat : new String[] { "BatteryFull", "Charging", "BatteryLow", "Normal" }) {
                assertEquals(cat, cat.equals(c[2]), root.findElement(cat).isVisible());
            }
        }
        // Through the battery updater: a battery broadcast.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Unplugged at level 10 through the Battery updater must show BatteryLow, as level 19 did
        // above.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root.findElement("BatteryLow").isVisible());
        assertEquals(10.0, root.getVariables().getNum("battery_level"), 0);
    }

    @Test
    public void carrier() throws Exception {
        // With the built-in updater off, carrier text comes only from onRefreshCarrierInfo; the
        // static flag is restored in finally.
        LockScreenElementFactory.sDisableBuildInTelephonyVariableUpdater = true;
        try {
            LockScreenRoot root = load(tmp.getRoot(), new Host(), "manifest.xml",
                    "<Lockscreen screenWidth='320' useVariableUpdater='Telephony.Class'/>");
            new FancyLockScreenView(RuntimeEnvironment.getApplication(), root);
            Variables vars = root.getVariables();
            SparseArray<String> plmns = new SparseArray<String>();
            SparseBooleanArray sims = new SparseBooleanArray();
            plmns.put(0, "A");
            sims.put(0, true);
            root.onRefreshCarrierInfo(plmns, sims);
            assertEquals(1.0, vars.getNum("sim_count"), 0);
            assertEquals("A", vars.getStr("plmn"));
            // A data connection on LTE appends " 4G" to the plmn text.
            root.mPhoneStateListener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                    TelephonyManager.NETWORK_TYPE_LTE);
            assertEquals("A 4G", vars.getStr("plmn"));
            plmns.put(1, "B");
            sims.put(1, true);
            root.onRefreshCarrierInfo(plmns, sims);
            assertEquals(2.0, vars.getNum("sim_count"), 0);
            // Two SIMs are joined with three spaces, and only slot 0 carries the network class.
            assertEquals("A 4G   B", vars.getStr("plmn"));
            sims.put(0, false);
            sims.put(1, false);
            root.onRefreshCarrierInfo(plmns, sims);
            assertEquals(0.0, vars.getNum("sim_count"), 0);
            // With no SIM enabled the text is the locale's no-SIM text for slot -1.
            assertEquals(TelephonyVariableUpdater.getLocalizedNetworkOperatorName(root.getLocale(), -1),
                    vars.getStr("plmn"));
        } finally {
            LockScreenElementFactory.sDisableBuildInTelephonyVariableUpdater = false;
        }
        // Built in: TelephonyVariableUpdater sets them from the SIM on each SIM state broadcast.
        Context c = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf(c.getSystemService(TelephonyManager.class));
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        tm.setNetworkOperator("46001");
        tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        LockScreenRoot root = load(tmp.newFolder("builtin"), new Host(), "manifest.xml",
                "<Lockscreen screenWidth='320' useVariableUpdater='Telephony.Class'/>");
        new FancyLockScreenView(c, root);
        // A ready SIM gives one SIM and the operator name with 4G appended without a space; an
        // absent SIM gives zero and the no-SIM text.
        Object[][] cases = { { TelephonyManager.SIM_STATE_READY, 1.0, "China Unicom4G" },
                { TelephonyManager.SIM_STATE_ABSENT, 0.0, "No SIM card, Emergency calls only" } };
        for (Object[] k : cases) {
            tm.setSimState((Integer) k[0]);
            // The broadcast is handled only after the main looper is idled.
            c.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals((Double) k[1], root.getVariables().getNum("sim_count"), 0);
            assertEquals(k[2], root.getVariables().getStr("plmn"));
        }
    }

    private static ShadowTelephonyManager tm() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
    }

    /** A ready SIM of 46001 and a lock style with the built-in Telephony.Class updater. */
    private LockScreenRoot builtin() throws Exception {
        tm().setSimState(TelephonyManager.SIM_STATE_READY);
        tm().setNetworkOperator("46001");
        LockScreenRoot root = load(tmp.getRoot(), new Host(), "manifest.xml",
                "<Lockscreen screenWidth='320' useVariableUpdater='Telephony.Class'/>");
        new FancyLockScreenView(RuntimeEnvironment.getApplication(), root);
        return root;
    }

    /** The same lock style with its carrier text from the keyguard (onRefreshCarrierInfo). */
    private LockScreenRoot keyguard() throws Exception {
        LockScreenElementFactory.sDisableBuildInTelephonyVariableUpdater = true;
        try {
            return builtin();
        } finally {
            LockScreenElementFactory.sDisableBuildInTelephonyVariableUpdater = false;
        }
    }

    @Test
    public void builtinStickySimStateHasClass() throws Exception {
        // The sticky broadcast is sent before the root is built, so the updater receives it when
        // it registers.
        tm().setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent("android.intent.action.SIM_STATE_CHANGED"));
        LockScreenRoot root = builtin();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("China Unicom4G", root.getVariables().getStr("plmn"));
    }

    @Test
    public void builtinDataOnKeepsOperator() throws Exception {
        LockScreenRoot root = builtin();
        // After resume(), the listener held by the shadow telephony manager is fed a data
        // connection change; the operator name must stay and carry the class.
        root.resume();
        tm().getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("China Unicom4G", root.getVariables().getStr("plmn"));
    }

    @Test
    public void keyguardClassOnDefaultSlotOnly() throws Exception {
        LockScreenRoot root = keyguard();
        // The network class is appended only for the default slot 0, which is disabled here, so
        // slot 1's text stays bare.
        root.mPhoneStateListener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_LTE);
        SparseArray<String> plmns = new SparseArray<String>();
        SparseBooleanArray sims = new SparseBooleanArray();
        plmns.put(1, "B");
        sims.put(0, false);
        sims.put(1, true);
        root.onRefreshCarrierInfo(plmns, sims);
        // Slot 1 is not the default SIM (slot 0).
        assertEquals("B", root.getVariables().getStr("plmn"));
    }

    @Test
    public void keyguardNrIs5G() throws Exception {
        // The network type is set before keyguard() builds the root, and NR yields "5G".
        tm().setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        LockScreenRoot root = keyguard();
        SparseArray<String> plmns = new SparseArray<String>();
        SparseBooleanArray sims = new SparseBooleanArray();
        plmns.put(0, "A");
        sims.put(0, true);
        root.onRefreshCarrierInfo(plmns, sims);
        assertEquals("A 5G", root.getVariables().getStr("plmn"));
    }

    @Test
    public void lockStyleWithNoElementsUnlocks() throws Exception {
        Host host = new Host();
        LockScreenRoot root = load(tmp.getRoot(), host, "manifest.xml", "<Lockscreen screenWidth='320'/>");
        // A lock style whose layout has no elements unlocks on any touch, like one with no layout
        // at all.
        touch(new FancyLockScreenView(RuntimeEnvironment.getApplication(), root), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(1, host.intents.size());
    }
}
