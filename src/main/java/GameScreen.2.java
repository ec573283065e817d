/*
 * Keeps the units on the map in one shared list and answers queries over it: by tile, by unit id,
 * by kind, action state and team, and by distance or line from a unit. It also builds the layered
 * panels that show a unit's stats and goods, a goods description split into pages, and the bag
 * list. scanPlayerBagList turns a goods vector into the shared fieldTexts, fieldSprites and
 * fieldLabels arrays, and every bag list is built by running that scan and then handing the arrays
 * to Layer.setList. Finished panels are given an owner and focus and then added to Screen.engine.
 * The shop price text is refreshed from the selection in shopGoodsList.
 */
import java.util.Vector;

public final class GameScreen extends Screen {
  public Layer bgLayer;
  public Layer attackTarget2;
  public Layer infoPanel;
  public Layer clearTargets;
  public Layer[] panels;
  public SpriteSheet goodsImages;
  public SpriteSheet board;
  public Sprite animEffect;
  public SpriteSheet fireAnim;
  /**
   * Subject of the goods description and the bag list; showBagMessage reads its offsetX, so it
   * must be set before that call.
   */
  public Unit currentUnit;
  public boolean bossActive;
  public byte bossStep;
  public byte menuState;
  /**
   * Every unit query scans this list from the start, so when two units match, the one added
   * earlier wins.
   */
  public Vector unitList = new Vector();
  public int viewWidth;
  public int viewHeight;
  public int centerX;
  public int offsetX;
  public byte mode;
  /**
   * Maps a team index to its side, so teams 0 and 1 count as one side and team 2 as another; a
   * team outside 0..2 throws when indexed here.
   */
  public byte[] colorGroup = new byte[] { 0, 0, 1 };
  public byte selectedIndex2;
  public int mapRows;
  public int mapCols;
  /**
   * Indexed [col][row]; when set, getModel2 reads it instead of scanning unitList.
   */
  public Unit[][] unitGrid2;
  /**
   * Indexed by stat id 0..14; board.frames is indexed by the same id for the matching icon.
   */
  public String[] statLabels = new String[] {
					Screen.getString(75), Screen.getString(61), Screen.getString(66), Screen.getString(67),
					Screen.getString(62), Screen.getString(63), Screen.getString(64), Screen.getString(65),
					Screen.getString(68), Screen.getString(69), Screen.getString(70), Screen.getString(71),
					Screen.getString(72), Screen.getString(99), Screen.getString(80) };
  public String[] titleLabels = new String[] { Screen.formatText(60, Screen.getString(68)),
      Screen.formatText(60, Screen.getString(73)), Screen.getString(100) };
  public String[] tabLabels = new String[] { Screen.getString(52), Screen.getString(127), Screen.getString(1),
      Screen.getString(2), Screen.getString(22) };
  /**
   * Stat ids 1..7 shown in the second stats panel; each picks a base value case in
   * createGoodsLayer.
   */
  public byte[] stageOrder = new byte[] { 1, 5, 6, 4, 2, 7, 3 };
  /**
   * Stat ids that depend on an item, used for the first panel and for goods descriptions tied to
   * currentUnit.
   */
  public byte[] goodsColumnOrder = new byte[] { 8, 9, 10, 11, 12 };
  /**
   * Same as goodsColumnOrder except that it shows id 14 (amount) instead of 11.
   */
  public byte[] playerColumnOrder = new byte[] { 8, 10, 9, 12, 14 };
  public static byte MARGIN = 37;
  /**
   * Output of scanPlayerBagList, replaced on each scan, so a caller must pass these arrays to
   * setList before the next scan runs.
   */
  public String[] fieldTexts;
  public String[] fieldLabels;
  public Sprite[] fieldSprites;
  public Layer bagCategory;
  public Layer bagHeaderWindow;
  public Layer bagGoodsList;
  public byte shopType;
  public Layer optionLayer;
  public Layer shopGoodsList;
  public Layer[] messageLayers;
  public Layer goodsPanel;
  public Layer bagMessageLayer;

