package app.aliyun.aml.util;

import app.aliyun.aml.data.Variables;

/**
 * A number variable named "property", or "object.property" when an object is given.
 */
public class IndexedNumberVariable {
    private final String mName;
    private final Variables mVars;

    public IndexedNumberVariable(String property, Variables v) {
        this(null, property, v);
    }

    public IndexedNumberVariable(String object, String property, Variables v) {
        mName = object == null ? property : object + "." + property;
        mVars = v;
    }

    public void set(double value) {
        mVars.putNum(mName, value);
    }

    public Double get() {
        return mVars.getNum(mName);
    }
}
