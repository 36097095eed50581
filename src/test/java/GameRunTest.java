import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ends of a run: stage clears, the finale, losing, the score upload and the play time. */
public class GameRunTest extends MidletHarness {
	/**
	 * Empties the stage's scripts and enemies, as when the last of them is gone. Called while the
	 * stage's opening transition runs, when nothing walks these lists.
	 */
	void clearStage() {
		list("timeline").removeAllElements();
		list("events").removeAllElements();
		list("enemies").removeAllElements();
	}

	@Test
	public void clearedStagesLeadToTheNextAndAfterTheFourthToTheFinale() throws Exception {
		enterGameMenu();
		key(-6);
		waitForScreen(7);
		key(53);
		waitFor("stage 1", () -> getInt(canvas, "stage") == 1 && screen() == 4);
		// a ship lost while the cleared stage waits: the stage still ends
		clearInPlay();
		player()[2] = 2;
		hit();
		waitFor("a ship lost", () -> getInt(canvas, "lives") == 2);
		String[] titles = { "第二关", "第三关", "第四关" };
		for (int stage = 2; stage <= 4; stage++) {
			clearStage();
			String title = titles[stage - 2];
			waitFor(title, () -> screen() == 8 && title.equals(get(canvas, "stageTitle")));
			int next = stage;
			waitFor("stage " + next, () -> getInt(canvas, "stage") == next && screen() == 4);
			assertTrue(list("timeline").size() > 0 && list("events").size() > 0);
		}
		set(canvas, "score", Integer.valueOf(39200));
		clearStage();
		waitFor("the upload prompt", () -> portal.waiting);
		assertEquals(":要上传游戏积分吗？", message());
		assertTrue("the run's seconds", GameMenuScreen.getPlayTime() > 0);
		key(-6); // 确定
		waitForPortal(SCR_TOPLIST);
		assertEquals("the run's score", Integer.valueOf(39200), server.bestScores.get("alice"));
		assertEquals(39200, GameMenuScreen.topScoreValues[0]);
		key(-7); // 返回
		waitFor("the closing story", () -> !portal.waiting && screen() == 11);
		waitFor("the top list after the story", () -> portal.waiting);
		waitForPortal(SCR_TOPLIST);
		key(-7); // 返回
		waitFor("the game menu", () -> !portal.waiting);
		settle(() -> false);
		assertEquals(3, screen());
		assertFalse(portal.waiting);
	}

	/** Clears the stage while the game is paused, then waits for the ship's wait before it leaves. */
	void clearInPlay() {
		waitFor("normal play", () -> player()[4] == 2);
		key(-6);
		clearStage();
		key(-7);
		waitFor("the wait before leaving", () -> player()[4] == 7);
	}

	/** Hits the ship with an enemy shot of type 9 (damage 2) put where it flies. */
	void hit() {
		int[] shot = new int[15];
		shot[0] = player()[0];
		shot[1] = player()[1];
		shot[4] = 9;
		shot[5] = 2;
		list("enemyBullets").addElement(shot);
		waitFor("the hit", () -> !list("enemyBullets").contains(shot));
	}

	void loseTheLastShip(boolean onAClearedStage) {
		enterGameMenu();
		startRun();
		assertEquals(3, getInt(canvas, "lives"));
		hit();
		assertEquals("hits cost health", 4, player()[2]);
		hit();
		hit();
		waitFor("a ship lost", () -> getInt(canvas, "lives") == 2);
		set(canvas, "lives", Integer.valueOf(1));
		if (onAClearedStage) {
			clearInPlay(); // the run still ends
		} else {
			waitFor("back in play", () -> player()[4] == 2);
		}
		hit();
		hit();
		hit();
		waitFor("the last ship lost", () -> getInt(canvas, "lives") == 0);
		waitFor("the upload prompt over the game-over image", () -> portal.waiting && screen() == 12);
		assertEquals(":要上传游戏积分吗？", message());
	}

	@Test
	public void losingEveryShipOffersTheUploadThatSendsTheScore() throws Exception {
		int before = GameMenuScreen.getPlayTime();
		loseTheLastShip(true);
		assertTrue("the run's seconds", GameMenuScreen.getPlayTime() > before);
		int score = getInt(canvas, "score");
		key(-6); // 确定
		waitForPortal(SCR_TOPLIST);
		assertEquals(Integer.valueOf(score), server.bestScores.get("alice"));
		assertEquals("alice", GameMenuScreen.topScoreNames[0]);
		assertNotNull(record("topscore", 1));
		key(-7); // 返回
		waitForScreen(3);
	}

	@Test
	public void cancellingTheUploadSendsNothing() throws Exception {
		loseTheLastShip(false);
		key(-7); // 取消
		waitForScreen(3);
		assertNull(server.bestScores.get("alice"));
		assertNull(record("topscore", 1));
	}
}
