/*
 * Runs one battle screen: each frame it paints the sky or a tiled backdrop, both FightControl
 * sides and the effect sprites, with optional shake, flash and intro gauge. It also builds the
 * command menus for the unit being moved and pays out the rewards of event cells. getUnitActions
 * and getSkillActions return index lists into menuItems and actionNames, and createMenuLabel turns
 * those lists into a FloatingText menu. Event cells are read from eventTable rows, and each row's
 * done state is a bit in doneFlags, read by isNotDone and set by markDone. moveTo, completeLevel,
 * beginIntro, failLevel and setupEndScreen drive level flow through the shared mode, currentLevel,
 * aiEnabled and redraw fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * GameScreen 子类，负责游戏流程和界面绘制。
 */
public final class NetworkClient extends GameScreen {

    /**
     * completeLevel sets bit 0x10 when the final stage (aiMode >= 9) is cleared.
     */
    public byte flags2;

    public FloatingText bgLayer;
    public FloatingText hintPanel;
    public FloatingText scorePanel;
    public FloatingText statusPanel;
    public FloatingText activeDialog;

    public GameImage[] tiles;
    public GameImage focusTile;
    public GameImage cursorSprite;
    public GameImage[] cardSprites = new GameImage[24];
    /** 物品图标 */
    public GameSprite goodsImages;
    public GameImage animEffect;
    /** 当前操作的单位 */
    public Player currentUnit;
    public Player blocker;
    /** 动画序列 */
    public Vector effectSprites = new Vector();
    /**
     * drawBackdrop fills viewWidth wide and places clouds relative to centerX, and createMenuLabel
     * adds offsetX to a unit's screenX to pick the menu side.
     */
    public int viewWidth, viewHeight, centerX, offsetX;
    /** 当前状态 */
    public byte mode;
    public byte mode2;

    /**
     * completeLevel awards 500 money when aiMode <= 16 and ends the game when aiMode >= 9; isLost2
     * applies a difficulty limit only for aiMode 0 and 2.
     */
    public byte aiMode = -1;
    public byte currentSide;
    /**
     * isLost2 compares this against 15 when aiMode is 0 and against 10 when aiMode is 2; above the
     * limit, the level counts as lost.
     */
    public byte difficulty = 1;
    public byte selectedIndex2;
    /**
     * markDone sets this only for group 0, and only the first time a cell is marked.
     */
    public byte lastCellIndex = -1;

    public String message;

    /**
     * startShake copies this into bossStartTime, so the shake's elapsed time can be measured
     * against clock.
     */
    public long clock;
    public long bossStartTime;
    public long bossDelay;
    public int animTimer;
    public boolean introPending;
    public boolean alertShown;
    public boolean hasNext;
    public int fadeValue;
    public int idleFrames;
    public boolean shaking;
    public boolean fastMode;
    public boolean redraw = true;
    public boolean aiEnabled = true;

    /**
     * 背景
     */
    public static FightControl backdrop;
    /**
     * Drawn right after backdrop in every layer, so its weapons, HP bar and head appear above the
     * backdrop side's matching layer.
     */
    public static FightControl fontLarge;

    /**
     * Its parity picks black or white while the backdrop blinks, and it shifts the start of the
     * tiled backdrop image to the left.
     */
    public int bgScroll;
    public boolean flashActive;
    /**
     * The screen flash fills only when this is even, so changing it by one each frame makes the
     * flash alternate.
     */
    public int flashCounter;
    public int flashColor;
    public boolean hintOn;
    public int hintX;
    public int hintY;

    /**
     * 已经完成过的格子
     */
    public int doneFlags[] = new int[3];

    /**
     * 事件表
     */
    public static byte[][] eventTable;
    /**
     * moveTo and beginIntro increment this, completeLevel sets it to -1 and failLevel resets it to
     * 0.
     */
    public int currentLevel = 0;
    public int delay = 0;
    public int currentRow = -1;
    public int currentCol = -1;
    /**
     * isLost2 indexes this without a null guard, so it must be set before that check runs in mode
     * 0.
     */
    public Player[] nodeArray;
    public boolean finished;
    /**
     * Static, so it lasts across screens until setupEndScreen clears it.
     */
    public static byte bossDeadTimes;
    public int bonusCounter;

