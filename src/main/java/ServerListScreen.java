/*
 * Shows the servers held in LoginScreen's static arrays as a single-choice list and, on confirm,
 * points ServerConnector at the chosen host and queues a role-list request built in the shared
 * GameScreen.cmdBuffer. The server arrays must hold serverCount entries before show runs.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ServerListScreen extends Form implements CommandListener
{
    protected Form parentForm = null;
    protected ChoiceGroup serverChoice = null;
    private Command connectCommand = null;
    private Command backCommand = new Command("返回", Command.BACK, 2);

    protected ServerListScreen()
    {
        super("www.games.example");
    }

    protected void show(Form parentForm)
    {
        // Kept so the back command can return to the form that opened this list.
        this.parentForm = parentForm;
        serverChoice = new ChoiceGroup("服务器列表", ChoiceGroup.EXCLUSIVE);
        for (short i = 0; i < LoginScreen.serverCount; i++)
        {
            serverChoice.append(LoginScreen.serverNames[i], null);
        }
        append(serverChoice);
        connectCommand = new Command("确定", Command.OK, 1);
        addCommand(connectCommand);
        addCommand(backCommand);
        setCommandListener(this);
        LoginScreen.app.switchScreen(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand)
        {
            LoginScreen.app.switchScreen(parentForm);
        }
        else if (command == connectCommand)
        {
            // The index also picks from serverHosts and serverPorts, since names were appended in
            // the same order.
            int selectedIndex = serverChoice.getSelectedIndex();
            if (ServerConnector.useProxy)
            {
                ServerConnector.onlineHost = new StringBuffer().append(LoginScreen.serverHosts[selectedIndex]).append(":").append(LoginScreen.serverPorts[selectedIndex]).toString();
            }
            else
            {
                ServerConnector.onlineHost = new StringBuffer().append("http://").append(LoginScreen.serverHosts[selectedIndex]).append(":").append(LoginScreen.serverPorts[selectedIndex]).append("/index.asp").toString();
            }
            int index = 0;
            GameScreen.cmdBuffer[index] = (char) GameUtil.CMD_ROLE_LIST;
            // Command code sits at 0, the header at 1 to 4, and credentials start at 5.
            char pos = writeHeader(GameScreen.cmdBuffer, (char)(index + 1));
            char end = writeCredentials(GameScreen.cmdBuffer, pos);
            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) end);
            append("连接中，请等待...\r");
        }
    }

    /**
     * Writes four header chars from start and returns the next free slot, so start 1 returns 5.
     */
    private char writeHeader(char[] cs, char start)
    {
        cs[start] = GameUtil.protocolVersion;
        char pos = (char)(start + 1);
        cs[pos] = (char) GameUtil.gameId;
        pos++;
        cs[pos] = (char) GameUtil.channelId;
        pos++;
        cs[pos] = (char) GameUtil.spCode;
        return (char)(pos + 1);
    }

    // length-prefixed user name, then length-prefixed password
    private char writeCredentials(char[] cs, char start)
    {
        // Reads the name and password LoginScreen stored at submit. For name "ab" and password
        // "123" from 5, this writes 2, 'a', 'b', then 3 and the digits at 8 to 11, and returns 12
        // as the length to queue.
        cs[start] = (char) GameScreen.userName.length();
        char pos = (char)(start + 1);
        for (char j = '\0'; j < GameScreen.userName.length(); j++)
        {
            cs[pos] = GameScreen.userName.charAt(j);
            pos++;
        }
        cs[pos] = (char) GameScreen.password.length();
        char pos2 = (char)(pos + 1);
        for (char j = '\0'; j < GameScreen.password.length(); j++)
        {
            cs[pos2] = GameScreen.password.charAt(j);
            pos2++;
        }
        return pos2;
    }
}
