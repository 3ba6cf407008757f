/*
 * Checks the Device menu and the connector's frame checks against the meter from MeterTest. Each
 * test starts from a new setup, already connected over Modbus TCP. Configurations built by sample
 * are loaded into the setup tab, sent to the device, and compared through deviceValues with what
 * is read back. Meanwhile meter.read looks at the device registers directly, to show what a
 * command changed or left alone. Some tests close the default connection and open their own Meter
 * of another model. resetCounters is static because EnergyMeasureTest calls it too.
 */
package it.zalveTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.zalveTec.bean.ChannelBean;
import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.bean.MeterConfigurationBean;
import it.zalveTec.bean.SetupBean;
import it.zalveTec.connectors.GeneralConnector;
import it.zalveTec.tabs.SetupTab;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ModbusCrc16;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

/** Device menu: send and read configuration, reset counters, remote reboot. */
public class DeviceTest extends MeterTest {

	private static final String DONE = "Operation completed: Operation completed";

	@Before
	public void connect() throws Exception {
		Ui.run(() -> Ui.menu("menu.new"));
		assertEquals("Connection established: Connection established", Ui.connect(Ui.bean(2, "" + meter.tcpPort)));
	}

	private static SetupTab setupTab() {
		return Ui.field("viewSetupTab");
	}

	/** A configuration unlike the stand-in's starting one, for the given device option. */
	static SetupBean sample(int option) {
		SetupBean bean = SetupBean.getDefaultBean();
		bean.setTimeZone(2);
		bean.setDayLightSaving(1);
		bean.setTimeFormat(1);
		bean.setFactorPowerMode(1);
		bean.setVoltageConstant(231.5f);
		bean.setModbusAddress(17);
		bean.setModbusSpeed(2);
		bean.setModbusParity(2);
		bean.setStopBits(1);
		bean.setEnergyScale(2);
		bean.setPowerMeasure(1);
		bean.setOptionCode(option);
		// Version 1 configuration with nine channels: the first three of type 5 and the rest of
		// type 37, voltages cycling 1, 2, 0 (L2, L3, L1), and kta rising from 2.5 to 10.5.
		MeterConfigurationBean configuration = new MeterConfigurationBean(1);
		for (int i = 0; i < 9; i++) {
			ChannelBean channel = new ChannelBean();
			// Channel 5 holds a space, and channel 9 has exactly eight letters, the longest name
			// the setup tab accepts.
			channel.setName(i == 4 ? "PUMP 5" : i == 8 ? "ABCDEFGH" : "C" + (i + 1));
			channel.setType(i < 3 ? 5 : 37);
			channel.setVoltage((i + 1) % 3);
			channel.setKta(2.5f + i);
			// Offset and pulse weight are only set from option 2 on, so for option 1 they stay 0
			// and must read back as 0.
			if (option >= 2) {
				channel.setOffset(0.25f * i);
				channel.setPulseWeight(1.5f + i);
			}
			configuration.getChannels().add(channel);
		}
		bean.setMeterConfiguration(configuration);
		return bean;
	}

	/** Every value that travels to the device and back, as text. */
	static String deviceValues(SetupBean bean) {
		StringBuilder text = new StringBuilder();
		// The option code, the ID and the firmware version are left out of this string; the tests
		// check them separately.
		text.append(bean.getTimeZone()).append(bean.getDayLightSaving()).append(bean.getTimeFormat())
				.append(bean.getFactorPowerMode()).append(' ').append(bean.getVoltageConstant()).append(' ')
				.append(bean.getModbusAddress()).append(bean.getModbusSpeed()).append(bean.getModbusParity())
				.append(bean.getStopBits()).append(bean.getEnergyScale()).append(bean.getProtectionPin())
				.append(bean.getPowerMeasure()).append(' ').append(bean.getMeterConfiguration().getConfigurationType());
		for (ChannelBean channel : bean.getMeterConfiguration().getChannels()) {
			text.append(" [").append(channel.getName()).append(',').append(channel.getType()).append(',')
					.append(channel.getVoltage()).append(',').append(channel.getKta()).append(',')
					.append(channel.getOffset()).append(',').append(channel.getPulseWeight()).append(']');
		}
		return text.toString();
	}

