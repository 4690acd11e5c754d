package app.aliyun.aml;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class CommandTrigger {
    public static CommandTrigger fromParentElement(Element node, ScreenElementRoot root) {
        return null;
    }

    public void perform() {
    }

    public void init() {
    }

    public void finish() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
