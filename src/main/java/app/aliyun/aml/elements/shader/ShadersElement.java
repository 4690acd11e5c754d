package app.aliyun.aml.elements.shader;

import android.graphics.Shader;

import app.aliyun.aml.ScreenElementRoot;

import org.w3c.dom.Element;

// SKELETON: to be written in full.
public class ShadersElement {
    public ShadersElement(Element node, ScreenElementRoot root) {
    }

    public Shader getShader() {
        return null;
    }

    public void onVisibilityChange(boolean visible) {
    }

    public void updateShader() {
    }
}
