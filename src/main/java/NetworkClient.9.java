/*
 * Runs a scripted level on a tile map, one step per call to updateState, with the step index kept
 * in currentLevel. Each call first checks a row of gates: queued actions, damage entries, the
 * delay countdown, the finished flag, gameState, a pending camera cell, special mode 20 and a
 * halted script. Only when every gate passes does it run a step. When aiMode is negative the step
 * comes from a six-step script; otherwise it comes from a longer script chosen by aiMode together
 * with subMode. Those steps issue dialogue lines, walk models and the camera, clear statuses,
 * start the battle, test for victory or defeat, and play after-battle lines before the level
 * completes. Any call that gets past the gates then settles a pending reward for hoverUnit and
 * clears the per-call target flags.
 */
import java.util.Vector;

/**
 * A final screen class built on GameScreen. Its script drives model lookups, dialogue, camera and
 * battle helpers that are not declared among the members listed here.
 */
public final class NetworkClient extends GameScreen {
    /**
     * Panel and dialog text layers of the screen. updateState never reads them.
     */
    public FloatingText bgLayer;
    public FloatingText bottomBar;
    public FloatingText rightPanel;
    public FloatingText infoPanel;
    public FloatingText activeDialog;
    /**
     * Image and sprite resources of the screen. Of these, updateState uses only attackEffect.
     */
    public GameImage[] tiles;
    public GameImage focusTile;
    public GameImage cursorSprite;
    public GameSprite board;
    public GameImage alphaSprite;
    public GameImage animEffect;
    public GameImage arrowImage;
    public GameSprite arrowFrame;
    /**
     * Sprite drawn over the kind 81 model in step 18 of the aiMode 2 script. Its width and height
     * are used to centre it on that model.
     */
    public GameSprite attackEffect;
    public GameSprite leftPanel;
    /**
     * Unit whose tile may earn a reward at the end of updateState. It is considered only when its
     * team is 0 and hasTarget is set. Every call that gets past the early gates resets it to null.
     * A value set before a call that returns early therefore carries over to the next call that
     * runs to the end.
     */
    public Player hoverUnit = null;
    /**
     * Every scenario-specific victory test in step 16 of the long script requires this to be null
     * before it calls beginIntro. It does not hold back the general test that no kind 2 models
     * remain, and it does not hold back isLost2.
     */
    public Player blocker;
    public Player hoverNode;
    public int dragX;
    public int bannerOffset;
    /**
     * Not read by updateState.
     */
    public Vector unitList = new Vector();
    /**
     * While this holds any entry, updateState returns at once. The script therefore takes no step
     * until every damage entry has been drained.
     */
    public Vector damageLog = new Vector();
    /**
     * Checked first. While any queued action remains, the script does not advance, the delay does
     * not count down and the reward handling at the end does not run.
     */
    public Vector actionQueue = new Vector();
    /**
     * Step 16 marks done slot (0, 1) only while this is 0, on side 0 and in mode 1.
     */
    public int insetSize;
    /**
     * The script runs only while this equals 11. Any other value makes updateState return after
     * the delay and finished checks.
     */
    public byte gameState;
    /**
     * Several values matter to the script. Mode 20 routes each call to updateSpecialMode. The
     * finished branch sets 11. Victory and defeat tests run only in mode 0. Step 16 also records
     * done slots for modes 1 and 6.
     */
    public byte mode;
    /**
     * The default -1 selects the six-step script. Values 0 to 9 select branches of the long
     * script, and for 3 to 9 subMode also decides which branch runs.
     */
    public byte aiMode = -1;
    /**
     * Step 16 records done slots only while this is 0.
     */
    public byte currentSide;
    /**
     * Set to true, and animTimer reset to 0, by the one-time finished branch.
     */
    public boolean paused;
    public int animTimer;
    /**
     * Starts true. Step 11 of the long script sets it true again.
     */
    public boolean redraw = true;
    /**
     * Decides whether terrain 7 and terrain 6 tiles give hoverUnit a reward. Other terrain gives
     * the reward whatever this holds. Cleared by every call that runs to the end.
     */
    public boolean pendingDrop;
    /**
     * Must be true for hoverUnit to be rewarded. Cleared together with hoverUnit and pendingDrop.
     */
    public boolean hasTarget;
    /**
     * Index of the next script step, starting at 0. The value -1 halts the script. Some steps
     * leave it unchanged and so repeat on every call: step 3 and step 4 of the short script, and
     * steps 16 and 21 of the long one.
     */
    public int currentLevel = 0;
    /**
     * Countdown of calls to wait before the next step. A value of 12 makes 11 calls return early,
     * and the twelfth call runs a step.
     */
    public int delay = 0;
    /**
     * Together with currentCol, a cell the camera must reach before the script continues. -1 means
     * there is no such cell.
     */
    public int currentRow = -1;
    public int currentCol = -1;
    /**
     * Once set, no further script step runs. The first call that sees it while currentLevel is 0
     * also switches to mode 11.
     */
    public boolean finished;
    /**
     * Picks between two script variants for aiMode 3 to 9. Branches for aiMode 0 to 2 never read
     * it.
     */
    public byte subMode = 0;
    /**
     * Static, so every instance shares it and it outlives a single screen. Read only by the aiMode
     * 9, subMode 1 branches of steps 16 and 17, where the threshold is 7.
     */
    public static byte bossPhase;
    /**
     * Static and shared like bossPhase. In the aiMode 9, subMode 1 branches it is compared with 0,
     * 1 and 3.
     */
    public static byte bossDeadTimes;
    /**
     * The single option list given to createChoiceWin in step 4 of the short script.
     */
    public String[] labels = new String[]{"上传积分"};
    /**
     * Holds the window returned by createBagWin in step 14 of the long script.
     */
    public FloatingText dialog;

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
            // Only runs while the script is still at step 0, and it sets currentLevel to 1 below.
            // This makes it one-shot. If the level finishes at any later step, each call simply
            // returns.
            if (this.currentLevel == 0) {

                this.paused = true;
                this.animTimer = 0;
                // Mode and timer are set before onShow, so onShow runs with mode 11 and a zero
                // timer already in place.
                this.mode = 11;
                this.onShow();
                this.currentLevel = 1;
            }

