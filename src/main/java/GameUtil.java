/*
 * Holds the game's shared static settings (display texts, protocol, command, key and state codes,
 * layout sizes and runtime options) together with helpers that pack and unpack numbers high part
 * first, save bytes to the record store and search char arrays. configure fills in the handler,
 * app id, phone number and SP code. saveSettings serializes values from this class,
 * ServerConnector and GameScreen in memory and hands the bytes to saveRecord. readShort, readInt
 * and bytesToChars reverse shortToBytes, intToChars and charsToBytes. intToChars and intToBytes
 * return the shared charBuffer and intBuffer, so each call overwrites the previous result.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 通用工具类.
 */
public class GameUtil {
	/*----------------------游戏配置---------------*/
	/**
	 * 版本.
	 */
	protected static String version="Ver1.5.2";
	
	/**
	 * 广告开关.
	 */
	protected static short adSwitch=7;
	/**
	 * 换行符.
	 */
	protected static char lineBreakChar='\n';
	/**
	 * 游戏推荐文本.
	 */
	protected static String websiteUrl="www.game.example";
	/**
	 * 帮助文本.
	 */
	protected static char helpText[]="操作说明： 1键：攻击 3键：采集系（采矿、钓鱼、采药、砍树） 5键：万能键，也是菜单键和对话键 7键：加血 9键：时间、地名和上线时间的切换 *键： 查看好友列表 0键：发言 #键：查看聊天信息。 任何地点迷路，5键调出菜单-人物状态-技能-回家，即可返回新手村。 本游戏永久免费 游戏下载方式：1、在手机书签中输入网址wap.game.example/dl，进入即可下载。2、发送“b”到12345678即可下载 客服电话：000-00000000 Email：cs@game.example WEB地址：www.game.example WAP地址：wap.game.example 版本号：1.0 引擎支持：示例".toCharArray();
	/**
	 * 引擎标识文本.
	 */
	protected static char poweredBy[]="Powered By ExampleSoft".toCharArray();
	/**
	 * 使用规则文本.
	 */
	protected static String termsText="使用本服务即表示同意遵守以下规定: 1.用户收发信息不得有违反国家法律内容 2.本服务提供商拥有与服务相关的最终解释权,并有权中止有问题的帐号";
	/**
	 * 额外文本.
	 */
	protected static String extraText=null;
	/**
	 * 版权字符.
	 */
	protected static String copyright="Copyright(C)2004 ExampleSoft All rights reserved";
	/**
	 * 广告图片开关.
	 */
	protected static short adImageSwitch=3;
	/**
	 * 游戏简讯.
	 */
	protected static char gameTipText[]="如果游戏总是弹出网络连接提示，请在手机程序管理中设置只询问一次网络连接。如不懂怎样设置或有其他问题，请拨打客服电话000-00000000，我们会尽心为您服务！ 方向键控制自己移动 走到人旁边按5键进行对话 战斗时按1键攻击怪物 血少的时候按7键加血 特殊地点按3键是钓鱼和采矿 按#键可查看聊天信息 迷路了，5键调出菜单-人物状态-技能-回家，即可返回出生的地方。 游戏下载方式：1、在手机书签中输入网址wap.game.example/dl，进入即可下载。2、发送“b”到12345678即可下载 本游戏永久免费".toCharArray();
	/**
	 * 新闻.
	 */
	protected static char newsText[]="请关注《永恒国度》最新的游戏活动，你将会得到更多的惊喜。 本游戏永久免费 发送“b”到号码“12345678”,即可免费下载游戏。 官方网站：www.game.example 客服电话：000-00000000。".toCharArray();
	/**
	 * 行分隔符.
	 */
	protected static String lineSeparator="\r\n";
	/*---------------配置:游戏配置结束-----------------*/
	
