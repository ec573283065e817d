/*
 * Routes every popup-layer event of the game screen to the code for that layer. popLayerHandle
 * compares the incoming layer by identity with the many FloatingText fields and runs the first
 * branch that matches, so each field doubles as state: non-null means that window is open, and a
 * branch closes it by nulling the field and usually handing the engine back to this screen. Shop,
 * bag, equipment and use flows move byte[] goods records between a unit's inventory,
 * Player.pendingData and Player.money, then rebuild list layers with fillGoodsLayer followed by
 * setupList. Save, load, options and generic menu branches come last; menu entries are told apart
 * by comparing labels with getString results.
 */
import java.util.Vector;

public final class NetworkClient extends GameScreen {
   public GameImage[] frameImages;
   public long lastTick;
   public StringBuffer textBuffer = new StringBuffer();
   public FloatingText hintWindow;
   public FloatingText hintPanel;
   public FloatingText caption;
   public FloatingText rightPanel;
   public FloatingText menuPanel;
   public FloatingText goodsWindow;
   public FloatingText infoWindow;
   public FloatingText infoTitle;
   /**
    * Tab strip over the panels pages; left and right on it slide between pages in a ring.
    */
   public FloatingText pageTabs;
   /**
    * Pages shown under pageTabs; panels[2] is the one whose goodsList opens goods details on
    * confirm.
    */
   public FloatingText[] panels;
   public FloatingText moveConfirm;
   public FloatingText activeDialog;
   public FloatingText levelEndMenu;
   public GameImage markerImage;
   public GameImage[] iconImages = new GameImage[24];
   public GameImage panelImage;
   public GameImage boardTile;
   public GameSprite cameraSprite;
   public GameSprite cursorSprite;
   public GameSprite arrowSprite;
   public GameSprite selectSprite;
   public GameSprite targetSprite;
   public GameSprite attackSprite;
   public GameSprite moveSprite;
   public GameSprite effectSprite;
   public GameSprite hitSprite;
   public GameSprite flagSprite;
   public GameImage backImage;
   public GameSprite shadowSprite;
   public GameSprite[] unitSprites;
   public GameSprite[][] unitSpriteSets;
   public Player currentUnit;
   public Player targetUnit = null;
   public Player selectedUnit;
   public Player lastUnit;
   public int unitCounter;
   public Player defenderUnit;
   public Player candidate;
   /**
    * Copied from goods[0] when a goods entry is confirmed in goodsMenu, before target selection or
    * equipping starts.
    */
   public byte actionId;
   /**
    * Copied from goods[1] together with actionId.
    */
   public byte actionArg;
   /**
    * Values 3, 4 and 5 select apply, equip and remove handling for useWindow; they match the kind
    * codes passed to openSelectWindow for the getString(17), (30) and (32) menu labels.
    */
   public byte menuState;
   /**
    * Tile column passed to setTile when the right panel is backed out in mode 3, with bannerOffset
    * as the row.
    */
   public int dragX;
   public int bannerOffset;
   /**
    * Windows waiting to be shown; the drop branch inserts new windows at index 0 so they come out
    * before older entries.
    */
   public Vector popupQueue = new Vector<>();
   /**
    * Frame sequences for cameraSprite; this handler only ever applies dirTable[0] when returning
    * to the board.
    */
   public byte[][] dirTable = {{0, 1}, {2, 3}, {0, 1}, {2}};
   public int cursorX;
   public int cursorY;
   public int viewWidth;
   /**
    * Index into candidateUnits of the unit that a confirmed move acts on.
    */
   public int selectedIndex;
   public Player[] candidateUnits;
   /**
    * Only states 4 and 11 matter here: they decide which music restarts when sound is turned back
    * on, and state 4 also lets a restore skip its confirmation.
    */
   public byte gameState;
   /**
    * 0 is the plain board mode; 3 makes backing out of the right panel undo a move, 19 is set by
    * two menu labels, and 20 keeps the equipment window from restoring the current unit on close.
    */
   public byte mode;
   public byte stepState;
   public boolean busy;
   public boolean moved;
   public boolean moving;
   /**
    * Caption text under the hint panel is only swapped while this is 1.
    */
   public byte hintMode;
   public FloatingText titleLabel;
   public FloatingText failWindow;
   public FloatingText sellWindow;
   public FloatingText rechargeWindow;
   public FloatingText restoreWindow;
   public FloatingText exitWindow;
   public FloatingText slotConfirm;
   public FloatingText useWindow;
   public FloatingText purchaseWindow;
   /**
    * Cleared to 0 with fillGrid whenever an item action returns control to the board.
    */
   public byte[][] markMap;
   /**
    * Set before calcFight runs for the paid quick fight from the compete menu.
    */
   public boolean quickFight = false;
   /**
    * Set when the menu label getString(27) is confirmed, just before the unit under the cursor is
    * stored in selectedUnit.
    */
   public boolean hasTarget;
   /**
    * Running sum of itemCosts entries added each time a drop is confirmed.
    */
   public byte totalPrice;
   /**
    * Raised just before saveGame(-1, false) in the recharge branch.
    */
   public static boolean saveRequested;
   /**
    * Preferred over record 1 of the store when restoring; the record is read only while this is
    * null.
    */
   public static byte[] cachedSave;
   public FloatingText dropWindow;
   public FloatingText returnWidget;
   public FloatingText loadWindow;
   public FloatingText selectedItemWindow;
   public FloatingText detailWindow;
   public String[] optionNames;
   /**
    * Indexed by save slot; -1 means the slot is free and is written without asking, any other
    * value triggers an overwrite confirmation.
    */
   public static byte[] itemTypeCodes;
   /**
    * 1 makes the detail window show itemNames for the selected row; any other value shows
    * optionNames.
    */
   public byte menuMode = 0;
   /**
    * Entries of the compete menu; the handler matches them again through getString(47), (48) and
    * (49).
    */
   public String[] menuLabelsA = {getString(47), getString(48), getString(49)};
   /**
    * Labels handed to openActionMenu together with the current unit's skill actions.
    */
   public String[] actionNames = {getString(17), getString(30), getString(32)};
   /**
    * Entries of the bag popup, matched again through getString(77), (45) and (31).
    */
   public String[] menuLabelsC = {getString(77), getString(45), getString(31)};
   public FloatingText menuRoot;
   public String[] fieldTexts;
   public String[] fieldLabels;
   public GameImage[] fieldSprites;
   public FloatingText bagWindow;
   public FloatingText bagCategory;
   public FloatingText bagHeaderWindow;
   public FloatingText bagGoodsList;
   public FloatingText bagPopupWindow;
   public FloatingText equipWindow;
   public FloatingText equipSlotWindow;
   /**
    * Two goods columns of the equipment trade window: index 0 lists winPlayer's inventory, index 1
    * partnerPlayer's.
    */
   public FloatingText[] bossLabels;
   /**
    * 1 is a money shop (tab 0 buys, tab 1 sells); 2 moves goods between a unit and
    * Player.pendingData (tab 0 takes, tab 1 stores).
    */
   public byte shopType;
   public FloatingText shopWindow;
   public FloatingText optionLayer;
   public FloatingText shopGoodsList;
   /**
    * messageLayers[0] shows Player.money and is rewritten after every money-shop transaction.
    */
   public FloatingText[] messageLayers;
   /**
    * Parallel to itemNames, both indexed by selectedItemWindow.optionId.
    */
   public byte[] itemCosts;
   public String[] itemNames;
   public FloatingText dialog;
   public FloatingText optionsWindow;
   public FloatingText confirmWindow;
   public FloatingText confirmList;
   /**
    * Shared by two windows: the options window reads one sound flag per tab, and the dialog window
    * reads the main player and two typeCode bits.
    */
   public FloatingText[] categoryTabs;
   public FloatingText competeWindow;
   public FloatingText competeTitle;
   public FloatingText competeMenu;
   public FloatingText goodsMenu;
   public FloatingText goodsPanel;

