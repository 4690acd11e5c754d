/*
 * Turns the command elements of a trigger into objects that are built once, when parsed, and run
 * by perform() each time their trigger fires. create() picks a subclass by tag name, and each
 * subclass reads its attributes in its constructor and acts on the shared root: its variables, its
 * elements, its extern listener or its system UI flags. Tags it does not know are passed to the
 * context factory. The no-op lifecycle hooks exist so that CommandTrigger can forward init, pause,
 * resume and finish to every command alike.
 */
package app.aliyun.aml;

import android.util.Log;

import app.aliyun.aml.data.Expression;
import app.aliyun.aml.elements.ScreenElement;
import app.aliyun.aml.util.FallbackTask;
import app.aliyun.aml.util.Utils;

import org.w3c.dom.Element;

/**
 * A command that a trigger runs. create() makes one from a command element: VariableCommand,
 * Command (an element's property), ExternCommand, IntentCommand and SystemUiVisibilityCommand;
 * any other tag goes to the context factory's createActionCommand.
 */
public abstract class ActionCommand {
    private static final String LOG_TAG = "ActionCommand";

    /**
     * The root that every command reads variables from and acts on.
     */
    protected final ScreenElementRoot mRoot;

    /**
     * An element that takes commands of its own: a Command whose target is "name.property"
     * (other than visibility) calls onCommand with the command's value.
     */
    public interface PropertyCommandListener {
        void onCommand(String command);
    }

    protected ActionCommand(ScreenElementRoot root) {
        mRoot = root;
    }

    public abstract void perform();

    /**
     * CommandTrigger calls these lifecycle hooks on each of its commands, in list order; by
     * default they do nothing.
     */
    public void init() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void finish() {
    }

    /**
     * The command of an element, or null for an unknown tag.
     */
    public static ActionCommand create(Element ele, ScreenElementRoot root) {
        // Tags are matched case-sensitively, so "command" goes to the factory and not to
        // PropertyCommand.
        String tag = ele.getTagName();
        if (tag.equals("VariableCommand")) {
            return new VariableCommand(ele, root);
        } else if (tag.equals("Command")) {
            return new PropertyCommand(ele, root);
        } else if (tag.equals("ExternCommand")) {
            return new ExternCommand(ele, root);
        } else if (tag.equals("IntentCommand")) {
            return new IntentCommand(ele, root);
        } else if (tag.equals("SystemUiVisibilityCommand")) {
            return new SystemUiVisibilityCommand(ele, root);
        }
        // The factory may return null; CommandTrigger drops a null command, so an unknown tag is
        // skipped.
        return root.getContext().mFactory.createActionCommand(tag, root, ele);
    }

    /**
     * Sets the variable "name" to the expression's value, a string for type="string".
     */
    private static class VariableCommand extends ActionCommand {
        private final String mName;
        private final Expression mExpression;
        /**
         * The type is compared ignoring case, so "String" also stores a string; any other value
         * stores a number.
         */
        private final boolean mIsString;

        VariableCommand(Element ele, ScreenElementRoot root) {
            super(root);
            mName = ele.getAttribute("name");
            mExpression = Expression.build(ele.getAttribute("expression"));
            mIsString = "string".equalsIgnoreCase(ele.getAttribute("type"));
        }

        @Override
        public void perform() {
            // When build gives no expression, perform() does nothing, and the variable keeps its
            // value.
            if (mExpression == null) {
                return;
            }
            if (mIsString) {
                mRoot.getVariables().putStr(mName, mExpression.evaluateStr(mRoot.getVariables()));
            } else {
                mRoot.getVariables().putNum(mName, mExpression.evaluate(mRoot.getVariables()));
            }
            // An update is requested so that the views draw the new value even when the frame rate
            // is 0.
            mRoot.requestUpdate();
        }
    }

    /**
     * target="element.visibility" with value "true" or "false" shows or hides the element;
     * target="element.other" on a PropertyCommandListener passes the value to onCommand.
     */
    private static class PropertyCommand extends ActionCommand {
        private String mElementName;
        private String mProperty;
        private final String mValue;

        PropertyCommand(Element ele, ScreenElementRoot root) {
            super(root);
            String target = ele.getAttribute("target");
            // The split is at the first dot: "clock.visibility" gives "clock" and "visibility",
            // and "a.b.c" gives "a" and "b.c". Requiring dot > 0 rejects a target with no dot or
            // with a leading one.
            int dot = target.indexOf('.');
            if (dot > 0) {
                mElementName = target.substring(0, dot);
                mProperty = target.substring(dot + 1);
            } else {
                // The element name stays null after this, so perform() returns at once for this
                // command.
                Log.e(LOG_TAG, "bad command target: " + target);
            }
            mValue = ele.getAttribute("value");
        }

        @Override
        public void perform() {
            if (mElementName == null) {
                return;
            }
            // The element is looked up by name on each perform, not when the command is parsed.
            ScreenElement e = mRoot.findElement(mElementName);
            if (e == null) {
                return;
            }
            if ("visibility".equals(mProperty)) {
                // parseBoolean is true only for "true", ignoring case, so any other value hides
                // the element.
                e.show(Boolean.parseBoolean(mValue));
            } else if (e instanceof PropertyCommandListener) {
                ((PropertyCommandListener) e).onCommand(mValue);
            }
        }
    }

    /**
     * Passes command with the numPara and strPara expressions' values (null when absent) to the
     * root's extern command listener.
     */
    private static class ExternCommand extends ActionCommand {
        private final String mCommand;
        private final Expression mNumPara;
        private final Expression mStrPara;

        ExternCommand(Element ele, ScreenElementRoot root) {
            super(root);
            mCommand = ele.getAttribute("command");
            mNumPara = Expression.build(ele.getAttribute("numPara"));
            mStrPara = Expression.build(ele.getAttribute("strPara"));
        }

        @Override
        public void perform() {
            // Each ternary passes null for an absent expression, so the listener can tell a
            // missing parameter from a value.
            mRoot.issueExternCommand(mCommand,
                    mNumPara == null ? null : mNumPara.evaluate(mRoot.getVariables()),
                    mStrPara == null ? null : mStrPara.evaluateStr(mRoot.getVariables()));
        }
    }

    /**
     * Starts, broadcasts or unlocks with the FallbackTask of the element.
     */
    private static class IntentCommand extends ActionCommand {
        private final FallbackTask mTask;

        IntentCommand(Element ele, ScreenElementRoot root) {
            super(root);
            // All of the element's parsing is left to FallbackTask.load.
            mTask = FallbackTask.load(root, ele);
        }

        @Override
        public void perform() {
            mTask.perform();
        }
    }

    /**
     * Passes the visibility flags and whether to set or clear them to the root.
     */
    private static class SystemUiVisibilityCommand extends ActionCommand {
        private final int mVisibility;
        private final boolean mOn;

        SystemUiVisibilityCommand(Element ele, ScreenElementRoot root) {
            super(root);
            // A missing visibility attribute gives 0.
            mVisibility = Utils.getAttrAsInt(ele, "visibility", 0);
            // Only "true", ignoring case, sets the flags; any other value clears them.
            mOn = Boolean.parseBoolean(ele.getAttribute("on"));
        }

        @Override
        public void perform() {
            mRoot.setSystemUiVisibility(mVisibility, mOn);
        }
    }
}