	/*--------------配置:SocketConnectionType------------*/
	protected static byte socketConnectionType0=0;
	protected static byte socketConnectionType1=1;
	protected static byte socketConnectionType2=2;
	/*--------------配置:RecordEncription------------*/
	protected static short recordEncryptionMode=1;
	protected static short recordEncryptionSeed=10000;
	/*--------------配置:Channel------------*/
	protected static short channel1=1;
	protected static short channel5=5;
	protected static short channel6=6;
	/*--------------配置:Terminal------------*/
	protected static short terminal2=2;
	protected static short terminal8=8;
	/*--------------配置:按键------------*/
	protected static short key1=49;
	/**
	 * key1 through key9, key0, keyStar and keyHash hold the character codes of '1' to '9', '0',
	 * '*' and '#', the values MIDP reports as key codes for the phone keypad.
	 */
	protected static short key2=50;
	protected static short key3=51;
	protected static short key4=52;
	protected static short key5=53;
	protected static short key6=54;
	protected static short key7=55;
	protected static short key8=56;
	protected static short key9=57;
	protected static short key0=48;
	protected static short keyStar=42;
	protected static short keyHash=35;
	/*--------------配置:协议------------*/
	protected static short protocol1=1;
	protected static short protocol2=2;
	protected static short protocol3=3;
	protected static short protocol4=4;
	/*--------------配置:响应------------*/
	protected static short response1=1;
	protected static short response5=5;
	protected static short response12=12;
	protected static short response6=6;
	protected static short response130=130;
	/*--------------配置:RespStatus------------*/
	protected static short respStatus0=0;
	protected static short respStatus1=1;
	protected static short respStatus2=2;
	protected static short respStatus3=3;
	/*--------------配置:StatusResultCode------------*/
	protected static short statusResult0=0;
	protected static short statusResult1=1;
	protected static short statusResult2=2;
	protected static short statusResult3=3;
	protected static short statusResult4=4;
	/*--------------配置:LoginTerminalCode------------*/
	protected static short loginTerminal0=0;
	protected static short loginTerminal1=1;
	protected static short loginTerminal2=2;
	protected static short loginTerminal3=3;
	protected static short loginTerminal4=4;
	protected static short loginTerminal5=5;
	protected static short loginTerminal6=6;
	protected static short loginTerminal7=7;
	protected static short loginTerminal8=8;
	protected static short loginTerminalInvalid=-1;
	/*--------------配置:LoginMongoliaCode------------*/
	protected static short loginMongolia1000=1000;
	protected static short loginMongolia1001=1001;
	protected static short loginMongolia1002=1002;
	protected static short loginMongolia1003=1003;
	protected static short loginMongolia1004=1004;
	protected static short loginMongolia1005=1005;
	/*--------------配置:SessionIdCode------------*/
	protected static short sessionIdCode=30;
	/*--------------配置:CommonErrorCode------------*/
	protected static short commonError0=0;
	protected static short commonError1=1;
	protected static short commonError2=2;
	protected static short commonError3=3;
	protected static short commonError4=4;
	protected static short commonError5=5;
	/*--------------配置:ParamValue------------*/
	protected static short param10=10;
	public static short param11=11;
	public static short param12=12;
	protected static short param13=13;
	protected static short param14=14;
	protected static short param15=15;
	public static short param16=16;
	public static short param17=17;
	public static short param18=18;
	public static short param19=19;
	public static short param20=20;
	public static short param21=21;/*已经调整的属性点*/
	public static short param22=22;
	public static short param23=23;
	public static short param24=24;
	public static short param25=25;
	public static short param26=26;
	public static short param200=200;
	public static short param201=201;
	public static short param202=202;
	public static short param203=203;
	public static short param204=204;
	public static short param205=205;
	public static short param206=206;
	public static short param207=207;
	public static short param209=209;
	public static short param210=210;
	public static short param211=211;
	public static short param212=212;
	public static short param213=213;
	public static short param214=214;
	public static short param215=215;
	public static short param216=216;
	public static short param217=217;
	public static short param218=218;
	public static short param219=219;/*快捷键*/
	public static short param220=220;/*好友*/
	public static short param221=221;/*命令*/
	public static short param222=222;/*好友总数*/
	public static short param223=223;/*好友状态*/
	public static short param224=224;/*好友频道*/
	public static short param225=225;/*好友头像*/
	public static short param226=226;/*好友心情*/
	public static short param227=227;/*交易请求者*/
	public static short param228=228;/*交易类型*/
	public static short param229=229;/*金钱*/
	public static short param230=230;/*装备*/
	public static short param231=231;/*物品*/
	public static short param232=232;/*上限*/
	public static short param233=233;/*确定的交易请求*/
	public static short param234=234;/*任务描述*/
	public static short param235=235;/*交易申请者,交易确定者*/
	public static short param236=236;
	public static short param237=237;
	public static short param238=238;/*交易成功者*/
	public static short param246=246;/*任务描述*/
	public static short param247=247;/*任务状态*/
	public static short param248=248;/*任务数量*/
	public static short param250=250;/*好友名称*/
	public static short param251=251;/*任务id,频道id*/
	public static short param252=252;/*任务名称,频道名称*/
	public static short param253=253;/*频道描述*/
	public static short param254=254;/*商店物品总数*/
	public static short param255=255;/*装备部位*/
	public static short param256=256;/*营养*/
	public static short param257=257;/*地图信息*/
	public static short param258=258;/*相邻地图*/
	public static short param259=259;/*升级经验*/
	public static short param260=260;/*商店物品*/
	public static short param261=261;/*商店物品单价*/
	public static short param262=262;/*学校属性值*/
	public static short param263=263;/*NPC*/
	public static short param264=264;/*邮件状态*/
	public static short param265=265;/*邮件总数*/
	public static short param266=266;/*邮件(删除,统计,好友参数)*/
	public static short param267=267;/*邮件*/
	public static short param268=268;/*物品属性*/
	public static short param269=269;/*个数*/
	public static short param270=270;/*色彩*/
	public static short param272=272;/*进入频道*/
	public static short param274=274;/*文本输入类型*/
	public static short param275=275;/*IMEI*/
	public static short param277=277;
	public static short param278=278;
	public static short param279=279;//排行榜
	public static short param280=280;
	public static short param282=282;
	public static short param283=283;
	public static short param284=284;
	public static short param285=285;
	public static short param286=286;
	public static short param287=287;
	public static short param288=288;
	public static short param289=289;
	public static short param290=290;
	public static short param291=291;
	public static short param292=292;
	public static short param293=293;
	public static short param294=294;
	public static short param295=295;
	public static short param296=296;
	public static short param297=297;/*杂志参数*/
	public static short param298=298;
	public static short param299=299;
	public static short param300=300;
	public static short param301=301;
	public static short param302=302;
	public static short param303=303;
	public static short param304=304;
	public static short param305=305;/*好友最大值*/
	public static short param306=306;
	public static short param307=307;/*获取升级的经验*/
	public static short param308=308;
	public static short param309=309;
	public static short param310=310;/*目标人的PLAYER_ID*/
	public static short param311=311;/*受方的等级*/
	public static short param312=312;
	public static short param313=313;
	public static short param314=314;
	public static short param315=315;//玩家昵称
	public static short param316=316;/*包裹可用数*/
	public static short param317=317;/*下次升级经验*/
	public static short param318=318;
	public static short param319=319;/*是否在线*/
	public static short param320=320;/*物品ID*/
	public static short param321=321;/*物品个数*/
	public static short param322=322;
	public static short param323=323;/*获取面板内的装备等级*/
	public static short param324=324;/*物品使用等级*/
	public static short param325=325;/*物品是否可以使用*/
	/*--------------配置:属性------------*/
	protected static short attribute101=101;
	protected static short attribute102=102;
	/*--------------配置:属性数值------------*/
	protected static short attributeValueStart=0;
	protected static short attributeValueMin=0;
	protected static short attributeValueStep=1;
	protected static short attributeValueMax=50;
	/*--------------配置:命令------------*/
	protected static short command1000=1000;
	protected static short command1001=1001;
	protected static short command1002=1002;
	protected static short command1003=1003;
	protected static short command1006=1006;
	protected static short command1007=1007;
	/*--------------配置:最大好友值------------*/
	protected static short maxFriends=20;
	/*--------------配置:最多交易项目------------*/
	protected static short maxTradeItems=12;
	/*--------------配置:显示物品额外------------*/
	protected static short itemExtraDisplay=7;
	/*--------------配置:大数组------------*/
	public static byte bigArraySize=20;
	/*--------------配置:字符查询------------*/
	public static byte charQuery0=0;
	public static byte charQuery1=1;
	public static byte charQuery2=2;
	public static byte charQuery3=3;
	public static short queryLength=150;
	public static short queryStep=2;
	public static byte queryMode=2;
	/*--------------配置:应用程序的配置------------*/	
	protected static String appConfig;
	/*--------------配置:协议------------*/
	protected static String protocolText;
	/*--------------配置:web------------*/
	protected static String webAddress;
	/*--------------配置:服务ID------------*/
	protected static short serviceId;
	/*--------------配置:扩展新闻开关------------*/
	protected static short extendedNewsSwitch;
	/*--------------配置:扩展的新闻时间------------*/
	protected static short extendedNewsTime;
	/*--------------配置:游戏简报------------*/
	protected static long bulletinTime;
	/*--------------配置:应用程序处理器------------*/
	protected static String appHandler;
	
