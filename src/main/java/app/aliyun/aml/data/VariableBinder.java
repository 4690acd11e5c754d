/*
 * Defines the base of data sources that fill variables, and the typed-value helpers they share. A
 * binder reaches the variables through its root's context. It receives init, pause, resume, tick,
 * refresh and finish as empty hooks that subclasses extend, calling the base method. TypedValue
 * turns a "type" attribute into a code, and Variable binds such a value to an indexed string or
 * number variable.
 */
package app.aliyun.aml.data;

import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.IndexedNumberVariable;
import app.aliyun.aml.util.IndexedStringVariable;

import org.w3c.dom.Element;

/**
 * A source of data that puts what it reads into variables, with the root's life cycle.
 */
public abstract class VariableBinder {
    protected ScreenElementRoot mRoot;
    /**
     * Null when the binder was built without an element.
     */
    private String mBinderName;

    public VariableBinder(ScreenElementRoot root) {
        mRoot = root;
    }

    /**
     * A binder named by the "name" attribute of its element.
     */
    public VariableBinder(Element node, ScreenElementRoot root) {
        this(root);
        mBinderName = node.getAttribute("name");
    }

    public ScreenContext getContext() {
        return mRoot.getContext();
    }

    public String getName() {
        return mBinderName;
    }

    public void init() {
    }

    public void finish() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void tick() {
    }

    /**
     * Reads the source again.
     */
    public void refresh() {
    }

    /**
     * A value with a name and a type, from the "name" and "type" attributes of an element.
     * Types: 2 string, 3 int, 4 long, 5 float, 6 double (the default) and boolean, whose code is
     * BOOLEAN here and Variable.BOOLEAN for a Variable.
     */
    public static class TypedValue {
        public static final int STRING = 2;
        public static final int INT = 3;
        public static final int LONG = 4;
        public static final int FLOAT = 5;
        public static final int DOUBLE = 6;
        public static final int BOOLEAN = 1001;

        protected String mName;
        protected int mType;

        public TypedValue(Element node) {
            this(node.getAttribute("name"), node.getAttribute("type"));
        }

        protected TypedValue(String name, String type) {
            mName = name;
            mType = parseType(type);
        }

        /**
         * Case-insensitive; an empty, unknown or missing type gives DOUBLE, so "Double", "num" and
         * "" all do.
         */
        protected int parseType(String type) {
            if ("string".equalsIgnoreCase(type)) {
                return STRING;
            } else if ("int".equalsIgnoreCase(type) || "integer".equalsIgnoreCase(type)) {
                return INT;
            } else if ("long".equalsIgnoreCase(type)) {
                return LONG;
            } else if ("float".equalsIgnoreCase(type)) {
                return FLOAT;
            } else if ("boolean".equalsIgnoreCase(type)) {
                return BOOLEAN;
            }
            return DOUBLE;
        }
    }

    /**
     * A typed value bound to the variable of its name: a string variable for the string type, a
     * number variable for the others.
     */
    static class Variable extends TypedValue {
        /**
         * The boolean code that Variable users see; parseType maps TypedValue.BOOLEAN to it.
         */
        public static final int BOOLEAN = 7;

        IndexedStringVariable mStringVar;
        IndexedNumberVariable mNumberVar;

        /**
         * This form never calls onLoad; only the Element form does.
         */
        Variable(String name, String type, Variables vars) {
            super(name, type);
            bind(vars);
        }

        Variable(Element ele, Variables vars) {
            super(ele);
            bind(vars);
            // onLoad runs after bind, so a subclass can use the bound variables there.
            onLoad(ele);
        }

        private void bind(Variables vars) {
            // Boolean and every numeric type share a number variable; only STRING gets a string
            // variable.
            if (mType == STRING) {
                mStringVar = new IndexedStringVariable(mName, vars);
            } else {
                mNumberVar = new IndexedNumberVariable(mName, vars);
            }
        }

        @Override
        protected int parseType(String type) {
            // Runs from TypedValue's constructor, before this class's fields are set, so it must
            // use nothing but its argument and constants.
            int t = super.parseType(type);
            return t == TypedValue.BOOLEAN ? BOOLEAN : t;
        }

        protected void onLoad(Element ele) {
        }
    }
}
