/*
 * Builds a settings tab where the user picks a connection type and enters the timeout, node
 * address, PIN and the fields for that type, and converts between those widgets and a
 * CommunicationBean. createCommunicationPanel places every widget at fixed pixel positions and
 * groups them into serial, GSM and ethernet lists. A listener on the type combo switches the
 * visibility of those lists. setCommunicationBean fills the widgets and fires that listener, and
 * getCommunicationBeanForSaving reads them back. Both need the widget fields that
 * createCommunicationPanel creates; the TabFolder constructor calls it, the no-argument
 * constructor does not.
 */
package it.zalveTec.tabs;

import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.CustomCombo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * This class creates the communication tab.
 */
public class CommunicationTab {
	/**
	 * Input widgets created by createCommunicationPanel and read or written by the bean conversion
	 * methods; they stay null until that panel is built.
	 */
	private CustomCombo typeCombo;
	private Text serialPortText;
	private CustomCombo baudRateCombo;
	private CustomCombo dataBitsCombo;
	private CustomCombo parityCombo;
	private CustomCombo stopBitCombo;
	private Text initialText;
	private Text telText;
	private Text ipText;
	private Text portText;
	private Text timeoutText;
	private Text nodeAddressText;
	private Text pinText;
	
	/**
	 * Constructor for the CommunicationTab class.
	 * 
	 * @param tabFolder a TabFolder which will be the parent of the new instance (cannot be null)
	 *
	 */
	public CommunicationTab(TabFolder tabFolder){
		// The composite is both the tab's control and the panel's parent. Filling it with the
		// default bean afterwards also sets the initial field visibility through
		// setCommunicationBean.
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(ConnectionsManager.getString("tab.communication"));
		Composite composite = new Composite(tabFolder, SWT.BORDER);
		tabItem.setControl(composite);
		createCommunicationPanel(composite);
		setCommunicationBean(CommunicationBean.getDefaultBean());		
	}
	
	/**
	 * Creates no widgets, so createCommunicationPanel must be called before setCommunicationBean
	 * or getCommunicationBeanForSaving, which otherwise dereference null fields.
	 */
	public CommunicationTab(){}
	
	
	/**
	 * Composite creation for Communication tab. The Communication tab contains the 
	 * settings for communication with the instrument; the serial, GSM and ethernet 
	 * fields are shown or hidden depending on the selected type.
	 * 
	 * @param composite a Composite which will be the parent of the new instance (cannot be null)
	 */
	public void createCommunicationPanel(Composite composite){	
		
		// Layout is absolute: rows are 40 pixels apart, labels sit at x 20 and inputs at x 160,
		// and no layout manager resizes anything.
		Label typeLabel			= new Label(composite, SWT.LEFT);
		typeLabel.setText(ConnectionsManager.getString("setup.type"));
		typeLabel.setLocation(20, 30);
		typeLabel.pack();
		// The empty checkSubclass override stops SWT from rejecting an anonymous subclass of a
		// widget class. The third argument equals the number of values added below, 4 here.
		typeCombo		= new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 4){
			@Override
			protected void checkSubclass(){}
		};
		// The values 0 to 3 are what the selection listener and both switch statements test, so
		// they must stay in step with those checks.
		typeCombo.addCustomValue(ConnectionsManager.getString("commu.modbusRtu"), 0);
		typeCombo.addCustomValue(ConnectionsManager.getString("commu.gsm"), 1);
		typeCombo.addCustomValue(ConnectionsManager.getString("commu.modbusTcp"), 2);
		typeCombo.addCustomValue(ConnectionsManager.getString("commu.modbusRtuOverTcp"), 3);

		typeCombo.setLocation(160, 30);
		typeCombo.setSize(110, 21);
		
		Label timeoutLabel		= new Label(composite, SWT.LEFT);
		timeoutLabel.setText(ConnectionsManager.getString("commu.timeout"));
		timeoutLabel.setLocation(20, 70);
		timeoutLabel.pack();
		timeoutText		= new Text(composite, SWT.BORDER | SWT.SINGLE);
		timeoutText.setLocation(160, 70);
		timeoutText.setSize(110, 21);
		