    /** 各选项名 */
    public String[] menuItems = {
        GameScreen.getString(23), GameScreen.getString(81), GameScreen.getString(76),
            GameScreen.getString(24), GameScreen.getString(41), GameScreen.getString(25),
            GameScreen.getString(31), GameScreen.getString(26), GameScreen.getString(27)
    };

    /** 行动类型菜单用选项名 */
    public String[] actionNames = {
        GameScreen.getString(17), GameScreen.getString(30), GameScreen.getString(32)
    };

    /**
     * 绘制战斗背景：无背景色时画渐变天空和云，否则填充背景色并平铺背景图。
     */
    private void drawBackdrop(Graphics g, int dx, int dy) {
        // The shake offsets move only the gradient sky and the tiled image; the solid fill below
        // always starts at x 0.
        int x = dx;
        int y = dy + FightControl.bgTop;
        // A bgColor of -1 means no solid color: the sky is drawn as four nested bands instead.
        if (FightControl.bgColor == -1) {
            // Each inner band is inset by one more band at top and bottom; with bgHeight 70, band
            // is 10 and the fills cover 70, 50, 30 and 10 rows, starting at y, y+10, y+20 and
            // y+30.
            int band = FightControl.bgHeight / 7;
            GameEngine.setColor(g, 0x0000cd);
            g.fillRect(x, y, viewWidth, FightControl.bgHeight);
            GameEngine.setColor(g, 0x0027f9);
            g.fillRect(x, y + band, viewWidth, FightControl.bgHeight - band * 2);
            GameEngine.setColor(g, 0x0080ff);
            g.fillRect(x, y + band * 2, viewWidth, FightControl.bgHeight - band * 4);
            GameEngine.setColor(g, 0x00d5ff);
            g.fillRect(x, y + band * 3, viewWidth, band);
            GameEngine.setColor(g, 0x85dffc);
            // Scene types fall into three cloud layouts; any other type, including 0, gets the
            // gradient with no clouds.
            int type = FightControl.sceneType;
            if (type == 12 || type == 11 || type == 6 || type == 5) {
                FightControl.drawCloud(g, centerX + 24, 31, 0, band, false);
                FightControl.drawCloud(g, 12, 66, 1, band, false);
                FightControl.drawCloud(g, centerX - 22, 44, 2, band, false);
                FightControl.drawCloud(g, viewWidth - 37, 27, 4, band, false);
                FightControl.drawCloud(g, 12, 26, 4, band, true);
            } else if (type == 10 || type == 9 || type == 4 || type == 3) {
                FightControl.drawCloud(g, viewWidth - 23, 23, 0, band, false);
                FightControl.drawCloud(g, centerX - 35, 63, 1, band, false);
                FightControl.drawCloud(g, viewWidth - 44, 44, 2, band, false);
                FightControl.drawCloud(g, 0, 27, 4, band, false);
                FightControl.drawCloud(g, 36, 26, 4, band, true);
            } else if (type == 8 || type == 7 || type == 2 || type == 1) {
                FightControl.drawCloud(g, 10, 52, 0, band, false);
                FightControl.drawCloud(g, viewWidth - 43, 43, 1, band, false);
                FightControl.drawCloud(g, 0, 27, 2, band, false);
                FightControl.drawCloud(g, centerX - 10, 27, 4, band, false);
                FightControl.drawCloud(g, viewWidth - 52, 26, 4, band, true);
            }
            // The gradient path returns here, so it never reaches the solid fill or the tiled
            // image.
            return;
        }
        g.setColor(FightControl.bgColor);
        // 闪烁时黑白交替
        if (FightControl.bgBlink && FightControl.sceneType > 0) {
            if ((bgScroll & 1) == 0) {
                g.setColor(0);
            } else {
                g.setColor(0xffffff);
            }
        }
        g.fillRect(0, FightControl.bgTop, viewWidth, FightControl.bgHeight);
        if (backdrop.bgImage == null) {
            return;
        }
        // The tiled image is drawn only over this exact color; any other solid color stays plain.
        if (FightControl.bgColor != 0x88d7ff) {
            return;
        }
        int tileWidth = backdrop.bgImage.width;
        // Starting at x - bgScroll scrolls the tiles left; with tileWidth 40 and bgScroll 15,
        // tiles land at -15, 25, 65 and so on until viewWidth. tileWidth must be positive, or the
        // loop never ends.
        for (int i = x - bgScroll; i < viewWidth; i += tileWidth) {
            backdrop.bgImage.draw(g, i, y);
        }
    }