  /**
   * With a grid, only the bounds are checked and the grid cell is returned as is, so out-of-range
   * tiles give null. Without a grid, the first listed unit on the tile is returned and units with
   * status 1 are skipped. Any exception is reported and ends in null.
   */
  public final Unit getModel2(int col, int row) {
    Unit found = null;
    try {
      int count;
      if (this.unitGrid2 != null) {
        if ((col >= 0) && (col < this.mapCols) && (row >= 0)
            && (row < this.mapRows))
          found = this.unitGrid2[col][row];
      } else {
        count = this.unitList.size();
        for (int index = 0; index < count; index++) {
          Unit unit = (Unit) this.unitList.elementAt(index);
          int x;
          int y;
          // A unit in action state 1 counts at its destination: one moving from (3,4) to (4,4) is
          // found at (4,4), not at (3,4).
          if (unit.actionState == 1) {
            x = unit.targetX;
            y = unit.targetY;
          } else {
            x = unit.tileX;
            y = unit.tileY;
          }
          if ((col == x) && (row == y) && (!unit.hasStatus((byte) 1))) {
            return unit;
          }
        }
      }
    } catch (Exception
        exception) {
      Utils.showError(new StringBuffer().append("getModel() error:")
          .append(exception).toString());
    }
    return found;
  }

