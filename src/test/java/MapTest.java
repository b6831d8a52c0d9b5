/*
 * Plays the map part of the game for a new role "mapper". It paints off screen, walks, presses
 * number keys, and pushes reply items into the role's outbox as if the server sent them. It also
 * drives a second player through Emulator.send and leaves through the exit to the road map. Tests
 * run in name order and each starts where the last one stopped: b ends on (6,6), c on (6,8), k on
 * (4,4), l on (14,4), and m on (2,6) of the road. Changing one walk therefore moves every later
 * start. Client state comes from GameScreen and GameCanvas statics, and server state from
 * GameServer's private maps through reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** On the map: painting the scene, walking, the number keys, server replies, another player, leaving through the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	/**
	 * Ids the tests use: the 木桩 hit in c and d, the head expected absent from the road map, a
	 * guard expected on it, and the id of the actor j pushes itself.
	 */
	static final int STUMP = 90003, HEAD = 90001, GUARD = 90011, STRANGER = 70001;

	@BeforeClass
	public static void launch() throws Exception {
		Emulator.enterGame("mapper");
		Emulator.key(-7); // closes the help text a new player sees
		onMap();
	}

	static GameScreen player() {
		return GameScreen.getPlayer();
	}

	@SuppressWarnings("unchecked")
	static GameServer.Role role() throws Exception {
		// The Role is looked up by GameScreen.playerId on every call, so it follows the player
		// after the map change too.
		return ((Map<Integer, GameServer.Role>) Emulator.get(Emulator.server, "roles")).get(GameScreen.playerId);
	}

	@SuppressWarnings("unchecked")
	static GameServer.Npc npc(int id) throws Exception {
		return ((Map<Integer, GameServer.Npc>) Emulator.get(Emulator.server, "npcs")).get(id);
	}

	/** The client's active actor with that id, or null. */
	static GameScreen actor(int id) {
		// Index 0 is skipped, and only slots below actorCount in STATE_ACTIVE count. A removed
		// actor therefore yields null even while its slot still holds it.
		for (int i = 1; i < GameScreen.actorCount; i++)
			if (GameScreen.actors[i].actorId == id && GameScreen.actors[i].actorState == GameUtil.STATE_ACTIVE) return GameScreen.actors[i];
		return null;
	}

	static void onMap() throws Exception {
		Emulator.waitFor("the map", () -> GameCanvas.currentState == GameCanvas.stateMain && !GameScreen.isBusy());
	}

	/** One arrow press, then waits until the player's step (if any) has been drawn. */
	static void step(int gameAction) throws Exception {
		Emulator.action(gameAction);
		Emulator.waitFor("the step to end", () -> !GameScreen.hasPendingCommand(player()));
	}

	static void assertTile(int x, int y) {
		assertEquals("column", x, player().tileX);
		assertEquals("row", y, player().tileY);
	}

	static void waitForMenu(short state, int menu) throws Exception {
		Emulator.waitFor("state " + state + " menu " + menu, () -> GameCanvas.currentState == state && GameCanvas.currentMenu == menu);
	}

	static void waitForList(StringBuffer list) throws Exception {
		// The comparison is by reference: the canvas's private currentText must be the very buffer
		// passed, which tells which of the game's buffers the list shows.
		Emulator.waitFor("the list", () -> canvas("currentText") == list);
	}

	static void waitForMessage(String text) throws Exception {
		Emulator.waitFor("the message " + text, () -> GameCanvas.currentState == GameCanvas.stateMessage && message().contains(text));
	}

	/** The text of the message box, without the line breaks showText inserts. */
	static String message() {
		return new String(GameCanvas.wrappedText).replace("\n", "");
	}

	static Object canvas(String field) throws Exception {
		return Emulator.get(GameCanvas.class, field);
	}

	/** Reply items the stand-in sends with its next answer to this player (its poll). */
	static void push(GameServer.Message... items) throws Exception {
		GameServer.Role r = role();
		synchronized (Emulator.server) {
			// Each item is finished with done() before it joins the outbox. Adding them inside
			// synchronized on the server keeps one push together against code that locks the same
			// object.
			for (GameServer.Message w : items) r.outbox.add(w.done());
		}
	}

	@Test
	public void a_paintDrawsTheMapAndActorsWithoutAnException() throws Exception {
		int w = Kindom.game.getWidth(), h = Kindom.game.getHeight();
		Image image = Image.createImage(w, h);
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		final Thread me = Thread.currentThread();
		final PrintStream err = System.err;
		// System.err is swapped for a stream that keeps only bytes written by this test thread and
		// passes other threads' output to the real stream. The empty check then judges only what
		// paint printed, and finally restores err even if paint throws.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) throws IOException {
				if (Thread.currentThread() == me) errors.write(b); else err.write(b);
			}
		}, true));
		try {
			Kindom.game.paint(image.getGraphics());
		} finally {
			System.setErr(err);
		}
		assertEquals("", errors.toString());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		Set<Integer> colours = new HashSet<Integer>();
		for (int c : rgb) colours.add(c);
		// At least three distinct pixel values are needed, so a frame of one or two colours fails.
		assertTrue("colours drawn: " + colours.size(), colours.size() >= 3);
	}

	@Test
	public void b_anArrowTurnsFirstThenStepsAndTheServerFollows() throws Exception {
		assertTile(7, 6);
		assertEquals(GameUtil.dirDown, player().direction);
		// The player starts on (7,6) facing down. The first LEFT only turns, changing direction
		// but not the tile; the second steps to (6,6), and the server's role must then show the
		// same tile.
		step(Canvas.LEFT);
		assertEquals(GameUtil.dirLeft, player().direction);
		assertTile(7, 6);
		step(Canvas.LEFT);
		assertTile(6, 6);
		Emulator.waitFor("the stand-in's place", () -> role().x == 6 && role().y == 6);
	}

	@Test
	public void c_fiveAttacksTheNpcInFrontAndWithNothingInFrontOpensTheGameMenu() throws Exception {
		// Facing left on (6,6), the first DOWN only turns and the next two reach (6,8), with the
		// 木桩 in front.
		step(Canvas.DOWN);
		step(Canvas.DOWN);
		step(Canvas.DOWN);
		assertTile(6, 8); // facing the 木桩 on (6,9)
		Emulator.key(GameUtil.key5);
		// The hit is expected to leave the 木桩 at 90 HP, first on the server and then on the client
		// actor. The LEFT that follows only turns, so 5 then finds nothing in front and opens the
		// game menu.
		Emulator.waitFor("the hit", () -> npc(STUMP).hp == 90);
		Emulator.waitFor("the 木桩's HP on the client", () -> actor(STUMP).hp == 90);
		assertEquals(1, role().hits);
		step(Canvas.LEFT);
		Emulator.key(GameUtil.key5);
		waitForMenu(GameCanvas.stateDialog, GameCanvas.MENU_SETTINGS);
		Emulator.key(-7);
		onMap();
	}

	@Test
	public void d_keysOneAndThreeUseTheShortcutSkillsAndTheRepliesShowHpAndMp() throws Exception {
		// The shortcuts are set directly. 重击 is expected to take the 木桩 from 90 to 65 and leave 25
		// MP. 治疗 then spends 8 MP, 25 to 17, and brings HP to 100.
		GameScreen.key1Skill = 1; // the shortcuts the settings record holds: 1 重击, 3 治疗
		GameScreen.key3Skill = 2;
		Emulator.key(GameUtil.key1);
		Emulator.waitFor("重击 on the 木桩", () -> npc(STUMP).hp == 65 && actor(STUMP).hp == 65);
		Emulator.waitFor("the MP after 重击", () -> player().mp == 25 && !GameScreen.commandPending);
		Emulator.key(GameUtil.key3);
		Emulator.waitFor("the HP after 治疗", () -> player().hp == 100 && player().mp == 17);
		assertEquals(100, role().hp);
		assertEquals(GameCanvas.stateMain, GameCanvas.currentState);
	}

	@Test
	public void e_keySevenDrinksAPotionAndTheHpBarRises() throws Exception {
		// The server role is set to 40 HP. The potion message must report 70/100, 30 more, and the
		// client's player hp must follow.
		role().hp = 40;
		Emulator.key(GameUtil.key7);
		waitForMessage("喝了一瓶药水，生命70/100，还剩2瓶。");
		assertEquals(70, player().hp);
		Emulator.key(-7);
		onMap();
	}

	@Test
	public void f_keyNineCyclesTheHeaderInfo() throws Exception {
		int first = GameScreen.statusPage;
		for (int i = 1; i <= 4; i++) {
			// statusPage cycles modulo 4, so starting on page 2 the presses must give 3, 0, 1 and
			// 2, ending where it began.
			int next = (first + i) % 4;
			Emulator.key(GameUtil.key9);
			Emulator.waitFor("header info " + next, () -> GameScreen.statusPage == next);
		}
	}

	/** A fault in Down or Up ends the event thread: no later key works. */
	static void arrows() throws Exception {
		Emulator.action(Canvas.DOWN);
		Emulator.action(Canvas.UP);
	}

	@Test
	public void h_starCyclesTheFriendListPlayerInfoSkillsAndChat() throws Exception {
		// Each star press moves one step through a cycle: the friend list (CMD_CANCEL_TEXT showing
		// friendBuffer), a message with the player's own name, the skill list, the chat list, and
		// back to the map. arrows() after each step checks that key handling still works in that
		// view.
		Emulator.key(GameUtil.keyStar);
		waitForMenu(GameCanvas.stateDialog, GameUtil.CMD_CANCEL_TEXT);
		waitForList(GameScreen.friendBuffer);
		arrows();
		Emulator.key(GameUtil.keyStar);
		waitForMessage("mapper");
		assertEquals(GameUtil.CMD_QUERY_PLAYER, GameCanvas.currentMenu);
		arrows();
		Emulator.key(GameUtil.keyStar);
		waitForMenu(GameCanvas.stateDialog, GameUtil.CMD_SKILL_INFO);
		arrows();
		Emulator.key(GameUtil.keyStar); // # was never pressed: the chat log shows as # shows it
		waitForMenu(GameCanvas.stateDialog, GameCanvas.MENU_TEXT);
		waitForList(GameScreen.dialogBuffer);
		arrows();
		Emulator.key(GameUtil.keyStar);
		onMap();
	}

	@Test
	public void i_hashOpensTheChatListAndSwitchesPrivateAndPublic() throws Exception {
		// The first # opens the list on dialogBuffer, and each further # switches between
		// chatLogBuffer and dialogBuffer.
		Emulator.key(GameUtil.keyHash);
		waitForMenu(GameCanvas.stateDialog, GameCanvas.MENU_TEXT);
		waitForList(GameScreen.dialogBuffer);
		Emulator.key(GameUtil.keyHash);
		waitForList(GameScreen.chatLogBuffer);
		Emulator.key(GameUtil.keyHash);
		waitForList(GameScreen.dialogBuffer);
		Emulator.key(-7);
		onMap();
	}

	@Test
	public void j_aLivingActorTheServerPlacesBlocksUntilItLeaves() throws Exception {
		assertTile(6, 8);
		assertEquals(GameUtil.dirLeft, player().direction);
		// The pushed actor must show at (5,8), straight left of the player on (6,8), who already
		// faces left. The LEFT press must therefore leave the player in place. After
		// CMD_ACTOR_REMOVE both LEFT presses are steps, ending on (4,8).
		push(new GameServer.Message(GameUtil.CMD_ACTOR_PLACE).id(STRANGER).num(0).num(3).num(5).num(8).num(0).str("路人").num(1));
		Emulator.waitFor("the stranger", () -> actor(STRANGER) != null && actor(STRANGER).tileX == 5 && actor(STRANGER).tileY == 8);
		assertEquals("路人", new String(actor(STRANGER).nameChars, 1, actor(STRANGER).nameChars[0]));
		step(Canvas.LEFT);
		assertTile(6, 8);
		push(new GameServer.Message(GameUtil.CMD_ACTOR_REMOVE).id(STRANGER));
		Emulator.waitFor("the stranger to leave", () -> actor(STRANGER) == null);
		step(Canvas.LEFT);
		step(Canvas.LEFT);
		assertTile(4, 8);
	}

	@Test
	public void k_fiveNextToAnNpcTalksAndAnOptionGetsItsAnswer() throws Exception {
		// Six UP presses from (4,8) facing left: one turn and four steps reach (4,4). The last
		// press is blocked by the 村长 on (4,3).
		for (int i = 0; i < 6; i++) step(Canvas.UP);
		assertTile(4, 4); // below the 村长 on (4,3)
		Emulator.key(GameUtil.key5);
		waitForMessage("年轻人，欢迎来到新手村。");
		assertEquals(1, role().talks);
		String options = canvas("menuBuffer").toString();
		// Char 2 of menuBuffer is expected to be 3, alongside option texts numbered 1 and 3.
		assertEquals(3, options.charAt(2));
		assertTrue(options, options.contains("1:打听消息") && options.contains("3:再见"));
		Emulator.key(GameUtil.key5); // the options
		Emulator.waitFor("the options", () -> GameCanvas.currentState == GameCanvas.stateInput);
		Emulator.key(GameUtil.key5); // 1:打听消息
		waitForMessage("出了东边的路口就是村外小路");
		Emulator.key(-7);
		onMap();
	}

	@Test
	public void l_holdingAnArrowWalksOnUntilAWall() throws Exception {
		assertTile(4, 4);
		// The key is pressed without release, so the player walks on from column 4. The finally
		// releases it even on a timeout, so later tests do not keep walking.
		int right = Kindom.game.getKeyCode(Canvas.RIGHT);
		Emulator.display().keyPressed(right);
		try {
			Emulator.waitFor("the walk to the wall", () -> player().tileX == 14 && !GameScreen.hasPendingCommand(player()));
			Thread.sleep(500); // a few more frames with the key held: (15,4) is wall
		} finally {
			Emulator.display().keyReleased(right);
		}
		assertTile(14, 4);
		Emulator.waitFor("the stand-in's place", () -> role().x == 14 && role().y == 4);
	}

	@Test
	public void m_confirmingTheExitLoadsTheOtherMap() throws Exception {
		// Facing right on (14,4), the first DOWN only turns and two steps reach (14,6), where the
		// exit hint must show. The first 5 shows the hint as a message and the second confirms.
		// The player is expected on map 2 at (2,6), with the guard there and no head.
		step(Canvas.DOWN);
		step(Canvas.DOWN);
		step(Canvas.DOWN);
		assertTile(14, 6);
		assertEquals(GameScreen.hintEntry, GameScreen.hintState);
		assertEquals("按5键去往村外小路", new String(GameScreen.entryHintChars, 1, GameScreen.entryHintChars[0]));
		Emulator.key(GameUtil.key5);
		waitForMessage("按5键去往村外小路");
		Emulator.key(GameUtil.key5);
		Emulator.waitFor("the road", () -> role().map == 2 && "村外小路".equals(new String(GameScreen.nameBuffer, 1, GameScreen.nameBuffer[0])));
		onMap();
		assertTile(2, 6);
		assertNotNull(actor(GUARD));
		assertNull(actor(HEAD));
	}

	/**
	 * Builds a move request from the role's current x and y as the server holds them, with the
	 * direction and 1.
	 */
	static GameServer.Message step(GameServer.Role r, int dir) {
		return new GameServer.Message(GameUtil.reqMove).num(r.x).num(r.y).num(dir).num(1);
	}

	@Test
	public void n_anotherPlayerArrivesWalksIsAPlayerToFiveAndLeaves() throws Exception {
		step(Canvas.RIGHT); // a turn: (3,6) is where Bob will stand
		assertTile(2, 6);
		// The loop ends only once the server has moved bob to column 14, since each send reads
		// bob.x afresh. The CMD_MOVE with 2 then puts him on the road map at column 2, and one
		// step takes him to (3,6), in front of the player.
		GameServer.Role bob = MenuTest.bob(); // a protocol client, in the village
		while (bob.x < 14) Emulator.send(bob, step(bob, GameUtil.dirRight));
		Emulator.send(bob, new GameServer.Message(GameUtil.CMD_MOVE).num(bob.x).num(bob.y).num(1).num(2));
		Emulator.waitFor("Bob on the road, where he arrives", () -> actor(bob.id) != null && actor(bob.id).tileX == 2);
		Emulator.send(bob, step(bob, GameUtil.dirRight));
		Emulator.waitFor("Bob's step", () -> actor(bob.id).tileX == 3 && !GameScreen.hasPendingCommand(actor(bob.id)));
		Emulator.key(GameUtil.key5);
		waitForMessage("Bob");
		Emulator.key(GameUtil.key5);
		Emulator.waitFor("the player menu", () -> GameCanvas.currentState == GameCanvas.stateInput);
		assertEquals("[私聊, 给钱, 给物品, 加好友, 交谈, 查看资料, 交易]", MenuTest.rows().toString());
		MenuTest.choose("交易");
		// Each retry sends a new CMD_ERROR request as bob and searches the reply for the trade
		// request, until it arrives or 15 s pass.
		Emulator.waitFor("the request at Bob", () -> Emulator.send(bob, new GameServer.Message(GameUtil.CMD_ERROR)).contains("mapper想和你交易"));
		onMap();
		Emulator.send(bob, step(bob, GameUtil.dirLeft));
		Emulator.send(bob, step(bob, GameUtil.dirLeft));
		Emulator.send(bob, new GameServer.Message(GameUtil.CMD_MOVE).num(bob.x).num(bob.y).num(1).num(1));
		Emulator.waitFor("Bob gone to the village", () -> actor(bob.id) == null);
	}

	@Test
	public void o_aStatusTextOverTheLengthLimitAndANoticeLeaveTheNextReplyItemReadable() throws Exception {
		// The status text is ten chars over MAX_TEXT_LEN. The check is that the notice and chat
		// line after it are still parsed, which the chat log shows.
		char[] text = new char[GameUtil.MAX_TEXT_LEN + 10];
		java.util.Arrays.fill(text, '长');
		push(new GameServer.Message(GameUtil.CMD_ACTOR_STATUS).str(new String(text)),
				new GameServer.Message(GameUtil.CMD_CHAT_NOTICE).num(0).id(0).num(1).str("公告"), // the form shows style 3 only
				new GameServer.Message(GameUtil.CMD_CHAT_SHORT).num(0).id(GameScreen.playerId).num(1).str("之后的消息"));
		Emulator.waitFor("the chat line after the long text", () -> GameScreen.chatLogBuffer.indexOf("之后的消息") >= 0);
		Emulator.key(-7);
		onMap();
	}

	@Test
	public void p_aUrlTheServerSendsIsOpenedWithTheNextRequest() throws Exception {
		// A loopback socket with a backlog of 1 receives the MIDlet's request. accept times out
		// after 15 s, ending the test with an exception if no connection comes. The request line
		// must be a POST to /notice, and the reply is a minimal empty 200.
		try (java.net.ServerSocket site = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			site.setSoTimeout(15000);
			push(new GameServer.Message(GameUtil.CMD_CONFIG_TEXT).str("http://127.0.0.1:" + site.getLocalPort() + "/notice"));
			try (java.net.Socket s = site.accept()) {
				String request = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
				assertEquals("POST /notice HTTP/1.1", request);
				s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
			}
		}
	}

	@Test
	public void q_effectsFreeTheirSlotsOnceShown() throws Exception {
		short[] kinds = { GameCanvas.EFFECT_SHAKE, GameCanvas.EFFECT_TIMED, GameCanvas.EFFECT_LEFT, GameCanvas.EFFECT_GLOW };
		// All four effect kinds are pushed at the player's tile, with 0 in the sixth number for
		// EFFECT_TIMED and 1 for the others. Ten painted frames must then free every effectTypes
		// slot to -1, while EFFECT_SHAKE stays in effectIds.
		for (short kind : kinds)
			push(new GameServer.Message(GameUtil.CMD_EFFECT).id(GameScreen.playerId).num(kind).num(player().tileX).num(player().tileY).num(0)
					.num(kind == GameCanvas.EFFECT_TIMED ? 0 : 1).num(0));
		Emulator.waitFor("the status icons", () -> GameScreen.effectIds.contains(GameCanvas.EFFECT_GLOW));
		paint(10, () -> false);
		assertEquals("[-1, -1, -1, -1]", java.util.Arrays.toString(GameCanvas.effectTypes));
		assertTrue(GameScreen.effectIds.contains(GameCanvas.EFFECT_SHAKE));
	}

	/** Paints frames as the game thread would, until the condition holds or the frames run out. */
	static void paint(int frames, java.util.function.BooleanSupplier until) {
		Image frame = Image.createImage(Kindom.game.getWidth(), Kindom.game.getHeight());
		// The condition is checked before each frame, so at most that many frames are painted on
		// this thread. When they run out it returns quietly, and the caller asserts afterwards.
		for (int i = 0; i < frames && !until.getAsBoolean(); i++) Kindom.game.paint(frame.getGraphics());
	}

	static String scrolling() {
		// chatLine holds the length in char 0 and the text after it, the same layout read from
		// nameChars, entryHintChars and nameBuffer above.
		return new String(GameScreen.chatLine, 1, GameScreen.chatLine[0]);
	}

	@Test
	public void r_aLogLineFromAnNpcScrollsAcrossTheMap() throws Exception {
		push(new GameServer.Message(GameUtil.CMD_CHAT_SHORT).num(4).id(HEAD).num(1).str("村长:路上小心"));
		Emulator.waitFor("the line in the log", () -> GameScreen.chatLogBuffer.indexOf("村长:路上小心") >= 0);
		// Up to 2000 frames are painted here until the pushed log line is the one scrolling.
		paint(2000, () -> scrolling().equals("村长:路上小心"));
		assertEquals("村长:路上小心", scrolling());
	}
}
