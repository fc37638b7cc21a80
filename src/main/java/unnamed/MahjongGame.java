/*
 * Runs one two-sided round of a tile game: the player's PlayerHand against a computer RivalHand,
 * both drawing from a shared TileWall, with per-frame tick methods, input cursor methods and draw
 * methods all reading the same fields. decideClaim sets the claim flags, chooseBonusTile or
 * selectBonus fixes the bonus code, and startTurn then passes those flags to TileWall.setup, deals
 * and may open the action bar; tickDrawAnimation animates the deal. Afterwards tickSetup,
 * tickDiscard and tickPhase advance the byte phase from the player's check (0) and discard (1, 2)
 * through the rival's reaction, draw and discard (3, 4, 5). The static gameState selects the
 * overlay the draw methods paint and the input that applies. Item codes 41 to 52 are applied by
 * handleAction and updateAction for the player and by applyRivalItem for the rival, and each
 * result charges claimCost to funds or reserveFunds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongGame extends BaseScreen {
    /**
     * Six entries, and only the array length is read in this class. Length - 2 (4) and length - 1
     * (5) are the action indices the cursor is placed on, and takeAction switches on the same 0 to
     * 5 index that drawActionBar lays out as slots.
     */
    private String[] actionNames;
    /**
     * Split into a 9-column, 4-row grid in the constructor. A tile code c is cut from column c % 9
     * and row c / 9, so code 22 comes from column 4, row 2. The cell at column 8, row 3 is painted
     * in place of any slot listed in selectedTiles.
     */
    private Image tileSheet;
    /**
     * Two cells of this image are used. Column 0 serves drawBackTiles and drawRevealedBack, and
     * the cell at x tileWidth is the rival's hidden tile in drawHandTiles and drawRivalTiles.
     */
    private Image tileBack;
    /**
     * Read with the same 9-column cell size as tileSheet and used for melded tiles in drawTiles
     * and drawRivalTiles.
     */
    private Image meldSheet;
    /**
     * Has its own 9 by 4 cell size (discardWidth, discardHeight) and is used only by drawDiscard
     * for the rival's newest discard.
     */
    private Image discardSheet;
    /**
     * Painted four times by drawBackground, once per screen quadrant, so backgroundWidth and
     * backgroundHeight hold its whole size rather than a cell size.
     */
    private Image backgroundSheet;
    private Image bottomBar;
    private Image centerImage;
    private Image actionBar;
    private Image actionCursorImage;
    private Image actionButtons;
    private Image scoreBar;
    /**
     * Ten images filled from iconIndices 11 to 20 and indexed by the digit value that
     * RandomUtil.digit returns in drawScores.
     */
    private Image[] digitImages;
    /**
     * Thirteen images taken from iconIndices 21 to 33. Entry 5 fixes iconWidth and iconHeight as a
     * 9 by 4 grid and supplies the small tiles for discards and result melds. Entry 10 supplies
     * the small faces of drawResultHand. The other entries are overlays drawn by drawPrompt and
     * drawBackground.
     */
    public Image[] iconImages;
    public int iconWidth;
    private int iconHeight;
    /**
     * Discard piles wrap after this many tiles, so discard 20 lands in column 2 of the second row.
     */
    private int tilesPerRow;
    public int tileWidth;
    private int tileHeight;
    private int discardWidth;
    private int discardHeight;
    private int backgroundWidth;
    private int backgroundHeight;
    private int actionButtonWidth;
    private int actionButtonHeight;
    public PlayerHand selfHand;
    public RivalHand rivalHand;
    /**
     * Shared with both hands through their wall field in startTurn. The item swaps write its
     * wallOrder and tileCounts directly, alongside the hand's handCounts.
     */
    public TileWall tileWall;
    /**
     * Hand slot picked for the discard, from selfHand.meldCount * 3 up to 13, where slot 13 is the
     * drawn tile. startTurn and phase 5 park it on 13, and while lastWasSelf is set the move and
     * set methods leave it there, so tickSetup's automatic discard takes slot 13.
     */
    public int cursorIndex;
    /**
     * Static, so it is shared by every instance. The wall counts as spent once wallDrawIndex + 1
     * reaches wallOrder.length - 2; with a 100-entry wall that happens at index 97. The item swaps
     * only pick wall positions from this index onward.
     */
    public static int wallDrawIndex;
    /**
     * Index into actionEnabled and into the takeAction cases. Index 5 can always be reached by
     * moveActionCursor, whatever actionEnabled holds.
     */
    public int actionIndex;
    public int menuIndex;
    public int turnCount;
    /**
     * Selects which open claimOptions entry a claim uses, 0 to 2. drawTiles raises claimTiles[0]
     * and [1] for choice 0, [1] and [2] for choice 1, and [2] and [3] for anything higher.
     */
    public int meldChoice;
    /**
     * When true, tickSetup discards on its own after a short wait, the tile cursor ignores input,
     * and a player result from takeAction gains marker 83. In this class only the constructor,
     * reset and declareKong assign it, each to false.
     */
    public boolean lastWasSelf;
    /**
     * Static. It is only written here: 3 or 2 by tickTimer depending on isHuman, and 1 when
     * tickDrawAnimation finishes.
     */
    public static int nextScene;
    /**
     * Static and shared by every instance. The draw and cursor methods branch on it: 2 shows the
     * action bar, 1 the meld choice, 3 the candidate menu, 8 and 9 the item prompts, and 4 and 6
     * the player's and rival's results. It becomes 5 when the wall runs out or item 43 is used.
     */
    public static int gameState;
    /**
     * The rival discard the player may claim, or -1 when none is offered. It is passed to canAct,
     * and -1 makes drawActionBar paint column 6 over the last slot.
     */
    public int discardTile;
    /**
     * Codes listed on the result screen: marker 81, 82 or 84 alone, or the codes from scoringCodes
     * with 83 appended when the player acted on its own turn.
     */
    public int[] resultCodes;
    /**
     * Starts at 1 and is raised by one with each player kong up to a cap of 4. Every
     * rivalHand.tryClaim call receives it.
     */
    public int passCount;
    /**
     * Taken from the return value of selfHand.kong and passed to every tryClaim call; the
     * constructor and reset set it to 0.
     */
    public int mode;
    /**
     * Frames the rival waits per step in tickPhase. The values 3 and 10 also choose the timings of
     * tickTimer and tickDrawAnimation, and tickSetup lowers it to 5 when lastWasSelf is set.
     */
    public int stepDelay;
    /**
     * One counter serves the deal animation, the per-phase waits and the 50-frame item timer.
     * setPhase zeroes it, so each phase starts its own wait.
     */
    public int frameCount;
    public int phaseTick;
    public int selfDrawCount;
    public int rivalDrawCount;
    /**
     * reserveFunds falls by the rival's claimCost on a rival result and funds by the player's
     * claimCost on a player result, 200 times over at difficulty 1. Both are clamped at 0.
     */
    public int reserveFunds;
    public int funds;
    /**
     * When true, drawRivalTiles shows the rival's hand face up.
     */
    public boolean revealing;
    /**
     * Index into selfBonuses or rivalBonuses of the bonus chosen for the round.
     */
    public int chosenIndex;
    /**
     * Item codes the player may use, built in the constructor from selfWeights. rivalItems is
     * built the same way from rivalWeights, and tryRandomAction draws from it.
     */
    public int[] selfItems;
    public int[] selfBonuses;
    /**
     * decideClaim writes rivalBonuses[0] from tileCodes[1] on every claim, and chooseBonusTile
     * then picks one of its entries as the round's bonusCode.
     */
    public int[] rivalItems;
    public int[] rivalBonuses;
    /**
     * Set by items 41 and 47. While it is set, updateAction counts 50 frames and drawRivalTiles
     * shows the rival's hidden tiles face up.
     */
    public boolean awaitingInput;
    /**
     * The gameState restored when an item finishes. updateAction restores it when an item ends,
     * and items 44 and 51 restore it at once. reset sets it to 0.
     */
    public int returnState;
    /**
     * Hand slots an item will replace. Entries are -1 while unfilled, and the array is null when
     * no item is choosing. The draw methods paint the covered face over any listed slot.
     */
    public int[] selectedTiles;
    /**
     * Slots still to choose. applyRivalItem stores each pick at index length - 1 - selectCount
     * after decrementing, so with 3 slots the picks land at 0, 1 and 2.
     */
    public int selectCount;
    /**
     * The current item code 41 to 52, or the bonusCode from selectBonus. updateAction, drawTiles
     * and drawPrompt branch on it.
     */
    public int action;
    /**
     * First hand slot outside the melds (meldCount * 3) when an item starts. For item 48 on the
     * player side, drawPrompt and updateAction read it as a tile code instead, while drawTiles
     * compares it with slot indices in gameState 8.
     */
    public int handStart;
    /**
     * Supplied by the caller. Entry 1 is the value decideClaim writes into rivalBonuses[0] when
     * the rival claims.
     */
    public int[] tileCodes;
    /**
     * Decides which hand is active at the deal: true makes selfHand active, and false makes
     * rivalHand active.
     */
    public boolean isHuman;
    /**
     * Fourteen entries, with -1 for an empty entry. startTurn fills it from the claiming side's
     * reveal array, and drawRevealedTiles centres it on screen.
     */
    private int[] revealedTiles;
    /**
     * Either 0 or 1. At 1, charges to funds and reserveFunds are claimCost * 200, and with
     * pickMode 0 it also picks the item column.
     */
    private byte difficulty;
    /**
     * Turn step driven by the tick methods: 0 checks the player's hand through drawSelfTile, 1 and
     * 2 pick and commit a discard, 3 to 5 are the rival's reaction, draw and discard, and -1
     * follows the rival's discard.
     */
    public byte phase;
    public byte actionResult;
    /**
     * Static. resolveTurn sets 1 to 3 from the type of a rival meld and 5 after the rival's
     * discard, drawSelfTile sets 6 when the wall runs out for a non-human player, and phase 4
     * treats 4 after tryClaim as a rival win.
     */
    public static byte lastEvent;
    /**
     * Set to 1 when the wall runs out and the player is the human side.
     */
    public byte endState;
    /**
     * Set after a claim with a single option in takeAction case 0. reset does not clear it.
     */
    public boolean needsChoice;
    /**
     * Set when the candidate menu opens. While it is set, drawBackground leaves out the phase 1
     * corner overlays.
     */
    public boolean menuOpen;
    public boolean pendingTurn;
    /**
     * isShowingResult reports a result only when this is 0.
     */
    public int delay;
    /**
     * Set by tickSetup after an automatic discard, and cleared by reset.
     */
    public boolean turnEnded;
    /**
     * Left edge in pixels of both hands, their discard rows and the hand overlays. The player's
     * melds start at x 0 instead, and the rival's 5 pixels left of this edge.
     */
    public int handStartX;
    /**
     * Dropped by updateAction when item 48 finishes.
     */
    public Image cachedImage;

    /**
     * Builds both item lists from the weight arrays, assigns images through setImages, derives
     * every cell size, then creates the wall and hands. images and iconIndices must cover every
     * index that setImages reads, and startPoints needs entries 0 and 1.
     */
    public MahjongGame(int[] tileCodes, boolean isHuman, int strategy, int[] startPoints, byte difficulty, int selfEvent,
            int rivalEvent, int[] selfWeights, int[] rivalWeights, int pickMode, Image[] images, int[] iconIndices) {
        this.actionNames = new String[]{"\u5403", "\u78b0", "\u6760", "\u542c", "\u80e1", "\u6478"};
        this.tileSheet = null;
        this.tileBack = null;
        this.meldSheet = null;
        this.discardSheet = null;
        this.backgroundSheet = null;
        this.bottomBar = null;
        this.centerImage = null;
        this.actionBar = null;
        this.actionCursorImage = null;
        this.actionButtons = null;
        this.scoreBar = null;
        this.tilesPerRow = 18;
        this.selfHand = null;
        this.rivalHand = null;
        this.tileWall = null;
        this.stepDelay = 10;
        this.handStartX = 80;
        // Both bonus arrays start with one entry, so selectBonus with index 0 and the random pick
        // in chooseBonusTile always have a slot to read.
        this.selfBonuses = new int[1];
        this.rivalBonuses = new int[1];
        // itemCount and column are shared by the player's and the rival's passes below.
        int itemCount = 0;
        int column = 0;
        // pickMode 0 chooses the weight column from difficulty. pickMode 1 chooses the larger of
        // the two weights, and a tie goes to column 0. Any other pickMode, or a difficulty other
        // than 0 or 1, leaves column at 0.
        if (pickMode == 0) {
            if (difficulty == 0) {
                column = 0;
            }
            else if (difficulty == 1) {
                column = 1;
            }
        }
        else if (pickMode == 1) {
            if (selfWeights[0] >= selfWeights[1]) {
                column = 0;
            }
            else {
                column = 1;
            }
        }
        // The chosen weight becomes a count from 1 to 5. For example, a weight of 60 gives 3, and
        // a weight of 95 or 150 gives 5. A weight of 0 or below leaves itemCount at 0, so selfItems
        // ends up empty.
        if (selfWeights[column] > 0 && selfWeights[column] <= 30) {
            itemCount = 1;
        }
        else if (selfWeights[column] > 30 && selfWeights[column] <= 50) {
            itemCount = 2;
        }
        else if (selfWeights[column] > 50 && selfWeights[column] <= 70) {
            itemCount = 3;
        }
        else if (selfWeights[column] > 70 && selfWeights[column] <= 90) {
            itemCount = 4;
        }
        else if (selfWeights[column] > 90 && selfWeights[column] <= 100) {
            itemCount = 5;
        }
        else if (selfWeights[column] > 100) {
            itemCount = 5;
            // Only a weight above 100 gives selfBonuses a second entry. Slot 0 stays 0 here and is
            // read later through selectBonus.
            if (column == 0) {
                if (isHuman) {
                    this.selfBonuses = new int[]{0, 46};
                }
                else {
                    this.selfBonuses = new int[1];
                }
            }
            else if (column == 1) {
                this.selfBonuses = new int[]{0, 52};
            }
        }
        // Item codes run consecutively from 41 in column 0 and from 47 in column 1. itemCount 3
        // gives {41, 42, 43} or {47, 48, 49}, and itemCount 5 gives 41 to 45 or 47 to 51.
        this.selfItems = new int[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            if (column == 0) {
                this.selfItems[i] = 41 + i;
            }
            else if (column == 1) {
                this.selfItems[i] = 47 + i;
            }
        }
        // The column is chosen again for the rival, this time reading rivalWeights when pickMode
        // is 1.
        if (pickMode == 0) {
            if (difficulty == 0) {
                column = 0;
            }
            else if (difficulty == 1) {
                column = 1;
            }
        }
        else if (pickMode == 1) {
            if (rivalWeights[0] >= rivalWeights[1]) {
                column = 0;
            }
            else {
                column = 1;
            }
        }
        // The same 30, 50, 70, 90 and 100 bands apply here, so a rival weight of 80 gives 4 items.
        if (rivalWeights[column] > 0 && rivalWeights[column] <= 30) {
            itemCount = 1;
        }
        else if (rivalWeights[column] > 30 && rivalWeights[column] <= 50) {
            itemCount = 2;
        }
        else if (rivalWeights[column] > 50 && rivalWeights[column] <= 70) {
            itemCount = 3;
        }
        else if (rivalWeights[column] > 70 && rivalWeights[column] <= 90) {
            itemCount = 4;
        }
        else if (rivalWeights[column] > 90 && rivalWeights[column] <= 100) {
            itemCount = 5;
        }
        else if (rivalWeights[column] > 100) {
            itemCount = 5;
            if (column == 0) {
                // For the rival, a pendingEvent of 41 or 42 keeps rivalBonuses at one entry,
                // because decideClaim fills slot 0 for those events.
                if (!isHuman) {
                    if (rivalEvent != 41 && rivalEvent != 42) {
                        this.rivalBonuses = new int[]{0, 46};
                    }
                }
                else {
                    this.rivalBonuses = new int[1];
                }
            }
            else if (column == 1) {
                if (rivalEvent != 41 && rivalEvent != 42) {
                    this.rivalBonuses = new int[]{0, 52};
                }
                else {
                    this.rivalBonuses = new int[1];
                }
            }
        }
        // Built like selfItems, from the rival's own count and column.
        this.rivalItems = new int[itemCount];
        for (int j = 0; j < itemCount; ++j) {
            if (column == 0) {
                this.rivalItems[j] = 41 + j;
            }
            else if (column == 1) {
                this.rivalItems[j] = 47 + j;
            }
        }
        this.difficulty = difficulty;
        // Fourteen -1 entries mean nothing is revealed. startTurn overwrites the entries from
        // index 0.
        this.revealedTiles = new int[14];
        for (int k = 0; k < this.revealedTiles.length; ++k) {
            this.revealedTiles[k] = -1;
        }
        // gameState and wallDrawIndex are static, so creating a game also resets them for any
        // other instance.
        MahjongGame.gameState = 0;
        this.isHuman = isHuman;
        MahjongGame.wallDrawIndex = 0;
        this.lastWasSelf = false;
        this.turnCount = 0;
        // passCount starts at 1, the value that declareKong raises toward 4.
        this.passCount = 1;
        this.mode = 0;
        // setImages must run first, because every size below is read from the images it assigns.
        this.setImages(images, iconIndices);
        // Tile cells are one ninth of the sheet's width and one quarter of its height, so a 360 by
        // 200 sheet gives 40 by 50 cells.
        this.tileWidth = this.tileSheet.getWidth() / 9;
        this.tileHeight = this.tileSheet.getHeight() / 4;
        this.discardWidth = this.discardSheet.getWidth() / 9;
        this.discardHeight = this.discardSheet.getHeight() / 4;
        // The small tiles use the grid of iconImages[5], and drawResultHand also cuts
        // iconImages[10] with this size.
        this.iconWidth = this.iconImages[5].getWidth() / 9;
        this.iconHeight = this.iconImages[5].getHeight() / 4;
        this.backgroundWidth = this.backgroundSheet.getWidth();
        this.backgroundHeight = this.backgroundSheet.getHeight();
        // actionButtons holds 7 columns and 2 rows. Row 0 is for enabled actions and row 1 for
        // disabled ones, and columns 5 and 6 are the two faces of the last slot.
        this.actionButtonWidth = this.actionButtons.getWidth() / 7;
        this.actionButtonHeight = this.actionButtons.getHeight() >> 1;
        this.tileCodes = tileCodes;
        this.tileWall = new TileWall();
        this.selfHand = new PlayerHand();
        this.rivalHand = new RivalHand();
        // strategy steers tryRandomAction, decideClaim and chooseBonusTile, which have branches
        // only for the values 0 to 3.
        this.rivalHand.strategy = strategy;
        this.selfHand.pendingEvent = selfEvent;
        // For the rival, pendingEvent 41 or 42 forces a free claim in decideClaim and 43 forbids
        // one. Other values leave the choice to points and strategy.
        this.rivalHand.pendingEvent = rivalEvent;
        // Points pay for items and claims. drawScores shows them as three digits and a bar.
        this.selfHand.points = startPoints[0];
        this.rivalHand.points = startPoints[1];
    }
    
    /**
     * Restores the round state for a new deal. Items, bonuses, funds, images and the hand and wall
     * objects are kept, and the wall and both hands are then reset through their own methods.
     */
    public final void reset() {
        this.turnEnded = false;
        this.delay = 0;
        this.revealedTiles = new int[14];
        for (int i = 0; i < this.revealedTiles.length; ++i) {
            this.revealedTiles[i] = -1;
        }
        MahjongGame.lastEvent = 0;
        this.endState = 0;
        this.menuOpen = false;
        this.stepDelay = 10;
        this.cursorIndex = 0;
        this.actionIndex = 0;
        this.menuIndex = 0;
        this.meldChoice = 0;
        this.discardTile = 0;
        this.phase = 0;
        this.frameCount = 0;
        this.phaseTick = 0;
        this.selfDrawCount = 0;
        this.rivalDrawCount = 0;
        this.revealing = false;
        this.chosenIndex = 0;
        this.awaitingInput = false;
        this.returnState = 0;
        this.selectCount = 0;
        this.action = 0;
        this.handStart = 0;
        // Both freeze countdowns are cleared here, but the frozen flags are not assigned in this
        // method.
        this.selfHand.countdown = 0;
        this.rivalHand.countdown = 0;
        MahjongGame.wallDrawIndex = 0;
        this.lastWasSelf = false;
        this.turnCount = 0;
        this.passCount = 1;
        this.mode = 0;
        this.actionResult = 0;
        MahjongGame.gameState = 0;
        this.tileWall.reset();
        this.selfHand.reset();
        this.rivalHand.reset();
        this.rivalHand.clearFlags();
    }
    
    /**
     * Deals a round. The active side is set from isHuman, TileWall.setup receives both claim
     * flags, the claiming side's reveal tiles are copied for display, and both hands are attached
     * to the wall, arranged and sorted. The player's action bar opens if canAct allows an action.
     */
    public final void startTurn() {
        this.selfHand.active = this.isHuman;
        this.rivalHand.active = !this.isHuman;
        this.tileWall.setup(this.selfHand.active, this.rivalHand.active, this.selfHand.claimed, this.rivalHand.claimed);
        // Only one side's reveal is copied, and the player's wins when both flags are set. The
        // reveal array must have at most 14 entries to fit revealedTiles.
        if (this.selfHand.claimed) {
            for (int i = 0; i < this.tileWall.selfReveal.length; ++i) {
                this.revealedTiles[i] = this.tileWall.selfReveal[i];
            }
        }
        else if (this.rivalHand.claimed) {
            for (int j = 0; j < this.tileWall.rivalReveal.length; ++j) {
                this.revealedTiles[j] = this.tileWall.rivalReveal[j];
            }
        }
        // Slot 13 holds the drawn tile, so the cursor starts there.
        this.cursorIndex = 13;
        // Each hand gets the wall before arrange and sort are called on it. rivalHand also gets
        // prepare and a link to selfHand as its opponent.
        this.selfHand.wall = this.tileWall;
        this.selfHand.arrange();
        this.selfHand.sort();
        this.rivalHand.active = !this.selfHand.active;
        this.rivalHand.wall = this.tileWall;
        this.rivalHand.arrange();
        this.rivalHand.sort();
        this.rivalHand.prepare();
        this.rivalHand.opponent = this.selfHand;
        // No rival discard is offered at the deal, so -1 goes to canAct, and drawActionBar shows
        // column 6 in the last slot.
        this.discardTile = -1;
        if (this.selfHand.canAct(this.discardTile, this.lastWasSelf)) {
            // When action 4 is enabled, the cursor starts on it (6 - 2). Otherwise it starts on 5
            // (6 - 1). The same choice recurs in every method that opens the action bar.
            if (this.selfHand.actionEnabled[4]) {
                this.actionIndex = this.actionNames.length - 2;
            }
            else {
                this.actionIndex = this.actionNames.length - 1;
            }
            MahjongGame.gameState = 2;
            return;
        }
        MahjongGame.gameState = 0;
    }
    
    /**
     * iconIndices maps roles to entries of images: 0 to 10 for the sheets and bars, 11 to 20 for
     * the digits 0 to 9, and 21 to 33 for iconImages. It therefore needs at least 34 entries.
     */
    private void setImages(Image[] images, int[] iconIndices) {
        this.tileSheet = images[iconIndices[0]];
        this.tileBack = images[iconIndices[1]];
        this.meldSheet = images[iconIndices[2]];
        this.backgroundSheet = images[iconIndices[3]];
        this.actionBar = images[iconIndices[4]];
        this.actionCursorImage = images[iconIndices[5]];
        this.actionButtons = images[iconIndices[6]];
        this.discardSheet = images[iconIndices[7]];
        this.scoreBar = images[iconIndices[8]];
        this.bottomBar = images[iconIndices[9]];
        this.centerImage = images[iconIndices[10]];
        this.iconImages = new Image[13];
        for (int i = 0; i < this.iconImages.length; ++i) {
            this.iconImages[i] = images[iconIndices[21 + i]];
        }
        this.digitImages = new Image[10];
        for (int j = 0; j < this.digitImages.length; ++j) {
            this.digitImages[j] = images[iconIndices[11 + j]];
        }
    }
    
    /**
     * Unlike handleOwnAction, this leaves gameState unchanged when canAct finds nothing.
     */
    public final void openActionMenu() {
        if (this.selfHand.canAct(this.discardTile, this.lastWasSelf)) {
            if (this.selfHand.actionEnabled[4]) {
                this.actionIndex = this.actionNames.length - 2;
            }
            else {
                this.actionIndex = this.actionNames.length - 1;
            }
            MahjongGame.gameState = 2;
        }
    }
    
    /**
     * Every phase change zeroes frameCount, which restarts the wait in tickPhase and tickSetup.
     * Entering phase 0 also offers the action bar.
     */
    public final void setPhase(final byte phase) {
        this.phase = phase;
        this.frameCount = 0;
        if (phase == 0) {
            this.openActionMenu();
        }
    }
    
    /**
     * The result states 4, 5 and 6 count only once delay has reached 0.
     */
    public final boolean isShowingResult() {
        return this.delay == 0 && (MahjongGame.gameState == 4 || MahjongGame.gameState == 6 || MahjongGame.gameState == 5);
    }
    
    /**
     * chosenIndex must be below selfBonuses.length, which is 1 or 2.
     */
    public final void selectBonus(final int chosenIndex) {
        this.chosenIndex = chosenIndex;
        // bonusCode and action take the same value. With selfBonuses {0, 46}, index 1 sets both to
        // 46.
        this.tileWall.bonusCode = this.selfBonuses[this.chosenIndex];
        this.action = this.tileWall.bonusCode;
    }
    
    /**
     * Codes 1..40 all cost itemCosts[0], and a code above 40 costs itemCosts[code - 40]. For
     * example, code 43 costs itemCosts[3]. A code of 0 or below costs nothing and returns 0.
     * Points are lowered without any floor, so callers check cannotAfford first.
     */
    final int deductCost(final byte side, final int code) {
        int cost = 0;
        // Side 0 charges selfHand and side 1 charges rivalHand. Any other side charges nothing and
        // returns 0.
        if (side == 0) {
            if (code <= 40 && code > 0) {
                this.selfHand.points -= itemCosts[0];
                cost = itemCosts[0];
            }
            else if (code > 40) {
                this.selfHand.points -= itemCosts[code - 40];
                cost = itemCosts[code - 40];
            }
        }
        else if (side == 1) {
            if (code <= 40 && code > 0) {
                this.rivalHand.points -= itemCosts[0];
                cost = itemCosts[0];
            }
            else if (code > 40) {
                this.rivalHand.points -= itemCosts[code - 40];
                cost = itemCosts[code - 40];
            }
        }
        return cost;
    }
    
    // Returns true when the hand's points do not cover the item's cost.
    final boolean cannotAfford(final byte side, final int code) {
        // Returns false for a code of 0 or below and for sides other than 0 and 1, so those count
        // as affordable.
        if (side == 0) {
            if (code <= 40 && code > 0) {
                if (this.selfHand.points < itemCosts[0]) {
                    return true;
                }
            }
            else if (code > 40 && this.selfHand.points < itemCosts[code - 40]) {
                return true;
            }
        }
        else if (side == 1) {
            if (code <= 40 && code > 0) {
                if (this.rivalHand.points < itemCosts[0]) {
                    return true;
                }
            }
            else if (code > 40 && this.rivalHand.points < itemCosts[code - 40]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gives the rival a random item on its turn. It returns the amount deducted, or 0 when nothing
     * was used. It needs a non-empty rivalItems whenever the roll hits.
     */
    private int tryRandomAction() {
        // Nothing is tried once the wall is exhausted.
        if (this.tileWall.exhausted) {
            return 0;
        }
        // An item is attempted only when the roll is 5 and the rival still has drawsLeft.
        // drawsLeft falls only when an item is actually used.
        if (RandomUtil.random(1, 10) == 5 && this.rivalHand.drawsLeft > 0) {
            boolean used = false;
            int cost = 0;
            // Strategies 0, 1 and 2 make the same random pick from rivalItems. The chosen code
            // stays in action even when the rival cannot afford it.
            if (this.rivalHand.strategy == 0) {
                final int index = RandomUtil.random(0, this.rivalItems.length - 1);
                this.action = this.rivalItems[index];
                // cannotAfford returns true when the rival is short of points, so the item is used
                // only when the cost is covered.
                if (!this.cannotAfford((byte)1, this.action)) {
                    cost = this.deductCost((byte)1, this.action);
                    used = true;
                }
            }
            else if (this.rivalHand.strategy == 1) {
                final int index = RandomUtil.random(0, this.rivalItems.length - 1);
                this.action = this.rivalItems[index];
                if (!this.cannotAfford((byte)1, this.action)) {
                    cost = this.deductCost((byte)1, this.action);
                    used = true;
                }
            }
            else if (this.rivalHand.strategy == 2) {
                final int index = RandomUtil.random(0, this.rivalItems.length - 1);
                this.action = this.rivalItems[index];
                if (!this.cannotAfford((byte)1, this.action)) {
                    cost = this.deductCost((byte)1, this.action);
                    used = true;
                }
            }
            else if (this.rivalHand.strategy == 3) {
                // Strategy 3 always takes the last, highest code in rivalItems. The other
                // strategies take a random entry.
                this.action = this.rivalItems[this.rivalItems.length - 1];
                if (!this.cannotAfford((byte)1, this.action)) {
                    cost = this.deductCost((byte)1, this.action);
                    used = true;
                }
            }
            if (used) {
                // actionResult 2 makes resolveTurn return at once on later ticks. It also stops
                // resolveTurn from moving phase 4 on to phase 5 right after this call.
                this.actionResult = 2;
                this.rivalHand.drewBonus = true;
                this.applyRivalItem(this.action);
                this.rivalHand.drawsLeft--;
            }
            return cost;
        }
        return 0;
    }
    
    /**
     * Decides whether the rival claims before the deal. A claim sets the rival's claim flags,
     * copies tileCodes[1] into rivalBonuses[0] and returns true, while declining clears both claim
     * flags. Events 41 and 42 claim without any cost.
     */
    public final boolean decideClaim() {
        if (this.rivalHand.pendingEvent == 41 || this.rivalHand.pendingEvent == 42) {
            this.rivalHand.wantsClaim = true;
            this.selfHand.claimed = false;
            this.rivalHand.claimed = true;
            this.rivalBonuses[0] = this.tileCodes[1];
            return true;
        }
        if (this.rivalHand.pendingEvent == 43) {
            this.rivalHand.wantsClaim = false;
            this.selfHand.claimed = false;
            this.rivalHand.claimed = false;
            return false;
        }
        // A paid claim costs 50 points. With fewer than 50 points, or a strategy outside 0 to 3,
        // every flag is left as it was and false is returned.
        if (this.rivalHand.points >= 50) {
            if (this.rivalHand.strategy == 0) {
                // Strategy 0 claims on a coin flip from RandomUtil.random(0, 1).
                final int roll = RandomUtil.random(0, 1);
                if (roll == 1) {
                    this.rivalHand.wantsClaim = true;
                    this.selfHand.claimed = false;
                    this.rivalHand.claimed = true;
                    this.rivalBonuses[0] = this.tileCodes[1];
                    this.rivalHand.points -= 50;
                    return true;
                }
                this.rivalHand.wantsClaim = false;
                this.selfHand.claimed = false;
                this.rivalHand.claimed = false;
            }
            else if (this.rivalHand.strategy == 1) {
                // Strategy 1 claims when the roll is at most points / 10. With 73 points the
                // threshold is 7, and from 100 points any roll up to 10 claims.
                final int roll = RandomUtil.random(1, 10);
                if (roll <= this.rivalHand.points / 10) {
                    this.rivalHand.wantsClaim = true;
                    this.selfHand.claimed = false;
                    this.rivalHand.claimed = true;
                    this.rivalBonuses[0] = this.tileCodes[1];
                    this.rivalHand.points -= 50;
                    return true;
                }
                this.rivalHand.wantsClaim = false;
                this.selfHand.claimed = false;
                this.rivalHand.claimed = false;
            }
            else if (this.rivalHand.strategy == 2) {
                // Strategy 2 always claims once it has 50 points.
                this.rivalHand.wantsClaim = true;
                this.selfHand.claimed = false;
                this.rivalHand.claimed = true;
                this.rivalBonuses[0] = this.tileCodes[1];
                this.rivalHand.points -= 50;
                return true;
            }
            // Strategy 3 uses strategy 1's rule. It is a separate if, but every path above it for
            // strategies 0 to 2 has already decided, so only strategy 3 reaches it.
            if (this.rivalHand.strategy == 3) {
                final int roll = RandomUtil.random(1, 10);
                if (roll <= this.rivalHand.points / 10) {
                    this.rivalHand.wantsClaim = true;
                    this.selfHand.claimed = false;
                    this.rivalHand.claimed = true;
                    this.rivalBonuses[0] = this.tileCodes[1];
                    this.rivalHand.points -= 50;
                    return true;
                }
                this.rivalHand.wantsClaim = false;
                this.selfHand.claimed = false;
                this.rivalHand.claimed = false;
            }
        }
        return false;
    }
    
    /**
     * When the rival claimed, it picks one entry of rivalBonuses at random and records which one in
     * chosenIndex. The round is dealt in every case.
     */
    public final void chooseBonusTile() {
        // Strategies 0 to 3 all pick the same way. Any other strategy leaves bonusCode and
        // chosenIndex as they were before startTurn runs.
        if (this.rivalHand.wantsClaim) {
            if (this.rivalHand.strategy == 0) {
                final int index = RandomUtil.random(0, this.rivalBonuses.length - 1);
                this.tileWall.bonusCode = this.rivalBonuses[index];
                this.chosenIndex = index;
            }
            else if (this.rivalHand.strategy == 1) {
                final int index = RandomUtil.random(0, this.rivalBonuses.length - 1);
                this.tileWall.bonusCode = this.rivalBonuses[index];
                this.chosenIndex = index;
            }
            else if (this.rivalHand.strategy == 2) {
                final int index = RandomUtil.random(0, this.rivalBonuses.length - 1);
                this.tileWall.bonusCode = this.rivalBonuses[index];
                this.chosenIndex = index;
            }
            else if (this.rivalHand.strategy == 3) {
                final int index = RandomUtil.random(0, this.rivalBonuses.length - 1);
                this.tileWall.bonusCode = this.rivalBonuses[index];
                this.chosenIndex = index;
            }
        }
        this.startTurn();
    }
    
    /**
     * Waits a short time before play starts, then hands control to the side that moves first. Both
     * hands receive enter(0) on the first frame only.
     */
    public final void tickTimer() {
        if (this.frameCount == 0) {
            this.rivalHand.enter((byte)0);
            this.selfHand.enter((byte)0);
        }
        ++this.frameCount;
        // The limit is 5 frames at stepDelay 3 and 20 at stepDelay 10. Any other stepDelay leaves
        // it 0, so the first tick fires at once.
        int limit = 0;
        if (this.stepDelay == 3) {
            limit = 5;
        }
        else if (this.stepDelay == 10) {
            limit = 20;
        }
        if (this.frameCount >= limit) {
            this.frameCount = 0;
            // The human side goes straight to picking a discard in phase 1, which does not reopen
            // the action bar. Otherwise the rival's phase 4 runs.
            if (this.isHuman) {
                MahjongGame.nextScene = 3;
                this.setPhase((byte)1);
            }
            else {
                MahjongGame.nextScene = 2;
                this.setPhase((byte)4);
            }
            // Only the human side is checked for an action here. If none is found, gameState
            // returns to 0.
            if (this.isHuman && this.selfHand.canAct(this.discardTile, this.lastWasSelf)) {
                if (!this.isHuman) {
                    this.selfHand.bonusReady = true;
                }
                if (this.selfHand.actionEnabled[4]) {
                    this.actionIndex = this.actionNames.length - 2;
                    // winReady marks that the win was offered right after dealing. takeAction
                    // case 4 uses this flag to choose the result marker.
                    this.selfHand.winReady = true;
                }
                else {
                    this.actionIndex = this.actionNames.length - 1;
                }
                MahjongGame.gameState = 2;
                return;
            }
            MahjongGame.gameState = 0;
        }
    }
    
    /**
     * Runs the rival's steps. In phases 3, 4 and 5 it waits stepDelay frames, then resolveTurn
     * does one step and moves to the next phase through setPhase, which restarts the wait.
     */
    public final void tickPhase() {
        if (this.phase == 3 || this.phase == 4 || this.phase == 5) {
            if (this.frameCount < this.stepDelay) {
                ++this.frameCount;
                return;
            }
            this.resolveTurn();
            if (MahjongGame.gameState == 6) {
                return;
            }
        }
    }
    
    /**
     * Starts the player's turn. Phase 0 checks the hand and either shows the action bar and stops,
     * or moves on to phase 1.
     */
    public final void tickSetup() {
        if (this.phase == 0) {
            this.drawSelfTile();
            if (this.selfHand.canAct(this.discardTile, this.lastWasSelf)) {
                if (this.selfHand.actionEnabled[4]) {
                    this.actionIndex = this.actionNames.length - 2;
                }
                else {
                    this.actionIndex = this.actionNames.length - 1;
                }
                MahjongGame.gameState = 2;
                return;
            }
            this.setPhase((byte)1);
        }
        // With lastWasSelf set the player does not pick. After 5 frames tickDiscard discards
        // cursorIndex, which stays at 13 because the cursor methods ignore input in that state.
        if (this.lastWasSelf) {
            this.stepDelay = 5;
            if (this.frameCount < this.stepDelay) {
                ++this.frameCount;
                return;
            }
            this.tickDiscard();
            this.turnEnded = true;
        }
    }
    
    /**
     * Phase 1 passes through phase 2 in the same call, so one call both confirms and commits the
     * discard at cursorIndex.
     */
    public final void tickDiscard() {
        if (this.phase == 1) {
            this.setPhase((byte)2);
        }
        if (this.phase == 2) {
            // A freeze on the player counts down once per discard and lifts when it reaches 0.
            // Items 44 and 51 start it at 3 and 5.
            if (this.selfHand.frozen && this.selfHand.countdown > 0) {
                this.selfHand.countdown--;
                if (this.selfHand.countdown == 0) {
                    this.selfHand.frozen = false;
                }
            }
            // commitTile moves to phase 3, so tickPhase lets the rival react to this discard.
            this.commitTile(this.cursorIndex);
        }
    }
    
    /**
     * Applies the action under the cursor. Cases 0 to 5 match the slots that drawActionBar draws.
     */
    public final void takeAction() {
        switch (this.actionIndex) {
            case 0: {
                // meldChoice starts on the first open claim option and falls back to 2 when
                // options 0 and 1 are closed.
                if (this.selfHand.claimOptions[0]) {
                    this.meldChoice = 0;
                }
                else if (this.selfHand.claimOptions[1]) {
                    this.meldChoice = 1;
                }
                else {
                    this.meldChoice = 2;
                }
                // With two or more open options, selfHand.meld is called with the rival's newest
                // discard and gameState 1 lets moveMeldCursor choose. With a single option, the
                // claim is made at once.
                if ((this.selfHand.claimOptions[0] && this.selfHand.claimOptions[1]) || (this.selfHand.claimOptions[0] && this.selfHand.claimOptions[2]) || (this.selfHand.claimOptions[2] && this.selfHand.claimOptions[1])) {
                    this.selfHand.meld(this.rivalHand.discards[this.rivalHand.discardCount - 1]);
                    MahjongGame.gameState = 1;
                    break;
                }
                this.confirmChow();
                this.needsChoice = true;
                break;
            }
            case 1: {
                this.declarePong();
                break;
            }
            case 2: {
                this.declareKong();
                break;
            }
            // Case 3 opens the candidate menu on the first unmelded slot that has candidates. If
            // no slot has any, menuIndex keeps its old value.
            case 3: {
                this.menuOpen = true;
                MahjongGame.gameState = 3;
                for (int i = this.selfHand.meldCount * 3; i < this.selfHand.candidates.length; ++i) {
                    if (this.selfHand.candidates[i].size() > 0) {
                        this.menuIndex = i;
                        break;
                    }
                }
                break;
            }
            // Every path of case 4 sets gameState 4, makes selfHand active and charges claimCost
            // to funds, 200 times over at difficulty 1, with funds never below 0.
            case 4: {
                if (this.selfHand.winReady) {
                    // A win offered right after the deal shows marker 81 at cost 88, which takes
                    // 88 from funds at difficulty 0 and 17600 at difficulty 1.
                    this.resultCodes = new int[1];
                    this.selfHand.claimCost = 88;
                    this.resultCodes[0] = 81;
                    MahjongGame.gameState = 4;
                    this.selfHand.active = true;
                    this.rivalHand.active = false;
                    if (this.difficulty == 0) {
                        this.funds -= this.selfHand.claimCost;
                    }
                    else if (this.difficulty == 1) {
                        this.funds -= this.selfHand.claimCost * 200;
                    }
                    if (this.funds < 0) {
                        this.funds = 0;
                    }
                    // Slot 13 is copied into drawnTile so that drawResultHand can show it after the
                    // hand.
                    this.selfHand.drawnTile.code = this.selfHand.hand[13];
                    break;
                }
                // bonusReady gives marker 82, also at cost 88. drawnTile is not updated on this
                // path.
                if (this.selfHand.bonusReady) {
                    this.resultCodes = new int[1];
                    this.selfHand.claimCost = 88;
                    this.resultCodes[0] = 82;
                    MahjongGame.gameState = 4;
                    this.selfHand.active = true;
                    this.rivalHand.active = false;
                    if (this.difficulty == 0) {
                        this.funds -= this.selfHand.claimCost;
                    }
                    else if (this.difficulty == 1) {
                        this.funds -= this.selfHand.claimCost * 200;
                    }
                    if (this.funds < 0) {
                        this.funds = 0;
                    }
                    break;
                }
                // On the remaining path, claimCost is whatever selfHand holds after scoringCodes
                // rather than a fixed 88. Two listed codes become three when 83 is appended.
                final int[] codes = this.selfHand.scoringCodes(this.discardTile);
                // When the player acts on its own turn, marker 83 is added to the listed codes,
                // and the cost goes up by one.
                if (this.lastWasSelf) {
                    this.resultCodes = new int[codes.length + 1];
                    for (int j = 0; j < codes.length; ++j) {
                        this.resultCodes[j] = codes[j];
                    }
                    this.resultCodes[this.resultCodes.length - 1] = 83;
                    ++this.selfHand.claimCost;
                }
                else {
                    this.resultCodes = codes;
                }
                MahjongGame.gameState = 4;
                this.selfHand.active = true;
                this.rivalHand.active = false;
                if (this.difficulty == 0) {
                    this.funds -= this.selfHand.claimCost;
                }
                else if (this.difficulty == 1) {
                    this.funds -= this.selfHand.claimCost * 200;
                }
                if (this.funds < 0) {
                    this.funds = 0;
                    break;
                }
                break;
            }
            // Case 5 passes. With a rival discard on offer, the phase returns to 0 either way: the
            // lastWasSelf path sets it directly, and the other uses setPhase, whose action bar
            // check is undone by the gameState 0 that follows. Without a discard, the player moves
            // on to picking one.
            case 5: {
                if (this.lastWasSelf) {
                    if (this.discardTile != -1) {
                        this.phase = 0;
                        this.frameCount = 0;
                        MahjongGame.gameState = 0;
                        break;
                    }
                }
                else if (this.discardTile != -1) {
                    this.setPhase((byte)0);
                    MahjongGame.gameState = 0;
                    break;
                }
                MahjongGame.gameState = 0;
                this.setPhase((byte)1);
                break;
            }
        }
    }
    
    /**
     * Animates the deal. Each side's visible hand grows by four on alternating beats until the
     * active side shows 14 tiles and the other 13, and then nextScene becomes 1.
     */
    public final void tickDrawAnimation() {
        ++this.frameCount;
        // At stepDelay 3 the player grows at frames 3, 9, 15 and 21 and the rival at 6, 12, 18 and
        // 24, ending at 27. At stepDelay 10 the steps are 10 frames apart, the rival is 5 behind,
        // and it ends at 50. Any other value only counts frames.
        if (this.stepDelay == 3) {
            if (this.frameCount >= 27) {
                this.frameCount = 0;
                MahjongGame.nextScene = 1;
                return;
            }
            if (this.frameCount == 3) {
                this.selfDrawCount = 4;
            }
            else if (this.frameCount == 9) {
                this.selfDrawCount = 8;
            }
            else if (this.frameCount == 15) {
                this.selfDrawCount = 12;
            }
            else if (this.frameCount == 21) {
                if (this.selfHand.active) {
                    this.selfDrawCount = 14;
                }
                else {
                    this.selfDrawCount = 13;
                }
            }
            if (this.frameCount == 6) {
                this.rivalDrawCount = 4;
            }
            else if (this.frameCount == 12) {
                this.rivalDrawCount = 8;
            }
            else if (this.frameCount == 18) {
                this.rivalDrawCount = 12;
            }
            else if (this.frameCount == 24) {
                if (this.rivalHand.active) {
                    this.rivalDrawCount = 14;
                }
                else {
                    this.rivalDrawCount = 13;
                }
            }
        }
        else if (this.stepDelay == 10) {
            if (this.frameCount >= 50) {
                this.frameCount = 0;
                MahjongGame.nextScene = 1;
                return;
            }
            if (this.frameCount == 10) {
                this.selfDrawCount = 4;
            }
            else if (this.frameCount == 20) {
                this.selfDrawCount = 8;
            }
            else if (this.frameCount == 30) {
                this.selfDrawCount = 12;
            }
            else if (this.frameCount == 40) {
                if (this.selfHand.active) {
                    this.selfDrawCount = 14;
                }
                else {
                    this.selfDrawCount = 13;
                }
            }
            if (this.frameCount == 15) {
                this.rivalDrawCount = 4;
            }
            else if (this.frameCount == 25) {
                this.rivalDrawCount = 8;
            }
            else if (this.frameCount == 35) {
                this.rivalDrawCount = 12;
            }
            else if (this.frameCount == 45) {
                if (this.rivalHand.active) {
                    this.rivalDrawCount = 14;
                }
                else {
                    this.rivalDrawCount = 13;
                }
            }
        }
    }
    
    /**
     * Draws both point totals as a bar and three digits. The player's total sits at the lower
     * right and the rival's at the upper left.
     */
    public final void drawScores(final Graphics graphics) {
        graphics.setColor(2879207);
        // Anchor 24 is TOP | RIGHT, so the bar image ends at x 630.
        graphics.drawImage(this.scoreBar, 630, 268, 24);
        // The bar width is points * 10752 / 25600, which is 0.42 pixels per point, so 100 points
        // fill 42 pixels.
        graphics.fillRect(588, 279, this.selfHand.points * 10752 / 25600, 10);
        graphics.setColor(2879207);
        graphics.drawImage(this.scoreBar, 70, 61, 24);
        graphics.fillRect(28, 72, this.rivalHand.points * 10752 / 25600, 10);
        int d;
        // The hundreds, tens and ones digits sit 11 pixels apart. A place for which
        // RandomUtil.digit returns -1 is not drawn.
        if ((d = RandomUtil.digit(this.selfHand.points, 100)) != -1) {
            graphics.drawImage(this.digitImages[d], 588, 278, 0);
        }
        if ((d = RandomUtil.digit(this.selfHand.points, 10)) != -1) {
            graphics.drawImage(this.digitImages[d], 599, 278, 0);
        }
        if ((d = RandomUtil.digit(this.selfHand.points, 1)) != -1) {
            graphics.drawImage(this.digitImages[d], 610, 278, 0);
        }
        if ((d = RandomUtil.digit(this.rivalHand.points, 100)) != -1) {
            graphics.drawImage(this.digitImages[d], 28, 71, 0);
        }
        if ((d = RandomUtil.digit(this.rivalHand.points, 10)) != -1) {
            graphics.drawImage(this.digitImages[d], 39, 71, 0);
        }
        if ((d = RandomUtil.digit(this.rivalHand.points, 1)) != -1) {
            graphics.drawImage(this.digitImages[d], 50, 71, 0);
        }
    }
    
    /**
     * Draws the hands during the deal animation: the player's faces up to selfDrawCount, and the
     * rival's hidden tiles up to rivalDrawCount.
     */
    public final void drawHandTiles(final Graphics graphics) {
        for (int i = this.selfHand.meldCount * 3; i < this.selfDrawCount; ++i) {
            // The hand row is at 340 - tileHeight - 10, which is 280 for 50-pixel tiles. The
            // cursor slot is raised by a quarter tile, 12 pixels at that size.
            int y = 340 - this.tileHeight - 10;
            if (i == this.cursorIndex) {
                y -= this.tileHeight / 4;
            }
            graphics.drawRegion(this.tileSheet, this.selfHand.hand[i] % 9 * this.tileWidth, this.selfHand.hand[i] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * i, y, 0);
        }
        for (int j = this.rivalHand.meldCount * 3; j < this.rivalDrawCount; ++j) {
            graphics.drawRegion(this.tileBack, this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * j, 10, 0);
        }
    }
    
    /**
     * Draws every dealt position as column 0 of tileBack, starting from slot 0 rather than after
     * the melds.
     */
    public final void drawBackTiles(final Graphics graphics) {
        for (int i = 0; i < this.selfDrawCount; ++i) {
            final int y = 340 - this.tileHeight - 10;
            graphics.drawRegion(this.tileBack, 0, 0, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * i, y, 0);
        }
        for (int j = 0; j < this.rivalDrawCount; ++j) {
            graphics.drawRegion(this.tileBack, 0, 0, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * j, 10, 0);
        }
    }
    
    /**
     * The background fills four quadrants: unchanged at the top left, mirrored (transform 2) to
     * its right, transform 1 (mirror plus 180 rotation, a vertical flip) below, and rotated 180
     * (transform 3) at the bottom right.
     */
    public final void drawBackground(final Graphics graphics) {
        graphics.drawImage(this.backgroundSheet, 0, 0, 0);
        graphics.drawRegion(this.backgroundSheet, 0, 0, this.backgroundWidth, this.backgroundHeight, 2, this.backgroundWidth, 0, 0);
        graphics.drawRegion(this.backgroundSheet, 0, 0, this.backgroundWidth, this.backgroundHeight, 1, 0, this.backgroundHeight, 0);
        graphics.drawRegion(this.backgroundSheet, 0, 0, this.backgroundWidth, this.backgroundHeight, 3, this.backgroundWidth, this.backgroundHeight, 0);
        graphics.drawImage(this.centerImage, 320, 180, 3);
        // Anchor 36 is BOTTOM | LEFT. The second copy is mirrored and placed right after the
        // first, so together they span twice the bar's width.
        graphics.drawImage(this.bottomBar, 0, 360, 36);
        graphics.drawRegion(this.bottomBar, 0, 0, this.bottomBar.getWidth(), this.bottomBar.getHeight(), 2, this.bottomBar.getWidth(), 360, 36);
        // The two corner overlays appear only in phase 1 with no menu open. The left one is also
        // hidden once the wall is exhausted.
        if (!this.menuOpen) {
            if (this.phase == 1) {
                if (!this.tileWall.exhausted) {
                    graphics.drawImage(this.iconImages[6], 0, 360, 36);
                }
                graphics.drawImage(this.iconImages[7], 640, 360, 40);
                return;
            }
        }
    }
    
    /**
     * Counts the filled entries, then lays them out around x 320 on y 180 with anchor 33 (BOTTOM |
     * HCENTER).
     */
    public final void drawRevealedTiles(final Graphics graphics) {
        int count = 0;
        for (int i = 0; i < this.revealedTiles.length; ++i) {
            if (this.revealedTiles[i] != -1) {
                ++count;
            }
        }
        // Entry j is centred at 320 - (count / 2) * w + w / 2 + w * j, so three 40-pixel tiles are
        // centred at 300, 340 and 380. Positions follow the entry index, which has no gaps because
        // startTurn fills from 0.
        for (int j = 0; j < this.revealedTiles.length; ++j) {
            if (this.revealedTiles[j] != -1) {
                graphics.drawRegion(this.tileSheet, this.revealedTiles[j] % 9 * this.tileWidth, this.revealedTiles[j] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, 320 - (count >> 1) * this.tileWidth + (this.tileWidth >> 1) + this.tileWidth * j, 180, 33);
            }
        }
    }
    
    /**
     * Uses the same layout as drawRevealedTiles, drawing every filled entry as column 0 of
     * tileBack.
     */
    public final void drawRevealedBack(final Graphics graphics) {
        int count = 0;
        for (int i = 0; i < this.revealedTiles.length; ++i) {
            if (this.revealedTiles[i] != -1) {
                ++count;
            }
        }
        for (int j = 0; j < this.revealedTiles.length; ++j) {
            if (this.revealedTiles[j] != -1) {
                graphics.drawRegion(this.tileBack, 0, 0, this.tileWidth, this.tileHeight, 0, 320 - (count >> 1) * this.tileWidth + (this.tileWidth >> 1) + this.tileWidth * j, 180, 33);
            }
        }
    }
    
    /**
     * Shows the rival's newest discard at the discard sheet's size, centred (anchor 3) at 320,
     * 128.
     */
    public final void drawDiscard(final Graphics graphics) {
        if (this.rivalHand.discardCount > 0) {
            graphics.drawRegion(this.discardSheet, this.rivalHand.discards[this.rivalHand.discardCount - 1] % 9 * this.discardWidth, this.rivalHand.discards[this.rivalHand.discardCount - 1] / 9 * this.discardHeight, this.discardWidth, this.discardHeight, 0, 320, 128, 3);
        }
    }
    
    /**
     * Draws a result view at origin x,y. The player's hand and melds are shown in gameState 4,
     * and the rival's in gameState 6. The drawn tile always sits in slot 13, 2 pixels right of the
     * hand.
     */
    public final void drawResultHand(final Graphics graphics, final int x, final int y) {
        if (MahjongGame.gameState == 4) {
            // While selectedTiles is set, only the listed slots are drawn, each as the face at
            // column 8, row 3 of iconImages[10]. Without it, every unmelded slot shows its tile.
            for (int i = this.selfHand.meldCount * 3; i < 13; ++i) {
                if (this.selectedTiles != null) {
                    for (int j = 0; j < this.selectedTiles.length; ++j) {
                        if (this.selectedTiles[j] == i) {
                            graphics.drawRegion(this.iconImages[10], 8 * this.iconWidth, 3 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + 2 + this.iconWidth * i, y, 0);
                        }
                    }
                }
                else {
                    graphics.drawRegion(this.iconImages[10], this.selfHand.hand[i] % 9 * this.iconWidth, this.selfHand.hand[i] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + 2 + this.iconWidth * i, y, 0);
                }
            }
            // drawnTile.code must be set before the result shows. takeAction case 4, item 45 and
            // both rival result paths copy slot 13 into it.
            graphics.drawRegion(this.iconImages[10], this.selfHand.drawnTile.code % 9 * this.iconWidth, this.selfHand.drawnTile.code / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + 2 + this.iconWidth * 13, y, 0);
            if (this.selfHand.meldCount > 0) {
                for (int k = 0; k < this.selfHand.meldCount; ++k) {
                    // Meld types 1 and 2 draw three small tiles. Type 3 draws the middle tile
                    // again 4 pixels higher, and type 4 draws three covered faces with the middle
                    // tile face up above them. Meld k starts at slot 3 * k, without the 2-pixel
                    // offset of the hand.
                    if (this.selfHand.melds[k][4] == 1) {
                        for (int l = 0; l < 3; ++l) {
                            graphics.drawRegion(this.iconImages[5], this.selfHand.melds[k][l] % 9 * this.iconWidth, this.selfHand.melds[k][l] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (l + 3 * k), y, 0);
                        }
                    }
                    if (this.selfHand.melds[k][4] == 2) {
                        for (int l = 0; l < 3; ++l) {
                            graphics.drawRegion(this.iconImages[5], this.selfHand.melds[k][l] % 9 * this.iconWidth, this.selfHand.melds[k][l] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (l + 3 * k), y, 0);
                        }
                    }
                    if (this.selfHand.melds[k][4] == 3) {
                        for (int l = 0; l < 3; ++l) {
                            graphics.drawRegion(this.iconImages[5], this.selfHand.melds[k][l] % 9 * this.iconWidth, this.selfHand.melds[k][l] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (l + 3 * k), y, 0);
                        }
                        graphics.drawRegion(this.iconImages[5], this.selfHand.melds[k][1] % 9 * this.iconWidth, this.selfHand.melds[k][1] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (1 + 3 * k), y - 4, 0);
                    }
                    if (this.selfHand.melds[k][4] == 4) {
                        for (int l = 0; l < 3; ++l) {
                            graphics.drawRegion(this.iconImages[10], 8 * this.iconWidth, 3 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (l + 3 * k), y, 0);
                        }
                        graphics.drawRegion(this.iconImages[5], this.selfHand.melds[k][1] % 9 * this.iconWidth, this.selfHand.melds[k][1] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (1 + 3 * k), y - 4, 0);
                    }
                }
            }
        }
        else if (MahjongGame.gameState == 6) {
            // The rival's branch matches the player's but always shows tile faces and has no
            // selectedTiles case.
            for (int i = this.rivalHand.meldCount * 3; i < 13; ++i) {
                if (MahjongGame.gameState == 6 || MahjongGame.gameState == 4 || this.revealing) {
                    graphics.drawRegion(this.iconImages[10], this.rivalHand.hand[i] % 9 * this.iconWidth, this.rivalHand.hand[i] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + 2 + this.iconWidth * i, y, 0);
                }
            }
            graphics.drawRegion(this.iconImages[10], this.rivalHand.drawnTile.code % 9 * this.iconWidth, this.rivalHand.drawnTile.code / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + 2 + this.iconWidth * 13, y, 0);
            if (this.rivalHand.meldCount > 0) {
                for (int k = 0; k < this.rivalHand.meldCount; ++k) {
                    if (this.rivalHand.melds[k][4] == 1) {
                        for (int l = 0; l < 3; ++l) {
                            graphics.drawRegion(this.iconImages[5], this.rivalHand.melds[k][l] % 9 * this.iconWidth, this.rivalHand.melds[k][l] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (l + 3 * k), y, 0);
                        }
                    }
                    if (this.rivalHand.melds[k][4] == 2) {
                        for (int l = 0; l < 3; ++l) {
                            graphics.drawRegion(this.iconImages[5], this.rivalHand.melds[k][l] % 9 * this.iconWidth, this.rivalHand.melds[k][l] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (l + 3 * k), y, 0);
                        }
                    }
                    if (this.rivalHand.melds[k][4] == 3) {
                        for (int l = 0; l < 3; ++l) {
                            graphics.drawRegion(this.iconImages[5], this.rivalHand.melds[k][l] % 9 * this.iconWidth, this.rivalHand.melds[k][l] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (l + 3 * k), y, 0);
                        }
                        graphics.drawRegion(this.iconImages[5], this.rivalHand.melds[k][1] % 9 * this.iconWidth, this.rivalHand.melds[k][1] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (1 + 3 * k), y - 4, 0);
                    }
                    if (this.rivalHand.melds[k][4] == 4) {
                        for (int l = 0; l < 3; ++l) {
                            graphics.drawRegion(this.iconImages[10], 8 * this.iconWidth, 3 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (l + 3 * k), y, 0);
                        }
                        graphics.drawRegion(this.iconImages[5], this.rivalHand.melds[k][1] % 9 * this.iconWidth, this.rivalHand.melds[k][1] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, x + this.iconWidth * (1 + 3 * k), y - 4, 0);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the player's hand during play: one slot is raised for whatever selection the current
     * gameState uses, listed slots are covered, and the player's discards and melds follow.
     */
    public final void drawTiles(final Graphics graphics) {
        for (int i = this.selfHand.meldCount * 3; i < 13; ++i) {
            boolean b = true;
            int n = 340 - this.tileHeight - 10;
            // A slot is raised a quarter tile when it is the discard cursor in phase 1, the menu
            // slot in gameState 3, one of the two claim tiles for meldChoice in gameState 1, or
            // handStart during items 42, 48 and 49 in gameState 8.
            if ((MahjongGame.gameState == 0 && this.phase == 1 && i == this.cursorIndex) || (MahjongGame.gameState == 3 && this.menuIndex == i) || (MahjongGame.gameState == 1 && this.meldChoice == 0 && (this.selfHand.claimTiles[0] == i || this.selfHand.claimTiles[1] == i)) || (MahjongGame.gameState == 1 && this.meldChoice == 1 && (this.selfHand.claimTiles[1] == i || this.selfHand.claimTiles[2] == i)) || (MahjongGame.gameState == 1 && this.meldChoice > 1 && (this.selfHand.claimTiles[2] == i || this.selfHand.claimTiles[3] == i)) || (MahjongGame.gameState == 8 && (this.action == 42 || this.action == 49 || this.action == 48) && this.handStart == i)) {
                n -= this.tileHeight / 4;
            }
            // A listed slot shows the covered face, and the continue skips its real tile.
            if (this.selectedTiles != null) {
                for (int j = 0; j < this.selectedTiles.length; ++j) {
                    if (this.selectedTiles[j] == i) {
                        graphics.drawRegion(this.tileSheet, 8 * this.tileWidth, 3 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * i, n, 0);
                        b = false;
                        break;
                    }
                }
                if (!b) {
                    continue;
                }
            }
            graphics.drawRegion(this.tileSheet, this.selfHand.hand[i] % 9 * this.tileWidth, this.selfHand.hand[i] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * i, n, 0);
        }
        // The fourteenth (drawn) tile sits slightly apart from the rest of the hand.
        drawnTile: {
            // Slot 13 is drawn only when it does not hold 999, and it sits 3 pixels further right
            // than the grid would place it.
            if (this.selfHand.hand[13] != 999) {
                int n2 = 340 - this.tileHeight - 10;
                if ((this.phase == 1 && 13 == this.cursorIndex) || (MahjongGame.gameState == 3 && this.menuIndex == 13) || (MahjongGame.gameState == 1 && this.meldChoice == 0 && (this.selfHand.claimTiles[0] == 13 || this.selfHand.claimTiles[1] == 13)) || (MahjongGame.gameState == 1 && this.meldChoice == 1 && (this.selfHand.claimTiles[1] == 13 || this.selfHand.claimTiles[2] == 13)) || (MahjongGame.gameState == 1 && this.meldChoice > 1 && (this.selfHand.claimTiles[2] == 13 || this.selfHand.claimTiles[3] == 13)) || (MahjongGame.gameState == 8 && (this.action == 42 || this.action == 49 || this.action == 48) && this.handStart == 13)) {
                    n2 -= this.tileHeight / 4;
                }
                boolean b2 = true;
                if (this.selectedTiles != null) {
                    for (int k = 0; k < this.selectedTiles.length; ++k) {
                        if (this.selectedTiles[k] == 13) {
                            graphics.drawRegion(this.tileSheet, 8 * this.tileWidth, 3 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + 3 + this.tileWidth * 13, n2, 0);
                            b2 = false;
                            break;
                        }
                    }
                    if (!b2) {
                        break drawnTile;
                    }
                }
                graphics.drawRegion(this.tileSheet, this.selfHand.hand[13] % 9 * this.tileWidth, this.selfHand.hand[13] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + 3 + this.tileWidth * 13, n2, 0);
            }
        }
        // Discards are hidden on the result screens. Discard l goes to column l % 18 and row l /
        // 18, growing downward from y 181, so discard 20 lands in column 2 of the second row.
        if (MahjongGame.gameState != 4 && MahjongGame.gameState != 6) {
            for (int l = 0; l < this.selfHand.discardCount; ++l) {
                graphics.drawRegion(this.iconImages[5], this.selfHand.discards[l] % 9 * this.iconWidth, this.selfHand.discards[l] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, this.handStartX + this.iconWidth * (l - l / this.tilesPerRow * this.tilesPerRow), 181 + this.iconHeight * (l / this.tilesPerRow), 0);
            }
        }
        // The player's melds start at x 0 rather than handStartX, on the hand's row. Type 4 uses
        // the covered face for its three lower tiles.
        if (this.selfHand.meldCount > 0) {
            for (int n3 = 0; n3 < this.selfHand.meldCount; ++n3) {
                final int n4 = 340 - this.tileHeight - 10;
                if (this.selfHand.melds[n3][4] == 1) {
                    for (int n5 = 0; n5 < 3; ++n5) {
                        graphics.drawRegion(this.meldSheet, this.selfHand.melds[n3][n5] % 9 * this.tileWidth, this.selfHand.melds[n3][n5] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.tileWidth * (n5 + 3 * n3), n4, 0);
                    }
                }
                if (this.selfHand.melds[n3][4] == 2) {
                    for (int n6 = 0; n6 < 3; ++n6) {
                        graphics.drawRegion(this.meldSheet, this.selfHand.melds[n3][n6] % 9 * this.tileWidth, this.selfHand.melds[n3][n6] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.tileWidth * (n6 + 3 * n3), n4, 0);
                    }
                }
                if (this.selfHand.melds[n3][4] == 3) {
                    for (int n7 = 0; n7 < 3; ++n7) {
                        graphics.drawRegion(this.meldSheet, this.selfHand.melds[n3][n7] % 9 * this.tileWidth, this.selfHand.melds[n3][n7] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.tileWidth * (n7 + 3 * n3), n4, 0);
                    }
                    graphics.drawRegion(this.meldSheet, this.selfHand.melds[n3][1] % 9 * this.tileWidth, this.selfHand.melds[n3][1] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.tileWidth * (1 + 3 * n3), n4 - 4, 0);
                }
                if (this.selfHand.melds[n3][4] == 4) {
                    for (int n8 = 0; n8 < 3; ++n8) {
                        graphics.drawRegion(this.tileSheet, 8 * this.tileWidth, 3 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.tileWidth * (n8 + 3 * n3), n4, 0);
                    }
                    graphics.drawRegion(this.meldSheet, this.selfHand.melds[n3][1] % 9 * this.tileWidth, this.selfHand.melds[n3][1] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.tileWidth * (1 + 3 * n3), n4 - 4, 0);
                }
            }
        }
    }
    
    public final void drawPrompt(final Graphics graphics) {
        if (MahjongGame.gameState == 0 && this.phase == 1) {
            // The cursor icon sits 15 pixels left of the selected tile and 52 pixels above the
            // hand row, which is y 238 for 50-pixel tiles.
            graphics.drawImage(this.iconImages[0], this.handStartX + this.tileWidth * this.cursorIndex - 15, 340 - this.tileHeight - 4 - 30 - 18, 0);
        }
        // Each of these states draws its own centre prompt at 320, 180. In states 1 and 3,
        // iconImages[4] is also drawn just right of slot 13 and mirrored at the hand's left edge.
        if (MahjongGame.gameState == 1 || MahjongGame.gameState == 3 || (MahjongGame.gameState == 8 && (this.action == 42 || this.action == 48 || this.action == 49))) {
            if (MahjongGame.gameState == 1) {
                graphics.drawImage(this.iconImages[3], 320, 180, 33);
            }
            else if (MahjongGame.gameState == 3) {
                graphics.drawImage(this.iconImages[9], 320, 180, 40);
                graphics.drawImage(this.iconImages[12], 320, 180, 36);
            }
            else if (MahjongGame.gameState == 8 && (this.action == 42 || this.action == 49)) {
                graphics.drawImage(this.iconImages[11], 320, 180, 40);
                graphics.drawImage(this.iconImages[2], 320, 180, 36);
            }
            else if (MahjongGame.gameState == 8 && this.action == 48) {
                graphics.drawImage(this.iconImages[1], 320, 180, 33);
            }
            if (MahjongGame.gameState == 1 || MahjongGame.gameState == 3) {
                graphics.drawImage(this.iconImages[4], this.handStartX + this.tileWidth * 14 + 3, 340 - this.tileHeight - 10 - 10, 36);
                graphics.drawRegion(this.iconImages[4], 0, 0, this.iconImages[4].getWidth(), this.iconImages[4].getHeight(), 2, this.handStartX, 340 - this.tileHeight - 10 - 10, 40);
            }
            return;
        }
        // In gameState 9 for item 48, handStart is shown as a tile code, centred between a plain
        // and a mirrored copy of iconImages[4].
        if (MahjongGame.gameState == 9 && this.action == 48) {
            graphics.drawImage(this.iconImages[11], 320, 180, 33);
            graphics.drawImage(this.iconImages[4], 340, 180, 20);
            graphics.drawRegion(this.iconImages[4], 0, 0, this.iconImages[4].getWidth(), this.iconImages[4].getHeight(), 2, 300, 180, 24);
            graphics.drawRegion(this.tileSheet, this.handStart % 9 * this.tileWidth, this.handStart / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, 320, 180, 17);
        }
    }
    
    /**
     * Lists the candidates for menuIndex one row above the hand, at y 330 - 2 * tileHeight - 10.
     * Each entry is an Integer read from a Vector-style list.
     */
    public final void drawCandidates(final Graphics graphics) {
        if (MahjongGame.gameState == 3) {
            for (int i = 0; i < this.selfHand.candidates[this.menuIndex].size(); ++i) {
                final int tile = (Integer) this.selfHand.candidates[this.menuIndex].elementAt(i);
                // Slots below 8 list their candidates rightward from the slot, and slots 8 and
                // above list them leftward.
                if (this.menuIndex < 8) {
                    graphics.drawRegion(this.tileSheet, tile % 9 * this.tileWidth, tile / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * (this.menuIndex + i), 330 - (this.tileHeight << 1) - 10, 0);
                }
                else {
                    graphics.drawRegion(this.tileSheet, tile % 9 * this.tileWidth, tile / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * (this.menuIndex - i), 330 - (this.tileHeight << 1) - 10, 0);
                }
            }
            graphics.setColor(16774548);
            // The label is anchored BOTTOM | RIGHT at the screen corner 640, 360.
            graphics.drawString("\u8fd4\u56de", 640, 360, 40);
        }
    }
    
    public final void drawActionBar(final Graphics graphics) {
        if (MahjongGame.gameState == 2) {
            // Slot i ends at x 560 - slotWidth * (5 - i) with anchor BOTTOM | RIGHT, so slot 5
            // ends at 560. For a 360-pixel bar, slotWidth is 60 and slot 2 ends at 380. The cursor
            // uses the same formula shifted 4 pixels right.
            final int slotWidth = this.actionBar.getWidth() / 6;
            graphics.drawImage(this.actionBar, 570, 266, 40);
            graphics.drawImage(this.actionCursorImage, 560 - slotWidth * (5 - this.actionIndex) + 4, 264, 40);
            for (int i = 0; i < this.selfHand.actionEnabled.length; ++i) {
                if (this.selfHand.actionEnabled[i]) {
                    // Enabled actions use row 0 of actionButtons and disabled ones row 1.
                    graphics.drawRegion(this.actionButtons, i * this.actionButtonWidth, 0, this.actionButtonWidth, this.actionButtonHeight, 0, 560 - slotWidth * (5 - i), 264, 40);
                }
                else {
                    graphics.drawRegion(this.actionButtons, i * this.actionButtonWidth, this.actionButtonHeight, this.actionButtonWidth, this.actionButtonHeight, 0, 560 - slotWidth * (5 - i), 264, 40);
                }
            }
            // The last slot is painted over with column 6 when no rival discard is pending, and
            // with column 5 otherwise.
            if (this.discardTile == -1) {
                graphics.drawRegion(this.actionButtons, 6 * this.actionButtonWidth, 0, this.actionButtonWidth, this.actionButtonHeight, 0, 556, 263, 40);
            }
            else {
                graphics.drawRegion(this.actionButtons, 5 * this.actionButtonWidth, 0, this.actionButtonWidth, this.actionButtonHeight, 0, 556, 263, 40);
            }
        }
    }
    
    /**
     * Moves in direction to the next slot that has candidates. It stops at melded slots and at
     * slot 13, with no wrap-around.
     */
    public final void moveMenuCursor(final int direction) {
        // For example, menuIndex 5 with direction -1 and one meld checks slots 4 and 3, then stops
        // before 2. The index changes only if one of them has candidates.
        for (int i = 1; i <= 13; ++i) {
            if (this.menuIndex + direction * i < this.selfHand.meldCount * 3 || this.menuIndex + direction * i > 13) {
                break;
            }
            if (this.selfHand.candidates[this.menuIndex + direction * i].size() > 0) {
                this.menuIndex += direction * i;
                break;
            }
        }
    }
    
    /**
     * Steps over disabled actions. A step that lands on index 5 is taken without checking
     * actionEnabled, so moving +1 from 1 jumps to 5 when 2 to 4 are disabled. Leaving the 0 to 5
     * range ends the search with no change.
     */
    public final void moveActionCursor(final int direction) {
        for (int i = 1; i <= this.actionNames.length - 1; ++i) {
            if (this.actionIndex + direction * i == this.actionNames.length - 1) {
                this.actionIndex += direction * i;
                return;
            }
            if (this.actionIndex + direction * i < 0 || this.actionIndex + direction * i > this.actionNames.length - 1) {
                break;
            }
            if (this.selfHand.actionEnabled[this.actionIndex + direction * i]) {
                this.actionIndex += direction * i;
                break;
            }
        }
    }
    
    /**
     * Tries one step, then two, among choices 0 to 2, and stops at the first option claimOptions
     * allows. From 0, with option 1 closed and option 2 open, +1 moves to 2.
     */
    public final void moveMeldCursor(final int direction) {
        for (int i = 1; i <= 2; ++i) {
            if (this.meldChoice + direction * i >= 0 && this.meldChoice + direction * i < 3 && this.selfHand.claimOptions[this.meldChoice + direction * i]) {
                this.meldChoice += direction * i;
                break;
            }
        }
    }
    
    /**
     * Wraps over the unmelded slots: going past 13 lands on meldCount * 3, and going below it
     * lands on 13. With two melds, moving left from slot 6 lands on 13.
     */
    public final void moveTileCursor(final int direction) {
        if (this.lastWasSelf) {
            return;
        }
        if (this.cursorIndex + direction > 13) {
            this.cursorIndex = this.selfHand.meldCount * 3;
        }
        else if (this.cursorIndex + direction < this.selfHand.meldCount * 3) {
            this.cursorIndex = 13;
        }
        else {
            this.cursorIndex += direction;
        }
    }
    
    /**
     * Ignores picks inside the melds, and any pick while lastWasSelf is set.
     */
    public final void setTileCursor(final int cursorIndex) {
        if (!this.lastWasSelf && cursorIndex >= this.selfHand.meldCount * 3) {
            this.cursorIndex = cursorIndex;
        }
    }
    
    /**
     * An index at or beyond the end of actionEnabled is accepted as it is. Otherwise only an
     * enabled action is taken.
     */
    public final void setActionCursor(final int actionIndex) {
        if (actionIndex >= this.selfHand.actionEnabled.length || this.selfHand.actionEnabled[actionIndex]) {
            this.actionIndex = actionIndex;
        }
    }
    
    /**
     * Runs one rival step per call for phases 3, 4 and 5.
     */
    private void resolveTurn() {
        // actionResult 2 means the round has already produced a rival event. Later calls return at
        // once until something resets actionResult, which reset does.
        if (this.actionResult == 2) {
            return;
        }
        if (this.phase == 3) {
            // In phase 3 the rival first tries to claim the player's newest discard, using the
            // wall's pools together with passCount and mode.
            if (this.selfHand.discardCount > 0 && this.rivalHand.tryClaim(this.selfHand.discards[this.selfHand.discardCount - 1], this.tileWall.drawPool, this.tileWall.claimPool, this.passCount, this.mode)) {
                if (MahjongGame.gameState != 6 && this.rivalHand.mode != 1) {
                    // Every meld is scanned without a break, so lastEvent reflects the last meld
                    // of types 1 to 4 in the array.
                    for (int i = 0; i < this.rivalHand.melds.length; ++i) {
                        if (this.rivalHand.melds[i][4] == 1) {
                            MahjongGame.lastEvent = 1;
                            this.actionResult = 2;
                        }
                        else if (this.rivalHand.melds[i][4] == 2) {
                            MahjongGame.lastEvent = 2;
                            this.actionResult = 2;
                        }
                        else if (this.rivalHand.melds[i][4] == 3 || this.rivalHand.melds[i][4] == 4) {
                            MahjongGame.lastEvent = 3;
                            this.actionResult = 2;
                        }
                    }
                    // The claimed tile leaves the player's discard pile.
                    this.selfHand.discardCount--;
                }
            }
            else {
                // Without a claim the rival draws, and the wall is checked for exhaustion before
                // anything else. With a 100-entry wall, play stops once wallDrawIndex reaches 97.
                this.rivalHand.drawTile();
                if (MahjongGame.wallDrawIndex + 1 >= this.tileWall.wallOrder.length - 2) {
                    MahjongGame.gameState = 5;
                    return;
                }
                // tryClaim(-1) checks the rival's own tiles. This scan runs from the last meld
                // backward and returns at the first meld with a type.
                if (this.rivalHand.tryClaim(-1, this.tileWall.drawPool, this.tileWall.claimPool, this.passCount, this.mode) && MahjongGame.gameState != 6 && this.rivalHand.mode != 1) {
                    for (int j = this.rivalHand.melds.length - 1; j >= 0; --j) {
                        if (this.rivalHand.melds[j][4] == 1) {
                            MahjongGame.lastEvent = 1;
                            this.actionResult = 2;
                            return;
                        }
                        if (this.rivalHand.melds[j][4] == 2) {
                            MahjongGame.lastEvent = 2;
                            this.actionResult = 2;
                            return;
                        }
                        if (this.rivalHand.melds[j][4] == 3 || this.rivalHand.melds[j][4] == 4) {
                            MahjongGame.lastEvent = 3;
                            this.actionResult = 2;
                            return;
                        }
                    }
                }
            }
            // Both the claim path and the draw path end in phase 4 unless they returned. After a
            // meld, actionResult 2 keeps phase 4 from running.
            this.setPhase((byte)4);
        }
        else if (this.phase == 4) {
            // In phase 4, a rival win needs canDraw, a true tryClaim and lastEvent 4. It shows
            // marker 81 at cost 88 on the rival's side, charged to reserveFunds.
            if (this.rivalHand.canDraw && this.rivalHand.tryClaim(-1, this.tileWall.drawPool, this.tileWall.claimPool, this.passCount, this.mode) && MahjongGame.lastEvent == 4) {
                this.rivalHand.winReady = true;
                this.resultCodes = new int[1];
                this.rivalHand.claimCost = 88;
                this.resultCodes[0] = 81;
                this.rivalHand.resultCodes = new int[] { 81 };
                MahjongGame.gameState = 6;
                this.rivalHand.active = true;
                this.selfHand.active = false;
                if (this.difficulty == 0) {
                    this.reserveFunds -= this.rivalHand.claimCost;
                }
                else if (this.difficulty == 1) {
                    this.reserveFunds -= this.rivalHand.claimCost * 200;
                }
                if (this.reserveFunds < 0) {
                    this.reserveFunds = 0;
                }
                this.rivalHand.winReady = false;
                this.rivalHand.drawnTile.code = this.rivalHand.hand[13];
                return;
            }
            // Without a win the rival may use an item. Only when no item was used does the rival
            // move on to phase 5.
            this.tryRandomAction();
            if (this.actionResult == 0) {
                this.setPhase((byte)5);
            }
            // Item 45 has charged its cost already.
            if (MahjongGame.gameState == 6) {
                return;
            }
        }
        // This is reached when tryClaim has switched to gameState 6. The rival's resultCodes
        // become the codes to display, and its claimCost is charged to reserveFunds.
        if (MahjongGame.gameState == 6) {
            this.resultCodes = this.rivalHand.resultCodes;
            if (this.difficulty == 0) {
                this.reserveFunds -= this.rivalHand.claimCost;
            }
            else if (this.difficulty == 1) {
                this.reserveFunds -= this.rivalHand.claimCost * 200;
            }
            if (this.reserveFunds < 0) {
                this.reserveFunds = 0;
            }
            return;
        }
        // In phase 5, takeTile runs and the rival's newest discard becomes discardTile for the
        // player to claim, and the rival's freeze counts down once. In phase -1, drawRivalTiles
        // leaves that discard out of the pile while drawDiscard shows it in the centre.
        if (this.phase == 5) {
            this.rivalHand.takeTile(this.tileWall.drawPool, this.lastWasSelf, this.turnCount);
            MahjongGame.lastEvent = 5;
            this.actionResult = 2;
            this.cursorIndex = 13;
            this.discardTile = this.rivalHand.discards[this.rivalHand.discardCount - 1];
            if (this.rivalHand.frozen && this.rivalHand.countdown > 0) {
                this.rivalHand.countdown--;
                if (this.rivalHand.countdown == 0) {
                    this.rivalHand.frozen = false;
                }
            }
            this.setPhase((byte)(-1));
        }
    }
    
    /**
     * Claims the pending discard with meldChoice, removes it from the rival's pile, clears
     * discardTile and returns to picking a discard.
     */
    public final void confirmChow() {
        this.selfHand.claimTile(this.discardTile, this.meldChoice);
        this.rivalHand.discardCount--;
        this.discardTile = -1;
        this.setPhase((byte)1);
    }
    
    /**
     * Clears both win flags so they describe only the current hand. tickTimer sets winReady again
     * right after the deal.
     */
    private void drawSelfTile() {
        this.selfHand.bonusReady = false;
        this.selfHand.winReady = false;
        // Uses the same exhaustion test as resolveTurn. The human side records endState 1, and the
        // other side records lastEvent 6.
        if (MahjongGame.wallDrawIndex + 1 >= this.tileWall.wallOrder.length - 2) {
            MahjongGame.gameState = 5;
            if (this.isHuman) {
                this.endState = 1;
            }
            else {
                MahjongGame.lastEvent = 6;
            }
        }
        else {
            // Otherwise the hand is sorted and the action bar is offered for the player's own
            // tiles.
            this.selfHand.sortHand();
            this.discardTile = -1;
            if (this.selfHand.canAct(this.discardTile, this.lastWasSelf)) {
                if (this.selfHand.actionEnabled[4]) {
                    this.actionIndex = this.actionNames.length - 2;
                }
                else {
                    this.actionIndex = this.actionNames.length - 1;
                }
                MahjongGame.gameState = 2;
            }
            else {
                MahjongGame.gameState = 0;
            }
        }
    }
    
    /**
     * commit runs before setPhase(3), so the discard exists by the time tickPhase starts the
     * rival's reaction.
     */
    private void commitTile(final int slot) {
        this.selfHand.commit(slot);
        this.setPhase((byte)3);
    }
    
    /**
     * Checks the given tile. gameState becomes 2, with the cursor on action 4 or 5, when canAct is
     * true, and 0 otherwise.
     */
    public final void handleOwnAction(int tile) {
        if (this.selfHand.canAct(tile, this.lastWasSelf)) {
            if (this.selfHand.actionEnabled[4]) {
                this.actionIndex = this.actionNames.length - 2;
            }
            else {
                this.actionIndex = this.actionNames.length - 1;
            }
            MahjongGame.gameState = 2;
        }
        else {
            MahjongGame.gameState = 0;
        }
    }
    
    /**
     * mode comes from kong's return value. A kong made on the rival's discard also removes that
     * tile from the rival's pile.
     */
    private void declareKong() {
        this.mode = this.selfHand.kong(this.discardTile, this.mode);
        if (this.discardTile != -1) {
            this.rivalHand.discardCount--;
        }
        // passCount goes 1, 2, 3, 4 and then stays at 4.
        if (this.passCount < 4) {
            this.passCount++;
        }
        // lastWasSelf is cleared so the player picks the next discard, and phase 1 starts that
        // pick.
        this.lastWasSelf = false;
        this.discardTile = -1;
        this.setPhase((byte)1);
    }
    
    /**
     * Always removes one tile from the rival's pile, so it relies on a discard being pending.
     */
    private void declarePong() {
        this.selfHand.pong(this.discardTile);
        this.rivalHand.discardCount--;
        this.discardTile = -1;
        this.setPhase((byte)1);
    }
    
    /**
     * The rival's tiles are drawn hidden unless a result is showing, revealing is set, or
     * awaitingInput from an item shows the faces. Slots holding 999 are skipped whenever faces are
     * shown.
     */
    public final void drawRivalTiles(final Graphics graphics) {
        for (int i = this.rivalHand.meldCount * 3; i < 13; ++i) {
            if (MahjongGame.gameState != 6 && MahjongGame.gameState != 4 && !this.revealing) {
                if (this.awaitingInput) {
                    if (this.rivalHand.hand[i] != 999) {
                        graphics.drawRegion(this.tileSheet, this.rivalHand.hand[i] % 9 * this.tileWidth, this.rivalHand.hand[i] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * i, 10, 0);
                    }
                }
                else {
                    graphics.drawRegion(this.tileBack, this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * i, 10, 0);
                }
            }
            else if (this.rivalHand.hand[i] != 999) {
                graphics.drawRegion(this.tileSheet, this.rivalHand.hand[i] % 9 * this.tileWidth, this.rivalHand.hand[i] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + this.tileWidth * i, 10, 0);
            }
        }
        // Slot 13 appears only in phase 4, the rival's draw, set 3 pixels apart like the player's.
        if (this.phase == 4) {
            if (MahjongGame.gameState != 6 && MahjongGame.gameState != 4 && !this.revealing && !this.awaitingInput) {
                graphics.drawRegion(this.tileBack, this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, this.handStartX + 3 + this.tileWidth * 13, 10, 0);
            }
            else if (this.rivalHand.hand[13] != 999) {
                graphics.drawRegion(this.tileSheet, this.rivalHand.hand[13] % 9 * this.tileWidth, this.rivalHand.hand[13] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX + 3 + this.tileWidth * 13, 10, 0);
            }
        }
        // The rival's melds sit 5 pixels left of handStartX. Type 3's extra tile is drawn 4 pixels
        // lower, and type 4 is fully covered with an extra covered face 4 pixels higher.
        if (this.rivalHand.meldCount > 0) {
            for (int i = 0; i < this.rivalHand.meldCount; ++i) {
                if (this.rivalHand.melds[i][4] == 1) {
                    for (int j = 0; j < 3; ++j) {
                        graphics.drawRegion(this.meldSheet, this.rivalHand.melds[i][j] % 9 * this.tileWidth, this.rivalHand.melds[i][j] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX - 5 + this.tileWidth * (j + 3 * i), 10, 0);
                    }
                }
                if (this.rivalHand.melds[i][4] == 2) {
                    for (int j = 0; j < 3; ++j) {
                        graphics.drawRegion(this.meldSheet, this.rivalHand.melds[i][j] % 9 * this.tileWidth, this.rivalHand.melds[i][j] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX - 5 + this.tileWidth * (j + 3 * i), 10, 0);
                    }
                }
                if (this.rivalHand.melds[i][4] == 3) {
                    for (int j = 0; j < 3; ++j) {
                        graphics.drawRegion(this.meldSheet, this.rivalHand.melds[i][j] % 9 * this.tileWidth, this.rivalHand.melds[i][j] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX - 5 + this.tileWidth * (j + 3 * i), 10, 0);
                    }
                    graphics.drawRegion(this.meldSheet, this.rivalHand.melds[i][1] % 9 * this.tileWidth, this.rivalHand.melds[i][1] / 9 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX - 5 + this.tileWidth * (1 + 3 * i), 14, 0);
                }
                if (this.rivalHand.melds[i][4] == 4) {
                    for (int j = 0; j < 3; ++j) {
                        graphics.drawRegion(this.tileSheet, 8 * this.tileWidth, 3 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX - 5 + this.tileWidth * (j + 3 * i), 10, 0);
                    }
                    graphics.drawRegion(this.tileSheet, 8 * this.tileWidth, 3 * this.tileHeight, this.tileWidth, this.tileHeight, 0, this.handStartX - 5 + this.tileWidth * (1 + 3 * i), 6, 0);
                }
            }
        }
        if (MahjongGame.gameState != 4 && MahjongGame.gameState != 6) {
            // The rival's discards grow upward from 180 - tileHeight - 1 in rows of 18. In phase
            // -1 the newest one is left out, because drawDiscard shows it.
            for (int i = 0; i < (this.phase == -1 ? this.rivalHand.discardCount - 1 : this.rivalHand.discardCount); ++i) {
                final int y = 180 - this.tileHeight - 1;
                graphics.drawRegion(this.iconImages[5], this.rivalHand.discards[i] % 9 * this.iconWidth, this.rivalHand.discards[i] / 9 * this.iconHeight, this.iconWidth, this.iconHeight, 0, this.handStartX + this.iconWidth * (i - i / this.tilesPerRow * this.tilesPerRow), y - this.iconHeight * (i / this.tilesPerRow), 0);
            }
        }
    }
    
    /**
     * Both hands are released before being dropped, so any later method that reads selfHand,
     * rivalHand or tileWall throws NullPointerException.
     */
    public final void release() {
        this.selfHand.release();
        this.selfHand = null;
        this.rivalHand.release();
        this.rivalHand = null;
        this.tileWall = null;
    }
    
    /**
     * Applies an item for the rival at once, whereas the player's items go through handleAction
     * and updateAction. Codes 41, 46, 47 and 50 change nothing here.
     */
    private void applyRivalItem(final int action) {
        this.action = action;
        if (action == 42) {
            // Item 42 scans the unmelded slots for up to three tiles that fit no neighbour, and
            // swaps each one with a random wall tile.
            this.selectCount = 3;
            this.selectedTiles = new int[this.selectCount];
            this.handStart = this.rivalHand.meldCount * 3;
            for (int i = 0; i < this.selectedTiles.length; ++i) {
                this.selectedTiles[i] = -1;
            }
            // The scan stops four slots short of the end so that pos + 3 stays in range; for 14
            // slots, pos runs up to 9.
            for (int pos = this.handStart; pos < this.rivalHand.hand.length - 1 - 3; ++pos) {
                if (this.selectCount > 0) {
                    int picked = -1;
                    // Codes up to 26 are compared with the next tile in the same sheet row. A next
                    // tile that is neither equal nor one higher picks the slot (3 then 7), a pair
                    // or a run skips the next tile (3 then 4), and a row change (8 then 9) picks
                    // nothing.
                    if (this.rivalHand.hand[pos] <= 26) {
                        if (this.rivalHand.hand[pos] / 9 == this.rivalHand.hand[pos + 1] / 9) {
                            if (this.rivalHand.hand[pos] + 1 != this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] != this.rivalHand.hand[pos + 1]) {
                                if (this.rivalHand.hand[pos] + 1 == this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] + 2 == this.rivalHand.hand[pos + 2]) {
                                    pos += 2;
                                }
                                else {
                                    picked = pos;
                                    --this.selectCount;
                                }
                            }
                            else {
                                ++pos;
                            }
                        }
                    }
                    else if (this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 2] && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 3]) {
                        pos += 2;
                    }
                    else if (this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 2]) {
                        ++pos;
                    }
                    else if (this.rivalHand.hand[pos] != this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] != this.rivalHand.hand[pos + 1]) {
                        picked = pos;
                        --this.selectCount;
                    }
                    if (picked != -1) {
                        // The pick lands at index length - 1 - selectCount after the decrement, so
                        // the picks fill 0, then 1, then 2.
                        this.selectedTiles[this.selectedTiles.length - 1 - this.selectCount] = picked;
                    }
                }
            }
            for (int i = 0; i < this.selectedTiles.length; ++i) {
                if (this.selectedTiles[i] != -1) {
                    // Each picked tile swaps with a random wall position from wallDrawIndex on.
                    // handCounts and tileCounts both move one count from the old code to the new
                    // one.
                    final int slot = RandomUtil.random(MahjongGame.wallDrawIndex, this.tileWall.wallOrder.length - 1);
                    final int drawn = this.tileWall.wallOrder[slot];
                    this.tileWall.wallOrder[slot] = this.rivalHand.hand[this.selectedTiles[i]];
                    this.rivalHand.handCounts[this.rivalHand.hand[this.selectedTiles[i]]]--;
                    this.tileWall.tileCounts[this.rivalHand.hand[this.selectedTiles[i]]]--;
                    this.rivalHand.hand[this.selectedTiles[i]] = drawn;
                    this.rivalHand.handCounts[drawn]++;
                    this.tileWall.tileCounts[drawn]++;
                }
            }
            this.selectedTiles = null;
            return;
        }
        // Item 43 sets gameState 5, the state also used when the wall runs out.
        if (action == 43) {
            MahjongGame.gameState = 5;
            return;
        }
        // Item 44 freezes the player for 3 discards, and item 51 for 5. tickDiscard counts the
        // freeze down.
        if (action == 44) {
            this.selfHand.frozen = true;
            this.selfHand.countdown = 3;
            return;
        }
        // Item 45 gives the rival a result with marker 84 at cost 8, charged to reserveFunds,
        // which is 1600 at difficulty 1.
        if (action == 45) {
            this.resultCodes = new int[1];
            this.rivalHand.claimCost = 8;
            this.resultCodes[0] = 84;
            this.rivalHand.resultCodes = new int[] { 84 };
            this.rivalHand.drawnTile.code = this.rivalHand.hand[13];
            MahjongGame.gameState = 6;
            this.rivalHand.active = true;
            this.selfHand.active = false;
            if (this.difficulty == 0) {
                this.reserveFunds -= this.rivalHand.claimCost;
            }
            else if (this.difficulty == 1) {
                this.reserveFunds -= this.rivalHand.claimCost * 200;
            }
            if (this.reserveFunds < 0) {
                this.reserveFunds = 0;
                return;
            }
        }
        else {
            if (action == 46) {
                return;
            }
            // Item 48 picks one slot by the same rules. A random slot from handStart to
            // hand.length - 2 stands in at each scanned step that picks nothing, until a pick is
            // made.
            if (action == 48) {
                this.selectCount = 1;
                this.selectedTiles = new int[this.selectCount];
                this.handStart = this.rivalHand.meldCount * 3;
                for (int i = 0; i < this.selectedTiles.length; ++i) {
                    this.selectedTiles[i] = -1;
                }
                // This scan runs to hand.length - 1, so the pos <= 10, 11 and 12 guards keep each
                // look-ahead inside a 14-slot hand.
                for (int pos = this.handStart; pos < this.rivalHand.hand.length - 1; ++pos) {
                    if (pos == 13) {
                        this.selectedTiles[0] = RandomUtil.random(this.handStart, this.rivalHand.hand.length - 2);
                        break;
                    }
                    if (this.selectCount > 0) {
                        int picked = -1;
                        if (this.rivalHand.hand[pos] <= 26) {
                            if (this.rivalHand.hand[pos] / 9 == this.rivalHand.hand[pos + 1] / 9) {
                                if (this.rivalHand.hand[pos] + 1 != this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] != this.rivalHand.hand[pos + 1]) {
                                    if (this.rivalHand.hand[pos] + 1 == this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] + 2 == this.rivalHand.hand[pos + 2]) {
                                        pos += 2;
                                    }
                                    else {
                                        picked = pos;
                                        --this.selectCount;
                                    }
                                }
                                else {
                                    ++pos;
                                }
                            }
                        }
                        else if (pos <= 10 && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 2]
                                && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 3]) {
                            pos += 2;
                        }
                        else if (pos <= 11 && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 2]) {
                            ++pos;
                        }
                        else if (pos <= 12 && this.rivalHand.hand[pos] != this.rivalHand.hand[pos + 1]) {
                            picked = pos;
                            --this.selectCount;
                        }
                        if (picked != -1) {
                            this.selectedTiles[this.selectedTiles.length - 1 - this.selectCount] = picked;
                        }
                        else {
                            this.selectedTiles[0] = RandomUtil.random(this.handStart, this.rivalHand.hand.length - 2);
                        }
                    }
                }
                // The replacement is a copy of a random tile from the rival's own hand whose
                // tileCounts is below 4. The loop repeats until it finds one.
                int tile;
                do {
                    tile = this.rivalHand.hand[RandomUtil.random(this.handStart, this.rivalHand.hand.length - 1)];
                } while (this.tileWall.tileCounts[tile] >= 4);
                boolean swapped = false;
                for (int i = 0; i < this.selectedTiles.length; ++i) {
                    if (this.selectedTiles[i] != -1) {
                        // The first wall copy of that code from wallDrawIndex on is swapped in. If
                        // the wall has none, the code is written into the hand directly and both
                        // counts are adjusted.
                        for (int slot = MahjongGame.wallDrawIndex; slot < this.tileWall.wallOrder.length - 1; ++slot) {
                            if (this.tileWall.wallOrder[slot] == tile) {
                                final int drawn = this.tileWall.wallOrder[slot];
                                this.tileWall.wallOrder[slot] = this.rivalHand.hand[this.selectedTiles[i]];
                                this.rivalHand.handCounts[this.rivalHand.hand[this.selectedTiles[i]]]--;
                                this.tileWall.tileCounts[this.rivalHand.hand[this.selectedTiles[i]]]--;
                                this.rivalHand.hand[this.selectedTiles[i]] = drawn;
                                this.tileWall.tileCounts[drawn]++;
                                this.rivalHand.handCounts[drawn]++;
                                swapped = true;
                                break;
                            }
                        }
                        if (!swapped) {
                            this.rivalHand.handCounts[this.rivalHand.hand[this.selectedTiles[i]]]--;
                            this.tileWall.tileCounts[this.rivalHand.hand[this.selectedTiles[i]]]--;
                            this.rivalHand.hand[this.selectedTiles[i]] = tile;
                            this.rivalHand.handCounts[tile]++;
                            this.tileWall.tileCounts[tile]++;
                        }
                    }
                }
                this.selectedTiles = null;
                return;
            }
            // Item 49 works like item 42 but with five picks.
            if (action == 49) {
                this.selectCount = 5;
                this.selectedTiles = new int[this.selectCount];
                this.handStart = this.rivalHand.meldCount * 3;
                for (int i = 0; i < this.selectedTiles.length; ++i) {
                    this.selectedTiles[i] = -1;
                }
                for (int pos = this.handStart; pos < this.rivalHand.hand.length - 1 - 3; ++pos) {
                    if (this.selectCount > 0) {
                        int picked = -1;
                        if (this.rivalHand.hand[pos] <= 26) {
                            if (this.rivalHand.hand[pos] / 9 == this.rivalHand.hand[pos + 1] / 9) {
                                if (this.rivalHand.hand[pos] + 1 != this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] != this.rivalHand.hand[pos + 1]) {
                                    if (this.rivalHand.hand[pos] + 1 == this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] + 2 == this.rivalHand.hand[pos + 2]) {
                                        pos += 2;
                                    }
                                    else {
                                        picked = pos;
                                        --this.selectCount;
                                    }
                                }
                                else {
                                    ++pos;
                                }
                            }
                        }
                        else if (this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 2]
                                && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 3]) {
                            pos += 2;
                        }
                        else if (this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] == this.rivalHand.hand[pos + 2]) {
                            ++pos;
                        }
                        else if (this.rivalHand.hand[pos] != this.rivalHand.hand[pos + 1] && this.rivalHand.hand[pos] != this.rivalHand.hand[pos + 1]) {
                            picked = pos;
                            --this.selectCount;
                        }
                        if (picked != -1) {
                            this.selectedTiles[this.selectedTiles.length - 1 - this.selectCount] = picked;
                        }
                    }
                }
                for (int i = 0; i < this.selectedTiles.length; ++i) {
                    if (this.selectedTiles[i] != -1) {
                        final int slot = RandomUtil.random(MahjongGame.wallDrawIndex, this.tileWall.wallOrder.length - 1);
                        final int drawn = this.tileWall.wallOrder[slot];
                        this.tileWall.wallOrder[slot] = this.rivalHand.hand[this.selectedTiles[i]];
                        this.rivalHand.handCounts[this.rivalHand.hand[this.selectedTiles[i]]]--;
                        this.tileWall.tileCounts[this.rivalHand.hand[this.selectedTiles[i]]]--;
                        this.rivalHand.hand[this.selectedTiles[i]] = drawn;
                        this.rivalHand.handCounts[drawn]++;
                        this.tileWall.tileCounts[drawn]++;
                    }
                }
                this.selectedTiles = null;
                return;
            }
            if (action == 50) {
                return;
            }
            if (action == 51) {
                this.selfHand.countdown = 5;
                this.selfHand.frozen = true;
            }
        }
    }
    
    /**
     * Starts an item for the player. Instant items take effect here, 41 and 47 start a timed
     * reveal, and 42, 48 and 49 prepare selectedTiles, which updateAction later applies.
     */
    public final void handleAction(final int action) {
        this.action = action;
        // Items 41 and 47 set awaitingInput, which shows the rival's tiles until the 50-frame
        // timer in updateAction ends.
        if (action == 41) {
            this.awaitingInput = true;
        }
        else if (action == 42) {
            // Items 42, 48 and 49 start all slots at -1, so updateAction skips any entry that has
            // not been filled. handStart marks the first unmelded slot.
            this.selectCount = 3;
            this.selectedTiles = new int[this.selectCount];
            this.handStart = this.selfHand.meldCount * 3;
            for (int i = 0; i < this.selectedTiles.length; ++i) {
                this.selectedTiles[i] = -1;
            }
        }
        else if (action == 43) {
            MahjongGame.gameState = 5;
        }
        else if (action == 44) {
            // Items 44 and 51 freeze the rival for 3 and 5 of its discards and restore returnState
            // at once.
            this.rivalHand.frozen = true;
            this.rivalHand.countdown = 3;
            MahjongGame.gameState = this.returnState;
        }
        else if (action == 45) {
            // Item 45 gives the player marker 84 at cost 8, charged to funds, and shows slot 13 as
            // the drawn tile.
            this.resultCodes = new int[1];
            this.selfHand.claimCost = 8;
            this.resultCodes[0] = 84;
            MahjongGame.gameState = 4;
            this.selfHand.active = true;
            this.rivalHand.active = false;
            this.selfHand.drawnTile.code = this.selfHand.hand[13];
            if (this.difficulty == 0) {
                this.funds -= this.selfHand.claimCost;
            }
            else if (this.difficulty == 1) {
                this.funds -= this.selfHand.claimCost * 200;
            }
            if (this.funds < 0) {
                this.funds = 0;
            }
        }
        else {
            if (action == 46) {
                return;
            }
            if (action == 47) {
                this.awaitingInput = true;
                return;
            }
            if (action == 48) {
                this.selectCount = 1;
                this.selectedTiles = new int[this.selectCount];
                this.handStart = this.selfHand.meldCount * 3;
                for (int j = 0; j < this.selectedTiles.length; ++j) {
                    this.selectedTiles[j] = -1;
                }
                return;
            }
            if (action == 49) {
                this.selectCount = 5;
                this.selectedTiles = new int[this.selectCount];
                this.handStart = this.selfHand.meldCount * 3;
                for (int k = 0; k < this.selectedTiles.length; ++k) {
                    this.selectedTiles[k] = -1;
                }
            }
            else {
                if (action == 50) {
                    return;
                }
                if (action == 51) {
                    this.rivalHand.countdown = 5;
                    this.rivalHand.frozen = true;
                    MahjongGame.gameState = this.returnState;
                }
            }
        }
    }
    
    /**
     * Per-frame follow-up for the player's current item. Afterwards, except for 41 and 47, the
     * action bar is offered again if canAct finds an action.
     */
    public final void updateAction() {
        if (this.action == 41) {
            if (this.awaitingInput) {
                ++this.frameCount;
                // The reveal lasts 50 frames. Then returnState comes back and the action bar is
                // offered.
                if (this.frameCount >= 50) {
                    this.awaitingInput = false;
                    MahjongGame.gameState = this.returnState;
                    this.frameCount = 0;
                    this.openActionMenu();
                }
            }
        }
        else if (this.action == 42) {
            // Items 42 and 49 swap each chosen slot with a random wall tile from wallDrawIndex on,
            // keeping handCounts and tileCounts in step.
            for (int i = 0; i < this.selectedTiles.length; ++i) {
                if (this.selectedTiles[i] != -1) {
                    final int slot = RandomUtil.random(MahjongGame.wallDrawIndex, this.tileWall.wallOrder.length - 1);
                    final int drawn = this.tileWall.wallOrder[slot];
                    this.tileWall.wallOrder[slot] = this.selfHand.hand[this.selectedTiles[i]];
                    this.selfHand.handCounts[this.selfHand.hand[this.selectedTiles[i]]]--;
                    this.tileWall.tileCounts[this.selfHand.hand[this.selectedTiles[i]]]--;
                    this.selfHand.hand[this.selectedTiles[i]] = drawn;
                    this.selfHand.handCounts[drawn]++;
                    this.tileWall.tileCounts[drawn]++;
                }
            }
            this.selectedTiles = null;
            MahjongGame.gameState = this.returnState;
        }
        else if (this.action != 43 && this.action != 44 && this.action != 45 && this.action != 46) {
            if (this.action == 47) {
                if (this.awaitingInput) {
                    ++this.frameCount;
                    if (this.frameCount >= 50) {
                        this.awaitingInput = false;
                        MahjongGame.gameState = this.returnState;
                        this.frameCount = 0;
                        this.openActionMenu();
                    }
                }
            }
            else if (this.action == 48) {
                // Item 48 reads handStart here as the wanted tile code. Its first wall copy is
                // swapped into each chosen slot, or the code is written in directly when the wall
                // has none.
                boolean swapped = false;
                for (int j = 0; j < this.selectedTiles.length; ++j) {
                    if (this.selectedTiles[j] != -1) {
                        for (int k = MahjongGame.wallDrawIndex; k < this.tileWall.wallOrder.length - 1; ++k) {
                            if (this.tileWall.wallOrder[k] == this.handStart) {
                                final int drawn = this.tileWall.wallOrder[k];
                                this.tileWall.wallOrder[k] = this.selfHand.hand[this.selectedTiles[j]];
                                this.selfHand.handCounts[this.selfHand.hand[this.selectedTiles[j]]]--;
                                this.tileWall.tileCounts[this.selfHand.hand[this.selectedTiles[j]]]--;
                                this.selfHand.hand[this.selectedTiles[j]] = drawn;
                                this.selfHand.handCounts[drawn]++;
                                this.tileWall.tileCounts[drawn]++;
                                swapped = true;
                                break;
                            }
                        }
                        if (!swapped) {
                            this.selfHand.handCounts[this.selfHand.hand[this.selectedTiles[j]]]--;
                            this.tileWall.tileCounts[this.selfHand.hand[this.selectedTiles[j]]]--;
                            this.selfHand.hand[this.selectedTiles[j]] = this.handStart;
                            this.selfHand.handCounts[this.handStart]++;
                            this.tileWall.tileCounts[this.handStart]++;
                        }
                    }
                }
                this.selectedTiles = null;
                MahjongGame.gameState = this.returnState;
                this.frameCount = 0;
                if (this.cachedImage != null) {
                    this.cachedImage = null;
                }
            }
            else if (this.action == 49) {
                for (int l = 0; l < this.selectedTiles.length; ++l) {
                    if (this.selectedTiles[l] != -1) {
                        final int slot = RandomUtil.random(MahjongGame.wallDrawIndex, this.tileWall.wallOrder.length - 1);
                        final int drawn = this.tileWall.wallOrder[slot];
                        this.tileWall.wallOrder[slot] = this.selfHand.hand[this.selectedTiles[l]];
                        this.selfHand.handCounts[this.selfHand.hand[this.selectedTiles[l]]]--;
                        this.tileWall.tileCounts[this.selfHand.hand[this.selectedTiles[l]]]--;
                        this.selfHand.hand[this.selectedTiles[l]] = drawn;
                        this.selfHand.handCounts[drawn]++;
                        this.tileWall.tileCounts[drawn]++;
                    }
                }
                this.selectedTiles = null;
                MahjongGame.gameState = this.returnState;
            }
        }
        // Items 41 and 47 skip this check because their own timer opens the action bar when it
        // ends.
        if (this.action != 41 && this.action != 47) {
            if (this.selfHand.canAct(this.discardTile, this.lastWasSelf)) {
                if (this.selfHand.actionEnabled[4]) {
                    this.actionIndex = this.actionNames.length - 2;
                }
                else {
                    this.actionIndex = this.actionNames.length - 1;
                }
                MahjongGame.gameState = 2;
            }
        }
    }
}
