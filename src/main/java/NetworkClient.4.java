/*
 * Runs a tile-map battle screen, one call per tick. runStep moves through a fixed startup
 * sequence, then opens the command menu once the canvas is ready. strategyAI2 is a state machine
 * driven by aiState, attackIndex and the clock/deathTime pair: it takes units one at a time from
 * eventList, hands each to strategyAI3, then plays the chosen move, attack or area action with
 * timed pauses. When the queue empties it drops the per-turn AI data and may call
 * checkEnemyReinforce, which adds units chosen by aiMode, subMode and difficulty. Grids are
 * indexed differently: tileFlags is [y][x], unitGrid2 is [x][y].
 */
import java.util.Vector;

// Battle screen: enemy AI turns, reinforcement events and the in-battle command menu.
public final class NetworkClient extends GameScreen
{

	public FloatingText bgLayer, bottomBar;
	
	
	
	public FloatingText rightPanel, menuPanel;
	
	public FloatingText dialogPanel, infoPanel, clearTargets, helpPanel;
	
	
	public FloatingText[] panels;
	
	public FloatingText activeDialog;
	public GameImage cursorSprite;
	public GameImage animEffect;
	public GameImage arrowImage;
	public GameSprite cameraSprite;
	public Player currentUnit, targetUnit, bestUnit;
	/**
	 * Kind numbers used only by the difficulty 12+ branch of checkEnemyReinforce. Each visited
	 * entry is overwritten with -99, so the array keeps its progress between calls and is never
	 * reset here.
	 */
	public byte[] dirOffsets = { 6, 4, 7, 5, 9, 3, 2, 8 };
	
	
	public Player attackActor;
	public boolean bossActive;
	public byte bossStep;
	public byte actionId;
	public Player attackTarget;
	public Player hoverNode;
	public Vector unitList = new Vector();
	public Vector path;
	public Vector eventList;
	/**
	 * Rows are passed to cameraSprite.setLayers: row 1 while an AI action is being shown, row 0
	 * once an area action has been applied.
	 */
	public byte[][] dirTable = {
		{ 0, 1 },
		{ 2, 3 },
		{ 0, 1 },
		{ 2 }
	};
	public int cursorX, cursorY;
	public int viewHeight;
	public int centerX, centerY;
	public Player[] candidateUnits;
	/**
	 * Value 20 makes strategyAI2 return at once. The AI sets it to 2 once a move starts and back
	 * to 0 when an action completes.
	 */
	public byte mode;
	public byte aiMode = -1;
	public byte currentSide;
	public byte difficulty = 1;
	/**
	 * Counts the trigger batches added in aiMode 0 and 2. Once it reaches 3, standing on a trigger
	 * tile adds nothing more.
	 */
	public byte selectedIndex2;
	public long clock;
	/**
	 * Timestamp from clock. strategyAI2 waits until clock has moved 100 to 500 past it before
	 * taking the next step.
	 */
	public long deathTime;
	public boolean busy;
	public boolean redraw = true;
	public boolean blink2;
	public boolean aiEnabled = true;
	public boolean fieldLocked;
	/**
	 * Indexed [row][column], that is [y][x]; setFlag follows this order.
	 */
	public byte[][] tileFlags;
	public int mapRows, mapCols;
	public int phase = 0;
	/**
	 * Per-tile marks, cleared by fillGrid and written by markArea to show an action's range or
	 * splash area.
	 */
	public byte[][] markMap;
	/**
	 * Step of the AI state machine: 2 waits for a move, 3 runs the move sub-steps, 4 prepares an
	 * action, 5 carries it out, 6 and 7 wait to finish, 8 shows splash. Any other value takes the
	 * next queued unit.
	 */
	public byte aiState;
	/**
	 * Sub-step inside aiState 3, run in order 0 to 3 and reset to 0 when the move starts.
	 */
	public int attackIndex;
	/**
	 * Destination tile for the current unit's move, compared with its present tile to decide
	 * whether a move is needed.
	 */
	public int hoverX, hoverY;
	/**
	 * Indexed [x][y], the reverse of tileFlags and markMap, as buildUnitGrid fills it.
	 */
	public Player[][] unitGrid2;
	public Player[] enemyUnits;
	public Player[] enemyUnits2;
	/**
	 * When set, this unit is processed instead of the head of eventList and is kept in the queue
	 * for the next tick.
	 */
	public Player blockingUnit;
	public int[][] heuristics;
	public byte subMode = 0;
	/**
	 * Static, so it is shared by every instance. It selects which label set the command menu uses.
	 */
	public static boolean saveRequested;
	/**
	 * Eight entries: string 111 first, then the same entries as englishLabels in a different
	 * order.
	 */
	public String[] chineseLabels = {
		GameScreen.getString(111), GameScreen.getString(2), GameScreen.getString(0), GameScreen.getString(4),
		GameScreen.getString(3), GameScreen.getString(42), GameScreen.getString(36), GameScreen.getString(5)
	};
	public String[] englishLabels = {
		GameScreen.getString(0), GameScreen.getString(2), GameScreen.getString(4),
		GameScreen.getString(3), GameScreen.getString(42), GameScreen.getString(36), GameScreen.getString(5)
	};
	public boolean needsRedraw;
	
