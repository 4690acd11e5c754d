/*
 * Callback that reports a UI interaction on a screen element, with a key.
 */
package app.aliyun.aml;

import app.aliyun.aml.elements.ScreenElement;

public interface InteractiveListener {
    void onUIInteractive(ScreenElement element, String key);
}
