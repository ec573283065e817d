import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A window of the game: a text box, list, menu, tab row, table, gauge, confirm dialog or timed
 * popup, or a root that stacks such windows as children. A window is shown with
 * engine.setScreen; it paints the screen it was opened from (its backLayer) underneath, then its
 * background layer, itself and its children. Keys go to the focused child, or to the window
 * itself, and every confirm, back or move is reported to game.popLayerHandle. Back, and the end
 * of a timed text, return the engine to the backLayer unless the handler already switched.
 */
public class FloatingText extends GameScreen {
    /**
     * Receives the events of every window through popLayerHandle; also the data source of the
     * party strip (type 3), the attack dialog (type 12) and portraits.
     */
    public static NetworkClient game;

    /**
     * 1 table or cell, 3 party tab strip, 5 unit panel, 7 portrait label, 9 hint line, 10 text
     * box, 11 list or menu, 12 attack dialog, 14 tab row, 15 root, 16 goods pager, 17 goods
     * description page, 30 experience gauge, 31 stat-change table, 32 and 33 queued map events.
     */
    public byte layerType;
    /**
     * Screen rectangle, set by arrange and place; maxHeight caps a fitted height (0 = screen).
     */
    public int left;
    public int top;
    public int width;
    public int height;
    public int maxHeight;
    /**
     * A negative fillColor leaves the window unfilled; roots and pagers start that way.
     */
    public int fillColor = 2181250;
    public int borderColor = 140117;
    public int textColor = 0xFFFFFF;
    /**
     * Colour per list row; rows without one use textColor.
     */
    public int[] itemColors;
    /**
     * Alpha of the fill, 0..255; below 255 the fill is drawn see-through.
     */
    public int alpha = 255;
    public int lineHeight = GameEngine.infoLineHeight;
    /**
     * Off: neither fill nor frame is drawn, only the content.
     */
    public boolean framed = true;
    public boolean visible = true;
    /**
     * Off on a list or tab row that the window holding it drives; its moves are still its own.
     */
    public boolean focusable = true;
    /**
     * Set with setFocus(0, ..): the focused, interactive child of the shown window takes the keys.
     */
    public boolean focused;
    /**
     * Off: the window never takes the keys itself.
     */
    public boolean interactive = true;
    /**
     * Draws the selection bar; a child list or row is driven by its parent only while it is set.
     */
    public boolean highlighted = true;
    /**
     * While a modal window, or one that waits for a key, is shown, the screens under it are not
     * ticked; a timed text lets them run.
     */
    public boolean modal;
    /**
     * A tab row shows all its items side by side instead of the selected one between arrows.
     */
    public boolean horizontal;
    public boolean alignCenter;
    public boolean needsLayout;
    /**
     * Pages: 0 sliding by offsetX toward moveOffset, 2 shown, 3 hidden. When a slide ends, an
     * active page stays shown and any other is hidden.
     */
    public int displayMode = 2;
    public boolean active = true;
    public int offsetX;
    public int moveOffset;
    public int pageWidth;
    /**
     * Frame counter of the slide, the gauge and the hint line.
     */
    public int tick;
    /**
     * Cursor of a list or row, current page of a pager, current row of an option root.
     */
    public int selectedIndex;
    public int scrollOffset;
    public int visibleRows;
    public int itemCount;
    /**
     * Marked index, -1 for none; only the handler reads it.
     */
    public int markedOption = -1;
    public int pageCount;
    /**
     * Roots: 0 pager, 1 yes/no, 2 option rows (up and down pick the row, left and right its value).
     */
    public int rootKind;
    /**
     * byte[]{id, amount} entries behind the rows of a goods list.
     */
    public Vector goodsList;
    public Player[] units;
    public Player unit;
    public Player winPlayer;
    public Player partnerPlayer;
    public GameImage image;
    public GameImage[] goodsIcons;
    /**
     * Name line of a portrait label that has no portrait.
     */
    public String label;
    /**
     * Milliseconds the window stays after it is shown; -1 waits for a key.
     */
    public int displayTime = -1;
    /**
     * Experience gauge: value counts up by pendingGain, wrapping at 100; startValue is the start.
     */
    public int value;
    public int startValue;
    public int pendingGain;
    /**
     * Map events (types 32, 33): camera cell, start tile and destination of the unit.
     */
    public int cellX;
    public int cellY;
    public int tileX;
    public int tileY;
    public int moveX;
    public int moveY;
    public Vector subEffects;
    /**
     * Container for children; set by addChild, or by callers as a plain link.
     */
    public FloatingText parent;
    /**
     * Drawn before this window, as its background.
     */
    public FloatingText subLayer;
    public Vector children = new Vector();
    /**
     * The screen painted underneath and returned to on close.
     */
    public GameScreen backLayer;
    public boolean finished;
    public boolean picked;

    private static final int PAD = 4;
    // Frame styles (see the constructor), the anchor point given to setPosition, and the content
    // kept by the setters.
    private int joinedSides;
    private int drawnSides;
    private int placeX;
    private int placeY;
    private int anchor;
    private boolean handlesBack;
    private boolean wrap = true;
    private int fixedHeight = -1;
    private int rowHeight;
    private int gap;
    private long shownAt;
    private String title;
    private String text;
    private String[] lines;
    private String[] items;
    private String[] values;
    private String[] newValues;
    private GameImage[] icons;
    private GameImage cursor;
    private int hintSpeed;
    private int hintGap;
    private int[] alphaRow;
    private boolean growth;

