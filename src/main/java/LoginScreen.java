import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class LoginScreen extends Form implements CommandListener
{
    public static short loginMode = 0;
    public static short registerMode = 1;
    public static short serverListState = 2;
    public static short roleSelectState = 3;
    public static short createRoleState = 4;
    protected static Kindom app;
    private TextField userNameField = null;
    private TextField passwordField = null;
    private TextField extraField = null;
    private boolean submitEnabled = true;
    private boolean hasSavedAccount = false;
    private short state;
    private char charIndex;
    private char userNameLength;
    private char passwordLength;
    private char[] userNameChars = new char[12];
    private char[] passwordChars = new char[6];
    protected String statusText = "";
    protected static short serverCount = 0;
    protected static String[] serverNames = null;
    protected static String[] serverHosts = null;
    protected static String[] serverPorts = null;
    protected static short[] serverFlags = null;
    protected static short roleCount = 0;
    protected static String[] roleNames = null;
    protected static int[] roleIds = null;
    protected static short[] serverPriorities = null;
    protected static short[] backupPriorities = null;
    private Command loginCommand = null;
    private Command registerCommand = null;
    private Command backCommand = new Command("返回", Command.BACK, 2);
    protected ChoiceGroup connectionModeGroup = null;

    protected LoginScreen(Kindom app)
    {
        super(app.serverHost);
        this.app = app;
    }

    protected void showState(short newState)
    {
        clearScreen(false);
        submitEnabled = true;
        state = newState;
        append(statusText);
        if (loginMode == state)
        {
            userNameField = new TextField("用户号（字母或数字,必填）", null, 12, TextField.ANY);
            append(userNameField);
            passwordField = new TextField("密码(必填)", null, 6, TextField.PASSWORD);
            append(passwordField);
            // Fills the fields just made from the saved account, if any; the name and password
            // remembered below take precedence.
            loadSavedAccount();
            loginCommand = new Command("登录", Command.OK, 1);
            addCommand(loginCommand);
            if (null != GameScreen.userName)
            {
                userNameField.setString(GameScreen.userName);
            }
            if (null != GameScreen.password)
            {
                passwordField.setString(GameScreen.password);
            }
            if (null != Kindom.splashScreen.message)
            {
                append(Kindom.splashScreen.message);
            }
        }
        else if (registerMode == state)
        {
            userNameField = new TextField("用户号（字母或数字,必填）", null, 12, TextField.ANY);
            append(userNameField);
            passwordField = new TextField("密码(必填)", null, 6, TextField.PASSWORD);
            append(passwordField);
            registerCommand = new Command("注册帐号", Command.OK, 1);
            addCommand(registerCommand);
            if (null != Kindom.splashScreen.message)
            {
                append(Kindom.splashScreen.message);
            }
        }
        else if (serverListState == state || roleSelectState == state || createRoleState == state)
        {
        }
        if (loginMode == state || registerMode == state)
        {
            connectionModeGroup = new ChoiceGroup("连接方式", ChoiceGroup.EXCLUSIVE);
            connectionModeGroup.append("默认连接方式", null);
            connectionModeGroup.append("备份连接方式", null);
            append(connectionModeGroup);
            if (ServerConnector.useProxy)
            {
                connectionModeGroup.setSelectedIndex(0, true);
            }
            else
            {
                connectionModeGroup.setSelectedIndex(1, true);
            }
            append("如果登录失败，请换备份连接方式再登录");
        }
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        int valid = 1;
        try
        {
            if (command == backCommand)
            {
                Kindom.state = GameUtil.STATE_IDLE;
                if (loginMode != state && registerMode != state && serverListState != state)
                {
                    if (roleSelectState == state)
                    {
                        state = serverListState;
                        new ServerListScreen().show(this);
                        return;
                    }
                    else if (createRoleState == state)
                    {
                        state = roleSelectState;
                        new BackupScreen().showRoleSelect(this);
                        return;
                    }
                    Kindom.display.setCurrent(Kindom.splashScreen);
                    return;
                }
                else
                {
                    Kindom.display.setCurrent(Kindom.splashScreen);
                    return;
                }
            }
            if (submitEnabled && (command == loginCommand || command == registerCommand))
            {
                submitEnabled = false;
                int index = 0;
                if (command == loginCommand)
                {
                    GameScreen.cmdBuffer[index] = (char) GameUtil.CMD_LOGIN;
                }
                else if (command == registerCommand)
                {
                    GameScreen.cmdBuffer[index] = (char) GameUtil.CMD_REGISTER;
                }
                char lengthPos = writeLoginHeader(GameScreen.cmdBuffer, (char)(index + 1));
                userNameLength = (char) userNameField.size();
                userNameField.getChars(userNameChars);
                if ('\0' == userNameLength)
                {
                    valid = 0;
                }
                if (userNameLength > '\f')
                {
                    userNameLength = '\f';
                }
                // length-prefixed user name, then length-prefixed password
                GameScreen.cmdBuffer[lengthPos] = userNameLength;
                char pos = (char)(lengthPos + 1);
                GameScreen.userName = new String(userNameChars, 0, userNameLength);
                for (charIndex = '\0'; charIndex < userNameLength; charIndex++)
                {
                    GameScreen.cmdBuffer[pos] = userNameChars[charIndex];
                    pos++;
                }
                passwordLength = (char) passwordField.size();
                passwordField.getChars(passwordChars);
                GameScreen.password = new String(passwordChars, 0, passwordLength);
                if (passwordLength > '\u0006')
                {
                    passwordLength = '\u0006';
                }
                if ('\0' == passwordLength)
                {
                    valid = 0;
                }
                GameScreen.cmdBuffer[pos] = passwordLength;
                pos = (char)(pos + 1);
                for (charIndex = '\0'; charIndex < passwordLength; charIndex++)
                {
                    GameScreen.cmdBuffer[pos] = passwordChars[charIndex];
                    pos++;
                }
                if (valid == 0)
                {
                    submitEnabled = true;
                    setTitle("请填写所有必填项");
                    return;
                }
                if (0 == connectionModeGroup.getSelectedIndex())
                {
                    ServerConnector.useProxy = true;
                }
                else
                {
                    ServerConnector.useProxy = false;
                }
                try
                {
                    append("连接中，请等待...\r");
                    Kindom.state = GameUtil.STATE_IDLE;
                    if (ServerConnector.useProxy)
                    {
                        ServerConnector.onlineHost = ServerConnector.serverHost;
                    }
                    else
                    {
                        ServerConnector.onlineHost = new StringBuffer().append("http://").append(ServerConnector.serverHost).append("/index.asp").toString();
                    }
                    if (false == ServerConnector.waiting)
                    {
                        ServerConnector.replaceQueue(GameScreen.cmdBuffer, (short) pos);
                        ServerConnector.start();
                    }
                    else
                    {
                        ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) pos);
                    }
                    if (command == registerCommand)
                    {
                        GameCanvas.newPlayer = true;
                    }
                    Thread.sleep(100);
                    return;
                }
                catch (Exception e)
                {
                    submitEnabled = true;
                    System.out.println("Tag 1");
                    e.printStackTrace();
                    return;
                }
            }
            return;
        }
        catch (Exception e)
        {
            submitEnabled = true;
            System.out.println("Tag 2");
            e.printStackTrace();
            return;
        }
    }

    public void handleMessage(int message)
    {
        if (message == GameUtil.CMD_SERVER_LIST)
        {
            GameScreen.clearBusy();
            submitEnabled = true;
            new ServerListScreen().show(this);
            state = serverListState;
        }
        else if (message == GameUtil.CMD_ROLE_LIST)
        {
            GameScreen.clearBusy();
            submitEnabled = true;
            new BackupScreen().showRoleSelect(this);
            state = roleSelectState;
        }
        else if (message == GameUtil.CMD_SET_PLAYER)
        {
            try
            {
                GameScreen.imgBody = null;
                System.gc();
                GameScreen.imgBody = Image.createImage("/resource/img/player/player.png");
            }
            catch (Exception e) {}
            append("配置用户信息...\n\r");
            // user configuration message: three length-prefixed strings followed by settings
            GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_ENTER_GAME;
            int index = 1;
            short platformLen = (short) GameUtil.platformName.length();
            GameScreen.cmdBuffer[index] = (char) platformLen;
            char pos = (char)(index + 1);
            char[] platformChars = GameUtil.platformName.toCharArray();
            for (char j = '\0'; j < platformLen; j++)
            {
                GameScreen.cmdBuffer[pos] = platformChars[j];
                pos++;
            }
            short configLen = (short) GameUtil.configuration.length();
            GameScreen.cmdBuffer[pos] = (char) configLen;
            pos++;
            char[] configChars = GameUtil.configuration.toCharArray();
            for (char j = '\0'; j < configLen; j++)
            {
                GameScreen.cmdBuffer[pos] = configChars[j];
                pos++;
            }
            short thirdLen = (short) GameUtil.profiles.length();
            GameScreen.cmdBuffer[pos] = (char) thirdLen;
            pos++;
            char[] thirdChars = GameUtil.profiles.toCharArray();
            for (char j = '\0'; j < thirdLen; j++)
            {
                GameScreen.cmdBuffer[pos] = thirdChars[j];
                pos++;
            }
            GameScreen.cmdBuffer[pos] = (char) GameUtil.deviceType;
            pos++;
            GameScreen.cmdBuffer[pos] = (char) GameUtil.deviceFlags;
            pos++;
            GameScreen.cmdBuffer[pos] = (char) GameUtil.colorCount;
            pos++;
            char[] pair = new char[2];
            GameUtil.longToChars(GameUtil.totalMemory, pair);
            GameScreen.cmdBuffer[pos] = pair[0];
            pos++;
            GameScreen.cmdBuffer[pos] = pair[1];
            pos++;
            GameScreen.cmdBuffer[pos] = (char) GameUtil.screenWidth;
            pos++;
            GameScreen.cmdBuffer[pos] = (char) GameUtil.screenHeight;
            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short)(pos + 1));
            ServerConnector.loggingIn = false;
            GameScreen.resetScroll();
            app.switchScreen(app.game);
            app.startGameThread();
        }
        else if (message == GameUtil.CMD_CHAT_NOTICE)
        {
            submitEnabled = true;
            addCommand(backCommand);
        }
        else if (message == GameUtil.STATE_REQUEST)
        {
            Kindom.state = GameUtil.STATE_EXIT;
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e) {}
            submitEnabled = true;
            append("无法连接网络!请检查你的网络设置，参考游戏帮助。");
            addCommand(backCommand);
        }
        else
        {
            submitEnabled = true;
            append("未知错误！");
            addCommand(backCommand);
        }
    }

    protected void loadSavedAccount()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("usr", true);
            byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            if (null != record)
            {
                hasSavedAccount = true;
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                ByteArrayInputStream buffer = null;
                System.gc();
                GameUtil.soundOn = stream.readBoolean();
                short readShort = stream.readShort();
                GameUtil.subtitleSpeed = readShort > 0 ? readShort : (short) 15;
                String userName = stream.readUTF();
                String password = stream.readUTF();
                userNameField.setString(userName);
                passwordField.setString(password);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    private void clearScreen(boolean clearAll)
    {
        try
        {
            short count = (short) size();
            for (short k = 0; k < count; k++)
            {
                delete(0);
            }
        }
        catch (Exception e) {}
        if (null != backCommand)
        {
            removeCommand(backCommand);
        }
        if (null != loginCommand)
        {
            removeCommand(loginCommand);
        }
        if (null != registerCommand)
        {
            removeCommand(registerCommand);
        }
        if (clearAll)
        {
            loginCommand = null;
            registerCommand = null;
            userNameField = null;
            passwordField = null;
            extraField = null;
            for (short k = 0; k < serverCount; k++)
            {
                serverHosts[k] = null;
                serverPorts[k] = null;
                serverNames[k] = null;
            }
            serverHosts = null;
            serverPorts = null;
            serverNames = null;
            serverFlags = null;
            for (short k = 0; k < roleCount; k++)
            {
                roleNames[k] = null;
            }
            roleNames = null;
            roleIds = null;
            System.gc();
        }
    }

    private char writeLoginHeader(char[] cs, char start)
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
}
