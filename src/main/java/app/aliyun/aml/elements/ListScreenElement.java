package app.aliyun.aml.elements;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class ListScreenElement extends AnimatedScreenElement {
    public ListScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }
}
