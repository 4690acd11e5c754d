package app.aliyun.aml.data;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class FileBinder extends VariableBinder {
    public FileBinder(Element e, ScreenElementRoot root) {
        super(root);
    }
}
