// Stand-in for the text utility library: the protocol's text encoding (no ':' in encoded text), word censoring and formatting.
package com.shared.lib.util;

import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFilter {

	public static String escape(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '%':
				sb.append("%25");
				break;
			case ':':
				sb.append("%3A");
				break;
			case ',':
				sb.append("%2C");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unescape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length()) {
				String code = text.substring(i + 1, i + 3).toUpperCase();
				if (code.equals("25")) {
					c = '%';
					i += 2;
				} else if (code.equals("3A")) {
					c = ':';
					i += 2;
				} else if (code.equals("2C")) {
					c = ',';
					i += 2;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String encode(String text) {
		return escape(text);
	}

	public static String decode(String text) {
		return unescape(text);
	}

	/** Fields are joined with ','; a ',', ':' or '%' inside a field is written as escape() writes it. */
	public static String[] splitFields(String text) {
		if (text.isEmpty()) {
			return new String[0];
		}
		String[] fields = text.split(",", -1);
		for (int i = 0; i < fields.length; i++) {
			fields[i] = unescape(fields[i]);
		}
		return fields;
	}

	public static String censor(String[] words, String text) {
		for (String word : words) {
			Matcher m = Pattern.compile("\\b" + Pattern.quote(word) + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(sb, m.group().replaceAll(".", "*"));
			}
			m.appendTail(sb);
			text = sb.toString();
		}
		return text;
	}

	public static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFKC);
	}

	public static String format(long value) {
		return NumberFormat.getIntegerInstance().format(value);
	}
}
