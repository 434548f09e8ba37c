package com.dravania.backup.util;

import java.awt.Color;
import java.awt.Font;

import javax.swing.plaf.FontUIResource;

public class AppConstants {
	
	// Default font and font color of the POSIM Backup user interface
	public static final FontUIResource DEFAULT_FONT_UI_RESOURCE = new FontUIResource("Tahoma", Font.PLAIN, 11);
	public static final Color COLOR_FONT = Color.BLACK;
}
