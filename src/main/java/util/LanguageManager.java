/*
 * Keeps the SDK's screen language. setLanguage stores the chosen Language's code in the SDK's
 * preferences and switches the context's resources to that locale. getCurrentLanguage rebuilds the
 * two-entry list from string resources and matches the stored code against it. The dialog helpers
 * pick their text through that lookup, so a stored code counts only if it equals one of the two
 * resource codes.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.vtclogin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's screen language: Vietnamese (index 0, the default) or English (index 1). The choice
 * is kept in the SDK's preferences under its code.
 */
public class LanguageManager {

    /**
     * Preference key shared by the write in setLanguage and the read in getCurrentLanguage.
     */
    private static final String languageKey = "sdkLanguage";

    /**
     * Stores the language and switches the context's resources to its locale.
     */
    public static void setLanguage(Language language, Context context) {
        // getCurrentLanguage later finds the language by comparing this stored code with the codes
        // in the string resources.
        Common.getPreferenceUtil(context).putString(languageKey, language.getCode());
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        // The stored code also serves as the locale's language; updateConfiguration then applies
        // it to this context's resources.
        conf.setLocale(new Locale(language.getCode()));
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    public static Language getCurrentLanguage(Context context) {
        List<Language> languages = getLanguages(context);
        String code = Common.getPreferenceUtil(context).getString(languageKey);
        for (Language language : languages) {
            if (language.getCode().equals(code)) return language;
        }
        // No stored code, or one that matches neither resource code, falls back to the first
        // entry, Vietnamese at index 0.
        return languages.get(0);
    }

    public static List<Language> getLanguages(Context context) {
        List<Language> languages = new ArrayList<>();
        languages.add(new Language(0, context.getString(R.string.language_vietnamese),
                context.getString(R.string.language_vietnamese_code)));
        languages.add(new Language(1, context.getString(R.string.language_english),
                context.getString(R.string.language_english_code)));
        return languages;
    }

    public static void showDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the text for the current language.
     */
    public static void showDialog(Activity activity, String vietnamese, String english) {
        // Index 1 is the English entry from getLanguages; any other index shows the Vietnamese
        // text.
        showDialog(activity, getCurrentLanguage(activity).getIndex() == 1 ? english : vietnamese);
    }
}
