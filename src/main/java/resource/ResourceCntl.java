/*
 * Loads files and images bundled on the classpath beside this class. Img images are decoded once
 * and kept in their enum constant, so later calls reuse the same BufferedImage, while the sized
 * variants draw it into a new scaled copy each call. getFileCopy streams a resource into a
 * temporary file removed at JVM exit. Failures are logged and give null instead of an exception.
 */
package resource;

import com.dravania.backup.util.Logger;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ResourceCntl {
	/**
	 * Each constant holds a resource name relative to this package and, after the first successful
	 * load, the decoded image.
	 */
	public static enum Img {
		ICON("drive_backup.png"),
		;
		private final String fileName;
		Img(String value) {
			this.fileName = value;
		}
		/**
		 * Stays null until getImage reads the file; a failed read leaves it null so the next call
		 * tries again.
		 */
		private BufferedImage image = null;
	}
	
	
	public static File getFile(String fileName) {
		URL url = ResourceCntl.class.getResource(fileName);
		Logger.debug(url.getFile());
		return new File(url.getFile());
	}
	
	public static File getFileCopy(String fileName) {
		File tmpFile	= null;
		InputStream	is				= null;
		// The do/while(false) lets break jump straight to the single return, which then yields
		// null.
		do {
			try {
			
		        // Lese eine eingebettete Ressource
		        is = Thread.currentThread().getContextClassLoader().getResourceAsStream("resource/" + fileName);
		        if (is == null) {
		        	Logger.error("Resource not found: " + fileName);
		        	break;
		        }
		
		        // Erzeuge temporäre Datei
		        tmpFile = File.createTempFile(fileName, "");
		        tmpFile.deleteOnExit();
		
		        // Erzeuge Ausgabestream
		        try (OutputStream os = new FileOutputStream(tmpFile)) {
		        	byte[] buf = new byte[1024];
		        	int len;
		        	while ((len = is.read(buf)) > 0) {
		        		os.write(buf, 0, len);
		        	}
		        }
		
			} catch (Exception e) {
			    e.printStackTrace();
			    // Verwerfe die unvollständige Kopie
			    if (tmpFile != null) {
			    	tmpFile.delete();
			    }
				break;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
					    ex.printStackTrace();
					}
				}				
			}
		} while (false);
	    
	    return tmpFile;
	    
	}
	

	public static BufferedImage getImage(Img epImg) {
		 
		BufferedImage img = null;
		do {
			img = epImg.image;
			if (img != null) {
				break;
			}
			 
			try {
				String s = epImg.fileName;
				Logger.debug(s);
				URL url = ResourceCntl.class.getResource(s);
				img = ImageIO.read(url);
			} catch (Exception e) {
				Logger.error(e);
			}
			
			if (img != null) {
				epImg.image = img;
			}
			
		} while (false);
		
		return img;
	}
	 
	public static BufferedImage getImage(Img epImage, int width, int height) {
		BufferedImage img = null;
		do {
			try {
				img = getImage(epImage);
				img = resizeImage(img, width, height);
			} catch (Exception e) {
				Logger.error(e);
			}
		} while (false);
		return img;
	}

	public static ImageIcon getImageIcon(Img epImage, int width, int height) {
		ImageIcon ico = null;
		do {
			try {
				BufferedImage bi = getImage(epImage);
				bi = resizeImage(bi, width, height);
				ico = new ImageIcon(bi);
			} catch (Exception e) {
				Logger.error(e);
			}
		} while (false);
		return ico;
	}

	
	private static BufferedImage resizeImage(BufferedImage originalImage, int width, int height) {
		// Type 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, so such sources are
		// drawn into ARGB instead.
		int type = originalImage.getType() == 0? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
		BufferedImage resizedImage = new BufferedImage(width, height, type);
		Graphics2D g = resizedImage.createGraphics();
		// Src writes source pixels, alpha included, without blending against the empty target.
		g.setComposite(AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Scales to exactly width by height, so a 64x32 source asked for 16x16 is squashed; zero
		// or negative sizes throw in the constructor above, and callers log and return null.
		g.drawImage(originalImage, 0, 0, width, height, null);
		g.dispose();
		return resizedImage;
	}
	
}
