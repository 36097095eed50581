/*
 * These tests drive the portal's other requests against GameServer: registration after the terms
 * are accepted, and the friend referral with its phone check. They also cover the scrolling help
 * and the top list opened from the game menu. Network failures are checked both with the server
 * stopped and with a server whose answer ends before its declared length. agreeToTerms and
 * register fill in and submit the AccountForm as the host would.
 */
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Registration, referral, help, the top list and requests without a server, on the stand-in server. */
public class PortalServicesTest extends MidletHarness {
	/**
	 * The portal state of the terms screen, beside the SCR_ values of MidletHarness.
	 */
	static final int SCR_TERMS = 42;

	/**
	 * Menu entry 2 shows the terms, and accepting them with -6 opens the registration form.
	 */
	AccountForm agreeToTerms() {
		choose(2);
		waitForPortal(SCR_TERMS);
		assertEquals("服务条款", get(portal, "termsTitle"));
		key(-6); // 同意
		return form();
	}

	void register(AccountForm form, String name, String password, String confirm) {
		form.setName(name);
		form.setPassword(password);
		form.setConfirmPassword(confirm);
		submit(form);
	}

	@Test
	public void newNameIsRegisteredAndShowsTheResult() throws Exception {
		register(agreeToTerms(), "bob", "pw7", "pw7");
		waitForPortal(SCR_INFO);
		assertEquals("注册成功", get(portal, "resultTitle"));
		assertEquals("pw7", server.passwords.get("bob"));
		// A good registration also writes record 2 of userinfo, as a login does.
		assertTrue(record("userinfo", 2) != null);
	}

	@Test
	public void differingPasswordsAndTakenNamesAreRefused() {
		server.passwords.put("bob", "pw7");
		// Differing passwords are refused with an input error, and carol never reaches the
		// server's map. The taken name bob is refused by the server, and his password stays pw7.
		register(agreeToTerms(), "carol", "pw1", "pw2");
		assertEquals("输入内容错误:两次输入的密码不相符！", message());
		key(-6); // 重新输入
		register(form(), "bob", "pw1", "pw1");
		String message = message();
		assertTrue(message, message.startsWith("注册失败:") && message.contains("bob"));
		assertEquals("pw7", server.passwords.get("bob"));
		assertFalse(server.passwords.containsKey("carol"));
	}

	@Test
	public void recommendationChecksThePhoneAndSendsIt() {
		choose(3);
		AccountForm form = form();
		form.setFriendPhone("12345");
		submit(form);
		// 12345 fails the length check. 13812345678 has the 11 digits and is sent with the note,
		// and the server's answer names the number.
		assertEquals("输入错误:手机电话号码长度必须是11位！", message());
		key(-6); // 重新输入
		form = form();
		form.setFriendPhone("13812345678");
		form.setReferralNote("hi");
		submit(form);
		String message = message();
		assertTrue(message, message.startsWith("推荐发送成功:") && message.contains("13812345678"));
	}

	@Test
	public void helpTextScrollsAndReturnsToTheMenu() {
		choose(4);
		waitForPortal(SCR_HELP);
		assertEquals("帮助", get(portal, "helpTitle"));
		// Down makes helpScroll negative, and one press of Up brings it back to 0.
		key(-2);
		waitFor("Down scrolls the text", () -> getInt(portal, "helpScroll") < 0);
		key(-1);
		waitFor("Up scrolls back to its top", () -> getInt(portal, "helpScroll") == 0);
		key(-7);
		waitForPortal(SCR_MENU);
	}

	@Test
	public void withoutAServerRequestsEndInANetworkError() throws Exception {
		// With nothing listening, the connection fails, and the exception's class name appears in
		// the message.
		server.stop();
		login("alice", "pw1");
		String message = message();
		assertTrue(message, message.startsWith("网络连接错误:java.net.ConnectException"));
		key(-7); // 返回菜单
		waitForPortal(SCR_MENU);

		choose(4);
		assertTrue(message().startsWith("网络连接错误:"));
		// A new server on the same port lets 重新连接 succeed.
		server = new GameServer(new URL(server.url()).getPort());
		key(-6); // 重新连接 asks for the help again
		waitForPortal(SCR_HELP);

		// an answer that ends before its length is a network error too
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This handler writes only a length of 100 and closes, so reading the promised bytes hits
		// the end of the stream.
		cut.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			new DataOutputStream(exchange.getResponseBody()).writeShort(100);
			exchange.close();
		});
		cut.start();
		set(get(portal, "netClient"), "serverUrl", "http://127.0.0.1:" + cut.getAddress().getPort() + "/");
		key(-7); // 返回菜单
		choose(4);
		String cutShort = message();
		cut.stop(0);
		assertTrue(cutShort, cutShort.startsWith("网络连接错误:java.io.EOFException"));
	}

	@Test
	public void topListFromTheGameMenuShowsTheStoredListAndUpdatesIt() throws Exception {
		// bob's score exists only on the server until 更新 fetches the list.
		server.bestScores.put("bob", 900);
		enterGameMenu();
		// -2 moves down from the first entry, to the one -6 then picks.
		key(-2);
		key(-6); // 最高分数
		waitForPortal(SCR_TOPLIST);
		assertEquals("", GameMenuScreen.topScoreNames[0]);

		key(-6); // 更新
		waitFor("the server's list", () -> "bob".equals(GameMenuScreen.topScoreNames[0])
				&& GameMenuScreen.topScoreValues[0] == 900);
		key(-7); // 返回
		waitFor("the game menu", () -> !portal.waiting);
		waitForScreen(3);

		// With the names gone from memory, the next open reads them back from the topscore record
		// store that the update filled.
		GameMenuScreen.topScoreNames = null;
		key(-6);
		waitForPortal(SCR_TOPLIST);
		assertEquals("the list stored in topscore", "bob", GameMenuScreen.topScoreNames[0]);
	}
}
