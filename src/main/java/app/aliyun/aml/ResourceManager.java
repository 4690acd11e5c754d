/*
 * Serves one layout's files through its ResourceLoader: bitmaps, the manifest as a DOM root, and
 * raw files copied into a MemoryFile. Decoded bitmaps are cached per manager in mBitmaps. Two
 * static pools are shared by every manager in the process: bitmaps stored under a key, and mask
 * buffers reached by index. setResourceDensity must be called before bitmaps are decoded, because
 * each bitmap is stamped with that density only once, when it is first decoded. Access to the maps
 * and the buffer list is synchronized on the collection itself.
 */
package app.aliyun.aml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.MemoryFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A layout's resources from its loader: bitmaps decoded once and cached, a bitmap cache shared by
 * all layouts, buffers for masks, manifests as DOM elements and files as MemoryFiles.
 */
public class ResourceManager {
    private static final String LOG_TAG = "ResourceManager";
    /**
     * Static, so one layout's putSharedBitmap is seen by every ResourceManager; clear never
     * empties it.
     */
    private static final HashMap<String, Bitmap> sSharedBitmaps = new HashMap<String, Bitmap>();
    /**
     * Indexed by the caller's key[0], not by name; a slot, once added, is never removed.
     */
    private static final ArrayList<Bitmap> sMaskBuffers = new ArrayList<Bitmap>();

    protected final ResourceLoader mLoader;
    protected final HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
    private int mResourceDensity;

    public ResourceManager(ResourceLoader loader) {
        mLoader = loader;
    }

    /**
     * The density that the theme's bitmaps are decoded at, so that they scale with the layout.
     */
    public void setResourceDensity(int density) {
        mResourceDensity = density;
    }

    /**
     * The bitmap of a file, or of the shared cache when the file was put there; null when there
     * is neither.
     */
    public Bitmap getBitmap(String src) {
        if (src == null) {
            return null;
        }
        // The lock is held only for the lookup, not for the decode, so two threads that miss at
        // once can both decode; the later put replaces the earlier bitmap.
        synchronized (mBitmaps) {
            Bitmap b = mBitmaps.get(src);
            if (b != null) {
                return b;
            }
        }
        // The shared cache is checked only after this manager's own cache. A shared hit is
        // returned without being copied into mBitmaps, so a later putSharedBitmap under that key
        // is still seen.
        Bitmap b = getSharedBitmap(src);
        if (b != null) {
            return b;
        }
        InputStream is = mLoader.getLocalizedInputStream(src, new long[1]);
        if (is == null) {
            return null;
        }
        try {
            b = BitmapFactory.decodeStream(is);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "out of memory decoding " + src);
        } finally {
            close(is);
        }
        if (b != null) {
            if (mResourceDensity > 0) {
                // With a display of 480 dpi and a scale of 1.5, the density is 320, so a canvas at
                // the display's density draws the bitmap 1.5 times larger, in step with the
                // layout.
                b.setDensity(mResourceDensity);
            }
            synchronized (mBitmaps) {
                mBitmaps.put(src, b);
            }
        }
        return b;
    }

    /**
     * Puts a bitmap in place of a file's (null drops it).
     */
    public void updateBitmap(String src, Bitmap b) {
        synchronized (mBitmaps) {
            if (b == null) {
                mBitmaps.remove(src);
            } else {
                mBitmaps.put(src, b);
            }
        }
    }

    public Bitmap getSharedBitmap(String key) {
        synchronized (sSharedBitmaps) {
            Bitmap b = sSharedBitmaps.get(key);
            // A bitmap that has been recycled counts as missing, which makes getBitmap fall back
            // to decoding the file.
            return b == null || b.isRecycled() ? null : b;
        }
    }

    public void putSharedBitmap(String key, Bitmap b) {
        synchronized (sSharedBitmaps) {
            sSharedBitmaps.put(key, b);
        }
    }

    /**
     * A buffer of at least w x h, the same for the same key: key[0] holds its index, -1 for none
     * yet. A buffer that is too small is replaced by a larger one.
     */
    public Bitmap getMaskBufferBitmap(int w, int h, int[] key) {
        w = Math.max(w, 1);
        h = Math.max(h, 1);
        synchronized (sMaskBuffers) {
            // A negative or out-of-range key gets a fresh slot at the end of the list, and its
            // index is written back into key[0]. For example, with two buffers already held,
            // key[0] becomes 2.
            if (key[0] < 0 || key[0] >= sMaskBuffers.size()) {
                key[0] = sMaskBuffers.size();
                sMaskBuffers.add(null);
            }
            Bitmap b = sMaskBuffers.get(key[0]);
            if (b == null || b.getWidth() < w || b.getHeight() < h) {
                if (b != null) {
                    // Growing keeps the larger size on each side. An existing 100x50 buffer asked
                    // for 80x60 becomes a new 100x60 buffer, so the same key can alternate between
                    // sizes without recreating its buffer each time.
                    w = Math.max(w, b.getWidth());
                    h = Math.max(h, b.getHeight());
                }
                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                sMaskBuffers.set(key[0], b);
            }
            return b;
        }
    }

    /**
     * The root element of a manifest, the loader's own when manifest is null.
     */
    public Element getManifestRoot(String manifest) {
        InputStream is = mLoader.getLocalizedInputStream(
                manifest == null ? mLoader.getManifestName() : manifest, new long[1]);
        if (is == null) {
            return null;
        }
        try {
            // Any parse or configuration error is logged and gives null, the same result as a
            // missing manifest.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
                    .getDocumentElement();
        } catch (Exception e) {
            Log.e(LOG_TAG, "bad manifest " + manifest, e);
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * The file's bytes in a MemoryFile, or null when there is no such file.
     */
    public MemoryFile getFile(String name) throws IOException {
        InputStream is = mLoader.getLocalizedInputStream(name, new long[1]);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The whole stream is read into memory first, because the MemoryFile's size has to be
            // known when it is created.
            while ((n = is.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // The size is at least 1, so an empty file still gets a one-byte MemoryFile with
            // nothing written into it.
            MemoryFile mf = new MemoryFile(name, Math.max(bytes.size(), 1));
            OutputStream os = mf.getOutputStream();
            os.write(bytes.toByteArray());
            os.close();
            return mf;
        } finally {
            close(is);
        }
    }

    /**
     * Only this manager's cache is emptied; the shared bitmaps and the mask buffers stay.
     */
    public void clear() {
        synchronized (mBitmaps) {
            mBitmaps.clear();
        }
    }

    /**
     * A failure to close is only logged, so it never replaces the result or the exception of the
     * caller.
     */
    private static void close(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "close", e);
        }
    }
}
