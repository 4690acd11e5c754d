/*
 * Serves the resource loader's raw streams and existence checks from the system theme's fancy lock
 * screen package, passing the size holder through unchanged.
 */
package app.aliyun.v3.lockscreen;

import app.aliyun.aml.ResourceLoader;
import app.aliyun.content.res.ThemeResources;

import java.io.InputStream;

public class LockScreenResourceLoader extends ResourceLoader {

    @Override
    protected InputStream getInputStream(String name, long[] sizeHolder) {
        return ThemeResources.getSystem().getFancyLockscreenFileStream(name, sizeHolder);
    }

    @Override
    protected boolean resourceExists(String name) {
        return ThemeResources.getSystem().containsFancyLockscreenEntry(name);
    }

}
