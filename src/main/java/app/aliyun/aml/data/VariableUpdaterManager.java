/*
 * Holds the updaters of one context and forwards each lifecycle call to all of them in the order
 * they were added. tick passes the same time to every updater, so all of them see one clock per
 * call.
 */
package app.aliyun.aml.data;

import app.aliyun.aml.ScreenContext;

import java.util.ArrayList;

/**
 * The updaters of a root, which it passes its life cycle to.
 */
public class VariableUpdaterManager {
    private final ScreenContext mContext;
    private final ArrayList<VariableUpdater> mUpdaters = new ArrayList<VariableUpdater>();

    public VariableUpdaterManager(ScreenContext context) {
        mContext = context;
    }

    public ScreenContext getContext() {
        return mContext;
    }

    /**
     * Updaters added after init never get init from here, and one added twice gets every call
     * twice.
     */
    public void add(VariableUpdater u) {
        mUpdaters.add(u);
    }

    public void init() {
        for (VariableUpdater u : mUpdaters) {
            u.init();
        }
    }

    public void tick(long currentTime) {
        for (VariableUpdater u : mUpdaters) {
            u.tick(currentTime);
        }
    }

    public void pause() {
        for (VariableUpdater u : mUpdaters) {
            u.pause();
        }
    }

    public void resume() {
        for (VariableUpdater u : mUpdaters) {
            u.resume();
        }
    }

    public void finish() {
        for (VariableUpdater u : mUpdaters) {
            u.finish();
        }
    }
}
