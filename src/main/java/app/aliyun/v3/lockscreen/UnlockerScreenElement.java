package app.aliyun.v3.lockscreen;

import app.aliyun.aml.elements.AdvancedSlider;
import app.aliyun.aml.util.FallbackTask;

import org.w3c.dom.Element;

/**
 * A slider whose end points unlock: reaching one runs its trigger and unlocks with its intent (if
 * it has one) and the intent's flags as the snap target. While it is dragged, every other
 * unlocker steps aside: it is hidden and takes no touches until the drag ends.
 */
public class UnlockerScreenElement extends AdvancedSlider {
    private LockScreenRoot mLockScreenRoot;
    private boolean mSteppedAside;

    UnlockerScreenElement(Element node, LockScreenRoot root) {
        super(node, root);
        mLockScreenRoot = root;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLockScreenRoot.startUnlockMoving(this);
        mLockScreenRoot.pokeWakelock();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        mLockScreenRoot.endUnlockMoving(this);
    }

    @Override
    protected void onReachEnd(EndPoint end) {
        mLockScreenRoot.endUnlockMoving(this);
        end.performTrigger();
        FallbackTask task = end.getTask();
        mLockScreenRoot.unlocked(task == null ? null : task.getIntent(), task == null ? 0 : task.mFlag);
    }

    /**
     * Another unlocker's drag has ended: this one comes back.
     */
    void endUnlockMoving(UnlockerScreenElement ele) {
        if (ele != this && mSteppedAside) {
            mSteppedAside = false;
            show(true);
        }
    }

    /**
     * Another unlocker is being dragged: this one steps aside until that drag ends.
     */
    void startUnlockMoving(UnlockerScreenElement ele) {
        if (ele != this && mShow) {
            mSteppedAside = true;
            show(false);
        }
    }
}
