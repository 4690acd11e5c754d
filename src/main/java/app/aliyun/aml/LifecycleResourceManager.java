/*
 * Wraps ResourceManager's bitmap lookup with a record of when each source was last asked for. At
 * most once every checkTime ms, a request first sweeps that record and drops from mBitmaps every
 * source unused for inactiveTime ms. The record is guarded by the mBitmaps lock and is emptied
 * along with the cache in clear().
 */
package app.aliyun.aml;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A ResourceManager that drops bitmaps unused for inactiveTime ms, checking at most once every
 * checkTime ms.
 */
public class LifecycleResourceManager extends ResourceManager {
    private final long mInactiveTime;
    private final long mCheckTime;
    private final HashMap<String, Long> mLastUse = new HashMap<String, Long>();
    private long mLastCheck;

    public LifecycleResourceManager(ResourceLoader loader, long inactiveTime, long checkTime) {
        super(loader);
        mInactiveTime = inactiveTime;
        mCheckTime = checkTime;
        // Starting the clock at construction means the first sweep comes no sooner than checkTime
        // ms later.
        mLastCheck = SystemClock.elapsedRealtime();
    }

    @Override
    public Bitmap getBitmap(String src) {
        long now = SystemClock.elapsedRealtime();
        synchronized (mBitmaps) {
            // With checkTime 10000 and inactiveTime 60000: a call at 70000, with the last check at
            // 55000, sweeps and drops every source last used at 10000 or before.
            if (now - mLastCheck >= mCheckTime) {
                mLastCheck = now;
                Iterator<Map.Entry<String, Long>> it = mLastUse.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Long> e = it.next();
                    if (now - e.getValue() >= mInactiveTime) {
                        mBitmaps.remove(e.getKey());
                        it.remove();
                    }
                }
            }
            // This source's time is refreshed only after the sweep, so an old entry for it can be
            // dropped and then asked for again by super.getBitmap below.
            mLastUse.put(src, now);
        }
        // The base lookup runs outside this lock.
        return super.getBitmap(src);
    }

    @Override
    public void clear() {
        super.clear();
        synchronized (mBitmaps) {
            mLastUse.clear();
        }
    }
}
