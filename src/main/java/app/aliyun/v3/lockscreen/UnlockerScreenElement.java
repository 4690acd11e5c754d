package app.aliyun.v3.lockscreen;

import app.aliyun.aml.elements.AdvancedSlider;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class UnlockerScreenElement extends AdvancedSlider {
    UnlockerScreenElement(Element node, LockScreenRoot root) {
        super(node, root);
    }

    void endUnlockMoving(UnlockerScreenElement ele) {
    }

    void startUnlockMoving(UnlockerScreenElement ele) {
    }
}
