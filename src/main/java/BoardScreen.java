/*
 * Runs the play screen of a tile-matching game on a 10 by 10 board whose outer ring holds -1, with
 * board keeping each cell's type code and tiles a matching Tile per cell. update moves a state
 * byte along each frame: 0 to 2 hand off to GameState.changeState, 3 loads through loadAssets or
 * rebuilds through startLevel, 4 plays, and 5 animates a finished level's artefact pieces. In
 * play, input reaches selectCell and the power toggles, matchMask cells are resolved bottom-up,
 * collapseColumns fills gaps, and checkMatches scores runs and lists hints, each step waiting
 * while animating is set. loadAssets must run before startLevel, and unloadLevel drops the level
 * tables again.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cell codes in board as this class uses them: -1 and 0 are not drawn and are skipped by
 * moveCursor, 1 is an empty slot waiting to be filled, 2 is an artefact piece numbered by chipId,
 * 3 to 7 are pickups rewarded in the tile loop of update, 8 and 9 can never be picked, and 10 to
 * 14 are the five chip colours that form matches.
 */
public final class BoardScreen
{
    /**
     * Returns the first index holding value, or values.length when it is absent. render uses the
     * position as a sprite offset: chip type 12 is at index 2 of chipTypes, so it is drawn from y
     * 24 of the chip strip.
     */
    private static int indexOfValue(byte[] values, byte value)
    {
        int index = 0;
        int count = values.length;
        boolean found = false;
        while(index < count && !found)
        {
            if(values[index] == value)
                found = true;
            else
                index++;
        }
        return index;
    }

    /**
     * While set, update returns at once; unloadLevel holds it for the whole teardown, including
     * its half-second pause.
     */
    boolean loading = false;
    /**
     * Set at the end of a successful loadAssets and passed to GameState.storeLevel by unloadLevel;
     * an exception in loadAssets leaves it false.
     */
    boolean levelLoaded = false;
    boolean endShown = false;
    /**
     * Progress marker written between loading steps in loadAssets; on failure the exception text
     * is appended to it, so it shows how far loading got.
     */
    static String loadStatus = "";
    boolean inputLocked = false;
    /**
     * Text ids passed to MenuScreen.drawWrappedTextById on the level-complete screen, indexed by
     * GameState.levelIndex; it has 53 entries, indices 0 to 52.
     */
    int[] levelTheme = {94, 94, 94, 94, 94, -1, 95, 95, 95, 95, 95, 95, 95, -1, 96, 96, 96, 96, 96, 96, 96, -1, 97, 97, 97, 97,
            97, 97, 97, -1, 98, 98, 98, 98, 98, 98, 98, -1, 99, 99, 99, 99, 99, 99, 99, -1, 100, 100, 100, 100, 100,
            100, 100};
    /**
     * loadAssets sets this to the opposite of GameState.savedExists and clears it after
     * startLevel. While it is set, startLevel restores the chip counts and, for a game that is not
     * new, the saved grid, marks and times.
     */
    boolean resumeSaved = false;
    /**
     * The tip flags below mirror GameState.tipsShown in order 0 to 17: loadAssets copies them in,
     * each startLevel writes them back, and update sets a flag when its popup is shown, so that
     * tip is not shown again.
     */
    boolean tipAmuletRising = false;
    boolean tipCharge = false;
    boolean tipIntro = false;
    boolean tipScoring = false;
    boolean tipLevel2 = false;
    boolean tipLevel10 = false;
    boolean tipLevel3 = false;
    boolean tipLevel8 = false;
    boolean tipLevel6 = false;
    boolean tipHammer = false;
    boolean tipFreeze = false;
    boolean tipBomb = false;
    boolean tipShuffle = false;
    boolean tipReserved = false;
    boolean tipLevel4 = false;
    boolean tipLevel3Alt = false;
    boolean tipLevel27 = false;
    boolean tipLevel11 = false;
    /**
     * Set from the return value of a power button pressed by key. While set, render draws the
     * bonus cursor with the icon chosen by cursorFrame, and direction keys on the board move the
     * cursor instead of choosing a swap partner.
     */
    boolean selectionMade = false;
    /**
     * Icon column of images[1] drawn under the bonus cursor: 4, 5 and 6 are set for shuffle,
     * hammer and freeze, the positions of 6, 3 and 7 in bonusTypes.
     */
    byte cursorFrame = 0;
    /**
     * Results of the last completed level, set in update: seconds used, points from leftover time,
     * and score gained since the last save.
     */
    static int timeBonusSeconds = 0;
    static int bonusPoints = 0;
    static int scoreGain = 0;
    /**
     * HUD anchors as {x, y}. Entries 0 to 4 are the button slots picked by menuSelection (shuffle,
     * bomb, super, hammer, freeze), 5 is the lives icon, 6 the artefact progress icon, 7 to 10 the
     * counters of shuffle, bomb, hammer and freeze, and 11 the lives counter. Entry 2 also centres
     * the amulet.
     */
    short[][] hudPositions = {{8, 8}, {35, 8}, {64, 7}, {91, 8}, {118, 8}, {24, 120}, {8, 119}, {17, 8}, {44, 8}, {77, 8},
            {103, 8}, {33, 120}};
    /**
     * Running x of the timer digits; render resets it to 70 every frame and advances it by one
     * glyph per digit.
     */
    short timerDrawX;
    /**
     * Shown amulet height in 16.16 fixed point pixels. update eases it toward the amulet image
     * height times charge / 65536, and the super drains it by fillStep per shot.
     */
    int amuletFill = 0;
    int fillStep;
    /**
     * Lets state 3 load resources only once, until unloadLevel clears it.
     */
    boolean assetsLoaded = false;
    /**
     * Step of the update flow: 0 to 2 hand off to GameState.changeState, 3 loads or starts a
     * level, 4 is play and 5 the artefact animation. unloadLevel resets it to 0, and leaving state
     * 5 by tap or key sets 2.
     */
    byte state = 0;
    /**
     * While false, render draws nothing; startLevel sets it, and hand-offs, the ending and
     * teardown clear it.
     */
    boolean running = false;
    /**
     * Row of artefactData used for the finished level's picture, read from levelKinds in
     * startLevel.
     */
    byte levelKind = 0;
    byte artRow = 0;
    /**
     * chipTotal counts the level's type-2 cells, each numbered by chipId 1 to chipTotal in
     * startLevel; a level is complete when chipsCollected reaches it. Both are also kept in
     * GameState, so a resumed game and the return from state 5 start from them.
     */
    byte chipTotal = 0;
    byte chipsCollected = 0;
    /**
     * Progress icon fill in 16.16 fixed point, eased toward chipsCollected * 12 / chipTotal
     * pixels; 3 of 6 pieces gives 6 of the 12 px.
     */
    int progressBar = 0;
    /**
     * Cell type codes indexed [row][col]. startLevel fills rows and columns 0 and 9 with -1, so
     * the match, hint and cursor code can read one cell past any playable cell without leaving the
     * array.
     */
    byte[][] board = new byte[10][10];
    /**
     * Per column, the row just above where startLevel last met a 0 or -1 cell after a filled run;
     * update collects pickups and type-9 cells that rest in that row. A column filled from row 1
     * to row 8 gets 8, because row 9 is -1.
     */
    byte[] gapRow = new byte[10];
    /**
     * Parallel to board. Swaps, falls and spawns move the Tile objects here, and board is brought
     * back in line by the swap commit and by the refreshPending copy in update.
     */
    Tile[][] tiles = new Tile[10][10];
    /**
     * Cells to clear or hit on the next tile pass of update; checkMatches, the hammer, the
     * shuffle, the super and bottom-row collection all mark it.
     */
    boolean[][] matchMask = new boolean[10][10];
    /**
     * specialLimit caps how many type-9 tiles collapseColumns may spawn in a level: 0 on cycle 0,
     * otherwise baseSpecial + specialPerLevel * (cycle - 1) up to maxSpecial. Cycle 3 allows 7,
     * and cycle 6 would give 13 and is capped at 12. specialCount counts the ones spawned so far.
     */
    byte baseSpecial = 3;
    byte specialPerLevel = 2;
    byte maxSpecial = 12;
    byte specialLimit;
    byte specialCount;
    /**
     * Set when cells changed and the board must be checked again. update runs checkMatches once
     * nothing is animating, and collapseColumns sets it whenever a tile moved.
     */
    boolean boardDirty = false;
    /**
     * First and second picked cell as col, row, col, row, with -1 when empty; selectCount is how
     * many of these bytes are in use: 0, 2 or 4.
     */
    byte[] selected = new byte[4];
    /**
     * Swap progress: 1 starts both tile moves, 2 waits for them, 3 has committed the swap and
     * awaits the match result; 0 is idle.
     */
    byte swapStage = 0;
    /**
     * Set while a swap that made no match is being moved back, so the return is not itself
     * reversed.
     */
    boolean swapReturning = false;
    int selectCount = 0;
    Tile swapTemp;
    /**
     * Rebuilt every frame of play; while it is set, swap commits, match checks, collapses and the
     * power buttons wait.
     */
    boolean animating = false;
    /**
     * True while the column drop effect moves.
     */
    boolean shuffleRunning = false;
    /**
     * Per-column offsets in 16.16 fixed point for columns 1 to 8, pushed by dropSpeed * dt while
     * shuffleRunning and reseeded every 10 s by update.
     */
    int[] columnDrop = new int[10];
    int dropSpeed = 8388;
    int dropTimer = 0;
    /**
     * Board reset when no hint pairs remain: 1 clears the selection and makes all tiles fall anew,
     * 2 waits for that fall and any dialog before refillBoard, and 0 is idle.
     */
    byte resetStage = 0;
    byte selectFrame = 0;
    short selectFrameTime = 0;
    /**
     * Time and frame of the amulet animation that plays while charge is full; frames run 1 to 7 at
     * 100 ms each, and frame 0 is used otherwise.
     */
    short amuletTimer;
    byte amuletFrame;
    /**
     * Hint trail state: trailActive while it is drawn, trailDone once its head stops so the tail
     * can catch up. trailTimer counts its running time, and idleTime counts ms without animation
     * while the clock runs.
     */
    boolean trailActive = false;
    boolean trailDone = false;
    short trailTimer = 0;
    short idleTime = 0;
    /**
     * Twenty x, y pairs of the hint trail, head first; trailPath holds the left, top, right and
     * bottom edge of the rectangle round the suggested swap.
     */
    short[] trailPoints = new short[40];
    short[] trailPath = new short[4];
    /**
     * Distance owed to the trail, paid out in steps of 4.
     */
    short trailAccum = 0;
    Image amuletImage;
    /**
     * Width of one of the amulet's 8 frames and their height, from loadAssets.
     */
    short amuletFrameW;
    short amuletFrameH;
    Image scoreFont;
    /**
     * Size of one glyph of the 13-glyph score font, from loadAssets.
     */
    short scoreDigitW;
    short scoreDigitH;
    /**
     * Loaded images: 0 chips, 1 bonus icons, 2 the current artefact, 3 the energy beam, 6 and 7
     * the top and bottom plate, 8 the cursor, 10 the bullet, 11 the cell backgrounds, 12 the bonus
     * cursor; the other slots stay null.
     */
    Image[] images = new Image[13];
    /**
     * Per artefact piece: 0 and 1 are x and y in 16.16 fixed point, 2 and 3 target x and y in
     * pixels, 4 and 5 the last step, and 6 and 7 the velocity.
     */
    int[][] pieces = new int[5][8];
    /**
     * pieceTimer counts ms on the level-complete screen; pieces stay at their start and jitter
     * until it passes pieceFadeTime.
     */
    int pieceTimer = 0;
    int pieceFadeTime = 1000;
    /**
     * Start coordinates as x, y pairs for artefacts of 3, 4 or 5 pieces, chosen by row pieceCount
     * - 3; the row lengths 6, 8 and 10 match those counts.
     */
    int[][] pieceShapes = {{4980736, 4194304, 3801088, 4875376, 3801088, 3513232},
            {3638212, 3638212, 4750396, 3638212, 4750396, 4750396, 3638212, 4750396},
            {4980736, 4194304, 4437328, 4978240, 3558064, 4656556, 3558064, 3732052, 4437328, 3447448}};
    /**
     * The position in each array is the sprite offset for that code: chip colours pick rows of
     * images[0], and bonus codes or pickup types pick columns of images[1].
     */
    final byte[] chipTypes = {10, 11, 12, 13, 14};
    final byte[] bonusTypes = {15, 30, 45, 60, 6, 3, 7, 4, 5, 9, 8};
    /**
     * Two-phase time-out: the first frame at zero shows the popup and sets this, and later frames
     * wait for the dialog to close before restarting or ending.
     */
    boolean levelEndPending = false;
    /**
     * The clock, idle time and hint trail only advance once the player acts: an accepted swap
     * pick, any tap on the button row, or a power button key press that succeeds.
     */
    boolean clockRunning = false;
    static int score = 0;
    /**
     * Number of runs scored across a cascade, starting at 1; it is reset to 1 whenever a
     * checkMatches pass finds nothing or does not score.
     */
    byte matchTotal = 1;
    /**
     * Power counts and modes. The counts come from GameState at startLevel and go back to it in
     * state 5; after any toggle at most one of hammer, shuffle and freeze mode is on.
     */
    int lives = 3;
    int hammerCount = 0;
    boolean hammerMode = false;
    int bombCount = 0;
    int freezeCount = 0;
    boolean freezeMode = false;
    int shuffleCount = 0;
    boolean shuffleMode = false;
    /**
     * Set once the shuffle has listed its target cells, so the list is built only on its first
     * frame.
     */
    boolean shuffleListed = false;
    /**
     * Cells still to be hit by the running shuffle or super, each a Short of (row << 8) + col.
     */
    Vector candidates = new Vector();
    boolean superActive = false;
    /**
     * Super charge in 16.16 fixed point: 65536 is full, checkMatches caps it there, and
     * activateSuper needs it.
     */
    int charge = 65536;
    boolean superPrepared = false;
    /**
     * Allows the full-charge sound once per charge; cleared when it plays and re-armed by
     * startLevel and after the super ends.
     */
    boolean chargeAwardReady = false;
    /**
     * Projectile of the shuffle and super: flyX and flyY in pixels, the Fixed fields the 16.16
     * position, Delta the current step and Speed its growth per ms, so each shot speeds up as it
     * flies.
     */
    boolean flyActive = false;
    short targetCell = 0;
    int flyX;
    int flyY;
    int flyYFixed;
    int flyXFixed;
    int targetY;
    int targetX;
    int flyYDelta;
    int flyXDelta;
    int flyYSpeed;
    int flyXSpeed;
    /**
     * Type-9 cells found while preparing the super; one of them is added as a target and the list
     * is then emptied.
     */
    Vector bombCells = new Vector();
    boolean timeWarned = false;
    byte levelCount;
    /**
     * Milliseconds: timeLeft counts down, timeLimit is the start value plus bomb extensions, and
     * levelTime the level's base time.
     */
    int timeLeft = 0;
    int timeLimit = 0;
    int levelTime = 0;
    /**
     * Per-level tables read from levels.bin and indexed by GameState.levelIndex; unloadLevel nulls
     * them.
     */
    byte[] levelKinds;
    byte[][] levelGrids;
    short[] levelSeconds;
    int[] match4Charge;
    int[] match5Charge;
    int[] match6Charge;
    byte[] levelFlags;
    int[] levelParamA;
    int[] levelColors;
    int[] levelParamC;
    /**
     * Swaps that would make a match, each an Integer (col1 << 24) + (row1 << 16) + (col2 << 8) +
     * row2, rebuilt by every checkMatches call; hintIndex cycles through them for the trail.
     */
    byte hintIndex = 0;
    Vector hintPairs = new Vector();
    /**
     * Score popups as parallel lists: the value, the position as (x << 16) + y, and the ms left
     * out of 2000; entries with the same index belong together.
     */
    Vector popupScores = new Vector();
    Vector popupPositions = new Vector();
    Vector popupTimers = new Vector();
    int popupOffset;
    /**
     * Thirteen bytes per artefact kind from levels_ispy_artefact.bin: byte 0 the size, byte 2 the
     * piece count, then the x, y offsets of each piece from byte 3 on.
     */
    byte[][] artefactData;
    /**
     * Where direction keys act: 0 the button panel, 1 the board, 2 the bottom plate.
     */
    byte uiMode = 1;
    /**
     * Selected button, 0 to 4, in the same order as hudPositions 0 to 4.
     */
    byte menuSelection = 2;
    byte cursorCol = 5;
    byte cursorRow = 5;
    /**
     * Cursor target and drawn position in 16.16 fixed point pixels; a cell's target is 10 + 12 *
     * index, so cell 5 gives 70 << 16.
     */
    int cursorTargetX = 10 + 12 * cursorCol << 16;
    int cursorTargetY = 10 + 12 * cursorRow << 16;
    int cursorDrawX = cursorTargetX;
    int cursorDrawY = cursorTargetY;
    /**
     * Step per ms toward the target, fixed when a glide starts.
     */
    int cursorStepX;
    int cursorStepY;
    /**
     * cursorMoveRequested asks update to glide to the target, and cursorMoving marks a glide in
     * progress. Many key paths return while a glide is requested.
     */
    boolean cursorMoving = false;
    boolean cursorMoveRequested = false;

