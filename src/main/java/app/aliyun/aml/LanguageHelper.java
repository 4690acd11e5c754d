/*
 * Finds the strings file for a locale by falling back from language with country to language alone
 * to the plain file. It parses the first file found and puts every string element into the
 * variables under its name. It returns whether a file was found and parsed, and it closes the
 * stream on every path after one was opened.
 */
package app.aliyun.aml;

import android.util.Log;

import app.aliyun.aml.data.Variables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Puts a theme's strings into string variables: each <string name="n">text</string> of
 * strings/strings_<lang>_<COUNTRY>.xml, else strings/strings_<lang>.xml, else
 * strings/strings.xml, read through the resource manager's loader.
 */
public class LanguageHelper {
    private static final String LOG_TAG = "LanguageHelper";
    private static final String STRINGS_PATH = "strings/strings";

    public static boolean load(Locale locale, ResourceManager rm, Variables vars) {
        InputStream is = null;
        // For a locale whose toString() is "zh_CN", the paths tried are strings/strings_zh_CN.xml,
        // then strings/strings_zh.xml, then strings/strings.xml. A null locale goes straight to
        // the last.
        if (locale != null) {
            is = open(rm, STRINGS_PATH + "_" + locale.toString() + ".xml");
            if (is == null) {
                is = open(rm, STRINGS_PATH + "_" + locale.getLanguage() + ".xml");
            }
        }
        if (is == null) {
            is = open(rm, STRINGS_PATH + ".xml");
        }
        if (is == null) {
            return false;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
                    .getDocumentElement();
            // getElementsByTagName finds string elements at any depth below the root element, not
            // only its direct children.
            NodeList strings = root.getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element e = (Element) strings.item(i);
                vars.putStr(e.getAttribute("name"), e.getTextContent());
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "load strings error", e);
            return false;
        } finally {
            // The stream is non-null here, because a null stream returned false before the try.
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "close error", e);
            }
        }
    }

    private static InputStream open(ResourceManager rm, String path) {
        // The one-element array is an out parameter that the loader fills in; its value is not
        // used here.
        return rm.mLoader.getLocalizedInputStream(path, new long[1]);
    }
}
