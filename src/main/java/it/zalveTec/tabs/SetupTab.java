/*
 * Builds the setup tab of an SWT tab folder, with labels, text fields and combos placed at fixed
 * pixel positions in two columns. It moves values both ways between these widgets and a SetupBean:
 * setSetupBean fills the widgets, and getSetupBeanForSaving reads them back, optionally checking
 * them and stopping at the first bad value with a warning popup. Each combo shows localized text
 * but stores a small integer code, and that code is what goes into the bean. The meter
 * configuration popup is shared state. The constructor creates it by loading the default bean, and
 * it is replaced on each later load and kept in step with the meter configuration combo before
 * use. The isNg9 family of methods report which device type code is selected.
 */
package it.zalveTec.tabs;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.bean.ChannelBean;
import it.zalveTec.bean.MeterConfigurationBean;
import it.zalveTec.bean.SetupBean;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.CustomCombo;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * This class draw the layout of the setup parameter and manage it.
 */
public class SetupTab {
	
	/**
	 * Shell that owns the tab, used as the parent of the meter configuration popup and as the
	 * source of system colors.
	 */
	private Shell mainShell;
	
	private Text nameText;
	private CustomCombo timeZoneCombo;
	private CustomCombo dayLightSavingCombo;
	private CustomCombo timeSetCombo;
	private CustomCombo pfModeCombo;
	private CustomCombo meterConfCombo;
	/**
	 * Holds the channel setup for the selected meter configuration; never null once the
	 * constructor has finished, since the constructor ends by loading the default bean.
	 */
	private MeterConfigurationPopup meterConfigurationPopup;
	private Text voltageConstText;
	private Text modbusAddText;
	private CustomCombo modbusSpeedCombo;
	private CustomCombo parityCombo;
	private CustomCombo stopBitsCombo;
	private CustomCombo energyScaleCombo;
	private Text pinText;
	private CustomCombo powerMeasureCombo;
	/**
	 * A non-editable Text rather than a Label; it is repacked after each load so its width fits
	 * the shown identifier.
	 */
	private Text idLabel;
	/**
	 * Shows the firmware version from the last loaded bean; it is only read back when saving
	 * without validation.
	 */
	private Label softVersionLabel;
	private CustomCombo deviceTypeCombo;
	
	/**
	 * This function draw all the labels, inputs and combo of the Setup Tab.
	 * @param tabFolder Container of the shell.
	 */
	public SetupTab(TabFolder tabFolder){
		// Kept for popups and colors, which need the shell rather than the tab folder.
		mainShell = tabFolder.getShell();
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE); 
		tabItem.setText(ConnectionsManager.getString("tab.setup"));

		Composite composite = new Composite(tabFolder, SWT.BORDER);  
		tabItem.setControl(composite);
		
		// Vertical position of the current row. The left column puts labels at x 20 and inputs at
		// x 150, the right column at x 330 and 450, and each row adds 40, so rows sit at 20, 60,
		// 100 and so on.
		int topDistance = 20;
		Label nameLabel = new Label (composite, SWT.LEFT);
		nameLabel.setText(ConnectionsManager.getString("setup.name"));
		nameLabel.setLocation(20, topDistance);
		nameLabel.pack();
		
		nameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		nameText.setLocation(150, topDistance);
		nameText.setSize(150, 21);
		
		// Modbus address (2)
		Label modbusAddLabel = new Label (composite, SWT.LEFT);
		modbusAddLabel.setText(ConnectionsManager.getString("setup.modbusAddress"));
		modbusAddLabel.setLocation(330, topDistance);
		modbusAddLabel.pack();
		
		modbusAddText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		modbusAddText.setLocation(450, topDistance);
		modbusAddText.setSize(150, 21);
		
		topDistance += 40;
		
		Label timeZoneLabel = new Label (composite, SWT.LEFT);
		timeZoneLabel.setText(ConnectionsManager.getString("setup.timeZone"));
		timeZoneLabel.setLocation(20, topDistance);
		timeZoneLabel.pack();
		
