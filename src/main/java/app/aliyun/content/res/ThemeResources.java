/*
 * Serves theme content from a process-wide instance that lazily opens three archives (icons,
 * lockstyle, fancy wallpaper) and decodes the lock wallpaper image. Each item is located by taking
 * the first existing file among the active ThemeConstants path, the custom path, the default path
 * (not used for icons) and, outside system or debug processes, a file on external storage. Opened
 * archives are kept until reset closes everything and drops the instance, or until refresh forgets
 * the archives that report themselves dirty, so the next access reopens them from the current
 * paths. IconCustomizer probes the icon archive through hasFancyIcon and hasRawIconPath, and
 * callers then read entries as streams, bitmaps or drawables.
 */
package app.aliyun.content.res;

import aliyun.util.ImageUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import app.aliyun.aml.Constants;
import app.aliyun.graphics.FastBitmapDrawable;
import app.aliyun.os.Process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import libcore.io.IoUtils;

public class ThemeResources {

    private static final String LOG_TAG = "ThemeResources";

    /**
     * Device dpi, which also forms the card-icon folder name; for example, 480 gives "den480".
     */
    public static final int sDendityDpi = Constants.DENSITY_DPI;
    public static final String sDensityName = "den" + sDendityDpi;

    private static volatile ThemeResources sThemeResources = null;

    /**
     * Synchronized so concurrent first callers share one instance; a fresh instance opens nothing
     * until an archive is needed.
     */
    public static synchronized ThemeResources getSystem() {
        if (sThemeResources == null) {
            sThemeResources = new ThemeResources();
        }
        return sThemeResources;
    }

    /**
     * Closes the archives and recycles the cached lock wallpaper, ignoring any error, then drops
     * the instance so the next getSystem builds one from the current ThemeConstants paths.
     */
    public static void reset() {
        if (sThemeResources != null) {
            try {
                sThemeResources.clear();
            } catch (Throwable e) {
            }
            sThemeResources = null;
        }
    }

    /**
     * Does nothing before the first getSystem call, and leaves the lock wallpaper cache untouched.
     */
    public static void refresh() {
        if (sThemeResources != null) {
            sThemeResources.checkDirty();
        }
    }

    private ZipFile mIconFile;
    private ZipFile mLockStyleFile;
    private ZipFile mFancyWallpaperFile;
    /**
     * Held weakly so the decoded wallpaper can be collected once no caller holds it, after which
     * getLockWallpaper decodes it again.
     */
    private WeakReference<Bitmap> mLockWallpaper;
    private String mLockWallpaperPath;

    private ThemeResources() {
    }

    /**
     * A failed open leaves the field null, so every later call searches the candidate paths again
     * until one opens.
     */
    private ZipFile getIconFile() {
        if (mIconFile == null) {
            mIconFile = getZipFile(ThemeConstants.CONFIG_ICONS_PATH,
                    ThemeConstants.CONFIG_ICONS_CUSTOM_PATH,
                    getExternalAvaliablePath(ThemeConstants.CONFIG_ICONS_NAME));
        }
        return mIconFile;
    }

    private ZipFile getLockStyleFile() {
        if (mLockStyleFile == null) {
            mLockStyleFile = getZipFile(ThemeConstants.CONFIG_LOCKSTYLE_PATH,
                    ThemeConstants.CONFIG_LOCKSTYLE_CUSTOM_PATH,
                    ThemeConstants.CONFIG_LOCKSTYLE_DEFAULT_PATH,
                    getExternalAvaliablePath(ThemeConstants.CONFIG_LOCKSTYLE_NAME));
        }
        return mLockStyleFile;
    }

    private ZipFile getFancyWallpaperFile() {
        if (mFancyWallpaperFile == null) {
            mFancyWallpaperFile = getZipFile(ThemeConstants.CONFIG_FANCYWALLPAPER_PATH,
                    ThemeConstants.CONFIG_FANCYWALLPAPER_CUSTOM_PATH,
                    ThemeConstants.CONFIG_FANCYWALLPAPER_DEFAULT_PATH,
                    getExternalAvaliablePath(ThemeConstants.CONFIG_FANCYWALLPAPER_NAME));
        }
        return mFancyWallpaperFile;
    }

