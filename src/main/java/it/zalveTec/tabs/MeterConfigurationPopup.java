/*
 * Builds an SWT dialog that edits nine meter channels held in a MeterConfigurationBean and writes
 * them back only when every channel passes validation. The configuration type decides how many
 * leading channels are grouped into three-phase blocks of three rows; the remaining channels get
 * one single-phase row each. Every row is filled from the bean's channel list, and listeners keep
 * each block's second and third rows in step with its first. Listeners also enable the offset and
 * pulse-weight fields only for certain sensor codes. The parent shell stays disabled while the
 * dialog is open, and each way of closing it enables the parent again.
 */
package it.zalveTec.tabs;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.bean.ChannelBean;
import it.zalveTec.bean.MeterConfigurationBean;
import it.zalveTec.utils.ConnectionsManager;
import it.zalveTec.utils.CustomCombo;
import it.zalveTec.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Holds the parent shell, the grouping choice and the bean; the OK handler reads the
 * configurationType and configurationBean fields when it is clicked, not when the dialog was
 * opened.
 */
public class MeterConfigurationPopup {

	/**
	 * Parent of the dialog; it is disabled while the dialog is open and enabled again by the close
	 * listener, by a successful OK and by Cancel.
	 */
	private Shell mainShell = null;
	/**
	 * For values 0 to 3, the number of three-phase blocks placed before the single-phase rows;
	 * each block covers three consecutive channel indexes.
	 */
	private int configurationType;
	/**
	 * Source of the initial widget values through getChannels(), which must hold at least nine
	 * entries because indexes 0 to 8 are read; a null entry leaves that row at its defaults. A
	 * valid OK replaces its type and channel list.
	 */
	private MeterConfigurationBean configurationBean;

	/**
	 * Passed as the third constructor argument of every sensor-type combo; the voltage combos pass
	 * 3 in that position.
	 */
	public static final int SENSOR_TYPE_LENGTH = 43;

	/**
	 * configurationType is unboxed here, so a null value throws at once. Only the values 0 to 3
	 * produce channel rows in the dialog.
	 */
	public MeterConfigurationPopup(Shell shell, Integer configurationType,
			MeterConfigurationBean bean) {
		mainShell = shell;
		this.configurationType = configurationType;
		setConfigurationBean(bean);
	}

