/*
 * Plans the moves of computer-controlled units in a turn-based grid battle and rotates turns
 * between sides. When a side's turn starts, advanceTurn resets per-unit turn state and, for an AI
 * side, sortUnitsByPriority builds the order in which its units act. For each unit, VectorEnemy3
 * picks a goal tile from a threat ranking and fills goalGrid from it. It then scans every
 * reachable cell with each usable item and keeps the best cell and target, as scored by
 * moveStrategyValue2. moveStrategyValue2 reads the goalX, goalY and goalGrid fields that
 * VectorEnemy3 has just set, so it is only meaningful after that setup.
 */
import java.util.Vector;

public final class NetworkClient extends GameScreen {

    public FloatingText dialogPanel;
    public FloatingText rightPanel;
    public FloatingText menuPanel;
    public FloatingText goodsWindow;
    public FloatingText activeDialog;
    public FloatingText floatingDialog;
    public FloatingText scrollableTextWidget;

    public GameImage alphaSprite;
    public GameImage animEffect;
    public GameImage arrowImage;
    public GameImage panelImage;

    public GameSprite cursorSprite;
    public GameSprite selectSprite;
    public GameSprite attackEffect;
    public GameSprite earthquakeEffect;
    public GameSprite cameraSprite;

    public GameImage[] fonts = new GameImage[2];

