/*
 * Builds the overlay windows for this screen and swaps the roles and sprites of units. The windows
 * are a goods list with its detail panel, an item-sorting bag, a two-party exchange, a shop, a
 * yes/no confirm, message boxes, an options page and a compete summary. Each builder stacks
 * FloatingText children at a running vertical offset (choicePos grows by each child's height),
 * attaches the root to a parent screen and hands it to engine.setScreen. goodsPanel, goodsItems
 * and the field* arrays are shared between fillGoodsLayer, createGoodsPanel and setFields, and
 * every caller runs fillGoodsLayer before passing those arrays to setFields. The role methods look
 * units up with findModelByKind, change their team or frames, then call refreshUnit.
 */
import java.util.Vector;

public final class NetworkClient extends GameScreen {
    /**
     * Passed as the mode argument to createGoodsPanel by updatePlayerActionGoods; createGoodsWin
     * passes -1 instead.
     */
    public static byte actionGoodsMode = 37;
    public FloatingText activeWindow;
    public FloatingText[] windowList;
    public GameImage animEffect;
    public GameSprite leftPanel;
    public GameSprite rightSprite;
    public GameImage[] fonts = new GameImage[2];
    public GameImage cloudSprite;
    public GameSprite buttonLabel;
    /**
     * Only indices 1 and 2 are read here, by replaceWithSpecialRole, for unit ids 91 and 92.
     */
    public GameSprite[] bossAnims;
    /**
     * Rows 2, 4 and 5 supply the frames for light, neutral and dark role swaps; the column comes
     * from randomTile.
     */
    public GameSprite[][] buttonGrid;
    public Player currentUnit;
    /**
     * Values 2 and 4 make updatePlayerActionGoods pass true as the flag argument to
     * createGoodsPanel.
     */
    public byte menuState;
    /**
     * Raw Vector of Player; applyFinalRoundRoles negates ids in place and createOptionWin filters
     * it by id, team and status.
     */
    public Vector unitList = new Vector<>();
    public int viewWidth;
    public int viewHeight;
    public int centerX;
    public int centerY;
    public byte statusFlag;
    /**
     * round, playerActionPhase and battleRounds are the pace limits checked by getRankLevel.
     */
    public short round = 1;
    public short playerActionPhase;
    public byte battleRounds;
    /**
     * Replaced by defaultKeys when applyFinalRoundRoles takes the dark path.
     */
    public static byte[] activeGoodsKeys;
    public static final byte[] defaultKeys;
    /**
     * In applyFinalRoundRoles, 0 selects the light path and any other value selects the dark path.
     */
    public byte subMode = 0;
    /**
     * Key into Player.standGoodsTable when shopType is 1.
     */
    public byte worldCurStandId;
    /**
     * Only the value 3 lets applyFinalRoundRoles do anything.
     */
    public byte worldRound;
    public String[] shopTabTitles = {GameScreen.getString(50), GameScreen.getString(51)};
    /**
     * Index 0 matches a true option state in createOptionWin; the confirm window starts on index
     * 1.
     */
    public String[] yesNoOptions = {GameScreen.getString(13), GameScreen.getString(14)};
    /**
     * fieldTexts, fieldLabels and fieldSprites are handed to setFields after fillGoodsLayer has
     * run.
     */
    public String[] fieldTexts;
    public String[] fieldLabels;
    public GameImage[] fieldSprites;
    public FloatingText bagWindow;
    public FloatingText heroSelectWinTabs;
    public FloatingText heroSelectWinPortrait;
    public FloatingText heroSelectWinList;
    public FloatingText exchangeWindow;
    public FloatingText exchangeTabs;
    public FloatingText[] exchangeLists;
    /**
     * 1 lists stand goods and 2 lists Player.pendingData; getShopOrStoreList reads it and
     * createFrameWin sets it first.
     */
    public byte shopType;
    public FloatingText shopWindow;
    public FloatingText shopTabs;
    public FloatingText shopGoodsList;
    /**
     * Cell 0 shows Player.money and cell 1 starts blank; updateShopOrStoreWindow blanks cell 1
     * again.
     */
    public FloatingText[] shopInfoCells;
    public FloatingText confirmWindow;
    public FloatingText confirmList;
    public FloatingText[] optionChoices;
    /**
     * Three rows, matched by index to the choices that createOptionWin builds when type is not 0.
     */
    public String[] settingLabels = {GameScreen.getString(114), GameScreen.formatString(115, String.valueOf(1)), GameScreen.formatString(115, String.valueOf(2))};
    public String[] secondSettingChoices = {GameScreen.getString(116), GameScreen.getString(117)};
    public String[] thirdSettingChoices = {GameScreen.getString(68), GameScreen.getString(66)};
    /**
     * The root of the compete window; tutorialCtrlWinPhase is its money line.
     */
    public FloatingText pauseVector;
    public FloatingText tutorialCtrlWinPhase;
    /**
     * Reused by createGoodsPanel while non-null; clearWindows drops it together with goodsItems
     * and goodsListWin.
     */
    public FloatingText goodsPanel;
    public FloatingText[] goodsItems;
    public FloatingText goodsListWin;

