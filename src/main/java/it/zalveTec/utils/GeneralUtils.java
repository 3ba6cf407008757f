package it.zalveTec.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Byte conversions for Modbus frames and small helpers for the windows.
 */
public class GeneralUtils {

	/**
	 * The low 16 bits of value, most significant byte first.
	 */
	public static byte[] convertIntAsInt16BE(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static int getUnsignedInt16BE(ByteVector bv, int offset) {
		return ((bv.get(offset) & 0xFF) << 8) | (bv.get(offset + 1) & 0xFF);
	}

	public static long getUnsignedInt32BE(ByteVector bv, int offset) {
		return ((long) getUnsignedInt16BE(bv, offset) << 16) | getUnsignedInt16BE(bv, offset + 2);
	}

	/**
	 * count floats of four bytes each from offset, least significant byte first.
	 */
	public static float[] getFloatsLE(ByteVector bv, int offset, int count) {
		ByteBuffer buffer = ByteBuffer.wrap(bv.toArray(offset, offset + 4 * count - 1)).order(ByteOrder.LITTLE_ENDIAN);
		float[] floats = new float[count];
		for (int i = 0; i < count; i++) {
			floats[i] = buffer.getFloat();
		}
		return floats;
	}

	public static byte[] convertFloatLE(float value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
	}

	public static boolean arrayEquals(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}

	/**
	 * Four binary digits for each hex digit, so "1F" gives "00011111".
	 */
	public static String hexToBinary(String hex) {
		StringBuilder binary = new StringBuilder();
		for (char digit : hex.toCharArray()) {
			String bits = Integer.toBinaryString(Character.digit(digit, 16));
			binary.append("0000".substring(bits.length())).append(bits);
		}
		return binary.toString();
	}

	/**
	 * Each value as an unsigned 32-bit number, most significant byte first.
	 */
	public static ByteVector getByteVectorFromLongList(List<Long> values) {
		ByteVector bv = new ByteVector();
		for (long value : values) {
			bv.addAll(ByteBuffer.allocate(4).putInt((int) value).array());
		}
		return bv;
	}

	public static void forceActive(Shell shell) {
		if (!shell.isDisposed()) {
			shell.forceActive();
		}
	}

	/**
	 * Draws a red frame around the text box while it holds more than maxLength characters.
	 */
	public static void drawRedBorderForTextLength(final Text text, final int maxLength) {
		drawRedBorder(text, new Condition() {
			public boolean isWrong(String value) {
				return value.length() > maxLength;
			}
		});
	}

	/**
	 * Draws a red frame around the text box while its text is not a float.
	 */
	public static void drawRedBorderForTextNotFloat(final Text text) {
		drawRedBorder(text, new Condition() {
			public boolean isWrong(String value) {
				try {
					Float.parseFloat(value);
					return false;
				} catch (NumberFormatException e) {
					return true;
				}
			}
		});
	}

	private interface Condition {
		boolean isWrong(String value);
	}

	private static void drawRedBorder(final Text text, final Condition condition) {
		text.getParent().addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (text.isDisposed() || !text.isVisible() || !condition.isWrong(text.getText())) {
					return;
				}
				Rectangle bounds = text.getBounds();
				e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_RED));
				e.gc.setLineWidth(2);
				e.gc.drawRectangle(bounds.x - 2, bounds.y - 2, bounds.width + 3, bounds.height + 3);
			}
		});
	}
}
