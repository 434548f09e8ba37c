package com.dravania.backup.util;

import com.apple.eio.FileManager;
import com.dravania.backup.main.Backup;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Finds DatabaseList.xml and loads its entries into the static fields below, which callers then
 * read.
 */
public class PrefDbUtil {
	
	// The key used to store the path to the DB list file.
	private static final String DB_LIST_FILE_PATH = "DB_LIST_FILE_PATH";
	// The user preference node for this package.
	private static Preferences prefs = Preferences.userNodeForPackage(PrefDbUtil.class);
	public static Vector<DBConfigRecord> databases = new Vector<DBConfigRecord>();
	public static DBConfigRecord defaultDatabase = null;
	public static boolean multipleDefaultsFound = false;
	
	/**
	 * Search order: the Mac support folder, or else Backup.location and then the two fixed install
	 * paths; then the path saved in prefs; then a file chooser. Returns false if no file is found,
	 * it can't be read, or parsing fails. Records are appended to databases and nothing clears
	 * them first.
	 */
	public static boolean readFromXMLFile() {
		File file = null;
		if(Backup.isMacOS){
			file = new File(getPosimApplicationSupportFolder()+"DatabaseList.xml");
		}else{
			file = new File(Backup.location+"DatabaseList.xml");
			if (!file.exists()) {
				// First check 32 bit install for running on a 64 bit OS
				file = new File("C:/Program Files (x86)/POSIM eVo/DatabaseList.xml");
			}
			if (!file.exists()) {
				// If that fails, then Do a check for a 32 bit install on a 32 bit OS
				file = new File("C:/Program Files/POSIM eVo/DatabaseList.xml");
			}
		}
		
		// If we couldn't find the DB list in the Posim/evo install directory, and we have
		// already shown the user our "find" file dialog (and they didn't click cancel)
		// then read the path to the db list from the user preferences file.
		if (!file.exists() && prefs.get(DB_LIST_FILE_PATH, null) != null) {
			String filePath = prefs.get(DB_LIST_FILE_PATH, null);
			Logger.debug("Loading file from saved pref: " + filePath);
			// File path saved in pref; use that
			file = new File(filePath);
		}
		
		if (!file.exists()) {
			JOptionPane.showMessageDialog(Backup.mainFrame, "The file DatabaseList.xml was not found. Please select this file from your evo root directory", "POSIM Backup Error - File Not Found", JOptionPane.ERROR_MESSAGE);
			
			JFileChooser jfc = new JFileChooser();
			jfc.setDialogTitle("Find DatabaseList.xml");
			jfc.setAcceptAllFileFilterUsed(false);
			jfc.addChoosableFileFilter(new FileFilter() {
				public boolean accept(File f) {
					String fname = f.getName();
					Logger.debug(fname);
					if (f.isDirectory()) {
						return true;
					}else if (fname.equalsIgnoreCase("DatabaseList.xml")) {
						return true;
					}
					return false;
				}
				public String getDescription() {
					return "XML Database List File";
				}
			});
			int selection = jfc.showOpenDialog(Backup.mainFrame);
			if(selection == JFileChooser.APPROVE_OPTION){
				file = jfc.getSelectedFile();
				Logger.debug("db list file: " + file.getName());
				Logger.debug(file.getAbsoluteFile());
				Logger.debug(file.getAbsolutePath());
				try {
					Logger.debug(file.getCanonicalFile());
					Logger.debug(file.getCanonicalPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.debug(file.getPath());
			}
			
			// If the chooser was cancelled, file is still the last missing candidate, so this
			// returns false and nothing is saved to prefs.
			if (!file.exists()) {
				try {
					Logger.debug("File not found: " + file.getCanonicalFile());
				} catch (Exception e) {
				}
				return false;
			}else{
				// Only a path that exists is remembered, so later runs take the pref branch above
				// instead of showing the dialog.
				String filePath = "" + file;
				prefs.put(DB_LIST_FILE_PATH, filePath);
			}
		}
		
		Logger.info("Using DBFile: " + file);
		try {
			if(file.canRead()){
				SAXReader reader = new SAXReader();
				Document document = reader.read(file);
				
				Element root = document.getRootElement();
				List<Element> databaseElements = root.elements();
				
				for (int db = 0; db < databaseElements.size(); db++){
					DBConfigRecord record = new DBConfigRecord();
					
					// Each child of the root needs database_name, default_database and hostname
					// children and an isDefault attribute. If one is missing, the exception is
					// caught below and false is returned, but records added so far stay in
					// databases.
					record.name = databaseElements.get(db).element("database_name").getTextTrim().toLowerCase();// TODO: Be a more general solution; not just lowercasing this
					record.schemaName = databaseElements.get(db).element("default_database").getTextTrim().toLowerCase();// TODO: Be a more general solution; not just lowercasing this
					record.hostName = databaseElements.get(db).element("hostname").getTextTrim().toLowerCase();// TODO: Be a more general solution; not just lowercasing this
					Logger.debug("Found db schema: " + record.schemaName);
					
					// A default record is put at index 0. With several defaults, the last one read
					// wins both defaultDatabase and index 0, and multipleDefaultsFound is set.
					if(databaseElements.get(db).attribute("isDefault").getText().equals("true")){
						record.isDefault = true;
						
						if(defaultDatabase != null){
							multipleDefaultsFound = true;
						}
						defaultDatabase = record;
						
						databases.add(0, record);
					}else{
						databases.add(record);
					}
				}
				
				return true;
			}else{
				Logger.error("Unable to read " + file.getName());
				return false;
			}
		} catch (Exception e) {
			Logger.error("Unable to read saved database connection information.");
			Logger.error(e);
		}
		
		return false;
	}
	
	public static String getPosimApplicationSupportFolder() {
		String posimFolder = "";
		if(Backup.isMacOS){
			posimFolder = getUserApplicationSupportFolder() + File.separator + "POSIM" + File.separator;
			
			// Make sure POSIM folder exists
			if (!(new File(posimFolder)).mkdirs() && !(new File(posimFolder)).exists()) {
				posimFolder = "";
			}
		}
		
		Logger.debug("posimFolder: " + posimFolder);
		
		return posimFolder;
	}
	
	public static String getUserApplicationSupportFolder() {
		short domain = kUserDomain;
		
		// Packs the four-character code, e.g. "asup" gives 0x61737570 ('a'=0x61 in the top byte,
		// 'p'=0x70 in the low byte).
		int osType = getIntegerFromOsType(kApplicationSupportFolderType);
		String result = findFolder(domain, osType);
		Logger.debug(result);
		return result;
	}
	
	public static final int kUserDomain = -32763 ;
	public static final String kApplicationSupportFolderType = "asup";
	
	/**
	 * Packs a four character type code into an int, first character in the
	 * highest byte. Returns 0 for null or for strings not exactly 4 long.
	 */
	public static int getIntegerFromOsType(String typeStr) {
		if ((typeStr == null) || (typeStr.length() != 4)) {
			return 0;
		}
		int type = 0;
		byte[] bytes = typeStr.getBytes();
		for (int i=0; i<4; i++) {
			int t = bytes[i];
			t = t & 0xFF;  // make unsigned
			t = t << ((3-i)*8);
			type = type  | t;
		}
		return type;
	}
	
	/**
	 * Given a folder type and domain gets the actual folder through
	 * FileManager.findFolder. Returns an empty string when not running
	 * on Mac OS or when no folder is found.
	 */
	private static String findFolder(short domain, int folderType) {
		String result = "";
		
		// check os name and call the mac implementation only if the os is mac 
		if(Backup.isMacOS){
			try {
				
				result = FileManager.findFolder(domain, folderType);
				// Both a null result and a FileNotFoundException leave the empty string.
				if (result == null) {
					result = "";
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
