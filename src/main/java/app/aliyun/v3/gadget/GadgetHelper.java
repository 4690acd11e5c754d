/*
 * Builds gadget views from gadget packages kept as files in a custom directory, a default system
 * directory or app assets, and lists the gadgets installed in those directories. Each load wraps
 * the package in a resource manager and a screen context that carries the caller's extra variables
 * and optional bitmap provider factory. It then loads a GadgetElementRoot, sizes it from the
 * gadget's span and wraps it in a GadgetView on RenderThread.globalThread. A load from the custom
 * directory falls back to the default directory with the same file name. A static default intent,
 * set through setDefaultIntent, is launched when a gadget's clock button is released.
 */
package app.aliyun.v3.gadget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import app.aliyun.aml.LifecycleResourceManager;
import app.aliyun.aml.ObjectFactory;
import app.aliyun.aml.RenderThread;
import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Variables;
import app.aliyun.aml.elements.ButtonScreenElement;
import app.aliyun.aml.util.AssetsResourceLoader;
import app.aliyun.aml.util.ZipResourceLoader;
import app.aliyun.content.res.IconCustomizer;
import app.aliyun.content.res.ThemeConstants;
import app.aliyun.media.MusicControlFactory;
import app.aliyun.v3.media.DuomiMusicControl;
import app.aliyun.v3.media.XiamiMusicControl;
import app.aliyun.v3.media.XiamiWalkmanControl;
import app.aliyun.v3.res.IconAlias;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * GadgetHelper is used to manipulate localized gadget interface. It can be used
 * to get gadget size and view.
 */
public class GadgetHelper {
    private static final String TAG = "GadgetHelper";

    private static final int CONFIG_COLUMN_MAX                   = 4;
    private static final String CONFIG_MANIFEST_NAME             = "manifest.xml";
    private static final String CONFIG_GADGET_DEFAULT_PATH       = "/system/auitheme/default/gadgets/";
    private static final String CONFIG_GADGET_CUSTOM_PATH        = "/data/system/auitheme/gadgets/";

    private static Intent sDefaultIntent;
    
    static {
        // Runs once, before any gadget is loaded. It loads the icon aliases and registers each
        // listed player package with its music control class.
        IconAlias.loadAlias(null);
        MusicControlFactory.register("com.xiami.walkman", XiamiWalkmanControl.class);
        MusicControlFactory.register("fm.xiami.yunos", XiamiMusicControl.class);
        MusicControlFactory.register("fm.xiami.main", XiamiMusicControl.class);
        MusicControlFactory.register("com.duomi.yunos",
                DuomiMusicControl.class);
        MusicControlFactory.register("com.duomi.android.manufacturer",
                DuomiMusicControl.class);
    }

    /**
     * Static-only class: the constructor throws, so it cannot be instantiated, not even
     * reflectively.
     */
    private GadgetHelper() {
        throw new AssertionError();
    }

    public static GadgetView getGadget(Context context, String path) {
        return getGadget(context, path, null);
    }
    
    /**
     * Returns null when no file exists at path or when parsing or loading throws. The file name
     * supplies the label and span through GadgetInfo.fromPath.
     */
    public static GadgetView getGadget(Context context, String path,
            Bundle bundle) {
        try {
            File f = new File(path);
            if (f.exists()) {
                GadgetInfo info = GadgetInfo.fromPath(path);
                return getGadget(context, info, bundle);
            }
        } catch (Exception e) {
            Log.e(TAG, "getGadget", e);
        }
        return null;
    }

    public static GadgetView getGadget(Context context, ComponentName app) {
        return getGadget(context, app, null);
    }
    
