package com.quasavo.mtestm.util;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Spells Chinese characters in pinyin without tone marks ("张三" gives "zhang san") through the
 * platform's ICU on Android 10 and later. Earlier versions return the text unchanged, so names
 * that do not start with a Latin letter sort under "#".
 */
public class PinyinParser {

    private static PinyinParser sInstance;

    private Transliterator mTransliterator;

    public static synchronized PinyinParser getInstance() {
        if (sInstance == null) {
            sInstance = new PinyinParser();
        }
        return sInstance;
    }

    public synchronized String getSpelling(String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return text;
        }
        if (mTransliterator == null) {
            mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return mTransliterator.transliterate(text);
    }
}
