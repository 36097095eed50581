/*
 * Stand-in for the game's own server, which is not to be had. It answers the portal's requests
 * (GameMenuScreen through HttpPoster) in the client's wire format and keeps accounts, play time and
 * best scores in memory. It listens on 127.0.0.1 only.
 *
 * Start: java stubs/server/GameServer.java 8081
 * and point the game at it with -Dserver.url=http://127.0.0.1:8081/
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GameServer implements HttpHandler {
	final Map<String, String> passwords = new HashMap<String, String>();
	final Map<String, Integer> playTime = new HashMap<String, Integer>();
	final Map<String, Integer> bestScores = new HashMap<String, Integer>();
	private final HttpServer http;

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(Integer.parseInt(args[0]));
		System.out.println("game server on " + server.url());
	}

	GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	void stop() {
		http.stop(0);
	}

	/** The body is a short length and the request; the answer a short length and the response. */
	public void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		in.readShort();
		int command = in.readShort();
		in.readInt(); // protocol version
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(command);
		answer(command, in, out);
		exchange.sendResponseHeaders(200, bytes.size() + 2);
		DataOutputStream response = new DataOutputStream(exchange.getResponseBody());
		response.writeShort(bytes.size());
		bytes.writeTo(response);
		response.close();
	}

	private synchronized void answer(int command, DataInputStream in, DataOutputStream out)
			throws IOException {
		switch (command) {
		case 1001: {// 登录
			String name = in.readUTF();
			String password = in.readUTF();
			int seconds = in.readInt();
			if (!password.equals(passwords.get(name))) {
				refuse(out, "用户名或密码错误！");
				break;
			}
			Integer total = playTime.get(name);
			playTime.put(name, (total == null ? 0 : total) + seconds);
			welcome(out, name, "登录成功", name + "，欢迎回来！本次收到游戏时间" + seconds + "秒，累计"
					+ playTime.get(name) + "秒。");
			break;
		}
		case 1002: {// 注册
			String name = in.readUTF();
			String password = in.readUTF();
			if (passwords.containsKey(name)) {
				refuse(out, "用户名" + name + "已经被注册，请换一个名称！");
				break;
			}
			passwords.put(name, password);
			welcome(out, name, "注册成功", name + "，欢迎加入皇家空军！请牢记你的密码。");
			break;
		}
		case 1003: {// 推荐
			String phone = in.readUTF();
			String note = in.readUTF();
			out.writeByte(1);
			out.writeUTF("已向" + phone + "发送推荐短信" + (note.length() > 0 ? "：" + note : "。"));
			break;
		}
		case 1004: {// 上传积分, 排行榜
			String name = in.readUTF();
			String password = in.readUTF();
			int level = in.readByte();
			int score = in.readInt();
			in.readInt(); // 游戏时间
			if (!password.equals(passwords.get(name))) {
				refuse(out, "用户名或密码错误，请先登录！");
				break;
			}
			Integer best = bestScores.get(name);
			if (level == 8 && (best == null || score > best)) {
				bestScores.put(name, score);
			}
			List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(
					bestScores.entrySet());
			if (list.isEmpty()) {
				refuse(out, "排行榜还没有记录！");
				break;
			}
			list.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
			out.writeByte(Math.min(list.size(), 9));
			for (int i = 0; i < list.size() && i < 9; i++) {
				out.writeUTF(list.get(i).getKey());
				out.writeInt(list.get(i).getValue());
			}
			break;
		}
		case 1005:// 服务条款
			out.writeByte(1);
			out.writeUTF("服务条款");
			out.writeUTF("注册即表示你同意：帐号只供本人使用；不得使用外挂或篡改积分；"
					+ "积分排行每周更新；本服务不收取任何费用。");
			break;
		case 1006:// 帮助
			out.writeByte(1);
			out.writeUTF("帮助");
			out.writeUTF("开始：用上次登录的帐号快速登录。登陆：输入名称和密码登录。"
					+ "注册：同意服务条款后注册新帐号，名称由字母和数字组成。"
					+ "推荐：把游戏推荐给好友的手机。游戏结束后可以上传积分，查看排行榜。"
					+ "游戏中：2、8、4、6或方向键移动，0开关自动射击，5放炸弹，左软键暂停。"
					+ "吃到道具可以升级主炮、换武器、加威力。");
			break;
		}
	}

	private void refuse(DataOutputStream out, String reason) throws IOException {
		out.writeByte(0);
		out.writeUTF(reason);
	}

	/** The answer to a good login or registration: a title, a picture made now and a text. */
	private void welcome(DataOutputStream out, String name, String title, String text)
			throws IOException {
		BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, 64, 40);
		g.setColor(Color.WHITE);
		g.drawRect(2, 2, 59, 35);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		out.writeByte(1);
		out.writeUTF(name);
		out.writeUTF(title);
		out.writeShort(png.size());
		png.writeTo(out);
		out.writeUTF(text);
	}
}
