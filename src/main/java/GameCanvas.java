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
    protected static short stateMain = 0, stateDialog = 1, stateMessage = 2, stateInput = 3, stateFade = 4, stateLoad = 5;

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
    private static short selectedRow = 0, textX, titleY, textY, textWidth, visibleRows, pageOffset, selectedCol;

    protected static int argValue, inputKey, actionKey;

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
            pagesBuffer = new StringBuffer(""),
            settingsBuffer = new StringBuffer(""),
            helpBuffer = new StringBuffer(""),
            itemsBuffer = new StringBuffer(""),
            emptyBuffer = new StringBuffer("");

    protected static StringBuffer textBuffer = new StringBuffer(100);

    private static StringBuffer menuBuffer = new StringBuffer(100), textPayload;

    private static short columnCount, defaultTextY;

    private static char[] commandChars = new char[21];

    protected static boolean textMode = false;

    protected static Image[] spriteImages = null;

    protected static SpriteFrame[][] spriteFrames = null;

    protected static short SPRITE_FIRST = 0, SPRITE_SECOND = 1, SPRITE_THIRD = 2, effectSlots = 4;

    protected static Actor[] effects = new Actor[effectSlots];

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
    protected static Image cornerImage = null;
    protected static Image rightArrowImage = null;
    protected static Image moreImage = null;
    protected static boolean hasMore = false;
    protected static Image frameImage = null;
    protected static SpriteFrame[] frameCorners = null;
    protected static short borderInset = 0;
    protected static short borderInsetY = 0;
    protected static char[] scratchChars = new char[300];

    protected GameCanvas(Kindom midlet) {
        try {
            this.midlet = midlet;
            lastAction = Defs.ACTION_NONE;
            defaultTextY = 9;

            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();

            // 计算字体显示
            lineHeight = (short) (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 3);

            columnCount = (short) ((screenWidth / 15) + 1);

            // 显示多少行
            visibleLines = (short) ((screenHeight - cornerImage.getHeight()) / lineHeight);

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
                if (Defs.STATE_EXIT == Kindom.appState) {
                    break;
                } else if (Kindom.appState == Defs.STATE_RUN || Kindom.appState == Defs.STATE_VIEW || Kindom.appState == Defs.STATE_WAIT || Kindom.appState == Defs.STATE_LOADING) {
                    repaint();
                } else if (Kindom.appState == Defs.STATE_LOGIN) {
                    currentState = stateFade;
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
                Actor.handleAction(Actor.actors[0], (int) lastAction);
            }
            Actor.updateAllActors();
            painting = true;
            Actor.setGraphics(g);
            if (currentState == stateMain) {
                Actor.drawScene();
                updateEffects();
            } else if (currentState == stateLoad) {
                Actor.drawBackground();
                if (null != Actor.mapImage) {
                    short imgX = (short) ((Defs.SCREEN_WIDTH - Actor.mapImage.getWidth()) / 2);
                    short imgY = (short) ((Defs.SCREEN_HEIGHT - Actor.mapImage.getHeight()) / 2);
                    g.drawImage(Actor.mapImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
                    if ('\0' != Actor.lastKey) {
                        g.drawImage(Actor.skillImages[Actor.lastKey - 1], (short) (imgX + 5), (short) (imgY + 30), Graphics.TOP | Graphics.LEFT);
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
                Actor.drawFrame(frameImage, frameCorners[0], (short) 0, (short) 0);

                //右上
                Actor.drawFrame(frameImage, frameCorners[1], (short) (screenWidth - borderInset), (short) 0);

                //左下
                Actor.drawFrame(frameImage, frameCorners[2], (short) 0, (short) (screenHeight - borderInsetY));

                //右下
                Actor.drawFrame(frameImage, frameCorners[3], (short) (screenWidth - borderInset), (short) (screenHeight - borderInsetY));

                if (currentMenu == MENU_TEXT) {
                    // 标题
                    g.setColor(71, 90, 118);
                    g.fillRect(0, 0, screenWidth, lineHeight);

                    g.setColor(181, 181, 255);
                    g.drawString("", 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString("", (short) (screenWidth - Actor.font.charWidth('>')), 0, Graphics.TOP | Graphics.LEFT);

                    if (currentTitleMode == TITLE_MODE_ON) {
                        g.setColor(181, 181, 255);
                        int rectWidth = Actor.font.charsWidth(titleTextPrivate, 0, titleTextPrivate.length) + 4;
                        short rectX = (short) ((screenWidth - Actor.font.charsWidth(titleTextPrivate, 0, titleTextPrivate.length)) / 2);
                        g.fillRoundRect(rectX - 2, titleY - 1, rectWidth, lineHeight + 4, 5, 5);

                        g.setColor(71, 90, 118);
                        g.drawChars(titleTextPrivate, 0, (short) titleTextPrivate.length, rectX, titleY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(181, 181, 255);
                        int rectWidth = Actor.font.charsWidth(titleTextPublic, 0, titleTextPrivate.length) + 4;
                        short rectX = (short) ((screenWidth - Actor.font.charsWidth(titleTextPublic, 0, titleTextPublic.length)) / 2);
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
                            Actor.sendBuffer[j] = currentText.charAt(readPos);
                            readPos++;
                            if (Actor.font.charsWidth(Actor.sendBuffer, 0, j) > textWidth && !clipped) {
                                textLength = (short) (j - 1);
                                clipped = true;
                            }
                        }

                        g.setColor(Defs.statusValues[rowColor]);
                        g.drawChars(Actor.sendBuffer, 0, textLength, textX, textY + (i * lineHeight) + titleOffset, Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.drawImage(cornerImage, textX, (short) (screenHeight - cornerImage.getHeight()), Graphics.TOP | Graphics.LEFT);

                if (Kindom.appState > Defs.STATE_LOGIN) {
                    int rightWidth = rightArrowImage.getWidth();
                    g.drawImage(rightArrowImage, (short) (screenWidth - (textX + rightWidth) - 1), (short) (screenHeight - cornerImage.getHeight()), Graphics.TOP | Graphics.LEFT);
                    if (hasMore) {
                        g.drawImage(moreImage, (short) ((textWidth - moreImage.getWidth()) / 2), (short) (screenHeight - cornerImage.getHeight()), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (currentState == stateMessage) {
                int textIndent = 0;
                hasMore = false;
                g.setColor(255, 253, 189);

                // 衬底.
                g.fillRect(borderX, contentY - borderInsetY, contentWidth, contentHeight + borderInsetY + cornerImage.getHeight() + 5);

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
                lineY = contentY + contentHeight + cornerImage.getHeight() + 5;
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
                g.drawLine(lineX, lineY, lineX, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(255, 253, 189);
                g.drawLine(lineX + 1, lineY, lineX + 1, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(255, 140, 0);
                g.drawLine(lineX + 2, lineY, lineX + 2, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(188, 66, 0);
                g.drawLine(lineX + 3, lineY, lineX + 3, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(255, 186, 102);
                g.drawLine(lineX + 4, lineY, lineX + 4, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(188, 66, 0);
                g.drawLine(lineX + 5, lineY, lineX + 5, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(205, 201, 0);
                g.drawLine(lineX + 6, lineY, lineX + 6, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);

                // 右边框
                lineX = borderX + contentWidth;
                lineY = contentY;
                g.setColor(145, 85, 0);
                g.drawLine(lineX, lineY, lineX, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(255, 253, 189);
                g.drawLine(lineX - 1, lineY, lineX - 1, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(255, 140, 0);
                g.drawLine(lineX - 2, lineY, lineX - 2, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(188, 66, 0);
                g.drawLine(lineX - 3, lineY, lineX - 3, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(255, 186, 102);
                g.drawLine(lineX - 4, lineY, lineX - 4, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(188, 66, 0);
                g.drawLine(lineX - 5, lineY, lineX - 5, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);
                g.setColor(205, 201, 0);
                g.drawLine(lineX - 6, lineY, lineX - 6, lineY + contentHeight - borderInsetY + cornerImage.getHeight() + 5);

                // 左上
                Actor.drawFrame(frameImage, frameCorners[0], borderX, (short) (contentY - borderInsetY));

                // 右上
                Actor.drawFrame(frameImage, frameCorners[1], (short) (borderX + contentWidth - borderInset), (short) (contentY - borderInsetY));

                // 左下
                Actor.drawFrame(frameImage, frameCorners[2], borderX, (short) (contentY + contentHeight - borderInsetY + cornerImage.getHeight() + 7));

                // 右下
                Actor.drawFrame(frameImage, frameCorners[3], (short) (borderX + contentWidth - borderInset), (short) (contentY + contentHeight - borderInsetY + cornerImage.getHeight() + 7));

                if (showCursor) {
                    textIndent = Actor.iconWidth + 3;
                    Actor.drawImage(Actor.cursorImage, (short) 5, (short) 5);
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
                if (Kindom.prevState != Defs.STATE_LOADING) {
                    g.drawImage(cornerImage, borderX, (short) (contentY + contentHeight + 5), Graphics.TOP | Graphics.LEFT);

                    int dWidth = rightArrowImage.getWidth();
                    g.drawImage(rightArrowImage, (short) (screenWidth - (borderX + dWidth) + 1), (short) (contentY + contentHeight + 5), Graphics.TOP | Graphics.LEFT);
                    if (hasMore) {
                        g.drawImage(moreImage, (short) ((contentWidth - moreImage.getWidth()) / 2), (short) (contentY + contentHeight + 5), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (currentState == stateFade) {
                Actor.drawTitleScreen();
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
        if (!Kindom.isInputEnabled()) {
            return;
        }
        keyHeld = true;
        short action = (short) getGameAction(keyCode);

        lastAction = action;
        if (Defs.KEY_FIRE == action) {
            keyHeld = false;
        }

        switch (keyCode) {
            case 48:
                action = Defs.KEY_NUM0;
                break;
            case 49:
                action = Defs.KEY_NUM1;
                break;
            case 51:
                action = Defs.KEY_BACK;
                break;
            case 55:
                action = Defs.KEY_NUM7;
                break;
            case 57:
                action = Defs.KEY_NUM9;
                break;
            case (0 - 6):
                action = Defs.KEY_FIRE;
                break;
            case (0 - 7):
                action = Defs.KEY_BACK;
                break;
            case 53:
                action = Defs.KEY_FIRE;
                break;
            case 35:
                action = Defs.KEY_POUND;
                break;
            case 42:
                action = Defs.KEY_STAR;
                break;

        }

        if (currentState == stateMain) {
            if (action == Defs.KEY_BACK && true == Actor.isBusy()) {
                Actor.clearBusy();
                Actor.waitingMove = false;
            } else {
                Actor.handleAction(Actor.actors[0], (int) action);
            }
        } else if (currentState == stateDialog || currentState == stateInput) {
            if (action == Defs.KEY_DOWN) {
                nextRow();
            } else if (action == Defs.KEY_UP) {
                prevRow();
            } else if (action == Defs.KEY_LEFT) {
                toggleTitleModeAlt();
            } else if (action == Defs.KEY_RIGHT) {
                toggleTitleMode();
            } else if ((action == Defs.KEY_NUM1)
                    || (action == Defs.KEY_FIRE)) {
                selectRow();
            } else if (action == Defs.KEY_BACK) {
                if (Kindom.appState > Defs.STATE_LOGIN) {
                    backOne();
                }
            } else if (action == Defs.KEY_NUM0) {
                Actor.handleAction(Actor.actors[0], (int) action);
            } else if (action == Defs.KEY_POUND) {
                // 切换私聊/公聊
                if (currentMenu == MENU_TEXT) {
                    toggleTitleModeCore();
                }
            } else if (action == Defs.KEY_STAR) {
                Actor.handleAction(Actor.actors[0], (int) action);
            }
        } else if (currentState == stateMessage) {
            if (action == Defs.KEY_DOWN) {
                scrollDown();
            } else if (action == Defs.KEY_UP) {
                scrollUp();
            } else if (action == Defs.KEY_BACK) {
                showCursor = false;
                backOne();
            } else if (action == Defs.KEY_NUM1 || action == Defs.KEY_FIRE) {
                showCursor = false;
                confirmRow();
            } else if (action == Defs.KEY_NUM0) {
                Actor.handleAction(Actor.actors[0], (int) action);
            } else if (action == Defs.KEY_EXTRA) {
                Actor.handleAction(Actor.actors[0], (int) action);
            } else if (action == Defs.KEY_STAR
                    && currentMenu == Defs.MSG_SYSTEM) {
                Actor.handleAction(Actor.actors[0], (int) action);
            }

        } else if (currentState == stateLoad) {
            lastKeyTime = System.currentTimeMillis();
            Actor.leaving = true;
            backOne();

            // 离开游戏
            Actor.sendBuffer[0] = (char) Defs.CMD_LEAVE;
            Actor.sendBuffer[1] = '\0';
            Actor.sendBuffer[2] = '\0';
            Actor.sendBuffer[3] = '\0';
            Actor.sendBuffer[4] = '\ufffa';
            Actor.sendBuffer[5] = '\ufffa';
            Network.queueRequest(Actor.sendBuffer, (short) 6);
        }
    }

    public void showNotify() {
        if (Defs.STATE_VIEW != Kindom.appState) {

        }

    }

    public void hideNotify() {
        if (Defs.STATE_RUN == Kindom.appState) {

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
                for (int i = 0; i < 3; i++) {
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
            selectedCol = 0;
            pageOffset = 0;
        }

        if (state == Defs.CMD_BAG || state == Defs.CMD_EQUIP) {
            currentText = Actor.listBuffer;
        } else if (state == Defs.CMD_STATUS) {
            currentText = Actor.statusBuffer;
        } else if (state == Defs.CMD_TEAM) {
            currentText = Actor.listBuffer;
        } else if (state == Defs.CMD_PLAYER) {
            currentText = textBuffer;
        } else if (state == Defs.CMD_INBOX) {
            currentText = Actor.msgBuffer;
        } else if (state == Defs.CMD_MAIL) {
            currentText = Actor.mailBuffer;
        } else if (state == Defs.MENU_OPTIONS) {
            // 设置选项
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append("");

            if (Defs.soundEnabled) {
                textBuffer.append("");
                textBuffer.append((char) 4);
                textBuffer.append("");
            } else {
                textBuffer.append("");
                textBuffer.append((char) 4);
                textBuffer.append("");
            }

            if ((Defs.optionFlags & 8) == 8) {
                textBuffer.append("");
                textBuffer.append((char) 7);
                textBuffer.append("");
            } else {
                textBuffer.append("");
                textBuffer.append((char) 6);
                textBuffer.append("");
            }

            if ((Defs.optionFlags & 4) == 4) {
                textBuffer.append("");
                textBuffer.append((char) 7);
                textBuffer.append("");
            } else {
                textBuffer.append("");
                textBuffer.append((char) 6);
                textBuffer.append("");
            }

            if (true == Defs.debugMode) {
                textBuffer.append("");
                textBuffer.append((char) 4);
                textBuffer.append("");
            } else {
                textBuffer.append("");
                textBuffer.append((char) 4);
                textBuffer.append("");
            }

            textBuffer.append("");
            textBuffer.append((char) 8);
            textBuffer.append("");
            currentText = textBuffer;
        } else if (state == MENU_ROOT) {
            currentText = pagesBuffer;
        } else if (state == MENU_SETTINGS) {
            currentText = settingsBuffer;
        } else if (state == MENU_HELP) {
            currentText = helpBuffer;
        } else if (state == MENU_ITEMS) {
            currentText = itemsBuffer;
        } else if (state == MENU_TEXT) {
            currentText = textPayload;
        } else if (state == Defs.CMD_FRIENDS) {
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
        Kindom.show(this);
    }

    /**
     * 开始一个新的列表
     * @param charCode
     */
    protected void setInputChar(short charCode) {
        textMode = true;

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append((char) charCode);
        textBuffer.append((char) 0);
        textBuffer.append((char) 0);
    }

    /**
     * 向列表追加一行
     * @param data
     * @param offset
     * @param length
     */
    protected void appendChar(char[] data, short offset, short length, int reserved) {
        textBuffer.setCharAt(2, (char) (textBuffer.charAt(2) + 1));
        textBuffer.append((char) 9);
        char[] dataL = Defs.intToChars(Actor.targetId);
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
            argValue = Defs.readInt(argChars, 0);
        }

        selectedRow = 0;
        selectedCol = 0;
        pageOffset = 0;
        if (keepState) {
            currentState = stateInput;
        } else {
            currentState = stateDialog;
        }

        currentMenu = (short) textBuffer.charAt(0);
        pushState(currentState, currentMenu);
        currentText = textBuffer;
        Kindom.show(this);
    }

    protected void enterState(short state) {
        // 避免重复点击.
        if (stateInput == currentState && state == currentMenu) {
            return;
        }

        currentState = stateInput;
        currentMenu = state;

        selectedRow = 0;
        selectedCol = 0;
        pageOffset = 0;

        menuBuffer.delete(0, menuBuffer.length());
        if (currentMenu == Defs.CMD_BAG) {
            if (pendingMenu == Defs.CMD_GIVE) {
                menuBuffer.append("");
                currentMenu = Defs.CMD_GIVE;
                pendingMenu = -1;
            } else {
                menuBuffer.append("");
            }
        } else if (currentMenu == Defs.CMD_EQUIP) {
            menuBuffer.append("");
        } else if (currentMenu == Defs.CMD_STATUS) {
            menuBuffer.append("");
        } else if (currentMenu == Defs.CMD_TEAM) {
            menuBuffer.append("");
        } else if (currentMenu == Defs.CMD_PLAYER) {
            menuBuffer.append("");
        } else if (currentMenu == Defs.CMD_INBOX) {
            menuBuffer.append("");
        } else if (currentMenu == Defs.CMD_MAIL) {
            menuBuffer.append("");
        } else if (currentMenu == Defs.CMD_CHAT) {
            menuBuffer.append("");
        } else if (currentMenu == Defs.CMD_FRIENDS) {
            menuBuffer.append("");
        }

        currentText = menuBuffer;
        Kindom.show(this);
    }

    protected void enterLoading() {
        currentState = stateLoad;
        pushState(stateLoad, (short) 0);
        Kindom.show(this);
    }

    /**
     * 显示多句话
     * @param type
     * @param text
     * @param data
     * @param tagLen
     * @param dataLen
     */
    protected void showText(short type, String text, char[] data, short tagLen, short dataLen) {
        boolean keepState = false;

        Actor.clearBusy();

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
            if (Defs.CMD_NOTICE == type) {
                maxWidth -= Actor.iconWidth;
            }

            if ((Defs.CMD_CHAT == type)
                    || (Defs.CMD_NOTICE == type)) {
                short len = Defs.indexOfBufferFrom(data, tagLen, (short) (tagLen + dataLen), Defs.NAME_SEPARATOR);

                if ((len >= 1) && (len <= 20)) {
                    commandChars[0] = (char) len;
                    for (short k = 0; k < len; k++) {
                        commandChars[k + 1] = data[k];
                    }

                    if (Actor.msgType == '\u0004') {
                        menuBuffer.delete(0, menuBuffer.length());
                        menuBuffer.append("");
                        type = SUB_FOUR;
                    }
                }

                short menuCount = 0;

                if ((Actor.msgType != '\u0002') && (Actor.msgType != '\u000b')) {
                    if (Actor.msgType == '\u0006') {
                        type = SUB_THREE;
                        menuBuffer.delete(0, menuBuffer.length());
                        menuBuffer.append("");
                    } else if (Actor.msgType == '\u0003') {
                        type = SUB_NONE;
                        menuBuffer.delete(0, menuBuffer.length());
                        menuBuffer.append("");
                        short paraPos = Defs.indexOfBufferFrom(data, tagLen, (short) (tagLen + dataLen), Defs.FIELD_SEPARATOR);
                        short paraLen = (short) (paraPos - tagLen - 1);
                        while (true) {
                            short end = Defs.indexOfBufferFrom(data, (short) (paraPos + 1), (short) (tagLen + dataLen), Defs.FIELD_SEPARATOR);
                            if (-1 == end) {
                                menuBuffer.append("");
                                menuBuffer.append((char) (dataLen - paraPos + tagLen - 1));
                                for (short i = (short) (paraPos + 1); i < (tagLen + dataLen); i++) {
                                    menuBuffer.append(data[i]);
                                }
                                menuBuffer.setCharAt(2, (char) (short) (menuCount + 1));
                                dataLen = paraLen;
                                break;
                            }
                            menuBuffer.append("");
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
                    menuBuffer.append("");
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
                short dataPos = tagLen,
                        end = tagLen,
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
                            lineWidth += Actor.font.charWidth(data[end + 1]);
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

            Kindom.show(this);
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
        currentState = stateMain;
        Kindom.show(this);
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

        if ((selectedRow < (visibleRows - 1 + offsetRows)) && (selectedCol < (rows - 1))) {
            moveRow = true;
        }

        if (selectedCol < (rows - 1)) {
            selectedCol++;

            if (selectedRow == (visibleRows - 1 + offsetRows)) {
                pageOffset++;
            }
        } else {
            pageOffset = 0;
            selectedCol = 0;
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

        if (selectedCol > 0) {
            selectedCol--;

            if (selectedRow == 0) {
                pageOffset--;
            }
        } else if (rows > (visibleRows + offsetRows)) {
            // 跳到最后一行
            selectedRow = (short) (visibleRows + offsetRows - 1);
            selectedCol = (short) (rows - 1);
            pageOffset = (short) (rows - visibleRows - offsetRows);
        } else {
            selectedRow = selectedCol = (short) (rows - 1);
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
                Actor.setChatChannel(currentTitleMode);
            } else {
                currentTitleMode = TITLE_MODE_OFF;
                Actor.setChatChannel(currentTitleMode);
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
        for (short i = 0; i < selectedCol; i++) {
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
            inputKey = currentText.charAt(pos + 1);
            argChars[0] = currentText.charAt(pos);
            argChars[1] = currentText.charAt(pos + 1);
            pos += 2;

            if (MENU_TEXT == currentMenu) {
                Actor.targetId = Defs.readInt(argChars, 0);
                short typePos = (short) (pos + 1);
                Actor.msgType = currentText.charAt(typePos);
                pos = (short) (typePos + 1);
            } else {
                argValue = Defs.readInt(argChars, 0);
            }
        }

        short len = (short) currentText.charAt(pos);
        short readPos = (short) (pos + 1);

        Defs.clearChars(inputChars);
        for (short i = 0; i < len; i++) {
            inputChars[i] = currentText.charAt(readPos);
            readPos++;
        }
        int textStart = 0;
        if (stateDialog == currentState) {
            if (currentMenu == MENU_ROOT) {
                if (0x30 == inputKey) {
                    this.midlet.releaseMenu();
                    return;
                }
                if (0x31 == inputKey) {
                    //游戏帮助
                    showText(Defs.CMD_INFO, "", Defs.helpText, (short) 0, (short) Defs.helpText.length);
                } else if (0x32 == inputKey) {
                    //游戏介绍
                    showText(Defs.CMD_INFO, "", Defs.introText, (short) 0, (short) Defs.introText.length);
                } else if (0x33 == inputKey) {
                    this.midlet.shutdown();
                }
            } else if (currentMenu == MENU_SETTINGS) {
                if (0x30 == inputKey) {
                    openState(MENU_ITEMS);
                } else if (0x31 == inputKey) {
                    Kindom.forms.showForm(Defs.CMD_SHOP);
                } else if (0x32 == inputKey) {
                    // 声音.
                    if (Actor.soundOn) {
                        Actor.soundOn = false;
                        Actor.soundLevel = '\u0003';
                    } else {
                        Actor.soundOn = true;
                        Actor.soundLevel = '\0';
                    }
                    resetMenu();
                } else if (0x33 == inputKey) {
                    Actor.sendBuffer[0] = (char) Defs.CMD_SYNC;
                    char[] userId = Defs.intToChars(Actor.userId);
                    Actor.sendBuffer[1] = userId[0];
                    Actor.sendBuffer[2] = userId[1];
                    Network.queueRequest(Actor.sendBuffer, (short) 3);
                    resetMenu();
                }
                if (0x34 == inputKey) {
                    openState(Defs.MENU_OPTIONS);
                } else if (0x35 == inputKey) {
                    openState(Defs.CMD_MAIL);
                } else if (0x36 == inputKey) {
                    Actor.sendBuffer[0] = (char) Defs.CMD_PLAYER;
                    char[] userId = Defs.intToChars(Actor.userId);
                    Actor.sendBuffer[1] = userId[0];
                    Actor.sendBuffer[2] = userId[1];
                    Network.queueRequest(Actor.sendBuffer, (short) 3);
                } else if (0x37 == inputKey) {
                    pendingMenu = 1;
                    Actor.setChatChannel((short) 1);
                } else if (0x38 == inputKey) {
                    showText(Defs.CMD_INFO, "", Defs.helpText, (short) 0, (short) Defs.helpText.length);
                } else if (0x39 == inputKey) {
                    Actor.sendBuffer[0] = (char) Defs.CMD_INFO;
                    char[] userId = Defs.intToChars(Actor.userId);
                    Actor.sendBuffer[1] = userId[0];
                    Actor.sendBuffer[2] = userId[1];
                    Network.queueRequest(Actor.sendBuffer, (short) 3);
                    Kindom.canvas.resetMenu();
                } else if (0x61 == inputKey) {
                    this.midlet.shutdown();
                } else if (0x62 == inputKey) {
                    Actor.sendBuffer[0] = (char) Defs.CMD_QUERY;
                    char[] userId = Defs.intToChars(Actor.userId);
                    Actor.sendBuffer[1] = userId[0];
                    Actor.sendBuffer[2] = userId[1];
                    Actor.sendBuffer[3] = '\u0006';
                    Network.queueRequest(Actor.sendBuffer, (short) 4);
                    Kindom.canvas.resetMenu();
                } else if (0x63 == inputKey) {
                    // 商店列表.
                    Actor.targetId = 10;
                    sendCommand((char) Defs.CMD_SHOP, 0);
                    resetMenu();
                } else if (0x64 == inputKey) {
                    Actor.targetId = 11;
                    sendCommand((char) Defs.CMD_SHOP, 0);
                    resetMenu();
                } else if (0x65 == inputKey) {
                    Actor.targetId = 12;
                    sendCommand((char) Defs.CMD_SHOP, 0);
                    resetMenu();
                }
                return;
            } else if (currentMenu == MENU_ITEMS) {
                if (0x30 == inputKey) {
                    showActorInfo(Actor.getPlayer(), true);
                } else if (0x31 == inputKey) {
                    openState(Defs.CMD_STATUS);
                } else if (0x32 == inputKey) {
                    Actor.sendBuffer[0] = (char) Defs.CMD_BAG;
                    Network.queueRequest(Actor.sendBuffer, (short) 1);
                    Actor.startTitleScroll();
                } else if (0x33 == inputKey) {
                    openState(Defs.CMD_INBOX);
                } else if (0x34 == inputKey) {
                    Actor.sendBuffer[0] = (char) Defs.CMD_FRIENDS;
                    Network.queueRequest(Actor.sendBuffer, (short) 1);
                    Actor.startTitleScroll();
                } else if (0x35 == inputKey) {
                    Actor.sendBuffer[0] = (char) Defs.CMD_TASKS;
                    char[] userId = Defs.intToChars(Actor.userId);
                    Actor.sendBuffer[1] = userId[0];
                    Actor.sendBuffer[2] = userId[1];
                    Network.queueRequest(Actor.sendBuffer, (short) 3);
                    Actor.startTitleScroll();
                }
            } else if (MENU_TEXT == currentMenu) {
                chatSelected = true;
                showText(Defs.CMD_CHAT, "", inputChars, (short) textStart, len);
            } else if (currentMenu == Defs.MENU_OPTIONS) {
                if (0x30 == inputKey) {
                    Defs.soundEnabled = false;
                    Defs.saveSettings();
                } else if (0x31 == inputKey) {
                    Defs.soundEnabled = true;
                    Defs.saveSettings();
                } else if (0x32 == inputKey) {
                    Defs.optionFlags &= ~8;
                    sendPair((short) 2, Defs.optionFlags);
                } else if (0x33 == inputKey) {
                    Defs.optionFlags |= 8;
                    sendPair((short) 2, Defs.optionFlags);
                } else if (0x34 == inputKey) {
                    Defs.optionFlags &= ~4;
                    sendPair((short) 2, Defs.optionFlags);
                } else if (0x35 == inputKey) {
                    Defs.optionFlags |= 4;
                    sendPair((short) 2, Defs.optionFlags);
                } else if (0x36 == inputKey) {
                    Defs.debugMode = false;
                    sendPair((short) 1, (short) 0);
                } else if (0x37 == inputKey) {
                    Defs.debugMode = true;
                    sendPair((short) 1, (short) 1);
                } else if (0x38 == inputKey) {
                    Kindom.forms.showForm(Defs.FORM_ACCOUNT);
                    return;
                }
                backOne();
            } else if (currentMenu == Defs.CMD_STATUS || currentMenu == Defs.CMD_TEAM
                    || currentMenu == Defs.CMD_INBOX || currentMenu == Defs.CMD_FRIENDS) {
                enterState(currentMenu);
            } else if (currentMenu == Defs.CMD_PLAYER || currentMenu == Defs.CMD_MAIL) {
                Actor.targetId = Actor.selectedActorId = argValue;
                enterState(currentMenu);
            } else if (currentMenu == Defs.CMD_BAG || currentMenu == Defs.CMD_EQUIP) {
                Actor.selectedItemId = argValue;
                enterState(currentMenu);
            } else if (currentMenu == Defs.CMD_MOVE) {
                sendCommand((char) Defs.CMD_MOVE, 0);
                Actor.waitingMove = true;
            } else if (currentMenu == MENU_TARGET) {
                if (Defs.CMD_USE == argValue) {
                    sendCommand((char) Defs.CMD_USE, Actor.targetId);
                } else if (1 == argValue) {
                    sendCommand((char) Defs.CMD_SHOP, 0);
                }
            }
        } else if (currentMenu == Defs.CMD_INBOX) {
            if (0x30 == actionKey) {
                Actor.deleteMessage((short) argValue);
                resetMenu();
            } else if (0x31 == actionKey) {
                Kindom.forms.showForm(Defs.FORM_REPLY);
            } else if (0x32 == actionKey) {
                Kindom.forms.showForm(Defs.FORM_REPLY);
            } else if (0x33 == actionKey) {
                sendCommand((char) Defs.CMD_READ_MAIL, (char) argValue);
            }
        } else if (currentMenu == Defs.CMD_STATUS) {
            if (0x30 == actionKey) {
                sendCommand((char) Defs.CMD_VIEW, argValue);
            } else if (0x31 == actionKey) {
                sendCommand((char) Defs.CMD_FIGHT, argValue);
            }
        } else if (currentMenu == Defs.CMD_BAG) {
            if (0x30 == actionKey) {
                sendCommand((char) Defs.CMD_VIEW, argValue);
            } else if (0x31 == actionKey) {
                sendCommand((char) Defs.CMD_DROP, argValue);
            } else if (0x32 == actionKey) {
                sendCommand((char) Defs.CMD_FIGHT, argValue);
            } else if (0x33 == actionKey) {
                sendCommand((char) Defs.CMD_PICKUP, argValue);
            } else if (0x34 == actionKey) {
                Actor.transferId = argValue;
                Kindom.forms.showForm(Defs.CMD_TRANSFER);
            }
        } else if (currentMenu == Defs.CMD_EQUIP) {
            if (0x30 == actionKey) {
                Actor.sendBuffer[0] = (char) Defs.CMD_USE;
                char[] userId = Defs.intToChars(Actor.userId);
                Actor.sendBuffer[1] = userId[0];
                Actor.sendBuffer[2] = userId[1];
                Actor.sendBuffer[3] = (char) Actor.targetId;
                Actor.sendBuffer[4] = '\u0003';
                Actor.sendBuffer[5] = (char) argValue;
                Network.queueRequest(Actor.sendBuffer, (short) 6);
                Actor.startTitleScroll();
                Kindom.canvas.resetMenu();
            }
        } else if (currentMenu == Defs.CMD_TEAM) {
            if (0x30 == actionKey) {
                sendCommand((char) Defs.CMD_VIEW, argValue);
            } else if (0x31 == actionKey) {
                sendCommand((char) Defs.CMD_REMOVE, argValue);
            }
            backOne();
        } else if (currentMenu == Defs.CMD_GIVE) {
            Kindom.forms.showForm(Defs.CMD_GIVE);
        } else if (currentMenu == SUB_FOUR) {
            if (0x30 == actionKey) {
                sendTextCommand(commandChars, (short) 1, (short) commandChars[0], Defs.CMD_SEND_TEXT);
            }
        } else if (currentMenu == SUB_NONE) {
            if (false == chatSelected) {
                // 找到冒号之前的部分
                short offset;
                for (offset = 1; offset < len && ':' != inputChars[offset]; offset++) {
                }
                sendBytes(inputChars, offset, (short) 1);
            }
            resetMenu();
            return;
        } else if (currentMenu == SUB_THREE) {
            if (0x30 == actionKey) {
                Kindom.forms.showForm((short) 0);
            } else if (0x31 == actionKey) {
                sendTextCommand(commandChars, (short) 1, (short) commandChars[0], Defs.CMD_SEND_TEXT);
            }
        } else if ((currentMenu == Defs.CMD_PLAYER) || (currentMenu == Defs.CMD_MAIL)) {
            if (0x30 == actionKey) {
                Kindom.forms.showForm((short) 0);
            } else if (0x31 == actionKey) {
                Kindom.forms.showForm(Defs.CMD_GOLD);
            } else if (0x32 == actionKey) {
                sendCommand((char) Defs.CMD_BAG, 0);
                currentMenu = Defs.CMD_GIVE;
                pendingMenu = currentMenu;
            } else if (0x33 == actionKey) {
                // 删除
                sendCommand((char) Defs.CMD_DELETE, argValue);
            } else if (0x34 == actionKey) {
                // 领取
                sendCommand((char) Defs.CMD_RECEIVE, argValue);
            } else if (0x35 == actionKey) {
                sendCommand((char) Defs.CMD_MAIL, argValue);
            } else if (0x36 == actionKey) {
                // 写信
                Kindom.forms.showForm(Defs.CMD_SEND_TEXT);
            } else if (0x38 == actionKey) {
                sendCommand((char) Defs.CMD_SHOP, Actor.targetId);
            } else if (0x39 == actionKey) {
                sendCommand((char) Defs.MSG_SYSTEM, Actor.targetId);
            } else if (0x61 == actionKey) {
                sendCommand((char) Defs.CMD_TRADE, Actor.targetId);
            }
        } else if (currentMenu == Defs.CMD_FRIENDS) {
            if (0x30 == actionKey) {
                sendCommand((char) Defs.CMD_FRIEND_ACCEPT, argValue);
            } else if (0x31 == actionKey) {
                sendCommand((char) Defs.CMD_FRIEND_REJECT, argValue);
            }
        }
    }

    /**
     * 消息框的确认键
     */
    private void confirmRow() {
        if (currentMenu != SUB_ONE) {
            if (currentMenu == SUB_TWO) {
                Kindom.forms.showForm((short) 0);
                return;
            }
            if (currentMenu == SUB_FIVE) {
                sendCommand((char) Defs.CMD_MOVE, 0);
                Actor.waitingMove = true;
                return;
            }
            if (currentMenu == SUB_SIX) {
                Actor.selectedActorId = Actor.targetId;
                enterState(Defs.CMD_PLAYER);
            } else if (0 == menuBuffer.length()) {
                backOne();
                return;
            }
        }
        currentState = stateInput;
        selectedRow = 0;
        selectedCol = 0;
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
                selectedCol = 0;
            } else if (currentState == stateMessage) {
                currentMenu = historyParams[historyDepth];
            } else {
                currentState = stateMain;
            }
        } else {
            historyDepth = 0;
            Kindom.show(this);
            currentState = stateMain;
        }
    }

    /**
     * 发送命令
     * @param type
     * @param data
     */
    protected static void sendCommand(char type, int data) {
        boolean immediate = true;
        Actor player = Actor.getPlayer();

        Kindom.show(Kindom.waitScreen);

        Actor.sendBuffer[0] = type;

        char[] dataL = Defs.intToChars(data);
        Actor.sendBuffer[1] = dataL[0];
        Actor.sendBuffer[2] = dataL[1];

        // 这些命令发送后直接退出菜单
        if ((type == Defs.CMD_PICKUP)
                || (type == Defs.CMD_REMOVE) || (type == Defs.CMD_TRANSFER)
                || (type == Defs.CMD_DROP) || (type == Defs.CMD_FIGHT)
                || (type == Defs.CMD_DELETE) || (type == Defs.CMD_RECEIVE)
                || (type == Defs.CMD_MAIL) || (type == Defs.CMD_SHOP)
                || (type == Defs.CMD_TARGET) || (type == Defs.CMD_TRADE)
                || (type == Defs.CMD_FRIEND_ACCEPT) || (type == Defs.CMD_FRIEND_REJECT)) {
            immediate = false;
        }

        if ((type == Defs.CMD_TEAM)
                || (type == Defs.CMD_JOIN) || (type == Defs.CMD_REMOVE) || (type == Defs.CMD_TRANSFER)) {
            Actor.sendBuffer[0] = (char) Defs.CMD_ACTOR_OP;
            Actor.sendBuffer[1] = type;

            if (type == Defs.CMD_TRANSFER) {
                char[] mapId = Defs.intToChars(Actor.mapId);
                Actor.sendBuffer[2] = mapId[0];
                Actor.sendBuffer[3] = mapId[1];
            } else {
                char[] actorId = Defs.intToChars(Actor.targetId);
                Actor.sendBuffer[2] = actorId[0];
                Actor.sendBuffer[3] = actorId[1];
            }

            char[] dataL1 = Defs.intToChars(data);
            Actor.sendBuffer[4] = dataL1[0];
            Actor.sendBuffer[5] = dataL1[1];

            Network.queueRequest(Actor.sendBuffer, (short) 6);
        } else if (type == Defs.CMD_MOVE) {
            Actor.sendBuffer[1] = (char) player.tileX;
            Actor.sendBuffer[2] = (char) player.tileY;
            Actor.sendBuffer[3] = '\u0001';
            Actor.sendBuffer[4] = Actor.moveDir;
            Actor.sendBuffer[5] = Actor.moveStep;
            Network.queueRequest(Actor.sendBuffer, (short) 6);
        } else if (type == Defs.CMD_SHOP) {
            Actor.sendBuffer[1] = '\u0001';
            char[] actorId = Defs.intToChars(Actor.targetId);
            Actor.sendBuffer[2] = actorId[0];
            Actor.sendBuffer[3] = actorId[1];
            Actor.sendBuffer[4] = '\0';
            Network.queueRequest(Actor.sendBuffer, (short) 5);
        } else if (type == Defs.CMD_PICKUP) {
            Actor.sendBuffer[3] = (char) player.tileX;
            Actor.sendBuffer[4] = (char) player.tileY;
            Actor.sendBuffer[5] = (char) player.facing;
            Network.queueRequest(Actor.sendBuffer, (short) 6);
        } else if (type == Defs.CMD_TARGET) {
            Actor target = Actor.findActorAt(player, player.tileX, player.tileY);

            if (null != target) {
                char[] targetActorId = Defs.intToChars(target.id);
                Actor.sendBuffer[3] = targetActorId[0];
                Actor.sendBuffer[4] = targetActorId[1];
            } else {
                Actor.sendBuffer[3] = '\0';
                Actor.sendBuffer[4] = '\0';
            }

            Actor.sendBuffer[5] = (char) player.tileX;
            Actor.sendBuffer[6] = (char) player.tileY;
            Actor.sendBuffer[7] = (char) player.facing;
            Network.queueRequest(Actor.sendBuffer, (short) 8);
        } else {
            Network.queueRequest(Actor.sendBuffer, (short) 4);
        }
        // 删除或领取之后刷新信件
        if ((type == Defs.CMD_DELETE) || (type == Defs.CMD_RECEIVE)) {
            Actor.sendBuffer[0] = (char) Defs.CMD_MAIL;
            Network.queueRequest(Actor.sendBuffer, (short) 3);
        }
        if (true == immediate) {
            Actor.startTitleScroll();
        } else if ((type != Defs.CMD_REMOVE) && (type != Defs.CMD_TARGET)) {
            Kindom.canvas.resetMenu();
        }
    }

    protected static void sendBytes(char[] data, short offset, short length) {
        sendTextCommand(data, (short) 0, offset, length);
    }

    protected static void sendTextCommand(char[] data, short offset, short length, short action) {
        char[] inputData = data;
        short skip = length;
        if (skip > 0) {

            if (skip > 50) {
                skip = 50;
            }

            Actor.sendBuffer[0] = (char) action;
            if (Defs.CMD_GOLD == action) {
                char[] actorId = Defs.intToChars(Actor.selectedActorId);
                Actor.sendBuffer[1] = actorId[0];
                Actor.sendBuffer[2] = actorId[1];
                char[] totalGold = new char[2];

                Defs.writeIntChars(Integer.parseInt(new String(data, offset, skip)), totalGold);

                Actor.sendBuffer[3] = totalGold[0];
                Actor.sendBuffer[4] = totalGold[1];
                Network.queueRequest(Actor.sendBuffer, (short) 5);

            } else if (Defs.CMD_GIVE == action) {
                char[] actorId = Defs.intToChars(Actor.selectedActorId);
                Actor.sendBuffer[1] = actorId[0];
                Actor.sendBuffer[2] = actorId[1];

                char[] tempId = Defs.intToChars(Actor.selectedItemId);
                Actor.sendBuffer[3] = tempId[0];
                Actor.sendBuffer[4] = tempId[1];
                Actor.sendBuffer[5] = (char) Short.parseShort(new String(data, 0, skip));
                Network.queueRequest(Actor.sendBuffer, (short) 6);
            } else if (Defs.CMD_SEND_TEXT == action) {
                Actor.sendBuffer[1] = (char) skip;
                for (short i = 0; i < skip; i++) {
                    Actor.sendBuffer[i + 2] = inputData[offset + i];
                }

                Network.queueRequest(Actor.sendBuffer, (short) (2 + skip));

                Actor.sendBuffer[0] = (char) Defs.CMD_MAIL;
                Network.queueRequest(Actor.sendBuffer, (short) 1);

                Kindom.canvas.resetMenu();
                return;
            } else {
                Actor.sendBuffer[0] = (char) Defs.CMD_SHOP;
                Actor.sendBuffer[1] = (char) action;
                Actor.sendBuffer[4] = (char) skip;
                for (short i = 0; i < skip; i++) {
                    Actor.sendBuffer[i + 5] = inputData[offset + i];
                }

                char[] targetActorId = Defs.intToChars(Actor.targetId);
                Actor.sendBuffer[2] = targetActorId[0];
                Actor.sendBuffer[3] = targetActorId[1];

                Network.queueRequest(Actor.sendBuffer, (short) (5 + skip));
            }

        }
        Kindom.canvas.resetMenu();
    }

    //选项设置相关
    private void sendPair(short type, short len) {
        Actor.sendBuffer[0] = (char) Defs.CMD_OPTION;
        Actor.sendBuffer[1] = '\u0001';
        Actor.sendBuffer[2] = (char) type;
        Actor.sendBuffer[3] = (char) len;
        Network.queueRequest(Actor.sendBuffer, (short) 4);
    }

    protected void setText(StringBuffer text) {
        textPayload = text;
        openState(MENU_TEXT);
    }

    public static void addEffect(Actor actor, short effect, short tileX, short tileY, short color, short size, short value) {
        if (EFFECT_HIT == effect) {
            actor.hitValue = (char) value;
            actor.lastHitTime = System.currentTimeMillis();
            return;
        }

        for (short i = 0; i < effectSlots; i++) {
            if (-1 == effectTypes[i]) {
                short x, y;

                if (effect == EFFECT_SPRITE) {
                    x = (short) ((tileX * Defs.TILE_WIDTH) - Actor.viewX);
                    y = (short) ((tileY * Defs.TILE_HEIGHT) - Actor.viewY);
                } else {
                    // 格子中央.
                    x = (short) ((tileX * Defs.TILE_WIDTH) + (Defs.TILE_WIDTH / 2) - Actor.viewX);
                    y = (short) ((tileY * Defs.TILE_HEIGHT) - Defs.TILE_LIFT - Actor.viewY);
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
                        Actor.addSkillId(effect);
                    } else {
                        Actor.removeSkillId(effect);
                    }
                }

                return;
            }
        }
    }

    public static void updateEffects() {
        for (short i = 0; i < effectSlots; i++) {
            Actor actor = effects[i];
            if ((EFFECT_SPRITE != effectTypes[i])
                    && (-1 != effectTypes[i])
                    && (null != actor)
                    && (false == actor.alive)) {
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
                    Actor.showBubble = true;
                    Actor.bubbleIndex = effectValue[i];
                } else {
                    Actor.showBubble = false;
                }
            } else if (EFFECT_SPIN == effectTypes[i]) {
                stepSpin(i);
            } else if (EFFECT_PULSE == effectTypes[i]) {
                stepPulse(i);
            } else if (EFFECT_SWAY == effectTypes[i]) {
                stepSway(i);
            } else if (EFFECT_SHAKE_ALT == effectTypes[i]) {
                stepShake(i);
            } else if (EFFECT_DROP == effectTypes[i]) {
                actor.hidden = true;
                stepDrop(i);
            } else if (EFFECT_FADE_OUT == effectTypes[i]) {
                actor.hidden = true;
                stepFadeOut(i);
            } else if ((null != actor)
                    && (false == actor.alive)) {
                actor.attacking = false;
                actor.hidden = false;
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
            Actor.drawFrame(spriteImages[0], spriteFrames[SPRITE_SECOND][effectFrame[i]], effectX[i], effectY[i]);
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
                    Actor.drawFrame(spriteImages[0], spriteFrames[SPRITE_THIRD][effectFrame[i]], (short) (xi + (cols * 13)), (short) (yi + (rows * 13)));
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
            Actor.setColor((short) 255, (short) 255, (short) 255);

            // 飘动的数字
            Actor.drawText(String.valueOf(effectSize[i]), effectX[i], effectY[i]);
            effectTicks[i]++;
        } else {
            effectTypes[i] = -1;
        }
    }

    protected static void showActorInfo(Actor actor, boolean forLocal) {
        Defs.clearChars(Actor.sendBuffer);

        Actor.infoBuffer.getChars(0, Actor.infoBuffer.length(), Actor.sendBuffer, 0);

        if (forLocal) {
            Kindom.canvas.showText(Defs.MSG_SYSTEM, "", Actor.sendBuffer, (short) 0, (short) Actor.infoBuffer.length());
        }
    }

    private static void stepWhite(short i) {
        int imageType = 0;

        if (effectFrame[i] < 4) {
            if (0 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 11), (short) (effectY[i] - 13));
            } else if (1 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 16), (short) (effectY[i] - 17));
            } else if (2 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 13), (short) (effectY[i] - 19));
            } else if (3 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 8), (short) (effectY[i] - 16));
            }

            effectFrame[i]++;
        } else if (true == Actor.loopEffects) {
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
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 10), (short) (effectY[i] - 12));
            } else if (1 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 16), (short) (effectY[i] - 14));
            } else if (2 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 24), (short) (effectY[i] - 22));
            } else if (3 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 6), (short) (effectY[i] - 15));
            }

            effectFrame[i]++;
        } else if (true == Actor.loopEffects) {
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
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 11), (short) (effectY[i] - 14));
            } else if (1 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 17), (short) (effectY[i] - 17));
            } else if (2 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 10), (short) (effectY[i] - 17));
            } else if (3 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 10), (short) (effectY[i] - 13));
            }

            effectFrame[i]++;
        } else if (true == Actor.loopEffects) {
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
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 14), (short) (effectY[i] - 25));
            } else if (1 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 14), (short) (effectY[i] - 24));
            } else if (2 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 11), (short) (effectY[i] - 21));
            } else if (3 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 15), (short) (effectY[i] - 11));
            }

            effectFrame[i]++;
        } else if (true == Actor.loopEffects) {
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
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 16), (short) (effectY[i] - 20));
            } else if (1 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 18), (short) (effectY[i] - 32));
            } else if (2 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 20), (short) (effectY[i] - 34));
            } else if (3 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 22), (short) (effectY[i] - 27));
            }

            effectFrame[i]++;
        } else if (true == Actor.loopEffects) {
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
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 8), (short) (effectY[i] - 41));
            } else if (1 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 9), (short) (effectY[i] - 35));
            } else if (2 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 20), (short) (effectY[i] - 28));
            } else if (3 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 20), (short) (effectY[i] - 29));
            }

            effectFrame[i]++;
        } else if (true == Actor.loopEffects) {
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
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][0], (short) (effectX[i] - 5), (short) (effectY[i] - 16));
            } else if (1 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][1], (short) (effectX[i] - 17), (short) (effectY[i] - 7));
            } else if (2 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][2], (short) (effectX[i] - 9), (short) (effectY[i] - 11));
            } else if (3 == effectFrame[i]) {
                Actor.drawFrame(spriteImages[imageType], spriteFrames[imageType][3], (short) (effectX[i] - 11), (short) (effectY[i] - 17));
            }
            effectFrame[i]++;
        } else if (true == Actor.loopEffects) {
            effectFrame[i] = 0;
            effectTypes[i] = EFFECT_FADE_OUT;
        } else {
            effectTypes[i] = -1;
        }
    }
}
