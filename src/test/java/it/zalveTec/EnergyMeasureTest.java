/*
 * Exercises the Energy tab (index 2) and the realtime measure tabs (3 to 6) by driving SWT widgets
 * directly. Tabs are selected, buttons pressed and table cells edited through synthetic events.
 * The table text is then compared with counters read straight from meter registers. Each energy
 * row takes 12 registers from 7500 and holds six 32-bit counters, which meterCounters turns into
 * the text the table should show. After each test tab 1 is selected again, which stops the measure
 * polling.
 */
package it.zalveTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.zalveTec.tabs.SetupTab;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/** The Energy tab's read, apply and reset, and the four realtime measure tabs. */
public class EnergyMeasureTest extends MeterTest {

	private static final String DONE = "Operation completed: Operation completed";

	@After
	public void leaveTheMeasureTabs() {
		// Selecting tab 1 stops the realtime polling, so the next test starts on a quiet
		// connection.
		selectTab(1);
	}

	private static void connect() throws Exception {
		assertEquals("Connection established: Connection established", Ui.connect(Ui.bean(2, "" + meter.tcpPort)));
	}

	/** Selects a tab as a click on it does; a warning it opens stays open for the test to answer. */
	private static void selectTab(int index) {
		Ui.later(() -> {
			TabFolder folder = Ui.field("tabFolder");
			// SWT's setSelection fires no event, so the Selection notification is sent by hand to
			// make the tab's listener run.
			folder.setSelection(index);
			folder.notifyListeners(SWT.Selection, new Event());
		});
		// The empty synchronous run returns only after the queued selection has been handled or
		// has opened its warning.
		Ui.run(() -> {
		});
	}

	private static Composite tabControl(int index) {
		TabFolder folder = Ui.field("tabFolder");
		return (Composite) folder.getItem(index).getControl();
	}

	private static Table table(int tab) {
		for (Control control : tabControl(tab).getChildren()) {
			if (control instanceof Table) {
				return (Table) control;
			}
		}
		throw new AssertionError("no table");
	}

	private static String cell(int tab, int row, int column) {
		return Ui.call(() -> table(tab).getItem(row).getText(column));
	}

	private static void pressEnergyButton(String text) {
		Ui.later(() -> {
			// The first child of the Energy tab is the button bar, and every child of it is cast
			// to Button.
			Composite buttons = (Composite) tabControl(2).getChildren()[0];
			for (Control control : buttons.getChildren()) {
				if (((Button) control).getText().equals(text)) {
					Ui.select(control);
				}
			}
		});
	}

	/** Clicks an energy cell, types the text and presses Return, as a user edits it. */
	private static void typeInCell(int row, int column, String value) {
		Ui.run(() -> {
			Table table = table(2);
			Rectangle bounds = table.getItem(row).getBounds(column);
			Event click = new Event();
			// A MouseDown at the cell's centre opens the editor, a Text child of the table, and
			// Return commits the typed value.
			click.x = bounds.x + bounds.width / 2;
			click.y = bounds.y + bounds.height / 2;
			table.notifyListeners(SWT.MouseDown, click);
			for (Control control : table.getChildren()) {
				if (control instanceof Text) {
					((Text) control).setText(value);
					Event enter = new Event();
					enter.detail = SWT.TRAVERSE_RETURN;
					control.notifyListeners(SWT.Traverse, enter);
				}
			}
		});
	}

	private static List<String> counters(int row) {
		List<String> values = new ArrayList<String>();
		for (int column = 1; column <= 6; column++) {
			values.add(cell(2, row, column));
		}
		return values;
	}