	//==========配置==========
	/**
	 * 应用程序标识.
	 */
	protected static String appId="6724";
	/**
	 * 尺寸选择，0=-，1=fix high，2=fix high and size。.
	 */
	private static short sizeMode=0;
	/**
	 * 图标尺寸.
	 */
	protected static short iconWidth=16;
	/**
	 * 图标尺寸.
	 */
	protected static short iconHeight=16;
	/**
	 * 游戏图标尺寸.
	 */
	protected static short gameIconWidth=16;
	/**
	 * 游戏图标尺寸.
	 */
	protected static short gameIconHeight=24;
	/**
	 * 文本行空间.
	 */
	protected static short textLineSpace=13;
	/**
	 * 列表行空间.
	 */
	protected static short listLineSpace=13;
	/**
	 * 列表文本空间.
	 */
	protected static short listTextSpace=3;
	/**
	 * 状态栏间隔.
	 */
	protected static short statusBarSpace=13;
	/**
	 * 软键行空间.
	 */
	protected static short softKeyLineSpace=13;
	/**
	 * 软键文本空间.
	 */
	protected static short softKeyTextSpace=6;
	/**
	 * 时区.
	 */
	protected static short timeZone=-8;
	/**
	 * 时间偏移.
	 */
	protected static short timeOffset=8;
	/**
	 * 声音开关.
	 */
	protected static boolean soundOn=true;
	/**
	 * 调试模式.
	 */
	protected static boolean debugMode=false;
	/**
	 * recordStoreVersion.
	 */
	protected static short recordStoreVersion=0;
	/**
	 * 字幕速度.
	 */
	protected static short subtitleSpeed=15;
	/**
	 * 手机号码(msisdn).
	 */
	protected static String msisdn=null;
	/**
	 * SP代码.
	 */
	protected static short spCode=101;
	/**
	 * 伺服器链接.
	 */
	protected static String serverUrl="http://10.0.0.172:80/index.asp";
	/**
	 * 图像.
	 */
	protected static Image[] images=null;
	/**
	 * 缓冲区.
	 */
	protected static StringBuffer firstBuffer;
	/**
	 * 缓冲区.
	 */
	protected static StringBuffer secondBuffer;
	/**
	 * 缓冲区.
	 */
	protected static StringBuffer thirdBuffer;
	
