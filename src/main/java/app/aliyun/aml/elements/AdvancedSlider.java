/*
 * Implements a drag-to-select slider. The constructor swaps the element factory's callback for a
 * while, so that the StartPoint and EndPoint children of the slider's element become the point
 * objects this class tracks. An inner group holds these points and does all the drawing, ticking
 * and lifecycle work. onTouch runs a small state machine: a down on the start point begins a drag,
 * and each move shifts the drawn handle by the finger's offset and presses the end point under the
 * finger. Up or cancel resets everything before calling onReachEnd or onCancel, and a pause ends a
 * drag in progress as a cancel.
 */
package app.aliyun.aml.elements;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.aliyun.aml.CommandTrigger;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.FallbackTask;
import app.aliyun.aml.util.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A handle, the StartPoint, that the finger drags from where it rests. Released over one of the
 * EndPoints, it runs that end point (its Trigger and its Intent); released anywhere else, it goes
 * back. Each point is a group of elements at x, y sized w, h, with optional NormalState and
 * PressedState groups, shown while the point is idle and while it is pressed (the start point
 * while dragged, an end point while the finger is over it).
 */
public class AdvancedSlider extends AnimatedScreenElement {
    /**
     * Null when the element has no StartPoint, and then onTouch ignores every event. With several,
     * the last one created wins.
     */
    protected SliderPoint mStartPoint;
    protected final ArrayList<EndPoint> mEndPoints = new ArrayList<EndPoint>();
    /** The points, in a group at the slider's place that draws the start point last, moved. */
    private final ElementGroup mPoints;
    /**
     * True from a down on the start point until up, cancel, pause or reset.
     */
    private boolean mMoving;
    /**
     * The finger's position at the down event; moves are measured from it.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * How far the handle is drawn from its place, in pixels; 0 while idle.
     */
    private float mOffsetX;
    private float mOffsetY;

    public AdvancedSlider(Element node, ScreenElementRoot root) {
        super(node, root);
        ScreenElementFactory factory = root.getContext().mFactory;
        // The previous callback, restored once the points are built so elements created elsewhere
        // are unaffected.
        ScreenElementFactory.FactoryCallback cb = factory.getCallback();
        factory.setCallback(new ScreenElementFactory.FactoryCallback() {
            @Override
            public ScreenElement onCreateInstance(Element ele, ScreenElementRoot r) {
                String tag = ele.getTagName();
                if (tag.equalsIgnoreCase("StartPoint")) {
                    mStartPoint = new SliderPoint(ele, r);
                    return mStartPoint;
                } else if (tag.equalsIgnoreCase("EndPoint")) {
                    EndPoint end = new EndPoint(ele, r);
                    mEndPoints.add(end);
                    return end;
                }
                // Every other tag gets null from this callback.
                return null;
            }
        });
        // Built from the slider's own element while the callback above is set, which is how the
        // points get created.
        mPoints = new ElementGroup(node, root) {
            @Override
            public void doRender(Canvas c) {
                // Everything except the start point draws first, so the handle is drawn on top of
                // the end points.
                for (ScreenElement e : mElements) {
                    if (e != mStartPoint) {
                        e.render(c);
                    }
                }
                if (mStartPoint != null) {
                    // save and restore keep the drag offset from shifting anything drawn after the
                    // handle.
                    c.save();
                    c.translate(mOffsetX, mOffsetY);
                    mStartPoint.render(c);
                    c.restore();
                }
            }
        };
        factory.setCallback(cb);
    }

    @Override
    public void setParent(ElementGroup parent) {
        super.setParent(parent);
        mPoints.setParent(parent);
    }

    @Override
    public void render(Canvas c) {
        // The slider draws only through mPoints, and nothing is drawn while it is hidden or fully
        // transparent.
        if (isVisible() && getAlpha() > 0) {
            mPoints.render(c);
        }
    }

    @Override
    public void init() {
        super.init();
        mPoints.init();
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        // Points are not ticked while the slider is hidden.
        if (isVisible()) {
            mPoints.tick(currentTime);
        }
    }

    @Override
    public void showCategory(String category, boolean show) {
        super.showCategory(category, show);
        mPoints.showCategory(category, show);
    }

    @Override
    public ScreenElement findElement(String name) {
        ScreenElement found = super.findElement(name);
        // The slider itself is searched first, then each point in order; the first match wins.
        for (int i = 0; found == null && i < mPoints.getElements().size(); i++) {
            found = mPoints.getElements().get(i).findElement(name);
        }
        return found;
    }