    /**
     * Tries each icon name IconCustomizer gives for the component, in order. For each name it
     * checks the custom directory before the default one and returns the first gadget that loads;
     * it returns null if none loads or the lookup throws.
     */
    public static GadgetView getGadget(Context context, ComponentName app,
            Bundle bundle) {
        try {
            Iterator<String> it = IconCustomizer.getIconNames(
                    app.getPackageName(), app.getClassName()).iterator();
            while (it.hasNext()) {
                String name = it.next();
                // find gadget in the custom directory first, then in the default one
                GadgetView view = getGadget(context, CONFIG_GADGET_CUSTOM_PATH
                        + name, bundle);
                if (view == null) {
                    view = getGadget(context, CONFIG_GADGET_DEFAULT_PATH + name,
                            bundle);
                }
                if (view != null) {
                    return view;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getGadget", e);
        }
        return null;
    }

    public static GadgetView getGadget(Context context, GadgetInfo info) {
        return getGadget(context, info, null);
    }
    
    /**
     * Posts to a Handler on the main looper, uses no bitmap provider factory and marks the view to
     * ignore visibility changes. The assets loaders do not set that flag.
     */
    public static GadgetView getGadget(Context context, GadgetInfo info,
            Bundle bundle) {
        GadgetView view = getGadget(context, info, new Handler(context
                .getMainLooper()), null, bundle);
        if (view != null) {
            view.setIgnoreVisibilityChange(true);
        }
        return view;
    }

    public static GadgetView getGadget(Context context, GadgetInfo info,
            Handler handler, ObjectFactory.BitmapProviderFactory factory) {
        return getGadget(context, info, handler, factory, null);
    }
    
    public static GadgetView getGadget(Context context, GadgetInfo info,
            Handler handler, ObjectFactory.BitmapProviderFactory factory, Bundle bundle) {
        // a gadget that fails to load from the custom directory is retried
        // from the default directory
        GadgetView view = getGadgetInner(context, info, handler, factory,
                bundle);
        // The retry rewrites info.path in the caller's own object, so after a fallback it points
        // at the default copy. For example, "/data/system/auitheme/gadgets/clock_4x2" becomes
        // "/system/auitheme/default/gadgets/clock_4x2".
        if ((view == null) && (info != null) && (info.path != null)
                && info.path.startsWith(CONFIG_GADGET_CUSTOM_PATH)) {
            info.path = CONFIG_GADGET_DEFAULT_PATH
                    + info.path.substring(CONFIG_GADGET_CUSTOM_PATH.length());
            view = getGadgetInner(context, info, handler, factory, bundle);
        }
        return view;
    }

    private static GadgetView getGadgetInner(Context context, GadgetInfo info,
            Handler handler, ObjectFactory.BitmapProviderFactory factory, Bundle bundle) {
        // A null info reaches the catch block through info.path and yields null, as does a package
        // whose root fails to load.
        try {
            // 10 hours cache
            LifecycleResourceManager rm = new LifecycleResourceManager(
                    new ZipResourceLoader(info.path, null, CONFIG_MANIFEST_NAME),
                    10 * 3600 * 1000L, 3600 * 1000L);
            ScreenContext screenContext = new ScreenContext(context, rm,
                    handler);
            // reset external viriables
            if (bundle != null) {
                fillExtra(screenContext.mVariables, bundle);
            }
            if (factory != null) {
                screenContext.registerObjectFactory("BitmapProvider",
                        factory);
            }
            ScreenElementRoot root = new GadgetElementRoot(screenContext);
            root.setDefaultFramerate(0);
            if (root.load()) {
                float size = root.getDefaultScreenWidth();
                // Width is a quarter of the default screen width per column, and height is 1.5/6
                // of that width per row. With a 720 px screen and a 4x2 gadget this gives 720/4*4
                // = 720 by 720*1.5/6*2 = 360.
                root.setupRawSize((size / CONFIG_COLUMN_MAX * info.spanX),
                        (float) (size * 1.5 / 6 * info.spanY), false);
                GadgetView view = new GadgetView(context, root, RenderThread
                        .globalThread(true), info);
                return view;
            }
        } catch (Exception e) {
            Log.e(TAG, "getGadget", e);
        }
        return null;
    }

    public static GadgetView getGadgetFromAssets(Context context,
            String assetsSubPath, Bundle bundle) {
        return getGadgetFromAssets(context, assetsSubPath, null, bundle);
    }

    public static GadgetView getGadgetFromAssets(Context context,
            String assetsSubPath, String exteriorPath, Bundle bundle) {
        GadgetInfo info;
        try {
            // fromAssets throws only for a null assetsSubPath, which returns null here without
            // logging.
            info = GadgetInfo.fromAssets(assetsSubPath, exteriorPath);
        } catch (Exception e) {
            return null;
        }
        return getGadgetFromAssetsInner(context, info, assetsSubPath,
                exteriorPath, new Handler(context.getMainLooper()), null,
                bundle);
    }

    private static GadgetView getGadgetFromAssetsInner(Context context,
            GadgetInfo info, String assetsSubPath, String exteriorPath,
            Handler handler, ObjectFactory.BitmapProviderFactory factory, Bundle bundle) {
        try {
            // 10 hours cache
            LifecycleResourceManager rm = new LifecycleResourceManager(
                    new AssetsResourceLoader(context, assetsSubPath,
                            exteriorPath, null, CONFIG_MANIFEST_NAME),
                    10 * 3600 * 1000L, 3600 * 1000L);
            ScreenContext screenContext = new ScreenContext(context, rm,
                    handler);
            // reset external viriables
            if (bundle != null) {
                fillExtra(screenContext.mVariables, bundle);
            }
            if (factory != null) {
                screenContext.registerObjectFactory("BitmapProvider",
                        factory);
            }
            ScreenElementRoot root = new GadgetElementRoot(screenContext);
            root.setDefaultFramerate(0);
            if (root.load()) {
                float size = root.getDefaultScreenWidth();
                // Asset gadgets are always 4x4, so a 720 px screen gives 720 by 720*1.5/6*4 = 720,
                // a square.
                root.setupRawSize((size / CONFIG_COLUMN_MAX * info.spanX),
                        (float) (size * 1.5 / 6 * info.spanY), false);
                GadgetView view = new GadgetView(context, root, RenderThread
                        .globalThread(true), info);
                return view;
            }
        } catch (Exception e) {
            Log.e(TAG, "getGadget", e);
        }
        return null;
    }
    
	/**
	 * Copies each bundle entry into the gadget's variables: strings as string variables, and
	 * Integer, Float, Long and Double values as numbers. Entries of any other type, and null
	 * values, fail every instanceof test and are skipped.
	 */
	public static void fillExtra(Variables viriables, Bundle bundle) {
        Set<String> keys = bundle.keySet();
        if (keys != null) {
            for (String key : keys) {
                Object object = bundle.get(key);
                if (object instanceof String) {
                    viriables.putStr(key, (String) object);
                } else if (object instanceof Integer) {
                    viriables.putNum(key, ((Integer) object).intValue());
                } else if (object instanceof Float) {
                    viriables.putNum(key, ((Float) object).floatValue());
                } else if (object instanceof Long) {
                    viriables.putNum(key, ((Long) object).longValue());
                } else if (object instanceof Double) {
                    viriables.putNum(key, (Double) object);
                }
            }
        }
    }

    /**
     * The intent is shared by every gadget root in the process, and its flags are replaced each
     * time it is launched.
     */
    public static void setDefaultIntent(Intent intent) {
        sDefaultIntent = intent;
    }

    public static class GadgetElementRoot extends ScreenElementRoot {

        public GadgetElementRoot(ScreenContext c) {
            super(c);
        }

        @Override
        public void onButtonInteractive(ButtonScreenElement button,
                ButtonScreenElement.ButtonAction action) {
            // Only the release of a button named "clock_button" launches the default intent.
            // Nothing happens when no intent is set, and launch failures are only logged. NEW_TASK
            // is required because the root's context need not be an activity.
            if (ButtonScreenElement.ButtonAction.Up == action) {
                if ("clock_button".equals(button.getName())) {
                    if (sDefaultIntent != null) {
                        try {
                            sDefaultIntent
                                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            getContext().mContext.startActivity(sDefaultIntent);
                        } catch (Exception e) {
                            Log.e(TAG, "launch failed: " + e.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Non-system processes also search external storage by default.
     */
    public static List<GadgetInfo> listGadgets() {
        return listGadgets(!app.aliyun.os.Process.IS_SYSTEM);
    }
    
    public static synchronized List<GadgetInfo> listGadgets(boolean accessSdcard) {
        // When set, this one directory replaces the default and custom search paths.
        String gadgetsDir = ThemeConstants.getGadgetsDirectory();
        if (gadgetsDir != null) {
            return listGadgets(new String []{gadgetsDir});
        }
        // In a system process only the default and custom directories are searched, and
        // accessSdcard is ignored. Otherwise accessSdcard adds "gadgets/" under external storage
        // as a third directory.
        return app.aliyun.os.Process.IS_SYSTEM
                ? listGadgets(new String[] { CONFIG_GADGET_DEFAULT_PATH,
                        CONFIG_GADGET_CUSTOM_PATH })
                : (accessSdcard
                ? listGadgets(new String[] { CONFIG_GADGET_DEFAULT_PATH,
                                CONFIG_GADGET_CUSTOM_PATH,
                                Environment.getExternalStorageDirectory()
                                        .getAbsolutePath()
                                        + "/"
                                        + "gadgets/" })
                        : listGadgets(new String[] {
                                CONFIG_GADGET_DEFAULT_PATH,
                                CONFIG_GADGET_CUSTOM_PATH }));
    }
    
    /**
     * Keys are labels in listing order. A repeated label keeps its first position but takes the
     * later GadgetInfo.
     */
    public static Map<String, GadgetInfo> listGadgetSet(boolean accessSdcard) {
        Map<String, GadgetInfo> map = new LinkedHashMap<String, GadgetInfo>();
        List<GadgetInfo> infos = listGadgets(accessSdcard);
        for (GadgetInfo info : infos) {
            map.put(info.label, info);
        }
        return map;
    }

    private static List<GadgetInfo> listGadgets(String [] dirs) {
        final int dcount = dirs.length;
        List<GadgetInfo> gadgets = new ArrayList<GadgetInfo>();
        final FilenameFilter filter = new GadgetInfo.GadgetNameFilter();
        final String[][] names = new String[dcount][];
        for (int i = 0; i < dcount; i++) {
            names[i] = listGadgetFileNames(dirs[i], filter);
        }
        // Only names found in the first directory are listed, so a gadget present only in later
        // directories is left out. A missing first directory gives an empty list.
        if (names[0] != null) {
            for (String name : names[0]) {
                String path = dirs[0];
                // The loop continues after a match, so the last directory that holds the name
                // wins: a "clock_4x2" in both the default and custom directories loads from the
                // custom one.
                for (int i = 1; i < dcount; i++) {
                    if (names[i] != null) {
                        for (String n : names[i]) {
                            if (n.equals(name)) {
                                path = dirs[i];
                                break;
                            }
                        }
                    }
                }
                try {
                    GadgetInfo gadget = GadgetInfo.fromPath(path + name);
                    gadgets.add(gadget);
                } catch (Exception e) {
                    Log.e(TAG, "list gadget error", e);
                }
            }
        }
        return gadgets;
    }

    /**
     * Returns null for a missing path or a path that is not a directory; otherwise it returns the
     * file names the filter accepts.
     */
    private static String [] listGadgetFileNames(String path, FilenameFilter filter) {
        File sys = new File(path);
        if (sys.exists() && sys.isDirectory()) {
            return sys.list(filter);
        }
        return null;
    }
    
}
