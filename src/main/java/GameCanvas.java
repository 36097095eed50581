/*
 * Runs a whole side-scrolling shooter on one full-screen canvas. The thread started by the
 * constructor calls tick() every 80 ms, and tick() dispatches on screenState to an update method;
 * most updates end in repaintFrame(), whose synchronous paint() dispatches on the same state to a
 * draw method. Every live object is an int array in one of several Vectors, so the spawn, update,
 * collision and draw methods must agree on what each slot means. Sprite geometry comes from
 * action.bin and boss.bin, and stage scripts from level files parsed into timeline and events.
 * While gameMenuScreen is waiting, run() and paint() defer to it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Row of actionFrames[bodyType] used to draw and hit-test the player. handlePlayerInput sets 1
	 * when moving up, 2 when moving down and 0 with no key. checkEnemyBulletHits sets 3, which
	 * updatePlayerState turns back to 0 when that animation ends.
	 */
	private byte pose;
	/**
	 * Sweep in degrees of the black arc drawn by the rotating-circle transition. Opening runs it
	 * from 360 down to 0 and closing from 0 up past 360, 5 degrees per tick.
	 */
	private short spinAngle;
	GameMenuScreen gameMenuScreen;
	/**
	 * Value read after the '#' tag of a level file. advanceStage moves it into eventTarget, so the
	 * first boss event waits that many ticks, and then zeroes it.
	 */
	private int stageParam;
	private boolean paused;
	/**
	 * Ticks since the last boss event. updateTimeline fires the next event when this equals
	 * eventTarget, then loads eventTarget from that event's first int.
	 */
	private int eventTimer;
	private int eventTarget;
	/**
	 * Boss geometry indexed [boss][action][frame], 13 bytes per part: byte 0 a draw-queue slot,
	 * 1-4 clip offset and size, 5-6 image offset, 7-10 hit box offset and size (width 0 means the
	 * part cannot be hit), 11-12 emitter offset.
	 */
	private byte[][][][] bossFrames;
	/**
	 * Per boss and per draw slot, the source position inside imgBossFlash of that part's hit
	 * overlay; a negative x marks a slot with no overlay.
	 */
	private byte[][][] anchorOffsets;
	/**
	 * Eight pending overlay positions. resolveDrawSlot fills them on a hit and drawQueuedSprites
	 * consumes them; -1 marks an empty slot.
	 */
	private byte[][] drawQueue;
	/**
	 * Three wreckage patterns of six fragments each, used by spawnWreckageAt. The row is chosen at
	 * random, and column i gives fragment i's direction index here and its speed in fragmentSpeeds.
	 */
	private byte[][] fragmentDirections;
	private byte[][] fragmentSpeeds;
	/**
	 * Horizontal offsets (0 or negative) of the background layers. drawScrollingBackground and
	 * drawForeground decrease them each paint while scrollEnabled, and set them back to 0 once a
	 * layer has passed off the left edge.
	 */
	private short scrollLayer1;
	private short scrollLayer2;
	private short scrollLayer3;
	private short scrollLayer4;
	private short scrollLayer5;
	private short scrollLayer6;
	private int scrollLayer7;
	/**
	 * Vertical position of stage 3's large background object. It steps 58, 124, -15 and back to
	 * 58, moving one step each time the object finishes a pass.
	 */
	private int cloudY;
	/**
	 * Raised once per tick by tick(). Blinking text, animation phases and every fire interval are
	 * taken modulo this counter.
	 */
	private int frameCounter;
	private int savedScore;
	/**
	 * Set together with screen on the first paint. Every drawing helper renders through these two
	 * static fields, not through the Graphics passed to paint.
	 */
	public static DirectGraphics directGraphics;
	/**
	 * Enemy projectiles as 15-int arrays: 0-1 position, 2-3 size, 4 type, 5 damage to the player,
	 * 6 speed, 7 direction index, 8-9 fixed-point position, 10-11 sheet source, 12-13 draw offset,
	 * 14 animation toggle.
	 */
	private Vector enemyBullets;
	/**
	 * Holds regular enemies and bosses. Regular enemies have slot 4 equal to 1 and 30 ints, built
	 * by spawnEnemyFromTimeline. Bosses have slot 4 equal to 5 and are built by
	 * spawnBossFromTimeline. The other slots mean different things for each class.
	 */
	private Vector enemies;
	/**
	 * Direction indexes for dropped items. Drops with a kind below 16 take one of these and higher
	 * kinds one of highDropDirections; addItem stores the value as the item's direction.
	 */
	private byte[] lowDropDirections;
	private byte[] highDropDirections;
	/**
	 * Counts calls since the player's health dropped below 1. updatePlayerRespawn takes a life on
	 * the seventh call and resets it.
	 */
	private byte respawnTimer;
	/**
	 * Short-lived effects. addEffect entries have 4 ints: a position, a countdown in slot 2 that
	 * also picks the drawn frame, and a kind in slot 3 that picks the branch in drawEffects.
	 * spawnWreckageAt fragments have 15 ints with kind 5 and are moved by updateFragment.
	 */
	private Vector effects;
	private Font font;
	/**
	 * Player shots as int arrays: 0-1 position, 2-3 size, 4-5 sheet source, 6 damage, 7 kind, 8
	 * speed, 9-10 draw offset, 11 direction index, 12 age or phase, 13-14 fixed-point position.
	 */
	private Vector playerBullets;
	/**
	 * Volleys left in the current burst of the secondary weapon above power 130; see
	 * updatePlayerState.
	 */
	private byte burstCount;
	/**
	 * Ticks left of the blinking alert text. updateTimeline sets it to 30 when certain bosses
	 * appear, and drawWarning counts it down.
	 */
	int warningTimer;
	private byte animFrame;
	public static Graphics screen;
	private int score;
	/**
	 * Selects what tick() updates and paint() draws: 2 title, 3 main menu, 4 playing, 5 load the
	 * next stage, 7 story before stage 1, 8 title between stages, 10 help, 11 closing story, 12
	 * game-over image.
	 */
	private byte screenState;
	private String failMessage;
	private long startTimeMillis;
	/**
	 * Height of both black bars of the vertical wipe; transitionBottom is the y of the lower bar.
	 */
	private short transitionBottom;
	/**
	 * Current stage, 0 before the first one. advanceStage raises it before loading, so during play
	 * it runs from 1 to 4.
	 */
	private byte stage;
	private short transitionTop;
	private int helpPage;
	private String[][] helpPages;
	/**
	 * Number of bosses spawned since the last reset. Each boss keeps its serial in the high half
	 * of slot 17, which picks its health bar row. updateSpawnSerial sets this back to that serial
	 * minus 1 when the boss leaves.
	 */
	private int spawnSerial;
	/**
	 * Health units shown as the red strip after the health bar. It stays for healthFlashTicks
	 * paints.
	 */
	private byte healthFlash;
	/**
	 * Width in pixels of the yellow health bar: player health scaled to 0..82 by updatePowerBars.
	 */
	private byte healthBarWidth;
	private int maxHealth;
	private Image imgStripTop;
	private Image imgStripMid;
	private Image imgStripLow;
	private Image imgCloud;
	private Image imgStage3Objects;
	private Image imgArrow;
	private Image imgBack1;
	private Image imgBack2;
	private Image imgBack3;
	private Image imgBack4;
	private Image imgBoss;
	private Image imgPlane;
	private Image imgFire;
	private Image imgPowerUp;
	private Image imgExplode;
	private Image imgEnemyFlash;
	private Image imgHill;
	private Image imgUi;
	private Image imgPopup;
	private Image imgMenu;
	private Image imgPlayerShow;
	private Image imgHud;
	private Image imgHud1;
	private Image imgHud2;
	private Image imgHud3;
	private Image imgBossFlash;
	private Image imgGameOver;
	/**
	 * 0 during normal play, 1 while the continue dialog is open, 2 while a stage transition runs.
	 * updateGame and drawGameFrame branch on it.
	 */
	private byte subState;
	private boolean deathHandled;
	private boolean firstPaint;
	private boolean quit;
	private boolean autoFire;
	private boolean scrollEnabled = true;
	private boolean menuActive;
	/**
	 * Set to 1 by updatePlayerState when a stage is cleared. finishStage reads it: 0 means the
	 * run is over, 1 means go on to the next stage with the player's stats carried over.
	 */
	private byte continueFlag;
	private boolean timerStarted;
	private boolean transitionIn;
	private byte healthFlashTicks;
	private boolean redraw;
	/**
	 * Set when a move key acted while keyHeld was false. updateGame then clears keyCode and
	 * gameAction, so a tap moves once, while a held key leaves keyCode set and moves every tick.
	 */
	private boolean actionPending;
	private boolean keyHeld;
	/**
	 * Cosines of 32 directions 11.25 degrees apart, scaled by 1000. With sinTable, index 0 points
	 * right, 8 down (screen y grows downward), 16 left and 24 up. Speed times these values gives a
	 * per-tick step in thousandths of a pixel.
	 */
	static final short[] cosTable = { 1000, 981, 924, 831, 707, 556, 383, 195, 0, -195,
			-383, -556, -707, -831, -924, -981, -1000, -981, -924, -831, -707, -556, -383,
			-195, 0, 195, 383, 556, 707, 831, 924, 981 };
	static final short[] sinTable = { 0, 195, 383, 556, 707, 831, 924, 981, 1000,
			981, 924, 831, 707, 556, 383, 195, 0, -195, -383, -556, -707, -831,
			-924, -981, -1000, -981, -924, -831, -707, -556, -383, -195 };
	private int gameAction;
	public int keyCode;
	private short wipeWidth;
	private Vector timeline;
	/**
	 * Entry order matches the cases in handleMenuInput; index 3 quits.
	 */
	private String[] menuItems;
	private byte menuIndex;
	private String[] titleNames;
	private int timelineWait;
	private int timelineTarget;
	private int gameOverTicks;
	String stageTitle;
	/**
	 * Player state: 0-1 position, 2 health, 3 main gun level passed to fireMainGun, 4
	 * movement state for updatePlayerState, 6 move step in pixels, 7 power, 8 main gun interval in
	 * ticks, 9 secondary weapon (0 none, 1-3).
	 */
	private int[] player;
	/**
	 * Ticks between secondary weapon volleys. spawnWeaponShots sets it from the weapon and power,
	 * and the burst logic in updatePlayerState overrides it.
	 */
	private byte fireInterval;
	private int lives;
	/**
	 * Sprite geometry indexed [body][action][frame]. Each frame has 6 bytes per clip segment and 4
	 * trailing bytes. The first two trailing bytes are the hit box half width and half height; the
	 * last two are the emitter offset.
	 */
	private byte[][][][] actionFrames;
	private byte dialogIndex;
	private String[] continueOptions;
	private byte tileSize;
	/**
	 * Alpha from 0 to 15 used by fadeStep and drawPixelRows; 15 is opaque black.
	 */
	private int fadeLevel;
	/**
	 * Direction passed to fadeStep by drawStageTitle: 1 while the title is revealed, 0 while it is
	 * covered again.
	 */
	private byte fadeStage;
	private short wipeX;
	private byte bodyType;
	private int savedWeapon;
	private int savedPower;
	private int savedGunLevel;
	private int screenHeight;
	private int screenWidth;
	private byte transitionType;
	private Vector events;
	private String[] messages;
	private String[] introLines;
	private String[] closingLines;
	/**
	 * Countdown shared by player state 5 (40 ticks before normal play resumes) and state 7 (70
	 * ticks before the exit flight).
	 */
	private int phaseTimer;
	/**
	 * Pixel widths, 0 to 23, of the three power bar segments for the power ranges 0-30, 30-70 and
	 * 70-130.
	 */
	private byte powerBarA;
	private byte powerBarB;
	private byte powerBarC;
	private String pressKeyText;
	/**
	 * Collectible items as 10 ints: 0-1 position, 2 item kind (also the actionFrames body), 3
	 * action, 4 frame, 5 speed, 6 direction index, 7 bounces left, 8-9 fixed-point position.
	 */
	private Vector items;
	private Vector spareList;
	private long gameOverTime;
	/**
	 * Hit overlay frames rebuilt by buildFlashFrames from an enemy's current action, and drawn
	 * from imgEnemyFlash by drawSpriteLayer.
	 */
	private byte[][] flashFrames;
	/**
	 * Source position in imgEnemyFlash of the solid overlay for each overlay type chosen in
	 * buildFlashFrames.
	 */
	private byte[][] flashOffsets;
	/**
	 * Y of the light band that drawMenu moves down 4 px per paint. It wraps from below the screen
	 * back to -48.
	 */
	private short bandY;
	/**
	 * Y of the story line currently fading in. Each finished line adds one line height; values
	 * past 147 or 108 end the two story screens.
	 */
	private short textY;

	public GameCanvas() {
		this.frameCounter = 0;
		this.timelineWait = 1;
		this.timelineTarget = 0;
		this.timeline = new Vector();
		this.events = new Vector();
		this.lives = 3;
		this.enemies = new Vector();
		this.playerBullets = new Vector();
		this.enemyBullets = new Vector();
		this.spareList = new Vector();
		this.effects = new Vector();
		this.items = new Vector();
		this.quit = false;
		this.screenState = 0;
		this.firstPaint = true;
		this.font = null;
		this.pressKeyText = "按任意键";
		this.imgMenu = null;
		this.timerStarted = false;
		this.redraw = false;
		this.menuIndex = 0;
		this.imgUi = null;
		this.imgArrow = null;
		this.menuItems = new String[] { "开始游戏", "最高分数", "游戏帮助", "退出游戏" };
		this.bandY = -48;
		this.stage = 0;
		this.stageParam = 0;
		this.savedScore = 0;
		this.startTimeMillis = 0L;
		this.menuActive = true;
		this.deathHandled = false;
		this.failMessage = "游戏失败";
		this.gameOverTime = 0L;
		this.healthBarWidth = 82;
		this.powerBarA = 0;
		this.powerBarB = 0;
		this.powerBarC = 0;
		this.healthFlash = 0;
		this.healthFlashTicks = 0;
		this.respawnTimer = 0;
		this.transitionType = 0;
		this.paused = false;
		this.transitionTop = 0;
		this.transitionBottom = 0;
		this.spinAngle = 0;
		this.tileSize = 0;
		this.transitionIn = true;
		this.wipeWidth = 0;
		this.wipeX = 0;
		this.savedWeapon = 0;
		this.savedPower = 0;
		this.savedGunLevel = 0;
		this.stageTitle = null;
		this.fadeStage = 0;
		this.dialogIndex = 0;
		this.continueOptions = new String[] { "继续游戏", "退出游戏" };
		this.player = new int[10];
		this.flashOffsets = new byte[][] { { 0, 34 }, { 0, 57 }, { 0, 0 } };
		this.maxHealth = 6;
		this.bodyType = 1;
		this.pose = 1;
		this.score = 0;
		this.autoFire = true;
		this.burstCount = 0;
		this.phaseTimer = 0;
		this.animFrame = 0;
		this.warningTimer = 0;
		this.anchorOffsets = new byte[][][] {
				{
						{ 34, 0 },
						{ -1, -1 },
						{ -1, -1 },
						{ 34, 23 },
						{ -1, -1 }
				},
				{
						{ 41, 12 },
						{ -1, -1 },
						{ -1, -1 },
						{ -1, -1 },
						{ -1, -1 },
						{ -1, -1 },
						{ -1, -1 }
				},
				{
						{ 0, 0 },
						{ -1, -1 },
						{ -1, -1 }
				},
				{
						{ 0, 0 } },
				{
						{ 0, 0 } },
				{
						{ 0, 0 } },
				{
						{ 98, 1 },
						{ 45, 5 },
						{ -1, -1 },
						{ 0, 26 },
						{ 68, 0 },
						{ 0, 5 },
						{ -1, -1 },
						{ -1, -1 }
				} };
		this.drawQueue = new byte[][] {
				{ -1, -1 },
				{ -1, -1 },
				{ -1, -1 },
				{ -1, -1 },
				{ -1, -1 },
				{ -1, -1 },
				{ -1, -1 },
				{ -1, -1 } };
		this.scrollLayer1 = 0;
		this.scrollLayer2 = 0;
		this.scrollLayer3 = 0;
		this.scrollLayer4 = 0;
		this.scrollLayer5 = 0;
		this.scrollLayer6 = 0;
		this.cloudY = 58;
		this.scrollLayer7 = 0;
		this.eventTarget = 0;
		this.eventTimer = 0;
		this.continueFlag = 0;
		this.subState = 0;
		this.keyCode = 0;
		this.gameAction = 0;
		this.actionPending = false;
		this.keyHeld = false;
		this.fragmentDirections = new byte[][] {
				{ 14, 19, 28, 29, 7, 22 },
				{ 15, 18, 21, 25, 1, 6 },
				{ 2, 7, 17, 27, 12, 22 } };
		this.fragmentSpeeds = new byte[][] {
				{ 7, 6, 6, 7, 4, 5 },
				{ 6, 7, 6, 7, 3, 5 },
				{ 5, 4, 6, 6, 7, 6 } };
		this.spawnSerial = 0;
		this.lowDropDirections = new byte[] { 7, 11, 18, 27 };
		this.highDropDirections = new byte[] { 15, 16, 17 };
		this.fireInterval = 7;
		this.imgPlane = null;
		this.imgExplode = null;
		this.imgHud = null;
		this.imgFire = null;
		this.imgPowerUp = null;
		this.imgBoss = null;
		this.imgEnemyFlash = null;
		this.imgPopup = null;
		this.imgBossFlash = null;
		this.imgPlayerShow = null;
		this.imgBack1 = null;
		this.imgBack2 = null;
		this.imgBack3 = null;
		this.imgBack4 = null;
		this.imgHud1 = null;
		this.imgHud2 = null;
		this.imgHud3 = null;
		this.imgHill = null;
		this.imgStripTop = null;
		this.imgStripMid = null;
		this.imgStripLow = null;
		this.imgCloud = null;
		this.imgStage3Objects = null;
		this.imgGameOver = null;
		this.titleNames = new String[] {
				"守护者",
				"亲王储",
				"大公爵",
				"候爵",
				"卓越勋爵",
				"伯爵",
				"上院准爵",
				"下院子爵",
				"男爵",
				"骑士",
				"莽撞者" };
		this.fadeLevel = 0;
		this.messages = null;
		this.introLines = new String[] {
				"皇家的荣誉和辉煌总是让人向",
				"往，然而在他们尽完自己的责",
				"任完成了国家的安定之后久远",
				"的和平却使人们认为他们只是",
				"贪婪享受的旧贵族。在一次 ",
				"“神的惩罚”来临之际，皇家",
				"空军挺身而出，再次向人民证",
				"实了他们的价值……" };
		this.textY = 17;
		this.closingLines = new String[] {
				"在皇家空军骁勇的反击下，敌",
				"军损失惨重残余部队撤回到传",
				"送空间。皇室的尊严重新得到",
				"了人民的肯定。" };
		this.helpPage = 0;
		this.helpPages = null;
		byte[] unusedData = { 2, 74, 58, 64, 4, 0, -39, 40, -126, -19, 33, 2, -84, 46, -46, 16, 43, 18, -19, 33, 2, -24, 32,
				-126, 12, 43, 18, -19, 33, 2, -19, 33, 2, -84, 33, 66, -84, 33, 2, 20, 46, -46, 16, 49, 82, 16, 49, 82,
				16, 49, 82, 16, 49, 2, 16, 46, -62, 12, 46, -46, 16, 42, -62, -79, 46, -62, 12, 46, -46, 4, 42, -62, 16,
				33, 66, -19, 33, 2, -84, 46, -46, 16, 42, -62, -20, 32, -62, -24, 48, 66, -20, 32, -62, -19, 33, 2, -84,
				46, -126, -84, 46, -46, 16, 46, -46, 4, 43, 18, -19, 33, 2, -24, 43, 18, -24, 46, -46, 16, 46, -46, 16,
				49, 2, 16, 49, 82, 16, 49, 82, 16, 49, 2, 16, 46, -62, 12, 46, -126, -79, 46, -126, -79, 46, -46, 16,
				46, -46, 4, 42, -62, -19, 33, 2, -24, 46, -126, -84, 33, 2, 20, 46, -126, 108, 38, -62, 108, 38, -64, 0 };
		this.gameOverTicks = 0;
		// Read once; every layout value in the class is derived from these two sizes.
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		// Starts on the title screen. screen and directGraphics stay null until the first paint,
		// so the drawing helpers only work from inside paint().
		screenState = 2;
		gameMenuScreen = new GameMenuScreen(this);
		gameMenuScreen.requestScreen(1);
		// Started last, so run() only sees fully initialized fields.
		Thread thread = new Thread(this);
		thread.start();
	}

	// Frame layout: 6 bytes per clip segment followed by 4 trailing hit-box/anchor bytes.
	private void drawSpriteFrames(int x, int y, byte bin[][][], int action, int frame, Image img) {
		// Each segment is a clip rectangle around (x, y) plus an image offset: the clip is (x-a,
		// y-b, a+c, b+d) and the image goes at (x-e, y-f). Sheet pixel (e-a, f-b) therefore lands
		// at the clip's corner. Example: a=10, b=5, c=10, d=5, e=40, f=20 shows the 20x10 sheet
		// area starting at (30, 15).
		int segments = (bin[action][frame].length - 4) / 6;

		for (int i = 0; i < segments; i++) {
			screen.setClip(
					x - bin[action][frame][0 + 6 * i],
					y - bin[action][frame][1 + 6 * i],
					bin[action][frame][0 + 6 * i] + bin[action][frame][2 + 6 * i],
					bin[action][frame][1 + 6 * i] + bin[action][frame][3 + 6 * i]);
			screen.drawImage(
					img,
					x - bin[action][frame][4 + 6 * i],
					y - bin[action][frame][5 + 6 * i],
					0);
		}

		// Restores the full-screen clip that every other helper expects.
		screen.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawWarning() {
		// Drawn on 8 of every 10 ticks, which makes the text blink. drawOverlay only calls this
		// while warningTimer is positive.
		if (warningTimer % 10 != 0 && warningTimer % 10 != 1) {
			drawColoredText(
					0xFF0000,
					"警报",
					((screenWidth - screen.getFont().stringWidth("警报")) >> 1),
					((screenHeight - screen.getFont().getHeight()) >> 1));
		}
		warningTimer--;
	}

	private void drawIntroStory() {
		fillRectColor(0x0E1043, 0, 0, screenWidth, screenHeight);

		// The left half of imgUi is drawn twice: once as is, and once on the right half with
		// transform 8192 (horizontal flip), giving a symmetric frame.
		if (imgUi != null) {
			drawImageClipped(imgUi, screenWidth / 2, 0, 0, 0, screenWidth / 2, screenHeight, 8192);
			drawImageClipped(imgUi, 0, 0, 0, 0, screenWidth / 2, screenHeight, 0);
		}

		int fontH = screen.getFont().getHeight();
		// All lines are drawn on every paint; the opaque cover below hides the ones not yet
		// reached.
		for (int i = 0; i < messages.length; i++) {
			drawColoredText(0xFFFFFF, messages[i], 10, 17 + i * (fontH + 3));
		}

		if (frameCounter % 6 != 0) {
			drawColoredText(0xF2F037, "按5键跳过",
					screenWidth / 2 - screen.getFont().stringWidth("按5键跳过") / 2, 173);
		}

		// Opaque black rows run from the line after textY down to 52 px above the bottom, so the
		// skip prompt at y 173 stays visible.
		drawPixelRows(10, textY + fontH + 3, screenWidth - 20,
				screenHeight - 52 - (textY + fontH + 3), 0xFF000000, 15);

		// Fades the current line in. fadeStep lowers fadeLevel by one and covers the line with
		// that alpha. Once the level falls below 1 it resets to 15 and textY moves to the next
		// line, so each line takes 15 paints. If fadeLevel starts at 0, the first call moves on at
		// once.
		if (fadeStep(1, 10, textY, screenWidth - 20, fontH + 3) < 1) {
			fadeLevel = 15;
			textY += fontH + 3;
		}
	}

	private void checkStoryEnd() {
		// Key code 53 (MIDP KEY_NUM5) skips. textY past 147 means every line has been revealed.
		// State 5 makes the next tick call advanceStage, which loads stage 1 after the intro.
		if (keyCode == KEY_NUM5 || textY > 147) {
			keyCode = 0;
			gameAction = 0;
			textY = 17;
			screenState = 5;
		}
	}

	// Frame layout: 13 bytes per part.
	private void drawEffectFrames(int x, int y, byte bin[][][], int action, int frame, Image img) {
		int count = bin[action][frame].length / 13;

		for (int i = 0; i < count; i++) {
			screen.setClip(
					x - bin[action][frame][1 + 13 * i],
					y - bin[action][frame][2 + 13 * i],
					bin[action][frame][1 + 13 * i] + bin[action][frame][3 + 13 * i],
					bin[action][frame][2 + 13 * i] + bin[action][frame][4 + 13 * i]);
			screen.drawImage(
					img,
					x - bin[action][frame][5 + 13 * i],
					y - bin[action][frame][6 + 13 * i],
					0);
		}

		screen.setClip(0, 0, screenWidth, screenHeight);
	}

	// ent[9] is a bit mask of emitting parts; ent[15] packs up to three (type, speed) pairs.
	private int fireWeaponPattern(int[] ent) {
		int partMask = ent[9];
		int weapons = ent[15];

		int idx = 0;
		int fired = 0;

		// Three 9-bit fields: bits 0-4 type and 5-8 speed, then 9-13 and 14-17, then 18-22 and
		// 23-26. The n-th set bit of the part mask uses the n-th pair, and parts beyond the third
		// set bit do not fire. Example: mask 0b101 with weapons 3 | 2<<5 | 7<<9 | 4<<14 fires type
		// 3 at speed 2 from part 0 and type 7 at speed 4 from part 2.
		int firstType = weapons & ((1 << 5) - 1);
		int firstSpeed = (weapons >>> 5) & ((1 << 4) - 1);
		int secondType = (weapons >>> 9) & ((1 << 5) - 1);
		int secondSpeed = (weapons >>> 14) & ((1 << 4) - 1);
		int thirdType = (weapons >>> 18) & ((1 << 5) - 1);
		int thirdSpeed = (weapons >>> 23) & ((1 << 4) - 1);

		while (true) {
			int bit = (partMask >>> idx) & 1;
			if (bit != 0) {
				fired++;
				// Bytes 11-12 of the part are its emitter offset from the boss position.
				byte dx = bossFrames[ent[3]][ent[14]][ent[8]][idx * 13 + 11];
				byte dy = bossFrames[ent[3]][ent[14]][ent[8]][idx * 13 + 12];
				if (fired == 1) {
					spawnEmitterAt(ent, firstType, ent[0] - dx, ent[1] - dy, firstSpeed);
				} else if (fired == 2) {
					spawnEmitterAt(ent, secondType, ent[0] - dx, ent[1] - dy, secondSpeed);
				} else if (fired == 3) {
					spawnEmitterAt(ent, thirdType, ent[0] - dx, ent[1] - dy, thirdSpeed);
				}
			}
			idx++;
			if (idx > (bossFrames[ent[3]][ent[14]][ent[8]].length) / 13 - 1)
				break;
		}

		// updateBossScript stores this 0 back into ent[9], so a script step's pattern fires on
		// its first tick only.
		return 0;
	}

	private void drawBossHealthBar(int slot, int value) {
		// Boss health bar. The slot comes from the boss serial: slot 1 sits at screenHeight-35 and
		// slot 2 seven pixels above. Example: screenHeight 208 gives y 173 for slot 1.
		int y = (screenHeight - 27 - 8) + (1 - slot) * 7;
		// The frame is built from a 5 px left cap, four 20 px middle pieces and the same cap drawn
		// flipped on the right. value, from 0 to 80, is the width of the yellow fill.
		drawImageClipped(imgHud, 38, y, 0, 37, 5, 7, 0);
		for (int k = 0; k < 4; k++)
			drawImageClipped(imgHud, 43 + 20 * k, y, 6, 37, 20, 7, 0);
		drawImageClipped(imgHud, 123, y, imgHud.getWidth() - 5, 37, 5, 7, 8192);
		fillRectColor(0xFFFF00, 40, y + 2, value, 3);
	}

	private byte[][][] loadBossFrames(int bossIndex) {
		byte data[][][] = null;

		try {
			InputStream is = getClass().getResourceAsStream("/bin/boss.bin");
			// The file starts with a count byte, then a two-byte little-endian offset per boss.
			// After boss i's entry is read, the offset is skipped relative to the byte that
			// follows that entry.
			is.skip(bossIndex * 2 + 1);

			int offsetLow = is.read();
			int offsetHigh = (is.read() << 8);
			is.skip((offsetLow + offsetHigh));
			// One byte is discarded. Then a length byte is read and that many header bytes are
			// skipped before the action count.
			is.read();

			is.skip(is.read());
			int actionCount = is.read();
			data = new byte[actionCount][][];

			// Each action gives a frame count. Each frame gives one skipped byte and a part count,
			// then 13 bytes per part as described at bossFrames.
			for (int i = 0; i < data.length; i++) {
				int frameCount = is.read();
				data[i] = new byte[frameCount][];
				for (int j = 0; j < frameCount; j++) {
					is.skip(1);
					int partCount = is.read();
					data[i][j] = new byte[partCount * 13];

					for (int k = 0; k < partCount; k++) {
						data[i][j][0 + 13 * k] = (byte) is.read();
						data[i][j][1 + 13 * k] = (byte) is.read();
						data[i][j][2 + 13 * k] = (byte) is.read();
						data[i][j][3 + 13 * k] = (byte) is.read();
						data[i][j][4 + 13 * k] = (byte) is.read();
						data[i][j][5 + 13 * k] = (byte) is.read();
						data[i][j][6 + 13 * k] = (byte) is.read();
						data[i][j][7 + 13 * k] = (byte) is.read();
						data[i][j][8 + 13 * k] = (byte) is.read();
						data[i][j][9 + 13 * k] = (byte) is.read();
						data[i][j][10 + 13 * k] = (byte) is.read();
						data[i][j][11 + 13 * k] = (byte) is.read();
						data[i][j][12 + 13 * k] = (byte) is.read();
					}
				}
			}

			is.close();
			return data;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return data;
	}

	private void drawQueuedSprites(int x, int y, int eid, int pid, int fid, Image sprite) {
		// Draws the hit overlay for every part of this frame whose slot is queued. The clip is the
		// part's own rectangle, and the image is shifted so the slot's anchor position in
		// imgBossFlash lands at the clip's corner.
		int size = bossFrames[eid][pid][fid].length / 13;
		for (int i = 0; i < size; i++) {
			byte slot = bossFrames[eid][pid][fid][i * 13];
			if (drawQueue[slot][0] >= 0) {
				screen.setClip(
						x - bossFrames[eid][pid][fid][i * 13 + 1],
						y - bossFrames[eid][pid][fid][i * 13 + 2],
						bossFrames[eid][pid][fid][13 * i + 1] + bossFrames[eid][pid][fid][3 + 13 * i],
						bossFrames[eid][pid][fid][2 + 13 * i] + bossFrames[eid][pid][fid][4 + 13 * i]);
				screen.drawImage(
						sprite,
						x - drawQueue[slot][0] - bossFrames[eid][pid][fid][i * 13 + 1],
						y - drawQueue[slot][1] - bossFrames[eid][pid][fid][i * 13 + 2],
						0);
				// Clearing the slot after drawing limits the overlay to one paint per hit.
				drawQueue[slot][0] = -1;
				drawQueue[slot][1] = -1;
			}
		}
		screen.setClip(0, 0, screenWidth, screenHeight);
	}

	private int resolveDrawSlot(int pid, int action, int frame, int part) {
		// Byte 0 of the part names its draw slot. If the boss defines an anchor for that slot, it
		// is queued and 1 is returned; otherwise the slot is cleared and 0 returned. The result is
		// stored in the boss's slot 18.
		byte slot = bossFrames[pid][action][frame][part * 13];

		if (anchorOffsets[pid][slot][0] < 0) {
			drawQueue[slot][0] = -1;
			drawQueue[slot][1] = -1;
			return 0;
		}
		drawQueue[slot][0] = anchorOffsets[pid][slot][0];
		drawQueue[slot][1] = anchorOffsets[pid][slot][1];

		return 1;
	}

	private void drawPlayerBullets() {
		for (int i = 0; i < playerBullets.size(); i++) {
			int n[] = (int[]) playerBullets.elementAt(i);

			// Kinds 11 and 31 (from imgExplode) and 21-24 (from imgFire) are drawn centred using
			// the draw offsets in slots 9-10. The straight kind 1 uses its position as the
			// top-left corner.
			switch (n[7]) {
				case 11:
				case 31:
					drawImageClipped(imgExplode, n[0] - n[9], n[1] - n[10], n[4], n[5], n[2], n[3], 0);
					break;
				case 21:
				case 22:
				case 23:
				case 24:
					drawImageClipped(imgFire, n[0] - n[9], n[1] - n[10], n[4], n[5], n[2], n[3], 0);
					break;
				default:
					drawImageClipped(imgExplode, n[0], n[1], n[4], n[5], n[2], n[3], 0);
					break;
			}
		}
	}

	private void updatePlayerBullets() {
		for (int i = 0; i < playerBullets.size(); i++) {
			int n[] = (int[]) playerBullets.elementAt(i);

			switch (n[7]) {
				// Kind 1, the main gun, moves right by slot 8 pixels per tick and is removed past
				// the right edge.
				case 1:
					n[0] = n[0] + n[8];
					if (n[0] > screenWidth) {
						playerBullets.removeElementAt(i);
						i--;
					}
					break;
				// Kind 11, the spread shot, moves in fixed point along its direction index.
				case 11:
					moveTowardTarget(
							n,
							0, 1,
							13, 14,
							cosTable[n[11]] * n[8],
							sinTable[n[11]] * n[8]);
					if (n[0] > screenWidth + 10) {
						playerBullets.removeElementAt(i);
						i--;
					}
					break;
				// Kinds 21-23 age by one per tick and last 18 ticks. Since the increment comes
				// first, the age starts at 1: ages 1-3 and 18 show the small 6x6 frames, and ages
				// 4-17 alternate two 15x15 frames. Kind 23 uses a different row of imgFire.
				case 21:
				case 22:
				case 23:
					n[12]++;
					if (n[12] > 18) {
						playerBullets.removeElementAt(i);
						i--;
					}

					switch (n[12]) {
						case 0:
						case 2:
						case 18:
							if (n[7] < 23) {
								n[4] = 30;
								n[5] = 1;
							} else {
								n[4] = 30;
								n[5] = 35;
							}
							n[2] = 6;
							n[3] = 6;
							n[9] = 3;
							n[10] = 3;
							break;
						case 1:
						case 3:
						case 19:
							if (n[7] < 23) {
								n[4] = 37;
								n[5] = 1;
							} else {
								n[4] = 37;
								n[5] = 35;
							}
							n[2] = 6;
							n[3] = 6;
							n[9] = 3;
							n[10] = 3;
							break;
						case 4:
						case 6:
						case 8:
						case 10:
						case 12:
						case 14:
						case 16:
							if (n[7] < 23) {
								n[4] = 0;
								n[5] = 34;
							} else {
								n[4] = 0;
								n[5] = 0;
							}
							n[2] = 15;
							n[3] = 15;
							n[9] = 7;
							n[10] = 7;
							break;
						case 5:
						case 7:
						case 9:
						case 11:
						case 13:
						case 15:
						case 17:
							if (n[7] < 23) {
								n[4] = 15;
								n[5] = 30;
							} else {
								n[4] = 15;
								n[5] = 0;
							}
							n[2] = 15;
							n[3] = 15;
							n[9] = 7;
							n[10] = 7;
							break;
						default:
							break;
					}

					moveTowardTarget(
							n,
							0,
							1,
							13,
							14,
							cosTable[n[11]] * n[8], sinTable[n[11]] * n[8]);

					break;
				// Kind 24 lives one tick longer and grows through larger frames at ages 8 to 15
				// before shrinking again.
				case 24:
					n[12]++;
					if (n[12] > 19) {
						playerBullets.removeElementAt(i);
						i--;
					}
					switch (n[12]) {
						case 0:
						case 2:
						case 18:
							n[4] = 32;
							n[5] = 15;
							n[2] = 6;
							n[3] = 6;
							n[9] = 2;
							n[10] = 2;
							break;

						case 1:
						case 3:
						case 19:
							n[4] = 39;
							n[5] = 15;
							n[2] = 6;
							n[3] = 6;
							n[9] = 2;
							n[10] = 2;
							break;

						case 4:
						case 6:
						case 16:
							n[4] = 1;
							n[5] = 15;
							n[2] = 15;
							n[3] = 15;
							n[9] = 7;
							n[10] = 7;
							break;
						case 5:
						case 7:
						case 17:
							n[4] = 17;
							n[5] = 15;
							n[2] = 15;
							n[3] = 15;
							n[9] = 7;
							n[10] = 7;
							break;
						case 8:
						case 14:
							n[4] = 0;
							n[5] = 49;
							n[2] = 21;
							n[3] = 21;
							n[9] = 9;
							n[10] = 10;
							break;
						case 9:
						case 15:
							n[4] = 22;
							n[5] = 45;
							n[2] = 22;
							n[3] = 25;
							n[9] = 11;
							n[10] = 13;
							break;
						case 10:
						case 12:
							n[4] = 0;
							n[5] = 70;
							n[2] = 24;
							n[3] = 25;
							n[9] = 12;
							n[10] = 13;
							break;
						case 11:
						case 13:
							n[4] = 24;
							n[5] = 74;
							n[2] = 20;
							n[3] = 21;
							n[9] = 9;
							n[10] = 10;
							break;
						default:
							break;
					}

					moveTowardTarget(
							n,
							0, 1,
							13, 14,
							cosTable[n[11]] * n[8],
							sinTable[n[11]] * n[8]);

					break;
				case 31:
					// Homing missile: fans out for three steps, then locks on a random enemy ahead.
					switch (n[12]) {
						// Upper missiles start at direction 20 and lower ones at 12. Over the
						// first three ticks they take directions 20, 24, 28 (upper) or 12, 8, 4
						// (lower) at speed 2, swinging from backward to forward before locking on
						// at speed 6.
						case 0:
							n[8] = 2;
							n[12] = 1;
							if (n[11] < 16) {
								n[11] = 12;
							} else {
								n[11] = 20;
							}
							break;
						case 1:
							n[8] = 2;
							n[12] = 2;
							if (n[11] < 16) {
								n[11] = 8;
							} else
								n[11] = 24;
							break;
						case 2:
							n[8] = 2;
							n[12] = 3;
							if (n[11] < 16) {
								n[11] = 4;
							} else
								n[11] = 28;
							break;
						case 3:
							// findRandomTargetAngle returns 0, straight right, when no enemy is
							// ahead of the player.
							n[11] = findRandomTargetAngle(n[0], n[1]);
							n[12] = 4;
							n[8] = 6;
							break;

						default:
							break;
					}
					// Three flame frames cycle with frameCounter.
					if (frameCounter % 3 == 0) {
						n[4] = 88;
						n[5] = 57;
						n[2] = 16;
						n[3] = 5;
						n[9] = 14;
						n[10] = 2;
					} else if (frameCounter % 3 == 1) {
						n[4] = 90;
						n[5] = 62;
						n[2] = 14;
						n[3] = 5;
						n[9] = 11;
						n[10] = 2;
					} else if (frameCounter % 3 == 2) {
						n[4] = 87;
						n[5] = 67;
						n[2] = 17;
						n[3] = 5;
						n[9] = 14;
						n[10] = 2;
					}
					moveTowardTarget(
							n,
							0,
							1,
							13,
							14,
							cosTable[n[11]] * n[8],
							sinTable[n[11]] * n[8]);
					// Removed past the right edge, or when outside the band from y 17 to 10 px
					// below the lower border.
					if ((n[0] > (screenWidth + 20))
							|| (n[1] > (screenHeight - 27 + 10)) || n[1] < 17) {
						playerBullets.removeElementAt(i);
						i--;
					}
					break;

				default:
					break;
			}
		}
	}

	private void resetLevel() {
		// With both timers at 0 and targets of 100, the first timeline and event entries would
		// fire 100 ticks later; advanceStage then overrides both targets.
		eventTarget = 100;
		timelineTarget = 100;
		eventTimer = 0;
		timelineWait = 0;
		// bodyType 1 and pose 1 select the player's intro animation played in state 0.
		bodyType = 1;
		pose = 1;
		animFrame = 0;
		textY = 17;
		spawnSerial = 0;
	}

	private void clearLists() {
		enemies.removeAllElements();
		enemyBullets.removeAllElements();
		playerBullets.removeAllElements();
		effects.removeAllElements();
		spareList.removeAllElements();
		items.removeAllElements();
		timeline.removeAllElements();
		events.removeAllElements();
	}

	private void checkCollisions() {
		checkPlayerBulletHits();
		// In player states 4 (re-entering after a lost life) and 5 (the grace period, drawn
		// blinking), enemy bullets and bodies are not tested. Player shots and item pickups are
		// still checked.
		if (player[4] != 5 && player[4] != 4) {
			checkEnemyBulletHits();
			checkEnemyCollisions();
		}
		checkItemCollisions();
	}

	private void spawnWreckageAt(int x, int y) {
		// Seeded from the clock in milliseconds, so calls within the same millisecond pick the
		// same pattern.
		Random rand = new Random(new Date().getTime());
		int val = rand.nextInt();
		val = (val >= 0) ? val : -val;
		int typeIdx = val % 3;

		for (int i = 0; i < 6; i++) {
			int[] n = new int[15];
			n[0] = x;
			n[1] = y;
			// Slot 4 is the fragment's direction index and slot 5 its speed. Slot 3 set to 5 sends
			// it through updateFragment and through kind 5 in drawEffects.
			n[4] = fragmentDirections[typeIdx][i];
			n[5] = fragmentSpeeds[typeIdx][i];

			n[2] = 0;
			n[3] = 5;
			// The last two fragments get slot 14 set to 1, which selects the larger frames.
			if (i < 4)
				n[14] = 0;
			else
				n[14] = 1;

			effects.addElement(n);
		}
	}

	private void addItem(int x, int y, int kind, int direction) {
		// The direction goes into slot 6, which updateItems uses as the direction index. Slot 5
		// gives speed 2, and slot 7 allows 4 bounces.
		int[] n = new int[10];
		n[0] = x;
		n[1] = y;
		n[2] = kind;
		n[3] = 0;
		n[4] = 0;
		n[5] = 2;
		n[6] = direction;
		n[7] = 4;
		n[8] = 0;
		n[9] = 0;

		items.addElement(n);
	}

	private void addEffect(int x, int y, int frames, int kind) {
		int n[] = new int[4];

		n[0] = x;
		n[1] = y;
		// Slot 2 is a countdown that updateEffects lowers every tick and drawEffects uses as the
		// frame number, so frames play from the given number down to 1. Slot 3 is the kind.
		// Example: (x, y, 4, 8) plays frames 4, 3, 2, 1 of kind 8.
		n[2] = frames + 1;

		n[3] = kind;
		effects.addElement(n);
	}

	private void spawnDrops(int x, int y, int type, int num) {
		int index = 0;
		byte angle = 0;
		for (int i = 0; i < num; i++) {
			Random randn = new Random(new Date().getTime());
			// Kinds below 16 take a direction from lowDropDirections, others from
			// highDropDirections.
			if (type < 16) {
				index = randn.nextInt();
				index = (index >= 0) ? index : -index;
				index %= lowDropDirections.length;
				angle = lowDropDirections[index];
			} else {
				index = randn.nextInt();
				index = (index >= 0) ? index : -index;
				index %= highDropDirections.length;
				angle = highDropDirections[index];
			}
			try {
				// The 10 ms sleep changes the clock seed before the next iteration builds its
				// Random, so several drops from one call can take different directions.
				Thread.sleep(10);
			} catch (Exception e) {
			}
			addItem(x, y, type, angle);
		}
	}

	private void initPlayer(int state, int gunLevel, int weapon, int power) {
		// Starts off-screen to the left at x -30 with full health, a 6 px move step, and the main
		// gun firing every 4 ticks.
		player[0] = -30;
		player[1] = (screenHeight / 2) - 30;
		player[2] = maxHealth;
		player[6] = 6;
		player[4] = state;
		player[3] = gunLevel;
		player[9] = weapon;
		player[7] = power;
		player[8] = 4;
	}

	private void drawImageClipped(Image img, int x, int y, int srcX, int srcY, int w, int h, int mode) {
		// Clips to the destination rectangle and draws the whole image shifted so its (srcX, srcY)
		// falls on (x, y). A non-zero mode goes through DirectGraphics as a transform; 8192 is its
		// horizontal flip.
		screen.setClip(x, y, w, h);
		if (mode == 0) {
			screen.drawImage(img, x - srcX, y - srcY, 0);
		} else {
			directGraphics.drawImage(img, x - srcX, y - srcY, 0, mode);
		}
		screen.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawScrollingBackground() {
		switch (stage) {
			case 1:
				drawImageClipped(imgBack1, 0, 27, 0, 0, imgBack1.getWidth(), imgBack1.getHeight(), 0);
				// Two copies of the 176 px strip are drawn, one at the scroll offset and one a
				// screen width to its right. Wrapping at -screenWidth joins them seamlessly only
				// when the screen is 176 px wide.
				drawImageClipped(imgHill, screenWidth + scrollLayer1, screenHeight - 27 - 68, 0, 0, 176, 68, 0);
				drawImageClipped(imgHill, scrollLayer1, screenHeight - 27 - 68, 0, 0, 176, 68, 0);
				if (scrollEnabled) {
					scrollLayer1 -= 2;
					scrollLayer2 -= 4;
				}
				if (scrollLayer1 < -screenWidth)
					scrollLayer1 = 0;
				if (scrollLayer2 < -screenWidth)
					scrollLayer2 = 0;
				break;
			case 2:
				drawImageClipped(imgBack2, 0, 27, 0, 0, imgBack2.getWidth(), imgBack2.getHeight(), 0);
				drawImageClipped(imgStripLow, screenWidth + scrollLayer1, 143, 0, 0, 176, 21, 0);
				drawImageClipped(imgStripLow, scrollLayer1, 143, 0, 0, 176, 21, 0);
				drawImageClipped(imgStripMid, screenWidth + scrollLayer2, 147, 0, 0, 176, 28, 0);
				drawImageClipped(imgStripMid, scrollLayer2, 147, 0, 0, 176, 28, 0);
				if (scrollEnabled) {
					scrollLayer1 -= 2;
					scrollLayer2 -= 4;
					scrollLayer3 -= 6;
				}
				if (scrollLayer1 < -screenWidth)
					scrollLayer1 = 0;
				if (scrollLayer2 < -screenWidth)
					scrollLayer2 = 0;
				break;
			case 3:
				drawImageClipped(imgBack3, 0, 27, 0, 0, imgBack3.getWidth(), imgBack3.getHeight(), 0);
				// Stage 3 objects are single copies entering from the right. Each restarts only
				// after its offset, position and width have all passed the left edge; for example,
				// the 146 px object restarts below -screenWidth - 146.
				drawImageClipped(imgCloud, screenWidth + scrollLayer1, cloudY, 0, 0, 146, 91, 0);
				drawImageClipped(imgStage3Objects, screenWidth + scrollLayer2, 121, 2, 47, 52, 29, 0);
				drawImageClipped(imgStage3Objects, screenWidth + scrollLayer3 + 2, 40, 0, 0, 30, 18, 0);
				drawImageClipped(imgStage3Objects, screenWidth + scrollLayer4 + 32, 95, 0, 0, 30, 18, 0);
				drawImageClipped(imgStage3Objects, screenWidth + scrollLayer5 + 42, 46, 2, 47, 52, 29, 0);
				drawImageClipped(imgStage3Objects, screenWidth + scrollLayer6 + 45, 135, 0, 0, 30, 18, 0);
				if (scrollEnabled) {
					scrollLayer1 -= 2;
					scrollLayer2 -= 7;
					scrollLayer3 -= 5;
					scrollLayer4 -= 5;
					scrollLayer5 -= 7;
					scrollLayer6 -= 5;
					scrollLayer7 -= 4;
				}
				if (scrollLayer1 < -screenWidth - 146) {
					scrollLayer1 = 0;
					if (cloudY == 58)
						cloudY = 124;
					else if (cloudY == 124)
						cloudY = -15;
					else if (cloudY == -15)
						cloudY = 58;
				}
				if (scrollLayer2 < -screenWidth - 52)
					scrollLayer2 = 0;
				if (scrollLayer3 < -screenWidth - 2 - 30)
					scrollLayer3 = 0;
				if (scrollLayer4 < -screenWidth - 32 - 30)
					scrollLayer4 = 0;
				if (scrollLayer5 < -screenWidth - 42 - 52)
					scrollLayer5 = 0;
				if (scrollLayer6 < -screenWidth - 45 - 30)
					scrollLayer6 = 0;
				if (scrollLayer7 < -screenWidth - 500 - 61)
					scrollLayer7 = 0;
				break;
			case 4:
				drawImageClipped(imgBack4, 0, 27, 0, 0, imgBack4.getWidth(), imgBack4.getHeight(), 0);
				// Stage 4 draws small pieces of the boss sheet as background objects moving 1 or 2
				// px per paint.
				drawImageClipped(imgBoss, screenWidth + scrollLayer1, 33, 68, 30, 24, 8, 0);
				drawImageClipped(imgBoss, screenWidth + scrollLayer2 + 12, 106, 68, 30, 24, 8, 0);
				drawImageClipped(imgBoss, screenWidth + scrollLayer3 + 26, 40, 53, 63, 31, 16, 0);
				drawImageClipped(imgBoss, screenWidth + scrollLayer4 + 79, 90, 0, 82, 36, 11, 0);
				drawImageClipped(imgBoss, screenWidth + scrollLayer5 + 99, 21, 68, 30, 24, 8, 0);
				if (scrollEnabled) {
					scrollLayer1--;
					scrollLayer2--;
					scrollLayer3 -= 2;
					scrollLayer4 -= 2;
					scrollLayer5--;
				}
				if (scrollLayer1 < -screenWidth - 24)
					scrollLayer1 = 0;
				if (scrollLayer2 < -screenWidth - 12 - 24)
					scrollLayer2 = 0;
				if (scrollLayer3 < -screenWidth - 26 - 31)
					scrollLayer3 = 0;
				if (scrollLayer4 < -screenWidth - 79 - 36)
					scrollLayer4 = 0;
				if (scrollLayer5 < -screenWidth - 99 - 24)
					scrollLayer5 = 0;
				break;
		}
	}

	private void drawForeground() {
		// Drawn after the entities, so these layers pass in front of them. scrollLayer7 drives
		// stage 3's object placed 500 px beyond the right edge.
		switch (stage) {
			case 2:
				drawImageClipped(imgStripTop, screenWidth + scrollLayer3, 158, 0, 0, 176, 23, 0);
				drawImageClipped(imgStripTop, scrollLayer3, 158, 0, 0, 176, 23, 0);
				if (scrollEnabled)
					scrollLayer3 -= 6;
				if (scrollLayer3 <= -screenWidth)
					scrollLayer3 = 0;
				break;
			case 3:
				drawImageClipped(imgStage3Objects, (screenWidth + scrollLayer7) + 500, 76, 0, 18, 61, 28, 0);
				break;
		}
		// Opaque 27 px bars at the top and bottom frame the play area; 27 is the border used by
		// the bounds checks throughout.
		fillRectColor(0x000000, 0, 0, screenWidth, 27);
		fillRectColor(0x000000, 0, screenHeight - 27, screenWidth, 27);
	}

	private void fillCircle(int color, int x, int y, int w, int h, int startAngle, int arcAngle) {
		int old = screen.getColor();
		screen.setColor(color);
		screen.fillArc(x - w / 2, y - h / 2, w, h, startAngle, arcAngle);
		screen.setColor(old);
	}

	private void drawItems() {
		for (int i = 0; i < items.size(); i++) {
			int[] n = (int[]) items.elementAt(i);

			drawSpriteFrames(n[0], n[1], actionFrames[n[2]], n[3], n[4], imgHud);
		}
	}

	private void fillRectColor(int color, int x, int y, int width, int height) {
		int old = screen.getColor();
		screen.setColor(color);
		screen.fillRect(x, y, width, height);
		screen.setColor(old);
	}

	private void drawColoredText(int color, String message, int x, int y) {
		int old = screen.getColor();
		screen.setColor(color);
		screen.drawString(message, x, y, Graphics.TOP | Graphics.LEFT);
		screen.setColor(old);
	}

	private void spawnEnemyShotPair(int x, int y, int vel, int type) {
		// Aims at the player's current position, then spreads the two shots one direction step
		// (11.25 degrees) to either side.
		int dir = getAngleSector(x, y, player[0], player[1]);
		for (int i = 0; i < 2; i++) {
			int[] n = new int[15];
			n[0] = x;
			n[1] = y;
			n[4] = type;
			// Damage depends on the projectile type; a type not listed keeps damage 0.
			if (type == 10)
				n[5] = 2;
			else if (type == 15)
				n[5] = 4;
			else if (type == 22)
				n[5] = 3;
			else if (type == 27)
				n[5] = 3;
			n[6] = vel;
			n[14] = 0;

			if (i == 0)
				n[7] = dir - 1;
			else
				n[7] = dir + 1;

			// Steps past either end of the 32 directions wrap around.
			n[7] &= 31;
			enemyBullets.addElement(n);
		}
	}

	private boolean updateLargeBullet(int[] ent) {
		// Alternates between two 12x12 sheet frames every tick via slot 14, then moves along the
		// direction.
		if (ent[14] == 0) {
			ent[10] = 54;
			ent[11] = 42;
			ent[2] = 12;
			ent[3] = 12;
			ent[12] = 5;
			ent[13] = 5;
		} else {
			ent[10] = 67;
			ent[11] = 42;
			ent[2] = 12;
			ent[3] = 12;
			ent[12] = 5;
			ent[13] = 5;
		}
		ent[14]++;
		if (ent[14] > 1)
			ent[14] = 0;

		moveTowardTarget(ent, 0, 1, 8, 9, cosTable[ent[7]] * ent[6], sinTable[ent[7]] * ent[6]);

		if ((ent[0] <= screenWidth + 15) && (ent[0] >= -15)
				&& (ent[1] <= screenHeight - 27 + 15) && (ent[1] >= 12))
			return false;
		return true;
	}

	private void spawnEnemyShotTriple(int x, int y, int vel, int type) {
		// Three shots: the aimed one plus one step to either side.
		int dir = getAngleSector(x, y, player[0], player[1]);
		for (int i = 0; i < 3; i++) {
			int[] n = new int[15];
			n[0] = x;
			n[1] = y;
			n[4] = type;
			if (type == 11)
				n[5] = 2;
			else if (type == 16)
				n[5] = 4;
			else if (type == 28)
				n[5] = 3;
			n[6] = vel;
			n[14] = 0;

			if (i == 0)
				n[7] = dir - 1;
			else if (i == 1)
				n[7] = dir;
			else if (i == 2)
				n[7] = dir + 1;

			n[7] &= 31;
			enemyBullets.addElement(n);
		}
	}

	/**
	 * Single 8x8 frame, centred by a 3 px offset.
	 */
	private boolean updateMediumBullet(int[] ent) {
		ent[10] = 80;
		ent[11] = 43;
		ent[2] = 8;
		ent[3] = 8;
		ent[12] = 3;
		ent[13] = 3;

		moveTowardTarget(ent, 0, 1, 8, 9, cosTable[ent[7]] * ent[6], sinTable[ent[7]] * ent[6]);

		if ((ent[0] <= screenWidth + 15) && (ent[0] >= -15)
				&& (ent[1] <= screenHeight - 27 + 15) && (ent[1] >= 12))
			return false;
		return true;
	}

	private void spawnEnemyShotQuad(int x, int y, int vel, int type) {
		// Four shots at -2, -1, +1 and +2 steps around the aimed direction, leaving a gap in the
		// middle.
		int dir = getAngleSector(x, y, player[0], player[1]);
		for (int i = 0; i < 4; i++) {
			int[] n = new int[15];
			n[0] = x;
			n[1] = y;
			n[4] = type;
			if (type == 12)
				n[5] = 2;
			else if (type == 17)
				n[5] = 4;
			n[6] = vel;
			n[14] = 0;

			if (i == 0)
				n[7] = dir - 2;
			else if (i == 1)
				n[7] = dir - 1;
			else if (i == 2)
				n[7] = dir + 1;
			else if (i == 3)
				n[7] = dir + 2;

			n[7] &= 31;
			enemyBullets.addElement(n);
		}
	}

	private boolean updateSpinningBullet(int[] ent) {
		// Cycles through four sheet frames of different sizes, one per tick.
		switch (ent[14]) {
			case 0:
				ent[10] = 0;
				ent[11] = 64;
				ent[2] = 12;
				ent[3] = 5;
				ent[12] = 5;
				ent[13] = 2;
				break;
			case 1:
				ent[10] = 14;
				ent[11] = 63;
				ent[2] = 9;
				ent[3] = 8;
				ent[12] = 4;
				ent[13] = 3;
				break;
			case 2:
				ent[10] = 28;
				ent[11] = 61;
				ent[2] = 5;
				ent[3] = 12;
				ent[12] = 2;
				ent[13] = 5;
				break;
			case 3:
				ent[10] = 38;
				ent[11] = 63;
				ent[2] = 9;
				ent[3] = 8;
				ent[12] = 5;
				ent[13] = 2;
				break;
		}
		ent[14]++;
		if (ent[14] > 3)
			ent[14] = 0;

		moveTowardTarget(ent, 0, 1, 8, 9, cosTable[ent[7]] * ent[6], sinTable[ent[7]] * ent[6]);

		if ((ent[0] <= screenWidth + 15) && (ent[0] >= -15)
				&& (ent[1] <= screenHeight + 15) && (ent[1] >= -15))
			return false;
		return true;
	}

	private void spawnEnemyShotFive(int x, int y, int vel, int type) {
		// Five shots from two steps below to two steps above the aimed direction, 45 degrees wide
		// in total.
		int dir = getAngleSector(x, y, player[0], player[1]);
		for (int i = 0; i < 5; i++) {
			int[] n = new int[15];
			n[0] = x;
			n[1] = y;
			n[4] = type;
			if (type == 13)
				n[5] = 2;
			else if (type == 18)
				n[5] = 4;
			n[6] = vel;
			n[14] = 0;

			if (i == 0)
				n[7] = dir - 2;
			else if (i == 1)
				n[7] = dir - 1;
			else if (i == 2)
				n[7] = dir;
			else if (i == 3)
				n[7] = dir + 1;
			else if (i == 4)
				n[7] = dir + 2;

			n[7] &= 31;
			enemyBullets.addElement(n);
		}
	}

	private void updateBulletLeft(int[] ent) {
		// Type 1 moves straight left by its speed.
		ent[0] -= ent[6];

		if (ent[0] < -8)
			enemyBullets.removeElement(ent);
	}

	private void moveBulletA(int[] ent) {
		// Moves the projectile along its direction; nothing is drawn here.
		moveTowardTarget(ent, 0, 1, 8, 9, cosTable[ent[7]] * ent[6], sinTable[ent[7]] * ent[6]);
	}

	private void updateBulletCurve(int[] ent) {
		// Slot 7 is a lane here, not a table index: 0 moves left, 1 left and up, 2 left and down,
		// in fixed steps.
		switch (ent[7]) {
			case 0:
				ent[0] -= 4;
				break;
			case 1:
				ent[0] -= 4;
				ent[1] -= 5;
				break;
			case 2:
				ent[0] -= 4;
				ent[1] += 5;
				break;

			default:
				break;
		}
	}

	private void moveBulletB(int[] ent) {
		moveTowardTarget(ent, 0, 1, 8, 9, cosTable[ent[7]] * ent[6], sinTable[ent[7]] * ent[6]);
	}

	private void moveBulletC(int[] ent) {
		moveTowardTarget(ent, 0, 1, 8, 9, cosTable[ent[7]] * ent[6], sinTable[ent[7]] * ent[6]);
	}

	private void spawnEnemyShot(int x, int y, int vel, int type) {
		int[] n = new int[15];
		n[0] = x;
		n[1] = y;
		n[4] = type;
		if (type == 9)
			n[5] = 2;
		else if (type == 14)
			n[5] = 4;
		else if (type == 21)
			n[5] = 3;
		else if (type == 26)
			n[5] = 3;
		n[6] = vel;
		n[14] = 0;

		// Aimed at the player's position at spawn time; it does not track the player afterwards.
		n[7] = getAngleSector(x, y, player[0], player[1]);

		enemyBullets.addElement(n);
	}

	private boolean updateSmallBullet(int[] ent) {
		// Two 6x6 frames alternate every tick.
		if (ent[14] == 0) {
			ent[10] = 48;
			ent[11] = 42;
			ent[2] = 6;
			ent[3] = 6;
			ent[12] = 2;
			ent[13] = 2;
		} else {
			ent[10] = 48;
			ent[11] = 49;
			ent[2] = 6;
			ent[3] = 6;
			ent[12] = 2;
			ent[13] = 2;
		}
		ent[14]++;
		if (ent[14] > 1)
			ent[14] = 0;

		moveTowardTarget(ent, 0, 1, 8, 9, cosTable[ent[7]] * ent[6], sinTable[ent[7]] * ent[6]);
		if ((ent[0] <= screenWidth + 10) && (ent[0] >= -10)
				&& (ent[1] <= screenHeight - 27 + 10) && (ent[1] >= 17))
			return false;
		return true;
	}

	private void drawEnemyBullets() {
		int n[];
		for (int i = 0; i < enemyBullets.size(); i++) {
			n = (int[]) enemyBullets.elementAt(i);

			// Types 1-5 and 8 share one 8x8 sheet frame centred on the position. The others use
			// the source rectangle and draw offset that their update method wrote into slots 2-3
			// and 10-13. Types 6 and 7 are not drawn.
			switch (n[4]) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 8:
					drawImageClipped(imgExplode, n[0] - 3, n[1] - 3, 80, 43, 8, 8, 0);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 21:
				case 22:
				case 26:
				case 27:
				case 28:
					drawImageClipped(imgExplode, n[0] - n[12], n[1] - n[13], n[10], n[11], n[2], n[3], 0);
					break;

				default:
					break;
			}
		}
	}

	private void updateEnemyBullets() {
		int n[];
		for (int i = 0; i < enemyBullets.size(); i++) {
			n = (int[]) enemyBullets.elementAt(i);

			switch (n[4]) {
				case 1:
					updateBulletLeft(n);
					break;
				case 2:
					moveBulletA(n);
					break;
				case 3:
					updateBulletCurve(n);
					break;
				case 4:
					moveBulletB(n);
					break;
				case 5:
				case 6:
				case 7:
				case 8:
					moveBulletC(n);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					updateSmallBullet(n);
					break;
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
					updateLargeBullet(n);
					break;
				case 21:
				case 22:
					updateMediumBullet(n);
					break;
				case 26:
				case 27:
				case 28:
					updateSpinningBullet(n);
					break;
			}

			// One shared bounds check removes anything more than 15 px beyond the sides or the
			// lower border, or above y 12. i is stepped back because removal shifts later elements
			// down.
			if (n[0] < -15 || n[0] > screenWidth + 15
					|| n[1] < 12 || n[1] > screenHeight - 27 + 15) {
				enemyBullets.removeElement(n);
				i--;
			}
		}
	}

	private void drawEnemies() {
		int n[];
		// Runs from paint. It draws regular enemies and bosses and also advances their animation
		// frames, so animation speed follows paints rather than ticks.
		for (int i = 0; i < enemies.size(); i++) {
			n = (int[]) enemies.elementAt(i);

			switch (n[4]) {
				case 1:
					if (n[9] < actionFrames[n[28]][n[27]].length - 1)
						n[9]++;
					else
						n[9] = 0;

					// These bodies come from the boss sheet; all others come from the plane sheet.
					switch (n[28]) {
						case 2:
						case 4:
						case 5:
						case 7:
						case 8:
						case 12:
						case 13:
						case 20:
							drawSpriteFrames(n[0], n[1], actionFrames[n[28]], n[27], n[9], imgBoss);
							break;
						default:
							drawSpriteFrames(n[0], n[1], actionFrames[n[28]], n[27], n[9], imgPlane);
					}
					// Bodies 9, 10, 11 and 19 show the overlay built by buildFlashFrames while
					// slot 29 is positive. A hit sets it to 1, so the overlay shows for one paint.
					if ((n[28] == 11) || (n[28] == 10) || (n[28] == 19)
							|| (n[28] == 9)) {
						if (n[29] > 0) {
							n[29]--;
							drawSpriteLayer(n[0], n[1], flashFrames, n[27], n[9], imgEnemyFlash);
						}
					}

					// A pending emission (slot 8) flashes a white ellipse at the frame's emitter
					// offset on even ticks.
					if (n[8] > 0 && frameCounter % 2 == 0) {
						int idx = actionFrames[n[28]][n[27]][n[9]].length;
						byte dx = actionFrames[n[28]][n[27]][n[9]][idx - 2];
						byte dy = actionFrames[n[28]][n[27]][n[9]][idx - 1];
						fillCircle(0xffffff, n[0] - dx, n[1] - dy, 8, 4, 0, 360);
					}
					break;

				case 5:
					if (n[8] < bossFrames[n[3]][n[14]].length - 1)
						n[8]++;
					else
						n[8] = 0;
					drawEffectFrames(n[0], n[1], bossFrames[n[3]], n[14], n[8], imgBoss);

					if (n[18] > 0) {
						n[18] = 0;
						drawQueuedSprites(n[0], n[1], n[3], n[14], n[8], imgBossFlash);
					}

					// Bar width scales current health against the starting health kept in the high
					// half of slot 16. Example: 30 of 120 gives 20 of 80 px.
					int hpWidth = n[2] * 80 / ((n[16] >> 16) & 0xFFFF);
					drawBossHealthBar((n[17] >> 16) & 0xFFFF, hpWidth);
					break;
			}
		}
	}

	private void updateEnemies() {
		int[] n;
		for (int i = 0; i < enemies.size(); i++) {
			n = (int[]) enemies.elementAt(i);

			// Classes 1-4, 6 and 7 run the regular script and class 5 the boss script. Each
			// returns true when it removed the entity, and i is stepped back so the next element
			// is not skipped.
			switch (n[4]) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
					if (updateEnemyScript(n))
						i--;
					break;
				case 5:
					if (updateBossScript(n))
						i--;
					break;
			}
		}
	}

	private void drawClosingStory() {
		fillRectColor(0x0E1043, 0, 0, screenWidth, screenHeight);

		if (imgUi != null) {
			drawImageClipped(imgUi, screenWidth / 2, 0, 0, 0, screenWidth / 2, screenHeight, 8192);
			drawImageClipped(imgUi, 0, 0, 0, 0, screenWidth / 2, screenHeight, 0);
		}

		int eachLineHeight = screen.getFont().getHeight();
		for (int i = 0; i < messages.length; i++) {
			drawColoredText(0xFFFFFF, messages[i], 10, 17 + i * (eachLineHeight + 3));
		}

		// Same line reveal as drawIntroStory, without the skip prompt; the cover stops 39 px above
		// the bottom.
		drawPixelRows(10, textY + eachLineHeight + 3, screenWidth - 20, screenHeight - 39 - (textY + eachLineHeight + 3), 0xFF000000, 15);

		if (fadeStep(1, 10, textY, screenWidth - 20, eachLineHeight + 3) < 1) {
			fadeLevel = 15;
			textY += eachLineHeight + 3;
		}
	}

	private void updateClosingStory() {
		if (imgUi == null) {
			imgUi = loadImage("mui.png");
		}

		// Once the closing lines have been revealed, the score is kept for the next screen and
		// state 9 hands over to showHighScores.
		if (textY > 108) {
			messages = null;
			textY = 17;
			savedScore = score;
			screenState = 9;
			redraw = true;
		}

		repaintFrame();
	}

	private int clampPowerLevel() {
		// Rounds power down to the threshold strictly below it: 100 gives 70, exactly 130 gives
		// 70, and exactly 30 gives 0. Used when a life is lost and when switching to another
		// secondary weapon.
		if (player[7] > 130)
			player[7] = 130;
		else if (player[7] > 70)
			player[7] = 70;
		else if (player[7] > 30)
			player[7] = 30;
		else
			player[7] = 0;

		return player[7];
	}

	private boolean isPowerThreshold(int margin) {
		// True when power lies in (T, T + margin] for T = 30, 70 or 130, that is, just after a
		// pickup of that size crossed T. Example with margin 2: power 71 or 72 is true, while 70
		// and 73 are false.
		if ((player[7] - margin > (30 - margin)) && (player[7] < (30 + margin + 1)))
			return true;
		if ((player[7] - margin > (70 - margin)) && (player[7] < (70 + margin + 1)))
			return true;
		if ((player[7] - margin > (130 - margin)) && (player[7] < (130 + margin + 1)))
			return true;
		return false;
	}

	private void drawEffects() {
		int[] p;
		for (int i = 0; i < effects.size(); i++) {
			p = (int[]) effects.elementAt(i);

			// Kind 1: small explosions whose frame follows the countdown in p[2]; frames 9 and 10
			// are red and white flash circles.
			switch (p[3]) {
				case 1:
					switch (p[2]) {
						case 1:
						case 2:
							drawImageClipped(imgExplode, p[0] - 13, p[1] - 5, 12, 31, 26, 10, 0);
							break;
						case 3:
						case 4:
							drawImageClipped(imgExplode, p[0] - 12, p[1] - 8, 24, 42, 23, 17, 0);
							break;
						case 5:
						case 6:
							drawImageClipped(imgExplode, p[0] - 12, p[1] - 8, 0, 44, 23, 17, 0);
							break;
						case 7:
						case 8:
							drawImageClipped(imgExplode, p[0] - 6, p[1] - 5, 0, 32, 12, 11, 0);
							break;
						case 9:
							fillCircle(0xff0000, p[0], p[1], 30, 30, 0, 360);
							break;
						case 10:
							fillCircle(0xffffff, p[0], p[1], 30, 30, 0, 360);
							break;
					}
					break;

				// Kind 3 is drawn at the player's current position instead of its own, so the
				// effect moves with the player.
				case 3:
					switch (p[2]) {
						case 1:
							drawImageClipped(imgPowerUp, player[0] - 30, player[1] - 19, 0, 2, 51, 43, 0);
							break;
						case 2:
							drawImageClipped(imgPowerUp, player[0] - 25, player[1] - 18, 52, 10, 49, 42, 0);
							break;
						case 3:
							drawImageClipped(imgPowerUp, player[0] - 20, player[1] - 15, 64, 54, 40, 29, 0);
							break;
						case 4:
							drawImageClipped(imgPowerUp, player[0] - 15, player[1] - 15, 33, 53, 30, 31, 0);
							break;
						case 5:
							drawImageClipped(imgPowerUp, player[0] - 17, player[1] - 16, 0, 46, 33, 37, 0);
							break;
						case 6:
							drawImageClipped(imgPowerUp, player[0] - 10, player[1] - 5, 79, 0, 20, 10, 0);
							break;
					}
					break;

				case 4:
					switch (p[2]) {
						case 1:
							drawImageClipped(imgExplode, p[0], p[1] - 1, 105, 68, 17, 3, 0);
							break;
						case 2:
							drawImageClipped(imgExplode, p[0], p[1] - 1, 105, 64, 17, 3, 0);
							break;
						case 3:
							drawImageClipped(imgExplode, p[0], p[1] - 1, 105, 61, 16, 2, 0);
							break;
					}
					break;

				// Kind 5 is a spawnWreckageAt fragment whose source, size and offset are written by
				// updateFragment.
				case 5:
					drawImageClipped(imgExplode, p[0] - p[9], p[1] - p[8], p[12], p[13], p[10], p[11], 0);
					break;

				case 6:
					switch (p[2]) {
						case 1:
							drawImageClipped(imgExplode, p[0] - 2, p[1] - 4, 105, 68, 17, 3, 0);
							break;
						case 2:
							drawImageClipped(imgExplode, p[0] - 4, p[1] - 4, 105, 64, 17, 3, 0);
							break;
						case 3:
							drawImageClipped(imgExplode, p[0] - 4, p[1] - 4, 105, 61, 16, 2, 0);
							break;
					}
					break;

				// Kind 7 is the large explosion: high countdown values are flash circles, lower
				// values explosion frames of shrinking size.
				case 7:
					switch (p[2]) {
						case 1:
						case 2:
							drawImageClipped(imgExplode, p[0] - 8, p[1] - 12, 102, 0, 16, 25, 0);
							break;
						case 3:
						case 4:
							drawImageClipped(imgExplode, p[0] - 11, p[1] - 15, 81, 0, 21, 29, 0);
							break;
						case 5:
						case 6:
							drawImageClipped(imgExplode, p[0] - 12, p[1] - 12, 55, 0, 25, 25, 0);
							break;
						case 7:
						case 8:
							drawImageClipped(imgExplode, p[0] - 12, p[1] - 12, 31, 0, 23, 25, 0);
							break;
						case 9:
						case 10:
							drawImageClipped(imgExplode, p[0] - 15, p[1] - 16, 0, 0, 30, 32, 0);
							break;
						case 11:
							fillCircle(0xff0000, p[0], p[1], 30, 30, 0, 360);
							break;
						case 12:
							fillCircle(0xffffff, p[0], p[1], 30, 30, 0, 360);
							break;
					}
					break;

				// Kind 8 is the bomb. With addEffect(x, y, 4, 8) the frames run: 4 a yellow
				// circle, 3 an orange circle, 2 a white screen, 1 a screen-sized red circle.
				case 8:
					switch (p[2]) {
						case 1:
							fillCircle(0xff0000, p[0], p[1], screenWidth, screenHeight, 0, 360);
							break;
						case 2:
							fillRectColor(0xffffff, 0, 0, screenWidth, screenHeight);
							break;
						case 3:
							fillCircle(0xFF6D0E, p[0], p[1], 80, 80, 0, 360);
							break;
						case 4:
							fillCircle(0xF9F400, p[0], p[1], 60, 60, 0, 360);
							break;
					}
					break;
			}
		}
	}

	private void drawFadeOut() {
		drawImageClipped(imgMenu, 0, 0, 0, 0, screenWidth, screenHeight, 0);

		if (fadeStep(0, 0, 0, screenWidth, screenHeight) > 14) {
			imgMenu = null;
			System.gc();
			fadeLevel = 15;
			screenState = 7;

			int h = screen.getFont().getHeight();
			for (int i = 0; i < introLines.length; i++) {
				drawColoredText(0xFFFFFF, introLines[i], 0, i * (h + 4));
			}
			drawPixelRows(0, 0, screenWidth, screenHeight, 0xFF000000, 15);
		}
	}

	private void spawnEmitterAt(int[] caster, int emissionType, int x, int y, int speed) {
		// Maps an emission code to a shot shape and projectile type. Codes 1-5 fire 1 to 5 shots
		// of types 9-13, and codes 7-11 fire 1 to 5 shots of types 14-18. Codes 12-15 and 21 pick
		// other types; codes not listed, such as 6, fire nothing.
		switch (emissionType) {
			case 1:
				spawnEnemyShot(x, y, speed, 9);
				break;
			case 2:
				spawnEnemyShotPair(x, y, speed, 10);
				break;
			case 3:
				spawnEnemyShotTriple(x, y, speed, 11);
				break;
			case 4:
				spawnEnemyShotQuad(x, y, speed, 12);
				break;
			case 5:
				spawnEnemyShotFive(x, y, speed, 13);
				break;
			case 7:
				spawnEnemyShot(x, y, speed, 14);
				break;
			case 8:
				spawnEnemyShotPair(x, y, speed, 15);
				break;
			case 9:
				spawnEnemyShotTriple(x, y, speed, 16);
				break;
			case 10:
				spawnEnemyShotQuad(x, y, speed, 17);
				break;
			case 11:
				spawnEnemyShotFive(x, y, speed, 18);
				break;
			case 12:
				spawnEnemyShotPair(x, y, speed, 22);
				break;
			case 13:
				spawnEnemyShot(x, y, speed, 26);
				break;
			case 14:
				spawnEnemyShotPair(x, y, speed, 27);
				break;
			case 15:
				spawnEnemyShotTriple(x, y, speed, 28);
				break;
			case 21:
				spawnEnemyShot(x, y, speed, 21);
				break;
		}
	}

	// Left soft key pauses the game and opens the continue dialog.
	private void handleMenuEnter() {
		// Acts only with no dialog or transition active (subState 0). Setting menuActive to false
		// stops drawGameFrame from drawing the world under the dialog.
		if (keyCode == -6 && subState == 0) {
			menuActive = false;
			subState = 1;
			keyCode = 0;
			gameAction = 0;
			redraw = true;
		}
	}

	private void handleMenuInput() {
		// Up, on key '2' or game action UP, wraps from the first entry to the last; down mirrors
		// it.
		if (keyCode == KEY_NUM2 || gameAction == UP) {
			redraw = true;
			if (--menuIndex < 0) {
				menuIndex = (byte) (menuItems.length - 1);
			}
		}

		if (keyCode == KEY_NUM8 || gameAction == DOWN) {
			redraw = true;
			if (++menuIndex > (byte) (menuItems.length - 1)) {
				menuIndex = 0;
			}
		}

		// Selects on key -6, '5' or game action FIRE.
		if (keyCode == -6 || keyCode == KEY_NUM5 || gameAction == FIRE) {
			switch (menuIndex) {
				// New run: the intro story (state 7, introLines) plays first, and checkStoryEnd
				// then leads into stage 1 through advanceStage, which raises stage from 0.
				case 0:
					maxHealth = 6;
					score = 0;
					keyCode = 0;
					gameAction = 0;
					stage = 0;
					deathHandled = false;
					messages = introLines;
					screenState = 7;
					break;

				case 1:
					showHighScores();
					redraw = true;
					bandY = -48;
					break;

				case 2:
					loadHelpText();
					break;

				case 3:
					// run() sees quit and leaves its loop.
					quit = true;
					break;

				default:
					break;
			}
		}

		// Keys are consumed on every call, so one press acts once.
		gameAction = 0;
		keyCode = 0;
	}

	private int fadeStep(int direction, int x, int y, int w, int h) {
		// Direction 0 darkens (level up) and any other value lightens. The new level is drawn and
		// returned, so callers can stop above 14 or below 1.
		if (direction == 0)
			fadeLevel++;
		else
			fadeLevel--;

		drawPixelRows(x, y, w, h, 0xFF000000, fadeLevel);
		return fadeLevel;
	}

	private void addScore(int entityClass, int body) {
		// Class 1 scores by body index; for example, body 12 gives 800 and unlisted bodies give
		// nothing. Class 5, the bosses, always gives 3000.
		switch (entityClass) {
			case 1:
				switch (body) {
					case 2:
					case 3:
					case 6:
					case 9:
						score += 100;
						break;
					case 4:
					case 5:
						score += 300;
						break;
					case 7:
					case 8:
						score += 200;
						break;
					case 10:
					case 11:
					case 19:
					case 20:
						score += 500;
						break;
					case 12:
					case 13:
						score += 800;
						break;
				}
				break;
			case 5:
				score += 3000;
				break;
		}
	}

	// Fills a rectangle with a translucent ARGB4444 color, one row at a time.
	private void drawPixelRows(int x, int y, int width, int height, int color, int alpha) {
		// Only the low 12 bits of color are kept, so 0xFF000000 draws black. Alpha 15 is opaque
		// and 0 invisible.
		short colors[] = new short[width];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = (short) ((alpha << 12) + (color & 0x000fff));
		}
		for (int j = 0; j < height; j++) {
			// One row per drawPixels call in the 4444 format, reusing the same row array for every
			// line.
			DirectUtils.getDirectGraphics(screen).drawPixels(colors, true, 0, width, x, j + y, width, 1, 0, 4444);
		}
	}

	public final void tick() {
		// Called once per 80 ms step from run().
		frameCounter++;
		switch (screenState) {
			case 1:
				break;
			case 2:
				updateTitle();
				break;
			case 3:
				updateMenuState();
				break;
			case 4:
				updateGame();
				break;
			case 5:
				advanceStage();
				break;
			case 6:
				repaintFrame();
				break;
			case 7:
				checkStoryEnd();
				repaintFrame();
				break;
			case 8:
				updateStageTitle();
				break;
			case 9:
				// The top list returns to the main menu, not to this state.
				showHighScores();
				screenState = 3;
				break;
			case 10:
				updateHelpScreen();
				break;
			case 11:
				updateClosingStory();
				break;
			case 12:
				updateGameOver();
				break;
			default:
				break;
		}
	}

	private void advanceStage() {
		// The first timeline entry fires 120 ticks into the stage.
		timelineTarget = 120;
		stage = (byte) (stage + 1);
		switch (stage) {
			case 1:
				loadLevelFile("level1.dat", 17);
				// The first boss event waits for the '#' value read from the level file.
				eventTarget = stageParam;
				stageParam = 0;
				break;
			case 2:
				loadLevelFile("level2.dat", 17);
				eventTarget = stageParam;
				stageParam = 0;
				break;
			case 3:
				loadLevelFile("level3.dat", 17);
				eventTarget = stageParam;
				stageParam = 0;
				break;
			case 4:
				loadLevelFile("level4.dat", 17);
				eventTarget = stageParam;
				stageParam = 0;
				break;
		}
		loadBossImages();
		// Opening transition per stage: stage 1 the vertical wipe, 2 the rotating circle, 3 the
		// tile grid, 4 the stripes. The world stays frozen while it runs.
		if (stage == 1)
			setTransition((byte) 2, (byte) 1, true);
		else if (stage == 2)
			setTransition((byte) 2, (byte) 3, true);
		else if (stage == 3)
			setTransition((byte) 2, (byte) 2, true);
		else if (stage == 4)
			setTransition((byte) 2, (byte) 4, true);

		// A new run gets 3 lives and a bare ship. After a cleared stage, finishStage saved
		// weapon, power and main gun level and put the health into maxHealth, so initPlayer
		// restores that health before maxHealth returns to 6.
		if (continueFlag == 0) {
			lives = 3;
			initPlayer(0, 1, 0, 0);
		} else {
			initPlayer(0, savedGunLevel, savedWeapon, savedPower);
			maxHealth = 6;
		}
		continueFlag = 0;
		screenState = 4;
	}

	// Level files are tag based: '#' stage parameter, '[' ... ']]]' enemy timeline, '{' ... '}}}' boss events.
	private void loadLevelFile(String fileName, int eventLimit) {
		InputStream stream = null;
		int switchValue = 0;
		int index = 0, begin = 1;
		int[] buffer = new int[eventLimit];
		int[] eventBuffer = new int[300];

		try {
			stream = getClass().getResourceAsStream("dat/" + fileName);
			DataInputStream dataStream = new DataInputStream(stream);

			// Each pass reads one byte. When no section is open (begin 1), a tag byte opens one
			// and its first value is read at once. The width depends on the tag: a single byte for
			// '!', '@' and '%', a big-endian int for '#', '[' and '{', and a short for '('.
			int value;
			while ((value = dataStream.read()) != -1) {
				if (value == 33 && begin == 1) {
					begin = 0;
					switchValue = 1;
					value = dataStream.read();
				} else if (value == 64 && begin == 1) {
					begin = 0;
					switchValue = 2;
					value = dataStream.read();
				} else if (value == 35 && begin == 1) {
					begin = 0;
					switchValue = 3;
					value = dataStream.readInt();
				} else if (value == 91 && begin == 1) {
					begin = 0;
					switchValue = 4;
					index = 0;
					value = dataStream.readInt();
				} else if (value == 37 && begin == 1) {
					switchValue = 5;
					begin = 0;
					value = dataStream.read();
				} else if (value == 123 && begin == 1) {
					switchValue = 6;
					begin = 0;
					index = 0;
					value = dataStream.readInt();
				} else if (value == 40 && begin == 1) {
					switchValue = 7;
					begin = 0;
					index = 0;
					value = dataStream.readShort();
				}

				switch (switchValue) {
					case 3:
						stageParam = value;
						switchValue = 0;
						begin = 1;
						break;

					// Timeline section: ints are collected into groups of eventLimit (17), and
					// each full group becomes one timeline entry, until an int whose three low
					// bytes are all ']'.
					case 4:
						while ((value & 16711680) >> 16 != 93 || (value & 255) != 93
								|| (value & 65280) >> 8 != 93) {
							if (index < eventLimit) {
								buffer[index] = value;
								++index;
							}

							if (index == eventLimit) {
								int[] timelineEntry = new int[17];
								for (int i = 0; i < 17; i++) {
									timelineEntry[i] = buffer[i];
								}

								timeline.addElement(timelineEntry);
								index = 0;
							}

							value = dataStream.readInt();
						}

						switchValue = 0;
						begin = 1;
						break;

					case 5:
						switchValue = 0;
						begin = 1;
						break;

					// Event section: ints accumulate until -999, which closes one variable-length
					// event of up to 300 ints. An int whose three low bytes are all '}' ends the
					// section.
					case 6:
						while ((value & 16711680) >> 16 != 125 || (value & 255) != 125
								|| (value & 65280) >> 8 != 125) {
							if (value == -999) {
								int[] eventEntry = new int[index];
								for (int i = 0; i < eventEntry.length; i++) {
									eventEntry[i] = eventBuffer[i];
								}
								events.addElement(eventEntry);
								index = 0;
							} else {
								eventBuffer[index] = value;
								++index;
							}
							value = dataStream.readInt();
						}
						switchValue = 0;
						begin = 1;
						break;
				}
			}

			// Any exception, including end of stream inside a section, is swallowed, and the
			// entries added so far remain.
			stream.close();
		} catch (Exception e) {
		}
	}

	private void updateTimeline() {
		// timelineWait counts ticks since the last entry. When it reaches timelineTarget, the
		// first entry is processed and its int 0 becomes the wait before the next one; only class
		// 1 entries spawn anything.
		if (timelineWait - timelineTarget == 0 && timeline.size() > 0) {
			int[] n = (int[]) timeline.firstElement();

			switch (n[1]) {
				case 1:
					spawnEnemyFromTimeline(n);
					break;
			}

			timelineTarget = n[0];
			timelineWait = 0;
			timeline.removeElementAt(0);
		}

		timelineWait++;

		// Events run on their own clock. Class 5 spawns a boss, and boss indexes 2, 3, 5 and 6
		// also start the 30-tick alert.
		if (eventTimer - eventTarget == 0 && events.size() > 0) {
			int[] n = (int[]) events.firstElement();
			eventTarget = n[0];
			eventTimer = 0;

			switch (n[1]) {
				case 5:
					spawnBossFromTimeline(n);
					if (n[2] == 2 || n[2] == 3 || n[2] == 5 || n[2] == 6)
						warningTimer = 30;
					break;
			}

			events.removeElementAt(0);
		}

		eventTimer++;

		// Once both scripts are used up and no enemy or boss remains, state 6 starts the
		// stage-clear sequence in updatePlayerState. continueFlag and state 7 keep it from
		// starting again.
		if (continueFlag == 0 && timeline.size() == 0 && enemies.size() == 0
				&& events.size() == 0
				&& player[4] != 7)
			player[4] = 6;
	}

	// Positions are kept in thousandths in the (fxIndex, fyIndex) slots for sub-pixel movement.
	private void moveTowardTarget(int[] n, int xIndex, int yIndex,
			int fxIndex, int fyIndex,
			int dx, int dy) {
		int cx = n[xIndex];
		int cy = n[yIndex];
		// If the integer position was changed elsewhere so that it differs from the fixed-point
		// one by more than a pixel, the fixed-point value is resynchronised before stepping.
		// Example: a new entity at (100, 50) with zeros in its fixed slots resyncs to (100000,
		// 50000); direction 4 at speed 2 then adds 1414 to both, giving (101, 51).
		int approachX = Math.abs(n[fxIndex] - cx * 1000);
		int approachY = Math.abs(n[fyIndex] - cy * 1000);

		if (approachX > 1000 || approachY > 1000) {
			n[fxIndex] = cx * 1000;
			n[fyIndex] = cy * 1000;
		}
		n[fxIndex] += dx;
		n[fyIndex] += dy;
		n[xIndex] = n[fxIndex] / 1000;
		n[yIndex] = n[fyIndex] / 1000;
	}

	private void drawHelpPage() {
		fillRectColor(0x000000, 0, 0, screenWidth, screenHeight);
		drawColoredText(0xFFFFFF, "返回", screenWidth - screen.getFont().stringWidth("返回") - 2,
				screenHeight - screen.getFont().getHeight() - 2);
		// Lines of the current page at 14 px spacing. The footer shows the page number, page count
		// and a paging hint.
		for (int i = 0; i < helpPages[helpPage].length; i++) {
			drawColoredText(0xFFFFFF, helpPages[helpPage][i], 3, 5 + i * 14);
		}
		drawColoredText(0xFFFFFF, (helpPage + 1) + "/" + helpPages.length + "  按上下翻页",
				2, screenHeight - screen.getFont().getHeight() - 2);
	}

	private void loadHelpText() {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/help.bin"));
			// help.bin holds a page-count byte, then for each page a line-count byte and that many
			// readUTF strings. On a read error, helpPages may stay null or partly filled while the
			// help state is still entered.
			helpPages = new String[dis.read()][];

			for (int i = 0; i < helpPages.length; i++) {
				helpPages[i] = new String[dis.read()];

				for (int j = 0; j < helpPages[i].length; j++) {
					helpPages[i][j] = dis.readUTF();
				}
			}
			dis.close();
		} catch (Exception e) {
		}
		helpPage = 0;
		screenState = 10;
		redraw = true;
	}

	private void updateHelpScreen() {
		// Up and down wrap through the pages. Key -7 drops the pages and returns to the main menu.
		if (this.gameAction == UP || this.keyCode == KEY_NUM2) {
			--this.helpPage;
			if (this.helpPage < 0)
				this.helpPage = this.helpPages.length - 1;
			this.redraw = true;
		} else if (this.gameAction == DOWN || this.keyCode == KEY_NUM8) {
			++this.helpPage;
			if (this.helpPage > this.helpPages.length - 1)
				this.helpPage = 0;
			this.redraw = true;
		} else if (this.keyCode == -7) {
			this.helpPages = null;
			this.screenState = 3;
			this.redraw = true;
		}

		// Repaints only after a change and then consumes the key, so an idle help screen draws
		// nothing.
		if (redraw) {
			repaintFrame();
			redraw = false;
			gameAction = 0;
			keyCode = 0;
		}
	}

	private void setHealthFlash(byte healthBar, byte flashTicks) {
		// If the hit took health below zero, only the part that was left is flashed. Example:
		// health 1 hit for 2 becomes -1, so the flash is 1 unit.
		if (player[2] < 0)
			this.healthFlash = (byte) (player[2] + healthBar);
		else
			this.healthFlash = healthBar;
		this.healthFlashTicks = flashTicks;
	}

	private void spawnEnemyFromTimeline(int[] a) {
		// Regular enemy layout: 0-1 position, 4 class, 5 health, 6 script phase, 7 speed, 8
		// pending emission code, 9 animation frame, 10-11 fixed-point position, 12 direction, 13
		// emission speed, 15 ticks left in the step, 16-23 script words, 27 action, 28 body, 29
		// overlay ticks.
		int b[] = new int[30];
		// Timeline entry: 0 wait before the next entry, 1 class, 2 health, 3 body, 6-7 start
		// position, 9-16 eight movement script words.
		b[0] = a[6];
		b[1] = a[7];
		b[4] = a[1];
		b[5] = a[2];
		b[12] = 0;
		b[7] = 0;
		b[6] = 0;
		b[10] = 0;
		b[11] = 0;
		b[9] = 0;
		b[28] = a[3];
		b[13] = 0;
		b[8] = 0;
		// Index of the first movement script entry (slots 16..23).
		b[14] = 16;
		b[15] = 0;
		// Slot 24 stays 0 and serves as the terminator after the eighth script word.
		b[24] = 0;
		b[25] = 0;
		b[26] = 0;

		b[16] = a[9];
		b[17] = a[10];
		b[18] = a[11];
		b[19] = a[12];
		b[20] = a[13];
		b[21] = a[14];
		b[22] = a[15];
		b[23] = a[16];
		b[29] = 0;

		enemies.addElement(b);
	}

	private void spawnBossFromTimeline(int[] n) {
		// Event layout: 0 wait before the next event, 1 class, 2 boss index, 3 health, 4-5
		// position, 6 loop-back step, 7 loop count, 8 onward script ints. The script ints are
		// copied to slots 19 onward, so the array grows with the script.
		int size = 19 + (n.length - 8);
		int[] bossEntity = new int[size];
		bossEntity[4] = 5;
		bossEntity[0] = n[4];
		bossEntity[1] = n[5];
		bossEntity[4] = n[1];
		bossEntity[3] = n[2];
		bossEntity[2] = n[3];

		bossEntity[13] = 0;
		bossEntity[5] = 0;
		bossEntity[6] = 0;
		bossEntity[7] = 0;
		bossEntity[8] = 0;
		bossEntity[14] = 0;
		// Slot 17 packs the loop-back step (low half) with a new serial (high half) that picks the
		// health bar row. Slot 16 packs the loop count with the starting health used to scale the
		// bar.
		bossEntity[17] |= n[6];
		spawnSerial++;
		bossEntity[17] |= (spawnSerial << 16) & 0xffff0000;
		bossEntity[16] |= n[7];
		bossEntity[16] |= (bossEntity[2] << 16) & 0xffff0000;
		// Slot 10 is the index of the current script word, starting at the first copied one.
		bossEntity[10] = 19;
		int len = bossEntity.length;
		for (int i = bossEntity[10]; i < len; i++) {
			bossEntity[i] = n[i - 11];
		}
		enemies.addElement(bossEntity);
	}

	private void fireMainGun(int gunLevel) {
		// Levels 1, 2 and 3 each fire two kind-1 shots above and below the player, at 12 px per
		// tick, with damage 1, 2 and 3. The spacing is 2 px at level 1 and 4 px above it; other
		// levels fire nothing.
		switch (gunLevel) {
			case 1:
				for (int i = 0; i < 2; i++) {
					int[] b = new int[11];

					b[2] = 10;
					b[3] = 2;

					b[0] = player[0]
							+ 10;

					if (i == 0)
						b[1] = player[1]
								- b[3] / 2 - 2;
					else
						b[1] = player[1]
								- b[3] / 2 + 2;

					b[6] = 1;

					b[4] = 79;
					b[5] = 36;
					b[7] = 1;
					b[8] = 12;
					b[9] = 0;
					b[10] = 0;

					playerBullets.addElement(b);
				}
				break;
			case 2:
				for (int i = 0; i < 2; i++) {
					int[] b = new int[11];

					b[2] = 11;
					b[3] = 3;

					b[0] = player[0]
							+ 10;
					if (i == 0)
						b[1] = player[1]
								- b[3] / 2 - 4;
					else
						b[1] = player[1]
								- b[3] / 2 + 4;

					b[6] = 2;

					b[4] = 79;
					b[5] = 32;
					b[7] = 1;
					b[8] = 12;
					playerBullets.addElement(b);
				}
				break;

			case 3:
				for (int i = 0; i < 2; i++) {
					int[] b = new int[11];

					b[2] = 14;
					b[3] = 4;

					b[0] = player[0]
							+ 10;

					if (i == 0)
						b[1] = player[1]
								- b[3] / 2 - 4;
					else
						b[1] = player[1]
								- b[3] / 2 + 4;

					b[6] = 3;

					b[4] = 91;
					b[5] = 32;
					b[7] = 1;
					b[8] = 12;
					playerBullets.addElement(b);
				}
				break;
		}
	}

	private boolean rectsOverlap(int x1, int y1, int x2, int y2, int w1, int h1, int w2, int h2) {
		// The arguments give both positions first, then both sizes. Touching edges count as
		// overlap: a rectangle at x 0 with width 10 overlaps one at x 10.
		return (!(((x1 + w1) < x2) || ((y1 + h1) < y2) || ((x2 + w2) < x1) || ((y2 + h2) < y1)));
	}

	public final void keyPressed(int key) {
		// Records the key for the next tick. Game actions follow MIDP getGameAction: 1 up, 6 down,
		// 2 left, 5 right, 8 fire.
		keyHeld = true;
		keyCode = key;
		gameAction = getGameAction(key);

		switch (screenState) {
			case 3:
				return;

			// During play the soft key is handled at once and opens the continue dialog.
			case 4:
				handleMenuEnter();
				break;

			default:
				break;
		}
	}

	public final void keyReleased(int key) {
		// Only clears keyHeld; keyCode is cleared by whichever update consumes it.
		keyHeld = false;
	}

	public final void keyRepeated(int key) {
	}

	private void loadBossImages() {
		// Each stage loads its own boss sheet and overlay sheet, replacing the previous stage's.
		switch (stage) {
			case 1:
				imgBoss = loadImage("boss01.png");
				imgBossFlash = loadImage("bossw01.png");
				break;
			case 2:
				imgBoss = loadImage("boss02.png");
				imgBossFlash = loadImage("bossw02.png");
				break;
			case 3:
				imgBoss = loadImage("boss03.png");
				imgBossFlash = loadImage("bossw03.png");
				break;
			case 4:
				imgBoss = loadImage("boss04.png");
				imgBossFlash = loadImage("bossw04.png");
				break;
		}
	}

	private Image loadImage(String name) {
		Image res = null;
		try {
			// createImage either returns an image or throws, so the loop runs once. On failure a
			// debug line is printed and null is returned.
			while (res == null) {
				res = Image.createImage("/img/" + name);
			}
			return res;
		} catch (Exception e) {
			System.out.println("aaa");
		}
		return res;
	}

	private byte[][][][] loadFrameBank(String fileName, int type) {
		InputStream is = null;
		int size = 0;

		try {
			is = getClass().getResourceAsStream("/bin/" + fileName);
			// Only the first byte, the entry count, is read here; each loader opens the resource
			// again and seeks to its own entry.
			size = is.read();
			is.close();
		} catch (Exception e) {
		}
		byte[][][][] bin = new byte[size][][][];

		// Type 0 reads action frames; any other value reads boss frames.
		if (type == 0) {
			for (int i = 0; i < size; i++) {
				bin[i] = loadActionFrames(i);
			}
			return bin;
		}

		for (int j = 0; j < size; j++) {
			bin[j] = loadBossFrames(j);
		}

		return bin;
	}

	private void drawTitle() {
		int y = 0;
		int x = (screenWidth - imgMenu.getWidth()) >> 1;
		fillRectColor(0, 0, 0, screenWidth, screenHeight);
		// Title screen: the colored band behind the title image cycles through five shades, one
		// per tick.
		int shade = frameCounter % 5;
		if (imgMenu != null) {
			y = (screenHeight - imgMenu.getHeight()) >> 1;
		}
		switch (shade) {
			case 0:
				fillRectColor(0x35827C, x, y + 19, 123, 38);
				break;
			case 1:
				fillRectColor(0x307570, x, y + 19, 123, 38);
				break;
			case 2:
				fillRectColor(0x42A39B, x, y + 19, 123, 38);
				break;
			case 3:
				fillRectColor(0x52CCC2, x, y + 19, 123, 38);
				break;
			case 4:
				fillRectColor(0x66FFF4, x, y + 19, 123, 38);
				break;
		}
		if (imgMenu != null) {
			drawImageClipped(imgMenu, x, y, 0, 0, screenWidth, screenHeight, 0);
		}
		// The prompt is hidden on every tenth tick.
		if (frameCounter % 10 != 0) {
			int pressKeyTextWidth = screen.getFont().stringWidth(pressKeyText);
			int x1 = (screenWidth - pressKeyTextWidth) >> 1;
			drawColoredText(0xFFFFFF, pressKeyText, x1, 160);
		}
		drawColoredText(0xFFFFFF, "2005 SAMPLE CO.",
				(screenWidth - screen.getFont().stringWidth("2005 SAMPLE CO.")) >> 1,
				screenHeight - screen.getFont().getHeight() - 2);
	}

	private void loadAllFrames() {
		actionFrames = loadFrameBank("action.bin", 0);
		bossFrames = loadFrameBank("boss.bin", 1);
	}

	// Builds the hit-flash overlay frames for an enemy from its action frames.
	private void buildFlashFrames(int bodyType, int action) {
		// Copies each segment's clip and replaces its image offset with flashOffsets plus the
		// clip offset. Every segment therefore shows imgEnemyFlash from that same source point, cut
		// to the enemy's own segment shapes; the 4 trailing bytes are dropped.
		flashFrames = new byte[actionFrames[bodyType][action].length][];
		int flashType = 0;

		// Bodies 10, 11 and 19 pick overlay types 1, 0 and 2; any other body uses 0.
		switch (bodyType) {
			case 10:
				flashType = 1;
				break;
			case 11:
				flashType = 0;
				break;
			case 19:
				flashType = 2;
				break;
		}
		for (int i = 0; i < flashFrames.length; i++) {
			flashFrames[i] = new byte[actionFrames[bodyType][action][i].length - 4];
			for (int n = 0; n < flashFrames[i].length / 6; n++) {
				flashFrames[i][n * 6 + 0] = actionFrames[bodyType][action][i][n * 6 + 0];
				flashFrames[i][n * 6 + 1] = actionFrames[bodyType][action][i][n * 6 + 1];
				flashFrames[i][n * 6 + 2] = actionFrames[bodyType][action][i][n * 6 + 2];
				flashFrames[i][n * 6 + 3] = actionFrames[bodyType][action][i][n * 6 + 3];
				flashFrames[i][n * 6 + 4] = (byte) (flashOffsets[flashType][0] + actionFrames[bodyType][action][i][n * 6 + 0]);
				flashFrames[i][n * 6 + 5] = (byte) (flashOffsets[flashType][1] + actionFrames[bodyType][action][i][n * 6 + 1]);
			}
		}
	}

	private void updateTitle() {
		if (!timerStarted) {
			// Starts the play clock that saveScore reads.
			startTimeMillis = System.currentTimeMillis();
			timerStarted = true;
		}
		if (imgMenu == null) {
			imgMenu = loadImage("menu.png");
		}

		// The first key loads all frame data and images before the main menu appears.
		if (keyCode != 0 || gameAction != 0) {
			screenState = 3;
			redraw = true;
			loadAllFrames();
			if (imgUi == null) {
				imgUi = loadImage("mui.png");
			}
			if (imgArrow == null) {
				imgArrow = loadImage("arrow.png");
			}
			loadImages();
			gameAction = 0;
			keyCode = 0;
		}

		repaintFrame();
	}

	private void loadImages() {
		// Each image is loaded only while still null, so repeated calls load nothing new.
		if (imgPlane == null) {
			imgPlane = loadImage("plane.png");
		}
		if (imgEnemyFlash == null) {
			imgEnemyFlash = loadImage("genw.png");
		}
		if (imgExplode == null) {
			imgExplode = loadImage("explode.png");
		}
		if (imgHud == null) {
			imgHud = loadImage("ui.png");
		}
		if (imgHud1 == null) {
			imgHud1 = loadImage("ui01.png");
		}
		if (imgHud2 == null) {
			imgHud2 = loadImage("ui02.png");
		}
		if (imgHud3 == null) {
			imgHud3 = loadImage("ui03.png");
		}
		if (imgFire == null) {
			imgFire = loadImage("fire.png");
		}
		if (imgPowerUp == null) {
			imgPowerUp = loadImage("7.png");
		}
		if (imgPopup == null) {
			imgPopup = loadImage("pop.png");
		}
		if (imgPlayerShow == null) {
			imgPlayerShow = loadImage("p_show.png");
		}
		if (imgCloud == null) {
			imgCloud = loadImage("302.png");
		}
		if (imgStage3Objects == null) {
			imgStage3Objects = loadImage("303.png");
		}
		if (imgBack1 == null) {
			imgBack1 = loadImage("back01.png");
		}
		if (imgBack2 == null) {
			imgBack2 = loadImage("back02.png");
		}
		if (imgBack3 == null) {
			imgBack3 = loadImage("back03.png");
		}
		if (imgBack4 == null) {
			imgBack4 = loadImage("back04.png");
		}
		if (imgHill == null) {
			imgHill = loadImage("hill.png");
		}
		if (imgStripTop == null) {
			imgStripTop = loadImage("202.png");
		}
		if (imgStripMid == null) {
			imgStripMid = loadImage("203.png");
		}
		if (imgStripLow == null) {
			imgStripLow = loadImage("204.png");
		}
		if (imgGameOver == null) {
			imgGameOver = loadImage("over.png");
		}
	}

	private void updateGame() {
		// The world updates while no dialog or transition is up, and also during a closing
		// transition (transitionIn false), so play goes on underneath it. The continue dialog and
		// the opening transition freeze it.
		if (subState == 0 || !transitionIn) {
			if (lives > 0) {
				updatePlayerState();
				// Once health falls below 1, the respawn sequence runs and auto-fire stops.
				if (player[2] < 1) {
					updatePlayerRespawn();
					autoFire = false;
				}
			}
			// Order matters: shots move, scripts spawn and move enemies, and collisions use the
			// new positions before the frame is painted.
			updatePlayerBullets();
			updateTimeline();
			updateEnemies();
			updateEnemyBullets();
			checkCollisions();
			updateEffects();
			updateItems();
			updatePowerBars();
			repaintFrame();
		}
		if (subState != 0) {
			switch (subState) {
				case 1:
					updateContinueMenu();
					break;
				case 2:
					updateTransition();
					break;
			}
		}
		if (actionPending) {
			gameAction = 0;
			keyCode = 0;
			actionPending = false;
		}
	}

	private void drawMenu() {
		// Nothing is drawn until both menu images are loaded.
		if (imgUi == null || imgArrow == null)
			return;

		fillRectColor(0x0E1043, 0, 0, screenWidth, screenHeight);

		// A band of six nested rectangles, brighter toward the centre, sweeps down the screen.
		fillRectColor(0x286B, 6, bandY, 165, 48);
		fillRectColor(0x3790, 8, bandY + 6, 161, 36);
		fillRectColor(0x70B6, 11, bandY + 16, 155, 18);
		fillRectColor(0xA6FB, 14, bandY + 17, 151, 14);
		fillRectColor(0x43F2FF, 16, bandY + 20, 147, 10);
		fillRectColor(0xFFFFFF, 17, bandY + 21, 143, 6);
		bandY += 4;
		if (bandY > screenHeight)
			bandY = -48;

		if (imgUi != null) {
			drawImageClipped(imgUi, screenWidth / 2, 0, 0, 0, screenWidth / 2, screenHeight, 8192);
			drawImageClipped(imgUi, 0, 0, 0, 0, screenWidth / 2, screenHeight, 0);
		}

		int h = screen.getFont().getHeight();
		for (int i = 0; i < menuItems.length; i++) {
			int itemWidth = screen.getFont().stringWidth(menuItems[i]);
			int x = (screenWidth - itemWidth) >> 1;

			int color = (i == menuIndex) ? 0xFFFC00 : 0xFFFFFF;

			// Items start at y 53 with the font height plus 7 between them; the arrow uses the
			// same spacing one pixel lower.
			drawColoredText(color, menuItems[i], x, 26 + (h + 7) * i + 27);
		}

		drawColoredText(0xFFFFFF, "确定", 4, 190);

		if (imgArrow != null) {
			// The arrow shifts one pixel left on every third tick.
			int shift = 1;
			if (frameCounter % 3 == 0)
				shift = -1;
			drawImageClipped(imgArrow,
					36 - imgArrow.getWidth() + shift,
					27 + (h + 7) * menuIndex + 27,
					0, 0, imgArrow.getWidth(),
					imgArrow.getHeight(),
					0);
		}
	}

	private void updateMenuState() {
		if (imgUi == null) {
			imgUi = loadImage("mui.png");
		}
		if (imgArrow == null) {
			imgArrow = loadImage("arrow.png");
		}
		handleMenuInput();
		if (imgUi != null && imgArrow != null)
			repaintFrame();
	}

	// Runs the scripted movement of a regular enemy; ent[14] indexes the current script entry.
	private boolean updateEnemyScript(int[] ent) {
		// Phase 0 loads the first step; phase 1 moves, fires and advances through the steps.
		switch (ent[6]) {
			case 0:
				// Script words are decimal: ticks (2 digits), emission speed, action, direction (2
				// digits), speed (2 digits), emission code. Example: 304051220 means 20 ticks,
				// emission speed 2, action 1, direction 5, speed 4, emission code 3.
				ent[15] = getScriptField(ent[ent[14]], 0);
				ent[27] = getScriptField(ent[ent[14]], 2);
				ent[9] = 0;

				ent[12] = getScriptField(ent[ent[14]], 3);
				// Direction 32 aims at the player once, when the step starts.
				if (ent[12] == 32) {
					ent[12] = getAngleSector(ent[0], ent[1], player[0], player[1]);
					ent[7] = getScriptField(ent[ent[14]], 4);
				}
				ent[8] = getScriptField(ent[ent[14]], 5);
				ent[6] = 1;
				break;

			case 1:
				switch (ent[12]) {
					case 32:
						ent[7] = getScriptField(ent[ent[14]], 4);
						moveTowardTarget(
								ent,
								0,
								1,
								10, 11,
								cosTable[ent[12]] * ent[7],
								sinTable[ent[12]] * ent[7]);
						break;
					// Direction 33 re-aims at the player on every tick.
					case 33:
						ent[7] = getScriptField(ent[ent[14]], 4);
						ent[12] = getAngleSector(ent[0], ent[1], player[0], player[1]);

						moveTowardTarget(
								ent,
								0,
								1,
								10, 11,
								cosTable[ent[12]] * ent[7],
								sinTable[ent[12]] * ent[7]);
						break;
					default:
						ent[7] = getScriptField(ent[ent[14]], 4);
						moveTowardTarget(
								ent, 0, 1,
								10, 11,
								cosTable[ent[12]] * ent[7], sinTable[ent[12]] * ent[7]);
						break;
				}

				// A pending emission fires once at the frame's emitter offset and is then cleared.
				if (ent[8] > 0) {
					int idx = actionFrames[ent[28]][ent[27]][ent[9]].length;
					byte dx = actionFrames[ent[28]][ent[27]][ent[9]][idx - 2];
					byte dy = actionFrames[ent[28]][ent[27]][ent[9]][idx - 1];

					ent[13] = getScriptField(ent[ent[14]], 1);
					spawnEmitterAt(ent, ent[8], ent[0] - dx, ent[1] - dy, ent[13]);
					ent[8] = 0;
				}
				ent[15]--;
				if (ent[15] <= 0) {
					ent[14]++;
					ent[15] = getScriptField(ent[ent[14]], 0);

					ent[13] = getScriptField(ent[ent[14]], 1);
					ent[12] = getScriptField(ent[ent[14]], 3);

					ent[27] = getScriptField(ent[ent[14]], 2);
					ent[9] = 0;

					if (ent[12] == 32) {
						ent[12] = getAngleSector(ent[0], ent[1], player[0], player[1]);
						ent[7] = getScriptField(ent[ent[14]], 4);
					}
					ent[8] = getScriptField(ent[ent[14]], 5);
					ent[6] = 1;
					// A zero word ends the script and removes the enemy.
					if (ent[ent[14]] == 0) {
						enemies.removeElement(ent);
						return true;
					}
				}
				break;
		}
		// At zero health: score, an explosion, wreckage for bodies above 9, and drops by body.
		// Bodies 10 and 11 also drop a weapon or main-gun item.
		if (ent[5] <= 0) {
			addScore(ent[4], ent[28]);
			addEffect(ent[0], ent[1], 10, 1);
			if (ent[28] > 9)
				spawnWreckageAt(ent[0], ent[1]);
			switch (ent[28]) {
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					spawnDrops(ent[0], ent[1], 16, 1);
					break;
				case 10:
					spawnDrops(ent[0], ent[1], 15, 1);
					spawnDrops(ent[0] + 5, ent[1], 17, 1);
					spawnDrops(ent[0], ent[1], 16, 2);
					break;

				case 11:
					spawnDrops(ent[0], ent[1], 14, 1);
					spawnDrops(ent[0] + 5, ent[1], 17, 1);
					spawnDrops(ent[0], ent[1], 16, 2);
					break;

				case 12:
				case 13:
				case 19:
					spawnDrops(ent[0] + 5, ent[1], 17, 1);
					spawnDrops(ent[0], ent[1], 16, 2);
					break;
			}

			enemies.removeElement(ent);
			return true;
		}
		return false;
	}

	// Runs a boss: script entries are packed ints starting at ent[19], two ints per step.
	private boolean updateBossScript(int[] ent) {
		// Step word bits: 0-6 ticks, 7-12 direction, 13-16 speed, 17-19 action, 20-27
		// emitting-part mask; the next int holds the weapons packed for fireWeaponPattern.
		// Example: 40 | 16<<7 | 2<<13 | 1<<17 | 3<<20 moves left at speed 2 for 40 ticks with
		// parts 0 and 1 firing.
		switch (ent[7]) {
			case 0:
				ent[13] = ent[ent[10]] & 0x7f;
				ent[6] = (ent[ent[10]] >>> 7) & 0x3f;
				ent[5] = (ent[ent[10]] >>> 13) & 0x0f;
				ent[14] = ent[ent[10]] >>> 17 & 0x07;
				ent[8] = 0;
				ent[9] = ((ent[ent[10]]) >>> 20) & 0xff;
				ent[15] = ent[ent[10] + 1];
				if (ent[6] == 32) {
					ent[6] = getAngleSector(ent[0], ent[1], player[0], player[1]);
				}
				ent[7] = 1;
				break;

			case 1:
				switch (ent[12]) {
					case 32:
						break;
					default:
						moveTowardTarget(
								ent,
								0,
								1,
								11, 12,
								cosTable[ent[6]] * ent[5],
								sinTable[ent[6]] * ent[5]);
						break;
				}
				if (ent[9] != 0) {
					ent[9] = fireWeaponPattern(ent);
				}
				ent[13]--;
				// Each step is two ints, so the index moves by 2.
				if (ent[13] < 1) {
					ent[10] += 2;
					// When the index reaches three slots before the end and loops remain, it jumps
					// back to step s (slot 17 + 2s) and the count in slot 16 drops by one.
					// Example: s = 2 returns to slot 21.
					if ((ent[10] == ent.length - 3) && ((ent[17] & 0xffff) > 0)
							&& ((ent[16] & 0xffff) > 0)) {
						ent[10] = 18 + ((ent[17] & 0xffff) << 1) - 1;
						int i = ent[16] & 0x0000ffff;
						ent[16] &= 0xffff0000;
						ent[16] |= (i - 1);
					}
					// A zero word ends the script and removes the boss, freeing its bar row.
					if (ent[ent[10]] == 0) {
						updateSpawnSerial(ent);
						enemies.removeElement(ent);
						return true;
					}
					ent[13] = ent[ent[10]] & 0x7f;
					ent[6] = (ent[ent[10]] >>> 7) & 0x3f;
					ent[5] = (ent[ent[10]] >>> 13) & 0x0f;
					ent[14] = ent[ent[10]] >>> 17 & 0x07;
					ent[8] = 0;
					ent[9] = ((ent[ent[10]]) >>> 20) & 0xff;
					ent[15] = ent[ent[10] + 1];
					// Direction 32 aims at the player when the step begins.
					if (ent[6] == 32) {
						ent[6] = getAngleSector(ent[0], ent[1], player[0], player[1]);
					}
				}
				// At zero health the boss stops firing and enters its death sequence; slot 9 then
				// counts the sequence's ticks.
				if (ent[2] < 1) {
					ent[7] = 2;
					ent[9] = 0;
					addScore(ent[4], ent[3]);
				}
				break;

			case 2:
				// Death sequence: an explosion every 3 ticks around the body, drops on the earlier
				// ones, wreckage at the start and end, and removal after 43 ticks.
				if (ent[9] == 0) {
					addEffect(ent[0], ent[1], 12, 7);
					spawnWreckageAt(ent[0], ent[1]);
					spawnDrops(ent[0], ent[1], 16, 1);
				} else if (ent[9] == 3) {
					addEffect(ent[0] - 15, ent[1] + 5, 10, 7);
					spawnDrops(ent[0] - 15, ent[1] + 5, 16, 1);
				} else if (ent[9] == 6) {
					addEffect(ent[0] + 3, ent[1] + 3, 10, 1);
					spawnDrops(ent[0] + 3, ent[1] + 3, 16, 1);
				} else if (ent[9] == 9) {
					addEffect(ent[0] - 10, ent[1] + 10, 10, 7);
					spawnDrops(ent[0] - 10, ent[1] + 10, 16, 1);
				} else if (ent[9] == 12) {
					addEffect(ent[0] + 16, ent[1] - 16, 10, 7);
					spawnDrops(ent[0] + 16, ent[1] - 16, 17, 1);
				} else if (ent[9] == 15) {
					addEffect(ent[0] - 7, ent[1] - 7, 10, 1);
					spawnDrops(ent[0] - 7, ent[1] - 7, 17, 1);
				} else if (ent[9] == 18) {
					addEffect(ent[0] - 2, ent[1] - 5, 10, 7);
					spawnDrops(ent[0] - 2, ent[1] - 5, 18, 1);
				} else if (ent[9] == 21) {
					addEffect(ent[0] - 9, ent[1] - 11, 10, 7);
				} else if (ent[9] == 24) {
					addEffect(ent[0] - 8, ent[1] + 6, 10, 7);
				} else if (ent[9] == 27) {
					addEffect(ent[0] + 6, ent[1] - 1, 10, 1);
				} else if (ent[9] == 30) {
					addEffect(ent[0] + 3, ent[1] + 3, 10, 7);
				} else if (ent[9] == 33) {
					addEffect(ent[0] - 4, ent[1] - 3, 10, 1);
				} else if (ent[9] == 36) {
					addEffect(ent[0] - 2, ent[1] + 7, 10, 1);
				} else if (ent[9] == 39) {
					addEffect(ent[0] - 2, ent[1] + 2, 10, 7);
				} else if (ent[9] == 42) {
					addEffect(ent[0] + 4, ent[1] - 4, 10, 7);
					spawnWreckageAt(ent[0] + 4, ent[1] - 4);
				}
				ent[9]++;
				if (ent[9] == 43) {
					updateSpawnSerial(ent);
					enemies.removeElement(ent);
					return true;
				}
				break;
		}
		return false;
	}

	private void updateEffects() {
		int n[];
		for (int i = 0; i < effects.size(); i++) {
			n = (int[]) effects.elementAt(i);

			// Fragments run their own animation; other effects count down and vanish at 0.
			switch (n[3]) {
				case 5:
					if (updateFragment(n)) {
						effects.removeElement(n);
						i--;
					}
					break;
				default:
					n[2]--;
					if (n[2] <= 0) {
						effects.removeElementAt(i);
						i--;
					}
					break;
			}
		}
	}

	private boolean updateFragment(int[] ent) {
		// Slot 2 counts ticks from 0 and the frame cycles every 5 ticks. Speed halves at tick 7
		// and drops to 0 at tick 8, and the fragment is removed on its tenth call. Slot 14 chooses
		// the larger frame set.
		switch (ent[2] % 5) {
			case 0:
				if (ent[14] == 1) {
					ent[10] = 6;
					ent[11] = 5;
					ent[9] = 3;
					ent[8] = 1;
					ent[12] = 52;
					ent[13] = 67;
				} else {
					ent[10] = 4;
					ent[11] = 3;
					ent[9] = 2;
					ent[8] = 1;
					ent[12] = 52;
					ent[13] = 61;
				}
				break;
			case 1:
				if (ent[14] == 1) {
					ent[10] = 4;
					ent[11] = 5;
					ent[9] = 1;
					ent[8] = 2;
					ent[12] = 59;
					ent[13] = 67;
				} else {
					ent[10] = 4;
					ent[11] = 4;
					ent[9] = 1;
					ent[8] = 2;
					ent[12] = 58;
					ent[13] = 61;
				}
				break;
			case 2:
				if (ent[14] == 1) {
					ent[10] = 5;
					ent[11] = 6;
					ent[9] = 2;
					ent[8] = 2;
					ent[12] = 66;
					ent[13] = 66;
				} else {
					ent[10] = 3;
					ent[11] = 5;
					ent[9] = 1;
					ent[8] = 2;
					ent[12] = 65;
					ent[13] = 61;
				}
				break;
			case 3:
				if (ent[14] == 1) {
					ent[10] = 6;
					ent[11] = 5;
					ent[9] = 2;
					ent[8] = 2;
					ent[12] = 73;
					ent[13] = 67;
				} else {
					ent[10] = 3;
					ent[11] = 5;
					ent[9] = 1;
					ent[8] = 2;
					ent[12] = 71;
					ent[13] = 61;
				}
				break;
			case 4:
				if (ent[14] == 1) {
					ent[10] = 6;
					ent[11] = 3;
					ent[9] = 2;
					ent[8] = 1;
					ent[12] = 80;
					ent[13] = 68;
				} else {
					ent[10] = 5;
					ent[11] = 4;
					ent[9] = 2;
					ent[8] = 2;
					ent[12] = 76;
					ent[13] = 61;
				}
				break;
		}
		ent[2]++;
		if (ent[2] == 7)
			ent[5] /= 2;
		if (ent[2] == 8)
			ent[5] = 0;

		moveTowardTarget(ent, 0, 1, 6, 7, cosTable[ent[4]] * ent[5], sinTable[ent[4]] * ent[5]);

		if (ent[2] > 9)
			return true;
		return false;
	}

	private void updateItems() {
		int n[];
		for (int i = 0; i < items.size(); i++) {
			n = (int[]) items.elementAt(i);
			// The animation advances every tick and wraps.
			if (n[4] < actionFrames[n[2]][n[3]].length - 1)
				n[4]++;
			else
				n[4] = 0;
			moveTowardTarget(n, 0, 1, 8, 9, cosTable[n[6]] * n[5], sinTable[n[6]] * n[5]);
			// Kinds 16-18 never bounce and drift off-screen.
			switch (n[2]) {
				case 16:
				case 17:
				case 18:
					break;
				default:
					// Bounce off the screen edges a limited number of times.
					if (n[7] > 0) {
						if (n[1] < 27
								|| n[1] > (screenHeight - 27)) {
							// Hitting the top or bottom mirrors the direction vertically: 4
							// (down-right) becomes 28 (up-right).
							n[6] = 32 - n[6];
							n[7]--;
						}
						if ((n[0] < 0)
								|| (n[0] > screenWidth)) {
							// Hitting a side mirrors it horizontally: 4 becomes 12 and 28 becomes
							// 20.
							if (n[6] < 16)
								n[6] = 16 - n[6];
							else
								n[6] = 48 - n[6];
							n[7]--;
						}
					}
					break;
			}
			if (n[0] < -10 || n[0] > screenWidth + 10
					|| n[1] < 17 || n[1] > (screenHeight - 27 + 10)) {
				items.removeElementAt(i);
				i--;
			}
		}
	}

	private void drawScore(int val, int x, int y) {
		int digits = String.valueOf(val).length();
		int padding = 2 - digits;
		for (int i = 0; i < padding; i++) {
			screen.setClip(x - (digits + i + 1) * 7, y, 7, 9);
			screen.drawImage(imgHud, x - (digits + i + 1) * 7 - i * 7, y - 59, 0);
		}
		// Digits are drawn right to left, ending at x, 7 px each, least significant first; digit d
		// comes from x = 7d of the sheet row at y 59. Example: 305 puts 5 at x-7, 0 at x-14 and 3
		// at x-21.
		for (int i = digits - 1; i >= 0; i--) {
			int digit = val % 10;
			val = val / 10;
			screen.setClip(x - (digits - i) * 7, y, 7, 9);
			screen.drawImage(imgHud, x - (digits - i) * 7 - digit * 7, y - 59, 0);
		}
		screen.setClip(0, 0, screenWidth, screenHeight);
	}

	// Returns the 32-step direction index from (x, y) toward (px, py).
	private int getAngleSector(int x, int y, int px, int py) {
		// Each quadrant builds boundary y values along the table rays at the target's column,
		// using dx times the tangent from getRayY, and returns the band the target falls in.
		// Example: from (0, 0) to (100, 30) the boundaries for steps 1 and 2 are 19 and 41, so the
		// result is 1.
		int bounds[] = new int[8];
		if (py >= y && px >= x) {
			for (int j = 0; j < bounds.length; j++) {
				bounds[j] = y + getRayY(px - x, j);
			}
			if (py >= bounds[0] && py < bounds[1]) {
				return 0;
			} else if (py >= bounds[1] && py < bounds[2]) {
				return 1;
			} else if (py >= bounds[2] && py < bounds[3]) {
				return 2;
			} else if (py >= bounds[3] && py < bounds[4]) {
				return 3;
			} else if (py >= bounds[4] && py < bounds[5]) {
				return 4;
			} else if (py >= bounds[5] && py < bounds[6]) {
				return 5;
			} else if (py >= bounds[6] && py < bounds[7]) {
				return 6;
			} else if (py >= bounds[7]) {
				return 7;
			}
		}
		if (py >= y && px <= x) {
			bounds[0] = py;
			for (int j = 1; j < bounds.length; j++) {
				bounds[j] = y + getRayY(px - x, j + 8);
			}
			if (py < bounds[0] && py >= bounds[1]) {
				return 8;
			} else if (py < bounds[1] && py >= bounds[2]) {
				return 9;
			} else if (py < bounds[2] && py >= bounds[3]) {
				return 10;
			} else if (py < bounds[3] && py >= bounds[4]) {
				return 11;
			} else if (py < bounds[4] && py >= bounds[5]) {
				return 12;
			} else if (py < bounds[5] && py >= bounds[6]) {
				return 13;
			} else if (py < bounds[6] && py >= bounds[7]) {
				return 14;
			} else if (py < bounds[7]) {
				return 15;
			}
		}
		if (py <= y && px <= x) {
			for (int j = 0; j < bounds.length; j++) {
				bounds[j] = y + getRayY(px - x, j + 16);
			}
			if (py <= bounds[0] && py > bounds[1]) {
				return 16;
			} else if (py <= bounds[1] && py > bounds[2]) {
				return 17;
			} else if (py <= bounds[2] && py > bounds[3]) {
				return 18;
			} else if (py <= bounds[3] && py > bounds[4]) {
				return 19;
			} else if (py <= bounds[4] && py > bounds[5]) {
				return 20;
			} else if (py <= bounds[5] && py > bounds[6]) {
				return 21;
			} else if (py <= bounds[6] && py > bounds[7]) {
				return 22;
			} else if (py <= bounds[7]) {
				return 23;
			}
		}
		if (py <= y && px >= x) {
			bounds[0] = py;
			for (int j = 1; j < bounds.length; j++) {
				bounds[j] = y + getRayY(px - x, j + 24);
			}
			if (py >= bounds[0] && py < bounds[1]) {
				return 24;
			} else if (py >= bounds[1] && py < bounds[2]) {
				return 25;
			} else if (py >= bounds[2] && py < bounds[3]) {
				return 26;
			} else if (py >= bounds[3] && py < bounds[4]) {
				return 27;
			} else if (py >= bounds[4] && py < bounds[5]) {
				return 28;
			} else if (py >= bounds[5] && py < bounds[6]) {
				return 29;
			} else if (py >= bounds[6] && py < bounds[7]) {
				return 30;
			} else if (py >= bounds[7]) {
				return 31;
			} else
				return 8;
		}

		// Falls back to 8, straight down, when no band matches.
		return 8;
	}

	private void drawLives() {
		// One 11x8 block per life, 14 px apart, beneath the frame image drawn next.
		for (int i = 0; i < lives; i++)
			fillRectColor(0xDEFF14, i * 14 + 8 + 5, 193, 11, 8);
		drawImageClipped(imgHud2, 8, 188, 0, 0, 49, 17, 0);
	}

	private void drawGameOver() {
		fillRectColor(0x000000, 0, 0, screenWidth, screenHeight);
		drawImageClipped(
				imgGameOver,
				(screenWidth - imgGameOver.getWidth()) >> 1,
				(screenHeight - imgGameOver.getHeight()) >> 1,
				0, 0,
				imgGameOver.getWidth(),
				imgGameOver.getHeight(),
				0);
	}

	private void updateGameOver() {
		// The game-over image shows for gameOverTicks ticks (20 from finishStage, about 1.6 s)
		// before the menu returns.
		if (gameOverTicks < 1)
			screenState = 3;
		gameOverTicks -= 1;
		repaintFrame();
	}

	public final void paint(Graphics g) {
		// Kept on the first paint: screen, directGraphics and the small system font. Later paints
		// draw through the stored screen.
		if (firstPaint) {
			g.getFont();
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(font);
			screen = g;
			directGraphics = DirectUtils.getDirectGraphics(g);
			firstPaint = false;
		}
		g.setFont(font);
		// While gameMenuScreen is waiting, it renders instead of the game.
		if (gameMenuScreen.waiting) {
			gameMenuScreen.render();
			return;
		}
		switch (screenState) {
			case 1:
				break;
			case 2:
				drawTitle();
				break;
			case 3:
				drawMenu();
				break;
			case 4:
				drawGameFrame();
				break;
			case 5:
				break;
			case 6:
				drawFadeOut();
				break;
			case 7:
				drawIntroStory();
				break;
			case 8:
				drawStageTitle();
				break;
			case 9:
				break;
			case 10:
				drawHelpPage();
				break;
			case 11:
				drawClosingStory();
				break;
			case 12:
				drawGameOver();
				break;
		}
	}

	private void drawStageTitle() {
		fillRectColor(0x0E1043, 0, 0, screenWidth, screenHeight);
		drawColoredText(
				0xFFFFFF,
				stageTitle,
				screenWidth / 2 - screen.getFont().stringWidth(stageTitle) / 2,
				screenHeight / 2 - screen.getFont().getHeight() / 2);

		// Advanced from paint. With fadeStage 1 the cover lightens from 15 until it drops below 1,
		// then fadeStage becomes 0. The cover then darkens until it passes 14, which moves to
		// state 5 and loads the next stage.
		if (fadeStage > 0 && fadeStep(fadeStage, 0, 0, screenWidth, screenHeight) < 1) {
			fadeStage = 0;
			return;
		}
		if (fadeStage < 1 && fadeStep(fadeStage, 0, 0, screenWidth, screenHeight) > 14)
			screenState = 5;
	}

	private void finishStage() {
		// Runs when a closing transition finishes, both after a lost run and after a cleared
		// stage.
		subState = 0;
		resetLevel();
		clearLists();
		System.gc();
		// Run over: the score is submitted and the game-over image shown for 20 ticks.
		if (continueFlag == 0) {
			savedScore = score;
			submitRun(score);
			screenState = 12;
			redraw = true;
			gameOverTicks = 20;
			return;
		}
		// A stage below 4 was cleared: stats are saved for advanceStage, with health kept in
		// maxHealth, and the between-stage title starts with the cover opaque.
		if (stage < 4) {
			fadeStage = 1;
			fadeLevel = 15;
			savedWeapon = player[9];
			savedPower = player[7];
			savedGunLevel = player[3];
			maxHealth = player[2];
			screenState = 8;
			return;
		}
		// The last stage was cleared: the score is submitted and the closing story shown.
		if (stage >= 4) {
			savedScore = score;
			submitRun(score);
			screenState = 11;
			stage = 0;
			messages = closingLines;
			continueFlag = 0;
		}
	}

	private void updateStageTitle() {
		// Names the stage that advanceStage is about to load, stage + 1.
		if (stage == 1) {
			stageTitle = "第二关";
		} else if (stage == 2) {
			stageTitle = "第三关";
		} else if (stage == 3) {
			stageTitle = "第四关";
		}
		repaintFrame();
	}

	private void checkPlayerBulletHits() {
		for (int i = 0; i < enemies.size(); i++) {
			int n[] = (int[]) enemies.elementAt(i);

			switch (n[4]) {
				case 1: {
					// Regular enemy hit box: the frame's trailing bytes give half width and half
					// height around the position. The shot's box is its position minus its draw
					// offset, with its size.
					int idx = actionFrames[n[28]][n[27]][n[9]].length;
					byte dx = actionFrames[n[28]][n[27]][n[9]][idx - 4];
					byte dy = actionFrames[n[28]][n[27]][n[9]][idx - 3];

					for (int j = 0; j < playerBullets.size(); j++) {
						int bullet[] = (int[]) playerBullets.elementAt(j);

						if (rectsOverlap(
								n[0] - dx, n[1] - dy,
								bullet[0] - bullet[9], bullet[1] - bullet[10],
								dx * 2, dy * 2,
								bullet[2], bullet[3])) {

							n[5] -= bullet[6];

							switch (bullet[7]) {
								case 31:
									addEffect(bullet[0], bullet[1], 3, 6);
									break;
								default:
									addEffect(bullet[0], bullet[1], 3, 4);
									break;
							}

							// Bodies 10, 11 and 19 get a one-paint overlay built from their
							// current action.
							if ((n[28] == 11) || (n[28] == 10)
									|| (n[28] == 19)) {
								n[29] = 1;
								buildFlashFrames(n[28], n[27]);
							}

							playerBullets.removeElementAt(j);
							j--;
						}
					}
				}
					break;

				case 5:
					for (int j = 0; j < bossFrames[n[3]][n[14]][n[8]].length / 13; j++) {
						byte dx = bossFrames[n[3]][n[14]][n[8]][j * 13 + 7];
						byte dy = bossFrames[n[3]][n[14]][n[8]][j * 13 + 8];
						byte dw = bossFrames[n[3]][n[14]][n[8]][j * 13 + 9];
						byte dh = bossFrames[n[3]][n[14]][n[8]][j * 13 + 10];

						// Parts with zero hit width cannot be hit.
						if (dw == 0)
							continue;

						for (int k = 0; k < playerBullets.size(); k++) {
							int bullet[] = (int[]) playerBullets.elementAt(k);

							if (rectsOverlap(
									n[0] - dx, n[1] - dy,
									bullet[0] - bullet[9], bullet[1] - bullet[10],
									dw, dh,
									bullet[2], bullet[3])) {

								n[2] -= bullet[6];
								// Only the last part hit in this tick decides which overlay is
								// queued.
								n[18] = resolveDrawSlot(n[3], n[14], n[8], j);
								addEffect(bullet[0], bullet[1], 3, 4);

								playerBullets.removeElementAt(k);
								k--;
							}
						}
					}
					break;
			}
		}
	}

	private void updatePlayerRespawn() {
		// First call: explosion, the ship moves off-screen, and if a secondary weapon was held a
		// weapon item (kind 15) drops where it was.
		if (respawnTimer == 0) {
			addEffect(player[0], player[1], 10, 7);

			int oldX = player[0];

			player[0] = -50;
			respawnTimer++;
			if (player[9] > 0) {
				Random randn = new Random(new Date().getTime());
				int index = randn.nextInt();
				index = (index >= 0) ? index : -index;
				index %= lowDropDirections.length;
				byte angle = lowDropDirections[index];
				addItem(oldX, player[1], 15, angle);
			}
		}

		// On the seventh call a life is lost. With lives left, the ship re-enters in state 4 with
		// power rounded down and no secondary weapon, or in state 6 once the stage is cleared
		// (continueFlag 1), so that the stage-clear sequence starts again. Otherwise gameOverTime
		// starts the 3 s delay in drawGameFrame, and a cleared stage no longer counts.
		if (respawnTimer > 6) {
			if (lives > 0) {
				respawnTimer = 0;
				lives--;
				if (lives < 1) {
					gameOverTime = System.currentTimeMillis();
					continueFlag = 0;
				} else
					initPlayer(continueFlag == 0 ? 4 : 6, 1, 0, clampPowerLevel());
			}
			return;
		}
		respawnTimer++;
	}

	private void drawPlayer() {
		// In states 4 and 5 the ship is drawn every other tick, so it blinks while it cannot be
		// hit.
		if (player[4] != 4 && player[4] != 5) {
			drawSpriteFrames(player[0], player[1], actionFrames[bodyType], pose, animFrame, imgPlane);
		} else if (frameCounter % 2 == 0) {
			drawSpriteFrames(player[0], player[1], actionFrames[bodyType], pose, animFrame, imgPlane);
		}
		// During the intro (state 0) the stage's banner word is shown in the centre.
		if (player[4] == 0) {
			switch (stage) {
				case 1:
					drawColoredText(0xFF0000, "出击", (screenWidth
							- screen.getFont().stringWidth("出击")) >> 1,
							(screenHeight - screen.getFont().getHeight())
									>> 1);
					break;
				case 2:
					drawColoredText(0xFF0000, "遭遇",
							(screenWidth
									- screen.getFont().stringWidth("遭遇")) >> 1,
							(screenHeight - screen.getFont().getHeight())
									>> 1);
					break;
				case 3:
					drawColoredText(0xFF0000, "突进",
							(screenWidth
									- screen.getFont().stringWidth("突进")) >> 1,
							(screenHeight - screen.getFont().getHeight())
									>> 1);
					break;
				case 4:
					drawColoredText(0xFF0000, "决战",
							(screenWidth
									- screen.getFont().stringWidth("决战")) >> 1,
							(screenHeight - screen.getFont().getHeight())
									>> 1);
					break;
			}
		}
	}

	private void checkEnemyCollisions() {
		// Player hit box half extents from the current frame's trailing bytes.
		int idx = actionFrames[bodyType][pose][animFrame].length;
		byte dx = actionFrames[bodyType][pose][animFrame][idx - 4];
		byte dy = actionFrames[bodyType][pose][animFrame][idx - 3];

		for (int i = 0; i < enemies.size(); i++) {
			int n[] = (int[]) enemies.elementAt(i);

			switch (n[4]) {
				case 1: {
					int idx1 = actionFrames[n[28]][n[27]][n[9]].length;
					byte dex = actionFrames[n[28]][n[27]][n[9]][idx1 - 4];
					byte dey = actionFrames[n[28]][n[27]][n[9]][idx1 - 3];

					if (rectsOverlap(
							player[0] - dx, player[1] - dy,
							n[0] - dex, n[1] - dey,
							dx * 2, dy * 2,
							dex * 2, dey * 2)) {
						// Touching a regular enemy destroys it (health 0) and costs 2 health.
						n[5] = 0;
						player[2] -= 2;
						setHealthFlash((byte) 2, (byte) 2);
					}
				}
					break;

				case 5:
					for (int j = 0; j < bossFrames[n[3]][n[14]][n[8]].length / 13; j++) {
						byte dex = bossFrames[n[3]][n[14]][n[8]][j * 13 + 7];
						byte dey = bossFrames[n[3]][n[14]][n[8]][j * 13 + 8];
						byte dew = bossFrames[n[3]][n[14]][n[8]][j * 13 + 9];
						byte deh = bossFrames[n[3]][n[14]][n[8]][j * 13 + 10];

						if (dew != 0 && rectsOverlap(
								player[0] - dx, player[1] - dy,
								n[0] - dex, n[1] - dey,
								dx * 2, dy * 2,
								dew, deh)) {
							// Each overlapping boss part costs both sides 5 health on every tick
							// of contact.
							n[2] -= 5;
							player[2] -= 5;
							setHealthFlash((byte) 5, (byte) 2);
						}
					}
					break;
			}
		}
	}

	private void checkItemCollisions() {
		if (items.size() <= 0)
			return;

		int idx = actionFrames[bodyType][pose][animFrame].length;
		byte dx = actionFrames[bodyType][pose][animFrame][idx - 4];
		byte dy = actionFrames[bodyType][pose][animFrame][idx - 3];

		for (int i = 0; i < items.size(); i++) {
			int n[] = (int[]) items.elementAt(i);

			int idx1 = actionFrames[n[2]][n[3]][n[4]].length;
			byte dex = actionFrames[n[2]][n[3]][n[4]][idx1 - 4];
			byte dey = actionFrames[n[2]][n[3]][n[4]][idx1 - 3];

			if (rectsOverlap(
					player[0] - dx, player[1] - dy,
					n[0] - dex, n[1] - dey,
					2 * dx, 2 * dy,
					2 * dex, 2 * dey)) {
				// Kind 14 raises the main gun level, up to 3. Score bonuses double above power
				// 130.
				switch (n[2]) {
					case 14:
						if (player[3] < 3)
							player[3]++;
						if (player[7] > 130)
							score += 1000;
						else
							score += 500;
						break;

					case 15:
						// The weapon granted depends on the item's animation frame when touched:
						// 0-10 weapon 1, 11-21 weapon 2, 22-32 weapon 3, so it cycles as the item
						// flies. Switching from another weapon rounds power down first.
						if (n[4] < 11) {
							if (player[9] != 1) {
								if (player[9] > 0)
									clampPowerLevel();
								player[9] = 1;
								addEffect(player[0], player[1], 7, 3);
							}
						} else if (n[4] < 22) {
							if (player[9] != 2) {
								if (player[9] > 0)
									clampPowerLevel();
								player[9] = 2;
								addEffect(player[0], player[1], 7, 3);
							}
						} else if (n[4] < 33 && player[9] != 3) {
							if (player[9] > 0)
								clampPowerLevel();
							player[9] = 3;
							addEffect(player[0], player[1], 7, 3);
						}
						break;

					// Kinds 16, 17 and 18 add 1, 2 and 4 power, and only while a secondary weapon
					// is held. Crossing a threshold shows an effect, and crossing 130 restarts the
					// burst.
					case 16:
						if (player[7] > 130)
							score += 200;
						else
							score += 100;

						if (player[9] != 0) {
							player[7]++;

							if (player[7] > 130 && isPowerThreshold(1)) {
								fireInterval = 15;
								burstCount = 2;
							}

							if (isPowerThreshold(1))
								addEffect(player[0], player[1], 7, 3);
						}
						break;
					case 17:
						if (player[7] > 130)
							score += 400;
						else
							score += 200;

						if (player[9] != 0) {
							player[7] += 2;

							if (player[7] > 130 && isPowerThreshold(2)) {
								fireInterval = 15;
								burstCount = 2;
							}

							if (isPowerThreshold(2))
								addEffect(player[0], player[1], 7, 3);
						}
						break;

					case 18:
						if (player[7] > 130)
							score += 800;
						else
							score += 400;

						if (player[9] != 0) {
							player[7] += 4;

							if (player[7] > 130 && isPowerThreshold(4)) {
								fireInterval = 15;
								burstCount = 2;
							}

							if (isPowerThreshold(4))
								addEffect(player[0], player[1], 7, 3);
						}
						break;
				}

				items.removeElementAt(i);
				i--;
			}
		}
	}

	private void checkEnemyBulletHits() {
		int idx = actionFrames[bodyType][pose][animFrame].length;
		byte dx = actionFrames[bodyType][pose][animFrame][idx - 4];
		byte dy = actionFrames[bodyType][pose][animFrame][idx - 3];

		for (int i = 0; i < enemyBullets.size(); i++) {
			int n[] = (int[]) enemyBullets.elementAt(i);

			// The projectile box uses its position as the top-left corner and slots 2-3 as its
			// size. Damage comes from slot 5, and the hit pose 3 is shown.
			if (rectsOverlap(
					player[0] - dx, player[1] - dy,
					n[0], n[1],
					dx * 2, dy * 2,
					n[2], n[3])) {
				player[2] -= n[5];
				this.pose = 3;
				setHealthFlash((byte) n[5], (byte) 2);
				enemyBullets.removeElement(n);
				i--;
			}
		}
	}

	private void drawSideGuns() {
		// Side guns appear once the intro is over and a secondary weapon is held; weapons 1-3 all
		// use the first pair.
		if (player[9] != 0 && player[4] != 0) {
			if (player[9] < 4) {
				drawImageClipped(imgPlane, player[0], player[1] - 15, 79, 50, 10, 9, 0);
				drawImageClipped(imgPlane, player[0], player[1] + 5, 79, 60, 10, 9, 0);
				return;
			}
			if (player[9] < 7) {
				drawImageClipped(imgPlane, player[0], player[1] - 15, 78, 69, 9, 9, 0);
				drawImageClipped(imgPlane, player[0], player[1] + 5, 78, 79, 9, 9, 0);
				return;
			}
			drawImageClipped(imgPlane, player[0], player[1] - 15, 20, 36, 9, 11, 0);
			drawImageClipped(imgPlane, player[0], player[1] + 5, 20, 36, 9, 11, 0);
		}
	}

	// Fires the secondary weapon (player[9]); the fire rate depends on the power level player[7].
	private void spawnWeaponShots(int x, int y) {
		switch (player[9]) {
			case 1:
				// Weapon 1 fires two homing missiles, from above and below the ship. The interval
				// is 15, 13 or 11 depending on power up to 130, and above that 9 with speed 6.
				if (player[7] < 131) {
					if (player[7] < 31) {
						fireInterval = 15;
					} else if (player[7] < 71) {
						fireInterval = 13;
					} else {
						fireInterval = 11;
					}
					for (int i = 0; i < 2; i++) {
						int[] n = new int[15];
						n[7] = 31;
						n[0] = x + 5;
						if (i == 0) {
							n[1] = y - 10;
							n[11] = 20;
						} else {
							n[1] = y + 10;
							n[11] = 12;
						}
						n[12] = 0;
						if (player[7] > 70) {
							n[6] = 2;
						} else {
							n[6] = 2;
						}
						playerBullets.addElement(n);
					}
					return;
				}
				fireInterval = 9;
				for (int i = 0; i < 2; i++) {
					int[] n = new int[15];
					n[7] = 31;
					n[0] = x + 5;
					if (i == 0) {
						n[1] = y - 10;
						n[11] = 20;
					} else {
						n[1] = y + 10;
						n[11] = 12;
					}
					n[12] = 0;
					n[6] = 2;
					n[8] = 6;
					playerBullets.addElement(n);
				}
				return;
			case 2:
				// Weapon 2 spread: up to power 70, two shots at ±1 step. Up to 130, four shots
				// adding ±2 steps. Above that, four larger shots at interval 7.
				if (player[7] < 71) {
					if (player[7] < 31) {
						fireInterval = 13;
					} else {
						fireInterval = 11;
					}
					for (int i = 0; i < 2; i++) {
						int[] n = new int[15];
						n[2] = 3;
						n[3] = 11;
						n[0] = x + 5;
						if (i == 0) {
							n[1] = y - 10;
							n[11] = 31;
						} else {
							n[1] = y + 10;
							n[11] = 1;
						}
						n[7] = 11;
						n[8] = 7;
						n[6] = 1;
						n[4] = 117;
						n[5] = 29;
						n[13] = 0;
						n[14] = 0;
						n[9] = 2;
						n[10] = 5;
						playerBullets.addElement(n);
					}
					return;
				}
				if (player[7] < 131) {
					fireInterval = 9;
					for (int i = 0; i < 4; i++) {
						int[] n = new int[15];
						n[2] = 3;
						n[3] = 11;
						if (i == 0) {
							n[0] = x + 5;
							n[1] = y - 10;
							n[11] = 31;
						} else if (i == 1) {
							n[0] = x + 5;
							n[1] = y + 10;
							n[11] = 1;
						} else if (i == 2) {
							n[0] = x;
							n[1] = y - 15;
							n[11] = 30;
						} else if (i == 3) {
							n[0] = x;
							n[1] = y + 15;
							n[11] = 2;
						}
						n[7] = 11;
						n[8] = 7;
						n[6] = 2;
						n[4] = 117;
						n[5] = 29;
						n[13] = 0;
						n[14] = 0;
						n[9] = 2;
						n[10] = 5;
						playerBullets.addElement(n);
					}
					return;
				}
				fireInterval = 7;
				for (int i = 0; i < 4; i++) {
					int[] n = new int[15];
					n[2] = 7;
					n[3] = 17;
					if (i == 0) {
						n[0] = x + 5;
						n[1] = y - 10;
						n[11] = 31;
					} else if (i == 1) {
						n[0] = x + 5;
						n[1] = y + 10;
						n[11] = 1;
					} else if (i == 2) {
						n[0] = x;
						n[1] = y - 15;
						n[11] = 30;
					} else if (i == 3) {
						n[0] = x;
						n[1] = y + 15;
						n[11] = 2;
					}
					n[7] = 11;
					n[8] = 7;
					n[6] = 2;
					n[4] = 106;
					n[5] = 29;
					n[13] = 0;
					n[14] = 0;
					n[9] = 6;
					n[10] = 8;
					playerBullets.addElement(n);
				}
				return;
			case 3:
				for (int i = 0; i < 2; i++) {
					int[] n = new int[15];
					n[0] = x + 5;
					if (i == 0) {
						n[1] = y - 15;
						n[11] = 31;
					} else {
						n[1] = y + 8;
						n[11] = 1;
					}
					// Weapon 3 fires two fireballs per volley. Kind (21-24), damage and interval
					// follow the power band.
					if (player[7] < 31) {
						n[7] = 21;
						n[6] = 2;
						fireInterval = 12;
					} else if (player[7] < 71) {
						n[7] = 22;
						n[6] = 3;
						fireInterval = 10;
					} else if (player[7] < 131) {
						n[7] = 23;
						n[6] = 5;
						fireInterval = 9;
					} else {
						n[7] = 24;
						n[6] = 7;
						fireInterval = 8;
					}
					n[8] = 4;
					n[12] = 0;
					n[13] = 0;
					n[14] = 0;
					playerBullets.addElement(n);
				}
				break;
			default:
				break;
		}
	}

	private void handlePlayerInput() {
		// Movement on '2', '8', '4', '6' (MIDP KEY_NUM codes) or the matching game actions,
		// clamped to y 37..screenHeight-37 and x 5..screenWidth-9.
		if (keyCode == KEY_NUM2 || gameAction == UP) {
			player[1] -= player[6];
			this.pose = 1;

			if (player[1] < 37)
				player[1] = 37;
			if (!keyHeld)
				actionPending = true;
		}

		if (keyCode == KEY_NUM8 || gameAction == DOWN) {
			player[1] += player[6];
			this.pose = 2;

			if (player[1] > (screenHeight - 10 - 27))
				player[1] = screenHeight - 10 - 27;
			if (!keyHeld)
				actionPending = true;
		}

		if (keyCode == KEY_NUM4 || gameAction == LEFT) {
			player[0] -= player[6];
			if (player[0] < 5)
				player[0] = 5;
			if (!keyHeld)
				actionPending = true;
		}

		if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
			player[0] += player[6];

			if (player[0] > (screenWidth - 9))
				player[0] = screenWidth - 9;
			if (!keyHeld)
				actionPending = true;
		}

		// '0' toggles auto-fire.
		if (keyCode == KEY_NUM0) {
			if (autoFire)
				autoFire = false;
			else
				autoFire = true;
			gameAction = 0;
			keyCode = 0;
		}

		// Bomb: costs health, wipes regular enemies and enemy bullets, damages bosses.
		if (keyCode == KEY_NUM5 && player[2] > 2) {
			addEffect(player[0], player[1], 4, 8);
			player[2] -= 2;
			setHealthFlash((byte) 2, (byte) 2);

			gameAction = 0;
			keyCode = 0;
			int n[];
			for (int i = 0; i < enemies.size(); i++) {
				n = (int[]) enemies.elementAt(i);

				switch (n[4]) {
					case 1:
						n[5] = 0;
						break;
					case 5:
						n[2] -= 10;
						break;
				}
			}
			enemyBullets.removeAllElements();
		}

		// Neutral pose when no key is pending.
		if (keyCode == 0) {
			this.pose = 0;
		}
	}

	private void updatePlayerState() {
		// States: 0 intro animation, 1 fly in from the right, 2 normal play, 3 fly out right and
		// close the stage, 4 re-enter after a lost life, 5 grace period, 6 stage clear detected, 7
		// wait before leaving. 10 is set after leaving and matches no case.
		switch (player[4]) {
			case 0:
				// Intro: moves right 2 px per tick until past x 50, then plays the animation. When
				// the animation ends, the ship jumps past the right edge in state 1.
				if (player[0] > 50) {
					animFrame++;
				} else {
					player[0] = player[0] + 2;
				}

				if (animFrame > actionFrames[bodyType][pose].length - 1) {
					player[4] = 1;
					animFrame = 0;
					bodyType = 0;
					pose = 0;
					player[0] = screenWidth + 20;
					player[1] = screenHeight / 2;
				}
				break;
			case 1:
				player[0] -= 3;
				if (player[0] < 20) {
					player[4] = 2;
					gameAction = 0;
					keyCode = 0;
					autoFire = true;
				}
				if (animFrame < actionFrames[bodyType][pose].length - 1) {
					animFrame++;
				} else
					animFrame = 0;
				break;
			case 2:
			case 5:
			case 6:
			case 7:
				handlePlayerInput();

				// Main gun every player[8] ticks.
				if (frameCounter % player[8] == 0 && autoFire)
					fireMainGun(player[3]);
				if (player[9] != 0 && autoFire && frameCounter % fireInterval == 0) {
					// Above power 130 the secondary weapon fires in bursts. After each volley the
					// interval drops to 2; once burstCount runs out, it becomes 15 and the count
					// refills to 2.
					if (player[7] > 130) {
						spawnWeaponShots(player[0], player[1]);
						fireInterval = 2;
						burstCount--;

						if (burstCount < 1) {
							fireInterval = 15;
							burstCount = 2;
						}
					} else {
						spawnWeaponShots(player[0], player[1]);
					}
				}

				if (animFrame < actionFrames[bodyType][pose].length - 1)
					animFrame++;
				else {
					animFrame = 0;
					if (pose == 3)
						pose = 0;
				}

				switch (player[4]) {
					case 5:
						phaseTimer--;
						if (phaseTimer < 1)
							player[4] = 2;
						break;
					case 6:
						phaseTimer = 70;
						player[4] = 7;
						bodyType = 0;
						pose = 0;
						continueFlag = 1;
						break;
					case 7:
						phaseTimer -= 1;
						if (phaseTimer < 1) {
							player[0] = 15;
							player[1] = screenHeight / 2;
							player[4] = 3;
						}
						break;
				}
				break;
			case 3:
				player[0] += player[6];

				if (animFrame < actionFrames[bodyType][pose].length - 1) {
					animFrame++;
				} else {
					animFrame = 0;
				}

				// Past the right edge this stage's closing transition starts; finishStage
				// follows when it ends.
				if (player[0] > screenWidth + 20) {
					if (stage == 1) {
						setTransition((byte) 2, (byte) 1, false);
					} else if (stage == 2) {
						setTransition((byte) 2, (byte) 3, false);
					} else if (stage == 3) {
						setTransition((byte) 2, (byte) 2, false);
					} else if (stage == 4) {
						setTransition((byte) 2, (byte) 4, false);
					}

					player[4] = 10;
				}
				break;

			case 4:
				player[0] += player[6];

				if (animFrame < actionFrames[bodyType][pose].length - 1) {
					animFrame++;
				} else {
					animFrame = 0;
				}

				if (player[0] > 15) {
					player[4] = 5;
					phaseTimer = 40;
					autoFire = true;
					gameAction = 0;
					keyCode = 0;
				}
				break;
		}
	}

	private void drawContinueOptions() {
		// Popup frame: the 34x54 piece is drawn as is left of centre and flipped right of centre.
		drawImageClipped(
				imgPopup,
				(screenWidth >> 1) - imgPopup.getWidth(),
				(screenHeight - imgPopup.getHeight()) >> 1,
				0, 0, 34, 54, 0);

		drawImageClipped(
				imgPopup,
				(screenWidth >> 1),
				(screenHeight - imgPopup.getHeight()) >> 1,
				0, 0, 34, 54, 8192);

		int h = screen.getFont().getHeight();
		for (int i = 0; i < continueOptions.length; i++) {
			int color;
			if (i == dialogIndex)
				color = 0xFFFC00;
			else
				color = 0xFFFFFF;

			drawColoredText(color, continueOptions[i],
					(screenWidth - screen.getFont().stringWidth(continueOptions[i])) >> 1,
					(screenHeight >> 1) - h + (h + 5) * i);
		}
	}

	private void updateContinueMenu() {
		// The two options wrap around.
		if (keyCode == KEY_NUM8 || gameAction == DOWN) {
			dialogIndex++;
			if (dialogIndex > 1)
				dialogIndex -= 2;
			redraw = true;
		}

		if (keyCode == KEY_NUM2 || gameAction == UP) {
			dialogIndex--;
			if (dialogIndex < 0)
				dialogIndex += 2;
			redraw = true;
		}

		// Key -7 resumes, like the first option.
		if (keyCode == -7) {
			dialogIndex = 0;
			subState = 0;
			menuActive = true;
		}

		if (keyCode == KEY_NUM5 || keyCode == -6 || gameAction == FIRE) {
			switch (dialogIndex) {
				case 0:
					subState = 0;
					menuActive = true;
					break;
				// The second option abandons the run: lists and score are cleared and the main
				// menu returns without submitting.
				case 1:
					menuActive = true;
					continueFlag = 0;
					dialogIndex = 0;
					resetLevel();
					clearLists();
					System.gc();
					redraw = true;
					score = 0;
					savedScore = 0;
					screenState = 3;
					break;
			}
		}

		gameAction = 0;
		keyCode = 0;
		repaintFrame();
	}

	private void updateSpawnSerial(int[] bossEntity) {
		// Lets the next boss reuse this boss's bar row.
		spawnSerial = (bossEntity[17] >> 16 & 0x0000ffff) - 1;
	}

	private final void submitRun(int sc) {
		saveScore();
	}

	public final void repaintFrame() {
		// serviceRepaints blocks until paint has run, so each tick's drawing finishes before the
		// next update.
		repaint();
		serviceRepaints();
	}

	private byte[][][] loadActionFrames(int index) {
		byte data[][][] = null;

		try {
			InputStream is = getClass().getResourceAsStream("/bin/action.bin");

			// Same offset table as boss.bin, with the low byte first, but only one discarded byte
			// and no header. Each frame gives a skipped byte, the segment count and 4 box bytes
			// before its 6-byte segments, and the box bytes are stored at the end.
			is.skip(index * 2 + 1);

			int offsetLow = is.read();
			is.skip(is.read() * 256 + offsetLow);
			is.read();
			int actionCount = is.read();
			data = new byte[actionCount][][];
			for (int i = 0; i < data.length; i++) {
				int frameCount = is.read();
				data[i] = new byte[frameCount][];

				for (int j = 0; j < frameCount; j++) {
					is.skip(1);
					int segmentCount = is.read();
					int box1 = is.read();
					int box2 = is.read();
					int box3 = is.read();
					int box4 = is.read();
					data[i][j] = new byte[segmentCount * 6 + 4];

					for (int k = 0; k < segmentCount; k++) {
						data[i][j][0 + 6 * k] = (byte) is.read();
						data[i][j][1 + 6 * k] = (byte) is.read();
						data[i][j][2 + 6 * k] = (byte) is.read();
						data[i][j][3 + 6 * k] = (byte) is.read();
						data[i][j][4 + 6 * k] = (byte) is.read();
						data[i][j][5 + 6 * k] = (byte) is.read();
					}

					data[i][j][segmentCount * 6 + 0] = (byte) box1;
					data[i][j][segmentCount * 6 + 1] = (byte) box2;
					data[i][j][segmentCount * 6 + 2] = (byte) box3;
					data[i][j][segmentCount * 6 + 3] = (byte) box4;
				}
			}
			is.close();
			return data;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return data;
	}

	private int getScriptField(int value, int field) {
		// Field 0 is the two lowest decimal digits, fields 1 and 2 are single digits, and fields 3
		// to 5 two digits each; see updateEnemyScript for a worked word.
		int result = 0;
		switch (field) {
			case 0:
				result = value % 100;
				break;
			case 1:
				value /= 100;
				result = value % 10;
				break;
			case 2:
				value /= 1000;
				result = value % 10;
				break;
			case 3:
				value /= 10000;
				result = value % 100;
				break;
			case 4:
				value /= 1000000;
				result = value % 100;
				break;
			case 5:
				value /= 100000000;
				result = value % 100;
				break;
		}
		return result;
	}

	public final void run() {
		long elapsed;
		long now;
		long lastTick = System.currentTimeMillis();

		// Fixed step: a tick runs once 80 ms have passed since the last one, otherwise the thread
		// sleeps for the rest. A slow tick is not caught up.
		while (!this.quit) {
			now = System.currentTimeMillis();
			elapsed = now - lastTick;

			if (elapsed >= 80L) {
				// While gameMenuScreen is waiting it is updated instead of the game; its finished
				// flag ends the loop.
				if (gameMenuScreen.finished)
					quit = true;
				if (gameMenuScreen.waiting)
					gameMenuScreen.update();
				else {
					if (gameMenuScreen.finished)
						quit = true;
					tick();
				}
				lastTick = now;
			} else {
				try {
					Thread.sleep(80 - elapsed);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
		Royal.exitApp();
	}

	private void drawTransition() {
		switch (transitionType) {
			case 1:
				drawWipeVertical();
				break;
			case 2:
				drawTileGrid();
				break;
			case 3:
				drawRotatingCircle();
				break;
			case 4:
				drawWipeStripes();
				break;
		}
	}

	private void drawWipeVertical() {
		// Two black bars: one from the top with height transitionTop, and a second of the same
		// height starting at transitionBottom.
		fillRectColor(0, 0, 0, screenWidth, transitionTop);
		fillRectColor(0, 0, transitionBottom, screenWidth, transitionTop);
	}

	private void drawTileGrid() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 5; j++) {
				// A 4x5 grid of 44 px cells, each covered by a square of size tileSize growing
				// from its corner.
				fillRectColor(0, i * 44, j * 44, tileSize, tileSize);
			}
		}
	}

	private void drawRotatingCircle() {
		// A 300 px black pie centred on the screen, sweeping spinAngle degrees from 90.
		fillCircle(0x000000, screenWidth / 2, screenHeight / 2, 300, 300, 90, spinAngle);
	}

	private void drawWipeStripes() {
		// Seven pairs of 16 px bands: even bands start at the left edge, odd bands at wipeX.
		for (int i = 0; i < 13; i += 2) {
			fillRectColor(0, 0, i * 16, wipeWidth, 16);
			fillRectColor(0, wipeX, (i + 1) * 16, wipeWidth, 16);
		}
	}

	// dir == true opens the screen (stage start), false closes it (stage end).
	private void setTransition(byte pState, byte tType, boolean dir) {
		// Sets start values so an opening transition begins fully covered and a closing one begins
		// uncovered.
		subState = pState;
		transitionType = tType;
		transitionIn = dir;

		switch (transitionType) {
			case 1:
				if (dir) {
					transitionTop = (short) (screenHeight >> 1);
					transitionBottom = (short) (screenHeight >> 1);
					return;
				}
				transitionTop = 0;
				transitionBottom = (short) screenHeight;
				return;

			case 2:
				if (dir) {
					tileSize = 44;
					return;
				}
				tileSize = 0;
				return;

			case 3:
				if (dir) {
					spinAngle = 360;
					return;
				}
				spinAngle = 0;
				return;

			case 4:
				if (dir) {
					wipeWidth = (short) screenWidth;
					wipeX = 0;
					return;
				}
				wipeWidth = 0;
				wipeX = (short) screenWidth;
				break;

			default:
				break;
		}
	}

	private boolean updateTransition() {
		switch (transitionType) {
			case 1:
				updateWipeVertical();
				break;
			case 2:
				updateTileGrid();
				break;
			case 3:
				paused = updateRotatingCircle();
				break;
			case 4:
				updateWipeStripes();
				break;
		}
		return paused;
	}

	/**
	 * Opening: the bars shrink 2 px per tick until the top one is gone. Closing: they grow until
	 * transitionBottom reaches 64, then finishStage runs.
	 */
	private void updateWipeVertical() {
		repaintFrame();

		if (transitionIn) {
			transitionTop -= 2;
			transitionBottom += 2;

			if (transitionTop <= 0) {
				subState = 0;
			}
			return;
		}
		transitionTop += 2;
		transitionBottom -= 2;
		if (transitionBottom <= 64) {
			finishStage();
		}
	}

	/**
	 * Squares shrink or grow 1 px per tick, about 44 ticks each way.
	 */
	private void updateTileGrid() {
		repaintFrame();

		if (transitionIn) {
			tileSize--;

			if (tileSize <= 0) {
				subState = 0;
			}
			return;
		}
		tileSize++;
		if (tileSize > 44) {
			finishStage();
		}
	}

	/**
	 * 5 degrees per tick, so 72 ticks for a full turn.
	 */
	private boolean updateRotatingCircle() {
		repaintFrame();

		if (transitionIn) {
			spinAngle -= 5;

			if (spinAngle <= 0) {
				subState = 0;
				return true;
			}
		} else {
			spinAngle += 5;

			if (spinAngle > 360) {
				finishStage();
				return true;
			}
		}

		return false;
	}

	/**
	 * Bands change by 2 px per tick; closing ends once they are wider than the screen.
	 */
	private void updateWipeStripes() {
		repaintFrame();

		if (transitionIn) {
			wipeWidth -= 2;

			if (wipeWidth < 0) {
				subState = 0;
			}

			wipeX += 2;
			return;
		}
		wipeWidth += 2;
		if (wipeWidth > screenWidth) {
			finishStage();
		}

		wipeX -= 2;
	}

	// Like drawSpriteFrames for a single prebuilt frame list; leaves the clip as is.
	private void drawSpriteLayer(int x, int y, byte[][] frames, int action, int frame, Image img) {
		int segments = frames[frame].length / 6;
		for (int i = 0; i < segments; i++) {
			screen.setClip(x - frames[frame][6 * i], y - frames[frame][6 * i + 1],
					frames[frame][6 * i] + frames[frame][6 * i + 2],
					frames[frame][6 * i + 1] + frames[frame][6 * i + 3]);
			screen.drawImage(img, x - frames[frame][6 * i + 4], y - frames[frame][6 * i + 5], 0);
		}
	}

	private void drawLivesBar() {
		drawLives();
	}

	private void showHighScores() {
		requestTopList();
	}

	private void requestTopList() {
		this.gameMenuScreen.requestScreen(52);
	}

	private void saveScore() {
		// Play time in seconds since startTimeMillis is recorded and sent along with savedScore.
		// Afterwards savedScore is zeroed and the clock restarts.
		int seconds = (int) (System.currentTimeMillis() - startTimeMillis) / 1000;
		GameMenuScreen.addPlayTime(seconds);

		this.gameMenuScreen.promptUpload(8, savedScore, seconds);

		savedScore = 0;
		startTimeMillis = System.currentTimeMillis();
	}

	private int findRandomTargetAngle(int sx, int sy) {
		// Picks one enemy or boss to the right of the player at random and returns the direction
		// from (sx, sy) toward it.
		Vector ahead = new Vector();
		for (int i = 0; i < enemies.size(); i++) {
			int n[] = (int[]) enemies.elementAt(i);
			if (n[0] > player[0])
				ahead.addElement(n);
		}
		int len = ahead.size();
		if (len == 0)
			return 0;

		Random randn = new Random(new Date().getTime());
		int index = randn.nextInt();
		index = (index >= 0) ? index : -index;
		index %= len;

		int[] n = (int[]) ahead.elementAt(index);

		return getAngleSector(sx, sy, n[0], n[1]);
	}

	private void drawOverlay() {
		drawHealthBar();
		drawPowerBars();
		drawImageClipped(imgHud1, 3, 5, 0, 0, 93, 20, 0);
		drawLivesBar();
		drawScore(score, screenWidth - 2, 2);
		if (warningTimer > 0) {
			drawWarning();
		}
	}

	private void drawHealthBar() {
		if (healthFlashTicks > 0) {
			// The red strip sits right after the yellow bar, converted from healthFlash health
			// units to pixels, and shows for healthFlashTicks paints.
			fillRectColor(0xFF0000, 8 + healthBarWidth, 9, healthFlash * 82 / maxHealth, 4);
			healthFlashTicks--;
		}
		fillRectColor(0xFFFF00, 8, 9, healthBarWidth, 4);
	}

	private void updatePowerBars() {
		// Example: power 50 gives bar A 23 and bar B (50-30)*23/40 = 11. At 130 or more no branch
		// runs, and the bars keep their last widths.
		healthBarWidth = (byte) (player[2] * 82 / maxHealth);

		if (player[7] < 30) {
			powerBarA = (byte) (player[7] * 23 / 30);
		} else if (player[7] < 70) {
			powerBarA = 23;
			powerBarB = (byte) ((player[7] - 30) * 23 / (70 - 30));
		} else if (player[7] < 130) {
			powerBarA = 23;
			powerBarB = 23;
			powerBarC = (byte) ((player[7] - 70) * 23 / (130 - 70));
		}
	}

	private void drawPowerBars() {
		// Full earlier segments are drawn, plus the partial current one.
		if (player[7] < 30) {
			drawImageClipped(imgHud3, 9, 17, 0, 0, powerBarA, 5, 0);
			return;
		}
		if (player[7] < 70) {
			drawImageClipped(imgHud3, 9, 17, 0, 0, 23, 5, 0);
			drawImageClipped(imgHud3, 32, 17, 23, 0, powerBarB, 5, 0);
			return;
		}
		drawImageClipped(imgHud3, 9, 17, 0, 0, 23, 5, 0);
		drawImageClipped(imgHud3, 32, 17, 23, 0, 23, 5, 0);
		drawImageClipped(imgHud3, 55, 17, 46, 0, powerBarC, 5, 0);
	}

	private void drawGameFrame() {
		// menuActive is false while the continue dialog is open, so only the dialog is drawn.
		if (menuActive) {
			drawScrollingBackground();
			if (player[2] > 0) {
				drawSideGuns();
				drawPlayer();
				drawPlayerBullets();
			}
			// drawEnemies draws the enemies and advances their animation.
			drawEnemies();
			drawEnemyBullets();
			drawItems();
			drawEffects();
			drawForeground();
			drawOverlay();
			if (lives < 1) {
				drawColoredText(0xFF0000, failMessage,
						screenWidth / 2 - screen.getFont().stringWidth(failMessage) / 2, screenHeight / 2);
				// Three seconds after the last life is lost, this stage's closing transition
				// starts once. Its end calls finishStage, which shows the game-over image.
				if (!deathHandled && System.currentTimeMillis() - gameOverTime > 3000L) {
					gameOverTime = 0L;
					if (stage == 1) {
						setTransition((byte) 2, (byte) 1, false);
					} else if (stage == 2) {
						setTransition((byte) 2, (byte) 3, false);
					} else if (stage == 3) {
						setTransition((byte) 2, (byte) 2, false);
					} else if (stage == 4) {
						setTransition((byte) 2, (byte) 4, false);
					}
					deathHandled = true;
				}
			}
		}

		if (subState != 0) {
			switch (subState) {
				case 1:
					drawContinueOptions();
					return;
				case 2:
					drawTransition();
					break;
			}
		}
	}

	private int getRayY(int dx, int direction) {
		// dx times the tangent of the direction from the tables, in whole pixels. Example: dx 100
		// at step 1 gives 100*1000/981 = 101, then 101*195/1000 = 19.
		int length = dx * 1000 / cosTable[direction];
		return length * sinTable[direction] / 1000;
	}
}
