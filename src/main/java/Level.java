/*
 * Runs one stage of a pseudo-3D road game entirely through static state: stage-file parsing,
 * pooled objects, per-mode rules, the HUD and a software-drawn road. loadFonts and loadCommon load
 * shared assets. loadLevel parses the stage via loadStage, then picks sprites by the mode and
 * theme it read and builds pools and buffers; unload frees them. Each update moves the camera to
 * the player, retires passed objects, spawns from the stage list, applies mode rules, re-sorts and
 * collides objects, and ends with computeColumns. render then lets drawTerrain fill frameBuffer
 * from those row tables before drawing background, objects and HUD over it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Holds no instance state; render and renderOverlay read and change the static fields below, so
 * they show whatever the last update or load left.
 */
public final class Level implements Renderable {
    /**
     * Indexed by mode (0 to 4) in loadStage and passed to ResourceLoader.addLoaded, plus 2000 for
     * a tutorial; mode 3 adds nothing.
     */
    public static final int[] modeLoadCost = {42980, 34965, 34965, 0, 52965};
    /**
     * Set to a fresh ResourceLoader at the start of each loading method and cleared at its end, so
     * it is non-null only while loading runs.
     */
    public static ResourceLoader loader = null;
    /**
     * True from loadCommon until loadStage has read the stage header; while set, renderOverlay
     * draws a plain fading fill instead of the stage intro text.
     */
    public static boolean loadingCommon;
    /**
     * Zero-based stage index; renderOverlay shows it as stage + 1 and uses it to pick the stage
     * title string.
     */
    public static byte stage;
    /**
     * 0, 1 or 2, read from the stage file; selects the tile and background sprite sets and indexes
     * each colour table.
     */
    public static byte theme;
    /**
     * Reset to -1 in loadLevel, then read from the stage file; the code acts on 0, 1, 2 and 4, and
     * it indexes modeLoadCost, so it must stay within 0 to 4.
     */
    public static byte mode;
    /**
     * Meaning depends on mode: in mode 2 it is the remaining time, lowered once each time tick
     * wraps; in modes 0 and 4 it makes a HUD number flash while positive, and mode 4 sets it to 30
     * when a target passes.
     */
    public static byte timer;
    /**
     * Mode 2 sub-counter: it starts at 40 and is post-decremented, so the check sees 40 down to -1
     * and resets on the 42nd update, lowering timer once per 42 updates. render also uses it as
     * the timer's blink phase.
     */
    public static byte tick;
    /**
     * Read from the stage file and shown in the intro with a singular or plural word depending on
     * whether it exceeds 1.
     */
    public static byte objectives;
    public static byte flags;
    /**
     * Mode 2's starting timer value, copied when loadStage reads it.
     */
    public static byte startTime;
    public static boolean tutorial;
    /**
     * 0 runs normally; 5 and 6 run only updateMenu (5 when the countdown begins, 6 after key bit
     * 0x400 in state 0); the menu leaves to 0 or 4, or to 1 when bits 0x400 and 0x800 are held
     * together; 2 is set when mode 2's timer runs out or mode 4's targets reach zero. The pause
     * menu is drawn for any state of 5 or more outside tutorials.
     */
    public static byte state;
    /**
     * Start countdown, 80 on load. While positive, updateCountdown lowers it by one per update and
     * the ready lights go out at 60, 40 and 20; at 0 updateWorld runs each update; a negative
     * value only counts back up to 0.
     */
    public static int countdown;

    /**
     * Each colour table below is indexed by theme. This one fills the area above the scrolled
     * background when the background does not reach the top of the screen.
     */
    public static final int[] backdropColors = {12182527, 146024, 11135999};
    /**
     * Verge colour beside the road on rows whose segment kind is not 1.
     */
    public static final int[] tileColors = {13601907, 10655633, 11908653};
    /**
     * Fill for empty lanes and for the kind-1 verge once fogDistance in drawTerrain reaches 3072;
     * tileColorsB is used below that.
     */
    public static final int[] tileColorsAlt = {7554861, 5326396, 7492664};
    public static final int[] tileColorsB = {10053445, 9471096, 10581340};
    public static final int[] skyColors = {12422244, 12103593, 12624762};

    /**
     * Scrolled horizontally by render and drawn three times side by side.
     */
    private static Sprite background;
    /**
     * Seven 32 by 32 tiles copied by loadLevel, row-major and 32 pixels wide, so texel (u, v) of
     * tile t is at 1024 * t + 32 * v + u.
     */
    private static int[] tilePixels;
    /**
     * The 80-row road band, screenWidth pixels per row, drawn by render at screenHeight - 80.
     * drawTerrain repaints only the verge pixels that changed, so the buffer must keep its
     * contents from one frame to the next.
     */
    private static int[] frameBuffer;

    /**
     * Five sixths of Player2.viewX with the division done first, for example viewX 605 gives 100 *
     * 5 = 500; the background scrolls at a fifth of it.
     */
    public static int cameraX;
    public static int cameraYOffset;
    /**
     * Player2.z copied each update; world z is scaled by 1024 per unit, and 32 units make one
     * track segment.
     */
    public static int cameraZ;
    /**
     * Set each frame to four times curveDelta, so the background shifts with the curve ahead.
     */
    public static int backgroundX;
    public static int backgroundY;
    /**
     * Highest road row written by computeColumns this frame, 80 if none; render shows the frame
     * buffer only from this row down and the background above it.
     */
    public static int firstRow;

    /**
     * Per-row tables for the 80 road rows, filled by computeColumns and read by drawTerrain:
     * rowDepth holds the sample index scaled by 1024, rowStep the texture step per pixel, and
     * rowDistance the rowDistances entry.
     */
    public static int[] rowDepth;
    public static int[] rowStep;
    public static int[] rowDistance;
    /**
     * Road left and right pixel edges each row had when last drawn as a kind-0 or kind-2 row;
     * drawTerrain paints only the verge between these and the new edges. loadLevel sets them to 0
     * and screenWidth so the first frame paints the whole verge.
     */
    public static short[] rowLeft;
    public static short[] rowRight;

    /**
     * terrainHeight at computeColumns' probe depth; drawTerrain measures each row's curve relative
     * to it.
     */
    public static int curveBase;
    /**
     * Change of terrainHeight across one segment (32768) past the probe; drawTerrain subtracts
     * this linear trend from each row's curve.
     */
    public static int curveDelta;
    /**
     * Change of terrainSlope over 8 units past the probe, divided by 8; computeColumns uses it to
     * tilt each sample's height.
     */
    public static int heightSlope;
    /**
     * terrainSlope at the probe plus a quarter of Player2.viewY and cameraYOffset; every sample
     * height is taken relative to it.
     */
    public static int heightBase;

    public static short segmentCount;
    /**
     * Track length in scaled z: segmentCount * 32 units shifted by 10, so 100 segments give
     * 3276800.
     */
    public static int trackLength;
    /**
     * Highest screen row reached so far while computeColumns walks samples from near to far;
     * drawTerrain skips rows above it.
     */
    public static int topRow;

    /**
     * Per-segment horizontal offsets, running sums of the file's deltas; curveXStep is the
     * per-unit increase within a segment, a 32nd of the difference to the next.
     */
    private static int[] curveX;
    private static short[] curveXStep;
    /**
     * Per-segment heights built the same way as curveX, with heightYStep as the per-unit increase.
     */
    private static int[] heightY;
    private static short[] heightYStep;
    /**
     * Per-segment index into the rows of tileLayout, four entries each, and into tileKind.
     */
    public static byte[] segmentTypes;

    /**
     * Active objects, at most 32, ordered by update from largest z to smallest; entries are shared
     * with the type pools below, whose alive flag tells spawn which instances are free.
     */
    public static GameObject[] objects;
    private static Bullet[] bullets;
    private static Enemy[] enemies;
    private static BossSprites[] bossSprites;
    private static Effect[] effects;
    private static Debris[] debris;
    public static Item[] items;
    private static Enemy2[] enemies2;
    private static Boss[] bosses;
    /**
     * Number of leading non-null entries in objects.
     */
    public static int objectCount;

    /**
     * Spawn list from the stage file as parallel arrays; spawnZ is in whole units and spawnIndex
     * is the next entry to fire, wrapping to 0 after the last, so entries must be in increasing z.
     */
    private static int spawnCount;
    private static int spawnIndex;
    private static byte[] spawnTypes;
    private static byte[] spawnX;
    private static byte[] spawnY;
    private static short[] spawnZ;

    /**
     * Places where computeColumns saw the projected row move down while going farther: edgeZ is
     * the sample depth, edgeRow the row before it. Once edgeCount reaches 31, later edges
     * overwrite the last slot.
     */
    public static int[] edgeZ;
    public static byte[] edgeRow;
    public static int edgeCount;

    /**
     * Every ordering of the three light colours; lightOrder picks one and drawWeaponBar draws
     * position i with lights[lightOrders[lightOrder][i]].
     */
    public static final byte[][] lightOrders = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
    public static boolean weaponActive = false;
    /**
     * Counts down once per update while weaponActive; divided by 32 it gives the seconds shown.
     */
    public static short weaponTimer = 0;
    /**
     * In mode 0, updates left before the next enemy attempt; drawWeaponBar also uses it as a blink
     * phase.
     */
    public static short spawnTimer;
    public static byte lightOrder;
    /**
     * Lights already done; drawWeaponBar ticks the positions below it and blinks the one at it.
     */
    public static byte lightsDone;
    /**
     * While positive, render hands the whole screen to Item.renderScreen.
     */
    public static byte cutscene;
    public static short targetScore;
    /**
     * Shown score, raised by 5 per update in mode 1 until it reaches targetScore.
     */
    public static short displayScore;
    /**
     * 0 when no wave is pending, 1 once spawn schedules one, 2 after its first enemy; waveSegment
     * is the next segment to spawn at and waveEnd where it stops.
     */
    public static byte waveState;
    public static short waveSegment;
    public static short waveEnd;
    /**
     * Whether the player overlapped a type-8 object last update, so its sound and checkpoint fire
     * only on the update the player enters it.
     */
    public static boolean insideGate;

