package app.aliyun.aml.util;

import android.content.Intent;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class Task {
    public String id;
    public int flag;

    public Task(String packageName, String className) {
    }

    public static Task load(ScreenElementRoot root, Element e) {
        return null;
    }

    public static Task load(Element e) {
        return null;
    }

    public static boolean isValid(Task t) {
        return false;
    }

    public Intent getIntent() {
        return null;
    }
}
