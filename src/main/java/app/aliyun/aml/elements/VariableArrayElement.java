/*
 * Copies items of a fixed list into variables. The constructor reads the Var and Item children
 * once. update, run on init and on every tick, evaluates each Var's index and writes the item at
 * that position as a string or a number. Vars are handled in document order, so when two Vars
 * share a name the later one's value is the one left.
 */
package app.aliyun.aml.elements;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.Expression;
import app.aliyun.aml.util.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A VarArray element: each Var of its Vars child (name, index expression, type number or string)
 * gets the value of the Item (of its Items child) at its index, on init and on each tick. An
 * index out of range leaves the variable as it is.
 */
public class VariableArrayElement extends ScreenElement {
    private final ArrayList<Var> mVars = new ArrayList<Var>();
    private final ArrayList<String> mItems = new ArrayList<String>();

    public VariableArrayElement(Element node, ScreenElementRoot root) {
        super(node, root);
        for (Element e : children(Utils.getChild(node, "Vars"), "Var")) {
            mVars.add(new Var(e));
        }
        for (Element e : children(Utils.getChild(node, "Items"), "Item")) {
            mItems.add(e.getAttribute("value"));
        }
    }

    /**
     * Takes only direct children whose tag matches exactly, case included. A missing parent gives
     * an empty list, so an element without Vars or Items does nothing.
     */
    private static ArrayList<Element> children(Element parent, String tag) {
        ArrayList<Element> list = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    @Override
    public void init() {
        super.init();
        update();
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        update();
    }

    private void update() {
        for (Var v : mVars) {
            if (v.mIndex == null) {
                continue;
            }
            // The cast truncates toward zero: 2.9 picks item 2, and -0.5 picks item 0.
            int index = (int) v.mIndex.evaluate(getVariables());
            if (index < 0 || index >= mItems.size()) {
                continue;
            }
            String value = mItems.get(index);
            if (v.mIsString) {
                getVariables().putStr(v.mName, value);
            } else {
                try {
                    getVariables().putNum(v.mName, Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    // An item that is not a number writes 0 rather than keeping the old value.
                    getVariables().putNum(v.mName, 0);
                }
            }
        }
    }

    private static class Var {
        final String mName;
        final Expression mIndex;
        final boolean mIsString;

        Var(Element e) {
            mName = e.getAttribute("name");
            mIndex = Expression.build(e.getAttribute("index"));
            mIsString = "string".equalsIgnoreCase(e.getAttribute("type"));
        }
    }
}
