/*
 * Drives a gadget button through a full touch sequence and checks what each trigger's commands do,
 * then checks which locale's strings the language helper loads. The first test loads LAYOUT with a
 * factory that supplies only the Custom command. It hooks the root's extern and system UI
 * listeners and sends one root a down, a move, an up, a second down and an outside up, asserting
 * after each. The order matters: the variables set on each down feed the extern parameters on up
 * and the intent extra on the second down. The second test loads three string files into one
 * Variables in turn.
 */
package app.aliyun.aml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.aliyun.aml.data.Variables;
import app.aliyun.aml.elements.ButtonScreenElement;
import app.aliyun.aml.elements.ScreenElementFactory;
import app.aliyun.v3.gadget.GadgetHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class CommandTriggersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Group g is the target of the visibility commands; button b covers (0,0) to (200,200) and has
     * one trigger per action. The IntentCommand's own package and class name an activity that is
     * never registered, and the cancel trigger holds an Unknown element next to a real command.
     */
    private static final String LAYOUT = "<Gadget>"
            + "<Group name='g'/>"
            + "<Button name='b' x='0' y='0' w='200' h='200'><Triggers>"
            + "<Trigger action='down'><VariableCommand name='n' expression='#n+1'/>"
            + "<VariableCommand name='who' type='string' expression=\"'n' + #n\"/>"
            + "<Command target='g.visibility' value='false'/></Trigger>"
            + "<Trigger action='up'><Command target='g.visibility' value='true'/>"
            + "<ExternCommand command='unlock' numPara='#n*2' strPara=\"'to ' + @who\"/>"
            + "<ExternCommand command='pokewakelock'/></Trigger>"
            + "<Trigger action='long'><Custom/></Trigger>"
            + "<Trigger action='double'><IntentCommand action='app.aliyun.test.OPEN'"
            + " package='app.aliyun.none' class='app.aliyun.none.Main'>"
            + "<Intent package='app.aliyun.t' class='app.aliyun.t.Main'/>"
            + "<Extra name='k' type='int' expression='#n*10'/></IntentCommand></Trigger>"
            + "<Trigger action='cancel'><SystemUiVisibilityCommand visibility='4' on='true'/>"
            + "<Unknown/></Trigger>"
            + "</Triggers></Button></Gadget>";

    /**
     * Sends one single-pointer event at (x, 5) to the root. down is the gesture's start time and
     * at is the event time, so at minus down is the press length the button sees.
     */
    private static void touch(ScreenElementRoot root, int action, long down, long at, float x) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, 5, 0);
        root.onTouch(e);
        e.recycle();
    }

    @Test
    public void buttonTriggersRunTheirCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the Intent child's component is registered, so only that target can start; the
        // IntentCommand's own target cannot.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("app.aliyun.t", "app.aliyun.t.Main"));
        // A one-element array lets the anonymous command count its calls from inside the closure.
        int[] custom = new int[1];
        ScreenElementFactory factory = new ScreenElementFactory() {
            @Override
            public ActionCommand createActionCommand(String action, ScreenElementRoot root,
                    Element ele) {
                // Every other element name gets null, so only Custom is built by this factory.
                if (!action.equals("Custom")) {
                    return null;
                }
                return new ActionCommand(root) {
                    @Override
                    public void perform() {
                        custom[0]++;
                    }
                };
            }
        };
        ScreenElementRoot root = DataLayoutFixture.load(new GadgetHelper.GadgetElementRoot(
                DataLayoutFixture.context(tmp.getRoot(), LAYOUT, factory)));
        ArrayList<String> extern = new ArrayList<String>();
        // Each extern command is recorded as "command num str", so absent parameters print as
        // null.
        root.setOnExternCommandListener((cmd, num, str) -> extern.add(cmd + " " + num + " " + str));
        int[] ui = new int[2];
        root.setOnUICommandListener((visibility, on) -> {
            ui[0] = visibility;
            ui[1] = on ? 1 : 0;
        });
        root.init();
        Variables v = root.getVariables();

        // Down sets the variables and hides g; up shows it and issues the extern commands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Gesture times come from the uptime clock, read after the main looper was idled for a
        // second.
        long t = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, t, t, 5);
        // Trace: #n+1 gives 1, then 'n' + #n gives "n1"; the second VariableCommand sees the first
        // one's result because they run in order.
        assertEquals(1.0, v.getNum("n"), 0);
        assertEquals("n1", v.getStr("who"));
        assertFalse(root.findElement("g").isVisible());
        // A move held past the long-press timeout runs the factory's command.
        touch(root, MotionEvent.ACTION_MOVE, t, t + ButtonScreenElement.LONG_PRESS_TIMEOUT + 1, 5);
        assertEquals(1, custom[0]);
        // The up keeps the same down time, so the whole press is longer than the long-press
        // timeout.
        touch(root, MotionEvent.ACTION_UP, t, t + ButtonScreenElement.LONG_PRESS_TIMEOUT + 2, 5);
        assertTrue(root.findElement("g").isVisible());
        // numPara is #n*2 = 1*2 = 2.0 and strPara is 'to ' + @who = "to n1"; pokewakelock has no
        // parameters, so both print as null.
        assertEquals("[unlock 2.0 to n1, pokewakelock null null]", extern.toString());

        // A second tap soon after is a double: the first task does not resolve, the fallback
        // starts with the extra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The second down comes only 100 ms after the first gesture, so it counts as a double tap.
        t = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, t, t, 5);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("app.aliyun.t", "app.aliyun.t.Main"), started.getComponent());
        // k = #n*10 = 20 means n is already 2, so the second down's own increment ran before the
        // double trigger evaluated the extra.
        assertEquals(20, started.getIntExtra("k", 0));
        // The layout sets no flags, so FLAG_ACTIVITY_NO_ANIMATION is added by the command itself.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);

        // Up outside the button cancels: the system UI command reaches the root's listener.
        touch(root, MotionEvent.ACTION_UP, t, t + 10, 100000);
        assertEquals(4, ui[0]);
        // visibility='4' and on='true' reach the listener as 4 and true, recorded here as 1.
        assertEquals(1, ui[1]);
        // The cancel trigger starts no activity; the Unknown element adds nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        root.finish();
    }

    @Test
    public void languageHelperPrefersTheLocalesStrings() throws Exception {
        // Only the default file has "ok", so each load below shows whether the default file was
        // also read.
        String en = "<strings><string name='title'>Title</string><string name='ok'>OK</string></strings>";
        ResourceManager rm = DataLayoutFixture.zip(new File(tmp.getRoot(), "s.zip"),
                "strings/strings.xml", en,
                "strings/strings_zh.xml", "<strings><string name='title'>标题</string></strings>",
                "strings/strings_zh_TW.xml", "<strings><string name='title'>標題</string></strings>");
        Variables v = new Variables();
        // strings_zh_TW.xml matches the locale exactly, and load reports true when it found
        // strings.
        assertTrue(LanguageHelper.load(Locale.TRADITIONAL_CHINESE, rm, v));
        assertEquals("標題", v.getStr("title"));
        LanguageHelper.load(Locale.SIMPLIFIED_CHINESE, rm, v);
        // Simplified Chinese has no zh_CN file, so the language's strings_zh.xml is used.
        assertEquals("标题", v.getStr("title"));
        // "ok" stays null: the default strings.xml is not merged under the zh file's strings.
        assertNull(v.getStr("ok"));
        LanguageHelper.load(Locale.FRENCH, rm, v);
        // French has no file of its own, so the default strings.xml fills both names.
        assertEquals("Title", v.getStr("title"));
        assertEquals("OK", v.getStr("ok"));
        // An archive with no strings folder makes load return false.
        assertFalse(LanguageHelper.load(Locale.FRENCH, DataLayoutFixture.zip(
                new File(tmp.getRoot(), "none.zip"), "manifest.xml", "<x/>"), v));
    }
}
