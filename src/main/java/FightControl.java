/*
 * Drives one combatant's side of a two-sided battle scene. It loads the ground tiles, body, head,
 * weapon and boss-plane sprites, lays out the shared panel geometry, plays the attack animation as
 * a per-tick state machine, animates hit points, and draws the status bar, HP segments and ground
 * row. Two instances point at each other through opponent: the constructor can reuse the
 * opponent's ground images, initHitDistance must run once both exist, and most attack code moves,
 * stuns and drains the opponent directly. startNextFight reads the next byte record from
 * NetworkClient.actionLog, sets the attacker's flags and both hp targets, and moves the attacker
 * from STATE_CREATING to STATE_MOVING. update then runs every tick until the exchange sets the
 * static battleOver flag and returns to STATE_CREATING; layout values, the tint and battleOver are
 * static and shared by both sides.
 */
import javax.microedition.lcdui.Graphics;

public final class FightControl {

    /**
     * Supplies screen sizes, the clock, the shared effect and HP bar images, and the effect list
     * that the body and every spawned effect join. The constructor reads its sizes before anything
     * is laid out, so it must already know the canvas size.
     */
    public NetworkClient stage;

    /**
     * The other side's control. The constructor accepts null and then loads its own ground images,
     * but initHitDistance and almost every state of update dereference it, so both sides must be
     * linked before a fight starts.
     */
    public FightControl opponent;
    /**
     * Character data read throughout: jobGroup (copied to playerType), jobClass, unitId, team, the
     * hp stats and equippedItem choose sprites, offsets and which animation branch runs.
     */
    public Player player;

    /**
     * Current step of the attack state machine. STATE_CREATING matches no case in either switch,
     * so update only ticks the tint and hp until beginFight sets STATE_MOVING; each exchange ends
     * by setting it back to STATE_CREATING together with battleOver.
     */
    public byte state = STATE_CREATING;

    /**
     * Tick counter for STATE_STRIKE, the ranged states and the special strikes. Each branch sets
     * it back to 0 when it leaves its state, because the next state starts its timeline at frame
     * 0.
     */
    public int frame;
    /**
     * Tick counter for the scripted boss defeat in STATE_NORMAL_IDLE. The script needs it at 0 on
     * entry; that holds from the initial value and because every path out of the script resets it.
     */
    public int counter;

    /** HP bar segment images: full and empty */
    public GameImage[] hpBarSprites = new GameImage[2];
    /** HP bar frame image */
    public GameImage hpFrame;

    /**
     * Horizontal shift applied to the ground tiles after the clip is set. It is set only for a
     * facing-left side whose row was trimmed, and is then zero or negative, so the last tile ends
     * at twice halfWidth while the partial tile is cut by the clip on the inner side. Example:
     * halfWidth 120 and 32-pixel tiles give 4 tiles and an offset of 120 - 128 = -8.
     */
    public int clipOffset = 0;
    /**
     * Width of this side's ground row, at most stage.halfWidth once trimmed; posX is measured from
     * its outer end.
     */
    public int rowWidth;

    /**
     * Panel layout shared by both sides. Each constructor recomputes these from the same canvas
     * and font sizes, so both instances end up with equal values, and the drawing methods read
     * them statically.
     */
    public static int panelHeight;
    public static int topMargin;
    public static int barHeight;
    public static int topPad;

    /** Y position where the fight panel starts */
    public static int panelTop;

    /**
     * State ids of the attack machine. The melee path runs MOVING, WINDUP, STRIKE, RETURN_IDLE,
     * NORMAL_IDLE and back to CREATING. Types 2 and 7 (except jobClass 11) go MOVING,
     * RANGED_STRIKE, RANGED_FIRE, STRIKE, ENDURE_FIRE, RANGED_ENDURE, RETURN_IDLE, stepping in and
     * out by thirds of hitDist; a type 6 super goes RANGED_STRIKE straight to STRIKE.
     * GOTO_ATTACK_POS is used only by updateSpecial as a 500 ms wait after a boss defeat script.
     */
    private static final byte STATE_CREATING = 0;
    private static final byte STATE_MOVING = 1;
    private static final byte STATE_WINDUP = 2;
    private static final byte STATE_STRIKE = 3;
    private static final byte STATE_RETURN_IDLE = 4;
    private static final byte STATE_NORMAL_IDLE = 5;
    private static final byte STATE_RANGED_STRIKE = 7;
    private static final byte STATE_RANGED_FIRE = 8;
    private static final byte STATE_RANGED_ENDURE = 9;
    private static final byte STATE_ENDURE_FIRE = 10;
    private static final byte STATE_GOTO_ATTACK_POS = 20;

    /**
     * Left x where the body stands at rest; placeSprite and most strike moves are relative to it.
     */
    public int posX;
    /**
     * Ground line, 6 pixels above the panel bottom; the body, smoke and most effects are placed
     * with their bottom on it.
     */
    public int posY;
    /**
     * Horizontal middle of the body's first frame; for a facing-left side it is measured back from
     * the body's right edge, matching the mirrored frames. Effects aimed at this combatant are
     * centered on it.
     */
    public int centerX;
    /**
     * Height at the middle of the first body frame above posY; hit numbers and flashes aimed at
     * this combatant use it.
     */
    public int hitY;
    /**
     * Signed distance from the front edge of this attacker's strike frame to the opponent's near
     * side, set by initHitDistance. It is negative for the facing-left side, so posX + hitDist
     * moves toward the opponent from either half.
     */
    public int hitDist;
    /**
     * Distance used by super attacks; it equals hitDist except for type 0, where initHitDistance
     * measures it deeper into the opponent.
     */
    public int superHitDist;
    /**
     * 26 for types 0 and 5, otherwise 0. When nonzero, hit numbers and shots aim at opponent.posY
     * minus this value instead of opponent.hitY.
     */
    public int heightOffset;

    /**
     * hp at the start of the current exchange; startNextFight copies hp into it.
     */
    public byte hpStart;
    /**
     * Value hp moves toward, a few points per update tick; reaching 0 or less counts as a defeat.
     */
    public byte hpTarget;
    /**
     * Damage taken in the current exchange, from byte 5 of the action record.
     */
    public byte damage;
    /**
     * Displayed hit points. update animates it toward hpTarget instead of setting it directly, so
     * the bar shrinks or grows over several ticks.
     */
    public byte hp;
    /**
     * Capacity of the HP bar; drawHpSegments sizes the empty segments from it.
     */
    public byte maxHp;

    /**
     * hpDraining is set on the defender by beginHpDrain, hpGaining on the attacker by the same
     * call; update clears each when hp reaches hpTarget.
     */
    public boolean hpDraining = false;
    public boolean hpGaining = false;
    /**
     * Outcome flags of the exchange, both taken from the action record where 0 means true. isHit
     * chooses between damage and the opponent's fail pose; isSuper picks the longer super branches
     * and auras.
     */
    public boolean isHit;
    public boolean isSuper;
    /**
     * Limits the opening pair of flashes of jobClass 15 to one per fight; beginFight clears it.
     */
    public boolean introShown;

    /**
     * Animation family from Player.getAnimationType. 0 and 1 run the state machine inside update,
     * any other value runs updateSpecial; when this side attacks with kind 11 the opponent's hp
     * drops by 99 per tick.
     */
    public byte fightKind;
    /**
     * Shared screen tint. setTint sets all three; update counts tintTimer down and, when it
     * reaches zero, clears tinted and puts tintColor back to this initial value. tinted only
     * becomes true through a setTint call whose on argument is true.
     */
    public static int tintColor = 8968191;
    public static boolean tinted;
    public static int tintTimer;

    /** sprite mirror */
    public byte facingLeft;

    /** animation start time */
    public long stateTime;

    /**
     * Terrain id under the player; it indexes spriteSetTypes, so it must lie within that table.
     */
    public int spriteSetIndex;
    /**
     * Ground tile images. drawGround uses only indexes 0 (left outer end), 1 (middle) and 2 (right
     * outer end), so at least three are needed.
     */
    public GameImage[] sprites;
    /**
     * Number of tiles drawn, not the number of images. Bosses use 10, and a row wider than half
     * the screen is cut to the count that just covers it.
     */
    public int spriteCount;
    public int spriteWidth;
    public int spriteHeight;

    /**
     * Maps a terrain id to an index into bgNames. Terrains that share a value share ground images,
     * which is how the constructor decides to reuse the opponent's array.
     */
    public static final byte[] spriteSetTypes = { 1, 1, 2, 2, 0, 1, 1, 1, 1, 1, 2, 0 };
    /**
     * Image names for the ground loader, indexed by spriteSetTypes; bgNames[0] is also passed as
     * the loader's second name.
     */
    public static final String[] bgNames = { "grass_bg", "hill_bg", "load_bg" };

    /**
     * Copy of player.jobGroup; selects head, weapon, animation sequence and strike branches.
     */
    public byte playerType;
    /**
     * Main animated body. It is registered with the stage effect list, carries headSprite as
     * overlay and weaponSprite as underlay, and for type 11 its rightFrame holds the plane image.
     */
    public GameSprite bodySprite;
    /**
     * Angle in degrees for the floating bob; it advances 10 per tick, so a full cycle takes 36
     * ticks.
     */
    public int bobAngle;
    /**
     * Template for the orb, pillar or star effects of fightKind 3 to 8, chosen in the constructor;
     * null for the other kinds.
     */
    public GameSprite effectSprite;
    /**
     * Bone template for item 35. fightKind 10 overwrites it with its own popup so that later
     * frames can move and hide that popup.
     */
    public GameSprite boneSprite;
    /**
     * Effect copies for the orb and pillar strikes, rebuilt on frame 1 of each strike; the strike
     * ends once bombSprites[0] is no longer active.
     */
    public GameSprite[] bombSprites;
    /**
     * Orbit angles in degrees, one per bomb, used by fightKind 4 and 8.
     */
    public int[] bombAngles;
    /**
     * Point the orbits and pillars are built around: x at the target, y with the effect's bottom
     * on the opponent's ground line.
     */
    public int bombBaseX;
    public int bombBaseY;
    /**
     * Head overlay with one image per body frame, built only when assignHeadId picked a head.
     */
    public GameSprite headSprite;
    public GameSprite weaponSprite;
    /**
     * Thrown weapon image, copied from a weapon frame on the first strike tick of a throwing
     * class.
     */
    public GameSprite throwSprite;
    /**
     * Image "w17" or "w18" by facing; template for addWeaponEffects shots and the flower rain of
     * the super pillars.
     */
    public GameSprite shotSprite;

    /**
     * Shared end-of-exchange flag: set when an exchange finishes, cleared by beginFight and
     * clearFights.
     */
    public static boolean battleOver;

    /**
     * Passed to stage.drawAttackValues by drawLabels; nothing in this class assigns it.
     */
    String[] labels;

    /**
     * Ground tile on the inner side, next to the screen center. It is drawn with the middle image
     * instead of an end piece so the two sides' rows join.
     */
    public int activeIndex = -1;

    /**
     * Head placement per playerType as x,y pairs, one pair per body frame, with y measured up from
     * the frame's bottom. Row 0 is never read because assignHeadId leaves headId at -1 for type 0.
     */
    public static final byte[][] headOffsets;
    /**
     * Used instead when jobClass % 4 >= 2; rows 7, 8 and 9 serve jobClass 23, 15 and 19 whatever
     * their type.
     */
    public static final byte[][] headOffsetsAlt;

    /**
     * -1 means no head is loaded; ids under 10 get a leading zero in the image name.
     */
    public byte headId = -1;
    public byte headPalette = 1;

    /**
     * One row per weapon set; entry j is the id of image "w" + id shown on body frame j.
     */
    public static final byte[][] weaponIdTable;
    /**
     * Matching x,y pairs, one pair per weapon image, applied the same way as the head offsets.
     */
    public static final byte[][] weaponOffsetTable;

    /**
     * Points at a shared weaponIdTable row unless applyWeaponUpgrade or the frame-3 override made
     * a private copy first.
     */
    public byte[] weaponIds;
    public byte[] weaponOffsets;

    /**
     * Equipped items that take the alternate weapon rows; only membership matters, see
     * isStandardItem.
     */
    public static final byte[] excludedItems;

    static {
        // Each row is read in pairs: entry 2i is x and entry 2i + 1 is y for body frame i, so a
        // row needs two entries per body frame of the types that use it.
        headOffsets = new byte[][] { { 0 }, { 14, 31, 25, 31, 26, 31, 19, 30 },
                { 20, 30, 13, 29, 23, 28, 27, 27, 16, 29, 23, 28, 27, 27, 27, 27 }, { 8, 31, 13, 30, 17, 31, 16, 23 },
                { 8, 35, 11, 35, 11, 38, 15, 38, 9, 42, 11, 35, 11, 38, 15, 38 }, { 10, 28, 7, 26, 9, 26, 12, 26 },
                { 20, 30, 13, 29, 23, 28, 27, 27, 16, 29, 23, 28 } };
        headOffsetsAlt = new byte[][] { { 0 }, { 11, 31, 27, 31, 27, 31, 14, 32 }, { 0 }, { 12, 31, 18, 30, 13, 31, 14, 24 },
                { 37, 55, 37, 55, 31, 55, 43, 44, 37, 55, 37, 55, 31, 55, 43, 44 }, { 8, 38, 10, 37, 8, 39, 10, 39 },
                { 7, 33, 13, 28, 13, 28, 25, 24, 0, 0, 28, 15 }, { 7, 38, 9, 38, 10, 41, 10, 38 },
                { 12, 34, 12, 34, 11, 34, 10, 34 }, { 37, 58, 62, 55, 39, 57, 62, 32, 62, 32 } };
        // loadWeapon loads one image per entry and positions entry j on body frame j, so a row may
        // not be longer than the body's frame list, and the offset row chosen with it must hold at
        // least twice its length.
        weaponIdTable = new byte[][] { { 1, 1, 1, 17, 1, 15 }, { 4, 4, 4, 17, 4, 4, 4 }, { 7, 7, 7, 17, 7, 15 },
                { 0, 0, 0, 17, 0, 15 }, { 3, 3, 3, 17, 3, 3, 3 }, { 6, 6, 6, 17, 6, 15 }, { 10, 10, 10, 18, 10, 16 },
                { 12, 12, 12, 18, 12, 12, 12 }, { 14, 14, 14, 18, 14, 16 }, { 9, 9, 9, 18, 9, 16 },
                { 11, 11, 11, 18, 11, 11, 11 }, { 13, 13, 13, 18, 13, 16 }, { 2, 2, 2, 17, 2, 15 },
                { 5, 5, 5, 17, 5, 5, 5 }, { 8, 8, 8, 17, 8, 15 }, { 20, 21 }, { 23, 22 }, { 12, 12 }, { 14, 14 },
                { 12, 12, 12, 12 }, { 10, 1 }, { 4, 4 }, { 7, 7 }, { 4, 4, 4, 4 } };
        // Offset rows pair with the id rows picked in selectWeaponIds; for example id row 0 (6
        // images) is used with offset row 9 (12 values, 6 pairs).
        weaponOffsetTable = new byte[][] { { -5, 53, 9, 66 }, { -2, 50, 16, 63 },
                { -20, 17, -25, 17, -19, 29, 14, 14, -21, 14, -21, 21 },
                { -16, 15, -20, 14, -13, 24, 14, 14, -15, 13, -21, 21 },
                { -23, 16, -24, 25, -25, 36, 7, 23, -27, 31, -27, 16 },
                { -14, 8, -15, 19, -17, 29, 7, 23, -17, 26, -15, 19, 16, 16 },
                { -19, 13, -18, 22, -23, 33, 7, 23, -22, 25, -27, 16 },
                { 14, 44, 14, 44, 8, 44, 38, 24, -17, 26, 14, 44, 20, 26 },
                { -11, 13, -18, 12, -9, 23, 14, 14, -11, 11, -9, 23, 16, 16 },
                { -24, 24, -29, 27, -16, 32, 42, 23, -13, 50, -30, 20 },
                { -19, 20, -22, 26, -12, 29, 48, 19, -10, 47, -30, 20 }, { -9, 17, -8, 27 }, { -14, 21, -14, 30 },
                { 14, 46, 38, 43, 16, 46, 59, 12 } };
        excludedItems = new byte[] { 1, 2, 13, 17, 26, 27, 25 };
    }

