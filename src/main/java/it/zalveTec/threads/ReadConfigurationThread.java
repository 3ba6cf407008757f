/*
 * Reads the device setup from Modbus holding registers, loads it into the setup tab, then reports
 * the result in a popup. Blocks read at 1100, 1200 and 1344 are appended to one byte buffer. A
 * probe at 7700, and where needed a read at 65534, selects option code 1, 2 or 3, and codes 2 and
 * 3 first add the block at 1220. Each request is written to the port, read back using the
 * connector's expected length and checked by checkResponse before the next one is sent, so one bad
 * reply stops the chain. The popup defaults to an operation-error warning and turns to success
 * only once a bean is set.
 */
package it.zalveTec.threads;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.bean.SetupBean;
import it.zalveTec.connectors.GeneralConnector;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.GeneralUtils;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

public class ReadConfigurationThread extends SuperCommonThread implements Runnable {

	private SerialPort serialPort;
	private int nodeId;
	private int responseTimeout;
	private GeneralConnector generalConnector;
	private ReadRealtimeValues readMeasure;

	public ReadConfigurationThread(GeneralConnector generalConnectorObj, int nodeId, int timeout, ReadRealtimeValues readMeasure) {
		this.serialPort = generalConnectorObj.getSerialPort();
		this.nodeId = nodeId;
		this.responseTimeout = timeout;
		this.generalConnector = generalConnectorObj;
		this.readMeasure=readMeasure;
	}

