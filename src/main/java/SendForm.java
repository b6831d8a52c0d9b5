/*
 * Drives one shared data-entry form through many game input modes. buildForm or showMode records a
 * mode, rebuilds the items and commands for it, and shows the form; showNotice shows a logo and
 * text under mode 9000 instead. commandAction reads the mode to decide what the input becomes: a
 * request through GameCanvas or ServerConnector, or saved settings. Every widget and command is
 * static, created once by the constructor and reused by every mode, so each rebuild calls
 * clearForm first to strip the previous mode's items and commands.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own command listener, so every command it adds, in any mode, arrives at
 * commandAction.
 */
public class SendForm extends Form
  implements CommandListener
{
  protected static Command sendCommand = null;
  protected static Command okCommand = null;
  protected static Command backCommand = null;
  /**
   * Ten slots that clearForm removes one by one; the constructor allocates the array without
   * filling it.
   */
  protected static Command[] extraCommands;
  protected static ChoiceGroup rangeChoice = null;
  protected static TextField inputField;
  protected static TextField priceField;
  protected static String savedTitle = null;
  /**
   * Holds the label of the last command chosen in the interaction modes; on OK, only the text
   * before its first colon is sent as a name.
   */
  protected static String messageText = null;
  /**
   * Stays -1 until a mode is built; 9000 marks a notice, and other values are GameUtil mode
   * constants that select the branch in commandAction.
   */
  protected short mode = -1;

  protected static StringItem emptyHint = null;
  protected static StringItem infoItem = null;
  protected static StringItem mapHintItem = null;
  protected static StringItem allPlayersHintItem = null;
  protected static StringItem privateHintItem = null;
  protected static StringItem noteItem = null;
  protected static ChoiceGroup answerChoice = null;
  protected static ImageItem imageItem = null;

  protected SendForm()
  {
    super(GameUtil.websiteUrl);
    mapHintItem = new StringItem("", "(此消息将被发送给当前地图上的所有玩家)");
    allPlayersHintItem = new StringItem("", "(此消息将被发送给所有在线玩家,但要消耗10点体力)");
    privateHintItem = new StringItem("", "(此消息将只能被对方看见,对方若不在线会存为留言)");
    backCommand = new Command("返回", Command.BACK, 1);
    sendCommand = new Command("发送", Command.OK, 1);
    okCommand = new Command("确定", Command.OK, 1);
    extraCommands = new Command[10];
    // The constructor limit of 10 is raised to 50 on the next line.
    inputField = new TextField("回答：", "", 10, TextField.ANY);
    inputField.setMaxSize(50);
    priceField = new TextField("标价：", "", 10, TextField.NUMERIC);
    rangeChoice = new ChoiceGroup("发送范围", ChoiceGroup.EXCLUSIVE);
    rangeChoice.append("当前地图", null);
    rangeChoice.append("所有玩家", null);
    rangeChoice.append("请求客服帮助", null);
    rangeChoice.append("团队", null);
    rangeChoice.append("工会", null);
    rangeChoice.append("随机交友", null);
    rangeChoice.append("超级查询", null);
    answerChoice = new ChoiceGroup("正确答案", ChoiceGroup.EXCLUSIVE);
    answerChoice.append("是", null);
    answerChoice.append("否", null);

    // Registering here routes every command to commandAction, including the shared back command
    // that clearForm re-adds.
    setCommandListener(this);
    imageItem = new ImageItem(null, GameScreen.formLogoImage, ImageItem.LAYOUT_CENTER, null);
  }

  protected void showNotice(String notice)
  {
    // Any command other than back pressed in mode 9000 returns to the splash screen.
    this.mode = 9000;
    Kindom.switchScreen(this);
    clearForm();

    append(imageItem);
    append(notice);
  }

  protected void showMode(short newMode)
  {
    buildForm(newMode, null);
  }

  protected void buildForm(short newMode, String label)
  {
    this.mode = newMode;
    // Clearing leaves only the back command, so send must be added again for every mode.
    clearForm();
    Kindom.switchScreen(this);
    addCommand(sendCommand);
    // Each branch relabels and resizes the one shared inputField; branches that skip setString,
    // such as reqInteract and friendNameMode, keep whatever text the previous mode left.
    if (newMode == GameUtil.giveGoldMode) {
  
      this.inputField.setLabel("给对方多少钱（每次最多1千万）:");
      this.inputField.setMaxSize(10);
      this.inputField.setString("0");
      append(this.inputField);
    } else if (newMode == GameUtil.giveItemMode) {
      
      this.inputField.setLabel("给多少件:");
      this.inputField.setMaxSize(10);
      this.inputField.setString("1");
      append(this.inputField);
    } else if (newMode == GameUtil.sellItemMode) {
      
      this.inputField.setLabel("出售多少件:");
      this.inputField.setMaxSize(10);
      this.inputField.setString("1");
      append(this.inputField);
    } else if (newMode == 0) {
      // The same messageStyle test in commandAction decides whether the question, price and answer are
      // packed together; both checks must agree.
      if (GameScreen.messageStyle == 11) {
       
        this.inputField.setLabel("请填写题目内容(不得超过50字,答案只能限制于是或否:");
        this.inputField.setMaxSize(50);
        append(this.inputField);
        append(priceField);
        append(answerChoice);
      } else {
        if (null == label)
          this.inputField.setLabel("请填写:");
        else {
          this.inputField.setLabel(label);
        }
        this.inputField.setString("");
        this.inputField.setMaxSize(50);
        append(this.inputField);
      }
    }
    else if (newMode == GameUtil.reqInteract) {

      this.inputField.setLabel("请填写:");
      this.inputField.setMaxSize(50);
      append(this.inputField);

      // commandAction maps the selected index of this choice to the action code that is sent.
      append(this.rangeChoice);
    } else if (newMode == GameUtil.friendNameMode) {
      
      this.inputField.setLabel("好友呢称（注意大小写）:");
      this.inputField.setMaxSize(12);
      append(this.inputField);
    } else if (newMode == GameUtil.subtitleSpeedMode) {
      
      this.inputField.setLabel("字幕速度（1到100）:");
      this.inputField.setMaxSize(10);
      this.inputField.setString(String.valueOf(GameUtil.subtitleSpeed));
      append(this.inputField);
    } else if (newMode == GameUtil.shortcutMode) {
      
      this.inputField.setLabel("设置快捷键（1和3）,0表示取消:");
      // One character allows a single digit; commandAction acts only on 1, 3 and 0.
      this.inputField.setMaxSize(1);
      this.inputField.setString("0");
      append(this.inputField);
    }
  }

  /**
   * Back always pops the screen; otherwise the mode chooses the branch first and the command
   * second, and a NumberFormatException from any parseInt becomes an alert.
   */
  public void commandAction(Command c, Displayable s)
  {
    try {
    if (c == backCommand) {
      Kindom.popScreen();
      return;
    }
    
    if (9000 == this.mode) {
      Kindom.switchScreen(Kindom.splashScreen);
    }
    else if ((this.mode == -1) || (this.mode == GameUtil.noCommandMode) || (this.mode == GameUtil.giveGoldMode) || (this.mode == GameUtil.giveItemMode) || (this.mode == GameUtil.friendNameMode))
    {
      // In these modes OK confirms an earlier choice, send forwards the raw text tagged with the
      // mode, and any other command is taken as a choice whose label is shown with OK for
      // confirmation.
      if (c == okCommand) {
        // Request layout: [range, 1, id0, id1, nameLength, name...]
        short colonIndex = (short) messageText.indexOf(58);
        messageText = messageText.substring(0, colonIndex);
        char nameLength = (char) messageText.length();
        for (int i = nameLength - 1; i >= 0; i--) {
          GameScreen.cmdBuffer[(i + 5)] = messageText.charAt(i);
        }
        GameScreen.cmdBuffer[0] = (char) GameUtil.reqInteract;
        GameScreen.cmdBuffer[1] = 1;
        // Only the first two chars from intToChars are sent as the target id.
        char[] targetIdChars = GameUtil.intToChars(GameScreen.lastTargetId);
        GameScreen.cmdBuffer[2] = targetIdChars[0];
        GameScreen.cmdBuffer[3] = targetIdChars[1];
        GameScreen.cmdBuffer[4] = nameLength;
        ServerConnector.queueRequest(GameScreen.cmdBuffer, (short)(5 + nameLength));
        // The long-delay timer starts after the request is queued, and the form is left right
        // away.
        Kindom.startTimer(Kindom.longDelay);
        Kindom.popScreen();
      } else if (c == sendCommand) {
        this.inputField.getChars(GameCanvas.wrappedText);
        GameCanvas.sendBytes(GameCanvas.wrappedText, (short)this.inputField.size(), this.mode);
      } else {
        clearForm();
        addCommand(okCommand);
        messageText = c.getLabel();
        append(messageText);
      }
    }
    
    else if (this.mode == GameUtil.sellItemMode) {
      // Here the pressed command is not checked, so any command except back parses the count into
      // tradeAmount and sends it with the trade item.
      GameScreen.tradeAmount = Integer.parseInt(this.inputField.getString());
      GameCanvas.sendCommand((char)GameUtil.sellItemMode, GameScreen.tradeItem);
    }
    else if (c == sendCommand) {
      int action;
      if (this.mode == GameUtil.subtitleSpeedMode) {
        GameUtil.subtitleSpeed = (short)Integer.parseInt(this.inputField.getString());
        // Values above 100 become 100, negatives become 3, and 0 is kept as entered.
        if (GameUtil.subtitleSpeed > 100) GameUtil.subtitleSpeed = 100;
        if (GameUtil.subtitleSpeed < 0) GameUtil.subtitleSpeed = 3;
        Kindom.clearScreenStack();
        GameUtil.saveSettings();
      }
      else if (this.mode == GameUtil.shortcutMode) {
        // The skill being bound is read from GameCanvas.argValue; any key other than 0, 1 or 3
        // changes nothing, but settings are still saved.
        short shortcutKey = (short)Integer.parseInt(this.inputField.getString());
        if (shortcutKey == 1) {
          GameScreen.key1Skill = (short)GameCanvas.argValue;
        }
        else if (shortcutKey == 3) {
          GameScreen.key3Skill = (short)GameCanvas.argValue;
        }
        else if (shortcutKey == 0) {
          // Clearing checks key1Skill first, so if both shortcuts hold the selected flag, only
          // the target is cleared.
          if (GameScreen.key1Skill == GameCanvas.argValue)
            GameScreen.key1Skill = 0;
          else if (GameScreen.key3Skill == GameCanvas.argValue) {
            GameScreen.key3Skill = 0;
          }
        }
        GameUtil.saveSettings();
        Kindom.clearScreenStack();
      } else {
        action = 4;
        // The size is taken before getChars; the quiz format later replaces it with the final
        // write position.
        short length = (short)this.inputField.size();
        this.inputField.getChars(GameCanvas.wrappedText);
        if (this.mode == GameUtil.reqInteract) {
          // Indices 0 to 6 map to actions 4, 8, 32, 16, 33, 34 and 35; if nothing matches, the
          // default of 4 stays.
          int range = this.rangeChoice.getSelectedIndex();
          if (0 == range) {
            action = 4;
          } else if (1 == range) {
            action = 8;
          } else if (2 == range) {
            action = 32;
          } else if (3 == range) {
            action = 16;
          } else if (4 == range) {
            action = 33;
          } else if (5 == range) {
            action = 34;
          } else if (6 == range)
            action = 35;
        }
        else if (this.mode == 0)
        {
          if (GameScreen.messageStyle == 11) {
            // Quiz format: #:<question>#:<answer 0/1>#:<price>
            short questionLength = (short)this.inputField.size();
            // Moves the question two chars to the right to make room for the leading marker, so
            // wrappedText must hold the question, the price and 7 marker chars; question "abc",
            // answer index 1 and price "20" give "#:abc#:1#:20", length 12.
            System.arraycopy(GameCanvas.wrappedText, 0, GameCanvas.wrappedText, 2, questionLength);
            GameCanvas.wrappedText[0] = '#';
            GameCanvas.wrappedText[1] = ':';
            short pos = (short)(questionLength + 2);
            GameCanvas.wrappedText[pos] = '#';
            pos = (short)(pos + 1);
            GameCanvas.wrappedText[pos] = ':';
            pos = (short)(pos + 1);
            if (0 == this.answerChoice.getSelectedIndex())
              GameCanvas.wrappedText[pos] = '0';
            else {
              GameCanvas.wrappedText[pos] = '1';
            }
            pos = (short)(pos + 1);
            GameCanvas.wrappedText[pos] = '#';
            pos = (short)(pos + 1);
            GameCanvas.wrappedText[pos] = ':';
            pos = (short)(pos + 1);
            String priceText = this.priceField.getString();
            short priceLen = (short)priceText.length();
            for (short k = 0; k < priceLen; k = (short)(k + 1)) {
              GameCanvas.wrappedText[pos] = priceText.charAt(k);
              pos = (short)(pos + 1);
            }
            length = pos;
          }
          // Messages in both formats are sent with action 0.
          action = 0;
        }
        GameCanvas.sendBytes(GameCanvas.wrappedText, length, (short)action);
      }
    }
    } catch (NumberFormatException e) {
      // An empty or non-numeric count, amount, speed or key: an alert asks for a number, then
      // the form shows again.
      Kindom.display.setCurrent(new Alert(null, "请填写数字", null, AlertType.ERROR), this);
    }
  }

  /**
   * Deletes items from the last index down so the indices still left stay valid. It then removes
   * the ten extra commands, OK and send, and re-adds back so that back is the only command left.
   * Each stage has its own try, so a failure in one does not skip the rest. Finally it asks for
   * garbage collection.
   */
  public void clearForm() {
    try {
      for (int i = size() - 1; i >= 0; i--) {
        delete(i);
      }
    } catch (Exception e) {
      System.out.println("111:");
      e.printStackTrace();
    }
    try
    {
      if (null != extraCommands) {
        for (int i = 0; i < 10; i++)
          removeCommand(extraCommands[i]);
      }
    } catch (Exception e) {
      System.out.println("222:");
      e.printStackTrace();
    }
    try
    {
      removeCommand(okCommand);
      removeCommand(sendCommand);
      removeCommand(backCommand);
      addCommand(backCommand);
    } catch (Exception e) {
      System.out.println("333:");
      e.printStackTrace();
    }
    System.gc();
  }
}
