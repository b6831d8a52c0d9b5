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
    public static short backupState = 3;
    public static short restoreState = 4;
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
    protected static short backupCount = 0;
    protected static String[] backupNames = null;
    protected static int[] serverIds = null;
    protected static short[] serverPriorities = null;
    protected static short[] backupPriorities = null;
    private Command loginCommand = null;
    private Command registerCommand = null;
    private Command backCommand = new Command("返回", 2, 2);
    protected ChoiceGroup connectionModeGroup = null;

    protected LoginScreen(Kindom app)
    {
        super(app.serverHost);
        this.app = app;
        loadSavedAccount();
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
            loginCommand = new Command("登录", 4, 1);
            addCommand(loginCommand);
            if (null != GameData.userName)
            {
                userNameField.setString(GameData.userName);
            }
            if (null != GameData.password)
            {
                passwordField.setString(GameData.password);
            }
            if (null != Globals.notice)
            {
                append(Globals.notice);
            }
        }
        else if (registerMode == state)
        {
            userNameField = new TextField("用户号（字母或数字,必填）", null, 12, TextField.ANY);
            append(userNameField);
            passwordField = new TextField("密码(必填)", null, 6, TextField.PASSWORD);
            append(passwordField);
            registerCommand = new Command("注册帐号", 4, 1);
            addCommand(registerCommand);
            if (null != Globals.notice)
            {
                append(Globals.notice);
            }
        }
        else if (serverListState == state || backupState == state || restoreState == state)
        {
        }
        if (loginMode == state || registerMode == state)
        {
            connectionModeGroup = new ChoiceGroup("连接方式", ChoiceGroup.EXCLUSIVE);
            connectionModeGroup.append("默认连接方式", null);
            connectionModeGroup.append("备份连接方式", null);
            append(connectionModeGroup);
            if (Network.useDefaultConnection)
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

    public void commandAction(Command command, Displayable arg1)
    {
        int valid = 1;
        try
        {
            if (command == backCommand)
            {
                Kindom.gameState = Globals.loginState;
                if (loginMode != state && registerMode != state && serverListState != state)
                {
                    if (backupState == state)
                    {
                        state = serverListState;
                        ((ServerListScreen)new ServerListScreen()).show(this);
                        return;
                    }
                    else if (restoreState == state)
                    {
                        state = backupState;
                        ((BackupScreen)new BackupScreen()).showRoleSelect(this);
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
                    GameData.sendBuffer[index] = (char) Globals.msgLogin;
                }
                else if (command == registerCommand)
                {
                    GameData.sendBuffer[index] = (char) Globals.msgRegister;
                }
                char lengthPos = writeLoginHeader(GameData.sendBuffer, (char)(index + 1));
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
                GameData.sendBuffer[lengthPos] = userNameLength;
                char pos = (char)(lengthPos + 1);
                GameData.userName = new String(userNameChars, 0, userNameLength);
                for (charIndex = '\0'; charIndex < userNameLength; charIndex++)
                {
                    GameData.sendBuffer[pos] = userNameChars[charIndex];
                    pos++;
                }
                passwordLength = (char) passwordField.size();
                passwordField.getChars(passwordChars);
                GameData.password = new String(passwordChars, 0, passwordLength);
                if (passwordLength > '\u0006')
                {
                    passwordLength = '\u0006';
                }
                if ('\0' == passwordLength)
                {
                    valid = 0;
                }
                GameData.sendBuffer[pos] = passwordLength;
                pos = (char)(pos + 1);
                for (charIndex = '\0'; charIndex < passwordLength; charIndex++)
                {
                    GameData.sendBuffer[pos] = passwordChars[charIndex];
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
                    Network.useDefaultConnection = true;
                }
                else
                {
                    Network.useDefaultConnection = false;
                }
                try
                {
                    append("连接中，请等待...\r");
                    Kindom.gameState = Globals.loginState;
                    if (Network.useDefaultConnection)
                    {
                        Network.url = Network.serverAddress;
                    }
                    else
                    {
                        Network.url = new StringBuffer().append("http://").append(Network.serverAddress).append("/index.asp").toString();
                    }
                    if (false == Network.connected)
                    {
                        Network.queueRequest(GameData.sendBuffer, (short) pos);
                        Network.start();
                    }
                    else
                    {
                        Network.send(GameData.sendBuffer, (short) pos);
                    }
                    if (command == registerCommand)
                    {
                        Session.newAccount = true;
                    }
                    Thread.sleep(100);
                    return;
                }
                catch (Exception e)
                {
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
        if (message == Globals.msgServerList)
        {
            Globals.stopLoading();
            submitEnabled = true;
            ((ServerListScreen)new ServerListScreen()).show(this);
            state = serverListState;
        }
        else if (message == Globals.msgServerLogin)
        {
            Globals.stopLoading();
            submitEnabled = true;
            ((BackupScreen)new BackupScreen()).showRoleSelect(this);
            state = backupState;
        }
        else if (message == Globals.msgLoginOk)
        {
            try
            {
                GameData.playerImage = null;
                System.gc();
                GameData.playerImage = Image.createImage("/resource/img/player/player.png");
            }
            catch (Exception e) {}
            append("配置用户信息...\n\r");
            // user configuration message: three length-prefixed strings followed by settings
            GameData.sendBuffer[0] = (char) Globals.msgUserConfig;
            int index = 1;
            short userLen = (short) Globals.accountName.length();
            GameData.sendBuffer[index] = (char) userLen;
            char pos = (char)(index + 1);
            char[] userChars = Globals.accountName.toCharArray();
            for (char j = '\0'; j < userLen; j++)
            {
                GameData.sendBuffer[pos] = userChars[j];
                pos++;
            }
            short pwdLen = (short) Globals.accountPassword.length();
            GameData.sendBuffer[pos] = (char) pwdLen;
            char pos2 = (char)(pos + 1);
            char[] pwdChars = Globals.accountPassword.toCharArray();
            for (char j = '\0'; j < pwdLen; j++)
            {
                GameData.sendBuffer[pos2] = pwdChars[j];
                pos2++;
            }
            short thirdLen = (short) Globals.accountExtra.length();
            GameData.sendBuffer[pos2] = (char) thirdLen;
            char pos3 = (char)(pos2 + 1);
            char[] thirdChars = Globals.accountExtra.toCharArray();
            for (char j = '\0'; j < thirdLen; j++)
            {
                GameData.sendBuffer[pos3] = thirdChars[j];
                pos3++;
            }
            GameData.sendBuffer[pos3] = (char) Globals.clientVersion;
            char pos4 = (char)(pos3 + 1);
            GameData.sendBuffer[pos4] = (char) Globals.clientType;
            char pos5 = (char)(pos4 + 1);
            GameData.sendBuffer[pos5] = (char) Globals.deviceModel;
            char pos6 = (char)(pos5 + 1);
            char[] pair = new char[2];
            Globals.splitToChars(Globals.deviceCode, pair);
            GameData.sendBuffer[pos6] = pair[0];
            char pos7 = (char)(pos6 + 1);
            GameData.sendBuffer[pos7] = pair[1];
            char pos8 = (char)(pos7 + 1);
            GameData.sendBuffer[pos8] = (char) Globals.displayMode;
            char pos9 = (char)(pos8 + 1);
            GameData.sendBuffer[pos9] = (char) Globals.channelId;
            Network.send(GameData.sendBuffer, (short)(char)(pos9 + 1));
            Network.waiting = false;
            GameData.initPlayer();
            app.switchScreen(app.gameCanvas);
            app.startGameThread();
        }
        else if (message == Globals.msgRejected)
        {
            submitEnabled = true;
            addCommand(backCommand);
        }
        else if (message == Globals.msgNetworkError)
        {
            Kindom.gameState = Globals.errorState;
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
            byte[] record = store.getRecord(1);
            if (null != record)
            {
                hasSavedAccount = true;
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                ByteArrayInputStream buffer = null;
                System.gc();
                Globals.optionFlag = stream.readBoolean();
                short readShort = stream.readShort();
                Globals.optionValue = readShort > 0 ? readShort : (short) 15;
                String s = stream.readUTF();
                String s1 = stream.readUTF();
                userNameField.setString(s);
                passwordField.setString(s1);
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
            for (short k = 0; k < backupCount; k++)
            {
                backupNames[k] = null;
            }
            backupNames = null;
            serverIds = null;
            System.gc();
        }
    }

    private char writeLoginHeader(char[] cs, char start)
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
}
