/*
 * Keeps one variable in step with an expression, as a string or a number according to type. The
 * value is written on init, then again after every tick unless the element is const.
 */
package app.aliyun.aml.elements;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;

import org.w3c.dom.Element;

/**
 * A Var element: the variable "name" set to the expression's value (a string for
 * type="string") on init and on each tick, or only on init when const="true".
 */
public class VariableElement extends ScreenElement {
    private final Expression mExpression;
    private final boolean mIsString;
    private final boolean mConst;

    public VariableElement(Element node, ScreenElementRoot root) {
        super(node, root);
        mExpression = Expression.build(node.getAttribute("expression"));
        mIsString = "string".equalsIgnoreCase(node.getAttribute("type"));
        // parseBoolean is true only for "true" in any case, so any other value keeps the variable
        // updating on every tick.
        mConst = Boolean.parseBoolean(node.getAttribute("const"));
    }

    @Override
    public void init() {
        super.init();
        update();
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        if (!mConst) {
            update();
        }
    }

    private void update() {
        // Without an expression the variable is never written.
        if (mExpression == null) {
            return;
        }
        if (mIsString) {
            getVariables().putStr(mName, mExpression.evaluateStr(getVariables()));
        } else {
            getVariables().putNum(mName, mExpression.evaluate(getVariables()));
        }
    }
}
