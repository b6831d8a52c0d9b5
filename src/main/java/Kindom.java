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
	
	protected static AccountFlags gameCanvas;
	protected static Thread gameThread;
	protected static Thread backgroundThread;
	
	//control flow
	protected static short gameState;
	protected static short previousState;
	protected static short pendingState;
	
	protected static MessageForm helpForm = null;
	protected static boolean timerRunning = false;
	protected static long timerStart;
	protected static long timerDuration;
	protected static boolean running = true;
	protected static String serverHost;
	protected static long helpStartTime;
	
	/**
	 * Delays are milliseconds held in a char, so they must stay within 0..65535; startTimer takes
	 * a char for the same reason.
	 */
	protected static char shortDelay = 1000;
	protected static char longDelay = 3000;
	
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
		GameConstants.setAppProperties("http",getAppProperty("pt"),getAppProperty("msisdn"),getAppProperty("sp"));
		serverHost =new String("www.game.example");
		gameState = GameConstants.stateStart;
		previousState = gameState;
		
		display = Display.getDisplay(this);
		splashScreen = new SplashScreen(this);
		
		// Load before the splash is made current, and start it only once it is on the display.
		splashScreen.load();
		display.setCurrent(splashScreen);
		splashScreen.start();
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
	
		ConnectionManager.destroyRequested=true;
		gameState = GameConstants.stateExit;
	}
	
	
	
	protected void releaseSplash()
	{	
		splashScreen = null;
		System.gc();
	}
	
	/**
	 * The splash and login references are dropped before the game thread starts so they can be
	 * collected. The thread starts in stateStart with stateGame pending.
	 */
	protected void startGameThread()
	{
		splashScreen = null;
		gameData = null;
		System.gc();
		
		//let the game run
		gameThread = new Thread(gameCanvas);
		previousState = GameConstants.stateStart;
		gameState = GameConstants.stateStart;
		pendingState = GameConstants.stateGame;
		gameThread.start();
	}
	
	
	/**
	 * Both states are forced to stateGame, so a later popScreen shows the canvas instead of the
	 * start screen.
	 */
	protected static void showHelp()
	{
	
		helpStartTime = System.currentTimeMillis();
		
		gameData = null;
	
		System.gc();
		previousState = GameConstants.stateGame;
		gameState = GameConstants.stateGame;
		gameCanvas.resetDisplay();

		if (AccountFlags.helpEnabled)
			gameCanvas.showText(GameConstants.msgHelp,"--[帮助]--",GameConstants.helpText,(short)0,(short)GameConstants.helpLines.length);
		
		//disable the timer
		timerMark = -1;
		System.gc();
	}
	
	protected void exitGame()
	{
		//stop the threads
		display = null;
		//deallocate;
		gameCanvas = null;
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
	protected static SplashScreen splashScreen = null;
	protected static Displayable currentScreen;
	protected static LoginScreen gameData = null;
	protected static Image logoImage = null;
	
	/**
	 * Pushes whatever is currently shown so popScreen can return to it. Passing null or the game
	 * canvas empties the stack and shows the canvas instead. stateReturn becomes stateGame even if
	 * switching throws.
	 */
	protected static void switchScreen(Displayable newScreen)
	{
		try
		{
			//turn off timer
			timerMark = -1;
			
			//push the current state onto the stack
			if (null!=newScreen && gameCanvas!=newScreen)
			{
				screenStack.push(display.getCurrent());
				display.setCurrent(newScreen);
				currentScreen = newScreen;
			}
			else
				clearScreenStack();
			
			// Pending keys are kept when returning to the canvas or in stateNoReset.
			if (gameCanvas!=newScreen && gameState!=GameConstants.stateNoReset)
			{
				Globals.clearKeys();
			}
			if(GameConstants.stateReturn==gameState)
				gameState = GameConstants.stateGame;
		}
		catch (Exception ex)
		{
			if(GameConstants.stateReturn==gameState)
				gameState = GameConstants.stateGame;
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
			if(gameState<GameConstants.stateGame)
				gameCanvas.setScreen(AccountFlags.startScreen);
			else
			{
				display.setCurrent(gameCanvas);
				currentScreen = gameCanvas;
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
		display.setCurrent(gameCanvas);
		currentScreen = gameCanvas;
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
