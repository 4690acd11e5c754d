/*
 * Checks the MusicControl element: playback state read from MusicInfoHolder or from the audio
 * system shows up in variables and in which of the play and pause buttons is visible, and presses
 * reach either the holder's listener or the active player as media-button broadcasts. Other tests
 * cover status broadcasts, autoShow, and a lock-screen host. AsyncTask work runs inline, and the
 * main looper is idled after each step so posted messages are handled before the asserts.
 * MusicInfoHolder and the remembered player processes are static, so both are reset around every
 * test.
 */
package app.aliyun.aml.elements;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.aliyun.aml.ActionCommand;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Variables;
import app.aliyun.aml.util.TestArchives;
import app.aliyun.media.MusicInfoHolder;
import app.aliyun.v3.gadget.GadgetHelper;
import app.aliyun.v3.gadget.GadgetView;
import app.aliyun.v3.lockscreen.FancyLockScreenView;
import app.aliyun.v3.lockscreen.LockScreenRoot;
import app.aliyun.v3.lockscreen.LockScreenTest;
import app.aliyun.v3.media.PlayerControlsTest;

import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
public class MusicControlTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInPlace() throws Exception {
        // Runs AsyncTask work on the calling thread, so its results are in place once the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Drops players remembered by earlier tests, so each test starts with none playing.
        PlayerControlsTest.forgetPlayingProcesses();
    }

    @After
    public void clearHolder() throws Exception {
        PlayerControlsTest.forgetPlayingProcesses();
        // The holder is static; clearing its data, listener and handler keeps a later test from
        // reaching an old view or counting old keys.
        MusicInfoHolder.clear();
        MusicInfoHolder.setMediaButtonClickListener(null);
        MusicInfoHolder.setHandler(null);
    }

    /** A 4x2 gadget with MusicControl mc: play/pause at x 0, prev 100, next 200; playpause command at 300. */
    private GadgetView gadget(String attrs) throws Exception {
        // b is the shared tail of the four Button tags, closing the x attribute and making each
        // button 100 x 100 at y 0.
        String b = "' y='0' w='100' h='100'/>";
        // With screenWidth 720 the layout units are scaled to pixels by the root's scale, which
        // tap uses. The last Button sends playpause to mc on release.
        String layout = "<Gadget screenWidth='720'><MusicControl name='mc' x='0' y='0' w='720' h='360'"
                + " defAlbumCover='def.png' " + attrs + ">"
                + "<Button name='music_play' x='0" + b + "<Button name='music_pause' x='0" + b
                + "<Button name='music_prev' x='100" + b + "<Button name='music_next' x='200" + b
                + "<Text name='music_display' x='0' y='200'/>"
                + "<Image name='music_album_cover' x='400' y='0'/></MusicControl><Button x='300' y='0' w='100' h='100'>"
                + "<Triggers><Trigger action='up'><Command target='mc.x' value='playpause'/></Trigger></Triggers></Button></Gadget>";
        // Each call uses a new folder, so several gadgets in one test do not overwrite each
        // other's archive; def.png is the default cover.
        GadgetView v = GadgetHelper.getGadget(mApp, TestArchives.zip(new java.io.File(tmp.newFolder(), "music_4x2"),
                "manifest.xml", layout, "def.png", TestArchives.png(2, 2, Color.GRAY)).getPath());
        // Handles messages posted while loading before the view is measured.
        shadowOf(Looper.getMainLooper()).idle();
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        // Draws one frame so the control has run once before the test looks at it.
        v.draw(new android.graphics.Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888)));
        return v;
    }

    /** Taps the button at layout x (layout units). */
    private static void tap(GadgetView v, float x) {
        // Converts layout units to pixels and aims at the button's centre, 50 units in from its
        // left edge and 50 down.
        float s = v.getRoot().getScale();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same place make a full press that ends with a release.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (x + 50) * s, 50 * s, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (x + 50) * s, 50 * s, 0));
    }

    private static boolean shown(ScreenElementRoot root, String name) {
        return root.findElement(name).isVisible();
    }

    private static void holderSends(int msg) {
        MusicInfoHolder.sendMessage(msg);
        // Idling runs the holder's handling of the message before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The holder plays the title; the keys it is sent are listed. */
    private static List<Integer> holderPlays(String title) {
        List<Integer> keys = new ArrayList<>();
        // Records every key code the holder is asked to send, in order.
        MusicInfoHolder.MediaButtonClickListener l = keys::add;
        MusicInfoHolder.setMediaButtonClickListener(l);
        // Marks the holder available and playing with a title, so a gadget loaded afterwards reads
        // this state at once.
        MusicInfoHolder.setAvaliable(true);
        MusicInfoHolder.setCurrentPlayState(PlaybackState.STATE_PLAYING);
        MusicInfoHolder.setTitle(title);
        return keys;
    }

    @Test
    public void holderStateShowsOnLayoutAndPressesReachItsListener() throws Exception {
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        List<Integer> keys = holderPlays("Song");
        MusicInfoHolder.setAlbumArtist("Band");
        MusicInfoHolder.setArtwork(art);
        GadgetView v = gadget("");
        ScreenElementRoot root = v.getRoot();
        Variables vars = root.getVariables();
        ImageScreenElement cover = (ImageScreenElement) root.findElement("music_album_cover");
        // State 1 means playing, so pause is shown and play is hidden.
        assertEquals(1d, vars.getNum("mc.music_state"), 0);
        assertTrue(shown(root, "music_pause"));
        assertFalse(shown(root, "music_play"));
        assertEquals("Song", vars.getStr("mc.title"));
        assertEquals("Band", vars.getStr("mc.artist"));
        assertTrue(shown(root, "music_display"));
        // The display joins title and artist with three spaces.
        assertEquals("Song   Band", ((TextScreenElement) root.findElement("music_display")).getText());
        assertSame(art, cover.mCurrentBitmap);
        assertSame(art, root.getContext().mResourceManager.getBitmap("music_album"));

        MusicInfoHolder.setCurrentPlayState(PlaybackState.STATE_PAUSED);
        holderSends(MusicInfoHolder.MSG_UPDATE_STATE);
        assertEquals(0d, vars.getNum("mc.music_state"), 0);
        assertTrue(shown(root, "music_play"));
        assertFalse(shown(root, "music_pause"));
        // Clearing wipes the title and artwork; marking available again keeps the holder in use.
        // The metadata message then hides the display, and the artwork message falls back to
        // def.png and drops the music_album bitmap.
        MusicInfoHolder.clear();
        MusicInfoHolder.setAvaliable(true);
        holderSends(MusicInfoHolder.MSG_SET_METADATA);
        holderSends(MusicInfoHolder.MSG_SET_ARTWORK);
        assertFalse(shown(root, "music_display"));
        assertSame(root.getContext().mResourceManager.getBitmap("def.png"), cover.mCurrentBitmap);
        assertNull(root.getContext().mResourceManager.getBitmap("music_album"));

        // A press on play shows pause and sets state 1 without waiting for the holder.
        tap(v, 0);
        assertTrue(shown(root, "music_pause"));
        assertEquals(1d, vars.getNum("mc.music_state"), 0);
        // Prev, next and the command button follow; the command toggles the state back to 0.
        tap(v, 100);
        tap(v, 200);
        tap(v, 300);
        ActionCommand.PropertyCommandListener mc = (ActionCommand.PropertyCommandListener) root.findElement("mc");
        assertEquals(0d, vars.getNum("mc.music_state"), 0);
        // Commands sent straight to the element go the same way as presses; check sends no key and
        // only rereads the holder's state, which is now playing.
        mc.onCommand("prev");
        mc.onCommand("next");
        MusicInfoHolder.setCurrentPlayState(PlaybackState.STATE_PLAYING);
        mc.onCommand("check");
        assertEquals(1d, vars.getNum("mc.music_state"), 0);
        // Taps at 0, 100, 200 and 300 give play, prev, next and play_pause, then the two commands
        // add prev and next.
        assertEquals(java.util.Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT), keys);
    }

    @Test
    public void withoutHolderPressesGoToThePlayingPlayerAndStatusBroadcastsUpdate() throws Exception {
        AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // autoShow: shown only while music plays
        assertFalse(shown(gadget("autoShow='true'").getRoot(), "mc"));

        // One playback configuration, with a package set for its client uid, gives the control a
        // player to address.
        shadowOf(am).setIsMusicActive(true);
        shadowOf(am).setActivePlaybackConfigurationsFor(
                Collections.singletonList(new AudioAttributes.Builder().build()));
        shadowOf(mApp.getPackageManager()).setPackagesForUid(
                am.getActivePlaybackConfigurations().get(0).getClientUid(), "com.example.player");
        assertTrue(shown(gadget("autoShow='true'").getRoot(), "mc"));
        GadgetView v = gadget("");
        ScreenElementRoot root = v.getRoot();
        // Active music alone gives state 1, before any status broadcast.
        assertEquals(1d, root.getVariables().getNum("mc.music_state"), 0);
        // the player answers the status query of the first draw
        mApp.sendBroadcast(new Intent("aliyun.intent.action.MUSIC_STATUS").putExtra("active", true));
        shadowOf(Looper.getMainLooper()).idle();
        tap(v, 0);
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The last broadcast is the key release, sent only to the player's package.
        Intent up = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, up.getAction());
        assertEquals("com.example.player", up.getPackage());
        KeyEvent key = up.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key.getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, key.getAction());
        // After the pause press, play is shown.
        assertTrue(shown(root, "music_play"));

        // the player's status broadcast reaches the gadget from its first draw
        mApp.sendBroadcast(new Intent("aliyun.intent.action.MUSIC_STATUS").putExtra("active", true));
        shadowOf(Looper.getMainLooper()).idle();
        // active=true puts state 1 and the pause button back.
        assertEquals(1d, root.getVariables().getNum("mc.music_state"), 0);
        assertTrue(shown(root, "music_pause"));
        // With no active extra, the status counts as not playing, so the state drops to 0.
        mApp.sendBroadcast(new Intent("aliyun.intent.action.MUSIC_STATUS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0d, root.getVariables().getNum("mc.music_state"), 0);
    }

    /** The README's host part: a lock screen in an Activity, and a keyguard's pause and resume. */
    @Test
    public void lockScreenShowsThePlayingTrackAtOnce() throws Exception {
        List<Integer> keys = holderPlays("Song");
        String layout = "<Lockscreen screenWidth='320'><MusicControl name='mc'>"
                + "<Button name='music_next' w='100' h='100'/></MusicControl></Lockscreen>";
        // The layout has a single 100 x 100 next button at the origin, so a tap at (50, 50) can
        // only press next.
        LockScreenRoot root = LockScreenTest.load(tmp.newFolder(), new LockScreenTest.Host(), "manifest.xml", layout);
        // A set-up Activity gives the view a window to attach to; the idle then lets posted
        // updates run.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FancyLockScreenView v = new FancyLockScreenView(a, root);
        a.setContentView(v);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song", root.getVariables().getStr("mc.title"));
        LockScreenTest.touch(v, MotionEvent.ACTION_DOWN, 50, 50);
        LockScreenTest.touch(v, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(Collections.singletonList(KeyEvent.KEYCODE_MEDIA_NEXT), keys);

        // A second root, with a view that is never attached to a window, shows that pause then
        // resume alone is enough for the control to read the holder.
        root = LockScreenTest.load(tmp.newFolder(), new LockScreenTest.Host(), "manifest.xml", layout);
        v = new FancyLockScreenView(mApp, root);
        v.onPause();
        v.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song", root.getVariables().getStr("mc.title"));
        // resumed, the keyguard's control hears the player's status
        mApp.sendBroadcast(new Intent("aliyun.intent.action.MUSIC_STATUS").putExtra("active", false));
        shadowOf(Looper.getMainLooper()).idle();
        // active=false sets the state to 0.
        assertEquals(0d, root.getVariables().getNum("mc.music_state"), 0);
    }

    @Test
    public void pausePressSwapsTheButtons() throws Exception {
        // the player plays but never reports its state
        shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        GadgetView v = gadget("");
        // Active music with no report still gives state 1.
        assertEquals(1d, v.getRoot().getVariables().getNum("mc.music_state"), 0);
        tap(v, 0); // pause
        assertEquals(0d, v.getRoot().getVariables().getNum("mc.music_state"), 0);
        assertTrue(shown(v.getRoot(), "music_play"));
        tap(v, 0); // play
        assertTrue(shown(v.getRoot(), "music_pause"));
        assertEquals(1d, v.getRoot().getVariables().getNum("mc.music_state"), 0);
        // After a pause and resume the next press must still flip the state, here from playing to
        // paused.
        v.onPause();
        v.onResume();
        tap(v, 0); // pause, right after a resume
        assertEquals(0d, v.getRoot().getVariables().getNum("mc.music_state"), 0);
    }
}
