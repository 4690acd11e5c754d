package app.aliyun.aml.util;

import android.graphics.PorterDuff;
import android.text.TextUtils;

import app.aliyun.aml.data.Expression;
import app.aliyun.aml.data.Variables;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for reading layout elements and putting values into variables.
 */
public class Utils {
    /**
     * The first child element with the given tag, or null.
     */
    public static Element getChild(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(tag)) {
                return (Element) node;
            }
        }
        return null;
    }

    public static int getAttrAsInt(Element e, String attr, int def) {
        try {
            return Integer.parseInt(e.getAttribute(attr));
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static long getAttrAsLong(Element e, String attr, long def) {
        try {
            return Long.parseLong(e.getAttribute(attr));
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static float getStringAsFloat(String s, float def) {
        try {
            return Float.parseFloat(s);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * A mode by its name, e.g. "src_over" or "multiply"; SRC_OVER for an unknown name.
     */
    public static PorterDuff.Mode getPorterDuffMode(String mode) {
        for (PorterDuff.Mode m : PorterDuff.Mode.values()) {
            if (m.name().equalsIgnoreCase(mode)) {
                return m;
            }
        }
        return PorterDuff.Mode.SRC_OVER;
    }

    /**
     * A mode by its index in PorterDuff.Mode; SRC_OVER out of range.
     */
    public static PorterDuff.Mode getPorterDuffMode(int mode) {
        PorterDuff.Mode[] modes = PorterDuff.Mode.values();
        return mode >= 0 && mode < modes.length ? modes[mode] : PorterDuff.Mode.SRC_OVER;
    }

    /**
     * The expression of attr, or of altAttr when attr is empty.
     */
    public static Expression createExp(Element e, String attr, String altAttr) {
        Expression exp = Expression.build(e.getAttribute(attr));
        if (exp == null && altAttr != null) {
            exp = Expression.build(e.getAttribute(altAttr));
        }
        return exp;
    }

    public static void putVariableString(String object, String property, Variables v, String value) {
        new IndexedStringVariable(object, property, v).set(value);
    }

    public static void putVariableNumber(String name, Variables v, Double value) {
        new IndexedNumberVariable(name, v).set(value);
    }

    /**
     * The text of attr (or altAttr when attr is empty) with each "@name" replaced by the string
     * variable and each "#name" by the number variable of that name; null when both are missing.
     */
    public static String getFormattedText(Element e, String attr, String altAttr, Variables v) {
        String text = e.getAttribute(attr);
        if (TextUtils.isEmpty(text) && altAttr != null) {
            text = e.getAttribute(altAttr);
        }
        return TextUtils.isEmpty(text) ? null : formatText(text, v);
    }

    public static String formatText(String text, Variables v) {
        if (text == null || (text.indexOf('@') < 0 && text.indexOf('#') < 0)) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = i + 1;
            while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                    || text.charAt(end) == '_' || text.charAt(end) == '.')) {
                end++;
            }
            // A dot that ends the name ends a sentence instead, as in "#level.".
            while (end > i + 1 && text.charAt(end - 1) == '.') {
                end--;
            }
            if ((c == '@' || c == '#') && end > i + 1) {
                Expression exp = Expression.build(text.substring(i, end));
                String value = exp.evaluateStr(v);
                sb.append(value == null ? "" : value);
                i = end;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
