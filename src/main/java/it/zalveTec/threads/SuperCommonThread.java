package it.zalveTec.threads;

import com.lordetra.log5j.Logger;

import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.GeneralUtils;
import it.zalveTec.utils.ModbusCrc16;

import java.util.function.Supplier;

import jssc.SerialPort;

/**
 * Base for serial worker threads; all of them share one static receive buffer filled by
 * setSerialBv.
 */
public class SuperCommonThread {
	private static final int LOOP_SLEEP = 100;
	protected SerialPort serialPort;
	/**
	 * Static, so any thread reading at the same time takes the bytes meant for another. The serial
	 * event thread appends to it while a worker reads it, so appends and swaps hold the class lock.
	 */
	protected static volatile ByteVector serialBv = new ByteVector();
	protected volatile boolean threadRunning=false;
	/**
	 * Held by the realtime reader and the operations while each waits for the other to be idle.
	 */
	private static final Object PORT_TURN = new Object();

	public static final Logger log = Logger.getLogger();


	/**
	 * Aspetta l'arrivo di dati dalla seriale per un tempo indicato (wait).
	 * Il metodo ritorna il ByteVector completo quando sono arrivati numero di
	 * byte equali a expectedSize o è scattato il timeout.
	 */
	public ByteVector read(int wait, int expectedSize) {
		try {
			int count = 0;
			int prevSize = 0;
			// Waits in 100 ms steps; the timeout counts idle time only and restarts whenever new
			// bytes arrive. With wait 1000 it gives up after 11 idle steps, about 1.1 s.
			do {
				try {
					Thread.sleep(LOOP_SLEEP);
				} catch (InterruptedException e) {
				}
				count += LOOP_SLEEP;
				if (serialBv.size() > prevSize) {
					count = 0;
				}
				prevSize = serialBv.size();
				if (count > wait) {
					break;
				}
			} while (serialBv.size() < expectedSize);
			
			// May return fewer than expectedSize bytes on timeout, so callers must check the
			// length.
			return serialBv;
		} finally {
			// Replaces the buffer, so the returned vector no longer receives later input.
			synchronized (SuperCommonThread.class) {
				serialBv = new ByteVector();
			}
		}
	}
	
	/**
	 * Returns the trimmed text once it contains data; on idle timeout it returns the raw text so
	 * far, which is null if nothing was decoded.
	 */
	protected String readLine(String data, int timeout) {
		try {
			int count = 0;
			int prevSize = 0;
			String line = null, tmp = null;
			do {
				try {
					Thread.sleep(LOOP_SLEEP);
				} catch (InterruptedException e) {
				}
				count += LOOP_SLEEP;
				if (serialBv.size() > prevSize) {
					count = 0;
				}
				prevSize = serialBv.size();
				if (count > timeout) {
					return tmp;
				}
				try {
					// Decodes with the platform default charset.
					synchronized (SuperCommonThread.class) {
						tmp = new String(serialBv.toArray());
					}
				} catch (Exception e1) {
				}
				if (tmp != null) {
					if (tmp.contains(data)) {
						line = tmp.trim();
						break;
					}
				}
			} while (true);
			return line;
		} finally {
			synchronized (SuperCommonThread.class) {
				serialBv = new ByteVector();
			}
		}
	}
	
	/**
	 * A null array is ignored.
	 */
	public static synchronized void setSerialBv(byte[] readBytes) {
		if (readBytes != null) {
			serialBv.addAll(readBytes);
		}
	}

	/**
	 * Waits, every 500 ms, until the thread that other gives is idle (a null one is not waited
	 * for), then marks this thread running. The realtime reader and the operations all do this
	 * under one lock, so two of them never take the port at once. Interrupts are ignored.
	 */
	protected void waitForPortThenRun(Supplier<SuperCommonThread> other) {
		synchronized (PORT_TURN) {
			SuperCommonThread thread = other.get();
			if (thread != null) {
				while (thread.isRunning()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
			threadRunning = true;
		}
	}
	
	/**
	 * Svuota il buffer dei dati in arrivo dalla seriale.
	 */
	public static synchronized void clearInputsBuffer() {
		if (serialBv.size() > 0) {
			serialBv = new ByteVector();
		}
	}
	
	/**
	 * The frame is node id, function 0x03, start register and count (both 16-bit big-endian), then
	 * the CRC.
	 */
	public ByteVector getByteVectorForRead(int nodeId, int startRegister, int numberRegister){
		
		ByteVector bv = new ByteVector();
		
		// Only the low 8 bits are sent, so node 257 goes out as 1.
		bv.addIntAsByte(nodeId & 0xff);
		bv.addIntAsByte(0x03);
		
		bv.addAll(GeneralUtils.convertIntAsInt16BE(startRegister));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(numberRegister));
		
		bv.addAll(ModbusCrc16.calculateCRC(bv.toArray(), 0, bv.size()));
		
		// Stale input is dropped when the request is built, so it must be built before it is
		// written and not after the reply has started.
		clearInputsBuffer();
		
		return bv;
	}
	
	/**
	 * The frame is node id, function 0x10, start register, register count, the byte count of the
	 * values, the values, then the CRC.
	 */
	public static ByteVector getByteVectorForWrite(int nodeId, int startRegister, int numberRegister, ByteVector values){
		
		ByteVector bv = new ByteVector();
		
		bv.addIntAsByte(nodeId & 0xff);
		bv.addIntAsByte(0x10);
		
		bv.addAll(GeneralUtils.convertIntAsInt16BE(startRegister));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(numberRegister));
		bv.addIntAsByte(values.size());
		bv.addAll(values);
		
		bv.addAll(ModbusCrc16.calculateCRC(bv.toArray(), 0, bv.size()));
		
		clearInputsBuffer();
		
		return bv;
	}
	
	/**
	 * Function 0x06 writes one 16-bit value into one register.
	 */
	public ByteVector getByteVectorForSingleWrite(int nodeId, int startRegister, int pin){
		
		ByteVector bv = new ByteVector();
		
		bv.addIntAsByte(nodeId & 0xff);
		bv.addIntAsByte(0x06);
		
		bv.addAll(GeneralUtils.convertIntAsInt16BE(startRegister));
		bv.addAll(GeneralUtils.convertIntAsInt16BE(pin));
		
		bv.addAll(ModbusCrc16.calculateCRC(bv.toArray(), 0, bv.size()));
		
		clearInputsBuffer();
		
		return bv;
	}
	
	public boolean isRunning(){
		return threadRunning;
	}
}
