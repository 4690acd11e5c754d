package app.aliyun.aml.elements;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class VariableElement extends AnimatedScreenElement {
    public VariableElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }
}
