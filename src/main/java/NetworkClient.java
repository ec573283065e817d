/*
 * Holds the state of a turn-based grid battle screen, along with its loading sequence, cheat-key
 * handling, unit-downing logic and the on-screen text objects it creates. loadAllResources loads
 * packs, data and sprites in a fixed order while reporting rising progress through showProgress. It then
 * reads the terrain bytes and four save-slot summaries, and hands control to a confirm window and
 * a scroll. onKey matches typed digits against cheat sequences. downUnit adds status 7 to a
 * unit, then either restores its hp or adds status 1 and updates counters. The remaining helpers
 * build FloatingText objects and either show them through engine or append them to actionQueue or
 * damageLog.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class NetworkClient extends GameScreen
{
    /**
     * Static, so a tall screen seen by the constructor (height 260 or more raises it to 45)
     * changes it for every instance. createActorLabel uses it as the minimum label height, e.g. a
     * computed 34 is lifted to 37.
     */
    public static byte minLabelHeight = 37;
    public GameImage[] tileImages;
    public long startTime;
    public long elapsedTime;
    // key sequences that unlock the cheats
    public static final String[] cheatCodes = { "1248124821", "18241824" };
    /**
     * onKey appends each key code's decimal text here. The buffer is kept only while it is still a
     * prefix of some entry in cheatCodes, and is emptied otherwise, including right after a full
     * match.
     */
    public StringBuffer mStrCheatBuffer = new StringBuffer();
    public byte pauseState;
    public FloatingText titleText;
    public FloatingText hintText;
    public FloatingText infoText;
    public FloatingText menuText;
    public FloatingText statusText;
    public FloatingText promptText;
    public FloatingText resultText;
    public FloatingText levelText;
    public FloatingText scoreText;
    public FloatingText helpText;
    public FloatingText[] optionTexts;
    public FloatingText confirmText;
    public FloatingText cancelText;
    public FloatingText tipText;
    public GameImage[] numberImages;
    public GameImage backgroundImage;
    public GameImage logoImage;
    public GameImage[] faceImages = new GameImage[24];
    public GameSprite goodsImages;
    public GameSprite statIcons;
    public GameImage alphaSprite;
    public GameImage fingerImage;
    public GameImage expImage;
    public GameSprite cameraSprite;
    public GameSprite cursorAltAnim;
    public GameSprite smokeEffect;
    public GameSprite commandButtonSprite;
    public GameSprite sideArrowAnim;
    public GameSprite arrowAnim;
    public GameSprite effudAnim;
    public GameSprite cornerAnim;
    public GameSprite attackEffect;
    public GameSprite lightEffect;
    public GameSprite fireAnim;
    public GameSprite windAnim;
    public GameSprite windEffect;
    /** fight-scene spark burst (FightControl) */
    public GameSprite sparkEffect;
    /** fight-scene ground glow before a magic strike (FightControl) */
    public GameSprite glowEffect;
    /** fight-scene pillar, fight kinds 5 and 6 (FightControl) */
    public GameSprite pillarEffect;
    /** fight-scene orb, fight kinds 3 and 4 (FightControl) */
    public GameSprite orbEffect;
    /** fight-scene star, fight kinds 7 and 8 (FightControl) */
    public GameSprite starEffect;
    public GameImage[] hpBarImages = new GameImage[2];
    /** fight-scene HP bar frame (FightControl) */
    public GameImage hpFrameImage;
    public GameImage cloudSprite;
    public GameSprite powerEffect;
    public GameSprite[] bossAnims;
    public GameSprite[][] buttonGrid;
    public Player selectedUnit;
    public Player focusUnit = null;
    public Player targetUnit;
    public Player brokenObstacle;
    public Player enemyPerson;
    public int turnCount;
    public Player activeUnit;
    public Player hoverUnit;
    public byte[] directionOrder = { 6, 4, 7, 5, 9, 3, 2, 8 };
    public Player leaderUnit;
    public Player defenderUnit;
    public boolean unitMoved;
    public byte menuIndex;
    public byte menuCount;
    public byte menuPage;
    public byte itemIndex;
    public byte weaponIndex;
    public Player movingUnit;
    public int moveStep;
    public Player supportUnit;
    public Player rescueUnit;
    public int cursorX;
    public int cursorY;
    public Vector player_unit_list = new Vector();
    public Vector moveRangeList;
    public int scrollStep = 8;
    /**
     * Evaluated once at construction from the initial scrollStep of 8, giving 4; later changes to
     * scrollStep do not update it.
     */
    public int halfScrollStep = scrollStep >> 1;
    /**
     * Receives the dialog texts built by addDialog; nothing in this class displays them.
     */
    public Vector damageLog = new Vector();
    public int damageIndex;
    /**
     * Fed by showTipFor, addWithdrawal and addMarker (when its flag is set) with FloatingText entries
     * of several types.
     */
    public Vector actionQueue = new Vector();
    public int actionIndex;
    public Vector attackRangeList = new Vector();
    /**
     * addEffectFull appends every effect sprite it creates here.
     */
    public Vector effectSprites = new Vector();
    public Vector pathList = new Vector();
    /**
     * Static, so one list is shared by every instance.
     */
    public static Vector sharedEventList = new Vector();
    public static byte sceneFlag;
    public Vector treeList;
    /**
     * Rows serve as frame sequences: loadAllResources gives row 0 ({0,1}) to cameraSprite and row 3
     * ({2}) to cursorAltAnim.
     */
    public byte[][] cursorFrameSequences = { { 0, 1 }, { 2, 3 }, { 0, 1 }, { 2 } };
    public long lastKeyTime = 0L;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int screenWidth;
    public int screenHeight;
    public int halfWidth;
    public int halfHeight;
    public int mapWidth;
    public Player[] partyUnits;
    public int mapCols;
    public int mapRows;
    public byte flowmode;
    public byte subState;
    public byte turnSide;
    public byte chapter;
    public byte gameState = -1;
    public static final byte[] levelMarks = { 1, 8 };
    public byte[] optionFlags = { 0, 0, 1 };
    public byte machineMode;
    public byte teamCount = 3;
    /**
     * Sized from teamCount when the instance is built, so 3 teams of 127 slots each; changing
     * teamCount afterwards resizes neither this nor teamSizes.
     */
    public Player[][] teamUnits = new Player[teamCount][127];
    public byte[] teamSizes = new byte[teamCount];
    public byte roundPhase;
    public short turnNumber = 1;
    public byte lastSelection = -1;
    public String mapName;
    public int playerSelCursor;
    public long turnStartTime;
    public long moveStartTime;
    public long attackStartTime;
    public long effectStartTime;
    public long tipStartTime;
    public long idleStartTime;
    public boolean showGrid;
    public int gridAlpha;
    public boolean showMenu;
    public boolean showInfo;
    public boolean showRange;
    public boolean showPath;
    public int pathLength;
    public boolean autoBattle;
    public int autoDelay;
    public boolean fastMode;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrateOn = true;
    public boolean paused;
    public boolean gameOver;
    public boolean firstRun = true;
    public boolean victory;
    public boolean defeat;
    public static FightControl activeFight;
    public static FightControl pendingFight;
    public boolean mapLoaded;
    public Player pathStartUnit;
    public Player pathEndUnit;
    public Player tradeUnit;
    public Player talkUnit;
    public byte talkIndex;
    public boolean isRuning;
    public byte[][] moveCost;
    public byte[][] attackRange;
    public int rangeMinX;
    public int rangeMinY;
    public int rangeMaxX;
    public int rangeMaxY;
    public int rangeCount;
    public long blinkTime;
    public byte[] settingFlags = { 1, 0, 0 };
    public byte settingIndex;
    public FloatingText unitInfoText;
    public FloatingText terrainText;
    public FloatingText battleText;
    public FloatingText expText;
    public FloatingText levelUpText;
    public FloatingText itemText;
    public FloatingText shopText;
    public FloatingText saveText;
    public FloatingText loadText;
    public int transitionMode = 0;
    public byte[][] fogMap;
    public byte fogLevel;
    public int fogX;
    public int fogY;
    public int fogRadius;
    public Player[][] unitMap;
    public Player[] allyUnits;
    public Player[] friendlyUnits;
    public Player bossUnit;
    public int[][] distanceMap;
    public int distanceMax;
    public byte[][] terrainMap;
    public int terrainCols;
    public int terrainRows;
    public byte weatherType;
    public byte weatherLevel;
    public static final byte[] terrainBonus = { 7, 12, 2, 5, 3, 5, 4, 3, 2, 4, 20, 1 };
    public boolean cameraLocked = false;
    public boolean cameraMoving;
    public boolean unitDowned;
    public boolean shaking;
    public int shakeOffset;
    public boolean flashing;
    public int flashColor;
    public int flashTime;
    public boolean fading;
    public int fadeLevel;
    public int fadeStep;
    public boolean windActive;
    public boolean fireActive;
    public int[] windVector = new int[3];
    public static byte[][] chapterData;
    public int scrollX = 0;
    public int scrollY = 0;
    public int markX = -1;
    public int markY = -1;
    public Player[] reinforcements;
    public boolean reinforceReady;
    public int speedLevel = 1;
    public int speedMax = 12;
    public boolean dialogOpen;
    public static byte hitBonus;
    public GameImage[] weatherImages;
    public static final byte[] supportTable;
    public static final byte[] routeA;
    public static byte[] currentRoute;
    public static final byte[] routeB;
    /**
     * downUnit's boss branch applies only when this is 1.
     */
    public byte bossMode = 0;
    /**
     * Static and read by downUnit: the boss branch needs storyProgress of at least 7, and
     * deathTimes picks which line is queued.
     */
    public static byte storyProgress;
    public static byte deathTimes;
    public byte eventStep;
    public static final byte[] eventFlags;
    public byte dialogIndex;
    public byte dialogLine;
    public byte dialogSpeaker;
    public boolean dialogDone;
    public byte shopIndex;
    public byte shopPage;
    public byte shopCount;
    public Player buyerUnit;
    public Player sellerUnit;
    public int gold;
    public byte bonusCount;
    public boolean bonusShown;
    public long bonusTime;
    public FloatingText bonusText;
    public FloatingText warningText;
    /**
     * Set to true by the second cheat sequence in onKey.
     */
    public static boolean refreshCheatUsed;
    public static byte[] saveBuffer;
    public byte saveSlot;
    public FloatingText saveTitleText;
    public FloatingText saveInfoText;
    public FloatingText loadTitleText;
    public FloatingText loadInfoText;
    public FloatingText deleteText;
    public static final byte[] slotEnabled;
    public String[] optionNames;
    /**
     * These four slot arrays are static, allocated with four entries in loadAllResources and filled
     * by loadSaveData; an itemTypeCodes value of -1 marks an empty slot.
     */
    public static byte[] itemTypeCodes;
    public static byte[] slotWayTypes;
    public static byte[] slotWayIdsCopy;
    public static byte[] slotRouteKinds;
    public static short[] slotTimes;
    public static short slotTimeTotal;
    public static long playTime;
    public static long playStartTime;
    public byte rankIndex = 0;
    public boolean rankShown;
    public int statKills;
    public int statLosses;
    public int statTurns;
    public int statExp;
    public int statGold;
    public int statDamage;
    public int statHeal;
    public int statMoves;
    public int statScore;
    public int statRank;
    public static boolean demoMode;
    public String[] helpLines;
    public static GameImage[] sharedIcons;
    public static int sharedIconCount;
    public byte tutorialStep;
    public int tutorialX;
    public int tutorialY;
    public byte[] terrain;
    /**
     * Field initializers such as these call GameScreen.getString once per construction, before the
     * constructor body runs, so each array is fixed for the life of the instance.
     */
    public String[] yesNoLabels = { GameScreen.getString(50), GameScreen.getString(51) };
    public String[] unitMenuLabels = { GameScreen.getString(111), GameScreen.getString(2), GameScreen.getString(0), GameScreen.getString(4), GameScreen.getString(3), GameScreen.getString(42), GameScreen.getString(36), GameScreen.getString(5) };
    public String[] unitMenuShortLabels = { GameScreen.getString(0), GameScreen.getString(2), GameScreen.getString(4), GameScreen.getString(3), GameScreen.getString(42), GameScreen.getString(36), GameScreen.getString(5) };
    public String[] systemMenuLabels = { GameScreen.getString(23), GameScreen.getString(81), GameScreen.getString(76), GameScreen.getString(24), GameScreen.getString(41), GameScreen.getString(25), GameScreen.getString(31), GameScreen.getString(26), GameScreen.getString(27) };
    public String[] actionMenuLabels = { GameScreen.getString(29), GameScreen.getString(33), GameScreen.getString(111), GameScreen.getString(110), GameScreen.getString(79), GameScreen.getString(4), GameScreen.getString(3), GameScreen.getString(22) };
    public String[] actionMenuMidLabels = { GameScreen.getString(29), GameScreen.getString(33), GameScreen.getString(110), GameScreen.getString(79), GameScreen.getString(4), GameScreen.getString(3), GameScreen.getString(22) };
    public String[] actionMenuShortLabels = { GameScreen.getString(29), GameScreen.getString(33), GameScreen.getString(4), GameScreen.getString(3), GameScreen.getString(22) };
    /**
     * This one label is a literal string rather than a getString lookup.
     */
    public String[] uploadLabels = { "\u4e0a\u4f20\u79ef\u5206" };
    public String[] confirmLabels = { GameScreen.getString(13), GameScreen.getString(14) };
    public String[] difficultyLabels = { GameScreen.getString(47), GameScreen.getString(48), GameScreen.getString(49) };
    public String[] speedLabels = { GameScreen.getString(17), GameScreen.getString(30), GameScreen.getString(32) };
    public String[] soundLabels = { GameScreen.getString(97), GameScreen.getString(98) };
    public String[] terrainNames = { GameScreen.getString(75), GameScreen.getString(61), GameScreen.getString(66), GameScreen.getString(67), GameScreen.getString(62), GameScreen.getString(63), GameScreen.getString(64), GameScreen.getString(65), GameScreen.getString(68), GameScreen.getString(69),
            GameScreen.getString(70), GameScreen.getString(71), GameScreen.getString(72), GameScreen.getString(99), GameScreen.getString(80) };
    /**
     * The first two entries wrap other strings with format 60; the third is a plain lookup.
     */
    public String[] statusLabels = { GameScreen.formatString(60, GameScreen.getString(68)), GameScreen.formatString(60, GameScreen.getString(73)), GameScreen.getString(100) };
    public String[] shopMenuLabels = { GameScreen.getString(52), GameScreen.getString(127), GameScreen.getString(1), GameScreen.getString(2), GameScreen.getString(22) };
    public String[] tradeLabels = { GameScreen.getString(77), GameScreen.getString(45), GameScreen.getString(31) };
    public byte[] menuIconOrder = { 1, 5, 6, 4, 2, 7, 3 };
    public byte[] unitMenuIcons = { 8, 9, 10, 11, 12 };
    public byte[] actionMenuIcons = { 8, 10, 9, 12, 14 };
    public FloatingText menuBoxText;
    public String[] menuTitles;
    public String[] menuHints;
    public GameImage[] menuIcons;
    public FloatingText buyText;
    public FloatingText sellText;
    public FloatingText equipText;
    public FloatingText useText;
    public FloatingText dropText;
    public FloatingText tradeText;
    public FloatingText storeText;
    public FloatingText[] itemTexts;
    public byte itemCursor;
    public FloatingText rankText;
    public FloatingText recordText;
    public FloatingText uploadText;
    public FloatingText[] recordTexts;
    public byte[] recordValues;
    public String[] recordNames;
    public FloatingText creditText;
    public FloatingText aboutText;
    public FloatingText moreText;
    public FloatingText exitText;
    public FloatingText[] creditTexts;
    /**
     * One plain entry followed by format 115 filled with "1" and "2".
     */
    public String[] saveSlotLabels = { GameScreen.getString(114), GameScreen.formatString(115, String.valueOf(1)), GameScreen.formatString(115, String.valueOf(2)) };
    public String[] onOffLabels = { GameScreen.getString(116), GameScreen.getString(117) };
    public String[] attackModeLabels = { GameScreen.getString(68), GameScreen.getString(66) };
    public byte attackMode = 0;
    public FloatingText battleNameText;
    public FloatingText battleHpText;
    public FloatingText battleHitText;
    public FloatingText battleCritText;
    public FloatingText[] battleTexts;
    public FloatingText battleResultText;

    /**
     * Runs once when the class is loaded and assigns the static final tables. stageCells starts
     * out referring to the routeA array itself, so writes through either reference are seen
     * through both.
     */
    static
    {
        stageVisited = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        hitBonus = -5;
        supportTable = new byte[] { -1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0 };
        routeA = new byte[] { 11, 2, 9, 1, 4, 1, 3, 5, 7, 7, 3, 11, 3, 15, 4, 18, 10, 17, 12, 16 };
        stageCells = routeA;
        // routeA and routeB hold 20 entries each and differ only at indices 14 and 15 (4, 18
        // versus 8, 14).
        routeB = new byte[] { 11, 2, 9, 1, 4, 1, 3, 5, 7, 7, 3, 11, 3, 15, 8, 14, 10, 17, 12, 16 };
        // Two orders of ten chapters that share their first three entries 0, 1, 2.
        routeTable = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 0, 1, 2, 10, 11, 12, 13, 14, 15, 16 } };
        storyProgress = 0;
        deathTimes = 0;
        eventFlags = new byte[11];
        saveBuffer = null;
        slotEnabled = new byte[] { 1, 1, 1, 1 };
        // The terrain tables bonusAtk (defence), bonusDef (avoid) and costs (move cost, 100 and up
        // impassable) are parallel 12-entry tables indexed by terrainAt.
        bonusAtk = new byte[] { 3, 0, 0, 1, 0, 1, 2, 0, 0, 0, 0, 0 };
        bonusDef = new byte[] { 5, 0, 0, 20, 0, 0, 10, 0, 5, 0, 0, 0 };
        costs = new byte[] { 3, 1, 1, 2, 100, 1, 2, 1, 2, 100, 100, 1 };
    }

    /**
     * Copies the device size and halves it with a right shift, e.g. 240 by 320 gives halfWidth 120
     * and halfHeight 160.
     */
    public NetworkClient()
    {
        screenWidth = GameEngine.screenWidth;
        screenHeight = GameEngine.screenHeight;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        // The view starts as it is left by unloadRoundImages: the screen less the bottom MARGIN.
        viewWidth = screenWidth;
        centerX = halfWidth;
        viewHeight = screenHeight - MARGIN;
        centerY = viewHeight >> 1;
        if (screenHeight >= 260)
            minLabelHeight = 45;
        // gameState starts at 3; loadAllResources later moves it to 34 and then 4.
        gameState = 3;
    }

    // sets the loading progress and repaints at once
    private void showProgress(int progress)
    {
        this.progress = progress;
        engine.repaintNow();
    }

    /**
     * Each step is bracketed by showProgress calls with rising values so the loading screen advances.
     * FloatingText.game and Player.hud are set to this instance before the data file and any
     * sprite are loaded. Loading errors propagate to the caller, except that a failure reading the
     * slot record is absorbed further down.
     */
    public final void loadAllResources() throws Exception
    {
        showProgress(8);
        GameEngine.loadResourcePak(false);
        showProgress(18);
        GameEngine.initSoundLoaded();
        showProgress(28);
        FloatingText.game = this;
        Player.hud = this;
        GameEngine.loadDataFile("/fe");
        showProgress(29);
        GameScreen.initSinTable();
        showProgress(30);
        GameEngine.loadCharImages();
        
        showProgress(32);
        this.goodsImages = new GameSprite("item");
        showProgress(34);
        this.statIcons = new GameSprite("letter");
        showProgress(36);
        this.smokeEffect = new GameSprite("smoke");
        this.cameraSprite = new GameSprite("cursor");
        // cameraSprite cycles frames 0 and 1; cursorAltAnim is built from it and then given its
        // own single-frame sequence {2}.
        this.cameraSprite.setFrameSequence(cursorFrameSequences[0]);
        this.cursorAltAnim = new GameSprite(this.cameraSprite);
        this.cursorAltAnim.setFrameSequence(cursorFrameSequences[3]);
        
        showProgress(38);
        this.commandButtonSprite = new GameSprite("buttons");
        showProgress(40);
        this.arrowAnim = new GameSprite("arrow");
        showProgress(42);
        this.sideArrowAnim = new GameSprite("side_arrow");
        this.effudAnim = new GameSprite("effud");
        showProgress(44);
        this.attackEffect = new GameSprite("bomb");
        showProgress(46);
        this.fingerImage = new GameImage("finger");
        this.expImage = new GameImage("exp");
        showProgress(48);
        this.alphaSprite = new GameImage("alpha");
        showProgress(50);
        this.cornerAnim = new GameSprite("corner");
        showProgress(52);
        this.fireAnim = new GameSprite("fire");
        this.lightEffect = new GameSprite("light");
        this.windAnim = new GameSprite("wind");
        this.windEffect = new GameSprite("windeff");
        this.sparkEffect = new GameSprite("spark");
        this.glowEffect = new GameSprite("glow");
        this.pillarEffect = new GameSprite("pillar");
        this.orbEffect = new GameSprite("orb");
        this.starEffect = new GameSprite("star");
        showProgress(54);
        this.hpBarImages[0] = new GameImage("hp_on");
        this.hpBarImages[1] = new GameImage("hp_off");
        this.hpFrameImage = new GameImage("hp_frame");
        this.cloudSprite = new GameImage("cloud");
        // Wraps the poweff image as a one-frame sprite.
        this.powerEffect = new GameSprite(new GameImage[] { new GameImage("poweff") });
        showProgress(56);
        this.bossAnims = new GameSprite[3];
        this.bossAnims[0] = new GameSprite("boss");
        showProgress(57);
        this.bossAnims[1] = new GameSprite("boss1");
        this.bossAnims[2] = new GameSprite("boss2");
        showProgress(58);

        // Six rows of 14 button sprites. Each row is cut from a picons-based sheet loaded with a
        // different variant argument, and each branch also sets its own progress value.
        this.buttonGrid = new GameSprite[6][14];
        GameEngine.logMemory("========start [load player] Body==========");
        for (int i = 0; i < 6; i++)
        {
            GameSprite sheet = null;
            if (i == 0)
            {
                sheet = new GameSprite("picons", (byte)-1);
                showProgress(60);
                engine.repaintNow();
            }
            else if (i == 1)
            {
                sheet = new GameSprite("eicons", "picons", (byte)-1);
                showProgress(65);
                engine.repaintNow();
            }
            else if (i == 2)
            {
                sheet = new GameSprite("picons");
                showProgress(68);
                engine.repaintNow();
            }
            else if (i == 3)
            {
                sheet = new GameSprite("picons", (byte)0);
                showProgress(70);
                engine.repaintNow();
            }
            else if (i == 5)
            {
                sheet = new GameSprite("picons", (byte)4);
                showProgress(78);
                engine.repaintNow();
            }
            else if (i == 4)
            {
                sheet = new GameSprite("eicons", "picons", (byte)1);
                showProgress(75);
                engine.repaintNow();
            }
            if (sheet == null)
                GameEngine.showError("MainLayer.flowinit() error: temp_sprite == null!!");
            // The sheet is treated as frames laid out 14 per row, so rowCount is the number of rows. With
            // 42 raw frames, rowCount is 3 and column k collects frames k, 14+k and 28+k.
            int rowCount = sheet.getRawFrameCount() / 14;
            // Rows 0 and 1 keep only the frame from the sheet's first row. Rows 3 and 4 skip
            // column 0 entirely, so buttonGrid[3][0] and buttonGrid[4][0] stay null.
            for (int k = 0; k < 14; k++)
                if ((i == 0) || (i == 1))
                {
                    GameImage[] singleFrame = new GameImage[1];
                    singleFrame[0] = sheet.frames[k];
                    this.buttonGrid[i][k] = new GameSprite(singleFrame);
                }
                else if (((i != 3) && (i != 4)) || (k != 0))
                {
                    GameImage[] columnFrames = new GameImage[rowCount];
                    for (int m = 0; m < rowCount; m++)
                        columnFrames[m] = sheet.frames[(m * 14 + k)];
                    this.buttonGrid[i][k] = new GameSprite(columnFrames);
                }
            // After each row, progress becomes 58 plus four times the row (58, 62, 66, 70, 74,
            // 78), replacing the value set inside the branch.
            showProgress(58 + (i << 2));
        }
        GameEngine.logMemory("=========end [load player] Body=========");
        showProgress(80);
        showProgress(90);
        // map.prop: a count byte followed by that many terrain bytes
        DataInputStream in = new DataInputStream(GameEngine.getResourceStream("map.prop"));
        // readByte is signed, so the count covers 0 to 127; a count byte of 128 or more reads as
        // negative and the array allocation throws.
        byte count = in.readByte();
        this.terrain = new byte[count];
        for (int j = 0; j < count; j++)
            this.terrain[j] = in.readByte();
        in.close();
        showProgress(95);
        this.optionNames = new String[4];
        itemTypeCodes = new byte[4];
        // slot is reused as the slot index for both the reset loop and the label loop.
        int slot;
        for (slot = 0; slot < 4; slot++)
            itemTypeCodes[slot] = -1;
        slotWayTypes = new byte[4];
        slotRouteKinds = new byte[4];
        slotWayIdsCopy = new byte[4];
        slotTimes = new short[4];
        try
        {
            // If the record is missing or unreadable, the exception is absorbed, and any slot not
            // yet filled keeps itemTypeCodes -1 and falls back to string 92.
            loadSaveData(GameEngine.readRecord("fe3-3", 0));
        }
        catch (Exception ignored)
        {
        }
        for (slot = 0; slot < 4; slot++)
        {
            if (itemTypeCodes[slot] == -1)
            {
                this.optionNames[slot] = GameScreen.getString(92);
                continue;
            }
            // Occupied slots get a description built from that slot's way type, way id copy, time
            // and route kind.
            this.optionNames[slot] = buildWayDescription(slotWayTypes[slot], slotWayIdsCopy[slot], slotTimes[slot], true, slotRouteKinds[slot]);
        }
        String str;
        if ((str = ((MIDlet)GameMIDlet.instance).getAppProperty("CP")) != null)
            Integer.parseInt(str.trim());
        showProgress(100);
        // gameState stays 34 while the sound prompt is shown; its confirm sets 4, which starts
        // the title sequence.
        engine.fireIcon = null;
        this.gameState = 34;
        createConfirmWin(this);
        this.transitionMode = 2;
        setScroll(GameEngine.halfHeight, GameEngine.halfHeight, 0, GameEngine.screenHeight, 1000);
    }

    /**
     * Only raises isRuning; nothing here clears it.
     */
    public final void update()
    {
        this.isRuning = true;
    }

    /**
     * Example: 1 then 8 gives "18", a prefix of the second code, so it stays. A following 3 gives
     * "183", which prefixes nothing, so the buffer empties and that 3 is not kept as a fresh
     * start. Likewise "12" followed by 1 gives "121" and is discarded, even though "1" alone would
     * begin a code.
     */
    public final void onKey(int keyCode)
    {
        boolean matchesPrefix = false;
        this.mStrCheatBuffer.append(keyCode);
        String typed = this.mStrCheatBuffer.toString();
        for (int i = 0; i < cheatCodes.length; i++)
        {
            if (typed.equals(cheatCodes[i]))
            {
                if (i == 0)
                {
                    // The first code acts only with gameState 11, currentSide 0 and mode 0: it
                    // shows a highlighted text through engine and then calls beginIntro.
                    if ((this.gameState == 11) && (this.currentSide == 0) && (this.mode == 0))
                    {
                        FloatingText text;
                        (text = createText(GameScreen.getString(93), GameScreen.getString(94), this.screenHeight, 1500)).textColor = 16776960;
                        engine.setScreen(text);
                        beginIntro();
                    }
                }
                else if (i == 1)
                {
                    // The second code resets actionState to 0 for team 0 units only in gameState 11
                    // with mode 0. The AI state reset, refreshCheatUsed and the text button below are
                    // applied in any state.
                    if ((this.gameState == 11) && (this.mode == 0))
                        for (int j = 0; j < this.unitList.size(); j++)
                        {
                            Player unit;
                            if ((unit = (Player)this.unitList.elementAt(j)).team == 0)
                                unit.actionState = 0;
                        }
                    aiState = 0;
                    refreshCheatUsed = true;
                    moveSubStep = 0;
                    createTextButton(GameScreen.getString(93), this, null, 2000, -1);
                }
            }
            else if (cheatCodes[i].startsWith(typed))
                matchesPrefix = true;
        }
        if (!matchesPrefix)
            this.mStrCheatBuffer = new StringBuffer();
    }


    /**
     * Checks are ordered: currentSide 2 gives 3 whatever the stage is. Otherwise stages (aiMode) 9
     * to 16 give 0, and every other case returns 2.
     */
    private int getMapTrack()
    {
        if (this.currentSide == 2)
            return 3;
        if ((this.aiMode >= 9) && (this.aiMode <= 16))
            return 0;
        return 2;
    }

    /**
     * A null unit does nothing. Otherwise, statuses and two effects are added first, so they
     * remain even when a later branch restores the unit.
     */
    private void downUnit(Player unit)
    {
        if (unit == null)
            return;
        unit.addStatus((byte)7);
        this.unitDowned = true;
        // The bomb effect is centered on the point 12 pixels right of and below x, y by
        // subtracting half its size; a 40-wide effect starts 8 pixels left of x. The smoke
        // effect sits at the corner itself.
        addEffect(this.attackEffect, unit.x + 12 - (this.attackEffect.width >> 1), unit.y + 12 - (this.attackEffect.height >> 1), 0, 0, 1, 100);
        addEffect(this.smokeEffect, unit.x, unit.y, 0, -1, 1, 100);
        // Holding goods 91 restores currentHp to statHp and consumes one 91 (the last argument is true
        // only for team 0), and the early return skips status 1 and the counters. If the unit's
        // team equals currentSide, its actionState becomes 2.
        if (Player.hasGoods(unit, (byte)91))
        {
            if (unit.team == this.currentSide)
                unit.actionState = 2;
            unit.currentHp = unit.statHp;
            Player.consumeGoods(unit, (byte)91, unit.team == 0);
            return;
        }
        // For deathTimes 1 to 3, a line is queued through queueLine, currentHp is taken from
        // enemyPerson's statHp rather than the unit's, and status 7 is removed; enemyPerson must be
        // set for these cases. For other deathTimes values nothing happens, yet the return still
        // skips status 1. deathTimes itself is not changed here.
        if ((storyProgress >= 7) && (unit.unitId == 92) && (this.bossMode == 1))
        {
            if (deathTimes == 1)
            {
                queueLine(GameScreen.getString(983), 92);
                unit.currentHp = this.enemyPerson.statHp;
                unit.removeStatus((byte)7);
            }
            if (deathTimes == 2)
            {
                queueLine(GameScreen.getString(985), 92);
                unit.currentHp = this.enemyPerson.statHp;
                unit.removeStatus((byte)7);
            }
            if (deathTimes == 3)
            {
                queueLine(GameScreen.getString(1007), 92);
                unit.currentHp = this.enemyPerson.statHp;
                unit.removeStatus((byte)7);
            }
            return;
        }
        // Player.mainPlayer is cleared when it is this unit. Team 1 units are removed from the
        // world and counted in deathCount; team 0 units increase playerStrength; other teams
        // only get the status.
        unit.addStatus((byte)1);
        if (unit == Player.mainPlayer)
            Player.mainPlayer = null;
        if (unit.team == 1)
        {
            unit.removeFromWorld();
            this.deathCount += 1;
        }
        if (unit.team == 0)
            this.playerStrength += 1;
    }

    /**
     * Wraps addEffectFull with mode 0, so the 24 by 24 override never applies here; the returned
     * sprite is already in effectSprites.
     */
    public final GameSprite addEffect(GameSprite sprite, int x, int y, int startPhase, int stepSize, int repeatCount, int frameDuration)
    {
        return addEffectFull(sprite, x, y, startPhase, stepSize, repeatCount, frameDuration, (byte)0);
    }

    /**
     * Passes startPhase and stepSize into createEffect, positions the result at x, y and appends it to
     * effectSprites. Modes 1 and 3 force its bounds to 24 by 24.
     */
    private GameSprite addEffectFull(GameSprite sprite, int x, int y, int startPhase, int stepSize, int repeatCount, int frameDuration, byte effectType)
    {
        GameSprite effect;
        (effect = GameSprite.createEffect(sprite, startPhase, stepSize, 0, repeatCount, frameDuration, effectType)).setPosition(x, y);
        if ((effectType == 3) || (effectType == 1))
        {
            effect.height = 24;
            effect.width = 24;
        }
        this.effectSprites.addElement(effect);
        return effect;
    }

    /**
     * Builds a type 7 label spanning the device width and anchored at the bottom edge. Its height
     * is twice infoLineHeight plus 10, raised to minLabelHeight if smaller: infoLineHeight 12
     * gives 34, lifted to 37 and placed at deviceHeight minus 37. colorScheme picks one of three color
     * schemes (1, 0, or anything else with a highlight), and show shows the label at once through
     * engine.
     */
    private FloatingText createActorLabel(String text, byte portrait, int colorScheme, boolean show, Player unit)
    {
        FloatingText label = new FloatingText((byte)7, 14, 3);
        int lineHeight;
        if ((lineHeight = GameEngine.infoLineHeight * 2 + 10) < minLabelHeight)
            lineHeight = minLabelHeight;
        label.init(text, GameEngine.screenWidth, lineHeight, portrait, unit);
        label.setPosition(0, GameEngine.screenHeight - lineHeight, 0);
        if (colorScheme == 1)
        {
            label.fillColor = 11157567;
            label.borderColor = 4195840;
        }
        else if (colorScheme == 0)
        {
            label.fillColor = 6061751;
            label.borderColor = 1848415;
        }
        else
        {
            label.fillColor = 11703934;
            label.borderColor = 7231814;
            label.textColor = 3551021;
        }
        if (show)
            engine.setScreen(label);
        return label;
    }

    /**
     * Returns null when no unit of kind unitKind exists. The icon is the unit's portraitIndex, and the
     * color scheme is 1 for team 2 and 0 otherwise, so the third scheme is never used from here. A
     * unit outside team 2 with portraitIndex -1 is labelled with its unitName instead.
     */
    private FloatingText createItemLabel(String text, int unitKind, boolean show)
    {
        Player unit;
        if ((unit = findModelById((byte)unitKind)) == null)
            return null;
        byte portrait = -1;
        int colorScheme = -1;
        if (unit != null)
        {
            portrait = unit.portraitIndex;
            GameEngine.log(new StringBuffer().append("_icon_id=").append(portrait).toString());
            colorScheme = unit.team == 2 ? 1 : 0;
        }
        FloatingText label = createActorLabel(text, portrait, colorScheme, show, unit);
        if ((unit != null) && (portrait == -1) && (unit.team != 2))
            label.label = unit.unitName;
        return label;
    }

    /**
     * Queues text for unit kind unitKind with no game-state filter and no actor check.
     */
    private void queueLine(String text, int unitKind)
    {
        showTipFor(text, unitKind, -1, null);
    }

    /**
     * Drops the text when it is blank after trimming, when an actor is given whose unitId is not
     * unitKind, or when state is not -1 and differs from gameState. text must be non-null because trim
     * runs first. Surviving labels are not shown immediately; they are tagged with the unit and
     * appended to actionQueue.
     */
    private void showTipFor(String text, int unitKind, int state, Player actor)
    {
        if (text.trim().equals(""))
            return;
        if ((actor != null) && (actor.unitId != unitKind))
            return;
        if ((state != -1) && (this.gameState != state))
            return;
        FloatingText label;
        if ((label = createItemLabel(text, unitKind, false)) == null)
            return;
        label.unit = findModelById((byte)unitKind);
        this.actionQueue.addElement(label);
    }

    /**
     * Queues a type 33 entry bound to the unit and returns it for further setup.
     */
    private FloatingText addWithdrawal(Player unit)
    {
        FloatingText entry;
        (entry = new FloatingText((byte)33, 0, 0)).unit = unit;
        this.actionQueue.addElement(entry);
        return entry;
    }

    /**
     * Builds a type 32 entry carrying three point pairs (anchor, pivot, target) for the unit. It
     * is queued only when queue is true, and a null unit yields null without creating anything.
     */
    private FloatingText addMarker(Player unit, int cellX, int cellY, int tileX, int tileY, int moveX, int moveY, boolean queue)
    {
        if (unit == null)
            return null;
        FloatingText entry;
        (entry = new FloatingText((byte)32, 0, 0)).cellX = cellX;
        entry.cellY = cellY;
        entry.tileX = tileX;
        entry.tileY = tileY;
        entry.moveX = moveX;
        entry.moveY = moveY;
        entry.unit = unit;
        if (queue)
            this.actionQueue.addElement(entry);
        return entry;
    }

    /**
     * Skips null units and those with currentHp at or below 0; otherwise all three point pairs are
     * the unit's current tile.
     */
    private FloatingText addReinforcement(Player unit, boolean queue)
    {
        if ((unit == null) || (unit.currentHp <= 0))
            return null;
        return addMarker(unit, unit.tileX, unit.tileY, unit.tileX, unit.tileY, unit.tileX, unit.tileY, queue);
    }

    /**
     * Delegates with no fixed height (-1) and the values 12, 15. The third argument is
     * later halved for the y position, and the fourth is stored in displayTime.
     */
    public final FloatingText createText(String title, String text, int height, int displayTime)
    {
        return createTextWidget(title, text, height, -1, displayTime, 12, 15);
    }

    /**
     * The height argument is halved for vertical placement, so a caller passing screenHeight 320
     * gets a text placed at deviceCenterX, y 160 with anchor mode 3; the colors are fixed.
     */
    private FloatingText createTextWidget(String title, String text, int height, int fixedHeight, int displayTime, int styleA, int styleB)
    {
        FloatingText label;
        (label = new FloatingText((byte)10, styleA, styleB)).setValueText(title, text, GameEngine.screenWidth, fixedHeight);
        label.setPosition(GameEngine.halfWidth, height / 2, 3);
        label.backLayer = this;
        label.displayTime = displayTime;
        label.fillColor = 2181250;
        label.borderColor = 140117;
        return label;
    }

    /**
     * Texts go to damageLog rather than being shown. textColor or boxColor of -1 keeps the default
     * highlight or colors; otherwise boxColor sets text and shadow to the same value.
     */
    public final void addDialog(String title, String text, Player unit, GameImage icon, int textColor, int boxColor)
    {
        FloatingText entry;
        (entry = createText(title, text, this.screenHeight, 1200)).image = icon;
        entry.unit = unit;
        if (textColor != -1)
            entry.textColor = textColor;
        if (boxColor != -1)
        {
            entry.fillColor = boxColor;
            entry.borderColor = boxColor;
        }
        this.damageLog.addElement(entry);
    }

    /**
     * Builds a type 30 entry at deviceCenterX and halfHeight. value and startValue both take
     * startValue and pendingGain takes gain, e.g. startValue 40 and gain 25 give a gauge that counts
     * from 40 up to 65.
     */
    private FloatingText createBar(int startValue, int gain, Player unit)
    {
        FloatingText bar;
        (bar = new FloatingText((byte)30, 12, 15)).setPosition(GameEngine.halfWidth, this.halfHeight, 3);
        bar.value = startValue;
        bar.startValue = startValue;
        bar.pendingGain = gain;
        bar.backLayer = this;
        bar.unit = unit;
        bar.fillColor = 1848415;
        bar.borderColor = 1848415;
        return bar;
    }

    /*
    * Resolves a unit's chosen action and builds the overlay windows that go with it. Callers set
    * currentUnit, actionId and actionArg before applyAction. That method then either hands off to
    * another view (the inventory window for 67, mode 21 for 68) and returns true, or applies the
    * effect and runs finishAction. finishAction awards experience and applies the first inventory
    * record whose first two bytes match actionId and actionArg. addPlayerRow applies level-up or
    * promotion stat changes and queues the resulting label and stat table on damageLog. The window
    * and button builders lay out around centerX, centerY, viewWidth and viewHeight and push the
    * result to the engine as the current screen.
    */
    public FloatingText bgLayer;
    public FloatingText bottomBar;
    public FloatingText caption;
    public FloatingText repairWindow;

    public GameImage image;
    public GameImage[] gameImage2 = new GameImage[24];
    public GameImage bagCursor;
    public GameSprite gameSprite2;

    public Player currentUnit;
    public Player candidate;
    public Player attackActor;
    /**
     * Resulting HP for a heal action: the target's currentHp plus the calculated amount, clamped to
     * its maxHp.
     */
    public byte healTargetHp;
    public byte actionId;
    public byte actionArg;
    public Vector path;
    public int expStep;
    public int viewHeight;
    public int centerX;
    public int centerY;
    public byte mode;
    public byte reinforcementBatches;
    public boolean redraw = true;
    public byte hintMode;
    /**
     * Stat ids shown after the fixed HP row; seven entries supply rows 1 to 7, so rates arrays of
     * up to eight entries are supported.
     */
    public byte[] statOrder = {1, 5, 6, 4, 2, 7, 3};

    // Applies the given stat changes to the player and builds one row per stat (old, change, new).
    // The first row is always stat 0; the others follow the given order.
    private FloatingText buildStatRow(byte[] order, byte[] rates, Player p, boolean isGrowth) {
        FloatingText text = new FloatingText((byte)31, 12, 3);
        int length;
        // One row per rate entry, so order must hold at least rates.length - 1 stat ids.
        final GameImage[] imgs = new GameImage[length = rates.length];
        final String[] oldValues = new String[length];
        final String[] changes = new String[length];
        final String[] newValues = new String[length];
        for (int row = 0; row < length; ++row) {
            byte stat = row == 0 ? 0 : order[row - 1];
            // Each row's icon is the statIcons frame at the stat id, so statIcons must be loaded
            // before this runs.
            imgs[row] = this.statIcons.frames[stat];
            byte oldValue = 0;
            byte change = 0;
            int newValue = 0;
            // Stat ids and rate indexes differ: stat 0 reads rates[6], 1 reads rates[0], 2
            // rates[3], 3 rates[7], 4 rates[4], 5 rates[1], 6 rates[2], 7 rates[5]; every case
            // compares the current value against the matching Player.maxStats index.
            switch (stat) {
                case 0: {
                    oldValue = p.statHp;
                    change = rates[6];
                    // The cap applies only to level-ups and only once the cap has been reached.
                    // For example, with attack at 20, a cap of 20 and a rate of 2, the row reads
                    // 20, 0, 20. At 19 it reads 19, 2, 21, because the sum itself is not clamped.
                    // Promotions ignore the cap.
                    if (!isGrowth && p.statHp >= Player.maxStats[6]) {
                        change = 0;
                    }
                    newValue = oldValue + change;
                    p.statHp = (byte)newValue;
                    break;
                }
                case 1: {
                    oldValue = p.statAttack;
                    change = rates[0];
                    if (!isGrowth && p.statAttack >= Player.maxStats[0]) {
                        change = 0;
                    }
                    newValue = oldValue + change;
                    p.statAttack = (byte)newValue;
                    break;
                }
                case 2: {
                    oldValue = p.statHit;
                    change = rates[3];
                    if (!isGrowth && p.statHit >= Player.maxStats[3]) {
                        change = 0;
                    }
                    newValue = oldValue + change;
                    p.statHit = (byte)newValue;
                    break;
                }
                case 3: {
                    oldValue = p.statMove;
                    change = rates[7];
                    if (!isGrowth && p.statMove >= Player.maxStats[7]) {
                        change = 0;
                    }
                    newValue = oldValue + change;
                    p.statMove = (byte)newValue;
                    break;
                }
                case 4: {
                    oldValue = p.statAvoid;
                    change = rates[4];
                    if (!isGrowth && p.statAvoid >= Player.maxStats[4]) {
                        change = 0;
                    }
                    newValue = oldValue + change;
                    p.statAvoid = (byte)newValue;
                    break;
                }
                case 5: {
                    oldValue = p.statDefense;
                    change = rates[1];
                    if (!isGrowth && p.statDefense >= Player.maxStats[1]) {
                        change = 0;
                    }
                    newValue = oldValue + change;
                    p.statDefense = (byte)newValue;
                    break;
                }
                case 6: {
                    oldValue = p.statSpeed;
                    change = rates[2];
                    if (!isGrowth && p.statSpeed >= Player.maxStats[2]) {
                        change = 0;
                    }
                    newValue = oldValue + change;
                    p.statSpeed = (byte)newValue;
                    break;
                }
                case 7: {
                    oldValue = p.critRate;
                    change = rates[5];
                    if (!isGrowth && p.critRate >= Player.maxStats[5]) {
                        change = 0;
                    }
                    newValue = oldValue + change;
                    p.critRate = (byte)newValue;
                    break;
                }
                default:
                    break;
            }
            oldValues[row] = String.valueOf(oldValue);
            changes[row] = String.valueOf(change);
            newValues[row] = String.valueOf(newValue);
        }
        // Columns are old value, icon, change and new value; the growth flag is passed so the
        // table can tell promotion rows from level-up rows.
        text.setRows(oldValues, imgs, changes, newValues, isGrowth);
        text.setPosition(halfWidth, this.centerY, 3);
        text.backLayer = this;
        text.unit = p;
        text.fillColor = 1848415;
        text.borderColor = 1848415;
        return text;
    }

    /**
     * Queues a header naming the unit's job, followed by a stat table whose changes have already
     * been written into p. A promotion uses the job-change values for p.jobClass uncapped. A
     * level-up uses the unit's growth rates and respects stat caps.
     */
    public final void addPlayerRow(Player p, boolean isPromotion) {
        String headerText = isPromotion ? GameScreen.getString(54) : GameScreen.getString(78);
        final FloatingText header = this.createText(p.unitName, headerText, this.viewHeight, 1500);
        header.textColor = 16776960;
        header.unit = p;
        header.fillColor = 1848415;
        header.borderColor = 1848415;
        this.damageLog.addElement(header);
        byte[] rates;
        if (isPromotion) {
            rates = Player.getJobChangeValues((int)p.jobClass);
            this.damageLog.addElement(this.buildStatRow(this.statOrder, rates, p, true));
        }
        else {
            // The level is raised before the growth rates are looked up, so getGrowRates sees the
            // new level.
            ++p.levelId;
            rates = Player.rollChances(Player.getGrowRates(p, p.unitId, p.jobGroup));
            this.damageLog.addElement(this.buildStatRow(this.statOrder, rates, p, false));
        }
    }

    /**
     * Returns true when another view now owns the flow (inventory window or mode 21) and
     * finishAction has not run. Returns false after the effect is applied and finishAction has
     * completed.
     */
    private boolean applyAction(final Player player) {
        if (player == null) {
            GameEngine.showError("useAddHPStaff() error: _player==null!!!");
        }
        switch (this.actionId) {
            default: {
                break;
            }
            case 69: {
                // Shows only the first two characters of the action's string, entry 308 + 69,
                // above the acting unit.
                this.addDialog(null, GameScreen.getString(308 + this.actionId).substring(0, 2), this.currentUnit, null, 16776960, -1);
                Player.newCallUpPlayer(this.currentUnit, true);
                break;
            }
            case 67: {
                // Remembers the chosen unit and opens its inventory as a list window with this
                // screen as listener; experience and record use are not applied on this path.
                this.candidate = player;
                (this.repairWindow = this.createPlayerBagLayer(player, player.inventory, this.centerX, this.centerY, this.viewWidth, this.viewHeight, false, this.bagCursor, (byte)0, (byte)15, 3)).borderColor = 2182279;
                this.repairWindow.fillColor = 2182279;
                this.repairWindow.active = false;
                this.repairWindow.setFocus((byte)0, true);
                this.repairWindow.setOwner(this);
                NetworkClient.engine.setScreen(this.repairWindow);
                return true;
            }
            case 63:
            case 64: {
                this.healTarget = player;
                // Rolls a critical when the random value below 100 is less than the actor's
                // critValue, so a critValue of 0 never crits.
                final int amount = Player.calcAttack(this.currentUnit, this.actionId, null, GameEngine.randomBelow(100) < this.currentUnit.critRate);
                // For example, currentHp 30 plus 25 gives 55, which is then clamped to a maxHp of 50.
                this.healTargetHp = (byte)(this.healTarget.currentHp + amount);
                if (this.healTarget.currentHp + amount > this.healTarget.statHp) {
                    this.healTargetHp = this.healTarget.statHp;
                }
                break;
            }
            case 65:
            case 66: {
                // Statuses 4 and 6 exclude each other: both are cleared, then action 65 grants 4
                // and 66 grants 6.
                player.removeStatus((byte)4);
                player.removeStatus((byte)6);
                if (this.actionId == 65) {
                    player.addStatus((byte)4);
                }
                else {
                    player.addStatus((byte)6);
                }
                this.addDialog(player.unitName, GameScreen.getString(83), player, null, 16776960, -1);
                break;
            }
            case 68: {
                // Stores the chosen unit and switches this screen to mode 21 without a redraw
                // flag, returning before finishAction.
                this.attackActor = player;
                this.mode = 21;
                this.redraw = false;
                this.onShow();
                return true;
            }
        }
        // Every action that did not hand off ends here, including unknown action ids.
        this.finishAction();
        return false;
    }

    /**
     * Experience goes only to team 0. If a target was set and the actor's unitId is above 10,
     * mainPlayer receives it instead, provided it exists and lacks status 1. The matching
     * inventory record is applied afterwards for any team.
     */
    private void finishAction() {
        GameEngine.log("111111111111111");
        if (this.healTarget != null && this.currentUnit.team == 0 && this.currentUnit.unitId > 10) {
            if (Player.mainPlayer != null && !Player.mainPlayer.hasStatus((byte)1)) {
                this.applyExpGain(Player.mainPlayer, this.healTarget, false, true, false);
                GameEngine.log("888888");
            }
        }
        else if (this.currentUnit.team == 0) {
            this.applyExpGain(this.currentUnit, this.healTarget, false, true, false);
        }
        GameEngine.log("555");
        // The record lookup runs whether or not experience was awarded.
        final byte[] rec = this.findEntry(this.currentUnit.inventory);
        if (rec != null) {
            Player.applyGoods(this.currentUnit, rec);
        }
    }

    /**
     * Linear scan of byte-array entries; returns the first whose bytes 0 and 1 equal actionId and
     * actionArg, or null for an empty or non-matching list.
     */
    private byte[] findEntry(final Vector inventory) {
        for (int i = 0; i < inventory.size(); ++i) {
            final byte[] rec = (byte[])inventory.elementAt(i);
            if (rec[0] == this.actionId && rec[1] == this.actionArg) {
                return rec;
            }
        }
        return null;
    }

    /**
     * Builds a full-screen panel with a title bar on top and the text below, then makes it the
     * current screen; type is kept in hintMode.
     */
    private void buildWindow(final String title, final String text, final byte type, final FloatingText parent) {
        final int buttonBar = 12;
        this.hintMode = type;
        this.bgLayer = new FloatingText((byte)15, 15, 15);
        this.bgLayer.maxHeight = screenHeight;
        int count = 1;
        // Type 1 gets 11 title pages, for example "Help 1/11" through "Help 11/11"; every other
        // type gets a single page "title 1/1".
        if (type == 1) {
            count = 11;
        }
        final String[] titles = new String[count];
        for (int i = 1; i <= count; ++i) {
            titles[i - 1] = title + " " + i + "/" + count;
        }
        this.bottomBar = new FloatingText((byte)14, buttonBar, 15);
        this.bottomBar.setTabs(titles, this.viewWidth, -1);
        this.bottomBar.fillColor = 2181250;
        this.bottomBar.borderColor = 140117;
        this.caption = new FloatingText((byte)10, buttonBar, 15);
        // The caption takes the screen height minus one bar item, so the bar and text together
        // fill the screen.
        this.caption.setValueText(null, text, this.viewWidth, screenHeight - this.bottomBar.height);
        this.caption.fillColor = 2182279;
        this.caption.borderColor = 2182279;
        this.bgLayer.addChild(this.bottomBar, this.centerX, 0, 17);
        this.bgLayer.addChild(this.caption, this.centerX, this.bottomBar.height, 17);
        this.bgLayer.setOwner(parent);
        this.bgLayer.visible = true;
        NetworkClient.engine.setScreen(this.bgLayer);
    }

    /**
     * Creates a text element with no timeout, wires owner as its listener and parent as its
     * parent, and shows it immediately.
     */
    private FloatingText createButton(final String label, final String text, final FloatingText parent, final GameScreen owner) {
        final FloatingText button;
        (button = this.createText(label, text, this.viewHeight, -1)).setFocus((byte)0, true);
        button.setOwner(owner);
        button.fillColor = 207965;
        button.parent = parent;
        NetworkClient.engine.setScreen(button);
        return button;
    }

    /*
    * Routes every popup-layer event of the game screen to the code for that layer. popLayerHandle
    * compares the incoming layer by identity with the many FloatingText fields and runs the first
    * branch that matches, so each field doubles as state: non-null means that window is open, and a
    * branch closes it by nulling the field and usually handing the engine back to this screen. Shop,
    * bag, equipment and use flows move byte[] goods records between a unit's inventory,
    * Player.pendingData and Player.money, then rebuild list layers with fillGoodsLayer followed by
    * setupList. Save, load, options and generic menu branches come last; menu entries are told apart
    * by comparing labels with getString results.
    */
   public GameImage[] frameImages;
   public long lowTileBits;
   public StringBuffer textBuffer = new StringBuffer();
   public FloatingText rightPanel;
   public FloatingText menuPanel;
   public FloatingText infoWindow;
   /**
    * Tab strip over the panels pages; left and right on it slide between pages in a ring.
    */
   public FloatingText pageTabs;
   /**
    * Pages shown under pageTabs; panels[2] is the one whose goodsList opens goods details on
    * confirm.
    */
   public FloatingText[] panels;
   public FloatingText moveConfirm;
   public FloatingText activeDialog;
   public FloatingText levelEndMenu;
   public GameImage markerImage;
   public GameImage[] iconImages = new GameImage[24];
   public GameImage panelImage;
   public GameImage menuCursor;
   public GameSprite arrowSprite;
   public GameSprite selectSprite;
   public GameSprite targetSprite;
   public GameSprite attackSprite;
   public GameSprite moveSprite;
   public GameSprite effectSprite;
   public GameSprite hitSprite;
   public GameSprite flagSprite;
   public GameImage backImage;
   public GameSprite shadowSprite;
   public GameSprite[] unitSprites;
   public GameSprite[][] unitSpriteSets;
   public Player lastUnit;
   public int unitCounter;
   /**
    * Values 3, 4 and 5 select apply, equip and remove handling for useWindow; they match the kind
    * codes passed to showBagMessage for the getString(17), (30) and (32) menu labels.
    */
   public byte menuState;
   /**
    * Tile column passed to setTile when the right panel is backed out in mode 3, with moveStartY
    * as the row.
    */
   public int moveStartX;
   /**
    * Windows waiting to be shown; the drop branch inserts new windows at index 0 so they come out
    * before older entries.
    */
   public Vector popupQueue = new Vector();
   /**
    * Index into candidateUnits of the unit that a confirmed move acts on.
    */
   public int selectedIndex;
   public Player[] candidateUnits;
   public byte stepState;
   public boolean busy;
   public boolean moved;
   public boolean moving;
   public FloatingText exitWindow;
   public FloatingText overwriteWindow;
   public FloatingText quitWindow;
   public FloatingText suspendWindow;
   public FloatingText restoreWindow;
   public FloatingText endTurnWindow;
   public FloatingText slotConfirm;
   public FloatingText useWindow;
   public FloatingText purchaseWindow;
   /**
    * Cleared to 0 with fillGrid whenever an item action returns control to the board.
    */
   public byte[][] markMap;
   /**
    * Set when the menu label getString(27) is confirmed, just before the unit under the cursor is
    * stored in activeUnit.
    */
   public boolean hasTarget;
   /**
    * Running sum of itemCosts entries added each time a drop is confirmed.
    */
   public byte totalPrice;
   /**
    * Raised just before saveGame(-1, false) in the suspend branch.
    */
   public static boolean saveRequested;
   /**
    * Preferred over record 1 of the store when restoring; the record is read only while this is
    * null.
    */
   public static byte[] cachedSave;
   public FloatingText dropWindow;
   public FloatingText saveWindow;
   public FloatingText loadWindow;
   public FloatingText selectedItemWindow;
   public FloatingText detailWindow;
   /**
    * 1 makes the detail window show itemNames for the selected row; any other value shows
    * optionNames.
    */
   public byte menuMode = 0;
   /**
    * Entries of the compete menu; the handler matches them again through getString(47), (48) and
    * (49).
    */
   public String[] competeMenuLabels = {getString(47), getString(48), getString(49)};
   /**
    * Labels handed to createMenuLabel together with the current unit's skill actions.
    */
   public String[] actionNames = {getString(17), getString(30), getString(32)};
   /**
    * Entries of the bag popup, matched again through getString(77), (45) and (31).
    */
   public String[] bagMenuLabels = {getString(77), getString(45), getString(31)};
   public FloatingText menuRoot;
   public String[] fieldTexts;
   public String[] fieldLabels;
   public GameImage[] fieldSprites;
   public FloatingText bagWindow;
   public FloatingText bagCategory;
   public FloatingText bagHeaderWindow;
   public FloatingText bagGoodsList;
   public FloatingText bagPopupWindow;
   public FloatingText exchangeWindow;
   public FloatingText exchangeTabs;
   /**
    * Two goods columns of the equipment trade window: index 0 lists winPlayer's inventory, index 1
    * partnerPlayer's.
    */
   public FloatingText[] exchangeLists;
   /**
    * 1 is a money shop (tab 0 buys, tab 1 sells); 2 moves goods between a unit and
    * Player.pendingData (tab 0 takes, tab 1 stores).
    */
   public byte shopType;
   public FloatingText shopWindow;
   public FloatingText optionLayer;
   public FloatingText shopGoodsList;
   /**
    * Parallel to itemNames, both indexed by selectedItemWindow.optionId.
    */
   public byte[] itemCosts;
   public String[] itemNames;
   public FloatingText tacticsWindow;
   public FloatingText optionsWindow;
   public FloatingText confirmWindow;
   public FloatingText confirmList;
   /**
    * Shared by two windows: the options window reads one sound flag per tab, and the dialog window
    * reads the main player and two typeCode bits.
    */
   public FloatingText[] categoryTabs;
   public FloatingText competeWindow;
   public FloatingText competeTitle;
   public FloatingText competeMenu;
   public FloatingText goodsMenu;
   public FloatingText goodsPanel;

   // Handles an action on a popup layer: 0 confirms, 1 goes back, 2 and 3 move the selection.
   public final void popLayerHandle(FloatingText layer, int index, String label, byte action) throws Exception {
      // The page ring needs a clean start: the current page is reset, and on left or right a
      // neighbour is set up to slide in while the current page slides out.
      if (layer == this.pageTabs) {
         engine.clearKeys();
         int length = this.panels.length;
         // index is the tab now selected; the page being left is its neighbour against the move.
         if (action == 2) {
            index = (index - 1 + length) % length;
         } else if (action == 3) {
            index = (index + 1) % length;
         }

         // Every pass writes panels[index], so the current page ends up inactive, scrolled to its
         // first row and with displayMode 3.
         for (int counter = 0; counter < length; ++counter) {
            this.panels[index].active = false;
            this.panels[index].displayMode = 3;
            this.panels[index].scrollOffset = 0;
            this.panels[index].selectedIndex = 0;
            this.panels[index].tick = 0;
         }

         // Forward wraps to the first page: with 3 pages, index 2 gives next 0. With pageWidth 200
         // the incoming page gets offsetX 200 and moveOffset 0, and the outgoing one offsetX 0 and
         // moveOffset -200.
         if (action == 2) {
            int next;
            if ((next = index + 1) >= length) {
               next = 0;
            }

            this.panels[next].offsetX = this.panels[next].pageWidth;
            this.panels[next].moveOffset = this.panels[next].offsetX - this.panels[next].pageWidth;
            this.panels[next].displayMode = 0;
            this.panels[next].active = true;
            this.panels[index].offsetX = 0;
            this.panels[index].moveOffset = this.panels[index].offsetX - this.panels[next].pageWidth;
            this.panels[index].displayMode = 0;
            return;
         }

         // Backward wraps to the last page: index 0 gives length - 1. The incoming page starts at
         // -pageWidth with moveOffset 0, and the outgoing page gets moveOffset +pageWidth.
         if (action == 3) {
            int next;
            if ((next = index - 1) < 0) {
               next = length - 1;
            }

            this.panels[next].offsetX = -this.panels[next].pageWidth;
            this.panels[next].moveOffset = this.panels[next].offsetX + this.panels[next].pageWidth;
            this.panels[next].displayMode = 0;
            this.panels[next].active = true;
            this.panels[index].offsetX = 0;
            this.panels[index].moveOffset = this.panels[index].offsetX + this.panels[next].pageWidth;
            this.panels[index].displayMode = 0;
         }
         return;
      }

      // The null check matters because the infoWindow branch sets panels to null while this method
      // can still be reached.
      if (this.panels != null && layer == this.panels[2]) {
         if (action == 0) {
            // An out-of-range cursor, including any cursor on an empty list, only reports an error
            // and leaves the screen unchanged.
            if (layer.selectedIndex < 0 || layer.selectedIndex >= layer.goodsList.size()) {
               GameEngine.showError(new StringBuffer().append("goods Info error: _layer.optionId_Layer==").append(layer.selectedIndex).append("  _layer.goodsList.size()==").append(layer.goodsList.size()).toString());
               return;
            }

            // goodsMenu is attached over the info window and becomes the active screen, so its
            // confirm is handled by the goodsMenu branch below.
            this.goodsMenu = this.createGoodsWin((byte[]) layer.goodsList.elementAt(layer.selectedIndex));
            this.goodsMenu.parent = this.infoWindow;
            this.goodsMenu.setOwner(this.infoWindow);
            this.goodsMenu.setFocus((byte) 0, false);
            engine.setScreen(this.goodsMenu);
         }
         return;
      }

      // Any action on the info window drops the whole group, so the next info request builds fresh
      // pages.
      if (layer == this.infoWindow) {
         this.infoWindow = null;
         this.infoPanel = null;
         this.pageTabs = null;
         this.panels = null;
         return;
      }

      // The two null checks only report errors; execution carries on into the same steps either
      // way.
      if (layer == this.repairWindow) {
         if (action == 0) {
            if (this.repairWindow.goodsList == null) {
               GameEngine.showError("repairWin error: goodsList==null");
            }

            if (this.currentUnit == null) {
               GameEngine.showError("repairWin error: playerControl==null");
            }

            byte[] goods;
            (goods = (byte[]) this.repairWindow.goodsList.elementAt(this.repairWindow.selectedIndex))[1] = (byte) Player.getGoodsProperty((byte) 6, goods[0]);
            // Goods names normally come from string 308 + id, but ids 101 and 102 use strings 165
            // and 167; the same rule appears in the shop branches.
            if (goods[0] == 101) {
               this.addDialog(this.getString(165), this.getString(85), this.candidate, null, 16776960, -1);
            } else if (goods[0] == 102) {
               this.addDialog(this.getString(167), this.getString(85), this.candidate, null, 16776960, -1);
            } else {
               this.addDialog(this.getString(goods[0] + 308), this.getString(85), this.candidate, null, 16776960, -1);
            }

            // After the popup the unit's action is finished and the board is restored in mode 0
            // with the default camera frames; the repair window and candidate are then released.
            this.finishAction();
            this.currentUnit.selectPlayer();
            this.clearTargets();
            this.mode = 0;
            engine.setScreen(this);
            this.cameraSprite.setFrameSequence(this.cursorFrameSequences[0]);
            this.rightPanel = null;
            this.candidate = null;
            this.repairWindow = null;
            this.clearWindows();
            return;
         }

         if (action == 1) {
            this.repairWindow = null;
         }
         return;
      }

      // Moving left or right on the goods panel rebuilds the goods lists without the flags used
      // after equipping.
      if (layer == this.goodsListWin) {
         if (action == 3 || action == 2) {
            this.updatePlayerActionGoods(false, true);
         }
         return;
      }

      if (layer == this.goodsMenu) {
         if (action == 0 && this.goodsListWin != null) {
            byte[] goods;
            byte goodsId = (goods = (byte[]) this.goodsListWin.goodsList.elementAt(this.goodsListWin.selectedIndex))[0];
            this.actionId = goodsId;
            this.actionArg = goods[1];
            // Outside menuState 3 to 5 this menu is reached from a unit action: attack-class 32
            // goods either finish at once or start target selection, and other goods are equipped.
            if (this.menuState != 3 && this.menuState != 4 && this.menuState != 5) {
               if (Player.getAttackClass(goodsId) == 32) {
                  // Special items take effect at once, with no target: the mark grid is cleared,
                  // moved is set and the camera refocuses on the current unit in mode 0.
                  if (Player.isSpecialItem(goodsId)) {
                     this.applyAction(this.currentUnit);
                     fillGrid(this.markMap, 0);
                     this.moved = true;
                     engine.setScreen(this);
                     this.setGridPosition(this.currentUnit.tileX, this.currentUnit.tileY);
                     this.currentUnit.selectPlayer();
                     this.clearTargets();
                     this.mode = 0;
                     this.onShow();
                     this.cameraSprite.setFrameSequence(this.cursorFrameSequences[0]);
                     this.rightPanel = null;
                     this.clearWindows();
                     return;
                  }

                  // Target selection uses goods properties 3 and 4 as its two range values.
                  this.startTargeting((byte) 2, Player.getGoodsProperty((byte) 3, goodsId), Player.getGoodsProperty((byte) 4, goodsId), (byte) 7);
                  return;
               }

               // The equipped record is moved to index 0 of the panel list, so equipped goods are
               // always listed first after this step.
               this.currentUnit.equipGoods(goods);
               this.goodsListWin.goodsList.removeElementAt(this.goodsListWin.selectedIndex);
               this.goodsListWin.goodsList.insertElementAt(goods, 0);
               this.updatePlayerActionGoods(true, false);
               // Shield goods need no target: their effect is applied to the units returned by
               // getModelsByType(-1, -1, 2).
               if (Player.isShieldItem(goodsId)) {
                  fillGrid(this.markMap, 0);
                  engine.setScreen(this);
                  this.candidateUnits = this.getModelsByType(-1, -1, (byte) 2);
                  this.doEarthQuakeMagic(this.currentUnit, true);
                  this.clearWindows();
                  return;
               }

               this.startTargeting((byte) 0, -1, -1, (byte) 6);
               return;
            }

            // In menuState 3, 4 or 5 a confirmation is shown first; its verb is string 17, 30 or
            // 32 by state, and the work happens in the useWindow branch.
            String useLabel = this.getString(32);
            if (this.menuState == 4) {
               useLabel = this.getString(30);
            } else if (this.menuState == 3) {
               useLabel = this.getString(17);
            }

            this.useWindow = this.createButton(null, this.formatStringArgs(101, new String[]{useLabel, this.getString(308 + goodsId)}), null, layer);
            return;
         }

         // Any action other than confirm on the goods menu resets the panels.
         this.clearWindows();
         return;
      }

      // Confirm opens the three-entry compete menu centred on the screen; back closes the compete
      // window and title.
      if (layer == this.competeWindow) {
         if (action == 0) {
            this.competeMenu = new FloatingText((byte) 11, 12, 3);
            this.competeMenu.setupMenu(this.competeMenuLabels, this.halfWidth, this.halfHeight, -1, -1, 3, 4, this.menuCursor);
            this.competeMenu.highlighted = false;
            this.competeMenu.fillColor = 1863593;
            this.competeMenu.borderColor = 413313;
            this.competeMenu.parent = layer;
            this.competeMenu.setOwner(layer);
            engine.setScreen(this.competeMenu);
            return;
         }

         if (action == 1) {
            this.competeTitle = null;
            this.competeWindow = null;
         }
         return;
      }

      if (layer == this.competeMenu) {
         if (action == 0) {
            // Menu entries are identified by their text, so these comparisons must keep using the
            // same string ids as competeMenuLabels.
            if (label.equals(this.getString(47))) {
               this.createPlayerMessageLayer(Player.competeOpponent, layer);
               return;
            }

            if (label.equals(this.getString(48))) {
               this.createPlayerMessageLayer(Player.lastCompetePlayer, layer);
               return;
            }

            if (label.equals(this.getString(49))) {
               // A quick fight costs 2000; with less money only a timed message appears and
               // nothing is deducted.
               if (Player.money < 2000) {
                  this.createTextButton(this.getString(102), layer, this.competeWindow, 1000, -1);
                  return;
               }

               engine.setScreen(this);
               // Money is taken before the fight is computed. busy stays true for the whole
               // calFight call, and repaintNow draws the board once before it starts.
               Player.money -= 2000;
               this.autoFight = true;
               GameEngine.stopSound();
               this.busy = true;
               engine.repaintNow();
               this.calFight(Player.competeOpponent, Player.lastCompetePlayer);
               this.busy = false;
               this.competeMenu = null;
               this.competeTitle = null;
               this.competeWindow = null;
               return;
            }
         } else if (action == 1) {
            this.competeMenu = null;
         }
         return;
      }

      // markedOption -1 means no unit is picked yet: confirm opens the bag popup and stores the
      // scroll position in visibleRows; a second confirm on another unit swaps it with the marked
      // one.
      if (layer == this.bagCategory) {
         if (action == 0) {
            if (this.bagCategory.markedOption == -1) {
               this.bagPopupWindow = new FloatingText((byte) 11, 12, 3);
               this.bagPopupWindow.setupMenu(this.bagMenuLabels, this.halfWidth, this.bagGoodsList.top + this.bagGoodsList.height / 2, -1, -1, 3, 4, this.menuCursor);
               this.bagPopupWindow.highlighted = false;
               this.bagPopupWindow.fillColor = 1863593;
               this.bagPopupWindow.borderColor = 413313;
               this.bagPopupWindow.parent = this.bagWindow;
               this.bagPopupWindow.setOwner(this.bagWindow);
               engine.setScreen(this.bagPopupWindow);
               this.bagCategory.setFocus((byte) 1, true);
               this.bagCategory.visibleRows = this.bagCategory.scrollOffset;
            } else if (this.bagCategory.selectedIndex != this.bagCategory.markedOption) {
               this.createExchangeGoods(this.bagCategory.units[this.bagCategory.markedOption], this.bagCategory.units[this.bagCategory.selectedIndex], this.bagWindow);
            }
         } else if (action == 1) {
            // Back puts the cursor and scroll position back where the unit was marked and clears
            // the mark.
            this.bagCategory.selectedIndex = this.bagCategory.markedOption;
            this.bagCategory.scrollOffset = this.bagCategory.visibleRows;
            this.bagCategory.markedOption = -1;
            engine.setScreen(this.bagPopupWindow);
            this.bagCategory.setFocus((byte) 1, false);
         }

         // refreshBagLayer runs after every action on the bag list, including left and right.
         this.refreshBagLayer();
         return;
      }

      if (layer == this.bagPopupWindow) {
         if (action == 0) {
            // The unit under the bag cursor is the one every popup entry acts on.
            Player unit = this.bagCategory.units[this.bagCategory.selectedIndex];
            if (label.equals(this.getString(77))) {
               Player.specialShop = Player.useSpecialGoods(unit);
               this.createShopWin((byte) 1, this.bagPopupWindow, unit);
            } else {
               // The goods entry (string 45) opens only when the unit has inventory or the shared
               // storage is non-empty; otherwise confirm does nothing.
               if (!label.equals(this.getString(45))) {
                  // The swap entry marks the current unit and gives focus back to the bag window,
                  // where the next confirm on another unit swaps them.
                  if (label.equals(this.getString(31))) {
                     this.bagCategory.setFocus((byte) 1, true);
                     this.bagCategory.markedOption = this.bagCategory.selectedIndex;
                     this.bagWindow.refresh();
                     engine.setScreen(this.bagWindow);
                  }
                  return;
               }

               if (unit.inventory.size() <= 0 && Player.pendingData.size() <= 0) {
                  return;
               }

               this.createShopWin((byte) 2, this.bagPopupWindow, unit);
            }
         } else if (action == 1) {
            this.bagCategory.setFocus((byte) 1, false);
            this.bagPopupWindow = null;
         }
         return;
      }

      // Tab row of the shop. Left and right change tabs only while no tab is locked; confirm locks
      // the current tab and moves focus to the goods list.
      if (this.shopWindow != null && layer == this.optionLayer) {
         if (action != 2 && action != 3) {
            if (action == 0) {
               // Confirm on an empty list is ignored, so focus never moves to a list with nothing
               // to pick.
               if (this.shopGoodsList.goodsList == null || this.shopGoodsList.goodsList.size() <= 0) {
                  return;
               }

               if (this.shopType == 1) {
                  this.updateGoodsMessage(true);
               }

               this.optionLayer.markedOption = this.optionLayer.selectedIndex;
               this.optionLayer.selectedIndex = this.optionLayer.markedOption;
               this.optionLayer.focused = false;
               this.optionLayer.interactive = false;
               this.shopGoodsList.focused = true;
               this.shopGoodsList.interactive = true;
               if (this.goodsMenu != null) {
                  this.goodsMenu.focused = true;
               }
            }
         } else {
            // A locked tab (markedOption 0 or more) ignores left and right until focus comes back.
            if (this.optionLayer.markedOption >= 0) {
               return;
            }

            Vector goodsList;
            if ((goodsList = this.getShopOrStoreList(this.optionLayer.selectedIndex, this.shopWindow.winPlayer)).size() <= 0) {
               // If the new tab has no goods the cursor is flipped back, e.g. 1 becomes (1 + 1) %
               // 2 = 0, and the list is left as it was.
               this.optionLayer.selectedIndex = (this.optionLayer.selectedIndex + 1) % 2;
               return;
            }

            this.fillGoodsLayer(this.shopWindow.winPlayer, goodsList, true, this.shopGoodsList);
            this.updateGoodsMessage(false);
         }

         // Both paths end by rebuilding the goods list and copying its focus to goodsMenu before
         // the shop window is refreshed.
         this.shopGoodsList.setList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, this.shopGoodsList.top, this.viewWidth, this.shopGoodsList.height, 0, 0, this.menuCursor, true);
         this.goodsMenu.focused = this.shopGoodsList.highlighted = this.shopGoodsList.focused;
         this.shopWindow.refresh();
         this.shopWindow.needsLayout = false;
         return;
      }

      if (this.shopWindow != null && layer == this.shopGoodsList) {
         if (action != 2 && action != 3) {
            if (action == 0 || action == 1) {
               if (action == 0) {
                  byte[] goods;
                  String goodsName = this.getString((goods = (byte[]) this.shopGoodsList.goodsList.elementAt(this.shopGoodsList.selectedIndex))[0] + 308);
                  if (goods[0] == 101) {
                     goodsName = this.getString(165);
                  } else if (goods[0] == 102) {
                     goodsName = this.getString(167);
                  }

                  // Buying needs enough money. The purchase is refused only when storage already
                  // holds 40 records and the unit holds 6, because goods that do not fit in the
                  // unit go to storage.
                  if (this.shopType == 1) {
                     if (this.optionLayer.selectedIndex == 0) {
                        int price = Player.getGoodsProperty((byte) 7, goods[0]);
                        if (Player.money < price) {
                           this.createTextButton(this.getString(102), this.shopWindow, this.shopWindow, 1500, -1);
                           return;
                        }

                        if (Player.pendingData.size() >= 40 && this.shopWindow.winPlayer.inventory.size() >= 6) {
                           this.createTextButton(this.formatString(59, this.getString(45)), this.shopWindow, this.shopWindow, 1500, -1);
                           return;
                        }

                        this.purchaseWindow = this.createButton(null, new StringBuffer().append(goodsName).append(this.formatString(103, String.valueOf(price))).toString(), this.shopWindow, this.shopWindow);
                     } else if (goods[0] != 101 && goods[0] != 102) {
                        this.purchaseWindow = this.createButton(null, this.formatStringArgs(101, new String[]{this.getString(51), goodsName}), this.shopWindow, this.shopWindow);
                     } else {
                        this.createTextButton("Слишком высокая цена!", this.shopWindow, this.shopWindow, 1500, -1);
                     }
                  } else if (this.shopType == 2) {
                     // Taking from storage needs fewer than 6 goods on the unit, and a unit whose
                     // unitId is not 0 cannot take goods id 101.
                     if (this.optionLayer.selectedIndex == 0) {
                        if (this.shopWindow.winPlayer.inventory.size() >= 6) {
                           this.createTextButton(this.getString(57), this.shopWindow, this.shopWindow, 1500, -1);
                           return;
                        }

                        if (this.shopWindow.winPlayer.unitId != 0 && (goods[0] == 101 || goods[0] == 101)) {
                           this.createTextButton("Требование нельзя выполнить!", this.shopWindow, this.shopWindow, 1500, -1);
                        } else {
                           this.purchaseWindow = this.createButton(null, this.formatStringArgs(101, new String[]{this.getString(82), goodsName}), this.shopWindow, this.shopWindow);
                        }
                     } else {
                        // Storing is refused once Player.pendingData holds 40 records.
                        if (Player.pendingData.size() >= 40) {
                           this.createTextButton(this.formatString(59, this.getString(45)), this.shopWindow, this.shopWindow, 1500, -1);
                           return;
                        }

                        this.purchaseWindow = this.createButton(null, this.formatString(105, goodsName), this.shopWindow, this.shopWindow);
                     }
                  }
               } else if (action == 1) {
                  // Back on the goods list closes the shop's inner layers.
                  this.updateShopOrStoreWindow();
                  return;
               }
            }
         } else {
            // Left and right on the list only refresh the goods message.
            this.updateGoodsMessage(true);
         }

         this.shopWindow.refresh();
         this.shopWindow.needsLayout = false;
         return;
      }

      if (layer == this.purchaseWindow) {
         // emptied becomes 1 when the source list runs out; keptOption and keptTop hold the buy
         // cursor so it survives the rebuild.
         int emptied = 0;
         int keptOption = -1;
         int keptTop = 0;
         if (action == 0) {
            engine.setScreen(this.purchaseWindow.backLayer);
            byte[] goods;
            this.getString((goods = (byte[]) this.shopGoodsList.goodsList.elementAt(this.shopGoodsList.selectedIndex))[0] + 308);
            int price = Player.getGoodsProperty((byte) 7, goods[0]);
            Player shopPlayer;
            if ((shopPlayer = this.shopWindow.winPlayer) == null) {
               GameEngine.showError("sureShopOrStoreLayer handle error: shopFramewin.winPlayer==null");
            }

            if (this.shopType == 1) {
               if (this.optionLayer.selectedIndex == 0) {
                  // The price is charged even when addGoods returns false; the record then goes to
                  // Player.pendingData and a message says so.
                  boolean added = shopPlayer.addGoods(goods[0], goods[1]);
                  Player.money -= price;
                  if (!added) {
                     Player.pendingData.addElement(goods);
                     this.createTextButton(new StringBuffer().append(this.getString(57)).append("\n").append(this.formatString(58, this.getString(45))).toString(), this.shopWindow, this.shopWindow, 800, 0);
                  }

                  keptOption = this.shopGoodsList.selectedIndex;
                  keptTop = this.shopGoodsList.scrollOffset;
               } else {
                  // Selling credits getSellPrice and caps money at 999999, e.g. 999500 + 800 gives
                  // 999999.
                  Player.money += this.getSellPrice(goods);
                  if (Player.money >= 999999) {
                     Player.money = 999999;
                  }

                  // removeElement on a byte[] matches by identity, so it removes this exact record
                  // taken from the list.
                  shopPlayer.inventory.removeElement(goods);
                  if (shopPlayer.inventory.size() == 0) {
                     emptied = 1;
                  }
               }

               this.shopInfoCells[0].setValueText(null, String.valueOf(Player.money), this.halfWidth, -1);
            } else if (this.shopType == 2) {
               if (this.optionLayer.selectedIndex == 0) {
                  shopPlayer.inventory.addElement(goods);
                  // The index comes from the list cursor, so the displayed list must follow the
                  // order of Player.pendingData.
                  Player.pendingData.removeElementAt(this.shopGoodsList.selectedIndex);
                  if (Player.pendingData.size() == 0) {
                     emptied = 1;
                  }
               } else {
                  Player.pendingData.addElement(goods);
                  shopPlayer.inventory.removeElement(goods);
                  if (shopPlayer.inventory.size() == 0) {
                     emptied = 1;
                  }
               }
            }

            // When the source list is empty the inner layers close and the tab flips, e.g. selling
            // the last goods on tab 1 leaves tab 0 selected.
            if (emptied == 1) {
               this.updateShopOrStoreWindow();
               this.optionLayer.selectedIndex = (this.optionLayer.selectedIndex + 1) % 2;
            }

            // The list is rebuilt from the tab now selected; only a purchase restores the previous
            // cursor and scroll.
            this.fillGoodsLayer(this.shopWindow.winPlayer, this.getShopOrStoreList(this.optionLayer.selectedIndex, shopPlayer), true, this.shopGoodsList);
            this.shopGoodsList.setList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, this.shopGoodsList.top, this.viewWidth, this.shopGoodsList.height, 0, 0, this.menuCursor, true);
            if (keptOption != -1) {
               this.shopGoodsList.selectedIndex = keptOption;
               this.shopGoodsList.scrollOffset = keptTop;
            }

            this.updateGoodsMessage(emptied == 0);
         }

         // Any action, confirm or back, closes the confirmation.
         this.purchaseWindow = null;
         return;
      }

      // Closing the shop refreshes the shop unit's state and drops every shop layer reference.
      if (layer == this.shopWindow && action == 1) {
         if (this.bagCategory != null) {
            this.refreshBagLayer();
         }

         if (this.bagPopupWindow != null) {
            this.bagPopupWindow.refresh();
            this.bagPopupWindow.needsLayout = false;
         }

         if (this.shopWindow.winPlayer != null) {
            this.shopWindow.winPlayer.refreshState();
         }

         this.optionLayer = null;
         this.shopGoodsList = null;
         this.shopInfoCells = null;
         this.shopWindow = null;
         this.clearWindows();
         return;
      }

      if (layer == this.bagWindow && action == 1) {
         this.bagCategory = null;
         this.bagHeaderWindow = null;
         this.bagGoodsList = null;
         this.bagWindow = null;
         this.clearWindows();
         return;
      }

      // Both traders' states are refreshed on close; unless mode is 20 the current unit is
      // restored and the right panel is marked finished.
      if (layer == this.exchangeWindow && action == 1) {
         if (this.bagCategory != null) {
            this.refreshBagLayer();
         }

         this.exchangeWindow.winPlayer.refreshState();
         this.exchangeWindow.partnerPlayer.refreshState();
         this.exchangeLists = null;
         this.exchangeTabs = null;
         this.exchangeWindow = null;
         if (this.mode != 20) {
            this.decPlayer(this.currentUnit);
            if (this.rightPanel != null) {
               this.rightPanel.finished = true;
            }
         }
         return;
      }

      if (layer == this.exchangeTabs) {
         if (action != 2 && action != 3) {
            if (action == 0) {
               // First confirm: nothing is picked yet, so the highlight flips to the other column,
               // which becomes picked and focused, and exchangeTabs.optionId names that column.
               if (!this.exchangeLists[0].picked && !this.exchangeLists[1].picked) {
                  int listIndex = this.exchangeLists[0].highlighted ? 1 : 0;
                  int clearCursor = 1;
                  // The newly picked column keeps its cursor when it already holds 6 or more
                  // goods; otherwise resetCursor runs.
                  if (this.exchangeLists[listIndex].itemCount >= 6) {
                     clearCursor = 0;
                  }

                  for (int n = 0; n < this.exchangeLists.length; ++n) {
                     this.exchangeLists[n].highlighted = !this.exchangeLists[n].highlighted;
                     this.exchangeLists[n].picked = this.exchangeLists[n].highlighted;
                     if (this.exchangeLists[n].picked) {
                        if (clearCursor != 0) {
                           this.exchangeLists[n].resetCursor();
                        }

                        this.exchangeLists[n].focused = true;
                        this.exchangeTabs.selectedIndex = n;
                     } else {
                        this.exchangeLists[n].focused = false;
                     }
                  }

                  this.exchangeTabs.setFocus((byte) 1, true);
               } else {
                  Player target;
                  Player source;
                  int targetIndex;
                  int sourceIndex;
                  // Second confirm: with optionId 0 the goods at column 0's cursor move from
                  // winPlayer to partnerPlayer at column 1's cursor; with 1 the direction is
                  // reversed.
                  if (this.exchangeTabs.selectedIndex == 0) {
                     target = this.exchangeWindow.partnerPlayer;
                     source = this.exchangeWindow.winPlayer;
                     targetIndex = this.exchangeLists[1].selectedIndex;
                     sourceIndex = this.exchangeLists[0].selectedIndex;
                  } else {
                     target = this.exchangeWindow.winPlayer;
                     source = this.exchangeWindow.partnerPlayer;
                     targetIndex = this.exchangeLists[0].selectedIndex;
                     sourceIndex = this.exchangeLists[1].selectedIndex;
                  }

                  // Both columns are rebuilt from the inventories after the move, then both lose
                  // highlight and focus until one is chosen again.
                  int result = this.moveGoods(source, target, sourceIndex, targetIndex);
                  this.fillGoodsLayer(this.exchangeWindow.winPlayer, this.exchangeWindow.winPlayer.inventory, true, this.exchangeLists[0]);
                  this.exchangeLists[0].setList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, this.exchangeLists[0].top, this.viewWidth, this.exchangeLists[0].height, 0, 0, this.menuCursor, true);
                  this.fillGoodsLayer(this.exchangeWindow.partnerPlayer, this.exchangeWindow.partnerPlayer.inventory, true, this.exchangeLists[1]);
                  this.exchangeLists[1].setList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, this.exchangeLists[1].top, this.viewWidth, this.exchangeLists[1].height, 0, 0, this.menuCursor, true);
                  this.exchangeLists[0].highlighted = this.exchangeLists[1].highlighted = this.exchangeLists[0].focused = this.exchangeLists[1].focused = false;
                  int previous = this.exchangeTabs.selectedIndex;
                  // Focus moves to the other column when it has goods; otherwise it stays where it
                  // was.
                  if (this.exchangeTabs.selectedIndex == 0 && this.exchangeLists[1].itemCount > 0) {
                     this.exchangeTabs.selectedIndex = 1;
                  } else if (this.exchangeTabs.selectedIndex == 1 && this.exchangeLists[0].itemCount > 0) {
                     this.exchangeTabs.selectedIndex = 0;
                  }

                  if (previous != this.exchangeTabs.selectedIndex) {
                     // After a focus change, result 1 puts the cursor on targetIndex and result 0
                     // one row above it with wrap, e.g. targetIndex 0 and 4 goods give (0 - 1 + 4)
                     // % 4 = 3.
                     if (result == 1) {
                        this.exchangeLists[this.exchangeTabs.selectedIndex].selectedIndex = targetIndex;
                     }

                     int count = this.exchangeLists[this.exchangeTabs.selectedIndex].itemCount;
                     if (result == 0) {
                        this.exchangeLists[this.exchangeTabs.selectedIndex].selectedIndex = (targetIndex - 1 + count) % count;
                     }
                  } else {
                     this.exchangeLists[this.exchangeTabs.selectedIndex].selectedIndex = sourceIndex;
                  }

                  int current = this.exchangeTabs.selectedIndex;
                  // Scrolls so the cursor row is the last visible one, e.g. cursor 7 with 5
                  // visible rows gives firstVisible 3.
                  if (this.exchangeLists[current].selectedIndex >= this.exchangeLists[current].visibleRows) {
                     this.exchangeLists[current].scrollOffset = this.exchangeLists[current].selectedIndex - this.exchangeLists[current].visibleRows + 1;
                  }

                  this.exchangeLists[current].focused = true;
                  this.exchangeLists[current].highlighted = true;
                  this.exchangeLists[0].picked = this.exchangeLists[1].picked = false;
                  this.exchangeTabs.setFocus((byte) 1, false);
               }
            } else if (action == 1) {
               // Back while a column is picked cancels the pick, resets that column's cursor and
               // hands focus to the other column.
               if (this.exchangeLists[0].picked || this.exchangeLists[1].picked) {
                  engine.setScreen(this.exchangeWindow);
                  int current = this.exchangeTabs.selectedIndex;
                  this.exchangeLists[current].picked = false;
                  this.exchangeLists[current].resetCursor();
                  this.exchangeLists[0].highlighted = this.exchangeLists[1].highlighted = this.exchangeLists[0].focused = this.exchangeLists[1].focused = false;
                  int other = this.exchangeTabs.selectedIndex = this.exchangeTabs.selectedIndex == 0 ? 1 : 0;
                  this.exchangeLists[other].highlighted = true;
                  this.exchangeLists[other].focused = true;
               }

               this.exchangeTabs.setFocus((byte) 1, false);
            }
         } else {
            // Column 1 is forced when column 0 is empty or column 1 is picked, then column 0 when
            // column 1 is empty or column 0 is picked; with both empty the result is 0.
            this.exchangeTabs.selectedIndex = this.exchangeLists[0].itemCount != 0 && !this.exchangeLists[1].picked ? this.exchangeTabs.selectedIndex : 1;
            this.exchangeTabs.selectedIndex = this.exchangeLists[1].itemCount != 0 && !this.exchangeLists[0].picked ? this.exchangeTabs.selectedIndex : 0;
            // The highlight follows the cursor only while nothing is picked and both columns have
            // goods.
            if (!this.exchangeLists[0].picked && !this.exchangeLists[1].picked && this.exchangeLists[0].itemCount > 0 && this.exchangeLists[1].itemCount > 0) {
               for (int n = 0; n < this.exchangeLists.length; ++n) {
                  this.exchangeLists[n].highlighted = this.exchangeLists[n].focused = false;
               }

               this.exchangeLists[this.exchangeTabs.selectedIndex].highlighted = true;
               this.exchangeLists[this.exchangeTabs.selectedIndex].focused = true;
            }
         }

         this.exchangeWindow.refresh();
         this.exchangeWindow.needsLayout = false;
         return;
      }

      // Back on the right panel matters only in mode 3: a finished panel returns the board to mode
      // 0, otherwise the unit goes back to the stored tile and its turn starts again.
      if (layer == this.rightPanel && action == 1) {
         if (this.mode == 3) {
            if (this.rightPanel.finished) {
               this.mode = 0;
               this.onShow();
               this.currentUnit.selectPlayer();
               this.clearTargets();
               this.clearWindows();
               this.rightPanel = null;
               return;
            }

            this.currentUnit.setTile(this.moveStartX, this.moveStartY);
            this.startAction(this.currentUnit);
            this.moved = true;
         }
         return;
      }

      if (layer == this.menuRoot && action == 1) {
         this.menuRoot = null;
         return;
      }

      if (layer == this.activeDialog && action == 1) {
         this.activeDialog = null;
         return;
      }

      // Confirm on option 0 leaves the level and on any other option opens menu 1; back opens the
      // sell list.
      if (layer == this.levelEndMenu) {
         if (action == 0) {
            engine.setScreen(this);
            if (this.levelEndMenu.selectedIndex == 0) {
               this.startGame(false);
            } else {
               this.buildMainMenu(1);
            }

            this.levelEndMenu = null;
            return;
         }

         if (action == 1) {
            this.levelEndMenu = null;
            this.showTitleScreen();
         }
         return;
      }

      // Confirm moves the current unit with the candidate at selectedIndex and clears pending
      // commands; any action closes the confirmation.
      if (layer == this.moveConfirm) {
         if (action == 0) {
            engine.setScreen(this);
            this.handleAttack(this.currentUnit, this.candidateUnits[this.selectedIndex], false);
            this.moving = false;
            this.rightPanel = null;
            this.clearWindows();
            engine.clearCommands();
         }

         this.moveConfirm = null;
         return;
      }

      // Confirm stops the engine; any other action only closes the prompt.
      if (layer == this.exitWindow) {
         if (action == 0) {
            engine.stop();
            return;
         }

         this.exitWindow = null;
         return;
      }

      if (layer == this.quitWindow) {
         if (action == 0) {
            engine.setScreen(this);
            this.showTitleScreen();
            this.rightPanel = null;
         }

         this.quitWindow = null;
         return;
      }

      if (layer == this.endTurnWindow) {
         if (action == 0) {
            engine.setScreen(this);
            this.resetTurn();
            this.rightPanel = null;
         }

         this.endTurnWindow = null;
         return;
      }

      if (layer == this.slotConfirm) {
         if (action == 0) {
            this.activeDialog = null;
            engine.setScreen(this);
            this.buildMainMenu(2);
         }

         this.slotConfirm = null;
         return;
      }

      // saveRequested must be raised before saveGame runs with slot -1.
      if (layer == this.suspendWindow) {
         if (action == 0) {
            engine.setScreen(this);
            saveRequested = true;
            this.saveGame(-1, false);
            this.rightPanel = null;
         }

         this.suspendWindow = null;
         return;
      }

      // Restoring uses the in-memory save when present and otherwise reads record 1 of the store.
      if (layer == this.restoreWindow) {
         if (action == 0) {
            engine.setScreen(this);
            byte[] save;
            if ((save = cachedSave) == null) {
               save = GameEngine.readRecord("fe3-3", 1);
            }

            this.applySave(save, false);
            this.rightPanel = null;
         }

         this.restoreWindow = null;
         return;
      }

      // Confirming the overwrite prompt saves into the slot under the save list cursor.
      if (layer == this.overwriteWindow) {
         if (action == 0) {
            this.saveGame(this.selectedItemWindow.selectedIndex, true);
         }

         this.overwriteWindow = null;
         return;
      }

      if (layer == this.useWindow) {
         if (action == 0) {
            if (this.currentUnit == null) {
               GameEngine.showError("popLayerhandle().sureUseLayer error: playerControl==null");
            }

            // The selected goods are looked up in the current unit's inventory, and menuState
            // decides whether they are applied, equipped or removed.
            byte[] goods = this.findEntry(this.currentUnit.inventory);
            // Applying goods ends the unit's action at once and returns the board to mode 0, so
            // the goods lists are not refreshed.
            if (this.menuState == 3) {
               Player.applyGoods(this.currentUnit, goods);
               this.currentUnit.selectPlayer();
               engine.setScreen(this);
               this.clearTargets();
               this.mode = 0;
               this.onShow();
               this.useWindow = null;
               this.menuRoot = null;
               this.rightPanel = null;
               this.clearWindows();
               return;
            }

            // Equipping moves the record to the front of the panel list, matching the order kept
            // by the goodsMenu branch.
            if (this.menuState == 4) {
               this.currentUnit.equipGoods(goods);
               if (this.goodsListWin != null) {
                  this.goodsListWin.goodsList.removeElementAt(this.goodsListWin.selectedIndex);
                  this.goodsListWin.goodsList.insertElementAt(goods, 0);
               }
            } else if (this.menuState == 5 && (this.currentUnit.unitId != 0 || goods[0] != 101 && goods[0] != 102)) {
               this.currentUnit.removeGoods(goods, true, false);
               this.goodsListWin.goodsList = this.currentUnit.inventory;
               if (this.currentUnit.inventory.size() <= 0) {
                  this.useWindow = null;
                  this.menuRoot = null;
                  this.clearWindows();
                  this.decPlayer(this.currentUnit);
                  return;
               }
            }

            // In the cases that stay in the goods menus the lists are refreshed and the layer
            // under the confirmation becomes active again.
            this.updatePlayerActionGoods(true, true);
            engine.setScreen(this.useWindow.backLayer);
         }

         this.useWindow = null;
         return;
      }

      if (layer == this.bottomBar) {
         // Page 0 shows string 10 and page n shows string 509 + n - 1, e.g. page 3 shows string
         // 511.
         if ((action == 2 || action == 3) && this.hintMode == 1) {
            String hintText;
            if (index == 0) {
               hintText = this.getString(10);
            } else {
               hintText = this.getStringFormatted(509 + index - 1, true);
            }

            this.caption.setValueText(null, hintText, this.viewWidth, this.caption.height);
            this.caption.refresh();
         }
         return;
      }

      // Any action on the hint window drops it together with its panel and caption.
      if (layer == this.bgLayer) {
         this.bgLayer = null;
         this.bottomBar = null;
         this.caption = null;
         return;
      }

      // Confirm returns to the board; the menu panel itself stays set for later reuse.
      if (layer == this.menuPanel) {
         if (action == 0) {
            engine.setScreen(this);
         }
         return;
      }

      // The first option turns sound flag 1 on and any other turns it off; track 0 is started and
      // gameState becomes 4.
      if (layer == this.confirmWindow) {
         if (action == 0) {
            engine.setScreen(this);
            GameEngine.optionToggles[1] = this.confirmList.selectedIndex == 0;
            GameEngine.playSound(0, 0);
            this.gameState = 4;
            this.confirmWindow = null;
            this.confirmList = null;
         }
         return;
      }

      if (layer == this.optionsWindow) {
         if (action == 1) {
            boolean soundWasOn = GameEngine.optionToggles[1];
            int changed = 0;

            // A tab's optionId of 0 means its flag is on; the store is written only when at least
            // one flag changed.
            for (int n = 0; n < this.categoryTabs.length; ++n) {
               boolean enabled;
               if ((enabled = this.categoryTabs[n].selectedIndex == 0) != GameEngine.optionToggles[n]) {
                  GameEngine.optionToggles[n] = enabled;
                  changed = 1;
               }
            }

            if (changed != 0) {
               GameEngine.writeRecord("fe3-3", 0, this.buildSaveData());
               // When flag 1 changed, turning it off stops the music and turning it on restarts
               // the level's track in state 11 or track 0 in state 4.
               if (soundWasOn != GameEngine.optionToggles[1]) {
                  if (!GameEngine.optionToggles[1]) {
                     GameEngine.stopSound();
                     return;
                  }

                  if (this.gameState == 11) {
                     GameEngine.playSound(this.getMapTrack(), 0);
                     return;
                  }

                  if (this.gameState == 4) {
                     GameEngine.playSound(0, 0);
                     return;
                  }
               }
            }

            this.optionsWindow = null;
            this.categoryTabs = null;
         }
         return;
      }

      if (layer == this.tacticsWindow) {
         if (action == 1) {
            // The main player comes from tab 0's unit list; tabs 1 and 2 add bits 1 and 4 to
            // typeCode, e.g. both set to option 1 give 5.
            Player.mainPlayer = this.categoryTabs[0].units[this.categoryTabs[0].selectedIndex];
            Player.typeCode = 0;
            if (this.categoryTabs[1].selectedIndex == 1) {
               Player.typeCode |= 1;
            }

            if (this.categoryTabs[2].selectedIndex == 1) {
               Player.typeCode |= 4;
            }

            this.tacticsWindow = null;
            this.categoryTabs = null;
         }
         return;
      }

      if (layer == this.saveWindow) {
         if (action == 0) {
            // A free slot is saved at once; a used slot asks first through overwriteWindow, whose
            // confirm saves the same slot.
            int slot = this.selectedItemWindow.selectedIndex;
            if (itemTypeCodes[slot] != -1) {
               this.overwriteWindow = this.createButton(null, this.getString(107), layer.parent, layer);
               return;
            }

            this.saveGame(slot, true);
         } else {
            this.saveWindow = null;
            this.selectedItemWindow = null;
            this.detailWindow = null;
         }
         return;
      }

      if (layer == this.loadWindow) {
         if (action == 0) {
            byte[] save = null;

            try {
               // Save slot n lives in record n + 2, e.g. slot 0 is record 2; a read failure leaves
               // save null and confirm then does nothing.
               save = GameEngine.readRecord("fe3-3", this.selectedItemWindow.selectedIndex + 2);
            } catch (Exception ignored) {
            }

            if (save != null) {
               // The slot number is stored in ConnectState.status before the save is applied.
               ConnectState.status = (byte) this.selectedItemWindow.selectedIndex;
               this.applySave(save, true);
            }
            return;
         }

         this.loadWindow = null;
         this.selectedItemWindow = null;
         this.detailWindow = null;
         return;
      }

      if (layer == this.dropWindow) {
         if (action == 0) {
            engine.setScreen(this);
            int item = this.selectedItemWindow.selectedIndex;
            // The chosen item's cost is added to totalPrice and its window, when one is built,
            // gets a fresh unit and is queued first.
            this.totalPrice += this.itemCosts[item];
            FloatingText itemWindow;
            if ((itemWindow = this.createItemLabel(this.itemNames[item], 0, false)) != null) {
               itemWindow.winPlayer = this.findModelById((byte) 0);
               this.popupQueue.insertElementAt(itemWindow, 0);
            }

            this.dropWindow = null;
            this.selectedItemWindow = null;
            this.detailWindow = null;
         }
         return;
      }

      if (layer == this.selectedItemWindow) {
         if (action == 2 || action == 3) {
            if (this.menuMode == 1) {
               // Moving the cursor rewrites the detail text with a fixed height of three info
               // lines plus 12, e.g. a line height of 14 gives 54.
               this.detailWindow.setValueText(null, this.itemNames[index], this.viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
            } else {
               this.detailWindow.setValueText(null, this.optionNames[index], this.viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
            }

            this.detailWindow.refresh();
         }
         return;
      }

      // Any action on a type 7 layer returns to the board and clears pending keys.
      if (layer.layerType == 7) {
         engine.setScreen(this);
         engine.clearKeys();
         return;
      }

      // Remaining layers are generic menus, told apart by the confirmed label; other actions on
      // them are ignored here.
      if (label != null && action == 0) {
         if (label.equals(this.getString(5))) {
            this.exitWindow = this.createButton(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
            return;
         }

         if (label.equals(this.getString(0))) {
            this.startGame(false);
            engine.setScreen(this);
            return;
         }

         if (label.equals(this.getString(42))) {
            this.buildWindow(this.getString(42), this.getString(43), (byte) 3, layer);
            return;
         }

         if (label.equals(this.getString(36))) {
            this.buildWindow(this.getString(36), this.getString(44), (byte) 2, layer);
            return;
         }

         if (label.equals(this.getString(4))) {
            this.buildWindow(this.getString(4), this.getString(10), (byte) 1, layer);
            return;
         }

         if (label.equals(this.getString(3))) {
            this.optionsWindow = this.createOptionWin(layer, (byte) 0);
            return;
         }

         if (label.equals(this.getString(24))) {
            this.showBagMessage(this.findAttackWeapons(this.currentUnit, (byte) 0), (byte) 2, true, layer);
            return;
         }

         if (label.equals(this.getString(41))) {
            this.showBagMessage(this.findAttackWeapons(this.currentUnit, (byte) 2), (byte) 1, false, layer);
            return;
         }

         // The kind codes 3, 4 and 5 passed here are the menuState values the goodsMenu and
         // useWindow branches later check.
         if (label.equals(this.getString(17))) {
            this.showBagMessage(this.filterGoods(this.currentUnit, this.currentUnit.inventory, (byte) 3), (byte) 3, false, layer);
            return;
         }

         if (label.equals(this.getString(30))) {
            this.showBagMessage(this.filterGoods(this.currentUnit, this.currentUnit.inventory, (byte) 4), (byte) 4, true, layer);
            return;
         }

         if (label.equals(this.getString(32))) {
            this.showBagMessage(this.filterGoods(this.currentUnit, this.currentUnit.inventory, (byte) 5), (byte) 5, false, layer);
            return;
         }

         if (label.equals(this.getString(31))) {
            // Target selection kind 3 with range values 1 and 1.
            this.startTargeting((byte) 3, 1, 1, (byte) 9);
            return;
         }

         if (label.equals(this.getString(25))) {
            this.createPlayerMessageLayer(this.currentUnit, layer);
            return;
         }

         if (label.equals(this.getString(26))) {
            this.menuRoot = this.createMenuLabel(this.getSkillActions(this.currentUnit), this.actionNames, this.currentUnit, layer);
            return;
         }

         // The command menu closes and the unit under the cursor is stored as activeUnit while
         // the board returns to mode 0.
         if (label.equals(this.getString(27))) {
            this.hasTarget = true;
            this.currentUnit.selectPlayer();
            this.clearTargets();
            this.activeUnit = this.getModel(this.cursorX, this.cursorY);
            this.mode = 0;
            engine.setScreen(this);
            return;
         }

         // Labels 23 and 81 skip every check below and reach the mode 19 switch at the end.
         if (!label.equals(this.getString(23)) && !label.equals(this.getString(81))) {
            if (label.equals(this.getString(76))) {
               // The detail opens only when an item is equipped and it is not a shield; otherwise
               // a timed message appears.
               if (this.currentUnit.equippedItem != 0 && !Player.isShieldItem(this.currentUnit.equippedItem)) {
                  this.competeWindow = this.createCompeteWin(layer);
                  return;
               }

               this.createTextButton(this.getString(106), layer, layer, 1000, -1);
               return;
            }

            if (label.equals(this.getString(29))) {
               this.endTurnWindow = this.createButton(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
               return;
            }

            if (label.equals(this.getString(22))) {
               this.quitWindow = this.createButton(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
               return;
            }

            if (label.equals(this.getString(33))) {
               this.menuPanel.setFocus((byte) 0, false);
               this.menuPanel.setOwner(layer);
               engine.setScreen(this.menuPanel);
               return;
            }

            if (label.equals(this.getString(1))) {
               this.saveWindow = this.buildSaveMenu(label, (byte) 0, null, null);
               this.saveWindow.setOwner(layer);
               engine.setScreen(this.saveWindow);
               return;
            }

            if (label.equals(this.getString(110))) {
               this.suspendWindow = this.createButton(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
               return;
            }

            if (label.equals(this.getString(2))) {
               this.loadWindow = this.buildSaveMenu(label, (byte) 0, null, null);
               this.loadWindow.setOwner(layer);
               engine.setScreen(this.loadWindow);
               return;
            }

            if (label.equals(this.getString(111))) {
               // In gameState 4 the restore runs without a confirmation, using the same
               // cached-or-record-1 rule as the restore window.
               if (this.gameState == 4) {
                  engine.setScreen(this);
                  byte[] save;
                  if ((save = cachedSave) == null) {
                     save = GameEngine.readRecord("fe3-3", 1);
                  }

                  this.applySave(save, false);
                  return;
               }

               this.restoreWindow = this.createButton(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
               return;
            }

            if (label.equals(this.getString(52))) {
               this.createItemSortWin();
               return;
            }

            if (label.equals(this.getString(127))) {
               // The confirmation text includes the current ConnectState.status value.
               this.slotConfirm = this.createButton(null, this.formatString(109, String.valueOf(ConnectState.status)), null, layer);
               return;
            }

            if (label.equals(this.getString(79))) {
               this.tacticsWindow = this.createOptionWin(layer, (byte) 1);
               return;
            }
            // Unmatched labels change nothing.
            return;
         }

         // Reached only for labels 23 and 81.
         this.mode = 19;
         engine.setScreen(this);
      }
   }

    /*
    * Runs a tile-map battle screen, one call per tick. runStep moves through a fixed startup
    * sequence, then opens the command menu once the canvas is ready. strategyAI is a state machine
    * driven by aiState, moveSubStep and the clock/aiStepTime pair: it takes units one at a time from
    * eventList, hands each to planUnitTurn, then plays the chosen move, attack or area action with
    * timed pauses. When the queue empties it drops the per-turn AI data and may call
    * checkEnemyReinforce, which adds units chosen by aiMode, subMode and roundNumber. Grids are
    * indexed differently: tileFlags is [y][x], cellUnits is [x][y].
    */
	
	public FloatingText dialogPanel, infoPanel, helpPanel;
	public GameImage cursorSprite;
	public Player bestUnit;
	/**
	 * Kind numbers used only by the roundNumber 12+ branch of checkEnemyReinforce. Each visited
	 * entry is overwritten with -99, so the array keeps its progress between calls and is never
	 * reset here.
	 */
	public byte[] purifyKinds = { 6, 4, 7, 5, 9, 3, 2, 8 };
	public boolean bossActive;
	public byte bossStep;
	public Player attackTarget;
	public Vector unitList = new Vector();
	public Vector eventList;
	public byte aiMode = -1;
	public byte currentSide;
	public byte roundNumber = 1;
	public long clock;
	/**
	 * Timestamp from clock. strategyAI waits until clock has moved 100 to 500 past it before
	 * taking the next step.
	 */
	public long aiStepTime;
	public boolean blinkPhase;
	public boolean aiEnabled = true;
	public boolean fieldLocked;
	/**
	 * Indexed [row][column], that is [y][x]; setFlag follows this order.
	 */
	public byte[][] tileFlags;
	public int phase = 0;
	/**
	 * Step of the AI state machine: 2 waits for a move, 3 runs the move sub-steps, 4 prepares an
	 * action, 5 carries it out, 6 and 7 wait to finish, 8 shows splash. Any other value takes the
	 * next queued unit.
	 */
	public byte aiState;
	/**
	 * Sub-step inside aiState 3, run in order 0 to 3 and reset to 0 when the move starts.
	 */
	public int moveSubStep;
	/**
	 * Indexed [x][y], the reverse of tileFlags and markMap, as buildUnitGrid fills it.
	 */
	public Player[][] cellUnits;
	public Player[] skillTargets;
	/**
	 * When set, this unit is processed instead of the head of eventList and is kept in the queue
	 * for the next tick.
	 */
	public Player blockingUnit;
	public int[][] heuristics;
	public byte subMode = 0;
	/**
	 * Eight entries: string 111 first, then the same entries as titleMenuLabels in a different
	 * order.
	 */
	public String[] titleMenuLabelsWithContinue = {
		GameScreen.getString(111), GameScreen.getString(2), GameScreen.getString(0), GameScreen.getString(4),
		GameScreen.getString(3), GameScreen.getString(42), GameScreen.getString(36), GameScreen.getString(5)
	};
	public String[] titleMenuLabels = {
		GameScreen.getString(0), GameScreen.getString(2), GameScreen.getString(4),
		GameScreen.getString(3), GameScreen.getString(42), GameScreen.getString(36), GameScreen.getString(5)
	};
	public boolean needsRedraw;
	
	private void runStep() throws Exception
	{
		// Each call does one step and advances phase. Phases 1 and 2 both refresh the canvas, so
		// two refreshes happen with busy set before loadTitleImages runs.
		switch (phase)
		{
		case 0:
			startTransition((byte) 0, 3, 3);
			++phase;
			return;
		case 1:
		case 2:
			busy = true;
			GameScreen.engine.repaintNow();
			++phase;
			return;
		case 3:
			loadTitleImages();
			busy = false;
			++phase;
			return;
		case 4:
			// Phase 4 never advances phase, so this check runs on every later call. It shows the
			// menu only when no redraw is pending and the canvas is ready.
			if (needsRedraw)
			{
				return;
			}
			if (isMyTurn())
			{
				if (!GameScreen.engine.isReady())
				{
					return;
				}
				blinkPhase = false;
				// menu sits just below the centre, or near the bottom edge when that does not fit
				int y = centerY + (cursorSprite.height >> 1) - 2;
				// The menu is pinned near the bottom edge when it would fall below viewHeight, or
				// when the cursor sprite is 128 wide or less. Example: centerY 160 and sprite
				// height 100 give 160+50-2 = 208; with viewHeight 200 it becomes 198.
				if (y > viewHeight || cursorSprite.width <= 128)
				{
					y = viewHeight - 2;
				}
				FloatingText btn = new FloatingText((byte) 14, 15, 15);
				String labels[];
				if (saveRequested)
				{
					labels = titleMenuLabelsWithContinue;
				}
				else
				{
					labels = titleMenuLabels;
				}
				btn.setTabs(labels, centerX, -1);
				btn.setPosition(centerX, y, 33);
				btn.framed = false;
				btn.modal = true;
				btn.setOwner(this);
				btn.setFocus((byte) 0, true);
				GameScreen.engine.setScreen(btn);
			}
		// Phase 4 falls through to here, and break ends the switch with nothing more done.
		default:
			break;
		}
	}
	
	private void fillGrid(byte[][] grid, int value)
	{
		// The grid must have at least mapRows rows of mapCols entries. The value is cut to a byte,
		// so 300 is stored as 44.
		for (int row = 0; row < mapRows; row++)
		{
			for (int col = 0; col < mapCols; col++)
			{
				grid[row][col] = (byte) value;
			}
		}
	}
	
	private void setFlag(byte flag, int x, int y)
	{
		tileFlags[y][x] = flag;
	}
	
	private boolean isMyTurn()
	{
		if (aiEnabled && GameScreen.engine.screen == this)
		{
			return true;
		}
		return false;
	}
	
	// AI decision tree - evaluates targets, moves units, executes skills
	private void strategyAI() throws Exception
	{
		if (mode == 20)
		{
			return;
		}
		if (aiState == 4)
		{
			// With nothing to target, the unit either casts its global skill on skillTargets or
			// ends its turn and frees the AI for the next unit.
			if (attackTarget != null || supportTarget != null)
			{
				aiState = 5;
			}
			else
			{
				if (Player.isShieldItem(currentUnit.equippedItem) && Player.isThirdTurn())
				{
					candidateUnits = skillTargets;
					doEarthQuakeMagic(currentUnit, true);
					return;
				}
				currentUnit.selectPlayer();
				currentUnit = null;
				aiState = 0;
				return;
			}
			// Reached only with an attack or a support target. The return above guarantees
			// supportTarget is set whenever attackTarget is null.
			if (supportTarget != null)
			{
				int minRange = Player.getGoodsProperty((byte) 3, actionId);
				int maxRange = Player.getGoodsProperty((byte) 4, actionId);
				// A maximum range of 100 skips marking entirely, so no range is drawn for that
				// action.
				if (maxRange != 100)
				{
					currentUnit.markReachableTiles(markMap, currentUnit.tileX, currentUnit.tileY, minRange, maxRange, Player.attackDirection(-1, null, null));
				}
			}
			else
			{
				// Splash weapons go to state 8 instead of 5, so the splash area is shown before
				// the attack is made.
				if (Player.isAreaWeapon(currentUnit.equippedItem))
				{
					aiState = 8;
				}
				currentUnit.markReachableTiles(markMap, currentUnit.tileX, currentUnit.tileY, -1, -1, Player.attackDirection(-1, null, null));
			}
			// Centres the view on whatever will be acted on and locks the field. aiStepTime starts
			// the 500 pause checked by state 5.
			cameraSprite.setFrameSequence(cursorFrameSequences[1]);
			if (attackTarget != null)
			{
				setGridPosition(attackTarget.tileX, attackTarget.tileY);
			}
			else
			{
				setGridPosition(supportTarget.tileX, supportTarget.tileY);
			}
			fieldLocked = true;
			redraw = true;
			aiStepTime = clock;
			return;
		}
		if (aiState == 5)
		{
			// For an attack, handleAttack does the work and aiState is not advanced here. For an
			// area action, the turn ends here and the state moves to 7.
			if (clock - aiStepTime >= 500L)
			{
				if (attackTarget != null)
				{
					handleAttack(currentUnit, attackTarget, false);
				}
				else if (supportTarget != null)
				{
					applyAction(supportTarget);
					aiState = 7;
					supportTarget = null;
					currentUnit.selectPlayer();
					clearTargets();
					cameraSprite.setFrameSequence(cursorFrameSequences[0]);
				}
				fieldLocked = false;
				return;
			}
		}
		else if (aiState == 8)
		{
			// Replaces the range marks with the splash area around the target, from radius 0 to
			// the weapon's splashRadius. It then restarts the timer for state 5, so the strike
			// comes at least 1000 after state 4.
			if (clock - aiStepTime >= 500L)
			{
				fillGrid(markMap, 0);
				currentUnit.markReachableTiles(markMap, attackTarget.tileX, attackTarget.tileY, 0, Player.getAreaRadius(currentUnit.equippedItem),
						Player.attackDirection(currentUnit.equippedItem, currentUnit, attackTarget));
				aiStepTime = clock;
				aiState = 5;
				return;
			}
		}
		else if (aiState == 7)
		{
			// Waits until healTarget (the heal target) is cleared, then hands control back with mode 0.
			if (healTarget == null)
			{
				aiState = 0;
				mode = 0;
				return;
			}
		}
		else if (aiState == 6)
		{
			if (clock - aiStepTime >= 300L)
			{
				attackTarget = null;
				aiState = 0;
				mode = 0;
				return;
			}
		}
		else
		{
			// State 2 means a move is under way; nothing happens until other code changes aiState.
			if (aiState == 2)
			{
				return;
			}
			if (aiState == 3)
			{
				// Moves take at least 100+200+200 ticks. Sub-step 1 jumps straight to 3 when the
				// destination is the unit's own tile, so no path or scroll is made.
				if (moveSubStep == 0)
				{
					if (isAtCell(currentUnit.tileX, currentUnit.tileY))
					{
						moveSubStep = 1;
						aiStepTime = clock;
						return;
					}
				}
				else if (moveSubStep == 1)
				{
					if (clock - aiStepTime >= 100L)
					{
						if (moveTargetX == currentUnit.tileX && moveTargetY == currentUnit.tileY)
						{
							moveSubStep = 3;
						}
						else
						{
							fieldLocked = true;
							moveSubStep = 2;
						}
						aiStepTime = clock;
						return;
					}
				}
				else if (moveSubStep == 2)
				{
					if (clock - aiStepTime >= 200L)
					{
						cursorX = moveTargetX;
						cursorY = moveTargetY;
						// Tile coordinates are scaled by 24 for the camera: tile (5,3) scrolls to
						// (120,72).
						cameraSprite.setPosition(moveTargetX * 24, moveTargetY * 24);
						path = currentUnit.findPath((int) currentUnit.tileX, (int) currentUnit.tileY, cursorX, cursorY);
						moveSubStep = 3;
						aiStepTime = clock;
						return;
					}
				}
				else if (moveSubStep == 3)
				{
					if (clock - aiStepTime >= 200L)
					{
						path = null;
						currentUnit.moveTo(moveTargetX, moveTargetY, true);
						aiState = 2;
						moveSubStep = 0;
						mode = 2;
						return;
					}
				}
				return;
			}
			// When the queue is empty, the per-turn AI arrays are dropped, so eventList must be
			// rebuilt before this path runs again. Reinforcements are checked only when
			// currentSide is 2.
			if (eventList.size() == 0)
			{
				friendlyUnits = null;
				skillTargets = null;
				eventList = null;
				attackTarget = null;
				supportTarget = null;
				heuristics = null;
				cellUnits = null;
				if (currentSide == 2)
				{
					checkEnemyReinforce();
				}
				resetTurn();
				return;
			}
			Player unit;
			if ((unit = blockingUnit) == null)
			{
				unit = (Player) eventList.elementAt(0);
			}
			// Errors from one unit's strategy are logged and swallowed, so the queue still moves
			// on.
			try
			{
			 planUnitTurn(unit);
			}
			catch (Exception ex)
			{
				GameEngine.logError("strategyAI() error:" + ex);
			}
			// A unit is removed only when no blocking unit remains. If planUnitTurn sets
			// blockingUnit, that unit is handled again on the next tick.
			if (blockingUnit == null)
			{
				eventList.removeElement(unit);
				
			}
		}
	}
	
	// Always returns null.
	private static Player nullUnit()
	{
		return null;
	}
	
	private void checkEnemyReinforce()
	{
		// aiMode picks the table and roundNumber picks the batch. In most modes, subMode picks
		// between two schedules. Most branches add one batch and return. Kinds 107 and up are
		// usually passed through Player.spawn; other kinds are passed as found.
		switch (aiMode)
		{
		case 0:
		{
			Player[] playerUnits = getModels(-1, -1, (byte) 0);
			GameEngine.log("mm.length=" + playerUnits.length);
			// Every unit on either trigger tile adds a batch while the cap allows. Example: with
			// reinforcementBatches at 2 and units on both tiles, only the first adds three units.
			for (int j = 0; j < playerUnits.length; ++j)
			{
				Player unit = playerUnits[j];
				if (((unit.tileX == 0 && unit.tileY == 2) || (unit.tileX == 5 && unit.tileY == 11)) && reinforcementBatches < 3)
				{
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 107)), true);
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 108)), true);
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 109)), true);
					++reinforcementBatches;
				}
			}
			// Difficulty branches are checked only after the trigger-tile loop, so a batch from a
			// trigger tile and a batch from a roundNumber branch can arrive in the same call.
			if (roundNumber == 2)
			{
				for (byte i = 110; i <= 113; ++i)
				{
					this.addReinforcement(Player.cloneUnit(findModelById(i)), true);
				}
				return;
			}
			if (roundNumber == 3)
			{
				for (byte i = 110; i <= 113; ++i)
				{
					this.addReinforcement(Player.cloneUnit(findModelById(i)), true);
				}
				// These kinds are added as found, without Player.spawn.
				for (byte i = 36; i <= 41; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 4)
			{
				for (byte i = 110; i <= 111; ++i)
				{
					this.addReinforcement(Player.cloneUnit(findModelById(i)), true);
				}
				return;
			}
			if (roundNumber == 5)
			{
				for (byte i = 42; i <= 47; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 8)
			{
				for (byte i = 48; i <= 59; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			break;
		}
		case 1:
			if (roundNumber == 2)
			{
				for (byte i = 40; i <= 44; ++i)
				{
					this.addReinforcement(this.findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 3)
			{
				this.addReinforcement(this.findModelById((byte) 81), true);
				this.queueLine(GameScreen.getString(606), 81);
				this.queueLine(GameScreen.getString(607), 0);
				for (byte i = 50; i <= 58; ++i)
				{
					this.addReinforcement(this.findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 6)
			{
				GameEngine.log("66666666");
				for (byte i = 60; i <= 65; ++i)
				{
					this.addReinforcement(this.findModelById(i), true);
				}
				GameEngine.log("66666666--222");
				for (byte i = 107; i <= 111; ++i)
				{
					this.addReinforcement(Player.cloneUnit(this.findModelById(i)), true);
				}
				return;
			}
			if (roundNumber == 7)
			{
				GameEngine.log("777777");
				for (byte i = 107; i <= 111; ++i)
				{
					this.addReinforcement(Player.cloneUnit(this.findModelById(i)), true);
				}
				return;
			}
			break;
		case 2:
		{
			// Same capped trigger as aiMode 0, but there is only one trigger tile here.
			Player[] playerUnits = getModels(-1, -1, (byte) 0);
			GameEngine.log("mm.length=" + playerUnits.length);
			for (int j = 0; j < playerUnits.length; ++j)
			{
				Player unit = playerUnits[j];
				if (unit.tileX == 24 && unit.tileY == 17 && reinforcementBatches < 3)
				{
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 107)), true);
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 108)), true);
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 109)), true);
					++reinforcementBatches;
				}
			}
			if (roundNumber == 4)
			{
				for (byte i = 40; i <= 51; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 5)
			{
				for (byte i = 52; i <= 57; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 7)
			{
				GameEngine.log("66666666");
				for (byte i = 58; i <= 60; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				GameEngine.log("66666666--222");
				return;
			}
			break;
		}
		case 3:
			if (subMode == 0)
			{
				if (roundNumber == 3)
				{
					this.addReinforcement(findModelById((byte) 83), true);
					this.queueLine(GameScreen.getString(651), 83);
					return;
				}
				if (roundNumber == 4)
				{
					for (byte i = 38; i <= 39; ++i)
					{
						this.addReinforcement(this.findModelById(i), true);
					}
					return;
				}
				if (roundNumber == 6)
				{
					for (byte i = 40; i <= 42; ++i)
					{
						this.addReinforcement(this.findModelById(i), true);
					}
					return;
				}
				break;
			}
			// Only a non-zero subMode reaches these branches.
			if (roundNumber == 4)
			{
				this.addReinforcement(this.findModelById((byte) 83), true);
				this.queueLine(GameScreen.getString(836), 83);
				this.queueLine(GameScreen.getString(837), 0);
				this.queueLine(GameScreen.getString(838), 83);
				this.queueLine(GameScreen.getString(839), 0);
				return;
			}
			if (roundNumber == 5)
			{
				for (byte i = 38; i <= 39; ++i)
				{
					this.addReinforcement(this.findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 6)
			{
				for (byte i = 40; i <= 42; ++i)
				{
					this.addReinforcement(this.findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 8)
			{
				Player unit = this.findModelById((byte) 83);
				// Kind 83 is added, using the one-argument addReinforcement, only while it lacks status
				// 1.
				if (!unit.hasStatus((byte) 1))
				{
					this.queueLine(GameScreen.getString(840), 83);
					this.addWithdrawal(unit);
				}
				return;
			}
			break;
		case 4:
			if (subMode == 0)
			{
				if (roundNumber == 1)
				{
					for (byte i = 38; i <= 41; ++i)
					{
						this.addReinforcement(findModelById(i), true);
					}
					return;
				}
				if (roundNumber == 3)
				{
					for (byte i = 42; i <= 46; ++i)
					{
						this.addReinforcement(findModelById(i), true);
					}
					return;
				}
				if (roundNumber == 5)
				{
					for (byte i = 47; i <= 50; ++i)
					{
						this.addReinforcement(findModelById(i), true);
					}
					return;
				}
				if (roundNumber == 6)
				{
					this.addReinforcement(findModelById((byte) 51), true);
					this.addReinforcement(findModelById((byte) 52), true);
					return;
				}
				break;
			}
			if (roundNumber == 1)
			{
				for (byte i = 38; i <= 42; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 4)
			{
				for (byte i = 43; i <= 48; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 6)
			{
				for (byte i = 49; i <= 52; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			break;
		case 5:
		{
			if (subMode == 0)
			{
				if (roundNumber == 2)
				{
					for (byte i = 42; i <= 44; ++i)
					{
						this.addReinforcement(findModelById(i), true);
					}
					return;
				}
				if (roundNumber == 3)
				{
					for (byte i = 45; i <= 49; ++i)
					{
						this.addReinforcement(findModelById(i), true);
					}
					return;
				}
				if (roundNumber == 6)
				{
					this.addReinforcement(findModelById((byte) 4), true);
					this.addReinforcement(findModelById((byte) 8), true);
					for (byte i = 50; i <= 54; ++i)
					{
						this.addReinforcement(findModelById(i), true);
					}
					this.queueLine(GameScreen.getString(706), 6);
					this.queueLine(GameScreen.getString(707), 0);
					return;
				}
				break;
			}
			// Non-zero subMode: kinds 45 and 46 join only while both have status 1 and positive
			// currentHp, and only when a unit stands on tile (11,19). Unlike most branches, the
			// roundNumber blocks below then run as well.
			Player firstJoiner = findModelById((byte) 45);
			Player secondJoiner = findModelById((byte) 46);
			if (firstJoiner.hasStatus((byte) 1) && firstJoiner.currentHp > 0 && secondJoiner.hasStatus((byte) 1) && secondJoiner.currentHp > 0)
			{
				Player[] playerUnits = getModels(-1, -1, (byte) 0);
				GameEngine.log("mm.length=" + playerUnits.length);
				for (int i = 0; i < playerUnits.length; ++i)
				{
					Player unit = playerUnits[i];
					if (unit.tileX == 11 && unit.tileY == 19)
					{
						this.addReinforcement(firstJoiner, true);
						this.addReinforcement(secondJoiner, true);
					}
				}
			}
			if (roundNumber == 2)
			{
				this.addReinforcement(findModelById((byte) 43), true);
				this.addReinforcement(findModelById((byte) 44), true);
			}
			else if (roundNumber == 3)
			{
				this.queueLine(GameScreen.getString(887), 5);
				this.queueLine(GameScreen.getString(888), 3);
				this.addReinforcement(findModelById((byte) 83), true);
				this.queueLine(GameScreen.getString(889), 83);
				this.queueLine(GameScreen.getString(890), 5);
				this.queueLine(GameScreen.getString(891), 83);
				this.queueLine(GameScreen.getString(892), 3);
			}
			// Difficulty 3 to 5 always adds eight spawned units, kinds 107 to 114, in addition to
			// any batch above.
			if (roundNumber >= 3 && roundNumber <= 5)
			{
				for (int kind = 107; kind <= 114; ++kind)
				{
					this.addReinforcement(Player.cloneUnit(findModelById((byte) kind)), true);
				}
			}
			return;
		}
		case 6:
			if (subMode == 0)
			{
				if (roundNumber == 3)
				{
					this.addReinforcement(findModelById((byte) 5), true);
					this.addReinforcement(findModelById((byte) 7), true);
					for (byte i = 43; i <= 50; ++i)
					{
						this.addReinforcement(findModelById(i), true);
					}
					this.queueLine(GameScreen.getString(725), 6);
					this.queueLine(GameScreen.getString(726), 4);
					this.queueLine(GameScreen.getString(727), 0);
					return;
				}
				if (roundNumber == 7)
				{
					for (byte i = 51; i <= 58; ++i)
					{
						this.addReinforcement(this.findModelById(i), true);
					}
					return;
				}
				if (roundNumber >= 9 && roundNumber <= 10)
				{
					this.addReinforcement(Player.cloneUnit(this.findModelById((byte) 107)), true);
					this.addReinforcement(Player.cloneUnit(this.findModelById((byte) 108)), true);
					this.addReinforcement(Player.cloneUnit(this.findModelById((byte) 109)), true);
					return;
				}
				break;
			}
			if (roundNumber == 3)
			{
				for (byte i = 43; i <= 50; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 7)
			{
				for (byte i = 51; i <= 58; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				return;
			}
			if (roundNumber >= 9 && roundNumber <= 10)
			{
				this.addReinforcement(Player.cloneUnit(findModelById((byte) 107)), true);
				this.addReinforcement(Player.cloneUnit(findModelById((byte) 108)), true);
				this.addReinforcement(Player.cloneUnit(findModelById((byte) 109)), true);
				return;
			}
			break;
		case 7:
		{
			if (subMode == 0)
			{
				if (roundNumber == 3)
				{
					this.addReinforcement(findModelById((byte) 82), true);
					for (byte i = 43; i <= 47; ++i)
					{
						this.addReinforcement(findModelById(i), true);
					}
					this.queueLine(GameScreen.getString(751), 82);
					this.queueLine(GameScreen.getString(752), 0);
					this.queueLine(GameScreen.getString(753), 82);
					return;
				}
				if (roundNumber == 5)
				{
					for (byte i = 49; i <= 60; ++i)
					{
						this.addReinforcement(this.findModelById(i), true);
					}
					return;
				}
				if (roundNumber >= 6 && roundNumber <= 7)
				{
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 107)), true);
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 108)), true);
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 109)), true);
					this.addReinforcement(Player.cloneUnit(findModelById((byte) 110)), true);
					return;
				}
				break;
			}
			Player[] playerUnits = this.getModels(-1, -1, (byte) 0);
			GameEngine.log("mm.length=" + playerUnits.length);
			Player groupLeader = this.findModelById((byte) 65);
			// Every unit with tileY of 10 or less adds kinds 65 to 68 again, so several such units
			// add the batch several times.
			if (groupLeader.hasStatus((byte) 1) && groupLeader.currentHp > 0)
			{
				for (int i = 0; i < playerUnits.length; ++i)
				{
					if (playerUnits[i].tileY <= 10)
					{
						for (byte kind = 65; kind <= 68; ++kind)
						{
							this.addReinforcement(findModelById(kind), true);
						}
					}
				}
			}
			if (roundNumber == 9)
			{
				this.addReinforcement(this.findModelById((byte) 83), true);
				for (byte i = 59; i <= 64; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
				this.queueLine(GameScreen.getString(929), 83);
				this.queueLine(GameScreen.getString(930), 60);
				this.queueLine(GameScreen.getString(931), 0);
			}
			else if (roundNumber == 9)
			{
				for (byte i = 49; i <= 58; ++i)
				{
					this.addReinforcement(findModelById(i), true);
				}
			}
			else if (roundNumber >= 7 && roundNumber <= 8)
			{
				for (int kind = 107; kind <= 110; ++kind)
				{
					this.addReinforcement(Player.cloneUnit(this.findModelById((byte) kind)), true);
				}
			}
			// For roundNumber 7 or 8, both this block and the one above run: four spawns and then
			// six, ten units in all.
			if (roundNumber >= 7 && roundNumber <= 8)
			{
				for (int kind = 107; kind <= 112; ++kind)
				{
					this.addReinforcement(Player.cloneUnit(this.findModelById((byte) kind)), true);
				}
			}
			if (roundNumber >= 12)
			{
				Player hero = this.findModelById((byte) 0);
				// Each call picks at most one unit: the first remaining kind in purifyKinds that
				// lacks status 1 and has currentHp of 0 or more. It stores that unit in bestUnit and
				// marks the entry -99. Skipped entries are marked too. Status 3 on kind 0 makes
				// the string 933 call happen only once.
				if (!hero.hasStatus((byte) 1) && hero.currentHp > 0)
				{
					for (byte i = 0; i < this.purifyKinds.length; ++i)
					{
						if (this.purifyKinds[i] > 0)
						{
							Player unit = this.findModelById(this.purifyKinds[i]);
							if (!unit.hasStatus((byte) 1) && unit.currentHp >= 0)
							{
								this.queueLine(GameScreen.getString(932), 1);
								if (!hero.hasStatus((byte) 3))
								{
									this.queueLine(GameScreen.getString(933), 0);
									hero.addStatus((byte) 3);
								}
								bestUnit = unit;
								this.purifyKinds[i] = -99;
								GameEngine.log("净化角色-000----tm.ID-=" + unit.unitId);
								return;
							}
							this.purifyKinds[i] = -99;
							GameEngine.log("净化角色-ID=" + unit.unitId + "跳过");
						}
					}
				}
			}
			return;
		}
		case 8:
			if (subMode == 0)
			{
				if (roundNumber == 3)
				{
					this.addReinforcement(findModelById((byte) 82), true);
					this.queueLine(GameScreen.getString(780), 82);
					this.queueLine(GameScreen.getString(781), 0);
					this.queueLine(GameScreen.getString(782), 82);
					for (byte i = 55; i <= 60; ++i)
					{
						this.addReinforcement(findModelById(i), true);
					}
					return;
				}
				if (roundNumber == 5)
				{
					for (byte i = 61; i <= 69; ++i)
					{
						this.addReinforcement(this.findModelById(i), true);
					}
					this.addReinforcement(this.findModelById((byte) 83), true);
					this.queueLine(GameScreen.getString(783), 83);
					this.queueLine(GameScreen.getString(784), 82);
					this.queueLine(GameScreen.getString(785), 83);
					return;
				}
				if (roundNumber >= 9 && roundNumber <= 11)
				{
					for (int kind = 107; kind <= 115; ++kind)
					{
						this.addReinforcement(Player.cloneUnit(this.findModelById((byte) kind)), true);
					}
					return;
				}
				break;
			}
			if (roundNumber == 3)
			{
				this.addReinforcement(this.findModelById((byte) 82), true);
				this.queueLine(GameScreen.getString(958), 82);
				this.queueLine(GameScreen.getString(959), 0);
				for (byte i = 55; i <= 60; ++i)
				{
					this.addReinforcement(this.findModelById(i), true);
				}
				return;
			}
			if (roundNumber == 5)
			{
				for (byte i = 61; i <= 69; ++i)
				{
					this.addReinforcement(this.findModelById(i), true);
				}
				return;
			}
			if (roundNumber >= 9 && roundNumber <= 11)
			{
				for (int kind = 107; kind <= 115; ++kind)
				{
					this.addReinforcement(Player.cloneUnit(this.findModelById((byte) kind)), true);
				}
				return;
			}
			break;
		case 9:
			// Only subMode 0 has entries here; any other subMode adds nothing.
			if (subMode == 0)
			{
				if (roundNumber == 3)
				{
					for (byte i = 56; i <= 69; ++i)
					{
						this.addReinforcement(this.findModelById(i), true);
					}
					return;
				}
				if (roundNumber == 5)
				{
					for (byte i = 107; i <= 111; ++i)
					{
						this.addReinforcement(this.findModelById(i), true);
					}
					return;
				}
				if (roundNumber >= 6 && roundNumber <= 8)
				{
					for (int kind = 112; kind <= 114; ++kind)
					{
						this.addReinforcement(Player.cloneUnit(this.findModelById((byte) kind)), true);
					}
					return;
				}
			}
			break;
		default:
			GameEngine.log("---checkEnemyIncrese---无敌军增援事件等");
			break;
		}
	}
	
	private void buildUnitGrid()
	{
		this.cellUnits = null;
		this.cellUnits = new Player[mapCols][mapRows];
		// Units with status 1 are left out. A unit whose actionState is 1 is stored at its target
		// tile, so the grid shows where units are heading. When two units share a cell, the later
		// one in unitList overwrites the earlier.
		for (int count = this.unitList.size(), j = 0; j < count; ++j)
		{
			Player unit;
			if (!(unit = (Player) this.unitList.elementAt(j)).hasStatus((byte) 1))
			{
				byte col;
				byte row;
				if (unit.actionState == 1)
				{
					col = unit.targetX;
					row = unit.targetY;
				}
				else
				{
					col = unit.tileX;
					row = unit.tileY;
				}
				this.cellUnits[col][row] = unit;
			}
		}
	}

    /*
    * Plans the moves of computer-controlled units in a turn-based grid battle and rotates turns
    * between sides. When a side's turn starts, advanceTurn resets per-unit turn state and, for an AI
    * side, sortUnitsByPriority builds the order in which its units act. For each unit, planUnitTurn
    * picks a goal tile from a threat ranking and fills goalGrid from it. It then scans every
    * reachable cell with each usable item and keeps the best cell and target, as scored by
    * moveStrategyValue. moveStrategyValue reads the goalX, goalY and goalGrid fields that
    * planUnitTurn has just set, so it is only meaningful after that setup.
    */
    public FloatingText floatingDialog;
    public FloatingText scrollableTextWidget;
    /**
     * Action chosen for a summon or support move: actionId is the item id and actionParam is the
     * second byte of that inventory entry.
     */
    public byte actionFlag;
    public byte actionParam;
    public Player supportTarget;
    // alliance group of each side; sides with the same value are allies
    public byte[] allianceGroups = {0, 0, 1};
    public byte maxPlayers = 3;
    public byte turnPhase;
    // control type of each side: 0 = AI, 1 = player, 2 = skipped
    public byte[] sideControl = {1, 0, 0};
    public int moveTargetX;
    public int moveTargetY;
    public Player[] opposingUnits;
    // per candidate: x, y, threat, distance, own value
    public int[][] goalCandidates;
    public int bestScore;
    /**
     * Indexed [y][x] and filled by Player.fillReach outward from (goalX, goalY) with a starting
     * value of 10; cells above zero earn the goal bonuses in moveStrategyValue.
     */
    public byte[][] goalGrid;
    /**
     * goalX stays -1 when no goal was chosen, which turns off the goal-progress terms in
     * moveStrategyValue.
     */
    public int goalX;
    public int goalY;
    public byte savedX;
    public byte savedY;
    /**
     * Indexed by roleType; a lower value acts earlier, so roleType 11 (value 1) goes first and
     * roleType 10 (value 20) goes last.
     */
    public static final byte[] unitPriority = {7, 12, 2, 5, 3, 5, 4, 3, 2, 4, 20, 1};
    /**
     * bonusAtk, bonusDef and costs are all indexed by the value terrainAt returns for a cell.
     */
    public static final byte[] bonusAtk;
    public static final byte[] bonusDef;
    public static final byte[] costs;

    /**
     * Plans one unit's turn and leaves the result in moveTargetX/moveTargetY, attackTarget,
     * supportTarget and aiState: 3 means activeUnit is ready to act, 0 means another unit stands
     * on the target cell.
     */
    private void planUnitTurn(Player unit) {
        GameEngine.log("strategyAI() !!!!!!!!!!! id: " + unit.unitId);
        currentUnit = unit;
        redraw = true;
        // The grid is cleared first so that reachable cells left over from the previous unit's
        // plan are not scanned again.
        fillGrid(markMap, 0);
        currentUnit.markMoveArea(markMap);
        fieldLocked = false;
        buildUnitGrid();
        friendlyUnits = getModelsByType(-1, -1, currentSide);
        // The second list holds side 0 when side 2 is acting, and side 2 otherwise.
        opposingUnits = getModelsByType(-1, -1, (byte) (currentSide == 2 ? 0 : 2));
        int rowCount = 0;
        // Rows follow the index order of both lists, so row i maps back to friendlyUnits[i], or to
        // opposingUnits[i - friendlyUnits.length].
        goalCandidates = new int[opposingUnits.length + friendlyUnits.length][5];
        bestScore = 0;
        int nearestEnemy = 10000;
        int nearestAlly = 10000;
        int nearestThreat = 10000;
        goalX = -1;
        goalY = -1;
        fillGrid(goalGrid, 0);

        for (int k = 0; k < friendlyUnits.length + opposingUnits.length; ++k) {
            Player rowUnit = null;
            if (k >= friendlyUnits.length) {
                // Units from the second list are only ranked when the planner has an equipped
                // item, and they start with twice their own call-up score; otherwise rowUnit
                // stays null and the row gets the sentinel.
                if (unit.equippedItem != 0 && (rowUnit = opposingUnits[k - friendlyUnits.length]) != null) {
                    goalCandidates[rowCount][2] += Player.getCallUpScore(rowUnit, rowUnit.tileX, rowUnit.tileY, null) * 2;
                }
            } else {
                rowUnit = friendlyUnits[k];
            }

            if (rowUnit != null) {
                goalCandidates[rowCount][0] = rowUnit.tileX;
                goalCandidates[rowCount][1] = rowUnit.tileY;
                // For units allied with the acting side, the threat is the sum of the call-up
                // scores of the units 1 to 3 cells away that are not in actionState 4.
                if (colorGroup[rowUnit.team] == colorGroup[currentSide]) {
                    Player[] unitsInRange = getModelsInRange(rowUnit, 1, 3, (byte) 0,
                            Player.attackDirection(-1, null, null));
                    for (int j = 0; j < unitsInRange.length; ++j) {
                        if (unitsInRange[j].actionState != 4) {
                            goalCandidates[rowCount][2] += Player.getCallUpScore(unitsInRange[j], unitsInRange[j].tileX,
                                    unitsInRange[j].tileY, rowUnit);
                        }
                    }
                }

                // Only rows with a positive threat get a distance and an own value; the rest are
                // marked -6666 so the selection below can skip them.
                if (goalCandidates[rowCount][2] > 0) {
                    goalCandidates[rowCount][4] += Player.getCallUpScore(rowUnit, rowUnit.tileX, rowUnit.tileY, null);
                    goalCandidates[rowCount][4] += rowUnit.attackCount;
                    if (goalCandidates[rowCount][2] > bestScore) {
                        bestScore = goalCandidates[rowCount][2];
                    }
                    goalCandidates[rowCount][3] = Math.abs(rowUnit.tileX - unit.tileX) + Math.abs(rowUnit.tileY - unit.tileY);
                    // The distance is clamped to 1 because it is the divisor in the weighting
                    // below.
                    if (goalCandidates[rowCount][3] < 1) {
                        goalCandidates[rowCount][3] = 1;
                    }

                    if (goalCandidates[rowCount][3] < nearestThreat) {
                        nearestThreat = goalCandidates[rowCount][3];
                    }

                    if (colorGroup[rowUnit.team] == colorGroup[unit.team]) {
                        if (goalCandidates[rowCount][3] < nearestAlly) {
                            nearestAlly = goalCandidates[rowCount][3];
                        }
                    } else if (goalCandidates[rowCount][3] < nearestEnemy) {
                        nearestEnemy = goalCandidates[rowCount][3];
                    }
                } else {
                    goalCandidates[rowCount][2] = -6666;
                }
            } else {
                goalCandidates[rowCount][2] = -6666;
            }

            ++rowCount;
        }

        // Follow mode: a team-1 unit whose role is not special follows the main player's tile when
        // bit 1 of typeCode is set and the main player lacks status 1.
        if (unit.team == 1 && Player.mainPlayer != null && !Player.isRangedJob(unit.jobGroup)
                && !Player.mainPlayer.hasStatus((byte) 1) && (Player.typeCode & 1) != 0) {
            GameEngine.log("NPC follow！！！！");
            goalX = Player.mainPlayer.tileX;
            goalY = Player.mainPlayer.tileY;
            fillGrid(goalGrid, 0);
            Player.fillReach(goalGrid, goalX, goalY, 10, -1, unit.jobGroup, currentSide, false, unit.jobClass);
        } else {
            int chosenRow = -1;
            int highestScore = -6666;
            int lowestScore = 10000;

            for (int row = 0; row < rowCount; ++row) {
                // Without an equipped item, sentinel rows are still considered; with one, they are
                // skipped.
                if (goalCandidates[row][2] > -6666 || unit.equippedItem == 0) {
                    if (goalCandidates[row][2] > 0) {
                        if (unit.equippedItem == 0) {
                            // Example with threat 60, distance 3 and smallest distance 1: without
                            // an item 60*(3-1)/3 = 40, with an item 60*1/3 = 20, so the nearest
                            // row drops to 0 in the first case and keeps its full score in the
                            // second.
                            goalCandidates[row][2] = goalCandidates[row][2] * (goalCandidates[row][3] - nearestThreat)
                                    / goalCandidates[row][3];
                        } else {
                            goalCandidates[row][2] = goalCandidates[row][2] * nearestThreat / goalCandidates[row][3];
                        }
                    }

                    goalCandidates[row][2] -= goalCandidates[row][4];
                    // With an item the highest adjusted score wins; without one the lowest wins.
                    if (unit.equippedItem != 0) {
                        if (goalCandidates[row][2] > highestScore) {
                            highestScore = goalCandidates[row][2];
                            chosenRow = row;
                        }
                    } else if (goalCandidates[row][2] < lowestScore) {
                        lowestScore = goalCandidates[row][2];
                        chosenRow = row;
                    }
                }
            }

            if (chosenRow != -1) {
                // Adding the planner's own score to the chosen unit's attackCount raises that
                // row's own value (column 4) for units planned later in the same turn, which
                // spreads them across goals; advanceTurn resets attackCount to 0.
                int ownScore = Player.getCallUpScore(unit, unit.tileX, unit.tileY, null);
                if (chosenRow < friendlyUnits.length) {
                    friendlyUnits[chosenRow].attackCount += ownScore;
                } else {
                    opposingUnits[chosenRow - friendlyUnits.length].attackCount += ownScore;
                }

                goalX = goalCandidates[chosenRow][0];
                goalY = goalCandidates[chosenRow][1];
                fillGrid(goalGrid, 0);
                Player.fillReach(goalGrid, goalX, goalY, 10, -1, unit.jobGroup, currentSide, false, unit.jobClass);
            }
        }

        // A start of -10000 lets any scored cell win, so at least the plain move value below
        // always replaces the default position.
        int bestValue = -10000;
        int considerWeaponId = 0;
        int chosenWeapon = -1;
        moveTargetX = unit.tileX;
        moveTargetY = unit.tileY;
        GameEngine.log("222222222222222222222222222");
        // Only the first two inventory entries are tried, in order; a usable shield item stops the
        // search early.
        while (considerWeaponId < unit.inventory.size() && considerWeaponId < 2) {
            byte[] entry = (byte[]) unit.inventory.elementAt(considerWeaponId);
            int weaponIndex = considerWeaponId;
            ++considerWeaponId;
            byte itemId = entry[0];
            // An unusable item is replaced by id 0 rather than skipped, so the cell scan still
            // runs and scores plain moves and attacks with item 0.
            if (Player.getAttackClass(itemId) == 32) {
                if ((unit.skillMask & 32) == 0) {
                    itemId = 0;
                }
            } else if (!unit.hasSkill(Player.getAttackClass(itemId))) {
                itemId = 0;
            } else if (Player.isShieldItem(itemId) && !Player.isThirdTurn()) {
                itemId = 0;
            } else if (itemId == 61 && !Player.isThirdTurn()) {
                itemId = 0;
                GameEngine.log("considerWeaponId====死神======" + itemId);
            } else if (Player.isAreaWeapon(itemId) && !Player.isEvenTurnAllowed(itemId)) {
                itemId = 0;
            }

            if (!Player.isShieldItem(itemId)) {
                for (int row = 0; row < markMap.length; ++row) {
                    int rowLength = markMap[row].length;
                    for (int col = 0; col < rowLength; ++col) {
                        Player other;
                        // A cell qualifies when it is reachable and either empty or the unit's own
                        // tile; with bit 4 of queueIndex set, only the own tile qualifies, which
                        // keeps the unit in place.
                        if (markMap[row][col] > 0 && ((other = getModel(col, row)) == null || other == unit)
                                && ((unit.queueIndex & 4) == 0 || other == unit)) {
                            // In defend mode (bit 4 of typeCode) the attack scoring is skipped, so
                            // only summon, support and plain-move values compete.
                            if (unit.team == 1 && Player.mainPlayer != null && !Player.isRangedJob(unit.jobGroup)
                                    && !Player.mainPlayer.hasStatus((byte) 1) && (Player.typeCode & 4) != 0) {
                                GameEngine.log("NPC Def！！！！");
                            } else if (Player.getAttackClass(itemId) != 32 && !Player.isShieldItem(itemId)) {
                                Player[] targets = unit.collectTargets(col, row, Player.getGoodsProperty((byte) 3, itemId),
                                        Player.getGoodsProperty((byte) 4, itemId), (byte) 0);
                                for (int t = 0; t < targets.length; ++t) {
                                    int value;
                                    if ((value = moveStrategyValue(unit, itemId, col, row, targets[t], null, null))
                                            > bestValue) {
                                        supportTarget = null;
                                        attackTarget = targets[t];
                                        bestValue = value;
                                        // chosenWeapon is only updated by attacks; summons and
                                        // support record actionId and actionParam instead and
                                        // leave the equipped item unchanged.
                                        chosenWeapon = weaponIndex;
                                        moveTargetX = col;
                                        moveTargetY = row;
                                    }
                                }
                            }

                            if (Player.getAttackClass(itemId) == 32) {
                                Player summoned;
                                // A summon is only scored from the unit's current tile, and only
                                // when newCallUpPlayer returns a unit.
                                if (Player.isSpecialItem(itemId) && col == unit.tileX && row == unit.tileY
                                        && (summoned = Player.newCallUpPlayer(unit, false)) != null) {
                                    int value;
                                    if ((value = moveStrategyValue(unit, itemId, col, row, null, null, summoned))
                                            > bestValue) {
                                        attackTarget = null;
                                        supportTarget = summoned;
                                        actionId = itemId;
                                        actionParam = entry[1];
                                        bestValue = value;
                                        moveTargetX = col;
                                        moveTargetY = row;
                                    }
                                }
                                // Item 63 looks for support targets around the cell with mode 2,
                                // while item 64 considers every unit in friendlyUnits.
                                if (itemId == 63) {
                                    candidateUnits = unit.collectTargets(col, row,
                                            Player.getGoodsProperty((byte) 3, itemId), Player.getGoodsProperty((byte) 4, itemId),
                                            (byte) 2);
                                } else if (itemId == 64) {
                                    candidateUnits = friendlyUnits;
                                } else {
                                    candidateUnits = null;
                                }

                                if (candidateUnits != null) {
                                    for (int t = 0; t < candidateUnits.length; ++t) {
                                        int value;
                                        // The unit never supports itself, and for items up to 64
                                        // the target must be missing HP.
                                        if (candidateUnits[t] != unit && (itemId > 64
                                                || candidateUnits[t].currentHp != candidateUnits[t].statHp)
                                                && (value = moveStrategyValue(unit, itemId, col, row, null,
                                                candidateUnits[t], null)) > bestValue) {
                                            attackTarget = null;
                                            supportTarget = candidateUnits[t];
                                            actionId = itemId;
                                            actionParam = entry[1];
                                            bestValue = value;
                                            moveTargetX = col;
                                            moveTargetY = row;
                                        }
                                    }
                                }
                            }

                            int value;
                            // The positional value with no target lets a cell win on terrain and
                            // goal progress alone; it clears both targets when it wins.
                            if ((value = moveStrategyValue(unit, itemId, col, row, null, null, null)) > bestValue) {
                                attackTarget = null;
                                supportTarget = null;
                                bestValue = value;
                                moveTargetX = col;
                                moveTargetY = row;
                            }
                        }
                    }
                }
                continue;
            }

            // a usable shield item ends the search and keeps the unit in place
            supportTarget = null;
            attackTarget = null;
            chosenWeapon = weaponIndex;
            moveTargetX = unit.tileX;
            moveTargetY = unit.tileY;
            break;
        }

        // Units with bit 2 of queueIndex (see markSpecialUnits) stay on their tile when no target
        // was found.
        if ((unit.queueIndex & 2) != 0 && attackTarget == null && supportTarget == null) {
            moveTargetX = unit.tileX;
            moveTargetY = unit.tileY;
        }

        if (chosenWeapon != -1) {
            unit.equipGoods((byte[]) unit.inventory.elementAt(chosenWeapon));
        }

        blockingUnit = null;
        Player occupant;
        // If another unit occupies the chosen cell, it is recorded as blockingUnit and the plan
        // ends with aiState 0 and no active unit.
        if ((occupant = getModel(moveTargetX, moveTargetY)) != null && occupant != unit) {
            GameEngine.log("preActionAI！！！！！！！！！！！！！！！！！！！！！！");
            blockingUnit = occupant;
            aiState = 0;
            return;
        }

        int distanceX = Math.abs(unit.tileX - cursorX);
        int distanceY = Math.abs(unit.tileY - cursorY);
        // The view is moved with setGridPosition only when the unit is within 8 cells of the
        // cursor on both axes; otherwise jumpToCell is used.
        if (distanceX < 8 && distanceY < 8) {
            setGridPosition(unit.tileX, unit.tileY);
        } else {
            jumpToCell(unit.tileX, unit.tileY);
        }

        activeUnit = unit;
        aiState = 3;
    }

    /**
     * Returns a score that adds goal progress, target-specific bonuses and terrain terms; goal
     * progress is counted twice, once in eval and once at half weight in total.
     */
    private int moveStrategyValue(Player sourceUnit, int skillItemId, int moveToX, int moveToY,
            Player attackCandidate,
            Player supportCandidate, Player summonedUnit) {
        int eval = 0;
        if (goalX != -1) {
            if (goalGrid[moveToY][moveToX] > 0) {
                // Example: a goalGrid value of 7 adds 100 + 70 = 170.
                eval += 100 + 100 * goalGrid[moveToY][moveToX] / 10;
            } else {
                int distFromUnit = Math.abs(goalX - sourceUnit.tileX) + Math.abs(goalY - sourceUnit.tileY);
                int distFromCell = Math.abs(goalX - moveToX) + Math.abs(goalY - moveToY);
                if (sourceUnit.statMove > 0) {
                    // Example: the unit is 10 cells from the goal, the cell 6 cells away, and
                    // statMove is 4, so 100*(10-6)/4 = 100; a cell farther from the goal than
                    // the unit gives a negative value.
                    eval += 100 * (distFromUnit - distFromCell) / sourceUnit.statMove;
                }

                if (costs[terrainAt(moveToX, moveToY)] <= 1) {
                    eval += 20;
                }
            }
        }

        if (attackCandidate != null) {
            // For a target in actionState 4, only a side-2 planner gains (its power score + 15);
            // every other side loses 250.
            if (attackCandidate.actionState == 4) {
                int enemySide = 0;
                if (sourceUnit.team == 2) {
                    enemySide = 1;
                }

                if (enemySide != 0) {
                    eval += Player.getPowerScore(sourceUnit) + 15;
                } else {
                    eval -= 250;
                }
            } else {
                if ((sourceUnit.queueIndex & 32) != 0) {
                    // With bit 32 of queueIndex set, targets close to the unit's current tile are
                    // favoured: 3 cells away gives 300*7 = 2100, and 10 or more gives 0.
                    int proximityBonus = 300 * (10 - (Math.abs(sourceUnit.tileX - attackCandidate.tileX)
                            + Math.abs(sourceUnit.tileY - attackCandidate.tileY)));
                    if (proximityBonus < 0) {
                        proximityBonus = 0;
                    }

                    eval += proximityBonus;
                }

                // If the target cannot strike back from this cell, the planner's call-up score
                // counts 5 times; otherwise it counts 4.5 times minus the target's score against
                // the planner.
                if (!attackCandidate.canTarget((byte) skillItemId, sourceUnit, moveToX, moveToY, false)) {
                    eval += Player.getCallUpScore(sourceUnit, moveToX, moveToY, attackCandidate) * 5;
                } else {
                    eval += Player.getCallUpScore(sourceUnit, moveToX, moveToY, attackCandidate) * 9 / 2
                            - Player.getCallUpScore(attackCandidate, moveToX, moveToY, sourceUnit);
                }

                if (sourceUnit.team == 2 && attackCandidate.jobGroup == 12) {
                    eval += 2500;
                }

                if (skillItemId == 8 && Player.getAttackClass(attackCandidate.equippedItem) == 1) {
                    eval += 400;
                }

                if (skillItemId == 61) {
                    eval += 1000;
                }

                if (skillItemId == 36 && Player.getAttackClass(attackCandidate.equippedItem) <= 8) {
                    eval += 400;
                }

                Player[] unitsInArea;
                // For area items, each unit found in the affected range around the target adds
                // 150.
                if (Player.isAreaWeapon((byte) skillItemId)
                        && (unitsInArea = getModelsInRange(attackCandidate, 0,
                        Player.getAreaRadius((byte) skillItemId), (byte) 2,
                        Player.attackDirection(skillItemId, sourceUnit, attackCandidate))) != null) {
                    eval += 150 * unitsInArea.length;
                }
            }
        }

        if (supportCandidate != null) {
            if (supportCandidate.isMonster()) {
                eval += 500;
            }

            // Support value grows with missing HP: a monster missing 10 HP scores 500 + 200 + 150
            // = 850.
            eval += 200 + (supportCandidate.statHp - supportCandidate.currentHp) * 15;
        }

        if (summonedUnit != null) {
            int totalScore = Player.getTotalScore(sourceUnit);
            GameEngine.log("#moveStrategyValue(): CallUP addvalue=" + totalScore);
            eval += totalScore + 600;
        }

        // The attack bonus is weighted 8 times (shift by 3) against the defence bonus.
        int total = eval + (bonusAtk[terrainAt(moveToX, moveToY)] << 3) + bonusDef[terrainAt(moveToX,
                moveToY)];
        // Cells with terrain 6 add the unit's missing HP.
        if (sourceUnit.currentHp < sourceUnit.statHp && terrainAt(moveToX, moveToY) == 6) {
            total += sourceUnit.statHp - sourceUnit.currentHp;
        }

        if (goalGrid[moveToY][moveToX] > 0) {
            int goalValue = goalGrid[moveToY][moveToX];
            // The goal-grid value is capped at 10 - (statMove+1)/2: with statMove 4 the cap is
            // 8, so a value of 9 gives 50 + 100 = 150 and a value of 4 gives 50 + 50 = 100.
            int goalCap = 10 - (sourceUnit.statMove + 1) / 2;
            if (goalValue > goalCap) {
                goalValue = goalCap;
            }

            total += 50 + 100 * goalValue / goalCap;
        } else if (goalX != -1) {
            int distFromUnit = Math.abs(goalX - sourceUnit.tileX) + Math.abs(goalY - sourceUnit.tileY);
            int distFromCell = Math.abs(goalX - moveToX) + Math.abs(goalY - moveToY);
            if (sourceUnit.statMove > 0) {
                total += 50 * (distFromUnit - distFromCell) / sourceUnit.statMove;
            }
        }

        if (sourceUnit.statMove > 0) {
            // Moving farther adds 20 per cell moved, divided by statMove: 5 cells at statMove
            // 4 adds 25.
            total += 20 * (Math.abs(moveToX - sourceUnit.tileX) + Math.abs(moveToY - sourceUnit.tileY))
                    / sourceUnit.statMove;
        }

        return total;
    }

    /**
     * Hands the turn to the next side and prepares its units; it recurses past sides that are
     * skipped or have no units.
     */
    private void advanceTurn() {
        Player.competeSpawned = false;
        // The cursor position is saved on leaving side 0 so that it can be restored when side 0's
        // turn comes back.
        if (currentSide == 0) {
            savedX = (byte) cursorX;
            savedY = (byte) cursorY;
        }

        currentSide = (byte) ((currentSide + 1) % teamCount);
        // Wrapping back to side 0 starts a new round.
        if (currentSide == 0) {
            ++roundNumber;
            ++level;
        }

        if (sideControl[currentSide] == 2) {
            advanceTurn();
            return;
        }

        // Every unit, not just the new side's units, loses its actionState, attackCount and status
        // 7 on each turn change.
        for (int i = unitList.size() - 1; i >= 0; --i) {
            Player unit = (Player) unitList.elementAt(i);
            unit.actionState = 0;
            unit.attackCount = 0;
            unit.removeStatus((byte) 7);
            if (currentSide == 0) {
                unit.removeStatus((byte) 4);
                unit.removeStatus((byte) 6);
                // When a round starts, holders of goods 92 heal 10 to 20 percent of maxHp, capped
                // at maxHp: maxHp 50 with a roll of 15 heals 7.
                if (Player.hasGoods(unit, (byte) 92)) {
                    int healPercent = GameEngine.randomRange(10, 20);
                    unit.currentHp += unit.statHp * healPercent / 100;
                    if (unit.currentHp >= unit.statHp) {
                        unit.currentHp = unit.statHp;
                    }
                }
            }
        }

        if (sideControl[currentSide] == 1) {
            Player hero;
            // A player side's cursor goes to the kind-0 unit unless it has status 1, and otherwise
            // to the last saved position.
            if ((hero = findModelById((byte) 0)) != null && !hero.hasStatus((byte) 1)) {
                savedX = hero.tileX;
                savedY = hero.tileY;
            }

            setGridPosition(savedX, savedY);
        }

        if (sideControl[currentSide] == 0) {
            sortUnitsByPriority();
        }

        // A side with no units passes straight to the next; side 2 first gets a call to
        // checkEnemyReinforce.
        if (countModels(-1, 0, currentSide) <= 0) {
            if (currentSide == 2) {
                checkEnemyReinforce();
            }

            advanceTurn();
        }
    }

    /**
     * Insertion sort into eventList: lower unitPriority of roleType first, and for equal
     * priority the unit missing less HP goes first; units with equal keys keep their input order.
     */
    private void sortUnitsByPriority() {
        Player[] units = getModels(-1, 0, currentSide);
        eventList = new Vector(units.length);

        for (int index = 0; index < units.length; ++index) {
            int pos;
            for (pos = 0; pos < index; ++pos) {
                Player placed = (Player) eventList.elementAt(pos);
                byte placedPriority = unitPriority[placed.jobGroup];
                byte newPriority = unitPriority[units[index].jobGroup];
                // Example: roleType 2 (priority 2) is inserted ahead of roleType 0 (priority 7).
                if (newPriority < placedPriority || newPriority == placedPriority
                        && units[index].statHp - units[index].currentHp < placed.statHp - placed.currentHp) {
                    eventList.insertElementAt(units[index], pos);
                    break;
                }
            }

            // The inner loop only finishes without a break when no earlier unit ranks below the
            // new one, so the unit goes at the end.
            if (pos == index) {
                eventList.addElement(units[index]);
            }
        }

        markSpecialUnits(eventList);
        // Resetting moveSubStep and aiState starts AI planning from the first unit in the new
        // order.
        moveSubStep = 0;
        aiState = 0;
    }

    /**
     * In aiMode 0, during round 5, side-2 units with unitId 68, 69 or 81 are set to queueIndex 2,
     * which keeps them in place when they find no target; status 5 makes this happen only once per
     * unit.
     */
    private void markSpecialUnits(Vector units) {
        int count = units.size();
        for (int index = 0; index < count; ++index) {
            Player unit;
            if (!(unit = (Player) units.elementAt(index)).hasStatus((byte) 5) && this.aiMode == 0
                    && this.roundNumber == 5 && unit.team == 2
                    && (unit.unitId == 68 || unit.unitId == 69 || unit.unitId == 81)) {
                unit.queueIndex = 2;
                unit.addStatus((byte) 5);
            }
        }
    }

    /*
    * Advances a tile-based tactical battle screen, and its world-map stage selection, by one fixed 50
    * ms tick. A long chain of ordered branches runs at most one piece of pending work per tick:
    * queued popups, purification, turn change, fight playback from actionLog, scripted talks,
    * healing, carrying and experience popups. Input or AI runs only when all of these are empty.
    * After that, every tick updates units, slides the camera toward the cursor cell, handles the
    * cancel key and merges new effect sprites. Many fields are step counters that keep an animation's
    * progress between calls.
    */
    public FloatingText targetPanel;
    public FloatingText topLayer;
    public GameImage[] tiles;
    public GameImage focusTile;
    public GameImage[] portraitImages = new GameImage[24];
    public GameSprite extraSprite;
    public Player followUnit;
    public int actionCount;
    public Player healTarget;
    public byte healStep;
    public int pendingTimer;
    public int moveStartY;
    public int queueStep;
    /**
     * Sprites updated every tick and dropped once inactive. Sprites added during a tick go into
     * effects first and are only appended after the mapEffects loop, so a new sprite gets its first
     * update on the next tick.
     */
    public Vector mapEffects = new Vector();
    public Vector effects = new Vector();
    /**
     * Shared fight script. Each entry is a byte[] where [0]==1 swaps attacker and defender, [1]==0
     * marks a hit, [2]==0 asks for a screen shake, [3] seeds cursorFrame and [4] replaces it on a
     * hit. Entries are removed one per finished blow.
     */
    public static Vector actionLog = new Vector();
    /**
     * Number of blows played so far in the current fight. During an earthquake it picks the
     * defender from candidateUnits, and it goes back to 0 when actionLog empties.
     */
    public static byte fightIndex;
    public long lastRepaint = 0L;
    /**
     * Shrinks by 4 per tick while fieldLocked is set and is clamped at 0. For example, 10 becomes
     * 6, then 2, then 0.
     */
    public int insetSize;
    public byte modeReturn;
    /**
     * Units by team and slot, sized teamCount by 127. unitCount[side] gives the number of slots in
     * use and is the modulus when cycling to the next unit that can act.
     */
    public Player[][] unitGrid = new Player[teamCount][127];
    public byte[] unitCount = new byte[teamCount];
    public short level = 1;
    public byte deathCount;
    /**
     * Index of a pending cell label, or -1 when none is pending. It is read right after
     * updateState and reset, so each value produces at most one label.
     */
    public byte lastCellIndex = -1;
    public long bossStartTime;
    public long bossDelay;
    public int animTimer;
    public boolean alertShown;
    public boolean fadeIn;
    public boolean fadeEnabled;
    public int fadeValue;
    public int roundEndStep;
    public boolean blink;
    public boolean paused2;
    public Player attackingUnit;
    public Player strikingUnit;
    public Player struckUnit;
    public byte cursorFrame;
    public boolean cursorDirty;
    public long stepTime;
    public boolean earthquake;
    public boolean earthquakeFlag;
    public boolean flashActive;
    public int flashCounter;
    public boolean hintOn;
    public int hintX;
    public boolean pendingDrop;
    public boolean atTarget;
    /**
     * Stage tile coordinates stored in pairs. The x of a stage is at stageIndex*2 and its y at
     * stageIndex*2+1, and both are multiplied by 24 to get pixels.
     */
    public static byte[] stageCells;
    /**
     * Route order per subMode. Row subMode lists stage ids by position 0..9, and worldRound
     * indexes it to pick the stage shown when the route changes.
     */
    public static final byte[][] routeTable;
    /**
     * Boss-progress counters that are saved with writeRecord after each change, so they outlive
     * one battle. bossDeadTimes goes from 0 up to 3, then stops.
     */
    public static byte bossPhase;
    public static byte bossDeadTimes;
    /**
     * Per-stage visit flag. A value of 1 becomes 2 the first time the player starts walking to
     * that stage, so applyFinalRoundRoles and the stageStep increment run only once per stage.
     */
    public static final byte[] stageVisited;
    public byte chosenStage;
    public byte currentStage;
    public byte moveCount;
    public boolean worldMoving;
    public byte destinationStage;
    public byte nextStage;
    public byte moveSteps;
    public Player walkerUnit;
    public Player roamingUnit;
    public int stageStep;
    public byte worldRound;
    /**
     * Main menu label sets. The full set has eight entries, the mid set drops string 111, and the
     * short set keeps five. The set is chosen when the menu opens, from ConnectState.isAboveLimit
     * (aiMode) and saveRequested.
     */
    public String[] menuLabelsFull = {getString(29), getString(33), getString(111), getString(110), getString(79), getString(4), getString(3), getString(22)};
    public String[] menuLabelsMid = {getString(29), getString(33), getString(110), getString(79), getString(4), getString(3), getString(22)};
    public String[] menuLabelsShort = {getString(29), getString(33), getString(4), getString(3), getString(22)};

    /**
     * One game tick. The order of the branches sets priority: queued popups beat purification,
     * turn change, fight playback, scripted talks, healing and carrying, and input or AI runs only
     * when none of these has work. The shared update at the end runs after any branch that does
     * not return early.
     */
    public final void updateFrame() throws Exception {

        System.currentTimeMillis();
        // Fixed step: every call counts as 50 ms, whatever the real frame time.
        this.clock += 50L;
        // Flips blink every 300 ms of game clock, that is every sixth tick.
        if (this.clock - this.blinkTime >= 300L) {
            this.blink = !this.blink;
            this.blinkTime = this.clock;
        }

        // Runs before the gameState dispatch, so scrolling keeps going even in the special states
        // that return early.
        this.updateScroll();
        if (this.gameState == 34) {
            return;
        }

        if (this.gameState == 12) {
            this.updateFight();
            return;
        }

        if (this.gameState == 8) {
            this.updateTransition();
            return;
        }

        if (this.gameState == 4) {
            this.runStep();
            return;
        }

        if (this.gameState == 17) {
            this.updateSaveProgress();
            return;
        }

        // The pending cell label is handled after updateState, so a lastCellIndex set during this
        // update is shown in the same tick. The text is string 509 plus the index, so index 3
        // reads string 512.
        updateState();
        if (this.lastCellIndex != -1) {
            if (GameEngine.optionToggles[GameEngine.lastLabelIndex]) {
                this.createActorLabel(getStringFormatted(509 + this.lastCellIndex, true), (byte) -1, -1, true, null);
            }

            this.lastCellIndex = -1;
        }

        // 不是当前在显示的界面
        if (engine.screen != this) {
            // Clock, blink and updateState still advance while another screen is shown; only the
            // battle logic below is frozen.
            return;
        }

        // The shake lasts bossDelay ms counted from bossStartTime on the tick clock.
        if (this.shaking && this.clock - this.bossStartTime >= this.bossDelay) {
            this.shaking = false;
        }

        // flashCounter and hintX are plain per-tick countdowns. While hintOn is set, the fight
        // playback below will not finish a blow.
        if (flashActive) {
            --this.flashCounter;
            if (this.flashCounter <= 0) {
                this.flashActive = false;
            }
        }

        if (hintOn) {
            --this.hintX;
            if (this.hintX <= 0) {
                this.hintOn = false;
            }
        }

        // The pause lasts seven ticks: animTimer must pass 6. Modes 10 and 14 then start the
        // round-end sequence with roundEndStep 1, mode 11 starts a new round, and any other mode
        // resolves the pending fight between attackingUnit and defenderUnit.
        if (paused) {
            ++this.animTimer;
            if (this.animTimer > 6) {
                if (this.mode != 10 && this.mode != 14) {
                    if (this.mode == 11) {
                        showTitleScreen();
                    } else {
                        calFight(this.attackingUnit, this.defenderUnit);
                        this.attackTarget = null;
                        this.clearTargets();
                    }
                } else {
                    this.roundEndStep = 1;
                }

                this.paused = false;
            }
        } else {
            // With alertShown, fadeValue climbs to 6 and holds there. With fadeIn instead, it
            // climbs to 7, and fadeIn is then cleared so it stops.
            if (fadeEnabled) {
                if (alertShown) {
                    if (this.fadeValue < 6) {
                        ++this.fadeValue;
                    }
                } else if (this.fadeIn) {
                    ++this.fadeValue;
                    if (this.fadeValue > 6) {
                        this.fadeIn = false;
                    }
                }
            }

            if (fieldLocked) {
                if (this.insetSize > 0) {
                    this.insetSize -= 4;
                    if (this.insetSize < 0) {
                        this.insetSize = 0;
                    }
                }
            }

            // The camera only animates while redraw is true; fight playback clears redraw so the
            // cursor stays still during blows.
            if (this.redraw && this.clock - this.lastRepaint >= 200L) {
                this.cameraSprite.nextFrame();
                this.lastRepaint = this.clock;
            }

            // Only the head event is handled, and each call does at most one step of it. Later
            // events wait until the head is removed and queueStep goes back to 0.
            if (this.actionQueue.size() > 0) {
                FloatingText event = (FloatingText) this.actionQueue.elementAt(0);
                if (event == null) {
                    this.actionQueue.removeElement(event);
                    this.queueStep = 0;
                } else if (event == this.dropWindow) {
                    engine.setScreen(event);
                    this.actionQueue.removeElement(event);
                    this.queueStep = 0;
                } else {
                    // Step 0 points the cursor at the event. Kinds 7 and 33 use their owner's
                    // cell, the others use the event's own cell, and activeUnit is cleared so no
                    // unit stays highlighted while the camera moves.
                    if (this.queueStep == 0) {
                        if (event.layerType != 7 && event.layerType != 33) {
                            this.setGridPosition(event.cellX, event.cellY);
                        } else {
                            this.setGridPosition(event.unit.tileX, event.unit.tileY);
                        }

                        this.activeUnit = null;
                        this.queueStep = 1;
                    } else {
                        boolean finished = false;
                        if (event.layerType != 7 && event.layerType != 33) {
                            // Reinforcements: each sub-effect, or the event itself when there are
                            // none, places its owner on its start tile and walks it toward its
                            // move cell. A unit that does not reach that cell, or whose target
                            // cell holds no unit afterwards, is turned neutral with role 1.
                            if (event.layerType == 32) { // 增援人员走到了坐标点
                                if (this.isAtCell(event.cellX, event.cellY)) {
                                    FloatingText subEffect;
                                    if (this.queueStep == 1) {
                                        if (event.subEffects != null) {
                                            for (int i = 0; i < event.subEffects.size(); ++i) {
                                                subEffect = (FloatingText) event.subEffects.elementAt(i);
                                                if (subEffect != null) {
                                                    if (subEffect.unit == null) {
                                                        // Only reports the missing owner; the next line
                                                        // still dereferences it.
                                                        GameEngine.showError("TYPE_enemyIncrease error: Increase Player==null!!");
                                                    }

                                                    subEffect.unit.setTile(subEffect.tileX, subEffect.tileY);
                                                    subEffect.unit.moveToWithPath(subEffect.moveX, subEffect.moveY, false, true);
                                                    if (subEffect.unit.targetX != subEffect.moveX || subEffect.unit.targetY != subEffect.moveY || getModel(subEffect.moveX, subEffect.moveY) == null) {
                                                        this.changeToNeutralRole(subEffect.unit.unitId, (byte) 1);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (event.unit == null) {
                                                GameEngine.showError("TYPE_enemyIncrease$2 error: Increase Player==null!!");
                                            }

                                            event.unit.setTile(event.tileX, event.tileY);
                                            event.unit.moveToWithPath(event.moveX, event.moveY, false, true);
                                            if (event.unit.targetX != event.moveX || event.unit.targetY != event.moveY || getModel(event.moveX, event.moveY) == null) {
                                                this.changeToNeutralRole(event.unit.unitId, (byte) 1);
                                            }
                                        }

                                        this.queueStep = 2;
                                    } else if (++this.queueStep >= 15) {
                                        finished = true;
                                        if (event.children != null) {
                                            for (int i = 0; i < event.children.size(); ++i) {
                                                ((FloatingText) event.children.elementAt(i)).dispose();
                                            }
                                        }
                                    }
                                }
                            } else if (this.isAtCell(event.cellX, event.cellY)) {
                                finished = true;
                            }
                        } else if (this.isAtCell(event.unit.tileX, event.unit.tileY)) {
                            if (event.layerType == 7) {
                                engine.setScreen(event);
                            } else {
                                event.unit.addStatus((byte) 1);
                            }

                            finished = true;
                        }

                        if (finished) {
                            this.actionQueue.removeElement(event);
                            this.queueStep = 0;
                        }
                    }
                }
            } else if (this.bestUnit != null) {
                this.setGridPosition(this.bestUnit.tileX, this.bestUnit.tileY);
                if (this.isAtCell(this.bestUnit.tileX, this.bestUnit.tileY)) {
                    if (this.healStep == 0) {
                        this.addEffectFull(null, this.bestUnit.x + 12, this.bestUnit.y + 12, 0, 1, 1, 100, (byte) 3);
                        this.healStep = 1;
                        GameEngine.log("净化角色-start----");
                    } else if (this.healStep == 1) {
                        GameEngine.log("净化角色-2222------");
                        this.changeToLightRole(this.bestUnit.unitId, (byte) 2);
                        GameEngine.log("净化角色-33333------");
                        this.healStep = 2;
                    } else if (++this.healStep >= 12) {
                        this.bestUnit = null;
                        this.healStep = 0;
                        GameEngine.log("净化角色-END--");
                    }
                }
            } else if (this.mode == 8) { // 本回合结束
                // advanceTurn has already changed currentSide when the banner is chosen. Side 2
                // gets a recolored string-90 banner and sound 3, side 0 gets string 89 with the
                // turn number and a rank-based sound, and side 1 gets no banner.
                this.advanceTurn();
                if (this.currentSide == 2) {
                    GameEngine.stopSound();
                    FloatingText label;
                    (label = this.createText(null, getString(90), this.viewHeight, 1500)).fillColor = 11157567;
                    label.borderColor = 7476757;
                    GameEngine.playSound(3, 0);
                    engine.setScreen(label);
                } else if (this.currentSide == 0) {
                    GameEngine.stopSound();
                    FloatingText label = this.createText(getString(89), formatString(35, String.valueOf(this.roundNumber)), this.viewHeight, 1500);
                    GameEngine.playSound(this.getMapTrack(), 0);
                    engine.setScreen(label);
                }

                this.mode = 0;
                // Only a side with control flag 1 has its unit selection refreshed; AI sides are
                // driven from the AI branch on later ticks.
                if (this.sideControl[this.currentSide] == 1) {
                    this.onShow();
                }
            } else if (this.mode != 10 && this.mode != 14) {
                if (this.mode != 11) {

                    // Plays one blow of the fight per actionLog entry. actionIndex moves 0 aim
                    // camera, 1 wait for arrival, 2 wait then strike, 3 recover, 4 linger, 5
                    // finish.
                    if (this.mode == 13) {
                        this.redraw = false;
                        // In an earthquake each log entry hits the next unit in candidateUnits,
                        // chosen by fightIndex, instead of a single defender.
                        if (this.earthquake) {
                            if (fightIndex >= this.candidateUnits.length) {
                                GameEngine.showError("EarthQuake error: fightId out of size!!");
                            }
                            this.defenderUnit = this.candidateUnits[fightIndex];
                        }
                        byte[] blow = (byte[]) NetworkClient.actionLog.elementAt(0);
                        boolean isHit = blow[1] == 0;
                        boolean doShake = blow[2] == 0;
                        this.strikingUnit = this.attackingUnit;
                        this.struckUnit = this.defenderUnit;
                        // strikingUnit is the striker and struckUnit the one struck for this entry.
                        // A value of 1 in byte 0 reverses the pair, so the defender strikes back.
                        if (blow[0] == 1) {
                            this.strikingUnit = this.defenderUnit;
                            this.struckUnit = this.attackingUnit;
                        }

                        this.strikingUnit.lastFrameTick = this.clock;
                        this.struckUnit.lastFrameTick = this.clock;
                        byte hitFrame = blow[4];
                        if (this.actionIndex == 0) {
                            this.cursorFrame = blow[3];
                            this.setGridPosition(this.struckUnit.tileX, this.struckUnit.tileY);
                            this.activeUnit = null;
                            ++this.actionIndex;
                        } else {

                            if (this.actionIndex == 1) {
                                if (this.isAtCell(this.struckUnit.tileX, this.struckUnit.tileY)) {
                                    ++this.actionIndex;
                                    this.stepTime = this.clock;
                                }
                            } else if (this.actionIndex == 2) {
                                // Wait before striking: 300 ms, or 600 ms once when earthquakeFlag
                                // is set. The flag is cleared on the strike, so only the first
                                // blow gets the longer wait.
                                long delay = 300L;
                                if (this.earthquakeFlag) {
                                    delay = 600L;
                                }

                                if (this.clock - this.stepTime >= delay) {
                                    this.earthquakeFlag = false;
                                    // Knockback for a miss: 6 px horizontally away from the
                                    // striker and 4 px vertically. The vertical push is -4 (up)
                                    // unless the target is lower on the map, so a target on the
                                    // same row is pushed up.
                                    int pushX = this.struckUnit.tileX > this.strikingUnit.tileX ? 6 : -6;
                                    if (this.struckUnit.tileX == this.strikingUnit.tileX && this.struckUnit.team == 2) {
                                        pushX = this.struckUnit.team == 2 ? 6 : -6;
                                    }

                                    int pushY = -4;
                                    if (this.struckUnit.tileY > this.strikingUnit.tileY) {
                                        pushY = 4;
                                    }

                                    // Outside an earthquake the striker lunges 12 px, half a cell,
                                    // along each axis toward the target. For example, a striker at
                                    // (3,5) and a target at (4,5) give stepX 12 and stepY 0.
                                    if (!this.earthquake) {
                                        this.strikingUnit.resetPose();
                                        int stepX = 0;
                                        int stepY = 0;
                                        if (this.strikingUnit.tileY > this.struckUnit.tileY) {
                                            stepY = -12;
                                        } else if (this.strikingUnit.tileY < this.struckUnit.tileY) {
                                            stepY = 12;
                                        }

                                        if (this.strikingUnit.tileX > this.struckUnit.tileX) {
                                            stepX = -12;
                                        } else if (this.strikingUnit.tileX < this.struckUnit.tileX) {
                                            stepX = 12;
                                        }

                                        this.strikingUnit.setPosition(this.strikingUnit.x + stepX, this.strikingUnit.y + stepY);
                                    }
                                    if (doShake) {
                                        this.startShake(5, false);
                                    }
                                    // On a hit the effect is centered on the target cell:
                                    // x+12 is the cell center, minus half the effect width.
                                    // cursorFrame takes the hit value from byte 4.
                                    if (isHit) {
                                        this.addEffect(this.attackEffect, this.struckUnit.x + 12 - (this.attackEffect.width >> 1), this.struckUnit.y + 12 - (this.attackEffect.height >> 1), 0, 0, 1, 100);
                                        this.struckUnit.stun(3);
                                        this.cursorFrame = hitFrame;
                                    } else {
                                        this.struckUnit.setPosition(this.struckUnit.x + pushX, this.struckUnit.y + pushY);
                                    }

                                    ++this.actionIndex;
                                    this.stepTime = this.clock;
                                }
                            } else if (this.actionIndex == 3) {
                                if (this.clock - this.stepTime >= 150L) {
                                    this.strikingUnit.setTile((int) this.strikingUnit.tileX, (int) this.strikingUnit.tileY);
                                    this.strikingUnit.resetPose();
                                    ++this.actionIndex;
                                    if (this.cursorFrame <= 0) {
                                        if (this.earthquake) {
                                            this.downUnit(this.struckUnit);
                                        } else {
                                            ++this.actionIndex;
                                        }
                                    }

                                    this.stepTime = this.clock;
                                }
                            } else if (this.actionIndex == 4) {
                                if (this.clock - this.stepTime >= 550L) {
                                    ++this.actionIndex;
                                }
                            } else if (!this.hintOn) { // 一次攻击过程结束，走向下个
                                this.struckUnit.setTile((int) this.struckUnit.tileX, (int) this.struckUnit.tileY);
                                NetworkClient.actionLog.removeElementAt(0);
                                this.actionIndex = 0;
                                ++fightIndex;
                                if (NetworkClient.actionLog.size() <= 0) {
                                    fightIndex = 0;
                                    this.finishFight();
                                    this.redraw = true;
                                }
                            }
                        }
                    } else if (this.brokenObstacle != null) {
                        // Counts pendingTimer down once per tick, then sets tile 68 (the broken
                        // obstacle) on that unit's cell and clears the reference.
                        if (--this.pendingTimer <= 0) {
                            this.setFlag((byte) 68, (int) this.brokenObstacle.tileX, (int) this.brokenObstacle.tileY);
                            this.brokenObstacle = null;
                        }
                    } else if (this.targetUnit != null) {
                        if (this.actionQueue.size() > 0) {
                            return;
                        }

                        this.activeUnit = null;
                        this.targetUnit.actionState = 0;
                        if (this.isAtCell(this.targetUnit.tileX, this.targetUnit.tileY)) {
                            if (this.actionCount == 0) {
                                // A unit holding goods 91 triggers none of the scripted talks or
                                // unit swaps below.
                                if (!Player.hasGoods(this.targetUnit, (byte) 91)) {
                                    if (this.aiMode == 0) {
                                        if (this.targetUnit.unitId == 81) {
                                            this.queueLine(getString(593), 81);
                                        }
                                    } else if (this.aiMode == 1) {
                                        if (this.targetUnit.unitId == 81) {
                                            this.queueLine(getString(609), 81);
                                        }
                                    } else if (this.aiMode == 5 && this.subMode == 0) {
                                        if (this.targetUnit.unitId == 82) {
                                            this.queueLine(getString(709), 82);
                                        }
                                    } else if (this.aiMode == 7 && this.subMode == 0) {
                                        if (this.targetUnit.unitId == 82) {
                                            this.queueLine(getString(755), 82);
                                        }
                                    } else if (this.aiMode == 8 && this.subMode == 0) {
                                        if (this.targetUnit.unitId == 80) {
                                            this.queueLine(getString(779), 80);
                                        }
                                    } else if (this.aiMode == 9 && this.subMode == 0) {
                                        if (this.targetUnit.unitId == 80) {
                                            this.queueLine(getString(808), 80);
                                        }

                                        if (this.targetUnit.unitId == 90) {
                                            // Arrival of unit 90 or 91 swaps in the next special
                                            // role, forming the chain 90, 91, 92, and only 92 gets
                                            // the closing talk.
                                            this.replaceWithSpecialRole((byte) 90, (byte) 91);
                                        }

                                        if (this.targetUnit.unitId == 91) {
                                            this.replaceWithSpecialRole((byte) 91, (byte) 92);
                                        }

                                        if (this.targetUnit.unitId == 92) {
                                            this.queueLine(getString(810), 90);
                                            this.queueLine(getString(811), 0);
                                            this.queueLine(getString(812), 90);
                                        }
                                    } else if (this.aiMode == 3 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 83) {
                                            this.queueLine(getString(840), 83);
                                            NetworkClient.bossPhase = 1;
                                            GameEngine.writeRecord("fe3-3", 0, NetworkClient.buildSaveData());
                                        }
                                    } else if (this.aiMode == 5 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 83) {
                                            this.queueLine(getString(894), 83);
                                            // bossPhase moves 0 to 2 and 1 to 3 here, and any
                                            // other value goes back to 0. The new value is saved
                                            // at once.
                                            switch (NetworkClient.bossPhase) {
                                                default:
                                                    NetworkClient.bossPhase = 0;
                                                    break;
                                                case 0:
                                                    NetworkClient.bossPhase = 2;
                                                    break;
                                                case 1:
                                                    NetworkClient.bossPhase = 3;
                                            }

                                            GameEngine.writeRecord("fe3-3", 0, NetworkClient.buildSaveData());
                                        }
                                    } else if (this.aiMode == 7 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 83) {
                                            this.queueLine(getString(934), 83);
                                            // At this stage phases 0 to 2 become 4, phase 3
                                            // becomes 7, and anything else is reset to 0, then
                                            // saved.
                                            switch (NetworkClient.bossPhase) {
                                                default:
                                                    NetworkClient.bossPhase = 0;
                                                    break;
                                                case 0:
                                                case 1:
                                                case 2:
                                                    NetworkClient.bossPhase = 4;
                                                    break;
                                                case 3:
                                                    NetworkClient.bossPhase = 7;
                                            }

                                            GameEngine.writeRecord("fe3-3", 0, NetworkClient.buildSaveData());
                                        }
                                    } else if (this.aiMode == 8 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 80) {
                                            this.queueLine(getString(957), 80);
                                        }

                                        if (this.targetUnit.unitId == 82) {
                                            this.queueLine(getString(961), 82);
                                        }
                                    } else if (this.aiMode == 9 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 80) {
                                            this.queueLine(getString(981), 80);
                                        }

                                        if (this.targetUnit.unitId == 90) {
                                            this.replaceWithSpecialRole((byte) 90, (byte) 91);
                                            GameEngine.log("90----91");
                                        }

                                        if (this.targetUnit.unitId == 91) {
                                            this.replaceWithSpecialRole((byte) 91, (byte) 92);
                                            GameEngine.log("91----92");
                                        }

                                        // From phase 7 onward each arrival of 92 raises
                                        // bossDeadTimes by one, up to 3, and saves it. At 3
                                        // nothing more happens.
                                        if (NetworkClient.bossPhase >= 7 && this.targetUnit.unitId == 92) {
                                            if (NetworkClient.bossDeadTimes == 0) {
                                                NetworkClient.bossDeadTimes = 1;
                                                GameEngine.log("bossDeadTimes=" + NetworkClient.bossDeadTimes);
                                                GameEngine.writeRecord("fe3-3", 0, NetworkClient.buildSaveData());
                                            } else if (NetworkClient.bossDeadTimes == 1) {
                                                NetworkClient.bossDeadTimes = 2;
                                                GameEngine.log("bossDeadTimes=" + NetworkClient.bossDeadTimes);
                                                GameEngine.writeRecord("fe3-3", 0, NetworkClient.buildSaveData());
                                            } else if (NetworkClient.bossDeadTimes == 2) {
                                                NetworkClient.bossDeadTimes = 3;
                                                GameEngine.log("bossDeadTimes=" + NetworkClient.bossDeadTimes);
                                                GameEngine.writeRecord("fe3-3", 0, NetworkClient.buildSaveData());
                                            }
                                        } else if (this.targetUnit.unitId == 92 && NetworkClient.bossDeadTimes == 0 && NetworkClient.bossPhase < 7) {
                                            this.queueLine(getString(983), 92);
                                            this.addReinforcement(this.findModelById((byte) 83), true);
                                            this.queueLine(getString(986), 83);
                                            this.queueLine(getString(987), 0);
                                            this.queueLine(getString(988), 83);
                                            this.queueLine(getString(989), 0);
                                            this.queueLine(getString(990), 83);
                                            this.queueLine(getString(991), 0);
                                            this.queueLine(getString(992), 92);
                                            this.queueLine(getString(993), 92);
                                        }
                                    }
                                }

                                this.actionCount = 1;
                            } else if (this.actionCount == 1) {
                                this.downUnit(this.targetUnit);
                                this.actionCount = 2;
                            } else {
                                ++this.actionCount;
                                if (this.actionCount >= 9) {
                                    if (!Player.hasGoods(this.targetUnit, (byte) 91)) {
                                        if (this.aiMode == 0 && this.targetUnit.unitId == 85) {
                                            // Unit ids 40 through 51, twelve units, are queued so
                                            // the camera visits each of them.
                                            for (byte unitId = 40; unitId <= 51; ++unitId) {
                                                this.addReinforcement(this.findModelById(unitId), true);
                                            }
                                        }
                                    }

                                    if (this.aiMode == 9 && this.subMode == 1 && NetworkClient.bossDeadTimes == 0 && NetworkClient.bossPhase < 7 && this.targetUnit.unitId == 92) {
                                        this.queueLine(getString(994), 83);
                                    }

                                    this.targetUnit = null;
                                    this.actionCount = 0;
                                }
                            }
                        }
                    } else if (this.healTarget != null) {
                        if (this.isAtCell(this.healTarget.tileX, this.healTarget.tileY)) {
                            if (this.healStep == 0) {
                                this.addEffectFull(null, this.healTarget.x + 12, this.healTarget.y + 12, 0, 1, 1, 100, (byte) 3);
                                this.healStep = 1;
                            } else if (this.healStep == 1) {
                                this.healTarget.currentHp += 2;
                                // Only reports a target above maxHp; the heal still continues to
                                // healTargetHp.
                                if (this.healTargetHp > this.healTarget.statHp) {
                                    GameEngine.showError("addHpPlayer error: newHPvalue>addHpPlayer.HP!!");
                                }

                                if (this.healTarget.currentHp >= this.healTargetHp) {
                                    this.healTarget.currentHp = this.healTargetHp;
                                    this.healStep = 2;
                                }
                            } else if (++this.healStep >= 12) {
                                this.healTarget = null;
                                this.healStep = 0;
                            }
                        }
                    } else if (this.bossActive && this.attackActor != null) {
                        if (this.bossStep == 0) {
                            this.attackActor.setTile(this.cursorX, this.cursorY);
                            this.addEffectFull(null, this.attackActor.x + 12, this.attackActor.y + 12, 0, 1, 1, 100, (byte) 1);
                            this.bossStep = 1;
                        } else if (++this.bossStep == 10) {
                            this.bossStep = 0;
                            this.finishAction();
                            this.currentUnit.selectPlayer();
                            this.clearTargets();
                            this.cameraSprite.setFrameSequence(this.cursorFrameSequences[0]);
                            this.caption = null;
                            this.clearWindows();
                            this.redraw = true;
                            this.attackActor = null;
                            this.bossActive = false;
                        }
                    } else if (this.damageLog.size() > 0) {
                        FloatingText expBar = (FloatingText) this.damageLog.elementAt(0);
                        if (expBar.unit == null) {
                            GameEngine.showError("flow() expVector error:_popLayer.messagePlayer==null!!!!");
                        }

                        if (this.expStep == 0) {
                            this.setGridPosition(expBar.unit.tileX, expBar.unit.tileY);
                            this.activeUnit = null;
                            this.expStep = 1;
                        } else if (this.isAtCell(expBar.unit.tileX, expBar.unit.tileY)) {
                            engine.setScreen(expBar);
                            this.damageLog.removeElement(expBar);
                            this.expStep = 0;
                            // A kind 30 popup shown on side 0's turn also marks progress entry 6
                            // as done.
                            if (expBar.layerType == 30 && currentSide == 0) {
                                this.markDone(0, 6);
                            }
                        }
                    } else {
                        if (!this.paused2) {
                            // Mode 2 waits for the moving unit to leave actionState 1 and for
                            // atTarget before calling decPlayer.
                            if (this.mode == 2) {
                                if (this.currentUnit.actionState != 1 && this.atTarget) {
                                    this.decPlayer(this.currentUnit);
                                }
                            } else if (this.sideControl[this.currentSide] == 0) { // AI回合
                                strategyAI();
                            } else if (this.isMyTurn()) {

                                // Outside mode 0 a held key 1024 is turned into key 16, so the
                                // same key confirms instead of opening the main menu.
                                if (this.mode != 0 && engine.hasLeftCommand && engine.consumeKey(1024)) {
                                    engine.pressKey(16);
                                    engine.releaseKey(1024);
                                }

                                // World map: the left and right route keys switch subMode and show
                                // a route label, and direction keys step the chosen stage. Confirm
                                // either opens the stage menu or starts a walk, and keys are
                                // cleared on every walking tick so input cannot pile up.
                                if (this.mode == 20) {
                                    this.walkerUnit.update();
                                    if (this.roamingUnit != null) {
                                        this.roamingUnit.update();
                                        this.spawnRoamingUnit();
                                    }

                                    if (engine.isKeyPressed(524288)) {
                                        this.subMode = 1; // 黑暗路线
                                        GameEngine.log("111==worldStageChoiceId==" + this.chosenStage);
                                        GameEngine.log("路线" + this.subMode);
                                        byte previousStage = this.chosenStage;
                                        this.chosenStage = NetworkClient.routeTable[this.subMode][this.worldRound];
                                        if (previousStage != routeStageIndex(this.chosenStage)) {
                                            this.chosenStage = previousStage;
                                        }

                                        engine.setScreen(this.createText("-=路线=-", this.subMode + ".黑暗路线", GameEngine.screenHeight >> 1, 1000));

                                    } else if (engine.isKeyPressed(262144)) {
                                        this.subMode = 0; // 光明路线
                                        GameEngine.log("000==worldStageChoiceId==" + this.chosenStage);
                                        GameEngine.log("路线" + this.subMode);
                                        byte previousIndex = (byte) routeStageIndex(this.chosenStage);
                                        this.chosenStage = NetworkClient.routeTable[this.subMode][this.worldRound];
                                        if (previousIndex != routeStageIndex(this.chosenStage)) {
                                            this.chosenStage = previousIndex;
                                        }
                                        engine.setScreen(this.createText("-=路线=-", this.subMode + ".光明路线", GameEngine.screenHeight >> 1, 1000));
                                    }
                                    // 地图上的玩家移动
                                    if (this.worldMoving) {
                                        int targetX = NetworkClient.stageCells[routeStageIndex(this.nextStage) << 1] * 24;
                                        int targetY = NetworkClient.stageCells[(routeStageIndex(this.nextStage) << 1) + 1] * 24;
                                        int currentX = NetworkClient.stageCells[routeStageIndex(this.currentStage) << 1] * 24;
                                        int currentY = NetworkClient.stageCells[(routeStageIndex(this.currentStage) << 1) + 1] * 24;
                                        // Plans one hop. destinationStage holds the chosen destination
                                        // and nextStage starts at the current stage, and nextStage
                                        // moves one route position toward destinationStage. For example,
                                        // current at position 2 and destination at 5 sets nextStage
                                        // to route[3].
                                        if (this.moveCount == 0) {
                                            int destinationPos = 0;
                                            int nextPos = 0;

                                            for (int k = 0; k < 10; ++k) {
                                                if (NetworkClient.routeTable[this.subMode][k] == this.destinationStage) {
                                                    destinationPos = k;
                                                }

                                                if (NetworkClient.routeTable[this.subMode][k] == this.nextStage) {
                                                    nextPos = k;
                                                }
                                            }

                                            if (nextPos < destinationPos) {
                                                this.nextStage = NetworkClient.routeTable[this.subMode][nextPos + 1];
                                            } else if (nextPos > destinationPos) {
                                                this.nextStage = NetworkClient.routeTable[this.subMode][nextPos - 1];
                                            }

                                            GameEngine.log("worldTempStandId==" + this.nextStage);
                                            int nextX = NetworkClient.stageCells[routeStageIndex(this.nextStage) << 1] * 24;
                                            int nextY = NetworkClient.stageCells[(routeStageIndex(this.nextStage) << 1) + 1] * 24;
                                            // Hop length in ticks is the larger axis distance
                                            // divided by 6, about 6 px per tick. For example, dx
                                            // 48 and dy 24 give 8 and 4, so moveSteps is 8. It is
                                            // forced to at least 1 because it divides the per-tick
                                            // step below.
                                            int stepsX = Math.abs((nextX - currentX) / 6);
                                            int stepsY = Math.abs((nextY - currentY) / 6);
                                            if (stepsX != 0 && stepsY != 0) {
                                                this.moveSteps = (byte) Math.max(stepsX, stepsY);
                                            } else if (stepsX == 0) {
                                                this.moveSteps = (byte) stepsY;
                                            } else {
                                                this.moveSteps = (byte) stepsX;
                                            }

                                            if (this.moveSteps <= 0) {
                                                this.moveSteps = 1;
                                            }

                                            this.moveCount = 1;
                                        } else {
                                            // Per-tick step, using integer division. When the
                                            // distance is shorter than moveSteps the step would be
                                            // 0, so it is forced to one pixel toward the target.
                                            int stepX = (targetX - currentX) / this.moveSteps;
                                            int stepY = (targetY - currentY) / this.moveSteps;
                                            if (stepY == 0 && targetY != currentY) {
                                                stepY = targetY > currentY ? 1 : -1;
                                            }

                                            if (stepX == 0 && targetX != currentX) {
                                                stepX = targetX > currentX ? 1 : -1;
                                            }

                                            this.walkerUnit.setPosition(this.walkerUnit.x + stepX, this.walkerUnit.y + stepY);
                                            ++this.moveCount;
                                            // moveCount runs from 1 to moveSteps+1, so arrival
                                            // comes after moveSteps moves. The unit snaps to the
                                            // stage tile so rounding errors do not build up.
                                            if (this.moveCount == this.moveSteps + 1) { // 走到了下一关
                                                this.moveCount = 0;
                                                this.currentStage = this.nextStage;
                                                this.walkerUnit.setTile((int) NetworkClient.stageCells[routeStageIndex(this.nextStage) << 1], (int) NetworkClient.stageCells[(routeStageIndex(this.nextStage) << 1) + 1]);
                                                // Meeting roamingUnit on the stage starts encounter 18
                                                // for a ranged job, otherwise 17, and ends the walk
                                                // by setting destinationStage to nextStage.
                                                if (this.roamingUnit != null && this.roamingUnit.tileX == this.walkerUnit.tileX && this.roamingUnit.tileY == this.walkerUnit.tileY) {
                                                    GameEngine.log("---遭遇战-----");
                                                    this.enterRound(Player.isRangedJob(this.roamingUnit.jobGroup) ? 18 : 17);
                                                    this.destinationStage = this.nextStage;
                                                }

                                                if (this.destinationStage == this.nextStage) {
                                                    this.worldMoving = false;
                                                    this.followUnit = null;
                                                }
                                            }
                                        }

                                        engine.clearKeys();
                                    } else if (!engine.isKeyPressed(4) && !engine.isKeyPressed(1)) {
                                        if (!engine.isKeyPressed(8) && !engine.isKeyPressed(2)) {
                                            if (engine.isKeyPressed(16)) {
                                                // Confirm on the current stage opens its menu.
                                                // Otherwise it records the first visit, then walks
                                                // from currentStage toward chosenStage, and the camera
                                                // follows walkerUnit.
                                                if (this.currentStage == this.chosenStage) {
                                                    GameEngine.log("弹出菜单，");
                                                    this.topLayer = this.createMenuLabel(null, this.buildTabNames(false), this.walkerUnit, this);
                                                    GameEngine.log("弹出菜单，2222");
                                                } else {
                                                    if (stageVisited[routeStageIndex(this.chosenStage)] == 1) {
                                                        GameEngine.log("如果是新的关卡，启发事件");
                                                        stageVisited[routeStageIndex(this.chosenStage)] = 2;
                                                        this.applyFinalRoundRoles();
                                                        ++this.stageStep;
                                                    }

                                                    this.destinationStage = this.chosenStage;
                                                    this.nextStage = this.currentStage;
                                                    this.worldMoving = true;
                                                    this.followUnit = this.walkerUnit;
                                                }
                                            }
                                        } else {
                                            // Next or previous stage in the current order, with
                                            // the cursor moved onto that stage's tile; one step
                                            // per key press, however long the key is held.
                                            this.chosenStage = (byte) this.nextRouteSlot(1);
                                            this.setGridPosition(NetworkClient.stageCells[routeStageIndex(this.chosenStage) << 1], NetworkClient.stageCells[(routeStageIndex(this.chosenStage) << 1) + 1]);
                                            GameEngine.log("worldStageChoiceId==" + this.chosenStage);
                                            engine.clearKeys();
                                        }
                                    } else {
                                        this.chosenStage = (byte) this.nextRouteSlot(-1);
                                        this.setGridPosition(NetworkClient.stageCells[routeStageIndex(this.chosenStage) << 1], NetworkClient.stageCells[(routeStageIndex(this.chosenStage) << 1) + 1]);
                                        GameEngine.log("worldStageChoiceId==" + this.chosenStage);
                                        engine.clearKeys();
                                    }
                                } else if (this.mode == 19) {
                                    // Mode 19 ends the selected unit's turn, hands the unit under
                                    // the cursor to updateState's reward check as hoverUnit and
                                    // goes back to browsing.
                                    this.pendingDrop = true;
                                    this.hasTarget = true;
                                    this.currentUnit.selectPlayer();
                                    this.clearTargets();
                                    this.hoverUnit = this.getModel(this.cursorX, this.cursorY);
                                    this.mode = 0;
                                    this.onShow();
                                } else if (this.mode == 22) {
                                    if (engine.isKeyPressed(16)) {
                                        this.handleAttack(this.currentUnit, this.candidateUnits[this.selectedIndex], false);
                                        this.fieldLocked = false;
                                        this.caption = null;
                                        this.clearWindows();
                                    }
                                } else if (this.mode != 6 && this.mode != 7 && this.mode != 9) {
                                    // 光标只在摄像机对齐格子时移动
                                    if (this.cameraSprite.x % 24 == 0 && this.cameraSprite.y % 24 == 0) {
                                        // Pressed or held arrows move one cell per aligned tick,
                                        // clamped at the map edge. moved is set even at the edge,
                                        // so the highlight is refreshed anyway.
                                        if (!engine.isKeyPressed(4) && !engine.isKeyLongPressed(4)) {
                                            if (engine.isKeyPressed(8) || engine.isKeyLongPressed(8)) {
                                                if (this.cursorX < this.mapCols - 1) {
                                                    ++this.cursorX;
                                                }
                                                moved = true;
                                            }
                                        } else {
                                            if (this.cursorX > 0) {
                                                --this.cursorX;
                                            }
                                            moved = true;
                                        }

                                        if (!engine.isKeyPressed(1) && !engine.isKeyLongPressed(1)) {
                                            if (engine.isKeyPressed(2) || engine.isKeyLongPressed(2)) {
                                                if (this.cursorY < this.mapRows - 1) {
                                                    ++this.cursorY;
                                                }
                                                moved = true;
                                            }
                                        } else {
                                            if (this.cursorY > 0) {
                                                --this.cursorY;
                                            }
                                            moved = true;
                                        }

                                        if (moved) {
                                            // In mode 1 activeUnit stays the unit being moved, so
                                            // its range stays shown while the cursor picks a cell.
                                            if (this.mode != 1) {
                                                this.activeUnit = this.getModel(this.cursorX, this.cursorY);
                                            }

                                            this.cursorDirty = true;
                                        }
                                        moved = false;
                                    }

                                    if ((this.mode == 0 || this.mode == 1) && engine.isKeyPressed(524288)) {
                                        Player choice = this.getModel(this.cursorX, this.cursorY);
                                        if (choice != null) {
                                            createPlayerMessageLayer(choice, this);
                                        }
                                        engine.releaseKey(524288);
                                    }

                                    if (this.mode == 21) {
                                        if (engine.isKeyPressed(16)) {
                                            if (this.currentUnit == null) {
                                                GameEngine.showError("BATTLE_CARRY error: playerControl==null!!");
                                            }

                                            // Confirm places the carried unit only if isSelectable
                                            // allows it; otherwise string 84 is shown and the
                                            // carry mode stays active.
                                            if (this.isSelectable()) {
                                                this.bossActive = true;
                                                this.mode = 0;
                                                this.fieldLocked = false;
                                                this.onShow();
                                            } else {
                                                this.createTextButton(getString(84), this, null, 1000, 0);
                                            }

                                            engine.clearKeys();
                                        }
                                    } else if (this.mode == 1) {
                                        if (engine.isKeyPressed(16) && this.currentUnit != null) {
                                            Player occupant = this.getModel(this.cursorX, this.cursorY);
                                            // Confirming a move for a unit its side does not
                                            // control presses cancel, which is handled later in
                                            // this same tick. A player unit moves only to a marked
                                            // cell that is empty or its own cell, and moveStartX and
                                            // moveStartY keep its start cell.
                                            if (this.sideControl[this.currentUnit.team] != 1) {
                                                engine.pressKey(2048);
                                            } else if (this.markMap[this.cursorY][this.cursorX] > 0) {
                                                if (occupant == null || occupant == this.currentUnit) {
                                                    this.moveStartX = this.currentUnit.tileX;
                                                    this.moveStartY = this.currentUnit.tileY;
                                                    this.currentUnit.moveTo(this.cursorX, this.cursorY, true);
                                                    this.followUnit = this.currentUnit;
                                                    this.redraw = false;
                                                    this.fieldLocked = false;
                                                    this.path = null;
                                                    this.caption = null;
                                                    this.clearWindows();
                                                    this.mode = 2;
                                                    this.onShow();
                                                }
                                            }

                                            engine.releaseKey(16);
                                        }
                                    } else if (this.mode == 0) {
                                        // Cycles from the slot after the current unit, modulo
                                        // unitCount, trying each slot once. Units that have acted,
                                        // carry status 1 or belong to another side are skipped.
                                        // For example, with 4 slots and slot 2 it tries 3, 0, 1,
                                        // then 2.
                                        if (engine.isKeyPressed(262144)) { // 切换到下一个可行动的角色
                                            int slot = 0;
                                            if (this.activeUnit != null && this.activeUnit.team == 0) {
                                                slot = this.activeUnit.teamSlot;
                                            }

                                            for (int i = 0; i < this.unitCount[this.currentSide]; ++i) {
                                                Player candidate = this.unitGrid[this.currentSide][(slot + 1) % this.unitCount[this.currentSide]];
                                                if (candidate != null && candidate.actionState == 0 && !candidate.hasStatus((byte) 1) && candidate.team == this.currentSide) {
                                                    this.setGridPosition(candidate.tileX, candidate.tileY);
                                                    this.setOffset(candidate.x + 12, candidate.y + 12);
                                                    break;
                                                }
                                                ++slot;
                                            }
                                        } else if (engine.isKeyPressed(16)) {
                                            this.currentUnit = this.getModel(this.cursorX, this.cursorY);
                                            if (this.currentUnit != null) {
                                                if (this.currentUnit.actionState == 0) {
                                                    this.startAction(this.currentUnit);
                                                }

                                                engine.clearKeys();
                                            } else {
                                                engine.clearKeys();
                                                engine.pressKey(1024);
                                            }
                                        } else if (engine.hasLeftCommand && engine.isKeyPressed(1024)) {
                                            this.currentUnit = null;
                                            this.caption = this.createMessageWin(this, ConnectState.isAboveLimit((int) this.aiMode) ? this.menuLabelsShort : (saveRequested ? this.menuLabelsFull : this.menuLabelsMid), null);
                                            engine.clearKeys();
                                        }
                                    }
                                } else {
                                    // Target picking wraps in both directions. For example, with
                                    // three candidates index 2 plus one becomes 0, and 0 minus one
                                    // becomes 2. The cursor is snapped to the current candidate
                                    // every tick.
                                    if (!engine.isKeyPressed(4) && !engine.isKeyPressed(1)) {
                                        if (engine.isKeyPressed(8) || engine.isKeyPressed(2)) {
                                            ++this.selectedIndex;
                                            if (this.selectedIndex >= this.candidateUnits.length) {
                                                this.selectedIndex = 0;
                                            }
                                            moved = true;
                                        }
                                    } else {
                                        --this.selectedIndex;
                                        if (this.selectedIndex < 0) {
                                            this.selectedIndex = this.candidateUnits.length - 1;
                                        }
                                        moved = true;
                                    }

                                    this.setGridPosition(this.candidateUnits[this.selectedIndex].tileX, this.candidateUnits[this.selectedIndex].tileY);
                                    if (moved) {
                                        this.activeUnit = this.getModel(this.cursorX, this.cursorY);
                                        this.cursorDirty = true;
                                    }

                                    if (engine.isKeyPressed(16)) {
                                        if (this.mode == 7 || this.mode == 9) {
                                            if (this.mode == 7) {
                                                // A true result from applyAction leaves the attack
                                                // flow in charge and skips the reset below;
                                                // otherwise the unit's turn simply ends.
                                                if (this.applyAction(this.candidateUnits[this.selectedIndex])) {
                                                    return;
                                                }

                                                this.currentUnit.selectPlayer();
                                                this.clearTargets();
                                            } else {
                                                // An item exchange needs at least one side to hold
                                                // items; otherwise string 95 is shown and the pick
                                                // stays open.
                                                if (this.currentUnit.inventory.size() <= 0 && this.candidateUnits[this.selectedIndex].inventory.size() <= 0) {
                                                    this.createTextButton(getString(95), this, null, 1000, -1);
                                                    return;
                                                }

                                                this.createExchangeGoods(this.currentUnit, this.candidateUnits[this.selectedIndex], this);
                                                this.setGridPosition(this.currentUnit.tileX, this.currentUnit.tileY);
                                            }

                                            this.mode = 0;
                                            this.onShow();
                                            this.cameraSprite.setFrameSequence(this.cursorFrameSequences[0]);
                                            this.caption = null;
                                            this.clearWindows();
                                        } else if (this.candidateUnits[this.selectedIndex].actionState == 4) {
                                            this.handleAttack(this.currentUnit, this.candidateUnits[this.selectedIndex], false);
                                            this.fieldLocked = false;
                                            this.caption = null;
                                            this.clearWindows();
                                        } else {
                                            // For the equipped item, an area weapon switches to
                                            // mode 22 and marks the cells around the candidate;
                                            // otherwise a dialog window opens.
                                            if (Player.isAreaWeapon(this.currentUnit.equippedItem)) {
                                                this.mode = 22;
                                                engine.clearKeys();
                                                fillGrid(this.markMap, 0);
                                                this.currentUnit.markReachableTiles(this.markMap, this.candidateUnits[this.selectedIndex].tileX, this.candidateUnits[this.selectedIndex].tileY, 0, Player.getAreaRadius(this.currentUnit.equippedItem), Player.attackDirection(this.currentUnit.equippedItem, this.currentUnit, this.candidateUnits[this.selectedIndex]));
                                            } else {
                                                this.moveConfirm = new FloatingText((byte) 12, 15, 15);
                                                this.moveConfirm.setOwner(this);
                                                engine.setScreen(this.moveConfirm);
                                            }
                                        }
                                    }

                                    moved = false;
                                }
                            }
                        }
                    }
                }
            } else if (this.roundEndStep == 0) {
                this.paused = true;
                this.animTimer = 0;
            } else {
                Player unit;
                if (this.roundEndStep == 1) {
                    // Teardown from the end of the list. Team 2 units are removed. Other units are
                    // reset first, team 1 units and ids 10 and up are removed, and lower ids are
                    // retired.
                    for (int k = this.unitList.size() - 1; k >= 0; --k) {
                        unit = (Player) this.unitList.elementAt(k);
                        if (unit.team == 2) {
                            unit.removeFromWorld();
                        } else {
                            Player.resetState(unit);
                            if (unit.team == 1) {
                                unit.removeFromWorld();
                            }

                            if (unit.unitId >= 10) {
                                unit.removeFromWorld();
                            } else {
                                unit.addStatus((byte) 1);
                            }
                        }
                    }

                    this.clearUnitSlot(2);
                    this.clearUnitSlot(1);

                    // Clears player grid slots whose unit id is above 10, so only core units stay
                    // on team 0.
                    for (int k = 0; k < this.unitGrid[0].length; ++k) {
                        if (this.unitGrid[0][k] != null && this.unitGrid[0][k].unitId > 10) {
                            this.unitGrid[0][k] = null;
                        }
                    }

                    Player.updateTeamAverages();

                    // Only rounds with aiMode below 16 move the world map forward and reset
                    // stageStep.
                    if (this.aiMode < 16) {
                        this.stageStep = 0;
                        ++this.worldRound;
                    }

                    this.roundEndStep = 2;
                } else if (this.roundEndStep == 2) {
                    // Mode 14 goes on to the result panel. Other modes load the next round's
                    // players with busy set, after an immediate repaint.
                    if (this.mode == 14) {
                        this.roundEndStep = 3;
                    } else {
                        this.busy = true;
                        engine.repaintNow();
                        this.enterWorldMap(false);
                        this.busy = false;
                    }
                } else if (this.roundEndStep == 3) {
                    if (this.mode == 14) {
                        GameEngine.playSound(5, 0);
                        this.startTransition(4, 3, 3);
                    }

                    this.roundEndStep = 4;
                } else {
                    ++this.roundEndStep;
                    if (this.roundEndStep == 5) {
                        GameEngine.playSound(5, 0);
                    }

                    // Ticks 5 to 14 show a level-up label for unit ids 0 to 9 in turn. Ids with no
                    // unit are skipped.
                    if (this.roundEndStep <= 14) {
                        unit = this.findModelById((byte) (this.roundEndStep - 5));
                        if (unit != null) {
                            int bonus = Player.getExpBonus(unit);
                            FloatingText label;
                            (label = this.createText(unit.unitName, "Lv" + String.valueOf(unit.levelId + 1) + "\n" + getString(73) + "  " + bonus, screenHeight, 2000)).textColor = 16776960;
                            engine.setScreen(label);
                        }
                    } else if (this.roundEndStep == 15) {
                        // The score starts at 9999 and loses 153 per death, floored at 0. For
                        // example, 3 deaths give 9540, and 66 deaths would be negative, so they
                        // give 0.
                        int score = 9999 - this.deathCount * 153;
                        if (score < 0) {
                            score = 0;
                        }

                        FloatingText label = this.createTextWidget((String) null, formatStringArgs(118,
                                new String[]{String.valueOf(Player.money),
                                        String.valueOf(score),
                                        String.valueOf(Player.sumTeamScore()),
                                        String.valueOf(this.level)}),
                                screenHeight, screenHeight, 3000, 12, 15);
                        engine.setScreen(label);
                    } else if (this.roundEndStep == 16) {
                        FloatingText label;
                        (label = this.createText(getString(74), this.getRankLevel(), screenHeight, 3000)).textColor = 16776960;
                        engine.setScreen(label);
                    } else if (this.roundEndStep == 17) {
                        FloatingText label = this.createText(null, getString(GameScreen.strings.length - 1), screenHeight, 2000);
                        engine.setScreen(label);
                    } else if (this.roundEndStep != 18) {
                        if (this.roundEndStep == 19) {
                            this.showTitleScreen();
                        } else {
                            GameEngine.stopSound();
                            this.mode = 10;
                            this.roundEndStep = 2;
                        }
                    }
                }
            }

            int index = 0;
            // On the world map only walkerUnit and roamingUnit are updated, in the mode 20 branch, so
            // the field units stay still.
            if (this.mode != 20) {
                int unitTotal = this.unitList.size();
                for (; index < unitTotal; ++index) {
                    ((Player) this.unitList.elementAt(index)).update();
                }
            }

            // The camera moves 12 px per axis per tick toward the cursor cell. For example,
            // cursorX 5 is 120 px, so a camera at 96 takes two ticks, 108 and then 120.
            int targetPixelX = this.cursorX * 24;
            int targetPixelY = this.cursorY * 24;
            int cameraX = this.cameraSprite.x;
            int cameraY = this.cameraSprite.y;
            // 摄像机移动
            if (targetPixelX > cameraX) {
                cameraX += 12;
            } else if (targetPixelX < cameraX) {
                cameraX -= 12;
            }

            if (targetPixelY > cameraY) {
                cameraY += 12;
            } else if (targetPixelY < cameraY) {
                cameraY -= 12;
            }

            this.cameraSprite.setPosition(cameraX, cameraY);
            this.centerOnUnit();
            // Cancel undoes the current mode. Mode 1 drops the move marks, 22 goes back to picking
            // targets in mode 6, and 6, 7 and 9 return to modeReturn and reshow the menu. Mode 21
            // goes back to 7 and releases attackActor.
            if (engine.hasRightCommand && engine.consumeKey(2048)) {
                if (this.mode == 1) {
                    this.mode = 0;
                    fillGrid(this.markMap, 0);
                    this.path = null;
                    this.cameraSprite.setFrameSequence(this.cursorFrameSequences[0]);
                    if (this.currentUnit.team == 0) {
                        this.setGridPosition(this.currentUnit.tileX, this.currentUnit.tileY);
                    } else {
                        this.activeUnit = null;
                    }

                    this.currentUnit = null;
                    this.fieldLocked = false;
                } else if (this.mode == 22) {
                    this.mode = 6;
                    fillGrid(this.markMap, 0);
                    // Marks are rebuilt from the unit's own cell with no item, so mode 6 shows the
                    // unit's plain range again.
                    this.currentUnit.markReachableTiles(this.markMap,
                            this.currentUnit.tileX, this.currentUnit.tileY,
                            -1, -1,
                            Player.attackDirection(-1, null, null));
                } else if (this.mode == 6 || this.mode == 7 || this.mode == 9) {
                    this.mode = this.modeReturn;
                    fillGrid(this.markMap, 0);
                    this.cameraSprite.setFrameSequence(this.cursorFrameSequences[0]);
                    this.setGridPosition(this.currentUnit.tileX, this.currentUnit.tileY);
                    if (this.goodsPanel != null && this.goodsListWin != null) {
                        engine.setScreen(this.goodsPanel);
                    } else {
                        engine.setScreen(this.caption);
                    }

                    this.fieldLocked = false;
                } else if (this.mode == 21) {
                    this.mode = 7;
                    this.setGridPosition(this.attackActor.tileX, this.attackActor.tileY);
                    this.attackActor = null;
                    this.redraw = true;
                }

                engine.releaseKey(2048);
                this.onShow();
            }

            // Walked from the end so that removing an inactive sprite does not skip the next one.
            for (int k = this.mapEffects.size() - 1; k >= 0; --k) {
                GameSprite sprite;
                (sprite = (GameSprite) this.mapEffects.elementAt(k)).update();
                if (!sprite.active) {
                    this.mapEffects.removeElement(sprite);
                }
            }

            // Sprites created during this tick join mapEffects only now, after the update pass.
            int pendingTotal = this.effects.size();

            for (int k = 0; k < pendingTotal; ++k) {
                this.mapEffects.addElement(this.effects.elementAt(k));
            }

            this.effects.removeAllElements();
            System.currentTimeMillis();
        }
    }

    /*
    * Runs the battle map side of a turn-based tactics game. It marks movement and attack ranges on a
    * grid, lets the player or AI pick targets, resolves each attack with random hit and critical
    * rolls, and afterwards hands out gold, dropped items and experience. Control enters through
    * startAction, decPlayer and startTargeting, which set mode and fill markMap. handleAttack then
    * sends the action down one of three paths: an area attack, a fight resolved at once, or a pause.
    * calFight builds the two FightControl animations, and updateFight advances them each tick until
    * finishFight settles the outcome. attackingUnit and defenderUnit hold the fighting pair from
    * handleAttack until finishFight clears them, and the static actionLog collects one record per
    * attack.
    */
    public FloatingText confirmWindow2;
    public GameSprite markerSprite;
    public GameSprite rightSprite;
    public Player pendingUnit;
    public int offsetX;
    public int offsetY;
    public long waitStartTime;
    public boolean introPending;
    public static FightControl attackerFight;
    public static FightControl defenderFight;
    public boolean fightOver;
    public boolean autoFight = false;
    public boolean magicFlag;
    public int blinkFrame;
    public int scrollMinStep = 1;
    public int scrollMaxStep = 12;
    public String[] menuItems = {getString(23), getString(81), getString(76), getString(24), getString(41), getString(25), getString(31), getString(26), getString(27)};
    public byte autoSaveFlag = 0;

    /**
     * Returns control to the menu panel with option 0 enabled and option 1 disabled, restores the
     * scroll limit and the Player step speed to their defaults, and restarts the level music.
     */
    private void resetBattle() {
        dialogPanel = null;
        aiEnabled = true;
        scrollMaxStep = 12;
        Player.walkStep = Player.moveSpeedDefault;
        menuPanel.setFocus((byte) 0, true);
        menuPanel.setFocus((byte) 1, false);
        engine.setScreen(menuPanel);
        redraw = true;
        aiEnabled = true;
        GameEngine.playSound(getMapTrack(), 0);
    }

    /**
     * Enters mode 1 (movement). It locks the field and shows only this player's reachable tiles on
     * a freshly cleared markMap.
     */
    private void startAction(Player player) {
        mode = 1;
        onShow();
        moved = true;
        fillGrid(markMap, 0);
        player.markMoveArea(markMap);
        fieldLocked = true;
        cameraSprite.setFrameSequence(cursorFrameSequences[2]);
    }

    /**
     * Called once a unit has finished moving. It drops the pending unit and the move marks, then
     * decides who acts next from sideControl[currentSide]: a menu of the unit's actions for a
     * player-driven side, or aiState 4 with mode 0 for an AI side.
     */
    private void decPlayer(Player player) {
        if (player == null) {
            // Only reports the error and does not return, so player is still used further down.
            GameEngine.showError("decPlayer() error: player==null!!");
        }
        pendingUnit = null;
        fillGrid(markMap, 0);
        fieldLocked = false;
        if (sideControl[currentSide] == 1) {
            scrollMinStep = 1;
            redraw = true;
            cameraSprite.setFrameSequence(cursorFrameSequences[0]);
            mode = 3;
            rightPanel = createMenuLabel(getUnitActions(player), menuItems, player, this);
            onShow();
        } else {
            if (sideControl[currentSide] == 0) {
                aiState = 4;
                mode = 0;
            }
        }
    }

    /**
     * Switches into a targeting mode and remembers the previous mode in modeReturn. Target types 2
     * and 3 gather candidates within minRange..maxRange through getModelsInRange. Other types use
     * the unit's own findTargetsInRange from its current tile.
     */
    private void startTargeting(byte targetType, int minRange, int maxRange, byte newMode) {
        fillGrid(markMap, 0);
        modeReturn = this.mode;
        this.mode = newMode;
        moved = true;
        if (targetType == 2 || targetType == 3) {
            candidateUnits = getModelsInRange(currentUnit, minRange, maxRange, targetType, Player.attackDirection(-1, null, null));
        } else {
            candidateUnits = currentUnit.findTargetsInRange(currentUnit.tileX, currentUnit.tileY, targetType);
        }
        if (candidateUnits == null) {
            GameEngine.showError("popLayerHandle() error: text.equals(GameScreen.getString(TEXT_ATTACK)) targetList==null!!!!!!!!!");
        }
        selectedIndex = 0;
        fieldLocked = true;
        if (targetType == 2 || targetType == 3) {
            // A maxRange of 100 still builds the target list, but draws no range marks on the
            // grid.
            if (maxRange != 100) {
                currentUnit.markReachableTiles(markMap, currentUnit.tileX, currentUnit.tileY, minRange, maxRange, Player.attackDirection(-1, null, null));
            }
        } else {
            currentUnit.markReachableTiles(markMap, currentUnit.tileX, currentUnit.tileY, -1, -1, Player.attackDirection(-1, null, null));
        }
        cameraSprite.setFrameSequence(cursorFrameSequences[1]);
        // The cursor starts on the first candidate, so candidateUnits must hold at least one unit
        // at this point.
        setGridPosition(candidateUnits[selectedIndex].tileX, candidateUnits[selectedIndex].tileY);
        engine.setScreen(this);
    }

    private void clearTargets() {
        selectedIndex = 0;
        currentUnit = null;
        // An empty array rather than null, so code that later reads the length of candidateUnits
        // keeps working.
        candidateUnits = new Player[0];
        fillGrid(markMap, 0);
        fieldLocked = false;
    }

    private void resetTurn() {
        mode = 8;
        onShow();
    }

    /**
     * Chooses how an attack from attacker on target is carried out, and always leaves the pair in
     * attackingUnit and defenderUnit for finishFight, except in the first branch.
     */
    private void handleAttack(Player attacker, Player target, boolean skipFight) {
        // A target in actionState 4 gets only an effect centred on its tile, and the action ends
        // at once. For example, with an effect 40 pixels wide, x = x + 12 - 20 = x - 8.
        if (target.actionState == 4) {
            brokenObstacle = target;
            addEffect(attackEffect, brokenObstacle.x + 12 - (attackEffect.width >> 1), brokenObstacle.y + 12 - (attackEffect.height >> 1), 0, 0, 1, 100);
            pendingTimer = 4;
            currentUnit.selectPlayer();
            mode = 0;
            onShow();
            clearTargets();
            cameraSprite.setFrameSequence(cursorFrameSequences[0]);
            // For side 0, aiStepTime is recorded and aiState set to 6 before returning. Any other
            // side simply returns.
            if (currentSide == 0) {
                aiStepTime = clock;
                aiState = 6;
                return;
            }
            return;
        }
        // Weapons for which isAreaWeapon is true hit an area around the target, with radius 0
        // up to getAreaRadius, instead of the target alone.
        if (Player.isAreaWeapon(attacker.equippedItem)) {
            candidateUnits = getModelsInRange(target, 0, Player.getAreaRadius(attacker.equippedItem), (byte) 2, Player.attackDirection(attacker.equippedItem, attacker, target));
            doEarthQuakeMagic(currentUnit, false);
            attackingUnit = attacker;
            defenderUnit = target;
            return;
        }
        // With sound flag 0 off and no skipFight, the rounds are resolved straight away in mode
        // 13. Otherwise the screen pauses, animTimer is reset and the sound stops.
        if (!GameEngine.optionToggles[0] && !skipFight) {
            mode = 13;
            onShow();
            actionIndex = 0;
            runFightRounds(attacker, target);
            activeUnit = null;
            cameraSprite.setFrameSequence(cursorFrameSequences[0]);
        } else {
            paused = true;
            animTimer = 0;
            GameEngine.stopSound();
        }
        attackingUnit = attacker;
        defenderUnit = target;
    }

    /**
     * Tidies a unit's inventory after a fight. It walks backwards so that removing an entry never
     * shifts an entry not yet visited. An entry with id 101 and a count of 0 or less is removed,
     * and the loop stops there. Other ids from 70 on are kept. Lower ids with a count of 0 or less
     * are removed. For example, with [(5,0),(101,0),(80,0)], id 80 is skipped, id 101 is removed,
     * and the loop breaks before (5,0) is reached.
     */
    private static void finishUnitActions(Player unit) {
        if (unit.inventory.size() <= 0) {
            return;
        }
        for (int i = unit.inventory.size() - 1; i >= 0; i--) {
            byte[] entry;
            if ((entry = (byte[]) unit.inventory.elementAt(i))[0] != 101) {
                // entries from id 70 on are never removed here
                if (entry[0] >= 70) {
                    continue;
                }
            } else if (entry[1] <= 0) {
                unit.removeGoods(entry, false, unit.team == 0);
                break;
            }
            if (entry[1] <= 0) {
                unit.removeGoods(entry, false, unit.team == 0);
            }
        }
        // Re-equips after the removals, since the equipped item may have been one of them.
        // Statuses 4 and 6 last only for one fight.
        unit.equipFirstAvailable();
        unit.removeStatus((byte) 4);
        unit.removeStatus((byte) 6);
    }

    /**
     * Settles a finished fight. Both inventories are tidied first, then rewards are handed out
     * along one of three paths: autoFight (a duel between competeOpponent and
     * lastCompetePlayer), earthquake (an area attack), or a normal fight. Finally the map returns
     * to mode 0 and all fight references are cleared.
     */
    private void finishFight() {
        finishUnitActions(attackingUnit);
        finishUnitActions(defenderUnit);
        clearTargets();
        if (autoFight) {
            int won;
            // competeOpponent wins the duel while currentHp is above 0. The bonus gold is added with a cap of
            // 999999; for example, 999000 plus 2000 stays at 999999.
            if ((won = Player.competeOpponent.currentHp <= 0 ? 0 : 1) != 0) {
                Player.money += Player.competeScore;
                if (Player.money >= 999999) {
                    Player.money = 999999;
                }
                addDialog(getString(87), String.valueOf(Player.competeScore), Player.competeOpponent, null, 0xFFFF00, -1);
                if (Player.lastCompetePlayer.secondaryItem != 0) {
                    byte[] entry;
                    (entry = new byte[2])[0] = Player.lastCompetePlayer.secondaryItem;
                    entry[1] = (byte) Player.getGoodsProperty((byte) 6, entry[0]);
                    if (gainGoods(Player.competeOpponent, entry)) {
                        autoSaveFlag++;
                    }
                }
                applyExpGain(Player.competeOpponent, Player.lastCompetePlayer, true, true, false);
            } else {
                // A lost duel leaves competeOpponent at 1 hp instead of dead.
                Player.competeOpponent.currentHp = 1;
                addDialog(null, getString(88), Player.competeOpponent, null, 0xFFFF00, -1);
            }
            Player.resetCompete();
            autoFight = false;
        } else if (earthquake) {
            if (attackingUnit.team != 2) {
                applyExpGain(attackingUnit, defenderUnit, magicFlag, true, false);
            }
        } else {
            targetUnit = null;
            if (attackingUnit.currentHp <= 0) {
                targetUnit = attackingUnit;
            }
            // The defender is checked last, so if both units died, targetUnit ends up as the
            // defender.
            if (defenderUnit.currentHp <= 0) {
                targetUnit = defenderUnit;
            }
            if (targetUnit != null) {
                setGridPosition(targetUnit.tileX, targetUnit.tileY);
                activeUnit = null;
                if (targetUnit.team == 2) {
                    Player receiver;
                    // A dead team-2 unit drops its secondaryItem to the other fighter. A team-1
                    // fighter hands the drop to the leader when the fighter's job is not ranged
                    // and the leader lacks status 1; otherwise nobody receives it and
                    // secondaryItem is kept.
                    if ((receiver = (targetUnit == attackingUnit) ? defenderUnit : attackingUnit).team == 1) {
                        if (Player.mainPlayer != null && !Player.isRangedJob(receiver.jobGroup) && !Player.mainPlayer.hasStatus((byte) 1)) {
                            receiver = Player.mainPlayer;
                        } else {
                            receiver = null;
                        }
                    }
                    if (receiver != null && targetUnit.secondaryItem > 0) {
                        for (int i = 0; i < targetUnit.inventory.size(); i++) {
                            byte[] entry = (byte[]) targetUnit.inventory.elementAt(i);
                            if (targetUnit.secondaryItem == entry[0]) {
                                gainGoods(receiver, entry);
                                break;
                            }
                        }
                        targetUnit.secondaryItem = 0;
                    }
                }
            }
            // No experience is given when the unit that died is not on team 2, or when both
            // fighters are on team 2.
            int gainExp = 1;
            if (targetUnit != null && targetUnit.team != 2) {
                gainExp = 0;
            }
            if (attackingUnit.team == 2 && defenderUnit.team == 2) {
                gainExp = 0;
            }
            boolean enemyKilled = targetUnit != null && targetUnit.team == 2;
            if (gainExp != 0) {
                Player first = attackingUnit;
                Player second = defenderUnit;
                // On side 2 the pair is swapped, so that first is the unit on the acting side's
                // opponent order as the experience rules expect.
                if (currentSide == 2) {
                    first = defenderUnit;
                    second = attackingUnit;
                }
                // Experience earned by team-1 units, and by team-0 units with ids 10 to 19, goes to
                // the leader instead of the unit, and is lost while Player.mainPlayer is not set.
                if (first.team == 1 || (first.team == 0 && first.unitId >= 10 && first.unitId < 20)) {
                    if (!Player.isRangedJob(first.jobGroup) && Player.mainPlayer != null && !Player.mainPlayer.hasStatus((byte) 1)) {
                        applyExpGain(Player.mainPlayer, second, enemyKilled, Player.hitLanded, true);
                    }
                } else {
                    applyExpGain(first, second, enemyKilled, Player.hitLanded, false);
                }
            }
        }
        // An AI-driven side resumes at aiState 6 with the time of the fight's end recorded.
        if (sideControl[currentSide] == 0) {
            aiStepTime = clock;
            aiState = 6;
        }
        cameraSprite.setFrameSequence(cursorFrameSequences[0]);
        mode = 0;
        onShow();
        attackingUnit.selectPlayer();
        defenderUnit = null;
        attackingUnit = null;
        strikingUnit = null;
        struckUnit = null;
        earthquake = false;
        magicFlag = false;
        Player.hitLanded = false;
    }

    /**
     * Adds experience to attacker. The gain comes from calcExpGain and is added to levelExp,
     * which wraps at 100 and counts as one level-up. For example, 85 plus 30 gives 115: a
     * level-up, with levelExp stored as 15. Units with a ranged job, and units at level 39, gain
     * nothing.
     */
    private void applyExpGain(Player attacker, Player defender, boolean killed, boolean hit, boolean byLeader) {
        if (Player.isRangedJob(attacker.jobGroup)) {
            return;
        }
        if (attacker.levelId == 39) {
            return;
        }
        int levelUp = 0;
        int gained = attacker.calcExpGain(defender, killed, hit, byLeader);
        if (attacker.levelExp + gained >= 100) {
            levelUp = 1;
        }
        // The label is built from the old value and the gain before levelExp is overwritten
        // below.
        damageLog.addElement(createBar(attacker.levelExp, gained, attacker));
        attacker.levelExp = (byte) ((attacker.levelExp + gained) % 100);
        if (levelUp != 0) {
            addPlayerRow(attacker, false);
            if (Player.isLevelEnough(attacker, true)) {
                int jobIndex;
                // On a level-up that meets isLevelEnough, the unit changes job using the inventory
                // entry at findGoodsIndex. An index of -1 skips the change.
                if ((jobIndex = Player.findGoodsIndex(attacker)) == -1 || jobIndex >= attacker.inventory.size()) {
                    GameEngine.showError("endFight(): change job error: id out of size!");
                }
                if (jobIndex != -1) {
                    Player.applyGoods(attacker, (byte[]) attacker.inventory.elementAt(jobIndex));
                }
            }
        }
    }

    /**
     * Sets up the animated fight. The two FightControls are linked both ways: the defender gets
     * the attacker as its opponent in its constructor, and the attacker's opponent is set
     * afterwards, before either computes its hit distance. The defender's labels reflect whether
     * it can strike back. runFightRounds then fills actionLog with every result before gameState
     * 12 shows the animation, and updateFight plays it back.
     */
    private void calFight(Player attacker, Player defender) throws Exception {
        try {
            System.gc();
            introPending = true;
            animTimer = 0;
            fightOver = false;
            attackingUnit = attacker;
            defenderUnit = defender;
            boolean special = attackingUnit.jobGroup == 11 || defenderUnit.jobGroup == 11;
            attackerFight = new FightControl(this, attacker, null, special);
            defenderFight = new FightControl(this, defender, attackerFight, special);
            attackerFight.opponent = defenderFight;
            attackerFight.initHitDistance();
            GameEngine.log("tttt");
            defenderFight.initHitDistance();
            GameEngine.log("qqqqqqq");
            attackerFight.labels = computeAttackValues(attacker, defender, true);
            GameEngine.log("cccccccccc");
            boolean canCounter = defender.canTarget(defender.equippedItem, attacker, attacker.tileX, attacker.tileY, autoFight);
            GameEngine.log("yyyyyyyyy");
            defenderFight.labels = computeAttackValues(defender, attacker, canCounter);
            GameEngine.log("eeeeeeeeeeee");
            runFightRounds(attacker, defender);
            GameEngine.playSound(4, 0);
            gameState = 12;
            onShow();
        } catch (Exception ex) {
            GameEngine.logError("calFight()  error: ", ex);
        }
    }

    /**
     * Shows a pre-fight line for the team-2 side of the pair (a if a is on team 2, otherwise b).
     * Status 3 is added at the end and checked at the start, so each unit speaks at most once. The
     * line is chosen by aiMode, subMode and the unit's id. The checks for aiMode 0 and 1 ignore
     * subMode.
     */
    private void showBossTalk(Player a, Player b) {
        Player talker;
        if ((talker = (a.team == 2) ? a : b).hasStatus((byte) 3)) {
            return;
        }
        GameEngine.log("--bossTalk--");
        GameEngine.log(new StringBuffer().append("round=").append(aiMode).toString());
        GameEngine.log(new StringBuffer().append("worldRound=").append(worldRound).toString());
        if (aiMode == 0) {
            if (talker.unitId == 81) {
                queueLine(getString(592), 81);
            }
        } else if (aiMode == 1) {
            if (talker.unitId == 81) {
                queueLine(getString(608), 81);
            }
        }
        if (aiMode == 3 && subMode == 0) {
            if (talker.unitId == 9) {
                queueLine(getString(650), 0);
            }
            if (talker.unitId == 2) {
                queueLine(getString(650), 0);
            }
        }
        if (aiMode == 4 && subMode == 0) {
            if (talker.unitId == 6) {
                queueLine(getString(678), 6);
            }
            if (talker.unitId == 1) {
                queueLine(getString(679), 1);
            }
        }
        if (aiMode == 5 && subMode == 0) {
            if (talker.unitId == 82) {
                queueLine(getString(708), 82);
            }
        }
        if (aiMode == 7 && subMode == 0) {
            if (talker.unitId == 82) {
                queueLine(getString(754), 82);
            }
        }
        if (aiMode == 8 && subMode == 0) {
            if (talker.unitId == 80) {
                queueLine(getString(778), 80);
            }
        }
        if (aiMode == 9 && subMode == 0) {
            if (talker.unitId == 80) {
                queueLine(getString(807), 80);
            }
            if (talker.unitId == 90) {
                queueLine(getString(809), 90);
            }
        }
        if (aiMode == 4 && subMode == 1) {
            if (talker.unitId == 7) {
                queueLine(getString(864), 7);
            }
            if (talker.unitId == 4) {
                queueLine(getString(865), 4);
            }
        }
        if (aiMode == 5 && subMode == 1) {
            if (talker.unitId == 83) {
                queueLine(getString(893), 83);
            }
        }
        if (aiMode == 8 && subMode == 1) {
            if (talker.unitId == 82) {
                queueLine(getString(960), 82);
            }
            if (talker.unitId == 80) {
                queueLine(getString(956), 80);
            }
        }
        if (aiMode == 9 && subMode == 1) {
            if (talker.unitId == 90) {
                queueLine(getString(982), 90);
            }
            if (talker.unitId == 80) {
                queueLine(getString(980), 80);
            }
        }
        talker.addStatus((byte) 3);
    }

    /**
     * Resolves a whole exchange and stops the moment either unit's currentHp drops to 0 or below. A
     * ranged weapon strikes twice per turn. The order is: a strikes, b counters if it can reach a,
     * then a follow-up by whichever side isMuchStronger favours, with a checked first. For
     * example, with a ranged and much stronger, b melee and able to counter, the order is a, a, b,
     * a, a.
     */
    private void runFightRounds(Player a, Player b) {
        showBossTalk(a, b);
        int attacks1 = a.isRangedWeapon() ? 2 : 1;
        int attacks2 = b.isRangedWeapon() ? 2 : 1;
        boolean counterAttack = b.canTarget(b.equippedItem, a, a.tileX, a.tileY, autoFight);
        do {
            for (int k = 0; k < attacks1; k++) {
                attackWithUnit(a, b, false);
                if (b.currentHp <= 0) {
                    return;
                }
            }
            if (counterAttack) {
                for (int k = 0; k < attacks2; k++) {
                    attackWithUnit(b, a, true);
                    if (a.currentHp <= 0) {
                        return;
                    }
                }
            }
            if (Player.isMuchStronger(a, b)) {
                for (int k = 0; k < attacks1; k++) {
                    attackWithUnit(a, b, false);
                    if (b.currentHp <= 0) {
                        return;
                    }
                }
            } else if (counterAttack && Player.isMuchStronger(b, a)) {
                for (int k = 0; k < attacks2; k++) {
                    attackWithUnit(b, a, true);
                    if (a.currentHp <= 0) {
                        return;
                    }
                }
            }
        } while (autoFight);
    }

    /**
     * Performs one strike, applies its damage and healing, and appends a 7-byte record to
     * actionLog. Without an equipped item it returns 0 and logs nothing.
     */
    private int attackWithUnit(Player attacker, Player defender, boolean counter) {
        if (attacker.equippedItem == 0) {
            return 0;
        }
        int hit;
        // The hit roll succeeds when randomBelow(100) is below calcHit; a hit chance of 70
        // succeeds on rolls 0 to 69. Shield items never hit a monster.
        if ((hit = GameEngine.randomBelow(100) < Player.calcHit(attacker, attacker.equippedItem, defender) ? 1 : 0) != 0 && Player.isShieldItem(attacker.equippedItem) && defender.isMonster()) {
            hit = 0;
        }
        boolean crit = false;
        // No critical roll is made during an area attack. For team 2, a critical rate of 10 or
        // less is dropped to 0.
        if (hit != 0 && !earthquake) {
            int critRate = Player.calcCritRate(attacker, attacker.equippedItem);
            if (attacker.team == 2 && critRate <= 10) {
                critRate = 0;
            }
            crit = GameEngine.randomBelow(100) < critRate;
        }
        int dmg = 0;
        int healed = 0;
        if (hit != 0) {
            if (attacker.team != 2) {
                Player.hitLanded = true;
            }
            // Damage is first capped at the defender's remaining hp. The item overrides that
            // follow run in order, so a later one replaces an earlier one, including the zero set
            // for goods 78.
            if ((dmg = Player.calcAttack(attacker, attacker.equippedItem, defender, crit)) > defender.currentHp) {
                dmg = defender.currentHp;
            }
            if (Player.hasGoods(defender, (byte) 78)) {
                dmg = 0;
            }
            // Item 56 leaves a non-monster at 1 hp: at 30 hp it deals 29, and at 1 hp it deals 0.
            // Item 39 halves the current hp with a minimum of 1: 31 becomes 15, and 1 becomes 1.
            if (attacker.equippedItem == 56 && !defender.isMonster() && (dmg = defender.currentHp - 1) <= 0) {
                dmg = 0;
            }
            if (attacker.equippedItem == 39 && !defender.isMonster()) {
                if ((dmg = defender.currentHp >> 1) <= 0) {
                    dmg = 1;
                }
            }
            if (attacker.equippedItem == 61 && !defender.isMonster()) {
                dmg = defender.currentHp;
            }
            // Monsters take at most 20 damage per hit, whatever the item rules above gave.
            if (defender.isMonster() && dmg > 20) {
                dmg = 20;
            }
            // in this stage the boss only takes damage once the four guard units are down
            if (subMode == 0 && aiMode == 9 && defender.isMonster()) {
                // findModelById is read without a null check, so all four of these ids must be present
                // in this stage.
                Player unitA = findModelById((byte) 44);
                Player unitB = findModelById((byte) 48);
                Player unitC = findModelById((byte) 40);
                Player unitD = findModelById((byte) 36);
                if (unitA.currentHp <= 0 && unitA.hasStatus((byte) 1) && unitB.currentHp <= 0 && unitB.hasStatus((byte) 1) && unitC.currentHp <= 0 && unitC.hasStatus((byte) 1) && unitD.currentHp <= 0 && unitD.hasStatus((byte) 1)) {
                    defender.currentHp -= dmg;
                } else {
                    dmg = 0;
                }
            } else {
                defender.currentHp -= dmg;
            }
            // Items 6, 61, 57 and 101 heal the attacker by the damage dealt, up to maxHp. For
            // example, at 45 of 50 hp with 12 damage, the attacker heals 5.
            if (attacker.equippedItem == 6 || attacker.equippedItem == 61 || attacker.equippedItem == 57 || attacker.equippedItem == 101) {
                healed = dmg;
                if (attacker.currentHp + healed > attacker.statHp) {
                    healed = attacker.statHp - attacker.currentHp;
                }
                attacker.currentHp += healed;
            }
            // Items 8 and 36 have a 15% chance to break the defender's weapon, except against ids
            // 80 to 104. Both the equipped item and the first inventory entry must be at or below
            // the class cap (1 for item 8, 8 for item 36), and the first entry must not be 33, 34
            // or 35. The count becomes -10, so finishUnitActions later removes ids below 70.
            if ((attacker.equippedItem == 8 || attacker.equippedItem == 36) && (defender.unitId < 80 || defender.unitId >= 105)) {
                int cap = attacker.equippedItem == 8 ? 1 : 8;
                byte[] firstItem;
                if (Player.getAttackClass(defender.equippedItem) <= cap && GameEngine.randomBelow(100) < 15 && defender.inventory.size() > 0
                        && Player.getAttackClass((firstItem = (byte[]) defender.inventory.elementAt(0))[0]) <= cap && firstItem[0] != 33 && firstItem[0] != 34 && firstItem[0] != 35) {
                    firstItem[1] = -10;
                    defender.equippedItem = 0;
                }
            }
            // During an area attack, useGoods runs once after all targets rather than after every
            // strike.
            if (!earthquake) {
                attacker.useGoods(0, attacker.team == 2);
            }
            // Each hit uses up one defensive good on the defender. Goods 78 come first in both
            // cases, then 75 or 76 for animation types 0 and 1, or 77 for every other type.
            switch (Player.getAnimationType(attacker.equippedItem)) {
                case 0:
                case 1:
                    if (Player.hasGoods(defender, (byte) 78)) {
                        Player.consumeGoods(defender, (byte) 78, false);
                    } else if (Player.hasGoods(defender, (byte) 75)) {
                        Player.consumeGoods(defender, (byte) 75, false);
                    } else if (Player.hasGoods(defender, (byte) 76)) {
                        Player.consumeGoods(defender, (byte) 76, false);
                    }
                    break;
                default:
                    if (Player.hasGoods(defender, (byte) 78)) {
                        Player.consumeGoods(defender, (byte) 78, false);
                    } else if (Player.hasGoods(defender, (byte) 77)) {
                        Player.consumeGoods(defender, (byte) 77, false);
                    }
                    break;
            }
        }
        byte[] data;
        (data = new byte[7])[0] = (byte) (counter ? 1 : 0);
        data[1] = (byte) (hit != 0 ? 0 : 1);
        data[2] = (byte) (crit ? 0 : 1);
        data[5] = (byte) dmg;
        data[6] = (byte) healed;
        if (mode == 13) {
            data[3] = (byte) (defender.currentHp + dmg);
            data[4] = (byte) (defender.currentHp);
        }
        actionLog.addElement(data);
        return dmg;
    }

    /**
     * Strikes every unit in candidateUnits once with the attacker's weapon. defenderUnit is set to
     * the first candidate so that finishFight has a pair, which means the list must not be empty.
     * Without withShake, each target is stunned for 8 and gets an effect chosen by the item,
     * anchored at the bottom centre of its tile (pixel +12, +24).
     */
    private void doEarthQuakeMagic(Player attacker, boolean withShake) {
        try {
            earthquake = true;
            earthquakeFlag = true;
            if (withShake) {
                startShake(500, false);
                startFlash(5, 0);
            }
            mode = 13;
            onShow();
            actionIndex = 0;
            activeUnit = null;
            attackingUnit = attacker;
            defenderUnit = candidateUnits[0];
            int length = candidateUnits.length;
            for (int i = 0; i < length; i++) {
                attackWithUnit(attacker, candidateUnits[i], false);
                if (!withShake) {
                    candidateUnits[i].stun(8);
                    if (attacker.equippedItem == 58 || attacker.equippedItem == 16) {
                        addEffect(fireAnim, candidateUnits[i].x + 12 - (fireAnim.width >> 1), candidateUnits[i].y + 24 - fireAnim.height, 0, 0, 2, 100);
                    } else if (attacker.equippedItem == 60 || attacker.equippedItem == 37) {
                        addEffect(lightEffect, candidateUnits[i].x + 12 - (lightEffect.width >> 1), candidateUnits[i].y + 24 - lightEffect.height, 0, 0, 2, 100);
                    } else if (attacker.equippedItem == 59 || attacker.equippedItem == 14) {
                        addEffect(windAnim, candidateUnits[i].x + 12 - (windAnim.width >> 1), candidateUnits[i].y + 24 - windAnim.height, 0, 0, 2, 100).shakeTime = 8;
                    } else if (attacker.equippedItem == 62) {
                        GameSprite effect;
                        (effect = GameSprite.createEffect(null, 3, 0, 0, 0, 500, (byte) 6)).onTop = true;
                        effect.setPosition(offsetX + candidateUnits[i].x + 12, offsetY + candidateUnits[i].y + 24);
                        effects.addElement(effect);
                    } else {
                        addEffect(windEffect, candidateUnits[i].x + 12 - (windEffect.width >> 1), candidateUnits[i].y + 24 - windEffect.height, 0, 0, 1, 150);
                    }
                }
            }
            attacker.useGoods(0, attacker.team == 2);
        } catch (Exception ex) {
            GameEngine.showError(new StringBuffer().append("doEarthQuakeMagic() error:").append(ex).toString());
        }
    }

    public final void addEffect(GameSprite effect) {
        effectSprites.addElement(effect);
    }

    public final void removeEffect(GameSprite effect) {
        effectSprites.removeElement(effect);
    }

    /**
     * Advances the fight by one tick: screen shake and flash, then effect sprites, both
     * FightControls, the intro, queued dialogs, and finally the switch to the next fight or the
     * end. attackerFight and defenderFight must be set when this is called.
     */
    private void updateFight() throws Exception {
        // Shaking stops once bossDelay has passed since bossStartTime, and the flash lasts
        // flashCounter ticks.
        if (shaking && clock - bossStartTime >= bossDelay) {
            shaking = false;
        }
        if (flashActive) {
            flashCounter--;
            if (flashCounter <= 0) {
                flashActive = false;
            }
        }
        for (int i = 0; i < effectSprites.size(); i++) {
            ((GameSprite) effectSprites.elementAt(i)).update();
        }
        // Finished effects are removed backwards, after every sprite has updated, so that removal
        // never skips an element.
        for (int i = effectSprites.size() - 1; i >= 0; i--) {
            GameSprite effect;
            if (!(effect = (GameSprite) effectSprites.elementAt(i)).active) {
                removeEffect(effect);
            }
        }
        if (attackerFight.hpFrame != null) {
            // blinkFrame cycles through 0 to width - 2 of the hp frame; a width of 10 gives frames
            // 0 to 8.
            blinkFrame++;
            if (blinkFrame == attackerFight.hpFrame.width - 1) {
                blinkFrame = 0;
            }
        }
        attackerFight.update();
        defenderFight.update();
        // The intro lasts 6 ticks before the first fight starts.
        if (introPending) {
            animTimer++;
            if (animTimer >= 6) {
                introPending = false;
                FightControl.startNextFight();
            }
        } else {
            // Queued dialogs take priority. Only one is shown per tick, and fight progress waits
            // until the queue is empty.
            if (actionQueue.size() > 0) {
                FloatingText nextAction = (FloatingText) actionQueue.elementAt(0);
                engine.setScreen(nextAction);
                actionQueue.removeElement(nextAction);
                queueStep = 0;
            } else {
                if (fightOver) {
                    // At least 300 clock units after the last fight ends, the fight objects and
                    // image cache are released. finishFight runs after this teardown but still has
                    // attackingUnit and defenderUnit, which it clears itself.
                    if (clock - waitStartTime >= 300L) {
                        effectSprites.removeAllElements();
                        FightControl.clearFights();
                        defenderFight = null;
                        attackerFight = null;
                        System.gc();
                        mapEffects = new Vector();
                        GameImage.imageCache.clear();
                        finishFight();
                        gameState = 11;
                        onShow();
                        GameEngine.stopSound();
                        GameEngine.playSound(getMapTrack(), 0);
                        engine.clearKeys();
                    }
                } else {
                    if (FightControl.battleOver) {
                        // fightIndex counts finished battles. When startNextFight reports that
                        // nothing is left, the end wait begins.
                        fightIndex += 1;
                        if (!FightControl.startNextFight()) {
                            fightOver = true;
                            waitStartTime = clock;
                        }
                    }
                }
            }
        }
    }

    /*
    * Runs one battle screen: each frame it paints the sky or a tiled backdrop, both FightControl
    * sides and the effect sprites, with optional shake, flash and intro gauge. It also builds the
    * command menus for the unit being moved and pays out the rewards of event cells. getUnitActions
    * and getSkillActions return index lists into menuItems and actionNames, and createMenuLabel turns
    * those lists into a FloatingText menu. Event cells are read from eventTable rows, and each row's
    * done state is a bit in doneFlags, read by isNotDone and set by markDone. moveTo, completeLevel,
    * beginIntro, failLevel and setupEndScreen drive level flow through the shared mode, scriptStep,
    * aiEnabled and redraw fields.
    */

    /**
     * completeLevel sets bit 0x10 when the final stage (aiMode >= 9) is cleared.
     */
    public byte flags2;
    public FloatingText scorePanel;
    public FloatingText statusPanel;
    public byte mode2;

    public String message;

    public int hintY;

    /**
     * 已经完成过的格子
     */
    public int doneFlags[] = new int[3];

    /**
     * 事件表
     */
    public static byte[][] eventTable;
    /**
     * moveTo and beginIntro increment this, completeLevel sets it to -1 and failLevel resets it to
     * 0.
     */
    public int scriptStep = 0;
    public int delay = 0;
    public int pendingCellX = -1;
    public int pendingCellY = -1;
    /**
     * isLost indexes this without a null guard, so it must be set before that check runs in mode
     * 0.
     */
    public Player[] mustAlivePlayers;
    public boolean finished;

    /**
     * 绘制战斗背景：无背景色时画渐变天空和云，否则填充背景色并平铺背景图。
     */
    private void drawBackdrop(Graphics g, int dx, int dy) {
        // The shake offsets move only the gradient sky and the tiled image; the solid fill below
        // always starts at x 0.
        int x = dx;
        int y = dy + FightControl.panelTop;
        // A tintColor of -1 means no solid color: the sky is drawn as four nested bands instead.
        if (FightControl.tintColor == -1) {
            // Each inner band is inset by one more band at top and bottom; with panelHeight 70, band
            // is 10 and the fills cover 70, 50, 30 and 10 rows, starting at y, y+10, y+20 and
            // y+30.
            int band = FightControl.panelHeight / 7;
            GameEngine.setColor(g, 0x0000cd);
            g.fillRect(x, y, viewWidth, FightControl.panelHeight);
            GameEngine.setColor(g, 0x0027f9);
            g.fillRect(x, y + band, viewWidth, FightControl.panelHeight - band * 2);
            GameEngine.setColor(g, 0x0080ff);
            g.fillRect(x, y + band * 2, viewWidth, FightControl.panelHeight - band * 4);
            GameEngine.setColor(g, 0x00d5ff);
            g.fillRect(x, y + band * 3, viewWidth, band);
            GameEngine.setColor(g, 0x85dffc);
            // Scene types fall into three cloud layouts; any other type, including 0, gets the
            // gradient with no clouds.
            int type = FightControl.tintTimer;
            if (type == 12 || type == 11 || type == 6 || type == 5) {
                FightControl.drawBarLine(g, centerX + 24, 31, 0, band, false);
                FightControl.drawBarLine(g, 12, 66, 1, band, false);
                FightControl.drawBarLine(g, centerX - 22, 44, 2, band, false);
                FightControl.drawBarLine(g, viewWidth - 37, 27, 4, band, false);
                FightControl.drawBarLine(g, 12, 26, 4, band, true);
            } else if (type == 10 || type == 9 || type == 4 || type == 3) {
                FightControl.drawBarLine(g, viewWidth - 23, 23, 0, band, false);
                FightControl.drawBarLine(g, centerX - 35, 63, 1, band, false);
                FightControl.drawBarLine(g, viewWidth - 44, 44, 2, band, false);
                FightControl.drawBarLine(g, 0, 27, 4, band, false);
                FightControl.drawBarLine(g, 36, 26, 4, band, true);
            } else if (type == 8 || type == 7 || type == 2 || type == 1) {
                FightControl.drawBarLine(g, 10, 52, 0, band, false);
                FightControl.drawBarLine(g, viewWidth - 43, 43, 1, band, false);
                FightControl.drawBarLine(g, 0, 27, 2, band, false);
                FightControl.drawBarLine(g, centerX - 10, 27, 4, band, false);
                FightControl.drawBarLine(g, viewWidth - 52, 26, 4, band, true);
            }
            // The gradient path returns here, so it never reaches the solid fill or the tiled
            // image.
            return;
        }
        g.setColor(FightControl.tintColor);
        // 闪烁时黑白交替
        if (FightControl.tinted && FightControl.tintTimer > 0) {
            if ((blinkFrame & 1) == 0) {
                g.setColor(0);
            } else {
                g.setColor(0xffffff);
            }
        }
        g.fillRect(0, FightControl.panelTop, viewWidth, FightControl.panelHeight);
        if (attackerFight.hpFrame == null) {
            return;
        }
        // The tiled image is drawn only over this exact color; any other solid color stays plain.
        if (FightControl.tintColor != 0x88d7ff) {
            return;
        }
        int tileWidth = attackerFight.hpFrame.width;
        // Starting at x - blinkFrame scrolls the tiles left; with tileWidth 40 and blinkFrame 15,
        // tiles land at -15, 25, 65 and so on until viewWidth. tileWidth must be positive, or the
        // loop never ends.
        for (int i = x - blinkFrame; i < viewWidth; i += tileWidth) {
            attackerFight.hpFrame.draw(g, i, y);
        }
    }

    /**
     * 渲染函数。所有渲染都由此进行。
     */
    private void paintScene(Graphics g) {
        int dx = 0, dy = 0;
        GameSprite sprite;
        // Offsets are remainders of a random value, so the horizontal jitter stays below 10 pixels
        // and the vertical below 3; fastMode keeps only the vertical jitter.
        if (shaking) {
            dx = GameEngine.nextRandom() % 10;
            if (fastMode) {
                dx = 0;
            }
            dy = GameEngine.nextRandom() % 3;
        }
        // The whole screen is cleared to black first, because the backdrop may not cover all rows.
        g.setClip(0, 0, screenWidth, screenHeight);
        GameEngine.setColor(g, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawBackdrop(g, dx, dy);

        // Both sides' ground is drawn before any HP bar or label, so bars and labels always sit
        // above the ground.
        attackerFight.drawGround(g, dx, dy);
        defenderFight.drawGround(g, dx, dy);

        attackerFight.drawHpBar(g, dx, dy);
        attackerFight.drawLabels(g, dx, dy);

        defenderFight.drawHpBar(g, dx, dy);
        defenderFight.drawLabels(g, dx, dy);

        // Sorting is stable within each group: for the order F1, N1, F2, N2 (F meaning onTop),
        // the result is N1, N2, F1, F2.
        Vector sortedSprites = new Vector(effectSprites.size());
        //这里把onTop为false的sprite排在为true的前面
        for (int i = 0; i < effectSprites.size(); i++) {
            sprite = (GameSprite) (effectSprites.elementAt(i));
            int j = 0;
            // A sprite that is not onTop goes just before the first onTop one; if none is
            // found, j ends equal to the size and the check below appends it.
            if (!sprite.onTop) {
                for (j = 0; j < sortedSprites.size(); j++) {
                    if (((GameSprite) sortedSprites.elementAt(j)).onTop) {
                        sortedSprites.insertElementAt(sprite, j);
                        break;
                    }
                }
            } else {
                sortedSprites.addElement(sprite);
            }

            // After an insert or after the onTop branch, j is below the new size, so a sprite is
            // never added twice.
            if (j == sortedSprites.size()) {
                sortedSprites.addElement(sprite);
            }
        }
        effectSprites = sortedSprites;
        //在最上层加上动画
        for (int i = 0; i < effectSprites.size(); i++) {
            sprite = (GameSprite) (effectSprites.elementAt(i));
            // The clip is reset before each sprite, so every sprite starts with the full-screen
            // clip, whatever the one before it left set.
            g.setClip(0, 0, screenWidth, screenHeight);
            sprite.drawByType(g, 0, sprite.offsetY);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        if (flashActive) {
            if ((flashCounter & 1) == 0) {
                g.setColor(flashColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        }

        // The intro gauge is drawn last, over the whole screen, and its progress comes from
        // animTimer.
        if (introPending) {
            drawGaugeSimple(g, 0, animTimer, 6, 1, 0, 0, screenWidth,
                            screenHeight);
        }
    }

    /**
     * 开始特效震动。
     */
    public final void startShake(int delay, boolean fast) {
        // Records the start time and duration; the code that reads bossStartTime and bossDelay
        // decides when the shake stops.
        shaking = true;
        fastMode = fast;
        bossStartTime = clock;
        bossDelay = delay;
    }

    /**
     * 开始特效闪烁。
     */
    public final void startFlash(int delay, int color) {
        // The counter starts at the given delay, and its parity decides which frames get the
        // full-screen fill.
        flashActive = true;
        flashColor = color;
        flashCounter = delay;
    }

    /**
     * 设置提示位置。
     */
    private void setPosition(int x, int y) {
        // Sets the hint coordinates and turns the hint on.
        hintOn = true;
        hintY = y;
        hintX = x;

    }

    /**
     * 查找单位可用的行动命令。
     */
    private byte[] getUnitActions(Player unit) {
        // Each code 0..8 is added at most once, so a buffer of menuItems.length entries is always
        // big enough; the codes index into menuItems.
        int count = 0;
        byte[] actions = new byte[menuItems.length];
        byte terrain;
        // The terrain comes from currentUnit's tile, while the weapon and inventory checks below
        // use unit.
        if ((terrain
             = terrainAt((int) currentUnit.tileX, (int) currentUnit.tileY)) == 6)
        {
            // 查看事件表中该格子的事件是否已完成
            boolean hasCheckEvent = false;
            if (eventTable != null) {
                for (int i = 0; i < eventTable.length; i++) {
                    if (currentUnit.tileX == eventTable[i][1]
                        && currentUnit.tileY == eventTable[i][2])
                    {
                        hasCheckEvent = true;
                        if (isNotDone(2, i)) {
                            actions[count++] = 0;
                            break;
                        }
                    }
                }
            }
            if (hasCheckEvent == false) {
                actions[count++] = 0;
            }
        }
        if (terrain == 7) {
            actions[count++] = 1;
        }
        if (terrain == 8) {
            actions[count++] = 2;
        }
        // Command 3 appears only if some carried item passes findAttackWeapons' filter 0 and reaches
        // a target.
        if (findAttackWeapons(unit, (byte) 0).size() > 0) {
            actions[count++] = 3;
        }
        // Command 4 needs skill bit 0x20 and at least one item that passes the filter 2 checks.
        if ((unit.skillMask & 0x20) != 0
            && findAttackWeapons(unit, (byte) 2).size() > 0)
        {
            actions[count++] = 4;
        }
        // Commands 5 and 8 are always present, so a unit on plain ground with nothing in range and
        // an empty inventory gets {5, 8}.
        actions[count++] = 5;
        // Command 6 checks targets at exactly range 1 with filter 3.
        if (getModelsInRange(currentUnit, 1, 1, (byte) 3,
                Player.attackDirection(-1, null, null)).length > 0)
        {
            actions[count++] = 6;
        }
        if (unit.inventory.size() > 0) {
            actions[count++] = 7;
        }
        actions[count++] = 8;

        // The array is trimmed to the filled length, so callers can use its length as the menu
        // size.
        byte[] result = new byte[count];
        System.arraycopy(actions, 0, result, 0, count);
        return result;
    }

    /**
     * 按类型过滤物品。
     * @param unit Player
     * @param goods Vector
     * @param filter byte
     * @return Vector
     */
    private static Vector filterGoods(Player unit, Vector goods, byte filter) {
        // The returned Vector holds the items that pass the filter, as the same byte[] references;
        // any filter other than 3, 4 or 5 gives an empty Vector.
        Vector keptGoods = new Vector();
        byte[] goodsItem;
        for (int i = 0; i < goods.size(); i++) {
            goodsItem = (byte[]) goods.elementAt(i);
            byte type = goodsItem[0];
            // Filter 3 keeps goods the unit can use, filter 4 keeps goods whose attack class the
            // unit has as a skill, and filter 5 keeps everything except type 50.
            if (filter == 3) {
                if (Player.canUseGoods(type, unit)) {
                    keptGoods.addElement(goodsItem);
                }
            } else if (filter == 4) {
                if (unit.hasSkill((int) Player.getAttackClass(type))) {
                    keptGoods.addElement(goodsItem);
                }
            } else if (filter == 5) {
                if (type != 50)
                {
                    keptGoods.addElement(goodsItem);
                }
            }
        }
        return keptGoods;
    }

    /**
     * 读取物品命令。
     */
    private byte[] getSkillActions(Player unit) {
        // The result holds indexes into actionNames, in fixed order 0, 1, 2, each present only
        // when its filter keeps at least one item.
        int count = 0;
        byte[] actions = new byte[actionNames.length];
        if (filterGoods(unit, unit.inventory, (byte) 3).size() > 0) {
            actions[count++] = 0;
        }
        if (filterGoods(unit, unit.inventory, (byte) 4).size()
            > 0)
        {
            actions[count++] = 1;
        }
        if (filterGoods(unit, unit.inventory, (byte) 5).size()
            > 0)
        {
            actions[count++] = 2;
        }

        byte[] result = new byte[count];
        System.arraycopy(actions, 0, result, 0, count);
        return result;
    }

    /**
     * 找出可用的武器。
     */
    private Vector findAttackWeapons(Player unit, byte filter) {
        // Returns the inventory items (byte[] with the type in [0]) that pass the filter's rules
        // and have at least one target within the item's range.
        Vector result = new Vector();
        for (int i = 0; i < unit.inventory.size(); i++) {
            byte[] goodsItem = (byte[]) unit.inventory.elementAt(i);
            byte type = goodsItem[0];
            byte skill = Player.getAttackClass(type);
            // Filter 2 keeps only items whose attack class is 32.
            if (filter == 2) {
                if (skill != 32) {
                    continue;
                }
            }
            if (filter == 2 && Player.isSpecialItem(type)) {
                // Special items count under filter 2 when newCallUpPlayer returns non-null; the
                // created player is not kept, and no range check is made.
                if (Player.newCallUpPlayer(unit, false) != null) {
                    result.addElement(goodsItem);
                }
            } else {
                if (filter == 0) {
                    if (!unit.hasSkill((int) skill)) {
                        continue;
                    }
                    // Under filter 0, shield items count only when Player.isThirdTurn() is true,
                    // and they skip the range check.
                    if (Player.isShieldItem(type)) {
                        if (Player.isThirdTurn()) {
                            result.addElement(goodsItem);
                        }
                        continue;
                    }

                    // Type 61 is offered only when Player.isThirdTurn() is true.
                    if (type == 61 && !Player.isThirdTurn()) {
                        GameEngine.log("findAttackWeapons====死神======"
                                       + type);
                        continue;
                    }

                    if (Player.isAreaWeapon(type)
                        && !Player.isEvenTurnAllowed(type))
                    {
                        continue;
                    }
                    // Type 16 is limited to job classes 18 and 19.
                    if (type == 16 && unit.jobClass != 18
                        && unit.jobClass != 19)
                    {
                        continue;
                    }
                }

                // Goods properties 3 and 4 give the item's minimum and maximum range.
                int minRange = Player.getGoodsProperty((byte) 3,
                        type);
                int maxRange = Player.getGoodsProperty((byte) 4, type);
                if (filter == 2) {
                    if (getModelsInRange(unit, minRange, maxRange, filter,
                                      Player.attackDirection(-1, null, null)).
                        length
                        > 0)
                    {
                        result.addElement(goodsItem);
                    }
                } else {
                    if (unit.collectTargets(unit.tileX, unit.tileY, minRange,
                                            maxRange, filter).length > 0) {
                        result.addElement(goodsItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 创建并显示菜单文本提示。
     */
    private FloatingText createMenuLabel(byte[] indexes, String[] names,
                                         Player unit, GameScreen parent) {
        FloatingText element = null;
        String[] items;
        // A null index list shows the full name list; indexes {5, 8} would show menuItems[5] and
        // menuItems[8].
        if (indexes != null) {
            items = new String[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                items[i] = names[indexes[i]];
            }
        } else {
            items = names;
        }

        int x = 0;
        int anchor = 20;
        int borderSides = 11;
        // 单位在屏幕右半边时菜单靠右
        if ((unit.x + offsetX) > halfWidth) {
            x = screenWidth;
            anchor = 24;
            borderSides = 7;
        }
        element = new FloatingText((byte) 11, 12, borderSides);
        element.setupMenu(items, x, 14, -1, viewHeight - 14, anchor, 0, fingerImage);
        element.highlighted = false;
        element.borderColor = 0x1c345f;
        element.alpha = 100;
        element.setOwner(parent);
        // The label is already added to the engine when it is returned, so callers do not add it
        // again.
        GameScreen.engine.setScreen(element);
        return element;
    }

    /**
     * 处理单位所在格子上的事件：获得金钱或物品。
     */
    private boolean applyBattleReward(Player unit) {

        if (eventTable == null) {
            return false;
        }
        // The first row at the unit's tile decides the result; if that row is already done, the
        // loop stops and returns false.
        for (int i = 0; i < eventTable.length; i++) {
            byte type = eventTable[i][0];
            byte x = eventTable[i][1];
            byte y = eventTable[i][2];

            if (unit.tileX != x || unit.tileY != y) {
                continue;
            }

            if (!isNotDone(2, i)) {
                break;
            }
            if ((type == 2) || (type == 4)) {
                // Columns 3 to 6 hold a big-endian 32-bit amount, masked with 0xFF to stop sign
                // extension; the bytes 0, 0, 1, 0x2C give 300.
                int amt = eventTable[i][3] & 0xFF;
                amt <<= 8;
                amt |= eventTable[i][4] & 0xFF;
                amt <<= 8;
                amt |= eventTable[i][5] & 0xFF;
                amt <<= 8;
                amt |= eventTable[i][6] & 0xFF;
                // The money is not clamped here; completeLevel is where the 999999 cap is applied.
                Player.money += amt;
                addDialog(GameScreen.getString(55),
                          amt + GameScreen.getString(56), unit, null,
                          0xffff00, -1);
                markDone(2, i);

                return true;
            }
            if ((type == 1) || (type == 3)) {
                byte goodsId = eventTable[i][3];
                // A goods id of 0 shows only message 92, and the cell is still marked done.
                if (goodsId == 0) {
                    addDialog(null,
                              GameScreen.getString(92),
                              unit, null, 0xffff00, -1);
                    markDone(2, i);

                    return true;
                }

                byte[] goods = new byte[2];
                goods[0] = goodsId;
                // Goods property 6 gives the quantity granted.
                goods[1] = (byte) Player.
                        getGoodsProperty((byte) 6, goodsId);
                // The cell is marked done only when gainGoods succeeds, so a failed grant leaves
                // the reward for a later visit.
                if (gainGoods(unit, goods)) {
                    markDone(2, i);

                    return true;
                }
                return false;
            }
            // Any other row type is reported as an error and ends the scan with false.
            GameEngine.showError(
                    "battleGoodsGain() error: no such type! type=" + type);
            break;
        }
        return false;
    }

    /**
     * 标记这个格子（事件格子）已经完成了配置的动作
     *
     * @param group int
     * @param id int
     */
    private void markDone(int group, int id) {
        // The done test runs before the bit is set, so lastCellIndex records only the first
        // marking of a group 0 cell; marking again is harmless.
        if (group == 0 && isNotDone(group, id)) {
            lastCellIndex = (byte) id;
        }
        // Java masks int shift distances to 5 bits, so ids 0 to 31 have their own bits, and id 32
        // would share bit 0.
        doneFlags[group] |= 0x0001 << id;
    }

    /**
     * 判断这个格子（事件格子）标志是不是“未做完成”
     *
     * @param group int
     * @param id int
     * @return boolean
     */
    private boolean isNotDone(int group, int id) {
        // group must be 0, 1 or 2 to index doneFlags.
        if ((doneFlags[group] & (0x0001 << id)) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 让单位获得物品，放不下时放入队列。
     *
     * @param unit Player
     * @param goods byte[]
     * @return boolean
     */
    private boolean gainGoods(Player unit, byte[] goods) {
        // goods[0] is the type and goods[1] is the quantity.
        if (unit == null || goods == null) {
            return false;
        }
        GameEngine.log("gainGoods!!");
        byte goodType = goods[0];
        byte amt = goods[1];
        // If the unit cannot hold the item, it goes to the shared queue, with an extra line saying
        // where it went; if the queue refuses too, only the failure message is shown and false is
        // returned.
        if (unit.addGoods(goodType, amt)) {

            addDialog(GameScreen.getString(55),
                      GameScreen.getString(308 + goodType),
                      unit,
                      goodsImages.frames[Player.getSkillIconIndex(goodType)],
                      0xffff00, -1);
            return true;
        } else {
            if (Player.addToQueue(goods)) {
                addDialog(GameScreen.getString(55),
                          GameScreen.getString(308 + goodType)
                          + "\n" + GameScreen.getString(57) +
                            GameScreen.formatString(58,
                                    GameScreen.getString(45)),
                          unit,
                          goodsImages.frames[Player.getSkillIconIndex(goodType)],
                          0xffff00, -1);
                return true;
            } else {
                addDialog(null,
                          GameScreen.formatString(59,
                        GameScreen.getString(45))
                          , unit,
                          goodsImages.frames[Player.getSkillIconIndex(goodType)],
                          0xffff00, -1);
                return false;
            }
        }
    }

    /**
     * 移动到指定位置。
     *
     * @param x int
     * @param y int
     */
    private void moveTo(int x, int y) {
        // The grid position always updates; mode 20 counts stageStep, and every other mode
        // advances scriptStep.
        this.pendingCellX = x;
        pendingCellY = y;
        setGridPosition(x, y);
        if (mode == 20) {
            stageStep++;
            return;
        }
        scriptStep++;
    }

    /**
     * 完成当前关卡。
     */
    private void completeLevel() {
        GameEngine.log("关卡任务完成");
        // The default aiMode of -1 also gets the 500 award, and the 999999 cap applies even when
        // nothing was awarded.
        if (aiMode <= 16) {
            Player.money += 500;
        }
        if (Player.money >= 999999) {
            Player.money = 999999;
        }
        GameEngine.playSound(6, 1);
        GameScreen.engine.setScreen(createText(null,
                                         GameScreen.getString(34),
                                         viewHeight, 2000));
        scriptStep = -1;
        roundEndStep = 0;
        // The last stage (aiMode 9 on either route) ends in mode 14; encounters (17, 18) go back
        // to the world map like other stages.
        mode = 10;
        if (aiMode >= 9 && aiMode <= 16) {
            GameEngine.log("END!!!!!!!");
            flags2 |= 0x10;
            mode = 14;
        }

        // onShow runs after mode and flags are set, so it sees the finished state.
        onShow();
    }

    /**
     * 进入下一阶段，暂停 AI 与重绘。
     */
    private void beginIntro() {
        // Turns AI and redraw off and sets a 10-tick delay before the next stage step.
        currentSide = 0;
        aiEnabled = false;
        redraw = false;
        delay = 10;
        scriptStep++;
    }

    /**
     * 关卡失败。
     */
    private void failLevel() {
        currentSide = 0;
        // finished is set and AI is turned off before the defeat sound and text, so the unit loop
        // stops acting.
        finished = true;
        scriptStep = 0;
        aiEnabled = false;
        GameEngine.stopSound();
        GameEngine.playSound(7, 1);
        GameScreen.engine.setScreen(createText(null,
                                         GameScreen.getString(19),
                                         viewHeight, 2000));
    }

    /**
     * 必须存活的单位阵亡或计数超限时，游戏失败。
     */
    private boolean isLost() {
        if (mustAlivePlayers == null) {
            GameEngine.showError("isLost() error: mustAlivePlayer==null");
        }

        // Defeat is checked only when healTarget is null in mode 0; any required unit with status 1
        // and currentHp <= 0 loses the level at once.
        if ((healTarget == null) && (mode == 0)) {
            for (int i = 0; i < mustAlivePlayers.length; i++) {
                if (mustAlivePlayers[i].hasStatus((byte) 1)) {
                    if (mustAlivePlayers[i].currentHp <= 0) {
                        return true;
                    }
                }
            }
            if (aiMode == 0) {
                if (roundNumber > 15) {
                    return true;
                }
            }
            else if (aiMode == 2) {
                if (roundNumber > 10) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 得到这关任务中必须存活的单位
     *
     * @return Player[]
     */
    private Player[] getMustAlivePlayers() {
        // The array always has length 1, holding whatever findModelById returns for kind 0.
        Vector players = new Vector();
        Player hero = findModelById((byte) 0);
        players.addElement(hero);

        Player[] array = new Player[players.size()];
        players.copyInto(array);
        return array;
    }

    /**
     * 设置结束画面的资料
     */
    private void setupEndScreen() {
        // Only mode2 0 builds the centered score panel; the reset below runs in every case.
        if (mode2 == 0) {
            scorePanel = createText(null, message, screenHeight, 1000);
            scorePanel.setPosition(halfWidth, halfHeight,
                                 3);
            GameScreen.engine.setScreen(scorePanel);
            scorePanel.fillColor = 0x6e4618;
            scorePanel.borderColor = 0x4f2d05;

            fadeEnabled = true;
            alertShown = true;
            fadeValue = 0;
        }

        // Clears the main player and stops AI and redraw so no unit logic runs behind the end
        // screen.
        Player.mainPlayer = null;
        aiEnabled = false;
        redraw = false;

        bossDeadTimes = 0;

        GameEngine.playSound(getMapTrack(), 0);
    }

    /*
    * Runs a scripted level on a tile map, one step per call to updateState, with the step index kept
    * in scriptStep. Each call first checks a row of gates: queued actions, damage entries, the
    * delay countdown, the finished flag, gameState, a pending camera cell, special mode 20 and a
    * halted script. Only when every gate passes does it run a step. When aiMode is negative the step
    * comes from a six-step script; otherwise it comes from a longer script chosen by aiMode together
    * with subMode. Those steps issue dialogue lines, walk models and the camera, clear statuses,
    * start the battle, test for victory or defeat, and play after-battle lines before the level
    * completes. Any call that gets past the gates then settles a pending reward for hoverUnit and
    * clears the per-call target flags.
    */
    /**
     * The single option list given to createMessageWin in step 4 of the short script.
     */
    public String[] labels = new String[]{"上传积分"};

    // Advances the scripted level sequence by one step per call.
    private void updateState() throws Exception {
        // Returning here also skips the hoverUnit reward handling and the reset at the end of the
        // method. Those three fields therefore keep their values until a later call gets through
        // every gate.
        if (this.actionQueue.size() > 0) {
            return;
        }

        if (this.damageLog.size() > 0) {
            return;
        }

        // The countdown is decremented before it is tested, so the call that brings it to 0 also
        // runs a step. With delay = 1 nothing waits. With delay = 10, nine calls return and the
        // tenth proceeds.
        if (this.delay > 0) {
            this.delay--;
            if (this.delay > 0) {
                return;
            }
        }

        // Checked before gameState, so a finished level returns here on every call whatever its
        // state.
        if (this.finished) {
            // Only runs while the script is still at step 0, and it sets scriptStep to 1 below.
            // This makes it one-shot. If the level finishes at any later step, each call simply
            // returns.
            if (this.scriptStep == 0) {

                this.paused = true;
                this.animTimer = 0;
                // Mode and timer are set before onShow, so onShow runs with mode 11 and a zero
                // timer already in place.
                this.mode = 11;
                this.onShow();
                this.scriptStep = 1;
            }

            return;
        }

        if (this.gameState != 11) {
            return;
        }

        // Waits until the camera stands on the stored cell. It then resets both coordinates to -1
        // so the wait is not repeated. While waiting, the script, the special mode and the reward
        // handling are all held back.
        if (this.pendingCellX != -1) {
            if (!this.isAtCell(this.pendingCellX, this.pendingCellY)) {
                return;
            }

            this.pendingCellX = -1;
            this.pendingCellY = -1;
        }

        // Mode 20 takes over the call entirely. scriptStep is left as it is, so the script
        // resumes at the same step once the mode changes.
        if (this.mode == 20) {
            this.runStageStep();
            return;
        }

        if (this.scriptStep == -1) {
            return;
        }

        // Short script for aiMode below 0. It waits, starts the battle, polls for the outcome,
        // then offers a choice and completes.
        if (this.aiMode < 0)
            switch (this.scriptStep) {
                // Step 0: sets a 12-call wait. Together with the countdown above, the next step
                // runs on the twelfth following call.
                case 0:
                    this.delay = 12;
                    this.scriptStep++;
                    break;
                // Step 1: advances after at most one label.
                case 1:
                    if (this.aiMode == 19) {
                        this.createActorLabel(getString(126), (byte) 10, -1, true, null);
                    }

                    this.scriptStep++;
                    break;
                // Step 2: prepares the battle once and moves on to the outcome polling.
                case 2:
                    this.resetBattle();
                    this.scriptStep++;
                    break;
                // Step 3: polls for the outcome only in mode 0. scriptStep is not advanced in
                // this method, so the same check runs on every call that reaches it.
                case 3:
                    if (this.mode != 0) {
                        break;
                    }

                    // Defeat is tested before victory. If no kind 0 and no kind 2 models remain at
                    // the same moment, failLevel runs and beginIntro does not.
                    if (this.countModels(-1, -1, (byte) 0) == 0) {
                        this.failLevel();
                    } else if (this.countModels(-1, -1, (byte) 2) == 0) {
                        this.beginIntro();
                    }
                    break;
                // Step 4: opens a choice window with labels as its options. scriptStep stays 4
                // in this method.
                case 4:
                    this.createMessageWin(this, this.labels, null);
                    break;
                // Step 5: completes the level and leaves scriptStep at 5.
                case 5:
                    this.completeLevel();
                    break;
            }
        else
            switch (this.scriptStep) {
                // Step 0 of the long script: jumps the camera to the kind 0 model's tile. It then
                // waits 6 calls before the dialogue step.
                case 0: {
                    Player model = this.findModelById((byte) 0);
                    this.jumpToCell(model.tileX, model.tileY);
                    this.delay = 6;
                    this.scriptStep++;
                    break;
                }
                // Step 1: issues the opening lines for the chosen scenario. Each queueLine
                // call pairs a text from getString with a model kind, and the calls run in the
                // order written. scriptStep advances after any branch, and also when no branch
                // matches.
                case 1:
                    if (this.aiMode == 0) {
                        this.queueLine(getString(582), 0);
                        this.queueLine(getString(583), 9);
                        this.queueLine(getString(584), 8);
                        this.queueLine(getString(585), 5);
                        this.queueLine(getString(586), 6);
                        // Status 1 is cleared on the kind 81 model between lines, so lines issued
                        // after this point can refer to that model in its changed state.
                        this.findModelById((byte) 81).removeStatus((byte) 1);
                        this.queueLine(getString(587), 81);
                        this.queueLine(getString(588), 0);
                        this.queueLine(getString(589), 81);
                        this.queueLine(getString(590), 0);
                        // Same kind 81 model cleared again after a further exchange of lines.
                        this.findModelById((byte) 81).removeStatus((byte) 1);
                        this.queueLine(getString(591), 81);
                    }
                    else if (this.aiMode == 1) {
                        this.queueLine(getString(600), 9);
                        this.queueLine(getString(601), 1);
                        this.queueLine(getString(602), 3);
                    }
                    else if (this.aiMode == 2) {
                        this.queueLine(getString(616), 1);
                        this.queueLine(getString(617), 7);
                        this.queueLine(getString(618), 9);
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.queueLine(getString(640), 0);
                        this.queueLine(getString(641), 89);
                        this.queueLine(getString(642), 0);
                        this.queueLine(getString(643), 89);
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        this.queueLine(getString(672), 9);
                        this.queueLine(getString(673), 2);
                        this.queueLine(getString(674), 9);
                        this.queueLine(getString(675), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 5) {
                        this.queueLine(getString(700), 1);
                        this.queueLine(getString(701), 82);
                        this.queueLine(getString(702), 0);
                        this.queueLine(getString(703), 82);
                        this.queueLine(getString(704), 0);
                        this.queueLine(getString(705), 82);
                    }
                    else if (this.subMode == 0 && this.aiMode == 6) {
                        this.queueLine(getString(720), 9);
                        this.queueLine(getString(721), 1);
                        this.queueLine(getString(722), 8);
                        this.queueLine(getString(723), 4);
                        this.queueLine(getString(724), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.queueLine(getString(743), 9);
                        this.queueLine(getString(744), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 8) {
                        this.queueLine(getString(773), 7);
                        this.queueLine(getString(774), 8);
                        this.queueLine(getString(775), 1);
                        this.queueLine(getString(776), 80);
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        this.queueLine(getString(803), 80);
                        this.queueLine(getString(804), 0);
                        this.queueLine(getString(805), 9);
                        this.queueLine(getString(806), 1);
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        // Bars are added for kinds 9 and 6 before any of this scenario's lines are
                        // issued.
                        this.addReinforcement(this.findModelById((byte) 9), true);
                        this.addReinforcement(this.findModelById((byte) 6), true);
                        this.queueLine(getString(830), 9);
                        this.queueLine(getString(831), 0);
                        this.queueLine(getString(832), 6);
                        this.queueLine(getString(833), 0);
                        this.queueLine(getString(834), 6);
                        this.queueLine(getString(835), 0);
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        this.queueLine(getString(852), 4);
                        this.queueLine(getString(853), 7);
                        this.queueLine(getString(855), 0);
                        this.queueLine(getString(856), 1);
                        this.queueLine(getString(857), 4);
                        this.queueLine(getString(858), 1);
                        this.queueLine(getString(859), 7);
                        this.queueLine(getString(860), 1);
                        this.queueLine(getString(861), 0);
                        this.queueLine(getString(862), 7);
                        this.queueLine(getString(863), 4);
                    }
                    else if (this.subMode == 1 && this.aiMode == 5) {
                        this.queueLine(getString(884), 5);
                        this.queueLine(getString(885), 3);
                        this.queueLine(getString(886), 0);
                    }
                    else if (this.subMode == 1 && this.aiMode == 6) {
                        this.queueLine(getString(905), 2);
                        this.queueLine(getString(906), 8);
                        this.queueLine(getString(907), 0);
                        this.queueLine(getString(908), 2);
                    }
                    else if (this.subMode == 1 && this.aiMode == 7) {
                        this.queueLine(getString(927), 1);
                        this.queueLine(getString(928), 0);
                    }
                    else if (this.subMode == 1 && this.aiMode == 8) {
                        this.queueLine(getString(952), 80);
                        this.queueLine(getString(953), 0);
                        this.queueLine(getString(954), 80);
                        this.queueLine(getString(955), 0);
                    }
                    else if (this.subMode == 1 && this.aiMode == 9) {
                        this.queueLine(getString(977), 0);
                        this.queueLine(getString(978), 90);
                        this.queueLine(getString(979), 0);
                    }

                    // Reached after every step 1 branch, so the step always completes in a single
                    // call.
                    this.scriptStep++;
                    break;
                // Step 2 uses two waiting patterns. In the first, a model is walked toward a cell
                // and the step repeats until the model's tile matches. In the second, the camera
                // is moved toward a cell and the step repeats until isAtCell confirms arrival.
                // Branches that use neither pattern act and advance at once.
                case 2:
                    if (this.aiMode == 0) {
                        Player model = this.findModelById((byte) 81);
                        // Asked again on every call while the step repeats. The step advances only
                        // when the model's tileX and tileY both equal (10, 14). The camera target
                        // is set to the same cell each call, so it follows the walk.
                        model.moveToWithPath(10, 14, false, false);
                        this.setGridPosition(10, 14);
                        if (model.tileX == 10 && model.tileY == 14) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.aiMode == 1) {
                        this.setGridPosition(7, 18);
                        // The camera must actually stand on (7, 18) before the reveal. Until then
                        // the branch only re-issues setGridPosition and breaks.
                        if (isAtCell(7, 18)) {
                            // Inclusive byte loop: kinds 30, 31 and 32 each have status 1 removed.
                            // A 10-call wait follows before step 3.
                            for (byte i = 30; i <= 32; i++) {
                                this.findModelById(i).removeStatus((byte) 1);
                            }

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.aiMode == 2) {
                        // aiMode 2 needs no wait here. Kind 81 loses status 1, says one line, and
                        // bars appear for kinds 38 and 39, all in the same call.
                        this.findModelById((byte) 81).removeStatus((byte) 1);
                        this.queueLine(getString(619), 81);
                        this.addReinforcement(this.findModelById((byte) 38), true);
                        this.addReinforcement(this.findModelById((byte) 39), true);

                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        // Marks kind 89 with an icon, then pauses for 10 calls.
                        this.addWithdrawal(this.findModelById((byte) 89));

                        this.delay = 10;

                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        // The target is re-read from the kind 82 model on every call. If the model
                        // moves, the camera follows it, and the step ends only once the camera is
                        // on its current tile.
                        Player model = this.findModelById((byte) 82);
                        this.setGridPosition(model.tileX, model.tileY);
                        if (this.isAtCell(model.tileX, model.tileY)) {
                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.setGridPosition(1, 16);
                        if (this.isAtCell(1, 16)) {
                            for (byte i = 35; i <= 37; i++) {
                                this.findModelById(i).removeStatus((byte) 1);
                            }

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 8) {
                        Player model = this.findModelById((byte) 80);
                        model.moveToWithPath(17, 0, false, false);
                        this.setGridPosition(17, 0);
                        if (model.tileX == 17 && model.tileY == 0) {
                            this.queueLine(getString(777), 0);

                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        // In the aiMode 9, subMode 0 script, steps 2 to 7 pan the camera through
                        // (27, 27), (27, 4), (3, 4) and (3, 27), then back to the kind 0 model's
                        // tile. Each leg waits for isAtCell.
                        this.setGridPosition(27, 27);
                        if (isAtCell(27, 27)) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.setGridPosition(8, 18);
                        // On arrival at (8, 18), only kinds 30 and 31 are revealed. No delay is
                        // set here, so step 3 may start on the next call.
                        if (isAtCell(8, 18)) {
                            this.findModelById((byte) 30).removeStatus((byte) 1);

                            this.findModelById((byte) 31).removeStatus((byte) 1);

                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        Player model = this.findModelById((byte) 1);
                        // The subMode 1, aiMode 4 script walks kind 1 through (20, 8), (20, 11)
                        // and (27, 11) to (27, 7), using one step per leg. An icon is added at the
                        // last leg.
                        model.moveToWithPath(20, 8, false, false);
                        this.setGridPosition(20, 8);
                        if (model.tileX == 20 && model.tileY == 8) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 8) {
                        Player model = this.findModelById((byte) 80);
                        this.setGridPosition(model.tileX, model.tileY);
                        if (this.isAtCell(model.tileX, model.tileY)) {
                            this.scriptStep++;
                        }
                        break;
                    }

                    // Fallback for scenarios with no step 2 branch: they move straight on to step
                    // 3.
                    this.scriptStep++;
                    break;
                // Step 3: the next leg of the same walks and camera pans. Each branch repeats
                // until its model or the camera reaches the listed cell.
                case 3:
                    if (this.aiMode == 0) {
                        Player model = this.findModelById((byte) 81);
                        // Second leg of the aiMode 0 walk for kind 81, from (10, 14) to (10, 17).
                        model.moveToWithPath(10, 17, false, false);
                        this.setGridPosition(10, 17);
                        if (model.tileX == 10 && model.tileY == 17) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.aiMode == 1) {
                        this.setGridPosition(17, 11);
                        if (isAtCell(17, 11)) {
                            // Kinds 36, 37 and 38 are cleared in turn once the camera is on (17,
                            // 11).
                            for (byte i = 36; i <= 38; i++) {
                                this.findModelById(i).removeStatus((byte) 1);
                            }

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.aiMode == 2) {
                        this.setGridPosition(12, 8);
                        if (isAtCell(12, 8)) {
                            for (byte i = 32; i <= 34; i++) {
                                this.findModelById(i).removeStatus((byte) 1);
                            }

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.setGridPosition(11, 21);
                        if (isAtCell(11, 21)) {
                            this.findModelById((byte) 30).removeStatus((byte) 1);

                            this.findModelById((byte) 31).removeStatus((byte) 1);

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        Player model = this.findModelById((byte) 82);
                        // Kind 82 continues its walk from the cell tracked in step 2 toward (19,
                        // 11). It then goes on through (27, 11) in step 4 and (27, 7) in step 5.
                        model.moveToWithPath(19, 11, false, false);
                        this.setGridPosition(19, 11);
                        if (model.tileX == 19 && model.tileY == 11) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.setGridPosition(15, 11);
                        if (this.isAtCell(15, 11)) {
                            // Inclusive range 30 to 34 covers five models, all cleared after the
                            // camera reaches (15, 11).
                            for (byte i = 30; i <= 34; i++) {
                                this.findModelById(i).removeStatus((byte) 1);
                            }

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        this.setGridPosition(27, 4);
                        if (isAtCell(27, 4)) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.setGridPosition(12, 15);
                        if (isAtCell(12, 15)) {
                            this.findModelById((byte) 32).removeStatus((byte) 1);

                            this.findModelById((byte) 33).removeStatus((byte) 1);

                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        Player model = this.findModelById((byte) 1);
                        model.moveToWithPath(20, 11, false, false);
                        this.setGridPosition(20, 11);
                        if (model.tileX == 20 && model.tileY == 11) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 8) {
                        Player model = this.findModelById((byte) 80);
                        model.moveToWithPath(17, 0, false, false);
                        this.setGridPosition(17, 0);
                        if (model.tileX == 17 && model.tileY == 0) {
                            this.scriptStep++;
                        }
                        break;
                    }

                    this.scriptStep++;
                    break;
                // Step 4: third leg of the walks and pans. Scenarios without a branch advance at
                // once.
                case 4:
                    if (this.aiMode == 0) {
                        Player model = this.findModelById((byte) 81);
                        // Last leg of the aiMode 0 walk. Kind 81 ends at (3, 17), and the script
                        // then moves to the reveals of step 5.
                        model.moveToWithPath(3, 17, false, false);
                        this.setGridPosition(3, 17);
                        if (model.tileX == 3 && model.tileY == 17) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.aiMode == 1) {
                        this.setGridPosition(5, 4);
                        if (isAtCell(5, 4)) {
                            // Kinds 33, 34 and 35 are cleared at (5, 4), followed by a 10-call
                            // wait.
                            for (byte i = 33; i <= 35; i++) {
                                this.findModelById(i).removeStatus((byte) 1);
                            }

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.aiMode == 2) {
                        this.setGridPosition(12, 15);
                        if (isAtCell(12, 15)) {
                            this.findModelById((byte) 30).removeStatus((byte) 1);

                            this.findModelById((byte) 31).removeStatus((byte) 1);

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.setGridPosition(11, 16);
                        if (isAtCell(11, 16)) {
                            this.findModelById((byte) 32).removeStatus((byte) 1);

                            this.findModelById((byte) 33).removeStatus((byte) 1);

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        Player model = this.findModelById((byte) 82);
                        model.moveToWithPath(27, 11, false, false);
                        this.setGridPosition(27, 11);
                        if (model.tileX == 27 && model.tileY == 11) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.setGridPosition(10, 5);
                        if (this.isAtCell(10, 5)) {
                            // Kinds 38, 39 and 40 are cleared once the camera is on (10, 5).
                            for (byte i = 38; i <= 40; i++) {
                                this.findModelById(i).removeStatus((byte) 1);
                            }

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.setGridPosition(14, 12);
                        if (isAtCell(14, 12)) {
                            this.findModelById((byte) 34).removeStatus((byte) 1);

                            this.findModelById((byte) 35).removeStatus((byte) 1);

                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        Player model = this.findModelById((byte) 1);
                        model.moveToWithPath(27, 11, false, false);
                        this.setGridPosition(27, 11);
                        if (model.tileX == 27 && model.tileY == 11) {
                            this.scriptStep++;
                        }
                        break;
                    }

                    this.scriptStep++;
                    break;
                // Step 5: reveals and final legs. aiMode 0 and 1 act at once, while the others
                // wait for arrival.
                case 5:
                    if (this.aiMode == 0) {
                        // Kinds 68 and 69 lose status 1 in one call, with no camera wait.
                        this.findModelById((byte) 68).removeStatus((byte) 1);
                        this.findModelById((byte) 69).removeStatus((byte) 1);
                        this.scriptStep++;
                        break;
                    }
                    else if (this.aiMode == 1) {
                        // aiMode 1 issues three more lines after its camera reveals, then
                        // continues without delay.
                        this.queueLine(getString(603), 2);
                        this.queueLine(getString(604), 5);
                        this.queueLine(getString(605), 0);
                        this.scriptStep++;
                        break;
                    }
                    else if (this.aiMode == 2) {
                        this.setGridPosition(3, 18);
                        if (isAtCell(3, 18)) {
                            // Three models, kinds 35, 36 and 37, are cleared once the camera is on
                            // (3, 18).
                            this.findModelById((byte) 35).removeStatus((byte) 1);

                            this.findModelById((byte) 36).removeStatus((byte) 1);

                            this.findModelById((byte) 37).removeStatus((byte) 1);

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.setGridPosition(14, 11);
                        if (isAtCell(14, 11)) {
                            this.findModelById((byte) 34).removeStatus((byte) 1);

                            this.findModelById((byte) 35).removeStatus((byte) 1);

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        Player model = this.findModelById((byte) 82);
                        model.moveToWithPath(27, 7, false, false);
                        this.setGridPosition(27, 7);
                        if (model.tileX == 27 && model.tileY == 7) {
                            // The icon is added only on the call where kind 82 arrives at (27, 7),
                            // so it is added once.
                            this.addWithdrawal(model);

                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.setGridPosition(20, 0);
                        if (this.isAtCell(20, 0)) {
                            // Inclusive range 41 to 42: two models are cleared.
                            for (byte i = 41; i <= 42; i++) {
                                this.findModelById(i).removeStatus((byte) 1);
                            }

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        this.setGridPosition(3, 4);
                        if (isAtCell(3, 4)) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.setGridPosition(8, 12);
                        if (isAtCell(8, 12)) {
                            this.findModelById((byte) 36).removeStatus((byte) 1);

                            this.findModelById((byte) 37).removeStatus((byte) 1);

                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        Player model = this.findModelById((byte) 1);
                        model.moveToWithPath(27, 7, false, false);
                        this.setGridPosition(27, 7);
                        if (model.tileX == 27 && model.tileY == 7) {
                            this.addWithdrawal(model);

                            this.scriptStep++;
                        }
                        break;
                    }

                    this.scriptStep++;
                    break;
                // Step 6: further reveals. Scenarios without a branch here skip straight to step
                // 7.
                case 6:
                    if (this.aiMode == 0) {
                        this.setGridPosition(25, 6);
                        // aiMode 0 reveals kinds 30, 32 and 33 once the camera is on (25, 6).
                        if (isAtCell(25, 6)) {

                            this.findModelById((byte) 30).removeStatus((byte) 1);

                            this.findModelById((byte) 32).removeStatus((byte) 1);

                            this.findModelById((byte) 33).removeStatus((byte) 1);

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.aiMode == 2) {
                        this.queueLine(getString(620), 4);
                        this.queueLine(getString(621), 3);

                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.setGridPosition(8, 11);
                        if (this.isAtCell(8, 11)) {
                            this.findModelById((byte) 36).removeStatus((byte) 1);

                            this.findModelById((byte) 37).removeStatus((byte) 1);

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        // The camera is sent to the kind 3 model's own tile. Only after arrival
                        // does that model lose status 1 and the four lines get issued, so they are
                        // issued once.
                        Player model = this.findModelById((byte) 3);

                        this.setGridPosition(model.tileX, model.tileY);
                        if (this.isAtCell(model.tileX, model.tileY)) {
                            model.removeStatus((byte) 1);

                            this.queueLine(getString(745), 6);
                            this.queueLine(getString(746), 4);
                            this.queueLine(getString(747), 2);
                            this.queueLine(getString(748), 9);

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        this.setGridPosition(3, 27);
                        if (isAtCell(3, 27)) {
                            this.scriptStep++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        // Explicit advance, with the same effect as the fallback at the end of
                        // this step.
                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        this.scriptStep++;
                        break;
                    }

                    this.scriptStep++;
                    break;
                // Step 7: last reveal and dialogue before the battle setup steps.
                case 7:
                    if (this.aiMode == 0) {
                        this.setGridPosition(5, 8);
                        if (isAtCell(5, 8)) {
                            this.findModelById((byte) 34).removeStatus((byte) 1);

                            this.findModelById((byte) 35).removeStatus((byte) 1);

                            // Besides clearing kinds 34 and 35, this adds a bar for kind 31.
                            this.addReinforcement(this.findModelById((byte) 31), true);

                            this.scriptStep++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        // Adds bars for kinds 9 and 2, which are the two models whose currentHp the
                        // step 16 victory test for this scenario checks.
                        this.addReinforcement(this.findModelById((byte) 9), true);
                        this.addReinforcement(this.findModelById((byte) 2), true);

                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        // Two lines, then a 10-call wait before step 8.
                        this.queueLine(getString(749), 3);
                        this.queueLine(getString(750), 0);

                        this.scriptStep++;
                        this.delay = 10;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        // Ends the aiMode 9 camera tour on the kind 0 model's current tile.
                        Player model = this.findModelById((byte) 0);
                        this.setGridPosition(model.tileX, model.tileY);
                        if (isAtCell(model.tileX, model.tileY)) {
                            this.scriptStep++;
                        }
                        break;
                    }

                    this.scriptStep++;
                    break;
                // Step 8: closing lines for some scenarios, issued in one call.
                case 8:
                    if (this.subMode == 0 && this.aiMode == 3) {
                        this.queueLine(getString(644), 0);
                        this.queueLine(getString(645), 9);
                        this.queueLine(getString(646), 0);
                        this.queueLine(getString(647), 9);
                        this.queueLine(getString(648), 0);
                        this.queueLine(getString(649), 2);

                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        this.queueLine(getString(676), 0);
                        this.queueLine(getString(677), 2);

                        this.scriptStep++;
                        break;
                    }

                    this.scriptStep++;
                    break;
                // Step 9: advances in every case. The subMode 3 branches do the same thing as the
                // fallback.
                case 9:
                    if (this.subMode == 0 && this.aiMode == 3) {
                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.scriptStep++;
                        break;
                    }

                    this.scriptStep++;
                    break;
                // Step 10: advances with no action.
                case 10:
                    this.scriptStep++;
                    break;
                // Step 11: sets redraw, then advances.
                case 11:
                    this.redraw = true;

                    this.scriptStep++;
                    break;
                // Step 12: prepares the battle. It is called once, because scriptStep moves on
                // in the same call.
                case 12:
                    this.resetBattle();

                    this.scriptStep++;
                    break;
                // Step 13: a label with kind -1, then advance.
                case 13:
                    this.createActorLabel(getString(517), (byte) -1, -1, true, null);

                    this.scriptStep++;
                    break;
                // Step 14: the window from createOptionWin is kept in tacticsWindow.
                case 14:
                    this.tacticsWindow = this.createOptionWin(this, (byte) 1);

                    this.scriptStep++;
                    break;
                // Step 15: marks slot (0, 0) done, just before the battle step begins.
                case 15:
                    this.markDone(0, 0);
                    this.scriptStep++;
                    break;
                // Step 16: the battle step. scriptStep is not advanced here, so every call that
                // passes the gates records progress flags and checks for an outcome.
                case 16:
                    if (this.currentSide == 0 && this.mode == 1 && this.insetSize == 0) {
                        this.markDone(0, 1);
                    }

                    // The slot 2 check comes before slot 2 is marked. Slot 9 is therefore marked
                    // only when isNotDone(0, 2) is already false on entry, which means some
                    // earlier call or other code has marked it. On the first call that marks slot
                    // 2, slot 9 is left alone.
                    if (this.currentSide == 0 && this.hoverUnit != null) {
                        if (!this.isNotDone(0, 2)) {
                            this.markDone(0, 9);

                        }
                        this.markDone(0, 2);
                    }

                    // Same ordering for mode 6: slot 3 is marked only when isNotDone(0, 4) is
                    // false before slot 4 is marked in this call.
                    if (this.currentSide == 0 && this.mode == 6) {
                        if (!this.isNotDone(0, 4)) {
                            this.markDone(0, 3);

                        }
                        this.markDone(0, 4);
                    }

                    // While a mode other than 0 is active, no victory or defeat test runs. The
                    // flags above are still recorded.
                    if (this.mode != 0) {
                        break;
                    }

                    // Scenario victory tests come in two forms. The single-model form needs status
                    // 1 and currentHp at or below 0. The two-model form needs only both currentHp values
                    // at or below 0. Every test also needs healTarget to be null.
                    if (this.aiMode == 0) {
                        Player model = this.findModelById((byte) 81);
                        if (model.hasStatus((byte) 1) && model.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 1) {
                        Player model = this.findModelById((byte) 81);
                        if (model.hasStatus((byte) 1) && model.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 2) {
                        Player model = this.findModelById((byte) 90);
                        if (model.hasStatus((byte) 1) && model.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 3 && this.subMode == 0) {
                        Player model = this.findModelById((byte) 9);
                        Player otherModel = this.findModelById((byte) 2);
                        if (model.currentHp <= 0 && otherModel.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 4 && this.subMode == 0) {
                        Player model = this.findModelById((byte) 1);
                        Player otherModel = this.findModelById((byte) 6);
                        if (model.currentHp <= 0 && otherModel.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 5 && this.subMode == 0) {
                        Player model = this.findModelById((byte) 82);
                        if (model.hasStatus((byte) 1) && model.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 6 && this.subMode == 0) {
                        Player model = this.findModelById((byte) 7);
                        Player otherModel = this.findModelById((byte) 5);
                        if (model.currentHp <= 0 && otherModel.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 7 && this.subMode == 0) {
                        Player model = this.findModelById((byte) 82);
                        Player otherModel = this.findModelById((byte) 3);
                        // Mixed test: kind 82 needs status 1, while kind 3 only needs currentHp at or
                        // below 0.
                        if (model.hasStatus((byte) 1) && model.currentHp <= 0 && otherModel.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 8 && this.subMode == 0) {
                        Player model = this.findModelById((byte) 82);
                        Player otherModel = this.findModelById((byte) 80);
                        if (model.hasStatus((byte) 1) && model.currentHp <= 0 && otherModel.hasStatus((byte) 1) && otherModel.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 9 && this.subMode == 0) {
                        Player model = this.findModelById((byte) 92);
                        if (model.hasStatus((byte) 1) && model.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 3 && this.subMode == 1) {
                        Player model = this.findModelById((byte) 9);
                        Player otherModel = this.findModelById((byte) 6);
                        if (model.currentHp <= 0 && otherModel.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 4 && this.subMode == 1) {
                        Player model = this.findModelById((byte) 4);
                        Player otherModel = this.findModelById((byte) 7);
                        if (model.currentHp <= 0 && otherModel.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 5 && this.subMode == 1) {
                        Player model = this.findModelById((byte) 5);
                        Player otherModel = this.findModelById((byte) 3);
                        if (model.currentHp <= 0 && otherModel.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 6 && this.subMode == 1) {
                        Player model = this.findModelById((byte) 2);
                        Player otherModel = this.findModelById((byte) 8);
                        if (model.currentHp <= 0 && otherModel.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 7 && this.subMode == 1) {
                        Player model = this.findModelById((byte) 1);
                        if (model.hasStatus((byte) 1) && model.currentHp <= 0 && healTarget == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 9 && this.subMode == 1) {
                        // Traces: bossDeadTimes = 3 with bossPhase = 7 calls beginIntro once healTarget is null.
                        // bossDeadTimes = 0 with bossPhase = 4 tests the kind 92 model.
                        // bossDeadTimes = 1 or 2 makes no scenario test at all.
                        if (bossDeadTimes >= 3 && bossPhase >= 7 && healTarget == null) {
                            this.beginIntro();
                        }
                        else if (bossDeadTimes == 0 && bossPhase < 7) {
                            Player model = this.findModelById((byte) 92);
                            if (model.hasStatus((byte) 1) && model.currentHp <= 0 && healTarget == null) {
                                this.beginIntro();
                            }
                        }
                    }

                    // The general tests run after any scenario test, whatever healTarget holds.
                    // Victory is tested before defeat here, so when no kind 2 models remain,
                    // isLost is never evaluated. The short script uses the opposite order.
                    if (this.countModels(-1, -1, (byte) 2) == 0) {
                        this.beginIntro();
                        break;
                    } else if (isLost()) {
                        this.failLevel();
                        break;
                    }

                    break;
                // Step 17: after-battle dialogue. It runs in one call and always advances.
                case 17:
                    if (this.aiMode == 0) {
                        this.queueLine(getString(594), 1);
                        this.queueLine(getString(595), 0);
                    }
                    else if (this.aiMode == 1) {
                        this.queueLine(getString(610), 0);
                    }
                    else if (this.aiMode == 2) {
                        this.findModelById((byte) 80).removeStatus((byte) 1);
                        this.findModelById((byte) 81).removeStatus((byte) 1);
                        this.queueLine(getString(622), 81);
                        this.queueLine(getString(623), 80);

                        this.queueLine(getString(624), 81);
                        this.queueLine(getString(625), 80);
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        // Kinds 9 and 2 are restored before they speak. Status 1 is then cleared
                        // on kind 83 partway through the lines.
                        this.hideRole((byte) 9);
                        this.hideRole((byte) 2);
                        this.queueLine(getString(652), 9);
                        this.queueLine(getString(653), 2);

                        this.queueLine(getString(654), 9);
                        this.queueLine(getString(655), 0);
                        this.queueLine(getString(656), 83);
                        this.queueLine(getString(657), 0);
                        this.findModelById((byte) 83).removeStatus((byte) 1);
                        this.queueLine(getString(658), 83);
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        this.hideRole((byte) 1);
                        this.hideRole((byte) 6);
                        this.queueLine(getString(680), 9);
                        this.queueLine(getString(681), 6);
                        this.queueLine(getString(682), 0);

                        this.queueLine(getString(683), 9);
                        this.queueLine(getString(684), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 5) {
                        this.hideRole((byte) 4);
                        this.hideRole((byte) 8);
                        this.queueLine(getString(710), 9);
                        this.queueLine(getString(711), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 6) {
                        this.hideRole((byte) 5);
                        this.hideRole((byte) 7);
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.hideRole((byte) 3);
                    }
                    else if (this.subMode == 0 && this.aiMode == 8) {
                        this.findModelById((byte) 83).removeStatus((byte) 1);
                        this.queueLine(getString(786), 0);
                        this.queueLine(getString(787), 83);
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.hideRole((byte) 9);
                        // Each model is restored first and then passed to changeToDarkRole with 0.
                        this.changeToDarkRole((byte) 9, (byte) 0);
                        this.hideRole((byte) 6);
                        this.changeToDarkRole((byte) 6, (byte) 0);

                        this.queueLine(getString(842), 0);
                        this.queueLine(getString(843), 9);
                        this.queueLine(getString(844), 6);
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        this.hideRole((byte) 7);
                        this.changeToDarkRole((byte) 7, (byte) 0);
                        this.hideRole((byte) 4);
                        this.changeToDarkRole((byte) 4, (byte) 0);

                        this.queueLine(getString(866), 0);
                        this.queueLine(getString(867), 7);
                        this.queueLine(getString(868), 4);
                    }
                    else if (this.subMode == 1 && this.aiMode == 5) {
                        this.hideRole((byte) 3);
                        this.changeToDarkRole((byte) 3, (byte) 0);
                        this.hideRole((byte) 5);
                        this.changeToDarkRole((byte) 5, (byte) 0);

                        this.queueLine(getString(895), 0);
                        this.queueLine(getString(896), 3);
                        this.queueLine(getString(897), 5);
                    }
                    else if (this.subMode == 1 && this.aiMode == 6) {
                        this.hideRole((byte) 2);
                        this.changeToDarkRole((byte) 2, (byte) 0);
                        this.hideRole((byte) 8);
                        this.changeToDarkRole((byte) 8, (byte) 0);

                        this.queueLine(getString(909), 0);
                        this.queueLine(getString(910), 2);
                        this.queueLine(getString(911), 8);
                    }
                    else if (this.subMode == 1 && this.aiMode == 7) {
                        this.hideRole((byte) 1);
                        this.changeToDarkRole((byte) 1, (byte) 0);

                        // Inclusive loop over kinds 1 to 9, which includes kind 1 again just after
                        // it was changed.
                        for (byte i = 1; i < 10; i++) {
                            this.changeToDarkRole(i, (byte) 0);
                        }

                        this.queueLine(getString(935), 0);
                        this.queueLine(getString(936), 1);

                        Player model = this.findModelById((byte) 83);

                        // Kind 83 is revealed and given its line only when it lacks status 3.
                        // Otherwise it stays unchanged and says nothing.
                        if (!model.hasStatus((byte) 3)) {
                            model.removeStatus((byte) 1);
                            this.queueLine(getString(934), 83);
                        }
                    }
                    else if (this.subMode == 1 && this.aiMode == 9) {
                        // Same thresholds as the step 16 boss test. The other branch applies only
                        // when bossPhase is below 7 and bossDeadTimes is exactly 1.
                        if (bossPhase >= 7 && bossDeadTimes >= 3) {
                            this.queueLine(getString(1008), 92);
                            this.queueLine(getString(1009), 0);
                            this.queueLine(getString(1010), 92);
                            this.queueLine(getString(1011), 0);
                            this.queueLine(getString(1012), 92);
                        }
                        else if (bossPhase < 7 && bossDeadTimes == 1) {
                            this.queueLine(getString(995), 0);
                            this.queueLine(getString(996), 83);
                            this.addWithdrawal(this.findModelById((byte) 83));
                        }
                    }

                    this.scriptStep++;
                    break;
                // Step 18: one-call effects. Every scenario advances.
                case 18:
                    if (this.aiMode == 2) {
                        Player model = this.findModelById((byte) 81);
                        // Centres the effect on the point 12 pixels right of and below the model's
                        // pixel origin. For example, an effect 48 wide and 32 high gives x =
                        // x + 12 - 24 = x - 12 and y = y + 12 - 16 = y - 4.
                        this.addEffect(this.attackEffect, model.x + 12 - (this.attackEffect.width >> 1), model.y + 12 - (this.attackEffect.height >> 1), 0, 0, 1, 100);
                        model.stun(3);
                        this.queueLine(getString(626), 81);
                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.addWithdrawal(this.findModelById((byte) 83));
                        this.scriptStep++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        Player model = this.findModelById((byte) 83);
                        // Kind 83 speaks and gets an icon only while its currentHp is above 0 and it
                        // lacks status 1.
                        if (model.currentHp > 0 && !model.hasStatus((byte) 1)) {
                            this.queueLine(getString(840), 83);
                            this.addWithdrawal(model);
                        }

                        this.scriptStep++;
                        break;
                    }

                    this.scriptStep++;
                    break;
                // Step 19: closing dialogue for aiMode 2 and the subMode 0, aiMode 3 script.
                case 19:
                    if (this.aiMode == 2) {
                        this.addWithdrawal(this.findModelById((byte) 81));

                        this.queueLine(getString(627), 5);
                        this.queueLine(getString(628), 80);

                        this.queueLine(getString(629), 0);
                        this.queueLine(getString(630), 80);

                        this.queueLine(getString(631), 0);
                        this.queueLine(getString(632), 7);
                        this.queueLine(getString(633), 4);

                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.queueLine(getString(659), 2);
                        this.queueLine(getString(660), 9);

                        this.queueLine(getString(661), 0);
                        this.queueLine(getString(662), 9);

                        this.queueLine(getString(663), 2);
                        this.queueLine(getString(664), 0);
                    }

                    this.scriptStep++;
                    break;
                // Step 20: for aiMode 2, starts a screen shake and holds the final step back for
                // 20 calls.
                case 20:
                    if (this.aiMode == 2) {
                        this.startShake(800, true);
                        this.delay = 20;
                        this.scriptStep++;
                        break;
                    }

                    this.scriptStep++;
                    break;
                // Step 21: completes the level. scriptStep stays at 21.
                case 21:
                    this.completeLevel();
                    break;
            }

        // Reached after any step of either script, but never after the early returns above. For
        // team 0 with hasTarget set, the terrain at the unit's tile decides how the reward is
        // handled.
        if (this.hoverUnit != null)
            if (this.hoverUnit.team == 0 && hasTarget) {
                byte terrain;
                if ((terrain = terrainAt(this.hoverUnit.tileX, this.hoverUnit.tileY)) == 7) {
                    // The && short-circuits, so the reward is attempted only when pendingDrop is
                    // set. Flag 85 is placed on the tile only when applyBattleReward returns true.
                    if (this.pendingDrop && applyBattleReward(this.hoverUnit)) {
                        setFlag((byte) 85, this.hoverUnit.tileX, this.hoverUnit.tileY);
                    }
                }
                else if (terrain == 6) {
                    // Terrain 6 also needs pendingDrop, but the result of applyBattleReward is not
                    // used and no flag is set.
                    if (this.pendingDrop) {
                        applyBattleReward(this.hoverUnit);
                    }
                }
                else {
                    // On any other terrain the reward is applied whether or not pendingDrop is
                    // set.
                    applyBattleReward(this.hoverUnit);
                }
            }

        // Resetting here means each reward is tried at most once per full pass. hoverUnit,
        // hasTarget and pendingDrop must be set again before the next call that reaches this
        // point.
        this.hoverUnit = null;
        this.hasTarget = false;
        this.pendingDrop = false;
    }

    /*
    * Loads and sets up one round of a grid game with units. It reads map files, tile and portrait
    * images and unit placement files, resets per-round state, and keeps a scrolling view over a grid
    * of 24-pixel cells. startLevel is the entry point: it clears state, then calls loadMap to read
    * the grid and event table, then loadRoundPlayers to place units. loadMap must run first, because
    * placement sizes its scratch grid from mapRows and mapCols, and loadMapImages reads the tile bit
    * sets that loadMap fills. scrollToward moves the clamped view offsets toward a target in bounded
    * steps, and jumpToCell sets them at once.
    */
    /**
     * Rows subtracted from the screen height when unloadRoundImages sets the view; showTitleScreen gives
     * the view the full screen height instead.
     */
    public static byte MARGIN = 37;
    public GameImage[] mapTileImages;
    public GameImage[] altTileSprites;
    // bit set of the tile images used by the current map (tile ids 64..127)
    public long highTileBits;
    public GameImage overlayImage;
    public GameImage frameImage;
    public Player markedUnit;
    public Player pairedUnit;
    public Player previousUnit;
    public Player nextUnit;
    public Vector highlightList;
    /**
     * Passed as the second GameImage argument in loadMapImages: index 1 in the subMode 1 case with
     * aiMode above 2 and not 7, otherwise index 0.
     */
    public static final byte[] tileSetIds = {1, 8};
    public byte auxState;
    public short playerStrength;
    public boolean interrupted;
    public boolean loading;
    public boolean firstTurn = true;
    public boolean needsRepaint = true;
    public boolean cursorChanged;
    /**
     * One two-byte {x, y} entry per map cell whose terrain is 7 or 9, filled by loadMap for every
     * map except the world map.
     */
    public byte[][] changeGrids;
    /**
     * Map size in pixels (mapCols * 24 by mapRows * 24), set at the end of loadMap and used by
     * the clamp methods.
     */
    public int mapPixelWidth;
    public int mapPixelHeight;
    public Player[] reachableUnits;
    public Player[] attackableUnits;
    /**
     * Static id of the map whose event table is in eventTable; it holds the adjusted file id,
     * after the +7 shift in loadMap; -1 until a stage map is read.
     */
    public static byte lastMapId = -1;
    public GameImage[] buttonImages;
    public static short playMinutes;

    private void setGridPosition(int x, int y)
    {
        // Updating the cursor also moves the camera sprite and re-reads activeUnit from the new
        // cell; cursorChanged then tells later code that the selection may differ.
        this.cursorX = x;
        this.cursorY = y;
        cameraSprite.setPosition(x * 24, y * 24);
        activeUnit = getModel(this.cursorX, this.cursorY);
        cursorChanged = true;
    }

    private boolean isAtCell(int x, int y)
    {
        // The cell's centre pixel is x * 24 + 12, so cell (3, 2) is tested at pixel (84, 60).
        return isAtPixel(x * 24 + 12, y * 24 + 12);
    }

    private boolean isAtPixel(int x, int y)
    {
        // True only when the current offsets already equal the clamped offsets for that pixel;
        // near a map edge, many pixels clamp to the same offset and all count as reached.
        return (offsetX == clampOffsetX(x)) && (offsetY == clampOffsetY(y));
    }

    private void jumpToCell(int x, int y)
    {
        setGridPosition(x, y);
        // Unlike scrollToward, the offset is set in one step, so the view jumps with no animation.
        setOffset(x * 24 + 12, y * 24 + 12);
    }

    private void setOffset(int x, int y)
    {
        offsetX = clampOffsetX(x);
        offsetY = clampOffsetY(y);
    }

    private void centerOnUnit()
    {
        if (activeUnit == null)
        {
            // With no active unit, the view follows the centre of the camera sprite's cell
            // instead.
            scrollToward(cameraSprite.x + 12, cameraSprite.y + 12);
            return;
        }
        scrollToward(activeUnit.x + 12, activeUnit.y + 12);
    }

    private int clampOffsetX(int x)
    {
        int offset;
        // When the map is wider than the view, the offset puts pixel x at centerX, clamped to
        // viewWidth - mapPixelWidth..0. Example: viewWidth 240, centerX 120, mapPixelWidth 480: x = 60 gives
        // 60, clamped to 0; x = 300 gives -180; x = 460 gives -340, clamped to -240.
        if (mapPixelWidth > viewWidth)
        {
            if ((offset = centerX - x) > 0)
            {
                offset = 0;
            }
            else if (offset < viewWidth - mapPixelWidth)
            {
                offset = viewWidth - mapPixelWidth;
            }
        }
        else
        {
            // When the map fits in the view, the offset ignores x and centres the map; for
            // example, viewWidth 240 and mapPixelWidth 192 give 24.
            offset = (viewWidth - mapPixelWidth) / 2;
        }
        return offset;
    }

    private int clampOffsetY(int y)
    {
        int offset;
        // Same rule as clampOffsetX along the vertical axis; viewHeight changes between round and
        // out-of-round screens, which moves these clamp limits.
        if (mapPixelHeight > viewHeight)
        {
            if ((offset = centerY - y) > 0)
            {
                offset = 0;
            }
            else if (offset < viewHeight - mapPixelHeight)
            {
                offset = viewHeight - mapPixelHeight;
            }
        }
        else
        {
            offset = (viewHeight - mapPixelHeight) / 2;
        }
        return offset;
    }

    // Moves the view half way towards the target, step clamped to scrollMinStep..scrollMaxStep.
    private void scrollToward(int x, int y)
    {
        // atTarget stays true only when neither axis needed a step during this call.
        atTarget = true;
        int targetX = clampOffsetX(x);
        int targetY = clampOffsetY(y);
        int dx;
        if ((dx = targetX - offsetX) != 0)
        {
            // Each axis moves half the remaining distance, clamped to
            // scrollMinStep..scrollMaxStep. Example with the defaults 1 and 12, starting at 0
            // toward -30: -15 is clamped to -12, then steps of -9, -4, -2, -1, -1 follow, and the
            // last -1 comes from raising a half of 0 to the minimum, reaching -30.
            int step = dx / 2;
            if (dx < 0)
            {
                if (step > -scrollMinStep)
                {
                    step = -scrollMinStep;
                }
                else if (step < -scrollMaxStep)
                {
                    step = -scrollMaxStep;
                }
            }
            else if (step < scrollMinStep)
            {
                step = scrollMinStep;
            }
            else if (step > scrollMaxStep)
            {
                step = scrollMaxStep;
            }
            offsetX += step;
            atTarget = false;
        }
        int dy;
        if ((dy = targetY - offsetY) != 0)
        {
            // The vertical axis is handled on its own, so a diagonal move can finish on one axis
            // before the other.
            int step = dy / 2;
            if (dy < 0)
            {
                if (step > -scrollMinStep)
                {
                    step = -scrollMinStep;
                }
                else if (step < -scrollMaxStep)
                {
                    step = -scrollMaxStep;
                }
            }
            else if (step < scrollMinStep)
            {
                step = scrollMinStep;
            }
            else if (step > scrollMaxStep)
            {
                step = scrollMaxStep;
            }
            offsetY += step;
            atTarget = false;
        }
    }

    private void showTitleScreen() throws Exception
    {
        // Sets loading and repaints at once before the slow image work, then clears loading after
        // the view has been set for the title screen.
        GameEngine.stopSound();
        loading = true;
        GameScreen.engine.repaintNow();
        portraitImages = null;
        loadTitleImages();
        // gameState is set before onShow runs, so onShow sees the title state.
        gameState = 4;
        aiEnabled = true;
        onShow();
        // The title screen uses the full screen height; unloadRoundImages takes back MARGIN when
        // it leaves.
        viewHeight = screenHeight;
        centerY = viewHeight >> 1;
        needsRepaint = true;
        dialogOpen = false;
        loading = false;
        GameEngine.playSound(0, 0);
    }

    private void loadTitleImages() throws Exception
    {
        // Asks the VM for a collection before new images are made, as the other image loaders here
        // also do.
        System.gc();
        if (cursorSprite == null)
        {
            cursorSprite = new GameImage("splash");
        }
        if (tiles == null)
        {
            tiles = new GameImage[2];
        }
        // Only missing entries are made, so calling this again after a partial load keeps the
        // images that already exist.
        for (int i = 0; i < tiles.length; i++)
        {
            if (tiles[i] == null)
            {
                tiles[i] = new GameImage("title_0" + i);
            }
        }
    }

    private void unloadRoundImages() throws Exception
    {
        // Releases every image set that belongs to the round, then sets a view height shorter by
        // MARGIN and switches to gameState 11, sub-state 0.
        cursorSprite = null;
        tiles = null;
        walkerUnit = null;
        roamingUnit = null;
        buttonImages = null;
        altTileSprites = null;
        portraitImages = null;
        System.gc();
        viewHeight = screenHeight - MARGIN;
        centerY = viewHeight >> 1;
        GameEngine.stopSound();
        gameState = 11;
        mode = 0;
    }

    public final GameImage getPortrait(int portIdx, Player player, boolean reload)
    {
        // The cache can be null after showTitleScreen or unloadRoundImages; it is rebuilt empty here on
        // first use.
        if (portraitImages == null)
        {
            portraitImages = new GameImage[24];
        }
        // Validate the portrait index.
        if (portIdx < 0 || portIdx >= portraitImages.length)
        {
            return null;
        }
        try
        {
            // A cached image is returned as is unless reload is true, which rebuilds it even for a
            // different player.
            if (portraitImages[portIdx] == null || reload)
            {
                // Indexes below 10 are written with two digits; some units use the "D" variant.
                String numStr = portIdx < 10 ? "portraits_0" + portIdx : "portraits_" + portIdx;
                // Both branches pick the "D" image for a team 2 unit below id 10 in subMode 0, or
                // a team 0 unit below id 10 in subMode 1 with aiMode above 2. Example: index 5
                // loads "portraits_05" or "Dportraits_05", and index 12 loads "portraits_12" or
                // "Dportraits_12".
                if (portIdx < 10)
                {
                    if (player != null)
                    {
                        portraitImages[portIdx] = (((player.team == 2 && player.unitId < 10 && subMode == 0)
                                                 || (player.team == 0 && player.unitId < 10 && subMode == 1 && aiMode > 2))
                                                ? new GameImage("Dportraits_0" + portIdx)
                                                : new GameImage(numStr));
                    }
                    else
                    {
                        portraitImages[portIdx] = new GameImage(numStr);
                    }
                }
                else if (player != null)
                {
                    portraitImages[portIdx] = (((player.team == 2 && player.unitId < 10 && subMode == 0)
                                             || (player.team == 0 && player.unitId < 10 && subMode == 1 && aiMode > 2))
                                            ? new GameImage("Dportraits_" + portIdx)
                                            : new GameImage("portraits_" + portIdx));
                }
                else
                {
                    portraitImages[portIdx] = new GameImage("portraits_" + portIdx);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while making the image returns null for this call instead of passing the
            // exception on.
            return null;
        }
        return portraitImages[portIdx];
    }

    // Index `idx` is tested as a bit; idx 64..127 map to bits 0..63 of the second long.
    private boolean isTileUsed(int idx)
    {
        if (idx >= 64)
        {
            // Example: idx 70 tests bit 6 of highTileBits, and idx 5 tests bit 5 of lowTileBits.
            if ((highTileBits & (1L << (idx - 64))) != 0L)
            {
                return true;
            }
        }
        else if ((lowTileBits & (1L << idx)) != 0L)
        {
            return true;
        }
        return false;
    }

    private void loadMapImages() throws Exception
    {
        GameEngine.log("mmmmmmmmmm");
        mapTileImages = null;
        System.gc();
        // The table is rebuilt with 100 slots, and only tile ids marked by loadMap get an image,
        // so unused ids stay null and ids 100..127 are never loaded.
        mapTileImages = new GameImage[100];
        for (int i = 0; i < 100; i++)
        {
            if (isTileUsed(i))
            {
                // The same split by tile set is done for one-digit and two-digit names; ids below
                // 10 get a leading zero, so id 7 loads "map_07".
                if (i < 10)
                {
                    if (subMode == 1 && aiMode != 7 && aiMode > 2)
                    {
                        mapTileImages[i] = new GameImage("map_0" + i, tileSetIds[1]);
                    }
                    else
                    {
                        mapTileImages[i] = new GameImage("map_0" + i, tileSetIds[0]);
                    }
                }
                else if (subMode == 1 && aiMode != 7 && aiMode > 2)
                {
                    mapTileImages[i] = new GameImage("map_" + i, tileSetIds[1]);
                }
                else
                {
                    mapTileImages[i] = new GameImage("map_" + i, tileSetIds[0]);
                }
            }
        }
        GameEngine.log("round====" + aiMode);
    }

    private void startLevel(int mapId, boolean initPlayers, boolean loadEnemies) throws Exception
    {
        GameEngine.stopSound();
        mapEffects = new Vector();
        firstTurn = true;
        interrupted = false;
        finished = false;
        path = null;
        damageLog.removeAllElements();
        actionQueue.removeAllElements();
        targetUnit = null;
        pairedUnit = null;
        markedUnit = null;
        // Resets per-round state in a fixed order: unit state through resetUnits, then pathfinding
        // and marking grids, then the map, then units from the placement file, because readPlayers
        // needs the map size that loadMap sets.
        doneFlags[2] = 0;
        doneFlags[1] = 0;
        roundNumber = 1;
        if (aiMode == 0 && (flags2 & 8) == 0)
        {
            // roundNumber was just set to 1, so level restarts at 1 here, but only when aiMode is 0
            // and bit 3 of flags2 is clear.
            level = roundNumber;
            playerStrength = 0;
            deathCount = 0;
        }
        currentSide = 0;
        scriptStep = 0;
        resetUnits(initPlayers);
        reachableUnits = null;
        attackableUnits = null;
        highlightList = null;
        previousUnit = null;
        nextUnit = null;
        heuristics = null;
        unitMap = null;
        mustAlivePlayers = null;
        tileFlags = null;
        markMap = null;
        goalGrid = null;
        moved = true;
        if (mode2 == 0)
        {
            // The title is built from subMode, mapId, playMinutes and flags2 before the map is
            // loaded, and only when mode2 is 0.
            message = buildWayDescription(subMode, mapId, playMinutes, false, flags2);
        }
        loadMap(mapId);
        // The string is chosen by subMode, from 177 or from 189 plus routeStageIndex(mapId); any mapId
        // of 17 or more uses string 204 instead.
        String battleName = subMode == 0
                            ? GameScreen.getString(177 + routeStageIndex(mapId))
                            : GameScreen.getString(189 + routeStageIndex(mapId));
        if (mapId >= 17)
        {
            battleName = GameScreen.getString(204);
        }
        menuPanel = createText(wayName(mapId, subMode), battleName, viewHeight, -1);
        menuPanel.fillColor = 2181250;
        menuPanel.borderColor = 140117;
        if (loadEnemies)
        {
            // The placement file is p(mapId + 7) only for subMode 1 with aiMode from 3 to 16;
            // every other case reads p(mapId).
            if (aiMode < 17)
            {
                if (subMode == 1 && aiMode > 2)
                {
                    GameEngine.log("黑暗路线_round+7=" + mapId + 7);
                    loadRoundPlayers(mapId + 7);
                }
                else
                {
                    GameEngine.log("光明路线_round=" + mapId);
                    loadRoundPlayers(mapId);
                }
            }
            else
            {
                GameEngine.log("遭遇战_round=" + mapId);
                loadRoundPlayers(mapId);
            }
            // Computed after units are placed, so it sees the units just loaded.
            mustAlivePlayers = getMustAlivePlayers();
        }
        victory = false;
        dialogOpen = false;
        hoverUnit = null;
        activeUnit = null;
        // Cleared last, after all the loading is done.
        ConnectState.response = null;
    }

    private void resetUnits(boolean full)
    {
        if (full)
        {
            // A full reset empties every side's slot table and unit list, restarts the pending
            // list and sets money to 5000; a partial reset keeps the units and clears only the
            // selection fields below.
            for (int i = 0; i < teamCount; i++)
            {
                clearUnitSlot(i);
            }
            unitList = new Vector();
            Player.pendingData = new Vector();
            Player.money = 5000;
        }
        candidateUnits = null;
        activeUnit = null;
        currentUnit = null;
    }

    private void clearUnitSlot(int slot)
    {
        unitGrid[slot] = null;
        unitCount[slot] = 0;
        unitGrid[slot] = new Player[127];
    }

    /**
     * Map file layout: column count byte, row count byte, then rows * columns tile bytes row by
     * row, then (only when the map id changed) an event count and the event records.
     */
    private void loadMap(int mapId) throws Exception
    {
        GameEngine.log("LoadMap level=" + mapId);
        GameEngine.log("wayID=" + subMode);
        DataInputStream stream = null;
        // mapId -1 reads the "world" file; for it, tile bits, change grids and events are all
        // skipped.
        if (mapId == -1)
        {
            stream = new DataInputStream(GameEngine.getResourceStream("world"));
        }
        else
        {
            // In subMode 1, maps 3..16 are read from a file 7 higher (map 5 reads "m12"); the
            // shifted id is also the one compared with and stored in lastMapId.
            if (subMode == 1 && mapId >= 3 && mapId < 17)
            {
                mapId += 7;
            }
            else
            {
                GameEngine.log("遭遇战loadMap");
            }
            GameEngine.log("Load---m" + mapId);
            stream = new DataInputStream(GameEngine.getResourceStream("m" + mapId));
        }
        tileFlags = null;
        markMap = null;
        goalGrid = null;
        mapCols = stream.readByte();
        mapRows = stream.readByte();
        GameEngine.log("LoadMap mapColumns=" + mapCols);
        GameEngine.log("LoadMap mapRows=" + mapRows);
        tileFlags = new byte[mapRows][mapCols];
        markMap = new byte[mapRows][mapCols];
        goalGrid = new byte[mapRows][mapCols];
        lowTileBits = 0x00L;
        highTileBits = 0x00L;
        int count = 0;
        // Scratch space for at most 40 cell positions; rows of it are shared, not copied, into
        // changeGrids.
        byte[][] positionsBuf = new byte[40][2];
        GameEngine.log("111111111111");
        for (int y = 0; y < mapRows; y++)
        {
            for (int x = 0; x < mapCols; x++)
            {
                tileFlags[y][x] = stream.readByte();
                if (mapId == -1)
                {
                    continue;
                }
                // Marks the tile id in one of two 64-bit sets: tile 70 sets bit 6 of highTileBits, and
                // tile 5 sets bit 5 of lowTileBits. loadMapImages later loads only the marked ids.
                if (tileFlags[y][x] >= 64)
                {
                    highTileBits |= 1L << (tileFlags[y][x] - 64);
                }
                else
                {
                    lowTileBits |= 1L << tileFlags[y][x];
                }
                byte terrain;
                if ((terrain = terrainAt(x, y)) == 7 || terrain == 9)
                {
                    // Cells are counted in row order, so changeGrids lists them by row and then by
                    // column.
                    if (count >= 40)
                    {
                        GameEngine.log("$loadMap() error: mapChangeGrids size >=30!! k1==" + count);
                        GameEngine.showError("loadMap() error: mapChangeGrids size >=30!!");
                    }
                    positionsBuf[count][0] = (byte) x;
                    positionsBuf[count][1] = (byte) y;
                    count++;
                }
            }
        }
        GameEngine.log("每次都加载 加入宝箱打开的图片");
        // Bit 21 of highTileBits is always set, so tile id 85 is marked as used on every load even when
        // no cell holds it.
        highTileBits |= 0x200000L;
        if (mapId != -1)
        {
            // Sized to the exact count, so an empty array means no cell had terrain 7 or 9.
            changeGrids = new byte[count][];
            for (short n = 0; n < count; n++)
            {
                changeGrids[n] = positionsBuf[n];
            }
            if (lastMapId != mapId)
            {
                lastMapId = (byte) mapId;
                int goodCount;
                // read() returns -1 at the end of the stream, so a file with no event section also
                // skips the table, and the previous eventTable is kept.
                if ((goodCount = stream.read()) > 0)
                {
                    GameEngine.log("loadGoods goodsNum==" + goodCount);
                    eventTable = new byte[goodCount][7];
                    for (int goodsIndex = 0; goodsIndex < goodCount; goodsIndex++)
                    {
                        boolean useRandom = false;
                        int lowRange = 0;
                        // Each record is 7 bytes: type, two bytes read as is, then a payload in
                        // bytes 3..6 that depends on the type.
                        eventTable[goodsIndex][0] = stream.readByte();   // type
                        eventTable[goodsIndex][1] = stream.readByte();
                        eventTable[goodsIndex][2] = stream.readByte();
                        switch (eventTable[goodsIndex][0])
                        {
                        case 1:
                            eventTable[goodsIndex][3] = stream.readByte();
                            break;
                        case 4:
                            // Type 4 reads a low bound and then (in case 2) a high bound, draws a
                            // value with randomRange, and stores it in the same layout as type 2.
                            lowRange = stream.readInt();
                            useRandom = true;
                            // fall through
                        case 2:
                            {
                                int value = stream.readInt();
                                if (useRandom)
                                {
                                    value = GameEngine.randomRange(lowRange, value);
                                }
                                // The int is stored big-endian across bytes 3..6; for example, 300
                                // (0x0000012C) becomes 0, 0, 1, 44.
                                eventTable[goodsIndex][3] = (byte) (value >> 24 & 0xFF);
                                eventTable[goodsIndex][4] = (byte) (value >> 16 & 0xFF);
                                eventTable[goodsIndex][5] = (byte) (value >> 8 & 0xFF);
                                eventTable[goodsIndex][6] = (byte) (value & 0xFF);
                                break;
                            }
                        case 3:
                            {
                                // weighted random pick out of a list of items
                                int roll = GameEngine.randomBelow(100);
                                byte chosen = 0;
                                byte listLen;
                                byte[] items = new byte[listLen = stream.readByte()];
                                byte[] weights = new byte[listLen];
                                for (int entry = 0; entry < listLen; entry++)
                                {
                                    items[entry] = stream.readByte();
                                    weights[entry] = stream.readByte();
                                    if (roll >= 0 && roll < weights[entry])
                                    {
                                        chosen = items[entry];
                                    }
                                    roll -= weights[entry];
                                }
                                eventTable[goodsIndex][3] = chosen;
                                break;
                            }
                        default:
                            GameEngine.showError("loadMap() error: no such goods type! goodsType=" + eventTable[goodsIndex][0]);
                            break;
                        }
                    }
                }
            }
        }
        GameEngine.log("4666");
        // Pixel size of the map, which clampOffsetX and clampOffsetY use to decide between
        // clamping and centring.
        mapPixelWidth = mapCols * 24;
        mapPixelHeight = mapRows * 24;
        stream.close();
    }

    private void loadRoundPlayers(int round) throws Exception
    {
        GameEngine.log("loadRoundPlayer() p=" + round);
        DataInputStream stream = new DataInputStream(GameEngine.getResourceStream("p" + round));
        readPlayers(stream);
        stream.close();
    }

    private void readPlayers(DataInputStream stream) throws Exception
    {
        // Scratch grid of placement state for this file only: 1 is a taken cell, 2 is a free cell
        // counted for the current unit's random pick, and 0 is unused.
        byte[][] zoneMap = new byte[mapRows][mapCols];
        byte count = stream.readByte();
        for (int i = 0; i < count; i++)
        {
            byte gx = -1;
            byte gy = -1;
            byte kind = stream.readByte();
            byte jobCode = stream.readByte();
            byte[] customStats = new byte[8];
            byte level;
            // Only kind 0 carries eight stat bytes; for other kinds customStats stays all zero.
            if (kind == 0)
            {
                stream.read(customStats);
            }
            byte unitId = stream.readByte();
            // A stored level above 0 is lowered by one; 0 and negative values are kept as read.
            if ((level = stream.readByte()) > 0)
            {
                level--;
            }
            byte team = stream.readByte();
            // For kind 1 outside aiMode 17 and above, the file level is replaced by entry 8 of
            // Player.teamMaxStats for team 2, or entry 9 for other teams, when that table exists.
            if (kind == 1 && aiMode < 17)
            {
                GameEngine.log("固定属性值");
                if (Player.teamMaxStats != null)
                {
                    if (team == 2)
                    {
                        GameEngine.log("设置敌人等级");
                        level = Player.teamMaxStats[8];
                    }
                    else
                    {
                        GameEngine.log("设置我军等级");
                        level = Player.teamMaxStats[9];
                    }
                }
            }
            stream.readByte();   // skipped
            byte statusFlags = stream.readByte();
            byte queueIndex = stream.readByte();
            byte randomEquip = stream.readByte();
            byte[] goods = new byte[3];
            stream.read(goods);
            // Keeps only the goods slot whose index equals the random pick and zeroes the others.
            if (randomEquip == 1)
            {
                // keep only one randomly chosen item
                int pick = GameEngine.randomInt(2);
                for (int slot = 0; slot < goods.length; slot++)
                {
                    if (slot != pick)
                    {
                        goods[slot] = 0;
                    }
                }
            }
            byte secondary = stream.readByte();
            byte rectCount = stream.readByte();
            // A rectangle count of 0 means the next two bytes are a fixed cell; fixed cells are
            // not checked against zoneMap.
            if (rectCount == 0)
            {
                gx = stream.readByte();
                gy = stream.readByte();
            }
            else
            {
                // pick a random free cell inside the listed rectangles
                GameEngine.log("==========================================================================");
                int posCount = 0;
                for (int rect = 0; rect < rectCount; rect++)
                {
                    byte x0 = stream.readByte();
                    byte y0 = stream.readByte();
                    byte x1 = stream.readByte();
                    byte y1 = stream.readByte();
                    GameEngine.log(rect + ":" + x0 + "," + y0 + "---" + x1 + "," + y1);
                    for (byte cx = x0; cx <= x1; cx++)
                    {
                        for (byte cy = y0; cy <= y1; cy++)
                        {
                            // Cells in overlapping rectangles and cells taken by earlier units are
                            // counted once or not at all; two 2x2 rectangles sharing one column
                            // give 6 candidates, not 8.
                            if (zoneMap[cy][cx] != 1 && zoneMap[cy][cx] != 2)
                            {
                                zoneMap[cy][cx] = 2;
                                posCount++;
                            }
                        }
                    }
                }
                int pickIndex = 0;
                if (posCount != 0)
                {
                    pickIndex = GameEngine.randomBelow(posCount);
                    int index = 0;
                    // Candidates are numbered column by column (x outer, y inner), and the one
                    // matching pickIndex is chosen; every candidate is reset to 0 so that the next unit
                    // starts clean.
                    for (byte cx = 0; cx < mapCols; cx++)
                    {
                        for (byte cy = 0; cy < mapRows; cy++)
                        {
                            if (zoneMap[cy][cx] == 2)
                            {
                                if (index == pickIndex)
                                {
                                    gx = cx;
                                    gy = cy;
                                }
                                index++;
                                zoneMap[cy][cx] = 0;
                            }
                        }
                    }
                }
                GameEngine.log("==========================================================================");
                GameEngine.log("总数[位置点]: " + posCount);
                GameEngine.log("随机生成[位置点]: " + pickIndex);
                GameEngine.log("gx: " + gx);
                GameEngine.log("gy: " + gy);
                GameEngine.log("==========================================================================");
            }
            if (gx != -1 && gy != -1)
            {
                // Marking the cell as taken keeps later units with rectangles in this file off it.
                zoneMap[gy][gx] = 1;
                Player existing = null;
                if (team != 2)
                {
                    existing = findModelById(unitId);
                }
                // A non-enemy unit id that findModelById already finds, with queue index 0, is
                // moved to the new cell and keeps its own stats and goods; no new player is made.
                if (existing != null && queueIndex == 0)
                {
                    existing.statusFlags = statusFlags;
                    if (aiMode == 0)
                    {
                        existing.removeStatus((byte) 1);
                    }
                    existing.setTile(gx, gy);
                }
                else
                {
                    Player player;
                    (player = Player.createRegisteredPlayer(jobCode, team, gx, gy)).unitId = unitId;
                    player.levelId = level;
                    GameEngine.log("level=" + player.levelId);
                    player.jobGroup = Player.getJobGroup(player.jobClass);
                    if (player.isMonster() && goodsImages.frames != null && player.jobGroup != 11)
                    {
                        player.badge = goodsImages.frames[9];
                    }
                    // The eight stat bytes are always copied, so these are zero unless kind is 0;
                    // for kind 1 they are then replaced by makePlayerValues.
                    player.statHp       = customStats[0];
                    player.statAttack   = customStats[1];
                    player.statDefense  = customStats[2];
                    player.statSpeed    = customStats[3];
                    player.statHit      = customStats[4];
                    player.statAvoid    = customStats[5];
                    player.critRate     = customStats[6];
                    player.statMove    = customStats[7];
                    for (int slot = 0; slot < goods.length; slot++)
                    {
                        // Unit 83 gets 99 of goods id 6; for unit 0, the first slot is replaced by
                        // goods 101 (subMode 0) or 102 (subMode 1), and the other slots are kept.
                        if (player.unitId == 83 && goods[slot] == 6)
                        {
                            player.addGoods(goods[slot], (byte) 99);
                        }
                        else if (player.unitId == 0)
                        {
                            if (slot == 0)
                            {
                                if (subMode == 0)
                                {
                                    player.addGoods((byte) 101, (byte) -1);
                                }
                                else
                                {
                                    player.addGoods((byte) 102, (byte) -1);
                                }
                            }
                            else
                            {
                                player.addGoods(goods[slot], (byte) -1);
                            }
                        }
                        else
                        {
                            player.addGoods(goods[slot], (byte) -1);
                        }
                    }
                    player.secondaryItem = secondary;
                    player.statusFlags = statusFlags;
                    player.queueIndex = queueIndex;
                    if (kind == 1)
                    {
                        // A team 0 unit below id 10 takes its values from its own unit id; every
                        // other kind 1 unit uses 10 plus its job class and 10 plus its job id.
                        if (player.unitId < 10)
                        {
                            if (player.team == 0)
                            {
                                Player.makePlayerValues(player, player.unitId, player.unitId);
                            }
                            else
                            {
                                Player.makePlayerValues(player, 10 + player.jobClass, 10 + player.jobGroup);
                            }
                        }
                        else
                        {
                            Player.makePlayerValues(player, 10 + player.jobClass, 10 + player.jobGroup);
                        }
                    }
                    if (player.team == 0)
                    {
                        // For team 0 with bit 0x20 of the queue index set, a unit found by
                        // nullUnit takes the cell and the status flags, and the new player is
                        // removed and skipped.
                        if ((player.queueIndex & 0x20) != 0)
                        {
                            Player spare;
                            if ((spare = nullUnit()) != null)
                            {
                                spare.statusFlags = statusFlags;
                                spare.setTile(gx, gy);
                                player.removeFromWorld();
                                continue;
                            }
                            player.removeFromWorld();
                        }
                    }
                    // Reached for every new player except the one replaced by a spare unit above.
                    Player.initPlayer(player);
                }
            }
            else
            {
                // A unit whose rectangles had no free cell is skipped with only a log line.
                GameEngine.log("NO position to disPlayer!!!!!!!!!!!!!!!!!!!!!!! _id==" + unitId);
            }
        }
    }

    /*
    * Runs the world-map part of the game on top of GameScreen. It walks a route of stages, restarts
    * levels, picks unit sprites and converts settings and game state to bytes. runStageStep is a step
    * machine keyed on stageStep: it moves along routeTable[subMode][worldRound] and marks
    * stageVisited. When beginStageAdvance raises pendingAdvance, it unloads and reloads the level
    * under the busy flag. Each route entry goes through routeStageIndex to a stage slot, and that
    * slot gives a map cell from stageCells. startGame resets this state and calls enterWorldMap to
    * rebuild the map. buildSaveData and loadSaveData must read and write the same byte order.
    */
    public FloatingText titleBar;
    public FloatingText infoBox;
    public FloatingText hintBox;
    public FloatingText messageBox;
    public FloatingText overlayPanel;
    public GameImage selectedTile;
    /**
     * Holds 24 images; enterWorldMap sets it to null when the map is rebuilt.
     */
    public GameImage[] tileRow = new GameImage[24];
    public GameSprite iconSprite;
    public int boardSize;
    public boolean pendingAdvance;
    /**
     * spawnRoamingUnit compares this with clock and acts at most once per 10000 clock units.
     */
    public long lastSpawnTime;
    public FloatingText menuButton;
    public static long lastTickMs;
    public static long pausedMs;
    public String[] menuLabels = new String[]{GameScreen.getString(97), GameScreen.getString(98)};

    // Route entries 10-16 share the stage slots of entries 3-9.
    private static int routeStageIndex(int routeCode) {
        // Codes 1-9 map to themselves, and 10-16 map to 3-9 (for example 12 gives 5). Every other
        // code, including 0 and 17 and above, falls through to 0.
        switch (routeCode) {
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3:
            case 10: {
                return 3;
            }
            case 4:
            case 11: {
                return 4;
            }
            case 5:
            case 12: {
                return 5;
            }
            case 6:
            case 13: {
                return 6;
            }
            case 7:
            case 14: {
                return 7;
            }
            case 8:
            case 15: {
                return 8;
            }
            case 9:
            case 16: {
                return 9;
            }
        }
        return 0;
    }

    /**
     * Only sets flags: the level reload happens at the end of the same runStageStep call that
     * reached step 11. The level to load is the stage slot of the current route entry.
     * stageStep becomes 12, which matches no case, so later calls run only the default branch.
     */
    private void beginStageAdvance() {
        this.aiEnabled = false;
        this.pendingAdvance = true;
        this.aiMode = (byte) NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]);
        ++this.stageStep;
    }

    /**
     * Runs once per call while bit 0x10 of flags2 is clear. Steps 3 and 5 leave stageStep
     * unchanged, so the machine stays on them until something else changes the counter.
     */
    private void runStageStep() throws Exception {
        if ((this.flags2 & 0x10) != 0) {
            return;
        }
        switch (this.stageStep) {
            case 0: {
                // In round 0 the label is shown at once and steps 1-9 are skipped by jumping to
                // 10.
                if (this.worldRound == 0) {
                    this.createActorLabel(GameScreen.getString(526 + routeTable[this.subMode][this.worldRound]), (byte) 10, -1, true, null);
                    this.stageStep = 10;
                    break;
                }
                ++this.stageStep;
                break;
            }
            case 1: {
                ++this.stageStep;
                break;
            }
            case 2: {
                ++this.stageStep;
                break;
            }
            case 3: {
                // Scrolls toward the cell of the current route stage. Unlike most steps, this one
                // leaves stageStep unchanged.
                this.moveTo(stageCells[NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]) << 1], stageCells[(NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]) << 1) + 1]);
                break;
            }
            case 4: {
                stageVisited[NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound])] = 1;
                // Scales the cell by 24 and adds 12, the same offset used with x below. For
                // column 5 this gives x = 132.
                this.addEffectFull(null, stageCells[NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]) << 1] * 24 + 12, stageCells[(NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]) << 1) + 1] * 24 + 12, 0, 1, 1, 100, (byte) 1);
                this.delay = 10;
                ++this.stageStep;
                break;
            }
            case 5: {
                // Moves toward the stage that currentStage names, which is also where enterWorldMap placed
                // walkerUnit.
                this.moveTo(stageCells[NetworkClient.routeStageIndex(this.currentStage) << 1], stageCells[(NetworkClient.routeStageIndex(this.currentStage) << 1) + 1]);
                this.delay = 5;
                break;
            }
            case 6: {
                // Turns redraw and AI back on; enterWorldMap and beginStageAdvance turn AI off during
                // scripted moves.
                this.redraw = true;
                this.aiEnabled = true;
                ++this.stageStep;
                if (this.worldRound != 1) break;
                this.overlayPanel = this.createMenuLabel(null, this.buildTabNames(false), this.walkerUnit, this);
                break;
            }
            case 8: {
                // Waits here until worldMoving clears, then turns the AI off and moves on.
                if (this.worldMoving) break;
                this.aiEnabled = false;
                ++this.stageStep;
                break;
            }
            case 9: {
                // Chooses the string table: from round 3 on, subMode 1 uses base 537, and all
                // other cases use base 526. For subMode 1, with a route entry that maps to slot 4,
                // the label is string 541.
                if (this.worldRound >= 3) {
                    if (this.subMode == 0) {
                        this.createActorLabel(GameScreen.getString(526 + NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound])), (byte) 10, -1, true, null);
                    } else {
                        this.createActorLabel(GameScreen.getString(537 + NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound])), (byte) 10, -1, true, null);
                    }
                } else {
                    this.createActorLabel(GameScreen.getString(526 + NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound])), (byte) 10, -1, true, null);
                }
                ++this.stageStep;
                break;
            }
            case 10: {
                // For rounds 0-3 this marks the round's slot as finished (2), removes status 1
                // from walkerUnit and plays the effect at the unit's centre.
                if (this.worldRound == 0) {
                    GameEngine.log("111111111\u8fc7\u5173");
                    stageVisited[0] = 2;
                    this.walkerUnit.removeStatus((byte) 1);
                    this.addEffectFull(null, this.walkerUnit.x + 12, this.walkerUnit.y + 12, 0, 1, 1, 100, (byte) 1);
                    this.delay = 10;
                }
                if (this.worldRound == 1) {
                    GameEngine.log("222222222\u8fc7\u5173");
                    stageVisited[1] = 2;
                    this.walkerUnit.removeStatus((byte) 1);
                    this.addEffectFull(null, this.walkerUnit.x + 12, this.walkerUnit.y + 12, 0, 1, 1, 100, (byte) 1);
                    this.delay = 10;
                }
                if (this.worldRound == 2) {
                    stageVisited[2] = 2;
                    this.walkerUnit.removeStatus((byte) 1);
                    this.addEffectFull(null, this.walkerUnit.x + 12, this.walkerUnit.y + 12, 0, 1, 1, 100, (byte) 1);
                    this.delay = 10;
                    // Sets the route branch for later rounds: a totalPrice of 0 or more keeps row
                    // 0, and a negative one switches to row 1 of routeTable.
                    this.subMode = this.totalPrice >= 0 ? (byte) 0 : (byte) 1;
                    GameEngine.log("\u8def\u7ebf\u5206\u652f==" + this.subMode);
                }
                if (this.worldRound == 3) {
                    stageVisited[3] = 2;
                    this.walkerUnit.removeStatus((byte) 1);
                    this.addEffectFull(null, this.walkerUnit.x + 12, this.walkerUnit.y + 12, 0, 1, 1, 100, (byte) 1);
                    this.delay = 10;
                }
                ++this.stageStep;
                break;
            }
            case 11: {
                this.beginStageAdvance();
                break;
            }
            default: {
                break;
            }
        }
        if (!this.pendingAdvance) {
            return;
        }
        // busy is set and a repaint is forced before the heavy reload, so the busy state is drawn
        // while images are swapped. The order is unload, start the level, then load map images.
        this.busy = true;
        GameScreen.engine.repaintNow();
        this.unloadRoundImages();
        if (this.worldRound == 0) {
        }
        this.startLevel(this.aiMode, false, true);
        this.loadMapImages();
        this.busy = false;
        this.pendingAdvance = false;
        this.setupEndScreen();
    }

    /**
     * Uses the same reload sequence as the end of runStageStep, but for a level number given by
     * the caller. It leaves pendingAdvance and stageStep untouched.
     */
    private void enterRound(int round) throws Exception {
        this.aiEnabled = false;
        this.aiMode = (byte) round;
        this.busy = true;
        GameScreen.engine.repaintNow();
        this.unloadRoundImages();
        this.startLevel(this.aiMode, false, true);
        this.loadMapImages();
        this.busy = false;
        this.setupEndScreen();
    }

    private void spawnRoamingUnit() {
        // Acts only from round 8 on, while the map is not scrolling, and at least 10000 clock
        // units after the last attempt.
        if (this.worldRound < 8) {
            return;
        }
        if (this.worldMoving) {
            return;
        }
        if (this.clock - this.lastSpawnTime < 10000L) {
            return;
        }
        this.lastSpawnTime = this.clock;
        byte[] pool = new byte[stageVisited.length];
        int count = 0;
        // Collects finished slots (value 2), leaving out the slot the player currently stands on.
        // Slots 0-9 map to themselves through routeStageIndex, so these indices can be used as
        // route codes below.
        for (int i = 0; i < stageVisited.length; ++i) {
            if (stageVisited[i] != 2 || i == NetworkClient.routeStageIndex(this.currentStage)) continue;
            pool[count++] = (byte) i;
        }
        byte[] allowed = new byte[count];
        System.arraycopy(pool, 0, allowed, 0, count);
        int jobRoll = GameEngine.randomBelow(100);
        int stageRoll = GameEngine.randomBelow(count);
        int spawnRoll = GameEngine.randomBelow(100);
        // Every attempt first moves roamingUnit off the map at (-1,-1). Only when spawnRoll is below
        // 60, about 60 of 100 values, is it placed again.
        this.roamingUnit.setTile(-1, -1);
        if (spawnRoll >= 60) {
            return;
        }
        this.roamingUnit.jobClass = jobRoll < 50 ? (byte) 28 : (byte) 16;
        // This second assignment decides the job class: a roll below 25 gives 32, and any other
        // roll gives 28.
        this.roamingUnit.jobClass = jobRoll < 25 ? (byte) 32 : (byte) 28;
        this.roamingUnit.jobGroup = Player.getJobGroup(this.roamingUnit.jobClass);
        // jobGroup and frames are refreshed after the class changes, so the sprite matches the new
        // class.
        this.roamingUnit.frames = this.pickSprite(this.roamingUnit.team, this.roamingUnit.jobGroup, this.roamingUnit.jobClass).frames;
        this.roamingUnit.setTile(stageCells[NetworkClient.routeStageIndex(allowed[stageRoll]) << 1], stageCells[(NetworkClient.routeStageIndex(allowed[stageRoll]) << 1) + 1]);
        this.addEffectFull(null, this.roamingUnit.x + 12, this.roamingUnit.y + 12, 0, 1, 1, 100, (byte) 1);
    }

    /**
     * Starts from the last of the first ten route columns whose code equals chosenStage, or column
     * 0 if none does. It moves by step, wrapping 9 to 0 and back, until a column's stage slot has
     * a nonzero stageVisited. It returns that column's route code.
     */
    private int nextRouteSlot(int step) {
        int current = 0;
        for (int i = 0; i < 10; ++i) {
            if (routeTable[this.subMode][i] != this.chosenStage) continue;
            current = i;
        }
        int startIdx = current;
        do {
            // In a do-while, continue jumps to the loop condition, so each stepped or wrapped
            // column is still checked. For example, with step 1 from column 9, the column becomes
            // 10 and then wraps to 0.
            if ((current += step) < 0) {
                current = 9;
                continue;
            }
            if (current < 10) continue;
            if (startIdx < 0) {
                return -1;
            }
            current = 0;
        } while (stageVisited[NetworkClient.routeStageIndex(routeTable[this.subMode][current])] == 0);
        return routeTable[this.subMode][current];
    }

    private void enterWorldMap(boolean keepImages) throws Exception {
        this.selectedTile = null;
        this.tiles = null;
        this.tileRow = null;
        // Drops images, queues and unit references, then asks for a garbage collection before new
        // images are loaded.
        this.mapEffects = new Vector();
        this.damageLog.removeAllElements();
        this.actionQueue.removeAllElements();
        this.activeUnit = null;
        this.selectedUnit = null;
        this.healTarget = null;
        this.currentSide = 0;
        System.gc();
        // With screenHeight 320 and MARGIN 37, viewHeight is 283 and centerY is 141.
        this.viewHeight = screenHeight - MARGIN;
        this.centerY = this.viewHeight >> 1;
        GameEngine.stopSound();
        this.gameState = 11;
        this.mode = 20;
        // Loads images b0 and b1 and the bmap frames only when keepImages is false; otherwise the
        // existing images are kept.
        if (!keepImages) {
            this.buttonImages = new GameImage[2];
            for (int slot = 0; slot < 2; ++slot) {
                this.buttonImages[slot] = new GameImage("b" + slot);
            }
            System.gc();
            this.altTileSprites = new GameSprite("bmap").frames;
        }
        this.walkerUnit = Player.createPlayer((byte) 0, (byte) 0, stageCells[NetworkClient.routeStageIndex(this.currentStage) << 1], stageCells[(NetworkClient.routeStageIndex(this.currentStage) << 1) + 1], false);
        // roamingUnit starts off the map at (-1,-1) until spawnRoamingUnit places it.
        this.roamingUnit = Player.createPlayer((byte) 28, (byte) 2, -1, -1, false);
        if (this.aiMode == -1) {
            this.walkerUnit.addStatus((byte) 1);
        }
        // Seeds chosenStage with the current stage, so nextRouteSlot starts searching from where
        // the player stands.
        this.chosenStage = this.currentStage;
        this.cameraSprite.setPosition(stageCells[NetworkClient.routeStageIndex(this.currentStage) << 1] * 24, stageCells[(NetworkClient.routeStageIndex(this.currentStage) << 1) + 1] * 24);
        // AI and redraw start on only when bit 0x10 of flags2 is set or aiMode is 17 or more;
        // otherwise the scripted steps of runStageStep turn them on later.
        if ((this.flags2 & 0x10) != 0 || this.aiMode >= 17) {
            this.aiEnabled = true;
            this.redraw = true;
        } else {
            this.redraw = false;
            this.aiEnabled = false;
        }
        this.loadMap(-1);
        this.jumpToCell(stageCells[NetworkClient.routeStageIndex(this.currentStage) << 1], stageCells[(NetworkClient.routeStageIndex(this.currentStage) << 1) + 1]);
        GameScreen.engine.clearKeys();
        GameEngine.playSound(5, 0);
    }

    public final GameSprite pickSprite(byte side, byte jobType, byte jobClass) {
        // Unknown side or job falls back to buttonGrid[0][0], and job type 11 always uses the
        // first boss animation. Otherwise the row is side + 2 (side 1 gives row 3) and the column
        // comes from spriteSlotOf. Side 0 uses row 5 instead when subMode is 1 and aiMode is above
        // 2.
        if (side == -1 || jobType == -1) {
            return this.buttonGrid[0][0];
        }
        if (jobType == 11) {
            return this.bossAnims[0];
        }
        byte slot = (byte) NetworkClient.spriteSlotOf(jobType, jobClass);
        if (this.subMode == 1 && side == 0 && this.aiMode > 2) {
            return this.buttonGrid[5][slot];
        }
        return this.buttonGrid[side + 2][slot];
    }

    public static int spriteSlotOf(int jobType, int jobClass) {
        // Classes whose remainder by 4 is 3 give job types 0, 4 and 2 their own columns 10-12; for
        // example, class 7 with type 4 gives 11. A negative class gives a negative remainder and
        // never takes this branch.
        if (jobClass % 4 >= 3) {
            if (jobType == 0) {
                return 10;
            }
            if (jobType == 4) {
                return 11;
            }
            if (jobType == 2) {
                return 12;
            }
        }
        // Type 6 gets column 13, and types above 6 shift down by one to fill its place, so type 8
        // gives column 7.
        if (jobType == 6) {
            return 13;
        }
        if (jobType > 6) {
            --jobType;
        }
        return jobType;
    }

    private void startGame(boolean loadLevel) throws Exception {
        GameEngine.log("\u5f00\u59cb\u6e38\u620f33232323");
        // Resets the clock, progress fields, boss counters and every stage slot before anything is
        // loaded, so a new game never inherits route state.
        this.resetUnits(true);
        lastTickMs = System.currentTimeMillis();
        playMinutes = 0;
        pausedMs = 0L;
        Player.teamMaxStats = null;
        this.aiMode = -1;
        this.doneFlags[0] = 0;
        this.flags2 = 0;
        this.autoSaveFlag = 0;
        this.worldRound = 0;
        this.currentStage = 0;
        this.stageStep = 0;
        this.subMode = 0;
        this.totalPrice = 0;
        this.reinforcementBatches = 0;
        bossPhase = 0;
        bossDeadTimes = 0;
        for (int i = 0; i < stageVisited.length; ++i) {
            stageVisited[i] = 0;
        }
        // When loadLevel is set, bit 8 is added to flags2 and the units given by
        // ConnectState.response are read in before the map is built.
        if (loadLevel) {
            this.flags2 = (byte) (this.flags2 | 8);
            this.readSaveData(ConnectState.response, true, true);
            Player.updateTeamAverages();
        }
        this.busy = true;
        GameScreen.engine.repaintNow();
        this.enterWorldMap(false);
        this.busy = false;
    }

    private void buildMainMenu(int state) {
        ConnectState.state = state;
        // When ConnectState.mode is 1, this switches straight to this screen and returns without
        // building any menu.
        if (ConnectState.mode == 1) {
            GameScreen.engine.setScreen(this);
            ConnectState.setConnectState((byte) 1);
            return;
        }
        this.menuRoot = new FloatingText((byte) 15, 15, 15);
        this.menuRoot.maxHeight = screenHeight;
        FloatingText background = new FloatingText((byte) 10, 15, 15);
        background.setValueText(null, null, this.viewWidth, screenHeight);
        background.borderColor = 0;
        background.fillColor = 0;
        this.menuRoot.subLayer = background;
        int menuY = 0;
        // The title is hidden, but its height still pushes the button row down by menuY.
        FloatingText title = new FloatingText((byte) 10, 15, 15);
        title.setHeader(null, null, GameScreen.getString(1035), this.viewWidth, -1, (byte) 2);
        title.alignCenter = false;
        title.fillColor = 0;
        title.borderColor = 0;
        title.visible = false;
        this.menuRoot.addChild(title, 0, 0, 0);
        menuY += title.height;
        this.menuButton = new FloatingText((byte) 11, 15, 15);
        this.menuButton.setupMenu(this.menuLabels, 0, menuY, -1, -1, 20, 0, this.fingerImage);
        // The first label is preselected when ConnectState.enabled is true, the second when it is
        // false.
        this.menuButton.selectedIndex = ConnectState.enabled ? 0 : 1;
        this.menuButton.focusable = false;
        this.menuButton.borderColor = 0;
        this.menuButton.fillColor = 0;
        this.menuRoot.addChild(this.menuButton, 0, menuY, 0);
        FloatingText hint = new FloatingText((byte) 9, 12, 15);
        hint.setHint(GameScreen.getString(1036), 2, GameEngine.screenWidth / 5);
        hint.fillColor = 0xFFFFFF;
        hint.borderColor = 0xFFFFFF;
        // Only state 4 gives the hint textColor 0xFFFFFF; every other state uses 0.
        if (state == 4) {
            hint.textColor = 0xFFFFFF;
        } else {
            hint.textColor = 0;
        }
        this.menuRoot.addChild(hint, 0, screenHeight, 36);
        this.menuRoot.modal = true;
        this.menuRoot.setFocus((byte) 0, true);
        // The menu is bound to the screen that ConnectState returns, or to this screen when that
        // is null.
        GameScreen gameScreen = ConnectState.getScreen();
        if (gameScreen == null) {
            this.menuRoot.setOwner(this);
        } else {
            this.menuRoot.setOwner(gameScreen);
        }
        GameScreen.engine.setScreen(this.menuRoot);
    }

    private static byte[] buildSaveData() throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // The header holds sound bits 0-2 in byte 0, then 0 for enabled (1 otherwise), then
        // bossPhase and bossDeadTimes.
        byte[] header = new byte[4];
        for (int i = 0; i < 3; ++i) {
            if (!GameEngine.optionToggles[i]) continue;
            header[0] |= 1 << i;
        }
        header[1] = ConnectState.enabled ? (byte) 0 : (byte) 1;
        header[2] = bossPhase;
        header[3] = bossDeadTimes;
        GameEngine.log("saveSetting__\u8fea\u6069\u6b7b\u7684\u6b21\u6570==" + bossPhase);
        GameEngine.log("saveSetting__\u591a\u739b\u6b7b\u7684\u6b21\u6570==" + bossDeadTimes);
        dataOutputStream.write(header);
        // Each used slot adds 6 bytes (four single bytes and one short), and no slot count is
        // stored. With two used slots and a buffer of L bytes, the total is 4 + 12 + 3 + L.
        for (int i = 0; i < 4; ++i) {
            if (slotEnabled[i] == 0) continue;
            dataOutputStream.writeByte(itemTypeCodes[i]);
            dataOutputStream.writeByte(slotWayTypes[i]);
            dataOutputStream.writeByte(slotWayIdsCopy[i]);
            dataOutputStream.writeShort(slotTimes[i]);
            dataOutputStream.writeByte(slotRouteKinds[i]);
        }
        dataOutputStream.writeByte(ConnectState.mode);
        dataOutputStream.writeByte(saveRequested ? 1 : 0);
        dataOutputStream.writeByte(ConnectState.phase);
        dataOutputStream.write(ConnectState.buffer);
        // The byte array is taken before close; DataOutputStream writes straight into the
        // ByteArrayOutputStream, so it already holds every byte.
        byte[] data = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        return data;
    }

    private static void loadSaveData(byte[] data) throws Exception {
        // A null array leaves every setting unchanged.
        if (data == null) {
            return;
        }
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        byte[] header = new byte[4];
        dataInputStream.read(header);
        // Loops over all optionToggles, but only bits 0-2 are ever written, so flags above index 2
        // are read as false.
        for (int i = 0; i < GameEngine.optionToggles.length; ++i) {
            GameEngine.optionToggles[i] = (header[0] & 1 << i) != 0;
        }
        ConnectState.enabled = header[1] == 0;
        bossPhase = header[2];
        bossDeadTimes = header[3];
        GameEngine.log("loadSetting__\u8fea\u6069\u6b7b\u7684\u6b21\u6570==" + bossPhase);
        GameEngine.log("loadSetting__\u591a\u739b\u6b7b\u7684\u6b21\u6570==" + bossDeadTimes);
        // Reads slots in the same order and under the same slotEnabled test as buildSaveData; a
        // different slotEnabled at load time would shift every later field.
        for (int i = 0; i < 4; ++i) {
            if (slotEnabled[i] == 0) continue;
            itemTypeCodes[i] = dataInputStream.readByte();
            slotWayTypes[i] = dataInputStream.readByte();
            slotWayIdsCopy[i] = dataInputStream.readByte();
            slotTimes[i] = dataInputStream.readShort();
            slotRouteKinds[i] = dataInputStream.readByte();
        }
        ConnectState.mode = dataInputStream.readByte();
        saveRequested = dataInputStream.readByte() == 1;
        ConnectState.phase = dataInputStream.readByte();
        // Fills ConnectState.buffer with up to its own length, matching the raw write in
        // buildSaveData.
        dataInputStream.read(ConnectState.buffer);
        dataInputStream.close();
    }

    // When compact is set, cursor, board and progress details are left out.
    public final byte[] serializeState(boolean compact) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // subMode is written here and again after stageStep, so any reader must consume both
        // bytes.
        dataOutputStream.writeByte(this.aiMode);
        dataOutputStream.writeByte(this.subMode);
        if (!compact) {
            // writeByte keeps only the low 8 bits, so cursor coordinates, scriptStep,
            // stageStep and list sizes above 255 wrap.
            dataOutputStream.writeByte(this.cursorX);
            dataOutputStream.writeByte(this.cursorY);
            dataOutputStream.writeByte(ConnectState.status);
        }
        dataOutputStream.writeByte(this.deathCount);
        dataOutputStream.writeShort(this.playerStrength);
        dataOutputStream.writeShort(this.level);
        dataOutputStream.writeShort(playMinutes);
        dataOutputStream.writeByte(this.scriptStep);
        dataOutputStream.writeByte(this.autoSaveFlag);
        dataOutputStream.writeByte(this.flags2);
        dataOutputStream.writeByte(this.worldRound);
        dataOutputStream.writeByte(this.currentStage);
        dataOutputStream.writeByte(this.stageStep);
        dataOutputStream.writeByte(this.totalPrice);
        dataOutputStream.writeByte(this.subMode);
        for (int i = 0; i < stageVisited.length; ++i) {
            dataOutputStream.writeByte(stageVisited[i]);
        }
        if (!compact) {
            // Each changeGrids entry holds column then row, so the flag is read as
            // tileFlags[row][column], one byte per entry.
            for (int i = 0; i < this.changeGrids.length; ++i) {
                dataOutputStream.writeByte(this.tileFlags[this.changeGrids[i][1]][this.changeGrids[i][0]]);
            }
            dataOutputStream.writeByte(this.roundNumber);
            dataOutputStream.writeInt(this.doneFlags[1]);
            dataOutputStream.writeInt(this.doneFlags[2]);
        }
        dataOutputStream.writeInt(this.doneFlags[0]);
        dataOutputStream.writeInt(Player.money);
        dataOutputStream.writeByte(Player.typeCode);
        // Writes the count first, then two bytes per pending entry.
        dataOutputStream.writeByte(Player.pendingData.size());
        int pendingCount = Player.pendingData.size();
        for (int i = 0; i < pendingCount; ++i) {
            byte[] entry = (byte[]) Player.pendingData.elementAt(i);
            dataOutputStream.writeByte(entry[0]);
            dataOutputStream.writeByte(entry[1]);
        }
        dataOutputStream.writeByte(this.unitList.size());
        int unitListSize = this.unitList.size();
        // Each unit record is 23 single bytes, a short for experience, an inventory count and two
        // bytes per item. A unit with 3 items therefore takes 32 bytes.
        for (int i = 0; i < unitListSize; ++i) {
            Player player = (Player) this.unitList.elementAt(i);
            dataOutputStream.writeByte(player.unitId);
            dataOutputStream.writeByte(player.jobClass);
            dataOutputStream.writeByte(player.levelId);
            dataOutputStream.writeByte(player.levelExp);
            dataOutputStream.writeByte(player.team);
            dataOutputStream.writeByte(player.statAttack);
            dataOutputStream.writeByte(player.statSpeed);
            dataOutputStream.writeByte(player.statHit);
            dataOutputStream.writeByte(player.statAvoid);
            dataOutputStream.writeByte(player.statHp);
            dataOutputStream.writeByte(player.currentHp);
            dataOutputStream.writeByte(player.critRate);
            dataOutputStream.writeByte(player.statMove);
            dataOutputStream.writeByte(player.equippedItem);
            dataOutputStream.writeByte(player.secondaryItem);
            dataOutputStream.writeByte(player.statusFlags);
            dataOutputStream.writeByte(player.actionState);
            dataOutputStream.writeByte(player.tileX);
            dataOutputStream.writeByte(player.tileY);
            dataOutputStream.writeByte(player.statDefense);
            dataOutputStream.writeByte(player.attackBonus);
            dataOutputStream.writeByte(player.defenseBonus);
            dataOutputStream.writeByte(player.queueIndex);
            dataOutputStream.writeShort(player.experience);
            dataOutputStream.writeByte(player.inventory.size());
            for (int j = 0; j < player.inventory.size(); ++j) {
                byte[] item = (byte[]) player.inventory.elementAt(j);
                dataOutputStream.writeByte(item[0]);
                dataOutputStream.writeByte(item[1]);
            }
        }
        // Writes the main player's unitId, or -1 when there is none.
        if (Player.mainPlayer != null) {
            dataOutputStream.writeByte(Player.mainPlayer.unitId);
        } else {
            dataOutputStream.writeByte(-1);
        }
        byte[] data = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        return data;
    }

    /*
    * Saves, restores and draws a tile-map game screen. readSaveData decodes one sequential byte
    * stream into shared static and instance state, and applySave wraps it with screen, image and
    * sound handling. saveGame writes slot records and switches to a timed save screen that
    * updateSaveProgress advances and drawSaveScreen renders. paint picks what to draw from gameState
    * and mode: loading bar, save screen, world route map or unit map, with overlays layered
    * afterwards. The loading paths assume the stage tables, tileFlags and goodsImages already exist,
    * because the reads write straight into them.
    */
	public FloatingText cursorAnim;
	public FloatingText gaugeBar;
	public FloatingText footerRight;
	public FloatingText messageWindow;
	public FloatingText optionWindow;
	public GameSprite formBack;
	public int nodeFlag;
	public byte mode3;
	/**
	 * Shared percentage from 0 to 100, used both by the gameState 3 loading bar and by the
	 * save-screen bar.
	 */
	public int progress;
	public int pauseTimer;
	public byte saveCardIndex;
	/**
	 * gameState as it was before saveGame switched to the save screen; updateSaveProgress restores
	 * it.
	 */
	public byte savedState;

	/**
	 * Fields must be read in exactly the order they were written, since the stream has no tags.
	 * quick skips the cursor, status, tile flags, roundNumber and two done flags, and it leaves the
	 * map and music alone. legacy skips the leading route byte and startLevel, discards the six
	 * flag bytes, the store int and unit experience, and reads 18 filler bytes instead of
	 * stageVisited.
	 */
	private void readSaveData(byte[] data, boolean quick, boolean legacy) throws Exception {
		DataInputStream stream;
		byte stageCode = (stream = new DataInputStream(new ByteArrayInputStream(data))).readByte();
		if (!legacy) {
			subMode = stream.readByte();
		}
		if (!legacy) {
			// The first byte is the stage id; only non-legacy data loads that stage, which must
			// happen before the tile flags below are written into it.
			aiMode = stageCode;
			startLevel(aiMode, true, false);
		}
		if (!quick) {
			cursorX = stream.readByte();
			cursorY = stream.readByte();
			ConnectState.status = stream.readByte();
		}
		deathCount = stream.readByte();
		playerStrength = stream.readShort();
		level = stream.readShort();
		playMinutes = stream.readShort();// 游戏已经进行的时间，单位分
		// Restarts the play-time clock from now, so time spent before the load is not counted
		// again by accumulatePlayTime.
		lastTickMs = System.currentTimeMillis();
		pausedMs = 0L;
		byte levelValue = stream.readByte();
		byte autoValue = stream.readByte();
		byte routeKind = stream.readByte();
		byte worldRoundValue = stream.readByte();
		byte flagCValue = stream.readByte();
		byte bonusValue = stream.readByte();
		if (!legacy) {
			scriptStep = levelValue;
			autoSaveFlag = autoValue;
			flags2 = routeKind;
			worldRound = worldRoundValue;
			currentStage = flagCValue;
			stageStep = bonusValue;
			totalPrice = stream.readByte();
		}
		subMode = stream.readByte();// 选择的分支路线
		// The goods key table is chosen from the route byte before any legacy remap, so legacy
		// data picks it by the stored id.
		if (subMode == 0) {
			GameEngine.log("检测分支路线，大地图上的坐标相应改变wayID=" + subMode);
			stageCells = routeA;
		} else {
			GameEngine.log("检测分支路线，大地图上的坐标相应改变wayID=" + subMode);
			stageCells = routeB;
		}
		if (legacy) { // remap the stored route id
			// deltaTable is indexed by the stored id before remapping. Example: a stored 3 maps to
			// route 2, a 7 maps to 4, and a 5 falls through to 0.
			totalPrice = ConnectState.deltaTable[subMode];
			if (subMode == 0 || subMode == 3)
				subMode = 2;
			else if (subMode == 4 || subMode == 7)
				subMode = 4;
			else
				subMode = 0;
		}
		GameEngine.log("wayid==" + subMode);
		if (legacy) {
			for (int i = 0; i < 18; i++) {
				stream.readByte();
			}
		} else {
			for (int i = 0; i < stageVisited.length; i++) {
				stageVisited[i] = stream.readByte();
			}
		}
		if (!quick) {
			for (int i = 0; i < changeGrids.length; i++)
				tileFlags[changeGrids[i][1]][changeGrids[i][0]] = stream.readByte();
			roundNumber = stream.readByte();
			doneFlags[1] = stream.readInt();
			doneFlags[2] = stream.readInt();
		}
		int store = stream.readInt();
		if (!legacy)
			doneFlags[0] = store;
		Player.money = stream.readInt();
		Player.typeCode = stream.readByte();
		byte pendingCount = stream.readByte();
		// Each pending entry is a two-byte pair appended to Player.pendingData; this method never
		// clears the vector first.
		for (byte b = 0; b < pendingCount; b++) {
			Player.pendingData.addElement(new byte[] { stream.readByte(), stream.readByte() });
		}
		byte playerCount = stream.readByte();
		GameEngine.log("size==" + playerCount);
		// Each unit record is 23 single bytes, then a short of experience, then a count and that
		// many two-byte inventory pairs, in the order read below.
		for (byte b = 0; b < playerCount; b++) {
			byte unitId = stream.readByte();
			byte jobClass = stream.readByte();
			byte unitLevel = stream.readByte();
			byte experiencePoints = stream.readByte();
			byte team = stream.readByte();
			byte attackValue = stream.readByte();
			byte speedValue = stream.readByte();
			byte accuracyValue = stream.readByte();
			byte evasionValue = stream.readByte();
			byte maxHp = stream.readByte();
			byte currentHp = stream.readByte();
			byte critValue = stream.readByte();
			byte moveValue = stream.readByte();
			byte equippedItem = stream.readByte();
			byte secondaryItem = stream.readByte();
			byte statusFlags = stream.readByte();
			byte actionState = stream.readByte();
			byte tileX = stream.readByte();
			byte tileY = stream.readByte();
			byte defenseValue = stream.readByte();
			byte attackBonus = stream.readByte();
			byte defenseBonus = stream.readByte();
			byte queueIndex = stream.readByte();
			short experience = stream.readShort();
			Player unit = Player.createRegisteredPlayer(jobClass, team, tileX, tileY);
			unit.unitId = unitId;
			unit.levelId = unitLevel;
			unit.levelExp = experiencePoints;
			unit.statAttack = attackValue;
			unit.statSpeed = speedValue;
			unit.statHit = accuracyValue;
			unit.statAvoid = evasionValue;
			unit.statHp = maxHp;
			unit.currentHp = currentHp;
			unit.critRate = critValue;
			unit.statMove = moveValue;
			unit.equippedItem = equippedItem;
			unit.secondaryItem = secondaryItem;
			unit.statusFlags = statusFlags;
			unit.actionState = actionState;
			unit.statDefense = defenseValue;
			unit.attackBonus = attackBonus;
			unit.defenseBonus = defenseBonus;
			unit.queueIndex = queueIndex;
			// Legacy saves keep no experience, and every unit gets queue index 1.
			if (!legacy) {
				unit.experience = experience;
			} else {
				unit.queueIndex = 1;
			}
			byte itemCount = stream.readByte();
			for (int i = 0; i < itemCount; i++) {
				unit.inventory.addElement(new byte[] { stream.readByte(), stream.readByte() });
			}
			unit.jobGroup = Player.getJobGroup(unit.jobClass);
			// Monster badges need goodsImages loaded; job type 11 never gets one.
			if (unit.isMonster() && goodsImages.frames != null && unit.jobGroup != 11)
				unit.badge = goodsImages.frames[9];
			if (unit.unitId == 91)
				unit.frames = bossAnims[1].frames;
			if (unit.unitId == 92)
				unit.frames = bossAnims[2].frames;
			unit.updateNameText();
			unit.updateTitleText();
			unit.updatePortrait();
			unit.skillMask = Player.getSkillCategory(unit.jobClass);
			unit.equipFirstAvailable();
			if (unit.unitId == 0)
				System.out.println("=========: " + unit.equippedItem);
			// Units loaded by a quick load get status 1, which paint uses to leave them undrawn.
			if (quick) {
				unit.addStatus((byte) 1);
			}
		}
		// The trailing byte picks the main player with findModelById, so it relies on the unit
		// list just rebuilt.
		Player.mainPlayer = findModelById(stream.readByte());
		stream.close();
		if (quick) {
			return;
		}
		// Only a full load rebuilds mustAlivePlayers, moves the view to the saved cursor and restarts the
		// stage music.
		mustAlivePlayers = getMustAlivePlayers();
		jumpToCell(cursorX, cursorY);
		GameEngine.playSound(getMapTrack(), 0);
	}

	/**
	 * A null buffer returns before anything changes. Otherwise it sets busy and repaints at once,
	 * so paint shows only the footer while loading. It clears busy and calls onShow when done.
	 */
	private void applySave(byte[] data, boolean quick) throws Exception {
		if (data == null) {
			return;
		}
		loadWindow = null;
		selectedItemWindow = null;
		detailWindow = null;
		GameScreen.engine.setScreen(this);
		busy = true;
		GameScreen.engine.repaintNow();
		if (quick) {
			// Whether the world map was showing (gameState 11, mode 20) is captured before
			// reading, because the load can change both values.
			boolean inGame = gameState == 11 && mode == 20;
			readSaveData(data, true, false);
			enterWorldMap(inGame);
			redraw = true;
			aiEnabled = true;
			Player.updateTeamAverages();
		} else {
			// Round images are unloaded before reading. Map images are reloaded only if the screen
			// was in gameState 4 or the stage id changed; otherwise the current images are reused.
			boolean wasGameState4 = gameState == 4;
			byte aiModeBefore = aiMode;
			unloadRoundImages();
			readSaveData(data, false, false);
			if (wasGameState4 || aiModeBefore != aiMode)
				loadMapImages();
			if (mode2 == 0)
				aiEnabled = true;
		}
		busy = false;
		if (!quick) {
			mode = 0;
		}
		onShow();
	}

	/**
	 * Adds whole minutes of wall time, minus paused time, to playMinutes. Example: 150000 ms since
	 * the last tick with 30000 ms paused gives 120000 / 60000 = 2 minutes. Any leftover part of a
	 * minute is dropped, because lastTickMs is reset to now.
	 */
	public static void accumulatePlayTime() {
		long now = System.currentTimeMillis();
		playMinutes = (short) (playMinutes + (now - lastTickMs - pausedMs) / 60000L);
		lastTickMs = now;
		pausedMs = 0L;
	}

	/**
	 * Play time is brought up to date first so the stored minutes are current. Record 0 always
	 * gets the global save after the slot record. Any exception goes to showError, and gameState
	 * is left as it was if the failure comes before the switch to 17.
	 */
	private void saveGame(int slot, boolean auto) {
		try {
			accumulatePlayTime();
			// When auto is false the data goes to record 1 and is also kept in cachedSave. When
			// auto is true it goes to record slot + 2, and the slot's cached label, stage, route,
			// time and route-kind entries are refreshed so the menu matches the file.
			if (!auto) {
				cachedSave = serializeState(auto);
				GameEngine.writeRecord("fe3-3", 1, cachedSave);
			} else {
				GameEngine.writeRecord("fe3-3", slot + 2, serializeState(auto));
				optionNames[slot] = buildWayDescription(subMode, aiMode, playMinutes, true, flags2);
				itemTypeCodes[slot] = aiMode;
				slotWayTypes[slot] = subMode;
				slotWayIdsCopy[slot] = aiMode;
				slotTimes[slot] = playMinutes;
				slotRouteKinds[slot] = flags2;
				detailWindow.setValueText(null, optionNames[slot], viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
				detailWindow.refresh();
				detailWindow.alignCenter = false;
			}
			GameEngine.writeRecord("fe3-3", 0, buildSaveData());
			GameScreen.engine.setScreen(this);
			savedState = gameState;
			progress = 0;
			// Picks a random card from 0 to 9. If that one is empty, it takes the first loaded
			// card below index 10, and uses -1 when there is none, so drawSaveScreen falls back to
			// plain centred text.
			saveCardIndex = (byte) GameEngine.randomRange(0, 9);
			if (portraitImages != null) {
				if (portraitImages[saveCardIndex] == null) {
					saveCardIndex = -1;
					for (int i = 0; i < portraitImages.length; i++) {
						if (portraitImages[i] != null && i < 10) {
							saveCardIndex = (byte) i;
							break;
						}
					}
				}
			} else {
				saveCardIndex = -1;
			}
			// gameState 17 makes paint draw the save screen, and savedState lets
			// updateSaveProgress return to the previous state.
			gameState = 17;
			onShow();
			return;
		} catch (Exception ex) {
			GameEngine.showError("saveGame error:" + ex);
		}
	}

	/**
	 * Called once per step: progress goes 0, 10, … 100 over ten calls, and the eleventh call
	 * restores savedState and picks the screen, which is saveWindow if mode is 20.
	 */
	private void updateSaveProgress() {
		if (progress == 100) {
			gameState = savedState;
			if (mode == 20)
				GameScreen.engine.setScreen(saveWindow);
			else
				GameScreen.engine.setScreen(this);
			progress = 0;
		} else {
			progress += 10;
			if (progress >= 100)
				progress = 100;
		}
	}

	/**
	 * The bar frame is 104 pixels wide around a 100-pixel track, so progress maps one-to-one onto
	 * filled pixels. Example: with screenWidth 240 the track starts at x = 70 and progress 40
	 * fills 40 pixels.
	 */
	private void drawSaveScreen(Graphics g) {
		clearScreen(g);
		g.setFont(GameEngine.infoFont);
		String text = getString(20);
		if (gameState == 17)
			text = getString(21);
		int x = screenWidth - 100 >> 1;
		int y = halfHeight + 10;
		g.setColor(16777215);
		if (saveCardIndex != -1 && portraitImages[saveCardIndex] != null) {
			portraitImages[saveCardIndex].drawAnchored(g, x, y, 36);
			g.drawString(text, x + portraitImages[saveCardIndex].width + 3, y, 36);
		} else {
			g.drawString(text, halfWidth, y, 33);
		}
		y += 2;
		g.setColor(28364);
		g.fillRect(x - 2, y, 104, 8);
		g.setColor(15659249);
		g.fillRect(x - 1, y + 1, 102, 6);
		g.setColor(1848415);
		g.fillRect(x, y + 2, progress, 4);
	}

	/**
	 * Looks for the stage among the first ten entries of routeTable row route; a row outside
	 * routeTable leaves k at -1 and gives no position prefix. Bit 16 of code takes
	 * precedence when showTime is set. Position 9 uses string 112 with no line break; any other
	 * position k uses string 121 with k + 1, so k = 2 shows 3.
	 */
	private String buildWayDescription(int route, int stage, short minutes, boolean showTime, int code) {
		String wayText = wayName(stage, route);
		int k = -1;
		if (route >= 0 && route < routeTable.length) {
			for (int i = 0; i < 10; i++) {
				if (stage == routeStageIndex(routeTable[route][i])) {
					k = i;
					break;
				}
			}
		}
		String prefix = "";
		if ((code & 16) != 0 && showTime) {
			prefix = getString(94) + "\n";
		} else if (k != -1) {
			if (k == 9)
				prefix = getString(112);
			else
				prefix = formatString(121, String.valueOf(k + 1)) + "\n";
		}
		if (showTime) {
			return prefix + wayText + "\n" + formatDuration((long) minutes);
		} else {
			return prefix + wayText;
		}
	}

	/**
	 * Splits the value by 60 into a quotient and a two-digit remainder. Example: 125 gives 2:05
	 * and 600 gives 10:00.
	 */
	private static String formatDuration(long totalMinutes) {
		long hours = totalMinutes / 60L;
		long minutes;
		if ((minutes = totalMinutes % 60L) < 10L) {
			return new StringBuffer().append(hours).append(":0").append(minutes).toString();
		} else {
			return new StringBuffer().append(hours).append(":").append(minutes).toString();
		}
	}

	/**
	 * Route 0 reads names from index 139 + stage and other routes from 152 + stage. Any stage of
	 * 17 or more replaces the looked-up name with string 120.
	 */
	private static String wayName(int stage, int route) {
		String name = null;
		if (route == 0) {
			name = getString(139 + stage);
		} else {
			name = getString(152 + stage);
		}
		GameEngine.log("wayid======" + route);
		GameEngine.log(name);
		if (stage >= 17)
			name = getString(120);
		return name;
	}

	/**
	 * Type 0 builds the four save slots labelled from optionNames, with a title and a full-screen
	 * background. Any other type builds one entry per element of levels and labels the detail
	 * window from items, with no title or background. The slot list and detail window are centred
	 * vertically by their combined height.
	 */
	private FloatingText buildSaveMenu(String title, byte type, String[] items, byte[] levels) {
		String[] options = new String[4];
		this.menuMode = type;
		if (type == 0) {
			for (int i = 0; i < 4; i++)
				options[i] = new StringBuffer().append(getString(91)).append(i + 1).append("/").append(4).toString();
		} else {
			this.itemNames = items;
			this.itemCosts = levels;
			options = new String[this.itemCosts.length];
			for (int i = 0; i < this.itemCosts.length; i++) {
				options[i] = new StringBuffer().append(getString(134)).append(i + 1).append("/").append(this.itemCosts.length)
						.toString();
			}
		}
		if (type == 0)
			selectedItemWindow = new FloatingText((byte) 14, 15, 15);
		else
			selectedItemWindow = new FloatingText((byte) 14, 0, 15);
		selectedItemWindow.borderColor = 2182279;
		selectedItemWindow.fillColor = 2182279;
		selectedItemWindow.setTabs(options, viewWidth, -1);
		detailWindow = new FloatingText((byte) 10, 0, 15);
		if (type == 0) {
			detailWindow.setValueText(null, optionNames[0], viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
		} else {
			detailWindow.setValueText(null, this.itemNames[0], viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
		}
		detailWindow.fillColor = 6061751;
		detailWindow.borderColor = 1848415;
		detailWindow.displayTime = 1;
		detailWindow.lineHeight = 12;
		FloatingText root = new FloatingText((byte) 15, 15, 15);
		root.maxHeight = screenHeight;
		FloatingText background = new FloatingText((byte) 10, 15, 15);
		background.setValueText(null, null, viewWidth, screenHeight);
		background.borderColor = 2182279;
		background.fillColor = 2182279;
		if (type == 0) {
			root.subLayer = background;
		}
		int top = (screenHeight - selectedItemWindow.height - detailWindow.height) / 2;
		FloatingText titleWindow = new FloatingText((byte) 10, 0, 15);
		titleWindow.setValueText(null, title, viewWidth, -1);
		titleWindow.fillColor = 2181250;
		titleWindow.borderColor = 140117;
		titleWindow.highlighted = false;
		if (type == 0)
			root.addChild(titleWindow, 0, 0, 0);
		int y = top + titleWindow.height / 2;
		root.addChild(selectedItemWindow, 0, y, 0);
		y += selectedItemWindow.height;
		root.addChild(detailWindow, 0, y, 20);
		root.visible = true;
		root.setFocus((byte) 0, true);
		if (type == 1)
			root.setFocus((byte) 1, false);
		return root;
	}

	private void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void paint(Graphics g) {
		// States are checked in a fixed order with early returns, so loading, save and transition
		// screens draw nothing else, and busy or paused hide the map even in normal states.
		if (gameState == 34) {
			clearScreen(g);
			return;
		}
		if (gameState == 3) {
			clearScreen(g);
			g.setFont(GameEngine.infoFont);
			int color = blendColor(0, 16769024, progress, 100);
			int imgWidth = 0;
			int imgHeight = 0;
			int centerX = halfWidth;
			int centerY = halfHeight;
			if (GameScreen.engine.fireIcon != null) {
				imgWidth = GameScreen.engine.fireIcon.width;
				imgHeight = GameScreen.engine.fireIcon.height;
				int imgTop = (screenHeight - imgHeight >> 1) - 20;
				g.setColor(color);
				g.fillArc((centerX - (imgWidth >> 1)), imgTop, imgWidth, imgHeight, 0, 360);
				GameScreen.engine.fireIcon.drawAnchored(g, centerX, imgTop, 17);
				centerY = imgTop + (imgHeight + 20);
			}
			g.setColor(16225309);
			if (progress > 0)
				g.drawString(new StringBuffer().append(progress).append("%").toString(), halfWidth, centerY, 33);
			// The bar spans screenWidth - 6 pixels at 100 percent; at 50 percent on a 240-pixel
			// screen it is 117 pixels wide.
			FloatingText.drawProgressBar(g, 2, centerY + 2, progress * (screenWidth - 6) / 100, 3);
			return;
		}
		if (gameState == 12) {
			paintScene(g);
			return;
		}
		if (gameState == 8) {
			drawTransition(g);
			return;
		}
		if (gameState == 17) {
			drawSaveScreen(g);
			return;
		}
		if (busy) {
			drawFooter(g);
			return;
		}
		if (paused) {
			// The pause overlay animates over six steps, after which only the footer is drawn.
			if (pauseTimer >= 6) {
				drawFooter(g);
				return;
			}
			drawGaugeSimple(g, 0, pauseTimer, 6, 0,
					0, 0, screenWidth, screenHeight);
			return;
		}
		if (gameState == 4) {
			drawSwitch(g);
		} else if (mode == 14 && roundEndStep >= 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			clearScreen(g);
		} else if (mode == 10 && roundEndStep >= 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			clearScreen(g);
		} else {
			g.setClip(0, 0, viewWidth, viewHeight);
			// When the map is smaller than the view, the view is blacked out first so old pixels
			// do not show around it.
			if (mapPixelWidth < viewWidth || mapPixelHeight < viewHeight) {
				g.setColor(0);
				g.fillRect(0, 0, viewWidth, viewHeight);
			}
			if (shaking) {
				// Shaking offsets the whole map by a random amount for one frame and then undoes
				// the offset; fastMode removes the horizontal part.
				int dx = GameEngine.nextRandom() % 10;
				if (fastMode)
					dx = 0;
				int dy = GameEngine.nextRandom() % 4;
				g.translate(dx, dy);
				drawMap(g);
				g.translate(-dx, -dy);
			} else {
				drawMap(g);
			}
			if (mode == 20) {
				// Draws a line from each visited stage on the current route to the one before it,
				// at cell centres (24-pixel cells plus 12). Nodes 17 and up never get an incoming
				// line.
				for (int i = 0; i < 10; i++) {
					int node = routeStageIndex(routeTable[subMode][i]);
					int toX = 24 * stageCells[node << 1] + offsetX + 12;
					int toY = 24 * stageCells[(node << 1) + 1] + offsetY + 12;
					if (stageVisited[node] == 0)
						continue;
					if (node < 17 && i > 0) {
						int prevNode = routeStageIndex(routeTable[subMode][i - 1]);
						int fromX = 24 * stageCells[prevNode << 1] + offsetX + 12;
						int fromY = 24 * stageCells[(prevNode << 1) + 1] + offsetY + 12;
						GameEngine.setColor(g, 16770700);
						g.drawLine(fromX, fromY, toX, toY);
					}
				}
				int nodeCount = stageCells.length >> 1;
				for (int i = 0; i < nodeCount; i++) {
					int nodeX = 24 * stageCells[i << 1] + offsetX + 12;
					int nodeY = 24 * stageCells[(i << 1) + 1] + offsetY + 12;
					if (stageVisited[i] == 0)
						continue;
					// A node without a sprite index (-1) is drawn as two nested circles; otherwise
					// its button image sits just below the cell centre.
					if (supportTable[i] == -1) {
						GameEngine.setColor(g, 65535);
						g.fillArc(nodeX - 3, nodeY - 3, 6, 6, 0, 360);
						GameEngine.setColor(g, 39935);
						g.fillArc(nodeX - 2, nodeY - 2, 4, 4, 0, 360);
					} else {
						buttonImages[supportTable[i]].drawAnchored(g, nodeX, nodeY + 12, 33);
					}
				}
				walkerUnit.drawByType(g, offsetX, offsetY);
				roamingUnit.drawByType(g, offsetX, offsetY);
				if (redraw && fingerImage != null) {
					fingerImage.drawAnchored(g, cameraSprite.x + offsetX, cameraSprite.y + offsetY + 12, 3);
				}
			} else {
				int unitListSize = unitList.size();
				for (int j = 0; j < unitListSize; j++) {
					Player player = (Player) unitList.elementAt(j);
					// Units with status 1 are hidden. The current unit is drawn after the path so
					// it stays on top, and in mode 13 the two extra units are held back to be
					// drawn over the hint overlay.
					if (!player.hasStatus((byte) 1))
					{
						if (mode == 13 && (player == strikingUnit || player == struckUnit)) {
							continue;
						}
						if (player != currentUnit)
						{
							player.drawByType(g, offsetX, offsetY);
						}
					}
				}
				drawPath(g);
				if (currentUnit != null && (mode != 13 || currentUnit != strikingUnit && currentUnit != struckUnit)) {
					currentUnit.drawByType(g, offsetX, offsetY);
				}
				if (redraw) {
					cameraSprite.drawCurrentFrame(g, offsetX + 12, offsetY + 12, 3);
				}
			}
			if (hintOn) {
				g.setColor(hintY);
				g.fillRect(0, 0, viewWidth, viewHeight);
			}
			if (mode == 13) {
				if (struckUnit != null)
					struckUnit.drawByType(g, offsetX, offsetY);
				if (strikingUnit != null)
					strikingUnit.drawByType(g, offsetX, offsetY);
				if (struckUnit != null && actionIndex > 0) {
					drawNodeLabel(g, struckUnit);
				}
			}
			int buttonCount = mapEffects.size();
			for (int i = 0; i < buttonCount; i++) {
				// Buttons use the full-screen clip so they can extend past the map view.
				g.setClip(0, 0, screenWidth, screenHeight);
				GameSprite button = (GameSprite) mapEffects.elementAt(i);
				button.drawByType(g, offsetX, offsetY + button.offsetY);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (commandButtonSprite != null) {
				drawInfo(g, commandButtonSprite.width);
			} else {
				drawInfo(g, 0);
			}
			if (cursorDirty) {
				cursorDirty = false;
			}
		}
		if (isMyTurn()) {
			if (GameScreen.engine.hasLeftCommand) {
				drawSideButton(g, 0,
						GameScreen.engine.leftCommandId, screenHeight);
			}
			if (GameScreen.engine.hasRightCommand) {
				drawSideButton(g, 1, GameScreen.engine.rightCommandId,
						screenHeight);
			}
		}
		// The flash covers only every other counter value, which makes it blink.
		if (flashActive && (1 & flashCounter) == 0) {
			g.setColor(flashColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (alertShown || fadeIn) {
			drawGaugeSimple(g, 0, fadeValue, 6,
					fadeIn ? 0 : 1, 0, 0, screenWidth,
					screenHeight);
		}
		drawFade(g, 0);
	}

	/**
	 * Places the info panel just below the unit. If the unit is on the last map row, the panel
	 * moves 22 pixels above its top so it stays on the map. Team 2 gets its own background colour.
	 * The width fits five characters plus margins.
	 */
	private void drawNodeLabel(Graphics g, Player unit) {
		int x = offsetX + unit.x;
		int y = offsetY + unit.y + unit.height - 5;
		int panelWidth = GameEngine.getCharsWidthOfCount((byte) 0, 5) + 2;
		if (unit.tileY >= mapRows - 1)
			y = offsetY + unit.y - 22;
		if (unit.team == 2)
			g.setColor(7476757);
		else
			g.setColor(3890583);
		g.fillRect(x - 1, y, panelWidth + 2, 22);
		unit.drawInfoPanel(g, x, y, 0, cursorFrame, panelWidth, false, true, true);
	}

    /*
    * Draws and updates a tile-based tactical map screen: the visible grid of 24-pixel cells with
    * overlay marks and a cursor highlight, a movement path, and a bottom info panel for either the
    * selected unit or the terrain under the cursor. It also runs a scrolling text sequence:
    * startTransition saves gameState, loads wrapped lines and switches to state 8; updateTransition
    * advances the scroll each tick until the lines run out or a key is pressed, then counts down and
    * restores the saved state; drawTransition renders from those same fields. Map drawing reads
    * offsetX/offsetY, tileFlags, markMap and the per-terrain tables, which must be filled before the
    * first draw. onShow sets the soft-key commands from gameState and mode, so it is called again
    * after each state change.
    */
    /**
     * Thickness of the path stroke in drawPath; it also sets the path's segmentLength as 12 + cellSize
     * / 4.
     */
    public int cellSize = 8;
    /**
     * Computed once when the field is initialised (8 >> 1 = 4), so a later change to cellSize does
     * not update it.
     */
    public int cellHalf = cellSize >> 1;
    public int targetX;
    public int targetY;
    /**
     * In drawFade, curX is the height of the top band and curY is the top edge of the bottom band;
     * updateScroll moves both toward targetX/targetY.
     */
    public int curX;
    public int curY;
    public int slideSpeed;
    /**
     * Y position of the first visible text row during the transition; it never stays above
     * headerHeight.
     */
    public int scrollPos;
    public int headerHeight;
    public int visibleRows;
    public int firstLine;
    public int lineHeight;
    public static boolean transitionFinished;
    public String[] lines;
    public static GameImage[] scrollSprites;
    public static int scrollOffset;
    public int entryMode;
    public int exitMode;

    /**
     * Draws a 6-pixel-high bar: a black box, a background box inset by 1 pixel, then a fill sized
     * by the ratio of _currentHp to statHp. For example, width 50, statHp 40 and _currentHp 13 give
     * an inner width of 48 and a fill of 48*13/40 = 15 pixels.
     */
    public static void drawBar(Graphics g, final Player player,
            final byte _currentHp, final int x, final int y, final int width) {
        final int h = 6, bg = 0x234779, fore = 0xFFBE33;
        GameEngine.setColor(g, 0x000000);
        FloatingText.fillBox(g, x, y, width, h);
        int curWidth = width - (1 << 1);
        int curX = x + 1;
        int curY = y + 1;
        int curH = h - (1 << 1);
        GameEngine.setColor(g, bg);
        FloatingText.fillBox(g, curX, curY, curWidth, curH);
        GameEngine.setColor(g, fore);
        // With statHp 0 the bar is left empty instead of dividing by zero.
        if (player.statHp == 0) { return; }
        int w = curWidth * _currentHp / player.statHp;
        // A unit with any HP left always shows at least one pixel, even when integer division
        // rounds its width down to 0.
        if (_currentHp > 0 && w == 0) { w = 1; }
        FloatingText.fillBox(g, curX, curY, w, curH);
    }

    /**
     * Draws the info panel at y = viewHeight, using left as its x. Mode 20 shows a single
     * centred line. With a selected unit it shows the unit's job, info panel and level. Otherwise
     * it shows the cursor cell's tile and that terrain's defence and attack bonuses.
     */
    private void drawInfo(final Graphics g, final int left) {
        g.setFont(GameEngine.infoFont);
        int textX = left, h = MARGIN, curY = viewHeight;
        int offX, offY, infoBackground, border;
        offX = 0;
        infoBackground = 6061751;
        border = 1848415;
        // Units of team 2 get a different panel background and border colour.
        if (activeUnit != null && activeUnit.team == 2) {
            infoBackground = 11157567;
            border = 0x400600;
        }
        FloatingText.drawPanel(g, offX, curY, viewWidth, h, 14, infoBackground, border, 0x000000,
                5, 1, 12, 3);
        // The panel sits below the view, so the clip is widened to the whole screen before text is
        // drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        final int textY = curY + 5;
        if (mode == 20) {
            // Shift binds more loosely than subtraction, so this is (screenHeight - textY -
            // infoLineHeight) / 2, which centres one line in the space left below textY.
            int lineOffset = screenHeight - textY - GameEngine.infoLineHeight >> 1;
            GameEngine.setColor(g, 0xffffff);
            final String stageName = subMode == 0 ? GameScreen.getString(139 + routeStageIndex(
                    chosenStage)) : GameScreen.getString(152 + routeStageIndex(chosenStage));
            GameEngine.drawString(g, stageName, halfWidth, textY + lineOffset, 17);
            return;
        }
        if (activeUnit != null) {
            GameEngine.setColor(g, 0xffffff);
            GameEngine.drawString(g, activeUnit.unitName, textX, textY, 0);
            int infoX = textX
                    + GameEngine.infoFont.stringWidth(activeUnit.unitName) + 5;
            // The info panel starts at x 40 or later, even when the job name is short.
            if (infoX < 40) {
                infoX = 40;
            }
            activeUnit.drawInfoPanel(g, infoX, textY + (screenHeight - textY
                    - 24 >> 1), 0, activeUnit.currentHp, -1, true, true, true);
            offX = left;
            offY = screenHeight - 13 - 1;
            drawStatIcon(g, 13, offX, offY, 0);
            offX += 18;
            // level is shown plus one, so a stored level of 0 reads as 1.
            GameEngine.drawText(g, activeUnit.levelId + 1 + "", offX, offY
                    + 6, 0, 6);
            return;
        }
        offX = left;
        offY = textY + (screenHeight - textY - 24 >> 1);
        // With no unit selected, the tile image under the cursor is drawn with the bonuses of that
        // cell's terrain to its right.
        mapTileImages[tileFlags[cursorY][cursorX]].draw(g, offX, offY);
        offX += 24;
        offY += 24;
        drawStatIcon(g, 11, offX, offY, 36);
        offX += 26;
        GameEngine.drawText(g, "+"
                + bonusDef[terrainAt(cursorX, cursorY)], offX, offY - 6, 0, 6);
        offX += GameEngine.getCharsWidth((byte) 0, "+"
                + bonusDef[terrainAt(cursorX, cursorY)]);
        drawStatIcon(g, 2, offX, offY, 36);
        offX += 26;
        GameEngine.drawText(g, "+"
                + bonusAtk[terrainAt(cursorX, cursorY)], offX, offY - 6, 0, 6);

    }

    /**
     * Always returns three strings, in order attack, hit and evade, for player1 equipped as it is
     * against player2. When dontCalcForAll is false, no calculation runs and all three are "--".
     */
    public static String[] computeAttackValues(final Player player1,
            final Player player2, final boolean dontCalcForAll) {
        String value;
        Vector values = new Vector(3);
        for (int i = 0; i < 3; i++) {
            value = "--";
            if (dontCalcForAll) {
                if (i == 0) {
                    value = Player.calcAttack(player1, player1.equippedItem, player2, false)
                            + "";
                }
                if (i == 1) {
                    value = Player.calcHit(player1, player1.equippedItem, player2) + "";
                }
                if (i == 2) {
                    value = Player.calcEvade(player1, player1.equippedItem, player2) + "";
                }
            }
            values.addElement(value);
        }
        String[] result = new String[values.size()];
        values.copyInto(result);
        return result;
    }

    /**
     * Splits the space from x to viewWidth into three equal columns, each with a label frame and
     * its value 26 pixels to the right. For example, viewWidth 176 and x 20 give columns 52 wide
     * starting at 20, 72 and 124.
     */
    public final void drawAttackValues(final Graphics g, final String[] _attackValue,
            int x, int y) {

        if (_attackValue == null) {
            GameEngine.showError("drawAtcValue() error: _attackValue==null");
            return;
        }

        int width = (viewWidth - x) / 3;
        drawStatIcon(g, 8, x, y, 20);
        x += 26;
        GameEngine.drawText(g, _attackValue[0], x, y + 6, 0, 6);
        // This adds width - 26 after the earlier 26, so each column starts exactly width pixels
        // after the one before.
        x += width - 26;
        drawStatIcon(g, 10, x, y, 20);
        x += 26;
        GameEngine.drawText(g, _attackValue[1], x, y + 6, 0, 6);
        x += width - 26;
        drawStatIcon(g, 9, x, y, 20);
        x += 26;
        GameEngine.drawText(g, _attackValue[2], x, y + 6, 0, 6);

    }

    /**
     * Draws one frame of the board sprite; the callers use fixed frame numbers as labels next to
     * numbers.
     */
    public final void drawStatIcon(final Graphics g, final int frame, final int x,
            final int y, final int anchor) {
        if (statIcons == null) {
            GameEngine.showError("drawLetter() error: letter ==null!!!");
            return;
        }
        statIcons.draw(g, frame, x, y, anchor);
    }

    /**
     * path holds short[]{column, row} cells; (c << 3) * 3 is c * 24, the cell's pixel position.
     * Each cell draws a half-segment toward its previous cell and one toward its next cell, so
     * adjacent cells join through their centres. Neighbours that are not orthogonally adjacent get
     * no segment. The last cell shows cursorAltAnim instead of an outgoing segment.
     */
    private void drawPath(final Graphics g) {
        if (path != null) {
            g.setColor(0x7B68EE);
            // With cellSize 8 this is 14 pixels long, and push is 10. A half-segment therefore
            // runs from the cell edge 2 pixels past the centre (tx+12), so the two halves overlap
            // there.
            int segmentLength = 12 + cellSize / 4;
            final int push = 24 - segmentLength;
            final int size = path.size();
            for (int i = 0; i < size; i++) {
                short[] pos = (short[]) path.elementAt(i);
                short[] next;
                final int tx = (pos[0] << 3) * 3 + offsetX;
                final int ty = (pos[1] << 3) * 3 + offsetY;
                final int cx = tx + 12;
                final int cy = ty + 12;
                if (i != 0) {
                    short[] prev = (short[]) path.elementAt(i - 1);
                    if (prev[0] == pos[0] + 1) {
                        g.fillRect(tx + push, cy - cellHalf, segmentLength, cellSize);
                    } else if (prev[0] == pos[0] - 1) {
                        g.fillRect(tx, cy - cellHalf, segmentLength, cellSize);
                    } else if (prev[1] == pos[1] + 1) {
                        g.fillRect(cx - cellHalf, ty + push, cellSize, segmentLength);
                    } else if (prev[1] == pos[1] - 1) {
                        g.fillRect(cx - cellHalf, ty, cellSize, segmentLength);
                    }
                }
                if (i == size - 1) {
                    // Resets the clip to the map view before the end-of-path animation is drawn.
                    g.setClip(0, 0, viewWidth, viewHeight);
                    cursorAltAnim.drawCurrentFrame(g, cx, cy, 3);
                } else {
                    next = (short[]) path.elementAt(i + 1);
                    if (next[0] == pos[0] + 1) {
                        g.fillRect(tx + push, cy - cellHalf, segmentLength, cellSize);
                    } else if (next[0] == pos[0] - 1) {
                        g.fillRect(tx, cy - cellHalf, segmentLength, cellSize);
                    } else if (next[1] == pos[1] + 1) {
                        g.fillRect(cx - cellHalf, ty + push, cellSize, segmentLength);
                    } else if (next[1] == pos[1] - 1) {
                        g.fillRect(cx - cellHalf, ty, cellSize, segmentLength);
                    }
                }
            }
        }

    }

    /**
     * Phase 0 draws nothing, and phases 1 to 3 (or any phase while busy) draw only the footer.
     * From phase 4 on, it draws a centred image pair whose top layer alternates between tiles[0]
     * and tiles[1] each time blinkPhase flips, with captions below.
     */
    private void drawSwitch(final Graphics g) {
        if (phase == 0) {
            return;
        }
        if (phase >= 4 && !busy) {
            int y;
            // blinkPhase flips only on calls where clock is a multiple of 100.
            if (clock % 100L == 0L) {
                blinkPhase = !blinkPhase;
            }
            clearScreen(g);
            y = centerY;
            // On screens 128 pixels tall or shorter, the images are raised 3 pixels.
            if (screenHeight <= 128) {
                y -= 3;
            }
            cursorSprite.drawAnchored(g, centerX, y, 3);
            final int curFrame = blinkPhase ? 0 : 1;
            if (tiles != null) {
                tiles[curFrame].drawAnchored(g, centerX, y, 3);
            }

            y = centerY + (cursorSprite.height >> 1) - 2;
            if (y > viewHeight) {
                y = viewHeight - 2;
            }
            // While another screen is active, the clock still advances by 50 each call, but the
            // captions are skipped.
            if (engine.screen != this) {
                clock += 50L;
                return;
            }
            if (blink && !needsRedraw) {
                drawOutlinedString(g, GameScreen.getString(113), centerX, y, 33, 0xffffff, 0);
            }
            // The bottom caption is dropped when it would overlap the line above it.
            if (y + GameEngine.infoLineHeight > viewHeight) { return; }
            g.setFont(GameEngine.infoFont);
            g.setColor(0xFFFFFF);
            // Only the first 12 characters of string 44 are shown; anchor 33 is BOTTOM|HCENTER, so
            // the text sits on the bottom edge of the view.
            g.drawString(GameScreen.getString(44).substring(0, 12), centerX, viewHeight, 33);
            return;
        }
        drawFooter(g);
    }

    /**
     * Draws only the cells that intersect the view. For example, offsetX -50 with viewWidth 176
     * gives columns 2 to (176+50-1)/24 = 9. Java's % keeps the sign, so initX becomes -2 and
     * column 2 starts at x -2 (2*24 - 50).
     */
    private void drawMap(final Graphics g) {
        int initX = offsetX, initY = offsetY;
        // When offsetX is positive, the map starts to the right of the view's edge; this quotient
        // is then 0 or less, so drawing starts at column 0 and at x offsetX.
        int startX = -initX / 24;
        if (startX < 0) {
            startX = 0;
        }
        int endX = (viewWidth - initX - 1) / 24;
        if (endX >= mapCols) {
            endX = mapCols - 1;
        }
        int startY = -initY / 24;
        if (startY < 0) {
            startY = 0;
        }
        int endY = (viewHeight - initY - 1) / 24;
        if (endY >= mapRows) {
            endY = mapRows - 1;
        }
        if (initX < 0) {
            initX %= 24;
        }
        if (initY < 0) {
            initY %= 24;
        }

        int x, y = initY;
        // Mode 20 draws the map with the alternate tile set.
        GameImage[] tileSet = mode == 20 ? altTileSprites : mapTileImages;
        for (int i = startY; i <= endY; i++, y += 24) {
            x = initX;
            for (int j = startX; j <= endX; j++, x += 24) {
                tileSet[tileFlags[i][j]].draw(g, x, y);
                if (fieldLocked && markMap[i][j] > 0) {
                    // A nonzero insetSize limits the overlay to a square shrunk by insetSize on
                    // every side; the clip is reset right afterwards so the next tiles are not cut
                    // off.
                    if (insetSize != 0) {
                        g.clipRect(x + insetSize, y + insetSize,
                                24 - insetSize * 2,
                                24 - insetSize * 2);
                    }
                    alphaSprite.draw(g, x, y);
                    if (insetSize != 0) {
                        g.setClip(0, 0, viewWidth, viewHeight);
                    }
                }
            }

        }
        // In mode 21 the cell at cameraSprite's map position is filled blue if it can be chosen
        // and red if not, covering that tile.
        if (mode == 21) {
            if (isSelectable()) {
                g.setColor(0x1C82F5);
            } else {
                g.setColor(0xFF0000);
            }
            g.fillRect(cameraSprite.x + offsetX, cameraSprite.y + offsetY, 24, 24);
        }
    }

    /**
     * True only when the cursor cell's terrain cost is below 100 and getModel returns null for
     * that cell.
     */
    private boolean isSelectable() {
        if (costs[terrainAt(cursorX, cursorY)] < 100 && getModel(cursorX, cursorY) == null) {
            return true;
        }
        return false;
    }

    /**
     * Side 0 draws the frame at x 0 with anchor 36 (BOTTOM|LEFT), and side 1 draws it at x
     * screenWidth with anchor 40 (BOTTOM|RIGHT).
     */
    public final void drawSideButton(final Graphics g, final int side, final int frame, int y) {
        int x = 0, anchor = 0;
        if (side == 0) {
            anchor = 36;
        } else if (side == 1) {
            x = screenWidth;
            anchor = 40;
        }
        commandButtonSprite.draw(g, frame, x, y, anchor);
    }

    public final void onShow() {
        // Only the screen the engine is currently showing may change the commands.
        if (engine.screen != this) { return; }
        engine.clearCommands();
        String strCmd, strSelect;
        strCmd = strSelect = null;

        switch (gameState) {
            case 8:
                engine.setCommands(GameScreen.getString(8), strCmd);
                break;
            case 11:
                // In state 11, commands appear only when the current side's flags entry is 1;
                // otherwise they stay cleared.
                if (sideControl[currentSide] == 1) {
                    switch (mode) {
                        case 0:
                            engine.setCommands(GameScreen.getString(28), strCmd);
                            // Mode 0 returns directly after setting a single command.
                            return;
                        case 1:
                        case 6:
                        case 7:
                        case 9:
                        case 21:
                        case 22:
                            strSelect = GameScreen.getString(6);
                            strCmd = GameScreen.getString(9);
                            break;
                        case 20:
                            strSelect = GameScreen.getString(6);
                            break;
                        // Any other mode returns with every command cleared.
                        default:
                            return;
                    }
                    engine.setCommands(strSelect, strCmd);
                }
                break;
            case 29:
            case 32:
                engine.setCommands(strSelect, GameScreen.getString(9));
                break;
        }
    }

    private void drawFooter(final Graphics g) {
        g.setFont(GameEngine.infoFont);
        clearScreen(g);
        g.setColor(0xffffff);
        GameEngine.drawString(g, GameScreen.getString(20), 0, screenHeight - 6, 36);
        g.setColor(0x044404);
        g.fillRect(0, screenHeight - 6, screenWidth + 4, 5);
        g.setColor(0x138413);
        g.fillRect(0, screenHeight - 6 + 1, screenWidth + 4, 3);
        g.setColor(0xD8E2D8);
        g.fillRect(0, screenHeight - 6 + 2, screenWidth + 4, 1);
    }

    /**
     * Five nested fills, each inset one more pixel, leave 1-pixel rings of black, white, grey and
     * light grey around a black interior. For example, a 40x30 box has a 32x22 interior.
     */
    public static void drawFrameBox(final Graphics g, final int x, final int y,
            final int width, final int height) {
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.fillRect(x + (1 << 0), y + (1 << 0), width - (1 << 1), height
                - (1 << 1));
        g.setColor(0x8F97A1);
        g.fillRect(x + (1 << 1), y + (1 << 1), width - (1 << 2), height
                - (1 << 2));
        g.setColor(0xC7CED6);
        g.fillRect(x + (1 << 1) + (1 << 0), y + (1 << 1) + (1 << 0), width
                - (1 << 2) - (1 << 1), height - (1 << 2) - (1 << 1));
        g.setColor(0x000000);
        g.fillRect(x + (1 << 2), y + (1 << 2), width - (1 << 3), height
                - (1 << 3));

    }

    /**
     * Interpolates each channel linearly, returning begin_rgb at step 0 and end_rgb at step steps
     * exactly.
     */
    public static int blendColor(final int begin_rgb, final int end_rgb,
            final int curStep, final int steps) {
        if (curStep == 0) {
            return begin_rgb;
        } else if (curStep == steps) { return end_rgb; }
        final int begin_r = begin_rgb & 0xFF0000;
        final int begin_g = begin_rgb & 0xFF00;
        final int begin_b = begin_rgb & 0xFF;
        int red = end_rgb;
        // Channels stay in place and are not shifted down; the mask then drops the fraction that
        // the division pushes into the lower channel's bits. For example, black to white at step 3
        // of 6 gives red 0xFF0000*3/6 = 0x7F8000, masked to 0x7F0000, and a final result of
        // 0x7F7F7F.
        red = (red & 0xFF0000) - begin_r;
        red = red * curStep / steps;
        red &= 0xFF0000;
        red += begin_r;
        int green = end_rgb;
        green = (green & 0xFF00) - begin_g;
        green = green * curStep / steps;
        green &= 0xFF00;
        green += begin_g;
        int blue = end_rgb;
        blue = (blue & 0xFF) - begin_b;
        blue = blue * curStep / steps;
        blue += begin_b;
        return red | green | blue;
    }

    /**
     * Drawing the text in the back colour at the four diagonal offsets, then in the front colour
     * on top, leaves a 1-pixel outline.
     */
    private static void drawOutlinedString(final Graphics g, final String text, int x, int y,
            int anchor, final int frontColor, final int backColor) {
        g.setFont(GameEngine.infoFont);
        g.setColor(backColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(frontColor);
        g.drawString(text, x, y, anchor);
    }

    private static void drawGaugeSimple(final Graphics g, final int color,
            final int curValue, final int max, final int dir, final int x,
            final int y, final int w, final int h) {
        drawGauge(g, color, curValue, max, dir, x, y, w, h, false);
    }

    /**
     * Draws a wipe made of 10 strips, each about w/10+1 wide (h when switchXY swaps the axes).
     * Each strip is filled in proportion to curValue/max: from its start when dir is 0, and only
     * the remaining part at its far end when dir is 1. For example, w 176 gives strips of 18;
     * curValue 3 of max 6 fills 9 pixels of each strip.
     */
    private static void drawGauge(final Graphics g, final int color,
            final int curValue, final int max, final int dir, final int x,
            final int y, final int w, final int h, final boolean switchXY) {
        int steps = 10;
        int fillWidth;

        int eachStepWidth = (switchXY ? h : w) / steps + 1;
        int eachStepHeight = switchXY ? w : h;
        int fillStart = 0;

        for (int i = 0; i < steps; i++) {
            // When curValue is at or above max, the full strip is used and no division runs, so
            // max 0 with curValue 0 is handled.
            fillWidth = curValue >= max ? eachStepWidth : eachStepWidth
                    * curValue / max;
            if (dir == 1) {
                fillStart = i * eachStepWidth;
                fillStart += fillWidth;
                fillWidth = eachStepWidth - fillWidth;
            } else {
                fillStart = i * eachStepWidth;
            }
            GameEngine.setColor(g, color);
            if (!switchXY) {
                g.fillRect(x + fillStart, y, fillWidth, eachStepHeight);
            } else {
                g.fillRect(x, y + fillStart, eachStepHeight, fillWidth);
            }
        }
    }

    /**
     * Fills the screen above curX and below curY with one colour, leaving an open band between
     * them.
     */
    private void drawFade(final Graphics g, final int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (curX > 0) {
            g.setColor(color);
            g.fillRect(0, 0, screenWidth, curX);
        }
        if (curY < screenHeight) {
            g.setColor(color);
            g.fillRect(0, curY, screenWidth, screenHeight - curY);
        }
    }

    private void setScroll(final int curX, final int curY, final int targetX,
            final int targetY, final int slideSpeed) {
        this.curX = curX;
        this.curY = curY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.slideSpeed = slideSpeed;
    }

    /**
     * Moves curX and curY half the remaining distance per call, at least 1 and at most the speed;
     * slideSpeed -1 means 100. For example, speed 15 and a distance of 100 move 15, while a
     * distance of 10 moves 5. A step never exceeds half the distance, so the second check never
     * reverses a move. needsRedraw stays true while either coordinate is still moving.
     */
    private void updateScroll() {
        int speed;

        needsRedraw = false;
        speed = slideSpeed != -1 ? slideSpeed : 100;
        if (curX != targetX) {
            if (curX <= targetX) {
                curX += Math.min(speed, Math.max(1, (targetX - curX) >> 1));
            }
            if (curX > targetX) {
                curX -= Math.min(speed, Math.max(1, (curX - targetX) >> 1));
            }
            needsRedraw = true;
        }
        if (curY != targetY) {
            if (curY <= targetY) {
                curY += Math.min(speed, Math.max(1, (targetY - curY) >> 1));
            }
            if (curY > targetY) {
                curY -= Math.min(speed, Math.max(1, (curY - targetY) >> 1));
            }
            needsRedraw = true;
        }
    }

    /**
     * Entry and exit mode 3 are both treated as mode 1. The current gameState is saved so
     * updateTransition can restore it.
     */
    private void startTransition(final int story, final int entryEffect, final int exitEffect)
            throws Exception {
        blinkFrame = 0;
        scrollOffset = 0;
        this.entryMode = entryEffect;
        this.exitMode = exitEffect;
        if (this.entryMode == 3) {
            this.entryMode = 1;
        }
        if (this.exitMode == 3) {
            this.exitMode = 1;
        }

        savedState = gameState;

        try {
            focusTile = null;
            if (story == 0) {
                scrollSprites = null;
            }
        } catch (final Exception _ex) {
            scrollSprites = null;
        }

        lineHeight = GameEngine.labelLineHeight;
        // headerHeight reserves space at the top for the focus image. Without one, the whole
        // screen holds text, and animTimer starts at 6, which already ends the wait phase for
        // entry modes other than 2.
        if (focusTile != null) {
            headerHeight = focusTile.height;
            animTimer = 0;
            visibleRows = (screenHeight - focusTile.height) / lineHeight;
        } else {
            headerHeight = 0;
            animTimer = 6;
            visibleRows = screenHeight / lineHeight;
        }
        // Type 4 picks its text from subMode and bossPhase; if subMode is neither 0 nor 1, lines
        // keeps its previous value.
        if (story == 4) {
            if (subMode == 0) {
                lines = GameScreen.wrapText(GameScreen.getString(553), screenWidth, GameEngine.labelFont);
            } else if (subMode == 1 && bossPhase < 7) {
                lines = GameScreen.wrapText(GameScreen.getString(554), screenWidth, GameEngine.labelFont);
            } else if (subMode == 1 && bossPhase >= 7) {
                lines = GameScreen.wrapText(GameScreen.getString(555), screenWidth, GameEngine.labelFont);
            }
        } else {
        	lines = GameScreen.wrapText(GameScreen.getString(519 + story), screenWidth, GameEngine.labelFont);
        }
        // The text starts one line above the bottom and scrolls upward from there.
        scrollPos = screenHeight - lineHeight;
        firstLine = 0;
        transitionFinished = false;
        // Keys are cleared so that a key still held when the sequence starts does not skip it at
        // once.
        engine.clearKeys();
        gameState = 8;
        onShow();

    }

    private void updateTransition() throws Exception {
        // The header banner slides in one pixel per tick until scrollOffset reaches sprite 1's
        // width. blinkFrame cycles from 0 to two less than sprite 0's width to scroll the tiled
        // strips.
        if (scrollSprites != null && scrollOffset < scrollSprites[1].width) {
            blinkFrame++;
            scrollOffset++;
            if (blinkFrame == scrollSprites[0].width - 1) {
                blinkFrame = 0;
            }
        }
        // After finishing, animTimer counts down the fade-out. Below 0, the saved state and its
        // commands come back, state 4 starts a vertical slide from the middle, and the text
        // resources are released.
        if (transitionFinished) {
            animTimer--;
            if (animTimer < 0) {
                animTimer = 0;
                gameState = savedState;
                onShow();
                if (gameState == 4) {
                    setScroll(halfHeight, halfHeight, 0, screenHeight, 15);
                }
                focusTile = null;
                lines = null;
                scrollSprites = null;

                System.gc();
            }
        } else {
            // This is equivalent to: wait until animTimer reaches 40 in entry mode 2, or 6
            // otherwise; after that, scroll one pixel per tick.
            if ((entryMode != 2 || animTimer < 40) && (entryMode == 2 || animTimer < 6)) {
                animTimer++;
            } else {
                scrollPos--;
                // When the top row leaves the header edge, scrollPos moves down one line and
                // firstLine advances, keeping the text continuous. For example, with headerHeight
                // 0 and lineHeight 16, scrollPos -1 becomes 15.
                if (scrollPos < headerHeight) {
                    scrollPos = headerHeight + lineHeight - (headerHeight - scrollPos);
                    firstLine++;
                }
            }
            // The sequence ends when every line has scrolled away or key 16 or key 1024 is
            // pressed.
            if (firstLine >= lines.length || engine.isKeyPressed(16)
                    || engine.isKeyPressed(1024)) {
                transitionFinished = true;
                // A fade-out of 40 ticks (exit mode 2) or 6 ticks runs only if there is a focus
                // image or unread text; otherwise the state is restored on the next tick.
                if (focusTile != null || firstLine < lines.length) {
                    if (exitMode == 2) {
                        animTimer = 40;
                    } else {
                        animTimer = 6;
                    }
                } else {
                    animTimer = 0;
                    engine.clearKeys();
                }
            }
        }
    }

    private void drawTransition(final Graphics g) {
        int rowY;

        g.setFont(GameEngine.labelFont);
        clearScreen(g);
        if (focusTile != null) {
            if (scrollSprites != null) {
            	GameEngine.setColor(g, 0xA91A27);
                g.fillRect(0, 0, screenWidth, headerHeight);

                GameEngine.setColor(g, 0xCE3143);
                g.fillRect(0, 0, screenWidth, headerHeight / 2);
                rowY = scrollSprites[0].width;
                // The loop adds rowY - 1 and then 1, so tiles sit exactly one sprite width apart.
                // The top strip shifts left as blinkFrame grows and the bottom strip shifts right.
                for (int i = 0 - blinkFrame; i < viewWidth; i += rowY - 1, i++) {
                    scrollSprites[0].draw(g, i, 0);
                }
                rowY = scrollSprites[2].width;
                for (int i = blinkFrame - scrollSprites[2].width; i < viewWidth; i += rowY - 1, i++) {
                    scrollSprites[2].draw(g, i, headerHeight - scrollSprites[2].height);
                }

                scrollSprites[1].draw(g, scrollOffset - scrollSprites[1].width, 0);
            }
            // The focus image is drawn plainly once the wait phase is over. Before that, or during
            // the fade-out, a strip wipe over the whole screen or the header is added depending on
            // the entry or exit mode.
            if (!transitionFinished && (entryMode == 2 && animTimer >= 40 || entryMode != 2 && animTimer >= 6)) {
                if (scrollSprites != null) {
                    focusTile.drawAnchored(g, screenWidth, 0, 24);
                } else {
                    focusTile.drawAnchored(g, halfWidth, 0, 17);
                }
            } else if ((exitMode != 2 || !transitionFinished) && (entryMode != 2 || transitionFinished)) {
                if (exitMode == 3 && transitionFinished || entryMode == 3 && !transitionFinished) {
                    focusTile.drawAnchored(g, halfWidth, 0, 17);
                } else {
                    if (scrollSprites != null) {
                        focusTile.drawAnchored(g, screenWidth, 0, 24);
                    } else {
                        focusTile.drawAnchored(g, halfWidth, 0, 17);
                    }
                    if (transitionFinished) {
                        if (exitMode == 1 && animTimer <= 6) {
                            drawGaugeSimple(g, 0, 6 - animTimer, 6, 0, 0, 0, screenWidth, screenHeight);
                        }
                    } else if (entryMode == 0) {
                        if (animTimer <= 6) {
                            drawGaugeSimple(g, 0, animTimer, 6, 1, 0, 0, screenWidth, screenHeight);
                        }
                    } else if (entryMode == 1 && animTimer <= 6) {
                        drawGaugeSimple(g, 0, animTimer, 6, 1, 0, 0, screenWidth, focusTile.height);
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int fadeTimer = animTimer;
        // In exit mode 2, 24 ticks are taken off the fade-out timer and the rest is held at 6, so
        // the text darkens over the 6 ticks before the last 24.
        if (transitionFinished && exitMode == 2) {
            fadeTimer -= 24;
            if (fadeTimer < 0) {
                fadeTimer = 0;
            } else if (fadeTimer > 6) {
                fadeTimer = 6;
            }
        }
        rowY = scrollPos;
        for (int i = firstLine; i < firstLine + visibleRows && i < lines.length
                && rowY < screenHeight - lineHeight; i++, rowY += lineHeight) {
            int visibleHeight = lineHeight;
            // Rows within one lineHeight of the header or of the bottom margin blend from black by
            // their visible height. For example, with lineHeight 16, visibleHeight 8 gives 0x7F7F7F.
            if (rowY < headerHeight + lineHeight) {
                visibleHeight = rowY - headerHeight;
            } else if (rowY + lineHeight > screenHeight - lineHeight) {
                visibleHeight = screenHeight - lineHeight - rowY;
            }
            int color = visibleHeight >= lineHeight ? 0xffffff : blendColor(0x000000,
                    0xffffff, visibleHeight, lineHeight);
            // During the fade-out, every row is also blended toward black as the timer falls from
            // 6 to 0.
            if (transitionFinished) {
                color = blendColor(0x000000, color, fadeTimer, 6);
            }
            g.setColor(color);
            GameEngine.drawString(g, lines[i], halfWidth, rowY + 3, 17);
        }
    }

    /**
     * Maps a cell's tile index to its terrain type through the terrain table; x is the column and
     * y is the row, with no bounds check.
     */
    public final byte terrainAt(final int x, final int y) {
        return terrain[tileFlags[y][x]];
    }

    /*
    * Builds the overlay windows for this screen and swaps the roles and sprites of units. The windows
    * are a goods list with its detail panel, an item-sorting bag, a two-party exchange, a shop, a
    * yes/no confirm, message boxes, an options page and a compete summary. Each builder stacks
    * FloatingText children at a running vertical offset (choicePos grows by each child's height),
    * attaches the root to a parent screen and hands it to engine.setScreen. goodsPanel, goodsItems
    * and the field* arrays are shared between fillGoodsLayer, createGoodsPanel and setFields, and
    * every caller runs fillGoodsLayer before passing those arrays to setFields. The role methods look
    * units up with findModelById, change their team or frames, then call getPortrait.
    */
    /**
     * Passed as the pageHeight argument to createGoodsPanel by updatePlayerActionGoods;
     * createGoodsWin passes -1 instead.
     */
    public static byte actionGoodsPageHeight = 37;
    public FloatingText activeWindow;
    public FloatingText[] windowList;
    public byte statusFlag;
    public String[] shopTabTitles = {GameScreen.getString(50), GameScreen.getString(51)};
    /**
     * Index 0 matches a true option state in createOptionWin; the confirm window starts on index
     * 1.
     */
    public String[] yesNoOptions = {GameScreen.getString(13), GameScreen.getString(14)};
    /**
     * Cell 0 shows Player.money and cell 1 starts blank; updateShopOrStoreWindow blanks cell 1
     * again.
     */
    public FloatingText[] shopInfoCells;
    /**
     * Three rows, matched by index to the choices that createOptionWin builds when type is not 0.
     */
    public String[] settingLabels = {GameScreen.getString(114), GameScreen.formatString(115, String.valueOf(1)), GameScreen.formatString(115, String.valueOf(2))};
    public String[] secondSettingChoices = {GameScreen.getString(116), GameScreen.getString(117)};
    public String[] thirdSettingChoices = {GameScreen.getString(68), GameScreen.getString(66)};
    /**
     * The root of the compete window; competeMoneyLine is its money line.
     */
    public FloatingText competeRoot;
    public FloatingText competeMoneyLine;
    public FloatingText[] goodsItems;
    public FloatingText goodsListWin;

    /**
     * Rebuilds the goods list when refreshList is true and the detail panel when refreshPanel is
     * true, both from goodsListWin. The panel is built from the entry under the list's cursor, and
     * the list is then re-added into that panel at its own origin. goodsListWin must already
     * exist. Exceptions are reported through showError and not rethrown.
     */
    private void updatePlayerActionGoods(final boolean refreshList, final boolean refreshPanel) {
        try {
            if (this.goodsListWin == null) {
                GameEngine.showError("updatePlayerActionGoods() error: goodsListWin==null!!!!!!!!!!!!!!");
            }
            if (refreshList) {
                // Refills the entries with a null player, then setFields reuses the window's
                // current origin and size so its geometry does not change.
                this.fillGoodsLayer(null, this.goodsListWin.goodsList, false, this.goodsListWin);
                this.goodsListWin.setList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, this.goodsListWin.left, this.goodsListWin.top, this.goodsListWin.width, this.goodsListWin.height, 0, 0, this.fingerImage, false);
            }
            if (refreshPanel) {
                // For example, menuState 4 passes true and menuState 3 passes false.
                this.createGoodsPanel((byte[]) this.goodsListWin.goodsList.elementAt(this.goodsListWin.selectedIndex), actionGoodsPageHeight, this.menuState == 2 || this.menuState == 4);
                this.goodsPanel.addChild(this.goodsListWin, this.goodsListWin.left, this.goodsListWin.top, 0);
            }
        } catch (Exception ex) {
            GameEngine.showError(new StringBuffer().append("isUpdateListMessage() error:").append(ex).toString());
        }
    }

    /**
     * Item-sorting bag: a portrait header at the top, then the tab row below it, then the first
     * player's inventory list filling the rest of the screen. It reads
     * bagCategory.players[0] right after construction, so that array must already have an
     * entry.
     */
    private void createItemSortWin() {
        GameEngine.log("物品整理------");
        this.bagWindow = new FloatingText((byte) 15, 15, 15);
        this.bagWindow.maxHeight = this.screenHeight;
        this.bagCategory = new FloatingText((byte) 3, 15, 15);
        this.bagCategory.fillColor = 2181250;
        this.bagCategory.borderColor = 140117;
        this.bagHeaderWindow = new FloatingText((byte) 10, 13, 15);
        this.bagHeaderWindow.setHeader(this.bagCategory.units[0].frames[0], null, this.bagCategory.units[0].unitName, this.viewWidth, -1, (byte) 3);
        this.bagHeaderWindow.textColor = 15718144;
        this.bagHeaderWindow.fillColor = 4284563;
        this.bagHeaderWindow.borderColor = 141919;
        this.bagWindow.addChild(this.bagHeaderWindow, 0, 0, 0);
        // The header is display only; focus goes to the tab row through setFlag.
        this.bagHeaderWindow.interactive = false;
        int choicePos = this.bagHeaderWindow.height;
        this.bagWindow.addChild(this.bagCategory, 0, choicePos, 20);
        // The list starts below both the header and the tabs. With screenHeight 320, a 40-pixel
        // header and 24-pixel tabs, it sits at y 64 and is 256 tall.
        choicePos = this.bagHeaderWindow.height + this.bagCategory.height;
        this.bagGoodsList = this.createPlayerBagLayer(this.bagCategory.units[0], this.bagCategory.units[0].inventory, 0, choicePos, this.viewWidth, this.screenHeight - choicePos, true, null, (byte) 2, (byte) 15, 20);
        this.bagWindow.addChild(this.bagGoodsList, 0, choicePos, 20);
        this.bagGoodsList.highlighted = false;
        this.bagGoodsList.fillColor = 2182279;
        this.bagGoodsList.borderColor = 2182279;
        this.bagWindow.modal = true;
        // Attached to this screen before becoming the engine's active screen; the root's flag 0 is
        // off and the tabs' flag 0 is on.
        this.bagWindow.setOwner(this);
        this.bagWindow.setFocus((byte) 0, false);
        this.bagCategory.setFocus((byte) 0, true);
        GameScreen.engine.setScreen(this.bagWindow);
    }

    /**
     * Exchange window: a tab row naming both players, then one inventory list per player, stacked.
     * When both inventories are empty it returns at once and builds nothing. The side that starts
     * active is chosen from the first list's item count.
     */
    private void createExchangeGoods(final Player player, final Player partner, final GameScreen screen) {
        if (player == null || partner == null) {
            GameEngine.showError("createExchangeGoods() error: player is null!!!");
        }
        if (player.inventory.size() <= 0 && partner.inventory.size() <= 0) {
            return;
        }
        this.exchangeWindow = new FloatingText((byte) 15, 15, 15);
        this.exchangeWindow.maxHeight = this.screenHeight;
        this.exchangeWindow.winPlayer = player;
        this.exchangeWindow.partnerPlayer = partner;
        String[] names = {player.unitName, partner.unitName};
        this.exchangeTabs = new FloatingText((byte) 14, 15, 15);
        this.exchangeTabs.setTabs(names, this.screenWidth, -1, this.fingerImage, (byte) 1);
        this.exchangeTabs.focusable = false;
        this.exchangeTabs.fillColor = 1848415;
        this.exchangeTabs.borderColor = 1848415;
        this.exchangeWindow.addChild(this.exchangeTabs, 0, 0, 0);
        int choicePos = this.exchangeTabs.height;
        // Each list gets half of the remaining height, rounded down. With screenHeight 320 and
        // 25-pixel tabs, each list is 147 tall and one pixel is left over.
        int listHeight = (this.screenHeight - choicePos) / 2;
        this.exchangeLists = new FloatingText[2];
        for (int n = 0; n < this.exchangeLists.length; n++) {
            Player owner = n == 0 ? player : partner;
            this.exchangeLists[n] = this.createPlayerBagLayer(owner, owner.inventory, 0, choicePos, this.viewWidth, listHeight, true, this.fingerImage, (byte) 14, (byte) 15, 20);
            this.exchangeLists[n].borderColor = 2182279;
            this.exchangeLists[n].fillColor = 2182279;
            this.exchangeWindow.addChild(this.exchangeLists[n], 0, choicePos, 0);
            choicePos += this.exchangeLists[n].height;
        }
        // If the player's list has items, the partner's list is locked. Otherwise the player's
        // list is locked and the tab cursor moves to the partner at index 1.
        if (this.exchangeLists[0].itemCount > 0) {
            this.exchangeLists[1].highlighted = false;
            this.exchangeLists[1].interactive = false;
        } else {
            this.exchangeLists[0].highlighted = false;
            this.exchangeLists[0].interactive = false;
            this.exchangeTabs.selectedIndex = 1;
        }
        this.exchangeWindow.modal = true;
        this.exchangeWindow.setFocus((byte) 0, false);
        this.exchangeTabs.setFocus((byte) 0, true);
        this.exchangeWindow.setOwner(screen);
        GameScreen.engine.setScreen(this.exchangeWindow);
    }

    /**
     * Source 1 always returns the player's inventory, whatever shopType is. Otherwise shopType 2
     * gives pendingData and 1 gives the goods of the stage the player stands on (currentStage), or the
     * special stock after an item 74 was spent (Player.specialShop). Any other shopType leaves
     * null, which is reported and returned.
     */
    private Vector getShopOrStoreList(final int source, final Player player) {
        Vector list = null;
        if (source == 1) {
            list = player.inventory;
        } else if (this.shopType == 2) {
            list = Player.pendingData;
        } else if (this.shopType == 1) {
            list = Player.getBuyGoods(this.currentStage, Player.specialShop);
        }
        if (list == null) {
            GameEngine.showError(new StringBuffer().append("getShopOrStoreList() error: goodsList==null!!!!!!!!!!! worldCurStandId==")
                    .append(this.currentStage).toString());
        }
        return list;
    }

    /**
     * Puts the shop back into tab-selection mode. The tabs become focused and interactive, and the
     * goods list and goods panel are locked with the list cursor and scroll at zero. The dirty
     * flag is cleared after refresh so the window counts as up to date.
     */
    private void updateShopOrStoreWindow() {
        try {
            if (this.shopType == 1) {
                this.shopInfoCells[1].setValueText(null, "", this.halfWidth, -1);
            }
            this.optionLayer.markedOption = -1;
            this.optionLayer.displayMode = 2;
            this.optionLayer.focused = true;
            this.shopGoodsList.selectedIndex = 0;
            this.shopGoodsList.scrollOffset = 0;
            this.shopGoodsList.interactive = false;
            this.shopGoodsList.highlighted = false;
            this.shopGoodsList.focused = false;
            if (this.goodsPanel != null) {
                this.goodsPanel.interactive = false;
            }
            this.optionLayer.interactive = true;
            this.shopWindow.refresh();
            this.shopWindow.needsLayout = false;
        } catch (Exception ex) {
            GameEngine.showError(new StringBuffer().append("updateShopOrStoreWindow() error:").append(ex).toString());
        }
    }

    /**
     * Builds the shop window from top to bottom. The tab row comes first. For type 1, a row
     * follows with money on the left half and a blank cell on the right. Then comes the goods
     * list, with the goods detail panel added last. The goods list comes from getShopOrStoreList
     * with source 0, so it is never the player's inventory at first.
     */
    private void createShopWin(final byte type, final GameScreen screen, final Player player) {
        if (player == null) {
            GameEngine.showError("player is null in createFrameWin!");
        }
        this.shopType = type;
        Vector stock = this.getShopOrStoreList(0, player);
        String[] titles = {""};
        // Only types 1 and 2 create new window objects. Any other type carries on with whatever
        // shopWindow, optionLayer and shopGoodsList already hold.
        if (type == 1 || type == 2) {
            this.shopWindow = new FloatingText((byte) 15, 15, 15);
            this.optionLayer = new FloatingText((byte) 14, 15, 15);
            this.shopGoodsList = new FloatingText((byte) 11, 14, 15);
            if (type == 1) {
                titles = this.shopTabTitles;
            } else {
                // For type 2 the second tab names the player, which matches the fallback below
                // that moves the cursor to tab 1 when showing the player's inventory.
                titles = new String[]{GameScreen.getString(45), player.unitName};
            }
        }
        this.shopWindow.maxHeight = this.screenHeight;
        this.shopWindow.winPlayer = player;
        this.optionLayer.setTabs(titles, this.screenWidth, -1, this.fingerImage, (byte) 1);
        this.optionLayer.markedOption = -1;
        this.optionLayer.fillColor = 1848415;
        this.optionLayer.borderColor = 1848415;
        this.shopWindow.addChild(this.optionLayer, 0, 0, 0);
        int choicePos = this.optionLayer.height;
        if (this.shopType == 1) {
            this.shopInfoCells = new FloatingText[2];
            for (int n = 0; n < this.shopInfoCells.length; n++) {
                this.shopInfoCells[n] = new FloatingText((byte) 1, 14, 15);
                String text;
                if (n == 0) {
                    text = Integer.toString(Player.money);
                } else {
                    text = "";
                }
                this.shopInfoCells[n].setValueText(null, text, this.halfWidth, -1);
                if (n == 0) {
                    this.shopWindow.addChild(this.shopInfoCells[n], 0, choicePos, 0);
                } else {
                    this.shopWindow.addChild(this.shopInfoCells[n], this.halfWidth, choicePos, 0);
                }
                this.shopInfoCells[n].interactive = false;
                this.shopInfoCells[n].alignCenter = true;
                this.shopInfoCells[n].fillColor = 2181250;
                this.shopInfoCells[n].borderColor = 140117;
            }
            // Only cell 0's height is added because both cells share one row.
            choicePos += this.shopInfoCells[0].height;
        }
        byte[] goods;
        // When the shop list is empty, the player's inventory is shown instead and the tab cursor
        // moves to 1. That path reads elementAt(0), so the inventory must then be non-empty.
        if (stock.size() > 0) {
            this.fillGoodsLayer(player, stock, true, this.shopGoodsList);
            goods = (byte[]) stock.elementAt(0);
        } else {
            this.fillGoodsLayer(player, player.inventory, true, this.shopGoodsList);
            goods = (byte[]) player.inventory.elementAt(0);
            this.optionLayer.selectedIndex = 1;
        }
        // createGoodsWin sets goodsItems, and setFields below reads goodsItems[0].height, so this
        // call must come first. The panel is also goodsPanel; the shop handler sets its focus
        // through goodsMenu.
        this.goodsMenu = this.createGoodsWin(goods);
        this.goodsPanel.interactive = false;
        // The list height leaves room for one panel row. For example, 320 - 50 - 30 gives 240.
        this.shopGoodsList.setList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, choicePos, this.viewWidth, this.screenHeight - choicePos - this.goodsItems[0].height, 0, 0, this.fingerImage, true);
        this.shopGoodsList.interactive = false;
        this.shopGoodsList.highlighted = false;
        this.shopGoodsList.focused = false;
        this.shopGoodsList.borderColor = 2182279;
        this.shopGoodsList.fillColor = 2182279;
        // Type 2 overrides the list colours and opacity set just above.
        if (type == 2) {
            this.shopGoodsList.fillColor = 7226904;
            this.shopGoodsList.borderColor = 5188869;
            this.shopGoodsList.alpha = 100;
        }
        this.shopWindow.addChild(this.shopGoodsList, 0, choicePos, 0);
        this.shopWindow.addChild(this.goodsPanel, 0, 0, 20);
        this.shopWindow.modal = true;
        // The root's flag 0 is off; the tabs get flag 0 and the list gets flags 0 and 1.
        this.shopWindow.setFocus((byte) 0, false);
        this.optionLayer.setFocus((byte) 0, true);
        this.shopGoodsList.setFocus((byte) 0, true);
        this.shopGoodsList.setFocus((byte) 1, true);
        this.shopWindow.setOwner(screen);
        GameScreen.engine.setScreen(this.shopWindow);
    }

    /**
     * Yes/no confirm. A label and a horizontal options row, each screenHeight/4 tall, sit one and
     * two quarters down the screen. With screenHeight 320, the label is at 80 and the options at
     * 160, both 80 tall.
     */
    private void createConfirmWin(final GameScreen screen) {
        this.confirmWindow = new FloatingText((byte) 15, 15, 15);
        this.confirmWindow.maxHeight = this.screenHeight;
        this.confirmWindow.fillColor = 0;
        this.confirmWindow.borderColor = 0;
        int rowHeight;
        int choicePos = rowHeight = this.screenHeight / 4;
        FloatingText label;
        (label = new FloatingText((byte) 10, 15, 15)).setValueText(null, GameScreen.getString(12), this.viewWidth, rowHeight);
        label.framed = false;
        this.confirmWindow.addChild(label, 0, choicePos, 20);
        int optionPos = choicePos + rowHeight;
        this.confirmList = new FloatingText((byte) 14, 15, 15);
        this.confirmList.setTabs(this.yesNoOptions, this.centerX, rowHeight);
        this.confirmList.fillColor = 0;
        this.confirmList.borderColor = 0;
        this.confirmList.horizontal = true;
        // Starts on the second option of yesNoOptions.
        this.confirmList.selectedIndex = 1;
        // halfWidth >> 1 indents the options by a quarter of the width; they are centerX wide.
        this.confirmWindow.addChild(this.confirmList, this.halfWidth >> 1, optionPos, 20);
        this.confirmWindow.rootKind = 1;
        this.confirmWindow.setOwner(screen);
        this.confirmWindow.setFocus((byte) 1, false);
        this.confirmWindow.setFocus((byte) 0, true);
        GameScreen.engine.setScreen(this.confirmWindow);
    }

    /**
     * Shows the given lines centred in a box and returns it. It returns null and shows nothing
     * when lines is null or empty.
     */
    private FloatingText createMessageWin(final GameScreen screen, final String[] lines, final byte[] goods) {
        if (lines != null && lines.length != 0) {
            FloatingText messageWin = new FloatingText((byte) 11, 12, 3);
            // Screens 128 or fewer pixels tall centre on halfHeight and cap the box at
            // screenHeight - 14. Taller screens use centerY and viewHeight - 14.
            if (this.screenHeight <= 128) {
                messageWin.setupMenu(lines, this.centerX, this.halfHeight, -1, this.screenHeight - 14, 3, 0, this.fingerImage);
            } else {
                messageWin.setupMenu(lines, this.centerX, this.centerY, -1, this.viewHeight - 14, 3, 0, this.fingerImage);
            }
            messageWin.highlighted = false;
            messageWin.borderColor = 1848415;
            messageWin.alpha = 100;
            messageWin.setOwner(screen);
            // Flag 1 is cleared only when goods are passed.
            if (goods != null) {
                messageWin.setFocus((byte) 1, false);
            }
            GameScreen.engine.setScreen(messageWin);
            return messageWin;
        }
        return null;
    }

    /**
     * Options page: a title, then one label and one choice per row. Type 0 lists the engine's
     * option titles with yes/no choices. Any other type shows settings: a team-member picker, then
     * bit 1 and bit 4 of Player.typeCode. Each row is (screenHeight - title height) / row
     * count tall, and the choices sit at halfWidth.
     */
    private FloatingText createOptionWin(final GameScreen screen, final byte type) {
        FloatingText optionWin;
        (optionWin = new FloatingText((byte) 15, 15, 15)).maxHeight = this.screenHeight;
        FloatingText title;
        (title = new FloatingText((byte) 10, 0, 15)).fillColor = 4284563;
        title.borderColor = 141919;
        title.setValueText(null, type == 0 ? GameScreen.getString(3) : GameScreen.getString(79), this.viewWidth, -1);
        optionWin.addChild(title, 0, 0, 20);
        int choicePos = title.height;
        String[] labels = type == 0 ? GameEngine.labels : this.settingLabels;
        int rowHeight = (this.screenHeight - choicePos) / labels.length;
        FloatingText[] labelCells = new FloatingText[labels.length];
        this.categoryTabs = new FloatingText[labels.length];
        for (int n = 0; n < labels.length; n++) {
            // Rows 0, 1 and 2 get label styles 10, 11 and 9: row 0 gets base 8, later rows 9, and
            // every row except 2 gets bit 2 added.
            int labelStyle = 8;
            if (n != 0) {
                labelStyle = 9;
            }
            if (n != 2) {
                labelStyle |= 2;
            }
            labelCells[n] = new FloatingText((byte) 10, labelStyle, 15);
            // On views 128 or fewer pixels wide, type 0 titles drop their first two characters, so
            // each title needs at least two.
            if (this.viewWidth <= 128 && type == 0) {
                labelCells[n].setValueText(null, labels[n].substring(2), this.centerX, rowHeight);
            } else {
                labelCells[n].setValueText(null, labels[n], this.centerX, rowHeight);
            }
            optionWin.addChild(labelCells[n], 0, choicePos, 20);
            labelCells[n].fillColor = 2182279;
            labelCells[n].borderColor = 2182279;
            // Rows 0, 1 and 2 get choice styles 6, 7 and 5, built the same way as the label
            // styles.
            int choiceStyle = 4;
            if (n != 0) {
                choiceStyle = 5;
            }
            if (n != 2) {
                choiceStyle |= 2;
            }
            this.categoryTabs[n] = new FloatingText((byte) 14, choiceStyle, 15);
            if (type == 0) {
                this.categoryTabs[n].setTabs(this.yesNoOptions, this.centerX, labelCells[n].height);
                // A true option state selects index 0 and a false one selects index 1.
                this.categoryTabs[n].selectedIndex = GameEngine.optionToggles[n] ? 0 : 1;
            } else if (n == 0) {
                // only visible members of the player's own team can be chosen
                Vector members = new Vector();
                int size = this.unitList.size();
                for (int m = 0; m < size; m++) {
                    Player member;
                    // Keeps only units without status 1, with 0 <= unitId < 10 and on team 0.
                    // Negative ids, as set by applyFinalRoundRoles, are logged and skipped.
                    if (!(member = (Player) this.unitList.elementAt(m)).hasStatus((byte) 1) && member.unitId < 10) {
                        if (member.unitId < 0) {
                            GameEngine.log("ID为负数的跳过");
                        } else if (member.team == 0) {
                            members.addElement(member);
                        }
                    }
                }
                this.categoryTabs[n].units = new Player[members.size()];
                members.copyInto(this.categoryTabs[n].units);
                String[] names = new String[this.categoryTabs[n].units.length];
                for (int m = 0; m < names.length; m++) {
                    names[m] = this.categoryTabs[n].units[m].unitName;
                }
                this.categoryTabs[n].setTabs(names, this.centerX, labelCells[n].height);
                // Preselects Player.mainPlayer; if it is not in the list, the cursor keeps the
                // value setOptions left.
                for (int m = 0; m < this.categoryTabs[n].units.length; m++) {
                    if (this.categoryTabs[n].units[m] == Player.mainPlayer) {
                        this.categoryTabs[n].selectedIndex = m;
                    }
                }
            } else if (n == 1) {
                this.categoryTabs[n].setTabs(this.secondSettingChoices, this.centerX, labelCells[n].height);
                // A clear bit 1 selects the first choice and a set bit selects the second.
                this.categoryTabs[n].selectedIndex = (Player.typeCode & 1) == 0 ? 0 : 1;
            } else if (n == 2) {
                this.categoryTabs[n].setTabs(this.thirdSettingChoices, this.centerX, labelCells[n].height);
                // Reads bit 4 of typeCode in the same way.
                this.categoryTabs[n].selectedIndex = (Player.typeCode & 4) == 0 ? 0 : 1;
            }
            this.categoryTabs[n].fillColor = 2182279;
            this.categoryTabs[n].borderColor = 2182279;
            optionWin.addChild(this.categoryTabs[n], this.halfWidth, choicePos, 20);
            // Advances by the label's actual height, which can differ from rowHeight.
            choicePos += labelCells[n].height;
        }
        optionWin.rootKind = 2;
        optionWin.setOwner(screen);
        GameScreen.engine.setScreen(optionWin);
        return optionWin;
    }

    /**
     * Returns the first tier that matches. SSS and S can be earned either by meeting all three
     * limits (player units lost, allies lost, total turns) or by team score alone, while A to C
     * need all their limits. Example: 2 units lost, 5 allies lost, turn 210 and score 3500 fail
     * SSS and pass S. No losses and turn 201 miss SSS by one turn and get S.
     */
    private String getRankLevel() {
        final int sumTeamScore = Player.sumTeamScore();
        String rank;
        if ((this.playerStrength == 0 && this.deathCount < 4 && this.level <= 200) || sumTeamScore > 4000) {
            rank = "SSS";
        } else if ((this.playerStrength < 3 && this.deathCount < 8 && this.level <= 220) || sumTeamScore > 3000) {
            rank = "S";
        } else if (this.playerStrength < 6 && this.deathCount < 12 && this.level <= 240) {
            rank = "A";
        } else if (this.playerStrength < 9 && this.deathCount < 16 && this.level <= 300) {
            rank = "B";
        } else {
            rank = "C";
        }
        return rank;
    }

    /**
     * Compete summary: a title, then the current money line, then a hint text that fills the rest
     * of the screen. newCompetePlayer must run first because the hint reads competeOpponent and
     * lastCompetePlayer. It returns competeRoot, or null after reporting an exception.
     */
    private FloatingText createCompeteWin(final GameScreen screen) {
        try {
            this.competeRoot = new FloatingText((byte) 15, 15, 15);
            this.competeRoot.maxHeight = this.screenHeight;
            final FloatingText title = new FloatingText((byte) 10, 14, 15);
            title.setValueText(null, GameScreen.getString(76), this.viewWidth, -1);
            title.interactive = false;
            this.competeRoot.addChild(title, 0, 0, 20);
            int choicePos = title.height;
            this.competeMoneyLine = new FloatingText((byte) 10, 14, 15);
            this.competeMoneyLine.borderColor = 3890583;
            this.competeMoneyLine.fillColor = 3890583;
            this.competeMoneyLine.setValueText(null, new StringBuffer().append(GameScreen.getString(15)).append(String.valueOf(Player.money)).toString(), this.viewWidth, -1);
            this.competeMoneyLine.interactive = false;
            this.competeMoneyLine.textColor = 16776960;
            this.competeRoot.addChild(this.competeMoneyLine, 0, choicePos, 20);
            choicePos += this.competeMoneyLine.height;
            final FloatingText tutorialHintWin = new FloatingText((byte) 10, 12, 15);
            tutorialHintWin.borderColor = 2182279;
            tutorialHintWin.fillColor = 2182279;
            Player.newCompetePlayer(this.currentUnit);
            if (Player.competeOpponent == null || Player.lastCompetePlayer == null) {
                GameEngine.showError("createCompeteLayer() error: compete player=null!");
            }
            // String 18 is formatted with four arguments in order: the opponent's name, the last
            // compete player's name, 2000 and competeScore.
            tutorialHintWin.setValueText(null, GameScreen.formatStringArgs(18, new String[] { Player.competeOpponent.unitName, Player.lastCompetePlayer.unitName, String.valueOf(2000), String.valueOf(Player.competeScore) }), this.viewWidth, this.screenHeight - choicePos);
            this.competeRoot.addChild(tutorialHintWin, 0, choicePos, 20);
            this.competeRoot.setOwner(screen);
            this.competeRoot.modal = true;
            this.competeRoot.setFocus((byte) 0, true);
            GameScreen.engine.setScreen(this.competeRoot);
            return this.competeRoot;
        }
        catch (Exception ex) {
            GameEngine.showError(new StringBuffer().append("createCompeteLayer() error:").append(ex).toString());
            return null;
        }
    }

    /**
     * Dropping these references makes the next createGoodsPanel build a fresh panel instead of
     * reusing the old one.
     */
    private void clearWindows() {
        this.goodsPanel = null;
        this.goodsItems = null;
        this.goodsListWin = null;
    }

    /**
     * A goods panel with mode -1 and the flag off.
     */
    private FloatingText createGoodsWin(byte[] goods) {
        return this.createGoodsPanel(goods, -1, false);
    }

    /**
     * Builds the detail buttons for one goods entry, keyed by its first byte. It reuses goodsPanel
     * by clearing its children when it exists, and creates it otherwise. pageCount equals the
     * button count. It returns the panel, or null after reporting an exception.
     */
    private FloatingText createGoodsPanel(byte[] goods, int pageHeight, boolean forCurrentUnit) {
        try {
            if (goods == null) {
                GameEngine.showError("_goods is null in createGoodsPro()!!!!!!!!");
            }
            this.goodsItems = null;
            // goodsItems is replaced on every call, so callers that read it afterwards see the new
            // buttons.
            this.goodsItems = this.createGoodsMessageLayer(goods[0], pageHeight, forCurrentUnit, 14);
            if (this.goodsPanel == null) {
                this.goodsPanel = new FloatingText((byte) 16, 15, 15);
                this.goodsPanel.maxHeight = this.screenHeight;
            } else {
                this.goodsPanel.children.removeAllElements();
            }
            for (int i = 0; i < this.goodsItems.length; i++) {
                // Every button is added at y screenHeight with anchor 36; all share this position.
                this.goodsPanel.addChild(this.goodsItems[i], 0, this.screenHeight, 36);
            }
            this.goodsPanel.pageCount = this.goodsItems.length;
            this.goodsPanel.rootKind = 0;
            return this.goodsPanel;
        } catch (Exception ex) {
            GameEngine.showError(new StringBuffer().append("createGoodsPro() error:").append(ex).toString());
            return null;
        }
    }

    /**
     * Shows a centred single text box and makes it the active screen. The fill colour is set only
     * when fillMode is not -1, but the background colour is always set. parent records the given
     * window as the box's owner.
     */
    private FloatingText createTextButton(final String text, final GameScreen screen, final FloatingText parentWindow, final int displayTime, final int fillMode) {
        FloatingText box;
        box = new FloatingText((byte) 10, 12, 15);
        box.setValueText(null, text, this.screenWidth, -1);
        box.setPosition(this.halfWidth, this.halfHeight, 3);
        box.displayTime = displayTime;
        box.textColor = 16776960;
        if (fillMode != -1) {
            box.borderColor = 207965;
        }
        box.fillColor = 207965;
        box.parent = parentWindow;
        box.setOwner(screen);
        GameScreen.engine.setScreen(box);
        return box;
    }

    /**
     * The three role changers differ only in the buttonGrid row: 5 here, 2 for light and 4 for
     * neutral. Each sets the team and picks a column with spriteSlotOf from jobGroup and jobClass.
     * getPortrait must follow so the unit shows its new frames.
     */
    private void changeToDarkRole(final byte kind, final byte team) {
        GameEngine.log("玩家角色变黑暗角色");
        final Player unit = this.findModelById(kind);
        unit.team = team;
        final byte column = (byte)NetworkClient.spriteSlotOf((int)unit.jobGroup, (int)unit.jobClass);
        unit.frames = this.buttonGrid[5][column].frames;
        this.getPortrait(unit.unitId, unit, true);
    }

    private void changeToLightRole(final byte kind, final byte team) {
        final Player unit = this.findModelById(kind);
        unit.team = team;
        final byte column = (byte)NetworkClient.spriteSlotOf((int)unit.jobGroup, (int)unit.jobClass);
        unit.frames = this.buttonGrid[2][column].frames;
        this.getPortrait(unit.unitId, unit, true);
    }

    private void changeToNeutralRole(final byte kind, final byte team) {
        final Player unit = this.findModelById(kind);
        unit.team = team;
        final byte column = (byte)NetworkClient.spriteSlotOf((int)unit.jobGroup, (int)unit.jobClass);
        unit.frames = this.buttonGrid[4][column].frames;
        this.getPortrait(unit.unitId, unit, true);
    }

    /**
     * Moves the special unit onto the tile of the unit of the given kind and clears its status 1.
     * That status is what makes createOptionWin skip a unit. Frames are replaced only for unit ids
     * 91 and 92, using bossAnims entries 1 and 2; other ids keep their frames. The unit of the
     * given kind leaves the unit list.
     */
    private void replaceWithSpecialRole(final byte kind, final byte specialKind) {
        final Player unit = this.findModelById(kind);
        final Player special = this.findModelById(specialKind);
        if (special.unitId == 91) {
            special.frames = this.bossAnims[1].frames;
            this.getPortrait(special.unitId, special, true);
        } else if (special.unitId == 92) {
            special.frames = this.bossAnims[2].frames;
            this.getPortrait(special.unitId, special, true);
        }
        special.tileX = unit.tileX;
        special.tileY = unit.tileY;
        special.setTile((int)special.tileX, (int)special.tileY);
        special.removeStatus((byte)1);
        this.unitList.removeElement(unit);
    }

    /**
     * Runs only when worldRound is 3. It hides team-0 units with small ids by negating those ids,
     * then turns the kind-0 unit light or dark according to subMode and sets a goods entry's
     * second byte to 25.
     */
    private void applyFinalRoundRoles() {
        if (this.worldRound != 3) {
            return;
        }
        GameEngine.log(new StringBuffer()
                .append("\u9009\u62e9\u8def\u7ebf\u540e\u8c03\u6574\u961f\u4f0d\u91cc\u7684\u6210\u5458worldRound=")
                .append(this.worldRound).toString());
        switch (this.worldRound) {
            case 3: {
                for (int i = 0; i < this.unitList.size(); ++i) {
                    final Player player;
                    // Id 0 is skipped, so the kind-0 unit keeps its id. Negative ids also pass the
                    // unitId < 10 test, so a second call flips them back to positive. For example,
                    // 3 becomes -3 and then 3 again.
                    if ((player = (Player)this.unitList.elementAt(i)).unitId < 10 && player.unitId != 0 && player.team == 0) {
                        player.unitId = (byte)(-player.unitId);
                        GameEngine.log("iii=" + player.unitId + "的角色设置为不可视!id转变为=" + player.unitId);
                    }
                }
                final Player hero;
                (hero = this.findModelById((byte)0)).removeStatus((byte)1);
                if (this.subMode == 0) {
                    this.changeToLightRole((byte)0, (byte)0);
                    GameEngine.log("主角为光明角色");
                    // Looks for goods 101 in the inventory first, then in Player.pendingData, and
                    // adds it with count 25 only when neither holds it.
                    boolean found = false;
                    for (int n = 0; n < hero.inventory.size(); ++n) {
                        byte[] entry;
                        if ((entry = (byte[])hero.inventory.elementAt(n))[0] == 101) {
                            entry[1] = 25;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int n = 0; n < Player.pendingData.size(); ++n) {
                            byte[] entry;
                            if ((entry = (byte[])Player.pendingData.elementAt(n))[0] == 101) {
                                entry[1] = 25;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        hero.addGoods((byte)101, (byte)25);
                    }
                } else {
                    NetworkClient.stageCells = NetworkClient.routeB;
                    this.changeToDarkRole((byte)0, (byte)0);
                    GameEngine.log("主角为黑暗角色");
                    // Same search for goods 102 as the light path; stageCells was switched to
                    // routeB just before.
                    boolean found = false;
                    for (int n = 0; n < hero.inventory.size(); ++n) {
                        byte[] entry;
                        if ((entry = (byte[])hero.inventory.elementAt(n))[0] == 102) {
                            entry[1] = 25;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int n = 0; n < Player.pendingData.size(); ++n) {
                            byte[] entry;
                            if ((entry = (byte[])Player.pendingData.elementAt(n))[0] == 102) {
                                entry[1] = 25;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        hero.addGoods((byte)102, (byte)25);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaces the unit of the given kind with the unit found by the negated kind. The replacement
     * takes over its tile and unitId, loses status 1 and gets full hp. It also has jobGroup
     * recomputed from jobClass, its name, title and portrait rebuilt, and is refreshed. For
     * example, kind 2 looks up kind -2. The original unit is then removed from unitList.
     */
    private void hideRole(final byte kind) {
        final Player unit = this.findModelById(kind);
        final Player replacement = this.findModelById((byte)(-kind));
        replacement.tileX = unit.tileX;
        replacement.tileY = unit.tileY;
        replacement.unitId = unit.unitId;
        replacement.removeStatus((byte)1);
        replacement.setTile((int)replacement.tileX, (int)replacement.tileY);
        replacement.currentHp = replacement.statHp;
        // jobGroup is set before getPortrait, and the role changers later pass jobGroup to spriteSlotOf.
        replacement.jobGroup = Player.getJobGroup(replacement.jobClass);
        replacement.updateNameText();
        replacement.updateTitleText();
        replacement.updatePortrait();
        this.getPortrait(replacement.unitId, replacement, true);
        this.unitList.removeElement(unit);
    }

    /*
    * Keeps the units on the map in one shared list and answers queries over it: by tile, by unit id,
    * by kind, action state and team, and by distance or line from a unit. It also builds the layered
    * panels that show a unit's stats and goods, a goods description split into pages, and the bag
    * list. scanPlayerBagList turns a goods vector into the shared fieldTexts, fieldSprites and
    * fieldLabels arrays, and every bag list is built by running that scan and then handing the arrays
    * to FloatingText.setList. Finished panels are given an owner and focus and then added to GameScreen.engine.
    * The shop price text is refreshed from the selection in shopGoodsList.
    */
  /**
   * Maps a team index to its side, so teams 0 and 1 count as one side and team 2 as another; a
   * team outside 0..2 throws when indexed here.
   */
  public byte[] colorGroup = new byte[] { 0, 0, 1 };
  /**
   * Indexed by stat id 0..14; board.frames is indexed by the same id for the matching icon.
   */
  public String[] statLabels = new String[] {
					GameScreen.getString(75), GameScreen.getString(61), GameScreen.getString(66), GameScreen.getString(67),
					GameScreen.getString(62), GameScreen.getString(63), GameScreen.getString(64), GameScreen.getString(65),
					GameScreen.getString(68), GameScreen.getString(69), GameScreen.getString(70), GameScreen.getString(71),
					GameScreen.getString(72), GameScreen.getString(99), GameScreen.getString(80) };
  public String[] titleLabels = new String[] { GameScreen.formatString(60, GameScreen.getString(68)),
      GameScreen.formatString(60, GameScreen.getString(73)), GameScreen.getString(100) };
  public String[] tabLabels = new String[] { GameScreen.getString(52), GameScreen.getString(127), GameScreen.getString(1),
      GameScreen.getString(2), GameScreen.getString(22) };
  /**
   * Stat ids that depend on an item, used for the first panel and for goods descriptions tied to
   * currentUnit.
   */
  public byte[] goodsColumnOrder = new byte[] { 8, 9, 10, 11, 12 };
  /**
   * Same as goodsColumnOrder except that it shows id 14 (amount) instead of 11.
   */
  public byte[] playerColumnOrder = new byte[] { 8, 10, 9, 12, 14 };

  /**
   * With a grid, only the bounds are checked and the grid cell is returned as is, so out-of-range
   * tiles give null. Without a grid, the first listed unit on the tile is returned and units with
   * status 1 are skipped. Any exception is reported and ends in null.
   */
  public final Player getModel(int col, int row) {
    Player found = null;
    try {
      int count;
      if (this.cellUnits != null) {
        if ((col >= 0) && (col < this.mapCols) && (row >= 0)
            && (row < this.mapRows))
          found = this.cellUnits[col][row];
      } else {
        count = this.unitList.size();
        for (int index = 0; index < count; index++) {
          Player unit = (Player) this.unitList.elementAt(index);
          int x;
          int y;
          // A unit in action state 1 counts at its destination: one moving from (3,4) to (4,4) is
          // found at (4,4), not at (3,4).
          if (unit.actionState == 1) {
            x = unit.targetX;
            y = unit.targetY;
          } else {
            x = unit.tileX;
            y = unit.tileY;
          }
          if ((col == x) && (row == y) && (!unit.hasStatus((byte) 1))) {
            return unit;
          }
        }
      }
    } catch (Exception
        exception) {
      GameEngine.showError(new StringBuffer().append("getModel() error:")
          .append(exception).toString());
    }
    return found;
  }

  /**
   * Matches on unitId, not on kind, and returns units with status 1 too; gives null when none
   * match.
   */
  public final Player findModelById(byte unitId) {
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Player unit = (Player) this.unitList.elementAt(index);
      if (unit.unitId == unitId)
        return unit;
    }
    return null;
  }

  /**
   * Each argument equal to -1 matches anything; units with status 1 are never counted.
   */
  private int countModels(int kind, int actionState, byte team) {
    int result = 0;
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Player unit = (Player) this.unitList.elementAt(index);
      if ((!unit.hasStatus((byte) 1))
          && ((kind == -1) || (unit.jobGroup == kind))
          && ((actionState == -1) || (actionState == unit.actionState))
          && ((team == -1) || (unit.team == team)))
        result++;
    }
    return result;
  }

  /**
   * Returns a new array, empty when nothing matches. Mode 20 also includes units with status 1,
   * and units with a negative unitId are always left out.
   */
  public final Player[] getModels(int kind, int actionState, byte team) {
    Vector found = new Vector();
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Player unit = (Player) this.unitList.elementAt(index);
      if (((this.mode == 20) || (!unit.hasStatus((byte) 1)))
          && ((kind == -1) || (unit.jobGroup == kind))
          && ((actionState == -1) || (actionState == unit.actionState))
          && ((team == -1) || (unit.team == team))
          && (unit.unitId >= 0))
        found.addElement(unit);
    }
    Player[] units = new Player[found.size()];
    found.copyInto(units);
    return units;
  }

  /**
   * Compares teams by side through colorGroup, so asking for team 0 also returns team 1 units;
   * passing -1 skips the team check before colorGroup is indexed.
   */
  private Player[] getModelsByType(int kind, int actionState, byte team) {
    Vector found = new Vector();
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Player unit = (Player) this.unitList.elementAt(index);
      if ((!unit.hasStatus((byte) 1))
          && ((kind == -1) || (unit.jobGroup == kind))
          && ((actionState == -1) || (actionState == unit.actionState))
          && ((team == -1) || (this.colorGroup[unit.team] == this.colorGroup[team])))
        found.addElement(unit);
    }
    Player[] units = new Player[found.size()];
    found.copyInto(units);
    return units;
  }

  // relation 0: other color group, 2: same color group, 3: same team;
  // shape 1-7 limit the search to rows, columns or a square, any other shape uses the walking distance
  private Player[] getModelsInRange(Player origin, int minRange, int maxRange,
      byte relation, byte shape) {
    Vector found = new Vector();
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Player unit = (Player) this.unitList.elementAt(index);
      if (!unit.hasStatus((byte) 1))
        if (((relation != 0) || (this.colorGroup[unit.team] != this.colorGroup[origin.team]))
            && ((relation != 2) || (this.colorGroup[unit.team] == this.colorGroup[origin.team]))
            && ((relation != 3) || (unit.team == origin.team)))
          if (shape == 7) {
            if ((Math.abs(unit.tileX - origin.tileX) <= maxRange)
                && (Math.abs(unit.tileY - origin.tileY) <= maxRange))
              found.addElement(unit);
          } else if (shape == 1) {
            if ((Math.abs(unit.tileX - origin.tileX) <= maxRange)
                && (unit.tileY == origin.tileY))
              found.addElement(unit);
          } else if (shape == 2) {
            if ((Math.abs(unit.tileY - origin.tileY) <= maxRange)
                && (unit.tileX == origin.tileX))
              found.addElement(unit);
          } else if (shape == 3) {
            if ((Math.abs(unit.tileY - origin.tileY) <= maxRange)
                && (unit.tileX == origin.tileX) && (unit.tileY <= origin.tileY))
              found.addElement(unit);
          } else if (shape == 4) {
            if ((Math.abs(unit.tileY - origin.tileY) <= maxRange)
                && (unit.tileX == origin.tileX) && (unit.tileY >= origin.tileY))
              found.addElement(unit);
          } else if (shape == 5) {
            if ((Math.abs(unit.tileX - origin.tileX) <= maxRange)
                && (unit.tileY == origin.tileY) && (unit.tileX <= origin.tileX))
              found.addElement(unit);
          } else if (shape == 6) {
            if ((Math.abs(unit.tileX - origin.tileX) <= maxRange)
                && (unit.tileY == origin.tileY) && (unit.tileX >= origin.tileX))
              found.addElement(unit);
          } else {
            // Sum of the row and column gaps: a unit at (6,7) from origin (5,5) is at distance 3,
            // so it is kept for minRange 1 and maxRange 3.
            int distance = Math.abs(unit.tileX - origin.tileX)
                + Math.abs(unit.tileY - origin.tileY);
            if ((distance >= minRange) && (distance <= maxRange))
              found.addElement(unit);
          }
      }
    Player[] units = new Player[found.size()];
    found.copyInto(units);
    return units;
  }

  /**
   * Collects tab ids into tabIds, then maps them to labels. When hideTabs is false this gives
   * tabLabels 0, 2, 3 and 4; when it is true the result is empty. Index 1 is never picked.
   */
  private String[] buildTabNames(boolean hideTabs) {
    int count = 0;
    byte[] tabIds = new byte[this.tabLabels.length];
    if (!hideTabs)
      tabIds[count++] = 0;
    if (!hideTabs) {
      tabIds[(count++)] = 2;
      tabIds[(count++)] = 3;
      tabIds[(count++)] = 4;
    }
    String[] names = new String[count];
    for (int index = 0; index < names.length; index++)
      names[index] = this.tabLabels[tabIds[index]];
    return names;
  }

  /**
   * For each stat id, adds its label, its board icon and a value string, then lays the three lists
   * out as rows. Ids 1..7 add the unit's amend for that stat to its base value. Ids 8..12 are
   * computed from the equipped item and stay "--" when no item is equipped. Ids 13 and 14 always
   * show "--".
   */
  private FloatingText createStatsLayer(byte[] statIds, Player unit, int x,
      int y, int width, int height, int anchor) {
    FloatingText layer = new FloatingText((byte) 1, 2, 15);
    int count = statIds.length;
    Vector labels = new Vector(count);
    Vector icons = new Vector(count);
    Vector values = new Vector(count);
    for (int index = 0; index < count; index++) {
      int statId = statIds[index];
      labels.addElement(this.statLabels[statId]);
      icons.addElement(this.statIcons.frames[statId]);
      String value = "--";
      switch (statId) {
        case 1:
          value = String.valueOf(unit.statAttack
              + Player.getAmend(unit, (byte) 0, 2, false));
          break;
        case 2:
          value = String.valueOf(unit.statHit
              + Player.getAmend(unit, (byte) 3, 2, false));
          break;
        case 3:
          value = String.valueOf(unit.statMove
              + Player.getAmend(unit, (byte) 7, 2, false));
          break;
        case 4:
          value = String.valueOf(unit.statAvoid
              + Player.getAmend(unit, (byte) 4, 2, false));
          break;
        case 5:
          value = String.valueOf(unit.statDefense
              + Player.getAmend(unit, (byte) 1, 2, false));
          break;
        case 6:
          value = String.valueOf(unit.statSpeed
              + Player.getAmend(unit, (byte) 2, 2, false));
          break;
        case 7:
          value = String.valueOf(unit.critRate
              + Player.getAmend(unit, (byte) 5, 2, false));
          break;
        case 8:
          if (unit.equippedItem > 0)
            value = String.valueOf(Player.calcAttack(unit, unit.equippedItem,
                null, false));
          break;
        case 9:
          if (unit.equippedItem > 0)
            value = String.valueOf(Player.calcEvade(unit, unit.equippedItem,
                null));
          break;
        case 10:
          if (unit.equippedItem > 0)
            value = String.valueOf(Player.calcHit(unit, unit.equippedItem, null));
          break;
        case 11:
          if (unit.equippedItem > 0)
            value = String.valueOf(Player.calcCritRate(unit, unit.equippedItem));
          break;
        case 12:
          // The range is written as low.high, e.g. 1 and 3 give "1.3", while 2 and 2 give "2".
          if (unit.equippedItem > 0) {
            int low = unit.getItemProperty((byte) 3);
            int high;
            // 100 means the item has no such range
            if ((high = unit.getItemProperty((byte) 4)) != 100)
              if (low == high)
                value = String.valueOf(low);
              else
                value = new StringBuffer().append(low).append(".").append(high)
                    .toString();
          }
          break;
        case 14:
        case 13:
      }
      values.addElement(value);
    }
    String[] labelArray = new String[labels.size()];
    GameImage[] iconArray = new GameImage[icons.size()];
    String[] valueArray = new String[values.size()];
    labels.copyInto(labelArray);
    icons.copyInto(iconArray);
    values.copyInto(valueArray);
    layer.setRows(labelArray, iconArray, valueArray, true, width,
        height);
    layer.setPosition(x, y, anchor);
    return layer;
  }

  /**
   * A null unit is reported and gives null. fillGoodsLayer must run first, because setList reads
   * the field arrays that it fills. goodsList is kept so that a row index maps back to its goods
   * entry.
   */
  private FloatingText createPlayerBagLayer(Player unit, Vector goods, int x,
      int y, int width, int height, boolean wrap,
      GameImage cursor, byte style1, byte style2, int anchor) {
    if (unit == null) {
      GameEngine.showError("createPlayerBagLayer() error: player==null");
      return null;
    }
    FloatingText layer = new FloatingText((byte) 11, style1, style2);
    fillGoodsLayer(unit, goods, true, layer);
    layer.setList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true,
        x, y, width, height, anchor, 0, cursor,
        wrap);
    layer.goodsList = goods;
    return layer;
  }

  /**
   * Each goods entry is a byte array holding the goods id at [0] and the amount at [1]. The scan
   * always runs, but row colors are set only when markUsable is true and the unit is not null.
   */
  private void fillGoodsLayer(Player unit, Vector goods,
      boolean markUsable, FloatingText layer) {
    scanPlayerBagList(goods);
    layer.goodsList = goods;
    if (!markUsable)
      return;
    if (unit == null) {
      GameEngine.showError("getGoodsLis() error: _player==null");
      return;
    }
    if ((goods.size() > 0) && (markUsable)) {
      layer.itemColors = new int[goods.size()];
      for (int i = 0; i < goods.size(); i++) {
        byte[] entry = (byte[]) goods.elementAt(i);
        byte goodsId = entry[0];
        byte attackClass = Player.getAttackClass(goodsId);
        layer.itemColors[i] = layer.textColor;
        // goods the unit cannot use are shown gray
        if ((unit.team == 2) && (unit.secondaryItem == goodsId)) {
          layer.itemColors[i] = 56576;
        } else if (goodsId < 70) {
          // The checks run in order. Attack class 32 needs bit 0x20 of skillMask, any other class
          // needs that skill, and id 16 needs jobClass 18 or 19. Only goods passing all of these
          // reach the terrain and turn checks, each of which can gray the row on its own.
          if (attackClass == 32) {
            if ((unit.skillMask & 0x20) == 0)
              layer.itemColors[i] = 10526880;
          } else if (!unit.hasSkill((int) attackClass)) {
            layer.itemColors[i] = 10526880;
          } else if (goodsId == 16) {
            if ((unit.jobClass != 18) && (unit.jobClass != 19))
              layer.itemColors[i] = 10526880;
          } else {
            if ((Player.isAreaWeapon(goodsId))
                && (!Player.isEvenTurnAllowed(goodsId)))
              layer.itemColors[i] = 10526880;
            if ((Player.isShieldItem(goodsId)) && (!Player.isThirdTurn()))
              layer.itemColors[i] = 10526880;
            if ((goodsId == 61) && (!Player.isThirdTurn()))
              layer.itemColors[i] = 10526880;
          }
        }
      }
    }
  }

  /**
   * The description comes from strings 166 or 168 for ids 101 and 102, and from string goodsId+408
   * otherwise, wrapped to screenWidth-20. With forCurrentUnit set and no currentUnit, the error is
   * only reported and the build goes on.
   */
  private FloatingText[] createGoodsMessageLayer(byte goodsId, int pageHeight,
      boolean forCurrentUnit, int layerStyle) {
    String[] descLines;
    if (goodsId == 101)
      descLines = GameScreen.wrapText(GameScreen.getString(166), this.screenWidth - 4 - 16,
          GameEngine.infoFont);
    else if (goodsId == 102)
      descLines = GameScreen.wrapText(GameScreen.getString(168), this.screenWidth - 4 - 16,
          GameEngine.infoFont);
    else
      descLines = GameScreen.wrapText(GameScreen.getString(goodsId + 408), this.screenWidth - 4
          - 16, GameEngine.infoFont);
    int columnCount = this.playerColumnOrder.length;
    if (forCurrentUnit) {
      if (this.currentUnit == null)
        GameEngine.showError("createGoodMessageLayer error: playerControl==null!!!!");
      columnCount = this.goodsColumnOrder.length;
    }
    Vector labels = new Vector(columnCount);
    Vector icons = new Vector(columnCount);
    Vector values = new Vector(columnCount);
    for (int k = 0; k < columnCount; k++) {
      byte column = this.playerColumnOrder[k];
      if (forCurrentUnit)
        column = this.goodsColumnOrder[k];
      // Goods from id 63 up, other than 101 and 102, show only column 14. Example: id 70 with
      // playerColumnOrder shows only the amount, and with goodsColumnOrder it shows no rows at
      // all, which counts as a short table.
      if ((goodsId == 101)
          || (goodsId == 102)
          || ((goodsId < 63) || (column == 14))) {
        labels.addElement(this.statLabels[column]);
        icons.addElement(this.statIcons.frames[column]);
        String value = "-";
        switch (column) {
          case 8:
            // Tied to currentUnit, the value is computed for that unit; otherwise the goods' own
            // property is shown.
            if (forCurrentUnit)
              value = String.valueOf(Player.calcAttack(this.currentUnit, goodsId,
                  null, false));
            else
              value = String.valueOf(Player.getGoodsProperty((byte) 0, goodsId));
            break;
          case 9:
            if (forCurrentUnit)
              value = String
                  .valueOf(Player.calcEvade(this.currentUnit, goodsId, null));
            else
              value = String.valueOf(Player.getGoodsProperty((byte) 2, goodsId));
            break;
          case 10:
            if (forCurrentUnit)
              value = String
                  .valueOf(Player.calcHit(this.currentUnit, goodsId, null));
            else
              value = String.valueOf(Player.getGoodsProperty((byte) 1, goodsId));
            break;
          case 11:
            // Without currentUnit there is no goods property to show here, so the value stays "-".
            if (forCurrentUnit)
              value = String.valueOf(Player.calcCritRate(this.currentUnit,
                  goodsId));
            break;
          case 12: {
            int low = Player.getGoodsProperty((byte) 3, goodsId);
            int high;
            if ((high = Player.getGoodsProperty((byte) 4, goodsId)) != 100)
              if (low == high)
                value = String.valueOf(low);
              else
                value = new StringBuffer().append(low).append(".")
                    .append(high).toString();
            break;
          }
          case 14: {
            int amount;
            // Zero or a negative amount leaves "-".
            if ((amount = Player.getGoodsProperty((byte) 6, goodsId)) > 0)
              value = String.valueOf(amount);
            break;
          }
          case 13:
        }
        values.addElement(value);
      }
    }
    String[] labelArray = new String[labels.size()];
    GameImage[] iconArray = new GameImage[icons.size()];
    String[] valueArray = new String[values.size()];
    labels.copyInto(labelArray);
    icons.copyInto(iconArray);
    values.copyInto(valueArray);
    // a short stats table leaves room for one description line on the first page,
    // the other lines go two to a page
    int shortTable = 0;
    if (labelArray.length < 3)
      shortTable = 1;
    int lineCount;
    int pagedLines = lineCount = descLines.length;
    if (shortTable != 0)
      pagedLines--;
    // Example with 5 lines: as a short table, pagedLines is 4 and pageCount is 3, so page 0 gets 1
    // line and pages 1 and 2 get 2 each. Otherwise pagedLines is 5, which is odd, so pageCount is
    // 4: page 0 gets no lines, and the later pages get 2, 2 and 1.
    int pageCount = 1 + pagedLines / 2;
    if (pagedLines % 2 != 0)
      pageCount++;
    // An empty first line leaves one page holding only the stats table, since page 0 then takes
    // lineCount - pagedLines = 0 lines.
    if (descLines[0].equals("")) {
      pageCount = 1;
      pagedLines = lineCount;
    }
    FloatingText[] layers = new FloatingText[pageCount];
    int copied = 0;
    for (int page = 0; page < pageCount; page++) {
      layers[page] = new FloatingText((byte) 17, layerStyle, 15);
      // Page 0 takes 0 or 1 lines and later pages take 2 each; the last page is cut to what is
      // left.
      int take = page == 0 ? lineCount - pagedLines : 2;
      String[] pageLines = null;
      if (take != 0) {
        // Clamps the last page when an odd count leaves only one line.
        if (copied + take > descLines.length)
          take = descLines.length - copied;
        pageLines = new String[take];
        System.arraycopy(descLines, copied, pageLines, 0, take);
        copied += take;
      }
      // Only the first page carries the stats rows and the unit; later pages are text only and use
      // display mode 3.
      if (page == 0) {
        layers[page].setRowsWithText(labelArray, iconArray, valueArray, true,
            pageLines, pageHeight);
        if (forCurrentUnit)
          layers[page].unit = this.currentUnit;
      } else {
        layers[page].setTextLines(pageLines, pageHeight);
      }
      if (page != 0)
        layers[page].displayMode = 3;
      layers[page].framed = true;
      layers[page].borderColor = 146243;
      layers[page].fillColor = 1991791;
    }
    return layers;
  }

  /**
   * An empty goods vector returns at once and leaves menuState unchanged. Otherwise the panel is
   * built for the first entry, and the bag list is nested in goodsPanel starting at y 14 and
   * filling the rest of viewHeight. currentUnit must not be null.
   */
  private void showBagMessage(Vector goods, byte state,
      boolean forCurrentUnit, GameScreen owner) {
    int x;
    int anchor;
    byte style;
    if (goods.size() <= 0)
      return;
    this.menuState = state;
    this.goodsMenu = createGoodsPanel((byte[]) goods.elementAt(0), MARGIN, forCurrentUnit);
    x = 0;
    anchor = 20;
    style = 11;
    // open the list on the side of the screen away from the unit
    if (this.currentUnit.x + this.offsetX > this.halfWidth) {
      x = this.screenWidth;
      anchor = 24;
      style = 7;
    }
    this.goodsListWin = createPlayerBagLayer(this.currentUnit,
        goods, x, 14, -1, this.viewHeight - 14, false, this.fingerImage,
        (byte) 12, style, anchor);
    // Keeps focus on goodsPanel, which receives it below.
    this.goodsListWin.focusable = false;
    this.goodsPanel.addChild(this.goodsListWin, this.goodsListWin.left,
        this.goodsListWin.top, 0);
    this.goodsListWin.fillColor = 6061751;
    this.goodsListWin.borderColor = 3890583;
    this.goodsPanel.setOwner(owner);
    this.goodsPanel.setFocus((byte) 0, true);
    GameScreen.engine.setScreen(this.goodsPanel);
  }

  /**
   * Stacks the info panel, the tab strip and three panels into infoWindow. top grows by each
   * child's height, so every panel starts below the tab strip and gets the rest of screenHeight.
   * titleLabels has three entries, one per panel.
   */
  private void createPlayerMessageLayer(Player unit, GameScreen owner) {
    if (unit == null) {
      GameEngine.showError("createPlayerMessageLayer(model) error: _mesPlayer = null!!!!");
      return;
    }
    int top = 0;
    this.infoWindow = new FloatingText((byte) 15, 15, 15);
    this.infoWindow.maxHeight = this.screenHeight;
    this.infoWindow.fillColor = 3103382;
    this.infoPanel = new FloatingText((byte) 5, 13, 15);
    this.infoPanel.unit = unit;
    this.infoPanel.bindUnit(unit);
    // Both branches read the shared item sheet, for a following team 1 unit (not ranged, not 83)
    // as for any other.
    if ((unit.team == 1) && (Player.mainPlayer != null)
        && (!Player.isRangedJob(unit.jobGroup)) && (unit.unitId != 83))
      this.infoPanel.goodsIcons = createGoodsIcons(this.goodsImages, unit,
          false);
    else {
      this.infoPanel.goodsIcons = createGoodsIcons(this.goodsImages, unit, false);
    }
    this.infoPanel.fillColor = 4284563;
    this.infoPanel.borderColor = 141919;
    this.infoWindow.addChild(this.infoPanel, this.centerX, top, 17);
    top += this.infoPanel.height;
    this.pageTabs = new FloatingText((byte) 14, 15, 15);
    this.pageTabs.setTabs(this.titleLabels, this.viewWidth, -1);
    this.pageTabs.textColor = 15718144;
    this.pageTabs.fillColor = 2181250;
    this.pageTabs.borderColor = 140117;
    this.infoWindow.addChild(this.pageTabs, this.centerX, top, 17);
    top += this.pageTabs.height;
    this.panels = new FloatingText[3];
    for (int j = 0; j < this.panels.length; j++) {
      // Panel 0 shows item-based stats, panel 1 the statOrder stats, and panel 2 the unit's
      // inventory.
      if (j == 0)
        this.panels[j] = createStatsLayer(this.goodsColumnOrder, unit, 0,
            top, this.viewWidth, this.screenHeight - top, 0);
      else if (j == 1)
        this.panels[j] = createStatsLayer(this.statOrder, unit, 0, top,
            this.viewWidth, this.screenHeight - top, 0);
      else if (j == 2)
        this.panels[j] = createPlayerBagLayer(unit, unit.inventory, 0,
            top, this.viewWidth, this.screenHeight - top, true, null, (byte) 2,
            (byte) 15, 20);
      // Every panel except the first uses display mode 3.
      if (j != 0)
        this.panels[j].displayMode = 3;
      this.panels[j].borderColor = 2182279;
      this.panels[j].fillColor = 2182279;
      this.infoWindow.addChild(this.panels[j], 0, top, 20);
    }
    // The bag panel gets inner focus before the modal container is handed to the engine.
    this.panels[2].setFocus((byte) 0, true);
    this.infoWindow.setOwner(owner);
    this.infoWindow.setFocus((byte) 0, false);
    this.infoWindow.modal = true;
    GameScreen.engine.setScreen(this.infoWindow);
  }

  /**
   * Icons of the weapon classes the unit can use, in the order promote announces them: classes
   * 1, 2, 4, 8, 0x20 and 0x10 are sheet frames 0, 1, 3, 4, 2 and 5. With allClasses every class
   * icon is listed, whether the unit can use it or not.
   */
  private GameImage[] createGoodsIcons(GameSprite sheet, Player unit,
      boolean allClasses) {
    byte[] classes = new byte[] { 1, 2, 4, 8, 32, 16 };
    byte[] frames = new byte[] { 0, 1, 3, 4, 2, 5 };
    Vector icons = new Vector(classes.length);
    for (int i = 0; i < classes.length; i++) {
      if (allClasses || ((unit.skillMask & classes[i]) != 0))
        icons.addElement(sheet.frames[frames[i]]);
    }
    GameImage[] result = new GameImage[icons.size()];
    icons.copyInto(result);
    return result;
  }

  /**
   * A null vector is reported and leaves the field arrays as they were from the previous scan.
   * Names use strings 165 and 167 for ids 101 and 102, and 308 plus the id otherwise. Ids 33 and
   * 34 get no icon whatever their skill icon index, and an amount of 0 shows "-".
   */
  private void scanPlayerBagList(Vector goods) {
    if (goods == null) {
      GameEngine.showError("scanPalyerBaglist() error: _goodsList==null");
      return;
    }
    int count = goods.size();
    Vector names = new Vector(count);
    Vector icons = new Vector(count);
    Vector amounts = new Vector(count);
    for (int j = 0; j < count; j++) {
      byte[] entry = (byte[]) goods.elementAt(j);
      if (entry[0] == 101)
        names.addElement(GameScreen.getString(165));
      else if (entry[0] == 102)
        names.addElement(GameScreen.getString(167));
      else
        names.addElement(GameScreen.getString(308 + entry[0]));
      byte iconIndex = Player.getSkillIconIndex(entry[0]);
      if ((entry[0] == 33) || (entry[0] == 34))
        iconIndex = -1;
      if (iconIndex != -1)
        icons.addElement(this.goodsImages.frames[iconIndex]);
      else
        icons.addElement((GameImage) null);
      if (entry[1] == 0)
        amounts.addElement("-");
      else
        amounts.addElement(String.valueOf(entry[1]));
    }
    this.fieldTexts = null;
    this.fieldSprites = null;
    this.fieldLabels = null;
    this.fieldTexts = new String[names.size()];
    this.fieldSprites = new GameImage[icons.size()];
    this.fieldLabels = new String[amounts.size()];
    names.copyInto(this.fieldTexts);
    icons.copyInto(this.fieldSprites);
    amounts.copyInto(this.fieldLabels);
  }

  // returns 0 when appended, 1 when swapped, -1 when the move is not allowed
  private static int moveGoods(Player target, Player source, int targetIndex,
      int sourceIndex) {
    byte[] moved;
    if ((sourceIndex < 0) || (sourceIndex >= source.inventory.size())
        || (targetIndex < 0) || (targetIndex > target.inventory.size()))
      return -1;
    if (((moved = (byte[]) source.inventory.elementAt(sourceIndex))[0] == 101)
        || (moved[0] == 102))
      return -1;
    if (targetIndex >= target.inventory.size()) {
      target.inventory.addElement(moved);
      source.inventory.removeElementAt(sourceIndex);
      return 0;
    }
    // Reads the same entry as moved; the swap is also refused if the entry it would replace is 101
    // or 102.
    byte[] sourceGoods = (byte[]) source.inventory.elementAt(sourceIndex);
    byte[] targetGoods = (byte[]) target.inventory.elementAt(targetIndex);
    if ((sourceGoods[0] == 101) || (sourceGoods[0] == 102)
        || (targetGoods[0] == 101) || (targetGoods[0] == 102))
      return -1;
    source.inventory.setElementAt(targetGoods, sourceIndex);
    target.inventory.setElementAt(sourceGoods, targetIndex);
    return 1;
  }

  /**
   * Shows the unit selected in bagCategory: the header scroll is reset, the goods are rescanned
   * into the field arrays, and those arrays are pushed into bagGoodsList at its current top and
   * height before both layers refresh.
   */
  private void refreshBagLayer() {
    Player unit = this.bagCategory.units[this.bagCategory.selectedIndex];
    this.bagHeaderWindow.scrollOffset = 0;
    this.bagHeaderWindow.setHeader(unit.frames[0], null, unit.unitName,
        this.bagHeaderWindow.width, -1, (byte) 3);
    fillGoodsLayer(unit, unit.inventory, true, this.bagGoodsList);
    this.bagGoodsList.setList(this.fieldTexts, this.fieldSprites, this.fieldLabels,
        true, 0, this.bagGoodsList.top, this.viewWidth, this.bagGoodsList.height, 0,
        0, null, true);
    this.bagHeaderWindow.refresh();
    this.bagGoodsList.refresh();
  }

  // half the price, scaled down by the amount left of the goods
  private static int getSellPrice(byte[] goods) {
    // A null entry or one with an amount of 0 or less costs 1.
    if ((goods == null) || (goods[1] <= 0))
      return 1;
    int price = Player.getGoodsProperty((byte) 7, goods[0]) / 2;
    int fullAmount;
    if ((fullAmount = Player.getGoodsProperty((byte) 6, goods[0])) <= 0)
      return price;
    // Integer math rounds down: a price of 100 with full amount 10 and 4 left gives 50 * 4 / 10 =
    // 20.
    return price * goods[1] / fullAmount;
  }

  /**
   * Shows the detail of the selected shop entry. In shop type 1 with showPrice set, the price text
   * shows property 7, or getSellPrice when option 1 is selected. A bad index is caught and
   * reported, and the price text then stays as it was.
   */
  private void updateGoodsMessage(boolean showPrice) {
    int price;
    try {
      if (this.shopGoodsList.goodsList == null) {
        GameEngine.showError("updateGoodsMessage: shopMenuWin.goodsList==null");
        return;
      }
      byte[] goods = (byte[]) this.shopGoodsList.goodsList
          .elementAt(this.shopGoodsList.selectedIndex);
      createGoodsWin(goods);
      if ((this.shopType == 1) && (showPrice)) {
        price = Player.getGoodsProperty((byte) 7, goods[0]);
        if ((this.optionLayer != null)
            && (this.optionLayer.selectedIndex == 1))
          price = getSellPrice(goods);
        this.shopInfoCells[1].setValueText(null, String.valueOf(price), this.halfWidth, -1);
      }
    } catch (Exception exception) {
      GameEngine.showError(new StringBuffer().append(
          "updateGoodsMessage() error: shopMenuWin.optionId_Layer==").append(
          this.shopGoodsList.selectedIndex).append("shopMenuWin.goodsList.size==")
          .append(this.shopGoodsList.goodsList.size()).toString());
    }
  }
}