   // Handles an action on a popup layer: 0 confirms, 1 goes back, 2 and 3 move the selection.
   public final void popLayerHandle(FloatingText layer, int index, String label, byte action) throws Exception {
      // The page ring needs a clean start: the current page is reset, and on left or right a
      // neighbour is set up to slide in while the current page slides out.
      if (layer == this.pageTabs) {
         engine.clearKeys();
         int length = this.panels.length;

         // Every pass writes panels[index], so the current page ends up inactive, scrolled to its
         // first row and with slideState 3.
         for (int counter = 0; counter < length; ++counter) {
            this.panels[index].active = false;
            this.panels[index].slideState = 3;
            this.panels[index].firstVisible = 0;
            this.panels[index].optionId = 0;
            this.panels[index].tick = 0;
         }

         // Forward wraps to the first page: with 3 pages, index 2 gives next 0. With pageWidth 200
         // the incoming page gets offsetX 200 and moveOffset 0, and the outgoing one offsetX 0 and
         // moveOffset -200.
         if (action == 2) {
            int next;
            if ((next = index + 1) >= length) {
               next = 0;
            }

            this.panels[next].offsetX = this.panels[next].pageWidth;
            this.panels[next].moveOffset = this.panels[next].offsetX - this.panels[next].pageWidth;
            this.panels[next].slideState = 0;
            this.panels[next].active = true;
            this.panels[index].offsetX = 0;
            this.panels[index].moveOffset = this.panels[index].offsetX - this.panels[next].pageWidth;
            this.panels[index].slideState = 0;
            return;
         }

         // Backward wraps to the last page: index 0 gives length - 1. The incoming page starts at
         // -pageWidth with moveOffset 0, and the outgoing page gets moveOffset +pageWidth.
         if (action == 3) {
            int next;
            if ((next = index - 1) < 0) {
               next = length - 1;
            }

            this.panels[next].offsetX = -this.panels[next].pageWidth;
            this.panels[next].moveOffset = this.panels[next].offsetX + this.panels[next].pageWidth;
            this.panels[next].slideState = 0;
            this.panels[next].active = true;
            this.panels[index].offsetX = 0;
            this.panels[index].moveOffset = this.panels[index].offsetX + this.panels[next].pageWidth;
            this.panels[index].slideState = 0;
         }
         return;
      }

      // The null check matters because the infoWindow branch sets panels to null while this method
      // can still be reached.
      if (this.panels != null && layer == this.panels[2]) {
         if (action == 0) {
            // An out-of-range cursor, including any cursor on an empty list, only reports an error
            // and leaves the screen unchanged.
            if (layer.optionId < 0 || layer.optionId >= layer.goodsList.size()) {
               GameEngine.showError(new StringBuffer().append("goods Info error: _layer.optionId_Layer==").append(layer.optionId).append("  _layer.goodsList.size()==").append(layer.goodsList.size()).toString());
               return;
            }

            // goodsMenu is attached over the info window and becomes the active screen, so its
            // confirm is handled by the goodsMenu branch below.
            this.showGoodsInfo((byte[]) layer.goodsList.elementAt(layer.optionId));
            this.goodsMenu.parentLayer = this.infoWindow;
            this.goodsMenu.attachTo(this.infoWindow);
            this.goodsMenu.setKeyState((byte) 0, false);
            engine.setScreen(this.goodsMenu);
         }
         return;
      }

      // Any action on the info window drops the whole group, so the next info request builds fresh
      // pages.
      if (layer == this.infoWindow) {
         this.infoWindow = null;
         this.infoTitle = null;
         this.pageTabs = null;
         this.panels = null;
         return;
      }

      // The two null checks only report errors; execution carries on into the same steps either
      // way.
      if (layer == this.goodsWindow) {
         if (action == 0) {
            if (this.goodsWindow.goodsList == null) {
               GameEngine.showError("repairWin error: goodsList==null");
            }

            if (this.currentUnit == null) {
               GameEngine.showError("repairWin error: playerControl==null");
            }

            byte[] goods;
            (goods = (byte[]) this.goodsWindow.goodsList.elementAt(this.goodsWindow.optionId))[1] = (byte) Player.getGoodsProperty((byte) 6, goods[0]);
            // Goods names normally come from string 308 + id, but ids 101 and 102 use strings 165
            // and 167; the same rule appears in the shop branches.
            if (goods[0] == 101) {
               this.showPopupLabel(this.getString(165), this.getString(85), this.candidate, null, 16776960, -1);
            } else if (goods[0] == 102) {
               this.showPopupLabel(this.getString(167), this.getString(85), this.candidate, null, 16776960, -1);
            } else {
               this.showPopupLabel(this.getString(goods[0] + 308), this.getString(85), this.candidate, null, 16776960, -1);
            }

            // After the popup the unit's action is finished and the board is restored in mode 0
            // with the default camera frames; the repair window and candidate are then released.
            this.finishAction();
            this.currentUnit.selectPlayer();
            this.resetUnitState();
            this.mode = 0;
            engine.setScreen(this);
            this.cameraSprite.setFrameSequence(this.dirTable[0]);
            this.rightPanel = null;
            this.candidate = null;
            this.goodsWindow = null;
            this.resetPanels();
            return;
         }

         if (action == 1) {
            this.goodsWindow = null;
         }
         return;
      }

      // Moving left or right on the goods panel rebuilds the goods lists without the flags used
      // after equipping.
      if (layer == this.goodsPanel) {
         if (action == 3 || action == 2) {
            this.updateGoodsLists(false, true);
         }
         return;
      }

      if (layer == this.goodsMenu) {
         if (action == 0 && this.goodsPanel != null) {
            byte[] goods;
            byte goodsId = (goods = (byte[]) this.goodsPanel.goodsList.elementAt(this.goodsPanel.optionId))[0];
            this.actionId = goodsId;
            this.actionArg = goods[1];
            // Outside menuState 3 to 5 this menu is reached from a unit action: attack-class 32
            // goods either finish at once or start target selection, and other goods are equipped.
            if (this.menuState != 3 && this.menuState != 4 && this.menuState != 5) {
               if (Player.getAttackClass(goodsId) == 32) {
                  // Special items end the action straight away: the mark grid is cleared, moved is
                  // set and the camera refocuses on the current unit in mode 0.
                  if (Player.isSpecialItem(goodsId)) {
                     fillGrid(this.markMap, 0);
                     this.moved = true;
                     engine.setScreen(this);
                     this.focusUnit(this.currentUnit);
                     this.currentUnit.selectPlayer();
                     this.resetUnitState();
                     this.mode = 0;
                     this.onShow();
                     this.cameraSprite.setFrameSequence(this.dirTable[0]);
                     this.rightPanel = null;
                     this.resetPanels();
                     return;
                  }

                  // Target selection uses goods properties 3 and 4 as its two range values.
                  this.beginTargetSelect((byte) 2, Player.getGoodsProperty((byte) 3, goodsId), Player.getGoodsProperty((byte) 4, goodsId), (byte) 7);
                  return;
               }

               // The equipped record is moved to index 0 of the panel list, so equipped goods are
               // always listed first after this step.
               this.currentUnit.equipGoods(goods);
               this.goodsPanel.goodsList.removeElementAt(this.goodsPanel.optionId);
               this.goodsPanel.goodsList.insertElementAt(goods, 0);
               this.updateGoodsLists(true, false);
               // Shield goods need no target: their effect is applied to the units returned by
               // getModelsByType(-1, -1, 2).
               if (Player.isShieldItem(goodsId)) {
                  fillGrid(this.markMap, 0);
                  engine.setScreen(this);
                  this.candidateUnits = this.getModelsByType(-1, -1, (byte) 2);
                  this.applyItemEffect(this.currentUnit, true);
                  this.resetPanels();
                  return;
               }

               this.beginTargetSelect((byte) 0, -1, -1, (byte) 6);
               return;
            }

            // In menuState 3, 4 or 5 a confirmation is shown first; its verb is string 17, 30 or
            // 32 by state, and the work happens in the useWindow branch.
            String useLabel = this.getString(32);
            if (this.menuState == 4) {
               useLabel = this.getString(30);
            } else if (this.menuState == 3) {
               useLabel = this.getString(17);
            }

            this.useWindow = this.showPopup(null, this.formatStringArgs(101, new String[]{useLabel, this.getString(308 + goodsId)}), null, layer);
            return;
         }

         // Any action other than confirm on the goods menu resets the panels.
         this.resetPanels();
         return;
      }

      // Confirm opens the three-entry compete menu centred on the screen; back closes the compete
      // window and title.
      if (layer == this.competeWindow) {
         if (action == 0) {
            this.competeMenu = new FloatingText((byte) 11, 12, 3);
            this.competeMenu.setupMenu(this.menuLabelsA, this.halfWidth, this.halfHeight, -1, -1, 3, 4, this.boardTile);
            this.competeMenu.highlighted = false;
            this.competeMenu.fillColor = 1863593;
            this.competeMenu.borderColor = 413313;
            this.competeMenu.parentLayer = layer;
            this.competeMenu.attachTo(layer);
            engine.setScreen(this.competeMenu);
            return;
         }

         if (action == 1) {
            this.competeTitle = null;
            this.competeWindow = null;
         }
         return;
      }

      if (layer == this.competeMenu) {
         if (action == 0) {
            // Menu entries are identified by their text, so these comparisons must keep using the
            // same string ids as menuLabelsA.
            if (label.equals(this.getString(47))) {
               this.showUnitStatus(Player.challenger, layer);
               return;
            }

            if (label.equals(this.getString(48))) {
               this.showUnitStatus(Player.defender, layer);
               return;
            }

            if (label.equals(this.getString(49))) {
               // A quick fight costs 2000; with less money only a timed message appears and
               // nothing is deducted.
               if (Player.money < 2000) {
                  this.showTimedMessage(this.getString(102), layer, this.competeWindow, 1000, -1);
                  return;
               }

               engine.setScreen(this);
               // Money is taken before the fight is computed. busy stays true for the whole
               // calcFight call, and repaintNow draws the board once before it starts.
               Player.money -= 2000;
               this.quickFight = true;
               GameEngine.stopSound();
               this.busy = true;
               engine.repaintNow();
               this.calcFight(Player.challenger, Player.defender);
               this.busy = false;
               this.competeMenu = null;
               this.competeTitle = null;
               this.competeWindow = null;
               return;
            }
         } else if (action == 1) {
            this.competeMenu = null;
         }
         return;
      }

      // markedOption -1 means no unit is picked yet: confirm opens the bag popup and stores the
      // scroll position in visibleRows; a second confirm on another unit swaps it with the marked
      // one.
      if (layer == this.bagCategory) {
         if (action == 0) {
            if (this.bagCategory.markedOption == -1) {
               this.bagPopupWindow = new FloatingText((byte) 11, 12, 3);
               this.bagPopupWindow.setupMenu(this.menuLabelsC, this.halfWidth, this.bagGoodsList.top + this.bagGoodsList.height / 2, -1, -1, 3, 4, this.boardTile);
               this.bagPopupWindow.highlighted = false;
               this.bagPopupWindow.fillColor = 1863593;
               this.bagPopupWindow.borderColor = 413313;
               this.bagPopupWindow.parentLayer = this.bagWindow;
               this.bagPopupWindow.attachTo(this.bagWindow);
               engine.setScreen(this.bagPopupWindow);
               this.bagCategory.setKeyState((byte) 1, true);
               this.bagCategory.visibleRows = this.bagCategory.firstVisible;
            } else if (this.bagCategory.optionId != this.bagCategory.markedOption) {
               this.swapUnits(this.bagCategory.units[this.bagCategory.markedOption], this.bagCategory.units[this.bagCategory.optionId], this.bagWindow);
            }
         } else if (action == 1) {
            // Back puts the cursor and scroll position back where the unit was marked and clears
            // the mark.
            this.bagCategory.optionId = this.bagCategory.markedOption;
            this.bagCategory.firstVisible = this.bagCategory.visibleRows;
            this.bagCategory.markedOption = -1;
            engine.setScreen(this.bagPopupWindow);
            this.bagCategory.setKeyState((byte) 1, false);
         }

         // closeBagCategory runs after every action on the bag list, including left and right.
         this.closeBagCategory();
         return;
      }

      if (layer == this.bagPopupWindow) {
         if (action == 0) {
            // The unit under the bag cursor is the one every popup entry acts on.
            Player unit = this.bagCategory.units[this.bagCategory.optionId];
            if (label.equals(this.getString(77))) {
               Player.activeUnit = Player.useSpecialGoods(unit);
               this.openUnitWindow((byte) 1, this.bagPopupWindow, unit);
            } else {
               // The goods entry (string 45) opens only when the unit has inventory or the shared
               // storage is non-empty; otherwise confirm does nothing.
               if (!label.equals(this.getString(45))) {
                  // The swap entry marks the current unit and gives focus back to the bag window,
                  // where the next confirm on another unit swaps them.
                  if (label.equals(this.getString(31))) {
                     this.bagCategory.setKeyState((byte) 1, true);
                     this.bagCategory.markedOption = this.bagCategory.optionId;
                     this.bagWindow.refresh();
                     engine.setScreen(this.bagWindow);
                  }
                  return;
               }

               if (unit.inventory.size() <= 0 && Player.pendingData.size() <= 0) {
                  return;
               }

               this.openUnitWindow((byte) 2, this.bagPopupWindow, unit);
            }
         } else if (action == 1) {
            this.bagCategory.setKeyState((byte) 1, false);
            this.bagPopupWindow = null;
         }
         return;
      }

      // Tab row of the shop. Left and right change tabs only while no tab is locked; confirm locks
      // the current tab and moves focus to the goods list.
      if (this.shopWindow != null && layer == this.optionLayer) {
         if (action != 2 && action != 3) {
            if (action == 0) {
               // Confirm on an empty list is ignored, so focus never moves to a list with nothing
               // to pick.
               if (this.shopGoodsList.goodsList == null || this.shopGoodsList.goodsList.size() <= 0) {
                  return;
               }

               if (this.shopType == 1) {
                  this.updateGoodsMessage(true);
               }

               this.optionLayer.markedOption = this.optionLayer.optionId;
               this.optionLayer.optionId = this.optionLayer.markedOption;
               this.optionLayer.focused = false;
               this.optionLayer.enabled = false;
               this.shopGoodsList.focused = true;
               this.shopGoodsList.enabled = true;
               if (this.goodsMenu != null) {
                  this.goodsMenu.focused = true;
               }
            }
         } else {
            // A locked tab (markedOption 0 or more) ignores left and right until focus comes back.
            if (this.optionLayer.markedOption >= 0) {
               return;
            }

            Vector goodsList;
            if ((goodsList = this.getShopOrStoreList(this.optionLayer.optionId, this.shopWindow.winPlayer)).size() <= 0) {
               // If the new tab has no goods the cursor is flipped back, e.g. 1 becomes (1 + 1) %
               // 2 = 0, and the list is left as it was.
               this.optionLayer.optionId = (this.optionLayer.optionId + 1) % 2;
               return;
            }

            this.fillGoodsLayer(this.shopWindow.winPlayer, goodsList, true, this.shopGoodsList);
            this.updateGoodsMessage(false);
         }

         // Both paths end by rebuilding the goods list and copying its focus to goodsMenu before
         // the shop window is refreshed.
         this.shopGoodsList.setupList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, this.shopGoodsList.top, this.viewWidth, this.shopGoodsList.height, 0, 0, this.boardTile, true);
         this.goodsMenu.focused = this.shopGoodsList.highlighted = this.shopGoodsList.focused;
         this.shopWindow.refresh();
         this.shopWindow.needsLayout = false;
         return;
      }

