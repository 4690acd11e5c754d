/*
 * Turns a colour expression into an ARGB int. A literal is parsed once in the constructor. An
 * "@name" expression is evaluated on each getColor and parsed again only when its string changes.
 */
package app.aliyun.aml.util;

import android.graphics.Color;
import android.util.Log;

import app.aliyun.aml.data.Expression;
import app.aliyun.aml.data.Variables;

/**
 * A colour of a layout: "#RRGGBB" or "#AARRGGBB", a colour name, or "@name", the string
 * variable holding such a colour.
 */
public class ColorParser {
    private static final String LOG_TAG = "ColorParser";

    private final String mExpression;
    private final Expression mVariable;
    private int mColor;
    private String mLastValue;

    public ColorParser(String expression) {
        mExpression = expression.trim();
        mVariable = mExpression.startsWith("@") ? Expression.build(mExpression) : null;
        if (mVariable == null) {
            mColor = parse(mExpression);
        }
    }

    public int getColor(Variables v) {
        if (mVariable != null) {
            String value = mVariable.evaluateStr(v);
            if (value != null && !value.equals(mLastValue)) {
                mLastValue = value;
                // A null value keeps the last colour. Until the variable has held a value, the
                // colour is 0, which is fully transparent.
                mColor = parse(value);
            }
        }
        return mColor;
    }

    private static int parse(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "bad color " + color);
            // An unparsable string is logged and gives opaque black.
            return Color.BLACK;
        }
    }
}
