/*
 * Opens the Set measures dialog from the Setup tab with sample setups, fills its fields by pixel
 * position and checks what OK stores in the meter configuration or which warning it shows. The
 * tests work with the dialog's top-level groups in order. A three-phase measure shares one group
 * among three channels, so the group count falls as the configuration type groups more channels.
 * Fields are reached through at, which matches exact x,y positions, so the tests depend on the
 * dialog layout. Each refused OK opens a message box that is closed with Ui.answer before the test
 * goes on.
 */
package it.zalveTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.zalveTec.bean.ChannelBean;
import it.zalveTec.bean.SetupBean;
import it.zalveTec.tabs.SetupTab;
import it.zalveTec.utils.CustomCombo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/** The channel dialog opened by the button beside the Setup tab's meter configuration combo. */
public class MeterConfigurationPopupTest {

	/**
	 * Start of every refusal; the specific cause, when there is one, follows a comma.
	 */
	private static final String INVALID = "Warning: Invalid parameters";

	@BeforeClass
	public static void open() throws Exception {
		Ui.start();
	}

	private static SetupTab setupTab() {
		return Ui.field("viewSetupTab");
	}

	/** Loads the setup in the tab and presses the button beside the combo; returns the groups. */
	private static List<Group> openPopup(SetupBean setup) {
		// The setup is loaded and the button is clicked in one UI task; the groups are gathered in
		// a second call, once the dialog exists.
		Ui.run(() -> {
			setupTab().setSetupBean(setup);
			TabFolder folder = Ui.field("tabFolder");
			// Tab item 1 is the Setup tab, following the tab order checked at start.
			for (Control control : ((Composite) folder.getItem(1).getControl()).getChildren()) {
				if (control instanceof Button && "Set measures".equals(((Button) control).getToolTipText())) {
					Ui.select(control);
				}
			}
		});
		return Ui.call(() -> {
			List<Group> groups = new ArrayList<Group>();
			for (Control control : popup().getChildren()) {
				if (control instanceof Group) {
					groups.add((Group) control);
				}
			}
			return groups;
		});
	}

	private static Shell popup() {
		// Called from inside Ui.call or Ui.run; a null result after OK or Cancel shows that the
		// dialog closed.
		for (Shell shell : Ng9Configurator.shell.getShells()) {
			if (!shell.isDisposed() && shell.getText().equals("Set measures")) {
				return shell;
			}
		}
		return null;
	}

	/** The field of a group at its place in the dialog. */
	private static Control at(Group group, int x, int y) {
		for (Control control : group.getChildren()) {
			// A zero-width control at the same place is skipped, so the visible field wins.
			if (control.getLocation().x == x && control.getLocation().y == y && control.getSize().x > 0) {
				return control;
			}
		}
		// Fails the test at once, so a moved field does not surface later as a
		// NullPointerException.
		throw new AssertionError("nothing at " + x + "," + y);
	}

	private static void type(Group group, int x, int y, String text) {
		Ui.run(() -> ((Text) at(group, x, y)).setText(text));
	}

	private static void press(String text) {
		// Queued without waiting because OK may open a warning box; the empty run below returns
		// after the click has been handled.
		Ui.later(() -> {
			for (Control control : popup().getChildren()) {
				if (control instanceof Button && ((Button) control).getText().equals(text)) {
					Ui.select(control);
					return;
				}
			}
		});
		Ui.run(() -> {
		});
	}

	private static List<ChannelBean> channels() {
		// Reads what OK wrote into the tab, through the same path that saving uses.
		return Ui.call(() -> setupTab().getSetupBeanForSaving(false).getMeterConfiguration().getChannels());
	}

	@Test
	public void okStoresTheChannelsOfAThreePhaseAndSingleMeasures() {
		List<Group> groups = openPopup(DeviceTest.sample(2));
		// With sample 2 the first group holds channels 0 to 2 and each later group holds one
		// channel.
		assertEquals(7, groups.size());
		// In these groups (65,30) is the name, (580,30) the kta, (690,30) the offset and (835,30)
		// the pulse weight; in the three-phase group the kta sits at y 70.
		type(groups.get(0), 65, 30, "MAIN");
		type(groups.get(0), 580, 70, "3.5");
		type(groups.get(1), 65, 30, "AUX4");
		type(groups.get(1), 580, 30, "4.25");
		type(groups.get(1), 690, 30, "1.5");
		type(groups.get(1), 835, 30, "2.5");
		Ui.run(() -> {
			// The type combo of the first current; Selection is fired after the value is set so
			// that the dialog's listeners react as they would to a user's choice.
			CustomCombo type = (CustomCombo) at(groups.get(0), 230, 68);
			type.setSelectedCustomValue(12);
			Ui.select(type);
		});
		press("OK");
		assertEquals(null, Ui.call(() -> popup()));
		List<ChannelBean> channels = channels();
		// All three channels of the three-phase group take its name, kta and type.
		for (int i = 0; i < 3; i++) {
			assertEquals("MAIN", channels.get(i).getName());
			assertEquals(3.5f, channels.get(i).getKta(), 0);
			assertEquals(12, channels.get(i).getType());
		}
		ChannelBean aux = channels.get(3);
		// Type 37 is unchanged from the sample, since this group's combo was not touched.
		assertEquals("AUX4 37 4.25 1.5 2.5", aux.getName() + " " + aux.getType() + " " + aux.getKta() + " " + aux.getOffset() + " " + aux.getPulseWeight());
		// A group that was not edited keeps its name from the sample.
		assertEquals("C6", channels.get(5).getName());
	}

