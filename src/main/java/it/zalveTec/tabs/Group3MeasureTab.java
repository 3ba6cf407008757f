/*
 * Shows one tab of live electrical measures for lines L7 to L9 and their totals, backed by a fixed
 * list of register-addressed beans. The list order, the register blocks offered for reading and
 * the byte offsets used by the parser must all match: the bean at position n takes its value from
 * the 4-byte slot starting at byte 4n. The parser fills the beans in the calling thread, then
 * hands the table refresh and a last-update timestamp to the SWT UI thread.
 */
package it.zalveTec.tabs;

import it.zalveTec.bean.MeasureBean;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.widgets.TabFolder;

public class Group3MeasureTab extends MeasureTab {

	public Group3MeasureTab(TabFolder tabFolder) {
		super(tabFolder, ConnectionsManager.getString("tab.group3"));
	}

	@Override
	public void createDefaultMeasureList() {
		// Each bean's position in this list is its slot in the parsed buffer. The first 23 entries
		// are float measures; every entry from index 23 on is an energy counter read as an
		// integer.
		measureList = new ArrayList<MeasureBean>();
		// Addresses step by 2 because each value spans two registers: the block read at 7024 with
		// count 6 covers 7024, 7026 and 7028.
		measureList.add(new MeasureBean(7024, ConnectionsManager
				.getString("ng9.instantCurrentL7"), "0.0", "A"));
		measureList.add(new MeasureBean(7026, ConnectionsManager
				.getString("ng9.instantCurrentL8"), "0.0", "A"));
		measureList.add(new MeasureBean(7028, ConnectionsManager
				.getString("ng9.instantCurrentL9"), "0.0", "A"));

		measureList.add(new MeasureBean(7212, ConnectionsManager
				.getString("ng9.maxCurrentL7"), "0.0", "A"));
		measureList.add(new MeasureBean(7214, ConnectionsManager
				.getString("ng9.maxCurrentL8"), "0.0", "A"));
		measureList.add(new MeasureBean(7216, ConnectionsManager
				.getString("ng9.maxCurrentL9"), "0.0", "A"));

		measureList.add(new MeasureBean(7042, ConnectionsManager
				.getString("ng9.apparentPowerL7"), "0.0", "VA"));
		measureList.add(new MeasureBean(7044, ConnectionsManager
				.getString("ng9.apparentPowerL8"), "0.0", "VA"));
		measureList.add(new MeasureBean(7046, ConnectionsManager
				.getString("ng9.apparentPowerL9"), "0.0", "VA"));

		measureList.add(new MeasureBean(7060, ConnectionsManager
				.getString("ng9.activePowerL7"), "0.0", "W"));
		measureList.add(new MeasureBean(7062, ConnectionsManager
				.getString("ng9.activePowerL8"), "0.0", "W"));
		measureList.add(new MeasureBean(7064, ConnectionsManager
				.getString("ng9.activePowerL9"), "0.0", "W"));

		measureList.add(new MeasureBean(7078, ConnectionsManager
				.getString("ng9.reactivePowerL7"), "0.0", "VAr"));
		measureList.add(new MeasureBean(7080, ConnectionsManager
				.getString("ng9.reactivePowerL8"), "0.0", "VAr"));
		measureList.add(new MeasureBean(7082, ConnectionsManager
				.getString("ng9.reactivePowerL9"), "0.0", "VAr"));

		// Power factor has an empty unit, which formatValueForMeasure groups with amperes to show
		// three decimals.
		measureList.add(new MeasureBean(7096, ConnectionsManager
				.getString("ng9.powerFactorL7"), "0.0", ""));
		measureList.add(new MeasureBean(7098, ConnectionsManager
				.getString("ng9.powerFactorL8"), "0.0", ""));
		measureList.add(new MeasureBean(7100, ConnectionsManager
				.getString("ng9.powerFactorL9"), "0.0", ""));

		measureList.add(new MeasureBean(7110, ConnectionsManager
				.getString("ng9.equivalentCurrentL789"), "0.0", "A"));
		measureList.add(new MeasureBean(7116, ConnectionsManager
				.getString("ng9.apparentPowerL789"), "0.0", "VA"));
		measureList.add(new MeasureBean(7122, ConnectionsManager
				.getString("ng9.activePowerL789"), "0.0", "W"));
		measureList.add(new MeasureBean(7128, ConnectionsManager
				.getString("ng9.reactivePowerL789"), "0.0", "VAr"));
		measureList.add(new MeasureBean(7134, ConnectionsManager
				.getString("ng9.powerFactorL789"), "0.0", ""));

		// Example: i = 6 gives addresses 7572 to 7582 with label suffix 7, and i = 8 gives 7596 to
		// 7606 with suffix 9. Together they fill registers 7572 to 7607, the single 36-register
		// block in getAllRegistersForRead.
		for (int i = 6; i < 9; i++) {
			measureList.add(new MeasureBean(7500 + i * 12, ConnectionsManager
					.getString("ng9.activeTakenEnergyL")
					+ (i + 1), "0.0", "Wh"));
			measureList.add(new MeasureBean(7502 + i * 12, ConnectionsManager
					.getString("ng9.activeDeliveredEnergyL")
					+ (i + 1), "0.0", "Wh"));
			measureList.add(new MeasureBean(7504 + i * 12, ConnectionsManager
					.getString("ng9.energyTakenInductiveL")
					+ (i + 1), "0.0", "VArh"));
			measureList.add(new MeasureBean(7506 + i * 12, ConnectionsManager
					.getString("ng9.energyDeliveredCapacitiveL")
					+ (i + 1), "0.0", "VArh"));
			measureList.add(new MeasureBean(7508 + i * 12, ConnectionsManager
					.getString("ng9.energyDeliveredInductiveL")
					+ (i + 1), "0.0", "VArh"));
			measureList.add(new MeasureBean(7510 + i * 12, ConnectionsManager
					.getString("ng9.energyTakenCapacitiveL")
					+ (i + 1), "0.0", "VArh"));
		}
		// The combined L789 energy counters occupy 7632 to 7643, read as one 12-register block.
		measureList.add(new MeasureBean(7632, ConnectionsManager
				.getString("ng9.activeTakenEnergyL")
				+ "789", "0.0", "Wh"));
		measureList.add(new MeasureBean(7634, ConnectionsManager
				.getString("ng9.activeDeliveredEnergyL")
				+ "789", "0.0", "Wh"));
		measureList.add(new MeasureBean(7636, ConnectionsManager
				.getString("ng9.energyTakenInductiveL")
				+ "789", "0.0", "VArh"));
		measureList.add(new MeasureBean(7638, ConnectionsManager
				.getString("ng9.energyDeliveredCapacitiveL")
				+ "789", "0.0", "VArh"));
		measureList.add(new MeasureBean(7640, ConnectionsManager
				.getString("ng9.energyDeliveredInductiveL")
				+ "789", "0.0", "VArh"));
		measureList.add(new MeasureBean(7642, ConnectionsManager
				.getString("ng9.energyTakenCapacitiveL")
				+ "789", "0.0", "VArh"));
	}

