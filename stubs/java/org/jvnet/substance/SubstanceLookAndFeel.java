/*
 * Stand-in for the Substance 4 look and feel, which no package registry serves.
 * It holds only what POSIM Backup calls: a list of colour themes and the one chosen.
 */
package org.jvnet.substance;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jvnet.substance.theme.ThemeInfo;

public class SubstanceLookAndFeel {

	private static final int THEME_COUNT = 20;
	private static Map<String, ThemeInfo> themes = new LinkedHashMap<String, ThemeInfo>();
	private static ThemeInfo currentTheme = null;

	static {
		for (int i = 1; i <= THEME_COUNT; i++) {
			themes.put("Theme " + i, new ThemeInfo("Theme " + i));
		}
	}

	public SubstanceLookAndFeel() {
	}

	public static Map<String, ThemeInfo> getAllThemes() {
		return themes;
	}

	public static void setCurrentTheme(ThemeInfo theme) {
		currentTheme = theme;
	}
}
