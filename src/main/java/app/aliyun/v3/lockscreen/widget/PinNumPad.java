/*
 * Builds a PIN keypad as one ViewGroup: twelve key labels with ids 1 to 12 fill a three-column,
 * four-row grid, and a top row holds a masked input field beside a delete icon. Clicks on the
 * keys, the icon and the field all go to onClick. Unless a replacement click listener was set or
 * input is disabled, onClick appends the key's character while under the length limit, and delete
 * removes one character; a long press on the icon clears all. Each edit of the field passes
 * through the text watcher to the optional OnTextChangedListener with a reach-limit flag. Measure
 * and layout look children up by index, so the add order in init has to stay as it is.
 */
package app.aliyun.v3.lockscreen.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.aliyun.util.Utils;

/**
 * 密码框，数字0-9和键盘控制器*#imge<-
 * 1 - 9，对应1-9；*：10; 0：11; #: 12; <-: 13; 输入框：14
 * 布局默认数字大小40sp，*和#为16sp，<-图标为原大小
 */
public class PinNumPad extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The grid has one extra row above these four for the input field and the delete icon, which
     * is why measure and layout divide the height by ROW_COUNT + 1.
     */
    private static final int COLUMN_COUNT = 3;
    private static final int ROW_COUNT = 4;
    private static final int GRID_COUNT = COLUMN_COUNT * ROW_COUNT;

    /**
     * Every child's id is its child index plus one: keys 1–9 print their own id, 10 is *, 11 is 0
     * and 12 is #; 13 is the delete icon and 14 the input field, and onClick switches on these
     * ids.
     */
    public static final int FUN_LEFT = 10;
    public static final int FUN_ZERO = 11;
    public static final int FUN_RIGHT = 12;
    public static final int FUN_DEL = 13;
    public static final int FUN_INPUT = 14;

    private View mDelete;
    private EditText mInput;
    /**
     * Set through the overridden setOnClickListener; when present it takes every child click and
     * the pad no longer edits its own text.
     */
    private OnClickListener mClickListener;
    private OnTextChangedListener mTextListener;
    /**
     * Pixels added to the input field's two-column width, in both onMeasure and onLayout.
     */
    private int mInputRight;
    /**
     * Length at which the digit, * and # keys stop appending.
     */
    private int mInputLimit = 8;
    private int mColor;
    /**
     * When false, onClick ignores key presses; it changes only through setInputEnable.
     */
    private boolean mInputEnable;

    public PinNumPad(Context context) {
        super(context);
        mColor = 0xFFFFFFFF;
        mInputEnable = true;
        init();
    }

    /**
     * mColor is assigned before init because init copies it into every child's text or icon color.
     */
    public PinNumPad(Context context, int forcegroundColor) {
        super(context);
        mColor = forcegroundColor;
        mInputEnable = true;
        init();
    }

    public PinNumPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = 0xFFFFFFFF;
        mInputEnable = true;
        init();
    }

    public PinNumPad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mColor = 0xFFFFFFFF;
        mInputEnable = true;
        init();
    }

    /**
     * Stores the listener instead of passing it to the ViewGroup, so it gets the children's clicks
     * rather than clicks on the pad itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mClickListener = l;
    }

    /**
     * Keys were added in id order starting at 1, so id - 1 is the key's child index. Example:
     * setText(FUN_LEFT, "A") relabels child 9, the * key.
     */
    public void setText(int id, String s) {
        TextView view = (TextView)getChildAt(id - 1);
        if (view != null) {
            view.setText(s);
        }
    }

    public void setText(int id, int resId) {
        TextView view = (TextView)getChildAt(id - 1);
        if (view != null) {
            view.setText(resId);
        }
    }

    private void init() {
        Context context = getContext();
        mInputRight = getResources().getDimensionPixelSize(
                Utils.getFallbackResId(context, "dimen", "kgd_num_pad_input_right_plus"));
        DeadZoneTextView textView;
        // Adding keys in order 1 to 12 makes the child at index i have id i + 1; setText and the
        // layout loop depend on that. The loop stops at 12, so only ids 1–12 get labels here.
        for (int i = 1; i <= GRID_COUNT; i++) {
            textView = new DeadZoneTextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(mColor);
            textView.setAllCaps(true);
            textView.setId(i);
            textView.setOnClickListener(this);
            addView(textView);
            switch (i) {
            case FUN_LEFT:
                textView.setText("*");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setFillWidthOrHeight(true);
                break;
            case FUN_RIGHT:
                textView.setText("#");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setFillWidthOrHeight(true);
                break;
            case FUN_DEL:
                textView.setText("<");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                break;
            case FUN_ZERO:
                textView.setText("0");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                break;
            default:
                textView.setText(String.valueOf(i));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                break;
            }
        }

        // Added thirteenth, at index 12, but given id FUN_DEL, so onClick and onLongClick treat it
        // as delete; it stays invisible until there is text.
        DeadZoneImageView idv = new DeadZoneImageView(context);
        idv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        idv.setId(FUN_DEL);
        idv.setOnClickListener(this);
        idv.setImageResource(Utils.getFallbackResId(context, "drawable", "kgd_ic_delete"));
        idv.setColor(mColor);
        // This is the only view given a long-click listener.
        idv.setOnLongClickListener(this);
        addView(idv);
        idv.setVisibility(View.INVISIBLE);
        mDelete = idv;

        // Added last, at index 13, so onMeasure and onLayout can reach it by that index.
        EditText tv = new EditText(context);
        tv.setId(FUN_INPUT);
        tv.setTextColor(mColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        tv.setGravity(Gravity.CENTER);
        tv.setOnClickListener(this);
        // The password input type masks the entered characters. The field is not focusable, so it
        // does not take focus, and its text changes only through this class's methods.
        tv.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tv.setFocusable(false);
        tv.setBackgroundDrawable(null);
        // mTextWatcher is a field initializer, which runs before any constructor body, so it is
        // already set when init attaches it here.
        tv.addTextChangedListener(mTextWatcher);
        addView(tv);
        mInput = tv;
    }

    /**
     * Reports every edit of the field, including those from setInputText and from the long-press
     * clear.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mTextListener != null) {
                String text = s.toString();
                // reachLimit is true at or over the limit. setInputText does not trim, so longer
                // text reports true.
                mTextListener.onTextChanged(text, text.length() >= mInputLimit);
            }
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        int pLeft = getPaddingLeft();
        int pTop = getPaddingTop();
        int pRight = getPaddingRight();
        int pBottom = getPaddingBottom();

        // Cell size: the width is split into three columns and the height into five rows. Example:
        // 300 x 500 with no padding gives 100 x 100 cells.
        int w = (right - left - pLeft - pRight) / COLUMN_COUNT;
        int h = (bottom - top - pTop - pBottom) / (ROW_COUNT + 1);

        // Lays out children 0–12 in grid order, shifted down one row; the last of these, the
        // delete icon, would land in a sixth row and is placed again below.
        final int count = GRID_COUNT + 1;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int cc = i % COLUMN_COUNT;
                int cr = i / COLUMN_COUNT;
                int x = pLeft + cc * w;
                // The + h skips the top row. In the example, child 0 (key 1) goes to (0, 100) and
                // child 11 (#) goes to (200, 400).
                int y = pTop + cr * h + h;
                child.layout(x, y, x + w, y + h);
            }
        }
        // FUN_RIGHT and FUN_DEL are used here as child indices, not ids. Index 12 is the delete
        // icon, placed in the top-right cell, and index 13 is the input field, spanning the first
        // two columns plus mInputRight.
        int x = pLeft + 2 * w;
        int y = pTop;
        getChildAt(FUN_RIGHT).layout(x, y, x + w, y + h);
        x = pLeft;
        getChildAt(FUN_DEL).layout(x, y, x + 2 * w + mInputRight, y + h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int pLeft = getPaddingLeft();
        int pTop = getPaddingTop();
        int pRight = getPaddingRight();
        int pBottom = getPaddingBottom();

        int childWidthSpec = MeasureSpec.makeMeasureSpec((width - pLeft - pRight) / COLUMN_COUNT,
                MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec((height - pTop - pBottom) / (ROW_COUNT + 1),
                MeasureSpec.EXACTLY);

        // Measures all fourteen children at one cell, including the input field. The field is then
        // measured again at its wider size, so its last measurement matches the two-column layout.
        final int count = GRID_COUNT + 2;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
        }

        // Example: 300 px of content width gives 100 * 2 + mInputRight; the integer division
        // happens before doubling, as in onLayout.
        childWidthSpec = MeasureSpec.makeMeasureSpec(
                (width - pLeft - pRight) / COLUMN_COUNT * 2 + mInputRight, MeasureSpec.EXACTLY);
        childHeightSpec = MeasureSpec.makeMeasureSpec((height - pTop - pBottom) / (ROW_COUNT + 1),
                MeasureSpec.EXACTLY);
        getChildAt(FUN_DEL).measure(childWidthSpec, childHeightSpec);

        // Uses the spec sizes as given in every mode, without asking the children for a preferred
        // size.
        setMeasuredDimension(width, height);
    }

    @Override
    public void onClick(View v) {
        Editable editor = mInput.getText();
        // An outside listener replaces the pad's own handling entirely, including the update of
        // the delete icon's visibility.
        if (mClickListener != null) {
            mClickListener.onClick(v);
            return;
        }

        if (!mInputEnable) {
            return;
        }
        // This is checked before the switch, so at or over the limit only delete still changes
        // the text.
        boolean extended = (editor.length() >= mInputLimit);
        // Key ids 1–9 fall to the default case and append their own id as the digit; for example,
        // the key with id 7 appends "7".
        int viewId = v.getId();
        switch (viewId) {
        case FUN_LEFT:
            if (!extended) {
                editor.append("*");
            }
            break;
        case FUN_ZERO:
            if (!extended) {
                editor.append("0");
            }
            break;
        case FUN_DEL:
            int length = editor.length();
            if (length > 0) {
                editor.delete(editor.length() - 1, editor.length());
            }
            break;
        case FUN_INPUT:
            // do nothing
            break;
        case FUN_RIGHT:
            if (!extended) {
                editor.append("#");
            }
            break;
        default:
            if (!extended) {
                editor.append(String.valueOf(viewId));
            }
            break;
        }
        // Runs after every handled click, so the icon shows only while there is text to delete.
        mDelete.setVisibility(editor.length() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == FUN_DEL) {
            // Clears the whole field; returning true consumes the long press, so no click follows
            // it.
            mInput.getText().clear();
            mDelete.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Affects only later key presses and later listener reports; text already longer than the new
     * limit is kept.
     */
    public void setInputLimit(int limit) {
        mInputLimit = limit;
    }

    public void setInputEnable(boolean enable) {
        if (mInputEnable == enable) {
            return;
        }
        mInputEnable = enable;
        // Only the input field is dimmed, to half alpha.
        mInput.setAlpha(enable ? 1.0f : 0.5f);
        // 设置 View 透明不能防止 View 响应点击事件
        for (int i = 0, N = getChildCount(); i < N; i++) {
            View child = getChildAt(i);
            child.setEnabled(enable);
        }
    }

    /**
     * Replaces the field's text and syncs the delete icon. Clear and append are two edits, so when
     * the old text was not empty, the listener sees an empty string before the new text.
     */
    public void setInputText(String s) {
        Editable editor = mInput.getText();
        editor.clear();
        if (!TextUtils.isEmpty(s)) {
            editor.append(s);
        }
        mDelete.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        mTextListener = listener;
    }

    /**
     * Called from the text watcher after each edit of the field.
     */
    public interface OnTextChangedListener {
        public void onTextChanged(String newString, boolean reachLimit);
    }

    /**
     * Returning false lets alpha changes draw the children directly, without an offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
