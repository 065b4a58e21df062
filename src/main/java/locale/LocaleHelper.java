/*
 * Saves a chosen language code in private preferences and applies it either to the current
 * resources or to a new configuration context. Both setLocale and wrapContext build a copied
 * Configuration through withLocale, so the existing one is never changed in place.
 */
package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * @usage 선택한 언어를 저장하고 적용
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static void setLocale(Context context, String lang) {
        // commit writes synchronously, so the choice is stored before the resources are updated.
        getPreferences(context).edit().putString(SELECTED_LANGUAGE, lang).commit();
        Locale.setDefault(new Locale(lang));
        Configuration config = withLocale(context, lang);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static String getLanguage(Context context) {
        // Falls back to the language of the current configuration's first locale when nothing was
        // saved.
        return getPreferences(context).getString(SELECTED_LANGUAGE,
                context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    public static Context wrapContext(Context context) {
        String lang = getPreferences(context).getString(SELECTED_LANGUAGE, null);
        if (lang == null)
            return context;
        return context.createConfigurationContext(withLocale(context, lang));
    }

    private static Configuration withLocale(Context context, String lang) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        return config;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SELECTED_LANGUAGE, Context.MODE_PRIVATE);
    }
}
