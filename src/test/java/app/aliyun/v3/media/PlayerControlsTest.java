/*
 * Checks that a gadget's MusicControl, loaded while a given package is the one playing audio,
 * fills its mc.* variables and album bitmap from that player. Each test fakes the playing process
 * through the shadowed AudioManager and PackageManager and loads a small zipped gadget. It then
 * pumps the main looper with settle until the expected title shows up. The provider-backed players
 * are read through a query whose cursor can be switched off, which sends the control to broadcasts
 * instead; the service-backed player is read through a bound binder that also receives a callback.
 * The factory's static record of playing processes is wiped before and after every test by
 * reflection, so one test's player never decides the next.
 */
package app.aliyun.v3.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Variables;
import app.aliyun.aml.util.TestArchives;
import app.aliyun.media.MusicControlFactory;
import app.aliyun.v3.gadget.GadgetHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

/** The players' controls, chosen by the MusicControl of a gadget for the process that plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    /**
     * playing() takes a new folder on every call, so the two loads in one loop pass of the first
     * test each get their own music_4x2 archive.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The player's provider: one row, or no cursor at all when sNoCursor. */
    public static class PlayerProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself. It is never reset, so
         * every test that builds this provider sets it first.
         */
        static boolean sNoCursor;

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (sNoCursor) {
                return null;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"songname", "artistname", "albumcover"});
            // The cover cell holds what TestArchives.png gives for a 3x3 red image. The test later
            // samples pixel (1,1), its centre, and expects red.
            c.addRow(new Object[] {"Song", "Band", TestArchives.png(3, 3, Color.RED)});
            return c;
        }

        /**
         * Returning true reports the provider as started; the other operations are never called by
         * these tests and answer nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void runTasksInPlace() throws Exception {
        // AsyncTasks run on the calling thread, so the control's setup task finishes during the
        // gadget load. The worker-thread test replaces this executor with one of its own.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing here as well as in tearDown means a list left by any earlier run in the same
        // JVM cannot pick the player.
        forgetPlayingProcesses();
    }

    /**
     * The factory keeps its list of playing processes for 5 s of a clock that each test starts
     * anew: the list of an earlier test is dropped.
     */
    @After
    public void tearDown() throws Exception {
        forgetPlayingProcesses();
    }

    public static void forgetPlayingProcesses() throws Exception {
        // These names must match the factory's private static fields; if either is renamed there,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        for (String name : new String[] {"sLastActiveProcessNameList", "sLastActiveTimeout"}) {
            Field f = MusicControlFactory.class.getDeclaredField(name);
            f.setAccessible(true);
            // The long field gets 0L because Field.set with null on a primitive field throws
            // IllegalArgumentException; the list field gets null.
            f.set(null, f.getType() == long.class ? (Object) 0L : null);
        }
    }

    /** A gadget with a MusicControl named mc, loaded while the given player plays. */
    private ScreenElementRoot playing(String player) throws Exception {
        // past the 5 s the factory keeps its list of playing processes
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        // Music counts as active, with one playback configuration built from default attributes.
        // The package mapped to that configuration's client uid is the one the test expects the
        // factory to treat as the playing process.
        AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setIsMusicActive(true);
        shadowOf(am).setActivePlaybackConfigurationsFor(
                Collections.singletonList(new AudioAttributes.Builder().build()));
        shadowOf(mApp.getPackageManager()).setPackagesForUid(
                am.getActivePlaybackConfigurations().get(0).getClientUid(), player);
        // Class.forName runs the class's static initialiser, so this has to happen before
        // getGadget builds the MusicControl.
        Class.forName(GadgetHelper.class.getName()); // registers the players' controls
        // The control is named mc, which is why every assertion reads variables prefixed "mc.".
        File f = TestArchives.zip(new File(tmp.newFolder(), "music_4x2"), "manifest.xml",
                "<Gadget><MusicControl name='mc'><Text name='music_display'/>"
                + "<Image name='music_album_cover'/></MusicControl></Gadget>");
        ScreenElementRoot root = GadgetHelper.getGadget(mApp, f.getPath()).getRoot();
        // A null title gives only the five short rounds, enough for the setup task's posted
        // results to reach the root.
        settle(root, null);
        return root;
    }

    /** Lets the query worker and the main looper run until mc.title is title. */
    private static void settle(ScreenElementRoot root, String title) throws InterruptedException {
        // With a null title the loop makes 5 rounds of a 5 ms sleep plus a main-looper idle. With
        // a title it makes up to 200 rounds, about one second, and stops once mc.title equals it.
        // It never fails by itself; the assertions after it do.
        for (int i = 0; i < 200 && (title == null ? i < 5 : !title.equals(root.getVariables().getStr("mc.title"))); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Scans every broadcast the application has sent so far, including those from earlier loads in
     * the same test.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void xiamiControlsReadTheProviderAndFallBackToBroadcasts() throws Exception {
        // Each row gives the player's package name, then the authority its provider is registered
        // under.
        String[][] players = {{"fm.xiami.main", "fm.xiami.bmamba.data.dataprovider"},
                {"com.xiami.walkman", "com.xiami.walkman.data.dataprovider"}};
        for (String[] player : players) {
            Robolectric.buildContentProvider(PlayerProvider.class).create(player[1]);
            PlayerProvider.sNoCursor = false;
            ScreenElementRoot root = playing(player[0]);
            settle(root, "Song");
            Variables vars = root.getVariables();
            assertEquals("Song", vars.getStr("mc.title"));
            assertEquals("Band", vars.getStr("mc.artist"));
            // The cover can arrive after the title, so a few more rounds run before the bitmap is
            // read.
            settle(root, null);
            Bitmap cover = root.getContext().mResourceManager.getBitmap("music_album");
            assertEquals(Color.RED, cover.getPixel(1, 1));
            // a change in the provider queries it again, and its observer stays there once
            Uri uri = Uri.parse("content://" + player[1] + "/ThirdAppColumns");
            mApp.getContentResolver().notifyChange(uri, null);
            settle(root, null);
            // After the re-query there must still be exactly one observer on the uri, not one more
            // per query.
            assertEquals(1, shadowOf(mApp.getContentResolver()).getContentObservers(uri).size());

            // Second half: the provider now gives no cursor, so a fresh load must fall back to
            // broadcasts.
            PlayerProvider.sNoCursor = true;
            root = playing(player[0]);
            settle(root, null);
            assertTrue(sent("com.xiami.meta_changed"));
            mApp.sendBroadcast(new Intent("fm.xiami.golauncher.notify")
                    .putExtra("track", "Other").putExtra("artist", "Singer"));
            settle(root, "Other");
            assertEquals("Singer", root.getVariables().getStr("mc.artist"));
            // A track broadcast also sets music_state to 1; the paused state broadcast below
            // brings it back to 0.
            assertEquals(1d, root.getVariables().getNum("mc.music_state"), 0);
            mApp.sendBroadcast(new Intent("fm.xiami.bc.play_state_changed").putExtra("state", "paused"));
            settle(root, null);
            assertEquals(0d, root.getVariables().getNum("mc.music_state"), 0);
        }
    }

    /** MusicControlSetupTask builds the control on a worker thread. */
    @Test
    public void xiamiControlBuiltOnAWorkerThreadReadsTheProvider() throws Exception {
        // Each task now runs on a new thread, so the provider query happens off the test thread.
        // Only settle's sleeps give it time to finish.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
        Robolectric.buildContentProvider(PlayerProvider.class).create("com.xiami.walkman.data.dataprovider");
        PlayerProvider.sNoCursor = false;
        ScreenElementRoot root = playing("com.xiami.walkman");
        settle(root, "Song");
        assertEquals("Band", root.getVariables().getStr("mc.artist"));
    }

    @Test
    public void duomiControlReadsTrackAndStateThroughItsService() throws Exception {
        // One-element arrays let the anonymous binder read the play state and hand back the
        // callback, while the test changes or reads them.
        boolean[] playing = {true};
        IBinder[] callback = new IBinder[1];
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Every call must carry this interface token, or enforceInterface throws and the
                // call fails.
                data.enforceInterface("com.duomi.api.DMAPI");
                reply.writeNoException();
                // Offset 33 stores the binder passed in as the callback. Offset 35 replies with 1
                // and then the id, title, artist and album strings. Offset 38 replies with the
                // current play state. Any other call gets only the empty success reply.
                switch (code - FIRST_CALL_TRANSACTION) {
                    case 33:
                        callback[0] = data.readStrongBinder();
                        break;
                    case 35:
                        reply.writeInt(1);
                        reply.writeString("id");
                        reply.writeString("Track");
                        reply.writeString("Duo");
                        reply.writeString("Album");
                        break;
                    case 38:
                        reply.writeInt(playing[0] ? 1 : 0);
                        break;
                    default:
                }
                return true;
            }
        };
        // Binding to this component hands the control the fake binder above.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName("com.duomi.yunos", "com.duomi.api.Service"), service);
        ScreenElementRoot root = playing("com.duomi.yunos");
        settle(root, "Track");
        assertEquals("Duo", root.getVariables().getStr("mc.artist"));
        assertEquals(1d, root.getVariables().getNum("mc.music_state"), 0);

        // the player calls back: play state changed
        playing[0] = false;
        // No settle follows, so the test expects the callback to re-read the state (now 0) and
        // update mc.music_state before it returns.
        DuomiMusicControl.DuomiCallback.Stub.asInterface(callback[0]).callback(2, null);
        assertEquals(0d, root.getVariables().getNum("mc.music_state"), 0);
    }
}
