package app.aliyun.aml.util;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Variables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Values (strings and numbers) and tasks saved by name to a file and loaded from it, in the
 * form:
 * <pre>
 * &lt;config&gt;
 *     &lt;Variable name="n" type="number" value="3"/&gt;
 *     &lt;Variable name="s" type="string" value="text"/&gt;
 *     &lt;Task id="app" action="..." package="..." class="..."/&gt;
 * &lt;/config&gt;
 * </pre>
 */
public class ConfigFile {
    private static final String LOG_TAG = "ConfigFile";
    private static final String TAG_VARIABLE = "Variable";
    private static final String TAG_TASK = "Task";
    private static final String TYPE_NUMBER = "number";
    private static final String TYPE_STRING = "string";

    private String mPath;
    private final LinkedHashMap<String, String> mValues = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String> mTypes = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, Task> mTasks = new LinkedHashMap<String, Task>();

    /**
     * Reads the file, which save() then writes back; false when it is missing or can't be read,
     * and then it starts empty.
     */
    public boolean load(String path) {
        mPath = path;
        mValues.clear();
        mTypes.clear();
        mTasks.clear();
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getDocumentElement();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) node;
                if (TAG_VARIABLE.equals(e.getTagName())) {
                    put(e.getAttribute("name"), e.getAttribute("value"), e.getAttribute("type"));
                } else if (TAG_TASK.equals(e.getTagName())) {
                    Task task = Task.load(e);
                    mTasks.put(task.id, task);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "load config error: " + path, e);
            return false;
        }
    }

    /**
     * Writes the values and tasks to the file last loaded; false when it can't.
     */
    public boolean save() {
        if (mPath == null) {
            return false;
        }
        FileOutputStream os = null;
        try {
            File file = new File(mPath);
            file.getParentFile().mkdirs();
            os = new FileOutputStream(file);
            XmlSerializer out = Xml.newSerializer();
            out.setOutput(os, "utf-8");
            out.startDocument("utf-8", null);
            out.startTag(null, "config");
            for (Map.Entry<String, String> v : mValues.entrySet()) {
                out.startTag(null, TAG_VARIABLE);
                out.attribute(null, "name", v.getKey());
                out.attribute(null, "type", mTypes.get(v.getKey()));
                out.attribute(null, "value", v.getValue());
                out.endTag(null, TAG_VARIABLE);
            }
            for (Task task : mTasks.values()) {
                out.startTag(null, TAG_TASK);
                attribute(out, "id", task.id);
                attribute(out, "action", task.action);
                attribute(out, "package", task.packageName);
                attribute(out, "class", task.className);
                out.endTag(null, TAG_TASK);
            }
            out.endTag(null, "config");
            out.endDocument();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void attribute(XmlSerializer out, String name, String value)
            throws IOException {
        if (!TextUtils.isEmpty(value)) {
            out.attribute(null, name, value);
        }
    }

    /**
     * The value of that name, as saved (a number as its text), or null.
     */
    public String getVariable(String name) {
        return mValues.get(name);
    }

    public void putString(String name, String value) {
        put(name, value, TYPE_STRING);
    }

    public void putNumber(String name, String value) {
        put(name, value, TYPE_NUMBER);
    }

    /**
     * A whole number is saved without a fraction, e.g. 1 as "1".
     */
    public void putNumber(String name, double value) {
        put(name, value == (long) value ? String.valueOf((long) value) : String.valueOf(value),
                TYPE_NUMBER);
    }

    private void put(String name, String value, String type) {
        if (name == null || value == null) {
            return;
        }
        mValues.put(name, value);
        mTypes.put(name, TYPE_NUMBER.equals(type) ? TYPE_NUMBER : TYPE_STRING);
    }

    public Task getTask(String id) {
        return mTasks.get(id);
    }

    /**
     * Keeps the task under the id; a null task removes it.
     */
    public void putTask(String id, Task task) {
        if (task == null) {
            mTasks.remove(id);
        } else {
            task.id = id;
            mTasks.put(id, task);
        }
    }

    /**
     * Puts the values into the root's variables (numbers that don't parse are left out) and the
     * tasks where the root's findTask finds them.
     */
    public void apply(ScreenElementRoot root) {
        Variables vars = root.getVariables();
        for (Map.Entry<String, String> v : mValues.entrySet()) {
            if (TYPE_NUMBER.equals(mTypes.get(v.getKey()))) {
                try {
                    vars.putNum(v.getKey(), Double.parseDouble(v.getValue()));
                } catch (NumberFormatException e) {
                }
            } else {
                vars.putStr(v.getKey(), v.getValue());
            }
        }
        for (Task task : mTasks.values()) {
            root.putTask(task);
        }
    }
}
