/*
 * Advances a tile-based tactical battle screen, and its world-map stage selection, by one fixed 50
 * ms tick. A long chain of ordered branches runs at most one piece of pending work per tick:
 * queued popups, purification, turn change, fight playback from actionLog, scripted talks,
 * healing, carrying and experience popups. Input or AI runs only when all of these are empty.
 * After that, every tick updates units, slides the camera toward the cursor cell, handles the
 * cancel key and merges new effect sprites. Many fields are step counters that keep an animation's
 * progress between calls.
 */
import java.util.Vector;

/**
 * Nearly every field is per-frame state that loadResources reads and advances. Each multi-tick
 * sequence keeps its progress in a counter such as queueStep, healStep, actionIndex, actionCount
 * or idleFrames, and resets that counter to 0 when the sequence ends, so the next one can start.
 */
public final class NetworkClient extends GameScreen {

    /**
     * Popup and window layers. caption, goodsPanel and bagMessageLayer are shown again or cleared
     * when a target-picking mode is cancelled, and dropWindow is shown at once when it reaches the
     * head of actionQueue.
     */
    public FloatingText bgLayer;
    public FloatingText bottomBar;
    public FloatingText rightPanel;
    public FloatingText caption;
    public FloatingText menuPanel;
    public FloatingText dialogPanel;
    public FloatingText goodsWindow;
    public FloatingText targetPanel;
    public FloatingText infoPanel;
    public FloatingText confirmWindow;
    public FloatingText dialogWindow;
    public FloatingText topLayer;
    public FloatingText activeDialog;
    public GameImage[] tiles;
    public GameImage focusTile;
    public GameImage cursorSprite;
    public GameImage[] cardSprites = new GameImage[24];
    public GameSprite board;
    public GameImage alphaSprite;
    public GameImage animEffect;
    public GameImage arrowImage;
    /**
     * The camera sprite. Its pixel position eases toward cursorX*24, cursorY*24 by 12 px per tick,
     * its frames are reset to dirTable[0] when a selection ends, and it animates every 200 ms
     * while redraw is set.
     */
    public GameSprite cameraSprite;
    public GameSprite cameraTarget;
    public GameSprite arrowAnim;
    public GameSprite effudAnim;
    public GameSprite cornerAnim;
    public GameSprite attackEffect;
    public GameSprite fireEffect;
    public GameSprite fireAnim;
    public GameSprite leftPanel;
    public GameSprite extraSprite;
    public GameImage[] fonts = new GameImage[2];
    public GameImage cloudSprite;
    public GameSprite buttonLabel;
    public GameSprite[] bossAnims;
    public GameSprite[][] buttonGrid;
    /**
     * Unit references that the tick reads. activeUnit is the unit under the cursor, selectedUnit
     * is the one being ordered, followUnit is the one being walked, and each of targetUnit,
     * blocker, attackActor, bestUnit and attackerUnit, when not null, starts its own sequence.
     */
    public Player selectedUnit;
    public Player activeUnit;
    public Player followUnit;
    public Player targetUnit;
    public int actionCount;
    public Player blocker;
    public Player attackActor;
    public Player bestUnit;
    public boolean bossActive;
    public byte bossStep;
    public byte healStep;
    public byte healAmount;
    public Player attackerUnit;
    public int pendingTimer;
    public Player attackTarget;
    public Player hoverNode;
    public int dragX;
    public int dragY;
    /**
     * Every unit on the field; each one is updated once per tick except on the world map. During
     * round teardown it is walked from the end.
     */
    public Vector unitList = new Vector<>();
    public Vector path;
    /**
     * Pending popups, each with an owner unit. They are consumed one per visit: expStep 0 moves
     * the cursor to the owner, then the popup is shown once the camera has arrived there.
     */
    public Vector damageLog = new Vector<>();
    public int expStep;
    /**
     * Queue of FloatingText events handled head first. queueStep 0 means the cursor must be moved
     * to the event's cell, 1 means waiting for the camera, and for kind 32 values 2 to 14 count
     * the settle delay before removal.
     */
    public Vector actionQueue = new Vector<>();
    public int queueStep;
    /**
     * Sprites updated every tick and dropped once inactive. Sprites added during a tick go into
     * effects first and are only appended after the buttons loop, so a new sprite gets its first
     * update on the next tick.
     */
    public Vector buttons = new Vector<>();
    public Vector effects = new Vector<>();
    /**
     * Shared fight script. Each entry is a byte[] where [0]==1 swaps attacker and defender, [1]==0
     * marks a hit, [2]==0 asks for a screen shake, [3] seeds cursorFrame and [4] replaces it on a
     * hit. Entries are removed one per finished blow.
     */
    public static Vector actionLog = new Vector<>();
    /**
     * Number of blows played so far in the current fight. During an earthquake it picks the
     * defender from candidateUnits, and it goes back to 0 when actionLog empties.
     */
    public static byte fightIndex;
    /**
     * Frame sequences for the camera sprite. Only row 0 is used here, and it is restored whenever
     * the cursor returns to normal browsing.
     */
    public byte[][] dirTable = {{0, 1}, {2, 3}, {0, 1}, {2}};
    public long lastRepaint = 0L;
    /**
     * Cursor cell coordinates, clamped to 0..mapCols-1 and 0..mapRows-1 by the arrow handling. The
     * camera target in pixels is these values times 24.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Shrinks by 4 per tick while fieldLocked is set and is clamped at 0. For example, 10 becomes
     * 6, then 2, then 0.
     */
    public int insetSize;
    public int viewHeight;
    public int selectedIndex;
    public Player[] candidateUnits;
    /**
     * Values 34, 12, 8, 4 and 17 each route the whole tick to a single handler and skip all battle
     * logic. Any other value runs the full update.
     */
    public byte gameState;
    /**
     * Current interaction mode. Branches below use 0 browse, 1 choose move cell, 2 moving, 6/7/9
     * pick among candidateUnits, 8 turn end, 10/14/11 round end, 13 fight playback, 19–22 special
     * cases. modeReturn is restored when a 6/7/9 pick is cancelled.
     */
    public byte mode;
    public byte modeReturn;
    /**
     * Chooses which scripted dialogue fires when targetUnit finishes arriving, together with
     * subMode. Values below 16 also end a round by bumping worldRound.
     */
    public byte aiMode = -1;
    public byte currentSide;
    /**
     * Units by team and slot, sized teamCount by 127. unitCount[side] gives the number of slots in
     * use and is the modulus when cycling to the next unit that can act.
     */
    public Player[][] unitGrid = new Player[teamCount][127];
    public byte[] unitCount = new byte[teamCount];
    public byte turnNumber = 1;
    public byte selectedIndex2;
    public short level = 1;
    public byte deathCount;
    /**
     * Index of a pending cell label, or -1 when none is pending. It is read right after
     * updateState and reset, so each value produces at most one label.
     */
    public byte lastCellIndex = -1;
    /**
     * Game time in milliseconds that advances exactly 50 per tick, not by wall time, so every
     * delay compared against it is a tick count: 300 ms is 6 ticks, 550 ms is 11.
     */
    public long clock;
    public long bossStartTime;
    public long blinkTime;
    public long bossDelay;
    public boolean paused;
    public int animTimer;
    public boolean alertShown;
    public boolean fadeIn;
    public boolean hasNext;
    public int fadeValue;
    public boolean busy;
    public int idleFrames;
    public boolean shaking;
    public boolean blink;
    public boolean redraw = true;
    public boolean moved;
    public boolean paused2;
    public boolean fieldLocked;
    public Player attackerUnit2;
    public Player defenderUnit;
    public Player extraUnitA;
    public Player extraUnitB;
    public byte cursorFrame;
    public boolean cursorDirty;
    public int mapRows;
    public int mapCols;
    public int actionIndex;
    public long stepTime;
    /**
     * Per-side control flag. 1 means the side takes player input, 0 means strategyAI2 acts for it.
     * The initial value gives side 0 to the player and sides 1 and 2 to the AI.
     */
    public byte[] flags = {1, 0, 0};
    /**
     * Cell marks indexed [row][col]. In mode 1 a value above 0 allows a move to that cell, and
     * addToBuffer(markMap, 0) clears the marks whenever a selection is dropped.
     */
    public byte[][] markMap;
    public boolean earthquake;
    public boolean earthquakeFlag;
    public boolean flashActive;
    public int flashCounter;
    public boolean hintOn;
    public int hintX;
    public boolean pendingDrop;
    public boolean hasTarget;
    public boolean atTarget;
    /**
     * Stage tile coordinates stored in pairs. The x of a stage is at stageIndex*2 and its y at
     * stageIndex*2+1, and both are multiplied by 24 to get pixels.
     */
    public static byte[] activeGoodsKeys;
    /**
     * Route order per subMode. Row subMode lists stage ids by position 0..9, and worldRound
     * indexes it to pick the stage shown when the route changes.
     */
    public static final byte[][] routeTable;
    public byte subMode = 0;
    /**
     * Boss-progress counters that are saved with writeRecord after each change, so they outlive
     * one battle. bossDeadTimes goes from 0 up to 3, then stops.
     */
    public static byte bossPhase;
    public static byte bossDeadTimes;
    /**
     * Per-stage visit flag. A value of 1 becomes 2 the first time the player starts walking to
     * that stage, so applyFinalRoundRoles and the bonusCounter increment run only once per stage.
     */
    public static final byte[] stageVisited;
    public byte difficulty2;
    public byte flagC;
    public byte moveCount;
    public boolean worldMoving;
    public byte fromStage;
    public byte toStage;
    public byte moveSteps;
    public Player dragUnit;
    public Player dropUnit;
    public int bonusCounter;
    public byte worldRound;
    public static boolean saveRequested;
    public FloatingText dropWindow;
    /**
     * Main menu label sets. The full set has eight entries, the mid set drops string 111, and the
     * short set keeps five. The set is chosen when the menu opens, from ConnectState.usesShortMenu
     * and saveRequested.
     */
    public String[] menuLabelsFull = {getString(29), getString(33), getString(111), getString(110), getString(79), getString(4), getString(3), getString(22)};
    public String[] menuLabelsMid = {getString(29), getString(33), getString(110), getString(79), getString(4), getString(3), getString(22)};
    public String[] menuLabelsShort = {getString(29), getString(33), getString(4), getString(3), getString(22)};
    public FloatingText goodsPanel;
    public FloatingText bagMessageLayer;

