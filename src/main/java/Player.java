/*
 * Models one unit on a tile map: its position and path walking, status bits, stats, an inventory
 * of {item id, uses left} byte pairs, and the combat and scoring formulas built on them. Units
 * share state through the static hud, which must be set before any unit is built and supplies the
 * unit list, team grid, map size, terrain, clock and images. The spawners build a unit, fill its
 * stats from the static tables or by copying, and finish with initPlayer. A byte map is filled
 * first (markMoveArea, markReachableTiles), then moveToWithPath sets a path that update walks by
 * walkStep pixels per call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player extends GameSprite
{
    public static byte typeCode;
    /**
     * Reference unit for team 1: amendValue measures non-ranged team 1 units against its stats,
     * and getExpBonus gives them half of its experience bonus. Both checks skip it while it is
     * null.
     */
    public static Player mainPlayer;

    /**
     * Tier boundaries within a job group. pickJobId takes the first entry above the level as the
     * tier, so level 20 gives tier 1 (20 is not below 9 but is below 24). Promotion items check
     * the entry at jobClass % 4.
     */
    public static final byte[] levelThresholds =
    {   9, 24, 34, 100};  // 角色升级的等级信息

    /**
     * Caps indexed by calcStat's stat index 0..7, in the order attack, defense, speed, hit, avoid,
     * crit, hp, move. A computed value above its cap, or below 0, is replaced by the cap.
     * applyGoods repeats the same caps as literals.
     */
    public static final byte[] maxStats =
    {
        60, 60, 60, 60, 60, 60, 80, 10
    };  // ability的最大极限值

    /**
     * Rows are item id minus 1 for ids below 70, columns are property ids. In the formulas,
     * property 0 is added to damage, 1 to hit, 2 to evade, 3 and 4 bound the range, 5 is
     * subtracted from speed, and 6 is the starting use count.
     */
    public static byte[][] weaponStats;
    /**
     * Price per item, indexed by id minus 1, returned as property 7 by getGoodsProperty.
     */
    public static short[] weaponValues;

    /**
     * Shared game context used by every unit. The constructor calls hud.pickSprite, so this must
     * be assigned before the first Player is created.
     */
    public static NetworkClient hud = null;

    /**
     * When set, each time this unit stands exactly on a tile boundary while walking, the leader is
     * sent on a straight path to this unit's tile, and this unit raises no dust.
     */
    public Player leader;
    /**
     * hud.clock value of the last frame advance. update advances the animation only once 300 clock
     * units have passed since then.
     */
    public long lastFrameTick;

    /**
     * Starting value of walkStep.
     */
    public static byte moveSpeedDefault = 12;
    /**
     * Walking updates since the last dust puff. The threshold 24 / walkStep / 2 is 1 at walkStep
     * 12 and 2 at walkStep 6, so with the default a puff appears every update.
     */
    public int moveTicks;
    // 每帧移动的像素数
    public static byte walkStep = moveSpeedDefault;

    /**
     * Flipped on every update while stunned, which drawBody turns into a two-pixel shake left and
     * right.
     */
    public boolean facingLeft;
    public boolean stunned;
    /**
     * Updates of stun left. At 3, update counts down to 2 and 1 with a flip each time, then clears
     * the stun at 0.
     */
    public byte stunTicks;
    public int attackCount;

    /**
     * Queue of byte[] entries filled by addToQueue, holding at most 40.
     */
    public static Vector pendingData = new Vector();
    /**
     * Shared by all units. Using item 73 adds a random 1000 to 3000 here.
     */
    public static int money = 5000;  // 角色拥有的金钱数

    /**
     * Rows are looked up by getJobChangeValues through its row formula.
     */
    public static byte[][] jobChangeValues;
    /**
     * Percent values per stat. Rows below 10 are used directly, and spawned units use row 10 plus
     * their job group.
     */
    public static byte[][] growRateTable;
    /**
     * Base stat rows. Spawned units use row 10 plus their job class.
     */
    public static byte[][] baseStatTable;

    /**
     * Each element is a byte[2] of item id and uses left. addGoods refuses ordinary items once
     * there are 6, and after equipping, the equipped entry sits at index 0.
     */
    public Vector inventory = new Vector();

    /**
     * Sheet the unit's goods icons are cut from; set at creation to the screen's "item" sheet.
     */
    public GameSprite goodsImages;

    /**
     * Rebuilt by updateNameText from the game string table.
     */
    public String unitName;
    /**
     * Rebuilt by updateTitleText from the game string table.
     */
    public String jobTitle;

    /**
     * The code treats id ranges differently: below 10 get own names and portraits, 20..29 and
     * 70..79 are call-ups, 80..94 on team 2 are monsters, 101..104 are compete rivals, 105..127
     * are clones.
     */
    public byte unitId;
    /**
     * Index of this unit in hud.unitGrid[0]; only registered team 0 units receive one.
     */
    public byte teamSlot;
    /**
     * -1 until updatePortrait finds a rule that sets it.
     */
    public byte portraitIndex = -1;
    /**
     * Bit n-1 holds status n. Status 1 hides the unit and stops its updates, status 4 adds 5 to
     * attackBonus, status 6 adds 5 to defenseBonus.
     */
    public byte statusFlags;
    /**
     * Index into hud.colorGroup; units whose entries match count as allies in targeting, filling
     * and movement cost.
     */
    public byte team;
    /**
     * Tile coordinates, kept in step with the pixel x and y only at path steps, setTile and
     * creation.
     */
    public byte tileX;
    public byte tileY;
    /**
     * Item id currently used in combat; 0 means none.
     */
    public byte equippedItem;
    /**
     * An extra item that initPlayer adds to the inventory with full uses.
     */
    public byte secondaryItem;
    /**
     * Bitmask of weapon classes from getSkillCategory, tested by hasSkill against getAttackClass.
     */
    public byte skillMask;
    /**
     * In the combat formulas statDefense feeds hit and evade, statHit feeds physical defense, and
     * statAvoid feeds magic damage and magic defense.
     */
    public byte statAttack;
    public byte statDefense;
    public byte statSpeed;
    public byte statHit;
    public byte statAvoid;
    public byte statHp;
    public byte statMove;
    /**
     * Base of calcCritRate, and also the percent chance that useGoods spends no use when the unit
     * carries item 98.
     */
    public byte critRate;
    /**
     * Set to statHp by resetState and initPlayer; compared with statHp for healing and
     * missing-health bonuses.
     */
    public byte currentHp;
    /**
     * Job class divided by 4, set by getJobGroup.
     */
    public byte jobGroup;
    /**
     * Job id; jobClass % 4 is the tier inside the group.
     */
    public byte jobClass;
    public byte levelId;
    public byte levelExp;
    /**
     * One tenth of it, capped at 99, is the experience bonus added to hit and evade.
     */
    public short experience;
    /**
     * Recomputed from status bits by updateStatusBonuses, never accumulated.
     */
    public byte attackBonus;
    public byte defenseBonus;
    public byte queueIndex;

    public static boolean paused;

    /**
     * Set to 2350 plus the latest rival's total score when newCompetePlayer builds it.
     */
    public static int competeScore = 2350;
    /**
     * Latest rival built by newCompetePlayer; resetCompete clears it.
     */
    public static Player lastCompetePlayer;
    /**
     * The unit the latest rival was built against; resetCompete clears it.
     */
    public static Player competeOpponent;

    /**
     * Job ids drawn with equal chance for a registered call-up. Id 37 appears three times, so it
     * comes up 3 times in 12.
     */
    public static final byte[] callUpIds =
    {
        28, 29, 30, 31, 32, 33, 34, 35, 37, 37, 37, 38
    };

    /**
     * Set once a rival wins the bonus-item roll, so at most one rival per compete gets that roll;
     * resetCompete clears it.
     */
    public static boolean competeSpawned;

    /**
     * Competes finished so far, counted by resetCompete. A rival's bonus-item chance is 8 minus
     * this, in percent, so from the eighth compete on no rival carries one.
     */
    public static int competeCount;

    /**
     * Base job ids for rivals, picked by slot 0..3; the slot also gives the rival unitId 101 +
     * slot.
     */
    public static final byte[] competeSlots =
    {
        8, 12, 16, 20
    };

    /**
     * Eleven entries laid out like getStatArray. updateTeamAverages only raises entries 0..6, 8
     * and 10 and overwrites 9 with the average level, so maxima persist across calls.
     */
    public static byte[] teamMaxStats;

    /**
     * Elements are short[2] tile coordinates; element 0 is the starting tile, which is why
     * pathIndex starts at 1.
     */
    public Vector path;
    /**
     * Final destination after moveToWithPath has moved it off an occupied tile.
     */
    public byte targetX;
    public byte targetY;
    /**
     * Index of the next path step to walk to.
     */
    public short pathIndex;
    /**
     * 0 idle, 1 walking, 2 selected (drawn from hud.buttonGrid and not animated), 4 obstacle
     * placeholder (never drawn).
     */
    public byte actionState;

    public static boolean battleFlag;

    /**
     * Set when a unit outside team 2 lands a hit in a fight; NetworkClient passes it to the
     * experience gain as the hit flag and clears it when the fight ends.
     */
    public static boolean hitLanded;

    /**
     * True when the unit that opened the shop spent an item 74 (useSpecialGoods), which selects
     * the special stock, row 0 of buyGoodsTable, through getBuyGoods.
     */
    public static boolean specialShop;

    /**
     * Row 0 is the special stock; the other rows are chosen by buyGoodsIndex. getBuyGoods turns
     * each id into a stock entry with its full use count.
     */
    public static final byte[][] buyGoodsTable =
    {
        {
            78, 79, 80, 81, 82, 83, 84, 85, 89,
            9, 13, 14, 15, 16, 32, 67, 68, 69,
            37, 39, 58, 59, 46, 60
        },
        {
            1, 17, 25, 40,
            49, 51, 53, 63,
            75, 70
        },
        {
            2, 19, 26, 27,
            41, 42, 43, 70
        },
        {
            4, 5, 11, 20,
            23, 24, 28, 71
        },
        {
            52, 50, 54, 64,
            76
        },
        {
            3, 18, 29,
            65, 71
        },
        {
            31, 38, 45,
            47, 48, 72
        },
        {
            4, 5, 3,
            21, 24, 66
        },
        {
            64, 10, 23,
            31, 77, 75,
            72, 71, 63, 64
        },
        {
            56, 63, 75,
            20, 11, 9,
            22, 30, 46, 57
        },
        {
            41, 43, 49, 67
        },
        {
            45, 50, 51, 66
        },
        {
            5, 10, 11, 65
        },
        {
            53, 54, 59, 50,
            65
        }
    };

    /**
     * Indexed by job id: ids 0..12 map to rows 1..13 and ids 13..19 all use row 1.
     */
    public static final byte[] buyGoodsIndex =
    {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 1, 1, 1, 1, 1, 1, 1
    };

    /**
     * When register is set, the unit joins hud.unitList, which drives updates, scoring
     * and id lookups. The sprite set is chosen from team, job group and job id.
     */
    private Player(byte jobId, byte teamId, int startX, int startY, boolean register)
    {
        // The job group is derived from jobId here because the fields are not set yet when the
        // sprite is picked.
        super(hud.pickSprite(teamId, getJobGroup(jobId), jobId));
        facingLeft = true;
        jobClass = jobId;
        team = teamId;
        tileX = (byte) startX;
        tileY = (byte) startY;
        // Pixel position is the tile times 24, so tile (3,5) starts at pixel (72,120).
        setPosition(tileX * 24, tileY * 24);
        goodsImages = hud.goodsImages;
        if (register)
        {
            hud.unitList.addElement(this);
        }
    }


    /**
     * Shortcut for createPlayer with register set, so the unit joins hud.unitList and, on team 0,
     * takes a grid slot.
     */
    public static Player createRegisteredPlayer(byte jobType, byte team, int x, int y)
    {
        return createPlayer(jobType, team, x, y, true);
    }

    /**
     * Builds a unit at a tile. jobId and team are passed through to the constructor, and no stats
     * or items are set here.
     */
    public static Player createPlayer(byte jobId, byte team, int startX, int startY, boolean register)
    {
        Player player = new Player(jobId, team, startX, startY, register);
        // Only registered team 0 units get a slot in hud.unitGrid. The slot is the current team
        // size.
        if (register && team == 0)
        {
            // This check only logs; the slot is still assigned below.
            if (team >= hud.teamCount)
            {
                GameEngine.logError("createPlayer() team out of size!! team=" + team);
            }
            player.teamSlot = hud.unitCount[team];
            hud.unitGrid[team][player.teamSlot] = player;
            // The count stops at 127 so the byte counter cannot wrap to a negative slot.
            if (hud.unitCount[team] < 127)
            {
                hud.unitCount[team]++;
            }
        }

        return player;
    }

    /**
     * Per-update step. A hidden unit (status 1) does nothing. Otherwise the stun countdown runs,
     * then a walking unit moves toward its current path step and an idle one just animates; other
     * action states do neither.
     */
    public final void update()
    {
        if (hasStatus((byte) 1) == true)
        {
            return;
        }
        if (stunned)  // 处于被眩晕的状态
        {
            stunTicks--;
            if (stunTicks <= 0)
            {
                stunned = false;
            }
            else
            {
                facingLeft = !facingLeft;
            }
        }
        if (actionState == 1)
        {
            // Past the last step the walk ends and the tile is taken from the pixel position, so a
            // unit stopped between tiles snaps down to the tile it is on.
            if (pathIndex >= path.size())
            {
                actionState = 0;
                tileX = (byte) (x / 24);
                tileY = (byte) (y / 24);
                path = null;
                pathIndex = 0;
            }
            else
            {
                // Only on exact tile boundaries, so the leader is re-aimed once per tile, not once
                // per pixel step.
                if ((leader != null) && (x % 24 == 0) && (y % 24 == 0))
                {
                    leader.moveTo(tileX, tileY, false);
                }
                short[] step = (short[]) path.elementAt(pathIndex);
                int stepX = step[0] * 24;
                int stepY = step[1] * 24;
                GameSprite dust = null;
                if (leader == null)
                {
                    moveTicks++;
                    // Integer division: 24 / 12 / 2 = 1, so with the default walkStep a puff is
                    // placed on every walking update.
                    if (moveTicks >= 24 / walkStep / 2)
                    {
                        // The puff's position is corrected in the branch below so it trails behind
                        // the direction of travel.
                        dust = hud.addEffect(hud.smokeEffect, x, y, 0, 0, 1, GameEngine.randomRange(1, 4) * 50);
                        moveTicks = 0;
                    }
                }
                // Only one axis moves per update and x is checked first, so a step that differs on
                // both axes is walked horizontally, then vertically.
                if (stepX < x)
                {
                    x -= walkStep;
                    if (dust != null)
                    {
                        dust.setPosition(x + width, y + height - dust.height);
                    }
                }
                else if (stepX > x)
                {
                    x += walkStep;
                    if (dust != null)
                    {
                        dust.setPosition(x - dust.width, y + height - dust.height);
                    }
                }
                else if (stepY < y)
                {
                    y -= walkStep;
                    if (dust != null)
                    {
                        dust.setPosition(x + (width - dust.width) / 2, y + height);
                    }
                }
                else if (stepY > y)
                {
                    y += walkStep;
                    if (dust != null)
                    {
                        dust.setPosition(x + (width - dust.width) / 2, y - dust.height);
                    }
                }
                // The step counts as reached only on an exact pixel match, which is why walkStep
                // must divide 24.
                if ((x == stepX) && (y == stepY))
                {
                    tileX = (byte) step[0];
                    tileY = (byte) step[1];
                    pathIndex += 1;
                }
            }
            // The sprite's own position update is called so the drawn image follows the new x and
            // y.
            super.setPosition(x, y);
            // Walking units animate on the same 300-unit clock as idle ones.
            if (hud.clock - lastFrameTick >= 300L)
            {
                nextFrame();
                lastFrameTick = hud.clock;
            }
        }
        else if ((actionState == 0) && (hud.clock - lastFrameTick >= 300L))
        {
            nextFrame();
            lastFrameTick = hud.clock;
        }
    }

    /**
     * Jumps straight to a tile, with no path or animation; actionState and path are left
     * unchanged.
     */
    public final void setTile(int newTileX, int newTileY)
    {
        tileX = (byte) newTileX;
        tileY = (byte) newTileY;
        x = (short) (newTileX * 24);
        y = (short) (newTileY * 24);
    }

    /**
     * Removes the unit from the update list and clears every team 0 grid slot holding it.
     * hud.unitCount is not lowered, so later units keep taking new slots.
     */
    public final void removeFromWorld()
    {
        hud.unitList.removeElement(this);
        if ((team == 0) && (hud.unitGrid != null) && (hud.unitGrid[team] != null))
        {
            for (int i = 0; i < hud.unitGrid[team].length; i++)
            {
                if (hud.unitGrid[team][i] == this)
                {
                    hud.unitGrid[team][i] = null;
                }
            }
        }
    }

    /**
     * Checked in order: forced targets, the same alliance, shields, the third-turn-only weapon 61,
     * area weapons, and finally the weapon's Manhattan range (property 3 is the minimum,
     * 4 the maximum). For example, with range 1..2, a target two tiles right and one tile down is
     * at distance 3 and is refused.
     */
    public final boolean canTarget(byte weaponId, Player targetPlayer, int targetX, int targetY, boolean forced)
    {
        if (forced)
        {
            return true;
        }
        if (hud.colorGroup[targetPlayer.team] == hud.colorGroup[team])
        {
            return false;
        }
        if (isShieldItem(weaponId) || isShieldItem(targetPlayer.equippedItem))
        {
            return false;
        }
        if ((weaponId == 61) && (!isThirdTurn()))
        {
            return false;
        }
        if (isAreaWeapon(targetPlayer.equippedItem))
        {
            return false;
        }
        if ((isAreaWeapon(weaponId)) && (weaponId != 13) && (weaponId != 15))
        {
            return false;
        }
        int minRange = getItemProperty((byte) 3);
        int maxRange = getItemProperty((byte) 4);
        int distance = Math.abs(tileX - targetX) + Math.abs(tileY - targetY);
        if ((distance < minRange) || (distance > maxRange))
        {
            return false;
        }
        return true;
    }

    /**
     * Shape code for an attack. Weapon 13 gives 1 when both units share a column and 2 otherwise.
     * Weapon 15 gives 6 when the defender is one column right, 5 one column left, 4 one row below,
     * 3 one row above, else 7; the checks run in that order, so a diagonal neighbour at (+1,+1)
     * gets 6. Weapons 58 and 60 give 7, all others 0.
     */
    public static byte attackDirection(int skillId, Player attacker, Player defender)
    {
        byte direction = 0;
        switch (skillId)
        {
        case 13:
            direction = 1;
            if (attacker.tileX != defender.tileX)
            {
                direction = 2;
            }
            break;
        case 15:
            if (attacker.tileX == defender.tileX - 1)
            {
                direction = 6;
            }
            else if (attacker.tileX == defender.tileX + 1)
            {
                direction = 5;
            }
            else if (attacker.tileY == defender.tileY - 1)
            {
                direction = 4;
            }
            else if (attacker.tileY == defender.tileY + 1)
            {
                direction = 3;
            }
            else
            {
                direction = 7;
            }
            break;
        case 58:
        case 60:
            direction = 7;
            break;
        default:
            direction = 0;
            break;
        }
        return direction;
    }

    /**
     * Writes 127 into map[y][x] for every attackable cell. Cells already above 0, such as
     * move-reachable cells, are left as they are. A minRange or maxRange of -1 means the weapon's
     * own range is used.
     */
    public final void markReachableTiles(byte[][] map, int playerTileX, int playerTileY, int minRange, int maxRange, byte rectType)
    {
        System.out.println("_rectType: " + rectType);
        int weaponMinRange = getItemProperty((byte) 3);
        int weaponMaxRange = getItemProperty((byte) 4);
        int curRange = 0;
        if (minRange != -1)
        {
            weaponMinRange = minRange;
        }
        if (maxRange != -1)
        {
            weaponMaxRange = maxRange;
        }
        // The scan box is clipped to the map. Shapes 1 to 7 ignore the minimum range and include
        // the unit's own cell.
        int x1 = playerTileX - weaponMaxRange;
        if (x1 < 0)
        {
            x1 = 0;
        }
        int y1 = playerTileY - weaponMaxRange;
        if (y1 < 0)
        {
            y1 = 0;
        }
        int x2 = playerTileX + weaponMaxRange;
        if (x2 >= hud.mapCols)
        {
            x2 = hud.mapCols - 1;
        }
        int y2 = playerTileY + weaponMaxRange;
        if (y2 >= hud.mapRows)
        {
            y2 = hud.mapRows - 1;
        }
        for (int i = x1; i <= x2; i++)
        {
            for (int j = y1; j <= y2; j++)
            {
                if (rectType == 1)  // 左右
                {
                    System.out.println("-----------------------");
                    if ((map[j][i] > 0) || (j != playerTileY))
                    {
                        continue;
                    }
                    map[j][i] = 127;
                }
                else if (rectType == 2)  // 上下
                {
                    System.out.println("9999999999999999999999999");
                    if ((map[j][i] > 0) || (i != playerTileX))
                    {
                        continue;
                    }
                    map[j][i] = 127;
                }
                else if (rectType == 3)  // 上方
                {
                    // Example: from (5,5) with range 2, shape 3 marks (5,3), (5,4) and (5,5)
                    // unless already above 0.
                    if ((map[j][i] > 0) || (i != playerTileX) || (j > playerTileY))
                    {
                        continue;
                    }
                    map[j][i] = 127;
                }
                else if (rectType == 4)  // 下方
                {
                    if ((map[j][i] > 0) || (i != playerTileX) || (j < playerTileY))
                    {
                        continue;
                    }
                    map[j][i] = 127;
                }
                else if (rectType == 5)  // 左边
                {
                    if ((map[j][i] > 0) || (j != playerTileY) || (i > playerTileX))
                    {
                        continue;
                    }
                    map[j][i] = 127;
                }
                else if (rectType == 6)  // 右边
                {
                    if ((map[j][i] > 0) || (j != playerTileY) || (i < playerTileX))
                    {
                        continue;
                    }
                    map[j][i] = 127;
                }
                else if (rectType == 7)  // 周围
                {
                    if (map[j][i] <= 0)
                    {
                        map[j][i] = 127;
                    }
                }
                else
                {
                    // Default diamond: with range 1..2 from (5,5), cells (7,5) and (6,6) are at
                    // distance 2 and marked, (7,6) at distance 3 and the own cell at 0 are
                    // skipped.
                    curRange = Math.abs(i - playerTileX) + Math.abs(j - playerTileY);
                    if ((curRange < weaponMinRange) || (curRange > weaponMaxRange))
                    {
                        continue;
                    }
                    if (map[j][i] > 0)
                    {
                        continue;
                    }
                    map[j][i] = 127;
                }
            }
        }
    }

    /**
     * The duration is counted down by update, one per call.
     */
    public final void stun(int duration)
    {
        stunned = true;
        stunTicks = (byte) duration;
    }

    /**
     * Puts the unit back in its standing pose: any stun shake ends and the first frame sequence
     * restarts from its first frame.
     */
    public final void resetPose()
    {
        stunned = false;
        // Sequence 0 is reselected here, which restarts it at its first frame.
        selectSequence(0, false);
    }

    /**
     * Marks this unit as selected and makes it hud.focusUnit; in state 2 drawBody uses the button
     * image and update no longer animates it.
     */
    public final void selectPlayer()
    {
        actionState = 2;
        hud.focusUnit = this;
    }

    /**
     * Restores full health, clears every status bit and returns the unit to idle.
     */
    public static void resetState(Player player)
    {
        player.currentHp = player.statHp;
        player.statusFlags = 0;
        player.actionState = 0;
    }

    /**
     * Status n tests bit n-1, since subtraction binds tighter than the shift: status 1 tests 0x01,
     * status 4 tests 0x08.
     */
    public final boolean hasStatus(byte status)
    {
        if ((statusFlags & 1 << status - 1) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the bit and recomputes the bonuses, so adding a status twice does not stack.
     */
    public final void addStatus(byte status)
    {
        statusFlags = ((byte) (statusFlags | 1 << status - 1));
        updateStatusBonuses();
    }

    /**
     * XOR with all ones inverts the mask: removing status 4 clears 0x08 and keeps every other bit.
     */
    public final void removeStatus(byte status)
    {
        statusFlags = ((byte) (statusFlags & (1 << status - 1 ^ 0xFFFFFFFF)));
        updateStatusBonuses();
    }

    /**
     * Starts from 0 each time, so the bonuses always reflect only the current bits.
     */
    private final void updateStatusBonuses()
    {
        attackBonus = 0;
        defenseBonus = 0;
        if (hasStatus((byte) 4))
        {
            attackBonus = ((byte) (attackBonus + 5));
        }
        if (hasStatus((byte) 6))
        {
            defenseBonus = ((byte) (defenseBonus + 5));
        }
    }

    /**
     * Property of the equipped item; with nothing equipped (0) the result is 0.
     */
    public final int getItemProperty(byte propertyId)
    {
        return getGoodsProperty(propertyId, equippedItem);
    }

    /**
     * Property 6 is the use count (durability) and 7 is the price. Ids 1..100 index weaponStats
     * and weaponValues at id-1. Ids 101 and 102 use GameEngine.specialWeaponStats. Any id of 0 or below
     * returns 0.
     */
    public static int getGoodsProperty(byte propertyId, byte weaponId)
    {
        if (weaponId <= 0)
        {
            return 0;
        }
        if ((weaponId == 101) || (weaponId == 102))
        {
            if (propertyId == 7)
            {
                return 19999998;
            }
            if (propertyId == 6)
            {
                return getDurability(weaponId);
            }
            return GameEngine.specialWeaponStats[propertyId];
        }
        // Ids from 103 up are logged and give 0.
        if (weaponId >= 101)
        {
            GameEngine.logError("getGoodsProperty() error: propertyId==" + propertyId + "_weaponId==" + weaponId);
            return 0;
        }
        if (propertyId == 7)
        {
            return weaponValues[(weaponId - 1)];
        }
        if (propertyId == 6)
        {
            if (weaponId == 69)
            {
                return 6;
            }
            if (weaponId < 70)
            {
                return weaponStats[(weaponId - 1)][propertyId];
            }
            return getDurability(weaponId);
        }
        // Items 70..100 have no table row, so their other properties are 0.
        if (weaponId < 70)
        {
            return weaponStats[(weaponId - 1)][propertyId];
        }
        return 0;
    }

    /**
     * Starting uses by id: 101 and 102 get 30, 70, 71, 72, 77 and 78 get 3, 75 and 76 get 4, other
     * ids below 92 get 1, and 92..100 get 0.
     */
    private static int getDurability(byte itemId)
    {
        int uses = 0;
        if ((itemId == 101) || (itemId == 102))
        {
            GameEngine.log("获得物品的耐久度-Model");
            return 30;
        }
        if ((itemId == 70) || (itemId == 71) || (itemId == 72) || (itemId == 78) || (itemId == 77))
        {
            return 3;
        }
        if ((itemId == 75) || (itemId == 76))
        {
            return 4;
        }
        if (itemId < 92)
        {
            uses = 1;
        }
        return uses;
    }

    /**
     * Rejects the entry when 40 are already queued or its first byte is 0 or below.
     */
    public static boolean addToQueue(byte[] queueEntry)
    {
        if ((pendingData.size() < 40) && (queueEntry[0] > 0))
        {
            pendingData.addElement(queueEntry);
            return true;
        }
        return false;
    }

    /**
     * Appends a {id, uses} entry. Ids 101 and 102 skip both the size cap and the id check; an
     * amount of -1 means full uses, so item 70 gets 3.
     */
    public final boolean addGoods(byte itemId, byte amount)
    {
        if ((itemId == 101) || (itemId == 102))
        {
            GameEngine.log("加入物品/武器到角色背包");
        }
        else if ((inventory.size() >= 6) || (itemId <= 0))
        {
            return false;
        }
        byte[] goods = new byte[2];
        goods[0] = itemId;
        goods[1] = amount;
        if (amount == -1)
        {
            goods[1] = ((byte) getGoodsProperty((byte) 6, itemId));
        }
        inventory.addElement(goods);

        return true;
    }

    /**
     * Moves the entry to the front and equips it. Ids from 63 up are refused unless the item is
     * 101 or 102 and unitId is 0, so unit 3 cannot equip 101 but unit 0 can. Weapon class is not
     * checked here.
     */
    public final boolean equipGoods(byte[] goodsEntry)
    {
        if (goodsEntry == null)
        {
            return false;
        }
        if ((inventory.size() > 6) || (goodsEntry[0] <= 0))
        {
            return false;
        }
        if (((unitId != 0) || ((goodsEntry[0] != 101) && (goodsEntry[0] != 102))) && (goodsEntry[0] >= 63))
        {
            return false;
        }
        equippedItem = goodsEntry[0];
        inventory.removeElement(goodsEntry);
        inventory.insertElementAt(goodsEntry, 0);
        return true;
    }

    public final boolean equipFirstAvailable()
    {
        // Cleared first, so hasSkill below never sees 101 or 102 as the equipped item during the
        // scan.
        equippedItem = 0;
        if (inventory.size() <= 0)
        {
            return false;
        }
        for (int i = 0; i < inventory.size(); i++)
        {
            byte[] goods = (byte[]) inventory.elementAt(i);
            byte itemId = goods[0];
            // An item is taken when unit 0 holds 101 or 102, or the unit has the item's weapon
            // class. With the masks getSkillCategory returns, classes 32 and 64 never pass, so
            // items from 63 up are not equipped by this scan except 101 and 102 on unit 0.
            if ((((unitId != 0) || ((itemId != 101) && (itemId != 102))) && (!hasSkill(getAttackClass(itemId)))))
            {
                continue;
            }
            equippedItem = itemId;
            inventory.removeElement(goods);
            inventory.insertElementAt(goods, 0);
            return true;
        }
        return false;
    }

    /**
     * Brings the unit up to date after a shop or an exchange changed its goods: the first usable
     * item is equipped and the name and title texts are rebuilt.
     */
    public final void refreshState()
    {
        equipFirstAvailable();
        updateNameText();
        updateTitleText();
    }

    /**
     * Removes the entry by identity, optionally re-equips, and can announce the loss with the
     * item's name string (id + 308 for ordinary items) and icon.
     */
    public final void removeGoods(byte[] goodsInfo, boolean reequip, boolean show)
    {
        inventory.removeElement(goodsInfo);
        if (reequip)
        {
            equipFirstAvailable();
        }
        if (show)
        {
            if (goodsInfo[0] == 101)
            {
                hud.addDialog(null, GameScreen.getString(165) + GameScreen.getString(86), this, hud.goodsImages.frames[getSkillIconIndex(goodsInfo[0])], -1, -1);
            }
            else if (goodsInfo[0] == 102)
            {
                hud.addDialog(null, GameScreen.getString(167) + GameScreen.getString(86), this, hud.goodsImages.frames[getSkillIconIndex(goodsInfo[0])], -1, -1);
            }
            else
            {
                hud.addDialog(null, GameScreen.getString(goodsInfo[0] + 308) + GameScreen.getString(86), this, hud.goodsImages.frames[getSkillIconIndex(goodsInfo[0])], -1, -1);
            }
        }
    }

    /**
     * Linear scan for any entry with the given id.
     */
    public static boolean hasGoods(Player player, byte itemType)
    {
        for (int i = 0; i < player.inventory.size(); i++)
        {
            byte[] goodsInfo = (byte[]) player.inventory.elementAt(i);
            if (goodsInfo[0] == itemType)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one use from each entry with that id; an entry reaching 0 is removed without
     * re-equipping.
     */
    public static void consumeGoods(Player player, byte goodsType, boolean show)
    {
        for (int i = 0; i < player.inventory.size(); i++)
        {
            byte[] goods = (byte[]) player.inventory.elementAt(i);
            if (goods[0] != goodsType)
            {
                continue;
            }
            (goods[1])--;
            if (goods[1] <= 0)
            {
                player.removeGoods(goods, false, show);
            }
        }
    }

    /**
     * Spends one use of the entry at index. Experience rises by 1 even when the use is refunded.
     */
    public final void useGoods(int index, boolean removeUsedUp)
    {
        byte[] goodsUsed = (byte[]) inventory.elementAt(index);
        if (goodsUsed == null)
        {
            GameEngine.logError("goods used error!! the wrong id in goods(Vector)!");
        }

        experience++;
        boolean refunded = false;
        // With item 98 carried, the use is kept with a chance of critRate percent: critRate 20
        // keeps it about one time in five.
        if ((hasGoods(this, (byte) 98)) && (GameEngine.randomBelow(100) < critRate))
        {
            refunded = true;
        }
        if (refunded)
        {
            return;
        }
        (goodsUsed[1])--;
        if (goodsUsed[1] <= 0)
        {
            // An empty entry clears equippedItem; with removeUsedUp the entry is also removed and
            // the next usable item equipped.
            equippedItem = 0;
            if (removeUsedUp)
            {
                removeGoods(goodsUsed, removeUsedUp, false);
            }
        }

    }

    // 各职业可使用的武器类别（位掩码）
    public static byte getSkillCategory(byte jobId)
    {
        // Bits match getAttackClass: 1 for ids 1..14 and 101..102, 2 for 15..24, 4 for 25..37, 8
        // for 38..48, 16 for 49..62, 32 for 63..69. Job 10 gets 7, i.e. classes 1, 2 and 4;
        // unlisted jobs get 21 = 1 + 4 + 16.
        byte category = 0;
        switch (jobId)
        {
        case 0:
            category = 1;
            break;
        case 1:
        case 2:
            category = 5;
            break;
        case 3:
            category = 1;
            break;
        case 4:
            category = 32;
            break;
        case 5:
        case 6:
        case 7:
            category = 48;
            break;
        case 8:
        case 9:
            category = 5;
            break;
        case 10:
            category = 7;
            break;
        case 11:
            category = 6;
            break;
        case 12:
            category = 16;
            break;
        case 13:
        case 14:
        case 15:
            category = 48;
            break;
        case 16:
            category = 3;
            break;
        case 17:
            category = 7;
            break;
        case 18:
            category = 2;
            break;
        case 19:
            category = 2;
            break;
        case 20:
            category = 8;
            break;
        case 21:
            category = 8;
            break;
        case 22:
            category = 8;
            break;
        case 23:
            category = 8;
            break;
        case 24:
            category = 1;
            break;
        case 25:
            category = 1;
            break;
        case 26:
            category = 1;
            break;
        case 27:
            category = 1;
            break;
        case 28:
            category = 7;
            break;
        case 29:
            category = 7;
            break;
        case 30:
            category = 7;
            break;
        case 31:
            category = 7;
            break;
        case 32:
            category = 8;
            break;
        case 33:
            category = 8;
            break;
        case 34:
            category = 8;
            break;
        case 35:
            category = 8;
            break;
        case 36:
            category = 16;
            break;
        case 37:
            category = 16;
            break;
        case 38:
            category = 16;
            break;
        case 39:
            category = 16;
            break;
        default:
            category = 21;
            break;
        }
        return category;
    }

    /**
     * Class 32 is never usable. A unit other than unitId 0 that holds 101 or 102 can use no class.
     * Otherwise the mask decides: mask 5 accepts class 4 but not class 2.
     */
    public final boolean hasSkill(int skillClass)
    {
        if (skillClass == 32)
        {
            return false;
        }
        if (((equippedItem == 101) || (equippedItem == 102)) && (unitId != 0))
        {
            return false;
        }
        if ((skillMask & skillClass) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isSpecialItem(byte itemType)
    {
        if (itemType == 69)
        {
            return true;
        }
        return false;
    }

    /**
     * These four ids multiply the power score by 1.3 in getPowerScore.
     */
    public final boolean isRangedWeapon()
    {
        if ((equippedItem == 10) || (equippedItem == 23) || (equippedItem == 31) || (equippedItem == 47))
        {
            return true;
        }
        return false;
    }

    /**
     * canTarget refuses an attack when either side uses item 55.
     */
    public static boolean isShieldItem(byte itemId)
    {
        if (itemId == 55)
        {
            return true;
        }
        return false;
    }

    /**
     * Swords, lances and axes with a rule of their own in combat: the hero-only 101 and 102, the
     * draining 6, the weapon breakers 8 and 36, and 11, 20, 24 and 28, which double against some
     * job groups. FightControl draws these with the upgraded weapon images.
     */
    public static boolean isUpgradedSkill(byte itemId)
    {
        if ((itemId == 101) || (itemId == 102) || (itemId == 6) || (itemId == 8) || (itemId == 36) || (itemId == 11) || (itemId == 20) || (itemId == 24) || (itemId == 28))
        {
            return true;
        }
        return false;
    }

    /**
     * Items 58, 60 and 62 are allowed only on even round numbers, so round 3 refuses them; every
     * other item passes.
     */
    public static boolean isEvenTurnAllowed(byte itemType)
    {
        if ((itemType == 58) || (itemType == 62) || (itemType == 60))
        {
            if (hud.roundNumber % 2 != 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * canTarget refuses targets holding these items, and refuses them as weapons except 13 and 15.
     */
    public static boolean isAreaWeapon(byte itemId)
    {
        if ((itemId == 58) || (itemId == 59) || (itemId == 13) || (itemId == 14) || (itemId == 15) || (itemId == 16) || (itemId == 37) || (itemId == 62) || (itemId == 60))
        {
            return true;
        }
        return false;
    }

    /**
     * 62 and 15 reach 2 tiles, every other item 1.
     */
    public static final byte getAreaRadius(byte itemId)
    {
        if ((itemId == 62) || (itemId == 15))
        {
            return 2;
        }
        return 1;
    }

    /**
     * True when the round number is divisible by 3, including round 0. canTarget allows weapon 61
     * only then.
     */
    public static boolean isThirdTurn()
    {
        if (hud.roundNumber % 3 == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * With item 7 equipped, calcExpGain doubles the experience.
     */
    private boolean isSpearUser()
    {
        if (equippedItem == 7)
        {
            return true;
        }
        return false;
    }

    /**
     * These ids heal by their property 0 in applyGoods, pass canUseGoods, multiply the power score
     * by 1.5 and double damage against ranged job groups.
     */
    public static boolean isMagicItem(byte itemId)
    {
        if ((itemId == 9) || (itemId == 22) || (itemId == 30) || (itemId == 46))
        {
            return true;
        }
        return false;
    }

    /**
     * Weapon attack doubles when: a magic item meets a ranged job group; 11 or 20 meets group 2;
     * 24 or 28 meets group 4 below job 18; 48 meets group 1 or 3. Any such match also cancels
     * hasAdvantage.
     */
    private static boolean hasSkillBonus(byte weaponId, Player target)
    {
        if (target == null)
        {
            return false;
        }
        if (((isMagicItem(weaponId)) && (isRangedJob(target.jobGroup))) || (((weaponId == 11) || (weaponId == 20)) && (target.jobGroup == 2)) || (((weaponId == 24) || (weaponId == 28)) && (target.jobGroup == 4) && (target.jobClass < 18)) || ((weaponId == 48) && ((target.jobGroup == 1) || (target.jobGroup == 3))))
        {
            return true;
        }
        return false;
    }

    // 转职所需物品的id（87-89），否则返回-1
    private static int getPromotionItemId(int jobClass)
    {
        // jobClass 5 gives 87 + 1 = 88; jobClass 3 gives 90, outside 87..89, so the last tier of
        // each group has no promotion item.
        int itemId = 87 + jobClass % 4;
        if ((itemId >= 87) && (itemId <= 89))
        {
            return itemId;
        }
        return -1;
    }

    /**
     * Items 74..78 are never usable from the menu. Magic items and 70..86 always are, 90 always
     * is, and 87..89 only when it is the unit's own promotion item and its level has reached the
     * tier threshold: jobClass 4 needs level 9.
     */
    public static boolean canUseGoods(byte itemId, Player player)
    {
        if ((itemId == 74) || (itemId == 75) || (itemId == 76) || (itemId == 78) || (itemId == 77))
        {
            return false;
        }
        if (isMagicItem(itemId))
        {
            return true;
        }
        if ((itemId >= 70) && (itemId <= 86))
        {
            return true;
        }
        if ((itemId >= 87) && (itemId <= 89))
        {
            if ((itemId == getPromotionItemId(player.jobClass)) && (player.levelId >= levelThresholds[(player.jobClass % 4)]))
            {
                return true;
            }
        }
        else if (itemId == 90)
        {
            return true;
        }
        if (itemId >= 91)
        {
            return false;
        }
        return false;
    }

    /**
     * Applies an item's effect, then spends one use. It returns false only when a heal is tried on
     * a unit at full health, and then nothing is spent.
     */
    public static boolean applyGoods(Player player, byte[] goodsEntry)
    {
        if (goodsEntry == null)
        {
            GameEngine.logError("goods used error!! the wrong id in goods(Vector)!");
        }
        byte itemType = goodsEntry[0];

        if (itemType == 73)
        {
            int amount = GameEngine.randomRange(1000, 3000);
            Player.money += amount;
            hud.addDialog(GameScreen.getString(55), amount + GameScreen.getString(56), player, null, 16776960, -1);
        }
        else if (itemType == 90)
        {
            // Level drops by 10, floored at 0; attack, defense, speed, hit, avoid and crit lose
            // 30% and health 20%, rounded down in the loss: statAttack 27 loses 8 to 19, statHp 40
            // loses 8 to 32.
            player.levelId = (byte)(player.levelId - 10);
            if (player.levelId <=0)
                player.levelId = 0;

            player.statAttack -= player.statAttack * 30 / 100;
            player.statDefense -= player.statDefense * 30 / 100;
            player.statSpeed -= player.statSpeed * 30 / 100;
            player.statHit -= player.statHit * 30 / 100;
            player.statAvoid -= player.statAvoid * 30 / 100;
            player.critRate -= player.critRate * 30 / 100;
            player.statHp -= player.statHp * 20 / 100;
            player.currentHp = player.statHp;
            hud.addDialog(null, GameScreen.getString(308 + itemType) + GameScreen.getString(17), player, hud.goodsImages.frames[12], 16776960, -1);
        }
        else if ((isMagicItem(itemType)) || (itemType == 70) || (itemType == 71) || (itemType == 72))
        {
            if (player.currentHp == player.statHp)
            {
                hud.addDialog(null, GameScreen.getString(53), player, null, -1, -1);
                return false;
            }
            // Heal amounts: a magic item's property 0, 10 for item 70, 20 for 71, and the whole
            // missing health for 72.
            int heal = 0;
            if (isMagicItem(itemType))
            {
                heal = getGoodsProperty((byte) 0, itemType);
            }
            if (itemType == 70)
            {
                heal = 10;
            }
            else if (itemType == 71)
            {
                heal = 20;
            }
            else if (itemType == 72)
            {
                heal = player.statHp - player.currentHp;
            }
            // Only a target value is stored here; hud.healTarget and hud.healTargetHp are read later to
            // apply the heal.
            hud.healTargetHp = (byte) (player.currentHp + heal);
            // Capped at maximum health: currentHp 30 of 40 with item 71 aims at 50 and is cut to
            // 40.
            if (hud.healTargetHp > player.statHp)
            {
                hud.healTargetHp = player.statHp;
            }
            hud.healTarget = player;
        }
        else if ((itemType >= 79) && (itemType <= 86))
        {
            // Each stat item adds 2, health 3 and move 1, then clamps to the same caps as
            // maxStats.
            switch (itemType)
            {
            case 79:
                player.statAttack = ((byte) (player.statAttack + 2));
                player.statAttack = player.statAttack >= 60 ? 60 : player.statAttack;
                break;
            case 80:
                player.statDefense = ((byte) (player.statDefense + 2));
                player.statDefense = player.statDefense >= 60 ? 60 : player.statDefense;
                break;
            case 81:
                player.statSpeed = ((byte) (player.statSpeed + 2));
                player.statSpeed = player.statSpeed >= 60 ? 60 : player.statSpeed;
                break;
            case 82:
                player.critRate = ((byte) (player.critRate + 2));
                player.critRate = player.critRate >= 60 ? 60 : player.critRate;
                break;
            case 83:
                player.statHit = ((byte) (player.statHit + 2));
                player.statHit = player.statHit >= 60 ? 60 : player.statHit;
                break;
            case 84:
                player.statAvoid = ((byte) (player.statAvoid + 2));
                player.statAvoid = player.statAvoid >= 60 ? 60 : player.statAvoid;
                break;
            case 85:
                player.statHp = ((byte) (player.statHp + 3));
                player.statHp = player.statHp >= 80 ? 80 : player.statHp;
                break;
            case 86:
                player.statMove = ((byte) (player.statMove + 1));
                player.statMove = player.statMove >= 10 ? 10 : player.statMove;
                break;
            }
            hud.addDialog(null, GameScreen.getString(308 + itemType) + GameScreen.getString(17), player, hud.goodsImages.frames[10], 16776960, -1);
        }
        else if ((itemType >= 87) && (itemType <= 89))
        {
            promote(player);
        }

        // The removal dialog appears only for items that start with more than one use, so item 70
        // (3 uses) announces its last use and single-use 73 does not; 74 is always silent.
        boolean showUsedUp = getGoodsProperty((byte) 6, itemType) > 1;
        if (itemType == 74)
        {
            showUsedUp = false;
        }
        (goodsEntry[1])--;
        if (goodsEntry[1] <= 0)
        {
            player.removeGoods(goodsEntry, false, showUsedUp);
        }
        return true;
    }

    /**
     * Spends one use of the first item 74 found. No effect branch in applyGoods matches 74, so
     * only the use count changes.
     */
    public static boolean useSpecialGoods(Player player)
    {
        for (int i = 0; i < player.inventory.size(); i++)
        {
            byte[] goodsEntry = (byte[]) player.inventory.elementAt(i);
            if (goodsEntry[0] == 74)
            {
                applyGoods(player, goodsEntry);
                return true;
            }
        }
        return false;
    }

    /**
     * False unless the unit carries its promotion item. With exact set the level must equal the
     * tier threshold, otherwise reach it: tier 1 means level 24.
     */
    public static boolean isLevelEnough(Player player, boolean exact)
    {
        if (findGoodsIndex(player) == -1)
        {
            return false;
        }
        if (exact)
        {
            if (player.levelId == levelThresholds[(player.jobClass % 4)])
            {
                return true;
            }
            return false;
        }
        if (player.levelId >= levelThresholds[(player.jobClass % 4)])
        {
            return true;
        }
        return false;
    }

    /**
     * Index of the unit's own promotion item in the inventory, or -1 when there is none.
     */
    public static int findGoodsIndex(Player player)
    {
        for (int i = 0; i < player.inventory.size(); i++)
        {
            byte[] goods = (byte[]) player.inventory.elementAt(i);
            if (goods[0] == getPromotionItemId(player.jobClass))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the unit up one job class and rebuilds everything derived from it. Job group, mask,
     * texts and sprite frames are rebuilt; an item the new mask cannot use is unequipped, and
     * hud.addPlayerRow is called.
     */
    private static final void promote(Player player)
    {
        byte oldJobClass = player.jobClass;
        byte oldJobGroup = player.jobGroup;
        byte oldSkillMask = player.skillMask;
        player.jobClass = ((byte) (player.jobClass + 1));
        player.skillMask = getSkillCategory(player.jobClass);
        player.jobGroup = getJobGroup(player.jobClass);
        // Only logged: a jobClass ending in tier 3 steps into the next group.
        if (player.jobGroup != oldJobGroup)
        {
            GameEngine.logError("jobChange() error: _oldjob=" + oldJobClass + ",curJob==" + player.jobClass);
        }
        player.updateNameText();
        player.updateTitleText();
        player.frames = hud.pickSprite(player.team, player.jobGroup, player.jobClass).frames;
        if (!player.hasSkill(getAttackClass(player.equippedItem)))
        {
            player.equippedItem = 0;
        }
        hud.addPlayerRow(player, true);
        GameImage skillFrame = null;
        // The icon shows the newly gained class. Job 4 (mask 32) to 5 (48) gains 16 and shows
        // frame 5; job 16 (3) to 17 (7) gains 4 and shows frame 3; job 1 to 2 gains nothing and
        // shows no icon.
        if (player.skillMask - oldSkillMask < 0)
        {
            return;
        }
        // Bits are tested in the order 1, 2, 4, 8, 32, 16, and the frames follow
        // getSkillIconIndex's icons for those classes.
        if ((player.skillMask - oldSkillMask & 0x1) != 0)
        {
            skillFrame = hud.goodsImages.frames[0];
        }
        else if ((player.skillMask - oldSkillMask & 0x2) != 0)
        {
            skillFrame = hud.goodsImages.frames[1];
        }
        else if ((player.skillMask - oldSkillMask & 0x4) != 0)
        {
            skillFrame = hud.goodsImages.frames[3];
        }
        else if ((player.skillMask - oldSkillMask & 0x8) != 0)
        {
            skillFrame = hud.goodsImages.frames[4];
        }
        else if ((player.skillMask - oldSkillMask & 0x20) != 0)
        {
            skillFrame = hud.goodsImages.frames[2];
        }
        else if ((player.skillMask - oldSkillMask & 0x10) != 0)
        {
            skillFrame = hud.goodsImages.frames[5];
        }
        if (skillFrame != null)
        {
            FloatingText floatingText = hud.createText(null, GameScreen.getString(96), GameEngine.screenHeight, 1200);
            floatingText.image = skillFrame;
            floatingText.unit = player;
            floatingText.textColor = 16776960;
            hud.damageLog.addElement(floatingText);
        }
    }

    /**
     * Three rows per group of four job ids: index 9 gives 2 * 3 + 0 = 6 and index 6 gives 1 * 3 +
     * 1 = 4.
     */
    public static byte[] getJobChangeValues(int index)
    {
        int row = index / 4 * 3 + (index % 4 - 1);
        GameEngine.log("getJobChangeValues() ChangeValueID==" + row);
        if ((row < 0) || (row >= jobChangeValues.length))
        {
            GameEngine.logError("getJobChangeValues() uncommon new_job id!!!");
        }
        return jobChangeValues[row];
    }

    /**
     * Indices from 10 upward are taken from row 10 + job. For team 0, items 96 and 97 add 10 to
     * a copy of the row, so the stored table itself stays unchanged.
     */
    public static byte[] getGrowRates(Player player, int index, int job)
    {
        byte[] rates = null;
        if (index < 10)
        {
            rates = growRateTable[index];
        }
        else
        {
            rates = growRateTable[(10 + job)];
        }
        if ((rates == null) || (player == null))
        {
            GameEngine.logError("getGrowRate() wrong job id==" + index + ",job==" + job);
        }

        if (player.team == 0)
        {
            byte[] copy = new byte[rates.length];
            System.arraycopy(rates, 0, copy, 0, rates.length);
            rates = copy;
            // Every carried copy adds again, so two items 96 raise rates 0..3 by 20.
            for (int i = 0; i < player.inventory.size(); i++)
            {
                byte[] goods = (byte[]) player.inventory.elementAt(i);
                byte itemId = goods[0];
                if (itemId == 96)
                {
                    rates[0] = ((byte) (rates[0] + 10));
                    rates[1] = ((byte) (rates[1] + 10));
                    rates[2] = ((byte) (rates[2] + 10));
                    rates[3] = ((byte) (rates[3] + 10));

                }
                if (itemId == 97)
                {
                    rates[4] = ((byte) (rates[4] + 10));
                    rates[5] = ((byte) (rates[5] + 10));
                    rates[6] = ((byte) (rates[6] + 10));
                }
            }
        }
        return rates;
    }

    /**
     * Each chance is a percent: an entry of 40 yields 1 about 40 times in 100, 0 or less never,
     * 100 or more always.
     */
    public static byte[] rollChances(byte[] chances)
    {
        byte[] results = new byte[chances.length];
        for (int i = 0; i < chances.length; i++)
        {
            if (GameEngine.randomBelow(100) < chances[i])
            {
                results[i] = 1;
            }
        }
        return results;
    }

    /**
     * Maps an item to the attack type used by calcAttack and calcDefense. Classes 1, 2 and 4 give
     * 0 except 5 (7) and 14 (14); class 8 gives 1; class 32 gives 2; class 16 gives a per-id type;
     * 16 and 37 are set directly. Types 0 and 1 use attack and physical defense, 2 is fixed damage
     * without defense, and all others use avoid and magic defense.
     */
    public static byte getAnimationType(byte itemId)
    {
        byte type;
        if (itemId == 5)
        {
            type = 7;
        }
        else if (itemId == 14)
        {
            type = 14;
        }
        else if (itemId == 16)
        {
            type = 13;
        }
        else if (itemId == 37)
        {
            type = 15;
        }
        else
        {
            type = getAttackClass(itemId);
            if (type == 8)
            {
                type = 1;
            }
            else if (type == 32)
            {
                type = 2;
            }
            else if (type == 16)
            {
                switch (itemId)
                {
                case 49:
                    type = 3;
                    break;
                case 50:
                    type = 4;
                    break;
                case 51:
                    type = 5;
                    break;
                case 52:
                    type = 6;
                    break;
                case 53:
                    type = 7;
                    break;
                case 54:
                    type = 8;
                    break;
                case 55:
                    type = 9;
                    break;
                case 56:
                    type = 11;
                    break;
                case 57:
                    type = 12;
                    break;
                case 58:
                    type = 13;
                    break;
                case 59:
                    type = 14;
                    break;
                case 60:
                    type = 15;
                    break;
                case 61:
                    type = 10;
                    break;
                case 62:
                    type = 16;
                    break;
                default:
                    type = 0;
                    break;
                }
            }
            else
            {
                type = 0;
            }
        }
        return type;
    }

    /**
     * Returns the first id in min..max with no unit, or whose unit is hidden with no health left;
     * that unit is removed so its id can be reused. Returns -1 when every id is taken.
     */
    private static final int findFreePlayerId(byte min, byte max)
    {
        int id = -1;
        GameEngine.log("iiiiiiiiiiiiddddddddddd");
        for (int i = min; i <= max; i++)
        {
            Player player = hud.findModelById((byte) i);
            if (player == null)
            {
                id = i;
                GameEngine.log("11召唤/增援id=" + id);
                return id;
            }
            else
            {
                if (player.hasStatus((byte) 1) == true && player.currentHp <= 0)
                {
                    player.removeFromWorld();
                    id = i;
                    GameEngine.log("22召唤/增援id=" + id);
                    return id;
                }
            }
        }
        GameEngine.log("33召唤/增援id=" + id);
        return id;
    }

    /**
     * Copies a unit onto team 2 under an id from 105..127 and hides it with status 1. Level, most
     * stats and every inventory item except the secondary one are copied, each with full uses
     * rather than the model's remaining uses. initPlayer then adds the secondary item once and
     * equips.
     */
    public static Player cloneUnit(Player model)
    {
        int id;
        if (model == null)
        {
            return null;
        }

        if ((id = findFreePlayerId((byte) 105, (byte) 127)) == -1)
        {
            return null;
        }

        // Clone ids are 105 and up, so initPlayer neither treats the clone as a monster nor amends
        // its stats.
        Player clone = createPlayer(model.jobClass, (byte) 2, model.tileX, model.tileY, true);

        clone.unitId = ((byte) id);
        clone.addStatus((byte) 1);
        clone.levelId = model.levelId;

        clone.statAttack = model.statAttack;
        clone.statSpeed = model.statSpeed;
        clone.statHit = model.statHit;
        clone.statAvoid = model.statAvoid;
        clone.statHp = model.statHp;
        clone.critRate = model.critRate;
        clone.statMove = model.statMove;

        int i;
        for (i = 0; i < model.inventory.size(); i++)
        {
            byte[] goods = (byte[]) model.inventory.elementAt(i);
            if (goods[0] == model.secondaryItem)
            {
                continue;
            }
            clone.addGoods(goods[0], (byte) -1);
        }

        clone.secondaryItem = model.secondaryItem;
        clone.statDefense = model.statDefense;

        initPlayer(clone);
        return clone;
    }

    /**
     * Ends one compete: clears the rival links and the bonus-item flag and counts the compete.
     */
    public static void resetCompete()
    {
        Player.lastCompetePlayer = null;
        Player.competeOpponent = null;
        competeSpawned = false;
        competeCount++;
    }

    /**
     * Spawns a helper next to the model. Team 2 models use ids 70..79, others 20..29; returns null
     * when none is free or on any exception.
     */
    public static Player newCallUpPlayer(Player callupModel, boolean register)
    {
        try
        {
            if (callupModel == null)
            {
                GameEngine.logError("newACallUpPlayer() error: _callUpPlayer==null");
            }

            int minId = 20;
            int maxId = 29;

            if (callupModel.team == 2)
            {
                minId = 70;
                maxId = 79;
            }

            int id;
            if ((id = findFreePlayerId((byte) minId, (byte) maxId)) == -1)
            {
                return null;
            }

            // The unregistered form is job 28 on team 2 at the model's tile, returned only when
            // the occupied-tile search moved its target off that tile. This form gets no id, stats
            // or initPlayer.
            if (register == false)
            {
                Player callUp = createPlayer((byte) 28, (byte) 2, callupModel.tileX, callupModel.tileY, register);

                callUp.moveToWithPath(callUp.tileX, callUp.tileY, false, true);
                if ((callUp.targetX != callUp.tileX) || (callUp.targetY != callUp.tileY))
                {
                    return callUp;
                }
                return null;

            }

            // Level is the model's level give or take 2, floored at 0.
            byte level = randomByte(callupModel.levelId - 2, callupModel.levelId + 2);
            byte jobId = callUpIds[GameEngine.randomBelow(callUpIds.length)];
            if (level >= levelThresholds[0])
            {
                // At level 9 or more the job is moved to the matching tier: job 28 (group 7) at
                // level 20 becomes 7 * 4 + 1 = 29.
                jobId = pickJobId(level, jobId);
            }


            // Helpers of a team 0 model join team 1; others keep the model's team.
            Player callUp = createPlayer(jobId, callupModel.team == 0 ? (byte) 1 : callupModel.team, callupModel.tileX, callupModel.tileY, register);


            // The destination is the unit's own tile, so it walks off only when the model occupies
            // that tile and a free neighbour exists.
            callUp.moveToWithPath(callUp.tileX, callUp.tileY, false, true);
            // createPlayer leaves jobGroup unset, and the weapon choice below depends on it.
            callUp.jobGroup = getJobGroup(callUp.jobClass);
            callUp.levelId = level;
            callUp.unitId = (byte) id;


            if (callUp.jobGroup == 7)
            {
                int weaponRoll = GameEngine.randomRange(1, 3);
                switch (weaponRoll)
                {
                case 1:
                    callUp.equippedItem = 2;
                    break;
                case 2:
                    callUp.equippedItem = 21;
                    break;
                case 3:
                    callUp.equippedItem = 26;
                    break;
                }
            }
            else if (callUp.jobGroup == 8)
            {
                callUp.equippedItem = 41;
            }
            else
            {
                callUp.equippedItem = (byte) GameEngine.randomRange(49, 54);
            }
            // Stats come from base row 10 + job class and growth row 10 + job group, and need the
            // level and weapon set above.
            makePlayerValues(callUp, 10 + callUp.jobClass, 10 + callUp.jobGroup);
            Player.initPlayer(callUp);

            return callUp;
        }
        catch (Exception e)
        {
            GameEngine.logError("newACallUpPlayer() error:" + e);
        }
        return null;
    }

    /**
     * Builds an unregistered team 2 rival for joinPlayer and records it in the compete fields.
     * Returns null on any exception.
     */
    public static Player newCompetePlayer(Player joinPlayer)
    {
        try
        {
            if (joinPlayer == null)
            {
                GameEngine.logError("newACompetePlayer() error: join_player==null");
            }

            // Example: joinPlayer level 10 rolls level 12; slot 2 gives base job 16 (group 4), 12
            // is below 24 so job 17, and unitId 103.
            byte level = randomByte(joinPlayer.levelId - 1, joinPlayer.levelId + 2);

            int slot = GameEngine.randomRange(0, 3);

            byte jobId = pickJobId(level, competeSlots[slot]);
            Player rival = createPlayer(jobId, (byte) 2, joinPlayer.tileX, joinPlayer.tileY, false);

            rival.levelId = level;
            rival.unitId = ((byte) (101 + slot));
            rival.jobGroup = getJobGroup(rival.jobClass);
            rival.skillMask = getSkillCategory(rival.jobClass);

            rival.equippedItem = pickWeapon(rival);

            if ((!competeSpawned) && (competeCount < 8))
            {
                // Chance falls by one percent per finished compete: 8% on the first, 1% on the
                // eighth.
                if (GameEngine.randomBelow(100) < 8 - competeCount)
                {
                    int itemRoll = GameEngine.randomRange(1, 87);
                    // Rolls landing on an excluded id give no item but still use up this compete's
                    // roll.
                    if ((itemRoll != 29) && (itemRoll != 30) && (itemRoll != 52) && (itemRoll != 77) && (itemRoll != 78))
                    {
                        rival.secondaryItem = ((byte) itemRoll);
                    }

                    competeSpawned = true;
                }
            }

            makePlayerValues(rival, 10 + rival.jobClass, 10 + rival.jobGroup);
            // Raises the rival's stats toward joinPlayer's by a third of each shortfall.
            amendAllValues(rival, 1, false, joinPlayer);

            initPlayer(rival);

            competeScore = 2350 + getTotalScore(rival);
            Player.competeOpponent = joinPlayer;
            Player.lastCompetePlayer = rival;
            return rival;
        }
        catch (Exception e)
        {
            GameEngine.logError("newACompetePlayer() error:" + e);
        }
        return null;
    }

    /**
     * Keeps the group of baseJobId and picks the tier from the level: group 3 at level 30 gives 3
     * * 4 + 2 = 14. At level 100 or more baseJobId is returned unchanged.
     */
    private static byte pickJobId(byte level, byte baseJobId)
    {
        byte jobGroup = getJobGroup(baseJobId);
        for (int i = 0; i < levelThresholds.length; i++)
        {
            if (level < levelThresholds[i])
            {
                return (byte) (jobGroup * 4 + i);
            }
        }
        return baseJobId;
    }

    /**
     * The first pass counts eligible weapon ids, because pick -1 never matches. The second pass
     * returns the weapon at a random index among them. With no eligible weapon the result is 0.
     */
    private static byte pickWeapon(Player model)
    {
        int pick = -1;
        for (int pass = 0; pass < 2; pass++)
        {
            int count = 0;
            for (int i = 1; i < 55; i++)
            {
                if ((i == 8) || (i == 9) || (i == 13) || (i == 14) || (i == 15) || (i == 16) || (i == 22) || (i == 30) || (i == 33) || (i == 34) || (i == 35) || (i == 36) || (i == 37) || (i == 39) || (i == 46) || (!model.hasSkill(getAttackClass((byte) i))))
                {
                    continue;
                }
                if (pick == count)
                {
                    GameEngine.log("getWeaponIdbySkillList: " + i);
                    return (byte) i;
                }
                count++;
            }
            if (count == 0)
            {
                return 0;
            }
            pick = GameEngine.randomBelow(count);
        }
        return 0;
    }

    /**
     * Fills all eight stats from one base row and one growth row. Attack's random extra is up to 3
     * (0 with a class 16 weapon), crit's 5, move's 0, the rest 2; team 0 units get no random
     * extra. Exceptions are logged and leave stats partly filled.
     */
    public static void makePlayerValues(Player model, int baseRow, int growthRow)
    {
        try
        {
            byte[] growth = growRateTable[growthRow];
            byte[] base = baseStatTable[baseRow];
            model.statAttack = calcStat(model, (byte) 0, base, growth, getAttackClass(model.equippedItem) == 16 ? 0 : 3);
            model.statDefense = calcStat(model, (byte) 1, base, growth, 2);
            model.statSpeed = calcStat(model, (byte) 2, base, growth, 2);
            model.statHit = calcStat(model, (byte) 3, base, growth, 2);
            model.statAvoid = calcStat(model, (byte) 4, base, growth, 2);
            model.critRate = calcStat(model, (byte) 5, base, growth, 5);
            model.statHp = calcStat(model, (byte) 6, base, growth, 2);
            model.statMove = calcStat(model, (byte) 7, base, growth, 0);
        }
        catch (Exception e)
        {
            GameEngine.logError("makePlayerValues() error!!!!!!!!!!!!!!!!!!!!!id:" + model.unitId + e);
        }
    }

    /**
     * Value is base + growth * (level + 1) / 100: base 5, growth 60, level 9 gives 5 + 600 / 100 =
     * 11. Monsters get 20 more health. Values above the cap, or negative, become the cap.
     */
    private static final byte calcStat(Player model, byte statIndex, byte[] baseStats, byte[] growth, int randomMax)
    {
        if ((model == null) || (baseStats == null) || (growth == null))
        {
            return 0;
        }

        int value = baseStats[statIndex] + growth[statIndex] * (model.levelId + 1) / 100;
        if (model.team != 0)
        {
            value += GameEngine.randomRange(0, randomMax);
        }

        if ((model.isMonster()) && (statIndex == 6))
        {
            value += 20;
        }
        if ((value > maxStats[statIndex]) || (value < 0))
        {
            value = maxStats[statIndex];
        }

        return (byte) value;
    }

    /**
     * Indices 8 and 9 both hold the level, so they line up with teamMaxStats, where index 9 is
     * the team's average level. Index 10 is the experience bonus.
     */
    private static final byte[] getStatArray(Player model)
    {
        byte[] statArray = new byte[11];
        statArray[0] = model.statAttack;
        statArray[1] = model.statDefense;
        statArray[2] = model.statSpeed;
        statArray[3] = model.statHit;
        statArray[4] = model.statAvoid;
        statArray[5] = model.critRate;
        statArray[6] = model.statHp;
        statArray[7] = model.statMove;
        statArray[8] = model.levelId;
        statArray[9] = model.levelId;
        statArray[10] = ((byte) getExpBonus(model));
        return statArray;
    }

    /**
     * Folds every team 0 unit into teamMaxStats. Move (index 7) is not tracked and stays 0. Index
     * 9 is the integer average level: levels 10 and 13 give 11.
     */
    public static void updateTeamAverages()
    {
        if (Player.teamMaxStats == null)
        {
            teamMaxStats = new byte[11];
        }
        int levelSum = 0;
        int teamSize = 0;
        int size = hud.unitList.size();
        for (int k = 0; k < size; k++)
        {
            Player model = (Player) hud.unitList.elementAt(k);
            if (model.team != 0)
            {
                continue;
            }
            levelSum += model.levelId;
            teamSize++;
            if (model.statAttack > Player.teamMaxStats[0])
            {
                Player.teamMaxStats[0] = model.statAttack;
            }
            if (model.statDefense > Player.teamMaxStats[1])
            {
                Player.teamMaxStats[1] = model.statDefense;
            }
            if (model.statSpeed > Player.teamMaxStats[2])
            {
                Player.teamMaxStats[2] = model.statSpeed;
            }
            if (model.statHit > Player.teamMaxStats[3])
            {
                Player.teamMaxStats[3] = model.statHit;
            }
            if (model.statAvoid > Player.teamMaxStats[4])
            {
                Player.teamMaxStats[4] = model.statAvoid;
            }
            if (model.critRate > Player.teamMaxStats[5])
            {
                Player.teamMaxStats[5] = model.critRate;
            }
            if (model.statHp > Player.teamMaxStats[6])
            {
                Player.teamMaxStats[6] = model.statHp;
            }
            if (model.levelId > Player.teamMaxStats[8])
            {
                Player.teamMaxStats[8] = model.levelId;
            }
            int expBonus = getExpBonus(model);
            if (expBonus > Player.teamMaxStats[10])
            {
                Player.teamMaxStats[10] = ((byte) expBonus);
            }
        }
        if (teamSize != 0)
        {
            Player.teamMaxStats[9] = ((byte) (levelSum / teamSize));
        }
    }

    /**
     * Team 0 is never changed. Each other stat grows by amendValue and is capped at 99, not at
     * maxStats; experience grows by ten times the bonus-index amend, capped at 800.
     */
    private static int amendAllValues(Player model, int amendType, boolean useTeam, Player teamModel)
    {
        if (model.team == 0)
        {
            return 0;
        }
        model.statAttack = ((byte) (model.statAttack + amendValue(model, (byte) 0, useTeam, teamModel)));
        if (model.statAttack > 99)
        {
            model.statAttack = 99;
        }
        model.statDefense = ((byte) (model.statDefense + amendValue(model, (byte) 1, useTeam, teamModel)));
        if (model.statDefense > 99)
        {
            model.statDefense = 99;
        }
        model.statSpeed = ((byte) (model.statSpeed + amendValue(model, (byte) 2, useTeam, teamModel)));
        if (model.statSpeed > 99)
        {
            model.statSpeed = 99;
        }
        model.statHit = ((byte) (model.statHit + amendValue(model, (byte) 3, useTeam, teamModel)));
        if (model.statHit > 99)
        {
            model.statHit = 99;
        }
        model.statAvoid = ((byte) (model.statAvoid + amendValue(model, (byte) 4, useTeam, teamModel)));
        if (model.statAvoid > 99)
        {
            model.statAvoid = 99;
        }
        model.critRate = ((byte) (model.critRate + amendValue(model, (byte) 5, useTeam, teamModel)));
        if (model.critRate > 99)
        {
            model.critRate = 99;
        }
        model.statHp = ((byte) (model.statHp + amendValue(model, (byte) 6, useTeam, teamModel)));
        if (model.statHp > 99)
        {
            model.statHp = 99;
        }
        model.experience += amendValue(model, (byte) 10, useTeam, teamModel) * 10;
        if (model.experience > 800)
        {
            model.experience = 800;
        }
        return 0;
    }

    /**
     * Returns a status bonus (attackBonus for index 0, defenseBonus for 4) plus a third of the
     * shortfall against a reference. The reference is teamMaxStats when useTeam is set, else
     * teamModel, else mainPlayer for non-ranged team 1 units. Reference attack 30 against own 21
     * adds 3.
     */
    private static int amendValue(Player model, byte baseIndex, boolean useTeam, Player teamModel)
    {
        try
        {
            if (model == null)
            {
                return 0;
            }
            int value = 0;
            byte[] ownStats = getStatArray(model);
            if (baseIndex == 0)
            {
                value = model.attackBonus;
            }
            if (baseIndex == 3)
            {
                value = zeroValueA();
            }
            if (baseIndex == 4)
            {
                value = model.defenseBonus + zeroValueC();
            }
            byte[] referenceStats = null;
            if (useTeam)
            {
                referenceStats = Player.teamMaxStats;
            }
            else if (teamModel != null)
            {
                referenceStats = getStatArray(teamModel);
            }
            else if ((mainPlayer != null) && (model.team == 1))
            {
                if (!isRangedJob(model.jobGroup))
                {
                    referenceStats = getStatArray(mainPlayer);
                }
            }
            // With no reference, or teamMaxStats still null, only the status bonus is returned.
            if (referenceStats == null)
            {
                return value;
            }
            if (referenceStats[baseIndex] > ownStats[baseIndex])
            {
                value += (referenceStats[baseIndex] - ownStats[baseIndex]) / 3;
            }
            return value;
        }
        catch (Exception e)
        {
            GameEngine.logError("amendValue() error:" + e);
        }
        return 0;
    }

    /**
     * overage is not used and no teamModel is passed, so for a team 0 unit this is just the status
     * bonus for indices 0 and 4 and 0 for the others.
     */
    public static int getAmend(Player model, byte statIndex, int overage, boolean useTeam)
    {
        return amendValue(model, statIndex, useTeam, null);
    }

    /**
     * Negative results become 0: level 1 minus 2 gives 0.
     */
    private static byte randomByte(int min, int max)
    {
        byte value = 0;
        if ((value = (byte) GameEngine.randomRange(min, max)) <= 0)
        {
            value = 0;
        }
        return value;
    }

    /**
     * Finishes any spawned unit; the order matters. Stats are amended before health is filled, the
     * job group is set before texts, and the mask before equipping. Both item ids are added with
     * full uses; an id of 0 is refused by addGoods.
     */
    public static void initPlayer(Player model)
    {
        if (model == null)
        {
            GameEngine.logError("Model.initPlayer() error!");
        }
        // Monsters and team 2 units with ids below 10 are raised toward the team 0 maxima, so
        // updateTeamAverages should have run first.
        if ((model.isMonster()) || ((model.unitId < 10) && (model.team == 2)))
        {
            amendAllValues(model, 1, true, null);
        }
        model.currentHp = model.statHp;
        model.jobGroup = getJobGroup(model.jobClass);
        model.updateNameText();
        model.updateTitleText();
        model.updatePortrait();
        model.skillMask = getSkillCategory(model.jobClass);
        model.addGoods(model.equippedItem, (byte) -1);
        model.addGoods(model.secondaryItem, (byte) -1);
        model.equipFirstAvailable();
    }

    /**
     * Job group is jobId / 4, so job 17 is group 4. -1 is special-cased because -1 / 4 would give
     * 0.
     */
    public static byte getJobGroup(byte jobId)
    {
        byte jobGroup = -1;
        if (jobId == -1)
        {
            return jobGroup;
        }
        jobGroup = (byte) (jobId / 4);
        return jobGroup;
    }

    /**
     * Only team 2 units with ids 80..94 count.
     */
    public final boolean isMonster()
    {
        if ((team == 2) && (unitId >= 80) && (unitId <= 94))
        {
            return true;
        }
        return false;
    }

    /**
     * Job group 11 is the boss group: it uses the boss animations on the map and rides the boss
     * plane in fights.
     */
    public final boolean isBoss()
    {
        return jobGroup == 11;
    }

    /**
     * Groups 7, 8, 9 and 10 get a generic name, no mainPlayer reference in amendValue or
     * getExpBonus, and are the targets of magic weapon bonuses.
     */
    public static boolean isRangedJob(byte job)
    {
        if ((job == 7) || (job == 8) || (job == 10) || (job == 9))
        {
            return true;
        }
        return false;
    }

    /**
     * The first matching rule sets the name. Example: team 2 unit 102 outside sub-mode 1 skips
     * every earlier rule and gets string 233 + 1 = 234.
     */
    public final void updateNameText()
    {
        if ((isRangedJob(jobGroup)) && (!isMonster()))
        {
            unitName = GameScreen.getString(237);
            return;
        }
        if (unitId < 10)
        {
            unitName = GameScreen.getString(206 + unitId);
            return;
        }
        if (unitId == 83)
        {
            unitName = GameScreen.getString(221);
            return;
        }
        if (unitId == 89)
        {
            unitName = GameScreen.getString(222);
            return;
        }
        if (jobGroup == 6)
        {
            unitName = GameScreen.getString(205);
            return;
        }
        if ((unitId >= 105) && (unitId <= 127) && (hud.aiMode == 5))
        {
            unitName = GameScreen.getString(205);
            return;
        }
        if (team != 2)
        {
            unitName = GameScreen.getString(216);
            return;
        }
        if ((team == 2) && (hud.subMode == 1) && (hud.aiMode != 8) && (hud.aiMode != 9) && (hud.aiMode > 3))
        {
            unitName = GameScreen.getString(216);
            return;
        }
        if (unitId >= 80)
        {
            if (unitId <= 100)
            {
                unitName = GameScreen.getString(218 + (unitId - 80));
                return;
            }
            if (unitId <= 104)
            {
                unitName = GameScreen.getString(233 + (unitId - 101));
                return;
            }
        }
        unitName = GameScreen.getString(217);
    }

    /**
     * Titles come from string 238 + jobClass or 285 + jobClass - 4. Group 6 returns first, so the
     * team 2 branch here covers groups 1..5. Unit 82 always ends with string 283.
     */
    public final void updateTitleText()
    {
        if (jobGroup == 6)
        {
            jobTitle = GameScreen.getString(238 + jobClass);
            return;
        }
        if ((team == 2) && (jobGroup >= 1) && (jobGroup <= 6))
        {
            jobTitle = GameScreen.getString(285 + jobClass - 4);
            if ((unitId < 10) && (hud.subMode == 0))
            {
                jobTitle = GameScreen.getString(285 + jobClass - 4);
            }
            else if (((unitId < 10) && (hud.subMode == 1)) || (hud.aiMode == 7))
            {
                jobTitle = GameScreen.getString(238 + jobClass);
            }
        }
        else
        {
            jobTitle = GameScreen.getString(238 + jobClass);
            if ((unitId < 10) && (hud.subMode == 0))
            {
                jobTitle = GameScreen.getString(238 + jobClass);
            }
            else if ((unitId < 10) && (hud.subMode == 1))
            {
                jobTitle = GameScreen.getString(285 + jobClass - 4);
            }
        }
        if (unitId == 82)
        {
            jobTitle = GameScreen.getString(283);
        }
    }

    /**
     * Ids below 10 use their own portrait, job 44 uses 21, ids 80..92 use 11 onward; any other
     * unit keeps its current index.
     */
    public final void updatePortrait()
    {
        if (unitId < 10)
        {
            portraitIndex = unitId;
            return;
        }
        if (jobClass == 44)
        {
            portraitIndex = 21;
            return;
        }
        if ((unitId >= 80) && (unitId <= 92))
        {
            portraitIndex = ((byte) (11 + (unitId - 80)));
            return;
        }
    }

    /**
     * Weapon class bit by id band: 30 is in 25..37 and gives 4. Ids 70..100 give 64, 101 and 102
     * give 1, and ids of 0 or below or from 103 up give -1.
     */
    public static byte getAttackClass(byte itemType)
    {
        if (itemType <= 0)
        {
            return -1;
        }
        if ((itemType == 101) || (itemType == 102))
        {
            return 1;
        }
        if (itemType < 15)
        {
            return 1;
        }
        if (itemType < 25)
        {
            return 2;
        }
        if (itemType < 38)
        {
            return 4;
        }
        if (itemType < 49)
        {
            return 8;
        }
        if (itemType < 63)
        {
            return 16;
        }
        if (itemType < 70)
        {
            return 32;
        }
        if (itemType < 101)
        {
            return 64;
        }
        return -1;
    }

    /**
     * Icon frame in the goods sheet by the same bands as getAttackClass, with items 70..100 split
     * into sub-bands 6 to 12.
     */
    public static byte getSkillIconIndex(byte itemId)
    {
        if (itemId <= 0)
        {
            return -1;
        }
        if ((itemId == 101) || (itemId == 102))
        {
            return 0;
        }
        if (itemId < 15)
        {
            return 0;
        }
        if (itemId < 25)
        {
            return 1;
        }
        if (itemId < 38)
        {
            return 3;
        }
        if (itemId < 49)
        {
            return 4;
        }
        if (itemId < 63)
        {
            return 5;
        }
        if (itemId < 70)
        {
            return 2;
        }
        if (itemId < 101)
        {
            if (itemId <= 72)
            {
                return 6;
            }
            if (itemId <= 73)
            {
                return 7;
            }
            if (itemId <= 74)
            {
                return 8;
            }
            if (itemId <= 78)
            {
                return 9;
            }
            if (itemId <= 86)
            {
                return 10;
            }
            if (itemId <= 89)
            {
                return 11;
            }
            if (itemId <= 100)
            {
                return 12;
            }
        }

        return -1;
    }

    /**
     * Straight-line walk without the markMap trace or the occupied-tile search.
     */
    public final void moveTo(int destX, int destY, boolean useMarkMap)
    {
        moveToWithPath(destX, destY, useMarkMap, false);
    }

    /**
     * With useMarkMap set, the path is traced back through hud.markMap, so markMoveArea must have
     * filled it first. Otherwise a straight path is built, all of x first, then all of y.
     */
    public final void moveToWithPath(int destX, int destY, boolean useMarkMap, boolean avoidOccupied)
    {
        if (useMarkMap)
        {
            path = findPath(tileX, tileY, destX, destY);
        }
        else
        {
            if (avoidOccupied)
            {
                // 目标格被占用时，改走到相邻的空格
                if (hud.getModel(destX, destY) != null)
                {
                    // Neighbours sharing the destination's row or column are tried left, up, down,
                    // right; the first free one on the map is used. If none is free the
                    // destination stays.
                    int found = 0;
                    for (int i = destX - 1; i <= destX + 1; i++)
                    {
                        for (int j = destY - 1; j <= destY + 1; j++)
                        {
                            if (((((i != destX) || (j != destY)) && (i == destX)) || (j == destY)) && (hud.getModel(i, j) == null) && (i >= 0) && (i < hud.mapCols) && (j >= 0) && (j < hud.mapRows))
                            {
                                destX = i;
                                destY = j;
                                found = 1;
                                break;
                            }
                        }
                        if (found != 0)
                        {
                            break;
                        }
                    }
                }
            }
            // The path lists every tile, x first, then y: from (2,3) to (4,2) it is (2,3), (3,3),
            // (4,3), (4,2).
            path = new Vector();
            short[] start = new short[2];
            start[0] = tileX;
            start[1] = tileY;
            path.addElement(start);
            short column = tileX;
            int countX;
            if ((countX = Math.abs(destX - tileX)) > 0)
                for (int i = 0; i < countX; i++)
                {
                    // The term (destX - tileX) / countX is always +1 or -1.
                    column = (short) (column + ((destX - tileX) / countX));

                    short[] step = {column, tileY};
                    path.addElement(step);
                }
            short row = tileY;
            int countY;
            if ((countY = Math.abs(destY - tileY)) > 0)
            {
                for (int i = 0; i < countY; i++)
                {
                    row = (short) (row + ((destY - tileY) / countY));

                    short[] step = {column, row};
                    path.addElement(step);
                }
            }
        }
        targetX = ((byte) destX);
        targetY = ((byte) destY);
        // Index 1 skips the starting tile, so update heads for the first real step.
        pathIndex = 1;
        actionState = 1;
    }

    // 沿距离表向起点回溯生成路径
    public final Vector findPath(int startX, int startY, int endX, int endY)
    {
        // From the end it moves to the neighbour with the highest markMap value (ties prefer up,
        // down, left, right; off-map cells count 0) and recurses until it reaches the start. The
        // returned list runs from start to end.
        Vector result = null;
        short[] target = new short[2];
        target[0] = ((short) endX);
        target[1] = ((short) endY);
        if ((startX == endX) && (startY == endY))
        {
            Vector path = new Vector();
            path.addElement(target);
            return path;
        }
        int up = 0;
        int down = 0;
        int left = 0;
        int right = 0;
        if (endY > 0)
        {
            up = hud.markMap[(endY - 1)][endX];
        }
        if (endY < hud.mapRows - 1)
        {
            down = hud.markMap[(endY + 1)][endX];
        }
        if (endX > 0)
        {
            left = hud.markMap[endY][(endX - 1)];
        }
        if (endX < hud.mapCols - 1)
        {
            right = hud.markMap[endY][(endX + 1)];
        }
        int max = Math.max(Math.max(up, down), Math.max(left, right));
        if (max == up)
        {
            result = findPath(startX, startY, endX, endY - 1);
        }
        else if (max == down)
        {
            result = findPath(startX, startY, endX, endY + 1);
        }
        else if (max == left)
        {
            result = findPath(startX, startY, endX - 1, endY);
        }
        else if (max == right)
        {
            result = findPath(startX, startY, endX + 1, endY);
        }
        result.addElement(target);
        return result;
    }

    /**
     * Targets within the equipped weapon's range.
     */
    public final Player[] findTargetsInRange(int centerX, int centerY, byte filterType)
    {
        return collectTargets(centerX, centerY, getItemProperty((byte) 3), getItemProperty((byte) 4), filterType);
    }

    /**
     * Scans the Manhattan ring startDist..endDist around a center. Filter 0 collects enemies, plus
     * a new obstacle placeholder (job -1, team -1, state 4) on each empty terrain-9 tile. Filter 2
     * collects allies, including this unit when startDist is 0. Other filters return an empty
     * array.
     */
    public final Player[] collectTargets(int centerX, int centerY, int startDist, int endDist, byte filterType)
    {
        Vector targets = new Vector();
        int minX = centerX - endDist;
        if (minX < 0)
        {
            minX = 0;
        }
        int minY = centerY - endDist;
        if (minY < 0)
        {
            minY = 0;
        }
        int maxX = centerX + endDist;
        if (maxX >= hud.mapCols)
        {
            maxX = hud.mapCols - 1;
        }
        int maxY = centerY + endDist;
        if (maxY >= hud.mapRows)
        {
            maxY = hud.mapRows - 1;
        }
        for (int cellX = minX; cellX <= maxX; cellX++)
        {
            for (int cellY = minY; cellY <= maxY; cellY++)
            {
                int distance;
                if (((distance = Math.abs(cellX - centerX) + Math.abs(cellY - centerY)) < startDist) || (distance > endDist))
                {
                    continue;
                }
                Player target;
                if (filterType == 0)
                {
                    if ((target = hud.getModel(cellX, cellY)) != null)
                    {
                        if (hud.colorGroup[target.team] != hud.colorGroup[team])
                        {
                            targets.addElement(target);
                        }
                    }
                    else if (hud.terrainAt(cellX, cellY) == 9)
                    {
                        Player obstacle = createPlayer((byte) -1, (byte) -1, cellX, cellY, false);
                        obstacle.actionState = 4;
                        targets.addElement(obstacle);
                    }

                }
                else if (filterType == 2)
                {
                    if (((target = hud.getModel(cellX, cellY)) != null) && (hud.colorGroup[target.team] == hud.colorGroup[team]))
                    {
                        targets.addElement(target);
                    }
                }
            }
        }
        Player[] result = new Player[targets.size()];
        targets.copyInto(result);

        return result;
    }

    public final void markMoveArea(byte[][] reachable)
    {
        // The budget is statMove + 1. The starting cell stores that value, and each cell gets the
        // budget left on arrival.
        fillReach(reachable, tileX, tileY, statMove + 1, -1, jobGroup, team, false, jobClass);
    }

    /**
     * Depth-first fill that writes each cell's remaining budget. A cell is revisited only with a
     * larger budget than it holds. The direction code stops the walk from stepping straight back.
     * With targetFound set, the fill stops at the first empty cell it reaches and returns true.
     */
    public static boolean fillReach(byte[][] reachable, int x, int y, int range, int fromDirection, byte job, byte team, boolean targetFound, byte jobClass)
    {
        if (range <= reachable[y][x])
        {
            return false;
        }
        // On a zeroed map a cell needs a budget of at least 1: statMove 2 marks the start with 3,
        // one step with 2, two steps with 1, and no further on cost-1 ground.
        reachable[y][x] = ((byte) range);
        if (targetFound)
        {
            if (hud.getModel(x, y) == null)
            {
                return true;
            }
        }
        int remaining;
        if (fromDirection != 1)
        {
            if ((remaining = range - tileCost(x, y - 1, job, team, jobClass)) >= 0)
            {
                if ((fillReach(reachable, x, y - 1, remaining, 2, job, team, targetFound, jobClass)) && (targetFound))
                {
                    return true;
                }
            }
        }
        if (fromDirection != 2)
        {
            if ((remaining = range - tileCost(x, y + 1, job, team, jobClass)) >= 0)
            {
                if ((fillReach(reachable, x, y + 1, remaining, 1, job, team, targetFound, jobClass)) && (targetFound))
                {
                    return true;
                }
            }
        }
        if (fromDirection != 4)
        {
            if ((remaining = range - tileCost(x - 1, y, job, team, jobClass)) >= 0)
            {
                if ((fillReach(reachable, x - 1, y, remaining, 8, job, team, targetFound, jobClass)) && (targetFound))
                {
                    return true;
                }
            }
        }
        if (fromDirection != 8)
        {
            if ((remaining = range - tileCost(x + 1, y, job, team, jobClass)) >= 0)
            {
                if ((fillReach(reachable, x + 1, y, remaining, 4, job, team, targetFound, jobClass)) && (targetFound))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Off-map cells cost 10000 and enemy-held cells 1000, so the fill never enters them; allied
     * cells cost their terrain.
     */
    private static int tileCost(int x, int y, byte job, byte team, byte jobClass)
    {
        if ((x < 0) || (y < 0) || (x >= hud.mapCols) || (y >= hud.mapRows))
        {
            return 10000;
        }
        Player occupant;
        if (((occupant = hud.getModel(x, y)) != null) && (hud.colorGroup[occupant.team] != hud.colorGroup[team]))
        {
            return 1000;
        }
        byte terrain = hud.terrainAt(x, y);
        // Group 10, group 4 from job 18 and group 0 from job 3 pay 2 on terrain 5 and 6 and 1
        // elsewhere, ignoring the terrain table.
        if ((job == 10) || ((job == 4) && (jobClass >= 18)) || ((job == 0) && (jobClass >= 3)))
        {
            if ((terrain == 6) || (terrain == 5))
            {
                return 2;
            }
            return 1;
        }
        // Other groups have a few overrides: group 2 pays 2 on terrain 0, group 4 pays 3 on
        // terrain 3 and 4, groups 6 and 9 pay 2 on terrain 4; the rest use NetworkClient.costs.
        if ((job == 2) && (terrain == 0))
        {
            return 2;
        }
        if ((job == 4) && (terrain == 3))
        {
            return 3;
        }
        if (terrain == 4)
        {
            if (job == 4)
            {
                return 3;
            }
            if ((job == 6) || (job == 9))
            {
                return 2;
            }
        }
        return NetworkClient.costs[terrain];
    }

    /**
     * Damage from attacker to an optional target. Types 0 and 1 use attack plus weapon power, type
     * 2 is avoid + 10, others use avoid plus weapon power. Example: attack 20, weapon 8 doubled to
     * 16 gives 36; advantage makes 37, defense 12 leaves 25, a critical makes 50, and the target's
     * item 44 halves it to 25. The result is at least 1.
     */
    public static int calcAttack(Player fromModel, byte equipmentId, Player toModel, boolean critical)
    {
        if (fromModel == null)
        {
            GameEngine.logError("calAtc() error: modelFrom==null!!!!");
            return -1;
        }
        if (equipmentId == 0)
        {
            return 0;
        }
        byte animType = getAnimationType(equipmentId);
        int damage;
        switch (animType)
        {
        case 0:
        case 1:
            int weaponAttack = getGoodsProperty((byte) 0, equipmentId);
            if (hasSkillBonus(equipmentId, toModel))
            {
                weaponAttack *= 2;
            }
            damage = fromModel.statAttack + getAmend(fromModel, (byte) 0, 2, false) + weaponAttack;
            break;
        case 2:
            damage = fromModel.statAvoid + 10;
            break;

        default:
            damage = fromModel.statAvoid + getAmend(fromModel, (byte) 4, 2, false) + getGoodsProperty((byte) 0, equipmentId);
        }
        // Item 99 adds the attacker's missing health; weapons 32 and 102 add it again when there
        // is a target.
        if (hasGoods(fromModel, (byte) 99))
        {
            damage += fromModel.statHp - fromModel.currentHp;
        }
        if (toModel != null)
        {
            if (hasAdvantage(fromModel, toModel))
            {
                damage++;
            }
            else if (hasAdvantage(toModel, fromModel))
            {
                damage--;
            }
        }
        if (toModel != null)
        {
            if ((equipmentId == 32) || (equipmentId == 102))
            {
                damage += fromModel.statHp - fromModel.currentHp;
            }
            // The condition works out to: every weapon except 62 and 12 is reduced by defense.
            if (((equipmentId != 62) || (equipmentId == 102)) && (equipmentId != 12))
            {
                damage -= calcDefense(toModel, fromModel);
            }
            if (critical)
            {
                damage *= 2;
            }
            if ((toModel.equippedItem == 44) || (hasGoods(toModel, (byte) 94)))
            {
                damage >>= 1;
            }
        }

        if (damage <= 0)
        {
            damage = 1;
        }
        return damage;
    }

    /**
     * Weapon triangle: class 1 beats 4, 4 beats 2, 2 beats 1, and among 49..54 the pairs 51/52
     * beat 49/50, 53/54 beat 51/52, 49/50 beat 53/54. Items 33, 34 or 35 on either side, or any
     * hasSkillBonus match, cancel it.
     */
    public static boolean hasAdvantage(Player attacker, Player defender)
    {
        if ((attacker.equippedItem == 33) || (defender.equippedItem == 33))
        {
            return false;
        }
        if ((attacker.equippedItem == 34) || (defender.equippedItem == 34))
        {
            return false;
        }
        if ((attacker.equippedItem == 35) || (defender.equippedItem == 35))
        {
            return false;
        }
        if (hasSkillBonus(attacker.equippedItem, defender))
        {
            return false;
        }
        if (hasSkillBonus(defender.equippedItem, attacker))
        {
            return false;
        }
        byte attackerClass = getAttackClass(attacker.equippedItem);
        byte defenderClass = getAttackClass(defender.equippedItem);
        if ((attackerClass == 1) && (defenderClass == 4))
        {
            return true;
        }
        if ((attackerClass == 4) && (defenderClass == 2))
        {
            return true;
        }
        if ((attackerClass == 2) && (defenderClass == 1))
        {
            return true;
        }
        if (((attacker.equippedItem == 51) || (attacker.equippedItem == 52)) && ((defender.equippedItem == 49) || (defender.equippedItem == 50)))
        {
            return true;
        }
        if (((attacker.equippedItem == 53) || (attacker.equippedItem == 54)) && ((defender.equippedItem == 51) || (defender.equippedItem == 52)))
        {
            return true;
        }
        if (((attacker.equippedItem == 49) || (attacker.equippedItem == 50)) && ((defender.equippedItem == 53) || (defender.equippedItem == 54)))
        {
            return true;
        }
        return false;
    }

    /**
     * Hit is 3 * (statDefense + amend) + weapon property 1 + experience bonus, ±15 for advantage
     * and +20 with item 100, clamped to 0..200. Against a defender its calcCritRate is subtracted
     * and the result clamped to 0..100: 45 + 70 + 5 = 120 minus 40 gives 80.
     */
    public static int calcHit(Player attacker, byte weaponId, Player defender)
    {
        int hit = 3 * (attacker.statDefense + getAmend(attacker, (byte) 1, 2, false)) + getGoodsProperty((byte) 1, weaponId) + getExpBonus(attacker);
        if (defender != null)
        {
            if (hasAdvantage(attacker, defender))
            {
                hit += 15;
            }
            else if (hasAdvantage(defender, attacker))
            {
                hit -= 15;
            }
        }
        if (hasGoods(attacker, (byte) 100))
        {
            hit += 20;
        }
        if (hit < 0)
        {
            hit = 0;
        }
        if (hit > 200)
        {
            hit = 200;
        }
        if (defender != null)
        {
            if ((hit -= calcCritRate(defender, defender.equippedItem)) < 0)
            {
                hit = 0;
            }
            if (hit > 100)
            {
                hit = 100;
            }
        }
        return hit;
    }

    /**
     * Evade adds missing health with item 93 and becomes 0 when either side carries item 95. It is
     * capped at 99 with no lower bound.
     */
    public static int calcEvade(Player attacker, byte weaponId, Player defender)
    {
        int evade = attacker.statDefense + getAmend(attacker, (byte) 1, 2, false) + getGoodsProperty((byte) 2, weaponId) + getExpBonus(attacker);
        if (hasGoods(attacker, (byte) 93))
        {
            evade += attacker.statHp - attacker.currentHp;
        }
        if ((defender != null) && ((hasGoods(defender, (byte) 95)) || (hasGoods(attacker, (byte) 95))))
        {
            evade = 0;
        }
        if (evade > 99)
        {
            evade = 99;
        }
        return evade;
    }

    /**
     * The defense kind follows the attacker's equipped item: physical for types 0 and 1, none for
     * 2, magic otherwise. Negative defense counts as 0.
     */
    private static final int calcDefense(Player defender, Player attacker)
    {
        int defense = 0;
        switch (getAnimationType(attacker.equippedItem))
        {
        case 0:
        case 1:
            defense = calcPhysicalDefense(defender);
            break;
        case 2:
            defense = 0;
            break;
        default:
            defense = calcMagicDefense(defender);
        }
        if (defense < 0)
        {
            defense = 0;
        }
        return defense;
    }

    /**
     * Terrain adds NetworkClient.bonusAtk at the unit's tile. Only the first of items 75 (+4), 76
     * (+8), 101 (+5) found in that order counts.
     */
    private static final int calcPhysicalDefense(Player model)
    {
        int defense = model.statHit + getAmend(model, (byte) 3, 2, false);
        defense += NetworkClient.bonusAtk[hud.terrainAt(model.tileX, model.tileY)];
        if (hasGoods(model, (byte) 75))
        {
            defense += 4;
        }
        else if (hasGoods(model, (byte) 76))
        {
            defense += 8;
        }
        else if (hasGoods(model, (byte) 101))
        {
            defense += 5;
        }
        return defense;
    }

    private static final int calcMagicDefense(Player model)
    {
        // The shift applies to the whole sum: avoid 21 with no amend gives 10, and item 77 adds 4.
        int defense = model.statAvoid + getAmend(model, (byte) 4, 2, false) >> 1;
        if (hasGoods(model, (byte) 77))
        {
            defense += 4;
        }
        return defense;
    }

    /**
     * Rate is crit + 2 * attack speed + amend + terrain bonusDef, clamped to 0..200: crit 10 and
     * speed 12 on a +5 tile give 39. calcHit subtracts it, so it acts as the defender's dodge.
     */
    public static int calcCritRate(Player model, byte weaponId)
    {
        int rate = model.critRate + model.getAttackSpeed(weaponId) * 2 + getAmend(model, (byte) 5, 2, false) + zeroValueB();
        rate += NetworkClient.bonusDef[hud.terrainAt(model.tileX, model.tileY)];
        if (rate > 200)
        {
            rate = 200;
        }
        if (rate <= 0)
        {
            rate = 0;
        }
        return rate;
    }

    /**
     * True when the first unit's attack speed exceeds the second's by 5 or more.
     */
    public static boolean isMuchStronger(Player model1, Player model2)
    {
        if (model1.getAttackSpeed(model1.equippedItem) - model2.getAttackSpeed(model2.equippedItem) >= 5)
        {
            return true;
        }
        return false;
    }

    /**
     * Speed plus amend minus the weapon's property 5, so a heavier weapon lowers it.
     */
    private int getAttackSpeed(byte weaponId)
    {
        return statSpeed + getAmend(this, (byte) 2, 2, false) - getGoodsProperty((byte) 5, weaponId);
    }

    /**
     * A miss earns 1. A kill on a monster earns 40 + score gap / 3, kept within 30..100; any other
     * kill earns 30 + gap / 3, at least 10, divided by the level gap beyond 1, then capped at 100.
     * Level 15 killing level 12 with scores 300 against 330 gives 40, divided by 2, so 20. Leader
     * kills are halved.
     */
    public final int calcExpGain(Player target, boolean killed, boolean hit, boolean byLeader)
    {
        if (!hit)
        {
            return 1;
        }

        int gain = 0;
        if ((killed) && (target != null))
        {
            if (target.isMonster())
            {
                gain = Math.max(40 + (getTotalScore(target) - getTotalScore(this)) / 3, 30);
                if (gain > 100)
                {
                    gain = 100;
                }
            }
            else
            {
                gain = Math.max(30 + (getTotalScore(target) - getTotalScore(this)) / 3, 10);

                int levelGap;
                if ((levelGap = levelId - target.levelId - 1) > 0)
                {
                    gain /= levelGap;
                }
                if (gain > 100)
                {
                    gain = 100;
                }
            }

            if (byLeader)
            {
                gain /= 2;
            }

        }
        else
        {
            // Non-lethal hits earn by level: level 10 earns 12, level 27 earns 2, level 28 and up
            // 1; any level below 10 earns 12.
            switch (levelId + 1)
            {
            case 11:
                gain = 12;
                break;
            case 12:
                gain = 11;
                break;
            case 13:
                gain = 11;
                break;
            case 14:
                gain = 10;
                break;
            case 15:
                gain = 10;
                break;
            case 16:
                gain = 9;
                break;
            case 17:
                gain = 9;
                break;
            case 18:
                gain = 8;
                break;
            case 19:
                gain = 8;
                break;
            case 20:
                gain = 7;
                break;
            case 21:
                gain = 7;
                break;
            case 22:
                gain = 6;
                break;
            case 23:
                gain = 6;
                break;
            case 24:
                gain = 5;
                break;
            case 25:
                gain = 4;
                break;
            case 26:
                gain = 3;
                break;
            case 27:
                gain = 2;
                break;
            case 28:
                gain = 2;
                break;
            default:
                gain = 1;
                break;
            }

            if (levelId < 10)
                gain = 12;
        }

        if (isSpearUser())
        {
            gain *= 2;
        }
        if (gain <= 0)
        {
            gain = 1;
        }
        return gain;
    }

    /**
     * One tenth of experience, plus half of mainPlayer's tenth for non-ranged team 1 units, capped
     * at 99: 250 experience with a mainPlayer at 300 gives 25 + 15 = 40.
     */
    public static int getExpBonus(Player model)
    {
        int bonus = model.experience / 10;
        if ((mainPlayer != null) && (!isRangedJob(model.jobGroup)) && (model.team == 1))
        {
            bonus += (mainPlayer.experience / 10 >> 1);
        }
        if (bonus >= 99)
        {
            bonus = 99;
        }
        return bonus;
    }

    /**
     * Returns 0; amendValue adds it for index 3. zeroValueB and zeroValueC likewise give 0 where
     * calcCritRate and amendValue add them.
     */
    private static int zeroValueA()
    {
        return 0;
    }

    private static int zeroValueB()
    {
        return 0;
    }

    private static int zeroValueC()
    {
        return 0;
    }

    /**
     * Builds a shop list with full-use entries. The special stock is row 0, otherwise the row
     * comes from buyGoodsIndex: job 3 maps to row 4, giving items 52, 50, 54, 64 and 76.
     */
    public static Vector getBuyGoods(byte jobId, boolean specialStock)
    {
        byte index = 0;
        if (specialStock == false)
        {
            index = buyGoodsIndex[jobId];
        }

        byte[] goods = null;
        if (index != -1)
        {
            if (index >= buyGoodsTable.length)
            {
                GameEngine.logError("Model.getBuyGoods() error: wrong id!! id==" + index);
            }
            goods = buyGoodsTable[index];
        }
        if (goods == null)
        {
            return new Vector();
        }

        Vector stock = new Vector(goods.length);
        for (int i = 0; i < goods.length; i++)
        {
            byte[] entry = new byte[2];
            entry[0] = goods[i];
            entry[1] = ((byte) getGoodsProperty((byte) 6, goods[i]));
            stock.addElement(entry);
        }

        return stock;
    }

    /**
     * Total score of the unit, plus 15 when the tile (x, y) is terrain 6.
     */
    public static int getCallUpScore(Player model, int x, int y, Player modelNow)
    {
        if (model == null)
        {
            return 0;
        }
        int score = getTotalScore(model);

        if (hud.terrainAt(x, y) == 6)
        {
            score += 15;
        }
        return score;
    }

    /**
     * Health, power, both defense scores and move added together; group 11 adds 1000.
     */
    public static int getTotalScore(Player model)
    {
        int score = model.statHp + getPowerScore(model) + getDefenseScore(model) + getMagicDefenseScore(model) + model.statMove;

        if (model.jobGroup == 11)
        {
            score += 1000;
        }
        return score;
    }

    /**
     * Total score over every team 0 unit in hud.unitList.
     */
    public static int sumTeamScore()
    {
        int score = 0;
        for (int i = 0; i < hud.unitList.size(); i++)
        {
            Player model = (Player) hud.unitList.elementAt(i);
            if (model.team == 0)
            {
                score += getTotalScore(model);
            }
        }
        return score;
    }

    /**
     * Attack scaled by hit, speed and evade, with multipliers for item kinds. Example: attack 30
     * and hit 80 give 30 * 3 * 90 / 100 = 81; speed 10 gives 89; a type 3..15 weapon gives 106;
     * evade 20 gives 127. Type 2 weapons score 0.
     */
    public static int getPowerScore(Player model)
    {
        int attack = calcAttack(model, model.equippedItem, null, false);
        byte animType = getAnimationType(model.equippedItem);
        if (animType == 2)
        {
            return 0;
        }

        int power = (attack * 3 * (calcHit(model, model.equippedItem, null) / 2 + 50)) / 100;
        power = (power * (model.getAttackSpeed(model.equippedItem) + 100)) / 100;
        if ((animType >= 3) && (animType <= 15))
        {
            power = (power * 12) / 10;
        }
        if (isMagicItem(model.equippedItem))
        {
            power = (power * 15) / 10;
        }
        if (model.isRangedWeapon())
        {
            power = (power * 13) / 10;
        }

        power = (power * (calcEvade(model, model.equippedItem, null) + 100)) / 100;
        return power;
    }

    /**
     * Physical defense times 3, scaled by half the crit rate and by speed: defense 10, crit 40 and
     * speed 10 give 30, then 36, then 39.
     */
    private static int getDefenseScore(Player model)
    {
        int score = calcPhysicalDefense(model) * 3;
        score = (score * (calcCritRate(model, model.equippedItem) / 2 + 100)) / 100;
        score = (score * (model.getAttackSpeed(model.equippedItem) + 100)) / 100;
        return score;
    }

    /**
     * Same scaling as getDefenseScore, built on magic defense.
     */
    private static int getMagicDefenseScore(Player model)
    {
        int score = calcMagicDefense(model) * 3;
        score = (score * (calcCritRate(model, model.equippedItem) / 2 + 100)) / 100;
        score = (score * (model.getAttackSpeed(model.equippedItem) + 100)) / 100;
        return score;
    }

    /**
     * Skips units whose 24-pixel box lies fully off screen. Group 11 units are drawn larger and
     * shifted, so they are never culled here.
     */
    public final void drawByType(Graphics g, int x, int y)
    {
        if (jobGroup != 11)
        {
            if (this.x + x >= GameEngine.screenWidth)
            {
                return;
            }
            if (this.x + x + 24 <= 0)
            {
                return;
            }
            if (this.y + y >= GameEngine.screenHeight)
            {
                return;
            }
            if (this.y + y + 24 <= 0)
            {
                return;
            }

        }
        drawBody(g, x, y, false);
    }


    /**
     * Placeholders and hidden units are not drawn. A stunned unit is shifted 2 pixels left or
     * right by facingLeft. Group 11 is offset by (-12, -24). Selected or forced units use the
     * hud.buttonGrid image for their job, row 0 for teams other than 2 and row 1 for team 2.
     */
    private void drawBody(Graphics g, int xPadding, int yPadding, boolean forceDraw)
    {
        if ((actionState == 4) || (hasStatus((byte) 1) == true))
        {
            return;
        }
        if (stunned)
        {
            int dir = 0;
            if (facingLeft)
            {
                dir = -2;
            }
            else
            {
                dir = 2;
            }

            int offsetY = (int) hud.clock % 1;
            if (jobGroup != 11)
            {
                super.drawByType(g, xPadding + dir, yPadding + offsetY);
            }
            else
            {
                super.drawByType(g, xPadding - 12 + dir, yPadding - 24 + offsetY);
            }
        }
        else if (jobGroup == 11)
        {
            super.drawByType(g, xPadding - 12, yPadding - 24);
        }
        else if ((forceDraw == true) || (actionState == 2))
        {
            int frameIndex = NetworkClient.spriteSlotOf(jobGroup, jobClass);
            if (team != 2)
            {
                hud.buttonGrid[0][frameIndex].drawByType(g, (this.x + xPadding), (this.y + yPadding));
            }
            else
            {
                hud.buttonGrid[1][frameIndex].drawByType(g, (this.x + xPadding), (this.y + yPadding));
            }
        }
        else
        {
            super.drawByType(g, xPadding, yPadding);
        }
    }

    /**
     * Draws an optional 28-pixel icon and "current/max" text, then a bar 15 pixels lower. The bar
     * spans the wider of width and the icon-plus-text width: width 40 with 58 pixels of icon and
     * text gives a 58-pixel bar. Returns that length.
     */
    public final int drawInfoPanel(Graphics g, int x, int y, int anchor, byte curHp, int width, boolean showIcon, boolean showBar, boolean showText)
    {
        int drawX = x;
        int drawY = y;
        if (showIcon == true)
        {
            hud.drawStatIcon(g, 0, drawX, drawY, anchor);
            drawX += 28;
        }
        if (showText == true)
        {
            String text = curHp + "/" + statHp;
            int hpTextWidth = GameEngine.getCharsWidth((byte) 0, text);
            GameEngine.drawText(g, text, drawX, drawY + 6, 0, 6);
            drawX += hpTextWidth;
        }
        int length = 0;
        if ((length = drawX - x) < width)
        {
            length = width;
        }
        drawY = drawY + 13 + 2;
        drawX = x;
        if (showBar == true)
        {
            NetworkClient.drawBar(g, this, curHp, drawX, drawY, length);
        }
        return length;
    }


}