	//-----------------局部变量--------------
	/**
	 * 颜色表.
	 */
	public static int[] colorTable=null;
	/**
	 * 字符缓冲.
	 */
	protected static char[] charBuffer=new char[2];
	/**
	 * 字节缓冲.
	 */
	protected static byte[] intBuffer=new byte[4];
	
	/*--------------配置:屏幕与资源------------*/
	protected static short screenWidth;
	/**
	 * screenWidth, screenHeight and the other fields in this group without an initializer start as
	 * 0, or null for the String and StringBuffer ones.
	 */
	protected static short screenHeight;
	protected static String platformName;
	protected static String configuration;
	protected static String profiles;
	protected static String defaultPlatform="MIDP2";
	protected static short colorCount;
	protected static long totalMemory;
	protected static StringBuffer colon;
	protected static StringBuffer hashBuffer;
	protected static StringBuffer tagSeparator;
	protected static int bufferUnit=20;
	protected static int lineCapacity=60;
	protected static short emptyChar=0;
	protected static short maxActors=20;
	protected static short frameCount=2;
	protected static short tileWidth=16;
	protected static short tileHeight=16;
	protected static short tileOffset=16;
	protected static short viewOffsetY=16;
	protected static short tileRows=13;
	protected static short sectionCount=2;
	protected static short tilesPerRow=8;
	protected static short walkableMax=19;
	protected static short queueSize=20;
	protected static short TILE_LIFT=8;
	protected static short MAP_SCALE=1;
	protected static short MAX_TEXT_LEN=300;
	protected static short MAX_CHUNK_LEN=20;
	protected static byte wallWide=0;
	protected static byte wallTall=1;
	protected static byte wallSmall=2;
	/*--------------配置:图标序号------------*/
	protected static short imgCloud=0;
	protected static short imgGrid=1;
	protected static short imgHint=2;
	protected static short imgMarker=3;
	/*--------------配置:登录头------------*/
	protected static char protocolVersion=1;
	protected static short gameId=1;
	protected static short channelId=1;
	protected static short deviceType=1;
	protected static short deviceFlags=0;
	/*--------------配置:游戏状态------------*/
	protected static short STATE_IDLE=0;
	protected static short stateMap=1;
	protected static short STATE_PENDING_MAP=2;
	protected static short STATE_REQUEST=3;
	protected static short STATE_BROWSE=4;
	protected static short stateTransfer=5;
	protected static short STATE_VIEW=6;
	protected static short STATE_LOADING=7;
	protected static short stateReturn=8;
	protected static short stateNoReset=9;
	protected static short STATE_EXIT=10;
	protected static short STATE_SEND_START=11;
	/*--------------配置:人物状态------------*/
	protected static short actorInactive=0;
	protected static short STATE_ACTIVE=1;
	protected static short actorRemoving=2;
	protected static short actorRemoved=3;
	/*--------------配置:方向------------*/
	protected static short dirUp=0;
	protected static short dirDown=1;
	protected static short dirLeft=2;
	protected static short dirRight=3;
	/*--------------配置:人物指令------------*/
	protected static short cmdNone=0;
	protected static short cmdMoveUp=1;
	protected static short cmdMoveRight=2;
	protected static short cmdMoveDown=3;
	protected static short cmdMoveLeft=4;
	protected static short cmdSetPosition=5;
	protected static short cmdShowDialog=6;
	protected static short cmdResetMenu=7;
	protected static short cmdWait=8;
	protected static short cmdLeave=9;
	/*--------------配置:游戏按键(方向为Canvas游戏动作)------------*/
	protected static short ACTION_NONE=0;
	/**
	 * These values match the MIDP Canvas game action constants: UP 1, LEFT 2, RIGHT 5, DOWN 6,
	 * FIRE 8 and GAME_A 9, with ACTION_NONE 0 outside that set.
	 */
	protected static short keyUp=1;
	protected static short keyLeft=2;
	protected static short keyRight=5;
	protected static short keyDown=6;
	protected static short keyInteract=8;
	protected static short KEY_EXTRA=9;
	/*--------------配置:输入框模式------------*/
	protected static short noCommandMode=1;
	protected static short giveGoldMode=151;
	protected static short giveItemMode=152;
	protected static short sellItemMode=153;
	protected static short friendNameMode=154;
	protected static short subtitleSpeedMode=155;
	protected static short shortcutMode=156;
	/*--------------配置:登录指令------------*/
	protected static short CMD_LOGIN=201;
	protected static short CMD_REGISTER=202;
	protected static short CMD_ROLE_LIST=203;
	protected static short CMD_SELECT_ROLE=204;
	protected static short CMD_CREATE_ROLE=205;
	protected static short CMD_ENTER_GAME=206;
	/*--------------配置:服务器指令------------*/
	protected static short CMD_ACTOR_CREATE=101;
	protected static short CMD_ACTOR_PLACE=102;
	protected static short CMD_ACTOR_REMOVE=103;
	protected static short CMD_SERVER_LIST=104;
	protected static short CMD_SET_PLAYER=105;
	protected static short CMD_MAP_JOIN=106;
	protected static short CMD_MAP_LOAD=107;
	protected static short CMD_REQUEST=108;
	protected static short CMD_CHAT_SHORT=109;
	protected static short CMD_CHAT_NOTICE=110;
	protected static short CMD_ACTOR_STATUS=111;
	protected static short CMD_ACTOR_HP=112;
	protected static short CMD_ACTOR_ATTACK=113;
	protected static short CMD_ACTOR_EFFECT=114;
	protected static short CMD_MAP_DATA_EX=115;
	protected static short CMD_QUERY_PLAYER=116;
	protected static short CMD_PLAYER_INFO=117;
	protected static short CMD_PLAYER_LIST=118;
	protected static short CMD_SKILL_TEXT=119;
	protected static short CMD_TEXT_LIST=120;
	protected static short CMD_TEXT_LIST_B=121;
	protected static short CMD_CANCEL_TEXT=122;
	protected static short CMD_TITLE_TEXT=123;
	protected static short CMD_NPC_LIST=124;
	protected static short CMD_SKILL_INFO=125;
	protected static short CMD_TEXT_PUBLIC=126;
	protected static short CMD_SERVER_MSG_B=127;
	protected static short CMD_TILE_BULK=128;
	protected static short CMD_SET_TILE_A=129;
	protected static short CMD_SET_TILE_B=130;
	protected static short CMD_TILE_CELL=131;
	protected static short CMD_COLOR_DEFAULT=132;
	protected static short CMD_EFFECT=133;
	protected static short CMD_SET_SCREEN=134;
	protected static short CMD_MENU_INFO=135;
	protected static short CMD_MENU_SKILL=136;
	protected static short CMD_MENU_ITEM=137;
	protected static short CMD_CONFIG_TEXT=138;
	protected static short CMD_CONFIG=139;
	protected static short CMD_THEME=140;
	protected static short CMD_ERROR=141;
	protected static short CMD_PING_INIT=142;
	protected static short CMD_KEEPALIVE=143;
	protected static short dialogSystem=144;
	protected static short MENU_OPTIONS=145;
	/*--------------配置:游戏请求------------*/
	protected static short reqInteract=150;
	protected static short reqMove=160;
	protected static short reqAction=161;
	protected static short reqLeave=162;
	protected static short reqSkill=163;
	protected static short reqAttack=164;
	protected static short attackNormal=2;
	protected static short CMD_ACTOR_OP=170;
	protected static short CMD_JOIN=171;
	protected static short CMD_REMOVE=172;
	protected static short CMD_TARGET=173;
	protected static short CMD_PICKUP=174;
	protected static short CMD_DROP=175;
	protected static short CMD_VIEW=176;
	protected static short CMD_USE=177;
	protected static short CMD_READ_MAIL=178;
	protected static short CMD_DELETE=179;
	protected static short CMD_RECEIVE=180;
	protected static short CMD_TRADE=181;
	protected static short CMD_FRIEND_ACCEPT=182;
	protected static short CMD_FRIEND_REJECT=183;
	protected static short CMD_QUERY=184;
	protected static short CMD_SYNC=185;
	protected static short CMD_TASKS=186;
	protected static short CMD_INFO=187;
	protected static short CMD_MOVE=188;
	protected static short CMD_LEAVE=189;
	protected static short CMD_EQUIP=190;
	/**
	 * 服务器选项(键2).
	 */
	protected static short optionValue=0;
	
