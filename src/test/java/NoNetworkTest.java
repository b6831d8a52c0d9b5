/*
 * Starts at the menu with the server stopped, logs in as alice from menu entry 0, expects the
 * no-network text, and checks that 返回 returns to the splash screen in STATE_IDLE.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The account form when the server cannot be reached: the no-network text, and back to the menu. */
public class NoNetworkTest {

	@Test
	public void loginWithoutTheServerShowsNoNetworkAndBackReturnsToTheMenu() throws Exception {
		Emulator.startAtMenu();
		Emulator.server.stop();
		Emulator.menu(0);
		Emulator.type("用户号", "alice");
		Emulator.type("密码", "pw");
		Emulator.command("登录");
		Emulator.waitFor("the no-network text", () -> Emulator.text().contains("无法连接网络!"));
		Emulator.command("返回");
		assertSame(Kindom.splashScreen, Emulator.current());
		assertEquals(GameUtil.STATE_IDLE, Kindom.state);
	}
}
