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

public class Group1MeasureTab extends MeasureTab{

	public Group1MeasureTab(TabFolder tabFolder){
		// The tab title comes from the connection manager's string table by key.
		super(tabFolder, ConnectionsManager.getString("tab.group1") );
	}

	@Override
	public void createDefaultMeasureList(){
		measureList = new ArrayList<MeasureBean>();
		measureList.add(new MeasureBean(7012, ConnectionsManager.getString("ng9.instantCurrentL1"),	"0.0", "A"));
		measureList.add(new MeasureBean(7014, ConnectionsManager.getString("ng9.instantCurrentL2"),	"0.0", "A"));
		measureList.add(new MeasureBean(7016, ConnectionsManager.getString("ng9.instantCurrentL3"),	"0.0", "A"));

		measureList.add(new MeasureBean(7200, ConnectionsManager.getString("ng9.maxCurrentL1"),	"0.0", "A"));
		measureList.add(new MeasureBean(7202, ConnectionsManager.getString("ng9.maxCurrentL2"),	"0.0", "A"));
		measureList.add(new MeasureBean(7204, ConnectionsManager.getString("ng9.maxCurrentL3"),	"0.0", "A"));

		measureList.add(new MeasureBean(7030, ConnectionsManager.getString("ng9.apparentPowerL1"),	"0.0", "VA"));
		measureList.add(new MeasureBean(7032, ConnectionsManager.getString("ng9.apparentPowerL2"),	"0.0", "VA"));
		measureList.add(new MeasureBean(7034, ConnectionsManager.getString("ng9.apparentPowerL3"),	"0.0", "VA"));

		measureList.add(new MeasureBean(7048, ConnectionsManager.getString("ng9.activePowerL1"),	"0.0", "W"));
		measureList.add(new MeasureBean(7050, ConnectionsManager.getString("ng9.activePowerL2"),	"0.0", "W"));
		measureList.add(new MeasureBean(7052, ConnectionsManager.getString("ng9.activePowerL3"),	"0.0", "W"));

		measureList.add(new MeasureBean(7066, ConnectionsManager.getString("ng9.reactivePowerL1"), "0.0", "VAr"));
		measureList.add(new MeasureBean(7068, ConnectionsManager.getString("ng9.reactivePowerL2"), "0.0", "VAr"));
		measureList.add(new MeasureBean(7070, ConnectionsManager.getString("ng9.reactivePowerL3"), "0.0", "VAr"));

		measureList.add(new MeasureBean(7084, ConnectionsManager.getString("ng9.powerFactorL1"), "0.0", ""));
		measureList.add(new MeasureBean(7086, ConnectionsManager.getString("ng9.powerFactorL2"), "0.0", ""));
		measureList.add(new MeasureBean(7088, ConnectionsManager.getString("ng9.powerFactorL3"), "0.0", ""));

		// These five totals sit 6 addresses apart and are each read as their own 2-register block.
		// They keep indices 18–22, the last entries decoded as floats.
		measureList.add(new MeasureBean(7106, ConnectionsManager.getString("ng9.equivalentCurrentL123"),	"0.0", "A"));
		measureList.add(new MeasureBean(7112, ConnectionsManager.getString("ng9.apparentPowerL123"),	"0.0", "VA"));
		measureList.add(new MeasureBean(7118, ConnectionsManager.getString("ng9.activePowerL123"),	"0.0", "W"));
		measureList.add(new MeasureBean(7124, ConnectionsManager.getString("ng9.reactivePowerL123"),	"0.0", "VAr"));
		measureList.add(new MeasureBean(7130, ConnectionsManager.getString("ng9.powerFactorL123"),	"0.0", ""));

		for(int i = 0; i < 3; i++){
			measureList.add(new MeasureBean(7500 + i*12,ConnectionsManager.getString("ng9.activeTakenEnergyL") + (i+1),  "0.0", "Wh"));
			measureList.add(new MeasureBean(7502 + i*12,ConnectionsManager.getString("ng9.activeDeliveredEnergyL") + (i+1), "0.0","Wh"));
			measureList.add(new MeasureBean(7504 + i*12,ConnectionsManager.getString("ng9.energyTakenInductiveL") + (i+1),  "0.0", "VArh"));
			measureList.add(new MeasureBean(7506 + i*12,ConnectionsManager.getString("ng9.energyDeliveredCapacitiveL") + (i+1),  "0.0", "VArh"));
			measureList.add(new MeasureBean(7508 + i*12,ConnectionsManager.getString("ng9.energyDeliveredInductiveL") + (i+1),  "0.0", "VArh"));
			measureList.add(new MeasureBean(7510 + i*12,ConnectionsManager.getString("ng9.energyTakenCapacitiveL") + (i+1),  "0.0", "VArh"));
		}
		// The six L123 energy totals land at indices 41–46 and match the 12-register block
		// starting at 7608.
		measureList.add(new MeasureBean(7608, ConnectionsManager.getString("ng9.activeTakenEnergyL") + "123",  "0.0", "Wh"));
		measureList.add(new MeasureBean(7610, ConnectionsManager.getString("ng9.activeDeliveredEnergyL") + "123",  "0.0", "Wh"));
		measureList.add(new MeasureBean(7612, ConnectionsManager.getString("ng9.energyTakenInductiveL") + "123",  "0.0", "VArh"));
		measureList.add(new MeasureBean(7614, ConnectionsManager.getString("ng9.energyDeliveredCapacitiveL") + "123",  "0.0", "VArh"));
		measureList.add(new MeasureBean(7616, ConnectionsManager.getString("ng9.energyDeliveredInductiveL") + "123",  "0.0", "VArh"));
		measureList.add(new MeasureBean(7618, ConnectionsManager.getString("ng9.energyTakenCapacitiveL") + "123",  "0.0", "VArh"));

	}

