package app.aliyun.aml.elements;

import android.graphics.Bitmap;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class VirtualScreen extends ElementGroup {
    public VirtualScreen(Element node, ScreenElementRoot root) {
        super(node, root);
    }

    public Bitmap getBitmap() {
        return null;
    }
}