      if (this.shopWindow != null && layer == this.shopGoodsList) {
         if (action != 2 && action != 3) {
            if (action == 0 || action == 1) {
               if (action == 0) {
                  byte[] goods;
                  String goodsName = this.getString((goods = (byte[]) this.shopGoodsList.goodsList.elementAt(this.shopGoodsList.optionId))[0] + 308);
                  if (goods[0] == 101) {
                     goodsName = this.getString(165);
                  } else if (goods[0] == 102) {
                     goodsName = this.getString(167);
                  }

                  // Buying needs enough money. The purchase is refused only when storage already
                  // holds 40 records and the unit holds 6, because goods that do not fit in the
                  // unit go to storage.
                  if (this.shopType == 1) {
                     if (this.optionLayer.optionId == 0) {
                        int price = Player.getGoodsProperty((byte) 7, goods[0]);
                        if (Player.money < price) {
                           this.showTimedMessage(this.getString(102), this.shopWindow, this.shopWindow, 1500, -1);
                           return;
                        }

                        if (Player.pendingData.size() >= 40 && this.shopWindow.winPlayer.inventory.size() >= 6) {
                           this.showTimedMessage(this.formatString(59, this.getString(45)), this.shopWindow, this.shopWindow, 1500, -1);
                           return;
                        }

                        this.purchaseWindow = this.showPopup(null, new StringBuffer().append(goodsName).append(this.formatString(103, String.valueOf(price))).toString(), this.shopWindow, this.shopWindow);
                     } else if (goods[0] != 101 && goods[0] != 101) {
                        this.purchaseWindow = this.showPopup(null, this.formatStringArgs(101, new String[]{this.getString(51), goodsName}), this.shopWindow, this.shopWindow);
                     } else {
                        this.showTimedMessage("Слишком высокая цена!", this.shopWindow, this.shopWindow, 1500, -1);
                     }
                  } else if (this.shopType == 2) {
                     // Taking from storage needs fewer than 6 goods on the unit, and a unit whose
                     // unitId is not 0 cannot take goods id 101.
                     if (this.optionLayer.optionId == 0) {
                        if (this.shopWindow.winPlayer.inventory.size() >= 6) {
                           this.showTimedMessage(this.getString(57), this.shopWindow, this.shopWindow, 1500, -1);
                           return;
                        }

                        if (this.shopWindow.winPlayer.unitId != 0 && (goods[0] == 101 || goods[0] == 101)) {
                           this.showTimedMessage("Требование нельзя выполнить!", this.shopWindow, this.shopWindow, 1500, -1);
                        } else {
                           this.purchaseWindow = this.showPopup(null, this.formatStringArgs(101, new String[]{this.getString(82), goodsName}), this.shopWindow, this.shopWindow);
                        }
                     } else {
                        // Storing is refused once Player.pendingData holds 40 records.
                        if (Player.pendingData.size() >= 40) {
                           this.showTimedMessage(this.formatString(59, this.getString(45)), this.shopWindow, this.shopWindow, 1500, -1);
                           return;
                        }

                        this.purchaseWindow = this.showPopup(null, this.formatString(105, goodsName), this.shopWindow, this.shopWindow);
                     }
                  }
               } else if (action == 1) {
                  // Back on the goods list closes the shop's inner layers.
                  this.closeShopLayers();
                  return;
               }
            }
         } else {
            // Left and right on the list only refresh the goods message.
            this.updateGoodsMessage(true);
         }

         this.shopWindow.refresh();
         this.shopWindow.needsLayout = false;
         return;
      }

