/*
 * Helpers that the Swing tests share: they run work on the event thread, poll a condition for up
 * to 10 seconds, search component trees, answer option dialogs and watch console output, always
 * blocking the test thread until the UI has caught up.
 */
package drarolin;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/** Drives the Swing windows of the tests. */
class Ui {
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the clock and polled every 50 ms, and an exception it
		// throws ends the wait.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				fail("timed out");
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void click(AbstractButton b) throws Exception {
		onEdt(b::doClick);
	}

	/** Dispatches the event to its component on the event thread, which only logs a listener's exception. */
	static void post(AWTEvent e) throws Exception {
		SwingUtilities.invokeLater(() -> ((Component) e.getSource()).dispatchEvent(e));
		// The empty task is queued behind the dispatch, so post returns only after the event has
		// been handled.
		onEdt(() -> {});
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// When text is given, the match is cast to AbstractButton, so type must be a button
			// class; the search is depth-first and returns the first match.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Waits for the option dialog, presses its OK and returns its message. */
	static String answer() throws Exception {
		JDialog[] d = new JDialog[1];
		waitFor(() -> {
			// When several dialogs are showing, the last one in the window list wins.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					d[0] = (JDialog) w;
			return d[0] != null;
		});
		JOptionPane pane = find(d[0], JOptionPane.class, null);
		click(find(pane, javax.swing.JButton.class, "OK"));
		return String.valueOf(pane.getMessage());
	}

	/** Runs the job and waits until System.out shows text. */
	static void expectPrinted(String text, Callable<?> job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream caught = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once, and the finally block restores
		// System.out even when the wait fails.
		System.setOut(new PrintStream(caught, true));
		try {
			job.call();
			waitFor(() -> caught.toString().contains(text));
		} finally {
			System.setOut(out);
		}
	}
}
