package app.aliyun.aml.elements;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class TimepanelScreenElement extends AnimatedScreenElement {
    public TimepanelScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }
}
