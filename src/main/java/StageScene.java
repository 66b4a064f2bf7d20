/*
 * Runs one stage of a pseudo-3D racing game from loading to per-frame play, keeping all of its
 * state in static fields. startStage calls loadStage to read the stage file, and only then loads
 * the sprites, object pools and buffers that depend on the world type and mode read from that
 * file. Each frame, update moves the camera to the player, retires objects the camera has passed,
 * spawns scheduled ones, runs the mode rules and resolves at most one collision. draw then
 * rasterises the road into an 80-row pixel buffer and layers the background, objects, HUD,
 * messages and menu over it. The drawing helpers share the column tables, clip tables and glyph
 * tables kept here.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Implements Drawable, but its instance methods read only static fields, so any instance draws the
 * same stage.
 */
public final class StageScene implements Drawable {
    /**
     * Gives the progress total for each mode value, and loadStage adds 2000 to it for tutorials.
     * For mode 3 the total is 0, or 2000 in a tutorial.
     */
    public static final int[] loadSizes = {42980, 34965, 34965, 0, 52965};
    /**
     * Each loading method sets this to a new ResourceLoader at its start and nulls it at its end.
     * The static ResourceLoader calls in between do not read it.
     */
    public static ResourceLoader loader;
    /**
     * loadSprites sets this, and loadStage clears it once the stage header is read. While it is
     * true, drawFrame paints the plain fading screen instead of the stage intro text.
     */
    public static boolean loadingScreen;
    /**
     * Zero-based. The stage file name and the intro screen both use stageIndex + 1.
     */
    public static int stageIndex;
    public static int worldType;
    /**
     * Read from the stage file. It selects the sprites loaded in startStage, the per-frame rules
     * in updateMode, the HUD in draw and the intro hint. startStage sets it to -1 before loading.
     */
    public static int mode;
    /**
     * Has more than one use. In mode 2 it is the remaining count shown on screen. In modes 0, 1
     * and 4 it is a blink or pulse counter that runs down to zero.
     */
    public static int pulseTimer;
    /**
     * In mode 2, updateMode restarts this at 40 once it has gone below zero. A countdown step
     * therefore takes 42 updates, and draw also reads this value as a blink phase.
     */
    public static int hudTimer;
    /**
     * A signed byte from the stage file, shown on the intro screen. The value -1 means no file has
     * been read.
     */
    public static int lapTotal;
    public static int lapCount;
    /**
     * Keeps the starting count that the stage file gives for mode 2.
     */
    public static int bonusStep;
    public static boolean tutorial;
    /**
     * The values used here are: 0 for normal play; 5 and 6 while the menu band is shown (update
     * then runs only updateMenu); 2 once a mode goal is reached; 1 and 4 as set by updateMenu.
     */
    public static int menuState;
    /**
     * startStage sets this to 80 and updateCountdown counts it down to 0, at which point the race
     * starts. A negative value is counted up toward 0 by update without running either routine.
     */
    public static int launchTimer;
    
    /**
     * Each of these tables holds one packed RGB value for each worldType, 0 to 2. skyColors fills
     * the area above the background image.
     */
    public static final int[] skyColors = {12182527, 146024, 11135999};
    /**
     * Fills the road margins on screen lines whose route has a gearSequenceB value other than 1.
     */
    public static final int[] groundColors = {13601907, 10655633, 11908653};
    /**
     * Used for gap and margin fills once groundSfxTimer reaches 3 * 1024 within a run of lines.
     */
    public static final int[] dustColors = {7554861, 5326396, 7492664};
    /**
     * Used for gap and margin fills while groundSfxTimer is still below 3 * 1024.
     */
    public static final int[] shadowColors = {10053445, 9471096, 10581340};
    public static final int[] horizonColors = {12422244, 12103593, 12624762};
    
    /**
     * After loading, startStage points this at backgroundSprites[worldType].
     */
    private static SpriteSheet currentBackground = null;
    private static SpriteSheet[] backgroundSprites = new SpriteSheet[3];
    /**
     * Holds only the last tile sheet loaded for each world. The pixels of all seven tiles are
     * copied into tilePixels as they load.
     */
    private static SpriteSheet[] tileSprites = new SpriteSheet[3];
    /**
     * Seven 32x32 tiles stored one after another, with tile i starting at offset 1024 * i and each
     * tile's rows 32 ints apart. Allocated once and reused across stages.
     */
    private static int[] tilePixels = null;
    /**
     * The ground area: 80 rows of screenWidth ARGB ints, with row sy starting at sy * screenWidth.
     * draw copies it to the bottom 80 screen lines.
     */
    private static int[] frameBuffer = null;
    
    /**
     * The camera coordinates use 10 fraction bits, so 1024 is one world unit. cameraZ follows the
     * player's scrollX.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    /**
     * drawTrack sets this to four times horizonXStep, which slides the background sideways as the
     * track curves.
     */
    public static int scrollOffset;
    public static int roadOffset;
    /**
     * The screen line within the ground buffer, 0 to 79, of the highest projected track row.
     * drawTrack resets it to 80 each frame. draw clips the ground below it and places the
     * background above it.
     */
    public static int horizonY;
    /**
     * These five tables are indexed by ground screen line. drawTrack fills depth, bottom and
     * height: columnDepth holds the table row << 10, columnBottom the per-pixel texture step, and
     * columnHeight the projection value. The two clip tables remember each line's previous road
     * span.
     */
    public static int[] columnDepth = null;
    public static int[] columnBottom = null;
    public static int[] columnHeight = null;
    public static int[] columnClipTop = null;
    public static int[] columnClipBottom = null;
    /**
     * horizonXBase is the track x at the reference depth, and horizonXStep is how much that x
     * changes over the next 32 units.
     */
    public static int horizonXBase;
    public static int horizonXStep;
    /**
     * The track height change per unit just ahead of the camera. It tilts each projected row in
     * drawTrack.
     */
    public static int slopeStep;
    /**
     * The height reference that each row's track height is measured against. It includes posZ / 4
     * of the player.
     */
    public static int horizonZBase;
    public static int segmentCount;
    /**
     * The track length in world z. Each segment is 32 units, so 100 segments give 100 * 32 << 10 =
     * 3276800.
     */
    public static int segmentLength;
    
    /**
     * Track x and height at the start of each segment. The slope arrays hold the change per unit
     * within a segment, and trackX and trackY interpolate from both.
     */
    private static int[] segmentX;
    private static int[] segmentSlopeX;
    private static int[] segmentY;
    private static int[] segmentSlopeY;
    /**
     * The route index of each segment. It selects four tileMap entries and one gearSequenceB
     * entry.
     */
    public static int[] segmentTypes;
    
    /**
     * Up to 32 live objects, null past actorCount. After each update they are ordered with the
     * farthest first, so the nearest objects sit at the end.
     */
    public static TrackObject[] actors;
    /**
     * Each pool is preallocated. spawn takes the first entry whose active flag is false, and
     * removeActor clears that flag again. Spawn types 5 and 7 share obstacles, and beamPool has a
     * single entry.
     */
    private static MiniwokEnemy[] miniwokPool;
    private static CreditsScene[] pickupPool;
    private static ScorpionEnemy[] scorpionPool;
    private static RotorEnemy[] rotorPool;
    private static FenceObject[] fencePool;
    public static Bomb[] obstacles;
    private static DisarmItem[] disarmItemPool;
    private static BeamEffect[] beamPool;
    
    /**
     * The number of non-null entries at the front of actors.
     */
    public static int actorCount;
    /**
     * The spawn schedule is kept as parallel arrays read from the stage file. Positions are in
     * whole z units, and lanes and heights are shifted left by 10 when spawned. spawnIndex is the
     * next entry and wraps to 0 after the last.
     */
    private static int spawnCount;
    private static int spawnIndex;
    private static int[] spawnTypes;
    private static int[] spawnLanes;
    private static int[] spawnHeights;
    private static int[] spawnPositions;
    
    /**
     * drawTrack records up to 32 rows here that project lower on screen than the row before them,
     * together with their depth and the previous row's line. Once 31 are stored, the last slot is
     * overwritten.
     */
    public static int[] gapX = null;
    public static int[] gapY = null;
    public static int gapCount;
    
    /**
     * These are all six orders of the three lights. disarmSequence picks a row, and each entry
     * picks a lightSprites index.
     */
    public static final int[][] disarmSequences = {
        {0, 1, 2}, {0, 2, 1}, {1, 0, 2},
        {1, 2, 0}, {2, 0, 1}, {2, 1, 0}
    };
    
    /**
     * While this is set in mode 0, updateMode runs updateDisarm and draw shows the light
     * indicator.
     */
    public static boolean disarmEnabled = false;
    /**
     * Counts down once per update in updateDisarm. Every 32 ticks make one displayed unit, and
     * reaching 0 triggers the explosion path.
     */
    public static int countdownTimer = 0;
    /**
     * In mode 0, the number of updates to wait before trying the next disarm-item spawn.
     * drawDisarmIndicator also reads it as a blink phase.
     */
    public static int shakeTimer;
    public static int disarmSequence;
    /**
     * The number of lights in the current sequence already completed. drawDisarmIndicator marks
     * lights below this index as done.
     */
    public static int disarmStep;
    /**
     * While this is above zero, draw shows only Bomb.drawFlash.
     */
    public static int overlayTimer;
    public static int targetBonus;
    /**
     * In mode 1, updateMode raises the displayed bonusCounter toward targetBonus by 5 per update,
     * so from 0 to 23 it shows 5, 10, 15, 20, 23.
     */
    public static int bonusCounter;
    /**
     * 0 means off. 1 is armed by a type-1 spawn with negative height, and 2 means pickups are
     * being dropped. bonusStart and bonusEnd are segment indices.
     */
    public static int speedState;
    public static int bonusStart;
    public static int bonusEnd;
    /**
     * Whether a shape-8 object was touched in the previous update. collectBonus and the objective
     * sound fire only on the first frame of a contact.
     */
    public static boolean hitFlag;
    
    /**
     * loadSprites loads these sounds, and unloadStage(true) releases and nulls them.
     */
    public static SoundPlayer fuzzSound;
    public static SoundPlayer objectiveSound;
    public static SoundPlayer collectSound;
    public static SoundPlayer smallJumpSound;
    public static SoundPlayer bigJumpSound;
    public static SoundPlayer jumpPadSound;
    public static SoundPlayer fallSound;
    public static SoundPlayer explodeSound;
    public static SoundPlayer countdownSound;
    public static SoundPlayer collisionSound;
    public static SoundPlayer dieSound;
    public static SoundPlayer shootSound;
    
