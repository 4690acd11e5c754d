package app.aliyun.aml.elements.shape;

import android.graphics.Canvas;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class ArcScreenElement extends ShapeScreenElement {
    public ArcScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }

    @Override
    protected void onDraw(Canvas c, DrawMode mode) {
    }
}
