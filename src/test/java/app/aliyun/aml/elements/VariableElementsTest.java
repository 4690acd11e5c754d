/*
 * Checks that Var, VarArray and FramerateController elements follow ticks. DataLayoutFixture loads
 * the layout, and the root's renderer controller is replaced with one that records every frame
 * rate requested. The variable b is the single input: it is set before init and changed between
 * ticks at rising times, and the outputs are read back from the same Variables.
 */
package app.aliyun.aml.elements;

import static org.junit.Assert.assertEquals;

import app.aliyun.aml.DataLayoutFixture;
import app.aliyun.aml.RendererController;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Variables;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VariableElementsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void varsVarArraysAndFramerateControllerFollowTicks() throws Exception {
        ScreenElementRoot root = DataLayoutFixture.load(tmp.getRoot(), "<Gadget>"
                + "<Var name='a' expression='#b*2'/>"
                + "<Var name='c' expression='#b' const='true'/>"
                + "<Var name='s' type='string' expression=\"'v' + #b\"/>"
                + "<VarArray><Vars><Var name='item' index='#b' type='string'/>"
                + "<Var name='num' index='#b'/></Vars>"
                + "<Items><Item value='zero'/><Item value='1.5'/></Items></VarArray>"
                + "<FramerateController name='fc' loop='true'><ControlPoint time='100' frameRate='5'/>"
                + "<ControlPoint time='0' frameRate='30'/><ControlPoint time='200' frameRate='0'/>"
                + "</FramerateController></Gadget>");
        // Rates are kept in request order, so repeats and order both show in the final check.
        ArrayList<Float> rates = new ArrayList<Float>();
        root.setRenderController(new RendererController(null) {
            @Override
            public void requestFramerate(float framerate) {
                rates.add(framerate);
            }
        });
        Variables v = root.getVariables();
        // b is set before init, so init evaluates with index 0 and picks "zero". The const c keeps
        // this value afterwards.
        v.putNum("b", 0);
        root.init();
        assertEquals("zero", v.getStr("item"));
        assertEquals(0.0, v.getNum("c"), 0);

        v.putNum("b", 1);
        // With b = 1: a = 1 * 2 = 2, s = 'v' + 1 = "v1", and index 1 gives "1.5" both as a string
        // and as a number.
        root.tick(1000);
        assertEquals(2.0, v.getNum("a"), 0);
        assertEquals(0.0, v.getNum("c"), 0);
        assertEquals("v1", v.getStr("s"));
        assertEquals("1.5", v.getStr("item"));
        assertEquals(1.5, v.getNum("num"), 0);
        // An index out of range leaves the values.
        v.putNum("b", 2);
        root.tick(1150);
        assertEquals("1.5", v.getStr("item"));

        // The rate follows the points from the first tick, starting over after the last.
        root.tick(1160);
        root.tick(1250);
        root.tick(1390);
        assertEquals("[30.0, 5.0, 30.0, 5.0]", rates.toString());
        // Reset starts the cycle again, so the tick at 5000 counts as time 0 and asks for 30.
        root.findElement("fc").reset();
        root.tick(5000);
        assertEquals(30.0, rates.get(rates.size() - 1), 0);
    }
}