	/**
	 * Every member is static and there is no instance state, so the constructor is reachable only
	 * from subclasses and same-package code.
	 */
	protected GameUtil() {}
	
	//==========配置方法==========
	/**
	 * 配置.
	 * @param mongoliaUrl 应用程序处理器
	 * @param appId 应用程序标识
	 * @param msisdn 手机号码
	 * @param spText SP代码
	 */
	protected static void configure(String mongoliaUrl,String appId,String msisdn,String spText){
		// appHandler is replaced even by null, unlike the three values below, which keep their
		// previous settings when their argument is null.
		appHandler=mongoliaUrl;
		//appId
		if(null!=appId){
			GameUtil.appId=appId;
		}
		//msisdn
		if(null!=msisdn){
			GameUtil.msisdn=msisdn;
		}
		//SP代码
		if(null!=spText){
			// spText is parsed as a decimal number. A non-numeric value, or one outside
			// -32768..32767, throws NumberFormatException to the caller after appHandler, appId
			// and msisdn have already been set.
			GameUtil.spCode=Short.parseShort(spText);
		}
		// Reached only when the SP code parse did not throw; sizeMode then goes back to 0 on every
		// call.
		sizeMode=0;
	}
	
	/**
	 * 保存设置.
	 */
	protected static void saveSettings(){
		// Everything is serialized in memory first, so the record store receives one byte array in
		// a single write.
		try{
			ByteArrayOutputStream bao=new ByteArrayOutputStream();
			DataOutputStream dataOutput=new DataOutputStream(bao);
			// Fields go out in a fixed order: proxy flag, sound flag, subtitle speed, the two key
			// skills, then user name and password. Anything reading the "mdream" record must read
			// the same types in the same order.
			dataOutput.writeBoolean(ServerConnector.useProxy);
			dataOutput.writeBoolean(GameUtil.soundOn);
			dataOutput.writeShort(GameUtil.subtitleSpeed);
			dataOutput.writeShort(GameScreen.key1Skill);
			dataOutput.writeShort(GameScreen.key3Skill);
			// writeUTF throws on a null string or on one longer than 65535 encoded bytes. The
			// exception reaches the empty catch below, so no record is written in that case.
			dataOutput.writeUTF(GameScreen.userName);
			dataOutput.writeUTF(GameScreen.password);
			dataOutput.close();
			// saveRecord keeps a single record in the "mdream" store, so each call replaces the
			// previous save.
			GameUtil.saveRecord("mdream",bao.toByteArray());
		}catch(Exception e){}
	}
	
