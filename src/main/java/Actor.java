/*
 * Models every kind of stage actor in one class: the player, enemies, bosses, items, and objects
 * with stateType 64 or 2048. The stateType bit selects which per-tick handler runs. runBehavior
 * and updateState either execute the actor's byte script or dispatch to handleInputState,
 * handleIdle, handleItem, handleBreakable or handleCharge. Those handlers call setAction to switch
 * animations, move to integrate velocities and push out of obstacles, and advanceAnimation to step
 * frames and raise atEnd. Combat runs through attackTarget, takeDamage and engage, with the one
 * grabbed or QTE partner shared by all actors in the static targetIndex and the player in the
 * static player field. The static game field must be set before any actor is built, because
 * initialize reads sprites and tables from it.
 */
import java.util.Vector;

public class Actor {
    /**
     * Cleared by releaseTarget and by player initialization. While it is true, idle enemies skip
     * their AI, and a running player counts spinCount down to the QTE start instead of reading
     * input.
     */
    public static boolean inQteA;
    /**
     * Cleared with inQteA. While it is true, idle enemies skip their AI, knocked-down enemies stay
     * down, and the player's stance and run branches follow the boss sequence.
     */
    public static boolean bossMode;
    /**
     * Both grab reaches are compared against fixed-point x differences in tryGrab, so 8192 is 32
     * pixels for a grab while walking and 2048 is 8 pixels for a grab with the fire key.
     */
    public static int walkGrabReach = 8192;
    public static int fireGrabReach = 2048;
    /**
     * Percentage used by scaleSpeed when horizontal speed becomes vertical speed; at 70, a 512
     * step becomes 358.
     */
    public static int speedPercent = 70;
    /**
     * Multipliers that handleItem applies to an item's hp before adding it as score, used when a
     * heal or meter pickup cannot apply because the player is already full.
     */
    public static int healScoreFactor = 10;
    public static int powerScoreFactor = 5;
    /**
     * While true, the enemy, item and phased-object handlers do nothing and render stops advancing
     * non-player animations. handleInputFlag sets it for the special actions, and player
     * initialization clears it.
     */
    public static boolean frozen;
    public static MainCanvas game;
    public static Actor player;
    public static final int KIND_ONE = 1;
    public static final int KIND_FOUR = 4;
    public static final int FLAG_512 = 512;
    /**
     * Index into game.actors of the one actor currently grabbed or locked in a QTE, shared by all
     * actors; -1 means none. Handlers compare it with their own uid to learn that they are being
     * held.
     */
    public static short targetIndex;
    public static final int KIND_TWO = 2;
    public static final int FLAG_256 = 256;
    public static final byte ACT_NONE = 0;
    public static final byte ACT_ONE = 1;
    public static final byte ACT_TWO = 2;
    public static final int FLAG_8192 = 8192;
    public static char[][] glyphRows = new char[][]{new char[3], new char[0], new char[0], new char[3], new char[0]};
    private static final int KIND_A2 = 2;
    private static final int KIND_THREE = 3;
    private static final int KIND_A4 = 4;
    private static final int KIND_A5 = 5;
    private static final int KIND_A6 = 6;
    private static final int KIND_A7 = 7;
    private static final int KIND_A8 = 8;
    private static final int KIND_A9 = 9;
    private static final int KIND_A10 = 10;
    private static final int KIND_A11 = 11;
    private static final int KIND_A12 = 12;
    private static final int FLAG_A8 = 8;
    private static final int FLAG_64 = 0x40;
    private static final int FLAG_128 = 0x80;
    private static final int FLAG_2048 = 2048;
    private static final int FLAG_4096 = 4096;
    /**
     * The type masks are ORs of stateType bits: 2118 is 2|4|64|2048, 78 is 2|4|8|64, 2496 is
     * 64|128|256|2048, and 2504 adds the item bit 8. They are passed as the type argument to
     * findTarget, countTouching and findCollision.
     */
    private static final int HITTABLE_TYPES = 2118;
    private static final int FIRE_TARGET_TYPES = 78;
    private static final int BLOCKING_TYPES = 2496;
    private static final int BLOCKING_OR_ITEM_TYPES = 2504;
    private static final int RANGE_71 = 71;
    private static final int PHASE_ZERO = 0;
    private static final int PHASE_ONE = 1;
    private static final int PHASE_TWO = 2;
    private static final int PHASE_THREE = 3;
    private static final int PHASE_FOUR = 4;
    private static final int PHASE_FIVE = 5;
    private static final int PHASE_NINE = 9;
    private static final int PHASE_14 = 0xe;
    private static final int PHASE_18 = 0x12;
    private static final int PHASE_22 = 0x16;
    private static final int DIR_ZERO = 0;
    private static final int DIR_ONE = 1;
    private static final int DIR_TWO = 2;
    private static final int DIR_THREE = 3;
    private static final int DIR_FOUR = 4;
    private static final int DIR_FIVE = 5;
    private static final int SIDE_ZERO = 0;
    private static final int SIDE_ONE = 1;
    private static final int SIDE_TWO = 2;
    private static final int SIDE_THREE = 3;
    private static final int SIDE_FOUR = 4;
    private static final int SIDE_FIVE = 5;
    private static final int STATE_ZERO = 0;
    private static final int STATE_PLAYER = 1;
    private static final int STATE_FIVE = 5;
    private static final int STATE_BOSS = 2;
    private static final int STATE_ENEMY = 4;
    private static final int STATE_ITEM = 8;
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;
    private static final int MODE_FOUR = 4;
    private static final int MODE_EIGHT = 8;
    private static final int MODE_16 = 16;
    private static final int MODE_32 = 32;
    private static final int MODE_64 = 64;
    private static final int MODE_128 = 128;
    private static final int MODE_256 = 256;
    private static final int MODE_512 = 512;
    private static final int MODE_1024 = 1024;
    private static final int MODE_2048 = 2048;
    private static final int MODE_4096 = 4096;
    private static final int MODE_8192 = 8192;
    private static final int MODE_16384 = 16384;
    private static final int MODE_32768 = 32768;
    private static final int MODE_65536 = 65536;
    private static final int MODE_131072 = 131072;
    private static final int MODE_262144 = 262144;
    private static final int MODE_524288 = 524288;
    private static final int MODE_1048576 = 1048576;
    private static final int MODE_2097152 = 2097152;
    private static final int MODE_4194304 = 4194304;
    private static final int MODE_8388608 = 8388608;
    private static final int MODE_16777216 = 16777216;
    private static final int MODE_33554432 = 33554432;
    private static final int MODE_67108864 = 67108864;
    private static final int MODE_134217728 = 134217728;
    private static final int MODE_268435456 = 268435456;
    private static final int MODE_536870912 = 536870912;
    private static final int MODE_1073741824 = 1073741824;
    private static final int MODE_MIN = -2147483648;
    private static final int MASK_ZERO = 0;
    private static final int MASK_24608 = 24608;
    /**
     * 262144|524288|1048576. While the player is in one of these actions, takeDamage adds no meter
     * and knocked-down enemies stay down.
     */
    private static final int SUPER_DASH_ACTIONS = 1835008;
    private static final int MASK_62947328 = 62947328;
    private static final int MASK_66879488 = 66879488;
    private static final int MASK_SEVEN = 7;
    public static final int MASK_1859824 = 1859824;
    private static final int MASK_16 = 16;
    private static final int MASK_32 = 32;
    private static final int MASK_64 = 64;
    private static final int MASK_128 = 128;
    private static final int MASK_240 = 240;
    private static Vector recycled = new Vector();
    /**
     * The ID_ constants hold the same values as the opcodes runScript switches on, 6 through 46.
     */
    private static final byte ID_SIX = 6;
    private static final byte ID_EIGHT = 8;
    private static final byte ID_TEN = 10;
    private static final byte ID_ELEVEN = 11;
    private static final byte ID_TWELVE = 12;
    private static final byte ID_SEVENTEEN = 17;
    private static final byte ID_TWENTYFOUR = 24;
    private static final byte ID_TWENTYSIX = 26;
    private static final byte ID_TWENTYNINE = 29;
    private static final byte ID_THIRTY = 30;
    private static final byte ID_THIRTYONE = 31;
    private static final byte ID_THIRTYTWO = 32;
    private static final byte ID_THIRTYTHREE = 33;
    private static final byte ID_THIRTYFIVE = 35;
    private static final byte ID_THIRTYSIX = 36;
    private static final byte ID_THIRTYSEVEN = 37;
    private static final byte ID_THIRTYEIGHT = 38;
    private static final byte ID_FORTYTHREE = 43;
    private static final byte ID_FORTYFOUR = 44;
    private static final byte ID_FORTYFIVE = 45;
    private static final byte ID_FORTYSIX = 46;
    protected static final int SIDE_BASE = 0;
    protected static final int SIDE_ONE_BASE = 1;
    protected static final int SIDE_TWO_BASE = 2;
    protected static final int SIDE_THREE_BASE = 3;
    /**
     * Per-actor bytecode reader. When its state is READY, runBehavior and updateState execute the
     * script instead of the normal behaviour.
     */
    public ByteReader script;
    /**
     * When not negative, drawSprite draws this frame from game.sprites[14] over the actor, passing
     * targetLink as a counter that grows by one each draw.
     */
    public short frameIndex;
    private short targetLink;
    /**
     * Read by handleItem to pick the pickup effect (2 heal, 8 meter, 4 score, 16 to 128 held
     * item), and copied from a temporary item when the player restores a saved item.
     */
    public int mode;
    // positions and speeds are fixed point with 8 fractional bits
    public int x;
    public int y;
    public int z;
    public int velX;
    public int velY;
    /**
     * Set by setAction to highestBit(actionState), so action 8 plays animation 3.
     */
    public int animIndex;
    /**
     * Current action as a single power-of-two bit, or 0 and Integer.MIN_VALUE for the player's
     * special actions. Handlers switch on it, and setPhase shifts it.
     */
    public int actionState;
    public int typeId;
    public int hp;
    public int maxHp;
    /**
     * Boxes are [left, top, right, bottom] pixel offsets from the position, and setFacing mirrors
     * slots 0 and 2. collisionBox is the current frame's attack box from the secondary sprite
     * table (zeros when there is none), hitBox is the body box, and sightBox is loaded with
     * getBox's true flag and used for screen and height tests.
     */
    public int[] collisionBox;
    public int[] hitBox;
    public int[] sightBox;
    /**
     * One bit per kind: 1 player, 2 boss, 4 enemy, 8 item, 64 and 2048 phased objects, 128 an
     * actor no handler acts on, 256 an obstacle handled by the slanted overlap and push-out code,
     * and 4096 an actor that retires when its animation ends.
     */
    public int stateType;
    /**
     * Bytes read by chooseAiAction as thresholds and action codes.
     */
    public byte[] triggerTable;
    /**
     * Slot of this actor in game.actors; targetIndex, redirects and script ids refer to actors by
     * it.
     */
    public short uid;
    public short parentIndex;
    /**
     * Used by type 12 bosses: 0 allows the QTE-B setup after getting up. -1, set by releaseTarget
     * or a boss-mode dash hit, lets the idle boss start action 33554432, which spawns two helpers
     * and resets it to 0. Script opcode 38 also compares it.
     */
    public byte childCount;
    /**
     * Remaining uses of the held item. Item attacks decrement it, and the player drops the item
     * once it is used up.
     */
    public int chargeValue;
    /**
     * Held-item kind in bits 16 to 128, set through applyFlags or setMode; 0 means empty-handed.
     */
    public int modeFlags;
    /**
     * Indices into chanceTable for the roll after being hurt (A), after getting up (B), and for
     * attacking from idle (C).
     */
    public int idleIndexA;
    public int idleIndexB;
    public int idleIndexC;
    /**
     * Fixed-point offset of the current frame's grab point, mirrored for facing. followTarget
     * places the held actor there, and drawAttack draws the item there.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Positive damage is scaled by this percentage when it is below 100. At 0, takeDamage ignores
     * positive damage, and bosses become ready for their QTE after getting up.
     */
    public int strengthPercent;
    /**
     * A positive value names a script run once at death. A negative value registers a redirect at
     * initialization. Obstacles use 0, 120 and 121 to pick their push-out shape.
     */
    public byte scriptArg;
    private byte[] frameData;
    /**
     * Step counter for the stateType 64 and 2048 objects; for items, the pickup countdown that
     * tryGrab starts at 5.
     */
    private int phase;
    /**
     * Damage display per slot: hitTotals sums recent changes (negative for harm), and hitCounts
     * counts draws since the last change, clearing the total after 10.
     */
    private int[] hitCounts;
    private int[] hitTimes;
    private int[] hitTotals;
    /**
     * Per-type byte row, indexed by idleIndexA/B/C and fed to rollChance.
     */
    private byte[] chanceTable;
    private byte[] animTable;
    /**
     * Player counter with three uses: the double-tap window while idle, the release grace while
     * walking, and the approach tick count set by launch.
     */
    private int spinCount;
    private SpriteFrames sprite;
    private int velZ;
    private int accelX;
    private int accelY;
    private int frame;
    /**
     * Step within the current animation. frame is the sprite frame id it maps to, and frameCount
     * is the animation length.
     */
    private int frameStep;
    private int frameCount;
    /**
     * Attack cooldown for enemies. For the player in combo actions it holds bits: 1 when fire was
     * pressed and 2 when the swing touched something.
     */
    private int waitTicks;
    /**
     * Delay counter reused by idle, stance, knockdown and thrown handling.
     */
    private int pauseTicks;
    /**
     * Remaining ticks of a walk started by performAction; handleIdle ends the walk when it runs
     * out.
     */
    private int moveTicks;
    /**
     * Counts the ticks after an actor went inactive before it is marked dead, the blink ticks of a
     * spent item, and the dead player's wait before the score screen.
     */
    private int idleCounter;
    private int attackCount;
    /**
     * Number of matching actors the current frame touches, refreshed by updateCooldown; 0 while
     * off screen.
     */
    private int attackFrame;
    /**
     * Damage of the current frame's attack box plus frameBase, or 0 when the frame has none.
     */
    private int damageFrame;
    private int frameBase;
    /**
     * Set by performAction(4) for an approach walk and cleared by setAction. It makes
     * updateVisibility count the actor even off screen, and lets handleIdle cut the walk short
     * near a screen edge.
     */
    private boolean wasHit;
    /**
     * Set by performAction(12). A retreating actor is not counted by updateVisibility and is not
     * stopped when it walks away off screen.
     */
    private boolean retreating;
    protected boolean visible;
    protected boolean dead;
    protected boolean facingLeft;
    protected boolean active;
    protected boolean onScreen;
    protected boolean inRange;
    /**
     * When pendingEnd is set, advanceAnimation holds the last step instead of looping. atEnd is
     * raised when the animation runs past its last step and stays set until the next setAction.
     */
    protected boolean pendingEnd;
    protected boolean atEnd;

    /**
     * Builds an actor from an 8-byte stage record: type, column, row, signed height, action
     * exponent, flag byte for applyFlags, stateType exponent and scriptArg. Column and row are
     * multiplied by the map's stepWidth, the row is shifted by originY, and both become fixed
     * point; with stepWidth 16 and column 3, x is 48 pixels, stored as 12288. allocArrays must run
     * before resetState, which writes into the boxes, and uid is set after it because resetState
     * sets it to -1.
     */
    public Actor(byte[] src, int offset, short index) {
        this.script = new ByteReader(null);
        this.frameIndex = -1;
        this.idleIndexA = 0;
        this.idleIndexB = 1;
        this.idleIndexC = 2;
        this.strengthPercent = 100;
        this.targetLink = -1;
        this.hitCounts = new int[5];
        this.hitTimes = new int[5];
        this.hitTotals = new int[5];
        Actor.this.allocArrays();
        Actor.this.resetState();
        this.uid = index;
        this.typeId = src[offset++];
        this.x = (src[offset++] & 0xFF) * game.stageMap.stepWidth << 8;
        this.y = (src[offset++] & 0xFF) * game.stageMap.stepWidth + game.stageMap.originY << 8;
        this.z = src[offset++] << 8;
        int mode = 1 << src[offset++];
        byte flag = src[offset++];
        this.stateType = 1 << src[offset++];
        this.scriptArg = src[offset++];
        // An actor placed above the ground gets a y one fractional unit (1/256 pixel) larger than
        // a ground actor on the same row.
        if (this.z < 0) {
            ++this.y;
        }
        // initialize needs typeId and stateType already set, since it looks up sprites and tables
        // by type and branches on state.
        Actor.this.initialize(flag, mode);
    }

    /**
     * Builds an actor from values already in internal form: fixed-point coordinates, stateType as
     * a bit, and an action bit for mode. dropItem, spawnItem and the player's item restore use it.
     */
    public Actor(int typeId, int x, int y, int z, int mode, int flag, int state) {
        this.script = new ByteReader(null);
        this.frameIndex = -1;
        this.idleIndexA = 0;
        this.idleIndexB = 1;
        this.idleIndexC = 2;
        this.strengthPercent = 100;
        this.targetLink = -1;
        this.hitCounts = new int[5];
        this.hitTimes = new int[5];
        this.hitTotals = new int[5];
        Actor.this.allocArrays();
        Actor.this.resetState();
        this.typeId = typeId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.stateType = state;
        Actor.this.initialize(flag, mode);
    }

