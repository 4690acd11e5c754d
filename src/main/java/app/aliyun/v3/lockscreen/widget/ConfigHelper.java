/*
 * Builds an Android preference screen from a lock-screen theme's config.xml and saves the user's
 * choices to a ConfigFile. load() sets up a locale-aware resource loader, reads the saved values
 * into mConfig, parses the XML and passes the root to the callback (for the title) and to
 * addPreferences, which turns each known tag into a preference. That method fills in defaults from
 * the XML wherever mConfig has no value. Every created preference reports changes to
 * onPreferenceChange. That method writes the value into the shared mConfig and starts a background
 * ConfigWriter. The icon cache is created lazily and shared by all app-picker rows.
 */
package app.aliyun.v3.lockscreen.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.MemoryFile;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.aliyun.aml.LanguageHelper;
import app.aliyun.aml.ResourceManager;
import app.aliyun.aml.ScreenContext;
import app.aliyun.aml.data.Variables;
import app.aliyun.aml.util.ConfigFile;
import app.aliyun.aml.util.Task;
import app.aliyun.aml.util.Utils;
import app.aliyun.content.res.ThemeConstants;
import app.aliyun.content.res.ThemeResources;
import app.aliyun.v3.lockscreen.LockScreenElementFactory;
import app.aliyun.v3.lockscreen.LockScreenResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registered as the change listener of every preference built by addPreferences, so all edits
 * arrive in onPreferenceChange and end up in the single mConfig instance.
 */
