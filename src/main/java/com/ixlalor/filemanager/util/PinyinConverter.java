/*
 * Walks the text by code point, gathering ASCII letters and digits into a running Latin token and
 * emitting one token for each other character, with Han characters transliterated to upper-case
 * ASCII by one shared ICU transliterator that getInstance builds on first use.
 */
package com.ixlalor.filemanager.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits a name into tokens for sorting: runs of Latin letters and digits (type LATIN), single
 * Chinese characters with their pinyin (type PINYIN) and other single characters (type UNKNOWN).
 */
public final class PinyinConverter {

    public static final int LATIN = 1;

    public static final int PINYIN = 2;

    public static final int UNKNOWN = 3;

    private static PinyinConverter instance;

    private final Transliterator hanToLatin;

    public static class PinyinToken {

        public int type;

        public String source;

        /**
         * The sort text: the upper-case transliteration for PINYIN, the source unchanged for LATIN
         * and UNKNOWN.
         */
        public String pinyin;

        PinyinToken(int type, String source, String pinyin) {
            this.type = type;
            this.source = source;
            this.pinyin = pinyin;
        }
    }

    private PinyinConverter() {
        // The second step strips accents such as tone marks, so the pinyin is plain ASCII.
        hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
    }

    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    public ArrayList<PinyinToken> tokenize(String text) {
        ArrayList<PinyinToken> tokens = new ArrayList<>();
        // Null and empty text both give an empty list.
        if (text == null) {
            return tokens;
        }
        StringBuilder latin = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            // Reading by code point keeps a character written as two chars in one token.
            int c = text.codePointAt(i);
            String ch = new String(Character.toChars(c));
            i += Character.charCount(c);
            // Only ASCII counts as Latin here, so an accented letter such as "é" becomes its own
            // UNKNOWN token and splits the run around it.
            if (c < 0x80 && Character.isLetterOrDigit(c)) {
                latin.append(ch);
                continue;
            }
            // Any other character first ends the run: "ab12.txt" gives LATIN "ab12", UNKNOWN ".",
            // LATIN "txt".
            if (latin.length() > 0) {
                tokens.add(new PinyinToken(LATIN, latin.toString(), latin.toString()));
                latin.setLength(0);
            }
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                tokens.add(new PinyinToken(PINYIN, ch, hanToLatin.transliterate(ch).toUpperCase()));
            } else {
                tokens.add(new PinyinToken(UNKNOWN, ch, ch));
            }
        }
        // A run reaching the end of the text is flushed here.
        if (latin.length() > 0) {
            tokens.add(new PinyinToken(LATIN, latin.toString(), latin.toString()));
        }
        return tokens;
    }
}
