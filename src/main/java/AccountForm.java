/*
 * Runs the account flow on one form: login or registration, server choice, role choice and role
 * creation. showMode rebuilds the form's items and commands for one mode. commandAction reads the
 * inputs and encodes a request into the shared GameScreen.cmdBuffer, one char per field with
 * length-prefixed strings, then hands it to ServerConnector. handleEvent takes the reply code and
 * moves on to the next mode, or on CMD_SET_PLAYER sends the enter-game request and switches to the
 * game screen. The server and role arrays and counts are never assigned here, so they must be
 * filled before MODE_SERVER or MODE_ROLE is shown.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class AccountForm extends Form implements CommandListener {
	/**
	 * Mode values passed to showMode and kept in mode; the back command steps from create to role
	 * to server, and leaves the form from login, register or server.
	 */
	public static short MODE_LOGIN = 0;
	public static short MODE_REGISTER = 1;
	public static short MODE_SERVER = 2;
	public static short MODE_ROLE = 3;
	public static short MODE_CREATE = 4;
	private final Kindom app;
	private TextField userField = null;
	private TextField passwordField = null;
	private TextField serverField = null;
	private TextField nicknameField = null;
	/**
	 * Cleared while a create, login or register request is being built; set again on failed
	 * validation, on an exception or when a reply arrives, so repeated presses are ignored
	 * meanwhile.
	 */
	private boolean inputEnabled = true;
	private boolean hasSavedAccount = false;
	private short mode;
	/**
	 * Loop counter shared by the encoding loops in commandAction and writeCredentials; the
	 * okServer and okRole branches declare a local int index that hides it.
	 */
	private char index;
	private char userNameLength;
	private char nicknameLength;
	private char passwordLength;
	/**
	 * Sized to the maximum sizes of the matching text fields (12, 12, 6), since getChars needs an
	 * array at least as long as the field's contents.
	 */
	private char[] userNameChars = new char[12];
	private char[] nicknameChars = new char[12];
	private char[] passwordChars = new char[6];
	protected String infoText = "";
	protected ChoiceGroup genderChoice = null;
	protected ChoiceGroup serverChoice = null;
	protected ChoiceGroup roleChoice = null;
	protected short serverCount = 0;
	protected String[] serverNames = null;
	protected String[] serverHosts = null;
	protected String[] serverPorts = null;
	protected short[] serverIds = null;
	protected short roleCount = 0;
	protected String[] roleNames = null;
	protected int[] roleIds = null;
	protected short[] roleLevels = null;
	protected short[] spareShorts = null;
	/**
	 * Position of the extra create-role entry in roleChoice, which is always appended after the
	 * roles.
	 */
	private int createRoleIndex = 0;
	private Command loginCommand = null;
	private Command registerCommand = null;
	private Command createRoleCommand = null;
	private Command okServerCommand = null;
	private Command okRoleCommand = null;
	private Command backCommand = new Command("返回", Command.BACK, 2);
	protected ChoiceGroup connectionChoice = null;

	protected AccountForm(Kindom g) {
		super(Kindom.serverHost);
		app = g;
	}

	/**
	 * Resets the form and builds the items and commands for mode m; clearForm runs first, so
	 * commands from the previous mode never stay attached.
	 */
	protected void showMode(short m) {
		inputEnabled = true;
		mode = m;
		clearForm(false);
		append(infoText);
		if (MODE_LOGIN == mode) {
			userField = new TextField("用户号（字母或数字,必填）", null, 12, TextField.ANY);
			append(userField);
			passwordField = new TextField("密码(必填)", null, 6,
					TextField.PASSWORD);
			append(passwordField);
			// Fills the fields just made from the saved account, if any; the name and password
			// remembered below take precedence.
			loadSavedAccount();
			loginCommand = new Command("登录", Command.OK, 1);
			addCommand(loginCommand);

			// Names kept from an earlier attempt in this session override what loadSavedAccount
			// read from the record store.
			if (null != GameScreen.userName) {
				userField.setString(GameScreen.userName);
			}

			if (null != GameScreen.password) {
				passwordField.setString(GameScreen.password);
			}

			if (null != Kindom.splashScreen.message) {
				append(Kindom.splashScreen.message);
			}
		} else if (MODE_REGISTER == mode) {
			userField = new TextField("用户号（字母或数字,必填）", null, 12, TextField.ANY);
			append(userField);
			passwordField = new TextField("密码(必填)", null, 6,
					TextField.PASSWORD);
			append(passwordField);
			registerCommand = new Command("注册帐号", Command.OK, 1);
			addCommand(registerCommand);

			if (null != Kindom.splashScreen.message) {
				append(Kindom.splashScreen.message);
			}
		} else if (MODE_SERVER == mode) {
			serverChoice = new ChoiceGroup("服务器列表", Choice.EXCLUSIVE);
			for (short i = 0; i < serverCount; ++i) {
				serverChoice.append(serverNames[i], null);
			}
			append(serverChoice);
			okServerCommand = new Command("确定", Command.OK, 1);
			addCommand(okServerCommand);
		} else if (MODE_ROLE == mode) {
			createRoleIndex = 0;
			roleChoice = new ChoiceGroup("选择角色", Choice.EXCLUSIVE);
			for (short i = 0; i < roleCount; ++i) {
				roleChoice.append(roleNames[i], null);
			}
			// With two roles, entries 0 and 1 are roles and entry 2 is the create entry, so
			// createRoleIndex becomes 2.
			createRoleIndex += roleCount;
			roleChoice.append("创建角色", null);
			append(roleChoice);
			okRoleCommand = new Command("确定", Command.OK, 1);
			addCommand(okRoleCommand);
		} else if (MODE_CREATE == mode) {
			nicknameField = new TextField("呢称(必填)", null, 12, TextField.ANY);
			append(nicknameField);
			genderChoice = new ChoiceGroup("性别", Choice.EXCLUSIVE);
			genderChoice.append("男", null);
			genderChoice.append("女", null);
			append(genderChoice);
			createRoleCommand = new Command("创建角色", Command.OK, 1);
			addCommand(createRoleCommand);
		}
		// Both login and register share the connection choice: index 0 is shown when useProxy is
		// set, index 1 otherwise, and commandAction writes the selection back into useProxy.
		if (MODE_LOGIN == mode || MODE_REGISTER == mode) {
			connectionChoice = new ChoiceGroup("连接方式", Choice.EXCLUSIVE);
			connectionChoice.append("默认连接方式", null);
			connectionChoice.append("备份连接方式", null);
			append(connectionChoice);
			if (ServerConnector.useProxy) {
				connectionChoice.setSelectedIndex(0, true);
			} else
				connectionChoice.setSelectedIndex(1, true);
			append("如果登录失败，请换备份连接方式再登录");
		}
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Removes all items and the mode commands. With releaseAll it also drops every field, choice
	 * and the server and role arrays before a gc; that loop needs the arrays to be non-null and at
	 * least serverCount or roleCount long.
	 */
	private void clearForm(boolean releaseAll) {
		try {
			short count = (short) size();
			for (short i = 0; i < count; ++i) {
				// Deletes index 0 each pass because the remaining items shift down after every
				// delete.
				delete(0);
			}

			genderChoice = null;
			serverChoice = null;
			roleChoice = null;
		} catch (Exception exc) {
		}

		// The commands are only detached here; their references stay unless releaseAll is set, and
		// showMode creates new Command objects anyway.
		if (null != backCommand) {
			removeCommand(backCommand);
		}

		if (null != loginCommand) {
			removeCommand(loginCommand);
		}

		if (null != registerCommand) {
			removeCommand(registerCommand);
		}

		if (null != createRoleCommand) {
			removeCommand(createRoleCommand);
		}

		if (null != okRoleCommand) {
			removeCommand(okRoleCommand);
		}

		if (null != okServerCommand) {
			removeCommand(okServerCommand);
		}
		if (releaseAll) {
			loginCommand = null;
			registerCommand = null;
			createRoleCommand = null;
			okServerCommand = null;
			okRoleCommand = null;
			genderChoice = null;
			serverChoice = null;
			roleChoice = null;
			userField = null;
			passwordField = null;
			serverField = null;
			nicknameField = null;

			for (short i = 0; i < serverCount; ++i) {
				serverHosts[i] = null;
				serverPorts[i] = null;
				serverNames[i] = null;
			}

			serverHosts = null;
			serverPorts = null;
			serverNames = null;
			serverIds = null;

			for (short i = 0; i < roleCount; ++i) {
				roleNames[i] = null;
			}

			roleNames = null;
			roleIds = null;
			System.gc();
		}
	}

	/**
	 * Dispatches on the pressed command. Every request starts with a command code and the four
	 * header chars from writeHeader, and any exception re-enables input.
	 */
	public void commandAction(Command c, Displayable s) {
		int valid = 1;// Is everything valid?
		try {
			// Back is handled even while input is disabled; it sets the app state to idle before
			// navigating.
			if (c == backCommand) {
				app.state = GameUtil.STATE_IDLE;
				if (MODE_LOGIN == mode || MODE_REGISTER == mode
						|| MODE_SERVER == mode) {
					clearForm(false);
					Kindom.display.setCurrent(app.splashScreen);
					return;
				} else if (MODE_ROLE == mode) {
					mode = MODE_SERVER;
				} else if (MODE_CREATE == mode) {
					mode = MODE_ROLE;
				} else {
					Kindom.display.setCurrent(app.splashScreen);
				}

				clearForm(false);
				showMode(mode);
				return;
			}

			if (inputEnabled) {
				// With the proxy the host is a bare host:port; otherwise it becomes an http URL
				// ending in /index.asp. The request is the code, the header and the credentials,
				// so GameScreen.userName and password must already hold a prior login's values.
				if (c == okServerCommand) {
					int index = serverChoice.getSelectedIndex();
					if (ServerConnector.useProxy) {
						ServerConnector.onlineHost = serverHosts[index] + ":" + serverPorts[index];
					} else {
						ServerConnector.onlineHost = "http://"
								+ serverHosts[index] + ":" + serverPorts[index]
								+ "/index.asp";
					}
					int ptr = 0;
					GameScreen.cmdBuffer[ptr] = (char) GameUtil.CMD_ROLE_LIST;
					++ptr;
					ptr = writeHeader(GameScreen.cmdBuffer, (char) (ptr));
					ptr = writeCredentials(GameScreen.cmdBuffer, (char) (ptr));
					ServerConnector.queueRequest(GameScreen.cmdBuffer,
							(short) ptr);
					clearForm(false);
					append("连接中，请等待...\r");
					return;
				}
				if (c == okRoleCommand) {
					int index = roleChoice.getSelectedIndex();
					// Picking the create entry opens the creation form without contacting the
					// server.
					if (createRoleIndex == index) {
						clearForm(false);
						showMode(MODE_CREATE);
					} else {
						int ptr = 0;
						GameScreen.cmdBuffer[ptr] = (char) GameUtil.CMD_SELECT_ROLE;
						++ptr;
						ptr = writeHeader(GameScreen.cmdBuffer, (char) (ptr));

						// Only the first two chars returned by intToChars are sent as the role id.
						char[] intChars = GameUtil.intToChars(roleIds[index]);
						GameScreen.cmdBuffer[ptr] = intChars[0];
						++ptr;
						GameScreen.cmdBuffer[ptr] = intChars[1];
						++ptr;

						ptr = writeCredentials(GameScreen.cmdBuffer,
								(char) (ptr));
						ServerConnector.queueRequest(GameScreen.cmdBuffer,
								(short) ptr);
						clearForm(false);
						append("连接中，请等待...\r");
					}
					return;
				}

				// The layout is code, header, gender (0 for the first choice, 1 otherwise),
				// credentials, then nickname length and chars. An empty nickname returns after
				// part of the buffer is written, so nothing is queued.
				if (c == createRoleCommand) {
					inputEnabled = false;
					int ptr = 0;
					GameScreen.cmdBuffer[ptr] = (char) GameUtil.CMD_CREATE_ROLE;
					++ptr;
					ptr = writeHeader(GameScreen.cmdBuffer, (char) (ptr));
					if (0 == genderChoice.getSelectedIndex()) {
						GameScreen.cmdBuffer[ptr] = 0;
					} else {
						GameScreen.cmdBuffer[ptr] = 1;
					}
					++ptr;
					ptr = writeCredentials(GameScreen.cmdBuffer, (char) (ptr));
					// Calculate nickname size
					nicknameLength = (char) nicknameField.size();
					nicknameField.getChars(nicknameChars);

					if (0 == nicknameLength) {
						inputEnabled = true;
						setTitle("请填写昵称");
						return;
					}

					GameScreen.cmdBuffer[ptr] = nicknameLength;

					++ptr;

					for (index = 0; index < nicknameLength; ++index) {
						GameScreen.cmdBuffer[ptr] = nicknameChars[index];
						++ptr;
					}
					ServerConnector.queueRequest(GameScreen.cmdBuffer,
							(short) ptr);
					clearForm(false);
					append("连接中，请等待...\r");
					return;
				}

				if (c == loginCommand || c == registerCommand) {
					inputEnabled = false;
					int ptr = 0;
					// The layout is code, header, name length, name, password length, password.
					// For user "ab" and password "123", ptr ends at 1+4+1+2+1+3 = 12.
					if (c == loginCommand) {
						GameScreen.cmdBuffer[ptr] = (char) GameUtil.CMD_LOGIN;
					} else if (c == registerCommand) {
						GameScreen.cmdBuffer[ptr] = (char) GameUtil.CMD_REGISTER;
					}
					++ptr;
					ptr = writeHeader(GameScreen.cmdBuffer, (char) (ptr));

					// Calculate userName size
					userNameLength = (char) userField.size();
					userField.getChars(userNameChars);

					if (0 == userNameLength) {
						valid = 0;
					}

					// The field's maximum size is 12, so this cap keeps the length within
					// userNameChars.
					if (userNameLength > 12) {
						userNameLength = 12;
					}

					GameScreen.cmdBuffer[ptr] = userNameLength;

					++ptr;
					GameScreen.userName = new String(userNameChars, 0,
							userNameLength);
					for (index = 0; index < userNameLength; ++index) {
						GameScreen.cmdBuffer[ptr] = userNameChars[index];
						++ptr;
					}
					// Calculate password size
					passwordLength = (char) passwordField.size();
					passwordField.getChars(passwordChars);
					// GameScreen.password is taken before the length check, so it is stored even
					// when the form then fails validation.
					GameScreen.password = new String(passwordChars, 0,
							passwordLength);

					if (passwordLength > 6) {
						passwordLength = 6;
					}

					if (0 == passwordLength) {
						valid = 0;
					}

					GameScreen.cmdBuffer[ptr] = passwordLength;

					++ptr;
					for (index = 0; index < passwordLength; ++index) {
						GameScreen.cmdBuffer[ptr] = passwordChars[index];
						++ptr;
					}

					// Validation happens only after encoding; on failure the encoded buffer is
					// simply not sent and the title shows the error.
					if (valid == 0) {
						inputEnabled = true;
						setTitle("请填写所有必填项");
						return;
					}
					// Index 0 is the default connection, which means the proxy.
					if (0 == connectionChoice.getSelectedIndex()) {
						ServerConnector.useProxy = true;
					} else {
						ServerConnector.useProxy = false;
					}
					try {
						clearForm(false);
						append("连接中，请等待...\r");
						app.state = GameUtil.STATE_IDLE;
						// Without the proxy, the configured server host is wrapped in an http URL
						// ending in /index.asp.
						ServerConnector.onlineHost = (ServerConnector.useProxy ? ServerConnector.serverHost
								: "http://" + ServerConnector.serverHost
										+ "/index.asp");
						// When the connector is idle, the queue is replaced with this request and
						// the connector started; otherwise the request is appended behind the
						// pending ones.
						if (false == ServerConnector.waiting) {
							ServerConnector.replaceQueue(GameScreen.cmdBuffer,
									(short) ptr);
							ServerConnector.start();
						} else {
							ServerConnector.queueRequest(GameScreen.cmdBuffer,
									(short) ptr);
						}

						if (c == registerCommand) {
							GameCanvas.newPlayer = true;
						}
						Thread.sleep(100);
					} catch (Exception e) {
						inputEnabled = true;
						System.out.println("Tag 1");
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			inputEnabled = true;
			System.out.println("Tag 2");
			e.printStackTrace();
		}
	}

	/**
	 * Reacts to a reply code: a server list or role list saves settings and shows the matching
	 * mode, CMD_SET_PLAYER enters the game, and other codes re-enable input and show the back
	 * command with a message.
	 */
	public void handleEvent(int msgStatus) {
		if (msgStatus == GameUtil.CMD_SERVER_LIST) {
			GameUtil.saveSettings();
			inputEnabled = true;
			clearForm(false);
			showMode(MODE_SERVER);
		} else if (msgStatus == GameUtil.CMD_ROLE_LIST) {
			GameUtil.saveSettings();
			inputEnabled = true;
			clearForm(false);
			showMode(MODE_ROLE);
		} else if (msgStatus == GameUtil.CMD_SET_PLAYER) {
			try {
				GameScreen.imgBody = null;
				System.gc();
				// A failed image load is ignored, leaving imgBody null, and the enter-game request
				// is still sent.
				GameScreen.imgBody = Image.createImage("/resource/img/player/player.png");
			} catch (Exception e) {
			}

			append("配置用户信息...\n\r");
			// Enter-game request
			GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_ENTER_GAME;
			int ptr = 1;
			short len = (short) GameUtil.platformName.length();
			GameScreen.cmdBuffer[ptr] = (char) len;

			++ptr;

			char[] platformChars = GameUtil.platformName.toCharArray();

			for (char i = 0; i < len; ++i) {
				GameScreen.cmdBuffer[ptr] = platformChars[i];
				++ptr;
			}

			len = (short) GameUtil.configuration.length();
			GameScreen.cmdBuffer[ptr] = (char) len;

			++ptr;

			char[] configurationChars = GameUtil.configuration.toCharArray();

			for (char i = 0; i < len; ++i) {
				GameScreen.cmdBuffer[ptr] = configurationChars[i];
				++ptr;
			}

			len = (short) GameUtil.profiles.length();
			GameScreen.cmdBuffer[ptr] = (char) len;

			++ptr;
			char[] profilesChars = GameUtil.profiles.toCharArray();

			for (char i = 0; i < len; ++i) {
				GameScreen.cmdBuffer[ptr] = profilesChars[i];
				++ptr;
			}

			GameScreen.cmdBuffer[ptr] = (char) GameUtil.deviceType;
			++ptr;
			GameScreen.cmdBuffer[ptr] = (char) GameUtil.deviceFlags;
			++ptr;
			GameScreen.cmdBuffer[ptr] = (char) GameUtil.colorCount;
			++ptr;
			char[] tmp = new char[2];
			// longToChars writes the total memory into the two-element tmp array, which becomes
			// two consecutive buffer chars.
			GameUtil.longToChars(GameUtil.totalMemory, tmp);
			GameScreen.cmdBuffer[ptr] = tmp[0];
			++ptr;
			GameScreen.cmdBuffer[ptr] = tmp[1];
			++ptr;
			GameScreen.cmdBuffer[ptr] = (char) GameUtil.screenWidth;
			++ptr;
			GameScreen.cmdBuffer[ptr] = (char) GameUtil.screenHeight;
			++ptr;

			ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) ptr);
			// The order is queue the request, clear the login flag, switch screens, release all
			// form data, then start the game thread.
			ServerConnector.loggingIn = false;
			GameScreen.resetScroll();
			Kindom.switchScreen(Kindom.game);
			clearForm(true);
			app.startGameThread();
			return;
		} else if (msgStatus == GameUtil.CMD_CHAT_NOTICE) {
			inputEnabled = true;
			addCommand(backCommand);
		} else if (msgStatus == GameUtil.STATE_REQUEST) {
			// Sets the app state to exit and waits 500 ms before re-enabling input and offering
			// back.
			app.state = GameUtil.STATE_EXIT;
			try {
				Thread.sleep(500);
			} catch (Exception exc) {
			}

			inputEnabled = true;
			append("无法连接网络!请检查你的网络设置，参考游戏帮助。");
			addCommand(backCommand);
		} else {
			inputEnabled = true;
			append("未知错误！");
			addCommand(backCommand);
		}
	}

	/**
	 * Fills the login fields from record 1 of the "usr" store, which holds a boolean for sound, a
	 * short subtitle speed (zero or negative becomes 15), then the login and password as UTF
	 * strings. It must run after userField and passwordField exist; any failure is ignored.
	 */
	protected void loadSavedAccount() {
		try {
			RecordStore r = RecordStore.openRecordStore("usr", true);
			byte[] bytes = r.getNumRecords() > 0 ? r.getRecord(1) : null;
			if (null != bytes) {
				hasSavedAccount = true;
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(bytes));
				bytes = null;
				System.gc();
				GameUtil.soundOn = in.readBoolean();
				short speed = in.readShort();
				GameUtil.subtitleSpeed = (speed > 0) ? speed : (short) 15;
				String login = in.readUTF();
				String pwd = in.readUTF();
				userField.setString(login);
				passwordField.setString(pwd);
			}
			r.closeRecordStore();
			r = null;
		} catch (Exception exc) {
		}
	}

	/**
	 * Writes protocol version, game id, channel id and sp code as four chars and returns the next
	 * position; starting at 1 it returns 5.
	 */
	private char writeHeader(char[] buffer, char ptr) {
		buffer[ptr] = GameUtil.protocolVersion;
		++ptr;
		buffer[ptr] = (char) GameUtil.gameId;
		++ptr;
		buffer[ptr] = (char) GameUtil.channelId;
		++ptr;
		buffer[ptr] = (char) GameUtil.spCode;
		++ptr;
		return ptr;
	}

	/**
	 * Writes the stored user name and password, each as a length char followed by its chars, and
	 * returns the next position; it reads GameScreen.userName and password, so both must be set
	 * before any request uses it.
	 */
	private char writeCredentials(char[] buffer, char ptr) {
		buffer[ptr] = (char) GameScreen.userName.length();
		++ptr;
		for (index = 0; index < GameScreen.userName.length(); ++index) {
			buffer[ptr] = GameScreen.userName.charAt(index);
			++ptr;
		}

		buffer[ptr] = (char) GameScreen.password.length();
		++ptr;
		for (index = 0; index < GameScreen.password.length(); ++index) {
			buffer[ptr] = GameScreen.password.charAt(index);
			++ptr;
		}
		return ptr;
	}
}
