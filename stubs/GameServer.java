// Stand-in for the game's server (not the real one): answers this client's HTTP protocol on 127.0.0.1 from a small in-memory state.
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Request layout (ServerConnector.sendRequest): "DATA\r\n", short byte count, short entry count,
 * int player id, char seq, char ack, then entries [len][code ...]. Reply layout (readResponse):
 * "DATA\r\n", short char-area bytes, chars [count, seq, ack, 0] and items [code ...][0 filler].
 * Every request and reply code is read from GameUtil, so client and stand-in share one table.
 * Start: java -cp <classes> GameServer <port>, or GameServer.start(port) from a test.
 */
public class GameServer {
	/** Reply text the client separates (MainMenuCanvas sets GameUtil.colon / hashBuffer). */
	static String nameSep() { return GameUtil.colon != null ? GameUtil.colon.toString() : ":"; }
	static String fieldSep() { return GameUtil.hashBuffer != null ? GameUtil.hashBuffer.toString() : "#"; }

	static final int MAX_CHARS = 2050; // ServerConnector.packetChars holds 2054 chars
	static final int VILLAGE_HEAD = 90001; // the quest giver: drawn with a marker, counted by the tasks
	static final int FLOOR = 1, EXIT = 2, WALL = GameUtil.walkableMax + 1, ROCK = GameUtil.walkableMax + 2;
	/** GameCanvas.EFFECT_NONE (spark), EFFECT_SPRITE (floating number) and EFFECT_HIT (sets HP); GameCanvas itself needs the MIDP classes. */
	static final int FX_SPARK = 0, FX_NUMBER = 3, FX_HP = 14;

	interface Handler { void run(Ctx x, RequestEntry in); }

	/** One request entry, read as chars. */
	static final class RequestEntry {
		final char[] c; int p; final int end;
		RequestEntry(char[] c, int p, int end) { this.c = c; this.p = p; this.end = end; }
		int num() { return p < end ? c[p++] : 0; }
		int id() { int hi = num(); return (hi << 16) | num(); }
		String str() { int len = num(); int l = Math.max(0, Math.min(len, end - p)); String r = new String(c, p, l); p += l; return r; }
		void skip(int k) { p += k; }
	}

	/** One reply item: the code, its payload, then the filler char readResponse skips. */
	static final class Message {
		final StringBuilder b = new StringBuilder();
		Message(int code) { b.append((char) code); }
		Message num(int v) { b.append((char) v); return this; }
		Message id(int v) { b.append((char) (v >>> 16)).append((char) (v & 0xFFFF)); return this; }
		Message str(String t) { b.append((char) t.length()).append(t); return this; }
		String done() { return b.append('\0').toString(); }
	}

	/** The request being answered: its role (from the header's player id) and the reply items. */
	static final class Ctx {
		Role role; final List<String> out = new ArrayList<String>();
		void add(Message w) { out.add(w.done()); }
	}

	static final class Account { final String user, pass; final List<Role> roles = new ArrayList<Role>();
		Account(String u, String p) { user = u; pass = p; } }
	static final class Item { int id, count, price, heal; String name; boolean weapon, equipped; }
	static final class Note { int fromId; String from, text, gift; int giftCount; }
	static final class Friend { int id; String name; boolean accepted; }
	static final class Npc { int id, kind, x, y, attr, hp = 100, maxHp = 100, map; String name, greet, sells; int price; }

	static final class Role {
		final int id, gender; final String name; final Account acct;
		int map = 1, x, y, dir, level = 1, hp = 80, maxHp = 100, mp = 30, maxMp = 50, gold = 100;
		int talks, hits, buys, debug, flags; boolean rewarded, inGame, visited; long seen;
		final List<Item> bag = new ArrayList<Item>();
		final List<Note> mail = new ArrayList<Note>();
		final List<Friend> friends = new ArrayList<Friend>();
		final List<Integer> team = new ArrayList<Integer>();
		final List<String> outbox = new ArrayList<String>();
		final Set<Integer> shown = new HashSet<Integer>(); // the other roles this role's client has placed on its map
		Role(int id, String name, int gender, Account a) { this.id = id; this.name = name; this.gender = gender; acct = a; }
		int kind() { return 1 + gender; } // frameTable rows 1 and 2 are the two player sheets
		boolean online() { return inGame && System.currentTimeMillis() - seen < 20000; }
	}

	static final class GameMap {
		int id, exitX, exitY, dest, arriveX, arriveY; String name, text, destName; byte[][] tiles;
		final List<Npc> npcs = new ArrayList<Npc>();
		boolean walkable(int c, int r) { return r >= 0 && c >= 0 && r < tiles.length && c < tiles[0].length && tiles[r][c] <= GameUtil.walkableMax; }
	}

	private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
	private final Set<Integer> loginCodes = new HashSet<Integer>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<Integer, Role> roles = new LinkedHashMap<Integer, Role>();
	private final Map<Integer, GameMap> maps = new HashMap<Integer, GameMap>();
	private final Map<Integer, Npc> npcs = new HashMap<Integer, Npc>();
	private int nextRoleId = 60001, nextId = 1000, seq;
	private ServerSocket socket;
	private volatile boolean running = true;

	// ================= start / stop =================
	public static void main(String[] args) throws Exception {
		GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("GameServer (stand-in) listening on 127.0.0.1:" + s.port());
		Thread.currentThread().join(); // the accept thread is a daemon; keep the JVM up
	}

	public static GameServer start(int port) throws IOException {
		final GameServer s = new GameServer();
		s.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() { public void run() { s.acceptLoop(); } }, "GameServer");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public int port() { return socket.getLocalPort(); }

	public void stop() {
		running = false;
		try { socket.close(); } catch (IOException e) { }
	}

