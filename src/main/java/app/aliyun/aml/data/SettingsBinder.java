package app.aliyun.aml.data;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class SettingsBinder extends VariableBinder {
    public SettingsBinder(Element e, ScreenElementRoot root, VariableBinderManager vm) {
        super(root);
    }
}