  /**
   * Matches on unitId, not on kind, and returns units with status 1 too; gives null when none
   * match.
   */
  public final Unit findModelByKind(byte unitId) {
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Unit unit = (Unit) this.unitList.elementAt(index);
      if (unit.unitId == unitId)
        return unit;
    }
    return null;
  }

  /**
   * Each argument equal to -1 matches anything; units with status 1 are never counted.
   */
  private int countModels(int kind, int actionState, byte team) {
    int result = 0;
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Unit unit = (Unit) this.unitList.elementAt(index);
      if ((!unit.hasStatus((byte) 1))
          && ((kind == -1) || (unit.kind == kind))
          && ((actionState == -1) || (actionState == unit.actionState))
          && ((team == -1) || (unit.team == team)))
        result++;
    }
    return result;
  }

  /**
   * Returns a new array, empty when nothing matches. Mode 20 also includes units with status 1,
   * and units with a negative unitId are always left out.
   */
  public final Unit[] getModels(int kind, int actionState, byte team) {
    Vector found = new Vector();
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Unit unit = (Unit) this.unitList.elementAt(index);
      if (((this.mode == 20) || (!unit.hasStatus((byte) 1)))
          && ((kind == -1) || (unit.kind == kind))
          && ((actionState == -1) || (actionState == unit.actionState))
          && ((team == -1) || (unit.team == team))
          && (unit.unitId >= 0))
        found.addElement(unit);
    }
    Unit[] units = new Unit[found.size()];
    found.copyInto(units);
    return units;
  }

  /**
   * Compares teams by side through colorGroup, so asking for team 0 also returns team 1 units;
   * passing -1 skips the team check before colorGroup is indexed.
   */
  private Unit[] getModelsByType(int kind, int actionState, byte team) {
    Vector found = new Vector();
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Unit unit = (Unit) this.unitList.elementAt(index);
      if ((!unit.hasStatus((byte) 1))
          && ((kind == -1) || (unit.kind == kind))
          && ((actionState == -1) || (actionState == unit.actionState))
          && ((team == -1) || (this.colorGroup[unit.team] == this.colorGroup[team])))
        found.addElement(unit);
    }
    Unit[] units = new Unit[found.size()];
    found.copyInto(units);
    return units;
  }

  // relation 0: other color group, 2: same color group, 3: same team;
  // shape 1-7 limit the search to rows, columns or a square, any other shape uses the walking distance
  private Unit[] getModelsInRange(Unit origin, int minRange, int maxRange,
      byte relation, byte shape) {
    Vector found = new Vector();
    int count = this.unitList.size();
    for (int index = 0; index < count; index++) {
      Unit unit = (Unit) this.unitList.elementAt(index);
      if (!unit.hasStatus((byte) 1))
        if (((relation != 0) || (this.colorGroup[unit.team] != this.colorGroup[origin.team]))
            && ((relation != 2) || (this.colorGroup[unit.team] == this.colorGroup[origin.team]))
            && ((relation != 3) || (unit.team == origin.team)))
          if (shape == 7) {
            if ((Math.abs(unit.tileX - origin.tileX) <= maxRange)
                && (Math.abs(unit.tileY - origin.tileY) <= maxRange))
              found.addElement(unit);
          } else if (shape == 1) {
            if ((Math.abs(unit.tileX - origin.tileX) <= maxRange)
                && (unit.tileY == origin.tileY))
              found.addElement(unit);
          } else if (shape == 2) {
            if ((Math.abs(unit.tileY - origin.tileY) <= maxRange)
                && (unit.tileX == origin.tileX))
              found.addElement(unit);
          } else if (shape == 3) {
            if ((Math.abs(unit.tileY - origin.tileY) <= maxRange)
                && (unit.tileX == origin.tileX) && (unit.tileY <= origin.tileY))
              found.addElement(unit);
          } else if (shape == 4) {
            if ((Math.abs(unit.tileY - origin.tileY) <= maxRange)
                && (unit.tileX == origin.tileX) && (unit.tileY >= origin.tileY))
              found.addElement(unit);
          } else if (shape == 5) {
            if ((Math.abs(unit.tileX - origin.tileX) <= maxRange)
                && (unit.tileY == origin.tileY) && (unit.tileX <= origin.tileX))
              found.addElement(unit);
          } else if (shape == 6) {
            if ((Math.abs(unit.tileX - origin.tileX) <= maxRange)
                && (unit.tileY == origin.tileY) && (unit.tileX >= origin.tileX))
              found.addElement(unit);
          } else {
            // Sum of the row and column gaps: a unit at (6,7) from origin (5,5) is at distance 3,
            // so it is kept for minRange 1 and maxRange 3.
            int distance = Math.abs(unit.tileX - origin.tileX)
                + Math.abs(unit.tileY - origin.tileY);
            if ((distance >= minRange) && (distance <= maxRange))
              found.addElement(unit);
          }
      }
    Unit[] units = new Unit[found.size()];
    found.copyInto(units);
    return units;
  }

  /**
   * Collects tab ids into tabIds, then maps them to labels. When hideTabs is false this gives
   * tabLabels 0, 2, 3 and 4; when it is true the result is empty. Index 1 is never picked.
   */
  private String[] buildTabNames(boolean hideTabs) {
    int count = 0;
    byte[] tabIds = new byte[this.tabLabels.length];
    if (!hideTabs)
      tabIds[count++] = 0;
    if (!hideTabs) {
      tabIds[(count++)] = 2;
      tabIds[(count++)] = 3;
      tabIds[(count++)] = 4;
    }
    String[] names = new String[count];
    for (int index = 0; index < names.length; index++)
      names[index] = this.tabLabels[tabIds[index]];
    return names;
  }

  /**
   * For each stat id, adds its label, its board icon and a value string, then lays the three lists
   * out as rows. Ids 1..7 add the unit's amend for that stat to its base value. Ids 8..12 are
   * computed from the equipped item and stay "--" when no item is equipped. Ids 13 and 14 always
   * show "--".
   */
  private Layer createGoodsLayer(byte[] statIds, Unit unit, int x,
      int y, int width, int height, int anchor) {
    Layer layer = new Layer((byte) 1, 2, 15);
    int count = statIds.length;
    Vector labels = new Vector(count);
    Vector icons = new Vector(count);
    Vector values = new Vector(count);
    for (int index = 0; index < count; index++) {
      int statId = statIds[index];
      labels.addElement(this.statLabels[statId]);
      icons.addElement(this.board.frames[statId]);
      String value = "--";
      switch (statId) {
        case 1:
          value = String.valueOf(unit.attackValue
              + Unit.getAmend(unit, (byte) 0, 2, false));
          break;
        case 2:
          value = String.valueOf(unit.accuracyValue
              + Unit.getAmend(unit, (byte) 3, 2, false));
          break;
        case 3:
          value = String.valueOf(unit.regenValue
              + Unit.getAmend(unit, (byte) 7, 2, false));
          break;
        case 4:
          value = String.valueOf(unit.evasionValue
              + Unit.getAmend(unit, (byte) 4, 2, false));
          break;
        case 5:
          value = String.valueOf(unit.defenseValue
              + Unit.getAmend(unit, (byte) 1, 2, false));
          break;
        case 6:
          value = String.valueOf(unit.speedValue
              + Unit.getAmend(unit, (byte) 2, 2, false));
          break;
        case 7:
          value = String.valueOf(unit.critValue
              + Unit.getAmend(unit, (byte) 5, 2, false));
          break;
        case 8:
          if (unit.equippedItem > 0)
            value = String.valueOf(Unit.calcAttack(unit, unit.equippedItem,
                null, false));
          break;
        case 9:
          if (unit.equippedItem > 0)
            value = String.valueOf(Unit.calcEvade(unit, unit.equippedItem,
                null));
          break;
        case 10:
          if (unit.equippedItem > 0)
            value = String.valueOf(Unit.calcHit(unit, unit.equippedItem, null));
          break;
        case 11:
          if (unit.equippedItem > 0)
            value = String.valueOf(Unit.calcCritRate(unit, unit.equippedItem));
          break;
        case 12:
          // The range is written as low.high, e.g. 1 and 3 give "1.3", while 2 and 2 give "2".
          if (unit.equippedItem > 0) {
            int low = unit.getItemProperty((byte) 3);
            int high;
            // 100 means the item has no such range
            if ((high = unit.getItemProperty((byte) 4)) != 100)
              if (low == high)
                value = String.valueOf(low);
              else
                value = new StringBuffer().append(low).append(".").append(high)
                    .toString();
          }
          break;
        case 14:
        case 13:
      }
      values.addElement(value);
    }
    String[] labelArray = new String[labels.size()];
    Sprite[] iconArray = new Sprite[icons.size()];
    String[] valueArray = new String[values.size()];
    labels.copyInto(labelArray);
    icons.copyInto(iconArray);
    values.copyInto(valueArray);
    layer.setRows(labelArray, iconArray, valueArray, true, width,
        height);
    layer.setPosition(x, y, anchor);
    return layer;
  }

  /**
   * A null unit is reported and gives null. fillGoodsLayer must run first, because setList reads
   * the field arrays that it fills. goodsList is kept so that a row index maps back to its goods
   * entry.
   */
  private Layer createPlayerBagLayer2(Unit unit, Vector goods, int x,
      int y, int width, int height, boolean flag,
      Sprite cursor, byte style1, byte style2, int anchor) {
    if (unit == null) {
      Utils.showError("createPlayerBagLayer() error: player==null");
      return null;
    }
    Layer layer = new Layer((byte) 11, style1, style2);
    fillGoodsLayer(unit, goods, true, layer);
    layer.setList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true,
        x, y, width, height, anchor, 0, cursor,
        flag);
    layer.goodsList = goods;
    return layer;
  }

  /**
   * Each goods entry is a byte array holding the goods id at [0] and the amount at [1]. The scan
   * always runs, but row colors are set only when markUsable is true and the unit is not null.
   */
  private void fillGoodsLayer(Unit unit, Vector goods,
      boolean markUsable, Layer layer) {
    scanPlayerBagList(goods);
    layer.goodsList = goods;
    if (!markUsable)
      return;
    if (unit == null) {
      Utils.showError("getGoodsLis() error: _player==null");
      return;
    }
    if ((goods.size() > 0) && (markUsable)) {
      layer.itemColors = new int[goods.size()];
      for (int i = 0; i < goods.size(); i++) {
        byte[] entry = (byte[]) goods.elementAt(i);
        byte goodsId = entry[0];
        byte attackClass = Unit.getAttackClass(goodsId);
        layer.itemColors[i] = layer.textColor;
        // goods the unit cannot use are shown gray
        if ((unit.team == 2) && (unit.selectedGoods == goodsId)) {
          layer.itemColors[i] = 56576;
        } else if (goodsId < 70) {
          // The checks run in order. Attack class 32 needs bit 0x20 of skillMask, any other class
          // needs that skill, and id 16 needs jobClass 18 or 19. Only goods passing all of these
          // reach the terrain and turn checks, each of which can gray the row on its own.
          if (attackClass == 32) {
            if ((unit.skillMask & 0x20) == 0)
              layer.itemColors[i] = 10526880;
          } else if (!unit.hasSkill((int) attackClass)) {
            layer.itemColors[i] = 10526880;
          } else if (goodsId == 16) {
            if ((unit.jobClass != 18) && (unit.jobClass != 19))
              layer.itemColors[i] = 10526880;
          } else {
            if ((Unit.isBlockedTerrain(goodsId))
                && (!Unit.isEvenTurnAllowed(goodsId)))
              layer.itemColors[i] = 10526880;
            if ((Unit.isShieldItem(goodsId)) && (!Unit.isThirdTurn()))
              layer.itemColors[i] = 10526880;
            if ((goodsId == 61) && (!Unit.isThirdTurn()))
              layer.itemColors[i] = 10526880;
          }
        }
      }
    }
  }

  /**
   * The description comes from strings 166 or 168 for ids 101 and 102, and from string goodsId+408
   * otherwise, wrapped to screenWidth-20. With forCurrentUnit set and no currentUnit, the error is
   * only reported and the build goes on.
   */
  private Layer[] createGoodsMessageLayer(byte goodsId, int lineWidth,
      boolean forCurrentUnit, int layerStyle) {
    String[] descLines;
    if (goodsId == 101)
      descLines = Screen.wrapText(Screen.getString(166), this.screenWidth - 4 - 16,
          Utils.infoFont);
    else if (goodsId == 102)
      descLines = Screen.wrapText(Screen.getString(168), this.screenWidth - 4 - 16,
          Utils.infoFont);
    else
      descLines = Screen.wrapText(Screen.getString(goodsId + 408), this.screenWidth - 4
          - 16, Utils.infoFont);
    int columnCount = this.playerColumnOrder.length;
    if (forCurrentUnit) {
      if (this.currentUnit == null)
        Utils.showError("createGoodMessageLayer error: playerControl==null!!!!");
      columnCount = this.goodsColumnOrder.length;
    }
    Vector labels = new Vector(columnCount);
    Vector icons = new Vector(columnCount);
    Vector values = new Vector(columnCount);
    for (int k = 0; k < columnCount; k++) {
      byte column = this.playerColumnOrder[k];
      if (forCurrentUnit)
        column = this.goodsColumnOrder[k];
      // Goods from id 63 up, other than 101 and 102, show only column 14. Example: id 70 with
      // playerColumnOrder shows only the amount, and with goodsColumnOrder it shows no rows at
      // all, which counts as a short table.
      if ((goodsId == 101)
          || (goodsId == 102)
          || ((goodsId < 63) || (column == 14))) {
        labels.addElement(this.statLabels[column]);
        icons.addElement(this.board.frames[column]);
        String value = "-";
        switch (column) {
          case 8:
            // Tied to currentUnit, the value is computed for that unit; otherwise the goods' own
            // property is shown.
            if (forCurrentUnit)
              value = String.valueOf(Unit.calcAttack(this.currentUnit, goodsId,
                  null, false));
            else
              value = String.valueOf(Unit.getGoodsProperty2((byte) 0, goodsId));
            break;
          case 9:
            if (forCurrentUnit)
              value = String
                  .valueOf(Unit.calcEvade(this.currentUnit, goodsId, null));
            else
              value = String.valueOf(Unit.getGoodsProperty2((byte) 2, goodsId));
            break;
          case 10:
            if (forCurrentUnit)
              value = String
                  .valueOf(Unit.calcHit(this.currentUnit, goodsId, null));
            else
              value = String.valueOf(Unit.getGoodsProperty2((byte) 1, goodsId));
            break;
          case 11:
            // Without currentUnit there is no goods property to show here, so the value stays "-".
            if (forCurrentUnit)
              value = String.valueOf(Unit.calcCritRate(this.currentUnit,
                  goodsId));
            break;
          case 12: {
            int low = Unit.getGoodsProperty2((byte) 3, goodsId);
            int high;
            if ((high = Unit.getGoodsProperty2((byte) 4, goodsId)) != 100)
              if (low == high)
                value = String.valueOf(low);
              else
                value = new StringBuffer().append(low).append(".")
                    .append(high).toString();
            break;
          }
          case 14: {
            int amount;
            // Zero or a negative amount leaves "-".
            if ((amount = Unit.getGoodsProperty2((byte) 6, goodsId)) > 0)
              value = String.valueOf(amount);
            break;
          }
          case 13:
        }
        values.addElement(value);
      }
    }
    String[] labelArray = new String[labels.size()];
    Sprite[] iconArray = new Sprite[icons.size()];
    String[] valueArray = new String[values.size()];
    labels.copyInto(labelArray);
    icons.copyInto(iconArray);
    values.copyInto(valueArray);
    // a short stats table leaves room for one description line on the first page,
    // the other lines go two to a page
    int shortTable = 0;
    if (labelArray.length < 3)
      shortTable = 1;
    int lineCount;
    int pagedLines = lineCount = descLines.length;
    if (shortTable != 0)
      pagedLines--;
    // Example with 5 lines: as a short table, pagedLines is 4 and pageCount is 3, so page 0 gets 1
    // line and pages 1 and 2 get 2 each. Otherwise pagedLines is 5, which is odd, so pageCount is
    // 4: page 0 gets no lines, and the later pages get 2, 2 and 1.
    int pageCount = 1 + pagedLines / 2;
    if (pagedLines % 2 != 0)
      pageCount++;
    // An empty first line leaves one page holding only the stats table, since page 0 then takes
    // lineCount - pagedLines = 0 lines.
    if (descLines[0].equals("")) {
      pageCount = 1;
      pagedLines = lineCount;
    }
    Layer[] layers = new Layer[pageCount];
    int copied = 0;
    for (int page = 0; page < pageCount; page++) {
      layers[page] = new Layer((byte) 17, layerStyle, 15);
      // Page 0 takes 0 or 1 lines and later pages take 2 each; the last page is cut to what is
      // left.
      int take = page == 0 ? lineCount - pagedLines : 2;
      String[] pageLines = null;
      if (take != 0) {
        // Clamps the last page when an odd count leaves only one line.
        if (copied + take > descLines.length)
          take = descLines.length - copied;
        pageLines = new String[take];
        System.arraycopy(descLines, copied, pageLines, 0, take);
        copied += take;
      }
      // Only the first page carries the stats rows and the unit; later pages are text only and use
      // display mode 3.
      if (page == 0) {
        layers[page].setRowsWithText(labelArray, iconArray, valueArray, true,
            pageLines, lineWidth);
        if (forCurrentUnit)
          layers[page].unit = this.currentUnit;
      } else {
        layers[page].setTextLines(pageLines, lineWidth);
      }
      if (page != 0)
        layers[page].displayMode = 3;
      layers[page].framed = true;
      layers[page].borderColor = 146243;
      layers[page].fillColor = 1991791;
    }
    return layers;
  }

  /**
   * An empty goods vector returns at once and leaves menuState unchanged. Otherwise the panel is
   * built for the first entry, and the bag list is nested in goodsPanel starting at y 14 and
   * filling the rest of viewHeight. currentUnit must not be null.
   */
  private void showBagMessage(Vector goods, byte state,
      boolean flag, Screen owner) {
    int x;
    int anchor;
    byte style;
    if (goods.size() <= 0)
      return;
    this.menuState = state;
    createGoodsPanel((byte[]) goods.elementAt(0), MARGIN, flag);
    x = 0;
    anchor = 20;
    style = 11;
    // open the list on the side of the screen away from the unit
    if (this.currentUnit.offsetX + this.offsetX > this.halfWidth) {
      x = this.screenWidth;
      anchor = 24;
      style = 7;
    }
    this.bagMessageLayer = createPlayerBagLayer2(this.currentUnit,
        goods, x, 14, -1, this.viewHeight - 14, false, this.animEffect,
        (byte) 12, style, anchor);
    // Keeps focus on goodsPanel, which receives it below.
    this.bagMessageLayer.focusable = false;
    this.goodsPanel.addChild(this.bagMessageLayer, this.bagMessageLayer.left,
        this.bagMessageLayer.top, 0);
    this.bagMessageLayer.fillColor = 6061751;
    this.bagMessageLayer.borderColor = 3890583;
    this.goodsPanel.setOwner(owner);
    this.goodsPanel.setFocus((byte) 0, true);
    Screen.engine.addLayer(this.goodsPanel);
  }

  /**
   * Stacks the info panel, the tab strip and three panels into attackTarget2. top grows by each
   * child's height, so every panel starts below the tab strip and gets the rest of screenHeight.
   * titleLabels has three entries, one per panel.
   */
  private void createPlayerMessageLayer2(Unit unit, Screen owner) {
    if (unit == null) {
      Utils.showError("createPlayerMessageLayer(model) error: _mesPlayer = null!!!!");
      return;
    }
    int top = 0;
    this.attackTarget2 = new Layer((byte) 15, 15, 15);
    this.attackTarget2.maxHeight = this.screenHeight;
    this.attackTarget2.fillColor = 3103382;
    this.infoPanel = new Layer((byte) 5, 13, 15);
    this.infoPanel.unit = unit;
    this.infoPanel.bindUnit(unit);
    // A team 1 unit that is not a ranged job and not unitId 83 shows icons from the main player's
    // goods images, but only when a main player exists.
    if ((unit.team == 1) && (Unit.mainPlayer != null)
        && (!Unit.isRangedJob(unit.kind)) && (unit.unitId != 83))
      this.infoPanel.goodsIcons = createGoodsIcons(Unit.mainPlayer.goodsImages, unit,
          false);
    else {
      this.infoPanel.goodsIcons = createGoodsIcons(unit.goodsImages, unit, false);
    }
    this.infoPanel.fillColor = 4284563;
    this.infoPanel.borderColor = 141919;
    this.attackTarget2.addChild(this.infoPanel, this.centerX, top, 17);
    top += this.infoPanel.height;
    this.clearTargets = new Layer((byte) 14, 15, 15);
    this.clearTargets.setTabs(this.titleLabels, this.viewWidth, -1);
    this.clearTargets.textColor = 15718144;
    this.clearTargets.fillColor = 2181250;
    this.clearTargets.borderColor = 140117;
    this.attackTarget2.addChild(this.clearTargets, this.centerX, top, 17);
    top += this.clearTargets.height;
    this.panels = new Layer[3];
    for (int j = 0; j < this.panels.length; j++) {
      // Panel 0 shows item-based stats, panel 1 the stageOrder stats, and panel 2 the unit's
      // inventory.
      if (j == 0)
        this.panels[j] = createGoodsLayer(this.goodsColumnOrder, unit, 0,
            top, this.viewWidth, this.screenHeight - top, 0);
      else if (j == 1)
        this.panels[j] = createGoodsLayer(this.stageOrder, unit, 0, top,
            this.viewWidth, this.screenHeight - top, 0);
      else if (j == 2)
        this.panels[j] = createPlayerBagLayer2(unit, unit.inventory, 0,
            top, this.viewWidth, this.screenHeight - top, true, null, (byte) 2,
            (byte) 15, 20);
      // Every panel except the first uses display mode 3.
      if (j != 0)
        this.panels[j].displayMode = 3;
      Layer panel = this.panels[j];
      this.panels[j].borderColor = 2182279;
      panel.fillColor = 2182279;
      this.attackTarget2.addChild(this.panels[j], 0, top, 20);
    }
    // The bag panel gets inner focus before the modal container is handed to the engine.
    this.panels[2].setFocus((byte) 0, true);
    this.attackTarget2.setOwner(owner);
    this.attackTarget2.setFocus((byte) 0, false);
    this.attackTarget2.modal = true;
    Screen.engine.addLayer(this.attackTarget2);
  }

  /**
   * A null vector is reported and leaves the field arrays as they were from the previous scan.
   * Names use strings 165 and 167 for ids 101 and 102, and 308 plus the id otherwise. Ids 33 and
   * 34 get no icon whatever their skill icon index, and an amount of 0 shows "-".
   */
  private void scanPlayerBagList(Vector goods) {
    if (goods == null) {
      Utils.showError("scanPalyerBaglist() error: _goodsList==null");
      return;
    }
    int count = goods.size();
    Vector names = new Vector(count);
    Vector icons = new Vector(count);
    Vector amounts = new Vector(count);
    new Vector(count);
    new Vector();
    for (int j = 0; j < count; j++) {
      byte[] entry = (byte[]) goods.elementAt(j);
      if (entry[0] == 101)
        names.addElement(Screen.getString(165));
      else if (entry[0] == 102)
        names.addElement(Screen.getString(167));
      else
        names.addElement(Screen.getString(308 + entry[0]));
      byte iconIndex = Unit.getSkillIconIndex(entry[0]);
      if ((entry[0] == 33) || (entry[0] == 34))
        iconIndex = -1;
      if (iconIndex != -1)
        icons.addElement(this.goodsImages.frames[iconIndex]);
      else
        icons.addElement((Sprite) null);
      if (entry[1] == 0)
        amounts.addElement("-");
      else
        amounts.addElement(String.valueOf(entry[1]));
    }
    this.fieldTexts = null;
    this.fieldSprites = null;
    this.fieldLabels = null;
    this.fieldTexts = new String[names.size()];
    this.fieldSprites = new Sprite[icons.size()];
    this.fieldLabels = new String[amounts.size()];
    names.copyInto(this.fieldTexts);
    icons.copyInto(this.fieldSprites);
    amounts.copyInto(this.fieldLabels);
  }

  // returns 0 when appended, 1 when swapped, -1 when the move is not allowed
  private static int moveGoods(Unit target, Unit source, int targetIndex,
      int sourceIndex) {
    byte[] moved;
    if ((sourceIndex < 0) || (sourceIndex >= source.inventory.size())
        || (targetIndex < 0) || (targetIndex > target.inventory.size()))
      return -1;
    if (((moved = (byte[]) source.inventory.elementAt(sourceIndex))[0] == 101)
        || (moved[0] == 102))
      return -1;
    if (targetIndex >= target.inventory.size()) {
      target.inventory.addElement(moved);
      source.inventory.removeElementAt(sourceIndex);
      return 0;
    }
    // Reads the same entry as moved; the swap is also refused if the entry it would replace is 101
    // or 102.
    byte[] sourceGoods = (byte[]) source.inventory.elementAt(sourceIndex);
    byte[] targetGoods = (byte[]) target.inventory.elementAt(targetIndex);
    if ((sourceGoods[0] == 101) || (sourceGoods[0] == 102)
        || (targetGoods[0] == 101) || (targetGoods[0] == 102))
      return -1;
    source.inventory.setElementAt(targetGoods, sourceIndex);
    target.inventory.setElementAt(sourceGoods, targetIndex);
    return 1;
  }

  /**
   * Shows the unit selected in bagCategory: the header scroll is reset, the goods are rescanned
   * into the field arrays, and those arrays are pushed into bagGoodsList at its current top and
   * height before both layers refresh.
   */
  private void refreshBagLayer() {
    Unit unit = this.bagCategory.units[this.bagCategory.selectedIndex];
    this.bagHeaderWindow.scrollOffset = 0;
    this.bagHeaderWindow.setHeader(unit.icons[0], null, unit.jobName,
        this.bagHeaderWindow.width, -1, (byte) 3);
    fillGoodsLayer(unit, unit.inventory, true, this.bagGoodsList);
    this.bagGoodsList.setList(this.fieldTexts, this.fieldSprites, this.fieldLabels,
        true, 0, this.bagGoodsList.top, this.viewWidth, this.bagGoodsList.height, 0,
        0, null, true);
    this.bagHeaderWindow.refresh();
    this.bagGoodsList.refresh();
  }

  // half the price, scaled down by the amount left of the goods
  private static int getSellPrice(byte[] goods) {
    // A null entry or one with an amount of 0 or less costs 1.
    if ((goods == null) || (goods[1] <= 0))
      return 1;
    int price = Unit.getGoodsProperty2((byte) 7, goods[0]) / 2;
    int fullAmount;
    if ((fullAmount = Unit.getGoodsProperty2((byte) 6, goods[0])) <= 0)
      return price;
    // Integer math rounds down: a price of 100 with full amount 10 and 4 left gives 50 * 4 / 10 =
    // 20.
    return price * goods[1] / fullAmount;
  }

  /**
   * Shows the detail of the selected shop entry. In shop type 1 with showPrice set, the price text
   * shows property 7, or getSellPrice when option 1 is selected. A bad index is caught and
   * reported, and the price text then stays as it was.
   */
  private void updateGoodsMessage2(boolean showPrice) {
    int price;
    try {
      if (this.shopGoodsList.goodsList == null) {
        Utils.showError("updateGoodsMessage: shopMenuWin.goodsList==null");
        return;
      }
      byte[] goods = (byte[]) this.shopGoodsList.goodsList
          .elementAt(this.shopGoodsList.selectedIndex);
      updateGoodsDetail(goods);
      if ((this.shopType == 1) && (showPrice)) {
        price = Unit.getGoodsProperty2((byte) 7, goods[0]);
        if ((this.optionLayer != null)
            && (this.optionLayer.selectedIndex == 1))
          price = getSellPrice(goods);
        this.messageLayers[1].setValueText(null, String.valueOf(price), this.halfWidth, -1);
      }
    } catch (Exception exception) {
      Utils.showError(new StringBuffer().append(
          "updateGoodsMessage() error: shopMenuWin.optionId_Layer==").append(
          this.shopGoodsList.selectedIndex).append("shopMenuWin.goodsList.size==")
          .append(this.shopGoodsList.goodsList.size()).toString());
    }
  }
}