		Label slaveAddLabel		= new Label(composite, SWT.LEFT);
		slaveAddLabel.setText(ConnectionsManager.getString("setup.modbusAddress"));
		slaveAddLabel.setLocation(20, 110);
		slaveAddLabel.pack();
		nodeAddressText			= new Text(composite, SWT.BORDER | SWT.SINGLE);
		nodeAddressText.setLocation(160, 110);
		nodeAddressText.setSize(110, 20);
		
		Label slavePinLabel		= new Label(composite, SWT.LEFT);
		slavePinLabel.setText(ConnectionsManager.getString("com.slavePin"));
		slavePinLabel.setLocation(20, 150);
		slavePinLabel.pack();
		pinText			= new Text(composite, SWT.BORDER | SWT.SINGLE);
		pinText.setLocation(160, 150);
		pinText.setSize(110, 20);
		
		// These lists let the listener show or hide a whole group of controls at once. They are
		// final because the anonymous listener captures them.
		final List<Control> serialComposite = new ArrayList<Control>();
		final List<Control> gsmComposite = new ArrayList<Control>();
		final List<Control> ethernetComposite = new ArrayList<Control>();
		
		Label serialPortLabel = new Label(composite, SWT.LEFT);
		serialPortLabel.setText(ConnectionsManager.getString("commu.serialPort"));
		serialPortLabel.setLocation(20, 190);
		serialPortLabel.pack();
		serialPortText		= new Text(composite, SWT.BORDER | SWT.SINGLE);
		serialPortText.setLocation(160, 190);
		serialPortText.setSize(110, 21);
		