    /**
     * joinedSides: sides joined to a neighbour, whose corners stay square; drawnSides: sides that get a
     * border (1 top, 2 bottom, 4 left, 8 right).
     */
    public FloatingText(byte type, int joinedSides, int drawnSides) {
        layerType = type;
        this.joinedSides = joinedSides;
        this.drawnSides = drawnSides;
        width = screenWidth;
        pageWidth = screenWidth;
        rowHeight = lineHeight;
        if (type == 15 || type == 16 || type == 32 || type == 33) {
            fillColor = -1;
        } else if (type == 3) {
            // The party strip lists the player's team, one unit per tab.
            units = game.getModels(-1, -1, (byte) 0);
            String[] names = new String[units.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = units[i].unitName;
            }
            setTabs(names, screenWidth, -1);
        } else if (type == 12) {
            buildAttackDialog();
        }
    }

    // ==================== building ====================

    /**
     * Adds child at (x, y) relative to this window with a Graphics anchor; the caller stacks y.
     */
    public void addChild(FloatingText child, int x, int y, int anchor) {
        child.parent = this;
        children.addElement(child);
        child.setPosition(x, y, anchor);
    }

    /**
     * The screen painted and ticked under this window and returned to when it closes.
     */
    public void setOwner(GameScreen screen) {
        backLayer = screen;
    }

    /**
     * which 0: the window takes the key focus; which 1: Back is reported to this window and does
     * not close it.
     */
    public void setFocus(byte which, boolean on) {
        if (which == 0) {
            focused = on;
        } else if (which == 1) {
            handlesBack = on;
        }
    }

    /**
     * Anchor 0 is TOP|LEFT.
     */
    public void setPosition(int x, int y, int anchor) {
        placeX = x;
        placeY = y;
        this.anchor = anchor;
        place();
    }

    /**
     * Word-wrapped text under an optional title; both null gives a plain background. h -1 fits the
     * text, up to maxHeight.
     */
    public void setValueText(String title, String text, int w, int h) {
        this.title = title;
        this.text = text;
        width = w;
        fixedHeight = h;
        arrange();
    }

    /**
     * A text with an icon, such as a portrait, on its left; style replaces the drawn borders.
     */
    public void setHeader(GameImage icon, String title, String text, int w, int h, byte style) {
        image = icon;
        drawnSides = style;
        setValueText(title, text, w, h);
    }

    /**
     * Portrait label: the portrait of unit (or, without one, the label line) beside the text.
     */
    public void init(String text, int w, int h, byte portrait, Player unit) {
        this.unit = unit;
        if (portrait >= 0) {
            image = game.getPortrait(portrait, unit, false);
        }
        setValueText(null, text, w, h);
    }

    /**
     * One line that scrolls speed pixels a frame, with gap pixels between repeats.
     */
    public void setHint(String text, int speed, int gap) {
        this.text = text;
        hintSpeed = speed;
        hintGap = gap;
        width = screenWidth;
        height = lineHeight;
        tick = 0;
        place();
    }

    /**
     * Scrolling list: one row per text with an optional icon and a right-hand text. w -1 fits
     * the widest row; h sets the visible rows. The cursor and scroll go back to the top.
     */
    public void setList(String[] texts, GameImage[] icons, String[] right, boolean showIcons, int x,
            int y, int w, int h, int anchor, int gap, GameImage cursor, boolean wrap) {
        items = texts;
        this.icons = showIcons ? icons : null;
        values = right;
        this.gap = gap;
        this.cursor = cursor;
        this.wrap = wrap;
        itemCount = texts == null ? 0 : texts.length;
        resetCursor();
        width = w;
        fixedHeight = h;
        arrange();
        setPosition(x, y, anchor);
    }

    /**
     * Menu sized to its items, at most maxH high (-1: the screen); gap adds to each row.
     */
    public void setupMenu(String[] items, int x, int y, int w, int maxH, int anchor, int gap,
            GameImage cursor) {
        maxHeight = maxH;
        setList(items, null, null, false, x, y, w, -1, anchor, gap, cursor, true);
    }

    /**
     * Left/right selector; h -1 fits one line.
     */
    public void setTabs(String[] items, int w, int h) {
        this.items = items;
        itemCount = items == null ? 0 : items.length;
        if (selectedIndex >= itemCount) {
            selectedIndex = 0;
        }
        width = w;
        fixedHeight = h;
        arrange();
    }

    /**
     * As setTabs(items, w, h), with cursor drawn before the selected item; style 1 shows all
     * items side by side.
     */
    public void setTabs(String[] items, int w, int h, GameImage cursor, byte style) {
        this.cursor = cursor;
        horizontal = style == 1;
        setTabs(items, w, h);
    }

    /**
     * Table: per row an icon, a label and a right-aligned value.
     */
    public void setRows(String[] labels, GameImage[] icons, String[] values, boolean showIcons,
            int w, int h) {
        items = labels;
        this.icons = showIcons ? icons : null;
        this.values = values;
        itemCount = labels.length;
        width = w;
        fixedHeight = h;
        arrange();
    }

    /**
     * Stat changes: per row the old value, the stat icon, the change and the new value; growth
     * marks a class change.
     */
    public void setRows(String[] old, GameImage[] icons, String[] delta, String[] now,
            boolean growth) {
        items = delta;
        this.icons = icons;
        values = old;
        newValues = now;
        itemCount = delta.length;
        this.growth = growth;
        width = screenWidth * 3 / 4;
        fixedHeight = -1;
        arrange();
    }

