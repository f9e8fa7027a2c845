package com.syronix.android.snap.util;

import java.util.Locale;

/**
 * The policy pages the settings link to.
 */
public class PolicyUtils {

    /**
     * The language of the policy page to show: the pages exist in English only, so it is English
     * whatever the device language is.
     */
    public static String prepare() {
        return Locale.ENGLISH.getLanguage();
    }
}