    /**
     * The end point under the point, in the root's pixels, or null.
     */
    protected EndPoint getEndPoint(float x, float y) {
        // List order settles overlaps: the first visible end point that contains the point is
        // chosen.
        for (EndPoint end : mEndPoints) {
            if (end.isVisible() && end.touched(x, y)) {
                return end;
            }
        }
        return null;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        if (!isVisible() || mStartPoint == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down anywhere off the start point is not consumed.
                if (mStartPoint.touched(x, y)) {
                    mMoving = true;
                    mTouchStartX = x;
                    mTouchStartY = y;
                    mStartPoint.setPressed(true);
                    onStart();
                    requestUpdate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMoving) {
                    // The handle follows the finger's change, not its position: a down at (100,
                    // 200) and a move to (160, 190) draw it 60 right and 10 up.
                    mOffsetX = x - mTouchStartX;
                    mOffsetY = y - mTouchStartY;
                    // Hit-testing uses the finger, not the handle's drawn bounds.
                    EndPoint over = getEndPoint(x, y);
                    for (EndPoint end : mEndPoints) {
                        // At most one end point is pressed at a time.
                        end.setPressed(end == over);
                    }
                    requestUpdate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMoving) {
                    // A cancel never reaches an end point, even when the finger is over one.
                    EndPoint end = event.getActionMasked() == MotionEvent.ACTION_UP
                            ? getEndPoint(x, y) : null;
                    // reset comes before the callbacks, so the trigger and the intent run with the
                    // handle back at its start and every point idle.
                    reset();
                    if (end != null) {
                        onReachEnd(end);
                    } else {
                        onCancel();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Puts the handle back at its start, idle.
     */
    @Override
    public void reset() {
        // Resets the points' own elements first, then clears the drag state.
        mPoints.reset();
        mMoving = false;
        mOffsetX = 0;
        mOffsetY = 0;
        if (mStartPoint != null) {
            mStartPoint.setPressed(false);
        }
        for (EndPoint end : mEndPoints) {
            end.setPressed(false);
        }
        requestUpdate();
    }

    @Override
    public void pause() {
        mPoints.pause();
        // A drag cut off by a pause ends as a cancel, so the handle isn't left held on return.
        if (mMoving) {
            reset();
            onCancel();
        }
    }

    @Override
    public void resume() {
        mPoints.resume();
    }

    @Override
    public void finish() {
        mPoints.finish();
    }

    /**
     * Called when the handle is taken.
     */
    protected void onStart() {
    }

    /**
     * Called when the handle is let go away from every end point; it is back at its start.
     */
    protected void onCancel() {
    }

    /**
     * Called when the handle is let go over an end point: runs its trigger, then its intent.
     */
    protected void onReachEnd(EndPoint end) {
        end.performTrigger();
        if (end.getTask() != null) {
            end.getTask().perform();
        }
    }

    /**
     * A point of the slider: its children, with the NormalState and PressedState groups shown
     * as it is idle or pressed.
     */
    public static class SliderPoint extends ElementGroup {
        /**
         * Null when the point has no such child.
         */
        private ElementGroup mNormalState;
        private ElementGroup mPressedState;

        public SliderPoint(Element node, ScreenElementRoot root) {
            super(node, root);
        }

        @Override
        public void load(Element node, ScreenElementRoot root) {
            ScreenElementFactory factory = root.getContext().mFactory;
            ScreenElementFactory.FactoryCallback cb = factory.getCallback();
            // The same swap as in the slider's constructor: while the point's children load,
            // NormalState and PressedState tags become the tracked groups, and the old callback
            // comes back afterwards.
            factory.setCallback(new ScreenElementFactory.FactoryCallback() {
                @Override
                public ScreenElement onCreateInstance(Element ele, ScreenElementRoot r) {
                    String tag = ele.getTagName();
                    if (tag.equalsIgnoreCase("NormalState")) {
                        mNormalState = new ElementGroup(ele, r);
                        return mNormalState;
                    } else if (tag.equalsIgnoreCase("PressedState")) {
                        mPressedState = new ElementGroup(ele, r);
                        return mPressedState;
                    }
                    return null;
                }
            });
            super.load(node, root);
            factory.setCallback(cb);
        }

        @Override
        public void init() {
            super.init();
            // Starts idle, so only the normal state shows.
            setPressed(false);
        }

        /**
         * Shows the pressed state while pressed, if there is one, else the normal state.
         */
        public void setPressed(boolean pressed) {
            if (mNormalState != null) {
                // Without a PressedState the normal state stays shown while pressed; pressing
                // hides it only when there is something to show in its place.
                mNormalState.show(!pressed || mPressedState == null);
            }
            if (mPressedState != null) {
                mPressedState.show(pressed);
            }
        }
    }

    /**
     * A point the handle can be let go over, with the Trigger and the Intent it runs.
     */
    public static class EndPoint extends SliderPoint {
        private CommandTrigger mTrigger;
        private FallbackTask mTask;

        public EndPoint(Element node, ScreenElementRoot root) {
            super(node, root);
            // May be null; every use checks for it.
            mTrigger = CommandTrigger.fromParentElement(node, root);
            mTask = FallbackTask.load(root, Utils.getChild(node, FallbackTask.TAG_INTENT));
        }

        /**
         * The end point's Intent, or null when it has none.
         */
        public FallbackTask getTask() {
            return mTask;
        }

        public void performTrigger() {
            if (mTrigger != null) {
                mTrigger.perform();
            }
        }

        @Override
        public void init() {
            super.init();
            // The trigger follows the point's init and finish.
            if (mTrigger != null) {
                mTrigger.init();
            }
        }

        @Override
        public void finish() {
            super.finish();
            if (mTrigger != null) {
                mTrigger.finish();
            }
        }
    }
}
