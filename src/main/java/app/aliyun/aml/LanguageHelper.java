package app.aliyun.aml;

import app.aliyun.aml.data.Variables;

import java.util.Locale;

// SKELETON: to be written in full.
public class LanguageHelper {
    public static void load(Locale locale, ResourceManager rm, Variables vars) {
    }
}