	/**
	 * 返回结果值.
	 * @param buf 缓冲区
	 * @return 结果值
	 */
	protected static short readShort(byte[] buf) {
		// buf[0] is sign-extended and shifted into the high byte while buf[1] is masked to 0..255.
		// So {0x01,(byte)0xFF} gives 511 and {(byte)0xFF,(byte)0xFE} gives -2. Only the first two
		// bytes are read; this is the inverse of shortToBytes.
		return (short) (buf[0] << 8 | buf[1] & 0xff);
    }
	
	/**
	 * 转换成字符数组.
	 * @param len 列表数
	 * @param offset 偏移量
	 * @param source 源
	 * @param target 目标
	 */
	public static void bytesToChars(short len, short offset, byte[] source, char[] target) {
		// len counts bytes and is expected to be even. j walks source from offset in steps of two
		// while i counts output chars, so len/2 chars land in target from index 0. The end is
		// computed in short arithmetic, so offset+len must stay within 32767.
		short size=(short)(len+offset);
		for (short i = 0, j = offset; j < size; j=(short)(j+2),i++) {
	    	// Adding 256 to a negative byte gives its unsigned value, e.g. -23 becomes 233. For
	    	// the low byte this matters: (char)-23 would be 0xFFE9 and would corrupt the high byte
	    	// when added.
	    	char cs=(source[j] >= 0 ? (char) source[j] : (char) (source[j] + 256));
	    	cs=(char)(cs << 8);
	    	char cs2=(source[j+1] >= 0 ? (char) source[j+1] : (char) (source[j+1] + 256));
	    	// Example: bytes 0x12, 0x34 give 0x1200 + 0x34 = 0x1234, and bytes 0x00, 0x41 give
	    	// 'A'.
	    	cs=(char)(cs+cs2);
	    	target[i]=cs;
	    }
	}
	