    /**
     * Rebuilds the goods list when refreshList is true and the detail panel when refreshPanel is
     * true, both from goodsListWin. The panel is built from the entry under the list's cursor, and
     * the list is then re-added into that panel at its own origin. goodsListWin must already
     * exist. Exceptions are reported through showError and not rethrown.
     */
    private void updatePlayerActionGoods(final boolean refreshList, final boolean refreshPanel) {
        try {
            if (this.goodsListWin == null) {
                GameEngine.showError("updatePlayerActionGoods() error: goodsListWin==null!!!!!!!!!!!!!!");
            }
            if (refreshList) {
                // Refills the entries with a null player, then setFields reuses the window's
                // current origin and size so its geometry does not change.
                this.fillGoodsLayer(null, this.goodsListWin.entries, false, this.goodsListWin);
                this.goodsListWin.setFields(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, this.goodsListWin.originX, this.goodsListWin.originY, this.goodsListWin.width, this.goodsListWin.height, 0, 0, this.animEffect, false);
            }
            if (refreshPanel) {
                // For example, menuState 4 passes true and menuState 3 passes false.
                this.createGoodsPanel((byte[]) this.goodsListWin.entries.elementAt(this.goodsListWin.cursorIndex), actionGoodsMode, this.menuState == 2 || this.menuState == 4);
                this.goodsPanel.addChild(this.goodsListWin, this.goodsListWin.originX, this.goodsListWin.originY, 0);
            }
        } catch (Exception ex) {
            GameEngine.showError(new StringBuffer().append("isUpdateListMessage() error:").append(ex).toString());
        }
    }

    /**
     * Item-sorting bag: a portrait header at the top, then the tab row below it, then the first
     * player's inventory list filling the rest of the screen. It reads
     * heroSelectWinTabs.players[0] right after construction, so that array must already have an
     * entry.
     */
    private void createItemSortWin() {
        GameEngine.log("物品整理------");
        this.bagWindow = new FloatingText((byte) 15, 15, 15);
        this.bagWindow.maxHeight = this.screenHeight;
        this.heroSelectWinTabs = new FloatingText((byte) 3, 15, 15);
        this.heroSelectWinTabs.bgColor = 2181250;
        this.heroSelectWinTabs.fillColor = 140117;
        int actors = 0;
        this.heroSelectWinPortrait = new FloatingText((byte) 10, 13, 15);
        this.heroSelectWinPortrait.setHeader(this.heroSelectWinTabs.players[0].frames[0], null, this.heroSelectWinTabs.players[0].jobName, this.viewWidth, -1, (byte) 3);
        final FloatingText heroSelectWinPortrait = this.heroSelectWinPortrait;
        this.heroSelectWinPortrait.fontColor = 15718144;
        heroSelectWinPortrait.bgColor = 4284563;
        this.heroSelectWinPortrait.fillColor = 141919;
        this.bagWindow.addChild(this.heroSelectWinPortrait, 0, 0, 0);
        // The header is display only; focus goes to the tab row through setFlag.
        this.heroSelectWinPortrait.interactive = false;
        int choicePos = 0 + this.heroSelectWinPortrait.height;
        this.bagWindow.addChild(this.heroSelectWinTabs, 0, choicePos, 20);
        // The list starts below both the header and the tabs. With screenHeight 320, a 40-pixel
        // header and 24-pixel tabs, it sits at y 64 and is 256 tall.
        choicePos = this.heroSelectWinPortrait.height + this.heroSelectWinTabs.height;
        this.heroSelectWinList = this.updateTitleText(this.heroSelectWinTabs.players[0], this.heroSelectWinTabs.players[0].inventory, 0, choicePos, this.viewWidth, this.screenHeight - choicePos, true, null, (byte) 2, (byte) 15, 20);
        this.bagWindow.addChild(this.heroSelectWinList, 0, choicePos, 20);
        FloatingText itemList = this.heroSelectWinList;
        itemList.scrollable = false;
        itemList.bgColor = 2182279;
        itemList.fillColor = 2182279;
        this.bagWindow.overlay = true;
        // Attached to this screen before becoming the engine's active screen; the root's flag 0 is
        // off and the tabs' flag 0 is on.
        this.bagWindow.attachTo(this);
        this.bagWindow.setFlag((byte) 0, false);
        this.heroSelectWinTabs.setFlag((byte) 0, true);
        GameScreen.engine.setScreen(this.bagWindow);
    }

