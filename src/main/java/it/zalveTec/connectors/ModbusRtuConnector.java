package it.zalveTec.connectors;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.utils.ConnectionsManager;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

/**
 * Modbus conncector for serial RS485 port
 */
public class ModbusRtuConnector extends GeneralConnector
{

	public ModbusRtuConnector() 
	{
		super();
	}
	
	@Override
	public int getType()
	{
		return RTU_CONNECTOR_TYPE;
	}
	
	@Override
	/**
	 * Tries to initialize the serial connection with a Serial Port.
	 * Prepares the retrieval of data from input frames
	 */
	public void openConnection() throws Exception 
	{
		CommunicationBean info = getInfoForConnection();
		
		//Starting the serialPort object
		SerialPort serialPort = new SerialPort(info.getPort());
		
		// Check if it's a correct serial port
		if(info.getPort().equals(""))
		{
			// Empty port: popup only, no exception, serialPort stays null.
			openConnectionFailure();
			return;
		}
		
        //Try to open serial port
		try 
		{
			serialPort.openPort();
			serialPort.setParams(info.getBaudRate(), info.getDataBits(), info.getStopBit(), info.getParity());
			serialPort.addEventListener(this);
			
			//Keep the opened serial port in this connector
			this.serialPort = serialPort;
			
			// Called only after the port is stored, so the configurator receives a connector with
			// a usable port.
			Ng9Configurator.openConnectionDone(this);
			
		} 
		//Exception manage if port could't be opened
		catch (SerialPortException e) 
		{
			// A port opened before the failure is closed again, so that it is not left busy.
			if (serialPort.isOpened()) {
				try {
					serialPort.closePort();
				} catch (SerialPortException ignore) {
				}
			}
			//Show an error popup
			openConnectionFailure();
			
			// Rethrown after the popup; the constructor catches and logs it.
			throw e;
		}
	}
	
	@Override
	public void cancelOpen() 
	{
		closeConnection();
	}
	
	@Override
	public void closeConnection() 
	{
		// true also calls changeConnectionAction(false) and shows the popup; closeConnectionPopup
		// closes without either.
		serialReset(ConnectionsManager.getString("popup.connectionClosed"), ConnectionsManager.getString("popup.connectionClosed"), SWT.ICON_WORKING, true);
	}
	
	@Override
	public void closeConnectionPopup()
	{
		serialReset(ConnectionsManager.getString("popup.connectionClosed"), ConnectionsManager.getString("popup.connectionClosed"), SWT.ICON_WORKING, false);
	}
}
