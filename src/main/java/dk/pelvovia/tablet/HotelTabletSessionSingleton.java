/*
 * Holds the app's language choice in static state behind one eagerly built instance. That state is
 * a primary and an alternative language taken from Config, the current choice, and a Context that
 * must be given through setContext before the locale methods act. The choice is saved under the
 * preference key "primaryLanguage" in lower case, whichever of the two languages it is.
 * setLanguageToPrefs reads it back and applies it to an activity's resources and the default
 * Locale. The ...New selectors only save the choice, so callers must recreate the activity to show
 * it, while the older selectors save and apply at once.
 */
package dk.pelvovia.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import dk.zalbenex.taxi.config.Config;

import java.util.Locale;

public class HotelTabletSessionSingleton {
    private static HotelTabletSessionSingleton ourInstance = new HotelTabletSessionSingleton();
    /**
     * Static and shared by all callers; while it is null, changeLanguage and setLanguageToPrefs do
     * nothing.
     */
    private static Context context;

    private static String primaryLanguage = Config.HOTEL_APP_PRIMARY_LANGUAGE;
    private static String alternativeLanguage = Config.HOTEL_APP_ALTERNATIVE_LANGUAGE;

    /**
     * Starts at the primary language each time the class is loaded.
     */
    public static String currentLanguage = primaryLanguage;

    public void setContext(Context context) {
        HotelTabletSessionSingleton.context = context;
    }

    public static HotelTabletSessionSingleton getInstance() {
        return ourInstance;
    }

    private HotelTabletSessionSingleton() {

    }


    public void selectPrimaryLanguage(Activity activity) {
        currentLanguage = primaryLanguage;
        changeLanguage(currentLanguage, activity);
    }

    public void selectAlternativeLanguage(Activity activity) {
        currentLanguage = alternativeLanguage;
        changeLanguage(currentLanguage, activity);
    }


    private void changeLanguage(String language, Activity activity) {
        if (context != null) {
            Configuration config;
            // Works on a copy of the current configuration, then pushes it into the base context's
            // resources, which affects resources loaded from then on.
            config = new Configuration(activity.getBaseContext().getResources().getConfiguration());

            Locale locale = new Locale(language.toLowerCase());
            Locale.setDefault(locale);
            // setLocale exists from API 17 (JELLY_BEAN_MR1); older releases get the public locale
            // field instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("primaryLanguage", language.toLowerCase());
            editor.apply();
        }
    }

    /**
     * Set language to Prefs
     * Retrieves the saved language in stores in prefs and sets this as the app language
     * @param activity activity whose resources get the saved locale
     */
    public void setLanguageToPrefs(Activity activity){
        if (context != null) {
            // Falls back to "en" when no language has been saved yet.
            String language = PreferenceManager.getDefaultSharedPreferences(context).getString("primaryLanguage", "en");
            Configuration config;
            config = new Configuration(activity.getBaseContext().getResources().getConfiguration());

            Locale locale = new Locale(language.toLowerCase());
            Locale.setDefault(locale);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
        }
    }

    private void setLanguageInSharedPreferences(String language){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("primaryLanguage", language.toLowerCase());
        editor.apply();
    }

    public void setPrimaryLanguageInSharedPreferences() {
        setLanguageInSharedPreferences(primaryLanguage);
    }

    public void selectPrimaryLanguageNew() {
        currentLanguage = primaryLanguage;
        setLanguageInSharedPreferences(currentLanguage);
    }

    public void selectAlternativeLanguageNew() {
        currentLanguage = alternativeLanguage;
        setLanguageInSharedPreferences(currentLanguage);
    }


    public static ContextWrapper changeLang(Context context, String lang) {
        Configuration config = context.getResources().getConfiguration();

        // An empty lang leaves the configuration alone and just wraps the given context.
        if (!lang.equals("")) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }

            // From API 17 a new context with the changed configuration is created and wrapped;
            // before that, the given context's resources are updated in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(config);
            } else {
                context.getResources().updateConfiguration(config,
                        context.getResources().getDisplayMetrics());
            }
        }

        return new ContextWrapper(context);
    }
}
