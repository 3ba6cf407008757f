/*
 * Drives the running configurator through its File menu, its Settings dialog and Help > Info, and
 * checks the results on screen and on disk. Before any test, the class snapshots
 * res/prestartConfiguration.properties. Afterwards it writes the snapshot back and re-runs
 * ConnectionsManager.init, so later classes in the same JVM see the original defaults. Tabs and
 * default beans are reached through Ui.field, which reads private static fields of
 * Ng9Configurator. Widgets are read inside Ui.run or Ui.call so the work happens on the UI thread.
 * Actions that open a message box are queued with Ui.later and then closed with Ui.answer.
 */
package it.zalveTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.bean.SetupBean;
import it.zalveTec.tabs.CommunicationTab;
import it.zalveTec.tabs.SetupTab;
import it.zalveTec.utils.ConnectionsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** File menu, Help > Info and the prestart settings file. */
public class FileMenuTest {

	/**
	 * The path is relative to the working directory, so the tests expect to be run from the
	 * project root.
	 */
	private static final Path PRESTART = Paths.get("res/prestartConfiguration.properties");
	/**
	 * Original contents of the settings file; the Cancel check compares the file with them byte
	 * for byte.
	 */
	private static byte[] prestart;

	@BeforeClass
	public static void open() throws Exception {
		Ui.start();
		// Ui.start has already run ConnectionsManager.init, so this snapshot is the file that the
		// window was started with.
		prestart = Files.readAllBytes(PRESTART);
	}

	@AfterClass
	public static void restorePrestartFile() throws Exception {
		Files.write(PRESTART, prestart);
		// The settings test shows that init reloads the language strings and the default
		// communication bean, so it runs again after the restore.
		ConnectionsManager.init();
	}

	private static SetupTab setupTab() {
		return Ui.field("viewSetupTab");
	}

	private static CommunicationTab communicationTab() {
		return Ui.field("viewCommunicationTab");
	}

	/**
	 * Joins all twelve settings with single spaces; an empty value leaves two spaces in a row, as
	 * in "0 /dev/ttyUSB0  19200", where the ip is empty.
	 */
	private static String communicationValues(CommunicationBean bean) {
		return bean.getType() + " " + bean.getPort() + " " + bean.getIp() + " " + bean.getBaudRate() + " " + bean.getDataBits() + " "
				+ bean.getStopBit() + " " + bean.getParity() + " " + bean.getTel() + " " + bean.getInitialization() + " "
				+ bean.getTimeout() + " " + bean.getNodeId() + " " + bean.getPin();
	}

	/** The settings that the Communication tab keeps for every type. */
	private static String connectionValues(CommunicationBean bean) {
		return bean.getType() + " " + bean.getPort() + " " + bean.getIp() + " " + bean.getTimeout() + " " + bean.getNodeId() + " " + bean.getPin();
	}

	private static Shell dialog(String title) {
		// The shells are read on the UI thread; null means that no undisposed child shell of the
		// main window has exactly this title.
		return Ui.call(() -> {
			for (Shell shell : Ng9Configurator.shell.getShells()) {
				if (!shell.isDisposed() && shell.getText().equals(title)) {
					return shell;
				}
			}
			return null;
		});
	}