    /**
     * 渲染函数。所有渲染都由此进行。
     */
    private void paintScene(Graphics g) {
        int dx = 0, dy = 0;
        GameSprite sprite;
        // Offsets are remainders of a random value, so the horizontal jitter stays below 10 pixels
        // and the vertical below 3; fastMode keeps only the vertical jitter.
        if (shaking) {
            dx = GameEngine.nextRandom() % 10;
            if (fastMode) {
                dx = 0;
            }
            dy = GameEngine.nextRandom() % 3;
        }
        // The whole screen is cleared to black first, because the backdrop may not cover all rows.
        g.setClip(0, 0, screenWidth, screenHeight);
        GameEngine.setColor(g, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawBackdrop(g, dx, dy);

        // Both sides' weapons are drawn before any HP bar or head, so bars and heads always sit
        // above the weapons.
        backdrop.drawWeapons(g, dx, dy);
        fontLarge.drawWeapons(g, dx, dy);

        backdrop.drawHpBar(g, dx, dy);
        backdrop.drawHead(g, dx, dy);

        fontLarge.drawHpBar(g, dx, dy);
        fontLarge.drawHead(g, dx, dy);

        // Sorting is stable within each group: for the order F1, N1, F2, N2 (F meaning flipped),
        // the result is N1, N2, F1, F2.
        Vector newArray = new Vector(effectSprites.size());
        //这里把flipped为false的sprite排在为true的前面
        for (int i = 0; i < effectSprites.size(); i++) {
            sprite = (GameSprite) (effectSprites.elementAt(i));
            int j = 0;
            // A non-flipped sprite is inserted just before the first flipped one; if none is
            // found, j ends equal to the size and the check below appends it.
            if (!sprite.flipped) {
                for (j = 0; j < newArray.size(); j++) {
                    GameSprite sprite2 = (GameSprite) (newArray.elementAt(j));
                    if (sprite2.flipped) {
                        newArray.insertElementAt(sprite, j);
                        break;
                    }
                }
            } else {
                newArray.addElement(sprite);
            }

            // After an insert or after the flipped branch, j is below the new size, so a sprite is
            // never added twice.
            if (j == newArray.size()) {
                newArray.addElement(sprite);
            }
        }
        effectSprites = newArray;
        //在最上层加上动画
        for (int i = 0; i < effectSprites.size(); i++) {
            sprite = (GameSprite) (effectSprites.elementAt(i));
            // The clip is reset before each sprite, so every sprite starts with the full-screen
            // clip, whatever the one before it left set.
            g.setClip(0, 0, screenWidth, screenHeight);
            sprite.drawByType(g, 0, sprite.offsetY);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        if (flashActive) {
            if ((flashCounter & 1) == 0) {
                g.setColor(flashColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        }

        // The intro gauge is drawn last, over the whole screen, and its progress comes from
        // animTimer.
        if (introPending) {
            drawGaugeSimple(g, 0, animTimer, 6, 1, 0, 0, screenWidth,
                            screenHeight);
        }
    }

    /**
     * 开始特效震动。
     */
    public final void startShake(int delay, boolean fast) {
        // Records the start time and duration; the code that reads bossStartTime and bossDelay
        // decides when the shake stops.
        shaking = true;
        fastMode = fast;
        bossStartTime = clock;
        bossDelay = delay;
    }

    /**
     * 开始特效闪烁。
     */
    public final void startFlash(int delay, int color) {
        // The counter starts at the given delay, and its parity decides which frames get the
        // full-screen fill.
        flashActive = true;
        flashColor = color;
        flashCounter = delay;
    }

    /**
     * 设置提示位置。
     */
    private void setPosition(int x, int y) {
        // Sets the hint coordinates and turns the hint on.
        hintOn = true;
        hintY = y;
        hintX = x;

    }

    /**
     * 查找单位可用的行动命令。
     */
    private byte[] getUnitActions(Player unit) {
        // Each code 0..8 is added at most once, so a buffer of menuItems.length entries is always
        // big enough; the codes index into menuItems.
        int count = 0;
        byte[] actions = new byte[menuItems.length];
        byte terrain;
        // The terrain comes from currentUnit's tile, while the weapon and inventory checks below
        // use unit.
        if ((terrain
             = terrainAt((int) currentUnit.tileX, (int) currentUnit.tileY)) == 6)
        {
            // 查看事件表中该格子的事件是否已完成
            boolean hasCheckEvent = false;
            if (eventTable != null) {
                for (int i = 0; i < eventTable.length; i++) {
                    if (currentUnit.tileX == eventTable[i][1]
                        && currentUnit.tileY == eventTable[i][2])
                    {
                        hasCheckEvent = true;
                        if (isNotDone(2, i)) {
                            actions[count++] = 0;
                            break;
                        }
                    }
                }
            }
            if (hasCheckEvent == false) {
                actions[count++] = 0;
            }
        }
        if (terrain == 7) {
            actions[count++] = 1;
        }
        if (terrain == 8) {
            actions[count++] = 2;
        }
        // Command 3 appears only if some carried item passes collectTargets' filter 0 and reaches
        // a target.
        if (collectTargets(unit, (byte) 0).size() > 0) {
            actions[count++] = 3;
        }
        // Command 4 needs skill bit 0x20 and at least one item that passes the filter 2 checks.
        if ((unit.skillMask & 0x20) != 0
            && collectTargets(unit, (byte) 2).size() > 0)
        {
            actions[count++] = 4;
        }
        // Commands 5 and 8 are always present, so a unit on plain ground with nothing in range and
        // an empty inventory gets {5, 8}.
        actions[count++] = 5;
        // Command 6 checks targets at exactly range 1 with filter 3.
        if (getTargetsFor(currentUnit, 1, 1, (byte) 3,
                Player.attackDirection(-1, null, null)).length > 0)
        {
            actions[count++] = 6;
        }
        if (unit.inventory.size() > 0) {
            actions[count++] = 7;
        }
        actions[count++] = 8;

        // The array is trimmed to the filled length, so callers can use its length as the menu
        // size.
        byte[] result = new byte[count];
        System.arraycopy(actions, 0, result, 0, count);
        return result;
    }

    /**
     * 按类型过滤物品。
     * @param unit Player
     * @param goods Vector
     * @param filter byte
     * @return Vector
     */
    private static Vector filterActions(Player unit, Vector goods, byte filter) {
        // The returned Vector holds the items that pass the filter, as the same byte[] references;
        // any filter other than 3, 4 or 5 gives an empty Vector.
        Vector removedGoods = new Vector();
        byte[] goodsItem;
        for (int i = 0; i < goods.size(); i++) {
            goodsItem = (byte[]) goods.elementAt(i);
            byte type = goodsItem[0];
            // Filter 3 keeps goods the unit can use, filter 4 keeps goods whose attack class the
            // unit has as a skill, and filter 5 keeps everything except type 50.
            if (filter == 3) {
                if (Player.canUseGoods(type, unit)) {
                    removedGoods.addElement(goodsItem);
                }
            } else if (filter == 4) {
                if (unit.hasSkill((int) Player.getAttackClass(type))) {
                    removedGoods.addElement(goodsItem);
                }
            } else if (filter == 5) {
                if (type != 50)
                {
                    removedGoods.addElement(goodsItem);
                }
            }
        }
        return removedGoods;
    }

    /**
     * 读取物品命令。
     */
    private byte[] getSkillActions(Player unit) {
        // The result holds indexes into actionNames, in fixed order 0, 1, 2, each present only
        // when its filter keeps at least one item.
        int count = 0;
        byte[] actions = new byte[actionNames.length];
        if (filterActions(unit, unit.inventory, (byte) 3).size() > 0) {
            actions[count++] = 0;
        }
        if (filterActions(unit, unit.inventory, (byte) 4).size()
            > 0)
        {
            actions[count++] = 1;
        }
        if (filterActions(unit, unit.inventory, (byte) 5).size()
            > 0)
        {
            actions[count++] = 2;
        }

        byte[] result = new byte[count];
        System.arraycopy(actions, 0, result, 0, count);
        return result;
    }

    /**
     * 找出可用的武器。
     */
    private Vector collectTargets(Player unit, byte filter) {
        // Returns the inventory items (byte[] with the type in [0]) that pass the filter's rules
        // and have at least one target within the item's range.
        Vector result = new Vector();
        for (int i = 0; i < unit.inventory.size(); i++) {
            byte[] goodsItem = (byte[]) unit.inventory.elementAt(i);
            byte type = goodsItem[0];
            byte skill = Player.getAttackClass(type);
            // Filter 2 keeps only items whose attack class is 32.
            if (filter == 2) {
                if (skill != 32) {
                    continue;
                }
            }
            if (filter == 2 && Player.isSpecialItem(type)) {
                // Special items count under filter 2 when newCallUpPlayer returns non-null; the
                // created player is not kept, and no range check is made.
                Player modelCopy = Player.newCallUpPlayer(unit, false);
                if (modelCopy != null) {
                    result.addElement(goodsItem);
                }
            } else {
                if (filter == 0) {
                    if (!unit.hasSkill((int) skill)) {
                        continue;
                    }
                    // Under filter 0, shield items count only when Player.isThirdTurn() is true,
                    // and they skip the range check.
                    if (Player.isShieldItem(type)) {
                        if (Player.isThirdTurn()) {
                            result.addElement(goodsItem);
                        }
                        continue;
                    }

                    // Type 61 is offered only when Player.isThirdTurn() is true.
                    if (type == 61 && !Player.isThirdTurn()) {
                        GameEngine.log("findAttackWeapons====死神======"
                                       + type);
                        continue;
                    }

                    if (Player.isBlockedTerrain(type)
                        && !Player.isEvenTurnAllowed(type))
                    {
                        continue;
                    }
                    // Type 16 is limited to job classes 18 and 19.
                    if (type == 16 && unit.jobClass != 18
                        && unit.jobClass != 19)
                    {
                        continue;
                    }
                }

                // Goods properties 3 and 4 give the item's minimum and maximum range.
                int minRange = Player.getGoodsProperty2((byte) 3,
                        type);
                int maxRange = Player.getGoodsProperty2((byte) 4, type);
                if (filter == 2) {
                    if (getTargetsFor(unit, minRange, maxRange, filter,
                                      Player.attackDirection(-1, null, null)).
                        length
                        > 0)
                    {
                        result.addElement(goodsItem);
                    }
                } else {
                    if (unit.collectTargets(unit.tileX, unit.tileY, minRange,
                                            maxRange, filter).length > 0) {
                        result.addElement(goodsItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 创建并显示菜单文本提示。
     */
    private FloatingText createMenuLabel(byte[] goods, String[] fullGoods,
                                         Player unit, GameScreen parent) {
        FloatingText element = null;
        String[] items;
        // A null index list shows the full name list; indexes {5, 8} would show menuItems[5] and
        // menuItems[8].
        if (goods != null) {
            items = new String[goods.length];
            for (int i = 0; i < goods.length; i++) {
                items[i] = fullGoods[goods[i]];
            }
        } else {
            items = fullGoods;
        }

        int x = 0;
        int y = 20;
        int mode = 11;
        // 单位在屏幕右半边时菜单靠右
        if ((unit.screenX + offsetX) > halfWidth) {
            x = screenWidth;
            y = 24;
            mode = 7;
        }
        element = new FloatingText((byte) 11, 12, mode);
        element.setText(items, x, 14, -1, viewHeight - 14, y, 0, animEffect);
        element.shadow = false;
        element.textColor = 0x1c345f;
        element.alpha = 100;
        element.setOwner(parent);
        // The label is already added to the engine when it is returned, so callers do not add it
        // again.
        GameScreen.engine.add(element);
        return element;
    }

    /**
     * 处理单位所在格子上的事件：获得金钱或物品。
     */
    private boolean applyBattleReward(Player unit) {

        if (eventTable == null) {
            return false;
        }
        // The first row at the unit's tile decides the result; if that row is already done, the
        // loop stops and returns false.
        for (int i = 0; i < eventTable.length; i++) {
            byte type = eventTable[i][0];
            byte x = eventTable[i][1];
            byte y = eventTable[i][2];

            if (unit.tileX != x || unit.tileY != y) {
                continue;
            }

            if (!isNotDone(2, i)) {
                break;
            }
            if ((type == 2) || (type == 4)) {
                // Columns 3 to 6 hold a big-endian 32-bit amount, masked with 0xFF to stop sign
                // extension; the bytes 0, 0, 1, 0x2C give 300.
                int amt = eventTable[i][3] & 0xFF;
                amt <<= 8;
                amt |= eventTable[i][4] & 0xFF;
                amt <<= 8;
                amt |= eventTable[i][5] & 0xFF;
                amt <<= 8;
                amt |= eventTable[i][6] & 0xFF;
                // The money is not clamped here; completeLevel is where the 999999 cap is applied.
                Player.money += amt;
                addDialog(GameScreen.getString(55),
                          amt + GameScreen.getString(56), unit, null,
                          0xffff00, -1);
                markDone(2, i);

                return true;
            }
            if ((type == 1) || (type == 3)) {
                byte goodsId = eventTable[i][3];
                // A goods id of 0 shows only message 92, and the cell is still marked done.
                if (goodsId == 0) {
                    addDialog(null,
                              GameScreen.getString(92),
                              unit, null, 0xffff00, -1);
                    markDone(2, i);

                    return true;
                }

                byte[] goods = new byte[2];
                goods[0] = goodsId;
                // Goods property 6 gives the quantity granted.
                goods[1] = (byte) Player.
                        getGoodsProperty2((byte) 6, goodsId);
                // The cell is marked done only when gainGoods succeeds, so a failed grant leaves
                // the reward for a later visit.
                boolean moved = gainGoods(unit, goods);
                if (moved) {
                    markDone(2, i);

                    return true;
                }
                return false;
            }
            // Any other row type is reported as an error and ends the scan with false.
            GameEngine.showError(
                    "battleGoodsGain() error: no such type! type=" + type);
            break;
        }
        return false;
    }

    /**
     * 标记这个格子（事件格子）已经完成了配置的动作
     *
     * @param arg1 int
     * @param id int
     */
    private void markDone(int arg1, int id) {
        // The done test runs before the bit is set, so lastCellIndex records only the first
        // marking of a group 0 cell; marking again is harmless.
        if (arg1 == 0 && isNotDone(arg1, id)) {
            lastCellIndex = (byte) id;
        }
        // Java masks int shift distances to 5 bits, so ids 0 to 31 have their own bits, and id 32
        // would share bit 0.
        doneFlags[arg1] |= 0x0001 << id;
    }

    /**
     * 判断这个格子（事件格子）标志是不是“未做完成”
     *
     * @param arg1 int
     * @param id int
     * @return boolean
     */
    private boolean isNotDone(int arg1, int id) {
        // arg1 must be 0, 1 or 2 to index doneFlags.
        if ((doneFlags[arg1] & (0x0001 << id)) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 让单位获得物品，放不下时放入队列。
     *
     * @param r Player
     * @param goods byte[]
     * @return boolean
     */
    private boolean gainGoods(Player r, byte[] goods) {
        // goods[0] is the type and goods[1] is the quantity.
        if (r == null || goods == null) {
            return false;
        }
        GameEngine.log("gainGoods!!");
        byte goodType = goods[0];
        byte amt = goods[1];
        // If the unit cannot hold the item, it goes to the shared queue, with an extra line saying
        // where it went; if the queue refuses too, only the failure message is shown and false is
        // returned.
        if (r.addGoods(goodType, amt)) {

            addDialog(GameScreen.getString(55),
                      GameScreen.getString(308 + goodType),
                      r,
                      goodsImages.frames[Player.getSkillIconIndex(goodType)],
                      0xffff00, -1);
            return true;
        } else {
            if (Player.addToQueue(goods)) {
                addDialog(GameScreen.getString(55),
                          GameScreen.getString(308 + goodType)
                          + "\n" + GameScreen.getString(57) +
                            GameScreen.formatString(58,
                                    GameScreen.getString(45)),
                          r,
                          goodsImages.frames[Player.getSkillIconIndex(goodType)],
                          0xffff00, -1);
                return true;
            } else {
                addDialog(null,
                          GameScreen.formatString(59,
                        GameScreen.getString(45))
                          , r,
                          goodsImages.frames[Player.getSkillIconIndex(goodType)],
                          0xffff00, -1);
                return false;
            }
        }
    }

    /**
     * 移动到指定位置。
     *
     * @param x int
     * @param y int
     */
    private void moveTo(int x, int y) {
        // The grid position always updates; mode 20 counts bonusCounter, and every other mode
        // advances currentLevel.
        this.currentRow = x;
        currentCol = y;
        setGridPosition(x, y);
        if (mode == 20) {
            bonusCounter++;
            return;
        }
        currentLevel++;
    }

    /**
     * 完成当前关卡。
     */
    private void completeLevel() {
        GameEngine.log("关卡任务完成");
        // The default aiMode of -1 also gets the 500 award, and the 999999 cap applies even when
        // nothing was awarded.
        if (aiMode <= 16) {
            Player.money += 500;
        }
        if (Player.money >= 999999) {
            Player.money = 999999;
        }
        GameEngine.playSound(6, 1);
        GameScreen.engine.add(createText(null,
                                         GameScreen.getString(34),
                                         viewHeight, 2000));
        currentLevel = -1;
        idleFrames = 0;
        // aiMode 12 ends with +500 money and mode 14; aiMode 20 gets no money but also ends in
        // mode 14.
        mode = 10;
        if (aiMode >= 9) {
            GameEngine.log("END!!!!!!!");
            flags2 |= 0x10;
            mode = 14;
        }

        // onShow runs after mode and flags are set, so it sees the finished state.
        onShow();
    }

    /**
     * 进入下一阶段，暂停 AI 与重绘。
     */
    private void beginIntro() {
        // Turns AI and redraw off and sets a 10-tick delay before the next stage step.
        currentSide = 0;
        aiEnabled = false;
        redraw = false;
        delay = 10;
        currentLevel++;
    }

    /**
     * 关卡失败。
     */
    private void failLevel() {
        currentSide = 0;
        // finished is set and AI is turned off before the defeat sound and text, so the unit loop
        // stops acting.
        finished = true;
        currentLevel = 0;
        aiEnabled = false;
        GameEngine.stopSound();
        GameEngine.playSound(7, 1);
        GameScreen.engine.add(createText(null,
                                         GameScreen.getString(19),
                                         viewHeight, 2000));
    }

    /**
     * 必须存活的单位阵亡或计数超限时，游戏失败。
     */
    private boolean isLost2() {
        if (nodeArray == null) {
            GameEngine.showError("isLost() error: mustAlivePlayer==null");
        }

        // Defeat is checked only when blocker is null in mode 0; any required unit with status 1
        // and lastHp <= 0 loses the level at once.
        if ((blocker == null) && (mode == 0)) {
            for (int i = 0; i < nodeArray.length; i++) {
                if (nodeArray[i].hasStatus((byte) 1)) {
                    if (nodeArray[i].lastHp <= 0) {
                        return true;
                    }
                }
            }
            if (aiMode == 0) {
                if (difficulty > 15) {
                    return true;
                }
            }
            else if (aiMode == 2) {
                if (difficulty > 10) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 得到这关任务中必须存活的单位
     *
     * @return Player[]
     */
    private Player[] getMustAlivePlayers() {
        // The array always has length 1, holding whatever findModelByKind returns for kind 0.
        Vector players = new Vector();
        Player role = findModelByKind((byte) 0);
        players.addElement(role);

        Player[] array = new Player[players.size()];
        players.copyInto(array);
        return array;
    }

    /**
     * 设置结束画面的资料
     */
    private void setupEndScreen() {
        // Only mode2 0 builds the centered score panel; the reset below runs in every case.
        if (mode2 == 0) {
            scorePanel = createText(null, message, screenHeight, 1000);
            scorePanel.setAnchor(halfWidth, halfHeight,
                                 3);
            GameScreen.engine.add(scorePanel);
            scorePanel.bgColor = 0x6e4618;
            scorePanel.textColor = 0x4f2d05;

            hasNext = true;
            alertShown = true;
            fadeValue = 0;
        }

        // Clears the main player and stops AI and redraw so no unit logic runs behind the end
        // screen.
        Player.mainPlayer = null;
        aiEnabled = false;
        redraw = false;

        bossDeadTimes = 0;

        GameEngine.playSound(getLevelType(), 0);
    }

}
