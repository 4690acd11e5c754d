package app.aliyun.aml.elements;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class SpectrumVisualizerScreenElement extends AnimatedScreenElement {
    public SpectrumVisualizerScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
    }

    public void enableUpdate(boolean enable) {
    }
}
