package it.zalveTec.connectors;

import com.lordetra.log5j.Logger;

import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.GeneralUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * This class is a wrapper of SerialPort class, in order to manage socket port for Modbus over Tcp/Ip
 */
public class TcpSerialPort extends SerialPort 
{
	private static final Logger log = Logger.getLogger();

	//Socket ip address, port number, timeout of communication and transactionId of modbus frame
	private String host;
	private int port;
	private int timeout;
	private boolean isModbusTcp;
	/**
	 * Never changed in this class, so every request carries transaction id 1.
	 */
	private int transactionId = 1;
	
	//Socket port communicator
	protected Socket socket;
	
	//Reader used to check new incoming frames and listener used to notify the event
	private Reader reader;
	private SerialPortEventListener listener = null;

	public TcpSerialPort(String portName, String host, int port, int timeout, boolean isModbusTcp) 
	{
		super(portName);
		
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.isModbusTcp = isModbusTcp;
	}

	@Override
	public boolean openPort() throws SerialPortException 
	{
		try 
		{
			Socket socket = new Socket();
			// The same millisecond value limits both the connect attempt and blocking reads.
			socket.setSoTimeout(this.timeout);
			socket.connect(new InetSocketAddress(this.host, this.port), this.timeout);
			
			this.socket = socket;
			reader = new Reader();
			// A new reader thread starts on every successful open; it stops only via closePort.
			new Thread(reader).start();
			
			return true;
		} 
		catch (Exception e) 
		{
			log.debug(e);
			return false;
		}
	}

	@Override
	public boolean closePort() throws SerialPortException 
	{
		if (this.socket != null) 
		{
			try 
			{
				// Socket is closed before the reader is told to stop; the reader may log read
				// errors in between.
				this.socket.close();
				this.socket = null;
				reader.stop();
				reader = null;
			} 
			catch (Exception exc) 
			{
				log.warn(exc);
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean writeBytes(byte[] bytes) 
	{
		byte[] byteForWrite;
		if (this.isModbusTcp)
		{
			/* Modify the array for socket transmission. Removing the last 2 byte of CRC and add transactionId,... */
			ByteVector frame = new ByteVector();
			// MBAP header: transaction id, protocol id 0, then length. Requires bytes.length >= 2.
			frame.addAll(GeneralUtils.convertIntAsInt16BE(transactionId));
			frame.addAll(GeneralUtils.convertIntAsInt16BE(0));
			// Length counts unit id plus PDU, i.e. the RTU frame minus its 2 CRC bytes. Example:
			// an 8-byte RTU request becomes 6, giving a 12-byte frame.
			frame.addAll(GeneralUtils.convertIntAsInt16BE(bytes.length-2));
			for (int i = 0; i < bytes.length-2; i++) 
			{
				frame.add(bytes[i]);
			}
			byteForWrite = frame.toArray();
		}
		else
		{
			byteForWrite = bytes;
		}
		
		//Send the packet and check if there is no error
		OutputStream dOut = null;
		try 
		{
			dOut = this.socket.getOutputStream();
			dOut.write(byteForWrite);

			dOut.flush();
		} 
		catch (NullPointerException e) 
		{
			log.error("Socket is null");
			return false;
		} 
		catch (Exception e) 
		{
			log.error("Error while writing bytes on socket", e);
			return false;
		}
		return true;
	}

	@Override
	public byte[] readBytes(int eventValue) 
	{
		// eventValue is the received byte, not a count; this matches the Reader sending one event
		// per byte.
		byte[] bytes = new byte[1];
		bytes[0] = (byte) eventValue;
		return bytes;
	}

	@Override
	public void addEventListener(SerialPortEventListener listener) {
		// Only one listener is kept; a second call replaces the first.
		this.listener = listener;
	}

	@Override
	public boolean removeEventListener() {
		this.listener = null;
		return true;
	}

	/** Reader used to check new incoming frames via socket port */
	class Reader implements Runnable 
	{	
		//Boolean in order to start and stop listening to socket port
		private volatile boolean running;
		
		public Reader()
		{
			running = true;
		}
		
		public void stop()
		{
			running = false;
		}

		@Override
		public void run() 
		{
			//Open the input stream of the socket port for receiving the incoming frame
			InputStream inputS = null;
			try 
			{
				inputS = socket.getInputStream();
			} 
			catch (NullPointerException e) 
			{
				log.error("Socket is null");
				return;
			}
			catch (Exception e) 
			{
				log.error("Error while opening socket input stream");
				return;
			}
			
			//The reading work when this.running is true
			while (this.running) 
			{
				//Check if there are new bytes to read on the socket port
				try 
				{
					// Polls available() instead of blocking in read, so the running flag is
					// rechecked between bursts.
					while (inputS.available() > 0) 
					{
						//Read the next byte
						int eventValue = inputS.read();

						//Notify incoming event
						if (listener != null && eventValue != -1) 
						{
							// One RXCHAR event per byte, with the byte value as the event value.
							SerialPortEvent event = new SerialPortEvent("tcpSerialPort", SerialPortEvent.RXCHAR, eventValue);
							listener.serialEvent(event);
						}
						
						// 5 ms per byte: a 29-byte reply takes at least about 145 ms to be
						// delivered.
						Thread.sleep(5);
					}
				} catch (Exception e) {
					// Errors are logged and the loop keeps going until stop is called.
					log.warn("Error while reading bytes from socket input stream", e);
				} 
			}
		}
	}
}
