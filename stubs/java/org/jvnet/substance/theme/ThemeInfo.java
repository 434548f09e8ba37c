/*
 * Stand-in for a Substance 4 theme description: a theme known by its name.
 */
package org.jvnet.substance.theme;

public class ThemeInfo {

	private String name;

	public ThemeInfo(String name) {
		this.name = name;
	}
}