    /**
     * Builds one side of the scene in a fixed order: hp from the player, head id, shared layout,
     * facing, ground tiles, body sprite and its mirroring, rest position, head overlay, shot
     * template, weapon, plane, HP images and effect templates. The head and weapon come after the
     * mirroring because they read the final frame sizes, and loadPlane needs posY. A failure in
     * loadBodySprite propagates, while head, weapon and plane failures are only logged.
     */
    public FightControl(NetworkClient stage, Player player, FightControl opponent, boolean isBoss) throws Exception {
        this.stage = stage;
        this.player = player;
        playerType = player.jobGroup;
        this.opponent = opponent;
        maxHp = player.statHp;
        hpStart = player.currentHp;
        this.hp = hpStart;
        // Decides between updateSpecial and the inline machine in update, and which effect
        // template is loaded near the end.
        fightKind = Player.getAnimationType(this.player.equippedItem);

        // Needs playerType from a few lines above; the head itself is loaded further down.
        assignHeadId();
        // Two text lines plus 5 pixels: the room above each HP bar before any growth below.
        topPad = GameEngine.getCharHeight((byte) 0) * 2 + 5;
        barHeight = 13;
        panelHeight = 60;

        // The space left on the canvas after the fight panel, two status pads and two bars. Up to
        // 60 pixels of it becomes margin. Beyond that, a fifth of the excess, capped at 10, is
        // added to the pad, the bar and the panel, and the rest is split as top and bottom margin.
        // Example: canvas height 320, font height 12: topPad is 29, pad = 320-60-58-26 = 176,
        // extra = min(23, 10) = 10, topMargin = (176-50)/2 = 63.
        int pad = stage.screenHeight - panelHeight - topPad * 2 - barHeight * 2;
        if (pad > 60) {
            int extra = (pad - 60) / 5;
            if (extra > 10) {
                extra = 10;
            }
            topPad += extra;
            barHeight += extra;
            panelHeight += extra;
            topMargin = (pad - extra * 5) / 2;
        } else if (pad >= 0) {
            // With 0 to 60 spare pixels nothing grows; the spare space is split equally above and
            // below.
            topMargin = pad / 2;
        } else {
            // When the fixed parts already exceed the canvas, the pad drops to 18 and there is no
            // margin.
            topPad = 18;
            topMargin = 0;
        }
        // Top of the fight panel: margin, the first side's bar, then its pad. With the numbers
        // above it is 63 + 23 + 39 = 125.
        panelTop = topMargin + barHeight + topPad;

        // Team 2 faces left, takes the right half of the screen and the status bar below the
        // panel.
        facingLeft = player.team == 2 ? (byte) 1 : (byte) 0;

        // The terrain under the player picks the ground tile set.
        spriteSetIndex = stage.terrainAt(player.tileX, player.tileY);

        byte spriteType = spriteSetTypes[spriteSetIndex];
        // Stage tile set id, passed on to the ground loader.
        byte stageType = NetworkClient.tileSetIds[this.stage.subMode];

        // Reuse depends on the ground set, not the terrain id, so different terrains mapped to the
        // same set share images.
        if (opponent != null && spriteType == spriteSetTypes[opponent.spriteSetIndex]) {
            // same background set as the opponent, reuse its images
            sprites = new GameImage[opponent.sprites.length];
            // Copies the references into a new array, so both sides share the images but not the
            // array itself.
            System.arraycopy(opponent.sprites, 0, sprites, 0, sprites.length);
            spriteWidth = opponent.spriteWidth;
            spriteHeight = opponent.spriteHeight;
        } else {
            // Loads the ground frames; their size becomes the tile size for the whole row.
            GameSprite loader = new GameSprite(bgNames[spriteType], bgNames[0], stageType);
            spriteWidth = loader.width;
            spriteHeight = loader.height;
            sprites = loader.frames;
        }

        spriteCount = sprites.length;
        // Bosses draw 10 tiles whatever the image count, since drawGround only ever draws images
        // 0, 1 and 2.
        if (isBoss) {
            spriteCount = 10;
        }
        // Untrimmed row width: tile count times tile width.
        rowWidth = spriteCount * spriteWidth;

        // Trims the row to the tiles needed to cover half the screen, rounding up. Example:
        // halfWidth 120 and 32-pixel tiles give 120 / 32 = 3 with 24 left over, so 4 tiles and a
        // rowWidth of 120.
        if (spriteWidth * spriteCount > stage.halfWidth) {
            spriteCount = stage.halfWidth / spriteWidth;
            if (stage.halfWidth % spriteWidth != 0) {
                spriteCount++;
            }
            if (facingLeft == 1) {
                clipOffset = stage.halfWidth - spriteWidth * spriteCount;
                activeIndex = 0;
            } else {
                activeIndex = 2;
            }
            rowWidth = stage.halfWidth;
        }

        // Final choice of the inner tile: index 0 for the right half, whose row starts at the
        // center, or the last tile for the left half, whose row ends there.
        if (facingLeft == 1) {
            activeIndex = 0;
        } else {
            activeIndex = spriteCount - 1;
        }

        // Needs playerType, team and the stage mode; sets bodySprite, which everything below
        // reads.
        loadBodySprite();

        // Each frame of a facing-left body is rebuilt from itself with a transform argument, 0 for
        // type 11 and 1 otherwise, and re-anchored with the sprite's size. The head and weapon
        // loaders then mirror their offsets against these rebuilt frames.
        if (facingLeft == 1) {
            for (int index = 0; index < bodySprite.frames.length; index++) {
                if (playerType == 11) {
                    bodySprite.frames[index] = new GameImage(bodySprite.frames[index], 0);
                } else {
                    bodySprite.frames[index] = new GameImage(bodySprite.frames[index], 1);
                }
                bodySprite.frames[index].applyAnchor(36, bodySprite.width, bodySprite.height);
            }
        }

        // Ground line inside the panel, used for feet, smoke and effect bottoms.
        posY = panelTop + panelHeight - 6;

        // Inset of the body from the outer end of the ground row. The classes given a negative
        // inset stand past that end.
        int offsetX = 12;
        if (playerType == 4 && this.player.jobClass % 4 >= 2) {
            offsetX = -10;
        }

        if (this.player.jobClass == 3) {
            offsetX = -10;
        }

        if (this.player.jobClass == 11) {
            offsetX = -3;
        }

        // Left-side placement: the body starts rowWidth - offsetX left of the center. Example:
        // halfWidth 120, rowWidth 120 and offsetX 12 give posX 12.
        posX = stage.halfWidth - (rowWidth - offsetX);

        // Left side: half the first frame's width in from posX.
        centerX = posX + (bodySprite.frames[0].width >> 1);

        // The right side is mirrored: its right edge sits rowWidth - offsetX right of the center,
        // so posX subtracts the body width. Type 11 instead stands flush with the view's right
        // edge.
        if (facingLeft == 1) {
            if (playerType == 11) {
                posX = this.stage.viewWidth - bodySprite.width;
            } else {
                posX = this.stage.halfWidth + (rowWidth - offsetX) - bodySprite.width;
            }

            centerX = posX + bodySprite.width - (bodySprite.frames[0].width >> 1);
        }

        // Vertical middle of the first frame, used as the hit height for effects aimed at this
        // side.
        hitY = posY - (bodySprite.frames[0].height >> 1);

        // Registers the body with the stage effect list, the same list every spawned effect joins;
        // playDeathEffect removes it again.
        this.stage.addEffect(bodySprite);

        // Bottom of the body on posY. Type 11 sits 6 pixels lower and jobClass 15 8 pixels higher;
        // loadPlane, called later, repositions units 90 to 92 again.
        bodySprite.setPosition(posX, posY - bodySprite.height);

        if (playerType == 11) {
            bodySprite.setPosition(posX, posY + 6 - bodySprite.height);
        }

        if (this.player.jobClass == 15) {
            bodySprite.setPosition(posX, posY - 8 - bodySprite.height);
        }

        // The body must outlive its sequences; the pillar effects in updateSpecial switch
        // finishOnEnd on only when they should end with their repeats. stepSize 0 leaves the body
        // still until a strike sets it.
        bodySprite.finishOnEnd = false;
        bodySprite.stepSize = 0;

        // These types aim their hit numbers and shots by height; see heightOffset.
        if (playerType == 5 || playerType == 0) {
            heightOffset = 26;
        }

        // headId is assigned in assignHeadId()
        try {
            // The image name pads one-digit ids: head 2 loads "heads_02" and head 12 loads
            // "heads_12".
            if (headId != -1) {
                GameEngine.log(new StringBuffer().append("load head!!!!!!!! headId==").append(headId).toString());
                String headName = headId >= 10 ? "heads_" : "heads_0";

                GameImage baseHead = new GameImage(new StringBuffer().append(headName).append(headId).toString(),
                        headPalette);
                // One copy of the head per body frame, so each frame's copy can carry its own
                // offset.
                GameImage[] headImages = new GameImage[bodySprite.frames.length];

                for (int index = 0; index < bodySprite.frames.length; index++) {
                    headImages[index] = new GameImage(baseHead, 0);
                }

                headSprite = new GameSprite(headImages);
                for (int index = 0; index < bodySprite.frames.length; index++) {
                    // Later checks win: jobClass 23, 15 and 19 all satisfy jobClass % 4 >= 2 and
                    // then replace the alternate pair with their own rows.
                    int x = headOffsets[playerType][index << 1];
                    byte y = headOffsets[playerType][(index << 1) + 1];
                    if (this.player.jobClass % 4 >= 2) {
                        x = headOffsetsAlt[playerType][index << 1];
                        y = headOffsetsAlt[playerType][(index << 1) + 1];
                    }
                    if (this.player.jobClass == 23) {
                        x = headOffsetsAlt[7][index << 1];
                        y = headOffsetsAlt[7][(index << 1) + 1];
                    }
                    if (this.player.jobClass == 15) {
                        x = headOffsetsAlt[8][index << 1];
                        y = headOffsetsAlt[8][(index << 1) + 1];
                    }
                    if (this.player.jobClass == 19) {
                        x = headOffsetsAlt[9][index << 1];
                        y = headOffsetsAlt[9][(index << 1) + 1];
                    }

                    if (facingLeft == 1) {
                        // mirror the head offset for a flipped body
                        x = bodySprite.frames[index].width - x - headSprite.width;
                    }

                    // Places the head relative to the body frame: x from the frame's left edge, y
                    // measured up from its bottom. Example: frame height 40, head height 12 and y
                    // 31 put the head's top 3 pixels above the frame's y.
                    headSprite.frames[index].move(x + bodySprite.frames[index].x,
                            bodySprite.frames[index].height - headSprite.height - y + bodySprite.frames[index].y);
                }
                // The head is drawn with the body from here on.
                bodySprite.overlay = headSprite;
            }
        } catch (Exception e) {
            // A head that fails to load leaves the body without an overlay; construction carries
            // on.
            GameEngine.logError(
                    new StringBuffer().append("loadHead error: playerType==").append(playerType).toString(), e);
        }

        // "w17" for the left side, "w18" for the right side.
        GameImage[] shotImages = new GameImage[1];
        int shotId = 17;
        if (facingLeft == 1) {
            shotId = 18;
        }

        shotImages[0] = new GameImage(new StringBuffer().append("w").append(shotId).toString(), true);
        shotSprite = new GameSprite(shotImages);

        // Needs the final, mirrored body frames. It sets weaponSprite, which isThrowingClass also
        // depends on.
        loadWeapon();

        // Needs posY; only type 11 gets the plane.
        loadPlane();

        // The HP images are shared with the stage, nothing is loaded per side.
        hpBarSprites[0] = this.stage.hpBarImages[0];
        hpBarSprites[1] = this.stage.hpBarImages[1];

        hpFrame = this.stage.hpFrameImage;

        // Item 35 attacks show bones at the opponent; see the bone code near the end of the strike
        // state.
        if (this.player.equippedItem == 35) {
            GameEngine.log("Load boneBaseSprite!!");
            boneSprite = new GameSprite("bone");
        }

        // Effect template per special family, by the stage fields used: orb for 3 and 4, pillar
        // for 5 and 6, star for 7 and 8. Kinds 10 to 12 leave it null, which STATE_STRIKE checks
        // before centering on it.
        if (fightKind == 3 || fightKind == 4) {
            effectSprite = new GameSprite(this.stage.orbEffect);
        } else if (fightKind == 5 || fightKind == 6) {
            effectSprite = new GameSprite(this.stage.pillarEffect);
        } else if (fightKind == 7 || fightKind == 8) {
            effectSprite = new GameSprite(this.stage.starEffect);
        }
        // Floating bodies get their bob at the end of update or updateSpecial.
        if (playerType == 10 || this.player.jobClass == 15) {
            bodySprite.bobbing = true;
        }
    }

    /**
     * Computes hitDist and superHitDist from both sides' placed sprites, so it must run after both
     * constructors and needs at least four body frames. Example: posX 12 and a 40-pixel strike
     * frame put attackerX at 52; an opponent at posX 150 with body width 50 and first frame 40
     * puts targetX at 150 + 50 - 40 + 5 = 165, so hitDist is 113.
     */
    public final void initHitDistance() {
        if (opponent == null) {
            GameEngine.logError("Control.initHitDistance() error: targetControl==null!!!");
        }
        int attackerX = posX + bodySprite.frames[3].width;
        int targetX = opponent.posX + opponent.bodySprite.width - opponent.bodySprite.frames[0].width + 5;
        if (facingLeft == 1) {
            attackerX = posX + bodySprite.width - bodySprite.frames[3].width;
            targetX = opponent.posX + opponent.bodySprite.frames[0].width - 5;
        } else if (opponent.player.unitId == 92) {
            targetX = opponent.posX + opponent.bodySprite.width - (opponent.bodySprite.frames[0].width >> 1);
        }

        hitDist = targetX - attackerX;
        superHitDist = hitDist;

        // For type 0 the super distance reaches the middle of the opponent's first frame instead
        // of 5 pixels inside its near edge; the two branches mirror this for each half.
        if (playerType == 0) {
            int originX;
            int otherX;

            if (facingLeft == 1) {
                originX = posX + bodySprite.width - bodySprite.frames[3].width;
                otherX = opponent.posX + (opponent.bodySprite.frames[0].width >> 1);
            } else {
                originX = posX + bodySprite.frames[3].width;
                otherX = opponent.posX + opponent.bodySprite.width - (opponent.bodySprite.frames[0].width >> 1);
            }

            superHitDist = otherX - originX;
        }
    }

    /** Load the body sprite of the player */
    private final void loadBodySprite() throws Exception {
        // Palette 1 is the default; the checks below can replace it with 4 or 0.
        int palette = 1;

        // Palette 4 is used only for rank 0 characters below 20 in game mode 1 past stage level 2.
        // Rank 1 always uses palette 0.
        if (player.team == 0 && player.unitId < 20 && stage.subMode == 1 && stage.aiMode > 2) {
            palette = 4;
        }

        if (player.team == 1) {
            palette = 0;
        }

        // Collapses job classes into sprite numbers, several classes sharing one. Example:
        // jobClass 5 loads "pf5", jobClass 30 loads "pf28", and jobClass 44 loads "pf44" unless
        // unit 91 or 92 swaps in 45 or 46. An unknown class is logged and keeps its own number.
        byte jobCode = player.jobClass;
        switch (player.jobClass) {
            case 0:
            case 1:
                jobCode = 0;
                break;
            case 2:
                jobCode = 1;
                break;
            case 3:
                jobCode = 3;
                break;
            case 4:
            case 5:
            case 6:
                jobCode = 5;
                break;
            case 7:
                jobCode = 7;
                break;
            case 8:
            case 9:
            case 10:
                jobCode = 9;
                break;
            case 11:
                jobCode = 11;
                break;
            case 12:
            case 13:
            case 14:
                jobCode = 13;
                break;
            case 15:
                jobCode = 15;
                break;
            case 16:
            case 17:
                jobCode = 16;
                break;
            case 18:
                jobCode = 17;
                break;
            case 19:
                jobCode = 19;
                break;
            case 20:
            case 21:
                jobCode = 20;
                break;
            case 22:
            case 23:
                jobCode = 23;
                break;
            case 24:
            case 25:
            case 26:
                jobCode = 26;
                break;
            case 27:
                jobCode = 27;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                jobCode = 28;
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                jobCode = 32;
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                jobCode = 36;
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                jobCode = 40;
                break;
            case 44:
                jobCode = 44;
                if (player.unitId == 91) {
                    jobCode = 45;
                }
                if (player.unitId == 92) {
                    jobCode = 46;
                }
                break;
            default:
                GameEngine.logError(
                        new StringBuffer().append("loadPlayerSprite() no this job==").append(player.jobClass).toString());
                break;
        }

        String spriteName;

        // Team 2 uses the "ef" images, every other team the "pf" images.
        if (player.team == 2) {
            spriteName = new StringBuffer().append("ef").append(jobCode).toString();
        } else {
            spriteName = new StringBuffer().append("pf").append(jobCode).toString();
        }

        // Animation table "f" + index: playerType * 4 by default, replaced by the checks below
        // with later ones winning. Example: type 1 with jobClass 7 starts at 4, matches jobClass
        // >= 6 and ends at "f5".
        int sequenceIndex = playerType * 4;

        if (player.jobClass == 27)
            sequenceIndex = 27;

        if (player.jobClass == 26)
            sequenceIndex = 26;

        if (player.jobClass == 3)
            sequenceIndex = 3;

        if (player.jobClass == 2)
            sequenceIndex = 1;
        if (player.jobClass == 23)
            sequenceIndex = 23;
        if (player.jobClass == 11)
            sequenceIndex = 11;
        if (playerType == 1 && player.jobClass >= 6)
            sequenceIndex = 5;
        if (playerType == 3 && player.jobClass >= 14)
            sequenceIndex = 13;
        if (playerType == 4 && player.jobClass >= 18)
            sequenceIndex = 17;
        if (player.jobClass == 19)
            sequenceIndex = 19;
        if (player.jobClass == 15)
            sequenceIndex = 15;

        // Type 7 overrides every job check above; only units 91 and 92 override it.
        if (playerType == 7)
            sequenceIndex = 8;

        if (player.unitId == 91)
            sequenceIndex = 45;
        if (player.unitId == 92)
            sequenceIndex = 46;

        // Palette from the checks at the top of the method.
        bodySprite = new GameSprite(spriteName, new StringBuffer().append("f").append(sequenceIndex).toString(),
                (byte) palette);
    }

