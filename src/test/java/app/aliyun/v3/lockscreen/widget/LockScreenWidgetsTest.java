/*
 * Robolectric tests for the lock screen's small views: the PIN pad, the alert bar, the shaking and
 * auto-scaling text views, the press circle of the dead-zone views, and the torch view. Helpers
 * lay a view out at a fixed size, render it to a bitmap for pixel checks, and send single touches
 * at (10, 10). Others attach a view to an activity window and advance the paused main looper by a
 * set time, so animations and posted work run in order.
 */
package app.aliyun.v3.lockscreen.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.aliyun.v3.lockscreen.TorchHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LockScreenWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EXACTLY specs force the given size whatever the content, so pixel positions such as (50, 20)
     * fall at known places.
     */
    private static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    /**
     * The view must already be laid out; with width or height 0, createBitmap throws.
     */
    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Down time and event time are equal and meta state is 0. The event is recycled once it has
     * been dispatched.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Puts the view in a window, so posted work runs and layout happens. */
    private static void attach(View v) {
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(v);
        idle(0);
    }

    /**
     * Moves the main looper clock forward by ms and runs everything due by then; 0 runs only what
     * is due now.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void pinNumPadAppendsUpToTheLimitAndDeletes() {
        PinNumPad pad = new PinNumPad(context);
        final List<String> heard = new ArrayList<String>();
        pad.setOnTextChangedListener(new PinNumPad.OnTextChangedListener() {
            public void onTextChanged(String newString, boolean reachLimit) {
                heard.add(newString + (reachLimit ? "!" : ""));
            }
        });
        pad.setInputLimit(4);
        // The delete key sits at index FUN_RIGHT, right after the # key at FUN_RIGHT - 1. It is
        // hidden while there is no text.
        View delete = pad.getChildAt(PinNumPad.FUN_RIGHT);
        assertEquals(View.INVISIBLE, delete.getVisibility());

        // Keys 1-9 sit at index id - 1, then *, 0 and #.
        for (int id : new int[] {7, PinNumPad.FUN_LEFT, PinNumPad.FUN_ZERO, PinNumPad.FUN_RIGHT, 5}) {
            pad.getChildAt(id - 1).performClick();
        }
        assertEquals("[7, 7*, 7*0, 7*0#!]", heard.toString());
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        assertEquals("7*0", heard.get(heard.size() - 1));
        // A long click clears everything and returns true; with the text empty, the delete key
        // hides again.
        assertTrue(delete.performLongClick());
        assertEquals("", heard.get(heard.size() - 1));
        assertEquals(View.INVISIBLE, delete.getVisibility());
    }

    @Test
    public void pinNumPadAppendsNothingOverItsLimit() {
        PinNumPad pad = new PinNumPad(context);
        final List<String> heard = new ArrayList<String>();
        pad.setOnTextChangedListener((s, reachLimit) -> heard.add(s + (reachLimit ? "!" : "")));
        pad.setInputLimit(4);
        // setInputText puts five characters past the limit of 4. A further key click (index 6, the
        // 7) then adds nothing, and the last report is the unchanged text flagged as at the limit.
        pad.setInputText("12345");
        pad.getChildAt(6).performClick();
        assertEquals("12345!", heard.get(heard.size() - 1));
    }

    @Test
    public void alertViewAttachesToParentAndShowsText() {
        FrameLayout parent = new FrameLayout(context);
        parent.addView(new View(context));
        // The parent is attached so the alert's animations and posted steps run on the looper.
        attach(parent);
        AlertView alert = new AlertView(context, parent);
        alert.alert("Wrong PIN");
        assertEquals(2, parent.getChildCount());
        // Added last, at the bottom, full width and 50 dip tall.
        assertTrue(parent.getChildAt(1) == alert);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) alert.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
        // ALERT_HEIGHT is in dip and is scaled by the display density.
        assertEquals((int) (AlertView.ALERT_HEIGHT * context.getResources().getDisplayMetrics().density), lp.height);
        assertEquals(android.view.Gravity.BOTTOM, lp.gravity);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals("Wrong PIN", ((TextView) alert.getChildAt(0)).getText().toString());

        // Fade in, shake, stay 2 s, then fade out and go.
        idle(200 + 800 + 1500);
        assertEquals(View.VISIBLE, alert.getVisibility());
        idle(1000);
        assertEquals(View.GONE, alert.getVisibility());

        // An alert while the fade-out runs is shown.
        alert.cancel();
        // Runs one step, so the fade-out is under way when the new alert arrives. After a 200 ms
        // fade-in the bar is visible.
        ShadowLooper.shadowMainLooper().runOneTask();
        alert.alert("Try again");
        idle(200);
        assertEquals(View.VISIBLE, alert.getVisibility());
    }

    @Test
    public void shakeTextViewAlertsThenResets() {
        ShakeTextView text = new ShakeTextView(context);
        text.setText("Enter PIN");
        attach(text);
        text.alert("Wrong PIN", "Enter PIN", 1000);
        assertEquals("Wrong PIN", text.getText().toString());
        // The shake moves the view left as soon as the alert starts.
        assertTrue(text.getTranslationX() < 0);
        // The 800 ms shake ends at rest; the reset text comes back 1000 ms later.
        idle(1500);
        assertEquals(0f, text.getTranslationX(), 0f);
        assertEquals("Wrong PIN", text.getText().toString());
        idle(1000);
        assertEquals("Enter PIN", text.getText().toString());
    }

    @Test
    public void shakeTextViewResetsWhenTheLineFillsTheWidth() {
        ShakeTextView text = new ShakeTextView(context);
        text.setSingleLine();
        attach(text);
        // A single line of over 300 characters is far wider than the view, yet the reset text is
        // still back within 1000 ms.
        text.alert("Wrong PIN, " + "try again ".repeat(30), "Enter PIN", 1000);
        idle(1000);
        assertEquals("Enter PIN", text.getText().toString());
    }

    @Test
    public void autoScaleTextViewShrinksLongTextToFit() {
        AutoScaleTextView text = new AutoScaleTextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        // The preferred size in pixels, after 40 dip has been converted.
        float preferred = text.getTextSize();
        String s = "A rather long line of text for a narrow view";
        text.setText(s);
        // Laying out at width 200 triggers the fit. The size shrinks until the measured text is
        // narrower than 200.
        layout(text, 200, 100);
        assertTrue(text.getTextSize() < preferred);
        assertTrue(text.getPaint().measureText(s) < 200);
        // Changed text is fitted again from the preferred size.
        text.setText("Hi");
        assertEquals(preferred, text.getTextSize(), 0.5f);
        String other = "Wrong PIN, try again";
        text.setText(other);
        assertTrue(text.getPaint().measureText(other) < 200);
        // The fitted size stays above 12 px, so the shrink stops at a readable size.
        assertTrue(text.getTextSize() > 12);
        text.setText("Hi");
        assertEquals(preferred, text.getTextSize(), 0.5f);

        // Without setTextSize, short text keeps the size the view was made with.
        AutoScaleTextView plain = new AutoScaleTextView(context);
        float size = plain.getTextSize();
        plain.setText("Hi");
        layout(plain, 200, 100);
        assertEquals(size, plain.getTextSize(), 0.5f);
    }

    /** A path view drawing nothing of its own, to show the press circle alone. */
    public static class EmptyPathView extends DeadZonePathView {
        public EmptyPathView(Context context) {
            super(context);
        }

        @Override
        public void onUpdatePath(Path path, int width, int height) {
        }
    }

    @Test
    public void deadZoneViewsShowPressCircle() {
        View[] views = {new DeadZoneTextView(context), new DeadZoneImageView(context),
                new EmptyPathView(context)};
        // (50, 20) is 30 px above the centre, inside the radius of 50. The corner (2, 2) is about
        // 68 px from the centre, outside it, so the two pixels bracket the circle's edge.
        for (View v : views) {
            layout(v, 100, 100);
            assertEquals(0, Color.alpha(draw(v).getPixel(50, 20)));
            touch(v, MotionEvent.ACTION_DOWN);
            // Gives any press animation 150 ms to run before the frame is drawn.
            idle(150);
            Bitmap pressed = draw(v);
            // A 0x40 white circle of radius 50 around the centre.
            assertEquals(0x40, Color.alpha(pressed.getPixel(50, 20)));
            assertEquals(0, Color.alpha(pressed.getPixel(2, 2)));
            touch(v, MotionEvent.ACTION_UP);
            idle(150);
            assertEquals(v.getClass().getName(), 0, Color.alpha(draw(v).getPixel(50, 20)));
        }
    }

    @Test
    public void deadZoneViewsClearPressCircleOnCancel() {
        for (View v : new View[] {new DeadZoneTextView(context), new DeadZoneImageView(context),
                new EmptyPathView(context)}) {
            layout(v, 100, 100);
            touch(v, MotionEvent.ACTION_DOWN);
            // A cancel must clear the circle just as an up does.
            touch(v, MotionEvent.ACTION_CANCEL);
            idle(150);
            assertEquals(v.getClass().getName(), 0, Color.alpha(draw(v).getPixel(50, 20)));
        }
    }

    @Test
    public void deadZoneViewsKeepTheirImageWhenEnabled() {
        DeadZoneImageView image = new DeadZoneImageView(context);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        DeadZonePathView path = new EmptyPathView(context) {
            @Override
            public void onUpdatePath(Path p, int width, int height) {
                p.addRect(0, 0, width, height, Path.Direction.CW);
            }
        };
        for (View v : new View[] {image, path}) {
            layout(v, 100, 100);
            // Enabling must keep each view's own content: the red drawable, the filled rectangle
            // and the red text colour from the attributes.
            v.setEnabled(true);
            assertNotEquals(v.getClass().getName(), 0, Color.alpha(draw(v).getPixel(50, 50)));
        }
        DeadZoneTextView text = new DeadZoneTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, "#ffff0000").build());
        text.setEnabled(true);
        assertEquals(Color.RED, text.getCurrentTextColor());
    }

    @Test
    public void torchViewDrawsBeamWhileTorchIsOn() {
        TorchView torch = new TorchView(context);
        // Opts the view in to torch state broadcasts before it is attached.
        torch.setReceiveTorchState(true);
        attach(torch);
        int x = torch.getWidth() / 2;
        // A point 40 px above the centre, black while the torch is off.
        int y = torch.getHeight() / 2 - 40;
        assertEquals(Color.BLACK, draw(torch).getPixel(x, y));

        context.sendBroadcast(new Intent(TorchHelper.TORCH_STATE_CHANGED)
                .putExtra(TorchHelper.TORCH_STATE, TorchHelper.TORCH_STATE_ON));
        // Delivers the broadcast, so the view draws with the torch on.
        idle(0);
        int beam = draw(torch).getPixel(x, y);
        // A red channel above 0x80 at that point means the beam is drawn.
        assertTrue(Color.red(beam) > 0x80);
        assertTrue(torch.getTorchOnMillis() >= 0);

        context.sendBroadcast(new Intent(TorchHelper.TORCH_STATE_CHANGED)
                .putExtra(TorchHelper.TORCH_STATE, TorchHelper.TORCH_STATE_OFF));
        idle(0);
        assertEquals(Color.BLACK, draw(torch).getPixel(x, y));
    }
}
