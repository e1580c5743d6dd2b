package com.lorberia.base.util;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringUtil {

	/**
	 * Matches the key from its start against the pattern, where "*" stands for any run of
	 * characters; a pattern without "*" matches every key that begins with it.
	 */
	public static boolean matches(String key, String pattern) {
		// Splitting with limit -1 keeps empty parts, so "a*" becomes "a" and "", and the regex
		// ends in ".*". Quoting makes every other character match literally.
		String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
		return Pattern.compile(regex, Pattern.DOTALL).matcher(key).lookingAt();
	}

}