    /**
     * One game tick. The order of the branches sets priority: queued popups beat purification,
     * turn change, fight playback, scripted talks, healing and carrying, and input or AI runs only
     * when none of these has work. The shared update at the end runs after any branch that does
     * not return early.
     */
    public final void loadResources() throws Exception {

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
            this.openOverlay();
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
            if (GameEngine.soundFlags[GameEngine.lastLabelIndex]) {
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
        // round-end sequence with idleFrames 1, mode 11 starts a new round, and any other mode
        // resolves the pending fight between attackerUnit2 and defenderUnit.
        if (paused) {
            ++this.animTimer;
            if (this.animTimer > 6) {
                if (this.mode != 10 && this.mode != 14) {
                    if (this.mode == 11) {
                        initRound();
                    } else {
                        calFight2(this.attackerUnit2, this.defenderUnit);
                        this.attackTarget = null;
                        this.clearTargets();
                    }
                } else {
                    this.idleFrames = 1;
                }

                this.paused = false;
            }
        } else {
            // With alertShown, fadeValue climbs to 6 and holds there. With fadeIn instead, it
            // climbs to 7, and fadeIn is then cleared so it stops.
            if (hasNext) {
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
                FloatingText popLayer1 = (FloatingText) this.actionQueue.elementAt(0);
                if (popLayer1 == null) {
                    this.actionQueue.removeElement(popLayer1);
                    this.queueStep = 0;
                } else if (popLayer1 == this.dropWindow) {
                    engine.showLayer(popLayer1);
                    this.actionQueue.removeElement(popLayer1);
                    this.queueStep = 0;
                } else {
                    // Step 0 points the cursor at the event. Kinds 7 and 33 use their owner's
                    // cell, the others use the event's own cell, and activeUnit is cleared so no
                    // unit stays highlighted while the camera moves.
                    if (this.queueStep == 0) {
                        if (popLayer1.kind != 7 && popLayer1.kind != 33) {
                            this.setGridPosition(popLayer1.cellX, popLayer1.cellY);
                        } else {
                            this.setGridPosition(popLayer1.owner.x, popLayer1.owner.y);
                        }

                        this.activeUnit = null;
                        this.queueStep = 1;
                    } else {
                        boolean finished = false;
                        if (popLayer1.kind != 7 && popLayer1.kind != 33) {
                            // Reinforcements: each sub-effect, or the event itself when there are
                            // none, places its owner on its start tile and walks it toward its
                            // move cell. A unit that does not reach that cell, or whose target
                            // cell holds no unit afterwards, is turned neutral with role 1.
                            if (popLayer1.kind == 32) { // 增援人员走到了坐标点
                                if (this.isAtCell(popLayer1.cellX, popLayer1.cellY)) {
                                    FloatingText popLayer2;
                                    if (this.queueStep == 1) {
                                        if (popLayer1.subEffects != null) {
                                            for (int i = 0; i < popLayer1.subEffects.size(); ++i) {
                                                popLayer2 = (FloatingText) popLayer1.subEffects.elementAt(i);
                                                if (popLayer2 != null) {
                                                    if (popLayer2.owner == null) {
                                                        // Only reports the missing owner; the next line
                                                        // still dereferences it.
                                                        GameEngine.showError("TYPE_enemyIncrease error: Increase Player==null!!");
                                                    }

                                                    popLayer2.owner.setTile(popLayer2.tileX, popLayer2.tileY);
                                                    popLayer2.owner.moveToWithPath(popLayer2.moveX, popLayer2.moveY, false, true);
                                                    if (popLayer2.owner.targetX != popLayer2.moveX || popLayer2.owner.targetY != popLayer2.moveY || getModel2(popLayer2.moveX, popLayer2.moveY) == null) {
                                                        popLayer2.owner.changeToNeutralRole((byte) 1);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (popLayer1.owner == null) {
                                                GameEngine.showError("TYPE_enemyIncrease$2 error: Increase Player==null!!");
                                            }

                                            popLayer1.owner.setTile(popLayer1.tileX, popLayer1.tileY);
                                            popLayer1.owner.moveToWithPath(popLayer1.moveX, popLayer1.moveY, false, true);
                                            if (popLayer1.owner.targetX != popLayer1.moveX || popLayer1.owner.targetY != popLayer1.moveY || getModel2(popLayer1.moveX, popLayer1.moveY) == null) {
                                                popLayer1.owner.changeToNeutralRole((byte) 1);
                                            }
                                        }

                                        this.queueStep = 2;
                                    } else if (++this.queueStep >= 15) {
                                        finished = true;
                                        if (popLayer1.children != null) {
                                            for (int i = 0; i < popLayer1.children.length; ++i) {
                                                popLayer1.children[i].dispose();
                                            }
                                        }
                                    }
                                }
                            } else if (this.isAtCell(popLayer1.cellX, popLayer1.cellY)) {
                                finished = true;
                            }
                        } else if (this.isAtCell(popLayer1.owner.x, popLayer1.owner.y)) {
                            if (popLayer1.kind == 7) {
                                engine.showLayer(popLayer1);
                            } else {
                                popLayer1.owner.retire((byte) 1);
                            }

                            finished = true;
                        }

                        if (finished) {
                            this.actionQueue.removeElement(popLayer1);
                            this.queueStep = 0;
                        }
                    }
                }
            } else if (this.attackActor != null) {
                this.setGridPosition(this.attackActor.x, this.attackActor.y);
                if (this.isAtCell(this.attackActor.x, this.attackActor.y)) {
                    if (this.healStep == 0) {
                        this.createText(null, this.attackActor.pixelX + 12, this.attackActor.pixelY + 12, 0, 1, 1, 100, (byte) 3);
                        this.healStep = 1;
                        GameEngine.log("净化角色-start----");
                    } else if (this.healStep == 1) {
                        GameEngine.log("净化角色-2222------");
                        this.purifyUnit(this.attackActor.unitId, (byte) 2);
                        GameEngine.log("净化角色-33333------");
                        this.healStep = 2;
                    } else if (++this.healStep >= 12) {
                        this.attackActor = null;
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
                    (label = this.createItemLabel(null, getString(90), this.viewHeight, 1500)).fillColor = 11157567;
                    label.outlineColor = 7476757;
                    GameEngine.playSound(3, 0);
                    engine.showLayer(label);
                } else if (this.currentSide == 0) {
                    GameEngine.stopSound();
                    FloatingText label = this.createItemLabel(getString(89), getStringFormatted(35, String.valueOf(this.turnNumber)), this.viewHeight, 1500);
                    GameEngine.playSound(this.getRankLevel(), 0);
                    engine.showLayer(label);
                }

                this.mode = 0;
                // Only a side with control flag 1 has its unit selection refreshed; AI sides are
                // driven from the AI branch on later ticks.
                if (this.flags[this.currentSide] == 1) {
                    this.selectPlayer();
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
                        byte[] buff = (byte[]) NetworkClient.actionLog.elementAt(0);
                        boolean isHit = buff[1] == 0;
                        boolean doShake = buff[2] == 0;
                        this.extraUnitA = this.attackerUnit2;
                        this.extraUnitB = this.defenderUnit;
                        // extraUnitA is the striker and extraUnitB the one struck for this entry.
                        // A value of 1 in byte 0 reverses the pair, so the defender strikes back.
                        if (buff[0] == 1) {
                            this.extraUnitA = this.defenderUnit;
                            this.extraUnitB = this.attackerUnit2;
                        }

                        this.extraUnitA.lastSaveTick = this.clock;
                        this.extraUnitB.lastSaveTick = this.clock;
                        byte hitFrame = buff[4];
                        if (this.actionIndex == 0) {
                            this.cursorFrame = buff[3];
                            this.setGridPosition(this.extraUnitB.x, this.extraUnitB.y);
                            this.activeUnit = null;
                            ++this.actionIndex;
                        } else {

                            if (this.actionIndex == 1) {
                                if (this.isAtCell(this.extraUnitB.x, this.extraUnitB.y)) {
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
                                    int pushX = this.extraUnitB.x > this.extraUnitA.x ? 6 : -6;
                                    if (this.extraUnitB.x == this.extraUnitA.x && this.extraUnitB.team == 2) {
                                        pushX = this.extraUnitB.team == 2 ? 6 : -6;
                                    }

                                    int pushY = -4;
                                    if (this.extraUnitB.y > this.extraUnitA.y) {
                                        pushY = 4;
                                    }

                                    // Outside an earthquake the striker lunges 12 px, half a cell,
                                    // along each axis toward the target. For example, a striker at
                                    // (3,5) and a target at (4,5) give stepX 12 and stepY 0.
                                    if (!this.earthquake) {
                                        this.extraUnitA.resetPose();
                                        int stepX = 0;
                                        int stepY = 0;
                                        if (this.extraUnitA.y > this.extraUnitB.y) {
                                            stepY = -12;
                                        } else if (this.extraUnitA.y < this.extraUnitB.y) {
                                            stepY = 12;
                                        }

                                        if (this.extraUnitA.x > this.extraUnitB.x) {
                                            stepX = -12;
                                        } else if (this.extraUnitA.x < this.extraUnitB.x) {
                                            stepX = 12;
                                        }

                                        this.extraUnitA.setPixel(this.extraUnitA.pixelX + stepX, this.extraUnitA.pixelY + stepY);
                                    }
                                    if (doShake) {
                                        this.shakeScreen(5, 0);
                                    }
                                    // On a hit the effect is centered on the target cell:
                                    // pixelX+12 is the cell center, minus half the effect width.
                                    // cursorFrame takes the hit value from byte 4.
                                    if (isHit) {
                                        this.addEffect(this.attackEffect, this.extraUnitB.pixelX + 12 - (this.attackEffect.width >> 1), this.extraUnitB.pixelY + 12 - (this.attackEffect.height >> 1), 0, 0, 1, 100);
                                        this.extraUnitB.setAction(3);
                                        this.cursorFrame = hitFrame;
                                    } else {
                                        this.extraUnitB.setPixel(this.extraUnitB.pixelX + pushX, this.extraUnitB.pixelY + pushY);
                                    }

                                    ++this.actionIndex;
                                    this.stepTime = this.clock;
                                }
                            } else if (this.actionIndex == 3) {
                                if (this.clock - this.stepTime >= 150L) {
                                    this.extraUnitA.setTile((int) this.extraUnitA.x, (int) this.extraUnitA.y);
                                    this.extraUnitA.resetPose();
                                    ++this.actionIndex;
                                    if (this.cursorFrame <= 0) {
                                        if (this.earthquake) {
                                            this.updateActor(this.extraUnitB);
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
                                this.extraUnitB.setTile((int) this.extraUnitB.x, (int) this.extraUnitB.y);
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
                    } else if (this.attackerUnit != null) {
                        // Counts pendingTimer down once per tick, then spawns effect 68 at that
                        // unit's cell and clears the reference.
                        if (--this.pendingTimer <= 0) {
                            this.spawnEffect((byte) 68, (int) this.attackerUnit.x, (int) this.attackerUnit.y);
                            this.attackerUnit = null;
                        }
                    } else if (this.targetUnit != null) {
                        if (this.actionQueue.size() > 0) {
                            return;
                        }

                        this.activeUnit = null;
                        this.targetUnit.actionState = 0;
                        if (this.isAtCell(this.targetUnit.x, this.targetUnit.y)) {
                            if (this.actionCount == 0) {
                                // A unit holding goods 91 triggers none of the scripted talks or
                                // unit swaps below.
                                if (!Player.hasGoods(this.targetUnit, (byte) 91)) {
                                    if (this.aiMode == 0) {
                                        if (this.targetUnit.unitId == 81) {
                                            this.showTipFor(getString(593), 81);
                                        }
                                    } else if (this.aiMode == 1) {
                                        if (this.targetUnit.unitId == 81) {
                                            this.showTipFor(getString(609), 81);
                                        }
                                    } else if (this.aiMode == 5 && this.subMode == 0) {
                                        if (this.targetUnit.unitId == 82) {
                                            this.showTipFor(getString(709), 82);
                                        }
                                    } else if (this.aiMode == 7 && this.subMode == 0) {
                                        if (this.targetUnit.unitId == 82) {
                                            this.showTipFor(getString(755), 82);
                                        }
                                    } else if (this.aiMode == 8 && this.subMode == 0) {
                                        if (this.targetUnit.unitId == 80) {
                                            this.showTipFor(getString(779), 80);
                                        }
                                    } else if (this.aiMode == 9 && this.subMode == 0) {
                                        if (this.targetUnit.unitId == 80) {
                                            this.showTipFor(getString(808), 80);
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
                                            this.showTipFor(getString(810), 90);
                                            this.showTipFor(getString(811), 0);
                                            this.showTipFor(getString(812), 90);
                                        }
                                    } else if (this.aiMode == 3 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 83) {
                                            this.showTipFor(getString(840), 83);
                                            NetworkClient.bossPhase = 1;
                                            GameEngine.writeRecord("fe3-3", 0, this.currentRecord());
                                        }
                                    } else if (this.aiMode == 5 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 83) {
                                            this.showTipFor(getString(894), 83);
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

                                            GameEngine.writeRecord("fe3-3", 0, this.currentRecord());
                                        }
                                    } else if (this.aiMode == 7 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 83) {
                                            this.showTipFor(getString(934), 83);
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

                                            GameEngine.writeRecord("fe3-3", 0, this.currentRecord());
                                        }
                                    } else if (this.aiMode == 8 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 80) {
                                            this.showTipFor(getString(957), 80);
                                        }

                                        if (this.targetUnit.unitId == 82) {
                                            this.showTipFor(getString(961), 82);
                                        }
                                    } else if (this.aiMode == 9 && this.subMode == 1) {
                                        if (this.targetUnit.unitId == 80) {
                                            this.showTipFor(getString(981), 80);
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
                                                GameEngine.writeRecord("fe3-3", 0, this.currentRecord());
                                            } else if (NetworkClient.bossDeadTimes == 1) {
                                                NetworkClient.bossDeadTimes = 2;
                                                GameEngine.log("bossDeadTimes=" + NetworkClient.bossDeadTimes);
                                                GameEngine.writeRecord("fe3-3", 0, this.currentRecord());
                                            } else if (NetworkClient.bossDeadTimes == 2) {
                                                NetworkClient.bossDeadTimes = 3;
                                                GameEngine.log("bossDeadTimes=" + NetworkClient.bossDeadTimes);
                                                GameEngine.writeRecord("fe3-3", 0, this.currentRecord());
                                            }
                                        } else if (this.targetUnit.unitId == 92 && NetworkClient.bossDeadTimes == 0 && NetworkClient.bossPhase < 7) {
                                            this.showTipFor(getString(983), 92);
                                            this.addToQueue(this.findUnit((byte) 83), true);
                                            this.showTipFor(getString(986), 83);
                                            this.showTipFor(getString(987), 0);
                                            this.showTipFor(getString(988), 83);
                                            this.showTipFor(getString(989), 0);
                                            this.showTipFor(getString(990), 83);
                                            this.showTipFor(getString(991), 0);
                                            this.showTipFor(getString(992), 92);
                                            this.showTipFor(getString(993), 92);
                                        }
                                    }
                                }

                                this.actionCount = 1;
                            } else if (this.actionCount == 1) {
                                this.updateActor(this.targetUnit);
                                this.actionCount = 2;
                            } else {
                                ++this.actionCount;
                                if (this.actionCount >= 9) {
                                    if (!Player.hasGoods(this.targetUnit, (byte) 91)) {
                                        if (this.aiMode == 0 && this.targetUnit.unitId == 85) {
                                            // Unit ids 40 through 51, twelve units, are queued so
                                            // the camera visits each of them.
                                            for (byte unitId = 40; unitId <= 51; ++unitId) {
                                                this.addToQueue(this.findUnit(unitId), true);
                                            }
                                        }
                                    }

                                    if (this.aiMode == 9 && this.subMode == 1 && NetworkClient.bossDeadTimes == 0 && NetworkClient.bossPhase < 7 && this.targetUnit.unitId == 92) {
                                        this.showTipFor(getString(994), 83);
                                    }

                                    this.targetUnit = null;
                                    this.actionCount = 0;
                                }
                            }
                        }
                    } else if (this.blocker != null) {
                        if (this.isAtCell(this.blocker.x, this.blocker.y)) {
                            if (this.healStep == 0) {
                                this.createText(null, this.blocker.pixelX + 12, this.blocker.pixelY + 12, 0, 1, 1, 100, (byte) 3);
                                this.healStep = 1;
                            } else if (this.healStep == 1) {
                                this.blocker.curHp += 2;
                                // Only reports a target above maxHp; the heal still continues to
                                // healAmount.
                                if (this.healAmount > this.blocker.maxHp) {
                                    GameEngine.showError("addHpPlayer error: newHPvalue>addHpPlayer.HP!!");
                                }

                                if (this.blocker.curHp >= this.healAmount) {
                                    this.blocker.curHp = this.healAmount;
                                    this.healStep = 2;
                                }
                            } else if (++this.healStep >= 12) {
                                this.blocker = null;
                                this.healStep = 0;
                            }
                        }
                    } else if (this.bossActive && this.bestUnit != null) {
                        if (this.bossStep == 0) {
                            this.bestUnit.setTile(this.cursorX, this.cursorY);
                            this.createText(null, this.bestUnit.pixelX + 12, this.bestUnit.pixelY + 12, 0, 1, 1, 100, (byte) 1);
                            this.bossStep = 1;
                        } else if (++this.bossStep == 10) {
                            this.bossStep = 0;
                            this.updateTitleText();
                            this.selectedUnit.endTurn();
                            this.clearTargets();
                            this.cameraSprite.setFrames(this.dirTable[0]);
                            this.caption = null;
                            this.clearWindows();
                            this.redraw = true;
                            this.bestUnit = null;
                            this.bossActive = false;
                        }
                    } else if (this.damageLog.size() > 0) {
                        FloatingText popLayer3 = (FloatingText) this.damageLog.elementAt(0);
                        if (popLayer3.owner == null) {
                            GameEngine.showError("flow() expVector error:_popLayer.messagePlayer==null!!!!");
                        }

                        if (this.expStep == 0) {
                            this.setGridPosition(popLayer3.owner.x, popLayer3.owner.y);
                            this.activeUnit = null;
                            this.expStep = 1;
                        } else if (this.isAtCell(popLayer3.owner.x, popLayer3.owner.y)) {
                            engine.showLayer(popLayer3);
                            this.damageLog.removeElement(popLayer3);
                            this.expStep = 0;
                            // A kind 30 popup shown on side 0's turn also marks progress entry 6
                            // as done.
                            if (popLayer3.kind == 30 && currentSide == 0) {
                                this.markDone(0, 6);
                            }
                        }
                    } else {
                        if (!this.paused2) {
                            // Mode 2 waits for the moving unit to leave actionState 1 and for
                            // atTarget before calling decPlayer.
                            if (this.mode == 2) {
                                if (this.selectedUnit.actionState != 1 && this.atTarget) {
                                    this.decPlayer(this.selectedUnit);
                                }
                            } else if (this.flags[this.currentSide] == 0) { // AI回合
                                strategyAI2();
                            } else if (this.isMyTurn()) {

                                // Outside mode 0 a held key 1024 is turned into key 16, so the
                                // same key confirms instead of opening the main menu.
                                if (this.mode != 0 && engine.leftSoftEnabled && engine.hasKey(1024)) {
                                    engine.pressKey(16);
                                    engine.releaseKey(1024);
                                }

                                // World map: the left and right route keys switch subMode and show
                                // a route label, and direction keys step the chosen stage. Confirm
                                // either opens the stage menu or starts a walk, and keys are
                                // cleared on every walking tick so input cannot pile up.
                                if (this.mode == 20) {
                                    this.dragUnit.update();
                                    if (this.dropUnit != null) {
                                        this.dropUnit.update();
                                        this.refreshMapState();
                                    }

                                    if (engine.isKeyPressed(524288)) {
                                        this.subMode = 1; // 黑暗路线
                                        GameEngine.log("111==worldStageChoiceId==" + this.difficulty2);
                                        GameEngine.log("路线" + this.subMode);
                                        byte previousStage = this.difficulty2;
                                        this.difficulty2 = NetworkClient.routeTable[this.subMode][this.worldRound];
                                        if (previousStage != stageIndex(this.difficulty2)) {
                                            this.difficulty2 = previousStage;
                                        }

                                        engine.showLayer(this.createItemLabel("-=路线=-", this.subMode + ".黑暗路线", GameEngine.screenHeight >> 1, 1000));

                                    } else if (engine.isKeyPressed(262144)) {
                                        this.subMode = 0; // 光明路线
                                        GameEngine.log("000==worldStageChoiceId==" + this.difficulty2);
                                        GameEngine.log("路线" + this.subMode);
                                        byte previousIndex = (byte) stageIndex(this.difficulty2);
                                        this.difficulty2 = NetworkClient.routeTable[this.subMode][this.worldRound];
                                        if (previousIndex != stageIndex(this.difficulty2)) {
                                            this.difficulty2 = previousIndex;
                                        }
                                        engine.showLayer(this.createItemLabel("-=路线=-", this.subMode + ".光明路线", GameEngine.screenHeight >> 1, 1000));
                                    }
                                    // 地图上的玩家移动
                                    if (this.worldMoving) {
                                        int targetX = NetworkClient.activeGoodsKeys[stageIndex(this.toStage) << 1] * 24;
                                        int targetY = NetworkClient.activeGoodsKeys[(stageIndex(this.toStage) << 1) + 1] * 24;
                                        int currentX = NetworkClient.activeGoodsKeys[stageIndex(this.flagC) << 1] * 24;
                                        int currentY = NetworkClient.activeGoodsKeys[(stageIndex(this.flagC) << 1) + 1] * 24;
                                        // Plans one hop. fromStage holds the chosen destination
                                        // and toStage starts at the current stage, and toStage
                                        // moves one route position toward fromStage. For example,
                                        // current at position 2 and destination at 5 sets toStage
                                        // to route[3].
                                        if (this.moveCount == 0) {
                                            int fromPos = 0;
                                            int toPos = 0;

                                            for (int k = 0; k < 10; ++k) {
                                                if (NetworkClient.routeTable[this.subMode][k] == this.fromStage) {
                                                    fromPos = k;
                                                }

                                                if (NetworkClient.routeTable[this.subMode][k] == this.toStage) {
                                                    toPos = k;
                                                }
                                            }

                                            if (toPos < fromPos) {
                                                this.toStage = NetworkClient.routeTable[this.subMode][toPos + 1];
                                            } else if (toPos > fromPos) {
                                                this.toStage = NetworkClient.routeTable[this.subMode][toPos - 1];
                                            }

                                            GameEngine.log("worldTempStandId==" + this.toStage);
                                            int nextX = NetworkClient.activeGoodsKeys[stageIndex(this.toStage) << 1] * 24;
                                            int nextY = NetworkClient.activeGoodsKeys[(stageIndex(this.toStage) << 1) + 1] * 24;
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

                                            this.dragUnit.setPixel(this.dragUnit.pixelX + stepX, this.dragUnit.pixelY + stepY);
                                            ++this.moveCount;
                                            // moveCount runs from 1 to moveSteps+1, so arrival
                                            // comes after moveSteps moves. The unit snaps to the
                                            // stage tile so rounding errors do not build up.
                                            if (this.moveCount == this.moveSteps + 1) { // 走到了下一关
                                                this.moveCount = 0;
                                                this.flagC = this.toStage;
                                                this.dragUnit.setTile((int) NetworkClient.activeGoodsKeys[stageIndex(this.toStage) << 1], (int) NetworkClient.activeGoodsKeys[(stageIndex(this.toStage) << 1) + 1]);
                                                // Meeting dropUnit on the stage starts encounter 18
                                                // for a ranged job, otherwise 17, and ends the walk
                                                // by setting fromStage to toStage.
                                                if (this.dropUnit.x == this.dragUnit.x && this.dropUnit.y == this.dragUnit.y) {
                                                    GameEngine.log("---遭遇战-----");
                                                    this.startEncounter(Player.isRangedJob(this.dropUnit.job) ? 18 : 17);
                                                    this.fromStage = this.toStage;
                                                }

                                                if (this.fromStage == this.toStage) {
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
                                                // from flagC toward difficulty2, and the camera
                                                // follows dragUnit.
                                                if (this.flagC == this.difficulty2) {
                                                    GameEngine.log("弹出菜单，");
                                                    this.topLayer = this.createStageMenu(null, this.buildTabNames(false), this.dragUnit, this);
                                                    GameEngine.log("弹出菜单，2222");
                                                } else {
                                                    if (stageVisited[stageIndex(this.difficulty2)] == 1) {
                                                        GameEngine.log("如果是新的关卡，启发事件");
                                                        stageVisited[stageIndex(this.difficulty2)] = 2;
                                                        this.applyFinalRoundRoles();
                                                        ++this.bonusCounter;
                                                    }

                                                    this.fromStage = this.difficulty2;
                                                    this.toStage = this.flagC;
                                                    this.worldMoving = true;
                                                    this.followUnit = this.dragUnit;
                                                }
                                            }
                                        } else {
                                            // Next or previous stage in the current order, with
                                            // the cursor moved onto that stage's tile.
                                            this.difficulty2 = (byte) this.nextStage(1);
                                            this.setGridPosition(NetworkClient.activeGoodsKeys[stageIndex(this.difficulty2) << 1], NetworkClient.activeGoodsKeys[(stageIndex(this.difficulty2) << 1) + 1]);
                                            GameEngine.log("worldStageChoiceId==" + this.difficulty2);
                                        }
                                    } else {
                                        this.difficulty2 = (byte) this.nextStage(-1);
                                        this.setGridPosition(NetworkClient.activeGoodsKeys[stageIndex(this.difficulty2) << 1], NetworkClient.activeGoodsKeys[(stageIndex(this.difficulty2) << 1) + 1]);
                                        GameEngine.log("worldStageChoiceId==" + this.difficulty2);
                                    }
                                } else if (this.mode == 19) {
                                    // Mode 19 ends the selected unit's turn, keeps the unit under
                                    // the cursor as activeUnit and goes back to browsing.
                                    this.pendingDrop = true;
                                    this.hasTarget = true;
                                    this.selectedUnit.endTurn();
                                    this.clearTargets();
                                    this.activeUnit = this.getModel2(this.cursorX, this.cursorY);
                                    this.mode = 0;
                                    this.selectPlayer();
                                } else if (this.mode == 22) {
                                    if (engine.isKeyPressed(16)) {
                                        this.moveGoods(this.selectedUnit, this.candidateUnits[this.selectedIndex], false);
                                        this.fieldLocked = false;
                                        this.caption = null;
                                        this.clearWindows();
                                    }
                                } else if (this.mode != 6 && this.mode != 7 && this.mode != 9) {
                                    // 光标只在摄像机对齐格子时移动
                                    if (this.cameraSprite.pixelX % 24 == 0 && this.cameraSprite.pixelY % 24 == 0) {
                                        // Pressed or held arrows move one cell per aligned tick,
                                        // clamped at the map edge. moved is set even at the edge,
                                        // so the highlight is refreshed anyway.
                                        if (!engine.isKeyPressed(4) && !engine.isKeyHeld(4)) {
                                            if (engine.isKeyPressed(8) || engine.isKeyHeld(8)) {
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

                                        if (!engine.isKeyPressed(1) && !engine.isKeyHeld(1)) {
                                            if (engine.isKeyPressed(2) || engine.isKeyHeld(2)) {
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
                                                this.activeUnit = this.getModel2(this.cursorX, this.cursorY);
                                            }

                                            this.cursorDirty = true;
                                        }
                                        moved = false;
                                    }

                                    if ((this.mode == 0 || this.mode == 1) && engine.isKeyPressed(524288)) {
                                        Player choice = this.getModel2(this.cursorX, this.cursorY);
                                        if (choice != null) {
                                            addIconFor(choice, this);
                                        }
                                        engine.releaseKey(524288);
                                    }

                                    if (this.mode == 21) {
                                        if (engine.isKeyPressed(16)) {
                                            if (this.selectedUnit == null) {
                                                GameEngine.showError("BATTLE_CARRY error: playerControl==null!!");
                                            }

                                            // Confirm places the carried unit only if isSelectable
                                            // allows it; otherwise string 84 is shown and the
                                            // carry mode stays active.
                                            if (this.isSelectable()) {
                                                this.bossActive = true;
                                                this.mode = 0;
                                                this.fieldLocked = false;
                                                this.selectPlayer();
                                            } else {
                                                this.showBossTalk(getString(84), this, null, 1000, 0);
                                            }

                                            engine.clearKeys();
                                        }
                                    } else if (this.mode == 1) {
                                        if (engine.isKeyPressed(16) && this.selectedUnit != null) {
                                            Player occupant = this.getModel2(this.cursorX, this.cursorY);
                                            // Confirming a move for a unit its side does not
                                            // control presses cancel, which is handled later in
                                            // this same tick. A player unit moves only to a marked
                                            // cell that is empty or its own cell, and dragX and
                                            // dragY keep its start cell.
                                            if (this.flags[this.selectedUnit.team] != 1) {
                                                engine.pressKey(2048);
                                            } else if (this.markMap[this.cursorY][this.cursorX] > 0) {
                                                if (occupant == null || occupant == this.selectedUnit) {
                                                    this.dragX = this.selectedUnit.x;
                                                    this.dragY = this.selectedUnit.y;
                                                    this.selectedUnit.moveTo(this.cursorX, this.cursorY, true);
                                                    this.followUnit = this.selectedUnit;
                                                    this.redraw = false;
                                                    this.fieldLocked = false;
                                                    this.path = null;
                                                    this.caption = null;
                                                    this.clearWindows();
                                                    this.mode = 2;
                                                    this.selectPlayer();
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
                                                slot = this.activeUnit.slotIndex;
                                            }

                                            for (int i = 0; i < this.unitCount[this.currentSide]; ++i) {
                                                Player candidate = this.unitGrid[this.currentSide][(slot + 1) % this.unitCount[this.currentSide]];
                                                if (candidate != null && candidate.actionState == 0 && !candidate.hasStatus((byte) 1) && candidate.team == this.currentSide) {
                                                    this.setGridPosition(candidate.x, candidate.y);
                                                    this.jumpToCell(candidate.pixelX + 12, candidate.pixelY + 12);
                                                    break;
                                                }
                                                ++slot;
                                            }
                                        } else if (engine.isKeyPressed(16)) {
                                            this.selectedUnit = this.getModel2(this.cursorX, this.cursorY);
                                            if (this.selectedUnit != null) {
                                                if (this.selectedUnit.actionState == 0) {
                                                    this.updateActorState(this.selectedUnit);
                                                }

                                                engine.clearKeys();
                                            } else {
                                                engine.clearKeys();
                                                engine.pressKey(1024);
                                            }
                                        } else if (engine.leftSoftEnabled && engine.isKeyPressed(1024)) {
                                            this.selectedUnit = null;
                                            this.caption = this.createMenuLabel(this, ConnectState.usesShortMenu((int) this.aiMode) ? this.menuLabelsShort : (saveRequested ? this.menuLabelsFull : this.menuLabelsMid), null);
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

                                    this.setGridPosition(this.candidateUnits[this.selectedIndex].x, this.candidateUnits[this.selectedIndex].y);
                                    if (moved) {
                                        this.activeUnit = this.getModel2(this.cursorX, this.cursorY);
                                        this.cursorDirty = true;
                                    }

                                    if (engine.isKeyPressed(16)) {
                                        if (this.mode == 7 || this.mode == 9) {
                                            if (this.mode == 7) {
                                                // A true result from startAttack leaves the attack
                                                // flow in charge and skips the reset below;
                                                // otherwise the unit's turn simply ends.
                                                if (this.startAttack(this.candidateUnits[this.selectedIndex])) {
                                                    return;
                                                }

                                                this.selectedUnit.endTurn();
                                                this.clearTargets();
                                            } else {
                                                // An item exchange needs at least one side to hold
                                                // items; otherwise string 95 is shown and the pick
                                                // stays open.
                                                if (this.selectedUnit.items.size() <= 0 && this.candidateUnits[this.selectedIndex].items.size() <= 0) {
                                                    this.showBossTalk(getString(95), this, null, 1000, -1);
                                                    return;
                                                }

                                                this.attackWithUnit(this.selectedUnit, this.candidateUnits[this.selectedIndex], this);
                                                this.moveTo(this.selectedUnit.x, this.selectedUnit.y);
                                            }

                                            this.mode = 0;
                                            this.selectPlayer();
                                            this.cameraSprite.setFrames(this.dirTable[0]);
                                            this.caption = null;
                                            this.clearWindows();
                                        } else if (this.candidateUnits[this.selectedIndex].actionState == 4) {
                                            this.moveGoods(this.selectedUnit, this.candidateUnits[this.selectedIndex], false);
                                            this.fieldLocked = false;
                                            this.caption = null;
                                            this.clearWindows();
                                        } else {
                                            // For the equipped item, blocked terrain switches to
                                            // mode 22 and marks the cells around the candidate;
                                            // otherwise a dialog window opens.
                                            if (Player.isBlockedTerrain(this.selectedUnit.equippedItem)) {
                                                this.mode = 22;
                                                addToBuffer(this.markMap, 0);
                                                this.selectedUnit.checkTarget(this.markMap, this.candidateUnits[this.selectedIndex].x, this.candidateUnits[this.selectedIndex].y, 0, Player.getTerrainCost(this.selectedUnit.equippedItem), Player.calcHit(this.selectedUnit.equippedItem, this.selectedUnit, this.candidateUnits[this.selectedIndex]));
                                            } else {
                                                this.dialogWindow = new FloatingText((byte) 12, 15, 15);
                                                this.dialogWindow.attach(this);
                                                engine.showLayer(this.dialogWindow);
                                            }
                                        }
                                    }

                                    moved = false;
                                }
                            }
                        }
                    }
                }
            } else if (this.idleFrames == 0) {
                this.paused = true;
                this.animTimer = 0;
            } else {
                Player unit;
                if (this.idleFrames == 1) {
                    // Teardown from the end of the list. Team 2 units are removed. Other units are
                    // reset first, team 1 units and ids 10 and up are removed, and lower ids are
                    // retired.
                    for (int k = this.unitList.size() - 1; k >= 0; --k) {
                        unit = (Player) this.unitList.elementAt(k);
                        if (unit.team == 2) {
                            unit.remove();
                        } else {
                            Player.resetState(unit);
                            if (unit.team == 1) {
                                unit.remove();
                            }

                            if (unit.unitId >= 10) {
                                unit.remove();
                            } else {
                                unit.retire((byte) 1);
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
                    // bonusCounter.
                    if (this.aiMode < 16) {
                        this.bonusCounter = 0;
                        ++this.worldRound;
                    }

                    this.idleFrames = 2;
                } else if (this.idleFrames == 2) {
                    // Mode 14 goes on to the result panel. Other modes load the next round's
                    // players with busy set, after an immediate repaint.
                    if (this.mode == 14) {
                        this.idleFrames = 3;
                    } else {
                        this.busy = true;
                        engine.repaintNow();
                        this.loadRoundPlayers(false);
                        this.busy = false;
                    }
                } else if (this.idleFrames == 3) {
                    if (this.mode == 14) {
                        GameEngine.playSound(5, 0);
                        this.showPanel(4, 3, 3);
                    }

                    this.idleFrames = 4;
                } else {
                    ++this.idleFrames;
                    if (this.idleFrames == 5) {
                        GameEngine.playSound(5, 0);
                    }

                    // Ticks 5 to 14 show a level-up label for unit ids 0 to 9 in turn. Ids with no
                    // unit are skipped.
                    if (this.idleFrames <= 14) {
                        unit = this.findUnit((byte) (this.idleFrames - 5));
                        if (unit != null) {
                            int bonus = Player.getExpBonus(unit);
                            FloatingText label;
                            (label = this.createItemLabel(unit.portrait, "Lv" + String.valueOf(unit.level + 1) + "\n" + getString(73) + "  " + bonus, screenHeight, 2000)).textColor = 16776960;
                            engine.showLayer(label);
                        }
                    } else if (this.idleFrames == 15) {
                        // The score starts at 9999 and loses 153 per death, floored at 0. For
                        // example, 3 deaths give 9540, and 66 deaths would be negative, so they
                        // give 0.
                        int score = 9999 - this.deathCount * 153;
                        if (score < 0) {
                            score = 0;
                        }

                        FloatingText label = this.createItemLabel((String) null, getStringFormatted(118,
                                new String[]{String.valueOf(Player.money),
                                        String.valueOf(score),
                                        String.valueOf(Player.sumTeamScore()),
                                        String.valueOf(this.level)}),
                                screenHeight, screenHeight, 3000, 12, 15);
                        engine.showLayer(label);
                    } else if (this.idleFrames == 16) {
                        FloatingText label;
                        (label = this.createItemLabel(getString(74), this.buildSummary(), screenHeight, 3000)).textColor = 16776960;
                        engine.showLayer(label);
                    } else if (this.idleFrames == 17) {
                        FloatingText label = this.createItemLabel(null, getString(GameScreen.texts.length - 1), screenHeight, 2000);
                        engine.showLayer(label);
                    } else if (this.idleFrames != 18) {
                        if (this.idleFrames == 19) {
                            this.initRound();
                        } else {
                            GameEngine.stopSound();
                            this.mode = 10;
                            this.idleFrames = 2;
                        }
                    }
                }
            }

            int index = 0;
            // On the world map only dragUnit and dropUnit are updated, in the mode 20 branch, so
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
            int cameraX = this.cameraSprite.pixelX;
            int cameraY = this.cameraSprite.pixelY;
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
            // goes back to 7 and releases bestUnit.
            if (engine.rightSoftEnabled && engine.hasKey(2048)) {
                if (this.mode == 1) {
                    this.mode = 0;
                    addToBuffer(this.markMap, 0);
                    this.path = null;
                    this.cameraSprite.setFrames(this.dirTable[0]);
                    if (this.selectedUnit.team == 0) {
                        this.setGridPosition(this.selectedUnit.x, this.selectedUnit.y);
                    } else {
                        this.activeUnit = null;
                    }

                    this.selectedUnit = null;
                    this.fieldLocked = false;
                } else if (this.mode == 22) {
                    this.mode = 6;
                    addToBuffer(this.markMap, 0);
                    // Marks are rebuilt from the unit's own cell with no item, so mode 6 shows the
                    // unit's plain range again.
                    this.selectedUnit.checkTarget(this.markMap,
                            this.selectedUnit.x, this.selectedUnit.y,
                            -1, -1,
                            Player.calcHit(-1, null, null));
                } else if (this.mode == 6 || this.mode == 7 || this.mode == 9) {
                    this.mode = this.modeReturn;
                    addToBuffer(this.markMap, 0);
                    this.cameraSprite.setFrames(this.dirTable[0]);
                    this.setGridPosition(this.selectedUnit.x, this.selectedUnit.y);
                    if (this.goodsPanel != null && this.bagMessageLayer != null) {
                        engine.showLayer(this.goodsPanel);
                    } else {
                        engine.showLayer(this.caption);
                    }

                    this.fieldLocked = false;
                } else if (this.mode == 21) {
                    this.mode = 7;
                    this.setGridPosition(this.bestUnit.x, this.bestUnit.y);
                    this.bestUnit = null;
                    this.redraw = true;
                }

                engine.releaseKey(2048);
                this.selectPlayer();
            }

            // Walked from the end so that removing an inactive sprite does not skip the next one.
            for (int k = this.buttons.size() - 1; k >= 0; --k) {
                GameSprite sprite;
                (sprite = (GameSprite) this.buttons.elementAt(k)).update();
                if (!sprite.active) {
                    this.buttons.removeElement(sprite);
                }
            }

            // Sprites created during this tick join buttons only now, after the update pass.
            int pendingTotal = this.effects.size();

            for (int k = 0; k < pendingTotal; ++k) {
                this.buttons.addElement(this.effects.elementAt(k));
            }

            this.effects.removeAllElements();
            System.currentTimeMillis();
        }
    }

}