	private static void press(Shell dialog, String text) {
		Ui.later(() -> {
			for (Control control : dialog.getChildren()) {
				if (control instanceof Button && ((Button) control).getText().equals(text)) {
					Ui.select(control);
					return;
				}
			}
		});
		// asyncExec runs tasks in order, so this empty task returns once the queued click has been
		// handled, or once a dialog it opened is spinning its own loop.
		Ui.run(() -> {
		});
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// The condition is polled every 200 ms for up to 15 seconds; the assert fails with "timed
		// out" instead of letting the test hang.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void saveAsOpenAndSave() throws Exception {
		File file = File.createTempFile("ng9test-", ".xml");
		// Only the unique path is kept, so file.length() > 0 shows that the save has written the
		// file.
		file.delete();
		SetupBean setup = DeviceTest.sample(2);
		setup.setName("PLANT1");
		CommunicationBean communication = Ui.bean(3, "5021");
		communication.setNodeId(3);
		communication.setPin(77);
		Ui.run(() -> {
			setupTab().setSetupBean(setup);
			communicationTab().setCommunicationBean(communication);
		});
		// Ctrl+a selects the proposed name so that the pasted path replaces it; the wait follows
		// because the save finishes only after the native dialog returns.
		Ui.fileDialog(() -> Ui.menu("menu.saveAs"), file.getPath(), 'a');
		waitFor(() -> file.length() > 0);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<string>PLANT1</string>"));

		Ui.run(() -> Ui.menu("menu.new"));
		assertEquals("", Ui.call(() -> setupTab().getSetupBeanForSaving(false).getName()));

		// Ctrl+l opens the location field of the open dialog; the name is then polled because
		// loading happens after the dialog closes.
		Ui.fileDialog(() -> Ui.menu("menu.open"), file.getPath(), 'l');
		waitFor(() -> "PLANT1".equals(Ui.call(() -> setupTab().getSetupBeanForSaving(false).getName())));
		assertEquals(DeviceTest.deviceValues(setup), DeviceTest.deviceValues(Ui.call(() -> setupTab().getSetupBeanForSaving(false))));
		// The loaded settings come back through getConnectorInfo, so only the fields kept for
		// every type are compared.
		assertEquals(connectionValues(communication), connectionValues(Ui.call(() -> Ng9Configurator.getConnectorInfo())));

		SetupBean renamed = DeviceTest.sample(2);
		renamed.setName("PLANT2");
		Ui.run(() -> setupTab().setSetupBean(renamed));
		// Save reuses the file chosen by Save as, and the test reads it right after the menu task
		// returns, with no dialog or wait.
		Ui.run(() -> Ui.menu("menu.save"));
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<string>PLANT2</string>"));
		file.delete();
	}

	@Test
	public void newPutsTheDefaultsBack() {
		Ui.run(() -> {
			setupTab().setSetupBean(DeviceTest.sample(1));
			communicationTab().setCommunicationBean(Ui.bean(1, "/dev/ttyS9"));
			// New is selected in the same UI task, after both tabs have been given non-default
			// values, so the checks below show that it replaced them.
			Ui.menu("menu.new");
		});
		assertEquals(DeviceTest.deviceValues(SetupBean.getDefaultBean()), DeviceTest.deviceValues(Ui.call(() -> setupTab().getSetupBeanForSaving(false))));
		CommunicationBean defaults = Ui.field("defaultCommunicationBean");
		assertEquals(connectionValues(defaults), connectionValues(Ui.call(() -> Ng9Configurator.getConnectorInfo())));
		// The test expects the prestart file in use to give connection type 2 as the default.
		assertEquals(2, defaults.getType());
	}

	@Test
	public void settingsAreSavedAndReadAtTheNextStart() throws Exception {
		Ui.run(() -> Ui.menu("menu.settings"));
		Shell settings = dialog("Settings");
		assertNotNull(settings);
		press(settings, "Cancel");
		assertTrue(Ui.call(() -> settings.isDisposed()));
		// Cancel must leave the settings file exactly as it was.
		assertEquals(new String(prestart), new String(Files.readAllBytes(PRESTART)));

		Ui.run(() -> Ui.menu("menu.settings"));
		Shell dialog = dialog("Settings");
		// Every top-level combo is set to its first item, and the text at y 70 inside a group is
		// set to 2500; the file is then expected to hold language=it_IT, timeout=2500 and
		// communicationType=2.
		Ui.run(() -> {
			for (Control control : dialog.getChildren()) {
				if (control instanceof Combo) {
					((Combo) control).select(0);
				}
				if (control instanceof Group) {
					for (Control field : ((Group) control).getChildren()) {
						// The field is found by its pixel position, so a layout change breaks this
						// lookup.
						if (field instanceof Text && field.getLocation().y == 70) {
							((Text) field).setText("2500");
						}
					}
				}
			}
		});
		press(dialog, "OK");
		assertEquals("Operation completed: Settings saved. They apply at the next start.", Ui.answer(SWT.OK));
		String saved = new String(Files.readAllBytes(PRESTART));
		// The file contents are the failure message, so a failing run shows what was written.
		assertTrue(saved, saved.contains("language=it_IT") && saved.contains("timeout=2500") && saved.contains("communicationType=2"));

		// A second init stands in for the next start: the Italian strings and the 2500 timeout
		// must now appear.
		ConnectionsManager.init();
		assertEquals("Impostazioni", ConnectionsManager.getString("tab.setup"));
		assertEquals(2500, ((CommunicationBean) Ui.field("defaultCommunicationBean")).getTimeout());
		// The restore happens inside the test so the English check below passes; the AfterClass
		// restore covers a failure before this point.
		Files.write(PRESTART, prestart);
		ConnectionsManager.init();
		assertEquals("Setup", ConnectionsManager.getString("tab.setup"));
	}

