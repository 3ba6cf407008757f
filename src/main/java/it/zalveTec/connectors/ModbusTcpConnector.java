package it.zalveTec.connectors;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.GeneralUtils;

import jssc.SerialPortException;

import org.eclipse.swt.SWT;

/**
 * Modbus over Tcp/Ip port connector
 */
public class ModbusTcpConnector extends GeneralConnector
{

	public ModbusTcpConnector() 
	{
		super();
	}

	@Override
	public int getType() 
	{
		return TCP_CONNECTOR_TYPE;
	}

	@Override
	public void openConnection() throws Exception
	{
		CommunicationBean info = getInfoForConnection();
		
		//Parse the int value of the port
		int tcpPort=0;
		try
		{
			tcpPort = Integer.parseInt(info.getPort(), 10);
		}
		catch (Exception e) 
		{
			//Show an error popup
			openConnectionFailure();
			
			return;
		}
		
        //Instance of TcpSerialPort class in order to manage serial port over Tcp/Ip port
		TcpSerialPort tcpSerialPort = new TcpSerialPort("tcpSerialPort", info.getIp(), tcpPort, info.getTimeout(), true);
		
		//Try to open socket port 
		try
		{
			// isModbusTcp true makes writeBytes replace the CRC with an MBAP header.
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

	@Override
	public int getLength(int registerNumber) 
	{
		// MBAP header (6) + unit id + function + byte count + 2 per register, no CRC. Example: 10
		// registers give 9 + 20 = 29 bytes.
		return 9 + 2*registerNumber;
	}

	@Override
	public int getLengthForWrite() 
	{
		// 6 header bytes + unit id + function + 2 address bytes + 2 value bytes.
		return 12;
	}
	
	@Override
	/**
	 * Override the super class method: checks the Modbus TCP header length instead of the Crc
	 */
	public String checkResponse(ByteVector dataRead, int function, int startReg, int length, String requestName, int id) 
	{
	    if(dataRead.size() == 0)
	    {
	        return String.format("%s: empty response of function %d start reg %d for device id %d", requestName, function, startReg, id);
	    }
	    else if(dataRead.size() > 7 && (dataRead.get(7)&0xFF) == function +0x80) 
	    {
            return String.format("%s: modbus exception response of function %d start reg %d for device id %d: %s", requestName, function, startReg, id, dataRead.toASCIIString());
	    }
	    else if(dataRead.size() < length) 
	    {
	        return String.format("%s: wrong response size of function %d start reg %d for device id %d: %s", requestName, function, startReg, id, dataRead.toASCIIString());
	    }
	    else if((dataRead.get(6)&0xFF) != id) 
	    {
            return String.format("%s: wrong deviceId in response of function %d start reg %d for device id %d: %s", requestName, function, startReg, id, dataRead.toASCIIString());
	    }
	    else if((dataRead.get(7)&0xFF) != function)
        {
            return String.format("%s: wrong function in response of function %d start reg %d for device id %d: %s", requestName, function, startReg, id, dataRead.toASCIIString());
        }
	    else
        {
            // The length parameter is reused for the MBAP length field at offset 4, which counts
            // every byte after the header's first 6. Example: a 29-byte read reply carries 23.
            // Unlike the RTU check, extra trailing bytes fail here.
            length = GeneralUtils.getUnsignedInt16BE(dataRead, 4);

            if(length != dataRead.size() - 6)
            {
                return String.format("%s: wrong response size of modbus answer of function %d start reg %d for device id %d: %s",
                            requestName, function, startReg, id, dataRead.toASCIIString());
            }
	    }

	    return null;
	}
}
