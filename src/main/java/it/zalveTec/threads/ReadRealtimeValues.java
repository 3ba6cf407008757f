/*
 * Polls the device in an endless loop until stopRequest is called. Each pass sleeps about a second
 * and waits on the port. It then sends one read request for each register group the measure tab
 * lists, checks each reply, and appends its data bytes to one buffer. The tab parses that buffer
 * once the whole pass has succeeded. Any bad reply or port error ends the thread, with a warning
 * popup only while it has not been asked to stop. The running and threadRunning flags are shared
 * with stopRequest, which another thread may call.
 */
package it.zalveTec.threads;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.connectors.GeneralConnector;
import it.zalveTec.tabs.MeasureTab;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;

import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

public class ReadRealtimeValues extends SuperCommonThread implements Runnable {

	/**
	 * Cleared only by stopRequest. It is checked at the top of each pass and before each request,
	 * so a stop takes effect between requests, not in the middle of one.
	 */
	private boolean running = true;
	private MeasureTab measureTab;
	private int nodeId;
	private int timeout;
	private SerialPort serialPort;
	private GeneralConnector generalConnector;
	private SuperCommonThread runningOperation;
	
	public ReadRealtimeValues(MeasureTab tab, int nodeId, int timeout,
			GeneralConnector generalConnectorObj, SuperCommonThread runningOperation) {
		this.measureTab = tab;
		this.nodeId = nodeId;
		this.timeout = timeout;
		this.serialPort = generalConnectorObj.getSerialPort();
		this.generalConnector = generalConnectorObj;
		this.runningOperation = runningOperation;
	}

	@Override
	public void run() {
		
		while(running){
			threadRunning = false;
			
			try {
				// Interruption is ignored here, so only stopRequest or an error ends the loop.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			
			// wait until the operation started last on the port has finished; it is looked up
			// under the lock the operations wait for this thread with
			waitForPortThenRun(() -> runningOperation = Ng9Configurator.getRunningOperation());
			
			ByteVector bv = null;
			int length = 0;
			ByteVector responseBV = null;
			String wrongResponse = null;
			// A fresh buffer each pass, so bytes from an earlier pass never reach the parser.
			ByteVector confByte = new ByteVector();
			
			if(serialPort != null){
				
				List<MeasureTab.RegisterNumberBean> allRegisters = measureTab.getAllRegistersForRead();
				
				for(MeasureTab.RegisterNumberBean bean : allRegisters){
					if(!running){
						threadRunning = false;
						return;
					}
					
					try {
						// Keeps a 50 ms gap between consecutive requests on the port.
						Thread.sleep(50);
					} catch (InterruptedException e1) { }
					
					int register = bean.getRegister();
					int registerNumber = bean.getRegisterNumber();
				
					bv = getByteVectorForRead(nodeId, register, registerNumber);
					try {
						serialPort.writeBytes(bv.toArray());
						
						length = generalConnector.getLength(registerNumber);
						 
						responseBV = read(timeout, length);
						 
						// 0x03 is the Modbus read-holding-registers function code; a null result
						// means the reply passed every check.
						wrongResponse = generalConnector.checkResponse(responseBV, 0x03, register, length, "readHodingRegisters", nodeId);
							
						if(wrongResponse == null){
							
							// Register data starts after a 9-byte header for Modbus TCP and
							// after a 3-byte header otherwise.
							if(generalConnector.getType() == GeneralConnector.TCP_CONNECTOR_TYPE)
								confByte.addAll(responseBV.subVector(9, length - 1));
							else
								confByte.addAll(responseBV.subVector(3, length - 3));
							
						}else{
							// After a stop the error is neither logged nor shown. Either way the
							// thread ends instead of retrying on the next pass.
							if(running){
								log.error(wrongResponse);
								Ng9Configurator.openMessagePopup(ConnectionsManager.getString("popup.warning"), 
										ConnectionsManager.getString("popup.error.operationError"), SWT.ICON_WARNING);
							}
							
							threadRunning = false;
							return;
						}
						
					} catch (SerialPortException e) {
						if(running){
							log.error("Error while writing byte on port " + serialPort.getPortName(), e);
							Ng9Configurator.openMessagePopup(ConnectionsManager.getString("popup.warning"), 
									ConnectionsManager.getString("popup.error.operationError"), SWT.ICON_WARNING);
						}
						
						threadRunning = false;
						return;
					}
				}
				
				// Bytes are appended in the order of the register list, so the parser's offsets
				// depend on that order staying the same.
				measureTab.parseByteVectorToRelativeBean(confByte);
			}
		}
	}
	
	public void stopRequest(){
		this.threadRunning = false;
		this.running = false;
	}
}
