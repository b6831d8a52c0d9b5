/*
 * One Form serves as a plain notice (mode 9000), as prompts chosen by a mode code, and as a list
 * of labeled commands whose pick is confirmed with OK. The commands, fields and items are static
 * and created in the constructor, so every instance shares whichever objects were created last.
 * showMessage and showInputPrompt record the mode, switch to the form through Kindom.switchScreen,
 * and rebuild its content. commandAction then reads mode to decide which fields to parse and
 * whether to send through GameCanvas.sendBytes, GameCanvas.sendCommand or
 * ServerConnector.queueRequest. clearForm strips items and commands and leaves only Back attached.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MessageForm extends Form implements CommandListener
{
	protected static Command sendCommand = null;
	protected static Command okCommand = null;
	protected static Command backCommand = null;
	/**
	 * clearForm removes all ten slots; the constructor only allocates the array, so slots stay
	 * null until assigned.
	 */
	protected static Command[] menuCommands;
	protected static ChoiceGroup rangeChoice = null;
	protected static TextField answerField;
	protected static TextField priceField;

	protected static String pendingText = null;
	
	/**
	 * Label of the last command that was neither Send nor OK; on OK, its text before the first ':'
	 * is sent.
	 */
	protected static String lastLabel = null;
	
	/**
	 * -1 until a show method sets it; 9000 marks a plain notice.
	 */
	protected short mode = -1;
	protected static StringItem titleItem = null;
	protected static StringItem statusItem = null;
	protected static StringItem nearbyNote = null;
	protected static StringItem allPlayersNote = null;
	protected static StringItem privateMessageNote = null;
	protected static StringItem extraNote = null;
	protected static ChoiceGroup answerChoice = null;
	protected static ImageItem iconItem = null;
	
	protected MessageForm()
	{
		super(GameUtil.websiteUrl);
		
		//allocate display items
		nearbyNote = new StringItem("","(此消息将被发送给当前地图上的所有玩家)");
		allPlayersNote = new StringItem("","(此消息将被发送给所有在线玩家,但要消耗10点体力)");
		privateMessageNote = new StringItem("","(此消息将只能被对方看见,对方若不在线会存为留言)");

		backCommand = new Command("返回",Command.BACK,1);
		sendCommand = new Command("发送",Command.OK,1);
		okCommand = new Command("确定",Command.OK,1);
		menuCommands = new Command[10];
		// Created with a maximum of 10 chars and raised to 50; each prompt sets its own maximum
		// because all modes share this field.
		answerField = new TextField("回答：","",10,TextField.ANY);
		answerField.setMaxSize(50);
		priceField = new TextField("标价：","",10,TextField.NUMERIC);
		// Entry order must match the index-to-channel mapping in commandAction.
		rangeChoice = new ChoiceGroup("发送范围",ChoiceGroup.EXCLUSIVE);
		rangeChoice.append("当前地图",null);
		rangeChoice.append("所有玩家",null);
		rangeChoice.append("请求客服帮助",null);
		rangeChoice.append("团队",null);
		rangeChoice.append("工会",null);
		rangeChoice.append("随机交友",null);
		rangeChoice.append("超级查询",null);
		answerChoice = new ChoiceGroup("正确答案",ChoiceGroup.EXCLUSIVE);
		answerChoice.append("是",null);
		answerChoice.append("否",null);
		setCommandListener(this);
		iconItem = new ImageItem (null, GameScreen.formLogoImage, Item.LAYOUT_CENTER, null);
	}
	
	protected void showMessage(String text)
	{
		// Mode 9000 makes any command other than Back switch to the splash screen.
		mode = 9000;
		Kindom.switchScreen(this);
		clearForm();
		
		//add to form
		append(iconItem);
		append(text);
	}
	
	protected void showInput(short mode)
	{
		showInputPrompt(mode,null);
	}

	protected void showInputPrompt(short mode, String preLabel)
	{
		this.mode = mode;
		// This also removes sendCommand, which is added back on the next line.
		clearForm();
		
		Kindom.switchScreen(this);
		addCommand(sendCommand);		
		
		// Modes that do not call setString keep whatever text the shared field held from the last
		// prompt.
		if (mode == GameUtil.giveGoldMode)
		{
			answerField.setLabel("给对方多少钱（每次最多1千万）:");
			answerField.setMaxSize(10);
			answerField.setString("0");
			append(answerField);
		}
		else if (mode == GameUtil.giveItemMode)
		{
			answerField.setLabel("给多少件:");
			answerField.setMaxSize(10);
			answerField.setString("1");
			append(answerField);
		}
		else if (mode == GameUtil.sellItemMode)
		{
			answerField.setLabel("出售多少件:");
			answerField.setMaxSize(10);
			answerField.setString("1");
			append(answerField);
		}
		else if (mode == 0)
		{
			// Style 11 builds a question prompt: text, price and a yes/no answer, later packed
			// with '#:' separators.
			if (GameScreen.messageStyle==11)
			{
				answerField.setLabel("请填写题目内容(不得超过50字,答案只能限制于是或否:");
				answerField.setMaxSize(50);
				append(answerField);
				append(priceField);
				append(answerChoice);
			}
			else
			{
				if (null==preLabel)
					answerField.setLabel("请填写:");
				else
					answerField.setLabel(preLabel);
				answerField.setString("");
				answerField.setMaxSize(50);
				append(answerField);
			}
		}
	    else if (mode==GameUtil.reqInteract)
		{
		    answerField.setLabel("请填写:");
			answerField.setMaxSize(50);
			append(answerField);
			append(rangeChoice);
		}
		else if (mode == GameUtil.friendNameMode)
		{
			answerField.setLabel("好友呢称（注意大小写）:");
			answerField.setMaxSize(12);
			append(answerField);
		}
		else if (mode == GameUtil.subtitleSpeedMode)
		{
			answerField.setLabel("字幕速度（1到100）:");
			answerField.setMaxSize(10);
			answerField.setString(String.valueOf(GameUtil.subtitleSpeed));
			append(answerField);
		}
		else if (mode == GameUtil.shortcutMode)
		{
			answerField.setLabel("设置快捷键（1和3）,0表示取消:");
			answerField.setMaxSize(1);
			answerField.setString("0");
			append(answerField);
		}
    }
	
	public void commandAction(Command c, Displayable s)
	{
		try {
		//return to the previous screen
		if (c == this.backCommand)
		{
			Kindom.popScreen();
			return;
		}
		
		//back to the splash screen
		if (9000 == mode)
		{
			Kindom.switchScreen(Kindom.splashScreen);
			return;
		}
		
		else if (mode==-1 || mode==GameUtil.noCommandMode || mode==GameUtil.giveGoldMode || mode==GameUtil.giveItemMode || mode==GameUtil.friendNameMode)
		{
			if (c==okCommand)
			{
				//send the chosen entry to the server: label text up to ':' after a 5-char header
				short colonIndex = (short)lastLabel.indexOf(':');
				lastLabel = lastLabel.substring(0,colonIndex);
				char len = (char) lastLabel.length();
				for(int q=len-1;q>=0;q--)
					GameScreen.cmdBuffer[q+5]=lastLabel.charAt(q);
				// The header holds the reqInteract code, 1, two target id chars, and then the text
				// length at index 4.
				GameScreen.cmdBuffer[0] = (char)GameUtil.reqInteract;
				GameScreen.cmdBuffer[1] = (char)1;
				char idChars[] = GameUtil.intToChars(GameScreen.lastTargetId);
				GameScreen.cmdBuffer[2] = idChars[0];
				GameScreen.cmdBuffer[3] = idChars[1];
				GameScreen.cmdBuffer[4] = len;
				ServerConnector.queueRequest(GameScreen.cmdBuffer,(short)(5+len));
				// Starts a 3000 ms timer (longDelay) that Kindom.isTimerExpired reports on.
				Kindom.startTimer(Kindom.longDelay);
				Kindom.popScreen();
				return;
			}
			else if (c==sendCommand)
			{
				answerField.getChars(GameCanvas.wrappedText);
				// In these modes the mode value itself is passed as the send channel.
				GameCanvas.sendBytes(GameCanvas.wrappedText,(short)answerField.size(),mode);
			}
			else 
		    {
				// Any other command replaces the content with its label and offers OK to confirm
				// that choice.
				clearForm();
				addCommand(okCommand);
				lastLabel=c.getLabel();
				append(lastLabel);
			}
		}
		else
		{
			if (mode == GameUtil.sellItemMode)
			{
				// A count that is empty or not a number throws NumberFormatException, which the
				// catch turns into an alert.
				GameScreen.tradeAmount = Integer.parseInt(answerField.getString());
				GameCanvas.sendCommand((char)GameUtil.sellItemMode,GameScreen.tradeItem);
			}
			else if (c==sendCommand)
			{
				if (mode == GameUtil.subtitleSpeedMode)
				{
					// Values above 100 become 100 and negatives become 3; for example 150 gives
					// 100 and -5 gives 3, while 0 stays 0.
					GameUtil.subtitleSpeed = (short)Integer.parseInt(answerField.getString());
					if (GameUtil.subtitleSpeed > 100)
						GameUtil.subtitleSpeed = 100;
					if (GameUtil.subtitleSpeed < 0)
						GameUtil.subtitleSpeed = 3;
					// Shows the game canvas again before the setting is saved.
					Kindom.clearScreenStack();
					GameUtil.saveSettings();
				}
				else if (mode == GameUtil.shortcutMode)
				{
					// Keys 1 and 3 bind argValue to that slot. Key 0 clears whichever slot holds
					// argValue, checking key 1 first. Other digits change nothing, yet settings
					// are still saved.
					short key = (short)Integer.parseInt(answerField.getString());
					if (key == 1)
						GameScreen.key1Skill = (short)GameCanvas.argValue;
					else if (key == 3)
						GameScreen.key3Skill = (short)GameCanvas.argValue;
					else if (key == 0)
					{
						//clear the slot holding the selected item
						if (GameScreen.key1Skill == GameCanvas.argValue)
							GameScreen.key1Skill = 0;
						else if (GameScreen.key3Skill == GameCanvas.argValue)
							GameScreen.key3Skill = 0;
					}
					GameUtil.saveSettings();
					Kindom.clearScreenStack();
				}
				else
				{
					// Channel 4 is used unless the range choice or mode 0 picks another one.
					int channel = 4;
					short len = (short)answerField.size();
					answerField.getChars(GameCanvas.wrappedText);
					if (mode == GameUtil.reqInteract)
					{
						// Range indexes 0 to 6 map to channels 4, 8, 32, 16, 33, 34 and 35.
						int index = rangeChoice.getSelectedIndex();
						if (0 == index)
							channel = 4;
						else if (1 == index)
							channel = 8;
						else if (2 == index)
							channel = 32;
						else if (3 == index)
							channel = 16;
						else if (4 == index)
							channel = 33;
						else if (5 == index)
							channel = 34;
						else if (6 == index)
							channel = 35;
					}
					else if (mode == 0)
					{
						if (GameScreen.messageStyle==11)
						{
							//question text, answer and price, each prefixed by "#:"
							short textLen = (short)answerField.size();
							// Shifts the text right by two to make room for the leading "#:".
							// Example: question "ab", answer 否 and price "50" give "#:ab#:1#:50",
							// so len is 11.
							System.arraycopy(GameCanvas.wrappedText,0,GameCanvas.wrappedText,2,textLen);
							GameCanvas.wrappedText[0] = '#';
							GameCanvas.wrappedText[1] = ':';
							short pos = (short)(textLen+2);
							GameCanvas.wrappedText[pos++] = '#';
							GameCanvas.wrappedText[pos++] = ':';
							if (0==answerChoice.getSelectedIndex())
								GameCanvas.wrappedText[pos++] = '0';
							else
								GameCanvas.wrappedText[pos++] = '1';
							GameCanvas.wrappedText[pos++] = '#';
							GameCanvas.wrappedText[pos++] = ':';
							String price = priceField.getString();
							short priceLen = (short)price.length();
							for (short i=0;i<priceLen;i++)
								GameCanvas.wrappedText[pos++] = price.charAt(i);
							len = pos;
						}
						// Mode 0 always sends on channel 0, whichever message style is active.
						channel = 0;
					}
					GameCanvas.sendBytes(GameCanvas.wrappedText,len,(short)channel);
				}
			}
		}
		} catch (NumberFormatException e) {
			// An empty or non-numeric count, speed or key: an alert asks for a number, then
			// the form shows again.
			Kindom.display.setCurrent(new Alert(null, "请填写数字", null, AlertType.ERROR), this);
		}
	}
	
	/**
	 * Each step runs in its own try, so a failure while removing items or commands does not skip
	 * the later steps.
	 */
	public void clearForm()
	{
		try
		{
			// Deleting from the last index down keeps the remaining indexes valid.
			for (int i = size()-1;i>=0;i--)
				delete(i);
		}
		catch (Exception e1)
		{
			System.out.println("111:");
			e1.printStackTrace();
		}
		//remove all commands
		try
		{
			if (null!=menuCommands)
					for (int i=0;i<10;i++)
									removeCommand(menuCommands[i]);
		}
		catch (Exception e1)
		{
			System.out.println("222:");
			e1.printStackTrace();
		}
		
		try
		{
			removeCommand(okCommand);
			removeCommand(sendCommand);
		
			// Removing Back and then adding it leaves it attached, whatever was there before.
			removeCommand(backCommand);
			addCommand(backCommand);
		}
		catch (Exception e1)
		{
			System.out.println("333:");
			e1.printStackTrace();
		}
		System.gc();
		
	}
}
