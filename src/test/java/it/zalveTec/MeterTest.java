package it.zalveTec;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the tests that talk to an NG9+ stand-in: the window and the stand-in for the class, and
 * no connection left open after each test.
 */
public abstract class MeterTest {

	protected static Meter meter;

	@BeforeClass
	public static void startMeter() throws Exception {
		Ui.start();
		meter = new Meter("NG9+");
	}

	@AfterClass
	public static void stopMeter() {
		meter.close();
	}

	@After
	public void disconnect() throws Exception {
		if (Ui.connected()) {
			Ui.toggleConnection();
		}
	}
}
