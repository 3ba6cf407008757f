/*
 * Checks that the started window shows the English texts from the language file: the menu bar
 * titles, the tab names in order, the shell title and the toolbar tooltips. Every list is gathered
 * inside Ui.call, so the widgets are read on the UI thread.
 */
package it.zalveTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void open() throws Exception {
		Ui.start();
	}

	@Test
	public void windowShowsMenusAndTabsFromTheLanguageFile() {
		List<String> menus = Ui.call(() -> {
			List<String> texts = new ArrayList<String>();
			for (MenuItem item : Ng9Configurator.shell.getMenuBar().getItems()) {
				texts.add(item.getText());
			}
			return texts;
		});
		assertEquals(List.of("File", "Device", "Help"), menus);

		String[] tabs = Ui.call(() -> {
			TabFolder folder = Ui.field("tabFolder");
			List<String> texts = new ArrayList<String>();
			for (TabItem item : folder.getItems()) {
				texts.add(item.getText());
			}
			return texts.toArray(new String[0]);
		});
		// The order matters as well as the names, because other tests reach tabs by index, such as
		// Setup at 1.
		assertArrayEquals(new String[] { "Communication", "Setup", "Energy", "Common measure", "Group 1", "Group 2", "Group 3" }, tabs);
		assertEquals("NG9 Configurator 1.6", Ui.call(() -> Ng9Configurator.shell.getText()));
		List<String> tools = Ui.call(() -> {
			List<String> texts = new ArrayList<String>();
			// The toolbar is expected to be the shell's first child; items without a tooltip are
			// left out of the list.
			for (ToolItem item : ((ToolBar) Ng9Configurator.shell.getChildren()[0]).getItems()) {
				if (item.getToolTipText() != null) {
					texts.add(item.getToolTipText());
				}
			}
			return texts;
		});
		assertEquals(List.of("Open connection", "Save as", "Send configuration", "Read configuration", "Reset registers", "Remote reboot"), tools);
	}
}