	@Test
	public void prestartFileForEachTypeAndItsFallbacks() throws Exception {
		// Each case holds the file text (null for no file), the expected language and the twelve
		// values as communicationValues prints them. The second case falls back to en_US, data
		// bits 8, stop bit 1, parity 0, timeout 1000, node 1 and pin 0. The fourth shows that
		// timeout "abc" and an empty nodeId fall back to 1000 and 1. The first and third show that
		// ip is dropped for type 0 and tel for type 2.
		String[][] cases = {
				{ "language=it_IT\ncommunicationType=0\nport=/dev/ttyUSB0\nbaudRate=19200\ndataBits=7\nstopBits=2\nparity=2\ntimeout=900\nnodeId=4\npin=12\nip=10.0.0.1\n",
						"it_IT", "0 /dev/ttyUSB0  19200 7 2 2  ATS7=60 900 4 12" },
				{ "communicationType=1\nport=/dev/ttyUSB1\nbaudRate=4800\ninitialization=AT&F\ntel=5551234\n",
						"en_US", "1 /dev/ttyUSB1  4800 8 1 0 5551234 AT&F 1000 1 0" },
				{ "language=en_US\ncommunicationType=2\nport=502\nip=192.0.2.7\ntel=99\n", "en_US", "2 502 192.0.2.7 9600 8 1 0  ATS7=60 1000 1 0" },
				{ "communicationType=3\nport=5021\nip=localhost\ntimeout=abc\nnodeId=\n", "en_US", "3 5021 localhost 9600 8 1 0  ATS7=60 1000 1 0" },
				{ null, "en_US", "0   9600 8 1 0  ATS7=60 1000 1 0" } };
		try {
			for (String[] c : cases) {
				if (c[0] == null) {
					// The null case deletes the file so init runs with no file at all; the finally
					// block writes it back.
					Files.delete(PRESTART);
				} else {
					Files.write(PRESTART, c[0].getBytes());
				}
				ConnectionsManager.init();
				// The file text is the assertion message, which names the failing case.
				assertEquals(c[0], c[1], Ui.field("defaultProgramLanguage"));
				assertEquals(c[0], c[2], communicationValues(Ui.field("defaultCommunicationBean")));
			}
		} finally {
			Files.write(PRESTART, prestart);
			ConnectionsManager.init();
		}
	}

	@Test
	public void exitIsRefusedWhileConnected() throws Exception {
		try (Meter meter = new Meter("NG9")) {
			assertEquals("Connection established: Connection established", Ui.connect(Ui.bean(2, "" + meter.tcpPort)));
			// Queued without waiting, because exit shows a warning box that has to be answered.
			Ui.later(() -> Ui.menu("menu.exit"));
			assertEquals("Warning: Close the connection before exiting.", Ui.answer(SWT.OK));
			assertTrue(Ui.connected());
			// The connection must still be open after the refusal; toggling closes it and answers
			// the box this shows, so later tests start disconnected.
			Ui.toggleConnection();
		}
	}

	@Test
	public void helpInfoShowsTheVersionAndLogo() {
		Ui.run(() -> Ui.menu("menu.info"));
		Shell help = dialog("Help");
		List<String> texts = Ui.call(() -> {
			List<String> found = new ArrayList<String>();
			for (Control control : help.getChildren()) {
				// The cast expects every child of the Help dialog to be a Label; a label with an
				// image is recorded as "image" instead of its text.
				Label label = (Label) control;
				found.add(label.getImage() != null ? "image" : label.getText());
			}
			// The dialog is closed in the same UI task, and the last assert checks that this
			// enables the main shell again.
			help.close();
			return found;
		});
		assertEquals(List.of("image", "NG9 Configurator version 1.6"), texts);
		assertTrue(Ui.call(() -> Ng9Configurator.shell.getEnabled()));
	}
}
