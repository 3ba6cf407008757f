/*
 * Stand-in for the nine-channel energy meter (and the GSM modem in front of it), for trying and
 * testing the configurator on a machine without the device. It is not the device's firmware: it
 * keeps 65,536 holding registers and answers Modbus functions 3, 6 and 16 for its node id, with
 * the few rules the configurator relies on (PIN lock at 999, counter reset at 9738, reboot at
 * 9739, model answers at 7700 and 65534).
 *
 * Start from the repository root:
 *   java stubs/MeterStandIn.java [--tcp 5020] [--rtu 5021] [--modem 5022] [--id 1] [--model NG9|NG9+|NG9-96]
 * --tcp   Modbus TCP (MBAP header) port
 * --rtu   Modbus RTU frames with CRC over a TCP port
 * --modem AT-command modem front; after ATDT<number> it passes RTU frames until "+++"
 * It listens on loopback only and prints one line per request.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class MeterStandIn {

	/** Silence that ends an RTU frame or a modem chunk, in milliseconds. */
	private static final int FRAME_GAP_MS = 40;
	private static final int PIN_REGISTER = 999;
	private static final int PIN_VALUE_REGISTER = 1127;
	private static final int RESET_COUNTERS_REGISTER = 9738;
	private static final int REBOOT_REGISTER = 9739;
	private static final int ENERGY_START = 7500;

	private final int[] registers = new int[65536];
	private final int nodeId;
	private final String model;
	private boolean unlocked = false;

	public MeterStandIn(int nodeId, String model) {
		this.nodeId = nodeId;
		this.model = model;
		fillStartingContents();
	}

	public static void main(String[] args) throws IOException {
		int tcp = 5020, rtu = 5021, modem = 5022, id = 1;
		String model = "NG9+";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--tcp": tcp = Integer.parseInt(args[i + 1]); break;
				case "--rtu": rtu = Integer.parseInt(args[i + 1]); break;
				case "--modem": modem = Integer.parseInt(args[i + 1]); break;
				case "--id": id = Integer.parseInt(args[i + 1]); break;
				case "--model": model = args[i + 1].toUpperCase(); break;
				default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (!model.equals("NG9") && !model.equals("NG9+") && !model.equals("NG9-96")) {
			throw new IllegalArgumentException("Model must be NG9, NG9+ or NG9-96");
		}
		MeterStandIn meter = new MeterStandIn(id, model);
		meter.listen(tcp, "tcp");
		meter.listen(rtu, "rtu");
		meter.listen(modem, "modem");
		System.out.println("Meter stand-in " + model + " node " + id + ": Modbus TCP " + tcp + ", RTU over TCP " + rtu + ", modem " + modem);
	}

	private void listen(int port, String kind) throws IOException {
		ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread session = new Thread(() -> serve(socket, kind));
					session.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.start();
	}

	private void serve(Socket socket, String kind) {
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			if (kind.equals("tcp")) {
				serveTcp(in, out);
			} else {
				serveRtu(s, in, out, kind.equals("modem"));
			}
		} catch (IOException e) {
			System.out.println(kind + ": connection ended (" + e.getMessage() + ")");
		}
	}

	/** Modbus TCP: 7-byte MBAP header (transaction, protocol, length, unit), then the PDU. */
	private void serveTcp(InputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] header = in.readNBytes(7);
			if (header.length < 7) {
				return;
			}
			int length = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
			byte[] pdu = in.readNBytes(length - 1);
			byte[] answer = handle(header[6] & 0xFF, pdu, "tcp");
			if (answer != null) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				frame.write(header, 0, 4);
				frame.write((answer.length + 1) >> 8);
				frame.write(answer.length + 1);
				frame.write(header[6]);
				frame.write(answer);
				out.write(frame.toByteArray());
				out.flush();
			}
		}
	}

	/**
	 * RTU framing: a frame ends with a short silence and carries a CRC. With the modem front the
	 * chunks are AT command lines until a call is connected, and "+++" goes back to command mode.
	 */
	private void serveRtu(Socket socket, InputStream in, OutputStream out, boolean modem) throws IOException {
		socket.setSoTimeout(FRAME_GAP_MS);
		boolean dataMode = !modem;
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		StringBuilder line = new StringBuilder();
		byte[] buffer = new byte[512];
		while (true) {
			try {
				int n = in.read(buffer);
				if (n < 0) {
					return;
				}
				chunk.write(buffer, 0, n);
				continue;
			} catch (SocketTimeoutException silence) {
				if (chunk.size() == 0) {
					continue;
				}
			}
			byte[] data = chunk.toByteArray();
			chunk.reset();
			String text = new String(data, StandardCharsets.ISO_8859_1);
			if (modem && text.equals("+++")) {
				System.out.println("modem: +++ -> command mode");
				dataMode = false;
				line.setLength(0);
				reply(out, "\r\nOK\r\n");
			} else if (dataMode) {
				byte[] answer = handleRtuFrame(data, modem ? "modem" : "rtu");
				if (answer != null) {
					out.write(answer);
					out.flush();
				}
			} else {
				line.append(text);
				int end;
				while ((end = line.indexOf("\r")) >= 0) {
					String command = line.substring(0, end).replaceAll("[^\\x20-\\x7E]", "").trim().toUpperCase();
					line.delete(0, end + 1);
					if (!command.isEmpty()) {
						dataMode = modemCommand(command, out);
					}
				}
			}
		}
	}

	/** Answers one AT command; returns true when a call is now connected. */
	private boolean modemCommand(String command, OutputStream out) throws IOException {
		String answer;
		boolean connected = false;
		if (command.startsWith("ATDT") || command.startsWith("ATD")) {
			answer = "\r\nCONNECT 9600\r\n";
			connected = true;
		} else if (command.startsWith("AT")) {
			answer = "\r\nOK\r\n";
		} else {
			answer = "\r\nERROR\r\n";
		}
		System.out.println("modem: " + command + " -> " + answer.trim());
		reply(out, answer);
		return connected;
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private byte[] handleRtuFrame(byte[] frame, String kind) {
		if (frame.length < 4) {
			System.out.println(kind + ": short frame ignored");
			return null;
		}
		int crc = crc16(frame, frame.length - 2);
		if ((frame[frame.length - 2] & 0xFF) != (crc & 0xFF) || (frame[frame.length - 1] & 0xFF) != (crc >> 8)) {
			System.out.println(kind + ": bad CRC, frame ignored");
			return null;
		}
		byte[] pdu = new byte[frame.length - 3];
		System.arraycopy(frame, 1, pdu, 0, pdu.length);
		byte[] answer = handle(frame[0] & 0xFF, pdu, kind);
		if (answer == null) {
			return null;
		}
		byte[] out = new byte[answer.length + 3];
		out[0] = frame[0];
		System.arraycopy(answer, 0, out, 1, answer.length);
		int answerCrc = crc16(out, out.length - 2);
		out[out.length - 2] = (byte) answerCrc;
		out[out.length - 1] = (byte) (answerCrc >> 8);
		return out;
	}

	static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}

	/** Answers one request PDU (function code first); null means no answer at all. */
	synchronized byte[] handle(int unit, byte[] pdu, String kind) {
		if (unit != nodeId || pdu.length < 1) {
			System.out.println(kind + ": request for node " + unit + " ignored");
			return null;
		}
		int function = pdu[0] & 0xFF;
		int address = pdu.length >= 3 ? word(pdu, 1) : 0;
		int value = pdu.length >= 5 ? word(pdu, 3) : 0;
		String request = kind + ": function " + function + " register " + address;
		byte[] answer;
		if (function == 3 && pdu.length == 5) {
			if (value < 1 || value > 125 || address + value > 65536) {
				answer = exception(function, 3);
			} else if (model.equals("NG9") && address <= 7700 && address + value > 7700) {
				System.out.println(request + " count " + value + " -> no answer (NG9 has no 7700)");
				return null;
			} else {
				answer = new byte[2 + 2 * value];
				answer[0] = 3;
				answer[1] = (byte) (2 * value);
				for (int i = 0; i < value; i++) {
					answer[2 + 2 * i] = (byte) (registers[address + i] >> 8);
					answer[3 + 2 * i] = (byte) registers[address + i];
				}
			}
			request += " count " + value;
		} else if (function == 6 && pdu.length == 5) {
			answer = write(address, new int[] { value }) ? pdu.clone() : exception(function, 4);
			request += " value " + value;
		} else if (function == 16 && pdu.length >= 6) {
			int byteCount = pdu[5] & 0xFF;
			if (value < 1 || byteCount != 2 * value || pdu.length != 6 + byteCount) {
				answer = exception(function, 3);
			} else {
				int[] values = new int[value];
				for (int i = 0; i < value; i++) {
					values[i] = word(pdu, 6 + 2 * i);
				}
				answer = write(address, values) ? new byte[] { 16, pdu[1], pdu[2], pdu[3], pdu[4] } : exception(function, 4);
			}
			request += " count " + value;
		} else {
			answer = exception(function, 1);
		}
		System.out.println(request + " -> " + ((answer[0] & 0x80) != 0 ? "exception " + answer[1] : "ok"));
		return answer;
	}

	/**
	 * Writing the PIN kept at 1127 to 999 unlocks writes, anything else locks them; while locked,
	 * writes to other registers are refused.
	 */
	private boolean write(int address, int[] values) {
		if (address + values.length > 65536) {
			return false;
		}
		for (int i = 0; i < values.length; i++) {
			int register = address + i;
			if (register != PIN_REGISTER && !unlocked) {
				return false;
			}
		}
		for (int i = 0; i < values.length; i++) {
			int register = address + i;
			registers[register] = values[i];
			if (register == PIN_REGISTER) {
				unlocked = values[i] == registers[PIN_VALUE_REGISTER];
			} else if (register == RESET_COUNTERS_REGISTER) {
				int first = values[i] == 9 ? 0 : values[i];
				int last = values[i] == 9 ? 8 : values[i];
				for (int channel = first; channel <= last && channel < 9; channel++) {
					for (int r = 0; r < 12; r++) {
						registers[ENERGY_START + channel * 12 + r] = 0;
					}
				}
			} else if (register == REBOOT_REGISTER && values[i] == 1) {
				System.out.println("reboot");
				unlocked = false;
				registers[PIN_REGISTER] = 0;
				registers[REBOOT_REGISTER] = 0;
			}
		}
		return true;
	}

	private static byte[] exception(int function, int code) {
		return new byte[] { (byte) (function | 0x80), (byte) code };
	}

	private static int word(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	/** Bytes in the order they travel, two to a register. */
	private void putBytes(int register, byte[] bytes) {
		for (int i = 0; i + 1 < bytes.length; i += 2) {
			registers[register + i / 2] = ((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF);
		}
	}

	/** Floats as the configurator reads them: little-endian, two registers each. */
	private void putFloat(int register, float value) {
		putBytes(register, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array());
	}

	/** Unsigned 32-bit counters, most significant word first. */
	private void putCounter(int register, long value) {
		registers[register] = (int) (value >> 16) & 0xFFFF;
		registers[register + 1] = (int) value & 0xFFFF;
	}

	/** Text with each pair of characters swapped, padded with spaces, as names and the ID travel. */
	private void putText(int register, String text, int length) {
		StringBuilder padded = new StringBuilder(text);
		while (padded.length() < length) {
			padded.append(' ');
		}
		for (int i = 0; i < length; i += 2) {
			registers[register + i / 2] = (padded.charAt(i + 1) << 8) | padded.charAt(i);
		}
	}

	private void fillStartingContents() {
		// configuration words 1100-1129: time zone, daylight saving, time format, power factor
		// mode, configuration type, nine sensor types, nine voltages, modbus address, speed,
		// parity, stop bits, PIN, energy scale, power measure
		int[] words = { 0, 1, 0, 0, 0, 4, 4, 4, 5, 5, 5, 12, 12, 12, 0, 1, 2, 0, 1, 2, 0, 1, 2, nodeId, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(words, 0, registers, 1100, words.length);
		for (int channel = 0; channel < 9; channel++) {
			putText(1130 + channel * 4, "CH" + (channel + 1), 8);
		}
		putFloat(1200, 230.0f);
		for (int channel = 0; channel < 9; channel++) {
			putFloat(1202 + channel * 2, 1.0f);
			putFloat(1220 + channel * 2, 0.0f);
			putFloat(1238 + channel * 2, 1.0f);
		}
		putText(1344, "NG0123456789ABCD", 16);
		putBytes(1352, new byte[] { 0x12, 0x05, 0x11, 0x03 });
		// model registers: 7700 answers on NG9+ and NG9-96, 65534 tells them apart
		registers[7700] = 1;
		registers[65534] = model.equals("NG9-96") ? 0x0004 : 0x0001;

		// voltages, currents and powers per channel, totals per group of three
		float[] lineVoltages = { 400.1f, 399.8f, 401.2f, 230.4f, 231.0f, 229.7f };
		for (int i = 0; i < lineVoltages.length; i++) {
			putFloat(7000 + i * 2, lineVoltages[i]);
		}
		for (int channel = 0; channel < 9; channel++) {
			float current = 1.5f + channel * 0.5f;
			float apparent = 230.0f * current;
			putFloat(7012 + channel * 2, current);
			putFloat(7200 + channel * 2, current * 1.2f);
			putFloat(7030 + channel * 2, apparent);
			putFloat(7048 + channel * 2, apparent * 0.9f);
			putFloat(7066 + channel * 2, apparent * 0.436f);
			putFloat(7084 + channel * 2, 0.9f);
			for (int counter = 0; counter < 6; counter++) {
				putCounter(ENERGY_START + channel * 12 + counter * 2, (channel + 1) * 10000L + counter * 1000L + 123);
			}
		}
		putFloat(7102, 400.4f);
		putFloat(7104, 230.4f);
		for (int group = 0; group < 3; group++) {
			float current = 3 * (1.5f + (group * 3 + 1) * 0.5f);
			putFloat(7106 + group * 2, current);
			putFloat(7112 + group * 2, 230.0f * current);
			putFloat(7118 + group * 2, 230.0f * current * 0.9f);
			putFloat(7124 + group * 2, 230.0f * current * 0.436f);
			putFloat(7130 + group * 2, 0.9f);
			for (int counter = 0; counter < 6; counter++) {
				long sum = 0;
				for (int channel = group * 3; channel < group * 3 + 3; channel++) {
					sum += (channel + 1) * 10000L + counter * 1000L + 123;
				}
				putCounter(7608 + group * 12 + counter * 2, sum);
			}
		}
		float[] others = { 50.0f, 35.5f, 3.3f, 3.0f, 1.2f, 0.8f };
		for (int i = 0; i < others.length; i++) {
			putFloat(7136 + i * 2, others[i]);
		}
		for (int i = 0; i < 22; i++) {
			registers[8100 + i] = 100 + i;
		}
	}
}
