/*
 * Decides whether text contains emoji-like characters or characters not allowed in file names.
 * Each check uses a regular expression that is compiled on its first use and then cached in a
 * public static field. The emoji expression is built as a string once, when the class loads: a
 * fixed list of alternatives, followed by one bracketed class for each appended range.
 */
package com.velvatra.common.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public abstract class EmojiUtils {
    public static Pattern emojiPattern;
    public static Pattern illegalFileNamePattern;
    /**
     * Alternatives are joined by |, so the compiled pattern matches when any single alternative
     * occurs anywhere in the text.
     */
    public static StringBuilder emojiRegex = new StringBuilder("\u2b55|\u2b50|[\u2600-\u27ff]|[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\ud83e\udd00-\ud83e\udfff]|[\u2600-\u27ff]|[\ue000-\uf8ff]");

    static {
        // These appends run at class initialization, before any hasEmoji call can compile the
        // pattern. Changes made to emojiRegex after that first call are not picked up, because the
        // cached pattern is reused.
        appendEmojiRange(emojiRegex, "\u00ae");
        appendEmojiRange(emojiRegex, "\u00a9");
        appendEmojiRange(emojiRegex, "\u20e3");
        appendEmojiRange(emojiRegex, "\u2122");
        appendEmojiRange(emojiRegex, "\u2196-\u2199");
        appendEmojiRange(emojiRegex, "\u23e9");
        appendEmojiRange(emojiRegex, "\u23ea");
        appendEmojiRange(emojiRegex, "\u23eb");
        appendEmojiRange(emojiRegex, "\u23ec");
        appendEmojiRange(emojiRegex, "\u231b");
        appendEmojiRange(emojiRegex, "\u23f3");
        appendEmojiRange(emojiRegex, "\u23f9");
        appendEmojiRange(emojiRegex, "\u23f8");
        appendEmojiRange(emojiRegex, "\u23fa");
        appendEmojiRange(emojiRegex, "\u231a");
        appendEmojiRange(emojiRegex, "\u23f0");
        appendEmojiRange(emojiRegex, "\u2328");
        appendEmojiRange(emojiRegex, "\u25aa");
        appendEmojiRange(emojiRegex, "\u25b6");
        appendEmojiRange(emojiRegex, "\u25c0");
        appendEmojiRange(emojiRegex, "\u25fd");
        appendEmojiRange(emojiRegex, "\u25fe");
        appendEmojiRange(emojiRegex, "\u2b1b");
        appendEmojiRange(emojiRegex, "\u2b1c");
        appendEmojiRange(emojiRegex, "\u2b05-\u2b07");
        appendEmojiRange(emojiRegex, "\u303d");
        appendEmojiRange(emojiRegex, "\u3297");
        appendEmojiRange(emojiRegex, "\u3299");
        appendEmojiRange(emojiRegex, "\ufe0f");
        appendEmojiRange(emojiRegex, "*\ufe0f\u20e3");
    }

    /**
     * Adds range as a bracketed character class alternative, so "a-b" becomes a range. A null
     * builder is ignored.
     */
    public static void appendEmojiRange(StringBuilder sb, String range) {
        if (sb != null) {
            sb.append("|[");
            sb.append(range);
            sb.append("]");
        }
    }

    /**
     * Returns true if the text holds any of backslash, slash, asterisk, colon, question mark,
     * angle brackets, pipe or double quote. Null or empty text returns false. The surrounding .*
     * lets find() succeed on the first such character.
     */
    public static boolean hasIllegalFileNameChar(CharSequence charSequence) {
        if (TextUtils.isEmpty(charSequence)) {
            return false;
        }
        if (illegalFileNamePattern == null) {
            illegalFileNamePattern = Pattern.compile(".*[\\\\/*:?<>|\"]+?.*");
        }
        return illegalFileNamePattern.matcher(charSequence).find();
    }

    public static boolean hasEmoji(CharSequence charSequence) {
        if (TextUtils.isEmpty(charSequence)) {
            return false;
        }
        if (emojiPattern == null) {
            emojiPattern = Pattern.compile(emojiRegex.toString());
        }
        return emojiPattern.matcher(charSequence).find();
    }
}
