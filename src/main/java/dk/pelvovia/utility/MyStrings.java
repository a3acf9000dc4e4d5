package dk.pelvovia.utility;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small static string helpers.
 */
public final class MyStrings {
	private MyStrings() {
	}

	public static boolean emptyOrNull(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Hex MD5 (32 lower-case characters) of the UTF-8 bytes of s.
	 */
	public static String md5FromUTF8(String s) {
		return md5(s, Charset.forName("UTF-8"));
	}

	/**
	 * Hex MD5 (32 lower-case characters) of the ISO-8859-1 bytes of s; characters outside
	 * Latin-1 become '?'.
	 */
	public static String md5FromISOLatin(String s) {
		return md5(s, Charset.forName("ISO-8859-1"));
	}

	private static String md5(String s, Charset charset) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(charset));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * a and b joined by sep; an empty or null part is left out together with the separator.
	 */
	public static String joinNonEmpty(String a, String b, String sep) {
		if (emptyOrNull(a)) return nullToEmpty(b);
		if (emptyOrNull(b)) return a;
		return a + sep + b;
	}

	/**
	 * Appends s to sb, preceded by sep when sb already holds text. An empty or null s adds nothing.
	 */
	public static void appendNonEmpty(StringBuilder sb, String s, String sep) {
		if (emptyOrNull(s)) return;
		if (sb.length() > 0) sb.append(sep);
		sb.append(s);
	}
}