    /**
     * The power buttons and the board's power effects are refused while tiles animate or a power
     * holds input.
     */
    final boolean isBusy()
    {
        return (animating || inputLocked);
    }

    /**
     * Clears the other modes even when it fails. Succeeds only when not busy and the charge is
     * full; it then sets charge to 0 at once while amuletFill keeps its height, so update can
     * drain the fill shot by shot.
     */
    private boolean activateSuper()
    {
        if(isBusy())
            return false;
        shuffleMode = hammerMode = freezeMode = false;
        if(animating || charge < 65536)
            return false;
        else
        {
            superActive = true;
            charge = 0;
            return superActive;
        }
    }

    /**
     * Toggles hammer mode if a hammer is left, clearing freeze and shuffle; it returns the new
     * mode, so a second press turns it off and returns false.
     */
    private boolean toggleHammer()
    {
        if(isBusy())
            return false;
        freezeMode = shuffleMode = false;
        if(animating || hammerCount < 1)
            return false;
        else
        {
            hammerMode = !hammerMode;
            return hammerMode;
        }
    }

    /**
     * Works like toggleHammer for the shuffle; the count is only spent when the shuffle finishes
     * in update.
     */
    private boolean toggleShuffle()
    {
        if(isBusy())
            return false;
        freezeMode = hammerMode = false;
        if(animating || shuffleCount < 1)
            return false;
        else
        {
            shuffleMode = !shuffleMode;
            return shuffleMode;
        }
    }

    private boolean useBomb()
    {
        if(isBusy())
            return false;
        shuffleMode = hammerMode = freezeMode = false;
        if(animating || bombCount < 1)
            return false;
        // levelSeconds is the level's starting time in seconds (timeLeft starts at levelSeconds *
        // 1000), so a bomb adds half of it. A value of 120 adds 60000 ms to both timeLeft and
        // timeLimit. The method always returns false, so the cursor stays on the button panel.
        timeLeft += (levelSeconds[GameState.levelIndex] * 500);
        timeLimit += (levelSeconds[GameState.levelIndex] * 500);
        bombCount--;
        GameState.playSound(27);

        return false;
    }

    /**
     * Unlike the other toggles, it clears hammer and shuffle before the busy test, so a press
     * while busy still cancels them. A freeze is spent when the swap made under it completes.
     */
    private boolean toggleFreeze()
    {
        shuffleMode = hammerMode = false;
        if(animating || freezeCount < 1 || isBusy())
            return false;
        else
        {
            freezeMode = !freezeMode;
            return freezeMode;
        }
    }

    /**
     * Tears the level down: releases images and tables, saves progress through
     * GameState.storeLevel and returns update to state 0. loading blocks update for the whole
     * call.
     */
    final void unloadLevel()
    {
        // loading is set first so update stops touching the arrays while they are released below.
        loading = true;
        running = false;
        assetsLoaded = false;
        shuffleRunning = false;

        scoreFont = null;
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images[3] = null;
        images[4] = null;
        images[5] = null;
        images[6] = null;
        images[7] = null;
        images[8] = null;
        images[9] = null;
        images[10] = null;
        images[11] = null;
        images[12] = null;
        levelKinds = null;
        levelGrids = null;
        levelSeconds = null;
        match4Charge = null;
        match5Charge = null;
        match6Charge = null;
        levelFlags = null;
        levelParamA = null;
        levelColors = null;
        levelParamC = null;
        amuletImage = null;

        // The target and hint lists are emptied so a later level does not inherit cells from this
        // one.
        bombCells.removeAllElements();
        candidates.removeAllElements();
        hintPairs.removeAllElements();
        // A new game starts only when no lives remain and no saved game is pending. Play then
        // restarts from the first level of the current artefact, which for later artefacts is one
        // past the step level in artefactLevels. levelLoaded is stored before it is cleared.
        GameState.newGame = (lives <= 0) && (!(GameState.pendingLoad == 1));
        if (GameState.newGame)
        {
            GameState.levelIndex = GameState.artefactLevels[GameState.artefactIndex] + (GameState.artefactIndex > 0 ? 1 : 0);
        }
        GameState.storeLevel(levelLoaded);
        levelLoaded = false;

        // Drops every Tile so startLevel builds a fresh set.
        for(int col = 0; col < 10; col++)
        {
            for(int row = 0; row < 10; row++)
                tiles[row][col] = null;
        }
        artefactData = null;
        // Pause after asking for garbage collection; an interruption is ignored.
        try {
            System.gc();
            Thread.sleep(500L);
        } catch(Exception e) {
        }
        // On the next update, state 0 decides between a new game and the resume path.
        state = 0;
        loading = false;
    }

    /**
     * Loads every resource the screen needs, calling GameState.updateLoading between steps, then
     * builds the first level with startLevel. Any exception skips the remaining steps, is printed
     * and appended to loadStatus, and leaves levelLoaded false.
     */
    private void loadAssets()
    {
        try {
            this.endShown = false;
            loadStatus = "1";
            this.resumeSaved = !GameState.savedExists;
            GameState.savedExists = false;
            loadStatus = "2";
            Tile.configure(16, 16, 12, 12);
            GameState.updateLoading();
            loadStatus = "3";
            this.images[0] = Image.createImage("/chips.png");
            GameState.updateLoading();
            loadStatus = "4";
            this.images[1] = Image.createImage("/bonus.png");
            GameState.updateLoading();
            loadStatus = "5";
            this.images[3] = Image.createImage("/energy.png");
            GameState.updateLoading();
            loadStatus = "6";
            this.images[10] = Image.createImage("/bullet.png");
            GameState.updateLoading();
            loadStatus = "7";
            this.images[11] = Image.createImage("/chips_die.png");
            GameState.updateLoading();
            loadStatus = "8";
            GameState.updateLoading();
            GameState.updateLoading();
            this.images[6] = Image.createImage("/plate_top.png");
            GameState.updateLoading();
            this.images[7] = Image.createImage("/plate_bottom.png");
            GameState.updateLoading();
            this.images[8] = Image.createImage("/cursor.png");
            GameState.updateLoading();
            GameState.updateLoading();
            this.scoreFont = Image.createImage("/score_font.png");
            // The font strip holds 13 glyphs side by side, so each one is a thirteenth of its
            // width.
            this.scoreDigitW = (short)(this.scoreFont.getWidth() / 13);
            this.scoreDigitH = (short)this.scoreFont.getHeight();
            GameState.updateLoading();
            this.images[12] = Image.createImage("/bonus_cursor.png");
            GameState.updateLoading();
            this.amuletImage = Image.createImage("/amulet.png");
            GameState.updateLoading();
            // The amulet strip holds 8 frames side by side.
            this.amuletFrameW = (short)(this.amuletImage.getWidth() >> 3);
            this.amuletFrameH = (short)this.amuletImage.getHeight();
            GameState.updateLoading();
            // levels.bin holds a count byte and one skipped byte, then per level a kind byte, 64
            // grid bytes for the 8 by 8 inner cells, a short of seconds, three match-charge ints,
            // a flag byte and three more ints: 92 bytes per level.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/levels.bin"));
            this.levelCount = in.readByte();
            in.readByte();
            this.levelKinds = new byte[this.levelCount];
            this.levelGrids = new byte[this.levelCount][64];
            this.levelSeconds = new short[this.levelCount];
            this.match4Charge = new int[this.levelCount];
            this.match5Charge = new int[this.levelCount];
            this.match6Charge = new int[this.levelCount];
            this.levelFlags = new byte[this.levelCount];
            this.levelParamA = new int[this.levelCount];
            this.levelColors = new int[this.levelCount];
            this.levelParamC = new int[this.levelCount];
            GameState.updateLoading();
            for (int i = 0; i < this.levelCount; i++)
            {
                this.levelKinds[i] = in.readByte();
                in.readFully(this.levelGrids[i]);
                this.levelSeconds[i] = in.readShort();
                this.match4Charge[i] = in.readInt();
                this.match5Charge[i] = in.readInt();
                this.match6Charge[i] = in.readInt();
                this.levelFlags[i] = in.readByte();
                this.levelParamA[i] = in.readInt();
                this.levelColors[i] = in.readInt();
                this.levelParamC[i] = in.readInt();
            }
            GameState.updateLoading();
            // Clearing the artefact image makes startLevel load the one for the current
            // artefactIndex.
            this.images[2] = null;
            GameState.updateLoading();
            // The tip flags are read before startLevel runs, because startLevel writes them back
            // into GameState.tipsShown.
            this.tipAmuletRising = GameState.tipsShown[0];
            this.tipCharge = GameState.tipsShown[1];
            this.tipIntro = GameState.tipsShown[2];
            this.tipScoring = GameState.tipsShown[3];
            this.tipLevel2 = GameState.tipsShown[4];
            this.tipLevel10 = GameState.tipsShown[5];
            this.tipLevel3 = GameState.tipsShown[6];
            this.tipLevel8 = GameState.tipsShown[7];
            this.tipLevel6 = GameState.tipsShown[8];
            this.tipHammer = GameState.tipsShown[9];
            this.tipFreeze = GameState.tipsShown[10];
            this.tipBomb = GameState.tipsShown[11];
            this.tipShuffle = GameState.tipsShown[12];
            this.tipReserved = GameState.tipsShown[13];
            this.tipLevel4 = GameState.tipsShown[14];
            this.tipLevel3Alt = GameState.tipsShown[15];
            this.tipLevel27 = GameState.tipsShown[16];
            this.tipLevel11 = GameState.tipsShown[17];

            startLevel();
            GameState.updateLoading();
            // Seeds columns 1 to 8 of the drop effect 12 px apart upward, each shifted by
            // nextRandom(12) - 6 px.
            for (int i = 1; i < 9; i++)
                this.columnDrop[i] = -(i * 12 << 16) + (-6 + GameState.nextRandom(12) << 16);
            in.close();

            // Reads 47 artefact records of 13 bytes each, indexed later by levelKind.
            DataInputStream artefactIn = new DataInputStream(getClass().getResourceAsStream("/levels_ispy_artefact.bin"));
            this.artefactData = new byte[47][13];
            for (int level = 0; level < 47; level++) {
                for (int index = 0; index < 13; index++) {
                    this.artefactData[level][index] = artefactIn.readByte();
                }
            }
            artefactIn.close();
            // Reached only when every loading step succeeded.
            GameState.newGame = false;
            this.resumeSaved = false;
            this.levelLoaded = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            loadStatus += e.toString();
        }
    }

    // Turns the crossing tile of an L/T-shaped match into a chip of a colour none of its neighbours has
    private void mergeIntersections()
    {
        // Calls checkMatches(false) to fill matchMask without scoring. Each marked inner cell
        // whose marked neighbours lie on both sides along one axis takes the lowest chip type from
        // 10 that differs from its own type and from both neighbours across the other axis. With
        // own 10, left 11 and right 12 the loop goes 10, 11, 12 and stops at 13; three values can
        // block at most three types, so the result never passes 13.
        if (checkMatches(false))
        {
            byte cellType = 0,
                 typeA = 0,
                 typeB = 0,
                 targetType = 14;

            for (int row = 1; row < 9; row++)
            {
                for (int col = 1; col < 9; col++)
                {
                    if (this.matchMask[row][col])
                    {
                        if (this.matchMask[row - 1][col] && this.matchMask[row + 1][col])
                        {
                            cellType = this.tiles[row][col].type;
                            typeA = this.tiles[row][col - 1].type;
                            typeB = this.tiles[row][col + 1].type;
                            targetType = 10;
                        }
                        else if (this.matchMask[row][col - 1] && this.matchMask[row][col + 1])
                        {
                            cellType = this.tiles[row][col].type;
                            typeA = this.tiles[row - 1][col].type;
                            typeB = this.tiles[row + 1][col].type;
                            targetType = 10;
                        }
                        if (targetType == 10)
                        {
                            while ((cellType == targetType) || (typeA == targetType) || (typeB == targetType))
                                targetType++;
                            this.tiles[row][col].type = targetType;
                            this.board[row][col] = targetType;
                            this.matchMask[row][col] = false;
                            targetType = 14;
                        }
                    }
                }
            }
            // Clears the rest of the inner mask so the next tile pass in update does not act on
            // marks left by this check.
            for (int row = 1; row < 9; row++)
                for (int col = 1; col < 9; col++)
                {
                    this.matchMask[row][col] = false;
                }
        }
    }

    /**
     * Gives every tile a fall of 8 rows and a delay of 200 + nextRandom(50), one value per column;
     * it serves the reset that starts when no hint pairs remain.
     */
    private void staggerColumns()
    {
        for (int col = 0; col < 10; col++)
        {
            int animWait = 200 + GameState.nextRandom(50);
            for (int row = 0; row < 10; row++)
            {
                this.tiles[row][col].setFallRows(8);
                this.tiles[row][col].delay = (short)animWait;
            }
        }
    }

    /**
     * Rerolls every plain chip (types 10 to 14) to a new colour and keeps all other types, then
     * drops the board in again with setType at row - 8, a fall of 8 rows and 250 of delay per
     * column. chipId is read before setType and written back after it, and the tile's bonus is
     * passed through. mergeIntersections then breaks runs the reroll made.
     */
    private void refillBoard()
    {
        for (int col = 0; col < 10; col++)
        {
            for (int row = 0; row < 10; row++)
            {
                byte chipTemp = this.tiles[row][col].chipId;
                byte bonus = this.tiles[row][col].bonus;
                if ((this.board[row][col] >= 10) && (this.board[row][col] <= 14))
                    this.board[row][col] = (byte)(10 + GameState.nextRandom(5));
                this.tiles[row][col].setType(this.board[row][col], col, row - 8, bonus);
                this.tiles[row][col].setFallRows(8);
                this.tiles[row][col].delay = (short)(250 * col);
                this.tiles[row][col].chipId = chipTemp;
            }
        }
        mergeIntersections();
        GameState.playSound(20);
    }