    /**
     * -1 means no message, 0 sliding in, 2 holding and 1 sliding out. messageX is the text's
     * centre, and messageTimer is a slide offset or hold counter depending on the state.
     */
    public static int messageState;
    public static int messageX;
    public static int messageTimer;
    public static int messageWidth;
    public static String messageText;
    /**
     * Holds at most one queued message. The empty string means none, and a newer showMessage call
     * replaces an older queued one.
     */
    public static String pendingMessage = "";
    
    public static SpriteSheet bigDigits = null;
    public static SpriteSheet font = null;
    public static SpriteSheet lifeHud = null;
    public static SpriteSheet lifeBackground = null;
    public static SpriteSheet bombCountSprite = null;
    /**
     * Loaded only in mode 0. disarmSequences entries index into this array.
     */
    private static SpriteSheet[] lightSprites = new SpriteSheet[3];
    private static SpriteSheet lightOkSprite = null;
    private static SpriteSheet speedometerSprite = null;
    private static SpriteSheet readySprite = null;
    private static SpriteSheet menuBlackSprite = null;
    private static SpriteSheet menuButtonsSprite = null;
    
    /**
     * startStage computes these HUD positions from the screen size.
     */
    public static int hudY;
    public static int hudX;
    private static int bombHudX;
    private static int bombHudY;
    private static int dialogX;
    private static int dialogY;
    public static int speedMeterX;
    public static int speedMeterY;
    private static int gearX;
    private static int gearY;
    /**
     * While this is above zero, the life icon is drawn on 3 frames of every 6.
     */
    public static int flashTimer;
    /**
     * Advanced by 10 per menu update and wrapped below 512. drawMenu turns it into a pulsing
     * highlight.
     */
    public static int menuPhase;
    public static int menuSelection;
    /**
     * Opening starts at 32 and steps down by 4 to 0. Closing starts at -1 and steps down by 4
     * until it is -32 or less. drawMenu draws a band 32 - |menuWipe| pixels high.
     */
    public static int menuWipe;
    
    /**
     * Four entries for each of 20 routes, one per lane column across the road. Each entry is a
     * tile index 0 to 6 into tilePixels, or 99 for no tile. A 99 entry is drawn in the shadow or
     * dust colour, and isOpenSpot reports it as open.
     */
    public static final int[] tileMap = {
        0, 1, 2, 3, 99, 1, 2, 3,
        0, 99, 2, 3, 0, 1, 99, 3,
        0, 1, 2, 99, 6, 99, 99, 99,
        99, 6, 99, 99, 99, 99, 6, 99,
        99, 99, 99, 6, 99, 99, 99, 99,
        99, 1, 2, 99, 99, 0, 3, 99,
        4, 1, 2, 3, 0, 4, 2, 3,
        0, 1, 4, 3, 0, 1, 2, 4,
        0, 4, 4, 3, 5, 1, 2, 3,
        0, 5, 2, 3, 0, 1, 5, 3,
        0, 1, 2, 5, 0, 99, 99, 3,
        0, 4, 4, 3, 0, 99, 99, 3,
        4, 99, 99, 99, 99, 4, 99, 99,
        99, 99, 4, 99, 99, 99, 99, 4,
        5, 99, 99, 99, 99, 5, 99, 99,
        99, 99, 5, 99, 99, 99, 99, 5,
        99, 5, 2, 99, 99, 1, 99, 3,
        0, 99, 2, 99, 0, 99, 2, 4,
        4, 1, 99, 3, 6, 99, 99, 6,
        0, 1, 2, 3, 0, 4, 4, 3
    };

    /**
     * One value per route, 0, 1 or 2. Any non-zero value starts or continues the colour-band run
     * in drawTrack. The value 1 also fills both margins with the band colour and stops the clip
     * tables from being updated.
     */
    public static final int[] gearSequenceB = {
        0, 2, 2, 2, 2, 1, 1, 1, 1, 1,
        1, 1, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 2, 2, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 2, 2, 1, 1, 1
    };

    /**
     * Projection values for table rows 1 to 99, where rows with small indices are far away.
     * Entries of 0 or less make drawTrack skip that row. perspectiveDelta gives the divisor for
     * each row.
     */
    public static final int[] perspectiveNear = {
        -1, -1, -1, -1, -1, -1, -1, 185599, 94226, 69479, 57562, 50492, 45798, 42449, 39936, 37983,
        36419, 35137, 34071, 33169, 32394, 31722, 31134, 30614, 30151, 29738, 29367, 29031, 28723, 28444, 28189,
        27953, 27734, 27531, 27344, 27171, 27008, 26855, 26712, 26578, 26452, 26333, 26221, 26114, 26013, 25918,
        25826, 25740, 25658, 25580, 25503, 25432, 25364, 25297, 25235, 25175, 25117, 25061, 25007, 24956, 24907,
        24857, 24811, 24767, 24725, 24684, 24643, 24604, 24567, 24531, 24495, 24461, 24429, 24396, 24366, 24335,
        24305, 24276, 24249, 24222, 24194, 24169, 24145, 24121, 24097, 24074, 24051, 24029, 24007, 23987, 23966,
        23946, 23927, 23908, 23890, 23871, 23853, 23836, 23819, 23802, 23786, 23771, 23754, 23739, 23725, 23710,
        23695, 23681, 23667, 23654, 23640, 23627, 23614, 23603, 23589, 23577, 23565, 23553, 23543, 23531, 23519,
        23509, 23499, 23489, 23478, 23468, 23458, 23448, 23438, 23429, 23421, 23410, 23402, 23393, 23383, 23375,
        23366, 23358, 23351, 23342, 23334, 23327, 23319, 23310, 23303, 23297, 23290, 23283, 23274, 23266, 23259,
        23252, 23246, 23239, 23234, 23229, 23222, 23215, 23208, 23201
    };

    public static final int[] perspectiveDelta = {
        -1, -1, -1, -1, -1, -1, -1, 3266554, 1439088, 944150, 705810, 564404, 470530, 403550, 353298,
        314232, 282952, 257316, 235998, 217944, 202440, 189010, 177246, 166842, 157594, 149332, 141920, 135188,
        129034, 123458, 118358, 113632, 109246, 105200, 101460, 97992, 94728, 91668, 88812, 86126, 83610, 81230,
        78986, 76844, 74838, 72934, 71098, 69364, 67732, 66168, 64638, 63210, 61850, 60524, 59266, 58076, 56920,
        55798, 54710, 53690, 52704, 51718, 50800, 49916, 49066, 48250, 47434, 46652, 45904, 45190, 44476, 43796,
        43150, 42504, 41892, 41280, 40668, 40090, 39546, 39002, 38458, 37948, 37472, 36996, 36520, 36044, 35602,
        35160, 34718, 34310, 33902, 33494, 33120, 32746, 32372, 31998, 31624, 31284, 30944, 30604, 30298, 29992,
        29652, 29346, 29074, 28768, 28462, 28190, 27918, 27646, 27374, 27102, 26864, 26626, 26354, 26116, 25878,
        25640, 25436, 25198, 24960, 24756, 24552, 24348, 24144, 23940, 23736, 23532, 23328, 23158, 22988, 22784,
        22614, 22444, 22240, 22070, 21900, 21730, 21594, 21424, 21254, 21118, 20948, 20778, 20642, 20506, 20370,
        20234, 20064, 19894, 19758, 19622, 19486, 19350, 19248, 19146, 19010, 18874, 18738, 18602
    };

    /**
     * Indexed by glyphIndex. Each entry is one more than the pixel advance of that glyph.
     */
    public static final int[] glyphAdvance = {
        7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 7, 7, 7, 10, 7, 7, 7, 7, 7, 7, 8, 7, 7, 10, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 4, 4, 7, 4, 10, 7, 4, 4, 8, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 10, 10, 10
    };

    /**
     * Clears the key state so that a key held during loading does not act on the first frame.
     */
    public StageScene() {
        MainCanvas.keyState = 0;
    }

    /**
     * Loads the two sheets used for text and big numbers. If loading throws, a field not yet
     * assigned keeps its previous value. The three slot arrays are cleared so the next startStage
     * loads fresh sheets.
     */
    public static void loadHudSprites() {
        loader = new ResourceLoader();
        try {
            bigDigits = ResourceLoader.loadSpriteSheet("/big_digits.s2", false, bigDigits);
            font = ResourceLoader.loadSpriteSheet("/font.s2", false, font);
        } catch (IOException e) {}
        loader = null;
        for (int i = 0; i < 3; i++) backgroundSprites[i] = null;
        for (int i = 0; i < 3; i++) lightSprites[i] = null;
        for (int i = 0; i < 3; i++) tileSprites[i] = null;
    }

    /**
     * Loads the shared HUD sprites and all sounds before any stage is started. An IOException
     * skips the remaining loads in the try block, but FenceObject.loadSprites still runs.
     */
    public static void loadSprites() {
        loadingScreen = true;
        loader = new ResourceLoader();
        ResourceLoader.startProgress(7078 + 1);
        try {
            lifeHud = ResourceLoader.loadSpriteSheet("/life.s2", false, lifeHud);
            readySprite = ResourceLoader.loadSpriteSheet("/get_ready_light.s2", false, readySprite);
            fuzzSound = ResourceLoader.loadBinary("/sound_fuzz.amr", 598, 0);
            objectiveSound = ResourceLoader.loadBinary("/sound_objective.amr", 370, 0);
            collectSound = ResourceLoader.loadBinary("/sound_collect.amr", 214, 0);
            smallJumpSound = ResourceLoader.loadBinary("/sound_small_jump.amr", 370, 0);
            jumpPadSound = ResourceLoader.loadBinary("/sound_jump_pad.amr", 292, 0);
            bigJumpSound = ResourceLoader.loadBinary("/sound_big_jump.amr", 669, 0);
            fallSound = ResourceLoader.loadBinary("/sound_fall.amr", 409, 0);
            explodeSound = ResourceLoader.loadBinary("/sound_explode.amr", 682, 0);
            countdownSound = ResourceLoader.loadBinary("/sound_countdown.amr", 84, 0);
            collisionSound = ResourceLoader.loadBinary("/sound_collision.amr", 292, 0);
            dieSound = ResourceLoader.loadBinary("/sound_die.amr", 201, 0);
            shootSound = ResourceLoader.loadBinary("/sound_shoot.amr", 461, 0);
        } catch (IOException e) {}
        FenceObject.loadSprites();
        loader = null;
    }

    public static void initPlayer() {
        HugoPlayer.init();
    }

