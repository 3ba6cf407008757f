package it.zalveTec.connectors;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.utils.ConnectionsManager;

import jssc.SerialPortException;

import org.eclipse.swt.SWT;

/**
 * Modbus RTU over TCP connector
 */
public class ModbusRtuOverTcpConnector extends GeneralConnector
{

	public ModbusRtuOverTcpConnector() 
	{
		super();
	}

	@Override
	public int getType() 
	{
		return RTU_OVER_TCP_CONNECTOR_TYPE;
	}
	

	@Override
	public void openConnection() throws Exception 
	{
		CommunicationBean info = getInfoForConnection();
		
		//Parse the int value of the port
		int tcpPort=0;
		try
		{
			// The port field must hold the TCP port as decimal text; anything else shows the popup
			// and returns without an exception.
			tcpPort = Integer.parseInt(info.getPort(), 10);
		}
		catch (Exception e) 
		{
			//Show an error popup
			openConnectionFailure();
			
			return;
		}
		
        //Instance of TcpSerialPort class in order to manage serial port over Tcp/Ip port
		TcpSerialPort tcpSerialPort = new TcpSerialPort("tcpSerialPort", info.getIp(), tcpPort, info.getTimeout(), false);
		
		//Try to open socket port 
		try
		{
			// The port is built with isModbusTcp false, so RTU frames including CRC go out
			// unchanged. openPort returns false instead of throwing; turning that into
			// SerialPortException sends it down the same failure path.
			boolean openPort = tcpSerialPort.openPort();
			//after a try if connect is not done throws a serial port exception
			if (!openPort) 
			{
				throw new SerialPortException(info.getPort(), "openConnection", String.valueOf(info.getType()));
			}
			
			tcpSerialPort.addEventListener(this);
			
			//Keep the opened serial port in this connector
			this.serialPort = tcpSerialPort;
			
			Ng9Configurator.openConnectionDone(this);
		}
		//If there is an exception an error popup is shown
		catch(SerialPortException e)
		{
			openConnectionFailure();
			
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
		serialReset(ConnectionsManager.getString("popup.connectionClosed"), ConnectionsManager.getString("popup.connectionClosed"), SWT.ICON_WORKING, true);
	}
	
	@Override
	public void closeConnectionPopup()
	{
		serialReset(ConnectionsManager.getString("popup.connectionClosed"), ConnectionsManager.getString("popup.connectionClosed"), SWT.ICON_WORKING, false);
	}
}