            return;
        }

        if (this.gameState != 11) {
            return;
        }

        // Waits until the camera stands on the stored cell. It then resets both coordinates to -1
        // so the wait is not repeated. While waiting, the script, the special mode and the reward
        // handling are all held back.
        if (this.currentRow != -1) {
            if (!this.isAtCell(this.currentRow, this.currentCol)) {
                return;
            }

            this.currentRow = -1;
            this.currentCol = -1;
        }

        // Mode 20 takes over the call entirely. currentLevel is left as it is, so the script
        // resumes at the same step once the mode changes.
        if (this.mode == 20) {
            this.updateSpecialMode();
            return;
        }

        if (this.currentLevel == -1) {
            return;
        }

        // Short script for aiMode below 0. It waits, starts the battle, polls for the outcome,
        // then offers a choice and completes.
        if (this.aiMode < 0)
            switch (this.currentLevel) {
                // Step 0: sets a 12-call wait. Together with the countdown above, the next step
                // runs on the twelfth following call.
                case 0:
                    this.delay = 12;
                    this.currentLevel++;
                    break;
                // Step 1: advances after at most one label.
                case 1:
                    if (this.aiMode == 19) {
                        this.createActorLabel(getString(126), (byte) 10, -1, true, null);
                    }

                    this.currentLevel++;
                    break;
                // Step 2: prepares the battle once and moves on to the outcome polling.
                case 2:
                    this.prepareBattle();
                    this.currentLevel++;
                    break;
                // Step 3: polls for the outcome only in mode 0. currentLevel is not advanced in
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
                // Step 4: opens a choice window with labels as its options. currentLevel stays 4
                // in this method.
                case 4:
                    this.createChoiceWin(this, this.labels, null);
                    break;
                // Step 5: completes the level and leaves currentLevel at 5.
                case 5:
                    this.completeLevel();
                    break;
            }
        else
            switch (this.currentLevel) {
                // Step 0 of the long script: jumps the camera to the kind 0 model's tile. It then
                // waits 6 calls before the dialogue step.
                case 0: {
                    Player model = this.findModelByKind((byte) 0);
                    this.snapToCell(model.tileX, model.tileY);
                    this.delay = 6;
                    this.currentLevel++;
                    break;
                }
                // Step 1: issues the opening lines for the chosen scenario. Each findWrapPoint
                // call pairs a text from getString with a model kind, and the calls run in the
                // order written. currentLevel advances after any branch, and also when no branch
                // matches.
                case 1:
                    if (this.aiMode == 0) {
                        this.findWrapPoint(getString(582), 0);
                        this.findWrapPoint(getString(583), 9);
                        this.findWrapPoint(getString(584), 8);
                        this.findWrapPoint(getString(585), 5);
                        this.findWrapPoint(getString(586), 6);
                        Player model = this.findModelByKind((byte) 81);
                        // Status 1 is cleared on the kind 81 model between lines, so lines issued
                        // after this point can refer to that model in its changed state.
                        model.removeStatus((byte) 1);
                        this.findWrapPoint(getString(587), 81);
                        this.findWrapPoint(getString(588), 0);
                        this.findWrapPoint(getString(589), 81);
                        this.findWrapPoint(getString(590), 0);
                        Player model1 = this.findModelByKind((byte) 81);
                        // Same kind 81 model cleared again after a further exchange of lines.
                        model1.removeStatus((byte) 1);
                        this.findWrapPoint(getString(591), 81);
                    }
                    else if (this.aiMode == 1) {
                        this.findWrapPoint(getString(600), 9);
                        this.findWrapPoint(getString(601), 1);
                        this.findWrapPoint(getString(602), 3);
                    }
                    else if (this.aiMode == 2) {
                        this.findWrapPoint(getString(616), 1);
                        this.findWrapPoint(getString(617), 7);
                        this.findWrapPoint(getString(618), 9);
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.findWrapPoint(getString(640), 0);
                        this.findWrapPoint(getString(641), 89);
                        this.findWrapPoint(getString(642), 0);
                        this.findWrapPoint(getString(643), 89);
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        this.findWrapPoint(getString(672), 9);
                        this.findWrapPoint(getString(673), 2);
                        this.findWrapPoint(getString(674), 9);
                        this.findWrapPoint(getString(675), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 5) {
                        this.findWrapPoint(getString(700), 1);
                        this.findWrapPoint(getString(701), 82);
                        this.findWrapPoint(getString(702), 0);
                        this.findWrapPoint(getString(703), 82);
                        this.findWrapPoint(getString(704), 0);
                        this.findWrapPoint(getString(705), 82);
                    }
                    else if (this.subMode == 0 && this.aiMode == 6) {
                        this.findWrapPoint(getString(720), 9);
                        this.findWrapPoint(getString(721), 1);
                        this.findWrapPoint(getString(722), 8);
                        this.findWrapPoint(getString(723), 4);
                        this.findWrapPoint(getString(724), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.findWrapPoint(getString(743), 9);
                        this.findWrapPoint(getString(744), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 8) {
                        this.findWrapPoint(getString(773), 7);
                        this.findWrapPoint(getString(774), 8);
                        this.findWrapPoint(getString(775), 1);
                        this.findWrapPoint(getString(776), 80);
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        this.findWrapPoint(getString(803), 80);
                        this.findWrapPoint(getString(804), 0);
                        this.findWrapPoint(getString(805), 9);
                        this.findWrapPoint(getString(806), 1);
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        // Bars are added for kinds 9 and 6 before any of this scenario's lines are
                        // issued.
                        this.addBarFor(this.findModelByKind((byte) 9), true);
                        this.addBarFor(this.findModelByKind((byte) 6), true);
                        this.findWrapPoint(getString(830), 9);
                        this.findWrapPoint(getString(831), 0);
                        this.findWrapPoint(getString(832), 6);
                        this.findWrapPoint(getString(833), 0);
                        this.findWrapPoint(getString(834), 6);
                        this.findWrapPoint(getString(835), 0);
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        this.findWrapPoint(getString(852), 4);
                        this.findWrapPoint(getString(853), 7);
                        this.findWrapPoint(getString(855), 0);
                        this.findWrapPoint(getString(856), 1);
                        this.findWrapPoint(getString(857), 4);
                        this.findWrapPoint(getString(858), 1);
                        this.findWrapPoint(getString(859), 7);
                        this.findWrapPoint(getString(860), 1);
                        this.findWrapPoint(getString(861), 0);
                        this.findWrapPoint(getString(862), 7);
                        this.findWrapPoint(getString(863), 4);
                    }
                    else if (this.subMode == 1 && this.aiMode == 5) {
                        this.findWrapPoint(getString(884), 5);
                        this.findWrapPoint(getString(885), 3);
                        this.findWrapPoint(getString(886), 0);
                    }
                    else if (this.subMode == 1 && this.aiMode == 6) {
                        this.findWrapPoint(getString(905), 2);
                        this.findWrapPoint(getString(906), 8);
                        this.findWrapPoint(getString(907), 0);
                        this.findWrapPoint(getString(908), 2);
                    }
                    else if (this.subMode == 1 && this.aiMode == 7) {
                        this.findWrapPoint(getString(927), 1);
                        this.findWrapPoint(getString(928), 0);
                    }
                    else if (this.subMode == 1 && this.aiMode == 8) {
                        this.findWrapPoint(getString(952), 80);
                        this.findWrapPoint(getString(953), 0);
                        this.findWrapPoint(getString(954), 80);
                        this.findWrapPoint(getString(955), 0);
                    }
                    else if (this.subMode == 1 && this.aiMode == 9) {
                        this.findWrapPoint(getString(977), 0);
                        this.findWrapPoint(getString(978), 90);
                        this.findWrapPoint(getString(979), 0);
                    }

                    // Reached after every step 1 branch, so the step always completes in a single
                    // call.
                    this.currentLevel++;
                    break;
                // Step 2 uses two waiting patterns. In the first, a model is walked toward a cell
                // and the step repeats until the model's tile matches. In the second, the camera
                // is moved toward a cell and the step repeats until isAtCell confirms arrival.
                // Branches that use neither pattern act and advance at once.
                case 2:
                    if (this.aiMode == 0) {
                        Player model = this.findModelByKind((byte) 81);
                        // Asked again on every call while the step repeats. The step advances only
                        // when the model's tileX and tileY both equal (10, 14). The camera target
                        // is set to the same cell each call, so it follows the walk.
                        model.moveToWithPath(10, 14, false, false);
                        this.setGridPosition(10, 14);
                        if (model.tileX == 10 && model.tileY == 14) {
                            this.currentLevel++;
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
                                Player model = this.findModelByKind(i);
                                model.removeStatus((byte) 1);
                            }

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.aiMode == 2) {
                        // aiMode 2 needs no wait here. Kind 81 loses status 1, says one line, and
                        // bars appear for kinds 38 and 39, all in the same call.
                        Player model = this.findModelByKind((byte) 81);
                        model.removeStatus((byte) 1);
                        this.findWrapPoint(getString(619), 81);
                        this.addBarFor(this.findModelByKind((byte) 38), true);
                        this.addBarFor(this.findModelByKind((byte) 39), true);

                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        // Marks kind 89 with an icon, then pauses for 10 calls.
                        this.addIconFor(this.findModelByKind((byte) 89));

                        this.delay = 10;

                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        // The target is re-read from the kind 82 model on every call. If the model
                        // moves, the camera follows it, and the step ends only once the camera is
                        // on its current tile.
                        Player model = this.findModelByKind((byte) 82);
                        this.setGridPosition(model.tileX, model.tileY);
                        if (this.isAtCell(model.tileX, model.tileY)) {
                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.setGridPosition(1, 16);
                        if (this.isAtCell(1, 16)) {
                            for (byte i = 35; i <= 37; i++) {
                                Player model = this.findModelByKind(i);
                                model.removeStatus((byte) 1);
                            }

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 8) {
                        Player model = this.findModelByKind((byte) 80);
                        model.moveToWithPath(17, 0, false, false);
                        this.setGridPosition(17, 0);
                        if (model.tileX == 17 && model.tileY == 0) {
                            this.findWrapPoint(getString(777), 0);

                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        // In the aiMode 9, subMode 0 script, steps 2 to 7 pan the camera through
                        // (27, 27), (27, 4), (3, 4) and (3, 27), then back to the kind 0 model's
                        // tile. Each leg waits for isAtCell.
                        this.setGridPosition(27, 27);
                        if (isAtCell(27, 27)) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.setGridPosition(8, 18);
                        // On arrival at (8, 18), only kinds 30 and 31 are revealed. No delay is
                        // set here, so step 3 may start on the next call.
                        if (isAtCell(8, 18)) {
                            Player model = this.findModelByKind((byte) 30);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 31);
                            model1.removeStatus((byte) 1);

                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        Player model = this.findModelByKind((byte) 1);
                        // The subMode 1, aiMode 4 script walks kind 1 through (20, 8), (20, 11)
                        // and (27, 11) to (27, 7), using one step per leg. An icon is added at the
                        // last leg.
                        model.moveToWithPath(20, 8, false, false);
                        this.setGridPosition(20, 8);
                        if (model.tileX == 20 && model.tileY == 8) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 8) {
                        Player model = this.findModelByKind((byte) 80);
                        this.setGridPosition(model.tileX, model.tileY);
                        if (this.isAtCell(model.tileX, model.tileY)) {
                            this.currentLevel++;
                        }
                        break;
                    }

                    // Fallback for scenarios with no step 2 branch: they move straight on to step
                    // 3.
                    this.currentLevel++;
                    break;
                // Step 3: the next leg of the same walks and camera pans. Each branch repeats
                // until its model or the camera reaches the listed cell.
                case 3:
                    if (this.aiMode == 0) {
                        Player model = this.findModelByKind((byte) 81);
                        // Second leg of the aiMode 0 walk for kind 81, from (10, 14) to (10, 17).
                        model.moveToWithPath(10, 17, false, false);
                        this.setGridPosition(10, 17);
                        if (model.tileX == 10 && model.tileY == 17) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.aiMode == 1) {
                        this.setGridPosition(17, 11);
                        if (isAtCell(17, 11)) {
                            // Kinds 36, 37 and 38 are cleared in turn once the camera is on (17,
                            // 11).
                            for (byte i = 36; i <= 38; i++) {
                                Player model = this.findModelByKind(i);
                                model.removeStatus((byte) 1);
                            }

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.aiMode == 2) {
                        this.setGridPosition(12, 8);
                        if (isAtCell(12, 8)) {
                            for (byte i = 32; i <= 34; i++) {
                                Player model = this.findModelByKind(i);
                                model.removeStatus((byte) 1);
                            }

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.setGridPosition(11, 21);
                        if (isAtCell(11, 21)) {
                            Player model = this.findModelByKind((byte) 30);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 31);
                            model1.removeStatus((byte) 1);

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        Player model = this.findModelByKind((byte) 82);
                        // Kind 82 continues its walk from the cell tracked in step 2 toward (19,
                        // 11). It then goes on through (27, 11) in step 4 and (27, 7) in step 5.
                        model.moveToWithPath(19, 11, false, false);
                        this.setGridPosition(19, 11);
                        if (model.tileX == 19 && model.tileY == 11) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.setGridPosition(15, 11);
                        if (this.isAtCell(15, 11)) {
                            // Inclusive range 30 to 34 covers five models, all cleared after the
                            // camera reaches (15, 11).
                            for (byte i = 30; i <= 34; i++) {
                                Player model = this.findModelByKind(i);
                                model.removeStatus((byte) 1);
                            }

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        this.setGridPosition(27, 4);
                        if (isAtCell(27, 4)) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.setGridPosition(12, 15);
                        if (isAtCell(12, 15)) {
                            Player model = this.findModelByKind((byte) 32);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 33);
                            model1.removeStatus((byte) 1);

                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        Player model = this.findModelByKind((byte) 1);
                        model.moveToWithPath(20, 11, false, false);
                        this.setGridPosition(20, 11);
                        if (model.tileX == 20 && model.tileY == 11) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 8) {
                        Player model = this.findModelByKind((byte) 80);
                        model.moveToWithPath(17, 0, false, false);
                        this.setGridPosition(17, 0);
                        if (model.tileX == 17 && model.tileY == 0) {
                            this.currentLevel++;
                        }
                        break;
                    }

                    this.currentLevel++;
                    break;
                // Step 4: third leg of the walks and pans. Scenarios without a branch advance at
                // once.
                case 4:
                    if (this.aiMode == 0) {
                        Player model = this.findModelByKind((byte) 81);
                        // Last leg of the aiMode 0 walk. Kind 81 ends at (3, 17), and the script
                        // then moves to the reveals of step 5.
                        model.moveToWithPath(3, 17, false, false);
                        this.setGridPosition(3, 17);
                        if (model.tileX == 3 && model.tileY == 17) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.aiMode == 1) {
                        this.setGridPosition(5, 4);
                        if (isAtCell(5, 4)) {
                            // Kinds 33, 34 and 35 are cleared at (5, 4), followed by a 10-call
                            // wait.
                            for (byte i = 33; i <= 35; i++) {
                                Player model = this.findModelByKind(i);
                                model.removeStatus((byte) 1);
                            }

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.aiMode == 2) {
                        this.setGridPosition(12, 15);
                        if (isAtCell(12, 15)) {
                            Player model = this.findModelByKind((byte) 30);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 31);
                            model1.removeStatus((byte) 1);

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.setGridPosition(11, 16);
                        if (isAtCell(11, 16)) {
                            Player model = this.findModelByKind((byte) 32);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 33);
                            model1.removeStatus((byte) 1);

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        Player model = this.findModelByKind((byte) 82);
                        model.moveToWithPath(27, 11, false, false);
                        this.setGridPosition(27, 11);
                        if (model.tileX == 27 && model.tileY == 11) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.setGridPosition(10, 5);
                        if (this.isAtCell(10, 5)) {
                            // Kinds 38, 39 and 40 are cleared once the camera is on (10, 5).
                            for (byte i = 38; i <= 40; i++) {
                                Player model = this.findModelByKind(i);
                                model.removeStatus((byte) 1);
                            }

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.setGridPosition(14, 12);
                        if (isAtCell(14, 12)) {
                            Player model = this.findModelByKind((byte) 34);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 35);
                            model1.removeStatus((byte) 1);

                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        Player model = this.findModelByKind((byte) 1);
                        model.moveToWithPath(27, 11, false, false);
                        this.setGridPosition(27, 11);
                        if (model.tileX == 27 && model.tileY == 11) {
                            this.currentLevel++;
                        }
                        break;
                    }

                    this.currentLevel++;
                    break;
                // Step 5: reveals and final legs. aiMode 0 and 1 act at once, while the others
                // wait for arrival.
                case 5:
                    if (this.aiMode == 0) {
                        // Kinds 68 and 69 lose status 1 in one call, with no camera wait.
                        Player model = this.findModelByKind((byte) 68);
                        model.removeStatus((byte) 1);
                        Player model1 = this.findModelByKind((byte) 69);
                        model1.removeStatus((byte) 1);
                        this.currentLevel++;
                        break;
                    }
                    else if (this.aiMode == 1) {
                        // aiMode 1 issues three more lines after its camera reveals, then
                        // continues without delay.
                        this.findWrapPoint(getString(603), 2);
                        this.findWrapPoint(getString(604), 5);
                        this.findWrapPoint(getString(605), 0);
                        this.currentLevel++;
                        break;
                    }
                    else if (this.aiMode == 2) {
                        this.setGridPosition(3, 18);
                        if (isAtCell(3, 18)) {
                            // Three models, kinds 35, 36 and 37, are cleared once the camera is on
                            // (3, 18).
                            Player model = this.findModelByKind((byte) 35);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 36);
                            model1.removeStatus((byte) 1);

                            Player model2 = this.findModelByKind((byte) 37);
                            model2.removeStatus((byte) 1);

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.setGridPosition(14, 11);
                        if (isAtCell(14, 11)) {
                            Player model = this.findModelByKind((byte) 34);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 35);
                            model1.removeStatus((byte) 1);

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        Player model = this.findModelByKind((byte) 82);
                        model.moveToWithPath(27, 7, false, false);
                        this.setGridPosition(27, 7);
                        if (model.tileX == 27 && model.tileY == 7) {
                            // The icon is added only on the call where kind 82 arrives at (27, 7),
                            // so it is added once.
                            this.addIconFor(model);

                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.setGridPosition(20, 0);
                        if (this.isAtCell(20, 0)) {
                            // Inclusive range 41 to 42: two models are cleared.
                            for (byte i = 41; i <= 42; i++) {
                                Player model = this.findModelByKind(i);
                                model.removeStatus((byte) 1);
                            }

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        this.setGridPosition(3, 4);
                        if (isAtCell(3, 4)) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.setGridPosition(8, 12);
                        if (isAtCell(8, 12)) {
                            Player model = this.findModelByKind((byte) 36);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 37);
                            model1.removeStatus((byte) 1);

                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        Player model = this.findModelByKind((byte) 1);
                        model.moveToWithPath(27, 7, false, false);
                        this.setGridPosition(27, 7);
                        if (model.tileX == 27 && model.tileY == 7) {
                            this.addIconFor(model);

                            this.currentLevel++;
                        }
                        break;
                    }

                    this.currentLevel++;
                    break;
                // Step 6: further reveals. Scenarios without a branch here skip straight to step
                // 7.
                case 6:
                    if (this.aiMode == 0) {
                        this.setGridPosition(25, 6);
                        // aiMode 0 reveals kinds 30, 32 and 33 once the camera is on (25, 6).
                        if (isAtCell(25, 6)) {

                            Player model = this.findModelByKind((byte) 30);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 32);
                            model1.removeStatus((byte) 1);

                            Player model2 = this.findModelByKind((byte) 33);
                            model2.removeStatus((byte) 1);

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.aiMode == 2) {
                        this.findWrapPoint(getString(620), 4);
                        this.findWrapPoint(getString(621), 3);

                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.setGridPosition(8, 11);
                        if (this.isAtCell(8, 11)) {
                            Player model = this.findModelByKind((byte) 36);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 37);
                            model1.removeStatus((byte) 1);

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        // The camera is sent to the kind 3 model's own tile. Only after arrival
                        // does that model lose status 1 and the four lines get issued, so they are
                        // issued once.
                        Player model = this.findModelByKind((byte) 3);

                        this.setGridPosition(model.tileX, model.tileY);
                        if (this.isAtCell(model.tileX, model.tileY)) {
                            model.removeStatus((byte) 1);

                            this.findWrapPoint(getString(745), 6);
                            this.findWrapPoint(getString(746), 4);
                            this.findWrapPoint(getString(747), 2);
                            this.findWrapPoint(getString(748), 9);

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        this.setGridPosition(3, 27);
                        if (isAtCell(3, 27)) {
                            this.currentLevel++;
                        }
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        // Explicit advance, with the same effect as the fallback at the end of
                        // this step.
                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        this.currentLevel++;
                        break;
                    }

                    this.currentLevel++;
                    break;
                // Step 7: last reveal and dialogue before the battle setup steps.
                case 7:
                    if (this.aiMode == 0) {
                        this.setGridPosition(5, 8);
                        if (isAtCell(5, 8)) {
                            Player model = this.findModelByKind((byte) 34);
                            model.removeStatus((byte) 1);

                            Player model1 = this.findModelByKind((byte) 35);
                            model1.removeStatus((byte) 1);

                            // Besides clearing kinds 34 and 35, this adds a bar for kind 31.
                            this.addBarFor(this.findModelByKind((byte) 31), true);

                            this.currentLevel++;
                            this.delay = 10;
                        }
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        // Adds bars for kinds 9 and 2, which are the two models whose lastHp the
                        // step 16 victory test for this scenario checks.
                        this.addBarFor(this.findModelByKind((byte) 9), true);
                        this.addBarFor(this.findModelByKind((byte) 2), true);

                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        // Two lines, then a 10-call wait before step 8.
                        this.findWrapPoint(getString(749), 3);
                        this.findWrapPoint(getString(750), 0);

                        this.currentLevel++;
                        this.delay = 10;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 9) {
                        // Ends the aiMode 9 camera tour on the kind 0 model's current tile.
                        Player model = this.findModelByKind((byte) 0);
                        this.setGridPosition(model.tileX, model.tileY);
                        if (isAtCell(model.tileX, model.tileY)) {
                            this.currentLevel++;
                        }
                        break;
                    }

                    this.currentLevel++;
                    break;
                // Step 8: closing lines for some scenarios, issued in one call.
                case 8:
                    if (this.subMode == 0 && this.aiMode == 3) {
                        this.findWrapPoint(getString(644), 0);
                        this.findWrapPoint(getString(645), 9);
                        this.findWrapPoint(getString(646), 0);
                        this.findWrapPoint(getString(647), 9);
                        this.findWrapPoint(getString(648), 0);
                        this.findWrapPoint(getString(649), 2);

                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        this.findWrapPoint(getString(676), 0);
                        this.findWrapPoint(getString(677), 2);

                        this.currentLevel++;
                        break;
                    }

                    this.currentLevel++;
                    break;
                // Step 9: advances in every case. The subMode 3 branches do the same thing as the
                // fallback.
                case 9:
                    if (this.subMode == 0 && this.aiMode == 3) {
                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.currentLevel++;
                        break;
                    }

                    this.currentLevel++;
                    break;
                // Step 10: advances with no action.
                case 10:
                    this.currentLevel++;
                    break;
                // Step 11: sets redraw, then advances.
                case 11:
                    this.redraw = true;

                    this.currentLevel++;
                    break;
                // Step 12: prepares the battle. It is called once, because currentLevel moves on
                // in the same call.
                case 12:
                    this.prepareBattle();

                    this.currentLevel++;
                    break;
                // Step 13: a label with kind -1, then advance.
                case 13:
                    this.createActorLabel(getString(517), (byte) -1, -1, true, null);

                    this.currentLevel++;
                    break;
                // Step 14: the window from createBagWin is kept in dialog.
                case 14:
                    this.dialog = this.createBagWin(this, (byte) 1);

                    this.currentLevel++;
                    break;
                // Step 15: marks slot (0, 0) done, just before the battle step begins.
                case 15:
                    this.markDone(0, 0);
                    this.currentLevel++;
                    break;
                // Step 16: the battle step. currentLevel is not advanced here, so every call that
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
                    // 1 and lastHp at or below 0. The two-model form needs only both lastHp values
                    // at or below 0. Every test also needs blocker to be null.
                    if (this.aiMode == 0) {
                        Player model = this.findModelByKind((byte) 81);
                        if (model.hasStatus((byte) 1) && model.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 1) {
                        Player model = this.findModelByKind((byte) 81);
                        if (model.hasStatus((byte) 1) && model.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 2) {
                        Player model = this.findModelByKind((byte) 90);
                        if (model.hasStatus((byte) 1) && model.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 3 && this.subMode == 0) {
                        Player model = this.findModelByKind((byte) 9);
                        Player model1 = this.findModelByKind((byte) 2);
                        if (model.lastHp <= 0 && model1.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 4 && this.subMode == 0) {
                        Player model = this.findModelByKind((byte) 1);
                        Player model1 = this.findModelByKind((byte) 6);
                        if (model.lastHp <= 0 && model1.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 5 && this.subMode == 0) {
                        Player model = this.findModelByKind((byte) 82);
                        if (model.hasStatus((byte) 1) && model.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 6 && this.subMode == 0) {
                        Player model = this.findModelByKind((byte) 7);
                        Player model1 = this.findModelByKind((byte) 5);
                        if (model.lastHp <= 0 && model1.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 7 && this.subMode == 0) {
                        Player model = this.findModelByKind((byte) 82);
                        Player model1 = this.findModelByKind((byte) 3);
                        // Mixed test: kind 82 needs status 1, while kind 3 only needs lastHp at or
                        // below 0.
                        if (model.hasStatus((byte) 1) && model.lastHp <= 0 && model1.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 8 && this.subMode == 0) {
                        Player model = this.findModelByKind((byte) 82);
                        Player model1 = this.findModelByKind((byte) 80);
                        if (model.hasStatus((byte) 1) && model.lastHp <= 0 && model1.hasStatus((byte) 1) && model1.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 9 && this.subMode == 0) {
                        Player model = this.findModelByKind((byte) 92);
                        if (model.hasStatus((byte) 1) && model.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 3 && this.subMode == 1) {
                        Player model = this.findModelByKind((byte) 9);
                        Player model1 = this.findModelByKind((byte) 6);
                        if (model.lastHp <= 0 && model1.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 4 && this.subMode == 1) {
                        Player model = this.findModelByKind((byte) 4);
                        Player model1 = this.findModelByKind((byte) 7);
                        if (model.lastHp <= 0 && model1.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 5 && this.subMode == 1) {
                        Player model = this.findModelByKind((byte) 5);
                        Player model1 = this.findModelByKind((byte) 3);
                        if (model.lastHp <= 0 && model1.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 6 && this.subMode == 1) {
                        Player model = this.findModelByKind((byte) 2);
                        Player model1 = this.findModelByKind((byte) 8);
                        if (model.lastHp <= 0 && model1.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 7 && this.subMode == 1) {
                        Player model = this.findModelByKind((byte) 1);
                        if (model.hasStatus((byte) 1) && model.lastHp <= 0 && blocker == null) {
                            this.beginIntro();
                        }
                    }
                    else if (this.aiMode == 9 && this.subMode == 1) {
                        // Traces: bossDeadTimes = 3 with bossPhase = 7 calls beginIntro outright.
                        // bossDeadTimes = 0 with bossPhase = 4 tests the kind 92 model.
                        // bossDeadTimes = 1 or 2 makes no scenario test at all.
                        if (bossDeadTimes >= 3 && bossPhase >= 7) {
                            this.beginIntro();
                        }
                        else if (bossDeadTimes == 0 && bossPhase < 7) {
                            Player model = this.findModelByKind((byte) 92);
                            if (model.hasStatus((byte) 1) && model.lastHp <= 0 && blocker == null) {
                                this.beginIntro();
                            }
                        }
                    }

                    // The general tests run after any scenario test, whatever blocker holds.
                    // Victory is tested before defeat here, so when no kind 2 models remain,
                    // isLost2 is never evaluated. The short script uses the opposite order.
                    if (this.countModels(-1, -1, (byte) 2) == 0) {
                        this.beginIntro();
                        break;
                    } else if (isLost2()) {
                        this.failLevel();
                        break;
                    }

                    break;
                // Step 17: after-battle dialogue. It runs in one call and always advances.
                case 17:
                    if (this.aiMode == 0) {
                        this.findWrapPoint(getString(594), 1);
                        this.findWrapPoint(getString(595), 0);
                    }
                    else if (this.aiMode == 1) {
                        this.findWrapPoint(getString(610), 0);
                    }
                    else if (this.aiMode == 2) {
                        Player model = this.findModelByKind((byte) 80);
                        model.removeStatus((byte) 1);
                        Player model1 = this.findModelByKind((byte) 81);
                        model1.removeStatus((byte) 1);
                        this.findWrapPoint(getString(622), 81);
                        this.findWrapPoint(getString(623), 80);

                        this.findWrapPoint(getString(624), 81);
                        this.findWrapPoint(getString(625), 80);
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        // Kinds 9 and 2 are restored before they speak. Status 1 is then cleared
                        // on kind 83 partway through the lines.
                        this.restoreByKind((byte) 9);
                        this.restoreByKind((byte) 2);
                        this.findWrapPoint(getString(652), 9);
                        this.findWrapPoint(getString(653), 2);

                        this.findWrapPoint(getString(654), 9);
                        this.findWrapPoint(getString(655), 0);
                        this.findWrapPoint(getString(656), 83);
                        this.findWrapPoint(getString(657), 0);
                        Player model = this.findModelByKind((byte) 83);
                        model.removeStatus((byte) 1);
                        this.findWrapPoint(getString(658), 83);
                    }
                    else if (this.subMode == 0 && this.aiMode == 4) {
                        this.restoreByKind((byte) 1);
                        this.restoreByKind((byte) 6);
                        this.findWrapPoint(getString(680), 9);
                        this.findWrapPoint(getString(681), 6);
                        this.findWrapPoint(getString(682), 0);

                        this.findWrapPoint(getString(683), 9);
                        this.findWrapPoint(getString(684), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 5) {
                        this.restoreByKind((byte) 4);
                        this.restoreByKind((byte) 8);
                        this.findWrapPoint(getString(710), 9);
                        this.findWrapPoint(getString(711), 0);
                    }
                    else if (this.subMode == 0 && this.aiMode == 6) {
                        this.restoreByKind((byte) 5);
                        this.restoreByKind((byte) 7);
                    }
                    else if (this.subMode == 0 && this.aiMode == 7) {
                        this.restoreByKind((byte) 3);
                    }
                    else if (this.subMode == 0 && this.aiMode == 8) {
                        Player model = this.findModelByKind((byte) 83);
                        model.removeStatus((byte) 1);
                        this.findWrapPoint(getString(786), 0);
                        this.findWrapPoint(getString(787), 83);
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        this.restoreByKind((byte) 9);
                        // Each model is restored first and then passed to changeToDarkRole with 0.
                        this.changeToDarkRole((byte) 9, (byte) 0);
                        this.restoreByKind((byte) 6);
                        this.changeToDarkRole((byte) 6, (byte) 0);

                        this.findWrapPoint(getString(842), 0);
                        this.findWrapPoint(getString(843), 9);
                        this.findWrapPoint(getString(844), 6);
                    }
                    else if (this.subMode == 1 && this.aiMode == 4) {
                        this.restoreByKind((byte) 7);
                        this.changeToDarkRole((byte) 7, (byte) 0);
                        this.restoreByKind((byte) 4);
                        this.changeToDarkRole((byte) 4, (byte) 0);

                        this.findWrapPoint(getString(866), 0);
                        this.findWrapPoint(getString(867), 7);
                        this.findWrapPoint(getString(868), 4);
                    }
                    else if (this.subMode == 1 && this.aiMode == 5) {
                        this.restoreByKind((byte) 3);
                        this.changeToDarkRole((byte) 3, (byte) 0);
                        this.restoreByKind((byte) 5);
                        this.changeToDarkRole((byte) 5, (byte) 0);

                        this.findWrapPoint(getString(895), 0);
                        this.findWrapPoint(getString(896), 3);
                        this.findWrapPoint(getString(897), 5);
                    }
                    else if (this.subMode == 1 && this.aiMode == 6) {
                        this.restoreByKind((byte) 2);
                        this.changeToDarkRole((byte) 2, (byte) 0);
                        this.restoreByKind((byte) 8);
                        this.changeToDarkRole((byte) 8, (byte) 0);

                        this.findWrapPoint(getString(909), 0);
                        this.findWrapPoint(getString(910), 2);
                        this.findWrapPoint(getString(911), 8);
                    }
                    else if (this.subMode == 1 && this.aiMode == 7) {
                        this.restoreByKind((byte) 1);
                        this.changeToDarkRole((byte) 1, (byte) 0);

                        // Inclusive loop over kinds 1 to 9, which includes kind 1 again just after
                        // it was changed.
                        for (byte i = 1; i < 10; i++) {
                            this.changeToDarkRole(i, (byte) 0);
                        }

                        this.findWrapPoint(getString(935), 0);
                        this.findWrapPoint(getString(936), 1);

                        Player model = this.findModelByKind((byte) 83);

                        // Kind 83 is revealed and given its line only when it lacks status 3.
                        // Otherwise it stays unchanged and says nothing.
                        if (!model.hasStatus((byte) 3)) {
                            model.removeStatus((byte) 1);
                            this.findWrapPoint(getString(934), 83);
                        }
                    }
                    else if (this.subMode == 1 && this.aiMode == 9) {
                        // Same thresholds as the step 16 boss test. The other branch applies only
                        // when bossPhase is below 7 and bossDeadTimes is exactly 1.
                        if (bossPhase >= 7 && bossDeadTimes >= 3) {
                            this.findWrapPoint(getString(1008), 92);
                            this.findWrapPoint(getString(1009), 0);
                            this.findWrapPoint(getString(1010), 92);
                            this.findWrapPoint(getString(1011), 0);
                            this.findWrapPoint(getString(1012), 92);
                        }
                        else if (bossPhase < 7 && bossDeadTimes == 1) {
                            this.findWrapPoint(getString(995), 0);
                            this.findWrapPoint(getString(996), 83);
                            this.addIconFor(this.findModelByKind((byte) 83));
                        }
                    }

                    this.currentLevel++;
                    break;
                // Step 18: one-call effects. Every scenario advances.
                case 18:
                    if (this.aiMode == 2) {
                        Player model = this.findModelByKind((byte) 81);
                        // Centres the effect on the point 12 pixels right of and below the model's
                        // pixel origin. For example, an effect 48 wide and 32 high gives x =
                        // pixelX + 12 - 24 = pixelX - 12 and y = pixelY + 12 - 16 = pixelY - 4.
                        this.addEffect(this.attackEffect, model.pixelX + 12 - (this.attackEffect.width >> 1), model.pixelY + 12 - (this.attackEffect.height >> 1), 0, 0, 1, 100);
                        model.stun(3);
                        this.findWrapPoint(getString(626), 81);
                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        Player model = this.findModelByKind((byte) 83);
                        this.addIconFor(model);
                        this.currentLevel++;
                        break;
                    }
                    else if (this.subMode == 1 && this.aiMode == 3) {
                        Player model = this.findModelByKind((byte) 83);
                        // Kind 83 speaks and gets an icon only while its lastHp is above 0 and it
                        // lacks status 1.
                        if (model.lastHp > 0 && !model.hasStatus((byte) 1)) {
                            this.findWrapPoint(getString(840), 83);
                            this.addIconFor(model);
                        }

                        this.currentLevel++;
                        break;
                    }

                    this.currentLevel++;
                    break;
                // Step 19: closing dialogue for aiMode 2 and the subMode 0, aiMode 3 script.
                case 19:
                    if (this.aiMode == 2) {
                        this.addIconFor(this.findModelByKind((byte) 81));

                        this.findWrapPoint(getString(627), 5);
                        this.findWrapPoint(getString(628), 80);

                        this.findWrapPoint(getString(629), 0);
                        this.findWrapPoint(getString(630), 80);

                        this.findWrapPoint(getString(631), 0);
                        this.findWrapPoint(getString(632), 7);
                        this.findWrapPoint(getString(633), 4);

                    }
                    else if (this.subMode == 0 && this.aiMode == 3) {
                        this.findWrapPoint(getString(659), 2);
                        this.findWrapPoint(getString(660), 9);

                        this.findWrapPoint(getString(661), 0);
                        this.findWrapPoint(getString(662), 9);

                        this.findWrapPoint(getString(663), 2);
                        this.findWrapPoint(getString(664), 0);
                    }

                    this.currentLevel++;
                    break;
                // Step 20: for aiMode 2, starts a screen shake and holds the final step back for
                // 20 calls.
                case 20:
                    if (this.aiMode == 2) {
                        this.startShake(800, true);
                        this.delay = 20;
                        this.currentLevel++;
                        break;
                    }

                    this.currentLevel++;
                    break;
                // Step 21: completes the level. currentLevel stays at 21.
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
                if ((terrain = terrainAt((int) this.hoverUnit.tileX, (int) this.hoverUnit.tileY)) == 7) {
                    // The && short-circuits, so the reward is attempted only when pendingDrop is
                    // set. Flag 85 is placed on the tile only when applyBattleReward returns true.
                    if (this.pendingDrop && applyBattleReward(this.hoverUnit)) {
                        setFlag((byte) 85, (int) this.hoverUnit.tileX, (int) this.hoverUnit.tileY);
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
}