    /**
     * The call order matters: loadStage must run first, because the sprite choices, pools and tile
     * loading below all read the worldType and mode it sets. Pools are rebuilt on every call,
     * while pixel and column buffers are allocated only once.
     */
    public static void startStage(int stage, boolean isTutorial) {
        stageIndex = stage;
        tutorial = isTutorial;
        // These defaults remain if loadStage throws before reading the header.
        lapTotal = -1;
        mode = -1;
        worldType = 0;
        HugoPlayer.targetCount = -1;
        menuSelection = 0;
        menuPhase = 0;
        loader = new ResourceLoader();
        try {
            loadStage(stage, isTutorial);
        } catch (IOException e) {}
        MainCanvas.getInstance();
        try {
            // Sheets that the stage's tutorial flag or mode does not need are set to null. Draw
            // code that uses them assumes the matching mode, so none of them is dereferenced in
            // the wrong mode.
            menuBlackSprite = isTutorial ? ResourceLoader.loadSpriteSheet("/menu_black.s2", true, menuBlackSprite) : null;
            menuButtonsSprite = isTutorial ? ResourceLoader.loadSpriteSheet("/menu_buttons.s2", true, menuButtonsSprite) : null;
            bombCountSprite = (mode == 0) ? ResourceLoader.loadSpriteSheet("/bomb_count.s2", false, bombCountSprite) : null;
            lightSprites[0] = (mode == 0) ? ResourceLoader.loadSpriteSheet("/light_red.s2", false, lightSprites[0]) : null;
            lightSprites[1] = (mode == 0) ? ResourceLoader.loadSpriteSheet("/light_green.s2", false, lightSprites[1]) : null;
            lightSprites[2] = (mode == 0) ? ResourceLoader.loadSpriteSheet("/light_blue.s2", false, lightSprites[2]) : null;
            lightOkSprite = (mode == 0) ? ResourceLoader.loadSpriteSheet("/light_ok.s2", false, lightOkSprite) : null;
            speedometerSprite = (mode == 2) ? ResourceLoader.loadSpriteSheet("/speedometer_a.s2", false, speedometerSprite) : 
                                (mode == 4) ? ResourceLoader.loadSpriteSheet("/speedometer_b.s2", false, speedometerSprite) : null;
            switch (worldType) {
                case 0:
                    backgroundSprites[0] = ResourceLoader.loadSpriteSheet("/desert.s2", false, backgroundSprites[0]);
                    lifeBackground = ResourceLoader.loadSpriteSheet("/life_desert.s2", false, lifeBackground);
                    break;
                case 1:
                    backgroundSprites[1] = ResourceLoader.loadSpriteSheet("/space.s2", false, backgroundSprites[1]);
                    lifeBackground = ResourceLoader.loadSpriteSheet("/life_space.s2", false, lifeBackground);
                    break;
                case 2:
                    backgroundSprites[2] = ResourceLoader.loadSpriteSheet("/city.s2", false, backgroundSprites[2]);
                    lifeBackground = ResourceLoader.loadSpriteSheet("/life_city.s2", false, lifeBackground);
                    break;
            }
        } catch (IOException e) {}
        
        currentBackground = backgroundSprites[worldType];
        
        // Loads the assets of the object classes that the mode can spawn. Mode 1 uses CreditsScene
        // as its pickup class.
        switch (mode) {
            case 0:
                Bomb.loadSprites();
                DisarmItem.loadSprites();
                break;
            case 1:
                CreditsScene.loadCredits();
                break;
            case 2:
                break;
            case 4:
                Bomb.loadSprites();
                MiniwokEnemy.loadSprites();
                ScorpionEnemy.loadScorpid();
                RotorEnemy.loadAssets();
                break;
        }
        
        // Fresh pools are created for every stage, so objects from the previous stage are no
        // longer reachable from here.
        actorCount = 0;
        actors = new TrackObject[32];
        miniwokPool = new MiniwokEnemy[16];
        pickupPool = new CreditsScene[16];
        scorpionPool = new ScorpionEnemy[16];
        rotorPool = new RotorEnemy[16];
        fencePool = new FenceObject[16];
        obstacles = new Bomb[16];
        disarmItemPool = new DisarmItem[16];
        beamPool = new BeamEffect[1];
        
        for (int i = 0; i < 32; i++) actors[i] = null;
        for (int i = 0; i < 16; i++) {
            miniwokPool[i] = new MiniwokEnemy();
            pickupPool[i] = new CreditsScene();
            scorpionPool[i] = new ScorpionEnemy();
            rotorPool[i] = new RotorEnemy();
            fencePool[i] = new FenceObject();
            obstacles[i] = new Bomb();
            disarmItemPool[i] = new DisarmItem();
        }
        beamPool[0] = new BeamEffect();
        
        if (tilePixels == null) tilePixels = new int[32 * 32 * 7];
        try {
            // The seven tile files for the world are loaded one at a time. Each one's 32x32 image
            // is copied to offset 1024 * i, so only the pixels are kept.
            for (int i = 0; i < 7; i++) {
                if (worldType == 0) {
                    tileSprites[0] = ResourceLoader.loadSpriteSheet("/desert_tile0" + i + ".s2", false, null);
                } else if (worldType == 1) {
                    tileSprites[1] = ResourceLoader.loadSpriteSheet("/space_tile0" + i + ".s2", false, null);
                } else if (worldType == 2) {
                    tileSprites[2] = ResourceLoader.loadSpriteSheet("/city_tile0" + i + ".s2", false, null);
                }
                tileSprites[worldType].images[0].getRGB(tilePixels, 32 * 32 * i, 32, 0, 0, 32, 32);
            }
        } catch (IOException e) {}
        
        // Sized for the screen width at the first stage and reused afterwards.
        if (frameBuffer == null) frameBuffer = new int[80 * MainCanvas.screenWidth];
        if (gapX == null) gapX = new int[32];
        if (gapY == null) gapY = new int[32];
        if (columnDepth == null) columnDepth = new int[100];
        if (columnBottom == null) columnBottom = new int[100];
        if (columnHeight == null) columnHeight = new int[100];
        if (columnClipTop == null) columnClipTop = new int[100];
        if (columnClipBottom == null) columnClipBottom = new int[100];
        
        // A full-width previous span makes the next drawTrack repaint the margins of every line
        // from column 0 to screenWidth.
        for (int i = 0; i < 100; i++) {
            columnClipTop[i] = 0;
            columnClipBottom[i] = MainCanvas.screenWidth;
        }
        
        // The camera starts where update will place it, so the first drawn frame matches the first
        // updated one.
        cameraX = (HugoPlayer.posX / 6) * 5;
        cameraY = 0;
        cameraZ = HugoPlayer.scrollX;
        HugoPlayer.loadAndReset();
        
        // The HUD is laid out from the screen width. For a width of 176: bombHudX = 176 - 33 - 2 =
        // 141, dialogX = (176 - 32) / 2 = 72 and gearX = 88 - 27 = 61.
        hudY = 2;
        hudX = hudY;
        bombHudX = MainCanvas.screenWidth - 33 - hudY;
        bombHudY = 50;
        dialogX = (MainCanvas.screenWidth - 32) / 2;
        dialogY = 40;
        speedMeterX = dialogX;
        speedMeterY = 8;
        gearX = MainCanvas.screenWidth / 2 - 27;
        gearY = 40;
        menuState = 0;
        lapCount = 0;
        disarmEnabled = false;
        shakeTimer = 0;
        overlayTimer = 0;
        hudTimer = 40;
        launchTimer = 80;
        flashTimer = 0;
        targetBonus = 0;
        bonusCounter = 0;
        speedState = 0;
        messageState = -1;
        horizonXStep = 0;
        slopeStep = -128;
        horizonZBase = 0;
        horizonXBase = 0;
        scrollOffset = 0;
        roadOffset = 0;
        horizonY = 100;
        loader = null;
    }

    /**
     * Always drops the pools. With fullUnload it also releases the sounds, which then must all
     * have been loaded by loadSprites, or the first null one throws.
     */
    public static void unloadStage(boolean fullUnload) {
        actors = null;
        miniwokPool = null;
        pickupPool = null;
        scorpionPool = null;
        rotorPool = null;
        fencePool = null;
        obstacles = null;
        disarmItemPool = null;
        beamPool = null;
        if (fullUnload) {
            fuzzSound.release(); fuzzSound = null;
            objectiveSound.release(); objectiveSound = null;
            collectSound.release(); collectSound = null;
            smallJumpSound.release(); smallJumpSound = null;
            jumpPadSound.release(); jumpPadSound = null;
            bigJumpSound.release(); bigJumpSound = null;
            fallSound.release(); fallSound = null;
            explodeSound.release(); explodeSound = null;
            countdownSound.release(); countdownSound = null;
            collisionSound.release(); collisionSound = null;
            dieSound.release(); dieSound = null;
            shootSound.release(); shootSound = null;
            FenceObject.fenceSound.release(); FenceObject.fenceSound = null;
        }
    }

