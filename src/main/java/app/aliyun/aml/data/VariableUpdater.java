/*
 * Base of updaters that keep built-in variables current. Each one reaches the shared context
 * through its manager and overrides only the hooks it needs; tick receives the current time.
 */
package app.aliyun.aml.data;

import app.aliyun.aml.ScreenContext;

/**
 * Keeps some built-in variables up to date, with the root's life cycle.
 */
public abstract class VariableUpdater {
    private final VariableUpdaterManager mManager;

    public VariableUpdater(VariableUpdaterManager m) {
        mManager = m;
    }

    public ScreenContext getContext() {
        return mManager.getContext();
    }

    public void init() {
    }

    public void tick(long currentTime) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void finish() {
    }
}
