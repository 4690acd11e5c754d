package app.aliyun.aml;

import app.aliyun.aml.elements.ButtonScreenElement;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class CommandTriggers {
    public CommandTriggers(Element triggers, ScreenElementRoot root) {
    }

    public void onAction(ButtonScreenElement.ButtonAction action) {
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