    /**
     * Reads the stage file in this order. First come an int32 segment count, a byte world type, a
     * byte mode, one mode-specific byte and a byte lap total. Then come run-length segment types,
     * int16 x deltas and then y deltas, a byte spawn count, and the four spawn arrays.
     */
    private static void loadStage(int stage, boolean isTutorial) throws IOException {
        pulseTimer = 0;
        // Stage and tutorial files are numbered from 1, so stage 0 reads /stage1.stg.
        String filename = (!isTutorial) ? ("/stage" + (stage + 1) + ".stg") : ("/tutorial" + (stage + 1) + ".stg");
        InputStream stream = null;
        try {
            stream = filename.getClass().getResourceAsStream(filename);
        } catch (Exception e) {}
        
        segmentCount = (short) ResourceLoader.readInt32(stream);
        segmentLength = segmentCount * 32 << 10;
        worldType = (byte) ResourceLoader.readByte(stream);
        mode = (byte) ResourceLoader.readByte(stream);
        
        // The meaning of the extra byte depends on the mode. Modes 0 and 4 store a target count,
        // mode 2 a starting countdown, and any other mode reads the byte and drops it.
        switch (mode) {
            case 0:
                HugoPlayer.targetCount = (byte) ResourceLoader.readByte(stream);
                break;
            case 2:
                pulseTimer = (byte) ResourceLoader.readByte(stream);
                bonusStep = pulseTimer;
                break;
            case 4:
                HugoPlayer.targetCount = (byte) ResourceLoader.readByte(stream);
                break;
            default:
                ResourceLoader.readByte(stream);
                break;
        }
        lapTotal = (byte) ResourceLoader.readByte(stream);
        
        loadingScreen = false;
        // loadSizes is indexed by mode, so mode must be 0 to 4.
        ResourceLoader.startProgress(loadSizes[mode] + ((!isTutorial) ? 0 : 2000));
        
        segmentTypes = new int[segmentCount];
        segmentX = new int[segmentCount];
        segmentSlopeX = new int[segmentCount];
        segmentY = new int[segmentCount];
        segmentSlopeY = new int[segmentCount];
        
        // Segment types are stored as (value, count) byte pairs until every segment is filled. For
        // example, the pair (3, 5) writes type 3 into five consecutive segments.
        int index = 0;
        while (index < segmentCount) {
            short value = ResourceLoader.readByte(stream);
            int count = ResourceLoader.readByte(stream);
            while (count-- > 0) {
                segmentTypes[index++] = (byte) value;
            }
        }
        
        segmentX[0] = 0;
        segmentY[0] = 0;
        // Outside tutorials each delta is multiplied by 4, so a stored delta of 10 moves the track
        // by 40.
        short shiftAmount = (short) ((!isTutorial) ? 2 : 0);
        
        for (int i = 1; i < segmentCount; i++) {
            // Each point is the previous one plus a signed 16-bit delta, so segmentX accumulates
            // into an absolute track x.
            segmentX[i] = segmentX[i - 1] + ((short) ResourceLoader.readInt16(stream) << shiftAmount);
        }
        segmentX[segmentCount - 1] = segmentX[segmentCount - 2] / 2;
        
        for (int i = 1; i < segmentCount; i++) {
            segmentY[i] = segmentY[i - 1] + ((short) ResourceLoader.readInt16(stream) << shiftAmount);
        }
        segmentY[segmentCount - 1] = segmentY[segmentCount - 2] / 2;
        
        // The slope is the per-unit change across the 32-unit segment. A rise of 64 gives a slope
        // of 2. The loop stops before the last segment, so that segment keeps a slope of 0.
        for (int i = 0; i < segmentCount - 1; i++) {
            segmentSlopeX[i] = (short) ((segmentX[i + 1] - segmentX[i]) / 32);
            segmentSlopeY[i] = (short) ((segmentY[i + 1] - segmentY[i]) / 32);
        }
        
        spawnCount = ResourceLoader.readByte(stream);
        spawnIndex = 0;
        spawnTypes = new int[spawnCount];
        spawnLanes = new int[spawnCount];
        spawnHeights = new int[spawnCount];
        spawnPositions = new int[spawnCount];
        
        // The byte casts sign-extend, so lanes and heights can be negative. A negative height on
        // type 1 is what arms the bonus run in spawn.
        for (int i = 0; i < spawnCount; i++) spawnTypes[i] = (byte) ResourceLoader.readByte(stream);
        for (int i = 0; i < spawnCount; i++) spawnLanes[i] = (byte) ResourceLoader.readByte(stream);
        for (int i = 0; i < spawnCount; i++) spawnHeights[i] = (byte) ResourceLoader.readByte(stream);
        for (int i = 0; i < spawnCount; i++) spawnPositions[i] = (short) ResourceLoader.readInt32(stream);
        
        stream.close();
    }

    /**
     * Takes the first inactive object from the pool for the type, appends it to actors and places
     * it. Returns the pool index, 0 for the single beam, or -1 when a type-1 entry only arms a
     * bonus run.
     */
    public static int spawn(int type, int worldX, int worldBottom, int worldY) {
        int poolIndex = 0;
        switch (type) {
            case 0:
                while (miniwokPool[poolIndex].active) poolIndex++;
                actors[actorCount] = miniwokPool[poolIndex];
                break;
            case 1:
                // A type-1 spawn with negative height creates no object. It arms a run from
                // segment worldY / 32 >> 10, and the depth gives the length. For example, worldY =
                // 320 << 10 gives bonusStart 10, and worldBottom = -2048 gives bonusEnd 10 + 20 =
                // 30.
                if (worldBottom < 0) {
                    speedState = 1;
                    bonusStart = worldY / 32 >> 10;
                    bonusEnd = bonusStart + (-worldBottom * 10 >> 10);
                    return -1;
                }
                while (pickupPool[poolIndex].active) poolIndex++;
                actors[actorCount] = pickupPool[poolIndex];
                break;
            case 2:
                while (scorpionPool[poolIndex].active) poolIndex++;
                actors[actorCount] = scorpionPool[poolIndex];
                break;
            case 3:
                while (rotorPool[poolIndex].active) poolIndex++;
                actors[actorCount] = rotorPool[poolIndex];
                break;
            case 4:
                while (fencePool[poolIndex].active) poolIndex++;
                actors[actorCount] = fencePool[poolIndex];
                break;
            case 5:
                while (obstacles[poolIndex].active) poolIndex++;
                actors[actorCount] = obstacles[poolIndex];
                // Types 5 and 7 share the obstacles pool and differ only in the mode field set
                // here.
                obstacles[poolIndex].mode = 0;
                break;
            case 6:
                while (disarmItemPool[poolIndex].active) poolIndex++;
                actors[actorCount] = disarmItemPool[poolIndex];
                break;
            case 7:
                while (obstacles[poolIndex].active) poolIndex++;
                actors[actorCount] = obstacles[poolIndex];
                obstacles[poolIndex].mode = 1;
                break;
            case 8:
                poolIndex = 0;
                actors[actorCount] = beamPool[0];
                break;
        }
        // The object is appended at the end of actors, the place of the nearest objects. The sort
        // in update moves it to its depth position afterwards.
        actors[actorCount].reset(worldX, worldBottom, worldY);
        actorCount++;
        return poolIndex;
    }

    /**
     * Shifts the later entries down one place so the distance order is kept. It also clears active
     * so spawn can reuse the pooled object.
     */
    public static void removeActor(int index) {
        actors[index].active = false;
        for (int i = index + 1; i < actorCount; i++) {
            actors[i - 1] = actors[i];
        }
        actors[actorCount - 1] = null;
        actorCount--;
    }

    /**
     * Called only once the launch countdown has finished, and runs the per-mode rules.
     */
    private static void updateMode() {
        if (flashTimer > 0) flashTimer--;
        
        switch (mode) {
            case 0:
                if (disarmEnabled) updateDisarm();
                if (pulseTimer > 0) pulseTimer--;
                // In mode 0, while the delay runs nothing new is tried. When it ends, one disarm
                // item is tried 1024 units ahead of the camera.
                if (shakeTimer > 0) {
                    shakeTimer--;
                    return;
                }
                
                // A lane is picked from six evenly spaced positions 23 units apart, starting at
                // -58, and one of two heights 36 units apart.
                int lane = (GameData.randomInt(6) * 23 - 58) << 10;
                int height = GameData.randomInt(2) * 36 << 10;
                int zPos = cameraZ + 1024 * 1024;
                
                // The item is placed only where the tile under it is not empty. After a placement
                // the next try waits 30 updates plus a random extra. After a miss, it tries again
                // on the next update.
                if (!isOpenSpot(lane, zPos)) {
                    spawn(6, lane, height, zPos);
                    shakeTimer = 30 + GameData.randomInt(50);
                } else {
                    shakeTimer = 1;
                }
                break;
                
            case 1:
                if (bonusCounter < targetBonus) {
                    bonusCounter += 5;
                    if (bonusCounter > targetBonus) bonusCounter = targetBonus;
                }
                
                // The pulse stops at the next multiple of 32. From 70 it counts 69 down to 64,
                // then jumps to 0.
                if (pulseTimer > 0) {
                    pulseTimer--;
                    if (pulseTimer % 32 == 0) pulseTimer = 0;
                }
                
                // Once the player is within 14 segments of bonusStart, one falling pickup is
                // dropped per update and bonusStart moves 3 segments on. The run ends after the
                // player passes within 14 of bonusEnd.
                if (speedState != 0 && HugoPlayer.columnIndex + 14 > bonusStart) {
                    if (speedState == 1) speedState = 2;
                    bonusStart += 3;
                    if (HugoPlayer.columnIndex + 14 > bonusEnd) speedState = 0;
                    
                    // The product of a sine and a cosine of the segment index makes the pickups
                    // weave across the road.
                    int x = GameData.mulFixed(GameData.sin(bonusStart * 180), GameData.cos(bonusStart * 135)) * 74;
                    int worldZ = bonusStart * 32 << 10;
                    int idx = spawn(1, x, 60 * 1024, worldZ);
                    pickupPool[idx].falling = true;
                }
                break;
                
            case 2:
                // Every 42 updates the count drops by one. The countdown sound plays below 6, and
                // reaching 0 during normal play ends the stage with message 60.
                if (hudTimer-- < 0) {
                    hudTimer = 40;
                    pulseTimer--;
                    if (pulseTimer < 6) countdownSound.play(6);
                    if (pulseTimer <= 0 && menuState == 0) {
                        menuState = 2;
                        showMessage(GameData.strings[60]);
                    }
                }
                break;
                
            case 3:
                break;
                
            case 4:
                if (pulseTimer > 0) pulseTimer--;
                break;
        }
    }

