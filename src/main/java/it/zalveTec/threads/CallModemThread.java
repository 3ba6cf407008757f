/*
 * Opens a GSM data call over a serial modem with AT commands and reports the result through the
 * ModbusGsmConnector. run first tries callModem, and if that fails it resets the modem with
 * checkAndClearModem and dials once more. Each AT step clears the input buffer, writes a command
 * ending in CR, then waits in readLine for a keyword within a timeout given in milliseconds.
 */
package it.zalveTec.threads;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.connectors.ModbusGsmConnector;
import it.zalveTec.utils.ConnectionsManager;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

public class CallModemThread extends SuperCommonThread implements Runnable {
	public static final char CR = '\r';
	public static final char END = 0x1A;
	public static final int DEFAULT_WAIT_MS = 2000;
	/**
	 * Longer timeout for ATH0, which has to wait for the modem to drop the line; CloseModemThread
	 * reuses it.
	 */
	public static final int ATH0_WAIT_MS = 8000;
	public static final int MODEM_INIT_WAIT_MS = 4000;

	private SerialPort serialPort;
	private CommunicationBean info;
	private ModbusGsmConnector gsmConn;

	public CallModemThread(SerialPort serialPort, CommunicationBean info, ModbusGsmConnector gsmConnector) {
		this.serialPort = serialPort;
		this.info = info;
		this.gsmConn = gsmConnector;
	}

	@Override
	public void run() {
		// With no port or no call data the thread ends silently, with no popup and no reset.
		if (serialPort != null && info != null) {
			boolean ok = callModem();
			if (!ok) {
				// A failed first attempt may leave the modem mid-call, so it is cleared before the
				// single retry; a failed clear skips the retry entirely.
				ok = checkAndClearModem();
				if (!ok) {
					log.warn("Unable to use gsm");
					gsmConn.serialReset(ConnectionsManager.getString("popup.error.warning"),
							ConnectionsManager.getString("popup.error.operationError"), SWT.ICON_WARNING, true);
					return;
				} else {
					ok = callModem();
				}
			}
			// Reached after either the first or the retried call, and both failures end in the
			// same reset popup.
			if (!ok) {
				log.warn("Unable to call " + info.getTel());
				gsmConn.serialReset(ConnectionsManager.getString("popup.error.warning"),
						ConnectionsManager.getString("popup.error.operationError"), SWT.ICON_WARNING, true);
				return;
			} else {
				// Only a received CONNECT reaches this point.
				Ng9Configurator.openConnectionDone(gsmConn);
			}
		}
	}

	/**
	 * La funzione invia END, "ATE0", "ATZ" e se non ha ricevuto "OK" esegue "+++" e "ATH0" e infine "ATZ".
	 */
	protected boolean checkAndClearModem() {
		log.info("checkAndClearModem");
		// Stale bytes are dropped so that readLine only sees the reply to the command sent next;
		// the same clear comes before each write below.
		clearInputsBuffer();
		try {
			// The reply to END is read but never checked; the read only gives the modem time to
			// answer before ATE0 is sent.
			serialPort.writeBytes(String.valueOf(END).getBytes());
			readLine("OK", DEFAULT_WAIT_MS);
			clearInputsBuffer();

			// 5 - invio comandi per interrompere la comunicazione (ATE0 e ATZ)
			serialPort.writeBytes(("ATE0" + CR).getBytes());
			String logsOK = readLine("OK", DEFAULT_WAIT_MS);
			// ATE0 only needs OK somewhere in the reply, while the ATZ checks below need the reply
			// to end with OK.
			if (!logsOK.contains("OK"))
				return false;

			clearInputsBuffer();
			serialPort.writeBytes(("ATZ" + CR).getBytes());
			logsOK = readLine("OK", DEFAULT_WAIT_MS);
			if (logsOK.endsWith("OK")) {
				return true;
			}

			// 7 - se non ho ricevuto la risposta "OK", invio i comandi per interrompere la chiamata (ATH0 e ATZ)
			Thread.sleep(1100);
			// The pauses of about one second before and after +++ let the modem take it as the
			// escape to command mode rather than as data.
			clearInputsBuffer();
			serialPort.writeBytes("+++".getBytes());
			Thread.sleep(1200);
			clearInputsBuffer();
			serialPort.writeBytes(("ATH0" + CR).getBytes());
			// On OK the call counts as hung up, and the final ATZ is skipped.
			logsOK = readLine("OK", ATH0_WAIT_MS);
			if (logsOK.endsWith("OK")) {
				return true;
			} else {
				clearInputsBuffer();
				serialPort.writeBytes(("ATZ" + CR).getBytes());
				// Last resort, waiting 6000 ms; on this path only a failing ATZ returns false, and
				// its success falls through to the final true.
				logsOK = readLine("OK", DEFAULT_WAIT_MS + 4000);
				if (!logsOK.endsWith("OK")) {
					return false;
				}
			}
		} catch (SerialPortException e) {
			log.error("Error for serialPort " + serialPort, e);
			return false;
		} catch (InterruptedException e) {
			log.error("Error for checkAndClearModem thread", e);
			return false;
		} catch (NullPointerException e) {
			log.error("Response timeout expired during checkAndClearModem thread", e);
			return false;
		}
		return true;
	}

	/**
	 * Dials info.getTel() and returns true only once the modem answers CONNECT; on false or an
	 * exception, run decides whether to retry.
	 */
	private boolean callModem() {
		clearInputsBuffer();
		try {
			// 5 - INVIO I COMANDI PER INSTAURARE LA CHIAMATA
			serialPort.writeBytes(("ATE0" + CR).getBytes());
			String logsOK = readLine("OK", DEFAULT_WAIT_MS);
			if (!logsOK.contains("OK"))
				return false;

			clearInputsBuffer();
			// The initialization string from the call data is sent unchanged with a CR, and the
			// modem must answer OK within 4000 ms.
			serialPort.writeBytes((String.valueOf(info.getInitialization()) + CR).getBytes());
			logsOK = readLine("OK", MODEM_INIT_WAIT_MS);
			if (!logsOK.contains("OK")) {
				log.warn("Init " + info.getInitialization() + " => " + logsOK);
				return false;
			}

			log.info("Start dial " + info.getTel());
			clearInputsBuffer();
			serialPort.writeBytes(("ATDT" + info.getTel() + CR).getBytes());
			// The dial may take up to 60000 ms before CONNECT appears.
			logsOK = readLine("CONNECT", 60000);
			Thread.sleep(100 + 100);
			if (!logsOK.contains("CONNECT")) {
				Thread.sleep(200 + 100);
				clearInputsBuffer();
				// After a failed dial the modem is asked with AT+CEER for its error report, which
				// is only logged next to the dial reply.
				serialPort.writeBytes(("AT+CEER" + CR).getBytes());
				String resp2 = readLine("OK", DEFAULT_WAIT_MS + 2000);
				log.warn("ATDT " + info.getTel() + " => " + logsOK + " ::> " + resp2);
				return false;
			} else {
				log.info("Connection established for tel " + info.getTel());
				Thread.sleep(2500);
			}
		} catch (SerialPortException e) {
			log.error("Error for serialPort " + serialPort, e);
			return false;
		} catch (NullPointerException e) {
			log.error("Response timeout expired: modem is not working", e);
			return false;
		} catch (Exception e) {
			log.error("Error for callModem thread", e);
			return false;
		}
		return true;
	}
}
