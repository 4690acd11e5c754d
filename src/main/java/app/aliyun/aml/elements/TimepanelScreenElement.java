/*
 * Shows the wall-clock time through the digit images of ImageNumberScreenElement by handing it
 * formatted time text instead of a number.
 */
package app.aliyun.aml.elements;

import android.text.TextUtils;
import android.text.format.DateFormat;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

/**
 * The current time drawn with digit images (tag Time): the time in the DateFormat pattern of
 * the attribute format (default "HH:mm"), drawn as ImageNumber draws a number, with the images
 * named after src (src="time.png" gives time_0.png .. time_9.png and time_dot.png for ':').
 */
public class TimepanelScreenElement extends ImageNumberScreenElement {
    private final String mFormat;

    public TimepanelScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        String format = node.getAttribute("format");
        mFormat = TextUtils.isEmpty(format) ? "HH:mm" : format;
    }

    @Override
    protected String getNumberText() {
        // Formats the moment of each call, so the shown time follows the clock whenever the base
        // class asks for the text; 9:05 with the default pattern gives "09:05".
        return DateFormat.format(mFormat, System.currentTimeMillis()).toString();
    }
}
