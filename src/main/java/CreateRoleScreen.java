/*
 * Asks for a new role's nickname (at most 12 chars) and gender, and is reached from BackupScreen's
 * create-role entry. On create it fills GameScreen.cmdBuffer with the create-role code, the
 * four-char header, a gender char, the length-prefixed user name and password, and then the
 * length-prefixed nickname, and queues it with ServerConnector. An empty nickname only changes the
 * title to a prompt. After one request is queued, submitEnabled stays false, so this instance
 * ignores every later command, Back included.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class CreateRoleScreen extends Form implements CommandListener
{
	protected Form parentForm = null;
	private TextField nameField = null;
	/**
	 * Twelve chars, matching the TextField's maximum size set in showCreateRole, so getChars fits
	 * the whole nickname.
	 */
	private char[] nameBuffer = new char[12];
	private int nameLength;
	protected ChoiceGroup genderChoice = null;
	private Command createCommand = null;
	private Command backCommand = new Command("返回",Command.BACK,2);
	private static int instanceCount = 0;
	private boolean submitEnabled = true;

	protected CreateRoleScreen()
	{
		super("www.game.example");
	}

	protected void showCreateRole(Form parent)
	{
		this.parentForm = parent;
		nameField = new TextField ("呢称(必填)",null,12,TextField.ANY);
		append(nameField);
		genderChoice = new ChoiceGroup("性别",ChoiceGroup.EXCLUSIVE);
		genderChoice.append("男",null);
		genderChoice.append("女",null);
		append(genderChoice);

		createCommand = new Command("创建角色",Command.OK,1);
		addCommand(createCommand);
		addCommand(backCommand);
		setCommandListener(this);

		LoginScreen.app.switchScreen(this);
	}

	public void commandAction(Command c, Displayable s)
	{
		// Guards both commands; once a request is queued, nothing here runs again.
		if (submitEnabled)
		{
		
			if (c == this.backCommand)
			{
				LoginScreen.app.switchScreen(parentForm);
			}
			else if (c == this.createCommand)
			{
				char pos=0;
				GameScreen.cmdBuffer[pos++] = (char)GameUtil.CMD_CREATE_ROLE;
				pos=writeHeader(GameScreen.cmdBuffer,pos);
				// The first gender entry sends 0; any other selection sends 1.
				char gender = 0;
				if (0==genderChoice.getSelectedIndex())
					gender = 0;
				else
					gender = 1;
				GameScreen.cmdBuffer[pos++] = gender;
				pos = writeUserInfo(GameScreen.cmdBuffer,pos);
							
				// The nickname is read only after the header and user info are already written, so
				// on an empty name the buffer is left partly filled and nothing is queued.
				nameLength = (char)nameField.size();
				nameField.getChars(nameBuffer);
				
				if (0 == nameLength)
				{
					setTitle("请填写昵称");
					return;
				}
				// Example: with pos at 20 and a 4-char nickname, index 20 holds 4, 21 to 24 hold
				// the chars, and 25 is queued as the length.
				GameScreen.cmdBuffer[pos++] = (char)nameLength;
				for (char i=0;i<nameLength;i++)
					GameScreen.cmdBuffer[pos++] = nameBuffer[i];
				
				ServerConnector.queueRequest(GameScreen.cmdBuffer,(short)pos);
				
				submitEnabled = false;
				append("连接中，请等待...\r");
			}
		}
	}
	/**
	 * Writes the same four header chars, in the same order, as BackupScreen does, and returns pos
	 * plus 4.
	 */
	private char writeHeader(char[] msg, char pos)
	{
		msg[pos++] = GameUtil.protocolVersion;
		msg[pos++] = (char) GameUtil.gameId;
		msg[pos++] = (char) GameUtil.channelId;
		msg[pos++] = (char) GameUtil.spCode;
		
		return pos;
	}
	
	/**
	 * Each string is written as one length char followed by its chars; the returned position
	 * follows the password.
	 */
	private char writeUserInfo(char[] msg, char pos)
	{
		//user ID and password
		msg[pos++] = (char)GameScreen.userName.length();
		for (char i=0;i<GameScreen.userName.length();i++)
			msg[pos++] = GameScreen.userName.charAt(i);
		
		msg[pos++] = (char)GameScreen.password.length();
		for (char i=0;i<GameScreen.password.length();i++)
			msg[pos++] = GameScreen.password.charAt(i);
		
		return pos;
	}
}
