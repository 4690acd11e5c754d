/*
 * Changes the root's frame rate over time according to ControlPoint children. The constructor
 * reads the points and keeps them sorted by time. init and reset clear the start time, and the
 * next tick takes its time as the start. Each tick then finds the latest point whose time has
 * passed and requests that point's rate only when it differs from the rate requested before.
 */
package app.aliyun.aml.elements;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A FramerateController element: from its start (init or reset), the root's frame rate becomes
 * the frameRate of each ControlPoint child once its time (ms) has passed. With loop="true" the
 * points start over after the last one's time.
 */
public class FramerateController extends ScreenElement {
    private final ArrayList<ControlPoint> mPoints = new ArrayList<ControlPoint>();
    private final boolean mLoop;
    private long mStartTime = -1;
    private float mCurrentRate = -1;

    public FramerateController(Element node, ScreenElementRoot root) {
        super(node, root);
        mLoop = Boolean.parseBoolean(node.getAttribute("loop"));
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("ControlPoint")) {
                Element e = (Element) n;
                ControlPoint p = new ControlPoint(Utils.getAttrAsLong(e, "time", 0),
                        Utils.getStringAsFloat(e.getAttribute("frameRate"), 0));
                // Kept in order of time.
                int at = mPoints.size();
                // This is an insertion step. A point with an equal time goes after the earlier
                // ones, so among points with equal times the later one in the document wins in
                // tick.
                while (at > 0 && mPoints.get(at - 1).mTime > p.mTime) {
                    at--;
                }
                mPoints.add(at, p);
            }
        }
    }

    @Override
    public void init() {
        super.init();
        restart();
    }

    @Override
    public void reset() {
        super.reset();
        restart();
    }

    private void restart() {
        mStartTime = -1;
        // -1 means "not started", so the next tick restarts the timing and requests the first
        // reached rate again.
        mCurrentRate = -1;
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        if (mPoints.isEmpty()) {
            return;
        }
        if (mStartTime < 0) {
            mStartTime = currentTime;
        }
        long elapsed = currentTime - mStartTime;
        long last = mPoints.get(mPoints.size() - 1).mTime;
        // For example, with a last time of 1000, 2500 ms elapsed becomes 500. A last time of 0
        // skips the modulo, which avoids dividing by zero.
        if (mLoop && last > 0) {
            elapsed %= last;
        }
        float rate = -1;
        // Because the points are sorted, the loop ends on the latest point that has passed. rate
        // stays -1 until the first point's time is reached.
        for (ControlPoint p : mPoints) {
            if (p.mTime <= elapsed) {
                rate = p.mFrameRate;
            }
        }
        // A negative rate never reaches the root, and an unchanged rate is not requested again.
        if (rate >= 0 && rate != mCurrentRate) {
            mCurrentRate = rate;
            requestFramerate(rate);
        }
    }

    private static class ControlPoint {
        final long mTime;
        final float mFrameRate;

        ControlPoint(long time, float frameRate) {
            mTime = time;
            mFrameRate = frameRate;
        }
    }
}
