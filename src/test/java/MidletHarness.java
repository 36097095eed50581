import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts Royal the way the host does, in MicroEmulator's headless launcher inside the test JVM,
 * and hands keys and commands to it as the host's input method does. The stand-in server runs
 * on a free loopback port, and the setting server.url points the game at it.
 */
public abstract class MidletHarness {
	static final int SCR_MENU = 2, SCR_MESSAGE = 4, SCR_INFO = 5, SCR_TOPLIST = 52, SCR_HELP = 54;

	protected GameServer server;
	protected GameCanvas canvas;
	protected GameMenuScreen portal;
	/** Frames the host has painted: each update of the portal's screens paints one. */
	static volatile int frames;

	@Before
	public void startRoyal() throws Exception {
		server = new GameServer(0);
		System.setProperty("server.url", server.url());
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "Royal" });
		((EmulatorContext) get(MIDletBridge.getMicroEmulator(), "emulatorContext")).getDisplayComponent()
				.addDisplayRepaintListener(image -> frames++);
		waitFor("Royal shows its canvas", () -> Royal.instance != null
				&& Royal.display.getCurrent() == Royal.instance.mainScreen);
		canvas = Royal.instance.mainScreen;
		portal = canvas.gameMenuScreen;
	}

	/** Ends the MIDlet through its own loop (an open form cancelled), so no game thread outlives the test. */
	@After
	public void stopRoyal() throws Exception {
		if (Royal.instance != null) {
			if (Royal.display.getCurrent() instanceof AccountForm) {
				((AccountForm) Royal.display.getCurrent()).result = -1;
			}
			set(canvas, "quit", Boolean.TRUE);
			waitFor("Royal ends", () -> Royal.instance == null);
		}
		server.stop();
	}

	/**
	 * Presses and releases the key as the host does, each time waiting until the game has taken
	 * it: the press until an update clears keyCode or two ticks have seen it, the release for two
	 * ticks more, as a held move key moves once more after it.
	 */
	void key(int keyCode) {
		DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
		host.keyPressed(keyCode);
		delivered();
		settle(() -> canvas.keyCode != keyCode);
		host.keyReleased(keyCode);
		delivered();
		settle(() -> false);
	}

	/** Waits until the host has handed the game the input sent so far: its events run in order. */
	static void delivered() {
		AtomicBoolean done = new AtomicBoolean();
		Royal.display.callSerially(() -> done.set(true));
		waitFor("the host's events", () -> done.get() || Royal.instance == null);
	}

	/**
	 * Waits until taken holds or two more ticks have run: the game counts its own, and while the
	 * portal runs instead, each of its updates paints a frame. A canvas no longer shown ends it.
	 */
	void settle(BooleanSupplier taken) {
		int ticks = getInt(canvas, "frameCounter"), painted = frames;
		waitFor("two ticks", () -> Royal.instance == null || Royal.display.getCurrent() != canvas
				|| taken.getAsBoolean() || getInt(canvas, "frameCounter") >= ticks + 2
				|| portal.waiting && frames >= painted + 2);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting: " + what + debug(), System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** What the game shows, for a timed-out wait. */
	static String debug() {
		if (Royal.instance == null) {
			return " (Royal has ended)";
		}
		GameCanvas game = Royal.instance.mainScreen;
		return " (portal screen " + get(game.gameMenuScreen, "state") + ", waiting " + game.gameMenuScreen.waiting
				+ ", game screen " + get(game, "screenState") + ", showing " + Royal.display.getCurrent() + ")";
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object invoke(Object owner, String name, Class[] types, Object... args) {
		try {
			Method m = owner.getClass().getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(owner, args);
		} catch (ReflectiveOperationException e) {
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

	/** Waits for the screen and two ticks more: keys pressed while a screen is set up are cleared. */
	void waitForPortal(int state) {
		waitFor("portal screen " + state, () -> portalState() == state);
		settle(() -> false);
	}

	/** Moves the portal menu's selection to the entry and selects it. */
	void choose(int entry) {
		waitForPortal(SCR_MENU);
		while (getInt(portal, "menuSelection") != entry) {
			key(getInt(portal, "menuSelection") < entry ? -2 : -1);
		}
		key(-5);
	}

	AccountForm form() {
		waitFor("the input form", () -> Royal.display.getCurrent() instanceof AccountForm);
		return (AccountForm) Royal.display.getCurrent();
	}

	/** Fires the form's 确定 command as the host does when its soft key is pressed. */
	void submit(AccountForm form) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(
				(Command) get(form, "okCommand"), form);
	}

	void login(String name, String password) {
		choose(1);
		AccountForm form = form();
		form.setName(name);
		form.setPassword(password);
		submit(form);
	}

	/** The title and text of the portal's message screen, once it shows. */
	String message() {
		waitForPortal(SCR_MESSAGE);
		return get(portal, "messageTitle") + ":" + text((Vector) get(portal, "messageLines"));
	}

	static String text(Vector lines) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			text.append(lines.elementAt(i));
		}
		return text.toString();
	}

	static byte[] record(String store, int id) throws Exception {
		RecordStore r = RecordStore.openRecordStore(store, true);
		try {
			return r.getNumRecords() < id ? null : r.getRecord(id);
		} finally {
			r.closeRecordStore();
		}
	}

	int screen() {
		return getInt(canvas, "screenState");
	}

	void waitForScreen(int screenState) {
		waitFor("game screen " + screenState, () -> screen() == screenState);
		settle(() -> false);
	}

	int[] player() {
		return (int[]) get(canvas, "player");
	}

	Vector list(String name) {
		return (Vector) get(canvas, name);
	}

	/** Logs in, opens the game and leaves its title screen for its menu. */
	void enterGameMenu() {
		server.passwords.put("alice", "pw1");
		login("alice", "pw1");
		waitForPortal(SCR_INFO);
		key(-6); // 开始游戏
		waitFor("the game", () -> !portal.waiting);
		waitForScreen(2);
		key(-5);
		waitForScreen(3);
	}

	/** 开始游戏 from the game menu, the story skipped with 5, up to normal play in stage 1. */
	void startRun() {
		key(-6);
		waitForScreen(7);
		key(53);
		waitFor("normal play", () -> screen() == 4 && player()[4] == 2);
	}
}
