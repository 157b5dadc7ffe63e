// Stand-in for the outside TextUtil utility: the platform line separator.
package com.common.base.util;

public class TextUtil {
	public static final String LINE_SEPARATOR = System.lineSeparator();
}
