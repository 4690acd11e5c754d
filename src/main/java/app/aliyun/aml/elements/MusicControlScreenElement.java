/*
 * Drives a group of screen elements that show and control music playback. It looks up optional
 * named children (a text display, an album cover, four media buttons and a spectrum visualizer)
 * and gets a music control in a background AsyncTask. After that it passes button presses, key
 * events and commands to that control as media key codes. Playback reports arrive through the
 * TrackUpdateCallback methods and a MUSIC_STATUS notifier, and all of them flow into updateState,
 * which swaps the play and pause buttons and sets the state variable and frame rate. init, resume,
 * pause and finish drive registration with the control, and mRegistered keeps those calls paired.
 */
package app.aliyun.aml.elements;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import app.aliyun.aml.ActionCommand;
import app.aliyun.aml.NotifierManager;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.IndexedNumberVariable;
import app.aliyun.aml.util.IndexedStringVariable;
import app.aliyun.aml.util.Utils;
import app.aliyun.media.MusicControlFactory;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class MusicControlScreenElement extends ElementGroup implements
        ButtonScreenElement.ButtonActionListener, MusicControlFactory.TrackUpdateCallback, ActionCommand.PropertyCommandListener {

    private static final String LOG_TAG = "MusicControlScreenElement";
    public static final String SRC_MUSIC_ALBUM = "music_album";
    private static final String BUTTON_MUSIC_PLAY = "music_play";
    private static final String BUTTON_MUSIC_PAUSE = "music_pause";
    private static final String BUTTON_MUSIC_PREV = "music_prev";
    private static final String BUTTON_MUSIC_NEXT = "music_next";
    private static final String ELE_MUSIC_ALBUM_COVER = "music_album_cover";
    private static final String ELE_MUSIC_DISPLAY = "music_display";
    /**
     * Frame rate requested while music plays, unless the playingFramerate attribute overrides it;
     * 0 is requested when stopped.
     */
    private static final int FRAMERATE_PLAYING = 30;
    /**
     * Maps button element names to the media key codes sent for them; used both to find the
     * buttons and to translate button names back into keys.
     */
    private static final HashMap<String, Integer> sKeyMap = new HashMap<>(4);
    /**
     * MUSIC_NONE means the state is unknown, so the next updateState call is always applied.
     */
    private static final int MUSIC_NONE = 0;
    private static final int MUSIC_STOP = 1;
    private static final int MUSIC_PLAY = 2;

    public static final String TAG_NAME = "MusicControl";

    private static final String PREFER_PACKAGE_NAME_FORINTERNATIONAL = "com.xiami.walkman";
    /**
     * Read once when the class loads; used when the element has no preferedPackageName attribute.
     */
    private static final String PREFER_PACKAGE_NAME = preferPackageName();

    static {
        sKeyMap.put(BUTTON_MUSIC_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY);
        sKeyMap.put(BUTTON_MUSIC_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE);
        sKeyMap.put(BUTTON_MUSIC_PREV, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        sKeyMap.put(BUTTON_MUSIC_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    private TextScreenElement mTextDisplay;
    private ImageScreenElement mImageAlbumCover;
    /**
     * Buttons keyed by media key code; null rather than empty when no button child was found.
     */
    private SparseArray<ButtonScreenElement> mButtons;
    private MusicControlFactory.CommonMusicControl mMusicControl;
    private boolean mAutoShow;
    /**
     * True between register and unregister on the music control; the guard that keeps those calls
     * paired.
     */
    private boolean mRegistered;
    private Bitmap mDefaultAlbumCover;
    private SpectrumVisualizerScreenElement mSpectrumVisualizer;
    private IndexedStringVariable mTitleVar;
    private IndexedStringVariable mArtistVar;
    /**
     * Exists only when the element has a name; updateState writes 1 or 0 to it.
     */
    private IndexedNumberVariable mMusicStateVar;
    private int mPlayingFramerate;
    /**
     * One of MUSIC_NONE, MUSIC_STOP or MUSIC_PLAY.
     */
    private int mMusicStatus;
    private String mPreferPackage;
    /**
     * Set in init for a lock-screen root and consumed by the next call to either pause or resume.
     */
    private boolean mSkipResume;

    @Override
    public int getAlpha() {
        // While shown and registered, a computed alpha of 0 is reported as 1; otherwise the
        // parent's value passes through unchanged.
        int alpha = super.getAlpha();
        return (mShow && mRegistered) ? Math.max(1, alpha) : alpha;
    }

    public MusicControlScreenElement(Element ele, ScreenElementRoot root) {
        super(ele, root);
        // Children are found by fixed names; each lookup may return null, and later code checks
        // before use.
        mTextDisplay = (TextScreenElement) findElement(ELE_MUSIC_DISPLAY);
        mImageAlbumCover = (ImageScreenElement) findElement(ELE_MUSIC_ALBUM_COVER);
        mSpectrumVisualizer = findSpectrumVisualizer(this);
        setupButtons();
        if (mImageAlbumCover != null) {
            // The cover must not recycle its bitmaps, because updateArtwork hands it
            // mDefaultAlbumCover again each time artwork is null.
            mImageAlbumCover.setRecycleBitmap(false);
            String strDefAlbumCoverBmp = ele.getAttribute("defAlbumCover");
            if (!TextUtils.isEmpty(strDefAlbumCoverBmp)) {
                mDefaultAlbumCover = getContext().mResourceManager
                        .getBitmap(strDefAlbumCoverBmp);
            }
            if (mDefaultAlbumCover != null) {
                // Gives the default bitmap the root's resource density so it scales like other
                // resources.
                mDefaultAlbumCover.setDensity(mRoot.getResourceDensity());
            }
        }
        // A missing attribute parses as false, so autoShow is off by default.
        mAutoShow = Boolean.parseBoolean(ele.getAttribute("autoShow"));

        // The variable is prefixed with this element's name, so an unnamed element publishes no
        // state variable.
        if (mHasName)
            mMusicStateVar = new IndexedNumberVariable(mName, "music_state", getVariables());

        mPlayingFramerate = Utils.getAttrAsInt(ele, "playingFramerate", FRAMERATE_PLAYING);

        String attr = ele.getAttribute("preferedPackageName");

        if (DEBUG)
            Log.d(LOG_TAG, "PREFER_PACKAGE_NAME = " + PREFER_PACKAGE_NAME);

        // An explicit attribute takes precedence over the system-wide preference.
        mPreferPackage = TextUtils.isEmpty(attr) ? PREFER_PACKAGE_NAME : attr;
    }

    /**
     * Reads the preferred player package from system properties, using a fixed package when the
     * international flag is set.
     */
    private static String preferPackageName() {
        boolean isInternational = SystemProperties.getBoolean("ro.yunos.international", false);
        return isInternational ? PREFER_PACKAGE_NAME_FORINTERNATIONAL : SystemProperties
                .get("ro.aliyun.prefer_music_package");
    }

    /**
     * Depth-first search through nested groups; returns the first spectrum visualizer found, or
     * null.
     */
    private SpectrumVisualizerScreenElement findSpectrumVisualizer(ElementGroup g) {
        for (ScreenElement se : g.getElements()) {
            if (se instanceof SpectrumVisualizerScreenElement) {
                return (SpectrumVisualizerScreenElement) se;
            } else if (se instanceof ElementGroup) {
                SpectrumVisualizerScreenElement ret = findSpectrumVisualizer((ElementGroup) se);
                if (ret != null)
                    return ret;
            }
        }
        return null;
    }

    /**
     * Registers with the music control only once; repeat calls do nothing until
     * safeUnregisterReceiver runs, and mMusicControl must already be set.
     */
    private void safeRegisterReceiver() {
        if (mRegistered)
            return;
        mRegistered = true;
        mMusicControl.register();
    }

    /**
     * Reverses safeRegisterReceiver and also turns off spectrum visualizer updates.
     */
    private void safeUnregisterReceiver() {
        if (!mRegistered)
            return;
        mRegistered = false;
        mMusicControl.unregister();
        if (mSpectrumVisualizer != null)
            mSpectrumVisualizer.enableUpdate(false);
    }

    /**
     * Makes this element the listener and parent of each button named in sKeyMap; for example, a
     * child named music_next is stored under KEYCODE_MEDIA_NEXT.
     */
    private void setupButtons() {
        mButtons = new SparseArray<ButtonScreenElement>();
        ButtonScreenElement button;
        for (Map.Entry<String, Integer> e : sKeyMap.entrySet()) {
            button = (ButtonScreenElement) findElement(e.getKey());
            if (button != null) {
                button.setListener(this);
                button.setParent(this);
                mButtons.put(e.getValue(), button);
            }
        }
        if (mButtons.size() == 0) {
            mButtons = null;
        }
    }

    /**
     * Does nothing when there are no buttons or no button for this key code.
     */
    private void showButton(int keyCode, boolean show) {
        if (mButtons != null) {
            ButtonScreenElement button = mButtons.get(keyCode);
            if (button != null) {
                button.show(show);
            }
        }
    }

    public void finish() {
        super.finish();
        // A pending task is cancelled before unregistering; with cancel, AsyncTask skips
        // onPostExecute, so a late result cannot register again after finish.
        cancelMusicControlSetup();
        safeUnregisterReceiver();
        mDefaultAlbumCover = null;
        if (!getContext().isGlobalThread()) {
            // on the global thread the control is kept and handed to the next setup task
            mMusicControl = null;
        }
    }

    public void init() {
        super.init();
        // Matched by simple class name; a lock-screen root makes the first pause or resume a
        // no-op.
        if ("LockScreenRoot".equals(mRoot.getClass().getSimpleName())) {
            mSkipResume = true;
        }
        // Reset to unknown so the first state report is always applied; the pause button starts
        // hidden.
        mMusicStatus = MUSIC_NONE;
        showButton(KeyEvent.KEYCODE_MEDIA_PAUSE, false);
        // Off the global thread, setup waits until resume finds no control.
        if (getContext().isGlobalThread())
            startMusicControlSetup();
    }

    @Override
    public void onCommand(String cmd) {
        if (mMusicControl == null) {
            return;
        }
        // playpause sets the state to the opposite of the last known one without waiting for
        // confirmation; for example, from MUSIC_STOP it calls updateState(true). check asks the
        // control instead.
        if ("playpause".equals(cmd)) {
            mMusicControl.onKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            updateState(mMusicStatus != MUSIC_PLAY);
        } else if ("prev".equals(cmd)) {
            mMusicControl.onKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else if ("next".equals(cmd)) {
            mMusicControl.onKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
        } else if ("check".equals(cmd)) {
            updateState(mMusicControl.isMusicActive());
        }
    }

    public void onKeyEvent(int keyCode, int action) {
        if (mMusicControl == null) {
            return;
        }
        // Every action is forwarded, but only play and pause releases change the state.
        mMusicControl.onKeyEvent(keyCode, action);
        // Only the key release updates the state, to the key that was pressed.
        if (action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                updateState(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY);
            }
        }
    }

    private int getKeyCode(String keyName) {
        Integer keyCode = sKeyMap.get(keyName);
        // Names outside sKeyMap yield KEYCODE_UNKNOWN, which the button handlers report as
        // unhandled.
        return keyCode == null ? KeyEvent.KEYCODE_UNKNOWN : keyCode.intValue();
    }

    @Override
    public boolean onButtonDown(String name) {
        int keyCode = getKeyCode(name);
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            return false;
        }
        // Returns true for a mapped button even before a control exists; onKeyEvent then does
        // nothing.
        onKeyEvent(keyCode, KeyEvent.ACTION_DOWN);
        return true;
    }

    @Override
    public boolean onButtonUp(String name) {
        // Unlike onButtonDown, a release is reported as unhandled when there is no control yet.
        if (mMusicControl == null) {
            return false;
        }
        int keyCode = getKeyCode(name);
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            return false;
        }
        // swap the play/pause buttons right away
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                showButton(KeyEvent.KEYCODE_MEDIA_PLAY, false);
                showButton(KeyEvent.KEYCODE_MEDIA_PAUSE, true);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                showButton(KeyEvent.KEYCODE_MEDIA_PLAY, true);
                showButton(KeyEvent.KEYCODE_MEDIA_PAUSE, false);
                break;
            default:
        }
        // Sent after the swap; a play release then calls updateState(true), which shows the same
        // buttons.
        onKeyEvent(keyCode, KeyEvent.ACTION_UP);
        return true;
    }

    @Override
    public boolean onButtonDoubleClick(String name) {
        // Double clicks and long clicks are left unhandled.
        return false;
    }

    @Override
    public boolean onButtonLongClick(String name) {
        return false;
    }

    @Override
    protected void onVisibilityChange(boolean visible) {
        super.onVisibilityChange(visible);
        // Becoming visible resumes the element and hiding pauses it.
        if (visible)
            this.resume();
        else
            this.pause();
    }

    @Override
    public void pause() {
        // pause and resume both consume this flag, so after init only one of the two calls is
        // skipped.
        if (mSkipResume) {
            mSkipResume = false;
            return;
        }
        if (isPaused())
            return;
        // Releasing the notifier stops status broadcasts from reaching updateState while paused.
        NotifierManager.getInstance(getContext().mContext).releaseNotifier("aliyun.intent.action.MUSIC_STATUS", mMusicStatueListener);
        super.pause();
        safeUnregisterReceiver();
    }

    @Override
    public void resume() {
        if (mSkipResume) {
            mSkipResume = false;
            return;
        }
        if (!isPaused())
            return;
        super.resume();

        // Reset so the first report after resuming always refreshes the buttons and frame rate.
        mMusicStatus = MUSIC_NONE;

        NotifierManager.getInstance(getContext().mContext).acquireNotifier("aliyun.intent.action.MUSIC_STATUS", mMusicStatueListener);

        // Without a control, setup runs and its onPostExecute handles registration; otherwise
        // registration happens here, and only when visible.
        if (mMusicControl == null)
            startMusicControlSetup();
        else if (isVisible()) {
            safeRegisterReceiver();
            // Asks the target package for its status with a broadcast.
            if (getContext().isGlobalThread())
                queryMusicStatus();
        }
    }

    /**
     * Handles MUSIC_STATUS notifications acquired in resume; the active extra defaults to false
     * when absent.
     */
    private NotifierManager.OnNotifyListener mMusicStatueListener = new NotifierManager.OnNotifyListener() {

        @Override
        public void onNotify(Context context, Intent intent, Object object) {
            String action = intent.getAction();
            if ("aliyun.intent.action.MUSIC_STATUS".equals(action)) {
                boolean active = intent.getBooleanExtra("active", false);
                updateState(active);
            }
        }
    };

    // obtains the music control on a background thread
    private MusicControlSetupTask mMusicControlSetupTask;

    private void startMusicControlSetup() {
        // A new task starts only when none exists or the last one has finished, so two setups
        // never overlap.
        if (mMusicControlSetupTask == null || mMusicControlSetupTask.getStatus() == AsyncTask.Status.FINISHED) {
            mMusicControlSetupTask = new MusicControlSetupTask();
            mMusicControlSetupTask.execute();
        }
    }

    private void cancelMusicControlSetup() {
        if (mMusicControlSetupTask != null) {
            if (mMusicControlSetupTask.getStatus() != AsyncTask.Status.FINISHED)
                mMusicControlSetupTask.cancel(true);
            mMusicControlSetupTask = null;
        }
    }

    private class MusicControlSetupTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; the current control is passed to the factory, and the task
            // result is the new control's isMusicActive.
            mMusicControl = MusicControlFactory.getMusicControl(getContext().mContext, MusicControlScreenElement.this
                    , getContext().getHandler(),
                            mPreferPackage, mMusicControl);
            if (DEBUG) Log.i(LOG_TAG, "MusicControl:" + mMusicControl);
            return mMusicControl.isMusicActive();
        }

        @Override
        protected void onPostExecute(Boolean isMusicActive) {
            // Runs on the main thread once the control is set.
            updateState(isMusicActive);
            // With autoShow, visibility follows playback, and show handles registration.
            if (mAutoShow) {
                show(isMusicActive);
            } else {
                if (isMusicActive)
                    safeRegisterReceiver();
                else {
                    mMusicStatus = MUSIC_NONE;
                    safeUnregisterReceiver();
                    requestFramerate(0f);
                }
                // On the global thread the control is registered even while music is idle,
                // overriding the unregister above, and a status query is sent.
                if (getContext().isGlobalThread()) {
                    if (!isMusicActive)
                        safeRegisterReceiver();
                    queryMusicStatus();
                }
            }
        }
    };

    /**
     * The query names the control's target package in the package extra.
     */
    private void queryMusicStatus() {
        if (mMusicControl != null) {
            Intent intent = new Intent("aliyun.intent.action.QUERY_MUSIC_STATUS");
            intent.putExtra("package", mMusicControl.getTargetPackage());
            getContext().mContext.sendBroadcast(intent);
        }
    }

    public void show(boolean show) {
        // Ignored when already in the requested visibility or before a control exists; hiding also
        // resets the status and drops the frame rate to 0.
        if (isVisibleInner() == show || mMusicControl == null)
            return;
        super.show(show);
        if (show)
            safeRegisterReceiver();
        else {
            mMusicStatus = MUSIC_NONE;
            safeUnregisterReceiver();
            requestFramerate(0f);
        }
        if (DEBUG) Log.i(LOG_TAG, "show: " + show);
    }

    @Override
    public void updateMetadata(String title, String albumArtist, String album) {
        // Title and artist variables are created on the first metadata update, and only for named
        // elements.
        if (mHasName) {
            if (mTitleVar == null) {
                mTitleVar = new IndexedStringVariable(mName, "title",
                        getVariables());
            }
            mTitleVar.set(title);
            if (mArtistVar == null) {
                mArtistVar = new IndexedStringVariable(mName, "artist",
                        getVariables());
            }
            mArtistVar.set(albumArtist);
        }
        if (mTextDisplay != null) {
            // If both strings are empty the display is hidden; otherwise the non-empty one is
            // shown, or both joined by three spaces, so title A and artist B give "A   B".
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(albumArtist)) {
                mTextDisplay.show(false);
            } else {
                if (TextUtils.isEmpty(title)) {
                    mTextDisplay.setText(albumArtist);
                } else if (TextUtils.isEmpty(albumArtist)) {
                    mTextDisplay.setText(title);
                } else {
                    mTextDisplay.setText(title + "   " + albumArtist);
                }
                mTextDisplay.show(true);
            }
        }
        if (!isPaused())
            requestUpdate();
    }

    @Override
    public void updateState(boolean isMusicActive) {
        // == groups left to right, so this tests (mMusicStatus == MUSIC_PLAY) == isMusicActive and
        // returns early when a known state is unchanged, for example MUSIC_STOP with false.
        if (mMusicStatus != MUSIC_NONE && mMusicStatus == MUSIC_PLAY == isMusicActive)
            return;
        if (DEBUG) {
            Log.d(LOG_TAG, "isMusicActive:" + isMusicActive + ", lastStatus:" + mMusicStatus + ", invoker:" + Thread.currentThread().getStackTrace()[3].getMethodName());
        }
        mMusicStatus = (isMusicActive) ? MUSIC_PLAY : MUSIC_STOP;
        // Exactly one of the play and pause buttons ends up shown.
        showButton(KeyEvent.KEYCODE_MEDIA_PLAY, !isMusicActive);
        showButton(KeyEvent.KEYCODE_MEDIA_PAUSE, isMusicActive);
        if (mHasName)
            mMusicStateVar.set(isMusicActive ? 1d : 0d);

        // Playing requests mPlayingFramerate (30 unless overridden); stopped requests 0.
        requestFramerate(isMusicActive ? mPlayingFramerate : 0f);
        if (!isPaused())
            requestUpdate();

        // The visualizer runs only while music plays, the element is visible and it is not paused.
        if (mSpectrumVisualizer != null)
            mSpectrumVisualizer.enableUpdate(isMusicActive && isVisible() && !isPaused());
    }

    @Override
    public void updateArtwork(Bitmap artwork) {
        if (DEBUG) {
            Log.d(LOG_TAG, "updateCover:" + Thread.currentThread().getStackTrace()[3].getMethodName());
        }
        // Null artwork falls back to the default cover, which may itself be null, while the
        // resource manager receives the raw artwork under music_album.
        if (mImageAlbumCover != null)
            mImageAlbumCover.setBitmap(artwork == null ? mDefaultAlbumCover : artwork);
        getContext().mResourceManager.updateBitmap(SRC_MUSIC_ALBUM, artwork);
        if (!isPaused())
            requestUpdate();
    }

}
