/*
 * Builds a ScreenContext from a Parameter and, from it, a FancyElementRoot. An explicit resource
 * loader is used first. Failing that, a zip file loader is used if the path exists; with neither,
 * the result is null.
 */
package app.aliyun.v3.widget;

import android.content.Context;
import android.os.Handler;

import app.aliyun.aml.LifecycleResourceManager;
import app.aliyun.aml.ResourceLoader;
import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.ZipResourceLoader;

import java.io.File;

public class FancyElementRootFactory<T extends ScreenElementRoot> {
	/**
	 * Returns null rather than throwing when no resource loader could be found.
	 */
	public static FancyElementRoot create(Parameter param) {
		ScreenContext context = createContext(param);
		return context == null ? null : new FancyElementRoot(context);
	}

	public static ScreenContext createContext(Parameter param) {
		final Context context = param.mContext;
		// A missing context fails immediately, before any loader or handler is created.
		if (context == null) {
			throw new NullPointerException();
		}

		ResourceLoader resourceLoader = param.mResourceLoader;
		String zipPath = param.mPath;
		// A zip path is used only when no loader was supplied and the file exists. The loader is
		// set to the configuration's current locale.
		if (resourceLoader == null && zipPath != null && new File(zipPath).exists()) {
			resourceLoader = new ZipResourceLoader(zipPath).setLocal(
					context.getResources().getConfiguration().locale);
		}

		if (resourceLoader == null) {
			return null;
		}

		Handler handler = param.mHandler;
		if (handler == null) {
			// A new Handler binds to the calling thread's Looper, so this path needs a thread that
			// has one.
			handler = new Handler();
		}

		// The durations are in milliseconds: 3,600,000 (one hour) and 360,000 (six minutes).
		LifecycleResourceManager resourceManager = new LifecycleResourceManager(resourceLoader,
				60 * 60 * 1000L, 6 * 60 * 1000L);
		return new ScreenContext(context, resourceManager, handler);
	}

	/**
	 * Each constructor fills one resource source. The handler is optional and chained through
	 * setHandler.
	 */
	public static class Parameter {
		private Context mContext;
		private Handler mHandler;

		private ResourceLoader mResourceLoader;
		private String mPath;

		public Parameter(Context context, String zipPath) {
			mContext = context;
			mPath = zipPath;
		}

		public Parameter(Context context, ResourceLoader resourceLoader) {
			mContext = context;
			mResourceLoader = resourceLoader;
		}

		public Parameter setHandler(Handler handler) {
			mHandler = handler;
			return this;
		}
	}
}