    /**
     * Exchange window: a tab row naming both players, then one inventory list per player, stacked.
     * When both inventories are empty it returns at once and builds nothing. The side that starts
     * active is chosen from the first list's item count.
     */
    private void createExchangeGoods(final Player player, final Player partner, final GameScreen screen) {
        if (player == null || partner == null) {
            GameEngine.showError("createExchangeGoods() error: player is null!!!");
        }
        if (player.inventory.size() <= 0 && partner.inventory.size() <= 0) {
            return;
        }
        this.exchangeWindow = new FloatingText((byte) 15, 15, 15);
        this.exchangeWindow.maxHeight = this.screenHeight;
        this.exchangeWindow.ownerPlayer = player;
        this.exchangeWindow.partnerPlayer = partner;
        int offset = 0;
        String[] names = {player.jobName, partner.jobName};
        this.exchangeTabs = new FloatingText((byte) 14, 15, 15);
        this.exchangeTabs.setTabs(names, this.screenWidth, -1, this.animEffect, (byte) 1);
        this.exchangeTabs.focusable = false;
        this.exchangeTabs.bgColor = 1848415;
        this.exchangeTabs.fillColor = 1848415;
        this.exchangeWindow.addChild(this.exchangeTabs, 0, 0, 0);
        int choicePos = 0 + this.exchangeTabs.height;
        // Each list gets half of the remaining height, rounded down. With screenHeight 320 and
        // 25-pixel tabs, each list is 147 tall and one pixel is left over.
        int listHeight = (this.screenHeight - choicePos) / 2;
        this.exchangeLists = new FloatingText[2];
        for (int n = 0; n < this.exchangeLists.length; n++) {
            Player owner = n == 0 ? player : partner;
            this.exchangeLists[n] = this.updateTitleText(owner, owner.inventory, 0, choicePos, this.viewWidth, listHeight, true, this.animEffect, (byte) 14, (byte) 15, 20);
            this.exchangeLists[n].fillColor = 2182279;
            this.exchangeLists[n].bgColor = 2182279;
            this.exchangeWindow.addChild(this.exchangeLists[n], 0, choicePos, 0);
            choicePos += this.exchangeLists[n].height;
        }
        // If the player's list has items, the partner's list is locked. Otherwise the player's
        // list is locked and the tab cursor moves to the partner at index 1.
        if (this.exchangeLists[0].itemCount > 0) {
            this.exchangeLists[1].scrollable = false;
            this.exchangeLists[1].interactive = false;
        } else {
            this.exchangeLists[0].scrollable = false;
            this.exchangeLists[0].interactive = false;
            this.exchangeTabs.cursorIndex = 1;
        }
        this.exchangeWindow.overlay = true;
        this.exchangeWindow.setFlag((byte) 0, false);
        this.exchangeTabs.setFlag((byte) 0, true);
        this.exchangeWindow.attachTo(screen);
        GameScreen.engine.setScreen(this.exchangeWindow);
    }

    /**
     * Source 1 always returns the player's inventory, whatever shopType is. Otherwise shopType 2
     * gives pendingData and 1 gives the stand goods for worldCurStandId. Any other shopType leaves
     * null, which is reported and returned.
     */
    private Vector getShopOrStoreList(final int source, final Player player) {
        Vector vector = null;
        if (source == 1) {
            vector = player.inventory;
        } else if (this.shopType == 2) {
            vector = Player.pendingData;
        } else if (this.shopType == 1) {
            vector = Player.getStandGoods(this.worldCurStandId, Player.standGoodsTable);
        }
        if (vector == null) {
            GameEngine.showError(new StringBuffer().append("getShopOrStoreList() error: goodsList==null!!!!!!!!!!! worldCurStandId==")
                    .append(this.worldCurStandId).toString());
        }
        return vector;
    }

    /**
     * Puts the shop back into tab-selection mode. The tabs become focused and interactive, and the
     * goods list and goods panel are locked with the list cursor and scroll at zero. The dirty
     * flag is cleared after refresh so the window counts as up to date.
     */
    private void updateShopOrStoreWindow() {
        try {
            if (this.shopType == 1) {
                this.shopInfoCells[1].setText(null, "", this.halfWidth, -1);
            }
            this.shopTabs.lastCursor = -1;
            this.shopTabs.mode = 2;
            this.shopTabs.focused = true;
            this.shopGoodsList.cursorIndex = 0;
            this.shopGoodsList.scrollOffset = 0;
            this.shopGoodsList.interactive = false;
            this.shopGoodsList.scrollable = false;
            this.shopGoodsList.focused = false;
            if (this.goodsPanel != null) {
                this.goodsPanel.interactive = false;
            }
            this.shopTabs.interactive = true;
            this.shopWindow.refresh();
            this.shopWindow.dirty = false;
        } catch (Exception ex) {
            GameEngine.showError(new StringBuffer().append("updateShopOrStoreWindow() error:").append(ex).toString());
        }
    }

