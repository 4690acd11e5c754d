/*
 * Shows the current date and time by using the text that TextScreenElement produces as a
 * DateFormat pattern, formatted anew with the current time on every getText call.
 */
package app.aliyun.aml.elements;

import android.text.format.DateFormat;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

/**
 * The current date and time as text (tag DateTime): the text of the layout (attribute format,
 * with its variables replaced) is the pattern of android.text.format.DateFormat, e.g.
 * "yyyy-MM-dd HH:mm". Colour, size and box as for Text.
 */
public class DateTimeScreenElement extends TextScreenElement {
    public DateTimeScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }

    @Override
    protected String getText() {
        String format = super.getText();
        // A null pattern yields null text instead of formatting.
        return format == null ? null : DateFormat.format(format, System.currentTimeMillis()).toString();
    }
}
