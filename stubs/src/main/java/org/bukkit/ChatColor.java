// Stand-in for the Bukkit API (see README).
package org.bukkit;

public enum ChatColor {
	;

	/** Turns each alternate character that stands before a colour or format code into the section sign. */
	public static String translateAlternateColorCodes(char alternate, String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length - 1; i++) {
			if (chars[i] == alternate && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) >= 0) {
				chars[i] = '\u00A7';
				chars[i + 1] = Character.toLowerCase(chars[i + 1]);
			}
		}
		return new String(chars);
	}
}