    /**
     * Builds the shop window from top to bottom. The tab row comes first. For type 1, a row
     * follows with money on the left half and a blank cell on the right. Then comes the goods
     * list, with the goods detail panel added last. The goods list comes from getShopOrStoreList
     * with source 0, so it is never the player's inventory at first.
     */
    private void createFrameWin(final byte type, final GameScreen screen, final Player player) {
        if (player == null) {
            GameEngine.showError("player is null in createFrameWin!");
        }
        this.shopType = type;
        Vector vector = this.getShopOrStoreList(0, player);
        String[] titles = {""};
        // Only types 1 and 2 create new window objects. Any other type carries on with whatever
        // shopWindow, shopTabs and shopGoodsList already hold.
        if (type == 1 || type == 2) {
            this.shopWindow = new FloatingText((byte) 15, 15, 15);
            this.shopTabs = new FloatingText((byte) 14, 15, 15);
            this.shopGoodsList = new FloatingText((byte) 11, 14, 15);
            if (type == 1) {
                titles = this.shopTabTitles;
            } else {
                // For type 2 the second tab names the player, which matches the fallback below
                // that moves the cursor to tab 1 when showing the player's inventory.
                titles = new String[]{GameScreen.getString(45), player.jobName};
            }
        }
        this.shopWindow.maxHeight = this.screenHeight;
        this.shopWindow.ownerPlayer = player;
        int offset = 0;
        this.shopTabs.setTabs(titles, this.screenWidth, -1, this.animEffect, (byte) 1);
        this.shopTabs.lastCursor = -1;
        this.shopTabs.bgColor = 1848415;
        this.shopTabs.fillColor = 1848415;
        this.shopWindow.addChild(this.shopTabs, 0, 0, 0);
        int choicePos = 0 + this.shopTabs.height;
        if (this.shopType == 1) {
            this.shopInfoCells = new FloatingText[2];
            for (int n = 0; n < this.shopInfoCells.length; n++) {
                this.shopInfoCells[n] = new FloatingText((byte) 1, 14, 15);
                String text;
                if (n == 0) {
                    text = Integer.toString(Player.money);
                } else {
                    text = "";
                }
                this.shopInfoCells[n].setText(null, text, this.halfWidth, -1);
                if (n == 0) {
                    this.shopWindow.addChild(this.shopInfoCells[n], 0, choicePos, 0);
                } else {
                    this.shopWindow.addChild(this.shopInfoCells[n], this.halfWidth, choicePos, 0);
                }
                this.shopInfoCells[n].interactive = false;
                this.shopInfoCells[n].alignCenter = true;
                this.shopInfoCells[n].bgColor = 2181250;
                this.shopInfoCells[n].fillColor = 140117;
            }
            // Only cell 0's height is added because both cells share one row.
            choicePos += this.shopInfoCells[0].height;
        }
        byte[] goods;
        // When the shop list is empty, the player's inventory is shown instead and the tab cursor
        // moves to 1. That path reads elementAt(0), so the inventory must then be non-empty.
        if (vector.size() > 0) {
            this.fillGoodsLayer(player, vector, true, this.shopGoodsList);
            goods = (byte[]) vector.elementAt(0);
        } else {
            this.fillGoodsLayer(player, player.inventory, true, this.shopGoodsList);
            goods = (byte[]) player.inventory.elementAt(0);
            this.shopTabs.cursorIndex = 1;
        }
        // createGoodsWin sets goodsItems, and setFields below reads goodsItems[0].height, so this
        // call must come first.
        this.goodsPanel = this.createGoodsWin(goods);
        this.goodsPanel.interactive = false;
        // The list height leaves room for one panel row. For example, 320 - 50 - 30 gives 240.
        this.shopGoodsList.setFields(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, choicePos, this.viewWidth, this.screenHeight - choicePos - this.goodsItems[0].height, 0, 0, this.animEffect, true);
        this.shopGoodsList.interactive = false;
        this.shopGoodsList.scrollable = false;
        this.shopGoodsList.focused = false;
        this.shopGoodsList.fillColor = 2182279;
        this.shopGoodsList.bgColor = 2182279;
        // Type 2 overrides the list colours and opacity set just above.
        if (type == 2) {
            this.shopGoodsList.bgColor = 7226904;
            this.shopGoodsList.fillColor = 5188869;
            this.shopGoodsList.opacity = 100;
        }
        this.shopWindow.addChild(this.shopGoodsList, 0, choicePos, 0);
        this.shopWindow.addChild(this.goodsPanel, 0, 0, 20);
        this.shopWindow.overlay = true;
        // The root's flag 0 is off; the tabs get flag 0 and the list gets flags 0 and 1.
        this.shopWindow.setFlag((byte) 0, false);
        this.shopTabs.setFlag((byte) 0, true);
        this.shopGoodsList.setFlag((byte) 0, true);
        this.shopGoodsList.setFlag((byte) 1, true);
        this.shopWindow.attachTo(screen);
        GameScreen.engine.setScreen(this.shopWindow);
    }

    /**
     * Yes/no confirm. A label and a horizontal options row, each screenHeight/4 tall, sit one and
     * two quarters down the screen. With screenHeight 320, the label is at 80 and the options at
     * 160, both 80 tall.
     */
    private void createConfirmWin(final GameScreen screen) {
        this.confirmWindow = new FloatingText((byte) 15, 15, 15);
        this.confirmWindow.maxHeight = this.screenHeight;
        this.confirmWindow.bgColor = 0;
        this.confirmWindow.fillColor = 0;
        int rowHeight;
        int choicePos = rowHeight = this.screenHeight / 4;
        FloatingText label;
        (label = new FloatingText((byte) 10, 15, 15)).setText(null, GameScreen.getString(12), this.viewWidth, rowHeight);
        label.drawFrame = false;
        this.confirmWindow.addChild(label, 0, choicePos, 20);
        int optionPos = choicePos + rowHeight;
        this.confirmList = new FloatingText((byte) 14, 15, 15);
        this.confirmList.setOptions(this.yesNoOptions, this.centerX, rowHeight);
        this.confirmList.bgColor = 0;
        this.confirmList.fillColor = 0;
        this.confirmList.horizontal = true;
        // Starts on the second option of yesNoOptions.
        this.confirmList.cursorIndex = 1;
        // halfWidth >> 1 indents the options by a quarter of the width; they are centerX wide.
        this.confirmWindow.addChild(this.confirmList, this.halfWidth >> 1, optionPos, 20);
        this.confirmWindow.alignMode = 1;
        this.confirmWindow.attachTo(screen);
        this.confirmWindow.setFlag((byte) 1, false);
        this.confirmWindow.setFlag((byte) 0, true);
        GameScreen.engine.setScreen(this.confirmWindow);
    }

