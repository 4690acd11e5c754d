/*
 * Holds one Trigger element: its action name and the commands built from its child elements, which
 * perform() runs in document order. The lifecycle methods pass each call on to every command in
 * the same order.
 */
package app.aliyun.aml;

import app.aliyun.aml.util.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Trigger element: its action and the commands of its children, run in order by perform().
 */
public class CommandTrigger {
    private final String mAction;
    private final ArrayList<ActionCommand> mCommands = new ArrayList<ActionCommand>();

    public CommandTrigger(Element trigger, ScreenElementRoot root) {
        mAction = trigger.getAttribute("action");
        NodeList children = trigger.getChildNodes();
        // Only element children count, so text and comment nodes between commands are skipped, as
        // are tags for which create() gives null.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                ActionCommand command = ActionCommand.create((Element) node, root);
                if (command != null) {
                    mCommands.add(command);
                }
            }
        }
    }

    /**
     * The trigger of node's Trigger child, or null when it has none.
     */
    public static CommandTrigger fromParentElement(Element node, ScreenElementRoot root) {
        // Only the Trigger child that Utils.getChild returns is used.
        Element trigger = Utils.getChild(node, "Trigger");
        return trigger == null ? null : new CommandTrigger(trigger, root);
    }

    public String getAction() {
        return mAction;
    }

    /**
     * The commands run one after another on the caller's thread, so a later command sees the
     * variables set by an earlier one.
     */
    public void perform() {
        for (ActionCommand c : mCommands) {
            c.perform();
        }
    }

    public void init() {
        for (ActionCommand c : mCommands) {
            c.init();
        }
    }

    public void finish() {
        for (ActionCommand c : mCommands) {
            c.finish();
        }
    }

    public void pause() {
        for (ActionCommand c : mCommands) {
            c.pause();
        }
    }

    public void resume() {
        for (ActionCommand c : mCommands) {
            c.resume();
        }
    }
}
