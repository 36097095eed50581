/*
 * The tests check the portal's account flow against the in-memory GameServer. A good login writes
 * the name and password to record 1 of userinfo and the start of the server's answer to record 2.
 * Input errors are shown by the client itself, and a wrong password shows the server's text. Quick
 * login reuses the stored account, and the play time added up so far goes out with a login and is
 * then reset to 0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Login, quick login and the play time a login sends, against the stand-in server. */
public class PortalLoginTest extends MidletHarness {
	@Test
	public void goodLoginShowsTheResultStoresTheAccountAndOpensTheGame() throws Exception {
		server.passwords.put("alice", "pw1");
		login("alice", "pw1");
		waitForPortal(SCR_INFO);
		assertEquals("登录成功", get(portal, "resultTitle"));
		assertNotNull(get(portal, "resultImage"));
		assertTrue(text((Vector) get(portal, "resultLines")).startsWith("alice"));
		// Record 1 holds the name and then the password, as two UTF strings.
		DataInputStream account = new DataInputStream(new ByteArrayInputStream(record("userinfo", 1)));
		assertEquals("alice", account.readUTF());
		assertEquals("pw1", account.readUTF());
		// Record 2 starts as the server's answer body does: the command 1001, then 1 for success.
		DataInputStream answer = new DataInputStream(new ByteArrayInputStream(record("userinfo", 2)));
		assertEquals(1001, answer.readShort());
		assertEquals(1, answer.readByte());

		key(-6); // 开始游戏
		waitFor("the game", () -> !portal.waiting);
		assertEquals(2, getInt(canvas, "screenState"));
	}

	@Test
	public void badInputIsRefusedBeforeAnythingIsSent() {
		// Each row gives a name, a password and a part of the expected error: an empty name, a
		// name with a space, and a password of Chinese characters.
		String[][] inputs = { { "", "pw1", "没有输入用户名" }, { "al ice", "pw1", "不能包含空格" },
				{ "alice", "密码", "密码必须是由有效英文字符组成" } };
		for (int i = 0; i < inputs.length; i++) {
			login(inputs[i][0], inputs[i][1]);
			String message = message();
			assertTrue(message, message.startsWith("输入内容错误:"));
			assertTrue(message, message.contains(inputs[i][2]));
			key(-7); // 返回菜单
		}
		assertNull(server.playTime.get("alice"));
	}

	@Test
	public void wrongPasswordShowsTheServersReason() throws Exception {
		server.passwords.put("alice", "pw1");
		login("alice", "pw2");
		assertEquals("登录失败:用户名或密码错误！", message());
		// A refused login writes no account to userinfo.
		assertNull(record("userinfo", 1));
		key(-6); // 重新输入
		// The form shown again keeps the password that was last typed.
		assertEquals("pw2", form().getPassword());
	}

	@Test
	public void quickLoginNeedsAStoredLoginAndThenLogsInAtOnce() throws Exception {
		server.passwords.put("alice", "pw1");
		// With no stored account, entry 0 (quick login) shows a message whose 登录 button opens the
		// login form.
		choose(0);
		assertTrue(message().startsWith("快速登录:"));
		key(-6); // 登录
		AccountForm form = form();
		form.setName("alice");
		form.setPassword("pw1");
		submit(form);
		waitForPortal(SCR_INFO);
		key(-7); // 返回菜单
		// The map is emptied so the second quick login's report can be checked alone.
		server.playTime.clear();

		// userinfo now holds the account, so entry 0 logs in at once with no form and sends 0
		// seconds of play time.
		choose(0);
		waitForPortal(SCR_INFO);
		assertFalse(Royal.display.getCurrent() instanceof AccountForm);
		assertEquals(Integer.valueOf(0), server.playTime.get("alice"));
	}

	@Test
	public void loginSendsThePlayTimeAndResetsIt() throws Exception {
		server.passwords.put("alice", "pw1");
		// Play time adds up: 40 + 35 = 75 seconds go out with the login.
		GameMenuScreen.addPlayTime(40);
		GameMenuScreen.addPlayTime(35);
		login("alice", "pw1");
		waitForPortal(SCR_INFO);
		assertEquals(Integer.valueOf(75), server.playTime.get("alice"));
		assertEquals(0, GameMenuScreen.getPlayTime());
	}
}