    /**
     * Shows the given lines centred in a box and returns it. It returns null and shows nothing
     * when lines is null or empty.
     */
    private FloatingText createMessageWin(final GameScreen screen, final String[] lines, final byte[] goods) {
        if (lines != null && lines.length != 0) {
            FloatingText messageWin = new FloatingText((byte) 11, 12, 3);
            // Screens 128 or fewer pixels tall centre on halfHeight and cap the box at
            // screenHeight - 14. Taller screens use centerY and viewHeight - 14.
            if (this.screenHeight <= 128) {
                messageWin.setLines(lines, this.centerX, this.halfHeight, -1, this.screenHeight - 14, 3, 0, this.animEffect);
            } else {
                messageWin.setLines(lines, this.centerX, this.centerY, -1, this.viewHeight - 14, 3, 0, this.animEffect);
            }
            messageWin.scrollable = false;
            messageWin.fillColor = 1848415;
            messageWin.opacity = 100;
            messageWin.attachTo(screen);
            // Flag 1 is cleared only when goods are passed.
            if (goods != null) {
                messageWin.setFlag((byte) 1, false);
            }
            GameScreen.engine.setScreen(messageWin);
            return messageWin;
        }
        return null;
    }

    /**
     * Options page: a title, then one label and one choice per row. Type 0 lists the engine's
     * option titles with yes/no choices. Any other type shows settings: a team-member picker, then
     * bit 1 and bit 4 of Player.settingFlags. Each row is (screenHeight - title height) / row
     * count tall, and the choices sit at halfWidth.
     */
    private FloatingText createOptionWin(final GameScreen screen, final byte type) {
        FloatingText optionWin;
        (optionWin = new FloatingText((byte) 15, 15, 15)).maxHeight = this.screenHeight;
        FloatingText title;
        (title = new FloatingText((byte) 10, 0, 15)).bgColor = 4284563;
        title.fillColor = 141919;
        title.setText(null, type == 0 ? GameScreen.getString(3) : GameScreen.getString(79), this.viewWidth, -1);
        optionWin.addChild(title, 0, 0, 20);
        int choicePos = title.height;
        String[] labels = type == 0 ? GameEngine.optionTitles : this.settingLabels;
        int rowHeight = (this.screenHeight - choicePos) / labels.length;
        FloatingText[] labelCells = new FloatingText[labels.length];
        this.optionChoices = new FloatingText[labels.length];
        for (int n = 0; n < labels.length; n++) {
            // Rows 0, 1 and 2 get label styles 10, 11 and 9: row 0 gets base 8, later rows 9, and
            // every row except 2 gets bit 2 added.
            int labelStyle = 8;
            if (n != 0) {
                labelStyle = 9;
            }
            if (n != 2) {
                labelStyle |= 2;
            }
            labelCells[n] = new FloatingText((byte) 10, labelStyle, 15);
            // On views 128 or fewer pixels wide, type 0 titles drop their first two characters, so
            // each title needs at least two.
            if (this.viewWidth <= 128 && type == 0) {
                labelCells[n].setText(null, labels[n].substring(2), this.centerX, rowHeight);
            } else {
                labelCells[n].setText(null, labels[n], this.centerX, rowHeight);
            }
            optionWin.addChild(labelCells[n], 0, choicePos, 20);
            labelCells[n].bgColor = 2182279;
            labelCells[n].fillColor = 2182279;
            // Rows 0, 1 and 2 get choice styles 6, 7 and 5, built the same way as the label
            // styles.
            int choiceStyle = 4;
            if (n != 0) {
                choiceStyle = 5;
            }
            if (n != 2) {
                choiceStyle |= 2;
            }
            this.optionChoices[n] = new FloatingText((byte) 14, choiceStyle, 15);
            if (type == 0) {
                this.optionChoices[n].setOptions(this.yesNoOptions, this.centerX, labelCells[n].height);
                // A true option state selects index 0 and a false one selects index 1.
                this.optionChoices[n].cursorIndex = GameEngine.optionStates[n] ? 0 : 1;
            } else if (n == 0) {
                // only visible members of the player's own team can be chosen
                Vector members = new Vector<>();
                int size = this.unitList.size();
                for (int m = 0; m < size; m++) {
                    Player member;
                    // Keeps only units without status 1, with 0 <= unitId < 10 and on team 0.
                    // Negative ids, as set by applyFinalRoundRoles, are logged and skipped.
                    if (!(member = (Player) this.unitList.elementAt(m)).hasStatus((byte) 1) && member.unitId < 10) {
                        if (member.unitId < 0) {
                            GameEngine.log("ID为负数的跳过");
                        } else if (member.team == 0) {
                            members.addElement(member);
                        }
                    }
                }
                this.optionChoices[n].players = new Player[members.size()];
                members.copyInto(this.optionChoices[n].players);
                String[] names = new String[this.optionChoices[n].players.length];
                for (int m = 0; m < names.length; m++) {
                    names[m] = this.optionChoices[n].players[m].jobName;
                }
                this.optionChoices[n].setOptions(names, this.centerX, labelCells[n].height);
                // Preselects Player.mainPlayer; if it is not in the list, the cursor keeps the
                // value setOptions left.
                for (int m = 0; m < this.optionChoices[n].players.length; m++) {
                    if (this.optionChoices[n].players[m] == Player.mainPlayer) {
                        this.optionChoices[n].cursorIndex = m;
                    }
                }
            } else if (n == 1) {
                this.optionChoices[n].setOptions(this.secondSettingChoices, this.centerX, labelCells[n].height);
                // A clear bit 1 selects the first choice and a set bit selects the second.
                this.optionChoices[n].cursorIndex = (Player.settingFlags & 1) == 0 ? 0 : 1;
            } else if (n == 2) {
                this.optionChoices[n].setOptions(this.thirdSettingChoices, this.centerX, labelCells[n].height);
                // Reads bit 4 of settingFlags in the same way.
                this.optionChoices[n].cursorIndex = (Player.settingFlags & 4) == 0 ? 0 : 1;
            }
            this.optionChoices[n].bgColor = 2182279;
            this.optionChoices[n].fillColor = 2182279;
            optionWin.addChild(this.optionChoices[n], this.halfWidth, choicePos, 20);
            // Advances by the label's actual height, which can differ from rowHeight.
            choicePos += labelCells[n].height;
        }
        optionWin.alignMode = 2;
        optionWin.attachTo(screen);
        GameScreen.engine.setScreen(optionWin);
        return optionWin;
    }

