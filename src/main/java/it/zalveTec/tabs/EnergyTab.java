/*
 * Builds an SWT tab with a table of twelve energy rows, each a name and six counters, and turns
 * edits made in the first nine rows into register write packets. Cell edits and resets record
 * their values in cellEdited. getByteVectorForWriteEnergy groups adjacent cells into one packet
 * each and fills registerLengthList in the same order. Values read from the instrument come back
 * through setTableRows, which decodes the raw bytes into new rows and shows them on the UI thread.
 * The Read, Apply and Reset buttons pass their work to Ng9Configurator.
 */
package it.zalveTec.tabs;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.threads.SuperCommonThread;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Tab listing one row per energy name with six counters each. Edits are collected in cellEdited
 * and turned into register writes, and forgotten once written. Most fields are static, so
 * setTableRows works only after a tab has been constructed.
 */
public class EnergyTab {
	private static TableViewer viewer;
	/**
	 * Rows shown by the viewer. The list starts as twelve rows of zeros and is replaced by a new
	 * list on every setTableRows call.
	 */
	private static List<EnergyTableRow> tableRows;
	/**
	 * Twelve localized row names in display order. setTableRows gives row n the name at entry n,
	 * so this order must match the byte layout it decodes.
	 */
	private static List<String> energyNameList;
	private static Shell mainShell;
	private static Label unitLabel;
	/**
	 * Pending edits, keyed by row*6 + (column - 1) and mapped to the new value. For example, row
	 * 2, column 3 gives key 14. Only rows 0 to 8 and columns 1 to 6 are editable, so keys run from
	 * 0 to 53.
	 */
	private Map<Integer,Long> cellEdited = new HashMap<Integer,Long>();
	/**
	 * Register count of each packet built by the last getByteVectorForWriteEnergy call, in the
	 * same order as the packets. It is null until that method first runs.
	 */
	private List<Integer> registerLengthList;
	
