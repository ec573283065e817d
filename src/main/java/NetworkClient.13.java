/*
 * Draws and updates a tile-based tactical map screen: the visible grid of 24-pixel cells with
 * overlay marks and a cursor highlight, a movement path, and a bottom info panel for either the
 * selected unit or the terrain under the cursor. It also runs a scrolling text sequence:
 * startTransition saves gameState, loads wrapped lines and switches to state 8; updateTransition
 * advances the scroll each tick until the lines run out or a key is pressed, then counts down and
 * restores the saved state; drawTransition renders from those same fields. Map drawing reads
 * offsetX/offsetY, tileFlags, markMap and the per-terrain tables, which must be filled before the
 * first draw. onShow sets the soft-key commands from gameState and mode, so it is called again
 * after each state change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NetworkClient extends GameScreen {
    /**
     * Height in pixels of the info panel that drawInfo places directly below the map view. It is
     * public, static and not final, so any code can change it.
     */
    public static byte MARGIN = 37;
    public GameImage[] bossSprites;
    public GameImage[] altTileSprites;
    public FloatingText bgLayer;
    public FloatingText rightPanel;
    public FloatingText[] panels;
    public GameImage[] tiles;
    public GameImage focusTile;
    public GameImage cursorSprite;
    public GameSprite board;
    public GameImage alphaSprite;
    public GameSprite cameraSprite;
    public GameSprite cursorAltAnim;
    public GameSprite arrowFrame;
    public GameSprite cornerAnim;
    public GameSprite attackEffect;
    public GameSprite fireEffect;
    public Player selectedUnit;
    /**
     * Thickness of the path stroke in drawPath; it also sets the path's lineWidth as 12 + cellSize
     * / 4.
     */
    public int cellSize = 8;
    public int insetSize;
    public Vector path;
    /**
     * Computed once when the field is initialised (8 >> 1 = 4), so a later change to cellSize does
     * not update it.
     */
    public int cellHalf = cellSize >> 1;
    public int cursorX;
    public int cursorY;
    public int viewWidth;
    public int viewHeight;
    public int centerX;
    public int centerY;
    /**
     * Pixel position of map cell (0,0) relative to the view; it is negative once the map is
     * scrolled right or down.
     */
    public int offsetX;
    public int offsetY;
    public byte gameState;
    public byte mode;
    public byte currentSide;
    public long clock;
    public int animTimer;
    public boolean busy;
    public boolean blink;
    public boolean blink2;
    public boolean fieldLocked;
    /**
     * Indexed [row][column]; each value selects the tile image in bossSprites or altTileSprites
     * and the entry in terrain.
     */
    public byte[][] tileFlags;
    public int mapRows;
    public int mapCols;
    /**
     * Indexed by currentSide; onShow offers commands in state 11 only when the entry for the
     * current side is 1.
     */
    public byte[] flags = { 1, 0, 0 };
    public int phase = 0;
    /**
     * Same [row][column] layout as tileFlags; a positive entry draws alphaSprite over that cell
     * while fieldLocked is set.
     */
    public byte[][] markMap;
    public int blinkFrame;
    public byte subMode = 0;
    public static byte bossPhase;
    public byte difficulty2;
    public boolean needsRedraw;
    public int targetX;
    public int targetY;
    /**
     * In drawFade, curX is the height of the top band and curY is the top edge of the bottom band;
     * updateScroll moves both toward targetX/targetY.
     */
    public int curX;
    public int curY;
    public int slideSpeed;
    /**
     * Y position of the first visible text row during the transition; it never stays above
     * headerHeight.
     */
    public int scrollPos;
    public int headerHeight;
    public int visibleRows;
    public int firstLine;
    public int lineHeight;
    public static boolean finished2;
    public String[] lines;
    public static GameImage[] scrollSprites;
    public static int scrollOffset;
    public byte savedState;
    public int entryMode;
    public int exitMode;
    /**
     * Per-terrain tables indexed by the value terrainAt returns; a cost of 100 or more makes a
     * cell unselectable in isSelectable.
     */
    public static byte[] bonusAtk;
    public static byte[] bonusDef;
    public static byte[] costs;
    public byte[] terrain;

    /**
     * Draws a 6-pixel-high bar: a black box, a background box inset by 1 pixel, then a fill sized
     * by the ratio of _currentHp to maxHp. For example, width 50, maxHp 40 and _currentHp 13 give
     * an inner width of 48 and a fill of 48*13/40 = 15 pixels.
     */
    public static void drawBar(Graphics g, final Player player,
            final byte _currentHp, final int x, final int y, final int width) {
        final int h = 6, bg = 0x234779, fore = 0xFFBE33;
        GameEngine.setColor(g, 0x000000);
        FloatingText.fillBox(g, x, y, width, h);
        int curWidth = width - (1 << 1);
        int curX = x + 1;
        int curY = y + 1;
        int curH = h - (1 << 1);
        GameEngine.setColor(g, bg);
        FloatingText.fillBox(g, curX, curY, curWidth, curH);
        GameEngine.setColor(g, fore);
        // With maxHp 0 the bar is left empty instead of dividing by zero.
        if (player.maxHp == 0) { return; }
        int w = curWidth * _currentHp / player.maxHp;
        // A unit with any HP left always shows at least one pixel, even when integer division
        // rounds its width down to 0.
        if (_currentHp > 0 && w == 0) { w = 1; }
        FloatingText.fillBox(g, curX, curY, w, curH);
    }

    /**
     * Draws the info panel at y = viewHeight, using row as its left x. Mode 20 shows a single
     * centred line. With a selected unit it shows the unit's job, info panel and level. Otherwise
     * it shows the cursor cell's tile and that terrain's defence and attack bonuses.
     */
    private void drawInfo(final Graphics g, final int row) {
        g.setFont(GameEngine.infoFont);
        int curRow = row, h = MARGIN, curY = viewHeight;
        int offX, offY, infoBackground, border;
        offX = 0;
        infoBackground = 6061751;
        border = 1848415;
        // Units of team 2 get a different panel background and border colour.
        if (selectedUnit != null && selectedUnit.team == 2) {
            infoBackground = 11157567;
            border = 0x400600;
        }
        FloatingText.drawPanel(g, offX, curY, viewWidth, h, 14, infoBackground, border, 0x000000,
                5, 1, 12, 3);
        // The panel sits below the view, so the clip is widened to the whole screen before text is
        // drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        final int textY = curY + 5;
        if (mode == 20) {
            // Shift binds more loosely than subtraction, so this is (screenHeight - textY -
            // infoLineHeight) / 2, which centres one line in the space left below textY.
            int offY2 = screenHeight - textY - GameEngine.infoLineHeight >> 1;
            GameEngine.setColor(g, 0xffffff);
            final String s = subMode == 0 ? GameScreen.getString(139 + difficultyOffset(
                    difficulty2)) : GameScreen.getString(152 + difficultyOffset(difficulty2));
            GameEngine.drawString(g, s, halfWidth, textY + offY2, 17);
            return;
        }
        if (selectedUnit != null) {
            int color3 = 0xffffff;
            GameEngine.setColor(g, color3);
            GameEngine.drawString(g, selectedUnit.jobName, curRow, textY, 0);
            int infoX = curRow
                    + GameEngine.infoFont.stringWidth(selectedUnit.jobName) + 5;
            // The info panel starts at x 40 or later, even when the job name is short.
            if (infoX < 40) {
                infoX = 40;
            }
            selectedUnit.drawInfoPanel(g, infoX, textY + (screenHeight - textY
                    - 24 >> 1), 0, selectedUnit.lastHp, -1, true, true, true);
            offX = row;
            offY = screenHeight - 13 - 1;
            drawLetter2(g, 13, offX, offY, 0);
            offX += 18;
            // level is shown plus one, so a stored level of 0 reads as 1.
            GameEngine.drawText(g, selectedUnit.level + 1 + "", offX, offY
                    + 6, 0, 6);
            return;
        }
        offX = row;
        offY = textY + (screenHeight - textY - 24 >> 1);
        // With no unit selected, the tile image under the cursor is drawn with the bonuses of that
        // cell's terrain to its right.
        bossSprites[tileFlags[cursorY][cursorX]].draw(g, offX, offY);
        offX += 24;
        offY += 24;
        drawLetter2(g, 11, offX, offY, 36);
        offX += 26;
        GameEngine.drawText(g, "+"
                + bonusDef[terrainAt(cursorX, cursorY)], offX, offY - 6, 0, 6);
        offX += GameEngine.getCharsWidth2((byte) 0, "+"
                + bonusDef[terrainAt(cursorX, cursorY)]);
        drawLetter2(g, 2, offX, offY, 36);
        offX += 26;
        GameEngine.drawText(g, "+"
                + bonusAtk[terrainAt(cursorX, cursorY)], offX, offY - 6, 0, 6);

    }

    /**
     * Always returns three strings, in order attack, hit and evade, for player1 equipped as it is
     * against player2. When dontCalcForAll is false, no calculation runs and all three are "--".
     */
    public static String[] computeAttackValues(final Player player1,
            final Player player2, final boolean dontCalcForAll) {
        String value;
        Vector v = new Vector(3);
        for (int i = 0; i < 3; i++) {
            value = "--";
            if (dontCalcForAll) {
                if (i == 0) {
                    value = Player.calcAttack(player1, player1.equippedItem, player2, false)
                            + "";
                }
                if (i == 1) {
                    value = Player.calcHit(player1, player1.equippedItem, player2) + "";
                }
                if (i == 2) {
                    value = Player.calcEvade(player1, player1.equippedItem, player2) + "";
                }
            }
            v.addElement(value);
        }
        String[] atcs = new String[v.size()];
        v.copyInto(atcs);
        return atcs;
    }

    /**
     * Splits the space from x to viewWidth into three equal columns, each with a label frame and
     * its value 26 pixels to the right. For example, viewWidth 176 and x 20 give columns 52 wide
     * starting at 20, 72 and 124.
     */
    public final void drawAttackValues(final Graphics g, final String[] _attackValue,
            int x, int y) {

        if (_attackValue == null) {
            GameEngine.showError("drawAtcValue() error: _attackValue==null");
            return;
        }

        int width = (viewWidth - x) / 3;
        drawLetter2(g, 8, x, y, 20);
        x += 26;
        GameEngine.drawText(g, _attackValue[0], x, y + 6, 0, 6);
        // This adds width - 26 after the earlier 26, so each column starts exactly width pixels
        // after the one before.
        x += width - 26;
        drawLetter2(g, 10, x, y, 20);
        x += 26;
        GameEngine.drawText(g, _attackValue[1], x, y + 6, 0, 6);
        x += width - 26;
        drawLetter2(g, 9, x, y, 20);
        x += 26;
        GameEngine.drawText(g, _attackValue[2], x, y + 6, 0, 6);

    }

    /**
     * Draws one frame of the board sprite; the callers use fixed frame numbers as labels next to
     * numbers.
     */
    public final void drawLetter2(final Graphics g, final int frame, final int x,
            final int y, final int anchor) {
        if (board == null) {
            GameEngine.showError("drawLetter() error: letter ==null!!!");
            return;
        }
        board.draw(g, frame, x, y, anchor);
    }

    /**
     * path holds short[]{column, row} cells; (c << 3) * 3 is c * 24, the cell's pixel position.
     * Each cell draws a half-segment toward its previous cell and one toward its next cell, so
     * adjacent cells join through their centres. Neighbours that are not orthogonally adjacent get
     * no segment. The last cell shows cursorAltAnim instead of an outgoing segment.
     */
    private void drawPath(final Graphics g) {
        if (path != null) {
            g.setColor(0x7B68EE);
            // With cellSize 8 this is 14 pixels long, and push is 10. A half-segment therefore
            // runs from the cell edge 2 pixels past the centre (tx+12), so the two halves overlap
            // there.
            int lineWidth = 12 + cellSize / 4;
            final int push = 24 - lineWidth;
            final int size = path.size();
            for (int i = 0; i < size; i++) {
                short[] pos = (short[]) path.elementAt(i);
                short[] next;
                final int tx = (pos[0] << 3) * 3 + offsetX;
                final int ty = (pos[1] << 3) * 3 + offsetY;
                final int cx = tx + 12;
                final int cy = ty + 12;
                if (i != 0) {
                    short[] prev = (short[]) path.elementAt(i - 1);
                    if (prev[0] == pos[0] + 1) {
                        g.fillRect(tx + push, cy - cellHalf, lineWidth, cellSize);
                    } else if (prev[0] == pos[0] - 1) {
                        g.fillRect(tx, cy - cellHalf, lineWidth, cellSize);
                    } else if (prev[1] == pos[1] + 1) {
                        g.fillRect(cx - cellHalf, ty + push, cellSize, lineWidth);
                    } else if (prev[1] == pos[1] - 1) {
                        g.fillRect(cx - cellHalf, ty, cellSize, lineWidth);
                    }
                }
                if (i == size - 1) {
                    // Resets the clip to the map view before the end-of-path animation is drawn.
                    g.setClip(0, 0, viewWidth, viewHeight);
                    cursorAltAnim.drawCurrentFrame(g, cx, cy, 3);
                } else {
                    next = (short[]) path.elementAt(i + 1);
                    if (next[0] == pos[0] + 1) {
                        g.fillRect(tx + push, cy - cellHalf, lineWidth, cellSize);
                    } else if (next[0] == pos[0] - 1) {
                        g.fillRect(tx, cy - cellHalf, lineWidth, cellSize);
                    } else if (next[1] == pos[1] + 1) {
                        g.fillRect(cx - cellHalf, ty + push, cellSize, lineWidth);
                    } else if (next[1] == pos[1] - 1) {
                        g.fillRect(cx - cellHalf, ty, cellSize, lineWidth);
                    }
                }
            }
        }

    }

    /**
     * Phase 0 draws nothing, and phases 1 to 3 (or any phase while busy) draw only the footer.
     * From phase 4 on, it draws a centred image pair whose top layer alternates between tiles[0]
     * and tiles[1] each time blink2 flips, with captions below.
     */
    private void drawSwitch(final Graphics g) {
        if (phase == 0) {
            return;
        }
        if (phase >= 4 && !busy) {
            int y;
            // blink2 flips only on calls where clock is a multiple of 100.
            if (clock % 100L == 0L) {
                blink2 = !blink2;
            }
            clearScreen(g);
            int offY = 0;
            y = centerY;
            // On screens 128 pixels tall or shorter, the images are raised 3 pixels.
            if (screenHeight <= 128) {
                y -= 3;
            }
            cursorSprite.drawAnchored(g, centerX, y, 3);
            final int curFrame = blink2 ? 0 : 1;
            if (tiles != null) {
                tiles[curFrame].drawAnchored(g, centerX, y, 3);
            }

            y = centerY + (cursorSprite.height >> 1) - 2;
            if (y > viewHeight) {
                y = viewHeight - 2;
            }
            // While another screen is active, the clock still advances by 50 each call, but the
            // captions are skipped.
            if (engine.screen != this) {
                clock += 50L;
                return;
            }
            if (blink && !needsRedraw) {
                drawOutlinedString(g, GameScreen.getString(113), centerX, y, 33, 0xffffff, 0);
            }
            // The bottom caption is dropped when it would overlap the line above it.
            if (y + GameEngine.infoLineHeight > viewHeight) { return; }
            g.setFont(GameEngine.infoFont);
            g.setColor(0xFFFFFF);
            // Only the first 12 characters of string 44 are shown; anchor 33 is BOTTOM|HCENTER, so
            // the text sits on the bottom edge of the view.
            g.drawString(GameScreen.getString(44).substring(0, 12), centerX, viewHeight, 33);
            return;
        }
        drawFooter(g);
    }

    /**
     * Draws only the cells that intersect the view. For example, offsetX -50 with viewWidth 176
     * gives columns 2 to (176+50-1)/24 = 9. Java's % keeps the sign, so initX becomes -2 and
     * column 2 starts at x -2 (2*24 - 50).
     */
    private void drawMap(final Graphics g) {
        int initX = offsetX, initY = offsetY;
        // When offsetX is positive, the map starts to the right of the view's edge; this quotient
        // is then 0 or less, so drawing starts at column 0 and at x offsetX.
        int startX = -initX / 24;
        if (startX < 0) {
            startX = 0;
        }
        int endX = (viewWidth - initX - 1) / 24;
        if (endX >= mapCols) {
            endX = mapCols - 1;
        }
        int startY = -initY / 24;
        if (startY < 0) {
            startY = 0;
        }
        int endY = (viewHeight - initY - 1) / 24;
        if (endY >= mapRows) {
            endY = mapRows - 1;
        }
        if (initX < 0) {
            initX %= 24;
        }
        if (initY < 0) {
            initY %= 24;
        }

        int x, y = initY;
        // Mode 20 draws the map with the alternate tile set.
        GameImage[] tiles_ = mode == 20 ? altTileSprites : bossSprites;
        for (int i = startY; i <= endY; i++, y += 24) {
            x = initX;
            for (int j = startX; j <= endX; j++, x += 24) {
                tiles_[tileFlags[i][j]].draw(g, x, y);
                if (fieldLocked && markMap[i][j] > 0) {
                    // A nonzero insetSize limits the overlay to a square shrunk by insetSize on
                    // every side; the clip is reset right afterwards so the next tiles are not cut
                    // off.
                    if (insetSize != 0) {
                        g.clipRect(x + insetSize, y + insetSize,
                                24 - insetSize * 2,
                                24 - insetSize * 2);
                    }
                    alphaSprite.draw(g, x, y);
                    if (insetSize != 0) {
                        g.setClip(0, 0, viewWidth, viewHeight);
                    }
                }
            }

        }
        // In mode 21 the cell at cameraSprite's map position is filled blue if it can be chosen
        // and red if not, covering that tile.
        if (mode == 21) {
            if (isSelectable()) {
                g.setColor(0x1C82F5);
            } else {
                g.setColor(0xFF0000);
            }
            g.fillRect(cameraSprite.x + offsetX, cameraSprite.y + offsetY, 24, 24);
        }
    }

    /**
     * True only when the cursor cell's terrain cost is below 100 and getModel2 returns null for
     * that cell.
     */
    private boolean isSelectable() {
        if (costs[terrainAt(cursorX, cursorY)] < 100 && getModel2(cursorX, cursorY) == null) {
            return true;
        }
        return false;
    }

    /**
     * Key 0 draws the frame at x 0 with anchor 36 (BOTTOM|LEFT), and key 1 draws it at x
     * screenWidth with anchor 40 (BOTTOM|RIGHT). Despite its name, offY holds the x position.
     */
    public final void drawSideButton(final Graphics g, final int key, final int frame, int y) {
        int offY = 0, animIndex = 0;
        if (key == 0) {
            animIndex = 36;
        } else if (key == 1) {
            offY = screenWidth;
            animIndex = 40;
        }
        arrowFrame.draw(g, frame, offY, y, animIndex);
    }

    public final void onShow() {
        // Only the screen the engine is currently showing may change the commands.
        if (engine.screen != this) { return; }
        engine.clearCommands();
        String strCmd, strSelect;
        strCmd = strSelect = null;

        switch (gameState) {
            case 8:
                engine.setCommands(GameScreen.getString(8), strCmd);
                break;
            case 11:
                // In state 11, commands appear only when the current side's flags entry is 1;
                // otherwise they stay cleared.
                if (flags[currentSide] == 1) {
                    switch (mode) {
                        case 0:
                            engine.setCommands(GameScreen.getString(28), strCmd);
                            // Mode 0 returns directly after setting a single command.
                            return;
                        case 1:
                        case 6:
                        case 7:
                        case 9:
                        case 21:
                        case 22:
                            strSelect = GameScreen.getString(6);
                            strCmd = GameScreen.getString(9);
                            break;
                        case 20:
                            strSelect = GameScreen.getString(6);
                            break;
                        // Any other mode returns with every command cleared.
                        default:
                            return;
                    }
                    engine.setCommands(strSelect, strCmd);
                }
                break;
            case 29:
            case 32:
                engine.setCommands(strSelect, GameScreen.getString(9));
                break;
        }
    }

    private void drawFooter(final Graphics g) {
        g.setFont(GameEngine.infoFont);
        clearScreen(g);
        g.setColor(0xffffff);
        GameEngine.drawString(g, GameScreen.getString(20), 0, screenHeight - 6, 36);
        g.setColor(0x044404);
        g.fillRect(0, screenHeight - 6, screenWidth + 4, 5);
        g.setColor(0x138413);
        g.fillRect(0, screenHeight - 6 + 1, screenWidth + 4, 3);
        g.setColor(0xD8E2D8);
        g.fillRect(0, screenHeight - 6 + 2, screenWidth + 4, 1);
    }

    /**
     * Five nested fills, each inset one more pixel, leave 1-pixel rings of black, white, grey and
     * light grey around a black interior. For example, a 40x30 box has a 32x22 interior.
     */
    public static void drawFrameBox(final Graphics g, final int x, final int y,
            final int width, final int height) {
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.fillRect(x + (1 << 0), y + (1 << 0), width - (1 << 1), height
                - (1 << 1));
        g.setColor(0x8F97A1);
        g.fillRect(x + (1 << 1), y + (1 << 1), width - (1 << 2), height
                - (1 << 2));
        g.setColor(0xC7CED6);
        g.fillRect(x + (1 << 1) + (1 << 0), y + (1 << 1) + (1 << 0), width
                - (1 << 2) - (1 << 1), height - (1 << 2) - (1 << 1));
        g.setColor(0x000000);
        g.fillRect(x + (1 << 2), y + (1 << 2), width - (1 << 3), height
                - (1 << 3));

    }

    /**
     * Interpolates each channel linearly, returning begin_rgb at step 0 and end_rgb at step steps
     * exactly.
     */
    public static int blendColor(final int begin_rgb, final int end_rgb,
            final int curStep, final int steps) {
        if (curStep == 0) {
            return begin_rgb;
        } else if (curStep == steps) { return end_rgb; }
        final int rgb1 = begin_rgb;
        final int begin_r = rgb1 & 0xFF0000;
        final int begin_g = rgb1 & 0xFF00;
        final int begin_b = rgb1 & 0xFF;
        int rgb2 = end_rgb;
        // Channels stay in place and are not shifted down; the mask then drops the fraction that
        // the division pushes into the lower channel's bits. For example, black to white at step 3
        // of 6 gives red 0xFF0000*3/6 = 0x7F8000, masked to 0x7F0000, and a final result of
        // 0x7F7F7F.
        rgb2 = (rgb2 & 0xFF0000) - begin_r;
        rgb2 = rgb2 * curStep / steps;
        rgb2 &= 0xFF0000;
        rgb2 += begin_r;
        int rgb3 = end_rgb;
        rgb3 = (rgb3 & 0xFF00) - begin_g;
        rgb3 = rgb3 * curStep / steps;
        rgb3 &= 0xFF00;
        rgb3 += begin_g;
        int rgb4 = end_rgb;
        rgb4 = (rgb4 & 0xFF) - begin_b;
        rgb4 = rgb4 * curStep / steps;
        rgb4 += begin_b;
        return rgb2 | rgb3 | rgb4;
    }

    /**
     * Drawing the text in the back colour at the four diagonal offsets, then in the front colour
     * on top, leaves a 1-pixel outline.
     */
    private static void drawOutlinedString(final Graphics g, final String text, int x, int y,
            int anchor, final int func_color, final int backGetSize_color) {
        g.setFont(GameEngine.infoFont);
        g.setColor(backGetSize_color);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(func_color);
        g.drawString(text, x, y, anchor);
    }

    private static void drawGaugeSimple(final Graphics g, final int color,
            final int curValue, final int max, final int dir, final int x,
            final int y, final int w, final int h) {
        drawGauge(g, color, curValue, max, dir, x, y, w, h, false);
    }

    /**
     * Draws a wipe made of 10 strips, each about w/10+1 wide (h when switchXY swaps the axes).
     * Each strip is filled in proportion to curValue/max: from its start when dir is 0, and only
     * the remaining part at its far end when dir is 1. For example, w 176 gives strips of 18;
     * curValue 3 of max 6 fills 9 pixels of each strip.
     */
    private static void drawGauge(final Graphics g, final int color,
            final int curValue, final int max, final int dir, final int x,
            final int y, final int w, final int h, final boolean switchXY) {
        int steps = 10;
        int _w;

        int eachStepWidth = (switchXY ? h : w) / steps + 1;
        int eachStepHeight = switchXY ? w : h;
        int curWidth = 0;
        int _max = max;
        int _curValue = curValue;

        for (int i = 0; i < steps; i++) {
            // When curValue is at or above max, the full strip is used and no division runs, so
            // max 0 with curValue 0 is handled.
            _w = _curValue >= _max ? eachStepWidth : eachStepWidth
                    * _curValue / _max;
            if (dir == 1) {
                curWidth = i * eachStepWidth;
                curWidth += _w;
                _w = eachStepWidth - _w;
            } else {
                curWidth = i * eachStepWidth;
            }
            GameEngine.setColor(g, color);
            if (!switchXY) {
                g.fillRect(x + curWidth, y, _w, eachStepHeight);
            } else {
                g.fillRect(x, y + curWidth, eachStepHeight, _w);
            }
        }
    }

    /**
     * Fills the screen above curX and below curY with one colour, leaving an open band between
     * them.
     */
    private void drawFade(final Graphics g, final int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (curX > 0) {
            g.setColor(color);
            g.fillRect(0, 0, screenWidth, curX);
        }
        if (curY < screenHeight) {
            g.setColor(color);
            g.fillRect(0, curY, screenWidth, screenHeight - curY);
        }
    }

    private void setScroll(final int curX, final int curY, final int targetX,
            final int targetY, final int slideSpeed) {
        this.curX = curX;
        this.curY = curY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.slideSpeed = slideSpeed;
    }

    /**
     * Moves curX and curY half the remaining distance per call, at least 1 and at most the speed;
     * slideSpeed -1 means 100. For example, speed 15 and a distance of 100 move 15, while a
     * distance of 10 moves 5. A step never exceeds half the distance, so the second check never
     * reverses a move. needsRedraw stays true while either coordinate is still moving.
     */
    private void updateScroll() {
        int speed;

        needsRedraw = false;
        speed = slideSpeed != -1 ? slideSpeed : 100;
        if (curX != targetX) {
            if (curX <= targetX) {
                curX += Math.min(speed, Math.max(1, (targetX - curX) >> 1));
            }
            if (curX > targetX) {
                curX -= Math.min(speed, Math.max(1, (curX - targetX) >> 1));
            }
            needsRedraw = true;
        }
        if (curY != targetY) {
            if (curY <= targetY) {
                curY += Math.min(speed, Math.max(1, (targetY - curY) >> 1));
            }
            if (curY > targetY) {
                curY -= Math.min(speed, Math.max(1, (curY - targetY) >> 1));
            }
            needsRedraw = true;
        }
    }

    /**
     * Entry and exit mode 3 are both treated as mode 1. The current gameState is saved so
     * updateTransition can restore it.
     */
    private void startTransition(final int enemyType, final int effect, final int deployMode)
            throws Exception {
        blinkFrame = 0;
        scrollOffset = 0;
        this.entryMode = effect;
        this.exitMode = deployMode;
        if (this.entryMode == 3) {
            this.entryMode = 1;
        }
        if (this.exitMode == 3) {
            this.exitMode = 1;
        }

        savedState = gameState;

        try {
            focusTile = null;
            if (enemyType == 0) {
                scrollSprites = null;
            }
        } catch (final Exception _ex) {
            scrollSprites = null;
        }

        lineHeight = GameEngine.labelLineHeight;
        // headerHeight reserves space at the top for the focus image. Without one, the whole
        // screen holds text, and animTimer starts at 6, which already ends the wait phase for
        // entry modes other than 2.
        if (focusTile != null) {
            headerHeight = focusTile.height;
            animTimer = 0;
            visibleRows = (screenHeight - focusTile.height) / lineHeight;
        } else {
            headerHeight = 0;
            animTimer = 6;
            visibleRows = screenHeight / lineHeight;
        }
        // Type 4 picks its text from subMode and bossPhase; if subMode is neither 0 nor 1, lines
        // keeps its previous value.
        if (enemyType == 4) {
            if (subMode == 0) {
                lines = GameScreen.wrapText(GameScreen.getString(553), screenWidth, GameEngine.labelFont);
            } else if (subMode == 1 && bossPhase < 7) {
                lines = GameScreen.wrapText(GameScreen.getString(554), screenWidth, GameEngine.labelFont);
            } else if (subMode == 1 && bossPhase >= 7) {
                lines = GameScreen.wrapText(GameScreen.getString(555), screenWidth, GameEngine.labelFont);
            }
        } else {
        	lines = GameScreen.wrapText(GameScreen.getString(519 + enemyType), screenWidth, GameEngine.labelFont);
        }
        // The text starts one line above the bottom and scrolls upward from there.
        scrollPos = screenHeight - lineHeight;
        firstLine = 0;
        finished2 = false;
        // Keys are cleared so that a key still held when the sequence starts does not skip it at
        // once.
        engine.clearKeys();
        gameState = 8;
        onShow();

    }

    private void updateTransition() throws Exception {
        // The header banner slides in one pixel per tick until scrollOffset reaches sprite 1's
        // width. blinkFrame cycles from 0 to two less than sprite 0's width to scroll the tiled
        // strips.
        if (scrollSprites != null && scrollOffset < scrollSprites[1].width) {
            blinkFrame++;
            scrollOffset++;
            if (blinkFrame == scrollSprites[0].width - 1) {
                blinkFrame = 0;
            }
        }
        // After finishing, animTimer counts down the fade-out. Below 0, the saved state and its
        // commands come back, state 4 starts a vertical slide from the middle, and the text
        // resources are released.
        if (finished2) {
            animTimer--;
            if (animTimer < 0) {
                animTimer = 0;
                gameState = savedState;
                onShow();
                if (gameState == 4) {
                    setScroll(halfHeight, halfHeight, 0, screenHeight, 15);
                }
                focusTile = null;
                lines = null;
                scrollSprites = null;

                System.gc();
            }
        } else {
            // This is equivalent to: wait until animTimer reaches 40 in entry mode 2, or 6
            // otherwise; after that, scroll one pixel per tick.
            if ((entryMode != 2 || animTimer < 40) && (entryMode == 2 || animTimer < 6)) {
                animTimer++;
            } else {
                scrollPos--;
                // When the top row leaves the header edge, scrollPos moves down one line and
                // firstLine advances, keeping the text continuous. For example, with headerHeight
                // 0 and lineHeight 16, scrollPos -1 becomes 15.
                if (scrollPos < headerHeight) {
                    scrollPos = headerHeight + lineHeight - (headerHeight - scrollPos);
                    firstLine++;
                }
            }
            // The sequence ends when every line has scrolled away or key 16 or key 1024 is
            // pressed.
            if (firstLine >= lines.length || engine.isKeyPressed(16)
                    || engine.isKeyPressed(1024)) {
                finished2 = true;
                // A fade-out of 40 ticks (exit mode 2) or 6 ticks runs only if there is a focus
                // image or unread text; otherwise the state is restored on the next tick.
                if (focusTile != null || firstLine < lines.length) {
                    if (exitMode == 2) {
                        animTimer = 40;
                    } else {
                        animTimer = 6;
                    }
                } else {
                    animTimer = 0;
                    engine.clearKeys();
                }
            }
        }
    }

    private void drawTransition(final Graphics g) {
        int rowY;

        g.setFont(GameEngine.labelFont);
        clearScreen(g);
        if (focusTile != null) {
            if (scrollSprites != null) {
            	GameEngine.setColor(g, 0xA91A27);
                g.fillRect(0, 0, screenWidth, headerHeight);

                GameEngine.setColor(g, 0xCE3143);
                g.fillRect(0, 0, screenWidth, headerHeight / 2);
                rowY = scrollSprites[0].width;
                // The loop adds rowY - 1 and then 1, so tiles sit exactly one sprite width apart.
                // The top strip shifts left as blinkFrame grows and the bottom strip shifts right.
                for (int i = 0 - blinkFrame; i < viewWidth; i += rowY - 1, i++) {
                    scrollSprites[0].draw(g, i, 0);
                }
                rowY = scrollSprites[2].width;
                for (int i = blinkFrame - scrollSprites[2].width; i < viewWidth; i += rowY - 1, i++) {
                    scrollSprites[2].draw(g, i, headerHeight - scrollSprites[2].height);
                }

                scrollSprites[1].draw(g, scrollOffset - scrollSprites[1].width, 0);
            }
            // The focus image is drawn plainly once the wait phase is over. Before that, or during
            // the fade-out, a strip wipe over the whole screen or the header is added depending on
            // the entry or exit mode.
            if (!finished2 && (entryMode == 2 && animTimer >= 40 || entryMode != 2 && animTimer >= 6)) {
                if (scrollSprites != null) {
                    focusTile.drawAnchored(g, screenWidth, 0, 24);
                } else {
                    focusTile.drawAnchored(g, halfWidth, 0, 17);
                }
            } else if ((exitMode != 2 || !finished2) && (entryMode != 2 || finished2)) {
                if (exitMode == 3 && finished2 || entryMode == 3 && !finished2) {
                    focusTile.drawAnchored(g, halfWidth, 0, 17);
                } else {
                    if (scrollSprites != null) {
                        focusTile.drawAnchored(g, screenWidth, 0, 24);
                    } else {
                        focusTile.drawAnchored(g, halfWidth, 0, 17);
                    }
                    if (finished2) {
                        if (exitMode == 1 && animTimer <= 6) {
                            drawGaugeSimple(g, 0, 6 - animTimer, 6, 0, 0, 0, screenWidth, screenHeight);
                        }
                    } else if (entryMode == 0) {
                        if (animTimer <= 6) {
                            drawGaugeSimple(g, 0, animTimer, 6, 1, 0, 0, screenWidth, screenHeight);
                        }
                    } else if (entryMode == 1 && animTimer <= 6) {
                        drawGaugeSimple(g, 0, animTimer, 6, 1, 0, 0, screenWidth, focusTile.height);
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int _animTimer = animTimer;
        // In exit mode 2, 24 ticks are taken off the fade-out timer before it darkens the text.
        if (finished2 && exitMode == 2) {
            _animTimer -= 24;
            if (_animTimer < 0) {
                _animTimer = 0;
            }
        }
        rowY = scrollPos;
        for (int i = firstLine; i < firstLine + visibleRows && i < lines.length
                && rowY < screenHeight - lineHeight; i++, rowY += lineHeight) {
            int cy = lineHeight;
            // Rows within one lineHeight of the header or of the bottom margin blend from black by
            // their visible height. For example, with lineHeight 16, cy 8 gives 0x7F7F7F.
            if (rowY < headerHeight + lineHeight) {
                cy = rowY - headerHeight;
            } else if (rowY + lineHeight > screenHeight - lineHeight) {
                cy = screenHeight - lineHeight - rowY;
            }
            int color = cy >= lineHeight ? 0xffffff : blendColor(0x000000,
                    0xffffff, cy, lineHeight);
            // During the fade-out, every row is also blended toward black as the timer falls from
            // 6 to 0.
            if (finished2) {
                color = blendColor(0x000000, color, _animTimer, 6);
            }
            g.setColor(color);
            GameEngine.drawString(g, lines[i], halfWidth, rowY + 3, 17);
        }
    }

    /**
     * Maps a cell's tile index to its terrain type through the terrain table; x is the column and
     * y is the row, with no bounds check.
     */
    public final byte terrainAt(final int x, final int y) {
        return terrain[tileFlags[y][x]];
    }
}