    /**
     * Returns the first tier that matches. SSS and S can be earned either by meeting all three
     * pace limits or by team score alone, while A to C need all their pace limits. Example: phase
     * 2, 5 battle rounds, round 210 and score 3500 fail SSS (phase not 0, score not over 4000) and
     * pass S on pace. Phase 0, 3 battle rounds and round 201 miss SSS by one round and get S.
     */
    private String getRankLevel() {
        final int sumTeamScore = Player.sumTeamScore();
        String s;
        if ((this.playerActionPhase == 0 && this.battleRounds < 4 && this.round <= 200) || sumTeamScore > 4000) {
            s = "SSS";
        } else if ((this.playerActionPhase < 3 && this.battleRounds < 8 && this.round <= 220) || sumTeamScore > 3000) {
            s = "S";
        } else if (this.playerActionPhase < 6 && this.battleRounds < 12 && this.round <= 240) {
            s = "A";
        } else if (this.playerActionPhase < 9 && this.battleRounds < 16 && this.round <= 300) {
            s = "B";
        } else {
            s = "C";
        }
        return s;
    }

    /**
     * Compete summary: a title, then the current money line, then a hint text that fills the rest
     * of the screen. newCompetePlayer must run first because the hint reads competeOpponent and
     * lastCompetePlayer. It returns pauseVector, or null after reporting an exception.
     */
    private FloatingText createCompeteWin(final GameScreen screen) {
        try {
            this.pauseVector = new FloatingText((byte) 15, 15, 15);
            this.pauseVector.maxHeight = this.screenHeight;
            final FloatingText floatingText = new FloatingText((byte) 10, 14, 15);
            floatingText.setText(null, GameScreen.getString(76), this.viewWidth, -1);
            floatingText.interactive = false;
            this.pauseVector.addChild(floatingText, 0, 0, 20);
            int choicePos = floatingText.height;
            this.tutorialCtrlWinPhase = new FloatingText((byte) 10, 14, 15);
            final FloatingText tutorialCtrlWinPhase = this.tutorialCtrlWinPhase;
            this.tutorialCtrlWinPhase.fillColor = 3890583;
            tutorialCtrlWinPhase.bgColor = 3890583;
            this.tutorialCtrlWinPhase.setText(null, new StringBuffer().append(GameScreen.getString(15)).append(String.valueOf(Player.money)).toString(), this.viewWidth, -1);
            this.tutorialCtrlWinPhase.interactive = false;
            this.tutorialCtrlWinPhase.fontColor = 16776960;
            this.pauseVector.addChild(this.tutorialCtrlWinPhase, 0, choicePos, 20);
            choicePos += this.tutorialCtrlWinPhase.height;
            final FloatingText tutorialHintWin = new FloatingText((byte) 10, 12, 15);
            tutorialHintWin.fillColor = 2182279;
            tutorialHintWin.bgColor = 2182279;
            Player.newCompetePlayer(this.currentUnit);
            if (Player.competeOpponent == null || Player.lastCompetePlayer == null) {
                GameEngine.showError("createCompeteLayer() error: compete player=null!");
            }
            // String 18 is formatted with four arguments in order: the opponent's name, the last
            // compete player's name, 2000 and competeScore.
            tutorialHintWin.setText(null, GameScreen.formatStringArgs(18, new String[] { Player.competeOpponent.jobName, Player.lastCompetePlayer.jobName, String.valueOf(2000), String.valueOf(Player.competeScore) }), this.viewWidth, this.screenHeight - choicePos);
            this.pauseVector.addChild(tutorialHintWin, 0, choicePos, 20);
            this.pauseVector.attachTo(screen);
            this.pauseVector.overlay = true;
            this.pauseVector.setFlag((byte) 0, true);
            GameScreen.engine.setScreen(this.pauseVector);
            return this.pauseVector;
        }
        catch (Exception ex) {
            GameEngine.showError(new StringBuffer().append("createCompeteLayer() error:").append(ex).toString());
            return null;
        }
    }

