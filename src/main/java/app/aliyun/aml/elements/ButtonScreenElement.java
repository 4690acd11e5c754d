/*
 * A touchable element group that shows its "Normal" or "Pressed" child group according to the
 * press state, and turns touch events into down, up, double, long and cancel actions. Each action
 * goes to an optional listener (set directly or found by name during init), to CommandTriggers
 * built from a "Triggers" child, and to the root's onUIInteractive. mPressed tracks a press that
 * began inside the button, and mTouching tracks whether the finger is still inside.
 * showCurrentElements derives the visibility of both groups from these two flags. load must run
 * before init, because load creates the groups and reads the listener name.
 */
package app.aliyun.aml.elements;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.aliyun.aml.CommandTriggers;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.Utils;

import java.util.HashMap;

import org.w3c.dom.Element;

public class ButtonScreenElement extends ElementGroup {
    /**
     * Shared by all buttons, and filled from ViewConfiguration by the first load that finds it
     * still 0.
     */
    public static int LONG_PRESS_TIMEOUT;
    public enum ButtonAction {
        Down,
        Up,
        Double,
        Long,
        Cancel,
        Other;

        /**
         * Keys are lowercase and the lookup is case-sensitive, so "Down" maps to Other.
         */
        private static final HashMap<String, ButtonAction> sActionMap = new HashMap<String, ButtonAction>(5);

        static {
            sActionMap.put("down", Down);
            sActionMap.put("up", Up);
            sActionMap.put("double", Double);
            sActionMap.put("long", Long);
            sActionMap.put("cancel", Cancel);
        }

        /**
         * Unknown or null strings map to Other.
         */
        public static ButtonAction parseAction(String s) {
            ButtonAction action = sActionMap.get(s);
            return action == null ? Other : action;
        }
    }

    private static final String LOG_TAG = "ButtonScreenElement";

    public static final String TAG_NAME = "Button";
    private ElementGroup mNormalElements;
    private ElementGroup mPressedElements;
    private boolean mIsAlignChildren;
    private boolean mTouching;
    private boolean mPressed;
    private boolean mLongClicked;

    private ButtonActionListener mListener;
    private String mListenerName;
    private CommandTriggers mTriggers;

    private float mPreviousTapPositionX;
    private float mPreviousTapPositionY;
    private long mPreviousTapDownTime;


    public interface ButtonActionListener {
        boolean onButtonDown(String element);
        boolean onButtonUp(String element);
        boolean onButtonDoubleClick(String element);
        boolean onButtonLongClick(String element);
    }

