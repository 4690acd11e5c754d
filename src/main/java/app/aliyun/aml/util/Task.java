package app.aliyun.aml.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

/**
 * An intent target: an id (a task the root or the config file holds under that id), an action,
 * a package and class, a uri and a mime type, and the flag a FallbackTask stamps on it.
 */
public class Task {
    public String id;
    public String action;
    public String packageName;
    public String className;
    public String uri;
    public String type;
    public int flag;

    public Task(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    /**
     * The task of an element of the root's layout; the attributes are read as given.
     */
    public static Task load(ScreenElementRoot root, Element e) {
        return load(e);
    }

    /**
     * The task of the attributes id, action, package, class, uri and type.
     */
    public static Task load(Element e) {
        Task t = new Task(e.getAttribute("package"), e.getAttribute("class"));
        t.id = e.getAttribute("id");
        t.action = e.getAttribute("action");
        t.uri = e.getAttribute("uri");
        t.type = e.getAttribute("type");
        return t;
    }

    /**
     * True when the task names an action or a package to start.
     */
    public static boolean isValid(Task t) {
        return t != null && (!TextUtils.isEmpty(t.action) || !TextUtils.isEmpty(t.packageName));
    }

    /**
     * A new intent for the task each call, so the caller may change it.
     */
    public Intent getIntent() {
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        if (!TextUtils.isEmpty(packageName)) {
            if (!TextUtils.isEmpty(className)) {
                intent.setClassName(packageName, className);
            } else {
                intent.setPackage(packageName);
            }
        }
        if (!TextUtils.isEmpty(uri)) {
            intent.setDataAndType(Uri.parse(uri), TextUtils.isEmpty(type) ? null : type);
        } else if (!TextUtils.isEmpty(type)) {
            intent.setType(type);
        }
        // The layout's context is usually not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
