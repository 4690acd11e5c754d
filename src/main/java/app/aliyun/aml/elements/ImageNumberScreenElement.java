package app.aliyun.aml.elements;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class ImageNumberScreenElement extends AnimatedScreenElement {
    public ImageNumberScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }
}
