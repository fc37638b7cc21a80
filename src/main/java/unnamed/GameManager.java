/*
 * Runs the game's scenes as a state machine on scene and step: update() advances and draws the
 * current scene each frame, while onKeyDown and onPress turn input into scene changes or battle
 * moves. A run goes from title to menu to loading, which builds a MahjongGame against the current
 * rival, then intro and battle. A lost battle returns to the menu and a won one loads the next
 * rival, or the ending after the last. During battle, MahjongGame's static nextScene and gameState
 * decide what updateBattle ticks and which input battleKey and battlePress accept. update, the
 * input handlers and pause are synchronized, so a frame never runs while input is changing the
 * scene.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the scenes: title, main menu, loading, intro, battle, ending, records, more games and its
 * exit question. GameCanvas calls update() once a frame and hands on its input; every scene draws
 * into the canvas buffer.
 */
public final class GameManager {
    // Scenes.
    private static final int TITLE = 0;
    private static final int MENU = 1;
    private static final int LOADING = 2;
    private static final int INTRO = 3;
    private static final int BATTLE = 4;
    private static final int ENDING = 5;
    private static final int RECORDS = 6;
    private static final int ABOUT = 7;
    private static final int EXIT_CONFIRM = 8;
    // Key codes of the soft keys.
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    // Music tracks of the title and of battle.
    private static final int MENU_TRACK = 23;
    private static final int BATTLE_TRACK = 24;
    // Frames an announcement stays on screen.
    private static final int EVENT_FRAMES = 10;
    /**
     * Widget names on uiPages[0], in menuIndex order; menuChosen's cases 0 to 4 follow this order,
     * so index 3 is the sound toggle.
     */
    private static final String[] MENU_BUTTONS = new String[]{"start", "records", "more", "sound", "exit"};
    // Positions 0..33 follow MahjongGame.setImages; then avatars, effect sprite, intro banner, result
    // background, marker, portrait frame, item icon and portrait.
    private static final String[] IMAGE_FILES = new String[]{"tiles", "back", "meld", "table", "bar", "barcursor", "buttons", "discard", "score", "bottom", "center",
            "digit", "digit", "digit", "digit", "digit", "digit", "digit", "digit", "digit", "digit",
            "pointer", "prompt", "prompt", "prompt", "arrow", "small", "itembtn", "itembtn", "frame", "prompt", "small", "prompt", "prompt",
            "avatar0", "avatar1", "effect", "banner", "result", "flag", "portrait_frame", "item", "portrait"};
    /**
     * Handed to the canvas by leave(true), which is reached only from the exit question.
     */
    private static final String URL = "http://wap.gamesite.example";

    /**
     * The generals, the player's first and then the rivals in campaign order. Columns: 0 name
     * (Texts.labels), 1 bonus code, 2 strategy, 3 starting points, 4 event, 5 and 6 item weights,
     * 7 pick mode, 8 stake; 24 battles fought and 25 battles the player won against them.
     */
    private short[][] generals;
    /**
     * Built with one row per general, each row holding only that general's own index.
     */
    private UnitTable table;
    /**
     * The order in which drawResultScreen lists the generals; it is the identity order here.
     */
    private int[] order;
    /**
     * Four result-screen slots, each an x, a y and a number from 1 to 4, one per rival row of
     * generals.
     */
    private int[][] slots;

    /**
     * Set by pause(). While true, update draws nothing, and the next key or press only clears it.
     */
    public boolean popupVisible;
    public int uiCount;
    public String[] uiPaths;
    public UiPage[] uiPages;
    public boolean showOptional;
    /**
     * Empty everywhere except the ending, which sets both; toMenu empties them again.
     */
    public int[] leftMarkers;
    public int[] rightMarkers;

    private GameCanvas canvas;
    /**
     * Cache keyed by file name, so a name listed more than once, such as "digit" or "prompt", is
     * decoded once and the same Image is shared.
     */
    private Hashtable loaded;
    private Image[] titleImages;
    private Image[] loadImages;
    private Image aboutImage;
    /**
     * Indexed like IMAGE_FILES, so images[34] and images[35] are the avatars and images[41] the
     * item icon.
     */
    private Image[] images;
    /**
     * The identity map 0 to 33, handed to every MahjongGame.
     */
    private int[] iconIndices;
    private int[][] spriteSets;
    private short[][] frames;
    private short[][][] parts;
    private short[][][] animations;
    /**
     * Slot 5 carries the event the effect sprite shows, rewritten by updateBattle each battle
     * frame; slots 12 and 13 place the sprite.
     */
    private int[] unit;
    private Image[] avatars;
    private Image[] portraits;
    private int[][] timeline;
    /**
     * Slots 4 and 5 hold the Texts.labels indices of the player and the rival, written by
     * newBattle before the intro.
     */
    private int[] introState;
    private int scene;
    /**
     * Frame counter of the current scene, reset on each scene change; in battle it also times the
     * -2 and -1 holds.
     */
    private int step;
    /**
     * Kept across menu visits, so the highlight returns to the last button chosen.
     */
    private int menuIndex;
    /**
     * Index of the rival being fought; its row in generals is rival + 1.
     */
    private int rival;
    /**
     * The most rivals beaten in one run. The menu shows beaten * 100 / 4 percent, so after two
     * wins 2 * 100 / 4 = 50.
     */
    private int beaten;
    /**
     * Null outside battle; nextRound releases and clears it when a battle ends.
     */
    private MahjongGame game;
    private Image[] itemIcons;
    /**
     * Frames the current announcement has shown, counted by playTick up to EVENT_FRAMES.
     */
    private int effectTick;
    /**
     * Highlighted option of the bonus offer; the last index, selfBonuses.length, is the skip
     * button.
     */
    private int bonusChoice;

