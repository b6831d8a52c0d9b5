/*
 * Checks the action menus of the lists the game menu opens, for the role "Hero". The test reuses
 * MenuTest's launch and its helpers, which read the row texts, choose a row by its text, and
 * return to the map. Each test opens a list with openList, picks a row and an action with act,
 * then waits on the server's Role or on the client's buffers. Tests run in name order and share
 * one role, so bag contents, MP and mail carry from one test to the next.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The action menus of the lists the game menu opens: bag, status, skills, team, players, mail and friends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListMenuTest {
	static GameServer.Role me;

	@BeforeClass
	public static void launch() throws Exception {
		MenuTest.launch();
		me = MenuTest.role("Hero");
	}

	/** Game menu, then that row, and waits for the list it opens. */
	static void openList(int code, String... path) throws Exception {
		MenuTest.openGameMenu();
		for (String row : path) {
			Emulator.waitFor("the row " + row, () -> GameCanvas.currentState == GameCanvas.stateDialog && MenuTest.rows().toString().contains(row));
			MenuTest.choose(row);
		}
		waitForList(code);
	}

	static void waitForList(int code) throws Exception {
		Emulator.waitFor("the list " + code, () -> GameCanvas.currentState == GameCanvas.stateDialog && GameCanvas.currentMenu == code);
	}

	/** Chooses a row of the list, then an action of the menu it opens. */
	static void act(String row, String action) throws Exception {
		MenuTest.choose(row);
		Emulator.waitFor("the action menu", () -> GameCanvas.currentState == GameCanvas.stateInput);
		MenuTest.choose(action);
	}

	static int count(String item) {
		// Returns the count of the first bag entry with that name, or 0 when the role holds none.
		for (GameServer.Item it : me.bag) if (it.name.equals(item)) return it.count;
		return 0;
	}

	@Test
	public void a_bagRowsUseAndDropAnItem() throws Exception {
		openList(GameUtil.CMD_SKILL_TEXT, "人物状态", "物品");
		// Rows come in the server's bag order with their counts. Using one 药水 must take 3 down to
		// 2 on the server, and the list is then shown again with the new count.
		assertEquals("[药水 x3, 木剑 x1, 布衣 x1]", MenuTest.rows().toString());
		act("药水", "使用");
		Emulator.waitFor("one potion used", () -> count("药水") == 2);
		waitForList(GameUtil.CMD_SKILL_TEXT); // the server sends the new bag
		Emulator.waitFor("the new bag", () -> MenuTest.rows().contains("药水 x2"));
		act("布衣", "丢弃");
		Emulator.waitFor("the shirt dropped", () -> count("布衣") == 0);
		MenuTest.onMap();
	}

	@Test
	public void b_statusRowView() throws Exception {
		openList(GameUtil.CMD_TITLE_TEXT, "人物状态", "装备");
		act("等级", "查看");
		MenuTest.waitForMessage("Hero 男 等级1");
		MenuTest.onMap();
	}

	@Test
	public void c_skillRowsUseAndSetTheShortcut() throws Exception {
		openList(GameUtil.CMD_SKILL_INFO, "人物状态", "技能");
		assertEquals("[重击(法力5), 治疗(法力8)]", MenuTest.rows().toString());
		act("治疗", "使用");
		// Waiting for commandPending to clear makes sure the skill's reply was handled before the
		// skill list is opened again.
		Emulator.waitFor("the heal's mana spent", () -> me.mp == 22 && !GameScreen.commandPending);
		openList(GameUtil.CMD_SKILL_INFO, "人物状态", "技能");
		act("治疗", "设快捷键");
		Emulator.waitFor("the shortcut form", () -> Emulator.text().contains("设置快捷键"));
		Emulator.type("设置快捷键", "1");
		Emulator.command("发送");
		Emulator.waitFor("the map", () -> Emulator.current() == Kindom.game);
		// The shortcut form must store skill 2 for key 1 both in GameScreen.key1Skill and as the
		// second short of the settings record.
		assertEquals(2, GameScreen.key1Skill);
		assertEquals(2, Emulator.savedShorts()[1]);
	}

	@Test
	public void d_teamRowKicksAMember() throws Exception {
		GameServer.Role bob = MenuTest.bob();
		// Bob is put into Hero's team directly in the server state. The private teamList then
		// builds the reply into a Ctx, and its items are appended to Hero's outbox. The client
		// thus receives the team list with its next poll, without any menu step.
		me.team.add(bob.id);
		GameServer.Ctx reply = new GameServer.Ctx();
		reply.role = me;
		Method teamList = GameServer.class.getDeclaredMethod("teamList", GameServer.Ctx.class);
		teamList.setAccessible(true);
		teamList.invoke(Emulator.server, reply);
		me.outbox.addAll(reply.out); // the server sends the team list with the next poll
		waitForList(GameUtil.CMD_TEXT_LIST_B);
		assertEquals("[Hero (队长), Bob]", MenuTest.rows().toString());
		act("Bob", "踢出");
		Emulator.waitFor("Bob out of the team", () -> !me.team.contains(bob.id));
		MenuTest.onMap();
	}

	@Test
	public void e_playerRowShowsTheProfile() throws Exception {
		// Bob's seen time is set to now before the player list is opened, and the list is expected
		// to contain Bob.
		MenuTest.bob().seen = System.currentTimeMillis();
		openList(GameUtil.CMD_TEXT_LIST, "玩家列表");
		act("Bob", "查看资料");
		MenuTest.waitForMessage("Bob 男 等级1");
		MenuTest.onMap();
	}

	@Test
	public void f_friendListRowsAreTheSendersReadReceiveReplyAndDelete() throws Exception {
		int potions = count("药水");
		openList(GameUtil.CMD_CANCEL_TEXT, "信件");
		// The list is opened again before each action, because every action leaves it. Reading,
		// collecting, replying and deleting all act on the same 村长 row.
		assertEquals("[村长 留言1 [附件]]", MenuTest.rows().toString());
		act("村长", "阅读");
		MenuTest.waitForMessage("村长:新手礼包 附件:药水x2");
		openList(GameUtil.CMD_CANCEL_TEXT, "信件");
		act("村长", "领取");
		Emulator.waitFor("the gift in the bag", () -> count("药水") == potions + 2);
		openList(GameUtil.CMD_CANCEL_TEXT, "信件");
		act("村长", "回复");
		Emulator.waitFor("the reply form", () -> Emulator.text().contains("请填写"));
		Emulator.type("请填写", "多谢");
		Emulator.command("发送");
		MenuTest.waitForMessage("“多谢”？我记下了。");
		openList(GameUtil.CMD_CANCEL_TEXT, "信件");
		act("村长", "删除");
		// Deletion is checked on both sides: the server's mail list must be empty and char 2 of
		// the client's friendBuffer must be 0.
		Emulator.waitFor("the letters deleted", () -> me.mail.isEmpty() && GameScreen.friendBuffer.charAt(2) == 0);
		MenuTest.onMap();
	}

	@Test
	public void g_anAcceptedFriendGetsAWhisperWhileOfflineAsALetter() throws Exception {
		// Carol is made but not in the game, and asks for friendship through send with
		// friendNameMode naming Hero. After Hero accepts, a whisper to the offline Carol is
		// expected to be answered with "已存为留言". Once Carol enters the game, her letter list must
		// show it from Hero.
		GameServer.Role carol = MenuTest.newRole("Carol"); // not in the game
		Emulator.send(carol, new GameServer.Message(GameUtil.friendNameMode).str("Hero"));
		openList(GameUtil.CMD_TEXT_PUBLIC, "人物状态", "好友申请");
		act("Carol", "同意");
		Emulator.waitFor("Carol in the kept friend list", () -> GameScreen.friendBuffer.indexOf("Carol") >= 0);
		openList(GameUtil.CMD_CANCEL_TEXT, "信件");
		act("Carol", "回复");
		Emulator.waitFor("the form", () -> Emulator.text().contains("请填写"));
		Emulator.type("请填写", "有空来玩");
		Emulator.command("发送");
		Emulator.waitFor("the answer that it waits", () -> GameScreen.chatLogBuffer.indexOf("已存为留言") >= 0);
		Emulator.send(carol, new GameServer.Message(GameUtil.CMD_ENTER_GAME));
		assertTrue(Emulator.send(carol, new GameServer.Message(GameUtil.CMD_CANCEL_TEXT)).contains("Hero 留言1"));
		MenuTest.onMap();
	}
}
