/*
 * Drives one logged-in game session through its menus. launch enters as Hero once, and every test
 * starts from the map through onMap or openGameMenu and goes back to it, so all tests share that
 * session and the server's state. The helpers read the canvas's text buffer and the server's roles
 * by reflection, press keys through Emulator, and poll with waitFor rather than sleeping. JUnit
 * runs the tests in name order, and they depend on it: f_ finds the whisper that b_ made Bob send,
 * and z_ ends the MIDlet, so it must stay last.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu that 5 opens on the map, its rows and the options menu, the menus of a received chat message, and an NPC's options. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void launch() throws Exception {
		Emulator.enterGame("Hero");
		Emulator.waitFor("the help text", () -> GameCanvas.currentState == GameCanvas.stateMessage);
		// The help text appears first on entry and must be dismissed. onMap presses this same key
		// to leave screens.
		Emulator.key(-7);
		onMap();
		// rows() treats the first three chars as a head, so a length above 3 means the list holds
		// more than its head. The tests read these buffers, so they wait for all four.
		Emulator.waitFor("the lists the game loads on entry", () -> GameScreen.playerInfoBuffer.length() > 0 && GameScreen.friendBuffer.length() > 3
				&& GameScreen.skillBuffer.length() > 3 && GameScreen.tempBuffer.length() > 3);
	}

	// ---- helpers: what the canvas shows, and keys on it ----

	static StringBuffer shown() throws Exception {
		return (StringBuffer) Emulator.get(GameCanvas.class, "currentText");
	}

	/** The rows of the list or menu on screen, read as paint reads them. */
	static List<String> rows() throws Exception {
		// The layout is char 2 for the row count and rows starting at index 3. Each row has 3
		// chars (5 in a MENU_TEXT list), then a length char, then the text. For example, a plain
		// row with text length 4 gives lenPos = 3+3 = 6, text 7..10 and the next row at 11.
		StringBuffer t = shown();
		List<String> l = new ArrayList<String>();
		int pos = 3;
		for (int i = 0; i < t.charAt(2); i++) {
			int lenPos = pos + 3 + (GameCanvas.currentMenu == GameCanvas.MENU_TEXT ? 2 : 0);
			int len = t.charAt(lenPos);
			l.add(t.substring(lenPos + 1, lenPos + 1 + len));
			pos = lenPos + 1 + len;
		}
		return l;
	}

	/** Moves down to the first row that starts with the label and selects it with FIRE. */
	static void choose(String label) throws Exception {
		// The match is by prefix, and the first match wins. Moving down i times and then pressing
		// FIRE assumes the cursor starts on row 0.
		List<String> rows = rows();
		int i = 0;
		while (i < rows.size() && !rows.get(i).startsWith(label)) i++;
		assertTrue("no row " + label + " in " + rows, i < rows.size());
		for (int k = 0; k < i; k++) Emulator.action(Canvas.DOWN);
		Emulator.action(Canvas.FIRE);
	}

	/** The text of the message box on screen. */
	static String message() throws Exception {
		// wrappedLength is private, so it is read through Emulator.get. Taking len+1 chars, capped
		// at the array size, keeps the index in range. Removing the line breaks lets contains()
		// match text that wrapping split.
		int len = ((Number) Emulator.get(GameCanvas.class, "wrappedLength")).intValue();
		return new String(GameCanvas.wrappedText, 0, Math.min(len + 1, GameCanvas.wrappedText.length)).replace("\n", "");
	}

	static void waitForMessage(String part) throws Exception {
		Emulator.waitFor("a message with " + part, () -> GameCanvas.currentState == GameCanvas.stateMessage && message().contains(part));
	}

	static void onMap() throws Exception {
		// Up to five presses, stopping as soon as the main state is reached. The wait then also
		// requires the game screen to be the current displayable.
		for (int i = 0; i < 5 && GameCanvas.currentState != GameCanvas.stateMain; i++) Emulator.key(-7);
		Emulator.waitFor("the map", () -> GameCanvas.currentState == GameCanvas.stateMain && Emulator.current() == Kindom.game);
	}

	static void openGameMenu() throws Exception {
		onMap();
		Emulator.key(GameUtil.key5);
		Emulator.waitFor("the game menu", () -> GameCanvas.currentState == GameCanvas.stateDialog && GameCanvas.currentMenu == GameCanvas.MENU_SETTINGS);
	}

	// ---- helpers: the stand-in's state ----

	@SuppressWarnings("unchecked")
	static GameServer.Role role(String name) throws Exception {
		// Reads the server's private roles map. It gives the first role with that name in
		// insertion order, or null if there is none.
		for (GameServer.Role r : ((Map<Integer, GameServer.Role>) Emulator.get(Emulator.server, "roles")).values())
			if (r.name.equals(name)) return r;
		return null;
	}

	/** A role made in the stand-in's state, not in the game. */
	static GameServer.Role newRole(String name) throws Exception {
		// The private newRole takes gender 0 and a new Account that never enters the server's
		// accounts map. The role therefore exists only in the server's state and cannot log in
		// through the client.
		Method m = GameServer.class.getDeclaredMethod("newRole", String.class, int.class, GameServer.Account.class);
		m.setAccessible(true);
		return (GameServer.Role) m.invoke(Emulator.server, name, 0, new GameServer.Account(name, "pw"));
	}

	/** A second player, Bob, who enters the village (a protocol client, Emulator.send). */
	static GameServer.Role bob() throws Exception {
		// Idempotent: the first call creates Bob and sends CMD_ENTER_GAME, which makes him inGame
		// and therefore online. Later calls reuse him.
		GameServer.Role bob = role("Bob");
		if (bob != null) return bob;
		bob = newRole("Bob");
		Emulator.send(bob, new GameServer.Message(GameUtil.CMD_ENTER_GAME));
		return bob;
	}

	/** Bob says something: TALK [channel, id target, str text]. */
	static void bobSays(int channel, int target, String text) throws Exception {
		// On the server, channel 0 sent to an online role's id becomes a style 6 line in that
		// role's outbox. Channel 4 reaches the online roles on the same map.
		Emulator.send(bob(), new GameServer.Message(GameUtil.reqInteract).num(channel).id(target).str(text));
	}

	// ---- the jobs ----

	@Test
	public void a_fiveOpensTheGameMenuAndItsStatusSubmenuShowsTheOwnAttributes() throws Exception {
		openGameMenu();
		// The game menu has 15 rows, and the status submenu opened next has 6.
		assertEquals(15, rows().size());
		choose("人物状态");
		Emulator.waitFor("the status submenu", () -> GameCanvas.currentMenu == GameCanvas.MENU_ITEMS);
		assertEquals(6, rows().size());
		choose("人物属性");
		// The server's info text starts with the name, 男 for gender 0, and 等级 with the level, and
		// a new role starts at level 1.
		waitForMessage("Hero 男 等级1");
		onMap();
	}

	@Test
	public void b_aWhisperOffersReplyAndTheReplyReachesTheSender() throws Exception {
		onMap();
		GameServer.Role bob = bob();
		// The whisper waits in Hero's outbox until the client's next request and only then shows
		// up as a message.
		bobSays(0, GameScreen.playerId, "在吗？");
		waitForMessage("Bob:在吗？");
		Emulator.key(GameUtil.key5);
		Emulator.waitFor("the message's menu", () -> GameCanvas.currentState == GameCanvas.stateInput);
		assertEquals("[回复, 加为好友]", rows().toString());
		choose("回复");
		Emulator.waitFor("the reply form", () -> Emulator.text().contains("请填写"));
		Emulator.type("请填写", "在的");
		Emulator.command("发送");
		// Each check sends a CMD_ERROR poll as Bob. The server does nothing for that code, so the
		// reply carries only what waits in Bob's outbox, where Hero's reply lands.
		Emulator.waitFor("the reply at Bob", () -> Emulator.send(bob, new GameServer.Message(GameUtil.CMD_ERROR)).contains("Hero:在的"));
		onMap();
	}

	@Test
	public void d_soundRowTurnsTheSoundOffAndOn() throws Exception {
		// The row is toggled twice, so the sound setting ends as it was before the test.
		boolean was = GameUtil.soundOn;
		openGameMenu();
		choose("声音开关");
		onMap();
		assertEquals(!was, GameUtil.soundOn);
		openGameMenu();
		choose("声音开关");
		onMap();
		assertEquals(was, GameUtil.soundOn);
	}

	/** Opens the options menu from the game menu and chooses the row with that label. */
	static void option(String label) throws Exception {
		// After an option row the game menu comes back, so successive option calls skip reopening
		// it.
		if (GameCanvas.currentState != GameCanvas.stateDialog || GameCanvas.currentMenu != GameCanvas.MENU_SETTINGS) openGameMenu();
		choose("系统设置");
		Emulator.waitFor("the options menu", () -> GameCanvas.currentMenu == GameUtil.MENU_OPTIONS);
		choose(label);
	}

	@Test
	public void e_optionRowsSetTheSoundAndTheServerOptions() throws Exception {
		// Fetched once, because the role object itself is what the handlers update. The waits
		// below read its fields live.
		GameServer.Role me = role("Hero");
		GameUtil.soundOn = true;
		option("关闭声音");
		Emulator.waitFor("the game menu again", () -> GameCanvas.currentMenu == GameCanvas.MENU_SETTINGS);
		assertFalse(GameUtil.soundOn);
		option("打开声音");
		Emulator.waitFor("the sound on", () -> GameUtil.soundOn);

		option("允许组队邀请");
		// The server stores the flags value exactly as sent. Team on gives 8, trade adds 4 for 12,
		// and team off leaves 4.
		Emulator.waitFor("the team flag on the server", () -> me.flags == 8);
		option("允许交易请求");
		Emulator.waitFor("the trade flag on the server", () -> me.flags == 12);
		option("不允许组队邀请");
		Emulator.waitFor("the team flag cleared", () -> me.flags == 4);
		option("打开调试");
		Emulator.waitFor("option 1 on the server", () -> me.debug == 1);
		assertTrue(GameUtil.debugMode);
		onMap();
	}

	@Test
	public void f_dialogMessagesRowListsTheDialogs() throws Exception {
		openGameMenu();
		choose("对话消息");
		Emulator.waitFor("the dialog list", () -> GameCanvas.currentMenu == GameCanvas.MENU_TEXT);
		// The dialog list shows the very buffer object, not a copy.
		assertSame(GameScreen.dialogBuffer, shown());
		// The first row is the whisper that b_ made Bob send.
		assertTrue(rows().toString(), rows().get(0).startsWith("Bob:在吗？"));
		onMap();
	}

	@Test
	public void g_helpRowShowsTheHelpText() throws Exception {
		openGameMenu();
		choose("游戏帮助");
		waitForMessage("5键：万能键");
		onMap();
	}

	@Test
	public void h_noticeRowShowsTheServersNotice() throws Exception {
		// The gold is set directly in the server's state, so 555 can only show if the notice is
		// fetched fresh.
		role("Hero").gold = 555;
		openGameMenu();
		choose("游戏公告");
		waitForMessage("金币555");
		onMap();
	}

	@Test
	public void i_queryRowFetchesTheOwnAttributes() throws Exception {
		role("Hero").gold = 777;
		openGameMenu();
		choose("查询");
		Emulator.waitFor("the new attributes", () -> GameScreen.playerInfoBuffer.indexOf("金币777") >= 0);
		onMap();
	}

	@Test
	public void j_shopRowTalksToThatShop() throws Exception {
		openGameMenu();
		// The greeting and the two options match those of the shop the server keeps under id 11,
		// which sells 铁剑 for 50.
		choose("商店二");
		waitForMessage("上好的铁剑");
		Emulator.key(GameUtil.key5);
		Emulator.waitFor("the shop's options", () -> GameCanvas.currentState == GameCanvas.stateInput);
		assertEquals("[1:购买铁剑(50金), 2:再见]", rows().toString());
		onMap();
	}

	@Test
	public void l_mapChatFromTheLogOffersAddFriend() throws Exception {
		onMap();
		GameServer.Role me = role("Hero");
		// Channel 4 with target 0 is map chat, which Hero hears because both roles are on map 1.
		bobSays(4, 0, "大家好");
		Emulator.waitFor("Bob's line in the log", () -> GameScreen.chatLogBuffer.indexOf("Bob:大家好") >= 0);
		Emulator.key(GameUtil.keyHash); // # opens the chat lists, the private one first
		Emulator.waitFor("the private chat list", () -> GameCanvas.currentMenu == GameCanvas.MENU_TEXT && shown() == GameScreen.dialogBuffer);
		Emulator.key(GameUtil.keyHash); // # again: the public one
		Emulator.waitFor("the public chat list", () -> shown() == GameScreen.chatLogBuffer);
		choose("Bob:大家好");
		waitForMessage("Bob:大家好");
		Emulator.key(GameUtil.key5);
		Emulator.waitFor("the message's menu", () -> GameCanvas.currentState == GameCanvas.stateInput);
		// A public line offers only 加为好友, without the 回复 row that a whisper gets.
		assertEquals("[加为好友]", rows().toString());
		choose("加为好友");
		// The server's addFriend gives the adding role an entry that is already accepted.
		Emulator.waitFor("Bob in the friends list", () -> me.friends.stream().anyMatch(f -> f.name.equals("Bob") && f.accepted));
		onMap();
	}

	@Test
	public void z_exitRowEndsTheMidlet() throws Exception {
		openGameMenu();
		choose("退出游戏");
		// This test ends the MIDlet, which is why its name sorts last.
		Emulator.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Kindom.midlet);
	}
}
