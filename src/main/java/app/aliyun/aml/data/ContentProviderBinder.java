package app.aliyun.aml.data;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class ContentProviderBinder extends VariableBinder {
    public ContentProviderBinder(Element e, ScreenElementRoot root, VariableBinderManager vm) {
        super(root);
    }
}
