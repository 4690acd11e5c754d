/*
 * Factories identify themselves by name; the nested bitmap-provider factory fixes its name to a
 * constant, so subclasses only implement provider creation.
 */
package app.aliyun.aml;

import app.aliyun.aml.elements.BitmapProvider;

public interface ObjectFactory {
    String getName();

    public static abstract class BitmapProviderFactory implements ObjectFactory {
        public final static String NAME = "BitmapProvider";

        public abstract BitmapProvider create(ScreenElementRoot root, String name);

        @Override
        public final String getName() {
            return NAME;
        }
    }
}
