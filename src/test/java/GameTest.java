/*
 * Each test logs in with enterGameMenu from MidletHarness, then presses keys and reads or sets the
 * canvas's private fields by reflection. Together they check the game menu's wrapping, the help
 * pages, the quit entry, stage 1 play, the pause menu and item pickups. To skip slow waits, a test
 * pauses with the left soft key (-6), which freezes the stage clock, rewrites the boss, bullets or
 * items, and resumes with -7 so the change takes effect on the next ticks. The helpers boss and
 * take find the boss in enemies and put items in items.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The game's menu, help, stage 1, pause and exit. */
public class GameTest extends MidletHarness {
	@Test
	public void titleScreenLeadsToTheMenuOnAKey() {
		enterGameMenu();
		// The frame tables are already loaded when the game menu shows: 21 action-frame sets and 7
		// boss sets.
		assertEquals(21, ((Object[]) get(canvas, "actionFrames")).length);
		assertEquals(7, ((Object[]) get(canvas, "bossFrames")).length);
		// 56 is the 8 key, which moves the selection down one entry, from 0 to 1.
		key(56);
		assertEquals(1, getInt(canvas, "menuIndex"));
		// -1 is Up: from 1 it goes to 0, then from 0 it wraps to 3, so the menu has four entries.
		key(-1);
		key(-1);
		assertEquals("up from the first entry wraps to the last", 3, getInt(canvas, "menuIndex"));
	}

	@Test
	public void helpPagesTurnAndTheRightSoftKeyReturns() {
		enterGameMenu();
		// Two presses of 8 move from entry 0 to entry 2, which 5 then selects.
		key(56);
		key(56);
		key(53); // 游戏帮助
		waitForScreen(10);
		String[][] pages = (String[][]) get(canvas, "helpPages");
		assertEquals(3, pages.length);
		assertTrue(pages[0][2].contains("移动"));
		// 8 turns to the next page and 2 (key 50) to the previous one: from page 1, two presses of
		// 2 go to 0 and then wrap to 2.
		key(56);
		assertEquals(1, getInt(canvas, "helpPage"));
		key(50);
		key(50);
		assertEquals("up from the first page wraps to the last", 2, getInt(canvas, "helpPage"));
		// Leaving the help drops its pages, so helpPages is null again once screen 3, the menu,
		// shows.
		key(-7);
		waitForScreen(3);
		assertNull(get(canvas, "helpPages"));
	}

	@Test
	public void quitInTheMenuEndsTheMidlet() {
		enterGameMenu();
		key(50); // wraps to 退出游戏
		// -6 confirms the entry, and the MIDlet ending sets Royal.instance back to null.
		key(-6);
		waitFor("Royal ends", () -> Royal.instance == null);
	}

	@Test
	public void stageOnePlaysWithMovesShotsBombEnemiesAndABoss() {
		enterGameMenu();
		startRun();
		assertEquals(1, getInt(canvas, "stage"));
		// Auto-fire is on from the start, so bullets appear with no key pressed.
		waitFor("auto-fire", () -> list("playerBullets").size() > 0);
		int y = player()[1];
		// 8 moves the ship down, so its y at index 1 grows.
		key(56);
		assertTrue(player()[1] > y);
		// 0 toggles auto-fire off and then back on.
		key(48);
		assertFalse((Boolean) get(canvas, "autoFire"));
		key(48);
		assertTrue((Boolean) get(canvas, "autoFire"));
		// A bomb costs the ship 2 health, which is kept at index 2 of player.
		int health = player()[2];
		key(53); // bomb
		assertEquals(health - 2, player()[2]);

		// the first wave flies at y 60: meet it
		while (player()[1] > 62) {
			// Each press of 2 moves the ship up; the loop ends once its y is 62 or less.
			key(50);
		}
		// Each wait blocks until the score rises and at least one item is in items.
		waitFor("enemies destroyed for score", () -> getInt(canvas, "score") > 0);
		waitFor("a drop", () -> list("items").size() > 0);

		// the boss event's clock is moved on instead of waiting for it
		waitFor("the boss", () -> {
			// Only a timer more than 5 short of its target is set to 2 short, so the boss event
			// comes within a few ticks, and a timer already near or past its target is left alone.
			if (getInt(canvas, "eventTimer") < getInt(canvas, "eventTarget") - 5) {
				set(canvas, "eventTimer", getInt(canvas, "eventTarget") - 2);
			}
			return boss() != null;
		});
		// A new boss has 0 at index 3, and the upper 16 bits of index 16 hold 60.
		assertEquals(0, boss()[3]);
		assertEquals("its starting health, which scales its bar", 60, boss()[16] >> 16);

		// a step with direction 32 aims the boss at the ship: 40 ticks at speed 2, no fire
		int[] boss = boss();
		key(-6);
		// The step word packs ticks in bits 0 to 6 (40), direction in bits 7 to 12 (32) and speed
		// from bit 13 (2): 40 + 4096 + 16384 = 20520. It is written at the index held in boss[10].
		boss[boss[10]] = 40 | 32 << 7 | 2 << 13;
		boss[7] = 0;
		// Only x is checked: a fall of more than 10 from its value at the pause shows the
		// rewritten step ran.
		int x = boss[0];
		key(-7);
		waitFor("the boss flies at the ship", () -> boss[0] < x - 10);

		// five shots from straight left of the ship: the lower ones wrap past direction 0
		key(-6);
		// The call is made with a null first argument and 5 as the second, at 30 pixels left of
		// the ship on its row. The fifth-from-last enemy bullet is then taken as one of the five
		// shots it adds.
		invoke(canvas, "spawnEmitterAt", new Class[] { int[].class, int.class, int.class, int.class, int.class },
				null, 5, player()[0] - 30, player()[1], 1);
		int[] shot = (int[]) list("enemyBullets").elementAt(list("enemyBullets").size() - 5);
		int shotX = shot[0];
		key(-7);
		// The shot's x growing shows it flies right, toward the ship, and is not stuck.
		waitFor("the spread flies", () -> shot[0] > shotX);
	}

