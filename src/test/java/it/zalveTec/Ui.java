package it.zalveTec;

import static org.junit.Assert.assertNotNull;

import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.tabs.CommunicationTab;
import it.zalveTec.utils.ConnectionsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Widget;

/**
 * Runs the real program once per test JVM: ConnectionsManager.init, then Ng9Configurator with its
 * event loop on a thread of its own, and lets the tests act on its widgets and answer its message
 * boxes.
 */
public class Ui {

	private static Display display;

	public static synchronized void start() throws Exception {
		if (display != null) {
			return;
		}
		ConnectionsManager.init();
		final CountDownLatch made = new CountDownLatch(1);
		Thread ui = new Thread(new Runnable() {
			public void run() {
				display = new Display();
				made.countDown();
				new Ng9Configurator(display);
			}
		}, "ui");
		ui.setDaemon(true);
		ui.start();
		made.await();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(call(() -> Ng9Configurator.shell != null && Ng9Configurator.shell.isVisible()))) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("window did not open");
	}

	/** Runs on the UI thread and returns the result; waits while a message box holds the loop. */
	public static <T> T call(final Callable<T> task) {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		final CountDownLatch done = new CountDownLatch(1);
		display.asyncExec(new Runnable() {
			public void run() {
				try {
					result.set(task.call());
				} catch (Throwable e) {
					error.set(e);
				}
				done.countDown();
			}
		});
		try {
			long end = System.currentTimeMillis() + 60000;
			while (!done.await(100, TimeUnit.MILLISECONDS)) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("UI thread did not answer");
				}
				display.asyncExec(null);
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (error.get() != null) {
			throw new IllegalStateException(error.get());
		}
		return result.get();
	}

	public static void run(final Runnable task) {
		call(() -> {
			task.run();
			return null;
		});
	}

	/** Queues the task on the UI thread without waiting, for actions that open a message box. */
	public static void later(Runnable task) {
		display.asyncExec(task);
	}

	/**
	 * Waits for a message box, answers it with the given button (SWT.OK, SWT.YES, ...) and returns
	 * its title and message as "title: message".
	 */
	public static String answer(final int button, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			String seen = call(() -> {
				Dialog dialog = modalDialog();
				if (!(dialog instanceof MessageBox)) {
					return null;
				}
				MessageBox box = (MessageBox) dialog;
				Field handle = MessageBox.class.getDeclaredField("handle");
				handle.setAccessible(true);
				OS.g_signal_emit_by_name(handle.getLong(box), "response\0".getBytes(), button);
				return box.getText() + ": " + box.getMessage();
			});
			if (seen != null) {
				// let the box close before the next step
				call(() -> null);
				return seen;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no message box opened");
	}

	public static String answer(int button) throws Exception {
		return answer(button, 30000);
	}

	private static Dialog modalDialog() throws Exception {
		Method method = Display.class.getDeclaredMethod("getModalDialog");
		method.setAccessible(true);
		return (Dialog) method.invoke(display);
	}

	public static Display display() {
		return display;
	}

	/** A private static field of Ng9Configurator, such as one of its tabs. */
	@SuppressWarnings("unchecked")
	public static <T> T field(String name) {
		try {
			Field field = Ng9Configurator.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Selects the menu item with the given language key under the menu bar, as a click does. */
	public static void menu(String key) {
		MenuItem item = find(Ng9Configurator.shell.getMenuBar(), ConnectionsManager.getString(key));
		assertNotNull(key, item);
		select(item);
	}

	private static MenuItem find(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(text)) {
				return item;
			}
			if (item.getMenu() != null) {
				MenuItem found = find(item.getMenu(), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Puts the settings in the Communication tab and presses the open connection button. */
	public static String connect(CommunicationBean bean) throws Exception {
		communication(bean);
		return toggleConnection();
	}

	/** Puts the settings in the Communication tab, as File > Open does. */
	public static void communication(CommunicationBean bean) {
		run(() -> ((CommunicationTab) field("viewCommunicationTab")).setCommunicationBean(bean));
	}

	/** Presses the open/close connection button without waiting. */
	public static void pressConnectionButton() {
		later(() -> select((Widget) field("openConnItem")));
	}

	/** Presses the open/close connection button and returns the first message box. */
	public static String toggleConnection() throws Exception {
		pressConnectionButton();
		return answer(SWT.OK);
	}

	public static boolean connected() {
		return call(() -> (Boolean) field("connectionActive"));
	}

	/** Settings for one connection type; port is the serial port or the TCP port. */
	public static CommunicationBean bean(int type, String port) {
		CommunicationBean bean = CommunicationBean.getDefaultBean();
		bean.setType(type);
		bean.setPort(port);
		bean.setIp("127.0.0.1");
		bean.setTel("0123456789");
		bean.setInitialization("ATS7=60");
		return bean;
	}

	/**
	 * Runs an action that opens the native file dialog and answers it as a user does: Ctrl with the
	 * given key (a to replace the proposed name, l to open the location field), the path pasted
	 * from the clipboard, then Return.
	 */
	public static void fileDialog(Runnable action, String path, char ctrlKey) throws Exception {
		run(() -> {
			Clipboard clipboard = new Clipboard(display);
			clipboard.setContents(new Object[] { path }, new Transfer[] { TextTransfer.getInstance() });
			clipboard.dispose();
		});
		later(action);
		Thread.sleep(2000);
		ctrl(ctrlKey);
		Thread.sleep(500);
		ctrl('v');
		Thread.sleep(500);
		key(SWT.CR, SWT.KeyDown);
		key(SWT.CR, SWT.KeyUp);
	}

	private static void ctrl(char c) throws InterruptedException {
		key(SWT.CTRL, SWT.KeyDown);
		key(c, SWT.KeyDown);
		key(c, SWT.KeyUp);
		key(SWT.CTRL, SWT.KeyUp);
	}

	private static void key(int key, int type) throws InterruptedException {
		Event event = new Event();
		event.type = type;
		if (key == SWT.CTRL || key == SWT.CR) {
			event.keyCode = key;
		} else {
			event.character = (char) key;
		}
		display.post(event);
		Thread.sleep(10);
	}

	public static void select(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}
}
