/*
 * Hangs up an open GSM data call and, when a port and call data are present, ends with
 * gsmConn.serialReset showing a popup. run calls closeModem, which escapes to command mode with
 * +++ and sends ATH0. If that fails, run clears the modem with checkAndClearModem, pausing 2.2 s
 * on each side, and tries closeModem once more. The popup text, message and icon start as the
 * connection-closed case and switch to the warning set when both attempts fail or an exception
 * escapes.
 */
package it.zalveTec.threads;

import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.connectors.ModbusGsmConnector;
import it.zalveTec.utils.ConnectionsManager;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

public class CloseModemThread extends SuperCommonThread implements Runnable  {

	private SerialPort serialPort;
	private CommunicationBean info;
	private ModbusGsmConnector gsmConn;

	public CloseModemThread(SerialPort serialPort, CommunicationBean info, ModbusGsmConnector gsmConnector) {
		this.serialPort = serialPort;
		this.info = info;
		this.gsmConn = gsmConnector;
	}

	@Override
	public void run() {
		// Without a port or call data nothing is sent and serialReset is not called.
		if (serialPort != null && info != null) {
			log.info("Start closing call for " + info.getTel());
			String text = ConnectionsManager.getString("popup.connectionClosed");
			String message = ConnectionsManager.getString("popup.connectionClosed");
			int style = SWT.ICON_WORKING;
			try {
				boolean ok = closeModem();
				if (!ok) {
					try {
						Thread.sleep(1000 + 1200);
					} catch (Exception ignore) {
					}
					// Its result is ignored; only the second closeModem decides success.
					checkAndClearModem();
					try {
						Thread.sleep(1000 + 1200);
					} catch (Exception ignore) {
					}
					// Provo nuovamente a chiudere la comunicazione
					ok = closeModem();
				}
				// False here means both hang-up attempts failed.
				if (!ok) {
					log.fatal("Unable to close gsm");
					text = ConnectionsManager.getString("popup.warning");
					message = ConnectionsManager.getString("popup.error.gsmClosing");
					style = SWT.ICON_WARNING;
				}
			} catch (Exception e) {
				// Exceptions from closeModem, such as an interrupted sleep or a port error, get
				// the same warning popup as a failed hang-up.
				log.fatal("Unable to close gsm", e);
				text = ConnectionsManager.getString("popup.warning");
				message = ConnectionsManager.getString("popup.error.gsmClosing");
				style = SWT.ICON_WARNING;
			}
			// Called on success and on failure, so the serial connection is reset whatever the
			// outcome.
			gsmConn.serialReset(text, message, style, true);
		}
	}

	/**
	 * Returns true only when the reply to ATH0 ends with OK within ATH0_WAIT_MS; port and
	 * interrupt exceptions propagate to run.
	 */
	private boolean closeModem() throws InterruptedException, SerialPortException {
		log.info("Call terminated: closing gsm for call " + info.getTel());
		clearInputsBuffer();

		// 7 - INVIO I COMANDI PER INTERROMPERE LA CHIAMATA (+++ e ATH0)
		Thread.sleep(1000 + 100);
		// The 1.1 s of silence before +++ and the 1.2 s after it let the modem take the sequence
		// as an escape to command mode instead of call data.
		serialPort.writeBytes("+++".getBytes());
		Thread.sleep(1000 + 200);
		clearInputsBuffer();
		serialPort.writeBytes("ATH0\r".getBytes());
		String resp = readLine("OK", CallModemThread.ATH0_WAIT_MS);
		if (!resp.endsWith("OK")) {
			log.warn("ATH0 " + info.getTel() + " => " + resp);
			return false;
		}
		return true;
	}

	/**
	 * La funzione invia END, "ATE0", "ATZ" e se non ha ricevuto "OK" esegue "+++" e "ATH0" e infine "ATZ".
	 */
	protected boolean checkAndClearModem() {
		log.info("checkAndClearModem");
		clearInputsBuffer();
		try {
			// Same steps and timeouts as the checkAndClearModem in CallModemThread, with the
			// commands written as literals.
			serialPort.writeBytes("\u001a".getBytes());
			readLine("OK", CallModemThread.DEFAULT_WAIT_MS);
			clearInputsBuffer();

			// 5 - invio comandi per interrompere la comunicazione (ATE0 e ATZ)
			serialPort.writeBytes("ATE0\r".getBytes());
			String logsOK = readLine("OK", CallModemThread.DEFAULT_WAIT_MS);
			if (!logsOK.contains("OK"))
				return false;

			clearInputsBuffer();
			serialPort.writeBytes("ATZ\r".getBytes());
			logsOK = readLine("OK", CallModemThread.DEFAULT_WAIT_MS);
			// A plain ATZ answered with OK means there was no active call to hang up.
			if (logsOK.endsWith("OK")) {
				return true;
			}

			// 7 - se non ho ricevuto la risposta "OK", invio i comandi per interrompere la chiamata (ATH0 e ATZ)
			Thread.sleep(1100);
			clearInputsBuffer();
			serialPort.writeBytes("+++".getBytes());
			Thread.sleep(1200);
			clearInputsBuffer();
			serialPort.writeBytes("ATH0\r".getBytes());
			logsOK = readLine("OK", CallModemThread.ATH0_WAIT_MS);
			if (logsOK.endsWith("OK")) {
				return true;
			} else {
				clearInputsBuffer();
				serialPort.writeBytes("ATZ\r".getBytes());
				// On this fallback path, the result of the final ATZ decides what is returned.
				logsOK = readLine("OK", 6000);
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
		}
		return true;
	}

}
