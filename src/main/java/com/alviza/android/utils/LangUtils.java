package com.alviza.android.utils;

import java.text.Collator;
import java.text.Normalizer;
import java.util.Locale;

public class LangUtils {
    /**
     * Orders names by the rules of the device language.
     */
    public static final Collator collator = Collator.getInstance();

    /**
     * Lower case without accents, e.g. "Élodie" gives "elodie"; null gives "".
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ENGLISH);
    }
}
