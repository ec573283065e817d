/*
 * Loads and sets up one round of a grid game with units. It reads map files, tile and portrait
 * images and unit placement files, resets per-round state, and keeps a scrolling view over a grid
 * of 24-pixel cells. startLevel is the entry point: it clears state, then calls loadMap2 to read
 * the grid and event table, then loadRoundPlayers to place units. loadMap2 must run first, because
 * placement sizes its scratch grid from mapRows and mapCols, and loadMapImages reads the tile bit
 * sets that loadMap2 fills. scrollToward moves the clamped view offsets toward a target in bounded
 * steps, and jumpToCell sets them at once.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class NetworkClient extends GameScreen
{
    /**
     * Rows subtracted from the screen height when unloadRoundImages sets the view; initRound gives
     * the view the full screen height instead.
     */
    public static byte MARGIN = 37;
    public GameImage[] bossSprites;
    public GameImage[] altTileSprites;
    // bit set of the tile images used by the current map (tile ids 0..63)
    public long lastTick;
    // bit set of the tile images used by the current map (tile ids 64..127)
    public long savedId;
    public byte flags2;
    public FloatingText bgLayer;
    public FloatingText caption;
    public FloatingText bottomBar;
    public FloatingText rightPanel;
    public FloatingText menuPanel;
    public FloatingText dialogPanel;
    public FloatingText infoPanel;
    public FloatingText clearTargets;
    public FloatingText[] panels;
    public GameImage[] tiles;
    public GameImage cursorSprite;
    // portrait images, loaded on demand
    public GameImage[] cardSprites = new GameImage[24];
    public GameSprite goodsImages;
    public GameImage arrowImage;
    public GameImage overlayImage;
    public GameImage frameImage;
    public GameSprite cameraSprite;
    public GameSprite effectSprite;
    public Player currentUnit;
    public Player hoverUnit = null;
    public Player selectedUnit;
    public Player activeUnit;
    public Player targetUnit;
    public Player markedUnit;
    public Player pairedUnit;
    public Player previousUnit;
    public Player nextUnit;
    public Vector unitList = new Vector();
    public Vector path;
    public Vector damageLog = new Vector();
    public Vector actionQueue = new Vector();
    public Vector buttons = new Vector();
    public Vector highlightList;
    /**
     * Cursor position in grid cells; setGridPosition places cameraSprite at cursorX * 24, cursorY
     * * 24 pixels.
     */
    public int cursorX;
    public int cursorY;
    public int viewWidth;
    public int viewHeight;
    public int centerX;
    public int centerY;
    public Player[] candidateUnits;
    /**
     * Pixel offset of the map inside the view; it is zero or negative when the map is larger than
     * the view, and a positive centring margin when the map is smaller.
     */
    public int offsetX;
    public int offsetY;
    public byte gameState;
    public byte gameSubState;
    public byte mode2;
    public byte aiMode = -1;
    /**
     * Passed as the second GameImage argument in loadMapImages: index 1 in the subMode 1 case with
     * aiMode above 2 and not 7, otherwise index 0.
     */
    public static final byte[] tileSetIds = {1, 8};
    public byte currentSide;
    public byte maxPlayers = 3;
    /**
     * Units by side, then slot: maxPlayers rows of 127 slots each, with the per-side count kept in
     * unitCount; clearUnitSlot swaps in a fresh row.
     */
    public Player[][] unitGrid = new Player[maxPlayers][127];
    public byte[] unitCount = new byte[maxPlayers];
    public byte difficulty = 1;
    public byte auxState;
    public short level = 1;
    public short playerStrength;
    public byte deathCount;
    public String message;
    public boolean finished;
    public boolean interrupted;
    public boolean loading;
    public boolean firstTurn = true;
    public boolean moved;
    public boolean needsRepaint = true;
    public boolean victory;
    public boolean cursorChanged;
    /**
     * One two-byte {x, y} entry per map cell whose terrain is 7 or 9, filled by loadMap2 for every
     * map except the world map.
     */
    public byte[][] changeGrids;
    /**
     * Tile id per cell, indexed [row][column] and read row by row from the map file.
     */
    public byte[][] tileFlags;
    public int mapRows;
    public int mapCols;
    /**
     * Map size in pixels (mapCols * 24 by mapRows * 24), set at the end of loadMap2 and used by
     * the clamp methods.
     */
    public int cameraX;
    public int cameraY;
    public byte[][] markMap;
    public Player[][] unitMap;
    public Player[] reachableUnits;
    public Player[] attackableUnits;
    public int[][] heuristics;
    public byte[][] goalMap;
    public int[] doneFlags = new int[3];
    /**
     * Static, and rebuilt only when a different map id is loaded, so loading the same map again
     * keeps the earlier random rolls.
     */
    public static byte[][] eventTable;
    public int currentLevel = 0;
    public Player[] nodeArray;
    public boolean dialogOpen;
    /**
     * Bounds on the per-frame scroll step in scrollToward; a move of one pixel is still taken even
     * though half of it rounds to zero.
     */
    public int scrollMinStep = 1;
    public int scrollMaxStep = 12;
    public boolean atTarget;
    /**
     * Static id of the map whose event table is in eventTable; it holds the adjusted file id,
     * after the +7 shift in loadMap2.
     */
    public static byte lastMapId;
    public GameImage[] buttonImages;
    public byte subMode = 0;
    public Player dragUnit;
    public Player dropUnit;
    public static short playMinutes;

    private void setGridPosition(int x, int y)
    {
        // Updating the cursor also moves the camera sprite and re-reads selectedUnit from the new
        // cell; cursorChanged then tells later code that the selection may differ.
        this.cursorX = x;
        this.cursorY = y;
        cameraSprite.setPosition(x * 24, y * 24);
        selectedUnit = getModel2x(this.cursorX, this.cursorY);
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
        scrollToward(activeUnit.pixelX + 12, activeUnit.pixelY + 12);
    }

    private int clampOffsetX(int x)
    {
        int offset;
        // When the map is wider than the view, the offset puts pixel x at centerX, clamped to
        // viewWidth - cameraX..0. Example: viewWidth 240, centerX 120, cameraX 480: x = 60 gives
        // 60, clamped to 0; x = 300 gives -180; x = 460 gives -340, clamped to -240.
        if (cameraX > viewWidth)
        {
            if ((offset = centerX - x) > 0)
            {
                offset = 0;
            }
            else if (offset < viewWidth - cameraX)
            {
                offset = viewWidth - cameraX;
            }
        }
        else
        {
            // When the map fits in the view, the offset ignores x and centres the map; for
            // example, viewWidth 240 and cameraX 192 give 24.
            offset = (viewWidth - cameraX) / 2;
        }
        return offset;
    }

    private int clampOffsetY(int y)
    {
        int offset;
        // Same rule as clampOffsetX along the vertical axis; viewHeight changes between round and
        // out-of-round screens, which moves these clamp limits.
        if (cameraY > viewHeight)
        {
            if ((offset = centerY - y) > 0)
            {
                offset = 0;
            }
            else if (offset < viewHeight - cameraY)
            {
                offset = viewHeight - cameraY;
            }
        }
        else
        {
            offset = (viewHeight - cameraY) / 2;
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

    private void initRound() throws Exception
    {
        // Sets loading and repaints at once before the slow image work, then clears loading after
        // the view has been set for the round screen.
        GameEngine.stopSound();
        loading = true;
        GameScreen.engine.repaintNow();
        cardSprites = null;
        loadInternalTiles();
        // gameState is set before onShow runs, so onShow sees the round state.
        gameState = 4;
        onShow();
        // The round screen uses the full screen height; unloadRoundImages takes back MARGIN when
        // it leaves.
        viewHeight = screenHeight;
        centerY = viewHeight >> 1;
        needsRepaint = true;
        dialogOpen = false;
        loading = false;
        GameEngine.playSound(0, 0);
    }

    private void loadInternalTiles() throws Exception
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
        dragUnit = null;
        dropUnit = null;
        buttonImages = null;
        altTileSprites = null;
        cardSprites = null;
        System.gc();
        viewHeight = screenHeight - MARGIN;
        centerY = viewHeight >> 1;
        GameEngine.stopSound();
        gameState = 11;
        gameSubState = 0;
    }

    public final GameImage getPortrait(int portIdx, Player player, boolean reload)
    {
        // The cache can be null after initRound or unloadRoundImages; it is rebuilt empty here on
        // first use.
        if (cardSprites == null)
        {
            cardSprites = new GameImage[24];
        }
        // Validate the portrait index.
        if (portIdx < 0 || portIdx >= cardSprites.length)
        {
            return null;
        }
        try
        {
            // A cached image is returned as is unless reload is true, which rebuilds it even for a
            // different player.
            if (cardSprites[portIdx] == null || reload)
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
                        cardSprites[portIdx] = (((player.team == 2 && player.unitId < 10 && subMode == 0)
                                                 || (player.team == 0 && player.unitId < 10 && subMode == 1 && aiMode > 2))
                                                ? new GameImage("Dportraits_0" + portIdx)
                                                : new GameImage(numStr));
                    }
                    else
                    {
                        cardSprites[portIdx] = new GameImage(numStr);
                    }
                }
                else if (player != null)
                {
                    cardSprites[portIdx] = (((player.team == 2 && player.unitId < 10 && subMode == 0)
                                             || (player.team == 0 && player.unitId < 10 && subMode == 1 && aiMode > 2))
                                            ? new GameImage("Dportraits_" + portIdx)
                                            : new GameImage("portraits_" + portIdx));
                }
                else
                {
                    cardSprites[portIdx] = new GameImage("portraits_" + portIdx);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while making the image returns null for this call instead of passing the
            // exception on.
            return null;
        }
        return cardSprites[portIdx];
    }

    // Index `idx` is tested as a bit; idx 64..127 map to bits 0..63 of the second long.
    private boolean isFlagSet(int idx)
    {
        if (idx >= 64)
        {
            // Example: idx 70 tests bit 6 of savedId, and idx 5 tests bit 5 of lastTick.
            if ((savedId & (1L << (idx - 64))) != 0L)
            {
                return true;
            }
        }
        else if ((lastTick & (1L << idx)) != 0L)
        {
            return true;
        }
        return false;
    }

    private void loadMapImages() throws Exception
    {
        GameEngine.log("mmmmmmmmmm");
        bossSprites = null;
        System.gc();
        // The table is rebuilt with 100 slots, and only tile ids marked by loadMap2 get an image,
        // so unused ids stay null and ids 100..127 are never loaded.
        bossSprites = new GameImage[100];
        for (int i = 0; i < 100; i++)
        {
            if (isFlagSet(i))
            {
                // The same split by tile set is done for one-digit and two-digit names; ids below
                // 10 get a leading zero, so id 7 loads "map_07".
                if (i < 10)
                {
                    if (subMode == 1 && aiMode != 7 && aiMode > 2)
                    {
                        bossSprites[i] = new GameImage("map_0" + i, tileSetIds[1]);
                    }
                    else
                    {
                        bossSprites[i] = new GameImage("map_0" + i, tileSetIds[0]);
                    }
                }
                else if (subMode == 1 && aiMode != 7 && aiMode > 2)
                {
                    bossSprites[i] = new GameImage("map_" + i, tileSetIds[1]);
                }
                else
                {
                    bossSprites[i] = new GameImage("map_" + i, tileSetIds[0]);
                }
            }
        }
        GameEngine.log("round====" + aiMode);
    }

    private void startLevel(int mapId, boolean initPlayers, boolean loadEnemies) throws Exception
    {
        GameEngine.stopSound();
        buttons = new Vector();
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
        // needs the map size that loadMap2 sets.
        doneFlags[2] = 0;
        doneFlags[1] = 0;
        difficulty = 1;
        if (aiMode == 0 && (flags2 & 8) == 0)
        {
            // difficulty was just set to 1, so level restarts at 1 here, but only when aiMode is 0
            // and bit 3 of flags2 is clear.
            level = (short) difficulty;
            playerStrength = 0;
            deathCount = 0;
        }
        currentSide = 0;
        currentLevel = 0;
        resetUnits(initPlayers);
        reachableUnits = null;
        attackableUnits = null;
        highlightList = null;
        previousUnit = null;
        nextUnit = null;
        heuristics = null;
        unitMap = null;
        nodeArray = null;
        tileFlags = null;
        markMap = null;
        goalMap = null;
        moved = true;
        if (mode2 == 0)
        {
            // The title is built from subMode, mapId, playMinutes and flags2 before the map is
            // loaded, and only when mode2 is 0.
            message = buildRoundTitle(subMode, mapId, playMinutes, false, flags2);
        }
        loadMap2(mapId);
        // The string is chosen by subMode, from 177 or from 189 plus levelIndex(mapId); any mapId
        // of 17 or more uses string 204 instead.
        String battleName = subMode == 0
                            ? GameScreen.getString(177 + levelIndex(mapId))
                            : GameScreen.getString(189 + levelIndex(mapId));
        if (mapId >= 17)
        {
            battleName = GameScreen.getString(204);
        }
        menuPanel = createText(wayName(mapId, subMode), battleName, viewHeight, -1);
        menuPanel.fillColor = 2181250;
        menuPanel.outlineColor = 140117;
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
            nodeArray = getMustAlivePlayers();
        }
        victory = false;
        dialogOpen = false;
        hoverUnit = null;
        selectedUnit = null;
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
            for (int i = 0; i < maxPlayers; i++)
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
    private void loadMap2(int mapId) throws Exception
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
        tileFlags = (byte[][]) null;
        markMap = (byte[][]) null;
        goalMap = (byte[][]) null;
        mapCols = stream.readByte();
        mapRows = stream.readByte();
        GameEngine.log("LoadMap mapColumns=" + mapCols);
        GameEngine.log("LoadMap mapRows=" + mapRows);
        tileFlags = new byte[mapRows][mapCols];
        markMap = new byte[mapRows][mapCols];
        goalMap = new byte[mapRows][mapCols];
        lastTick = 0x00L;
        savedId = 0x00L;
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
                // Marks the tile id in one of two 64-bit sets: tile 70 sets bit 6 of savedId, and
                // tile 5 sets bit 5 of lastTick. loadMapImages later loads only the marked ids.
                if (tileFlags[y][x] >= 64)
                {
                    savedId |= 1L << (tileFlags[y][x] - 64);
                }
                else
                {
                    lastTick |= 1L << tileFlags[y][x];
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
        // Bit 21 of savedId is always set, so tile id 85 is marked as used on every load even when
        // no cell holds it.
        savedId |= 0x200000L;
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
        cameraX = mapCols * 24;
        cameraY = mapRows * 24;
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
            // Player.teamAverages for team 2, or entry 9 for other teams, when that table exists.
            if (kind == 1 && aiMode < 17)
            {
                GameEngine.log("固定属性值");
                if (Player.teamAverages != null)
                {
                    if (team == 2)
                    {
                        GameEngine.log("设置敌人等级");
                        level = Player.teamAverages[8];
                    }
                    else
                    {
                        GameEngine.log("设置我军等级");
                        level = Player.teamAverages[9];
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
                int ptr = 0;
                if (posCount != 0)
                {
                    ptr = GameEngine.randomBelow(posCount);
                    int index = 0;
                    // Candidates are numbered column by column (x outer, y inner), and the one
                    // matching ptr is chosen; every candidate is reset to 0 so that the next unit
                    // starts clean.
                    for (byte x1 = 0; x1 < mapCols; x1++)
                    {
                        for (byte y1 = 0; y1 < mapRows; y1++)
                        {
                            if (zoneMap[y1][x1] == 2)
                            {
                                if (index == ptr)
                                {
                                    gx = x1;
                                    gy = y1;
                                }
                                index++;
                                zoneMap[y1][x1] = 0;
                            }
                        }
                    }
                }
                GameEngine.log("==========================================================================");
                GameEngine.log("总数[位置点]: " + posCount);
                GameEngine.log("随机生成[位置点]: " + ptr);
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
                    existing = findModelByKind(unitId);
                }
                // A non-enemy unit id that findModelByKind already finds, with queue index 0, is
                // moved to the new cell and keeps its own stats and goods; no new player is made.
                if (existing != null && queueIndex == 0)
                {
                    existing.statusFlags = statusFlags;
                    if (aiMode == 0)
                    {
                        existing.clearStatus((byte) 1);
                    }
                    existing.setTile(gx, gy);
                }
                else
                {
                    Player player;
                    (player = Player.createPlayer2(jobCode, team, gx, gy)).unitId = unitId;
                    player.level = level;
                    GameEngine.log("level=" + player.level);
                    player.jobId = Player.getJobOfPlayer(player.jobClass);
                    if (player.isMonster() && goodsImages.frames != null && player.jobId != 11)
                    {
                        player.badge = goodsImages.frames[9];
                    }
                    // The eight stat bytes are always copied, so these are zero unless kind is 0;
                    // for kind 1 they are then replaced by makePlayerValues2.
                    player.maxHp        = customStats[0];
                    player.attackValue  = customStats[1];
                    player.defenseValue = customStats[2];
                    player.speedValue   = customStats[3];
                    player.accuracyValue= customStats[4];
                    player.evasionValue = customStats[5];
                    player.critValue    = customStats[6];
                    player.regenValue   = customStats[7];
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
                                Player.makePlayerValues2(player, player.unitId, player.unitId);
                            }
                            else
                            {
                                Player.makePlayerValues2(player, 10 + player.jobClass, 10 + player.jobId);
                            }
                        }
                        else
                        {
                            Player.makePlayerValues2(player, 10 + player.jobClass, 10 + player.jobId);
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
}
