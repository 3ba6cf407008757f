package it.zalveTec.connectors;

import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.threads.CallModemThread;
import it.zalveTec.threads.CloseModemThread;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Modbus conncector for GSM modem
 */
public class ModbusGsmConnector extends GeneralConnector
{

	/** Bean for this connection's data*/
	private CommunicationBean info;
	
	public ModbusGsmConnector() 
	{
		super();
	}
	
	@Override
	public int getType() 
	{
		return GSM_CONNECTOR_TYPE;
	}
	
	@Override
	public void openConnection() throws Exception
	{
		// Kept in a field because the close threads need it after opening.
		info = getInfoForConnection();
		
		//Starting the serialPort object
		SerialPort serialPort = new SerialPort(info.getPort());
		
		// Check if it's a correct serial port
		if(info.getPort().equals(""))
		{
			// An empty port name shows the popup but throws nothing, so serialPort stays null.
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
			
			//Start modem connection with a modem call thread
			CallModemThread callModem = new CallModemThread(this.serialPort, info, this);
			// The modem call runs on its own thread, so openConnection returns before the modem
			// link is up.
			Thread callThread = new Thread(callModem);
			callThread.start();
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
		//Only if serial port exists
		if(serialPort != null)
		{
			//Close modem connection with a close modem thread
			CloseModemThread closeModem = new CloseModemThread(this.serialPort, info, this);
			// Both close methods start the same close thread; the popup flag has no effect here.
			Thread closeThread = new Thread(closeModem);
			closeThread.start();
		}
	}

	@Override
	public void closeConnectionPopup()
	{
		//Only if serial port exists
		if(serialPort != null)
		{
			//Close modem connection with a close modem thread
			CloseModemThread closeModem = new CloseModemThread(this.serialPort, info, this);
			Thread closeThread = new Thread(closeModem);
			closeThread.start();
		}
	}
}
