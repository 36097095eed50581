/*
 * Runs the menu side of a game as a state machine built on two public entry points. update() first
 * applies any pending nextState through setState, then runs the handler for the current state.
 * render() clears the 176x208 screen and draws the screen that matches that state. Each network
 * action writes a request with DataOutputStream, passes it to netClient and switches to the
 * loading screen. The loading screen polls netClient and routes the reply to the handler chosen by
 * requestCode. Text entry blocks in a yield loop until AccountForm sets a result. Record stores
 * keep credentials, the cached login reply, play time and the top-score list. Callers watch
 * waiting and finished to learn when control comes back.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏菜单界面
 */
public final class GameMenuScreen {

	// 请求命令码
	static final int REQ_LOGIN = 1001;
	/**
	 * Each request code is written as the first short of its request and must come back as the
	 * first short of the reply; updateLoading also uses it to pick the reply handler.
	 */
	static final int REQ_REGISTER = 1002;
	static final int REQ_RECOMMEND = 1003;
	static final int REQ_UPLOADPOINT = 1004;
	static final int REQ_INFOLIST = 1005;
	static final int REQ_HELPLIST = 1006;

	// 通讯协议版本号
	static int protocolVersion = 1008;

	// 屏幕状态
	private static final int SCR_INTRO = 1;// 开场动画
	/**
	 * State ids are only compared for equality; zero in nextState means no pending change, and in
	 * showMessage a target of zero disables that soft key.
	 */
	private static final int SCR_MENU = 2;// 主菜单
	private static final int SCR_LOADING = 3;// 载入数据
	private static final int SCR_MESSAGE = 4;// 消息
	private static final int SCR_INFO = 5;// 登录、注册结果
	private static final int SCR_EXIT = 6;// 返回游戏
	private static final int SCR_HOME = 7;// 返回游戏
	private static final int SCR_FINISH = 8;// 退出
	private static final int SCR_ACCOUNT = 11;// 输入登录信息
	private static final int SCR_LOGIN = 13;// 发送登录请求
	private static final int SCR_REGISTER = 21;// 输入注册信息
	private static final int SCR_SEND_REGISTER = 23;// 发送注册请求
	private static final int SCR_RECOMMEND = 31;// 输入推荐信息
	private static final int SCR_SEND_RECOMMEND = 33;// 发送推荐请求
	private static final int SCR_SERVICE = 41;// 请求服务条款
	private static final int SCR_TERMS = 42;// 服务条款
	private static final int SCR_UPLOADPOINT = 51;// 上传积分
	private static final int SCR_TOPLIST = 52;// 排行榜
	private static final int SCR_HELPLIST = 53;// 请求帮助信息
	private static final int SCR_HELP = 54;// 帮助信息

	/**
	 * Record 1 of userinfo holds username then password as UTF. Record 2 holds the raw reply of
	 * the last successful login or registration. Record 1 of gametime holds a single int, and
	 * record 1 of topscore holds a short count followed by name/int pairs.
	 */
	private static final String RECORD_LOGIN = "userinfo";
	private static final String RECORD_TIME = "gametime";
	private static final String RECORD_TOPSCORE = "topscore";

	/**
	 * Used only by wrapText to measure line widths against the 108 px text column.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	/** 当前状态 */
	private int state = 0;
	/**
	 * Pending screen change; update() applies a positive value before dispatching, so a handler
	 * that sets it takes effect on the next update call.
	 */
	private int nextState = 0;
	/** 浮层状态 */
	private int overlayType = 0;
	// 开场动画阶段
	private int introPhase = 0;
	/** 绘图对象 */
	private static Graphics graphics;
	/**
	 * Both static graphics fields are refreshed from GameCanvas at the start of every render, and
	 * all draw helpers use them.
	 */
	private static DirectGraphics directGraphics;
	/** 素材 */
	private Image titleImage;
	private Image iconImage;
	private Image copyrightImage; // 版权信息
	private Image ppGameImage;
	private Image enNameImage;// 英文名
	private Image zhNameImage;// 中文名
	private Image ppLogoImage;
	private Image vertBarImage;// 竖条
	private Image urlImage;// 网址

	/**
	 * Fixed at 176x208 in the constructor; the hard-coded layout coordinates throughout assume
	 * this size.
	 */
	private static int screenWidth, screenHeight;
	/**
	 * Starting position of the board drawn in intro phase 3; each frame moves it 5 px left and 5
	 * px down from here.
	 */
	private int startY = 47;
	private int startX = 42;
	private int pieceX;// 像素图案的X
	private int pieceY;// 像素图案的Y

	/**
	 * Index of the highlighted menu entry, kept within 0..menuLabels.length-1 by updateMenu and
	 * passed to onMenuSelect.
	 */
	private int menuSelection = 0;
	private String[] menuLabels;
	/**
	 * Fill colour for each menu entry: the selected entry is set to 0xDDDDDD, and the others fade
	 * back to white.
	 */
	private int[] menuColors;

	/**
	 * Kept between dialog openings so a retry prefills the form with the previous input.
	 */
	private String confirmPassword = "";
	private String inviteMessage = "";
	private String phone = "";
	/**
	 * Only drawOverlay draws this field.
	 */
	private String errorMessage;
	/**
	 * Cached login reply parsed from record 2 by loadUserInfo; a null title makes the loading
	 * screen show the logo instead.
	 */
	private String infoTitle;
	private Image infoImage;
	private Vector infoLines;
	private int infoScroll;

	/**
	 * Parsed from the latest successful login or registration reply and drawn by drawLoginResult.
	 */
	private String resultTitle;
	private Image resultImage;
	private Vector resultLines;
	private int resultScroll;

	private String messageTitle;
	private Vector messageLines;
	private int messageScroll;
	/**
	 * A null label hides that soft key's caption; the matching target decides whether the key
	 * acts.
	 */
	private String leftLabel, rightLabel;
	private int leftTarget, rightTarget;

	/**
	 * Guard in updateLoading that stops a nested call from running the poll and the dispatch
	 * twice.
	 */
	private boolean busy;
	/**
	 * Animation counter for the loading dots; it cycles through 0..9.
	 */
	private int loadingDots;

	private String helpTitle;
	private Vector helpLines;
	private int helpScroll;

	/**
	 * Key input is read from host.keyCode and repaint requests go through host.repaintFrame.
	 */
	private GameCanvas host;
	/**
	 * Set by each send method and read by updateLoading to choose which handler parses the reply.
	 */
	private int requestCode;
	private HttpPoster netClient;

	/**
	 * requestScreen, uploadScore and promptUpload set finished false. SCR_FINISH, or the right
	 * soft key on the loading screen, sets it true.
	 */
	public boolean finished;
	/**
	 * Set true on entry by the public request methods and cleared by SCR_EXIT, SCR_HOME and
	 * SCR_FINISH.
	 */
	public boolean waiting;
	private AccountForm inputDialog;

	/**
	 * Frame counter for intro phase 3; it runs from 0 up to 20.
	 */
	private int animFrame;
	private int zhNameY;
	private int logoX;
	private int logoY;
	private int zhNameX;
	private int enNameX;
	private int enNameY;
	private int logoStep;
	/**
	 * Step counts are computed backwards in initBoard, so that stepping forward from the start
	 * lands at the planned spot before the easing tail.
	 */
	private int logoSteps;// 标志图横向移入的步数
	private int zhNameStep;
	private int zhNameSteps;// 中文名下移的步数
	private int enNameStep;
	private int enNameSteps;// 英文名左移的步数

	/**
	 * A 45x45 pixel board built by initBoard when the intro starts and set to null when the state
	 * leaves the intro.
	 */
	private short[] boardPixels;

	// 用户信息
	private String username = "";
	private String password = "";

	private String termsTitle;
	private Vector termsLines;
	private int termsScroll;

	/**
	 * Level, score and play time are held here between promptUpload and the upload request, and
	 * written by sendUploadRequest.
	 */
	private int uploadLevel;

	private int uploadScore;

	private int uploadPlayTime;

	/**
	 * Parallel arrays shared by the static loadTopScores and saveTopScores and by the upload reply
	 * handler; index i pairs a name with its score.
	 */
	public static String[] topScoreNames;

	public static int[] topScoreValues;

