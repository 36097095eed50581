/*
 * The portal's opening animation stops at frame 20 with the menu shown. Down (-2) and Up (-1) move
 * the selection by one entry, and the right soft key (-7) on the menu ends the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The portal's opening animation, its menu and its exit. */
public class PortalMenuTest extends MidletHarness {
	@Test
	public void openingAnimationEndsInMenuAndArrowsMoveTheSelection() {
		assertTrue(portal.waiting);
		waitForPortal(SCR_MENU);
		assertEquals("the animation ran to its last frame", 20, getInt(portal, "animFrame"));
		assertEquals(0, getInt(portal, "menuSelection"));
		key(-2);
		key(-2);
		assertEquals(2, getInt(portal, "menuSelection"));
		key(-1);
		assertEquals(1, getInt(portal, "menuSelection"));
	}

	@Test
	public void rightSoftKeyOnTheMenuEndsTheMidlet() {
		waitForPortal(SCR_MENU);
		key(-7);
		waitFor("Royal ends", () -> Royal.instance == null);
		assertTrue(portal.finished);
		assertNull(Royal.instance);
	}
}
