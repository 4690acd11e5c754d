/*
 * A process-wide static store of the current session's play state, track text and artwork, filled
 * through the setters and read by GeneralMusicControl. sendMessage posts one of the MSG codes to
 * the registered handler, and key releases go back through the click listener. The handler and the
 * listener are held by soft references, so their owners must keep them strongly referenced to keep
 * receiving. clear resets the track data and marks the holder unavailable.
 */
package app.aliyun.media;

import android.graphics.Bitmap;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.util.Log;

import app.aliyun.os.Config;

import java.lang.ref.SoftReference;

public class MusicInfoHolder {

    protected static final String LOG_TAG = "AliMusicInfoHolder";
    protected static final boolean DEBUG = Config.DEBUG;
    
    public interface MediaButtonClickListener {
        
        void onMediaButtonClick(int keyCode);
    }

    public static final int MSG_UPDATE_STATE = 100;
    public static final int MSG_SET_METADATA = 101;
    public static final int MSG_SET_ARTWORK = 102;

    private static String sAlbumArtist;
    private static String sTitle;
    private static String sAlbum;
    private static Bitmap sArtwork;

    /**
     * Guards only the artwork. The other fields are plain statics without any locking.
     */
    private static Object sLock = new Object();
    private static boolean sIsAvaliable;
    private static SoftReference<Handler> sHandler;
    private static SoftReference<MediaButtonClickListener> sMediaButtonClickListener;

    private static int sCurrentPlayState;

    public static void setHandler(Handler handler) {
        sHandler = (handler == null) ? null :
            new SoftReference<Handler>(handler);
    }
    
    public static int getCurrentPlayState() {
        return sCurrentPlayState;
    }
    
    public static void setCurrentPlayState(int state) {
        sCurrentPlayState = state;
    }
    
    /**
     * A session that is still connecting counts as playing.
     */
    public static boolean isPlaying(){
        return sCurrentPlayState == PlaybackState.STATE_PLAYING ||
                sCurrentPlayState == PlaybackState.STATE_CONNECTING;
    }

    public static String getAlbumArtist() {
        return sAlbumArtist;
    }

    public static void setAlbumArtist(String albumArtist) {
        sAlbumArtist = albumArtist;
    }

    public static String getTitle() {
        return sTitle;
    }

    public static void setTitle(String title) {
        sTitle = title;
    }

    public static String getAlbum() {
        return sAlbum;
    }

    public static void setAlbum(String album) {
        sAlbum = album;
    }

    public static boolean isAvaliable() {
        return sIsAvaliable;
    }

    public static void setAvaliable(boolean isAvaliable) {
        sIsAvaliable = isAvaliable;
    }

    public static void sendMediaButtonClick(int keyCode) {
        if (sMediaButtonClickListener != null) {
            MediaButtonClickListener listener = sMediaButtonClickListener.get();
            if (listener != null) {
                listener.onMediaButtonClick(keyCode);
            }
        }
    }

    public static void setMediaButtonClickListener(MediaButtonClickListener listener) {
        sMediaButtonClickListener = listener == null ? null :
                new SoftReference<MediaButtonClickListener>(listener);
    }

    public static Bitmap getArtwork() {
        synchronized (sLock) {
            return sArtwork;
        }
    }

    public static void setArtwork(Bitmap artwork) {
        synchronized (sLock) {
            MusicInfoHolder.sArtwork = artwork;
        }
    }

    /**
     * Leaves the handler and the listener registered.
     */
    public static void clear() {
        if (DEBUG) {
            Log.i(LOG_TAG, "clear");
        }
        sTitle = sAlbumArtist = sAlbum = null;
        setArtwork(null);
        sCurrentPlayState = PlaybackState.STATE_NONE;
        sIsAvaliable = false;
    }
    
    /**
     * Removes pending messages of the same code before posting, so several quick updates leave one
     * queued message. The receiver then reads the latest values from the holder.
     */
    public static void sendMessage(int event) {
        if (sHandler != null) {
            Handler handler = sHandler.get();
            if (handler != null) {
                handler.removeMessages(event);
                handler.obtainMessage(event).sendToTarget();
            }
        }
    }
}