		//TIME ZONE
		timeZoneCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 3) {
			// SWT throws on subclassing a widget unless checkSubclass is overridden, so every
			// anonymous CustomCombo overrides it with an empty body. The numeric third argument
			// matches the number of entries added right after it.
			protected void checkSubclass () {}
		};
		// Each entry pairs the shown text with an integer code. getSetupBeanForSaving stores the
		// code and setSetupBean selects by code, so the codes must stay in step with the values
		// the bean expects.
		timeZoneCombo.addCustomValue(ConnectionsManager.getString("setup.cet"), 0);
		timeZoneCombo.addCustomValue(ConnectionsManager.getString("setup.wet"), 1);
		timeZoneCombo.addCustomValue(ConnectionsManager.getString("setup.eet"), 2);
		timeZoneCombo.setLocation(150, topDistance);
		timeZoneCombo.setSize(150, 21);

		// Stop bits (2)
		Label stopBitsLabel = new Label (composite, SWT.LEFT);
		stopBitsLabel.setText(ConnectionsManager.getString("setup.stopBits"));
		stopBitsLabel.setLocation(330, topDistance);
		stopBitsLabel.pack();
		
		stopBitsCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 2) {
			protected void checkSubclass () {}
		};
		// The codes are positions, not the bit counts: "1" stop bit is code 0 and "2" is code 1.
		stopBitsCombo.addCustomValue("1", 0);
		stopBitsCombo.addCustomValue("2", 1);
		stopBitsCombo.setLocation(450, topDistance);
		stopBitsCombo.setSize(150, 21);
		
		topDistance += 40;
		
		// Device type
		Label deviceTypeLabel = new Label (composite, SWT.LEFT);
		deviceTypeLabel.setText(ConnectionsManager.getString("setup.deviceType"));
		deviceTypeLabel.setLocation(330, topDistance);
		deviceTypeLabel.pack();
		
		deviceTypeCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 4) {
			protected void checkSubclass () {}
		};
		// Code 0 means no type chosen; codes 1 to 3 are the values tested by isNg9, isNg9Plus and
		// isNg9_96.
		deviceTypeCombo.addCustomValue(ConnectionsManager.getString("setup.nothing"), 0);
		deviceTypeCombo.addCustomValue(ConnectionsManager.getString("setup.ng9"), 1);
		deviceTypeCombo.addCustomValue(ConnectionsManager.getString("setup.ng9plus"), 2);
		deviceTypeCombo.addCustomValue(ConnectionsManager.getString("setup.ng9_96"), 3);
		deviceTypeCombo.setLocation(450, topDistance);
		deviceTypeCombo.setSize(150, 21);

		Label dayLightSavingLabel = new Label (composite, SWT.LEFT);
		dayLightSavingLabel.setText(ConnectionsManager.getString("setup.daylightSavingTime"));
		dayLightSavingLabel.setLocation(20, topDistance);
		dayLightSavingLabel.pack();

		dayLightSavingCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 2) {
			protected void checkSubclass () {}
		};
		dayLightSavingCombo.addCustomValue(ConnectionsManager.getString("setup.daylightDisable"), 0);
		dayLightSavingCombo.addCustomValue(ConnectionsManager.getString("setup.daylightEnable"), 1);
		dayLightSavingCombo.setLocation(150, topDistance);
		dayLightSavingCombo.setSize(150, 21);
		
		topDistance += 40;
		
		Label timeSetLabel = new Label (composite, SWT.LEFT);
		timeSetLabel.setText(ConnectionsManager.getString("setup.timeSet"));
		timeSetLabel.setLocation(20, topDistance);
		timeSetLabel.pack();

		timeSetCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 3) {
			protected void checkSubclass () {}
		};
		timeSetCombo.addCustomValue(ConnectionsManager.getString("setup.wallTime"), 0);
		timeSetCombo.addCustomValue(ConnectionsManager.getString("setup.localTime"), 1);
		timeSetCombo.addCustomValue(ConnectionsManager.getString("setup.utc"), 2);
		timeSetCombo.setLocation(150, topDistance);
		timeSetCombo.setSize(150, 21);

		// Modbus speed (2)
		Label modbusSpeedLabel = new Label (composite, SWT.LEFT);
		modbusSpeedLabel.setText(ConnectionsManager.getString("setup.modbusSpeed"));
		modbusSpeedLabel.setLocation(330, topDistance);
		modbusSpeedLabel.pack();

		modbusSpeedCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 5) {
			protected void checkSubclass () {}
		};
		// Codes are positions in this list, not baud rates: 9600 bps is 0 and 115200 bps is 4.
		modbusSpeedCombo.addCustomValue("9600 bps", 0);
		modbusSpeedCombo.addCustomValue("19200 bps", 1);
		modbusSpeedCombo.addCustomValue("38400 bps", 2);
		modbusSpeedCombo.addCustomValue("57600 bps", 3);
		modbusSpeedCombo.addCustomValue("115200 bps", 4);
		modbusSpeedCombo.setLocation(450, topDistance);
		modbusSpeedCombo.setSize(150, 21);
		
		topDistance += 40;

		Label pfModeLabel = new Label (composite, SWT.LEFT);
		pfModeLabel.setText(ConnectionsManager.getString("setup.powerFactor"));
		pfModeLabel.setLocation(20, topDistance);
		pfModeLabel.pack();

		pfModeCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 2) {
			protected void checkSubclass () {}
		};
		pfModeCombo.addCustomValue(ConnectionsManager.getString("setup.pf1"), 0);
		pfModeCombo.addCustomValue(ConnectionsManager.getString("setup.pf2"), 1);
		pfModeCombo.setLocation(150, topDistance);
		pfModeCombo.setSize(150, 21);

		// Power measure (2)
		Label powerMeasureLabel = new Label (composite, SWT.LEFT);
		powerMeasureLabel.setText(ConnectionsManager.getString("setup.powerMeasure"));
		powerMeasureLabel.setLocation(330, topDistance);
		powerMeasureLabel.pack();

		powerMeasureCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 2) {
			protected void checkSubclass () {}
		};
		powerMeasureCombo.addCustomValue(ConnectionsManager.getString("setup.bidirectional"), 0);
		powerMeasureCombo.addCustomValue(ConnectionsManager.getString("setup.unidirectional"), 1);
		powerMeasureCombo.setLocation(450, topDistance);
		powerMeasureCombo.setSize(150, 21);
		
		topDistance += 40;
		
		Label meterConfLabel = new Label (composite, SWT.LEFT);
		meterConfLabel.setText(ConnectionsManager.getString("setup.meterConfiguration"));
		meterConfLabel.setLocation(20, topDistance);
		meterConfLabel.pack();

		meterConfCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 4) {
			protected void checkSubclass () {}
		};
		// The chosen code becomes the meter configuration type passed to the popup and saved in
		// the bean.
		meterConfCombo.addCustomValue(ConnectionsManager.getString("setup.mono9three0"), 0);
		meterConfCombo.addCustomValue(ConnectionsManager.getString("setup.mono6three1"), 1);
		meterConfCombo.addCustomValue(ConnectionsManager.getString("setup.mono3three2"), 2);
		meterConfCombo.addCustomValue(ConnectionsManager.getString("setup.mono0three3"), 3);
		meterConfCombo.setLocation(150, topDistance);
		meterConfCombo.setSize(150, 21);
		
		// Set measures button
		Button meterConfButton = new Button(composite, SWT.PUSH);
		// Raised by 2 pixels so the button lines up with the combo on the same row.
		meterConfButton.setLocation(310, topDistance - 2);
		meterConfButton.setToolTipText(ConnectionsManager.getString("setup.setMeasures"));
		// Loads the icon from a path relative to the process working directory.
		meterConfButton.setImage(new Image(composite.getDisplay(), "res/image/configuration.png"));
		meterConfButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The popup is first brought in line with the combo's current code, so it opens
				// with the layout for the selected configuration.
				changeConfigurationMeterBean();
				meterConfigurationPopup.openSetSystemLabelPopup();
			}
		});
		meterConfButton.pack();
		
		topDistance += 40;

		Label voltageConstLabel = new Label (composite, SWT.LEFT);
		voltageConstLabel.setText(ConnectionsManager.getString("setup.voltageConstant"));
		voltageConstLabel.setLocation(20, topDistance);
		voltageConstLabel.pack();

		voltageConstText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		voltageConstText.setLocation(150, topDistance);
		voltageConstText.setSize(150, 21);
		
		// Id (2)
		Label idLabelText = new Label (composite, SWT.LEFT);
		idLabelText.setText(ConnectionsManager.getString("setup.identifier"));
		// Labels of the read-only fields are drawn in red.
		idLabelText.setForeground(mainShell.getDisplay().getSystemColor(SWT.COLOR_RED));
		idLabelText.setLocation(330, topDistance);
		idLabelText.pack();
		
		idLabel = new Text(composite, SWT.LEFT);
		idLabel.setEditable(false);
		idLabel.setForeground(mainShell.getDisplay().getSystemColor(SWT.COLOR_RED));
		idLabel.setLocation(450, topDistance);
		// Packed while still empty; setSetupBean packs it again once it has text.
		idLabel.pack();
		
		topDistance += 40;
		
		Label parityLabel = new Label (composite, SWT.LEFT);
		parityLabel.setText(ConnectionsManager.getString("setup.modbusParity"));
		parityLabel.setLocation(20, topDistance);
		parityLabel.pack();

		parityCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 3) {
			protected void checkSubclass () {}
		};
		parityCombo.addCustomValue(ConnectionsManager.getString("setup.none"), 0);
		parityCombo.addCustomValue(ConnectionsManager.getString("setup.even"), 1);
		parityCombo.addCustomValue(ConnectionsManager.getString("setup.odd"), 2);
		parityCombo.setLocation(150, topDistance);
		parityCombo.setSize(150, 21);

		// fw version (2)
		Label fwVerLabelText = new Label (composite, SWT.LEFT);
		fwVerLabelText.setText(ConnectionsManager.getString("setup.fwVersion"));
		fwVerLabelText.setForeground(mainShell.getDisplay().getSystemColor(SWT.COLOR_RED));
		fwVerLabelText.setLocation(330, topDistance);
		fwVerLabelText.pack();
		
		// Packed while still empty; setSetupBean packs it again once it has text.
		softVersionLabel = new Label (composite, SWT.LEFT);
		softVersionLabel.setForeground(mainShell.getDisplay().getSystemColor(SWT.COLOR_RED));
		softVersionLabel.setLocation(450, topDistance);
		softVersionLabel.pack();
		
		topDistance += 40;
		
		Label energyScaleLabel = new Label (composite, SWT.LEFT);
		energyScaleLabel.setText(ConnectionsManager.getString("setup.energyScale"));
		energyScaleLabel.setLocation(20, topDistance);
		energyScaleLabel.pack();

		energyScaleCombo = new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 4) {
			protected void checkSubclass () {}
		};
		// Codes 0 to 3 map to 1 Wh, 10 Wh, 100 Wh and 1 kWh.
		energyScaleCombo.addCustomValue("1 Wh", 0);
		energyScaleCombo.addCustomValue("10 Wh", 1);
		energyScaleCombo.addCustomValue("100 Wh", 2);
		energyScaleCombo.addCustomValue("1 kWh", 3);
		energyScaleCombo.setLocation(150, topDistance);
		energyScaleCombo.setSize(150, 21);
		
		topDistance += 40;

		Label pinLabel = new Label (composite, SWT.LEFT);
		pinLabel.setText(ConnectionsManager.getString("setup.protectionPin"));
		pinLabel.setLocation(20, topDistance);
		pinLabel.pack();

		pinText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		pinText.setLocation(150, topDistance);
		pinText.setSize(150, 21);

		// Must run last: it needs every widget above to exist, and it creates
		// meterConfigurationPopup, which getSetupBeanForSaving and the button listener rely on.
		setSetupBean(SetupBean.getDefaultBean());
	}
	
	/**
	 * This function change the measures according to the selected format.
	 */
	protected void changeConfigurationMeterBean() {
		// The popup is built with a new MeterConfigurationBean only if none exists. An existing
		// popup is changed only when the type differs, so reopening with the same type keeps the
		// channels already entered. For example, with popup type 2, selecting 2 does nothing,
		// while selecting 3 calls setConfigurationType(3).
		int confType = (Integer) meterConfCombo.getSelectedCustomValue();
		if (meterConfigurationPopup == null) {
			meterConfigurationPopup = new MeterConfigurationPopup(mainShell, confType, new MeterConfigurationBean(confType));
		} 
		else if (meterConfigurationPopup.getConfigurationType() != confType) {
			meterConfigurationPopup.setConfigurationType(confType);
		}
	}

	/**
	 * It will return the SetupBean, with all the value of this tab. It will return null if this values are not correct.
	 * @param validationRequest True to validate the values and show a warning popup on the first wrong one.
	 * @return the SetupBean.
	 */
	public SetupBean getSetupBeanForSaving(boolean validationRequest) {
		// Fields that fail to parse while validation is off are not set, and keep whatever a new
		// SetupBean holds.
		SetupBean bean = new SetupBean();
		bean.setName(nameText.getText());
		
		// The identifier and firmware version are copied only when not validating, and only when
		// their text is not empty.
		if (!validationRequest) {
			// In validation, this read only field will be skip
			if (!idLabel.getText().equals("")) {
				bean.setId(idLabel.getText());
			}
			if (!softVersionLabel.getText().equals("")) {
				bean.setFwVersion(softVersionLabel.getText());
			}
		}
		
		bean.setTimeZone((Integer)timeZoneCombo.getSelectedCustomValue());
		bean.setDayLightSaving((Integer)dayLightSavingCombo.getSelectedCustomValue());
		bean.setTimeFormat((Integer)timeSetCombo.getSelectedCustomValue());
		bean.setFactorPowerMode((Integer) pfModeCombo.getSelectedCustomValue());
		
		// We are sure that meterConfigurationPopup is always set
		MeterConfigurationBean confBean = meterConfigurationPopup.getConfigurationBean();
		// Run before the type is copied so the popup's type matches the combo even if the measures
		// button was never pressed after changing the selection.
		this.changeConfigurationMeterBean();
		confBean.setConfigurationType(meterConfigurationPopup.getConfigurationType());
		
		// Check channel names
		if (validationRequest) {
			// Checks channel names in list order; labelIndex is 1-based and is added to the
			// message to point at the failing channel.
			List<ChannelBean> channels = confBean.getChannels();
			int labelIndex = 1;
			for (ChannelBean channel : channels) {
				String name = channel.getName();
				// Names are upper-cased before checking, so lower-case letters pass the character
				// test below.
				name = name.toUpperCase();
				// Max length = 8 char
				if (name.length() > 8) {
					Ng9Configurator.openMessagePopup(
							 ConnectionsManager.getString("popup.warning"),
							 ConnectionsManager.getString("popup.error.nameTooLong")+" "+labelIndex, 
							 SWT.ICON_WARNING); 	
					return null;
				}

				// Check for chars
				for (int i=0; i<name.length(); i++) {
					// Allowed characters are codes 32 to 90: space, digits, common punctuation and
					// upper-case letters. For example, "Line_1" becomes "LINE_1" and is rejected,
					// because '_' is 95.
					if ((name.charAt(i)<32) || (name.charAt(i)>90)) {
						Ng9Configurator.openMessagePopup(
								 ConnectionsManager.getString("popup.warning"),
								 ConnectionsManager.getString("popup.error.nameInvalidCharacter")+" "+labelIndex, 
								 SWT.ICON_WARNING); 
						return null;
					} 
				}
				
				// The upper-cased name is written back into the channel object. Channels before a
				// failing one have already been rewritten when the method returns null.
				channel.setName(name);
				labelIndex++;
			}
		}
		
		bean.setMeterConfiguration(confBean);
		
		try {
			// The catch also covers any exception thrown by the text read, not only a
			// NumberFormatException from parsing.
			bean.setVoltageConstant(Float.parseFloat(voltageConstText.getText()));
		} catch (Exception e) {
			if (validationRequest) {
				Ng9Configurator.openMessagePopup(
						 ConnectionsManager.getString("popup.warning"),
						 ConnectionsManager.getString("popup.error.voltageConst"), 
						 SWT.ICON_WARNING); 	
				return null;
			}
		}
		
		try {
			int modbusAddress = Integer.parseInt(modbusAddText.getText(), 10);
			// Out-of-range values are thrown so they share the catch path with unparsable text:
			// "0" and "248" are rejected, while "12" is stored.
			if (modbusAddress < 1 || modbusAddress > 247) {
				throw new Exception();
			}
			bean.setModbusAddress(modbusAddress);
		} catch (Exception e) {
			if (validationRequest) {
				Ng9Configurator.openMessagePopup(
						 ConnectionsManager.getString("popup.warning"),
						 ConnectionsManager.getString("popup.error.modbusAddress"), 
						 SWT.ICON_WARNING); 	
				return null;
			}
		}
		
		// Speed, parity and stop bits are stored as their combo codes, not as baud rates or
		// counts.
		bean.setModbusSpeed((Integer) modbusSpeedCombo.getSelectedCustomValue());
		bean.setModbusParity((Integer) parityCombo.getSelectedCustomValue());
		bean.setStopBits((Integer) stopBitsCombo.getSelectedCustomValue());
		
		bean.setEnergyScale((Integer) energyScaleCombo.getSelectedCustomValue());
		
		try {
			int pin = Integer.parseInt(pinText.getText(), 10);
			// The PIN is an unsigned 16-bit value, 0 to 65535. Empty or non-numeric text fails in
			// parseInt and takes the same path.
			if (pin < 0 || pin > 65535) {
				throw new Exception();
			}
			bean.setProtectionPin(pin);
		} catch (Exception e) {
			if (validationRequest) {
				Ng9Configurator.openMessagePopup(
						 ConnectionsManager.getString("popup.warning"),
						 ConnectionsManager.getString("popup.error.pinProtection"), 
						 SWT.ICON_WARNING); 	
				return null;
			}
		}
		
		bean.setPowerMeasure((Integer) powerMeasureCombo.getSelectedCustomValue());
		
			// The selected device type code is saved as the option code.
			bean.setOptionCode((Integer) deviceTypeCombo.getSelectedCustomValue());

		// Reached only when every check passed or validation was off.
		return bean;
	}
	
	/**
	 * Load in the Setup tab the value inside SetupBean.  
	 * @param bean SetupBean, containing the values to show.
	 */
	public void setSetupBean(SetupBean bean){
		// A null name is shown as empty text.
		nameText.setText(bean.getName()!=null?bean.getName():"");
		
		timeZoneCombo.setSelectedCustomValue(bean.getTimeZone());
		dayLightSavingCombo.setSelectedCustomValue(bean.getDayLightSaving());
		timeSetCombo.setSelectedCustomValue(bean.getTimeFormat());

		pfModeCombo.setSelectedCustomValue(bean.getFactorPowerMode());
		
		// The bean must carry a meter configuration; its type picks the combo entry and sets up
		// the new popup.
		int configurationType = bean.getMeterConfiguration().getConfigurationType();
		meterConfCombo.setSelectedCustomValue(configurationType);
		// Each load builds a new popup around the bean's own configuration, dropping any channel
		// edits held by the previous popup.
		meterConfigurationPopup = new MeterConfigurationPopup(mainShell, configurationType, bean.getMeterConfiguration());
		
		// The float is shown in Java's default text form, for example 230.0 as "230.0", which
		// parseFloat reads back when saving.
		voltageConstText.setText(""+bean.getVoltageConstant());

		modbusAddText.setText(""+bean.getModbusAddress());
		modbusSpeedCombo.setSelectedCustomValue(bean.getModbusSpeed());
		parityCombo.setSelectedCustomValue(bean.getModbusParity());
		stopBitsCombo.setSelectedCustomValue(bean.getStopBits());

		energyScaleCombo.setSelectedCustomValue(bean.getEnergyScale());

		// Shown as plain decimal text; when saving, it is parsed back and must be in the range 0
		// to 65535.
		pinText.setText(""+bean.getProtectionPin());

		powerMeasureCombo.setSelectedCustomValue(bean.getPowerMeasure());
		
		// read-only values
		idLabel.setText(bean.getId()!=null?bean.getId():"");
		// Repacked so the field's width fits the new text.
		idLabel.pack();
		softVersionLabel.setText(bean.getFwVersion()!=null?bean.getFwVersion():"");
		softVersionLabel.pack();
		deviceTypeCombo.setSelectedCustomValue(bean.getOptionCode());	
		// After a bean with a nonzero device type is loaded, the combo is disabled so the type
		// cannot be changed from this tab. Type 0 makes it selectable again.
		if (bean.getOptionCode() != 0){
			deviceTypeCombo.setEnabled(false);
		} else {
			deviceTypeCombo.setEnabled(true);
		}
	}
	
	/**
	 * @return true if the NG9 device type is selected
	 */
	public boolean isNg9(){
		// The selected code is unboxed from the combo; code 1 means NG9.
		if ((Integer) deviceTypeCombo.getSelectedCustomValue() == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if the NG9+ device type is selected
	 */
	public boolean isNg9Plus(){
		// Code 2 means NG9+.
		if ((Integer) deviceTypeCombo.getSelectedCustomValue() == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if the NG9-96 device type is selected
	 */
	public boolean isNg9_96(){
		// Code 3 means NG9-96.
		if ((Integer) deviceTypeCombo.getSelectedCustomValue() == 3) {
			return true;
		}
		return false;
	}
}
