import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

public class MainCanvas extends GameScreen {

    Image[] introImages;//开机动画图片
    Image logoImage;//开机动画logo
    boolean exitPending;
    boolean menuActive;//主菜单选择了继续游戏
    Image splashImage;//开机动画当前logo
    Image bannerImage;
    private int lastScreen;
    private static final int MAX_ENTRIES = 64;
    int introTick;
    public static final short PLAYER_REF = -100;
    private static final int BAR_PLAYER = 0;
    private static final int BAR_POWER = 1;
    private static final int BAR_BOSS = 2;
    private static final int SECTION_NONE = 0;
    private static final int SECTION_SPRITE = 4;
    private static final int SECTION_TRIGGER = 5;
    private static final int SECTION_STATS = 6;
    private static final int SECTION_EXTRA = 7;
    private static final int SECTION_ANIM = 13;
    private static final int ROW_SPECIAL = 1;
    private static final int ROW_VALUE_A = 2;
    private static final int ROW_VALUE_B = 3;
    private static final int ROW_SPRITE = 4;
    private static final int ROW_TRIGGER = 5;
    private static final int ROW_STATS = 6;
    private static final int ROW_ANIM = 13;
    private static final int SAVE_STAGE = 0;
    private static final int SAVE_SCORE = 1;
    private static final int SAVE_LEVEL = 2;
    private static final int SAVE_TIME = 3;
    private static final int KEY_0 = 0;
    private static final int KEY_1 = 1;
    private static final int KEY_2 = 2;
    private static final int KEY_3 = 3;
    private static final int KEY_4 = 4;
    private static final int KEY_5 = 5;
    private static final int KEY_6 = 6;
    private static final int KEY_7 = 7;
    private static final int KEY_8 = 8;
    private static final int KEY_9 = 9;
    // 脚本指令
    static final int OP_SET_STATE = 0;
    static final int OP_WAIT = 1;
    static final int OP_END = 2;
    static final int OP_ALT_UPDATE = 3;
    static final int OP_CONSUME = 5;
    static final int OP_DIALOG = 9;
    static final int OP_SET_POS = 11;
    static final int OP_WAIT_SCROLL = 13;
    static final int OP_SET_ACTIVE = 15;
    static final int OP_APPLY_FLAGS = 16;
    static final int OP_SAVE = 17;
    static final int OP_SPAWN = 18;
    static final int OP_RESUME = 19;
    static final int OP_WAIT_AREA = 21;
    static final int OP_FOCUS = 22;
    static final int OP_WAIT_ENEMIES = 23;
    static final int OP_SET_FRAME = 24;
    static final int OP_FILL_POWER = 25;
    static final int OP_CHECK_ANIM = 26;
    static final int OP_SET_HP = 27;
    static final int OP_SET_TRIGGERS = 28;
    static final int OP_SET_BOUNDS = 29;
    static final int OP_SCROLL = 30;
    static final int OP_SET_ACTION = 31;
    public int itemFrame;
    public int lowThreshold;
    public int maxMeter;
    public int blinkPeriod;
    public int meterValue;
    public int pendingMeter;
    public int bossBar;
    public int iconFrame;
    public static int stageNumber;
    public TileMap stageMap;
    public SpriteFrames digitSprite;
    public byte glyphOne = 1;
    public byte glyphTwo = 2;
    public byte glyphThree = 3;
    public byte glyphFour = 4;
    public char slotCharA = '\0';
    public char slotCharB = '\u0001';
    public char slotCharC = '\u0002';
    public char slotCharD = '\u0003';
    public char slotCharE = '\u0004';
    public char dateSeparator = '\u0005';
    public char timeSeparator = '\u0006';
    public Actor[] actors;
    public SpriteFrames[] sprites;
    public byte[] spriteKinds;
    public String[] extraTexts;
    public short playerIndex;
    public byte saveLevel = -1;
    public short focusActor;
    public int savedEnemyCounter;
    public int enemyCounter;
    public int visibleEnemies;
    public int hostileCount;
    public byte[][] frameTable;
    public byte[][] glyphMetrics;
    public SpriteFrames[] secondSprites;
    public long timeLimit;
    public SpriteFrames qteSprite;
    public int pressIndex;
    public int sliderPos;
    public int sliderLength;
    public int sliderCenter;
    public int sequenceLength;
    public int qteX;
    public int qteY;
    public int[] sequenceKeys;
    public int qteBaseY;
    public int sliderX;
    public int sliderY;
    public int sliderWidth;
    public int sequenceSpacing;
    public int qteDistance;
    public ByteReader script;
    public byte[][] scriptData;
    public int startStage;
    public boolean dialogActive;
    public int dialogAnimStep;
    public int dialogActor;
    public boolean altUpdate;
    public int comboLevel;
    public String splashResource = "/L";
    private Image hudImage;
    private int itemX;
    private int itemY;
    private int shownMeter;
    private int meterSteps;
    public static char[] scoreDigits = {'0'};
    private long saveTime;
    private int bestScore = 0;
    private int bestStage = 0;
    private long bestTime = 0L;
    private char[] dateText;
    private char[] timeText;
    private int[] scoreEntries;
    private int pendingScore;
    private int comboTimer;
    private int comboIndex;
    private int scoreFrame;
    private int comboFrameA;
    private int comboFrameB;
    private int tierA;
    private int tierB;
    private int tierC;
    private int tierD;
    private int playerBarFrame;
    private int bossBarFrame;
    private int comboBase;
    private int comboLimit;
    private int entryLife;
    private int scoreSlots;
    private int scoreNumberX;
    private int scoreNumberY;
    private int[] comboPositions;
    private int comboY;
    private int scoreEntryX;
    private int scoreStartY;
    private int scoreRowHeight;
    private short[][] uiLayouts;
    private int saveCursor = 0;
    private TileMap secondMap;
    private int secondScrollStep;
    private int secondStartOffset;
    private SpriteFrames uiSprite;
    private int helpTextX;
    private int helpTextY;
    private short promoX;
    private short promoY;
    private String[] menuTexts;
    private String[] mainMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "英雄奖金", "游戏设置", "关于我们", "退出游戏"};
    private String[] pauseMenuItems = {"返回游戏", "回主菜单", "游戏帮助", "游戏设置"};
    private String[] promptTexts;
    private String[] buttonLabels;
    private String[] saveLabels;
    private String[] scoreLabels;
    private TextPager infoMenu = new TextPager(20);
    private TextPager creditsMenu = new TextPager(20);
    private TextPager dialogBox = new TextPager(5);
    private int[][] menuActions;
    private SpriteFrames menuFrame;
    private long loadStartTime;
    private int dataIndex;
    private ResourceReader resources;
    private int loadStep;
    private int transitionStep;
    private int menuBaseY;
    private short layoutGap;
    private short menuCount;
    private short menuSpacing;
    private int startMenuIndex;
    private int menuY;
    private int menuX;
    private short menuRow;
    private short optionsSpacing;
    private short layoutPad;
    private int menuCol;
    private int infoY;
    private int infoX;
    private short infoRow;
    private short pageCount;
    private short helpSpacing;
    private int pageIndex;
    private int helpY;
    private int helpX;
    private short pauseMenuRow;
    private int saveX;
    private int saveY;
    private int scoreX;
    private int scoreY;
    private Image screenImage;
    int startTarget;
    boolean loadingStarted;
    private int loadStepCount;
    private int loadTotal;
    private int loadBarScale;
    private int frameTick;
    private int activeCount;
    private int[] activeIndices;
    private int[] sortKeys;
    private short[] sortOrder;
    private Actor[] platforms;
    private int platformCount;
    private Actor[] pickups;
    private int pickupCount;
    private int actorSlots;
    private byte[][] dataRows;
    private byte[][] animRows;
    private int dataSetIndex = 0;
    private int specialIndex;
    private int valueRowB;
    private int valueRowA;
    private int animRowIndex;
    private int triggerRowIndex;
    private SpriteFrames qteFrame;
    private String[] dialogTexts;
    private Vector redirects = new Vector<>();
    private int dialogHeight;
    private int dialogY;

    private void loadImages() {
        //开机加载
        introImages = new Image[11];
        try {
            for (int i = 0; i < introImages.length - 1; i++) {
                introImages[i] = Image.createImage("/kaiji/00" + i + ".png");
            }
            introImages[10] = Image.createImage("/kaiji/soundAsk.png");
            logoImage = Image.createImage("/shouping.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public MainCanvas() {
        showScreen(0);
        loadImages();
        new Thread(this).start();
    }

    public Actor addActor(int kind, int x, int y, int z, int mode, int flag, int state, int parentIndex) {
        short id = findFreeSlot();
        if (id < 0) {
            return null;
        }
        Actor actor = new Actor(kind, x, y, z, mode, flag, state);
        actor.uid = id;
        actor.parentIndex = (short) parentIndex;
        if (parentIndex >= 0) {
            actors[parentIndex].childCount++;
        }
        actors[id] = actor;
        return actor;
    }

    public void tickCombo() {
        pendingScore += 100;//分数增加
        if (comboTimer >= comboLimit) {
            comboLevel = 0;//comboLevel是连击等级
        }
        comboTimer = 0;
    }

    public int getPlayerState() {

        if (meterValue < maxMeter) {
            if (meterValue <= lowThreshold && actors[playerIndex].hp + meterValue <= 75) {//lowThreshold是一个阈值
                return -1;
            }
            return 0;
        }
        if (actors[playerIndex].hp < actors[playerIndex].maxHp >> 1) {
            return 2;
        }
        return 1;
    }

    public int countTouching(Actor source, int filterType) {
        if (GameScreen.currentScreen != 256) {
            return 0;
        }
        int blockedFlags = 0;
        int count = 0;
        for (int i = 0; i < activeCount; i++) {
            Actor target;
            int offset;
            if (((target = actors[activeIndices[i]]).stateType & filterType) == 0
                    || source == target
                    || (offset = source.collisionSide(target)) < 0) {
                continue;
            }
            if (source.uid == playerIndex && blockedFlags < 3 && target.stateType == 4) {
                blockedFlags |= offset >= 2 ? 2 : 1;
            }
            if (target.attackTarget(offset, source) || source == actors[playerIndex]) {
                count++;
            }
        }
        if (blockedFlags > 0 && blockedFlags < 3) {
            if (source.setFacing(blockedFlags == 1)) {
                source.velX = 0;
            }
        }
        return count;
    }


    public void drawHealthBar(int centerX, int y, int value, int max, int color) {
        int barScale = 30;
        int barTotal = 200;
        int filled = scaleValue(barScale, value, barTotal);
        int width = scaleValue(barScale, max, barTotal);
        int x = centerX - (width >> 1);
        if (x < 0) {
            x = 0;
        }
        if (x > GameScreen.screenWidth - width) {
            x = GameScreen.screenWidth - width;
        }
        GameScreen.graphics.setClip(x, y, width + 1, 3);
        if (filled > 0) {
            GameScreen.graphics.setColor(0x737373);
            GameScreen.graphics.fillRect(x, y + 1, width, 2);
            GameScreen.graphics.setColor(color);
            GameScreen.graphics.fillRect(x + 1, y, filled, 2);
        } else {
            GameScreen.graphics.setColor((frameTick & 1) > 0 ? -1 : 0x737373);
            GameScreen.graphics.fillRect(x, y, width + 1, 3);
        }
    }

    public void drawNumber(int x, int y, char[] array, int font, int gap, int anchor) {
        int count = array.length;
        if ((anchor & 32) > 0) {
            anchor -= 16;
            y -= glyphMetrics[font][2];
        }
        int step = gap + glyphMetrics[font][1];
        int frameOffset = glyphMetrics[font][0] - 48;
        int drawX;
        switch (anchor) {
            case 17:
                drawX = x + ((count * step >> 1) - step);
                break;
            case 20:
                drawX = x + (count * step - step);
                break;
            case 24:
                drawX = x - step;
                break;
            default:
                return;
        }
        while (count-- > 0) {
            digitSprite.drawFrame(drawX, y, array[count] + frameOffset, false, true);
            drawX -= step;
        }
    }

    public void drawOutlinedText(String s, int x, int y, int color, int outline, int anchor) {
        GameScreen.resetClip();
        if ((anchor & 2) != 0) {
            y -= GameScreen.smallFont.getHeight() >> 1;
            anchor -= 2;
            anchor += 16;
        }
        GameScreen.graphics.setFont(GameScreen.smallFont);
        GameScreen.graphics.setColor(outline);
        GameScreen.graphics.drawString(s, x - 1, y, anchor);
        GameScreen.graphics.drawString(s, x, y - 1, anchor);
        GameScreen.graphics.drawString(s, x + 1, y, anchor);
        GameScreen.graphics.drawString(s, x, y + 1, anchor);
        GameScreen.graphics.setColor(color);
        GameScreen.graphics.drawString(s, x, y, anchor);
    }


    public void drawClippedText(String s, int x, int y, int color, int bandColor, int outline, int anchor) {
        int h = GameScreen.smallFont.getHeight();
        if ((anchor & 2) != 0) {
            y -= h >> 1;
            anchor -= 2;
            anchor += 16;
        }
        drawOutlinedText(s, x, y, color, outline, anchor);
        if (h <= 6) {
            return;
        }
        if ((anchor & 0x20) != 0) {
            GameScreen.graphics.clipRect(0, y - h + 3, GameScreen.screenWidth, h - 6);
        } else {
            GameScreen.graphics.clipRect(0, y + 3, GameScreen.screenWidth, h - 6);
        }
        GameScreen.graphics.setColor(bandColor);
        GameScreen.graphics.drawString(s, x, y, anchor);
    }

    public byte[] getSpriteData(int key) {
        int row = findDataRow(ROW_SPRITE, key);
        if (row > 0 && row < dataRows.length) {
            return dataRows[row];
        }
        return null;
    }

    public int lookupAuxValue(int flag) {
        if (animRowIndex > 0 && animRowIndex < animRows.length) {
            byte[] auxRow = animRows[animRowIndex];
            int stride = 5;
            for (int i = auxRow.length - 3; i > 0; i -= stride) {
                if (1 << auxRow[i] == flag) {
                    return auxRow[i - 1];
                }
            }
            return 0;
        }
        return 0;
    }

    public byte[] getByteRow(int key) {
        byte[] array = {127, 127, 127};
        if (triggerRowIndex > 0 && triggerRowIndex < dataRows.length) {
            byte[] row = dataRows[triggerRowIndex];
            int stride = 5;
            int i = row.length - stride + 1;
            while (i > 0) {
                if (row[i] != key) {
                    i -= stride;
                } else {
                    int j = array.length;
                    while (--j >= 0) {
                        array[j] = row[i + j + 1];
                    }
                    break;
                }
            }
            return array;
        }
        return array;
    }

    public Actor findTarget(Actor actor, int filterType) {
        for (int i = 0; i < activeCount; i++) {
            Actor other;
            if ((other = actors[activeIndices[i]]) != null && (other.stateType & filterType) != 0 && actor != other && actor.overlaps(other)) {
                return other;
            }
        }
        return null;
    }

    public int getRowValue(int key) {
        if (valueRowA > 0 && valueRowA < dataRows.length) {
            byte[] row = dataRows[valueRowA];
            int stride = 3;
            for (int i = row.length - stride + 1; i > 0; i -= stride) {
                if (row[i] == key) {
                    return row[i + 1];
                }
            }
            return 0;
        }
        return 0;
    }

    public int getRowValueB(int key) {
        if (valueRowB > 0 && valueRowB < dataRows.length) {
            byte[] row = dataRows[valueRowB];
            int stride = 3;
            for (int i = row.length - stride + 1; i > 0; i -= stride) {
                if (row[i] == key) {
                    return row[i + 1];
                }
            }
            return 0;
        }
        return 0;
    }

    public int findCollision(Actor actor, int filterType) {
        int force = 0;
        Actor other;
        for (int i = 0; i < activeCount && ((other = actors[activeIndices[i]]) == null || other.uid == actor.uid
                || (other.stateType & filterType) == 0 || !other.active
                || (other.velX | other.velY) != 0 || (force = actor.separationForce(other)) == 0); i++) {
        }
        return force;
    }

    public byte[] getAnimData(int key) {
        int row = findDataRow(ROW_ANIM, key);
        if (row > 0 && row < animRows.length) {
            return animRows[row];
        }
        return null;
    }

    public int getSpecialValue(int key, int flag) {
        if (this.specialIndex > 0 && this.specialIndex < dataRows.length) {
            byte[] data = dataRows[this.specialIndex];
            int stride = 5;
            for (int i = data.length - stride + 1; i > 0; i -= stride) {
                if (data[i] == key && 1 << data[i + 1] == flag) {
                    return 100 * data[i + 2] + data[i + 3];
                }
            }
            return 0;
        }
        return 0;
    }

    public void applyStats(Actor actor) {
        if (animRowIndex > 0 && animRowIndex < animRows.length) {
            byte[] row = animRows[animRowIndex];
            int stride = 5;
            for (int i = row.length - stride + 1; i > 0; i -= stride) {
                if (row[i] == actor.animIndex) {
                    actor.mode = 1 << row[i + 1];
                    actor.maxHp = row[i + 2] * 100 + row[i + 3];
                    break;
                }
            }
            return;
        }
    }

    public short findFreeSlot() {
        short slot;
        for (slot = 1; slot < actorSlots; slot++) {
            if (actors[slot] == null) {
                return slot;
            }
        }
        if (actorSlots == actors.length) {
            return -1;
        }
        actorSlots++;
        return slot;
    }

    public void runScript() {
        if (altUpdate)//默认为false
        {
            return;
        }
        if (script.state != ByteReader.STATE_READY) {
            return;
        }
        do {
            if (script.state == ByteReader.STATE_END) {
                stopScript();
                return;
            }
            script.statementIndex++;//状态指针递增
            switch (script.readByte()) {//读数据，为选择准备
                case OP_SET_STATE: {
                    setActorState();
                    continue;
                }
                case OP_WAIT: {
                    script.suspend();
                    return;
                }
                case OP_END: {
                    stopScript();
                    return;
                }
                case OP_ALT_UPDATE: {
                    altUpdate = 0 < script.readByte();//如果读出来的数字大于0，则执行true
                    continue;
                }
                case OP_CONSUME:
                    script.tryConsume(1);
                    return;
                case OP_DIALOG: {
                    showDialog(resolveActorId(script.readByte()), dialogTexts[script.readByte()]);
                    return;
                }
                case OP_SET_POS: {
                    setActorOffset();
                    continue;
                }
                case OP_WAIT_SCROLL: {
                    if (stageMap.anchorX != stageMap.offsetX) {
                        script.rewind(1);
                    }
                    return;
                }
                case OP_SET_ACTIVE: {
                    setActorFlag(script.readByte(), script.readByte() == 0);
                    continue;
                }
                case OP_APPLY_FLAGS: {
                    getActor(script.readByte()).applyFlags(script.readByte());
                    continue;
                }
                case OP_SAVE: {
                    saveGame();
                    continue;
                }
                case OP_SPAWN: {
                    runSpawnCommand(script, getActor(script.readByte()));
                    continue;
                }
                case OP_RESUME: {
                    byte actorRef = script.readByte();
                    Actor actor = getActor(actorRef);
                    actor.script.resume(" 继：主脚本语句" + script.statementIndex + "; 对象" + actorRef + "; xmlIdx=" + actor.typeId + "; 场景索引=" + actor.uid + "; 对象语句");
                    script.readByte();
                    continue;
                }
                case OP_WAIT_AREA: {
                    if (!canActNow()) {
                        return;
                    }
                    continue;
                }
                case OP_FOCUS: {
                    if ((focusActor = script.readByte()) < 0) {
                        focusActor = resolveActorId(focusActor);
                        stageMap.move(false, actors[focusActor]);
                        continue;
                    }
                    continue;
                }
                case OP_WAIT_ENEMIES: {
                    if (hostileCount > script.readByte()) {
                        script.rewind(2);
                    }
                    return;
                }
                case OP_SET_FRAME: {
                    byte actorRef = script.readByte();
                    byte frame = script.readByte();
                    getActor(actorRef).frameIndex = frame;
                    continue;
                }
                case OP_FILL_POWER: {
                    resetMeter(true);
                    continue;
                }
                case OP_CHECK_ANIM: {
                    byte actorRef = script.readByte();
                    byte anim = script.readByte();
                    if (getActor(actorRef).animIndex != anim) {
                        script.rewind(3);
                    }
                    return;
                }
                case OP_SET_HP: {
                    byte actorRef = script.readByte();
                    int hp = script.readByte() & 255;
                    Actor actor = getActor(actorRef);
                    if (actor != null) {
                        actor.hp = hp;
                        if (actor.maxHp < hp) {
                            actor.maxHp = hp;
                        }
                    }
                    continue;
                }
                case OP_SET_TRIGGERS: {
                    byte actorRef = script.readByte();
                    byte row = script.readByte();
                    getActor(actorRef).triggerTable = ((row > 0) ? dataRows[row] : null);
                    continue;
                }
                case OP_SET_BOUNDS: {
                    int first = script.readPair();
                    int second = script.readPair();
                    stageMap.setBounds(-second, -first, stageMap.originY - stageMap.mapHeightPx, stageMap.stepWidth);
                    continue;
                }
                case OP_SCROLL: {
                    secondScrollStep = script.readByte();
                    secondStartOffset = script.readByte();
                    continue;
                }
                case OP_SET_ACTION: {
                    setActorFlags();
                    continue;
                }
                default:
                    continue;
            }
        } while (true);
    }

    public void runSpawnCommand(ByteReader src, Actor actor) {
        byte kind = src.readByte();
        int x = ((actor != null) ? actor.x : 0) + (src.readByte() << 8);
        int y = ((actor != null) ? actor.y : 0) + (src.readByte() << 8);
        int z = ((actor != null) ? actor.z : 0) + (src.readByte() << 8);
        short uid = (actor != null) ? actor.uid : -1;
        Actor spawned = addActor(kind, x, y, z, 1 << src.readByte(), src.readByte(), 1 << src.readByte(), uid);
        if (spawned == null) {// 没有空位：跳过命令余下的两个字节
            src.readByte();
            src.readByte();
            return;
        }
        spawned.runScriptCommand(src.readByte());
        short arg = src.readByte();
        if (arg < 0) {//小于0时登记重定向
            addRedirect(arg, spawned.uid);
        } else if (arg > 0) {
            spawned.scriptArg = (byte) arg;
        }
    }

    public boolean canActNow() {
        Actor actor = getActor(script.readByte());
        switch (actor.stateType) {
            case 1:
            case 2:
            case 4:
                if ((actor.actionState & 0x1C60F0) != 0x0) {
                    script.rewind(2);
                    return false;
                }
                break;
            default:
                break;
        }
        byte hits = 1;
        int column = script.readByte() & 255;
        int row = script.readByte() & 255;
        int margin = script.readByte() & 255;
        int stepWidth = stageMap.stepWidth;
        if (column > 0) {
            int actorX = actor.x >> 8;
            int areaX = column * stepWidth;
            if (actorX + actor.hitBox[0] > areaX + stepWidth + margin || actorX + actor.hitBox[2] < areaX - margin) {
                --hits;
            }
        }
        ++hits;
        if (row > 0 && hits == 2) {
            int actorY = actor.y >> 8;
            int areaY = row * stepWidth + stageMap.originY;
            if (actorY + actor.hitBox[1] > areaY + stepWidth + margin || actorY + actor.hitBox[3] < areaY - margin) {
                --hits;
            }
        }
        if (hits != 2) {
            script.rewind(5);
            return false;
        }
        return true;
    }

    public short findRedirect(short key, int column) {
        int i = redirects.size();
        while (--i >= 0) {
            short[] array = (short[]) redirects.elementAt(i);
            if (array[column] == key) {
                redirects.removeElementAt(i);
                return array[1];
            }
        }
        return -1;
    }

    public void setActorFlag(short id, boolean active) {
        short resolved = findRedirect(id, 0);
        if (resolved >= 0 && actors[resolved] != null) {
            actors[resolved].active = active;
        }
    }

    public void showDialog(short index, String text) {
        int first = text.indexOf("布鲁斯");
        if (first != -1) {
            text = text.substring(first + 4);
        }
        int second = text.indexOf("布鲁斯");
        if (second != -1) {
            text = text.substring(second + 4);
        }
        this.dialogActor = index;
        dialogActive = true;
        dialogBox.wrap(text, GameScreen.screenWidth, GameScreen.screenHeight, GameScreen.smallFont);
        dialogHeight = (GameScreen.smallFont.getHeight() + 1) * dialogBox.lineCount + 4;
    }

    public void stopScript() {
        script.reset();
    }

    public Actor getActor(short id) {
        if (id < 0) {
            id = resolveActorId(id);
        }
        return (id < 0) ? null : actors[id];

    }

    public short resolveActorId(short target) {
        if (target == PLAYER_REF) {
            return playerIndex;
        }
        int size = redirects.size();
        while (--size >= 0) {
            short[] array = (short[]) redirects.elementAt(size);
            if (array[0] == target) {
                return array[1];
            }
        }
        return -1;
    }

    public void setActorOffset() {
        Actor actor = getActor(script.readByte());
        byte mask = script.readByte();
        if ((mask & 0x1) > 0) {
            actor.x = (script.readByte() & 255) * stageMap.stepWidth << 8;
        }
        if ((mask & 0x2) > 0) {
            actor.y = (script.readByte() & 255) * stageMap.stepWidth + stageMap.originY << 8;
        }
    }

    public void setActorState() {
        Actor actor = getActor(script.readByte());
        if (actor == null) {
            script.readByte();
        } else {
            actor.runScriptCommand(script.readByte());
        }
    }

    public void saveGame() {
        if (stageMap.nextPathStep()) {
            return;
        }
        saveProgress();
        showScreen(16384);
    }

    public void addRedirect(short key, short value) {
        redirects.addElement(new short[]{key, value});
    }


    public void showScreen(int screen) {
        frameTick = 0;
        switch (screen) {
            case 0:
                startLoad(0);
                break;
            case 1:
                return;
            case 4:
                return;
            case 8:
            case 32:
                creditsMenu.wrap("浴火拳魂 ^发行商：^示例发行^公司^开发商：^示例开发^工作室^更多精彩游戏^尽在示例游戏^网址：games.example^客服电话：^4000000000",
                        promoX, promoY, GameScreen.smallFont);
                infoMenu.wrap("操作说明：^2、8、4、6及方向键，控制主角的上下左右移动。^5键、确认键，完成攻击、拾取、举道具等功能。^0键，释放无敌技、必杀技、超必杀技。游戏中左软键返回系统菜单。^^^剧情介绍：^　　身为屠龙帮第一号杀手的李在一次暗杀行动中遭遇爱情：娇媚的琳达激起了李本能的保护欲，她就像天使一样看着李……^　　爱情让李找回了自我，为了爱，他要做一个对社会有用的人。^　　正当李享受他平淡幸福的二人世界时，黑帮头目却仍需要李来做一笔大买卖。笑脸相邀无果后，头目反目掳走了琳达，以此相要挟。^　　盛怒之下的李决定孤身冒险，直捣黄龙，誓要用自己的力量营救爱人…",
                        promoX, promoY, GameScreen.smallFont);
                if (GameScreen.currentScreen != 64) {
                    lastScreen = GameScreen.currentScreen;
                }
                break;
            case 16:
            case 4194304:
            case 33554432:
                GameScreen.ready = !GameScreen.ready;
                if (!GameScreen.ready) {
                    SoundPlayer.closePlayer(-1);
                } else if (!exitPending) {
                    SoundPlayer.playMidi(0, -1);
                } else {
                    SoundPlayer.playMidi(1, -1);
                }
                return;
            case 128:
                clearGame();
                loadScreenImage();
                break;
            case 1048576:
                if (menuActive) {
                    if (loadProgress()) {
                        break;
                    }
                } else {
                    stageNumber = 1;
                    startStage = 1;
                    scoreDigits = new char[]{'0'};
                    saveLevel = -1;
                }
                screen = 16384;
            case 16384:
                resetLoad();
                if (startStage <= 0) {
                    showScreen(128);
                    return;
                }
                stageNumber = startStage;
                break;
            case 32768:
                resetLoad();
                return;
            case 65536:
                transitionStep = -1;
                break;
            case 131072:
                try {
                    TMIDlet.instance.platformRequest(menuTexts[2]);
                    GameScreen.paused = true;
                    super.quitting = true;
                } catch (ConnectionNotFoundException ex) {
                }
                return;
            case 524288:
                if (bestScore > 0) {
                    formatDate(bestTime);
                }
                break;
            case 2097152:
                if (GameScreen.currentScreen != 2048) {
                    lastScreen = GameScreen.currentScreen;
                }
                break;
            default:
                break;
        }
        clearKeyState();
        super.previousScreen = GameScreen.currentScreen;
        GameScreen.currentScreen = screen;
    }

    public void setupQteA() {
        Actor.inQteA = true;
        short[] array = uiLayouts[4];
        int index = 0;
        sliderLength = array[index++];
        sequenceLength = array[index++];
        qteX = GameScreen.centerX + array[index++];
        qteY = GameScreen.centerY + array[index++];
        sliderX = GameScreen.centerX + array[index++];
        sliderY = GameScreen.centerY + array[index++];
        sliderWidth = array[index++];
        qteBaseY = GameScreen.centerY + array[index++];
        qteDistance = array[index++] << 8;
        sliderCenter = sliderPos = sliderLength >> 1;
        pressIndex = 0;
        sequenceKeys = new int[]{KEY_5};
    }

    public void setupQteB() {
        Actor.bossMode = true;
        short[] array = uiLayouts[5];
        int index = 0;
        sliderLength = array[index++];
        sequenceLength = array[index++];
        qteX = GameScreen.centerX + array[index++];
        qteY = GameScreen.centerY + array[index++];
        sliderX = GameScreen.centerX + array[index++];
        sliderY = GameScreen.centerY + array[index++];
        sliderWidth = array[index++];
        qteBaseY = GameScreen.centerY + array[index++];
        qteDistance = array[index++] << 8;
        short keyWidth = array[index++];
        sequenceSpacing = array[index++] + keyWidth;
        qteX -= sequenceSpacing * sequenceLength - keyWidth >> 1;
        sliderPos = 0;
        sliderCenter = sliderLength >> 1;
        pressIndex = 0;
        sequenceKeys = new int[sequenceLength];
        int keyIndex = 0;
        do {
            sequenceKeys[keyIndex] = (GameScreen.random.nextInt() & 0x7) + 1;
            switch (sequenceKeys[keyIndex]) {
                case KEY_2:
                case KEY_4:
                case KEY_5:
                case KEY_6:
                case KEY_8:
                    ++keyIndex;
                    break;
                default:
                    break;
            }
        } while (keyIndex < sequenceLength);
    }

    public void adjustStatTotal() {
        uiLayouts[5][0] -= uiLayouts[5][-1 + uiLayouts[5].length];
    }

    public void showScore() {
        showDialog((short) -1, menuTexts[3] + stageNumber * 10000);
    }

    public void updateHealth(Actor actor) {
        if (actor.maxHp == 0) {
            return;
        }
        int barIndex = (actor.stateType == 1) ? BAR_PLAYER : BAR_BOSS;

        short[] array = uiLayouts[barIndex];
        int hp = actor.hp;
        int maxHp = actor.maxHp;
        short barWidth = array[5];
        int filled;
        if (hp <= 0) {
            filled = 0;
        } else if (hp >= maxHp) {
            filled = barWidth;
        } else {
            filled = barWidth * hp / maxHp;
            if (filled == 0) {
                filled = 1;
            }
        }
        array[2] = (short) filled;
        layoutBar(barIndex);
        if (barIndex == 2) {
            switch (actor.typeId) {
                case 9: {
                    iconFrame = tierA;
                    if (hp <= maxHp / 5 && hp > 0) {
                        actor.strengthPercent = 0;
                        ++iconFrame;
                    }
                    break;
                }
                case 10: {
                    iconFrame = tierB;
                    break;
                }
                case 11: {
                    iconFrame = tierC;
                    break;
                }
                case 12: {
                    iconFrame = tierD;
                    if (hp <= maxHp * 4 / 5 && hp > 0) {
                        actor.strengthPercent = 0;
                        ++iconFrame;
                    }
                    break;
                }
                default: {
                    iconFrame = -1;
                    break;
                }
            }
        }
    }

    public void addScoreEntry(int icon, int score) {
        if ((icon | score) > 0) {//非0即进入if
            for (int slot = 2; slot < scoreSlots; slot += 3) {
                if (this.scoreEntries[slot] == 0) {
                    this.scoreEntries[slot] = entryLife;
                    this.scoreEntries[slot - 1] = score;
                    this.scoreEntries[slot - 2] = icon;
                    break;
                }
            }
        }
        addScore(score);
    }

    public void resetMeter(boolean full) {
        pendingMeter = 0;
        meterSteps = 0;
        shownMeter = meterValue = full ? maxMeter : 0;
        uiLayouts[1][2] = full ? uiLayouts[1][5] : 0;
        layoutBar(1);
    }

    public void addMeter(int amount, int meterSteps) {
        meterValue += amount;
        if (meterValue < 0) {
            meterValue = 0;
        } else if (meterValue > maxMeter) {
            meterValue = maxMeter;
        }
        pendingMeter += amount;
        this.meterSteps = meterSteps;
    }

    public void releaseActor(short key) {
        if (actors[key] != null) {
            actors[key].childCount--;
        }
    }


    private void clearGame() {
        menuActive = false;
        if (stageMap != null) {//全局变量stageMap，场景地图
            stageMap.clearImage();
            stageMap.release();
            stageMap.tiles = null;//置空
            stageMap = null;
        }
        if (secondMap != null) {
            secondMap.clearImage();
            secondMap.release();
            secondMap.tiles = null;
            secondMap = null;
        }
        if (actors != null) {
            int n = actors.length;
            while (--n >= 0) {
                if (actors[n] != null) {
                    actors[n].resetState();
                    actors[n] = null;
                }
            }
            actors = null;
            actorSlots = 0;
            activeIndices = null;
            sortKeys = null;
            sortOrder = null;
            dataRows = null;
            scriptData = null;
            script.setData(null);
            dialogTexts = null;
            Actor.player = null;
        }
        if (platforms != null) {
            int n = platforms.length;
            while (--n >= 0) {
                if (platforms[n] != null) {
                    platforms[n].resetState();
                    platforms[n] = null;
                }
            }
            platformCount = 0;
        }
        if (pickups != null) {
            int n = pickups.length;
            while (--n >= 0) {
                if (pickups[n] != null) {
                    pickups[n].resetState();
                    pickups[n] = null;
                }
            }
            pickupCount = 0;
        }
        if (uiSprite != null) {
            uiSprite.setImage(null);
            uiSprite = null;
            hudImage = null;
            uiLayouts = null;
        }
    }


    private void updateMovingActors() {
        for (int i = 0; i < platformCount; ++i) {
            if (platforms[i].updateVisibility(stageMap.offsetX)) {
                platforms[i].render(stageMap.offsetX, stageMap.offsetY);
            }
        }
    }


    private void drawTransition() {
        if (dialogActive) {
            GameScreen.resetClip();
            switch (dialogAnimStep) {
                case 0:
                case 2: {
                    GameScreen.graphics.setColor(8947848);
                    GameScreen.graphics.fillRect(0, dialogY + dialogHeight / 2, GameScreen.screenWidth, 1);
                    ++dialogAnimStep;
                    break;
                }
                case 1:
                case 3: {
                    GameScreen.graphics.setColor(-1);
                    GameScreen.graphics.fillRect(0, dialogY + dialogHeight / 2, GameScreen.screenWidth, 1);
                    ++dialogAnimStep;
                    break;
                }
                case 4: {
                    GameScreen.graphics.setColor(-1);
                    GameScreen.graphics.fillRect(0, dialogY + dialogHeight / 4, GameScreen.screenWidth, dialogHeight / 2);
                    ++dialogAnimStep;
                    break;
                }
                case 5: {
                    GameScreen.graphics.setColor(8947848);
                    GameScreen.graphics.fillRect(0, dialogY - 1, GameScreen.screenWidth, 1);
                    GameScreen.graphics.fillRect(0, dialogY + dialogHeight, GameScreen.screenWidth, 1);
                    GameScreen.graphics.setColor(-1);
                    GameScreen.graphics.fillRect(0, dialogY, GameScreen.screenWidth, dialogHeight);

                    if (dialogActor >= 0) {
                        GameScreen.graphics.setColor(16379313);
                        GameScreen.graphics.fillRect(0, dialogY, GameScreen.screenWidth, GameScreen.smallFont.getHeight() + 1);
                        GameScreen.graphics.setColor(-1);
                        int lineX = (dialogActor == playerIndex) ? 3 : (GameScreen.screenWidth - 7);
                        int lineY = dialogY + dialogHeight;
                        Actor actor = actors[dialogActor];
                        int targetX = (actor.x >> 8) + stageMap.offsetX + (actor.facingLeft ? -5 : 5);
                        int targetY = (actor.y >> 8) + stageMap.offsetY + (actor.z >> 8) + actor.sightBox[1];
                        for (int i = 0; i < 4; ++i) {
                            GameScreen.graphics.drawLine(lineX + i, lineY, targetX, targetY);
                        }
                    }
                    dialogBox.paint(GameScreen.graphics, 0, dialogY, 1, 0);
                    if ((frameTick & 2) == 0) {
                        drawSoftKeys(-1, 9);
                    }
                    if (GameScreen.isPressed(GameScreen.KEY_SOFT_RIGHT)) {
                        dialogActive = false;
                        --dialogAnimStep;
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (dialogAnimStep > 0 && dialogAnimStep-- == 4) {
            GameScreen.resetClip();
            GameScreen.graphics.setColor(-1);
            GameScreen.graphics.fillRect(0, dialogY + dialogHeight / 4, GameScreen.screenWidth, dialogHeight / 2);
        }
    }

    private void drawGameFrame() {
        animateMeter();
        if (meterValue < maxMeter || (frameTick & 0x1) == 0x0) {
            drawStrip(1);
        }
        drawStrip(0);
        uiSprite.drawFrame(uiLayouts[0][0], uiLayouts[0][1], playerBarFrame, false, false);
        drawScoreDigits();
        drawNumberAt(GameScreen.screenWidth, 0, stageNumber, glyphThree, 2, 24);
        if (Actor.inQteA) {
            runQteA();
        }
        if (Actor.bossMode) {
            runQteB();
        }
        if (bossBar > 0) {
            drawStrip(2);
            uiSprite.drawFrame(uiLayouts[2][0], uiLayouts[2][1], bossBarFrame, false, false);
            uiSprite.drawFrameAt(uiLayouts[2][0], uiLayouts[2][1], iconFrame, frameTick, false, false);
        }
        if (actors[playerIndex].modeFlags > 0) {
            uiSprite.drawFrameAt(itemX, itemY, scoreFrame, itemFrame, false, true);
            drawNumberAt(itemX, itemY, actors[playerIndex].chargeValue, glyphFour, 0, 20);
        }
        drawSoftKeys(5, -1);
        drawTransition();
    }

    private void updateActorsB() {
        for (int i = 0; i < pickupCount; ++i) {
            if (pickups[i].updateVisibility(secondMap.offsetX)) {
                pickups[i].render(secondMap.offsetX, secondMap.offsetY);
            }
        }
    }

    private void drawBackground() {
        if (screenImage == null) {
            GameScreen.fillScreen(0);
        } else {
            GameScreen.resetClip();
            GameScreen.graphics.drawImage(screenImage, GameScreen.centerX, GameScreen.centerY, 3);
        }
    }

    private void fillScreenRect(int x, int y, int width, int height) {
        GameScreen.resetClip();
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(x, y, width, height);
    }

    private int drawMenu(String[] array, int row, int x, int y, int spacing, int selectedIndex) {
        int length = array.length;

        for (int i = 0; i < length; ++i) {
            if (i == selectedIndex) {
                menuFrame.drawFrame(x, y, 1, false, false);
                drawClippedText(array[i], x, y, 12610577, 14131559, 16514742, 3);
            } else {
                drawOutlinedText(array[i], x, y, 0, 15126150, 3);
            }

            if ("更多游戏".equals(array[i])) {
                drawOutlinedText(array[i], x, y, 0, 16711680, 3);
            }
            if (spacing > 0) {
                y += spacing;
            } else {
                x -= spacing;
            }
        }
        if (selectedIndex < 0 || selectedIndex >= length) {
            return 0;
        }
        if (!GameScreen.isPressed(GameScreen.KEYS_DIRECTION)) {

            if (!GameScreen.isPressed(GameScreen.KEYS_FIRE)) {
                return 0;
            }

            if (GameScreen.currentScreen == 128) {
                if (selectedIndex == 1) {//如果第二个则为继续游戏
                    selectedIndex = 0;//把它归零
                    menuActive = true;
                }

                if (selectedIndex > 0) {//大于0的话，减一
                    selectedIndex--;
                }
            } else if ((GameScreen.currentScreen == 512) && (selectedIndex == 1)) {
                super.previousScreen = GameScreen.currentScreen;
                GameScreen.currentScreen = 29;
                return 0;
            }
            showScreen(menuActions[row][selectedIndex]);
            return 0;
        }
        if (GameScreen.isPressed(GameScreen.KEYS_UP_DOWN)) {
            if (spacing > 0) {
                return (GameScreen.isPressed(GameScreen.KEYS_UP) ? -1 : 1);
            }
        } else if (spacing < 0) {
            return (GameScreen.isPressed(GameScreen.KEYS_LEFT) ? -1 : 1);
        }
        return 0;
    }

    private void drawNumberAt(int x, int y, int value, int font, int gap, int anchor) {
        drawNumber(x, y, Integer.toString(Math.abs(value)).toCharArray(), font, gap, anchor);
    }

    private void runQteA() {
        if (pressIndex >= 0 && sliderPos < sliderLength) {
            if (qteSprite == null) {
                loadQteSprite();
            }
            qteSprite.drawFrame(sliderX, sliderY, 7, false, false);
            qteSprite.drawFrame(sliderX + (sliderPos - sliderCenter) * sliderWidth / sliderLength, sliderY, 3, false, false);
            qteSprite.drawFrame(qteX, qteY, frameTick & 0x1, false, false);
            qteSprite.drawFrame(qteX, qteY, sequenceKeys[0], false, false);
            if (pressIndex > 0) {
                sliderPos -= pressIndex++;
                if (GameScreen.isPressed(GameScreen.KEYS_FIRE)) {
                    sliderPos += sequenceLength;
                }
                if (sliderPos > sliderLength) {
                    sliderPos = sliderLength;
                }
            }
        }
        if (sliderPos > sliderLength) {
            runEnding(0);
        }
    }

    private void runQteB() {
        if (pressIndex < sequenceLength && sliderPos < sliderLength) {
            if (qteSprite == null) {
                loadQteSprite();
            }
            GameScreen.resetClip();
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(0, qteY - 10, GameScreen.screenWidth, sliderY - qteY + 25);
            if ((frameTick & 0x1) == 0x0) {
                GameScreen.graphics.setColor(8947848);
                GameScreen.graphics.fillRect(0, qteY - 10, GameScreen.screenWidth, 1);
                GameScreen.graphics.fillRect(0, sliderY + 15, GameScreen.screenWidth, 1);
            }
            qteSprite.drawFrame(sliderX, sliderY, 7, false, false);
            if ((frameTick & 0x1) == 0x0) {
                qteSprite.drawFrame(sliderX + (sliderPos - sliderCenter) * sliderWidth / sliderLength, sliderY, 3, false, false);
            }
            int keyX = qteX;
            int n = 0;
            while (n < sequenceLength) {
                qteSprite.drawFrame(keyX, qteY, (n < pressIndex) ? 0 : 1, false, false);
                qteSprite.drawFrame(keyX, qteY, sequenceKeys[n], false, false);
                ++n;
                keyX += sequenceSpacing;
            }
            ++sliderPos;
            switch (sequenceKeys[pressIndex]) {
                case KEY_2: {
                    if (GameScreen.isPressed(GameScreen.KEY_NUM2)) {
                        ++pressIndex;
                    }
                    break;
                }
                case KEY_4: {
                    if (GameScreen.isPressed(GameScreen.KEY_NUM4)) {
                        ++pressIndex;
                    }
                    break;
                }
                case KEY_5: {
                    if (GameScreen.isPressed(GameScreen.KEY_NUM5)) {
                        ++pressIndex;
                    }
                    break;
                }
                case KEY_6: {
                    if (GameScreen.isPressed(GameScreen.KEY_NUM6)) {
                        ++pressIndex;
                    }
                    break;
                }
                case KEY_8: {
                    if (GameScreen.isPressed(GameScreen.KEY_NUM8)) {
                        ++pressIndex;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (pressIndex > sequenceLength) {
            runEnding(1);
        }
    }

    private void runEnding(int index) {
        if (qteFrame == null) {
            frameTick = 0;
            loadQteResult(index);
        }
        if (frameTick < qteFrame.pixels[0].length) {
            qteFrame.drawFrameAt(GameScreen.centerX, qteBaseY, 0, frameTick, false, false);
        } else {
            pressIndex = 0;
            sliderPos = 0;
            Actor.inQteA = false;
            Actor.bossMode = false;
            qteFrame.setImage(null);
            qteFrame = null;
        }
    }

    private void drawScoreDigits() {
        if (pendingScore != 0) {
            if (comboLevel < 9) {
                comboLevel++;
            }
            addScore(pendingScore * comboLevel);
            pendingScore = 0;
        }
        drawNumber(scoreNumberX, scoreNumberY, scoreDigits, glyphFour, 0, 24);
        uiSprite.drawFrame(scoreNumberX - scoreDigits.length * glyphMetrics[glyphFour][1], scoreNumberY, 3, false, false);
        if (comboLevel > 0) {
            if (++comboTimer >= comboLimit) {
                comboIndex--;
            } else if (++comboIndex >= comboPositions.length) {
                comboIndex = comboPositions.length - 1;
            }
            if (comboIndex >= 0) {
                uiSprite.drawFrame(comboPositions[comboIndex], comboY, comboBase, false, false);
                uiSprite.drawFrameAt(comboPositions[comboIndex], comboY, (comboTimer > 2) ? comboFrameA : comboFrameB, comboLevel, false, false);
            } else {
                comboLevel = 0;
            }
        }
        int rowY = scoreStartY;
        int life;
        for (int n = 0; n < scoreSlots && (life = scoreEntries[n + 2]) != 0; n += 3) {
            if (life < 0) {
                life = -life;
                rowY += scoreRowHeight >> 1;
            }
            life--;
            char[] digits = Integer.toString(Math.abs(scoreEntries[n + 1])).toCharArray();
            drawNumber(GameScreen.screenWidth, rowY, digits, glyphFour, 0, 24);
            uiSprite.drawFrameAt(GameScreen.screenWidth - glyphMetrics[glyphFour][1] * digits.length, rowY, scoreFrame, scoreEntries[n], false, false);

            rowY += scoreRowHeight;
            if (life == 0 && n + 5 < scoreSlots && scoreEntries[n + 5] > 1) {
                life = 1 - scoreEntries[n + 5];
                scoreEntries[n + 5] = 1;
            }
            scoreEntries[n + 2] = life;
        }
    }

    private void drawSoftKeys(int left, int right) {
        if (left >= 0) {
            drawOutlinedText(this.buttonLabels[left], 2, GameScreen.screenHeight - 1, -1, 0, 36);
        }
        if (right >= 0) {
            drawOutlinedText(this.buttonLabels[right], GameScreen.screenWidth - 2, GameScreen.screenHeight - 1, -1, 0, 40);
        }
    }

    private void drawStrip(int indexRow) {
        short[] array = uiLayouts[indexRow];
        int x = array[0];
        short y = array[1];
        short height = array[4];
        int imageY = y - array[3];
        for (int i = 8; i < 14; i += 2) {
            short width;
            if ((width = array[i + 1]) != 0) {
                int imageX = x - array[i];
                GameScreen.graphics.setClip(x, y, width, height);
                GameScreen.graphics.drawImage(hudImage, imageX, imageY, 0);
                x += width;
            }
        }
    }

    private void sortActorsByY() {
        if (this.activeCount <= 0) {
            return;
        }
        if (dialogActive) {
            for (int i = 0; i < this.activeCount; ++i) {
                actors[activeIndices[sortOrder[i]]].render(stageMap.offsetX, stageMap.offsetY);
            }
            return;
        }
        for (short s = 0; s < this.activeCount; ++s) {
            sortKeys[s] = actors[activeIndices[s]].y;
            sortOrder[s] = s;
        }
        int count = this.activeCount;
        for (short s = 0; s < count; ++s) {
            if (s < count - 1) {
                int minKey = sortKeys[s];
                short minOrder = sortOrder[s];
                short minPos = s;
                short next = s;
                while (true) {
                    next++;
                    if (next >= count) {
                        break;
                    }
                    int key = sortKeys[next];
                    short order = sortOrder[next];
                    if (key >= minKey && (key != minKey || actors[activeIndices[order]].x >= actors[activeIndices[minOrder]].x)) {
                        continue;
                    }
                    minKey = key;
                    minOrder = order;
                    minPos = next;
                }
                sortKeys[minPos] = sortKeys[s];
                sortKeys[s] = minKey;
                sortOrder[minPos] = sortOrder[s];
                sortOrder[s] = minOrder;
            }
            actors[activeIndices[sortOrder[s]]].render(stageMap.offsetX, stageMap.offsetY);
        }
    }

    private int scaleValue(int scale, int amount, int total) {
        int value = scale * amount / total;
        return (value == 0 && amount > 0) ? 1 : value;
    }

    private int findDataRow(int type, int key) {
        byte[][] table = (type != ROW_STATS && type != ROW_ANIM) ? dataRows : animRows;
        if (table.length == 0) {
            return 0;
        }
        byte[] row = table[dataSetIndex];
        int i = 0;
        while (i < row.length) {
            if (row[i] == type) {
                ++i;
                switch (type) {
                    case ROW_SPRITE:
                    case ROW_ANIM:
                        if (row[i] == key) {
                            ++i;
                            break;
                        }
                        i += 2;
                        continue;
                    default:
                        break;
                }
                return row[i];
            }
            switch (row[i]) {
                case ROW_SPRITE:
                case ROW_ANIM:
                    i += 3;
                    continue;
                default:
                    i += 2;
                    continue;
            }
        }
        return 0;
    }

    final void loadMainData() {
        loadStep++;
        spriteKinds = resources.getBytes(dataIndex++);
        int length = spriteKinds.length;
        sprites = new SpriteFrames[length];
        for (int i = 0; i < length; i++) {
            if (spriteKinds[i] != 0) {
                sprites[i] = new SpriteFrames(resources, dataIndex);
                dataIndex += 5;
            }
        }
        screenImage = resources.readImage(dataIndex++);
        digitSprite = sprites[24];
    }

    final void loadSecondaryData() {
        ++loadStep;
        int length = spriteKinds.length;
        for (int i = 0; i < length; ++i) {
            if (spriteKinds[i] > 1) {
                sprites[i].setImage(resources.readImage(dataIndex++));
            } else if (spriteKinds[i] < 0 && spriteKinds[i] + i >= 0) {
                sprites[i].copyImage(sprites[i + spriteKinds[i]]);
            }
        }
        screenImage = resources.readImage(dataIndex++);
    }

    final void loadMenuData() {
        ++loadStep;
        menuFrame = new SpriteFrames(resources, dataIndex);
        dataIndex += 5;
        menuFrame.setImage(resources.readImage(dataIndex++));
        byte[][] menuMap = resources.getByteArrays(dataIndex++);
        resources.readStringArray(dataIndex++);
        resources.readStringArray(dataIndex++);
        promptTexts = resources.readStringArray(dataIndex++);
        buttonLabels = resources.readStringArray(dataIndex++);
        menuTexts = resources.readStringArray(dataIndex++);
        saveLabels = resources.readStringArray(dataIndex++);
        scoreLabels = resources.readStringArray(dataIndex++);
        screenImage = resources.readImage(dataIndex++);
        menuActions = new int[menuMap.length][];
        for (int n3 = 0; n3 < menuMap.length; ++n3) {
            menuActions[n3] = new int[menuMap[n3].length];
            for (int i = 0; i < menuMap[n3].length; ++i) {
                menuActions[n3][i] = 1 << menuMap[n3][i];
            }
        }
    }

    final void loadActorData() {
        ++loadStep;
        byte[] spriteData = resources.getBytes(dataIndex++);
        int count = spriteData.length;
        secondSprites = new SpriteFrames[count];
        for (int i = 0; i < count; ++i) {
            if (spriteData[i] != 0) {
                secondSprites[i] = new SpriteFrames(resources, dataIndex);
                dataIndex += 5;
            }
        }
        for (int i = 0; i < count; ++i) {
            switch (spriteData[i]) {
                case 0:
                case 100:
                    break;
                case 101: {
                    secondSprites[i].setImage(resources.readImage(dataIndex++));
                    break;
                }
                default: {
                    if (spriteData[i] < 0) {
                        secondSprites[i].copyImage(secondSprites[-spriteData[i]]);
                        break;
                    }
                    secondSprites[i].copyImage(sprites[spriteData[i]]);
                    break;
                }
            }
        }
        frameTable = resources.getByteArrays(dataIndex++);
        animRows = resources.getByteArrays(dataIndex++);
        glyphMetrics = resources.getByteArrays(dataIndex++);
        try {
            screenImage = Image.createImage("/shouping.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.dateSeparator = (char) (48 + this.glyphMetrics[0][this.dateSeparator] - this.glyphMetrics[glyphFour][0]);
        this.timeSeparator = (char) (48 + this.glyphMetrics[0][this.timeSeparator] - this.glyphMetrics[glyphFour][0]);
        this.slotCharB = (char) (48 + this.glyphMetrics[0][this.slotCharB] - this.glyphMetrics[glyphTwo][0]);
        this.slotCharE = (char) (48 + this.glyphMetrics[0][this.slotCharE] - this.glyphMetrics[glyphOne][0]);
        this.slotCharC = (char) (48 + this.glyphMetrics[0][this.slotCharC] - this.glyphMetrics[glyphTwo][0]);
        this.slotCharA = (char) (48 + this.glyphMetrics[0][this.slotCharA] - this.glyphMetrics[glyphTwo][0]);
        this.slotCharD = (char) (48 + this.glyphMetrics[0][this.slotCharD] - this.glyphMetrics[glyphOne][0]);
        this.glyphMetrics[0] = null;
        char[] glyphRow = Actor.glyphRows[0];
        glyphRow[0] = this.slotCharA;
        glyphRow[1] = (char) this.glyphTwo;
        glyphRow[2] = this.slotCharB;
        char[] glyphRow2 = Actor.glyphRows[3];
        glyphRow2[0] = this.slotCharD;
        glyphRow2[1] = (char) this.glyphOne;
        glyphRow2[2] = this.slotCharE;
    }

    final void loadConfig() {
        int arrayIndex = 0;
        resources = new ResourceReader();
        resources.openResource("/s");
        short[] array = resources.getShorts(0);
        ++arrayIndex;
        ++arrayIndex;
        if (startStage < 1) {
            startStage = 1;
        }
        stageNumber = startStage;
        switch (array[arrayIndex++]) {
            default: {
                setScreenSize(array[arrayIndex++], array[arrayIndex++]);
                timeLimit = array[arrayIndex++];
                menuRow = array[arrayIndex++];
                menuX = GameScreen.centerX + array[arrayIndex++];
                menuY = GameScreen.centerY + array[arrayIndex++];
                menuSpacing = array[arrayIndex++];
                menuCount = array[arrayIndex++];
                menuCount = 7;
                infoRow = array[arrayIndex++];
                infoX = GameScreen.centerX + array[arrayIndex++];
                infoY = GameScreen.centerY + array[arrayIndex++];
                layoutPad = array[arrayIndex++];
                optionsSpacing = array[arrayIndex++];
                pauseMenuRow = array[arrayIndex++];
                helpX = GameScreen.centerX + array[arrayIndex++];
                helpY = GameScreen.centerY + array[arrayIndex++];
                helpSpacing = array[arrayIndex++];
                pageCount = array[arrayIndex++];
                pageCount = 4;
                layoutGap = array[arrayIndex++];
                menuBaseY = GameScreen.screenHeight - array[arrayIndex++];
                helpTextX = GameScreen.centerX + array[arrayIndex++];
                helpTextY = GameScreen.centerY + array[arrayIndex++];
                promoX = array[arrayIndex++];
                promoY = array[arrayIndex++];
                saveX = GameScreen.centerX + array[arrayIndex++];
                saveY = GameScreen.centerY + array[arrayIndex++];
                scoreX = GameScreen.centerX + array[arrayIndex++];
                scoreY = GameScreen.centerY + array[arrayIndex++];
                loadBestScore();
                Actor.game = this;
                resources.openResource(splashResource);
                screenImage = resources.readImage(0);
                dataIndex = 1;
                loadStep = -1;
                return;
            }
        }
    }

    private void loadScreenImage() {
        if (screenImage != null) {
            return;
        }
        try {
            screenImage = Image.createImage("/shouping.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final void loadStage() {
        loadStepCount = 0;
        loadTotal = 20 + spriteKinds.length;
        loadBarScale = GameScreen.screenWidth / (loadTotal / 4 * 4) << 8;
        if (uiSprite == null) {
            resources.openResource("/ui");
            int n4 = 0;
            uiSprite = new SpriteFrames(resources, n4);
            n4 += 5;
            ++loadStepCount;
            uiSprite.setImage(resources.readImage(n4++));
            ++loadStepCount;
            hudImage = resources.readImage(n4++);
            ++loadStepCount;
            uiLayouts = resources.getShortArrays(n4++);
            loadUiLayout(uiLayouts[3]);
            uiLayouts[3] = null;
            if (uiLayouts[0][1] < 0) {
                uiLayouts[0][1] += GameScreen.screenHeight;
            }
            if (uiLayouts[1][1] < 0) {
                uiLayouts[1][1] += GameScreen.screenHeight;
            }
            if (uiLayouts[2][1] < 0) {
                uiLayouts[2][1] += GameScreen.screenHeight;
            }
            ++loadStepCount;
        } else {
            loadStepCount += 4;
        }
        resetMeter(false);
        bossBar = 0;
        comboIndex = -1;
        scoreEntries = new int[scoreSlots];
        dialogAnimStep = 0;
        dialogActive = false;
        redirects.removeAllElements();
        altUpdate = false;
        resources.openResource("/gm" + stageNumber);
        int index = 0;
        final short[] layout = resources.getShorts(index++);
        ++loadStepCount;
        if (stageMap != null) {
            stageMap.tileSize = (byte) layout[5];
        } else {
            stageMap = new TileMap(layout[5]);
        }
        stageMap.setViewSize(layout[3] > 0, GameScreen.clipWidth, GameScreen.clipHeight);
        ++loadStepCount;
        if (secondMap != null) {
            if (layout[7] == 0) {
                secondMap.setViewSize(true, 0, 0);
                secondMap.clearImage();
                secondMap.tiles = null;
                secondMap = null;
            } else {
                secondMap.tileSize = (byte) layout[9];
            }
        } else if (layout[7] != 0) {
            secondMap = new TileMap(layout[9]);
        }
        if (secondMap != null) {
            secondMap.setViewSize(layout[7] > 0, GameScreen.clipWidth, GameScreen.clipHeight);
        }
        ++loadStepCount;
        //地图表格
        stageMap.setTiles(resources.getByteArrays(index++));
        stageMap.setBounds(layout[0], layout[1], layout[2], layout[6]);
        ++loadStepCount;
        if (secondMap != null) {
            secondMap.setTiles(resources.getByteArrays(index++));
            secondScrollStep = layout[10];
            secondStartOffset = layout[11];
        }
        ++loadStepCount;
        //目标位置表格
        stageMap.setPath(resources.getShorts(index++));
        ++loadStepCount;
        byte[] data = resources.getBytes(index++);
        ++loadStepCount;
        dataRows = resources.getByteArrays(index++);
        ++loadStepCount;
        scriptData = resources.getByteArrays(index++);
        ++loadStepCount;
        dialogTexts = resources.readStringArray(index++);
        ++loadStepCount;
        resources.openResource("/map");
        final String s = "" + layout[4];
        if (stageMap.label != s) {
            stageMap.setImage(resources.readImage(layout[4] - 1), s);
        }
        ++loadStepCount;
        final String s2 = "" + layout[8];
        if (secondMap != null && secondMap.label != s2) {
            secondMap.setImage(resources.readImage(layout[8] - 1), s2);
        }
        startStage = layout[12];
        ++loadStepCount;
        triggerRowIndex = findDataRow(ROW_TRIGGER, 0);
        valueRowA = findDataRow(ROW_VALUE_A, 0);
        valueRowB = findDataRow(ROW_VALUE_B, 0);
        this.specialIndex = findDataRow(ROW_SPECIAL, 0);
        animRowIndex = findDataRow(ROW_STATS, 0);
        final int recordSize = 8;
        final int spareSlots = 10;
        actorSlots = data.length / recordSize + spareSlots;
        actors = new Actor[actorSlots];
        activeIndices = new int[actorSlots];
        sortKeys = new int[actorSlots];
        sortOrder = new short[actorSlots];
        actorSlots -= spareSlots;
        platformCount = 0;
        pickupCount = 0;
        Actor.player = null;
        short actorIndex = 0;
        short offset = 0;
        while (actorIndex < actorSlots) {
            final Actor actorOfLevel = new Actor(data, offset, actorIndex);
            if (spriteKinds[actorOfLevel.typeId] != 3) {
                spriteKinds[actorOfLevel.typeId] |= 0x40;
            }
            if (actorOfLevel.stateType == 512) {
                ++platformCount;
            } else if (actorOfLevel.stateType == 8192) {
                ++pickupCount;
            }

            actors[actorIndex] = actorOfLevel;
            ++actorIndex;
            offset += recordSize;
        }
        if (platformCount > 0) {
            platforms = new Actor[platformCount];
            platformCount = 0;
        }
        if (pickupCount > 0) {
            pickups = new Actor[pickupCount];
            pickupCount = 0;
        }
        for (int i = 0; i < actorSlots; i++) {
            if (actors[i].stateType == 512) {
                platforms[platformCount++] = actors[i];
            } else {
                if (actors[i].stateType != 8192) {
                    continue;
                }
                pickups[pickupCount++] = actors[i];
            }
            actors[i] = null;
        }

        focusActor = playerIndex;
        Actor.targetIndex = -1;
        stageMap.move(true, actors[focusActor]);
        stageMap.redraw();
        if (secondMap != null) {
            secondMap.redraw();
        }
        ++loadStepCount;
        final int kindCount = spriteKinds.length;
        for (int i = 0; i < kindCount; ++i) {
            if (spriteKinds[i] == 2) {
                spriteKinds[i] = 1;
                sprites[i].setImage(null);
            }
        }
        System.gc();
        resources.openResource("/xp");
        int j = 0;
        while (j < kindCount) {
            if (spriteKinds[j] > 64) {
                spriteKinds[j] -= 64;
                if (spriteKinds[j] == 1) {
                    sprites[j].setImage(resources.readImage(j));
                    spriteKinds[j] = 2;
                }
            }
            j++;
            ++loadStepCount;
        }

        resources.closeStream();
        if (script == null) {
            script = new ByteReader(scriptData[0]);
        } else {
            script.setData(scriptData[0]);
        }
        ++loadStepCount;
    }

    /*
    读资源文件夹qte中的图片存到qteFrame
     */
    private void loadQteResult(int n) {
        resources.openResource("/qte");
        qteFrame = new SpriteFrames(resources, 6);
        qteFrame.setImage(resources.readImage(11 + n));
        resources.closeStream();
    }

    private void loadQteSprite() {
        resources.openResource("/qte");
        qteSprite = new SpriteFrames(resources, 0);
        qteSprite.setImage(resources.readImage(5));
        resources.closeStream();
    }


    private void fadeOutTransition() {
        if (loadingStarted) {
            return;
        }
        GameScreen.graphics.setColor(0);
        for (int x = 5; x < GameScreen.screenWidth + 11 && transitionStep > 0; x += 11) {
            GameScreen.resetClip();
            GameScreen.graphics.clipRect(x - transitionStep / 2, 0, transitionStep, GameScreen.screenHeight);
            GameScreen.graphics.fillRect(x - transitionStep / 2, 0, transitionStep, GameScreen.screenHeight);
            GameScreen.graphics.drawImage(screenImage, GameScreen.centerX, GameScreen.centerY, 3);
        }
        if ((transitionStep += 2) > 13) {
            if (loadStep > 7) {
                showScreen(262144);
                SoundPlayer.playMidi(0, -1);
            } else {
                transitionStep = -11;
                screenImage = null;
                startLoad(loadStep);
            }
        }
    }

    private void drawGameOverMenu() {
        drawBackground();//绘制背景图片
        drawOutlinedText(promptTexts[0], GameScreen.centerX, menuBaseY, -1, 0, 17);
        if (GameScreen.pressedKeys != 0) {
            showScreen(128);
            SoundPlayer.playMidi(0, -1);
        }
    }

    private void drawResultMenu() {
        drawBackground();
        drawOutlinedText(promptTexts[2], GameScreen.centerX, menuBaseY, -1, 0, 17);
        drawSoftKeys(0, 1);
        if (GameScreen.isPressed(98304)) {
            GameScreen.ready = GameScreen.isPressed(GameScreen.KEY_SOFT_LEFT);
            showScreen(262144);
        }
    }

    private void updateSaveSlotScreen() {
        if (GameScreen.isPressed(GameScreen.KEYS_UP_DOWN)) {
            saveCursor = saveCursor + 1 & 0x1;
        } else if (GameScreen.isPressed(GameScreen.KEY_SOFT_RIGHT)) {
            showScreen(128);
        } else if (GameScreen.isPressed(GameScreen.KEYS_CONFIRM)) {
            if (saveCursor == 0) {
                startStage = 1;
                scoreDigits = new char[]{'0'};
                saveLevel = -1;
            }
            showScreen(16384);
        }
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        final int x = saveX;
        final int y = saveY;
        final int lineHeight = GameScreen.smallFont.getHeight() + 1;
        final int newColor = (saveCursor == 0) ? -1 : 8947848;
        final int continueColor = (saveCursor == 1) ? -1 : 8947848;
        menuFrame.drawFrame(x, (saveCursor == 0) ? y : (y + lineHeight), 1, false, false);
        drawOutlinedText(saveLabels[0], x, y, newColor, 0, 3);
        int continueY = y + lineHeight;
        drawOutlinedText(saveLabels[1], x, continueY, continueColor, 0, 3);
        int stageY = continueY + (lineHeight - 3);
        drawOutlinedText(saveLabels[2], x, stageY, continueColor, 0, 20);
        drawNumberAt(x + GameScreen.graphics.getFont().stringWidth(saveLabels[2]), stageY + 3, startStage, glyphFour, -1, 20);
        int scoreLineY = stageY + lineHeight;
        drawOutlinedText(saveLabels[3], x, scoreLineY, continueColor, 0, 20);
        drawNumber(x + GameScreen.graphics.getFont().stringWidth(saveLabels[3]), scoreLineY + 3, scoreDigits, glyphFour, -1, 20);
        int dateY = scoreLineY + lineHeight;
        drawOutlinedText(saveLabels[4], x, dateY, continueColor, 0, 20);
        int dateX = x + GameScreen.graphics.getFont().stringWidth(saveLabels[4]);
        drawNumber(dateX, dateY + 3, dateText, glyphFour, -1, 20);
        drawNumber(dateX + dateText.length * (glyphMetrics[glyphFour][1] - 1), dateY + lineHeight, timeText, glyphFour, -1, 24);
        drawOutlinedText(buttonLabels[7], 2, GameScreen.screenHeight - 2, -1, 0, 36);
        drawOutlinedText(buttonLabels[4], GameScreen.screenWidth - 2, GameScreen.screenHeight - 2, -1, 0, 40);
    }

    private void drawExitConfirm() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawOutlinedText("退出？ portal.example 欢迎你！", GameScreen.centerX, GameScreen.centerY, -1, 0, 17);
        drawSoftKeys(3, 2);
        if (GameScreen.isPressed(GameScreen.KEY_SOFT_LEFT)) {
            showScreen(super.previousScreen);
        } else if (GameScreen.isPressed(GameScreen.KEY_SOFT_RIGHT)) {
            super.quitting = true;
            GameScreen.paused = true;
        }
    }

    private void drawReturnConfirm() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawOutlinedText("确认返回主菜单？", GameScreen.centerX, GameScreen.centerY, -1, 0, 17);
        drawSoftKeys(3, 2);
        if (GameScreen.isPressed(GameScreen.KEY_SOFT_LEFT)) {
            showScreen(super.previousScreen);
        } else if (GameScreen.isPressed(GameScreen.KEY_SOFT_RIGHT)) {
            showScreen(128);
            exitPending = false;
        }
    }

    private void drawPromoScreen() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        try {
            GameScreen.graphics.drawImage(Image.createImage("/y5.png"), 0, 0, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        drawOutlinedText("更多精彩游戏", GameScreen.centerX, GameScreen.centerY - 30, -1, 0, 17);
        drawOutlinedText("尽在游戏频道", GameScreen.centerX, GameScreen.centerY, -1, 0, 17);
        drawOutlinedText("wap.channel.example", GameScreen.centerX, GameScreen.centerY + 30, -1, 0, 17);
        GameScreen.graphics.drawString("确认", 0, GameScreen.screenHeight - 4, 36);
        GameScreen.graphics.drawString("退出", GameScreen.screenWidth - 4, GameScreen.screenHeight - 4, 40);
        if (GameScreen.isPressed(GameScreen.KEY_SOFT_LEFT)) {
            TMIDlet.instance.openGamePage();
            super.quitting = true;
            GameScreen.paused = true;
        } else if (GameScreen.isPressed(GameScreen.KEY_SOFT_RIGHT)) {
            super.quitting = true;
            GameScreen.paused = true;
        }
    }

    private void drawContinuePrompt() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawOutlinedText("按5键继续", GameScreen.centerX, GameScreen.centerY, -1, 0, 17);
        if (GameScreen.isPressed(GameScreen.KEYS_CONFIRM)) {
            showScreen(super.previousScreen);
            GameScreen.paused = false;
            if (GameScreen.currentScreen == 128) {
                SoundPlayer.playMidi(0, -1);
            } else {
                SoundPlayer.playMidi(1, -1);
            }
        }
    }

    private void updateGame() {
        if (!GameScreen.paused) {
            if (GameScreen.isPressed(GameScreen.KEY_SOFT_LEFT)) {
                showScreen(512);
                return;
            }
            this.runScript();
            if (GameScreen.currentScreen != 256) {
                return;
            }
            ++frameTick;
            if (Actor.frozen) {
                GameScreen.fillScreen((frameTick / blinkPeriod & 1) == 0 ? 0 : -1);
                actors[playerIndex].runBehavior();
                actors[playerIndex].render(stageMap.offsetX, stageMap.offsetY);
            } else {
                if (!dialogActive) {
                    collectActors();
                }
                updateActors();
                stageMap.move(false, actors[focusActor]);
                if (secondMap != null) {
                    secondMap.offsetX += secondScrollStep + stageMap.deltaX;
                    if (secondMap.offsetX < -secondMap.mapWidthPx) {
                        secondMap.offsetX += secondMap.mapWidthPx;
                    }
                    secondMap.draw();
                    updateActorsB();
                }
                stageMap.draw();
                updateMovingActors();
                sortActorsByY();
            }
            drawGameFrame();
        }
    }

    private void drawLoadingBar() {
        if (loadStepCount == 0) {
            startLoad(13);
        } else if (loadStepCount > loadTotal) {
            System.gc();
            showScreen(256);
            exitPending = true;
            SoundPlayer.playMidi(1, -1);
        } else if (!loadingStarted) {
            ++loadStepCount;
        }
        int barWidth = loadStepCount * loadBarScale >> 8;
        int barY = GameScreen.screenHeight - 17;
        GameScreen.fillScreen(0);
        GameScreen.graphics.setColor(2125604);
        GameScreen.graphics.drawLine(0, barY, barWidth, barY);
        GameScreen.graphics.drawLine(0, barY + 1, barWidth, barY + 1);
    }

    private void updateSplash() {
        System.out.println("ffffffffff=====" + loadStep);
        System.out.println(loadStep);
        if (loadingStarted) {
            return;
        }
        if (loadStep < 0) {
            loadStartTime = System.currentTimeMillis();
            if (loadStep == -1) {
                try {
                    splashImage = Image.createImage("/logo0.png");
                } catch (Exception e) {
                }
            } else if (loadStep == -2) {
                try {
                    splashImage = Image.createImage("/logo1.png");
                } catch (Exception e) {
                }
            } else {
                splashImage = logoImage;
            }


            GameScreen.resetClip();
            GameScreen.fillScreen(-1);
            GameScreen.graphics.drawImage(splashImage, GameScreen.centerX, GameScreen.centerY, 3);
            screenImage = null;
            loadStep = 1 - loadStep;
            screenImage = resources.readImage(dataIndex++);
        }
        if (System.currentTimeMillis() - loadStartTime > 2000L) {
            if (loadStep > 3) {
                showScreen(65536);
                splashImage = null;
            } else {
                loadStep = -loadStep;
            }
        }
    }

    private void updateMainMenu() {
        drawBackground();
        startMenuIndex += drawMenu(mainMenuItems, menuRow, menuX, menuY, menuSpacing, startMenuIndex);
        if (startMenuIndex < 0) {
            startMenuIndex = menuCount - 1;
        } else if (startMenuIndex >= menuCount) {
            startMenuIndex = 0;
        }
    }

    private void drawOptions() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        menuFrame.drawFrame(infoX, infoY, 1, false, false);
        drawClippedText(promptTexts[3], infoX, infoY, 12610577, 14131559, 16514742, 3);
        if (GameScreen.isPressed(GameScreen.KEYS_LEFT_RIGHT)) {
            showScreen(menuActions[infoRow][menuCol]);
        }
        drawOutlinedText(buttonLabels[0], infoX + 45, infoY, GameScreen.ready ? -1 : 0, 15126150, 3);
        drawOutlinedText(buttonLabels[1], infoX + 72, infoY, GameScreen.ready ? 0 : -1, 15126150, 3);
        drawSoftKeys(-1, 4);
        if (GameScreen.isPressed(GameScreen.KEY_SOFT_RIGHT)) {
            showScreen(lastScreen);
        }
    }

    private void updateHelpMenu() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        pageIndex += drawMenu(pauseMenuItems, pauseMenuRow, helpX, helpY, helpSpacing, pageIndex);
        if (pageIndex < 0) {
            pageIndex = pageCount - 1;
        } else if (pageIndex >= pageCount) {
            pageIndex = 0;
        }
    }

    private void drawScoreScreen() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.setColor(16711680);
        if (bestScore > 0) {
            int x = scoreX;
            int y = scoreY;
            int lineHeight = GameScreen.graphics.getFont().getHeight() + 1;
            drawOutlinedText(scoreLabels[0], x, y, -1, 0, 24);
            drawNumberAt(x, y + 3, bestScore, glyphFour, -1, 20);
            int dateY = y + lineHeight;
            drawOutlinedText(scoreLabels[1], x, dateY, -1, 0, 24);
            drawNumber(x, dateY + 3, dateText, glyphFour, -1, 20);
            int timeY = dateY + lineHeight;
            drawNumber(x + dateText.length * (glyphMetrics[glyphFour][1] - 1), timeY, timeText, glyphFour, -1, 24);
            int stageY = timeY + lineHeight;
            drawOutlinedText(scoreLabels[2], x, stageY, -1, 0, 24);
            drawNumberAt(x, stageY + 3, bestStage, glyphFour, -1, 20);
        } else {
            drawOutlinedText(scoreLabels[3], GameScreen.centerX, GameScreen.centerY, -1, 0, 17);
        }
        drawSoftKeys(-1, 4);
        if (GameScreen.isPressed(GameScreen.KEY_SOFT_RIGHT)) {
            showScreen(128);
        }
    }

    private void emptyFrame() {
    }

    private void drawHelpScreen() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        infoMenu.paint(GameScreen.graphics, helpTextX, helpTextY, 0, -1);
        drawSoftKeys(-1, 4);
        if (GameScreen.isHeld(GameScreen.KEYS_UP_DOWN)) {
            infoMenu.scroll(GameScreen.isHeld(GameScreen.KEY_UP) ? -5 : 5);
        } else if (GameScreen.isHeld(GameScreen.KEY_SOFT_RIGHT)) {
            showScreen(lastScreen);
        }
    }

    private void drawCreditsScreen() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        creditsMenu.paint(GameScreen.graphics, helpTextX, helpTextY, 0, -1);
        drawSoftKeys(-1, 4);
        if (GameScreen.isHeld(GameScreen.KEYS_UP_DOWN)) {
            creditsMenu.scroll(GameScreen.isHeld(GameScreen.KEY_UP) ? -5 : 5);
        } else if (GameScreen.isHeld(GameScreen.KEY_SOFT_RIGHT)) {
            showScreen(lastScreen);
        }
    }

    private void loadBestScore() {
        byte[] array = new byte[13];
        if (ResourceReader.accessRecord("sclms", 1, array, true)) {
            try {
                ByteArrayInputStream dataSource = new ByteArrayInputStream(array);
                final DataInputStream dataInputStream = new DataInputStream(dataSource);
                bestStage = dataInputStream.readByte();
                bestScore = dataInputStream.readInt();
                bestTime = dataInputStream.readLong();
                dataInputStream.close();
                dataSource.close();
                return;
            } catch (Exception e) {
            }
        }
        bestStage = 0;
        bestScore = 0;
        bestTime = 0L;
    }

    private boolean loadProgress() {
        byte[] array = new byte[14];
        if (ResourceReader.accessRecord("sclm", 1, array, true)) {
            try {
                ByteArrayInputStream dataSource = new ByteArrayInputStream(array);
                final DataInputStream dataInputStream = new DataInputStream(dataSource);
                startStage = dataInputStream.readByte();
                scoreDigits = Integer.toString(dataInputStream.readInt()).toCharArray();
                saveLevel = dataInputStream.readByte();
                saveTime = dataInputStream.readLong();
                formatDate(saveTime);
                dataInputStream.close();
                dataSource.close();
                if (startStage > 0) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        ResourceReader.accessRecord("sclm", 1, array, false);
        startStage = 1;
        scoreDigits = new char[]{'0'};
        saveLevel = -1;
        return false;
    }

    private void saveProgress() {
        final int score = Integer.parseInt(String.valueOf(scoreDigits));
        int item = actors != null && actors[playerIndex] != null ? actors[playerIndex].modeFlags : -1;
        if (item > 0) {
            saveLevel = (byte) lookupAuxValue(item);
        } else {
            saveLevel = -1;
        }
        saveTime = System.currentTimeMillis();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(startStage);
            dataOutputStream.writeInt(score);
            dataOutputStream.writeByte(saveLevel);
            dataOutputStream.writeLong(saveTime);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            ResourceReader.accessRecord("sclm", 1, byteArray, false);
        } catch (Exception ex) {
        }
        if (score > bestScore) {
            bestScore = score;
            bestStage = stageNumber;
            bestTime = saveTime;
            try {
                final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2);
                dataOutputStream2.writeByte(bestStage);
                dataOutputStream2.writeInt(bestScore);
                dataOutputStream2.writeLong(bestTime);
                final byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
                dataOutputStream2.close();
                byteArrayOutputStream2.close();
                ResourceReader.accessRecord("sclms", 1, byteArray2, false);
            } catch (Exception ex2) {
            }
        }
    }

    private void startLoad(int target) {
        if (loadingStarted) {
            return;
        }
        loadingStarted = true;
        startTarget = target;
        new LoaderThread(this).start();
    }

    private void updateActors() {
        if (altUpdate) {
            if (!dialogActive) {
                for (int i = 0; i < activeCount; ++i) {
                    actors[activeIndices[i]].updateState();
                }
            }
        } else {
            for (int i = 0; i < activeCount; ++i) {
                actors[activeIndices[i]].runBehavior();
            }
        }
    }

    private void setActorFlags() {
        final Actor actor = getActor(script.readByte());
        final byte action = script.readByte();
        final boolean enable = script.readByte() > 0;
        final byte facing = script.readByte();
        if (actor == null) {
            return;
        }
        if (action >= 0 && action <= 32) {
            actor.setAction((action == 32) ? 0 : (1 << action), enable);
        }
        if (facing != 0) {
            actor.setFacing(facing > 0);
        }
    }

    private void resetLoad() {
        screenImage = null;
        loadStepCount = 0;
        loadTotal = 0;
        loadBarScale = 0;
    }

    private void formatDate(long millis) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(millis));

        StringBuffer sb = new StringBuffer();
        sb.append(instance.get(1));
        sb.append(dateSeparator);
        sb.append(instance.get(2) + 1);
        sb.append(dateSeparator);
        sb.append(instance.get(5));
        dateText = sb.toString().toCharArray();

        sb.delete(0, sb.length());
        sb.append(instance.get(11));
        sb.append(timeSeparator);
        if (instance.get(12) < 10) {
            sb.append('0');
        }
        sb.append(instance.get(12));
        timeText = sb.toString().toCharArray();

        sb.delete(0, sb.length());
    }

    private void loadUiLayout(final short[] layout) {
        int index = 0;
        playerBarFrame = layout[index++];
        bossBarFrame = layout[index++];
        comboBase = layout[index++];
        scoreFrame = layout[index++];
        comboFrameA = layout[index++];
        comboFrameB = layout[index++];
        tierA = layout[index++];
        tierB = layout[index++];
        tierC = layout[index++];
        tierD = layout[index++];
        lowThreshold = layout[index++];
        maxMeter = layout[index++];
        scoreNumberX = GameScreen.screenWidth + layout[index++];
        scoreNumberY = layout[index++];
        comboLimit = layout[index++];
        comboY = layout[index++];
        comboPositions = new int[layout[index++]];
        for (int i = 0; i < comboPositions.length; i++) {
            comboPositions[i] = GameScreen.screenWidth + layout[index++];
        }
        entryLife = layout[index++];
        scoreEntryX = GameScreen.screenWidth + layout[index++];
        scoreStartY = layout[index++];
        scoreRowHeight = layout[index++];
        scoreSlots = layout[index++] * 3;
        itemX = GameScreen.centerX + layout[index++];
        itemY = GameScreen.screenHeight + layout[index++];
        if ((blinkPeriod = layout[index++]) == 0) {
            blinkPeriod = 1;
        }
        dialogY = layout[index++];
    }

    private void addScore(int amount) {
        int total = Integer.parseInt(String.valueOf(scoreDigits)) + amount;
        if (total < 0) {
            total = 0;
        }
        scoreDigits = String.valueOf(total).toCharArray();
    }

    private void animateMeter() {
        if (this.pendingMeter == 0) {
            return;
        }
        int step;
        if (meterSteps < 2) {
            step = this.pendingMeter;
        } else {
            step = this.pendingMeter / meterSteps;
            if (step == 0) {
                step = this.pendingMeter;
            }
        }
        shownMeter += step;
        this.pendingMeter -= step;
        meterSteps--;
        if (shownMeter < 0) {
            actors[playerIndex].takeDamage(-shownMeter >> 1);
            shownMeter = 0;
        } else if (shownMeter > maxMeter) {
            shownMeter = maxMeter;
            this.pendingMeter = 0;
            meterSteps = 0;
        }
        final short barWidth = uiLayouts[1][5];
        int filled;
        if (shownMeter <= 0) {
            filled = 0;
        } else if (shownMeter >= maxMeter) {
            filled = barWidth;
        } else {
            filled = barWidth * shownMeter / maxMeter;
            if (filled == 0) {
                filled = 1;
            }
        }
        uiLayouts[1][2] = (short) filled;
        layoutBar(1);
    }

    private void layoutBar(final int index) {
        final short[] array = uiLayouts[index];
        final short filled = array[2];
        final short middle = array[6];
        final short edge = array[7];
        if (filled <= 0) {
            array[9] = 0;
            array[11] = 0;
            array[13] = 0;
        } else if (filled <= edge + edge) {
            array[8] = 0;
            array[9] = (short) (filled >> 1);
            array[11] = 0;
            array[13] = (short) (filled - array[9]);
            array[12] = (short) (edge + edge + middle - array[13]);
        } else if (filled <= edge + edge + middle) {
            array[8] = 0;
            array[9] = (short) (filled - edge);
            array[11] = 0;
            array[12] = (short) (edge + middle);
            array[13] = edge;
        } else if (filled <= edge + edge + middle + middle) {
            array[8] = 0;
            array[9] = (short) (filled - edge - middle);
            array[11] = 0;
            array[12] = edge;
            array[13] = (short) (edge + middle);
        } else {
            array[8] = 0;
            array[9] = (short) (edge + middle);
            array[10] = edge;
            array[11] = (short) (filled - array[9] - array[9]);
            array[12] = edge;
            array[13] = (short) (edge + middle);
        }
    }

    private void collectActors() {
        activeCount = 0;
        hostileCount = 0;
        enemyCounter = 0;
        visibleEnemies = 0;
        final int minX = stageMap.getMinOffsetX() - stageMap.edgeMargin << 8;
        final int maxX = stageMap.getOffsetRangeX() + stageMap.edgeMargin << 8;
        for (int i = 0; i < actorSlots; ++i) {

            final Actor actor = actors[i];
            if (actor == null) {
                continue;
            }
            switch (actor.stateType) {
                case 2:
                case 4:
                    if (!actor.dead && ((actor.x >= minX && actor.x <= maxX) || !actor.inRange)) {
                        ++hostileCount;
                    }
                    break;
                default:
                    break;
            }
            if (actor.updateVisibility(stageMap.offsetX)) {
                activeIndices[activeCount++] = i;
                switch (actor.stateType) {
                    case 2:
                    case 4:
                        ++visibleEnemies;
                        break;
                    default:
                        break;
                }
            } else if (!actor.active) {
                if (actor.parentIndex >= 0) {
                    releaseActor(actor.parentIndex);
                }
                actor.resetState();
                actors[i] = null;
            } else if (actor.isOnScreen(minX, maxX)) {
                if (altUpdate) {
                    actor.updateState();
                } else {
                    actor.tickAi();
                }
            }
        }
        savedEnemyCounter = enemyCounter;
    }

    protected void hideNotify() {
        if (GameScreen.paused) {
            return;
        }
        GameScreen.paused = true;
        clearKeyState();
        SoundPlayer.closePlayer(-1);
        showScreen(64);
    }

    /**
     * 程序启动时播放开机动画
     **/
    public void drawIntro() {
        introTick++;
        if (introTick > 10000) {
            introTick = 0;
        }
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.clipRect(0, 0, GameScreen.screenWidth + 1, GameScreen.screenHeight + 1);
        GameScreen.graphics.drawImage(introImages[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);

        int rightFrame = 2, middleFrame = 1, leftFrame = 6;
        int rightOffsetY = 0, middleOffsetY = 0, leftOffsetY = 0;

        if (introTick > 10) {
            rightFrame = (introTick % 3) + 3;
        }

        if (introTick > 13) {
            if (rightFrame == 5) {
                middleFrame = 3;
            } else {
                middleFrame = rightFrame + 1;
            }
        }
        if (introTick > 15) {
            if (middleFrame == 5) {
                leftFrame = 3;
            } else {
                leftFrame = middleFrame + 1;
            }
        }
        if (introTick > 32) {
            middleFrame = 6;
        }
        if (introTick > 40) {
            rightFrame = 7;
        }
        if (introTick > 45) {
            leftFrame = 8;
        }
        GameScreen.graphics.drawImage(introImages[leftFrame], ((GameScreen.screenWidth >> 1) - 53), ((GameScreen.screenHeight >> 1) + leftOffsetY), 3);
        GameScreen.graphics.drawImage(introImages[middleFrame], ((GameScreen.screenWidth >> 1) - 1), ((GameScreen.screenHeight >> 1) + middleOffsetY), 3);
        GameScreen.graphics.drawImage(introImages[rightFrame], ((GameScreen.screenWidth >> 1) + 51), ((GameScreen.screenHeight >> 1) + rightOffsetY), 3);
        if (introTick > 60) {//开机界面停留时间
            showScreen(0);  //此处决定进入哪个画面
            logoImage = null;
            introImages = null;
            System.gc();
        }
    }

    /**
     * 开机logo播放完毕后停留界面
     */

    private void drawLogo() {
        GameScreen.graphics.setColor(0, 0, 0);
        GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, 170);
        GameScreen.graphics.drawImage(logoImage, 0, 0, 0);

        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.drawImage(introImages[6], GameScreen.screenWidth / 2, GameScreen.screenHeight - introImages[10].getHeight() - 80, 17);
        GameScreen.graphics.drawImage(introImages[10], GameScreen.screenWidth / 2, GameScreen.screenHeight - introImages[10].getHeight(), 17);

        if (GameScreen.isPressed(98304)) {
            GameScreen.ready = GameScreen.isPressed(GameScreen.KEY_SOFT_LEFT);
            SoundPlayer.playMidi(2, 1);
            showScreen(26);
        }

    }

    private void drawConnectPrompt() {
        fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawOutlinedText("连接网络", GameScreen.centerX, menuBaseY - 90, -1, 0, 17);
        drawOutlinedText("并退出游戏？", GameScreen.centerX, menuBaseY - 60, -1, 0, 17);
        drawSoftKeys(3, 2);
        if (GameScreen.isPressed(GameScreen.KEY_SOFT_LEFT)) {
            showScreen(super.previousScreen);
        } else if (GameScreen.isPressed(GameScreen.KEY_SOFT_RIGHT)) {
            TMIDlet.instance.openGamePage();
            super.quitting = true;
            GameScreen.paused = true;
        }
    }

    protected void renderFrame() {
        switch (GameScreen.currentScreen) {
            case 0: {
                updateSplash();
                break;
            }
            case 8: {
                drawHelpScreen();
                break;
            }
            case 26: {
                drawIntro();
                break;
            }
            case 27: {
                drawLogo();
                break;
            }
            case 28: {
                drawPromoScreen();
                break;
            }
            case 29: {
                drawReturnConfirm();
                break;
            }
            case 32: {
                drawCreditsScreen();
                break;
            }
            case 64: {
                drawContinuePrompt();
                break;
            }
            case 128: {
                updateMainMenu();
                break;
            }
            case 256: {
                updateGame();
                break;
            }
            case 512: {
                updateHelpMenu();
                if (GameScreen.currentScreen == 128) {
                    SoundPlayer.closePlayer(-1);
                    break;
                }
                SoundPlayer.playMidi(1, -1);
                break;
            }
            case 1024: {
                drawResultMenu();
                break;
            }
            case 2048: {
                drawExitConfirm();
                break;
            }
            case 4096: {
                fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                startStage = 1;
                drawOutlinedText("任务失败", GameScreen.centerX, GameScreen.centerY, -1, 0, 17);
                GameScreen.graphics.drawString("返回", GameScreen.screenWidth - 4, GameScreen.screenHeight - 4, 40);
                if (GameScreen.isPressed(GameScreen.KEY_SOFT_RIGHT)) {
                    showScreen(128);
                    exitPending = false;
                }
                break;
            }
            case 8192: {
                emptyFrame();
                break;
            }
            case 16384: {
                SoundPlayer.closePlayer(-1);
                drawLoadingBar();
                break;
            }
            case 65536: {
                fadeOutTransition();
                break;
            }
            case 131072: {
                drawConnectPrompt();
                break;
            }
            case 262144: {
                drawGameOverMenu();
                break;
            }
            case 524288: {
                drawScoreScreen();
                break;
            }
            case 1048576: {
                updateSaveSlotScreen();
                break;
            }
            case 2097152: {
                drawOptions();
                break;
            }
            default:
                break;
        }
    }

    protected void showNotify() {

    }


}