	/**
	 * Sets the menu labels, whose order must match cases 0..4 of onMenuSelect. It fixes the screen
	 * size, creates the network client and loads the images. A failed image load is only printed,
	 * so later images in the list stay null. It ends by loading the cached login reply. The state
	 * stays 0, so nothing is drawn until requestScreen supplies a first screen.
	 */
	public GameMenuScreen(GameCanvas canvas) {
		menuLabels = new String[] { "开    始", "登    陆", "注    册", "推    荐",
				"帮    助" };
		host = canvas;// 保存回调对象

		screenWidth = 176;
		screenHeight = 208;
		
		netClient = new HttpPoster();
       
		
		
		// 装入图片...
		try {
			ppLogoImage = Image.createImage("/pplogo.png");
			zhNameImage = Image.createImage("/zhname.png");
			enNameImage = Image.createImage("/enname.png");
			copyrightImage = Image.createImage("/copyright.png");
			titleImage = Image.createImage("/title.png");
			vertBarImage = Image.createImage("/vertbar.png");
			iconImage = Image.createImage("/icon.png");
			urlImage=Image.createImage("/url.png");
			ppGameImage = Image.createImage("/ppgame.png");
		} catch (Exception ex) {
			System.out.println("img error");
		}
		loadUserInfo();
	}

	/**
	 * Read, add and write back through the gametime store; for example a stored 120 plus 30 saves
	 * 150. A failed read counts as 0.
	 */
	public static final void addPlayTime(int time) {
		savePlayTime(getPlayTime() + time);
	}

	/**
	 * 绘制登录结果
	 */
	private void drawLoginResult() {
		// The title, background and soft-key captions match the other content screens; the
		// scrollable image and text follow.
		graphics.drawImage(enNameImage, screenWidth - 3, 3,
				Graphics.TOP | Graphics.RIGHT);
		drawPpLogo(0, -2);// 绘制标题

		// 绘制背景
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x7fc4ff);
		graphics.fillRect(48, 14, 126, 6);
		graphics.fillRect(2, 55, 6, 130);

		graphics.setColor(0xd9d9d9);
		graphics.drawLine(14, 45, 167, 45);
		graphics.drawLine(14, 159, 167, 159);

		graphics.setColor(0x2f2f2f);
		graphics.drawString("开始游戏", 4, 194, Graphics.TOP | Graphics.LEFT);

		graphics.drawString("返回菜单", screenWidth - 4, 194, Graphics.TOP
				| Graphics.RIGHT);

		graphics.drawString(resultTitle, 95, 28, Graphics.TOP | Graphics.HCENTER);
		// Clips to the 119x95 content box so scrolled content is hidden. resultScroll is zero or
		// negative and shifts the image and the text together.
		graphics.setClip(35, 58, 119, 95);
		graphics.drawImage(resultImage, 95, 57 + resultScroll,
				Graphics.TOP | Graphics.HCENTER);

