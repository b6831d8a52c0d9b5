/*
 * Launches the MIDlet once and runs the tests in name order on that one run. The splash comes
 * first in menu state 0, and menu state 1 takes at least two seconds to appear. Entries 1 and 2
 * open forms whose 返回 returns to the splash screen, and entry 3 ends the MIDlet, so it comes last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up: splash, main menu, help notice, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/**
	 * Taken just before Emulator.start, so a_ can check that the main menu appeared no sooner than
	 * 2000 ms after launch.
	 */
	static long started;

	@BeforeClass
	public static void launch() throws Exception {
		started = System.currentTimeMillis();
		Emulator.start();
	}

	@Test
	public void a_splashThenMenuAfterAboutThreeSeconds() throws Exception {
		Emulator.waitFor("the splash", () -> Emulator.current() == Kindom.splashScreen);
		assertEquals(0, Emulator.menuState());
		Emulator.waitFor("the main menu", () -> Emulator.menuState() == 1);
		assertTrue(System.currentTimeMillis() - started >= 2000);
		Emulator.menu(1);
		assertSame(Kindom.form, Emulator.current());
		Emulator.command("返回");
		assertSame(Kindom.splashScreen, Emulator.current());
	}

	@Test
	public void b_helpShowsTheNoticeAndBackReturnsToTheMenu() throws Exception {
		Emulator.menu(2);
		assertSame(Kindom.sendForm, Emulator.current());
		assertTrue(Emulator.text().contains("第一次进入游戏先注册"));
		Emulator.command("返回");
		assertSame(Kindom.splashScreen, Emulator.current());
	}

	@Test
	public void d_exitEndsTheMidlet() throws Exception {
		Emulator.menu(3);
		Emulator.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Kindom.midlet);
	}
}
