import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The frame data and the four stage scripts, read by the game's own loaders, against the rules the
 * game's code relies on; a break of one of them stalls a stage or stops the game thread.
 */
public class GameDataTest extends MidletHarness {
	@Test
	public void framesAndStageScriptsKeepTheGamesRules() {
		waitForPortal(SCR_MENU);
		invoke(canvas, "loadAllFrames", new Class[0]);
		byte[][][][] bodies = (byte[][][][]) get(canvas, "actionFrames");
		byte[][][][] bosses = (byte[][][][]) get(canvas, "bossFrames");
		byte[][][] anchors = (byte[][][]) get(canvas, "anchorOffsets");
		for (int pose = 1; pose < 4; pose++) {
			assertEquals("a pose change keeps animFrame", bodies[0][0].length, bodies[0][pose].length);
		}
		assertTrue("the intro", bodies[1][1].length > 0);
		assertTrue("the weapon item's frame picks one of three", bodies[15][0].length >= 33);
		for (int boss = 0; boss < bosses.length; boss++) {
			for (int part = 0; part < bosses[boss][0][0].length; part += 13) {
				assertTrue(bosses[boss][0][0][part] < anchors[boss].length);
			}
		}

		Set<Integer> bossesUsed = new HashSet<Integer>();
		for (int stage = 1; stage <= 4; stage++) {
			list("timeline").removeAllElements();
			list("events").removeAllElements();
			invoke(canvas, "loadLevelFile", new Class[] { String.class, int.class }, "level" + stage + ".dat", 17);
			assertTrue(getInt(canvas, "stageParam") > 0);
			Vector timeline = list("timeline");
			assertTrue(timeline.size() > 10);
			for (int i = 0; i < timeline.size(); i++) {
				int[] n = (int[]) timeline.elementAt(i);
				assertTrue("a zero wait stalls the timeline", n[0] > 0);
				assertEquals(1, n[1]);
				for (int w = 9; w < 17 && n[w] != 0; w++) {
					assertTrue(n[w] / 1000 % 10 < bodies[n[3]].length);
					int emission = n[w] / 100000000;
					// several shots spread around the aimed direction leave the direction table
					// when the ship is right of the shooter, so only the first step, still off
					// the right edge, fires them
					assertTrue(w == 9 || emission == 0 || emission == 1 || emission == 7 || emission == 13
							|| emission == 21);
				}
			}
			Vector events = list("events");
			for (int i = 0; i < events.size(); i++) {
				int[] n = (int[]) events.elementAt(i);
				assertTrue(i == events.size() - 1 || n[0] > 0);
				assertEquals(5, n[1]);
				bossesUsed.add(n[2]);
				int steps = (n.length - 8 - 3) / 2;
				assertEquals("the script ends where the loop-back test looks", n.length - 8, steps * 2 + 3);
				assertEquals(0, n[8 + steps * 2]);
				assertNotEquals("the first step cannot aim", 32, n[8] >>> 7 & 0x3f);
				for (int s = 0; s < steps; s++) {
					assertNotEquals(0, n[8 + s * 2]);
					assertTrue((n[8 + s * 2] >>> 17 & 7) < bosses[n[2]].length);
				}
			}
		}
		assertEquals(7, bossesUsed.size());
	}
}