    public Player currentUnit;
    public Player hoverUnit = null;
    public Player activeUnit;
    public Player selectedUnit;
    /**
     * Action chosen for a summon or support move: actionId is the item id and actionParam is the
     * second byte of that inventory entry.
     */
    public byte actionFlag;
    public byte actionId;
    public byte actionParam;
    public Player attackTarget;
    public Player supportTarget;
    public Vector unitList = new Vector<>();
    public Vector unitOrderVector;
    public int cursorX;
    public int cursorY;
    public Player[] candidateUnits;
    public byte aiMode = -1;
    // alliance group of each side; sides with the same value are allies
    public byte[] allianceGroups = {0, 0, 1};
    public byte currentSide;
    public byte maxPlayers = 3;
    public byte roundNumber = 1;
    public byte turnPhase;
    public short turnCounter = 1;
    public boolean redraw = true;
    public boolean fieldLocked;
    // control type of each side: 0 = AI, 1 = player, 2 = skipped
    public byte[] flags = {1, 0, 0};
    /**
     * Cleared and refilled by the acting unit's markMoveArea before each plan; indexed [y][x], and
     * cells above zero are the cells the planner may move to.
     */
    public byte[][] markArray;
    public byte aiState;
    public int attackIndex;
    public int moveTargetX;
    public int moveTargetY;
    public Player[] enemyUnits;
    public Player[] enemyUnitsB;
    public Player blockingUnit;
    // per candidate: x, y, threat, distance, own value
    public int[][] tmpArr;
    public int bestScore;
    /**
     * Indexed [y][x] and filled by Player.fillReach outward from (goalX, goalY) with a starting
     * value of 10; cells above zero earn the goal bonuses in moveStrategyValue2.
     */
    public byte[][] goalGrid;
    /**
     * goalX stays -1 when no goal was chosen, which turns off the goal-progress terms in
     * moveStrategyValue2.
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
    private void VectorEnemy3(Player Unit) {
        Util.log("strategyAI() !!!!!!!!!!! id: " + Unit.unitId);
        currentUnit = Unit;
        redraw = true;
        // The grid is cleared first so that reachable cells left over from the previous unit's
        // plan are not scanned again.
        fillGrid(markArray, 0);
        currentUnit.markMoveArea(markArray);
        fieldLocked = false;
        buildUnitGrid();
        enemyUnits = getModelsByType(-1, -1, currentSide);
        // The second list holds side 0 when side 2 is acting, and side 2 otherwise.
        enemyUnitsB = getModelsByType(-1, -1, (byte) (currentSide == 2 ? 0 : 2));
        int i = 0;
        // Rows follow the index order of both lists, so row i maps back to enemyUnits[i], or to
        // enemyUnitsB[i - enemyUnits.length].
        tmpArr = new int[enemyUnitsB.length + enemyUnits.length][5];
        bestScore = 0;
        int nearestEnemy = 10000;
        int nearestAlly = 10000;
        // Despite its name, this ends up as the smallest distance among all rows that have a
        // positive threat.
        int defenseLockFlag = 10000;
        goalX = -1;
        goalY = -1;

        for (int k = 0; k < enemyUnits.length + enemyUnitsB.length; ++k) {
            Player tmpPlayer = null;
            if (k >= enemyUnits.length) {
                // Units from the second list are only ranked when the planner has an equipped
                // item, and they start with twice their own call-up score; otherwise tmpPlayer
                // stays null and the row gets the sentinel.
                if (Unit.equippedItem != 0 && (tmpPlayer = enemyUnitsB[k - enemyUnits.length]) != null) {
                    tmpArr[i][2] += Player.getCallUpScore(tmpPlayer, tmpPlayer.tileX, tmpPlayer.tileY, null) * 2;
                }
            } else {
                tmpPlayer = enemyUnits[k];
            }

            if (tmpPlayer != null) {
                tmpArr[i][0] = tmpPlayer.tileX;
                tmpArr[i][1] = tmpPlayer.tileY;
                // For units allied with the acting side, the threat is the sum of the call-up
                // scores of the units 1 to 3 cells away that are not in actionState 4.
                if (allianceGroups[tmpPlayer.team] == allianceGroups[currentSide]) {
                    Player[] unitsInRange = getModelsInRange(tmpPlayer, 1, 3, (byte) 0,
                            Player.attackDirection(-1, null, null));
                    for (int l = 0; l < unitsInRange.length; ++l) {
                        if (unitsInRange[l].actionState != 4) {
                            tmpArr[i][2] += Player.getCallUpScore(unitsInRange[l], unitsInRange[l].tileX,
                                    unitsInRange[l].tileY, tmpPlayer);
                        }
                    }
                }

                // Only rows with a positive threat get a distance and an own value; the rest are
                // marked -6666 so the selection below can skip them.
                if (tmpArr[i][2] > 0) {
                    tmpArr[i][4] += Player.getCallUpScore(tmpPlayer, tmpPlayer.tileX, tmpPlayer.tileY, null);
                    tmpArr[i][4] += tmpPlayer.attackCount;
                    if (tmpArr[i][2] > bestScore) {
                        bestScore = tmpArr[i][2];
                    }
                    tmpArr[i][3] = Math.abs(tmpPlayer.tileX - Unit.tileX) + Math.abs(tmpPlayer.tileY - Unit.tileY);
                    // The distance is clamped to 1 because it is the divisor in the weighting
                    // below.
                    if (tmpArr[i][3] < 1) {
                        tmpArr[i][3] = 1;
                    }

                    if (tmpArr[i][3] < defenseLockFlag) {
                        defenseLockFlag = tmpArr[i][3];
                    }

                    if (allianceGroups[tmpPlayer.team] == allianceGroups[Unit.team]) {
                        if (tmpArr[i][3] < nearestAlly) {
                            nearestAlly = tmpArr[i][3];
                        }
                    } else if (tmpArr[i][3] < nearestEnemy) {
                        nearestEnemy = tmpArr[i][3];
                    }
                } else {
                    tmpArr[i][2] = -6666;
                }
            } else {
                tmpArr[i][2] = -6666;
            }

            ++i;
        }

        // Follow mode: a team-1 unit whose role is not special follows the main player's tile when
        // bit 1 of typeCode is set and the main player lacks status 1.
        if (Unit.team == 1 && Player.mainPlayer != null && !Player.isSpecialRole(Unit.roleType)
                && !Player.mainPlayer.hasStatus((byte) 1) && (Player.typeCode & 1) != 0) {
            Util.log("NPC follow！！！！");
            goalX = Player.mainPlayer.tileX;
            goalY = Player.mainPlayer.tileY;
            fillGrid(goalGrid, 0);
            Player.fillReach(goalGrid, goalX, goalY, 10, -1, Unit.roleType, currentSide, false, Unit.jobClass);
        } else {
            int rand = -1;
            int temp2 = -6666;
            int skip = 10000;

            for (int temp = 0; temp < i; ++temp) {
                // Without an equipped item, sentinel rows are still considered; with one, they are
                // skipped.
                if (tmpArr[temp][2] > -6666 || Unit.equippedItem == 0) {
                    if (tmpArr[temp][2] > 0) {
                        if (Unit.equippedItem == 0) {
                            // Example with threat 60, distance 3 and smallest distance 1: without
                            // an item 60*(3-1)/3 = 40, with an item 60*1/3 = 20, so the nearest
                            // row drops to 0 in the first case and keeps its full score in the
                            // second.
                            tmpArr[temp][2] = tmpArr[temp][2] * (tmpArr[temp][3] - defenseLockFlag)
                                    / tmpArr[temp][3];
                        } else {
                            tmpArr[temp][2] = tmpArr[temp][2] * defenseLockFlag / tmpArr[temp][3];
                        }
                    }

                    tmpArr[temp][2] -= tmpArr[temp][4];
                    // With an item the highest adjusted score wins; without one the lowest wins.
                    if (Unit.equippedItem != 0) {
                        if (tmpArr[temp][2] > temp2) {
                            temp2 = tmpArr[temp][2];
                            rand = temp;
                        }
                    } else if (tmpArr[temp][2] < skip) {
                        skip = tmpArr[temp][2];
                        rand = temp;
                    }
                }
            }

            if (rand != -1) {
                // Adding the planner's own score to the chosen unit's attackCount raises that
                // row's own value (column 4) for units planned later in the same turn, which
                // spreads them across goals; advanceTurn resets attackCount to 0.
                int temp = Player.getCallUpScore(Unit, Unit.tileX, Unit.tileY, null);
                if (rand < enemyUnits.length) {
                    enemyUnits[rand].attackCount += temp;
                } else {
                    enemyUnitsB[rand - enemyUnits.length].attackCount += temp;
                }

                goalX = tmpArr[rand][0];
                goalY = tmpArr[rand][1];
                fillGrid(goalGrid, 0);
                Player.fillReach(goalGrid, goalX, goalY, 10, -1, Unit.roleType, currentSide, false, Unit.jobClass);
            }
        }

        // A start of -10000 lets any scored cell win, so at least the plain move value below
        // always replaces the default position.
        int bestValue = -10000;
        int considerWeaponId = 0;
        int chosenWeapon = -1;
        moveTargetX = Unit.tileX;
        moveTargetY = Unit.tileY;
        Util.log("222222222222222222222222222");
        // Only the first two inventory entries are tried, in order; a usable shield item stops the
        // search early.
        while (considerWeaponId < Unit.inventory.size() && considerWeaponId < 2) {
            byte[] items4 = (byte[]) Unit.inventory.elementAt(considerWeaponId);
            int weaponIndex = considerWeaponId;
            ++considerWeaponId;
            byte w = items4[0];
            // An unusable item is replaced by id 0 rather than skipped, so the cell scan still
            // runs and scores plain moves and attacks with item 0.
            if (Player.getAttackClass(w) == 32) {
                if ((Unit.skillMask & 32) == 0) {
                    w = 0;
                }
            } else if (!Unit.hasSkill(Player.getAttackClass(w))) {
                w = 0;
            } else if (Player.isShieldItem(w) && !Player.isThirdTurn()) {
                w = 0;
            } else if (w == 61 && !Player.isThirdTurn()) {
                w = 0;
                Util.log("considerWeaponId====死神======" + w);
            } else if (Player.isBlockedTerrain(w) && !Player.isEvenTurnAllowed(w)) {
                w = 0;
            }

            if (!Player.isShieldItem(w)) {
                for (int row = 0; row < markArray.length; ++row) {
                    int rowLength = markArray[row].length;
                    for (int col = 0; col < rowLength; ++col) {
                        Player other;
                        // A cell qualifies when it is reachable and either empty or the unit's own
                        // tile; with bit 4 of queueIndex set, only the own tile qualifies, which
                        // keeps the unit in place.
                        if (markArray[row][col] > 0 && ((other = getModel2(col, row)) == null || other == Unit)
                                && ((Unit.queueIndex & 4) == 0 || other == Unit)) {
                            // In defend mode (bit 4 of typeCode) the attack scoring is skipped, so
                            // only summon, support and plain-move values compete.
                            if (Unit.team == 1 && Player.mainPlayer != null && !Player.isSpecialRole(Unit.roleType)
                                    && !Player.mainPlayer.hasStatus((byte) 1) && (Player.typeCode & 4) != 0) {
                                Util.log("NPC Def！！！！");
                            } else if (Player.getAttackClass(w) != 32 && !Player.isShieldItem(w)) {
                                Player[] targets = Unit.collectTargets(col, row, Player.addGoods((byte) 3, w),
                                        Player.addGoods((byte) 4, w), (byte) 0);
                                for (int t = 0; t < targets.length; ++t) {
                                    int value;
                                    if ((value = moveStrategyValue2(Unit, w, col, row, targets[t], null, null))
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

                            if (Player.getAttackClass(w) == 32) {
                                Player summoned;
                                // A summon is only scored from the unit's current tile, and only
                                // when newCallUpPlayer returns a unit.
                                if (Player.isSpecialItem(w) && col == Unit.tileX && row == Unit.tileY
                                        && (summoned = Player.newCallUpPlayer(Unit, false)) != null) {
                                    attackTarget = null;
                                    int value;
                                    if ((value = moveStrategyValue2(Unit, w, col, row, null, null, summoned))
                                            > bestValue) {
                                        supportTarget = summoned;
                                        actionId = w;
                                        actionParam = items4[1];
                                        bestValue = value;
                                        moveTargetX = col;
                                        moveTargetY = row;
                                    }
                                }
                                // Item 63 looks for support targets around the cell with mode 2,
                                // while item 64 considers every unit in enemyUnits.
                                if (w == 63) {
                                    candidateUnits = Unit.collectTargets(col, row,
                                            Player.addGoods((byte) 3, w), Player.addGoods((byte) 4, w),
                                            (byte) 2);
                                } else if (w == 64) {
                                    candidateUnits = enemyUnits;
                                } else {
                                    candidateUnits = null;
                                }

                                if (candidateUnits != null) {
                                    for (int t = 0; t < candidateUnits.length; ++t) {
                                        int value;
                                        // The unit never supports itself, and for items up to 64
                                        // the target must be missing HP.
                                        if (candidateUnits[t] != Unit && (w > 64
                                                || candidateUnits[t].lastHp != candidateUnits[t].maxHp)
                                                && (value = moveStrategyValue2(Unit, w, col, row, null,
                                                candidateUnits[t], null)) > bestValue) {
                                            attackTarget = null;
                                            supportTarget = candidateUnits[t];
                                            actionId = w;
                                            actionParam = items4[1];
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
                            if ((value = moveStrategyValue2(Unit, w, col, row, null, null, null)) > bestValue) {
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
            moveTargetX = Unit.tileX;
            moveTargetY = Unit.tileY;
            break;
        }

        // Units with bit 2 of queueIndex (see markSpecialUnits) stay on their tile when no target
        // was found.
        if ((Unit.queueIndex & 2) != 0 && attackTarget == null && supportTarget == null) {
            moveTargetX = Unit.tileX;
            moveTargetY = Unit.tileY;
        }

        if (chosenWeapon != -1) {
            Unit.equipGoods((byte[]) Unit.inventory.elementAt(chosenWeapon));
        }

        blockingUnit = null;
        Player packPlayer;
        // If another unit occupies the chosen cell, it is recorded as blockingUnit and the plan
        // ends with aiState 0 and no active unit.
        if ((packPlayer = getModel2(moveTargetX, moveTargetY)) != null && packPlayer != Unit) {
            Util.log("preActionAI！！！！！！！！！！！！！！！！！！！！！！");
            blockingUnit = packPlayer;
            aiState = 0;
            return;
        }

        int updateUI = Math.abs(Unit.tileX - cursorX);
        int autoTransition = Math.abs(Unit.tileY - cursorY);
        // The view is moved with setGridPosition only when the unit is within 8 cells of the
        // cursor on both axes; otherwise jumpToCell is used.
        if (updateUI < 8 && autoTransition < 8) {
            setGridPosition(Unit.tileX, Unit.tileY);
        } else {
            jumpToCell(Unit.tileX, Unit.tileY);
        }

        activeUnit = Unit;
        aiState = 3;
    }

    /**
     * Returns a score that adds goal progress, target-specific bonuses and terrain terms; goal
     * progress is counted twice, once in eval and once at half weight in eval2.
     */
    private int moveStrategyValue2(Player sourceUnit, int skillItemId, int moveToX, int moveToY,
            Player candidatePlayer,
            Player candidateBuilding, Player summonGenerator) {
        int eval = 0;
        if (goalX != -1) {
            if (goalGrid[moveToY][moveToX] > 0) {
                // Example: a goalGrid value of 7 adds 100 + 70 = 170.
                eval += 100 + 100 * goalGrid[moveToY][moveToX] / 10;
            } else {
                int tempA = Math.abs(goalX - sourceUnit.tileX) + Math.abs(goalY - sourceUnit.tileY);
                int tempB = Math.abs(goalX - moveToX) + Math.abs(goalY - moveToY);
                if (sourceUnit.regenValue > 0) {
                    // Example: the unit is 10 cells from the goal, the cell 6 cells away, and
                    // regenValue is 4, so 100*(10-6)/4 = 100; a cell farther from the goal than
                    // the unit gives a negative value.
                    eval += 100 * (tempA - tempB) / sourceUnit.regenValue;
                }

                if (costs[terrainAt(moveToX, moveToY)] <= 1) {
                    eval += 20;
                }
            }
        }

        if (candidatePlayer != null) {
            // For a target in actionState 4, only a side-2 planner gains (its power score + 15);
            // every other side loses 250.
            if (candidatePlayer.actionState == 4) {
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
                    int tmpA = 300 * (10 - (Math.abs(sourceUnit.tileX - candidatePlayer.tileX)
                            + Math.abs(sourceUnit.tileY - candidatePlayer.tileY)));
                    if (tmpA < 0) {
                        tmpA = 0;
                    }

                    eval += tmpA;
                }

                // If the target cannot strike back from this cell, the planner's call-up score
                // counts 5 times; otherwise it counts 4.5 times minus the target's score against
                // the planner.
                if (!candidatePlayer.canTarget((byte) skillItemId, sourceUnit, moveToX, moveToY, false)) {
                    eval += Player.getCallUpScore(sourceUnit, moveToX, moveToY, candidatePlayer) * 5;
                } else {
                    eval += Player.getCallUpScore(sourceUnit, moveToX, moveToY, candidatePlayer) * 9 / 2
                            - Player.getCallUpScore(candidatePlayer, moveToX, moveToY, sourceUnit);
                }

                if (sourceUnit.team == 2 && candidatePlayer.roleType == 12) {
                    eval += 2500;
                }

                if (skillItemId == 8 && Player.getAttackClass(candidatePlayer.equippedItem) == 1) {
                    eval += 400;
                }

                if (skillItemId == 61) {
                    eval += 1000;
                }

                if (skillItemId == 36 && Player.getAttackClass(candidatePlayer.equippedItem) <= 8) {
                    eval += 400;
                }

                Player[] units2;
                // For area items, each unit found in the affected range around the target adds
                // 150.
                if (Player.isBlockedTerrain((byte) skillItemId)
                        && (units2 = getModelsInRange(candidatePlayer, 0,
                        Player.getTerrainCost((byte) skillItemId), (byte) 2,
                        Player.attackDirection(skillItemId, sourceUnit, candidatePlayer))) != null) {
                    eval += 150 * units2.length;
                }
            }
        }