	private void runStep() throws Exception
	{
		// Each call does one step and advances phase. Phases 1 and 2 both refresh the canvas, so
		// two refreshes happen with busy set before loadStage runs.
		switch (phase)
		{
		case 0:
			setFlag((byte) 0, 3, 3);
			++phase;
			return;
		case 1:
		case 2:
			busy = true;
			GameScreen.canvas.refresh();
			++phase;
			return;
		case 3:
			loadStage();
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
				if (!GameScreen.canvas.isReady())
				{
					return;
				}
				blink2 = false;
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
					labels = chineseLabels;
				}
				else
				{
					labels = englishLabels;
				}
				btn.setItems(labels, centerX, Tools.font);
				btn.setPosition(centerX, y, 33);
				btn.drawFrame = false;
				btn.modal = true;
				btn.setListener(this);
				btn.select((byte) 0, true);
				GameScreen.canvas.addDialog(btn);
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
		if (aiEnabled && GameScreen.canvas.current == this)
		{
			return true;
		}
		return false;
	}
	
	// AI decision tree - evaluates targets, moves units, executes skills
	private void strategyAI2() throws Exception
	{
		if (mode == 20)
		{
			return;
		}
		if (aiState == 4)
		{
			// With nothing to target, the unit either casts its global skill on enemyUnits2 or
			// ends its turn and frees the AI for the next unit.
			if (attackTarget != null || hoverNode != null)
			{
				aiState = 5;
			}
			else
			{
				if (Player.isGlobalSkill(currentUnit.equippedItem) && Player.canUseGlobalSkill())
				{
					candidateUnits = enemyUnits2;
					doEarthQuakeMagic2(currentUnit, true);
					return;
				}
				currentUnit.endTurn();
				currentUnit = null;
				aiState = 0;
				return;
			}
			// Reached only with a target or a hover node. The return above guarantees hoverNode is
			// set whenever attackTarget is null.
			if (hoverNode != null)
			{
				int minRange = Player.actionRange((byte) 3, actionId);
				int maxRange = Player.actionRange((byte) 4, actionId);
				// A maximum range of 100 skips marking entirely, so no range is drawn for that
				// action.
				if (maxRange != 100)
				{
					currentUnit.markArea(markMap, currentUnit.tileX, currentUnit.tileY, minRange, maxRange, Player.areaOf(-1, null, null));
				}
			}
			else
			{
				// Splash weapons go to state 8 instead of 5, so the splash area is shown before
				// the attack is made.
				if (Player.hasSplash(currentUnit.equippedItem))
				{
					aiState = 8;
				}
				currentUnit.markArea(markMap, currentUnit.tileX, currentUnit.tileY, -1, -1, Player.areaOf(-1, null, null));
			}
			// Centres the view on whatever will be acted on and locks the field. deathTime starts
			// the 500 pause checked by state 5.
			cameraSprite.setLayers(dirTable[1]);
			if (attackTarget != null)
			{
				setGridPosition(attackTarget.tileX, attackTarget.tileY);
			}
			else
			{
				setGridPosition(hoverNode.tileX, hoverNode.tileY);
			}
			fieldLocked = true;
			redraw = true;
			deathTime = clock;
			return;
		}
		if (aiState == 5)
		{
			// For an attack, handleMove does the work and aiState is not advanced here. For an
			// area action, the turn ends here and the state moves to 7.
			if (clock - deathTime >= 500L)
			{
				if (attackTarget != null)
				{
					handleMove(currentUnit, attackTarget, false);
				}
				else if (hoverNode != null)
				{
					applyAction(hoverNode);
					aiState = 7;
					hoverNode = null;
					currentUnit.endTurn();
					clearMarks();
					cameraSprite.setLayers(dirTable[0]);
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
			if (clock - deathTime >= 500L)
			{
				fillGrid(markMap, 0);
				currentUnit.markArea(markMap, attackTarget.tileX, attackTarget.tileY, 0, Player.splashRadius(currentUnit.equippedItem),
						Player.areaOf(currentUnit.equippedItem, currentUnit, attackTarget));
				deathTime = clock;
				aiState = 5;
				return;
			}
		}
		else if (aiState == 7)
		{
			// Waits until targetUnit is cleared, then hands control back with mode 0.
			if (targetUnit == null)
			{
				aiState = 0;
				mode = 0;
				return;
			}
		}
		else if (aiState == 6)
		{
			if (clock - deathTime >= 300L)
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
				if (attackIndex == 0)
				{
					if (isAtCell(currentUnit.tileX, currentUnit.tileY))
					{
						attackIndex = 1;
						deathTime = clock;
						return;
					}
				}
				else if (attackIndex == 1)
				{
					if (clock - deathTime >= 100L)
					{
						if (hoverX == currentUnit.tileX && hoverY == currentUnit.tileY)
						{
							attackIndex = 3;
						}
						else
						{
							fieldLocked = true;
							attackIndex = 2;
						}
						deathTime = clock;
						return;
					}
				}
				else if (attackIndex == 2)
				{
					if (clock - deathTime >= 200L)
					{
						cursorX = hoverX;
						cursorY = hoverY;
						// Tile coordinates are scaled by 24 for the camera: tile (5,3) scrolls to
						// (120,72).
						cameraSprite.scrollTo(hoverX * 24, hoverY * 24);
						path = currentUnit.findPath((int) currentUnit.tileX, (int) currentUnit.tileY, cursorX, cursorY);
						attackIndex = 3;
						deathTime = clock;
						return;
					}
				}
				else if (attackIndex == 3)
				{
					if (clock - deathTime >= 200L)
					{
						path = null;
						currentUnit.moveTo(hoverX, hoverY, true);
						aiState = 2;
						attackIndex = 0;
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
				enemyUnits = null;
				enemyUnits2 = null;
				eventList = null;
				attackTarget = null;
				hoverNode = null;
				heuristics = null;
				unitGrid2 = null;
				if (currentSide == 2)
				{
					checkEnemyReinforce();
				}
				endAiTurn();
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
			 strategyAI3(unit);
			}
			catch (Exception ex)
			{
				Tools.logError("strategyAI() error:" + ex);
			}
			// A unit is removed only when no blocking unit remains. If strategyAI3 sets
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
		// aiMode picks the table and difficulty picks the batch. In most modes, subMode picks
		// between two schedules. Most branches add one batch and return. Kinds 107 and up are
		// usually passed through Player.spawn; other kinds are passed as found.
		switch (aiMode)
		{
		case 0:
		{
			Player[] mm = getModels(-1, -1, (byte) 0);
			Tools.log("mm.length=" + mm.length);
			// Every unit on either trigger tile adds a batch while the cap allows. Example: with
			// selectedIndex2 at 2 and units on both tiles, only the first adds three units.
			for (int j = 0; j < mm.length; ++j)
			{
				Player tm1 = mm[j];
				if (((tm1.tileX == 0 && tm1.tileY == 2) || (tm1.tileX == 5 && tm1.tileY == 11)) && selectedIndex2 < 3)
				{
					this.addBarFor(Player.spawn(findModelByKind((byte) 107)), true);
					this.addBarFor(Player.spawn(findModelByKind((byte) 108)), true);
					this.addBarFor(Player.spawn(findModelByKind((byte) 109)), true);
					++selectedIndex2;
				}
			}
			// Difficulty branches are checked only after the trigger-tile loop, so a batch from a
			// trigger tile and a batch from a difficulty branch can arrive in the same call.
			if (difficulty == 2)
			{
				for (byte i = 110; i <= 113; ++i)
				{
					Player tm2 = Player.spawn(findModelByKind(i));
					this.addBarFor(tm2, true);
				}
				return;
			}
			if (difficulty == 3)
			{
				for (byte i = 110; i <= 113; ++i)
				{
					Player tm2 = Player.spawn(findModelByKind(i));
					this.addBarFor(tm2, true);
				}
				// These kinds are added as found, without Player.spawn.
				for (byte i = 36; i <= 41; ++i)
				{
					Player tm2 = findModelByKind(i);
					this.addBarFor(tm2, true);
				}
				return;
			}
			if (difficulty == 4)
			{
				for (byte i = 110; i <= 111; ++i)
				{
					Player tm2 = Player.spawn(findModelByKind(i));
					this.addBarFor(tm2, true);
				}
				return;
			}
			if (difficulty == 5)
			{
				for (byte i = 42; i <= 47; ++i)
				{
					Player tm2 = findModelByKind(i);
					this.addBarFor(tm2, true);
				}
				return;
			}
			if (difficulty == 8)
			{
				for (byte i = 48; i <= 59; ++i)
				{
					Player tm2 = findModelByKind(i);
					this.addBarFor(tm2, true);
				}
				return;
			}
			break;
		}
		case 1:
			if (difficulty == 2)
			{
				for (byte i = 40; i <= 44; ++i)
				{
					Player unit = this.findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty == 3)
			{
				Player unit = this.findModelByKind((byte) 81);
				this.addBarFor(unit, true);
				this.findWrapPoint(GameScreen.getString(606), 81);
				this.findWrapPoint(GameScreen.getString(607), 0);
				for (byte i = 50; i <= 58; ++i)
				{
					unit = this.findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty == 6)
			{
				Tools.log("66666666");
				for (byte i = 60; i <= 65; ++i)
				{
					Player unit = this.findModelByKind(i);
					this.addBarFor(unit, true);
				}
				Tools.log("66666666--222");
				for (byte i = 107; i <= 111; ++i)
				{
					Player tm3 = Player.spawn(this.findModelByKind(i));
					this.addBarFor(tm3, true);
				}
				return;
			}
			if (difficulty == 7)
			{
				Tools.log("777777");
				for (byte i = 107; i <= 111; ++i)
				{
					Player tm3 = Player.spawn(this.findModelByKind(i));
					this.addBarFor(tm3, true);
				}
				return;
			}
			break;
		case 2:
		{
			// Same capped trigger as aiMode 0, but there is only one trigger tile here.
			Player[] mm = getModels(-1, -1, (byte) 0);
			Tools.log("mm.length=" + mm.length);
			for (int j = 0; j < mm.length; ++j)
			{
				Player tm3 = mm[j];
				if (tm3.tileX == 24 && tm3.tileY == 17 && selectedIndex2 < 3)
				{
					this.addBarFor(Player.spawn(findModelByKind((byte) 107)), true);
					this.addBarFor(Player.spawn(findModelByKind((byte) 108)), true);
					this.addBarFor(Player.spawn(findModelByKind((byte) 109)), true);
					++selectedIndex2;
				}
			}
			if (difficulty == 4)
			{
				for (byte i = 40; i <= 51; ++i)
				{
					Player tm3 = findModelByKind(i);
					this.addBarFor(tm3, true);
				}
				return;
			}
			if (difficulty == 5)
			{
				for (byte i = 52; i <= 57; ++i)
				{
					Player tm3 = findModelByKind(i);
					this.addBarFor(tm3, true);
				}
				return;
			}
			if (difficulty == 7)
			{
				Tools.log("66666666");
				for (byte i = 58; i <= 60; ++i)
				{
					Player tm3 = findModelByKind(i);
					this.addBarFor(tm3, true);
				}
				Tools.log("66666666--222");
				return;
			}
			break;
		}
		case 3:
			if (subMode == 0)
			{
				if (difficulty == 3)
				{
					Player unit = findModelByKind((byte) 83);
					this.addBarFor(unit, true);
					this.findWrapPoint(GameScreen.getString(651), 83);
					return;
				}
				if (difficulty == 4)
				{
					for (byte i = 38; i <= 39; ++i)
					{
						Player u4 = this.findModelByKind(i);
						this.addBarFor(u4, true);
					}
					return;
				}
				if (difficulty == 6)
				{
					for (byte i = 40; i <= 42; ++i)
					{
						Player u4 = this.findModelByKind(i);
						this.addBarFor(u4, true);
					}
					return;
				}
				break;
			}
			// Only a non-zero subMode reaches these branches.
			if (difficulty == 4)
			{
				Player unit = this.findModelByKind((byte) 83);
				this.addBarFor(unit, true);
				this.findWrapPoint(GameScreen.getString(836), 83);
				this.findWrapPoint(GameScreen.getString(837), 0);
				this.findWrapPoint(GameScreen.getString(838), 83);
				this.findWrapPoint(GameScreen.getString(839), 0);
				return;
			}
			if (difficulty == 5)
			{
				for (byte i = 38; i <= 39; ++i)
				{
					Player unit = this.findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty == 6)
			{
				for (byte i = 40; i <= 42; ++i)
				{
					Player unit = this.findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty == 8)
			{
				Player u4 = this.findModelByKind((byte) 83);
				// Kind 83 is added, using the one-argument addBarFor, only while it lacks status
				// 1.
				if (!u4.hasStatus((byte) 1))
				{
					this.findWrapPoint(GameScreen.getString(840), 83);
					this.addBarFor(u4);
				}
				return;
			}
			break;
		case 4:
			if (subMode == 0)
			{
				if (difficulty == 1)
				{
					for (byte i = 38; i <= 41; ++i)
					{
						Player unit = findModelByKind(i);
						this.addBarFor(unit, true);
					}
					return;
				}
				if (difficulty == 3)
				{
					for (byte i = 42; i <= 46; ++i)
					{
						Player unit = findModelByKind(i);
						this.addBarFor(unit, true);
					}
					return;
				}
				if (difficulty == 5)
				{
					for (byte i = 47; i <= 50; ++i)
					{
						Player unit = findModelByKind(i);
						this.addBarFor(unit, true);
					}
					return;
				}
				if (difficulty == 6)
				{
					Player unit = findModelByKind((byte) 51);
					this.addBarFor(unit, true);
					unit = findModelByKind((byte) 52);
					this.addBarFor(unit, true);
					return;
				}
				break;
			}
			if (difficulty == 1)
			{
				for (byte i = 38; i <= 42; ++i)
				{
					Player unit = findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty == 4)
			{
				for (byte i = 43; i <= 48; ++i)
				{
					Player unit = findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty == 6)
			{
				for (byte i = 49; i <= 52; ++i)
				{
					Player unit = findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			break;
		case 5:
		{
			if (subMode == 0)
			{
				if (difficulty == 2)
				{
					for (byte i = 42; i <= 44; ++i)
					{
						Player unit = findModelByKind(i);
						this.addBarFor(unit, true);
					}
					return;
				}
				if (difficulty == 3)
				{
					for (byte i = 45; i <= 49; ++i)
					{
						Player unit = findModelByKind(i);
						this.addBarFor(unit, true);
					}
					return;
				}
				if (difficulty == 6)
				{
					Player unit = findModelByKind((byte) 4);
					this.addBarFor(unit, true);
					unit = findModelByKind((byte) 8);
					this.addBarFor(unit, true);
					for (byte i = 50; i <= 54; ++i)
					{
						unit = findModelByKind(i);
						this.addBarFor(unit, true);
					}
					this.findWrapPoint(GameScreen.getString(706), 6);
					this.findWrapPoint(GameScreen.getString(707), 0);
					return;
				}
				break;
			}
			// Non-zero subMode: kinds 45 and 46 join only while both have status 1 and positive
			// lastHp, and only when a unit stands on tile (11,19). Unlike most branches, the
			// difficulty blocks below then run as well.
			Player gp1 = findModelByKind((byte) 45);
			Player gp2 = findModelByKind((byte) 46);
			if (gp1.hasStatus((byte) 1) && gp1.lastHp > 0 && gp2.hasStatus((byte) 1) && gp2.lastHp > 0)
			{
				Player[] mm = getModels(-1, -1, (byte) 0);
				Tools.log("mm.length=" + mm.length);
				for (int i2 = 0; i2 < mm.length; ++i2)
				{
					Player tm3 = mm[i2];
					if (tm3.tileX == 11 && tm3.tileY == 19)
					{
						this.addBarFor(gp1, true);
						this.addBarFor(gp2, true);
					}
				}
			}
			if (difficulty == 2)
			{
				this.addBarFor(findModelByKind((byte) 43), true);
				this.addBarFor(findModelByKind((byte) 44), true);
			}
			else if (difficulty == 3)
			{
				this.findWrapPoint(GameScreen.getString(887), 5);
				this.findWrapPoint(GameScreen.getString(888), 3);
				this.addBarFor(findModelByKind((byte) 83), true);
				this.findWrapPoint(GameScreen.getString(889), 83);
				this.findWrapPoint(GameScreen.getString(890), 5);
				this.findWrapPoint(GameScreen.getString(891), 83);
				this.findWrapPoint(GameScreen.getString(892), 3);
			}
			// Difficulty 3 to 5 always adds eight spawned units, kinds 107 to 114, in addition to
			// any batch above.
			if (difficulty >= 3 && difficulty <= 5)
			{
				Player tm3;
				for (int i2 = 107; i2 <= 114; ++i2)
				{
					tm3 = Player.spawn(findModelByKind((byte) i2));
					this.addBarFor(tm3, true);
				}
			}
			return;
		}
		case 6:
			if (subMode == 0)
			{
				if (difficulty == 3)
				{
					Player unit = findModelByKind((byte) 5);
					this.addBarFor(unit, true);
					unit = findModelByKind((byte) 7);
					this.addBarFor(unit, true);
					for (byte i = 43; i <= 50; ++i)
					{
						unit = findModelByKind(i);
						this.addBarFor(unit, true);
					}
					this.findWrapPoint(GameScreen.getString(725), 6);
					this.findWrapPoint(GameScreen.getString(726), 4);
					this.findWrapPoint(GameScreen.getString(727), 0);
					return;
				}
				if (difficulty == 7)
				{
					for (byte i = 51; i <= 58; ++i)
					{
						Player unit = this.findModelByKind(i);
						this.addBarFor(unit, true);
					}
					return;
				}
				if (difficulty >= 9 && difficulty <= 10)
				{
					Player unit = Player.spawn(this.findModelByKind((byte) 107));
					this.addBarFor(unit, true);
					unit = Player.spawn(this.findModelByKind((byte) 108));
					this.addBarFor(unit, true);
					unit = Player.spawn(this.findModelByKind((byte) 109));
					this.addBarFor(unit, true);
					return;
				}
				break;
			}
			if (difficulty == 3)
			{
				for (byte i = 43; i <= 50; ++i)
				{
					Player unit = findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty == 7)
			{
				for (byte i = 51; i <= 58; ++i)
				{
					Player unit = findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty >= 9 && difficulty <= 10)
			{
				Player unit = Player.spawn(findModelByKind((byte) 107));
				this.addBarFor(unit, true);
				unit = Player.spawn(findModelByKind((byte) 108));
				this.addBarFor(unit, true);
				unit = Player.spawn(findModelByKind((byte) 109));
				this.addBarFor(unit, true);
				return;
			}
			break;
		case 7:
		{
			if (subMode == 0)
			{
				if (difficulty == 3)
				{
					Player unit = findModelByKind((byte) 82);
					this.addBarFor(unit, true);
					for (byte i = 43; i <= 47; ++i)
					{
						unit = findModelByKind(i);
						this.addBarFor(unit, true);
					}
					this.findWrapPoint(GameScreen.getString(751), 82);
					this.findWrapPoint(GameScreen.getString(752), 0);
					this.findWrapPoint(GameScreen.getString(753), 82);
					return;
				}
				if (difficulty == 5)
				{
					for (byte i = 49; i <= 60; ++i)
					{
						Player unit = this.findModelByKind(i);
						this.addBarFor(unit, true);
					}
					return;
				}
				if (difficulty >= 6 && difficulty <= 7)
				{
					Player unit = Player.spawn(findModelByKind((byte) 107));
					this.addBarFor(unit, true);
					unit = Player.spawn(findModelByKind((byte) 108));
					this.addBarFor(unit, true);
					unit = Player.spawn(findModelByKind((byte) 109));
					this.addBarFor(unit, true);
					unit = Player.spawn(findModelByKind((byte) 110));
					this.addBarFor(unit, true);
					return;
				}
				break;
			}
			Player[] mm1 = this.getModels(-1, -1, (byte) 0);
			Tools.log("mm.length=" + mm1.length);
			Player gen = this.findModelByKind((byte) 65);
			// Every unit with tileY of 10 or less adds kinds 65 to 68 again, so several such units
			// add the batch several times.
			if (gen.hasStatus((byte) 1) && gen.lastHp > 0)
			{
				for (int i2 = 0; i2 < mm1.length; ++i2)
				{
					Player u2 = mm1[i2];
					if (u2.tileY <= 10)
					{
						for (byte i3 = 65; i3 <= 68; ++i3)
						{
							Player unit = findModelByKind(i3);
							this.addBarFor(unit, true);
						}
					}
				}
			}
			if (difficulty == 9)
			{
				Player unit = this.findModelByKind((byte) 83);
				this.addBarFor(unit, true);
				for (byte i = 59; i <= 64; ++i)
				{
					unit = findModelByKind(i);
					this.addBarFor(unit, true);
				}
				this.findWrapPoint(GameScreen.getString(929), 83);
				this.findWrapPoint(GameScreen.getString(930), 60);
				this.findWrapPoint(GameScreen.getString(931), 0);
			}
			else if (difficulty == 9)
			{
				for (byte i = 49; i <= 58; ++i)
				{
					Player unit = findModelByKind(i);
					this.addBarFor(unit, true);
				}
			}
			else if (difficulty >= 7 && difficulty <= 8)
			{
				for (int i2 = 107; i2 <= 110; ++i2)
				{
					Player tm3 = Player.spawn(this.findModelByKind((byte) i2));
					this.addBarFor(tm3, true);
				}
			}
			// For difficulty 7 or 8, both this block and the one above run: four spawns and then
			// six, ten units in all.
			if (difficulty >= 7 && difficulty <= 8)
			{
				for (int i2 = 107; i2 <= 112; ++i2)
				{
					Player tm3 = Player.spawn(this.findModelByKind((byte) i2));
					this.addBarFor(tm3, true);
				}
			}
			if (difficulty >= 12)
			{
				Player gp = this.findModelByKind((byte) 0);
				// Each call picks at most one unit: the first remaining kind in dirOffsets that
				// lacks status 1 and has lastHp of 0 or more. It stores that unit in bestUnit and
				// marks the entry -99. Skipped entries are marked too. Status 3 on kind 0 makes
				// the string 933 call happen only once.
				if (!gp.hasStatus((byte) 1) && gp.lastHp > 0)
				{
					for (byte i2 = 0; i2 < this.dirOffsets.length; ++i2)
					{
						if (this.dirOffsets[i2] > 0)
						{
							Player u3 = this.findModelByKind(this.dirOffsets[i2]);
							if (!u3.hasStatus((byte) 1) && u3.lastHp >= 0)
							{
								this.findWrapPoint(GameScreen.getString(932), 1);
								if (!gp.hasStatus((byte) 3))
								{
									this.findWrapPoint(GameScreen.getString(933), 0);
									gp.addStatus((byte) 3);
								}
								bestUnit = u3;
								this.dirOffsets[i2] = -99;
								Tools.log("净化角色-000----tm.ID-=" + u3.unitId);
								return;
							}
							this.dirOffsets[i2] = -99;
							Tools.log("净化角色-ID=" + u3.unitId + "跳过");
						}
					}
				}
			}
			return;
		}
		case 8:
			if (subMode == 0)
			{
				if (difficulty == 3)
				{
					Player unit = findModelByKind((byte) 82);
					this.addBarFor(unit, true);
					this.findWrapPoint(GameScreen.getString(780), 82);
					this.findWrapPoint(GameScreen.getString(781), 0);
					this.findWrapPoint(GameScreen.getString(782), 82);
					for (byte i = 55; i <= 60; ++i)
					{
						unit = findModelByKind(i);
						this.addBarFor(unit, true);
					}
					return;
				}
				if (difficulty == 5)
				{
					for (byte i = 61; i <= 69; ++i)
					{
						Player unit = this.findModelByKind(i);
						this.addBarFor(unit, true);
					}
					Player unit = this.findModelByKind((byte) 83);
					this.addBarFor(unit, true);
					this.findWrapPoint(GameScreen.getString(783), 83);
					this.findWrapPoint(GameScreen.getString(784), 82);
					this.findWrapPoint(GameScreen.getString(785), 83);
					return;
				}
				if (difficulty >= 9 && difficulty <= 11)
				{
					Player tm3;
					for (int i2 = 107; i2 <= 115; ++i2)
					{
						tm3 = Player.spawn(this.findModelByKind((byte) i2));
						this.addBarFor(tm3, true);
					}
					return;
				}
				break;
			}
			if (difficulty == 3)
			{
				Player unit = this.findModelByKind((byte) 82);
				this.addBarFor(unit, true);
				this.findWrapPoint(GameScreen.getString(958), 82);
				this.findWrapPoint(GameScreen.getString(959), 0);
				for (byte i = 55; i <= 60; ++i)
				{
					unit = this.findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty == 5)
			{
				for (byte i = 61; i <= 69; ++i)
				{
					Player unit = this.findModelByKind(i);
					this.addBarFor(unit, true);
				}
				return;
			}
			if (difficulty >= 9 && difficulty <= 11)
			{
				Player tm3;
				for (int i2 = 107; i2 <= 115; ++i2)
				{
					tm3 = Player.spawn(this.findModelByKind((byte) i2));
					this.addBarFor(tm3, true);
				}
				return;
			}
			break;
		case 9:
			// Only subMode 0 has entries here; any other subMode adds nothing.
			if (subMode == 0)
			{
				if (difficulty == 3)
				{
					for (byte i = 56; i <= 69; ++i)
					{
						Player u4 = this.findModelByKind(i);
						this.addBarFor(u4, true);
					}
					return;
				}
				if (difficulty == 5)
				{
					for (byte i = 107; i <= 111; ++i)
					{
						Player u4 = this.findModelByKind(i);
						this.addBarFor(u4, true);
					}
					return;
				}
				if (difficulty >= 6 && difficulty <= 8)
				{
					Player tm3;
					for (int i2 = 112; i2 <= 114; ++i2)
					{
						tm3 = Player.spawn(this.findModelByKind((byte) i2));
						this.addBarFor(tm3, true);
					}
					return;
				}
			}
			break;
		default:
			Tools.log("---checkEnemyIncrese---无敌军增援事件等");
			break;
		}
	}
	
	private void buildUnitGrid()
	{
		this.unitGrid2 = (Player[][]) null;
		this.unitGrid2 = new Player[mapCols][mapRows];
		// Units with status 1 are left out. A unit whose actionState is 1 is stored at its target
		// tile, so the grid shows where units are heading. When two units share a cell, the later
		// one in unitList overwrites the earlier.
		for (int i = this.unitList.size(), j = 0; j < i; ++j)
		{
			Player tm1;
			if (!(tm1 = (Player) this.unitList.elementAt(j)).hasStatus((byte) 1))
			{
				byte xx;
				byte yy;
				if (tm1.actionState == 1)
				{
					xx = tm1.targetX;
					yy = tm1.targetY;
				}
				else
				{
					xx = tm1.tileX;
					yy = tm1.tileY;
				}
				this.unitGrid2[xx][yy] = tm1;
			}
		}
	}
}
