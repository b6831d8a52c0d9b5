/*
 * Exercises the game's input form, Kindom.sendForm, opened from the map for the role "hero". A
 * second role, bob, is made directly in the server's state and marked online on map 2. The tests
 * run in name order and share one session, so each begins with toMap or gameMenu to start from the
 * map. Results are checked on the server's Role objects (gold, bag counts, friends, outbox) read
 * before and after the form is sent. Navigation counts DOWN presses and uses key 5, so the row
 * constants must match the order the menus show.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The input form as the game opens it: speak with a range, give money and an item, sell, add a friend, subtitle speed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormTest {
	/**
	 * KEY_0 and KEY_5 are the character codes of '0' and '5', which MIDP uses as the number-key
	 * codes; BACK is the code toMap sends to leave canvas states.
	 */
	static final int KEY_0 = 48, KEY_5 = 53, BACK = -7;
	/** Game menu rows (GameCanvas.settingsBuffer) and player action rows (enterState, CMD_TEXT_LIST). */
	static final int MENU_STATUS = 0, MENU_OPTIONS = 4, MENU_PLAYERS = 6;
	static final int PLAYER_GOLD = 1, PLAYER_ITEM = 2, PLAYER_FRIEND = 3;
	static GameServer.Role hero, bob;

	@BeforeClass
	public static void launch() throws Exception {
		Emulator.enterGame("hero");
		Map<?, ?> roles = (Map<?, ?>) Emulator.get(Emulator.server, "roles");
		// The first value of the server's roles map is taken as hero, which holds because no other
		// role exists yet; bob is only made below.
		hero = (GameServer.Role) roles.values().iterator().next();
		// A second player, online on the other map, made in the stand-in's state.
		Method newRole = GameServer.class.getDeclaredMethod("newRole", String.class, int.class, GameServer.Account.class);
		newRole.setAccessible(true);
		// newRole is private, so it is called by reflection with a name, 0 and a fresh Account.
		bob = (GameServer.Role) newRole.invoke(Emulator.server, "bob", 0, new GameServer.Account("bob", "pw"));
		bob.map = 2;
		bob.inGame = true;
		// seen is put 600000 ms, ten minutes, ahead of now, and the player list the later tests
		// open must then show bob.
		bob.seen = System.currentTimeMillis() + 600000;
		toMap();
	}

	/** Backs out of forms, lists and messages until the map shows. */
	static void toMap() throws Exception {
		// At most ten back steps are taken. When the form is up its 返回 command is used; otherwise
		// BACK is sent while the canvas is in any state but stateMain. If the map already shows,
		// nothing is pressed, and waitFor then covers a screen that is still busy.
		for (int i = 0; i < 10 && !onMap(); i++) {
			if (Emulator.current() == Kindom.sendForm) Emulator.command("返回");
			else if (GameCanvas.currentState != GameCanvas.stateMain) Emulator.key(BACK);
		}
		Emulator.waitFor("the map", FormTest::onMap);
	}

	static boolean onMap() {
		// The map only counts once GameScreen.isBusy() is false as well, so no test starts its
		// keys while the screen reports busy.
		return Emulator.current() == Kindom.game && GameCanvas.currentState == GameCanvas.stateMain && !GameScreen.isBusy();
	}

	/** Moves down to a row of the list or menu on the canvas and chooses it with 5. */
	static void pick(int row) throws Exception {
		// DOWN presses count from where the cursor is, so pick relies on each list opening at row
		// 0. pick(2) is DOWN, DOWN, then 5.
		for (int i = 0; i < row; i++) Emulator.action(javax.microedition.lcdui.Canvas.DOWN);
		Emulator.key(KEY_5);
	}

	static void waitForList(int menu) throws Exception {
		Emulator.waitFor("list " + menu, () -> Emulator.current() == Kindom.game
				&& GameCanvas.currentState == GameCanvas.stateDialog && GameCanvas.currentMenu == menu);
	}

	/** Game menu (5 with nothing in front), then a row of it. */
	static void gameMenu(int row) throws Exception {
		toMap();
		Emulator.key(KEY_5);
		waitForList(GameCanvas.MENU_SETTINGS);
		pick(row);
	}

	/** Game menu, player list, bob, then an action of the player menu. */
	static void playerAction(int row) throws Exception {
		gameMenu(MENU_PLAYERS);
		waitForList(GameUtil.CMD_TEXT_LIST);
		assertTrue(GameCanvas.textBuffer.toString().contains("bob"));
		// The check above only shows bob is somewhere in the list; pick(1) takes the second row to
		// be his.
		pick(1);
		Emulator.waitFor("the player menu", () -> GameCanvas.currentState == GameCanvas.stateInput);
		pick(row);
	}

	static void waitForForm(String label) throws Exception {
		Emulator.waitFor(label, () -> Emulator.current() == Kindom.sendForm && Emulator.text().contains(label));
	}

	static int count(GameServer.Role r, String item) {
		for (GameServer.Item it : r.bag) if (it.name.equals(item)) return it.count;
		return 0;
	}

	static String chatLog() {
		return GameScreen.chatLogBuffer.toString();
	}

	@Test
	public void a_speakOnTheMapComesBackInTheChatLog() throws Exception {
		// Clearing bob's outbox first means the final check sees only what this test caused.
		bob.outbox.clear();
		Emulator.key(KEY_0);
		waitForForm("请填写:");
		Emulator.type("请填写", "大家好");
		// Range 0 is expected to keep the line on hero's map, which is why bob on map 2 must
		// receive nothing.
		Emulator.choose("发送范围", 0);
		Emulator.command("发送");
		Emulator.waitFor("the chat line", () -> chatLog().contains("hero:大家好"));
		assertSame(Kindom.game, Emulator.current());
		assertTrue("bob is on another map", bob.outbox.isEmpty());
	}

	@Test
	public void b_speakToAllPlayersReachesAnotherMapAndBackSendsNothing() throws Exception {
		toMap();
		Emulator.key(KEY_0);
		waitForForm("请填写:");
		Emulator.type("请填写", "不发送");
		// Back with text already typed must send nothing. The end of the test checks both bob's
		// outbox and the chat log for "不发送".
		Emulator.command("返回");
		assertSame(Kindom.game, Emulator.current());
		Emulator.key(KEY_0);
		waitForForm("请填写:");
		Emulator.type("请填写", "全体好");
		Emulator.choose("发送范围", 1);
		Emulator.command("发送");
		Emulator.waitFor("the line in the dialog messages", () -> GameScreen.dialogBuffer.toString().contains("hero:全体好")
				&& GameCanvas.currentState == GameCanvas.stateMessage);
		assertTrue("bob on another map hears it", bob.outbox.toString().contains("hero:全体好"));
		assertFalse(bob.outbox.toString().contains("不发送"));
		assertFalse(chatLog().contains("不发送"));
	}

	@Test
	public void c_giveMoneyToAnotherPlayer() throws Exception {
		// Both balances are read first. With 100 and 50 before, the expected result is 70 for hero
		// and 80 for bob.
		int mine = hero.gold, his = bob.gold;
		playerAction(PLAYER_GOLD);
		waitForForm("给对方多少钱");
		Emulator.type("给对方多少钱", "30");
		Emulator.command("发送");
		Emulator.waitFor("the answer", () -> chatLog().contains("给了bob30金币"));
		assertEquals(mine - 30, hero.gold);
		assertEquals(his + 30, bob.gold);
	}

	@Test
	public void d_giveAnItemToAnotherPlayer() throws Exception {
		int mine = count(hero, "药水"), his = count(bob, "药水");
		playerAction(PLAYER_ITEM);
		waitForList(GameUtil.CMD_SKILL_TEXT); // the bag
		pick(0); // 药水
		Emulator.waitFor("赠送物品", () -> GameCanvas.currentState == GameCanvas.stateInput);
		pick(0);
		waitForForm("给多少件");
		Emulator.type("给多少件", "2");
		Emulator.command("发送");
		Emulator.waitFor("the bag again", () -> chatLog().contains("给了bob药水x2") && GameCanvas.currentState == GameCanvas.stateDialog);
		assertEquals(his + 2, count(bob, "药水"));
		assertEquals(mine - 2, count(hero, "药水"));
	}

	@Test
	public void e_sellAnItemFromTheBag() throws Exception {
		int gold = hero.gold;
		gameMenu(MENU_STATUS);
		waitForList(GameCanvas.MENU_ITEMS);
		pick(2); // 物品
		waitForList(GameUtil.CMD_SKILL_TEXT);
		assertTrue(GameScreen.statusBuffer.toString().contains("木剑"));
		pick(1); // 木剑
		Emulator.waitFor("the item menu", () -> GameCanvas.currentState == GameCanvas.stateInput);
		pick(4); // 出售
		waitForForm("出售多少件");
		// An empty count is refused on the client by an Alert before anything is sent. Dismissing
		// it through DISMISS_COMMAND must bring the same form back, where the count is filled in.
		Emulator.type("出售多少件", "");
		Emulator.command("发送");
		javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) Emulator.current();
		assertEquals("请填写数字", alert.getString());
		Emulator.display().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, alert);
		waitForForm("出售多少件");
		Emulator.type("出售多少件", "1");
		Emulator.command("发送");
		Emulator.waitFor("the bag again", () -> chatLog().contains("卖出木剑x1") && GameCanvas.currentState == GameCanvas.stateDialog);
		assertEquals(0, count(hero, "木剑"));
		// The sold 木剑 must leave hero's bag, and the test expects the server to pay 10 gold for
		// it.
		assertEquals(gold + 10, hero.gold);
	}

	@Test
	public void f_addAFriendByName() throws Exception {
		playerAction(PLAYER_FRIEND);
		waitForForm("好友呢称");
		Emulator.type("好友呢称", "bob");
		Emulator.command("发送");
		Emulator.waitFor("the answer", () -> chatLog().contains("已加bob为好友"));
		// The friendship is checked on both Role objects: each side's list must hold the other's
		// name.
		assertTrue(hero.friends.stream().anyMatch(f -> f.name.equals("bob")));
		assertTrue(bob.friends.stream().anyMatch(f -> f.name.equals("hero")));
	}

	/** Options, last row: the subtitle speed form, from the game menu. */
	static void subtitleSpeed(String value) throws Exception {
		gameMenu(MENU_OPTIONS);
		// The list opened is checked by GameUtil.MENU_OPTIONS, a list code. It is not the same
		// value as FormTest.MENU_OPTIONS, the menu row used to reach it.
		waitForList(GameUtil.MENU_OPTIONS);
		pick(4);
		waitForForm("字幕速度");
		Emulator.type("字幕速度", value);
		Emulator.command("发送");
		Emulator.waitFor("the map", () -> Emulator.current() == Kindom.game);
	}

	@Test
	public void g_subtitleSpeedIsSetAndSaved() throws Exception {
		subtitleSpeed("40");
		assertEquals(40, GameUtil.subtitleSpeed);
		assertEquals(40, Emulator.savedShorts()[0]);
	}

	@Test
	public void h_subtitleSpeedOutOfRangeIsBroughtBack() throws Exception {
		subtitleSpeed("250");
		// 250 comes back as 100 and -5 as 3, so the form keeps the speed within 3..100; only the
		// first clamped value is checked in the saved record.
		assertEquals(100, GameUtil.subtitleSpeed);
		assertEquals(100, Emulator.savedShorts()[0]);
		subtitleSpeed("-5");
		assertEquals(3, GameUtil.subtitleSpeed);
	}
}
