package app.util;

import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public final class LocaleUtils {

    /**
     * Languages whose main country code differs from the language code.
     */
    private static final String[][] COUNTRIES = {
            {"en", "US"}, {"cs", "CZ"}, {"uk", "UA"}, {"sv", "SE"}, {"da", "DK"}, {"el", "GR"},
            {"et", "EE"}, {"sl", "SI"}, {"sr", "RS"}, {"sq", "AL"}, {"ka", "GE"}, {"hy", "AM"},
            {"kk", "KZ"}, {"nb", "NO"}, {"ja", "JP"}, {"ko", "KR"}, {"zh", "CN"}, {"he", "IL"},
            {"iw", "IL"}, {"vi", "VN"}, {"hi", "IN"}, {"fa", "IR"}, {"ar", "SA"}};

    private LocaleUtils() {
    }

    /**
     * Parses "language", "language_COUNTRY" or "language_COUNTRY_variant" (also with '-'). Null,
     * "" and "_" give Locale.ROOT.
     */
    public static Locale parseLocale(String value) {
        if (value == null) return Locale.ROOT;
        String[] parts = value.trim().split("[_-]", 3);
        String language = parts.length > 0 ? parts[0] : "";
        String country = parts.length > 1 ? parts[1] : "";
        String variant = parts.length > 2 ? parts[2] : "";
        if (language.isEmpty() && country.isEmpty()) return Locale.ROOT;
        return new Locale(language, country, variant);
    }

    /**
     * The main country of a language, e.g. "pl" gives "PL" and "en" gives "US"; "" when none is
     * known.
     */
    public static String getDefaultCountry(String language) {
        if (language == null || language.isEmpty()) return "";
        for (String[] pair : COUNTRIES)
            if (pair[0].equals(language)) return pair[1];
        String fallback = "";
        for (Locale locale : Locale.getAvailableLocales()) {
            if (!language.equals(locale.getLanguage()) || locale.getCountry().isEmpty()) continue;
            if (locale.getCountry().equalsIgnoreCase(language)) return locale.getCountry();
            if (fallback.isEmpty()) fallback = locale.getCountry();
        }
        return fallback;
    }

    /**
     * The locale the resources are configured with.
     */
    @SuppressWarnings("deprecation")
    public static Locale fromResources(Resources resources) {
        if (Build.VERSION.SDK_INT >= 24)
            return resources.getConfiguration().getLocales().get(0);
        return resources.getConfiguration().locale;
    }
}