    /**
     * Description page: the stat cells (icon and value) run along the first lines, then the text
     * lines; h is the page height, -1 to fit.
     */
    public void setRowsWithText(String[] labels, GameImage[] icons, String[] values,
            boolean showIcons, String[] lines, int h) {
        items = labels;
        this.icons = showIcons ? icons : null;
        this.values = values;
        itemCount = labels.length;
        setTextLines(lines, h);
    }

    /**
     * Description page holding only the given, already wrapped lines.
     */
    public void setTextLines(String[] lines, int h) {
        this.lines = lines;
        width = screenWidth;
        fixedHeight = h;
        arrange();
    }

    /**
     * Unit panel: portrait, name, level, hit points and the goods icons of unit.
     */
    public void bindUnit(Player unit) {
        this.unit = unit;
        image = game.getPortrait(unit.portraitIndex, unit, false);
        width = screenWidth;
        fixedHeight = -1;
        arrange();
    }

    public void resetCursor() {
        selectedIndex = 0;
        scrollOffset = 0;
    }

    /**
     * Lays the window and its children out again; callers clear needsLayout when that is enough.
     */
    public void refresh() {
        arrange();
        for (int i = 0; i < children.size(); i++) {
            ((FloatingText) children.elementAt(i)).refresh();
        }
        needsLayout = true;
    }

    /**
     * Drops the children and links of a finished event.
     */
    public void dispose() {
        children.removeAllElements();
        subEffects = null;
        subLayer = null;
        unit = null;
        backLayer = null;
    }

    // ==================== layout ====================

    /**
     * Sizes the window from its content and places it.
     */
    private void arrange() {
        Font font = GameEngine.infoFont;
        int limit = maxHeight > 0 ? maxHeight : screenHeight;
        switch (layerType) {
            case 15:
            case 16:
                width = screenWidth;
                height = limit;
                break;
            case 5:
                int portraitHeight = image == null ? 0 : image.height;
                height = Math.max(portraitHeight, lineHeight * 3) + 2 * PAD;
                break;
            case 9:
                height = lineHeight;
                break;
            case 30:
                width = screenWidth * 3 / 4;
                height = lineHeight + 10 + 2 * PAD;
                break;
            case 3:
            case 14:
                height = fixedHeight >= 0 ? fixedHeight : lineHeight + 2 * PAD;
                break;
            case 11:
                rowHeight = lineHeight + gap;
                if (icons != null) {
                    for (int i = 0; i < icons.length; i++) {
                        if (icons[i] != null && icons[i].height + 2 > rowHeight) {
                            rowHeight = icons[i].height + 2;
                        }
                    }
                }
                if (width < 0) {
                    int widest = 0;
                    for (int i = 0; i < itemCount; i++) {
                        int w = font.stringWidth(items[i]);
                        if (values != null && values[i] != null) {
                            w += font.stringWidth(values[i]) + PAD * 2;
                        }
                        widest = Math.max(widest, w);
                    }
                    width = widest + iconWidth() + cursorWidth() + 3 * PAD;
                }
                height = fixedHeight >= 0 ? fixedHeight
                        : Math.min(itemCount * rowHeight + 2 * PAD, limit);
                visibleRows = Math.max(1, (height - 2 * PAD) / rowHeight);
                break;
            default:
                layoutTable(font, limit);
        }
        place();
    }

