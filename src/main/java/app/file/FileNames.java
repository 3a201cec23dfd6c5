/*
 * Computes the path of the next file in a numbered series from the current path. It either adds
 * one to the last run of decimal digits or steps a three-character extension, and it returns null
 * when the name fits neither pattern.
 */
package app.file;

/**
 * Two types of incremental - Letter + Number or Number Only
 * After increment of Number Only, the length of string plus 1 
 */
public class FileNames {
	public static String incrementName(String src, boolean fixLen) {
		if (!fixLen) {
			final int slen = src.length();
			int a = slen - 1;
			// skip trailing non-digits to reach the last digit
			while (a >= 0) {
				if (isDigit(src.charAt(a))) break;
				a = a - 1;
			}
			int b = a - 1;
			while (b >= 0) {
				if (!isDigit(src.charAt(b))) break;
				b = b - 1;
			}
			// Also returns null for "12.rar", whose digit run starts the string, and for names
			// with no digit at all.
			if (b < 0) return null;

			b = b + 1;

			final StringBuilder sb = new StringBuilder(slen);
			sb.append(src, 0, b);
			final char[] chars = new char[a - b + 1];
			src.getChars(b, a + 1, chars, 0);
			int i = chars.length - 1;
			while (i >= 0) {
				chars[i] = (char) (chars[i] + 1);
				if (chars[i] != ':') break;

				chars[i] = '0';
				i = i - 1;
			}
			// Every digit carried, so a '1' is inserted in front; "part99" becomes "part100".
			if (i < 0) {
				sb.append('1');
			}
			sb.append(chars);
			sb.append(src, a + 1, slen);
			return sb.toString();
		} else {
			final int slen = src.length();
			if (slen <= 4) return null;

			if (src.charAt(slen - 4) != '.') return null;

			final StringBuilder sb = new StringBuilder();
			sb.append(src, 0, slen - 3);
			// For example, "a.rar" becomes "a.r00".
			if (!isDigit(src.charAt(slen - 2)) || !isDigit(src.charAt(slen - 1))) {
				sb.append("r00");
				return sb.toString();
			}
			
			final char[] chars = new char[3];
			src.getChars(slen - 3, slen, chars, 0);
			int i = 2;
			// '9' plus one gives ':', which signals a carry. "a.r09" becomes "a.r10", and "a.r99"
			// passes the carry to the letter, giving "a.s00".
			while (true) {
				chars[i] = (char) (chars[i] + 1);
				if (chars[i] != ':') break;

				chars[i] = '0';
				i = i - 1;
			}
			sb.append(chars);
			return sb.toString();
		}
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