      if (layer == this.purchaseWindow) {
         // emptied becomes 1 when the source list runs out; keptOption and keptTop hold the buy
         // cursor so it survives the rebuild.
         int emptied = 0;
         int keptOption = -1;
         int keptTop = 0;
         if (action == 0) {
            engine.setScreen(this.purchaseWindow.backLayer);
            byte[] goods;
            this.getString((goods = (byte[]) this.shopGoodsList.goodsList.elementAt(this.shopGoodsList.optionId))[0] + 308);
            int price = Player.getGoodsProperty((byte) 7, goods[0]);
            Player shopPlayer;
            if ((shopPlayer = this.shopWindow.winPlayer) == null) {
               GameEngine.showError("sureShopOrStoreLayer handle error: shopFramewin.winPlayer==null");
            }

            if (this.shopType == 1) {
               if (this.optionLayer.optionId == 0) {
                  // The price is charged even when addGoods returns false; the record then goes to
                  // Player.pendingData and a message says so.
                  boolean added = shopPlayer.addGoods(goods[0], goods[1]);
                  Player.money -= price;
                  if (!added) {
                     Player.pendingData.addElement(goods);
                     this.showTimedMessage(new StringBuffer().append(this.getString(57)).append("\n").append(this.formatString(58, this.getString(45))).toString(), this.shopWindow, this.shopWindow, 800, 0);
                  }

                  keptOption = this.shopGoodsList.optionId;
                  keptTop = this.shopGoodsList.firstVisible;
               } else {
                  // Selling credits sellPriceOf and caps money at 999999, e.g. 999500 + 800 gives
                  // 999999.
                  Player.money += this.sellPriceOf(goods);
                  if (Player.money >= 999999) {
                     Player.money = 999999;
                  }

                  // removeElement on a byte[] matches by identity, so it removes this exact record
                  // taken from the list.
                  shopPlayer.inventory.removeElement(goods);
                  if (shopPlayer.inventory.size() == 0) {
                     emptied = 1;
                  }
               }

               this.messageLayers[0].setText(null, String.valueOf(Player.money), this.halfWidth, -1);
            } else if (this.shopType == 2) {
               if (this.optionLayer.optionId == 0) {
                  shopPlayer.inventory.addElement(goods);
                  // The index comes from the list cursor, so the displayed list must follow the
                  // order of Player.pendingData.
                  Player.pendingData.removeElementAt(this.shopGoodsList.optionId);
                  if (Player.pendingData.size() == 0) {
                     emptied = 1;
                  }
               } else {
                  Player.pendingData.addElement(goods);
                  shopPlayer.inventory.removeElement(goods);
                  if (shopPlayer.inventory.size() == 0) {
                     emptied = 1;
                  }
               }
            }

            // When the source list is empty the inner layers close and the tab flips, e.g. selling
            // the last goods on tab 1 leaves tab 0 selected.
            if (emptied == 1) {
               this.closeShopLayers();
               this.optionLayer.optionId = (this.optionLayer.optionId + 1) % 2;
            }

            // The list is rebuilt from the tab now selected; only a purchase restores the previous
            // cursor and scroll.
            this.fillGoodsLayer(this.shopWindow.winPlayer, this.getShopOrStoreList(this.optionLayer.optionId, shopPlayer), true, this.shopGoodsList);
            this.shopGoodsList.setupList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, this.shopGoodsList.top, this.viewWidth, this.shopGoodsList.height, 0, 0, this.boardTile, true);
            if (keptOption != -1) {
               this.shopGoodsList.optionId = keptOption;
               this.shopGoodsList.firstVisible = keptTop;
            }

            this.updateGoodsMessage(emptied == 0);
         }

