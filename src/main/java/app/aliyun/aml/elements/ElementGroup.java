/*
 * Holds child elements built during construction by the context's factory and forwards the
 * lifecycle to them. The group becomes each child's parent, so visibility, alpha and drawing
 * offsets chain through it. init, tick, showCategory, pause, resume, reset and finish are passed
 * to every child in document order. Touch events go to the children in reverse order. Children
 * draw inside the canvas that render has already moved to the group's anchor.
 */
package app.aliyun.aml.elements;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.aliyun.aml.ScreenElementRoot;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element whose children are the elements made from its child nodes by the context's factory,
 * drawn in order, with the canvas moved to the group's position.
 */
public class ElementGroup extends AnimatedScreenElement {
    protected final ArrayList<ScreenElement> mElements = new ArrayList<ScreenElement>();
    /**
     * Starts true, so a group counts as paused until resume is called.
     */
    private boolean mPaused = true;

    public ElementGroup(Element node, ScreenElementRoot root) {
        super(node, root);
        // Children are created during construction, so they already exist when init walks them.
        load(node, root);
    }

    public void load(Element node, ScreenElementRoot root) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Text and comment nodes are skipped, and a null result from the factory drops that
            // child.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                ScreenElement e = root.getContext().mFactory.createInstance((Element) child, root);
                if (e != null) {
                    // Setting the parent makes the child's isVisible, getAlpha and touched account
                    // for this group.
                    e.setParent(this);
                    mElements.add(e);
                }
            }
        }
    }

    public ArrayList<ScreenElement> getElements() {
        return mElements;
    }

    /**
     * Where this group's children are drawn from, in the root's pixels.
     */
    float getChildrenOffsetX() {
        // For example, a group at x=10 inside a group at x=20 draws its children from x=30.
        return getX() + (mParent == null ? 0 : mParent.getChildrenOffsetX());
    }

    float getChildrenOffsetY() {
        return getY() + (mParent == null ? 0 : mParent.getChildrenOffsetY());
    }

    @Override
    public ScreenElement findElement(String name) {
        ScreenElement found = super.findElement(name);
        // Checks this group's own name first, then searches depth-first in child order; the first
        // match wins.
        for (int i = 0; found == null && i < mElements.size(); i++) {
            found = mElements.get(i).findElement(name);
        }
        return found;
    }

    @Override
    public void showCategory(String category, boolean show) {
        super.showCategory(category, show);
        for (ScreenElement e : mElements) {
            e.showCategory(category, show);
        }
    }

    @Override
    public void init() {
        super.init();
        for (ScreenElement e : mElements) {
            e.init();
        }
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        // A hidden group does not tick its children, so their values stay as they were last
        // evaluated.
        if (isVisible()) {
            for (ScreenElement e : mElements) {
                e.tick(currentTime);
            }
        }
    }

    @Override
    public void doRender(Canvas c) {
        // Each child's x and y are relative to this group's anchor because render translated the
        // canvas first.
        for (ScreenElement e : mElements) {
            e.render(c);
        }
    }

    /**
     * Gives the event to the children, last drawn first, until one takes it.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        boolean handled = false;
        // The last child is drawn on top, so it is asked first.
        for (int i = mElements.size() - 1; i >= 0; i--) {
            if (mElements.get(i).onTouch(event)) {
                handled = true;
                // A DOWN stops at the first child that takes it, while every other action is
                // offered to all children.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    break;
                }
            }
        }
        return handled;
    }

    @Override
    public void pause() {
        mPaused = true;
        for (ScreenElement e : mElements) {
            e.pause();
        }
    }

    @Override
    public void resume() {
        mPaused = false;
        for (ScreenElement e : mElements) {
            e.resume();
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void reset() {
        // Only the children are reset; the base reset does nothing.
        for (ScreenElement e : mElements) {
            e.reset();
        }
    }

    @Override
    public void finish() {
        for (ScreenElement e : mElements) {
            e.finish();
        }
    }
}