    /**
     * Builds the current level from levelGrids or, when resuming, from the saved grid in
     * GameState, restores the counters kept there and resets per-level state. levelGrids must
     * already be loaded.
     */
    final void startLevel()
    {
        this.clockRunning = false;
        // A first grid byte of -2 marks a level with no board. Below index 53 it moves on to the
        // next artefact and level and recurses; at 53 and above it only advances, so from 53 the
        // index reaches 54 and the end-of-game branch of update takes over.
        if(this.levelGrids[GameState.levelIndex][0] == -2)
        {
            if(GameState.levelIndex < 53)
            {
                GameState.artefactIndex++;
                GameState.levelIndex++;
                this.images[2] = null;
                startLevel();
                return;
            }
            GameState.levelIndex++;
            return;
        }
        // Counters restart from the values last saved, so a restart after a time-out drops
        // whatever was earned since the last save.
        score = GameState.savedScore;
        this.lives = GameState.savedLives;
        this.hammerCount = GameState.savedHammers;
        this.hammerMode = false;
        this.bombCount = GameState.savedBombs;
        this.freezeCount = GameState.savedFreezes;
        this.freezeMode = false;
        this.shuffleCount = GameState.savedShuffles;
        // With shuffleFree, every level starts with at least one shuffle.
        if ((GameState.shuffleFree) && (shuffleCount < 1))
            shuffleCount++;
        this.shuffleMode = false;
        this.shuffleListed = false;
        this.charge = GameState.savedCharge;
        this.chargeAwardReady = true;
        this.amuletFill = 0;
        this.superActive = false;
        this.superPrepared = false;
        this.selectionMade = false;
        this.inputLocked = false;
        candidates.removeAllElements();
        this.flyActive = false;
        this.selectCount = 0;
        this.selected[0] = -1;
        this.selected[1] = -1;
        this.swapStage = 0;
        this.flyActive = false;
        GameState.tipsShown[0] = this.tipAmuletRising;
        GameState.tipsShown[1] = this.tipCharge;
        GameState.tipsShown[2] = this.tipIntro;
        GameState.tipsShown[3] = this.tipScoring;
        GameState.tipsShown[4] = this.tipLevel2;
        GameState.tipsShown[5] = this.tipLevel10;
        GameState.tipsShown[6] = this.tipLevel3;
        GameState.tipsShown[7] = this.tipLevel8;
        GameState.tipsShown[8] = this.tipLevel6;
        GameState.tipsShown[9] = this.tipHammer;
        GameState.tipsShown[10] = this.tipFreeze;
        GameState.tipsShown[11] = this.tipBomb;
        GameState.tipsShown[12] = this.tipShuffle;
        GameState.tipsShown[13] = this.tipReserved;
        GameState.tipsShown[14] = this.tipLevel4;
        GameState.tipsShown[15] = this.tipLevel3Alt;
        GameState.tipsShown[16] = this.tipLevel27;
        GameState.tipsShown[17] = this.tipLevel11;
        // A failed load leaves images[2] null.
        try{
            if(this.images[2] == null)
                this.images[2] = Image.createImage("/artefact_" + GameState.artefactIndex + ".png");
        }
        catch(Exception e) { }
        this.popupScores.removeAllElements();
        this.popupPositions.removeAllElements();
        this.popupTimers.removeAllElements();
        timeBonusSeconds = 0;
        bonusPoints = 0;
        scoreGain = 0;
        this.amuletTimer = 0;
        this.amuletFrame = 0;
        this.levelEndPending = false;

        // Chip counts carry over only when resuming; otherwise they are counted afresh from the
        // grid below.
        if(this.resumeSaved)
        {
            this.chipTotal = GameState.savedChipTotal;
            this.chipsCollected = GameState.savedChipsCollected;
        }
        else
        {
            this.chipTotal = 0;
            this.chipsCollected = 0;
        }
        this.progressBar = 0;
        this.timeWarned = false;
        this.levelKind = this.levelKinds[GameState.levelIndex];
        this.artRow = 0;
        this.specialCount = 0;
        if(GameState.cycle > 0)
        {
            this.specialLimit = (byte)(this.baseSpecial + this.specialPerLevel * (GameState.cycle - 1));
            if(this.specialLimit > this.maxSpecial)
                this.specialLimit = this.maxSpecial;
        }
        else
            this.specialLimit = 0;

        // Walks columns left to right and rows top to bottom. Inner cells come from savedGrid[row
        // * 10 + col] when resuming, else from the level grid at (col - 1) + (row - 1) * 8, so row
        // 1 col 1 reads byte 0 and row 8 col 8 byte 63; the ring gets -1.
        for (int col = 0; col < 10; col++)
        {
            // fillOk is true after a filled cell (a 1, a bonus chip, or on resume any type above
            // 1); the first 0 or -1 cell met while it is set records the row above it as gapRow
            // and clears it.
            boolean fillOk = true;
            for (int row = 0; row < 10; row++)
            {
                if (this.tiles[row][col] != null)
                    this.tiles[row][col] = null;

                if ((row != 0) && (col != 0) && (row != 9) && (col != 9))
                {
                    if (!GameState.newGame && this.resumeSaved)
                    {
                        this.board[row][col] = GameState.savedGrid[row * 10 + col];
                        if (this.board[row][col] > 1)
                            fillOk = true;
                    }
                    else
                        this.board[row][col] = this.levelGrids[GameState.levelIndex][(col - 1) + (row - 1) * 8];
                }
                else
                    this.board[row][col] = -1;
                this.tiles[row][col] = new Tile();

                // A 1 in a new level becomes a random chip type; on resume the 1 is kept as it is.
                if (this.board[row][col] == 1)
                {
                    fillOk = true;
                    if (!GameState.newGame && this.resumeSaved)
                        this.tiles[row][col].setType(this.board[row][col], col, row - 8, (byte)0);
                    else
                    {
                        this.board[row][col] = (byte)(10 + GameState.nextRandom(5));
                        this.tiles[row][col].setType(this.board[row][col], col, row - 8, (byte)0);
                    }
                }
                else if (this.board[row][col] >= 15)
                {
                    fillOk = true;
                    byte bonusMask = this.board[row][col];
                    this.board[row][col] = (byte)(10 + GameState.nextRandom(5));
                    this.tiles[row][col].setType(this.board[row][col], col, row - 8, bonusMask);
                }
                else
                {
                    if ((this.board[row][col] == 0) && fillOk)
                    {
                        fillOk = false;
                        this.gapRow[col] = (byte)(row - 1);
                    }
                    if ((this.board[row][col] == -1) && fillOk)
                    {
                        fillOk = false;
                        this.gapRow[col] = (byte)(row - 1);
                    }
                    // Types 0, -1 and 2 to 9 keep their type. A new level numbers each type-2 cell
                    // in walk order as chipId 1, 2 and so on; on resume savedMarks supplies the
                    // chipId of type-2 cells and the bonus of the others.
                    if (!GameState.newGame && this.resumeSaved)
                    {
                        this.tiles[row][col].setType(this.board[row][col], col, row - 8, (byte)0);
                        if (this.board[row][col] == 2)
                            this.tiles[row][col].chipId = GameState.savedMarks[row * 10 + col];
                        else
                            this.tiles[row][col].bonus = GameState.savedMarks[row * 10 + col];
                    }
                    else
                    {
                        this.tiles[row][col].setType(this.board[row][col], col, row - 8, (byte)0);
                        if (this.board[row][col] == 2)
                        {
                            this.chipTotal++;
                            this.tiles[row][col].chipId = this.chipTotal;
                        }
                    }
                }
                // Every tile is given a fall of 8 rows and a delay of 250 per column.
                this.tiles[row][col].setFallRows(8);
                this.tiles[row][col].delay = (short)(250 * col);
            }
        }
        // Saving the counts lets pointerPressed and handleKey restore them when leaving the
        // level-complete screen.
        GameState.savedChipTotal = this.chipTotal;
        GameState.savedChipsCollected = this.chipsCollected;
        this.cursorCol = 5;
        this.cursorRow = 5;
        this.cursorTargetX = 10 + 12 * this.cursorCol << 16;
        this.cursorTargetY = 10 + 12 * this.cursorRow << 16;
        this.cursorDrawX = this.cursorTargetX;
        this.cursorDrawY = this.cursorTargetY;
        this.uiMode = 1;
        // Breaks runs that the new board starts with.
        this.mergeIntersections();
        this.levelTime = this.levelSeconds[GameState.levelIndex] * 1000;
        if (!GameState.newGame && this.resumeSaved)
        {
            this.timeLeft = GameState.savedTimeLeft;
            this.timeLimit = GameState.savedTimeLimit;
        }
        else
        {
            this.timeLeft = this.levelSeconds[GameState.levelIndex] * 1000;
            this.timeLimit = this.levelSeconds[GameState.levelIndex] * 1000;
        }
        // boardDirty makes update run checkMatches once the opening fall ends, and animating holds
        // play until then.
        this.boardDirty = true;
        this.animating = true;
        GameState.prepareLevel();
        GameState.playSound(21);
        this.trailTimer = 0;
        this.trailActive = false;
        this.trailDone = false;
        this.running = true;
        GameState.newGame = false;
        GameState.storeLevel(true);
    }

