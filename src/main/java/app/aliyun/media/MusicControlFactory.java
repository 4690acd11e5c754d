/*
 * Picks, and where possible keeps, the control that sends media keys to the playing app and
 * reports its track. Per-process control classes are registered by process name. getMusicControl
 * first tries to keep the previous control. Unless MusicInfoHolder is available, it then matches
 * the active audio processes, and after them the caller's target package, against the registry,
 * building controls by reflection. Finally it falls back to GeneralMusicControl.
 * CommonMusicControl holds the shared key broadcast, audio polling and callback reporting, which
 * subclasses drive through doRegister, doUnregister and requestMetadata.
 */
package app.aliyun.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import app.aliyun.os.Config;
import app.aliyun.util.AudioOutputHelper;
import app.aliyun.util.TrackerHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the music control that sends play/next/prev media button events
 * to the currently playing application.
 */
public class MusicControlFactory {

    private static final String LOG_TAG = "MusicControlFactory";
    private static final boolean DEBUG = Config.DEBUG;

    /**
     * Registry from process name to control class. Each class needs a public constructor taking
     * Context, TrackUpdateCallback and Handler, because getMusicControl builds it reflectively.
     */
    private static final HashMap<String, Class<?>> sMusicControlPair = new HashMap<String, Class<?>>();
    /**
     * Cached result of the last process lookup and the elapsed-realtime moment it expires. Both
     * are shared by all callers.
     */
    private static List<String> sLastActiveProcessNameList;
    private static long sLastActiveTimeout;

    /**
     * A second registration for the same process name replaces the first.
     */
    public static void register(String processName, Class<? extends CommonMusicControl> classz) {
        sMusicControlPair.put(processName, classz);
    }

    public static void unregister(String processName) {
        sMusicControlPair.remove(processName);
    }

    private MusicControlFactory() {
    }

    /**
     * Queries again only once the cache has expired and music is playing; otherwise it returns the
     * previous list, which is null before the first successful lookup. Example: a call at 12000 ms
     * with music on caches the list until 17000 ms. A call at 18000 ms with music off returns the
     * old list and leaves the timeout, so the next call queries again.
     */
    protected static List<String> getActiveProcessNameList(Context context) {
        if (sLastActiveTimeout <= SystemClock.elapsedRealtime()) {
            boolean isActive = false;
            try {
                // Any failure from the audio service is logged and treated as no music.
                isActive = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
            } catch (Exception e) {
                Log.e(LOG_TAG, "get music status error");
            }
            if (isActive) {
                sLastActiveProcessNameList = AudioOutputHelper.getActiveProcessNameList(context);
                sLastActiveTimeout = SystemClock.elapsedRealtime() + 5 * 1000;
            }
        }
        return sLastActiveProcessNameList;
    }

