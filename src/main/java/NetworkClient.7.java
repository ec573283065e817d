/*
 * Runs the battle map side of a turn-based tactics game. It marks movement and attack ranges on a
 * grid, lets the player or AI pick targets, resolves each attack with random hit and critical
 * rolls, and afterwards hands out gold, dropped items and experience. Control enters through
 * startAction, decPlayer and popLayerHandle2, which set mode and fill markMap. handleMove then
 * sends the action down one of three paths: an area attack, a fight resolved at once, or a pause.
 * calFight2 builds the two FightControl animations, and runStep advances them each tick until
 * finishFight settles the outcome. attackerUnit2 and defenderUnit hold the fighting pair from
 * handleMove until finishFight clears them, and the static actionLog collects one record per
 * attack.
 */
import java.util.Vector;

public final class NetworkClient extends GameScreen {
    public FloatingText bgLayer;
    public FloatingText rightPanel;
    public FloatingText menuPanel;
    public FloatingText dialogPanel;
    public FloatingText infoPanel;
    public FloatingText hintPanel;
    public FloatingText[] panels;
    public FloatingText confirmWindow2;
    public FloatingText dialogWindow;
    public FloatingText activeDialog;
    public GameImage cursorSprite;
    public GameImage[] cardSprites = new GameImage[24];
    public GameImage boardTile;
    public GameImage alphaSprite;
    public GameImage arrowImage;
    public GameSprite boardSprite;
    public GameSprite markerSprite;
    public GameSprite highlightSprite;
    public GameSprite attackEffect;
    public GameSprite fireEffect;
    public GameSprite fireAnim;
    public GameSprite leftPanel;
    public GameSprite rightSprite;
    public Player currentUnit;
    public Player activeUnit;
    public Player pendingUnit;
    public Player targetUnit;
    public int actionCount;
    public byte actionId;
    public Player attackerUnit;
    public int pendingTimer;
    public Vector damageLog = new Vector();
    public Vector actionQueue = new Vector();
    public int queueStep;
    public Vector buttons = new Vector();
    public Vector effects = new Vector();
    public Vector effectSprites = new Vector();
    public static Vector actionLog = new Vector();
    public static byte fightIndex;
    /**
     * Frame sequences for boardSprite. Row 0 is set when returning to the idle map, row 1 while
     * choosing a target, and row 2 while choosing a move.
     */
    public byte[][] dirTable = {{0, 1}, {2, 3}, {0, 1}, {2}};
    public int selectedIndex;
    public Player[] candidateUnits;
    public int offsetX;
    public int offsetY;
    public byte gameState;
    public byte mode;
    public byte modeReturn;
    public byte aiMode = -1;
    public byte currentSide;
    public byte selectedIndex2;
    public long clock;
    public long bossStartTime;
    public long bossDelay;
    public long waitStartTime;
    public long deathTime;
    public boolean paused;
    public int animTimer;
    public boolean introPending;
    public boolean shaking;
    public boolean redraw = true;
    public boolean moved;
    public boolean aiEnabled = true;
    public boolean fieldLocked;
    public static FightControl attackerFight;
    public static FightControl defenderFight;
    public boolean fightOver;
    public Player attackerUnit2;
    public Player defenderUnit;
    public Player extraUnitA;
    public Player extraUnitB;
    public int actionIndex;
    /**
     * Indexed by currentSide. A value of 1 makes decPlayer open the action menu for that side, and
     * 0 makes it hand the turn to the AI through aiState.
     */
    public byte[] flags = {1, 0, 0};
    /**
     * Range mask for the board. Every routine that marks it clears it first with fillGrid, so
     * marks left by the previous unit never carry over.
     */
    public byte[][] markMap;
    public byte aiState;
    public boolean autoFight = false;
    public boolean earthquake;
    public boolean magicFlag;
    public boolean earthquakeFlag;
    public int blinkFrame;
    public boolean flashActive;
    public int flashCounter;
    public int scrollMinStep = 1;
    public int scrollMaxStep = 12;
    public byte subMode = 0;
    public byte worldRound;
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
        Player.stepSize2 = Player.moveSpeedDefault;
        menuPanel.setOption((byte) 0, true);
        menuPanel.setOption((byte) 1, false);
        engine.setScreen(menuPanel);
        redraw = true;
        aiEnabled = true;
        GameEngine.playSound(getLevelType(), 0);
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
        boardSprite.setFrameSequence(dirTable[2]);
    }

    /**
     * Called once a unit has finished moving. It drops the pending unit and the move marks, then
     * decides who acts next from flags[currentSide]: a menu of the unit's actions for a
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
        if (flags[currentSide] == 1) {
            scrollMinStep = 1;
            redraw = true;
            boardSprite.setFrameSequence(dirTable[0]);
            mode = 3;
            rightPanel = createMenuLabel(getUnitActions(player), menuItems, player, this);
            onShow();
        } else {
            if (flags[currentSide] == 0) {
                aiState = 4;
                mode = 0;
            }
        }
    }

    /**
     * Switches into a targeting mode and remembers the previous mode in modeReturn. Target types 2
     * and 3 gather candidates within minRange..maxRange through buildTargetList. Other types use
     * the unit's own findTargetsInRange from its current tile.
     */
    private void popLayerHandle2(byte targetType, int minRange, int maxRange, byte newMode) {
        fillGrid(markMap, 0);
        modeReturn = this.mode;
        this.mode = newMode;
        moved = true;
        if (targetType == 2 || targetType == 3) {
            candidateUnits = buildTargetList(currentUnit, minRange, maxRange, targetType, Player.attackDirection(-1, null, null));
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
        boardSprite.setFrameSequence(dirTable[1]);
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
     * attackerUnit2 and defenderUnit for finishFight, except in the first branch.
     */
    private void handleMove(Player attacker, Player target, boolean skipFight) {
        // A target in actionState 4 gets only an effect centred on its tile, and the action ends
        // at once. For example, with an effect 40 pixels wide, x = pixelX + 12 - 20 = pixelX - 8.
        if (target.actionState == 4) {
            attackerUnit = target;
            spawnEffect(attackEffect, attackerUnit.pixelX + 12 - (attackEffect.width >> 1), attackerUnit.pixelY + 12 - (attackEffect.height >> 1), 0, 0, 1, 100);
            pendingTimer = 4;
            currentUnit.selectPlayer();
            mode = 0;
            onShow();
            clearTargets();
            boardSprite.setFrameSequence(dirTable[0]);
            // For side 0, deathTime is recorded and aiState set to 6 before returning. Any other
            // side simply returns.
            if (currentSide == 0) {
                deathTime = clock;
                aiState = 6;
                return;
            }
            return;
        }
        // Weapons for which isBlockedTerrain is true hit an area around the target, with radius 0
        // up to getTerrainCost, instead of the target alone.
        if (Player.isBlockedTerrain(attacker.equippedItem)) {
            candidateUnits = buildTargetList(target, 0, Player.getTerrainCost(attacker.equippedItem), (byte) 2, Player.attackDirection(attacker.equippedItem, attacker, target));
            doEarthQuakeMagic2(currentUnit, false);
            attackerUnit2 = attacker;
            defenderUnit = target;
            return;
        }
        // With sound flag 0 off and no skipFight, the rounds are resolved straight away in mode
        // 13. Otherwise the screen pauses, animTimer is reset and the sound stops.
        if (!GameEngine.soundFlags[0] && !skipFight) {
            mode = 13;
            onShow();
            actionIndex = 0;
            runFightRounds(attacker, target);
            activeUnit = null;
            boardSprite.setFrameSequence(dirTable[0]);
        } else {
            paused = true;
            animTimer = 0;
            GameEngine.stopSound();
        }
        attackerUnit2 = attacker;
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
     * along one of three paths: autoFight (a duel between playerA and playerB), earthquake (an
     * area attack), or a normal fight. Finally the map returns to mode 0 and all fight references
     * are cleared.
     */
    private void finishFight() {
        finishUnitActions(attackerUnit2);
        finishUnitActions(defenderUnit);
        clearTargets();
        if (autoFight) {
            int ok;
            // playerA wins the duel while lastHp is above 0. The bonus gold is added with a cap of
            // 999999; for example, 999000 plus 2000 stays at 999999.
            if ((ok = Player.playerA.lastHp <= 0 ? 0 : 1) != 0) {
                Player.money += Player.bonusGold;
                if (Player.money >= 999999) {
                    Player.money = 999999;
                }
                addDialog(getString(87), String.valueOf(Player.bonusGold), Player.playerA, null, 0xFFFF00, -1);
                if (Player.playerB.secondaryItem != 0) {
                    byte[] entry;
                    (entry = new byte[2])[0] = Player.playerB.secondaryItem;
                    entry[1] = (byte) Player.getItemAttribute((byte) 6, entry[0]);
                    if (gainGoods(Player.playerA, entry)) {
                        autoSaveFlag++;
                    }
                }
                applyExpGain(Player.playerA, Player.playerB, true, true, false);
            } else {
                // A lost duel leaves playerA at 1 hp instead of dead.
                Player.playerA.lastHp = 1;
                addDialog(null, getString(88), Player.playerA, null, 0xFFFF00, -1);
            }
            Player.resetCompete();
        } else if (earthquake) {
            if (attackerUnit2.team != 2) {
                applyExpGain(attackerUnit2, defenderUnit, magicFlag, true, false);
            }
        } else {
            if (attackerUnit2.lastHp <= 0) {
                targetUnit = attackerUnit2;
            }
            // The defender is checked last, so if both units died, targetUnit ends up as the
            // defender.
            if (defenderUnit.lastHp <= 0) {
                targetUnit = defenderUnit;
            }
            if (targetUnit != null) {
                setGridPosition(targetUnit.tileX, targetUnit.tileY);
                activeUnit = null;
                if (targetUnit.team == 2) {
                    Player talker;
                    // A dead team-2 unit drops its secondaryItem to the other fighter. A team-1
                    // fighter hands the drop to the leader when the fighter's job is not ranged
                    // and the leader lacks status 1; otherwise nobody receives it and
                    // secondaryItem is kept.
                    if ((talker = (targetUnit == attackerUnit2) ? defenderUnit : attackerUnit2).team == 1) {
                        if (Player.leader != null && !Player.isRangedJob(talker.jobCode) && !Player.leader.hasStatus((byte) 1)) {
                            talker = Player.leader;
                        } else {
                            talker = null;
                        }
                    }
                    if (talker != null && targetUnit.secondaryItem > 0) {
                        for (int i = 0; i < targetUnit.inventory.size(); i++) {
                            byte[] entry = (byte[]) targetUnit.inventory.elementAt(i);
                            if (targetUnit.secondaryItem == entry[0]) {
                                gainGoods(talker, entry);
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
            if (attackerUnit2.team == 2 && defenderUnit.team == 2) {
                gainExp = 0;
            }
            boolean enemyKilled = targetUnit != null && targetUnit.team == 2;
            if (gainExp != 0) {
                Player first = attackerUnit2;
                Player second = defenderUnit;
                // On side 2 the pair is swapped, so that first is the unit on the acting side's
                // opponent order as the experience rules expect.
                if (currentSide == 2) {
                    first = defenderUnit;
                    second = attackerUnit2;
                }
                if (Player.leader != null) {
                    // Experience earned by team-1 units, and by team-0 units with ids 10 to 19,
                    // goes to the leader instead of the unit. This whole step runs only while
                    // Player.leader is set.
                    if (first.team == 1 || (first.team == 0 && first.unitId >= 10 && first.unitId < 20)) {
                        if (!Player.isRangedJob(first.jobCode) && Player.leader != null && !Player.leader.hasStatus((byte) 1)) {
                            applyExpGain(Player.leader, second, enemyKilled, Player.showDebug, true);
                        }
                    } else {
                        applyExpGain(first, second, enemyKilled, Player.showDebug, false);
                    }
                }
            }
        }
        // An AI-driven side resumes at aiState 6 with the time of the fight's end recorded.
        if (flags[currentSide] == 0) {
            deathTime = clock;
            aiState = 6;
        }
        boardSprite.setFrameSequence(dirTable[0]);
        mode = 0;
        onShow();
        attackerUnit2.selectPlayer();
        defenderUnit = null;
        attackerUnit2 = null;
        extraUnitA = null;
        extraUnitB = null;
        earthquake = false;
        magicFlag = false;
        Player.showDebug = false;
    }

    /**
     * Adds experience to attacker. The gain comes from getMoveRange and is added to bonusValue,
     * which wraps at 100 and counts as one level-up. For example, 85 plus 30 gives 115: a
     * level-up, with bonusValue stored as 15. Units with a ranged job, and units at level 39, gain
     * nothing.
     */
    private void applyExpGain(Player attacker, Player defender, boolean killed, boolean hit, boolean byLeader) {
        if (Player.isRangedJob(attacker.jobCode)) {
            return;
        }
        if (attacker.level == 39) {
            return;
        }
        int levelUp = 0;
        int gained = attacker.getMoveRange(defender, killed, hit, byLeader);
        if (attacker.bonusValue + gained >= 100) {
            levelUp = 1;
        }
        // The label is built from the old value and the gain before bonusValue is overwritten
        // below.
        damageLog.addElement(createActorLabel(attacker.bonusValue, gained, attacker));
        attacker.bonusValue = (byte) ((attacker.bonusValue + gained) % 100);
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
                    Player.changeJobTo(attacker, (byte[]) attacker.inventory.elementAt(jobIndex));
                }
            }
        }
    }

    /**
     * Sets up the animated fight. The two FightControls are linked both ways: the defender gets
     * the attacker as its opponent in its constructor, and the attacker's opponent is set
     * afterwards, before either computes its hit distance. The defender's labels reflect whether
     * it can strike back. runFightRounds then fills actionLog with every result before gameState
     * 12 shows the animation, and runStep plays it back.
     */
    private void calFight2(Player attacker, Player defender) throws Exception {
        try {
            System.gc();
            introPending = true;
            animTimer = 0;
            fightOver = false;
            attackerUnit2 = attacker;
            defenderUnit = defender;
            boolean special = attackerUnit2.jobCode == 11 || defenderUnit.jobCode == 11;
            attackerFight = new FightControl(this, attacker, null, special);
            defenderFight = new FightControl(this, defender, attackerFight, special);
            attackerFight.opponent = defenderFight;
            attackerFight.initHitDistance();
            GameEngine.log("tttt");
            defenderFight.initHitDistance();
            GameEngine.log("qqqqqqq");
            attackerFight.labels = buildFightLabels(attacker, defender, true);
            GameEngine.log("cccccccccc");
            boolean canCounter = defender.canTarget(defender.equippedItem, attacker, attacker.tileX, attacker.tileY, autoFight);
            GameEngine.log("yyyyyyyyy");
            defenderFight.labels = buildFightLabels(defender, attacker, canCounter);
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
                showBossLine(getString(592), 81);
            }
        } else if (aiMode == 1) {
            if (talker.unitId == 81) {
                showBossLine(getString(608), 81);
            }
        }
        if (aiMode == 3 && subMode == 0) {
            if (talker.unitId == 9) {
                showBossLine(getString(650), 0);
            }
            if (talker.unitId == 2) {
                showBossLine(getString(650), 0);
            }
        }
        if (aiMode == 4 && subMode == 0) {
            if (talker.unitId == 6) {
                showBossLine(getString(678), 6);
            }
            if (talker.unitId == 1) {
                showBossLine(getString(679), 1);
            }
        }
        if (aiMode == 5 && subMode == 0) {
            if (talker.unitId == 82) {
                showBossLine(getString(708), 82);
            }
        }
        if (aiMode == 7 && subMode == 0) {
            if (talker.unitId == 82) {
                showBossLine(getString(754), 82);
            }
        }
        if (aiMode == 8 && subMode == 0) {
            if (talker.unitId == 80) {
                showBossLine(getString(778), 80);
            }
        }
        if (aiMode == 9 && subMode == 0) {
            if (talker.unitId == 80) {
                showBossLine(getString(807), 80);
            }
            if (talker.unitId == 90) {
                showBossLine(getString(809), 90);
            }
        }
        if (aiMode == 4 && subMode == 1) {
            if (talker.unitId == 7) {
                showBossLine(getString(864), 7);
            }
            if (talker.unitId == 4) {
                showBossLine(getString(865), 4);
            }
        }
        if (aiMode == 5 && subMode == 1) {
            if (talker.unitId == 83) {
                showBossLine(getString(893), 83);
            }
        }
        if (aiMode == 8 && subMode == 1) {
            if (talker.unitId == 82) {
                showBossLine(getString(960), 82);
            }
            if (talker.unitId == 80) {
                showBossLine(getString(956), 80);
            }
        }
        if (aiMode == 9 && subMode == 1) {
            if (talker.unitId == 90) {
                showBossLine(getString(982), 90);
            }
            if (talker.unitId == 80) {
                showBossLine(getString(980), 80);
            }
        }
        talker.addStatus((byte) 3);
    }

    /**
     * Resolves a whole exchange and stops the moment either unit's lastHp drops to 0 or below. A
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
                if (b.lastHp <= 0) {
                    return;
                }
            }
            if (counterAttack) {
                for (int k = 0; k < attacks2; k++) {
                    attackWithUnit(b, a, true);
                    if (a.lastHp <= 0) {
                        return;
                    }
                }
            }
            if (Player.isMuchStronger(a, b)) {
                for (int k = 0; k < attacks1; k++) {
                    attackWithUnit(a, b, false);
                    if (b.lastHp <= 0) {
                        return;
                    }
                }
            } else if (counterAttack && Player.isMuchStronger(b, a)) {
                for (int k = 0; k < attacks2; k++) {
                    attackWithUnit(b, a, true);
                    if (a.lastHp <= 0) {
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
            int critRate = Player.calcCritRate(attacker, attacker.equippedItem, defender);
            if (attacker.team == 2 && critRate <= 10) {
                critRate = 0;
            }
            crit = GameEngine.randomBelow(100) < critRate;
        }
        int dmg = 0;
        int healed = 0;
        if (hit != 0) {
            if (attacker.team != 2) {
                Player.showDebug = true;
            }
            // Damage is first capped at the defender's remaining hp. The item overrides that
            // follow run in order, so a later one replaces an earlier one, including the zero set
            // for goods 78.
            if ((dmg = Player.calcAttack(attacker, attacker.equippedItem, defender, crit)) > defender.lastHp) {
                dmg = defender.lastHp;
            }
            if (Player.hasGoods(defender, (byte) 78)) {
                dmg = 0;
            }
            // Item 56 leaves a non-monster at 1 hp: at 30 hp it deals 29, and at 1 hp it deals 0.
            // Item 39 halves the current hp with a minimum of 1: 31 becomes 15, and 1 becomes 1.
            if (attacker.equippedItem == 56 && !defender.isMonster() && (dmg = defender.lastHp - 1) <= 0) {
                dmg = 0;
            }
            if (attacker.equippedItem == 39 && !defender.isMonster()) {
                if ((dmg = defender.lastHp >> 1) <= 0) {
                    dmg = 1;
                }
            }
            if (attacker.equippedItem == 61 && !defender.isMonster()) {
                dmg = defender.lastHp;
            }
            // Monsters take at most 20 damage per hit, whatever the item rules above gave.
            if (defender.isMonster() && dmg > 20) {
                dmg = 20;
            }
            // in this stage the boss only takes damage once the four guard units are down
            if (subMode == 0 && aiMode == 9 && defender.isMonster()) {
                // findUnit is read without a null check, so all four of these ids must be present
                // in this stage.
                Player unitA = findUnit((byte) 44);
                Player unitB = findUnit((byte) 48);
                Player unitC = findUnit((byte) 40);
                Player unitD = findUnit((byte) 36);
                if (unitA.lastHp <= 0 && unitA.hasStatus((byte) 1) && unitB.lastHp <= 0 && unitB.hasStatus((byte) 1) && unitC.lastHp <= 0 && unitC.hasStatus((byte) 1) && unitD.lastHp <= 0 && unitD.hasStatus((byte) 1)) {
                    defender.lastHp -= dmg;
                } else {
                    dmg = 0;
                }
            } else {
                defender.lastHp -= dmg;
            }
            // Items 6, 61, 57 and 101 heal the attacker by the damage dealt, up to maxHp. For
            // example, at 45 of 50 hp with 12 damage, the attacker heals 5.
            if (attacker.equippedItem == 6 || attacker.equippedItem == 61 || attacker.equippedItem == 57 || attacker.equippedItem == 101) {
                healed = dmg;
                if (attacker.lastHp + healed > attacker.maxHp) {
                    healed = attacker.maxHp - attacker.lastHp;
                }
                attacker.lastHp += healed;
            }
            // Items 8 and 36 have a 15% chance to break the defender's weapon, except against ids
            // 80 to 104. Both the equipped item and the first inventory entry must be at or below
            // the class cap (1 for item 8, 8 for item 36), and the first entry must not be 33, 34
            // or 35. The count becomes -10, so finishUnitActions later removes ids below 70.
            if ((attacker.equippedItem == 8 || attacker.equippedItem == 36) && (defender.unitId < 80 || defender.unitId >= 105)) {
                int cap = attacker.equippedItem == 8 ? 1 : 8;
                byte[] data;
                if (Player.getAttackClass(defender.equippedItem) <= cap && GameEngine.randomBelow(100) < 15 && defender.inventory.size() > 0
                        && Player.getAttackClass((data = (byte[]) defender.inventory.elementAt(0))[0]) <= cap && data[0] != 33 && data[0] != 34 && data[0] != 35) {
                    data[1] = -10;
                    defender.equippedItem = 0;
                }
            }
            // During an area attack, endAction runs once after all targets rather than after every
            // strike.
            if (!earthquake) {
                attacker.endAction(0, attacker.team == 2);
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
            data[3] = (byte) (defender.lastHp + dmg);
            data[4] = (byte) (defender.lastHp);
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
    private void doEarthQuakeMagic2(Player attacker, boolean withShake) {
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
            attackerUnit2 = attacker;
            defenderUnit = candidateUnits[0];
            int length = candidateUnits.length;
            for (int i = 0; i < length; i++) {
                attackWithUnit(attacker, candidateUnits[i], false);
                if (!withShake) {
                    candidateUnits[i].stun(8);
                    if (attacker.equippedItem == 58 || attacker.equippedItem == 16) {
                        spawnEffect(fireAnim, candidateUnits[i].pixelX + 12 - (fireAnim.width >> 1), candidateUnits[i].pixelY + 24 - fireAnim.height, 0, 0, 2, 100);
                    } else if (attacker.equippedItem == 60 || attacker.equippedItem == 37) {
                        spawnEffect(fireEffect, candidateUnits[i].pixelX + 12 - (fireEffect.width >> 1), candidateUnits[i].pixelY + 24 - fireEffect.height, 0, 0, 2, 100);
                    } else if (attacker.equippedItem == 59 || attacker.equippedItem == 14) {
                        GameSprite effect;
                        (effect = spawnEffect(leftPanel, candidateUnits[i].pixelX + 12 - (leftPanel.width >> 1), candidateUnits[i].pixelY + 24 - leftPanel.height, 0, 0, 2, 100)).shakeTime = 8;
                    } else if (attacker.equippedItem == 62) {
                        GameSprite effect;
                        (effect = GameSprite.createEffect(null, 3, 0, 0, 0, 500, (byte) 6)).flipped = true;
                        effect.setPosition(offsetX + candidateUnits[i].pixelX + 12, offsetY + candidateUnits[i].pixelY + 24);
                        effects.addElement(effect);
                    } else {
                        spawnEffect(highlightSprite, candidateUnits[i].pixelX + 12 - (highlightSprite.width >> 1), candidateUnits[i].pixelY + 24 - highlightSprite.height, 0, 0, 1, 150);
                    }
                }
            }
            attacker.endAction(0, attacker.team == 2);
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
    private void runStep() throws Exception {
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
                FightControl.startNextFight2();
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
                    // attackerUnit2 and defenderUnit, which it clears itself.
                    if (clock - waitStartTime >= 300L) {
                        effectSprites.removeAllElements();
                        FightControl.clearFights();
                        defenderFight = null;
                        attackerFight = null;
                        System.gc();
                        buttons = new Vector();
                        GameImage.imageCache.clear();
                        finishFight();
                        gameState = 11;
                        onShow();
                        GameEngine.stopSound();
                        GameEngine.playSound(getLevelType(), 0);
                        engine.clearKeys();
                    }
                } else {
                    if (FightControl.battleOver) {
                        // fightIndex counts finished battles. When startNextFight2 reports that
                        // nothing is left, the end wait begins.
                        fightIndex += 1;
                        boolean fightDone;
                        if (!(fightDone = FightControl.startNextFight2())) {
                            fightOver = true;
                            waitStartTime = clock;
                        }
                    }
                }
            }
        }
    }

}
