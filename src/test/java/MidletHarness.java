import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts Royal the way the host does, in MicroEmulator's headless launcher inside the test JVM,
 * and hands keys to it as the host's input method does.
 */
public abstract class MidletHarness {
	protected GameCanvas canvas;
	protected GameMenuScreen portal;

	@Before
	public void startRoyal() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "Royal" });
		waitFor("Royal shows its canvas", () -> Royal.instance != null
				&& Royal.display.getCurrent() == Royal.instance.mainScreen);
		canvas = Royal.instance.mainScreen;
		portal = canvas.gameMenuScreen;
	}

	/** Ends the MIDlet through its own loop, so no game thread outlives the test. */
	@After
	public void stopRoyal() throws Exception {
		if (Royal.instance != null) {
			set(canvas, "quit", Boolean.TRUE);
			waitFor("Royal ends", () -> Royal.instance == null);
		}
	}

	static void key(int keyCode) {
		DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
		host.keyPressed(keyCode);
		sleep(120);
		host.keyReleased(keyCode);
		sleep(250);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	int portalState() {
		return getInt(portal, "state");
	}
}