	private void sendThenReadBack(Meter device, int option) throws Exception {
		SetupBean sent = sample(option);
		// Ui.run waits until the tab holds the sample, so the send that follows reads it.
		Ui.run(() -> setupTab().setSetupBean(sent));
		Ui.later(() -> Ui.menu("menu.sendConfiguration"));
		assertEquals("Warning: Send the configuration to the instrument?", Ui.answer(SWT.YES));
		assertEquals(DONE, Ui.answer(SWT.OK));
		// Checks that the Modbus address 17 from sample reached register 1123 on the device
		// itself, not just the application's copy.
		assertEquals(17, device.read(1123, 1)[0]);
		assertEquals(0, device.read(999, 1)[0]);

		// menu.new clears the tab, so every value compared next has to come back from the device.
		Ui.run(() -> Ui.menu("menu.new"));
		Ui.later(() -> Ui.menu("menu.readConfiguration"));
		assertEquals(DONE, Ui.answer(SWT.OK));
		SetupBean read = Ui.call(() -> setupTab().getSetupBeanForSaving(false));
		assertEquals(deviceValues(sent), deviceValues(read));
		// The firmware version is whatever the device reports; it is not part of the sample.
		assertEquals("1.2.5 - 1.1.3", read.getFwVersion());
		assertEquals(option, read.getOptionCode());
	}

	@Test
	public void sendThenReadBackOnNg9Plus() throws Exception {
		sendThenReadBack(meter, 2);
		// The float at register 1220 + 18 + 16 must be the ninth channel's pulse weight, 1.5 + 8 =
		// 9.5. Comparing raw bits demands an exact match.
		assertEquals(Float.floatToIntBits(1.5f + 8), Float.floatToIntBits(readFloatLE(1220 + 18 + 16)));
	}

	@Test
	public void sendWithoutTheFourthBlockOnNg9() throws Exception {
		// The default connection is closed first, so only the NG9 instance takes part in this
		// test.
		Ui.toggleConnection();
		try (Meter ng9 = new Meter("NG9")) {
			// The 36 registers from 1220 are saved here to prove that an option-1 send leaves them
			// untouched.
			int[] before = ng9.read(1220, 36);
			assertEquals("Connection established: Connection established", Ui.connect(Ui.bean(2, "" + ng9.tcpPort)));
			sendThenReadBack(ng9, 1);
			assertArrayEquals(before, ng9.read(1220, 36));
			Ui.toggleConnection();
		}
	}

	private float readFloatLE(int register) throws Exception {
		int[] words = meter.read(register, 2);
		// The registers hold the little-endian float's bytes in wire order, high byte of each word
		// first, and they are put back with byte 0 lowest. Example: 9.5f is 0x41180000, stored as
		// bytes 00 00 18 41, so words[0] = 0x0000 and words[1] = 0x1841, which rebuilds
		// 0x41180000.
		int bits = ((words[1] & 0xFF) << 24) | ((words[1] >> 8) << 16) | ((words[0] & 0xFF) << 8) | (words[0] >> 8);
		return Float.intBitsToFloat(bits);
	}

	@Test
	public void eachModelIsDetected() throws Exception {
		Ui.toggleConnection();
		String[] models = { "NG9", "NG9+", "NG9-96" };
		for (int i = 0; i < models.length; i++) {
			try (Meter other = new Meter(models[i])) {
				// Uses RTU over TCP on each model's own meter. The option codes 1, 2 and 3 must
				// match NG9, NG9+ and NG9-96 in that order.
				assertEquals("Connection established: Connection established", Ui.connect(Ui.bean(3, "" + other.rtuPort)));
				Ui.later(() -> Ui.menu("menu.readConfiguration"));
				assertEquals(DONE, Ui.answer(SWT.OK));
				assertEquals(models[i], i + 1, (int) Ui.call(() -> setupTab().getSetupBeanForSaving(false).getOptionCode()));
				assertEquals("NG0123456789ABCD", Ui.call(() -> setupTab().getSetupBeanForSaving(false).getId()));
				// The connection is closed while the meter still runs, before try-with-resources
				// shuts the meter down.
				assertEquals("Connection closed: Connection closed", Ui.toggleConnection());
			}
		}
	}

