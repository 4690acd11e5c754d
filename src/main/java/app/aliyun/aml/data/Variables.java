/*
 * Stores a layout's values in two separate maps, so one name can hold a number and a string at
 * once. Every method locks the instance, so the fetch thread of WebServiceBinder can write while
 * other code reads.
 */
package app.aliyun.aml.data;

import java.util.HashMap;

/**
 * The number and string values of a layout, by name.
 */
public class Variables {
    private final HashMap<String, Double> mNumbers = new HashMap<String, Double>();
    private final HashMap<String, String> mStrings = new HashMap<String, String>();

    public synchronized void putNum(String name, double value) {
        mNumbers.put(name, value);
    }

    public synchronized void putStr(String name, String value) {
        mStrings.put(name, value);
    }

    /**
     * Null when the number was never set.
     */
    public synchronized Double getNum(String name) {
        return mNumbers.get(name);
    }

    /**
     * Null both when the name was never set and when it was set to null.
     */
    public synchronized String getStr(String name) {
        return mStrings.get(name);
    }
}
