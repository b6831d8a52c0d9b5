/*
 * Boots the local GameServer and the MIDlet in MicroEmulator's headless host. It then gives every
 * test class the same user-level tools: key and game-action presses, form items found by label
 * prefix, soft-key commands, a text dump of the current form, timed polling and reflective field
 * reads. Every helper acts on whatever screen Kindom.display holds at the moment, so each step
 * depends on the screen the previous one left. Key and command helpers sleep 150 ms afterwards so
 * the MIDlet's handling has run before the next step.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the stand-in game server and the MIDlet in MicroEmulator's headless host
 * (the JVM's HTTP proxy points at the stand-in), then plays keys and commands as a user would.
 * Each test class runs in a JVM of its own, so each starts the program once.
 */
class Emulator {
	static GameServer server;

	static void start() throws Exception {
		server = GameServer.start(0);
		// The proxy properties must be set before Headless.main starts the MIDlet, and the port is
		// taken from the server after it has started.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("java.awt.headless", "true");
		System.setProperty("microedition.platform", "MicroEmulator");
		System.setProperty("microedition.configuration", "CLDC-1.0");
		System.setProperty("microedition.profiles", "MIDP-2.0");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"Kindom", "--propertiesjad", new File("kindom.jad").getAbsolutePath() });
	}

	static void startAtMenu() throws Exception {
		start();
		// startAtMenu returns only once menuState reads 1, so menu() key presses are never spent
		// on the splash.
		waitFor("the main menu", () -> menuState() == 1);
	}

	/** MainMenuCanvas's state: 0 while the splash shows, 1 once the menu shows. */
	static int menuState() throws Exception {
		return ((Number) get(Kindom.splashScreen, "state")).intValue();
	}

	/** Registers a new account, creates a role, chooses it and waits until the map shows with the help text on it. */
	static void enterGame(String user) throws Exception {
		startAtMenu();
		menu(1);
		type("用户号", user);
		type("密码", "pw");
		command("注册帐号");
		waitFor("the server list", () -> text().contains("服务器列表:"));
		command("确定");
		waitFor("the role list", () -> text().contains("选择角色:"));
		command("确定");
		type("呢称", user);
		command("创建角色");
		waitFor("the new role", () -> text().contains(user + "|"));
		choose("选择角色", 0);
		command("确定");
		waitFor("the map and the help a new player sees", () -> current() == Kindom.game && Kindom.state == GameUtil.stateMap
				&& GameCanvas.currentState == GameCanvas.stateMessage);
	}

	/** The subtitle speed and the key-1 shortcut as the "mdream" record holds them (GameUtil.saveSettings). */
	static short[] savedShorts() throws Exception {
		RecordStore store = RecordStore.openRecordStore("mdream", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Closing before parsing is fine, since getRecord returns the record's bytes in a new
		// array.
		store.closeRecordStore();
		// The two leading booleans are skipped; the two shorts after them are returned, so this
		// layout must match what GameUtil.saveSettings writes.
		in.readBoolean();
		in.readBoolean();
		return new short[] { in.readShort(), in.readShort() };
	}

	/** A second role as a protocol client: sends one request entry as that role, returns the reply's chars. */
	static String send(GameServer.Role as, GameServer.Message entry) {
		// The request body starts with "DATA\r\n" in bytes 0 to 5, followed by 16-bit fields
		// written with put16. At 6 goes the payload size (chars + 6) * 2, at 8 a 1, and at 10 and
		// 12 the high and low halves of the role id. At 18 goes the entry's char count, and one
		// 16-bit unit per char starts at 20. A 3-char entry gives a 26-byte body with 18 at offset
		// 6, and bytes 14 to 17 stay zero.
		String e = entry.b.toString();
		byte[] body = new byte[20 + 2 * e.length()];
		System.arraycopy("DATA\r\n".getBytes(), 0, body, 0, 6);
		GameServer.put16(body, 6, (e.length() + 6) * 2);
		GameServer.put16(body, 8, 1);
		GameServer.put16(body, 10, as.id >>> 16);
		GameServer.put16(body, 12, as.id);
		GameServer.put16(body, 18, e.length());
		for (int i = 0; i < e.length(); i++) GameServer.put16(body, 20 + 2 * i, e.charAt(i));
		// server.answer is called directly, not over HTTP. The reply is read as 16-bit chars from
		// byte 8 on, and an odd trailing byte is dropped by the i + 1 < length test.
		byte[] reply = server.answer(body);
		StringBuilder b = new StringBuilder();
		for (int i = 8; i + 1 < reply.length; i += 2) b.append((char) GameServer.u16(reply, i));
		return b.toString();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Kindom.midlet).getDisplayAccess();
	}

	static Displayable current() {
		return Kindom.display.getCurrent();
	}

	/** Presses and releases a key on the current screen; game actions go through the canvas's key code. */
	static void key(int keyCode) throws Exception {
		DisplayAccess display = display(); // held, since none is found once the key ended the MIDlet
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		Thread.sleep(150);
	}

	static void action(int gameAction) throws Exception {
		// getKeyCode needs the current screen to be a Canvas; on a Form this cast throws
		// ClassCastException.
		key(((Canvas) current()).getKeyCode(gameAction));
	}

	/** Chooses a row of the four-row main menu. */
	static void menu(int row) throws Exception {
		// The three UP presses count on the cursor stopping at row 0 of the four rows. menu(2),
		// for example, is three UPs, two DOWNs, then FIRE.
		for (int i = 0; i < 3; i++) action(Canvas.UP);
		for (int i = 0; i < row; i++) action(Canvas.DOWN);
		action(Canvas.FIRE);
	}

	/**
	 * The first item whose label starts with the prefix wins, so a prefix shared by two labels
	 * picks the earlier item. Unlabelled items are skipped, and a screen that is not a Form throws
	 * ClassCastException.
	 */
	static Item item(String labelStart) {
		Form f = (Form) current();
		for (int i = 0; i < f.size(); i++) {
			String label = f.get(i).getLabel();
			if (label != null && label.startsWith(labelStart)) return f.get(i);
		}
		throw new AssertionError("no item " + labelStart + " on " + text());
	}

	static void type(String labelStart, String value) {
		((TextField) item(labelStart)).setString(value);
	}

	static void choose(String labelStart, int index) {
		((ChoiceGroup) item(labelStart)).setSelectedIndex(index, true);
	}

	/** Runs the current screen's command with that label, as the soft key would. */
	static void command(String label) throws Exception {
		Displayable d = current();
		// MIDP's Displayable has no public getCommands, so it is reached by reflection. The first
		// command whose label equals the argument goes through DisplayAccess.commandAction, as a
		// soft key press would.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector<?> commands = (Vector<?>) m.invoke(d);
		for (Object o : commands) {
			Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				Thread.sleep(150);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + text());
	}

	/** The labels and texts of the current form, one per line. */
	static String text() {
		// A screen that is not a Form, such as the game canvas or an Alert, is given by its
		// toString, so waitFor's timeout message still shows something.
		if (!(current() instanceof Form)) return String.valueOf(current());
		Form f = (Form) current();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < f.size(); i++) {
			Item it = f.get(i);
			b.append(it.getLabel()).append(':');
			if (it instanceof StringItem) b.append(((StringItem) it).getText());
			if (it instanceof TextField) b.append(((TextField) it).getString());
			if (it instanceof ChoiceGroup) {
				ChoiceGroup c = (ChoiceGroup) it;
				// Each ChoiceGroup entry is followed by '|', so a list with one server reads
				// "服务器列表:本地测试服|" and the tests can search for a name plus '|'.
				for (int j = 0; j < c.size(); j++) b.append(c.getString(j)).append('|');
			}
			b.append('\n');
		}
		return b.toString();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 15 s. A RuntimeException in the condition, such as a null
		// actor not yet placed or a cast on the wrong screen, counts as not yet true, and so does
		// a null result.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			try {
				if (Boolean.TRUE.equals(condition.call())) return;
			} catch (RuntimeException e) {
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what + "; screen: " + text());
	}

	static Object get(Object target, String name) throws Exception {
		// Takes an instance or a Class; for a Class the field is read with a null target, as a
		// static. getDeclaredField finds only fields declared on that exact class.
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target instanceof Class ? null : target);
	}
}
