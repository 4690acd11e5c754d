package app.aliyun.aml.elements;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class FramerateController extends AnimatedScreenElement {
    public FramerateController(Element node, ScreenElementRoot root) {
        super(node, root);
    }
}