        if (candidateBuilding != null) {
            if (candidateBuilding.isMonster()) {
                eval += 500;
            }

            // Support value grows with missing HP: a monster missing 10 HP scores 500 + 200 + 150
            // = 850.
            eval += 200 + (candidateBuilding.maxHp - candidateBuilding.lastHp) * 15;
        }

        if (summonGenerator != null) {
            int StatusValue = Player.getTotalScore(sourceUnit);
            Util.log("#moveStrategyValue(): CallUP addvalue=" + StatusValue);
            eval += StatusValue + 600;
        }

        // The attack bonus is weighted 8 times (shift by 3) against the defence bonus.
        int eval2 = eval + (bonusAtk[terrainAt(moveToX, moveToY)] << 3) + bonusDef[terrainAt(moveToX,
                moveToY)];
        // Cells with terrain 6 add the unit's missing HP.
        if (sourceUnit.lastHp < sourceUnit.maxHp && terrainAt(moveToX, moveToY) == 6) {
            eval2 += sourceUnit.maxHp - sourceUnit.lastHp;
        }

        if (goalGrid[moveToY][moveToX] > 0) {
            int goalValue = goalGrid[moveToY][moveToX];
            // The goal-grid value is capped at 10 - (regenValue+1)/2: with regenValue 4 the cap is
            // 8, so a value of 9 gives 50 + 100 = 150 and a value of 4 gives 50 + 50 = 100.
            int goalValue3 = 10 - (sourceUnit.regenValue + 1) / 2;
            if (goalValue > goalValue3) {
                goalValue = goalValue3;
            }

            eval2 += 50 + 100 * goalValue / goalValue3;
        } else if (goalX != -1) {
            int distFromUnit = Math.abs(goalX - sourceUnit.tileX) + Math.abs(goalY - sourceUnit.tileY);
            int distFromCell = Math.abs(goalX - moveToX) + Math.abs(goalY - moveToY);
            if (sourceUnit.regenValue > 0) {
                eval2 += 50 * (distFromUnit - distFromCell) / sourceUnit.regenValue;
            }
        }