    /**
     * The same retry rule applies here: while no candidate file exists, the path stays null and is
     * searched again on each call.
     */
    private String getLockWallpaperPath() {
        if (mLockWallpaperPath == null) {
            mLockWallpaperPath = getAvaliablePath(ThemeConstants.CONFIG_LOCKWALLPAPER_PATH,
                    ThemeConstants.CONFIG_LOCKWALLPAPER_CUSTOM_PATH,
                    ThemeConstants.CONFIG_LOCKWALLPAPER_DEFAULT_PATH,
                    getExternalAvaliablePath(ThemeConstants.CONFIG_LOCKWALLPAPER_NAME));
        }
        return mLockWallpaperPath;
    }

    public boolean hasFancyIcon(String name) {
        ZipFile iconFile = getIconFile();
        if (iconFile != null) {
            ZipEntry e = iconFile.getEntry(IconCustomizer.FANCY_ICONS_INNER_PATH + name);
            return (e != null && e.isDirectory());
        }
        return false;
    }

    /**
     * Lists directory names exactly one level under fancy_icons/, cutting off the prefix and
     * trailing slash, so entry "fancy_icons/clock/" yields "clock". An archive that cannot be
     * opened gives an empty array.
     */
    public String[] getFancyIcons() {
        ArrayList<String> icons = new ArrayList<String>();
        ZipFile iconFile = getIconFile();
        if (iconFile != null) {
            String inner = IconCustomizer.FANCY_ICONS_INNER_PATH;
            int innerLength = inner.length();
            Enumeration<? extends ZipEntry> entries = iconFile.entries();
            ZipEntry e;
            String name;
            while (entries.hasMoreElements()) {
                e = entries.nextElement();
                name = e.getName();
                if (e.isDirectory() && name.startsWith(inner) && isSubFolder(name)) {
                    icons.add(name.substring(innerLength, name.length() - 1));
                }
            }
        }
        return icons.toArray(new String[icons.size()]);
    }

