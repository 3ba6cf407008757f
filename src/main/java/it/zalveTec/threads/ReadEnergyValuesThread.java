/*
 * Reads energy values from Modbus holding registers and fills the energy tab's table with them.
 * Three requests go out in order: 72 registers from 7500, 72 from 7572 and 1 from 1128. Each reply
 * is checked with checkResponse and its data bytes are appended to one buffer, and the first
 * failed check is logged and stops the chain. Only when all three pass is the buffer handed to
 * EnergyTab.setTableRows and the popup switched to success; the popup is skipped when the thread
 * was built for a send-and-read.
 */
package it.zalveTec.threads;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.connectors.GeneralConnector;
import it.zalveTec.tabs.EnergyTab;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

public class ReadEnergyValuesThread extends SuperCommonThread implements Runnable {

	private SerialPort serialPort;
	private int nodeId;
	private int responseTimeout;
	private GeneralConnector generalConnector;
	private ReadRealtimeValues readMeasure;
	/**
	 * Boxed, so the four-argument constructor leaves it null, which counts as false and keeps the
	 * result popup.
	 */
	private Boolean isSendAndRead;

	public ReadEnergyValuesThread(GeneralConnector generalConnectorObj, int nodeId, int timeout, ReadRealtimeValues readMeasure) {
		this.serialPort = generalConnectorObj.getSerialPort();
		this.nodeId = nodeId;
		this.responseTimeout = timeout;
		this.generalConnector = generalConnectorObj;
		this.readMeasure = readMeasure;
	}

	public ReadEnergyValuesThread(GeneralConnector generalConnectorObj, int nodeId, int timeout, ReadRealtimeValues readMeasure,
			boolean isSendAndRead) {
		this.serialPort = generalConnectorObj.getSerialPort();
		this.nodeId = nodeId;
		this.responseTimeout = timeout;
		this.generalConnector = generalConnectorObj;
		this.readMeasure = readMeasure;
		this.isSendAndRead = isSendAndRead;
	}

	@Override
	public void run() {
		waitForPortThenRun(() -> readMeasure);
		String message = ConnectionsManager.getString("popup.error.operationError");
		String text = ConnectionsManager.getString("popup.warning");
		int style = SWT.ICON_WARNING;

		ByteVector confByte = new ByteVector();

		if (serialPort != null) {
			// The request covers 72 registers, and getLength(72) gives the reply size that read
			// waits for.
			ByteVector bv = getByteVectorForRead(nodeId, 7500, 72);
			try {
				serialPort.writeBytes(bv.toArray());
				int l = generalConnector.getLength(72);

				ByteVector responseBV = read(responseTimeout, l);

				String wrongResponse = generalConnector.checkResponse(responseBV, 3,
						7500, l, "readHodingRegisters", nodeId);
				if (wrongResponse == null) {
					if (generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE) {
						confByte.addAll(responseBV.subVector(9, l - 1));
					} else {
						confByte.addAll(responseBV.subVector(3, l - 3));
					}

					// The second block continues straight on from the first (7500 + 72 = 7572) and
					// is appended behind it.
					bv = getByteVectorForRead(nodeId, 7572, 72);
					serialPort.writeBytes(bv.toArray());
					l = generalConnector.getLength(72);
					responseBV = read(responseTimeout, l);
					wrongResponse = generalConnector.checkResponse(responseBV, 3,
							7572, l, "readHodingRegisters", nodeId);
					if (wrongResponse == null) {
						if (generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE) {
							confByte.addAll(responseBV.subVector(9, l - 1));
						} else {
							confByte.addAll(responseBV.subVector(3, l - 3));
						}
						// A single register at 1128 is appended last, after the 144 registers of
						// the two blocks.
						bv = getByteVectorForRead(nodeId, 1128, 1);
						serialPort.writeBytes(bv.toArray());
						l = generalConnector.getLength(1);
						responseBV = read(responseTimeout, l);
						wrongResponse = generalConnector.checkResponse(responseBV, 3,
								1128, l, "readHodingRegisters", nodeId);
						if (wrongResponse == null) {
							if (generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE) {
								confByte.addAll(responseBV.subVector(9, l - 1));
							} else {
								confByte.addAll(responseBV.subVector(3, l - 3));
							}
							// The table receives the data of all three blocks joined in request
							// order.
							EnergyTab.setTableRows(confByte);

							text = ConnectionsManager.getString("popup.operationSuccess");
							message = ConnectionsManager.getString("popup.operationSuccess");
							style = SWT.ICON_WORKING;
						} else {
							log.error(wrongResponse);
						}
					} else {
						log.error(wrongResponse);
					}
				} else {
					log.error(wrongResponse);
				}
			} catch (SerialPortException e) {
				// Port errors are logged and fall through to the warning popup.
				log.error("Error while writing byte on port " + serialPort.getPortName(), e);
			}
		}
		// The null test comes first, so the Boolean is never unboxed while null.
		if (isSendAndRead == null || isSendAndRead == false) {
			Ng9Configurator.openMessagePopup(text, message, style);
		}
		// Cleared whether or not the reads succeeded.
		threadRunning = false;
	}

}
