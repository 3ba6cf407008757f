/*
 * Resets a counter on the device through three single-register writes, each sent only after the
 * previous reply checks out. The writes are the PIN to register 999, the chosen counter value to
 * register 9738, then 0 back to register 999. Waiting on the port comes first. One popup closes
 * the run on every path, showing success only when all three writes pass.
 */
package it.zalveTec.threads;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.connectors.GeneralConnector;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

public class ResetRegisterCounterThread extends SuperCommonThread implements Runnable {

	private SerialPort serialPort;
	private int nodeId;
	private int pin;
	private int timeout;
	private GeneralConnector generalConnector;
	private ReadRealtimeValues readMeasure;
	/**
	 * Sent unchanged as the data of the register 9738 write.
	 */
	private int counter;
	
	public ResetRegisterCounterThread(GeneralConnector generalConnectorObj, int nodeId, int pin,
			int timeout, ReadRealtimeValues readMeasure, int counter) {
		this.serialPort = generalConnectorObj.getSerialPort();
		this.nodeId = nodeId;
		this.pin = pin;
		this.timeout = timeout;
		this.generalConnector = generalConnectorObj;
		this.readMeasure = readMeasure;
		this.counter = counter;
	}

	@Override
	public void run() {
		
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
				
				// Function code 6 is the Modbus single-register write; a null result means the
				// reply matched.
				wrongResponse = generalConnector.checkResponse(responseBV, 6, 999, length, "presetSingleRegister", nodeId);
				
				if(wrongResponse == null){
					
					bv = getByteVectorForSingleWrite(nodeId, 9738, counter);
					
					serialPort.writeBytes(bv.toArray());
					
					length = generalConnector.getLengthForWrite();
					
					responseBV = read(timeout, length);
					
					wrongResponse = generalConnector.checkResponse(responseBV, 6, 9738, length, "presetSingleRegister", nodeId);
					
					if(wrongResponse == null){
						
						// Register 999 goes back to 0 once the 9738 write is accepted.
						bv = getByteVectorForSingleWrite(nodeId, 999, 0);
						
						serialPort.writeBytes(bv.toArray());
						
						length = generalConnector.getLengthForWrite();
						
						responseBV = read(timeout, length);
						
						wrongResponse = generalConnector.checkResponse(responseBV, 6, 999, length, "presetSingleRegister", nodeId);
						
						if(wrongResponse == null){
							text = ConnectionsManager.getString("popup.operationSuccess");
							message = ConnectionsManager.getString("popup.registerResetSuccess");
							style = SWT.ICON_WORKING;
						}else{
							// If only this last write fails, the 9738 write has already been
							// accepted, but the popup still reports the generic operation error.
							log.error(wrongResponse);
						}
					}else{
						// A rejected 9738 write is shown as a PIN error; a rejected PIN write
						// keeps the generic text.
						log.error(wrongResponse);
						message = ConnectionsManager.getString("popup.error.pinError");
						text = ConnectionsManager.getString("popup.warning");
						style = SWT.ICON_WARNING;
					}
				}else{
					log.error(wrongResponse);
				}
				
			} catch (SerialPortException e) {
				// Exceptions are only logged; the popup below then shows the generic warning.
				log.error("Error while writing byte on port " + serialPort.getPortName(), e);
			}catch (Exception e) {
				log.error("Error during send configuration", e);
			}
		}
		
		// Shown on every path, including when no serial port is set.
		Ng9Configurator.openMessagePopup(text, message, style);
		
		threadRunning = false;
	}
}
