/*
 * Sends edited energy values from the energy tab to a Modbus node over the serial port, then
 * reports the outcome in a popup. It first waits until the realtime reader is idle and then writes
 * the pin to register 999. It then sends each frame the tab builds as a multiple-register write
 * and checks every reply, optionally zeroes 22 registers from 8100, and finally writes 0 back to
 * register 999. Replies come through the inherited read from the shared serial buffer, so this
 * thread holds the port turn until it clears threadRunning at the end.
 */
package it.zalveTec.threads;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.connectors.GeneralConnector;
import it.zalveTec.tabs.EnergyTab;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.GeneralUtils;

import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

public class SetEnergyValuesThread extends SuperCommonThread implements Runnable {
	private SerialPort serialPort;
	private int nodeId;
	private int pin;
	private int timeout;
	private GeneralConnector generalConnector;
	private ReadRealtimeValues readMeasure;
	private EnergyTab energyTab;
	private boolean cleanApparentEnergy;

	/**
	 * Leaves cleanApparentEnergy false, so registers from 8100 are not zeroed.
	 */
	public SetEnergyValuesThread(GeneralConnector generalConnectorObj, int nodeId, int pin, int timeout, ReadRealtimeValues readMeasure, EnergyTab energyTab) {
		this.serialPort = generalConnectorObj.getSerialPort();
		this.nodeId = nodeId;
		this.pin = pin;
		this.timeout = timeout;
		this.generalConnector = generalConnectorObj;
		this.readMeasure = readMeasure;
		this.energyTab = energyTab;
	}

	public SetEnergyValuesThread(GeneralConnector generalConnectorObj, int nodeId, int pin, int timeout, ReadRealtimeValues readMeasure, EnergyTab energyTab, boolean cleanApparentEnergy) {
		this.serialPort = generalConnectorObj.getSerialPort();
		this.nodeId = nodeId;
		this.pin = pin;
		this.timeout = timeout;
		this.generalConnector = generalConnectorObj;
		this.readMeasure = readMeasure;
		this.energyTab = energyTab;
		this.cleanApparentEnergy=cleanApparentEnergy;
	}
	
	@Override
	public void run() {
		// Blocks until the realtime reader is idle and marks this thread running; without it both
		// could consume the same shared input buffer.
		waitForPortThenRun(() -> readMeasure);
		// The error text is the default, so any path that never reaches the success branch shows
		// it, including a null port or a caught exception.
		String message = ConnectionsManager.getString("popup.error.operationError"), text = ConnectionsManager.getString("popup.warning");
		int style = SWT.ICON_WARNING;
		if (serialPort != null) {
			ByteVector bv = getByteVectorForSingleWrite(nodeId, 999, pin);
			try {
				serialPort.writeBytes(bv.toArray());
				int length = generalConnector.getLengthForWrite();
				ByteVector responseBV = read(timeout, length);
				// A null result means the 0x06 reply for register 999 was accepted; anything else
				// skips every further write.
				String wrongResponse = generalConnector.checkResponse(responseBV, 0x06, 999, length, "presetSingleRegister", nodeId);
				boolean errorDuringWrite = false;
				boolean apparentEnergyCleared = true;
				if (wrongResponse == null) {
					List<ByteVector> bvs = energyTab.getByteVectorForWriteEnergy(nodeId);
					List<Integer> registerLengthList = energyTab.getRegisterLengthList();
					for (int i = 0; i < bvs.size(); i++) {
						bv = bvs.get(i);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
						serialPort.writeBytes(bv.toArray());
						length = generalConnector.getLengthForWrite();
						responseBV = read(timeout, length);
						// Bytes 2-3 of the sent frame hold its start register, so the reply is
						// checked against that address.
						wrongResponse = generalConnector.checkResponse(responseBV, 0x10, GeneralUtils.getUnsignedInt16BE(bv, 2), length, "presetMultipleRegisters", nodeId);
						if (wrongResponse != null) {
							log.error(wrongResponse);
							// Only a rejected first frame shows the pin error text; later
							// rejections keep the generic error text.
							if (i == 0) {
								message = ConnectionsManager.getString("popup.error.pinError");
								text = ConnectionsManager.getString("popup.warning");
								style = SWT.ICON_WARNING;
							}
							errorDuringWrite = true;
							break;
						} else {
							// Bytes 4-5 of the sent frame hold its register count, which must
							// equal the tab's expected length at the same index.
							int registerLength = GeneralUtils.getUnsignedInt16BE(bv, 4);
							if (registerLength != registerLengthList.get(i)) {
								log.error("Wrong registers written number");
								errorDuringWrite = true;
								break;
							}
						}
					}
					// This block runs whether or not the energy frames succeeded; only the reset of
					// register 999 below sets the success popup, and a rejected clear keeps the error.
					if(cleanApparentEnergy){
						//Energia apparente
						ByteVector bve = new ByteVector();
						// 22 zero registers give 44 value bytes, so the frame is 53 bytes: 7
						// header bytes, the values and 2 CRC bytes.
						for (int i = 0; i < 22; i++)
							bve.addAll(GeneralUtils.convertIntAsInt16BE(0));
						bve = getByteVectorForWrite(nodeId, 8100, 22, bve);
						serialPort.writeBytes(bve.toArray());
						Thread.sleep(1000);
						// The reply to a 0x10 write is 8 bytes: node, function, start register,
						// register count and CRC.
						responseBV = read(timeout, 8);
						wrongResponse = generalConnector.checkResponse(responseBV, 0x10, 8100, 8, "presetMultipleRegisters", nodeId);
						if (wrongResponse != null){
							log.error(wrongResponse);
							apparentEnergyCleared = false;
						}
					}
					
					// Only when every energy frame was accepted are the written edits forgotten and
					// register 999 set back to 0.
					if (!errorDuringWrite) {
						energyTab.clearCellEdited();
						bv = getByteVectorForSingleWrite(nodeId, 999, 0);
						serialPort.writeBytes(bv.toArray());
						length = generalConnector.getLengthForWrite();
						 responseBV = read(timeout, length);
						 wrongResponse = generalConnector.checkResponse(responseBV, 0x06, 999, length, "presetSingleRegister", nodeId);
							// apparentEnergyCleared stays true when no clear was requested, so in
							// that case only the reset reply decides.
							if (wrongResponse == null && apparentEnergyCleared) {
								text = ConnectionsManager.getString("popup.operationSuccess");
								message = ConnectionsManager.getString("popup.operationSuccess");
								style = SWT.ICON_WORKING;
							}else{
								log.error(wrongResponse);
							}
					}
				} else {
						log.error(wrongResponse);
				}
			} catch (SerialPortException e) {
				log.error("Error while writing byte on port " + serialPort.getPortName(), e);
			} catch(Exception e){
				log.error("Error during send configuration", e);
			} 
		}
		Ng9Configurator.openMessagePopup(text, message, style);
		// Runs after the popup call and gives the port turn back to the realtime reader.
		threadRunning=false;
	}
}