         // Any action, confirm or back, closes the confirmation.
         this.purchaseWindow = null;
         return;
      }

      // Closing the shop refreshes the shop unit's state and drops every shop layer reference.
      if (layer == this.shopWindow && action == 1) {
         if (this.bagCategory != null) {
            this.closeBagCategory();
         }

         if (this.bagPopupWindow != null) {
            this.bagPopupWindow.refresh();
            this.bagPopupWindow.needsLayout = false;
         }

         if (this.shopWindow.winPlayer != null) {
            this.shopWindow.winPlayer.refreshState();
         }

         this.optionLayer = null;
         this.shopGoodsList = null;
         this.messageLayers = null;
         this.shopWindow = null;
         this.resetPanels();
         return;
      }

      if (layer == this.bagWindow && action == 1) {
         this.bagCategory = null;
         this.bagHeaderWindow = null;
         this.bagGoodsList = null;
         this.bagWindow = null;
         this.resetPanels();
         return;
      }

      // Both traders' states are refreshed on close; unless mode is 20 the current unit is
      // restored and the right panel is marked finished.
      if (layer == this.equipWindow && action == 1) {
         if (this.bagCategory != null) {
            this.closeBagCategory();
         }

         this.equipWindow.winPlayer.refreshState();
         this.equipWindow.partnerPlayer.refreshState();
         this.bossLabels = null;
         this.equipSlotWindow = null;
         this.equipWindow = null;
         if (this.mode != 20) {
            this.restoreUnit(this.currentUnit);
            if (this.rightPanel != null) {
               this.rightPanel.finished = true;
            }
         }
         return;
      }

      if (layer == this.equipSlotWindow) {
         if (action != 2 && action != 3) {
            if (action == 0) {
               // First confirm: nothing is picked yet, so the highlight flips to the other column,
               // which becomes picked and focused, and equipSlotWindow.optionId names that column.
               if (!this.bossLabels[0].picked && !this.bossLabels[1].picked) {
                  int listIndex = this.bossLabels[0].highlighted ? 1 : 0;
                  int clearCursor = 1;
                  // The newly picked column keeps its cursor when it already holds 6 or more
                  // goods; otherwise resetCursor runs.
                  if (this.bossLabels[listIndex].itemCount >= 6) {
                     clearCursor = 0;
                  }

                  for (int n = 0; n < this.bossLabels.length; ++n) {
                     this.bossLabels[n].highlighted = !this.bossLabels[n].highlighted;
                     this.bossLabels[n].picked = this.bossLabels[n].highlighted;
                     if (this.bossLabels[n].picked) {
                        if (clearCursor != 0) {
                           this.bossLabels[n].resetCursor();
                        }

                        this.bossLabels[n].focused = true;
                        this.equipSlotWindow.optionId = n;
                     } else {
                        this.bossLabels[n].focused = false;
                     }
                  }

                  this.equipSlotWindow.setKeyState((byte) 1, true);
               } else {
                  Player target;
                  Player source;
                  int targetIndex;
                  int sourceIndex;
                  // Second confirm: with optionId 0 the goods at column 0's cursor move from
                  // winPlayer to partnerPlayer at column 1's cursor; with 1 the direction is
                  // reversed.
                  if (this.equipSlotWindow.optionId == 0) {
                     target = this.equipWindow.partnerPlayer;
                     source = this.equipWindow.winPlayer;
                     targetIndex = this.bossLabels[1].optionId;
                     sourceIndex = this.bossLabels[0].optionId;
                  } else {
                     target = this.equipWindow.winPlayer;
                     source = this.equipWindow.partnerPlayer;
                     targetIndex = this.bossLabels[0].optionId;
                     sourceIndex = this.bossLabels[1].optionId;
                  }

                  // Both columns are rebuilt from the inventories after the move, then both lose
                  // highlight and focus until one is chosen again.
                  int result = this.moveGoods(source, target, sourceIndex, targetIndex);
                  this.fillGoodsLayer(this.equipWindow.winPlayer, this.equipWindow.winPlayer.inventory, true, this.bossLabels[0]);
                  this.bossLabels[0].setupList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, this.bossLabels[0].top, this.viewWidth, this.bossLabels[0].height, 0, 0, this.boardTile, true);
                  this.fillGoodsLayer(this.equipWindow.partnerPlayer, this.equipWindow.partnerPlayer.inventory, true, this.bossLabels[1]);
                  this.bossLabels[1].setupList(this.fieldTexts, this.fieldSprites, this.fieldLabels, true, 0, this.bossLabels[1].top, this.viewWidth, this.bossLabels[1].height, 0, 0, this.boardTile, true);
                  this.bossLabels[0].highlighted = this.bossLabels[1].highlighted = this.bossLabels[0].focused = this.bossLabels[1].focused = false;
                  int previous = this.equipSlotWindow.optionId;
                  // Focus moves to the other column when it has goods; otherwise it stays where it
                  // was.
                  if (this.equipSlotWindow.optionId == 0 && this.bossLabels[1].itemCount > 0) {
                     this.equipSlotWindow.optionId = 1;
                  } else if (this.equipSlotWindow.optionId == 1 && this.bossLabels[0].itemCount > 0) {
                     this.equipSlotWindow.optionId = 0;
                  }

                  if (previous != this.equipSlotWindow.optionId) {
                     // After a focus change, result 1 puts the cursor on targetIndex and result 0
                     // one row above it with wrap, e.g. targetIndex 0 and 4 goods give (0 - 1 + 4)
                     // % 4 = 3.
                     if (result == 1) {
                        this.bossLabels[this.equipSlotWindow.optionId].optionId = targetIndex;
                     }

                     int count = this.bossLabels[this.equipSlotWindow.optionId].itemCount;
                     if (result == 0) {
                        this.bossLabels[this.equipSlotWindow.optionId].optionId = (targetIndex - 1 + count) % count;
                     }
                  } else {
                     this.bossLabels[this.equipSlotWindow.optionId].optionId = sourceIndex;
                  }

                  int current = this.equipSlotWindow.optionId;
                  // Scrolls so the cursor row is the last visible one, e.g. cursor 7 with 5
                  // visible rows gives firstVisible 3.
                  if (this.bossLabels[current].optionId >= this.bossLabels[current].visibleRows) {
                     this.bossLabels[current].firstVisible = this.bossLabels[current].optionId - this.bossLabels[current].visibleRows + 1;
                  }

                  this.bossLabels[current].focused = true;
                  this.bossLabels[current].highlighted = true;
                  this.bossLabels[0].picked = this.bossLabels[1].picked = false;
                  this.equipSlotWindow.setKeyState((byte) 1, false);
               }
            } else if (action == 1) {
               // Back while a column is picked cancels the pick, resets that column's cursor and
               // hands focus to the other column.
               if (this.bossLabels[0].picked || this.bossLabels[1].picked) {
                  engine.setScreen(this.equipWindow);
                  int current = this.equipSlotWindow.optionId;
                  this.bossLabels[current].picked = false;
                  this.bossLabels[current].resetCursor();
                  this.bossLabels[0].highlighted = this.bossLabels[1].highlighted = this.bossLabels[0].focused = this.bossLabels[1].focused = false;
                  int other = this.equipSlotWindow.optionId = this.equipSlotWindow.optionId == 0 ? 1 : 0;
                  this.bossLabels[other].highlighted = true;
                  this.bossLabels[other].focused = true;
               }

               this.equipSlotWindow.setKeyState((byte) 1, false);
            }
         } else {
            // Column 1 is forced when column 0 is empty or column 1 is picked, then column 0 when
            // column 1 is empty or column 0 is picked; with both empty the result is 0.
            this.equipSlotWindow.optionId = this.bossLabels[0].itemCount != 0 && !this.bossLabels[1].picked ? this.equipSlotWindow.optionId : 1;
            this.equipSlotWindow.optionId = this.bossLabels[1].itemCount != 0 && !this.bossLabels[0].picked ? this.equipSlotWindow.optionId : 0;
            // The highlight follows the cursor only while nothing is picked and both columns have
            // goods.
            if (!this.bossLabels[0].picked && !this.bossLabels[1].picked && this.bossLabels[0].itemCount > 0 && this.bossLabels[1].itemCount > 0) {
               for (int n = 0; n < this.bossLabels.length; ++n) {
                  this.bossLabels[n].highlighted = this.bossLabels[n].focused = false;
               }

               this.bossLabels[this.equipSlotWindow.optionId].highlighted = true;
               this.bossLabels[this.equipSlotWindow.optionId].focused = true;
            }
         }

         this.equipWindow.refresh();
         this.equipWindow.needsLayout = false;
         return;
      }

      // Back on the right panel matters only in mode 3: a finished panel returns the board to mode
      // 0, otherwise the unit goes back to the stored tile and its turn starts again.
      if (layer == this.rightPanel && action == 1) {
         if (this.mode == 3) {
            if (this.rightPanel.finished) {
               this.mode = 0;
               this.onShow();
               this.currentUnit.selectPlayer();
               this.resetUnitState();
               this.resetPanels();
               this.rightPanel = null;
               return;
            }

            this.currentUnit.setTile(this.dragX, this.bannerOffset);
            this.beginUnitTurn(this.currentUnit);
            this.moved = true;
         }
         return;
      }

      if (layer == this.menuRoot && action == 1) {
         this.menuRoot = null;
         return;
      }

      if (layer == this.activeDialog && action == 1) {
         this.activeDialog = null;
         return;
      }

      // Confirm on option 0 leaves the level and on any other option opens menu 1; back opens the
      // sell list.
      if (layer == this.levelEndMenu) {
         if (action == 0) {
            engine.setScreen(this);
            if (this.levelEndMenu.optionId == 0) {
               this.exitLevel(false);
            } else {
               this.showMenuAt(1);
            }

            this.levelEndMenu = null;
            return;
         }

         if (action == 1) {
            this.levelEndMenu = null;
            this.showSellList();
         }
         return;
      }

      // Confirm moves the current unit with the candidate at selectedIndex and clears pending
      // commands; any action closes the confirmation.
      if (layer == this.moveConfirm) {
         if (action == 0) {
            engine.setScreen(this);
            this.handleMove(this.currentUnit, this.candidateUnits[this.selectedIndex], false);
            this.moving = false;
            this.rightPanel = null;
            this.resetPanels();
            engine.clearCommands();
         }

         this.moveConfirm = null;
         return;
      }

      // Confirm stops the engine; any other action only closes the prompt.
      if (layer == this.titleLabel) {
         if (action == 0) {
            engine.stop();
            return;
         }

         this.titleLabel = null;
         return;
      }

      if (layer == this.sellWindow) {
         if (action == 0) {
            engine.setScreen(this);
            this.showSellList();
            this.rightPanel = null;
         }

         this.sellWindow = null;
         return;
      }

      if (layer == this.exitWindow) {
         if (action == 0) {
            engine.setScreen(this);
            this.leaveLevel();
            this.rightPanel = null;
         }

         this.exitWindow = null;
         return;
      }

      if (layer == this.slotConfirm) {
         if (action == 0) {
            this.activeDialog = null;
            engine.setScreen(this);
            this.showMenuAt(2);
         }

         this.slotConfirm = null;
         return;
      }

      // saveRequested must be raised before saveGame runs with slot -1.
      if (layer == this.rechargeWindow) {
         if (action == 0) {
            engine.setScreen(this);
            saveRequested = true;
            this.saveGame(-1, false);
            this.rightPanel = null;
         }

         this.rechargeWindow = null;
         return;
      }

      // Restoring uses the in-memory save when present and otherwise reads record 1 of the store.
      if (layer == this.restoreWindow) {
         if (action == 0) {
            engine.setScreen(this);
            byte[] save;
            if ((save = cachedSave) == null) {
               save = GameEngine.readRecord("fe3-3", 1);
            }

            this.applySave(save, false);
            this.rightPanel = null;
         }

         this.restoreWindow = null;
         return;
      }

      // Confirming the overwrite prompt saves into the slot under the save list cursor.
      if (layer == this.failWindow) {
         if (action == 0) {
            this.saveGame(this.selectedItemWindow.optionId, true);
         }

         this.failWindow = null;
         return;
      }

      if (layer == this.useWindow) {
         if (action == 0) {
            if (this.currentUnit == null) {
               GameEngine.showError("popLayerhandle().sureUseLayer error: playerControl==null");
            }

            // The selected goods are looked up in the current unit's inventory, and menuState
            // decides whether they are applied, equipped or removed.
            byte[] goods = this.getSelectedGoods(this.currentUnit.inventory);
            // Applying goods ends the unit's action at once and returns the board to mode 0, so
            // the goods lists are not refreshed.
            if (this.menuState == 3) {
               Player.applyGoods(this.currentUnit, goods);
               this.currentUnit.selectPlayer();
               engine.setScreen(this);
               this.resetUnitState();
               this.mode = 0;
               this.onShow();
               this.useWindow = null;
               this.menuRoot = null;
               this.rightPanel = null;
               this.resetPanels();
               return;
            }

            // Equipping moves the record to the front of the panel list, matching the order kept
            // by the goodsMenu branch.
            if (this.menuState == 4) {
               this.currentUnit.equipGoods(goods);
               if (this.goodsPanel != null) {
                  this.goodsPanel.goodsList.removeElementAt(this.goodsPanel.optionId);
                  this.goodsPanel.goodsList.insertElementAt(goods, 0);
               }
            } else if (this.menuState == 5 && (this.currentUnit.unitId != 0 || goods[0] != 101 && goods[0] != 101)) {
               this.currentUnit.removeGoods(goods, true, false);
               this.goodsPanel.goodsList = this.currentUnit.inventory;
               if (this.currentUnit.inventory.size() <= 0) {
                  this.useWindow = null;
                  this.menuRoot = null;
                  this.resetPanels();
                  this.restoreUnit(this.currentUnit);
                  return;
               }
            }

            // In the cases that stay in the goods menus the lists are refreshed and the layer
            // under the confirmation becomes active again.
            this.updateGoodsLists(true, true);
            engine.setScreen(this.useWindow.backLayer);
         }

         this.useWindow = null;
         return;
      }

      if (layer == this.hintPanel) {
         // Page 0 shows string 10 and page n shows string 509 + n - 1, e.g. page 3 shows string
         // 511.
         if ((action == 2 || action == 3) && this.hintMode == 1) {
            String hintText;
            if (index == 0) {
               hintText = this.getString(10);
            } else {
               hintText = this.getStringFormatted(509 + index - 1, true);
            }

            this.caption.setText(null, hintText, this.viewWidth, this.caption.height);
            this.caption.refresh();
         }
         return;
      }

      // Any action on the hint window drops it together with its panel and caption.
      if (layer == this.hintWindow) {
         this.hintWindow = null;
         this.hintPanel = null;
         this.caption = null;
         return;
      }

      // Confirm returns to the board; the menu panel itself stays set for later reuse.
      if (layer == this.menuPanel) {
         if (action == 0) {
            engine.setScreen(this);
         }
         return;
      }

      // The first option turns sound flag 1 on and any other turns it off; track 0 is started and
      // gameState becomes 4.
      if (layer == this.confirmWindow) {
         if (action == 0) {
            engine.setScreen(this);
            GameEngine.soundFlags[1] = this.confirmList.optionId == 0;
            GameEngine.playSound(0, 0);
            this.gameState = 4;
            this.confirmWindow = null;
            this.confirmList = null;
         }
         return;
      }

      if (layer == this.optionsWindow) {
         if (action == 1) {
            boolean soundWasOn = GameEngine.soundFlags[1];
            int changed = 0;

            // A tab's optionId of 0 means its flag is on; the store is written only when at least
            // one flag changed.
            for (int n = 0; n < this.categoryTabs.length; ++n) {
               boolean enabled;
               if ((enabled = this.categoryTabs[n].optionId == 0) != GameEngine.soundFlags[n]) {
                  GameEngine.soundFlags[n] = enabled;
                  changed = 1;
               }
            }

            if (changed != 0) {
               GameEngine.writeRecord("fe3-3", 0, this.currentSaveBytes());
               // When flag 1 changed, turning it off stops the music and turning it on restarts
               // the level's track in state 11 or track 0 in state 4.
               if (soundWasOn != GameEngine.soundFlags[1]) {
                  if (!GameEngine.soundFlags[1]) {
                     GameEngine.stopSound();
                     return;
                  }

                  if (this.gameState == 11) {
                     GameEngine.playSound(this.getLevelType(), 0);
                     return;
                  }

                  if (this.gameState == 4) {
                     GameEngine.playSound(0, 0);
                     return;
                  }
               }
            }

            this.optionsWindow = null;
            this.categoryTabs = null;
         }
         return;
      }

      if (layer == this.dialog) {
         if (action == 1) {
            // The main player comes from tab 0's unit list; tabs 1 and 2 add bits 1 and 4 to
            // typeCode, e.g. both set to option 1 give 5.
            Player.mainPlayer = this.categoryTabs[0].units[this.categoryTabs[0].optionId];
            Player.typeCode = 0;
            if (this.categoryTabs[1].optionId == 1) {
               Player.typeCode |= 1;
            }

            if (this.categoryTabs[2].optionId == 1) {
               Player.typeCode |= 4;
            }

            this.dialog = null;
            this.categoryTabs = null;
         }
         return;
      }

      if (layer == this.returnWidget) {
         if (action == 0) {
            // A free slot is saved at once; a used slot asks first through failWindow, whose
            // confirm saves the same slot.
            int slot = this.selectedItemWindow.optionId;
            if (itemTypeCodes[slot] != -1) {
               this.failWindow = this.showPopup(null, this.getString(107), layer.parentLayer, layer);
               return;
            }

            this.saveGame(slot, true);
         } else {
            this.returnWidget = null;
            this.selectedItemWindow = null;
            this.detailWindow = null;
         }
         return;
      }

      if (layer == this.loadWindow) {
         if (action == 0) {
            byte[] save = null;

            try {
               // Save slot n lives in record n + 2, e.g. slot 0 is record 2; a read failure leaves
               // save null and confirm then does nothing.
               save = GameEngine.readRecord("fe3-3", this.selectedItemWindow.optionId + 2);
            } catch (Exception ignored) {
            }

            if (save != null) {
               // The slot number is stored in ConnectState.status before the save is applied.
               ConnectState.status = (byte) this.selectedItemWindow.optionId;
               this.applySave(save, true);
            }
            return;
         }

         this.loadWindow = null;
         this.selectedItemWindow = null;
         this.detailWindow = null;
         return;
      }

      if (layer == this.dropWindow) {
         if (action == 0) {
            engine.setScreen(this);
            int item = this.selectedItemWindow.optionId;
            // The chosen item's cost is added to totalPrice and its window, when one is built,
            // gets a fresh unit and is queued first.
            this.totalPrice += this.itemCosts[item];
            FloatingText itemWindow;
            if ((itemWindow = this.buildWindow(this.itemNames[item], 0, false)) != null) {
               itemWindow.winPlayer = this.createUnit((byte) 0);
               this.popupQueue.insertElementAt(itemWindow, 0);
            }

            this.dropWindow = null;
            this.selectedItemWindow = null;
            this.detailWindow = null;
         }
         return;
      }

      if (layer == this.selectedItemWindow) {
         if (action == 2 || action == 3) {
            if (this.menuMode == 1) {
               // Moving the cursor rewrites the detail text with a fixed height of three info
               // lines plus 12, e.g. a line height of 14 gives 54.
               this.detailWindow.setText(null, this.itemNames[index], this.viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
            } else {
               this.detailWindow.setText(null, this.optionNames[index], this.viewWidth, 10 + GameEngine.infoLineHeight * 3 + 2);
            }

            this.detailWindow.refresh();
         }
         return;
      }

      // Any action on a type 7 layer returns to the board and clears pending keys.
      if (layer.layerType == 7) {
         engine.setScreen(this);
         engine.clearKeys();
         return;
      }

      // Remaining layers are generic menus, told apart by the confirmed label; other actions on
      // them are ignored here.
      if (label != null && action == 0) {
         if (label.equals(this.getString(5))) {
            this.titleLabel = this.showPopup(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
            return;
         }

         if (label.equals(this.getString(0))) {
            this.exitLevel(false);
            engine.setScreen(this);
            return;
         }

         if (label.equals(this.getString(42))) {
            this.showTextPage(this.getString(42), this.getString(43), (byte) 3, layer);
            return;
         }

         if (label.equals(this.getString(36))) {
            this.showTextPage(this.getString(36), this.getString(44), (byte) 2, layer);
            return;
         }

         if (label.equals(this.getString(4))) {
            this.showTextPage(this.getString(4), this.getString(10), (byte) 1, layer);
            return;
         }

         if (label.equals(this.getString(3))) {
            this.optionsWindow = this.openSettingsWindow(layer, (byte) 0);
            return;
         }

         if (label.equals(this.getString(24))) {
            this.openSelectWindow(this.collectTargets(this.currentUnit, (byte) 0), (byte) 2, true, layer);
            return;
         }

         if (label.equals(this.getString(41))) {
            this.openSelectWindow(this.collectTargets(this.currentUnit, (byte) 2), (byte) 1, false, layer);
            return;
         }

         // The kind codes 3, 4 and 5 passed here are the menuState values the goodsMenu and
         // useWindow branches later check.
         if (label.equals(this.getString(17))) {
            this.openSelectWindow(this.collectGoods(this.currentUnit, this.currentUnit.inventory, (byte) 3), (byte) 3, false, layer);
            return;
         }

         if (label.equals(this.getString(30))) {
            this.openSelectWindow(this.collectGoods(this.currentUnit, this.currentUnit.inventory, (byte) 4), (byte) 4, true, layer);
            return;
         }

         if (label.equals(this.getString(32))) {
            this.openSelectWindow(this.collectGoods(this.currentUnit, this.currentUnit.inventory, (byte) 5), (byte) 5, false, layer);
            return;
         }

         if (label.equals(this.getString(31))) {
            // Target selection kind 3 with range values 1 and 1.
            this.beginTargetSelect((byte) 3, 1, 1, (byte) 9);
            return;
         }

         if (label.equals(this.getString(25))) {
            this.showUnitStatus(this.currentUnit, layer);
            return;
         }

         if (label.equals(this.getString(26))) {
            this.menuRoot = this.openActionMenu(this.getSkillActions(this.currentUnit), this.actionNames, this.currentUnit, layer);
            return;
         }

         // The command menu closes and the unit under the cursor is stored as selectedUnit while
         // the board returns to mode 0.
         if (label.equals(this.getString(27))) {
            this.hasTarget = true;
            this.currentUnit.selectPlayer();
            this.resetUnitState();
            this.selectedUnit = this.getUnitAt(this.cursorX, this.cursorY);
            this.mode = 0;
            engine.setScreen(this);
            return;
         }

         // Labels 23 and 81 skip every check below and reach the mode 19 switch at the end.
         if (!label.equals(this.getString(23)) && !label.equals(this.getString(81))) {
            if (label.equals(this.getString(76))) {
               // The detail opens only when an item is equipped and it is not a shield; otherwise
               // a timed message appears.
               if (this.currentUnit.equippedItem != 0 && !Player.isShieldItem(this.currentUnit.equippedItem)) {
                  this.openDetail(layer);
                  return;
               }

               this.showTimedMessage(this.getString(106), layer, layer, 1000, -1);
               return;
            }

            if (label.equals(this.getString(29))) {
               this.exitWindow = this.showPopup(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
               return;
            }

            if (label.equals(this.getString(22))) {
               this.sellWindow = this.showPopup(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
               return;
            }

            if (label.equals(this.getString(33))) {
               this.menuPanel.setKeyState((byte) 0, false);
               this.menuPanel.attachTo(layer);
               engine.setScreen(this.menuPanel);
               return;
            }

            if (label.equals(this.getString(1))) {
               this.returnWidget = this.buildSubWindow(label, (byte) 0, null, null);
               this.returnWidget.attachTo(layer);
               engine.setScreen(this.returnWidget);
               return;
            }

            if (label.equals(this.getString(110))) {
               this.rechargeWindow = this.showPopup(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
               return;
            }

            if (label.equals(this.getString(2))) {
               this.loadWindow = this.buildSubWindow(label, (byte) 0, null, null);
               this.loadWindow.attachTo(layer);
               engine.setScreen(this.loadWindow);
               return;
            }

            if (label.equals(this.getString(111))) {
               // In gameState 4 the restore runs without a confirmation, using the same
               // cached-or-record-1 rule as the restore window.
               if (this.gameState == 4) {
                  engine.setScreen(this);
                  byte[] save;
                  if ((save = cachedSave) == null) {
                     save = GameEngine.readRecord("fe3-3", 1);
                  }

                  this.applySave(save, false);
                  return;
               }

               this.restoreWindow = this.showPopup(null, this.formatStringArgs(101, new String[]{label, ""}), null, layer);
               return;
            }

            if (label.equals(this.getString(52))) {
               this.openTutorial();
               return;
            }

            if (label.equals(this.getString(127))) {
               // The confirmation text includes the current ConnectState.status value.
               this.slotConfirm = this.showPopup(null, this.formatString(109, String.valueOf(ConnectState.status)), null, layer);
               return;
            }

            if (label.equals(this.getString(79))) {
               this.dialog = this.openSettingsWindow(layer, (byte) 1);
               return;
            }
            // Unmatched labels change nothing.
            return;
         }

         // Reached only for labels 23 and 81.
         this.mode = 19;
         engine.setScreen(this);
      }
   }
}
