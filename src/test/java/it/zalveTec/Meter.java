package it.zalveTec;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The meter stand-in of stubs/ started as its own process on free loopback ports, the socat ptys
 * joined to it, and a small Modbus TCP client to look at its registers.
 */
public class Meter implements AutoCloseable {

	public final int tcpPort;
	public final int rtuPort;
	public final int modemPort;
	private final Process process;
	private final List<Process> ptys = new ArrayList<Process>();
	/** What the stand-in printed, one line per request. */
	public final List<String> lines = java.util.Collections.synchronizedList(new ArrayList<String>());

	public Meter(String model) throws Exception {
		tcpPort = freePort();
		rtuPort = freePort();
		modemPort = freePort();
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MeterStandIn.java",
				"--tcp", "" + tcpPort, "--rtu", "" + rtuPort, "--modem", "" + modemPort, "--id", "1", "--model", model)
				.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.startsWith("Meter stand-in")) {
			throw new IllegalStateException("stand-in did not start: " + line);
		}
		Thread drain = new Thread(() -> {
			try {
				String next;
				while ((next = out.readLine()) != null) {
					lines.add(next);
					System.out.println("[meter] " + next);
				}
			} catch (IOException e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** A copy of the lines printed from the given index on, taken while none is being added. */
	public List<String> linesSince(int index) {
		synchronized (lines) {
			return new ArrayList<String>(lines.subList(index, lines.size()));
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** A pty made by socat and joined to the given TCP port of the stand-in; returns its path. */
	public String pty(int port) throws Exception {
		File link = new File("/tmp/ng9test-" + port);
		link.delete();
		ptys.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + port)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		for (int i = 0; i < 50 && !link.exists(); i++) {
			Thread.sleep(100);
		}
		return link.getPath();
	}

	/** Reads holding registers through Modbus TCP. */
	public int[] read(int start, int count) throws IOException {
		byte[] answer = request(ByteBuffer.allocate(5).put((byte) 3).putShort((short) start).putShort((short) count).array());
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = ((answer[2 + 2 * i] & 0xFF) << 8) | (answer[3 + 2 * i] & 0xFF);
		}
		return values;
	}

	/** Writes registers after unlocking with the given PIN, then locks again. */
	public void write(int pin, int start, int... values) throws IOException {
		request(ByteBuffer.allocate(5).put((byte) 6).putShort((short) 999).putShort((short) pin).array());
		ByteBuffer pdu = ByteBuffer.allocate(6 + 2 * values.length).put((byte) 16).putShort((short) start)
				.putShort((short) values.length).put((byte) (2 * values.length));
		for (int value : values) {
			pdu.putShort((short) value);
		}
		byte[] answer = request(pdu.array());
		if ((answer[0] & 0x80) != 0) {
			throw new IOException("write refused");
		}
		request(ByteBuffer.allocate(5).put((byte) 6).putShort((short) 999).putShort((short) 0).array());
	}

	private byte[] request(byte[] pdu) throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), tcpPort)) {
			socket.setSoTimeout(3000);
			OutputStream out = socket.getOutputStream();
			out.write(ByteBuffer.allocate(7 + pdu.length).putShort((short) 9).putShort((short) 0)
					.putShort((short) (pdu.length + 1)).put((byte) 1).put(pdu).array());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[7];
			in.readFully(header);
			byte[] answer = new byte[(((header[4] & 0xFF) << 8) | (header[5] & 0xFF)) - 1];
			in.readFully(answer);
			return answer;
		}
	}

	@Override
	public void close() {
		for (Process pty : ptys) {
			pty.destroy();
		}
		process.destroy();
	}
}