		Label baudRateLabel = new Label(composite, SWT.LEFT);
		baudRateLabel.setText(ConnectionsManager.getString("commu.baudRate"));
		baudRateLabel.setLocation(20, 230);
		baudRateLabel.pack();
		baudRateCombo	= new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 10){
			@Override
			protected void checkSubclass(){}
		};
		baudRateCombo.addCustomValue("1200", 1200);
		baudRateCombo.addCustomValue("2400", 2400);
		baudRateCombo.addCustomValue("4800", 4800);
		baudRateCombo.addCustomValue("7200", 7200);
		baudRateCombo.addCustomValue("9600", 9600);
		baudRateCombo.addCustomValue("14400", 14400);
		baudRateCombo.addCustomValue("19200", 19200);
		baudRateCombo.addCustomValue("38400", 38400);
		baudRateCombo.addCustomValue("57600", 57600);
		baudRateCombo.addCustomValue("115200", 115200);
		baudRateCombo.setLocation(160, 230);
		baudRateCombo.setSize(110, 21);
		
		Label dataBitsLabel = new Label(composite, SWT.LEFT);
		dataBitsLabel.setText(ConnectionsManager.getString("commu.dataBits"));
		dataBitsLabel.setLocation(20, 270);
		dataBitsLabel.pack();
		dataBitsCombo	= new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 5){
			@Override
			protected void checkSubclass(){}
		};
		dataBitsCombo.addCustomValue("4", 4);
		dataBitsCombo.addCustomValue("5", 5);
		dataBitsCombo.addCustomValue("6", 6);
		dataBitsCombo.addCustomValue("7", 7);
		dataBitsCombo.addCustomValue("8", 8);
		dataBitsCombo.setLocation(160, 270);
		dataBitsCombo.setSize(110, 21);
		
		Label parityLabel = new Label(composite, SWT.LEFT);
		parityLabel.setText(ConnectionsManager.getString("commu.parity"));
		parityLabel.setLocation(20, 310);
		parityLabel.pack();
		parityCombo		= new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 5){
			@Override
			protected void checkSubclass(){}
		};
		parityCombo.addCustomValue(ConnectionsManager.getString("commu.none"), 0);
		parityCombo.addCustomValue(ConnectionsManager.getString("commu.odd"), 1);
		parityCombo.addCustomValue(ConnectionsManager.getString("commu.even"), 2);
		parityCombo.addCustomValue(ConnectionsManager.getString("commu.mark"), 3);
		parityCombo.addCustomValue(ConnectionsManager.getString("commu.space"), 4);
		parityCombo.setLocation(160, 310);
		parityCombo.setSize(110, 21);
		
		Label stopBitLabel = new Label(composite, SWT.LEFT);
		stopBitLabel.setText(ConnectionsManager.getString("commu.stopBit"));
		stopBitLabel.setLocation(20, 350);
		stopBitLabel.pack();
		stopBitCombo	= new CustomCombo(composite, SWT.BORDER | SWT.DROP_DOWN, 2){
			@Override
			protected void checkSubclass(){}
		};
		stopBitCombo.addCustomValue("1", 1);
		stopBitCombo.addCustomValue("2", 2);
		stopBitCombo.setLocation(160, 350);
		stopBitCombo.setSize(110, 21);
		
		serialComposite.add(serialPortLabel);
		serialComposite.add(serialPortText);
		serialComposite.add(baudRateCombo);
		serialComposite.add(baudRateLabel);
		serialComposite.add(dataBitsLabel);
		serialComposite.add(dataBitsCombo);
		serialComposite.add(parityLabel);
		serialComposite.add(parityCombo);
		serialComposite.add(stopBitLabel);
		serialComposite.add(stopBitCombo);
		
		// The GSM rows sit below the serial ones, at y 390 and 430, because type 1 shows both
		// groups together.
		Label initialLabel = new Label(composite, SWT.LEFT);
		initialLabel.setText(ConnectionsManager.getString("commu.initialization"));
		initialLabel.setLocation(20, 390);
		initialLabel.pack();
		initialText		= new Text(composite, SWT.BORDER | SWT.SINGLE);
		initialText.setLocation(160, 390);
		initialText.setSize(110, 21);
		
		Label telLabel = new Label(composite, SWT.LEFT);
		telLabel.setText(ConnectionsManager.getString("commu.phone"));
		telLabel.setLocation(20, 430);
		telLabel.pack();
		telText			= new Text(composite, SWT.BORDER | SWT.SINGLE);
		telText.setLocation(160, 430);
		telText.setSize(110, 21);
		
		gsmComposite.add(initialLabel);
		gsmComposite.add(initialText);
		gsmComposite.add(telLabel);
		gsmComposite.add(telText);		
		

		// The IP and port rows reuse y 190 and 230 of the serial port and baud rate rows. They
		// overlap on screen, and the listener keeps only one of the two groups visible for types 0
		// to 3.
		Label ipLabel = new Label(composite, SWT.LEFT);
		ipLabel.setText(ConnectionsManager.getString("commu.ip"));
		ipLabel.setLocation(20, 190);
		ipLabel.pack();
		ipText		= new Text(composite, SWT.BORDER | SWT.SINGLE);
		ipText.setLocation(160, 190);
		ipText.setSize(110, 21);
		
		Label portLabel = new Label(composite, SWT.LEFT);
		portLabel.setText(ConnectionsManager.getString("commu.port"));
		portLabel.setLocation(20, 230);
		portLabel.pack();
		portText		= new Text(composite, SWT.BORDER | SWT.SINGLE);
		portText.setLocation(160, 230);
		portText.setSize(110, 21);
		
		ethernetComposite.add(ipLabel);
		ethernetComposite.add(ipText);
		ethernetComposite.add(portLabel);
		ethernetComposite.add(portText);
		

		// Types 0 and 1 show the serial group, type 1 adds the GSM group, and types 2 and 3 show
		// only the ethernet group. Any other value leaves visibility as it was.
		typeCombo.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				int selectedValue	= (Integer) typeCombo.getSelectedCustomValue();
				if(selectedValue == 0){
					for(Control serial :serialComposite){
						serial.setVisible(true);
					}
					for(Control gsm :gsmComposite){
						gsm.setVisible(false);
					}
					for(Control eth :ethernetComposite){
						eth.setVisible(false);
					}
				}else if(selectedValue == 1){
					for(Control serial :serialComposite){
						serial.setVisible(true);
					}
					for(Control gsm :gsmComposite){
						gsm.setVisible(true);
					}
					for(Control eth :ethernetComposite){
						eth.setVisible(false);
					}
				}else if(selectedValue == 2){
					for(Control serial :serialComposite){
						serial.setVisible(false);
					}
					for(Control gsm :gsmComposite){
						gsm.setVisible(false);
					}
					for(Control eth :ethernetComposite){
						eth.setVisible(true);
					}
				}else if(selectedValue == 3){
					for(Control serial :serialComposite){
						serial.setVisible(false);
					}
					for(Control gsm :gsmComposite){
						gsm.setVisible(false);
					}
					for(Control eth :ethernetComposite){
						eth.setVisible(true);
					}					
				}
			}
		});
	}

	/**
	 * Builds a CommunicationBean from the values currently entered in the tab.
	 * 
	 * @return the bean to save
	 */
	public CommunicationBean getCommunicationBeanForSaving(){
		// Starting from the default bean means any field that is not read below, or fails to
		// parse, keeps its default. For example, a timeout of "abc" makes parseInt throw, the
		// exception is ignored, and the default timeout is saved.
		CommunicationBean bean		= CommunicationBean.getDefaultBean();
		int type					= (Integer) typeCombo.getSelectedCustomValue();
		bean.setType(type);
		try{
			bean.setTimeout(Integer.parseInt(timeoutText.getText(), 10));
		}catch(Exception e){}
		try{
			bean.setNodeId(Integer.parseInt(nodeAddressText.getText(), 10));
		}catch(Exception e){}
		try{
			bean.setPin(Integer.parseInt(pinText.getText(),10));
		}catch(Exception e){}
		
		// Serial and TCP types both store their port text in the same bean port field. Phone and
		// initialization are saved only for type 1, and values typed into hidden groups are
		// dropped.
		switch (type) {
			case 0:
			case 1:
				bean.setPort(serialPortText.getText());
				bean.setBaudRate((Integer) baudRateCombo.getSelectedCustomValue());
				bean.setDataBits((Integer) dataBitsCombo.getSelectedCustomValue());
				bean.setParity((Integer) parityCombo.getSelectedCustomValue());
				bean.setStopBit((Integer) stopBitCombo.getSelectedCustomValue());
				if(type == 1){
					bean.setTel(telText.getText());
					bean.setInitialization(initialText.getText());
				}
				break;
			case 2:
			case 3:
				bean.setPort(portText.getText());
				bean.setIp(ipText.getText());
				break;
			default:
				break;
		}
		return bean;
	}

	/**
	 * Fills the tab fields with the values of the given bean.
	 * 
	 * @param bean the communication settings to show
	 */
	public void setCommunicationBean(CommunicationBean bean){
		// Only the fields of the bean's type are copied into the type-specific widgets; the other
		// group keeps its current text.
		int type = bean.getType();
		typeCombo.setSelectedCustomValue(type);
		timeoutText.setText(bean.getTimeout()+"");
		nodeAddressText.setText(bean.getNodeId()+"");
		pinText.setText(bean.getPin()+"");
		
		switch (type) {
			case 0:
			case 1:
				serialPortText.setText(bean.getPort());
				baudRateCombo.setSelectedCustomValue(bean.getBaudRate());
				dataBitsCombo.setSelectedCustomValue(bean.getDataBits());
				parityCombo.setSelectedCustomValue(bean.getParity());
				stopBitCombo.setSelectedCustomValue(bean.getStopBit());
				if(type == 1){
					telText.setText(bean.getTel());
				}
				break;
			case 2:
			case 3:
				portText.setText(bean.getPort());
				ipText.setText(bean.getIp());
				break;
			default:
				break;
		}
		// The initialization string is shown for every type, although
		// getCommunicationBeanForSaving reads it back only for type 1.
		initialText.setText(bean.getInitialization());
		// Firing the selection event by hand runs the visibility listener for the type just set,
		// so the visible group matches the bean. The listener ignores its event argument, so null
		// is passed.
		typeCombo.notifyListeners(SWT.Selection, null);
	}
}
