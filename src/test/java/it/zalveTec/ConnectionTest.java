/*
 * Drives the running configurator through Ui to open, use and close a connection of each of the
 * four communication types against the meter from MeterTest. It also checks the warnings shown
 * when a port cannot be opened and when a modem dial is cancelled. Each test starts from a new
 * setup, and the Ui helpers return the text of each message so it can be compared.
 */
package it.zalveTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.tabs.SetupTab;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

/** The toolbar's open/close connection button for the four communication types. */
public class ConnectionTest extends MeterTest {

	private static final String PORT_ERROR = "Warning: The port cannot be opened.";

	@Before
	public void newSetup() {
		// A fresh setup for each test means the ID checked after readConfiguration can only come
		// from the current connection, not from an earlier test.
		Ui.run(() -> Ui.menu("menu.new"));
	}

	private void connectReadAndClose(CommunicationBean bean) throws Exception {
		assertEquals("Connection established: Connection established", Ui.connect(bean));
		assertTrue(Ui.connected());
		// Queued with Ui.later because the read opens a modal message, which the next Ui.answer
		// closes with OK.
		Ui.later(() -> Ui.menu("menu.readConfiguration"));
		assertEquals("Operation completed: Operation completed", Ui.answer(SWT.OK));
		assertEquals("NG0123456789ABCD", Ui.call(() -> ((SetupTab) Ui.field("viewSetupTab")).getSetupBeanForSaving(false).getId()));
		assertEquals("Connection closed: Connection closed", Ui.toggleConnection());
		assertFalse(Ui.connected());
	}

	@Test
	public void modbusRtuOnASerialPort() throws Exception {
		// The serial types take a port name, which meter.pty supplies for the meter's rtuPort.
		connectReadAndClose(Ui.bean(0, meter.pty(meter.rtuPort)));
	}

	@Test
	public void gsmModemOnASerialPort() throws Exception {
		connectReadAndClose(Ui.bean(1, meter.pty(meter.modemPort)));
	}

	@Test
	public void modbusTcp() throws Exception {
		// The TCP types take the port number as text: tcpPort speaks Modbus TCP, while rtuPort,
		// used by type 3 below, speaks RTU framing.
		connectReadAndClose(Ui.bean(2, "" + meter.tcpPort));
	}

	@Test
	public void modbusRtuOverTcp() throws Exception {
		connectReadAndClose(Ui.bean(3, "" + meter.rtuPort));
	}

	@Test
	public void portsThatCannotBeOpenedAreReported() throws Exception {
		// An empty name for both serial types, a device path that does not exist and a non-numeric
		// TCP port must all give the same warning.
		assertEquals(PORT_ERROR, Ui.connect(Ui.bean(0, "")));
		assertEquals(PORT_ERROR, Ui.connect(Ui.bean(1, "")));
		assertEquals(PORT_ERROR, Ui.connect(Ui.bean(0, "/tmp/ng9test-no-such-port")));
		assertEquals(PORT_ERROR, Ui.connect(Ui.bean(3, "not a port")));
		int closedPort;
		// Binding to port 0 lets the system pick a free port, and closing the socket when the
		// block ends leaves a port that refuses connections for both TCP types.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(PORT_ERROR, Ui.connect(Ui.bean(2, "" + closedPort)));
		assertEquals(PORT_ERROR, Ui.connect(Ui.bean(3, "" + closedPort)));
		assertFalse(Ui.connected());
	}

	@Test
	public void dialingASilentModemCanBeCancelled() throws Exception {
		// Accepts one connection and throws away everything it receives, so a modem dial on this
		// port never gets an answer.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread sink = new Thread(() -> {
				try (Socket socket = silent.accept(); InputStream in = socket.getInputStream()) {
					while (in.read() >= 0) {
					}
				} catch (Exception e) {
				}
			});
			// Daemon, so a sink still blocked in read cannot keep the JVM alive.
			sink.setDaemon(true);
			sink.start();
			String port = meter.pty(silent.getLocalPort());
			Ui.communication(Ui.bean(1, port));
			Ui.pressConnectionButton();
			// Gives the dial time to start and its popup to appear before the popup's button is
			// pressed.
			Thread.sleep(500);
			Ui.later(() -> {
				for (Control control : ((Shell) Ui.field("popupDialog")).getChildren()) {
					if (control instanceof Button) {
						Ui.select(control);
					}
				}
			});
			// Pressing the popup's button asks for confirmation, and YES cancels the dial. The
			// failure message may take up to 20 seconds to appear.
			assertEquals("Warning: Closing this window cancels the operation. Continue?", Ui.answer(SWT.YES));
			assertEquals("Warning: The operation failed.", Ui.answer(SWT.OK, 20000));
			assertFalse(Ui.connected());
			// the hang-up started by the cancel gives up on its own; let it end before the next test
			Thread.sleep(12000);
		}
	}
}