    public static CommonMusicControl getMusicControl(Context context, TrackUpdateCallback callback,
            Handler handler, String targetPackage, CommonMusicControl lastTrack) {
        if (lastTrack != null) {
            // Keeps the last control when nothing is playing, or when it confirms again that its
            // package is the active player. Otherwise a new one is chosen.
            lastTrack.mActivated = false;
            // Clearing mActivated first makes isMusicActive recheck, when audio detection is
            // supported, that the control's own target package is the one playing.
            if (!lastTrack.isMusicActiveRaw() || lastTrack.isMusicActive()) {
                return lastTrack;
            }
        }

        CommonMusicControl control = null;
        List<String> result = null;
        // When the holder is available, all registry matching is skipped and the general control
        // is returned with a null target.
        if (!GeneralMusicControl.isAvaliable()) {
            result = getActiveProcessNameList(context);
            if (result != null) {
                // Processes are tried in list order and the first one with a registered class
                // wins. A class whose constructor throws is logged, and the loop moves on to the
                // next process.
                for (String process : result) {
                    Class<?> controlClass;
                    if ((controlClass = sMusicControlPair.get(process)) != null) {
                        // The previous control is reused for its own class, and targets the
                        // process, as a newly built one does.
                        if (lastTrack != null && lastTrack.getClass().equals(controlClass)) {
                            control = lastTrack;
                            control.mActivated = true;
                            targetPackage = process;
                            break;
                        }
                        try {
                            control = (CommonMusicControl) controlClass
                                    .getConstructor(Context.class, TrackUpdateCallback.class,
                                            Handler.class).newInstance(context, callback, handler);
                            control.mActivated = true;
                            targetPackage = process;
                            break;
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "init music control error", e);
                        }
                    }
                }
            }

            // Second chance: the caller's target package, if it is installed and registered.
            // Controls chosen here are not marked activated, and targetPackage keeps the caller's
            // value.
            if (control == null) {
                boolean hasPackage = false;
                try {
                    // getPackageInfo throws for a package that is not installed; the empty catch
                    // then leaves hasPackage false.
                    hasPackage = !TextUtils.isEmpty(targetPackage)
                            && context.getPackageManager().getPackageInfo(targetPackage, 0) != null;
                } catch (Exception e) {
                }
                if (hasPackage) {
                    Class<?> controlClass;
                    if ((controlClass = sMusicControlPair.get(targetPackage)) != null) {
                        if (lastTrack != null && lastTrack.getClass().equals(controlClass)) {
                            control = lastTrack;
                        } else {
                            try {
                                control = (CommonMusicControl) controlClass
                                        .getConstructor(Context.class, TrackUpdateCallback.class,
                                                Handler.class)
                                        .newInstance(context, callback, handler);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "init music control error", e);
                            }
                        }
                    }
                }
            }
        }

        // The general control targets the first active process. The target is null when the lookup
        // was skipped or returned nothing, so its broadcasts then go to every media button
        // receiver.
        if (control == null) {
            if (lastTrack != null && lastTrack.getClass().equals(GeneralMusicControl.class)) {
                control = lastTrack;
            } else {
                control = new GeneralMusicControl(context, callback, handler);
            }
            // general
            targetPackage = result != null && result.size() != 0 ?
                    result.get(0) : null;
        }
        // Every path that did not return early sets the target here, including a reused lastTrack.
        control.setTargetPackage(targetPackage);
        return control;
    }

    /**
     * Implemented by the caller to receive a control's reports. updateArtwork is called only after
     * the latest metadata counted as a change.
     */
    public interface TrackUpdateCallback {

        /**
         * update app's activity
         * 
         * @param active
         *            <tt>true</tt> music is playing.
         */
        void updateState(boolean active);

        /**
         * @param title
         *            The music track song name
         * @param albumArtist
         *            Playlist name or song artist name
         * @param album
         *            The album name of song
         */
        void updateMetadata(String title, String albumArtist, String album);

        /**
         * @param artwork
         *            Song album picture which may be <tt>null</tt>
         */
        void updateArtwork(Bitmap artwork);
    }

    /**
     * Base for all controls. The handler given to the constructor runs the audio poll, and
     * register and unregister must be paired around the control's use.
     */
    public static abstract class CommonMusicControl {

        protected static final boolean KEYCODE_MEDIA_PLAY_PAUSE_TOGGLE = true;

        /**
         * True for system processes, or for the keyguard package on KitKat and later. When false,
         * no poll is ever scheduled, and isMusicActive relies on the audio manager alone.
         */
        protected static final boolean SUPPORT_AUDIO_DETECT = app.aliyun.os.Process.IS_SYSTEM ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && "com.android.keyguard".equals(app.aliyun.os.Process.PACKAGE_NAME));

        /**
         * Delay in milliseconds before the first poll after register, and between repeated polls.
         */
        public static final int CHECK_STREAM_MUSIC_DELAY = 1000;

        private TrackUpdateCallback mCallback;

        protected Context mContext;
        protected String mTargetPackage;
        /**
         * Latched once the control's target has been confirmed as playing. While false, and
         * detection is supported, isMusicActive checks the target's process.
         */
        protected boolean mActivated;
        protected AudioManager mAudioManager;
        protected Handler mHandler;

        /**
         * When true, each key event reschedules the poll. mKeepCheckActive makes the poll repeat
         * every second instead of running once.
         */
        protected boolean mCheckActive = true;
        protected boolean mKeepCheckActive;
        protected boolean mDetectMusicChange = true;
        /**
         * Result of the last metadata hash comparison; it gates artwork delivery.
         */
        protected boolean mMusicChanged;
        protected boolean mRegistered;

        /**
         * Starts at 0, so the first metadata report differs unless its hash is 0. Three null
         * strings hash to 29791.
         */
        private int mLastHash;

        public CommonMusicControl(Context context, TrackUpdateCallback callback,
                Handler handler) {
            mContext = context;
            mCallback = callback;
            mHandler = handler;
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        protected void setTargetPackage(String targetPackage) {
            this.mTargetPackage = targetPackage;
        }

        public String getTargetPackage() {
            return this.mTargetPackage;
        }

        /**
         * Cancelling first ensures that at most one poll is pending on the handler.
         */
        protected final void checkActive(int delay) {
            cancelCheckActive();
            startCheckActive(delay);
        }

        protected final void startCheckActive(int delay) {
            if (SUPPORT_AUDIO_DETECT) {
                mHandler.postDelayed(mCheckStreamMusicRunnable, delay);
            }
        }

        protected final void cancelCheckActive() {
            if (SUPPORT_AUDIO_DETECT) {
                mHandler.removeCallbacks(mCheckStreamMusicRunnable);
            }
        }

        /**
         * Reports isMusicActive through the callback, so a poll can also latch mActivated.
         */
        private Runnable mCheckStreamMusicRunnable = new Runnable() {
            
            @Override
            public void run() {
                mCallback.updateState(isMusicActive());
                if (mKeepCheckActive) {
                    mHandler.postDelayed(this, CHECK_STREAM_MUSIC_DELAY);
                }
            }
        };

        /**
         * A key press cancels any pending poll, and its release schedules a new one after a delay
         * that depends on the key. Example: releasing PLAY_PAUSE polls after 2000 ms, NEXT after
         * 3000 ms, and any other key after 1000 ms. PLAY and PAUSE have already been mapped to
         * PLAY_PAUSE by onKeyEvent.
         */
        private void resetCheckDelay(int keyCode, int action) {
            cancelCheckActive();
            if (action == KeyEvent.ACTION_UP) {
                int delay = 1000;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        delay = 2000;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        delay = 3000;
                        break;
                }
                startCheckActive(delay);
            }
        }

        /**
         * True when any app is playing music, regardless of target.
         */
        public boolean isMusicActiveRaw() {
            return mAudioManager.isMusicActive();
        }

        /**
         * If music is playing and detection is supported, an unactivated control asks
         * AudioOutputHelper whether its target package is the player. A true result latches
         * mActivated, so later calls skip that check until the factory clears it. Without
         * detection, any playing music activates the control.
         */
        public boolean isMusicActive() {
            boolean active;
            if ((active = mAudioManager.isMusicActive()) && SUPPORT_AUDIO_DETECT) {
                if (!mActivated) {
                    active = AudioOutputHelper.isActiveProcess(mContext, mTargetPackage);
                }
            }
            if (active && !mActivated) {
                mActivated = true;
            }
            return active;
        }

        /**
         * Simulates a full press: a down event followed by an up event.
         */
        public final void onKeyEvent(int keyCode) {
            onKeyEvent(keyCode, KeyEvent.ACTION_DOWN);
            onKeyEvent(keyCode, KeyEvent.ACTION_UP);
        }

        public void onKeyEvent(int keyCode, int action) {
            if (DEBUG) {
                Log.d(LOG_TAG, "onKeyEvent:" + KeyEvent.keyCodeToString(keyCode) +
                        "_" + KeyEvent.actionToString(action) + ", target:" + mTargetPackage);
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // play and pause are both sent as the play/pause toggle
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    break;
            }

            // The poll is rescheduled before the broadcast, and this also happens for key presses
            // that are not media keys.
            if (mCheckActive) {
                resetCheckDelay(keyCode, action);
            }

            // A null or empty target leaves the intent unaddressed, so every receiver of
            // ACTION_MEDIA_BUTTON gets it.
            boolean hasTarget = !TextUtils.isEmpty(mTargetPackage);
            KeyEvent keyEvent = new KeyEvent(action, keyCode);
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            if (hasTarget) {
                intent.setPackage(mTargetPackage);
            }
            mContext.sendBroadcast(intent);
            // Only releases are tracked, so one full press records one event carrying the mapped
            // key code.
            if (action == KeyEvent.ACTION_UP) {
                TrackerHelper.commitEvent("KEYGUARD_MEDIA_BUTTON", "keyCode", String.valueOf(keyCode));
            }
        }

        /**
         * Subclass hooks. register calls doRegister before requestMetadata, and requestMetadata
         * should report through responseMetadata and then responseArtwork so that the change flag
         * is up to date.
         */
        protected abstract void doRegister();

        protected abstract void doUnregister();

        protected abstract void requestMetadata();

        /**
         * Hashes the values with Arrays.hashCode, which accepts nulls. Equal hashes set
         * mMusicChanged to false, so repeating the same track reports no change.
         */
        private void saveHash(Object...objects) {
            final int hash = Arrays.hashCode(objects);
            if (mMusicChanged = mLastHash != hash) {
                mLastHash = hash;
            }
        }

        protected final boolean isMusicChanged() {
            return mMusicChanged;
        }
        
        /**
         * Repeated calls do nothing until unregister. The order is: schedule the first poll, start
         * the subclass's updates, then push the current metadata.
         */
        public final void register() {
            if (mRegistered) return ;
            mRegistered = true;
            startCheckActive(CHECK_STREAM_MUSIC_DELAY);
            doRegister();
            requestMetadata();
        }
        
        /**
         * Repeated calls do nothing until register. Cancelling stops both one-shot and repeating
         * polls.
         */
        public final void unregister() {
            if (!mRegistered) return ;
            mRegistered = false;
            cancelCheckActive();
            doUnregister();
        }

        protected final void responseState(boolean active) {
            if (DEBUG) {
                Log.d(LOG_TAG, "responseState:active=" + isMusicChanged());
            }
            mCallback.updateState(active);
        }

        /**
         * With change detection off, mMusicChanged keeps its last value, so artwork delivery
         * follows the last comparison that was made.
         */
        protected final void responseMetadata(String title, String albumArtist, String album) {
            if(mDetectMusicChange){
                saveHash(title, albumArtist, album);
                if (DEBUG) {
                    Log.d(LOG_TAG, "responseMetadata:change=" + isMusicChanged());
                }
            }
            mCallback.updateMetadata(title, albumArtist, album);
        }

        /**
         * Artwork is dropped when the last metadata matched the one before it, so it must follow
         * its metadata report.
         */
        protected final void responseArtwork(Bitmap artwork) {
            if(isMusicChanged()) {
                mCallback.updateArtwork(artwork);
            }
        }

        /**
         * 根据语言返回无播放列表
         * 
         * @return 当前语言的"无播放列表"
         */
        public static String getNoPlaylistStr() {
            // Plain Chinese outside Taiwan and Hong Kong gets the simplified text. Taiwan and Hong
            // Kong get the traditional form, and every other language gets English.
            Locale curLocale = Locale.getDefault();
            if ("zh".equals(curLocale.getLanguage())) {
                String countryStr = curLocale.getCountry();
                if (!"TW".equals(countryStr) && !"HK".equals(countryStr)) {
                    return "无播放列表";
                }
                return "無播放列表";
            }
            return "No Playlist";
        }

    }

}