	/** Opens Device > Reset registers and presses the button with the given text. */
	static String resetCounters(String button) throws Exception {
		Ui.run(() -> Ui.menu("menu.resetRegisters"));
		// Finds the window by its title among the main shell's children and presses the button
		// with matching text. Every child is cast to Button, so the window must hold only buttons.
		Ui.later(() -> {
			for (Shell shell : Ng9Configurator.shell.getShells()) {
				if (shell.getText().equals("Reset registers")) {
					for (Control control : shell.getChildren()) {
						if (((Button) control).getText().equals(button)) {
							Ui.select(control);
						}
					}
				}
			}
		});
		// The first OK confirms the reset; the second answer is the outcome, which is returned to
		// the caller.
		assertEquals("Warning: Reset the chosen counters?", Ui.answer(SWT.OK));
		String result = Ui.answer(SWT.OK);
		// All child shells are closed, so the next call finds only the window it opens.
		Ui.run(() -> {
			for (Shell shell : Ng9Configurator.shell.getShells()) {
				shell.close();
			}
		});
		return result;
	}

	@Test
	public void resetOneCounterThenAll() throws Exception {
		assertEquals("Operation completed: Counters reset.", resetCounters("Reset counter 4"));
		// Counter 4 is row 3, so registers 7500 + 3 * 12 = 7536 to 7547 must be zero. Register
		// 7549 lies in the next row and keeps its value.
		assertArrayEquals(new int[12], meter.read(7536, 12));
		assertNotEquals(0, meter.read(7549, 1)[0]);
		assertEquals("Operation completed: Counters reset.", resetCounters("Reset all counters"));
		// 108 registers are the nine rows of twelve.
		assertArrayEquals(new int[108], meter.read(7500, 108));
	}