	private static List<String> meterCounters(int row) throws Exception {
		// Row r starts at register 7500 + 12r, so row 2 starts at 7524. Each pair of words is one
		// counter, high word first, widened to long so values above 2^31 - 1 stay positive.
		int[] words = meter.read(7500 + row * 12, 12);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < 12; i += 2) {
			values.add("" + (((long) words[i] << 16) | words[i + 1]));
		}
		return values;
	}

	@Test
	public void readShowsTheCountersAndTheScale() throws Exception {
		// With 3 in register 1128 the tab must show the 1 kWh unit. The 0 written at the end
		// restores the same start for later tests.
		meter.write(0, 1128, 3);
		connect();
		selectTab(2);
		pressEnergyButton("Read");
		assertEquals(DONE, Ui.answer(SWT.OK));
		// nine channels, then the three group totals
		for (int row = 0; row < 12; row++) {
			assertEquals(meterCounters(row), counters(row));
		}
		assertEquals("Unit: 1 kWh", Ui.call(() -> {
			for (Control control : tabControl(2).getChildren()) {
				if (control instanceof Label) {
					return ((Label) control).getText();
				}
			}
			return null;
		}));
		meter.write(0, 1128, 0);
	}

	@Test
	public void editedCellsAreAppliedInRuns() throws Exception {
		connect();
		selectTab(2);
		pressEnergyButton("Read");
		assertEquals(DONE, Ui.answer(SWT.OK));
		typeInCell(0, 1, "111");
		// 70000 needs more than one register. Row 0 columns 1 and 2 are neighbours, so both go out
		// in one write of 4 registers at 7500. Row 2 column 5 is counter 4 of row 2: 7500 + 24 + 8
		// = 7532, two registers.
		typeInCell(0, 2, "70000");
		typeInCell(2, 5, "333");
		// Text that is not a number is refused, and the cell keeps the value read from the meter.
		typeInCell(1, 1, "not a number");
		assertEquals("111", cell(2, 0, 1));
		// An accepted edit marks the cell red.
		assertTrue(isRed(0, 1));
		assertEquals(meterCounters(1).get(0), cell(2, 1, 1));
		int linesBefore = meter.lines.size();
		pressEnergyButton("Apply");
		assertEquals(DONE, Ui.answer(SWT.OK));
		assertEquals("111", meterCounters(0).get(0));
		assertEquals("70000", meterCounters(0).get(1));
		assertEquals("333", meterCounters(2).get(4));
		List<String> writes = new ArrayList<String>();
		for (String line : meter.linesSince(linesBefore)) {
			if (line.contains("function 16")) {
				writes.add(line);
			}
		}
		assertEquals(List.of("tcp: function 16 register 7500 count 4 -> ok", "tcp: function 16 register 7532 count 2 -> ok"), writes);
		assertEquals(0, meter.read(999, 1)[0]);
	}

	@Test
	public void applyWritesOnlyTheCellsEditedSinceTheLastWrite() throws Exception {
		connect();
		selectTab(2);
		pressEnergyButton("Read");
		assertEquals(DONE, Ui.answer(SWT.OK));
		typeInCell(0, 1, "5000");
		pressEnergyButton("Apply");
		assertEquals(DONE, Ui.answer(SWT.OK));
		assertEquals("5000", meterCounters(0).get(0));
		// Counter 1 is reset on the device between the two applies. If the first edit were still
		// pending, row 0 would return to 5000.
		assertEquals("Operation completed: Counters reset.", DeviceTest.resetCounters("Reset counter 1"));
		pressEnergyButton("Read");
		assertEquals(DONE, Ui.answer(SWT.OK));
		typeInCell(2, 1, "300");
		pressEnergyButton("Apply");
		assertEquals(DONE, Ui.answer(SWT.OK));
		assertEquals("0", meterCounters(0).get(0));
		assertEquals("300", meterCounters(2).get(0));
	}

	@Test
	public void resetZeroesEveryCounterAndReadsBack() throws Exception {
		connect();
		Ui.later(() -> Ui.menu("menu.readConfiguration"));
		assertEquals(DONE, Ui.answer(SWT.OK));
		// Reading the configuration first identifies the meter as NG9+.
		assertTrue(Ui.call(() -> ((SetupTab) Ui.field("viewSetupTab")).isNg9Plus()));
		selectTab(2);
		pressEnergyButton("Read");
		assertEquals(DONE, Ui.answer(SWT.OK));
		int linesBefore = meter.lines.size();
		// rows scrolled out of sight are reset as well
		Ui.run(() -> table(2).setTopIndex(1));
		assertEquals(1, (int) Ui.call(() -> table(2).getTopIndex()));
		pressEnergyButton("Reset");
		// the window answers while the counters are being written
		while (!meter.linesSince(linesBefore).contains("tcp: function 16 register 8100 count 22 -> ok")) {
			Thread.sleep(20);
		}
		Ui.run(() -> {
		});
		// Exactly one line during the whole reset may mention register 999.
		assertEquals(1, meter.linesSince(linesBefore).stream().filter(line -> line.contains("register 999")).count());
		assertEquals(DONE, Ui.answer(SWT.OK));
		assertArrayEquals(new int[108], meter.read(7500, 108));
		assertArrayEquals(new int[22], meter.read(8100, 22));
		// the counters are read back after the write, which takes the red marks off the cells
		long end = System.currentTimeMillis() + 10000;
		while (!meter.linesSince(linesBefore).contains("tcp: function 3 register 1128 count 1 -> ok")
				|| isRed(8, 6)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		for (int row = 0; row < 9; row++) {
			// Only the nine channel rows are compared.
			assertEquals(List.of("0", "0", "0", "0", "0", "0"), counters(row));
		}
	}

	private static boolean isRed(int row, int column) {
		// A cell counts as red when its foreground is the system red.
		return Ui.call(() -> table(2).getItem(row).getForeground(column).equals(Ui.display().getSystemColor(SWT.COLOR_RED)));
	}

	private static void waitForValue(int tab, int row, String expected) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Polls the value column every 200 ms for up to ten seconds, then asserts, so a timeout
		// reports the last value seen.
		while (!cell(tab, row, 2).equals(expected) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(expected, cell(tab, row, 2));
		// The header of column 1 shows when the table was last refreshed.
		assertTrue(Ui.call(() -> table(tab).getColumn(1).getText()).startsWith("Last update: "));
	}

	@Test
	public void measureTabsRefreshWhileSelected() throws Exception {
		selectTab(3);
		// Without a connection, selecting a measure tab only shows a warning.
		assertEquals("Warning: Open a connection to read realtime data.", Ui.answer(SWT.OK));
		connect();
		selectTab(3);
		waitForValue(3, 0, "1.2.5");
		// Measure values use a decimal comma.
		waitForValue(3, 2, "400,10");
		waitForValue(3, 15, "0,80");
		selectTab(4);
		waitForValue(4, 0, "1,500");
		waitForValue(4, 22, "0,900");
		// Energy counters show a dot before their last three digits, so the regex turns 1234567
		// into 1234.567. Longer values get no second dot.
		waitForValue(4, 23, meterCounters(0).get(0).replaceAll("(\\d)(\\d{3})$", "$1.$2"));
		selectTab(5);
		waitForValue(5, 0, "3,000");
		waitForValue(5, 40, meterCounters(5).get(5).replaceAll("(\\d)(\\d{3})$", "$1.$2"));
		selectTab(6);
		waitForValue(6, 0, "4,500");
		waitForValue(6, 23, meterCounters(6).get(0).replaceAll("(\\d)(\\d{3})$", "$1.$2"));

		// a device operation waits for the poll on the same connection
		Ui.later(() -> Ui.menu("menu.readConfiguration"));
		assertEquals(DONE, Ui.answer(SWT.OK));
		selectTab(1);
		// After leaving the measure tabs, 1.5 s lets a poll already under way finish. The next 2.5
		// s must then bring no new meter traffic.
		Thread.sleep(1500);
		int lines = meter.lines.size();
		Thread.sleep(2500);
		assertEquals(lines, meter.lines.size());
	}
}
