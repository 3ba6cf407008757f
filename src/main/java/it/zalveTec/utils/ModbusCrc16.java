package it.zalveTec.utils;

/**
 * CRC-16 of Modbus RTU frames (polynomial 0xA001 reflected, initial value 0xFFFF).
 */
public class ModbusCrc16 {

	/**
	 * Returns the CRC of length bytes from offset, low byte first as it goes on the wire.
	 */
	public static byte[] calculateCRC(byte[] data, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 1) != 0) {
					crc = (crc >>> 1) ^ 0xA001;
				} else {
					crc >>>= 1;
				}
			}
		}
		return new byte[] { (byte) (crc & 0xFF), (byte) (crc >>> 8) };
	}
}
