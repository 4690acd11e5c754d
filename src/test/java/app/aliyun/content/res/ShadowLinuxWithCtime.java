package app.aliyun.content.res;

import android.system.ErrnoException;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric's stat leaves st_ctime at 0, so ZipFile.isDirty() could never see a change; this
 * one reports the file time there too. Set for all tests in robolectric.properties, because the
 * platform's Linux object, and so its shadow, lives as long as the sandbox.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxWithCtime extends ShadowLinux {
    @Implementation
    @Override
    public StructStat stat(String path) throws ErrnoException {
        StructStat s = super.stat(path);
        return new StructStat(s.st_dev, s.st_ino, s.st_mode, s.st_nlink, s.st_uid, s.st_gid,
                s.st_rdev, s.st_size, s.st_atime, s.st_mtime, s.st_mtime, s.st_blksize, s.st_blocks);
    }
}