	GameServer() {
		makeWorld();
		wire();
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket c = socket.accept();
				new Thread(new Runnable() { public void run() { serve(c); } }, "GameServer-conn").start();
			} catch (IOException e) {
				if (running) e.printStackTrace();
			}
		}
	}

	// ================= HTTP =================
	/** Any POST, whatever its URL or Host: a proxy request line works as well as a direct one. */
	private void serve(Socket c) {
		try {
			c.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			String line = readLine(in);
			if (line == null || line.length() == 0) { c.close(); return; }
			int length = -1; boolean chunked = false;
			for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
				String l = h.toLowerCase();
				if (l.startsWith("content-length:")) length = Integer.parseInt(l.substring(15).trim());
				if (l.startsWith("transfer-encoding:") && l.contains("chunked")) chunked = true;
			}
			boolean post = line.startsWith("POST ");
			byte[] reply = !post ? "stand-in game server: POST only\n".getBytes("UTF-8")
					: answer(chunked ? readChunked(in) : length >= 0 ? readN(in, length) : readFrame(in));
			OutputStream out = c.getOutputStream();
			out.write(((post ? "HTTP/1.0 200 OK" : "HTTP/1.0 405 Method Not Allowed") + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
					+ reply.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(reply);
			out.flush();
			c.close();
		} catch (Exception e) {
			System.out.println("GameServer: " + e);
			try { c.close(); } catch (IOException e2) { }
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) if (ch != '\r') b.append((char) ch);
		return b.toString();
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int got = 0, r; got < n; got += r) if ((r = in.read(b, got, n - got)) < 0) throw new IOException("short body");
		return b;
	}

	private static byte[] readChunked(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(readN(in, n));
		readLine(in);
		return b.toByteArray();
	}

	/** No length header: bytes 6-7 of the body give the number of bytes that follow them. */
	private static byte[] readFrame(InputStream in) throws IOException {
		byte[] head = readN(in, 8);
		byte[] rest = readN(in, ((head[6] & 0xFF) << 8) | (head[7] & 0xFF));
		byte[] all = new byte[8 + rest.length];
		System.arraycopy(head, 0, all, 0, 8);
		System.arraycopy(rest, 0, all, 8, rest.length);
		return all;
	}

	// ================= frame =================
	/** Parses one request body, runs each entry's handler and builds the reply frame. */
	synchronized byte[] answer(byte[] body) {
		Ctx x = new Ctx();
		int ack = 0;
		if (body.length >= 18 && new String(body, 0, 6).equals("DATA\r\n")) {
			int count = u16(body, 8);
			int pid = (u16(body, 10) << 16) | u16(body, 12);
			ack = u16(body, 14);
			char[] chars = new char[(body.length - 18) / 2];
			for (int i = 0; i < chars.length; i++) chars[i] = (char) u16(body, 18 + 2 * i);
			x.role = roles.get(pid);
			if (x.role != null) x.role.seen = System.currentTimeMillis();
			for (int i = 0, p = 0; i < count && p < chars.length; i++) {
				int len = chars[p++];
				RequestEntry in = new RequestEntry(chars, p, Math.min(p + len, chars.length));
				p += len;
				int code = in.num();
				Handler h = handlers.get(code);
				if (h == null) System.out.println("GameServer: no handler for request code " + code);
				else if (x.role != null || loginCodes.contains(code)) {
					try { h.run(x, in); } catch (RuntimeException e) { System.out.println("GameServer: request " + code + ": " + e); }
				}
			}
			if (x.role != null && x.role.inGame) showOthers(x.role);
			if (x.role != null) { x.out.addAll(x.role.outbox); x.role.outbox.clear(); }
		}
		StringBuilder c = new StringBuilder("\0\0\0\0");
		int items = 0;
		for (String it : x.out) {
			if (c.length() + it.length() > MAX_CHARS) { if (x.role != null) x.role.outbox.add(it); continue; }
			c.append(it);
			items++;
		}
		c.setCharAt(0, (char) items);
		c.setCharAt(1, (char) ++seq);
		c.setCharAt(2, (char) ack);
		byte[] b = new byte[8 + c.length() * 2];
		System.arraycopy("DATA\r\n".getBytes(), 0, b, 0, 6);
		put16(b, 6, c.length() * 2);
		for (int i = 0; i < c.length(); i++) put16(b, 8 + 2 * i, c.charAt(i));
		return b;
	}

	static int u16(byte[] b, int o) { return ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF); }
	static void put16(byte[] b, int o, int v) { b[o] = (byte) (v >>> 8); b[o + 1] = (byte) v; }

	// ================= request codes -> handlers =================
	private void on(int code, Handler h) {
		if (handlers.put(code, h) != null) System.out.println("GameServer: two requests share code " + code);
	}

	private void wire() {
		on(GameUtil.CMD_LOGIN, this::login);
		on(GameUtil.CMD_REGISTER, this::register);
		on(GameUtil.CMD_ROLE_LIST, this::selectServer);          // the select-server request
		on(GameUtil.CMD_SELECT_ROLE, this::selectRole);
		on(GameUtil.CMD_CREATE_ROLE, this::createRole);
		for (int c : handlers.keySet()) loginCodes.add(c);
		on(GameUtil.CMD_ENTER_GAME, this::enterGame);
		on(GameUtil.CMD_QUERY_PLAYER, this::queryPlayer);        // also the player menu's "view"
		on(GameUtil.CMD_QUERY, (x, in) -> selfStats(x, true));
		on(GameUtil.CMD_SKILL_INFO, (x, in) -> skillList(x));    // skills
		on(GameUtil.CMD_CANCEL_TEXT, this::mail);                // friends and their letters
		on(GameUtil.CMD_TITLE_TEXT, (x, in) -> statusList(x));   // status
		on(GameUtil.CMD_SKILL_TEXT, (x, in) -> bagList(x));      // bag
		on(GameUtil.CMD_TEXT_PUBLIC, (x, in) -> friendList(x));  // friend requests
		on(GameUtil.CMD_TEXT_LIST, (x, in) -> playerList(x));    // player list
		on(GameUtil.CMD_TEXT_LIST_B, (x, in) -> teamList(x));    // team
		on(GameUtil.CMD_SERVER_MSG_B, this::options);
		on(GameUtil.CMD_REQUEST, (x, in) -> x.add(new Message(GameUtil.CMD_REQUEST).num(x.role.x).num(x.role.y)));
		on(GameUtil.CMD_SYNC, (x, in) -> x.add(new Message(GameUtil.CMD_REQUEST).num(x.role.x).num(x.role.y)));
		on(GameUtil.reqMove, this::move);
		on(GameUtil.reqInteract, this::talk);
		on(GameUtil.reqAttack, this::attack);
		on(GameUtil.reqSkill, this::skill);
		on(GameUtil.reqAction, this::heal);
		on(GameUtil.CMD_MOVE, this::changeMap);
		on(GameUtil.CMD_ACTOR_OP, this::actorOp);
		on(GameUtil.giveGoldMode, this::giveGold);
		on(GameUtil.giveItemMode, this::giveItem);
		on(GameUtil.friendNameMode, this::addFriend);
		on(GameUtil.CMD_FRIEND_ACCEPT, (x, in) -> answerFriend(x, in.id(), true));
		on(GameUtil.CMD_FRIEND_REJECT, (x, in) -> answerFriend(x, in.id(), false));
		on(GameUtil.CMD_PICKUP, this::putDown);
		on(GameUtil.CMD_USE, this::use);
		on(GameUtil.CMD_DROP, this::drop);
		on(GameUtil.CMD_VIEW, this::view);
		on(GameUtil.CMD_READ_MAIL, this::describeSkill);
		on(GameUtil.CMD_DELETE, this::deleteMail);
		on(GameUtil.CMD_RECEIVE, this::receiveMail);
		on(GameUtil.CMD_TRADE, this::trade);
		on(GameUtil.CMD_INFO, (x, in) -> box(x, GameUtil.CMD_ACTOR_STATUS, info(x.role)));
		on(GameUtil.CMD_TASKS, this::tasks);
		Handler nothing = (x, in) -> { };
		on(GameUtil.CMD_ERROR, nothing);      // the poll
		on(GameUtil.CMD_KEEPALIVE, nothing);
		on(GameUtil.CMD_PING_INIT, nothing);
		on(GameUtil.CMD_LEAVE, nothing);
		on(GameUtil.reqLeave, nothing);
	}

	// ================= login =================
	private void notice(Ctx x, String text) {
		x.add(new Message(GameUtil.CMD_CHAT_NOTICE).num(3).id(0).num(2).str(text)); // style 3: the form shows it
	}

	private void serverList(Ctx x) {
		x.add(new Message(GameUtil.CMD_SERVER_LIST).num(1).str("127.0.0.1").str(String.valueOf(port())).str("本地测试服").num(1));
	}

	private Account account(RequestEntry in, boolean checkPassword) {
		Account a = accounts.get(in.str());
		String pass = in.str();
		return a != null && (!checkPassword || a.pass.equals(cut(pass, 6))) ? a : null;
	}

	static String cut(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }

	private void login(Ctx x, RequestEntry in) {
		in.skip(4); // protocol version, game id, channel id, port
		Account a = account(in, true);
		if (a == null) notice(x, "用户名或密码错误。");
		else serverList(x);
	}

	private void register(Ctx x, RequestEntry in) {
		in.skip(4);
		String user = in.str(), pass = cut(in.str(), 6);
		if (accounts.containsKey(user)) { notice(x, "用户名" + user + "已被注册。"); return; }
		accounts.put(user, new Account(user, pass));
		System.out.println("GameServer: registered " + user);
		serverList(x);
	}

	private void roleList(Ctx x, Account a) {
		Message w = new Message(GameUtil.CMD_ROLE_LIST).num(a.roles.size());
		for (Role r : a.roles) w.id(r.id).str(r.name).num(r.gender).num(r.level);
		x.add(w);
	}

	private void selectServer(Ctx x, RequestEntry in) {
		in.skip(4);
		Account a = account(in, true);
		if (a == null) notice(x, "帐号验证失败，请重新登录。");
		else roleList(x, a);
	}

	private void selectRole(Ctx x, RequestEntry in) {
		in.skip(4);
		Role r = roles.get(in.id());
		Account a = account(in, true);
		if (a == null || r == null || r.acct != a) { notice(x, "没有这个角色。"); return; }
		x.add(new Message(GameUtil.CMD_SET_PLAYER).id(r.id));
	}

	private void createRole(Ctx x, RequestEntry in) {
		in.skip(4);
		int gender = in.num();
		Account a = account(in, true);
		String name = in.str();
		if (a == null) { notice(x, "帐号验证失败，请重新登录。"); return; }
		for (Role r : roles.values()) if (r.name.equals(name)) { notice(x, "昵称" + name + "已被使用。"); return; }
		Role r = newRole(name, gender == 0 ? 0 : 1, a);
		System.out.println("GameServer: " + a.user + " created role " + name + " (" + r.id + ")");
		roleList(x, a);
	}

	private Role newRole(String name, int gender, Account a) {
		Role r = new Role(nextRoleId++, name, gender, a);
		GameMap m = maps.get(1);
		r.x = m.arriveX; r.y = m.arriveY;
		addItem(r, "药水", 3); addItem(r, "木剑", 1); addItem(r, "布衣", 1);
		r.mail.add(note(VILLAGE_HEAD, "村长", "新手礼包", "药水", 2));
		Friend f = new Friend(); f.id = nextId++; f.name = "小明"; r.friends.add(f);
		r.team.add(r.id);
		a.roles.add(r);
		roles.put(r.id, r);
		return r;
	}

	// ================= entering the game and maps =================
	private void enterGame(Ctx x, RequestEntry in) {
		Role r = x.role;
		r.inGame = true;
		x.add(new Message(GameUtil.CMD_MAP_JOIN).num(r.kind()).num(r.x).num(r.y).num(0));
		loadMap(x, r);
		System.out.println("GameServer: " + r.name + " entered " + maps.get(r.map).name);
	}

	/** CMD_MAP_LOAD: sheets, tiles (two per char), name, text, the exit, the NPCs, the player's tile. */
	private void loadMap(Ctx x, Role r) {
		GameMap m = maps.get(r.map);
		int h = m.tiles.length, w = m.tiles[0].length;
		Message o = new Message(GameUtil.CMD_MAP_LOAD).num(1).num(m.id).num(1).num(w).num(h); // NPC sheet, map tile sheet, scale
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col += 2) o.num(((m.tiles[row][col] & 0xFF) << 8) | (m.tiles[row][col + 1] & 0xFF));
		o.str(m.name).str(m.text);
		o.num(1).num(m.exitX).num(m.exitY).num(m.dest).str(m.destName);
		o.num(m.npcs.size());
		for (Npc n : m.npcs) o.id(n.id).num(n.kind).num(n.x).num(n.y).num(n.attr).num(n.id == VILLAGE_HEAD ? 1 : 0).num(0).str(n.name).str("");
		o.num(r.x).num(r.y).num(0);
		x.add(o);
		r.shown.clear(); // the client drops every actor when a map loads
		if (m.id != 1) r.visited = true;
	}

	private void changeMap(Ctx x, RequestEntry in) {
		in.skip(3); // the player's tile and 1
		GameMap dest = maps.get(in.num());
		Role r = x.role;
		GameMap here = maps.get(r.map);
		if (dest == null || r.x != here.exitX || r.y != here.exitY) { box(x, GameUtil.CMD_ACTOR_STATUS, "这里没有出口。"); return; }
		r.map = dest.id; r.x = dest.arriveX; r.y = dest.arriveY;
		loadMap(x, r);
	}

	private void move(Ctx x, RequestEntry in) {
		Role r = x.role;
		int fx = in.num(), fy = in.num(), dir = in.num(), step = in.num();
		int tx = fx + (dir == GameUtil.dirLeft ? -1 : dir == GameUtil.dirRight ? 1 : 0);
		int ty = fy + (dir == GameUtil.dirUp ? -1 : dir == GameUtil.dirDown ? 1 : 0);
		r.dir = dir;
		if (step == 0 || !maps.get(r.map).walkable(tx, ty)) return;
		r.x = tx; r.y = ty;
		for (Role o : roles.values()) // a walk from the old tile: ServerConnector's CMD_ACTOR_CREATE with a direction
			if (o.shown.contains(r.id)) o.outbox.add(new Message(GameUtil.CMD_ACTOR_CREATE).id(r.id).num(1).num(r.kind()).num(fx).num(fy).num(dir).num(1).done());
	}

	/** Places the online roles on this role's map on its client, and removes those that left it. Flag 1: a player, not an NPC. */
	private void showOthers(Role r) {
		Set<Integer> here = new HashSet<Integer>();
		for (Role o : roles.values()) {
			if (o == r || !o.online() || o.map != r.map) continue;
			here.add(o.id);
			if (!r.shown.contains(o.id)) r.outbox.add(new Message(GameUtil.CMD_ACTOR_PLACE).id(o.id).num(1).num(o.kind()).num(o.x).num(o.y).num(0).str(o.name).num(1).done());
		}
		for (int id : r.shown) if (!here.contains(id)) r.outbox.add(new Message(GameUtil.CMD_ACTOR_REMOVE).id(id).done());
		r.shown.clear();
		r.shown.addAll(here);
	}

	/** Key 7 (加血): drinks a 药水 from the bag. The client waits (busy) for a message box. */
	private void heal(Ctx x, RequestEntry in) {
		Role r = x.role;
		Item potion = null;
		for (Item it : r.bag) if (it.name.equals("药水")) potion = it;
		if (potion == null || r.hp >= r.maxHp) { box(x, GameUtil.CMD_ACTOR_STATUS, potion == null ? "没有药水了。" : "生命已满。"); return; }
		r.hp = Math.min(r.maxHp, r.hp + potion.heal);
		take(r, potion, 1);
		selfStats(x, false);
		box(x, GameUtil.CMD_ACTOR_STATUS, "喝了一瓶药水，生命" + r.hp + "/" + r.maxHp + "，还剩" + potion.count + "瓶。");
	}

	// ================= talk, chat and NPCs =================
	private void chat(Ctx x, int style, int sender, String text) {
		x.add(new Message(GameUtil.CMD_CHAT_SHORT).num(style).id(sender).num(1).str(cut(text, GameUtil.MAX_TEXT_LEN - 1)));
	}

	/** A chat line pushed to another role; it goes out with that role's next reply (its polls). */
	private static void tell(Role to, int style, int sender, String text) {
		to.outbox.add(new Message(GameUtil.CMD_CHAT_SHORT).num(style).id(sender).num(1).str(text).done());
	}

	private void box(Ctx x, int code, String text) {
		x.add(new Message(code).str(cut(text, GameUtil.MAX_TEXT_LEN - 1)));
	}

	/** TALK: [channel, id target, str text]. Channel 1 talks to an NPC, 0 answers or whispers, others are chat. */
	private void talk(Ctx x, RequestEntry in) {
		Role r = x.role;
		int channel = in.num(), target = in.id();
		String text = in.str();
		Npc npc = npcs.get(target);
		if (npc != null && (channel == 1 || channel == 0)) {
			if (channel == 1 && text.length() == 0) npcGreet(x, r, npc);
			else if (channel == 1) npcAnswer(x, r, npc, text);
			else chat(x, 1, npc.id, npc.name + nameSep() + "“" + text + "”？我记下了。");
			return;
		}
		Role to = roles.get(target);
		if (channel == 0 || channel == 1) {
			if (text.length() == 0) text = "你好！";
			if (to != null && to != r && to.online()) tell(to, 6, r.id, r.name + nameSep() + text); // style 6: listed under 私聊, with 回复
			else if (to != null && to != r) to.mail.add(note(r.id, r.name, text, null, 0));
			chat(x, 0, r.id, to != null && to != r ? "你对" + to.name + "说" + nameSep() + text + (to.online() ? "" : "(对方不在线，已存为留言)") : r.name + nameSep() + text);
			return;
		}
		String line = r.name + nameSep() + text;
		chat(x, channel, r.id, line);
		for (Role other : roles.values()) {
			if (other == r || !other.online()) continue;
			boolean hear = channel == 8 || (channel == 4 && other.map == r.map) || (channel == 16 && r.team.contains(other.id));
			if (hear) tell(other, channel, r.id, line);
		}
	}

	/** Style 3: the text before the first field separator is shown, each later part is an option "key:label". */
	private void npcGreet(Ctx x, Role r, Npc n) {
		if (n.id == VILLAGE_HEAD) r.talks++;
		String f = fieldSep(), opts;
		if (n.sells != null) opts = f + "1" + nameSep() + "购买" + n.sells + "(" + n.price + "金)" + f + "2" + nameSep() + "再见";
		else opts = f + "1" + nameSep() + "打听消息" + f + "2" + nameSep() + "领取奖励" + f + "3" + nameSep() + "再见";
		chat(x, 3, n.id, n.name + nameSep() + (n.greet != null ? n.greet : "……") + " " + opts);
	}

	/** The line an option leads to (TALK channel 1 with the option's key). */
	private void npcAnswer(Ctx x, Role r, Npc n, String key) {
		String say;
		if (n.sells != null && key.equals("1")) {
			if (r.gold < n.price) say = "你的金币不够。";
			else { r.gold -= n.price; r.buys++; addItem(r, n.sells, 1); say = "多谢惠顾！" + n.sells + "已放进你的背包。"; statusList(x); }
		} else if (n.sells == null && key.equals("1")) {
			say = n.id == VILLAGE_HEAD ? "出了东边的路口就是村外小路，那里的稻草人可以练手。" : "木桩和稻草人都打不坏，放心练习吧。";
		} else if (n.sells == null && key.equals("2")) {
			if (r.rewarded) say = "奖励已经领过了。";
			else { r.rewarded = true; r.gold += 20; addItem(r, "面包", 2); say = "这是20金币和两个面包，收好。"; statusList(x); }
		} else say = "路上小心。";
		chat(x, 1, n.id, n.name + nameSep() + say);
	}

	// ================= fighting =================
	/** [attackNormal, id target, 0]: damage number, hit (the target's new HP) and a ticker line. */
	private void attack(Ctx x, RequestEntry in) {
		in.num();
		Npc n = npcs.get(in.id());
		if (n == null || (n.attr & 4) == 0) { chat(x, 0, x.role.id, "这里没有可以攻击的目标。"); return; }
		hit(x, n, 10 + (weapon(x.role) != null ? 5 : 0));
	}

	private void hit(Ctx x, Npc n, int damage) {
		Role r = x.role;
		r.hits++;
		n.hp -= damage;
		String extra = "";
		if (n.hp <= 0) { n.hp = n.maxHp; extra = "，它倒下后又立了起来"; }
		x.add(new Message(GameUtil.CMD_EFFECT).id(n.id).num(FX_SPARK).num(n.x).num(n.y).num(0).num(0).num(0));
		x.add(new Message(GameUtil.CMD_EFFECT).id(n.id).num(FX_NUMBER).num(n.x).num(n.y).num(0).num(damage).num(0));
		x.add(new Message(GameUtil.CMD_EFFECT).id(n.id).num(FX_HP).num(n.x).num(n.y).num(0).num(0).num(n.hp));
		chat(x, 0, r.id, "你对" + n.name + "造成" + damage + "点伤害(HP " + n.hp + "/" + n.maxHp + ")" + extra + "。");
	}

	/** [id key, stale]: key is a skill (1 重击, 2 治疗), a bag item to use, or GameScreen.noTarget without MP. */
	private void skill(Ctx x, RequestEntry in) {
		Role r = x.role;
		int key = in.id();
		Item it = find(r.bag, key);
		if (it != null) { useItem(x, r, it); return; }
		if (key == 1 && r.mp >= 5) {
			r.mp -= 5;
			Npc target = null;
			for (Npc n : maps.get(r.map).npcs) if ((n.attr & 4) != 0) target = n;
			if (target != null) hit(x, target, 25);
			else chat(x, 0, r.id, "重击落空了。");
		} else if (key == 2 && r.mp >= 8) {
			r.mp -= 8;
			r.hp = Math.min(r.maxHp, r.hp + 20);
			x.add(new Message(GameUtil.CMD_EFFECT).id(r.id).num(FX_NUMBER).num(r.x).num(r.y).num(0).num(20).num(0));
			chat(x, 0, r.id, "治疗恢复了20点生命。");
		} else chat(x, 0, r.id, key == 1 || key == 2 ? "法力不足。" : "没有这个技能。");
		selfStats(x, false);
	}

	private void useItem(Ctx x, Role r, Item it) {
		if (it.weapon) { equip(x, it.id); return; }
		if (it.heal == 0) { chat(x, 0, r.id, it.name + "不能使用。"); return; }
		r.hp = Math.min(r.maxHp, r.hp + it.heal);
		take(r, it, 1);
		chat(x, 0, r.id, "使用了" + it.name + "，恢复" + it.heal + "点生命。");
		selfStats(x, false);
		bagList(x);
	}

	// ================= player info and options =================
	/** [id]: the player's own HP/MP and info text, or a box about another actor. */
	private void queryPlayer(Ctx x, RequestEntry in) {
		int id = in.id();
		if (id == x.role.id) {
			selfStats(x, true);
			if (in.p < in.end) box(x, GameUtil.CMD_ACTOR_STATUS, info(x.role)); // the menu's "view" waits for a box
			return;
		}
		Npc n = npcs.get(id);
		Role o = roles.get(id);
		String text = n != null ? n.name + (n.attr != 0 ? " HP " + n.hp + "/" + n.maxHp : " (NPC)") : o != null ? info(o) : "找不到这个人。";
		x.add(new Message(GameUtil.CMD_QUERY_PLAYER).id(id).num(0).num(0).num(0).num(0).num(0).str(text));
	}

	/** CMD_QUERY_PLAYER (bars and info text) or CMD_PLAYER_INFO (bars only) for the role itself. */
	private void selfStats(Ctx x, boolean withText) {
		Role r = x.role;
		Message w = new Message(withText ? GameUtil.CMD_QUERY_PLAYER : GameUtil.CMD_PLAYER_INFO).id(r.id).num(r.hp).num(r.maxHp).num(r.mp).num(r.maxMp).num(0);
		if (withText) w.str(info(r));
		x.add(w);
	}

	private String info(Role r) {
		Item wpn = weapon(r);
		return r.name + " " + (r.gender == 0 ? "男" : "女") + " 等级" + r.level + " 生命" + r.hp + "/" + r.maxHp + " 法力" + r.mp + "/" + r.maxMp
				+ " 攻击" + (10 + (wpn != null ? 5 : 0)) + " 金币" + r.gold + " 武器:" + (wpn != null ? wpn.name : "无") + " 位置:" + maps.get(r.map).name;
	}

	/** Query (one char) or set ([1, key, value]); both answer the role's options. */
	private void options(Ctx x, RequestEntry in) {
		Role r = x.role;
		for (int i = 0, count = in.num(); i < count; i++) {
			int key = in.num(), value = in.num();
			if (key == 1) r.debug = value; else if (key == 2) r.flags = value;
		}
		x.add(new Message(GameUtil.CMD_SERVER_MSG_B).num(2).num(1).num(r.debug).num(2).num(r.flags));
	}

	// ================= lists: [count] x (id, colour, str text) =================
	/** Collects rows (colour = an index into GameUtil.colorTable, 0..10), then sends one list item. */
	private static final class Rows {
		final StringBuilder b = new StringBuilder(); int count;
		Rows row(int id, int colour, String text) {
			String t = cut(text, 40);
			b.append((char) (id >>> 16)).append((char) (id & 0xFFFF)).append((char) colour).append((char) t.length()).append(t);
			count++;
			return this;
		}
		void send(Ctx x, int code) { x.out.add(new Message(code).num(count).b.append(b).append('\0').toString()); }
	}

	private void bagList(Ctx x) {
		Rows l = new Rows();
		for (Item it : x.role.bag) l.row(it.id, it.equipped ? 3 : 1, it.name + " x" + it.count + (it.equipped ? " [装备中]" : ""));
		l.send(x, GameUtil.CMD_SKILL_TEXT);
	}

	private void statusList(Ctx x) {
		Role r = x.role;
		new Rows().row(101, 4, "等级 " + r.level).row(102, 2, "生命 " + r.hp + "/" + r.maxHp).row(103, 4, "法力 " + r.mp + "/" + r.maxMp)
				.row(104, 5, "金币 " + r.gold).send(x, GameUtil.CMD_TITLE_TEXT);
	}

	/** The skills reqSkill knows (see skill()), with their mana cost. */
	private void skillList(Ctx x) {
		new Rows().row(1, 1, "重击(法力5)").row(2, 1, "治疗(法力8)").send(x, GameUtil.CMD_SKILL_INFO);
	}

	/** The friend list: one row per friend and per sender of letters, keyed by that role's id, with what waits from it. */
	private void mailList(Ctx x) {
		Map<Integer, String> names = new LinkedHashMap<Integer, String>();
		for (Friend f : x.role.friends) if (f.accepted) names.put(f.id, f.name);
		for (Note n : x.role.mail) names.put(n.fromId, n.from);
		Rows l = new Rows();
		for (Map.Entry<Integer, String> e : names.entrySet()) {
			List<Note> letters = letters(x.role, e.getKey());
			boolean gift = false;
			for (Note n : letters) gift |= n.gift != null;
			l.row(e.getKey(), gift ? 2 : 1, e.getValue() + (letters.isEmpty() ? "" : " 留言" + letters.size()) + (gift ? " [附件]" : ""));
		}
		l.send(x, GameUtil.CMD_CANCEL_TEXT);
	}

	private void friendList(Ctx x) {
		Rows l = new Rows();
		for (Friend f : x.role.friends) if (!f.accepted) l.row(f.id, 5, f.name + " (申请加为好友)");
		l.send(x, GameUtil.CMD_TEXT_PUBLIC);
	}

	private void playerList(Ctx x) {
		Rows l = new Rows();
		for (Role o : roles.values()) if (o.online() || o == x.role) l.row(o.id, o == x.role ? 4 : 1, o.name + " 等级" + o.level + " " + maps.get(o.map).name);
		l.send(x, GameUtil.CMD_TEXT_LIST);
	}

	private void teamList(Ctx x) {
		Rows l = new Rows();
		for (int id : x.role.team) { Role o = roles.get(id); if (o != null) l.row(id, id == x.role.id ? 4 : 1, o.name + (id == x.role.id ? " (队长)" : "")); }
		l.send(x, GameUtil.CMD_TEXT_LIST_B);
	}

	private void tasks(Ctx x, RequestEntry in) {
		Role r = x.role;
		box(x, GameUtil.CMD_ACTOR_STATUS, "任务: 1.和村长交谈" + (r.talks > 0 ? "(完成)" : "(未完成)") + " 2.攻击木桩或稻草人三次(" + Math.min(r.hits, 3)
				+ "/3) 3.向商人买一瓶药水" + (r.buys > 0 ? "(完成)" : "(未完成)") + " 4.去村外小路看看" + (r.visited ? "(完成)" : "(未完成)"));
	}

	// ================= bag, mail, friends, team: requests that change the state =================
	private void drop(Ctx x, RequestEntry in) {
		Item it = find(x.role.bag, in.id());
		if (it == null) return;
		x.role.bag.remove(it);
		chat(x, 0, x.role.id, "丢弃了" + it.name + "x" + it.count + "。");
		bagList(x);
	}

	/** Equips a weapon (or takes it off): bag action "使用", or the equip form. */
	private void equip(Ctx x, int id) {
		Item it = find(x.role.bag, id);
		if (it == null) return;
		if (!it.weapon) { chat(x, 0, x.role.id, it.name + "不能装备。"); return; }
		for (Item o : x.role.bag) if (o != it) o.equipped = false;
		it.equipped = !it.equipped;
		chat(x, 0, x.role.id, (it.equipped ? "装备了" : "卸下了") + it.name + "。");
		bagList(x);
	}

	/** Bag action "放置" [id item, x, y, facing]: one of the item is put down on the map. */
	private void putDown(Ctx x, RequestEntry in) {
		Item it = find(x.role.bag, in.id());
		if (it == null) return;
		take(x.role, it, 1);
		chat(x, 0, x.role.id, "把" + it.name + "放在了(" + in.num() + "," + in.num() + ")。");
		bagList(x);
	}

	/** [id target, stale] on a confirmed actor, or the equip form [id self, target, 3, item]. */
	private void use(Ctx x, RequestEntry in) {
		int id = in.id();
		if (in.end - in.p >= 3) { in.num(); in.num(); equip(x, in.num()); return; }
		Npc n = npcs.get(id);
		box(x, GameUtil.CMD_ACTOR_STATUS, n != null ? "你和" + n.name + "打了个招呼。" : "没有反应。");
	}

	private void view(Ctx x, RequestEntry in) {
		int id = in.id();
		Role r = x.role;
		Item it = find(r.bag, id);
		Role o = roles.get(id);
		String text = it != null ? it.name + " 数量" + it.count + " 售价" + it.price + "金" + (it.heal > 0 ? " 恢复生命" + it.heal : "") + (it.weapon ? " 攻击+5" : "")
				: o != null ? info(o) : id > 100 && id < 200 ? info(r) : "没有这个东西。";
		box(x, GameUtil.CMD_ACTOR_STATUS, text);
	}

	/** CMD_ACTOR_OP [type, id a, id b]: sell (amount, item), or team join/remove/invite. */
	private void actorOp(Ctx x, RequestEntry in) {
		Role r = x.role;
		int type = in.num(), a = in.id(), b = in.id();
		if (type == GameUtil.sellItemMode) {
			Item it = find(r.bag, b);
			int amount = Math.min(Math.max(a, 0), it != null ? it.count : 0);
			if (it == null || amount == 0) { chat(x, 0, r.id, "没有可以卖的东西。"); return; }
			take(r, it, amount);
			r.gold += amount * it.price / 2;
			chat(x, 0, r.id, "卖出" + it.name + "x" + amount + "，得到" + (amount * it.price / 2) + "金币。");
			bagList(x);
			statusList(x);
			return;
		}
		Integer member = type == GameUtil.CMD_REMOVE ? b : a;
		if (type == GameUtil.CMD_REMOVE) { if (member != r.id) r.team.remove(member); }
		else if (roles.containsKey(member) && !r.team.contains(member)) r.team.add(member);
		teamList(x);
	}

	private void giveGold(Ctx x, RequestEntry in) {
		Role r = x.role, to = roles.get(in.id());
		int amount = in.id();
		if (to == null || to == r || amount <= 0 || amount > r.gold) { chat(x, 0, r.id, "无法给出金币。"); return; }
		r.gold -= amount;
		to.gold += amount;
		tell(to, 0, r.id, r.name + "给了你" + amount + "金币。");
		chat(x, 0, r.id, "给了" + to.name + amount + "金币。");
		statusList(x);
	}

	private void giveItem(Ctx x, RequestEntry in) {
		Role r = x.role, to = roles.get(in.id());
		Item it = find(r.bag, in.id());
		int count = Math.min(in.num(), it != null ? it.count : 0);
		if (to == null || to == r || count <= 0) { chat(x, 0, r.id, "无法给出物品。"); return; }
		take(r, it, count);
		addItem(to, it.name, count);
		tell(to, 0, r.id, r.name + "给了你" + it.name + "x" + count + "。");
		chat(x, 0, r.id, "给了" + to.name + it.name + "x" + count + "。");
		bagList(x);
	}

	/** [str name] (the "add friend" form), followed by a mail refresh. */
	private void addFriend(Ctx x, RequestEntry in) {
		Role r = x.role;
		String name = in.str();
		Role o = null;
		for (Role c : roles.values()) if (c.name.equals(name)) o = c;
		if (o == null || o == r) { chat(x, 0, r.id, "找不到玩家" + name + "。"); return; }
		for (Friend f : r.friends) if (f.id == o.id) { chat(x, 0, r.id, name + "已在好友列表中。"); return; }
		Friend mine = new Friend(); mine.id = o.id; mine.name = o.name; mine.accepted = true; r.friends.add(mine);
		Friend theirs = new Friend(); theirs.id = r.id; theirs.name = r.name; o.friends.add(theirs);
		chat(x, 0, r.id, "已加" + name + "为好友。");
	}

	private void answerFriend(Ctx x, int id, boolean accept) {
		Friend f = null;
		for (Friend c : x.role.friends) if (c.id == id) f = c;
		if (f == null) return;
		if (accept) f.accepted = true; else x.role.friends.remove(f);
		chat(x, 0, x.role.id, (accept ? "接受了" : "拒绝了") + f.name + "的好友申请。");
		mailList(x);
	}

	/** [id skill, stale]: the skill list's "技能说明". */
	private void describeSkill(Ctx x, RequestEntry in) {
		int id = in.id();
		box(x, GameUtil.CMD_ACTOR_STATUS, id == 1 ? "重击: 消耗5点法力，对附近的木桩或稻草人造成25点伤害。" : id == 2 ? "治疗: 消耗8点法力，恢复20点生命。" : "没有这个技能。");
	}

	/** [] refresh, [id] after delete/receive, [id, stale] the list's "阅读": the list, and that role's letters when read. */
	private void mail(Ctx x, RequestEntry in) {
		boolean read = in.end - in.p >= 3;
		List<Note> letters = read ? letters(x.role, in.id()) : null;
		mailList(x);
		if (!read) return;
		StringBuilder b = new StringBuilder();
		for (Note n : letters) b.append(n.from).append(nameSep()).append(n.text).append(n.gift != null ? " 附件:" + n.gift + "x" + n.giftCount : "").append(' ');
		box(x, GameUtil.CMD_ACTOR_STATUS, letters.isEmpty() ? "没有留言。" : b.toString());
	}

	private void deleteMail(Ctx x, RequestEntry in) {
		List<Note> letters = letters(x.role, in.id());
		x.role.mail.removeAll(letters);
		chat(x, 0, x.role.id, "删除了" + letters.size() + "条留言。");
	}

	private void receiveMail(Ctx x, RequestEntry in) {
		String got = "";
		for (Note n : letters(x.role, in.id())) {
			if (n.gift == null) continue;
			addItem(x.role, n.gift, n.giftCount);
			got += n.gift + "x" + n.giftCount + " ";
			n.gift = null;
		}
		chat(x, 0, x.role.id, got.length() == 0 ? "没有附件。" : "领取了" + got);
	}

	private void trade(Ctx x, RequestEntry in) {
		Role to = roles.get(in.id());
		if (to == null || to == x.role) { chat(x, 0, x.role.id, "无法和对方交易。"); return; }
		tell(to, 0, x.role.id, x.role.name + "想和你交易。");
		chat(x, 0, x.role.id, "已向" + to.name + "发出交易请求。");
	}

	// ================= state helpers =================
	private Item addItem(Role r, String name, int count) {
		for (Item it : r.bag) if (it.name.equals(name)) { it.count += count; return it; }
		Item it = new Item();
		it.id = nextId++; it.name = name; it.count = count;
		it.price = name.equals("药水") ? 10 : name.equals("面包") ? 5 : name.equals("铁剑") ? 50 : name.equals("木剑") ? 20 : 15;
		it.heal = name.equals("药水") ? 30 : name.equals("面包") ? 10 : 0;
		it.weapon = name.endsWith("剑");
		r.bag.add(it);
		return it;
	}

	private static void take(Role r, Item it, int count) {
		it.count -= count;
		if (it.count <= 0) r.bag.remove(it);
	}

	private static Item find(List<Item> l, int id) { for (Item it : l) if (it.id == id) return it; return null; }
	private static List<Note> letters(Role r, int from) { List<Note> l = new ArrayList<Note>(); for (Note n : r.mail) if (n.fromId == from) l.add(n); return l; }
	private static Item weapon(Role r) { for (Item it : r.bag) if (it.equipped) return it; return null; }

	private Note note(int fromId, String from, String text, String gift, int giftCount) {
		Note n = new Note();
		n.fromId = fromId; n.from = from; n.text = text; n.gift = gift; n.giftCount = giftCount;
		return n;
	}

	// ================= the world: two small maps and their NPCs =================
	private void makeWorld() {
		GameMap village = map(1, "新手村", "村子东边的路口通往村外小路。", 14, 6, 2, "村外小路", 7, 6);
		GameMap road = map(2, "村外小路", "小路西边的路口通往新手村。", 1, 6, 1, "新手村", 2, 6);
		npc(village, VILLAGE_HEAD, "村长", 3, 4, 3, 0, "年轻人，欢迎来到新手村。", null, 0);
		npc(village, 90002, "商人", 4, 9, 3, 0, "药水十金一瓶，要来点吗？", "药水", 10);
		npc(village, 90003, "木桩", 5, 6, 9, 4, null, null, 0);
		npc(road, 90011, "守卫", 6, 5, 4, 0, "前面不太平，小心行事。", null, 0);
		npc(road, 90012, "稻草人", 7, 10, 8, 4, null, null, 0);
		npc(null, 10, "杂货店", 0, 0, 0, 0, "面包五金一个。", "面包", 5);   // the menu's shops 10, 11 and 12
		npc(null, 11, "武器店", 0, 0, 0, 0, "上好的铁剑，五十金。", "铁剑", 50);
		npc(null, 12, "药店", 0, 0, 0, 0, "药水十金一瓶。", "药水", 10);
	}

	/** 16 x 12 tiles: a wall border (not walkable), a walkable inside, two rocks, one exit. */
	private GameMap map(int id, String name, String text, int exitX, int exitY, int dest, String destName, int arriveX, int arriveY) {
		GameMap m = new GameMap();
		m.id = id; m.name = name; m.text = text; m.exitX = exitX; m.exitY = exitY; m.dest = dest; m.destName = destName;
		m.arriveX = arriveX; m.arriveY = arriveY;
		m.tiles = new byte[12][16];
		for (int r = 0; r < 12; r++)
			for (int c = 0; c < 16; c++) m.tiles[r][c] = (byte) (r == 0 || c == 0 || r == 11 || c == 15 ? WALL : FLOOR);
		m.tiles[2][12] = m.tiles[9][3] = (byte) ROCK;
		m.tiles[exitY][exitX] = (byte) EXIT;
		maps.put(id, m);
		return m;
	}

	private void npc(GameMap m, int id, String name, int kind, int x, int y, int attr, String greet, String sells, int price) {
		Npc n = new Npc();
		n.id = id; n.name = name; n.kind = kind; n.x = x; n.y = y; n.attr = attr; n.greet = greet; n.sells = sells; n.price = price;
		if (m != null) { n.map = m.id; m.npcs.add(n); }
		npcs.put(id, n);
	}
}