    public static SoundPlayer soundFuzz, soundObjective, soundCollect, soundSmallJump, soundBigJump, soundJumpPad,
            soundFall, soundExplode, soundCountdown, soundCollision, soundDie, soundShoot;

    /**
     * Banner state: -1 none, 0 sliding in, 2 holding, 1 sliding out. messageOffset is the slide
     * distance in states 0 and 1 and a hold counter in state 2; messageX is the centre set by
     * updateMessage.
     */
    public static short messageState, messageX, messageOffset, messageWidth;
    /**
     * nextMessage is shown after the current banner leaves; an empty string means nothing is
     * queued.
     */
    public static String message, nextMessage;

    public static Sprite digitsBig, fontSmall, lifeIcon, lifeIconBack, bombIcon;
    private static Sprite[] lights;
    private static Sprite lightOk, speedometer, readyLight, menuBlack, menuButtons;

    public static short hudY, hudX;
    private static short bombX, scoreY, timerX, timerY;
    public static short chargeX, chargeY;
    private static short lightsX, lightsY;
    /**
     * Counts down per world update; while positive the life icon is hidden whenever its value
     * modulo 6 is 3 or more.
     */
    public static short blinkTimer;
    /**
     * Phase from 0 to 511, advanced by 10 per menu update, that makes the selected row's grey
     * pulse.
     */
    public static short menuPulse;
    public static byte menuSelection;
    /**
     * 32 on opening, lowered by 4 to 0 where the menu takes input, then -1 after a choice and down
     * by 4 until -32 or less closes it; the bar height is 32 minus its absolute value.
     */
    public static byte menuSlide;

    // Tile frame per lane for each segment type; 99 leaves the lane empty.
    public static final byte[] tileLayout = {
            0, 1, 2, 3,
            99, 1, 2, 3,
            0, 99, 2, 3,
            0, 1, 99, 3,
            0, 1, 2, 99,
            6, 99, 99, 99,
            99, 6, 99, 99,
            99, 99, 6, 99,
            99, 99, 99, 6,
            99, 99, 99, 99,
            99, 1, 2, 99,
            99, 0, 3, 99,
            4, 1, 2, 3,
            0, 4, 2, 3,
            0, 1, 4, 3,
            0, 1, 2, 4,
            0, 4, 4, 3,
            5, 1, 2, 3,
            0, 5, 2, 3,
            0, 1, 5, 3,
            0, 1, 2, 5,
            0, 99, 99, 3,
            0, 4, 4, 3,
            0, 99, 99, 3,
            4, 99, 99, 99,
            99, 4, 99, 99,
            99, 99, 4, 99,
            99, 99, 99, 4,
            5, 99, 99, 99,
            99, 5, 99, 99,
            99, 99, 5, 99,
            99, 99, 99, 5,
            99, 5, 2, 99,
            99, 1, 99, 3,
            0, 99, 2, 99,
            0, 99, 2, 4,
            4, 1, 99, 3,
            6, 99, 99, 6,
            0, 1, 2, 3,
            0, 4, 4, 3};
    /**
     * One kind per row of tileLayout. drawTerrain fills the whole row outside the road with a gap
     * colour for kind 1, paints the verge with tileColors for kinds 0 and 2, and lets kinds 1 and
     * 2 build up fogDistance.
     */
    public static final byte[] tileKind = {0, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1};

    /**
     * Distance per sample index, read by computeColumns for i from 99 down to 1; entries 0 to 6
     * are -1 and only positive entries are used.
     */
    public static final int[] rowDistances = {-1, -1, -1, -1, -1, -1, -1, 185599, 94226, 69479, 57562, 50492, 45798,
            42449, 39936, 37983, 36419, 35137, 34071, 33169, 32394, 31722, 31134, 30614, 30151, 29738, 29367, 29031,
            28723, 28444, 28189, 27953, 27734, 27531, 27344, 27171, 27008, 26855, 26712, 26578, 26452, 26333, 26221,
            26114, 26013, 25918, 25826, 25740, 25658, 25580, 25503, 25432, 25364, 25297, 25235, 25175, 25117, 25061,
            25007, 24956, 24907, 24857, 24811, 24767, 24725, 24684, 24643, 24604, 24567, 24531, 24495, 24461, 24429,
            24396, 24366, 24335, 24305, 24276, 24249, 24222, 24194, 24169, 24145, 24121, 24097, 24074, 24051, 24029,
            24007, 23987, 23966, 23946, 23927, 23908, 23890, 23871, 23853, 23836, 23819, 23802, 23786, 23771, 23754,
            23739, 23725, 23710, 23695, 23681, 23667, 23654, 23640, 23627, 23614, 23603, 23589, 23577, 23565, 23553,
            23543, 23531, 23519, 23509, 23499, 23489, 23478, 23468, 23458, 23448, 23438, 23429, 23421, 23410, 23402,
            23393, 23383, 23375, 23366, 23358, 23351, 23342, 23334, 23327, 23319, 23310, 23303, 23297, 23290, 23283,
            23274, 23266, 23259, 23252, 23246, 23239, 23234, 23229, 23222, 23215, 23208, 23201};

    /**
     * Divisor per sample index in computeColumns' row projection; its first seven entries line up
     * with the skipped ones in rowDistances.
     */
    public static final int[] rowScales = {-1, -1, -1, -1, -1, -1, -1, 3266554, 1439088, 944150, 705810, 564404,
            470530, 403550, 353298, 314232, 282952, 257316, 235998, 217944, 202440, 189010, 177246, 166842, 157594,
            149332, 141920, 135188, 129034, 123458, 118358, 113632, 109246, 105200, 101460, 97992, 94728, 91668, 88812,
            86126, 83610, 81230, 78986, 76844, 74838, 72934, 71098, 69364, 67732, 66168, 64638, 63210, 61850, 60524,
            59266, 58076, 56920, 55798, 54710, 53690, 52704, 51718, 50800, 49916, 49066, 48250, 47434, 46652, 45904,
            45190, 44476, 43796, 43150, 42504, 41892, 41280, 40668, 40090, 39546, 39002, 38458, 37948, 37472, 36996,
            36520, 36044, 35602, 35160, 34718, 34310, 33902, 33494, 33120, 32746, 32372, 31998, 31624, 31284, 30944,
            30604, 30298, 29992, 29652, 29346, 29074, 28768, 28462, 28190, 27918, 27646, 27374, 27102, 26864, 26626,
            26354, 26116, 25878, 25640, 25436, 25198, 24960, 24756, 24552, 24348, 24144, 23940, 23736, 23532, 23328,
            23158, 22988, 22784, 22614, 22444, 22240, 22070, 21900, 21730, 21594, 21424, 21254, 21118, 20948, 20778,
            20642, 20506, 20370, 20234, 20064, 19894, 19758, 19622, 19486, 19350, 19248, 19146, 19010, 18874, 18738,
            18602};

    /**
     * Pixel width per glyph, indexed by charIndex; drawText and textWidth advance by one less, so
     * neighbouring glyphs share a column.
     */
    public static final int[] glyphWidths = {7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 7, 7, 7, 10, 7, 7, 7, 7, 7, 7, 8, 7, 7, 10,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 7, 4, 10, 7, 4, 4, 8, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 10, 10, 10};

    /**
     * Clears GameScreen.keyState so a key held before the level starts is not read as a press.
     */
    public Level() {
        GameScreen.keyState = 0;
    }

    /**
     * Loads the fonts needed before any level; an IOException skips the rest and leaves the sprite
     * fields as they were.
     */
    public static void loadFonts() {
        loader = new ResourceLoader();
        try {
            digitsBig = ResourceLoader.loadSprite("/big_digits.s2");
            fontSmall = ResourceLoader.loadSprite("/font.s2");
        } catch (IOException e) {
        }
        loader = null;
    }

    /**
     * Loads assets shared by all stages. It counts 7079 through ResourceLoader.addLoaded first and
     * sets loadingCommon so renderOverlay shows the plain fade until loadStage clears it. An
     * IOException ends the try block early, but Debris.loadResources still runs.
     */
    public static void loadCommon() {
        loadingCommon = true;
        loader = new ResourceLoader();
        ResourceLoader.addLoaded(7079);
        try {
            lifeIcon = ResourceLoader.loadSprite("/life.s2");
            readyLight = ResourceLoader.loadSprite("/get_ready_light.s2");
            soundFuzz = ResourceLoader.loadSound("/sound_fuzz.amr", 598, 0);
            soundObjective = ResourceLoader.loadSound("/sound_objective.amr", 370, 0);
            soundCollect = ResourceLoader.loadSound("/sound_collect.amr", 214, 0);
            soundSmallJump = ResourceLoader.loadSound("/sound_small_jump.amr", 370, 0);
            soundJumpPad = ResourceLoader.loadSound("/sound_jump_pad.amr", 292, 0);
            soundBigJump = ResourceLoader.loadSound("/sound_big_jump.amr", 669, 0);
            soundFall = ResourceLoader.loadSound("/sound_fall.amr", 409, 0);
            soundExplode = ResourceLoader.loadSound("/sound_explode.amr", 682, 0);
            soundCountdown = ResourceLoader.loadSound("/sound_countdown.amr", 84, 0);
            soundCollision = ResourceLoader.loadSound("/sound_collision.amr", 292, 0);
            soundDie = ResourceLoader.loadSound("/sound_die.amr", 201, 0);
            soundShoot = ResourceLoader.loadSound("/sound_shoot.amr", 461, 0);
        } catch (IOException e) {
        }
        Debris.loadResources();
        loader = null;
    }

    public static void loadPlayer() {
        Player2.loadResources();
    }