	@Override
	public List<RegisterNumberBean> getAllRegistersForRead() {
		List<RegisterNumberBean> registers = new ArrayList<MeasureTab.RegisterNumberBean>();
		registers.add(new RegisterNumberBean(7024, 6));
		registers.add(new RegisterNumberBean(7212, 6));
		registers.add(new RegisterNumberBean(7042, 6));
		registers.add(new RegisterNumberBean(7060, 6));
		registers.add(new RegisterNumberBean(7078, 6));
		registers.add(new RegisterNumberBean(7096, 6));
		registers.add(new RegisterNumberBean(7110, 2));
		registers.add(new RegisterNumberBean(7116, 2));
		registers.add(new RegisterNumberBean(7122, 2));
		registers.add(new RegisterNumberBean(7128, 2));
		registers.add(new RegisterNumberBean(7134, 2));
		registers.add(new RegisterNumberBean(7572, 36));
		registers.add(new RegisterNumberBean(7632, 12));

		return registers;
	}

	@Override
	public void parseByteVectorToRelativeBean(ByteVector confByte) {
		// Each step consumes one 4-byte value and writes it to bean i / 4.
		for (int i = 0; i < confByte.size(); i += 4) {
			// Offset 92 is slot 23, the first energy counter at 7572. From there on, values are
			// decoded as unsigned big-endian 32-bit integers; earlier slots are little-endian
			// floats.
			if (i >= 92) {
				measureList.get(i / 4).setValue(
						formatValueForMeasure(
								GeneralUtils.getUnsignedInt32BE(confByte, i),
								measureList.get(i / 4).getUnit()));
			} else {
				measureList.get(i / 4).setValue(
						formatValueForMeasure(
								GeneralUtils.getFloatsLE(confByte, i, 1)[0],
								measureList.get(i / 4).getUnit()));
			}
		}

		// A closed window has no usable display, so the refresh is dropped.
		if (shell.isDisposed()) {
			return;
		}
		// asyncExec runs the table update later on the UI thread, since widgets may only be
		// touched there.
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				SimpleDateFormat df = new SimpleDateFormat(
						ConnectionsManager.getString("ng9.dateFormat"));
				// Setting the same list again makes the viewer rebuild its rows with the new
				// values.
				viewer.setInput(measureList);
				// Column 1 is the label column; its header is reused to show when the values were
				// last refreshed.
				viewer.getTable()
						.getColumn(1)
						.setText(
								ConnectionsManager.getString("ng9.lastUpdate")
										+ " "
										+ df.format(Calendar.getInstance()
												.getTime()));
			}
		});
	}

}