    /** Remove the body sprite and show the defeat effects */
    private void playDeathEffect() {
        // Called once hp has drained to 0; the explosion and spark that follow are centered on
        // centerX with their bottoms on posY.
        stage.removeEffect(bodySprite);

        GameSprite explosion = GameSprite.createEffect(stage.attackEffect, 0, 0, 0, 1, 100, (byte) 0);
        explosion.setPosition(centerX - (explosion.width >> 1), posY - explosion.height);
        stage.addEffect(explosion);

        GameSprite spark = GameSprite.createEffect(stage.sparkEffect, 0, 0, -1, 1, 200, (byte) 0);
        spark.setPosition(centerX - (spark.width >> 1), posY - spark.height);
        stage.addEffect(spark);
    }

    /**
     * Sets the shared tint; update counts duration down one per call and restores the default
     * color at zero. Most callers pass on = false, which starts the timer and color without
     * setting tinted.
     */
    private static void setTint(int color, int duration, boolean on) {
        tinted = on;
        tintTimer = duration;
        tintColor = color;
    }

    /**
     * Returns the body to its rest position after strike moves, following the same rules as the
     * constructor and loadPlane. Type 11 is pinned to its plane: pinnedY is the plane's top, and
     * units 90 to 92 sit at their own heights above it.
     */
    private void placeSprite() {
        bodySprite.setPosition(posX, posY - bodySprite.height);

        if (playerType == 11) {
            bodySprite.pinnedRight = false;

            int planeY = posY - bodySprite.rightFrame.height;
            bodySprite.pinnedY = planeY;

            if (player.unitId == 90) {
                bodySprite.setPosition(posX, planeY - 18);
            } else if (player.unitId == 91) {
                bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[0].width,
                        planeY - (bodySprite.frames[0].height << 1) - 4);
            } else if (player.unitId == 92) {
                bodySprite.setPosition(posX, planeY - bodySprite.frames[0].height - 8);
            }
        } else {
            if (player.jobClass == 15) {
                bodySprite.setPosition(posX, posY - 8 - bodySprite.height);
            } else if (playerType == 8) {
                bodySprite.setPosition(posX, posY - bodySprite.height);
            }
        }
    }

    /**
     * Draw a 2 pixel high line in a panel row.
     *
     * @param g
     *            graphics
     * @param x
     *            left X
     * @param width
     *            line width
     * @param index
     *            row index
     * @param h
     *            row height
     * @param atTop
     *            draw at top edge rather than center
     */
    public static void drawBarLine(Graphics g, int x, int width, int index, int h, boolean atTop) {
        if (atTop) {
            g.fillRect(x, panelTop + h * index, width, 2);
            return;
        }
        // Centers the 2-pixel line in the row: with h 20 and index 1 it starts at panelTop + 29
        // and covers rows 29 and 30.
        g.fillRect(x, panelTop + h * index + (h >> 1) - 1, width, 2);
    }

    /** Update for the effect based fight kinds */
    private void updateSpecial() {
        // Special kinds run MOVING (100 ms, or 500 ms for jobClass 15), WINDUP for 10 ticks, a
        // STRIKE timeline chosen by fightKind, then NORMAL_IDLE, which ends after 500 ms or plays
        // a boss defeat script and waits in GOTO_ATTACK_POS.
        switch (state) {
            case STATE_MOVING:
                // jobClass 15 waits 500 ms; from 100 ms on, each tick adds a glow and the first
                // such tick adds two flashes beside the body. The 500 ms check comes first, so the
                // last tick only switches state.
                if (player.jobClass == 15) {
                    if (stage.clock - stateTime >= 500L) {
                        bodySprite.selectSequence(1, false);
                        state = STATE_WINDUP;
                        bodySprite.repeatCount = 1;
                        break;
                    }
                    if (stage.clock - stateTime >= 100L) {
                        addEffect(centerX, posY, true, 3);
                        bodySprite.repeatCount = 1;
                        if (!introShown) {
                            addFlash(centerX + 15, hitY - 5, 50);
                            addFlash(centerX - 15, hitY - 5, 50);
                            introShown = true;
                        }
                    }
                    break;
                }
                if (stage.clock - stateTime >= 100L) {
                    bodySprite.selectSequence(1, false);
                    if (playerType == 11) {
                        // Type 11 bodies are right-aligned: after each sequence change the body is
                        // moved so the new frame's right edge meets the screen edge, because its
                        // frames differ in width.
                        bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[2].width, bodySprite.y);
                    }
                    state = STATE_WINDUP;
                    bodySprite.repeatCount = 1;
                }
                break;

            // tickCount counts the ticks of the windup. The effects fire on the first tick, and
            // the strike starts after 10 ticks. It must be 0 when this state is entered.
            case STATE_WINDUP: {
                boolean waitComplete = false;
                // First windup tick: a flash placed by class, a glow at the attacker (kind 6) or
                // at the opponent (kind 5), and the super aura.
                if (bodySprite.tickCount == 0) {
                    if (player.jobClass == 15) {
                        addFlash(centerX, posY - bodySprite.frames[0].height - 5, 170);
                    } else if (player.jobClass == 7) {
                        if (facingLeft == 0) {
                            addFlash(centerX + 15, posY - bodySprite.frames[0].height + 10, 100);
                        } else {
                            addFlash(centerX - 15, posY - bodySprite.frames[0].height + 10, 100);
                        }
                    } else if (!isSuper && playerType != 11) {
                        addFlash(centerX, posY - bodySprite.frames[2].height, 100);
                    }

                    if (fightKind == 6) {
                        addGlow(centerX, posY, true);
                    }
                    if (fightKind == 5) {
                        addGlow(opponent.centerX, posY, true);
                    }

                    spawnAura();
                }
                bodySprite.tickCount++;

                if (bodySprite.tickCount >= 10) {
                    waitComplete = true;
                }

                // jobClass 15 drops smoke as the strike begins; tickCount is cleared so the next
                // windup starts at zero.
                if (waitComplete) {
                    if (player.jobClass == 15) {
                        addGroundEffect(centerX, posY, true);
                    }

                    bodySprite.tickCount = 0;

                    if (playerType == 11) {
                        bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[3].width, bodySprite.y);
                    }

                    bodySprite.selectSequence(2, false);
                    bodySprite.repeatCount = 1;
                    state = STATE_STRIKE;
                }
                break;
            }

            case STATE_STRIKE: {
                // targetX is the left edge that centers the effect on the opponent; spreadRadius,
                // half the opponent's frame minus 5, is the spacing of the side orbs.
                int targetX = opponent.centerX;
                if (effectSprite != null) {
                    targetX = opponent.centerX - (effectSprite.width >> 1);
                }
                int spreadRadius = (opponent.bodySprite.frames[0].width >> 1) - 5;
                int bombCount = 1;

                // Kind 10 timeline: 0 tint and popup, 6 resolves hit or miss and spawns the bone
                // popup, 7 to 15 shake it, 16 pulls it half of hitDist toward the attacker, 17
                // moves it beside the attacker, 18 hides it, 19 adds a shockwave, and 36 ends the
                // strike.
                if (fightKind == 10) {
                    if (frame == 0) {
                        setTint(14417960, 2, false);
                        spawnPopupAt(opponent.centerX, opponent.posY, 100, (byte) 7, 60);
                    }

                    if (frame == 6) {
                        if (isHit) {
                            addGroundEffect(opponent.centerX, posY, true);
                            addBurst(opponent.centerX, opponent.posY - stage.sparkEffect.height, true);
                            addHitNumber(opponent.centerX, opponent.hitY, true);
                            stage.startShake(200, true);
                            // stun sets shakeTime rather than adding to it, so a later stun on the
                            // same tick replaces this value.
                            opponent.stun(4);
                            opponent.beginHpDrain();

                            if (playerType == 11) {
                                bodySprite.selectSequence(0, false);
                                bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[0].width,
                                        bodySprite.y);
                            }
                        } else {
                            opponent.playFailAnim();
                        }

                        // The popup replaces boneSprite so frames 7 to 18 can move and hide it;
                        // its repeatCount of 0 is set right after.
                        boneSprite = spawnPopupAt(opponent.centerX, opponent.posY, 100, (byte) 7, 60);
                        boneSprite.repeatCount = 0;
                    }

                    if (frame > 6 && frame <= 15) {
                        // Alternates the vertical offset: even frames +2, odd frames -2.
                        int dir = (frame & 1) == 0 ? 1 : -1;
                        boneSprite.offsetY = 2 * dir;
                    }

                    if (frame == 16) {
                        boneSprite.setPosition(boneSprite.x - (hitDist >> 1), boneSprite.y);
                    }

                    if (frame == 17) {
                        if (playerType == 11) {
                            bodySprite.selectSequence(4, false);
                            bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[1].width, bodySprite.y);
                        } else {
                            bodySprite.selectSequence(3, false);
                        }
                        boneSprite.setPosition(posX + 17, hitY - 5);
                    }

                    if (frame == 18) {
                        boneSprite.active = false;
                    }

                    if (frame == 19) {
                        if (playerType == 11) {
                            bodySprite.selectSequence(2, false);
                            bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[3].width, bodySprite.y);
                        }

                        // A boss anchors the shockwave at its pinned plane height instead of the
                        // hit height.
                        if (player.isBoss()) {
                            GameEngine.log("addCrtPowerBombaddCrtPowerBomb==isBoss");
                            addShockwave((byte) 4, bodySprite.x, bodySprite.pinnedY);
                        } else {
                            addShockwave((byte) 4, posX + 23, hitY + 3);
                        }

                        GameEngine.log("addCrtPowerBombaddCrtPowerBomb");

                        if (isHit) {
                            stage.startShake(200, false);
                        }
                    }

                    // frame is reset before leaving so the next strike starts at 0, and stateTime
                    // starts the idle wait.
                    if (frame == 36) {
                        frame = 0;
                        bodySprite.selectSequence(0, false);

                        if (playerType == 11) {
                            bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[0].width, bodySprite.y);
                        }

                        state = STATE_NORMAL_IDLE;
                        stateTime = stage.clock;
                        break;
                    }

                    frame++;
                    break;
                }

                // Kinds 11 and 12 strike between the two centers. Example: centerX 40 and opponent
                // at 200 give dx 160, quarter 40 and strikeX 120; kind 12 strikes at 120 on frame
                // 5, 160 on frame 7 and 200 on frame 10, since strikeX is recomputed every tick.
                if (fightKind == 11 || fightKind == 12) {
                    int dx = opponent.centerX - centerX;
                    int quarter = dx / 4;
                    int strikeX = centerX + dx / 2;
                    if (fightKind == 11) {
                        // Kind 11 sprays random flashes within 20 by 15 pixels of the opponent on
                        // frames 0 to 10 and settles hit or miss on frame 1.
                        if (frame <= 10) {
                            addFlash(opponent.centerX + GameEngine.randomRange(-20, 20),
                                    opponent.hitY + GameEngine.randomRange(-15, 15), 50);
                            if (frame == 1) {
                                if (isHit) {
                                    if (isSuper) {
                                        setTint(0, 18, true);
                                    }
                                    stage.startShake(500, false);
                                    opponent.stun(8);
                                } else {
                                    opponent.playFailAnim();
                                }
                            }
                        }
                    } else if (fightKind == 12 && (frame == 5 || frame == 7 || frame == 10)) {
                        if (frame == 7) {
                            strikeX += quarter;
                        }
                        if (frame == 10) {
                            strikeX += quarter * 2;
                        }
                        addGroundEffect(strikeX, posY, true);
                        addStreak(strikeX, posY, 200, false);
                        stage.startShake(100, true);
                        if (isSuper && frame == 5) {
                            setTint(0, 18, true);
                        }
                    }

                    // Frame 14 applies the damage; kind 11 only starts the drain, while kind 12
                    // also adds a hit number, shake and stun.
                    if (frame == 14) {
                        if (isHit) {
                            if (fightKind == 12) {
                                addHitNumber(opponent.centerX, opponent.hitY, true);
                                stage.startShake(200, false);
                                opponent.stun(4);
                            }
                            opponent.beginHpDrain();
                        } else if (fightKind == 12) {
                            opponent.playFailAnim();
                        }
                    }

                    if (frame == 20) {
                        frame = 0;
                        bodySprite.selectSequence(0, false);
                        state = STATE_NORMAL_IDLE;
                        stateTime = stage.clock;
                        break;
                    }

                    frame++;
                    break;
                }

                // Orb and star kinds. Frame 1 builds the bombs, later frames move them, and the
                // strike ends once bombSprites[0] is no longer active.
                if (fightKind == 3 || fightKind == 4 || fightKind == 7 || fightKind == 8) {
                    // Orbits use at least 20 pixels even against a thin opponent.
                    int radius = spreadRadius < 20 ? 20 : spreadRadius;

                    if (frame == 1) {
                        int orbX = targetX;
                        bombBaseX = targetX;
                        bombBaseY = opponent.posY - effectSprite.height;

                        // The count is 1, or 3 for kinds 4 and 8 and for super kind 3; super kind
                        // 3 also sets radius 0, leaving its angles at 0.
                        if (fightKind == 4 || fightKind == 8) {
                            bombCount = 3;
                            bombBaseY -= 5;
                        }
                        if (isSuper && fightKind == 3) {
                            bombCount = 3;
                            radius = 0;
                        }

                        bombSprites = new GameSprite[bombCount];
                        bombAngles = new int[bombCount];

                        for (int i = 0; i < bombSprites.length; i++) {
                            if (radius != 0) {
                                // Three bombs get 0, 120 and 240 degrees; non-super kind 4 turns
                                // them to 210, 330 and 90.
                                bombAngles[i] = i * 120;
                            }

                            if (!isSuper && fightKind == 4) {
                                bombAngles[i] = (bombAngles[i] + 210) % 360;
                            }

                            bombSprites[i] = GameSprite.createEffect(effectSprite, 0, 0, 0, 3, 100, (byte) 0);

                            // Kinds 3 and 7 line up in a row: the first at targetX, the second
                            // spreadRadius right and the third spreadRadius left, because orbX is
                            // updated after each placement. Super orbs start hitDist back toward
                            // the attacker with phase hitDist / 4 and repeatCount -1 until frame 5
                            // puts them on the row.
                            if (fightKind != 8 && fightKind != 4) {
                                if (isSuper) {
                                    bombSprites[i].setPosition(orbX - hitDist, opponent.posY - bombSprites[i].height);
                                    bombSprites[i].phase = hitDist / 4;
                                    bombSprites[i].repeatCount = -1;
                                } else {
                                    bombSprites[i].setPosition(orbX, opponent.posY - bombSprites[i].height);
                                }

                                orbX = i == 0 ? targetX + spreadRadius : targetX - spreadRadius;
                            } else {
                                // orbit around the target on a flattened circle
                                bombSprites[i].setPosition(bombBaseX + (radius * GameScreen.cos(bombAngles[i]) >> 10),
                                        bombBaseY + (radius * GameScreen.sin(bombAngles[i]) / 3 >> 10));
                            }

                            bombSprites[i].onTop = true;
                            stage.addEffect(bombSprites[i]);
                        }
                        if (!isHit) {
                            opponent.playFailAnim();
                        } else if (!isSuper && fightKind == 7) {
                            setTint(0, 18, true);
                        }
                    }

                    // Frame 5 snaps the super orbs onto the target row and gives them two repeats.
                    if (isSuper && (fightKind == 7 || fightKind == 3) && frame == 5) {
                        int orbX = targetX;
                        for (int i = 0; i < bombSprites.length; i++) {
                            bombSprites[i].setPosition(orbX, opponent.posY - bombSprites[i].height);
                            orbX = i == 0 ? targetX + spreadRadius : targetX - spreadRadius;
                            bombSprites[i].phase = 0;
                            bombSprites[i].repeatCount = 2;
                        }
                    }

                    if (frame > 1 && bombSprites != null) {
                        // Super kind 7 moves bomb 0 to a random x within half the opponent's frame
                        // of targetX each tick, with a spark on even frames.
                        if (isSuper && fightKind == 7) {
                            if (frame == 2) {
                                bombSprites[0].repeatCount = 4;
                                stage.startShake(600, false);
                                setTint(0, 22, true);
                                opponent.stun(10);
                            }
                            int spread = opponent.bodySprite.frames[0].width >> 1;
                            int sparkX = targetX + GameEngine.randomRange(-spread, spread);
                            bombSprites[0].setPosition(sparkX, bombSprites[0].y);

                            if ((frame & 1) == 0) {
                                GameSprite flash = GameSprite.createEffect(stage.sparkEffect, 0, 0, -1, 1, 200,
                                        (byte) 0);
                                flash.setPosition(sparkX, opponent.posY - flash.height);
                                flash.onTop = true;
                                stage.addEffect(flash);
                            }
                        }

                        // Kinds 4 and 8: frame 2 sets how long the bombs live, 6 repeats for a
                        // super and 3 otherwise. Every tick re-places them on the flattened
                        // circle, and kind 8 or super kind 4 advances each angle by 30 degrees, a
                        // full turn every 12 ticks.
                        if (fightKind == 4 || fightKind == 8) {
                            if (frame == 2) {
                                for (int i = 0; i < bombSprites.length; i++) {
                                    if (isSuper) {
                                        bombSprites[i].repeatCount = 6;
                                    } else {
                                        bombSprites[i].repeatCount = 3;
                                    }
                                }
                                if (isSuper && fightKind == 8) {
                                    stage.startShake(900, false);
                                    opponent.stun(16);
                                    setTint(0, 34, true);
                                }
                            }
                            if (isSuper && fightKind == 4) {
                                if (frame == 2) {
                                    setTint(0, 34, true);
                                }
                                if (frame == 22) {
                                    stage.startShake(500, false);
                                    opponent.stun(8);
                                    addStreak(opponent.centerX, opponent.posY, 500, false);
                                }
                            }

                            for (int i = 0; i < bombSprites.length; i++) {
                                bombSprites[i].setPosition(bombBaseX + (radius * GameScreen.cos(bombAngles[i]) >> 10),
                                        bombBaseY + (radius * GameScreen.sin(bombAngles[i]) / 3 >> 10));
                                if (fightKind == 8 || isSuper && fightKind == 4) {
                                    bombAngles[i] = (bombAngles[i] + 30) % 360;
                                }

                                // Kind 8 drops a spark under each bomb on every 6th frame.
                                if (fightKind == 8 && frame % 6 == 0) {
                                    GameSprite burst = GameSprite.createEffect(stage.sparkEffect, 0, 0, -1, 1, 200,
                                            (byte) 0);
                                    burst.setPosition(bombSprites[i].x,
                                            bombSprites[i].y + bombSprites[i].height - burst.height);
                                    stage.addEffect(burst);
                                }
                            }
                        }

                        // The first bomb expiring ends the strike, and on a hit the damage is
                        // applied now.
                        if (!bombSprites[0].active) {
                            if (isHit) {
                                if (fightKind == 3 || fightKind == 4) {
                                    addHitNumber(opponent.centerX, opponent.hitY, true);
                                }
                                stage.startShake(100, false);
                                opponent.stun(2);

                                if (isSuper && fightKind == 3) {
                                    stage.startShake(200, false);
                                    opponent.stun(4);
                                    stage.startFlash(3, 0);
                                }
                                addBurst(opponent.centerX, opponent.posY - stage.sparkEffect.height, true);
                                opponent.beginHpDrain();
                            }

                            frame = 0;
                            bodySprite.selectSequence(0, false);
                            state = STATE_NORMAL_IDLE;
                            stateTime = stage.clock;
                            break;
                        }
                    }

                    frame++;
                    break;
                }

                // Pillar kinds. delay is how many ticks each pillar travels before it is held over
                // the target, step the distance per travel tick. Example: kind 6 with dist 120
                // travels 60 pixels per tick for 2 ticks.
                if (fightKind == 5 || fightKind == 6) {
                    int count = 2;
                    int dist = isSuper ? superHitDist : hitDist;
                    int delay = 2;
                    if (fightKind == 5) {
                        delay = 1;
                    }
                    int step = 0;
                    if (delay != 0) {
                        step = dist / delay;
                    }
                    // Kind 6 starts the pillars at the attacker, shifted by their width on the
                    // right side; kind 5 starts them on the target.
                    int pillarX = facingLeft == 1 ? centerX - effectSprite.width : centerX;
                    if (fightKind == 5) {
                        pillarX = targetX;
                    }

                    if (frame == 1) {
                        bombBaseX = targetX;
                        bombBaseY = opponent.posY - effectSprite.height;

                        // Kind 6 builds 3 pillars, 6 for a super; kind 5 builds 2, or 3 for a
                        // super.
                        if (fightKind == 6) {
                            count = 3;
                            if (isSuper) {
                                count = 6;
                            }
                        } else if (isSuper) {
                            count = 3;
                        }

                        bombSprites = new GameSprite[count];
                        int y = bombBaseY;

                        for (int i = 0; i < bombSprites.length; i++) {
                            bombSprites[i] = GameSprite.createEffect(effectSprite, 0, 0, 0, -1, 100, (byte) 0);
                            bombSprites[i].setPosition(pillarX, y);
                            bombSprites[i].finishOnEnd = false;
                            bombSprites[i].onTop = true;
                            stage.addEffect(bombSprites[i]);

                            // Each pillar sits one pixel less than its height above the previous
                            // one, so stacked pieces overlap by a pixel.
                            y -= effectSprite.height - 1;

                            if (i == 2) {
                                // second column of three
                                y = bombBaseY;
                                pillarX += facingLeft == 1 ? effectSprite.width >> 1 : -(effectSprite.width >> 1);
                            }
                        }
                    }

                    if (frame > 1 && bombSprites != null) {
                        // The drop spread is half the opponent's frame, capped at 15 pixels; the
                        // second column (pillars 3 to 5) gets its own random x.
                        int spread = opponent.bodySprite.frames[0].width >> 1;

                        if (spread > 15) {
                            spread = 15;
                        }

                        int dropX = targetX + GameEngine.randomRange(-spread, spread);
                        for (int i = 0; i < bombSprites.length; i++) {
                            if (i == 3) {
                                dropX = targetX + GameEngine.randomRange(-spread, spread);
                            }

                            bombSprites[i].tickCount++;
                            int jitter = 0;

                            // Pillars 0 and 3 are the column bases and take dropX exactly; the
                            // others wobble up to 5 pixels either way.
                            if (i != 0 && i != 3) {
                                jitter = GameEngine.randomRange(-5, 5);
                            }

                            // tickCount counts each pillar's ticks. Up to delay ticks it
                            // travels. After that it is held over the target.
                            if (bombSprites[i].tickCount > delay) {
                                // Super kind 6: on tick delay + 18 the first column gets phase -8
                                // and the second +8, and pillar 0 also starts a 9-tick tint and
                                // drops three shots with drift 0, 6 and -6. After that tick the
                                // pillars are no longer repositioned.
                                if (isSuper && fightKind == 6) {
                                    if (bombSprites[i].tickCount > delay + 18) {
                                        continue;
                                    }

                                    if (bombSprites[i].tickCount == delay + 18) {
                                        if (i >= 3) {
                                            bombSprites[i].phase = 8;
                                        } else {
                                            bombSprites[i].phase = -8;
                                        }

                                        if (i == 0) {
                                            setTint(16777215, 9, true);

                                            for (int ei = 0; ei < 3; ei++) {
                                                int rainX = opponent.centerX - (shotSprite.width >> 1);
                                                int rainY = opponent.posY - bombSprites[0].height
                                                        - (bombSprites[0].height >> 1);

                                                int drift = 0;

                                                if (ei == 1) {
                                                    drift = 6;
                                                }

                                                if (ei == 2) {
                                                    drift = -6;
                                                }

                                                GameSprite flowerRain = GameSprite.createEffect(shotSprite, 0, drift, 0,
                                                        2, 100, (byte) 0);
                                                flowerRain.setPosition(rainX, rainY);
                                                flowerRain.onTop = true;
                                                stage.addEffect(flowerRain);
                                            }
                                        }
                                    }
                                }

                                bombSprites[i].setPosition(dropX + jitter, bombSprites[i].y);

                                // Super kind 5 lifts the opponent: offsetY falls by the ticks
                                // since arrival while it is above -12. With delay 1 it goes -1,
                                // -3, -6, -10, -15 and then stops; the end of the strike resets it
                                // to 0.
                                if (i == 0 && isSuper && fightKind == 5 && opponent.player.jobGroup != 11
                                        && opponent.bodySprite.offsetY > -12) {
                                    opponent.bodySprite.offsetY -= bombSprites[i].tickCount - delay;
                                }
                            } else {
                                // Kind 6 pillars travel by step each tick, pillar 0 leaving sparks
                                // behind; kind 5 pillars do not move.
                                if (fightKind == 6) {
                                    bombSprites[i].setPosition(bombSprites[i].x + step, bombSprites[i].y);

                                    if (i == 0) {
                                        addBurst(bombSprites[i].x,
                                                bombSprites[i].y + bombSprites[i].height - stage.sparkEffect.height,
                                                false);
                                    }
                                }

                                // On arrival a pillar becomes finite with 3 repeats, 6 for a
                                // super. Pillar 0 settles hit or miss, and a super's stun(20)
                                // replaces the stun(8) set just before.
                                if (bombSprites[i].tickCount == delay) {
                                    bombSprites[i].finishOnEnd = true;
                                    bombSprites[i].repeatCount = 3;

                                    if (isSuper) {
                                        bombSprites[i].repeatCount += 3;
                                    }

                                    if (i == 0) {
                                        if (isHit) {
                                            opponent.stun(8);
                                        } else {
                                            opponent.playFailAnim();
                                        }

                                        if (isSuper) {
                                            opponent.stun(20);
                                            stage.startShake(300, false);
                                        }
                                    }
                                }
                            }
                        }

                        // The pillar strike ends once pillar 0 has expired; a lifted opponent is
                        // set back down with a shake.
                        if (!bombSprites[0].active) {
                            if (isHit) {
                                if (opponent.bodySprite.offsetY != 0) {
                                    opponent.bodySprite.offsetY = 0;
                                    stage.startShake(200, false);
                                }

                                addBurst(opponent.centerX - (stage.sparkEffect.width >> 1),
                                        opponent.posY - stage.sparkEffect.height, false);
                                addHitNumber(opponent.centerX, opponent.hitY, false);
                                opponent.beginHpDrain();
                            }

                            frame = 0;
                            bodySprite.selectSequence(0, false);
                            state = STATE_NORMAL_IDLE;
                            stateTime = stage.clock;
                            break;
                        }
                    }

                    frame++;
                    break;
                }
                break;
            }

            // Defeat script for boss 90 as opponent when aiMode > 5 and its hp target reached 0:
            // hit numbers at counts 0 and 4, a tint and popup at 8, sequence 4 at 10, finishing at
            // 30. A surviving boss jumps straight to 30, and either way the script then waits in
            // GOTO_ATTACK_POS.
            case STATE_NORMAL_IDLE:
                if (opponent.player.unitId == 90 && stage.aiMode > 5) {
                    if (opponent.hpTarget <= 0) {
                        if (counter == 0) {
                            // The sign of each offset comes from GameEngine.randomInt(1).
                            int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                            addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir,
                                    opponent.bodySprite.y + GameEngine.randomRange(0, 5) * dir + 8, true);
                            int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                            addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir2,
                                    opponent.bodySprite.y + GameEngine.randomRange(0, 5) * dir2 + 8, true);
                        }

                        if (counter == 4) {
                            int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                            addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir,
                                    opponent.bodySprite.y + GameEngine.randomRange(0, 3) * dir + 8, true);
                            int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                            addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir2,
                                    opponent.bodySprite.y + GameEngine.randomRange(0, 3) * dir2 + 8, true);
                        }

                        if (counter == 8) {
                            setTint(14417960, 2, false);
                            spawnPopupAt(opponent.centerX + 5, opponent.posY - 5, 100, (byte) 7, 60);
                        }

                        if (counter == 10) {
                            opponent.bodySprite.selectSequence(4, false);
                            opponent.bodySprite.repeatCount = 5;
                        }
                    } else {
                        counter = 30;
                    }

                    counter++;

                    if (counter >= 30) {
                        state = STATE_GOTO_ATTACK_POS;
                        stateTime = stage.clock;
                    }

                    break;
                }

                // The same script for boss 91, placed 20 pixels higher, with three sequence
                // changes that keep the boss right-aligned.
                if (opponent.player.unitId == 91 && stage.aiMode > 5) {
                    if (opponent.hpTarget <= 0) {
                        if (counter == 0) {
                            int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                            addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir,
                                    opponent.hitY - 20 + GameEngine.randomRange(0, 5) * dir + 8, true);
                            int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                            addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir2,
                                    opponent.hitY - 20 + GameEngine.randomRange(0, 5) * dir2 + 8, true);
                        }

                        if (counter == 4) {
                            int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                            addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir,
                                    opponent.hitY - 20 + GameEngine.randomRange(0, 3) * dir + 8, true);
                            int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                            addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir2,
                                    opponent.hitY - 20 + GameEngine.randomRange(0, 3) * dir2 + 8, true);
                        }

                        if (counter == 8) {
                            setTint(14417960, 2, false);
                            spawnPopupAt(opponent.centerX + 5, opponent.posY - 20, 100, (byte) 7, 60);
                        }

                        if (counter == 10) {
                            opponent.bodySprite.selectSequence(5, false);
                            int w = opponent.bodySprite.frames[4].width;
                            opponent.bodySprite.setPosition(GameEngine.screenWidth - w, opponent.bodySprite.y);
                        }

                        if (counter == 12) {
                            opponent.bodySprite.selectSequence(4, false);
                            int w = opponent.bodySprite.frames[5].width;
                            opponent.bodySprite.setPosition(GameEngine.screenWidth - w, opponent.bodySprite.y);
                        }

                        if (counter == 20) {
                            opponent.bodySprite.selectSequence(6, false);
                            int w = opponent.bodySprite.frames[3].width;
                            opponent.bodySprite.setPosition(GameEngine.screenWidth - w, opponent.bodySprite.y);
                        }
                    } else {
                        counter = 30;
                    }

                    counter++;

                    if (counter >= 30) {
                        state = STATE_GOTO_ATTACK_POS;
                        stateTime = stage.clock;
                    }

                    break;
                }

                // Ordinary end: after 500 ms the exchange is over, and a missed opponent leaves
                // its fail pose.
                if (stage.clock - stateTime >= 500L) {
                    battleOver = true;
                    counter = 0;
                    state = STATE_CREATING;
                    if (!isHit) {
                        opponent.resetPose();
                    }
                }
                break;

            // Boss scripts arrive here and wait another 500 ms before the same ending.
            case STATE_GOTO_ATTACK_POS:
                if (stage.clock - stateTime >= 500L) {
                    battleOver = true;
                    counter = 0;
                    state = STATE_CREATING;
                    if (!isHit) {
                        opponent.resetPose();
                    }
                }
                break;

            default:
                break;
        }

        // Bob for floating bodies, applied in every special state; update skips its own bob for
        // these kinds, so the angle moves 10 degrees once per tick.
        if (bodySprite.bobbing) {
            bodySprite.offsetY = 2 * GameScreen.sin(bobAngle) >> 10;
            bobAngle = (bobAngle + 10) % 360;
        }
    }

    /**
     * Spark at a top-left position, in front of or behind the combatants.
     */
    private void addBurst(int x, int y, boolean inFront) {
        GameSprite eff = GameSprite.createEffect(stage.sparkEffect, 0, 0, -1, 1, 200, (byte) 0);
        eff.setPosition(x, y);
        eff.onTop = inFront;
        stage.addEffect(eff);
    }

    /**
     * Smoke centered on x with its bottom on y.
     */
    private void addGroundEffect(int x, int y, boolean inFront) {
        GameSprite eff = GameSprite.createEffect(stage.smokeEffect, 0, 0, 0, 3, 100, (byte) 0);
        eff.setPosition(x - (stage.smokeEffect.width >> 1), y - stage.smokeEffect.height);
        eff.onTop = inFront;
        stage.addEffect(eff);
    }

    /**
     * Glow centered on x with its bottom on y, played 3 times.
     */
    private void addGlow(int x, int y, boolean inFront) {
        GameSprite eff = GameSprite.createEffect(stage.glowEffect, 0, 0, 0, 3, 100, (byte) 0);
        eff.setPosition(x - (eff.width >> 1), y - eff.height);
        eff.onTop = inFront;
        stage.addEffect(eff);
    }

    /**
     * Same as addGlow with a caller-chosen repeat count.
     */
    private void addEffect(int x, int y, boolean inFront, int repeats) {
        GameSprite eff = GameSprite.createEffect(stage.glowEffect, 0, 0, 0, repeats, 100, (byte) 0);
        eff.setPosition(x - (eff.width >> 1), y - eff.height);
        eff.onTop = inFront;
        stage.addEffect(eff);
    }

    /**
     * Pillar image centered on x with its bottom on y; drift is passed as the effect's second
     * argument.
     */
    private void addRisingEffect(int x, int y, boolean inFront, int repeats, int drift, int duration) {
        GameSprite eff = GameSprite.createEffect(stage.pillarEffect, drift, 0, 0, repeats, duration, (byte) 0);
        eff.setPosition(x - (eff.width >> 1), y - eff.height);
        eff.onTop = inFront;
        stage.addEffect(eff);
    }

    /**
     * Type 3 popup, 24 pixels square.
     */
    private GameSprite addFlash(int x, int y, int duration) {
        return spawnPopupAt(x, y, duration, (byte) 3, 24);
    }

    /**
     * Popup drawn by effect type instead of from an image; x is its left edge, it is centered
     * vertically on y, and size sets both width and height.
     */
    private GameSprite spawnPopupAt(int x, int y, int duration, byte type, int size) {
        GameSprite eff = GameSprite.createEffect(null, 0, 1, 0, 1, duration, type);
        eff.setPosition(x, y - size / 2);
        eff.height = size;
        eff.width = size;
        eff.onTop = true;
        stage.addEffect(eff);
        return eff;
    }

    /**
     * Type 6 streak with drift +3, or -3 when reverse.
     */
    private void addStreak(int x, int y, int duration, boolean reverse) {
        GameSprite eff = GameSprite.createEffect(null, reverse ? -3 : 3, 0, 0, 0, duration, (byte) 6);
        eff.setPosition(x, y);
        eff.onTop = true;
        stage.addEffect(eff);
    }

    /**
     * Blood number effect
     *
     * @param x
     *            number x position
     * @param y
     *            number y position
     * @param inFront
     *            draw in front
     */
    private void addHitNumber(int x, int y, boolean inFront) {
        // Hit number effect centered on x and y.
        GameSprite eff = GameSprite.createEffect(stage.attackEffect, 0, 0, 0, 1, 100, (byte) 0);

        int yPos = y - (eff.height >> 1);
        if (heightOffset != 0 && opponent.player.jobGroup != 11) {
            yPos = y - (eff.height >> 1);
        }
        eff.setPosition(x - (eff.width >> 1), yPos);
        eff.onTop = inFront;
        stage.addEffect(eff);
    }

    /**
     * Type 2 shockwave at the opponent's center and hit height, added on super hits.
     */
    private void addOpponentShock() {
        addShockwave((byte) 2, opponent.centerX, opponent.hitY);
    }

    private void addShockwave(byte type, int x, int y) {
        GameSprite shock = GameSprite.createEffect(null, 0, 0, 0, 1, 400, type);
        shock.setPosition(x, y);
        shock.onTop = true;
        stage.addEffect(shock);
    }

    /**
     * Shockwave with a chosen repeat count; used for the trail of the jobClass 3 super.
     */
    private void addRepeatedShockwave(byte type, int x, int y, int repeats) {
        GameSprite shock = GameSprite.createEffect(null, 0, 0, 0, repeats, 400, type);
        shock.setPosition(x, y);
        shock.onTop = true;
        stage.addEffect(shock);
    }

    /**
     * Fires up to three shots from shotSprite: the first at x (ending at x on the right side), the
     * next two 10 pixels back toward the attacker, half a shot higher and lower, with driftY 2 and
     * -2. Example: x 100, y 50 and an 8-pixel tall shot give tops at 46, 42 and 50.
     */
    private void addWeaponEffects(int count, int x, int y, int drift, int duration) {
        for (int i = 0; i < count; i++) {
            int shotX = facingLeft == 1 ? x - shotSprite.width : x;
            int driftY = 0;
            int shotY = y - (shotSprite.height >> 1);

            if (i != 0) {
                shotX += facingLeft == 1 ? 10 : -10;
            }
            if (i == 1) {
                driftY = 2;
                shotY -= shotSprite.height >> 1;
            }
            if (i == 2) {
                driftY = -2;
                shotY += shotSprite.height >> 1;
            }

            GameSprite shot = GameSprite.createEffect(shotSprite, drift, driftY, 0, 1, duration, (byte) 0);
            shot.setPosition(shotX, shotY);
            shot.onTop = true;
            stage.addEffect(shot);
        }
    }

    /** Logic */
    public final void update() {
        // Every call to update on either side decrements this shared timer.
        if (tintTimer > 0) {
            tintTimer--;
            if (tintTimer == 0) {
                tinted = false;
                tintColor = 8968191;
            }
        }

        // Drain speed per tick: 99 against an opponent of kind 11, 8 against a jobGroup 11
        // opponent, 4 otherwise. Example: hp 40 with target 22 reads 36, 32, 28, 24, then 20 is
        // clamped to 22. hpTarget is at least 0, so hp - 99 stays inside the byte range.
        if (hpDraining && hp > hpTarget) {
            if (opponent.fightKind == 11) {
                hp -= 99;
            } else if (opponent.player.jobGroup == 11) {
                hp -= 8;
            } else {
                hp -= 4;
            }

            if (hp <= hpTarget) {
                hp = hpTarget;
                hpDraining = false;

                // bosses 90/91/92 play their own defeat sequence
                if (hpTarget <= 0 && (player.unitId != 90 && player.unitId != 91 || stage.aiMode <= 5)
                        && (player.unitId != 92 || stage.subMode != 1 || stage.aiMode <= 5)) {
                    playDeathEffect();
                }
            }

            // Holds the attacker's idle timer at the current clock, so its end-of-exchange wait
            // starts only once the drain has finished.
            opponent.stateTime = stage.clock;
        }
        // Healing runs at 4 per tick and holds this side's own timer the same way.
        if (hpGaining) {
            hp += 4;

            if (hp >= hpTarget) {
                hp = hpTarget;
                hpGaining = false;
            }

            stateTime = stage.clock;
        }

        // Only kinds 0 and 1 run the switch below.
        if (fightKind != 0 && fightKind != 1) {
            updateSpecial();
        } else {
            switch (state) {
                // After 200 ms the attacker picks its windup. Throwing classes are checked first;
                // types other than 2 and 7, plus jobClass 11, take the melee windup, and types 2
                // and 7 take the ranged approach.
                case STATE_MOVING:
                    if (stage.clock - stateTime >= 200L) {
                        if (isThrowingClass()) {
                            // jobClass 19 rises 22 pixels and steps 20 away from the opponent
                            // before throwing; frame 7 of a lingering throw lowers it again.
                            if (player.jobClass == 19) {
                                if (facingLeft == 0) {
                                    bodySprite.setPosition(posX - 20, bodySprite.y - 22);
                                } else {
                                    bodySprite.setPosition(posX + 20, bodySprite.y - 22);
                                }
                                bodySprite.selectSequence(4, false);
                            } else {
                                bodySprite.selectSequence(4, false);
                            }
                            state = STATE_WINDUP;
                            break;
                        }

                        if (playerType != 2 && playerType != 7 || player.jobClass == 11) {
                            if (player.jobClass == 3) {
                                bodySprite.selectSequence(0, false);
                                state = STATE_WINDUP;
                                break;
                            }
                            if (player.jobClass == 11) {
                                bodySprite.selectSequence(1, false);
                                state = STATE_WINDUP;
                                if (isSuper) {
                                    spawnAura();
                                }
                                break;
                            }
                            if (playerType == 6) {
                                if (isSuper) {
                                    // Super jobClass 27 skips the windup and takes the ranged
                                    // approach, which for type 6 leads straight into STATE_STRIKE.
                                    if (player.jobClass == 27) {
                                        state = STATE_RANGED_STRIKE;
                                        spawnAura();
                                        break;
                                    }
                                    bodySprite.selectSequence(1, false);
                                    state = STATE_WINDUP;
                                    spawnAura();
                                    break;
                                }
                                bodySprite.selectSequence(1, false);
                                state = STATE_WINDUP;
                                break;
                            }
                            if (player.jobClass == 19 && !isThrowingClass()) {
                                if (isSuper) {
                                    spawnAura();
                                }
                                if (facingLeft == 0) {
                                    bodySprite.setPosition(posX - 24, bodySprite.y);
                                } else {
                                    bodySprite.setPosition(posX + 24, bodySprite.y);
                                }
                                bodySprite.selectSequence(1, false);
                                state = STATE_WINDUP;
                                break;
                            }
                            // Unit 92 uses sequence 4 and stays right-aligned.
                            if (player.unitId == 92) {
                                if (isSuper) {
                                    spawnAura();
                                }
                                bodySprite.selectSequence(4, false);
                                bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[1].width,
                                        bodySprite.y);
                                state = STATE_WINDUP;
                                break;
                            }
                            bodySprite.selectSequence(1, false);
                            state = STATE_WINDUP;
                            break;
                        }
                        state = STATE_RANGED_STRIKE;
                    }
                    break;

                case STATE_WINDUP: {
                    boolean done = false;

                    // tickCount 0 marks the first windup tick. The windup ends once the body
                    // animation's repeatCount has run out, and the counter is reset before the
                    // strike.
                    if (bodySprite.tickCount == 0) {
                        // The sequence chosen in MOVING plays once; when its repeatCount has run
                        // out the windup ends.
                        bodySprite.repeatCount = 1;
                        spawnAura();
                    }

                    // Non-super type 0 with jobClass 2 or higher shakes while sequence 2 is
                    // showing.
                    if (!isSuper && playerType == 0 && player.jobClass >= 2 && bodySprite.sequence == 2) {
                        stage.startShake(600, true);
                    }

                    if (bodySprite.repeatCount <= 0) {
                        done = true;
                    }

                    bodySprite.tickCount++;

                    if (done) {
                        // Type 0 shakes as the strike starts and type 8 clears its phase.
                        if (playerType == 0) {
                            stage.startShake(200, false);
                        }

                        if (playerType == 8) {
                            bodySprite.phase = 0;
                        }

                        bodySprite.tickCount = 0;
                        state = STATE_STRIKE;
                    }
                    break;
                }

                case STATE_STRIKE: {
                    boolean done = false;
                    boolean hit = false;
                    // A super attack uses superHitDist. That differs from hitDist only for type 0,
                    // where it measures to the middle of the opponent.
                    int dist = isSuper ? superHitDist : hitDist;
                    // Strike length in ticks unless a branch below overrides it; each branch marks
                    // the tick that lands the hit with hit = true.
                    int maxTime = 10;

                    // Throwing: frame 0 makes throwSprite from weapon frame 5 (frame 0 for
                    // jobClass 11 and 19) and shows it 38 pixels toward the attacker from the
                    // opponent's center; item 21 instead hangs it 30 pixels out at hit height for
                    // 6 repeats. Frame 1 lands the hit, frame 5 shows a second image on the
                    // opponent, frame 7 recovers and frame 16 returns.
                    if (isThrowingClass()) {
                        if (frame == 0) {
                            GameImage[] thrown = new GameImage[1];

                            if (player.jobClass != 11 && player.jobClass != 19) {
                                thrown[0] = new GameImage(weaponSprite.frames[5], 0);
                            } else {
                                thrown[0] = new GameImage(weaponSprite.frames[0], 0);
                            }
                            // Zeroes the copied frame offsets so the effect appears exactly where
                            // it is placed below.
                            thrown[0].x = 0;
                            thrown[0].y = 0;
                            throwSprite = new GameSprite(thrown);
                        }

                        if (frame == 0) {
                            GameSprite eff = GameSprite.createEffect(throwSprite, 0, 0, 0, 1, 50, (byte) 0);
                            int throwX = facingLeft == 1 ? 38 - throwSprite.width : -38;
                            eff.setPosition(opponent.centerX + throwX, opponent.hitY - 35);

                            if (isLingeringThrow()) {
                                int lingerX = facingLeft == 1 ? 30 - throwSprite.width : -30;
                                eff.setPosition(opponent.centerX + lingerX, opponent.hitY - (throwSprite.height >> 1));
                                eff.repeatCount = 6;
                            }

                            stage.addEffect(eff);
                        }

                        if (frame == 1) {
                            hit = true;
                            if (isHit && !isLingeringThrow()) {
                                addWeaponEffects(1, centerX + hitDist,
                                        heightOffset != 0 ? opponent.posY - heightOffset : opponent.hitY, 0, 100);
                            }
                        }

                        if (frame == 5 && !isLingeringThrow()) {
                            GameSprite eff = GameSprite.createEffect(throwSprite, 0, 0, 0, 1, 50, (byte) 0);
                            eff.setPosition(opponent.centerX - (throwSprite.width >> 1), opponent.hitY - 12);
                            stage.addEffect(eff);
                        }

                        if (frame == 7) {
                            if (isLingeringThrow()) {
                                if (player.jobClass == 19) {
                                    bodySprite.setPosition(posX, bodySprite.y + 22);
                                    bodySprite.selectSequence(6, false);
                                } else {
                                    bodySprite.selectSequence(6, false);
                                }
                            } else {
                                bodySprite.selectSequence(5, false);
                            }
                            bodySprite.repeatCount = 1;
                        }

                        // Throwing classes leave here, because the generic exit at the end of this
                        // state excludes them.
                        if (frame == 16) {
                            frame = 0;
                            state = STATE_RETURN_IDLE;
                            break;
                        }
                    } else if (playerType == 11) {
                        if (player.unitId == 90) {
                            maxTime = 5;
                        } else if (player.unitId == 92) {
                            maxTime = isSuper ? 50 : 35;
                            // Ground strikes walk from the midpoint toward the opponent in thirds
                            // of the gap. Example: body x 200 and opponent posX 20 give step 60
                            // and strikeX 190; a normal strike hits 190, 70 and 10, a super 190,
                            // 130 and 70. strikeX is recomputed each tick, so the offsets do not
                            // add up.
                            int dx = bodySprite.x - opponent.posX;
                            int step = dx / 3;
                            // The shift binds after the addition: this is (bodySprite.x + dx)
                            // / 2.
                            int strikeX = bodySprite.x + dx >> 1;
                            if (isSuper) {
                                if (frame == 0) {
                                    bodySprite.selectSequence(1, false);
                                    bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[2].width,
                                            bodySprite.y);
                                } else if (frame >= 5 && frame <= 15) {
                                    // Wobbles 2 pixels up or down around a point 8 pixels above
                                    // the plane top less the frame height.
                                    int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                    int planeTop = posY - bodySprite.rightFrame.height;
                                    bodySprite.setPosition(bodySprite.x,
                                            planeTop - bodySprite.frames[0].height - 8 + 2 * dir);
                                } else if (frame == 20) {
                                    bodySprite.selectSequence(2, false);
                                    bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[3].width,
                                            bodySprite.y);
                                } else if (frame != 21 && frame != 23 && frame != 26) {
                                    if (frame == 30) {
                                        addHitNumber(opponent.centerX,
                                                heightOffset != 0 ? opponent.posY - heightOffset : opponent.hitY,
                                                false);
                                        opponent.stun(4);
                                        bodySprite.selectSequence(1, false);
                                        bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[2].width,
                                                bodySprite.y);
                                    } else if (frame == 32) {
                                        spawnPopupAt(GameEngine.screenWidth - 10,
                                                bodySprite.y + (bodySprite.frames[2].width + 30), 200, (byte) 7, 40);
                                    } else if (frame == 45) {
                                        bodySprite.selectSequence(2, false);
                                        bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[3].width,
                                                bodySprite.y);
                                        addStreak(GameEngine.screenWidth + 20,
                                                bodySprite.y + (bodySprite.frames[2].width + 10), 500, true);
                                        hit = true;
                                    }
                                } else {
                                    if (frame == 23) {
                                        strikeX -= step;
                                    }
                                    if (frame == 26) {
                                        strikeX -= step * 2;
                                    }
                                    addGroundEffect(strikeX, posY, true);
                                    addStreak(strikeX, posY, 200, false);
                                    stage.startShake(100, true);
                                    if (isSuper && frame == 21) {
                                        setTint(0, 18, true);
                                    }
                                }
                            } else if (frame == 0) {
                                bodySprite.selectSequence(1, false);
                                bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[2].width,
                                        bodySprite.y);
                            } else if (frame >= 5 && frame <= 15) {
                                int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                int planeTop = posY - bodySprite.rightFrame.height;
                                bodySprite.setPosition(bodySprite.x,
                                        planeTop - bodySprite.frames[0].height - 8 + 2 * dir);
                            } else if (frame == 20) {
                                bodySprite.selectSequence(2, false);
                                bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[3].width,
                                        bodySprite.y);
                            } else if (frame != 21 && frame != 23 && frame != 26) {
                                if (frame == 30) {
                                    hit = true;
                                } else if (frame == 31) {
                                    bodySprite.selectSequence(0, false);
                                    bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[0].width,
                                            bodySprite.y);
                                }
                            } else {
                                if (frame == 23) {
                                    strikeX -= step << 1;
                                }
                                if (frame == 26) {
                                    strikeX -= step * 3;
                                }
                                addGroundEffect(strikeX, posY, true);
                                addStreak(strikeX, posY, 200, false);
                                stage.startShake(100, true);
                                if (isSuper && frame == 21) {
                                    setTint(0, 18, true);
                                }
                            }
                        }
                    } else if (player.jobClass == 19) {
                        // jobClass 19: frame 3 leaves upward (a super adds three rising pillars on
                        // the opponent, a shake and a stun), frame 10 is fully outside, frame 12
                        // lands two thirds of the way in with the hit, and frame 14 leaves again;
                        // RETURN_IDLE restores the position.
                        maxTime = 16;
                        if (frame == 3) {
                            bodySprite.selectSequence(7, false);

                            if (facingLeft == 0) {
                                addGroundEffect(centerX, posY, true);
                                bodySprite.setPosition(-22, bodySprite.y - 20);
                            } else {
                                addGroundEffect(centerX, posY, true);
                                // The shift binds after the addition, so x is (screenWidth + frame
                                // width) / 2; for 240 and 40 that is 140.
                                bodySprite.setPosition(GameEngine.screenWidth + bodySprite.frames[2].width >> 1,
                                        bodySprite.y - 20);
                            }

                            if (isSuper) {
                                int pillarHeight = stage.pillarEffect.height;
                                if (facingLeft == 0) {
                                    addRisingEffect(opponent.centerX, opponent.posY, true, 1, 1, 200);
                                    addRisingEffect(opponent.centerX + 6, opponent.posY - pillarHeight, true, 1, 1,
                                            200);
                                    addRisingEffect(opponent.centerX + 8, opponent.posY - 2 * pillarHeight, true, 1, 1,
                                            200);
                                } else {
                                    addRisingEffect(opponent.centerX, opponent.posY, true, 1, -1, 200);
                                    addRisingEffect(opponent.centerX - 6, opponent.posY - pillarHeight, true, 1, -1,
                                            200);
                                    addRisingEffect(opponent.centerX - 8, opponent.posY - 2 * pillarHeight, true, 1,
                                            -1, 200);
                                }
                                stage.startShake(500, false);
                                opponent.stun(8);
                            }
                        }

                        if (frame == 10) {
                            if (facingLeft == 0) {
                                bodySprite.setPosition(-bodySprite.frames[2].width, bodySprite.y);
                            } else {
                                bodySprite.setPosition(GameEngine.screenWidth + bodySprite.frames[2].width,
                                        bodySprite.y);
                            }
                        }

                        if (frame == 12) {
                            bodySprite.selectSequence(2, false);
                            bodySprite.setPosition(posX + hitDist * 2 / 3, bodySprite.y);
                            hit = true;
                        }

                        if (frame == 14) {
                            bodySprite.selectSequence(7, false);

                            if (facingLeft == 0) {
                                bodySprite.setPosition(-22, bodySprite.y);
                            } else {
                                bodySprite.setPosition(GameEngine.screenWidth + bodySprite.frames[2].width >> 1,
                                        bodySprite.y);
                            }
                        }
                    } else if (isSuper && playerType == 0) {
                        // jobClass 3 super: aura at 0, sequence 4 at 8, a leap back and up at 15,
                        // a flight off-screen on 16 to 19, a sweep back across on 31 to 39 leaving
                        // shockwaves, the fail pose at 40, a shot at 43, the hit at 50 and the
                        // landing beside posX at 55, ending at maxTime 60.
                        if (player.jobClass == 3) {
                            maxTime = 60;

                            if (frame == 0) {
                                spawnAura();
                            }

                            if (frame == 8) {
                                bodySprite.selectSequence(4, false);
                                bodySprite.repeatCount = 1;
                            }

                            if (frame == 15) {
                                addGroundEffect(centerX, posY, true);

                                if (facingLeft == 1) {
                                    bodySprite.setPosition(bodySprite.x + 50, bodySprite.y - 40);
                                } else {
                                    bodySprite.setPosition(bodySprite.x - 50, bodySprite.y - 40);
                                }
                                bodySprite.selectSequence(5, false);
                                bodySprite.repeatCount = 1;
                            }

                            // fly off screen
                            if (frame < 20 && frame > 15) {
                                // Flies away from the opponent until fully off-screen; leaving
                                // early jumps frame to 21, which stops the motion on this tick,
                                // and otherwise frame 21 stops it anyway.
                                if (facingLeft == 1) {
                                    bodySprite.phase = 50;
                                    bodySprite.stepSize = -30;
                                    if (bodySprite.x > GameEngine.screenWidth) {
                                        frame = 21;
                                        bodySprite.phase = 0;
                                        bodySprite.stepSize = 0;
                                    }
                                } else {
                                    bodySprite.phase = -50;
                                    bodySprite.stepSize = -30;
                                    if (bodySprite.x + bodySprite.frames[3].width < 0) {
                                        frame = 21;
                                        bodySprite.phase = 0;
                                        bodySprite.stepSize = 0;
                                    }
                                }
                            }

                            if (frame == 21) {
                                bodySprite.phase = 0;
                                bodySprite.stepSize = 0;
                            }

                            // sweep back across the screen
                            if (frame == 30) {
                                // Re-enters at ground level from the side it left and sweeps
                                // across the whole screen toward the other edge.
                                setTint(-1, 20, false);

                                if (facingLeft == 1) {
                                    bodySprite.setPosition(GameEngine.screenWidth + bodySprite.frames[3].width,
                                            posY - bodySprite.height);
                                    bodySprite.phase = -70;
                                } else {
                                    bodySprite.setPosition(-bodySprite.frames[3].width, posY - bodySprite.height);
                                    bodySprite.phase = 70;
                                }
                            }

                            // Stops once half the strike frame is past the far edge; each tick
                            // adds a 3-repeat shockwave at the body's bottom corner.
                            if (frame > 30 && frame < 40) {
                                if (facingLeft == 1) {
                                    if (bodySprite.x + (bodySprite.frames[3].width >> 1) < 0) {
                                        frame = 40;
                                        bodySprite.phase = 0;
                                    }

                                    addRepeatedShockwave((byte) 8, bodySprite.x + 5,
                                            bodySprite.y + bodySprite.frames[3].height, 3);
                                } else {
                                    if (bodySprite.x > GameEngine.screenWidth + (bodySprite.frames[3].width >> 1)) {
                                        frame = 40;
                                        bodySprite.phase = 0;
                                    }

                                    addRepeatedShockwave((byte) 9, bodySprite.x + bodySprite.frames[3].width - 5,
                                            bodySprite.y + bodySprite.frames[3].height, 3);
                                }
                            }

                            if (frame == 40) {
                                if (!isHit) {
                                    opponent.playFailAnim();
                                }
                                bodySprite.phase = 0;
                            }

                            if (frame == 43) {
                                if (facingLeft == 1) {
                                    addWeaponEffects(1, opponent.posX + opponent.bodySprite.frames[0].width,
                                            bodySprite.y + bodySprite.frames[3].height, hitDist, 100);
                                } else {
                                    addWeaponEffects(1, opponent.posX, bodySprite.y + bodySprite.frames[3].height,
                                            hitDist, 100);
                                }
                            }

                            if (frame == 50) {
                                hit = true;
                            }

                            if (frame == 55) {
                                bodySprite.phase = 0;
                                if (facingLeft == 1) {
                                    bodySprite.setPosition(posX + 5, posY - bodySprite.height + 0);
                                } else {
                                    bodySprite.setPosition(posX - 5, posY - bodySprite.height + 0);
                                }
                                bodySprite.selectSequence(6, false);
                                bodySprite.repeatCount = 1;
                            }
                        } else {
                            maxTime = 22;

                            // Other type 0 supers jump halfway and up, land on the opponent (hit
                            // number, smoke, stun), then fire three shots for the hit. Classes
                            // with jobClass >= 2 wait 3 ticks longer and jump half as high, so
                            // events fall on 0, 5, 13 and 17 instead of 0, 2, 10 and 14.
                            boolean upgraded = player.jobClass >= 2;
                            int delay = upgraded ? 3 : 0;
                            int lift = upgraded ? 10 : 20;

                            if (frame == 0) {
                                bodySprite.selectSequence(7, false);
                                if (upgraded) {
                                    bodySprite.repeatCount = 1;
                                }
                                // y goes up by lift here and back down by lift on landing, so the
                                // body ends at its starting height.
                                bodySprite.setPosition(posX + (dist >> 1), bodySprite.y - lift);
                            }

                            if (frame == 2 + delay) {
                                bodySprite.selectSequence(8, false);
                                bodySprite.setPosition(posX + dist, bodySprite.y + lift);
                                addHitNumber(opponent.centerX, opponent.hitY, false);
                                addGroundEffect(opponent.centerX, posY, true);
                                stage.startShake(200, false);
                                opponent.stun(4);
                            }

                            if (frame == 10 + delay) {
                                bodySprite.selectSequence(6, false);
                            }

                            if (frame == 14 + delay) {
                                int shotX = bodySprite.x + (facingLeft == 1 ? 10 : bodySprite.frames[3].width - 10);
                                bodySprite.selectSequence(2, false);
                                addWeaponEffects(3, shotX, posY - heightOffset, 0, 150);
                                hit = true;
                            }
                        }
                    } else if (isSuper && player.jobClass == 11) {
                        // Super jobClass 11: tint at 0, a jump to two thirds of hitDist with the
                        // hit at 3, then two random shots per tick up to 15 pixels off until frame
                        // 19.
                        maxTime = 20;
                        if (frame == 0) {
                            setTint(-1, 20, false);
                        } else if (frame == 3) {
                            bodySprite.selectSequence(2, false);
                            bodySprite.setPosition(posX + hitDist * 2 / 3, bodySprite.y);
                            hit = true;

                            if (facingLeft == 0) {
                                addWeaponEffects(1, opponent.posX + 2, bodySprite.y + 30, 1, 60);
                            } else {
                                addWeaponEffects(1, posX + hitDist * 2 / 3 + 2, bodySprite.y + 30, 1, 60);
                            }
                        } else if (frame >= 4 && frame < 20) {
                            if (facingLeft == 0) {
                                int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addWeaponEffects(1, opponent.posX + GameEngine.randomRange(0, 15) * dir,
                                        bodySprite.y + 30 + GameEngine.randomRange(0, 15) * dir, 1, 60);

                                int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addWeaponEffects(1, opponent.posX + GameEngine.randomRange(0, 15) * dir2,
                                        bodySprite.y + 30 + GameEngine.randomRange(0, 15) * dir2, 1, 60);
                            } else {
                                int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addWeaponEffects(1, posX + hitDist * 2 / 3 + GameEngine.randomRange(0, 15) * dir,
                                        bodySprite.y + 30 + GameEngine.randomRange(0, 15) * dir, 1, 60);

                                int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addWeaponEffects(1, posX + hitDist * 2 / 3 + GameEngine.randomRange(0, 15) * dir2,
                                        bodySprite.y + 30 + GameEngine.randomRange(0, 15) * dir2, 1, 60);
                            }
                        }
                    } else if (isSuper && playerType == 4 && player.jobClass < 18) {
                        // Super type 4 below jobClass 18: a dash on frame 1 with hit number, shake
                        // and stun, pose changes at 9 and 11, and the damage on 11.
                        maxTime = 20;
                        if (frame == 1) {
                            addBurst(centerX - (stage.sparkEffect.width >> 1), posY - stage.sparkEffect.height, false);
                            addHitNumber(opponent.centerX, opponent.hitY, false);
                            bodySprite.selectSequence(2, false);
                            bodySprite.setPosition(posX + dist, bodySprite.y);
                            stage.startShake(200, false);
                            opponent.stun(4);
                        }

                        if (frame == 9) {
                            bodySprite.selectSequence(3, false);
                        }

                        if (frame == 11) {
                            bodySprite.selectSequence(7, false);
                            addGroundEffect(opponent.centerX, posY, true);
                            hit = true;
                        }
                    } else if (isSuper && player.jobClass == 27) {
                        // For type 6 this follows the ranged approach, which moved the body
                        // off-screen; frame 1 brings it back at posX + 2 * dist, or posX + dist
                        // against units 90 to 92.
                        if (frame == 1) {
                            bodySprite.selectSequence(5, false);
                            if (opponent.player.unitId >= 90 && opponent.player.unitId <= 92) {
                                bodySprite.setPosition(posX + dist, posY - bodySprite.height);
                            } else {
                                bodySprite.setPosition(posX + (dist << 1), posY - bodySprite.height);
                            }
                            hit = true;
                        }
                    } else if (frame == 0) {
                        bodySprite.selectSequence(2, false);

                        if (playerType == 5) {
                            if (isSuper) {
                                addGroundEffect(centerX, posY, true);
                            }

                            // Type 5 shoots from its own center: three shots for a super, one
                            // otherwise.
                            addWeaponEffects(isSuper ? 3 : 1, centerX, posY - heightOffset, hitDist, 300);
                        }

                        if (isSuper && (playerType == 8 || playerType == 4)) {
                            if (player.jobClass != 18 && player.jobClass != 19) {
                                addGroundEffect(centerX, posY, true);
                                addWeaponEffects(3, centerX, opponent.hitY, hitDist, 300);
                            } else {
                                addGroundEffect(opponent.centerX, posY, true);
                            }
                        }

                        if (playerType == 0) {
                            if (player.jobClass == 3) {
                                bodySprite.repeatCount = 1;
                                bodySprite.setPosition(posX + dist / 2, bodySprite.y);
                            } else {
                                addBurst(centerX - (stage.sparkEffect.width >> 1), posY - stage.sparkEffect.height,
                                        false);
                                bodySprite.setPosition(posX + dist / 2, bodySprite.y);
                            }
                        } else if (playerType == 2) {
                            if (player.jobClass == 11) {
                                if (facingLeft == 0) {
                                    addWeaponEffects(1, opponent.posX + 3, bodySprite.y + 30, 0, 400);
                                } else {
                                    addWeaponEffects(1, posX + hitDist * 2 / 3 + 3, opponent.hitY - 2, 0, 400);
                                }

                                bodySprite.setPosition(posX + hitDist * 2 / 3, bodySprite.y);

                                if (facingLeft == 0) {
                                    addGroundEffect(bodySprite.x + bodySprite.frames[0].width, posY, true);
                                } else {
                                    addGroundEffect(posX, posY, true);
                                }
                            } else {
                                bodySprite.setPosition(posX + hitDist * 2 / 3, bodySprite.y);
                            }
                        } else if (playerType == 6) {
                            bodySprite.setPosition(posX + (dist << 1), bodySprite.y);
                        } else if (playerType == 7) {
                            bodySprite.setPosition(posX + dist, posY - bodySprite.height);

                            if (isHit) {
                                addGroundEffect(opponent.centerX, posY, true);
                            }
                        } else if (playerType != 5 && playerType != 10 && playerType != 11) {
                            bodySprite.setPosition(posX + dist, bodySprite.y);
                        }

                        // Item 35 attacks land their hit through the bone code below instead.
                        if (player.equippedItem != 35) {
                            hit = true;
                        }
                    }

                    // Bone attacks: a super shows a bone on frame 0 (and frame 1 for type 11),
                    // shifted half a bone right per frame, and hits on frame 2; a normal one shows
                    // it only for type 11 and hits on frame 1.
                    if (player.equippedItem == 35 && isSuper && player.unitId != 92) {
                        if ((frame == 0 || frame == 1 && playerType == 11) && boneSprite != null) {
                            // Each bone plays template frames 0, 1, 1, 1, 0.
                            byte[] boneFrames = { 0, 1, 1, 1, 0 };
                            boneSprite.setFrameSequence(boneFrames);

                            GameSprite bone = GameSprite.createEffect(boneSprite, 0, 0, 0, 1, 100, (byte) 0);
                            bone.setPosition(opponent.centerX + frame * (boneSprite.width >> 1) - (boneSprite.width >> 1),
                                    posY - boneSprite.height);
                            bone.onTop = true;
                            stage.addEffect(bone);
                        }
                        if (frame == 2) {
                            hit = true;
                        }
                    } else if (player.equippedItem == 35 && player.unitId != 92) {
                        if (frame == 0 && playerType == 11 && boneSprite != null) {
                            byte[] boneFrames = { 0, 1, 1, 1, 0 };
                            boneSprite.setFrameSequence(boneFrames);

                            GameSprite bone = GameSprite.createEffect(boneSprite, 0, 0, 0, 1, 100, (byte) 0);
                            bone.setPosition(opponent.centerX + frame * (boneSprite.width >> 1) - (boneSprite.width >> 1),
                                    posY - boneSprite.height);
                            bone.onTop = true;
                            stage.addEffect(bone);
                        }
                        if (frame == 1) {
                            hit = true;
                        }
                    }

                    // Checked before the increment, so maxTime 10 runs frames 0 to 10 and leaves
                    // on the 11th tick.
                    if (frame >= maxTime) {
                        done = true;
                    }

                    // Resolves the hit for every melee branch: shake, hit number, class-specific
                    // smoke, an extra flash and shockwave for supers, then the opponent's drain
                    // and a stun; a miss puts the opponent in its fail pose.
                    if (hit) {
                        if (isHit) {
                            stage.startShake(100, false);
                            addHitNumber(opponent.centerX,
                                    heightOffset != 0 ? opponent.posY - heightOffset : opponent.hitY, false);

                            if (player.jobClass != 11) {
                                if (player.jobClass == 3) {
                                    addGroundEffect(opponent.centerX, posY, true);
                                } else if (playerType == 2 && player.jobClass != 11 && !isThrowingClass()) {
                                    addGroundEffect(opponent.centerX, posY, true);
                                }
                            }

                            if (isSuper) {
                                if (playerType == 6) {
                                    addGroundEffect(opponent.centerX, posY, true);
                                }
                                stage.startShake(200, false);
                                stage.startFlash(3, 0);
                                addOpponentShock();
                            }

                            opponent.beginHpDrain();
                            opponent.stun(4);
                        } else {
                            opponent.playFailAnim();
                        }
                    }

                    // Throwing classes skip the exit below and leave through their own frame 16
                    // check.
                    frame++;

                    if (done && !isThrowingClass()) {
                        frame = 0;

                        // Recovery pose: sequence 3, or sequence 0 right-aligned for unit 92; type
                        // 4 with jobClass % 4 >= 2 keeps its current pose.
                        if (playerType != 4 || player.jobClass % 4 < 2) {
                            if (player.unitId == 92) {
                                bodySprite.selectSequence(0, false);
                                bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[0].width,
                                        bodySprite.y);
                            } else {
                                bodySprite.selectSequence(3, false);
                            }
                        }

                        state = STATE_RETURN_IDLE;
                        // Types 2 and 7, apart from jobClass 11, step back in two stages through
                        // ENDURE_FIRE and RANGED_ENDURE.
                        if ((playerType == 2 || playerType == 7) && player.jobClass != 11) {
                            state = STATE_ENDURE_FIRE;
                        }
                    }
                    break;
                }

                // Lasts one tick: the body returns to rest, idle starts and a missed opponent
                // drops its fail pose.
                case STATE_RETURN_IDLE:
                    placeSprite();

                    state = STATE_NORMAL_IDLE;
                    bodySprite.selectSequence(0, false);
                    stateTime = stage.clock;

                    if (!isHit) {
                        opponent.resetPose();
                    }
                    break;

                // The same boss scripts as in updateSpecial, but here they end once counter
                // reaches 30 and 150 ms have passed, without the extra GOTO_ATTACK_POS wait.
                case STATE_NORMAL_IDLE:
                    if (opponent.player.unitId == 90 && stage.aiMode > 5) {
                        if (opponent.hpTarget <= 0) {
                            if (counter == 0) {
                                int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir,
                                        opponent.bodySprite.y + GameEngine.randomRange(0, 5) * dir + 8, true);
                                int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir2,
                                        opponent.bodySprite.y + GameEngine.randomRange(0, 5) * dir2 + 8, true);
                            }

                            if (counter == 4) {
                                int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir,
                                        opponent.bodySprite.y + GameEngine.randomRange(0, 3) * dir + 8, true);
                                int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir2,
                                        opponent.bodySprite.y + GameEngine.randomRange(0, 3) * dir2 + 8, true);
                            }

                            if (counter == 8) {
                                setTint(14417960, 2, false);
                                spawnPopupAt(opponent.centerX + 5, opponent.posY - 5, 100, (byte) 7, 60);
                            }

                            if (counter == 10) {
                                opponent.bodySprite.selectSequence(4, false);
                                opponent.bodySprite.repeatCount = 5;
                            }
                        } else {
                            counter = 30;
                        }

                        counter++;

                        if (counter >= 30 && stage.clock - stateTime >= 150L) {
                            counter = 0;
                            battleOver = true;
                            state = STATE_CREATING;
                        }
                        break;
                    }

                    if (opponent.player.unitId == 91 && stage.aiMode > 5) {
                        if (opponent.hpTarget <= 0) {
                            if (counter == 0) {
                                int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir,
                                        opponent.hitY - 20 + GameEngine.randomRange(0, 5) * dir + 8, true);
                                int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir2,
                                        opponent.hitY - 20 + GameEngine.randomRange(0, 5) * dir2 + 8, true);
                            }

                            if (counter == 4) {
                                int dir = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir,
                                        opponent.hitY - 20 + GameEngine.randomRange(0, 3) * dir + 8, true);
                                int dir2 = GameEngine.randomInt(1) == 1 ? 1 : -1;
                                addHitNumber(opponent.centerX + GameEngine.randomRange(0, 10) * dir2,
                                        opponent.hitY - 20 + GameEngine.randomRange(0, 3) * dir2 + 8, true);
                            }

                            if (counter == 8) {
                                setTint(14417960, 2, false);
                                spawnPopupAt(opponent.centerX + 5, opponent.posY - 20, 100, (byte) 7, 60);
                            }

                            if (counter == 10) {
                                opponent.bodySprite.selectSequence(5, false);
                                int w = opponent.bodySprite.frames[4].width;
                                opponent.bodySprite.setPosition(GameEngine.screenWidth - w, opponent.bodySprite.y);
                            }

                            if (counter == 12) {
                                opponent.bodySprite.selectSequence(4, false);
                                int w = opponent.bodySprite.frames[5].width;
                                opponent.bodySprite.setPosition(GameEngine.screenWidth - w, opponent.bodySprite.y);
                            }

                            if (counter == 20) {
                                opponent.bodySprite.selectSequence(6, false);
                                int w = opponent.bodySprite.frames[3].width;
                                opponent.bodySprite.setPosition(GameEngine.screenWidth - w, opponent.bodySprite.y);
                            }
                        } else {
                            counter = 30;
                        }

                        counter++;

                        if (counter >= 30 && stage.clock - stateTime >= 150L) {
                            counter = 0;
                            battleOver = true;
                            state = STATE_CREATING;
                        }
                        break;
                    }

                    // Ordinary end after 150 ms; RETURN_IDLE has already restored the opponent.
                    if (stage.clock - stateTime >= 150L) {
                        battleOver = true;
                        state = STATE_CREATING;
                    }
                    break;

                // Shared by the approach and the retreat. Duration is 10 for a super approach and
                // 4 otherwise, 4 for type 7 and 20 for type 6; frame is incremented before the
                // comparison, so 4 means four ticks.
                case STATE_RANGED_STRIKE:
                case STATE_RANGED_ENDURE: {
                    boolean superFirst = isSuper && state == STATE_RANGED_STRIKE;
                    int duration = superFirst ? 10 : 4;
                    if (playerType == 7) {
                        duration = 4;
                    }
                    if (playerType == 6) {
                        duration = 20;
                    }

                    // On the first tick a plain step moves the body a third of hitDist out from
                    // posX, so approach and retreat both pause at one third; type 7 is put back to
                    // rest instead.
                    if (frame == 0) {
                        if (state == STATE_RANGED_STRIKE) {
                            spawnAura();
                        }
                        if (playerType == 7) {
                            bodySprite.selectSequence(1, false);
                            placeSprite();
                        } else if (superFirst) {
                            if (playerType == 6) {
                                bodySprite.selectSequence(1, false);
                                bodySprite.repeatCount = 1;
                            } else {
                                bodySprite.selectSequence(7, false);
                                addGroundEffect(centerX, posY, true);
                            }
                        } else {
                            bodySprite.selectSequence(1, false);
                            stage.startShake(100, true);
                            bodySprite.setPosition(posX + hitDist / 3, bodySprite.y);
                        }
                    }

                    // Type 6 leaves the screen at frame 10; STATE_STRIKE brings it back.
                    if (playerType == 6 && frame == 10) {
                        bodySprite.selectSequence(4, false);
                        addGroundEffect(centerX, posY, true);
                        addBurst(centerX, posY - stage.sparkEffect.height, true);
                        bodySprite.setPosition(GameEngine.screenWidth, GameEngine.screenHeight);
                    }

                    frame++;

                    // The approach goes on to RANGED_FIRE, or straight to STATE_STRIKE for type 6;
                    // the retreat finishes in RETURN_IDLE.
                    if (frame == duration) {
                        frame = 0;

                        if (state == STATE_RANGED_STRIKE) {
                            state = STATE_RANGED_FIRE;

                            if (playerType == 6) {
                                state = STATE_STRIKE;
                            }
                            break;
                        }
                        state = STATE_RETURN_IDLE;
                    }
                    break;
                }

                // Second step, at two thirds of hitDist, shared by approach and retreat: 2 ticks
                // for type 7, 4 otherwise. A super approach adds a spark here instead of moving.
                case STATE_RANGED_FIRE:
                case STATE_ENDURE_FIRE: {
                    int duration = playerType == 7 ? 2 : 4;

                    if (frame == 0) {
                        // On the retreat a missed opponent leaves its fail pose here, earlier than
                        // RETURN_IDLE would do it.
                        if (!isHit && state == STATE_ENDURE_FIRE) {
                            opponent.resetPose();
                        }

                        bodySprite.selectSequence(3, false);

                        if (isSuper && state == STATE_RANGED_FIRE) {
                            addBurst(centerX - (stage.sparkEffect.width >> 1), posY - stage.sparkEffect.height, false);
                        } else {
                            stage.startShake(100, true);
                            bodySprite.setPosition(posX + hitDist * 2 / 3, bodySprite.y);
                        }
                    }

                    frame++;

                    if (frame == duration) {
                        frame = 0;

                        if (state == STATE_RANGED_FIRE) {
                            state = STATE_STRIKE;
                            break;
                        }
                        state = STATE_RANGED_ENDURE;
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // vertical bobbing for floating bodies
        if (bodySprite.bobbing && state != STATE_STRIKE && (fightKind == 0 || fightKind == 1)) {
            bodySprite.offsetY = 2 * GameScreen.sin(bobAngle) >> 10;
            bobAngle = (bobAngle + 10) % 360;
        }
    }

    /**
     * Starts the exchange described by the record at NetworkClient.fightIndex and returns false
     * when none is left; this method does not advance fightIndex. Byte 0 picks the attacker (0
     * selects NetworkClient.attackerFight, any other value defenderFight), bytes 1 and 2 hold hit
     * and super with 0 meaning yes, byte 5 the damage dealt and byte 6 the hp the attacker gains.
     */
    public static boolean startNextFight() {
        GameEngine.log("startNextFight()!!!!!!!!!!!!!!!!!!!!&&&&& =");
        if (NetworkClient.fightIndex >= NetworkClient.actionLog.size()) {
            return false;
        }
        byte[] data = (byte[]) NetworkClient.actionLog.elementAt(NetworkClient.fightIndex);

        FightControl control = data[0] == 0 ? NetworkClient.attackerFight : NetworkClient.defenderFight;
        if (control == null) {
            GameEngine.logError("startNextFight() error: control==null!!");
        }

        control.isHit = data[1] == 0;
        control.isSuper = data[2] == 0;

        control.opponent.damage = data[5];
        control.opponent.hpStart = control.opponent.hp;
        // Damage larger than the remaining hp yields a target of zero, and update() treats that as
        // a defeat once the drain reaches it.
        control.opponent.hpTarget = (byte) Math.max(0, control.opponent.hp - control.opponent.damage);

        control.hpStart = control.hp;
        // The attacker's own target, cast back to a byte; its healing is started only on a hit,
        // through beginHpDrain.
        control.hpTarget = (byte) (control.hp + data[6]);
        GameEngine.log(new StringBuffer().append(" _data[Control.FIGHT_ADD_HP]=").append(data[6]).toString());

        // Switches the attacker to STATE_MOVING; the opponent stays idle and reacts through the
        // attacker's calls.
        control.beginFight();

        return true;
    }

    /**
     * Drops every queued record and rewinds the index for the next battle.
     */
    public static void clearFights() {
        battleOver = false;

        NetworkClient.actionLog.removeAllElements();
        NetworkClient.fightIndex = 0;
    }

    private final void beginFight() {
        introShown = false;

        battleOver = false;

        state = STATE_MOVING;
        stateTime = stage.clock;

        // The attacker is drawn above the opponent for this exchange.
        bodySprite.onTop = true;

        if (opponent != null) {
            opponent.bodySprite.onTop = false;
        }
    }

    /**
     * Sets rather than adds, so the last stun on a tick decides the shake length.
     */
    private void stun(int frames) {
        bodySprite.shakeTime = frames;
    }

    /**
     * Start a HP drain transition.
     */
    private void beginHpDrain() {
        // Called on the defender, whose opponent is the attacker; the attacker's healing starts
        // only if startNextFight raised its target above its hp.
        hpDraining = true;

        if (opponent.hp < opponent.hpTarget) {
            opponent.hpGaining = true;
        }
    }

    /**
     * Spawn the super attack aura.
     */
    private void spawnAura() {
        // Only supers get the aura, so callers such as WINDUP and RANGED_STRIKE call it
        // unconditionally.
        if (!isSuper) {
            return;
        }

        GameSprite eff = GameSprite.createEffect(stage.attackEffect, 0, 0, 0, 1, 100, (byte) 0);
        // By default the aura sits above the second body frame; jobClass 3, 7, 18 and 19 use their
        // own heights.
        eff.setPosition(centerX - (eff.width >> 1), posY - bodySprite.frames[1].height - eff.height);

        if (player.jobClass == 3) {
            eff.setPosition(centerX - (eff.width >> 1), posY - bodySprite.frames[0].height - (eff.height >> 1));
        } else if (player.jobClass == 7) {
            eff.setPosition(centerX - (eff.width >> 1), posY - bodySprite.frames[1].height);
        } else if (player.jobClass == 19) {
            eff.setPosition(centerX - (eff.width >> 1), posY - bodySprite.frames[0].height - 10);
        } else if (player.jobClass == 18) {
            eff.setPosition(centerX - (eff.width >> 1), posY - bodySprite.frames[0].height - 10);
        }

        eff.onTop = true;
        stage.addEffect(eff);

        // Short tint with color -1 for 12 ticks.
        setTint(-1, 12, false);
    }

    /**
     * Show the missed / defended pose.
     */
    private void playFailAnim() {
        // Type 11 bosses only drop 5 pixels; units 91 and 92 stay right-aligned and 92 also
        // changes sequence.
        if (playerType == 11) {
            if (player.unitId == 90) {
                bodySprite.setPosition(posX, bodySprite.y + 5);
                return;
            }
            if (player.unitId == 91) {
                bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[0].width, bodySprite.y + 5);
                return;
            }
            if (player.unitId == 92) {
                bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[1].width, bodySprite.y + 5);
                bodySprite.selectSequence(4, false);
            }
            return;
        }

        // Other combatants play a recoil once, 4 pixels away from the attacker and 6 up; resetPose
        // undoes it.
        bodySprite.selectSequence(3, false);

        if (playerType == 7) {
            bodySprite.selectSequence(1, false);
        }

        if (player.jobClass == 3) {
            bodySprite.selectSequence(1, false);
        }

        bodySprite.repeatCount = 1;

        int dir = facingLeft == 1 ? 4 : -4;
        bodySprite.setPosition(posX + dir, bodySprite.y - 6);
    }

    /**
     * Back to sequence 0 at the rest position.
     */
    private void resetPose() {
        bodySprite.selectSequence(0, false);
        placeSprite();
    }

    /**
     * Draw the status bar background.
     *
     * @param g
     *            graphics
     */
    private final void drawStatusBar(Graphics g) {
        // The area spans the pad plus the bar: the left side's sits directly above the panel, the
        // right side's directly below it with its own colors and edge argument.
        int height = topPad + barHeight;
        int top = panelTop - height;

        int borderColor = 3890583;
        int fillColor = 6061751;
        int openEdges = 13;

        if (facingLeft == 1) {
            top = panelTop + panelHeight;
            borderColor = 4195840;
            fillColor = 11157567;
            openEdges = 14;
        }

        FloatingText.drawPanel(g, 0, top, stage.viewWidth, height, openEdges, fillColor, borderColor, 0, 5, 1, 12, 15);
    }

    /**
     * Draw the label lines.
     *
     * @param g
     *            graphics
     * @param x
     *            x offset
     * @param y
     *            y offset
     */
    public final void drawLabels(Graphics g, int x, int y) {
        // The left side's labels sit at the top margin; the right side's sit below its pad under
        // the panel.
        int textY = topMargin + y;
        // The shift binds after the subtraction: (barHeight - 13) / 2 centers 13-pixel text in a
        // grown bar, 5 for barHeight 23 and 0 for 13.
        int center = barHeight - 13 >> 1;

        if (facingLeft == 1) {
            textY = panelTop + panelHeight + topPad + y;
        }

        // Clears any clip left by earlier drawing.
        g.setClip(0, 0, stage.screenWidth, stage.screenHeight);
        stage.drawAttackValues(g, labels, x, textY + center);
    }

    /**
     * Draw HP bar.
     *
     * @param g
     *            graphics
     * @param x
     *            x offset
     * @param y
     *            y offset
     */
    public final void drawHpBar(Graphics g, int x, int y) {
        // Top of the pad above the panel, or the panel bottom for the right side.
        int barY = panelTop - topPad;

        if (facingLeft == 1) {
            barY = panelTop + panelHeight;
        }

        drawStatusBar(g);

        g.setClip(0, 0, stage.screenWidth, stage.screenHeight);

        int drawY = barY + y;

        if (facingLeft == 1) {
            drawY += 5;
        }

        GameEngine.drawText(g, String.valueOf(hp), x, drawY + 6, 0, 6);

        // The segments start right of a two-character hp number; the shift binds after the
        // subtraction, so the vertical offset is (topPad - 5) / 4, 8 for topPad 39.
        drawHpSegments(g, x + ((GameEngine.charImages[0].width + 1) * 2 + 2),
                drawY + (topPad - 5 >> 2) - (hpBarSprites[0].height >> 1));
    }

    /**
     * Draw HP fill segments, two rows at most.
     */
    private final void drawHpSegments(Graphics g, int x, int y) {
        // Each hp point fills 2 pixels: with 20-pixel segments, hp 25 gives 2 full segments and 10
        // pixels left over.
        int segW = hpBarSprites[0].width;
        int segH = hpBarSprites[0].height;
        byte fullCount = (byte) (hp * 2 / segW);
        byte fullRest = (byte) (hp * 2 % segW);
        byte maxCount = (byte) (maxHp * 2 / segW);
        byte maxRest = (byte) (maxHp * 2 % segW);

        int fullY = y;
        int emptyY = y;
        int fullX = x;
        int emptyX = x;

        // The bar wraps at index 2: segments 0 and 1 go on the first row, the rest on the second.
        // The filled row wraps only when it reaches that far, so a remainder after two full
        // segments lands at the start of row two. Example hp 25 of 50: two full segments on row
        // one and a 10-pixel piece at the start of row two.
        for (int i = 0; i <= maxCount; i++) {
            if (i == 2) {
                if (i <= fullCount) {
                    fullX = x;
                    fullY += segH + 2;
                }

                emptyY += segH + 2;
                emptyX = x;
            }

            if (i < maxCount) {
                // The first segment of each row is clipped by one pixel on its left.
                if (emptyX == x) {
                    g.setClip(emptyX + 1, emptyY, segW - 1, segH);
                }

                hpBarSprites[1].draw(g, emptyX, emptyY);

                if (emptyX == x) {
                    g.setClip(0, 0, stage.viewWidth, stage.screenHeight);
                }

                emptyX += segW;
            }

            if (i < fullCount) {
                if (fullX == x) {
                    g.setClip(fullX + 1, fullY, segW - 1, segH);
                }

                hpBarSprites[0].draw(g, fullX, fullY);

                if (fullX == x) {
                    g.setClip(0, 0, stage.viewWidth, stage.screenHeight);
                }

                fullX += segW;
            }
        }

        // Leftover pixels are drawn as a partial segment clipped to their width, again one pixel
        // narrower at a row start.
        if (maxRest != 0) {
            if (emptyX == x) {
                g.setClip(emptyX + 1, emptyY, maxRest - 1, segH);
            } else {
                g.setClip(emptyX, emptyY, maxRest, segH);
            }

            hpBarSprites[1].draw(g, emptyX, emptyY);
        }

        if (fullRest != 0) {
            if (fullX == x) {
                g.setClip(fullX + 1, fullY, fullRest - 1, segH);
            } else {
                g.setClip(fullX, fullY, fullRest, segH);
            }

            hpBarSprites[0].draw(g, fullX, fullY);
        }
    }

    /**
     * Draw the ground tiles under the player.
     *
     * @param g
     *            graphics
     * @param x
     *            x offset
     * @param y
     *            y offset
     */
    public final void drawGround(Graphics g, int x, int y) {
        // The left side's row ends at the center and the right side's starts there; both are
        // clipped to half the screen.
        int curX = x + stage.halfWidth - rowWidth;
        final int startY = panelTop + panelHeight - sprites[0].height + y;

        if (facingLeft == 1) {
            curX = x + stage.halfWidth;
        }

        g.setClip(curX, startY, stage.halfWidth, sprites[0].height);
        curX += clipOffset;

        // Outer end pieces: image 0 for the left side's first tile, image 2 for the right side's
        // last tile; every other tile, including the inner one, uses image 1.
        for (int i = 0; i < spriteCount; i++) {
            if (i != activeIndex) {
                if (i == spriteCount - 1) {
                    sprites[2].draw(g, curX, startY);
                } else if (i == 0) {
                    sprites[0].draw(g, curX, startY);
                } else {
                    sprites[1].draw(g, curX, startY);
                }
            } else {
                sprites[1].draw(g, curX, startY);
            }

            curX += spriteWidth;
        }
    }

    /**
     * Assign head id based on job.
     */
    private void assignHeadId() {
        // No head for type 0, for type 2 with jobClass % 4 >= 2, or for type 7 and above.
        if (playerType == 0) {
            return;
        }

        if (playerType == 2 && player.jobClass % 4 >= 2) {
            return;
        }

        if (playerType >= 7) {
            return;
        }

        // Type 6 heads depend only on unit 83 and on team.
        if (playerType == 6) {
            if (player.unitId == 83) {
                if (player.team == 2) {
                    headId = 19;
                    return;
                }
                headId = 9;
                return;
            }
            if (player.team == 2) {
                headId = 22;
                return;
            }
            headId = 8;
            return;
        }

        // Characters below 10 map to head unitId - 1, plus 10 for team 2. Example: unitId 3 gives
        // head 2, or head 12 at team 2.
        if (player.unitId < 10) {
            if (player.team == 2) {
                headId = (byte) (player.unitId - 1 + 10);
                return;
            }
            headId = (byte) (player.unitId - 1);
            return;
        }

        // Units 20 to 79 share head 30; units 80 to 94 map to 20 to 34 (unit 85 gives 25); from 95
        // up, team 2 gets 14. Units 10 to 19 and other units from 95 up fall through to head 2.
        if (player.unitId >= 20) {
            if (player.unitId < 80) {
                headId = 30;
                return;
            }
            if (player.unitId <= 94) {
                headId = (byte) (player.unitId - 80 + 20);
                return;
            }
            if (player.team == 2) {
                headId = 14;
                return;
            }
        }

        headId = 2;
    }

    /**
     * Load the weapon sprites.
     */
    private void loadWeapon() throws Exception {
        try {
            // Weapons are drawn for types 0, 2, 4 and 7 only.
            if (playerType != 0 && playerType != 2 && playerType != 4 && playerType != 7) {
                return;
            }

            selectWeaponIds();

            // No weapon when the attack class has no rows.
            if (weaponIds == null) {
                return;
            }

            GameEngine.log("&&&&&&&&&&&&&&&&&&&&&&&&&&loadWeapon()!!!!!!!!!!!!!!!!!!!!!!");

            GameImage[] imgs = new GameImage[weaponIds.length];

            // Image names are "w" + id; id 17 loads "w17".
            for (int i = 0; i < weaponIds.length; i++) {
                imgs[i] = new GameImage(new StringBuffer().append("w").append(weaponIds[i]).toString(), true);
            }

            weaponSprite = new GameSprite(imgs);

            for (int j = 0; j < imgs.length; j++) {
                int x = weaponOffsets[j << 1];
                byte y = weaponOffsets[(j << 1) + 1];

                // Same mirroring and bottom-up placement as the head offsets.
                if (facingLeft == 1) {
                    x = bodySprite.frames[j].width - x - weaponSprite.frames[j].width;
                }

                weaponSprite.frames[j].move(x + bodySprite.frames[j].x,
                        bodySprite.frames[j].height - weaponSprite.frames[j].height - y + bodySprite.frames[j].y);
            }

            // The weapon is drawn under the body.
            bodySprite.underlay = weaponSprite;
        } catch (Exception e) {
            // A failure is logged instead of failing the constructor.
            GameEngine.logError("loadWeapon() error", e);
        }
    }

    /**
     * @return whether the skill is not in the excluded list
     */
    private boolean isStandardItem() {
        // A skill found in excludedItems uses the alternate weapon rows in selectWeaponIds.
        for (int i = 0; i < excludedItems.length; i++) {
            if (player.equippedItem == excludedItems[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Is it a throwing class? A throwing class throws its weapon at the target.
     */
    private boolean isThrowingClass() {
        // Needs a loaded weapon because the thrown image is copied from its frames; items 27 and
        // 21 throw.
        if (weaponSprite == null) {
            return false;
        }
        if (player.equippedItem != 27 && player.equippedItem != 21) {
            return false;
        }
        return true;
    }

    private boolean isLingeringThrow() {
        // Item 21's thrown image hangs near the opponent for 6 repeats instead of showing a second
        // time on frame 5.
        if (player.equippedItem == 21) {
            return true;
        }
        return false;
    }

    private void applyWeaponUpgrade() {
        // Swaps weapon images 1, 4 and 7 for 2, 5 and 8 in a copy of the current weaponIds row, so
        // the shared table keeps its values.
        if (!Player.isUpgradedSkill(player.equippedItem)) {
            return;
        }
        byte[] ids = new byte[weaponIds.length];
        System.arraycopy(weaponIds, 0, ids, 0, ids.length);
        weaponIds = ids;
        // Example: row 0 {1, 1, 1, 17, 1, 15} becomes {2, 2, 2, 17, 2, 15}.
        for (int i = 0; i < weaponIds.length; i++) {
            if (weaponIds[i] == 1) {
                weaponIds[i] = 2;
            } else if (weaponIds[i] == 4) {
                weaponIds[i] = 5;
            } else if (weaponIds[i] == 7) {
                weaponIds[i] = 8;
            }
        }
    }

    private void selectWeaponIds() {
        // Picks the id row and offset row by attack class. Team 2 uses rows 6 to 11 and other
        // teams rows 0 to 5, which may be upgraded, each split into standard and excluded items;
        // job checks then replace the row, which also discards an upgraded copy, and playerType
        // picks the offsets. Attack classes other than 1, 2 and 4 get no weapon.
        switch (Player.getAttackClass(player.equippedItem)) {
            case 1:
                if (player.team == 2) {
                    if (isStandardItem()) {
                        // These assignments point at the shared static rows, not copies.
                        // applyWeaponUpgrade and the weaponIds[3] write below copy a row before
                        // they change it.
                        weaponIds = weaponIdTable[6];
                    } else {
                        weaponIds = weaponIdTable[9];
                    }
                } else if (isStandardItem()) {
                    weaponIds = weaponIdTable[0];
                    applyWeaponUpgrade();
                } else {
                    weaponIds = weaponIdTable[3];
                }

                // jobClass 3 uses its own rows: 16 for unit 0 in subMode 1 past aiMode 2, 15 for
                // unit 0 otherwise, 20 for any other unit.
                if (player.jobClass == 3) {
                    if (player.unitId == 0 && stage.subMode == 1 && stage.aiMode > 2) {
                        weaponIds = weaponIdTable[16];
                    } else if (player.unitId == 0) {
                        weaponIds = weaponIdTable[15];
                    } else {
                        weaponIds = weaponIdTable[20];
                    }
                }

                if (playerType == 4) {
                    weaponOffsets = weaponOffsetTable[4];
                    return;
                }
                if (playerType == 0) {
                    if (player.jobClass == 3) {
                        weaponOffsets = weaponOffsetTable[0];
                        return;
                    }
                    weaponOffsets = weaponOffsetTable[9];
                    return;
                }
                if (playerType != 2 && playerType != 6 && playerType != 7) {
                    break;
                }
                weaponOffsets = weaponOffsetTable[2];
                return;

            case 2:
                if (player.team == 2) {
                    if (isStandardItem()) {
                        weaponIds = weaponIdTable[7];
                    } else {
                        weaponIds = weaponIdTable[10];
                    }
                } else if (isStandardItem()) {
                    weaponIds = weaponIdTable[1];
                    applyWeaponUpgrade();
                } else {
                    weaponIds = weaponIdTable[4];
                }

                // jobClass 11 and 19 use their own rows, with a separate row for team 0.
                if (player.jobClass == 11) {
                    weaponIds = weaponIdTable[17];
                    if (player.team == 0) {
                        weaponIds = weaponIdTable[21];
                    }
                }

                if (player.jobClass == 19) {
                    weaponIds = weaponIdTable[19];
                    if (player.team == 0) {
                        weaponIds = weaponIdTable[23];
                    }
                }

                if (playerType == 4) {
                    if (player.jobClass % 4 < 2) {
                        weaponOffsets = weaponOffsetTable[5];
                    } else {
                        // These classes show frame 0's weapon on frame 3 as well; the row is
                        // copied first so the shared table keeps its values.
                        weaponOffsets = weaponOffsetTable[7];
                        byte[] ids = new byte[weaponIds.length];
                        System.arraycopy(weaponIds, 0, ids, 0, ids.length);
                        weaponIds = ids;
                        weaponIds[3] = weaponIds[0];
                    }

                    if (player.jobClass == 19) {
                        weaponOffsets = weaponOffsetTable[13];
                        return;
                    }
                    break;
                }
                if (playerType != 2 && playerType != 7) {
                    break;
                }
                weaponOffsets = weaponOffsetTable[8];
                if (player.jobClass == 11) {
                    weaponOffsets = weaponOffsetTable[11];
                    return;
                }
                break;

            case 4:
                if (player.team == 2) {
                    if (isStandardItem()) {
                        weaponIds = weaponIdTable[8];
                    } else {
                        weaponIds = weaponIdTable[11];
                    }
                } else if (isStandardItem()) {
                    weaponIds = weaponIdTable[2];
                    applyWeaponUpgrade();
                } else {
                    weaponIds = weaponIdTable[5];
                }

                // jobClass 3 and 11 override here too; team 0 jobClass 11 gets row 22.
                if (player.jobClass == 3) {
                    weaponIds = weaponIdTable[16];
                } else if (player.jobClass == 11) {
                    weaponIds = weaponIdTable[18];
                    if (player.team == 0) {
                        weaponIds = weaponIdTable[22];
                    }
                }

                if (playerType == 4) {
                    weaponOffsets = weaponOffsetTable[6];
                    return;
                }
                if (playerType == 0) {
                    if (player.jobClass == 3) {
                        weaponOffsets = weaponOffsetTable[1];
                        return;
                    }
                    if (player.jobClass % 4 < 2) {
                        weaponOffsets = weaponOffsetTable[9];
                        return;
                    }
                    weaponOffsets = weaponOffsetTable[10];
                    return;
                }
                if (playerType != 2 && playerType != 6 && playerType != 7) {
                    break;
                }
                weaponOffsets = weaponOffsetTable[3];
                if (player.jobClass == 11) {
                    weaponOffsets = weaponOffsetTable[12];
                    return;
                }
                break;

            default:
                weaponIds = null;
                break;
        }
    }

    private void loadPlane() throws Exception {
        try {
            if (playerType != 11) {
                return;
            }

            // The plane image's top is the line type 11 units are pinned above; placeSprite
            // repeats these positions after each strike.
            bodySprite.rightFrame = new GameImage("bossplane", 1);
            int planeY = posY - bodySprite.rightFrame.height;
            bodySprite.pinnedY = planeY;

            if (player.unitId == 90) {
                bodySprite.setPosition(posX, planeY - 18);
                return;
            }
            if (player.unitId == 91) {
                bodySprite.setPosition(GameEngine.screenWidth - bodySprite.frames[0].width,
                        planeY - (bodySprite.frames[0].height << 1) - 4);
                return;
            }
            if (player.unitId == 92) {
                bodySprite.setPosition(posX, planeY - bodySprite.frames[0].height - 8);
            }
        } catch (Exception e) {
            // A plane that fails to load is logged and leaves the boss unpinned.
            GameEngine.logError("loadPlane() error", e);
        }
    }
}
