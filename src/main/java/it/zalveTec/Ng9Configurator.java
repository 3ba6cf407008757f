/*
 * Runs an SWT desktop window for editing an instrument configuration, saving and loading it as
 * XML, and driving device operations over a Modbus connector chosen on the communication tab. The
 * constructor builds the menu, toolbar and tab folder, then stays in the event loop until the
 * shell is disposed. Each device action checks the connector, the timeout and the node address,
 * opens a wait popup and starts a worker on its own thread, kept in runningOperation. Workers
 * report back through static methods that queue work on the UI thread with asyncExec or syncExec.
 * The window, connector and measure state all sit in static fields shared by every method.
 */
package it.zalveTec;

import com.lordetra.log5j.Logger;

import it.zalveTec.bean.CommunicationBean;
import it.zalveTec.bean.Ng9GeneralBean;
import it.zalveTec.bean.SetupBean;
import it.zalveTec.connectors.GeneralConnector;
import it.zalveTec.connectors.ModbusGsmConnector;
import it.zalveTec.connectors.ModbusRtuConnector;
import it.zalveTec.connectors.ModbusRtuOverTcpConnector;
import it.zalveTec.connectors.ModbusTcpConnector;
import it.zalveTec.tabs.CommonMeasureTab;
import it.zalveTec.tabs.CommunicationTab;
import it.zalveTec.tabs.EnergyTab;
import it.zalveTec.tabs.Group1MeasureTab;
import it.zalveTec.tabs.Group2MeasureTab;
import it.zalveTec.tabs.Group3MeasureTab;
import it.zalveTec.tabs.SetupTab;
import it.zalveTec.threads.ReadConfigurationThread;
import it.zalveTec.threads.ReadEnergyValuesThread;
import it.zalveTec.threads.ReadRealtimeValues;
import it.zalveTec.threads.RebootNg9Thread;
import it.zalveTec.threads.ResetRegisterCounterThread;
import it.zalveTec.threads.SendConfigurationThread;
import it.zalveTec.threads.SetEnergyValuesThread;
import it.zalveTec.threads.SuperCommonThread;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.CustomCombo;
import it.zalveTec.utils.GeneralUtils;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class for start the Application
 */
public class Ng9Configurator {

    private final static Logger log = Logger.getLogger();

    /**
     * Initial window size. The resize listener keeps the tab folder 12 px narrower and 80 px
     * shorter than the shell, so 650x700 gives the 638x620 that createAllTabs sets at start.
     */
    public static final int START_SHELL_WIDTH = 650;
    public static final int START_SHELL_HEIGHT = 700;

    /**
     * Size of the wait popup, also used in openWaitPopup to centre it over the main window.
     */
    public static final int WAIT_POPUP_WIDTH = 300;
    public static final int WAIT_POPUP_HEIGHT = 150;

    /**
     * Shown in the window title and in the help popup.
     */
    public static final String SOFTWARE_VERSION = "1.6";

    // What XMLEncoder writes for the configuration beans; see isPlainBeanXml
    private static final List<String> BEAN_XML_ELEMENTS = Arrays.asList("java", "object", "void", "string",
            "char", "int", "float", "boolean", "long", "double", "short", "byte", "null");
    /**
     * Attribute names accepted whatever their value, such as the ids and indexes XMLEncoder
     * writes; class, method and property are checked by value in isPlainBeanXml instead.
     */
    private static final List<String> BEAN_XML_ATTRIBUTES = Arrays.asList("version", "id", "idref", "index",
            "code");

    /**
     * Locale codes stored as the combo values in the settings popup and passed to
     * savePrestartPropertiesFile as the program language.
     */
    public static final String LANGUAGE_IT_CONST = "it_IT";
    public static final String LANGUAGE_EN_CONST = "en_US";

    /**
     * Main window, static so the static callbacks used by worker threads can reach it; every popup
     * and message box uses it as parent.
     */
    static Shell shell;
    /**
     * The current wait popup. Each openWaitPopup call replaces the reference, and
     * openMessagePopup, openConnectionDone and cancelOperation dispose it.
     */
    private static Shell popupDialog;

    /**
     * Holds all tabs; its selection listener starts and stops the realtime measure reads.
     */
    private static TabFolder tabFolder;
    private static CommunicationTab viewCommunicationTab;
    private static SetupTab viewSetupTab;
    private static EnergyTab viewEnergyTab;
    private static CommonMeasureTab viewCommonMeasureTab;
    private static Group1MeasureTab viewGroup1MeasureTab;
    private static Group2MeasureTab viewGroup2MeasureTab;
    private static Group3MeasureTab viewGroup3MeasureTab;

    /**
     * Connector of the current or pending connection, and every device action checks it first. The
     * open-connection button and openConnectionDone set it, and changeConnectionAction(false)
     * clears it.
     */
    private static GeneralConnector generalConnectorObj;

    /**
     * Defaults from the settings popup. The communication bean, when not null, is applied by New
     * and when the tabs are created.
     */
    private static String defaultProgramLanguage;
    private static CommunicationBean defaultCommunicationBean;
    /**
     * Changed only inside the runnable queued by changeConnectionAction. It decides whether the
     * toolbar button closes or opens a connection, and whether Exit is refused.
     */
    private static boolean connectionActive = false;
    /**
     * Toolbar button whose tooltip and icon changeConnectionAction swaps between open and close.
     */
    private static ToolItem openConnItem;

    /**
     * Object for manage the real time read of measure
     */
    private static ReadRealtimeValues readMeasure = null;
    /**
     * Last device worker started. Each action resets it to null first, and it is handed to each
     * new realtime reader when a measure tab is selected.
     */
    private static SuperCommonThread runningOperation = null;
    /**
     * Path of the last opened or saved file. Save writes there directly, while null makes Save ask
     * for a path.
     */
    private String fileToOpen = null;