    /**
     * Prepares a stage. Mode, theme and target count are reset and then read by loadStage, so the
     * file must be parsed before the mode- and theme-specific sprites below are chosen. Pools are
     * then allocated fresh, tile pixels and the frame buffer sized, road rows reset, and HUD and
     * timing fields set for the start countdown. IOExceptions are swallowed, so a failed load
     * leaves the rest of its try block unset.
     */
    public static void loadLevel(int stageIndex, boolean isTutorial) {
        stage = (byte) stageIndex;
        tutorial = isTutorial;
        objectives = -1;
        mode = -1;
        theme = 0;
        // -1 means no target count; loadStage overwrites it only for modes 0 and 4, and
        // renderOverlay hides the target line while it stays -1.
        Player2.targetCount = -1;
        menuSelection = 0;
        menuPulse = 0;
        loader = new ResourceLoader();
        try {
            loadStage(stageIndex, isTutorial);
        } catch (IOException ex) {
        }
        GameScreen.resetTiming();
        try {
            // Tutorial overlay sprites used by drawHud; other stages get null.
            menuBlack = isTutorial ? ResourceLoader.loadSprite("/menu_black.s2") : null;
            menuButtons = isTutorial ? ResourceLoader.loadSprite("/menu_buttons.s2") : null;
            // Bomb counter and coloured lights are needed only by mode 0's HUD; lights is
            // allocated here so unload can clear its slots.
            bombIcon = (mode == 0) ? ResourceLoader.loadSprite("/bomb_count.s2") : null;
            lights = new Sprite[3];
            lights[0] = (mode == 0) ? ResourceLoader.loadSprite("/light_red.s2") : null;
            lights[1] = (mode == 0) ? ResourceLoader.loadSprite("/light_green.s2") : null;
            lights[2] = (mode == 0) ? ResourceLoader.loadSprite("/light_blue.s2") : null;
            lightOk = (mode == 0) ? ResourceLoader.loadSprite("/light_ok.s2") : null;
            // Mode 2 shows speed and mode 4 shows charge, each with its own speedometer sprite.
            speedometer = (mode == 2) ? ResourceLoader.loadSprite("/speedometer_a.s2")
                    : (mode == 4) ? ResourceLoader.loadSprite("/speedometer_b.s2") : null;
            switch (theme) {
                case 0:
                    background = ResourceLoader.loadSprite("/desert.s2");
                    lifeIconBack = ResourceLoader.loadSprite("/life_desert.s2");
                    break;
                case 1:
                    background = ResourceLoader.loadSprite("/space.s2");
                    lifeIconBack = ResourceLoader.loadSprite("/life_space.s2");
                    break;
                case 2:
                    background = ResourceLoader.loadSprite("/city.s2");
                    lifeIconBack = ResourceLoader.loadSprite("/life_city.s2");
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
        }
        // Object sprites are loaded only for the modes that spawn those types.
        switch (mode) {
            case 0:
                Item.loadResources();
                Enemy2.loadResources();
                break;
            case 1:
                Enemy.loadResources();
                break;
            case 4:
                Item.loadResources();
                Bullet.loadResources();
                BossSprites.loadResources();
                Effect.loadResources();
                break;
            default:
                break;
        }
        // Every pool entry is created once per level and reused: spawn takes the first one not
        // alive, and removeObject clears alive to return it.
        objectCount = 0;
        objects = new GameObject[32];
        bullets = new Bullet[16];
        enemies = new Enemy[16];
        bossSprites = new BossSprites[16];
        effects = new Effect[16];
        debris = new Debris[16];
        items = new Item[16];
        enemies2 = new Enemy2[16];
        bosses = new Boss[1];
        for (int i = 0; i < 32; i++) {
            objects[i] = null;
        }
        for (int i = 0; i < 16; i++) {
            bullets[i] = new Bullet();
            enemies[i] = new Enemy();
            bossSprites[i] = new BossSprites();
            effects[i] = new Effect();
            debris[i] = new Debris();
            items[i] = new Item();
            enemies2[i] = new Enemy2();
        }
        bosses[0] = new Boss();
        tilePixels = new int[7168];
        int tile = 0;
        try {
            for (; tile < 7; tile++) {
                Sprite sprite = null;
                // File names follow theme and tile number, for example theme 1, tile 3 gives
                // /space_tile03.s2.
                if (theme == 0) {
                    sprite = ResourceLoader.loadSprite(new StringBuffer("/desert_tile0").append(tile).append(".s2").toString());
                } else if (theme == 1) {
                    sprite = ResourceLoader.loadSprite(new StringBuffer("/space_tile0").append(tile).append(".s2").toString());
                } else if (theme == 2) {
                    sprite = ResourceLoader.loadSprite(new StringBuffer("/city_tile0").append(tile).append(".s2").toString());
                }
                // Copies the tile's first frame into its 1024-pixel slot with a scan length of 32.
                sprite.frames[0].getRGB(tilePixels, 1024 * tile, 32, 0, 0, 32, 32);
            }
        } catch (IOException ioexception) {
        }
        frameBuffer = new int[GameScreen.screenWidth * 80];
        edgeZ = new int[32];
        edgeRow = new byte[32];
        rowDepth = new int[100];
        rowStep = new int[100];
        rowDistance = new int[100];
        rowLeft = new short[100];
        rowRight = new short[100];
        for (int i = 0; i < 100; i++) {
            rowLeft[i] = 0;
            rowRight[i] = (short) GameScreen.screenWidth;
        }
        // The camera is taken from the player before Player2.reset, the same way update sets it
        // each frame.
        cameraX = Player2.viewX / 6 * 5;
        cameraYOffset = 0;
        cameraZ = Player2.z;
        Player2.reset();
        hudY = 2;
        hudX = hudY;
        // Bomb counter sits 33 pixels in from the right edge, less the margin.
        bombX = (short) (GameScreen.screenWidth - 33 - hudY);
        scoreY = 100;
        timerX = (short) ((GameScreen.screenWidth - 32) / 2);
        timerY = 90;
        chargeX = timerX;
        chargeY = 58;
        lightsX = (short) (GameScreen.screenWidth / 2 - 27);
        lightsY = 90;
        state = 0;
        flags = 0;
        weaponActive = false;
        spawnTimer = 0;
        cutscene = 0;
        // tick starts mode 2's 42-update cycle; countdown 80 gives four 20-update steps of the
        // ready lights.
        tick = 40;
        countdown = 80;
        blinkTimer = 0;
        targetScore = 0;
        displayScore = 0;
        waveState = 0;
        messageState = -1;
        curveDelta = 0;
        heightSlope = -128;
        heightBase = 0;
        curveBase = 0;
        backgroundX = 0;
        backgroundY = 0;
        firstRow = 100;
        loader = null;
    }

    /**
     * Drops level data. With flag true it also drops the sounds and life icon from loadCommon and
     * the Debris resources; with false these stay for the next level. It writes into lights'
     * slots, so it must follow a loadLevel that allocated lights.
     */
    public static void unload(boolean flag) {
        objects = null;
        bullets = null;
        enemies = null;
        bossSprites = null;
        effects = null;
        debris = null;
        items = null;
        enemies2 = null;
        bosses = null;
        frameBuffer = null;
        edgeZ = null;
        edgeRow = null;
        rowDepth = null;
        rowStep = null;
        rowDistance = null;
        rowLeft = null;
        rowRight = null;
        background = null;
        lifeIconBack = null;
        bombIcon = null;
        lights[0] = null;
        lights[1] = null;
        lights[2] = null;
        lightOk = null;
        speedometer = null;
        menuBlack = null;
        menuButtons = null;
        if (flag) {
            soundFuzz = null;
            soundObjective = null;
            soundCollect = null;
            soundSmallJump = null;
            soundJumpPad = null;
            soundBigJump = null;
            soundFall = null;
            soundExplode = null;
            soundCountdown = null;
            soundCollision = null;
            soundDie = null;
            soundShoot = null;
            lifeIcon = null;
        }
        Player2.freeResources();
        Bullet.freeResources();
        BossSprites.freeResources();
        Effect.freeResources();
        Enemy2.freeResources();
        Enemy.freeResources();
        Item.freeResources();
        if (flag) {
            Debris.freeResources();
        }
    }

    /**
     * Parses the stage file: an int segment count, theme, mode, one mode-dependent byte,
     * objectives, run-length segment types, segmentCount - 1 curve deltas and as many height
     * deltas as 16-bit values, then a spawn count with spawn types, x and y as bytes and z as
     * ints. Index 0 opens /stage1.stg, or /tutorial1.stg for a tutorial.
     */
    private static void loadStage(int stageIdx, boolean isTutorial) throws IOException {
        timer = 0;
        String res = (!isTutorial ? new StringBuffer("/stage") : new StringBuffer("/tutorial")).append(stageIdx + 1)
                .append(".stg").toString();
        InputStream stream = null;
        try {
            stream = res.getClass().getResourceAsStream(res);
        } catch (Exception exception) {
        }
        segmentCount = (short) ResourceLoader.readInt(stream);
        trackLength = segmentCount * 32 << 10;
        theme = (byte) ResourceLoader.readByte(stream);
        mode = (byte) ResourceLoader.readByte(stream);
        // Modes 0 and 4 store a target count and mode 2 a start time; for any other mode the byte
        // is read and dropped to keep the stream aligned.
        switch (mode) {
            case 0:
            case 4:
                Player2.targetCount = (byte) ResourceLoader.readByte(stream);
                break;
            case 2:
                timer = (byte) ResourceLoader.readByte(stream);
                startTime = timer;
                break;
            default:
                ResourceLoader.readByte(stream);
                break;
        }
        objectives = (byte) ResourceLoader.readByte(stream);
        loadingCommon = false;
        // The mode from the file indexes modeLoadCost here, so it must be 0 to 4.
        ResourceLoader.addLoaded(modeLoadCost[mode] + (isTutorial ? 2000 : 0));
        segmentTypes = new byte[segmentCount];
        curveX = new int[segmentCount];
        curveXStep = new short[segmentCount];
        heightY = new int[segmentCount];
        heightYStep = new short[segmentCount];
        // Segment types are stored run-length encoded as (type, count) pairs.
        int seg = 0;
        // Run counts must add up to exactly segmentCount.
        while (seg < segmentCount) {
            short segType = ResourceLoader.readByte(stream);
            int segLen = ResourceLoader.readByte(stream);
            while (segLen-- > 0) {
                segmentTypes[seg++] = (byte) segType;
            }
        }
        curveX[0] = 0;
        heightY[0] = 0;
        // Normal stages store deltas divided by 4 and shift them back by 2; tutorial deltas are at
        // full scale. The short cast makes each value signed, so 65535 becomes -1, or -4 after the
        // shift.
        int shift = isTutorial ? 0 : 2;
        for (int i = 1; i < segmentCount; i++) {
            curveX[i] = curveX[i - 1] + ((short) ResourceLoader.readUnsignedShort(stream) << shift);
        }
        // The last segment's offset is replaced by half the one before it, so 800 becomes 400.
        curveX[segmentCount - 1] = curveX[segmentCount - 2] / 2;
        for (int i = 1; i < segmentCount; i++) {
            heightY[i] = heightY[i - 1] + ((short) ResourceLoader.readUnsignedShort(stream) << shift);
        }
        heightY[segmentCount - 1] = heightY[segmentCount - 2] / 2;
        // Steps are a 32nd of the difference to the next segment, truncated toward zero: 100 to
        // 164 gives 2. The last segment keeps step 0 from allocation.
        for (int i = 0; i < segmentCount - 1; i++) {
            curveXStep[i] = (short) ((curveX[i + 1] - curveX[i]) / 32);
            heightYStep[i] = (short) ((heightY[i + 1] - heightY[i]) / 32);
        }
        // Each spawn field is stored as its own block of spawnCount values, in the order type, x,
        // y, z.
        spawnCount = ResourceLoader.readByte(stream);
        spawnIndex = 0;
        spawnTypes = new byte[spawnCount];
        spawnX = new byte[spawnCount];
        spawnY = new byte[spawnCount];
        spawnZ = new short[spawnCount];
        for (int i = 0; i < spawnCount; i++) {
            spawnTypes[i] = (byte) ResourceLoader.readByte(stream);
        }
        for (int i = 0; i < spawnCount; i++) {
            spawnX[i] = (byte) ResourceLoader.readByte(stream);
        }
        for (int i = 0; i < spawnCount; i++) {
            spawnY[i] = (byte) ResourceLoader.readByte(stream);
        }
        for (int i = 0; i < spawnCount; i++) {
            spawnZ[i] = (short) ResourceLoader.readInt(stream);
        }
        stream.close();
    }

    /**
     * Appends a pooled object of the given type, calls its init with x, y, z and returns its pool
     * index, which update uses to flag wave enemies. Types 5 and 7 share the item pool with
     * variant 0 or 1, and type 8 always reuses the single boss. Each scan stops at the first entry
     * not alive, so the pool needs a free entry and objects needs room; update's sort moves the
     * new entry into z order.
     */
    public static int spawn(int type, int x, int y, int z) {
        int pool = 0;
        switch (type) {
            case 0:
                for (; bullets[pool].alive; pool++) {
                }
                objects[objectCount] = bullets[pool];
                break;
            case 1:
                if (y < 0) {
                    // A negative height schedules an enemy wave instead of a single enemy.
                    waveState = 1;
                    // waveSegment is the segment of z: z = 327680 gives 10, and y = -2048 adds
                    // 2048 * 10 >> 10 = 20 segments, so waveEnd is 30. No object is added and -1
                    // is returned.
                    waveSegment = (short) (z / 32 >> 10);
                    waveEnd = (short) (waveSegment + (-y * 10 >> 10));
                    return -1;
                }
                for (; enemies[pool].alive; pool++) {
                }
                objects[objectCount] = enemies[pool];
                break;
            case 2:
                for (; bossSprites[pool].alive; pool++) {
                }
                objects[objectCount] = bossSprites[pool];
                break;
            case 3:
                for (; effects[pool].alive; pool++) {
                }
                objects[objectCount] = effects[pool];
                break;
            case 4:
                for (; debris[pool].alive; pool++) {
                }
                objects[objectCount] = debris[pool];
                break;
            case 5:
                for (; items[pool].alive; pool++) {
                }
                objects[objectCount] = items[pool];
                items[pool].variant = 0;
                break;
            case 6:
                for (; enemies2[pool].alive; pool++) {
                }
                objects[objectCount] = enemies2[pool];
                break;
            case 7:
                for (; items[pool].alive; pool++) {
                }
                objects[objectCount] = items[pool];
                items[pool].variant = 1;
                break;
            case 8:
                pool = 0;
                objects[objectCount] = bosses[0];
                break;
            default:
                break;
        }
        objects[objectCount].init(x, y, z);
        objectCount++;
        return pool;
    }

    /**
     * Clears alive so spawn can reuse the instance, then shifts later entries down one to keep the
     * z order; removing index 1 of 4 moves 2 and 3 to 1 and 2 and nulls slot 3.
     */
    public static void removeObject(int idx) {
        objects[idx].alive = false;
        for (int i = idx + 1; i < objectCount; i++) {
            objects[i - 1] = objects[i];
        }
        objects[objectCount - 1] = null;
        objectCount--;
    }

    /**
     * Per-mode rules, run each update once the start countdown has reached 0.
     */
    private static void updateWorld() {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        switch (mode) {
            case 0: {
                if (weaponActive) {
                    updateWeapon();
                }
                if (timer > 0) {
                    timer--;
                }
                if (spawnTimer > 0) {
                    spawnTimer--;
                    return;
                }
                // Mode 0 tries an enemy 1024 units (32 segments) ahead, in one of six lanes 23
                // apart from -58 and at height 0 or 36; a random value of 2 gives x = -12 << 10.
                // isSolid is true where that lane has no tile, and then the attempt repeats next
                // update; otherwise the next waits 30 plus Globals.random(50) updates.
                int x = Globals.random(6) * 23 - 58 << 10;
                int y = Globals.random(2) * 36 << 10;
                int z = cameraZ + 1048576;
                if (!isSolid(x, z)) {
                    spawn(6, x, y, z);
                    spawnTimer = (short) (30 + Globals.random(50));
                    return;
                }
                spawnTimer = 1;
                return;
            }
            case 1:
                // Mode 1's shown score climbs in steps of 5 and is clamped so it never overshoots
                // targetScore.
                if (displayScore < targetScore) {
                    displayScore += 5;
                    if (displayScore > targetScore) {
                        displayScore = targetScore;
                    }
                }
                if (timer > 0) {
                    timer--;
                    if (timer % 32 == 0) {
                        timer = 0;
                    }
                }
                // Wave enemies start once the player is within 14 segments of waveSegment: one per
                // update, every third segment, at x from a sine and cosine of the segment and
                // height 60 units. The wave ends when the player comes within 14 segments of
                // waveEnd.
                if (waveState != 0 && Player2.segment + 14 > waveSegment) {
                    if (waveState == 1) {
                        waveState = 2;
                    }
                    waveSegment += 3;
                    if (Player2.segment + 14 > waveEnd) {
                        waveState = 0;
                    }
                    int id = spawn(1, Globals.mul(Globals.sin(waveSegment * 180), Globals.cos(waveSegment * 135)) * 74,
                            61440, waveSegment * 32 << 10);
                    enemies[id].scripted = true;
                    return;
                }
                break;
            case 2:
                // The check sees the old tick, so timer drops on the 42nd call after each reset.
                // The countdown sound plays whenever the new timer is below 6, and reaching 0 in
                // state 0 moves to state 2 with string 60.
                if (tick-- < 0) {
                    tick = 40;
                    timer--;
                    if (timer < 6) {
                        soundCountdown.play(false, (byte) 6, 0);
                    }
                    if (timer <= 0 && state == 0) {
                        state = 2;
                        showMessage(Globals.strings[60]);
                        return;
                    }
                }
                break;
            case 4:
                if (timer > 0) {
                    timer--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * One game step. Menu states return early, and while the player is dying nothing else moves.
     * The rest runs in this order: retire and spawn, mode rules, object updates, sorting,
     * collisions scanned from the nearest end, and computeColumns last so render's drawTerrain
     * uses this frame's rows.
     */
    public static void update() {
        switch (state) {
            case 0:
                // Key bit 0x400 opens the menu in state 6 with the slide starting at 32.
                if ((GameScreen.keyState & 0x400) != 0 && state == 0) {
                    state = 6;
                    menuSlide = 32;
                }
                break;
            case 5:
            case 6:
                updateMenu();
                return;
            default:
                break;
        }
        // While deathTimer is positive, drawFadeIn in render advances the death sequence instead.
        if (Player2.deathTimer > 0) {
            return;
        }
        cameraX = Player2.viewX / 6 * 5;
        cameraYOffset = 0;
        cameraZ = Player2.z;
        int segmentZ = cameraZ >> 10;
        // The nearest objects sit at the end, so entries whose z is at most 10 units past the
        // camera are removed from the end backward until a farther one is met. In mode 4 each
        // removed target lowers targetCount and flashes the counter for 30 updates, and the last
        // one ends the stage.
        for (int i = objectCount - 1; i >= 0 && objects[i].z <= cameraZ + 10240; i--) {
            if (mode == 4 && objects[i].isTarget) {
                Player2.targetCount--;
                timer = 30;
                if (Player2.targetCount <= 0 && state == 0) {
                    state = 2;
                    showMessage(Globals.strings[60]);
                }
            }
            removeObject(i);
        }
        // At most one spawn per update: the next entry fires once its z, in whole units, lies
        // strictly between the camera's unit and 1024 units ahead; its x, y and z are shifted by
        // 10 into world scale.
        if (spawnZ[spawnIndex] > segmentZ && spawnZ[spawnIndex] < segmentZ + 1024) {
            spawn(spawnTypes[spawnIndex], spawnX[spawnIndex] << 10, spawnY[spawnIndex] << 10, spawnZ[spawnIndex] << 10);
            spawnIndex++;
            if (spawnIndex >= spawnCount) {
                spawnIndex = 0;
            }
        }
        if (countdown == 0) {
            updateWorld();
        } else if (countdown > 0) {
            updateCountdown();
        } else {
            countdown++;
        }
        for (int j = 0; j < objectCount; j++) {
            objects[j].update();
        }
        // Keep objects sorted from far to near.
        int i = objectCount - 1;
        // Gnome sort: after a swap it steps one toward the end to carry the nearer object further,
        // otherwise one toward the start, stopping at index 0.
        while (i > 0) {
            if (objects[i].z > objects[i - 1].z) {
                GameObject tmp = objects[i];
                objects[i] = objects[i - 1];
                objects[i - 1] = tmp;
                if (i < objectCount - 1) {
                    i++;
                }
                continue;
            }
            i--;
        }
        boolean inGate = false;
        int px = Player2.x;
        int py = Player2.y;
        int pz = Player2.z;
        // Collision scan from the nearest object while it lies less than 40 units ahead. Only the
        // first hit per update counts: onCollision gets its index before removeObject drops it,
        // then the loop breaks.
        int k = objectCount - 1;
        while (k >= 0 && objects[k].z < cameraZ + 40960) {
            int index = k;
            k--;
            switch (objects[index].type) {
                case 4:
                    // Debris hits only when armed and the player's y is at most 5 units; it plays
                    // its own sound and then collides.
                    if (!((Debris) objects[index]).armed || py > 5120) {
                        continue;
                    }
                    Debris.sound.play(false, Debris.soundPriority, 0);
                    break;
                case 8:
                    // Gates are never removed or collided with; their sound and, in mode 2, the
                    // checkpoint fire only on the first update inside one.
                    inGate = true;
                    if (insideGate) {
                        continue;
                    }
                    if (mode == 2) {
                        Player2.reachCheckpoint();
                    }
                    soundObjective.play(false, (byte) 7, 0);
                    continue;
                default: {
                    // Box test: x within halfWidth on each side, player y from 16 units below to 3
                    // units above the object's, and the object's z no more than 4 units below the
                    // player's.
                    int ox = objects[index].x;
                    int halfWidth = objects[index].halfWidth;
                    if (px < ox - halfWidth || px > ox + halfWidth) {
                        continue;
                    }
                    int oy = objects[index].y;
                    if (py < oy - 16384 || py > oy + 3072 || pz - 4096 > objects[index].z) {
                        continue;
                    }
                    break;
                }
            }
            Player2.onCollision(objects[index].type, index);
            removeObject(index);
            break;
        }
        // Kept for the next update's entry test; true only if a gate was within the scanned range
        // this time.
        insideGate = inGate;
        if (messageState != -1) {
            updateMessage();
        }
        Player2.update();
        computeColumns();
    }

    /**
     * Runs in mode 0 while the weapon is active. Each call lowers weaponTimer and beeps at every
     * multiple of 32 below 192, seconds 5 to 0. When it is already 0, the current banner is
     * dropped so string 62 shows at once, an item is placed 48 units ahead of the player, and the
     * player is marked timeUp and sent a type-0 collision with index -1.
     */
    private static void updateWeapon() {
        if (weaponTimer > 0) {
            weaponTimer--;
            if (weaponTimer / 32 < 6 && weaponTimer % 32 == 0) {
                soundCountdown.play(false, (byte) 6, 0);
                return;
            }
        } else {
            messageState = -1;
            showMessage(Globals.strings[62]);
            Item.spawnAt(Player2.x, Player2.y, Player2.z + 49152, true, true);
            weaponActive = false;
            weaponTimer = 0;
            Player2.timeUp = true;
            Player2.onCollision(0, -1);
        }
    }

    /**
     * With no banner showing, s starts at once, sliding in from the right edge; otherwise s
     * replaces any queued text as nextMessage and shows after the current banner leaves.
     */
    public static void showMessage(String s) {
        nextMessage = (messageState == -1) ? "" : s;
        if (messageState == -1) {
            messageState = 0;
            messageOffset = (short) GameScreen.screenWidth;
            messageWidth = (short) textWidth(s);
            message = s;
        }
    }

    /**
     * Maps x to one of four lanes, clamped to 0 to 3, and z to a segment, wrapping once past the
     * track end; returns true where tileLayout has 99 for that lane, so no tile is drawn there.
     */
    private static boolean isSolid(int x, int z) {
        int lane = (Globals.mul(x, 1400) * 4 / 128 >> 10) + 2;
        int seg;
        if ((seg = (z >> 10) / 32) >= segmentCount) {
            seg -= segmentCount;
        }
        if (lane < 0) {
            lane = 0;
        }
        if (lane > 3) {
            lane = 3;
        }
        byte type = segmentTypes[seg];
        if (tileLayout[type * 4 + lane] == 99) {
            return true;
        }
        return false;
    }

    /**
     * Draws one frame from the rows computeColumns built last update: drawTerrain fills
     * frameBuffer, which shows below firstRow with the background above. Objects are drawn in list
     * order, farthest first, so nearer ones cover them, and renderTop runs in a second pass; then
     * the HUD, banner, ready lights and pause menu.
     */
    public final void render(Graphics graphics) {
        if (Player2.deathTimer > 0) {
            drawFadeIn(graphics);
            return;
        }
        if (cutscene > 0) {
            Item.renderScreen(graphics);
            return;
        }
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;
        int top = height - 80;
        drawTerrain();
        graphics.setClip(0, top + firstRow, width, 80 - firstRow);
        graphics.drawRGB(frameBuffer, 0, width, 0, top, width, height - top, false);
        int bgWidth = background.frames[0].getWidth();
        // Background moves at a fifth of the camera plus backgroundX, wrapped by its width and
        // moved to zero or left of it: with width 200 and a wrapped 50, bgX is -150 and the three
        // copies sit at -150, 50 and 250.
        int bgX = (-cameraX / 5 + backgroundX >> 10) % bgWidth;
        // The background's bottom rests on the horizon row, top + firstRow, lowered by
        // backgroundY.
        int bgY = (backgroundY >> 10) + firstRow + top - background.frames[0].getHeight();
        if (bgX > 0) {
            bgX -= background.frames[0].getWidth();
        }
        graphics.setClip(0, 0, width, top + firstRow);
        background.draw(graphics, bgX, bgY, 1, false);
        background.draw(graphics, bgX + bgWidth, bgY, 1, false);
        background.draw(graphics, bgX + (bgWidth << 1), bgY, 1, false);
        graphics.setColor(backdropColors[theme]);
        if (bgY > 0) {
            graphics.fillRect(0, 0, width, bgY);
        }
        graphics.setClip(0, 0, width, height);
        Player2.render(graphics);
        for (int i = 0; i < objectCount; i++) {
            objects[i].render(graphics);
        }
        for (int i = 0; i < objectCount; i++) {
            objects[i].renderTop(graphics);
        }
        // Below full health (20), the full icon is clipped to its bottom rows over the empty one:
        // health 15 reveals 15 rows starting 5 below hudY.
        if (blinkTimer <= 0 || blinkTimer > 0 && blinkTimer % 6 < 3) {
            if (Player2.health != 20) {
                lifeIconBack.draw(graphics, hudX, hudY, 1, false);
                graphics.setClip(hudX, hudY + (20 - Player2.health), 20, Player2.health);
                lifeIcon.draw(graphics, hudX, hudY, 1, false);
                graphics.setClip(0, 0, width, height);
            } else {
                lifeIcon.draw(graphics, hudX, hudY, 1, false);
            }
        }
        drawSmallNumber(graphics, hudX + 20, hudY + 4, Player2.lives, 1);
        switch (mode) {
            case 0:
                bombIcon.draw(graphics, bombX + 18, hudY, 1, false);
                if (timer == 0 || timer > 0 && timer % 4 < 2) {
                    drawSmallNumber(graphics, bombX, hudY + 4, Player2.bombs, 2);
                }
                if (weaponActive) {
                    drawWeaponBar(graphics);
                }
                break;
            case 1: {
                // Digit count for displayScore, so 250 uses three 16-pixel digits, centred.
                int digits = displayScore < 10 ? 1 : displayScore < 100 ? 2 : displayScore < 1000 ? 3
                        : displayScore < 10000 ? 4 : 5;
                drawBigNumber(graphics, (width - digits * 16) / 2, scoreY, displayScore, digits);
                break;
            }
            case 2: {
                // Above 5 the timer is solid; at 4 and 5 it shows on 6 of every 8 tick values and
                // from 3 down on half of them.
                if (timer > 5 || timer > 3 && tick % 8 < 4 || tick % 4 < 2) {
                    drawBigNumber(graphics, timerX, timerY, timer, 2);
                }
                // The bar is speed over 14336 of the sprite width, so speed 7168 shows half; the
                // sprite is clipped to it and outlined.
                int barWidth = (Player2.speed << 10) / 14336 * speedometer.dims[2] >> 10;
                graphics.setClip(timerX - 7, timerY + 30, barWidth, 20);
                speedometer.draw(graphics, timerX - 7, timerY + 30, 1, false);
                graphics.setClip(0, 0, width, height);
                graphics.setColor(16777215);
                graphics.drawRect(timerX - 8, timerY + 29, speedometer.dims[2] + 1, speedometer.dims[3] + 1);
                break;
            }
            case 4:
                if (timer == 0 || timer > 0 && timer % 4 < 2) {
                    int remaining;
                    // Shows targetCount - 1, never below 0, blinking while timer runs.
                    if ((remaining = Player2.targetCount - 1) < 0) {
                        remaining = 0;
                    }
                    int digits = remaining < 10 ? 1 : 2;
                    drawBigNumber(graphics, (width - digits * 16) / 2, chargeY, remaining, digits);
                }
                if (Player2.charge > 0) {
                    // The bar is charge over 2048 of the sprite width, so charge 1024 shows half.
                    int barWidth = (Player2.charge << 10) * speedometer.dims[2] / 2048 >> 10;
                    graphics.setClip(chargeX - 7, chargeY + 26, barWidth, 20);
                    speedometer.draw(graphics, chargeX - 7, chargeY + 26, 1, false);
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(16777215);
                    graphics.drawRect(chargeX - 8, chargeY + 25, speedometer.dims[2] + 1, speedometer.dims[3] + 1);
                }
                break;
            default:
                break;
        }
        Player2.renderHud(graphics);
        // The banner is hidden when idle and flashes while held: in state 2 it shows only when the
        // hold count modulo 6 is 3 or more.
        if (messageState != -1 && (messageState != 2 || messageState == 2 && messageOffset % 6 >= 3)) {
            drawText(graphics, message, messageX - messageWidth / 2, timerY + 82);
        }
        if (countdown > 0) {
            drawReadyLights(graphics);
        }
        if (!tutorial && state >= 5) {
            drawPauseMenu(graphics);
        }
    }

    /**
     * Draws a black bar 32 minus |menuSlide| tall, centred vertically, with white lines above and
     * below. Once fully open it adds the selected row in a grey pulsing around 190, rows 16 pixels
     * apart, plus title string 67 in state 5 or 68 otherwise and string 69 at the bottom.
     */
    private static void drawPauseMenu(Graphics graphics) {
        int i = 32 - (menuSlide >= 0 ? (int) menuSlide : -menuSlide);
        int j = (GameScreen.screenHeight - i) / 2;
        graphics.setColor(0);
        graphics.fillRect(0, j, GameScreen.screenWidth, i);
        graphics.setColor(16777215);
        graphics.fillRect(0, j - 1, GameScreen.screenWidth, 1);
        graphics.fillRect(0, j + i, GameScreen.screenWidth, 1);
        if (menuSlide != 0) {
            return;
        }
        int k = (Globals.sin(menuPulse * 3216 * 2 / 512) * 63 >> 10) + 190;
        int l = j + 2 + menuSelection * 16;
        graphics.fillRect(0, l - 1, GameScreen.screenWidth, 1);
        graphics.fillRect(0, l + 12, GameScreen.screenWidth, 1);
        graphics.setColor(k, k, k);
        graphics.fillRect(0, l, GameScreen.screenWidth, 12);
        String s = Globals.strings[(state == 5) ? 67 : 68];
        drawText(graphics, s, (GameScreen.screenWidth - textWidth(s)) / 2, j + 1);
        String s2 = Globals.strings[69];
        drawText(graphics, s2, (GameScreen.screenWidth - textWidth(s2)) / 2, j + (i - 1 - 14));
    }

    /**
     * Key bits: 2 selects row 0, 0x40 row 1, and 0x100 or 0x200 confirms, clearing keyState and
     * starting the close. Both 0x400 and 0x800 together set state 1 at once. When menuSlide
     * reaches -32 or less, row 0 returns to state 0 and row 1 moves to state 4.
     */
    private static void updateMenu() {
        if ((GameScreen.keyState & 0x400) != 0 && (GameScreen.keyState & 0x800) != 0) {
            state = 1;
            GameScreen.keyState = 0;
        }
        if (menuSlide == 0) {
            if ((GameScreen.keyState & 2) != 0) {
                menuSelection = 0;
            }
            if ((GameScreen.keyState & 0x40) != 0) {
                menuSelection = 1;
            }
            if ((GameScreen.keyState & 0x100) != 0 || (GameScreen.keyState & 0x200) != 0) {
                menuSlide = -1;
                GameScreen.keyState = 0;
            }
        }
        menuPulse += 10;
        if (menuPulse >= 512) {
            menuPulse -= 512;
        }
        if (menuSlide != 0) {
            menuSlide -= 4;
        }
        if (menuSlide <= -32) {
            state = (menuSelection == 0) ? (byte) 0 : (byte) 4;
        }
    }

    /**
     * In state 0 the offset shrinks to three fifths per update, so from 176 it runs 105, 63, 37,
     * 22, 13, 7, 4, 2, 1, 0 and then holds. In state 2 it counts from 0 past 30, 31 updates, then
     * restarts at 4 in state 1. There it grows by five thirds, 6, 10, 16, 26 and so on, until past
     * the screen width, when the banner ends and queued text starts.
     */
    public static void updateMessage() {
        messageX = (short) (GameScreen.screenWidth / 2);
        switch (messageState) {
            case 0:
                messageOffset = (short) (messageOffset * 3 / 5);
                messageX += messageOffset;
                if (messageOffset <= 0) {
                    messageOffset = 0;
                    messageState = 2;
                }
                return;
            case 1:
                messageOffset = (short) (messageOffset * 5 / 3);
                if (messageOffset > GameScreen.screenWidth) {
                    messageState = -1;
                    // showMessage then sees state -1 and starts the queued text immediately.
                    if (nextMessage.compareTo("") != 0) {
                        showMessage(nextMessage);
                    }
                }
                messageX -= messageOffset;
                return;
            default:
                messageOffset++;
                if (messageOffset > 30) {
                    messageOffset = 4;
                    messageState = 1;
                }
                return;
        }
    }

    /**
     * Frames the tutorial screen with black bands: menuBlack corners at left and mirrored at
     * right, a 17-pixel strip between them, and menuButtons at the bottom right. The top band is
     * 25 pixels tall in mode 0 and 50 otherwise. menuBlack and menuButtons are loaded only for
     * tutorials.
     */
    public static void drawHud(Graphics g) {
        g.setColor(0);
        short width = menuBlack.dims[2];
        int barRight = GameScreen.screenWidth - width;
        int y = (mode != 0) ? 50 : 25;
        g.fillRect(0, 0, GameScreen.screenWidth, y);
        menuBlack.draw(g, 0, y, 2, false);
        menuBlack.draw(g, GameScreen.screenWidth - menuBlack.dims[2], y, 2, true);
        g.fillRect(width, y, barRight - width, 17);
        y = GameScreen.screenHeight - menuBlack.dims[3] + 10;
        menuBlack.draw(g, 0, y, 6, false);
        menuBlack.draw(g, GameScreen.screenWidth - menuBlack.dims[2], y, 6, true);
        g.fillRect(width, GameScreen.screenHeight + 10 - 17, barRight - width, 17);
        menuButtons.draw(g, GameScreen.screenWidth - 2 - menuButtons.dims[2],
                GameScreen.screenHeight - 2 - menuButtons.dims[3], 2, false);
    }

    /**
     * The first call, at 80, opens the menu in state 5, and update returns early until it closes,
     * so the count holds meanwhile. Each call lowers countdown; each multiple of 20 beeps, 20 also
     * shows string 66, and 0 plays the jump sound and, in mode 4, shows string 65.
     */
    private static void updateCountdown() {
        if (countdown == 80) {
            state = 5;
            menuSlide = 32;
        }
        countdown--;
        if (countdown == 0) {
            soundBigJump.play(false, (byte) 7, 0);
            if (mode == 4) {
                showMessage(Globals.strings[65]);
            }
        } else if (countdown % 20 == 0) {
            soundCountdown.play(false, (byte) 6, 0);
            if (countdown == 20) {
                showMessage(Globals.strings[66]);
            }
        }
    }

    /**
     * Three lights centred with 6-pixel gaps and raised 20 pixels; each uses frame 2 until
     * countdown drops to 60, 40 or 20 in turn, then frame 1. Skipped while state 5 covers the
     * start.
     */
    private static void drawReadyLights(Graphics graphics) {
        if (state == 5) {
            return;
        }
        short w = readyLight.dims[2];
        int x = (GameScreen.screenWidth - w) / 2 - w - 6;
        int y = (GameScreen.screenHeight - readyLight.dims[3]) / 2 - 20;
        readyLight.draw(graphics, x, y, (countdown > 60) ? 2 : 1, false);
        x += 6 + w;
        readyLight.draw(graphics, x, y, (countdown > 40) ? 2 : 1, false);
        x += 6 + w;
        readyLight.draw(graphics, x, y, (countdown > 20) ? 2 : 1, false);
    }

    /**
     * Loading backdrop: 8 vertical and 8 horizontal lines through the centres of eighth-screen
     * cells, with 7 dots running along each as time grows. Dot j sits 2j pixels ahead and is
     * brighter for larger j, channels capped at 255; lines are staggered by 32 or 48 pixels, and
     * mirroring makes even columns run upward and odd rows leftward.
     */
    public static void drawSky(Graphics g, int time) {
        int w = GameScreen.screenWidth / 8;
        int h = GameScreen.screenHeight / 8;
        g.setColor(12442954);
        for (int i = 0; i < 8; i++) {
            g.fillRect(w * i + w / 2, 0, 1, GameScreen.screenHeight);
            g.fillRect(0, h * i + h / 2, GameScreen.screenWidth, 1);
        }
        int x, y;
        for (int i = 0; i < 8; i++) {
            for (int j = 1; j < 8; j++) {
                g.setColor(
                        Globals.min(189 + (j * 16), 255),
                        Globals.min(221 + (j * 16), 255),
                        Globals.min(74 + (j * 16), 255));
                y = (time + j * 2 + i * 32) % GameScreen.screenHeight;
                y = ((i % 2 == 0) ? (GameScreen.screenHeight - 1 - y) : y);
                g.fillRect(w * i + w / 2, y, 1, 2);
                x = (time + j * 2 + i * 48) % (GameScreen.screenWidth);
                x = ((i % 2 == 1) ? (GameScreen.screenWidth - 1 - x) : x);
                g.fillRect(x, h * i + h / 2, 2, 1);
            }
        }
    }

    /**
     * Stage intro. While loadCommon runs it only ramps in a solid colour over 400 time units.
     * Afterwards it draws the grid, a progress bar of time / 400 of the width (time 200 fills
     * half), and lines that type out one character per 5 time units, starting at 0, 30, 65, 100,
     * 200 and 270; the line starting at 30 shows 5 characters at time 55. Tutorials show only the
     * first two lines.
     */
    public final void renderOverlay(Graphics g, int time) {
        String text;
        int x;
        Object obj = null;
        int h = GameScreen.screenHeight / 8;
        if (loadingCommon) {
            int red = time * 145 / 400;
            if (red > 153) {
                red = 153;
            }
            int green = time * 193 / 400;
            if (green > 193) {
                green = 193;
            }
            int blue = time * 3 / 400;
            if (blue > 3) {
                blue = 3;
            }
            g.setColor(red, green, blue);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(0);
            g.fillRect(0, GameScreen.screenHeight - 5, GameScreen.screenWidth, 5);
            return;
        }
        g.setColor(9552131);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawSky(g, time);
        g.setColor(0);
        g.fillRect(0, GameScreen.screenHeight - 5, GameScreen.screenWidth, 5);
        g.setColor(16777215);
        g.fillRect(0, GameScreen.screenHeight - 4, (time << 10) / 400 * GameScreen.screenWidth >> 10, 4);

        // The stage count is out of 4 for tutorials and 15 otherwise; the title string index is 40
        // or 25 plus the stage.
        text = new StringBuffer(String.valueOf(Globals.strings[tutorial ? 45 : 44])).append(" ").append(stage + 1)
                .append("/").append(tutorial ? 4 : 15).toString();
        x = (GameScreen.screenWidth - Level.textWidth(text)) / 2;
        Level.drawText(g, text.substring(0, Globals.max(Globals.min(time / 5, text.length()), 0)), x, h * 1);

        text = Globals.strings[(tutorial ? 40 : 25) + stage];
        x = (GameScreen.screenWidth - Level.textWidth(text)) / 2;
        Level.drawText(g, text.substring(0, Globals.max(Globals.min((time - 30) / 5, text.length()), 0)), x,
                h * 1 + 16);

        if (tutorial) {
            return;
        }

        text = Globals.strings[46];
        x = (GameScreen.screenWidth - Level.textWidth(text)) / 2;
        Level.drawText(g, text.substring(0, Globals.max(Globals.min((time - 65) / 5, text.length()), 0)), x, h * 3);

        text = Globals.strings[mode == 0 ? 47 : mode == 1 ? 48 : mode == 2 ? 49 : 50];
        x = (GameScreen.screenWidth - Level.textWidth(text)) / 2;
        Level.drawText(g, text.substring(0, Globals.max(Globals.min((time - 100) / 5, text.length()), 0)), x,
                h * 3 + 16);

        text = new StringBuffer(String.valueOf(objectives)).append(" ")
                .append(Globals.strings[objectives > 1 ? 52 : 51]).toString();
        x = (GameScreen.screenWidth - Level.textWidth(text)) / 2;
        Level.drawText(g, text.substring(0, Globals.max(Globals.min((time - 200) / 5, text.length()), 0)), x, h * 5);

        text = "";
        if (mode == 0 && Player2.targetCount != -1) {
            text = new StringBuffer(String.valueOf(Globals.strings[53])).append(" ").append(Player2.targetCount)
                    .append(" ").append(Globals.strings[Player2.targetCount > 1 ? 55 : 54]).toString();
        } else if (mode == 4 && Player2.targetCount != -1) {
            text = new StringBuffer(String.valueOf(Globals.strings[56])).append(" ").append(Player2.targetCount - 1)
                    .append(" ").append(Globals.strings[Player2.targetCount != 2 ? 58 : 57]).toString();
        }
        if (!text.equals("")) {
            x = (GameScreen.screenWidth - textWidth(text)) / 2;
            drawText(g, text.substring(0, Globals.max(Globals.min((time - 270) / 5, text.length()), 0)), x,
                    h * 5 + 12);
        }
    }

    /**
     * Shows mode 0's weapon seconds, blinking every 4 spawnTimer values at 2 or less and every 10
     * at 3 to 5, and three lights 19 pixels apart in lightOrder's order. Lights before lightsDone
     * use frame 2 with a tick, the one at lightsDone alternates every 8 values of spawnTimer, and
     * later ones use frame 1.
     */
    private static void drawWeaponBar(Graphics graphics) {
        int seconds = weaponTimer / 32;
        boolean visible;
        if (seconds <= 2) {
            visible = spawnTimer % 4 < 2;
        } else if (seconds <= 5) {
            visible = spawnTimer % 10 < 5;
        } else {
            visible = true;
        }
        if (visible) {
            drawBigNumber(graphics, lightsX + 11, lightsY + 35, seconds, 2);
        }
        int x = lightsX;
        for (int i = 0; i < 3; i++) {
            int frame = i == lightsDone && (spawnTimer & 0xf) < 8 || lightsDone > i ? 2 : 1;
            byte color = lightOrders[lightOrder][i];
            lights[color].draw(graphics, x, lightsY, frame, false);
            if (lightsDone > i) {
                lightOk.draw(graphics, x + 3, lightsY + 4, 1, false);
            }
            x += 19;
        }
    }

    /**
     * Draws exactly nd digits right to left from fontSmall, whose glyphs are stacked 14 pixels
     * apart; digit d is glyph row d + 26, the same slot drawText uses for digits, shown through an
     * 8-by-14 clip. Extra high digits are dropped and missing ones show 0: n 7 with nd 2 shows 07,
     * n 123 shows 23.
     */
    private static void drawSmallNumber(Graphics g, int px, int py, int n, int nd) {
        int fw = 6;
        int fh = 14;
        px += (nd - 1) * fw;
        while (nd-- > 0) {
            int nn = n % 10;
            g.setClip(px, py, fw + 2, fh);
            fontSmall.draw(g, px, py - (nn + 26) * fh, 1, false);
            if (nd > 0) {
                n /= 10;
                px -= fw;
            }
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Same right-to-left scheme as drawSmallNumber, but digitsBig holds digits side by side 16
     * pixels apart, so digit d is shifted left by 16d under a 16-by-14 clip.
     */
    public static final void drawBigNumber(Graphics g, int px, int py, int n, int nd) {
        int fw = 16;
        int fh = 14;
        px += (nd - 1) * fw;
        while (nd-- > 0) {
            int nn = n % 10;
            g.setClip(px, py, fw, fh);
            digitsBig.draw(g, px - (nn * fw), py, 1, false);
            if (nd > 0) {
                n /= 10;
                px -= fw;
            }
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Glyph index for fontSmall and glyphWidths: A to Z give 1 to 26, 0 to 9 give 27 to 36,
     * characters whose low byte is 192 to 223 give 49 to 80, the listed punctuation has fixed
     * slots, and anything else, lowercase included, gives 0.
     */
    private static int charIndex(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 64;
        }
        if (c >= '0' && c <= '9') {
            return 26 + (c - 48 + 1);
        }
        // The byte cast keeps the low 8 bits, so 192 reads as -64; -64 - 192 + 49 = -207 wraps to
        // 49 in the final cast.
        if ((byte) c >= -64 && (byte) c <= -33) {
            return (byte) ((byte) c - 192 + 49);
        }
        switch (c) {
            case '!':
                return 43;
            case '"':
                return 39;
            case '\'':
                return 44;
            case '(':
                return 45;
            case ')':
                return 46;
            case ',':
                return 38;
            case '.':
                return 37;
            case '/':
                return 41;
            case ':':
                return 40;
            case '?':
                return 42;
            case '{':
                return 82;
            case '}':
                return 83;
            case '\u00a1':
                return 47;
            default:
                return 0;
        }
    }

    /**
     * Sums glyph width minus one per character, the advance drawText uses, so centring with it
     * matches the drawn text.
     */
    public static final int textWidth(String s) {
        int w = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            w += glyphWidths[charIndex(s.charAt(i))] - 1;
        }
        return w;
    }

    /**
     * Each glyph is clipped to its cell while fontSmall is shifted up by (index - 1) * 14, so
     * index 1 sits at the top of the sheet; the clip is reset to the full screen at the end.
     */
    public static void drawText(Graphics g, String text, int x, int y) {
        int c = 0, len = text.length();
        int fh = 14;
        for (int i = 0; i < len; i++) {
            c = charIndex(text.charAt(i));
            g.setClip(x, y, glyphWidths[c], fh);
            fontSmall.draw(g, x, y - ((c - 1) * fh), 1, false);
            x += glyphWidths[c] - 1;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Advanced once per rendered frame while deathTimer is positive: every 3 frames shows the next
     * explosion frame, up to frame 7, on black. At deathTimer 30 the player respawns with speed
     * and motion reset, recoverTimer -50 and a banner, and deathTimer -1 lets update resume.
     */
    private static void drawFadeIn(Graphics g) {
        Player2.deathTimer++;
        int seq;
        if ((seq = Player2.deathTimer / 3) >= 10) {
            showMessage(Globals.strings[70]);
            Player2.respawn();
            Player2.respawned = true;
            Player2.deathTimer = -1;
            Player2.speed = 0;
            Player2.resetMotion();
            Player2.recoverTimer = -50;
            return;
        }
        if (seq > 6) {
            seq = 6;
        }
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        Player2.explosion.draw(g, (w - Player2.explosion.dims[2]) / 2, (h - Player2.explosion.dims[3]) / 2, seq + 1,
                false);
    }

    // Projects track samples onto the 80 road rows and interpolates rows that were skipped.
    private static void computeColumns() {
        rowDepth[99] = 99;
        int prevRow = -9999;
        firstRow = 80;
        // Probe depth is 128 times an 80th of rowDistances[79] ahead of the camera; curve and
        // height there become the bases each row is measured from.
        int probeZ = 128 * (rowDistances[79] / 80) + cameraZ;
        heightSlope = (terrainSlope(probeZ + 8192) - terrainSlope(probeZ)) / 8;
        curveBase = terrainHeight(probeZ);
        curveDelta = terrainHeight(probeZ + 32768) - curveBase;
        backgroundX = curveDelta * 4;
        heightBase = terrainSlope(probeZ) + (Player2.viewY >> 2) + cameraYOffset;
        int prevDepth = 0;
        int prevStep = 0;
        int prevDistance = 0;
        edgeCount = 0;
        topRow = 79;
        // Samples run from i = 99, the nearest since step = distance / i is smallest there, to i =
        // 7, the farthest; each projects to a screen row from its height over heightBase, tilted
        // by heightSlope.
        for (int i = 99; i > 0; i--) {
            int distance;
            if ((distance = rowDistances[i]) > 0) {
                int step = distance / i;
                int sampleZ = 128 * step;
                int height = terrainSlope(sampleZ + cameraZ) - heightBase;
                int row = 128 * Globals.div(distance - (height - Globals.mul(step, heightSlope) * 32), rowScales[i]) >> 10;
                // A sample counts only if it or the previous one is not below topRow. If the row
                // moves down while going farther, farther road projects lower than nearer road,
                // and the previous row is recorded as an edge.
                if (row <= topRow || prevRow <= topRow) {
                    if (row > prevRow && prevRow != -9999) {
                        edgeZ[edgeCount] = sampleZ;
                        edgeRow[edgeCount] = (byte) prevRow;
                        if (edgeCount < 31) {
                            edgeCount++;
                        }
                    } else if (row >= 0 && row <= topRow && prevRow >= 0 && prevRow < 100) {
                        rowDepth[row] = i << 10;
                        rowStep[row] = step;
                        rowDistance[row] = distance;
                        if (firstRow > row) {
                            firstRow = row;
                        }
                        // Gap of 2: for prevRow 50 and row 48, row 49 gets the mean of both
                        // samples.
                        if (row == prevRow - 2) {
                            if (row + 1 <= topRow) {
                                rowDepth[row + 1] = (prevDepth + rowDepth[row]) / 2;
                                rowStep[row + 1] = (prevStep + step) / 2;
                                rowDistance[row + 1] = (prevDistance + distance) / 2;
                            }
                        } else if (row == prevRow - 3) {
                            int deltaDepth = (prevDepth - rowDepth[row]) / 3;
                            int deltaStep = (prevStep - step) / 3;
                            int deltaDistance = (prevDistance - distance) / 3;
                            if (row + 1 <= topRow) {
                                rowDepth[row + 1] = deltaDepth + rowDepth[row];
                                rowStep[row + 1] = deltaStep + step;
                                rowDistance[row + 1] = deltaDistance + distance;
                            }
                            if (row + 2 <= topRow) {
                                rowDepth[row + 2] = prevDepth - deltaDepth;
                                rowStep[row + 2] = prevStep - deltaStep;
                                rowDistance[row + 2] = prevDistance - deltaDistance;
                            }
                        } else if (row <= prevRow - 4 && row > prevRow - 20) {
                            int gap = prevRow - row;
                            int deltaDepth = (prevDepth - rowDepth[row]) / gap;
                            int deltaStep = (prevStep - step) / gap;
                            int deltaDistance = (prevDistance - distance) / gap;
                            int depth = rowDepth[row] + deltaDepth;
                            int stepValue = rowStep[row] + deltaStep;
                            int dist = rowDistance[row] + deltaDistance;
                            for (int k = 1; k < gap; k++) {
                                int target;
                                if ((target = row + k) <= topRow) {
                                    rowDepth[target] = depth;
                                    rowStep[target] = stepValue;
                                    rowDistance[target] = dist;
                                }
                                depth += deltaDepth;
                                stepValue += deltaStep;
                                dist += deltaDistance;
                            }
                        }
                    }
                }
                // topRow only rises, so later samples below it are treated as hidden.
                if (row < topRow && row >= 0) {
                    topRow = row;
                }
                prevRow = row;
                prevStep = step;
                prevDistance = distance;
                // Depth is stored as the sample index scaled by 1024.
                prevDepth = i << 10;
            }
        }
    }

    // Renders the road rows into the frame buffer.
    private static void drawTerrain() {
        int width = GameScreen.screenWidth;
        int widthFp = width << 10;
        // fogDistance adds gapStep on each consecutive row of kind 1 or 2 and resets on kind 0;
        // from 3072 on, gap fills switch from tileColorsB to tileColorsAlt. gapStep is the step of
        // the first row of each such run.
        int fogDistance = 0;
        int gapStep = 1024;
        int wasGap = 0;
        // Rows run from the top of the band down, skipping rows above topRow and rows with no
        // distance set.
        for (int row = firstRow; row < 80; row++) {
            if (row < topRow) {
                continue;
            }
            int depth = rowDepth[row];
            int distance;
            if ((distance = rowDistance[row]) <= 0) {
                continue;
            }
            int step = rowStep[row];
            int offsetZ = 128 * step;
            int sampleZ = offsetZ + cameraZ;
            // span is the road width in pixels scaled by 1024; left centres it, then shifts it by
            // the camera plus the curve, scaled by depth over distance.
            int span = Globals.div(131072, step);
            // The curve at this depth, less its linear trend from the probe and the probe's own
            // offset.
            int curve = terrainHeight(sampleZ) - Globals.mul(offsetZ - 32768, curveDelta / 32) - curveBase;
            int left = ((widthFp - span) / 2 - Globals.div(Globals.mul(cameraX + curve, depth), distance)) >> 10;
            int count = span >> 10;
            int texPos = 0;
            // Left clipping advances texPos by one step per hidden pixel; right clipping shortens
            // count.
            if (left < 0) {
                texPos = 0 + -left * step;
                count -= -left;
                left = 0;
            }
            if (left + count >= width) {
                count = width - left;
            }
            int right = left + count;
            int segment;
            if ((segment = (sampleZ >> 10) / 32) >= segmentCount) {
                segment -= segmentCount;
            }
            byte tileType = segmentTypes[segment];
            byte kind = tileKind[tileType];
            // Texture row inside each tile: the unit position within the current segment, 0 to 31.
            int column = (sampleZ >> 10) % 32;
            if (kind != 0 && wasGap == 0) {
                gapStep = (sampleZ - cameraZ) / 128;
            }
            // For kinds 0 and 2 only pixels between the old left edge and the new one get the
            // verge colour; pixels farther out already hold it. For kind 1 the whole left side
            // gets the gap colour and rowLeft becomes 0, so the next normal row repaints its full
            // verge.
            if (kind != 1) {
                short edge;
                if ((edge = rowLeft[row]) < left) {
                    int fillPos = row * width + edge;
                    int color = tileColors[theme];
                    for (int n = left - edge; n > 0; n--) {
                        frameBuffer[fillPos++] = color;
                    }
                }
            } else if (rowLeft[row] != -1) {
                int fillPos = row * width;
                rowLeft[row] = 0;
                int color = (fogDistance < 3072 ? tileColorsB : tileColorsAlt)[theme];
                for (int n = left - 1; n >= 0; n--) {
                    frameBuffer[fillPos++] = color;
                }
            }
            int remaining = count;
            int layoutBase = tileType * 4;
            int columnOffset = column * 32;
            int pos = row * width + left;
            // Each lane covers 32768 of texPos, 32 texels scaled by 1024. texPos advances by step
            // per pixel, and after each lane 32768 is taken off so the remainder carries into the
            // next; lanes with tile 99 get the gap colour.
            for (int lane = 0; lane < 4; lane++) {
                byte tile = tileLayout[layoutBase + lane];
                // Offset 1024 * tile + 32 * column, scaled by 1024 so texPos can be added before
                // shifting back to a texel index.
                int tileBase = columnOffset + tile * 1024 << 10;
                if (tile != 99) {
                    for (; texPos < 32768 && remaining-- > 0; texPos += step) {
                        frameBuffer[pos++] = tilePixels[tileBase + texPos >> 10];
                    }
                } else if (rowLeft[row] != -1) {
                    int color = (fogDistance < 3072 ? tileColorsB : tileColorsAlt)[theme];
                    for (; texPos < 32768 && remaining-- > 0; texPos += step) {
                        frameBuffer[pos++] = color;
                    }
                }
                texPos -= 32768;
            }
            // Right side mirrors the left: only pixels out to the old right edge are repainted,
            // or, for kind 1, everything to the screen edge with rowRight reset to full width.
            if (kind != 1) {
                short edge;
                if ((edge = rowRight[row]) > right) {
                    int color = tileColors[theme];
                    for (int n = edge - right; n > 0; n--) {
                        frameBuffer[pos++] = color;
                    }
                }
            } else if (rowLeft[row] != -1) {
                rowRight[row] = (short) width;
                int color = (fogDistance < 3072 ? tileColorsB : tileColorsAlt)[theme];
                for (int n = width - right; n > 0; n--) {
                    frameBuffer[pos++] = color;
                }
            }
            if (kind != 0) {
                fogDistance += gapStep;
                wasGap = 1;
            } else {
                fogDistance = 0;
                wasGap = 0;
            }
            // Only kinds 0 and 2 record their edges; after a kind-1 row, rowLeft 0 and rowRight
            // screenWidth force a full verge repaint next time.
            if (kind != 1) {
                rowLeft[row] = (short) left;
                rowRight[row] = (short) right;
            }
        }
    }

    /**
     * Curve offset at scaled depth p: unit t = p >> 10, segment t / 32 and position t mod 32,
     * interpolated linearly. The segment wraps once past the track end, so p must stay below twice
     * trackLength. For p = 33 << 10 it returns curveX[1] + curveXStep[1].
     */
    public static final int terrainHeight(int p) {
        int t;
        int d = (t = p >> 10) >> 5;
        int r = t & 0x1f;
        if (d >= segmentCount) {
            d -= segmentCount;
        }
        return curveX[d] + curveXStep[d] * r;
    }

    /**
     * Height at scaled depth p, found like terrainHeight from heightY. In mode 1 it also subtracts
     * p / 8 plus position / 8, so the value falls steadily as p grows; p = 8192, unit 8, subtracts
     * 1024 + 1.
     */
    public static final int terrainSlope(int p) {
        int t;
        int d = (t = p >> 10) >> 5;
        int r = t & 0x1f;
        if (d >= segmentCount) {
            d -= segmentCount;
        }
        if (mode == 1) {
            return heightY[d] + heightYStep[d] * r - ((p >> 3) + (r >> 3));
        }
        return heightY[d] + heightYStep[d] * r;
    }
}