        if (sourceUnit.regenValue > 0) {
            // Moving farther adds 20 per cell moved, divided by regenValue: 5 cells at regenValue
            // 4 adds 25.
            eval2 += 20 * (Math.abs(moveToX - sourceUnit.tileX) + Math.abs(moveToY - sourceUnit.tileY))
                    / sourceUnit.regenValue;
        }

        return eval2;
    }

    /**
     * Hands the turn to the next side and prepares its units; it recurses past sides that are
     * skipped or have no units.
     */
    private void advanceTurn() {
        Player.competeFlag = false;
        // The cursor position is saved on leaving side 0 so that it can be restored when side 0's
        // turn comes back.
        if (currentSide == 0) {
            savedX = (byte) cursorX;
            savedY = (byte) cursorY;
        }

        currentSide = (byte) ((currentSide + 1) % maxPlayers);
        // Wrapping back to side 0 starts a new round.
        if (currentSide == 0) {
            ++roundNumber;
            ++turnCounter;
        }

        if (flags[currentSide] == 2) {
            advanceTurn();
            return;
        }

        // Every unit, not just the new side's units, loses its actionState, attackCount and status
        // 7 on each turn change.
        for (int i = unitList.size() - 1; i >= 0; --i) {
            Player tmpPlayer = (Player) unitList.elementAt(i);
            tmpPlayer.actionState = 0;
            tmpPlayer.attackCount = 0;
            tmpPlayer.removeStatus((byte) 7);
            if (currentSide == 0) {
                tmpPlayer.removeStatus((byte) 4);
                tmpPlayer.removeStatus((byte) 6);
                // When a round starts, holders of goods 92 heal 10 to 20 percent of maxHp, capped
                // at maxHp: maxHp 50 with a roll of 15 heals 7.
                if (Player.hasGoods(tmpPlayer, (byte) 92)) {
                    int rand = Util.randomRange(10, 20);
                    tmpPlayer.lastHp += tmpPlayer.maxHp * rand / 100;
                    if (tmpPlayer.lastHp >= tmpPlayer.maxHp) {
                        tmpPlayer.lastHp = tmpPlayer.maxHp;
                    }
                }
            }
        }

        if (flags[currentSide] == 1) {
            Player tmpPlayer;
            // A player side's cursor goes to the kind-0 unit unless it has status 1, and otherwise
            // to the last saved position.
            if ((tmpPlayer = findModelByKind((byte) 0)) != null && !tmpPlayer.hasStatus((byte) 1)) {
                savedX = tmpPlayer.tileX;
                savedY = tmpPlayer.tileY;
            }

            setGridPosition(savedX, savedY);
        }

        if (flags[currentSide] == 0) {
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
     * Insertion sort into unitOrderVector: lower unitPriority of roleType first, and for equal
     * priority the unit missing less HP goes first; units with equal keys keep their input order.
     */
    private void sortUnitsByPriority() {
        Player[] units = getModels(-1, 0, currentSide);
        unitOrderVector = new Vector<>(units.length);

        for (int index = 0; index < units.length; ++index) {
            int i2;
            for (i2 = 0; i2 < index; ++i2) {
                Player between = (Player) unitOrderVector.elementAt(i2);
                byte priority1 = unitPriority[between.roleType];
                byte priority2 = unitPriority[units[index].roleType];
                // Example: roleType 2 (priority 2) is inserted ahead of roleType 0 (priority 7).
                if (priority2 < priority1 || priority2 == priority1
                        && units[index].maxHp - units[index].lastHp < between.maxHp - between.lastHp) {
                    unitOrderVector.insertElementAt(units[index], i2);
                    break;
                }
            }

            // The inner loop only finishes without a break when no earlier unit ranks below the
            // new one, so the unit goes at the end.
            if (i2 == index) {
                unitOrderVector.addElement(units[index]);
            }
        }

        markSpecialUnits(unitOrderVector);
        // Resetting attackIndex and aiState starts AI planning from the first unit in the new
        // order.
        attackIndex = 0;
        aiState = 0;
    }

    /**
     * In aiMode 0, during round 5, side-2 units with unitId 68, 69 or 81 are set to queueIndex 2,
     * which keeps them in place when they find no target; status 5 makes this happen only once per
     * unit.
     */
    private void markSpecialUnits(Vector vector1) {
        int n2 = vector1.size();
        for (int index = 0; index < n2; ++index) {
            Player modelPlayer;
            if (!(modelPlayer = (Player) vector1.elementAt(index)).hasStatus((byte) 5) && this.aiMode == 0
                    && this.roundNumber == 5 && modelPlayer.team == 2
                    && (modelPlayer.unitId == 68 || modelPlayer.unitId == 69 || modelPlayer.unitId == 81)) {
                modelPlayer.queueIndex = 2;
                modelPlayer.addStatus((byte) 5);
            }
        }
    }
}
