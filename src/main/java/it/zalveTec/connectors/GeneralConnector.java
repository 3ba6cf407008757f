package it.zalveTec.connectors;

import com.lordetra.log5j.Logger;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.threads.SuperCommonThread;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.GeneralUtils;
import it.zalveTec.utils.ModbusCrc16;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import org.eclipse.swt.SWT;

/**
 * Provides a general structure for the possible connectors
 */
public abstract class GeneralConnector implements SerialPortEventListener
{
	public static final int GSM_CONNECTOR_TYPE 		     = 1;
	public static final int RTU_CONNECTOR_TYPE           = 2;
	public static final int RTU_OVER_TCP_CONNECTOR_TYPE  = 3;
	public static final int TCP_CONNECTOR_TYPE           = 4;
	
	/** Connection parameters taken from the configurator*/
	private CommunicationBean connectorInfo = Ng9Configurator.getConnectorInfo();

	/** Actual serial port used for communication*/
	protected SerialPort serialPort;
	
	private static final Logger log = Logger.getLogger();

	
	/**
	 * openConnection runs from here, before any subclass field initializers; a subclass field
	 * given an initial value would overwrite what openConnection stored. Failures are only logged,
	 * so construction always completes and serialPort may stay null.
	 */
	public GeneralConnector()
	{
		try 
		{
			openConnection();
		} 
		catch (Exception e) 
		{
			log.error("Error while connecting", e);
		}
	}
	
	/**
	 * @return the type of this connector
	 */
	public abstract int getType();
    	
	/**
	 * Open a serial port with the informations in the configurator and
	 * link this class to serial events 
	 * 
	 * @throws Exception
	 */
	abstract public void openConnection() throws Exception;
	
	/**
	 * Close the connection with the possibility to stop its opening
	 */
	public abstract void cancelOpen();
	
	/**
	 * Close the connection and notify the (possible) error with a popup
	 */
	abstract public void closeConnection();
	
	/**
	 * Close the connection and notify the (possible) error with a popup
	 */
	abstract public void closeConnectionPopup();

	/**
	 * Manage event of a serial port opened
	 * 
	 * @param event the event thrown from serial port
	 */
	@Override
	public void serialEvent(SerialPortEvent event) 
	{
		switch (event.getEventType())
		{
			case SerialPortEvent.RXCHAR:
				try 
				{
					// For a jssc port the event value is a byte count; TcpSerialPort sends one
					// event per byte carrying the byte itself and its readBytes returns that byte,
					// so this line works for both.
					SuperCommonThread.setSerialBv(serialPort.readBytes(event.getEventValue()));
				} 
				catch (SerialPortException e) 
				{
					log.error("Error while reading bytes from serial port "+serialPort.getPortName(), e);
				}
		}
	}
	
	/**
	 * Closes the serial port and reset the class
	 */
	public void serialReset(String titlePopup, String textPopup, int typePopup, boolean notifyPopup) 
	{
		if (serialPort != null) 
		{
			try 
			{
				// The listener is removed before closing so no event reaches serialEvent during
				// close; nulling the field makes a second reset a no-op.
				serialPort.removeEventListener();
				serialPort.closePort();
				serialPort = null;
				if (notifyPopup) 
				{
					Ng9Configurator.changeConnectionAction(false);
					Ng9Configurator.openMessagePopup(titlePopup, textPopup, typePopup);
				}						
			} 
			catch (NullPointerException e) 
			{
				Ng9Configurator.openMessagePopup(ConnectionsManager.getString("popup.warning"),  ConnectionsManager.getString("popup.error.connectionError"), SWT.ICON_WARNING);
			}
			catch (SerialPortException e) 
			{
				Ng9Configurator.openMessagePopup(ConnectionsManager.getString("popup.warning"),  ConnectionsManager.getString("popup.error.connectionError"), SWT.ICON_WARNING);
			}
		}
	}

	/**
	 * Show a failing serial connection
	 */
	public void openConnectionFailure()
    {
		Ng9Configurator.openMessagePopup(ConnectionsManager.getString("popup.warning"), ConnectionsManager.getString("popup.error.portNotAccessible"), SWT.ICON_WARNING);
    }
	
	/**
	 * Used in order to get all information about this connector
	 * 
	 * @return the connection's information in a bean object
	 */
	protected CommunicationBean getInfoForConnection()
	{
		return this.connectorInfo;
	}

	/* *************************** METHODS FOR PUBLIC TO GET PRIVATE PARAMETERS *************************** */

    /**
     * @return the serialPort
     */
    public SerialPort getSerialPort() 
    {
        return serialPort;
    }

	/**
	 * Returns the length expected for a read request
	 * @param registerNumber number of read data
	 * @return int of the expected frame length
	 */
    public int getLength(int registerNumber)
    {
		// RTU read reply: id, function, byte count, 2 bytes per register, 2 CRC bytes. Example: 10
		// registers give 5 + 20 = 25 bytes.
		return 5 + 2 * registerNumber;
	}
	
	/**
	 * Returns the length expected for a write request
	 * @return int of the expected frame length
	 */
	public int getLengthForWrite()
	{
		// RTU write reply: id, function, 2 address bytes, 2 value bytes, 2 CRC bytes.
		return 8;
	}
	
	/**
	 * Returns null when the frame is valid, otherwise a message for the first failed check. The
	 * exception check comes before the size check because an exception frame (function + 0x80,
	 * e.g. 3 gives 0x83) is shorter than the expected length.
	 */
	public String checkResponse(ByteVector dataRead, int function, int startReg, int length, String requestName, int id) 
	{
        if(dataRead.size() == 0) 
        {
            return String.format("%s: empty response of function %d start reg %d for device id %d", requestName, function, startReg, id);
        }
        else if(dataRead.size() > 2 && (dataRead.get(1)&0xFF) == function +0x80) 
        {
            return String.format("%s: modbus exception response of function %d start reg %d for device id %d: %s", requestName, function, startReg, id, dataRead.toASCIIString());
        }
        else if(dataRead.size() < length) 
        {
            return String.format("%s: wrong response size of function %d start reg %d for device id %d: %s", requestName, function, startReg, id, dataRead.toASCIIString());
        }
        else if((dataRead.get(0)&0xFF) != id) 
        {
            return String.format("%s: wrong deviceId in response of function %d start reg %d for device id %d: %s", requestName, function, startReg, id, dataRead.toASCIIString());
        }
        else if((dataRead.get(1)&0xFF) != function) 
        {
            return String.format("%s: wrong function in response of function %d start reg %d for device id %d: %s", requestName, function, startReg, id, dataRead.toASCIIString());
        }
        else 
        {
            // CRC covers only the first length - 2 bytes; bytes past the expected length are not
            // checked.
            byte[] crcR = ModbusCrc16.calculateCRC(dataRead.toArray(), 0, length - 2);
            if(!GeneralUtils.arrayEquals(crcR, dataRead.toArray(length - 2, length - 1))) 
            {
                return String.format("%s: wrong CRC in response of function %d start reg %d for device id %d: %s", requestName, function, startReg, id, dataRead.toASCIIString());
            }
        }
        return null;
	}
}