    /**
     * Returns the index of the highest set bit, turning an action bit into an animation index: 8
     * gives 3, 1 gives 0, and 0x100000 gives 20. Integer.MIN_VALUE gives 31 and 0 gives 32. Any
     * other negative value ends the loop at once and gives 0.
     */
    public static int highestBit(int n) {
        switch (n) {
            case Integer.MIN_VALUE: {
                return 31;
            }
            case 0: {
                return 32;
            }
        }
        int log = 0;
        while ((n >>= 1) > 0) {
            ++log;
        }
        return log;
    }

    /**
     * The player always counts and dead actors never do. An actor flagged inRange is rechecked on
     * each call unless altUpdate is set, against the screen span widened by edgeMargin. With
     * screenWidth 240 and margin 32, a screen x of -40 keeps the flag and -20 clears it; once
     * cleared it is not set again here. Enemies and bosses then count regardless, and other actors
     * compare their raw x with the two arguments.
     */
    public boolean isOnScreen(int scrollX, int screenW) {
        if (this.stateType == STATE_PLAYER) {
            return true;
        }
        if (this.dead) {
            return false;
        }
        if (this.inRange) {
            if (!game.altUpdate && !this.dead) {
                int distOffscreen = (this.x >> 8) + game.stageMap.offsetX;
                this.inRange = distOffscreen < -game.stageMap.edgeMargin || distOffscreen > GameScreen.screenWidth + game.stageMap.edgeMargin;
            }
            return !this.inRange;
        }
        if (this.stateType == STATE_ENEMY || this.stateType == STATE_BOSS) {
            return true;
        }
        return this.x > scrollX && this.x < screenW;
    }

    /**
     * Tests this actor's attack box against the other's body box and their height ranges. Returns
     * -1 for no contact, 0 when this actor's x is greater than the other's, and 2 otherwise. The
     * current grab target is never hit. Contact is only tested when this is the player in action
     * 524288 or 1048576 with no live target, or when the other's collisionBox is all zero.
     */
    public final int collisionSide(Actor other) {
        if (Actor.targetIndex == other.uid) {
            return -1;
        }
        int[] tb = other.collisionBox;
        if (!(this.stateType == STATE_PLAYER && (this.actionState == 524288 || this.actionState == 0x100000) && (Actor.targetIndex < 0 || game.actors[Actor.targetIndex].hp <= 0) || (tb[0] | tb[1] | tb[2] | tb[3]) == 0)) {
            return -1;
        }
        int[] hb = other.hitBox;
        int cx0 = this.x >> 8;
        int cx1 = other.x >> 8;
        int side = cx0 > cx1 ? 1 : 0;
        if (cx0 + this.collisionBox[0] > cx1 + hb[2] || cx0 + this.collisionBox[2] < cx1 + hb[0]) {
            return -1;
        }
        int cy0 = this.y >> 8;
        int cy1 = other.y >> 8;
        if (cy0 + this.collisionBox[1] > cy1 + hb[3] || cy0 + this.collisionBox[3] < cy1 + hb[1]) {
            return -1;
        }
        // The z difference must lie within the span where the two sightBox vertical ranges
        // overlap, converted to fixed point; << applies after the subtraction.
        if (this.z - other.z > other.sightBox[3] - this.sightBox[1] << 8 || this.z - other.z < other.sightBox[1] - this.sightBox[3] << 8) {
            return -1;
        }
        return side != 0 ? 0 : 2;
    }

    /**
     * Body-box overlap used for movement collisions, which ignores contacts where the mover's
     * leading edge has already crossed the other box. For plain boxes it checks vertical overlap,
     * then drops a purely vertical mover whose leading edge is past the other's edge, then checks
     * horizontal overlap. A horizontal mover is rejected once its leading edge crosses the far
     * side: moving right with its right edge at 110 against the other's 100 returns false. Height
     * is then checked as in collisionSide.
     */
    public final boolean overlaps(Actor other) {
        int[] otherHit = other.hitBox;
        int cy0 = this.y >> 8;
        int cy1 = other.y >> 8;
        int cx0 = this.x >> 8;
        int cx1 = other.x >> 8;
        boolean hFlipped = other.facingLeft;
        // Obstacles of stateType 256 use a sheared box whose left and right sides slope at 45
        // degrees. Their limits shift by the vertical offsets, corner tests go through isBlocked,
        // and facingLeft chooses the slope direction.
        if (other.stateType == 256) {
            if (cy0 + this.hitBox[1] > cy1 + otherHit[3] || cy0 + this.hitBox[3] < cy1 + otherHit[1]) {
                return false;
            }
            int t0l = cx0 + this.hitBox[0];
            int t0r = cx0 + this.hitBox[2];
            int t1l = cx1 + otherHit[0];
            int t1r = cx1 + otherHit[2];
            if (this.velY != 0) {
                if (this.velY < 0) {
                    int yOffset = cy0 + this.hitBox[1];
                    int offset = otherHit[1];
                    int otherY = cy1 + offset;
                    if (yOffset < otherY) {
                        if (this.velX == 0) return false;
                    } else {
                        if (hFlipped) {
                            offset = -offset;
                        }
                        if (this.isBlocked(t0r, yOffset, t1l - offset, otherY, hFlipped)) {
                            if (this.velX == 0) return false;
                        } else if (!this.isBlocked(t0l, yOffset, t1r - offset, otherY, hFlipped) && this.velX == 0) {
                            return false;
                        }
                    }
                } else {
                    int yOffset = cy0 + this.hitBox[3];
                    int offset = otherHit[3];
                    int otherY = cy1 + offset;
                    if (yOffset > otherY) {
                        if (this.velX == 0) return false;
                    } else {
                        if (other.facingLeft) {
                            offset = -offset;
                        }
                        if (this.isBlocked(t0r, yOffset, t1l - offset, otherY, hFlipped)) {
                            if (this.velX == 0) return false;
                        } else if (!this.isBlocked(t0l, yOffset, t1r - offset, otherY, hFlipped) && this.velX == 0) {
                            return false;
                        }
                    }
                }
            }
            // The horizontal limits are widened by the slope: the right side reaches out by the
            // box's bottom offset when flipped and by minus its top offset otherwise.
            int rightLimit = t1r + (hFlipped ? otherHit[3] : -otherHit[1]);
            if (t0l > rightLimit) return false;
            int leftLimit = t1l + (hFlipped ? otherHit[1] : -otherHit[3]);
            if (t0r < leftLimit) return false;
            if (this.velX != 0) {
                int topY = cy0 + this.hitBox[1];
                int bottomY = cy0 + this.hitBox[3];
                int offset = otherHit[1];
                int otherTopY = cy1 + offset;
                if (hFlipped) {
                    offset = -offset;
                }
                if (this.velX < 0) {
                    if (t0l < leftLimit) return false;
                    if (this.isBlocked(t0l, hFlipped ? topY : bottomY, t1l - offset, otherTopY, hFlipped)) return false;
                    if (!this.isBlocked(t0l, hFlipped ? bottomY : topY, t1r - offset, otherTopY, hFlipped)) return false;
                } else {
                    if (t0r > rightLimit) return false;
                    if (this.isBlocked(t0r, hFlipped ? topY : bottomY, t1l - offset, otherTopY, hFlipped)) return false;
                    if (!this.isBlocked(t0r, hFlipped ? bottomY : topY, t1r - offset, otherTopY, hFlipped)) return false;
                }
            }
            return true;
        }
        if (cy0 + this.hitBox[1] > cy1 + otherHit[3] || cy0 + this.hitBox[3] < cy1 + otherHit[1]) {
            return false;
        }
        // A vertical mover with no horizontal speed only counts while its leading edge is still
        // inside the other box in y.
        if (this.velY < 0 && cy0 + this.hitBox[1] < cy1 + otherHit[1]) {
            if (this.velX == 0) return false;
        } else if (this.velY > 0 && cy0 + this.hitBox[3] > cy1 + otherHit[3] && this.velX == 0) {
            return false;
        }
        if (cx0 + this.hitBox[0] > cx1 + otherHit[2]) return false;
        if (cx0 + this.hitBox[2] < cx1 + otherHit[0]) return false;
        if (this.velX < 0 && cx0 + this.hitBox[0] < cx1 + otherHit[0]) return false;
        if (this.velX > 0 && cx0 + this.hitBox[2] > cx1 + otherHit[2]) return false;
        if (this.z - other.z > other.sightBox[3] - this.sightBox[1] << 8) return false;
        if (this.z - other.z < other.sightBox[1] - this.sightBox[3] << 8) return false;
        return true;
    }

    /**
     * Recomputes onScreen from next tick's position. The sightBox is reloaded, x is advanced by
     * velX and shifted by dir, and the actor is on screen when that span meets 0..screenWidth.
     * Visible actors refresh their body box and frame data. Visible enemies and bosses add to
     * game.enemyCounter unless they are retreating; off-screen actors add to it only during an
     * approach walk (wasHit).
     */
    public boolean updateVisibility(int dir) {
        if (this.dead) {
            if (this.onScreen) {
                this.onScreen = false;
            }
            return false;
        }
        this.loadCollisionBounds();
        int cx = (this.x + this.velX >> 8) + dir;
        if (this.onScreen != (cx + this.sightBox[0] < GameScreen.screenWidth && cx + this.sightBox[2] > 0)) {
            this.onScreen = !this.onScreen;
        }
        if (this.onScreen) {
            this.loadFrameBounds();
            this.updateFrameData();
            if (!this.retreating && (this.stateType == STATE_BOSS || this.stateType == STATE_ENEMY)) {
                game.enemyCounter++;
            }
        } else if (this.wasHit) {
            game.enemyCounter++;
        }
        return this.onScreen;
    }

    /**
     * Runs this tick's behaviour and steps the animation; dead actors do neither.
     */
    public final void tickAi() {
        if (this.dead) {
            return;
        }
        this.runBehavior();
        this.advanceAnimation();
    }

