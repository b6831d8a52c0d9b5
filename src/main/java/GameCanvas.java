import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏的所有界面处理
 */
public class GameCanvas extends FullCanvas implements Runnable {

    protected boolean keyHeld = false;
    protected short lastAction;

    /**
     * 是否正在绘制.
     */
    private boolean painting = false;

    private Kindom midlet = null;

    /**
     * 用于不同模式下切换.
     */
    protected static short stateMain = 0, stateDialog = 1, stateMessage = 2, stateInput = 3, stateTitle = 4, stateLoad = 5;

    /**
     * 游戏的主视图的选项.
     */
    protected static short MENU_ROOT = 0, MENU_SETTINGS = 1, MENU_LIST = 2, MENU_HELP = 3, MENU_ITEMS = 4, MENU_BAG = 5, MENU_TEXT = 6, MENU_TARGET = 7;

    /**
     * 子菜单
     */
    protected static short SUB_NONE = 0, SUB_ONE = 1, SUB_TWO = 2, SUB_THREE = 3, SUB_FOUR = 4, SUB_FIVE = 5, SUB_SIX = 6;

    /**
     * 当前状态, 当前菜单, 预备要进入的菜单, 屏幕的宽和高, 字体高度和每屏行数.
     */
    protected static short currentState, currentMenu, pendingMenu, screenWidth, screenHeight, lineHeight, visibleLines;

    /**
     * 列表的选中行、坐标和翻页.
     */
    private static short selectedRow = 0, textX, titleY, textY, textWidth, visibleRows, pageOffset, selectedIndex;

    protected static int argValue, dialogKey, actionKey;

    protected static char[] inputChars = new char[200];

    /**
     * 接收句子长度
     */
    private static short maxChars = 350, wrapWidth;

    /**
     * 断句之后的文字
     */
    protected static char[] wrappedText;

    private static String pendingText;

    /**
     * 断句之后的长度, 行数, 平移行数, 消息框的坐标和大小.
     */
    private static short wrappedLength, lineCount, scrollOffset, borderX, contentY, contentWidth, contentHeight, maxLines, maxScroll;

    private static short[] historyStates, historyParams;

    protected static short historyDepth;

    /**
     * 当前显示的列表.
     */
    private static StringBuffer currentText = null,
            rootBuffer = new StringBuffer("\u0000\u0000\u0004\u0009\u00000\u0004进入游戏\u0009\u00001\u0004游戏帮助\u0009\u00002\u0004游戏介绍\u0009\u00003\u0004退出游戏"),
            settingsBuffer = new StringBuffer("\u0001\u0000\u000f\u0009\u00000\u0004人物状态\u0009\u00001\u0002发言\u0009\u00002\u0004声音开关\u0009\u00003\u0004刷新状态\u0009\u00004\u0004系统设置\u0009\u00005\u0002信件\u0009\u00006\u0004玩家列表\u0009\u00007\u0004对话消息\u0009\u00008\u0004游戏帮助\u0009\u00009\u0004游戏公告\u0009\u0000b\u0002查询\u0009\u0000c\u0003商店一\u0009\u0000d\u0003商店二\u0009\u0000e\u0003商店三\u0009\u0000a\u0004退出游戏"),
            helpBuffer = new StringBuffer("\u0003\u0000\u0008\u0009\u00000\u00051键：攻击\u0009\u00001\u00053键：采集\u0009\u00002\u00085键：菜单/对话\u0009\u00003\u00057键：加血\u0009\u00004\u00089键：切换状态栏\u0009\u00005\u0007*键：好友列表\u0009\u00006\u00050键：发言\u0009\u00007\u0007#键：聊天信息"),
            itemsBuffer = new StringBuffer("\u0004\u0000\u0006\u0009\u00000\u0004人物属性\u0009\u00001\u0002装备\u0009\u00002\u0002物品\u0009\u00003\u0002技能\u0009\u00004\u0004好友申请\u0009\u00005\u0002任务"),
            emptyBuffer = new StringBuffer("");

    protected static StringBuffer textBuffer = new StringBuffer(100);

    private static StringBuffer menuBuffer = new StringBuffer(100), textPayload;

    private static short columnCount, defaultTextY;

    private static char[] senderName = new char[21];

    protected static boolean textMode = false;

    protected static Image[] spriteImages = null;

    protected static Cell[][] spriteFrames = null;

    protected static short SPRITE_FIRST = 0, SPRITE_SECOND = 1, SPRITE_THIRD = 2, effectSlots = 4;

    protected static GameScreen[] effects = new GameScreen[effectSlots];

    protected static short[] effectTypes = new short[effectSlots],
            effectX = new short[effectSlots],
            effectY = new short[effectSlots],
            effectFrame = new short[effectSlots],
            effectTicks = new short[effectSlots],
            effectSize = new short[effectSlots],
            effectColor = new short[effectSlots],
            effectValue = new short[effectSlots];

    public static short EFFECT_NONE = 0,
            EFFECT_LEFT = 1,
            EFFECT_RIGHT = 2,
            EFFECT_SPRITE = 3,
            EFFECT_TIMED = 4,
            EFFECT_SHAKE = 5,
            EFFECT_ROTATE = 6,
            EFFECT_WAVE = 7,
            EFFECT_WHITE = 8,
            EFFECT_FLOAT = 9,
            EFFECT_FLASH = 10,
            EFFECT_TINT = 11,
            EFFECT_GLOW = 12,
            EFFECT_BURST = 13,
            EFFECT_HIT = 14,
            EFFECT_SPIN = 23,
            EFFECT_PULSE = 24,
            EFFECT_SWAY = 25,
            EFFECT_SHAKE_ALT = 26,
            EFFECT_DROP = 27,
            EFFECT_FADE_OUT = 28;

    protected static char[] argChars = new char[2];
    protected static long lastTickTime = -1L;
    protected static char[] titleTextPrivate = {'\u79c1', '\u804a'};
    protected static char[] titleTextPublic = {'\u516c', '\u804a'};
    protected static short TITLE_MODE_ON = 1, TITLE_MODE_OFF = 0;
    protected static short currentTitleMode = TITLE_MODE_ON;
    protected static boolean showCursor = false;
    protected static long lastKeyTime = 0L;
    protected static boolean chatSelected = false;
    protected static boolean spareFlag = false;
    protected static boolean newPlayer = false;
    protected static Image okImage = null;
    protected static Image cancelImage = null;
    protected static Image moreImage = null;
    protected static boolean hasMore = false;
    protected static Image frameImage = null;
    protected static Cell[] frameCorners = null;
    protected static short borderInset = 0;
    protected static short borderInsetY = 0;
    protected static char[] scratchChars = new char[300];

