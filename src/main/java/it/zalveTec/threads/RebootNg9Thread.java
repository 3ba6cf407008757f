/*
 * Reboots the device with two single-register writes (Modbus function 6): first the PIN to
 * register 999, then the value 1 to register 9739. Each write is checked against its reply before
 * the next is sent. The thread first waits on the port. It always ends with one popup whose title,
 * text and icon start as a generic warning and change only on the paths set below.
 */
package it.zalveTec.threads;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.connectors.GeneralConnector;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

public class RebootNg9Thread extends SuperCommonThread implements Runnable {

	private SerialPort serialPort;
	private int nodeId;
	private int pin;
	private int timeout;
	private GeneralConnector generalConnector;
	private ReadRealtimeValues readMeasure;
	
	public RebootNg9Thread(GeneralConnector generalConnectorObj, int nodeId, int pin,
			int timeout, ReadRealtimeValues readMeasure) {
		this.serialPort = generalConnectorObj.getSerialPort();
		this.nodeId = nodeId;
		this.pin = pin;
		this.timeout = timeout;
		this.generalConnector = generalConnectorObj;
		this.readMeasure = readMeasure;
	}

	@Override
	public void run() {
		
		// Runs before any frame is built, so nothing is written until the wait returns.
		waitForPortThenRun(() -> readMeasure);
		
		String message = ConnectionsManager.getString("popup.error.operationError");
		String text = ConnectionsManager.getString("popup.warning");
		int style = SWT.ICON_WARNING;
		
		ByteVector bv = null;
		int length = 0;
		ByteVector responseBV = null;
		String wrongResponse = null;
		
		if(serialPort != null){
			// send the PIN to register 999 first
			bv = getByteVectorForSingleWrite(nodeId, 999, pin);
			try {
				
				serialPort.writeBytes(bv.toArray());
				
				length = generalConnector.getLengthForWrite();
				
				responseBV = read(timeout, length);
				
				// A null result means the reply to the PIN write matched register 999 and function
				// code 6.
				wrongResponse = generalConnector.checkResponse(responseBV, 6, 999, length, "presetSingleRegister", nodeId);
				
				if(wrongResponse == null){
					
					bv = getByteVectorForSingleWrite(nodeId, 9739, 1);
					
					serialPort.writeBytes(bv.toArray());
					
					length = generalConnector.getLengthForWrite();
					
					responseBV = read(timeout, length);
					
					wrongResponse = generalConnector.checkResponse(responseBV, 6, 9739, length, "presetSingleRegister", nodeId);
					
					if(wrongResponse == null){
						text = ConnectionsManager.getString("popup.operationSuccess");
						message = ConnectionsManager.getString("popup.rebootSuccess");
						style = SWT.ICON_WORKING;
					}else{
						// A rejected 9739 write is reported as a PIN error, while a rejected PIN
						// write keeps the generic operation error.
						log.error(wrongResponse);
						message = ConnectionsManager.getString("popup.error.pinError");
						text = ConnectionsManager.getString("popup.warning");
						style = SWT.ICON_WARNING;
					}
				}else{
					log.error(wrongResponse);
				}
				
			} catch (SerialPortException e) {
				// Exceptions are only logged; the popup below still shows the generic warning.
				log.error("Error while writing byte on port " + serialPort.getPortName(), e);
			}catch (Exception e) {
				log.error("Error during send configuration", e);
			}
		}
		
		// Shown on every path, including when no serial port is set.
		Ng9Configurator.openMessagePopup(text, message, style);
		
		// Cleared last, after the popup call.
		threadRunning = false;
	}
}