	@Override
	public List<RegisterNumberBean> getAllRegistersForRead() {
		List<RegisterNumberBean> registers = new ArrayList<RegisterNumberBean>();
		registers.add(new RegisterNumberBean(7012, 6));
		registers.add(new RegisterNumberBean(7200, 6));
		registers.add(new RegisterNumberBean(7030, 6));
		registers.add(new RegisterNumberBean(7048, 6));
		registers.add(new RegisterNumberBean(7066, 6));
		registers.add(new RegisterNumberBean(7084, 6));
		registers.add(new RegisterNumberBean(7106, 2));
		registers.add(new RegisterNumberBean(7112, 2));
		registers.add(new RegisterNumberBean(7118, 2));
		registers.add(new RegisterNumberBean(7124, 2));
		registers.add(new RegisterNumberBean(7130, 2));
		registers.add(new RegisterNumberBean(7500, 36));
		registers.add(new RegisterNumberBean(7608, 12));
		return registers;
	}

	@Override
	public void parseByteVectorToRelativeBean(ByteVector confByte) {
		// Walks the vector 4 bytes per measure, so offset i maps to measureList index i / 4. For
		// example, offset 88 is index 22 (the L123 power factor) and offset 92 is index 23 (the
		// first line-1 energy counter).
		for(int i = 0; i < confByte.size(); i += 4){
			// From offset 92 onward the values are energy counters read as unsigned big-endian
			// integers. Everything earlier is a single little-endian float taken from the same
			// offset.
			if(i >= 23*4){
				measureList.get(i/4).setValue(formatValueForMeasure(GeneralUtils.getUnsignedInt32BE(confByte, i), measureList.get(i/4).getUnit()));
			}else{
				measureList.get(i/4).setValue(formatValueForMeasure(GeneralUtils.getFloatsLE(confByte, i, 1)[0], measureList.get(i/4).getUnit()));
			}
		}

		// Skips the refresh once the shell is disposed, since SWT throws when a disposed widget is
		// accessed. The bean values have already been updated by this point.
		if(shell.isDisposed()) return;

		// asyncExec queues the update on the SWT user-interface thread, which owns the table
		// widgets, and this method returns without waiting for it.
		shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
            	SimpleDateFormat df = new SimpleDateFormat(ConnectionsManager.getString("ng9.dateFormat"));
            	// Setting the same list again as input makes the viewer redraw with the new bean
            	// values.
            	viewer.setInput(measureList);
            	// The header of column 1 shows the last-update label followed by the current time,
            	// in the pattern given by the configured date format.
            	viewer.getTable().getColumn(1).setText(ConnectionsManager.getString("ng9.lastUpdate") + " " + df.format(Calendar.getInstance().getTime()));
            }
        });
	}

}