	/**
	 * 转换成字符数组.
	 * @param len 列表数
	 * @param source 源
	 * @param target 目标
	 */
	protected static void charsToBytes(short len, char[] source, byte[] target) {
	    // Writes 2*len bytes, high byte first, so target needs at least 2*len slots. This is the
	    // inverse of bytesToChars with offset 0.
	    char cs=0;
		char cs2=0;
	    for (short i = 0; i < len; i++) {
	    	cs=(char)(source[i]>>>8);
	    	cs2=(char)(source[i]&255);
	    	// Values 128..255 are shifted down by 256 to fit a signed byte, which keeps the same
	    	// bit pattern; char 0x00E9 becomes bytes 0 and -23.
	    	target[i*2]=cs<128?(byte)cs:(byte)(cs-256);
	    	target[i*2+1]=cs2<128?(byte)cs2:(byte)(cs2-256);
	    }
	}
	
	/**
	 * 返回结果值.
	 * @param value 值
	 * @param chars 字符数组
	 */
	protected static void longToChars(long value,char[] chars){
		// Only bits 0..31 of value survive. Bits 16..31 go to chars[0] and bits 0..15 to chars[1],
		// so 0x12345 gives 0x0001 and 0x2345, and readInt rebuilds the int from them.
		chars[0]=(char)(value>>>16);
		chars[1]=(char)(value&65535);
	}
	
	/**
	 * 返回结果值.
	 * @param value 值
	 * @return 结果值
	 */
	protected static char[] intToChars(int value){
	    // Fills and returns the shared two-element charBuffer rather than a new array, so a caller
	    // must copy the result before the next call overwrites it. Example: 65538 gives {0x0001,
	    // 0x0002}.
	    charBuffer[0]=(char)(value >>> 16);
	    charBuffer[1]=(char)(value&0xFFFF);
		return charBuffer;
	}
	
	/**
	 * 返回结果值.
	 * @param value 值
	 * @return 结果值
	 */
	public static byte[] intToBytes(int value){
		// Writes big-endian into the shared four-byte intBuffer, which is returned and overwritten
		// on each call. 258 gives {0,0,1,2} and -1 gives four bytes of -1.
		intBuffer[0]=(byte)(value>>>24);
		intBuffer[1]=(byte)((value >>> 16)&(0xFF));
		intBuffer[2]=(byte)((value >>> 8)&(0xFF));
		intBuffer[3]=(byte)(value&0xFF);
	    return intBuffer;
	}
	
	/**
	 * 返回int值.
	 * @param chars 字符组
	 * @param offset 位移
	 * @return int值
	 */
	public static int readInt(char[] chars,int offset){
		// chars[offset] supplies bits 16..31 and chars[offset+1] bits 0..15, so {0x0001, 0x0002}
		// gives 65538 and {0xFFFF, 0xFFFF} gives -1. offset+1 must be inside the array.
		return ((chars[offset] << 16) | (chars[offset + 1] & 0xFFFF));
	}
	