    /**
     * Per-frame order: menu handling, fall-reset pause, camera follow, retiring passed objects, at
     * most one scheduled spawn, mode or countdown rules, object updates, re-sorting, one
     * collision, message animation, then the player.
     */
    public static void update() {
        switch (menuState) {
            case 0:
                // A key with bit 0x400 opens the menu in state 6 with an opening wipe.
                if ((MainCanvas.keyState & 0x400) != 0 && menuState == 0) {
                    menuState = 6;
                    menuWipe = 32;
                }
                break;
            case 5:
            // While the menu is open the whole stage is frozen, including the launch countdown.
            case 6:
                updateMenu();
                return;
        }
        
        // While the fall flash plays, draw advances fallReset and nothing else moves.
        if (HugoPlayer.fallReset > 0) return;
        
        cameraX = (HugoPlayer.posX / 6) * 5;
        cameraY = 0;
        cameraZ = HugoPlayer.scrollX;
        int zUnits = cameraZ >> 10;
        
        // The nearest objects are at the end of actors, so passed objects are retired from the
        // end. This stops at the first one more than 10 units ahead of the camera. In mode 4, each
        // ready object passed counts down the target.
        for (int i = actorCount - 1; i >= 0 && actors[i].distance <= cameraZ + 10 * 1024; i--) {
            if (mode == 4 && actors[i].ready) {
                HugoPlayer.targetCount--;
                pulseTimer = 30;
                if (HugoPlayer.targetCount <= 0 && menuState == 0) {
                    menuState = 2;
                    showMessage(GameData.strings[60]);
                }
            }
            removeActor(i);
        }
        
        // An entry spawns once its position lies strictly between the camera and 1024 units ahead.
        // With the camera at unit 500, an entry at 1200 spawns. Entries are taken strictly in
        // order, so an entry outside the window holds back those after it.
        if (spawnPositions[spawnIndex] > zUnits && spawnPositions[spawnIndex] < zUnits + 1024) {
            spawn(spawnTypes[spawnIndex], spawnLanes[spawnIndex] << 10, spawnHeights[spawnIndex] << 10, spawnPositions[spawnIndex] << 10);
            spawnIndex++;
            if (spawnIndex >= spawnCount) spawnIndex = 0;
        }
        
        if (launchTimer == 0) {
            updateMode();
        } else if (launchTimer > 0) {
            updateCountdown();
        } else {
            launchTimer++;
        }
        
        for (int i = 0; i < actorCount; i++) actors[i].update();
        
        // Keep actors ordered by distance, farthest first
        int j = actorCount - 1;
        // Walks from the end toward the front. When a farther object sits behind a nearer one,
        // they are swapped and j steps back one place to recheck the moved object. Lists that are
        // almost sorted, as they are from frame to frame, take few passes.
        while (j > 0) {
            if (actors[j].distance > actors[j - 1].distance) {
                TrackObject temp = actors[j];
                actors[j] = actors[j - 1];
                actors[j - 1] = temp;
                if (j < actorCount - 1) j++;
                continue;
            }
            j--;
        }
        
        boolean collided = false;
        int playerX = HugoPlayer.drawX;
        int playerY = HugoPlayer.drawY;
        int playerZ = HugoPlayer.scrollX;
        
        // Checks from the nearest object outward, but only up to 40 units ahead. The break after
        // handling one object limits each update to one handled collision.
        for (int i = actorCount - 1; i >= 0 && actors[i].distance < cameraZ + 40 * 1024; i--) {
            TrackObject obj = actors[i];
            switch (obj.shapeType) {
                case 4:
                    // A fence counts only while it is sparking and the player is no higher than 5
                    // units.
                    if (!((FenceObject) obj).sparking || playerY > 5 * 1024) continue;
                    FenceObject.fenceSound.play(FenceObject.soundId);
                    break;
                case 8:
                    // Shape-8 objects are never removed here. They only set the contact flag, and
                    // the bonus and sound fire on the first frame of contact.
                    collided = true;
                    if (hitFlag) continue;
                    if (mode == 2) HugoPlayer.collectBonus();
                    objectiveSound.play(7);
                    continue;
                default: {
                    int objX = obj.trackPos;
                    int objWidth = obj.mask;
                    // Box test: the player's x must lie within mask of the object's trackPos. The
                    // player's y must lie from 16 units above to 3 units below its depth, and the
                    // player must be no more than 4 units past it.
                    if (playerX < objX - objWidth || playerX > objX + objWidth) continue;
                    int objY = obj.depth;
                    if (playerY < objY - 16 * 1024 || playerY > objY + 3 * 1024 ||
                        playerZ - 4 * 1024 > obj.distance) continue;
                    break;
                }
            }
            
            HugoPlayer.handleEvent(obj.shapeType, i);
            removeActor(i);
            break;
        }
        
        hitFlag = collided;
        if (messageState != -1) updateMessage();
        HugoPlayer.update();
    }

    /**
     * Counts the bomb timer down. The countdown sound plays on each whole unit below 6: at 160 (5
     * * 32) it plays, at 192 it does not. Reaching 0 spawns the bomb 48 units ahead and kills the
     * player.
     */
    private static void updateDisarm() {
        if (countdownTimer > 0) {
            countdownTimer--;
            if (countdownTimer / 32 < 6 && countdownTimer % 32 == 0) {
                countdownSound.play(6);
            }
            return;
        }
        
        // The current message is dropped so the failure text shows at once instead of being
        // queued.
        messageState = -1;
        showMessage(GameData.strings[62]);
        Bomb.spawnBomb(HugoPlayer.drawX, HugoPlayer.drawY, HugoPlayer.scrollX + 48 * 1024, true, true);
        disarmEnabled = false;
        countdownTimer = 0;
        HugoPlayer.dying = true;
        HugoPlayer.handleEvent(0, -1);
    }

    /**
     * Starts the slide-in at a full screen width offset, or queues the text as the one pending
     * message if another is still showing.
     */
    public static void showMessage(String msg) {
        if (messageState != -1) {
            pendingMessage = msg;
            return;
        }
        messageState = 0;
        messageTimer = MainCanvas.screenWidth;
        messageWidth = textWidth(msg);
        messageText = msg;
        pendingMessage = "";
    }

    /**
     * Turns a lane x into a column 0 to 3 and a depth into a segment. A depth past the end wraps
     * once. Returns true when the route has no tile (99) in that column.
     */
    private static boolean isOpenSpot(int lane, int zPos) {
        int laneIdx = (GameData.mulFixed(lane, 1400) * 4 / 128 >> 10) + 2;
        int segment = (zPos >> 10) / 32;
        if (segment >= segmentCount) segment -= segmentCount;
        
        if (laneIdx < 0) laneIdx = 0;
        if (laneIdx > 3) laneIdx = 3;
        
        int tileType = segmentTypes[segment];
        return (tileMap[tileType * 4 + laneIdx] == 99);
    }
    
    /**
     * Painter's order: ground buffer, background, sky, shadow, then objects from the array front
     * (farthest) to the back, overlays, HUD, mode HUD, player, message, ready lights and menu.
     * Each full-screen state returns early instead.
     */
    public final void draw(Graphics g) {
        if (HugoPlayer.fallReset > 0) {
            drawHitFlash(g);
            return;
        }
        if (overlayTimer > 0) {
            Bomb.drawFlash(g);
            return;
        }
        
        int screenW = MainCanvas.screenWidth;
        int screenH = MainCanvas.screenHeight;
        int groundY = screenH - 80;
        
        // drawTrack must run first, because it sets horizonY, which the clips and the background
        // position below depend on.
        drawTrack(g);
        // Only buffer lines from horizonY down are shown, so stale rows above the horizon stay
        // hidden.
        g.setClip(0, groundY + horizonY, screenW, 80 - horizonY);
        g.drawRGB(frameBuffer, 0, screenW, 0, groundY, screenW, screenH - groundY, false);
        
        int imgW = currentBackground.images[0].getWidth();
        // The background x is wrapped into one image width and then made zero or negative, so two
        // copies side by side cover the screen. With a width of 200 and an offset of 50, the
        // copies are drawn at -150 and 50.
        int bgX = (-cameraX / 5 + scrollOffset >> 10) % imgW;
        int bgY = (roadOffset >> 10) + groundY + horizonY - currentBackground.images[0].getHeight();
        if (bgX > 0) bgX -= imgW;
        
        g.setClip(0, 0, screenW, groundY + horizonY);
        currentBackground.drawFrame(g, bgX, bgY, 1, false);
        currentBackground.drawFrame(g, bgX + imgW, bgY, 1, false);
        g.setColor(skyColors[worldType]);
        // If the background image ends below the top of the screen, the gap above it is filled
        // with the sky colour.
        if (bgY > 0) g.fillRect(0, 0, screenW, bgY);
        
        g.setClip(0, 0, screenW, screenH);
        HugoPlayer.drawShadow(g);
        
        for (int i = 0; i < actorCount; i++) actors[i].draw(g);
        for (int i = 0; i < actorCount; i++) actors[i].drawOverlay(g);
        
        if (flashTimer <= 0 || (flashTimer > 0 && flashTimer % 6 < 3)) {
            if (HugoPlayer.shots == 20) {
                lifeHud.drawFrame(g, hudX, hudY, 1, false);
            } else {
                lifeBackground.drawFrame(g, hudX, hudY, 1, false);
                // The life icon fills from the bottom, with shots as the height in pixels out of
                // 20. With 15 shots, the clip starts 5 pixels down and is 15 pixels tall.
                g.setClip(hudX, hudY + (20 - HugoPlayer.shots), 20, HugoPlayer.shots);
                lifeHud.drawFrame(g, hudX, hudY, 1, false);
                g.setClip(0, 0, screenW, screenH);
            }
        }
        
        drawSmallNumber(g, hudX + 20, hudY + 4, HugoPlayer.lives, 1);
        
        switch (mode) {
            case 0:
                bombCountSprite.drawFrame(g, bombHudX + 18, hudY, 1, false);
                if (pulseTimer == 0 || (pulseTimer > 0 && pulseTimer % 4 < 2)) {
                    drawSmallNumber(g, bombHudX, hudY + 4, HugoPlayer.collected, 2);
                }
                if (disarmEnabled) drawDisarmIndicator(g);
                break;
                
            case 1:
                // The digit count is picked so the bonus stays centred without leading zeros. 250
                // gives 3 digits, 48 pixels wide.
                int digCount = (bonusCounter < 10) ? 1 : 
                               (bonusCounter < 100) ? 2 : 
                               (bonusCounter < 1000) ? 3 : 
                               (bonusCounter < 10000) ? 4 : 5;
                drawBigNumber(g, (screenW - digCount * 16) / 2, bombHudY, bonusCounter, digCount);
                break;
                
            case 2:
                // At 6 or more the number is steady. At 4 and 5 it blinks on a period of 8, and
                // below that on a period of 4.
                if (pulseTimer > 5 || (pulseTimer > 3 && hudTimer % 8 < 4) || hudTimer % 4 < 2) {
                    drawBigNumber(g, dialogX, dialogY, pulseTimer, 2);
                }
                
                // A speedRate of 14 (14336 = 14 << 10) fills the meter. A speedRate of 7 shows
                // half its width.
                int meterWidth = (HugoPlayer.speedRate << 10) / 14336 * speedometerSprite.frameSize[2] >> 10;
                g.setClip(dialogX - 7, dialogY + 30, meterWidth, 20);
                speedometerSprite.drawFrame(g, dialogX - 7, dialogY + 30, 1, false);
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0xFFFFFF);
                g.drawRect(dialogX - 8, dialogY + 29, speedometerSprite.frameSize[2] + 1, speedometerSprite.frameSize[3] + 1);
                break;
                
            case 3:
                break;
                
            case 4:
                if (pulseTimer == 0 || (pulseTimer > 0 && pulseTimer % 4 < 2)) {
                    // The number shown is one less than targetCount, never below 0.
                    int remaining = HugoPlayer.targetCount - 1;
                    if (remaining < 0) remaining = 0;
                    int dc = (remaining < 10) ? 1 : 2;
                    drawBigNumber(g, (screenW - dc * 16) / 2, speedMeterY, remaining, dc);
                }
                
                if (HugoPlayer.energy > 0) {
                    // An energy of 2048 fills the bar. With 1024 energy and a 60-pixel sprite, 30
                    // pixels show.
                    int energyWidth = (HugoPlayer.energy << 10) * speedometerSprite.frameSize[2] / 2048 >> 10;
                    g.setClip(speedMeterX - 7, speedMeterY + 26, energyWidth, 20);
                    speedometerSprite.drawFrame(g, speedMeterX - 7, speedMeterY + 26, 1, false);
                    g.setClip(0, 0, screenW, screenH);
                    g.setColor(0xFFFFFF);
                    g.drawRect(speedMeterX - 8, speedMeterY + 25, speedometerSprite.frameSize[2] + 1, speedometerSprite.frameSize[3] + 1);
                }
                break;
        }
        
