/*
 * Checks how MusicControlFactory picks a music control. When MusicInfoHolder has data it returns a
 * GeneralMusicControl fed from the holder, with key presses going to the holder's listener.
 * Otherwise it looks for the process playing music and picks the control class registered for that
 * package, or a GeneralMusicControl that broadcasts media keys to it. Playing state is faked
 * through ShadowAudioManager and the package manager's uid to package mapping. The factory caches
 * playing processes for 5 s, so tests advance the system clock past that before a new lookup, and
 * tearDown clears the holder and the recorded playing processes so state does not carry over.
 */
package app.aliyun.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import app.aliyun.v3.media.DuomiMusicControl;
import app.aliyun.v3.media.PlayerControlsTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs as the system uid, in a sandbox of its own (its instrumentedPackages), so that the
 * library's classes load with audio detection (SUPPORT_AUDIO_DETECT), as in the keyguard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.aliyun.os")
public class MusicControlFactoryTest {
    /**
     * Callback calls in order: a Boolean for state, a "title/artist/album" string for metadata,
     * the Bitmap itself for artwork.
     */
    private final List<Object> events = new ArrayList<Object>();
    private final MusicControlFactory.TrackUpdateCallback callback =
            new MusicControlFactory.TrackUpdateCallback() {
                public void updateState(boolean active) {
                    events.add(active);
                }

                public void updateMetadata(String title, String albumArtist, String album) {
                    events.add(title + "/" + albumArtist + "/" + album);
                }

                public void updateArtwork(Bitmap artwork) {
                    events.add(artwork);
                }
            };
    private Application app;
    private Handler handler;

    @Before
    public void setUp() {
        // The system uid is what makes the library load with audio detection, as the class comment
        // says.
        ShadowProcess.setUid(android.os.Process.SYSTEM_UID);
        app = RuntimeEnvironment.getApplication();
        // Holder messages are delivered on the main looper, so they only reach the callback when
        // the test idles it.
        handler = new Handler(Looper.getMainLooper());
    }

    @After
    public void tearDown() throws Exception {
        // MusicInfoHolder is static, so its data and listener would otherwise leak into the next
        // test.
        MusicInfoHolder.clear();
        PlayerControlsTest.forgetPlayingProcesses();
    }

    /** Makes the process owning uid 0 the one playing music. */
    private void playing(String pkg) {
        // Music active, one media-usage playback configuration and uid 0 mapped to the package are
        // what the factory reads to find the playing package.
        ShadowAudioManager audio = Shadows.shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        audio.setIsMusicActive(true);
        audio.setActivePlaybackConfigurationsFor(Collections.singletonList(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).build()));
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(0, pkg);
    }

    @Test
    public void holderFeedsCallbackAndTakesKeyPresses() {
        // With the holder marked available, the factory uses it and the package name passed below
        // does not pick the control class.
        MusicInfoHolder.setAvaliable(true);
        MusicInfoHolder.setTitle("Song");
        MusicInfoHolder.setAlbumArtist("Artist");
        MusicInfoHolder.setAlbum("Album");
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        MusicInfoHolder.setArtwork(art);
        final List<Integer> keys = new ArrayList<Integer>();
        MusicInfoHolder.MediaButtonClickListener listener = new MusicInfoHolder.MediaButtonClickListener() {
            public void onMediaButtonClick(int keyCode) {
                keys.add(keyCode);
            }
        };
        MusicInfoHolder.setMediaButtonClickListener(listener);

        MusicControlFactory.CommonMusicControl control =
                MusicControlFactory.getMusicControl(app, callback, handler, "some.player", null);
        assertEquals(GeneralMusicControl.class, control.getClass());
        // register() pushes the current metadata and artwork at once, without idling the looper,
        // in that order.
        control.register();
        assertEquals("Song/Artist/Album", events.get(0));
        assertSame(art, events.get(1));

        events.clear();
        MusicInfoHolder.setCurrentPlayState(PlaybackState.STATE_PLAYING);
        // The three messages queue on the handler; nothing arrives until idleMainLooper, then they
        // arrive in the order sent, with the title already changed.
        MusicInfoHolder.sendMessage(MusicInfoHolder.MSG_UPDATE_STATE);
        MusicInfoHolder.setTitle("Next");
        MusicInfoHolder.sendMessage(MusicInfoHolder.MSG_SET_METADATA);
        MusicInfoHolder.sendMessage(MusicInfoHolder.MSG_SET_ARTWORK);
        ShadowLooper.idleMainLooper();
        assertEquals(3, events.size());
        assertEquals(true, events.get(0));
        assertEquals("Next/Artist/Album", events.get(1));
        assertSame(art, events.get(2));
        assertTrue(control.isMusicActive());

        // With a holder listener set, the key goes to the listener and no broadcast is sent.
        control.onKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(Collections.singletonList(KeyEvent.KEYCODE_MEDIA_NEXT), keys);
        assertTrue(Shadows.shadowOf(app).getBroadcastIntents().isEmpty());
        control.unregister();
    }

    @Test
    public void withoutHolderPlayingProcessPicksControlAndBroadcastTarget() {
        // Let the factory's 5 s cache of playing processes from any earlier test lapse.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // The registration is undone in finally so the mapping does not reach the other lookups.
        MusicControlFactory.register("com.example.duomi", DuomiMusicControl.class);
        try {
            playing("com.example.duomi");
            MusicControlFactory.CommonMusicControl control =
                    MusicControlFactory.getMusicControl(app, callback, handler, null, null);
            assertEquals(DuomiMusicControl.class, control.getClass());
            assertEquals("com.example.duomi", control.getTargetPackage());
        } finally {
            MusicControlFactory.unregister("com.example.duomi");
        }

        // An unregistered player gets the general control, which broadcasts to it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        playing("com.example.player");
        MusicControlFactory.CommonMusicControl control =
                MusicControlFactory.getMusicControl(app, callback, handler, null, null);
        assertEquals(GeneralMusicControl.class, control.getClass());
        assertEquals("com.example.player", control.getTargetPackage());

        control.onKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY);
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // One key press gives two broadcasts, a down event and an up event, both aimed at the
        // playing package.
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            Intent intent = sent.get(i);
            assertEquals(Intent.ACTION_MEDIA_BUTTON, intent.getAction());
            assertEquals("com.example.player", intent.getPackage());
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Play is sent as the play/pause toggle, down then up.
            assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key.getKeyCode());
            assertEquals(i == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.getAction());
        }
    }

    @Test
    public void withAudioDetectionTheControlFollowsThePlayingProcess() {
        // An hour lapses the playing-process cache from any earlier test, as in the test above.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        MusicControlFactory.register("com.duomi.yunos", DuomiMusicControl.class);
        // Two packages are mapped to the same control class, so a switch between them keeps the
        // control type.
        MusicControlFactory.register("com.duomi.android.manufacturer", DuomiMusicControl.class);
        playing("com.duomi.yunos");
        MusicControlFactory.CommonMusicControl control =
                MusicControlFactory.getMusicControl(app, callback, handler, null, null);
        assertTrue(control.isMusicActive());
        // The other player of the same control plays now: the control is kept, and targets it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        playing("com.duomi.android.manufacturer");
        // Passing the current control as the last argument: since the new playing package maps to
        // the same class, the same instance is returned with its target package switched.
        assertSame(control, MusicControlFactory.getMusicControl(app, callback, handler, null, control));
        assertEquals("com.duomi.android.manufacturer", control.getTargetPackage());
    }
}
