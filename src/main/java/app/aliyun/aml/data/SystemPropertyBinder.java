/*
 * Binds Android system properties to screen variables. Each Variable element under the binder
 * names a property key and a type. refresh reads that key with the matching SystemProperties
 * getter and stores the result in a string or number variable. init reads every variable, while
 * resume and refresh skip keys starting with "ro.". Int, long and boolean types fall back to the
 * element's default when the property is unset.
 */
package app.aliyun.aml.data;

import android.os.SystemProperties;
import android.util.Log;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SystemPropertyBinder extends VariableBinder {
    public static final String TAG_NAME = "SystemPropertyBinder";
    public static final String LOG_TAG = TAG_NAME;

    private ArrayList<Variable> mVariables = new ArrayList<Variable>();

    public SystemPropertyBinder(Element ele, ScreenElementRoot root) {
        super(root);
        loadVariables(ele);
    }

    protected void addVariable(Variable v) {
        mVariables.add(v);
    }

    private void loadVariables(Element ele) {
        // getElementsByTagName matches descendants at any depth, not only direct children, in
        // document order.
        NodeList variableList = ele.getElementsByTagName("Variable");
        final int length = variableList.getLength();
        for (int i = 0; i < length; i++) {
            addVariable(new Variable((Element) variableList.item(i), getContext().mVariables));
        }
    }

    @Override
    public void init() {
        super.init();

        // Update the variables as part of init, including read-only ones.
        refresh(true);
    }

    @Override
    public void refresh() {
        refresh(false);
    }

    @Override
    public void resume() {
        super.resume();
        refresh(false);
    }

    private void refresh(boolean force) {
        for (Variable v : mVariables) {
            // reload the variable when force is true or it's not a read-only property
            if (!force && v.readOnly) {
                continue;
            }
            switch (v.mType) {
                case Variable.STRING:
                    v.mStringVar.set(SystemProperties.get(v.key));
                    break;
                case Variable.INT:
                    v.mNumberVar.set(SystemProperties.getInt(v.key, v.defaultInt));
                    break;
                case Variable.LONG:
                    v.mNumberVar.set(SystemProperties.getLong(v.key, v.defaultLong));
                    break;
                case Variable.FLOAT:
                    try {
                        // Float and double have no default, so a missing or non-numeric property
                        // makes parsing throw and the variable keeps its previous value.
                        v.mNumberVar.set(Float.parseFloat(SystemProperties.get(v.key)));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "parseFloat error", e);
                    }
                    break;
                case Variable.DOUBLE:
                    try {
                        v.mNumberVar.set(Double.parseDouble(SystemProperties.get(v.key)));
                    } catch (Exception e) {
                    }
                    break;
                case Variable.BOOLEAN:
                    v.mNumberVar
                            .set(SystemProperties.getBoolean(v.key, v.defaultBoolean) ? 1.0 : 0.0);
                    break;
            }
        }
    }

    /**
     * Adds the property key, its read-only flag and the per-type defaults to the shared variable
     * description; onLoad fills them from the element.
     */
    private static class Variable extends VariableBinder.Variable {
        public boolean readOnly;
        public String key;
        public int defaultInt;
        public long defaultLong;
        public boolean defaultBoolean;

        public Variable(String name, String type, Variables vars) {
            super(name, type, vars);
        }

        public Variable(Element ele, Variables vars) {
            super(ele, vars);
        }

        @Override
        protected void onLoad(Element ele) {
            key = ele.getAttribute("key");
            // Keys with the ro. prefix are marked read-only, so only the forced refresh in init
            // reads them.
            readOnly = key.startsWith("ro.");
            switch (mType) {
                case INT:
                    // A missing or empty default attribute yields 0 here and 0L for long.
                    defaultInt = Utils.getAttrAsInt(ele, "default", 0);
                    break;
                case LONG:
                    defaultLong = Utils.getAttrAsLong(ele, "default", 0L);
                    break;
                case BOOLEAN:
                    // Boolean.parseBoolean returns true only for "true" in any letter case, so a
                    // missing or other default attribute gives false.
                    defaultBoolean = Boolean.parseBoolean(ele.getAttribute("default"));
                    break;
            }
        }
    }
}
