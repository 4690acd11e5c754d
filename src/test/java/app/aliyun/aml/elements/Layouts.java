/*
 * Test helpers that turn a manifest body and extra entries into a loaded gadget view, draw it into
 * a bitmap, and count pixels of one colour. gadget zips the manifest with the entries, loads the
 * archive through GadgetHelper, and then measures and lays out the view. draw sizes its bitmap
 * from the measured size, so it needs a view that has gone through gadget first. solid supplies
 * bitmaps to hand to elements directly.
 */
package app.aliyun.aml.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.aliyun.aml.ObjectFactory;
import app.aliyun.aml.util.TestArchives;
import app.aliyun.v3.gadget.GadgetHelper;
import app.aliyun.v3.gadget.GadgetInfo;
import app.aliyun.v3.gadget.GadgetView;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

/**
 * Builds gadget archives (a manifest with design width 320, so one layout unit is one pixel of
 * Robolectric's 320 pixel wide screen) and draws the gadgets they give.
 */
public class Layouts {
    /**
     * A 4x2 gadget (320 x 160 pixels) of the manifest body and the entries (name, bytes or
     * string, ...), loaded through GadgetHelper.
     */
    public static GadgetView gadget(File dir, String body, ObjectFactory.BitmapProviderFactory f,
            Bundle extras, Object... entries) throws Exception {
        // Two extra slots hold the manifest name and body ahead of the caller's pairs.
        Object[] all = new Object[entries.length + 2];
        all[0] = "manifest.xml";
        all[1] = "<Gadget screenWidth='320'>" + body + "</Gadget>";
        System.arraycopy(entries, 0, all, 2, entries.length);
        // The archive always has the same name under dir, so a second call in the same folder
        // overwrites the first archive.
        File zip = TestArchives.zip(new File(dir, "test_4x2"), all);
        Context c = RuntimeEnvironment.getApplication();
        GadgetView v = GadgetHelper.getGadget(c, GadgetInfo.fromPath(zip.getPath()),
                new Handler(Looper.getMainLooper()), f, extras);
        // UNSPECIFIED lets the view choose its own size; the layout call then applies it, and draw
        // reads it back from the measured width and height.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        return v;
    }

    /**
     * One frame of the view: a tick and a draw.
     */
    public static Bitmap draw(View v) {
        // A new ARGB bitmap starts fully transparent, so pixels nothing drew read 0, which the
        // tests use as "nothing here".
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    public static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * How many pixels of the area (right and bottom excluded) have exactly the colour.
     */
    public static int count(Bitmap b, int left, int top, int right, int bottom, int color) {
        // For example, a 20 x 20 red image inside the area gives 400; every coordinate must lie
        // inside the bitmap, as getPixel rejects others.
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }
}
