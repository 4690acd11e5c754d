/*
 * Checks that the variable binders and updaters declared in a gadget layout fill Variables and
 * keep them current. Each test loads a layout through DataLayoutFixture, calls init, and asserts
 * on the root's Variables. It then changes the source (provider rows, settings, system properties,
 * files, broadcasts, sensor events, an HTTP server, audio and battery state, the notification
 * service) and idles the main looper or pauses and resumes. The order init, pause/resume, finish
 * matters: the tests expect listeners to be active only between init or resume and pause or
 * finish.
 */
package app.aliyun.aml.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.INotificationManager;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import app.aliyun.aml.DataLayoutFixture;
import app.aliyun.aml.RendererController;
import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.v3.gadget.GadgetHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DataBindersTest {
    /**
     * The authority RowsProvider is registered under; binder URIs are built from it.
     */
    private static final String AUTHORITY = "app.aliyun.test.rows";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Rows (name, n) and the last query's selection args. */
    public static class RowsProvider extends ContentProvider {
        /**
         * Static and shared with the tests, which clear it first. query returns every row whatever
         * the selection, so the where clause never filters the rows.
         */
        static final ArrayList<Object[]> ROWS = new ArrayList<Object[]>();
        /**
         * Holds the selection args of the last query, so the test can check how the binder split
         * its args attribute.
         */
        static String[] sArgs;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            sArgs = args;
            // The cursor takes the requested projection, so each row must list its values in that
            // column order, here name then n.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, which is where content observers and
        // broadcast receivers are called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void providerSettingPropertyAndFileFillVariablesAndFollowChanges() throws Exception {
        Robolectric.setupContentProvider(RowsProvider.class, AUTHORITY);
        RowsProvider.ROWS.clear();
        RowsProvider.ROWS.add(new Object[] {"ann", 3});
        Settings.System.putString(app().getContentResolver(), "aml_key", "42");
        ShadowSystemProperties.override("debug.aml.level", "7");
        File text = tmp.newFile("note.txt");
        try (FileWriter w = new FileWriter(text)) {
            w.write("first");
        }
        ScreenElementRoot root = DataLayoutFixture.load(tmp.getRoot(), "<Gadget><VariableBinders>"
                + "<ContentProviderBinder name='sms' uri='content://" + AUTHORITY + "/rows'"
                + " columns='name, n' where='n &gt; ? AND name != ?' args='1,bob' order='n'>"
                + "<Variable name='who' column='name' type='string'/>"
                + "<Variable name='num' column='n' type='int'/>"
                + "<Variable name='second' column='name' type='string' row='1'/>"
                + "</ContentProviderBinder>"
                + "<SettingsBinder name='setting' key='aml_key'/>"
                + "<SettingsBinder name='setting_str' key='aml_key' type='string'/>"
                + "<SystemPropertyBinder><Variable name='level' key='debug.aml.level' type='int'/>"
                + "</SystemPropertyBinder>"
                + "<FileBinder name='note' path='" + text.getPath() + "'/>"
                + "</VariableBinders></Gadget>");
        root.init();
        Variables v = root.getVariables();
        assertEquals("ann", v.getStr("who"));
        assertEquals(3.0, v.getNum("num"), 0);
        // sms.count is the number of rows the query returned: one so far.
        assertEquals(1.0, v.getNum("sms.count"), 0);
        // row='1' reads the second row; with only one row it is null.
        assertNull(v.getStr("second"));
        // args='1,bob' is split at the comma into two selection args, in order.
        assertArrayEquals(new String[] {"1", "bob"}, RowsProvider.sArgs);
        assertEquals(42.0, v.getNum("setting"), 0);
        // The same setting gives the number 42 by default and the text "42" with type='string'.
        assertEquals("42", v.getStr("setting_str"));
        assertEquals(7.0, v.getNum("level"), 0);
        assertEquals("first", v.getStr("note"));

        // The provider and the setting notify their changes; the property and the file are read
        // again on resume.
        RowsProvider.ROWS.add(new Object[] {"cy", 5});
        // The notified URI is a child of the binder's URI; the test expects that to trigger a new
        // query as well.
        app().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/rows/2"),
                null);
        Settings.System.putString(app().getContentResolver(), "aml_key", "x");
        app().getContentResolver().notifyChange(Settings.System.getUriFor("aml_key"), null);
        ShadowSystemProperties.override("debug.aml.level", "8");
        try (FileWriter w = new FileWriter(text)) {
            w.write("second");
        }
        idle();
        // The new query returns both rows: the count is 2 and the second row's name is cy.
        assertEquals(2.0, v.getNum("sms.count"), 0);
        assertEquals("cy", v.getStr("second"));
        // "x" does not read as a number, so the numeric setting becomes 0.
        assertEquals(0.0, v.getNum("setting"), 0);
        assertEquals("x", v.getStr("setting_str"));
        // No change notice reaches the property binder, so level keeps 7 until the next resume.
        assertEquals(7.0, v.getNum("level"), 0);
        root.pause();
        // Resume reads the system property and the file again, picking up 8 and "second".
        root.resume();
        assertEquals(8.0, v.getNum("level"), 0);
        assertEquals("second", v.getStr("note"));

        // After finish a change reaches nothing; a missing file gives null.
        root.finish();
        RowsProvider.ROWS.clear();
        app().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/rows"), null);
        idle();
        // The count stays 2: the observer was removed at finish, so the empty result never
        // arrives.
        assertEquals(2.0, v.getNum("sms.count"), 0);
        assertTrue(text.delete());
        // "old" is written straight into the context's variables, so the null below shows that
        // init replaced it when the file was missing.
        root.getContext().mVariables.putStr("note", "old");
        root.init();
        assertNull(v.getStr("note"));
        root.finish();
    }

    @Test
    public void broadcastAndSensorValuesReachVariablesWhileResumed() throws Exception {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(light);
        ScreenElementRoot root = DataLayoutFixture.load(tmp.getRoot(), "<Gadget><VariableBinders>"
                + "<BroadcastBinder name='b' action='app.aliyun.test.NEWS'>"
                + "<Variable name='title' extra='title' type='string'/>"
                + "<Variable name='count' extra='count'/>"
                + "<Variable name='on' extra='on' type='boolean'/></BroadcastBinder>"
                + "<SensorBinder name='light' type='" + Sensor.TYPE_LIGHT + "'/>"
                + "</VariableBinders></Gadget>");
        root.init();
        Variables v = root.getVariables();
        app().sendBroadcast(new Intent("app.aliyun.test.NEWS").putExtra("title", "hi")
                .putExtra("count", 4L).putExtra("on", true));
        idle();
        assertEquals("hi", v.getStr("title"));
        assertEquals(4.0, v.getNum("count"), 0);
        assertEquals(1.0, v.getNum("on"), 0);
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[] {12f, 1f, 2f}).build());
        // value1 and value3 hold the first and third of the event's values (12 and 2).
        assertEquals(12.0, v.getNum("light.value1"), 0);
        assertEquals(2.0, v.getNum("light.value3"), 0);

        // Paused, neither listens; on resume the latest broadcast arrives.
        root.pause();
        // Pausing unregisters the sensor listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        app().sendBroadcast(new Intent("app.aliyun.test.NEWS").putExtra("title", "later"));
        idle();
        assertEquals("hi", v.getStr("title"));
        root.resume();
        // The broadcast sent while paused is applied on resume, and the sensor listener is
        // registered again.
        assertEquals("later", v.getStr("title"));
        assertEquals(1, shadowOf(sm).getListeners().size());
        root.finish();
        // finish leaves no sensor listener behind.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void webServiceResponseReachesVariable() throws Exception {
        // Port 0 lets the system pick a free local port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/weather", exchange -> {
            byte[] body = "sunny 21°".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ScreenElementRoot root = DataLayoutFixture.load(tmp.getRoot(),
                    "<Gadget><VariableBinders>"
                    + "<WebServiceBinder name='weather' uri='" + base + "/weather'/>"
                    + "<WebServiceBinder name='missing' uri='" + base + "/none'/>"
                    + "</VariableBinders></Gadget>");
            root.getVariables().putStr("missing", "kept");
            root.init();
            // The fetch does not finish on the test thread, so this polls up to 100 times 50 ms, 5
            // s in all.
            for (int i = 0; i < 100 && root.getVariables().getStr("weather") == null; i++) {
                Thread.sleep(50);
            }
            assertEquals("sunny 21°", root.getVariables().getStr("weather"));
            // /none has no handler, so the server answers with an error and the binder leaves the
            // preset "kept" in place.
            assertEquals("kept", root.getVariables().getStr("missing"));
            root.finish();
        } finally {
            // Stopping in finally closes the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void updatersSetDateTimeVolumeAndBattery() throws Exception {
        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        // A sticky intent stays available, so the battery updater can read level 15, unplugged, as
        // soon as it registers.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        ScreenContext c = DataLayoutFixture.context(tmp.getRoot(),
                "<Gadget useVariableUpdater='DateTime.Minute,Battery.NoCategory'/>", null);
        ScreenElementRoot root = DataLayoutFixture.load(new GadgetHelper.GadgetElementRoot(c) {
            @Override
            protected void onAddVariableUpdater(VariableUpdaterManager m) {
                m.add(new VolumeVariableUpdater(m));
            }
        });
        // The minute count before init; it tells below whether a minute boundary was crossed.
        long before = System.currentTimeMillis() / 60000;
        root.init();
        // The sticky battery intent comes posted, as the framework delivers it.
        idle();
        Variables v = root.getVariables();
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), v.getNum("year"), 0);
        // Calendar.MONTH is zero-based, and the variable is compared to it directly.
        assertEquals(now.get(Calendar.MONTH), v.getNum("month"), 0);
        assertEquals(now.get(Calendar.DAY_OF_WEEK), v.getNum("day_of_week"), 0);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), v.getNum("hour24"), 0);
        // time may lag the clock by up to the updater's one-minute precision.
        assertEquals(System.currentTimeMillis(), v.getNum("time"), 60000);
        // Minute precision: a tick within the same minute changes nothing.
        v.putNum("minute", -1);
        root.tick(0);
        // Only when the minute has not rolled over during the test is the -1 expected to survive
        // the tick.
        if (System.currentTimeMillis() / 60000 == before) {
            assertEquals(-1.0, v.getNum("minute"), 0);
        }
        assertEquals(5.0, v.getNum("volume_music"), 0);
        assertEquals(2.0, v.getNum("volume_ring"), 0);
        assertEquals(15.0, v.getNum("battery_level"), 0);
        // The expected battery_state differs with level and plugged state: 2 here, 3 after the
        // change below.
        assertEquals(2.0, v.getNum("battery_state"), 0);

        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The volume broadcast makes the updater read the stream volume again, now 3.
        app().sendBroadcast(new Intent(AudioManager.VOLUME_CHANGED_ACTION));
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        idle();
        assertEquals(3.0, v.getNum("volume_music"), 0);
        assertEquals(100.0, v.getNum("battery_level"), 0);
        assertEquals(3.0, v.getNum("battery_state"), 0);

        // While running, the minute updater asks for a frame each minute.
        int[] updates = new int[1];
        // This controller only counts update requests, so the minute updater's requests can be
        // observed.
        root.setRenderController(new RendererController(null) {
            @Override
            public void requestUpdate() {
                updates[0]++;
            }
        });
        // 61 s of looper time crosses at least one minute boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(updates[0] > 0);
        root.finish();
        int stopped = updates[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The count does not move after finish, so the minute updater is stopped.
        assertEquals(stopped, updates[0]);
    }

    @Test
    public void notificationBinderFollowsTheActiveList() throws Exception {
        Notification n = new Notification();
        n.tickerText = "hi";
        n.vibrate = new long[1];
        // One active notification, from package p with ticker text "hi".
        StatusBarNotification[][] active = {{new StatusBarNotification("p", "p", 1, null, 0, 0, n,
                UserHandle.CURRENT, null, 0)}};
        // The proxy answers every call on the notification service with the current active[0], so
        // replacing that array changes what the binder reads on its next resume.
        ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class,
                (INotificationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {INotificationManager.class}, (p, m, a) -> active[0]));
        ScreenElementRoot root = DataLayoutFixture.load(tmp.getRoot(), "<Gadget><VariableBinders>"
                + "<NotificationBinder name='n'/></VariableBinders></Gadget>");
        root.init();
        // The binder reads the active list on resume.
        root.resume();
        Variables v = root.getVariables();
        assertEquals("p", v.getStr("n.package"));
        // None left: nothing is selected; a negative selection falls back to the first.
        active[0] = new StatusBarNotification[0];
        root.resume();
        // With no notifications left, the ticker text is null.
        assertNull(v.getStr("n.ticker_text"));
        v.putNum("n.selected", -1);
        root.tick(0);
        active[0] = new StatusBarNotification[] {new StatusBarNotification("q", "q", 1, null, 0, 0,
                n, UserHandle.CURRENT, null, 0)};
        root.resume();
        assertEquals("q", v.getStr("n.package"));
        // After the negative selection and the new list, the test expects selection 0 and package
        // q, the first entry.
        assertEquals(0, v.getNum("n.selected"), 0);
    }
}