	public EnergyTab(TabFolder tabFolder) {
		// Runs before createTableViewer, which hands tableRows to the viewer as its input, and
		// before mainShell is set.
		createStartTableRows();
		mainShell=tabFolder.getShell();
		
		TabItem tabItem1 = new TabItem(tabFolder, SWT.NONE);
		tabItem1.setText(ConnectionsManager.getString("tab.energy"));
		Composite composite = new Composite(tabFolder, SWT.BORDER);
		composite.setLayout(new GridLayout(2, false));
		tabItem1.setControl(composite);
		
		Composite comp1 = new Composite(composite, SWT.NONE);
		comp1.setLayout(new GridLayout(3, false));
		
		Button readButton=new Button(comp1, SWT.PUSH);
		readButton.setText(ConnectionsManager.getString("energy.read"));
		readButton.setImage(new Image(mainShell.getDisplay(), "res/image/onlyValue.png"));
		readButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  Ng9Configurator.readInstrumentEnergyPreset();
		      }
		    });
		Button applyButton=new Button(comp1, SWT.PUSH);
		applyButton.setText(ConnectionsManager.getString("energy.apply"));
		applyButton.setImage(new Image(mainShell.getDisplay(), "res/image/apply.png"));
		applyButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  Ng9Configurator.sendEnergyPresetToInstrument();
		      }
		    });
		Button resetButton=new Button(comp1, SWT.PUSH);
		resetButton.setText(ConnectionsManager.getString("setup.reset"));
		resetButton.setImage(new Image(mainShell.getDisplay(), "res/image/clear.png"));
		resetButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  // The zeroed cells are stored in cellEdited before the send-and-read starts, so
		    	  // they are already pending when it runs.
		    	  resetTableCell();
		    	  Ng9Configurator.sendAndReadInstrumentEnergyPreset();
		      }
		    });
		
		unitLabel = new Label(composite, SWT.NONE);
		
		createTableViewer(composite);
	}
	
	/**
	 * Sets each non-zero editable cell to 0, colors it red and records a 0 edit for it. Cells that
	 * are already 0, or whose text does not parse as a base-10 long, are skipped and so are not
	 * written. The name column and the last three rows are left unchanged.
	 */
	protected void resetTableCell() {
		Table table = viewer.getTable();
		// itemCount - 3 leaves out the last three rows, which can be neither edited nor reset.
		for(int index=0;index<table.getItemCount()-3;index++){
		    TableItem item = table.getItem(index);
		    for(int i=1;i<table.getColumnCount();i++){
		    	long value = 0;
		    	try{
		    	value=Long.parseLong(item.getText(i),10);
		    	}catch (Exception e) {
				}
		    	if(value!=0){
	    			item.setForeground(i, mainShell.getDisplay().getSystemColor(SWT.COLOR_RED));
	    			item.setText(i, "0");
	    			// Uses the same key formula as the cell editor; for example, row 1, column 1
	    			// gives key 6.
	    			cellEdited.put(index*6 + i - 1, 0L);
	    		}
		    }
		}
		
	}
	
	private void createTableViewer(Composite composite) {
	    viewer = new TableViewer(composite, SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
	    createColumns(viewer);

	    viewer.setContentProvider(new ArrayContentProvider());
	    viewer.setInput(tableRows);
	    Table table = viewer.getTable();
	    table.setHeaderVisible(true);
	    table.setLinesVisible(true);
	    // set the height
	    table.addListener(SWT.MeasureItem, new Listener() {
	      public void handleEvent(Event event) {
	        // Gives every row a fixed height of 40 pixels.
	        event.height = 40;
	      }
	    });
	    
	    // create the cell editors
	    final TableEditor editor = new TableEditor(table);
	    editor.horizontalAlignment = SWT.LEFT;
	    editor.grabHorizontal = true;
	    
	    // on mouse down, a text appears over the clicked cell for editing
	    table.addListener(SWT.MouseDown, new Listener() {
	      public void handleEvent(Event event) {
	    		   Rectangle clientArea = table.getClientArea();
	    		   Point pt = new Point(event.x, event.y);
	    		   // The scan starts at the first visible row. Columns start at 1, so clicking the
	    		   // name column never opens an editor.
	    		   for(int index=table.getTopIndex();index<table.getItemCount()-3;index++){
	    			    boolean visible = false;
	    			    final TableItem item = table.getItem(index);
	    			    for(int i=1;i<table.getColumnCount();i++){
	    			      Rectangle rect = item.getBounds(i);
	    			      if(rect.contains(pt)){
	    			        final int row=index;
	    			    	final int column=i;
	    			        // A new Text is created for each click and disposed when editing ends;
	    			        // the TableEditor keeps it placed over the clicked cell.
	    			        final Text text = new Text(table, SWT.NONE);
	    			        Listener textListener = new Listener() {
	    			          public void handleEvent(final Event e) {
	    			            switch(e.type){          	            
	    			              case SWT.FocusOut:
	    			            	  // Losing focus commits the typed text. If it parses, the
	    			            	  // cell shows it, and a changed value is recorded and drawn
	    			            	  // in red. If it does not parse, the old value is put back.
	    			            	  // Only the item's text changes; the EnergyTableRow behind it
	    			            	  // keeps its old value until the next setTableRows.
	    			            	  long oldValue=Long.parseLong(item.getText(column),10);
	    			            	  long value = 0;
	    			        		  try{
	    			        			  value=Long.parseLong(text.getText(),10);
	    			        			  item.setText(column, text.getText());
	    			        			  if(oldValue!=value){
	    			        				  item.setForeground(column, mainShell.getDisplay().getSystemColor(SWT.COLOR_RED));
	    			        				  cellEdited.put(row*6 + column - 1, value);
	    			        			  }
	    			        		  }catch (Exception e1) {
	    			        			  item.setText(column, oldValue+"");
	    			                  }
	    			            	text.dispose();
	    			            	break;
	    			              case SWT.Traverse:
	  				            	  switch (e.detail) {
	  				            	  	// Enter commits exactly as losing focus does, and Escape
	  				            	  	// closes the editor without touching the cell. Any other
	  				            	  	// traversal returns early, so the editor stays open and
	  				            	  	// the key keeps its default behavior.
	  				            	  	case SWT.TRAVERSE_RETURN:
	  				            	  		oldValue=Long.parseLong(item.getText(column),10);
		    			            	  	value = 0;
		    			        		  	try{
		    			        			  value=Long.parseLong(text.getText(),10);
		    			        			  item.setText(column, text.getText());
		    			        			  if(oldValue!=value){
		    			        				  item.setForeground(column, mainShell.getDisplay().getSystemColor(SWT.COLOR_RED));
		    			        				  cellEdited.put(row*6 + column - 1, value);
		    			        			  }
		    			        		  }catch (Exception e1) {
		    			        			  item.setText(column, oldValue+"");
		    			                  }
 	  				            			break;
	  				            	  	case SWT.TRAVERSE_ESCAPE:
              	            				break;
	  				            	  	default:
	  				            		return;
	  				            	  }
	  				            	  
	    			            	  text.dispose();
	    			            	  // Clearing doit stops Return or Escape from also running
	    			            	  // their default traversal.
	    			            	  e.doit = false;
	    			            	  break;
	    			              default:
	    			        	   break;
	    			            }
	    			          }
	    			        };
	    			        text.addListener(SWT.FocusOut, textListener);
	    			        text.addListener(SWT.Traverse, textListener);
	    			        editor.setEditor(text, item, i);
	    			        text.setText(item.getText(i));
	    			        text.selectAll();
	    			        text.setFocus();
	    			        return;
	    			      }
	    			      // A row with no cell inside the client area lies below the visible part,
	    			      // so the scan stops there instead of walking every remaining row.
	    			      if(!visible && rect.intersects(clientArea)){
	    			        visible = true;
	    			      }
	    			    }
	    			    if(!visible) return;
	    			  }
	    			}
	    		});
	    
	    GridData gridData = new GridData();
	    gridData.verticalAlignment = SWT.FILL;
	    // Spanning both grid columns puts the table below the button group and the unit label.
	    gridData.horizontalSpan = 2;
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.grabExcessVerticalSpace = true;
	    gridData.horizontalAlignment = SWT.FILL;
	    viewer.getControl().setLayoutData(gridData);
	    
	    composite.layout();
	  }
	
	/**
	 * Builds the names in the order setTableRows relies on, nine single entries and then three
	 * grouped ones. It also gives the viewer twelve rows of zeros to show before the first read.
	 */
	private void createStartTableRows() {
		energyNameList = new ArrayList<String>();
		energyNameList.add(ConnectionsManager.getString("energy.l1"));
		energyNameList.add(ConnectionsManager.getString("energy.l2"));
		energyNameList.add(ConnectionsManager.getString("energy.l3"));
		energyNameList.add(ConnectionsManager.getString("energy.l4"));
		energyNameList.add(ConnectionsManager.getString("energy.l5"));
		energyNameList.add(ConnectionsManager.getString("energy.l6"));
		energyNameList.add(ConnectionsManager.getString("energy.l7"));
		energyNameList.add(ConnectionsManager.getString("energy.l8"));
		energyNameList.add(ConnectionsManager.getString("energy.l9"));
		energyNameList.add(ConnectionsManager.getString("energy.l123"));
		energyNameList.add(ConnectionsManager.getString("energy.l456"));
		energyNameList.add(ConnectionsManager.getString("energy.l789"));
		tableRows=new ArrayList<EnergyTableRow>();
		tableRows.add(new EnergyTableRow(energyNameList.get(0), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(1), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(2), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(3), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(4), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(5), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(6), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(7), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(8), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(9), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(10), 0,0,0,0,0,0));
		tableRows.add(new EnergyTableRow(energyNameList.get(11), 0,0,0,0,0,0));
	}
	
	// This will create the columns for the table
	private void createColumns(TableViewer viewer) {
	    // The name column has an empty header and width 60; each counter column has width 90.
	    TableViewerColumn col = createTableViewerColumn("", 60, viewer);
	    col.setLabelProvider(new ColumnLabelProvider() {
	      public String getText(Object element) {
	        EnergyTableRow measure = (EnergyTableRow) element;
	        return measure.getName();
	      }
	    });

	    col = createTableViewerColumn(ConnectionsManager.getString("energy.aPos"), 90, viewer);
	    col.setLabelProvider(new ColumnLabelProvider() {
	      public String getText(Object element) {
	        EnergyTableRow measure = (EnergyTableRow) element;
	        return measure.getActivePos()+"";
	      }
	    });
	    
	    col = createTableViewerColumn(ConnectionsManager.getString("energy.aNeg"), 90, viewer);
	    col.setLabelProvider(new ColumnLabelProvider() {
	      public String getText(Object element) {
	        EnergyTableRow measure = (EnergyTableRow) element;
	        return measure.getActiveNeg()+"";
	      }
	    });
	    
	    col = createTableViewerColumn(ConnectionsManager.getString("energy.r1"), 90, viewer);
	    col.setLabelProvider(new ColumnLabelProvider() {
	      public String getText(Object element) {
	        EnergyTableRow measure = (EnergyTableRow) element;
	        return measure.getR1()+"";
	      }
	    });
	    
	    col = createTableViewerColumn(ConnectionsManager.getString("energy.r2"), 90, viewer);
	    col.setLabelProvider(new ColumnLabelProvider() {
	      public String getText(Object element) {
	        EnergyTableRow measure = (EnergyTableRow) element;
	        return measure.getR2()+"";
	      }
	    });

	    col = createTableViewerColumn(ConnectionsManager.getString("energy.r3"), 90, viewer);
	    col.setLabelProvider(new ColumnLabelProvider() {
	      public String getText(Object element) {
	        EnergyTableRow measure = (EnergyTableRow) element;
	        return measure.getR3()+"";
	      }
	    });
	    
	    col = createTableViewerColumn(ConnectionsManager.getString("energy.r4"), 90, viewer);
	    col.setLabelProvider(new ColumnLabelProvider() {
	      public String getText(Object element) {
	        EnergyTableRow measure = (EnergyTableRow) element;
	        return measure.getR4()+"";
	      }
	    });

	}
	
	// This will create a column of the viewer
	private TableViewerColumn createTableViewerColumn(String title, int bound, TableViewer viewer) {
	    TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
	    TableColumn column = viewerColumn.getColumn();
	    column.setText(title);
	    column.setWidth(bound);
	    column.setResizable(true);
	    column.setMoveable(true);
	    return viewerColumn;
	}
	  
	/**
	 * Holds one table row. The column label providers read its getters in column order: name,
	 * activePos, activeNeg, then r1 to r4.
	 */
	public static class EnergyTableRow{
		private String name;
		private long activePos;
		private long activeNeg;
		private long r1;
		private long r2;
		private long r3;
		private long r4;

		public EnergyTableRow (String name, long activePos, long activeNeg, long r1, long r2, long r3, long r4) {
			this.name = name;
			this.activePos = activePos;
			this.activeNeg = activeNeg;
			this.r1 = r1;
			this.r2 = r2;
			this.r3 = r3;
			this.r4 = r4;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getActivePos() {
			return activePos;
		}

		public void setActivePos(long activePos) {
			this.activePos = activePos;
		}

		public long getActiveNeg() {
			return activeNeg;
		}

		public void setActiveNeg(long activeNeg) {
			this.activeNeg = activeNeg;
		}

		public long getR1() {
			return r1;
		}

		public void setR1(long r1) {
			this.r1 = r1;
		}

		public long getR2() {
			return r2;
		}

		public void setR2(long r2) {
			this.r2 = r2;
		}

		public long getR3() {
			return r3;
		}

		public void setR3(long r3) {
			this.r3 = r3;
		}

		public long getR4() {
			return r4;
		}

		public void setR4(long r4) {
			this.r4 = r4;
		}
		
	}

	public List<ByteVector> getByteVectorForWriteEnergy(int nodeId) {
		// Copying into a TreeMap sorts the keys in ascending order, so adjacent cells come next to
		// each other. The sorted copy also replaces the field, so later edits go into it.
		cellEdited = new TreeMap<Integer, Long>(cellEdited);
		registerLengthList = new ArrayList<Integer>();
		List<ByteVector> bvs = new ArrayList<ByteVector>();
		// If nothing was edited, the loop never runs and both the returned list and
		// registerLengthList are empty.
		Object[] keys = cellEdited.keySet().toArray();
		
		int registerStep = 0;
		int startRegister = 0;
		List<Long> values = new ArrayList<Long>();
		
		// Each run of consecutive keys becomes one packet that starts at register 7500 + 2 * first
		// key, with two registers per value. For example, keys 0, 1, 2 and 7 give a packet at 7500
		// of 6 registers holding three values, then one at 7514 of 2 registers holding one value.
		for(int i = 0; i < keys.length; i++){
			int key = (int) keys[i];
			if(i == 0)
				startRegister = 7500+key*2;
			values.add(cellEdited.get(key));
			registerStep += 2;
			if(i < keys.length -1){
				int nextKey = (int) keys[i+1];
				// A gap between keys closes the current run and starts the next one at the
				// register of the following key.
				if( (key+1) != nextKey){
					ByteVector bv = SuperCommonThread.getByteVectorForWrite(nodeId, startRegister, registerStep, GeneralUtils.getByteVectorFromLongList(values));
					bvs.add(bv);
					registerLengthList.add(registerStep);
					registerStep = 0;
					values = new ArrayList<Long>();
					startRegister = 7500+nextKey*2;
				}
			}else{
				// The last key always closes the final run, so every key ends up in exactly one
				// packet.
				ByteVector bv = SuperCommonThread.getByteVectorForWrite(nodeId, startRegister, registerStep, GeneralUtils.getByteVectorFromLongList(values));
				bvs.add(bv);
				registerLengthList.add(registerStep);
			}
		}
		
		return bvs;
	}
	

	/**
	 * Meant to be read after getByteVectorForWriteEnergy; entry n is the register count of packet
	 * n from that call.
	 */
	public List<Integer> getRegisterLengthList() {
		return registerLengthList;
	}
	
	/**
	 * Forgets the edits once they have been written, so the next Apply or Reset writes only the cells
	 * edited or zeroed after that.
	 */
	public void clearCellEdited() {
		cellEdited.clear();
	}
	

	/**
	 * Decodes confByte as rows of six unsigned 32-bit big-endian values, 24 bytes per row,
	 * followed by a 16-bit big-endian scale in the last two bytes. The widget updates go through
	 * syncExec, which runs them on the display thread and blocks the caller until they finish.
	 */
	public static void setTableRows(ByteVector confByte) {
		tableRows = new ArrayList<EnergyTableRow>();
		
		//values of table
		String name = energyNameList.get(0);
		// Offset 0 is read here because the loop's i == 0 branch stores nothing.
		long actPos = GeneralUtils.getUnsignedInt32BE(confByte, 0);
		long actNeg = 0;
		long r1 = 0;
		long r2 = 0;
		long r3 = 0;
		long r4 = 0;

		// For example, with 290 bytes i runs from 0 to 284. At i = 24, row 0 is stored and row 1
		// begins with name 1. Within a row, i % 24 picks which of the six counters the value
		// fills. Because names are looked up at i/24, the data can hold at most twelve rows.
		for(int i=0; i < confByte.size()-2; i+=4){
			long value = GeneralUtils.getUnsignedInt32BE(confByte, i);
			if(i % 24 == 0){
				if(i!=0){
					tableRows.add(new EnergyTableRow(name, actPos, actNeg, r1, r2, r3, r4));
					name = energyNameList.get(i/24);
					actPos = value;
				}
			}else if(i % 24 == 4){
				actNeg = value;
			}else if(i % 24 == 8){
				r1 = value;
			}else if(i % 24 == 12){
				r2 = value;
			}else if(i % 24 == 16){
				r3 = value;
			}else if(i % 24 == 20){
				r4 = value;
			}
		}
		final int energyScale = GeneralUtils.getUnsignedInt16BE(confByte, confByte.size()-2);
		// The loop stores a row only when the next one begins, so the last row is added here.
		tableRows.add(new EnergyTableRow(name, actPos, actNeg, r1, r2, r3, r4));
		
		// If the shell has been disposed, the decoded rows are kept in tableRows but not shown.
		if(mainShell.isDisposed()){
			return;
		}
		
		mainShell.getDisplay().syncExec (new Runnable () {
		     public void run () {
		    		 // Scale values 1, 2 and 3 give 10 Wh, 100 Wh and 1 kWh; 0 and any other value
		    		 // show 1 Wh.
		    		 String unitString="1 Wh";
			    	if (energyScale==1)
			    		unitString="10 Wh";
			    	else if (energyScale==2)
			    		unitString="100 Wh";
			    	else if (energyScale==3)
			    		unitString="1 kWh";
		    	unitLabel.setText(ConnectionsManager.getString("setup.unitMatches") + " "+ unitString);
		    	unitLabel.pack();
		    	// Refreshes the table from the new rows, so text typed but not yet written is
		    	// replaced by the read values. cellEdited keeps its entries.
		    	viewer.setInput(tableRows);
		     }
		  });
	}
}
