package app.aliyun.aml.util;

import app.aliyun.aml.data.Variables;

/**
 * A string variable named "property", or "object.property" when an object is given.
 */
public class IndexedStringVariable {
    private final String mName;
    private final Variables mVars;

    public IndexedStringVariable(String property, Variables v) {
        this(null, property, v);
    }

    public IndexedStringVariable(String object, String property, Variables v) {
        mName = object == null ? property : object + "." + property;
        mVars = v;
    }

    public void set(String value) {
        mVars.putStr(mName, value);
    }

    public String get() {
        return mVars.getStr(mName);
    }
}
