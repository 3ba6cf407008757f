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

public class Group2MeasureTab extends MeasureTab{

	public Group2MeasureTab(TabFolder tabFolder){
		// The tab title is read from the localised string table.
		super(tabFolder,  ConnectionsManager.getString("tab.group2"));
	}

	public void createDefaultMeasureList(){
		measureList = new ArrayList<MeasureBean>();

		measureList.add(new MeasureBean(7018, ConnectionsManager.getString("ng9.instantCurrentL4"),	"0.0", "A"));
		measureList.add(new MeasureBean(7020, ConnectionsManager.getString("ng9.instantCurrentL5"),	"0.0", "A"));
		measureList.add(new MeasureBean(7022, ConnectionsManager.getString("ng9.instantCurrentL6"),	"0.0", "A"));

		measureList.add(new MeasureBean(7206, ConnectionsManager.getString("ng9.maxCurrentL4"),	"0.0", "A"));
		measureList.add(new MeasureBean(7208, ConnectionsManager.getString("ng9.maxCurrentL5"),	"0.0", "A"));
		measureList.add(new MeasureBean(7210, ConnectionsManager.getString("ng9.maxCurrentL6"),	"0.0", "A"));

		measureList.add(new MeasureBean(7036, ConnectionsManager.getString("ng9.apparentPowerL4"),	"0.0", "VA"));
		measureList.add(new MeasureBean(7038, ConnectionsManager.getString("ng9.apparentPowerL5"),	"0.0", "VA"));
		measureList.add(new MeasureBean(7040, ConnectionsManager.getString("ng9.apparentPowerL6"),	"0.0", "VA"));

		measureList.add(new MeasureBean(7054, ConnectionsManager.getString("ng9.activePowerL4"),	"0.0", "W"));
		measureList.add(new MeasureBean(7056, ConnectionsManager.getString("ng9.activePowerL5"),	"0.0", "W"));
		measureList.add(new MeasureBean(7058, ConnectionsManager.getString("ng9.activePowerL6"),	"0.0", "W"));

		measureList.add(new MeasureBean(7072, ConnectionsManager.getString("ng9.reactivePowerL4"), "0.0", "VAr"));
		measureList.add(new MeasureBean(7074, ConnectionsManager.getString("ng9.reactivePowerL5"), "0.0", "VAr"));
		measureList.add(new MeasureBean(7076, ConnectionsManager.getString("ng9.reactivePowerL6"), "0.0", "VAr"));

		measureList.add(new MeasureBean(7090, ConnectionsManager.getString("ng9.powerFactorL4"),	"0.0", ""));
		measureList.add(new MeasureBean(7092, ConnectionsManager.getString("ng9.powerFactorL5"),	"0.0", ""));
		measureList.add(new MeasureBean(7094, ConnectionsManager.getString("ng9.powerFactorL6"),	"0.0", ""));




		// These five L456 totals keep indices 18–22 and are each read as a separate 2-register
		// block.
		measureList.add(new MeasureBean(7108, ConnectionsManager.getString("ng9.equivalentCurrentL456"),	"0.0", "A"));
		measureList.add(new MeasureBean(7114, ConnectionsManager.getString("ng9.apparentPowerL456"),	"0.0", "VA"));
		measureList.add(new MeasureBean(7120, ConnectionsManager.getString("ng9.activePowerL456"),	"0.0", "W"));
		measureList.add(new MeasureBean(7126, ConnectionsManager.getString("ng9.reactivePowerL456"),	"0.0", "VAr"));
		measureList.add(new MeasureBean(7132, ConnectionsManager.getString("ng9.powerFactorL456"),	"0.0", ""));


		// The loop starts at i = 3, so line numbers are i + 1 (4 to 6) and the addresses continue
		// the shared energy layout. For i = 3 the counters run from 7536 to 7546, and for i = 5
		// they run from 7560 to 7570. Together they fill the 36-register block that starts at
		// 7536.
		for(int i = 3; i < 6; i++){
			measureList.add(new MeasureBean(7500 + i*12,ConnectionsManager.getString("ng9.activeTakenEnergyL") + (i+1),  "0.0", "Wh"));
			measureList.add(new MeasureBean(7502 + i*12,ConnectionsManager.getString("ng9.activeDeliveredEnergyL") + (i+1), "0.0","Wh"));
			measureList.add(new MeasureBean(7504 + i*12,ConnectionsManager.getString("ng9.energyTakenInductiveL") + (i+1),  "0.0", "VArh"));
			measureList.add(new MeasureBean(7506 + i*12,ConnectionsManager.getString("ng9.energyDeliveredCapacitiveL") + (i+1),  "0.0", "VArh"));
			measureList.add(new MeasureBean(7508 + i*12,ConnectionsManager.getString("ng9.energyDeliveredInductiveL") + (i+1),  "0.0", "VArh"));
			measureList.add(new MeasureBean(7510 + i*12,ConnectionsManager.getString("ng9.energyTakenCapacitiveL") + (i+1),  "0.0", "VArh"));
		}
		// The six L456 energy totals occupy indices 41–46 and the 12-register block that starts at
		// 7620.
		measureList.add(new MeasureBean(7620, ConnectionsManager.getString("ng9.activeTakenEnergyL") + "456",  "0.0", "Wh"));
		measureList.add(new MeasureBean(7622, ConnectionsManager.getString("ng9.activeDeliveredEnergyL") + "456",  "0.0", "Wh"));
		measureList.add(new MeasureBean(7624, ConnectionsManager.getString("ng9.energyTakenInductiveL") + "456",  "0.0", "VArh"));
		measureList.add(new MeasureBean(7626, ConnectionsManager.getString("ng9.energyDeliveredCapacitiveL") + "456",  "0.0", "VArh"));
		measureList.add(new MeasureBean(7628, ConnectionsManager.getString("ng9.energyDeliveredInductiveL") + "456",  "0.0", "VArh"));
		measureList.add(new MeasureBean(7630, ConnectionsManager.getString("ng9.energyTakenCapacitiveL") + "456",  "0.0", "VArh"));

	}