    /**
     * Dropping these references makes the next createGoodsPanel build a fresh panel instead of
     * reusing the old one.
     */
    private void clearWindows() {
        this.goodsPanel = null;
        this.goodsItems = null;
        this.goodsListWin = null;
    }

    /**
     * A goods panel with mode -1 and the flag off.
     */
    private FloatingText createGoodsWin(byte[] bytes) {
        return this.createGoodsPanel(bytes, -1, false);
    }

    /**
     * Builds the detail buttons for one goods entry, keyed by its first byte. It reuses goodsPanel
     * by clearing its children when it exists, and creates it otherwise. pageCount equals the
     * button count. It returns the panel, or null after reporting an exception.
     */
    private FloatingText createGoodsPanel(byte[] bytes, int i, boolean flag) {
        try {
            if (bytes == null) {
                GameEngine.showError("_goods is null in createGoodsPro()!!!!!!!!");
            }
            this.goodsItems = null;
            // goodsItems is replaced on every call, so callers that read it afterwards see the new
            // buttons.
            this.goodsItems = this.createGoodsProButtons(bytes[0], i, flag, 14);
            if (this.goodsPanel == null) {
                this.goodsPanel = new FloatingText((byte) 16, 15, 15);
                this.goodsPanel.maxHeight = this.screenHeight;
            } else {
                FloatingText panel = this.goodsPanel;
                panel.children.removeAllElements();
            }
            for (int i2 = 0; i2 < this.goodsItems.length; i2++) {
                FloatingText panel2;
                panel2 = this.goodsPanel;
                FloatingText goodsItems = this.goodsItems[i2];
                // Every button is added at y screenHeight with anchor 36; all share this position.
                panel2.addChild(goodsItems, 0, this.screenHeight, 36);
            }
            this.goodsPanel.pageCount = this.goodsItems.length;
            this.goodsPanel.alignMode = 0;
            return this.goodsPanel;
        } catch (Exception ex) {
            GameEngine.showError(new StringBuffer().append("createGoodsPro() error:").append(ex).toString());
            return null;
        }
    }

    /**
     * Shows a centred single text box and makes it the active screen. The fill colour is set only
     * when fillMode is not -1, but the background colour is always set. parent records the given
     * window as the box's owner.
     */
    private FloatingText createTextButton(final String string, final GameScreen screen, final FloatingText floatingText, final int iconIndex, final int fillMode) {
        FloatingText floatingText2;
        floatingText2 = new FloatingText((byte) 10, 12, 15);
        floatingText2.setText(null, string, this.screenWidth, -1);
        floatingText2.setPosition(this.halfWidth, this.halfHeight, 3);
        floatingText2.iconIndex = iconIndex;
        floatingText2.fontColor = 16776960;
        if (fillMode != -1) {
            floatingText2.fillColor = 207965;
        }
        floatingText2.bgColor = 207965;
        floatingText2.parent = floatingText;
        floatingText2.attachTo(screen);
        GameScreen.engine.setScreen(floatingText2);
        return floatingText2;
    }

    /**
     * The three role changers differ only in the buttonGrid row: 5 here, 2 for light and 4 for
     * neutral. Each sets the team and picks a column with randomTile from gridX and jobClass.
     * refreshUnit must follow so the unit shows its new frames.
     */
    private void changeToDarkRole(final byte kind, final byte team) {
        GameEngine.log("玩家角色变黑暗角色");
        final Player playerModelByName = this.findModelByKind(kind);
        playerModelByName.team = team;
        final byte tile = (byte)this.randomTile((int)playerModelByName.gridX, (int)playerModelByName.jobClass);
        playerModelByName.frames = this.buttonGrid[5][tile].frames;
        this.refreshUnit(playerModelByName.unitId, playerModelByName, true);
    }

    private void changeToLightRole(final byte kind, final byte team) {
        final Player playerModelByName = this.findModelByKind(kind);
        playerModelByName.team = team;
        final byte tile = (byte)this.randomTile((int)playerModelByName.gridX, (int)playerModelByName.jobClass);
        playerModelByName.frames = this.buttonGrid[2][tile].frames;
        this.refreshUnit(playerModelByName.unitId, playerModelByName, true);
    }

    private void changeToNeutralRole(final byte kind, final byte team) {
        final Player playerModelByName = this.findModelByKind(kind);
        playerModelByName.team = team;
        final byte tile = (byte)this.randomTile((int)playerModelByName.gridX, (int)playerModelByName.jobClass);
        playerModelByName.frames = this.buttonGrid[4][tile].frames;
        this.refreshUnit(playerModelByName.unitId, playerModelByName, true);
    }