public class ConfigHelper implements Preference.OnPreferenceChangeListener {
    private static final String LOG_TAG = "ConfigHelper";
    private static final String CONFIG_FILE = ThemeConstants.CONFIG_EXTRA_PATH;
    private ConfigCallback mCallback;
    private Context mContext;
    private PreferenceScreen mScreen;
    /**
     * Holds the current values. load() fills it from disk, addPreferences seeds missing defaults
     * into it, and savePreference updates it. The same object is handed to ConfigWriter for
     * saving.
     */
    private ConfigFile mConfig = new ConfigFile();
    /**
     * The context comes from the root screen. The callback may be null, which load() checks before
     * setting the title.
     */
    public ConfigHelper(PreferenceScreen root, ConfigCallback callback) {
        mScreen = root;
        mContext = root.getContext();
        mCallback = callback;
    }
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        savePreference(pref, mConfig, newValue);
        ConfigWriter.start(mConfig);
        return true;
    }
    /**
     * Removing all entries first keeps load() from appending a second copy of every preference.
     */
    public void reload() {
        mScreen.removeAll();
        load();
    }
    @SuppressWarnings("deprecation")
    public void load() {
        LockScreenResourceLoader res = new LockScreenResourceLoader();
        res.setLocal(mContext.getResources().getConfiguration().locale);
        ResourceManager m = new ResourceManager(res);
        ScreenContext c = new ScreenContext(mContext, m, new LockScreenElementFactory());
        // Fills the screen variables with language data; every Utils.getFormattedText call below
        // formats text against these variables.
        LanguageHelper.load(mContext.getResources().getConfiguration().locale, m, c.mVariables);
        MemoryFile mf = null;
        try {
            mConfig.load(CONFIG_FILE);
            mf = m.getFile("config.xml");
            // With no config.xml or an empty one, the method returns here. The screen stays empty,
            // the finally block still runs, and m.clear and the theme reset below are skipped.
            if (mf == null || mf.length() == 0) {
                return;
            }
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputStream is = mf.getInputStream();
            Document doc = docBuilder.parse(is);
            Element root = doc.getDocumentElement();
            String title = Utils.getFormattedText(root, "title", null, c.mVariables);
            if (title != null && mCallback != null) {
                mCallback.setTitle(title);
            }
            addPreferences(root, mScreen, c.mVariables, mConfig, this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "load dynamic config error", e);
        } finally {
            if (mf != null) {
                mf.close();
            }
        }
        m.clear();
        // ThemeResources.reset is called only when the process runs under the system uid.
        if (Process.myUid() == Process.SYSTEM_UID) {
            ThemeResources.reset();
        }
    }
    @SuppressLint("StaticFieldLeak")
    private static class ConfigWriter  extends AsyncTask<Void, Void, Void> {
        /**
         * Read and written from start() and onPostExecute, both of which run on the main thread.
         */
        private static ConfigWriter sUpdater;

        private ConfigFile mConfig;

        public static void start(ConfigFile config) {
            if (sUpdater != null) {
                // cancel(false) does not interrupt a save that is already running. A writer that
                // has not started yet never runs doInBackground.
                sUpdater.cancel(false);
            }
            sUpdater = new ConfigWriter(config);
            sUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private ConfigWriter(ConfigFile config) {
            mConfig = config;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mConfig.save();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute is not called for a cancelled task, so a replaced writer cannot clear
            // the reference to its newer successor.
            sUpdater = null;
        }
    }
    /**
     * Walks only the direct element children of g and matches tags case-insensitively. Unknown
     * tags are skipped, and Group recurses into a new category with the same variables, config and
     * listener.
     */
    private void addPreferences(Element g, PreferenceGroup preferenceGroup, Variables v, ConfigFile conf, Preference.OnPreferenceChangeListener l) {
        Context context = preferenceGroup.getContext();
        NodeList children = g.getChildNodes();
        for (int i = 0, count = children.getLength(); i < count; i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String tag = node.getNodeName();
            Element ele = (Element) node;
            // Reset on every element. It becomes true only through the assignments inside the
            // conditions below. For "StringInput" the || short-circuits and isNumber stays false;
            // for "NumberInput" the second clause runs and sets it to true.
            boolean isNumber =  false;
            Preference pref = null;
            String key = null;
            if (tag.equalsIgnoreCase("Group")) {
                PreferenceGroup cat = new PreferenceCategory(context);
                String name = Utils.getFormattedText(ele, "text", "title", v);
                cat.setTitle(name);
                preferenceGroup.addPreference(cat);
                // setDependency looks the key up in the attached hierarchy, so it is called only
                // after addPreference. A key declared later in the XML would not be found at this
                // point.
                cat.setDependency(Utils.getFormattedText(ele, "dependency", null, v));
                addPreferences(ele, cat, v, conf, l);
            } else if (tag.equalsIgnoreCase("StringInput")
                    || (isNumber = tag.equalsIgnoreCase("NumberInput"))) {
                EditStringPreference p;
                if (isNumber) {
                    p = new EditNumberPreference(context);
                } else {
                    p = new EditStringPreference(context);
                }
                String name = Utils.getFormattedText(ele, "text", "title", v);
                p.setTitle(name);
                p.setDialogTitle(name);
                // The key from the element is also the name under which the value is read from and
                // written to conf.
                key = Utils.getFormattedText(ele, "id", "key", v);
                String value = conf.getVariable(key);
                // When nothing is stored, the XML default is written into conf right away, so the
                // key has a value before the user edits anything. A missing default leaves conf
                // untouched and the field empty.
                if (TextUtils.isEmpty(value)) {
                    value = Utils.getFormattedText(ele, "default", null, v);
                    if (value != null) {
                        if (isNumber) {
                            conf.putNumber(key, value);
                        } else {
                            conf.putString(key, value);
                        }
                    }
                } else {
                    // A stored number that does not parse, for example "abc", is replaced by the
                    // XML default for display only. conf keeps "abc" until the user saves a new
                    // value.
                    if (isNumber) {
                        try {
                            Float.parseFloat(value);
                        } catch (Exception e) {
                            value = Utils.getFormattedText(ele, "default", null, v);
                        }
                    }
                }
                p.setDefaultValue(value);
                p.setText(value);
                // A null summary switches EditStringPreference into auto-summary mode, which shows
                // the current text instead.
                p.setSummary(Utils.getFormattedText(ele, "summary", null, v));
                pref = p;
            } else if (tag.equalsIgnoreCase("StringChoice")
                    || (isNumber = tag.equalsIgnoreCase("NumberChoice"))) {
                StringListPreference p;
                if (isNumber) {
                    p = new NumberListPreference(context);
                } else {
                    p = new StringListPreference(context);
                }
                String name = Utils.getFormattedText(ele, "text", "title", v);
                p.setTitle(name);
                p.setDialogTitle(name);
                key = Utils.getFormattedText(ele, "id", "key", v);
                // No numeric check is done here. A stored value that matches none of the item
                // values gives findIndexOfValue -1, and no auto summary is shown.
                String value = conf.getVariable(key);
                if (TextUtils.isEmpty(value)) {
                    value = Utils.getFormattedText(ele, "default", null, v);
                    if (value != null) {
                        if (isNumber) {
                            conf.putNumber(key, value);
                        } else {
                            conf.putString(key, value);
                        }
                    }
                }
                p.setDefaultValue(value);
                NodeList items = ele.getChildNodes();
                ArrayList<String> entries = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();
                // Only Item children count. Entries and values are added in pairs, so both arrays
                // always have the same length and share positions.
                for (int j = 0, itemCount = items.getLength(); j < itemCount; j++) {
                    Node n = items.item(j);
                    if (n.getNodeType() != Node.ELEMENT_NODE
                            || !"Item".equalsIgnoreCase(n.getNodeName()))
                        continue;
                    Element e = (Element) n;
                    entries.add(Utils.getFormattedText(e, "text", "entry", v));
                    values.add(Utils.getFormattedText(e, "value", null, v));
                }
                p.setEntries(entries.toArray(new String[entries.size()]));
                p.setEntryValues(values.toArray(new String[values.size()]));
                // The value and entries are set before setSummary, because a null summary triggers
                // refreshSummary, which needs both to find the label.
                p.setValue(value);
                p.setSummary(Utils.getFormattedText(ele, "summary", null, v));
                pref = p;
            } else if (tag.equalsIgnoreCase("CheckBox") || tag.equalsIgnoreCase("Switch")) {
                TwoStatePreference p;
                if (tag.equalsIgnoreCase("Switch")) {
                    p = new BetterSwitchPreference(context);
                } else {
                    p = new CheckBoxPreference(context);
                }
                String name = Utils.getFormattedText(ele, "text", "title", v);
                p.setTitle(name);
                p.setSummary(Utils.getFormattedText(ele, "summary", null, v));
                key = Utils.getFormattedText(ele, "id", "key", v);
                String value = conf.getVariable(key);
                boolean checked;
                // For a switch, the stored value is seeded as a number from the XML default.
                if (TextUtils.isEmpty(value)) {
                    value = Utils.getFormattedText(ele, "default", null, v);
                    conf.putNumber(key, value);
                }
                // Only the trimmed text "1" counts as checked. For example, " 1 " is checked,
                // while "1.0", "true" or null are not.
                checked = value != null && value.trim().equals("1");
                p.setChecked(checked);
                pref = p;
            } else if (tag.equalsIgnoreCase("AppPicker")) {
                // Created once per helper, on the first AppPicker, and reused by every later
                // picker on the screen.
                if (mIconCache == null) {
                    mIconCache = createIconCache();
                }
                AppPickerPreference p = new AppPickerPreference(context, conf, mIconCache);
                String name = Utils.getFormattedText(ele, "text", "title", v);
                p.setTitle(name);
                p.setEmptyLabel(Utils.getFormattedText(ele, "emptyLabel", null, v));
                // Only the key is read here. pref.setKey below triggers
                // AppPickerPreference.setKey, which loads the stored Task and the app's icon and
                // label.
                key = Utils.getFormattedText(ele, "id", "key", v);
                pref = p;
            }
            // Shared setup. The key goes in before the preference is attached, and
            // setPersistent(false) keeps values out of SharedPreferences so they flow only through
            // the listener into conf. The dependency is set after addPreference.
            if (pref != null) {
                pref.setKey(key);
                pref.setPersistent(false);
                preferenceGroup.addPreference(pref);
                pref.setDependency(Utils.getFormattedText(ele, "dependency", null, v));
                pref.setOnPreferenceChangeListener(l);
            }
        }
    }
    /**
     * Adds no behaviour. It serves as a type marker that savePreference tests, before the
     * StringListPreference check, to save the value with putNumber.
     */
    private static class NumberListPreference extends StringListPreference {
        public NumberListPreference(Context context) {
            super(context);
        }
    }
    private static class StringListPreference extends ListPreference {
        public StringListPreference(Context context) {
            super(context);
        }
        /**
         * Set on the first null summary and never reset. After that, the summary is rebuilt from
         * the selected entry each time the dialog is confirmed.
         */
        private boolean mAutoSummary = false;
        @Override
        public void setSummary(CharSequence summary) {
            super.setSummary(summary);
            // refreshSummary calls back into this method with non-null text, so the condition
            // fails on re-entry and no loop occurs.
            if (summary == null && !mAutoSummary) {
                mAutoSummary = true;
                refreshSummary();
            }
        }
        @Override
        protected void onDialogClosed(boolean positiveResult) {
            super.onDialogClosed(positiveResult);
            if (positiveResult) {
                refreshSummary();
            }
        }
        /**
         * Example: title "Color", values ["1","2"], entries ["Red","Blue"], value "2". The index
         * is 1, so the summary becomes "Color: Blue". In the default mode, or when the value is
         * not listed, nothing changes.
         */
        public void refreshSummary() {
            String value = getValue();
            int index = findIndexOfValue(value);
            if (mAutoSummary && index != -1) {
                setSummary(getTitle() + ": " + getEntries()[index]);
            }
        }
    }
    private static class EditStringPreference extends EditTextPreference {
        public EditStringPreference(Context context) {
            super(context);
        }
        private boolean mAutoSummary = false;
        @Override
        public void setSummary(CharSequence summary) {
            super.setSummary(summary);
            if (summary == null && !mAutoSummary) {
                mAutoSummary = true;
                refreshSummary();
            }
        }
        /**
         * Shows the raw text as the summary. Empty text leaves the previous summary in place.
         */
        public void refreshSummary() {
            String value = getText();
            if (mAutoSummary && !TextUtils.isEmpty(value)) {
                setSummary(value);
            }
        }
        @Override
        protected void onDialogClosed(boolean positiveResult) {
            // On a positive close, super stores the edited text (after the change listener
            // agrees), so refreshSummary reads the new value.
            super.onDialogClosed(positiveResult);
            if (positiveResult) {
                refreshSummary();
            }
        }
    }
    /**
     * Like NumberListPreference, the class is a marker for numeric saving. It also switches the
     * dialog's keyboard to numeric input.
     */
    private static class EditNumberPreference extends EditStringPreference {
        public EditNumberPreference(Context context) {
            super(context);
        }
        @SuppressWarnings("deprecation")
        @Override
        protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
            super.onAddEditTextToDialogView(dialogView, editText);
            setEditText(dialogView);
        }
        /**
         * Searches the dialog view tree recursively and applies the number-with-decimal-point
         * input type to every EditText it finds, not only the one passed in.
         */
        private void setEditText(View v) {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0, n = vg.getChildCount(); i < n; i++) {
                    View c = vg.getChildAt(i);
                    setEditText(c);
                }
            } else if (v instanceof EditText) {
                ((EditText) v).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }
    }
    private static LruCache<Integer, Drawable> createIconCache() {
        // maxMemory is in KB, and the cache budget is one eighth of it. For example, a 262144 KB
        // (256 MB) heap gives a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        return new LruCache<Integer, Drawable>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Drawable value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                if (value instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) value).getBitmap();
                    // From KitKat on, getAllocationByteCount includes memory reserved for a
                    // reused, larger bitmap, so the charge matches what is actually held.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        return b.getAllocationByteCount() / 1024;
                    } else {
                        return b.getByteCount() / 1024;
                    }
                }
                return 1;
            }
        };
    }
    /**
     * Stays null until the first AppPicker element is built in addPreferences.
     */
    private LruCache<Integer, Drawable> mIconCache;

    /**
     * Shows the chosen launcher activity as an icon and label. mTarget holds the selection as a
     * Task, or null for the empty choice. Picking from the dialog reports the Task through the
     * change listener.
     */
    private static class AppPickerPreference extends DialogPreference {
        private Task mTarget;
        private Drawable mIcon;
        private ConfigFile mConfig;
        private int mIconSize;
        private String mEmptyLabel;
        private LruCache<Integer, Drawable> mIconCache;

        private PackageManager mPm;

        /**
         * Stamps the preference's current key into the task id just before savePreference passes
         * it to conf.putTask.
         */
        public Task getTask() {
            if (mTarget != null) {
                mTarget.id = getKey();
            }
            return mTarget;
        }

        public AppPickerPreference(Context context, ConfigFile config, LruCache<Integer, Drawable> iconCache) {
            super(context, null);
            mConfig = config;
            Locale locale = context.getResources().getConfiguration().locale;
            mEmptyLabel = getDefaultEmptyLabel(locale);
            mIconCache = iconCache;
            mPm = context.getPackageManager();
            mIconSize = getContext().getResources().getDimensionPixelSize(
                    android.R.dimen.app_icon_size);
        }

        @Override
        protected View onCreateView(ViewGroup parent) {
            // Appends an ImageView with id icon1, one app-icon size wide, to the row created by
            // super. onBindView later finds it by that id.
            ViewGroup v =  (ViewGroup) super.onCreateView(parent);
            ImageView image = new ImageView(getContext());
            image.setId(android.R.id.icon1);
            v.addView(image, new ViewGroup.LayoutParams(mIconSize, ViewGroup.LayoutParams.MATCH_PARENT));
            return v;
        }
        /**
         * Default label for the empty choice, chosen by the locale's language. An emptyLabel given
         * in the XML replaces it through setEmptyLabel.
         */
        private String getDefaultEmptyLabel(Locale locale) {
            String language = locale.getLanguage();
            if ("zh".equals(language)) {
                return "空";
            } else {
                return "Empty";
            }
        }
        /**
         * A null label from the XML is ignored, so the language default remains.
         */
        public void setEmptyLabel(String v) {
            if (v != null) {
                mEmptyLabel = v;
            }
        }

        /**
         * Loads an activity icon off the main thread. The running task is stored as the
         * ImageView's tag, so a recycled list row can cancel a load that still targets its
         * previous app.
         */
        private static class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {
            private final ResolveInfo mInfo;
            private final ImageView mTarget;
            private final PackageManager mPm;
            private final Drawable mDefaultIcon;
            private final int mKey;
            private final LruCache<Integer, Drawable> mIconCache;
            private ImageLoadTask(PackageManager pm, ResolveInfo info, ImageView target, Drawable defaultIcon,
                                  LruCache<Integer, Drawable> iconCache, int key) {
                mInfo = info;
                mTarget = target;
                mPm = pm;
                mDefaultIcon = defaultIcon;
                mIconCache = iconCache;
                mKey = key;
            }
            @Override
            protected Drawable doInBackground(Void... params) {
                return mInfo.loadIcon(mPm);
            }

            @Override
            protected void onPostExecute(Drawable result) {
                // A key of 0 means no cache was used for this load, so the result is only
                // displayed.
                if (mIconCache != null) {
                    if (mKey != 0) {
                        mIconCache.put(mKey, result);
                    }
                }
                // onPostExecute does not run for a cancelled task, so a stale load cannot
                // overwrite a row that has been rebound to another app.
                mTarget.setImageDrawable(result);
            }

            @Override
            protected void onPreExecute() {
                mTarget.setImageDrawable(mDefaultIcon);
            }

            public static void bindView(PackageManager pm, ResolveInfo info, ImageView image,
                                        Drawable defaultImage, LruCache<Integer, Drawable> iconCache) {
                // The tag is either null or the task stored at the end of this method, because
                // executeOnExecutor returns the task itself.
                ImageLoadTask task = (ImageLoadTask) image.getTag();
                if (task != null) {
                    if (task.getStatus() != Status.FINISHED) {
                        task.cancel(true);
                    }
                }
                if (info != null) {
                    try {
                        int key = 0;
                        if (iconCache != null) {
                            key = getIconKey(info.activityInfo);
                            Drawable icon = iconCache.get(key);
                            // On a cache hit, the icon is set directly and the tag is cleared,
                            // since no load now belongs to this view.
                            if (icon != null) {
                                image.setImageDrawable(icon);
                                image.setTag(null);
                                return;
                            }
                        }
                        image.setTag(new ImageLoadTask(pm, info, image, defaultImage, iconCache, key).executeOnExecutor(THREAD_POOL_EXECUTOR));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "bindView error " + e.toString());
                    }
                } else {
                    // A null info is the empty first entry. The image is cleared after any earlier
                    // load for this view has been cancelled above.
                    image.setImageDrawable(null);
                }
            }
        }
        /**
         * Combines the package name hash with the icon resource id. For hash h and icon i, the key
         * is h*31+i; int arithmetic wraps on overflow. A null ActivityInfo gives 0.
         */
        private static int getIconKey(ActivityInfo ai) {
            return ai == null ? 0 : ai.packageName.hashCode() * 31 + ai.icon;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            Context context  = getContext();
            PackageManager pm = context.getPackageManager();
            final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            // The first entry stands for "no app".
            apps.add(0, null);
            int checkItem = 0;
            // The current app is checked where it is listed.
            for (int i = 1; mTarget != null && i < apps.size(); i++) {
                ActivityInfo ai = apps.get(i).activityInfo;
                // A match needs both the package and the activity class. With no match, checkItem
                // stays 0, and the empty entry is shown as selected.
                if (ai.packageName.equals(mTarget.packageName) && ai.name.equals(mTarget.className)) {
                    checkItem = i;
                }
            }
            Resources r = context.getResources();
            final int imageSize =
                r.getDimensionPixelSize(android.R.dimen.app_icon_size);
            final float density = r.getDisplayMetrics().density;
            // Converts dp to pixels. At density 2.0, vp is 6 and hp is 20.
            final int vp = (int) (3 * density);
            final int hp = (int) (10 * density);
            final LinearLayout.LayoutParams imageLayout =
                    new LinearLayout.LayoutParams(imageSize, imageSize);
            imageLayout.rightMargin = hp;
            imageLayout.leftMargin = hp;
            imageLayout.bottomMargin = vp;
            imageLayout.topMargin = vp;
            final LinearLayout.LayoutParams labelLayout =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayout.rightMargin = hp;
            labelLayout.bottomMargin = vp;
            labelLayout.topMargin = vp;
            labelLayout.gravity = Gravity.CENTER;
            final Context c = context;
            final Drawable defaultIcon = pm.getDefaultActivityIcon();
            // Each row is a horizontal layout with an icon and a label. Recycled rows are reused
            // by finding the two children by id rather than rebuilding them.
            builder.setSingleChoiceItems(new BaseAdapter() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view;
                    ImageView image;
                    TextView label;
                    if (convertView == null) {
                        view = new LinearLayout(c);
                        image = new ImageView(c);
                        image.setId(android.R.id.icon);
                        ((LinearLayout) view).addView(image, imageLayout);
                        label = new TextView(c);
                        label.setId(android.R.id.text1);
                        label.setTextAppearance(c, android.R.style.TextAppearance_Medium);
                        ((LinearLayout) view).addView(label, labelLayout);
                    } else {
                        view = convertView;
                        image = (ImageView) view.findViewById(android.R.id.icon);
                        label = (TextView) view.findViewById(android.R.id.text1);
                    }
                    ResolveInfo info = apps.get(position);
                    // The icon is filled from the cache or by an ImageLoadTask; until the load
                    // finishes, the row shows the default activity icon.
                    ImageLoadTask.bindView(pm, info, image, defaultIcon, mIconCache);
                    label.setText((info == null) ? mEmptyLabel : info.loadLabel(pm));
                    return view;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public Object getItem(int position) {
                    return apps.get(position);
                }

                @Override
                public int getCount() {
                    return apps.size();
                }
            }, checkItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A tap commits the choice at once. mTarget is set first, then the summary and
                    // icon are updated, a positive click is simulated so DialogPreference treats
                    // the dialog as confirmed, and only then does callChangeListener pass the new
                    // Task, or null, to onPreferenceChange.
                    ResolveInfo info = apps.get(which);
                    if (info != null) {
                        mTarget = new Task(info.activityInfo.packageName, info.activityInfo.name);
                    } else {
                        mTarget = null;
                    }
                    updateAppInfo(info);
                    AppPickerPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                    callChangeListener(mTarget);
                }
            });
            // The positive button is removed, since selecting a row already commits and dismisses
            // the dialog.
            builder.setPositiveButton(null, null);
            builder.setTitle(getTitle());
        }
        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            ImageView image = (ImageView) view.findViewById(android.R.id.icon1);
            if (image != null) {
                image.setAlpha(isEnabled() ? 1.0f : 0.5f);
                image.setImageDrawable(mIcon);
            }
        }

        @Override
        public void setKey(String key) {
            super.setKey(key);
            ResolveInfo info = null;
            Task task = mConfig.getTask(key);
            if (Task.isValid(task)) {
                mTarget = task;
                info = mPm.resolveActivity(task.getIntent(), 0);
            }
            updateAppInfo(info);
        }

        private void updateAppInfo(ResolveInfo info) {
            // On a cache miss, the icon is loaded synchronously on the calling thread and then
            // cached, so later list rows for the same app hit the cache.
            if (info != null) {
                Drawable d = null;
                if (mIconCache != null) {
                    int key = getIconKey(info.activityInfo);
                    d = mIconCache.get(key);
                    if (d == null) {
                        d = info.loadIcon(mPm);
                        mIconCache.put(key, d);
                    }
                } else {
                    d = info.loadIcon(mPm);
                }
                this.mIcon = d;
                setSummary(info.loadLabel(mPm));
            } else {
                this.mIcon = null;
                setSummary(mEmptyLabel);
            }
        }
    }
    /**
     * Removes the Switch's padding. The code expects the last child of the row to be a container
     * holding the Switch at index 0; if a cast fails, the error is logged and the unmodified view
     * is returned.
     */
    private static class BetterSwitchPreference extends SwitchPreference {
        public BetterSwitchPreference(Context context) {
            super(context);
        }
        @Override
        protected View onCreateView(ViewGroup parent) {
            ViewGroup v = (ViewGroup) super.onCreateView(parent);
            if (v != null) {
                try {
                    ViewGroup w = (ViewGroup) v.getChildAt(v.getChildCount() - 1);
                    if (w != null) {
                        Switch s = (Switch) w.getChildAt(0);
                        if (s != null) {
                            s.setPadding(0, 0, 0, 0);
                        }
                    }
                } catch (Exception e) {
                    Log.e(ConfigHelper.LOG_TAG, "optimize Switch error " + e.toString());
                }
            }
            return v;
        }
    }
    /**
     * A group recurses with newValue null, so each child's current value is read from the
     * preference itself. The instanceof checks go from subclass to base class: EditNumber before
     * EditString and NumberList before StringList. Otherwise numbers would be saved as strings.
     */
    private void savePreference(Preference pref, ConfigFile conf, Object newValue) {
        if (pref instanceof PreferenceGroup) {
            PreferenceGroup g = (PreferenceGroup) pref;
            for (int i = 0, n = g.getPreferenceCount(); i < n; i++) {
                savePreference(g.getPreference(i), conf, null);
            }
            return;
        }
        String key = pref.getKey();
        if (key == null) return;
        if (pref instanceof EditNumberPreference) {
            // For text and list preferences, the listener's newValue is a String.
            String v = (newValue != null) ? (String) newValue : ((EditNumberPreference) pref).getText();
            if (v != null) {
                conf.putNumber(key, v);
            }
        } else if (pref instanceof EditStringPreference) {
            String v = (newValue != null) ? (String) newValue : ((EditStringPreference) pref).getText();
            if (v != null) {
                conf.putString(key, v);
            }
        } else if (pref instanceof NumberListPreference) {
            String v = (newValue != null) ? (String) newValue : ((NumberListPreference) pref).getValue();
            if (v != null) {
                conf.putNumber(key, v);
            }
        } else if (pref instanceof StringListPreference) {
            String v = (newValue != null) ? (String) newValue : ((StringListPreference) pref).getValue();
            if (v != null) {
                conf.putString(key, v);
            }
        } else if (pref instanceof TwoStatePreference) {
            // A checked state is stored as 1 and an unchecked one as 0, the same encoding that
            // addPreferences reads back with its "1" test.
            double v = ((newValue != null) ? (((Boolean) newValue).booleanValue() ? 1 : 0) : (((TwoStatePreference) pref).isChecked() ? 1 : 0));
            conf.putNumber(key, v);
        } else if (pref instanceof AppPickerPreference) {
            // newValue is ignored here. getTask reads the mTarget that the dialog set before
            // calling the listener, and it is null when the empty entry was picked.
            Task task = ((AppPickerPreference)pref).getTask();
            conf.putTask(pref.getKey(), task);
        }
    }
    /**
     * Resetting everything is offered only when the process runs under the system uid, the same
     * condition load uses for ThemeResources.reset.
     */
    public boolean canResetAll() {
        return Process.myUid() == Process.SYSTEM_UID;
    }

    /**
     * all selects the full-config title over the style-only one. Chinese uses the traditional text
     * for TW and HK and the simplified text otherwise; every other language gets English. For
     * example, zh_HK gives traditional and en_US gives English.
     */
    public static String getResetTitle(Locale locale, boolean all) {
        String title;
        if (all) {
            if ("zh".equals(locale.getLanguage())) {
                String country = locale.getCountry();
                if ("TW".equals(country) || "HK".equals(country)) {
                    title =  "重置鎖屏設定";
                } else {
                    title =  "重置锁屏设置";
                }
            } else {
                title = "Reset advanced config";
            }
        } else {
            if ("zh".equals(locale.getLanguage())) {
                String country = locale.getCountry();
                if ("TW".equals(country) || "HK".equals(country)) {
                    title = "重置爲默認鎖屏";
                } else {
                    title = "重置为默认锁屏";
                }
            } else {
                title = "Reset to default style";
            }
        }
        return title;
    }

    /**
     * Receives the formatted title from the config root during load; the helper works without it.
     */
    public interface ConfigCallback {
        void setTitle(String title);
    }
}
