/*
 * Formats the first locale of the context's configuration as language-COUNTRY, or as the language
 * alone when the country is empty, e.g. "en" rather than "en-".
 */
package com.zalnotra.tools;

import android.content.Context;

import java.util.Locale;

public class GetSystenLanguageUtil {

    /** The system language as "language-COUNTRY", e.g. "zh-CN" or "en-US". */
    public static String getSysytemLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
