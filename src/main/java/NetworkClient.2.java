/*
 * Resolves a unit's chosen action and builds the overlay windows that go with it. Callers set
 * currentUnit, actionId and actionArg before applyAction. That method then either hands off to
 * another view (the inventory window for 67, mode 21 for 68) and returns true, or applies the
 * effect and runs finishAction. finishAction awards experience and applies the first inventory
 * record whose first two bytes match actionId and actionArg. addPlayerRow applies level-up or
 * promotion stat changes and queues the resulting label and stat table on damageLog. The window
 * and button builders lay out around centerX, centerY, viewWidth and viewHeight and push the
 * result to the engine as the current screen.
 */
import java.util.Vector;

public final class NetworkClient extends GameScreen {
    public FloatingText bgLayer;
    public FloatingText bottomBar;
    public FloatingText caption;
    public FloatingText goodsWindow;

    public GameImage image;
    public GameImage[] gameImage2 = new GameImage[24];
    public GameSprite gameSprite;
    public GameImage gameImage1;
    public GameSprite gameSprite2;

    public Player currentUnit;
    public Player targetUnit;
    public Player candidate;
    public Player attackActor;
    /**
     * Resulting HP for a heal action: the target's lastHp plus the calculated amount, clamped to
     * its maxHp.
     */
    public byte healAmount;
    public byte actionId;
    public byte actionArg;
    public Vector path;
    /**
     * Queue of floating texts; addPlayerRow always appends a label followed by its stat table, so
     * they arrive in pairs.
     */
    public Vector damageLog = new Vector<>();
    public int expStep;
    public int viewWidth;
    public int viewHeight;
    public int centerX;
    public int centerY;
    public byte mode;
    public byte selectedIndex2;
    public boolean redraw = true;
    public byte hintMode;
    /**
     * Stat ids shown after the fixed HP row; seven entries supply rows 1 to 7, so rates arrays of
     * up to eight entries are supported.
     */
    public byte[] stageOrder = {1, 5, 6, 4, 2, 7, 3};

    // Applies the given stat changes to the player and builds one row per stat (old, change, new).
    // The first row is always stat 0; the others follow the given order.
    private FloatingText buildStatRow(byte[] order, byte[] rates, Player p, boolean isGrowth) {
        final int colTexts = 12;
        FloatingText text = new FloatingText((byte)31, colTexts, 3);
        int length;
        // One row per rate entry, so order must hold at least rates.length - 1 stat ids.
        final GameImage[] imgs = new GameImage[length = rates.length];
        final String[] colTexts2 = new String[length];
        final String[] colTexts3 = new String[length];
        final String[] colTexts4 = new String[length];
        for (int startPos = 0; startPos < length; ++startPos) {
            byte stat = startPos == 0 ? (byte)0 : order[startPos - 1];
            // Each row's icon is the gameSprite frame at the stat id, so gameSprite must be loaded
            // before this runs.
            imgs[startPos] = this.gameSprite.frames[stat];
            byte oldv = 0;
            byte newv = 0;
            int gained = 0;
            // Stat ids and rate indexes differ: stat 0 reads rates[6], 1 reads rates[0], 2
            // rates[3], 3 rates[7], 4 rates[4], 5 rates[1], 6 rates[2], 7 rates[5]; every case
            // compares the current value against the matching Player.maxStats index.
            switch (stat) {
                case 0: {
                    oldv = p.maxHp;
                    newv = rates[6];
                    // The cap applies only to level-ups and only once the cap has been reached.
                    // For example, with attack at 20, a cap of 20 and a rate of 2, the row reads
                    // 20, 0, 20. At 19 it reads 19, 2, 21, because the sum itself is not clamped.
                    // Promotions ignore the cap.
                    if (!isGrowth && p.maxHp >= Player.maxStats[6]) {
                        newv = 0;
                    }
                    gained = oldv + newv;
                    p.maxHp = (byte)gained;
                    break;
                }
                case 1: {
                    oldv = p.attackValue;
                    newv = rates[0];
                    if (!isGrowth && p.attackValue >= Player.maxStats[0]) {
                        newv = 0;
                    }
                    gained = oldv + newv;
                    p.attackValue = (byte)gained;
                    break;
                }
                case 2: {
                    oldv = p.accuracyValue;
                    newv = rates[3];
                    if (!isGrowth && p.accuracyValue >= Player.maxStats[3]) {
                        newv = 0;
                    }
                    gained = oldv + newv;
                    p.accuracyValue = (byte)gained;
                    break;
                }
                case 3: {
                    oldv = p.regenValue;
                    newv = rates[7];
                    if (!isGrowth && p.regenValue >= Player.maxStats[7]) {
                        newv = 0;
                    }
                    gained = oldv + newv;
                    p.regenValue = (byte)gained;
                    break;
                }
                case 4: {
                    oldv = p.evasionValue;
                    newv = rates[4];
                    if (!isGrowth && p.evasionValue >= Player.maxStats[4]) {
                        newv = 0;
                    }
                    gained = oldv + newv;
                    p.evasionValue = (byte)gained;
                    break;
                }
                case 5: {
                    oldv = p.defenseValue;
                    newv = rates[1];
                    if (!isGrowth && p.defenseValue >= Player.maxStats[1]) {
                        newv = 0;
                    }
                    gained = oldv + newv;
                    p.defenseValue = (byte)gained;
                    break;
                }
                case 6: {
                    oldv = p.speedValue;
                    newv = rates[2];
                    if (!isGrowth && p.speedValue >= Player.maxStats[2]) {
                        newv = 0;
                    }
                    gained = oldv + newv;
                    p.speedValue = (byte)gained;
                    break;
                }
                case 7: {
                    oldv = p.critValue;
                    newv = rates[5];
                    if (!isGrowth && p.critValue >= Player.maxStats[5]) {
                        newv = 0;
                    }
                    gained = oldv + newv;
                    p.critValue = (byte)gained;
                    break;
                }
                default:
                    break;
            }
            colTexts2[startPos] = String.valueOf(oldv);
            colTexts3[startPos] = String.valueOf(newv);
            colTexts4[startPos] = String.valueOf(gained);
        }
        // Columns are old value, icon, change and new value; the growth flag is passed so the
        // table can tell promotion rows from level-up rows.
        text.setRows(colTexts2, imgs, colTexts3, colTexts4, isGrowth);
        text.setAnchor(halfWidth, this.centerY, 3);
        text.owner = this;
        text.unit = p;
        text.fillColor = 1848415;
        text.borderColor = 1848415;
        return text;
    }

