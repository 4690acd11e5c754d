/*
 * Opens a zip archive and records a change stamp for its file when it is opened, so a holder can
 * later tell that the file on disk has changed and close the stale archive. The stamp comes from a
 * reflective libcore stat. It falls back to the file's modification time when that method is
 * missing, and it is 0 when the stat fails.
 */
package app.aliyun.content.res;

import android.util.Log;

import app.aliyun.util.ReflectionHelper;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class ZipFile extends java.util.zip.ZipFile {

    private long mLastChanged;

    public ZipFile(String name) throws IOException {
        this(new File(name));
    }

    public ZipFile(File file) throws ZipException, IOException {
        super(file);
        mLastChanged = getLastChanged();
    }

    private long getLastChanged() {
        try {
            return ReflectionHelper.statForLibcore(getName());
        } catch (Throwable e) {
            if(e instanceof NoSuchMethodError){
                return new File(getName()).lastModified();
            }else if(ReflectionHelper.isInstanceErrnoException(e)) {
                // If the stat fails both at open time and at a later check, both stamps are 0, so
                // the file counts as unchanged.
                return 0;
            }
            Log.e("ZipFile","Failed in getLastChanged : ",e);
            return 0;
        }
    }

    public boolean isDirty() {
        return this.mLastChanged != getLastChanged();
    }

    public boolean closeDirty() {
        boolean isDirty = isDirty();
        if (isDirty) {
            try {
                close();
            } catch (IOException e) { }
        }
        return isDirty;
    }
}