    protected GameCanvas(Kindom midlet) {
        try {
            this.midlet = midlet;
            lastAction = GameUtil.ACTION_NONE;
            defaultTextY = 9;

            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();

            // 计算字体显示
            lineHeight = (short) (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 3);

            columnCount = (short) ((screenWidth / 15) + 1);

            // 显示多少行
            visibleLines = (short) ((screenHeight - okImage.getHeight()) / lineHeight);

            textX = 8;
            textY = titleY;

            // 可视范围
            textWidth = (short) (screenWidth - (textX * 2));
            visibleRows = visibleLines;

            wrapWidth = (short) ((screenWidth) - 30);
            borderX = 8;

            contentY = (short) (lineHeight + 10);
            scrollOffset = 0;
            lineCount = 0;
            maxLines = 4;
            contentWidth = (short) ((screenWidth) - (borderX * 2));

            wrappedText = new char[maxChars + 1];

            historyStates = new short[10];
            historyParams = new short[10];

            historyDepth = 0;

            currentState = stateMain;
            currentMenu = -1;

            for (short i = 0; i < effectSlots; i++) {
                effectTypes[i] = -1;
            }
        } catch (Exception e) {
        }
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(Kindom.frameDelay);
                if (GameUtil.STATE_EXIT == Kindom.state) {
                    break;
                } else if (Kindom.state == GameUtil.stateMap || Kindom.state == GameUtil.STATE_VIEW || Kindom.state == GameUtil.stateMap || Kindom.state == GameUtil.STATE_LOADING) {
                    repaint();
                } else if (Kindom.state == GameUtil.STATE_IDLE) {
                    currentState = stateTitle;
                    Thread.sleep(300);
                    repaint();
                }
            } catch (Exception e) {
                System.out.println("");
                e.printStackTrace();
            }
        }
    }

    public void paint(Graphics g) {
        try {
            if (true == keyHeld && currentState == stateMain) {
                GameScreen.handleAction(GameScreen.actors[0], lastAction);
            }
            GameScreen.updateAllActors();
            painting = true;
            GameScreen.setGraphics(g);
            if (currentState == stateMain) {
                GameScreen.drawFrame();
                updateEffects();
            } else if (currentState == stateLoad) {
                GameScreen.drawBackground();
                if (null != GameScreen.mapImage) {
                    short imgX = (short) ((GameUtil.screenWidth - GameScreen.mapImage.getWidth()) / 2);
                    short imgY = (short) ((GameUtil.screenHeight - GameScreen.mapImage.getHeight()) / 2);
                    g.drawImage(GameScreen.mapImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
                    if ('\0' != GameScreen.lastKey) {
                        g.drawImage(GameScreen.skillImages[GameScreen.lastKey - 1], (short) (imgX + 5), (short) (imgY + 30), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (currentState == stateDialog || currentState == stateInput) {
                short titleOffset = 0;
                hasMore = false;
                g.setColor(255, 253, 189);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // 上边框
                short topX = borderInset;
                int topY = 0;
                g.setColor(145, 85, 0);
                g.drawLine(topX, topY, screenWidth - borderInset, topY);
                g.setColor(255, 253, 189);
                g.drawLine(topX, topY + 1, screenWidth - borderInset, topY + 1);
                g.setColor(255, 140, 0);
                g.drawLine(topX, topY + 2, screenWidth - borderInset, topY + 2);
                g.setColor(188, 66, 0);
                g.drawLine(topX, topY + 3, screenWidth - borderInset, topY + 3);
                g.setColor(255, 186, 102);
                g.drawLine(topX, topY + 4, screenWidth - borderInset, topY + 4);
                g.setColor(188, 66, 0);
                g.drawLine(topX, topY + 5, screenWidth - borderInset, topY + 5);
                g.setColor(205, 201, 0);
                g.drawLine(topX, topY + 6, screenWidth - borderInset, topY + 6);

                // 下边框
                short bottomX = borderInset;
                int bottomY = screenHeight - 1;
                g.setColor(145, 85, 0);
                g.drawLine(bottomX, bottomY, screenWidth - borderInset, bottomY);
                g.setColor(255, 253, 189);
                g.drawLine(bottomX, bottomY - 1, screenWidth - borderInset, bottomY - 1);
                g.setColor(255, 140, 0);
                g.drawLine(bottomX, bottomY - 2, screenWidth - borderInset, bottomY - 2);
                g.setColor(188, 66, 0);
                g.drawLine(bottomX, bottomY - 3, screenWidth - borderInset, bottomY - 3);
                g.setColor(255, 186, 102);
                g.drawLine(bottomX, bottomY - 4, screenWidth - borderInset, bottomY - 4);
                g.setColor(188, 66, 0);
                g.drawLine(bottomX, bottomY - 5, screenWidth - borderInset, bottomY - 5);
                g.setColor(205, 201, 0);
                g.drawLine(bottomX, bottomY - 6, screenWidth - borderInset, bottomY - 6);

                // 左边框
                int leftX = 0;
                short leftY = borderInsetY;
                g.setColor(145, 85, 0);
                g.drawLine(leftX, leftY, leftX, screenHeight - borderInsetY);
                g.setColor(255, 253, 189);
                g.drawLine(leftX + 1, leftY, leftX + 1, screenHeight - borderInsetY);
                g.setColor(255, 140, 0);
                g.drawLine(leftX + 2, leftY, leftX + 2, screenHeight - borderInsetY);
                g.setColor(188, 66, 0);
                g.drawLine(leftX + 3, leftY, leftX + 3, screenHeight - borderInsetY);
                g.setColor(255, 186, 102);
                g.drawLine(leftX + 4, leftY, leftX + 4, screenHeight - borderInsetY);
                g.setColor(188, 66, 0);
                g.drawLine(leftX + 5, leftY, leftX + 5, screenHeight - borderInsetY);
                g.setColor(205, 201, 0);
                g.drawLine(leftX + 6, leftY, leftX + 6, screenHeight - borderInsetY);

                // 右边框
                int rightX = screenWidth - 1;
                short rightY = borderInsetY;
                g.setColor(145, 85, 0);
                g.drawLine(rightX, rightY, rightX, screenHeight - borderInsetY);
                g.setColor(255, 253, 189);
                g.drawLine(rightX - 1, rightY, rightX - 1, screenHeight - borderInsetY);
                g.setColor(255, 140, 0);
                g.drawLine(rightX - 2, rightY, rightX - 2, screenHeight - borderInsetY);
                g.setColor(188, 66, 0);
                g.drawLine(rightX - 3, rightY, rightX - 3, screenHeight - borderInsetY);
                g.setColor(255, 186, 102);
                g.drawLine(rightX - 4, rightY, rightX - 4, screenHeight - borderInsetY);
                g.setColor(188, 66, 0);
                g.drawLine(rightX - 5, rightY, rightX - 5, screenHeight - borderInsetY);
                g.setColor(205, 201, 0);
                g.drawLine(rightX - 6, rightY, rightX - 6, screenHeight - borderInsetY);

                //左上
                GameScreen.drawImageWithBox(frameImage, frameCorners[0], (short) 0, (short) 0);

                //右上
                GameScreen.drawImageWithBox(frameImage, frameCorners[1], (short) (screenWidth - borderInset), (short) 0);

                //左下
                GameScreen.drawImageWithBox(frameImage, frameCorners[2], (short) 0, (short) (screenHeight - borderInsetY));

                //右下
                GameScreen.drawImageWithBox(frameImage, frameCorners[3], (short) (screenWidth - borderInset), (short) (screenHeight - borderInsetY));

                if (currentMenu == MENU_TEXT) {
                    // 标题
                    g.setColor(71, 90, 118);
                    g.fillRect(0, 0, screenWidth, lineHeight);

                    g.setColor(181, 181, 255);
                    g.drawString("<", 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(">", (short) (screenWidth - GameScreen.font.charWidth('>')), 0, Graphics.TOP | Graphics.LEFT);

                    if (currentTitleMode == TITLE_MODE_ON) {
                        g.setColor(181, 181, 255);
                        int rectWidth = GameScreen.font.charsWidth(titleTextPrivate, 0, titleTextPrivate.length) + 4;
                        short rectX = (short) ((screenWidth - GameScreen.font.charsWidth(titleTextPrivate, 0, titleTextPrivate.length)) / 2);
                        g.fillRoundRect(rectX - 2, titleY - 1, rectWidth, lineHeight + 4, 5, 5);

                        g.setColor(71, 90, 118);
                        g.drawChars(titleTextPrivate, 0, (short) titleTextPrivate.length, rectX, titleY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(181, 181, 255);
                        int rectWidth = GameScreen.font.charsWidth(titleTextPublic, 0, titleTextPrivate.length) + 4;
                        short rectX = (short) ((screenWidth - GameScreen.font.charsWidth(titleTextPublic, 0, titleTextPublic.length)) / 2);
                        g.fillRoundRect(rectX - 2, titleY - 1, rectWidth, lineHeight + 4, 5, 5);

                        g.setColor(71, 90, 118);
                        g.drawChars(titleTextPublic, 0, (short) titleTextPublic.length, rectX, titleY, Graphics.TOP | Graphics.LEFT);
                    }

                    titleOffset = lineHeight;
                }

                // 选中行
                g.setColor(255, 215, 238);
                g.fillRect(textX + 1, selectedRow * lineHeight + textY - 1 + titleOffset, textWidth, lineHeight);

                g.setColor(0, 0, 0);
                // 每一行的文字
                if (currentText.length() > 0) {
                    int countPos = 2;

                    // 总行数
                    short totalRows = (short) currentText.charAt(countPos);
                    short readPos = (short) (countPos + 1);

                    // 跳过翻页之前的行: 颜色, 编号两位, (聊天多两位), 长度, 文字
                    for (short y = 0; y < pageOffset; y++) {
                        short lengthPos = (short) (readPos + 3);
                        if (MENU_TEXT == currentMenu) {
                            lengthPos = (short) (lengthPos + 2);
                        }
                        readPos = (short) (lengthPos + 1 + currentText.charAt(lengthPos));
                    }

                    short partsCount = (short) (totalRows - pageOffset);

                    if (partsCount > visibleRows) {
                        partsCount = visibleRows;
                        hasMore = true;
                    }
                    if (currentMenu == MENU_TEXT && partsCount == visibleRows) {
                        partsCount--;
                    }

                    // 逐行显示
                    for (short i = 0; i < partsCount; i++) {
                        short rowColor = (short) currentText.charAt(readPos);
                        short lengthPos = (short) (readPos + 3);
                        if (MENU_TEXT == currentMenu) {
                            lengthPos = (short) (lengthPos + 2);
                        }
                        short rowLength = (short) currentText.charAt(lengthPos);
                        readPos = (short) (lengthPos + 1);

                        boolean clipped = false;
                        short textLength = rowLength;

                        // 加载这一行的文字, 超出宽度的部分不显示
                        for (short j = 0; j < rowLength; j++) {
                            GameScreen.cmdBuffer[j] = currentText.charAt(readPos);
                            readPos++;
                            if (GameScreen.font.charsWidth(GameScreen.cmdBuffer, 0, j) > textWidth && !clipped) {
                                textLength = (short) (j - 1);
                                clipped = true;
                            }
                        }

                        g.setColor(GameUtil.colorTable[rowColor]);
                        g.drawChars(GameScreen.cmdBuffer, 0, textLength, textX, textY + (i * lineHeight) + titleOffset, Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.drawImage(okImage, textX, (short) (screenHeight - okImage.getHeight()), Graphics.TOP | Graphics.LEFT);

                if (Kindom.state > GameUtil.STATE_IDLE) {
                    g.drawImage(cancelImage, (short) (screenWidth - (textX + cancelImage.getWidth()) - 1), (short) (screenHeight - okImage.getHeight()), Graphics.TOP | Graphics.LEFT);
                    if (hasMore) {
                        g.drawImage(moreImage, (short) ((textWidth - moreImage.getWidth()) / 2), (short) (screenHeight - okImage.getHeight()), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (currentState == stateMessage) {
                int textIndent = 0;
                hasMore = false;
                g.setColor(255, 253, 189);

                // 衬底.
                g.fillRect(borderX, contentY - borderInsetY, contentWidth, contentHeight + borderInsetY + okImage.getHeight() + 5);

                // 上边框
                int lineX = borderX + borderInsetY;
                int lineY = contentY - borderInsetY;
                g.setColor(145, 85, 0);
                g.drawLine(lineX, lineY, borderX + contentWidth - borderInset, lineY);
                g.setColor(255, 253, 189);
                g.drawLine(lineX, lineY + 1, borderX + contentWidth - borderInset, lineY + 1);
                g.setColor(255, 140, 0);
                g.drawLine(lineX, lineY + 2, borderX + contentWidth - borderInset, lineY + 2);
                g.setColor(188, 66, 0);
                g.drawLine(lineX, lineY + 3, borderX + contentWidth - borderInset, lineY + 3);
                g.setColor(255, 186, 102);
                g.drawLine(lineX, lineY + 4, borderX + contentWidth - borderInset, lineY + 4);
                g.setColor(188, 66, 0);
                g.drawLine(lineX, lineY + 5, borderX + contentWidth - borderInset, lineY + 5);
                g.setColor(205, 201, 0);
                g.drawLine(lineX, lineY + 6, borderX + contentWidth - borderInset, lineY + 6);

                // 下边框
                lineX = borderX + borderInsetY;
                lineY = contentY + contentHeight + okImage.getHeight() + 5;
                g.setColor(145, 85, 0);
                g.drawLine(lineX, lineY, borderX + contentWidth - borderInsetY, lineY);
                g.setColor(255, 253, 189);
                g.drawLine(lineX, lineY - 1, borderX + contentWidth - borderInsetY, lineY - 1);
                g.setColor(255, 140, 0);
                g.drawLine(lineX, lineY - 2, borderX + contentWidth - borderInsetY, lineY - 2);
                g.setColor(188, 66, 0);
                g.drawLine(lineX, lineY - 3, borderX + contentWidth - borderInsetY, lineY - 3);
                g.setColor(255, 186, 102);
                g.drawLine(lineX, lineY - 4, borderX + contentWidth - borderInsetY, lineY - 4);
                g.setColor(188, 66, 0);
                g.drawLine(lineX, lineY - 5, borderX + contentWidth - borderInsetY, lineY - 5);
                g.setColor(205, 201, 0);
                g.drawLine(lineX, lineY - 6, borderX + contentWidth - borderInsetY, lineY - 6);

                // 左边框
                lineX = borderX;
                lineY = contentY;
                g.setColor(145, 85, 0);
                g.drawLine(lineX, lineY, lineX, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(255, 253, 189);
                g.drawLine(lineX + 1, lineY, lineX + 1, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(255, 140, 0);
                g.drawLine(lineX + 2, lineY, lineX + 2, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(188, 66, 0);
                g.drawLine(lineX + 3, lineY, lineX + 3, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(255, 186, 102);
                g.drawLine(lineX + 4, lineY, lineX + 4, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(188, 66, 0);
                g.drawLine(lineX + 5, lineY, lineX + 5, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(205, 201, 0);
                g.drawLine(lineX + 6, lineY, lineX + 6, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);

                // 右边框
                lineX = borderX + contentWidth;
                lineY = contentY;
                g.setColor(145, 85, 0);
                g.drawLine(lineX, lineY, lineX, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(255, 253, 189);
                g.drawLine(lineX - 1, lineY, lineX - 1, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(255, 140, 0);
                g.drawLine(lineX - 2, lineY, lineX - 2, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(188, 66, 0);
                g.drawLine(lineX - 3, lineY, lineX - 3, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(255, 186, 102);
                g.drawLine(lineX - 4, lineY, lineX - 4, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(188, 66, 0);
                g.drawLine(lineX - 5, lineY, lineX - 5, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);
                g.setColor(205, 201, 0);
                g.drawLine(lineX - 6, lineY, lineX - 6, lineY + contentHeight - borderInsetY + okImage.getHeight() + 5);

                // 左上
                GameScreen.drawImageWithBox(frameImage, frameCorners[0], borderX, (short) (contentY - borderInsetY));

                // 右上
                GameScreen.drawImageWithBox(frameImage, frameCorners[1], (short) (borderX + contentWidth - borderInset), (short) (contentY - borderInsetY));

                // 左下
                GameScreen.drawImageWithBox(frameImage, frameCorners[2], borderX, (short) (contentY + contentHeight - borderInsetY + okImage.getHeight() + 7));

                // 右下
                GameScreen.drawImageWithBox(frameImage, frameCorners[3], (short) (borderX + contentWidth - borderInset), (short) (contentY + contentHeight - borderInsetY + okImage.getHeight() + 7));

                if (showCursor) {
                    textIndent = GameScreen.imgWidth + 3;
                    GameScreen.drawImageAt(GameScreen.imgLoad2, (short) 5, (short) 5);
                }

                g.setColor(255, 0, 0);

                if (wrappedLength > 0) {
                    g.setColor(0, 0, 0);

                    boolean end = false;

                    // 行开始位置, 已显示行数, 已扫描行数
                    short rowStart = 0, k = 0, j = 0;

                    while (end == false) {
                        short i = rowStart;
                        while (true) {
                            if (k >= lineCount) {
                                end = true;
                                hasMore = true;
                                break;
                            }
                            if (i > wrappedLength) {
                                g.drawChars(wrappedText, rowStart, i - rowStart, (2 * borderX) + textIndent, contentY + (k * lineHeight), Graphics.TOP | Graphics.LEFT);
                                end = true;
                                break;
                            }
                            if (i >= maxChars) {
                                g.drawChars(wrappedText, rowStart, i - rowStart, (2 * borderX) + textIndent, contentY + (k * lineHeight), Graphics.TOP | Graphics.LEFT);
                                end = true;
                                break;
                            }
                            if ((wrappedText[i] != '\n') && (wrappedText[i] != ' ')) {
                                i++;
                                continue;
                            }
                            // 可视范围
                            if (j >= scrollOffset) {
                                g.drawChars(wrappedText, rowStart, i - rowStart, (2 * borderX) + textIndent, contentY + (k * lineHeight), Graphics.TOP | Graphics.LEFT);
                                k++;
                            }
                            j++;

                            // 下一行开始.
                            rowStart = (short) (i + 1);
                            break;
                        }
                    }
                }
                if (Kindom.previousState != GameUtil.STATE_LOADING) {
                    g.drawImage(okImage, borderX, (short) (contentY + contentHeight + 5), Graphics.TOP | Graphics.LEFT);

                    g.drawImage(cancelImage, (short) (screenWidth - (borderX + cancelImage.getWidth()) + 1), (short) (contentY + contentHeight + 5), Graphics.TOP | Graphics.LEFT);
                    if (hasMore) {
                        g.drawImage(moreImage, (short) ((contentWidth - moreImage.getWidth()) / 2), (short) (contentY + contentHeight + 5), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (currentState == stateTitle) {
                GameScreen.drawTitleScreen();
            }
            painting = false;
        } catch (Exception e) {
            System.out.println("");
            e.printStackTrace();
            painting = false;
        }
    }

    public void keyReleased(int keyCode) {
        keyHeld = false;
    }

    public void keyPressed(int keyCode) {
        if (!Kindom.isTimerExpired()) {
            return;
        }
        keyHeld = true;
        short action = (short) getGameAction(keyCode);

        lastAction = action;
        if (GameUtil.keyInteract == action) {
            keyHeld = false;
        }

        switch (keyCode) {
            case 48:
                action = GameUtil.key0;
                break;
            case 49:
                action = GameUtil.key1;
                break;
            case 51:
                action = GameUtil.key3;
                break;
            case 55:
                action = GameUtil.key7;
                break;
            case 57:
                action = GameUtil.key9;
                break;
            case (0 - 6):
                action = GameUtil.keyInteract;
                break;
            case (0 - 7):
                action = GameUtil.key3;
                break;
            case 53:
                action = GameUtil.keyInteract;
                break;
            case 35:
                action = GameUtil.keyHash;
                break;
            case 42:
                action = GameUtil.keyStar;
                break;

        }

        if (currentState == stateMain) {
            if (action == GameUtil.key3 && true == GameScreen.isBusy()) {
                GameScreen.clearBusy();
                GameScreen.commandPending = false;
            } else {
                GameScreen.handleAction(GameScreen.actors[0], action);
            }
        } else if (currentState == stateDialog || currentState == stateInput) {
            if (action == GameUtil.keyDown) {
                nextRow();
            } else if (action == GameUtil.keyUp) {
                prevRow();
            } else if (action == GameUtil.keyLeft) {
                toggleTitleModeAlt();
            } else if (action == GameUtil.keyRight) {
                toggleTitleMode();
            } else if ((action == GameUtil.key1)
                    || (action == GameUtil.keyInteract)) {
                selectRow();
            } else if (action == GameUtil.key3) {
                if (Kindom.state > GameUtil.STATE_IDLE) {
                    backOne();
                }
            } else if (action == GameUtil.key0) {
                GameScreen.handleAction(GameScreen.actors[0], action);
            } else if (action == GameUtil.keyHash) {
                // 切换私聊/公聊
                if (currentMenu == MENU_TEXT) {
                    toggleTitleModeCore();
                }
            } else if (action == GameUtil.keyStar) {
                GameScreen.handleAction(GameScreen.actors[0], action);
            }
        } else if (currentState == stateMessage) {
            if (action == GameUtil.keyDown) {
                scrollDown();
            } else if (action == GameUtil.keyUp) {
                scrollUp();
            } else if (action == GameUtil.key3) {
                showCursor = false;
                backOne();
            } else if (action == GameUtil.key1 || action == GameUtil.keyInteract) {
                showCursor = false;
                confirmRow();
            } else if (action == GameUtil.key0) {
                GameScreen.handleAction(GameScreen.actors[0], action);
            } else if (action == GameUtil.KEY_EXTRA) {
                GameScreen.handleAction(GameScreen.actors[0], action);
            } else if (action == GameUtil.keyStar
                    && currentMenu == GameUtil.CMD_QUERY_PLAYER) {
                GameScreen.handleAction(GameScreen.actors[0], action);
            }

        } else if (currentState == stateLoad) {
            lastKeyTime = System.currentTimeMillis();
            GameScreen.inTransition = true;
            backOne();

            // 离开游戏
            GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_LEAVE;
            GameScreen.cmdBuffer[1] = '\0';
            GameScreen.cmdBuffer[2] = '\0';
            GameScreen.cmdBuffer[3] = '\0';
            GameScreen.cmdBuffer[4] = '\ufffa';
            GameScreen.cmdBuffer[5] = '\ufffa';
            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 6);
        }
    }

    public void showNotify() {
        if (GameUtil.STATE_VIEW != Kindom.state) {

        }

    }

    public void hideNotify() {
        if (GameUtil.stateMap == Kindom.state) {

        }
    }

    /**
     * 存储当前的历史菜单信息
     * @param state
     * @param param
     */
    protected void pushState(short state, short param) {
        if (state != stateMessage) {
            // 超出，丢弃最早的一步
            if (historyDepth >= 4) {
                for (int i = 0; i < 4; i++) {
                    historyStates[i] = historyStates[i + 1];
                    historyParams[i] = historyParams[i + 1];
                }

                historyDepth = 4;
            } else {
                historyDepth++;
            }

            historyStates[historyDepth] = state;
            historyParams[historyDepth] = param;
        }
    }

    protected void openState(short state) {
        setState(state, false);
    }

    protected void setState(short state, boolean fromBack) {
        if (!fromBack) {
            selectedRow = 0;
            selectedIndex = 0;
            pageOffset = 0;
        }

        if (state == GameUtil.CMD_SKILL_TEXT || state == GameUtil.CMD_EQUIP) {
            currentText = GameScreen.statusBuffer;
        } else if (state == GameUtil.CMD_TITLE_TEXT) {
            currentText = GameScreen.tempBuffer;
        } else if (state == GameUtil.CMD_TEXT_LIST_B) {
            currentText = GameScreen.statusBuffer;
        } else if (state == GameUtil.CMD_TEXT_LIST) {
            currentText = textBuffer;
        } else if (state == GameUtil.CMD_SKILL_INFO) {
            currentText = GameScreen.skillBuffer;
        } else if (state == GameUtil.CMD_CANCEL_TEXT) {
            currentText = GameScreen.friendBuffer;
        } else if (state == GameUtil.MENU_OPTIONS) {
            // 设置选项
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append("\u0091\u0000\u0005");

            if (GameUtil.soundOn) {
                textBuffer.append("\u0009\u00000");
                textBuffer.append((char) 4);
                textBuffer.append("关闭声音");
            } else {
                textBuffer.append("\u0009\u00001");
                textBuffer.append((char) 4);
                textBuffer.append("打开声音");
            }

            if ((GameUtil.optionValue & 8) == 8) {
                textBuffer.append("\u0009\u00002");
                textBuffer.append((char) 7);
                textBuffer.append("不允许组队邀请");
            } else {
                textBuffer.append("\u0009\u00003");
                textBuffer.append((char) 6);
                textBuffer.append("允许组队邀请");
            }

            if ((GameUtil.optionValue & 4) == 4) {
                textBuffer.append("\u0009\u00004");
                textBuffer.append((char) 7);
                textBuffer.append("不允许交易请求");
            } else {
                textBuffer.append("\u0009\u00005");
                textBuffer.append((char) 6);
                textBuffer.append("允许交易请求");
            }

            if (true == GameUtil.debugMode) {
                textBuffer.append("\u0009\u00006");
                textBuffer.append((char) 4);
                textBuffer.append("关闭调试");
            } else {
                textBuffer.append("\u0009\u00007");
                textBuffer.append((char) 4);
                textBuffer.append("打开调试");
            }

            textBuffer.append("\u0009\u00008");
            textBuffer.append((char) 8);
            textBuffer.append("设置滚动字幕速度");
            currentText = textBuffer;
        } else if (state == MENU_ROOT) {
            currentText = rootBuffer;
        } else if (state == MENU_SETTINGS) {
            currentText = settingsBuffer;
        } else if (state == MENU_HELP) {
            currentText = helpBuffer;
        } else if (state == MENU_ITEMS) {
            currentText = itemsBuffer;
        } else if (state == MENU_TEXT) {
            currentText = textPayload;
        } else if (state == GameUtil.CMD_TEXT_PUBLIC) {
            currentText = textBuffer;
        }

        visibleRows = (short) (visibleLines - 1);
        textY = defaultTextY;
        short oldState = currentState;
        currentState = stateDialog;
        currentMenu = state;
        if (false == fromBack) {
            if (state != MENU_TEXT || oldState == stateMain) {
                pushState(currentState, currentMenu);
            }
        }
        Kindom.switchScreen(this);
    }

    /**
     * 开始一个新的列表
     * @param menuCode
     */
    protected void startList(short menuCode) {
        textMode = true;

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append((char) menuCode);
        textBuffer.append((char) 0);
        textBuffer.append((char) 0);
    }

    /**
     * 向列表追加一行
     * @param data
     * @param offset
     * @param length
     */
    protected void appendRow(char[] data, short offset, short length, int rowId) {
        textBuffer.setCharAt(2, (char) (textBuffer.charAt(2) + 1));
        textBuffer.append((char) 9);
        char[] dataL = GameUtil.intToChars(rowId);
        textBuffer.append(dataL[0]);
        textBuffer.append(dataL[1]);
        textBuffer.append((char) length);
        for (short i = 0; i < length; i++) {
            textBuffer.append(data[offset + i]);
        }
    }

    protected void openMenu() {
        finishInput(false);
    }

    protected void finishInput(boolean keepState) {
        textMode = false;

        if (textBuffer.charAt(2) > 0) {
            argChars[0] = textBuffer.charAt(3);
            argChars[1] = textBuffer.charAt(4);
            argValue = GameUtil.readInt(argChars, 0);
        }

        selectedRow = 0;
        selectedIndex = 0;
        pageOffset = 0;
        if (keepState) {
            currentState = stateInput;
        } else {
            currentState = stateDialog;
        }

        currentMenu = (short) textBuffer.charAt(0);
        pushState(currentState, currentMenu);
        currentText = textBuffer;
        Kindom.switchScreen(this);
    }

    protected void enterState(short state) {
        // 避免重复点击.
        if (stateInput == currentState && state == currentMenu) {
            return;
        }

        currentState = stateInput;
        currentMenu = state;

        selectedRow = 0;
        selectedIndex = 0;
        pageOffset = 0;

        menuBuffer.delete(0, menuBuffer.length());
        if (currentMenu == GameUtil.CMD_SKILL_TEXT) {
            if (pendingMenu == GameUtil.giveItemMode) {
                menuBuffer.append("\u0098\u0000\u0001\u0009\u00000\u0004赠送物品");
                currentMenu = GameUtil.giveItemMode;
                pendingMenu = -1;
            } else {
                menuBuffer.append("\u0077\u0000\u0005\u0009\u00000\u0002查看\u0009\u00001\u0002丢弃\u0009\u00002\u0002使用\u0009\u00003\u0002放置\u0009\u00004\u0002出售");
            }
        } else if (currentMenu == GameUtil.CMD_EQUIP) {
            menuBuffer.append("\u00be\u0000\u0001\u0009\u00000\u0002购买");
        } else if (currentMenu == GameUtil.CMD_TITLE_TEXT) {
            menuBuffer.append("\u007b\u0000\u0002\u0009\u00000\u0002查看\u0009\u00001\u0002使用");
        } else if (currentMenu == GameUtil.CMD_TEXT_LIST_B) {
            menuBuffer.append("\u0079\u0000\u0002\u0009\u00000\u0002查看\u0009\u00001\u0002踢出");
        } else if (currentMenu == GameUtil.CMD_TEXT_LIST) {
            menuBuffer.append("\u0078\u0000\u0007\u0009\u00000\u0002私聊\u0009\u00001\u0002给钱\u0009\u00002\u0003给物品\u0009\u00006\u0003加好友\u0009\u00008\u0002交谈\u0009\u00009\u0004查看资料\u0009\u0000a\u0002交易");
        } else if (currentMenu == GameUtil.CMD_SKILL_INFO) {
            menuBuffer.append("\u007d\u0000\u0004\u0009\u00000\u0002使用\u0009\u00001\u0004设快捷键\u0009\u00002\u0004取消快捷\u0009\u00003\u0004技能说明");
        } else if (currentMenu == GameUtil.CMD_CANCEL_TEXT) {
            menuBuffer.append("\u007a\u0000\u0005\u0009\u00000\u0002回复\u0009\u00003\u0002删除\u0009\u00004\u0002领取\u0009\u00005\u0002阅读\u0009\u00006\u0003加好友");
        } else if (currentMenu == GameUtil.CMD_CHAT_SHORT) {
            menuBuffer.append("\u006d\u0000\u0000");
        } else if (currentMenu == GameUtil.CMD_TEXT_PUBLIC) {
            menuBuffer.append("\u007e\u0000\u0002\u0009\u00000\u0002同意\u0009\u00001\u0002拒绝");
        }

        currentText = menuBuffer;
        Kindom.switchScreen(this);
    }

    protected void enterLoading() {
        currentState = stateLoad;
        pushState(stateLoad, (short) 0);
        Kindom.switchScreen(this);
    }

    /**
     * 显示多句话
     * @param type
     * @param text
     * @param data
     * @param dataOffset
     * @param dataLen
     */
    protected void showText(short type, String text, char[] data, short dataOffset, short dataLen) {
        boolean keepState = false;

        GameScreen.clearBusy();

        if (null == data) {
            return;
        }

        try {
            lineCount = 0;

            menuBuffer.delete(0, menuBuffer.length());

            boolean breakOut = false;
            if (currentState == stateMessage) {
                keepState = true;
            }

            short maxWidth = contentWidth;
            // 带图标的消息要留出图标宽度
            if (GameUtil.CMD_MAP_DATA_EX == type) {
                maxWidth -= GameScreen.imgWidth;
            }

            if ((GameUtil.CMD_CHAT_SHORT == type)
                    || (GameUtil.CMD_MAP_DATA_EX == type)) {
                short len = GameUtil.indexOfBufferFrom(data, dataOffset, (short) (dataOffset + dataLen), GameUtil.colon);

                if ((len >= 1) && (len <= 20)) {
                    senderName[0] = (char) len;
                    for (short k = 0; k < len; k++) {
                        senderName[k + 1] = data[k];
                    }

                    if (GameScreen.messageStyle == '\u0004') {
                        menuBuffer.delete(0, menuBuffer.length());
                        menuBuffer.append("\u0004\u0000\u0001\u0009\u00000\u0004加为好友");
                        type = SUB_FOUR;
                    }
                }

                short menuCount = 0;

                if ((GameScreen.messageStyle != '\u0002') && (GameScreen.messageStyle != '\u000b')) {
                    if (GameScreen.messageStyle == '\u0006') {
                        type = SUB_THREE;
                        menuBuffer.delete(0, menuBuffer.length());
                        menuBuffer.append("\u0003\u0000\u0002\u0009\u00000\u0002回复\u0009\u00001\u0004加为好友");
                    } else if (GameScreen.messageStyle == '\u0003') {
                        type = SUB_NONE;
                        menuBuffer.delete(0, menuBuffer.length());
                        menuBuffer.append("\u0000\u0000\u0000");
                        short paraPos = GameUtil.indexOfBufferFrom(data, dataOffset, (short) (dataOffset + dataLen), GameUtil.hashBuffer);
                        short paraLen = (short) (paraPos - dataOffset - 1);
                        while (true) {
                            short end = GameUtil.indexOfBufferFrom(data, (short) (paraPos + 1), (short) (dataOffset + dataLen), GameUtil.hashBuffer);
                            if (-1 == end) {
                                menuBuffer.append("\u0009\u00000");
                                menuBuffer.append((char) (dataLen - paraPos + dataOffset - 1));
                                for (short i = (short) (paraPos + 1); i < (dataOffset + dataLen); i++) {
                                    menuBuffer.append(data[i]);
                                }
                                menuBuffer.setCharAt(2, (char) (menuCount + 1));
                                dataLen = paraLen;
                                break;
                            }
                            menuBuffer.append("\u0009\u00000");
                            menuBuffer.append((char) (end - paraPos - 1));
                            for (short i = (short) (paraPos + 1); i < end; i++) {
                                menuBuffer.append(data[i]);
                            }
                            menuCount++;
                            menuBuffer.setCharAt(2, (char) menuCount);
                            paraPos = end;
                        }
                    }
                } else {
                    type = SUB_TWO;
                    menuBuffer.delete(0, menuBuffer.length());
                    menuBuffer.append("\u0002\u0000\u0000");
                }
            }

            pendingText = text;

            wrappedLength = dataLen;

            if (dataLen > 0) {
                scrollOffset = 0;
                for (short k = 0; k < maxChars; k++) {
                    wrappedText[k] = ' ';
                }
                // 已扫描字数, 源位置, 扫描位置, 目标位置
                short k = 0;
                short dataPos = dataOffset,
                        end = dataOffset,
                        pos = 0;

                while (breakOut == false) {
                    short lineWidth = 0;
                    short segLen = 0;
                    while (true) {
                        if (k >= dataLen - 1) {
                            short copyLen = (short) (segLen + 1);
                            for (short i = 0; i < copyLen; i++) {
                                wrappedText[pos + i] = data[dataPos + i];
                            }
                            breakOut = true;
                            lineCount++;
                            break;
                        }
                        if ((data[end + 1] != '\n') && (data[end + 1] != ' ')) {
                            lineWidth += GameScreen.font.charWidth(data[end + 1]);
                            if (lineWidth >= maxWidth) {
                                // 超出宽度，插入换行
                                for (short i = 0; i < segLen; i++) {
                                    wrappedText[pos + i] = data[dataPos + i];
                                }
                                dataPos += segLen;
                                short breakPos = (short) (pos + segLen);
                                wrappedText[breakPos] = '\n';
                                pos = (short) (breakPos + 1);
                                lineCount++;
                                wrappedLength++;
                                break;
                            }
                            end++;
                            segLen++;
                            k++;
                            continue;
                        }
                        short copyLen = (short) (segLen + 1);
                        for (short i = 0; i < copyLen; i++) {
                            wrappedText[pos + i] = data[dataPos + i];
                        }
                        dataPos += copyLen;
                        pos += copyLen;
                        lineCount++;
                        end++;
                        k++;
                        break;
                    }
                }
            }

            maxScroll = lineCount;
            if (lineCount > maxLines) {
                lineCount = maxLines;
            }

            contentHeight = (short) ((lineCount * lineHeight) + 10);

            currentState = stateMessage;
            currentMenu = type;
            if (false == keepState) {
                pushState(stateMessage, currentMenu);
            }

            Kindom.switchScreen(this);
        } catch (Exception e) {
            wrappedLength = 0;
            e.printStackTrace();
        }
    }

    protected void scrollDown() {
        if (scrollOffset >= maxScroll) {
            return;
        }

        scrollOffset++;
    }

    protected void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    protected void resetMenu() {
        historyDepth = 0;
        chatSelected = false;
        currentState = stateMain;
        Kindom.switchScreen(this);
    }

    protected void nextRow() {
        short rows = 0;
        boolean moveRow = false;

        short offsetRows = 0;

        if (currentMenu == MENU_TEXT) {
            offsetRows = -1;
        }

        rows = (short) currentText.charAt(2);
        if (rows <= 0) {
            return;
        }

        if ((selectedRow < (visibleRows - 1 + offsetRows)) && (selectedIndex < (rows - 1))) {
            moveRow = true;
        }

        if (selectedIndex < (rows - 1)) {
            selectedIndex++;

            if (selectedRow == (visibleRows - 1 + offsetRows)) {
                pageOffset++;
            }
        } else {
            pageOffset = 0;
            selectedIndex = 0;
            selectedRow = 0;
        }

        if (moveRow) {
            selectedRow++;
        }
    }

    protected void prevRow() {
        short rows = 0;
        boolean moveRow = false;

        short offsetRows = 0;

        if (currentMenu == MENU_TEXT) {
            offsetRows = -1;
        }

        rows = (short) currentText.charAt(2);
        if (rows <= 0) {
            return;
        }

        if (selectedRow > 0) {
            moveRow = true;
        }

        if (selectedIndex > 0) {
            selectedIndex--;

            if (selectedRow == 0) {
                pageOffset--;
            }
        } else if (rows > (visibleRows + offsetRows)) {
            // 跳到最后一行
            selectedRow = (short) (visibleRows + offsetRows - 1);
            selectedIndex = (short) (rows - 1);
            pageOffset = (short) (rows - visibleRows - offsetRows);
        } else {
            selectedRow = selectedIndex = (short) (rows - 1);
            pageOffset = 0;
        }

        if (moveRow) {
            selectedRow--;
        }
    }

    /**
     * 切换titleMode.
     */
    protected static void toggleTitleMode() {
        toggleTitleModeCore();
    }

    protected static void toggleTitleModeAlt() {
        toggleTitleModeCore();
    }

    protected static void toggleTitleModeCore() {
        if (currentMenu == MENU_TEXT && currentMenu == MENU_TEXT) {
            if (currentTitleMode == TITLE_MODE_OFF) {
                currentTitleMode = TITLE_MODE_ON;
                GameScreen.flushChat(currentTitleMode);
            } else {
                currentTitleMode = TITLE_MODE_OFF;
                GameScreen.flushChat(currentTitleMode);
            }
        }
    }

    /**
     * 处理选中的一行
     */
    protected void selectRow() {
        if ((short) currentText.charAt(2) <= 0) {
            return;
        }

        // 跳过选中行之前的行
        short pos = 3;
        for (short i = 0; i < selectedIndex; i++) {
            short lengthPos = (short) (pos + 3);
            if (MENU_TEXT == currentMenu) {
                lengthPos = (short) (lengthPos + 2);
            }
            pos = (short) (lengthPos + 1 + currentText.charAt(lengthPos));
        }

        pos = (short) (pos + 1);

        if (stateInput == currentState) {
            actionKey = currentText.charAt(pos + 1);
            pos += 2;
        } else if (stateDialog == currentState) {
            dialogKey = currentText.charAt(pos + 1);
            argChars[0] = currentText.charAt(pos);
            argChars[1] = currentText.charAt(pos + 1);
            pos += 2;

            if (MENU_TEXT == currentMenu) {
                GameScreen.lastTargetId = GameUtil.readInt(argChars, 0);
                short typePos = (short) (pos + 1);
                GameScreen.messageStyle = currentText.charAt(typePos);
                pos = (short) (typePos + 1);
            } else {
                argValue = GameUtil.readInt(argChars, 0);
            }
        }

        short len = (short) currentText.charAt(pos);
        short readPos = (short) (pos + 1);

        GameUtil.clearChars(inputChars);
        for (short i = 0; i < len; i++) {
            inputChars[i] = currentText.charAt(readPos);
            readPos++;
        }
        int textStart = 0;
        if (stateDialog == currentState) {
            if (currentMenu == MENU_ROOT) {
                if (0x30 == dialogKey) {
                    this.midlet.releaseSplash();
                    return;
                }
                if (0x31 == dialogKey) {
                    //游戏帮助
                    showText(GameUtil.CMD_INFO, "", GameUtil.helpText, (short) 0, (short) GameUtil.helpText.length);
                } else if (0x32 == dialogKey) {
                    //游戏介绍
                    showText(GameUtil.CMD_INFO, "", GameUtil.gameTipText, (short) 0, (short) GameUtil.gameTipText.length);
                } else if (0x33 == dialogKey) {
                    this.midlet.shutdown();
                }
            } else if (currentMenu == MENU_SETTINGS) {
                if (0x30 == dialogKey) {
                    openState(MENU_ITEMS);
                } else if (0x31 == dialogKey) {
                    Kindom.sendForm.showMode(GameUtil.reqInteract);
                } else if (0x32 == dialogKey) {
                    // 声音.
                    if (GameUtil.soundOn) {
                        GameUtil.soundOn = false;
                        GameScreen.soundLevel = '\u0003';
                    } else {
                        GameUtil.soundOn = true;
                        GameScreen.soundLevel = '\0';
                    }
                    resetMenu();
                } else if (0x33 == dialogKey) {
                    GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_SYNC;
                    char[] userId = GameUtil.intToChars(GameScreen.playerId);
                    GameScreen.cmdBuffer[1] = userId[0];
                    GameScreen.cmdBuffer[2] = userId[1];
                    ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 3);
                    resetMenu();
                }
                if (0x34 == dialogKey) {
                    openState(GameUtil.MENU_OPTIONS);
                } else if (0x35 == dialogKey) {
                    openState(GameUtil.CMD_CANCEL_TEXT);
                } else if (0x36 == dialogKey) {
                    GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_TEXT_LIST;
                    char[] userId = GameUtil.intToChars(GameScreen.playerId);
                    GameScreen.cmdBuffer[1] = userId[0];
                    GameScreen.cmdBuffer[2] = userId[1];
                    ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 3);
                } else if (0x37 == dialogKey) {
                    pendingMenu = 1;
                    GameScreen.flushChat(TITLE_MODE_ON);
                } else if (0x38 == dialogKey) {
                    showText(GameUtil.CMD_INFO, "", GameUtil.helpText, (short) 0, (short) GameUtil.helpText.length);
                } else if (0x39 == dialogKey) {
                    GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_INFO;
                    char[] userId = GameUtil.intToChars(GameScreen.playerId);
                    GameScreen.cmdBuffer[1] = userId[0];
                    GameScreen.cmdBuffer[2] = userId[1];
                    ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 3);
                    Kindom.game.resetMenu();
                } else if (0x61 == dialogKey) {
                    this.midlet.shutdown();
                } else if (0x62 == dialogKey) {
                    GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_QUERY;
                    char[] userId = GameUtil.intToChars(GameScreen.playerId);
                    GameScreen.cmdBuffer[1] = userId[0];
                    GameScreen.cmdBuffer[2] = userId[1];
                    GameScreen.cmdBuffer[3] = '\u0006';
                    ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 4);
                    Kindom.game.resetMenu();
                } else if (0x63 == dialogKey) {
                    // 商店列表.
                    GameScreen.lastTargetId = 10;
                    sendCommand((char) GameUtil.reqInteract, 0);
                    resetMenu();
                } else if (0x64 == dialogKey) {
                    GameScreen.lastTargetId = 11;
                    sendCommand((char) GameUtil.reqInteract, 0);
                    resetMenu();
                } else if (0x65 == dialogKey) {
                    GameScreen.lastTargetId = 12;
                    sendCommand((char) GameUtil.reqInteract, 0);
                    resetMenu();
                }
                return;
            } else if (currentMenu == MENU_ITEMS) {
                if (0x30 == dialogKey) {
                    showActorInfo(GameScreen.getPlayer(), true);
                } else if (0x31 == dialogKey) {
                    openState(GameUtil.CMD_TITLE_TEXT);
                } else if (0x32 == dialogKey) {
                    GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_SKILL_TEXT;
                    ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 1);
                    GameScreen.startTitleScroll();
                } else if (0x33 == dialogKey) {
                    openState(GameUtil.CMD_SKILL_INFO);
                } else if (0x34 == dialogKey) {
                    GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_TEXT_PUBLIC;
                    ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 1);
                    GameScreen.startTitleScroll();
                } else if (0x35 == dialogKey) {
                    GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_TASKS;
                    char[] userId = GameUtil.intToChars(GameScreen.playerId);
                    GameScreen.cmdBuffer[1] = userId[0];
                    GameScreen.cmdBuffer[2] = userId[1];
                    ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 3);
                    GameScreen.startTitleScroll();
                }
            } else if (MENU_TEXT == currentMenu) {
                chatSelected = true;
                showText(GameUtil.CMD_CHAT_SHORT, "", inputChars, (short) textStart, len);
            } else if (currentMenu == GameUtil.MENU_OPTIONS) {
                if (0x30 == dialogKey) {
                    GameUtil.soundOn = false;
                    GameUtil.saveSettings();
                } else if (0x31 == dialogKey) {
                    GameUtil.soundOn = true;
                    GameUtil.saveSettings();
                } else if (0x32 == dialogKey) {
                    GameUtil.optionValue &= ~8;
                    sendPair((short) 2, GameUtil.optionValue);
                } else if (0x33 == dialogKey) {
                    GameUtil.optionValue |= 8;
                    sendPair((short) 2, GameUtil.optionValue);
                } else if (0x34 == dialogKey) {
                    GameUtil.optionValue &= ~4;
                    sendPair((short) 2, GameUtil.optionValue);
                } else if (0x35 == dialogKey) {
                    GameUtil.optionValue |= 4;
                    sendPair((short) 2, GameUtil.optionValue);
                } else if (0x36 == dialogKey) {
                    GameUtil.debugMode = false;
                    sendPair((short) 1, (short) 0);
                } else if (0x37 == dialogKey) {
                    GameUtil.debugMode = true;
                    sendPair((short) 1, (short) 1);
                } else if (0x38 == dialogKey) {
                    Kindom.sendForm.showMode(GameUtil.subtitleSpeedMode);
                    return;
                }
                backOne();
            } else if (currentMenu == GameUtil.CMD_TITLE_TEXT || currentMenu == GameUtil.CMD_TEXT_LIST_B
                    || currentMenu == GameUtil.CMD_SKILL_INFO || currentMenu == GameUtil.CMD_TEXT_PUBLIC) {
                enterState(currentMenu);
            } else if (currentMenu == GameUtil.CMD_TEXT_LIST || currentMenu == GameUtil.CMD_CANCEL_TEXT) {
                GameScreen.lastTargetId = GameScreen.hoverId = argValue;
                enterState(currentMenu);
            } else if (currentMenu == GameUtil.CMD_SKILL_TEXT || currentMenu == GameUtil.CMD_EQUIP) {
                GameScreen.tradeItem = argValue;
                enterState(currentMenu);
            } else if (currentMenu == GameUtil.CMD_MOVE) {
                sendCommand((char) GameUtil.CMD_MOVE, 0);
                GameScreen.commandPending = true;
            } else if (currentMenu == MENU_TARGET) {
                if (GameUtil.CMD_USE == argValue) {
                    sendCommand((char) GameUtil.CMD_USE, GameScreen.lastTargetId);
                } else if (1 == argValue) {
                    sendCommand((char) GameUtil.reqInteract, 0);
                }
            }
        } else if (currentMenu == GameUtil.CMD_SKILL_INFO) {
            if (0x30 == actionKey) {
                GameScreen.useItem((short) argValue);
                resetMenu();
            } else if (0x31 == actionKey) {
                Kindom.sendForm.showMode(GameUtil.shortcutMode);
            } else if (0x32 == actionKey) {
                Kindom.sendForm.showMode(GameUtil.shortcutMode);
            } else if (0x33 == actionKey) {
                sendCommand((char) GameUtil.CMD_READ_MAIL, (char) argValue);
            }
        } else if (currentMenu == GameUtil.CMD_TITLE_TEXT) {
            if (0x30 == actionKey) {
                sendCommand((char) GameUtil.CMD_VIEW, argValue);
            } else if (0x31 == actionKey) {
                sendCommand((char) GameUtil.reqSkill, argValue);
            }
        } else if (currentMenu == GameUtil.CMD_SKILL_TEXT) {
            if (0x30 == actionKey) {
                sendCommand((char) GameUtil.CMD_VIEW, argValue);
            } else if (0x31 == actionKey) {
                sendCommand((char) GameUtil.CMD_DROP, argValue);
            } else if (0x32 == actionKey) {
                sendCommand((char) GameUtil.reqSkill, argValue);
            } else if (0x33 == actionKey) {
                sendCommand((char) GameUtil.CMD_PICKUP, argValue);
            } else if (0x34 == actionKey) {
                GameScreen.tradeItem = argValue;
                Kindom.sendForm.showMode(GameUtil.sellItemMode);
            }
        } else if (currentMenu == GameUtil.CMD_EQUIP) {
            if (0x30 == actionKey) {
                GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_USE;
                char[] userId = GameUtil.intToChars(GameScreen.playerId);
                GameScreen.cmdBuffer[1] = userId[0];
                GameScreen.cmdBuffer[2] = userId[1];
                GameScreen.cmdBuffer[3] = (char) GameScreen.lastTargetId;
                GameScreen.cmdBuffer[4] = '\u0003';
                GameScreen.cmdBuffer[5] = (char) argValue;
                ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 6);
                GameScreen.startTitleScroll();
                Kindom.game.resetMenu();
            }
        } else if (currentMenu == GameUtil.CMD_TEXT_LIST_B) {
            if (0x30 == actionKey) {
                sendCommand((char) GameUtil.CMD_VIEW, argValue);
            } else if (0x31 == actionKey) {
                sendCommand((char) GameUtil.CMD_REMOVE, argValue);
            }
            backOne();
        } else if (currentMenu == GameUtil.giveItemMode) {
            Kindom.sendForm.showMode(GameUtil.giveItemMode);
        } else if (currentMenu == SUB_FOUR) {
            if (0x30 == actionKey) {
                sendTextCommand(senderName, (short) 1, (short) senderName[0], GameUtil.friendNameMode);
            }
        } else if (currentMenu == SUB_NONE) {
            if (false == chatSelected) {
                // 找到冒号之前的部分
                short nameLength;
                for (nameLength = 1; nameLength < len && ':' != inputChars[nameLength]; nameLength++) {
                }
                sendBytes(inputChars, nameLength, (short) 1);
            }
            resetMenu();
            return;
        } else if (currentMenu == SUB_THREE) {
            if (0x30 == actionKey) {
                Kindom.sendForm.showMode((short) 0);
            } else if (0x31 == actionKey) {
                sendTextCommand(senderName, (short) 1, (short) senderName[0], GameUtil.friendNameMode);
            }
        } else if ((currentMenu == GameUtil.CMD_TEXT_LIST) || (currentMenu == GameUtil.CMD_CANCEL_TEXT)) {
            if (0x30 == actionKey) {
                Kindom.sendForm.showMode((short) 0);
            } else if (0x31 == actionKey) {
                Kindom.sendForm.showMode(GameUtil.giveGoldMode);
            } else if (0x32 == actionKey) {
                sendCommand((char) GameUtil.CMD_SKILL_TEXT, 0);
                currentMenu = GameUtil.giveItemMode;
                pendingMenu = currentMenu;
            } else if (0x33 == actionKey) {
                // 删除
                sendCommand((char) GameUtil.CMD_DELETE, argValue);
            } else if (0x34 == actionKey) {
                // 领取
                sendCommand((char) GameUtil.CMD_RECEIVE, argValue);
            } else if (0x35 == actionKey) {
                sendCommand((char) GameUtil.CMD_CANCEL_TEXT, argValue);
            } else if (0x36 == actionKey) {
                // 写信
                Kindom.sendForm.showMode(GameUtil.friendNameMode);
            } else if (0x38 == actionKey) {
                sendCommand((char) GameUtil.reqInteract, GameScreen.lastTargetId);
            } else if (0x39 == actionKey) {
                sendCommand((char) GameUtil.CMD_QUERY_PLAYER, GameScreen.lastTargetId);
            } else if (0x61 == actionKey) {
                sendCommand((char) GameUtil.CMD_TRADE, GameScreen.lastTargetId);
            }
        } else if (currentMenu == GameUtil.CMD_TEXT_PUBLIC) {
            if (0x30 == actionKey) {
                sendCommand((char) GameUtil.CMD_FRIEND_ACCEPT, argValue);
            } else if (0x31 == actionKey) {
                sendCommand((char) GameUtil.CMD_FRIEND_REJECT, argValue);
            }
        }
    }

    /**
     * 消息框的确认键
     */
    private void confirmRow() {
        if (currentMenu != SUB_ONE) {
            if (currentMenu == SUB_TWO) {
                Kindom.sendForm.showMode((short) 0);
                return;
            }
            if (currentMenu == SUB_FIVE) {
                sendCommand((char) GameUtil.CMD_MOVE, 0);
                GameScreen.commandPending = true;
                return;
            }
            if (currentMenu == SUB_SIX) {
                GameScreen.hoverId = GameScreen.lastTargetId;
                enterState(GameUtil.CMD_TEXT_LIST);
            } else if (0 == menuBuffer.length()) {
                backOne();
                return;
            }
        }
        currentState = stateInput;
        selectedRow = 0;
        selectedIndex = 0;
        pageOffset = 0;
        currentText = menuBuffer;
    }

    protected void backOne() {
        if (historyDepth > 0) {
            if (currentState != stateInput
                    && currentState != stateMessage) {
                historyDepth--;
            }

            if (historyStates[historyDepth] == stateDialog) {
                currentMenu = historyParams[historyDepth];
                setState(currentMenu, true);
                selectedRow = 0;
                selectedIndex = 0;
            } else if (currentState == stateMessage) {
                currentMenu = historyParams[historyDepth];
            } else {
                currentState = stateMain;
            }
        } else {
            historyDepth = 0;
            chatSelected = false;
            Kindom.switchScreen(this);
            currentState = stateMain;
        }
    }

    /**
     * 发送命令
     * @param type
     * @param data
     */
    protected static void sendCommand(char type, int data) {
        boolean waitForReply = true;
        GameScreen player = GameScreen.getPlayer();

        Kindom.switchScreen(Kindom.game);

        GameScreen.cmdBuffer[0] = type;

        char[] dataL = GameUtil.intToChars(data);
        GameScreen.cmdBuffer[1] = dataL[0];
        GameScreen.cmdBuffer[2] = dataL[1];

        // 这些命令发送后直接退出菜单
        if ((type == GameUtil.CMD_PICKUP)
                || (type == GameUtil.CMD_REMOVE) || (type == GameUtil.sellItemMode)
                || (type == GameUtil.CMD_DROP) || (type == GameUtil.reqSkill)
                || (type == GameUtil.CMD_DELETE) || (type == GameUtil.CMD_RECEIVE)
                || (type == GameUtil.CMD_CANCEL_TEXT) || (type == GameUtil.reqInteract)
                || (type == GameUtil.CMD_TARGET) || (type == GameUtil.CMD_TRADE)
                || (type == GameUtil.CMD_FRIEND_ACCEPT) || (type == GameUtil.CMD_FRIEND_REJECT)) {
            waitForReply = false;
        }

        if ((type == GameUtil.CMD_TEXT_LIST_B)
                || (type == GameUtil.CMD_JOIN) || (type == GameUtil.CMD_REMOVE) || (type == GameUtil.sellItemMode)) {
            GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_ACTOR_OP;
            GameScreen.cmdBuffer[1] = type;

            if (type == GameUtil.sellItemMode) {
                char[] amount = GameUtil.intToChars(GameScreen.tradeAmount);
                GameScreen.cmdBuffer[2] = amount[0];
                GameScreen.cmdBuffer[3] = amount[1];
            } else {
                char[] actorId = GameUtil.intToChars(GameScreen.lastTargetId);
                GameScreen.cmdBuffer[2] = actorId[0];
                GameScreen.cmdBuffer[3] = actorId[1];
            }

            char[] dataL1 = GameUtil.intToChars(data);
            GameScreen.cmdBuffer[4] = dataL1[0];
            GameScreen.cmdBuffer[5] = dataL1[1];

            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 6);
        } else if (type == GameUtil.CMD_MOVE) {
            GameScreen.cmdBuffer[1] = (char) player.tileX;
            GameScreen.cmdBuffer[2] = (char) player.tileY;
            GameScreen.cmdBuffer[3] = '\u0001';
            GameScreen.cmdBuffer[4] = GameScreen.dialogSpeaker;
            GameScreen.cmdBuffer[5] = GameScreen.moveArg;
            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 6);
        } else if (type == GameUtil.reqInteract) {
            GameScreen.cmdBuffer[1] = '\u0001';
            char[] actorId = GameUtil.intToChars(GameScreen.lastTargetId);
            GameScreen.cmdBuffer[2] = actorId[0];
            GameScreen.cmdBuffer[3] = actorId[1];
            GameScreen.cmdBuffer[4] = '\0';
            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 5);
        } else if (type == GameUtil.CMD_PICKUP) {
            GameScreen.cmdBuffer[3] = (char) player.tileX;
            GameScreen.cmdBuffer[4] = (char) player.tileY;
            GameScreen.cmdBuffer[5] = (char) player.direction;
            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 6);
        } else if (type == GameUtil.CMD_TARGET) {
            GameScreen target = GameScreen.findActorAt(player, player.tileX, player.tileY);

            if (null != target) {
                char[] targetActorId = GameUtil.intToChars(target.actorId);
                GameScreen.cmdBuffer[3] = targetActorId[0];
                GameScreen.cmdBuffer[4] = targetActorId[1];
            } else {
                GameScreen.cmdBuffer[3] = '\0';
                GameScreen.cmdBuffer[4] = '\0';
            }

            GameScreen.cmdBuffer[5] = (char) player.tileX;
            GameScreen.cmdBuffer[6] = (char) player.tileY;
            GameScreen.cmdBuffer[7] = (char) player.direction;
            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 8);
        } else {
            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 4);
        }
        // 删除或领取之后刷新信件
        if ((type == GameUtil.CMD_DELETE) || (type == GameUtil.CMD_RECEIVE)) {
            GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_CANCEL_TEXT;
            ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 3);
        }
        if (true == waitForReply) {
            GameScreen.startTitleScroll();
        } else if ((type != GameUtil.CMD_REMOVE) && (type != GameUtil.CMD_TARGET)) {
            Kindom.game.resetMenu();
        }
    }

    protected static void sendBytes(char[] data, short length, short action) {
        sendTextCommand(data, (short) 0, length, action);
    }

    protected static void sendTextCommand(char[] data, short offset, short length, short action) {
        char[] inputData = data;
        short textLength = length;
        if (textLength > 0) {

            if (textLength > 50) {
                textLength = 50;
            }

            GameScreen.cmdBuffer[0] = (char) action;
            if (GameUtil.giveGoldMode == action) {
                char[] actorId = GameUtil.intToChars(GameScreen.hoverId);
                GameScreen.cmdBuffer[1] = actorId[0];
                GameScreen.cmdBuffer[2] = actorId[1];
                char[] totalGold = new char[2];

                GameUtil.longToChars(Integer.parseInt(new String(data, offset, textLength)), totalGold);

                GameScreen.cmdBuffer[3] = totalGold[0];
                GameScreen.cmdBuffer[4] = totalGold[1];
                ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 5);

            } else if (GameUtil.giveItemMode == action) {
                char[] actorId = GameUtil.intToChars(GameScreen.hoverId);
                GameScreen.cmdBuffer[1] = actorId[0];
                GameScreen.cmdBuffer[2] = actorId[1];

                char[] itemId = GameUtil.intToChars(GameScreen.tradeItem);
                GameScreen.cmdBuffer[3] = itemId[0];
                GameScreen.cmdBuffer[4] = itemId[1];
                GameScreen.cmdBuffer[5] = (char) Short.parseShort(new String(data, 0, textLength));
                ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 6);
            } else if (GameUtil.friendNameMode == action) {
                GameScreen.cmdBuffer[1] = (char) textLength;
                for (short i = 0; i < textLength; i++) {
                    GameScreen.cmdBuffer[i + 2] = inputData[offset + i];
                }

                ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) (2 + textLength));

                GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_CANCEL_TEXT;
                ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 1);

                Kindom.game.resetMenu();
                return;
            } else {
                GameScreen.cmdBuffer[0] = (char) GameUtil.reqInteract;
                GameScreen.cmdBuffer[1] = (char) action;
                GameScreen.cmdBuffer[4] = (char) textLength;
                for (short i = 0; i < textLength; i++) {
                    GameScreen.cmdBuffer[i + 5] = inputData[offset + i];
                }

                char[] targetActorId = GameUtil.intToChars(GameScreen.lastTargetId);
                GameScreen.cmdBuffer[2] = targetActorId[0];
                GameScreen.cmdBuffer[3] = targetActorId[1];

                ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) (5 + textLength));
            }

        }
        Kindom.game.resetMenu();
    }

    //选项设置相关
    private void sendPair(short key, short value) {
        GameScreen.cmdBuffer[0] = (char) GameUtil.CMD_SERVER_MSG_B;
        GameScreen.cmdBuffer[1] = '\u0001';
        GameScreen.cmdBuffer[2] = (char) key;
        GameScreen.cmdBuffer[3] = (char) value;
        ServerConnector.queueRequest(GameScreen.cmdBuffer, (short) 4);
    }

    protected void setText(StringBuffer text) {
        textPayload = text;
        openState(MENU_TEXT);
    }

    public static void addEffect(GameScreen actor, short effect, short tileX, short tileY, short color, short size, short value) {
        if (EFFECT_HIT == effect) {
            actor.hp = (char) value;
            actor.lastHitTime = System.currentTimeMillis();
            return;
        }

        for (short i = 0; i < effectSlots; i++) {
            if (-1 == effectTypes[i]) {
                short x, y;

                if (effect == EFFECT_SPRITE) {
                    x = (short) ((tileX * GameUtil.tileWidth) - GameScreen.viewX);
                    y = (short) ((tileY * GameUtil.tileHeight) - GameScreen.viewY);
                } else {
                    // 格子中央.
                    x = (short) ((tileX * GameUtil.tileWidth) + (GameUtil.tileWidth / 2) - GameScreen.viewX);
                    y = (short) ((tileY * GameUtil.tileHeight) - GameUtil.TILE_LIFT - GameScreen.viewY);
                }

                effects[i] = actor;
                effectTypes[i] = effect;
                effectX[i] = x;
                effectY[i] = y;
                effectSize[i] = size;
                effectValue[i] = value;
                effectColor[i] = color;
                effectFrame[i] = 0;
                effectTicks[i] = 0;

                if (EFFECT_SHAKE == effectTypes[i]
                        || EFFECT_WAVE == effectTypes[i]
                        || EFFECT_ROTATE == effectTypes[i]
                        || EFFECT_WHITE == effectTypes[i]
                        || EFFECT_FLOAT == effectTypes[i]
                        || EFFECT_GLOW == effectTypes[i]) {
                    if (size == 1) {
                        GameScreen.addSkillId(effect);
                    } else {
                        GameScreen.removeSkillId(effect);
                    }
                }

                return;
            }
        }
    }

    public static void updateEffects() {
        for (short i = 0; i < effectSlots; i++) {
            GameScreen actor = effects[i];
            if ((EFFECT_SPRITE != effectTypes[i])
                    && (-1 != effectTypes[i])
                    && (null != actor)
                    && (false == actor.isNpc)) {
                actor.attacking = true;
                actor.animTick = 0;
            }

            if (EFFECT_NONE == effectTypes[i]) {
                stepWhite(i);
            } else if (EFFECT_LEFT == effectTypes[i]) {
                stepWave(i);
            } else if (EFFECT_RIGHT == effectTypes[i]) {
                stepBurst(i);
            } else if (EFFECT_SPRITE == effectTypes[i]) {
                stepFloat(i);
            } else if (EFFECT_TIMED == effectTypes[i]) {
                if (1 == effectSize[i]) {
                    GameScreen.showBubble = true;
                    GameScreen.bubbleIndex = effectValue[i];
                } else {
                    GameScreen.showBubble = false;
                }
                effectTypes[i] = -1; // the bubble stays as set until the next timed effect
            } else if (EFFECT_SPIN == effectTypes[i]) {
                stepSpin(i);
            } else if (EFFECT_PULSE == effectTypes[i]) {
                stepPulse(i);
            } else if (EFFECT_SWAY == effectTypes[i]) {
                stepSway(i);
            } else if (EFFECT_SHAKE_ALT == effectTypes[i]) {
                stepShake(i);
            } else if (EFFECT_DROP == effectTypes[i]) {
                actor.castingSkill = true;
                stepDrop(i);
            } else if (EFFECT_FADE_OUT == effectTypes[i]) {
                actor.castingSkill = true;
                stepFadeOut(i);
            } else if (EFFECT_SHAKE <= effectTypes[i] && effectTypes[i] <= EFFECT_BURST) {
                effectTypes[i] = -1; // status effects draw nothing here: addEffect set their icon
            } else if ((null != actor)
                    && (false == actor.isNpc)) {
                actor.attacking = false;
                actor.castingSkill = false;
                actor.animTick = 0;
            }
        }
    }

    private static void stepWave(short i) {
        if (effectTicks[i] < 6) {
            effectFrame[i]++;
            if (effectFrame[i] >= 2) {
                effectFrame[i] = 0;
            }
            GameScreen.drawImageWithBox(spriteImages[0], spriteFrames[SPRITE_SECOND][effectFrame[i]], effectX[i], effectY[i]);
            effectTicks[i]++;
        } else {
            effectTypes[i] = -1;
        }
    }

    private static void stepBurst(short i) {
        if (effectTicks[i] < 6) {
            effectFrame[i]++;
            if (effectFrame[i] >= 2) {
                effectFrame[i] = 0;
            }

            // 计算范围的左上角
            short xi = (short) (effectX[i] - (effectSize[i] * 13));
            short yi = (short) (effectY[i] - (effectSize[i] * 13));

            for (short rows = 0; rows <= (effectSize[i] * 2); rows++) {
                for (short cols = 0; cols <= (effectSize[i] * 2); cols++) {
                    GameScreen.drawImageWithBox(spriteImages[0], spriteFrames[SPRITE_THIRD][effectFrame[i]], (short) (xi + (cols * 13)), (short) (yi + (rows * 13)));
                }
            }

            effectTicks[i]++;
            return;
        }
        effectTypes[i] = -1;
    }

    private static void stepFloat(short i) {
        if (effectTicks[i] < 6) {
            effectY[i] -= 3;
            GameScreen.setColor((short) 255, (short) 255, (short) 255);

            // 飘动的数字
            GameScreen.drawText(String.valueOf(effectSize[i]), effectX[i], effectY[i]);
            effectTicks[i]++;
        } else {
            effectTypes[i] = -1;
        }
    }

    protected static void showActorInfo(GameScreen actor, boolean forLocal) {
        GameUtil.clearChars(GameScreen.cmdBuffer);

        GameScreen.playerInfoBuffer.getChars(0, GameScreen.playerInfoBuffer.length(), GameScreen.cmdBuffer, 0);

        if (forLocal) {
            Kindom.game.showText(GameUtil.CMD_QUERY_PLAYER, "", GameScreen.cmdBuffer, (short) 0, (short) GameScreen.playerInfoBuffer.length());
        }
    }

    private static void stepWhite(short i) {
        int imageType = 0;

        if (effectFrame[i] < 4) {
            if (0 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 11), (short) (effectY[i] - 13));
            } else if (1 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 16), (short) (effectY[i] - 17));
            } else if (2 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 13), (short) (effectY[i] - 19));
            } else if (3 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 8), (short) (effectY[i] - 16));
            }

            effectFrame[i]++;
        } else if (true == GameScreen.loopEffects) {
            effectFrame[i] = 0;
            effectTypes[i] = EFFECT_NONE;
        } else {
            effectTypes[i] = -1;
        }
    }

    private static void stepSpin(short i) {
        int imageType = 1;

        if (effectFrame[i] < 4) {
            if (0 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 10), (short) (effectY[i] - 12));
            } else if (1 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 16), (short) (effectY[i] - 14));
            } else if (2 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 24), (short) (effectY[i] - 22));
            } else if (3 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 6), (short) (effectY[i] - 15));
            }

            effectFrame[i]++;
        } else if (true == GameScreen.loopEffects) {
            effectFrame[i] = 0;
            effectTypes[i] = EFFECT_SPIN;
        } else {
            effectTypes[i] = -1;
        }
    }

    private static void stepPulse(short i) {
        int imageType = 2;

        if (effectFrame[i] < 4) {
            if (0 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 11), (short) (effectY[i] - 14));
            } else if (1 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 17), (short) (effectY[i] - 17));
            } else if (2 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 10), (short) (effectY[i] - 17));
            } else if (3 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 10), (short) (effectY[i] - 13));
            }

            effectFrame[i]++;
        } else if (true == GameScreen.loopEffects) {
            effectFrame[i] = 0;
            effectTypes[i] = EFFECT_PULSE;
        } else {
            effectTypes[i] = -1;
        }
    }

    private static void stepSway(short i) {
        int imageType = 3;

        if (effectFrame[i] < 4) {
            if (0 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 14), (short) (effectY[i] - 25));
            } else if (1 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 14), (short) (effectY[i] - 24));
            } else if (2 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 11), (short) (effectY[i] - 21));
            } else if (3 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 15), (short) (effectY[i] - 11));
            }

            effectFrame[i]++;
        } else if (true == GameScreen.loopEffects) {
            effectFrame[i] = 0;
            effectTypes[i] = EFFECT_SWAY;
        } else {
            effectTypes[i] = -1;
        }
    }

    private static void stepShake(short i) {
        int imageType = 4;

        if (effectFrame[i] < 4) {
            if (0 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 16), (short) (effectY[i] - 20));
            } else if (1 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 18), (short) (effectY[i] - 32));
            } else if (2 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 20), (short) (effectY[i] - 34));
            } else if (3 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 22), (short) (effectY[i] - 27));
            }

            effectFrame[i]++;
        } else if (true == GameScreen.loopEffects) {
            effectFrame[i] = 0;
            effectTypes[i] = EFFECT_SHAKE_ALT;
        } else {
            effectTypes[i] = -1;
        }
    }

    private static void stepDrop(short i) {
        int imageType = 5;

        if (effectFrame[i] < 4) {
            if (0 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 8), (short) (effectY[i] - 41));
            } else if (1 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 9), (short) (effectY[i] - 35));
            } else if (2 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 20), (short) (effectY[i] - 28));
            } else if (3 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 20), (short) (effectY[i] - 29));
            }

            effectFrame[i]++;
        } else if (true == GameScreen.loopEffects) {
            effectFrame[i] = 0;
            effectTypes[i] = EFFECT_DROP;
        } else {
            effectTypes[i] = -1;
        }
    }

    private static void stepFadeOut(short i) {
        int imageType = 6;

        if (effectFrame[i] < 4) {
            if (0 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 5), (short) (effectY[i] - 16));
            } else if (1 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 17), (short) (effectY[i] - 7));
            } else if (2 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 9), (short) (effectY[i] - 11));
            } else if (3 == effectFrame[i]) {
                GameScreen.drawImageWithBox(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 11), (short) (effectY[i] - 17));
            }
            effectFrame[i]++;
        } else if (true == GameScreen.loopEffects) {
            effectFrame[i] = 0;
            effectTypes[i] = EFFECT_FADE_OUT;
        } else {
            effectTypes[i] = -1;
        }
    }
}
