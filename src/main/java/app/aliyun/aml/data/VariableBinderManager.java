/*
 * Holds a root's binders in the order they were added and forwards each lifecycle call to all of
 * them in that order.
 */
package app.aliyun.aml.data;

import app.aliyun.aml.ScreenElementRoot;

import java.util.ArrayList;

/**
 * The binders of a root, which it passes its life cycle to.
 */
public class VariableBinderManager {
    private final ScreenElementRoot mRoot;
    private final ArrayList<VariableBinder> mBinders = new ArrayList<VariableBinder>();

    public VariableBinderManager(ScreenElementRoot root) {
        mRoot = root;
    }

    public ScreenElementRoot getRoot() {
        return mRoot;
    }

    /**
     * There is no duplicate check: a binder added twice gets every call twice. A binder added
     * after init never gets init from here.
     */
    public void add(VariableBinder binder) {
        mBinders.add(binder);
    }

    public void init() {
        for (VariableBinder b : mBinders) {
            b.init();
        }
    }

    public void tick() {
        for (VariableBinder b : mBinders) {
            b.tick();
        }
    }

    public void pause() {
        for (VariableBinder b : mBinders) {
            b.pause();
        }
    }

    public void resume() {
        for (VariableBinder b : mBinders) {
            b.resume();
        }
    }

    public void finish() {
        for (VariableBinder b : mBinders) {
            b.finish();
        }
    }
}