    /**
     * Moves the special unit onto the tile of the unit of the given kind and clears its status 1.
     * That status is what makes createOptionWin skip a unit. Frames are replaced only for unit ids
     * 91 and 92, using bossAnims entries 1 and 2; other ids keep their frames.
     */
    private void replaceWithSpecialRole(final byte kind, final byte specialKind) {
        final Player playerModelByName = this.findModelByKind(kind);
        final Player playerModelByName2 = this.findModelByKind(specialKind);
        if (playerModelByName2.unitId == 91) {
            playerModelByName2.frames = this.bossAnims[1].frames;
            this.refreshUnit(playerModelByName2.unitId, playerModelByName2, true);
        } else if (playerModelByName2.unitId == 92) {
            playerModelByName2.frames = this.bossAnims[2].frames;
            this.refreshUnit(playerModelByName2.unitId, playerModelByName2, true);
        }
        playerModelByName2.tileX = playerModelByName.tileX;
        playerModelByName2.tileY = playerModelByName.tileY;
        playerModelByName2.setTile((int)playerModelByName2.tileX, (int)playerModelByName2.tileY);
        playerModelByName2.removeStatus((byte)1);
        this.unitList.removeElement(null);
    }

    /**
     * Runs only when worldRound is 3. It hides team-0 units with small ids by negating those ids,
     * then turns the kind-0 unit light or dark according to subMode and sets a goods entry's
     * second byte to 25.
     */
    private void applyFinalRoundRoles() {
        if (this.worldRound != 3) {
            return;
        }
        GameEngine.log(new StringBuffer()
                .append("\u9009\u62e9\u8def\u7ebf\u540e\u8c03\u6574\u961f\u4f0d\u91cc\u7684\u6210\u5458worldRound=")
                .append(this.worldRound).toString());
        switch (this.worldRound) {
            case 3: {
                for (int i = 0; i < this.unitList.size(); ++i) {
                    final Player player;
                    // Id 0 is skipped, so the kind-0 unit keeps its id. Negative ids also pass the
                    // unitId < 10 test, so a second call flips them back to positive. For example,
                    // 3 becomes -3 and then 3 again.
                    if ((player = (Player)this.unitList.elementAt(i)).unitId < 10 && player.unitId != 0 && player.team == 0) {
                        player.unitId = (byte)(-player.unitId);
                        GameEngine.log("iii=" + player.unitId + "的角色设置为不可视!id转变为=" + player.unitId);
                    }
                }
                final Player playerModelByName;
                (playerModelByName = this.findModelByKind((byte)0)).removeStatus((byte)1);
                if (this.subMode == 0) {
                    this.changeToLightRole((byte)0, (byte)0);
                    GameEngine.log("主角为光明角色");
                    // Looks for goods 101 in the inventory first, then in Player.pendingData, and
                    // adds it with count 25 only when neither holds it.
                    boolean found = false;
                    for (int n = 0; n < playerModelByName.inventory.size(); ++n) {
                        byte[] array;
                        if ((array = (byte[])playerModelByName.inventory.elementAt(n))[0] == 101) {
                            array[1] = 25;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int n2 = 0; n2 < Player.pendingData.size(); ++n2) {
                            byte[] array;
                            if ((array = (byte[])Player.pendingData.elementAt(n2))[0] == 101) {
                                array[1] = 25;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        playerModelByName.addGoods((byte)101, (byte)25);
                    }
                } else {
                    NetworkClient.activeGoodsKeys = NetworkClient.defaultKeys;
                    this.changeToDarkRole((byte)0, (byte)0);
                    GameEngine.log("主角为黑暗角色");
                    // Same search for goods 102 as the light path; activeGoodsKeys was switched to
                    // defaultKeys just before.
                    boolean found = false;
                    for (int n3 = 0; n3 < playerModelByName.inventory.size(); ++n3) {
                        byte[] array2;
                        if ((array2 = (byte[])playerModelByName.inventory.elementAt(n3))[0] == 102) {
                            array2[1] = 25;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int n4 = 0; n4 < Player.pendingData.size(); ++n4) {
                            byte[] array2;
                            if ((array2 = (byte[])Player.pendingData.elementAt(n4))[0] == 102) {
                                array2[1] = 25;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        playerModelByName.addGoods((byte)102, (byte)25);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaces the unit of the given kind with the unit found by the negated kind. The replacement
     * takes over its tile and unitId, loses status 1 and gets full hp. It also has gridX
     * recomputed from jobClass, its name, title and portrait rebuilt, and is refreshed. For
     * example, kind 2 looks up kind -2. The original unit is then removed from unitList.
     */
    private void hideRole(final byte kind) {
        final Player playerModelByName = this.findModelByKind(kind);
        final Player playerModelByName2 = this.findModelByKind((byte)(-kind));
        playerModelByName2.tileX = playerModelByName.tileX;
        playerModelByName2.tileY = playerModelByName.tileY;
        playerModelByName2.unitId = playerModelByName.unitId;
        playerModelByName2.removeStatus((byte)1);
        playerModelByName2.setTile((int)playerModelByName2.tileX, (int)playerModelByName2.tileY);
        playerModelByName2.lastHp = playerModelByName2.maxHp;
        // gridX is set before refreshUnit, and the role changers later pass gridX to randomTile.
        playerModelByName2.gridX = Player.getJobOfPlayer(playerModelByName2.jobClass);
        playerModelByName2.updateNameText();
        playerModelByName2.updateTitleText();
        playerModelByName2.updatePortrait();
        this.refreshUnit(playerModelByName2.unitId, playerModelByName2, true);
        this.unitList.removeElement(playerModelByName);
    }
}
