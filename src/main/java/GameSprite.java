/*
 * Holds a sprite's frames, its animation state and its screen position, and covers both image
 * sprites and drawn effects such as particle bursts, rings, beams, bouncing text and rush bars.
 * Image sprites are built from a ".sp" layout resource plus a sheet image or numbered images;
 * their frameSequence lists raw frame indices and frameIndex points into it. Each update call adds
 * 50 to frameTimer and advances the state that the type value selects. draw, drawCurrentFrame and
 * drawByType then render from that same state. Copies made by the copy constructor share their
 * frame and sequence arrays with the source.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameSprite {

	public GameImage[] frames;
	/**
	 * Animation order: each entry is an index into frames, while frameIndex is a position in this
	 * array, not in frames.
	 */
	private byte[] frameSequence;
	public int frameIndex;
	/**
	 * Selects behaviour in update and drawing: 0 frame animation, 1, 3 and 7 rings, 2 and 4
	 * particles, 5 text, 6 beam, 8 and 9 rush bars.
	 */
	public byte type;
	/**
	 * Sequences read from the layout file; selectSequence copies one into frameSequence, and
	 * loading starts on entry 0.
	 */
	public byte[][] frameSequences;
	/** index of the sequence last chosen by selectSequence */
	public int sequence;
	public int width;
	public int height;
	public int x;
	public int y;
	/**
	 * overlay is drawn before this sprite's frame and underlay after it, and both are set to the
	 * same frame index first.
	 */
	public GameSprite overlay;
	public GameSprite underlay;
	/**
	 * Drawn against the right screen edge, at this sprite's y when pinnedRight is set and at
	 * pinnedY otherwise.
	 */
	public GameImage rightFrame;
	public boolean pinnedRight = false;
	public int pinnedY;
	/**
	 * Set when nextFrame steps exactly past the last sequence entry, and cleared by setFrame,
	 * setFrameSequence and selectSequence.
	 */
	boolean frameEnded;
	/**
	 * Drawn only while the current sequence entry is frame 0.
	 */
	public GameImage badge;
	public boolean visible;
	public int velocityY;
	public int offsetY;
	/**
	 * For the default types -1 loops forever and 0 stops frame stepping; for type 5, -1 selects
	 * the bounce; for types 8 and 9 it counts the updates left to draw.
	 */
	public int repeatCount; /** number of loops for animation type effects**/
	/**
	 * Grows by 50 on each update and is compared with frameDuration, so a duration of 150 lasts
	 * three updates.
	 */
	public int frameTimer;
	public int frameDuration;
	/**
	 * Per type: ring stage 0 to 2, horizontal step per update, or beam orientation.
	 */
	public int phase;
	public int stepSize;
	public boolean active;
	public boolean finishOnEnd;
	/**
	 * -1 means off; update counts it down only while it is 0 or more, so it stops at -1, and
	 * drawing jitters while it is above 0.
	 */
	public int shakeTime;
	public int color;
	public String text;
	public int textFont;
	public int[][] particlePositions; // 20x[x,y]
	/**
	 * Same fixed point units as the positions, added to them on each update.
	 */
	public short[][] particleVelocities;
	public byte[] particleSizes;
	public boolean[] particleAlive;
	public boolean onTop;
	public boolean bobbing;
	public int tickCount;
	
	/**
	 * Loads with palette 1, using the image name as the layout name too.
	 */
	public GameSprite(String imgName) throws Exception {
		frameIndex = 0;
		x = 0;
		y = 0;
		visible = true;
		type = 0;
		active = true;
		shakeTime = -1;
		color = 0xFFE000; /** default yellow**/
		loadSprite(imgName,null,1);
	}

	/**
	 * Uses the given images in order, with the sequence 0, 1, 2 and so on, and takes its size from
	 * the first image, so an empty array fails there.
	 */
	public GameSprite(GameImage[] imgList) {
		frameIndex = 0;
		x = 0;
		y = 0;
		visible = true;
		type = 0;
		active = true;
		shakeTime = -1;
		color = 0xFFE000;
		frames = imgList;
		frameSequence = new byte[imgList.length];
		for (byte i = 0; i < imgList.length; i++) {
			frameSequence[i] = i;
		}
		width = imgList[0].width;
		height = imgList[0].height;
	}

	public GameSprite(String imgName, byte paletteIndex) throws Exception {
		frameIndex = 0;
		x = 0;
		y = 0;
		visible = true;
		type = 0;
		active = true;
		shakeTime = -1;
		color = 0xFFE000;
		loadSprite(imgName,null,paletteIndex);
	}

	/**
	 * Lets a sprite read its frame layout from a resource other than its image.
	 */
	public GameSprite(String imageName, String layoutName, byte paletteIndex) throws Exception {
		frameIndex = 0;
		x = 0;
		y = 0;
		visible = true;
		type = 0;
		active = true;
		shakeTime = -1;
		color = 0xFFE000;
		loadSprite(imageName,layoutName,paletteIndex);
	}

	/**
	 * Shares the source's frames, frameSequence and frameSequences arrays by reference and copies
	 * its position and timing, but keeps the default type, color, text and particle state.
	 */
	public GameSprite(GameSprite src) {
		if (src == null) {
			GameEngine.logError("GameSprite(GameSprite) creates error: the pass GameSprite is null!!");
		}
		frameIndex = 0;
		x = 0;
		y = 0;
		visible = true;
		type = 0;
		active = true;
		shakeTime = -1;
		color = 0xFFE000;
		frames = src.frames;
		frameSequence = src.frameSequence;
		frameIndex = src.frameIndex;
		x = src.x;
		y = src.y;
		offsetY = src.offsetY;
		visible = src.visible;
		width = src.width;
		height = src.height;
		frameDuration = src.frameDuration;
		frameSequences = src.frameSequences;
		frameEnded = false;
	}

	/**
	 * A sprite with a size but no frames, as used by text and effect sprites.
	 */
	public GameSprite(int w, int h) {
		frameIndex = 0;
		x = 0;
		y = 0;
		visible = true;
		type = 0;
		active = true;
		shakeTime = -1;
		color = 0xFFE000;
		width = w;
		height = h;
		frameEnded = false;
	}

	/**
	 * Counts positions in the current sequence, which may differ from the raw frame count.
	 */
	public final int getFrameSequenceLength() {
		if (frameSequence == null) {
			GameEngine.logError("GameSprite.getFrameSequenceLength() error: curFrameSequence==null");
		}
		return frameSequence.length;
	}

	public final int getRawFrameCount() {
		if (frames == null) {
			GameEngine.logError("GameSprite.getRawFrameCount() error: framesList==null");
		}
		return frames.length;
	}

	/**
	 * idx is a sequence position; a value at or past the sequence length is ignored.
	 */
	public final void setFrame(int idx) {
		if (frameSequence == null) {
			GameEngine.logError("GameSprite.setFrame(int) error: curFrameSequence==null");
		}
		if (idx < frameSequence.length) {
			frameIndex = (byte) idx;
			frameEnded = false;
		}
	}

	/**
	 * Wraps to position 0. With a sequence of 4, stepping from 3 to 4 sets frameEnded and resets
	 * to 0; any larger value, reached only from an index already out of range, clears it.
	 */
	public final void nextFrame() {
		if (frameSequence == null) {
			GameEngine.logError("GameSprite.nextFrame() error: curFrameSequence==null");
		}
		frameIndex++;
		if (frameIndex >= frameSequence.length) {
			if (frameIndex == frameSequence.length) {
				frameEnded = true;
			} else {
				frameEnded = false;
			}
			frameIndex = 0;
		}
	}

	/**
	 * Keeps the array by reference and restarts the animation and its timer.
	 */
	public final void setFrameSequence(byte[] seq) {
		if (seq == null) {
			GameEngine.logError("setFrameSequece() error: seq=null!!");
		}
		frameSequence = seq;
		frameIndex = 0;
		frameTimer = 0;
		frameEnded = false;
	}

	/**
	 * Ignored when there are no sequences or seqIndex is too large. With offset set, a fresh array
	 * is built with half the raw frame count added, so with 16 frames the sequence {0,1,2} becomes
	 * {8,9,10} and frameSequences stays unchanged.
	 */
	public final void selectSequence(int seqIndex, boolean offset) {
		if (frameSequences != null && seqIndex < frameSequences.length) {
			frameEnded = false;
			sequence = seqIndex;
			byte[] seq = frameSequences[seqIndex];
			if (offset) {
				byte[] offsetSeq = new byte[seq.length];
				for (int i = 0; i < offsetSeq.length; i++) {
					offsetSeq[i] = (byte)(seq[i] + getRawFrameCount() / 2);
				}
				seq = offsetSeq;
			}
			setFrameSequence(seq);
		}
	}

	/**
	 * The short casts wrap any value outside -32768 to 32767.
	 */
	public final void setPosition(int px, int py) {
		x = (short) px;
		y = (short) py;
	}

	/**
	 * Reads the layout stream in order: frame count, cell width and height, a source index and
	 * flip mode per frame, an anchor byte, sequences with a duration, and then optional offsets.
	 */
	private final void loadSprite(String imageName, String layoutName,int paletteIndex) throws Exception {
		GameEngine.log("LoadSprite(name1):" + imageName);
		if (layoutName == null) {
			layoutName = imageName;
		}
		// Both boss variants share the one boss.sp layout file while keeping their own images from
		// imageName.
		if (layoutName.equals("boss1") || layoutName.equals("boss2")) {
			layoutName = "boss";
		}
		GameEngine.log("LoadSprite(name2):" + layoutName);
		InputStream in = GameEngine.getResourceStream(layoutName + ".sp");
		// A signed byte, so at most 127 frames.
		byte frameCount = (byte) in.read();
		width = (byte) in.read();
		height = (byte) in.read();
		frames = new GameImage[frameCount];
		GameImage[] spriteList = new GameImage[frameCount];
		// Cuts the sheet row by row into width by height cells: a 64 by 32 sheet with 16 by 16
		// cells gives cells 0 to 3 in the top row and 4 to 7 below. Any exception here switches to
		// numbered images.
		try {            
			GameImage mainImg = new GameImage(imageName,paletteIndex);
			int cols = mainImg.width / width;
			int rows = mainImg.height / height;
			int count = 0;
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					spriteList[count] = new GameImage(mainImg,c,r,width,height);
					count++;
				}
			}
		} catch (Exception e) {
			// no sheet image: load the frames as separate numbered images
			GameEngine.log("LoadSprite: <<<<<<<<<<<<_00~_09>>>>>>>>>>"+imageName);
			try {
				GameEngine.log("LoadSprites1_00~_spriteNum=" + frameCount);
					// Names are zero padded to two digits, such as name_07 and name_12; palette 1
					// uses the one-argument image constructor.
					for (int i = 0; i < frameCount; i++) {
						StringBuffer nameBuf = new StringBuffer(imageName);
						nameBuf.append('_');
						if (i < 10) {
							nameBuf.append('0');
						}
						nameBuf.append(i);
						if (paletteIndex == 1) {
							spriteList[i] = new GameImage(nameBuf.toString());
						} else {
							spriteList[i] = new GameImage(nameBuf.toString(),paletteIndex);
						}
					}
			} catch (Exception ex) {
				// Frames that failed to load stay null and fail when they are built below.
				GameEngine.logError("LoadSprite: frame image missing " + imageName, ex);
			}
		}
		GameEngine.log("111111111111LoadSprites1_00~_spriteNum=" + frameCount);
		for (int i = 0; i < frameCount; i++) {
			// Each final frame is built from an entry of spriteList picked by srcIdx and the value
			// flipMode; an index outside frameCount, or a slot left null because the sheet held fewer
			// cells, fails here.
			int srcIdx = in.read();
			int flipMode = in.read();
			frames[i] = new GameImage(spriteList[srcIdx],flipMode);
		}
		int anchor;
		// 0 leaves frames as they are, and so does the -1 returned at the end of the stream.
		if ((anchor = in.read()) > 0) {
			for (int i = 0; i < frameCount; i++) {
				frames[i].applyAnchor(anchor,width,height);
			}
		}
		int sequenceCount = 0;
		if ((sequenceCount = in.read()) > 0) {
			frameSequences = new byte[sequenceCount][];
			// The byte counts 50-unit steps to match update, so 3 gives 150.
			frameDuration = in.read() * 50;
			for (int i = 0; i < sequenceCount; i++) {
				int seqLen = in.read();
				frameSequences[i] = new byte[seqLen];
				for (int j = 0; j < seqLen; j++) {
					frameSequences[i][j] = (byte) in.read();
				}
			}
		}
		// Per-frame offset pairs, added to each frame's x and y, are optional; reading stops at the
		// first pair with a -1 byte, which also covers running past the end of the stream.
		for (int i = 0; i < frameCount; i++) {
			byte frameOffsetX = (byte) in.read();
			byte frameOffsetY = (byte) in.read();
			if (frameOffsetX != -1 && frameOffsetY != -1) {
				frames[i].move(frameOffsetX,frameOffsetY);
			} else {
				break;
			}
		}
		in.close();
		if (frameSequences != null) {
			frameSequence = frameSequences[0];
		} else {
			frameSequence = new byte[frameCount];
			for (byte i = 0; i < frameCount; i++) {
				frameSequence[i] = i;
			}
		}
	}

	/**
	 * index is a raw frame index, not a sequence position. Effect and rush types are sent to their
	 * own drawing, and for other types a bad index is logged and nothing is drawn.
	 */
	public final void draw(Graphics g,int index,int dx,int dy,int anchor) {
		if (type == 2 || type == 4 || type == 3 || type == 7) {
			drawByType(g,dx,dy);
		} else if (type == 8 || type == 9) {
			drawRushBar(g,dx,dy);
		} else {
			if (visible) {
				dx += x;
				dy += y;
				if (frames == null) {
					GameEngine.logError("GameSprite.drawSprite() error: framesList==null");
					return;
				}
				if (index < 0 || index >= frames.length) {
					GameEngine.logError("GameSprite.drawSprite() error: index( " + index + ")out of size!!");
					return;
				}
				if (frames[index] == null) {
					GameEngine.logError("GameSprite.drawSprite() error: framesList[index]==null");
					return;
				}
				frames[index].drawAnchored(g,dx,dy,anchor);
			}
		}
	}

	public final void drawCurrentFrame(Graphics g,int dx,int dy,int anchor) {
		// Maps the sequence position to a raw frame index before drawing.
		draw(g,frameSequence[frameIndex],dx,dy,anchor);
	}

	public void drawByType(Graphics g,int dx,int dy) {
		if(type == 8 || type == 9) {
			drawRushBar(g,dx,dy);
		} else if (type == 2 || type == 4) {
			// particle burst, positions are fixed point with 10 fraction bits
			g.setColor(color);
			// Positions have 10 fraction bits, so 5120 draws at pixel 5.
			for (int i = 0; i < 20; i++) {
				if (particleAlive[i]) {
					g.fillRect((this.particlePositions[i][0] >> 10) + dx + x,(this.particlePositions[i][1] >> 10) + dy + y,this.particleSizes[i],this.particleSizes[i]);
				}
			}
		} else if (type == 3 || type == 1 || type == 7) {
			dx += x;
			dy += y;
			int topColor = 0xFFFFFF;
			int botColor = 0x00FFFF;
			if (type == 1) {
				topColor = 0xFFFF00;
			} else if (type == 7) {
				botColor = 0xEE2C3F;
				topColor = 0xFEA7B0;
			}
			// Ring types are centred on (dx, dy) and clipped to a width by height box around it.
			g.setClip(dx-(width>>1),dy-(height>>1),width,height);
			if (type == 7) {
				int fxRadius = 0;
				// The radius grows with phase: with a width of 30, phases 0, 1 and 2 give 5, 7 and
				// 15, and any other phase draws nothing visible.
				if (phase >= 0 && phase <= 2) {
					fxRadius = ((width >> 1) / (3 - phase));
				}
				g.setColor(botColor);
				g.fillArc(dx-fxRadius,dy-fxRadius,fxRadius<<1,fxRadius<<1,0,360);
				g.setColor(topColor);
				g.fillArc(dx-(fxRadius>>1),dy-(fxRadius>>1),fxRadius,fxRadius,0,360);
			} else {
				// Phase 0 is a small dot, phase 1 a filled disc inset from the box, and phase 2 a
				// two-pixel outline.
				if (phase == 0) {
					g.setColor(botColor);
					g.fillArc(dx - 5,dy - 5,10,10,0,360);
					g.setColor(topColor);
					g.fillArc(dx - 3,dy - 3,6,6,0,360);
				} else if (phase == 1) {
					g.setColor(botColor);
					g.fillArc(dx-(width>>1)+2,dy-(height>>1)+2,width-4,height-4,0,360);
					g.setColor(topColor);
					g.fillArc(dx-(width>>1)+4,dy-(height>>1)+4,width-8,height-8,0,360);
				} else if (phase == 2) {
					g.setColor(botColor);
					g.drawArc(dx-(width>>1),dy-(height>>1),width,height,0,360);
					g.drawArc(dx-(width>>1)+1, dy-(height>>1)+1, width-2, height-2, 0, 360);
				}
			}
		} else if (type == 6) {
			// Narrow at the start, at 50 and at 50 before the end, and 24 otherwise. Three nested
			// bands each shrink by a third of the start width, so 24 gives 24, 16 and 8.
			int beamWidth = 24;
			if (frameTimer == 0) {
				beamWidth = 9;
			}
			if (frameTimer == 50) {
				beamWidth = 12;
			}
			if (frameTimer == this.frameDuration - 50) {
				beamWidth = 9;
			}
			int startWidth = beamWidth;
			int halfBeamWidth = beamWidth >> 1;
			// Drawn from x and y alone: a positive phase draws a 60 pixel vertical bar ending at
			// y, and otherwise a bar from the left edge to x with a disc at its end.
			if (phase > 0) {
				g.setColor(0xF71D2C);
				for (int i = 0; i < 3; i++) {
					if (i == 1) {
						g.setColor(0xFD4616);
					} else if (i == 2) {
						g.setColor(0xFFB899);
					}
					g.fillRect(x - halfBeamWidth,y -  60,beamWidth,60);
					beamWidth -= startWidth / 3;
					halfBeamWidth = beamWidth >> 1;
				}
			} else {
				g.setColor(0xF71D2C);
				for (int i = 0; i < 3; i++) {
					if (i == 1) {
						g.setColor(0xFD4616);
					} else if (i == 2) {
						g.setColor(0xFFB899);
					}
					g.fillArc(x - beamWidth,y - halfBeamWidth,beamWidth,beamWidth,0,360);
					g.fillRect(0,y - halfBeamWidth,x - halfBeamWidth,beamWidth);
					beamWidth -= startWidth / 3;
					halfBeamWidth = beamWidth >> 1;
				}
			}
		} else {
			if (visible) {
				dx += x;
				dy += y;
				// Text is centred on the point and drawn above it.
				if (text != null) {
					GameEngine.drawText(g,text,dx,dy,textFont,Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					if (shakeTime > 0) {
						dx += GameEngine.randomRange(-4,5);
						dy += GameEngine.randomRange(-1,2);
					}
					if (frameSequence == null) {
						GameEngine.logError("drawSprite() error: curFrameSequence==null");
					}
					byte drawFrame = frameSequence[frameIndex];
					if (drawFrame >= frames.length) {
						GameEngine.logError("drawSprite() error: frameIndex out of size! framesList.length==" + frames.length);
					}
					if (overlay != null) {
						overlay.setFrame(drawFrame);
						overlay.drawByType(g,dx,dy);
					}
					frames[drawFrame].draw(g,dx,dy);
					if (badge != null && drawFrame == 0) {
						badge.draw(g,dx + 12 - 6,dy + 12 - 6);
					}
					// Also checked against the underlay's own sequence length, since the index
					// passed to setFrame is this sprite's raw frame index.
					if (underlay != null && drawFrame < underlay.frameSequence.length) {
						underlay.setFrame(drawFrame);
						underlay.drawByType(g,dx,dy);
					}
					if (rightFrame != null) {
						if (pinnedRight) {
							rightFrame.draw(g,GameEngine.screenWidth - rightFrame.width,dy);
						} else {
							rightFrame.draw(g,GameEngine.screenWidth - rightFrame.width,pinnedY);
						}
					}
				}
			}
		}
	}

	/**
	 * Three stripes of 2, 5 and 2 pixels; type 8 runs from x to the right edge and type 9 from the
	 * left edge to x. dx and dy are unused, and nothing is drawn once repeatCount reaches 0.
	 */
	public final void drawRushBar(Graphics g,int dx,int dy) {
		if (repeatCount <= 0) {
			return;
		}
		int cx = x;
		int cy = y;
		switch (type) {
			case 8: {
				g.setColor(0x00FFFF);
				g.fillRect(cx, cy, GameEngine.screenWidth - cx, 2);
				g.setColor(0xFFFFFF);
				g.fillRect(cx, cy + 2, GameEngine.screenWidth - cx, 5);
				g.setColor(0x00FFFF);
				g.fillRect(cx, cy + 2 + 5, GameEngine.screenWidth - cx, 2);
				break;
			}
			case 9: {
				g.setColor(0x00FFFF);
				g.fillRect(0, cy, cx, 2);
				g.setColor(0xFFFFFF);
				g.fillRect(0, cy + 2, cx, 5);
				g.setColor(0x00FFFF);
				g.fillRect(0, cy + 2 + 5, cx, 2);
			}
		}
	}

	/**
	 * Sized from the font metrics; phase becomes the horizontal step per update and vy the first
	 * vertical speed of the bounce.
	 */
	public static GameSprite createText(String text,int phase,int vy,byte fontIndex) {
		GameEngine.log("add chars Sprite object!!");
		int width = GameEngine.getCharsWidth(fontIndex,text);
		int height = GameEngine.getCharHeight(fontIndex);
		GameSprite sprite = new GameSprite(width,height);
		sprite.textFont = fontIndex;
		sprite.text = text;
		sprite.phase = phase;
		sprite.velocityY = vy;
		sprite.type = 5;
		return sprite;
	}

	/**
	 * Starts from a copy of source when given, or else from a blank sprite that gets particle
	 * arrays for types 2 and 4. finishOnEnd is always set, so counted effects deactivate when they
	 * finish.
	 */
	public static GameSprite createEffect(GameSprite source,int phase,int stepSize,int velocityY,int repeatCount,int frameDuration,byte type) {
		GameSprite sprite = null;
		if (source != null) {
			sprite = new GameSprite(source);
		} else {
			sprite = new GameSprite(0,0);
			if (type == 2 || type == 4) {
				if (type == 4) {
					sprite.color = 0xDC0028;
				}
				sprite.particlePositions = new int[20][2];
				sprite.particleVelocities = new short[20][2];
				sprite.particleSizes = new byte[20];
				sprite.particleAlive = new boolean[20];
				for (int i = 0; i < 20; i++) {
					sprite.particleAlive[i] = true;
					if (type == 4) {
						// Type 4 speeds are whole pixels per update, which keeps them multiples of
						// 256 so the slowdown ends at exactly 0.
						sprite.particleVelocities[i][0] = (short)((GameEngine.nextRandom() % 4) << 10);
						sprite.particleVelocities[i][1] = (short)((GameEngine.nextRandom() % 4) << 10);
					} else {
						// Type 2 speeds reach up to about 4 pixels per update sideways and 2
						// vertically.
						sprite.particleVelocities[i][0] = (short)((Math.abs(GameEngine.nextRandom()) % 8192) - 4096);
						sprite.particleVelocities[i][1] = (short)((Math.abs(GameEngine.nextRandom()) % 4096) - 2048);
					}
					sprite.particleSizes[i] = (byte)((Math.abs(GameEngine.nextRandom()) % 2) + 1);
				}
			}
			if (type == 8 || type == 9) {
				GameEngine.log("TYPE_RUSH_TOLEFT--TYPE_RUSH_TOLEFT");
			}
		}
		sprite.type = type;
		sprite.repeatCount = repeatCount;
		sprite.frameDuration = frameDuration;
		sprite.phase = phase;
		sprite.stepSize = stepSize;
		sprite.velocityY = velocityY;
		sprite.finishOnEnd = true;
		return sprite;
	}

	public void update() {
		if (active) {
			frameTimer += 50;
			if (shakeTime >= 0) {
				shakeTime--;
			}
			switch (type) {
				case 1:
				case 3:
				case 7: {
					// On each expiry phase moves by stepSize; reaching 3, or -1 while repeatCount
					// is positive, counts one repeat and steps back. With stepSize 1 and
					// repeatCount 2 the phase goes 1, 2, then 3 twice, each time back to 2, and
					// the second deactivates.
					if (repeatCount != 0) {
						if (frameTimer >= frameDuration) {
							phase += stepSize;
							if ((repeatCount > 0 && phase == -1) || phase == 3) {
								repeatCount--;
								phase -= stepSize;
								if (repeatCount <= 0 && finishOnEnd) {
									active = false;
								}
							}
							frameTimer = 0;
						}
					}
					break;
				}
				case 2:
				case 4: {
					updateParticles();
					break;
				}
				case 5: {
					// With vy -4 the offset goes -4, -7, -9, -10, -10, -9, -7, -4, 0, then bounces
					// with speed -2 and then -1 until -1/2 gives 0. A 400 unit countdown follows,
					// which is 8 updates.
					if (repeatCount == -1) {
						// bounce: the offset falls back to zero with halving speed
						setPosition(x + phase,y);
						offsetY += velocityY;
						if (offsetY >= 0) {
							offsetY = 0;
							velocityY = -velocityY / 2;
							if (velocityY == 0) {
								repeatCount = 1;
								frameTimer = 0;
							}
						} else {
							velocityY++;
						}						
					} else if (frameTimer >= 400) {
						active = false;
					}					
					break;
				}
				case 6: {
					// Toggles frameIndex between 0 and 1 on each update until frameDuration has
					// passed.
					frameIndex = (frameIndex + 1) % 2;
					if (frameTimer >= frameDuration) {
						active = false;
					}
					break;
				}
				case 8:
				case 9: {
					repeatCount--;
					setPosition(x,y);
					break;
				}
				// Moves by phase and stepSize each update. For type 0 with a positive repeatCount,
				// each wrap to position 0 counts one loop, and the last one holds the final
				// sequence entry with frameEnded set.
				default: {
					setPosition(x + phase,y + stepSize);
					offsetY += velocityY;
					if (repeatCount != 0) {
						if (frameTimer >= frameDuration) {
							nextFrame();
							if (type == 0 && frameIndex == 0 && repeatCount > 0) {
								repeatCount--;
								frameEnded = false;
								if (repeatCount <= 0) {
									setFrame(getFrameSequenceLength() - 1);
									frameEnded = true;
									if (finishOnEnd) {
										active = false;
									}
								}
							} else if (repeatCount == -1) {
								frameEnded = false;
							}
							frameTimer = 0;
						}
					}
					break;
				}	
			}
		}
	}

	public final void updateParticles() {
		if (type != 4) {
			// Subtracts 4 from the red and green channels of type 2 particles, so 0xFFE000 becomes
			// 0xFBDC00.
			color -= 263168;
		}
		for (int i = 0; i < 20; i++) {
			if (particleAlive[i]) {
				if (type == 4) {
					// move and slow down towards zero speed
					particlePositions[i][0] += particleVelocities[i][0];
					particlePositions[i][1] += particleVelocities[i][1];
					// Each speed moves a quarter pixel towards 0 per update.
					if (particleVelocities[i][0] < 0) {
						particleVelocities[i][0] += 256;
					} else if (particleVelocities[i][0] > 0) {
						particleVelocities[i][0] -= 256;
					}
					if (particleVelocities[i][1] < 0) {
						particleVelocities[i][1] += 256;
					} else if (particleVelocities[i][1] > 0) {
						particleVelocities[i][1] -= 256;
					}
				} else {
					// move and fall under gravity
					particlePositions[i][0] += particleVelocities[i][0];
					particlePositions[i][1] += particleVelocities[i][1];
					// A quarter pixel of downward speed is added per update.
					particleVelocities[i][1] += 256;
				}
			}
		}
		// Particles end once frameTimer reaches frameDuration, however far they have gone.
		if (frameTimer >= frameDuration) {
			active = false;
		}
	}
}