    /**
     * Queues a header naming the unit's job, followed by a stat table whose changes have already
     * been written into p. A promotion uses the job-change values for p.jobClass uncapped. A
     * level-up uses the unit's growth rates and respects stat caps.
     */
    public final void addPlayerRow(Player p, boolean isPromotion) {
        String txt = isPromotion ? GameScreen.getString(54) : GameScreen.getString(78);
        final FloatingText lab = this.createText(p.jobName, txt, this.viewHeight, 1500);
        lab.textColor = 16776960;
        lab.unit = p;
        lab.fillColor = 1848415;
        lab.borderColor = 1848415;
        this.damageLog.addElement(lab);
        byte[] b;
        if (isPromotion) {
            b = Player.getJobChangeValues2((int)p.jobClass);
            this.damageLog.addElement(this.buildStatRow(this.stageOrder, b, p, true));
        }
        else {
            // The level is raised before the growth rates are looked up, so getGrowRates sees the
            // new level.
            ++p.level;
            b = Player.getJobChangeValues2(Player.getGrowRates(p, p.unitId, p.growthBonus));
            this.damageLog.addElement(this.buildStatRow(this.stageOrder, b, p, false));
        }
    }

    /**
     * Returns true when another view now owns the flow (inventory window or mode 21) and
     * finishAction has not run. Returns false after the effect is applied and finishAction has
     * completed.
     */
    private boolean applyAction(final Player player) {
        if (player == null) {
            GameEngine.showError("useAddHPStaff() error: _player==null!!!");
        }
        switch (this.actionId) {
            default: {
                break;
            }
            case 69: {
                // Shows only the first two characters of the action's string, entry 308 + 69,
                // above the acting unit.
                this.addDialog(null, GameScreen.getString(308 + this.actionId).substring(0, 2), this.currentUnit, null, 16776960, -1);
                Player.newCallUpPlayer(this.currentUnit, true);
                break;
            }
            case 67: {
                // Remembers the chosen unit and opens its inventory as a list window with this
                // screen as listener; experience and record use are not applied on this path.
                this.candidate = player;
                (this.goodsWindow = this.createPlayerBagLayer2(player, player.inventory, this.centerX, this.centerY, this.viewWidth, this.viewHeight, false, this.gameImage1, (byte)0, (byte)15, 3)).borderColor = 2182279;
                this.goodsWindow.fillColor = 2182279;
                this.goodsWindow.active = false;
                this.goodsWindow.setAlign((byte)0, true);
                this.goodsWindow.setListener(this);
                NetworkClient.engine.setScreen(this.goodsWindow);
                return true;
            }
            case 63:
            case 64: {
                this.targetUnit = player;
                // Rolls a critical when the random value below 100 is less than the actor's
                // critValue, so a critValue of 0 never crits.
                final int damage = Player.calcAttack(this.currentUnit, this.actionId, null, GameEngine.randomBelow(100) < this.currentUnit.critValue);
                // For example, lastHp 30 plus 25 gives 55, which is then clamped to a maxHp of 50.
                this.healAmount = (byte)(this.targetUnit.lastHp + damage);
                if (this.healAmount > this.targetUnit.maxHp) {
                    this.healAmount = this.targetUnit.maxHp;
                }
                break;
            }
            case 65:
            case 66: {
                // Statuses 4 and 6 exclude each other: both are cleared, then action 65 grants 4
                // and 66 grants 6.
                player.removeStatus((byte)4);
                player.removeStatus((byte)6);
                if (this.actionId == 65) {
                    player.addStatus((byte)4);
                }
                else {
                    player.addStatus((byte)6);
                }
                this.addDialog(player.jobName, GameScreen.getString(83), player, null, 16776960, -1);
                break;
            }
            case 68: {
                // Stores the chosen unit and switches this screen to mode 21 without a redraw
                // flag, returning before finishAction.
                this.attackActor = player;
                this.mode = 21;
                this.redraw = false;
                this.onShow();
                return true;
            }
        }
        // Every action that did not hand off ends here, including unknown action ids.
        this.finishAction();
        return false;
    }

