/*
 * Fallback music control used when no registered per-app control matches. When MusicInfoHolder
 * reports itself available, key releases go to the holder's click listener. State, metadata and
 * artwork then arrive as holder messages, handled on the looper of the handler passed in.
 * Otherwise it uses the base class's broadcast media keys and audio manager checks. Registering
 * installs its handler in the holder, and unregistering removes it, so only one control receives
 * holder messages at a time.
 */
package app.aliyun.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.List;

public class GeneralMusicControl extends MusicControlFactory.CommonMusicControl {

    protected static final String LOG_TAG = "GeneralMusicControl";
    private boolean mSetTargetPackage;
    private Handler mHandler;

    public static boolean isAvaliable() {
        return MusicInfoHolder.isAvaliable();
    }

    public GeneralMusicControl(Context context, MusicControlFactory.TrackUpdateCallback callback, Handler handler) {
        super(context, callback, handler);
        // Starts false so that broadcast key presses do not reschedule the audio poll.
        // isMusicActive overwrites it with the holder's availability on every call.
        mCheckActive = false;
        mHandler = new Handler(handler.getLooper()) {
            
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MusicInfoHolder.MSG_UPDATE_STATE:
                        responseState(MusicInfoHolder.isPlaying());
                        break;
                    case MusicInfoHolder.MSG_SET_METADATA:
                        responseMetadata(MusicInfoHolder.getTitle(), MusicInfoHolder.getAlbumArtist(),
                                MusicInfoHolder.getAlbum());
                        break;
                    case MusicInfoHolder.MSG_SET_ARTWORK:
                        responseArtwork(MusicInfoHolder.getArtwork());
                        break;
                }
            }
        };
    }

    @Override
    public void onKeyEvent(int keyCode, int action) {
        if (isAvaliable()) {
            if (action == KeyEvent.ACTION_UP) {
                MusicInfoHolder.sendMediaButtonClick(keyCode);
            }
        } else {
            // A broadcast sent with a null target raises mSetTargetPackage, so the next active
            // isMusicActive picks a target from the active process list.
            super.onKeyEvent(keyCode, action);
            // need init target result
            mSetTargetPackage = mTargetPackage == null;
        }
    }

    @Override
    public void doRegister() {
        MusicInfoHolder.setHandler(mHandler);
    }

    @Override
    public void doUnregister() {
        MusicInfoHolder.setHandler(null);
    }

    @Override
    public boolean isMusicActive() {
        boolean isActive = false;
        if (mCheckActive = isAvaliable()) {
            isActive = MusicInfoHolder.isPlaying();
        } else {
            isActive = super.isMusicActiveRaw();
        }

        if (isActive && mSetTargetPackage) {
            List<String> result = MusicControlFactory.getActiveProcessNameList(mContext);
            // Stores an empty string rather than null when no process is found. The next broadcast
            // key press therefore sees a non-null target, clears the flag and stops the lookups.
            mTargetPackage = result != null && result.size() != 0 ?
                    result.get(0) : "";
        }
        return isActive;
    }

    @Override
    protected void requestMetadata() {
        responseMetadata(MusicInfoHolder.getTitle(), MusicInfoHolder.getAlbumArtist(),
                MusicInfoHolder.getAlbum());
        responseArtwork(MusicInfoHolder.getArtwork());
    }
}
