/*
 * Turns parsed XML elements into screen elements, variable binders and variable updaters by
 * matching a tag or name against fixed strings. Element tags and binder tags are compared
 * case-insensitively, while updater names must match exactly. When a tag is unknown, it is handed
 * to an optional callback that the caller sets with setCallback, which extends the element set
 * without changing this class. Every factory method returns null when nothing matches, so callers
 * must check the result.
 */
package app.aliyun.aml.elements;

import android.text.TextUtils;

import app.aliyun.aml.ActionCommand;
import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.data.AliNotificationBinder;
import app.aliyun.aml.data.BatteryVariableUpdater;
import app.aliyun.aml.data.BroadcastBinder;
import app.aliyun.aml.data.ContentProviderBinder;
import app.aliyun.aml.data.DateTimeVariableUpdater;
import app.aliyun.aml.data.FileBinder;
import app.aliyun.aml.data.NotificationBinder;
import app.aliyun.aml.data.SensorBinder;
import app.aliyun.aml.data.SettingsBinder;
import app.aliyun.aml.data.SystemPropertyBinder;
import app.aliyun.aml.data.TelephonyVariableUpdater;
import app.aliyun.aml.data.VariableBinder;
import app.aliyun.aml.data.VariableBinderManager;
import app.aliyun.aml.data.VariableUpdater;
import app.aliyun.aml.data.VariableUpdaterManager;
import app.aliyun.aml.data.WebServiceBinder;
import app.aliyun.aml.elements.shape.ArcScreenElement;
import app.aliyun.aml.elements.shape.CircleScreenElement;
import app.aliyun.aml.elements.shape.CubicScreenElement;
import app.aliyun.aml.elements.shape.LineScreenElement;
import app.aliyun.aml.elements.shape.OvalScreenElement;
import app.aliyun.aml.elements.shape.QuadScreenElement;
import app.aliyun.aml.elements.shape.RectangleScreenElement;

import org.w3c.dom.Element;

public class ScreenElementFactory {
    /**
     * Optional fallback for element tags not listed in createInstance; when it is null, unknown
     * tags yield null.
     */
    private FactoryCallback mFactoryCallback;

    /**
     * Walks the if-else chain top to bottom, so "image" and "IMAGE" both build an
     * ImageScreenElement; no two branches accept the same tag, so their order does not change the
     * result.
     */
    public ScreenElement createInstance(Element ele, ScreenElementRoot root) {
        String tag = ele.getTagName();
        if (tag.equalsIgnoreCase("Image")) {
            return new ImageScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Time")) {
            return new TimepanelScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("ImageNumber")) {
            return new ImageNumberScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Text")) {
            return new TextScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("DateTime")) {
            return new DateTimeScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Button")) {
            return new ButtonScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("MusicControl")) {
            return new MusicControlScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("ElementGroup")
                || tag.equalsIgnoreCase("Group")) {
            return new ElementGroup(ele, root);
        } else if (tag.equalsIgnoreCase("Import")) {
            // An Import element does not become an element of its own; the manifest name is looked
            // up through the resource manager and the element it returns becomes the source of a
            // new group.
            String manifest = ele.getAttribute("manifest");
            if (!TextUtils.isEmpty(manifest)) {
                // Reassigning ele means the group is built from the looked-up manifest element,
                // not from the Import tag itself.
                ele = root.getContext().mResourceManager
                        .getManifestRoot(manifest);
                if (ele != null) {
                    return new ElementGroup(ele, root);
                }
            }
            // Reached when the manifest attribute is empty or the lookup gives null; the callback
            // is not consulted for Import.
            return null;
        } else if (tag.equalsIgnoreCase("Var")) {
            return new VariableElement(ele, root);
        } else if (tag.equalsIgnoreCase("VarArray")) {
            return new VariableArrayElement(ele, root);
        } else if (tag.equalsIgnoreCase("SpectrumVisualizer")) {
            return new SpectrumVisualizerScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Slider")) {
            return new AdvancedSlider(ele, root);
        } else if (tag.equalsIgnoreCase("FramerateController")) {
            return new FramerateController(ele, root);
        } else if (tag.equalsIgnoreCase("VirtualScreen")) {
            return new VirtualScreen(ele, root);
        } else if (tag.equalsIgnoreCase("Line")) {
            return new LineScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Rectangle")) {
            return new RectangleScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Oval")
                || tag.equalsIgnoreCase("Ellipse")) {
            return new OvalScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Circle")) {
            return new CircleScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Arc")) {
            return new ArcScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Quad")) {
            return new QuadScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("Cubic")) {
            return new CubicScreenElement(ele, root);
        } else if (tag.equalsIgnoreCase("List")) {
            return new ListScreenElement(ele, root);
        }
        // Only tags that matched no branch above reach this point.
        if (mFactoryCallback != null) {
            return mFactoryCallback.onCreateInstance(ele, root);
        } else {
            return null;
        }
    }

