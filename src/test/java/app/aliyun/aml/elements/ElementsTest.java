/*
 * Checks that image, digit-image, text, date-time, list and variable-driven elements draw the
 * expected pixels. Each test builds a gadget with Layouts.gadget from a manifest body plus named
 * archive entries, draws a frame with Layouts.draw, and checks exact pixels or colour counts in
 * regions of the bitmap, where one layout unit is one pixel. Later frames come from the same view
 * after its variables or element state change, so each check also shows what a redraw picks up.
 */
package app.aliyun.aml.elements;

import static app.aliyun.aml.elements.Layouts.count;
import static app.aliyun.aml.elements.Layouts.draw;
import static app.aliyun.aml.elements.Layouts.gadget;
import static app.aliyun.aml.util.TestArchives.png;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.aliyun.aml.data.Variables;
import app.aliyun.v3.gadget.GadgetView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElementsTest {
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    /**
     * DOT differs from every digit colour, so a pixel of exactly this value can only come from the
     * dot image.
     */
    private static final int DOT = 0xFF808080;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The digit images d_0.png .. d_9.png (digit k of colour 0xFF0000kk) and d_dot.png. */
    private static Object[] digits(Object... more) {
        // Each entry takes two slots, name then content: ten digits fill 0..19 and the dot fills
        // 20..21, so the caller's pairs are copied from index 22.
        Object[] entries = new Object[22 + more.length];
        for (int k = 0; k < 10; k++) {
            entries[2 * k] = "d_" + k + ".png";
            // The low byte carries the digit, so a drawn pixel tells which digit it came from; for
            // example, digit 2 reads 0xFF000002.
            entries[2 * k + 1] = png(10, 10, 0xFF000000 | k);
        }
        entries[20] = "d_dot.png";
        entries[21] = png(10, 10, DOT);
        System.arraycopy(more, 0, entries, 22, more.length);
        return entries;
    }

    @Test
    public void imagesAndDigitImagesDraw() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("n", 6);
        // The extras give #n = 6, so the ImageNumber shows 12; red.png is 20 x 20 and more.xml is
        // pulled in by the Import.
        GadgetView v = gadget(tmp.getRoot(),
                "<Image x='0' y='0' src='red.png'/>"
                + "<Image name='stretched' x='30' y='0' w='40' h='20' src='red.png'/>"
                + "<Image x='120' y='10' align='center' alignV='center' src='red.png' alpha='128'/>"
                + "<ImageNumber x='0' y='100' number='#n * 2' src='d.png'/>"
                + "<Time x='150' y='100' src='d.png'/>"
                + "<Import manifest='more.xml'/>",
                null, extras, digits("red.png", png(20, 20, RED),
                        "more.xml", "<Group x='200'><Image y='30' src='red.png'/></Group>"));
        Bitmap b = draw(v);
        // natural size, stretched into w x h, centred on the anchor with half alpha
        assertEquals(400, count(b, 0, 0, 30, 30, RED));
        // Stretched to 40 x 20 gives 800; the region stops at x 110, where the centred image
        // starts, and its half alpha would not match RED exactly anyway.
        assertEquals(800, count(b, 30, 0, 110, 30, RED));
        // The top byte is the alpha, and alpha='128' gives 0x80.
        assertEquals(0x80, b.getPixel(120, 10) >>> 24);
        // Centred on (120, 10), the 20 x 20 image spans x 110..130, so x 131 is outside it.
        assertEquals(0, b.getPixel(131, 10));
        // 12 from digit images, nothing after them
        assertEquals(0xFF000001, b.getPixel(5, 105));
        assertEquals(0xFF000002, b.getPixel(15, 105));
        assertEquals(0, b.getPixel(25, 105));
        // HH:mm as five images with the dot in the middle
        assertEquals(DOT, b.getPixel(175, 105));
        assertNotEquals(0, b.getPixel(195, 105));
        assertEquals(0, b.getPixel(205, 105));
        // the imported manifest, inside its group
        assertEquals(400, count(b, 200, 30, 240, 60, RED));

        // a given bitmap replaces the provider's and is recycled on finish unless told not to
        ImageScreenElement image = (ImageScreenElement) v.getRoot().findElement("stretched");
        // The 4 x 4 bitmap is drawn into the element's 40 x 20 box, so (65, 10) inside that box
        // turns blue.
        Bitmap given = Layouts.solid(4, 4, BLUE);
        image.setBitmap(given);
        assertEquals(BLUE, draw(v).getPixel(65, 10));
        v.getRoot().finish();
        assertTrue(given.isRecycled());
        Bitmap kept = Layouts.solid(4, 4, BLUE);
        // The flag is cleared before the new bitmap is given, so the next finish leaves the bitmap
        // alone.
        image.setRecycleBitmap(false);
        image.setBitmap(kept);
        v.getRoot().finish();
        assertFalse(kept.isRecycled());
    }

    @Test
    public void textDateTimeAndListDraw() throws Exception {
        GadgetView v = gadget(tmp.getRoot(),
                "<Text name='hello' x='0' y='0' text='Hello' color='#00FF00' size='30'/>"
                + "<Text x='300' y='0' align='right' textExp=\"'W' + #n\" color='#0000FF' size='30'/>"
                + "<DateTime x='0' y='40' format='HH:mm' color='#FF0000' size='30'/>"
                + "<List name='l' x='0' y='80' itemHeight='40' columns='c' data='red;blue'>"
                + "<Rectangle w='10' h='10' fillColor='@l.c'/></List>",
                null, null);
        Bitmap b = draw(v);
        // Glyph shapes depend on the font, so text is checked by counting more than 20 matching
        // pixels rather than exact shapes.
        int hello = count(b, 0, 0, 160, 40, GREEN);
        assertTrue(hello > 20);
        assertTrue(count(b, 200, 0, 300, 40, BLUE) > 20);
        // Right alignment makes the text end at its anchor x 300, so nothing blue lies to its
        // right.
        assertEquals(0, count(b, 300, 0, 320, 40, BLUE));
        assertTrue(count(b, 0, 40, 160, 80, RED) > 20);
        // a row per data row, each with its own value
        assertEquals(100, count(b, 0, 80, 20, 100, RED));
        assertEquals(100, count(b, 0, 120, 20, 140, BLUE));

        // setText replaces the text of the layout
        ((TextScreenElement) v.getRoot().findElement("hello")).setText("");
        assertEquals(0, count(draw(v), 0, 0, 160, 40, GREEN));
    }

    @Test
    public void variablesDriveTheNextFrame() throws Exception {
        GadgetView v = gadget(tmp.getRoot(),
                "<Rectangle x='#px' y='0' w='10' h='10' fillColor='#FF0000'/>"
                + "<Image x='0' y='20' visibility='#show == 1' src='red.png'/>"
                + "<Text x='0' y='50' text='@t' color='@c' size='30'/>",
                null, null, "red.png", png(10, 10, RED));
        // The values are set after loading but before the first draw; each draw evaluates the
        // expressions again, so changes show on the next frame.
        Variables vars = v.getRoot().getVariables();
        vars.putNum("px", 20);
        vars.putNum("show", 1);
        vars.putStr("t", "");
        vars.putStr("c", "#00FF00");
        Bitmap b = draw(v);
        // px 20 puts the 10 wide rectangle at x 20..30, and show 1 makes the image visible at y
        // 20..30.
        assertEquals(RED, b.getPixel(25, 5));
        assertEquals(RED, b.getPixel(5, 25));
        // An empty text draws no pixels even though its colour is set.
        assertEquals(0, count(b, 0, 50, 320, 90, GREEN));
        vars.putNum("px", 100);
        vars.putNum("show", 0);
        vars.putStr("t", "WWW");
        b = draw(v);
        // px 100 moves the rectangle to x 100..110, leaving its old place empty.
        assertEquals(0, b.getPixel(25, 5));
        assertEquals(RED, b.getPixel(105, 5));
        assertEquals(0, b.getPixel(5, 25));
        int wide = count(b, 0, 50, 320, 90, GREEN);
        assertTrue(wide > 20);
        vars.putStr("c", "#0000FF");
        b = draw(v);
        assertEquals(0, count(b, 0, 50, 320, 90, GREEN));
        // Only the colour changed, so the blue count equals the earlier green count of the same
        // text.
        assertEquals(wide, count(b, 0, 50, 320, 90, BLUE));
    }
}
