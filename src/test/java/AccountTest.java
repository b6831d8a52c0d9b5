/*
 * Drives the MIDlet's account screens through Emulator in a fixed order. First a saved account
 * record is filled into the login form. Then registration is tried with a field missing, and a
 * wrong password is refused. Last comes a full login, server choice, role creation and entry to
 * the map. JUnit runs the tests in name order and they share one emulator started by launch, so
 * each test must leave the main menu showing for the next. The account "alice" registered in the
 * second test is the one the last test logs in with.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The account form against the stand-in: register, log in, choose a server and a role, create one, enter the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

	@BeforeClass
	public static void launch() throws Exception {
		Emulator.startAtMenu();
	}

	static void waitForText(String text) throws Exception {
		Emulator.waitFor(text, () -> Emulator.text().contains(text));
	}

	@Test
	public void a_loginFormShowsTheSavedAccount() throws Exception {
		// The record is written to the "usr" store before menu(0) opens the login form, so the
		// form can find it. It holds a boolean, a short, then the user and password as modified
		// UTF.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeBoolean(true);
		out.writeShort(15);
		out.writeUTF("saved");
		out.writeUTF("pw9");
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("usr", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		Emulator.menu(0);
		assertTrue(Emulator.text(), Emulator.text().contains("用户号（字母或数字,必填）:saved\n密码(必填):pw9\n"));
		Emulator.command("返回");
	}

	@Test
	public void a_registerRefusesAnEmptyFieldThenShowsTheServerList() throws Exception {
		Emulator.menu(1);
		Emulator.type("用户号", "alice");
		Emulator.command("注册帐号");
		// With the password left empty, the first press sends nothing; the form stays and only its
		// title changes to the required-fields prompt.
		assertEquals("请填写所有必填项", Emulator.current().getTitle());
		// A request left in the queue before the first one starts the network thread.
		ServerConnector.queueRequest(new char[] { (char) GameUtil.CMD_KEEPALIVE }, (short) 1);
		Emulator.type("密码", "pw1");
		Emulator.command("注册帐号");
		waitForText("服务器列表:");
		assertTrue(Emulator.text(), Emulator.text().contains("服务器列表:本地测试服|"));
		Emulator.command("返回");
		// Back from the server list returns to the main menu canvas, which is where the next
		// test's menu(0) expects to start.
		assertSame(Kindom.splashScreen, Emulator.current());
	}

	@Test
	public void b_wrongPasswordIsRefusedByTheServerOnTheForm() throws Exception {
		Emulator.menu(0);
		Emulator.type("用户号", "alice");
		Emulator.type("密码", "bad");
		Emulator.command("登录");
		Emulator.waitFor("the refusal", () -> Emulator.text().contains("密码"));
		assertFalse(Emulator.text().contains("未知错误"));
		Emulator.command("返回");
	}

	@Test
	public void c_loginChooseServerCreateAndChooseRoleEntersTheGame() throws Exception {
		Emulator.menu(0);
		// The user field already holds "alice" from the registration above, so only the password
		// is typed here.
		assertEquals("alice", ((javax.microedition.lcdui.TextField) Emulator.item("用户号")).getString());
		Emulator.type("密码", "pw1");
		Emulator.choose("连接方式", 1);
		Emulator.command("登录");
		waitForText("服务器列表:");
		Emulator.command("确定");
		waitForText("选择角色:");
		assertEquals(0, Kindom.form.roleCount);
		Emulator.command("确定");
		Emulator.item("呢称");
		Emulator.command("创建角色");
		// An empty nickname is refused on the client by a title prompt, and 返回 then leads back to
		// the role list, which item("选择角色") checks.
		assertEquals("请填写昵称", Emulator.current().getTitle());
		Emulator.command("返回");
		Emulator.item("选择角色");
		Emulator.command("确定");
		Emulator.type("呢称", "Hero");
		Emulator.choose("性别", 1);
		Emulator.command("创建角色");
		waitForText("Hero|");
		Emulator.choose("选择角色", 0);
		Emulator.command("确定");
		Emulator.waitFor("the game canvas", () -> Emulator.current() == Kindom.game);
		Emulator.waitFor("the map", () -> Kindom.state == GameUtil.stateMap);
		assertTrue(GameScreen.mapPixelW > 0);
	}
}
