/*
 * Wraps an MIDP Image with a position, a size, an optional grid cell and an anchor-flip mode.
 * Images come from GameEngine's resource data or the jar, optionally through the shared
 * imageCache. A recoloring path instead copies the PNG bytes, swaps or grays palette colors in
 * place and rewrites that chunk's CRC before decoding. Grid cells share the parent's Image and are
 * drawn by clipping the graphics to the cell and shifting the whole picture. applyAnchor places an
 * unclipped image in a viewport, and the draw methods add x and y to the requested point.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImage {
    public Image image;
    /**
     * True for grid cells; such images skip applyAnchor and are drawn through a clip rectangle.
     */
    private boolean clipped;
    /**
     * Top-left corner of the cell inside the shared Image, in pixels.
     */
    private int clipOffsetX;
    private int clipOffsetY;
    public int width;
    public int height;
    public int x;
    public int y;
    /**
     * 1 swaps left and right anchors and 2 swaps top and bottom ones; only applyAnchor reads it.
     */
    public int flipMode;

    public GameImage(String resourceName)
            throws Exception {
        clipped = false;
        (new StringBuffer()).append(resourceName).append(1).toString();
        if (image == null) {
            image = loadImage(resourceName);
        }
        // Throws NullPointerException when loadImage returned null, which is how a missing
        // resource surfaces to the caller.
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    public GameImage(String resourceName, boolean useCache) throws Exception {
        clipped = false;
        // The key is the name with '1' appended, so "hero" is stored as "hero1".
        String cacheKey = new StringBuffer().append(resourceName).append(1).toString();
        if (useCache) {
            image = (Image) imageCache.get(cacheKey);
        }
        if (image == null) {
            GameEngine.log((new StringBuffer()).append(
                    "*****************loadImage*****************************").append(resourceName).toString());
            image = loadImage(resourceName);
            // A failed load leaves image null, and Hashtable refuses null values, so put throws
            // NullPointerException instead of caching the failure.
            if (useCache) {
                imageCache.put(cacheKey, image);
            }
        }
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    public GameImage(String resourceName, int paletteIndex)
            throws Exception {
        clipped = false;
        String cacheKey = new StringBuffer().append(resourceName).append(paletteIndex).toString();
        if (image == null) {
            // paletteIndex 1 loads the plain image; any other value selects a palettes slot for
            // recolorPng, with -1 meaning grayscale.
            if (paletteIndex != 1) {
                image = loadRecoloredImage(resourceName, paletteIndex);
            } else {
                image = loadImage(resourceName);
            }
        }
        // A null result from either loader makes getWidth throw NullPointerException.
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * Selects cell (column, row) of a grid of cellWidth-by-cellHeight cells in the parent. For
     * example, column=2, cellWidth=16 on an unclipped parent gives clipOffsetX=32; offsets add up
     * when cutting from an already clipped image.
     */
    public GameImage(GameImage gameImage, int column, int row, int cellWidth, int cellHeight) {
        clipped = false;
        // The Image is shared, not copied, and x, y and flipMode start at 0.
        image = gameImage.image;
        width = cellWidth;
        height = cellHeight;
        clipOffsetX = column * cellWidth + gameImage.clipOffsetX;
        clipOffsetY = row * cellHeight + gameImage.clipOffsetY;
        clipped = true;
    }

    /**
     * Copies every field of gameImage, sharing its Image, and replaces only flipMode.
     */
    public GameImage(GameImage gameImage, int flip) {
        clipped = false;
        image = gameImage.image;
        width = gameImage.width;
        height = gameImage.height;
        x = gameImage.x;
        y = gameImage.y;
        clipOffsetX = gameImage.clipOffsetX;
        clipOffsetY = gameImage.clipOffsetY;
        clipped = gameImage.clipped;
        flipMode = flip;
    }

    /**
     * RIGHT treats the current x as a margin from the right edge: with viewportW 240, width 40 and
     * x 10, x becomes 190. Calling again turns it back into 10, so call it once per placement.
     * HCENTER gives (240 - 40) >> 1 = 100, because subtraction binds tighter than the shift.
     * BOTTOM and VCENTER ignore the current y, and LEFT or TOP leave x or y as they are.
     */
    public final void applyAnchor(int anchor, int viewportW, int viewportH) {
        if (clipped) {
            return;
        }

        // 13 keeps the horizontal bits (1|4|8); 50 keeps the vertical ones (2|16|32).
        int horizontalAnchor = anchor & 13;
        int verticalAnchor = anchor & 50;
        // With flipMode 1 a right-anchored image falls under the LEFT rule and keeps its x.
        if (flipMode == 1) {
            if ((horizontalAnchor & Graphics.LEFT) != 0) {
                horizontalAnchor = Graphics.RIGHT;
            } else if ((horizontalAnchor & Graphics.RIGHT) != 0) {
                horizontalAnchor = Graphics.LEFT;
            }
        } else if (flipMode == 2) {
            if ((verticalAnchor & Graphics.TOP) != 0) {
                verticalAnchor = Graphics.BOTTOM;
            } else if ((verticalAnchor & Graphics.BOTTOM) != 0) {
                verticalAnchor = Graphics.TOP;
            }
        }
        anchor = horizontalAnchor | verticalAnchor;
        if ((anchor & Graphics.RIGHT) != 0) {
            x = viewportW - this.x - width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x = viewportW - width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y = viewportH - height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y = viewportH - height >> 1;
        }
    }

    public final void move(int deltaX, int deltaY) {
        x += deltaX;
        y += deltaY;
    }

    public final void draw(Graphics graphics, int drawX, int drawY) {
        // 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so drawX, drawY is the top-left corner.
        drawAnchored(graphics, drawX, drawY, 20);
    }

    public final void drawAnchored(Graphics g, int drawX, int drawY, int anchor) {
    	if (image == null) {
        	GameEngine.logError("GameImage.drawImg() error: sourceImage==null");
    		return;
    	}
        // drawImage is called below with anchor 0, which MIDP treats as top-left, so the anchor is
        // applied by hand. For example, RIGHT with width 16 moves drawX left by 16, and HCENTER
        // moves it by 8.
        if (clipped) {
            if ((anchor & Graphics.RIGHT) != 0) {
                drawX -= width;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                drawX -= width >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                drawY -= height;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                drawY -= height >> 1;
            }
            // The clip is saved first because clipRect can only shrink it. Restoring it afterwards
            // keeps later painting from being limited to this cell.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            int finalX = drawX + x;
            int finalY = drawY + y;

            g.clipRect(finalX, finalY, width, height);
            // The whole Image is shifted back by the cell offset so only the cell lands inside the
            // clip: with clipOffsetX 32 and finalX 100, the Image starts at 68 and its columns 32
            // to 47 show at 100 to 115.
            g.drawImage(image, finalX - clipOffsetX, finalY - clipOffsetY, 0);
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        // For unclipped images MIDP applies the anchor itself, with x and y added as an offset.
        g.drawImage(image, drawX + x, drawY + y, anchor);
    }

    // ==================== 调色板系统 ====================
	// 下标 n 为原色表，n+1 为对应的替换色表
    public static final short palettes[][][] = {
            {{44, 61, 124}, {72, 96, 184}, {95, 161, 223}, {170, 234, 252}},
            {{0, 109, 104}, {0, 164, 157}, {136, 201, 157}, {123, 249, 164}},
            {{44, 61, 124}, {72, 96, 184}, {95, 161, 223}, {170, 234, 252}},
            {{98, 29, 29}, {185, 52, 52}, {240, 90, 66}, {252, 197, 170}},
            {{44, 61, 124}, {72, 96, 184}, {95, 161, 223}, {170, 234, 252}},
            {{48, 48, 48}, {115, 115, 115}, {193, 193, 193}, {238, 222, 222}},
            new short[0][], new short[0][],
            {{85, 85, 85}, {129, 113, 96}, {162, 138, 97}, {211, 181, 113}, {247, 234, 150}, {103, 143, 85}, {109, 169, 81}, {136, 198, 85}, {211, 181, 113}, {232, 212, 134}, {247, 234, 150}, {103, 143, 85}, {109, 169, 81}, {136, 194, 85}, {182, 224, 69}, {211, 181, 113}, {232, 212, 134}, {247, 234, 150}, {85, 85, 85}, {129, 113, 96}, {211, 181, 113}, {232, 212, 134}, {103, 143, 85}, {109, 169, 81}, {136, 194, 85}, {75, 74, 73}, {119, 104, 132}, {172, 172, 174}, {212, 218, 205}, {234, 242, 218}},
            {{87, 64, 107}, {132, 110, 146}, {143, 138, 148}, {167, 180, 171}, {191, 210, 228}, {72, 122, 106}, {69, 144, 120}, {72, 165, 121}, {122, 180, 96}, {131, 197, 114}, {139, 210, 128}, {72, 122, 106}, {69, 144, 120}, {72, 165, 121}, {59, 191, 95}, {122, 180, 96}, {131, 197, 114}, {139, 210, 128}, {85, 85, 85}, {129, 113, 96}, {211, 181, 113}, {232, 212, 134}, {103, 143, 85}, {109, 169, 81}, {136, 194, 85}, {74, 84, 116}, {108, 108, 141}, {117, 126, 169}, {162, 157, 173}, {193, 190, 200}}
    };

    public static Hashtable imageCache = new Hashtable();

    // ==================== PNG处理 ====================
    // 替换PNG中PLTE块的颜色（paletteSlot 为 -1 时转灰度），并重新计算该块的CRC
    private static void recolorPng(byte[] pngData, int paletteSlot) {
        try {
            // The first position where the four bytes match marks the chunk type. If none matches,
            // plteOffset stays 0, reading plteOffset - 4 throws, and the catch returns with the
            // palette unchanged.
            int plteOffset = 0;
            for (int i = 0; i < pngData.length - 3; i++) {
                if (pngData[i] == 80 && pngData[i + 1] == 76 && pngData[i + 2] == 84 && pngData[i + 3] == 69) {
                    plteOffset = i;
                    break;
                }
            }
            // The CRC covers the chunk type and data but not the length, so it starts at -1 and
            // takes the four type bytes first.
            int runningCrc = -1;
            for (int i = 0; i < 4; i++) {
                runningCrc = crcUpdate(pngData[plteOffset + i], runningCrc);
            }

            // The length is the big-endian 32-bit value in the four bytes just before the type;
            // each palette entry is three bytes, R, G and B.
            int plteLength = (pngData[plteOffset - 4] & 0xff) << 24 | (pngData[plteOffset - 3] & 0xff) << 16 | (pngData[plteOffset - 2] & 0xff) << 8 | pngData[plteOffset - 1] & 0xff;

            for (int offset = 0; offset < plteLength; offset += 3) {
                int origR = pngData[plteOffset + 4 + offset] & 0xff;
                int origG = pngData[plteOffset + 4 + offset + 1] & 0xff;
                int origB = pngData[plteOffset + 4 + offset + 2] & 0xff;

                // An entry changes only when it exactly matches a source color, and the first
                // match wins. Slots with an empty source table, such as 6, change no color but
                // still get a new CRC.
                if (paletteSlot != -1) {
                    short[][] sourcePalette = palettes[paletteSlot];
                    short[][] targetPalette = palettes[paletteSlot + 1];
                    for (int k = 0; k < sourcePalette.length; k++) {
                        if (sourcePalette[k][0] == origR && sourcePalette[k][1] == origG && sourcePalette[k][2] == origB) {
                            pngData[plteOffset + 4 + offset] = (byte) targetPalette[k][0];
                            pngData[plteOffset + 4 + offset + 1] = (byte) targetPalette[k][1];
                            pngData[plteOffset + 4 + offset + 2] = (byte) targetPalette[k][2];
                            break;
                        }
                    }
                } else {
                    // The gray value is the plain mean, so (44, 61, 124) gives (44 + 61 + 124) / 3
                    // = 76 in every channel.
                    int gray = (origR + origG + origB) / 3;
                    pngData[plteOffset + 4 + offset] = (byte) gray;
                    pngData[plteOffset + 4 + offset + 1] = (byte) gray;
                    pngData[plteOffset + 4 + offset + 2] = (byte) gray;
                }

                // The CRC is fed the bytes after any change, so it matches the data that gets
                // decoded.
                runningCrc = crcUpdate(pngData[plteOffset + 4 + offset], runningCrc);
                runningCrc = crcUpdate(pngData[plteOffset + 4 + offset + 1], runningCrc);
                runningCrc = crcUpdate(pngData[plteOffset + 4 + offset + 2], runningCrc);
            }

            // Inverting completes the CRC, which is stored big-endian in the four bytes right
            // after the chunk data.
            int crc = ~runningCrc;
            pngData[plteOffset + 4 + plteLength] = (byte) (crc >> 24);
            pngData[plteOffset + 4 + plteLength + 1] = (byte) (crc >> 16);
            pngData[plteOffset + 4 + plteLength + 2] = (byte) (crc >> 8);
            pngData[plteOffset + 4 + plteLength + 3] = (byte) crc;
        } catch (Exception ignored) {
        }
    }

    /**
     * Folds one byte into a reflected CRC-32 with polynomial 0xedb88320, the CRC that PNG uses;
     * callers start from -1 and invert the final value.
     */
    private static int crcUpdate(byte b, int crc) {
        int updated = crc;
        updated ^= b & 0xff;
        for (int k = 0; k < 8; k++) {
            if ((updated & 1) != 0) {
                updated = updated >>> 1 ^ 0xedb88320;
            } else {
                updated >>>= 1;
            }
        }
        return updated;
    }

    /**
     * Tries GameEngine.getResourceData for the name plus ".png" first, then the jar resource
     * "/name.png"; a failure is logged and gives null.
     */
    private static Image loadImage(String resourceName) {
        Image image = null;
        try {
            byte[] imgData;
            if ((imgData = GameEngine.getResourceData((new StringBuffer()).append(resourceName).append(".png").toString())) == null) {
                image = Image.createImage((new StringBuffer()).append("/").append(resourceName).append(".png").toString());
            } else {
                image = Image.createImage(imgData, 0, imgData.length);
            }
        } catch (Exception ex) {
            GameEngine.log((new StringBuffer()).append("GameImage.loadImage(String) error  ").append(resourceName).toString());
        }
        return image;
    }

    private static Image loadRecoloredImage(String name, int paletteIdx) {
        byte[] recolored;
        try {
            byte[] data = GameEngine.getResourceData(new StringBuffer().append(name).append(".png").toString());
            if (data == null) {
                data = GameEngine.getImageData(name);
            }
            if (data == null) {
                GameEngine.log(new StringBuffer().append("loadImage(string,int) error: imgData==null!! ").append(name).toString());
                return null;
            }
            // recolorPng edits in place, so it works on a copy and leaves the array GameEngine
            // returned unchanged.
            recolored = new byte[data.length];
            System.arraycopy(data, 0, recolored, 0, data.length);
            recolorPng(recolored, paletteIdx);
        } catch (Exception ex) {
            GameEngine.log(new StringBuffer().append("loadImage(string,int) error: ").append(name).toString());
            return null;
        }
        // createImage sits outside the try, so a decode failure propagates to the constructor
        // instead of returning null.
        return Image.createImage(recolored, 0, recolored.length);
    }
}
