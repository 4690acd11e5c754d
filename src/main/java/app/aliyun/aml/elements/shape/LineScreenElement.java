package app.aliyun.aml.elements.shape;

import android.graphics.Canvas;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class LineScreenElement extends ShapeScreenElement {
    public LineScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }

    @Override
    protected void onDraw(Canvas c, DrawMode mode) {
    }
}