    /**
     * Builds the window and then blocks in the event loop, so the constructor returns only after
     * the shell is disposed.
     */
    public Ng9Configurator(Display display) {

        shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setText(ConnectionsManager.getString("label.ng9Configurator") + " " + SOFTWARE_VERSION);
        // The image path is relative to the working directory, so the program has to start from
        // the folder holding res.
        shell.setImage(new Image(display, "res/image/ng9Configurator.png"));

        // The menu bar and toolbar are made before the tabs. The toolbar sits at the top, and
        // createAllTabs places the tab folder at y 25 below it.
        createMenuBar();

        createAllTabs();

        shell.setSize(START_SHELL_WIDTH, START_SHELL_HEIGHT);
        shell.setLocation(100, 100);
        // Keeps the tab folder filling the window minus a fixed margin for the frame, menu and
        // toolbar.
        shell.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                tabFolder.setSize(shell.getSize().x - 12, shell.getSize().y - 80);
            }
        });
        // Closing the window always ends the process. With a live connection the connector's
        // closeConnectionPopup runs first.
        shell.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                if (connectionActive) {
                    generalConnectorObj.closeConnectionPopup();
                    event.doit = true;
                    System.exit(0);

                } else {
                    event.doit = true;
                    System.exit(0);
                }
            }
        });
        shell.open();

        // Set up the event loop.
        while (!shell.isDisposed()) {
            // readAndDispatch returns false when the queue is empty; sleeping then avoids a busy
            // loop until the next event arrives.
            if (!display.readAndDispatch()) {
                // If no more entries in event queue
                display.sleep();
            }
        }
    }

    /**
     * Builds the File, Device and Help menus and the toolbar. Toolbar buttons call the same
     * methods as the matching menu items, except the connection button, which has no menu entry.
     */
    private void createMenuBar() {

        // Create the menu bar
        Menu menuBar = new Menu(shell, SWT.BAR);

        // FILE
        MenuItem cascadeFileMenu = new MenuItem(menuBar, SWT.CASCADE);
        cascadeFileMenu.setText(ConnectionsManager.getString("menu.file"));

        Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
        cascadeFileMenu.setMenu(fileMenu);

        MenuItem newItem = new MenuItem(fileMenu, SWT.PUSH);
        newItem.setText(ConnectionsManager.getString("menu.new"));
        newItem.setImage(new Image(shell.getDisplay(), "res/image/newFile.png"));
        newItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Forgetting the path makes the next Save ask for one instead of overwriting the
                // last file.
                fileToOpen = null;

                viewSetupTab.setSetupBean(SetupBean.getDefaultBean());

                // Prefers the communication defaults saved in the settings popup over the built-in
                // defaults.
                if (defaultCommunicationBean != null) {
                    viewCommunicationTab.setCommunicationBean(defaultCommunicationBean);
                } else {
                    viewCommunicationTab.setCommunicationBean(CommunicationBean.getDefaultBean());
                }
            }
        });

        MenuItem openItem = new MenuItem(fileMenu, SWT.PUSH);
        openItem.setText(ConnectionsManager.getString("menu.open"));
        openItem.setImage(new Image(shell.getDisplay(), "res/image/openFile.png"));
        openItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The dialog starts in the C: root and lists only .xml files.
                FileDialog openDialog = new FileDialog(shell, SWT.OPEN);
                openDialog.setFilterPath("C:/");
                openDialog.setFilterExtensions(new String[]{"*.xml"});
                // open returns null when the dialog is cancelled, which skips both the stream and
                // the decoding below.
                fileToOpen = openDialog.open();

                InputStream openFile = null;
                try {
                    if (fileToOpen != null) {
                        openFile = new FileInputStream(fileToOpen);
                    }
                } catch (FileNotFoundException e2) {
                    fileToOpen = null;
                    log.error("Error while opening file", e2);
                }

                if (openFile != null) {
                    XMLDecoder xml = null;
                    try {
                        // The whole file is read once, so the same bytes are first checked and
                        // then decoded.
                        byte[] content = openFile.readAllBytes();
                        // XMLDecoder creates whatever objects and calls whatever methods the XML
                        // names, so only files shaped like what Save writes reach it.
                        if (!isPlainBeanXml(content)) {
                            throw new IOException("Not a configuration file: " + fileToOpen);
                        }
                        xml = new XMLDecoder(new ByteArrayInputStream(content));
                        // A root object of another type throws ClassCastException here; the catch
                        // below logs it, and both tabs stay as they were.
                        Ng9GeneralBean bean = (Ng9GeneralBean) xml.readObject();

                        viewSetupTab.setSetupBean(bean.getSetup());

                        viewCommunicationTab.setCommunicationBean(bean.getCommunication());
                    } catch (Exception e1) {
                        log.error("Error while decoding xml file", e1);
                    } finally {
                        // Closes the decoder when one was made, then the file stream in every
                        // case; a close failure is only logged.
                        if (xml != null) {
                            xml.close();
                        }
                        try {
                            openFile.close();
                        } catch (IOException e1) {
                            log.error("Error while closing file", e1);
                        }
                    }
                }
            }
        });

        MenuItem saveItem = new MenuItem(fileMenu, SWT.PUSH);
        saveItem.setText(ConnectionsManager.getString("menu.save"));
        saveItem.setImage(new Image(shell.getDisplay(), "res/image/saveIcon.png"));
        saveItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // false overwrites fileToOpen when it is known, and otherwise asks for a path.
                saveNewOrOverwriteFile(false);
            }
        });

        MenuItem saveAsItem = new MenuItem(fileMenu, SWT.PUSH);
        saveAsItem.setText(ConnectionsManager.getString("menu.saveAs"));
        saveAsItem.setImage(new Image(shell.getDisplay(), "res/image/saveAsIcon.png"));
        saveAsItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // true always asks for a path, even when a file is already open.
                saveNewOrOverwriteFile(true);
            }
        });

        MenuItem settingsItem = new MenuItem(fileMenu, SWT.PUSH);
        settingsItem.setText(ConnectionsManager.getString("menu.settings"));
        settingsItem.setImage(new Image(shell.getDisplay(), "res/image/settingsIcon.png"));
        settingsItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openSettingsPopup();
            }
        });

        new MenuItem(fileMenu, SWT.SEPARATOR);

        MenuItem exitItem = new MenuItem(fileMenu, SWT.PUSH);
        exitItem.setText(ConnectionsManager.getString("menu.exit"));
        exitItem.setImage(new Image(shell.getDisplay(), "res/image/exitIcon.png"));
        exitItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Exit is refused while connected, unlike closing the window, so the connection
                // must first be closed with the toolbar button.
                if (connectionActive) {
                    MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    messageBox.setText(ConnectionsManager.getString("popup.warning"));
                    messageBox.setMessage(ConnectionsManager.getString("popup.closeConnBeforeExit"));
                    messageBox.open();
                } else {
                    // Disposing the display ends the event loop; System.exit then ends the process
                    // with any worker threads still running.
                    shell.getDisplay().dispose();
                    System.exit(0);
                }
            }
        });

        // DEVICE
        MenuItem cascadeDeviceMenu = new MenuItem(menuBar, SWT.CASCADE);
        cascadeDeviceMenu.setText(ConnectionsManager.getString("menu.device"));

        Menu deviceMenu = new Menu(shell, SWT.DROP_DOWN);
        cascadeDeviceMenu.setMenu(deviceMenu);

        MenuItem sendFunConfItem = new MenuItem(deviceMenu, SWT.PUSH);
        sendFunConfItem.setText(ConnectionsManager.getString("menu.sendConfiguration"));
        sendFunConfItem.setImage(new Image(shell.getDisplay(), "res/image/sendFunction.png"));
        sendFunConfItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                sendConfigurationMethod();
            }
        });

        MenuItem readConfItem = new MenuItem(deviceMenu, SWT.PUSH);
        readConfItem.setText(ConnectionsManager.getString("menu.readConfiguration"));
        readConfItem.setImage(new Image(shell.getDisplay(), "res/image/readConfiguration.png"));
        readConfItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                readConfigurationMethod();
            }
        });

        MenuItem resetRegistersItem = new MenuItem(deviceMenu, SWT.PUSH);
        resetRegistersItem.setText(ConnectionsManager.getString("menu.resetRegisters"));
        resetRegistersItem.setImage(new Image(shell.getDisplay(), "res/image/clear.png"));
        resetRegistersItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openResetRegistersPopup();
            }
        });

        MenuItem restartItem = new MenuItem(deviceMenu, SWT.PUSH);
        restartItem.setText(ConnectionsManager.getString("menu.remoteReboot"));
        restartItem.setImage(new Image(shell.getDisplay(), "res/image/restartIcon.png"));
        restartItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                rebootNg9Method();
            }
        });

        // HELP
        MenuItem cascadeHelpMenu = new MenuItem(menuBar, SWT.CASCADE);
        cascadeHelpMenu.setText(ConnectionsManager.getString("menu.help"));

        Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
        cascadeHelpMenu.setMenu(helpMenu);

        MenuItem aboutItem = new MenuItem(helpMenu, SWT.PUSH);
        aboutItem.setText(ConnectionsManager.getString("menu.info"));
        aboutItem.setImage(new Image(shell.getDisplay(), "res/image/help.png"));
        aboutItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openHelpPopup();
            }
        });

        ToolBar toolBar = new ToolBar(shell, SWT.FLAT);
        new ToolItem(toolBar, SWT.SEPARATOR);

        // Toggle button: it closes the active connection or creates a connector for the type
        // chosen on the communication tab. The wait popup opens with a Cancel button in both
        // cases.
        openConnItem = new ToolItem(toolBar, SWT.PUSH);
        openConnItem.setToolTipText(ConnectionsManager.getString("menu.openConnection"));
        openConnItem.setImage(new Image(shell.getDisplay(), "res/image/openConn.png"));
        openConnItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                CommunicationBean connInfo = viewCommunicationTab.getCommunicationBeanForSaving();
                openWaitPopup(true);

                if (connectionActive) {
                    generalConnectorObj.closeConnection();
                } else {
                    // Any type value outside 0 to 3 creates no connector and leaves
                    // generalConnectorObj as it was.
                    switch (connInfo.getType()) {
                        case 0:
                            generalConnectorObj = new ModbusRtuConnector();
                            break;
                        case 1:
                            generalConnectorObj = new ModbusGsmConnector();
                            break;
                        case 2:
                            generalConnectorObj = new ModbusTcpConnector();
                            break;
                        case 3:
                            generalConnectorObj = new ModbusRtuOverTcpConnector();
                            break;
                        default:
                            break;
                    }

                }
            }
        });
        new ToolItem(toolBar, SWT.SEPARATOR);
        ToolItem saveToolItem = new ToolItem(toolBar, SWT.PUSH);
        saveToolItem.setToolTipText(ConnectionsManager.getString("menu.saveAs"));
        saveToolItem.setImage(new Image(shell.getDisplay(), "res/image/saveAsIcon.png"));
        saveToolItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                saveNewOrOverwriteFile(true);
            }
        });
        new ToolItem(toolBar, SWT.SEPARATOR);
        ToolItem sendFunConfToolItem = new ToolItem(toolBar, SWT.PUSH);
        sendFunConfToolItem.setToolTipText(ConnectionsManager.getString("menu.sendConfiguration"));
        sendFunConfToolItem.setImage(new Image(shell.getDisplay(), "res/image/sendFunction.png"));
        sendFunConfToolItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                sendConfigurationMethod();
            }
        });
        new ToolItem(toolBar, SWT.SEPARATOR);
        ToolItem readConfToolItem = new ToolItem(toolBar, SWT.PUSH);
        readConfToolItem.setToolTipText(ConnectionsManager.getString("menu.readConfiguration"));
        readConfToolItem.setImage(new Image(shell.getDisplay(), "res/image/readConfiguration.png"));
        readConfToolItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                readConfigurationMethod();
            }
        });
        new ToolItem(toolBar, SWT.SEPARATOR);
        ToolItem resetToolItem = new ToolItem(toolBar, SWT.PUSH);
        resetToolItem.setToolTipText(ConnectionsManager.getString("menu.resetRegisters"));
        resetToolItem.setImage(new Image(shell.getDisplay(), "res/image/clear.png"));
        resetToolItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openResetRegistersPopup();
            }
        });
        new ToolItem(toolBar, SWT.SEPARATOR);
        ToolItem rebootToolItem = new ToolItem(toolBar, SWT.PUSH);
        rebootToolItem.setToolTipText(ConnectionsManager.getString("menu.remoteReboot"));
        rebootToolItem.setImage(new Image(shell.getDisplay(), "res/image/restartIcon.png"));
        rebootToolItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                rebootNg9Method();
            }
        });
        new ToolItem(toolBar, SWT.SEPARATOR);

        // pack sizes the toolbar to its items; it keeps the default location at the shell's top
        // left corner.
        toolBar.pack();

        shell.setMenuBar(menuBar);

    }

    /**
     * Dialog with nine single-counter buttons and one reset-all button. The main shell is disabled
     * until the dialog's Close listener enables it again.
     */
    protected void openResetRegistersPopup() {
        shell.setEnabled(false);

        final Shell resetDialog = new Shell(shell, SWT.DIALOG_TRIM);
        resetDialog.setImage(new Image(resetDialog.getDisplay(), "res/image/ng9Configurator.png"));
        resetDialog.setText(ConnectionsManager.getString("menu.resetRegisters"));
        resetDialog.setSize(200, 370);
        // Offset 20 px from the main window's top-left corner, like the help and settings dialogs.
        resetDialog.setLocation(shell.getLocation().x + 20, shell.getLocation().y + 20);
        resetDialog.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                shell.setEnabled(true);
                event.doit = true;
            }
        });

        // Buttons are stacked 30 px apart from y 20, so the tenth sits at y 290 inside the 370 px
        // high dialog.
        int y = 20;
        for (int i = 0; i < 10; i++) {
            Button button = new Button(resetDialog, SWT.PUSH);

            // Indices 0 to 8 show labels 1 to 9. Index 9 is the reset-all button, and the index
            // itself is passed on as the counter.
            if (i < 9) {
                button.setText(ConnectionsManager.getString("setup.resetCounter") + " " + (i + 1));
                button.setLocation(50, y);
            } else {
                button.setText(ConnectionsManager.getString("setup.resetAllCounters"));
                button.setLocation(40, y);
            }

            // A final copy is needed so the listener captures this loop value.
            final int counter = i;
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    resetRegisterMethod(counter);
                }
            });

            button.pack();

            y += 30;
        }

        resetDialog.open();
    }

    /**
     * Validates, asks for confirmation and starts a ResetRegisterCounterThread for the given
     * counter index. Checks run in order: connector present, timeout at least 1, node id from 1 to
     * 255. For example, node 0 or 256 shows the invalid-address warning and starts nothing.
     */
    protected void resetRegisterMethod(int counter) {

        // Cleared first, so a rejected request leaves no earlier operation recorded.
        runningOperation = null;
        if (generalConnectorObj != null) {
            int nodeId = viewCommunicationTab.getCommunicationBeanForSaving().getNodeId();
            int timeout = viewCommunicationTab.getCommunicationBeanForSaving().getTimeout();
            int pin = viewCommunicationTab.getCommunicationBeanForSaving().getPin();

            // The timeout is checked before the node id, so when both are wrong only the timeout
            // warning appears.
            if (timeout < 1) {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.timeoutGreater0"), SWT.ICON_WARNING);
                return;
            }
            if (nodeId >= 1 && nodeId <= 255) {

                MessageBox dialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
                dialog.setText(ConnectionsManager.getString("popup.warning"));
                dialog.setMessage(ConnectionsManager.getString("popup.confirm.resetConfirm"));

                // Cancel or closing the box starts nothing and leaves the shell enabled.
                int returnCode = dialog.open();
                if (returnCode == SWT.OK) {
                    // false disables the main shell and gives the popup no Cancel button.
                    // openMessagePopup is the method here that enables the shell again and
                    // disposes the popup.
                    openWaitPopup(false);
                    runningOperation = new ResetRegisterCounterThread(generalConnectorObj, nodeId, pin, timeout,
                            readMeasure, counter);

                    // The worker runs off the UI thread so the event loop keeps dispatching,
                    // including the seconds counter of the wait popup.
                    Thread confSend = new Thread((ResetRegisterCounterThread) runningOperation);
                    confSend.start();
                }

            } else {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.nodeAddressInvalid"), SWT.ICON_WARNING);
            }
        } else {
            openWarningMessagePopup();
        }
    }

    /**
     * Same checks and OK/Cancel confirmation as resetRegisterMethod, then starts a
     * RebootNg9Thread.
     */
    protected void rebootNg9Method() {
        runningOperation = null;
        if (generalConnectorObj != null) {
            int nodeId = viewCommunicationTab.getCommunicationBeanForSaving().getNodeId();
            int timeout = viewCommunicationTab.getCommunicationBeanForSaving().getTimeout();
            int pin = viewCommunicationTab.getCommunicationBeanForSaving().getPin();

            if (timeout < 1) {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.timeoutGreater0"), SWT.ICON_WARNING);
                return;
            }
            if (nodeId >= 1 && nodeId <= 255) {

                MessageBox dialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
                dialog.setText(ConnectionsManager.getString("popup.warning"));
                dialog.setMessage(ConnectionsManager.getString("popup.confirm.rebootConfirm"));

                int returnCode = dialog.open();
                if (returnCode == SWT.OK) {
                    openWaitPopup(false);
                    runningOperation = new RebootNg9Thread(generalConnectorObj, nodeId, pin, timeout, readMeasure);

                    Thread confSend = new Thread((RebootNg9Thread) runningOperation);
                    confSend.start();
                }

            } else {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.nodeAddressInvalid"), SWT.ICON_WARNING);
            }
        } else {
            openWarningMessagePopup();
        }
    }

    /**
     * Reads the device configuration. Unlike the write actions, it needs no pin and asks for no
     * confirmation.
     */
    protected void readConfigurationMethod() {
        runningOperation = null;
        if (generalConnectorObj != null) {
            int nodeId = viewCommunicationTab.getCommunicationBeanForSaving().getNodeId();
            int timeout = viewCommunicationTab.getCommunicationBeanForSaving().getTimeout();

            if (timeout < 1) {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.timeoutGreater0"), SWT.ICON_WARNING);
                return;
            }
            if (nodeId >= 1 && nodeId <= 255) {
                openWaitPopup(false);
                // The worker also receives readMeasure, the current realtime reader or null.
                runningOperation = new ReadConfigurationThread(generalConnectorObj, nodeId, timeout, readMeasure);

                Thread confRead = new Thread((ReadConfigurationThread) runningOperation);
                confRead.start();
            } else {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.nodeAddressInvalid"), SWT.ICON_WARNING);
            }
        } else {
            openWarningMessagePopup();
        }
    }

    /**
     * Sends the setup tab to the device after a Yes/No confirmation. If getSetupBeanForSaving
     * returns null, the send stops before the wait popup opens.
     */
    protected void sendConfigurationMethod() {
        runningOperation = null;
        if (generalConnectorObj != null) {
            int nodeId = viewCommunicationTab.getCommunicationBeanForSaving().getNodeId();
            int timeout = viewCommunicationTab.getCommunicationBeanForSaving().getTimeout();
            int pin = viewCommunicationTab.getCommunicationBeanForSaving().getPin();

            if (timeout < 1) {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.timeoutGreater0"), SWT.ICON_WARNING);
                return;
            }
            if (nodeId >= 1 && nodeId <= 255) {

                MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
                messageBox.setText(ConnectionsManager.getString("popup.warning"));
                messageBox.setMessage(ConnectionsManager.getString("popup.confirm.sendConfiguration"));

                int buttonID = messageBox.open();
                // Any answer other than Yes, including closing the box, cancels the send.
                if (buttonID != SWT.YES) {
                    // Not save data
                    return;
                }

                SetupBean setupForSave = viewSetupTab.getSetupBeanForSaving(true);
                if (setupForSave == null) {
                    return;
                } else {
                    openWaitPopup(false);
                    runningOperation = new SendConfigurationThread(generalConnectorObj, nodeId, pin, timeout,
                            setupForSave, readMeasure);

                    Thread confSend = new Thread((SendConfigurationThread) runningOperation);
                    confSend.start();
                }
            } else {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.nodeAddressInvalid"), SWT.ICON_WARNING);
            }
        } else {
            openWarningMessagePopup();
        }
    }

    /**
     * Static, like the two energy methods below, so it can be called without the window instance.
     * It starts a SetEnergyValuesThread that receives the energy tab.
     */
    public static void sendEnergyPresetToInstrument() {
        runningOperation = null;
        if (generalConnectorObj != null) {
            int nodeId = viewCommunicationTab.getCommunicationBeanForSaving().getNodeId();
            int timeout = viewCommunicationTab.getCommunicationBeanForSaving().getTimeout();
            int pin = viewCommunicationTab.getCommunicationBeanForSaving().getPin();

            if (timeout < 1) {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.timeoutGreater0"), SWT.ICON_WARNING);
                return;
            }
            if (nodeId >= 1 && nodeId <= 255) {
                openWaitPopup(false);
                runningOperation = new SetEnergyValuesThread(generalConnectorObj, nodeId, pin, timeout, readMeasure,
                        viewEnergyTab);

                Thread confRead = new Thread((SetEnergyValuesThread) runningOperation);
                confRead.start();
            } else {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.nodeAddressInvalid"), SWT.ICON_WARNING);
            }
        } else {
            openWarningMessagePopup();
        }
    }

    /**
     * Starts a ReadEnergyValuesThread with the same checks as the other actions, and needs no pin.
     */
    public static void readInstrumentEnergyPreset() {
        runningOperation = null;
        if (generalConnectorObj != null) {
            int nodeId = viewCommunicationTab.getCommunicationBeanForSaving().getNodeId();
            int timeout = viewCommunicationTab.getCommunicationBeanForSaving().getTimeout();

            if (timeout < 1) {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.timeoutGreater0"), SWT.ICON_WARNING);
                return;
            }
            if (nodeId >= 1 && nodeId <= 255) {
                openWaitPopup(false);
                runningOperation = new ReadEnergyValuesThread(generalConnectorObj, nodeId, timeout, readMeasure);

                Thread confRead = new Thread((ReadEnergyValuesThread) runningOperation);
                confRead.start();
            } else {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.nodeAddressInvalid"), SWT.ICON_WARNING);
            }
        } else {
            openWarningMessagePopup();
        }
    }

    /**
     * Writes the energy presets and then reads them back, in that order. The write receives the
     * setup tab's isNg9Plus result as its extra flag, and the read starts only after the write
     * thread ends.
     */
    public static void sendAndReadInstrumentEnergyPreset() {
        runningOperation = null;
        if (generalConnectorObj != null) {
            int nodeId = viewCommunicationTab.getCommunicationBeanForSaving().getNodeId();
            int timeout = viewCommunicationTab.getCommunicationBeanForSaving().getTimeout();
            int pin = viewCommunicationTab.getCommunicationBeanForSaving().getPin();

            if (timeout < 1) {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.timeoutGreater0"), SWT.ICON_WARNING);
                return;
            }
            if (nodeId >= 1 && nodeId <= 255) {
                openWaitPopup(false);
                boolean cleanApparentEnergy = getViewSetupTab().isNg9Plus();
                runningOperation = new SetEnergyValuesThread(generalConnectorObj, nodeId, pin, timeout, readMeasure,
                        viewEnergyTab, cleanApparentEnergy);

                // final so the helper thread below can join it.
                final Thread confSend = new Thread((SetEnergyValuesThread) runningOperation);
                confSend.start();

                // The read back waits for the write on a thread of its own, so the window keeps
                // answering meanwhile.
                new Thread() {
                    public void run() {
                        try {
                            // join blocks only this helper thread, and it returns once the write
                            // worker has ended, however it ended.
                            confSend.join();

                            // runningOperation now refers to the read worker, so realtime readers
                            // created later receive it instead of the finished write.
                            runningOperation = null;
                            runningOperation = new ReadEnergyValuesThread(generalConnectorObj, nodeId, timeout,
                                    readMeasure, true);

                            Thread confRead = new Thread((ReadEnergyValuesThread) runningOperation);
                            confRead.start();
                        } catch (InterruptedException e) {
                            openMessagePopup(ConnectionsManager.getString("popup.warning"),
                                    ConnectionsManager.getString("popup.error.nodeAddressInvalid"), SWT.ICON_WARNING);
                        }
                    }
                }.start();
            } else {
                openMessagePopup(ConnectionsManager.getString("popup.warning"),
                        ConnectionsManager.getString("popup.error.nodeAddressInvalid"), SWT.ICON_WARNING);
            }
        } else {
            openWarningMessagePopup();
        }
    }

    /**
     * Shows the logo and version. The main shell stays disabled until this dialog's Close listener
     * runs.
     */
    protected void openHelpPopup() {
        shell.setEnabled(false);

        final Shell helpDialog = new Shell(shell, SWT.DIALOG_TRIM);
        helpDialog.setImage(new Image(helpDialog.getDisplay(), "res/image/ng9Configurator.png"));
        helpDialog.setText(ConnectionsManager.getString("menu.help"));
        helpDialog.setSize(500, 200);
        helpDialog.setLocation(shell.getLocation().x + 20, shell.getLocation().y + 20);
        helpDialog.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                shell.setEnabled(true);
                event.doit = true;
            }
        });

        final Image image = new Image(helpDialog.getDisplay(), "res/image/logoET.jpg");
        Label label = new Label(helpDialog, SWT.CENTER);
        label.setImage(image);
        label.pack();

        Label textLabel = new Label(helpDialog, SWT.CENTER);
        textLabel.setText(ConnectionsManager.getString("label.ng9Version") + " " + SOFTWARE_VERSION);
        // Fixed position under the logo. The dialog has no layout, so widgets keep the bounds set
        // here.
        textLabel.setLocation(130, 130);
        textLabel.pack();

        helpDialog.open();
    }

    /**
     * Edits the program language and the default communication settings, then saves both with
     * savePrestartPropertiesFile.
     */
    protected void openSettingsPopup() {
        shell.setEnabled(false);

        final Shell settingDialog = new Shell(shell, SWT.DIALOG_TRIM);
        settingDialog.setImage(new Image(settingDialog.getDisplay(), "res/image/ng9Configurator.png"));
        settingDialog.setText(ConnectionsManager.getString("menu.settings"));
        settingDialog.setSize(500, 600);
        settingDialog.setLocation(shell.getLocation().x + 20, shell.getLocation().y + 20);

        settingDialog.setLayout(new FormLayout());

        settingDialog.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                shell.setEnabled(true);
                event.doit = true;
            }
        });

        // Language option
        Label languageLabel = new Label(settingDialog, SWT.LEFT);
        languageLabel.setText(ConnectionsManager.getString("general.language"));
        FormData fd = new FormData();
        fd.width = 140;
        fd.top = new FormAttachment(5, 0);
        fd.left = new FormAttachment(5, 0);
        languageLabel.setLayoutData(fd);

        // checkSubclass is overridden because SWT otherwise refuses subclasses of its widgets.
        final CustomCombo languageCombo = new CustomCombo(settingDialog, SWT.BORDER | SWT.DROP_DOWN, 2) {
            protected void checkSubclass() {
                // Allow subclassing of the combo
            }
        };
        fd = new FormData();
        fd.top = new FormAttachment(languageLabel, 0, SWT.TOP);
        fd.left = new FormAttachment(languageLabel, 20);
        fd.width = 85;
        languageCombo.setLayoutData(fd);
        languageCombo.addCustomValue(ConnectionsManager.getString("general.italian"), LANGUAGE_IT_CONST);
        languageCombo.addCustomValue(ConnectionsManager.getString("general.english"), LANGUAGE_EN_CONST);

        // Italian is preselected and then replaced by the saved language when one exists.
        languageCombo.select(0);
        // Reload last default language
        if (defaultProgramLanguage != null) {
            languageCombo.setSelectedCustomValue(defaultProgramLanguage);
        }

        // Default communication settings
        Group groupCm = new Group(settingDialog, SWT.SHADOW_ETCHED_IN);
        groupCm.setText(ConnectionsManager.getString("general.communicationDefault"));
        fd = new FormData();
        fd.width = 430;
        fd.height = 450;
        fd.top = new FormAttachment(languageLabel, 15);
        fd.left = new FormAttachment(5, 0);
        groupCm.setLayoutData(fd);

        // A second CommunicationTab panel is built inside the group for the defaults; its values
        // are read only when OK is pressed.
        final CommunicationTab tab = new CommunicationTab();
        tab.createCommunicationPanel(groupCm);

        final Label shadow_sep_h = new Label(settingDialog, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_OUT);
        shadow_sep_h.setBounds(50, 80, 100, 50);
        fd = new FormData();
        fd.width = 500;
        // The separator is placed 530 px from the dialog top, and the buttons attach 5 px below
        // it.
        fd.top = new FormAttachment(0, 530);
        shadow_sep_h.setLayoutData(fd);

        // OK button for save settings
        final Button buttonOK = new Button(settingDialog, SWT.PUSH);
        buttonOK.setText(ConnectionsManager.getString("button.ok"));
        buttonOK.setImage(new Image(shell.getDisplay(), "res/image/buttonOk.png"));
        buttonOK.setBounds(20, 55, 80, 25);
        fd = new FormData();
        fd.top = new FormAttachment(shadow_sep_h, 5);
        fd.left = new FormAttachment(62, 0);
        buttonOK.setLayoutData(fd);
        buttonOK.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The static defaults are updated before saving, so they hold the new values even
                // if writing the file fails.
                defaultProgramLanguage = (String) languageCombo.getSelectedCustomValue();
                defaultCommunicationBean = tab.getCommunicationBeanForSaving();

                try {
                    ConnectionsManager.savePrestartPropertiesFile(defaultCommunicationBean, defaultProgramLanguage);

                    MessageBox messageBox = new MessageBox(settingDialog, SWT.ICON_WORKING);
                    messageBox.setText(ConnectionsManager.getString("popup.operationSuccess"));
                    messageBox.setMessage(ConnectionsManager.getString("popup.settingsSave"));

                    messageBox.open();

                    // dispose does not fire the Close listener, so the shell is enabled again
                    // here; Cancel does the same.
                    shell.setEnabled(true);
                    settingDialog.dispose();
                } catch (Exception e1) {
                    log.error("Settings save error", e1);
                    MessageBox messageBox = new MessageBox(settingDialog, SWT.ICON_WARNING);
                    messageBox.setText(ConnectionsManager.getString("popup.warning"));
                    messageBox.setMessage(ConnectionsManager.getString("popup.error.prestartFileError"));
                    messageBox.open();
                }

            }
        });

        // CANCEL button for no save the settings
        Button buttonCancel = new Button(settingDialog, SWT.PUSH);
        buttonCancel.setText(ConnectionsManager.getString("button.cancel"));
        buttonCancel.setImage(new Image(shell.getDisplay(), "res/image/buttonCancel.png"));
        buttonCancel.setBounds(120, 55, 80, 25);
        fd = new FormData();
        fd.top = new FormAttachment(buttonOK, 0, SWT.TOP);
        fd.left = new FormAttachment(buttonOK, 2);
        buttonCancel.setLayoutData(fd);
        buttonCancel.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                shell.setEnabled(true);
                settingDialog.dispose();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                // nothing to do
            }
        });

        // open returns at once in SWT, so the embedded panel is filled after the dialog is shown.
        settingDialog.open();

        // Reload last default communication settings
        tab.setCommunicationBean(defaultCommunicationBean);

    }

    /**
     * Shown when a device action is requested without a connector.
     */
    public static void openWarningMessagePopup() {
        MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING);
        messageBox.setText(ConnectionsManager.getString("popup.warning"));
        messageBox.setMessage(ConnectionsManager.getString("popup.erro.connectBeforeOperationDoing"));
        messageBox.open();
    }

    /**
     * Shown when a measure tab is selected without a connector.
     */
    public static void openWarningMessagePopupForMeasure() {
        MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING);
        messageBox.setText(ConnectionsManager.getString("popup.warning"));
        messageBox.setMessage(ConnectionsManager.getString("popup.error.connectBeforeRealtimeData"));
        messageBox.open();
    }

    /**
     * Opens the please-wait popup centred on the main window, with an elapsed-seconds label. With
     * true it is application modal and has a Cancel button; with false it has neither and the main
     * shell is disabled instead. Example: a 650x700 shell at (100,100) puts the popup at
     * (275,375).
     */
    protected static void openWaitPopup(boolean activeCloseEvent) {
        int style = SWT.RESIZE;

        if (activeCloseEvent) {
            // A close box with application modality blocks the other windows while keeping a way
            // to cancel.
            style = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;

        } else {
            // Disable all active because I'm waiting instrument
            // response.
            shell.setEnabled(false);

        }

        // Stored in the static field so callbacks from other threads can close it.
        popupDialog = new Shell(shell, style);
        popupDialog.setText(ConnectionsManager.getString("label.pleaseWait"));
        popupDialog.setSize(WAIT_POPUP_WIDTH, WAIT_POPUP_HEIGHT);

        popupDialog.setLocation((shell.getSize().x - WAIT_POPUP_WIDTH) / 2 + shell.getLocation().x,
                (shell.getSize().y - WAIT_POPUP_HEIGHT) / 2 + shell.getLocation().y);

        // Closing by the window frame goes through the same Yes/No question as the Cancel button.
        popupDialog.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                // The popup stays unless the answer is yes, when cancelOperation disposes it.
                event.doit = false;
                cancelOperation();
            }
        });

        final Label barText = new Label(popupDialog, SWT.NONE);

        // The indeterminate style animates by itself, so no progress values are set; the label
        // shows the elapsed time instead.
        final ProgressBar bar = new ProgressBar(popupDialog, SWT.INDETERMINATE);
        if (activeCloseEvent) {
            bar.setBounds(50, 30, 200, 30);
            barText.setBounds(150, 65, 80, 15);

            // Cancel asks the same question as closing the popup.
            Button cancelButton = new Button(popupDialog, SWT.NONE);
            cancelButton.setText(ConnectionsManager.getString("button.cancel"));
            cancelButton.setBounds(100, 85, 100, 30);
            cancelButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    cancelOperation();
                }
            });

        } else {
            bar.setBounds(50, 50, 200, 30);
            barText.setBounds(150, 90, 80, 15);
        }

        // Background thread that shows the elapsed seconds under the bar
        // through asyncExec(); it ends with the popup
        Thread updateBar = new Thread() {
            public void run() {
                // Counts up once per pass; the label reads 0s, 1s, 2s and so on, about a second
                // apart.
                for (int second = 0; ; ++second) {
                    final int secondF = second;
                    // Checked before each update, so the thread ends once the popup, and the bar
                    // with it, is disposed, or the display is gone.
                    if (shell.getDisplay().isDisposed() || bar.isDisposed()) {
                        return;
                    }
                    shell.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            // The popup may be disposed between queuing and running, so the bar is
                            // checked again on the UI thread.
                            if (bar.isDisposed()) {
                                return;
                            }
                            barText.setText(secondF + "s");
                        }
                    });

                    // Sleep for 1000 milliseconds.
                    try {
                        // Interruptions are ignored; the loop ends only through the dispose check.
                        Thread.sleep(1000);
                    } catch (Throwable e) {
                    }
                }
            }
        };
        // Started before open so the counter begins at 0s as the popup appears.
        updateBar.start();

        popupDialog.open();
    }

    /**
     * Can be called from any thread; the state change and icon swap run later on the UI thread.
     */
    public static void changeConnectionAction(final boolean connActive) {
        // Nothing is queued once the window is gone.
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                connectionActive = connActive;
                if (connActive) {
                    // If connected enabled the operation and set closed
                    // connection button
                    openConnItem.setToolTipText(ConnectionsManager.getString("menu.closeConnection"));
                    openConnItem.setImage(new Image(shell.getDisplay(), "res/image/closeConn.png"));
                } else {
                    // Reset connection manager and set open connection
                    // button
                    generalConnectorObj = null;
                    openConnItem.setToolTipText(ConnectionsManager.getString("menu.openConnection"));
                    openConnItem.setImage(new Image(shell.getDisplay(), "res/image/openConn.png"));
                }
            }
        });
    }

    /**
     * Shows a message from any thread and then ends the wait state. It enables the shell again and
     * disposes the wait popup once the box is dismissed.
     */
    public static void openMessagePopup(final String text, final String message, final int style) {
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                GeneralUtils.forceActive(shell);

                shell.setEnabled(true);
                MessageBox messageBox = new MessageBox(shell, style | SWT.OK);
                messageBox.setText(text);
                messageBox.setMessage(message);
                messageBox.open();

                // Disposed only after the message box closes, since open blocks in its own event
                // loop.
                if (!popupDialog.isDisposed()) {
                    popupDialog.dispose();
                }
            }
        });
    }

    /**
     * Asks whether to abandon the wait. On Yes it cancels a connection attempt that has not yet
     * become active, and it disposes the popup.
     */
    protected static void cancelOperation() {
        int style = SWT.APPLICATION_MODAL | SWT.YES | SWT.NO;
        MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | style);
        messageBox.setText(ConnectionsManager.getString("popup.warning"));
        messageBox.setMessage(ConnectionsManager.getString("popup.ifCloseOperationCancel"));
        // The box blocks until it is answered; only Yes changes anything.
        int response = messageBox.open();
        if (response == SWT.YES) {
            // With an active connection there is nothing to cancel, so the popup is just closed.
            if (!connectionActive) {
                if (generalConnectorObj != null) {
                    generalConnectorObj.cancelOpen();
                }
            }
            popupDialog.dispose();
        }
    }

    /**
     * Encodes the setup and communication tabs as one Ng9GeneralBean with XMLEncoder into memory,
     * then writes the text to a file.
     */
    protected void saveNewOrOverwriteFile(boolean isNewFile) {
        Ng9GeneralBean bean = new Ng9GeneralBean();
        bean.setSetup(viewSetupTab.getSetupBeanForSaving(false));
        bean.setCommunication(viewCommunicationTab.getCommunicationBeanForSaving());

        String xmlString = "";
        XMLEncoder xml = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            xml = new XMLEncoder(baos);
            xml.writeObject(bean);
            xml.flush();
            // close writes the closing tags, so the text is complete only after it.
            xml.close();

            xmlString = baos.toString();
        } catch (Exception e1) {
            log.error("Error while encodering xml string", e1);
        }

        String filePathForSave = "";

        // Plain Save reuses the last path; Save As, or no known path, opens the dialog.
        if (!isNewFile && fileToOpen != null) {
            filePathForSave = fileToOpen;
        } else {
            // Ask for the file path
            FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
            saveDialog.setFilterNames(new String[]{"XML Files", "All Files (*.*)"});
            saveDialog.setFilterExtensions(new String[]{"*.xml", "*.*"});
            saveDialog.setFilterPath("c:\\");

            // Suggests the setup name as the file name, for example name Pump gives Pump.xml, and
            // falls back to ng9Configuration.xml.
            String genTabName = bean.getSetup().getName();
            if (!(genTabName == null) && !genTabName.equals("")) {
                saveDialog.setFileName(genTabName + ".xml");
            } else {
                saveDialog.setFileName("ng9Configuration.xml");
            }

            // setOverwrite makes the dialog ask before replacing an existing file.
            saveDialog.setOverwrite(true);
            filePathForSave = saveDialog.open();
            // A cancelled dialog returns null, which also clears fileToOpen and skips the writing
            // below.
            fileToOpen = filePathForSave;
        }

        BufferedWriter writer = null;

        File xmlFile = null;
        try {
            // Nothing is written for a null or empty path.
            if (filePathForSave != null && !filePathForSave.equals("")) {
                xmlFile = new File(filePathForSave);
                writer = new BufferedWriter(new FileWriter(xmlFile));

                writer.write(xmlString);
            }
        } catch (Exception e1) {
            log.error("Error while creating file", e1);
        } finally {
            // Closing flushes the buffered text; a close error is only logged.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e1) {
                log.error("Error while closing file writer", e1);
            }
        }
    }

    /**
     * Creates the tabs in display order and starts or stops realtime reads as measure tabs are
     * selected.
     */
    private void createAllTabs() {
        tabFolder = new TabFolder(shell, SWT.BORDER | SWT.HORIZONTAL);

        // Create all tabs
        viewCommunicationTab = new CommunicationTab(tabFolder);
        // Applies the saved communication defaults when they were set before the window was built.
        if (defaultCommunicationBean != null) {
            viewCommunicationTab.setCommunicationBean(defaultCommunicationBean);
        }

        viewSetupTab = new SetupTab(tabFolder);

        viewEnergyTab = new EnergyTab(tabFolder);

        viewCommonMeasureTab = new CommonMeasureTab(tabFolder);
        viewGroup1MeasureTab = new Group1MeasureTab(tabFolder);
        viewGroup2MeasureTab = new Group2MeasureTab(tabFolder);
        viewGroup3MeasureTab = new Group3MeasureTab(tabFolder);

        // Matches the start size minus the margins the resize listener uses.
        tabFolder.setSize(638, 620);
        tabFolder.setLocation(0, 25);

        tabFolder.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent event) {
                // On every tab change, measure tab or not, any running realtime read is asked to
                // stop before a new one may start.
                if (readMeasure != null) {
                    // Stopping the operation if exists
                    readMeasure.stopRequest();
                    readMeasure = null;
                }

                // Tabs are told apart by their localized label, so these label strings must match
                // the tab keys below.
                String selectedTabName = tabFolder.getSelection()[0].getText();

                // Other tabs only stop the reader; no new read is started for them.
                if (selectedTabName.equals(ConnectionsManager.getString("tab.commonMeasure"))
                        || selectedTabName.equals(ConnectionsManager.getString("tab.group1"))
                        || selectedTabName.equals(ConnectionsManager.getString("tab.group2"))
                        || selectedTabName.equals(ConnectionsManager.getString("tab.group3"))) {
                    // Start read of measure
                    if (generalConnectorObj != null) {
                        int nodeId = viewCommunicationTab.getCommunicationBeanForSaving().getNodeId();
                        int timeout = viewCommunicationTab.getCommunicationBeanForSaving().getTimeout();

                        // Same checks as the device actions but with no wait popup; a rejected
                        // read leaves the tab without live data.
                        if (timeout < 1) {
                            openMessagePopup(ConnectionsManager.getString("popup.warning"),
                                    ConnectionsManager.getString("popup.error.timeoutGreater0"), SWT.ICON_WARNING);
                            return;
                        }
                        // Node ids outside 1 to 255 show the warning instead of starting a reader.
                        if (nodeId >= 1 && nodeId <= 255) {

                            if (selectedTabName.equals(ConnectionsManager.getString("tab.commonMeasure"))) {
                                readMeasure = new ReadRealtimeValues(viewCommonMeasureTab, nodeId, timeout,
                                        generalConnectorObj, runningOperation);
                            } else if (selectedTabName.equals(ConnectionsManager.getString("tab.group1"))) {
                                readMeasure = new ReadRealtimeValues(viewGroup1MeasureTab, nodeId, timeout,
                                        generalConnectorObj, runningOperation);
                            } else if (selectedTabName.equals(ConnectionsManager.getString("tab.group2"))) {
                                readMeasure = new ReadRealtimeValues(viewGroup2MeasureTab, nodeId, timeout,
                                        generalConnectorObj, runningOperation);
                            } else if (selectedTabName.equals(ConnectionsManager.getString("tab.group3"))) {
                                readMeasure = new ReadRealtimeValues(viewGroup3MeasureTab, nodeId, timeout,
                                        generalConnectorObj, runningOperation);
                            }

                            // The reader runs on its own thread, and readMeasure keeps it so the
                            // next tab change can stop it.
                            Thread realTimeMeasureRead = new Thread(readMeasure);
                            realTimeMeasureRead.start();
                        } else {
                            openMessagePopup(ConnectionsManager.getString("popup.warning"),
                                    ConnectionsManager.getString("popup.error.nodeAddressInvalid"), SWT.ICON_WARNING);
                        }
                    } else {
                        openWarningMessagePopupForMeasure();
                    }
                }
            }
        });
    }

    /**
     * Current values of the main communication tab.
     */
    public static CommunicationBean getConnectorInfo() {
        return viewCommunicationTab.getCommunicationBeanForSaving();
    }

    /**
     * Reports that a connection attempt has finished. syncExec makes the calling thread wait until
     * the user dismisses the message.
     */
    public static void openConnectionDone(final GeneralConnector genConn) {
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().syncExec(new Runnable() {
            public void run() {
                GeneralUtils.forceActive(shell);

                String text = ConnectionsManager.getString("popup.connectionSuccess");
                String message = ConnectionsManager.getString("popup.connectionSuccess");
                int style = SWT.ICON_WORKING;

                Ng9Configurator.generalConnectorObj = genConn;
                // A null serial port means the open failed: the port warning replaces the success
                // text and the state stays disconnected, though the connector is still stored.
                if (Ng9Configurator.generalConnectorObj.getSerialPort() == null) {
                    text = ConnectionsManager.getString("popup.warning");
                    message = ConnectionsManager.getString("popup.error.portNotAccessible");
                    style = SWT.ICON_WARNING;
                } else {
                    // Queued with asyncExec, so the toolbar switches to the close icon once the UI
                    // thread runs it.
                    Ng9Configurator.changeConnectionAction(true);
                }

                MessageBox messageBox = new MessageBox(shell, style);
                messageBox.setText(text);
                messageBox.setMessage(message);
                messageBox.open();

                // The wait popup opened by the connection button is closed once the result is
                // acknowledged.
                if (!popupDialog.isDisposed()) {
                    popupDialog.dispose();
                }
            }
        });
    }

    /**
     * Fills the setup tab from a worker thread; syncExec makes the caller wait until the tab is
     * updated.
     */
    public static void setSetupTab(final SetupBean bean) {
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().syncExec(new Runnable() {
            public void run() {
                viewSetupTab.setSetupBean(bean);
            }
        });
    }

    /**
     * Stores the language preselected the next time the settings popup opens.
     */
    public static void setDefaultProgramLanguage(String language) {
        defaultProgramLanguage = language;
    }

    /**
     * Stores the communication defaults used by New, createAllTabs and the settings popup.
     * createAllTabs sees them only if they are set before the window is built.
     */
    public static void setDefaultCommunicationBean(CommunicationBean defCommBean) {
        defaultCommunicationBean = defCommBean;
    }

    /**
     * True when the XML holds only what File > Save writes for Ng9GeneralBean: the beans of
     * it.zalveTec.bean, their list and plain values. Any other class, method call, field or static
     * call makes it false, since XMLDecoder would create or call it.
     */
    private static boolean isPlainBeanXml(byte[] content) {
        // One-element array so the anonymous handler can update the result. Each check ANDs into
        // it, so a single failure keeps it false.
        final boolean[] plain = {true};
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Rejecting DOCTYPE makes the parser throw on any file that has one, which returns
            // false below; it also rules out entity expansion.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new ByteArrayInputStream(content), new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // Every element name must be one that XMLEncoder uses for beans and basic
                    // values; for example, an array or property element fails.
                    plain[0] &= BEAN_XML_ELEMENTS.contains(qName);
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String name = attributes.getQName(i);
                        String value = attributes.getValue(i);
                        // class may name only the project's bean classes or java.util.ArrayList,
                        // or java.beans.XMLDecoder on the root java element as XMLEncoder writes
                        // it; for example, class java.io.File fails.
                        if (name.equals("class")) {
                            plain[0] &= value.startsWith("it.zalveTec.bean.") || value.equals("java.util.ArrayList")
                                    || (qName.equals("java") && value.equals("java.beans.XMLDecoder"));
                        } else if (name.equals("method")) {
                            // method is allowed only as add, which is how XMLEncoder writes list
                            // elements.
                            plain[0] &= value.equals("add");
                        } else if (name.equals("property")) {
                            // property may name any bean property except class, which would reach
                            // getClass.
                            plain[0] &= !value.equals("class");
                        } else {
                            // Any other attribute must be in the accepted list; field and static
                            // are not in it, so they fail.
                            plain[0] &= BEAN_XML_ATTRIBUTES.contains(name);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Malformed XML, a DOCTYPE, or a parser that cannot be set up all count as not plain.
            log.error("Error while checking xml file", e);
            return false;
        }
        // True only if no element or attribute failed a check.
        return plain[0];
    }

    /**
     * The last started worker, or null after an action has been rejected.
     */
    public static SuperCommonThread getRunningOperation() {
        return runningOperation;
    }

    /**
     * Used by sendAndReadInstrumentEnergyPreset to read the isNg9Plus flag.
     */
    public static SetupTab getViewSetupTab() {
        return viewSetupTab;
    }

}
