package app.aliyun.aml.data;

import android.util.Log;

import app.aliyun.aml.ScreenElementRoot;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

/**
 * Puts the text (UTF-8) of the file at "path" into the string variable "name", or null when
 * the file can't be read. It reads it on init, on resume and on refresh.
 */
public class FileBinder extends VariableBinder {
    private static final String LOG_TAG = "FileBinder";

    private final String mName;
    private final String mPath;

    public FileBinder(Element e, ScreenElementRoot root) {
        super(root);
        mName = e.getAttribute("name");
        mPath = e.getAttribute("path");
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void init() {
        super.init();
        refresh();
    }

    @Override
    public void resume() {
        super.resume();
        refresh();
    }

    @Override
    public void refresh() {
        String text = null;
        try (FileInputStream is = new FileInputStream(mPath)) {
            text = readText(is);
        } catch (IOException e) {
            Log.e(LOG_TAG, "read error: " + mPath, e);
        }
        getContext().mVariables.putStr(mName, text);
        mRoot.requestUpdate();
    }

    /**
     * The stream's bytes to its end, as UTF-8 text.
     */
    static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