    /**
     * Scans the inner 8 by 8 cells of type 10 or more for vertical and horizontal runs of three,
     * marks each run in matchMask, counts run lengths, lists hint swaps in hintPairs and queues
     * score popups. With addPoints it adds score and charge and plays a sound; without it the
     * popups are dropped. Returns whether any run was found.
     */
    private boolean checkMatches(boolean addPoints)
    {
        this.hintIndex = 0;
        this.hintPairs.removeAllElements();
        boolean foundMatch = false;

        for(int i = 1; i < 9; i++)
        {
            for(int j = 1; j < 9; j++)
                this.matchMask[i][j] = false;
        }
        // matchLens[n] counts finished runs of length n; index 2 collects the cells that end no
        // run and is never scored. runCols holds, per column, how many centre cells of the current
        // vertical run were seen so far.
        byte[] matchLens = new byte[8];
        byte[] runCols = new byte[8];

        for(int row = 1; row < 9; row++)
        {
            int runRow = 0;
            for (int col = 1; col < 9; col++)
            {
                byte boardType = this.board[row][col];
                if(boardType >= 10)
                {
                    //Vertical
                    if((this.board[row-1][col] == boardType) && (this.board[row+1][col] == boardType))
                    {
                        // A cell is the centre of a vertical run when the cells above and below
                        // share its type; each centre adds one to its column's count, so rows 2 to
                        // 5 of one colour give centres 3 and 4 and a count of 2.
                        this.matchMask[row][col] = true;
                        this.matchMask[row-1][col] = true;
                        this.matchMask[row+1][col] = true;
                        foundMatch = true;
                        runCols[col-1]++;
                    }
                    else
                    {
                        // Not a centre: an equal cell above or below forms a pair, and
                        // addHintPairs looks beyond the pair's far end for a chip that could be
                        // swapped in.
                        if((row < 8) && (this.board[row-1][col] == boardType))
                            addHintPairs(boardType, (byte)col, (byte)row, (byte)col, (byte)(row+1));
                        if((row > 0) && (this.board[row+1][col] == boardType))
                            addHintPairs(boardType, (byte)col, (byte)row, (byte)col, (byte)(row-1));
                        // The same colour above and below around a different centre: a matching
                        // chip to the left or right could be swapped into the centre.
                        if((row > 0) && (row < 8) && (this.board[row-1][col] == this.board[row+1][col]) && (this.board[row+1][col] >= 10) && (tiles[row][col].bonus == 0))
                        {
                            byte altBoardType = this.board[row+1][col];
                            //l-r
                            if((col > 0) && (this.board[row][col-1] == altBoardType) && (tiles[row][col-1].bonus == 0)
                                    && !hintPairs.contains(new Integer((col-1 << 24) + (row << 16) + (col << 8) + row)))
                                hintPairs.addElement(new Integer((col-1 << 24) + (row << 16) + (col << 8) + row));
                            if((col < 8) && (this.board[row][col+1] == altBoardType) && (tiles[row][col+1].bonus == 0)
                                    && !hintPairs.contains(new Integer((col << 24) + (row << 16) + (col+1 << 8) + row)))
                                hintPairs.addElement(new Integer((col << 24) + (row << 16) + (col+1 << 8) + row));
                        }
                        // A non-centre cell ends the column's run with length count + 2; rows 2 to
                        // 5 give length 4 and a popup of 4 * (4 * 5 - 10) = 40 placed over the
                        // run.
                        if(runCols[col-1] > 0)
                        {
                            int popupY = 16 + 12 * row - 12 * (runCols[col - 1] + 2) / 2;
                            int popupX = 16 + 12 * col - 12;
                            this.popupScores.addElement(new Integer((runCols[col - 1] + 2) * ((runCols[col - 1] + 2) * 5 - 10)));
                            this.popupPositions.addElement(new Integer((popupX << 16) + popupY));
                            this.popupTimers.addElement(new Integer(2000));
                        }
                        matchLens[runCols[col - 1] + 2]++;
                        runCols[col - 1] = 0;
                    }
                    //Horizontal
                    if((this.board[row][col-1] == boardType) && (this.board[row][col+1] == boardType))
                    {
                        // Horizontal runs use the same scheme with runRow, which restarts for each
                        // row.
                        this.matchMask[row][col] = true;
                        this.matchMask[row][col-1] = true;
                        this.matchMask[row][col+1] = true;
                        foundMatch = true;
                        runRow++;
                    }
                    else
                    {
                        if((col < 8) && (this.board[row][col-1] == boardType))
                            addHintPairs(boardType, (byte)col, (byte)row, (byte)(col+1), (byte)row);
                        if((col > 0) && (this.board[row][col+1] == boardType))
                            addHintPairs(boardType, (byte)col, (byte)row, (byte)(col-1), (byte)row);
                        if((col > 0) && (col < 8) && (this.board[row][col-1] == this.board[row][col+1]) && (this.board[row][col+1] >= 10) && (tiles[row][col].bonus == 0))
                        {
                            byte altBoardType = this.board[row][col+1];
                            //u-d
                            if((row > 0) && (this.board[row-1][col] == altBoardType) && (tiles[row-1][col].bonus == 0)
                                    && !hintPairs.contains(new Integer((col << 24) + (row-1 << 16) + (col << 8) + row)))
                                hintPairs.addElement(new Integer((col << 24) + (row-1 << 16) + (col << 8) + row));
                            if((row < 8) && (this.board[row+1][col] == altBoardType) && (tiles[row+1][col].bonus == 0)
                                    && !hintPairs.contains(new Integer((col << 24) + (row << 16) + (col << 8) + (row+1))))
                                hintPairs.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row+1)));
                        }
                        // A horizontal run of 3 ending at col 5 on row 4 puts its popup at y 16 +
                        // 48 - 6 = 58 and x 16 + 60 - 18 = 58, worth 15 points.
                        if(runRow > 0)
                        {
                            int popupY = 16 + 12 * row - 6;
                            int popupX = 16 + 12 * col - 12 * (runRow + 2) / 2;
                            this.popupScores.addElement(new Integer((runRow + 2) * ((runRow + 2) * 5 - 10)));
                            this.popupPositions.addElement(new Integer((popupX << 16) + popupY));
                            this.popupTimers.addElement(new Integer(2000));
                        }
                        matchLens[runRow + 2]++;
                        runRow = 0;
                    }
                }
            }
        }
        // Each run of length n scores n * (n * 5 - 10): 15 for 3, 40 for 4, 75 for 5. Runs of 4,
        // 5, and 6 or more add the level's match4Charge, match5Charge or match6Charge per run;
        // runs of 3 add no charge.
        if(foundMatch && addPoints)
        {
            boolean matchAny = false;
            for (int matchLen = 3; matchLen < 8; matchLen++)
            {
                score += matchLen * (matchLen * 5 - 10) * matchLens[matchLen];
                this.matchTotal += matchLens[matchLen];
                switch (matchLen)
                {
                    case 3:
                        break;
                    case 4:
                        this.charge += match4Charge[GameState.levelIndex] * matchLens[matchLen];
                        if (matchLens[matchLen] > 0)
                            matchAny = true;
                        break;
                    case 5:
                        this.charge += match5Charge[GameState.levelIndex] * matchLens[matchLen];
                        if (matchLens[matchLen] > 0)
                            matchAny = true;
                        break;
                    default:
                        this.charge += match6Charge[GameState.levelIndex] * matchLens[matchLen];
                        if (matchLens[matchLen] > 0)
                            matchAny = true;
                        break;
                }
            }
            // Sound choice: a charging run while still below full, the full-charge sound once per
            // charge while chargeAwardReady is set, or the plain match sound.
            if (matchAny && (this.charge < 65536))
                GameState.playSound(22);
            else if (matchAny && (this.charge >= 65536) && chargeAwardReady)
            {
                GameState.playSound(24);
                chargeAwardReady = false;
            }
            else
                GameState.playSound(3);
        }
        else
        {
            // A pass without scoring drops its popups, and any pass without a scored match resets
            // matchTotal.
            if(!addPoints)
            {
                this.popupScores.removeAllElements();
                this.popupPositions.removeAllElements();
                this.popupTimers.removeAllElements();
            }
            this.matchTotal = 1;
        }
        // Caps the charge so the amulet never reads past full.
        if (this.charge > 65536)
            this.charge = 65536;
        this.boardDirty = false;
        return foundMatch;
    }

    /**
     * Draws num left to right from x using the score font, which holds 13 glyphs: the digit glyphs
     * sit at their own value, 10 is the separator, and 11 is drawn for current.
     */
    private void drawNumber(Graphics g, int x, int y, int num, boolean current, boolean small)
    {
        int pos = x;
        int digit = 0;
        if(current)
        {
            g.drawRegion(this.scoreFont, this.scoreDigitW * 11, 0, this.scoreDigitW,
                this.scoreDigitH, 0, pos, y, Graphics.LEFT | Graphics.VCENTER);
            pos += this.scoreDigitW;
            if(small)
                return;
        }
        // Leading digits are only drawn when the value needs them, so 7 draws one glyph and 45
        // draws 4 then 5.
        if(num > 100)
        {
            digit = num / 100;
            g.drawRegion(this.scoreFont, this.scoreDigitW * digit, 0, this.scoreDigitW,
                this.scoreDigitH, 0, pos, y, Graphics.LEFT | Graphics.VCENTER);
            pos += this.scoreDigitW;
            num %= 100;
        }
        if(num > 10)
        {
            digit = num / 10;
            g.drawRegion(this.scoreFont, this.scoreDigitW * digit, 0, this.scoreDigitW,
                this.scoreDigitH, 0, pos, y, Graphics.LEFT | Graphics.VCENTER);
            pos += this.scoreDigitW;
        }
        g.drawRegion(this.scoreFont, this.scoreDigitW * (num % 10), 0, this.scoreDigitW,
                this.scoreDigitH, 0, pos, y, Graphics.LEFT | Graphics.VCENTER);
    }

    // Records swaps next to the border cell that would complete a match of boardType
    private void addHintPairs(byte boardType, byte checkCol, byte checkRow, byte borderCol, byte borderRow)
    {
        // The border cell must be filled (2 or more), carry no bonus and not be type 8 or 9. Each
        // of its neighbours with the run's type, no bonus and not type 8 or 9 becomes a hint pair
        // with it, unless that neighbour's column (for left, right) or row (for up, down) equals
        // the check cell's. Pairs are stored lower coordinate first and added once.
        if ((this.board[borderRow][borderCol] >= 2) && (tiles[borderRow][borderCol].bonus <= 0) && (this.board[borderRow][borderCol] != 9) && (this.board[borderRow][borderCol] != 8))
        {
            //l-r
            if((borderCol > 0) && ((borderCol - 1) != checkCol) && (this.board[borderRow][borderCol-1] == boardType) && (tiles[borderRow][borderCol-1].bonus == 0)
                    && (this.board[borderRow][borderCol-1] != 9) && (this.board[borderRow][borderCol-1] != 8)
                    && !hintPairs.contains(new Integer((borderCol-1 << 24) + (borderRow << 16) + (borderCol << 8) + borderRow)))
                hintPairs.addElement(new Integer((borderCol-1 << 24) + (borderRow << 16) + (borderCol << 8) + borderRow));
            if((borderCol < 8) && ((borderCol + 1) != checkCol) && (this.board[borderRow][borderCol+1] == boardType) && (tiles[borderRow][borderCol+1].bonus == 0)
                    && (this.board[borderRow][borderCol+1] != 9) && (this.board[borderRow][borderCol+1] != 8)
                    && !hintPairs.contains(new Integer((borderCol << 24) + (borderRow << 16) + (borderCol+1 << 8) + borderRow)))
                hintPairs.addElement(new Integer((borderCol << 24) + (borderRow << 16) + (borderCol+1 << 8) + borderRow));
            //u-d
            if((borderRow > 0) && ((borderRow - 1) != checkRow) && (this.board[borderRow-1][borderCol] == boardType) && (tiles[borderRow-1][borderCol].bonus == 0)
                    && (this.board[borderRow-1][borderCol] != 9) && (this.board[borderRow-1][borderCol] != 8)
                    && !hintPairs.contains(new Integer((borderCol << 24) + (borderRow-1 << 16) + (borderCol << 8) + borderRow)))
                hintPairs.addElement(new Integer((borderCol << 24) + (borderRow-1 << 16) + (borderCol << 8) + borderRow));
            if((borderRow < 8) && ((borderRow + 1) != checkRow) && (this.board[borderRow+1][borderCol] == boardType) && (tiles[borderRow+1][borderCol].bonus == 0)
                    && (this.board[borderRow+1][borderCol] != 9) && (this.board[borderRow+1][borderCol] != 8)
                    && !hintPairs.contains(new Integer((borderCol << 24) + (borderRow << 16) + (borderCol << 8) + (borderRow+1))))
                hintPairs.addElement(new Integer((borderCol << 24) + (borderRow << 16) + (borderCol << 8) + (borderRow+1)));
        }
    }

    // Lets tiles fall into empty cells and spawns new tiles above; returns whether anything moved
    private boolean collapseColumns()
    {
        // Works per inner column from row 9 up. gaps queues the rows of type-1 cells and first
        // points at the lowest one not yet filled; a filled cell above a gap moves down into
        // gaps[first] and its own row joins the queue. Cells of type 0 neither fill nor stop the
        // queue, so a tile can fall past them.
        boolean moved = false;
        for (int col = 1; col < 9; col++)
        {
            short delay = 0;
            byte[] gaps = new byte[8];
            byte first = 0;
            byte count = 0;
            for (int row = 9; row > 0; row--)
            {
                if (this.board[row][col] == 1)
                    gaps[count++] = (byte)row;
                if ((this.board[row][col] > 1) && (count - first > 0))
                {
                    // A tile with a bonus of 45 or more stays put: the queued gaps below it get
                    // fresh type-1 tiles, and the queue restarts above it.
                    if (this.tiles[row][col].bonus >= 45)
                    {
                        for (int k = first; k < count; k++)
                        {
                            byte gapRowIndex = gaps[k];
                            this.tiles[gapRowIndex][col] = null;
                            this.tiles[gapRowIndex][col] = new Tile();
                            this.board[gapRowIndex][col] = 1;
                            this.tiles[gapRowIndex][col].setType(this.board[gapRowIndex][col], col, gapRowIndex, (byte)0);
                        }
                        count = 0;
                        first = 0;
                    }
                    else
                    {
                        // The tile moves in tiles only; board for these cells is not written here.
                        // Each moved tile waits 20 more than the one below it.
                        byte target = gaps[first];
                        int tileCol = this.tiles[row][col].col;
                        this.tiles[target][tileCol] = null;
                        this.tiles[target][tileCol] = this.tiles[row][col];
                        this.tiles[target][tileCol].setFallRows(gaps[first++] - this.tiles[row][col].row);
                        this.tiles[target][tileCol].delay = delay;
                        delay += 20;
                        moved = true;
                        gaps[count++] = (byte)row;
                    }
                }
            }
            // Gaps left at the top get new tiles, each set up drop rows above its slot. With 3
            // gaps and delay 40 the delays run 100, 80, 60 from the lowest gap up. While
            // specialCount is below specialLimit, nextRandom(50) == 0 spawns a type-9 tile in
            // place of a chip.
            if (count - first > 0)
            {
                int drop = count - first;
                short spawnDelay = (short)(delay + 20 * drop);
                for (int k = first; k < count; k++)
                {
                    byte gapRowIndex = gaps[k];
                    this.tiles[gapRowIndex][col] = null;
                    this.tiles[gapRowIndex][col] = new Tile();
                    if ((this.specialLimit > this.specialCount) && (GameState.nextRandom(50) == 0))
                    {
                        this.tiles[gapRowIndex][col].setType((byte)9, col, gapRowIndex - drop, (byte)0);
                        this.specialCount++;
                    }
                    else
                        this.tiles[gapRowIndex][col].setType((byte)(10 + GameState.nextRandom(5)), col, gapRowIndex - drop, (byte)0);
                    this.tiles[gapRowIndex][col].setFallRows(drop);
                    this.tiles[gapRowIndex][col].delay = spawnDelay;
                    spawnDelay -= 20;
                }
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Handles a pick during play. Types 0, 8 and 9 are never picked; bonus-carrying and type-1
     * cells only under shuffle or hammer; without shuffleFree the shuffle skips types 2 to 7;
     * under freeze (lockControl) only chips. Picking the first cell again cancels it. A second
     * pick starts the swap if it is next to the first, or at any distance under freeze; otherwise
     * it is refused and the first stays selected.
     */
    private void selectCell(byte col, byte row, boolean lockControl)
    {
        if (this.animating || (this.tiles[row][col].type == 9) || (this.tiles[row][col].type == 8) || (this.tiles[row][col].type == 0))
            return;
        if (((this.tiles[row][col].bonus > 0) || (this.tiles[row][col].type == 1)) && !shuffleMode && !hammerMode)
            return;
        if ((!GameState.shuffleFree) && shuffleMode && (this.tiles[row][col].type >= 2) && (this.tiles[row][col].type <= 7))
            return;
        if (lockControl && (this.tiles[row][col].type < 10))
            return;
        if (this.selectCount > 3)
            return;
        if ((this.selected[0] == col) && (this.selected[1] == row))
        {
            this.swapStage = 0;
            this.selectCount = 0;
            this.selectFrame = 0;
            this.selectFrameTime = 0;
            this.selected[0] = -1;
            this.selected[1] = -1;
            return;
        }
        // Stores the pick in the next free pair of selected; with a single pick the hammer and the
        // shuffle act on it in update.
        this.selected[(this.selectCount++)] = col;
        this.selected[(this.selectCount++)] = row;
        if ((this.selectCount == 2) && !this.hammerMode && !this.shuffleMode)
            GameState.playSound(6);
        this.cursorCol = col;
        this.cursorRow = row;
        this.cursorTargetX = 12 * this.cursorCol << 16;
        this.cursorTargetY = 12 * this.cursorRow << 16;
        if (this.selectCount == 4)
        {
            this.idleTime = 0;
            // Adjacency needs the column and row distances to sum to 1, so (3, 4) and (4, 4)
            // qualify while (3, 4) and (4, 5) do not.
            if (((Math.abs(this.selected[0] - this.selected[2]) + Math.abs(this.selected[1] - this.selected[3])) == 1) || lockControl)
            {
                if (lockControl)
                    this.selectionMade = false;
                this.swapStage = 1;
                this.selectFrame = 0;
                this.selectFrameTime = 0;
                this.clockRunning = true;
                GameState.playSound(5);
                return;
            }
            // A refused partner drops selectCount back to 2, so the next pick overwrites the
            // second pair.
            GameState.playSound(7);
            this.selectCount = 2;
        }
    }

    /**
     * Advances the screen by dt milliseconds, the unit of timeLeft and the other timers, and
     * drives the state flow; it must run every frame for animation, timers and the moves between
     * states.
     */
    final void update(long dt)
    {
        if (this.loading)
            return;
        // Past the last level: the first call shows the ending popup and stops drawing, and once
        // it has been shown and no dialog is open, play restarts at level 0 of the next cycle. The
        // reset sets state 3, which the chain below handles in the same call.
        if (GameState.levelIndex > 53)
        {
            if (!GameState.overlayActive && !this.endShown)
            {
                GameState.showPopup((short)128, (short)128, (short)40, 60000, (byte)1);
                this.endShown = true;
                this.running = false;
                return;
            }
            if (!this.endShown || GameState.dialogOpen)
                return;
            GameState.levelIndex = 0;
            GameState.artefactIndex = 0;
            GameState.cycle++;
            this.endShown = false;
            this.images[2] = null;
            GameState.savedCharge = 0;
            this.state = 3;
        }
        // State 0 goes to 1 for a new game, skipping one changeState call when a load is pending,
        // and straight to 3 otherwise.
        if (this.state == 0)
        {
            if (!GameState.exitRequested && GameState.newGame)
            {
                if (GameState.pendingLoad == 1)
                {
                    this.state = 1;
                    GameState.pendingLoad = 0;
                }
                else
                {
                    this.running = false;
                    GameState.changeState((byte)1, (byte)0, (byte)0);
                    this.state = 1;
                }
            }
            else
                this.state = 3;
        }
        else if (this.state == 1)
        {
            // States 1 and 2 each make one changeState call and advance, unless an exit was
            // requested.
            if (GameState.exitRequested)
                this.state = 3;
            else
            {
                this.running = false;
                GameState.changeState((byte)2, (byte)(1 + GameState.artefactIndex), GameState.artefactIndex);
                this.state = 2;
            }
        }
        else if (this.state == 2)
        {
            if (GameState.exitRequested)
                this.state = 3;
            else
            {
                // A level with no board (first grid byte -2) uses a different changeState call.
                if (this.levelGrids != null && this.levelGrids[GameState.levelIndex][0] == -2)
                {
                    this.running = false;
                    GameState.changeState((byte)3, (byte)-1, GameState.artefactIndex);
                }
                else
                {
                    this.running = false;
                    GameState.changeState((byte)4, (byte)-1, (byte)0);
                }
                this.state = 3;
            }
        }
        else if (this.state == 3)
        {
            // The first entry loads everything, which already starts the level; later entries only
            // rebuild the board.
            if (!this.assetsLoaded)
            {
                GameState.setLoadSteps((byte)20);
                this.loadAssets();
                GameState.updateLoading();
                this.assetsLoaded = true;
                GameState.prepareLevel();
                GameState.playSound(21);
                this.state = 4;
            }
            else
            {
                this.state = 4;
                startLevel();
            }
        }
        else if (this.state == 4)
        {
            // Glide: the step is a fiftieth of the distance per ms, so the cursor arrives in about
            // 50 ms; from 70 << 16 to 82 << 16 the step is 15728. Each coordinate is clamped at
            // its target, and the request ends once both match.
            if (this.cursorMoveRequested)
            {
                if (!this.cursorMoving)
                {
                    this.cursorStepY = (this.cursorTargetY - this.cursorDrawY) / 50;
                    this.cursorStepX = (this.cursorTargetX - this.cursorDrawX) / 50;
                    this.cursorMoving = true;
                }
                else
                {
                    this.cursorDrawY = ((int)(this.cursorDrawY + this.cursorStepY * dt));
                    this.cursorDrawX = ((int)(this.cursorDrawX + this.cursorStepX * dt));
                    if (this.cursorStepX < 0)
                        this.cursorDrawX = (this.cursorDrawX < this.cursorTargetX ? this.cursorTargetX : this.cursorDrawX);
                    else if (this.cursorStepX > 0)
                        this.cursorDrawX = (this.cursorDrawX > this.cursorTargetX ? this.cursorTargetX : this.cursorDrawX);
                    if (this.cursorStepY < 0)
                        this.cursorDrawY = (this.cursorDrawY < this.cursorTargetY ? this.cursorTargetY : this.cursorDrawY);
                    else if (this.cursorStepY > 0)
                        this.cursorDrawY = (this.cursorDrawY > this.cursorTargetY ? this.cursorTargetY : this.cursorDrawY);
                    if ((this.cursorTargetX == this.cursorDrawX) && (this.cursorTargetY == this.cursorDrawY))
                    {
                        this.cursorMoving = false;
                        this.cursorMoveRequested = false;
                    }
                }
            }
            // A popup lives 2000 ms; when it expires it is removed from all three lists at once.
            if(this.popupScores.size() > 0)
            {
                for(int i = 0; i < this.popupScores.size(); i++)
                {
                    int remaining = (int)(((Integer)this.popupTimers.elementAt(i)).intValue() - dt);
                    if(remaining < 0)
                    {
                        this.popupScores.removeElementAt(i);
                        this.popupPositions.removeElementAt(i);
                        this.popupTimers.removeElementAt(i);
                    }
                    else
                        this.popupTimers.setElementAt(new Integer(remaining), i);
                }
            }
            // After 10 s with the clock running and nothing animating, the next hint pair becomes
            // a trail round its two cells, and hintIndex wraps to 0 after the last pair. For cells
            // (2, 6) and (3, 6) the edges are x 28 to 52 and y 76 to 88. All points start at the
            // top-left corner.
            if((this.hintPairs.size() > 0) && !this.trailActive && !this.animating && this.idleTime >= 10000)
            {
                int pair = ((Integer)this.hintPairs.elementAt(this.hintIndex)).intValue();
                this.hintIndex = (byte)(this.hintIndex + 1 < this.hintPairs.size() ? this.hintIndex + 1 : 0);
                this.trailPath[0] = (short)(16 + 12 * ((pair >> 24) - 1));
                this.trailPath[1] = (short)(16 + 12 * ((pair >> 16 & 0xff) - 1));
                this.trailPath[2] = (short)(28 + 12 * ((pair >> 8 & 0xff) - 1));
                this.trailPath[3] = (short)(28 + 12 * ((pair & 0xff) - 1));
                for(int i = 0; i < 20; i++)
                {
                    this.trailPoints[i*2] = this.trailPath[0];
                    this.trailPoints[i*2+1] = this.trailPath[1];
                }
                this.trailTimer = 0;
                this.trailActive = true;
                this.trailDone = false;
            }
            else if(this.trailActive)
            {
                if(this.animating || (this.idleTime < 10000))
                    this.trailActive = false;
                if(this.trailTimer > 10000)
                {
                    if((this.trailPoints[0] == this.trailPoints[38]) && (this.trailPoints[1] == this.trailPoints[39]))
                    {
                        this.trailActive = false;
                        this.trailDone = false;
                    }
                    else
                        this.trailDone = true;
                }
                else if(this.clockRunning)
                    this.trailTimer = (short)(this.trailTimer + dt);
            }
            // Any frame with animation or a stopped clock resets the idle time.
            if(this.clockRunning && !this.animating)
                this.idleTime = (short)(this.idleTime + dt);
            else
                this.idleTime = 0;
            // Hint trail runs round the rectangle of the suggested swap
            if(this.trailActive)
            {
                // The trail moves 72 px per second; a dt of 16 adds 1. Each 4 owed shifts every
                // point one slot back and moves the head clockwise: along the top edge, down the
                // right, back along the bottom and up the left. Once trailDone is set the head
                // stays, so the shifts pull the tail onto it.
                this.trailAccum += (int)(dt * 72L) / 1000;
                for(int i = 4; this.trailAccum > 4;)
                {
                    this.trailAccum = (short)(this.trailAccum - 4);
                    for(int j = 19; j >= 1; j--)
                    {
                        this.trailPoints[j*2] = this.trailPoints[(j-1)*2];
                        this.trailPoints[j*2+1] = this.trailPoints[(j-1)*2+1];
                    }
                    if(this.trailDone)
                        break;
                    if(this.trailPoints[1] == this.trailPath[1])
                    {
                        if((this.trailPoints[0] + i) < this.trailPath[2])
                            this.trailPoints[0] = (short)(this.trailPoints[0] + i);
                        else
                        {
                            i -= this.trailPath[2] - this.trailPoints[0];
                            this.trailPoints[0] = this.trailPath[2];
                        }
                    }
                    if(this.trailPoints[0] == this.trailPath[2])
                    {
                        if((this.trailPoints[1] + i) < this.trailPath[3])
                            this.trailPoints[1] = (short)(this.trailPoints[1] + i);
                        else
                        {
                            i -= this.trailPath[3] - this.trailPoints[1];
                            this.trailPoints[1] = this.trailPath[3];
                        }
                    }
                    if(this.trailPoints[1] == this.trailPath[3])
                    {
                        if((this.trailPoints[0] - i) > this.trailPath[0])
                            this.trailPoints[0] = (short)(this.trailPoints[0] - i);
                        else
                        {
                            i -= this.trailPoints[0] - this.trailPath[0];
                            this.trailPoints[0] = this.trailPath[0];
                        }
                    }
                    if(this.trailPoints[0] == this.trailPath[0])
                    {
                        if((this.trailPoints[1] - i) > this.trailPath[1])
                            this.trailPoints[1] = (short)(this.trailPoints[1] - i);
                        else
                        {
                            i -= this.trailPoints[1] - this.trailPath[1];
                            this.trailPoints[1] = this.trailPath[1];
                        }
                    }
                }
            }
            // At full charge, once the fill has reached the top, the amulet cycles frames 1 to 7
            // at 100 ms each, and levels 0 and 1 show a one-time tip.
            if ((this.charge >= 65536) && (this.amuletFill >> 16 >= this.amuletImage.getHeight() * this.charge / 65536))
            {
                if (!GameState.dialogOpen && !this.animating && !this.tipAmuletRising && (GameState.levelIndex < 2))
                {
                    GameState.showPopup((short)102, (short)42, (short)116, 10000, (byte)0);
                    this.tipAmuletRising = true;
                }
                if (this.amuletTimer >= 100)
                {
                    this.amuletTimer -= 100;
                    this.amuletFrame = (byte)(this.amuletFrame < 7 ? this.amuletFrame + 1 : 1);
                }
                else
                    this.amuletTimer += (int)dt;
            }
            else
            {
                // Below full, the first charge on any level after level 0 shows a one-time tip in
                // cycle 0.
                if (!GameState.dialogOpen && !this.animating && (this.charge > 0) && !this.tipCharge && (GameState.levelIndex > 0) && (GameState.cycle == 0))
                {
                    GameState.showPopup((short)102, (short)42, (short)117, 10000, (byte)0);
                    this.tipCharge = true;
                }
                this.amuletFrame = 0;
            }
            // The fill rises by the target height per 1500 ms, so from empty it takes about 1.5 s;
            // with a 40 px image and half charge the target is 20 px, and the fill is clamped
            // there.
            if (this.amuletFill >> 16 < this.amuletImage.getHeight() * this.charge / 65536)
            {
                this.amuletFill = ((int)(this.amuletFill + dt * (this.amuletImage.getHeight() * this.charge / 65536 << 16) / 1500L));
                if (this.amuletFill >> 16 > this.amuletImage.getHeight() * this.charge / 65536)
                    this.amuletFill = this.amuletImage.getHeight() * this.charge / 65536 << 16;
            }
            // The progress icon rises the same way toward chipsCollected * 12 / chipTotal pixels.
            if (this.progressBar >> 16 < this.chipsCollected * 12 / this.chipTotal)
            {
                this.progressBar = ((int)(this.progressBar + dt * (this.chipsCollected * 12 / this.chipTotal << 16) / 1500L));
                if (this.progressBar >> 16 > this.chipsCollected * 12 / this.chipTotal)
                    this.progressBar = this.chipsCollected * 12 / this.chipTotal << 16;
            }
            // Reset stage 1 drops any selection and starts the staggered fall; stage 2 below
            // refills once it ends.
            if (this.resetStage == 1)
            {
                this.selectCount = 0;
                this.selected[0] = -1;
                this.selected[1] = -1;
                this.selectFrameTime = 0;
                this.shuffleRunning = false;
                this.resetStage = 2;
                this.staggerColumns();
            }
            // The column drop effect moves until column 8 passes 96 px, then waits 10 s before
            // reseeding all columns 12 px apart with nextRandom(40) - 20 px of scatter.
            if (this.shuffleRunning)
            {
                for (int col = 1; col < 9; col++)
                    this.columnDrop[col] = ((int)(this.columnDrop[col] + this.dropSpeed * dt));
                if ((this.columnDrop[8] >> 16) > 96)
                    this.shuffleRunning = false;
            }
            else if (this.dropTimer < 10000)
            {
                this.dropTimer += (int)dt;
            }
            else
            {
                for (int col = 1; col < 9; col++)
                    this.columnDrop[col] = -(col * 12 << 16) + (-20 + GameState.nextRandom(40) << 16);
                this.shuffleRunning = true;
                this.dropTimer = 0;
            }
            if (this.selectFrameTime > 50)
            {
                this.selectFrame += this.selectFrameTime / 50;
                this.selectFrameTime %= 50;
                this.selectFrame = (this.selectFrame < 1 ? this.selectFrame : (byte)(this.selectFrame % 1));
            }
            else if (this.selectCount == 2)
                this.selectFrameTime = (short)(this.selectFrameTime + dt);
            // animating is rebuilt each frame from the powers below and from every tile's step.
            this.animating = false;
            // Hammer clears the 3x3 block around the selected cell
            if ((this.selectCount == 2) && this.hammerMode)
            {
                // The 3 by 3 block is read round the picked cell, an inner cell, so the block
                // stays inside the board; only chips 10 to 14 are marked. One hammer is spent and
                // the mode ends in the same frame.
                this.inputLocked = true;
                this.selectionMade = false;
                this.animating = true;
                int startRow = this.selected[1] - 1;
                for (int rOff = 0; rOff < 3; rOff++)
                {
                    int startCol = this.selected[0] - 1;
                    for (int cOff = 0; cOff < 3; cOff++)
                    {
                        if ((this.tiles[startRow][startCol].type >= 10) && (this.tiles[startRow][startCol].type <= 14))
                            this.matchMask[startRow][startCol] = true;
                        startCol++;
                    }
                    startRow++;
                }
                this.hammerCount--;
                this.selectCount = 0;
                this.selected[0] = -1;
                this.selected[1] = -1;
                this.hammerMode = false;
                GameState.playSound(1);
                this.inputLocked = false;
            }
            // Shuffle zaps every tile of the selected colour one by one
            if ((this.selectCount == 2) && this.shuffleMode)
            {
                this.inputLocked = true;
                this.selectionMade = false;
                this.animating = true;
                // The shuffle runs over several frames: first it lists every cell of the picked
                // type from row 9 up, then it fires at one random listed cell at a time and marks
                // that cell on arrival, until the list is empty.
                if (!this.shuffleListed)
                {
                    byte poolType = this.board[this.selected[1]][this.selected[0]];
                    for (int row = 9; row > 0; row--)
                    {
                        for (int col = 0; col < 10; col++)
                        {
                            if (this.board[row][col] == poolType)
                                this.candidates.addElement(new Short((short)((row << 8) + col)));
                        }
                    }
                    this.shuffleListed = true;
                }
                else if (!this.flyActive)
                {
                    // When done, the shuffle is spent, except that the last one is kept while
                    // shuffleFree holds.
                    if (this.candidates.size() == 0)
                    {
                        this.shuffleListed = false;
                        this.shuffleMode = false;
                        this.selectCount = 0;
                        this.selected[0] = -1;
                        this.selected[1] = -1;
                        this.inputLocked = false;
                        if ((!GameState.shuffleFree) || (this.shuffleCount > 1))
                            this.shuffleCount--;
                    }
                    else
                    {
                        // The beam starts at y 16 straight above its target and only moves down;
                        // its speed is a tenth of the distance per ms in 16.16, and the step grows
                        // by that each frame, so the beam accelerates. A target in row 5 gives y
                        // 64 and a speed of 314572.
                        int pos = GameState.nextRandom(this.candidates.size());
                        this.targetCell = ((Short)this.candidates.elementAt(pos)).shortValue();
                        this.candidates.removeElementAt(pos);
                        this.targetY = 16 + ((this.targetCell >> 8) - 1) * 12;
                        this.targetX = 16 + ((this.targetCell & 0xff) - 1) * 12;
                        this.flyY = 16;
                        this.flyX = this.targetX;
                        this.flyYFixed = this.flyY << 16;
                        this.flyXFixed = this.flyX << 16;
                        this.flyYSpeed = (this.targetY - this.flyY) * 65536 / 10;
                        this.flyXSpeed = (this.targetX - this.flyX) * 65536 / 10;
                        this.flyActive = true;
                    }
                    GameState.playSound(2);
                }
                else if ((this.flyY == this.targetY) && (this.flyX == this.targetX))
                {
                    this.flyYDelta = 0;
                    this.flyXDelta = 0;
                    this.flyActive = false;
                    this.matchMask[this.targetCell >> 8][this.targetCell & 0xff] = true;
                }
                else
                {
                    // Moves by the current step, grows the step, then clamps at the target so the
                    // arrival test above can succeed.
                    this.flyYFixed += this.flyYDelta;
                    this.flyXFixed += this.flyXDelta;
                    this.flyYDelta = ((int)(this.flyYDelta + this.flyYSpeed * dt));
                    this.flyXDelta = ((int)(this.flyXDelta + this.flyXSpeed * dt));
                    this.flyY = this.flyYFixed >> 16;
                    this.flyX = this.flyXFixed >> 16;
                    if (this.flyXSpeed < 0)
                        this.flyX = (this.flyX < this.targetX ? this.targetX : this.flyX);
                    else if (this.flyXSpeed > 0)
                        this.flyX = (this.flyX > this.targetX ? this.targetX : this.flyX);
                    if (this.flyYSpeed < 0)
                        this.flyY = (this.flyY < this.targetY ? this.targetY : this.flyY);
                    else if (this.flyYSpeed > 0)
                        this.flyY = (this.flyY > this.targetY ? this.targetY : this.flyY);
                }
            }
            // Super shoots the amulet charge at bonus-blocking tiles and random chips
            if (this.superActive)
            {
                this.inputLocked = true;
                this.selectionMade = false;
                this.animating = true;
                // Preparation runs on the first frame; after it, targets are shot one at a time as
                // with the shuffle, and the super ends when the list is empty.
                if (!this.superPrepared)
                {
                    for (int col = 0; col < 10; col++)
                    {
                        short lastChip = -1;
                        for (int row = 9; row > 0; row--)
                        {
                            // Within the bottom-up scan of a column, lastChip holds the most
                            // recently seen cell of type 9..14 in it. When a bonus or artefact
                            // cell (2..7) follows, that earlier cell becomes a target.
                            if ((this.board[row][col] >= 2) && (this.board[row][col] <= 7) && (lastChip >= 0) && !this.candidates.contains(new Short(lastChip)))
                                this.candidates.addElement(new Short(lastChip));
                            else if ((this.board[row][col] >= 9) && (this.board[row][col] <= 14))
                                lastChip = (short)((row << 8) + col);
                            if (this.board[row][col] == 9)
                                this.bombCells.addElement(new Short((short)((row << 8) + col)));
                        }
                    }
                    // Only one type-9 cell, picked at random among those found, is added as a
                    // target.
                    if (this.bombCells.size() > 0)
                    {
                        int pos = GameState.nextRandom(this.bombCells.size());
                        this.candidates.addElement(this.bombCells.elementAt(pos));
                        this.bombCells.removeAllElements();
                    }
                    // chips counts unlisted chips in rows and columns 1 to 7, the region the
                    // random search below picks from, and caps how many it looks for.
                    int count = 0;
                    int chips = 0;
                    for (int row = 1; row < 8; row++)
                        for (int col = 1; col < 8; col++)
                            if ((this.board[row][col] >= 10) && (this.board[row][col] <= 14) && !this.candidates.contains(new Short((short)((row << 8) + col))))
                                chips++;
                    // The loop ends after 14 distinct chip cells (types 10..14) not already listed
                    // have been found, or all of them where rows and columns 1..7 hold fewer. Row
                    // and column are each 1 + nextRandom(7).
                    while ((count < 14) && (count < chips))
                    {
                        int col = 1 + GameState.nextRandom(7);
                        int row = 1 + GameState.nextRandom(7);
                        if ((this.board[row][col] >= 10) && (this.board[row][col] <= 14) && !this.candidates.contains(new Short((short)((row << 8) + col))))
                        {
                            count++;
                            this.candidates.addElement(new Short((short)((row << 8) + col)));
                        }
                    }
                    // Each shot drains an equal share of the fill, and what is left is emptied once
                    // the targets run out, also on a board with none. A fill of 40 << 16 over 20
                    // targets removes 2 << 16 per shot.
                    this.fillStep = this.amuletFill / Math.max(1, this.candidates.size());
                    this.superPrepared = true;
                }
                else if (!this.flyActive)
                {
                    if (this.candidates.size() == 0)
                    {
                        // After the last shot, charge and fill are emptied and chargeAwardReady is
                        // re-armed for the next full-charge sound.
                        this.charge = 0;
                        this.amuletFill = 0;
                        this.chargeAwardReady = true;
                        this.superPrepared = false;
                        this.superActive = false;
                        this.selectCount = 0;
                        this.selected[0] = -1;
                        this.selected[1] = -1;
                        this.inputLocked = false;
                    }
                    else
                    {
                        // Shots start at (64, 8), next to the amulet anchor at hudPositions[2],
                        // and accelerate by a five-hundredth of the distance per ms, far gentler
                        // than the shuffle beam.
                        int pos = GameState.nextRandom(this.candidates.size());
                        this.targetCell = ((Short)this.candidates.elementAt(pos)).shortValue();
                        this.candidates.removeElementAt(pos);
                        this.flyY = 8;
                        this.flyX = 64;
                        this.flyYFixed = this.flyY << 16;
                        this.flyXFixed = this.flyX << 16;
                        this.targetY = 16 + ((this.targetCell >> 8) - 1) * 12;
                        this.targetX = 16 + ((this.targetCell & 0xff) - 1) * 12;
                        this.flyYSpeed = (this.targetY - this.flyY) * 65536 / 500;
                        this.flyXSpeed = (this.targetX - this.flyX) * 65536 / 500;
                        this.flyActive = true;
                        // Each launch drains fillStep, clamped at 0 so rounding cannot leave a
                        // negative fill.
                        this.amuletFill -= this.fillStep;
                        this.amuletFill = this.amuletFill < 0 ? 0 : this.amuletFill;
                    }
                    GameState.playSound(23);
                }
                else if ((this.flyY == this.targetY) && (this.flyX == this.targetX))
                {
                    this.flyYDelta = 0;
                    this.flyXDelta = 0;
                    this.flyActive = false;
                    this.matchMask[this.targetCell >> 8][this.targetCell & 0xff] = true;
                }
                else
                {
                    this.flyYFixed += this.flyYDelta;
                    this.flyXFixed += this.flyXDelta;
                    this.flyYDelta = ((int)(this.flyYDelta + this.flyYSpeed * dt));
                    this.flyXDelta = ((int)(this.flyXDelta + this.flyXSpeed * dt));
                    this.flyY = this.flyYFixed >> 16;
                    this.flyX = this.flyXFixed >> 16;
                    if (this.flyXSpeed < 0)
                        this.flyX = (this.flyX < this.targetX ? this.targetX : this.flyX);
                    else if (this.flyXSpeed > 0)
                        this.flyX = (this.flyX > this.targetX ? this.targetX : this.flyX);
                    if (this.flyYSpeed < 0)
                        this.flyY = (this.flyY < this.targetY ? this.targetY : this.flyY);
                    else if (this.flyYSpeed > 0)
                        this.flyY = (this.flyY > this.targetY ? this.targetY : this.flyY);
                }
            }
            // Stage 1 starts both tiles moving to each other's cell; they keep their old tiles
            // slots until the commit below.
            if (this.swapStage == 1)
            {
                this.tiles[this.selected[1]][this.selected[0]].moveTo(this.selected[2], this.selected[3]);
                this.tiles[this.selected[3]][this.selected[2]].moveTo(this.selected[0], this.selected[1]);
                this.swapStage = 2;
            }
            // Resolves marked cells bottom-up. A tile showing hitFlash just loses its mark; a
            // shattering tile pays its pickup, becomes an empty type-1 cell and counts toward
            // chipsCollected if it had a chipId; any other marked tile is set hidden and keeps its
            // mark. Each tile is then stepped.
            for (int row = 9; row > 0; row--)
            {
                for (int col = 0; col < 10; col++)
                {
                    if (this.matchMask[row][col])
                    {
                        if (this.tiles[row][col].hitFlash)
                        {
                            this.matchMask[row][col] = false;
                            this.tiles[row][col].hitFlash = false;
                            GameState.playSound(this.tiles[row][col].hitPoints == 0 ? 28 : 12);
                        }
                        else if (this.tiles[row][col].shattering)
                        {
                            // Pickup rewards by cell type: 3 a hammer, 4 a bomb, 5 an extra life,
                            // 6 a shuffle, 7 a freeze; the first hammer, bomb, shuffle and freeze
                            // each show a tip.
                            switch (this.board[row][col])
                            {
                                case 3:
                                    this.hammerCount++;
                                    if (!GameState.dialogOpen && !this.tipHammer)
                                    {
                                        GameState.showPopup((short)102, (short)42, (short)164, 10000, (byte)0);
                                        this.tipHammer = true;
                                    }
                                    break;

                                case 4:
                                    this.bombCount++;
                                    if (!GameState.dialogOpen && !this.tipBomb)
                                    {
                                        GameState.showPopup((short)102, (short)42, (short)166, 10000, (byte)0);
                                        this.tipBomb = true;
                                    }
                                    break;

                                case 5:
                                    this.lives++;
                                    GameState.playSound(0);
                                    break;

                                case 6:
                                    this.shuffleCount++;
                                    if (!GameState.dialogOpen && !this.tipShuffle)
                                    {
                                        GameState.showPopup((short)102, (short)42, (short)165, 10000, (byte)0);
                                        this.tipShuffle = true;
                                    }
                                    break;

                                case 7:
                                    this.freezeCount++;
                                    if (!GameState.dialogOpen && !this.tipFreeze)
                                    {
                                        GameState.showPopup((short)102, (short)42, (short)163, 10000, (byte)0);
                                        this.tipFreeze = true;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            this.board[row][col] = 1;
                            this.tiles[row][col].type = 1;
                            this.tiles[row][col].shattering = false;
                            this.matchMask[row][col] = false;
                            if (this.tiles[row][col].chipId > 0)
                                this.chipsCollected++;
                        }
                        else
                            this.tiles[row][col].hidden = true;
                    }
                    // A tile that set refreshPending has its type copied into board.
                    if (this.tiles[row][col].refreshPending)
                    {
                        this.tiles[row][col].refreshPending = false;
                        this.board[row][col] = this.tiles[row][col].type;
                    }
                    // step is called first, so every tile advances even when animating is already
                    // true.
                    this.animating = this.tiles[row][col].step(dt) || this.animating;
                }
            }
            // The refill waits until the staggered fall has ended and no dialog is open.
            if(!GameState.dialogOpen && !this.animating && (this.resetStage == 2))
            {
                GameState.showPopup((short)102, (short)42, (short)92, 10000, (byte)0);
                this.refillBoard();
                this.animating = true;
                this.resetStage = 0;
            }
            // Play or a chosen power stops the column drop and restarts its 10 s wait.
            if(this.shuffleRunning && (this.animating || this.selectionMade))
            {
                this.shuffleRunning = false;
                this.dropTimer = 0;
            }
            // Commit: once both moves end, the tiles exchange slots, board takes their types, and
            // boardDirty asks for a match check.
            if(!this.animating && (this.swapStage == 2))
            {
                this.swapTemp = this.tiles[this.selected[1]][this.selected[0]];
                this.tiles[this.selected[1]][this.selected[0]] = this.tiles[this.selected[3]][this.selected[2]];
                this.tiles[this.selected[3]][this.selected[2]] = this.swapTemp;
                this.tiles[this.selected[1]][this.selected[0]].swapping = false;
                this.tiles[this.selected[3]][this.selected[2]].swapping = false;
                this.board[this.selected[1]][this.selected[0]] = this.tiles[this.selected[1]][this.selected[0]].type;
                this.board[this.selected[3]][this.selected[2]] = this.tiles[this.selected[3]][this.selected[2]].type;
                this.boardDirty = true;
                this.swapStage = 3;
            }
            // A match keeps animating set, so the swap is kept and cascades follow.
            if(!this.animating && this.boardDirty)
                this.animating = this.checkMatches(true);
            // A swap without a match is swapped back, unless freeze is on
            if(this.swapStage == 3)
            {
                // No match, not already returning and no freeze: the selected pairs are exchanged
                // and stage 1 moves the tiles back, with the cursor sent to the first pick.
                // Otherwise the swap ends; with freeze on, it stays even without a match and one
                // freeze is spent.
                if (!this.animating && !this.swapReturning && !this.freezeMode)
                {
                    this.cursorCol = this.selected[0];
                    this.cursorRow = this.selected[1];
                    this.cursorMoving = false;
                    this.cursorMoveRequested = false;
                    this.cursorTargetX = 10 + 12 * this.cursorCol << 16;
                    this.cursorTargetY = 10 + 12 * this.cursorRow << 16;
                    this.cursorMoveRequested = true;
                    this.swapStage = 1;
                    // XOR exchange of the two columns, then of the two rows: with 3 and 4, 3 ^ 4 =
                    // 7, 7 ^ 4 = 3 and 7 ^ 3 = 4.
                    this.selected[0] = (byte)(this.selected[0] ^ this.selected[2]);
                    this.selected[2] = (byte)(this.selected[0] ^ this.selected[2]);
                    this.selected[0] = (byte)(this.selected[0] ^ this.selected[2]);
                    this.selected[1] = (byte)(this.selected[1] ^ this.selected[3]);
                    this.selected[3] = (byte)(this.selected[1] ^ this.selected[3]);
                    this.selected[1] = (byte)(this.selected[1] ^ this.selected[3]);
                    this.swapReturning = true;
                }
                else
                {
                    this.swapStage = 0;
                    this.selectCount = 0;
                    this.selected[3] = -1;
                    this.selected[2] = -1;
                    this.selected[1] = -1;
                    this.selected[0] = -1;
                    this.swapReturning = false;
                    if (freezeMode)
                        freezeCount--;
                    this.freezeMode = false;
                }
            }
            // Bonuses and artefact chips that reach the bottom of a column are collected
            boolean collecting = false;
            if(!this.animating && !this.swapReturning)
            {
                for (int col = 1; col < 9; col++)
                {
                    byte bottomType;
                    // gapRow[col] is the landing row at the bottom of the column. A bonus (2..7)
                    // or type 9 resting there is marked for collection, and collecting holds off
                    // the level-complete test for this frame.
                    if ((this.gapRow[col] != -1) && ((bottomType = this.board[this.gapRow[col]][col]) >= 2 && bottomType <= 7 || bottomType == 9))
                    {
                        this.matchMask[this.gapRow[col]][col] = true;
                        collecting = true;
                    }
                }
                // One collection sound per frame, however many cells were marked.
                if (collecting)
                    GameState.playSound(9);
            }
            // Collapse runs only on a settled board; its result says whether another match check
            // is needed.
            if (!this.animating)
                this.boardDirty = this.collapseColumns();
            // Level complete: each started 30 s of remaining time pays 150, so 75000 ms pays 450
            // in three passes and timeLeft ends at 0; the new score is saved.
            if (!this.animating && !this.boardDirty && !collecting && (this.chipsCollected == this.chipTotal))
            {
                if (this.timeLeft > 0)
                {
                    timeBonusSeconds = (this.timeLimit - this.timeLeft) / 1000;
                    bonusPoints = 0;
                    while (this.timeLeft > 0)
                    {
                        this.timeLeft -= 30000;
                        score += 150;
                        bonusPoints += 150;
                        this.timeLeft = this.timeLeft < 0 ? 0 : this.timeLeft;
                    }
                    scoreGain = score - GameState.savedScore;
                    GameState.savedScore = score;
                }
                // Waits for the progress icon to fill; the return also keeps the frame from
                // reaching the time-out test below with the emptied clock.
                if (this.progressBar >> 16 < this.chipsCollected * 12 / this.chipTotal)
                    return;
                // The one-second sleep blocks the calling thread.
                GameState.playSound(13);
                try{
                    Thread.sleep(1000L);
                }
                catch(Exception e) {
                }
                // Sets up the artefact animation: the picture is centred in 128 px, so a size of
                // 48 gives an origin of 40, and each piece takes its start from pieceShapes and
                // its target from the origin plus its offsets in artefactData.
                this.state = 5;
                byte artWidth = artefactData[this.levelKind][0];
                byte artHeight = artefactData[this.levelKind][0];
                byte pieceCount = artefactData[this.levelKind][2];
                int x = 128 - artWidth >> 1;
                int y = 128 - artHeight >> 1;
                this.pieceTimer = 0;
                short pieceIndex = (short)(pieceCount - 3);
                for (int piece = 0; piece < pieceCount; piece++)
                {
                    this.pieces[piece][0] = this.pieceShapes[pieceIndex][2 * piece] - 393216;
                    this.pieces[piece][1] = this.pieceShapes[pieceIndex][2 * piece + 1] - 393216;
                    this.pieces[piece][2] = x + artefactData[this.levelKind][3 + piece * 2];
                    this.pieces[piece][3] = y + artefactData[this.levelKind][4 + piece * 2];
                    this.pieces[piece][4] = 0;
                    this.pieces[piece][5] = 0;
                    this.pieces[piece][6] = 0;
                    this.pieces[piece][7] = 0;
                }
                return;
            }
            // A settled board with no hint pairs starts the reset.
            if (!this.animating && (this.hintPairs.size() == 0))
                this.resetStage = 1;
            if (this.clockRunning)
            {
                // The clock is clamped at 0 and warns once when 60 s or less remain.
                this.timeLeft = this.timeLeft - dt < 0L ? 0 : (int)(this.timeLeft - dt);
                if ((this.timeLeft <= 60000) && !this.timeWarned)
                {
                    GameState.playSound(25);
                    GameState.showPopup((short)102, (short)42, (short)26, 10000, (byte)0);
                    this.timeWarned = true;
                }
            }
            // Time-out with more than one life: after the popup closes, one saved life is taken
            // and startLevel restarts from the saved counters. On the last life, lives becomes 0,
            // so unloadLevel sets up a new game unless a load is pending.
            if (this.timeLeft == 0)
            {
                if (this.lives > 1)
                {
                    if (!this.levelEndPending)
                    {
                        GameState.playSound(14);
                        try{Thread.sleep(1000L);}catch(Exception e){}
                        GameState.showPopup((short)102, (short)42, (short)29, 10000, (byte)0);
                        this.levelEndPending = true;
                    }
                    else if (this.levelEndPending && !GameState.dialogOpen)
                    {
                        GameState.savedLives--;
                        this.startLevel();
                        this.levelEndPending = false;
                    }
                }
                else
                {
                    this.lives = 0;
                    if (!this.levelEndPending)
                    {
                        GameState.playSound(14);
                        try{Thread.sleep(1000L);}catch(Exception e){}
                        GameState.showPopup((short)102, (short)42, (short)34, 10000, (byte)0);
                        this.levelEndPending = true;
                    }
                    else if (this.levelEndPending && !GameState.dialogOpen)
                    {
                        GameState.resumeSlot = 0;
                        this.unloadLevel();
                        this.levelEndPending = false;
                    }
                }
            }
            // One-time tips for levels 0, 2, 3, 4, 6, 8, 10, 11 and 27 in cycle 0, each waiting
            // until no dialog is open and nothing animates; the scoring tip also needs a score
            // above 0.
            if (!GameState.dialogOpen && !this.animating && !this.tipLevel2 && (GameState.levelIndex == 2) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)162, 10000, (byte)0);
                this.tipLevel2 = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipLevel10 && (GameState.levelIndex == 10) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)161, 10000, (byte)0);
                this.tipLevel10 = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipLevel3 && (GameState.levelIndex == 3) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)160, 10000, (byte)0);
                this.tipLevel3 = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipLevel8 && (GameState.levelIndex == 8) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)159, 10000, (byte)0);
                this.tipLevel8 = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipLevel6 && (GameState.levelIndex == 6) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)158, 10000, (byte)0);
                this.tipLevel6 = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipLevel3Alt && (GameState.levelIndex == 3) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)118, 10000, (byte)0);
                this.tipLevel3Alt = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipLevel4 && (GameState.levelIndex == 4) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)120, 10000, (byte)0);
                this.tipLevel4 = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipLevel11 && (GameState.levelIndex == 11) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)119, 10000, (byte)0);
                this.tipLevel11 = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipLevel27 && (GameState.levelIndex == 27) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)121, 10000, (byte)0);
                this.tipLevel27 = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipScoring && (GameState.levelIndex == 0) && (GameState.cycle == 0) && (score > 0))
            {
                GameState.showPopup((short)102, (short)42, (short)114, 10000, (byte)0);
                this.tipScoring = true;
            }
            if (!GameState.dialogOpen && !this.animating && !this.tipIntro && (GameState.levelIndex == 0) && (GameState.cycle == 0))
            {
                GameState.showPopup((short)102, (short)42, (short)113, 10000, (byte)0);
                this.tipIntro = true;
            }
            // Saved every frame so a resume keeps the clock.
            GameState.savedTimeLeft = this.timeLeft;
            if (GameState.currentTrack != 10)
                GameState.playMusic(10);
        }

        // Level complete: the artefact pieces fly to their places
        if (this.state == 5)
        {
            // Every frame of state 5 copies the counters into GameState and empties the charge, so
            // the next level starts without any.
            GameState.dialogOpen = false;
            GameState.savedScore = score;
            GameState.savedLives = (byte)this.lives;
            GameState.savedHammers = (byte)this.hammerCount;
            GameState.savedBombs = (byte)this.bombCount;
            GameState.savedFreezes = (byte)this.freezeCount;
            GameState.savedShuffles = (byte)this.shuffleCount;
            GameState.savedCharge = 0;
            this.amuletFill = 0;
            this.charge = 0;
            this.superActive = false;
            this.superPrepared = false;

            // Pieces rest at their start until pieceTimer passes pieceFadeTime; from then on each
            // velocity is its target times 65536, each frame moves by the previous step, and the
            // clamps stop the piece at its target.
            this.pieceTimer = (int)(this.pieceTimer + dt);
            byte pieceCount = artefactData[this.levelKind][2];
            for (int i = 0; i < pieceCount; i++)
            {
                if (this.pieceTimer > this.pieceFadeTime)
                {
                    this.pieces[i][6] = this.pieces[i][2] << 16;
                    this.pieces[i][7] = this.pieces[i][3] << 16;
                }
                this.pieces[i][0] += this.pieces[i][4];
                this.pieces[i][1] += this.pieces[i][5];
                this.pieces[i][4] = ((int)dt) * this.pieces[i][6];
                this.pieces[i][5] = ((int)dt) * this.pieces[i][7];
                if (this.pieces[i][6] < 0)
                    this.pieces[i][0] = this.pieces[i][0] < this.pieces[i][2] << 16 ? this.pieces[i][2] << 16 : this.pieces[i][0];
                else if (this.pieces[i][6] > 0)
                    this.pieces[i][0] = this.pieces[i][0] > this.pieces[i][2] << 16 ? this.pieces[i][2] << 16 : this.pieces[i][0];
                if (this.pieces[i][7] < 0)
                    this.pieces[i][1] = this.pieces[i][1] < this.pieces[i][3] << 16 ? this.pieces[i][3] << 16 : this.pieces[i][1];
                else if (this.pieces[i][7] > 0)
                    this.pieces[i][1] = this.pieces[i][1] > this.pieces[i][3] << 16 ? this.pieces[i][3] << 16 : this.pieces[i][1];
            }
            if (GameState.currentTrack != 10)
                GameState.playMusic(10);
        }
    }

    /**
     * Draws only while running: state 4 draws the board, effects and HUD within 128 by 128 px, and
     * state 5 the artefact screen.
     */
    final void render(Graphics g)
    {
        if(!this.running)
            return;

        if (this.state == 4)
        {
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);

            // The board layer is clipped to the 96 by 96 px play area at (16, 16).
            g.setClip(16, 16, 96, 96);
            // shade flips for every cell and once more per column, giving a checkered background
            // of two greys or of two frames of images[11].
            int shade = 0;
            for(int col = 1; col < 9; col++)
            {
                for(int row = 8; row > 0; row--)
                {
                    shade = (shade == 0) ? 1 : 0;
                    // Cells of types 2 to 7 draw the images[11] background while settled; other
                    // cells above 0 draw a flat grey. Hidden tiles draw images[11] at the tile's
                    // frame instead.
                    if((this.board[row][col] >= 2) && (this.board[row][col] <= 7))
                    {
                        if(!this.tiles[row][col].fading && !this.tiles[row][col].swapping && !this.tiles[row][col].refreshPending)
                            g.drawRegion(this.images[11], shade * 12, 0, 12, 12, 0, 16 + (col - 1) * 12, 16 + (row - 1) * 12, Graphics.TOP | Graphics.LEFT);
                        else if(!this.tiles[row][col].hidden)
                        {
                            g.setColor(shade == 0 ? 0x4E4E4F : 0x888889);
                            g.fillRect(16 + (col - 1) * 12, 16 + (row - 1) * 12, 12, 12);
                        }
                        else
                            g.drawRegion(this.images[11], (shade + 2 * this.tiles[row][col].frame) * 12, 0, 12, 12, 0, 16 + (col - 1) * 12, 16 + (row - 1) * 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (this.board[row][col] > 0)
                    {
                        if(!this.tiles[row][col].hidden)
                        {
                            g.setColor(shade == 0 ? 0x4E4E4F : 0x888889);
                            g.fillRect(16 + (col - 1) * 12, 16 + (row - 1) * 12, 12, 12);
                        }
                        else
                            g.drawRegion(this.images[11], (shade + 2 * this.tiles[row][col].frame) * 12, 0, 12, 12, 0, 16 + (col - 1) * 12, 16 + (row - 1) * 12, Graphics.TOP | Graphics.LEFT);
                    }
                }
                shade = (shade == 0) ? 1 : 0;
            }
            // Tile layer at each tile's drawX and drawY: chips from images[0] with a red outline
            // on a single plain pick, types 3 to 9 as icons of images[1], type 2 as column chipId
            // of the artefact image, and any bonus drawn over the cell.
            for(int col = 1; col < 9; col++)
            {
                for(int row = 8; row > 0; row--)
                {
                    int offX = this.tiles[row][col].drawX;
                    int offY = this.tiles[row][col].drawY;
                    byte type = this.tiles[row][col].type;
                    byte bonus = this.tiles[row][col].bonus;
                    if(type >= 10)
                    {
                        int srcRow = indexOfValue(this.chipTypes, type);
                        byte chipFrame = 0;
                        if((this.selectCount == 2) && (row == this.selected[1]) && (this.selected[0] == col) && !this.shuffleMode)
                        {
                            chipFrame = this.selectFrame;
                            g.setColor(0xFF0000);
                            g.drawRect(offX, offY, 11, 11);
                        }
                        if(!this.tiles[row][col].hidden && !this.tiles[row][col].shattering)
                            g.drawRegion(this.images[0], chipFrame * 12, 12 * srcRow, 12, 12, 0, offX, offY, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (type > 2)
                    {
                        // Pickup icons come from bonusTypes: type 3 sits at index 5 and draws from
                        // x 60, type 4 at index 7 from x 84.
                        int iconIndex = indexOfValue(this.bonusTypes, type);
                        g.drawRegion(this.images[1], 12 * iconIndex, 0, 12, 12, 0, offX, offY, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (type == 2)
                        g.drawRegion(this.images[2], 12 * this.tiles[row][col].chipId, 12 * this.artRow, 12, 12, 0, offX, offY, Graphics.TOP | Graphics.LEFT);
                    if(bonus > 0)
                    {
                        int iconIndex = indexOfValue(this.bonusTypes, bonus);
                        g.drawRegion(this.images[1], 12 * iconIndex, 0, 12, 12, 0, offX, offY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            g.setClip(0, 0, 128, 128);
            g.drawImage(this.images[6], 0, 0, 0);
            // Super shots flicker between two bullet frames; the shuffle draws a beam of 12 px
            // energy segments from y 16 down to the shot, 1 + (flyY - 16) / 12 of them.
            if(this.flyActive)
            {
                if(this.superActive)
                {
                    byte frame = (byte)GameState.nextRandom(2);
                    g.drawRegion(this.images[10], frame * 12, 0, 12, 12, 0, this.flyX, this.flyY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if(this.shuffleMode)
                {
                    int count = 1 + (this.flyY - 16) / 12;
                    byte energyFrame = (byte)GameState.nextRandom(2);
                    for(int i = 0; i < count; i++)
                    {
                        g.drawRegion(this.images[3], 0, energyFrame * 12, 12, 12, 0, this.flyX, 16 + i * 12, Graphics.TOP | Graphics.LEFT);
                        energyFrame = (byte)GameState.nextRandom(2);
                    }
                }
            }
            if(this.trailActive)
            {
                for(int i = 0; i < 20; i++)
                {
                    int green;
                    // green << 8 puts the value in the green channel. Green rises from 128 at the
                    // head to 255 at point 10 and falls to 140 at point 19.
                    if(i <= 10)
                        green = 128 + 127 * i / 10;
                    else
                        green = 255 - 128 * (i - 10) / 10;
                    g.setColor(green << 8);
                    g.fillRect(this.trailPoints[i*2]-1, this.trailPoints[i*2+1]-1, 3, 3);
                }
            }

            g.drawImage(this.images[7], 0, 128 - this.images[7].getHeight(), 0);
            // Counters are drawn only above 0, each beside its icon: x 48 for shuffle, 84 bomb, 60
            // hammer, 72 freeze and 96 lives, the same icons used by pickup types 6, 4, 3, 7 and
            // 5.
            if(this.shuffleCount > 0)
            {
                this.drawNumber(g, this.hudPositions[7][0], this.hudPositions[7][1], this.shuffleCount, this.shuffleCount > 9, this.shuffleCount > 9);
                g.drawRegion(this.images[1], 48, 0, 12, 12, 0, this.hudPositions[0][0], this.hudPositions[0][1], Graphics.HCENTER | Graphics.VCENTER);
            }
            if(this.bombCount > 0)
            {
                this.drawNumber(g, this.hudPositions[8][0], this.hudPositions[8][1], this.bombCount, this.bombCount > 9, this.bombCount > 9);
                g.drawRegion(this.images[1], 84, 0, 12, 12, 0, this.hudPositions[1][0], this.hudPositions[1][1], Graphics.HCENTER | Graphics.VCENTER);
            }
            if(this.hammerCount > 0)
            {
                this.drawNumber(g, this.hudPositions[9][0], this.hudPositions[9][1], this.hammerCount, this.hammerCount > 9, this.hammerCount > 9);
                g.drawRegion(this.images[1], 60, 0, 12, 12, 0, this.hudPositions[3][0], this.hudPositions[3][1], Graphics.HCENTER | Graphics.VCENTER);
            }
            if(this.freezeCount > 0)
            {
                this.drawNumber(g, this.hudPositions[10][0], this.hudPositions[10][1], this.freezeCount, this.freezeCount > 9, this.freezeCount > 9);
                g.drawRegion(this.images[1], 72, 0, 12, 12, 0, this.hudPositions[4][0], this.hudPositions[4][1], Graphics.HCENTER | Graphics.VCENTER);
            }
            if(this.lives > 0)
            {
                this.drawNumber(g, this.hudPositions[11][0], this.hudPositions[11][1], this.lives, this.lives > 9, this.lives > 9);
                g.drawRegion(this.images[1], 96, 0, 12, 12, 0, this.hudPositions[5][0], this.hudPositions[5][1], Graphics.HCENTER | Graphics.VCENTER);
            }
            // The clip shows only the bottom amuletFill px of the amulet, centred on
            // hudPositions[2], so the amulet fills from the bottom up.
            g.setClip(this.hudPositions[2][0] - this.amuletImage.getWidth() / 2, this.hudPositions[2][1] - (this.amuletFill >> 16) + this.amuletImage.getHeight() / 2, this.amuletImage.getWidth(), this.amuletFill >> 16);
            g.drawRegion(this.amuletImage, this.amuletFrame * this.amuletFrameW, 0, this.amuletFrameW, this.amuletFrameH, 0, this.hudPositions[2][0], this.hudPositions[2][1], Graphics.HCENTER | Graphics.VCENTER);
            g.setClip(0, 0, 128, 128);

            // Timer as tens of minutes, minutes, separator glyph 10, tens of seconds and seconds;
            // 125000 ms reads 0, 2, separator, 0, 5.
            this.timerDrawX = 70;
            g.drawRegion(this.scoreFont, this.scoreDigitW * (this.timeLeft / 600000), 0, this.scoreDigitW, this.scoreDigitH, 0, this.timerDrawX, 119, Graphics.HCENTER | Graphics.VCENTER); //minutes
            this.timerDrawX += this.scoreDigitW;
            g.drawRegion(this.scoreFont, this.scoreDigitW * (this.timeLeft / 60000 % 10), 0, this.scoreDigitW, this.scoreDigitH, 0, this.timerDrawX, 119, Graphics.HCENTER | Graphics.VCENTER); //minutes
            this.timerDrawX += this.scoreDigitW;
            g.drawRegion(this.scoreFont, this.scoreDigitW * 10, 0, this.scoreDigitW, this.scoreDigitH, 0, this.timerDrawX, 119, Graphics.HCENTER | Graphics.VCENTER); //separator
            this.timerDrawX += this.scoreDigitW;
            g.drawRegion(this.scoreFont, this.scoreDigitW * (this.timeLeft % 60000 / 10000), 0, this.scoreDigitW, this.scoreDigitH, 0, this.timerDrawX, 119, Graphics.HCENTER | Graphics.VCENTER); //seconds
            this.timerDrawX += this.scoreDigitW;
            g.drawRegion(this.scoreFont, this.scoreDigitW * (this.timeLeft % 60000 / 1000 % 10), 0, this.scoreDigitW, this.scoreDigitH, 0, this.timerDrawX, 119, Graphics.HCENTER | Graphics.VCENTER); //seconds
            this.timerDrawX += this.scoreDigitW;

            // Artefact progress icon: the level colour behind column 72 of the artefact image,
            // then column 0 revealed from the bottom by progressBar pixels.
            g.setColor(this.levelColors[GameState.levelIndex]);
            g.fillRect(this.hudPositions[6][0] - 6, this.hudPositions[6][1] - 6, 12, 12);
            g.drawRegion(this.images[2], 72, 12 * this.artRow, 12, 12, 0, this.hudPositions[6][0], this.hudPositions[6][1], Graphics.HCENTER | Graphics.VCENTER);
            g.setClip(this.hudPositions[6][0] - 6, this.hudPositions[6][1] + 6 - (this.progressBar >> 16), 12, this.progressBar >> 16);
            g.drawRegion(this.images[2], 0, 12 * this.artRow, 12, 12, 0, this.hudPositions[6][0], this.hudPositions[6][1], Graphics.HCENTER | Graphics.VCENTER);
            g.setClip(0, 0, 128, 128);
            // After a power button press, the bonus cursor is drawn with the power's icon below
            // it; otherwise the plain cursor is drawn.
            if (this.selectionMade)
            {
                g.drawImage(this.images[12], this.cursorDrawX >> 16, this.cursorDrawY >> 16, 0);
                g.drawRegion(this.images[1], 12 * cursorFrame, 0, 12, 12, 0, this.cursorDrawX >> 16, (this.cursorDrawY >> 16) + this.images[12].getHeight() / 2, 0);
            }
            else
                g.drawImage(this.images[8], this.cursorDrawX >> 16, this.cursorDrawY >> 16, 0);
            // Popups rise 24 px over their 2000 ms, so 1000 ms left gives 12 px; errors while
            // drawing them are ignored.
            try{
                for(int i = 0; i < this.popupScores.size(); i++)
                {
                    this.popupOffset = 24 * (2000 - ((Integer)this.popupTimers.elementAt(i)).intValue()) / 2000;
                    this.drawNumber(g, ((Integer)this.popupPositions.elementAt(i)).intValue() >> 16, (((Integer)this.popupPositions.elementAt(i)).intValue() & 0xffff) - this.popupOffset, ((Integer)this.popupScores.elementAt(i)).intValue(), true, false);
                }
            } catch(Exception e) {
            }
        }
        // Level-complete screen: each piece is drawn from column piece + 1 of the artefact image,
        // shaken by -2 + nextRandom(5) px per axis until pieceFadeTime, with this level's
        // levelTheme text above and a second text below.
        if(this.state == 5)
        {
            MenuScreen.drawBackground(g, (byte)1);
            GameState.drawFooter(g, 0);
            int jitterX = 0, jitterY = 0;
            byte pieceCount = this.artefactData[this.levelKind][2];
            for (int piece = 0; piece < pieceCount; piece++) {
                if (this.pieceTimer < this.pieceFadeTime) {
                    jitterX = -2 + GameState.nextRandom(5);
                    jitterY = -2 + GameState.nextRandom(5);
                }
                g.drawRegion(this.images[2], (piece + 1) * 12, 12 * this.artRow, 12, 12, 0, jitterX + (this.pieces[piece][0] >> 16), jitterY - 10 + (this.pieces[piece][1] >> 16), 0);
            }
            MenuScreen.drawWrappedTextById(g, 64, 16, this.levelTheme[GameState.levelIndex],
                1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
            MenuScreen.drawWrappedTextById(g, 64, 80, 124,
                0, 0, true, 102, Resources.instance.getFontHeight(0) >> 1);
        }
    }

    /**
     * Taps: on the artefact screen any tap moves to the next level through state 2, restoring the
     * saved chip counts. In play, taps are ignored once every chip is in.
     */
    final void pointerPressed(int x, int y)
    {
        if(this.state == 5)
        {
            GameState.canvas.dismiss();
            GameState.levelIndex++;
            this.chipTotal = GameState.savedChipTotal;
            this.chipsCollected = GameState.savedChipsCollected;
            state = 2;
            return;
        }
        if (this.state == 4)
        {
            if(this.chipsCollected == this.chipTotal)
                return;
            // The top 16 px hold five buttons, chosen by 5 * x / 128, so x 64 is button 2. The
            // results are not used, so selectionMade is left as it was, and any tap here starts
            // the clock.
            if(y < 16)
            {
                menuSelection = (byte)(5 * x / 128);
                switch(menuSelection)
                {
                    case 0:
                        this.toggleShuffle();
                        cursorFrame = 4;
                        break;
                    case 1:
                        useBomb();
                        break;
                    case 2:
                        this.activateSuper();
                        break;
                    case 3:
                        this.toggleHammer();
                        cursorFrame = 5;
                        break;
                    case 4:
                        this.toggleFreeze();
                        cursorFrame = 6;
                        break;
                    default:
                        break;
                }
                this.clockRunning = true;
            }
            // A tap in the play area picks cell 1 + (x - 16) / 12 on each axis; x 40 gives column
            // 3.
            if((x > 16) && (x < 112) && (y > 16) && (y < 112))
                this.selectCell((byte)(1 + (x - 16) / 12), (byte)(1 + (y - 16) / 12), this.freezeMode);
            // The right half of the bottom plate opens the menu.
            if((y > 128 - this.images[7].getHeight()) && (x > 64))
                GameState.canvas.showMenu();
        }
    }

    // 0 left, 1 up, 2 right, 3 down; skips cells that hold nothing
    private void moveCursor(int direction)
    {
        // Left and right step past cells below 1 and wrap through the border, so moving left from
        // column 1 lands on the rightmost filled cell of that row.
        short col = this.cursorCol;
        short row = this.cursorRow;
        if(direction == 0)
        {
            col--;
            while(this.board[row][col] < 1)
                col = (col > 0 ? (short)(col - 1) : (short)9);
            this.cursorCol = (byte)col;
            this.cursorRow = (byte)row;
        }
        if(direction == 1)
        {
            // Moving up past the top filled cell leaves the board for the button panel at
            // menuSelection.
            row--;
            while(this.board[row][col] < 1)
            {
                if(row > 0)
                    row--;
                else
                {
                    this.uiMode = 0;
                    this.cursorMoving = false;
                    this.cursorMoveRequested = false;
                    this.cursorTargetX = this.hudPositions[this.menuSelection][0] << 16;
                    this.cursorTargetY = this.hudPositions[this.menuSelection][1] << 16;
                    this.cursorMoveRequested = true;
                    return;
                }
            }
            this.cursorCol = (byte)col;
            this.cursorRow = (byte)row;
        }
        if(direction == 2)
        {
            col++;
            while(this.board[row][col] < 1)
                col = (col < 9 ? (short)(col + 1) : (short)0);
            this.cursorCol = (byte)col;
            this.cursorRow = (byte)row;
        }
        if(direction == 3)
        {
            // Down stops at the next filled cell below and does nothing when none is left.
            short nextRow;
            for(nextRow = (short)(row + 1); this.board[nextRow][col] < 1; nextRow++)
            {
                if(nextRow >= 9)
                    return;
            }
            this.cursorCol = (byte)col;
            this.cursorRow = (byte)nextRow;
        }
    }

    /**
     * Key input: as with taps, any key on the artefact screen moves to the next level. In play the
     * soft keys go to the panel or the menu, key 0 fires the super, and the rest act by uiMode;
     * each move ends by setting a new cursor target and asking for a glide.
     */
    final void handleKey(int keyCode, int gameAction)
    {
        if(this.state == 5)
        {
            GameState.canvas.dismiss();
            GameState.levelIndex++;
            this.chipTotal = GameState.savedChipTotal;
            this.chipsCollected = GameState.savedChipsCollected;
            state = 2;
            return;
        }
        if (this.state == 4)
        {
            if(keyCode == GameState.leftSoftKey)
                uiMode = 0;
            if(keyCode == GameState.rightSoftKey)
            {
                if(this.cursorMoveRequested)
                    return;
                GameState.canvas.showMenu();
            }
            // The super key works in every mode, even after every chip is in.
            if (keyCode == Canvas.KEY_NUM0)
                activateSuper();
            if(this.chipsCollected == this.chipTotal)
                return;
            if(this.cursorMoveRequested)
                return;
            // Panel: left and right cycle 0 to 4 with wrap, fire presses the button, and down
            // returns to the board.
            if(this.uiMode == 0) //on button panel
            {
                if ((Canvas.DOWN != gameAction) && (Canvas.KEY_NUM8 != keyCode))
                {
                    if ((Canvas.LEFT == gameAction) || (Canvas.KEY_NUM4 == keyCode))
                        this.menuSelection = (byte)(this.menuSelection - 1 < 0 ? 4 : this.menuSelection - 1);
                    if ((Canvas.RIGHT == gameAction) || (Canvas.KEY_NUM6 == keyCode))
                        this.menuSelection = (byte)(this.menuSelection + 1 < 5 ? this.menuSelection + 1 : 0);
                    boolean result = false;
                    if ((Canvas.FIRE == gameAction) || (Canvas.KEY_NUM5 == keyCode))
                    {
                        if(this.cursorMoveRequested)
                            return;
                        switch(menuSelection)
                        {
                            case 0:
                                result = this.toggleShuffle();
                                cursorFrame = 4;
                                break;
                            case 1:
                                result = this.useBomb();
                                break;
                            case 2:
                                result = this.activateSuper();
                                break;
                            case 3:
                                result = this.toggleHammer();
                                cursorFrame = 5;
                                break;
                            case 4:
                                result = this.toggleFreeze();
                                cursorFrame = 6;
                                break;
                            default:
                                break;
                        }
                        // A power that turned on sends the cursor to board cell (5, 5) with the
                        // bonus cursor; otherwise the cursor stays on its button.
                        this.selectionMade = result;
                        if (result)
                        {
                            this.uiMode = 1;
                            this.cursorCol = 5;
                            this.cursorRow = 5;
                            this.clockRunning = true;
                        }
                    }
                    this.cursorMoving = false;
                    this.cursorMoveRequested = false;
                    if(!result)
                    {
                        this.cursorTargetX = this.hudPositions[this.menuSelection][0] << 16;
                        this.cursorTargetY = this.hudPositions[this.menuSelection][1] << 16;
                    }
                    else
                    {
                        this.cursorTargetX = 10 + 12 * this.cursorCol << 16;
                        this.cursorTargetY = 10 + 12 * this.cursorRow << 16;
                    }
                    this.cursorMoveRequested = true;
                    return;
                }
                this.uiMode = 1;
                this.cursorMoving = false;
                this.cursorMoveRequested = false;
                this.cursorTargetX = 10 + 12 * this.cursorCol << 16;
                this.cursorTargetY = 10 + 12 * this.cursorRow << 16;
                this.cursorMoveRequested = true;
                return;
            }
            if(this.uiMode == 1) //on board
            {
                // Board keys are ignored while a swap runs. With one cell picked and no power
                // chosen, a direction picks the neighbour as swap partner; otherwise it moves the
                // cursor, and moving left or right drops a plain pick.
                if(this.swapStage > 0)
                    return;
                if ((Canvas.UP == gameAction) || (Canvas.KEY_NUM2 == keyCode))
                {
                    if(this.selectCount == 2 && this.cursorRow > 1 && !this.selectionMade)
                        this.selectCell(this.cursorCol, (byte)(this.cursorRow - 1), this.freezeMode);
                    else
                    {
                        moveCursor(1);
                        // Leaving the board through the top drops any pick and aims the cursor at
                        // the selected button.
                        if(this.uiMode == 0)
                        {
                            this.selected[0] = -1;
                            this.selected[1] = -1;
                            this.selectCount = 0;
                            this.cursorTargetX = this.hudPositions[this.menuSelection][0] << 16;
                            this.cursorTargetY = this.hudPositions[this.menuSelection][1] << 16;
                            return;
                        }
                    }
                }
                if ((Canvas.DOWN == gameAction) || (Canvas.KEY_NUM8 == keyCode))
                {
                    if(this.selectCount == 2 && this.cursorRow < 8 && !this.selectionMade)
                        this.selectCell(this.cursorCol, (byte)(this.cursorRow + 1), this.freezeMode);
                    else
                        moveCursor(3);
                }
                if ((Canvas.LEFT == gameAction) || (Canvas.KEY_NUM4 == keyCode))
                {
                    if(this.selectCount == 2 && this.cursorCol > 1 && !this.selectionMade)
                        this.selectCell((byte)(this.cursorCol - 1), this.cursorRow, this.freezeMode);
                    else
                    {
                        moveCursor(0);
                        if(!this.selectionMade)
                        {
                            this.selected[0] = -1;
                            this.selected[1] = -1;
                            this.selectCount = 0;
                        }
                    }
                }
                if ((Canvas.RIGHT == gameAction) || (Canvas.KEY_NUM6 == keyCode))
                {
                    if(this.selectCount == 2 && this.cursorCol < 8 && !this.selectionMade)
                        this.selectCell((byte)(this.cursorCol + 1), this.cursorRow, this.freezeMode);
                    else
                    {
                        if(!this.selectionMade)
                        {
                            this.selected[0] = -1;
                            this.selected[1] = -1;
                            this.selectCount = 0;
                        }
                        moveCursor(2);
                    }
                }
                // Fire picks the cell under the cursor, but not while a glide is still requested.
                if ((gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5))
                {
                    if(this.cursorMoveRequested)
                        return;
                    this.selectCell(this.cursorCol, this.cursorRow, this.freezeMode);
                }
                this.cursorMoving = false;
                this.cursorMoveRequested = false;
                this.cursorTargetX = 10 + 12 * this.cursorCol << 16;
                this.cursorTargetY = 10 + 12 * this.cursorRow << 16;
                this.cursorMoveRequested = true;
                return;
            }
            // Bottom plate: up returns to the board, fire opens the menu, and the cursor is aimed
            // at the plate.
            if (this.uiMode == 2)
            {
                if ((Canvas.UP == gameAction) || (Canvas.KEY_NUM2 == keyCode))
                {
                    this.uiMode = 1;
                    this.cursorMoving = false;
                    this.cursorMoveRequested = false;
                    this.cursorTargetX = 10 + 12 * this.cursorCol << 16;
                    this.cursorTargetY = 10 + 12 * this.cursorRow << 16;
                    this.cursorMoveRequested = true;
                    return;
                }
                if ((gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5))
                {
                    if(this.cursorMoveRequested)
                        return;
                    GameState.canvas.showMenu();
                }
                this.cursorMoving = false;
                this.cursorMoveRequested = false;
                this.cursorTargetX = 128 - (this.images[7].getHeight() >> 1) << 16;
                this.cursorTargetY = 128 - (this.images[7].getHeight() >> 1) << 16;
                this.cursorMoveRequested = true;
            }
        }
    }
}