	@Test
	public void okRefusesBrokenValuesAndCancelKeepsTheConfiguration() throws Exception {
		SetupBean setup = DeviceTest.sample(2);
		List<Group> groups = openPopup(setup);
		// Snapshot taken before any edit, to show that Cancel discards every change.
		String before = DeviceTest.deviceValues(Ui.call(() -> setupTab().getSetupBeanForSaving(false)));

		// Each broken value is put right after its warning, so the next OK reaches the next check:
		// a name that is too long, then a kta that is not a number.
		type(groups.get(2), 65, 30, "TOOLONGNAME");
		press("OK");
		assertEquals(INVALID, Ui.answer(SWT.OK));
		type(groups.get(2), 65, 30, "C5");

		type(groups.get(3), 580, 30, "abc");
		press("OK");
		assertEquals(INVALID, Ui.answer(SWT.OK));
		type(groups.get(3), 580, 30, "1.0");

		type(groups.get(4), 690, 30, "x");
		press("OK");
		assertEquals(INVALID, Ui.answer(SWT.OK));

		// Gives another current of the three-phase group a different sensor type from the first.
		Ui.run(() -> ((CustomCombo) at(groups.get(0), 230, 168)).setSelectedCustomValue(12));
		press("OK");
		assertEquals(INVALID + ", the currents of a three-phase measure need the same sensor type", Ui.answer(SWT.OK));

		// Cancel is pressed while broken values are still in the fields.
		press("Cancel");
		assertEquals(null, Ui.call(() -> popup()));
		assertTrue(Ui.call(() -> Ng9Configurator.shell.getEnabled()));
		assertEquals(before, DeviceTest.deviceValues(Ui.call(() -> setupTab().getSetupBeanForSaving(false))));
	}

	@Test
	public void ng9_96NeedsTheSameTa5SensorOnTheFirstChannels() throws Exception {
		// Sample 3's channels fail the NG9-96 sensor check as loaded, so a plain OK is refused.
		SetupBean setup = DeviceTest.sample(3);
		List<Group> groups = openPopup(setup);
		press("OK");
		assertEquals(INVALID + ", on NG9-96 the first three channels need the same TA5 sensor (the third may be the third channel)", Ui.answer(SWT.OK));
		Ui.run(() -> {
			CustomCombo type = (CustomCombo) at(groups.get(0), 230, 68);
			// The first current gets 35 and the one at y 168 gets 99; the stored types 35, 35, 99
			// show that the second channel follows the first.
			type.setSelectedCustomValue(35);
			Ui.select(type);
			((CustomCombo) at(groups.get(0), 230, 168)).setSelectedCustomValue(99);
		});
		press("OK");
		assertEquals(null, Ui.call(() -> popup()));
		assertEquals(List.of(35, 35, 99), List.of(channels().get(0).getType(), channels().get(1).getType(), channels().get(2).getType()));
	}

	@Test
	public void eachConfigurationTypeGivesNineChannels() {
		// Group counts for configuration types 0 to 3; each layout covers nine channels.
		int[] groupsPerType = { 9, 7, 5, 3 };
		for (int type = 0; type < 4; type++) {
			SetupBean setup = DeviceTest.sample(2);
			setup.getMeterConfiguration().setConfigurationType(type);
			List<Group> groups = openPopup(setup);
			assertEquals(groupsPerType[type], groups.size());
			// The kta field is at y 30 in a single-channel group and at y 70 in a three-phase
			// group.
			int ktaY = type == 0 ? 30 : 70;
			assertNotNull(Ui.call(() -> at(groups.get(0), 580, ktaY)));
			// Closed before the next round, because popup returns the first open shell with this
			// title.
			press("Cancel");
		}
	}
}
