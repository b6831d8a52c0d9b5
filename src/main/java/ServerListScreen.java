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
    private Command backCommand = new Command("返回", 2, 2);

    protected ServerListScreen()
    {
        super("www.games.example");
    }

    protected void show(Form parentForm)
    {
        this.parentForm = parentForm;
        serverChoice = new ChoiceGroup("服务器列表", ChoiceGroup.EXCLUSIVE);
        for (short i = 0; i < LoginScreen.serverCount; i++)
        {
            serverChoice.append(LoginScreen.serverNames[i], null);
        }
        append(serverChoice);
        connectCommand = new Command("确定", 4, 1);
        addCommand(connectCommand);
        addCommand(backCommand);
        setCommandListener(this);
        LoginScreen.app.switchScreen(this);
    }

    public void commandAction(Command command, Displayable arg1)
    {
        if (command == backCommand)
        {
            LoginScreen.app.switchScreen(parentForm);
        }
        else if (command == connectCommand)
        {
            int selectedIndex = serverChoice.getSelectedIndex();
            if (Network.useDefaultConnection)
            {
                Network.url = new StringBuffer().append(LoginScreen.serverHosts[selectedIndex]).append(":").append(LoginScreen.serverPorts[selectedIndex]).toString();
            }
            else
            {
                Network.url = new StringBuffer().append("http://").append(LoginScreen.serverHosts[selectedIndex]).append(":").append(LoginScreen.serverPorts[selectedIndex]).append("/index.asp").toString();
            }
            int index = 0;
            GameData.sendBuffer[index] = (char) Globals.msgServerLogin;
            char pos = writeHeader(GameData.sendBuffer, (char)(index + 1));
            char end = writeCredentials(GameData.sendBuffer, pos);
            Network.send(GameData.sendBuffer, (short) end);
            append("连接中，请等待...\r");
        }
    }

    private char writeHeader(char[] cs, char start)
    {
        cs[start] = Globals.headerVersion;
        char pos1 = (char)(start + 1);
        cs[pos1] = (char) Globals.headerGameId;
        char pos2 = (char)(pos1 + 1);
        cs[pos2] = (char) Globals.headerClientId;
        char pos3 = (char)(pos2 + 1);
        cs[pos3] = (char) Globals.headerChannel;
        return (char)(pos3 + 1);
    }

    // length-prefixed user name, then length-prefixed password
    private char writeCredentials(char[] cs, char start)
    {
        cs[start] = (char) GameData.userName.length();
        char pos = (char)(start + 1);
        for (char j = '\0'; j < GameData.userName.length(); j++)
        {
            cs[pos] = GameData.userName.charAt(j);
            pos++;
        }
        cs[pos] = (char) GameData.password.length();
        char pos2 = (char)(pos + 1);
        for (char j = '\0'; j < GameData.password.length(); j++)
        {
            cs[pos2] = GameData.password.charAt(j);
            pos2++;
        }
        return pos2;
    }
}