	/**
	 * Returns as soon as the dialog is shown, because Shell.open does not block; the bean holds
	 * the edited channels only after the user presses OK and validation passes.
	 */
	public void openSetSystemLabelPopup() {

		// Captured so the OK listener can hand the updated bean back to this popup.
		final MeterConfigurationPopup confPopup = this;

		// Both model flags are read once, at open. When both are true the isNg9Plus list is built,
		// so codes 34 to 36 are not offered. Offset and pulse-weight widgets are set up when
		// either flag is true.
		final boolean isNg9Plus = Ng9Configurator.getViewSetupTab().isNg9Plus();
		final boolean isNg9_96 = Ng9Configurator.getViewSetupTab().isNg9_96();

		// Disabling the parent makes the dialog behave modally; any new exit path must enable the
		// parent again.
		mainShell.setEnabled(false);

		final Shell settingDialog = new Shell(mainShell, SWT.DIALOG_TRIM);
		settingDialog.setImage(new Image(settingDialog.getDisplay(),
				"res/image/ng9Configurator.png"));
		settingDialog.setText(ConnectionsManager
				.getString("setup.setMeasures"));
		settingDialog.setLocation(mainShell.getLocation().x + 20, mainShell
				.getLocation().y + 20);
		settingDialog.setLayout(new FormLayout());
		// Fixed size 950 by 700; the percentage top attachments of the groups below are taken from
		// this height.
		settingDialog.setSize(950, 700);

		// if the user press the X
		settingDialog.addListener(SWT.Close, new Listener() {
			// Setting doit to true lets the shell close and be disposed, which also runs the
			// dispose listener registered further down.
			public void handleEvent(Event event) {
				mainShell.setEnabled(true);
				event.doit = true;
			}
		});

		// Percentage of the dialog height used as the top attachment of the next group; it grows
		// by 30 after each three-phase block and by 10 after each single-phase row. Example: type
		// 1 puts the block at 2% and the six rows at 32, 42, 52, 62, 72 and 82%.
		int topDistance = 2;
		int startMonoIndex = 0;
		int endMonoIndex = 0;
		int startThreeIndex = 0;
		int endThreeIndex = 0;
		// The index ranges are half-open. Case 1 yields block 1 (channels 0 to 2) and single-phase
		// rows 4 to 9 (channels 3 to 8). Each case 0 to 3 yields nine rows in total, which matches
		// the nine indexes the OK handler reads.
		switch (configurationType) {
		case 0:
			startMonoIndex = 1;
			endMonoIndex = 10;
			break;
		case 1:
			startThreeIndex = 1;
			endThreeIndex = 2;

			startMonoIndex = 4;
			endMonoIndex = 10;
			break;
		case 2:
			startThreeIndex = 1;
			endThreeIndex = 3;

			startMonoIndex = 7;
			endMonoIndex = 10;
			break;
		case 3:
			startThreeIndex = 1;
			endThreeIndex = 4;
			break;
		}

		// These lists are indexed by channel number 0 to 8. Block rows are appended first and
		// single-phase rows continue where they stop. The offset and pulse lists are filled only
		// on the two extended models.
		final List<Text> channelsNameText = new ArrayList<Text>();
		final List<CustomCombo> channelsTypeCombo = new ArrayList<CustomCombo>();
		final List<CustomCombo> channelsVoltageCombo = new ArrayList<CustomCombo>();
		final List<Text> channelsKtaText = new ArrayList<Text>();
		final List<Text> channelsOffsetText = new ArrayList<Text>();
		final List<Text> channelsPulseWeightText = new ArrayList<Text>();

		// Block i covers channels (i - 1) * 3 to (i - 1) * 3 + 2; the loop runs for configuration
		// types 1 to 3.
		for (int i = startThreeIndex; i < endThreeIndex; i++) {

			// Suffix for the block title: i = 1 gives 123, i = 2 gives 456 and i = 3 gives 789.
			String threePhaseMeasure = "123";
			if (i == 2) {
				threePhaseMeasure = "456";
			} else if (i == 3) {
				threePhaseMeasure = "789";
			}

			Group groupMono = new Group(settingDialog, SWT.SHADOW_ETCHED_IN);
			groupMono.setText(ConnectionsManager
					.getString("setup.threePhaseMeasure")
					+ threePhaseMeasure);
			FormData fd = new FormData();
			fd.width = 900;
			fd.height = 185;
			// Top edge at topDistance percent of the dialog height, left edge at 3% of its width.
			fd.top = new FormAttachment(topDistance, 0);
			fd.left = new FormAttachment(3, 0);
			groupMono.setLayoutData(fd);

			Label monoMeasureLabel = new Label(groupMono, SWT.LEFT);
			monoMeasureLabel.setText(ConnectionsManager.getString("setup.name"));
			monoMeasureLabel.setLocation(20, 30);
			monoMeasureLabel.pack();
			// A block has one name field, and it is added to channelsNameText once per row, so all
			// three channels of the block are saved with the same name.
			final Text monoText = new Text(groupMono, SWT.SINGLE | SWT.BORDER);
			monoText.setLocation(65, 30);
			monoText.setSize(120, 21);
			// The limit of 8 matches the OK handler, which rejects any name longer than 8
			// characters.
			GeneralUtils.drawRedBorderForTextLength(monoText, 8);
			monoText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					// Each edit repaints the enclosing group.
					monoText.getParent().redraw();
				}
			});

			// Filled inside the row loop so that the listeners added after it can tie rows 2 and 3
			// to row 1 of the same block.
			CustomCombo current1TypeCombo = null;
			CustomCombo current2TypeCombo = null;
			CustomCombo current3TypeCombo = null;

			Text current1KtaText = null;
			Text current2KtaText = null;
			Text current3KtaText = null;

			Text current1OffsetText = null;
			Text current2OffsetText = null;
			Text current3OffsetText = null;

			Text current1PulseText = null;
			Text current2PulseText = null;
			Text current3PulseText = null;

			ChannelBean channel = configurationBean.getChannels().get((i - 1) * 3);
			// Row j of block i is channel (i - 1) * 3 + j - 1 and is labelled j + (i - 1) * 3; for
			// example i = 2, j = 3 is channel 5, labelled 6.
			for (int j = 1; j < 4; j++) {

				// A disabled text field serves as a read-only caption for the row.
				final Text threeCurrentLabel = new Text(groupMono, SWT.SINGLE
						| SWT.BORDER);
				threeCurrentLabel.setText(ConnectionsManager
						.getString("setup.current")
						+ " "
						+ (j + (i - 1) * 3));
				threeCurrentLabel.setLocation(65, 20 + j * 50);
				threeCurrentLabel.setSize(120, 21);
				threeCurrentLabel.setEnabled(false);

				Label monoTypeLabel = new Label(groupMono, SWT.LEFT);
				monoTypeLabel.setText(ConnectionsManager.getString("setup.type"));
				monoTypeLabel.setLocation(200, 20 + j * 50);
				monoTypeLabel.pack();
				// The empty checkSubclass override lets this anonymous subclass exist; SWT widgets
				// otherwise throw when subclassed.
				final CustomCombo monoTypeCombo = new CustomCombo(groupMono,
						SWT.SINGLE | SWT.BORDER, SENSOR_TYPE_LENGTH) {
					@Override
					protected void checkSubclass() {
					}
				};
				// Each label is paired with a numeric type code, and that code is what selection
				// and ChannelBean.setType use. The order of the calls sets the list order, with
				// code 18 placed first.
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.channelDisabled"), 18);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc6Flow1"), 0);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc6Flow2"), 1);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc6Flow5"), 2);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc6Flow10"), 3);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc16Flow10"), 4);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc16Flow20"), 5);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc16Flow40"), 6);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc16Flow100"), 7);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc24Flow20"), 8);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc24Flow40"), 9);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc24Flow100"), 10);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.cc24Flow200"), 11);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg2k100"), 12);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg2k200"), 13);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg2k400"), 14);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg2k1000"), 15);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg2k2000"), 16);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg4k200"), 19);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg4k400"), 20);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg4k800"), 21);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg4k2000"), 22);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg4k4000"), 23);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg8k400"), 24);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg8k800"), 25);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg8k1600"), 26);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg8k4000"), 27);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg8k8000"), 28);
				
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg500_50A"), 44);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg500_100A"), 45);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg500_250A"), 46);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg500_500A"), 47);

				// Extra codes for the extended models; 37, 38, 40 and 41 are the only codes that
				// unlock offset and pulse weight.
				if (isNg9Plus) {

					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngain4_20ma"), 37);
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngain20ma10v"), 38);
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngrtd200"), 39);
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngdigstate"), 40);
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngdigcounter"), 41);

					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.terzocanale"), 99);

				} else if (isNg9_96) {
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.rg500TA5-1"), 34);

					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.rg500TA5-2.5"), 35);
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.rg500TA5-5"), 36);
					
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngain4_20ma"), 37);
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngain20ma10v"), 38);
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngrtd200"), 39);
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngdigstate"), 40);
					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.ngdigcounter"), 41);

					monoTypeCombo.addCustomValue(ConnectionsManager
							.getString("setup.terzocanale"), 99);

				}
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.factoryCheck"), 17);
				// Code 18 stays selected unless the channel data below replaces it.
				monoTypeCombo.setSelectedCustomValue(18);
				monoTypeCombo.setLocation(230, 18 + j * 50);
				monoTypeCombo.setSize(150, 21);
				if (j == 1) {
					current1TypeCombo = monoTypeCombo;
				} else if (j == 2) {
					current2TypeCombo = monoTypeCombo;
				} else {
					current3TypeCombo = monoTypeCombo;
				}

				Label monoVoltLabel = new Label(groupMono, SWT.LEFT);
				monoVoltLabel.setText(ConnectionsManager
						.getString("setup.voltageAssociated"));
				monoVoltLabel.setLocation(390, 20 + j * 50);
				monoVoltLabel.pack();
				final CustomCombo monoVoltCombo = new CustomCombo(groupMono,
						SWT.SINGLE | SWT.BORDER, 3) {
					@Override
					protected void checkSubclass() {
					}
				};
				monoVoltCombo.addCustomValue(ConnectionsManager
						.getString("setup.voltageL1"), 0);
				monoVoltCombo.addCustomValue(ConnectionsManager
						.getString("setup.voltageL2"), 1);
				monoVoltCombo.addCustomValue(ConnectionsManager
						.getString("setup.voltageL3"), 2);
				// For j = 1 to 3, (j - 1) / 3 is 0, so the formula gives j - 1, and the rows
				// default to voltages 0, 1 and 2.
				monoVoltCombo.setSelectedCustomValue(j - (j - 1) / 3 * 3 - 1);
				monoVoltCombo.setLocation(500, 18 + j * 50);
				monoVoltCombo.setEnabled(true);
				monoVoltCombo.setSize(40, 21);

				Label monoKtaLabel = new Label(groupMono, SWT.LEFT);
				monoKtaLabel.setText(ConnectionsManager.getString("setup.kta"));
				monoKtaLabel.setLocation(550, 20 + j * 50);
				monoKtaLabel.pack();
				final Text monoKtaText = new Text(groupMono, SWT.SINGLE | SWT.BORDER);
				monoKtaText.setLocation(580, 20 + j * 50);
				monoKtaText.setSize(60, 21);
				// Default that parses cleanly on OK when the bean has no channel for this row.
				monoKtaText.setText("1.0");

				// Fallback widgets. The extended-model branch replaces these references with
				// placed fields. On other models these unplaced fields still receive the channel
				// values at 429, but they are never added to the lists, so OK ignores them.
				Text monoOffsetText = new Text(groupMono, SWT.SINGLE | SWT.BORDER);
				Text monoPulseWeightText = new Text(groupMono, SWT.SINGLE
						| SWT.BORDER);
				if (isNg9Plus || isNg9_96) {

					Label monoOffsetLabel = new Label(groupMono, SWT.LEFT);
					monoOffsetLabel.setText(ConnectionsManager
							.getString("setup.offset"));
					monoOffsetLabel.setLocation(650, 20 + j * 50);
					monoOffsetLabel.pack();

					monoOffsetText = new Text(groupMono, SWT.SINGLE | SWT.BORDER);
					monoOffsetText.setLocation(690, 20 + j * 50);
					monoOffsetText.setSize(60, 21);
					monoOffsetText.setText("0.0");
					GeneralUtils.drawRedBorderForTextNotFloat(monoOffsetText);

					Label monoPulseWeightLabel = new Label(groupMono, SWT.LEFT);
					monoPulseWeightLabel.setText(ConnectionsManager
							.getString("setup.pulseweight"));
					monoPulseWeightLabel.setLocation(760, 20 + j * 50);
					monoPulseWeightLabel.pack();

					monoPulseWeightText = new Text(groupMono, SWT.SINGLE
							| SWT.BORDER);
					monoPulseWeightText.setLocation(835, 20 + j * 50);
					monoPulseWeightText.setSize(60, 21);
					monoPulseWeightText.setText("1.0");
					GeneralUtils
							.drawRedBorderForTextNotFloat(monoPulseWeightText);

					// Only code 18 can be selected at this point, so this disables both fields;
					// the same rule runs again once the channel is loaded.
					int customValue = (Integer) monoTypeCombo
							.getSelectedCustomValue();
					// Codes 37, 38, 40 and 41 enable offset and pulse weight. Any other code, such
					// as 39, resets them to 0.0 and 1.0 and disables them.
					if (customValue == 37
							|| customValue == 38
							|| customValue == 40
							|| customValue == 41) {
						monoOffsetText.setEnabled(true);
						monoPulseWeightText.setEnabled(true);
					} else {
						monoOffsetText.setText("0.0");
						monoPulseWeightText.setText("1.0");
						monoOffsetText.setEnabled(false);
						monoPulseWeightText.setEnabled(false);
					}
				}

				if (j == 1) {
					current1KtaText = monoKtaText;
				} else if (j == 2) {
					current2KtaText = monoKtaText;
				} else {
					current3KtaText = monoKtaText;
				}
				GeneralUtils.drawRedBorderForTextNotFloat(monoKtaText);
				monoKtaText.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent event) {
						monoKtaText.getParent().redraw();
					}
				});

				// Selects the bean entry for this row, using the same index formula as the
				// caption.
				if (j == 1)
					channel = configurationBean.getChannels().get(
							(i - 1) * 3 + 0);
				if (j == 2)
					channel = configurationBean.getChannels().get(
							(i - 1) * 3 + 1);
				if (j == 3)
					channel = configurationBean.getChannels().get(
							(i - 1) * 3 + 2);
				// A null entry keeps the defaults: code 18, voltage from the formula and KTA 1.0.
				if (channel != null) {
					monoText.setText(channel.getName());
					monoTypeCombo.setSelectedCustomValue(channel.getType());
					monoKtaText.setText(String.valueOf(channel.getKta()));
					if (j == 1) {
						monoVoltCombo.setSelectedCustomValue(channel
								.getVoltage());
					} else if (j == 2) {
						monoTypeCombo.setEnabled(false);

						monoVoltCombo.setSelectedCustomValue(channel.getVoltage());
						
					} else if (j == 3) {
						monoTypeCombo.setEnabled(false);

						monoVoltCombo.setSelectedCustomValue(channel.getVoltage());
					}
					
					// The loaded offset and pulse values survive only if the loaded type is one of
					// the four codes checked next; otherwise they are reset.
					monoOffsetText.setText(String.valueOf(channel.getOffset()));
					monoPulseWeightText.setText(String.valueOf(channel
							.getPulseWeight()));

					int customValue = (Integer) monoTypeCombo.getSelectedCustomValue();
					if (customValue == 37
							|| customValue == 38
							|| customValue == 40
							|| customValue == 41) {
						monoOffsetText.setEnabled(true);
						monoPulseWeightText.setEnabled(true);
					} else {
						monoOffsetText.setText("0.0");
						monoPulseWeightText.setText("1.0");
						monoOffsetText.setEnabled(false);
						monoPulseWeightText.setEnabled(false);
					}
				}

				// On the block rows this listener only enables the KTA field.
				monoTypeCombo.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						monoKtaText.setEnabled(true);
					}
				});
				// Fires the listener once now. The row-1 listener that copies the type to the
				// other rows is added after the loop, so this call does not trigger it.
				monoTypeCombo.notifyListeners(SWT.Selection, null);

				channelsNameText.add(monoText);
				channelsTypeCombo.add(monoTypeCombo);
				channelsVoltageCombo.add(monoVoltCombo);
				channelsKtaText.add(monoKtaText);
				if (isNg9Plus || isNg9_96) {
					channelsOffsetText.add(monoOffsetText);
					channelsPulseWeightText.add(monoPulseWeightText);
				}

				if (j == 1) {
					current1OffsetText = monoOffsetText;
					current1PulseText = monoPulseWeightText;
				} else if (j == 2) {
					current2OffsetText = monoOffsetText;
					current2PulseText = monoPulseWeightText;
				} else {
					current3OffsetText = monoOffsetText;
					current3PulseText = monoPulseWeightText;
				}

			}
			
			// Final copies are needed because the anonymous listeners below cannot capture the
			// reassigned locals.
			final CustomCombo current1TypeComboFinal = current1TypeCombo;
			final CustomCombo current2TypeComboFinal = current2TypeCombo;
			final CustomCombo current3TypeComboFinal = current3TypeCombo;

			final Text current1OffsetFinal = current1OffsetText;
			final Text current2OffsetFinal = current2OffsetText;
			final Text current3OffsetFinal = current3OffsetText;

			final Text current1PulseFinal = current1PulseText;
			final Text current2PulseFinal = current2PulseText;
			final Text current3PulseFinal = current3PulseText;

			final Text current1KtaFinal = current1KtaText;
			final Text current2KtaFinal = current2KtaText;
			final Text current3KtaFinal = current3KtaText;

			current2KtaText.setEnabled(true);
			current3KtaText.setEnabled(true);
			
			// the KTA of the first current is copied to the other two phases
			current1KtaText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					String value = current1KtaFinal.getText();
					current2KtaFinal.setText(value);
					current3KtaFinal.setText(value);
				}
			});

			// Row 2 always mirrors row 1. Row 3 stays editable, so it can be set to 99 or 18,
			// which the OK check accepts for a third row.
			current2TypeCombo.setEnabled(false);
			current3TypeCombo.setEnabled(true);
			// Copies the selected code of row 1 into rows 2 and 3, then applies the offset and
			// pulse rule to all three rows.
			current1TypeCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int customValue = (Integer) current1TypeComboFinal.getSelectedCustomValue();
					current2TypeComboFinal.setSelectedCustomValue(customValue);
					current2TypeComboFinal.setEnabled(false);

					current3TypeComboFinal.setSelectedCustomValue(customValue);

					if (customValue > 3) {
						current1KtaFinal.setEnabled(true);
					} else {
						current1KtaFinal.setEnabled(true);
					}

					// Example: selecting 40 on row 1 enables all six offset and pulse fields;
					// selecting 5 resets them to 0.0 and 1.0 and disables them.
					if (customValue == 37
							|| customValue == 38
							|| customValue == 40
							|| customValue == 41) {
						current1OffsetFinal.setEnabled(true);
						current2OffsetFinal.setEnabled(true);
						current3OffsetFinal.setEnabled(true);
						current1PulseFinal.setEnabled(true);
						current2PulseFinal.setEnabled(true);
						current3PulseFinal.setEnabled(true);
					} else {
						current1OffsetFinal.setText("0.0");
						current2OffsetFinal.setText("0.0");
						current3OffsetFinal.setText("0.0");
						current1PulseFinal.setText("1.0");
						current2PulseFinal.setText("1.0");
						current3PulseFinal.setText("1.0");
						current1OffsetFinal.setEnabled(false);
						current2OffsetFinal.setEnabled(false);
						current3OffsetFinal.setEnabled(false);
						current1PulseFinal.setEnabled(false);
						current2PulseFinal.setEnabled(false);
						current3PulseFinal.setEnabled(false);
					}
					
				}});

			// Moves the next group 30 percent further down the dialog.
			topDistance += 30;
		}

		// Single-phase row i edits channel i - 1, and its title shows i.
		for (int i = startMonoIndex; i < endMonoIndex; i++) {

			Group groupMono = new Group(settingDialog, SWT.SHADOW_ETCHED_IN);
			groupMono.setText(ConnectionsManager
					.getString("setup.monoPhaseMeasure")
					+ i);
			FormData fd = new FormData();
			fd.width = 900;
			// A single row of widgets, so the group is much shorter than a three-phase block.
			fd.height = 50;
			fd.top = new FormAttachment(topDistance, 0);
			fd.left = new FormAttachment(3, 0);
			groupMono.setLayoutData(fd);

			Label monoMeasureLabel = new Label(groupMono, SWT.LEFT);
			monoMeasureLabel.setText(ConnectionsManager.getString("setup.name"));
			monoMeasureLabel.setLocation(20, 30);
			monoMeasureLabel.pack();
			final Text monoText = new Text(groupMono, SWT.SINGLE | SWT.BORDER);
			monoText.setLocation(65, 30);
			monoText.setSize(120, 21);
			// The same 8-character limit as the block name fields and the OK check.
			GeneralUtils.drawRedBorderForTextLength(monoText, 8);
			monoText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					monoText.getParent().redraw();
				}
			});

			Label monoTypeLabel = new Label(groupMono, SWT.LEFT);
			monoTypeLabel.setText(ConnectionsManager.getString("setup.type"));
			monoTypeLabel.setLocation(200, 30);
			monoTypeLabel.pack();
			final CustomCombo monoTypeCombo = new CustomCombo(groupMono,
					SWT.SINGLE | SWT.BORDER, SENSOR_TYPE_LENGTH) {
				@Override
				protected void checkSubclass() {
				}
			};
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.channelDisabled"), 18);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc6Flow1"), 0);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc6Flow2"), 1);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc6Flow5"), 2);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc6Flow10"), 3);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc16Flow10"), 4);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc16Flow20"), 5);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc16Flow40"), 6);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc16Flow100"), 7);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc24Flow20"), 8);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc24Flow40"), 9);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc24Flow100"), 10);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.cc24Flow200"), 11);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg2k100"), 12);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg2k200"), 13);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg2k400"), 14);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg2k1000"), 15);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg2k2000"), 16);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg4k200"), 19);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg4k400"), 20);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg4k800"), 21);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg4k2000"), 22);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg4k4000"), 23);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg8k400"), 24);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg8k800"), 25);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg8k1600"), 26);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg8k4000"), 27);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg8k8000"), 28);
			
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg500_50A"), 44);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg500_100A"), 45);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg500_250A"), 46);
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.rg500_500A"), 47);

			if (isNg9Plus) {
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngain4_20ma"), 37);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngain20ma10v"), 38);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngrtd200"), 39);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngdigstate"), 40);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngdigcounter"), 41);

				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.terzocanale"), 99);
			} else if (isNg9_96) {
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg500TA5-1"), 34);

				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg500TA5-2.5"), 35);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.rg500TA5-5"), 36);
				
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngain4_20ma"), 37);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngain20ma10v"), 38);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngrtd200"), 39);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngdigstate"), 40);
				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.ngdigcounter"), 41);

				monoTypeCombo.addCustomValue(ConnectionsManager
						.getString("setup.terzocanale"), 99);

			}
			monoTypeCombo.addCustomValue(ConnectionsManager
					.getString("setup.factoryCheck"), 17);

			// Code 18 stays selected until a loaded channel replaces it.
			monoTypeCombo.setSelectedCustomValue(18);

			monoTypeCombo.setLocation(230, 28);
			monoTypeCombo.setSize(150, 21);

			Label monoVoltLabel = new Label(groupMono, SWT.LEFT);
			monoVoltLabel
					.setText(ConnectionsManager.getString("setup.voltageAssociated"));
			monoVoltLabel.setLocation(390, 30);
			monoVoltLabel.pack();
			final CustomCombo monoVoltCombo = new CustomCombo(groupMono,
					SWT.SINGLE | SWT.BORDER, 3) {
				@Override
				protected void checkSubclass() {
				}
			};
			monoVoltCombo.addCustomValue(ConnectionsManager
					.getString("setup.voltageL1"), 0);
			monoVoltCombo.addCustomValue(ConnectionsManager
					.getString("setup.voltageL2"), 1);
			monoVoltCombo.addCustomValue(ConnectionsManager
					.getString("setup.voltageL3"), 2);
			// The same formula applied to i: i = 4 gives 0, i = 5 gives 1, i = 6 gives 2 and i = 9
			// gives 2, so the voltages cycle per channel.
			monoVoltCombo.setSelectedCustomValue(i - (i - 1) / 3 * 3 - 1);
			monoVoltCombo.setLocation(500, 28);
			monoVoltCombo.setSize(40, 21);

			Label monoKtaLabel = new Label(groupMono, SWT.LEFT);
			monoKtaLabel.setText(ConnectionsManager.getString("setup.kta"));
			monoKtaLabel.setLocation(550, 30);
			monoKtaLabel.pack();
			// Unlike the block rows, this field gets no default text. It is filled only from a
			// non-null channel at 815, and an empty field fails Float.parseFloat on OK.
			final Text monoKtaText = new Text(groupMono, SWT.SINGLE | SWT.BORDER);
			monoKtaText.setLocation(580, 30);
			monoKtaText.setSize(60, 21);
			GeneralUtils.drawRedBorderForTextNotFloat(monoKtaText);
			monoKtaText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					monoKtaText.getParent().redraw();
				}
			});

			// Created for every model because the listener below refers to them; they are
			// positioned and added to the lists only on the extended models.
			final Text monoOffsetText = new Text(groupMono, SWT.SINGLE
					| SWT.BORDER);
			final Text monoPulseWeightText = new Text(groupMono, SWT.SINGLE
					| SWT.BORDER);
			if (isNg9Plus || isNg9_96) {

				Label monoOffsetLabel = new Label(groupMono, SWT.LEFT);
				monoOffsetLabel.setText(ConnectionsManager
						.getString("setup.offset"));
				monoOffsetLabel.setLocation(650, 30);
				monoOffsetLabel.pack();

				// Only the default code 18 is selected here, so the fields start disabled; the
				// notify at 821 applies the rule to the loaded type.
				int customValue = (Integer) monoTypeCombo
						.getSelectedCustomValue();
				if (customValue == 37
						|| customValue == 38
						|| customValue == 40
						|| customValue == 41) {
					monoOffsetText.setEnabled(true);
					monoPulseWeightText.setEnabled(true);
				} else {
					monoOffsetText.setText("0.0");
					monoPulseWeightText.setText("1.0");
					monoOffsetText.setEnabled(false);
					monoPulseWeightText.setEnabled(false);
				}

				monoOffsetText.setLocation(690, 30);
				monoOffsetText.setSize(60, 21);
				GeneralUtils.drawRedBorderForTextNotFloat(monoOffsetText);

				Label monoPulseWeightLabel = new Label(groupMono, SWT.LEFT);
				monoPulseWeightLabel.setText(ConnectionsManager
						.getString("setup.pulseweight"));
				monoPulseWeightLabel.setLocation(760, 30);
				monoPulseWeightLabel.pack();

				monoPulseWeightText.setLocation(835, 30);
				monoPulseWeightText.setSize(60, 21);
				GeneralUtils.drawRedBorderForTextNotFloat(monoPulseWeightText);

			}

			// The KTA field is enabled whatever code is chosen; offset and pulse weight follow the
			// four-code rule.
			monoTypeCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int customValue = (Integer) monoTypeCombo
							.getSelectedCustomValue();
					if (customValue >= 4
							&& customValue <= 37) {
						monoKtaText.setEnabled(true);
					} else {
						monoKtaText.setEnabled(true);

					}
					if (customValue == 37
							|| customValue == 38
							|| customValue == 40
							|| customValue == 41) {
						monoOffsetText.setEnabled(true);
						monoPulseWeightText.setEnabled(true);
					} else {
						monoOffsetText.setText("0.0");
						monoPulseWeightText.setText("1.0");
						monoOffsetText.setEnabled(false);
						monoPulseWeightText.setEnabled(false);
					}
				}
			});

			// Channel index is i - 1, which continues the numbering where the block rows stopped.
			ChannelBean channel = configurationBean.getChannels().get(i - 1);
			if (channel != null) {
				monoText.setText(channel.getName());
				monoTypeCombo.setSelectedCustomValue(channel.getType());
				monoVoltCombo.setSelectedCustomValue(channel.getVoltage());
				monoKtaText.setText(String.valueOf(channel.getKta()));
				// Loaded before the notify at 821, so values stored for a type outside 37, 38, 40
				// and 41 are replaced with 0.0 and 1.0 on open.
				monoOffsetText.setText(String.valueOf(channel.getOffset()));
				monoPulseWeightText.setText(String.valueOf(channel
						.getPulseWeight()));
			}

			// Must come after the load above, so that the enable state matches the loaded type
			// rather than the default 18.
			monoTypeCombo.notifyListeners(SWT.Selection, null);

			channelsNameText.add(monoText);
			channelsTypeCombo.add(monoTypeCombo);
			channelsVoltageCombo.add(monoVoltCombo);
			channelsKtaText.add(monoKtaText);
			if (isNg9Plus || isNg9_96) {
				channelsOffsetText.add(monoOffsetText);
				channelsPulseWeightText.add(monoPulseWeightText);
			}

			// Moves the next single-phase row 10 percent further down the dialog.
			topDistance += 10;
		}

		Label shadow_sep_h = new Label(settingDialog, SWT.SEPARATOR
				| SWT.HORIZONTAL | SWT.SHADOW_OUT);
		shadow_sep_h.setBounds(50, 80, 100, 50);

		FormData fd = new FormData();
		fd.width = 950;
		// A numerator of 0 with offset 620 places the separator 620 pixels below the top; the
		// FormData, not setBounds, decides its final position.
		fd.top = new FormAttachment(0, 620);
		shadow_sep_h.setLayoutData(fd);

		Button buttonOK = new Button(settingDialog, SWT.PUSH);
		buttonOK.setText(ConnectionsManager.getString("button.ok"));
		buttonOK.setImage(new Image(mainShell.getDisplay(),
				"res/image/buttonOk.png"));
		buttonOK.setBounds(20, 55, 80, 25);
		fd = new FormData();
		fd.top = new FormAttachment(shadow_sep_h, 10);
		// The OK button sits 10 pixels below the separator, with its left edge at 85% of the
		// dialog width.
		fd.left = new FormAttachment(85, 0);
		buttonOK.setLayoutData(fd);
		// Rebuilds all nine channels from the widgets and stops at the first failure; the bean is
		// changed only when all nine pass.
		buttonOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// control turns false at the first failure. detailsError holds a message key for
				// the warning; when it is empty, only the generic text is shown.
				boolean control = true;
				String detailsError = "";
				int valuePrec = 0;
				List<ChannelBean> channels = new ArrayList<ChannelBean>();
				// Always nine channels, matching the nine rows built for configuration types 0 to
				// 3.
				for (int i = 0; i < 9; i++) {
					String name = channelsNameText.get(i).getText();
					int type = (Integer) channelsTypeCombo.get(i)
							.getSelectedCustomValue();

					// Keeps the type of the first channel of the current block (index 0, 3 or 6)
					// for comparison with the block's later channels.
					if (i == 0 || i == 3 || i == 6) {
						valuePrec = type;
					}

					// The model is read again here at click time. The special rule covers only
					// channels 0 to 2 under types 1 to 3; for the NG9-96 model, channels 3 and up
					// fall through to the general rule below.
					if (Ng9Configurator.getViewSetupTab().isNg9_96() && i < 3) {

						if (configurationType == 1
								|| configurationType == 2
								|| configurationType == 3) {

							if (i < 3) {

								// Outcome: channels 0 and 1 must use code 34, 35, 36 or 18, and
								// channel 1 must equal channel 0. Channel 2 must either equal
								// channel 0 or be 99. Example: 35, 35, 99 passes; 35, 35, 36
								// fails; 5, 5, 5 fails at channel 0.
								if (type == 34
										|| type == 35
										|| type == 36
										|| type == 18) {

									if (type != valuePrec
											&& type != 99) {
										control = false;
										detailsError = "popup.warning.ng9_96";
										break;
									}
								} else {

									// only the third channel may be the third-channel index or disabled
									if (i == 2) {
										if (type != 99
												&& type != 18) {
											control = false;
											detailsError = "popup.warning.ng9_96";
											break;
										}
									} else {
										control = false;
										detailsError = "popup.warning.ng9_96";
										break;
									}
								}
							}
						}

					} else {
						// Only the third channel of each block is compared with the first, and
						// codes 99 and 18 are always accepted there. Example for type 2: 5, 5, 5,
						// 12, 12, 99 passes, while 5, 5, 5, 12, 12, 13 fails at index 5 with the
						// three-phase warning.
						if (configurationType == 1 || configurationType == 2
								|| configurationType == 3) {
							if (configurationType == 1) {
								if (i == 2) {
									if (valuePrec != type
											&& type != 99
											&& type != 18) {
										control = false;
										detailsError = "popup.warning.threePhase";
										break;
									}
								}
							} else if (configurationType == 2) {
								if (i == 2 || i == 5) {
									if (valuePrec != type
											&& type != 99
											&& type != 18) {
										control = false;
										detailsError = "popup.warning.threePhase";
										break;
									}
								}
							} else if (configurationType == 3) {
								if (valuePrec != type && (i == 2 || i == 5 || i == 8)
										&& type != 99
										&& type != 18) {
									control = false;
									detailsError = "popup.warning.threePhase";
									break;
								}
							}
						}
					}
					int voltage = (Integer) channelsVoltageCombo.get(i)
							.getSelectedCustomValue();
					String ktaS = channelsKtaText.get(i).getText();

					String offsetS = "";
					String pulseWeightS = "";
					if (isNg9Plus || isNg9_96) {
						offsetS = channelsOffsetText.get(i).getText();
						pulseWeightS = channelsPulseWeightText.get(i)
								.getText();
					}

					// Names longer than 8 characters fail with the generic message only; a block's
					// shared name is checked once for each of its three channels.
					if (name.length() > 8) {
						control = false;
						break;
					}
					float kta = 0;
					float offset = 0;
					float pulseWeight = 0;

					// Float.parseFloat throws on an empty field or on a decimal comma such as 1,5,
					// which fails the check; offset and pulse weight are parsed only on the
					// extended models.
					try {
						kta = Float.parseFloat(ktaS);

						if (isNg9Plus || isNg9_96) {
							offset = Float.parseFloat(offsetS);
							pulseWeight = Float.parseFloat(pulseWeightS);
						}

					} catch (Exception ex) {
						control = false;
						break;
					}

					// On other models, offset and pulse weight are left at the ChannelBean
					// defaults.
					ChannelBean channel = new ChannelBean();
					channel.setName(name);
					channel.setType(type);
					channel.setVoltage(voltage);
					channel.setKta(kta);
					if (isNg9Plus || isNg9_96) {
						channel.setOffset(offset);
						channel.setPulseWeight(pulseWeight);
					}
					channels.add(channel);
				}

				// The bean is changed in place, so any holder of the same instance sees the new
				// type and channels once the dialog closes.
				if (control) {
					configurationBean.setConfigurationType(configurationType);
					configurationBean.setChannels(channels);

					confPopup.setConfigurationBean(configurationBean);

					mainShell.setEnabled(true);
					settingDialog.dispose();
				} else {
					// On failure the dialog stays open for correction. The message joins the
					// generic text, a comma and the detail text when a detail key is set.
					MessageBox messageBox = new MessageBox(mainShell, SWT.ICON_WARNING | SWT.OK);
					messageBox.setText(ConnectionsManager.getString("popup.warning"));
					if (detailsError.equals("")) {
						messageBox.setMessage(ConnectionsManager
								.getString("popup.invalidParam"));
					} else {
						messageBox.setMessage(ConnectionsManager
								.getString("popup.invalidParam") + ", "
								+ ConnectionsManager.getString(detailsError));
					}
					messageBox.open();
				}
			}
		});

		// Cancel closes the dialog without touching the bean.
		Button buttonCancel = new Button(settingDialog, SWT.PUSH);
		buttonCancel.setText(ConnectionsManager.getString("button.cancel"));
		buttonCancel.setImage(new Image(mainShell.getDisplay(),
				"res/image/buttonCancel.png"));
		buttonCancel.setBounds(120, 55, 80, 25);
		fd = new FormData();
		fd.top = new FormAttachment(buttonOK, 0, SWT.TOP);
		// Aligned with the top of OK, 2 pixels to its right.
		fd.left = new FormAttachment(buttonOK, 2);
		buttonCancel.setLayoutData(fd);
		buttonCancel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				mainShell.setEnabled(true);
				settingDialog.dispose();
			}
		});

		// The three images are released with the dialog, however it is closed.
		settingDialog.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				settingDialog.getImage().dispose();
				buttonOK.getImage().dispose();
				buttonCancel.getImage().dispose();
			}
		});

		// Shows the dialog without blocking; the application's display loop delivers the events
		// from here on.
		settingDialog.open();
	}

	public int getConfigurationType() {
		return configurationType;
	}

	/**
	 * Changes the layout built by the next open. If a dialog is already open, it also changes the
	 * rules the OK handler applies and the type it stores.
	 */
	public void setConfigurationType(int configurationType) {
		this.configurationType = configurationType;
	}

	public MeterConfigurationBean getConfigurationBean() {
		return configurationBean;
	}

	/**
	 * Called by the constructor and by a successful OK. Because the OK handler reads this field
	 * when clicked, replacing the bean while the dialog is open sends the results to the new bean.
	 */
	public void setConfigurationBean(MeterConfigurationBean configurationBean) {
		this.configurationBean = configurationBean;
	}

}
