/*
 * Holds named values of any type for a screen context in one map, with typed getters that check
 * the stored type.
 */
package app.aliyun.aml.data;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ContextVariables {
    private HashMap<String, Object> mMap = new HashMap<String, Object>();

    public void clear() {
        mMap.clear();
    }

    public Bitmap getBmp(String name) {
        Object object = mMap.get(name);
        if (object instanceof Bitmap) {
            return (Bitmap) object;
        }
        return null;
    }

    /**
     * Each typed getter returns null when the name is absent or holds another type; values are not
     * converted, so a Long stored under a name reads as null through getInt.
     */
    public Double getDouble(String name) {
        Object object = mMap.get(name);
        if (object instanceof Double) {
            return (Double) object;
        }
        return null;
    }

    public Integer getInt(String name) {
        Object object = mMap.get(name);
        if (object instanceof Integer) {
            return (Integer) object;
        }
        return null;
    }

    public Long getLong(String name) {
        Object object = mMap.get(name);
        if (object instanceof Long) {
            return (Long) object;
        }
        return null;
    }

    public String getString(String name) {
        Object object = mMap.get(name);
        if (object instanceof String) {
            return (String) object;
        }
        return null;
    }

    public Object getVar(String name) {
        return mMap.get(name);
    }

    /**
     * Overwrites any earlier value for the name; a null obj stores null, which getVar returns just
     * as for an absent name.
     */
    public void setVar(String name,Object obj) {
        mMap.put(name, obj);
    }
}
