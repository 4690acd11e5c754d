/*
 * Draws lines, rectangles, an arc and linear and radial gradients in one gadget and checks chosen
 * pixels for each shape. The variable #end drives the end of the linear gradient, so a second draw
 * shows that the shader follows the variable. The last part loads a separate layout through
 * DataLayoutFixture and drives the root by hand (init, tick, then render into a 40 x 40 bitmap) to
 * show that the root's header colour replaces a circle's fill.
 */
package app.aliyun.aml.elements.shape;

import static app.aliyun.aml.elements.Layouts.count;
import static app.aliyun.aml.elements.Layouts.draw;
import static app.aliyun.aml.elements.Layouts.gadget;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.aliyun.aml.DataLayoutFixture;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.v3.gadget.GadgetView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShapesTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void linesRectanglesArcsAndGradientsDraw() throws Exception {
        GadgetView v = gadget(tmp.getRoot(),
                "<Line x='10' y='10' x1='50' y1='0' weight='4' strokeColor='#FF0000'/>"
                + "<Rectangle x='80' y='0' w='40' h='40' cornerRadius='10' fillColor='#FF0000'/>"
                + "<Rectangle x='140' y='0' w='40' h='40' weight='4' strokeAlign='inner' strokeColor='#0000FF'/>"
                + "<Arc x='220' y='20' w='40' h='40' startAngle='0' sweep='90' close='true' fillColor='#FF0000'/>"
                + "<Rectangle x='0' y='60' w='100' h='20' fillColor='#FFFFFF'><FillShaders>"
                + "<LinearGradient x='0' y='0' x1='#end' y1='0'>"
                + "<GradientStop color='#FF0000' position='0'/><GradientStop color='#0000FF' position='1'/>"
                + "</LinearGradient></FillShaders></Rectangle>"
                + "<Circle x='150' y='120' r='30' fillColor='#FFFFFF'><FillShaders>"
                + "<RadialGradient x='0' y='0' radius='30'>"
                + "<GradientStop color='#FF0000' position='0.5'/><GradientStop color='#0000FF' position='1'/>"
                + "</RadialGradient></FillShaders></Circle>",
                null, null);
        // #end is set before the first draw, so the gradient ends at x 100.
        v.getRoot().getVariables().putNum("end", 100);
        Bitmap b = draw(v);
        // a 50 x 4 line from the anchor to (x1, y1) from the anchor
        assertEquals(200, count(b, 0, 0, 70, 20, RED));
        // round corners leave the corner pixel empty
        assertEquals(RED, b.getPixel(100, 20));
        assertEquals(0, b.getPixel(80, 0));
        // an inner stroke keeps inside the box and leaves its middle empty
        assertEquals(BLUE, b.getPixel(141, 20));
        assertEquals(0, b.getPixel(139, 20));
        assertEquals(0, b.getPixel(160, 20));
        // a pie of the lower right quarter, from three to six o'clock
        assertEquals(RED, b.getPixel(230, 30));
        assertEquals(0, b.getPixel(210, 30));
        assertEquals(0, b.getPixel(230, 10));
        // a gradient from red to blue over x = 0 .. #end, and again when #end changes
        assertTrue(Color.red(b.getPixel(1, 70)) > 0xF0);
        assertTrue(Color.blue(b.getPixel(99, 70)) > 0xF0);
        // With the end at 200, x 99 is about halfway, so red stays above 0x70. The redraw goes to
        // a new bitmap, and b still holds the first frame for the radial checks.
        v.getRoot().getVariables().putNum("end", 200);
        assertTrue(Color.red(draw(v).getPixel(99, 70)) > 0x70);
        // a radial gradient: red inside half the radius, blue towards the edge
        assertEquals(RED, b.getPixel(150, 120));
        // y 148 is 28 from the centre at 120, close to the 30 radius, so it is nearly blue.
        assertTrue(Color.blue(b.getPixel(150, 148)) > 0xE0);
        // fillColorHeader: the root's header color replaces the fill color.
        ScreenElementRoot r = DataLayoutFixture.load(tmp.newFolder(), "<Gadget screenWidth='320'"
                + " headerColor='#0000FF'><Circle x='20' y='20' r='10' fillColor='#FF0000'"
                + " fillColorHeader='true'/></Gadget>");
        // This root is not in a view, so it is initialised and ticked once before it renders.
        r.init();
        r.tick(0);
        b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        r.render(new Canvas(b));
        // The circle's centre pixel is blue, not the red of fillColor.
        assertEquals(BLUE, b.getPixel(20, 20));
    }
}