	@Override
	public List<RegisterNumberBean> getAllRegistersForRead() {
		List<RegisterNumberBean> registers = new ArrayList<RegisterNumberBean>();
		registers.add(new RegisterNumberBean(7018, 6));
		registers.add(new RegisterNumberBean(7206, 6));
		registers.add(new RegisterNumberBean(7036, 6));
		registers.add(new RegisterNumberBean(7054, 6));
		registers.add(new RegisterNumberBean(7072, 6));
		registers.add(new RegisterNumberBean(7090, 6));
		registers.add(new RegisterNumberBean(7108, 2));
		registers.add(new RegisterNumberBean(7114, 2));
		registers.add(new RegisterNumberBean(7120, 2));
		registers.add(new RegisterNumberBean(7126, 2));
		registers.add(new RegisterNumberBean(7132, 2));
		registers.add(new RegisterNumberBean(7536, 36));
		registers.add(new RegisterNumberBean(7620, 12));
		return registers;
	}

	@Override
	public void parseByteVectorToRelativeBean(ByteVector confByte) {

		// Offset i feeds measureList index i / 4, so a 188-byte vector fills all 47 entries.
		for(int i = 0; i < confByte.size(); i += 4){
			// Offsets 92 and above (index 23 onward) hold energy counters decoded as unsigned
			// big-endian integers. Lower offsets hold floats decoded little-endian.
			if(i >= 23*4){
				measureList.get(i/4).setValue(formatValueForMeasure(GeneralUtils.getUnsignedInt32BE(confByte, i), measureList.get(i/4).getUnit()));
			}else{
				measureList.get(i/4).setValue(formatValueForMeasure(GeneralUtils.getFloatsLE(confByte, i, 1)[0], measureList.get(i/4).getUnit()));

			}
		}

		// Leaves the decoded values in the beans but schedules nothing once the shell is disposed.
		if(shell.isDisposed()) return;

		// The table is touched only from the SWT user-interface thread through asyncExec, and the
		// caller does not wait for it.
		shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
            	// A new formatter is built on each refresh from the configured date pattern.
            	SimpleDateFormat df = new SimpleDateFormat(ConnectionsManager.getString("ng9.dateFormat"));
            	viewer.setInput(measureList);
            	// Stamps column 1's header with the last-update label and the current time.
            	viewer.getTable().getColumn(1).setText(ConnectionsManager.getString("ng9.lastUpdate") + " " + df.format(Calendar.getInstance().getTime()));
            }
        });

	}

}