	/**
	 * Returns the first enemy with 5 at index 4, or null if there is none, as before the boss
	 * shows.
	 */
	int[] boss() {
		Vector enemies = list("enemies");
		for (int i = 0; i < enemies.size(); i++) {
			int[] n = (int[]) enemies.elementAt(i);
			if (n[4] == 5) {
				return n;
			}
		}
		return null;
	}

	@Test
	public void pauseResumesOrAbandonsTheRun() {
		enterGameMenu();
		startRun();
		key(-6);
		assertEquals(1, getInt(canvas, "subState"));
		// While paused (subState 1), two ticks pass with timelineWait unchanged, so the stage
		// clock is frozen; after 继续游戏 it counts again.
		int wait = getInt(canvas, "timelineWait");
		settle(() -> false);
		assertEquals("the world stands still", wait, getInt(canvas, "timelineWait"));
		key(53); // 继续游戏
		assertEquals(0, getInt(canvas, "subState"));
		assertTrue(getInt(canvas, "timelineWait") > wait);

		key(-6);
		// In the pause menu, 8 moves to its second entry, which -6 picks; the run's score and
		// enemies are cleared on the way back to screen 3.
		key(56);
		key(-6); // 退出游戏
		waitForScreen(3);
		assertEquals(0, getInt(canvas, "score"));
		assertEquals(0, list("enemies").size());
	}

	/** Items touched by the ship, put where it flies while the game is paused. */
	@Test
	public void itemsRaiseTheGunGrantWeaponsAndAddPower() {
		enterGameMenu();
		startRun();
		// Index 3 of player is the main gun level, 1 at the start.
		assertEquals(1, player()[3]);
		// As the assertions show, 14 raises the gun and 16 adds nothing while index 9 is 0. 15
		// sets index 9 from its frame: frame 3 gives 1 and frame 30 gives 3. 18 and then 17 bring
		// the power at index 7 to 6.
		take(14, 0);
		assertEquals("main gun level", 2, player()[3]);
		take(16, 0);
		assertEquals("no power without a weapon", 0, player()[7]);
		take(15, 3);
		assertEquals(1, player()[9]);
		take(18, 0);
		take(17, 1);
		assertEquals(6, player()[7]);
		// Changing from weapon 1 to weapon 3 takes the power from 6 to 0.
		take(15, 30);
		assertEquals(3, player()[9]);
		assertEquals("power rounds down on a weapon change", 0, player()[7]);
	}

	/**
	 * Pauses, puts an item of the given kind and frame at the ship's position, resumes, and waits
	 * until the game removes it from items.
	 */
	void take(int kind, int frame) {
		key(-6);
		// Only indexes 2 and 4 depend on the arguments; 6 and 7 hold 7 and 4 in every item made
		// here.
		int[] item = { player()[0], player()[1], kind, 0, frame, 0, 7, 4, 0, 0 };
		list("items").addElement(item);
		key(-7); // resumes
		waitFor("the item taken", () -> !list("items").contains(item));
	}
}
