/*
 * Holds the per-actor state and draws the whole game view. Each GameScreen instance is one actor,
 * with actors[0] as the player, while static fields hold the map, the viewport, the HUD, the chat
 * buffers and the Graphics that all drawing goes through. Key presses reach handleAction, which
 * checks the tile ahead in tileMap, turns the actor or queues a move through queueMoveTo, and
 * sends a request through ServerConnector. updateAllActors then pops one queued command per actor
 * per tick in runCommands, which steps pixels and scrolls the view. drawFrame paints each frame in
 * layers, or only the title screen while busy is set. setGraphics, setActorCount with setActorAt,
 * and initMap must run before drawing, and setViewport needs the player slot filled.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//主游戏画面
public class GameScreen {
	protected short spriteKind; //角色造型编号
	protected short posX; //绘制左上角X
	protected short posY; //绘制左上角Y
	protected short hitHeight; //可见范围高度
	protected short hitWidth; //可见范围宽度
	protected short moveStep; //移动步长
	/**
	 * tileX and tileY are set to the destination tile as soon as a move is queued, while posX and
	 * posY catch up over the following ticks.
	 */
	protected short tileX; //所在TILE的列
	protected short tileY; //所在TILE的行

	/**
	 * drawActor picks imgBody for actors that are not NPCs and imgNpc for NPCs; imgLoad2 is filled
	 * by loadMapImage when its target is not 1.
	 */
	protected static Image imgBody, imgNpc, imgLoad2; //分别为人物贴图、NPC图片、另一装载图片
	protected static char tileSheetId = 0x1388;

	/**
	 * Indexed [direction][frameIndex]; setSpriteKind fills the four direction rows from
	 * frameTable, so this array must already be allocated with four rows.
	 */
	protected Cell[][] frames; //4方向行走帧切片
	protected Cell currentFrame; //当前帧的切片
	protected short direction; //当前方向
	/**
	 * Indexed [spriteKind][slot][frame], where setSpriteKind maps slot 0 to up, 1 to down, 2 to
	 * left and 3 to right.
	 */
	protected static Cell[][][] frameTable; //人物帧表，预先取得所有帧切片
	protected short frameIndex; //当前帧在动画序列中的索引
	/**
	 * Added to the drawn Y of the body, attack and effect images, but not to the name, bar or hurt
	 * outline.
	 */
	protected short yOffset = 0; //像素偏移值
	protected short actorState; //人物状态
	protected int actorId; //人物的唯一标识
	protected char tag = 0; //标签
	/**
	 * The constructor allocates 21 chars, so a name holds at most 20 characters after the length
	 * char.
	 */
	protected char nameChars[]; //名字，[0]为长度
	protected boolean isNpc = false;
	protected boolean controlled = false; //受玩家键盘控制
	/**
	 * tryInteract tests single bits: bit 0x4 set makes a fire press attack, and bit 0x2 clear
	 * allows the actor hint and the interact request.
	 */
	protected char attrFlags = 0; //属性标志位
	protected boolean hurt = false; //是否受伤
	/**
	 * The overhead bar in drawActor treats hp as a percentage of 30 pixels, while drawPlayerHud
	 * scales it against maxHp.
	 */
	protected char hp; //当前HP
	protected char maxHp; //最大HP
	protected char mp; //当前MP
	protected char maxMp; //最大MP
	protected short cooldown = 0;
	protected boolean inBattle = false; //战斗中
	/**
	 * At -1 the elapsed time since the last hit is far above hitDisplayTime, so no overhead HP bar
	 * shows until a hit time is stored.
	 */
	protected long lastHitTime = -1; //上次攻击命中时间
	/**
	 * A linear queue, not a ring: entries are written at queueTail and read from queueHead, and
	 * both rewind to 0 only when the queue empties.
	 */
	protected short[] moveQueue; //移动指令队列
	protected short queueHead; //队列的头部
	protected short queueTail; //队列的尾部
	protected short queueCount; //当前队列内实际的指令数
	/**
	 * Works as a write gate in reverse: enqueueCommand writes only while this is false,
	 * checkQueueFull opens it and enableQueue closes it again.
	 */
	protected boolean queueReady; //队列是否准备好
	protected boolean attacking = false; //攻击动作开始标记
	protected boolean castingSkill = false;
	/**
	 * Picks the attack image row inside attackImages[spriteKind - 1] and attackFrames[spriteKind -
	 * 1].
	 */
	protected short attackFrame = 0; //攻击用的图片的索引号
	/**
	 * Runs 0 to 3 during an attack or skill animation; drawActor resets it to 0 and clears the
	 * flags after the fourth frame.
	 */
	protected short animTick = 0; //攻击动画的帧号

	protected static byte defaultByte = 0;
	/**
	 * Request layout is [0] request code and then arguments; move, attack and interact requests
	 * send 5 chars, the leave request sends 1.
	 */
	protected static char cmdBuffer[]; //发送指令的缓冲区
	protected static char textBuffer[];
	protected static char tempChars[]; //临时缓冲区
	protected static char uiChars[]; //用于文字缓冲区
	protected static char mapChars[]; //用于文字缓冲区
	protected static int mapSeed = 0;
	/**
	 * Set by tryInteract to the actor in front; its id becomes the attack target sent to the
	 * server.
	 */
	protected static int lastTargetId = 0; //最后选中的目标
	protected static int screenW, screenH;
	protected static char messageStyle;
	protected static char dialogSpeaker;
	protected static boolean firstFrame = true;
	protected static boolean inTransition = false;
	protected static GameScreen instance = null;

	/**
	 * While true, drawFrame draws only the title screen and handleAction ignores every key;
	 * startTitleScroll and resetScroll set it, clearBusy clears it.
	 */
	protected static boolean busy = false; //等待服务器响应
	protected static int chatCount = 0;

	//聊天信息
	protected static StringBuffer playerInfoBuffer, tempBuffer, skillBuffer;
	protected static StringBuffer friendBuffer;
	protected static StringBuffer statusBuffer;
	protected static char confirmText[]; //确认提示文字
	protected static char subText[];
	protected static boolean showBubble = false; //绘制气泡
	protected static short bubbleIndex = 0; //气泡色彩值的索引
	protected static short bubbleTick = 0; //气泡绘制的帧号
	protected static boolean showGrid = true;
	protected static short spareFlag = 0;
	protected static short key1Skill = 0;
	protected static short key3Skill = 5;
	/**
	 * Set by useItem and the key7 action; while true, useItem refuses new skills and drawHud draws
	 * the progress bar each frame.
	 */
	protected static boolean commandPending = false; //指令正在发送或等待中

	protected static char[] helpChars;
	/**
	 * Once nonzero, fire presses on an NPC return at once from tryInteract without sending
	 * anything.
	 */
	protected static short fireLatch = 0;
	protected boolean drawLabel = false; //绘制头顶标志
	protected boolean labelToggle = false;

	protected static short imgWidth = 0; //装载图片的宽度
	protected static short imgHeight = 0; //装载图片的高度
	/**
	 * Each cmdShowDialog command shows the dialogBuffer record at this index and then advances it.
	 */
	protected static short dialogIndex = 0; //下一条要显示的对话消息序号
	protected static Image imgTitle = null;
	protected static boolean animateMap = true;
	/**
	 * -1 means no actor is in front; drawActor also shows the name of the actor whose id matches.
	 */
	protected static int hoverId = -1; //当前选中的目标
	protected static String userName = null, password = null;
	protected static int tradeAmount = 0, tradeItem = 0; //出售的数量, 出售或赠送的物品编号
	protected static boolean loopEffects = false; //特效播放完后: true 重新播放, false 释放槽位
	protected static char moveArg = 0; //进入地图入口时附带的参数

	/**
	 * Index into GameUtil.colorTable used as the drawing colour for this actor.
	 */
	protected char colorIndex = 1; //颜色表索引

	/**
	 * Holds Short ids with no duplicates, kept by addSkillId and removeSkillId and drawn as boxes
	 * by drawStatusIcons.
	 */
	protected static Vector effectIds = new Vector();

	//以下部分专为帧动作准备
	protected static Image[][] attackImages = null; //攻击动作图片
	/**
	 * Indexed [spriteKind - 1][attackFrame][direction][animTick], so animTick 0 to 3 selects one
	 * of four cells.
	 */
	protected static Cell[][][][] attackFrames = null; //攻击动作图片切片
	protected static Image spinnerImage = null; //旋转动画的图片
	protected static short spinnerW = 30; //旋转动画的图片宽度
	protected static short spinnerH = 30; //旋转动画的图片高度
	/**
	 * drawSpinner uses cells 0 to 2, so at least three cells must be present.
	 */
	protected static Cell[] spinnerFrames = null; //帧切片
	protected static Image waitImage = null; //等待动画的图片
	protected static short waitW = 30; //等待动画的图片宽度
	protected static short waitH = 30; //等待动画的图片高度
	protected static Cell[] waitFrames = null; //帧切片
	protected static Image bubbleImage = null;
	/**
	 * Indexed [spriteKind - 1][direction]; drawn under the skill effect while castingSkill is set.
	 */
	protected static Cell[][] bubbleFrames = null;
	protected static Image effectImage = null;
	/**
	 * Indexed by direction; drawActor shifts this cell by a different offset on each of the four
	 * skill ticks.
	 */
	protected static Cell[] effectFrames = null;
	protected static boolean showSpinner = false; //绘制旋转动画
	protected static short spinnerTick = 0; //旋转动画的帧号
	protected static boolean showWait = false; //绘制等待动画
	protected static short waitTick = 0; //等待动画的帧号
	protected static Image lightImage; //光效动画的图片
	protected static short lightTick = 0; //光效的帧号
	protected static short lightOffset = 0;
	protected static char lastKey = 0;
	protected static Image[] skillImages = null;

	protected static Image entryMarkerImage = null; //地图入口标志图片
	protected static Image formLogoImage = null; //表单顶部的标题图片
	/**
	 * drawHud redraws the grid background only when more than gridInterval ms have passed since
	 * this time.
	 */
	protected static long lastGridTime = -1; //上次绘制格子的时间
	protected static int gridInterval = 100; //格子绘制间隔
	/**
	 * In milliseconds; the overhead HP bar shows for 10 seconds after lastHitTime.
	 */
	protected static int hitDisplayTime = 10000; //命中后显示血量时间
	protected static Image titleImage = null; //title背景
	protected static Image titleSprite = null; //title人物
	protected static Cell[] titleFrames = null; //title人物帧集
	protected static int titleFrame = 0; //title用
	/**
	 * The title sprite starts at the right screen edge and walks left first because titleDir
	 * starts at 0.
	 */
	protected static int titleX = GameUtil.screenWidth; //title人物坐标X
	protected static int titleY = 0; //title人物坐标Y
	/**
	 * Pixels the title sprite moves on each drawn title frame, that is at most once every 300 ms.
	 */
	protected static int titleStep = 15; //title人物步伐
	/**
	 * 0 walks left using frames 0 and 1; 1 walks right using frames 2 and 3.
	 */
	protected static int titleDir = 0; //title人物移动方向
	protected static long lastTitleTime = -1; //title动画绘制时间

	//技能编号
	public static short noTarget = 0;
	/**
	 * useItem matches these ids to choose the effect; skillSway through skillFadeOut land two
	 * tiles ahead instead of one.
	 */
	public static short skillSpin = 23;
	public static short skillPulse = 24;
	public static short skillSway = 25;
	public static short skillShakeAlt = 26;
	public static short skillDrop = 27;
	public static short skillFadeOut = 28;
	public static short numKeyMin = 5;
	public static short numKeyMax = 6;
	public static short numKeySelect = 11;

	//MAP
	protected static short mapMinX; //起始点坐标X
	protected static short mapMinY; //起始点坐标Y
	protected static short mapPixelH;
	protected static short mapPixelW;
	protected static short mapRows; //行数
	protected static short mapCols; //列数
	/**
	 * Indexed [row][column]; each byte is a tile id that indexes tileOffsetX and tileOffsetY, and
	 * ids up to GameUtil.walkableMax can be walked on.
	 */
	protected static byte tileMap[][] = null; //每格的TILE编号
	protected static char[] nameBuffer; //名字缓冲区
	protected static char[] textLine; //文字行
	protected static char npcSheetId = 0x1770;
	//TILE
	protected static Image mapImage; //MAPTILE
	protected static char mapEntryCount = 0; //地图入口表的长度
	/**
	 * Each entry stores its column, row and speaker; mapEntryCount, not the array length, bounds
	 * every loop over it.
	 */
	protected static char[][] mapEntries; //地图入口表，[0]=列，[1]=行，[2]=发言者
	protected static char[][] mapEntryText; //地图入口提示文字，[0]为长度
	/**
	 * Reset by allocateMapTable and advanced by addMapEntry, so entries must be added after the
	 * table is allocated.
	 */
	private static char entryIndex = 0; //入口表的写入索引
	protected static short markerPhase = 0; //入口标志跳动阶段
	protected static boolean mapLoaded = false;
	/**
	 * While true, drawFrame skips the background, map, actors and HUD for that frame.
	 */
	protected static boolean mapLoading = false; //MAP装载中
	/**
	 * 40 entries match the 5 by 8 tile grid that loadMapTiles and loadMapAsync register.
	 */
	public static char tileOffsetX[] = new char[40]; //TILE在图片中的X偏移
	public static char tileOffsetY[] = new char[40]; //TILE在图片中的Y偏移
	public static short tileW = GameUtil.tileWidth; //每个TILE的尺寸
	public static short tileH = GameUtil.tileHeight; //同上
	/**
	 * When true, drawScrollingClouds and drawGrid return without drawing.
	 */
	public static boolean sceneReady = false; //为真时不绘制背景动画
	//VIEW
	protected static short viewX; //绘制开始X
	protected static short viewY; //绘制开始Y
	protected static short viewW; //视口宽度
	protected static short viewH; //视口高度
	/**
	 * Copied from the player's moveStep in setViewport, so the view scrolls exactly as far as the
	 * player steps.
	 */
	protected static short scrollStep; //画面滚动步长
	protected static short viewTilesW; //一个视口里有几列TILE
	protected static short viewTilesH; //一个视口里有几行TILE
	protected static short centerX; //视口中心
	protected static short centerY; //同上
	/**
	 * Moves from 0 up to progressMax one pixel per drawProgressBar call and then wraps to 0.
	 */
	protected static short progressStep; //进度条位置
	protected static short barX; //血条距离左上角X
	protected static short barY; //血条距离左上角Y
	protected static byte wallStyle; //窗口样式
	protected static boolean largeView; //大视口显示标记
	/**
	 * Cycled 0 to 3 by nextStatusPage: 0 name, 1 clock, 2 online minutes, 3 nothing.
	 */
	protected static char statusPage; //状态栏显示内容的序号
	protected static Calendar calendar; //日历
	protected static short progressMax = 0; //进度条最大位置
	protected static StringBuffer timeBuffer; //时间显示缓冲区
	protected static StringBuffer onlineBuffer; //上线时间显示缓冲区
	protected static char timeChars[]; //时间显示字符缓冲区
	protected static char onlineChars[]; //上线时间显示字符缓冲区
	protected static boolean showHint = false; //显示提示图标
	/**
	 * chatLine[0] holds the length and the text starts at index 1; drawChatLine fills at most 199
	 * chars after it.
	 */
	protected static char chatLine[]; //用于显示聊天内容的缓冲区
	protected static String emptyString = ""; //空字符串
	protected static String statusText = null; //最近一次网络错误的说明
	protected static char soundLevel = 0; //声音开关时设置的音量级别
	protected static boolean chatVisible; //聊天文字显示标志
	protected static int lineHeight; //聊天内容的行高
	protected static int textY; //聊天内容的文字Y坐标
	protected static int textX; //聊天内容的文字X坐标
	/**
	 * Starts as screen width plus text width and shrinks each frame; the scrolling line ends once
	 * it drops below 0.
	 */
	protected static int textWidth = 0; //聊天内容的滚动剩余宽度
	/**
	 * Records start at index 3 and each is colour, two sender id chars, display flag, channel,
	 * length, then the content, so a record takes 6 plus its length chars.
	 */
	protected static StringBuffer chatLogBuffer; //滚动显示的消息缓冲区，[2]为条数
	/**
	 * Uses the same record layout, so the first record's length char sits at index 8 (3 plus 5
	 * header chars).
	 */
	protected static StringBuffer dialogBuffer; //对话消息缓冲区，[2]为条数
	protected static short chatMaxLines = 10; //聊天列表最大条数
	protected static boolean chatLocked = false;
	protected static String emptyText = ""; //空字符串
	protected static short hintNone = 0; //界面状态:无提示
	protected static short hintActor = 1; //界面状态:人物提示
	protected static short hintEntry = 2; //界面状态:入口提示
	protected static char actorHintChars[] = null; //人物提示文字
	protected static char entryHintChars[] = null; //入口提示文字
	/**
	 * Any handleAction call sets it back to hintNone, and tryInteract with type 0 sets it again
	 * for the tile in front.
	 */
	protected static short hintState = hintNone; //界面状态
	protected static char chatColor = 0; //聊天文字的颜色索引
	/**
	 * drawHud flips it on every draw of a hint, swapping the hint's black and white colours.
	 */
	protected static boolean blinkOn = true; //提示文字闪烁
	/**
	 * When true, drawBackground fills with bgRed, bgGreen and bgBlue instead of the fixed sky
	 * blue.
	 */
	protected static boolean darkBackground = false;
	protected static char bgRed = 0x43;
	protected static char bgGreen = 0xAA;
	protected static char bgBlue = 0xFF;
	protected static char colorR = 0xFF;
	protected static char colorG = 0xFF;
	protected static char colorB = 0xFF;
	//HANDS
	protected static short actorCount; //人物数
	/**
	 * Slot 0 is the player; other slots are reused for NPCs and other players, and a slot counts
	 * only while its actorState is STATE_ACTIVE.
	 */
	protected static GameScreen actors[]; //人物列表，[0]为玩家
	protected static int playerId; //自己PLAYER的Id
	/**
	 * Every draw helper uses this, so setGraphics must run before any drawing.
	 */
	private static Graphics graphics; //绘图用
	protected static Font font;
	public static char bgNone = 0;
	public static char bgClouds = 1; //背景有流动的云
	public static char bgGrid = 2; //背景有格子
	public static char bgThree = 3;
	public static char bgFour = 4;
	/**
	 * drawHud acts only on bgClouds and bgGrid; the other styles draw no background effect.
	 */
	protected static char backgroundStyle = bgNone; //背景样式
	/**
	 * Two clouds with separate X and Y, moving at firstCloudSpeed and secondCloudSpeed pixels per
	 * frame.
	 */
	public static short cloudX[] = new short[2]; //背景动画的横坐标
	public static short cloudY[] = new short[2]; //背景动画的纵坐标
	public static short firstCloudSpeed = 6;
	public static short secondCloudSpeed = 4;
	public static short gridCols; //格子的列数
	public static short gridRows; //格子的行数
	/**
	 * Flipped on each drawGrid call so the checkerboard alternates between two patterns.
	 */
	public static boolean gridPhase = false; //格子交替起始列

	static {
		// This font is applied to the Graphics in setGraphics, and barY and the chat scroll width
		// are measured with it.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL); //指派字体
		font = Font.getFont(0, 1, Font.SIZE_SMALL); //指派字体
	}

	//绘制一帧画面
	protected static void drawFrame() {
		// The layers are drawn back to front, so the HUD painted last covers map and actors;
		// nothing at all is drawn while the map is loading.
		if (true == isBusy()) {
			drawTitleScreen();
		}
		else {
			if (mapLoading == false) {
				drawBackground();
				drawMap(); //画地图
				drawActorsByRow();
				drawStatusIcons(); //画状态
				drawHud(); //画系统文字和消息
			}
		}
	}

	/**
	 * moveQueue and frames are not created here, so initCommandQueue and a four-row frames array
	 * must be set up before the actor is updated or drawn.
	 */
	protected GameScreen() {
		nameChars = new char[21];
		this.actorState = GameUtil.actorInactive;
		this.direction = GameUtil.dirDown; //面向前方
		this.frameIndex = 0;
		this.isNpc = false;
		this.attrFlags = 0;
		String defaultName = "无名";
		this.nameChars[0] = (char) defaultName.length();
		System.arraycopy(defaultName.toCharArray(), 0, nameChars, 1, defaultName.length());
	}

	/**
	 * Shows the first down-facing frame, the same default that setSpriteKind chooses.
	 */
	protected static void resetFrame(GameScreen p) {
		//重置为默认帧
		p.currentFrame = p.frames[GameUtil.dirDown][0];
		p.frameIndex = 0;
	}

	/**
	 * imgNpc is released first and the calling thread then blocks for one second before decoding;
	 * if decoding fails imgNpc stays null and only the stack trace is printed.
	 */
	protected static void loadImage(byte b[], short offset, short len) {
		try {
			imgNpc = null;
			Thread.sleep(1000);
			imgNpc = Image.createImage(b, offset, len);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id is written in decimal, so npcId 12 loads "/resource/img/npc/12.png"; on failure
	 * imgNpc stays null.
	 */
	protected static void loadNpcImage(char npcId) {
		try {
			imgNpc = null;
			Thread.sleep(1000);
			imgNpc = Image.createImage("/resource/img/npc/" + (int) npcId + ".png");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only when more than 12000 ms have passed since GameCanvas.lastKeyTime are the bytes loaded
	 * as the map image and loading entered; otherwise the data is dropped and lastKeyTime is set
	 * to now.
	 */
	protected static void loadImageTimed(byte b[], short offset, short length) {
		try {
			if ((System.currentTimeMillis() - GameCanvas.lastKeyTime) > 12000) {
				loadMapImage(b, offset, length, (short) 1);
				Kindom.game.enterLoading();
			}
			else GameCanvas.lastKeyTime = System.currentTimeMillis();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A target of 1 loads into mapImage; anything else loads into imgLoad2. imgWidth and
	 * imgHeight describe whichever was loaded last.
	 */
	protected static void loadMapImage(byte b[], short offset, short length, short target) {
		try {
			// The slot is cleared before decoding, so on a decode error it stays null instead of
			// keeping the previous image.
			if (target == 1) mapImage = null;
			else imgLoad2 = null;

			if (target == 1) {
				mapImage = Image.createImage(b, offset, length);
				imgWidth = (short) mapImage.getWidth();
				imgHeight = (short) mapImage.getHeight();
			}
			else {
				imgLoad2 = Image.createImage(b, offset, length);
				imgWidth = (short) imgLoad2.getWidth();
				imgHeight = (short) imgLoad2.getHeight();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//设置造型并重置为默认帧
	protected static void setSpriteKind(GameScreen p, short kind) {
		// A kind outside frameTable throws inside the try and is ignored, which can leave only
		// some directions updated.
		try {
			p.spriteKind = kind;
			p.frames[GameUtil.dirUp] = frameTable[kind][0];
			p.frames[GameUtil.dirDown] = frameTable[kind][1];
			p.frames[GameUtil.dirLeft] = frameTable[kind][2];
			p.frames[GameUtil.dirRight] = frameTable[kind][3];
			p.currentFrame = p.frames[GameUtil.dirDown][0];
			p.frameIndex = 0;
		}
		catch (Exception e) {}
	}

	//为人物执行队列中的下一条指令
	protected static void runCommands(GameScreen p) {
		// Each call consumes one command, plus its arguments for cmdSetPosition and cmdWait, so a
		// queued step made by queueMoveTo takes three calls: one to set the position and two to
		// move.
		try {
			// The command is taken before the NPC frame advance, so a move command on an NPC
			// advances its frame twice in that tick.
			short cmd = dequeueCommand(p);

			if (true == p.isNpc) {
				// Every NPC steps its walk frame each tick, even when its queue is empty.
				advanceFrame(p);
			}

			if (cmd == GameUtil.cmdNone) {
				return;
			}
			else if (cmd == GameUtil.cmdMoveUp) { //上走
				moveUp(p);
			}

			else if (cmd == GameUtil.cmdMoveRight) { //右走
				moveRight(p);
			}

			else if (cmd == GameUtil.cmdMoveDown) { //下走
				moveDown(p);
			}

			else if (cmd == GameUtil.cmdMoveLeft) { //左走
				moveLeft(p);
			}
			else if (cmd == GameUtil.cmdSetPosition) { //直接设置位置
				// The two queued values are pixel positions, already converted from tiles by
				// queueMoveTo.
				p.posX = dequeueCommand(p);
				p.posY = dequeueCommand(p);
			}
			else if (cmd == GameUtil.cmdShowDialog) { //显示对话消息
				// Walks the records from the first length char: with dialogIndex 2 and record
				// lengths 4 and 7, offset goes 8, then 18, then 31, since each next length sits
				// length plus 6 chars further on.
				short toReachedMark = dialogIndex; //当前消息的序号
				dialogIndex++;
				short offset = 8;
				short len = (short) dialogBuffer.charAt(offset); //第1条消息的长度
				for (short i = 0; i < toReachedMark; i++) {
					offset = (short) (offset + len + 6);
					len = (short) dialogBuffer.charAt(offset);
				}
				GameUtil.clearChars(GameCanvas.scratchChars); //将现有内容清掉，避免残留
				// Copies the length char together with the content, so scratchChars[0] is the
				// length and the text starts at index 1, as showText is told.
				dialogBuffer.getChars(offset, offset + len + 1, GameCanvas.scratchChars, 0);

				Kindom.game.showText(GameUtil.dialogSystem, "对话", GameCanvas.scratchChars, (short) 1, len);
			}
			else if (cmd == GameUtil.cmdResetMenu) {
				Kindom.game.resetMenu();
			}
			else if (cmd == GameUtil.cmdWait) { //等待下一条指令的值作为时长
				// The wait length is the next queued value; sleeping blocks the thread that runs
				// updateAllActors, so every other actor waits too.
				Thread.sleep(waitForCommand(p));
			}
			else if (cmd == GameUtil.cmdLeave) { //离开
				// Sets pendingState to the map state before queueing the one-char leave request.
				Kindom.pendingState = GameUtil.stateMap;
				cmdBuffer[0] = (char) GameUtil.reqLeave;
				ServerConnector.queueRequest(cmdBuffer, (short) 1);
			}
		}
		catch (Exception e) {}
	}

	//绘制人物
	protected static void drawActor(GameScreen p) {
		Image curImg = imgNpc;

		// The controlled actor is drawn here without the viewport or game state checks; the later
		// block skips its body but still draws its hurt outline.
		if (p.controlled) { //主人物
			setColorInt(GameUtil.colorTable[p.colorIndex]);
			if (true == p.attacking) {
				if (false == p.castingSkill) {
					// Attack frames come from attackImages[spriteKind - 1], so spriteKind 0 must not
					// reach this path. The animation runs four ticks (0 to 3), then the flags
					// clear.
					drawImageWithBox(attackImages[p.spriteKind - 1][p.attackFrame], attackFrames[p.spriteKind - 1][p.attackFrame][p.direction][p.animTick], (short) (p.posX - viewX), (short) (p.posY - viewY + p.yOffset));
					p.animTick++;
					if (p.animTick > 3) {
						p.attacking = false;
						p.animTick = 0;
					}
				}
				//使用技能
				else {
					// A skill draws the bubble cell under the effect cell, and the effect cell is
					// offset per tick to make it sway.
					drawImageWithBox(bubbleImage, bubbleFrames[p.spriteKind - 1][p.direction], (short) (p.posX - viewX), (short) (p.posY - viewY + p.yOffset));
					//左右波动
					if (0 == p.animTick) {
						drawImageWithBox(effectImage, effectFrames[p.direction], (short) (p.posX - viewX), (short) (p.posY - viewY + p.yOffset - 2));
					}

					else if (1 == p.animTick) {
						drawImageWithBox(effectImage, effectFrames[p.direction], (short) (p.posX - viewX - 1), (short) (p.posY - viewY + p.yOffset - 3));
					}

					else if (2 == p.animTick) {
						drawImageWithBox(effectImage, effectFrames[p.direction], (short) (p.posX - viewX - 4), (short) (p.posY - viewY + p.yOffset - 6));
					}

					else if (3 == p.animTick) {
						drawImageWithBox(effectImage, effectFrames[p.direction], (short) (p.posX - viewX + 1), (short) (p.posY - viewY + p.yOffset - 1));
					}

					p.animTick++;
					if (p.animTick > 3) {
						p.attacking = false;
						p.castingSkill = false;
						p.animTick = 0;
					}
				}

			}
			else {
				drawImageWithBox(imgBody, p.currentFrame, (short) (p.posX - viewX), (short) (p.posY - viewY + p.yOffset));
			}

			if (true == animateMap) {
				// The light image rises one pixel per frame as lightTick runs 0 to 5 and then
				// drops back, drawn 3 pixels right of the actor.
				graphics.drawImage(lightImage, (short) (p.posX - viewX + 3), (short) (p.posY - viewY + p.yOffset - lightTick - lightOffset), Graphics.TOP | Graphics.LEFT);
				lightTick++;
				if (lightTick > 5) {
					lightTick = 0;
				}
			}

			if (showBubble) {
				drawEffect(p);
			}

			if (showGrid) {}
		}
		if (p.isNpc) {
			// An NPC with spriteKind 0 is not drawn at all, and its removal state is not advanced.
			if (p.spriteKind == 0) {
				return;
			}
		}
		else {
			// Actors that are not NPCs use imgBody; others use imgNpc.
			curImg = imgBody;
		}

		// An actor marked removing is drawn one last time, and at the end of this block it becomes
		// removed.
		if (p.actorState == GameUtil.STATE_ACTIVE || p.actorState == GameUtil.actorRemoving) {
			short rightEdge = (short) (p.posX + p.hitWidth);
			short bottomEdge = (short) (p.posY + p.hitHeight);
			try {
				if ((p.posX <= (viewX + viewW) && rightEdge >= 0) && (p.posY <= (viewY + viewH) && bottomEdge >= 0)) { //只在视口内可见时才绘制
					// Actors other than the controlled one are drawn only in the map or transfer
					// states.
					if (GameUtil.stateMap == Kindom.state || GameUtil.stateTransfer == Kindom.state) {
						try {
							if (p.controlled == false) {
								setColorInt(GameUtil.colorTable[p.colorIndex]);
								if (true == p.attacking && false == p.isNpc) {
									if (false == p.castingSkill) {
										drawImageWithBox(attackImages[p.spriteKind - 1][p.attackFrame], attackFrames[p.spriteKind - 1][p.attackFrame][p.direction][p.animTick], (short) (p.posX - viewX), (short) (p.posY - viewY + p.yOffset));
										p.animTick++;
										if (p.animTick > 3) {
											p.attacking = false;
											p.animTick = 0;
										}
									}
									//使用技能
									else {
										drawImageWithBox(bubbleImage, bubbleFrames[p.spriteKind - 1][p.direction], (short) (p.posX - viewX), (short) (p.posY - viewY + p.yOffset));
										//左右波动
										if (0 == p.animTick) {
											drawImageWithBox(effectImage, effectFrames[p.direction], (short) (p.posX - viewX), (short) (p.posY - viewY + p.yOffset - 2));
										}

										else if (1 == p.animTick) {
											drawImageWithBox(effectImage, effectFrames[p.direction], (short) (p.posX - viewX - 1), (short) (p.posY - viewY + p.yOffset - 3));
										}

										else if (2 == p.animTick) {
											drawImageWithBox(effectImage, effectFrames[p.direction], (short) (p.posX - viewX - 4), (short) (p.posY - viewY + p.yOffset - 6));
										}

										else if (3 == p.animTick) {
											drawImageWithBox(effectImage, effectFrames[p.direction], (short) (p.posX - viewX + 1), (short) (p.posY - viewY + p.yOffset - 1));
										}

										p.animTick++;
										if (p.animTick > 3) {
											p.attacking = false;
											p.castingSkill = false;
											p.animTick = 0;
										}
									}

								}
								else {
									drawImageWithBox(curImg, p.currentFrame, (short) (p.posX - viewX), (short) (p.posY - viewY + p.yOffset));
									// The bar is 30 pixels wide at hp 100, so hp 50 fills 15
									// pixels; it shows only within hitDisplayTime ms of the last
									// hit and while hp is not 0.
									if (((System.currentTimeMillis() - p.lastHitTime) < hitDisplayTime) && (0 != p.hp)) {
										setColor((short) 255, (short) 0, (short) 0);
										fillRectangle((short) (p.posX - viewX + 1), (short) (p.posY - viewY - GameCanvas.lineHeight), (short) (30 * p.hp / 100), 2);
										setColor((short) 255, (short) 255, (short) 255);
										drawRectangle((short) (p.posX - viewX + 1), (short) (p.posY - viewY - GameCanvas.lineHeight), 30, 2);
									}
								}
							}
							//被攻击后的绘制
							if (p.hurt && (false == Kindom.isTimerExpired())) {
								setColor((short) 255, (short) 0, (short) 0);
								drawRectangle((short) (p.posX - viewX), (short) (p.posY - viewY), GameUtil.tileWidth, GameUtil.tileHeight);
							}
							else p.hurt = false;

							//绘制名字
							if ((animateMap || (hoverId != -1 && hoverId == p.actorId)) && (!p.controlled && GameUtil.STATE_PENDING_MAP != Kindom.pendingState)) {
								setColor((short) 0, (short) 0, (short) 0);
								drawChars(p.nameChars, (short) 1, (short) p.nameChars[0], (short) (p.posX - viewX + 1), (short) (p.posY - viewY - GameCanvas.lineHeight + 5));
								setColor((short) 255, (short) 255, (short) 255);
								drawChars(p.nameChars, (short) 1, (short) p.nameChars[0], (short) (p.posX - viewX), (short) (p.posY - viewY - GameCanvas.lineHeight + 4));
							}

							// The marker shows only on every other draw because labelToggle flips
							// each time, which makes it blink.
							if (p.isNpc && p.drawLabel) {
								if (p.labelToggle) {
									setColor((short) 255, (short) 0, (short) 0);
									drawImageAt(GameUtil.images[GameUtil.imgMarker], (short) (p.posX - viewX + 1), (short) (p.posY - viewY - 10));
									p.labelToggle = false;
								}
								else p.labelToggle = true;
							}

						}
						catch (Exception e) {
							System.out.println("SPD0");
							e.printStackTrace();
						}
					}
				}
				else if (!p.isNpc) {}
			}
			catch (Exception e) {

			}
			if (p.actorState == GameUtil.actorRemoving) {
				p.actorState = GameUtil.actorRemoved;
			}
		}
	}

	//指定人物初始位置
	protected static void setTilePosition(GameScreen p, short x, short y) {
		// If currentFrame is null only the tile is stored, and posX and posY keep their old
		// values.
		p.tileX = x;
		p.tileY = y;
		if (null != p.currentFrame) {
			// Cell.width and Cell.height are the frame size. The frame is centred across the
			// tile and its bottom is aligned with the tile's. With 16-pixel tiles and a 24x32
			// frame, left is 4 and top is 16, so tile (3,2) maps to pixel (44,16).
			int left = (p.currentFrame.width - GameUtil.tileWidth) / 2;
			int top = p.currentFrame.height - GameUtil.tileHeight;
			p.posX = (short) (x * GameUtil.tileWidth - left);
			p.posY = (short) (y * GameUtil.tileHeight - top);
		}
	}

	/**
	 * drawActor draws the actor once more and then changes the state to removed.
	 */
	protected static void markRemoved(GameScreen p) {
		p.actorState = GameUtil.actorRemoving;
	}

	/**
	 * Callers pass the tile being left, so the actor first snaps to that tile's pixel position and
	 * then steps twice by moveStep; from tile (3,2) with 16-pixel tiles and a 24x32 frame it snaps
	 * to (44,16). If the tail is at capacity the gate stays closed and nothing is queued.
	 */
	protected static void queueMoveTo(GameScreen p, short nextX, short nextY, short cmd) {
		int left = (p.currentFrame.width - GameUtil.tileWidth) / 2;
		int top = p.currentFrame.height - GameUtil.tileHeight;
		short drawX = (short) (nextX * GameUtil.tileWidth - left);
		short drawY = (short) (nextY * GameUtil.tileHeight - top);
		checkQueueFull(p);
		enqueueCommand(p, GameUtil.cmdSetPosition);
		enqueueCommand(p, drawX);
		enqueueCommand(p, drawY);
		enqueueCommand(p, cmd);
		enqueueCommand(p, cmd);
		enableQueue(p);
	}

	/**
	 * The destination tile is stored before the animation runs, so collision and interaction
	 * checks already see the actor on its new tile.
	 */
	protected static void queueUpMove(GameScreen p, short prevX, short prevY) {
		p.direction = GameUtil.dirUp;
		p.tileX = prevX;
		p.tileY = (short) (prevY - 1);
		queueMoveTo(p, prevX, prevY, GameUtil.cmdMoveUp);
	}

	protected static void queueDownMove(GameScreen p, short prevX, short prevY) {
		p.direction = GameUtil.dirDown;
		p.tileX = prevX;
		p.tileY = (short) (prevY + 1);
		queueMoveTo(p, prevX, prevY, GameUtil.cmdMoveDown);
	}

	protected static void queueLeftMove(GameScreen p, short prevX, short prevY) {
		p.direction = GameUtil.dirLeft;
		p.tileX = (short) (prevX - 1);
		p.tileY = prevY;
		queueMoveTo(p, prevX, prevY, GameUtil.cmdMoveLeft);
	}

	protected static void queueRightMove(GameScreen p, short prevX, short prevY) {
		p.direction = GameUtil.dirRight;
		p.tileX = (short) (prevX + 1);
		p.tileY = prevY;
		queueMoveTo(p, prevX, prevY, GameUtil.cmdMoveRight);
	}

	/**
	 * Wraps to 0 after GameUtil.frameCount frames within the current direction's row.
	 */
	protected static void advanceFrame(GameScreen p) {
		p.frameIndex++;
		if (p.frameIndex >= GameUtil.frameCount) {
			p.frameIndex = 0;
		}
		p.currentFrame = p.frames[p.direction][p.frameIndex];
	}

	/**
	 * Only the controlled actor in the map state scrolls the view; other actors just move in world
	 * pixels.
	 */
	protected static void moveUp(GameScreen p) {
		p.direction = GameUtil.dirUp;
		advanceFrame(p);
		p.posY = (short) (p.posY - p.moveStep);
		if ((p.controlled == true) && Kindom.state == GameUtil.stateMap) scrollUp();
	}

	protected static void moveRight(GameScreen p) {
		p.direction = GameUtil.dirRight;
		advanceFrame(p);
		p.posX = (short) (p.posX + p.moveStep);
		if ((p.controlled == true) && Kindom.state == GameUtil.stateMap) scrollRight();
	}

	protected static void moveDown(GameScreen p) {
		p.direction = GameUtil.dirDown;
		advanceFrame(p);
		p.posY = (short) (p.posY + p.moveStep);
		if ((p.controlled == true) && Kindom.state == GameUtil.stateMap) scrollDown();
	}

	protected static void moveLeft(GameScreen p) {
		p.direction = GameUtil.dirLeft;
		advanceFrame(p);
		p.posX = (short) (p.posX - p.moveStep);
		if ((p.controlled == true) && Kindom.state == GameUtil.stateMap) scrollLeft();
	}

	/**
	 * Turning always restarts the walk cycle at frame 0 of the new direction.
	 */
	protected static void setDirection(GameScreen p, short direction) {
		p.direction = direction;
		p.currentFrame = p.frames[p.direction][0];
	}

	/**
	 * A direction key first turns the actor; only when it already faces that way, the tile ahead
	 * is inside the map and walkable, and no NPC stands there does it queue a step and send a move
	 * request with the old tile.
	 */
	protected static void handleAction(GameScreen p, int action) {
		int stepped = 0;

		// Input is ignored entirely while a map change is pending and, after clearing the hint,
		// while busy.
		if (GameUtil.STATE_PENDING_MAP == Kindom.pendingState) return;
		if (hintState != hintNone) hintState = hintNone;

		if (busy)
		return;

		// No key acts while the actor still has queued commands or its queue gate is open, so a
		// step must finish before the next key counts.
		if (hasPendingCommand(p) == false) {
			if (GameUtil.keyInteract == action) { //原地交互
				tryInteract(p, p.tileX, p.tileY, (short) 2);
			}
			else if (GameUtil.key1 == action) {
				useItem(key1Skill);
			}
			else if (GameUtil.key3 == action) {
				useItem(key3Skill);
			}
			else if (GameUtil.keyHash == action) { //打开聊天
				flushChat(GameCanvas.currentTitleMode);
				Kindom.game.prevRow();
			}
			else if (GameUtil.key7 == action) {
				// Sends the action request and draws the progress bar at once; commandPending
				// keeps the bar drawn from drawHud afterwards.
				GameCanvas.sendCommand((char) GameUtil.reqAction, 0);
				commandPending = true;
				drawProgressBar();
			}
			else if (GameUtil.key9 == action) { //切换状态栏内容
				nextStatusPage();
			}
			else if (GameUtil.key0 == action) {
				Kindom.sendForm.showMode(GameUtil.reqInteract);
			}
			else if (GameUtil.keyStar == action) {
				// The star key opens the cancel menu from the main state, and otherwise cycles
				// player info, skill info and chat, then resets the menu.
				if (GameCanvas.currentState == GameCanvas.stateMain) {
					Kindom.game.openState(GameUtil.CMD_CANCEL_TEXT);
				}
				else {
					if (GameCanvas.currentMenu == GameUtil.CMD_CANCEL_TEXT) {
						GameCanvas.showActorInfo(getPlayer(), true);
					}
					else if (GameCanvas.currentMenu == GameUtil.CMD_QUERY_PLAYER) {
						Kindom.game.openState(GameUtil.CMD_SKILL_INFO);
					}

					else if (GameCanvas.currentMenu == GameUtil.CMD_SKILL_INFO) {
						flushChat(GameCanvas.currentTitleMode);
						Kindom.game.prevRow();
					}
					else Kindom.game.resetMenu();
				}
			}
			else if (action == GameUtil.keyUp) {
				// cmdBuffer becomes [reqMove, old column, old row, direction, stepped], but it is
				// sent only when stepped is 1.
				cmdBuffer[0] = (char) GameUtil.reqMove;
				short direction = GameUtil.dirUp;
				stepped = 0;

				//未越界且可通行
				if ((p.tileY > 0) && (!hasPendingCommand(p))) {
					// tileMap is indexed [row][column], so the tile above is one row lower in the
					// first index.
					if (tileMap[p.tileY - 1][p.tileX] <= GameUtil.walkableMax) {
						// Type 3 returns true only for an NPC on the tile ahead under the
						// current facing. That facing matters only when it equals the pressed
						// direction, which a move requires anyway.
						if (!tryInteract(p, p.tileX, p.tileY, (short) 3)) {
							if (direction == p.direction) {
								stepped = 1;
								cmdBuffer[1] = (char) p.tileX;
								cmdBuffer[2] = (char) p.tileY;
								queueUpMove(p, p.tileX, p.tileY);
							}
						}
					}

				}

				cmdBuffer[3] = (char) direction;
				cmdBuffer[4] = (char) stepped;

				setDirection(p, direction);
				// After turning, a type 0 interaction refreshes the entry and actor hints for the
				// new facing.
				tryInteract(p, p.tileX, p.tileY, (short) 0);

				if (stepped >= 1) {
					ServerConnector.queueRequest(cmdBuffer, (short) 5);
				}
			}
			else if (action == GameUtil.keyRight) {
				cmdBuffer[0] = (char) GameUtil.reqMove;
				short direction = GameUtil.dirRight;
				stepped = 0;

				//未越界且可通行
				if ((p.tileX < mapCols - 1) && (!hasPendingCommand(p))) {
					if (tileMap[p.tileY][p.tileX + 1] <= GameUtil.walkableMax) {
						if (!tryInteract(p, p.tileX, p.tileY, (short) 3)) {
							if (direction == p.direction) {
								stepped = 1;
								cmdBuffer[1] = (char) p.tileX;
								cmdBuffer[2] = (char) p.tileY;
								queueRightMove(p, p.tileX, p.tileY);
							}
						}
					}

				}

				cmdBuffer[3] = (char) direction;
				cmdBuffer[4] = (char) stepped;

				setDirection(p, direction);
				tryInteract(p, p.tileX, p.tileY, (short) 0);

				if (stepped >= 1) {
					ServerConnector.queueRequest(cmdBuffer, (short) 5);
				}
			}

			else if (action == GameUtil.keyDown) {
				cmdBuffer[0] = (char) GameUtil.reqMove;
				short direction = GameUtil.dirDown;
				stepped = 0;

				//未越界且可通行
				if ((p.tileY < mapRows - 1) && (!hasPendingCommand(p))) {
					if (tileMap[p.tileY + 1][p.tileX] <= GameUtil.walkableMax) {
						if (!tryInteract(p, p.tileX, p.tileY, (short) 3)) {
							if (direction == p.direction) {
								stepped = 1;
								cmdBuffer[1] = (char) p.tileX;
								cmdBuffer[2] = (char) p.tileY;
								queueDownMove(p, p.tileX, p.tileY);
							}
						}
					}

				}

				cmdBuffer[3] = (char) direction;
				cmdBuffer[4] = (char) stepped;

				setDirection(p, direction);
				tryInteract(p, p.tileX, p.tileY, (short) 0);

				if (stepped >= 1) {
					ServerConnector.queueRequest(cmdBuffer, (short) 5);
				}
			}
			else if (action == GameUtil.keyLeft) {
				cmdBuffer[0] = (char) GameUtil.reqMove;
				short direction = GameUtil.dirLeft;
				stepped = 0;

				//未越界且可通行
				if ((p.tileX > 0) && (!hasPendingCommand(p))) {
					if (tileMap[p.tileY][p.tileX - 1] <= GameUtil.walkableMax) {
						if (!tryInteract(p, p.tileX, p.tileY, (short) 3)) {
							if (direction == p.direction) {
								stepped = 1;
								cmdBuffer[1] = (char) p.tileX;
								cmdBuffer[2] = (char) p.tileY;
								queueLeftMove(p, p.tileX, p.tileY);
							}
						}
					}

				}

				cmdBuffer[3] = (char) direction;
				cmdBuffer[4] = (char) stepped;

				setDirection(p, direction);
				tryInteract(p, p.tileX, p.tileY, (short) 0);

				if (stepped >= 1) {
					ServerConnector.queueRequest(cmdBuffer, (short) 5);
				}
			}

		}
	}

	/**
	 * interactType 0 refreshes hints, 2 acts on the fire key, 3 checks for a blocker. Map entries
	 * are matched on the player's own tile; actors are matched on the tile in front.
	 */
	protected static boolean tryInteract(GameScreen player, short playerTileX, short playerTileY, short interactType) {
		boolean result = false;
		int menuPending = 0;
		short fixX = playerTileX;
		short fixY = playerTileY;

		//地图入口表
		if (2 == interactType || 0 == interactType) {
			// Map entries are matched against the player's own tile, not the tile in front.
			for (int i = 0; i < mapEntryCount; i++) {
				if (mapEntries[i][0] == fixX) {
					if (mapEntries[i][1] == fixY) {
						if (2 == interactType) {
							dialogSpeaker = mapEntries[i][2]; //获取发言者
							int offset = 0;
							// Copies the entry text without its length char, so the shown text
							// starts at index 0.
							for (int ii = 0; ii < mapEntryText[i][0]; ii++) {
								GameCanvas.inputChars[offset] = mapEntryText[i][ii + 1];
								offset++;
							}

							// Entry dialog text is the entry prompt, a space (32), then newsText.
							// inputChars must hold all of it.
							GameCanvas.inputChars[offset] = 32;
							offset += 1;
							for (int ii = 0; ii < GameUtil.newsText.length; ii++) {
								GameCanvas.inputChars[offset] = GameUtil.newsText[ii];
								offset++;
							}

							Kindom.game.showText(GameCanvas.SUB_FIVE, "", GameCanvas.inputChars, (short) 0, (short) offset);
							return result;
						}
						else if (0 == interactType) {
							entryHintChars = mapEntryText[i];
							hintState = hintEntry;
						}
						// Only the first entry on the tile is used for the hint.
						break;
					}
				}
			}
		}

		// The actor lookup uses the player's current facing to pick the tile in front.
		GameScreen tryPerson = findActorAt(player, playerTileX, playerTileY);
		if (null != tryPerson) {
			lastTargetId = tryPerson.actorId; //记录最后选中的目标
			hoverId = tryPerson.actorId;
			if (tryPerson.isNpc) {
				if (0 == interactType) {
					// OR with 0xfffd sets every bit but 0x2, so the result is 0xffff only when bit
					// 0x2 is set; attrFlags 0 gives 0xfffd and shows the hint, attrFlags 2 gives
					// 0xffff and does not.
					if ((tryPerson.attrFlags | 0xfffd) != 0xffff) {
						hintState = hintActor;
					}
				}
				else if (2 == interactType) {
					// fireLatch works as a latch: once nonzero, further fire presses on an NPC send
					// nothing and report handled.
					if (0 != fireLatch) {
						return true;
					}
					fireLatch = 1;
					tryPerson.hurt = true;
					// True only when bit 0x4 is set; the target id is split into two chars by
					// intToChars for the attack request.
					if ((tryPerson.attrFlags | 0xfffb) == 0xffff) {
						cmdBuffer[0] = (char) GameUtil.reqAttack;
						cmdBuffer[1] = (char) GameUtil.attackNormal;

						char[] uniStr = GameUtil.intToChars(lastTargetId);
						cmdBuffer[2] = uniStr[0];
						cmdBuffer[3] = uniStr[1];
						cmdBuffer[4] = 0x0000;
						ServerConnector.queueRequest(cmdBuffer, (short) 5);
						return true;
					}
					else if ((tryPerson.attrFlags | 0xfffd) != 0xffff) {
						cmdBuffer[0] = (char) GameUtil.reqInteract;
						cmdBuffer[1] = 1;

						char[] uniStr = GameUtil.intToChars(tryPerson.actorId);
						cmdBuffer[2] = uniStr[0];
						cmdBuffer[3] = uniStr[1];
						cmdBuffer[4] = 0x0000;
						ServerConnector.queueRequest(cmdBuffer, (short) 5);
						return true;
					}
					else {
						// Reached when bit 0x4 is clear and bit 0x2 is set; builds a one-row
						// target menu from confirmText, which is opened below.
						Kindom.game.startList(GameCanvas.MENU_TARGET);
						Kindom.game.appendRow(confirmText, (short) 1, (short) confirmText[0], 1);
						menuPending = 1;
					}
				}

				else if (3 == interactType) {
					result = true;
				}
			}
			else {
				// Fire on an actor that is not an NPC shows its name instead of acting.
				if (2 == interactType) {
					lastTargetId = tryPerson.actorId;
					int offset = 0;
					for (int i = 0; i < tryPerson.nameChars[0]; i++) {
						GameCanvas.inputChars[offset] = tryPerson.nameChars[i + 1];
						offset++;
					}

					Kindom.game.showText(GameCanvas.SUB_SIX, "", GameCanvas.inputChars, (short) 0, (short) offset);
					return true;
				}
			}
		}
		else {
			hoverId = -1;
		}

		// A fire press reaches the settings menu only when there is no entry on the player's tile
		// and no actor in front, because every other fire path has already returned.
		if (1 == menuPending) {
			Kindom.game.openMenu();
		}
		else if (2 == interactType) {
			Kindom.game.openState(GameCanvas.MENU_SETTINGS);
		}

		return result;
	}

	protected static void initCommandQueue(GameScreen p) {
		if (p == getPlayer()) {
			// The player gets 200 slots; other actors get queueSize plus 10.
			p.moveQueue = new short[200];
		}
		else {
			p.moveQueue = new short[GameUtil.queueSize + 10];
		}

		p.queueTail = 0;
		p.queueHead = 0;
		p.queueCount = 0;
		p.queueReady = true;
	}

	/**
	 * Other actors are checked against queueSize, not their array length, so a tail at queueSize -
	 * 1 still fits the five entries of one queued step in the ten spare slots.
	 */
	protected static void checkQueueFull(GameScreen p) {
		int i = 0;

		if (p == getPlayer()) {
			i = 200;
		}
		else {
			i = GameUtil.queueSize;
		}

		if (p.queueTail < i) {
			p.queueReady = false;
		}

	}

	protected static void enableQueue(GameScreen p) {
		p.queueReady = true;
	}

	/**
	 * queueTail points at the last written entry, not one past it; writing into an empty queue
	 * rewinds both ends to 0 first.
	 */
	protected static void enqueueCommand(GameScreen p, short command) {
		try {
			if (!p.queueReady) {
				if (0 == p.queueCount) {
					p.queueHead = 0;
					p.queueTail = 0;
					p.moveQueue[p.queueTail] = command;
					p.queueCount = 1;
				}
				else {
					p.queueTail++;
					p.moveQueue[p.queueTail] = command;
					p.queueCount++;
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * An empty queue returns GameUtil.cmdNone and rewinds head and tail, so indexes never grow
	 * while the actor is idle.
	 */
	protected static short dequeueCommand(GameScreen p) {
		try {
			if (p.queueCount > 0) {
				short cmd = p.moveQueue[p.queueHead];
				p.queueHead++;
				p.queueCount--;
				return cmd;
			}
			else {
				//队列空时重新开头
				p.queueTail = 0;
				p.queueHead = 0;
			}
		}
		catch (Exception e) {}
		return GameUtil.cmdNone;
	}

	/**
	 * Waits at most three 100 ms sleeps, about 300 ms, for a value to arrive and returns
	 * GameUtil.cmdNone if none does.
	 */
	protected static short waitForCommand(GameScreen p) {
		int i = 0;

		//有下1条时马上执行，不必等待
		if (p.queueCount > 0) {
			return dequeueCommand(p);
		}

		//最多等待3次
		do {
			if (3 == i) {
				return GameUtil.cmdNone;
			}
			try {
				Thread.sleep(100);
				i++;
			}
			catch (Exception ex) {}
		} while (p.queueCount <= 0);

		return dequeueCommand(p);
	}

	protected static boolean hasPendingCommand(GameScreen p) {
		// An open gate counts as pending, so input is blocked while queueMoveTo is in the middle
		// of writing.
		if (p.queueCount > 0 || !p.queueReady) {
			return true;
		}
		return false;
	}

	protected static void clearBusy() {
		busy = false;
	}

	protected static boolean isBusy() {
		return busy;
	}

	protected static void drawEffect(GameScreen p) {
		setColorInt(GameUtil.colorTable[bubbleIndex]);
		// bubbleTick cycles 0, 1, 2; the ellipse narrows from 18 to 11 to 5 pixels wide and shifts
		// right as it narrows.
		if (bubbleTick > 2) {
			bubbleTick = 0;
		}

		short offsetX = 0;
		int width = 0;
		if (0 == bubbleTick) {
			offsetX = (short) (p.posX - viewX - 2);
			width = 18;
		}

		else if (1 == bubbleTick) {
			offsetX = (short) (p.posX - viewX);
			width = 11;
		}

		else if (2 == bubbleTick) {
			offsetX = (short) (p.posX - viewX + 3);
			width = 5;
		}

		drawArc(offsetX, (short) (p.posY - viewY), (short) (width), (short) (24), (short) 0, (short) 360);
		bubbleTick++;
	}

	protected static void useItem(short skillId) {
		short offsetX = 0;
		short offsetY = 0;
		short effectId = 0;

		// A skill id of -1 or a command already pending does nothing; otherwise commandPending
		// stays set after this call.
		if (skillId == -1 || false != commandPending) {
			return;
		}

		GameScreen p = getPlayer();

		commandPending = true;

		// With no MP the request is sent for noTarget instead of the chosen skill.
		if ('\0' == p.mp) {
			skillId = noTarget;
		}

		// The request is sent before the effect is chosen, so an unknown skill id still reaches
		// the server but shows no effect.
		GameCanvas.sendCommand((char) GameUtil.reqSkill, (char) skillId);

		int playerTileX = p.tileX;
		int playerTileY = p.tileY;
		if (GameUtil.dirLeft == p.direction) {
			offsetX = -1;
		}
		else if (GameUtil.dirRight == p.direction) {
			offsetX = 1;
		}

		else if (GameUtil.dirUp == p.direction) {
			offsetY = -1;
		}

		else if (GameUtil.dirDown == p.direction) {
			offsetY = 1;
		}

		if (1 == noTarget) {
			effectId = 0;

		}
		else if (skillSpin == skillId) {
			effectId = GameCanvas.EFFECT_SPIN;

		}
		else if (skillPulse == skillId) {
			effectId = GameCanvas.EFFECT_PULSE;

		}
		else if (skillSway == skillId) { //以下技能作用于前方第2格
			effectId = GameCanvas.EFFECT_SWAY;
			offsetX = (short) (2 * offsetX);
			offsetY = (short) (2 * offsetY);
		}
		else if (skillShakeAlt == skillId) {
			effectId = GameCanvas.EFFECT_SHAKE_ALT;
			offsetX = (short) (2 * offsetX);
			offsetY = (short) (2 * offsetY);
		}
		else if (skillDrop == skillId) {
			effectId = GameCanvas.EFFECT_DROP;
			offsetX = (short) (2 * offsetX);
			offsetY = (short) (2 * offsetY);
		}
		else if (skillFadeOut == skillId) {
			effectId = GameCanvas.EFFECT_FADE_OUT;
			offsetX = (short) (2 * offsetX);
			offsetY = (short) (2 * offsetY);
		}
		else {
			if (noTarget == skillId) {
				effectId = 0;
			}
			else {
				return;
			}
		}
		GameCanvas.addEffect(p, effectId, (short) (playerTileX + offsetX), (short) (playerTileY + offsetY), p.direction, (short) 1, (short) 1);
	}

	//取面前一格的人物
	protected static GameScreen findActorAt(GameScreen face, short tile_x, short tile_y) {
		// A facing that matches none of the four directions leaves the tile unchanged, so the
		// actor's own tile is searched.
		if (GameUtil.dirUp == face.direction) {
			tile_y -= 1;
		}
		else if (GameUtil.dirDown == face.direction) {
			tile_y += 1;
		}
		else if (GameUtil.dirLeft == face.direction) {
			tile_x -= 1;
		}
		else if (GameUtil.dirRight == face.direction) {
			tile_x += 1;
		}

		short num = actorCount;
		GameScreen p = null;
		// Only active actors are matched, null slots are skipped, and the first match in slot
		// order is returned.
		for (short i = 1; i < num; i++) { //跳过玩家自己
			p = actors[i];
			if (null != p && p.actorState == GameUtil.STATE_ACTIVE) {
				if (p.tileX == tile_x) {
					if (p.tileY == tile_y) {
						return p;
					}
				}
			}
		}

		return null;
	}

	//--------------------------------------------------------------------------------MAP
	public static void setTileOffset(short tileId, short position) {
		// Splits a sheet position into row and column: with tilesPerRow 8 and 16-pixel tiles,
		// position 10 is row 1 and column 2, so Y is 16 and X is 32.
		tileOffsetY[tileId] = (char) (position / GameUtil.tilesPerRow * tileH);
		tileOffsetX[tileId] = (char) (position % GameUtil.tilesPerRow * tileW);
	}

	//创建地图
	public static void initMap(short cols, short rows) {
		// Sets the map origin to (0,0); nameBuffer and textLine are allocated here too, so the
		// status name needs initMap to have run.
		mapMinX = 0;
		mapMinY = 0;
		mapRows = rows;
		mapCols = cols;
		// tileMap is [row][column].
		tileMap = new byte[rows][cols];

		mapPixelW = (short) (cols * GameUtil.tileHeight);
		mapPixelH = (short) (rows * GameUtil.tileHeight);

		nameBuffer = new char[21];
		textLine = new char[101];
	}

	//分配地图入口表
	public static void allocateMapTable(char entriesSize) {
		// Arrays are replaced only when more entries are needed than the current count; each text
		// row holds 20 chars, so a place name can take at most 14 after the length char and the
		// five prompt chars.
		entryIndex = 0;
		if (entriesSize > mapEntryCount) {
			mapEntries = null;
			mapEntryText = null;
			mapEntries = new char[entriesSize][3];
			mapEntryText = new char[entriesSize][20];
		}
		mapEntryCount = entriesSize;
	}

	//添加地图入口，提示文字为“按5键去往”加地名
	protected static void addMapEntry(char entriesX, char entriesY, char speaker, char[] placeName, char nameOffset, char nameLength) {
		mapEntries[entryIndex][0] = entriesX;
		mapEntries[entryIndex][1] = entriesY;
		mapEntries[entryIndex][2] = speaker;

		// The length covers the five prompt chars plus the name, so a three-char name gives a
		// length of 8.
		mapEntryText[entryIndex][0] = (char) (5 + nameLength);
		mapEntryText[entryIndex][1] = '按';
		mapEntryText[entryIndex][2] = '5';
		mapEntryText[entryIndex][3] = '键';
		mapEntryText[entryIndex][4] = '去';
		mapEntryText[entryIndex][5] = '往';

		for (short ii = 0; ii < nameLength; ii++) {
			mapEntryText[entryIndex][6 + ii] = placeName[nameOffset + ii];
		}

		entryIndex += 1;
	}

	//装载TILE图片
	protected static void loadMapTiles(char imageNo) {
		short tileId = 0;
		try {
			// The image number is written in decimal into the path; the offsets assume tile ids 0
			// to 39 lie in sheet order.
			mapImage = Image.createImage("/resource/img/map/" + (int) imageNo + ".png"); //加载

			for (short i = 0; i < 5; i++) {
				for (short ii = 0; ii < 8; ii++) {
					setTileOffset(tileId, tileId);
					tileId++;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//从数据装载TILE图片，出错时把信息交给菜单
	protected static void loadMapAsync(byte b[], short offset, short length) {
		short tileId = 0;
		try {
			// mapLoading stays true through the one-second sleep and the decode, and drawFrame
			// skips the scene for that time; it is cleared on both success and failure.
			mapLoading = true;
			mapImage = null;
			Thread.sleep(1000);
			mapImage = Image.createImage(b, offset, length); //加载

			for (short i = 0; i < 5; i++) {
				for (short ii = 0; ii < 8; ii++) {
					setTileOffset(tileId, tileId);
					tileId++;
				}
			}
			mapLoading = false;
		}
		catch (Exception e) {
			mapLoading = false;
			// The exception text is handed to the splash screen when one exists; mapImage stays
			// null, so drawMap draws nothing.
			if (null != Kindom.splashScreen) Kindom.splashScreen.message = e.getMessage();
		}
	}

	protected static void drawMap() {
		if (null == mapImage) return;
		try {
			short startRow = 0, drawRows = 0, offsetY = 0;
			short startCol = 0, drawCols = 0, offsetX = 0;

			//地图不高于视口时从第一行起绘制
			if (mapRows <= viewTilesH) {
				startRow = 0;
				drawRows = mapRows;
				offsetY = mapMinY;
			}
			//否则从视口位置算起，绘制范围不越过地图尾行
			else {
				// With viewY 40, mapMinY 0 and 16-pixel tiles, startRow is 2 and offsetY is (0 -
				// 40) % 16 = -8, since Java's remainder takes the dividend's sign, so the first
				// row starts 8 pixels above the top.
				startRow = (short) ((viewY - mapMinY) / GameUtil.tileHeight);
				offsetY = (short) ((mapMinY - viewY) % GameUtil.tileHeight);
				// One extra row covers the partial row that appears when the view is not
				// tile-aligned.
				drawRows = (short) (viewTilesH + 1);
				if (startRow + drawRows > mapRows) drawRows = (short) (mapRows - startRow);
			}

			//地图不宽于视口时从第一列起绘制
			if (mapCols <= viewTilesW) {
				startCol = 0;
				drawCols = mapCols;
				offsetX = mapMinX;
			}
			//否则从视口位置算起，绘制范围不越过地图尾列
			else {
				startCol = (short) ((viewX - mapMinX) / GameUtil.tileWidth);
				offsetX = (short) ((mapMinX - viewX) % GameUtil.tileWidth);
				drawCols = (short) (viewTilesW + 1);
				if (startCol + drawCols > mapCols) drawCols = (short) (mapCols - startCol);
			}

			short startX = offsetX;

			for (short y = 0; y < drawRows; y++) {
				for (short x = 0; x < drawCols; x++) {
					// The clip limits drawing to one tile cell, and the sheet is shifted by that
					// tile's offset so only that tile shows.
					graphics.setClip(offsetX, offsetY, tileW, tileH);
					graphics.drawImage(mapImage, offsetX - tileOffsetX[tileMap[startRow + y][startCol + x]], offsetY - tileOffsetY[tileMap[startRow + y][startCol + x]], Graphics.TOP | Graphics.LEFT);
					offsetX += GameUtil.tileWidth;
				}

				offsetY += GameUtil.tileHeight;
				offsetX = startX;
			}
			// Restoring the full-screen clip is needed because each tile left the clip at its own
			// cell.
			graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight); //恢复绘制范围
			/* 绘制地图入口标志 */
			markerPhase += 1;
			for (short i = 0; i < mapEntryCount; i++) {
				// The range includes startCol + drawCols and startRow + drawRows, one past the
				// last tile drawn, so a marker just off the edge is still drawn.
				if ((mapEntries[i][0] >= startCol && mapEntries[i][0] <= startCol + drawCols) && (mapEntries[i][1] >= startRow && mapEntries[i][1] <= startRow + drawRows)) {
					int width = GameUtil.tileWidth;
					short markerX = (short) (mapMinX - viewX + mapEntries[i][0] * GameUtil.tileWidth);
					short markerY = (short) (mapMinY - viewY + mapEntries[i][1] * GameUtil.tileHeight);
					// markerPhase runs 1 to 6 before the reset below, so the marker bobs 7 to 2
					// pixels above its tile.
					short bobOffset = (short) (markerPhase - 8);
					drawImageAt(entryMarkerImage, markerX, (short) (markerY + bobOffset));
					setColor((short) 230, (short) 100, (short) 0);
					fillArc((short) (markerX + 3), (short) (markerY + 13), (short) 5, (short) 3, (short) 0, (short) 360);
				}
			}
			if (markerPhase > 5) markerPhase = 0;
		}
		catch (Exception e) {
			System.out.println("bd");
			e.printStackTrace();
		}
	}

	//--------------------------------------------------------------------------------VIEW 视口
	//设置视口
	public static void setViewport(short left, short top, short width, short height, short numColors) {
		//视口坐标
		viewX = left;
		viewY = top;
		viewW = width;
		viewH = height;
		// Integer division drops a partial tile: a 176-pixel view with 16-pixel tiles gives 11
		// columns.
		viewTilesW = (short) (viewW / GameUtil.tileWidth);
		viewTilesH = (short) (viewH / GameUtil.tileHeight);

		//视口中间点
		centerX = (short) (((viewTilesW - 1) / 2 * GameUtil.tileWidth) + (GameUtil.tileWidth / 2));
		centerY = (short) (((viewTilesH - 1) / 2 * GameUtil.tileHeight) + (GameUtil.tileHeight / 2));

		//决定窗口类型
		if (viewW > 120) {
			if (viewW > viewH) {
				wallStyle = GameUtil.wallWide;
			}
			else {
				wallStyle = GameUtil.wallTall;
			}
		}
		else {
			wallStyle = GameUtil.wallSmall;
		}

		//设置大视口
		if (numColors > 2) {
			largeView = true;
		}
		else largeView = false;

		// lineHeight must be set before this call, and getPlayer must return a filled slot for
		// scrollStep.
		computeTextY((char) viewH);
		scrollStep = getPlayer().moveStep;
		barX = 3;
		barY = (short) (font.getHeight() + 2);
		initView();
	}

	//切换状态栏显示内容
	public static void nextStatusPage() {
		statusPage++;
		if (statusPage > 3) {
			statusPage = 0;
		}
	}

	//--------------------------------------------------------------------------------HUD
	/* 绘制背景效果、聊天和状态栏 */
	public static void drawHud() {
		try {
			if (backgroundStyle == bgClouds) drawScrollingClouds();
			else if (backgroundStyle == bgGrid) {
				// The grid is redrawn at most once every gridInterval ms.
				if ((System.currentTimeMillis() - lastGridTime) > gridInterval) {
					lastGridTime = System.currentTimeMillis();
					drawGrid();
				}
			}

			drawChatLine();

			// Hints and status text are left out in the transfer state, but the bars and
			// animations are still drawn.
			if (Kindom.state != GameUtil.stateTransfer) {
				if (hintState != hintNone) {
					if (hintState == hintActor) {
						// Each draw swaps black-on-white and white-on-black, so the hint blinks at
						// the frame rate.
						if (blinkOn) {
							setColor((short) 0, (short) 0, (short) 0);
							fillRectangle(0, 0, GameUtil.screenWidth, GameCanvas.lineHeight);
							setColor((short) 255, (short) 255, (short) 255);
							drawChars(actorHintChars, (short) 1, (short) actorHintChars[0], Kindom.headerTextX, 0);
							blinkOn = false;
						}
						else {
							setColor((short) 255, (short) 255, (short) 255);
							fillRectangle(0, 0, GameUtil.screenWidth, GameCanvas.lineHeight);
							setColor((short) 0, (short) 0, (short) 0);
							drawChars(actorHintChars, (short) 1, (short) actorHintChars[0], Kindom.headerTextX, 0);
							blinkOn = true;
						}
					}
					else if (hintState == hintEntry) {
						if (blinkOn) {
							setColor((short) 0, (short) 0, (short) 0);
							fillRectangle(0, 0, GameUtil.screenWidth, GameCanvas.lineHeight);
							setColor((short) 255, (short) 255, (short) 255);
							drawChars(entryHintChars, (short) 1, (short) entryHintChars[0], Kindom.headerTextX, 0);
							blinkOn = false;
						}
						else {
							setColor((short) 255, (short) 255, (short) 255);
							fillRectangle(0, 0, GameUtil.screenWidth, GameCanvas.lineHeight);
							setColor((short) 0, (short) 0, (short) 0);
							drawChars(entryHintChars, (short) 1, (short) entryHintChars[0], Kindom.headerTextX, 0);
							blinkOn = true;
						}
					}
				}
				else if (0 == statusPage) { //名字
					try {
						setColor((short) 0, (short) 0, (short) 0);
						// Drawn in black one pixel right and down and then in white, giving the
						// text a shadow.
						drawChars(nameBuffer, (short) 1, (short) (nameBuffer[0]), (short) (Kindom.headerTextX + 1), 1);
						setColor((short) 255, (short) 255, (short) 255);
						drawChars(nameBuffer, (short) 1, (short) (nameBuffer[0]), Kindom.headerTextX, 0);
					}
					catch (Exception ignored) {}
				}
				else if (1 == statusPage) { //时间
					calendar = Calendar.getInstance();
					timeBuffer.delete(0, timeBuffer.length());
					// Calendar months start at 0, hence the + 1; parts are not zero-padded, so
					// 9:05 shows as 9:5.
					timeBuffer.append(calendar.get(Calendar.MONTH) + 1); //获得月份+1
					timeBuffer.append("-");
					timeBuffer.append(calendar.get(Calendar.DAY_OF_MONTH)); //获得日期
					timeBuffer.append(" ");
					timeBuffer.append(calendar.get(Calendar.HOUR_OF_DAY)); //获得当前的小时
					timeBuffer.append(":");
					timeBuffer.append(calendar.get(Calendar.MINUTE)); //获得当前的分钟
					timeBuffer.getChars(0, timeBuffer.length(), timeChars, 0);
					setColor((short) 0, (short) 0, (short) 0);
					drawChars(timeChars, (short) 0, (short) timeBuffer.length(), (short) (Kindom.headerTextX + 1), 1);
					setColor((short) 255, (short) 255, (short) 255);
					drawChars(timeChars, (short) 0, (short) timeBuffer.length(), Kindom.headerTextX, 0);
				}
				else if (2 == statusPage) { //在线时间
					onlineBuffer.delete(0, onlineBuffer.length());
					onlineBuffer.append("已上线：");
					// Whole minutes since Kindom.onlineStartTime.
					onlineBuffer.append( (System.currentTimeMillis() - Kindom.onlineStartTime) / 60000L);
					onlineBuffer.append("分钟");
					onlineBuffer.getChars(0, onlineBuffer.length(), onlineChars, 0);
					setColor((short) 0, (short) 0, (short) 0);
					drawChars(onlineChars, (short) 0, (short) onlineBuffer.length(), (short) (Kindom.headerTextX + 1), 1);
					setColor((short) 255, (short) 255, (short) 255);
					drawChars(onlineChars, (short) 0, (short) onlineBuffer.length(), Kindom.headerTextX, 0);

				}
				else if (3 == statusPage) {}
			}

			//绘制HP和MP
			short offset = 0;
			// The bars are placed at barX and barY with no extra offset.
			drawPlayerHud(offset, offset, getPlayer());

			if (true == commandPending) {
				drawProgressBar();
			}

			if (true == showSpinner) {
				drawSpinner();
			}

			if (true == showWait) {
				drawWaitAnim();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//旋转动画
	protected static void drawSpinner() {
		// Plays its three cells once, centred on the screen, and then clears showSpinner itself.
		short offsetX = (short) ((GameUtil.screenWidth - spinnerW) / 2);
		short offsetY = (short) ((GameUtil.screenHeight - spinnerH) / 2);
		drawImageWithBox(spinnerImage, spinnerFrames[spinnerTick], offsetX, offsetY);
		spinnerTick++;
		if (spinnerTick > 2) {
			spinnerTick = 0;
			showSpinner = false;
		}
	}

	//等待动画
	protected static void drawWaitAnim() {
		// Plays its three cells once, centred on the screen, and then clears showWait itself.
		short offsetX = (short) ((GameUtil.screenWidth - waitW) / 2);
		short offsetY = (short) ((GameUtil.screenHeight - waitH) / 2);
		drawImageWithBox(waitImage, waitFrames[waitTick], offsetX, offsetY);
		waitTick++;
		if (waitTick > 2) {
			waitTick = 0;
			showWait = false;
		}
	}

	//绘制HP和MP条
	protected static void drawPlayerHud(short offsetX, short offsetY, GameScreen player) {
		//绘制HP
		setColor((short) 255, (short) 255, (short) 255);
		drawRectangle((short) (barX + offsetX), barY, 30, 3);
		setColor((short) 255, (short) 0, (short) 0);
		// The fill is 30 pixels at full value: hp 40 of maxHp 120 gives 30 * 40 / 120 = 10 pixels;
		// a zero max skips the fill to avoid dividing by zero.
		if ('\0' != player.maxHp) fillRectangle((short) (barX + offsetX + 1), (short) (barY + 1), (short) (30 * player.hp / player.maxHp), 2);

		//绘制MP
		setColor((short) 255, (short) 255, (short) 255);
		drawRectangle((short) (barX + offsetX), (short) (barY + 5), 30, 3);
		setColor((short) 0, (short) 0, (short) 255);
		if ('\0' != player.maxMp) fillRectangle((short) (barX + offsetX + 1), (short) (barY + 6), (short) (30 * player.mp / player.maxMp), 2);

		//绘制提示图标
		if (showHint && Kindom.pendingState != GameUtil.STATE_PENDING_MAP) drawImageAt(GameUtil.images[GameUtil.imgHint], (short) (viewW - GameUtil.iconWidth - 7), (short) (textY - GameUtil.iconHeight - 7));
	}

	//绘制等待命令的进度条
	protected static void drawProgressBar() {
		short offsetX = (short) (GameUtil.screenWidth / 2 - 15);
		short offsetY = (short) (GameUtil.screenHeight / 2);
		// The 20x5 clip keeps the 5-pixel block inside the box as it slides progressStep pixels. The
		// clip is reset before the outline so the outline is not cut.
		setClipRect(offsetX, offsetY, (short) (20), (short) (5));
		setColor((short) 255, (short) 0, (short) 255);
		fillRectangle( (short) (progressStep + offsetX), offsetY, 5, 4);
		setColor((short) 255, (short) 255, (short) 255);
		setClipRect( (short) (0), (short) (0), GameUtil.screenWidth, GameUtil.screenHeight); //还原
		drawRectangle(offsetX, offsetY, 20, 4);
		// With progressMax 0 the step goes to 1, exceeds the maximum and returns to 0, so the
		// block does not move.
		progressStep++;
		if (progressStep > progressMax) {
			progressStep = 0;
		}
	}

	protected static void startTitleScroll() {
		titleFrame = 0;
		// Also sets busy, so drawFrame switches to the title screen from the next frame on.
		titleY = (GameUtil.screenHeight - titleImage.getHeight()) + 71;

		busy = true;
		Kindom.game.resetMenu();
	}

	protected static void resetScroll() {
		titleFrame = 0;
		titleY = (GameUtil.screenHeight - titleImage.getHeight()) + 71;
		busy = true;
	}

	//绘制等待数据时的标题画面
	protected static void drawTitleScreen() {
		long cur = System.currentTimeMillis();
		// Redraws at most once every 300 ms; frames in between leave the last title image on
		// screen.
		if ((cur - lastTitleTime) < 300) {
			return;
		}
		lastTitleTime = cur;

		setColor((short) 198, (short) 235, (short) 255);
		fillRectangle(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		int imageW = titleImage.getWidth();
		int imageH = titleImage.getHeight();
		drawImageAt(titleImage, (short) ((GameUtil.screenWidth - imageW) / 2), (short) (GameUtil.screenHeight - imageH));
		drawImageWithBox(titleSprite, titleFrames[titleFrame], (short) titleX, (short) titleY);
		if (titleDir == 0) {
			titleX -= titleStep;
			if (titleFrame == 0) {
				titleFrame = 1;
			}
			else {
				titleFrame = 0;
			}
		}
		else {
			titleX += titleStep;
			if (titleFrame == 2) {
				titleFrame = 3;
			}
			else {
				titleFrame = 2;
			}
		}
		// The sprite turns right once it is a full title-image width off the left edge, and turns
		// left again once past the right edge.
		if (titleX < -(titleImage.getWidth())) {
			titleDir = 1;
			titleFrame = 2;
			titleX = -(titleImage.getWidth());
		}

		if (titleX > GameUtil.screenWidth) {
			titleDir = 0;
			titleFrame = 0;
			titleX = GameUtil.screenWidth;
		}

		int arrowWidth = GameCanvas.cancelImage.getWidth();
		drawImageAt(GameCanvas.cancelImage, (short) (GameUtil.screenWidth - arrowWidth - 3), (short) (GameUtil.screenHeight - GameCanvas.cancelImage.getHeight()));

		setColor((short) 255, (short) 255, (short) 255);
		drawText("数据传输中...", (short) (5), (short) (GameUtil.screenHeight - font.getHeight() - 5));
	}

	//画面向上
	protected static void scrollUp() {
		// Scrolls only while the player is at or above the view's centre line and the view is not
		// already at the map top.
		if ((viewY + centerY) < getPlayer().posY) {
			return;
		}

		if (viewY > mapMinY) {
			viewY -= scrollStep;
		}
	}

	//画面向右
	protected static void scrollRight() {
		if ((viewX + centerX) > getPlayer().posX) {
			return;
		}

		// The view can move right until its right edge meets the map's; a map narrower than the
		// view never scrolls.
		short drawMapW = (short) (mapMinX + mapPixelW - viewW);
		if (drawMapW > 0) {
			if (viewX < drawMapW) {
				viewX += scrollStep;
			}
		}
	}

	//画面向下
	protected static void scrollDown() {
		if ((viewY + centerY) > getPlayer().posY) {
			return;
		}

		// Same limit vertically: a map shorter than the view never scrolls down.
		short drawMapH = (short) (mapMinY + mapPixelH - viewH);
		if (drawMapH > 0) {
			if (viewY < drawMapH) {
				viewY += scrollStep;
			}
		}
	}

	//画面向左
	protected static void scrollLeft() {
		if ((viewX + centerX) < getPlayer().posX) {
			return;
		}
		// Stops at the map's left edge, mapMinX.
		if (viewX > mapMinX) {
			viewX -= scrollStep;
		}
	}

	//以玩家为中心设置视口
	public static void centerViewOnPlayer() {
		// Player at (200,150) with a 176x144 view gives (112,78), aligned to (112,64) for 16-pixel
		// tiles, then clamped so the view stays inside the map.
		viewX = (short) (getPlayer().posX - viewW / 2);
		viewY = (short) (getPlayer().posY - viewH / 2);

		//对齐到TILE
		viewX -= viewX % GameUtil.tileWidth;
		viewY -= viewY % GameUtil.tileHeight;

		//限制在地图范围内
		if (viewX + viewW >= mapPixelW) {
			viewX = (short) (mapPixelW - viewTilesW * GameUtil.tileWidth);
		}

		if (viewX < 0) {
			viewX = 0;
		}

		if (viewY + viewH >= mapPixelH) {
			viewY = (short) (mapPixelH - viewTilesH * GameUtil.tileHeight);
		}

		if (viewY < 0) {
			viewY = 0;
		}
	}

	private static void initView() {
	}

	private static void computeTextY(char mapViewH) {
		// The chat line sits one lineHeight above the bottom of the map view.
		textY = (char) (mapViewH - lineHeight);
	}

	//--------------------------------------------------------------------------------CHAT
	//追加一条消息：[2]为条数，每条依次为颜色、发送者Id(2字符)、显示标志、频道、长度、内容
	public static void appendChatMessage(char text[], short offset, short length, int senderId, boolean display, short channel, char colorIndex) {
		try {
			if (length <= 0) return;

			// If another caller holds the lock the message is dropped, not queued.
			if (chatLocked) {
				return;
			}
			chatLocked = true;

			StringBuffer logMsg = null;
			// Channels 0 and 4 go to the scrolling chat log; every other channel goes to the
			// dialog buffer.
			if ((0 != channel) && (4 != channel)) {
				logMsg = dialogBuffer;
			}
			else logMsg = chatLogBuffer;

			short count = (short) logMsg.charAt(2);
			int mode = 0;
			if (0 == mode) {
				if (count >= chatMaxLines) { //条数已满时删除最早的一条
					// The oldest record spans index 3 up to 3 + 6 + its length, so with a length
					// of 5 at index 8 the chars 3 to 13 are removed.
					logMsg.delete(3, logMsg.charAt(8) + 9);
				}
				else logMsg.setCharAt(2, (char) (count + 1));
				logMsg.append(colorIndex);
				char[] idChars = GameUtil.intToChars(senderId);
				logMsg.append(idChars[0]);
				logMsg.append(idChars[1]);
				// '\0' marks the record as not yet scrolled across the screen; drawChatLine looks
				// for it and then sets '\1'.
				if (display) logMsg.append('\0');
				else logMsg.append('\1');
				logMsg.append((char) channel);
				logMsg.append((char) length);
				logMsg.append(text, offset, length);
			}
			chatLocked = false;
		}
		catch (Exception e) {
			chatLocked = false;
		}
	}

	//滚动显示尚未显示过的消息
	public static void drawChatLine() {
		int found = 0;
		int readPos;
		short nextOffset;
		try {
			if ((short) chatLogBuffer.charAt(2) <= 0) return; //有内容才绘制

			// Spins in 100 ms sleeps until appendChatMessage or flushChat releases the lock,
			// blocking the drawing thread meanwhile.
			while (chatLocked) {
				try {
					Thread.sleep(100);
				}
				catch (Exception ignored) {}
			}
			chatLocked = true;

			// A new line is picked only after the previous one has scrolled off; the first unshown
			// record is taken and marked shown.
			if (chatVisible != true) {
				nextOffset = (short) (chatLogBuffer.charAt(2)); //消息条数
				readPos = 3;
				for (int i = 0; i < nextOffset; i++) { //找未显示过的
					chatColor = chatLogBuffer.charAt(readPos);
					readPos++;
					// readPos is at the first sender id char, so the display flag is two chars
					// further on.
					if (chatLogBuffer.charAt(readPos + 2) == '\0') { //显示标志在发送者Id之后
						chatLogBuffer.setCharAt(readPos + 2, '\1');
						found = 1;
						break;
					}

					// This skips to the length char, and the next step jumps over the length
					// and the content to the next record's color.
					readPos = (short) (readPos + 4);
					readPos = (short) (readPos + (chatLogBuffer.charAt(readPos) + 1));
				}

				if (found != 0) {
					// From the first sender id char, four chars on is the length char, and the
					// content follows it.
					readPos = (short) (readPos + 4);

					nextOffset = (short) (chatLogBuffer.charAt(readPos)); //内容长度，最多199
					nextOffset = (nextOffset < 199) ? nextOffset : (short) 199;
					readPos++;

					chatLogBuffer.getChars(readPos, readPos + nextOffset, chatLine, 1);
					chatLine[0] = (char) nextOffset;
					stripMarkers(chatLine); //去掉特殊标记
					textX = GameUtil.screenWidth;
					// The width starts at screen width plus text width, so the line ends only
					// after its last char has left the left edge.
					textWidth = (char) (textX + font.charsWidth(chatLine, 1, chatLine[0]));
					chatVisible = true;
				}
			}

			if (chatVisible) {
				//挡住原先写的
				setColor((short) 255, (short) 255, (short) 255);
				// A white strip clears the previous position before the text is drawn again
				// further left.
				fillRectangle(0, (short) (textY - 2), viewW, (short) (lineHeight + 4));

				setColorInt(GameUtil.colorTable[chatColor]);
				drawChars(chatLine, (short) 1, (short) chatLine[0], textX, textY);
				textX -= GameUtil.subtitleSpeed;
				textWidth -= GameUtil.subtitleSpeed;
				if (textWidth < 0) chatVisible = false;
			}

			chatLocked = false;
		}
		catch (Exception e) {
			chatLocked = false;
			e.printStackTrace();
		}
	}

	//把消息缓冲区交给游戏画面显示
	public static void flushChat(short areaType) {
		// Stops any scrolling line before handing a whole buffer to the menu text view.
		chatVisible = false;
		try {
			while (chatLocked) {
				try {
					Thread.sleep(100);
				}
				catch (Exception ignored) {}
			}
			chatLocked = true;

			// The dialog view also hides the hint icon.
			if (areaType == GameCanvas.TITLE_MODE_ON) { //对话消息
				Kindom.game.setText(dialogBuffer);
				showHint = false;
			}
			else { //滚动消息
				Kindom.game.setText(chatLogBuffer);
			}
			chatLocked = false;
		}
		catch (Exception e) {
			chatLocked = false;
		}
	}

	//把特殊标记替换为空格
	private static void stripMarkers(char[] text) {
		// indexOfBuffer returns -1 when no marker is found; otherwise the three chars from the marker
		// position are blanked.
		int markOffset = 0;
		try {
			markOffset = GameUtil.indexOfBuffer(text, GameUtil.tagSeparator);
			if (-1 != markOffset) {
				text[markOffset] = ' ';
				text[markOffset + 1] = ' ';
				text[markOffset + 2] = ' ';
			}
		}
		catch (Exception ignored) {}
	}

	//--------------------------------------------------------------------------------
	protected static void clearChat() {
		// Only the record count is zeroed; the old record chars stay in the buffer after index 3.
		dialogBuffer.setCharAt(2, (char) 0);
	}

	protected static void setActorCount(short count) {
		actorCount = count;
		// The slots start null and must all be filled through setActorAt before the loops that
		// read every slot run.
		actors = new GameScreen[count];
	}

	protected static void setActorAt(GameScreen p, short index) {
		actors[index] = p;
	}

	/**
	 * findFor 2 also searches the player slot; without an id match, the first slot from 1 that is
	 * not active is returned for reuse, or null if there is none.
	 */
	protected static GameScreen findActorById(int id, byte findFor) {
		try {
			int i = 1;
			if (findFor == 2) {
				i = 0;
			}

			for (short ii = (short) i; ii < actorCount; ii++) {
				GameScreen p = actors[ii];
				if (p.actorId == id) {
					return p;
				}
			}

			for (short k = 1; k < actorCount; k++) { //取不在当前场景的空位
				GameScreen p = actors[k];
				if (p.actorState != GameUtil.STATE_ACTIVE) {
					return p;
				}
			}
		}
		catch (Exception e) {}
		return null;
	}

	protected static void setPlayerId(int id) {
		playerId = id;
		// Writes the id into the player slot, so slot 0 must be filled first.
		actors[0].actorId = id;
	}

	protected static GameScreen getPlayer() {
		return actors[0];
	}

	protected static void updateAllActors() {
		try {
			// An exception from one actor ends the loop, and the remaining actors skip that tick.
			for (short i = 0; i < actorCount; i++) {
				GameScreen p = actors[i];
				runCommands(p);
			}
		}
		catch (Exception e) {}
	}

	protected static void resetActorStates() {
		// Slot 0, the player, is left as it is.
		for (short i = 1; i < actorCount; i++) {
			GameScreen p = actors[i];
			p.actorState = GameUtil.actorInactive;
			p.isNpc = false;
		}
	}

	//按行顺序绘制人物
	protected static void drawActorsByRow() {
		try {
			GameScreen player = actors[0];

			// Drawing row by row from the top lets actors in lower rows cover those above; within
			// a row the player is drawn after the others and so appears on top.
			for (short row = 0; row < mapRows; row++) {
				for (short i = 1; i < actorCount; i++) {
					GameScreen each = actors[i];
					//找到同当前行的人物绘制
					if (each.tileY == row) {
						drawActor(each);
					}
				}

				if (player.tileY == row) {
					drawActor(player);
				}
			}
		}
		catch (Exception e) {}
	}

	protected static void refreshLayout() {
		if (GameUtil.soundOn) {

		}
	}

	//--------------------------------------------------------------------------------图形画笔
	protected static void setGraphics(Graphics graphics) {
		GameScreen.graphics = graphics;

		GameScreen.graphics = graphics;
		// The font is applied here, so text drawn through any other Graphics will not use it.
		graphics.setFont(font);
	}

	//设置画笔颜色
	protected static void setColor(short r, short g, short b) {
		graphics.setColor(r, g, b);
	}

	protected static void setColorInt(int color) {
		graphics.setColor(color);
	}

	protected static void drawChar(char ch, int x, int y) {
		graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
	}

	//绘制字符串
	protected static void drawChars(char[] strs, short indexOffset, short len, int left, int top) {
		graphics.drawChars(strs, indexOffset, len, left, top, Graphics.TOP | Graphics.LEFT);
	}

	//绘制字符串
	protected static void drawText(String strs, short left, short top) {
		graphics.drawString(strs, left, top, Graphics.TOP | Graphics.LEFT);
	}

	//绘制圆弧
	protected static void drawArc(short x, short y, short width, short height, short startAngle, short arcAngle) {
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	//填充圆弧
	protected static void fillArc(short x, short y, short width, short height, short startAngle, short arcAngle) {
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	//绘制矩形
	protected static void drawRectangle(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	//填充矩形
	protected static void fillRectangle(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	//绘制图片
	protected static void drawImageAt(Image scr, short x, short y) {
		graphics.drawImage(scr, x, y, Graphics.TOP | Graphics.LEFT);
	}

	protected static void setClipRect(short x, short y, short width, short height) {
		graphics.setClip(x, y, width, height);
	}

	//绘制帧切片
	protected static void drawImageWithBox(Image image, Cell box, short x, short y) {
		graphics.setClip(x, y, box.width, box.height); //设置合适的绘制范围
		graphics.drawImage(image, x - box.sourceX, y - box.sourceY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight); //还原
	}

	//--------------------------------------------------------------------------------背景
	public static void drawBackground() {
		if (darkBackground) {
			graphics.setColor(bgRed, bgGreen, bgBlue);
			graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		}
		else {
			graphics.setColor(19, 145, 255); //使用天空蓝
			graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		}
	}

	//画背景上流动的云
	public static void drawScrollingClouds() {
		if (sceneReady) return;

		// A cloud that passes 20 pixels off the left edge restarts at twice the view width; the
		// first moves 10 pixels lower and the second 10 higher, each wrapping inside the view.
		cloudX[0] = (short) (cloudX[0] - firstCloudSpeed);
		if (cloudX[0] < -20) {
			cloudX[0] = (short) (viewW * 2);
			cloudY[0] = (short) (cloudY[0] + 10);
			if (cloudY[0] > viewH) cloudY[0] = 20;
		}

		cloudX[1] = (short) (cloudX[1] - secondCloudSpeed);
		if (cloudX[1] < -20) {
			cloudX[1] = (short) (viewW * 2);
			cloudY[1] = (short) (cloudY[1] - 10);
			if (cloudY[1] < 0) cloudY[1] = (short) (viewH - 20);
		}

		// A cloud is drawn only when its X lies strictly between 0 and the view width.
		if (cloudX[0] > 0 && cloudX[0] < viewW) drawImageAt(GameUtil.images[GameUtil.imgCloud], cloudX[0], cloudY[0]);
		if (cloudX[1] > 0 && cloudX[1] < viewW) drawImageAt(GameUtil.images[GameUtil.imgCloud], cloudX[1], cloudY[1]);
	}

	//画背景上交替的格子
	public static void drawGrid() {
		try {
			if (sceneReady) return;

			int offsetX = 0;
			int offsetY = 0;
			// Cells are 20 pixels, counted over the whole map size rather than the view.
			gridCols = (short) (mapPixelW / 20);
			gridRows = (short) (mapPixelH / 20);
			offsetX = (gridPhase) ? 0 : 1;
			gridPhase = !gridPhase;
			offsetY = 0;

			// Each column starts at the opposite row parity from the one before, and the starting
			// column flips on each call, so the checkerboard inverts every time it is drawn.
			for (short x = (short) offsetX; x < gridCols; x++) {
				for (short y = (short) offsetY; y < gridRows; y += 2) drawImageAt(GameUtil.images[GameUtil.imgGrid], (short) (x * 20), (short) (y * 20));
				offsetY = (offsetY == 0) ? 1 : 0;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected static void removeSkillId(short id) {
		short count = (short) effectIds.size();
		for (short i = 0; i < count; i++) {
			// Removes only the first match; addSkillId never stores duplicates.
			if (id == ((Short) effectIds.elementAt(i)).shortValue()) {
				effectIds.removeElementAt(i);
				break;
			}
		}
	}

	protected static void addSkillId(short id) {
		// Prints the id to standard output before the duplicate check.
		System.out.println(id);
		short count = (short) effectIds.size();
		for (short i = 0; i < count; i++) {
			if (id == ((Short) effectIds.elementAt(i)).shortValue()) {
				return;
			}
		}
		effectIds.addElement(new Short(id));
	}

	//在右上角绘制状态图标
	protected static void drawStatusIcons() {
		short offset = 0;
		short count = (short) effectIds.size();
		int chr = 0;
		int bordercolor = 0;
		int fillcolor = 0;
		int fontcolor = 0;
		// Each id is drawn as one character in a box as wide as that character, at the top right;
		// ids not listed keep code 79 and colour index 0.
		for (short i = 0; i < count; i++) {
			short id = ((Short) effectIds.elementAt(i)).shortValue();
			chr = 79;
			fillcolor = 0;
			bordercolor = 0;
			fontcolor = 0;

			if (id == GameCanvas.EFFECT_SHAKE) {
				chr = 65;
				fillcolor = 8;
				bordercolor = 5;
				fontcolor = 7;
			}
			else if (id == GameCanvas.EFFECT_ROTATE) {
				chr = 70;
				fillcolor = 8;
				bordercolor = 5;
				fontcolor = 7;
			}
			else if (id == GameCanvas.EFFECT_WAVE) {
				chr = 65;
				fillcolor = 8;
				bordercolor = 5;
				fontcolor = 9;
			}
			else if (id == GameCanvas.EFFECT_WHITE) {
				chr = 70;
				fillcolor = 8;
				bordercolor = 5;
				fontcolor = 9;
			}
			else if (id == GameCanvas.EFFECT_FLOAT) {
				chr = 73;
				fillcolor = 8;
				bordercolor = 5;
				fontcolor = 9;
			}
			else if (id == GameCanvas.EFFECT_GLOW) {
				chr = 68;
				fillcolor = 8;
				bordercolor = 5;
				fontcolor = 7;
			}
			int w = GameScreen.font.charWidth((char) chr);

			GameScreen.setColorInt(GameUtil.colorTable[fillcolor]);
			GameScreen.fillRectangle((offset + viewW - w), 3, w, lineHeight);
			GameScreen.setColorInt(GameUtil.colorTable[bordercolor]);
			GameScreen.drawRectangle(offset + viewW - w, 3, w, lineHeight);
			GameScreen.setColorInt(GameUtil.colorTable[fontcolor]);
			GameScreen.drawChar((char) chr, offset + viewW - w, 3);

			// The next box is drawn one box width further left.
			offset -= w;
		}
	}

}
