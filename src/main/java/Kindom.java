import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. All shared state is static, so screens reach it through the class, and
 * getInstance returns whatever instance the constructor stored last.
 */
public class Kindom extends MIDlet{


	protected static MIDlet midlet = null;
	
	protected static Display display;
	
	protected static GameCanvas game;
	protected static Thread gameThread;
	protected static Thread backgroundThread;
	
	//control flow
	protected static short state;
	protected static short previousState;
	protected static short pendingState;
	
	protected static SendForm sendForm = null;
	protected static boolean timerRunning = false;
	protected static long timerStart;
	protected static long timerDuration;
	protected static boolean running = true;
	protected static String serverHost;
	protected static long onlineStartTime;
	
	/**
	 * Delays are milliseconds held in a char, so they must stay within 0..65535; startTimer takes
	 * a char for the same reason.
	 */
	protected static char shortDelay = 1000;
	protected static char longDelay = 3000;
	protected static long frameDelay = 100; // ms the game thread sleeps per frame
	protected static short headerTextX = 3; // x of the header text GameScreen draws
	
	public static Kindom getInstance() {
		return (Kindom)midlet;
	}
	
	//midlet setup functions
	public Kindom()
	{
		// Set before any screen is built, so getInstance already works while the splash screen
		// loads.
		Kindom.midlet=this;

		screenStack = new Stack ();
		// getAppProperty returns null for any of these keys missing from the descriptor.
		GameUtil.configure("http",getAppProperty("pt"),getAppProperty("msisdn"),getAppProperty("sp"));
		serverHost =new String("www.game.example");
		state = GameUtil.STATE_IDLE;
		previousState = state;
		
		display = Display.getDisplay(this);
		splashScreen = new MainMenuCanvas(this);
		
		// Load before the splash is made current, and start it only once it is on the display.
		splashScreen.loadResources();
		display.setCurrent(splashScreen);
		splashScreen.startSplashTimer();
	}
	
	public void startApp() throws MIDletStateChangeException
	{
	}
	
	
	public void pauseApp() {
		return;
	}
	
	/**
	 * Only raises the exit flags; it releases nothing itself.
	 */
	public void destroyApp(boolean unconditional)
	{
	
		ServerConnector.stopRequested=true;
		state = GameUtil.STATE_EXIT;
	}
	
	
	
	protected void releaseSplash()
	{	
		splashScreen = null;
		System.gc();
	}
	
	/**
	 * The splash and login references are dropped before the game thread starts so they can be
	 * collected. The thread starts in STATE_IDLE with stateMap pending.
	 */
	protected void startGameThread()
	{
		splashScreen = null;
		form = null;
		System.gc();
		
		//let the game run
		gameThread = new Thread(game);
		previousState = GameUtil.STATE_IDLE;
		state = GameUtil.STATE_IDLE;
		pendingState = GameUtil.stateMap;
		gameThread.start();
	}
	
	
	/**
	 * Both states are forced to stateMap, so a later popScreen shows the canvas instead of the
	 * start screen.
	 */
	protected static void showHelp()
	{
	
		onlineStartTime = System.currentTimeMillis();
		
		form = null;
	
		System.gc();
		previousState = GameUtil.stateMap;
		state = GameUtil.stateMap;
		game.resetMenu();

		if (GameCanvas.newPlayer)
			game.showText(GameUtil.CMD_INFO,"--[帮助]--",GameUtil.helpText,(short)0,(short)GameUtil.helpText.length);
		
		//disable the timer
		timerMark = -1;
		System.gc();
	}
	
	protected void shutdown()
	{
		//stop the threads
		display = null;
		//deallocate;
		game = null;
		gameThread = null;
		backgroundThread = null;
		notifyDestroyed();
	}
	
	protected static Stack screenStack = null;
	protected static short fontHeight=20;
	protected static short fontSize=16;
	
	/**
	 * -1 means no timer; every screen change resets it.
	 */
	protected static long timerMark=-1;
	protected static MainMenuCanvas splashScreen = null;
	protected static Displayable currentScreen;
	protected static AccountForm form = null;
	protected static Image logoImage = null;
	
	/**
	 * Pushes whatever is currently shown so popScreen can return to it. Passing null or the game
	 * canvas empties the stack and shows the canvas instead. stateReturn becomes stateMap even if
	 * switching throws.
	 */
	protected static void switchScreen(Displayable newScreen)
	{
		try
		{
			//turn off timer
			timerMark = -1;
			
			//push the current state onto the stack
			if (null!=newScreen && game!=newScreen)
			{
				screenStack.push(display.getCurrent());
				display.setCurrent(newScreen);
				currentScreen = newScreen;
			}
			else
				clearScreenStack();
			
			// Pending keys are kept when returning to the canvas or in stateNoReset.
			if (null!=newScreen && game!=newScreen && state!=GameUtil.stateNoReset)
			{
				game.keyHeld = false;
			}
			if(GameUtil.stateReturn==state)
				state = GameUtil.stateMap;
		}
		catch (Exception ex)
		{
			if(GameUtil.stateReturn==state)
				state = GameUtil.stateMap;
		}
	}
	
	/**
	 * On an empty stack, pop throws and is ignored, and the previous currentScreen is shown again.
	 * The null branch runs only when a null was pushed, which happens when nothing was current at
	 * push time.
	 */
	protected static void popScreen()
	{
		try
		{
			currentScreen = (Displayable)screenStack.pop();
		}
		catch (Exception ex)
		{
		}
		if (null == currentScreen)
		{
			//go to the main game screen
			if(state<GameUtil.stateMap && null!=splashScreen)
			{
				display.setCurrent(splashScreen);
				currentScreen = splashScreen;
			}
			else
			{
				display.setCurrent(game);
				currentScreen = game;
			}
		}
		else
		{
			display.setCurrent(currentScreen);
		}
		
		//timer
		timerMark=-1;
		System.gc();
	}
	
	protected static void clearScreenStack()
	{
		timerMark=-1;
		while (!screenStack.empty())
			screenStack.pop();
		System.gc();
		//display the main screen
		display.setCurrent(game);
		currentScreen = game;
	}

	
	
	protected static void startTimer(char duration)
	{
		timerStart = System.currentTimeMillis();
		timerDuration = duration;
		timerRunning = true;
	}
	
	/**
	 * Returns true when no timer is running. The first check after expiry clears the flag. For
	 * example, starting at 10000 with 3000 gives false until the clock reaches 13000.
	 */
	protected static boolean isTimerExpired()
	{
		if (timerRunning)
		{
			if ((System.currentTimeMillis() - timerStart) >= timerDuration)
				timerRunning = false;
			else
				return false;
		}
		
		return true;
	}
	
}
