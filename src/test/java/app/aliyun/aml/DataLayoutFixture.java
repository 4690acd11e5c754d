/*
 * Builds theme archives and gadget roots for the tests. zip writes name/text entries and wraps
 * them in a ResourceManager whose manifest is manifest.xml. context puts one manifest into
 * theme.zip and builds a ScreenContext over it. load turns a failed root.load() into an
 * AssertionError, so callers always get a loaded root, which they still have to init.
 */
package app.aliyun.aml;

import android.os.Handler;
import android.os.Looper;

import app.aliyun.aml.elements.ScreenElementFactory;
import app.aliyun.aml.util.TestArchives;
import app.aliyun.aml.util.ZipResourceLoader;
import app.aliyun.v3.gadget.GadgetHelper;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

/**
 * Writes a theme zip of name/text entries and gives a gadget root over it, loaded.
 */
public class DataLayoutFixture {
    public static ResourceManager zip(File file, String... entries) throws Exception {
        // Entries alternate entry name and entry text; the cast passes them as one varargs array
        // instead of one nested element.
        TestArchives.zip(file, (Object[]) entries);
        return new ResourceManager(new ZipResourceLoader(file.getPath(), null, "manifest.xml"));
    }

    /**
     * A context over a zip of the manifest, with the given factory (a plain one when null).
     */
    public static ScreenContext context(File dir, String manifest, ScreenElementFactory f)
            throws Exception {
        // The archive is always dir/theme.zip, so a second context in the same dir overwrites the
        // first one's file.
        ResourceManager rm = zip(new File(dir, "theme.zip"), "manifest.xml", manifest);
        return f == null
                ? new ScreenContext(RuntimeEnvironment.getApplication(), rm,
                        new Handler(Looper.getMainLooper()))
                : new ScreenContext(RuntimeEnvironment.getApplication(), rm, f);
    }

    /**
     * A gadget root of the manifest, loaded.
     */
    public static ScreenElementRoot load(File dir, String manifest) throws Exception {
        return load(new GadgetHelper.GadgetElementRoot(context(dir, manifest, null)));
    }

    public static ScreenElementRoot load(ScreenElementRoot root) {
        // A root that does not load fails the test at once, before any assertion on its elements
        // can run.
        if (!root.load()) {
            throw new AssertionError("layout not loaded");
        }
        return root;
    }
}