    /**
     * Tables, pages, dialogs and text boxes: rows first, then the wrapped text.
     */
    private void layoutTable(Font font, int limit) {
        rowHeight = lineHeight;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != null && icons[i].height + 2 > rowHeight) {
                    rowHeight = icons[i].height + 2;
                }
            }
        }
        if (width < 0) {
            width = screenWidth;
        }
        int used = 0;
        if (items != null) {
            used = (layerType == 17 ? (cellsPerLine() + itemCount - 1) / cellsPerLine()
                    : itemCount) * rowHeight;
        }
        if (text != null || title != null || label != null) {
            // Text boxes wrap their own text; pages bring lines already wrapped.
            Vector all = new Vector();
            int textWidth = width - 2 * PAD - (image == null ? 0 : image.width + PAD);
            addWrapped(all, label, textWidth, font);
            addWrapped(all, title, textWidth, font);
            addWrapped(all, text, textWidth, font);
            lines = new String[all.size()];
            all.copyInto(lines);
        }
        int textLines = lines == null ? 0 : lines.length;
        int fit = used + textLines * lineHeight + 2 * PAD;
        if (image != null && image.height + 2 * PAD > fit) {
            fit = image.height + 2 * PAD;
        }
        height = fixedHeight >= 0 ? fixedHeight : Math.min(fit, limit);
        // The last line needs only the height of the font.
        visibleRows = Math.max(1, (height - 2 * PAD - used - font.getHeight()) / lineHeight + 1);
    }

    private static void addWrapped(Vector all, String part, int w, Font font) {
        if (part != null) {
            String[] wrapped = wrapText(part, w, font);
            for (int i = 0; i < wrapped.length; i++) {
                all.addElement(wrapped[i]);
            }
        }
    }

    /**
     * Turns the anchor point into left and top, inside the parent for children.
     */
    private void place() {
        left = placeX;
        top = placeY;
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= height;
        }
        if (isChild()) {
            left += parent.left;
            top += parent.top;
        }
    }

    private boolean isChild() {
        return parent != null && parent.children.contains(this);
    }

    private int iconWidth() {
        int w = 0;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != null && icons[i].width + PAD > w) {
                    w = icons[i].width + PAD;
                }
            }
        }
        return w;
    }

    private int cursorWidth() {
        return cursor == null ? 0 : cursor.width + 2;
    }

    private int cellsPerLine() {
        return Math.max(1, (width - 2 * PAD) / (iconWidth() + GameEngine.infoFont.stringWidth("000") + PAD));
    }

    /**
     * The attack dialog (type 12): the current unit and its target side by side, taken from game.
     */
    private void buildAttackDialog() {
        Player attacker = game.currentUnit;
        Player defender = game.candidateUnits[game.selectedIndex];
        items = new String[]{"", game.statLabels[0], game.statLabels[8], game.statLabels[10],
                game.statLabels[11]};
        values = forecast(attacker, defender);
        newValues = forecast(defender, attacker);
        itemCount = items.length;
        width = screenWidth - 16;
        fixedHeight = -1;
        arrange();
        focused = true;
        setPosition(halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Name, hit points, damage, hit rate and critical rate of from against to; "--" when it holds
     * no weapon.
     */
    private static String[] forecast(Player from, Player to) {
        String[] column = {from.unitName, from.currentHp + "/" + from.statHp, "--", "--", "--"};
        if (from.equippedItem > 0) {
            column[2] = String.valueOf(Player.calcAttack(from, from.equippedItem, to, false));
            column[3] = String.valueOf(Player.calcHit(from, from.equippedItem, to));
            column[4] = String.valueOf(Player.calcCritRate(from, from.equippedItem));
        }
        return column;
    }

    // ==================== keys and ticks ====================

    /**
     * Per-frame tick: keys while shown, timers and animations, then the screens underneath
     * while this window is a timed text that is not modal.
     */
    public void updateFrame() throws Exception {
        if (engine.screen == this) {
            handleKeys();
        }
        if (engine.screen == this) {
            tickShown();
        }
        animate();
        GameScreen under = under();
        if (!modal && displayTime > 0 && under != null) {
            under.updateFrame();
        }
    }

    /**
     * Starts the display time and sets the soft keys; option roots highlight their current row.
     */
    public void onShow() {
        shownAt = System.currentTimeMillis();
        tick = 0;
        arrange();
        if (rootKind == 2) {
            selectRow(selectedIndex);
        }
        if (displayTime > 0 || layerType == 30 || layerType == 32 || layerType == 33) {
            engine.clearCommands();
        } else {
            engine.setCommands(getString(6), getString(9));
        }
    }

    private void tickShown() {
        if (layerType == 32 || layerType == 33) {
            close();
        } else if (layerType == 30) {
            // The gauge counts the gain up one point a frame, then stays 15 frames.
            if (pendingGain > 0) {
                pendingGain--;
                value = (value + 1) % 100;
                if (value == 0) {
                    // A level was reached: the bar starts again, all of it gained.
                    startValue = 0;
                }
            } else if (++tick > 15) {
                close();
            }
        } else if (displayTime > 0 && System.currentTimeMillis() - shownAt >= displayTime) {
            close();
        }
    }

    /**
     * Slides, re-layouts and hint scrolling of this window and its children.
     */
    private void animate() {
        if (needsLayout) {
            arrange();
            needsLayout = false;
        }
        if (displayMode == 0) {
            int step = Math.max(pageWidth / 4, 1);
            tick++;
            if (Math.abs(moveOffset - offsetX) <= step) {
                offsetX = 0;
                moveOffset = 0;
                displayMode = active ? 2 : 3;
            } else {
                offsetX += moveOffset > offsetX ? step : -step;
            }
        }
        if (layerType == 9) {
            tick += hintSpeed;
        }
        for (int i = 0; i < children.size(); i++) {
            ((FloatingText) children.elementAt(i)).animate();
        }
    }

    private void handleKeys() throws Exception {
        FloatingText target = focusTarget();
        if (target == null) {
            target = this;
        }
        if (engine.consumeKey(0x410)) {
            confirm(target);
        } else if (engine.consumeKey(0x800)) {
            back(target);
        } else if (engine.consumeKey(0x1)) {
            move(target, -1, true);
        } else if (engine.consumeKey(0x2)) {
            move(target, 1, true);
        } else if (engine.consumeKey(0x4)) {
            move(target, -1, false);
        } else if (engine.consumeKey(0x8)) {
            move(target, 1, false);
        }
    }

    /**
     * First shown, interactive, focused window among the children, depth first.
     */
    private FloatingText focusTarget() {
        for (int i = 0; i < children.size(); i++) {
            FloatingText child = (FloatingText) children.elementAt(i);
            if (child.isShown() && child.interactive) {
                if (child.focused) {
                    return child;
                }
                FloatingText inner = child.focusTarget();
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private boolean isShown() {
        return visible && displayMode != 3;
    }

    private void confirm(FloatingText target) throws Exception {
        // A long text first shows its next lines.
        if (target.pageText()) {
            return;
        }
        // A root whose focus lies with a hidden child ignores confirm.
        if (target == this && !focused && children.size() > 0) {
            return;
        }
        FloatingText choice = target.selector();
        FloatingText from = choice == null ? target : choice;
        game.popLayerHandle(target, from.selectedIndex, from.selectedLabel(), (byte) 0);
        if (engine.screen == this && (choice == null || displayTime > 0)) {
            close();
        }
    }

    private void back(FloatingText target) throws Exception {
        FloatingText choice = target.selector();
        FloatingText from = choice == null ? target : choice;
        if (target.handlesBack) {
            game.popLayerHandle(target, from.selectedIndex, from.selectedLabel(), (byte) 1);
            return;
        }
        game.popLayerHandle(this, from.selectedIndex, from.selectedLabel(), (byte) 1);
        if (engine.screen == this) {
            close();
        }
    }

    /**
     * Moves the target, or failing that the child of this window that takes such a move, and
     * reports the new cursor as action 2 (forward) or 3 (back).
     */
    private void move(FloatingText target, int dir, boolean vertical) throws Exception {
        FloatingText mover = target.mover(vertical);
        if (mover == null && target != this) {
            mover = mover(vertical);
        }
        if (mover == null || !mover.step(dir)) {
            return;
        }
        game.popLayerHandle(mover, mover.selectedIndex, mover.selectedLabel(),
                (byte) (dir > 0 ? 2 : 3));
    }

    /**
     * This window if it takes the move itself, else its first driven child that does.
     */
    private FloatingText mover(boolean vertical) {
        if (takesMove(vertical)) {
            return this;
        }
        if (rootKind == 2 && !vertical) {
            return currentRow();
        }
        for (int i = 0; i < children.size(); i++) {
            FloatingText child = (FloatingText) children.elementAt(i);
            if (child.isShown() && child.highlighted && (child.interactive || child.focused)
                    && child.takesMove(vertical)) {
                return child;
            }
        }
        return null;
    }

    private boolean takesMove(boolean vertical) {
        switch (layerType) {
            case 11:
                return vertical;
            case 3:
            case 14:
            case 16:
                return !vertical;
            case 15:
                return vertical && rootKind == 2;
            default:
                return vertical && lines != null && lines.length > visibleRows;
        }
    }

    /**
     * Applies a move; true when a cursor moved that the handler should hear about.
     */
    private boolean step(int dir) {
        if (layerType == 16) {
            turnPage(dir);
            return false;
        }
        if (layerType == 15) {
            selectRow(selectedIndex + dir);
            return false;
        }
        if (layerType != 3 && layerType != 11 && layerType != 14) {
            // Text scrolls a line.
            scrollOffset = Math.max(0, Math.min(scrollOffset + dir, lines.length - visibleRows));
            return false;
        }
        if (itemCount < 2) {
            return false;
        }
        int next = selectedIndex + dir;
        if (next < 0 || next >= itemCount) {
            if (!wrap) {
                return false;
            }
            next = (next + itemCount) % itemCount;
        }
        selectedIndex = next;
        if (layerType != 11) {
            return true;
        }
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex >= scrollOffset + visibleRows) {
            scrollOffset = selectedIndex - visibleRows + 1;
        }
        return true;
    }

    /**
     * Shows the next page of description children (type 17).
     */
    private void turnPage(int dir) {
        Vector pages = new Vector();
        for (int i = 0; i < children.size(); i++) {
            FloatingText child = (FloatingText) children.elementAt(i);
            if (child.layerType == 17) {
                pages.addElement(child);
            }
        }
        int count = pageCount > 0 ? Math.min(pageCount, pages.size()) : pages.size();
        if (count < 2) {
            return;
        }
        selectedIndex = ((selectedIndex + dir) % count + count) % count;
        for (int i = 0; i < pages.size(); i++) {
            ((FloatingText) pages.elementAt(i)).displayMode = i == selectedIndex ? 2 : 3;
        }
    }

    /**
     * Option roots: the row children (tab rows) in order, the current one highlighted.
     */
    private void selectRow(int row) {
        Vector rows = rows();
        if (rows.size() == 0) {
            return;
        }
        selectedIndex = (row % rows.size() + rows.size()) % rows.size();
        for (int i = 0; i < rows.size(); i++) {
            ((FloatingText) rows.elementAt(i)).highlighted = i == selectedIndex;
        }
    }

    private Vector rows() {
        Vector rows = new Vector();
        for (int i = 0; i < children.size(); i++) {
            FloatingText child = (FloatingText) children.elementAt(i);
            if (child.layerType == 14 || child.layerType == 3) {
                rows.addElement(child);
            }
        }
        return rows;
    }

    private FloatingText currentRow() {
        Vector rows = rows();
        return selectedIndex < rows.size() ? (FloatingText) rows.elementAt(selectedIndex) : null;
    }

    /**
     * The list or row whose item a confirm chooses: this one, the current option row, or the
     * first driven child list or row; null when there is nothing to choose.
     */
    private FloatingText selector() {
        if (layerType == 3 || layerType == 11 || layerType == 14) {
            return this;
        }
        if (rootKind == 2) {
            return currentRow();
        }
        FloatingText choice = mover(true);
        if (choice == null || choice.layerType != 11) {
            choice = mover(false);
        }
        return choice != null && choice != this && choice.layerType != 16 && choice.items != null ? choice : null;
    }

    private String selectedLabel() {
        return items != null && selectedIndex >= 0 && selectedIndex < itemCount
                ? items[selectedIndex] : null;
    }

    /**
     * Scrolls a text that does not fit to its next lines; false at its end.
     */
    private boolean pageText() {
        if (lines == null || items != null || scrollOffset + visibleRows >= lines.length) {
            return false;
        }
        scrollOffset = Math.min(scrollOffset + visibleRows, lines.length - visibleRows);
        return true;
    }

    /**
     * Returns the engine to the screen this window was opened from.
     */
    private void close() {
        GameScreen under = under();
        if (under != null) {
            engine.setScreen(under);
        }
    }

    /**
     * The screen under this window: the root of backLayer, or the game when none is set.
     */
    private GameScreen under() {
        GameScreen screen = screenOf(backLayer != null ? backLayer : game);
        return screen == this ? null : screen;
    }

    /**
     * A child window stands for the root that holds it.
     */
    private static GameScreen screenOf(GameScreen screen) {
        if (screen instanceof FloatingText) {
            FloatingText window = (FloatingText) screen;
            while (window.isChild()) {
                window = window.parent;
            }
            return window;
        }
        return screen;
    }

    // ==================== painting ====================

    /**
     * The screens underneath first, then this window.
     */
    public void paint(Graphics g) {
        GameScreen under = under();
        if (under != null) {
            under.paint(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        draw(g);
    }

    /**
     * Background layer, own panel and content, then the children.
     */
    private void draw(Graphics g) {
        if (!isShown() || layerType == 32 || layerType == 33) {
            return;
        }
        g.translate(offsetX, 0);
        if (subLayer != null) {
            subLayer.draw(g);
        }
        g.setFont(GameEngine.infoFont);
        if (framed) {
            if (alpha < 255 && fillColor >= 0) {
                fillTranslucent(g);
            }
            drawPanel(g, left, top, width, height, 0, alpha < 255 ? -1 : fillColor, borderColor,
                    0x000000, 3, 1, joinedSides, fillColor < 0 ? 0 : drawnSides);
        }
        switch (layerType) {
            case 3:
            case 14:
                drawRow(g);
                break;
            case 5:
                drawUnit(g);
                break;
            case 9:
                drawHint(g);
                break;
            case 11:
                drawList(g);
                break;
            case 30:
                drawGauge(g);
                break;
            default:
                drawTable(g);
                drawText(g);
        }
        for (int i = 0; i < children.size(); i++) {
            ((FloatingText) children.elementAt(i)).draw(g);
        }
        g.translate(-offsetX, 0);
    }

    private void fillTranslucent(Graphics g) {
        if (alphaRow == null || alphaRow.length != width) {
            alphaRow = new int[width];
        }
        int argb = alpha << 24 | (fillColor & 0xFFFFFF);
        for (int i = 0; i < width; i++) {
            alphaRow[i] = argb;
        }
        for (int j = 0; j < height; j++) {
            g.drawRGB(alphaRow, 0, width, left, top + j, width, 1, true);
        }
    }

    /**
     * Text baseline offset that centres the font in a line.
     */
    private int textOffset() {
        return (lineHeight - GameEngine.infoFont.getHeight()) / 2;
    }

    private void drawList(Graphics g) {
        int x = left + PAD;
        int y = top + PAD;
        int end = Math.min(itemCount, scrollOffset + visibleRows);
        for (int i = scrollOffset; i < end; i++) {
            int rowY = y + (i - scrollOffset) * rowHeight;
            int rowX = x;
            if (i == selectedIndex) {
                if (highlighted) {
                    g.setColor(lighter(fillColor < 0 ? borderColor : fillColor));
                    g.fillRect(left + 2, rowY, width - 4, rowHeight);
                }
                if (cursor != null) {
                    cursor.drawAnchored(g, rowX, rowY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                }
            }
            rowX += cursorWidth();
            if (icons != null && i < icons.length && icons[i] != null) {
                icons[i].drawAnchored(g, rowX, rowY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            rowX += iconWidth();
            g.setColor(itemColors != null && i < itemColors.length ? itemColors[i] : textColor);
            int textY = rowY + (rowHeight - lineHeight) / 2 + textOffset();
            GameEngine.drawString(g, items[i], rowX, textY, Graphics.LEFT | Graphics.TOP);
            if (values != null && i < values.length && values[i] != null) {
                GameEngine.drawString(g, values[i], left + width - PAD, textY, Graphics.RIGHT | Graphics.TOP);
            }
        }
        // Arrows on the right edge when rows are hidden above or below.
        g.setColor(textColor);
        int ax = left + width - PAD - 3;
        if (scrollOffset > 0) {
            g.fillTriangle(ax, top + 1, ax - 3, top + 4, ax + 3, top + 4);
        }
        if (end < itemCount) {
            int by = top + height - 2;
            g.fillTriangle(ax, by, ax - 3, by - 3, ax + 3, by - 3);
        }
    }

    private void drawRow(Graphics g) {
        if (itemCount == 0) {
            return;
        }
        int textY = top + (height - lineHeight) / 2 + textOffset();
        if (horizontal) {
            int cell = (width - 2 * PAD) / itemCount;
            for (int i = 0; i < itemCount; i++) {
                int cx = left + PAD + i * cell;
                if (i == selectedIndex && highlighted) {
                    g.setColor(lighter(fillColor < 0 ? borderColor : fillColor));
                    g.fillRect(cx, top + 2, cell, height - 4);
                    if (cursor != null) {
                        cursor.drawAnchored(g, cx, top + height / 2, Graphics.LEFT | Graphics.VCENTER);
                    }
                }
                g.setColor(i == selectedIndex ? textColor : 0x909090);
                GameEngine.drawString(g, items[i], cx + cell / 2, textY, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        int cx = left + width / 2;
        g.setColor(textColor);
        int shown = selectedIndex < itemCount ? selectedIndex : 0;
        GameEngine.drawString(g, items[shown], cx, textY, Graphics.HCENTER | Graphics.TOP);
        if (itemCount > 1 && highlighted) {
            // Arrows show that left and right change the item.
            int my = top + height / 2;
            int lx = left + PAD;
            int rx = left + width - PAD;
            g.fillTriangle(lx, my, lx + 4, my - 4, lx + 4, my + 4);
            g.fillTriangle(rx, my, rx - 4, my - 4, rx - 4, my + 4);
        }
    }

    /**
     * Tables of types 1 and 17 (icon, label, value), the stat changes of type 31 and the two
     * columns of the attack dialog.
     */
    private void drawTable(Graphics g) {
        if (items == null) {
            return;
        }
        int x = left + PAD;
        int y = top + PAD;
        int off = (rowHeight - lineHeight) / 2 + textOffset();
        int iconW = iconWidth();
        if (layerType == 17) {
            int cell = (width - 2 * PAD) / cellsPerLine();
            for (int i = 0; i < itemCount; i++) {
                int cx = x + i % cellsPerLine() * cell;
                int cy = y + i / cellsPerLine() * rowHeight;
                if (icons != null && icons[i] != null) {
                    icons[i].drawAnchored(g, cx, cy + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                }
                g.setColor(textColor);
                GameEngine.drawString(g, values[i], cx + iconW, cy + off, Graphics.LEFT | Graphics.TOP);
            }
            return;
        }
        for (int i = 0; i < itemCount; i++) {
            int ry = y + i * rowHeight;
            g.setColor(textColor);
            if (layerType == 12) {
                // label, attacker and defender, one column each
                int col = (width - 2 * PAD) / 3;
                GameEngine.drawString(g, items[i], x, ry + off, Graphics.LEFT | Graphics.TOP);
                GameEngine.drawString(g, values[i], x + col * 3 / 2, ry + off, Graphics.HCENTER | Graphics.TOP);
                GameEngine.drawString(g, newValues[i], x + col * 5 / 2, ry + off, Graphics.HCENTER | Graphics.TOP);
            } else if (layerType == 31) {
                // old value, icon, change and new value
                int col = (width - 2 * PAD) / 4;
                GameEngine.drawText(g, values[i], x + col, ry + rowHeight / 2, 0, Graphics.RIGHT | Graphics.VCENTER);
                if (icons[i] != null) {
                    icons[i].drawAnchored(g, x + col + col / 2, ry + rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setColor(growth ? 0xFFFF00 : textColor);
                GameEngine.drawString(g, "+" + items[i], x + col * 2 + PAD, ry + off, Graphics.LEFT | Graphics.TOP);
                GameEngine.drawText(g, newValues[i], x + col * 4, ry + rowHeight / 2, 0, Graphics.RIGHT | Graphics.VCENTER);
            } else {
                if (icons != null && icons[i] != null) {
                    icons[i].drawAnchored(g, x, ry + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                }
                GameEngine.drawString(g, items[i], x + iconW, ry + off, Graphics.LEFT | Graphics.TOP);
                if (values != null && values[i] != null) {
                    GameEngine.drawString(g, values[i], left + width - PAD, ry + off, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Text lines from scrollOffset, below any table rows and beside any image.
     */
    private void drawText(Graphics g) {
        int x = left + PAD;
        int y = top + PAD;
        if (image != null) {
            // A portrait stands on the bottom edge; other icons are centred.
            if (layerType == 7) {
                image.drawAnchored(g, x, top + height - 1, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                image.drawAnchored(g, x, top + height / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            x += image.width + PAD;
        }
        if (lines == null) {
            return;
        }
        if (items != null) {
            y += (layerType == 17 ? (itemCount + cellsPerLine() - 1) / cellsPerLine() : itemCount) * rowHeight;
        }
        g.setColor(textColor);
        int end = Math.min(lines.length, scrollOffset + visibleRows);
        for (int i = scrollOffset; i < end; i++) {
            int ly = y + (i - scrollOffset) * lineHeight + textOffset();
            if (alignCenter) {
                GameEngine.drawString(g, lines[i], (x + left + width - PAD) / 2, ly, Graphics.HCENTER | Graphics.TOP);
            } else {
                GameEngine.drawString(g, lines[i], x, ly, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private void drawUnit(Graphics g) {
        if (unit == null) {
            return;
        }
        int x = left + PAD;
        int y = top + PAD;
        if (image != null) {
            image.draw(g, x, y);
            x += image.width + PAD;
        }
        int off = textOffset();
        g.setColor(textColor);
        GameEngine.drawString(g, unit.unitName, x, y + off, Graphics.LEFT | Graphics.TOP);
        GameEngine.drawString(g, "Lv " + (unit.levelId + 1), left + width - PAD, y + off, Graphics.RIGHT | Graphics.TOP);
        y += lineHeight;
        int barWidth = left + width - PAD - x;
        GameEngine.drawString(g, unit.currentHp + "/" + unit.statHp, x, y + off, Graphics.LEFT | Graphics.TOP);
        NetworkClient.drawBar(g, unit, unit.currentHp, x + barWidth / 2, y + lineHeight / 2 - 3, barWidth / 2);
        y += lineHeight;
        if (goodsIcons != null) {
            for (int i = 0; i < goodsIcons.length; i++) {
                if (goodsIcons[i] != null) {
                    goodsIcons[i].draw(g, x, y);
                    x += goodsIcons[i].width + 2;
                }
            }
        }
    }

    /**
     * The hint runs from the right edge to the left and starts again after gap pixels.
     */
    private void drawHint(Graphics g) {
        if (text == null) {
            return;
        }
        int span = GameEngine.infoFont.stringWidth(text) + hintGap + width;
        int x = left + width - tick % span;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(left, top, width, height);
        g.setColor(textColor);
        GameEngine.drawString(g, text, x, top + textOffset(), Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawGauge(Graphics g) {
        int x = left + PAD;
        int y = top + PAD;
        int w = width - 2 * PAD;
        g.setColor(textColor);
        GameEngine.drawString(g, "EXP", x, y + textOffset(), Graphics.LEFT | Graphics.TOP);
        GameEngine.drawText(g, String.valueOf(value), x + w, y + lineHeight / 2, 0, Graphics.RIGHT | Graphics.VCENTER);
        y += lineHeight + 2;
        g.setColor(0x000000);
        fillBox(g, x, y, w, 8);
        // The part held before the gain, then the gained part in a lighter colour.
        int held = Math.min(startValue, value);
        g.setColor(0xFFBE33);
        fillBox(g, x + 1, y + 1, (w - 2) * held / 100, 6);
        g.setColor(0xFFF0A0);
        fillBox(g, x + 1 + (w - 2) * held / 100, y + 1, (w - 2) * (value - held) / 100, 6);
    }

    /**
     * Adds a fixed amount of light to each colour channel.
     */
    private static int lighter(int color) {
        int r = Math.min(255, (color >> 16 & 0xFF) + 0x30);
        int gr = Math.min(255, (color >> 8 & 0xFF) + 0x30);
        int b = Math.min(255, (color & 0xFF) + 0x30);
        return r << 16 | gr << 8 | b;
    }

    // ==================== shared painters ====================

    /**
     * Fills a panel and frames it. Sides are bits 1 top, 2 bottom, 4 left, 8 right: open sides
     * run off the screen and get no frame, joined sides meet a neighbour and keep square corners,
     * drawn sides get the frame. The frame is one line in outer, then lineWidth lines in border;
     * a corner between two framed, free sides is rounded with radius corner. A negative fill
     * leaves the inside as it is.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int open, int fill,
            int border, int outer, int corner, int lineWidth, int joined, int drawn) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int edges = drawn & ~open;
        // Rounded corners: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right.
        int round = 0;
        if ((edges & 5) == 5 && (joined & 5) == 0) {
            round |= 1;
        }
        if ((edges & 9) == 9 && (joined & 9) == 0) {
            round |= 2;
        }
        if ((edges & 6) == 6 && (joined & 6) == 0) {
            round |= 4;
        }
        if ((edges & 10) == 10 && (joined & 10) == 0) {
            round |= 8;
        }
        int r = Math.min(corner, Math.min(w, h) / 2);
        if (fill >= 0) {
            g.setColor(fill);
            if (round == 0 || r == 0) {
                g.fillRect(x, y, w, h);
            } else {
                g.fillRoundRect(x, y, w, h, r * 2, r * 2);
                if ((round & 1) == 0) {
                    g.fillRect(x, y, r, r);
                }
                if ((round & 2) == 0) {
                    g.fillRect(x + w - r, y, r, r);
                }
                if ((round & 4) == 0) {
                    g.fillRect(x, y + h - r, r, r);
                }
                if ((round & 8) == 0) {
                    g.fillRect(x + w - r, y + h - r, r, r);
                }
            }
        }
        for (int i = 0; i <= lineWidth; i++) {
            g.setColor(i == 0 ? outer : border);
            int x0 = x + ((edges & 4) != 0 ? i : 0);
            int y0 = y + ((edges & 1) != 0 ? i : 0);
            int x1 = x + w - 1 - ((edges & 8) != 0 ? i : 0);
            int y1 = y + h - 1 - ((edges & 2) != 0 ? i : 0);
            int ri = Math.max(r - i, 0);
            int d = ri * 2;
            if ((edges & 1) != 0) {
                g.drawLine(x0 + ((round & 1) != 0 ? ri : 0), y0, x1 - ((round & 2) != 0 ? ri : 0), y0);
            }
            if ((edges & 2) != 0) {
                g.drawLine(x0 + ((round & 4) != 0 ? ri : 0), y1, x1 - ((round & 8) != 0 ? ri : 0), y1);
            }
            if ((edges & 4) != 0) {
                g.drawLine(x0, y0 + ((round & 1) != 0 ? ri : 0), x0, y1 - ((round & 4) != 0 ? ri : 0));
            }
            if ((edges & 8) != 0) {
                g.drawLine(x1, y0 + ((round & 2) != 0 ? ri : 0), x1, y1 - ((round & 8) != 0 ? ri : 0));
            }
            if (ri > 0) {
                if ((round & 1) != 0) {
                    g.drawArc(x0, y0, d, d, 90, 90);
                }
                if ((round & 2) != 0) {
                    g.drawArc(x1 - d, y0, d, d, 0, 90);
                }
                if ((round & 4) != 0) {
                    g.drawArc(x0, y1 - d, d, d, 180, 90);
                }
                if ((round & 8) != 0) {
                    g.drawArc(x1 - d, y1 - d, d, d, 270, 90);
                }
            }
        }
    }

    /**
     * Loading bar in the current colour, with a white line at its leading edge.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h) {
        fillBox(g, x, y, w, h);
        if (w > 0) {
            g.setColor(0xFFFFFF);
            g.drawLine(x + w, y, x + w, y + h - 1);
        }
    }

    /**
     * fillRect in the current colour; empty sizes draw nothing.
     */
    public static void fillBox(Graphics g, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.fillRect(x, y, w, h);
        }
    }
}
