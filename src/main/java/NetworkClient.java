/*
 * Holds the state of a turn-based grid battle screen, along with its loading sequence, cheat-key
 * handling, unit-downing logic and the on-screen text objects it creates. loadResources2 loads
 * packs, data and sprites in a fixed order while reporting rising progress through isCjk. It then
 * reads the terrain bytes and four save-slot summaries, and hands control to a confirm window and
 * a scroll. onKey matches typed digits against cheat sequences. updateActor adds status 7 to a
 * unit, then either restores its hp or adds status 1 and updates counters. The remaining helpers
 * build FloatingText objects and either show them through engine or append them to actionQueue or
 * damageLog.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class NetworkClient extends GameScreen
{
    /**
     * Static, so a tall screen seen by the constructor (height 260 or more raises it to 45)
     * changes it for every instance. createActorLabel uses it as the minimum label height, e.g. a
     * computed 34 is lifted to 37.
     */
    public static byte goodsSpawnRate = 37;
    public GameImage[] iconImages;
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
    public GameSprite board;
    public GameImage alphaSprite;
    public GameImage animEffect;
    public GameImage arrowImage;
    public GameSprite cameraSprite;
    public GameSprite cursorAltAnim;
    public GameSprite earthquakeEffect;
    public GameSprite arrowFrame;
    public GameSprite cameraTarget;
    public GameSprite arrowAnim;
    public GameSprite effudAnim;
    public GameSprite cornerAnim;
    public GameSprite attackEffect;
    public GameSprite fireEffect;
    public GameSprite fireAnim;
    public GameSprite leftPanel;
    public GameSprite windEffect;
    public GameImage[] fonts = new GameImage[2];
    public GameImage cloudSprite;
    public GameSprite buttonLabel;
    public GameSprite[] bossAnims;
    public GameSprite[][] buttonGrid;
    public Player selectedUnit;
    public Player focusUnit = null;
    public Player targetUnit;
    public Player attackerUnit;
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
    public byte attackIndex;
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
     * Fed by showTipFor, addIconFor and addMarker (when its flag is set) with FloatingText entries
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
     * Rows serve as frame sequences: loadResources2 gives row 0 ({0,1}) to cameraSprite and row 3
     * ({2}) to cursorAltAnim.
     */
    public byte[][] dirTable = { { 0, 1 }, { 2, 3 }, { 0, 1 }, { 2 } };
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
    /**
     * Starts at -1; getDifficulty treats values 9 to 16 specially.
     */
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
    public byte roundNumber = 1;
    public byte roundPhase;
    public short turnNumber = 1;
    public short gameLevel;
    public byte enemyNum;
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
    public Player[] enemyUnits;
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
    public boolean flag;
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
    public static final byte[][] chapterOrder;
    /**
     * updateActor's boss branch applies only when this is 1.
     */
    public byte bossMode = 0;
    /**
     * Static and read by updateActor: the boss branch needs storyProgress of at least 7, and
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
    public BattleAi aiController;
    /**
     * Set to true by the second cheat sequence in onKey.
     */
    public static boolean col2;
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
     * These four slot arrays are static, allocated with four entries in loadResources2 and filled
     * by readSlotInfo; an itemTypeCodes value of -1 marks an empty slot.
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
    public static final byte[] itemUses;
    public static final byte[] itemPrices;
    public static final byte[] itemLimits;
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
     * Runs once when the class is loaded and assigns the static final tables. currentRoute starts
     * out referring to the routeA array itself, so writes through either reference are seen
     * through both.
     */
    static
    {
        byte[] zeroFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        hitBonus = -5;
        supportTable = new byte[] { -1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0 };
        routeA = new byte[] { 11, 2, 9, 1, 4, 1, 3, 5, 7, 7, 3, 11, 3, 15, 4, 18, 10, 17, 12, 16 };
        currentRoute = routeA;
        // routeA and routeB hold 20 entries each and differ only at indices 14 and 15 (4, 18
        // versus 8, 14).
        routeB = new byte[] { 11, 2, 9, 1, 4, 1, 3, 5, 7, 7, 3, 11, 3, 15, 8, 14, 10, 17, 12, 16 };
        // Two orders of ten chapters that share their first three entries 0, 1, 2.
        chapterOrder = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 0, 1, 2, 10, 11, 12, 13, 14, 15, 16 } };
        storyProgress = 0;
        deathTimes = 0;
        eventFlags = new byte[11];
        saveBuffer = null;
        slotEnabled = new byte[] { 1, 1, 1, 1 };
        // itemUses, itemPrices and itemLimits are parallel 12-entry tables, so an index valid for
        // one is valid for all.
        itemUses = new byte[] { 3, 0, 0, 1, 0, 1, 2, 0, 0, 0, 0, 0 };
        itemPrices = new byte[] { 5, 0, 0, 20, 0, 0, 10, 0, 5, 0, 0, 0 };
        itemLimits = new byte[] { 3, 1, 1, 2, 100, 1, 2, 1, 2, 100, 100, 1 };
    }

    /**
     * Copies the device size and halves it with a right shift, e.g. 240 by 320 gives halfWidth 120
     * and halfHeight 160.
     */
    public NetworkClient()
    {
        screenWidth = deviceWidth;
        screenHeight = deviceHeight;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        if (screenHeight >= 260)
            goodsSpawnRate = 45;
        // flowmode starts at 3; loadResources2 later moves it to 34 and then 4.
        flowmode = 3;
    }

    // sets the loading progress and repaints at once
    private void isCjk(int progress)
    {
        this.playerSelCursor = progress;
        engine.repaintNow();
    }

    /**
     * Each step is bracketed by isCjk calls with rising values so the loading screen advances.
     * FloatingText.game and Player.game are set to this instance before the data file and any
     * sprite are loaded. Loading errors propagate to the caller, except that a failure reading the
     * slot record is absorbed further down.
     */
    public final void loadResources2() throws Exception
    {
        isCjk(8);
        GameUtil.loadResourcePak(false);
        isCjk(18);
        GameUtil.initSoundFlags();
        isCjk(28);
        FloatingText.game = this;
        Player.game = this;
        GameUtil.loadDataFile("/fe");
        isCjk(29);
        GameScreen.initSinTable();
        isCjk(30);
        GameUtil.loadCharImages();
        
        isCjk(32);
        this.goodsImages = new GameSprite("item");
        isCjk(34);
        this.board = new GameSprite("letter");
        isCjk(36);
        this.earthquakeEffect = new GameSprite("smoke");
        this.cameraSprite = new GameSprite("cursor");
        // cameraSprite cycles frames 0 and 1; cursorAltAnim is built from it and then given its
        // own single-frame sequence {2}.
        this.cameraSprite.setFrameSequence(dirTable[0]);
        this.cursorAltAnim = new GameSprite(this.cameraSprite);
        this.cursorAltAnim.setFrameSequence(dirTable[3]);
        
        isCjk(38);
        this.arrowFrame = new GameSprite("buttons");
        isCjk(40);
        this.arrowAnim = new GameSprite("arrow");
        isCjk(42);
        this.cameraTarget = new GameSprite("side_arrow");
        this.effudAnim = new GameSprite("effud");
        isCjk(44);
        this.attackEffect = new GameSprite("bomb");
        isCjk(46);
        this.animEffect = new GameImage("finger");
        this.arrowImage = new GameImage("exp");
        isCjk(48);
        this.alphaSprite = new GameImage("alpha");
        isCjk(50);
        this.cornerAnim = new GameSprite("corner");
        isCjk(52);
        this.fireAnim = new GameSprite("fire");
        this.fireEffect = new GameSprite("light");
        this.leftPanel = new GameSprite("wind");
        this.windEffect = new GameSprite("windeff");
        isCjk(54);
        this.fonts[0] = new GameImage("hp_on");
        this.fonts[1] = new GameImage("hp_off");
        this.cloudSprite = new GameImage("cloud");
        GameImage localCharacter = new GameImage("poweff");
        // Wraps the poweff image as a one-frame sprite.
        this.buttonLabel = new GameSprite(new GameImage[] { localCharacter });
        isCjk(56);
        this.bossAnims = new GameSprite[3];
        this.bossAnims[0] = new GameSprite("boss");
        isCjk(57);
        this.bossAnims[1] = new GameSprite("boss1");
        this.bossAnims[2] = new GameSprite("boss2");
        isCjk(58);

        // Six rows of 14 button sprites. Each row is cut from a picons-based sheet loaded with a
        // different variant argument, and each branch also sets its own progress value.
        this.buttonGrid = new GameSprite[6][14];
        GameUtil.logMemory("========start [load player] Body==========");
        for (int i = 0; i < 6; i++)
        {
            GameSprite localObject = null;
            if (i == 0)
            {
                localObject = new GameSprite("picons", (byte)-1);
                isCjk(60);
                engine.repaintNow();
            }
            else if (i == 1)
            {
                localObject = new GameSprite("eicons", "picons", (byte)-1);
                isCjk(65);
                engine.repaintNow();
            }
            else if (i == 2)
            {
                localObject = new GameSprite("picons");
                isCjk(68);
                engine.repaintNow();
            }
            else if (i == 3)
            {
                localObject = new GameSprite("picons", (byte)0);
                isCjk(70);
                engine.repaintNow();
            }
            else if (i == 5)
            {
                localObject = new GameSprite("picons", (byte)4);
                isCjk(78);
                engine.repaintNow();
            }
            else if (i == 4)
            {
                localObject = new GameSprite("eicons", "picons", (byte)1);
                isCjk(75);
                engine.repaintNow();
            }
            if (localObject == null)
                GameUtil.showError("MainLayer.flowinit() error: temp_sprite == null!!");
            // The sheet is treated as frames laid out 14 per row, so j is the number of rows. With
            // 42 raw frames, j is 3 and column k collects frames k, 14+k and 28+k.
            int j = localObject.getRawFrameCount() / 14;
            // Rows 0 and 1 keep only the frame from the sheet's first row. Rows 3 and 4 skip
            // column 0 entirely, so buttonGrid[3][0] and buttonGrid[4][0] stay null.
            for (int k = 0; k < 14; k++)
                if ((i == 0) || (i == 1))
                {
                    GameImage[] arrayOfCharacter2 = new GameImage[1];
                    arrayOfCharacter2[0] = localObject.frames[k];
                    this.buttonGrid[i][k] = new GameSprite(arrayOfCharacter2);
                }
                else if (((i != 3) && (i != 4)) || (k != 0))
                {
                    GameImage[] arrayOfCharacter1 = new GameImage[j];
                    for (int m = 0; m < j; m++)
                        arrayOfCharacter1[m] = localObject.frames[(m * 14 + k)];
                    this.buttonGrid[i][k] = new GameSprite(arrayOfCharacter1);
                }
            // After each row, progress becomes 58 plus four times the row (58, 62, 66, 70, 74,
            // 78), replacing the value set inside the branch.
            isCjk(58 + (i << 2));
        }
        GameUtil.logMemory("=========end [load player] Body=========");
        isCjk(80);
        isCjk(90);
        // map.prop: a count byte followed by that many terrain bytes
        DataInputStream localObject = new DataInputStream(GameUtil.getResourceStream("map.prop"));
        // readByte is signed, so the count covers 0 to 127; a count byte of 128 or more reads as
        // negative and the array allocation throws.
        byte i = localObject.readByte();
        this.terrain = new byte[i];
        for (int j = 0; j < i; j++)
            this.terrain[j] = localObject.readByte();
        localObject.close();
        isCjk(95);
        this.optionNames = new String[4];
        itemTypeCodes = new byte[4];
        // k is reused as the slot index for both the reset loop and the label loop.
        int k;
        for (k = 0; k < 4; k++)
            itemTypeCodes[k] = -1;
        slotWayTypes = new byte[4];
        slotRouteKinds = new byte[4];
        slotWayIdsCopy = new byte[4];
        slotTimes = new short[4];
        try
        {
            // If the record is missing or unreadable, the exception is absorbed, and any slot not
            // yet filled keeps itemTypeCodes -1 and falls back to string 92.
            readSlotInfo(GameUtil.readRecord("fe3-3", 0));
        }
        catch (Exception localException)
        {
        }
        for (k = 0; k < 4; k++)
        {
            if (itemTypeCodes[k] == -1)
            {
                this.optionNames[k] = GameScreen.getString(92);
                continue;
            }
            // Occupied slots get a description built from that slot's way type, way id copy, time
            // and route kind.
            this.optionNames[k] = buildWayDescription(slotWayTypes[k], slotWayIdsCopy[k], slotTimes[k], true, slotRouteKinds[k]);
        }
        String str;
        if ((str = ((MIDlet)GameMIDlet.me).getAppProperty("CP")) != null)
            Integer.parseInt(str.trim());
        isCjk(100);
        // flowmode is 34 only while createConfirmWin runs and is left at 4 afterwards, together
        // with transitionMode 2 and the setScroll call.
        engine.fireIconScreen = null;
        this.flowmode = 34;
        createConfirmWin(this);
        this.flowmode = 4;
        this.transitionMode = 2;
        setScroll(deviceCenterY, deviceCenterY, 0, deviceHeight, 1000);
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
    public final void onKey(int arg1)
    {
        boolean bool = false;
        this.mStrCheatBuffer.append(arg1);
        String str = this.mStrCheatBuffer.toString();
        for (int i = 0; i < cheatCodes.length; i++)
        {
            if (str.equals(cheatCodes[i]))
            {
                if (i == 0)
                {
                    // The first code acts only with flowmode 11, machineMode 0 and subState 0: it
                    // shows a highlighted text through engine and then calls beginIntro.
                    if ((this.flowmode == 11) && (this.machineMode == 0) && (this.subState == 0))
                    {
                        FloatingText localC;
                        (localC = createText(GameScreen.getString(93), GameScreen.getString(94), this.screenHeight, 1500)).highlightColor = 16776960;
                        engine.showFloatingText(localC);
                        beginIntro();
                    }
                }
                else if (i == 1)
                {
                    // The second code resets actionState to 0 for team 0 units only in flowmode 11
                    // with subState 0. The BattleAi settings, col2 and the text button below are
                    // applied in any state.
                    if ((this.flowmode == 11) && (this.subState == 0))
                        for (int j = 0; j < this.player_unit_list.size(); j++)
                        {
                            Player localObject;
                            if ((localObject = (Player)this.player_unit_list.elementAt(j)).team == 0)
                                localObject.actionState = 0;
                        }
                    BattleAi.aiMode = 0;
                    col2 = true;
                    BattleAi.clusterMode = 0;
                    createTextButton(GameScreen.getString(93), this, null, 2000, -1);
                }
            }
            else if (cheatCodes[i].startsWith(str))
                bool = true;
        }
        if (!bool)
            this.mStrCheatBuffer = new StringBuffer();
    }


    /**
     * Checks are ordered: machineMode 2 gives 3 whatever gameState is. Otherwise gameState 9 to 16
     * gives 0 (e.g. machineMode 1 with gameState 12 returns 0), and every other case returns 2.
     */
    private int getDifficulty()
    {
        if (this.machineMode == 2)
            return 3;
        if ((this.gameState >= 9) && (this.gameState <= 16))
            return 0;
        return 2;
    }

    /**
     * A null unit does nothing. Otherwise, statuses and two effects are added first, so they
     * remain even when a later branch restores the unit.
     */
    private void updateActor(Player arg1)
    {
        if (arg1 == null)
            return;
        arg1.addStatus((byte)7);
        this.flag = true;
        // The bomb effect is centered on the point 12 pixels right of and below pixelX, pixelY by
        // subtracting half its size; a 40-wide effect starts 8 pixels left of pixelX. The smoke
        // effect sits at the corner itself.
        addEffect(this.attackEffect, arg1.pixelX + 12 - (this.attackEffect.width >> 1), arg1.pixelY + 12 - (this.attackEffect.height >> 1), 0, 0, 1, 100);
        addEffect(this.earthquakeEffect, arg1.pixelX, arg1.pixelY, 0, -1, 1, 100);
        // Holding goods 91 restores lastHp to maxHp and consumes one 91 (the last argument is true
        // only for team 0), and the early return skips status 1 and the counters. If the unit's
        // team equals machineMode, its actionState becomes 2.
        if (Player.hasGoods(arg1, (byte)91))
        {
            if (arg1.team == this.machineMode)
                arg1.actionState = 2;
            arg1.lastHp = arg1.maxHp;
            Player.consumeGoods(arg1, (byte)91, arg1.team == 0);
            return;
        }
        // For deathTimes 1 to 3, a line is queued through findWrapPoint, lastHp is taken from
        // enemyPerson's maxHp rather than the unit's, and status 7 is removed; enemyPerson must be
        // set for these cases. For other deathTimes values nothing happens, yet the return still
        // skips status 1. deathTimes itself is not changed here.
        if ((storyProgress >= 7) && (arg1.unitId == 92) && (this.bossMode == 1))
        {
            if (deathTimes == 1)
            {
                findWrapPoint(GameScreen.getString(983), 92);
                arg1.lastHp = this.enemyPerson.maxHp;
                arg1.removeStatus((byte)7);
            }
            if (deathTimes == 2)
            {
                findWrapPoint(GameScreen.getString(985), 92);
                arg1.lastHp = this.enemyPerson.maxHp;
                arg1.removeStatus((byte)7);
            }
            if (deathTimes == 3)
            {
                findWrapPoint(GameScreen.getString(1007), 92);
                arg1.lastHp = this.enemyPerson.maxHp;
                arg1.removeStatus((byte)7);
            }
            return;
        }
        // Player.mainPlayer is cleared when it is this unit. Team 1 units are removed from the
        // world and counted in the byte enemyNum; team 0 units increase gameLevel; other teams
        // only get the status.
        arg1.addStatus((byte)1);
        if (arg1 == Player.mainPlayer)
            Player.mainPlayer = null;
        if (arg1.team == 1)
        {
            arg1.removeFromWorld();
            this.enemyNum += 1;
        }
        if (arg1.team == 0)
            this.gameLevel += 1;
    }

    /**
     * Wraps addEffectFull with mode 0, so the 24 by 24 override never applies here; the returned
     * sprite is already in effectSprites.
     */
    public final GameSprite addEffect(GameSprite arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7)
    {
        return addEffectFull(arg1, arg2, arg3, arg4, arg5, arg6, arg7, (byte)0);
    }

    /**
     * Passes arg4 and arg5 into createEffect, positions the result at arg2, arg3 and appends it to
     * effectSprites. Modes 1 and 3 force its bounds to 24 by 24.
     */
    private GameSprite addEffectFull(GameSprite arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, byte arg8)
    {
        GameSprite localObject;
        (localObject = GameSprite.createEffect(arg1, arg4, arg5, 0, arg6, arg7, arg8)).setPosition(arg2, arg3);
        if ((arg8 == 3) || (arg8 == 1))
        {
            localObject.height = 24;
            localObject.width = 24;
        }
        this.effectSprites.addElement(localObject);
        return localObject;
    }

    /**
     * Builds a type 7 label spanning the device width and anchored at the bottom edge. Its height
     * is twice infoLineHeight plus 10, raised to goodsSpawnRate if smaller: infoLineHeight 12
     * gives 34, lifted to 37 and placed at deviceHeight minus 37. arg3 picks one of three color
     * schemes (1, 0, or anything else with a highlight), and arg4 shows the label at once through
     * engine.
     */
    private FloatingText createActorLabel(String arg1, byte arg2, int arg3, boolean arg4, Player arg5)
    {
        FloatingText localC = new FloatingText((byte)7, 14, 3);
        int lineHeight;
        if ((lineHeight = GameUtil.infoLineHeight * 2 + 10) < goodsSpawnRate)
            lineHeight = goodsSpawnRate;
        localC.init(arg1, deviceWidth, lineHeight, arg2, arg5);
        localC.placeAt(0, deviceHeight - lineHeight, 0);
        if (arg3 == 1)
        {
            localC.textColor = 11157567;
            localC.shadowColor = 4195840;
        }
        else if (arg3 == 0)
        {
            localC.textColor = 6061751;
            localC.shadowColor = 1848415;
        }
        else
        {
            localC.textColor = 11703934;
            localC.shadowColor = 7231814;
            localC.highlightColor = 3551021;
        }
        if (arg4)
            engine.showFloatingText(localC);
        return localC;
    }

    /**
     * Returns null when no unit of kind arg2 exists. The icon is the unit's portraitIndex, and the
     * color scheme is 1 for team 2 and 0 otherwise, so the third scheme is never used from here. A
     * unit outside team 2 with portraitIndex -1 is labelled with its jobName instead.
     */
    private FloatingText createItemLabel(String arg1, int arg2, boolean arg3)
    {
        Player localObject;
        if ((localObject = findModelByKind((byte)arg2)) == null)
            return null;
        byte b1 = -1;
        int i = -1;
        if (localObject != null)
        {
            b1 = localObject.portraitIndex;
            GameUtil.log(new StringBuffer().append("_icon_id=").append(b1).toString());
            i = localObject.team == 2 ? 1 : 0;
        }
        FloatingText localC = createActorLabel(arg1, b1, i, arg3, localObject);
        if ((localObject != null) && (b1 == -1) && (localObject.team != 2))
            localC.label = localObject.jobName;
        return localC;
    }

    /**
     * Queues arg1 for unit kind arg2 with no game-state filter and no actor check.
     */
    private void findWrapPoint(String arg1, int arg2)
    {
        showTipFor(arg1, arg2, -1, null);
    }

    /**
     * Drops the text when it is blank after trimming, when an actor is given whose unitId is not
     * arg2, or when arg3 is not -1 and differs from gameState. arg1 must be non-null because trim
     * runs first. Surviving labels are not shown immediately; they are tagged with the unit and
     * appended to actionQueue.
     */
    private void showTipFor(String arg1, int arg2, int arg3, Player actor)
    {
        if (arg1.trim().equals(""))
            return;
        if ((actor != null) && (actor.unitId != arg2))
            return;
        if ((arg3 != -1) && (this.gameState != arg3))
            return;
        FloatingText localC;
        if ((localC = createItemLabel(arg1, arg2, false)) == null)
            return;
        localC.unit = findModelByKind((byte)arg2);
        this.actionQueue.addElement(localC);
    }

    /**
     * Queues a type 33 entry bound to the unit and returns it for further setup.
     */
    private FloatingText addIconFor(Player arg1)
    {
        FloatingText localC;
        (localC = new FloatingText((byte)33, 0, 0)).unit = arg1;
        this.actionQueue.addElement(localC);
        return localC;
    }

    /**
     * Builds a type 32 entry carrying three point pairs (anchor, pivot, target) for the unit. It
     * is queued only when arg8 is true, and a null unit yields null without creating anything.
     */
    private FloatingText addMarker(Player arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, boolean arg8)
    {
        if (arg1 == null)
            return null;
        FloatingText localC;
        (localC = new FloatingText((byte)32, 0, 0)).anchorX = arg2;
        localC.anchorY = arg3;
        localC.pivotX = arg4;
        localC.pivotY = arg5;
        localC.targetX2 = arg6;
        localC.targetY2 = arg7;
        localC.unit = arg1;
        if (arg8)
            this.actionQueue.addElement(localC);
        return localC;
    }

    /**
     * Skips null units and those with lastHp at or below 0; otherwise all three point pairs are
     * the unit's current tile.
     */
    private FloatingText addBarFor(Player arg1, boolean arg2)
    {
        if ((arg1 == null) || (arg1.lastHp <= 0))
            return null;
        return addMarker(arg1, arg1.tileX, arg1.tileY, arg1.tileX, arg1.tileY, arg1.tileX, arg1.tileY, arg2);
    }

    /**
     * Delegates with no visible-width limit (-1) and the values 12, 15. The third argument is
     * later halved for the y position, and the fourth is stored in maxLines.
     */
    public final FloatingText createText(String arg1, String arg2, int arg3, int arg4)
    {
        return createTextWidget(arg1, arg2, arg3, -1, arg4, 12, 15);
    }

    /**
     * The width argument is halved for vertical placement, so a caller passing screenHeight 320
     * gets a text placed at deviceCenterX, y 160 with anchor mode 3; the colors are fixed.
     */
    private FloatingText createTextWidget(String arg1, String arg2, int width, int vis_width, int maxLines, int x, int y)
    {
        FloatingText localC;
        (localC = new FloatingText((byte)10, x, y)).initTwo(arg1, arg2, deviceWidth, vis_width);
        localC.placeAt(deviceCenterX, width / 2, 3);
        localC.owner = this;
        localC.maxLines = maxLines;
        localC.textColor = 2181250;
        localC.shadowColor = 140117;
        return localC;
    }

    /**
     * Texts go to damageLog rather than being shown. arg5 or arg6 of -1 keeps the default
     * highlight or colors; otherwise arg6 sets text and shadow to the same value.
     */
    public final void addDialog(String arg1, String arg2, Player arg3, GameImage arg4, int arg5, int arg6)
    {
        FloatingText localC;
        (localC = createText(arg1, arg2, this.screenHeight, 1200)).image = arg4;
        localC.unit = arg3;
        if (arg5 != -1)
            localC.highlightColor = arg5;
        if (arg6 != -1)
        {
            localC.textColor = arg6;
            localC.shadowColor = arg6;
        }
        this.damageLog.addElement(localC);
    }

    /**
     * Builds a type 30 entry at deviceCenterX and halfHeight. value and maxValue both take arg1
     * and currentValue takes arg2, e.g. arg1 100 and arg2 40 give a full value of 100 with 40
     * current.
     */
    private FloatingText createBar(int arg1, int arg2, Player arg3)
    {
        FloatingText localC;
        (localC = new FloatingText((byte)30, 12, 15)).placeAt(deviceCenterX, this.halfHeight, 3);
        localC.value = arg1;
        localC.maxValue = arg1;
        localC.currentValue = arg2;
        localC.owner = this;
        localC.unit = arg3;
        localC.textColor = 1848415;
        localC.shadowColor = 1848415;
        return localC;
    }
}