	@Override
	public void run() {
		waitForPortThenRun(() -> readMeasure);
		// These warning defaults are shown unless a branch below builds a bean, so a null port or
		// any failed check ends in the error popup.
		String message = ConnectionsManager.getString("popup.error.operationError");
		String text = ConnectionsManager.getString("popup.warning");
		int style = SWT.ICON_WARNING;

		// Holds only the register data of each block, in request order, and this order is the one
		// convertByteVectorToBean receives.
		ByteVector confByte = new ByteVector();

		if (serialPort != null) {
			// Asks node nodeId for 66 registers starting at 1100; getLength(66) gives the full
			// reply size for this connector type, and read waits for that many bytes.
			ByteVector bv = getByteVectorForRead(nodeId, 1100, 66);
			try {
				serialPort.writeBytes(bv.toArray());
				int l = generalConnector.getLength(66);

				ByteVector responseBV = read(responseTimeout, l);

				// A null result means the reply passed; otherwise the returned text is logged and
				// no further request is sent.
				String wrongResponse = generalConnector.checkResponse(responseBV, 3, 1100, l, "readHodingRegisters",
						nodeId);
				if (wrongResponse == null) {					
					// Modbus TCP responses carry register data from byte 9 and other types from byte
					// 3, so the two branches strip different framing.
					if (generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE) {
						confByte.addAll(responseBV.subVector(9, l - 1));
					} else {
						confByte.addAll(responseBV.subVector(3, l - 3));
					}

					// Next block, 20 registers from 1200, handled the same way and appended after
					// the first.
					bv = getByteVectorForRead(nodeId, 1200, 20);
					serialPort.writeBytes(bv.toArray());
					l = generalConnector.getLength(20);
					responseBV = read(responseTimeout, l);
					wrongResponse = generalConnector.checkResponse(responseBV, 3, 1200, l, "readHodingRegisters", nodeId);
					if (wrongResponse == null) {
						if (generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE) {
							confByte.addAll(responseBV.subVector(9, l - 1));
						} else {
							confByte.addAll(responseBV.subVector(3, l - 3));
						}
						// Third block, 10 registers from 1344; if its check fails the chain stops
						// and the warning popup follows.
						bv = getByteVectorForRead(nodeId, 1344, 10);
						serialPort.writeBytes(bv.toArray());
						l = generalConnector.getLength(10);
						responseBV = read(responseTimeout, l);
						wrongResponse = generalConnector.checkResponse(responseBV, 3, 1344, l, "readHodingRegisters",
								nodeId);
						if (wrongResponse == null) {
							if (generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE) {
								confByte.addAll(responseBV.subVector(9, l - 1));
							} else {
								confByte.addAll(responseBV.subVector(3, l - 3));
							}

							// NG9+ ngplus detect. Caso 0-1 > ng9+ | Caso 2 > ng9
							bv = getByteVectorForRead(nodeId, 7700, 2);
							// The 7700 reply is not passed through checkResponse; only its size
							// and byte 2 are examined.
							serialPort.writeBytes(bv.toArray());
							l = generalConnector.getLength(2);
							responseBV = read(responseTimeout, l);
							// An empty reply also selects option code 1 without reading block
							// 1220, so the bean is built only from the first three blocks.
							if (responseBV.size() == 0 || responseBV.get(2) == 2) {
								SetupBean bean = SetupBean.convertByteVectorToBean(confByte);
								bean.setOptionCode(1);
								Ng9Configurator.setSetupTab(bean);
								text = ConnectionsManager.getString("popup.operationSuccess");
								message = ConnectionsManager.getString("popup.operationSuccess");
								style = SWT.ICON_WORKING;
							} else {
								// Starts as true, so a failed read at 65534 leads to option code
								// 2.
								boolean isNgPlus = true;

								bv = getByteVectorForRead(nodeId, 65534, 1);
								serialPort.writeBytes(bv.toArray());
								l = generalConnector.getLength(1);
								ByteVector responseExpType = read(responseTimeout, l);
								String received = "";
								wrongResponse = generalConnector.checkResponse(responseExpType, 3, 65534, l,
										"readHodingRegisters", nodeId);
								if (wrongResponse == null) {
									if (generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE) {
										received = responseExpType.subVector(9, l - 1).toASCIIString();
									} else {
										received = responseExpType.subVector(3, l - 3).toASCIIString();
									}
									String binary = GeneralUtils.hexToBinary(received);
									// The last binary digit is dropped before parsing; for
									// example, a binary string 101 keeps 10, which gives elabType
									// 2 and option code 3. Any value other than 2 leaves isNgPlus
									// true.
									int elabType = Integer.parseInt(binary.substring(0, binary.length() - 1), 2);

									if (wrongResponse == null) {
										if (elabType == 2) {
											isNgPlus = false;
										} else if (elabType == 1) {
											isNgPlus = true;
										} else if (elabType == 0) {
											isNgPlus = true;
										}
									}
								}

								// Both branches read the same 36 registers from 1220 and differ
								// only in the option code: 3 here, 2 below.
								if (!isNgPlus) {
									bv = getByteVectorForRead(nodeId, 1220, 36);
									serialPort.writeBytes(bv.toArray());
									l = generalConnector.getLength(36);
									responseBV = read(responseTimeout, l);
									wrongResponse = generalConnector.checkResponse(responseBV, 3, 1220, l,
											"readHodingRegisters", nodeId);
									if (wrongResponse == null) {
										if (generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE) {
											confByte.addAll(responseBV.subVector(9, l - 1));
										} else {
											confByte.addAll(responseBV.subVector(3, l - 3));
										}
										SetupBean bean = SetupBean.convertByteVectorToBean(confByte);
										bean.setOptionCode(3);
										Ng9Configurator.setSetupTab(bean);
										text = ConnectionsManager.getString("popup.operationSuccess");
										message = ConnectionsManager.getString("popup.operationSuccess");
										style = SWT.ICON_WORKING;
									}
								} else {
									bv = getByteVectorForRead(nodeId, 1220, 36);
									serialPort.writeBytes(bv.toArray());
									l = generalConnector.getLength(36);
									responseBV = read(responseTimeout, l);
									wrongResponse = generalConnector.checkResponse(responseBV, 3, 1220, l,
											"readHodingRegisters", nodeId);
									if (wrongResponse == null) {
										if (generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE) {
											confByte.addAll(responseBV.subVector(9, l - 1));
										} else {
											confByte.addAll(responseBV.subVector(3, l - 3));
										}
										SetupBean bean = SetupBean.convertByteVectorToBean(confByte);
										bean.setOptionCode(2);
										Ng9Configurator.setSetupTab(bean);
										text = ConnectionsManager.getString("popup.operationSuccess");
										message = ConnectionsManager.getString("popup.operationSuccess");
										style = SWT.ICON_WORKING;
									}
								}
							}
						}
					} else {
						log.error(wrongResponse);
					}
				} else {
					log.error(wrongResponse);
				}
			} catch (SerialPortException e) {
				// A port write error is only logged, and control falls through to the warning
				// popup below.
				log.error("Error while writing byte on port " + serialPort.getPortName(), e);
			} catch (Exception e) {
				log.error("Error", e);
				// Any other exception, for instance a NumberFormatException from the parse above,
				// shows its class and message and returns early, still clearing threadRunning.
				Ng9Configurator.openMessagePopup("Error", e.getClass().getCanonicalName() + ": " + e.getMessage(), style);
				threadRunning = false;
				return;
			}
		}
		// Reached on success, on failed checks and after port errors; threadRunning is cleared
		// only after the popup is requested.
		Ng9Configurator.openMessagePopup(text, message, style);
		threadRunning = false;
	}
}