    public ButtonScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }

    /**
     * Returns the pressed group only while the button is pressed, the finger is inside and that
     * group exists. Otherwise it returns the normal group, which may be null.
     */
    private ElementGroup getCur() {
        if (mPressed && mTouching && mPressedElements != null) {
            return mPressedElements;
        }
        return mNormalElements;
    }

    private void onCancel() {
        performAction(ButtonAction.Cancel);
    }

    /**
     * The action name is lowercased for the root, so Double becomes "double".
     */
    private void performAction(ButtonAction action) {
        if (mTriggers != null) {
            mTriggers.onAction(action);
        }
        mRoot.onUIInteractive(this, action.toString().toLowerCase());
    }

    @Override
    public void doRender(Canvas c) {
        c.save();
        // Without alignChildren, the canvas is shifted back by the button's left and top before
        // the children draw. save and restore keep that shift from reaching later drawing.
        if (!mIsAlignChildren) {
            c.translate(-getLeft(), -getTop());
        }
        super.doRender(c);
        c.restore();
    }

    private void showCurrentElements() {
        // show normal when it is pressed but cancelated or releaseed
        if (mNormalElements != null) {
            // Normal shows when the button is not pressed, when the finger has slid off, or when
            // there is no Pressed group. For example, a press with the finger inside but no
            // Pressed group keeps Normal visible.
            mNormalElements.show(!mPressed || !mTouching || mPressedElements == null);
        }

        // only show the pressed elements when it is pressed and pressed area are focused
        if (mPressedElements != null) {
            mPressedElements.show(mPressed && mTouching);
        }
    }

    @Override
    public void finish() {
        if (mNormalElements != null) {
            mNormalElements.finish();
        }
        if (mPressedElements != null) {
            mPressedElements.finish();
        }

        if (mTriggers != null) {
            mTriggers.finish();
        }
    }

    @Override
    public void init() {
        super.init();

        if (mNormalElements != null) {
            mNormalElements.init();
        }

        if (mPressedElements != null) {
            mPressedElements.init();
        }

        if (mTriggers != null) {
            mTriggers.init();
        }

        // If the named element is not a ButtonActionListener, the cast fails, the error is logged
        // and mListener stays null.
        try {
            if (mListener == null && !TextUtils.isEmpty(mListenerName)) {
                // assign listener
                mListener = (ButtonActionListener) mRoot.findElement(mListenerName);
            }
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "button listener designated by the name is not actually a listener: "
                    + mListenerName);
        }
        // Sets the initial visibility, with Normal showing since nothing is pressed yet.
        showCurrentElements();
    }

    @Override
    public void load(Element node, ScreenElementRoot root) {
        // Temporarily swaps the factory callback so that "Normal" and "Pressed" children are built
        // as ElementGroups and kept in these fields. The saved callback is put back once
        // super.load has built the children.
        ScreenElementFactory.FactoryCallback cb = root.getContext().mFactory.getCallback();
        root.getContext().mFactory.setCallback(new ScreenElementFactory.FactoryCallback() {
            @Override
            public ScreenElement onCreateInstance(Element node, ScreenElementRoot rootElement) {
                String tag = node.getTagName();
                if (tag.equalsIgnoreCase("Normal")) {
                    mNormalElements = new ElementGroup(node, rootElement);
                    return mNormalElements;
                } else if (tag.equalsIgnoreCase("Pressed")) {
                    mPressedElements = new ElementGroup(node, rootElement);
                    return mPressedElements;
                }

                return null;
            }
        });

        super.load(node, root);
        root.getContext().mFactory.setCallback(cb);

        // parseBoolean is true only for "true" in any case, so a missing attribute means false.
        mIsAlignChildren = Boolean.parseBoolean(node.getAttribute("alignChildren"));
        mListenerName = node.getAttribute("listener");

        Element triggers = Utils.getChild(node, "Triggers");
        if (triggers != null) {
            mTriggers = new CommandTriggers(triggers, root);
        }

        // Read once and then reused by every button.
        if (ButtonScreenElement.LONG_PRESS_TIMEOUT == 0) {
            ButtonScreenElement.LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
        }
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // Hidden buttons ignore touches and return false, so the event is not consumed.
        if (isVisible()) {
            final float x = event.getX();
            final float y = event.getY();

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (touched(x, y)) {
                    mPressed = true;
                    mTouching = true;
                    mLongClicked = false;

                    if (mListener != null) {
                        mListener.onButtonDown(mName);
                    }
                    performAction(ButtonAction.Down);

                    // doubel tap test start
                    long eventTime = SystemClock.uptimeMillis();
                    // The time since the previous down inside this button. For the first tap the
                    // previous time is 0, so the gap is far too large to count as a double tap.
                    // For example, if the minimum time were 40 and the timeout 300, a second down
                    // 150 ms later would qualify.
                    int duration = (int) (eventTime - mPreviousTapDownTime);

                    // double tap only matters when interval is large than min time
                    if (duration > ViewConfiguration.getDoubleTapMinTime()
                            && duration < ViewConfiguration.getDoubleTapTimeout()) {
                        final float deltaX = x - mPreviousTapPositionX;
                        final float deltaY = y - mPreviousTapPositionY;
                        // Straight-line distance from the previous tap, rounded. Deltas of 3 and 4
                        // give 5.
                        final int distance = (int) Math.round(Math.sqrt(deltaX * deltaX + deltaY
                                * deltaY));

                        int doubleTapSlop = ViewConfiguration.get(getContext().mContext)
                                .getScaledDoubleTapSlop();
                        if (distance < doubleTapSlop) {
                            if (mListener != null) {
                                mListener.onButtonDoubleClick(mName);
                            }

                            performAction(ButtonAction.Double);
                        }
                    }

                    // Saved on every down inside the button, so each tap is compared with the tap
                    // just before it, and the long-press check also measures from here.
                    mPreviousTapPositionX = x;
                    mPreviousTapPositionY = y;
                    mPreviousTapDownTime = eventTime;
                    // doubel tap test end

                    showCurrentElements();
                    // The pressed group is reset on every new press.
                    if (mPressedElements != null) {
                        mPressedElements.reset();
                    }

                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Only presses that began inside the button are tracked.
                if (mPressed) {
                    boolean touched = touched(x, y);

                    if (mTouching != touched) {
                        mTouching = touched;
                        showCurrentElements();
                    }

                    // long click test
                    if (touched && !mLongClicked) {
                        long eventTime = event.getEventTime();
                        // The press duration comes from the event's own down and event times. The
                        // check runs only on move events and fires at most once per press, guarded
                        // by mLongClicked.
                        long duration = eventTime - event.getDownTime();
                        if (duration >= LONG_PRESS_TIMEOUT) {
                            mLongClicked = true;

                            // LONG CLICK test
                            final float deltaX = x - mPreviousTapPositionX;
                            final float deltaY = y - mPreviousTapPositionY;
                            final int distance = (int) Math.round(Math.sqrt(deltaX * deltaX + deltaY
                                    * deltaY));

                            int touchSlop = ViewConfiguration.get(getContext().mContext)
                                    .getScaledTouchSlop();
                            // Drifting beyond the touch slop from the down point still sets
                            // mLongClicked, but no Long action is sent.
                            if (distance < touchSlop) {
                                if (mListener != null) {
                                    mListener.onButtonLongClick(mName);
                                }

                                performAction(ButtonAction.Long);
                            }
                        }
                    }

                    // Returns false once the finger leaves the button, while the press itself
                    // stays active.
                    return mTouching;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mPressed) {
                    // perform action only when the end point is still in the touching area
                    if (touched(x, y)) {
                        if (mListener != null) {
                            mListener.onButtonUp(mName);
                        }

                        performAction(ButtonAction.Up);
                    } else {
                        // other wise consider it as a cancel
                        onCancel();
                    }
                    mPressed = false;
                    mTouching = false;
                    showCurrentElements();
                    if (mNormalElements != null) {
                        mNormalElements.reset();
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A system cancel clears the press and sends Cancel to the triggers and the root
                // only, not to the listener. It returns false.
                if (mPressed) {
                    mTouching = false;
                    mPressed = false;
                    showCurrentElements();
                    if (mNormalElements != null) {
                        mNormalElements.reset();
                    }
                    onCancel();
                }
                break;
            }
        }

        return false;
    }

    @Override
    public void pause() {
        if (mTriggers != null) {
            mTriggers.pause();
        }

        // A press still active when paused is cancelled, so the button is not stuck in the pressed
        // state on resume.
        if (mPressed) {
            mTouching = false;
            mPressed = false;
            showCurrentElements();
            if (mNormalElements != null) {
                mNormalElements.reset();
            }
            onCancel();
        }
    }

    @Override
    public void resume() {
        if (mNormalElements != null) {
            mNormalElements.resume();
        }

        if (mPressedElements != null) {
            mPressedElements.resume();
        }

        if (mTriggers != null) {
            mTriggers.resume();
        }
    }

    public void setListener(ButtonActionListener listener) {
        mListener = listener;
    }

    @Override
    public void showCategory(String category, boolean show) {
        if (mNormalElements != null) {
            mNormalElements.showCategory(category, show);
        }
        if (mPressedElements != null) {
            mPressedElements.showCategory(category, show);
        }
    }

    @Override
    public void tick(long currentTime) {
        // Only the currently shown group is ticked, and only while the button is visible, so the
        // hidden group gets no ticks.
        super.tick(currentTime);

        if (isVisible()) {
            ElementGroup group = getCur();
            if (group != null) {
                group.tick(currentTime);
            }
        }
    }
}
