/*
 * Shows a splash image and then a four-entry start menu on a Nokia full-screen canvas, and fills
 * the static state that the rest of the game reads. The constructor records the screen size, reads
 * saved settings through loadSettings, and loads the splash and menu images. startSplashTimer
 * moves state from 0 to 1 after about three seconds. From then on, paint draws the menu and
 * keyPressed moves the highlight, opens the login, register or notice screen, or shuts down.
 * loadResources fills static fields of GameUtil, GameScreen, GameCanvas and ServerConnector with
 * strings, buffers, images and frame rectangles, and it creates the GameCanvas.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainMenuCanvas extends FullCanvas {
	/**
	 * Created only by startSplashTimer. Its single task cancels it after the state change, so no
	 * background thread is left running.
	 */
	private Timer timer = null;
	private long startTime = 0;
    /**
     * 0 shows only the splash, and 1 shows the menu and accepts keys. It is changed only through
     * setState, which the timer task calls from the timer's thread.
     */
    private short state=0;
    private boolean loaded = false;
    protected String message=null;
    private Kindom app=null;
    private short canvasWidth;
    private short canvasHeight;
    private String registerText="注册";
    private String loginText="登录";
    private String exitText="退出";
    /**
     * Index of the highlighted menu row, kept within 0..3 by keyPressed. 0 is login, 1 is
     * register, 2 is the notice and 3 is exit, and paint shifts the highlight down by a quarter of
     * the menu image per step.
     */
    private short selection=0;
    private String poweredBy="Powered By Samplesoft!";

    private Image menuImage=null;
    private Image selectImage=null;
    private Image copyrightImage=null;
    private Image mlImage=null;
    
    /**
     * The canvas size is read here and copied into GameUtil so that other classes share it.
     * loadResources later passes these values to GameScreen.setViewport, so the constructor must
     * run first.
     */
    public MainMenuCanvas(Kindom app){
    	this.app=app;
    	
    	// Narrowed to short, which holds any real handset size.
    	canvasWidth=(short)getWidth();
    	canvasHeight=(short)getHeight();
    	GameUtil.screenWidth=canvasWidth;
        GameUtil.screenHeight=canvasHeight;
        
        // Settings are read before any image is loaded, so a failure while loading images cannot
        // stop the saved user name, password and key bindings from being restored.
        loadSettings();
        
    	try{
    		// All of these loads share one try, so the first failure skips every later load,
    		// including the creation of Kindom.sendForm, and the exception is dropped.
    		GameScreen.imgBody=Image.createImage("/resource/img/splash1.png");
    	    menuImage=Image.createImage("/resource/img/menu.png");
    	    selectImage=Image.createImage("/resource/img/select.png");
    	    GameScreen.formLogoImage=Image.createImage("/resource/img/title.png");
    	    copyrightImage=Image.createImage("/resource/img/copyright.png");
    	    mlImage=Image.createImage("/resource/img/ml.png");
    	    // This form is reached only if every image above loaded. Menu option 2 uses it.
    	    Kindom.sendForm=new SendForm();
    	}catch(Exception e){}
    }

    /**
     * Centres the splash image, places the menu image relative to it, and in state 1 draws the
     * menu and the highlight bar. Any exception is swallowed, so if imgBody is null the getWidth
     * call throws right after setGraphics and the frame stays blank, without even the background.
     */
    public void paint(Graphics g){
    	try{
    		GameScreen.setGraphics(g);
    		// Centering example: a 176x208 canvas and a 176x208 splash give x = 0 and y = 0. A
    		// 128x128 splash gives x = 24 and y = 40.
    		short x=(short)((canvasWidth-GameScreen.imgBody.getWidth())/2);
            short y=(short)((canvasHeight-GameScreen.imgBody.getHeight())/2);
            GameScreen.setGraphics(g);
    		GameScreen.drawBackground();
    		GameScreen.drawImageAt(GameScreen.imgBody,x,y);
    		// The menu is centred inside the splash, then moved 30 pixels left and 10 pixels down.
    		// Example: splash at 0,0 of 176x208 and a 100x80 menu give menu_x = 38 - 30 = 8 and
    		// menu_y = 64 + 10 = 74.
    		int menu_x=x+(GameScreen.imgBody.getWidth()-menuImage.getWidth())/2-30;
    		int menu_y=y+(GameScreen.imgBody.getHeight()-menuImage.getHeight())/2+10;
    		// The highlight is centred horizontally on the menu image and vertically within the
    		// first quarter of it. With the numbers above and a 20x12 highlight, select_x = 8 + 50
    		// - 10 = 48 and select_y = 74 + (20 - 12) / 2 = 78.
    		int select_x=menu_x+menuImage.getWidth()/2-selectImage.getWidth()/2;
    		int select_y=menu_y+(menuImage.getHeight()/4-selectImage.getHeight())/2;
    		int copyright_y=menu_y+menuImage.getHeight();
    		// The image is treated as four equal rows. The product is formed before the division
    		// by 4, so with an 80-pixel menu and selection 2 the bar moves down 160 / 4 = 40
    		// pixels, to 118.
    		select_y=select_y+selection*menuImage.getHeight()/4;
    		short ml_x=(short)((canvasWidth-copyrightImage.getWidth())/2);
            int ml_y=copyright_y+5;
    		if(0==state){	//默认状态
	    		
    		}else if(1==state){	//显示菜单和选择按钮
    			GameScreen.drawImageAt(menuImage,(short)menu_x,(short)menu_y);
    			GameScreen.drawImageAt(selectImage,(short)select_x,(short)select_y);
    		}
    	}catch(Exception e){
    	}
    }

    /**
     * The task is scheduled one second ahead and then sleeps two more seconds inside run, so the
     * menu appears about three seconds after the call. It must be called only once per canvas,
     * because a second call would replace the timer reference that the first task cancels.
     */
    public void startSplashTimer(){
    	TimerTask task=new TimerTask(){
    		public void run(){
    			try{
		    		Thread.sleep(2000);
		    		// The state is set through the static helper. The task keeps a reference to
		    		// the enclosing canvas in its own final field.
		    		MainMenuCanvas.setState(canvas,(short)1);
		    		// repaint only queues a paint, so it is safe to call from the timer thread.
		    		canvas.repaint();
		    		timer.cancel(); // a one-shot timer: its thread ends with this task
	    		}catch(Exception e){}
    		}
    		private final MainMenuCanvas canvas;
    		{
        		// The instance initializer runs when the anonymous task is built, so canvas refers
        		// to the MainMenuCanvas that called startSplashTimer.
        		canvas=MainMenuCanvas.this;
        	}
    	};
    	timer = new Timer();
    	timer.schedule(task,1000);
    }

    /**
     * Key presses during the splash are ignored. In the menu, DOWN and UP step the selection
     * within 0..3 and repaint only when it actually changes. At the ends nothing happens: DOWN at
     * 3 or UP at 0 leaves the selection as it is, with no wrap-around.
     */
    public void keyPressed(int keyCode) {
    	if(1!=state){
    		return;
    	}
    	// The key code is mapped to a game action, so the arrow keys, and on many phones 2 and 8,
    	// drive the menu.
    	short key=(short)this.getGameAction(keyCode);
        if (DOWN == key)
        {
        	if(selection<3){
        		selection++;
        		this.repaint();
        	}
        } else if (UP == key)
        {
        	if(selection>0){
        		selection--;
        		this.repaint();
        	}
        }
        else if (FIRE == key || keyCode == KEY_NUM5) // fire
        {
            if(selection==0){
            	// One AccountForm is created lazily and reused by both the login and register
            	// rows. Only its mode is switched before it is shown.
            	if(null==Kindom.form){
            		Kindom.form=new AccountForm(app);	
            	}
            	Kindom.form.showMode(AccountForm.MODE_LOGIN);
            	Kindom.display.setCurrent(Kindom.form);
            }
            else if(selection==1){
            	if(null==Kindom.form){
            		Kindom.form=new AccountForm(app);	
            	}
            	Kindom.form.showMode(AccountForm.MODE_REGISTER);
            	Kindom.display.setCurrent(Kindom.form);
            }else if(selection==2){
            	// Shows a fixed help and contact notice through the SendForm built in the
            	// constructor.
            	Kindom.sendForm.showNotice("第一次进入游戏先注册，输入你的帐号，密码，角色名字，性别，创建人物角色，就可以进入游戏。 以后进入游戏，选择登陆，输入帐号和密码即可。 如果游戏总是弹出网络连接提示，请在手机程序管理中设置只询问一次网络连接。如不懂怎样设置或有其他问题，请拨打客服电话，我们会尽心为您服务！ 本游戏永久免费 游戏下载方式：1、在手机书签中输入网址wap.game.example/dl，进入即可下载。2、发送“b”到00000000即可下载 客服电话：000-00000000 Email：support@game.example WEB地址：www.game.example WAP地址：wap.game.example 版本号：1.0  引擎支持：Samplesoft");
            }else{
            	// Row 3, and any selection value outside 0..2, exits through the application
            	// object.
            	app.shutdown();
            }
        }
    }
    
    /**
     * Each optional image is loaded in its own try, so a missing file leaves that field null and
     * loading goes on. The steps that have no inner try are the fight sprite loop, the frame
     * tables and the icons.png read. If one of them throws, control jumps to the outer catch,
     * which prints "SI" with the message, and every later step is skipped, the viewport setup
     * included.
     */
    protected void loadResources()
    {
        try
        {
            try{
                // System.getProperty returns null for an unknown key rather than throwing, so a
                // missing property gives the text "null" plus the suffix. The catch covers only a
                // runtime that throws.
                GameUtil.platformName = System.getProperty("microedition.platform") + "-" + GameUtil.defaultPlatform;
            }catch(Exception e){
                GameUtil.platformName = "STD-" + GameUtil.defaultPlatform;
            }
            
            try{
              GameUtil.configuration= System.getProperty("microedition.configuration");
            }catch(Exception e){
              GameUtil.configuration= "CDLC1.0";
            }
            
            try{
              GameUtil.profiles = System.getProperty("microedition.profiles");
            }catch(Exception e){
              GameUtil.profiles = "MIDP1.0";
            }
            

            try
            {
                GameCanvas.okImage = Image.createImage("/resource/img/ok.png");
            }
            catch (Exception e)
            {
            }
            
            try
            {
                GameCanvas.cancelImage = Image.createImage("/resource/img/cancel.png");
            }
            catch (Exception e)
            {
            }
            
            try
            {
                GameCanvas.moreImage = Image.createImage("/resource/img/scroll.png");
            }
            catch (Exception e)
            {
            }
            
            // The game canvas is created before the shared buffers and frame tables below are
            // filled. Its constructor therefore sees those fields as they were before this call.
            Kindom.game = new GameCanvas(app);

            // numColors reports the display's colour count. It is later passed to setViewport.
            GameUtil.colorCount = (short)Kindom.display.numColors();
            GameUtil.totalMemory = Runtime.getRuntime().totalMemory();
            
            GameUtil.colon = new StringBuffer(":");
            GameUtil.hashBuffer = new StringBuffer("#");
            GameUtil.tagSeparator = new StringBuffer("@&@");

            // Fixed palette of 24-bit RGB integers. Index 0 is the first entry and the table has
            // 11 entries.
            GameUtil.colorTable = new int[] 
            {
                627081,
                0, 
                16711680,
                65280,
                255,
                16423168, 
                16711935,
                16737280, 
                8454143,
                16512,
                16448,
             };
            
            // Fixed-size command scratch buffer. Users of it must stay within 260 characters.
            GameScreen.cmdBuffer = new char[260];
            
            String word = "\u8BF7\u7B49\u5F85";//请等待
            // This text is copied without a leading length character, unlike the arrays below.
            GameScreen.textBuffer = new char[word.length()];
            System.arraycopy(word.toCharArray(), 0, GameScreen.textBuffer, 0, word.length());

            String cmdStr = "\u5173\u95ECNPC\u4ECB\u7ECD";//关闭NPC介绍
            // Length-prefixed char array: element 0 holds the character count and the text
            // follows. For example, the 7-character text here gives an array of 8 with element 0
            // set to 7.
            GameScreen.tempChars = new char[cmdStr.length() + 1];
            GameScreen.tempChars[0] = (char)cmdStr.length();
            System.arraycopy(cmdStr.toCharArray(), 0, GameScreen.tempChars, 1, cmdStr.length());

            cmdStr = "\u6253\u5F00NPC\u4ECB\u7ECD";//打开NPC介绍
            GameScreen.uiChars = new char[cmdStr.length() + 1];
            GameScreen.uiChars[0]= (char)cmdStr.length();
            System.arraycopy(cmdStr.toCharArray(), 0, GameScreen.uiChars, 1, cmdStr.length());

            cmdStr = "\u901a\u4fe1\u5f02\u5e38";//通信异常
            GameScreen.mapChars = new char[cmdStr.length() + 1];
            GameScreen.mapChars[0]= (char)cmdStr.length();
            System.arraycopy(cmdStr.toCharArray(), 0, GameScreen.mapChars, 1, cmdStr.length());
                        
            cmdStr = "\u540CNPC\u4EA4\u8C08";//同NPC交谈
            GameScreen.confirmText = new char[cmdStr.length() + 1];
            GameScreen.confirmText[0]= (char)cmdStr.length();
            System.arraycopy(cmdStr.toCharArray(), 0, GameScreen.confirmText, 1, cmdStr.length());

            
            String tmpStr1 = "\u6B64\u952E\u672A\u5B9A\u4E49";//此键未定义
            GameScreen.subText = new char[tmpStr1.length() + 1];
            GameScreen.subText[0]= (char)tmpStr1.length();
            System.arraycopy(tmpStr1.toCharArray(), 0, GameScreen.subText, 1, tmpStr1.length());
            
            
            String helpString = "\u6280\u80FD\u4F7F\u7528\u8FC7\u4E8E\u9891\u7E41!";//技能使用过于频繁!
            GameScreen.helpChars = new char[helpString.length() + 1];
            GameScreen.helpChars[0] = (char)helpString.length();
            System.arraycopy(helpString.toCharArray(), 0, GameScreen.helpChars, 1, helpString.length());            

            GameScreen.playerInfoBuffer = new StringBuffer(100);
            // Capacity scales with GameUtil.bufferUnit, so changing that unit resizes the temp and
            // status buffers together.
            GameScreen.tempBuffer = new StringBuffer(14 * GameUtil.bufferUnit);
            GameScreen.skillBuffer = new StringBuffer(90);
            GameScreen.friendBuffer = new StringBuffer(120);
            GameScreen.statusBuffer = new StringBuffer(14 * GameUtil.bufferUnit);
            GameScreen.statusPage = '\0';
            GameScreen.progressMax = 20;
            GameScreen.timeBuffer  =new StringBuffer(20);
            GameScreen.onlineBuffer  =new StringBuffer(15);
            GameScreen.timeChars = new char[20];
            GameScreen.onlineChars = new char[15];
            GameScreen.backgroundStyle = '\0';
            
            cmdStr = "\u8BF7\u67095\u952E\u7B49\u5F85\u5BF9\u8BDD";//请按5键等待对话
            GameScreen.actorHintChars = new char[cmdStr.length() + 1];
            GameScreen.actorHintChars[0]= (char)cmdStr.length();
            System.arraycopy(cmdStr.toCharArray(), 0, GameScreen.actorHintChars, 1, cmdStr.length());

            GameScreen.chatLine = new char[205];
            GameScreen.lineHeight = GameScreen.font.getHeight();
            GameScreen.chatVisible = false;
            // Both text buffers are sized to hold chatMaxLines lines of lineCapacity characters
            // each. Each then starts with the same three characters: the empty marker and two zero
            // characters.
            GameScreen.chatLogBuffer = new StringBuffer(GameScreen.chatMaxLines * GameUtil.lineCapacity);
            GameScreen.dialogBuffer = new StringBuffer(GameScreen.chatMaxLines * GameUtil.lineCapacity);
            GameScreen.chatLogBuffer.append((char)GameUtil.emptyChar);
            GameScreen.chatLogBuffer.append('\0');
            GameScreen.chatLogBuffer.append('\0');
            GameScreen.dialogBuffer.append((char)GameUtil.emptyChar);
            GameScreen.dialogBuffer.append('\0');
            GameScreen.dialogBuffer.append('\0');
            
            ServerConnector.scratch = new byte[400];
            ServerConnector.pendingBytes = new byte[2];
            
            // getBytes uses the platform default encoding. These are ASCII characters, so the
            // header is the same 6 bytes under any common encoding.
            ServerConnector.headerBytes = "DATA\r\n".getBytes();
            
            ServerConnector.requestQueue = new StringBuffer(600);
            ServerConnector.outChars = new char[600];
            ServerConnector.queuedCount = 0;
            // There is no per-image try here. If any of the seven fight images fails to load, the
            // rest of loadResources is abandoned.
            int spriteCount=7;
            GameCanvas.spriteImages = new Image[spriteCount];
            for(int i=0;i<spriteCount;i++){
            	// Files are named by index, 0.png through 6.png, under the fights folder.
            	GameCanvas.spriteImages[i]=Image.createImage("/resource/img/fights/"+i+".png");
            }
            
            try
            {
                GameCanvas.frameImage = Image.createImage("/resource/img/b_c.png");
            }
            catch (Exception e)
            {
            }
            
            // Both insets are 11 pixels. They size the four corner cells and place them in
            // frameImage.
            GameCanvas.borderInset = 11;
            GameCanvas.borderInsetY = 11;

            // The four corners are cut from a 2x2 grid of inset-sized squares in the frame image.
            // With inset 11, the source offsets are (0,0), (11,0), (0,11) and (11,11), covering a
            // 22x22 area.
            GameCanvas.frameCorners = new Cell[]{
                new Cell(GameCanvas.borderInset, GameCanvas.borderInsetY),
                new Cell(GameCanvas.borderInset, GameCanvas.borderInsetY),
                new Cell(GameCanvas.borderInset, GameCanvas.borderInsetY),
                new Cell(GameCanvas.borderInset, GameCanvas.borderInsetY),
            };
            GameCanvas.frameCorners[0].sourceX = 0;
            GameCanvas.frameCorners[0].sourceY = 0;

            GameCanvas.frameCorners[1].sourceX = (char)GameCanvas.borderInset;
            GameCanvas.frameCorners[1].sourceY = 0;

            GameCanvas.frameCorners[2].sourceX = 0;
            GameCanvas.frameCorners[2].sourceY = (char)GameCanvas.borderInsetY;

            GameCanvas.frameCorners[3].sourceX = (char)GameCanvas.borderInset;
            GameCanvas.frameCorners[3].sourceY = (char)GameCanvas.borderInsetY;
            
            try
            {
                GameScreen.entryMarkerImage = Image.createImage("/resource/img/p_i.png");                
            }
            catch (Exception e)
            {
            }
            
            try
            {
                GameScreen.lightImage = Image.createImage("/resource/img/m_i.png");
                // lightOffset is set only when the image loads, so on failure it keeps its earlier
                // value.
                GameScreen.lightOffset = (short)GameScreen.lightImage.getHeight();
            }
            catch (Exception e)
            {
            }
            
            try
            {
                GameScreen.titleImage = Image.createImage("/resource/img/w_b.png");
                
            }
            catch (Exception e)
            {
            }
            
            try
            {
                GameScreen.titleSprite = Image.createImage("/resource/img/w_c.png");
                
            }
            catch (Exception e)
            {
            }

            // frames stacked vertically, 31 pixels apart
            GameScreen.titleFrames = new Cell[4];
            // The four title frames are each 75 by 31 and are cut at source y 0, 31, 62 and 93,
            // one below the other.
            GameScreen.titleFrames[0] = new Cell((short)75, (short)31);
            GameScreen.titleFrames[0].sourceX = 0;
            GameScreen.titleFrames[0].sourceY = 0;

            GameScreen.titleFrames[1] = new Cell((short)75, (short)31);
            GameScreen.titleFrames[1].sourceX = 0;
            GameScreen.titleFrames[1].sourceY = (char)31;

            GameScreen.titleFrames[2] = new Cell((short)75, (short)31);
            GameScreen.titleFrames[2].sourceX = 0;
            GameScreen.titleFrames[2].sourceY = (char)62;

            GameScreen.titleFrames[3] = new Cell((short)75, (short)31);
            GameScreen.titleFrames[3].sourceX = 0;
            GameScreen.titleFrames[3].sourceY = (char)93;
           
            // Seven sprite sets with four frames each, matching the seven fight images loaded
            // above. The offsets are set by hand, with frames mostly placed left to right along
            // the top of each strip. Set 1's last frame sits at 3,27, and set 0's third and fourth
            // frames overlap by one column.
            GameCanvas.spriteFrames = new Cell[7][4];
            GameCanvas.spriteFrames[0][0]=new Cell((short)23, (short)21);
            GameCanvas.spriteFrames[0][0].sourceX = (char)0;
            GameCanvas.spriteFrames[0][0].sourceY = (char)6;
            
            GameCanvas.spriteFrames[0][1]=new Cell((short)30, (short)24);
            GameCanvas.spriteFrames[0][1].sourceX = (char)23;
            GameCanvas.spriteFrames[0][1].sourceY = (char)3;
            
            GameCanvas.spriteFrames[0][2]=new Cell((short)20, (short)27);
            GameCanvas.spriteFrames[0][2].sourceX = (char)53;
            GameCanvas.spriteFrames[0][2].sourceY = (char)0;
            
            GameCanvas.spriteFrames[0][3]=new Cell((short)16, (short)14);
            GameCanvas.spriteFrames[0][3].sourceX = (char)72;
            GameCanvas.spriteFrames[0][3].sourceY = (char)0;

            GameCanvas.spriteFrames[1][0]=new Cell((short)18, (short)18);
            GameCanvas.spriteFrames[1][0].sourceX = (char)0;
            GameCanvas.spriteFrames[1][0].sourceY = (char)4;
            
            GameCanvas.spriteFrames[1][1]=new Cell((short)36, (short)33);
            GameCanvas.spriteFrames[1][1].sourceX = (char)18;
            GameCanvas.spriteFrames[1][1].sourceY = (char)0;
            
            GameCanvas.spriteFrames[1][2]=new Cell((short)39, (short)38);
            GameCanvas.spriteFrames[1][2].sourceX = (char)54;
            GameCanvas.spriteFrames[1][2].sourceY = (char)0;
            
            GameCanvas.spriteFrames[1][3]=new Cell((short)12, (short)11);
            GameCanvas.spriteFrames[1][3].sourceX = (char)3;
            GameCanvas.spriteFrames[1][3].sourceY = (char)27;

            GameCanvas.spriteFrames[2][0]=new Cell((short)21, (short)23);
            GameCanvas.spriteFrames[2][0].sourceX = (char)0;
            GameCanvas.spriteFrames[2][0].sourceY = (char)4;
            
            GameCanvas.spriteFrames[2][1]=new Cell((short)30, (short)30);
            GameCanvas.spriteFrames[2][1].sourceX = (char)21;
            GameCanvas.spriteFrames[2][1].sourceY = (char)0;
            
            GameCanvas.spriteFrames[2][2]=new Cell((short)27, (short)30);
            GameCanvas.spriteFrames[2][2].sourceX = (char)51;
            GameCanvas.spriteFrames[2][2].sourceY = (char)0;
            
            GameCanvas.spriteFrames[2][3]=new Cell((short)19, (short)14);
            GameCanvas.spriteFrames[2][3].sourceX = (char)78;
            GameCanvas.spriteFrames[2][3].sourceY = (char)3;

            GameCanvas.spriteFrames[3][0]=new Cell((short)24, (short)36);
            GameCanvas.spriteFrames[3][0].sourceX = (char)0;
            GameCanvas.spriteFrames[3][0].sourceY = (char)0;
            
            GameCanvas.spriteFrames[3][1]=new Cell((short)30, (short)36);
            GameCanvas.spriteFrames[3][1].sourceX = (char)24;
            GameCanvas.spriteFrames[3][1].sourceY = (char)0;
            
            GameCanvas.spriteFrames[3][2]=new Cell((short)27, (short)36);
            GameCanvas.spriteFrames[3][2].sourceX = (char)54;
            GameCanvas.spriteFrames[3][2].sourceY = (char)0;
            
            GameCanvas.spriteFrames[3][3]=new Cell((short)24, (short)21);
            GameCanvas.spriteFrames[3][3].sourceX = (char)81;
            GameCanvas.spriteFrames[3][3].sourceY = (char)0;

            GameCanvas.spriteFrames[4][0]=new Cell((short)27, (short)29);
            GameCanvas.spriteFrames[4][0].sourceX = (char)0;
            GameCanvas.spriteFrames[4][0].sourceY = (char)0;
            
            GameCanvas.spriteFrames[4][1]=new Cell((short)37, (short)53);
            GameCanvas.spriteFrames[4][1].sourceX = (char)27;
            GameCanvas.spriteFrames[4][1].sourceY = (char)0;
            
            GameCanvas.spriteFrames[4][2]=new Cell((short)40, (short)52);
            GameCanvas.spriteFrames[4][2].sourceX = (char)64;
            GameCanvas.spriteFrames[4][2].sourceY = (char)0;
            
            GameCanvas.spriteFrames[4][3]=new Cell((short)52, (short)40);
            GameCanvas.spriteFrames[4][3].sourceX = (char)104;
            GameCanvas.spriteFrames[4][3].sourceY = (char)0;

            GameCanvas.spriteFrames[5][0]=new Cell((short)15, (short)34);
            GameCanvas.spriteFrames[5][0].sourceX = (char)0;
            GameCanvas.spriteFrames[5][0].sourceY = (char)0;
            
            GameCanvas.spriteFrames[5][1]=new Cell((short)18, (short)41);
            GameCanvas.spriteFrames[5][1].sourceX = (char)15;
            GameCanvas.spriteFrames[5][1].sourceY = (char)0;
            
            GameCanvas.spriteFrames[5][2]=new Cell((short)38, (short)41);
            GameCanvas.spriteFrames[5][2].sourceX = (char)33;
            GameCanvas.spriteFrames[5][2].sourceY = (char)0;
            
            GameCanvas.spriteFrames[5][3]=new Cell((short)42, (short)41);
            GameCanvas.spriteFrames[5][3].sourceX = (char)71;
            GameCanvas.spriteFrames[5][3].sourceY = (char)0;

            GameCanvas.spriteFrames[6][0]=new Cell((short)10, (short)17);
            GameCanvas.spriteFrames[6][0].sourceX = (char)0;
            GameCanvas.spriteFrames[6][0].sourceY = (char)0;
            
            GameCanvas.spriteFrames[6][1]=new Cell((short)35, (short)19);
            GameCanvas.spriteFrames[6][1].sourceX = (char)10;
            GameCanvas.spriteFrames[6][1].sourceY = (char)0;
            
            GameCanvas.spriteFrames[6][2]=new Cell((short)19, (short)12);
            GameCanvas.spriteFrames[6][2].sourceX = (char)45;
            GameCanvas.spriteFrames[6][2].sourceY = (char)0;
            
            GameCanvas.spriteFrames[6][3]=new Cell((short)21, (short)11);
            GameCanvas.spriteFrames[6][3].sourceX = (char)64;
            GameCanvas.spriteFrames[6][3].sourceY = (char)0;

            // Every actor slot gets a fresh GameScreen with a 4 by frameCount grid of tile-sized
            // cells whose source offsets stay at their defaults. Its hit box equals one tile, and
            // its step is half of tileOffset, so a tileOffset of 16 gives a step of 8.
            GameScreen.setActorCount(GameUtil.maxActors);
            for(int i = 0; i < GameUtil.maxActors; i++)
            {
                GameScreen actor = new GameScreen();
                actor.frames  = new Cell[4][GameUtil.frameCount];
                for(int k = 0; k < 4; k++)
                {
                    for(int j = 0; j <GameUtil.frameCount ; j ++)
                    {
                        actor.frames[k][j] = new Cell(GameUtil.tileWidth, GameUtil.tileHeight);
                    }
                }
                actor.posX = 0;
                actor.posY = 0;
                actor.hitWidth = GameUtil.tileWidth;
                actor.hitHeight = GameUtil.tileHeight;
                actor.moveStep = (short)(GameUtil.tileOffset / 2);
                // The actor is stored in its slot before its command queue is initialised.
                // getPlayer below depends on these slots being filled.
                GameScreen.setActorAt(actor, (short)i );
                GameScreen.initCommandQueue(actor);
            }
            // The player actor is marked active and under user control once all the slots exist.
            GameScreen.getPlayer().actorState = GameUtil.STATE_ACTIVE;
            GameScreen.getPlayer().controlled = true;

            // Indexed by row, then direction 0..3, then frame. Row 0 and the last rows are left
            // unfilled here, and only frames 0 and 1 of each direction are created.
            GameScreen.frameTable= new Cell[GameUtil.tileRows + 2][4][GameUtil.frameCount];

            // Rows 1..sectionCount take eight consecutive tile columns each, two frames for each
            // of the four directions. The column is (i-1)*8 + j*2 + f. With tileWidth 16, row 2,
            // direction 1, frame 1 is column 11, at sourceX 176.
            short index = 0;
            for(int i = 1; i <= GameUtil.sectionCount; i++)
            {
                for(int j = 0; j < 4; j++)
                {
                    GameScreen.frameTable[i][j][0] = new Cell(GameUtil.tileWidth, GameUtil.tileHeight);
                    GameScreen.frameTable[i][j][0].sourceX = (char)(index * GameUtil.tileWidth);
                    GameScreen.frameTable[i][j][0].sourceY = (char)0;
                    index++;
                    GameScreen.frameTable[i][j][1] = new Cell(GameUtil.tileWidth, GameUtil.tileHeight);
                    GameScreen.frameTable[i][j][1].sourceX = (char)(index * GameUtil.tileWidth);
                    GameScreen.frameTable[i][j][1].sourceY = (char)0;
                    index++;
                }
            }
            short defaultFrameIndex = 0;
            // The remaining rows up to tileRows-1 each use one tile column from the start of the
            // image. Frame 0 is in the top tile row and frame 1 is directly below it, at sourceY
            // tileHeight.
            for(int i= (GameUtil.sectionCount + 1); i < GameUtil.tileRows; i++)
            {
                GameScreen.frameTable[i][0][0] = new Cell(GameUtil.tileWidth, GameUtil.tileHeight);
                GameScreen.frameTable[i][0][0].sourceX = (char)(defaultFrameIndex * GameUtil.tileWidth);
                GameScreen.frameTable[i][0][0].sourceY = (char)0;

                GameScreen.frameTable[i][0][1] = new Cell(GameUtil.tileWidth, GameUtil.tileHeight);
                GameScreen.frameTable[i][0][1].sourceX = (char)(defaultFrameIndex * GameUtil.tileWidth);
                GameScreen.frameTable[i][0][1].sourceY = (char)GameUtil.tileHeight;
                defaultFrameIndex++;

                // every direction shares the frames of direction 0
                GameScreen.frameTable[i][3][0] = GameScreen.frameTable[i][2][0] = GameScreen.frameTable[i][1][0] = GameScreen.frameTable[i][0][0];
                GameScreen.frameTable[i][3][1] = GameScreen.frameTable[i][2][1] = GameScreen.frameTable[i][1][1] = GameScreen.frameTable[i][0][1];
            }
            // Row 12 is set after the loop, so it replaces whatever the loop put there. It holds
            // two 32x48 frames side by side, starting nine tiles in, and all four directions share
            // them.
            int bigFrameRow = 12;
            int bigFrameX = GameUtil.tileWidth * 9;

            GameScreen.frameTable[bigFrameRow][0][0] = new Cell((short)32, (short)48);
            GameScreen.frameTable[bigFrameRow][0][0].sourceX = (char)(bigFrameX);
            GameScreen.frameTable[bigFrameRow][0][0].sourceY = (char)0;

            GameScreen.frameTable[bigFrameRow][0][1] = new Cell((short)32, (short)48);
            GameScreen.frameTable[bigFrameRow][0][1].sourceX = (char)(bigFrameX + 32);
            GameScreen.frameTable[bigFrameRow][0][1].sourceY = (char)0;

            GameScreen.frameTable[bigFrameRow][3][0] = GameScreen.frameTable[bigFrameRow][2][0] = GameScreen.frameTable[bigFrameRow][1][0] = GameScreen.frameTable[bigFrameRow][0][0];
            GameScreen.frameTable[bigFrameRow][3][1] = GameScreen.frameTable[bigFrameRow][2][1] = GameScreen.frameTable[bigFrameRow][1][1] = GameScreen.frameTable[bigFrameRow][0][1];

            try
            {
                GameScreen.bubbleImage = Image.createImage("/resource/img/player/pf_f.png");
            }
            catch (Exception e)
            {
            }

            // Fixed at two sections. A sectionCount above 2 would go past the array and abort the
            // rest of loading. The cells take consecutive tile columns, so section 1, direction 0
            // is column 4.
            GameScreen.bubbleFrames = new Cell[2][4];
            index = 0;
            for(int i = 0; i < GameUtil.sectionCount; i++)
            {
                for(int j = 0; j < 4; j++)
                {
                    GameScreen.bubbleFrames[i][j] = new Cell(GameUtil.tileWidth, GameUtil.tileHeight);
                    GameScreen.bubbleFrames[i][j].sourceX = (char)(index * GameUtil.tileWidth);
                    GameScreen.bubbleFrames[i][j].sourceY = (char)0;
                    index++;
                }
            }

            try
            {
                GameScreen.effectImage = Image.createImage("/resource/img/fights/pf_f_e.png");
            }
            catch (Exception e)
            {
            }

            // The four effect frames sit side by side. Each sourceX is the previous one plus its
            // width: 0, 13, 13+15 = 28 and 28+23 = 51. The sourceY values shift the smaller frames
            // down within the 25-pixel-tall strip.
            GameScreen.effectFrames = new Cell[4];
            GameScreen.effectFrames[0] = new Cell((short)13, (short)13);
            GameScreen.effectFrames[0].sourceX = (char)0;
            GameScreen.effectFrames[0].sourceY = (char)6;

            GameScreen.effectFrames[1] = new Cell((short)15, (short)15);
            GameScreen.effectFrames[1].sourceX = (char)13;
            GameScreen.effectFrames[1].sourceY = (char)5;

            GameScreen.effectFrames[2] = new Cell((short)23, (short)25);
            GameScreen.effectFrames[2].sourceX = (char)28;
            GameScreen.effectFrames[2].sourceY = (char)0;

            GameScreen.effectFrames[3] = new Cell((short)11, (short)11);
            GameScreen.effectFrames[3].sourceX = (char)51;
            GameScreen.effectFrames[3].sourceY = (char)8;

            try
            {
                GameScreen.spinnerImage = Image.createImage("/resource/img/player/pm.png");
            }
            catch (Exception e)
            {
            }

            try
            {
                GameScreen.waitImage = Image.createImage("/resource/img/player/pf.png");
            }
            catch (Exception e)
            {
            }

            int totalFrames = 7;

            // Two groups of seven attack images, loaded from files named pf_<group>_<index>.png.
            // Each load is tried separately, so a missing file leaves that slot null.
            GameScreen.attackImages = new Image[2][totalFrames];
            // Indexed by group, image, direction row and frame. Only image 0 of each group is
            // filled below, and every other entry stays null.
            GameScreen.attackFrames = new Cell[2][totalFrames][4][4];

            for(int i = 0; i < 2; i++)
            {
                for(int j = 0; j < totalFrames; j++)
                {
                    try
                    {
                        GameScreen.attackImages[i][j] = Image.createImage("/resource/img/player/pf_" + i + "_" + j + ".png");
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // Image 0 holds four rows 24 pixels tall, at sourceY 0, 24, 48 and 72. Within a row
            // the frames are packed side by side, so each x is the sum of the widths before it.
            // For example, the first row has widths 16, 17 and 20, giving offsets 0, 16, 33 and
            // 53.
            GameScreen.attackFrames[0][0][0][0] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[0][0][0][0].sourceX = (char)0;
            GameScreen.attackFrames[0][0][0][0].sourceY = (char)0;

            GameScreen.attackFrames[0][0][0][1] = new Cell((short)17, (short)24);
            GameScreen.attackFrames[0][0][0][1].sourceX = (char)16;
            GameScreen.attackFrames[0][0][0][1].sourceY = (char)0;

            GameScreen.attackFrames[0][0][0][2] = new Cell((short)20, (short)24);
            GameScreen.attackFrames[0][0][0][2].sourceX = (char)33;
            GameScreen.attackFrames[0][0][0][2].sourceY = (char)0;

            GameScreen.attackFrames[0][0][0][3] = new Cell((short)19, (short)24);
            GameScreen.attackFrames[0][0][0][3].sourceX = (char)53;
            GameScreen.attackFrames[0][0][0][3].sourceY = (char)0;

            GameScreen.attackFrames[0][0][1][0] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[0][0][1][0].sourceX = (char)0;
            GameScreen.attackFrames[0][0][1][0].sourceY = (char)24;

            GameScreen.attackFrames[0][0][1][1] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[0][0][1][1].sourceX = (char)16;
            GameScreen.attackFrames[0][0][1][1].sourceY = (char)24;

            GameScreen.attackFrames[0][0][1][2] = new Cell((short)22, (short)24);
            GameScreen.attackFrames[0][0][1][2].sourceX = (char)32;
            GameScreen.attackFrames[0][0][1][2].sourceY = (char)24;

            GameScreen.attackFrames[0][0][1][3] = new Cell((short)22, (short)24);
            GameScreen.attackFrames[0][0][1][3].sourceX = (char)54;
            GameScreen.attackFrames[0][0][1][3].sourceY = (char)24;

            GameScreen.attackFrames[0][0][2][0] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[0][0][2][0].sourceX = (char)0;
            GameScreen.attackFrames[0][0][2][0].sourceY = (char)48;

            GameScreen.attackFrames[0][0][2][1] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[0][0][2][1].sourceX = (char)16;
            GameScreen.attackFrames[0][0][2][1].sourceY = (char)48;

            GameScreen.attackFrames[0][0][2][2] = new Cell((short)23, (short)24);
            GameScreen.attackFrames[0][0][2][2].sourceX = (char)32;
            GameScreen.attackFrames[0][0][2][2].sourceY = (char)48;

            GameScreen.attackFrames[0][0][2][3] = new Cell((short)22, (short)24);
            GameScreen.attackFrames[0][0][2][3].sourceX = (char)55;
            GameScreen.attackFrames[0][0][2][3].sourceY = (char)48;

            GameScreen.attackFrames[0][0][3][0] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[0][0][3][0].sourceX = (char)0;
            GameScreen.attackFrames[0][0][3][0].sourceY = (char)72;

            GameScreen.attackFrames[0][0][3][1] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[0][0][3][1].sourceX = (char)16;
            GameScreen.attackFrames[0][0][3][1].sourceY = (char)72;

            GameScreen.attackFrames[0][0][3][2] = new Cell((short)23, (short)24);
            GameScreen.attackFrames[0][0][3][2].sourceX = (char)32;
            GameScreen.attackFrames[0][0][3][2].sourceY = (char)72;

            GameScreen.attackFrames[0][0][3][3] = new Cell((short)22, (short)24);
            GameScreen.attackFrames[0][0][3][3].sourceX = (char)55;
            GameScreen.attackFrames[0][0][3][3].sourceY = (char)72;


            // Group 1 reuses the exact rectangles of group 0, so both attack image sets must share
            // one layout.
            GameScreen.attackFrames[1][0][0][0] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[1][0][0][0].sourceX = (char)0;
            GameScreen.attackFrames[1][0][0][0].sourceY = (char)0;

            GameScreen.attackFrames[1][0][0][1] = new Cell((short)17, (short)24);
            GameScreen.attackFrames[1][0][0][1].sourceX = (char)16;
            GameScreen.attackFrames[1][0][0][1].sourceY = (char)0;

            GameScreen.attackFrames[1][0][0][2] = new Cell((short)20, (short)24);
            GameScreen.attackFrames[1][0][0][2].sourceX = (char)33;
            GameScreen.attackFrames[1][0][0][2].sourceY = (char)0;

            GameScreen.attackFrames[1][0][0][3] = new Cell((short)19, (short)24);
            GameScreen.attackFrames[1][0][0][3].sourceX = (char)53;
            GameScreen.attackFrames[1][0][0][3].sourceY = (char)0;

            GameScreen.attackFrames[1][0][1][0] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[1][0][1][0].sourceX = (char)0;
            GameScreen.attackFrames[1][0][1][0].sourceY = (char)24;

            GameScreen.attackFrames[1][0][1][1] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[1][0][1][1].sourceX = (char)16;
            GameScreen.attackFrames[1][0][1][1].sourceY = (char)24;

            GameScreen.attackFrames[1][0][1][2] = new Cell((short)22, (short)24);
            GameScreen.attackFrames[1][0][1][2].sourceX = (char)32;
            GameScreen.attackFrames[1][0][1][2].sourceY = (char)24;

            GameScreen.attackFrames[1][0][1][3] = new Cell((short)22, (short)24);
            GameScreen.attackFrames[1][0][1][3].sourceX = (char)54;
            GameScreen.attackFrames[1][0][1][3].sourceY = (char)24;

            GameScreen.attackFrames[1][0][2][0] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[1][0][2][0].sourceX = (char)0;
            GameScreen.attackFrames[1][0][2][0].sourceY = (char)48;

            GameScreen.attackFrames[1][0][2][1] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[1][0][2][1].sourceX = (char)16;
            GameScreen.attackFrames[1][0][2][1].sourceY = (char)48;

            GameScreen.attackFrames[1][0][2][2] = new Cell((short)23, (short)24);
            GameScreen.attackFrames[1][0][2][2].sourceX = (char)32;
            GameScreen.attackFrames[1][0][2][2].sourceY = (char)48;

            GameScreen.attackFrames[1][0][2][3] = new Cell((short)22, (short)24);
            GameScreen.attackFrames[1][0][2][3].sourceX = (char)55;
            GameScreen.attackFrames[1][0][2][3].sourceY = (char)48;

            GameScreen.attackFrames[1][0][3][0] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[1][0][3][0].sourceX = (char)0;
            GameScreen.attackFrames[1][0][3][0].sourceY = (char)72;

            GameScreen.attackFrames[1][0][3][1] = new Cell((short)16, (short)24);
            GameScreen.attackFrames[1][0][3][1].sourceX = (char)16;
            GameScreen.attackFrames[1][0][3][1].sourceY = (char)72;

            GameScreen.attackFrames[1][0][3][2] = new Cell((short)23, (short)24);
            GameScreen.attackFrames[1][0][3][2].sourceX = (char)32;
            GameScreen.attackFrames[1][0][3][2].sourceY = (char)72;

            GameScreen.attackFrames[1][0][3][3] = new Cell((short)22, (short)24);
            GameScreen.attackFrames[1][0][3][3].sourceX = (char)55;
            GameScreen.attackFrames[1][0][3][3].sourceY = (char)72;

            int tw = 20;
            int th = 20;

            // Both spinner frames, and both wait frames below, cover the same 20x20 area at the
            // image origin.
            GameScreen.spinnerFrames = new Cell[2];
            GameScreen.spinnerFrames[0] = new Cell((short)tw, (short)th);
            GameScreen.spinnerFrames[0].sourceX = (char)0;
            GameScreen.spinnerFrames[0].sourceY = (char)0;

            GameScreen.spinnerFrames[1] = new Cell((short)tw, (short)th);
            GameScreen.spinnerFrames[1].sourceX = (char)0;
            GameScreen.spinnerFrames[1].sourceY = (char)0;

            tw = 20;
            th = 20;

            GameScreen.waitFrames = new Cell[2];
            GameScreen.waitFrames[0] = new Cell((short)tw, (short)th);
            GameScreen.waitFrames[0].sourceX = (char)0;
            GameScreen.waitFrames[0].sourceY = (char)0;

            GameScreen.waitFrames[1] = new Cell((short)tw, (short)th);
            GameScreen.waitFrames[1].sourceX = (char)0;
            GameScreen.waitFrames[1].sourceY = (char)0;

            // icons.png holds a count, an unused short, then length-prefixed PNG images
            DataInputStream input = new  DataInputStream(this.getClass().getResourceAsStream("/resource/img/icons.png"));
            // DataInputStream reads big-endian signed shorts. A count or length above 32767 would
            // read as negative, and the images array or the read would then throw.
            short size = input.readShort();
            input.readShort();
            GameUtil.images = new Image[size];
            for(int i = 0; i < size; i++)
            {
                short len = input.readShort();
                // Each image is read into ServerConnector.packetBuffer, which is allocated
                // elsewhere and must hold at least the largest entry. It is reused for every
                // entry, which works because createImage decodes the bytes during the call.
                input.readFully(ServerConnector.packetBuffer, 0, len);
                GameUtil.images[i] = Image.createImage(ServerConnector.packetBuffer, 0, len);
            }
            input.close();
            // The view starts offset from the player's position by tileOffset horizontally and
            // viewOffsetY vertically. It uses the screen size recorded in the constructor and the
            // colour count read above.
            GameScreen.setViewport((short)(GameScreen.getPlayer().posX - GameUtil.tileOffset), (short)(GameScreen.getPlayer().posY - GameUtil.viewOffsetY), GameUtil.screenWidth, GameUtil.screenHeight, GameUtil.colorCount);
            System.gc();            
        }
        catch (Exception sl)
        {
        	System.out.println("SI"+sl.getMessage());
        }
                
    }
    
    /**
     * Reads record 1 of the "mdream" store, which the openRecordStore call creates if it is
     * missing. Any failure, such as a new store that has no record 1 or a record that is too
     * short, ends the method, and the finally block still closes the store and asks for garbage
     * collection.
     */
    protected void loadSettings(){
        RecordStore recordStore=null;
        byte data[] = null;
        DataInputStream dis = null;
        try
        {
            recordStore = RecordStore.openRecordStore("mdream",true);
            data = recordStore.getRecord(1);
            if(null != data)
            {
                // Fields come in this order and must be written the same way: useProxy, soundOn,
                // subtitleSpeed, key1Skill, key3Skill, userName, password. If reading stops
                // partway, the fields already read keep their new values.
                dis = new DataInputStream(new ByteArrayInputStream(data));
            	ServerConnector.useProxy = dis.readBoolean();
                GameUtil.soundOn = dis.readBoolean();
                short tmp = dis.readShort();
                // A zero or negative stored speed falls back to 15. For example, a stored 0 gives
                // 15 and a stored 20 stays 20.
                if(tmp > 0)
                    GameUtil.subtitleSpeed = tmp;
                else
                	GameUtil.subtitleSpeed = 15;
                GameScreen.key1Skill = dis.readShort();
                GameScreen.key3Skill = dis.readShort();
                GameScreen.userName=dis.readUTF();
                GameScreen.password=dis.readUTF();
            }

            // The store is closed here and again in finally. Each close is paired with an open,
            // and the second close is inside its own try.
            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            return;
        }finally{
            if(null != recordStore)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception ex1)
                {
                }
            }
            System.gc();
        }
    }


	/**
	 * Static so that the anonymous timer task can change the canvas state. It returns the value it
	 * stored.
	 */
	public static short setState(MainMenuCanvas canvas,short value) {
		canvas.state = value;
		return value;
	}

	
}
