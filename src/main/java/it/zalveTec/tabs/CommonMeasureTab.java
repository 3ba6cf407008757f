/*
 * Defines a measure tab with sixteen fixed rows: two firmware versions followed by fourteen float
 * readings (line voltages, equivalent voltages, frequency, temperature and supply voltages). The
 * tab asks for four register blocks to be read, and parseByteVectorToRelativeBean decodes the
 * returned bytes into the rows by position. The row order, the block list and the byte offsets
 * must therefore stay in step. After decoding, the table is refreshed on the display thread and
 * its column header shows the last-update time.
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

public class CommonMeasureTab extends MeasureTab{

	public CommonMeasureTab(TabFolder tabFolder) {
		super(tabFolder, ConnectionsManager.getString("tab.commonMeasure"));
	}

	/**
	 * Each row starts at "0" or "0.0". The parser writes to rows by their index in measureList, so
	 * inserting or reordering rows shifts every decoded value.
	 */
	@Override
	public void createDefaultMeasureList(){
		measureList = new ArrayList<MeasureBean>();
		measureList.add(new MeasureBean(0x0548, ConnectionsManager.getString("ng9.mainProcessorFWVersion"), "0", ""));
		measureList.add(new MeasureBean(0x0549, ConnectionsManager.getString("ng9.voltageProcessorFWVersion"), "0", ""));
		measureList.add(new MeasureBean(0x1B58, ConnectionsManager.getString("ng9.powerL1L2"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1B5A, ConnectionsManager.getString("ng9.powerL2L3"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1B5C, ConnectionsManager.getString("ng9.powerL3L1"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1B5E, ConnectionsManager.getString("ng9.powerL1N"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1B60, ConnectionsManager.getString("ng9.powerL2N"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1B62, ConnectionsManager.getString("ng9.powerL3N"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1BBE, ConnectionsManager.getString("ng9.phaseVoltageEquivalent"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1BC0, ConnectionsManager.getString("ng9.startVoltageEquivalent"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1BE0, ConnectionsManager.getString("ng9.frequencyL1N"), "0.0", ConnectionsManager.getString("ng9.unitHerz")));
		measureList.add(new MeasureBean(0x1BE2, ConnectionsManager.getString("ng9.internalTemperature"), "0.0", ConnectionsManager.getString("ng9.unitCentGrad")));
		measureList.add(new MeasureBean(0x1BE4, ConnectionsManager.getString("ng9.vdd"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1BE6, ConnectionsManager.getString("ng9.vbat"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1BE8, ConnectionsManager.getString("ng9.van1"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
		measureList.add(new MeasureBean(0x1BEA, ConnectionsManager.getString("ng9.van2"), "0.0", ConnectionsManager.getString("ng9.unitVolt")));
	}
	
	/**
	 * Each block is a start register and a count. Float rows are two registers apart (0x1B58,
	 * 0x1B5A, ...), so 12 registers cover six floats and 4 cover two. The version block's 2
	 * registers give one row each, for 2 + 6 + 2 + 6 = 16 rows.
	 */
	@Override
	public List<RegisterNumberBean> getAllRegistersForRead(){
		List<RegisterNumberBean> registers = new ArrayList<RegisterNumberBean>();
		registers.add(new RegisterNumberBean(0x0548, 2));		// software version
		registers.add(new RegisterNumberBean(0x1B58, 12));	// globale voltage component
		registers.add(new RegisterNumberBean(0x1BBE, 4));		// equivalent voltage component
		registers.add(new RegisterNumberBean(0x1BE0, 12));	// frequency & internal component
		
		return registers;
	}
	
	/**
	 * Reads the blocks' bytes as lying back to back in the order listed by getAllRegistersForRead,
	 * four bytes per float row.
	 */
	@Override
	public void parseByteVectorToRelativeBean(ByteVector confByte){		
		String firstSt = "";	
		// The version is the high nibble, the low nibble, then byte 1 taken whole: bytes 0x21,
		// 0x05 yield "2.1.5".
		byte first = confByte.get(0);
		firstSt += ((first & 0xF0) >> 4) + ".";
        firstSt += (first & 0x0F) + ".";
        firstSt += (confByte.get(1) & 0xFF);
        measureList.get(0).setValue(firstSt);
        
        firstSt = "";	
		first = confByte.get(2);
		firstSt += ((first & 0xF0) >> 4) + ".";
        firstSt += (first & 0x0F) + ".";
        firstSt += (confByte.get(3) & 0xFF);
        measureList.get(1).setValue(firstSt);
        
		// From offset 4, each four bytes are read as one float and written to row i/4 + 1. Offset
		// 4 goes to row 2 and offset 56 to row 15, so a 60-byte vector fills every row.
		for(int i = 4; i < confByte.size(); i+=4) {
			measureList.get(((i+4)/4)).setValue(formatValueForMeasure(GeneralUtils.getFloatsLE(confByte, i, 1)[0], measureList.get(((i+4)/4)).getUnit()));
		}
		
		// A closed window has no display to post the refresh to, so the refresh is skipped; the
		// row values set above are still kept.
		if(shell.isDisposed()){
			return;
		}
		
		// asyncExec queues the refresh on the SWT user-interface thread, where widgets may be
		// touched, and returns without waiting.
		shell.getDisplay().asyncExec(new Runnable(){

			@Override
			public void run() {				
				SimpleDateFormat df = new SimpleDateFormat(ConnectionsManager.getString("ng9.dateFormat"));
				viewer.setInput(measureList);
				viewer.getTable().getColumn(1).setText(ConnectionsManager.getString("ng9.lastUpdate") + " " + df.format(Calendar.getInstance().getTime()));
			}
		});	
	}
}