    /**
     * Experience goes only to team 0. If a target was set and the actor's unitId is above 10,
     * mainPlayer receives it instead, provided it exists and lacks status 1. The matching
     * inventory record is applied afterwards for any team.
     */
    private void finishAction() {
        GameEngine.log("111111111111111");
        if (this.targetUnit != null && this.currentUnit.team == 0 && this.currentUnit.unitId > 10) {
            if (Player.mainPlayer != null && !Player.mainPlayer.hasStatus((byte)1)) {
                this.applyExpGain(Player.mainPlayer, this.targetUnit, false, true, false);
                GameEngine.log("888888");
            }
        }
        else if (this.currentUnit.team == 0) {
            this.applyExpGain(this.currentUnit, this.targetUnit, false, true, false);
        }
        GameEngine.log("555");
        // The record lookup runs whether or not experience was awarded.
        final byte[] rec = this.findEntry(this.currentUnit.inventory);
        if (rec != null) {
            Player.applyRecord(this.currentUnit, rec);
        }
    }

    /**
     * Linear scan of byte-array entries; returns the first whose bytes 0 and 1 equal actionId and
     * actionArg, or null for an empty or non-matching list.
     */
    private byte[] findEntry(final Vector v) {
        for (int i = 0; i < v.size(); ++i) {
            final byte[] rec = (byte[])v.elementAt(i);
            if (rec[0] == this.actionId && rec[1] == this.actionArg) {
                return rec;
            }
        }
        return null;
    }

    /**
     * Builds a full-screen panel with a title bar on top and the text below, then makes it the
     * current screen; type is kept in hintMode.
     */
    private void buildWindow(final String title, final String text, final byte type, final FloatingText parent) {
        final int buttonBar = 12;
        this.hintMode = type;
        this.bgLayer = new FloatingText((byte)15, 15, 15);
        this.bgLayer.lineHeight = screenHeight;
        int count = 1;
        // Type 1 gets 11 title pages, for example "Help 1/11" through "Help 11/11"; every other
        // type gets a single page "title 1/1".
        if (type == 1) {
            count = 11;
        }
        final String[] titles = new String[count];
        for (int i = 1; i <= count; ++i) {
            titles[i - 1] = String.valueOf(String.valueOf(title) + " " + i + "/" + count);
        }
        this.bottomBar = new FloatingText((byte)14, buttonBar, 15);
        this.bottomBar.setItems(titles, this.viewWidth, -1);
        this.bottomBar.fillColor = 2181250;
        this.bottomBar.borderColor = 140117;
        this.caption = new FloatingText((byte)10, buttonBar, 15);
        // The caption takes the screen height minus one bar item, so the bar and text together
        // fill the screen.
        this.caption.setText(null, text, this.viewWidth, screenHeight - this.bottomBar.itemHeight);
        this.caption.fillColor = 2182279;
        this.caption.borderColor = 2182279;
        this.bgLayer.addChild(this.bottomBar, this.centerX, 0, 17);
        this.bgLayer.addChild(this.caption, this.centerX, this.bottomBar.itemHeight, 17);
        this.bgLayer.attach(parent);
        this.bgLayer.visible = true;
        NetworkClient.engine.setScreen(this.bgLayer);
    }

    /**
     * Creates a text element with no timeout, wires owner as its listener and parent as its
     * parent, and shows it immediately.
     */
    private FloatingText createButton(final String label, final String text, final FloatingText parent, final GameScreen owner) {
        final FloatingText button;
        (button = this.createText(label, text, this.viewHeight, -1)).setAlign((byte)0, true);
        button.setListener(owner);
        button.fillColor = 207965;
        button.parent = parent;
        NetworkClient.engine.setScreen(button);
        return button;
    }
}