    /**
     * Finds one blocking actor this moving actor touches and pushes it out. Items also collide
     * with other items (mask 2504), on-screen actors use the 2496 types, and off-screen actors
     * only meet 256 obstacles. If nothing is found, a non-player actor overlapping the player
     * treats the player as the obstacle. Type 256 obstacles pick their shape by scriptArg: 0 is a
     * sheared platform, and 120 and 121 are single slopes; any other scriptArg leaves the actor in
     * place. Every other blocker is pushed out of as a plain box.
     */
    public final void applyTargetEffect() {
        if ((this.velX | this.velY) == 0) {
            return;
        }
        int filterType = this.stateType == STATE_ITEM ? BLOCKING_OR_ITEM_TYPES : (this.onScreen ? BLOCKING_TYPES : 256);
        Actor o = game.findTarget(this, filterType);
        if (o == null) {
            if (this.stateType == STATE_PLAYER || !this.overlaps(Actor.player)) {
                return;
            }
            o = Actor.player;
        }
        if (o.stateType == 256) {
            switch (o.scriptArg) {
                case 0: {
                    this.alignToPlatform(o.hitBox, o.x >> 8, o.y >> 8, o.facingLeft);
                    break;
                }
                case 120: {
                    this.slideX(o.hitBox, o.x >> 8, o.y >> 8, o.facingLeft);
                    break;
                }
                case 121: {
                    this.slideY(o.hitBox, o.x >> 8, o.y >> 8, o.facingLeft);
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            this.avoidObstacles(o.hitBox, o.x >> 8, o.y >> 8);
        }
    }

    /**
     * Integrates one tick: position first, then velocity, so velocities set by setAction apply in
     * full on the first tick. accelY feeds velZ, and height is clamped at 0 (negative z is above
     * ground). A hop with velZ -768 and accelY 640 gives z -768, -896, -384, then 768 clamped to
     * 0. Push-out and stage clamping are skipped while game.altUpdate is set.
     */
    public void move() {
        this.x += this.velX;
        this.y += this.velY;
        this.z += this.velZ;
        this.velX += this.accelX;
        this.velZ += this.accelY;
        if (this.z > 0) {
            this.z = 0;
        }
        if (Actor.game.altUpdate) {
            return;
        }
        this.applyTargetEffect();
        this.applyMovement();
    }

    /**
     * Returns a push value when this body box sits close to the other's. Positions are taken at
     * twice pixel scale (>>7) so box centres need no halving, and minSep is a quarter of the
     * summed widths. The result is 0 unless the centres are within minSep horizontally and
     * minSep/2 vertically in pixels; otherwise it is (minSep - |dy|) << 5, signed by dy. Two
     * 20-wide boxes give minSep 10, and with dy 4 the result is 6 << 5 = 192.
     */
    public final int separationForce(Actor other) {
        int[] tb = other.hitBox;
        int dx = (this.x >> 7) + this.hitBox[0] + this.hitBox[2] - (other.x >> 7) - tb[0] - tb[2];
        int dy = (this.y >> 7) + this.hitBox[1] + this.hitBox[3] - (other.y >> 7) - tb[1] - tb[3];
        int minSep = this.hitBox[2] - this.hitBox[0] + tb[2] - tb[0] >> 2;
        if (Math.abs(dx) >= minSep << 1 || Math.abs(dy) >= minSep) {
            return 0;
        }
        int val = minSep - Math.abs(dy) << 5;
        return dy >= 0 ? val : -val;
    }

    /**
     * Returns the actor to an unplaced default: no sprite or tables, uid, parent and type -1,
     * position and most motion zeroed, all boxes zeroed, and visible and onScreen set. The box
     * arrays must already exist. velY, z, hp and the script keep their values.
     */
    public void resetState() {
        this.sprite = null;
        this.animTable = null;
        this.frameData = null;
        this.chanceTable = null;
        this.uid = -1;
        this.parentIndex = -1;
        this.typeId = -1;
        this.x = 0;
        this.y = 0;
        this.velX = 0;
        this.velZ = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.facingLeft = false;
        this.active = false;
        this.dead = false;
        this.inRange = false;
        this.atEnd = false;
        this.onScreen = true;
        this.visible = true;
        for (int i = 0; i < 4; ++i) {
            this.hitBox[i] = 0;
            this.collisionBox[i] = 0;
            this.sightBox[i] = 0;
        }
        this.frame = 0;
        this.animIndex = 0;
        this.actionState = 0;
        this.frameStep = 0;
        this.pauseTicks = 0;
        this.frameBase = 0;
        this.maxHp = 0;
        this.phase = 0;
    }

    /**
     * Drawing happens before stepping, so the frame shown is the one chosen last tick. Animation
     * does not advance for non-player actors while frozen.
     */
    public final void render(int tileX, int cameraOffset) {
        if (this.onScreen) {
            this.drawSprite(tileX, cameraOffset);
        }
        if (Actor.frozen && this.stateType != STATE_PLAYER) {
            return;
        }
        this.advanceAnimation();
    }

    /**
     * Draws at screen pixel (tileX + x, cameraOffset + y). The fillBox call and the overlay from
     * game.sprites[14] use the unraised y; the sprite is then raised by z. A held item is drawn
     * behind the body during action 32768 and in front otherwise. While a damage total is shown,
     * each draw counts toward clearing it, and enemies get a health bar 4 pixels above their
     * sightBox top.
     */
    public void drawSprite(int tileX, int cameraOffset) {
        int px = tileX + (this.x >> 8);
        int py = cameraOffset + (this.y >> 8);
        if (this.visible) {
            this.sprite.fillBox(px, py, this.z, this.frame, this.facingLeft, 2171169);
        }
        if (this.frameIndex >= 0) {
            game.sprites[14].drawFrameAt(px, py, this.frameIndex, this.targetLink++, false, true);
        }
        py += this.z >> 8;
        if ((this.modeFlags & 240) != 0 && this.actionState == 32768) {
            this.drawAttack(px, py);
        }
        this.sprite.drawFrame(px, py, this.frame, this.facingLeft, true);
        if ((this.modeFlags & 240) != 0 && this.actionState != 32768) {
            this.drawAttack(px, py);
        }
        if (this.hitTotals[0] != 0) {
            this.countHit(px, py, 0);
            if (this.stateType == STATE_ENEMY) {
                game.drawHealthBar(px, py + this.sightBox[1] - 4, this.hp, this.maxHp, 16711680);
            }
        }
    }

    /**
     * A ready script takes over completely; otherwise the handler for stateType runs. A boss
     * refreshes game.bossBar, resetting it to 20 when it was 0 or less, then falls through to the
     * enemy branch. Frozen stops the enemy, item and phased-object handlers. Type 4096 actors hold
     * their last frame and retire to stateType 128 once it ends.
     */
    public final void runBehavior() {
        if (this.script.state == ByteReader.STATE_READY) {
            this.runScript();
            return;
        }
        switch (this.stateType) {
            case STATE_PLAYER: {
                this.handleInputState();
                // On damaging frames the player counts touched targets: the 2118 types during the
                // 66879488 actions, and bosses and enemies during action 65536. Any touch during
                // the 62947328 actions adds half the frame damage to the meter.
                if (this.damageFrame > 0) {
                    this.updateCooldown(MASK_66879488, HITTABLE_TYPES, MODE_65536, STATE_BOSS | STATE_ENEMY);
                }
                if (this.attackFrame > 0 && (this.actionState & MASK_62947328) != 0) {
                    game.addMeter(this.damageFrame >> 1, 1);
                }
                break;
            }
            case STATE_BOSS: {
                if (this.onScreen && game.bossBar++ <= 0) {
                    game.bossBar = 20;
                }
            }
            case STATE_ENEMY: {
                if (Actor.frozen) break;
                this.handleIdle();
                // An enemy counts touches on the player during its 66945024 actions, and on the
                // 2118 types during actions 32, 8192 and 16384. It skips this while in action 32
                // with no horizontal speed.
                if (this.actionState != 32 || this.velX != 0) {
                    this.updateCooldown(66945024, STATE_PLAYER, 24608, HITTABLE_TYPES);
                }
                break;
            }
            case STATE_ITEM: {
                if (Actor.frozen) break;
                this.handleItem();
                break;
            }
            case 64: {
                if (Actor.frozen) break;
                this.handleBreakable();
                break;
            }
            case 2048: {
                if (Actor.frozen) break;
                this.handleCharge();
                break;
            }
            case 4096: {
                this.pendingEnd = true;
                if (!this.atEnd) break;
                this.active = false;
                this.dead = true;
                this.stateType = 128;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Other types run runBehavior unless their script is ready; only then do they reach the
     * movement branch. Player, boss and enemy always move first, then run a ready script, or else
     * settle their action. Dying actors (64) finish death handling and are marked dead more than 8
     * ticks after going inactive. Others return to action 1 once their animation has ended on the
     * ground. Off-screen living actors still advance their animation.
     */
    public final void updateState() {
        switch (this.stateType) {
            default: {
                if (this.script.state != ByteReader.STATE_READY) {
                    this.runBehavior();
                    break;
                }
            }
            case STATE_PLAYER:
            case STATE_BOSS:
            case STATE_ENEMY: {
                this.move();
                if (this.script.state == ByteReader.STATE_READY) {
                    this.runScript();
                    break;
                }
                switch (this.actionState) {
                    case 1:
                    case 2: {
                        break;
                    }
                    case 64: {
                        if (this.atEnd) {
                            this.handleDeath();
                        }
                        if (this.active) break;
                        if (++this.idleCounter <= 8) break;
                        this.dead = true;
                        break;
                    }
                    default: {
                        // With no vertical speed or acceleration, the actor snaps back to the
                        // ground.
                        if ((this.velZ | this.accelY) == 0 && this.z != 0) {
                            this.z = 0;
                        }
                        if (!this.atEnd || this.z < 0) break;
                        this.setAction(1, true);
                    }
                }
                break;
            }
        }
        if (!(this.dead || this.onScreen)) {
            this.advanceAnimation();
        }
    }

    /**
     * 1 to 99 loads game.scriptData[param], stores param as mark and runs the script at once. 100
     * and above spawns an item whose action is 1 << (param - 100), so 105 gives action 32. A
     * negative param stores -param as scriptArg. Except in the 1 to 99 case the reader is reset
     * afterwards, so 0 is a plain reset.
     */
    public void runScriptCommand(int param) {
        if (param > 0) {
            if (param < 100) {
                this.inRange = false;
                this.script.mark = param;
                this.script.setData(Actor.game.scriptData[param]);
                this.runScript();
                return;
            }
            this.spawnItem(param - 100);
        } else if (param < 0) {
            this.scriptArg = (byte)(-param);
        }
        this.script.reset();
    }

    /**
     * The end, approach, retreat and hold flags are cleared first so the new animation starts
     * fresh. An index past the sprite's animations, or an empty animation, falls back to action 1;
     * an empty action 1 sets frame -1, so advanceAnimation skips it. With loadVel, the four values
     * at frameIndices[animIndex * 4] become accelX, accelY, velX and velZ (action 8 reads slots 12
     * to 15). velY is then zeroed, and the horizontal pair is mirrored for a left-facing actor.
     */
    public final void setAction(int mode, boolean loadVel) {
        if (this.atEnd) {
            this.atEnd = false;
        }
        if (this.wasHit) {
            this.wasHit = false;
        }
        if (this.retreating) {
            this.retreating = false;
        }
        if (this.pendingEnd) {
            this.pendingEnd = false;
        }
        this.animIndex = Actor.highestBit(mode);
        if (this.animIndex >= this.sprite.pixels.length) {
            this.setAction(1, true);
            return;
        }
        this.actionState = mode;
        this.frameCount = this.sprite.pixels[this.animIndex].length;
        if (this.frameCount == 0) {
            if (this.actionState != 1) {
                this.setAction(1, true);
            } else {
                this.frame = -1;
            }
            return;
        }
        this.frameStep = 0;
        this.frame = this.sprite.getPixel(this.animIndex, this.frameStep);
        if (loadVel && this.sprite.frameIndices != null) {
            this.pauseTicks = 0;
            int i = this.animIndex << 2;
            this.accelX = this.sprite.frameIndices[i++];
            this.accelY = this.sprite.frameIndices[i++];
            this.velX = this.sprite.frameIndices[i++];
            this.velZ = this.sprite.frameIndices[i++];
            this.velY = 0;
            if (this.facingLeft) {
                this.accelX = -this.accelX;
                this.velX = -this.velX;
            }
        }
        // The boxes and frame data must be reloaded because the frame changed.
        this.loadFrameBounds();
        this.updateFrameData();
    }

    /**
     * Loads per-frame combat data from the secondary sprite tables named by animTable. For player,
     * boss, enemy and type 64 (mask 71), slot 1 is used for empty hands and slots 2 to 5 by held
     * item. That table's box for the current step becomes collisionBox, and entry 5 of its 8-entry
     * record becomes damageFrame, plus frameBase when positive; a step with no box clears both.
     * Slot 0 gives the grab offset, read only while the player holds a target or modeFlags is
     * positive.
     */
    public final void updateFrameData() {
        SpriteFrames sf;
        int pIndex;
        if (this.animTable.length == 0) {
            return;
        }
        if ((this.stateType & 71) != 0) {
            int fdTableId;
            switch (this.modeFlags) {
                case 16: {
                    fdTableId = 4;
                    break;
                }
                case 32: {
                    fdTableId = 3;
                    break;
                }
                case 64: {
                    fdTableId = 2;
                    break;
                }
                case 128: {
                    fdTableId = 5;
                    break;
                }
                default: {
                    fdTableId = 1;
                }
            }
            if (this.animTable[fdTableId] >= 0) {
                sf = game.secondSprites[this.animTable[fdTableId]];
                pIndex = sf.getPixel(this.animIndex, this.frameStep);
                if (pIndex >= 0) {
                    sf.getBox(this.collisionBox, false, pIndex, this.facingLeft);
                    this.damageFrame = sf.boxes[(pIndex << 3) + 5];
                    if (this.damageFrame > 0) {
                        this.damageFrame += this.frameBase;
                    }
                } else {
                    this.collisionBox[0] = this.collisionBox[1] = this.collisionBox[2] = this.collisionBox[3] = 0;
                    this.damageFrame = 0;
                }
            }
        }
        if (this.animTable[0] >= 0) {
            if (this.stateType == STATE_PLAYER && Actor.targetIndex >= 0 || this.modeFlags > 0) {
                sf = game.secondSprites[this.animTable[0]];
                if (this.animIndex >= sf.pixels.length || this.frameStep >= sf.pixels[this.animIndex].length) {
                    return;
                }
                pIndex = sf.getPixel(this.animIndex, this.frameStep);
                if (pIndex < 0 || sf.frames[pIndex].length <= 0) {
                    this.offsetX = 0;
                    this.offsetY = 0;
                } else {
                    // Frame entries 2 and 3 are pixel offsets; x is negated for a left-facing
                    // actor so the point stays on the facing side.
                    this.offsetX = sf.frames[pIndex][2] << 8;
                    if (this.facingLeft) {
                        this.offsetX = -this.offsetX;
                    }
                    this.offsetY = sf.frames[pIndex][3] << 8;
                }
            }
        }
    }

    /**
     * Body box for the current frame, mirrored when facing left.
     */
    public final void loadFrameBounds() {
        this.sprite.getBox(this.hitBox, false, this.frame, this.facingLeft);
    }

    /**
     * Loads sightBox through getBox's true flag.
     */
    public final void loadCollisionBounds() {
        this.sprite.getBox(this.sightBox, true, this.frame, this.facingLeft);
    }

    /**
     * Faces left when dir is true and returns whether the facing changed. A turn negates
     * horizontal velocity and acceleration, and mirrors each box by swapping and negating its left
     * and right offsets: [-10, -30, 6, 0] becomes [-6, -30, 10, 0]. Callers use the return value
     * to tell a turn from a repeated press.
     */
    public final boolean setFacing(boolean dir) {
        if (this.facingLeft != dir) {
            int t;
            this.facingLeft = dir;
            this.velX = -this.velX;
            this.accelX = -this.accelX;
            t = this.hitBox[0];
            this.hitBox[0] = -this.hitBox[2];
            this.hitBox[2] = -t;
            t = this.collisionBox[0];
            this.collisionBox[0] = -this.collisionBox[2];
            this.collisionBox[2] = -t;
            t = this.sightBox[0];
            this.sightBox[0] = -this.sightBox[2];
            this.sightBox[2] = -t;
            return true;
        }
        return false;
    }

    /**
     * A negative dmg heals, capped at maxHp. Positive damage is scaled by strengthPercent when
     * below 100, with a floor of 1. For example, 7 at 40 percent gives 280/100 = 2, while 2 at 40
     * percent gives 80, which becomes 1. Strength 0 ignores positive damage. Reaching 0 hp starts
     * knockdown 32 unless the actor is already in 32, 8192, 16384, 262144, 524288 or 1048576.
     */
    public final void takeDamage(int dmg) {
        if (dmg == 0) {
            return;
        }
        if (dmg > 0) {
            if (this.strengthPercent == 0) {
                return;
            }
            if (this.strengthPercent < 100) {
                int scaled = dmg * this.strengthPercent;
                if (scaled < 100) {
                    dmg = 1;
                } else {
                    dmg = scaled / 100;
                }
            }
        }
        this.hp -= dmg;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.hp <= 0 && (this.actionState & 0x1c6020) == 0) {
            this.setAction(32, true);
        }
        // The display total records damage as a negative change. A hurt player outside the super
        // actions gains 1.2 times the damage as meter, so 5 damage adds 6.
        this.addDamage(-dmg, 0);
        if (dmg > 0 && this.stateType == STATE_PLAYER && (this.actionState & SUPER_DASH_ACTIONS) == 0) {
            game.addMeter(dmg * 12 / 10, 1);
        }
        // A boss at 0 hp calls setDecay(0), then falls through to refresh its health display like
        // the player.
        switch (this.stateType) {
            case STATE_BOSS: {
                if (this.hp <= 0) {
                    game.stageMap.setDecay(0);
                }
            }
            case STATE_PLAYER: {
                game.updateHealth(this);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Resolves a hit on this actor by attacker o and returns whether it landed; actors with no hp
     * ignore it. Players and bosses are immune in actions 16, 32, 8192 and 16384 (mask 24624). So
     * are enemies, unless o is in action 524288 or 1048576 with no live target. Type 64 takes
     * damage only in phase 0 and moves to phase 1. Type 2048 takes damage in phases 0 and 1,
     * moving to 2 or 3, and always reports a hit. Other types skip the immunity check.
     */
    public final boolean attackTarget(int soundFlag, Actor o) {
        if (this.hp <= 0) {
            return false;
        }
        check: {
            switch (this.stateType) {
                case STATE_PLAYER:
                case STATE_BOSS: {
                    break;
                }
                case STATE_ENEMY: {
                    if (o.actionState != 524288 && o.actionState != 0x100000 || this.hp <= 0 || Actor.targetIndex >= 0 && game.actors[Actor.targetIndex].hp > 0) {
                        break;
                    }
                    break check;
                }
                case 64: {
                    if (this.phase != 0) {
                        return false;
                    }
                    this.hp -= o.damageFrame;
                    this.setPhase(1);
                    this.onCollide(o, true);
                    return true;
                }
                case MODE_2048: {
                    if (this.phase == 0 || this.phase == 1) {
                        this.hp -= o.damageFrame;
                        this.setPhase(this.phase == 0 ? 2 : 3);
                        this.onCollide(o, true);
                    }
                    return true;
                }
                default: {
                    break check;
                }
            }
            if ((this.actionState & 24624) != 0) {
                return false;
            }
        }
        // For a player attacker: 32768, 65536 and 4194304 to 16777216 tick the combo. 2097152
        // first clears a combo level of 2 or less, then ticks. 33554432, and 524288 or 1048576
        // while a live target is held, tick the combo and knock down. 262144 knocks down without a
        // tick. Enemy attacks never hurt bosses, and knock down from actions 8192, 16384 or 32. A
        // type 64 attacker in phase 4 knocks down.
        hit: switch (o.stateType) {
            case STATE_PLAYER: {
                switch (o.actionState) {
                    case 32768:
                    case 65536:
                    case 4194304:
                    case 8388608:
                    case 16777216: {
                        break;
                    }
                    case 524288:
                    case MODE_1048576: {
                        // A dash that still holds a beaten target knocks it down, gives it a
                        // downward acceleration if it is airborne, and frees the slot so this
                        // actor can be grabbed instead.
                        if (Actor.targetIndex >= 0 && game.actors[Actor.targetIndex].hp <= 0) {
                            Actor target = game.actors[Actor.targetIndex];
                            target.setAction(32, true);
                            if (target.z < 0) {
                                target.accelY = 512;
                            }
                            Actor.targetIndex = -1;
                        }
                        if (Actor.targetIndex < 0) {
                            this.dropItem();
                            o.engage(this, -1);
                            return true;
                        }
                    }
                    case 33554432: {
                        game.tickCombo();
                    }
                    case 262144: {
                        soundFlag |= 1;
                        break hit;
                    }
                    case MODE_2097152: {
                        if (game.comboLevel <= 2) {
                            game.comboLevel = 0;
                        }
                        break;
                    }
                    default: {
                        break hit;
                    }
                }
                game.tickCombo();
                break;
            }
            case STATE_BOSS:
            case STATE_ENEMY: {
                if (this.stateType == STATE_BOSS) {
                    return false;
                }
                if ((o.actionState & 24608) != 0) {
                    soundFlag |= 1;
                }
                break;
            }
            case 64: {
                if (o.phase == 4) {
                    soundFlag |= 1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // A soundFlag of 2 or more turns the victim left; bit 0 selects knockdown 32 over hurt 16.
        ++this.attackCount;
        this.setFacing(soundFlag >= 2);
        this.setAction((soundFlag & 1) != 0 ? 32 : 16, true);
        this.takeDamage(o.damageFrame);
        this.onCollide(o, false);
        if (this.stateType == STATE_PLAYER) {
            game.stageMap.setDecay(2);
        }
        return true;
    }

    /**
     * Shifts the action bit by the phase difference, so phased actions sit one bit apart. Phase 0
     * with action 1 going to phase 3 plays action 8, and going back to phase 2 plays action 4. The
     * current action must match the current phase for the shift to reach the intended animation.
     */
    public void setPhase(int p) {
        if (this.phase > p) {
            this.setAction(this.actionState >> this.phase - p, true);
        } else {
            this.setAction(this.actionState << p - this.phase, true);
        }
        this.phase = p;
    }

    /**
     * A negative value toggles, per bit of its magnitude: 1 facingLeft, 2 inRange, 4 dead and 8
     * visible, so -5 flips facing and dead. A non-negative value sets facing from bit 1 and dead
     * from bit 4, hides the actor when bit 8 is set, and takes the held-item kind from bits 16 to
     * 128. Unlike setFacing, boxes and velocities are not mirrored here.
     */
    public void applyFlags(int value) {
        if (value < 0) {
            int mask = -value;
            if (0 != (mask & 1)) {
                this.facingLeft = !this.facingLeft;
            }
            if (0 != (mask & 2)) {
                this.inRange = !this.inRange;
            }
            if (0 != (mask & 4)) {
                this.dead = !this.dead;
            }
            if (0 != (mask & 8)) {
                this.visible = !this.visible;
            }
        } else {
            this.facingLeft = 0 != (value & 1);
            this.dead = 0 != (value & 4);
            this.visible = 0 == (value & 8);
            this.modeFlags = value & 240;
        }
    }

    /**
     * Tests whether point (x0, y0) lies left of a 45-degree line through (x1, y1), with flip
     * choosing the slope. Without flip, with x1 100, y1 50 and y0 60, the line is at x 90, so x0
     * 85 is blocked.
     */
    private boolean isBlocked(int x0, int y0, int x1, int y1, boolean flip) {
        return x0 < (flip ? x1 - (y1 - y0) : x1 - (y0 - y1));
    }

    /**
     * True when a random byte beats the chance value, so a larger value means a smaller chance: 55
     * passes for 200 of the 256 outcomes. The & 255 lets negative table bytes act as values above
     * 127.
     */
    private boolean rollChance(int chance) {
        return (GameScreen.random.nextInt() & 255) > (chance & 255);
    }

    /**
     * r is uniform in 0..127. The table is scanned in steps of 3 from the end, with a threshold at
     * i and an action at i + 1, and the first threshold below r wins. With length 7 it checks
     * bytes 5 then 2 and runs byte 6 or 3. If no threshold is below r, nothing happens.
     */
    private void chooseAiAction() {
        if (this.triggerTable == null) {
            return;
        }
        int r = GameScreen.random.nextInt() & 127;
        for (int i = this.triggerTable.length - 2; i > 0; i -= 3) {
            if (r <= this.triggerTable[i]) continue;
            this.performAction(this.triggerTable[i + 1]);
            break;
        }
    }

    /**
     * 2 and 3 walk toward a screen edge, 4 approaches the player, 12 retreats off screen, 5 and 6
     * walk up or down, 7 to 10 attack, 11 starts action 262144, and a negative code runs script
     * command -action.
     */
    private void performAction(int action) {
        switch (action) {
            case 2:
            case 3: {
                // dx is the pixel distance to the left edge (0) or the right edge (screenWidth),
                // chosen by facing XOR code 2. Within 10 pixels the other code runs instead;
                // otherwise moveTicks is a random count below the ticks needed to reach that edge.
                int dx = -((this.x >> 8) + game.stageMap.offsetX) + (this.facingLeft ^ action == 2 ? GameScreen.screenWidth : 0);
                if (Math.abs(dx) < 10) {
                    this.performAction(action == 2 ? 3 : 2);
                    return;
                }
                this.setAction(4, true);
                // With code 3, an actor facing the player has its velocity reversed, so it backs
                // away.
                if (action == 3 && this.x < Actor.player.x ^ this.facingLeft) {
                    this.velX = -this.velX;
                }
                this.moveTicks = (GameScreen.random.nextInt() >>> 1) % ((dx << 8) / this.velX);
                break;
            }
            case 4: {
                if (this.overlaps(Actor.player)) {
                    this.performAction(7);
                    return;
                }
                // An off-screen actor joining in adds itself to both crowd counters; a retreat
                // from on screen (code 12) removes it.
                if (!this.onScreen) {
                    game.savedEnemyCounter++;
                    game.enemyCounter++;
                }
                // Plans a straight approach that ends on both axes together. moveTicks is the
                // ticks needed to close dx at walk speed, and velY starts at ±1279; the axis
                // needing more ticks keeps its speed and the other is slowed to match. With dx
                // 25600 (100 px), velX 512 and dy 6400, x needs 50 ticks and y 5, so velY becomes
                // 6400/50 = 128.
                int dx = Actor.player.x - this.x;
                int dy = Actor.player.y - this.y;
                this.setFacing(Actor.player.x < this.x);
                this.setAction(4, true);
                if (this.velX != 0) {
                    this.moveTicks = dx / this.velX;
                } else {
                    this.moveTicks = 1;
                }
                this.velY = Actor.player.y < this.y ? -1279 : 1279;
                int yDiv = dy / this.velY;
                if (this.moveTicks > yDiv) {
                    this.velY = dy / this.moveTicks;
                } else if (this.moveTicks < yDiv) {
                    this.velX = dx / (this.moveTicks = yDiv);
                }
                this.wasHit = true;
                break;
            }
            case 12: {
                if (this.overlaps(Actor.player)) {
                    this.performAction(7);
                    return;
                }
                if (this.onScreen) {
                    game.savedEnemyCounter--;
                    game.enemyCounter--;
                }
                this.setFacing(Actor.player.x < this.x);
                this.setAction(4, true);
                this.velX = -this.velX;
                // moveTicks is the number of ticks needed to reach a point past the screen edge,
                // set by edgeMargin and the box.
                if (this.velX > 0) {
                    this.moveTicks = ((GameScreen.screenWidth - Actor.game.stageMap.offsetX + Actor.game.stageMap.edgeMargin - this.hitBox[2] << 8) - this.x) / this.velX;
                } else {
                    this.moveTicks = -((Actor.game.stageMap.offsetX + Actor.game.stageMap.edgeMargin + this.hitBox[0] << 8) + this.x) / this.velX;
                }
                this.retreating = true;
                break;
            }
            case 5: {
                // Code 5 walks up toward walkTop at 70 percent of walk speed for a random part of
                // the way, but walks down instead when within 8 pixels of walkTop. Code 6 mirrors
                // this against walkBottom.
                if (this.y < (Actor.game.stageMap.walkTop + 8 << 8)) {
                    this.performAction(6);
                    return;
                }
                this.setAction(4, true);
                this.velY = this.scaleSpeed(this.velX, true);
                this.velX = 0;
                this.moveTicks = (GameScreen.random.nextInt() >>> 1) % (((Actor.game.stageMap.walkTop << 8) - this.y) / this.velY);
                break;
            }
            case 6: {
                if (this.y > (Actor.game.stageMap.walkBottom - 8 << 8)) {
                    this.performAction(5);
                    return;
                }
                this.setAction(4, true);
                this.velY = this.scaleSpeed(this.velX, false);
                this.velX = 0;
                this.moveTicks = (GameScreen.random.nextInt() >>> 1) % (((Actor.game.stageMap.walkBottom << 8) - this.y) / this.velY);
                break;
            }
            case 7: {
                this.startAttack(2097152);
                break;
            }
            case 8: {
                this.startAttack(4194304);
                break;
            }
            case 9: {
                this.startAttack(8388608);
                break;
            }
            case 10: {
                this.startAttack(16777216);
                break;
            }
            case 11: {
                // Code 11 waits for the cooldown to finish, then sets a 5-tick cooldown.
                if (this.waitTicks > 0) {
                    return;
                }
                this.setAction(262144, true);
                this.waitTicks = 5;
                break;
            }
            default: {
                if (action >= 0) break;
                this.runScriptCommand(-action);
            }
        }
    }

    /**
     * Starts an attack unless the cooldown is running. A held item overrides the requested combo
     * action with its item attack: 32768, or 65536 for item 64. Each attack sets a 3-tick
     * cooldown.
     */
    private void startAttack(int stateType) {
        if (this.waitTicks > 0) {
            return;
        }
        switch (this.modeFlags) {
            case 16:
            case 32:
            case 128: {
                this.setAction(32768, true);
                break;
            }
            case 64: {
                this.setAction(65536, true);
                break;
            }
            default: {
                this.setAction(stateType, true);
            }
        }
        this.waitTicks = 3;
    }

    /**
     * Runs after being hurt or getting up. If the player is within one body width horizontally, is
     * not in a combo follow-up (4194304 to 16777216), and the roll passes, the actor attacks at
     * once. Otherwise it stands in action 1, with a 4-tick cooldown if none is running.
     */
    private void tryWalk(int chance) {
        if (Math.abs(this.x - Actor.player.x >> 8) <= this.hitBox[2] - this.hitBox[0] && (Actor.player.actionState <= 2097152 || Actor.player.actionState >= 33554432) && this.rollChance(chance)) {
            this.setIdleAction();
        } else {
            this.setAction(1, true);
            if (this.waitTicks <= 0) {
                this.waitTicks = 4;
            }
        }
    }

    /**
     * Attacks the actor findTarget reports. In strict mode it attacks whatever is found and then
     * turns to face it; otherwise only a target on the facing side counts.
     */
    private boolean seekTarget(int filterType, boolean strict) {
        Actor o = game.findTarget(this, filterType);
        if (o != null && (strict || o.x > this.x ^ this.facingLeft)) {
            this.performAction(7);
            if (strict) {
                this.setFacing(o.x < this.x);
            }
            return true;
        }
        return false;
    }

    /**
     * Pushes out of a plain box at pixel position (ox, oy). If the leading horizontal edge is
     * inside the box's x span, x is set just outside that side, moving back at most reach pixels:
     * the tick's speed plus one, at least 8, so velX 1536 gives 7, raised to 8. A horizontal-only
     * mover then sidesteps vertically up to 8 pixels past the nearer side. A centred non-player
     * drifts 4 pixels toward the player's y, while a centred player stays put. The vertical case
     * mirrors this, drifting sideways toward the facing direction.
     */
    private final void avoidObstacles(int[] ob, int ox, int oy) {
        int cx0 = this.x >> 8;
        int cy0n = this.y >> 8;
        int ox0 = ox + ob[0];
        int ox1 = ox + ob[2];
        int oy0 = oy + ob[1];
        int oy1 = oy + ob[3];
        block44: {
            if (this.velX != 0) {
                int rEdge = cx0 + this.hitBox[this.velX > 0 ? 2 : 0];
                if (rEdge >= ox0 && rEdge <= ox1) {
                    int reach = Math.abs(this.velX >> 8) + 1;
                    if (reach < 8) {
                        reach = 8;
                    }
                    int nx;
                    if (this.velX > 0) {
                        nx = ox0 - this.hitBox[2] - 1;
                        if (cx0 - nx > reach) {
                            nx = cx0 - reach;
                        }
                    } else {
                        nx = ox1 - this.hitBox[0] + 1;
                        if (nx - cx0 > reach) {
                            nx = cx0 + reach;
                        }
                    }
                    this.x = nx << 8;
                    cx0 = nx;
                    if (this.velY == 0) {
                        int midY = oy1 + oy0 >> 1;
                        int ny;
                        if (cy0n + this.hitBox[3] < midY + 2) {
                            ny = oy0 - this.hitBox[3] - 1;
                            if (ny - cy0n < -8) {
                                ny = cy0n - 8;
                            }
                        } else if (cy0n + this.hitBox[1] > midY - 2) {
                            ny = oy1 - this.hitBox[1] + 1;
                            if (ny - cy0n > 8) {
                                ny = cy0n + 8;
                            }
                        } else {
                            if (this.stateType == STATE_PLAYER) break block44;
                            ny = cy0n + (this.y < Actor.player.y ? 4 : -4);
                        }
                        this.y = ny << 8;
                        // The sidestep is clamped to the walk area and undone if it lands inside
                        // another blocking actor.
                        game.stageMap.clampActorY(0, this, true);
                        if (game.findTarget(this, BLOCKING_TYPES) != null) {
                            this.y = cy0n << 8;
                        } else {
                            cy0n = this.y >> 8;
                        }
                    }
                }
            }
        }
        if (this.velY == 0) {
            return;
        }
        int dEdge = cy0n + this.hitBox[this.velY > 0 ? 3 : 1];
        if (dEdge >= oy0 && dEdge <= oy1) {
            int ny;
            if (this.velY > 0) {
                ny = oy0 - this.hitBox[3] - 1;
                if (ny - cy0n < -8) {
                    ny = cy0n - 8;
                }
            } else {
                ny = oy1 - this.hitBox[1] + 1;
                if (ny - cy0n > 8) {
                    ny = cy0n + 8;
                }
            }
            this.y = ny << 8;
            game.stageMap.clampActorY(0, this, true);
            if (this.velX != 0) {
                return;
            }
            int cx1 = ox1 + ox0 >> 1;
            int nx;
            if (cx0 + this.hitBox[2] < cx1 + 2) {
                nx = ox0 - this.hitBox[2] - 1;
                if (cx0 - nx > 8) {
                    nx = cx0 - 8;
                }
            } else if (cx0 + this.hitBox[0] > cx1 - 2) {
                nx = ox1 - this.hitBox[0] + 1;
                if (nx - cx0 > 8) {
                    nx = cx0 + 8;
                }
            } else {
                if (this.stateType == STATE_PLAYER) return;
                nx = cx0 + (this.facingLeft ? -4 : 4);
            }
            this.x = nx << 8;
            if (game.findTarget(this, BLOCKING_TYPES) != null) {
                this.x = cx0 << 8;
            }
        }
    }

    /**
     * Pushes off the slanted right side of a type 120 obstacle, testing this actor's left edge
     * against a 45-degree line through the obstacle's right edge, sloped by flip. A horizontal
     * mover that hits it slides vertically by half its speed and is clamped. x is then set so its
     * left edge sits one pixel right of the slope at the new height. A vertical mover that hits it
     * is clamped and placed the same way.
     */
    private void slideX(int[] ob, int ox, int oy, boolean flip) {
        int cx = this.x >> 8;
        int cy = this.y >> 8;
        int cx0 = cx + this.hitBox[0];
        int cy0 = cy + this.hitBox[1];
        int cy1 = cy + this.hitBox[3];
        int ox1 = ox + ob[2];
        int oyTop = oy + ob[1];
        if (this.velX != 0) {
            boolean collide = flip ? this.isBlocked(cx0, cy1, ox1 + ob[1], oyTop, flip) : this.isBlocked(cx0, cy0, ox1 - ob[1], oyTop, flip);
            if (collide) {
                this.y += Math.abs(this.velX >> 1) * (flip ? -1 : 1);
                Actor.game.stageMap.clampActorY(0, this, true);
                cy = this.y >> 8;
                cy0 = cy + this.hitBox[1];
                cy1 = cy + this.hitBox[3];
                // The vertical distance between the obstacle's y and the actor's top (its bottom
                // when flipped) shifts the placement by one pixel per pixel along the slope.
                this.x = ox1 + (flip ? cy1 - oy : oy - cy0) - this.hitBox[0] + 1 << 8;
            }
        }
        if (this.velY == 0) {
            return;
        }
        boolean collide = flip ? this.isBlocked(cx0, cy1, ox1 + ob[1], oyTop, flip) : this.isBlocked(cx0, cy0, ox1 - ob[1], oyTop, flip);
        if (!collide) {
            return;
        }
        Actor.game.stageMap.clampActorY(0, this, true);
        cy = this.y >> 8;
        cy0 = cy + this.hitBox[1];
        cy1 = cy + this.hitBox[3];
        this.x = ox1 + (flip ? cy1 - oy : oy - cy0) - this.hitBox[0] + 1 << 8;
    }

    /**
     * Mirrors slideX for a type 121 obstacle: this actor's right edge is tested against the slope
     * through the obstacle's left edge and placed one pixel left of it. The push happens when
     * isBlocked reports false, and a horizontal mover slides in the opposite vertical direction to
     * slideX.
     */
    private void slideY(int[] ob, int ox, int oy, boolean flip) {
        int cx = this.x >> 8;
        int cy = this.y >> 8;
        int cx1 = cx + this.hitBox[2];
        int cy0 = cy + this.hitBox[1];
        int cy1 = cy + this.hitBox[3];
        int ox0 = ox + ob[0];
        int oyTop = oy + ob[1];
        if (this.velX != 0) {
            boolean collide = flip ? this.isBlocked(cx1, cy0, ox0 + ob[1], oyTop, flip) : this.isBlocked(cx1, cy1, ox0 - ob[1], oyTop, flip);
            if (!collide) {
                this.y += Math.abs(this.velX >> 1) * (flip ? 1 : -1);
                Actor.game.stageMap.clampActorY(0, this, true);
                cy = this.y >> 8;
                cy0 = cy + this.hitBox[1];
                cy1 = cy + this.hitBox[3];
                this.x = ox0 + (flip ? cy0 - oy : oy - cy1) - this.hitBox[2] - 1 << 8;
            }
        }
        if (this.velY == 0) {
            return;
        }
        boolean collide = flip ? this.isBlocked(cx1, cy0, ox0 + ob[1], oyTop, flip) : this.isBlocked(cx1, cy1, ox0 - ob[1], oyTop, flip);
        if (collide) {
            return;
        }
        Actor.game.stageMap.clampActorY(0, this, true);
        cy = this.y >> 8;
        cy0 = cy + this.hitBox[1];
        cy1 = cy + this.hitBox[3];
        this.x = ox0 + (flip ? cy0 - oy : oy - cy1) - this.hitBox[2] - 1 << 8;
    }

    /**
     * Pushes out of a type 0 obstacle shaped as a parallelogram with 45-degree sides. A horizontal
     * mover whose leading edge lies between the two slopes slides vertically by half its speed and
     * is clamped. It is then placed one pixel outside the near slope, moved back at most sp pixels
     * (speed plus one, at least 8). A vertical mover between the slopes is placed one pixel beyond
     * the top or bottom edge. Within 8 pixels of the sloped end it also shifts sideways by half
     * its speed, and the landing y follows the slope; past the middle it drifts sideways.
     */
    private void alignToPlatform(int[] ob, int ox, int oy, boolean flip) {
        int mx0;
        int cx0 = this.x >> 8;
        if (this.velX != 0) {
            boolean collide;
            int sp = Math.abs(this.velX >> 8) + 1;
            int thr = Math.abs(this.velX >> 1);
            if (sp < 8) {
                sp = 8;
            }
            if (this.velX > 0) {
                collide = flip ? !this.isBlocked((this.x >> 8) + this.hitBox[2], (this.y >> 8) + this.hitBox[1], ox + ob[0] + ob[1], oy + ob[1], flip) && this.isBlocked((this.x >> 8) + this.hitBox[2], (this.y >> 8) + this.hitBox[3], ox + ob[2] + ob[1], oy + ob[1], flip) : !this.isBlocked((this.x >> 8) + this.hitBox[2], (this.y >> 8) + this.hitBox[3], ox + ob[0] - ob[1], oy + ob[1], flip) && this.isBlocked((this.x >> 8) + this.hitBox[2], (this.y >> 8) + this.hitBox[1], ox + ob[2] - ob[1], oy + ob[1], flip);
                if (collide) {
                    int shift2;
                    this.y += flip ? thr : -thr;
                    Actor.game.stageMap.clampActorY(0, this, true);
                    if (flip) {
                        shift2 = oy - (this.y >> 8) - this.hitBox[1];
                    } else {
                        shift2 = (this.y >> 8) - oy + this.hitBox[3];
                    }
                    mx0 = ox + ob[0] - this.hitBox[2] - 1 - shift2;
                    if (mx0 < cx0 - sp) {
                        mx0 = cx0 - sp;
                    }
                    this.x = mx0 << 8;
                }
            } else {
                collide = flip ? !this.isBlocked((this.x >> 8) + this.hitBox[0], (this.y >> 8) + this.hitBox[1], ox + ob[0] + ob[1], oy + ob[1], flip) && this.isBlocked((this.x >> 8) + this.hitBox[0], (this.y >> 8) + this.hitBox[3], ox + ob[2] + ob[1], oy + ob[1], flip) : !this.isBlocked((this.x >> 8) + this.hitBox[0], (this.y >> 8) + this.hitBox[3], ox + ob[0] - ob[1], oy + ob[1], flip) && this.isBlocked((this.x >> 8) + this.hitBox[0], (this.y >> 8) + this.hitBox[1], ox + ob[2] - ob[1], oy + ob[1], flip);
                if (collide) {
                    int shift2;
                    this.y += flip ? -thr : thr;
                    Actor.game.stageMap.clampActorY(0, this, true);
                    if (flip) {
                        shift2 = (this.y >> 8) - oy + this.hitBox[3];
                    } else {
                        shift2 = oy - (this.y >> 8) - this.hitBox[1];
                    }
                    mx0 = ox + ob[2] - this.hitBox[0] + 1 + shift2;
                    if (mx0 > cx0 + sp) {
                        mx0 = cx0 + sp;
                    }
                    this.x = mx0 << 8;
                }
            }
        }
        if (this.velY == 0) {
            return;
        }
        // midX is the centre of the sheared box's horizontal span and decides which way a vertical
        // mover drifts.
        int midX = ox + ob[0] + (ox + ob[2]) + (flip ? ob[3] - ob[1] : ob[1] - ob[3]) >> 1;
        int thr2 = Math.abs(this.velY >> 1);
        if (this.velY < 0) {
            int oy0 = oy + ob[3] - this.hitBox[1];
            if (flip) {
                if (this.isBlocked((this.x >> 8) + this.hitBox[2], (this.y >> 8) + this.hitBox[1], ox + ob[0] + ob[1], oy + ob[1], flip)) {
                    return;
                }
                if (!this.isBlocked((this.x >> 8) + this.hitBox[0], (this.y >> 8) + this.hitBox[1], ox + ob[2] + ob[1], oy + ob[1], flip)) {
                    return;
                }
                int edge = cx0 + this.hitBox[2];
                int limit = ox + ob[0] + ob[3];
                if (edge < limit + 8) {
                    this.x -= thr2;
                    oy0 += edge - (thr2 >> 8) - limit;
                } else if (cx0 + this.hitBox[0] > midX) {
                    this.x += thr2;
                }
            } else {
                if (this.isBlocked((this.x >> 8) + this.hitBox[2], (this.y >> 8) + this.hitBox[1], ox + ob[0] - ob[1], oy + ob[1], flip)) {
                    return;
                }
                if (!this.isBlocked((this.x >> 8) + this.hitBox[0], (this.y >> 8) + this.hitBox[1], ox + ob[2] - ob[1], oy + ob[1], flip)) {
                    return;
                }
                int edge = cx0 + this.hitBox[0];
                int limit = ox + ob[2] - ob[3];
                if (edge > limit - 8) {
                    this.x += thr2;
                    oy0 -= edge + (thr2 >> 8) - limit;
                } else if (cx0 + this.hitBox[2] < midX) {
                    this.x -= thr2;
                }
            }
            this.y = oy0 + 1 << 8;
        } else {
            int oy0 = oy + ob[1] - this.hitBox[3];
            if (flip) {
                if (this.isBlocked((this.x >> 8) + this.hitBox[2], (this.y >> 8) + this.hitBox[3], ox + ob[0] + ob[1], oy + ob[1], flip)) {
                    return;
                }
                if (!this.isBlocked((this.x >> 8) + this.hitBox[0], (this.y >> 8) + this.hitBox[3], ox + ob[2] + ob[1], oy + ob[1], flip)) {
                    return;
                }
                int edge = cx0 + this.hitBox[0];
                int limit = ox + ob[2] + ob[1];
                if (edge > limit - 8) {
                    this.x += thr2;
                    oy0 += edge + (thr2 >> 8) - limit;
                } else if (cx0 + this.hitBox[2] < midX) {
                    this.x -= thr2;
                }
            } else {
                if (this.isBlocked((this.x >> 8) + this.hitBox[2], (this.y >> 8) + this.hitBox[3], ox + ob[0] - ob[1], oy + ob[1], flip)) {
                    return;
                }
                if (!this.isBlocked((this.x >> 8) + this.hitBox[0], (this.y >> 8) + this.hitBox[3], ox + ob[2] - ob[1], oy + ob[1], flip)) {
                    return;
                }
                int edge = cx0 + this.hitBox[2];
                int limit = ox + ob[0] - ob[1];
                if (edge < limit + 8) {
                    this.x -= thr2;
                    oy0 -= edge - (thr2 >> 8) - limit;
                } else if (cx0 + this.hitBox[0] > midX) {
                    this.x += thr2;
                }
            }
            this.y = oy0 - 1 << 8;
        }
    }

    /**
     * A suspended script is reset for the player, and for others it is resumed with a text
     * carrying typeId and uid, then run. A positive scriptArg runs that script once and is then
     * cleared. When the script has ended, active goes false, which callers use to start the
     * removal countdown.
     */
    private void handleDeath() {
        if (this.script.state == ByteReader.STATE_SUSPENDED) {
            if (this.stateType == STATE_PLAYER) {
                this.runScriptCommand(0);
            } else {
                this.script.resume("  \u6b7b\u4ea1\u65f6\u811a\u672c\u7ee7\u7eed\uff0cxmlIdx=" + this.typeId + "; index=" + this.uid + "; dead puase ");
                this.runScript();
            }
        }
        if (this.scriptArg > 0) {
            this.runScriptCommand(this.scriptArg);
            this.scriptArg = 0;
        }
        if (this.script.state == ByteReader.STATE_END) {
            this.active = false;
        }
    }

    /**
     * Sets attackFrame to the count game.countTouching reports for the first type mask during the
     * first actions, or for the second mask during the second actions. Otherwise, and always while
     * off screen, it becomes 0.
     */
    private void updateCooldown(int firstActions, int firstTypes, int secondActions, int secondTypes) {
        if (this.onScreen) {
            if ((this.actionState & firstActions) != 0) {
                this.attackFrame = game.countTouching(this, firstTypes);
            } else if ((this.actionState & secondActions) != 0) {
                this.attackFrame = game.countTouching(this, secondTypes);
            } else if (this.attackFrame != 0) {
                this.attackFrame = 0;
            }
        } else if (this.attackFrame != 0) {
            this.attackFrame = 0;
        }
    }

    /**
     * Keeps a moving actor inside the stage. Horizontal clamping uses margin -5 for the player, 10
     * for enemies and bosses in actions 16, 32, 8192 or 16384, and edgeMargin otherwise; vertical
     * clamping uses 0.
     */
    private void applyMovement() {
        int d;
        if ((this.velX | this.velY) == 0) {
            return;
        }
        if (this.velX != 0) {
            switch (this.stateType) {
                case STATE_PLAYER: {
                    d = -5;
                    break;
                }
                case STATE_BOSS:
                case STATE_ENEMY: {
                    if ((this.actionState & 24624) != 0) {
                        d = 10;
                        break;
                    }
                }
                default: {
                    d = game.stageMap.edgeMargin;
                }
            }
            game.stageMap.clampActorX(d, this);
        }
        if (this.velY != 0) {
            game.stageMap.clampActorY(0, this, false);
        }
    }

    /**
     * At the end the animation loops to step 0, or stays on the last step when pendingEnd is set;
     * in both cases atEnd goes true. With 4 frames, step 3 becomes 4, wraps to 0 and raises atEnd.
     * An empty animation (frame -1) is left alone.
     */
    private void advanceAnimation() {
        if (this.frame == -1 || this.sprite.pixels == null) {
            return;
        }
        ++this.frameStep;
        if (this.frameStep >= this.frameCount) {
            if (this.pendingEnd) {
                --this.frameStep;
            } else {
                this.frameStep = 0;
            }
            this.atEnd = true;
        }
        this.frame = this.sprite.getPixel(this.animIndex, this.frameStep);
    }

    /**
     * Player QTE sequence against target t, driven by the game's slider and press index. At the
     * end of 67108864 the player goes to 134217728 and t to 67108864. There, a slider above
     * sliderCenter plus twice sequenceLength moves the player to 268435456 and t to 134217728; a
     * slider at 0 or below sends both to 268435456 with a 10-tick pause. At the end of 268435456,
     * a slider at 0 knocks the player down with 20 damage and releases t; otherwise 536870912
     * follows. That finishes on a full slider or drops back below sliderCenter. 1073741824 defeats
     * t on a damaging frame.
     */
    private void handleSpecial() {
        Actor t = Actor.targetIndex < 0 ? null : game.actors[Actor.targetIndex];
        switch (this.actionState) {
            case 67108864: {
                if (this.atEnd) {
                    this.setAction(134217728, true);
                    t.setAction(67108864, true);
                    game.pressIndex = 1;
                }
                return;
            }
            case 134217728: {
                if (game.sliderPos > game.sliderCenter + game.sequenceLength + game.sequenceLength) {
                    this.setAction(268435456, true);
                    t.setAction(134217728, true);
                } else if (game.sliderPos <= 0) {
                    t.setAction(268435456, true);
                    this.setAction(268435456, true);
                    this.pauseTicks = 10;
                }
                return;
            }
            case 268435456: {
                if (this.atEnd) {
                    if (game.sliderPos <= 0) {
                        this.setAction(32, true);
                        this.velX <<= 1;
                        this.accelX = this.facingLeft ? -512 : 512;
                        this.takeDamage(20);
                        this.releaseTarget();
                    } else {
                        this.setAction(536870912, true);
                    }
                }
                return;
            }
            case 536870912: {
                if (game.sliderPos >= game.sliderLength) {
                    this.setAction(1073741824, true);
                    game.sliderPos++;
                    game.qteSprite.setImage(null);
                    game.qteSprite = null;
                } else if (game.sliderPos < game.sliderCenter) {
                    this.setAction(134217728, true);
                    t.setAction(67108864, true);
                }
                return;
            }
            case 1073741824: {
                if (this.damageFrame > 0 && Actor.targetIndex >= 0) {
                    Actor.targetIndex = -1;
                    t.setAction(32, true);
                    t.onCollide(this, false);
                    t.hp = 0;
                    game.updateHealth(t);
                    game.stageMap.setDecay(0);
                }
                if (this.atEnd) {
                    this.setAction(2, true);
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * The item kind picks slot 4, 3, 2 or 5 (for items 16, 32, 64 and 128), and that table's frame
     * for the current step is drawn at the grab offset. Both slot 0 and the item table must have
     * the step, or nothing is drawn.
     */
    private void drawAttack(int px, int py) {
        int attackType = -1;
        SpriteFrames sf = game.secondSprites[this.animTable[0]];
        if (this.animIndex >= sf.pixels.length || this.frameStep >= sf.pixels[this.animIndex].length) {
            return;
        }
        switch (this.modeFlags) {
            case 16: {
                attackType = 4;
                break;
            }
            case 32: {
                attackType = 3;
                break;
            }
            case 64: {
                attackType = 2;
                break;
            }
            case 128: {
                attackType = 5;
                break;
            }
            default: {
                break;
            }
        }
        sf = game.secondSprites[this.animTable[attackType]];
        if (this.animIndex >= sf.pixels.length || this.frameStep >= sf.pixels[this.animIndex].length) {
            return;
        }
        sf.drawFrameAt(px + (this.offsetX >> 8), py + (this.offsetY >> 8), this.animIndex, this.frameStep, this.facingLeft, true);
    }

    /**
     * Called once per draw while a damage total is shown; after 10 more draws the total and the
     * count reset.
     */
    private void countHit(int x0, int y0, int slot) {
        ++this.hitCounts[slot];
        if (this.hitCounts[slot] > 10) {
            this.hitTotals[slot] = 0;
            this.hitCounts[slot] = 0;
        }
    }

    /**
     * A hit while a total is still shown restarts its 10-draw window at count 1, so rapid hits
     * accumulate into one total; a first hit starts the count at 0.
     */
    private void addDamage(int amount, int slot) {
        if (this.hitTotals[slot] != 0) {
            this.hitTimes[slot] -= this.hitCounts[slot];
            this.hitCounts[slot] = 1;
        } else {
            this.hitCounts[slot] = 0;
        }
        this.hitTotals[slot] += amount;
    }

    /**
     * Ends a QTE or boss-mode grab: clears both flags, marks a type 12 target with childCount -1,
     * clears targetIndex, and drops the QTE sprite.
     */
    private void releaseTarget() {
        Actor.inQteA = false;
        Actor.bossMode = false;
        if (Actor.targetIndex >= 0) {
            if (game.actors[Actor.targetIndex].typeId == 12) {
                game.actors[Actor.targetIndex].childCount = -1;
            }
            Actor.targetIndex = -1;
        }
        game.qteSprite.setImage(null);
        game.qteSprite = null;
    }

    /**
     * Type 9 calls game.setupQteA and type 12 game.adjustStatTotal first. The boss idles facing
     * the player, turning away instead when within 40 pixels of the screen edge it would face. The
     * player faces it, starts running, and gets a path to a point qteDistance in front of it. The
     * axis needing more ticks keeps the run speed and the other is spread over the same count.
     * Both remainders apply at once so the whole steps land exactly, and spinCount receives the
     * tick count.
     */
    private void launch() {
        if (this.typeId == 9) {
            game.setupQteA();
        } else if (this.typeId == 12) {
            game.adjustStatTotal();
        }
        int px = Actor.player.x;
        int py = Actor.player.y;
        int sx = (this.x >> 8) + Actor.game.stageMap.offsetX;
        this.setAction(1, true);
        this.setFacing(this.x > px);
        if (this.facingLeft) {
            if (sx < 40) {
                this.setFacing(!this.facingLeft);
            }
        } else if (sx > GameScreen.screenWidth - 40) {
            this.setFacing(!this.facingLeft);
        }
        Actor.player.setFacing(!this.facingLeft);
        Actor.player.setAction(8, true);
        int xOff = this.facingLeft ? Actor.game.qteDistance : -Actor.game.qteDistance;
        int dx = this.x - xOff - px;
        int dy = this.y - py;
        int stepX = Actor.player.velX;
        if ((dx < 0) ^ (stepX < 0)) {
            stepX = -stepX;
        }
        int stepY = this.scaleSpeed(stepX, dy < 0);
        int spinTime;
        // With dx 10240 (40 px), stepX 1024, dy 2048 and stepY 716, x needs 10 ticks and y 2.
        // spinTime is 10 and stepY becomes 204, and the remainder of 8 moves the start so that 10
        // × 204 + 8 covers dy.
        if (dx / stepX >= dy / stepY) {
            px += dx % stepX;
            spinTime = dx / stepX;
            if (spinTime == 0) {
                stepX = 0;
                py += dy;
                stepY = 0;
            } else {
                stepY = dy / spinTime;
                if (stepY != 0) {
                    py += dy % stepY;
                }
            }
        } else {
            py += dy % stepY;
            spinTime = dy / stepY;
            if (spinTime == 0) {
                px += dx;
                stepX = 0;
                stepY = 0;
            } else {
                stepX = dx / spinTime;
                if (stepX != 0) {
                    px += dx % stepX;
                }
            }
        }
        Actor.player.spinCount = spinTime;
        Actor.player.x = px;
        Actor.player.y = py;
        Actor.player.velX = stepX;
        Actor.player.velY = stepY;
        Actor.player.dropItem();
        Actor.targetIndex = this.uid;
    }

    /**
     * Turns a horizontal walk into a vertical one at 70 percent of the speed, upward while up is
     * held. A vertical mover whose direction disagrees with the up key is reversed.
     */
    private void adjustSpeed() {
        boolean toggle = GameScreen.isHeld(GameScreen.KEYS_UP);
        if (this.velY == 0) {
            this.velY = this.scaleSpeed(this.velX, toggle);
            this.velX = 0;
        } else if (this.velY < 0 ^ toggle) {
            this.velY = -this.velY;
        }
    }

    /**
     * A living enemy or boss on the facing side, within maxDist fixed-point units, in action 1, 2
     * or 4, grabbed with empty hands, gets action 1024 for types below 9 and 256 otherwise. A
     * grounded item starts pickup 131072 and its 5-step countdown. A type 64 object on the facing
     * side in phase 0 is grabbed with 256. Otherwise, with fallback, the player attacks with the
     * cooldown cleared.
     */
    private void tryGrab(int filterType, boolean fallback, int maxDist) {
        Actor t = game.findTarget(this, filterType);
        if (t != null && t.hp > 0) {
            switch (t.stateType) {
                case STATE_BOSS:
                case STATE_ENEMY: {
                    if (t.x < this.x ^ this.facingLeft || Math.abs(t.x - this.x) > maxDist) break;
                    if ((t.actionState & 7) == 0) break;
                    if ((this.modeFlags & 240) != 0) break;
                    this.engage(t, t.typeId < 9 ? 1024 : 256);
                    return;
                }
                case STATE_ITEM: {
                    if (t.z < 0) break;
                    this.setAction(131072, true);
                    t.phase = 5;
                    return;
                }
                case 64: {
                    if (t.x < this.x ^ this.facingLeft) break;
                    if (t.phase != 0) break;
                    if ((this.modeFlags & 240) != 0) break;
                    this.engage(t, 256);
                    return;
                }
                default: {
                    break;
                }
            }
        }
        if (fallback) {
            this.setIdleAction();
            this.waitTicks = 0;
        }
    }

    /**
     * The game's player state 0 starts action 262144, 1 the special action Integer.MIN_VALUE, and
     * 2 action 0; the last two also freeze other actors. Any held item is dropped first. Returns
     * whether the key was used.
     */
    private boolean handleInputFlag() {
        if (!GameScreen.isPressed(GameScreen.KEY_NUM0)) {
            return false;
        }
        int newState;
        switch (game.getPlayerState()) {
            case 0: {
                newState = 262144;
                break;
            }
            case 1: {
                newState = Integer.MIN_VALUE;
                Actor.frozen = true;
                break;
            }
            case 2: {
                newState = 0;
                Actor.frozen = true;
                break;
            }
            default: {
                return false;
            }
        }
        this.dropItem();
        this.setAction(newState, true);
        return true;
    }

    /**
     * Spawns a type 18 item at the holder's position and grab height, with flag 8 (which clears
     * visible) and the holder's facing. It flies backward with velZ -768 and velZ acceleration
     * 640. A player's drop keeps chargeValue - 2 as the item's hp. The holder's item fields are
     * then cleared.
     */
    private void dropItem() {
        if (this.modeFlags <= 0) {
            return;
        }
        Actor m = new Actor(18, this.x, this.y + 1, this.offsetY, 1 << game.lookupAuxValue(this.modeFlags), 8 + (this.facingLeft ? 1 : 0), 8);
        m.accelY = 640;
        m.velX = this.facingLeft ? 512 : -512;
        m.velY = this.facingLeft ? 512 : -512;
        m.velZ = -768;
        if (this.stateType == STATE_PLAYER) {
            m.hp = this.chargeValue - 2;
        }
        Actor.game.actors[Actor.game.findFreeSlot()] = m;
        this.modeFlags = 0;
        this.chargeValue = 0;
    }

    /**
     * Throws a type 18 item forward, starting 12 or 24 pixels up (-3072 or -6144) depending on
     * whether screenHeight is below 208. If a step of the item's width above the actor's top or
     * below its bottom reaches the walk limits, the item starts at the actor's front edge instead.
     */
    private void spawnItem(int dir) {
        Actor m = new Actor(18, this.x, this.y + 1, GameScreen.screenHeight < 208 ? -3072 : -6144, 1 << dir, 8 + (this.facingLeft ? 1 : 0), 8);
        m.accelY = 640;
        m.velX = this.facingLeft ? -512 : 512;
        int cy = this.y >> 8;
        if (cy + this.hitBox[1] - (m.hitBox[2] - m.hitBox[0]) <= game.stageMap.walkTop || cy + this.hitBox[3] + (m.hitBox[2] - m.hitBox[0]) >= game.stageMap.walkBottom) {
            m.x += this.hitBox[this.facingLeft ? 0 : 2] << 8;
        }
        m.velY = this.facingLeft ? -512 : 512;
        m.velZ = -768;
        Actor.game.actors[Actor.game.findFreeSlot()] = m;
    }

    /**
     * Returns 70 percent (speedPercent) of |speed|, negative when neg is set: 512 with neg gives
     * -358. Zero stays zero.
     */
    private int scaleSpeed(int speed, boolean neg) {
        if (speed == 0) {
            return 0;
        }
        if (speed < 0 ^ neg) {
            speed = -speed;
        }
        return speed * Actor.speedPercent / 100;
    }

    private void allocArrays() {
        this.collisionBox = new int[4];
        this.hitBox = new int[4];
        this.sightBox = new int[4];
    }

    /**
     * Types past the frame table get an empty row, which makes updateFrameData return at once.
     * Players reset the static QTE state, become Actor.player, and restore a saved item by
     * building a throwaway item actor to read its mode and hp. Enemies and bosses load their stats
     * and their chance and trigger tables. hp starts at maxHp, a negative scriptArg registers a
     * redirect, and the final setAction enters the start action with its velocities.
     */
    private void initialize(int flag, int mode) {
        this.sprite = game.sprites[this.typeId];
        if (this.typeId >= game.frameTable.length) {
            this.animTable = new byte[0];
        } else {
            this.animTable = game.frameTable[this.typeId];
        }
        this.applyFlags(flag);
        this.active = true;
        switch (this.stateType) {
            case STATE_PLAYER: {
                recycled.removeAllElements();
                this.frameBase = game.getRowValue(this.typeId);
                this.maxHp = game.getSpecialValue(this.typeId, 1);
                this.frameData = game.getAnimData(this.typeId);
                game.playerIndex = this.uid;
                if (game.saveLevel >= 0) {
                    game.itemFrame = game.saveLevel;
                    Actor m = new Actor(18, 0, 0, 0, 1 << game.saveLevel, 0, 8);
                    this.setMode(m.mode, m.hp);
                    m.resetState();
                    m = null;
                }
                Actor.player = this;
                Actor.frozen = false;
                Actor.inQteA = false;
                Actor.bossMode = false;
                break;
            }
            case STATE_BOSS:
            case STATE_ENEMY: {
                this.strengthPercent -= game.getRowValueB(this.typeId);
                this.frameBase = game.getRowValue(this.typeId);
                this.maxHp = game.getSpecialValue(this.typeId, 1);
                this.frameData = game.getAnimData(this.typeId);
                this.chanceTable = game.getByteRow(this.typeId);
                this.triggerTable = game.getSpriteData(this.typeId);
                // Starting with inRange set makes isOnScreen report the actor as outside until it
                // comes within edgeMargin of the screen.
                this.inRange = true;
                break;
            }
            case STATE_ITEM: {
                // Items enter their action twice: here without velocities before game.applyStats,
                // and again with velocities at the end.
                this.setAction(mode, false);
                game.applyStats(this);
                break;
            }
            case 64:
            case MODE_2048: {
                this.maxHp = game.getSpecialValue(this.typeId, mode);
                break;
            }
            default: {
                this.maxHp = 1;
            }
        }
        this.hp = this.maxHp;
        if (this.stateType == STATE_PLAYER || this.stateType == STATE_BOSS) {
            game.updateHealth(this);
        }
        if (this.scriptArg < 0) {
            game.addRedirect(this.scriptArg, this.uid);
        }
        this.setAction(mode, true);
        this.loadCollisionBounds();
    }

    /**
     * Opcodes that return leave the script waiting for a later tick. 8 suspends, 10 runs a repeat,
     * 24 retries while the game script is ready, 44 rewinds until the named actor plays the given
     * animation, and 46 returns while a move repeats; an unknown opcode also returns. Opcode 6,
     * and 38 once childCount reaches its argument, end the script through endScript.
     */
    private void runScript() {
        while (this.script.state == ByteReader.STATE_READY) {
            byte op = this.script.readByte();
            ++this.script.statementIndex;
            switch (op) {
                case 6: {
                    break;
                }
                case 8: {
                    this.script.suspend();
                    return;
                }
                case 10: {
                    this.runLoopCommand();
                    return;
                }
                case 11: {
                    this.setFacing(this.script.readByte() > 0);
                    continue;
                }
                case 12: {
                    this.pendingEnd = true;
                    continue;
                }
                case 17: {
                    // -101 makes this actor the game's focus actor, and other negative ids are
                    // resolved by the game.
                    switch (game.focusActor = this.script.readByte()) {
                        case -101: {
                            game.focusActor = this.uid;
                            continue;
                        }
                        default: {
                            if (game.focusActor < 0) {
                                game.focusActor = game.resolveActorId(game.focusActor);
                            }
                            continue;
                        }
                    }
                }
                case 24: {
                    // While the game script is ready, the opcode byte is pushed back so the next
                    // tick retries. Otherwise the game script is resumed with a text carrying uid,
                    // typeId and the statement index, and the argument byte is skipped.
                    if (Actor.game.script.state == ByteReader.STATE_READY) {
                        this.script.rewind(1);
                        return;
                    }
                    Actor.game.script.resume(String.valueOf(this.uid) + "; xmlIdx=" + this.typeId + String.valueOf(this.script.statementIndex));
                    this.script.readByte();
                    continue;
                }
                case 26: {
                    this.applyCommandState();
                    continue;
                }
                case 29: {
                    this.readVelocityScript(1);
                    continue;
                }
                case 30: {
                    this.readVelocityScript(10);
                    continue;
                }
                case 31: {
                    this.readSpeedScript();
                    continue;
                }
                case 32: {
                    this.readPositionScript();
                    continue;
                }
                case 33: {
                    game.runSpawnCommand(this.script, this);
                    continue;
                }
                case 35: {
                    game.addRedirect(this.script.readByte(), this.uid);
                    continue;
                }
                case 36: {
                    this.stateType = 1 << this.script.readByte();
                    continue;
                }
                case 37: {
                    this.applyFlags(this.script.readByte());
                    continue;
                }
                case 38: {
                    // Continues while childCount is below the argument; otherwise the script ends.
                    if (this.childCount < this.script.readByte()) {
                        continue;
                    }
                    break;
                }
                case 43: {
                    // Both argument bytes are consumed even when the actor is not found, keeping
                    // the reader aligned.
                    Actor a = this.findActor(this.script.readByte());
                    if (a == null) {
                        this.script.readByte();
                        continue;
                    }
                    a.runScriptCommand(this.script.readByte());
                    continue;
                }
                case 44: {
                    byte actorId = this.script.readByte();
                    byte target = this.script.readByte();
                    Actor a = this.findActor(actorId);
                    // Rewinding 3 bytes (the opcode and both arguments) makes the same wait run
                    // again next tick; the opcode returns either way.
                    if (a != null && a.animIndex != target) {
                        this.script.rewind(3);
                    }
                    return;
                }
                case 45: {
                    byte actorId = this.script.readByte();
                    byte dir = this.script.readByte();
                    Actor a = this.findActor(actorId);
                    if (a != null) {
                        a.spawnItem(dir);
                    }
                    continue;
                }
                case 46: {
                    if (this.runMoveScript()) {
                        return;
                    }
                    continue;
                }
                default: {
                    return;
                }
            }
            // Reached only through break: opcode 6, or opcode 38 when childCount is not below its
            // argument.
            this.endScript();
            return;
        }
        // Reached when the state is not READY at the loop test, including on entry; the script is
        // reset.
        this.runScriptCommand(0);
    }

    /**
     * Phases for stateType 2048, whose hits move phase 0 to 2 and phase 1 to 3. After the phase 2
     * animation the object goes to 5 if below half health, else back to 0. At 0 hp from phase 2 or
     * 3 it plays phase 4, runs death handling and retires as type 128. Phase 3 with health left,
     * and phase 5, go to phase 1 when their animation ends.
     */
    private void handleCharge() {
        switch (this.phase) {
            case 2: {
                if (this.atEnd) {
                    this.setPhase(this.hp < this.maxHp >> 1 ? 5 : 0);
                }
                if (this.hp > 0) break;
            }
            case 3: {
                if (this.hp <= 0) {
                    this.setPhase(4);
                    this.handleDeath();
                    this.active = true;
                    this.pendingEnd = true;
                    this.stateType = 128;
                    break;
                }
            }
            case 5: {
                if (this.atEnd) {
                    this.setPhase(1);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Phases for stateType 64. Phase 0 waits and becomes 3 when grabbed. Phase 1, set by a hit,
     * moves; once landed at its end it returns to 0, or goes to 5 facing the player when out of
     * hp. Phase 3 (held) waits for release, then falls 5 pixels a tick and goes to 2. Phase 4
     * moves, counts touches on the 2118 types, and goes to 2 at its end. Phase 5 moves and goes to
     * 2 once landed. Phase 2 runs death handling and is marked dead more than 8 ticks after going
     * inactive.
     */
    private void handleBreakable() {
        switch (this.phase) {
            case 0: {
                if (Actor.targetIndex == this.uid) {
                    this.setPhase(3);
                }
                break;
            }
            case 1: {
                this.move();
                if (this.atEnd && this.z >= 0) {
                    this.setPhase(this.hp > 0 ? 0 : 5);
                }
                if (this.phase == 5) {
                    this.setFacing(Actor.player.x < this.x);
                }
                break;
            }
            case PHASE_TWO: {
                this.pendingEnd = true;
                if (this.atEnd) {
                    this.handleDeath();
                    if (!this.active && ++this.idleCounter > 8) {
                        this.dead = true;
                    }
                }
                break;
            }
            case PHASE_THREE: {
                if (Actor.targetIndex != this.uid) {
                    if (this.z < 0) {
                        this.z += 1280;
                        if (this.z > 0) {
                            this.z = 0;
                        }
                        break;
                    }
                    this.setPhase(2);
                }
                break;
            }
            case PHASE_FOUR: {
                if (Actor.targetIndex != this.uid) {
                    this.move();
                    if (this.atEnd) {
                        this.setPhase(2);
                    }
                    this.updateCooldown(this.actionState, HITTABLE_TYPES, 0, 0);
                }
                break;
            }
            case 5: {
                this.move();
                if (this.atEnd && this.z >= 0) {
                    this.setPhase(2);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Airborne items fall under move. A grounded item with no hp blinks by toggling onScreen each
     * tick and is removed after 8 ticks.
     */
    private void handleItem() {
        if (this.z < 0) {
            this.move();
        } else if (this.hp <= 0) {
            this.onScreen = (++this.idleCounter & 1) == 0;
            if (this.idleCounter >= 8) {
                this.active = false;
                this.dead = true;
            }
            this.handleDeath();
            return;
        }
        // tryGrab sets phase 5; the effect applies on the fourth decrement, when the phase reaches
        // 1. Mode 2 heals the player by hp and mode 8 adds hp to the meter; when the player is
        // already full, either becomes score of hp times the factor. Mode 4 is plain score, and 16
        // to 128 become the player's item with hp as charges.
        if (this.phase != 0 && --this.phase == 1) {
            this.active = false;
            this.dead = true;
            switch (this.mode) {
                case 2: {
                    if (Actor.player.hp != Actor.player.maxHp) {
                        Actor.player.takeDamage(-this.hp);
                        return;
                    }
                    this.hp *= Actor.healScoreFactor;
                }
                // Mode 2 falls through to here, fails the mode 8 check, and reaches addScoreEntry
                // with its already multiplied hp.
                case 8: {
                    if (this.mode == 8) {
                        if (game.meterValue < game.maxMeter) {
                            game.addMeter(this.hp, 3);
                            return;
                        }
                        this.hp *= Actor.powerScoreFactor;
                    }
                    break;
                }
                case 4: {
                    break;
                }
                case 16:
                case 32:
                case 64:
                case 128: {
                    game.itemFrame = this.animIndex;
                    Actor.player.setMode(this.mode, this.hp);
                    return;
                }
                default: {
                    return;
                }
            }
            game.addScoreEntry(this.animIndex, this.hp);
        }
    }

    /**
     * Enemy and boss AI, one branch per action.
     */
    private void handleIdle() {
        switch (this.actionState) {
            case 1: {
                if (this.hp <= 0) {
                    this.setAction(16, true);
                    return;
                }
                // Idle decisions only run outside QTEs, dialogs and boss mode. A type 12 boss with
                // no strength and childCount -1 starts its summon first.
                if (!Actor.inQteA && !game.dialogActive && !Actor.bossMode) {
                    if (this.typeId == 12 && this.strengthPercent == 0 && this.childCount == -1) {
                        this.setAction(MODE_33554432, true);
                        break;
                    }
                    if (Actor.targetIndex != this.uid) {
                        // When findCollision reports a crowding push, the actor steps aside for 4
                        // ticks. When the 55 roll passes it moves vertically by that value;
                        // otherwise it moves horizontally at twice that speed, facing opposite to
                        // the player's facing.
                        int velY = game.findCollision(this, HITTABLE_TYPES);
                        if (velY != 0) {
                            this.setAction(4, false);
                            if (this.rollChance(55)) {
                                this.velY = velY;
                            } else {
                                this.setFacing(!Actor.player.facingLeft);
                                this.velX = (this.facingLeft ^ velY < 0 ? velY : -velY) << 1;
                            }
                            this.move();
                            this.moveTicks = 4;
                            break;
                        }
                    }
                    if (Actor.targetIndex == this.uid) {
                        this.dropItem();
                        this.setAction(this.typeId < 9 ? 1024 : 256, true);
                        break;
                    }
                    // Checks run in this order: cooldown, a chance attack on a player on the
                    // facing side, and joining while off screen under enemyLimit. Next comes
                    // retreating when crowded: bosses when visibleEnemies exceeds twice
                    // savedEnemyCounter, enemies when savedEnemyCounter exceeds enemyLimit. Then a
                    // pause, then a table-driven action while on screen.
                    if (this.waitTicks > 0) {
                        --this.waitTicks;
                    } else if (this.rollChance(this.chanceTable[this.idleIndexC]) && this.seekTarget(STATE_PLAYER, false)) {
                        break;
                    }
                    if (!this.onScreen && game.savedEnemyCounter < game.stageMap.enemyLimit) {
                        this.performAction(4);
                        break;
                    }
                    if (this.onScreen) {
                        if (this.stateType == STATE_BOSS ? game.savedEnemyCounter * 2 < game.visibleEnemies : game.savedEnemyCounter > game.stageMap.enemyLimit) {
                            this.performAction(12);
                            break;
                        }
                    } else if (game.savedEnemyCounter < game.stageMap.enemyLimit) {
                        this.performAction(4);
                        break;
                    }
                    if (this.pauseTicks > 0) {
                        --this.pauseTicks;
                        break;
                    }
                    if (this.onScreen) {
                        this.chooseAiAction();
                    }
                    break;
                }
                return;
            }
            case 2: {
                if (Actor.targetIndex == this.uid) {
                    this.setAction(this.typeId < 9 ? 1024 : 256, true);
                    break;
                }
                // While a time limit runs, a stance held edgeMargin pixels or more from the player
                // lasts indefinitely; otherwise the actor returns to idle after 20 ticks.
                if (game.timeLimit != 0 && Math.abs(this.x - Actor.player.x >> 8) >= game.stageMap.edgeMargin) {
                    if (this.pauseTicks > 0) {
                        this.pauseTicks = 0;
                    }
                    break;
                }
                if (++this.pauseTicks > 20) {
                    this.setAction(1, false);
                }
                break;
            }
            case 4: {
                // An off-screen walker heading away from the player stops unless it is retreating.
                if (!this.onScreen && !Actor.game.altUpdate && this.velX != 0 && !this.retreating && ((this.velX > 0 ? 1 : 0) ^ (this.x < Actor.player.x ? 1 : 0)) != 0) {
                    this.setAction(1, true);
                    this.moveTicks = 0;
                    break;
                }
                if (Actor.targetIndex == this.uid) {
                    this.setAction(this.typeId < 9 ? 1024 : 256, true);
                    break;
                }
                this.move();
                // moveTicks can go negative while the actor waits for the animation to end before
                // idling.
                if (this.moveTicks-- <= 0) {
                    if (this.atEnd) {
                        this.setAction(1, true);
                    }
                    break;
                }
                // An approach walk is cut short when its projected end (velX × remaining ticks)
                // lies off screen and the actor is within 10 pixels of the edge it is heading for.
                if (this.wasHit && this.velX != 0) {
                    int cx = (this.x >> 8) + game.stageMap.offsetX;
                    int endX = cx + (this.velX * this.moveTicks >> 8);
                    if (endX >= 0 && endX <= GameScreen.screenWidth || (this.velX >= 0 || cx >= 10) && (this.velX <= 0 || cx <= GameScreen.screenWidth - 10)) {
                        break;
                    }
                    this.moveTicks = 0;
                }
                break;
            }
            case 16: {
                this.move();
                if (this.atEnd) {
                    this.tryWalk(this.chanceTable[this.idleIndexA]);
                }
                // Stays hurt unless out of hp or, while the player holds an item, recent damage
                // exceeds 30 percent of maxHp (more than 30 for maxHp 100); either case knocks the
                // actor down.
                if (this.hp > 0 && (Actor.player.modeFlags <= 0 || this.hitTotals[0] >= -(this.maxHp * 30 / 100))) break;
                this.setAction(32, true);
                break;
            }
            case 32: {
                // Knocked down: holds the last frame, stops sliding once landed, and drops any
                // item. While the player is in a super action, pauseTicks is set to 5 plus half
                // the player's remaining frames (12 frames at step 4 gives 9). The actor stays
                // down while the player is in a super action or pauseTicks runs, then goes to 64
                // (dying) or 128 (getting up).
                this.pendingEnd = true;
                if (this.z >= 0 && this.atEnd) {
                    this.velX = 0;
                } else {
                    this.move();
                }
                this.dropItem();
                if (this.atEnd) {
                    if (Actor.bossMode || (Actor.player.actionState & SUPER_DASH_ACTIONS) != 0 || this.pauseTicks-- > 0) break;
                    this.setAction(this.hp <= 0 ? 64 : 128, true);
                    this.z = 0;
                    break;
                }
                if (this.pauseTicks <= 0 && (Actor.player.actionState & SUPER_DASH_ACTIONS) != 0) {
                    this.pauseTicks = 5 + (Actor.player.frameCount - Actor.player.frameStep >> 1);
                }
                break;
            }
            case 64: {
                this.pendingEnd = true;
                // A dying boss retires at once to type 128 while staying active. Others run death
                // handling after the animation and are marked dead more than 8 ticks after going
                // inactive.
                if (this.stateType == STATE_BOSS) {
                    this.handleDeath();
                    this.active = true;
                    this.stateType = 128;
                    break;
                }
                if (this.atEnd) {
                    this.handleDeath();
                    if (!this.active && ++this.idleCounter > 8) {
                        this.dead = true;
                    }
                }
                break;
            }
            case 128: {
                // After getting up, a boss with no strength left starts its QTE. Type 9 does so
                // through launch. Type 12, when not in boss mode and childCount is 0, faces off
                // with the player in stance 2 and takes targetIndex.
                if (this.atEnd) {
                    if (this.stateType == STATE_BOSS && this.onScreen && this.strengthPercent == 0) {
                        if (this.typeId == 9) {
                            this.launch();
                            break;
                        }
                        if (this.typeId == 12 && !Actor.bossMode && this.childCount == 0) {
                            game.setupQteB();
                            this.setAction(1, true);
                            this.setFacing(Actor.player.x < this.x);
                            Actor.player.setAction(2, true);
                            Actor.player.setFacing(!this.facingLeft);
                            Actor.targetIndex = this.uid;
                            break;
                        }
                    }
                    this.tryWalk(this.chanceTable[this.idleIndexB]);
                }
                break;
            }
            case 256: {
                if (this.atEnd) {
                    this.setAction(512, true);
                }
                break;
            }
            case 512:
            case MODE_1024:
            case 2048:
            case 4096: {
                // Held states end when the grab is released, putting the actor back on the ground.
                if (Actor.targetIndex != this.uid) {
                    this.setAction(1, true);
                    this.z = 0;
                }
                break;
            }
            case 8192:
            case MODE_16384: {
                if (Actor.targetIndex != this.uid) {
                    this.z = 0;
                    if (!this.atEnd) {
                        this.move();
                    }
                }
                // Thrown: while released it moves until its animation ends, holding the last
                // frame. It then waits until the sixth tick at the end before turning and going to
                // 64 or 128.
                if (this.atEnd) {
                    if (this.pauseTicks-- <= 0) {
                        this.facingLeft = !this.facingLeft;
                        this.setAction(this.hp <= 0 ? 64 : 128, true);
                    }
                    break;
                }
                this.pauseTicks = 5;
                this.pendingEnd = true;
                break;
            }
            case MODE_32768:
            case MODE_65536:
            case 2097152:
            case 4194304:
            case 8388608:
            case 16777216: {
                // Attacks lunge only on damaging frames. With a non-negative frameBase,
                // damageFrame exceeds it only when updateFrameData added a positive box value.
                if (this.damageFrame > this.frameBase) {
                    this.move();
                }
                if (this.atEnd) {
                    this.setAction(1, true);
                }
                break;
            }
            case MODE_524288:
            case MODE_1048576: {
                if (Actor.targetIndex != this.uid) {
                    this.move();
                }
                if (this.atEnd) {
                    this.setAction(this.hp > 0 ? 128 : 64, true);
                }
                break;
            }
            case MODE_33554432: {
                if (this.atEnd) {
                    this.setAction(1, true);
                    Actor.targetIndex = -1;
                    this.childCount = 0;
                    // Spawns helpers of types 9 and 11 with x at screen positions 0 and
                    // screenWidth. Their y is mid-walk: (walkBottom + walkTop) << 7 is the average
                    // in fixed point, so 100 and 200 give 38400, which is 150 pixels.
                    game.addActor(9, -game.stageMap.offsetX << 8, game.stageMap.walkBottom + game.stageMap.walkTop << 7, 0, 16777216, 0, 4, this.uid);
                    game.addActor(11, GameScreen.screenWidth - game.stageMap.offsetX << 8, game.stageMap.walkBottom + game.stageMap.walkTop << 7, 0, 8388608, 1, 4, this.uid);
                }
                break;
            }
            case MODE_268435456: {
                if (this.atEnd) {
                    this.setAction(1, true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Player control, one branch per action. Actions 0 and Integer.MIN_VALUE (when alive) break
     * out to the code at the end. Once their animation ends, that code turns them into 1048576 or
     * 524288, drains the meter and unfreezes other actors.
     */
    private void handleInputState() {
        switch (this.actionState) {
            case MODE_MIN: {
                if (this.hp <= 0) {
                    // A dead player revived here has -10000 × stageNumber added to the score, and
                    // hp refilled through takeDamage so the health display updates.
                    if (this.atEnd) {
                        game.addScoreEntry(-1, -MainCanvas.stageNumber * 10000);
                        this.hp = 0;
                        this.takeDamage(-this.maxHp);
                        this.setAction(1, true);
                        Actor.frozen = false;
                    }
                    return;
                }
                break;
            }
            case 0: {
                break;
            }
            case 2: {
                // Stance: in boss mode the boss is launched once the game's press count reaches
                // sequenceLength, and a full slider releases it. At the animation's end the player
                // returns to idle and falls through to the idle input.
                if (Actor.inQteA) {
                    return;
                }
                if (Actor.bossMode && Actor.targetIndex >= 0) {
                    if (game.sliderPos < game.sliderLength) {
                        if (game.pressIndex == game.sequenceLength) {
                            game.actors[Actor.targetIndex].launch();
                        }
                        return;
                    }
                    this.releaseTarget();
                }
                if (this.atEnd) {
                    this.setAction(1, false);
                }
            }
            case 1: {
                if (game.dialogActive) {
                    return;
                }
                // An item with no charges left is dropped.
                if ((this.modeFlags & 240) != 0 && this.chargeValue <= 0) {
                    this.dropItem();
                }
                // Each press of the direction already faced, or of up or down, adds 3, and each
                // idle tick removes 1. A second press soon after the first keeps spinCount above
                // 2, so a held direction starts running (8) rather than walking (4); running needs
                // empty hands. Turning resets the count.
                if (GameScreen.isPressed(GameScreen.KEYS_LEFT_RIGHT)) {
                    if (this.setFacing(GameScreen.isPressed(GameScreen.KEYS_LEFT))) {
                        this.spinCount = 0;
                    } else {
                        this.spinCount += 3;
                    }
                } else if (GameScreen.isPressed(GameScreen.KEYS_UP_DOWN)) {
                    this.spinCount += 3;
                } else if (GameScreen.isHeld(GameScreen.KEYS_DIRECTION)) {
                    int newState = this.spinCount > 2 && (this.modeFlags & 240) == 0 ? 8 : 4;
                    if (GameScreen.isHeld(GameScreen.KEYS_LEFT_RIGHT)) {
                        this.setFacing(GameScreen.isHeld(GameScreen.KEYS_LEFT));
                        this.setAction(newState, true);
                    } else {
                        this.setAction(newState, true);
                        this.adjustSpeed();
                    }
                    this.spinCount = 0;
                } else if (GameScreen.isPressed(GameScreen.KEYS_FIRE)) {
                    this.tryGrab(FIRE_TARGET_TYPES, true, fireGrabReach);
                } else if (this.handleInputFlag()) {
                    return;
                }
                if (this.spinCount > 0) {
                    --this.spinCount;
                }
                return;
            }
            case 4: {
                // Walking: fire attacks, and a released direction counts toward returning to idle.
                // An enemy or boss may be grabbed through tryGrab within walkGrabReach. A fresh
                // press of the direction already faced starts a run, and a turn restarts the walk.
                // Pressing the current vertical direction again also runs.
                this.move();
                if (GameScreen.isPressed(GameScreen.KEYS_FIRE)) {
                    this.setIdleAction();
                    return;
                }
                if (this.handleInputFlag()) {
                    return;
                }
                if (!GameScreen.isHeld(GameScreen.KEYS_DIRECTION)) {
                    // spinCount serves here as a release grace: three ticks without a direction
                    // end the walk.
                    if (++this.spinCount > 2) {
                        this.setAction(1, true);
                        this.spinCount = 0;
                    }
                    return;
                }
                this.tryGrab(STATE_BOSS | STATE_ENEMY, false, walkGrabReach);
                if (this.actionState != 4) {
                    return;
                }
                if (GameScreen.isHeld(GameScreen.KEYS_LEFT_RIGHT)) {
                    if (GameScreen.isPressed(GameScreen.KEYS_LEFT_RIGHT)) {
                        this.setAction(this.setFacing(GameScreen.isPressed(GameScreen.KEYS_LEFT)) ? 4 : 8, true);
                        this.spinCount = 0;
                    } else if (this.setFacing(GameScreen.isHeld(GameScreen.KEYS_LEFT)) || this.velY != 0) {
                        this.setAction(4, true);
                    }
                    return;
                }
                if (this.velY != 0 && GameScreen.isPressed(GameScreen.KEYS_UP_DOWN) && !(this.velY < 0 ^ GameScreen.isPressed(GameScreen.KEYS_UP))) {
                    this.setAction(8, true);
                    this.spinCount = 0;
                }
                this.adjustSpeed();
                return;
            }
            case 8: {
                // Running. In boss mode or a QTE with a target, spinCount counts down the approach
                // planned by launch. Then the dash 33554432 starts, or action 67108864 with the
                // player snapped qteDistance beside the target. Fire dashes with empty hands or
                // uses the item attack, and releasing the direction walks.
                this.move();
                if (Actor.bossMode && Actor.targetIndex >= 0) {
                    if (this.spinCount-- <= 0) {
                        this.setAction(MODE_33554432, true);
                    }
                    return;
                }
                if (Actor.inQteA && Actor.targetIndex >= 0) {
                    if (--this.spinCount <= 0) {
                        this.setAction(MODE_67108864, true);
                        this.y = game.actors[Actor.targetIndex].y + 1;
                        this.x = game.actors[Actor.targetIndex].x + (this.facingLeft ? Actor.game.qteDistance : -Actor.game.qteDistance);
                    }
                    return;
                }
                if (GameScreen.isPressed(GameScreen.KEYS_FIRE)) {
                    if ((this.modeFlags & 240) == 0) {
                        this.setAction(MODE_33554432, true);
                    } else {
                        this.setIdleAction();
                    }
                    return;
                }
                if (this.handleInputFlag()) {
                    return;
                }
                if (GameScreen.isHeld(GameScreen.KEYS_DIRECTION)) {
                    if (GameScreen.isHeld(GameScreen.KEYS_LEFT_RIGHT)) {
                        if (this.setFacing(GameScreen.isHeld(GameScreen.KEYS_LEFT)) || this.velX == 0) {
                            this.setAction(this.actionState, true);
                        }
                    } else {
                        this.adjustSpeed();
                    }
                    return;
                }
                this.setAction(4, true);
                return;
            }
            case 16: {
                // Hurt: lets go of any target. When landed at the animation's end it returns to
                // idle, or dies when out of hp. Recent damage above 20 knocks it down.
                this.move();
                if (Actor.targetIndex >= 0) {
                    Actor.targetIndex = -1;
                }
                if (this.atEnd && this.z >= 0) {
                    this.setAction(this.hp <= 0 ? 64 : 1, true);
                }
                if (this.hitTotals[0] < -20) {
                    this.setAction(32, true);
                }
                return;
            }
            case 32: {
                this.pendingEnd = true;
                if (!this.atEnd) {
                    this.move();
                }
                this.dropItem();
                if (Actor.targetIndex >= 0) {
                    Actor.targetIndex = -1;
                }
                if (this.atEnd && this.pauseTicks-- <= 0) {
                    this.setAction(this.hp <= 0 ? 64 : 128, true);
                }
                return;
            }
            case 64: {
                // Dead: when the score exceeds 10000 × stageNumber, the cost taken on reviving,
                // the last frame holds. The score screen shows on the 10th tick after the end.
                // Once its dialog closes, the player enters Integer.MIN_VALUE with the meter reset
                // and others frozen. Otherwise GameScreen.currentScreen becomes 4096.
                if (Integer.parseInt(String.valueOf(MainCanvas.scoreDigits)) > 10000 * MainCanvas.stageNumber) {
                    this.pendingEnd = true;
                    if (this.atEnd) {
                        if (++this.idleCounter == 10) {
                            game.showScore();
                        } else if (this.idleCounter > 10 && !game.dialogActive) {
                            this.setAction(Integer.MIN_VALUE, true);
                            Actor.game.resetMeter(true);
                            game.addMeter(-game.maxMeter, this.frameCount);
                            Actor.frozen = true;
                            this.idleCounter = 0;
                        }
                    }
                } else {
                    GameScreen.currentScreen = 4096;
                }
                return;
            }
            case 128: {
                if (this.atEnd) {
                    this.setAction(1, true);
                }
                return;
            }
            case 256: {
                if (this.atEnd) {
                    this.setAction(512, true);
                }
                return;
            }
            case 512:
            case MODE_1024: {
                // Holding a target. Fire strikes (1024 gives 16384 and 512 gives 8192), and a type
                // 64 target goes to phase 4. A held direction walks with the target (2048 or
                // 4096); turning to the target's facing first refreshes and repositions the
                // offset. The special key lets go, returning a non-object target to idle on the
                // ground.
                if (Actor.targetIndex < 0) {
                    this.setAction(1, true);
                    return;
                }
                Actor t = game.actors[Actor.targetIndex];
                if (GameScreen.isHeld(GameScreen.KEYS_FIRE)) {
                    this.setAction(this.actionState == 1024 ? 16384 : 8192, true);
                    if (t.stateType == 64) {
                        t.setPhase(4);
                    } else {
                        t.setAction(this.actionState, true);
                    }
                    this.followTarget(t);
                    return;
                }
                if (!this.handleInputFlag()) {
                    this.followTarget(t);
                    if (GameScreen.isHeld(GameScreen.KEYS_DIRECTION)) {
                        int newState = this.actionState == 1024 ? 4096 : 2048;
                        if (GameScreen.isHeld(GameScreen.KEYS_LEFT_RIGHT)) {
                            this.setFacing(GameScreen.isHeld(GameScreen.KEYS_LEFT));
                            if (this.facingLeft == t.facingLeft) {
                                this.updateFrameData();
                                this.followTarget(t);
                            }
                            this.setAction(newState, true);
                        } else {
                            this.setAction(newState, true);
                            this.adjustSpeed();
                        }
                    }
                    return;
                }
                if (t.stateType != 64) {
                    t.setAction(1, true);
                    t.z = 0;
                }
                Actor.targetIndex = -1;
                return;
            }
            case 2048:
            case 4096: {
                if (Actor.targetIndex < 0) {
                    this.setAction(1, true);
                    return;
                }
                this.move();
                this.followTarget(game.actors[Actor.targetIndex]);
                if (GameScreen.isHeld(GameScreen.KEYS_DIRECTION)) {
                    if (GameScreen.isHeld(GameScreen.KEYS_LEFT_RIGHT)) {
                        if (this.setFacing(GameScreen.isHeld(GameScreen.KEYS_LEFT)) || this.velX == 0) {
                            this.setAction(this.actionState, true);
                        }
                    } else {
                        this.adjustSpeed();
                    }
                    return;
                }
                this.setAction(this.actionState == 2048 ? 512 : 1024, true);
                return;
            }
            case 8192:
            case MODE_16384: {
                if (Actor.targetIndex >= 0) {
                    Actor t = game.actors[Actor.targetIndex];
                    // The strike deals its frame damage once, on frame step 1, to targets other
                    // than type 64, then falls through to end the action when the animation ends.
                    if (this.frameStep == 1 && t.stateType != 64) {
                        t.takeDamage(this.damageFrame);
                        game.addMeter(this.damageFrame, 1);
                        game.tickCombo();
                    }
                    this.followTarget(t);
                }
            }
            case 131072: {
                if (this.atEnd) {
                    this.setAction(1, true);
                }
                return;
            }
            case 32768: {
                if (this.damageFrame > this.frameBase) {
                    this.move();
                }
                if (GameScreen.isPressed(GameScreen.KEYS_LEFT_RIGHT)) {
                    this.setFacing(GameScreen.isPressed(GameScreen.KEYS_LEFT));
                } else if (this.handleInputFlag()) {
                    return;
                }
                // An item swing that touched something uses one charge when it ends.
                if (this.attackFrame > 0) {
                    ++this.waitTicks;
                }
                if (this.atEnd && this.waitTicks > 0) {
                    --this.chargeValue;
                }
                if (this.atEnd) {
                    this.setAction(2, true);
                }
                return;
            }
            case 65536: {
                // The held item attack drains a charge every tick, and ends at an animation end
                // when charges run out or fire is released.
                --this.chargeValue;
                if (this.atEnd && (this.chargeValue <= 0 || !GameScreen.isHeld(GameScreen.KEYS_FIRE))) {
                    this.setAction(2, true);
                }
                return;
            }
            case 262144: {
                // Special 262144 drains lowThreshold from the meter while touching something with
                // no meter change pending, then acts like the dashes. They move, turn back within
                // 8 pixels of a screen edge, drag and damage a held target each tick, and release
                // it at the animation's end.
                if (game.pendingMeter == 0 && this.attackFrame > 0) {
                    game.addMeter(-game.lowThreshold, this.frameCount - this.frameStep);
                }
            }
            case MODE_524288:
            case MODE_1048576: {
                this.move();
                int px = (this.x >> 8) + game.stageMap.offsetX;
                if (px + this.hitBox[0] < 8 || px + this.hitBox[2] > GameScreen.screenWidth - 8) {
                    this.setFacing(!this.facingLeft);
                }
                if (this.atEnd) {
                    this.setAction(1, true);
                    Actor.targetIndex = -1;
                } else if (Actor.targetIndex >= 0) {
                    Actor t = game.actors[Actor.targetIndex];
                    this.followTarget(t);
                    t.takeDamage(this.damageFrame);
                }
                return;
            }
            case 2097152:
            case 4194304:
            case 8388608:
            case 16777216: {
                if (this.damageFrame > this.frameBase) {
                    this.move();
                }
                // waitTicks bit 1 records a fire press and bit 2 a touch. Only with both (value 3)
                // does the next combo action, one bit up, follow; otherwise the player goes to
                // stance 2. The bits are cleared at each step.
                if (GameScreen.isPressed(GameScreen.KEYS_FIRE)) {
                    this.waitTicks |= 1;
                } else if (GameScreen.isPressed(GameScreen.KEYS_LEFT_RIGHT)) {
                    this.setFacing(GameScreen.isPressed(GameScreen.KEYS_LEFT));
                } else if (this.handleInputFlag()) {
                    return;
                }
                if (this.attackFrame > 0) {
                    this.waitTicks |= 2;
                }
                if (this.atEnd) {
                    this.setAction(this.waitTicks < 3 ? 2 : this.actionState << 1, true);
                    this.waitTicks &= 0;
                }
                return;
            }
            case MODE_33554432: {
                this.move();
                // In boss mode the dash hits the held boss on frame step 3 with a knockdown, a
                // fifth of maxHp as damage, childCount -1 and a health refresh. A surviving boss
                // is released, and a beaten one advances the press count.
                if (Actor.bossMode && Actor.targetIndex >= 0 && this.frameStep == 3) {
                    Actor t = game.actors[Actor.targetIndex];
                    t.setAction(32, true);
                    t.onCollide(this, false);
                    t.hp -= t.maxHp / 5;
                    t.addDamage(-t.maxHp / 5, 0);
                    t.childCount = -1;
                    game.stageMap.setDecay(0);
                    game.updateHealth(t);
                    if (t.hp > 0) {
                        this.releaseTarget();
                    } else {
                        game.pressIndex++;
                    }
                }
                if (this.atEnd) {
                    this.setAction(2, true);
                }
                return;
            }
            default: {
                this.handleSpecial();
                return;
            }
        }
        if (this.atEnd) {
            this.setAction(this.actionState == Integer.MIN_VALUE ? 524288 : 1048576, true);
            game.addMeter(-game.maxMeter, this.frameCount);
            Actor.frozen = false;
        }
    }

    /**
     * Script opcode 26 reads an action exponent (32 means action 0), a velocity-load flag and a
     * facing sign; exponent 3 gives action 8. For a player holding a target, idle or stance
     * commands become the matching hold action (512 or 1024) so the grab continues. During a
     * strike (8192 or 16384) the grab is dropped, and any other command also drops it. Facing 0
     * leaves facing alone.
     */
    private void applyCommandState() {
        int mode;
        byte m = this.script.readByte();
        boolean reset = this.script.readByte() > 0;
        byte facing = this.script.readByte();
        if (m >= 0 && m <= 32) {
            mode = m == 32 ? 0 : 1 << m;
            if (this.stateType == STATE_PLAYER) {
                if (Actor.targetIndex >= 0 && (mode == 1 || mode == 2)) {
                    switch (this.actionState) {
                        case 512:
                        case 2048:
                        case 256: {
                            mode = 512;
                            break;
                        }
                        case 1024:
                        case 4096: {
                            mode = 1024;
                            break;
                        }
                        case 8192:
                        case MODE_16384: {
                            Actor.targetIndex = -1;
                        }
                    }
                } else if (Actor.targetIndex >= 0) {
                    Actor.targetIndex = -1;
                }
            }
            this.setAction(mode, reset);
        }
        if (facing != 0) {
            this.setFacing(facing > 0);
        }
    }

    /**
     * Script opcode 10. On first entry, while the repeat count is unset, it reads a count and
     * stores count - 1; a negative count uses the current animation's frame count. It then steps
     * back over the byte and readies the reader; every call defers to tryConsume. Count 5 stores
     * 4, and -1 with 6 frames stores 5.
     */
    private void runLoopCommand() {
        if (this.script.repeatCount == ByteReader.UNSET) {
            byte count = this.script.readByte();
            this.script.repeatCount = (count < 0 ? this.frameCount : count) - 1;
            --this.script.pos;
            this.script.state = ByteReader.STATE_READY;
        }
        this.script.tryConsume(1);
    }

    /**
     * Reads the end code after the ending opcode: -2 deactivates the player, -1 this actor, 1
     * clears game.altUpdate, and 2 calls game.findRedirect(uid, 1). The script is then reset.
     */
    private void endScript() {
        switch (this.script.readByte()) {
            case -2: {
                Actor.player.active = false;
                break;
            }
            case -1: {
                this.active = false;
                break;
            }
            case 1: {
                Actor.game.altUpdate = false;
                break;
            }
            case 2: {
                game.findRedirect(this.uid, 1);
            }
        }
        this.runScriptCommand(0);
    }

    /**
     * PLAYER_REF is the player and -101 is this actor. Other negative ids go through
     * game.getActor, and the rest index game.actors directly.
     */
    private Actor findActor(short id) {
        if (id == MainCanvas.PLAYER_REF) {
            return Actor.player;
        }
        if (id == -101) {
            return this;
        }
        if (id < 0) {
            return game.getActor(id);
        }
        return game.actors[id];
    }

    /**
     * Script opcode 46 moves along one axis to a pixel target (mode 1 x, mode 2 y relative to
     * originY) at a whole-pixel speed, returning true while the move continues. The first call
     * applies the remainder at once so the rest is whole steps, and stores their count as the
     * repeat count. Later calls add the velocity each tick unless altUpdate is set. From x 40 to
     * 62 pixels at speed 3, 1 pixel applies at once and the repeat count is 7.
     */
    private boolean runMoveScript() {
        if (this.script.repeatCount == ByteReader.UNSET) {
            byte mode = this.script.readByte();
            int speed = Math.abs(this.script.readByte()) << 8;
            int target = this.script.readPair() << 8;
            int delta = 1;
            if (mode == 1) {
                int steps = target - this.x;
                if (steps < 0) {
                    speed = -speed;
                }
                this.setFacing(speed < 0);
                this.velX = speed;
                this.velY = 0;
                if (Math.abs(steps) < Math.abs(speed)) {
                    this.x += steps;
                } else {
                    this.x += steps % speed;
                    delta += steps / speed;
                }
            } else if (mode == 2) {
                int steps = target + (game.stageMap.originY << 8) - this.y;
                if (steps < 0) {
                    speed = -speed;
                }
                this.velY = speed;
                this.velX = 0;
                if (Math.abs(steps) < Math.abs(speed)) {
                    this.y += steps;
                } else {
                    this.y += steps % speed;
                    delta += steps / speed;
                }
            }
            // The reader is rewound over the arguments, and the branch below reads past them once
            // tryConsume reports the repetition finished.
            this.script.repeatCount = delta - 1;
            this.script.state = ByteReader.STATE_READY;
            this.script.rewind(4);
            ++this.script.statementIndex;
        } else if (!Actor.game.altUpdate) {
            this.x += this.velX;
            this.y += this.velY;
        }
        if (!this.script.tryConsume(1)) {
            this.script.readByte();
            this.script.readPair();
            return false;
        }
        return true;
    }

    /**
     * Script opcode 31: flag bit 1 loads accelX and bit 4 loads accelY, which drives velZ; each
     * goes through readScaled(8, 10).
     */
    private void readSpeedScript() {
        byte flag = this.script.readByte();
        if ((flag & 1) > 0) {
            this.accelX = this.script.readScaled(8, 10);
        }
        if ((flag & 4) > 0) {
            this.accelY = this.script.readScaled(8, 10);
        }
    }

    /**
     * Script opcodes 29 and 30: flag bits 1, 2 and 4 load velX, velY and velZ, read with scale 1
     * or 10.
     */
    private void readVelocityScript(int speedScale) {
        byte flag = this.script.readByte();
        if ((flag & 1) > 0) {
            this.velX = this.script.readScaled(8, speedScale);
        }
        if ((flag & 2) > 0) {
            this.velY = this.script.readScaled(8, speedScale);
        }
        if ((flag & 4) > 0) {
            this.velZ = this.script.readScaled(8, speedScale);
        }
    }

    /**
     * Script opcode 32: for each axis in the flag (1 x, 2 y relative to originY, 4 z) it reads a
     * pixel target. A positive speed sets a velocity that reaches the target in that many ticks;
     * otherwise the actor is placed there. From x 40 to 100 pixels with speed 20, the velocity is
     * 15360/20 = 768, or 3 pixels a tick.
     */
    private void readPositionScript() {
        int target;
        byte flag = this.script.readByte();
        byte speed = this.script.readByte();
        if ((flag & 1) > 0) {
            target = this.script.readPair();
            if (speed > 0) {
                this.velX = ((target << 8) - this.x) / speed;
            } else {
                this.x = target << 8;
            }
        }
        if ((flag & 2) > 0) {
            target = this.script.readPair() + game.stageMap.originY;
            if (speed > 0) {
                this.velY = ((target << 8) - this.y) / speed;
            } else {
                this.y = target << 8;
            }
        }
        if ((flag & 4) > 0) {
            target = this.script.readPair();
            if (speed > 0) {
                this.velZ = ((target << 8) - this.z) / speed;
            } else {
                this.z = target << 8;
            }
        }
    }

    /**
     * Equips an item kind with chargePts uses, dropping any item held before.
     */
    private void setMode(int m, int chargePts) {
        if ((this.modeFlags & 240) != 0) {
            this.dropItem();
        }
        this.modeFlags = m;
        this.chargeValue = chargePts;
    }

    private void onCollide(Actor other, boolean fromPlayer) {
    }

    /**
     * Chooses the attack for the held item: empty hands start the first combo attack 2097152,
     * items 16, 32 and 128 the swing 32768, and item 64 the held attack 65536. Other values do
     * nothing.
     */
    private void setIdleAction() {
        int mode;
        switch (this.modeFlags) {
            case 0: {
                mode = 2097152;
                break;
            }
            case 16:
            case 32:
            case 128: {
                mode = 32768;
                break;
            }
            case 64: {
                mode = 65536;
                break;
            }
            default: {
                return;
            }
        }
        this.setAction(mode, true);
    }

    /**
     * When the frame step is past slot 0's table for this animation, the grab ends and t drops to
     * the ground. Otherwise t faces this actor and sits at its x plus the grab offset. It shares
     * this actor's y with a one-unit nudge set by action and type, and takes the offset height as
     * z.
     */
    private void followTarget(Actor t) {
        SpriteFrames sf = game.secondSprites[this.animTable[0]];
        if (this.frameStep >= sf.pixels[this.animIndex].length) {
            Actor.targetIndex = -1;
            t.z = 0;
            return;
        }
        t.setFacing(!this.facingLeft);
        t.x = this.x + this.offsetX;
        t.y = this.y;
        if (this.actionState != 524288 && this.actionState != 0x100000) {
            switch (t.stateType) {
                case STATE_BOSS:
                case STATE_ENEMY: {
                    if (this.typeId < 9) {
                        t.y += this.actionState == 16384 ? 1 : -1;
                        break;
                    }
                    ++t.y;
                    break;
                }
                case 64: {
                    ++t.y;
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            t.y += this.offsetX < 0 ^ this.facingLeft ? -1 : 1;
        }
        t.z = this.offsetY;
    }

    /**
     * Takes targetIndex for t. A positive actionMode puts both actors into that action; a type 64
     * target goes to phase 3 instead, and other targets drop their item. A non-positive mode, used
     * by the dash, puts t into this actor's current action at the same frame step. Frame data is
     * refreshed first so followTarget uses the current offset.
     */
    private void engage(Actor t, int actionMode) {
        Actor.targetIndex = t.uid;
        if (actionMode > 0) {
            this.setAction(actionMode, true);
            if (t.stateType == 64) {
                t.setPhase(3);
            } else {
                t.dropItem();
                t.setAction(actionMode, true);
            }
        } else {
            this.updateFrameData();
            t.dropItem();
            t.setAction(this.actionState, true);
            if (t.frameStep != this.frameStep) {
                t.frameStep = this.frameStep;
                t.frame = t.sprite.getPixel(this.animIndex, this.frameStep);
            }
        }
        this.followTarget(t);
    }
}
