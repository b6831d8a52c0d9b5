/*
 * Shows an exclusive list of the role names held in LoginScreen, followed by one create-role
 * entry, and switches to it through LoginScreen.app. On OK, the create-role entry opens a
 * CreateRoleScreen. Any other entry writes a select-role request into the shared
 * GameScreen.cmdBuffer and queues it with ServerConnector: command code, four header chars, two id
 * chars, then the user name and password, each prefixed by its length. Back returns to the form
 * given to showRoleSelect. showRoleSelect must run before any command arrives, since it creates
 * roleChoice and okCommand.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Lists the roles and then one extra "create role" entry.
 */
public class BackupScreen  extends Form implements CommandListener
{
	protected Form parentForm = null;
	protected ChoiceGroup roleChoice = null;
	private Command okCommand = null;
	private Command backCommand = new Command("返回",Command.BACK,2);
	/**
	 * Static and reset by each showRoleSelect; it ends up equal to the index of the create-role
	 * entry.
	 */
	private static int roleCount = 0;

	protected BackupScreen()
	{
		super("www.game.example");
	}
	protected void showRoleSelect(Form parent)
	{
		this.parentForm = parent;
		// With 3 roles, entries 0 to 2 are roles and the appended create-role entry gets index 3,
		// which roleCount also reaches.
		roleCount = 0;
		roleChoice = new ChoiceGroup("选择角色",ChoiceGroup.EXCLUSIVE);
		for (short i=0;i<LoginScreen.roleCount;i++)
		{
			roleChoice.append(LoginScreen.roleNames[i],null);
		}
		roleCount+=LoginScreen.roleCount;
		roleChoice.append("创建角色",null);
		
		append(roleChoice);
		okCommand = new Command("确定",Command.OK,1);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		LoginScreen.app.switchScreen(this);
	}

	public void commandAction(Command c, Displayable s)
	{
		if (c == this.backCommand)
		{
			LoginScreen.app.switchScreen(parentForm);
		}
		else if (c ==this.okCommand)
		{
			int selectedIndex = roleChoice.getSelectedIndex();
			// A selected index equal to roleCount can only be the create-role entry, so no role id
			// is looked up for it.
			if (BackupScreen.roleCount==selectedIndex)
			{
				new CreateRoleScreen().showCreateRole(this);
				return;
			}
			
			//select role message
			char pos=0;
			GameScreen.cmdBuffer[pos++] = (char)GameUtil.CMD_SELECT_ROLE;
			// The command code sits at index 0 and the header fills 1 to 4, so the role id starts
			// at 5.
			pos=writeHeader(GameScreen.cmdBuffer,pos);
			// Choice index i maps to roleIds[i], so roleIds must follow the order of
			// roleNames.
			char id[] = GameUtil.intToChars(LoginScreen.roleIds[selectedIndex]);
			GameScreen.cmdBuffer[pos++] = id[0];
			GameScreen.cmdBuffer[pos++] = id[1];

			//user ID and password
			pos = writeUserInfo(GameScreen.cmdBuffer,pos);
			
			// pos now equals the number of chars written, which is the request length.
			ServerConnector.queueRequest(GameScreen.cmdBuffer,(short)pos);
			this.append("连接中，请等待...\r");
		}
	}
	/**
	 * Writes four chars from pos and returns pos plus 4; callers must keep the returned position.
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
	 * Example: from pos 7 with user "abc" and password "xy", index 7 holds 3, 8 to 10 hold abc, 11
	 * holds 2, 12 and 13 hold xy, and 14 is returned.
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