    /**
     * Uses String.equals, so "datetime" gives null while "DateTime" matches; name must not be
     * null, or the first comparison throws a NullPointerException.
     */
    public VariableUpdater createVariableUpdater(String name, String ext,
                                                 VariableUpdaterManager vm) {
        if (name.equals("DateTime")) {
            return new DateTimeVariableUpdater(vm, ext);
        }
        if (name.equals("Battery")) {
            return new BatteryVariableUpdater(vm, ext);
        }
        if (name.equals("Telephony")) {
            return new TelephonyVariableUpdater(vm, ext);
        }
        // Any other name gives null, and no callback is tried for updaters.
        return null;
    }

    /**
     * Only the content provider and settings binders receive the binder manager; the other binders
     * are built from the element and root alone.
     */
    public VariableBinder createVariableBinder(Element ele,
                                               ScreenElementRoot root, VariableBinderManager vm) {
        String tag = ele.getTagName();
        if (tag.equalsIgnoreCase("ContentProviderBinder")) {
            return new ContentProviderBinder(ele, root, vm);
        } else if (tag.equalsIgnoreCase("SettingsBinder")) {
            return new SettingsBinder(ele, root, vm);
        } else if (tag.equalsIgnoreCase("SystemPropertyBinder")) {
            return new SystemPropertyBinder(ele, root);
        } else if (tag.equalsIgnoreCase("WebServiceBinder")) {
            return new WebServiceBinder(ele, root);
        } else if (tag.equalsIgnoreCase("SensorBinder")) {
            return new SensorBinder(ele, root);
        } else if (tag.equalsIgnoreCase("BroadcastBinder")) {
            return new BroadcastBinder(ele, root);
        } else if (tag.equalsIgnoreCase("AliNotificationBinder")) {
            return new AliNotificationBinder(ele, root);
        } else if (tag.equalsIgnoreCase("FileBinder")) {
            return new FileBinder(ele, root);
        } else if (tag.equalsIgnoreCase("NotificationBinder")
                && NotificationBinder.isClassAvaliable()) {
            return new NotificationBinder(ele, root);
        }
        return null;
    }

    /**
     * Returns null for every action here; all three arguments are ignored.
     */
    public ActionCommand createActionCommand(String action,
                                             ScreenElementRoot root, Element ele) {
        return null;
    }

    public FactoryCallback getCallback() {
        return mFactoryCallback;
    }

    /**
     * Passing null removes the fallback, so unknown element tags then give null.
     */
    public void setCallback(FactoryCallback cb) {
        mFactoryCallback = cb;
    }

    /**
     * Implemented by the caller to build elements for tags this factory does not recognise;
     * returning null is passed straight back from createInstance.
     */
    public interface FactoryCallback {
        public ScreenElement onCreateInstance(Element element,
                                              ScreenElementRoot root);
    }
}