		int y = 57 + resultScroll + resultImage.getHeight();
		for (int i = 0; i < resultLines.size(); i++) {
			graphics.drawString((String) resultLines.elementAt(i), 34, y + i * 14,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 登录结果界面
	 */
	private void updateLoginResult() {
		// h is the total content height. For example, 6 lines under a 40 px image gives 6*14+40+3
		// = 127. Down presses are allowed while -resultScroll < 32, so the scroll stops at -42.
		int h = resultLines.size() * 14 + resultImage.getHeight() + 3;
		// Up moves back one 14 px line and is allowed only while the view is scrolled down.
		if (getDirectionKey() == -1/* 上 */& resultScroll < 0) {
			resultScroll += 14;
		} else if (getDirectionKey() == -2/* 下 */& -resultScroll < (h - 95)) {
			resultScroll -= 14;

		}
		// The left soft key goes to SCR_HOME, which clears waiting; the key code is reset so the
		// same press is not handled again.
		if (getSoftKey() == -6/* 左软键 */) {
			nextState = SCR_HOME;
			setKeyState(0);

		} else if (getSoftKey() == -7/* 右软键 */) {
			nextState = SCR_MENU;
			setKeyState(0);

		}
		repaint();
	}

	/**
	 * 验证好友的电话号码(11位,以13开头,第三位是数字0-9)
	 */
	private String checkPhone(String phoneNo) {
		// Returns an error text or null, checking in this order: empty, length 11, the prefix
		// "13", then a digit in the third position. For example, "13812345678" passes and
		// "12812345678" fails the prefix test. The remaining eight characters are not checked.
		if (phoneNo == null || "".equals(phoneNo.trim())) {
			return "好友电话号码没有输入！";
		}
		if (phoneNo.length() != 11) {
			return "手机电话号码长度必须是11位！";
		}
		if (!"13".equals(phoneNo.substring(0, 2))) {
			return "手机号码无效！";
		}
		if (phoneNo.charAt(2) < '0' || phoneNo.charAt(2) > '9') {
			return "手机号码无效";
		}
		return null;
	}

	/**
	 * 验证账号
	 */
	private String validateCredentials() {
		// When both fields fail, the two messages are joined so the user sees both problems at
		// once.
		String usernameVal = validateUsername(username);
		String passwordVal = checkPassword(password);

		if (usernameVal != null && passwordVal != null) {
			return usernameVal + passwordVal;
		} else if (usernameVal != null) {
			return usernameVal;
		} else if (passwordVal != null) {
			return passwordVal;
		}
		return null;
	}

	/**
	 * 验证登录用户名
	 */
	private String validateUsername(String uname) {
		if (uname == null) {
			return "没有输入用户名！";
		}
		if ("".equals(uname.trim())) {
			return "没有输入用户名！";
		}
		// Each character must be an ASCII letter or digit; the scan runs from the end and returns
		// at the first other character, space included.
		for (int i = uname.length() - 1; i >= 0; i--) {
			char ch = uname.charAt(i);
			if (ch >= 'A' && ch <= 'Z') {// 大写(65-90)
				continue;
			}
			if (ch >= 'a' && ch <= 'z') {// 小写(97-122)
				continue;
			}
			if (ch >= '0' && ch <= '9') {// 数字(48-57)
				continue;
			}
			return "用户名必须是由字母和数字组成并且不能包含空格！";
		}
		return null;

	}

	private String checkPassword(String pwd) {
		if (pwd == null) {
			return "密码没有输入！";
		}
		if ("".equals(pwd.trim())) {
			return "密码没有输入！";
		}
		for (int i = pwd.length() - 1; i >= 0; i--) {
			char ch;
			// Only printable ASCII from 33 to 126 is accepted, so spaces (32) and any non-ASCII
			// character are rejected.
			if ((ch = pwd.charAt(i)) < 33 || ch > 126) {
				return "密码必须是由有效英文字符组成并且不能包含空格！";
			}
		}
		return null;
	}

	/**
	 * 发送推荐请求
	 */
	private void sendRecommendRequest() {
		// The request body is the short code, the int protocol version, then phone and
		// inviteMessage as UTF. nextState is set before the write, so the loading screen follows
		// whatever happens inside the try.
		try {
			this.requestCode = REQ_RECOMMEND;
			nextState = SCR_LOADING;
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeShort(requestCode);
			out.writeInt(protocolVersion);
			out.writeUTF(phone);
			out.writeUTF(inviteMessage);
			out.close();
			byteOut.close();
			netClient.send(byteOut.toByteArray());
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the form and spins with Thread.yield until its result becomes nonzero; a negative
	 * result means cancel and returns to the menu.
	 */
	private void inputRecommend() {
		inputDialog = new AccountForm(host, "输入推荐信息", 2);
		inputDialog.setFriendPhone(phone);
		inputDialog.setReferralNote(inviteMessage);
		Royal.display.setCurrent(inputDialog);
		while (inputDialog.result == 0) {
			Thread.yield();
		}
		Royal.display.setCurrent(host);

		if (inputDialog.result < 0) {
			nextState = SCR_MENU;
			return;
		}

		phone = inputDialog.getFriendPhone();
		inviteMessage = inputDialog.getReferralNote();

		// This local shadows the errorMessage field, so the overlay text is not changed here.
		String errorMessage = checkPhone(phone);
		if (errorMessage != null) {
			showMessage("输入错误", errorMessage, "重新输入", "返回菜单",
					GameMenuScreen.SCR_RECOMMEND, GameMenuScreen.SCR_MENU);
			return;
		}

		sendRecommendRequest();
	}

	/**
	 * 处理推荐结果
	 */
	private void handleRecommendResult() {
		// Reply layout: short command, byte status, then one UTF message, shown on both success
		// and failure. A network error lets the left key resend the same phone and message through
		// SCR_SEND_RECOMMEND without reopening the form.
		DataInputStream in = null;
		ByteArrayInputStream byteIn = null;
		try {
			if (netClient.state < 0) {
				showMessage("网络连接错误", netClient.errorMessage, "重新连接",
						"返回菜单", GameMenuScreen.SCR_SEND_RECOMMEND,
						GameMenuScreen.SCR_MENU);
				return;
			}

			byteIn = new ByteArrayInputStream(netClient.getResponse());
			in = new DataInputStream(byteIn);
			short serverCommand = in.readShort();
			if (serverCommand != requestCode) {
				showMessage("未知错误", "返回指令错误", "重新输入", "返回菜单",
						GameMenuScreen.SCR_RECOMMEND, GameMenuScreen.SCR_MENU);
				return;
			}

			byte status = in.readByte();
			if (status < 1) {
				showMessage("推荐发送失败", in.readUTF(), null, "返回菜单", 0,
						GameMenuScreen.SCR_MENU);
				return;
			}

			showMessage("推荐发送成功", in.readUTF(), null, "返回菜单", 0,
					GameMenuScreen.SCR_MENU);
		} catch (Exception ex) {
			showMessage("未知错误", "服务器返回数据不完整或者格式错误！", "重新输入", "返回菜单", 0,
					GameMenuScreen.SCR_MENU);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (byteIn != null) {
					byteIn.close();
					byteIn = null;
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Does not switch screens at once: it fills the message fields and sets nextState, so the
	 * message appears on the next update. A null message would throw inside wrapText.
	 */
	private void showMessage(String title, String message, String lLabel,
			String rLabel, int lTarget, int rTarget) {
		this.messageScroll = 0;
		this.messageTitle = title;
		this.messageLines = wrapText(message);
		this.leftLabel = lLabel;
		this.rightLabel = rLabel;
		this.leftTarget = lTarget;
		this.rightTarget = rTarget;

		// 如果标签为空白则设置为空（表示对应的软键不可用）
		if (leftLabel != null && "".equals(leftLabel.trim())) {
			leftLabel = null;
		}
		if (rightLabel != null && "".equals(rightLabel.trim())) {
			rightLabel = null;
		}
		nextState = SCR_MESSAGE;
	}

	/**
	 * 绘制消息界面
	 */
	private void drawMessage() {
		graphics.drawImage(enNameImage, screenWidth - 3, 3,
				Graphics.TOP | Graphics.RIGHT);
		drawPpLogo(0, -2);// 绘制标题
		// 绘制背景
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x7fc4ff);
		graphics.fillRect(48, 14, 126, 6);
		graphics.fillRect(2, 55, 6, 130);

		graphics.setColor(0xd9d9d9);
		graphics.drawLine(14, 45, 167, 45);
		graphics.drawLine(14, 159, 167, 159);
		graphics.setColor(0x2f2f2f);
		if (this.leftLabel != null) {
			graphics.drawString(this.leftLabel, 4, 194, Graphics.TOP
					| Graphics.LEFT);
		}
		if (this.rightLabel != null) {
			graphics.drawString(this.rightLabel, screenWidth - 4, 194,
					Graphics.TOP | Graphics.RIGHT);
		}
		graphics.drawString(this.messageTitle, 95, 28, Graphics.TOP
				| Graphics.HCENTER);

		// Shows at most five wrapped lines starting at messageScroll, 15 px apart.
		for (int i = 0; i < 5; i++) {
			if (i + messageScroll < messageLines.size()) {
				graphics.drawString((String) messageLines
						.elementAt(i + messageScroll), 34, 57 + i * 15,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void updateMessage() {
		// Scrolls one line per press. Down is allowed while messageScroll+5 < line count, so 8
		// lines allow a top index of at most 3.
		if (getDirectionKey() == -1 & messageScroll > 0) {
			messageScroll--;

		} else if (getDirectionKey() == -2
				& messageScroll + 5/* 高度 */< messageLines.size()) {
			messageScroll++;

		} else if (getSoftKey() == -6 & leftTarget > 0) { // 确定
			nextState = this.leftTarget;

		} else if (getSoftKey() == -7 & rightTarget > 0) { // 取消
			nextState = this.rightTarget;
		}
		repaint();
	}

	private void drawPpGame(int x, int y) {
		graphics.drawImage(ppGameImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawCopyright(int x, int y) {
		graphics.drawImage(copyrightImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawEnName(int x, int y) {
		graphics.drawImage(enNameImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 显示标志图
	 */
	private void drawPpLogo(int x, int y) {
		graphics.drawImage(ppLogoImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	
	private void drawUrl(int x,int y){
		graphics.drawImage(urlImage, x, y, Graphics.TOP|Graphics.LEFT);
	}
	
	private void drawZhName(int x, int y) {
		graphics.drawImage(zhNameImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// ================ 开场动画 =====================
	private final void drawIntro() {
		drawPpLogo(logoX, logoY);
		drawZhName(zhNameX, zhNameY);
		drawEnName(enNameX, enNameY);
		drawCopyright(56, 198);
		drawPpGame(15, 138);

		if (introPhase == 3) {
			// Draws the 45x45 board with the transparency flag, offset 0 and scan length 45 at
			// pieceX/pieceY, clipped to a 49x56 box. The format argument is passed as it stands.
			graphics.setClip(25, 63, 49, 56);
			directGraphics.drawPixels(boardPixels, true, 0, 45, pieceX,
					pieceY, 45, 45, 0, 4444);
		}
	}

	private final void releaseBoard() {
		boardPixels = null;

	}

	/**
	 * Pixels left at zero form the background. Two diagonal bands are filled with the same value.
	 * For row j, the first loop fills columns j+3 up to j+17, capped at 45. The second loop uses
	 * the transposed index i*45+j and fills a band seven wide. For example, j=0 fills columns
	 * 3..17 of row 0 and rows 3..9 of column 0.
	 */
	private final void initBoard() {
		boardPixels = new short[45 * 45];

		for (int j = 0; j < 42; j++) {
			for (int i = j + 3; i < (j + 18 > 45 ? 45 : j + 18); i++) {
				boardPixels[j * 45 + i] = (short) 0x8FFF;
			}
		}

		for (int j = 0; j < 42; j++) {
			for (int i = j + 3; i < (j + 10 > 45 ? 45 : j + 10); i++) {
				boardPixels[i * 45 + j] = (short) 0x8FFF;
			}
		}

		// 计算各素材移入前的起始位置和步数
		logoStep = 16;
		logoSteps = 0;
		logoX = -6;
		logoY = 63;
		while (logoX > -49) {
			logoSteps++;
			logoX -= logoStep;
		}

		zhNameStep = 16;
		zhNameSteps = 0;
		zhNameY = 39;
		zhNameX = 72;
		// This loop subtracts logoStep, which is still 16 like zhNameStep. From 39 it takes 4
		// steps to -25. The forward pass climbs back to 39 and then eases 31 more, so the name
		// rests at y=70.
		while (zhNameY > -20) {
			zhNameSteps++;
			zhNameY -= logoStep;
		}

		enNameStep = 16;
		enNameSteps = 0;
		enNameX = 104;
		enNameY = 91;
		// From 104 it takes 5 steps to 184, past the 176 px width. The return pass reaches 104 and
		// then eases another 31, so the English name rests at x=73.
		while (enNameX < screenWidth) {
			enNameSteps++;
			enNameX += enNameStep;
		}
	}

	/**
	 * 开场动画的Update
	 */
	private final void updateIntro() {
		// The phases run in order. In phase 0 the logo slides right, in 1 the English name slides
		// left, in 2 the Chinese name slides down, and in 3 the board moves. Each slide takes its
		// full 16 px steps, then halves the step until it reaches 0, which advances the phase.
		switch (introPhase) {
		case 0:
			if (logoSteps > 0) {
				logoX += logoStep;
				logoSteps--;
			} else if (logoStep > 0) {
				logoX += logoStep;
				logoStep >>= 1;
			} else {
				introPhase = 1;
			}
			break;
		case 1:// 左移
			if (enNameSteps > 0) {
				enNameX -= enNameStep;
				enNameSteps--;
			} else if (enNameStep > 0) {
				enNameX -= enNameStep;
				enNameStep >>= 1;
			} else {
				introPhase = 2;
			}
			break;
		case 2:// 下移
			if (zhNameSteps > 0) {
				zhNameY += zhNameStep;
				zhNameSteps--;
			} else if (zhNameStep > 0) {
				zhNameY += zhNameStep;
				zhNameStep >>= 1;
			} else {
				introPhase = 3;
			}
			break;
		case 3:
			// Position is computed before the frame count advances. At frame 20 the board sits at
			// (-58, 147), the count stops and the menu is requested.
			pieceX = startX - animFrame * 5;
			pieceY = startY + animFrame * 5;
			if (animFrame < 20) {
				animFrame++;
			} else {
				nextState = SCR_MENU;
			}
			break;
		}

		repaint();
	}

	/**
	 * 获取游戏累计时间
	 * 
	 */
	public final static int getPlayTime() {
		// Returns the int in record 1 of gametime, or 0 when the store is empty or any step
		// throws.
		int lastTime = 0;
		try {
			RecordStore r = RecordStore.openRecordStore(RECORD_TIME, true);
			if (r.getNumRecords() == 0) {
				r.closeRecordStore();
				return 0;
			}

			ByteArrayInputStream myByteInputStream = new ByteArrayInputStream(
					r.getRecord(1));
			DataInputStream d = new DataInputStream(myByteInputStream);
			lastTime = d.readInt();
			d.close();
			myByteInputStream.close();
			r.closeRecordStore();
		} catch (Exception ex) {
		}
		return lastTime;
	}

	/**
	 * 发送帮助请求
	 */
	private void sendHelpRequest() {
		// A help request carries only the code and the protocol version.
		try {
			nextState = SCR_LOADING;
			requestCode = REQ_HELPLIST;
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeShort(requestCode);
			out.writeInt(protocolVersion);
			out.close();
			byteOut.close();
			netClient.send(byteOut.toByteArray());
		} catch (Exception ex) {
		}

	}

	private void drawHelp() {
		graphics.drawImage(this.enNameImage, screenWidth - 3, 3,
				Graphics.TOP | Graphics.RIGHT);// 绘制英文名
		drawPpLogo(0, -2);

		// 绘制背景
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x7fc4ff);

		graphics.fillRect(48, 14, 126, 6);
		graphics.fillRect(2, 55, 6, 130);

		graphics.setColor(0xd9d9d9);
		graphics.drawLine(14, 45, 167, 45);
		graphics.drawLine(14, 159, 167, 159);

		graphics.setColor(0x2f2f2f);
		graphics.drawString("返回菜单", screenWidth - 4, 194, Graphics.TOP
				| Graphics.RIGHT);

		graphics.drawString(helpTitle, 95, 28, Graphics.TOP
				| Graphics.HCENTER);
		// Help text lines are 14 px apart in a 119x96 clip and are shifted up by helpScroll, which
		// is zero or negative.
		graphics.setClip(34, 57, 119, 96);

		for (int i = 0; i < helpLines.size(); i++) {
			graphics.drawString((String) helpLines.elementAt(i), 34,
					57 + helpScroll + i * 14, Graphics.TOP | Graphics.LEFT);
		}

	}

	private void resetHelpScroll() {
		this.helpScroll = 0;

	}

	/**
	 * 处理帮助结果
	 */
	private void handleHelpResponse() {
		// Reply layout: short command, byte status, UTF title, UTF body. On success the body is
		// wrapped and SCR_HELP is entered, which resets the scroll. On failure the left key opens
		// the login form.
		DataInputStream in = null;
		ByteArrayInputStream byteIn = null;
		try {
			if (netClient.state < 0) {
				showMessage("网络连接错误", netClient.errorMessage, "重新连接",
						"返回菜单", GameMenuScreen.SCR_HELPLIST,
						GameMenuScreen.SCR_MENU);
				return;
			}

			byteIn = new ByteArrayInputStream(netClient.getResponse());
			in = new DataInputStream(byteIn);
			short serverCommand = in.readShort();
			// 判断是否是该命令的返回数据
			if (serverCommand != requestCode) {
				showMessage("未知错误", "返回指令错误", null, "返回菜单", 0,
						GameMenuScreen.SCR_MENU);
				return;
			}

			byte status = in.readByte();
			if (status < 1) {
				showMessage("获取帮助信息失败", "获取帮助信息失败", "重新输入", "返回菜单",
						GameMenuScreen.SCR_ACCOUNT, GameMenuScreen.SCR_MENU);
				return;
			}

			helpTitle = in.readUTF();
			helpLines = wrapText(in.readUTF());

			nextState = SCR_HELP;

		} catch (Exception ex) {
			showMessage("未知错误", "服务器返回数据不完整或者格式错误！", "重新登录", "返回菜单",
					GameMenuScreen.SCR_ACCOUNT, GameMenuScreen.SCR_MENU);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (byteIn != null) {
					byteIn.close();
					byteIn = null;
				}
			} catch (IOException ignored) {
			}

		}

	}

	private void updateHelp() {
		// Down is allowed while -helpScroll+96 < lines*14. For example, 10 lines (140 px) allow
		// steps to -14, -28, -42 and -56, then stop because 56+96 is not below 140.
		if (getDirectionKey() == -1 & helpScroll < 0) {
			helpScroll += 14;
		} else if (getDirectionKey() == -2
				& -helpScroll + 96/* visual height */< helpLines.size()
						* 14) {
			helpScroll -= 14;

		} else if (getSoftKey() == -7) {
			nextState = SCR_MENU;

		}
		repaint();
	}

	/**
	 * Both getters return the same host.keyCode, so within one frame the direction branches and
	 * soft-key branches of a handler are exclusive.
	 */
	private int getSoftKey() {
		return host.keyCode;
	}

	private int getDirectionKey() {
		return host.keyCode;
	}

	/**
	 * 请求服务条款
	 */
	private void sendTermsRequest() {
		// Registration starts here: the terms are fetched and must be accepted in updateTerms
		// before the register form opens.
		try {
			nextState = SCR_LOADING;
			requestCode = REQ_INFOLIST;

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeShort(REQ_INFOLIST);
			out.writeInt(protocolVersion);
			out.close();
			byteOut.close();
			netClient.send(byteOut.toByteArray());
		} catch (Exception ex) {

		}
	}

	/**
	 * 绘制服务条款
	 */
	private void drawTerms() {
		graphics.drawImage(this.enNameImage, screenWidth - 3, 3,
				Graphics.TOP | Graphics.RIGHT);// 绘制英文名
		drawPpLogo(0, -2);

		// 绘制背景
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x7fc4ff);

		graphics.fillRect(48, 14, 126, 6);
		graphics.fillRect(2, 55, 6, 130);

		graphics.setColor(0xd9d9d9);
		graphics.drawLine(14, 45, 167, 45);
		graphics.drawLine(14, 159, 167, 159);

		graphics.setColor(0x2f2f2f);
		graphics.drawString("同意", 4, 194, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("拒绝", screenWidth - 4, 194, Graphics.TOP
				| Graphics.RIGHT);

		graphics.drawString(termsTitle, 95, 28, Graphics.TOP
				| Graphics.HCENTER);
		graphics.setClip(34, 57, 119, 96);
		for (int i = 0; i < termsLines.size(); i++) {
			graphics.drawString((String) termsLines.elementAt(i), 34, 57
					+ termsScroll + i * 14, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 处理服务条款结果
	 */
	private void handleTermsResponse() {
		// The reply must begin with REQ_INFOLIST, followed by a status byte, then UTF title and
		// body. A parse error shows a message whose left key goes to state 2, the menu.
		DataInputStream in = null;
		ByteArrayInputStream byteIn = null;
		try {
			if (netClient.state < 0) {
				showMessage("网络连接错误", netClient.errorMessage, "重新连接",
						"返回菜单", GameMenuScreen.SCR_SERVICE,
						GameMenuScreen.SCR_MENU);
				return;
			}

			byteIn = new ByteArrayInputStream(netClient.getResponse());
			in = new DataInputStream(byteIn);
			short serverCommand = in.readShort();
			// 判断是否是该命令的返回数据
			if (serverCommand != REQ_INFOLIST) {
				showMessage("未知错误", "服务器返回指令错误！", null, "返回菜单", 0,
						GameMenuScreen.SCR_MENU);
				return;
			}
			byte status = in.readByte();
			if (status < 1) {
				showMessage("读取服务条款失败", "读取服务条款失败", null, "返回菜单", 0,
						GameMenuScreen.SCR_MENU);
				return;
			}
			termsTitle = in.readUTF();
			termsLines = wrapText(in.readUTF());
			termsScroll = 0;
			nextState = SCR_TERMS;
		} catch (Exception ex) {
			showMessage("未知错误", "服务器返回数据不完整或者格式错误！", "确定", null, 2, 0);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (byteIn != null) {
					byteIn.close();
					byteIn = null;
				}
			} catch (IOException ignored) {
			}

		}

	}

	/**
	 * 服务条款
	 */
	private void updateTerms() {
		// Counts lines rather than pixels: down is allowed while -termsScroll/14 + 5 < line count.
		// With 8 lines the scroll stops at -42. The left key agrees to the terms and opens
		// registration; the right key refuses.
		if (getDirectionKey() == -1 & termsScroll < 0) {
			termsScroll += 14;
		} else if (getDirectionKey() == -2
				& -termsScroll / 14 + 5/* visual height */< termsLines.size()) {
			termsScroll -= 14;

		} else if (getSoftKey() == -6) { // 同意
			nextState = SCR_REGISTER;

		} else if (getSoftKey() == -7) { // 拒绝
			nextState = SCR_MENU;
		}
		repaint();

	}

	/**
	 * The body is the short code, the int version, username and password as UTF, then the
	 * accumulated play time. A successful login resets that stored time to 0, so each login
	 * reports the time since the last one.
	 */
	private void sendLoginRequest() {
		try {
			nextState = SCR_LOADING;
			requestCode = REQ_LOGIN;// 请求登录
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeShort(REQ_LOGIN);
			out.writeInt(protocolVersion);
			out.writeUTF(username);
			out.writeUTF(password);
			out.writeInt(getPlayTime());// 游戏时间
			out.close();
			byteOut.close();
			netClient.send(byteOut.toByteArray());
		} catch (Exception ex) {
		}
	}

	/**
	 * 快速登录
	 */
	private void quickLogin() {
		// Reads record 1 in the same order saveUserInfo writes it: username, then password. With
		// no saved record, a message offers the login form instead.
		try {
			RecordStore r = RecordStore.openRecordStore(RECORD_LOGIN, true);
			if (r.getNumRecords() > 0) {
				byte[] buffer = r.getRecord(1);
				DataInputStream d = new DataInputStream(
						new ByteArrayInputStream(buffer));

				username = d.readUTF();
				password = d.readUTF();
				d.close();
				sendLoginRequest();
			} else {
				showMessage("快速登录", "必须要有一次有效的登录后才能使用快速登录功能！", "登录",
						"返回菜单", GameMenuScreen.SCR_ACCOUNT,
						GameMenuScreen.SCR_MENU);
			}
			r.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prefills the form, waits for a nonzero result, then sends only if validateCredentials finds
	 * no error; otherwise its left key reopens the form.
	 */
	private void inputLogin() {
		inputDialog = new AccountForm(host, "输入登录信息", 0);
		inputDialog.setName(username);
		inputDialog.setPassword(password);
		Royal.display.setCurrent(inputDialog);
		while (inputDialog.result == 0) {
			Thread.yield();
		}
		Royal.display.setCurrent(host);

		if (inputDialog.result < 0) {
			nextState = SCR_MENU;
			return;
		}
		username = inputDialog.getName();
		password = inputDialog.getPassword();
		String inputError = validateCredentials();
		if (inputError == null) {
			sendLoginRequest();
			return;
		}

		// 输入项有错误
		showMessage("输入内容错误", inputError, "重新输入", "返回菜单", SCR_ACCOUNT,
				SCR_MENU);

	}

	/**
	 * 处理登录结果
	 */
	private void handleLoginResponse() {
		// Reply layout: short command, byte status, a UTF field that is read and skipped, UTF
		// title, short image length, image bytes, UTF body. loadUserInfo parses record 2 with this
		// same layout, which is why the whole raw reply is cached.
		DataInputStream in = null;
		ByteArrayInputStream byteIn = null;
		try {
			if (netClient.state < 0) {
				showMessage("网络连接错误", netClient.errorMessage, "重新连接",
						"返回菜单", GameMenuScreen.SCR_LOGIN,
						GameMenuScreen.SCR_MENU);
				return;
			}

			byteIn = new ByteArrayInputStream(netClient.getResponse());
			in = new DataInputStream(byteIn);
			short serverCommand = in.readShort();
			// 判断是否是该命令(登录)的返回数据
			if (serverCommand != requestCode) {
				showMessage("未知错误", "返回指令错误", null, "返回菜单", 0,
						GameMenuScreen.SCR_MENU);
				return;
			}

			byte status = in.readByte();
			if (status < 1) {
				showMessage("登录失败", in.readUTF(), "重新输入", "返回菜单",
						GameMenuScreen.SCR_ACCOUNT, GameMenuScreen.SCR_MENU);
				return;
			}

			in.readUTF();
			resultTitle = in.readUTF();
			byte[] buffer = new byte[in.readShort()];
			in.read(buffer);
			resultImage = Image.createImage(buffer, 0, buffer.length);

			resultLines = wrapText(in.readUTF());
			// Credentials are saved first, so record 1 exists before saveInfoRecord adds record 2.
			// Then play time is cleared and the result screen is requested.
			saveUserInfo();
			saveInfoRecord(netClient.getResponse());// 缓存登录信息
			savePlayTime(0);
			nextState = SCR_INFO;// 转登录结果界面
		} catch (Exception ex) {
			showMessage("未知错误", "服务器返回数据不完整或者格式错误！", "重新登录", "返回菜单",
					GameMenuScreen.SCR_ACCOUNT, GameMenuScreen.SCR_MENU);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (byteIn != null) {
					byteIn.close();
					byteIn = null;
				}
			} catch (IOException ignored) {
			}

		}
	}

	/**
	 * 绘制菜单
	 */
	private final void drawMainMenu() {
		// 竖条
		graphics.drawImage(vertBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The icon is vertically centred in the top 108 px at y = (108 - height)/2. Entry i is a
		// rounded box at y = 80+20i, with its label at 83+20i.
		graphics.drawImage(vertBarImage, screenWidth, 0, Graphics.TOP
				| Graphics.RIGHT);

		// 绘制标题
		graphics.drawImage(titleImage, 44, 9, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(iconImage, screenWidth >> 1, (108 - iconImage
				.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		// 灰色
		graphics.setColor(0x8E8E8E);
		graphics.drawLine(72, 35, 103, 35);
		graphics.drawLine(70, 37, 70, 68);

		graphics.drawLine(105, 37, 105, 68);

		graphics.drawLine(72, 70, 103, 70);

		for (int i = 0; i < menuLabels.length; i++) {
			graphics.setColor(menuColors[i]);
			graphics.fillRoundRect(47, i * 20 + 80, 83, 19, 13, 10);
			graphics.setColor(0x000000);

			graphics.drawString(menuLabels[i], screenWidth >> 1, i * 20 + 83,
					Graphics.TOP | Graphics.HCENTER);

		}

		drawUrl(50, 200);

		graphics.drawString("确定", 15, 194, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("退出", screenWidth - 15, 194, Graphics.TOP
				| Graphics.RIGHT);
	}

	/**
	 * 根据当前菜单选项来进入处理
	 */
	private final void onMenuSelect(int menuState) {
		// Cases 0..4 follow the order of menuLabels; entry 0 tries a quick login and entry 2
		// starts registration by fetching the terms.
		switch (menuState) {
		case 0:// 开始
			quickLogin();
			break;
		case 1:// 登录
			nextState = SCR_ACCOUNT;
			break;
		case 2:// 注册
			sendTermsRequest();
			break;
		case 3:// 推荐
			nextState = SCR_RECOMMEND;
			break;
		case 4:// 帮助
			nextState = SCR_HELPLIST;
			break;
		case 5:
			nextState = SCR_FINISH;
			break;
		}
	}

	/**
	 * Every entry to the menu turns all entries white, so the fade restarts; menuSelection is
	 * kept.
	 */
	private final void initMenuColors() {
		menuColors = new int[menuLabels.length];
		for (int i = menuColors.length - 1; i >= 0; i--) {
			menuColors[i] = 0xffffff;
		}
	}

	/**
	 * The key code is cleared right after it is read, so one press acts once. -6 or -5 selects, -4
	 * or -2 moves down, -3 or -1 moves up, and -7 ends the session.
	 */
	private final void updateMenu() {
		int keyState = getSoftKey();
		setKeyState(0);
		switch (keyState) {
		case -6:// 确定
		case -5:
			onMenuSelect(menuSelection);
			break;
		case -4:
		case -2:
			if (menuSelection < menuLabels.length - 1) {
				menuSelection++;
			}

			break;

		case -3:
		case -1:
			if (menuSelection > 0) {
				menuSelection--;
			}

			break;
		case -7:// 退出
			nextState = SCR_FINISH;// 退出
			break;
		}

		// Unselected entries brighten by 0x111111 per update: 0xDDDDDD becomes 0xEEEEEE, then
		// 0xFFFFFF, and then stays clamped. No channel carries into the next.
		for (int i = menuColors.length - 1; i >= 0; i--) {
			if (menuSelection == i) {
				menuColors[i] = 0xDDDDDD;
			} else {
				if (menuColors[i] < 0xffffff) {
					menuColors[i] += 0x111111;
				} else {
					menuColors[i] = 0xffffff;
				}
			}
		}

		repaint();
	}

	/**
	 * 绘制浮层
	 */
	private void drawOverlay() {
		// Covers a white band from y 52 to 128, with rules at 52 and 76, and centres errorMessage
		// in it.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 52, screenWidth, 76);
		graphics.setColor(0x000000);
		graphics.drawLine(0, 52, screenWidth, 52);
		graphics.drawLine(0, 76, screenWidth, 76);
		graphics.setColor(0x2f2f2f);
		graphics.drawString(errorMessage, screenWidth >> 1, 58,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * States with no drawing case, such as the send or input states, show a blank white screen for
	 * that frame. Any overlay is painted last, over the screen.
	 */
	public final void render() {
		graphics = GameCanvas.screen;
		directGraphics = GameCanvas.directGraphics;
		graphics.setColor(0xFFFFFF);
		graphics.setClip(0, 0, GameMenuScreen.screenWidth,
				GameMenuScreen.screenHeight);
		graphics.fillRect(0, 0, GameMenuScreen.screenWidth,
				GameMenuScreen.screenHeight);// 清屏

		graphics.setColor(0x000000);
		switch (state) {
		case SCR_INTRO:
			drawIntro();
			break;
		case SCR_MENU:
			drawMainMenu();
			break;
		case SCR_LOADING:
			drawLoading();
			break;
		case SCR_MESSAGE:
			drawMessage();
			break;
		case SCR_INFO:
			drawLoginResult();
			break;
		case SCR_TOPLIST:
			drawTopScores();
			break;
		case SCR_HELP:
			drawHelp();
			break;
		case SCR_TERMS:
			drawTerms();
			break;
		}

		switch (overlayType) {
		case 1:
			drawOverlay();
			break;
		}
	}

	/**
	 * The pending transition is applied and the key code cleared before dispatch. Action states
	 * such as SCR_LOGIN run once, because their action sets a new nextState. The input states
	 * block inside this call until the form returns.
	 */
	public final void update() {
		if (nextState > 0) {
			setState(nextState);
			nextState = 0;
			setKeyState(0);
		}
		switch (state) {
		case SCR_INTRO:
			updateIntro();
			break;
		case SCR_MENU:
			updateMenu();
			break;
		case SCR_LOADING:
			updateLoading();
			break;
		case SCR_MESSAGE:
			updateMessage();
			break;
		case SCR_INFO:
			updateLoginResult();
			break;
		// Exit and home only clear waiting; finish also sets finished.
		case SCR_EXIT:
			waiting = false;
			break;
		case SCR_HOME:
			waiting = false;
			break;
		case SCR_FINISH:
			waiting = false;
			finished = true;
			break;
		case SCR_ACCOUNT:
			inputLogin();
			break;
		case SCR_LOGIN:
			sendLoginRequest();
			break;
		case SCR_REGISTER:
			inputRegister();
			break;
		case SCR_SEND_REGISTER:
			sendRegisterRequest();
			break;
		case SCR_RECOMMEND:
			inputRecommend();
			break;
		case SCR_SEND_RECOMMEND:
			sendRecommendRequest();
			break;
		case SCR_SERVICE:
			sendTermsRequest();
			break;
		case SCR_TERMS:
			updateTerms();
			break;
		case SCR_UPLOADPOINT:
			sendUploadRequest();
			break;
		case SCR_TOPLIST:
			updateTopScores();
			break;
		case SCR_HELPLIST:
			sendHelpRequest();
			break;
		case SCR_HELP:
			updateHelp();
			break;
		}
	}

	/**
	 * While waiting, shows the cached login reply, which can be scrolled, or the logo when there
	 * is none. Each dot i gets phase loadingDots-i. For example, a count of 6 gives phases
	 * 6,5,4,3,2, and only those in 0..4 are drawn, which makes a moving wave.
	 */
	private void drawLoading() {
		graphics.drawImage(this.enNameImage, screenWidth - 3, 3,
				Graphics.TOP | Graphics.RIGHT);// 绘制英文名
		drawPpLogo(0, -2);

		// 绘制背景
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x7fc4ff);

		graphics.fillRect(48, 14, 126, 6);
		graphics.fillRect(2, 55, 6, 130);

		graphics.setColor(0xd9d9d9);
		graphics.drawLine(14, 45, 167, 45);
		graphics.drawLine(14, 159, 167, 159);

		graphics.setColor(0x2f2f2f);
		if (infoTitle != null) {

			graphics.drawString(infoTitle, 95, 28, Graphics.TOP
					| Graphics.HCENTER);
			graphics.setClip(35, 58, 119, 95);
			graphics.drawImage(infoImage, 95, 57 + infoScroll,
					Graphics.TOP | Graphics.HCENTER);
			int y = 57 + infoScroll + infoImage.getHeight();

			for (int i = 0; i < infoLines.size(); i++) {
				graphics.drawString((String) infoLines.elementAt(i), 34, y + i
						* 14, Graphics.TOP | Graphics.LEFT);
			}
		} else {

			drawPpLogo(73, 75);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawString("正在载入数据", 52, 165, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 5; i++) {
			drawLoadingDot(i * 12 + 63, 186, loadingDots - i);
		}
		graphics.setColor(0x000000);
		graphics.drawString("退出", screenWidth - 4, screenHeight - 16,
				Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * 装入缓存的登录结果
	 */
	private void loadUserInfo() {
		// Fields are cleared first, so an empty store leaves the logo screen. The leading short,
		// byte and UTF of the cached reply are skipped to reach the title, image and body.
		try {
			RecordStore r = RecordStore.openRecordStore(RECORD_LOGIN, true);
			infoTitle = null;
			infoImage = null;
			infoLines = null;
			if (r.getNumRecords() > 1) {
				byte[] buffer = r.getRecord(2);
				DataInputStream d = new DataInputStream(
						new ByteArrayInputStream(buffer));

				d.readShort();
				d.readByte();
				d.readUTF();

				infoTitle = d.readUTF();
				buffer = new byte[d.readShort()];
				d.read(buffer);
				infoImage = Image.createImage(buffer, 0, buffer.length);
				infoLines = wrapText(d.readUTF());
				d.close();
			}

			r.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Adds the record when fewer than two exist. Because credentials are saved just before, the
	 * added record receives id 2, which loadUserInfo later reads.
	 */
	private void saveInfoRecord(byte[] buffer) {
		try {
			RecordStore r = RecordStore.openRecordStore(RECORD_LOGIN, true);

			if (r.getNumRecords() < 2) {
				r.addRecord(buffer, 0, buffer.length);
			} else {
				r.setRecord(2, buffer, 0, buffer.length);
			}

			r.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Runs each frame while loading. The right soft key abandons the wait by setting finished. The
	 * dot counter goes 0..9 and wraps, so a count of 9 becomes 0. Once netClient is no longer
	 * pending, the handler for requestCode runs and sets the next screen.
	 */
	private void updateLoading() {
		if (busy) {
			return;
		}
		if (getSoftKey() == -7) {
			finished = true;
			return;
		}

		busy = true;
		if (loadingDots > 8) {
			loadingDots = 0;
		} else {
			loadingDots++;
		}

		if (infoTitle != null) {
			// Same scroll rule as updateLoginResult, applied to the cached content shown during
			// the wait.
			int h = infoLines.size() * 14 + infoImage.getHeight() + 3;
			if (getDirectionKey() == -1 & infoScroll < 0) {
				infoScroll += 14;
			} else if (getDirectionKey() == -2
					& -infoScroll < (h - 95)) {
				infoScroll -= 14;

			}
		}

		if (!netClient.isPending()) {
			switch (requestCode) {
			case REQ_LOGIN:
				handleLoginResponse();
				break;
			case REQ_REGISTER:
				handleRegisterResponse();
				break;
			case REQ_RECOMMEND:
				handleRecommendResult();
				break;
			case REQ_UPLOADPOINT:
				this.handleUploadResponse();
				break;
			case REQ_INFOLIST:
				this.handleTermsResponse();
				break;
			case REQ_HELPLIST:
				this.handleHelpResponse();
				break;
			}
		}

		repaint();
		busy = false;
	}

	/**
	 * Phases 0..4 draw squares that shrink and change colour; any other phase draws nothing, which
	 * leaves gaps in the wave.
	 */
	private void drawLoadingDot(int x, int y, int state) {
		switch (state) {
		case 0:
			graphics.setColor(0xff6000);
			graphics.drawRect(x - 3, y - 3, 7, 7);
			graphics.drawRect(x - 2, y - 2, 5, 5);
			break;
		case 1:
			graphics.setColor(0xff6000);
			graphics.drawRect(x - 3, y - 3, 7, 7);
			graphics.setColor(0xffd270);
			graphics.drawRect(x - 2, y - 2, 5, 5);
			break;
		case 2:
			graphics.setColor(0xffd270);
			graphics.drawRect(x - 3, y - 3, 7, 7);
			graphics.setColor(0xff6000);
			graphics.drawRect(x - 2, y - 2, 5, 5);
			break;
		case 3:
			graphics.setColor(0xffd270);
			graphics.drawRect(x - 2, y - 2, 5, 5);
			break;
		case 4:
			graphics.setColor(0xffd270);
			graphics.drawRect(x - 1, y - 1, 3, 3);
			break;
		}
	}

	public final void repaint() {
		host.repaintFrame();
	}

	/**
	 * The body is the same as the login request but without the play time.
	 */
	private void sendRegisterRequest() {
		try {
			requestCode = REQ_REGISTER;
			nextState = SCR_LOADING;
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeShort(requestCode);
			out.writeInt(protocolVersion);
			out.writeUTF(username);
			out.writeUTF(password);

			out.close();
			byteOut.close();
			netClient.send(byteOut.toByteArray());
		} catch (Exception ex) {
		}
	}

	/**
	 * Password mismatch is checked before content validation, so it is reported alone even when
	 * other fields are also invalid.
	 */
	private void inputRegister() {
		inputDialog = new AccountForm(host, "输入注册信息", 1);
		inputDialog.setName(username);
		inputDialog.setPassword(password);
		inputDialog.setConfirmPassword(confirmPassword);
		Royal.display.setCurrent(inputDialog);
		while (inputDialog.result == 0) {
			Thread.yield();
		}
		Royal.display.setCurrent(host);

		if (inputDialog.result < 0) {
			nextState = SCR_MENU;
			return;
		}
		username = inputDialog.getName();
		password = inputDialog.getPassword();
		confirmPassword = inputDialog.getConfirmPassword();
		if (!password.equals(confirmPassword)) {
			showMessage("输入内容错误", "两次输入的密码不相符！", "重新输入", "返回菜单",
					GameMenuScreen.SCR_REGISTER, GameMenuScreen.SCR_MENU);
			return;
		}

		String inputError = validateCredentials();
		if (inputError == null) {
			sendRegisterRequest();
			return;
		}

		showMessage("输入内容错误", inputError, "重新输入", "返回菜单", SCR_REGISTER,
				SCR_MENU);

	}

	/**
	 * 处理注册结果
	 */
	private void handleRegisterResponse() {
		// Parses the same reply layout as login and caches it the same way, but does not reset the
		// stored play time.
		DataInputStream in = null;
		ByteArrayInputStream byteIn = null;
		try {
			if (netClient.state < 0) {
				showMessage("网络连接错误", netClient.errorMessage, "重新连接",
						"返回菜单", GameMenuScreen.SCR_SEND_REGISTER,
						GameMenuScreen.SCR_MENU);
				return;
			}

			byteIn = new ByteArrayInputStream(netClient.getResponse());
			in = new DataInputStream(byteIn);
			short serverCommand = in.readShort();
			// 判断是否是该命令(注册)的返回数据
			if (serverCommand != requestCode) {
				showMessage("未知错误", "返回指令错误！", null, "返回菜单", 0,
						GameMenuScreen.SCR_MENU);
				return;
			}

			byte status = in.readByte();
			if (status < 1) {
				showMessage("注册失败", in.readUTF(), "重新输入", "返回菜单",
						GameMenuScreen.SCR_REGISTER, GameMenuScreen.SCR_MENU);
				return;
			}
			in.readUTF();
			resultTitle = in.readUTF();
			byte[] buffer = new byte[in.readShort()];
			in.read(buffer);
			resultImage = Image.createImage(buffer, 0, buffer.length);
			resultLines = wrapText(in.readUTF());
			saveUserInfo();
			saveInfoRecord(netClient.getResponse());
			nextState = SCR_INFO;// 转登录结果界面

		} catch (Exception ex) {
			showMessage("未知错误", "服务器返回数据不完整或者格式错误！", "重新注册", "返回菜单",
					GameMenuScreen.SCR_REGISTER, GameMenuScreen.SCR_MENU);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (byteIn != null) {
					byteIn.close();
					byteIn = null;
				}
			} catch (IOException ignored) {
			}

		}

	}

	/**
	 * 存储游戏累计时间
	 * 
	 */
	public final static void savePlayTime(int time) {
		try {
			RecordStore r = RecordStore.openRecordStore(RECORD_TIME, true);
			ByteArrayOutputStream myByteOutputStream = new ByteArrayOutputStream();
			DataOutputStream myDataOutputStream = new DataOutputStream(
					myByteOutputStream);
			myDataOutputStream.writeInt(time);

			byte[] saveRecord = myByteOutputStream.toByteArray();

			if (r.getNumRecords() == 0) {
				r.addRecord(saveRecord, 0, saveRecord.length);
			} else {
				r.setRecord(1, saveRecord, 0, saveRecord.length);
			}

			r.closeRecordStore();

			myDataOutputStream.close();
			myByteOutputStream.close();
		} catch (Exception ex) {

		}
	}

	/**
	 * Leaving the intro frees the board. System.gc runs on each switch, then the new state's setup
	 * runs: the board, menu colours, top-score load or help scroll reset.
	 */
	private void setState(int state) {
		switch (this.state) {
		case SCR_INTRO:
			releaseBoard();
			break;
		}

		this.state = state;
		System.gc();
		switch (this.state) {
		case SCR_INTRO:
			initBoard();
			break;
		case SCR_MENU:
			initMenuColors();
			break;
		case SCR_TOPLIST:
			prepareTopScores();
			break;
		case SCR_HELP:
			resetHelpScroll();
			break;
		}
	}

	private void setKeyState(int keyCode) {
		host.keyCode = keyCode;

	}

	/**
	 * 进入某界面
	 */
	public final void requestScreen(int screenId) {
		waiting = true;
		finished = false;
		nextState = screenId;
	}

	/**
	 * 发送上传请求
	 */
	private void sendUploadRequest() {
		// The body is the short code, the int version, the saved username and password, the low 8
		// bits of uploadLevel as a byte, then score and play time as ints.
		requestCode = REQ_UPLOADPOINT;// 排行榜
		nextState = SCR_LOADING;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeShort(REQ_UPLOADPOINT);
			out.writeInt(protocolVersion);
			out.writeUTF(username);
			out.writeUTF(password);
			out.writeByte(uploadLevel);
			out.writeInt(uploadScore);
			out.writeInt(uploadPlayTime);
			out.close();
			byteOut.close();
			netClient.send(byteOut.toByteArray());
		} catch (Exception ex) {
		}
	}

	/**
	 * 直接上传积分
	 */
	public final void uploadScore(int level, int score, int playTime) {
		// Skips the confirmation message that promptUpload shows and sends at once.
		waiting = true;
		finished = false;
		this.uploadLevel = level;
		this.uploadScore = score;
		this.uploadPlayTime = playTime;
		sendUploadRequest();
	}

	private void drawTopScores() {
		// 竖条
		graphics.drawImage(vertBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(vertBarImage, screenWidth, 0, Graphics.TOP
				| Graphics.RIGHT);

		// 绘制标题
		graphics.drawImage(titleImage, 44, 9, Graphics.TOP | Graphics.LEFT);

		// Always draws nine alternating rows 15 px tall. A row beyond the array shows only its
		// rank and "0", and a name equal to the current username is drawn in red. Entries after
		// the ninth are not shown.
		for (int i = 0; i < 9; i++) {
			graphics.setColor(i % 2 == 0 ? 0xe7fbaf : 0xbff528);
			graphics.fillRect(18, 42 + i * 15, 140, 15);
			graphics.setColor(0x000000);
			graphics.drawString(String.valueOf(i + 1), 23, 45 + i * 15,
					Graphics.TOP | Graphics.LEFT);
			if (i < topScoreNames.length) {
				graphics.setColor(username.equals(topScoreNames[i]) ? 0xff0000
						: 0x000000);
				graphics.drawString(topScoreNames[i], 35, 44 + i * 15,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawString(String.valueOf(topScoreValues[i]), 154,
						46 + i * 15, Graphics.TOP | Graphics.RIGHT);
			} else {
				graphics.drawString("0", 154, 46 + i * 15, Graphics.TOP
						| Graphics.RIGHT);
			}
		}

		graphics.setColor(0x000000);

		graphics.drawString("更新", 15, screenHeight - 17, Graphics.TOP
				| Graphics.LEFT);
		graphics.drawString("返回", screenWidth - 15, screenHeight - 17,
				Graphics.TOP | Graphics.RIGHT);

	}

	private void prepareTopScores() {
		loadTopScores();
	}

	/**
	 * 装入排行榜
	 */
	public final static void loadTopScores() {
		try {
			RecordStore r = RecordStore.openRecordStore(RECORD_TOPSCORE, true);
			if (r.getNumRecords() > 0) {
				byte[] buffer = r.getRecord(1);
				DataInputStream d = new DataInputStream(
						new ByteArrayInputStream(buffer));
				int size = d.readShort();
				if (size < 1) {
					topScoreNames = new String[9];
					topScoreValues = new int[9];
					for (int i = 0; i < topScoreNames.length; i++) {
						topScoreNames[i] = "";
						topScoreValues[i] = 0;
					}
				} else {
					topScoreNames = new String[size];
					topScoreValues = new int[size];
					for (int i = 0; i < topScoreNames.length; i++) {
						topScoreNames[i] = d.readUTF();
						topScoreValues[i] = d.readInt();
					}
				}
				d.close();
			} else {
				topScoreNames = new String[9];
				topScoreValues = new int[9];
				for (int i = 0; i < topScoreNames.length; i++) {
					topScoreNames[i] = "";
					topScoreValues[i] = 0;
				}
			}
			r.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 更新上传结果
	 */
	private void handleUploadResponse() {
		// Reply layout: short command, signed byte count, then count name/int pairs. A count below
		// 1 is followed by a UTF error text, so a count byte of 128 or more reads negative and
		// takes that path. Every failure's right key goes to SCR_EXIT.
		DataInputStream in = null;
		ByteArrayInputStream byteIn = null;
		try {
			if (netClient.state < 0) {
				showMessage("网络连接错误", netClient.errorMessage, null,
						"返回", 0, GameMenuScreen.SCR_EXIT);
				return;
			}

			byteIn = new ByteArrayInputStream(netClient.getResponse());
			in = new DataInputStream(byteIn);
			short serverCommand = in.readShort();
			// 判断是否是该命令(上传)的返回数据
			if (serverCommand != REQ_UPLOADPOINT) {
				showMessage("未知错误", "服务器返回指令错误！", null,
						"返回", 0, GameMenuScreen.SCR_EXIT);
				return;
			}

			byte count = in.readByte();

			if (count < 1) {
				showMessage("失败", in.readUTF(), null,
						"返回", 0, GameMenuScreen.SCR_EXIT);
				return;
			}

			topScoreNames = new String[count];
			topScoreValues = new int[count];
			for (int i = 0; i < topScoreNames.length; i++) {
				topScoreNames[i] = in.readUTF();
				topScoreValues[i] = in.readInt();
			}
			saveTopScores();
			nextState = SCR_TOPLIST;

		} catch (Exception ex) {
			showMessage("未知错误", "服务器返回数据不完整或者格式错误！", null, "返回", 0,
					SCR_EXIT);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (byteIn != null) {
					byteIn.close();
					byteIn = null;
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * 存储排行榜
	 */
	public final static void saveTopScores() {
		// Writes a short count followed by each name and score, the layout loadTopScores reads
		// back.
		if (topScoreNames == null || topScoreValues == null) {
			return;
		}
		try {
			RecordStore r = RecordStore.openRecordStore(RECORD_TOPSCORE, true);
			ByteArrayOutputStream myByteOutputStream = new ByteArrayOutputStream();
			DataOutputStream myDataOutputStream = new DataOutputStream(
					myByteOutputStream);
			// 写入条数(2bytes)+每条的名称和积分
			myDataOutputStream.writeShort(topScoreNames.length);
			for (int i = 0; i < topScoreNames.length; i++) {
				myDataOutputStream.writeUTF(topScoreNames[i]);
				myDataOutputStream.writeInt(topScoreValues[i]);
			}

			byte[] saveRecord = myByteOutputStream.toByteArray();

			if (r.getNumRecords() == 0) {
				r.addRecord(saveRecord, 0, saveRecord.length);
			} else {
				r.setRecord(1, saveRecord, 0, saveRecord.length);
			}

			r.closeRecordStore();
			myDataOutputStream.close();
			myByteOutputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The left key re-uploads with the literal values 9, -1 and 0; the right key returns home.
	 */
	private void updateTopScores() {
		if (getSoftKey() == -6) {
			uploadScore(9, -1, 0);
		} else if (getSoftKey() == -7) {
			nextState = SCR_HOME;
		}
		repaint();
	}

	/**
	 * 请求是否要上传积分
	 */
	public final void promptUpload(int level, int score, int playTime) {
		waiting = true;
		finished = false;
		this.uploadLevel = level;
		this.uploadScore = score;
		this.uploadPlayTime = playTime;
		showMessage("", "要上传游戏积分吗？", "确定", "取消", SCR_UPLOADPOINT,SCR_EXIT);
	}

	/**
	 * Grows each line until it is wider than 108 px or the text ends, then keeps the overflowing
	 * character in that line. If characters 0..8 fit and 0..9 does not, the line is 0..9. An empty
	 * string returns an empty Vector.
	 */
	private Vector wrapText(String s) {
		Vector lines = new Vector();
		int start = 0;
		while (start < s.length()) {
			for (int i = start; i < s.length(); i++) {
				if (font.substringWidth(s, start, i - start + 1) > 108
						|| i == s.length() - 1) {
					lines.addElement(s.substring(start, i + 1));
					start = i + 1;
					break;
				}
			}
		}
		return lines;
	}

	/**
	 * 将登录成功的用户名和密码保存到本地供快速登录使用
	 */
	private void saveUserInfo() {
		try {
			RecordStore r = RecordStore.openRecordStore(RECORD_LOGIN, true);
			ByteArrayOutputStream myByteOutputStream = new ByteArrayOutputStream();
			DataOutputStream myDataOutputStream = new DataOutputStream(
					myByteOutputStream);
			// Null fields are stored as empty strings so writeUTF does not fail; record 1 is
			// overwritten or created.
			myDataOutputStream.writeUTF(username == null ? "" : username);
			myDataOutputStream.writeUTF(password == null ? "" : password);
            
			byte[] saveRecord = myByteOutputStream.toByteArray();

			if (r.getNumRecords() == 0) {
				r.addRecord(saveRecord, 0, saveRecord.length);
			} else {
				r.setRecord(1, saveRecord, 0, saveRecord.length);
			}
			r.closeRecordStore();

			myDataOutputStream.close();
			myByteOutputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
