/*
 * Runs the world-map part of the game on top of GameScreen. It walks a route of stages, restarts
 * levels, picks unit sprites and converts settings and game state to bytes. runStageStep is a step
 * machine keyed on bonusCounter: it moves along routeTable[subMode][worldRound] and marks
 * stageVisited. When beginStageAdvance raises pendingAdvance, it unloads and reloads the level
 * under the busy flag. Each route entry goes through routeStageIndex to a stage slot, and that
 * slot gives a map cell from activeGoodsKeys. startGame resets this state and calls initSound to
 * rebuild the map. buildSaveData and loadSaveData must read and write the same byte order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class NetworkClient
        extends GameScreen {
    /**
     * Subtracted from screenHeight in initSound to get boardSize, the board height.
     */
    public static byte MARGIN = 37;
    public GameImage[] altTileSprites;
    public byte flags2;
    public FloatingText bgLayer;
    public FloatingText bottomBar;
    public FloatingText titleBar;
    public FloatingText infoBox;
    public FloatingText hintBox;
    public FloatingText messageBox;
    public FloatingText overlayPanel;
    public GameImage[] tiles;
    public GameImage selectedTile;
    /**
     * Holds 24 images; initSound sets it to null when the map is rebuilt.
     */
    public GameImage[] tileRow = new GameImage[24];
    public GameSprite cursorSprite;
    public GameImage animEffect;
    public GameSprite cameraSprite;
    public GameSprite markerSprite;
    public GameSprite arrowSprite;
    public GameSprite flagSprite;
    public GameSprite iconSprite;
    public GameSprite shadowSprite;
    public GameSprite[] bossAnims;
    public GameSprite[][] buttonGrid;
    public Player selectedUnit;
    public Player activeUnit;
    public Player blocker;
    public Vector unitList = new Vector();
    public Vector damageLog = new Vector();
    public Vector actionQueue = new Vector();
    public Vector buttons = new Vector();
    public int cursorX;
    public int cursorY;
    public int viewWidth;
    public int boardSize;
    public int centerY;
    public byte gameState;
    public byte mode;
    /**
     * Starts at -1, and startGame resets it to -1; while it is -1, initSound gives dragUnit status
     * 1. beginStageAdvance and enterRound store the level number here, and startLevel then
     * receives it.
     */
    public byte aiMode = -1;
    public byte currentSide;
    public byte difficulty = 1;
    public byte selectedIndex2;
    public short level = 1;
    public short playerStrength;
    public byte deathCount;
    public long clock;
    public boolean busy;
    public boolean redraw = true;
    public boolean aiEnabled = true;
    public byte[][] changeGrids;
    public byte[][] tileFlags;
    public int[] doneFlags = new int[3];
    public int currentLevel = 0;
    public int delay = 0;
    public GameImage[] mapTiles;
    /**
     * Holds cell pairs per stage slot: entry slot<<1 is the column and (slot<<1)+1 the row, so
     * slot 3 reads entries 6 and 7.
     */
    public static byte[] activeGoodsKeys;
    /**
     * Indexed [subMode][worldRound]; the entries are route codes that routeStageIndex maps to
     * stage slots.
     */
    public static final byte[][] routeTable;
    public byte subMode = 0;
    public static byte bossPhase;
    public static byte bossDeadTimes;
    public byte totalPrice;
    /**
     * Per-slot progress: runStageStep step 4 writes 1 and step 10 writes 2; startGame clears it.
     * Only slots holding 2 can receive a roaming unit.
     */
    public static final byte[] stageVisited;
    public byte difficulty2;
    public byte flagC;
    public boolean worldMoving;
    public Player dragUnit;
    public Player dropUnit;
    /**
     * Current step of runStageStep; most steps add one, and some jump ahead or wait.
     */
    public int bonusCounter;
    public byte worldRound;
    public boolean pendingAdvance;
    /**
     * spawnRoamingUnit compares this with clock and acts at most once per 10000 clock units.
     */
    public long lastSpawnTime;
    public FloatingText menuRoot;
    public FloatingText menuButton;
    public static boolean saveRequested;
    /**
     * Any of the four slots holding 0 is skipped in both buildSaveData and loadSaveData, so the
     * two must see the same values or the stream gets out of step.
     */
    public static final byte[] slotUsed;
    public static byte[] itemTypeCodes;
    public static byte[] slotWayTypes;
    public static byte[] slotWayIdsCopy;
    public static byte[] slotRouteKinds;
    public static short[] slotTimes;
    public static short playMinutes;
    public static long lastTickMs;
    public static long pausedMs;
    public String[] menuLabels = new String[]{GameScreen.getString(97), GameScreen.getString(98)};
    public byte autoSaveFlag = 0;

    // Route entries 10-16 share the stage slots of entries 3-9.
    private static int routeStageIndex(int worldRound) {
        // Codes 1-9 map to themselves, and 10-16 map to 3-9 (for example 12 gives 5). Every other
        // code, including 0 and 17 and above, falls through to 0.
        switch (worldRound) {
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
     * bonusCounter becomes 12, which matches no case, so later calls run only the default branch.
     */
    private void beginStageAdvance() {
        this.aiEnabled = false;
        this.pendingAdvance = true;
        this.aiMode = (byte) NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]);
        ++this.bonusCounter;
    }

    /**
     * Runs once per call while bit 0x10 of flags2 is clear. Steps 3 and 5 leave bonusCounter
     * unchanged, so the machine stays on them until something else changes the counter.
     */
    private void runStageStep() throws Exception {
        if ((this.flags2 & 0x10) != 0) {
            return;
        }
        switch (this.bonusCounter) {
            case 0: {
                // In round 0 the label is shown at once and steps 1-9 are skipped by jumping to
                // 10.
                if (this.worldRound == 0) {
                    this.createActorLabel(GameScreen.getString(526 + routeTable[this.subMode][this.worldRound]), (byte) 10, -1, true, null);
                    this.bonusCounter = 10;
                    break;
                }
                ++this.bonusCounter;
                break;
            }
            case 1: {
                ++this.bonusCounter;
                break;
            }
            case 2: {
                ++this.bonusCounter;
                break;
            }
            case 3: {
                // Scrolls toward the cell of the current route stage. Unlike most steps, this one
                // leaves bonusCounter unchanged.
                this.moveTo(activeGoodsKeys[NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]) << 1], activeGoodsKeys[(NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]) << 1) + 1]);
                break;
            }
            case 4: {
                stageVisited[NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound])] = 1;
                // Scales the cell by 24 and adds 12, the same offset used with pixelX below. For
                // column 5 this gives x = 132.
                this.addEffectFull(null, activeGoodsKeys[NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]) << 1] * 24 + 12, activeGoodsKeys[(NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound]) << 1) + 1] * 24 + 12, 0, 1, 1, 100, (byte) 1);
                this.delay = 10;
                ++this.bonusCounter;
                break;
            }
            case 5: {
                // Moves toward the stage that flagC names, which is also where initSound placed
                // dragUnit.
                this.moveTo(activeGoodsKeys[NetworkClient.routeStageIndex(this.flagC) << 1], activeGoodsKeys[(NetworkClient.routeStageIndex(this.flagC) << 1) + 1]);
                this.delay = 5;
                break;
            }
            case 6: {
                // Turns redraw and AI back on; initSound and beginStageAdvance turn AI off during
                // scripted moves.
                this.redraw = true;
                this.aiEnabled = true;
                ++this.bonusCounter;
                if (this.worldRound != 1) break;
                this.overlayPanel = this.overlayPanelFor(null, this.buildTabNames(false), this.dragUnit, this);
                break;
            }
            case 8: {
                // Waits here until worldMoving clears, then turns the AI off and moves on.
                if (this.worldMoving) break;
                this.aiEnabled = false;
                ++this.bonusCounter;
                break;
            }
            case 9: {
                // Chooses the string table: from round 3 on, subMode 1 uses base 537, and all
                // other cases use base 526. For subMode 1, with a route entry that maps to slot 4,
                // the label is string 541.
                if (this.worldRound >= 3) {
                    Object msg = null;
                    if (this.subMode == 0) {
                        this.createActorLabel(GameScreen.getString(526 + NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound])), (byte) 10, -1, true, null);
                    } else {
                        this.createActorLabel(GameScreen.getString(537 + NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound])), (byte) 10, -1, true, null);
                    }
                } else {
                    this.createActorLabel(GameScreen.getString(526 + NetworkClient.routeStageIndex(routeTable[this.subMode][this.worldRound])), (byte) 10, -1, true, null);
                }
                ++this.bonusCounter;
                break;
            }
            case 10: {
                // For rounds 0-3 this marks the round's slot as finished (2), removes status 1
                // from dragUnit and plays the effect at the unit's centre.
                if (this.worldRound == 0) {
                    GameEngine.log("111111111\u8fc7\u5173");
                    stageVisited[0] = 2;
                    this.dragUnit.removeStatus((byte) 1);
                    this.addEffectFull(null, this.dragUnit.pixelX + 12, this.dragUnit.pixelY + 12, 0, 1, 1, 100, (byte) 1);
                    this.delay = 10;
                }
                if (this.worldRound == 1) {
                    GameEngine.log("222222222\u8fc7\u5173");
                    stageVisited[1] = 2;
                    this.dragUnit.removeStatus((byte) 1);
                    this.addEffectFull(null, this.dragUnit.pixelX + 12, this.dragUnit.pixelY + 12, 0, 1, 1, 100, (byte) 1);
                    this.delay = 10;
                }
                if (this.worldRound == 2) {
                    stageVisited[2] = 2;
                    this.dragUnit.removeStatus((byte) 1);
                    this.addEffectFull(null, this.dragUnit.pixelX + 12, this.dragUnit.pixelY + 12, 0, 1, 1, 100, (byte) 1);
                    this.delay = 10;
                    // Sets the route branch for later rounds: a totalPrice of 0 or more keeps row
                    // 0, and a negative one switches to row 1 of routeTable.
                    this.subMode = this.totalPrice >= 0 ? (byte) 0 : (byte) 1;
                    GameEngine.log("\u8def\u7ebf\u5206\u652f==" + this.subMode);
                }
                if (this.worldRound == 3) {
                    stageVisited[3] = 2;
                    this.dragUnit.removeStatus((byte) 1);
                    this.addEffectFull(null, this.dragUnit.pixelX + 12, this.dragUnit.pixelY + 12, 0, 1, 1, 100, (byte) 1);
                    this.delay = 10;
                }
                ++this.bonusCounter;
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
     * the caller. It leaves pendingAdvance and bonusCounter untouched.
     */
    private void enterRound(int worldRound) throws Exception {
        this.aiEnabled = false;
        this.aiMode = (byte) worldRound;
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
            if (stageVisited[i] != 2 || i == NetworkClient.routeStageIndex(this.flagC)) continue;
            pool[count++] = (byte) i;
        }
        byte[] allowed = new byte[count];
        System.arraycopy(pool, 0, allowed, 0, count);
        int jobRoll = GameEngine.randomBelow(100);
        int stageRoll = GameEngine.randomBelow(count);
        int spawnRoll = GameEngine.randomBelow(100);
        // Every attempt first moves dropUnit off the map at (-1,-1). Only when spawnRoll is below
        // 60, about 60 of 100 values, is it placed again.
        this.dropUnit.setTile(-1, -1);
        if (spawnRoll >= 60) {
            return;
        }
        this.dropUnit.jobClass = jobRoll < 50 ? (byte) 28 : (byte) 16;
        // This second assignment decides the job class: a roll below 25 gives 32, and any other
        // roll gives 28.
        this.dropUnit.jobClass = jobRoll < 25 ? (byte) 32 : (byte) 28;
        this.dropUnit.jobInfo = Player.getJobOfPlayer(this.dropUnit.jobClass);
        // jobInfo and frames are refreshed after the class changes, so the sprite matches the new
        // class.
        this.dropUnit.frames = this.pickSprite(this.dropUnit.team, this.dropUnit.jobInfo, this.dropUnit.jobClass).frames;
        this.dropUnit.setTile((int) activeGoodsKeys[NetworkClient.routeStageIndex(allowed[stageRoll]) << 1], (int) activeGoodsKeys[(NetworkClient.routeStageIndex(allowed[stageRoll]) << 1) + 1]);
        this.addEffectFull(null, this.dropUnit.pixelX + 12, this.dropUnit.pixelY + 12, 0, 1, 1, 100, (byte) 1);
    }

    /**
     * Starts from the last of the first ten route columns whose code equals difficulty2, or column
     * 0 if none does. It moves by step, wrapping 9 to 0 and back, until a column's stage slot has
     * a nonzero stageVisited. It returns that column's route code.
     */
    private int nextRouteSlot(int step) {
        int current = 0;
        for (int i = 0; i < 10; ++i) {
            if (routeTable[this.subMode][i] != this.difficulty2) continue;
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

    private void initSound(boolean keepImages) throws Exception {
        this.selectedTile = null;
        this.tiles = null;
        this.tileRow = null;
        // Drops images, queues and unit references, then asks for a garbage collection before new
        // images are loaded.
        this.buttons = new Vector();
        this.damageLog.removeAllElements();
        this.actionQueue.removeAllElements();
        this.activeUnit = null;
        this.selectedUnit = null;
        this.blocker = null;
        this.currentSide = 0;
        System.gc();
        // With screenHeight 320 and MARGIN 37, boardSize is 283 and centerY is 141.
        this.boardSize = screenHeight - MARGIN;
        this.centerY = this.boardSize >> 1;
        GameEngine.stopSound();
        this.gameState = 11;
        this.mode = 20;
        // Loads images b0 and b1 and the bmap frames only when keepImages is false; otherwise the
        // existing images are kept.
        if (!keepImages) {
            this.mapTiles = new GameImage[2];
            for (int slot = 0; slot < 2; ++slot) {
                this.mapTiles[slot] = new GameImage("b" + slot);
            }
            System.gc();
            GameSprite bmap = new GameSprite("bmap");
            Object bmap2 = null;
            this.altTileSprites = bmap.frames;
        }
        int slot = 0;
        this.dragUnit = Player.spawnPlayer((byte) 0, (byte) 0, activeGoodsKeys[NetworkClient.routeStageIndex(this.flagC) << 1], activeGoodsKeys[(NetworkClient.routeStageIndex(this.flagC) << 1) + 1], false);
        // dropUnit starts off the map at (-1,-1) until spawnRoamingUnit places it.
        this.dropUnit = Player.spawnPlayer((byte) 28, (byte) 2, -1, -1, false);
        if (this.aiMode == -1) {
            this.dragUnit.addStatus((byte) 1);
        }
        // Seeds difficulty2 with the current stage, so nextRouteSlot starts searching from where
        // the player stands.
        this.difficulty2 = this.flagC;
        this.cameraSprite.setPosition(activeGoodsKeys[NetworkClient.routeStageIndex(this.flagC) << 1] * 24, activeGoodsKeys[(NetworkClient.routeStageIndex(this.flagC) << 1) + 1] * 24);
        // AI and redraw start on only when bit 0x10 of flags2 is set or aiMode is 17 or more;
        // otherwise the scripted steps of runStageStep turn them on later.
        if ((this.flags2 & 0x10) != 0 || this.aiMode >= 17) {
            this.aiEnabled = true;
            this.redraw = true;
        } else {
            this.redraw = false;
            this.aiEnabled = false;
        }
        this.loadMap2(-1);
        this.jumpToCell(activeGoodsKeys[NetworkClient.routeStageIndex(this.flagC) << 1], activeGoodsKeys[(NetworkClient.routeStageIndex(this.flagC) << 1) + 1]);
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
        byte slot = (byte) NetworkClient.spriteSlotOf((int) jobType, (int) jobClass);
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
        Player.teamAverages = null;
        this.aiMode = -1;
        this.doneFlags[0] = 0;
        this.flags2 = 0;
        this.autoSaveFlag = 0;
        this.worldRound = 0;
        this.flagC = 0;
        this.bonusCounter = 0;
        this.subMode = 0;
        this.totalPrice = 0;
        this.selectedIndex2 = 0;
        bossPhase = 0;
        bossDeadTimes = 0;
        for (int i = 0; i < stageVisited.length; ++i) {
            stageVisited[i] = 0;
        }
        // When loadLevel is set, bit 8 is added to flags2 and the level given by
        // ConnectState.response is started before the map is built.
        if (loadLevel) {
            this.flags2 = (byte) (this.flags2 | 8);
            this.startLevel(ConnectState.response, true, true);
            Player.updateTeamAverages();
        }
        this.busy = true;
        GameScreen.engine.repaintNow();
        this.initSound(false);
        this.busy = false;
    }

    private void buildMainMenu(int state) {
        ConnectState.state = state;
        // When ConnectState.mode is 1, this switches straight to this screen and returns without
        // building any menu.
        if (ConnectState.mode == 1) {
            GameScreen.engine.setScreen(this);
            ConnectState.setConnectState2((byte) 1);
            return;
        }
        this.menuRoot = new FloatingText((byte) 15, 15, 15);
        this.menuRoot.height = screenHeight;
        FloatingText background = new FloatingText((byte) 10, 15, 15);
        background.setup(null, null, this.viewWidth, screenHeight);
        background.posY = 0;
        background.posX = 0;
        this.menuRoot.subLayer = background;
        int n2 = 0;
        // The title is hidden, but its totalHeight still pushes the button row down by n2.
        FloatingText floatingText = new FloatingText((byte) 10, 15, 15);
        floatingText.setup(null, null, GameScreen.getString(1035), this.viewWidth, -1, (byte) 2);
        floatingText.align = 0;
        floatingText.posX = 0;
        floatingText.posY = 0;
        floatingText.visible = false;
        this.menuRoot.addChild(floatingText, 0, 0, 0);
        n2 += floatingText.totalHeight;
        this.menuButton = new FloatingText((byte) 11, 15, 15);
        this.menuButton.setup(this.menuLabels, 0, n2, -1, -1, 20, 0, this.animEffect);
        // The first label is preselected when ConnectState.enabled is true, the second when it is
        // false.
        this.menuButton.selected = ConnectState.enabled ? 0 : 1;
        this.menuButton.focusable = false;
        this.menuButton.posY = 0;
        this.menuButton.posX = 0;
        this.menuRoot.addChild(this.menuButton, 0, n2, 0);
        FloatingText hint = new FloatingText((byte) 9, 12, 15);
        hint.setup(GameScreen.getString(1036), 2, GameScreen.screenWidth / 5);
        hint.posX = 0xFFFFFF;
        hint.posY = 0xFFFFFF;
        // Only state 4 gives the hint attrX 0xFFFFFF; every other state uses 0.
        if (state == 4) {
            hint.attrX = 0xFFFFFF;
        } else {
            hint.attrX = 0;
        }
        this.menuRoot.addChild(hint, 0, screenHeight, 36);
        this.menuRoot.overlay = true;
        this.menuRoot.layout((byte) 0, true);
        // The menu is bound to the screen that ConnectState returns, or to this screen when that
        // is null.
        GameScreen gameScreen = ConnectState.getScreen();
        if (gameScreen == null) {
            this.menuRoot.bindScreen(this);
        } else {
            this.menuRoot.bindScreen(gameScreen);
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
            if (!GameEngine.soundFlags[i]) continue;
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
            if (slotUsed[i] == 0) continue;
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
        // Loops over all soundFlags, but only bits 0-2 are ever written, so flags above index 2
        // are read as false.
        for (int i = 0; i < GameEngine.soundFlags.length; ++i) {
            GameEngine.soundFlags[i] = (header[0] & 1 << i) != 0;
        }
        ConnectState.enabled = header[1] == 0;
        bossPhase = header[2];
        bossDeadTimes = header[3];
        GameEngine.log("loadSetting__\u8fea\u6069\u6b7b\u7684\u6b21\u6570==" + bossPhase);
        GameEngine.log("loadSetting__\u591a\u739b\u6b7b\u7684\u6b21\u6570==" + bossDeadTimes);
        // Reads slots in the same order and under the same slotUsed test as buildSaveData; a
        // different slotUsed at load time would shift every later field.
        for (int i = 0; i < 4; ++i) {
            if (slotUsed[i] == 0) continue;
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
        // subMode is written here and again after bonusCounter, so any reader must consume both
        // bytes.
        dataOutputStream.writeByte(this.aiMode);
        dataOutputStream.writeByte(this.subMode);
        if (!compact) {
            // writeByte keeps only the low 8 bits, so cursor coordinates, currentLevel,
            // bonusCounter and list sizes above 255 wrap.
            dataOutputStream.writeByte(this.cursorX);
            dataOutputStream.writeByte(this.cursorY);
            dataOutputStream.writeByte(ConnectState.status);
        }
        dataOutputStream.writeByte(this.deathCount);
        dataOutputStream.writeShort(this.playerStrength);
        dataOutputStream.writeShort(this.level);
        dataOutputStream.writeShort(playMinutes);
        dataOutputStream.writeByte(this.currentLevel);
        dataOutputStream.writeByte(this.autoSaveFlag);
        dataOutputStream.writeByte(this.flags2);
        dataOutputStream.writeByte(this.worldRound);
        dataOutputStream.writeByte(this.flagC);
        dataOutputStream.writeByte(this.bonusCounter);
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
            dataOutputStream.writeByte(this.difficulty);
            dataOutputStream.writeInt(this.doneFlags[1]);
            dataOutputStream.writeInt(this.doneFlags[2]);
        }
        dataOutputStream.writeInt(this.doneFlags[0]);
        dataOutputStream.writeInt(Player.money);
        dataOutputStream.writeByte(Player.typeCode);
        // Writes the count first, then two bytes per pending entry.
        dataOutputStream.writeByte(Player.pendingData.size());
        int n = Player.pendingData.size();
        for (int i = 0; i < n; ++i) {
            byte[] entry = (byte[]) Player.pendingData.elementAt(i);
            dataOutputStream.writeByte(entry[0]);
            dataOutputStream.writeByte(entry[1]);
        }
        dataOutputStream.writeByte(this.unitList.size());
        int n2 = this.unitList.size();
        // Each unit record is 23 single bytes, a short for experience, an inventory count and two
        // bytes per item. A unit with 3 items therefore takes 32 bytes.
        for (int i = 0; i < n2; ++i) {
            Player player = (Player) this.unitList.elementAt(i);
            dataOutputStream.writeByte(player.unitId);
            dataOutputStream.writeByte(player.jobClass);
            dataOutputStream.writeByte(player.level);
            dataOutputStream.writeByte(player.bonusValue);
            dataOutputStream.writeByte(player.team);
            dataOutputStream.writeByte(player.attackValue);
            dataOutputStream.writeByte(player.speedValue);
            dataOutputStream.writeByte(player.accuracyValue);
            dataOutputStream.writeByte(player.evasionValue);
            dataOutputStream.writeByte(player.maxHp);
            dataOutputStream.writeByte(player.lastHp);
            dataOutputStream.writeByte(player.critValue);
            dataOutputStream.writeByte(player.regenValue);
            dataOutputStream.writeByte(player.equippedItem);
            dataOutputStream.writeByte(player.secondaryItem);
            dataOutputStream.writeByte(player.statusFlags);
            dataOutputStream.writeByte(player.actionState);
            dataOutputStream.writeByte(player.tileX);
            dataOutputStream.writeByte(player.tileY);
            dataOutputStream.writeByte(player.defenseValue);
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
}
