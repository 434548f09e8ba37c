package com.dravania;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

/**
 * Finds the program's windows and components, and acts on them on the event thread.
 */
public class Windows {

	static {
		// AWT's own file dialog, which a test can answer, rather than the desktop's
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
	}

	/** The showing window with this title, waited for up to ten seconds. */
	public static Window waitFor(String title) throws Exception {
		// 100 tries 100 ms apart give the ten seconds.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				// Only frames and dialogs carry a title; other windows never match.
				String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
				if (w.isShowing() && title.equals(t)) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window titled " + title);
	}

	/** Waits for the message dialog whose text starts with this, then closes it. */
	public static void closeMessage(String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				// String.valueOf keeps a null message from throwing.
				JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith(text)) : null;
				if (pane != null) {
					// Disposing the dialog ends its modal wait, as closing it by hand does.
					onEdt(() -> w.dispose());
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no message " + text);
	}

	/** The first component of this type in the container's tree that the test accepts, or null. */
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		// Depth first: a match inside an earlier child wins over a later sibling.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static <T extends Component> T find(Container c, Class<T> type) {
		return find(c, type, x -> true);
	}

	/** Clicks the button and waits until the click is handled or has opened a modal dialog. */
	public static void click(Container c, String buttonText) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, x -> buttonText.equals(x.getText()));
		// invokeLater, because a click that opens a modal dialog would keep invokeAndWait from
		// returning until that dialog closed.
		EventQueue.invokeLater(() -> b.doClick());
		onEdt(() -> { });
	}

	/** Answers a file dialog opened on the event thread with this file, as a user who picked it and pressed OK. */
	public static void choose(FileDialog fd, File file) throws Exception {
		onEdt(() -> {
			// All three steps run in one event, so the code waiting on the dialog, resumed after
			// it, reads the new directory and file.
			fd.setVisible(false);
			// The directory is given with a trailing separator.
			fd.setDirectory(file.getParent() + File.separator);
			fd.setFile(file.getName());
		});
		onEdt(() -> { });
	}

	public static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}
}