	/**
	 * 短组字节.
	 * @param value 值
	 * @param target 目标
	 */
	protected static void shortToBytes(short value,byte[] target){
		// High byte goes to target[0] and low byte to target[1], so 511 gives {1,-1}; readShort
		// reverses this.
		target[0] = (byte)(value >>> 8);
		target[1] = (byte)(value & 0xFF);
	}
	
	/**
	 * 字符组字节.
	 * @param values 值
	 * @param buffer 缓冲
	 */
	protected static void charToBytes(char values,byte[] buffer){
		// Same layout as shortToBytes but starting from an unsigned char, so 0x1234 gives {0x12,
		// 0x34} and 0xFFFF gives {-1,-1}.
		buffer[0] = (byte)(values >>> 8);
		buffer[1] = (byte)(values & 0xFF);
	}
	
	/**
	 * 字符组字节.
	 * @param strings 字符
	 */
	protected static void clearChars(char[] strings){
		// Zeroes every element in place; an empty array is left as is.
		short len=(short)strings.length;
	    for (short i = 0; i < len; i++) {
	    	strings[i]=0;
	    }
	}
	
	/**
	 * 保存记录.
	 * @param recordName 记录名
	 * @param data 记录数据
	 */
	protected static void saveRecord(String recordName,byte[] data){
		try{
			RecordStore _recordStore;
			// Passing true creates the store when it does not exist yet.
			_recordStore=RecordStore.openRecordStore(recordName,true);
			// The inner try keeps a failed write, including one caused by a null data array, from
			// skipping closeRecordStore below.
			try{
				// The store is meant to hold one record. The first save adds it, and later saves
				// overwrite id 1, the id MIDP gives the first record added to a new store.
				if(_recordStore.getNumRecords()>0){
					_recordStore.setRecord(1,data,0,data.length);
				}else{
					_recordStore.addRecord(data,0,data.length);
				}
			}catch(Exception e){}
			// Runs after both a successful and a failed write. If opening the store fails, the
			// outer catch drops the error and nothing is written.
			_recordStore.closeRecordStore();
			_recordStore=null;
		}catch(Exception ex){}
	}
	
	/**
	 * 返回搜索开始的指定的字符长度的缓冲区中的第一个匹配项.
	 * @param chars 字符组
	 * @param sbuffer 字符缓冲区
	 * @return 从该序列中利用该序列的位置索引值
	 */
	protected static short indexOfBuffer(char[] chars,StringBuffer sbuffer){
		// Searches the whole array from index 0; the matching rules are those of
		// indexOfBufferFrom.
		return indexOfBufferFrom(chars,(short)0,(short)chars.length,sbuffer);
	}
	
	/**
	 * 返回搜索开始的指定的字符长度的缓冲区中的第一个匹配项.
	 * @param chars 字符组
	 * @param fromIndex 开始索引
	 * @param endIndex 结束索引
	 * @param sbuffer 字符缓冲区
	 * @return 从该序列中利用该序列的位置索引值
	 */
	protected static short indexOfBufferFrom(char[] chars,short fromIndex,short endIndex,StringBuffer sbuffer){
		// This is a plain search: each start from fromIndex to endIndex-1 is tried in turn and the
		// first full match wins. endIndex limits only where a match may start, so a match can run
		// past it. Example: chars "abcabd", sbuffer "abd": start 0 fails at 'c', starts 1 and 2
		// fail at once, start 3 matches, result 3.
		boolean ret=false;
		int retIndex=-1;
		short startIndex=-1;
		try{
			short sbLen=(short)sbuffer.length();
			for(short matchStart=fromIndex;matchStart<endIndex;matchStart++){
				short mCharsIndex=matchStart;
				startIndex=matchStart;
				retIndex=-1;
				ret=true;
				// An empty sbuffer matches at once, giving fromIndex when fromIndex < endIndex. If
				// fromIndex >= endIndex the outer loop never runs and -1 comes back.
				for(short i=0;i<sbLen;i++){
					// If a partial match reaches the end of chars, the index error jumps to the
					// catch and yields -1. No later start has room for a full match either, so the
					// result is the same.
					if(sbuffer.charAt(i)!=chars[mCharsIndex]){
						ret=false;
						break;
					}else{
						mCharsIndex++;
					}
				}
				// Stopping here keeps startIndex at the matching position; otherwise later starts
				// would overwrite it.
				if(ret){
					break;
				}
			}
			// ret reflects only the last start tried, since each start resets it to true.
			if(ret){
				retIndex=startIndex;
			}else{
				retIndex=-1;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			retIndex=-1;
		}
		return (short)retIndex;
	}
}