	@Test
	public void remoteReboot() throws Exception {
		Ui.later(() -> Ui.menu("menu.remoteReboot"));
		assertEquals("Warning: Reboot the instrument?", Ui.answer(SWT.OK));
		assertEquals("Operation completed: The instrument is rebooting.", Ui.answer(SWT.OK));
		// The meter logs every command it receives, so a reboot must appear in that log.
		assertTrue(meter.lines.contains("reboot"));
		// the wait popup's seconds counter ends with the popup
		Thread.sleep(1500);
		// No thread whose class is nested in Ng9Configurator may survive the popup.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertTrue(thread.toString(), !thread.getClass().getName().startsWith("it.zalveTec.Ng9Configurator$"));
		}
	}

	@Test
	public void aWrongPinIsReported() throws Exception {
		CommunicationBean wrongPin = Ui.bean(2, "" + meter.tcpPort);
		// The communication settings carry a PIN the device rejects, so each protected operation
		// below is refused.
		wrongPin.setPin(4321);
		Ui.communication(wrongPin);
		// Snapshots taken before each refused command show that nothing was written.
		int[] counters = meter.read(7500, 12);
		assertEquals("Warning: Wrong PIN.", resetCounters("Reset counter 1"));
		assertArrayEquals(counters, meter.read(7500, 12));
		Ui.later(() -> Ui.menu("menu.remoteReboot"));
		// This first answer is the reboot confirmation.
		Ui.answer(SWT.OK);
		assertEquals("Warning: Wrong PIN.", Ui.answer(SWT.OK));
		int[] configuration = meter.read(1100, 66);
		SetupBean other = sample(2);
		// Address 99 makes this configuration differ, so any write would show up in the 66
		// registers from 1100.
		other.setModbusAddress(99);
		Ui.run(() -> setupTab().setSetupBean(other));
		Ui.later(() -> Ui.menu("menu.sendConfiguration"));
		Ui.answer(SWT.YES);
		assertEquals("Warning: Wrong PIN.", Ui.answer(SWT.OK));
		assertArrayEquals(configuration, meter.read(1100, 66));
	}

	@Test
	public void operationsCheckConnectionNodeAndTimeout() throws Exception {
		String[] menus = { "menu.sendConfiguration", "menu.readConfiguration", "menu.remoteReboot" };
		CommunicationBean bean = Ui.bean(2, "" + meter.tcpPort);
		for (String menu : menus) {
			// Node ids 0 and 256 lie just outside 1 to 255. After them, each menu must also reject
			// a timeout of 0 even with a valid node.
			bean.setNodeId(0);
			bean.setTimeout(1000);
			Ui.communication(bean);
			Ui.later(() -> Ui.menu(menu));
			assertEquals(menu, "Warning: The node address must be between 1 and 255.", Ui.answer(SWT.OK));
			bean.setNodeId(256);
			Ui.communication(bean);
			Ui.later(() -> Ui.menu(menu));
			assertEquals(menu, "Warning: The node address must be between 1 and 255.", Ui.answer(SWT.OK));
			bean.setNodeId(1);
			bean.setTimeout(0);
			Ui.communication(bean);
			Ui.later(() -> Ui.menu(menu));
			assertEquals(menu, "Warning: The timeout must be greater than 0.", Ui.answer(SWT.OK));
		}
		// Once disconnected, every menu must ask for a connection first.
		Ui.toggleConnection();
		for (String menu : menus) {
			Ui.later(() -> Ui.menu(menu));
			assertEquals(menu, "Warning: Open a connection before doing this operation.", Ui.answer(SWT.OK));
		}
	}

	@Test
	public void setupTabRefusesBrokenValues() throws Exception {
		// Each case holds the field, the value and the expected warning. The name cases edit
		// channel 2, which is index 1.
		String[][] cases = { { "name", "ABCDEFGHI", "Warning: Name longer than 8 characters for channel 2" },
				{ "name", "pump_1", "Warning: Invalid character in the name of channel 2" },
				{ "address", "0", "Warning: The Modbus address must be between 1 and 247." },
				{ "address", "248", "Warning: The Modbus address must be between 1 and 247." },
				{ "pin", "65536", "Warning: The protection PIN must be a number up to 65535." } };
		for (String[] broken : cases) {
			SetupBean bean = sample(1);
			if (broken[0].equals("name")) {
				bean.getMeterConfiguration().getChannels().get(1).setName(broken[1]);
			} else if (broken[0].equals("address")) {
				bean.setModbusAddress(Integer.parseInt(broken[1]));
			} else {
				bean.setProtectionPin(Integer.parseInt(broken[1]));
			}
			Ui.run(() -> setupTab().setSetupBean(bean));
			// With true, getSetupBeanForSaving validates the tab: it returns null and shows the
			// warning, which is answered next.
			assertNull(Ui.call(() -> setupTab().getSetupBeanForSaving(true)));
			assertEquals(broken[2], Ui.answer(SWT.OK));
		}
		SetupBean lower = sample(1);
		// A lowercase name is not refused; saving turns it into capitals.
		lower.getMeterConfiguration().getChannels().get(0).setName("pump 1");
		Ui.run(() -> setupTab().setSetupBean(lower));
		assertEquals("PUMP 1", Ui.call(() -> setupTab().getSetupBeanForSaving(true)).getMeterConfiguration().getChannels().get(0).getName());
	}

	/**
	 * Appends the Modbus CRC, low byte first, so the result is a valid RTU frame.
	 */
	private static ByteVector withCrc(int... bytes) {
		ByteVector frame = new ByteVector();
		for (int b : bytes) {
			frame.addIntAsByte(b);
		}
		frame.addAll(ModbusCrc16.calculateCRC(frame.toArray(), 0, frame.size()));
		return frame;
	}

	/**
	 * The same bytes without a CRC, for Modbus TCP frames, which carry none.
	 */
	private static ByteVector bytes(int... bytes) {
		ByteVector frame = new ByteVector();
		for (int b : bytes) {
			frame.addIntAsByte(b);
		}
		return frame;
	}

	@Test
	public void checkResponseOfRtuAndTcpFrames() throws Exception {
		GeneralConnector tcp = Ui.field("generalConnectorObj");
		// A Modbus TCP reply: transaction 1, protocol 0, length 7 (unit, function, byte count and
		// four data bytes), unit 1, function 3 and two registers.
		assertNull(tcp.checkResponse(bytes(0, 1, 0, 0, 0, 7, 1, 3, 4, 0, 1, 0, 2), 3, 7700, tcp.getLength(2), "t", 1));
		assertTrue(tcp.checkResponse(new ByteVector(), 3, 0, 13, "t", 1).contains("empty response"));
		// 0x83 is function 3 with the exception bit set, followed by exception code 2.
		assertTrue(tcp.checkResponse(bytes(0, 1, 0, 0, 0, 3, 1, 0x83, 2), 3, 0, 13, "t", 1).contains("exception"));
		assertTrue(tcp.checkResponse(bytes(0, 1, 0, 0, 0, 7, 2, 3, 4, 0, 1, 0, 2), 3, 0, 13, "t", 1).contains("wrong deviceId"));
		// This header claims 9 bytes after the length field, but only 7 follow. The next frame
		// stops inside the header.
		assertTrue(tcp.checkResponse(bytes(0, 1, 0, 0, 0, 9, 1, 3, 4, 0, 1, 0, 2), 3, 0, 13, "t", 1).contains("wrong response size"));
		assertTrue(tcp.checkResponse(bytes(0, 1, 0, 0, 0), 3, 0, 13, "t", 1).contains("wrong response size"));
		// The TCP connection is closed so that an RTU-over-TCP connection can supply an RTU
		// connector.
		Ui.toggleConnection();

		assertEquals("Connection established: Connection established", Ui.connect(Ui.bean(3, "" + meter.rtuPort)));
		GeneralConnector rtu = Ui.field("generalConnectorObj");
		int length = rtu.getLength(2);
		assertNull(rtu.checkResponse(withCrc(1, 3, 4, 0, 1, 0, 2), 3, 7700, length, "r", 1));
		assertTrue(rtu.checkResponse(new ByteVector(), 3, 0, length, "r", 1).contains("empty response"));
		assertTrue(rtu.checkResponse(withCrc(1, 0x83, 2), 3, 0, length, "r", 1).contains("exception"));
		// A byte count of 2 with one register is shorter than the length expected for two
		// registers.
		assertTrue(rtu.checkResponse(withCrc(1, 3, 2, 0, 1), 3, 0, length, "r", 1).contains("wrong response size"));
		assertTrue(rtu.checkResponse(withCrc(2, 3, 4, 0, 1, 0, 2), 3, 0, length, "r", 1).contains("wrong deviceId"));
		assertTrue(rtu.checkResponse(withCrc(1, 4, 4, 0, 1, 0, 2), 3, 0, length, "r", 1).contains("wrong function"));
		// In this nine-byte frame, index 8 is the CRC's high byte. Flipping its lowest bit keeps
		// the data intact but makes the CRC wrong.
		ByteVector broken = withCrc(1, 3, 4, 0, 1, 0, 2);
		broken.set((byte) (broken.get(8) ^ 1), 8);
		assertTrue(rtu.checkResponse(broken, 3, 0, length, "r", 1).contains("wrong CRC"));
	}

	@Test
	public void setupBeanByteLayoutBothWays() {
		SetupBean bean = sample(2);
		ByteVector configuration = SetupBean.convertBeanToByteVector(bean);
		// An option-2 bean takes 204 bytes, and byte 47 holds the Modbus address 17.
		assertEquals(204, configuration.size());
		assertEquals(17, configuration.get(47));
		// "PUMP 5" is written with each pair swapped and padded with spaces
		assertEquals("UPPM5   ", new String(configuration.toArray(60 + 32, 60 + 39)));
		ByteVector constants = SetupBean.convertConstantBeanToByteVector(bean);
		assertEquals(40, constants.size());

		// Builds a read image in the order convertByteVectorToBean expects: the first part of the
		// configuration, then 40 constant bytes, a 16-byte ID, four firmware bytes and the rest of
		// the configuration.
		ByteVector read = new ByteVector();
		read.addAll(configuration.subVector(0, 131));
		read.addAll(constants);
		read.addAll("ID0123456789ABCD".getBytes());
		read.addAll(new byte[] { 0x21, 0x07, 0x10, 0x00 });
		read.addAll(configuration.subVector(132));
		SetupBean back = SetupBean.convertByteVectorToBean(read);
		assertEquals(deviceValues(bean), deviceValues(back));
		// The ID comes back with each pair of bytes swapped.
		assertEquals("DI1032547698BADC", back.getId());
		assertEquals("2.1.7 - 1.0.0", back.getFwVersion());

		List<Float> noOffsets = new ArrayList<Float>();
		// An image cut short, without its final bytes, must leave every channel offset at 0.
		SetupBean ng9 = SetupBean.convertByteVectorToBean(read.subVector(0, 191));
		for (ChannelBean channel : ng9.getMeterConfiguration().getChannels()) {
			noOffsets.add(channel.getOffset());
		}
		assertEquals(List.of(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f), noOffsets);
	}
}
