/*
 * Base for measure tabs. Each one creates a tab item holding a four-column table: register, label,
 * value and unit. A subclass supplies the bean list, the register blocks to read and the decoder
 * that writes values into the beans. The constructor builds the list before the table uses it as
 * input, and formatValueForMeasure turns raw numbers into Italian-style text chosen by unit.
 */
package it.zalveTec.tabs;

import it.zalveTec.bean.MeasureBean;
import it.zalveTec.utils.ByteVector;
import it.zalveTec.utils.ConnectionsManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class MeasureTab {
	protected TableViewer viewer;
	/**
	 * Built by createDefaultMeasureList and shared between the parser and the viewer's content
	 * provider.
	 */
	protected List<MeasureBean> measureList;
	protected Shell shell;

	public MeasureTab(TabFolder tabFolder, String tabName) {
		// Runs before any subclass field initializer, so an override may use only what it creates
		// itself. The list must exist before setInput at the end of the setup.
		createDefaultMeasureList();
		shell = tabFolder.getShell();
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(tabName);

		Composite composite = new Composite(tabFolder, SWT.BORDER);
		composite.setLayout(new GridLayout());
		tabItem.setControl(composite);
		viewer = new TableViewer(composite, SWT.MULTI | SWT.FULL_SELECTION
				| SWT.V_SCROLL | SWT.BORDER);
		createColumns(viewer);

		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setInput(measureList);

		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// MeasureItem fires per row, and setting the height here forces every row to 40 pixels.
		table.addListener(SWT.MeasureItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// fixed height for every row
				event.height = 40;
			}
		});
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		viewer.getControl().setLayoutData(gridData);
		composite.layout();

	}

	public abstract void createDefaultMeasureList();

	public abstract void parseByteVectorToRelativeBean(ByteVector confByte);

	public abstract List<RegisterNumberBean> getAllRegistersForRead();

	/**
	 * Describes one block read: the first register address and how many consecutive registers it
	 * spans.
	 */
	public class RegisterNumberBean {

		private int register;
		private int registerNumber;

		public RegisterNumberBean(int register, int registerNumber) {
			this.register = register;
			this.registerNumber = registerNumber;
		}

		public int getRegister() {
			return register;
		}

		public void setRegister(int register) {
			this.register = register;
		}

		public int getRegisterNumber() {
			return registerNumber;
		}

		public void setRegisterNumber(int registerNumber) {
			this.registerNumber = registerNumber;
		}

	}

	/**
	 * Uses the Italian locale, so a comma separates decimals and a dot groups thousands. For
	 * example, 1234.5678 with unit A gives 1.234,568, with W gives 1.235, and with any unit not
	 * listed gives 1.234,57. Each call gets a fresh NumberFormat, so the digit settings never
	 * carry over between calls.
	 */
	public String formatValueForMeasure(float value, String unit) {
		NumberFormat nf = DecimalFormat.getInstance(Locale.ITALIAN);

		// Amperes and unitless values such as power factor keep exactly three decimals.
		if (unit.equals("A") || unit.equals("")) {
			nf.setMaximumFractionDigits(3);
			nf.setMinimumFractionDigits(3);
			return nf.format(value);
		} else if (unit.equals("W") || unit.equals("VA") || unit.equals("VAr")
				|| unit.equals("Wh") || unit.equals("VArh")) {
			// Power and energy units are shown as whole numbers.
			nf.setMaximumFractionDigits(0);
			nf.setMinimumFractionDigits(0);
			return nf.format(value);
		}

		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		return nf.format(value);
	}

	private void createColumns(TableViewer tableViewer) {

		// The column order is fixed: 0 is the register, 1 the label, 2 the value and 3 the unit.
		// Subclasses change the header of column 1 by index.
		TableViewerColumn col = createTableViewerColumn("", 50, tableViewer);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				MeasureBean i = (MeasureBean) element;
				return i.getRegister() + "";
			}
		});
		col = createTableViewerColumn(
				ConnectionsManager.getString("ng9.lastUpdate"), 300, tableViewer);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				MeasureBean i = (MeasureBean) element;
				return i.getLabel();
			}
		});

		col = createTableViewerColumn("", 150, tableViewer);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				MeasureBean i = (MeasureBean) element;
				return i.getValue() + "";
			}
		});
		col = createTableViewerColumn("", 50, tableViewer);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				MeasureBean i = (MeasureBean) element;
				return i.getUnit();
			}
		});

	}

	/**
	 * Each column can be resized and dragged to a new position; bound sets its starting width in
	 * pixels.
	 */
	private TableViewerColumn createTableViewerColumn(String title, int bound,
			TableViewer viewer) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer,
				SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		column.setResizable(true);
		column.setMoveable(true);
		return viewerColumn;

	}

}