        HugoPlayer.draw(g);
        
        // Shown while sliding and, in the hold state, on 3 frames of every 6.
        if (messageState != -1 && (messageState != 2 || (messageState == 2 && messageTimer % 6 >= 3))) {
            drawText(g, messageText, messageX - messageWidth / 2, dialogY + 62);
        }
        
        if (launchTimer > 0) drawReadyLights(g);
        if (!tutorial && menuState >= 5) drawMenu(g);
    }
    
    /**
     * The band grows out from the vertical centre while the wipe opens, and its contents appear
     * only once menuWipe is exactly 0.
     */
    private static void drawMenu(Graphics g) {
        int menuHeight = 32 - ((menuWipe >= 0) ? menuWipe : -menuWipe);
        int menuY = (MainCanvas.screenHeight - menuHeight) / 2;
        
        g.setColor(0);
        g.fillRect(0, menuY, MainCanvas.screenWidth, menuHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, menuY - 1, MainCanvas.screenWidth, 1);
        g.fillRect(0, menuY + menuHeight, MainCanvas.screenWidth, 1);
        
        if (menuWipe != 0) return;
        
        // The highlight brightness swings up and down around 190 as menuPhase advances.
        int highlightVal = 190 + (GameData.sin(menuPhase * 3216 * 2 / 512) * 63 >> 10);
        // Each option row is 16 pixels high. The selected row gets white lines above and below it
        // and a grey fill.
        int selectionY = menuY + 2 + menuSelection * 16;
        
        g.fillRect(0, selectionY - 1, MainCanvas.screenWidth, 1);
        g.fillRect(0, selectionY + 12, MainCanvas.screenWidth, 1);
        g.setColor(highlightVal, highlightVal, highlightVal);
        g.fillRect(0, selectionY, MainCanvas.screenWidth, 12);
        
        // The header string depends on the menu state: 67 in state 5, otherwise 68.
        String headerText = GameData.strings[(menuState == 5) ? 67 : 68];
        drawText(g, headerText, (MainCanvas.screenWidth - textWidth(headerText)) / 2, menuY + 1);
        
        String footerText = GameData.strings[69];
        drawText(g, footerText, (MainCanvas.screenWidth - textWidth(footerText)) / 2, menuY + menuHeight - 1 - 14);
    }
    
    /**
     * Two selection keys move the choice between rows 0 and 1, and either confirm key starts the
     * closing wipe. When the wipe ends, row 0 returns to play (state 0) and row 1 sets state 4.
     * Key bits 0x400 and 0x800 together set state 1 at once.
     */
    private static void updateMenu() {
        if ((MainCanvas.keyState & 0x400) != 0 && (MainCanvas.keyState & 0x800) != 0) {
            menuState = 1;
            MainCanvas.keyState = 0;
        }
        
        if (menuWipe == 0) {
            if ((MainCanvas.keyState & 2) != 0) menuSelection = 0;
            if ((MainCanvas.keyState & 0x40) != 0) menuSelection = 1;
            if ((MainCanvas.keyState & 0x100) != 0 || (MainCanvas.keyState & 0x200) != 0) {
                menuWipe = -1;
                MainCanvas.keyState = 0;
            }
        }
        
        menuPhase += 10;
        if (menuPhase >= 512) menuPhase -= 512;
        
        if (menuWipe != 0) menuWipe -= 4;
        // The close wipe reaches -33 after nine steps, which passes this test. drawMenu's band
        // height at that point is already zero or less.
        if (menuWipe <= -32) menuState = (menuSelection == 0) ? 0 : 4;
    }
    
    /**
     * Animates the one shown message. It slides in from the right, holds, then slides out to the
     * left, after which the pending message, if any, is shown.
     */
    public static void updateMessage() {
        messageX = MainCanvas.screenWidth / 2;
        
        switch (messageState) {
            case 0:
                // Sliding in shrinks the offset by 3/5 per update. For a width of 176 that gives
                // 105, 63, 37, 22, 13, 7, 4, 2, 1, 0, after which the text holds at the centre.
                messageTimer = messageTimer * 3 / 5;
                messageX += messageTimer;
                if (messageTimer <= 0) {
                    messageTimer = 0;
                    messageState = 2;
                }
                break;
                
            case 1:
                // Sliding out grows the offset by 5/3 from 4: 4, 6, 10, 16, 26, 43, 71, 118, 196.
                // Passing the screen width ends the message.
                messageTimer = messageTimer * 5 / 3;
                if (messageTimer > MainCanvas.screenWidth) {
                    messageState = -1;
                    if (pendingMessage.compareTo("") != 0) showMessage(pendingMessage);
                }
                messageX -= messageTimer;
                break;
                
            default:
                // The hold lasts from 0 until the counter passes 30, so 31 updates before sliding
                // out.
                messageTimer++;
                if (messageTimer > 30) {
                    messageTimer = 4;
                    messageState = 1;
                }
                break;
        }
    }
    
    /**
     * Requires menuBlackSprite and menuButtonsSprite, which are loaded only for tutorials. The top
     * bar is 25 pixels high in mode 0 and 50 otherwise.
     */
    public static void drawLetterbox(Graphics g) {
        g.setColor(0);
        short border = menuBlackSprite.frameSize[2];
        int rightEdge = MainCanvas.screenWidth - border;
        
        int topBarHeight = (mode != 0) ? 50 : 25;
        g.fillRect(0, 0, MainCanvas.screenWidth, topBarHeight);
        menuBlackSprite.drawFrame(g, 0, topBarHeight, 2, false);
        menuBlackSprite.drawFrame(g, MainCanvas.screenWidth - menuBlackSprite.frameSize[2], topBarHeight, 2, true);
        g.fillRect(border, topBarHeight, rightEdge - border, 17);
        
        int bottomBarY = MainCanvas.screenHeight - menuBlackSprite.frameSize[3] + 10;
        menuBlackSprite.drawFrame(g, 0, bottomBarY, 6, false);
        menuBlackSprite.drawFrame(g, MainCanvas.screenWidth - menuBlackSprite.frameSize[2], bottomBarY, 6, true);
        g.fillRect(border, MainCanvas.screenHeight + 10 - 17, rightEdge - border, 17);
        
        menuButtonsSprite.drawFrame(g, MainCanvas.screenWidth - 2 - menuButtonsSprite.frameSize[2], 
                                       MainCanvas.screenHeight - 2 - menuButtonsSprite.frameSize[3], 2, false);
    }

    /**
     * At 80 it opens the menu in state 5, which freezes the countdown until the menu closes. After
     * that it ticks at 60, 40 and 20, shows message 66 at 20, and at 0 plays the start sound.
     */
    private static void updateCountdown() {
        if (launchTimer == 80) {
            menuState = 5;
            menuWipe = 32;
        }
        
        launchTimer--;
        if (launchTimer == 0) {
            bigJumpSound.play(7);
            if (mode == 4) showMessage(GameData.strings[65]);
            return;
        }
        
        if (launchTimer % 20 != 0) return;
        countdownSound.play(6);
        if (launchTimer == 20) showMessage(GameData.strings[66]);
    }
    
    /**
     * Three lights go from frame 2 to frame 1 as launchTimer drops past 60, 40 and 20. They are
     * hidden while the opening menu is shown.
     */
    private static void drawReadyLights(Graphics g) {
        if (menuState == 5) return;
        
        short frameWidth = readySprite.frameSize[2];
        int startX = (MainCanvas.screenWidth - frameWidth) / 2 - (frameWidth + 6);
        int startY = (MainCanvas.screenHeight - readySprite.frameSize[3]) / 2 - 20;
        
        readySprite.drawFrame(g, startX, startY, (launchTimer > 60) ? 2 : 1, false);
        startX += frameWidth + 6;
        readySprite.drawFrame(g, startX, startY, (launchTimer > 40) ? 2 : 1, false);
        startX += frameWidth + 6;
        readySprite.drawFrame(g, startX, startY, (launchTimer > 20) ? 2 : 1, false);
    }

    /**
     * Draws an 8x8 grid of lines through the cell centres. Seven dots run along each line, moving
     * with timer and wrapping at the screen edge. Even columns run upward and odd rows run
     * leftward, and each dot's colour brightens with j, capped at 255.
     */
    public static void drawFloorGrid(Graphics g, int timer) {
        int cellW = MainCanvas.screenWidth / 8;
        int cellH = MainCanvas.screenHeight / 8;
        
        g.setColor(12442954);
        for (int i = 0; i < 8; i++) {
            g.fillRect(cellW * i + cellW / 2, 0, 1, MainCanvas.screenHeight);
            g.fillRect(0, cellH * i + cellH / 2, MainCanvas.screenWidth, 1);
        }
        
        for (int i = 0; i < 8; i++) {
            for (int j = 1; j < 8; j++) {
                g.setColor(GameData.min(189 + j * 16, 255), GameData.min(221 + j * 16, 255), GameData.min(74 + j * 16, 255));
                int val = (timer + j * 2 + i * 32) % MainCanvas.screenHeight;
                if (i % 2 == 0) val = MainCanvas.screenHeight - 1 - val;
                g.fillRect(cellW * i + cellW / 2, val, 1, 2);
                
                val = (timer + j * 2 + i * 48) % MainCanvas.screenWidth;
                if (i % 2 == 1) val = MainCanvas.screenWidth - 1 - val;
                g.fillRect(val, cellH * i + cellH / 2, 2, 1);
            }
        }
    }

    /**
     * Shows either the loading fade or the stage intro. In the intro, lines type out one character
     * per 5 ticks, starting at ticks 0, 30, 65, 100, 200 and 270. For example, at tick 50 the mode
     * name shows (50 - 30) / 5 = 4 characters.
     */
    public final void drawFrame(Graphics g, int timer) {
        String str = "";
        int cellH = MainCanvas.screenHeight / 8;
        
        if (loadingScreen) {
            // The fill colour rises in proportion to timer over 400 ticks, with each channel
            // capped.
            int r = timer * 145 / 400;
            if (r > 153) r = 153;
            int gr = timer * 193 / 400;
            if (gr > 193) gr = 193;
            int b = timer * 3 / 400;
            if (b > 3) b = 3;
            
            g.setColor(r, gr, b);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, MainCanvas.screenHeight - 5, MainCanvas.screenWidth, 5);
            return;
        }
        
        g.setColor(9552131);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawFloorGrid(g, timer);
        
        g.setColor(0);
        g.fillRect(0, MainCanvas.screenHeight - 5, MainCanvas.screenWidth, 5);
        g.setColor(0xFFFFFF);
        // The progress bar reaches the full screen width when timer reaches 400.
        g.fillRect(0, MainCanvas.screenHeight - 4, (timer << 10) / 400 * MainCanvas.screenWidth >> 10, 4);
        
        // The stage count is shown out of 15, or out of 4 in tutorials.
        String stageInfo = GameData.strings[(!tutorial) ? 44 : 45] + " " + (stageIndex + 1) + "/" + ((!tutorial) ? 15 : 4);
        int x = (MainCanvas.screenWidth - textWidth(stageInfo)) / 2;
        drawText(g, stageInfo.substring(0, GameData.max(GameData.min(timer / 5, stageInfo.length()), 0)), x, cellH * 1);
        
        String modeName = GameData.strings[((!tutorial) ? 25 : 40) + stageIndex];
        x = (MainCanvas.screenWidth - textWidth(modeName)) / 2;
        drawText(g, modeName.substring(0, GameData.max(GameData.min((timer - 30) / 5, modeName.length()), 0)), x, cellH * 1 + 16);
        
        if (tutorial) return;
        
        String hint = GameData.strings[46];
        x = (MainCanvas.screenWidth - textWidth(hint)) / 2;
        drawText(g, hint.substring(0, GameData.max(GameData.min((timer - 65) / 5, hint.length()), 0)), x, cellH * 3);
        
        hint = GameData.strings[(mode == 0) ? 47 : 
                                (mode == 1) ? 48 : 
                                (mode == 2) ? 49 : 50];
        x = (MainCanvas.screenWidth - textWidth(hint)) / 2;
        drawText(g, hint.substring(0, GameData.max(GameData.min((timer - 100) / 5, hint.length()), 0)), x, cellH * 3 + 16);
        
        hint = lapTotal + " " + GameData.strings[(lapTotal > 1) ? 52 : 51];
        x = (MainCanvas.screenWidth - textWidth(hint)) / 2;
        drawText(g, hint.substring(0, GameData.max(GameData.min((timer - 200) / 5, hint.length()), 0)), x, cellH * 5);
        
        // Only modes 0 and 4 with a known target add a fifth line. Mode 4 shows one less than
        // targetCount.
        if (mode == 0 && HugoPlayer.targetCount != -1) {
            str = GameData.strings[53] + " " + HugoPlayer.targetCount + " " + 
                  GameData.strings[(HugoPlayer.targetCount > 1) ? 55 : 54];
        } else if (mode == 4 && HugoPlayer.targetCount != -1) {
            str = GameData.strings[56] + " " + (HugoPlayer.targetCount - 1) + " " + 
                  GameData.strings[((HugoPlayer.targetCount != 2) ? 58 : 57)];
        }
        
        if (!str.equals("")) {
            x = (MainCanvas.screenWidth - textWidth(str)) / 2;
            drawText(g, str.substring(0, GameData.max(GameData.min((timer - 270) / 5, str.length()), 0)), x, cellH * 5 + 12);
        }
    }

    /**
     * Shows the whole remaining units of the bomb timer. It blinks fast at 2 or below, slowly from
     * 3 to 5, and is steady above that. The light for the current step blinks, and completed
     * lights show lit with an ok mark. Lights are 19 pixels apart.
     */
    private static void drawDisarmIndicator(Graphics g) {
        int phase = countdownTimer / 32;
        boolean showNumber = false;
        
        if (phase <= 2) {
            showNumber = (shakeTimer % 4 < 2);
        } else if (phase <= 5) {
            showNumber = (shakeTimer % 10 < 5);
        } else {
            showNumber = true;
        }
        
        if (showNumber) drawBigNumber(g, gearX + 11, gearY + 35, phase, 2);
        
        int xPos = gearX;
        for (int i = 0; i < 3; i++) {
            int state = (i == disarmStep && (shakeTimer & 0xF) < 8 || disarmStep > i) ? 2 : 1;
            int laneVal = disarmSequences[disarmSequence][i];
            lightSprites[laneVal].drawFrame(g, xPos, gearY, state, false);
            
            if (disarmStep > i) lightOkSprite.drawFrame(g, xPos + 3, gearY + 4, 1, false);
            xPos += 19;
        }
    }
    
    /**
     * Writes digits right to left, with the right edge at (digits - 1) * 6, and pads with leading
     * zeros: 7 with two digits shows 07. The font sheet is shifted up so the 14-pixel clip shows
     * the same digit glyph that drawText would use.
     */
    private static void drawSmallNumber(Graphics g, int x, int y, int value, int digits) {
        int xPos = x + (digits - 1) * 6;
        while (digits-- > 0) {
            int digit = value % 10;
            g.setClip(xPos, y, 8, 14);
            font.drawFrame(g, xPos, y - (26 + digit) * 14, 1, false);
            if (digits > 0) {
                value /= 10;
                xPos -= 6;
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    
    /**
     * Like drawSmallNumber, but the digit sheet is a horizontal strip 16 pixels per digit, so it
     * is shifted left instead of up.
     */
    public static final void drawBigNumber(Graphics g, int x, int y, int value, int digits) {
        int xPos = x + (digits - 1) * 16;
        while (digits-- > 0) {
            int digit = value % 10;
            g.setClip(xPos, y, 16, 14);
            bigDigits.drawFrame(g, xPos - digit * 16, y, 1, false);
            if (digits > 0) {
                value /= 10;
                xPos -= 16;
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    
    /**
     * Maps A to Z to 1 to 26 and 0 to 9 to 27 to 36. Chars whose low byte is 0xC0 to 0xDF map to
     * 49 to 80, so U+00C0 gives 49. A few punctuation marks have their own indices. Lowercase and
     * any other char give 0.
     */
    private static int glyphIndex(char c) {
        if (c >= 65 && c <= 90) {
            return c - 65 + 1;
        } else if (c >= 48 && c <= 57) {
            return c - 48 + 1 + 26;
        } else if ((byte) c >= -64 && (byte) c <= -33) {
            return (byte) ((byte) c - 192 + 49);
        } else {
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
    }
    
    /**
     * Sums one less than each glyph's advance entry. "HI" gives (7 - 1) + (4 - 1) = 9, the same
     * spacing drawText uses.
     */
    public static final int textWidth(String str) {
        int width = 0;
        for (int i = str.length() - 1; i >= 0; i--) {
            width += glyphAdvance[glyphIndex(str.charAt(i))] - 1;
        }
        return width;
    }
    
    /**
     * The font is a vertical strip 14 pixels per glyph, starting with glyph 1 at the top. Each
     * glyph is clipped one pixel wider than its advance, so neighbours can overlap by a pixel.
     */
    public static void drawText(Graphics g, String str, int x, int y) {
        for (int i = 0, len = str.length(); i < len; i++) {
            int idx = glyphIndex(str.charAt(i));
            int width = glyphAdvance[idx] - 1;
            g.setClip(x, y, width + 1, 14);
            font.drawFrame(g, x, y - (idx - 1) * 14, 1, false);
            x += width;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    
    /**
     * This is also what advances the fall-reset sequence, since update returns early while it
     * runs. Every 3 frames show the next hit frame, capped at the sixth. At fallReset 30 the
     * player is put back on the track and loses a life.
     */
    private static void drawHitFlash(Graphics g) {
        HugoPlayer.fallReset++;
        int frameCount = HugoPlayer.fallReset / 3;
        
        if (frameCount >= 10) {
            showMessage(GameData.strings[70]);
            HugoPlayer.resetToTrack();
            HugoPlayer.wasOnGround = true;
            HugoPlayer.fallReset = -1;
            HugoPlayer.speedRate = 0;
            HugoPlayer.loseLife();
            HugoPlayer.recoverTimer = -50;
            return;
        }
        
        // From fallReset 21 to 29 the frame stays at 6, so the last hit image holds until the
        // reset.
        if (frameCount > 6) frameCount = 6;
        
        int screenW = MainCanvas.screenWidth;
        int screenH = MainCanvas.screenHeight;
        
        g.setClip(0, 0, screenW, screenH);
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        
        HugoPlayer.hitSprite.drawFrame(g, (screenW - HugoPlayer.hitSprite.frameSize[2]) / 2, 
                                          (screenH - HugoPlayer.hitSprite.frameSize[3]) / 2, 
                                          frameCount + 1, false);
    }
    
    /**
     * The first pass projects table rows from the near row 99 to the far row 1 onto ground lines,
     * interpolating lines that fall between rows. The second pass walks those lines from the
     * horizon down. It samples the four tiles of the route under each line into frameBuffer and
     * fills the margins.
     */
    private static void drawTrack(Graphics g) {
        int screenW = MainCanvas.screenWidth;
        int unitW = screenW << 10;
        
        columnDepth[99] = 99;
        int prevDepth = -9999;
        horizonY = 80;
        
        // The reference values are all taken at one depth ahead of the camera, derived from row 79
        // of the near table. The projection below measures curve and height relative to that
        // depth.
        int startZ = cameraZ + 128 * (perspectiveNear[79] / 80);
        // The height change over 8 units divided by 8 gives a per-unit slope, which tilts every
        // row the same way.
        slopeStep = (trackY(startZ + 8192) - trackY(startZ)) / 8;
        horizonXBase = trackX(startZ);
        horizonXStep = trackX(startZ + 32768) - horizonXBase;
        scrollOffset = horizonXStep * 4;
        horizonZBase = trackY(startZ) + (HugoPlayer.posZ >> 2) + cameraY;
        
        int prevZ = 0;
        int prevSlopeX = 0;
        int prevSlopeY = 0;
        gapCount = 0;
        int prevSy = 79;
        
        // Project each track row onto a screen line; lines skipped between rows are interpolated
        for (int row = 99; row > 0; row--) {
            int distNear = perspectiveNear[row];
            if (distNear <= 0) continue;
            
            // baseW is both the row's texture step per pixel and its depth scale: the row sits 128
            // * baseW ahead of the camera.
            int baseW = distNear / row;
            int depthZ = 128 * baseW;
            int relativeY = trackY(depthZ + cameraZ) - horizonZBase;
            int slopeY = GameData.mulFixed(baseW, slopeStep);
            // The track height at the row's depth, corrected by the slope over 32 units, is
            // divided by the row's delta. The result is the screen line within the ground buffer.
            int currentSy = 128 * GameData.divFixed(distNear - (relativeY - slopeY * 32), perspectiveDelta[row]) >> 10;
            
            if (currentSy <= prevSy || prevDepth <= prevSy) {
                // A row that lands lower than the row before it is not written into the tables.
                // Its depth and the previous line are recorded in gapX and gapY instead.
                if (currentSy > prevDepth && prevDepth != -9999) {
                    gapX[gapCount] = depthZ;
                    gapY[gapCount] = prevDepth;
                    if (gapCount < 32 - 1) gapCount++;
                } else if (currentSy >= 0 && currentSy <= prevSy && prevDepth >= 0 && prevDepth < 100) {
                    columnDepth[currentSy] = row << 10;
                    columnBottom[currentSy] = baseW;
                    columnHeight[currentSy] = distNear;
                    
                    if (horizonY > currentSy) horizonY = currentSy;
                    
                    // A jump of two lines gets the midpoint of both rows, and a jump of three gets
                    // thirds. Jumps of 4 to 19 lines are filled by linear steps. Lines below
                    // prevSy are not overwritten, and larger jumps are left unfilled.
                    if (currentSy == prevDepth - 2) {
                        if (currentSy + 1 <= prevSy) {
                            columnDepth[currentSy + 1] = (prevZ + columnDepth[currentSy]) / 2;
                            columnBottom[currentSy + 1] = (prevSlopeX + baseW) / 2;
                            columnHeight[currentSy + 1] = (prevSlopeY + distNear) / 2;
                        }
                    } else if (currentSy == prevDepth - 3) {
                        int dz = (prevZ - columnDepth[currentSy]) / 3;
                        int db = (prevSlopeX - baseW) / 3;
                        int dh = (prevSlopeY - distNear) / 3;
                        
                        if (currentSy + 1 <= prevSy) {
                            columnDepth[currentSy + 1] = columnDepth[currentSy] + dz;
                            columnBottom[currentSy + 1] = baseW + db;
                            columnHeight[currentSy + 1] = distNear + dh;
                        }
                        if (currentSy + 2 <= prevSy) {
                            columnDepth[currentSy + 2] = prevZ - dz;
                            columnBottom[currentSy + 2] = prevSlopeX - db;
                            columnHeight[currentSy + 2] = prevSlopeY - dh;
                        }
                    } else if (currentSy <= prevDepth - 4 && currentSy > prevDepth - 20) {
                        int increment = prevDepth - currentSy;
                        int dz = (prevZ - columnDepth[currentSy]) / increment;
                        int db = (prevSlopeX - baseW) / increment;
                        int dh = (prevSlopeY - distNear) / increment;
                        int curZ = columnDepth[currentSy] + dz;
                        int curB = columnBottom[currentSy] + db;
                        int curH = columnHeight[currentSy] + dh;
                        
                        for (int j = 1; j < increment; j++) {
                            if (currentSy + j <= prevSy) {
                                columnDepth[currentSy + j] = curZ;
                                columnBottom[currentSy + j] = curB;
                                columnHeight[currentSy + j] = curH;
                            }
                            curZ += dz;
                            curB += db;
                            curH += dh;
                        }
                    }
                }
            }
            // prevSy keeps the highest line reached so far. The prev values carry this row's data
            // to the next one for interpolation.
            if (currentSy < prevSy && currentSy >= 0) prevSy = currentSy;
            prevDepth = currentSy;
            prevSlopeX = baseW;
            prevSlopeY = distNear;
            prevZ = row << 10;
        }
        
        // groundSfxTimer and trackLane pick the band colour. The first line of a non-zero
        // gearSequenceB run sets the step, each line adds it, and the colour switches from shadow
        // to dust at 3072. A step of 1024 gives three shadow lines, then dust.
        int groundSfxTimer = 0;
        int trackLane = 1024;
        boolean trackToggle = false;
        
        // Rasterise each visible ground line into the frame buffer
        for (int sy = horizonY; sy < 80; sy++) {
            // Lines above the highest projected row and lines with no positive height are skipped
            // and keep their old pixels.
            if (sy < prevSy) continue;
            
            int curDepth = columnDepth[sy];
            int curHeight = columnHeight[sy];
            if (curHeight <= 0) continue;
            
            int curBottom = columnBottom[sy];
            int depthIn = 128 * curBottom;
            int totalDepth = depthIn + cameraZ;
            // scaleX is the road's width on this line in fixed point, and sx is its left edge
            // after the curve and camera offsets. The road spans four tiles of 32 texture columns,
            // and curBottom is the texture step per pixel.
            int scaleX = GameData.divFixed(1024 * 128, curBottom);
            int centerOffset = trackX(totalDepth) - GameData.mulFixed(depthIn - 1024 * 32, horizonXStep / 32) - horizonXBase;
            int sx = (unitW - scaleX) / 2 - GameData.divFixed(GameData.mulFixed(cameraX + centerOffset, curDepth), curHeight);
            sx >>= 10;
            
            int screenWidthOnRow = scaleX >> 10;
            int stepBias = 0;
            
            // When the road starts left of the screen, the texture start is advanced by the hidden
            // pixels times the step and the span is shortened.
            if (sx < 0) {
                stepBias = -sx * curBottom;
                screenWidthOnRow -= -sx;
                sx = 0;
            }
            if (sx + screenWidthOnRow >= screenW) {
                screenWidthOnRow = screenW - sx;
            }
            int endX = sx + screenWidthOnRow;
            
            // The segment under this line picks the route, and the depth within the segment picks
            // the texture row. The texture row repeats every 32 units.
            int st = (totalDepth >> 10) / 32;
            if (st >= segmentCount) st -= segmentCount;
            int route = segmentTypes[st];
            int gearState = gearSequenceB[route];
            int distInTile = (totalDepth >> 10) % 32;
            
            if (gearState != 0 && !trackToggle) {
                int newLane = (totalDepth - cameraZ) / 128;
                trackLane = newLane;
            }
            
            // Only the margin between the previous start and the new left edge is repainted with
            // ground colour. Pixels left of the previous start keep their earlier colour.
            if (gearState != 1) {
                int startDrawn = columnClipTop[sy];
                if (startDrawn < sx) {
                    int framePos = sy * screenW + startDrawn;
                    int col = groundColors[worldType];
                    int width = sx - startDrawn;
                    while (width-- > 0) frameBuffer[framePos++] = col;
                }
            } else {
                // On band routes the whole left margin takes the band colour. The stored start is
                // reset to 0 so a later ordinary line repaints from the screen edge.
                int startDrawn = columnClipTop[sy];
                if (startDrawn != -1) {
                    int framePos = sy * screenW;
                    columnClipTop[sy] = 0;
                    int colBase = (groundSfxTimer < 1024 * 3) ? shadowColors[worldType] : dustColors[worldType];
                    int width = sx - 1;
                    while (width-- >= 0) frameBuffer[framePos++] = colBase;
                }
            }
            
            int curve = screenWidthOnRow;
            int srcPos = route * 4;
            int srcRow = distInTile * 32;
            int framePos = sy * screenW + sx;
            
            // stepBias is the texture column in fixed point, and 32768 is one tile width. Each
            // tile is sampled until its width is used up or the span ends, and the overflow
            // carries into the next tile.
            for (int seg = 0; seg < 4; seg++) {
                int altTile = tileMap[srcPos + seg];
                // The precedence is (texture row + tile * 1024) << 10, so adding stepBias and
                // shifting right by 10 gives the tilePixels index.
                int srcOffset = srcRow + altTile * 32 * 32 << 10;
                
                if (altTile != 99) {
                    while (stepBias < 32768) {
                        if (curve-- <= 0) break;
                        int pXlat = srcOffset + stepBias >> 10;
                        int sample = tilePixels[pXlat];
                        frameBuffer[framePos++] = sample;
                        stepBias += curBottom;
                    }
                } else {
                    if (columnClipTop[sy] != -1) {
                        int col = (groundSfxTimer < 1024 * 3) ? shadowColors[worldType] : dustColors[worldType];
                        while (stepBias < 32768 && curve-- > 0) {
                            frameBuffer[framePos++] = col;
                            stepBias += curBottom;
                        }
                    }
                }
                stepBias -= 32768;
            }
            
            // The right margin gets the same treatment as the left: ground colour out to the
            // previous end, or the band colour to the screen edge on band routes.
            if (gearState != 1) {
                int startDrawn = columnClipBottom[sy];
                if (startDrawn > endX) {
                    int col = groundColors[worldType];
                    int width = startDrawn - endX;
                    while (width-- > 0) frameBuffer[framePos++] = col;
                }
            } else {
                int startDrawn = columnClipTop[sy];
                if (startDrawn != -1) {
                    columnClipBottom[sy] = screenW;
                    int col = (groundSfxTimer < 1024 * 3) ? shadowColors[worldType] : dustColors[worldType];
                    int width = screenW - endX;
                    while (width-- > 0) frameBuffer[framePos++] = col;
                }
            }
            
            if (gearState != 0) {
                trackToggle = true;
                groundSfxTimer += trackLane;
            } else {
                groundSfxTimer = 0;
                trackToggle = false;
            }
            
            // The span is stored only for ordinary routes, so the next frame's margin fill starts
            // from the last drawn edges.
            if (gearState != 1) {
                columnClipTop[sy] = sx;
                columnClipBottom[sy] = endX;
            }
        }
    }
    
    /**
     * Splits a world z into a 32-unit segment and an offset within it, and interpolates x
     * linearly. z = 100 << 10 gives segment 3, offset 4 and segmentX[3] + 4 * segmentSlopeX[3]. A
     * depth past the end wraps once.
     */
    public static final int trackX(int worldZ) {
        int zUnits = worldZ >> 10;
        int segment = zUnits >> 5;
        int microSeg = zUnits & 31;
        if (segment >= segmentCount) segment -= segmentCount;
        return segmentX[segment] + segmentSlopeX[segment] * microSeg;
    }

    /**
     * Works like trackX, but in mode 1 it also subtracts worldZ >> 3 plus offset >> 3, a steady
     * drop with depth. At z = 8192 it subtracts 1024 + 1 = 1025.
     */
    public static final int trackY(int worldZ) {
        int zUnits = worldZ >> 10;
        int segment = zUnits >> 5;
        int microSeg = zUnits & 31;
        if (segment >= segmentCount) segment -= segmentCount;
        if (mode == 1) {
            return segmentY[segment] + segmentSlopeY[segment] * microSeg - ((worldZ >> 3) + (microSeg >> 3));
        } else {
            return segmentY[segment] + segmentSlopeY[segment] * microSeg;
        }
    }
}