    /**
     * Counts slashes from the end and stops as soon as a third appears. "fancy_icons/clock/" has
     * two and passes, while "fancy_icons/" (one) and "fancy_icons/clock/a/" (three) are rejected.
     */
    private static boolean isSubFolder(String path) {
        int split = 0;
        for (int i = path.length() - 1; i >= 0; --i) {
            if (path.charAt(i) == '/') {
                split++;
            }
            if (split > 2) {
                return false;
            }
        }
        if (split == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any exception while opening the first existing path yields null, which callers treat as no
     * archive.
     */
    public static ZipFile getZipFile(String... paths) {
        try {
            return new ZipFile(getAvaliablePath(paths));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The last argument is an entry name, not a path, so at least one argument is required.
     * Existing archives lacking that entry are closed and the next path is tried; an exception
     * while opening or reading any of them ends the search with null instead of trying the rest.
     */
    public static ZipFile getValidZipFile(String... paths) {
        String path;
        String entry = paths[paths.length - 1];
        ZipFile z;
        File f;
        int N = paths.length - 1;
        for (int i = 0; i < N; ++i) {
            path = paths[i];
            if (path != null && (f = new File(path)) != null && f.exists()) {
                try {
                    z = new ZipFile(f);
                    if (z.getEntry(entry) == null) {
                        z.close();
                        continue;
                    } else {
                        return z;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static boolean hasLockWallpaper() {
        return getSystem().hasLockWallpaperInner();
    }

    private boolean hasLockWallpaperInner() {
        return mLockWallpaper != null && mLockWallpaper.get() != null;
    }

    public static FastBitmapDrawable getLockWallpaperCache(Context context) {
        return getLockWallpaperCache(context, 0);
    }

    /**
     * Picks a decode target size from the density constant; any dpi other than the three listed
     * falls through to 720 by 1280.
     */
    public static FastBitmapDrawable getLockWallpaperCache(Context context, int coverColor) {
        int width;
        int height;
        switch (sDendityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                width = 240;
                height = 320;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                width = 320;
                height = 480;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                width = 540;
                height = 960;
                break;
            default:
                width = 720;
                height = 1280;
        }
        return getLockWallpaperCache(context, coverColor, width, height);
    }

    /**
     * Drops the cache without recycling, so a bitmap still held by a drawable stays usable; the
     * next request decodes afresh.
     */
    public void clearLockWallpaper() {
        mLockWallpaper = null;
    }

    public static FastBitmapDrawable getLockWallpaperCache(Context context, int coverColor,
            int width, int height) {
        return getSystem().getLockWallpaper(context, coverColor, width, height);
    }

    /**
     * Reuses the cached bitmap if it is still reachable and not recycled, wrapping it in a new
     * drawable with the given coverColor. Otherwise it decodes in two passes: the first reads only
     * the image bounds, and the second decodes with the sample size ImageUtils computes for the
     * requested width and height, keeping memory near the target size.
     */
    public FastBitmapDrawable getLockWallpaper(Context context, int coverColor,
            int width, int height) {
        try {
            if (mLockWallpaper != null) {
                Bitmap bmp = mLockWallpaper.get();
                if (bmp != null && !bmp.isRecycled()) {
                    return new FastBitmapDrawable(bmp, coverColor);
                }
            }
            String path = getLockWallpaperPath();
            if (path == null) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // On low-RAM devices the image is decoded to RGB_565, which uses half the bytes per
            // pixel of ARGB_8888, with dithering to soften banding.
            if (Constants.IS_LOW_RAM_DEVICE) {
                opts.inDither = true;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            opts.inSampleSize = ImageUtils.computeSampleSize(opts, width, height);
            opts.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(path, opts);
            if (bmp == null) {
                return null;
            }
            // Only a successful decode is cached; a null path or failed decode leaves the cache as
            // it was.
            mLockWallpaper = new WeakReference<Bitmap>(bmp);
            return new FastBitmapDrawable(bmp, coverColor);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "get wallpaper error", e);
            return null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "get wallpaper error", e);
            return null;
        }
    }

    /**
     * Returns the first non-null path that exists on disk, in argument order, so earlier arguments
     * take priority; if none exists the result is null.
     */
    private static String getAvaliablePath(String... paths) {
        for (String p : paths) {
            if (p != null && new File(p).exists()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Null in debug builds or a system process, which makes getAvaliablePath skip the external
     * candidate.
     */
    private static String getExternalAvaliablePath(String name) {
        return (Constants.DEBUG || Process.IS_SYSTEM ? null : Environment
                .getExternalStorageDirectory().getAbsolutePath() + '/' + name);
    }

    /**
     * density {from, to} lets the decoder scale, e.g. {320, 480} turns a 96px icon into 144px. With
     * supportNinePatch, a nine-patch chunk gives a NinePatchDrawable. An undecodable entry yields
     * null through the catch.
     */
    public Drawable getRawIconDrawable(Resources res, String path, int[] density,
            boolean supportNinePatch) {
        ZipFile iconFile = getIconFile();
        if (iconFile != null) {
            InputStream is = null;
            try {
                ZipEntry entry = iconFile.getEntry(path);
                if (entry == null) {
                    return null;
                }
                is = iconFile.getInputStream(entry);
                Rect padding = new Rect();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                if (density != null) {
                    opts.inDensity = density[0];
                    opts.inTargetDensity = density[1];
                }
                final Bitmap bmp = BitmapFactory.decodeStream(is, padding, opts);
                byte[] chunk = bmp.getNinePatchChunk();
                final Drawable drawable;
                if (chunk == null || !supportNinePatch) {
                    drawable = new FastBitmapDrawable(bmp);
                } else {
                    drawable = new NinePatchDrawable(res, bmp, chunk, null, path);
                }
                return drawable;
            } catch (OutOfMemoryError e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                // The stream is closed on every exit, including the early return and failures; the
                // drawable keeps only the decoded bitmap.
                IoUtils.closeQuietly(is);
            }
        }
        return null;
    }

    /**
     * Entries live under res/; the caller owns the returned stream and must close it.
     */
    public InputStream getIconStream(Resources res, String resName) {
        ZipFile iconFile = getIconFile();
        if (iconFile != null) {
            try {
                ZipEntry entry = iconFile.getEntry(ThemeConstants.CONFIG_ICON_RES_SUBFOLDER
                        + resName);
                if (entry == null) {
                    return null;
                }
                return iconFile.getInputStream(entry);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * When given, size receives the entry's uncompressed size, which ZipEntry reports as -1 when
     * unknown. A null path or missing entry gives null.
     */
    public InputStream getRawIconStream(String path, long[] size) {
        ZipFile iconFile = getIconFile();
        if (iconFile != null && path != null) {
            try {
                ZipEntry entry = iconFile.getEntry(path);
                if (entry == null) {
                    return null;
                }
                if (size != null) {
                    size[0] = entry.getSize();
                }
                return iconFile.getInputStream(entry);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public boolean hasRawIconPath(String path) {
        ZipFile iconFile = getIconFile();
        return (iconFile != null && path != null && iconFile.getEntry(path) != null);
    }

    /**
     * Same contract as getRawIconStream but over the fancy wallpaper archive, with paths used
     * exactly as given.
     */
    public InputStream getFancyWallpaperFileStream(String path, long[] size) {
        ZipFile fancyWallpaperFile = getFancyWallpaperFile();
        if (fancyWallpaperFile != null) {
            try {
                ZipEntry entry = fancyWallpaperFile.getEntry(path);
                if (entry == null) {
                    return null;
                }
                if (size != null) {
                    size[0] = entry.getSize();
                }
                return fancyWallpaperFile.getInputStream(entry);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public boolean containsFancyWallpaperEntry(String path) {
        ZipFile fancyWallpaperFile = getFancyWallpaperFile();
        return (fancyWallpaperFile != null && fancyWallpaperFile.getEntry(path) != null);
    }

    /**
     * Paths are relative to the advance/ folder of the lockstyle archive.
     */
    public InputStream getFancyLockscreenFileStream(String path, long[] size) {
        ZipFile lockStyleFile = getLockStyleFile();
        if (lockStyleFile != null) {
            try {
                ZipEntry entry = lockStyleFile.getEntry(ThemeConstants.CONFIG_LOCKSTYLE_SUBFOLDER
                        + path);
                if (entry == null) {
                    return null;
                }
                if (size != null) {
                    size[0] = entry.getSize();
                }
                return lockStyleFile.getInputStream(entry);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public boolean containsFancyLockscreenEntry(String path) {
        ZipFile lockStyleFile = getLockStyleFile();
        return (lockStyleFile != null && lockStyleFile.getEntry(ThemeConstants.CONFIG_LOCKSTYLE_SUBFOLDER
                + path) != null);
    }

    /**
     * Returns a bare bitmap decoded from res/<resName>. Like getIconDrawable, it applies no
     * density scaling.
     */
    public Bitmap getIcon(Resources res, String resName) {
        ZipFile iconFile = getIconFile();
        if (iconFile != null) {
            InputStream is = null;
            try {
                ZipEntry entry = iconFile.getEntry(ThemeConstants.CONFIG_ICON_RES_SUBFOLDER
                        + resName);
                if (entry == null) {
                    return null;
                }
                is = iconFile.getInputStream(entry);
                return BitmapFactory.decodeStream(is);
            } catch (OutOfMemoryError e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                IoUtils.closeQuietly(is);
            }
        }
        return null;
    }

    public Drawable getIconDrawable(Resources res, String resName) {
        return getRawIconDrawable(res, ThemeConstants.CONFIG_ICON_RES_SUBFOLDER + resName, null,
                false);
    }

    /**
     * Releases the archives and the wallpaper bitmap if the instance is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    /**
     * Close errors are ignored so one failing archive does not keep the others open. Recycling
     * frees the wallpaper pixels at once, so drawables returned earlier around that bitmap can no
     * longer draw it.
     */
    private void clear() {
        if (mIconFile != null) {
            try {
                mIconFile.close();
            } catch (IOException e) {
            }
        }
        if (mLockStyleFile != null) {
            try {
                mLockStyleFile.close();
            } catch (IOException e) {
            }
        }
        if (mFancyWallpaperFile != null) {
            try {
                mFancyWallpaperFile.close();
            } catch (IOException e) {
            }
        }
        if (mLockWallpaper != null) {
            Bitmap bmp = mLockWallpaper.get();
            if (bmp != null) {
                bmp.recycle();
            }
            mLockWallpaper = null;
        }
    }

    /**
     * Archives whose closeDirty returns true are forgotten, so the next getter reopens them from
     * the current paths; the wallpaper path and bitmap are kept.
     */
    private void checkDirty() {
        if (mIconFile != null && mIconFile.closeDirty()) {
            mIconFile = null;
        }
        if (mLockStyleFile != null && mLockStyleFile.closeDirty()) {
            mLockStyleFile = null;
        }
        if (mFancyWallpaperFile != null && mFancyWallpaperFile.closeDirty()) {
            mFancyWallpaperFile = null;
        }
    }
}
