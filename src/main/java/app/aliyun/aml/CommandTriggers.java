/*
 * Holds a button's Trigger children, each built as a CommandTrigger. onAction runs those whose
 * action attribute parses to the given action, and the lifecycle calls reach every trigger.
 */
package app.aliyun.aml;

import app.aliyun.aml.elements.ButtonScreenElement;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A button's Triggers element: its Trigger children, each run on the button action named by its
 * "action" attribute (down, up, double, long or cancel).
 */
public class CommandTriggers {
    private final ArrayList<CommandTrigger> mTriggers = new ArrayList<CommandTrigger>();

    public CommandTriggers(Element triggers, ScreenElementRoot root) {
        NodeList children = triggers.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Children that are not Trigger elements are ignored.
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("Trigger")) {
                mTriggers.add(new CommandTrigger((Element) node, root));
            }
        }
    }

    /**
     * Runs the triggers of the action.
     */
    public void onAction(ButtonScreenElement.ButtonAction action) {
        for (CommandTrigger t : mTriggers) {
            // The action name is parsed again on each call. Several triggers can match one action,
            // and they then all run in document order.
            if (ButtonScreenElement.ButtonAction.parseAction(t.getAction()) == action) {
                t.perform();
            }
        }
    }

    /**
     * Lifecycle calls reach every trigger, whatever its action.
     */
    public void init() {
        for (CommandTrigger t : mTriggers) {
            t.init();
        }
    }

    public void finish() {
        for (CommandTrigger t : mTriggers) {
            t.finish();
        }
    }

    public void pause() {
        for (CommandTrigger t : mTriggers) {
            t.pause();
        }
    }

    public void resume() {
        for (CommandTrigger t : mTriggers) {
            t.resume();
        }
    }
}
