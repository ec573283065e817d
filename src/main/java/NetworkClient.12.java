/*
 * Saves, restores and draws a tile-map game screen. readSaveData decodes one sequential byte
 * stream into shared static and instance state, and applySave wraps it with screen, image and
 * sound handling. saveGame writes slot records and switches to a timed save screen that
 * updateSaveProgress advances and drawSaveScreen renders. paint picks what to draw from gameState
 * and mode: loading bar, save screen, world route map or unit map, with overlays layered
 * afterwards. The loading paths assume the stage tables, tileFlags and goodsImages already exist,
 * because the reads write straight into them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NetworkClient extends GameScreen {

	public byte flags2;
	public FloatingText cursorAnim;
	public FloatingText gaugeBar;
	public FloatingText footerRight;
	public FloatingText messageWindow;
	public FloatingText optionWindow;
	/**
	 * Holds 24 card images, but saveGame only ever picks one of the first ten for the save screen.
	 */
	public ImageFrame[] cardSprites = new ImageFrame[24];
	public GameSprite goodsImages;
	public ImageFrame animEffect;
	public GameSprite cameraSprite;
	public GameSprite formBack;
	public GameSprite arrowFrame;
	public GameSprite effudAnim;
	public GameSprite attackEffect;
	public GameSprite arrowAnim;
	public GameSprite[] bossAnims;
	public GameSprite[][] buttonGrid;
	public Player currentUnit;
	public Player hoverUnit = null;
	public Player hoverNode;
	public int nodeFlag;
	public Vector unitList = new Vector();
	public Vector buttons = new Vector();
	public Vector effectSprites = new Vector();
	public int cursorX;
	public int cursorY;
	public int viewWidth;
	public int viewHeight;
	public int offsetX;
	public int offsetY;
	public byte gameState;
	public byte mode;
	public byte mode2;
	public byte aiMode = -1;
	public byte difficulty = 1;
	public byte mode3;
	public short level = 1;
	public short playerStrength;
	public byte deathCount;
	/**
	 * Shared percentage from 0 to 100, used both by the gameState 3 loading bar and by the
	 * save-screen bar.
	 */
	public int progress;
	public boolean paused;
	public int pauseTimer;
	public boolean alertShown;
	public boolean fadeIn;
	public int fadeValue;
	public boolean busy;
	public int idleFrames;
	public boolean shaking;
	public boolean fastMode;
	public boolean redraw = true;
	public boolean aiEnabled = true;
	public Player extraUnitA;
	public Player extraUnitB;
	public byte cursorFrame;
	public boolean cursorDirty;
	/**
	 * Each row is a cell pair whose element 1 selects the tileFlags row and element 0 the column,
	 * so tileFlags is indexed [row][column].
	 */
	public byte[][] subMode_changeGrids;
	public byte[][] tileFlags;
	public int mapRows;
	public int cameraX;
	public int cameraY;
	public int actionIndex;
	public boolean flashActive;
	public int flashCounter;
	public int flashColor;
	public boolean hintOn;
	public int hintY;
	public int[] doneFlags = new int[3];
	public int currentLevel = 0;
	public Player[] nodeArray;
	public ImageFrame[] buttonImages;
	public static final byte[] nodeSpriteIndex;
	public static final byte[] mainRouteKeys;
	/**
	 * Flat (x, y) cell pairs, two bytes per route node; readSaveData points it at mainRouteKeys
	 * for route 0 and at defaultKeys for any other route.
	 */
	public static byte[] activeGoodsKeys;
	public static final byte[] defaultKeys;
	public static final byte[][] avatarRouteEntries;
	public byte subMode = 0;
	public byte totalPrice;
	/**
	 * One byte per route node; paint skips drawing any node, and any line into a node, whose entry
	 * is 0.
	 */
	public static final byte[] stageVisited;
	public byte flagC;
	public Player dragUnit;
	public Player dropUnit;
	public int flagA;
	public byte flagB;
	public static byte[] savedBytes;
	public byte savedSlot;
	public FloatingText returnWidget;
	public FloatingText loadWindow;
	public FloatingText selectedItemWindow;
	public FloatingText detailWindow;
	public String[] optionNames;
	public static byte[] itemTypeCodes;
	public static byte[] slotWayTypes;
	public static byte[] slotWayIdsCopy;
	public static byte[] slotRouteKinds;
	public static short[] slotTimes; // 说明：四个存档按钮上的存档时间
	public static short playMinutes;
	public static long lastTickMs;
	public static long pausedMs;
	public byte menuMode = 0;
	/**
	 * gameState as it was before saveGame switched to the save screen; updateSaveProgress restores
	 * it.
	 */
	public byte savedState;
	public byte[] itemCosts;
	public String[] itemNames;
	public byte autoSaveFlag = 0;

	/**
	 * Fields must be read in exactly the order they were written, since the stream has no tags.
	 * quick skips the cursor, status, tile flags, difficulty and two done flags, and it leaves the
	 * map and music alone. legacy skips the leading route byte and loadStage, discards the six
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
			loadStage(aiMode, true, false);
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
		byte flagBValue = stream.readByte();
		byte flagCValue = stream.readByte();
		byte flagAValue = stream.readByte();
		if (!legacy) {
			currentLevel = levelValue;
			autoSaveFlag = autoValue;
			flags2 = routeKind;
			flagB = flagBValue;
			flagC = flagCValue;
			flagA = flagAValue;
			totalPrice = stream.readByte();
		}
		subMode = stream.readByte();// 选择的分支路线
		// The goods key table is chosen from the route byte before any legacy remap, so legacy
		// data picks it by the stored id.
		if (subMode == 0) {
			GameEngine.log("检测分支路线，大地图上的坐标相应改变wayID=" + subMode);
			activeGoodsKeys = mainRouteKeys;
		} else {
			GameEngine.log("检测分支路线，大地图上的坐标相应改变wayID=" + subMode);
			activeGoodsKeys = defaultKeys;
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
			for (int bb = 0; bb < 18; bb++) {
				stream.readByte();
			}
		} else {
			for (int bb = 0; bb < stageVisited.length; bb++) {
				stageVisited[bb] = stream.readByte();
			}
		}
		if (!quick) {
			for (int i6 = 0; i6 < subMode_changeGrids.length; i6++)
				tileFlags[subMode_changeGrids[i6][1]][subMode_changeGrids[i6][0]] = stream.readByte();
			difficulty = stream.readByte();
			doneFlags[1] = stream.readInt();
			doneFlags[2] = stream.readInt();
		}
		int store = stream.readInt();
		if (!legacy)
			doneFlags[0] = store;
		Player.money = stream.readInt();
		Player.typeCode = stream.readByte();
		byte ivSize = stream.readByte();
		// Each pending entry is a two-byte pair appended to Player.pendingData; this method never
		// clears the vector first.
		for (byte b = 0; b < ivSize; b++) {
			byte[] iv = new byte[] { stream.readByte(), stream.readByte() };
			Player.pendingData.addElement(iv);
		}
		byte playerCount = stream.readByte();
		GameEngine.log("size==" + playerCount);
		// Each unit record is 23 single bytes, then a short of experience, then a count and that
		// many two-byte inventory pairs, in the order read below.
		for (byte b = 0; b < playerCount; b++) {
			byte unitId = stream.readByte();
			byte primaryType = stream.readByte();
			byte unitLevel = stream.readByte();
			byte spriteType = stream.readByte();
			byte element = stream.readByte();
			byte attackValue = stream.readByte();
			byte speedValue = stream.readByte();
			byte accuracyValue = stream.readByte();
			byte evasionValue = stream.readByte();
			byte maxHp = stream.readByte();
			byte lastHp = stream.readByte();
			byte critValue = stream.readByte();
			byte regenValue = stream.readByte();
			byte equippedItem = stream.readByte();
			byte secondaryItem = stream.readByte();
			byte statusFlags = stream.readByte();
			byte actionState = stream.readByte();
			byte primaryAttr = stream.readByte();
			byte secondaryAttr = stream.readByte();
			byte defenseValue = stream.readByte();
			byte attackBonus = stream.readByte();
			byte defenseBonus = stream.readByte();
			byte queueIndex = stream.readByte();
			short exp = stream.readShort();
			Player unit = Player.createPlayer2(primaryType, element, primaryAttr, secondaryAttr);
			unit.unitId = unitId;
			unit.level = unitLevel;
			unit.spriteType = spriteType;
			unit.attackValue = attackValue;
			unit.speedValue = speedValue;
			unit.accuracyValue = accuracyValue;
			unit.evasionValue = evasionValue;
			unit.maxHp = maxHp;
			unit.lastHp = lastHp;
			unit.critValue = critValue;
			unit.regenValue = regenValue;
			unit.equippedItem = equippedItem;
			unit.secondaryItem = secondaryItem;
			unit.statusFlags = statusFlags;
			unit.actionState = actionState;
			unit.defenseValue = defenseValue;
			unit.attackBonus = attackBonus;
			unit.defenseBonus = defenseBonus;
			unit.queueIndex = queueIndex;
			// Legacy saves keep no experience, and every unit gets queue index 1.
			if (!legacy) {
				unit.experience = exp;
			} else {
				unit.queueIndex = 1;
			}
			byte bufferLen = stream.readByte();
			for (int i = 0; i < bufferLen; i++) {
				byte[] iv = new byte[] { stream.readByte(), stream.readByte() };
				unit.inventory.addElement(iv);
			}
			unit.jobType = Player.getJobOfPlayer(unit.jobClass);
			// Monster badges need goodsImages loaded; job type 11 never gets one.
			if (unit.isMonster() && goodsImages.frames != null && unit.jobType != 11)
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
		// The trailing byte picks the main player with findModelByKind, so it relies on the unit
		// list just rebuilt.
		int sss = stream.readByte();
		Player.mainPlayer = findModelByKind(sss);
		stream.close();
		if (quick) {
			return;
		}
		// Only a full load rebuilds nodeArray, moves the view to the saved cursor and restarts the
		// stage music.
		nodeArray = getMustAlivePlayers();
		jumpToCell(cursorX, cursorY);
		GameEngine.playBackgroundMusic(currentMusicId(), 0);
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
			initSound(inGame);
			redraw = true;
			aiEnabled = true;
			Player.updateTeamAverages();
		} else {
			// Round images are unloaded before reading. Map images are reloaded only if the screen
			// was in gameState 4 or the stage id changed; otherwise the current images are reused.
			int wasGameState4 = gameState == 4 ? 1 : 0;
			byte aiModeBefore = aiMode;
			unloadRoundImages();
			readSaveData(data, false, false);
			if (wasGameState4 != 0 || aiModeBefore != aiMode)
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
			// When auto is false the data goes to record 1 and is also kept in savedBytes. When
			// auto is true it goes to record slot + 2, and the slot's cached label, stage, route,
			// time and route-kind entries are refreshed so the menu matches the file.
			if (!auto) {
				savedBytes = buildSaveData((auto));
				GameEngine.writeRecord("fe3-3", 1, savedBytes);
			} else {
				GameEngine.writeRecord("fe3-3", slot + 2, buildSaveData((auto)));
				optionNames[slot] = buildWayDescription(subMode, aiMode, playMinutes, true, flags2);
				itemTypeCodes[slot] = aiMode;
				slotWayTypes[slot] = subMode;
				slotWayIdsCopy[slot] = aiMode;
				slotTimes[slot] = playMinutes;
				slotRouteKinds[slot] = flags2;
				detailWindow.setText(null, optionNames[slot], viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
				detailWindow.layout();
				detailWindow.alignment = 4;
			}
			GameEngine.writeRecord("fe3-3", 0, buildGlobalSave());
			GameScreen.engine.setScreen(this);
			savedState = gameState;
			progress = 0;
			// Picks a random card from 0 to 9. If that one is empty, it takes the first loaded
			// card below index 10, and uses -1 when there is none, so drawSaveScreen falls back to
			// plain centred text.
			savedSlot = (byte) GameEngine.randomRange(0, 9);
			if (cardSprites != null) {
				if (cardSprites[savedSlot] == null) {
					savedSlot = -1;
					for (int i = 0; i < cardSprites.length; i++) {
						if (cardSprites[i] != null && i < 10) {
							savedSlot = (byte) i;
							break;
						}
					}
				}
			} else {
				savedSlot = -1;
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
	 * restores savedState and picks the screen, which is returnWidget if mode is 20.
	 */
	private void updateSaveProgress() {
		if (progress == 100) {
			gameState = savedState;
			if (mode == 20)
				GameScreen.engine.setScreen(returnWidget);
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
		if (savedSlot != -1 && cardSprites[savedSlot] != null) {
			cardSprites[savedSlot].drawAnchored(g, x, y, 36);
			g.drawString(text, x + cardSprites[savedSlot].width + 3, y, 36);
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
	 * Looks for the stage among the first ten entries of the route row stageIndex; a row outside
	 * avatarRouteEntries leaves k at -1 and gives no position prefix. Bit 16 of code takes
	 * precedence when showTime is set. Position 9 uses string 112 with no line break; any other
	 * position k uses string 121 with k + 1, so k = 2 shows 3.
	 */
	private String buildWayDescription(int stageIndex, int stage, short minutes, boolean showTime, int code) {
		String wayText = wayName(stage, stageIndex);
		int k = -1;
		if (stageIndex >= 0 && stageIndex < avatarRouteEntries.length) {
			for (int i = 0; i < 10; i++) {
				if (stage == stageOf(avatarRouteEntries[stageIndex][i])) {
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
	private static String formatDuration(long totalSeconds) {
		long minutes = totalSeconds / 60L;
		long seconds;
		if ((seconds = totalSeconds % 60L) < 10L) {
			return new StringBuffer().append(minutes).append(":0").append(seconds).toString();
		} else {
			return new StringBuffer().append(minutes).append(":").append(seconds).toString();
		}
	}

	/**
	 * Level 0 reads names from index 139 + wayId and other levels from 152 + wayId. Any wayId of
	 * 17 or more replaces the looked-up name with string 120.
	 */
	private static String wayName(int wayId, int level) {
		String wayName = null;
		if (level == 0) {
			wayName = getString(139 + wayId);
		} else {
			wayName = getString(152 + wayId);
		}
		GameEngine.log("wayid======" + level);
		GameEngine.log(wayName);
		if (wayId >= 17)
			wayName = getString(120);
		return wayName;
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
		selectedItemWindow.textColor = 2182279;
		selectedItemWindow.shadowColor = 2182279;
		selectedItemWindow.setOptions(options, viewWidth, -1);
		detailWindow = new FloatingText((byte) 10, 0, 15);
		if (type == 0) {
			detailWindow.setText(null, optionNames[0], viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
		} else {
			detailWindow.setText(null, this.itemNames[0], viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
		}
		detailWindow.shadowColor = 6061751;
		detailWindow.textColor = 1848415;
		detailWindow.maxLines = 1;
		detailWindow.lineHeight = 12;
		FloatingText root = new FloatingText((byte) 15, 15, 15);
		root.anchorY = screenHeight;
		FloatingText background = new FloatingText((byte) 10, 15, 15);
		background.setText(null, null, viewWidth, screenHeight);
		background.textColor = 2182279;
		background.shadowColor = 2182279;
		if (type == 0) {
			root.secondary = background;
		}
		int top = (screenHeight - selectedItemWindow.height - detailWindow.height) / 2;
		FloatingText titleWindow = new FloatingText((byte) 10, 0, 15);
		titleWindow.setText(null, title, viewWidth, -1);
		titleWindow.shadowColor = 2181250;
		titleWindow.textColor = 140117;
		titleWindow.shadow = false;
		if (type == 0)
			root.addChild(titleWindow, 0, 0, 0);
		int y = top + titleWindow.height / 2;
		root.addChild(selectedItemWindow, 0, y, 0);
		y += selectedItemWindow.height;
		root.addChild(detailWindow, 0, y, 20);
		root.visible = true;
		root.setMode((byte) 0, true);
		if (type == 1)
			root.setMode((byte) 1, false);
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
			if (GameScreen.engine.fireIconScreen != null) {
				imgWidth = GameScreen.engine.fireIconScreen.width;
				imgHeight = GameScreen.engine.fireIconScreen.height;
				int imgTop = (screenHeight - imgHeight >> 1) - 20;
				g.setColor(color);
				g.fillArc((centerX - (imgWidth >> 1)), imgTop, imgWidth, imgHeight, 0, 360);
				GameScreen.engine.fireIconScreen.drawAnchored(g, centerX, imgTop, 17);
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
		} else if (mode == 14 && idleFrames >= 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			clearScreen(g);
		} else if (mode == 10 && idleFrames >= 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			clearScreen(g);
		} else {
			g.setClip(0, 0, viewWidth, viewHeight);
			// When the map is smaller than the view, the view is blacked out first so old pixels
			// do not show around it.
			if (cameraX < viewWidth || cameraY < viewHeight) {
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
					int n = stageOf(avatarRouteEntries[subMode][i]);
					int startX = 24 * activeGoodsKeys[n << 1] + offsetX;
					int startY = 24 * activeGoodsKeys[(n << 1) + 1] + offsetY;
					int x1 = startX + 12;
					int y1 = startY + 12;
					if (stageVisited[n] == 0)
						continue;
					if (n < 17 && i > 0) {
						int preN = stageOf(avatarRouteEntries[subMode][i - 1]);
						int prex = 24 * activeGoodsKeys[preN << 1] + offsetX;
						int prey = 24 * activeGoodsKeys[(preN << 1) + 1] + offsetY;
						int fromX = prex + 12;
						int fromY = prey + 12;
						GameEngine.setColor(g, 16770700);
						g.drawLine(fromX, fromY, x1, y1);
					}
				}
				int n = activeGoodsKeys.length >> 1;
				for (int i = 0; i < n; i++) {
					int x0 = 24 * activeGoodsKeys[i << 1] + offsetX;
					int y0 = 24 * activeGoodsKeys[(i << 1) + 1] + offsetY;
					int x2 = x0 + 12;
					int y2 = y0 + 12;
					if (stageVisited[i] == 0)
						continue;
					// A node without a sprite index (-1) is drawn as two nested circles; otherwise
					// its button image sits just below the cell centre.
					if (nodeSpriteIndex[i] == -1) {
						GameEngine.setColor(g, 65535);
						g.fillArc(x2 - 3, y2 - 3, 6, 6, 0, 360);
						GameEngine.setColor(g, 39935);
						g.fillArc(x2 - 2, y2 - 2, 4, 4, 0, 360);
					} else {
						buttonImages[(nodeSpriteIndex[i])].drawAnchored(g, x2, y2 + 12, 33);
					}
				}
				dragUnit.drawByType(g, offsetX, offsetY);
				dropUnit.drawByType(g, offsetX, offsetY);
				if (redraw && animEffect != null) {
					animEffect.drawAnchored(g, cameraSprite.x + offsetX, cameraSprite.y + offsetY + 12, 3);
				}
			} else {
				int i = unitList.size();
				for (int j = 0; j < i; j++) {
					Player player = (Player) unitList.elementAt(j);
					// Units with status 1 are hidden. The current unit is drawn after the path so
					// it stays on top, and in mode 13 the two extra units are held back to be
					// drawn over the hint overlay.
					if (!(player).hasStatus((byte) 1))
					{
						if (mode == 13 && (player == extraUnitA || player == extraUnitB)) {
							continue;
						}
						if (player != currentUnit)
						{
							(player).drawByType(g, offsetX, offsetY);
						}
					}
				}
				drawPath(g);
				if (currentUnit != null && (mode != 13 || currentUnit != extraUnitA && currentUnit != extraUnitB)) {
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
				if (extraUnitB != null)
					extraUnitB.drawByType(g, offsetX, offsetY);
				if (extraUnitA != null)
					extraUnitA.drawByType(g, offsetX, offsetY);
				if (extraUnitB != null && actionIndex > 0) {
					drawNodeLabel(g, extraUnitB);
				}
			}
			int n = buttons.size();
			for (int i = 0; i < n; i++) {
				// Buttons use the full-screen clip so they can extend past the map view.
				g.setClip(0, 0, screenWidth, screenHeight);
				GameSprite button = (GameSprite) buttons.elementAt(i);
				(button).drawByType(g, offsetX, offsetY + (button.offsetY));
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (arrowFrame != null) {
				drawInfo(g, (arrowFrame.width));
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
	private void drawNodeLabel(Graphics gg, Player next) {
		int x = offsetX + next.pixelX;
		int y = offsetY + next.pixelY + next.pixelHeight - 5;
		int baseLen = GameEngine.getCharsWidthOfCount((byte) 0, 5) + 2;
		if ((next).tileY >= mapRows - 1)
			y = offsetY + next.pixelY - 22;
		if (next.team == 2)
			gg.setColor(7476757);
		else
			gg.setColor(3890583);
		gg.fillRect(x - 1, y, baseLen + 2, 22);
		next.drawInfoPanel(gg, x, y, 0, cursorFrame, baseLen, false, true, true);
	}
}
