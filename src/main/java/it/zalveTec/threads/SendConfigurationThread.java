/*
 * Sends a full setup to the device as Modbus writes. The setup bean is turned into a main byte
 * vector and a constant byte vector. After the PIN goes to register 999, the main vector is
 * written in up to four blocks of consecutive registers. Each block is a separate
 * multiple-register write (function 16), sent only if the previous block returned OK_WRITE. The
 * constant vector then goes to registers 1200 to 1219, and register 999 is set back to 0. The
 * block results choose the popup text, with success only when every step passes.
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

public class SendConfigurationThread extends SuperCommonThread implements Runnable {

	private SerialPort serialPort;
	private int nodeId;
	private int pin;
	private int timeout;
	private SetupBean setup;
	private GeneralConnector generalConnector;
	private ReadRealtimeValues readMeasure;
	/**
	 * Pause in milliseconds before each block write.
	 */
	private static final long COMMAND_DELAY = 500;
	
	public SendConfigurationThread(GeneralConnector generalConnectorObj, int nodeId, int pin,
			int timeout, SetupBean setupBeanForSaving, ReadRealtimeValues readMeasure) {
		this.serialPort = generalConnectorObj.getSerialPort();
		this.nodeId = nodeId;
		this.pin = pin;
		this.timeout = timeout;
		this.setup = setupBeanForSaving;
		this.generalConnector = generalConnectorObj;
		this.readMeasure = readMeasure;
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
		// Both conversions happen before the port check, so they run even when no port is set.
		ByteVector confByte = SetupBean.convertBeanToByteVector(setup);
		ByteVector constConfByte = SetupBean.convertConstantBeanToByteVector(setup);
		
		if(serialPort != null){
			// send the PIN to register 999 first
			bv = getByteVectorForSingleWrite(nodeId, 999, pin);
			try {
				
				serialPort.writeBytes(bv.toArray());
				
				length = generalConnector.getLengthForWrite();
				
				responseBV = read(timeout, length);
				
				wrongResponse = generalConnector.checkResponse(responseBV, 6, 999, length, "presetSingleRegister", nodeId);
				
				if(wrongResponse == null){
					
					// The block starts step through the register map: 1100 plus 22 gives 1122, and
					// plus 22 again gives 1144, so the three blocks cover 1100 to 1165. The fourth
					// block starts at 1220, right after the constants at 1200 to 1219. Each
					// 22-register block carries 44 bytes, which matches the step of 44 between the
					// slice starts 0, 44 and 88.
					int first = writeFirstBlock(confByte);
					// A block that is never attempted keeps 0, which equals none of the result
					// codes.
					int second = 0;
					int third = 0;
					int fourth = 0;
					boolean writeok = false;
					
					if(first == OK_WRITE)
						second = writeSecondBlock(confByte);
					
					if(second == OK_WRITE)
						third = writeThirdBlock(confByte);
					
					if(third == OK_WRITE){
						// Any other option code leaves fourth at 0 and sets writeok here instead.
						// For example, code 1 with three good blocks still goes on to the
						// constants write.
						boolean isNg9Plus = (setup.getOptionCode() == 2);
						boolean isNg9_96 = (setup.getOptionCode() == 3);
						
						// only these models have the fourth block
						if(isNg9Plus || isNg9_96)
							fourth = writeFourthBlock(confByte);
						else
							writeok = true;
					}
					
					if(fourth == OK_WRITE)
						writeok = true;
					
					if(writeok){
						bv = getByteVectorForWrite(nodeId, 1200, 20, constConfByte);
						
						serialPort.writeBytes(bv.toArray());
						
						// Pauses one second before reading the constants reply.
						Thread.sleep(1000);
						
						// length still holds the single-write reply length set after the PIN
						// write, since the block methods keep their own local length.
						responseBV = read(timeout, length);
						
						wrongResponse = generalConnector.checkResponse(responseBV, 16, 1200, length, "presetMultipleRegisters", nodeId);
							
						if(wrongResponse == null){
							
							int registerLength = GeneralUtils.getUnsignedInt16BE(bv, 4);
							
							if(registerLength == 20){
								
								// Register 999 is reset to 0 only after the constants write
								// passes, and success is reported only if this final write is
								// accepted too.
								bv = getByteVectorForSingleWrite(nodeId, 999, 0);
								
								serialPort.writeBytes(bv.toArray());
								
								length = generalConnector.getLengthForWrite();
								
								responseBV = read(timeout, length);
								
								wrongResponse = generalConnector.checkResponse(responseBV, 6, 999, length, "presetSingleRegister", nodeId);
								
								if(wrongResponse == null){
									text = ConnectionsManager.getString("popup.operationSuccess");
									message = ConnectionsManager.getString("popup.operationSuccess");
									style = SWT.ICON_WORKING;
								}else{
									log.error(wrongResponse);
								}
								
							}else{
								log.error("Wrong registers written number");
							}
							
						}else{
							log.error(wrongResponse);
						}
					
						
					}else{
						// Only the first three results are checked for EMPTY_RESPONSE. For
						// example, first OK and second EMPTY_RESPONSE leaves third at 0 and shows
						// the empty-response text. A generic error, or any failure of the fourth
						// block, shows the PIN error text.
						if(first == EMPTY_RESPONSE || second == EMPTY_RESPONSE || third == EMPTY_RESPONSE)
							message = ConnectionsManager.getString("popup.error.emptyResponse");
						else
							message = ConnectionsManager.getString("popup.error.pinError");
						
						text = ConnectionsManager.getString("popup.warning");
						style = SWT.ICON_WARNING;
					}
					
				}else{
					log.error(wrongResponse);
				}
				
			} catch (SerialPortException e) {
				log.error("Error while writing byte on port " + serialPort.getPortName(), e);
			}catch (Exception e) {
				log.error("Error during send configuration", e);
			}
		}
		
		// Always shown, also when no serial port is set or an exception was logged.
		Ng9Configurator.openMessagePopup(text, message, style);
		
		threadRunning = false;
	}
	
	/**
	 * Results returned by the block writers. run only tests for OK_WRITE and EMPTY_RESPONSE, so
	 * GENERIC_ERROR simply counts as not OK.
	 */
	private static final int OK_WRITE = 1;
	private static final int EMPTY_RESPONSE = 2;
	private static final int GENERIC_ERROR = 3;
	
	/**
	 * Pauses COMMAND_DELAY, then writes 22 registers from 1100 using confByte from index 0 to 43
	 * and checks the function 16 reply. An error message containing "empty response" maps to
	 * EMPTY_RESPONSE. Any other error, or a register count other than 22 at byte 4 of the sent
	 * frame, maps to GENERIC_ERROR. An interrupted pause or a port failure propagates to run,
	 * which logs it.
	 */
	private int writeFirstBlock(ByteVector confByte) throws Exception{
		
		Thread.sleep(COMMAND_DELAY);
		
		ByteVector bv = getByteVectorForWrite(nodeId, 1100, 22, confByte.subVector(0, 43));
		
		serialPort.writeBytes(bv.toArray());
		
		int length = generalConnector.getLengthForWrite();
		
		ByteVector responseBV = read(timeout, length);
		
		String wrongResponse = generalConnector.checkResponse(responseBV, 16, 1100, length, "presetMultipleRegisters_writeFirstBlock", nodeId);
			
		if(wrongResponse == null){
			
			int registerLength = GeneralUtils.getUnsignedInt16BE(bv, 4);
			
			if(registerLength != 22)
				return GENERIC_ERROR;
			else
				return OK_WRITE;
			
		}else{
			log.error(wrongResponse);
			
			if(wrongResponse.contains("empty response"))
				return EMPTY_RESPONSE;
			else
				return GENERIC_ERROR;
		}
	}
	
	/**
	 * Same steps as writeFirstBlock for registers 1122 onward, taking confByte from index 44 to
	 * 87.
	 */
	private int writeSecondBlock(ByteVector confByte) throws Exception{
		
		Thread.sleep(COMMAND_DELAY);
		
		ByteVector bv = getByteVectorForWrite(nodeId, 1122, 22, confByte.subVector(44, 87));
		
		serialPort.writeBytes(bv.toArray());
		
		int length = generalConnector.getLengthForWrite();
		
		ByteVector responseBV = read(timeout, length);
		
		String wrongResponse = generalConnector.checkResponse(responseBV, 16, 1122, length, "presetMultipleRegisters_writeSecondBlock", nodeId);
			
		if(wrongResponse == null){
			
			int registerLength = GeneralUtils.getUnsignedInt16BE(bv, 4);
			
			if(registerLength != 22)
				return GENERIC_ERROR;
			else
				return OK_WRITE;
			
		}else{
			log.error(wrongResponse);
			
			if(wrongResponse.contains("empty response"))
				return EMPTY_RESPONSE;
			else
				return GENERIC_ERROR;
		}
	}
	
	/**
	 * Same steps as writeFirstBlock for registers 1144 onward, taking confByte from index 88 to
	 * 131.
	 */
	private int writeThirdBlock(ByteVector confByte) throws Exception{
	
		Thread.sleep(COMMAND_DELAY);
		
		ByteVector bv = getByteVectorForWrite(nodeId, 1144, 22, confByte.subVector(88, 131));
		
		serialPort.writeBytes(bv.toArray());
		
		int length = generalConnector.getLengthForWrite();
		
		ByteVector responseBV = read(timeout, length);
		
		String wrongResponse = generalConnector.checkResponse(responseBV, 16, 1144, length, "presetMultipleRegisters_writeThirdBlock", nodeId);
			
		if(wrongResponse == null){
			
			int registerLength = GeneralUtils.getUnsignedInt16BE(bv, 4);
			
			if(registerLength != 22)
				return GENERIC_ERROR;
			else
				return OK_WRITE;
			
		}else{
			log.error(wrongResponse);
			
			if(wrongResponse.contains("empty response"))
				return EMPTY_RESPONSE;
			else
				return GENERIC_ERROR;
		}
	}
	
	/**
	 * Writes 36 registers from 1220, which is 72 bytes of confByte starting at index 132, with 36
	 * as the expected count. run calls it only for option codes 2 and 3.
	 */
	private int writeFourthBlock(ByteVector confByte) throws Exception{
		
		Thread.sleep(COMMAND_DELAY);
		
		ByteVector bv = getByteVectorForWrite(nodeId, 1220, 36, confByte.subVector(132, 203));
		
		serialPort.writeBytes(bv.toArray());
		
		int length = generalConnector.getLengthForWrite();
		
		ByteVector responseBV = read(timeout, length);
		
		String wrongResponse = generalConnector.checkResponse(responseBV, 16, 1220, length, "presetMultipleRegisters_writeFourthBlock", nodeId);
			
		if(wrongResponse == null){
			
			int registerLength = GeneralUtils.getUnsignedInt16BE(bv, 4);
			
			if(registerLength != 36)
				return GENERIC_ERROR;
			else
				return OK_WRITE;
			
		}else{
			log.error(wrongResponse);
			
			if(wrongResponse.contains("empty response"))
				return EMPTY_RESPONSE;
			else
				return GENERIC_ERROR;
		}
	}
}