    public GameManager(GameCanvas canvas) {
        this.canvas = canvas;
        this.loaded = new Hashtable();
        this.leftMarkers = new int[0];
        this.rightMarkers = new int[0];
        // Each row has 26 columns, but only the first nine come from the table below; the battle
        // counters in columns 24 and 25 start at zero.
        this.generals = new short[5][26];
        short[][] columns = new short[][]{
                {0, 0, 0, 150, 0, 95, 120, 0, 16},
                {1, 1, 0, 100, 0, 40, 20, 1, 8},
                {2, 2, 1, 100, 0, 60, 30, 0, 12},
                {3, 3, 2, 120, 0, 70, 80, 1, 16},
                {4, 4, 3, 150, 0, 90, 110, 0, 20}};
        this.order = new int[this.generals.length];
        int[][] rows = new int[this.generals.length][];
        for (int i = 0; i < this.generals.length; ++i) {
            System.arraycopy(columns[i], 0, this.generals[i], 0, columns[i].length);
            this.order[i] = i;
            rows[i] = new int[]{i};
        }
        this.table = new UnitTable(rows);
        this.slots = new int[][]{{170, 80, 1}, {490, 80, 2}, {170, 215, 3}, {490, 215, 4}};
        // A missing image or UI file turns into a RuntimeException, so the manager is never built
        // half-loaded.
        try {
            this.titleImages = new Image[6];
            for (int i = 0; i < 6; ++i) {
                this.titleImages[i] = this.load("title" + i);
            }
            this.loadImages = new Image[]{this.load("load"), this.load("load"), this.load("load")};
            this.aboutImage = this.load("about");
            this.images = new Image[IMAGE_FILES.length];
            for (int i = 0; i < IMAGE_FILES.length; ++i) {
                this.images[i] = this.load(IMAGE_FILES[i]);
            }
            this.uiCount = 1;
            this.uiPaths = new String[]{"/uidata/zhujiemian.uid"};
            this.uiPages = new UiPage[]{new UiPage(this.uiPaths[0])};
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // Only the 34 names in IMAGE_FILES that follow MahjongGame.setImages are indexed here.
        this.iconIndices = new int[34];
        for (int i = 0; i < 34; ++i) {
            this.iconIndices[i] = i;
        }
        this.avatars = new Image[]{this.images[34], this.images[35]};
        this.portraits = new Image[]{this.images[42], this.images[42], this.images[42], this.images[42]};
        // The effect sprite: one 120x60 cell a lastEvent (0 item, 1 chow, 2 pung, 3 kong, 4 win,
        // 5 discard, 6 drawn), each its own animation of one part, centred above the table.
        this.spriteSets = new int[19][];
        this.spriteSets[2] = new int[]{-1, 36};
        this.spriteSets[13] = new int[]{37};
        this.spriteSets[16] = new int[]{39, 39, 38, 40};
        this.frames = new short[7][];
        this.parts = new short[7][][];
        this.animations = new short[7][][];
        // Frame i is the i-th 120-pixel cell of the sheet's top row, so event 3 reads x 360 to
        // 480. The part's offset of -60, -30 centres that cell on the sprite's anchor.
        for (int i = 0; i < 7; ++i) {
            this.frames[i] = new short[]{(short) (i * 120), 0, 120, 60};
            this.parts[i] = new short[][]{{(short) i, -60, -30, 0}};
            this.animations[i] = new short[][]{{4, (short) i}};
        }
        this.unit = new int[14];
        this.unit[12] = 320;
        this.unit[13] = 100;
        // Intro: the player's portrait from tick 0, the rival's from tick 6, both until tick 30;
        // the screen flashes white at 36 and the banner follows.
        this.timeline = new int[][]{{0, 30, 0, 0, 0, 0, 36}, {6, 30}, {170}, {470}};
        this.introState = new int[6];
        // The constructor ends on the title scene, which also starts the menu music.
        this.toTitle();
    }

    private Image load(String name) throws IOException {
        // The cache lookup comes first, so repeated names skip Image.createImage, which throws
        // IOException when the resource is missing.
        Image image = (Image) this.loaded.get(name);
        if (image == null) {
            image = Image.createImage("/img/" + name + ".png");
            this.loaded.put(name, image);
        }
        return image;
    }

    private void toTitle() {
        this.scene = TITLE;
        this.step = 0;
        this.playMusic(MENU_TRACK);
    }

    private void toMenu() {
        // Title, records and more-games already play the menu track, so it is restarted only when
        // arriving from other scenes, such as a lost battle or the ending.
        if (this.scene != TITLE && this.scene != RECORDS && this.scene != ABOUT) {
            this.playMusic(MENU_TRACK);
        }
        this.scene = MENU;
        // Clears the markers that the ending set.
        this.leftMarkers = new int[0];
        this.rightMarkers = new int[0];
    }

    private void playMusic(int track) {
        // The current track always stops first so that two tracks never overlap; with sound off
        // nothing new starts, which is how the sound toggle silences the menu.
        this.stopMusic();
        if (this.canvas.isSoundEnabled()) {
            this.canvas.playMusic(track);
        }
    }

    private void stopMusic() {
        if (this.canvas.musicTrack != null) {
            this.canvas.musicTrack.stop();
            // Cleared so that a later stopMusic does nothing.
            this.canvas.musicTrack = null;
        }
    }

    // Held while the pause cover is up.
    public final synchronized void update() {
        if (this.popupVisible) {
            return;
        }
        Graphics g = this.canvas.bufferGraphics;
        // The clip is reset to the whole 640x360 buffer before any scene draws.
        g.setClip(0, 0, 640, 360);
        switch (this.scene) {
            case TITLE:
                // The title animation stops at step 10 and then holds its last frame.
                if (this.step < 10) {
                    ++this.step;
                }
                this.canvas.drawMenu(this.titleImages, this.step);
                break;
            case MENU:
                this.canvas.drawMenuScreen(this.titleImages);
                this.uiPages[0].findWidget("sound").text = this.canvas.isSoundEnabled() ? "音乐：开" : "音乐：关";
                // The progress passed is the percent of the four rivals beaten.
                this.canvas.drawUiPanels(this.beaten * 100 / (this.generals.length - 1));
                UiPage.Widget widget = this.uiPages[0].findWidget(MENU_BUTTONS[this.menuIndex]);
                g.setColor(0xffff00);
                // The highlight sits 3 pixels outside the widget. Widgets appear 40 pixels below
                // their stored y, the same offset onPress tests.
                g.drawRect(widget.x - 3, widget.y + 40 - 3, widget.width + 6, widget.height + 6);
                break;
            case LOADING:
                ++this.step;
                // Steps 1 to 11 give the dialog frames 1 to 6; for example, step 7 gives 7 / 2 + 1
                // = 4.
                this.canvas.drawDialog(this.loadImages, this.step / 2 + 1, Texts.messages[0]);
                // The battle is built at step 4 while the loading dialog covers it, and the intro
                // begins at step 12.
                if (this.step == 4) {
                    this.newBattle();
                } else if (this.step >= 12) {
                    this.scene = INTRO;
                    this.step = 0;
                }
                break;
            case INTRO:
                this.canvas.drawBattleScene(this.avatars, this.images, this.spriteSets, this.frames, this.parts, this.animations, this.unit, this.step, this.timeline, this.introState);
                this.canvas.drawSkipHint();
                // The intro runs 51 frames, steps 0 to 50, unless a key or tap skips it through
                // toBattle.
                if (++this.step > 50) {
                    this.toBattle();
                }
                break;
            case BATTLE:
                this.updateBattle();
                break;
            case ENDING:
                // The ending animation counts up to 80 and then stays on its last frame.
                if (this.step < 80) {
                    ++this.step;
                }
                this.canvas.drawResultScreen(this.images, this.spriteSets, this.portraits, this.generals, this.slots, this.order, 40, 80, 1, this.step, this.table);
                break;
            case RECORDS:
                this.canvas.drawResultScreen(this.images, this.spriteSets, this.portraits, this.generals, this.slots, this.order, 40, 80, 0, 0, this.table);
                break;
            case ABOUT:
                this.canvas.drawAboutScreen(this.aboutImage);
                break;
            case EXIT_CONFIRM:
                this.canvas.drawExitConfirm(this.aboutImage);
                break;
        }
    }

    // Makes the battle against the current rival; the player deals the first round.
    private void newBattle() {
        // The player is always row 0, and the rival's row follows the campaign index.
        short[] me = this.generals[0];
        short[] row = this.generals[this.rival + 1];
        this.game = new MahjongGame(new int[]{me[1], row[1]}, true, row[2], new int[]{me[3], row[3]}, (byte) 0, me[4], row[4],
                new int[]{me[5], me[6]}, new int[]{row[5], row[6]}, row[7], this.images, this.iconIndices);
        this.game.selfBonuses[0] = me[1];
        // funds is the rival's stake and reserveFunds the player's; nextRound ends the battle once
        // either is no longer positive.
        this.game.funds = row[8];
        this.game.reserveFunds = me[8];
        // One icon per player item, all drawn from the same image.
        this.itemIcons = new Image[this.game.selfItems.length];
        for (int i = 0; i < this.itemIcons.length; ++i) {
            this.itemIcons[i] = this.images[41];
        }
        this.introState[4] = me[0];
        this.introState[5] = row[0];
    }

    private void toBattle() {
        this.scene = BATTLE;
        this.playMusic(BATTLE_TRACK);
        // false keeps the game and dealer just built by newBattle.
        this.startRound(false);
    }

    /**
     * Starts a round: the rival may claim its bonus first; if it does not, the player is offered
     * one (scene -3) unless its event forbids it or it lacks the points.
     */
    private void startRound(boolean next) {
        if (next) {
            // Later rounds swap isHuman, the flag newBattle set to true, and then reset the game.
            this.game.isHuman = !this.game.isHuman;
            this.game.reset();
        }
        this.step = 0;
        this.effectTick = 0;
        this.bonusChoice = 0;
        int event = this.game.selfHand.pendingEvent;
        // The offer is skipped when the rival claims, when the player's event is 43, or when the
        // player has under 50 points and no free claim from events 41 or 42. For example, 40
        // points with event 0 deals at once, but 40 points with event 41 still shows the offer.
        if (this.game.decideClaim() || event == 43 || event != 41 && event != 42 && this.game.selfHand.points < 50) {
            this.deal();
        } else {
            MahjongGame.nextScene = -3;
        }
    }

    // The player's bonus answer: a selfBonuses index, or -1 to skip.
    private void chooseBonus(int choice) {
        // -1, or any index out of range, claims nothing and just deals.
        if (choice >= 0 && choice < this.game.selfBonuses.length) {
            this.game.selectBonus(choice);
            this.game.selfHand.claimed = true;
            int event = this.game.selfHand.pendingEvent;
            // Events 41 and 42 make the claim free, as startRound also assumes when it lets a
            // poorer player through.
            if (event != 41 && event != 42) {
                this.game.selfHand.points -= 50;
            }
        }
        this.deal();
    }

    private void deal() {
        this.game.chooseBonusTile();
        this.step = 0;
        // When either side claimed, play waits through the -2 and -1 holds so the claim can be
        // seen; otherwise it goes straight to scene 0.
        MahjongGame.nextScene = this.game.selfHand.claimed || this.game.rivalHand.claimed ? -2 : 0;
    }

    private void updateBattle() {
        MahjongGame game = this.game;
        // The sprite shows lastEvent only while an announcement runs that neither the player's
        // item nor a rival declaration started; otherwise it shows 0.
        this.unit[5] = game.actionResult == 2 && !game.pendingTurn && !game.rivalHand.declared ? MahjongGame.lastEvent : 0;
        // The && keeps step counting only in the matching hold, 20 frames for -2 and then 14 for
        // -1, before scene 0 starts.
        if (MahjongGame.nextScene == -2 && ++this.step >= 20) {
            MahjongGame.nextScene = -1;
            this.step = 0;
        } else if (MahjongGame.nextScene == -1 && ++this.step >= 14) {
            MahjongGame.nextScene = 0;
        } else if (MahjongGame.nextScene == 0) {
            game.tickDrawAnimation();
        } else if (MahjongGame.nextScene == 1) {
            game.tickTimer();
        } else if (MahjongGame.nextScene >= 2) {
            this.playTick();
        }
        // Nothing is drawn once this.game has been cleared.
        if (this.game == null) {
            return;
        }
        this.canvas.drawBattleFrame(game, this.images, this.spriteSets, this.frames, this.parts, this.animations, this.unit, this.avatars, this.step);
        Graphics g = this.canvas.bufferGraphics;
        if (MahjongGame.nextScene == -3) {
            g.setColor(0xffffff);
            g.drawString(Texts.messages[1][0] + "（" + BaseScreen.itemCosts[0] + "点）", 320, 120, 17);
            // The loop runs one step past the bonuses to draw the skip button last.
            for (int i = 0; i <= game.selfBonuses.length; ++i) {
                String name = i < game.selfBonuses.length ? Texts.actions[game.selfBonuses[i]] : Texts.messages[1][1];
                int x = this.choiceX(i);
                g.setColor(i == this.bonusChoice ? 0xffff00 : 0x5a2d0c);
                g.fillRoundRect(x, 160, 100, 40, 10, 10);
                g.setColor(i == this.bonusChoice ? 0 : 0xffffff);
                g.drawString(name, x + 50, 170, 17);
            }
        } else if (MahjongGame.nextScene >= 2) {
            // At scene 2 and above, the result view replaces the item icons once the game reports
            // a finished round.
            if (game.isShowingResult()) {
                this.drawRoundResult(g);
            } else {
                this.canvas.drawStatusIcons(this.itemIcons);
            }
        }
    }

    private int choiceX(int i) {
        // Buttons 100 pixels wide on a 120-pixel pitch are centred on x 320. With one bonus there
        // are two options, at 320 - 120 + 10 = 210 and 330, spanning 210 to 310 and 330 to 430.
        return 320 - (this.game.selfBonuses.length + 1) * 60 + i * 120 + 10;
    }

    private void playTick() {
        MahjongGame game = this.game;
        game.turnCount = game.selfHand.discardCount;
        // While an announcement runs, nothing else advances; after EVENT_FRAMES, which is 10
        // frames, the announcement flags clear and play resumes on the next tick.
        if (game.actionResult == 2) {
            // A bonus the rival drew turns into a declaration, which keeps the sprite at 0 for
            // this announcement.
            if (game.rivalHand.drewBonus) {
                game.rivalHand.drewBonus = false;
                game.rivalHand.declared = true;
            }
            if (++this.effectTick < EVENT_FRAMES) {
                return;
            }
            this.effectTick = 0;
            game.actionResult = 0;
            game.pendingTurn = false;
            game.rivalHand.declared = false;
        }
        if (game.awaitingInput) {
            // The item's wait holds play: updateAction counts it in frameCount and reads
            // game.action, which the rival's turn would use for its own.
            game.updateAction();
            return;
        }
        // Only state 0 ticks play on its own; the other states wait for input in battleKey or
        // battlePress.
        if (MahjongGame.gameState == 0 && (game.phase == 0 || game.phase == 1)) {
            game.tickSetup();
        } else if (MahjongGame.gameState == 0 && game.phase >= 3 && game.phase <= 5) {
            game.tickPhase();
        } else if (MahjongGame.gameState == 0 && game.phase == -1) {
            game.setPhase((byte) 0);
        }
    }

    /**
     * The result view: the winner's hand and melds, the scoring names and their cost, and both
     * stakes; a drawn round says so.
     */
    private void drawRoundResult(Graphics g) {
        MahjongGame game = this.game;
        this.canvas.drawContinuePrompt(this.images, this.spriteSets);
        g.setColor(0xffffff);
        // gameState 5 is a drawn round and 4 the player's win; every other final state reads as
        // the rival's win.
        if (MahjongGame.gameState == 5) {
            g.drawString("流局", 320, 120, 17);
        } else {
            boolean won = MahjongGame.gameState == 4;
            g.drawString(won ? "你胡了！" : "对手胡了！", 320, 40, 17);
            game.drawResultHand(g, 100, 90);
            int x = 100;
            // resultCodes can be null, in which case no names are listed.
            for (int i = 0; game.resultCodes != null && i < game.resultCodes.length; ++i) {
                g.drawString(Texts.actions[game.resultCodes[i]], x, 160, 20);
                // Each name is placed 16 pixels after the width of the one before it.
                x += g.getFont().stringWidth(Texts.actions[game.resultCodes[i]]) + 16;
            }
            // The total shown is the winner's claimCost.
            g.drawString("共 " + (won ? game.selfHand.claimCost : game.rivalHand.claimCost) + " 番", 100, 190, 20);
        }
        g.drawString("对手筹码 " + game.funds + "    我方筹码 " + game.reserveFunds, 320, 250, 17);
    }

    // After a round's result: the next round, or the battle's end when a stake is gone.
    private void nextRound() {
        // While both stakes stay positive, the battle goes on with the dealer swapped.
        if (this.game.funds > 0 && this.game.reserveFunds > 0) {
            this.startRound(true);
            return;
        }
        // The player wins only when the rival's stake is exactly 0.
        boolean won = this.game.funds == 0;
        short[] row = this.generals[this.rival + 1];
        // Column 24 counts every battle against this rival, and column 25 only the wins.
        row[24]++;
        if (won) {
            row[25]++;
        }
        this.game.release();
        this.game = null;
        // After a loss, rival is left as it was, so the next start fights the same general again.
        if (!won) {
            this.toMenu();
        } else if (++this.rival < this.generals.length - 1) {
            this.beaten = Math.max(this.beaten, this.rival);
            this.scene = LOADING;
            this.step = 0;
        } else {
            this.beaten = Math.max(this.beaten, this.rival);
            this.rival = 0;
            this.scene = ENDING;
            this.step = 0;
            this.leftMarkers = new int[]{40, 100};
            this.rightMarkers = new int[]{600, 540};
            this.playMusic(MENU_TRACK);
        }
    }

    /**
     * Uses the player's item i when its cost is covered, on the player's own turn: the
     * announcement shows while the item takes hold.
     */
    private void useItem(int i) {
        MahjongGame game = this.game;
        // The player may use an item only in state 0 phase 1, the discard turn, or in state 2,
        // while the action bar is up.
        boolean turn = MahjongGame.gameState == 0 && game.phase == 1 || MahjongGame.gameState == 2;
        // Keys beyond the number of items, turns that are not the player's, and items the player
        // cannot afford are all ignored before anything is paid.
        if (i >= game.selfItems.length || !turn || game.cannotAfford((byte) 0, game.selfItems[i])) {
            return;
        }
        // Payment comes first; the announcement flags then hold play in playTick until it ends.
        game.deductCost((byte) 0, game.selfItems[i]);
        game.chosenIndex = i;
        game.pendingTurn = true;
        game.actionResult = 2;
        // Records the state the item interrupted.
        game.returnState = MahjongGame.gameState;
        game.handleAction(game.selfItems[i]);
        // Items 42, 48 and 49 need the player to pick tiles, which state 8 handles.
        if (game.action == 42 || game.action == 48 || game.action == 49) {
            MahjongGame.gameState = 8;
        }
    }

    // State 8: the concealed tile under handStart joins selectedTiles; when all are chosen the
    // item ends, code 48 first choosing the tile code it wants.
    private void pickTile(boolean done) {
        MahjongGame game = this.game;
        boolean chosen = false;
        // Checks that this slot is not already picked, so one tile is never chosen twice.
        for (int i = 0; i < game.selectedTiles.length; ++i) {
            chosen |= game.selectedTiles[i] == game.handStart;
        }
        // Only concealed slots count: those past the melds at meldCount * 3 whose hand value is
        // not 999.
        boolean held = game.handStart >= game.selfHand.meldCount * 3 && game.selfHand.hand[game.handStart] != 999;
        if (!done && !chosen && held && game.selectCount > 0) {
            // Picks fill selectedTiles from the front. With room for two, selectCount 2 writes
            // index 0 and selectCount 1 writes index 1.
            game.selectedTiles[game.selectedTiles.length - game.selectCount] = game.handStart;
            --game.selectCount;
        }
        // done, the back choice, ends the pick early with whatever was chosen.
        if (done || game.selectCount == 0) {
            if (game.action == 48 && game.selectCount == 0) {
                // Item 48 turns its first pick into a tile code, which state 9 then lets the
                // player change within 0 to 33.
                game.handStart = game.selfHand.hand[game.selectedTiles[0]];
                MahjongGame.gameState = 9;
            } else {
                game.updateAction();
            }
        }
    }

    // A chow, pung or kong ends in phase 1 with the choice or the bar still set: the player now
    // discards.
    private void settle() {
        // Only a claim that leaves the player in phase 1 returns to state 0; other outcomes keep
        // the state the game set.
        if ((MahjongGame.gameState == 1 || MahjongGame.gameState == 2) && this.game.phase == 1) {
            MahjongGame.gameState = 0;
        }
    }

    // Declares ready on the menu's slot: that tile is discarded and the hand locks.
    private void declareReady() {
        this.game.lastWasSelf = true;
        this.game.menuOpen = false;
        // tickDiscard discards the slot under cursorIndex, so the slot chosen in the ready menu is
        // copied there first.
        this.game.cursorIndex = this.game.menuIndex;
        MahjongGame.gameState = 0;
        this.game.phase = 1;
        this.game.tickDiscard();
    }

    public final synchronized void onKeyDown(int key) {
        // The first input after a pause only removes the cover.
        if (this.popupVisible) {
            this.popupVisible = false;
            return;
        }
        if (key == Canvas.KEY_POUND) {
            // The pound key works in every scene and toggles only the canvas's memory display.
            this.canvas.showMemory = !this.canvas.showMemory;
            return;
        }
        int action = 0;
        try {
            // Digit keys map to action 0 so they never also move a cursor; getGameAction can throw
            // IllegalArgumentException for a code it does not know, which also counts as no
            // action.
            action = key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9 ? this.canvas.getGameAction(key) : 0;
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        boolean confirm = action == Canvas.FIRE || key == SOFT_LEFT;
        boolean back = key == SOFT_RIGHT || key == Canvas.KEY_STAR;
        // Left and up both step back and right and down both step forward, so every list works
        // with either pair of keys.
        int move = action == Canvas.LEFT || action == Canvas.UP ? -1 : (action == Canvas.RIGHT || action == Canvas.DOWN ? 1 : 0);
        switch (this.scene) {
            case TITLE:
            case RECORDS:
            case ENDING:
                this.toMenu();
                break;
            case MENU:
                if (move != 0) {
                    // Wraps around both ends, so moving back from button 0 lands on button 4.
                    this.menuIndex = (this.menuIndex + move + MENU_BUTTONS.length) % MENU_BUTTONS.length;
                } else if (confirm) {
                    this.menuChosen(this.menuIndex);
                }
                break;
            case INTRO:
                this.toBattle();
                break;
            case BATTLE:
                this.battleKey(key, move, confirm, back);
                break;
            case ABOUT:
                if (confirm) {
                    this.scene = EXIT_CONFIRM;
                } else if (back) {
                    this.toMenu();
                }
                break;
            case EXIT_CONFIRM:
                if (confirm) {
                    this.leave(true);
                } else if (back) {
                    this.scene = ABOUT;
                }
                break;
        }
    }

    private void menuChosen(int button) {
        this.menuIndex = button;
        switch (button) {
            case 0:
                this.scene = LOADING;
                this.step = 0;
                // The menu music stops here; toBattle starts the battle track after the intro.
                this.stopMusic();
                break;
            case 1:
                this.scene = RECORDS;
                break;
            case 2:
                this.scene = ABOUT;
                break;
            case 3:
                // The flag that the canvas reads through the MIDlet is flipped, and playMusic then
                // either restarts the track or leaves it silent.
                this.canvas.midlet.soundOn = !this.canvas.midlet.soundOn;
                this.playMusic(MENU_TRACK);
                break;
            case 4:
                this.leave(false);
                break;
        }
    }

    // Ends the MIDlet, first handing the more-games address on when asked.
    private void leave(boolean visit) {
        this.stopMusic();
        if (visit) {
            this.canvas.openUrl(URL);
        }
        this.canvas.midlet.exit();
    }

    private void battleKey(int key, int move, boolean confirm, boolean back) {
        MahjongGame game = this.game;
        if (MahjongGame.nextScene == -3) {
            // The bonus offer takes the keys before any other battle input.
            int options = game.selfBonuses.length + 1;
            if (move != 0) {
                this.bonusChoice = (this.bonusChoice + move + options) % options;
            } else if (confirm) {
                // Confirming the last option is the same as skipping.
                this.chooseBonus(this.bonusChoice == options - 1 ? -1 : this.bonusChoice);
            } else if (back) {
                this.chooseBonus(-1);
            }
            return;
        }
        // Input is ignored before play begins, at scenes below 2, and while an announcement runs.
        if (MahjongGame.nextScene < 2 || game.actionResult == 2) {
            return;
        }
        // Any key on the result view moves on to the next round or ends the battle.
        if (game.isShowingResult()) {
            this.nextRound();
            return;
        }
        if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM5) {
            // Keys 1 to 5 use items 0 to 4.
            this.useItem(key - Canvas.KEY_NUM1);
            return;
        }
        switch (MahjongGame.gameState) {
            case 0:
                if (game.phase == 1 && move != 0) {
                    game.moveTileCursor(move);
                } else if (game.phase == 1 && confirm) {
                    game.tickDiscard();
                }
                break;
            case 1:
                if (move != 0) {
                    game.moveMeldCursor(move);
                } else if (confirm) {
                    game.confirmChow();
                    this.settle();
                }
                break;
            case 2:
                if (move != 0) {
                    game.moveActionCursor(move);
                } else if (confirm) {
                    game.takeAction();
                    this.settle();
                }
                break;
            case 3:
                if (move != 0) {
                    game.moveMenuCursor(move);
                } else if (confirm) {
                    this.declareReady();
                } else if (back) {
                    // Backing out of the ready menu returns to the action bar.
                    game.menuOpen = false;
                    MahjongGame.gameState = 2;
                }
                break;
            case 8:
                if (move != 0) {
                    int first = game.selfHand.meldCount * 3;
                    // The cursor wraps between the first concealed slot and slot 13. With one
                    // meld, first is 3: from 13, moving forward gives 3, and from 3, moving back
                    // gives 13.
                    game.handStart = game.handStart + move > 13 ? first : (game.handStart + move < first ? 13 : game.handStart + move);
                } else if (confirm || back) {
                    this.pickTile(back);
                }
                break;
            case 9:
                if (move != 0) {
                    // Tile codes wrap within 0 to 33.
                    game.handStart = (game.handStart + move + 34) % 34;
                } else if (confirm) {
                    game.updateAction();
                }
                break;
        }
    }

    public final void onKeyUp(int key) {
    }

    public final synchronized void onPress(int x, int y) {
        if (this.popupVisible) {
            this.popupVisible = false;
            return;
        }
        switch (this.scene) {
            case TITLE:
            case RECORDS:
            case ENDING:
                this.toMenu();
                break;
            case MENU:
                for (int i = 0; i < MENU_BUTTONS.length; ++i) {
                    UiPage.Widget widget = this.uiPages[0].findWidget(MENU_BUTTONS[i]);
                    // Uses the same 40-pixel offset as the highlight drawn in update.
                    if (x >= widget.x && x < widget.x + widget.width && y >= widget.y + 40 && y < widget.y + 40 + widget.height) {
                        this.menuChosen(i);
                    }
                }
                break;
            case INTRO:
                this.toBattle();
                break;
            case BATTLE:
                this.battlePress(x, y);
                break;
            case ABOUT:
            case EXIT_CONFIRM:
                // The two choices sit in the lower corners.
                if (y > 320 && x < 100) {
                    // Taps are routed through onKeyDown; Java monitors are reentrant, so calling
                    // it while this method holds the lock does not block.
                    this.onKeyDown(SOFT_LEFT);
                } else if (y > 320 && x > 540) {
                    this.onKeyDown(SOFT_RIGHT);
                }
                break;
        }
    }

    private void battlePress(int x, int y) {
        MahjongGame game = this.game;
        if (MahjongGame.nextScene == -3) {
            for (int i = 0; i <= game.selfBonuses.length; ++i) {
                // Uses the same geometry as the offer drawn in updateBattle: the y range 160 to
                // 200 and choiceX.
                if (y >= 160 && y < 200 && x >= this.choiceX(i) && x < this.choiceX(i) + 100) {
                    this.chooseBonus(i == game.selfBonuses.length ? -1 : i);
                }
            }
            return;
        }
        if (MahjongGame.nextScene < 2 || game.actionResult == 2) {
            return;
        }
        if (game.isShowingResult()) {
            this.nextRound();
            return;
        }
        int count = game.selfItems.length;
        if (y < 30 && x >= 640 - count * 30) {
            // Item icons are 30 pixels wide, counted from the right edge. With three items, x 630
            // gives 10 / 30 = 0, which is item 2, and x 580 gives 60 / 30 = 2, which is item 0.
            this.useItem(count - 1 - (640 - x) / 30);
            return;
        }
        // Tiles are a quarter of the tile sheet's height, since the sheet has four rows.
        int tileHeight = this.images[0].getHeight() / 4;
        int slot = -1;
        if (y >= 340 - tileHeight - 10 - tileHeight / 4 && y < 340 && x >= game.handStartX && x < game.handStartX + game.tileWidth * 14 + 3) {
            // The hit band is 3 pixels wider than 14 tiles, and the min keeps a tap there on slot
            // 13. For example, with handStartX 40 and tileWidth 40, x 170 gives 130 / 40 = slot 3.
            slot = Math.min(13, (x - game.handStartX) / game.tileWidth);
        }
        switch (MahjongGame.gameState) {
            case 0:
                if (game.phase == 1 && slot != -1) {
                    // The first tap moves the cursor, and a second tap on the same slot discards
                    // it.
                    if (slot == game.cursorIndex) {
                        game.tickDiscard();
                    } else {
                        game.setTileCursor(slot);
                    }
                }
                break;
            case 1:
                for (int k = 0; slot != -1 && k < 3; ++k) {
                    // Chow option k covers the tiles in claimTiles[k] and claimTiles[k + 1].
                    // Tapping the option already chosen confirms it; tapping another only selects
                    // it.
                    if (game.selfHand.claimOptions[k] && (game.selfHand.claimTiles[k] == slot || game.selfHand.claimTiles[k + 1] == slot)) {
                        if (k == game.meldChoice) {
                            game.confirmChow();
                            this.settle();
                        } else {
                            game.meldChoice = k;
                        }
                        break;
                    }
                }
                break;
            case 2:
                int width = this.images[4].getWidth() / 6;
                int buttonWidth = this.images[6].getWidth() / 7;
                int buttonHeight = this.images[6].getHeight() / 2;
                for (int i = 0; i < 6; ++i) {
                    // Button i ends at x 560 - width * (5 - i), so the sixth button ends at 560;
                    // the button size comes from a sheet of seven columns and two rows.
                    int right = 560 - width * (5 - i);
                    if (x >= right - buttonWidth && x < right && y >= 264 - buttonHeight && y < 264) {
                        game.setActionCursor(i);
                        // takeAction runs only when the cursor ends on the tapped button.
                        if (game.actionIndex == i) {
                            game.takeAction();
                            this.settle();
                        }
                    }
                }
                break;
            case 3:
                // The bottom-right corner acts as the back key of the ready menu.
                if (x > 580 && y > 335) {
                    this.battleKey(0, 0, false, true);
                } else if (slot != -1 && game.selfHand.candidates[slot].size() > 0) {
                    if (slot == game.menuIndex) {
                        this.declareReady();
                    } else {
                        game.menuIndex = slot;
                    }
                }
                break;
            case 8:
                if (slot != -1) {
                    game.handStart = slot;
                    this.pickTile(false);
                } else if (y > 140 && y < 220 && x > 220 && x < 420) {
                    this.pickTile(true);
                }
                break;
            case 9:
                if (y >= 180 && y < 240) {
                    // Left of 300 steps the code back, right of 340 steps it forward, and the
                    // middle band between them confirms.
                    this.battleKey(0, x < 300 ? -1 : (x > 340 ? 1 : 0), x >= 300 && x <= 340, false);
                }
                break;
        }
    }

    public final void onDrag(int x, int y) {
    }

    public final void onRelease() {
    }

    // The canvas was hidden: cover it and hold the game until the player comes back.
    public final synchronized void pause() {
        // Only the flag is set; update and input check it before doing anything else.
        this.popupVisible = true;
    }
}
