/*
 * Drives the running game only through the canvas, as a player would: atMenu calls the manager's
 * private toMenu by reflection, intoBattle presses fire and taps through loading and the intro,
 * and each manager.update() call advances one frame. Both tests share the one emulated game that
 * Emulator starts, so each begins with atMenu to undo whatever scene an earlier test left. The
 * first test plays a whole battle by reacting each frame to MahjongGame's static state. The second
 * checks that the wait from the player's item stalls the rival's turn.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The game as a player runs it: keys and taps go to the canvas, and each update() is a frame.
 */
public class BattleTest {
    /**
     * Negative key codes sent straight to keyPressed for fire, left and right; digit keys use the
     * Canvas KEY_ constants instead.
     */
    private static final int FIRE = -5;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;

    static GameCanvas canvas() throws Exception {
        return Emulator.midlet().canvas;
    }

    static int scene() throws Exception {
        // Field.get returns the private scene field boxed as an Integer, which is unwrapped here.
        return ((Integer) Emulator.get(Emulator.manager(), "scene")).intValue();
    }

    // Back to the main menu from wherever an earlier test left the game.
    static GameManager atMenu() throws Exception {
        GameManager manager = Emulator.manager();
        Method toMenu = GameManager.class.getDeclaredMethod("toMenu");
        toMenu.setAccessible(true);
        toMenu.invoke(manager);
        // Puts the menu cursor on the first entry so the FIRE in intoBattle starts a battle, then
        // runs one menu frame before any key is sent.
        Emulator.set(manager, "menuIndex", 0);
        manager.update();
        return manager;
    }

    // From the menu through the loading and the intro into the first battle.
    static MahjongGame intoBattle(GameManager manager) throws Exception {
        GameCanvas canvas = canvas();
        canvas.keyPressed(FIRE);
        // FIRE on the first entry moves to scene 2; twelve frames later scene 3 is expected, and a
        // tap at (320, 180) then moves on to scene 4, the battle.
        assertEquals(2, scene());
        for (int i = 0; i < 12; ++i) {
            manager.update();
        }
        assertEquals(3, scene());
        canvas.pointerPressed(320, 180);
        assertEquals(4, scene());
        // The battle's MahjongGame is held in the manager's private game field.
        return (MahjongGame) Emulator.get(manager, "game");
    }

    @Test
    public void aBattleRunsFromTheIntroThroughRoundsToTheNextRival() throws Exception {
        GameManager manager = atMenu();
        GameCanvas canvas = canvas();
        MahjongGame game = intoBattle(manager);
        // Stakes large enough that no round ends the battle before every move was seen.
        game.funds = 1000;
        game.reserveFunds = 1000;
        int results = 0;
        boolean discarded = false;
        boolean melded = false;
        boolean ready = false;
        boolean item = false;
        // 40000 frames bound the test, which ends as soon as the scene leaves 4. nextScene -3 is
        // answered with FIRE; nextScene below 2 or actionResult 2 gets no input that frame.
        for (int frame = 0; frame < 40000 && scene() == 4; ++frame) {
            manager.update();
            if (MahjongGame.nextScene == -3) {
                canvas.keyPressed(FIRE);
            } else if (MahjongGame.nextScene < 2 || game.actionResult == 2) {
                continue;
            } else if (game.isShowingResult()) {
                // results counts round ends. Once two rounds have ended and all four moves were
                // seen, funds drops to 0 so the tap that follows ends the battle, which the
                // asserts after the loop require to be a win.
                if (++results >= 2 && discarded && melded && ready && item) {
                    game.funds = 0;
                }
                canvas.pointerPressed(320, 180);
            } else if (MahjongGame.gameState == 0 && game.phase == 1 && !game.lastWasSelf) {
                // An item is tried with key 2 only at 40 points or more, and counts as used only
                // if it set pendingTurn.
                if (!item && game.selfHand.points >= 40) {
                    canvas.keyPressed(Canvas.KEY_NUM2);
                    item = game.pendingTurn;
                } else {
                    // discardCount is read before this FIRE, so the flag rises only on a turn
                    // after a discard has already reached the row.
                    discarded |= game.selfHand.discardCount > 0;
                    canvas.keyPressed(FIRE);
                }
            } else if (MahjongGame.gameState == 2) {
                // LEFT then FIRE takes a claim action; meldCount shows whether a meld resulted.
                canvas.keyPressed(LEFT);
                canvas.keyPressed(FIRE);
                melded |= game.selfHand.meldCount > 0;
            } else if (MahjongGame.gameState == 3) {
                canvas.keyPressed(FIRE);
                // This FIRE counts as a ready only if lastWasSelf is set afterwards.
                ready |= game.lastWasSelf;
            } else if (MahjongGame.gameState == 8 || MahjongGame.gameState == 9 || MahjongGame.gameState == 1) {
                canvas.keyPressed(FIRE);
            }
        }
        assertTrue(discarded && melded && ready && item);
        assertEquals("the battle was won and the next rival loads", 2, scene());
        // Columns 24 and 25 of the generals row for index 1 must hold 1 after the win, and the
        // manager must have dropped the battle's game.
        short[][] generals = (short[][]) Emulator.get(manager, "generals");
        assertEquals(1, generals[1][24]);
        assertEquals(1, generals[1][25]);
        assertNull(Emulator.get(manager, "game"));
    }

    @Test
    public void thePlayersItemWaitHoldsTheRivalsTurn() throws Exception {
        GameManager manager = atMenu();
        GameCanvas canvas = canvas();
        MahjongGame game = intoBattle(manager);
        // Plays until the player's discard phase with the game idle, answering the intro wait (-3)
        // and every claim offer (state 2) with RIGHT then FIRE.
        for (int frame = 0; frame < 2000 && !(MahjongGame.nextScene >= 2 && MahjongGame.gameState == 0 && game.phase == 1 && game.actionResult == 0); ++frame) {
            manager.update();
            if (MahjongGame.nextScene == -3 || MahjongGame.gameState == 2) {
                canvas.keyPressed(RIGHT);
                canvas.keyPressed(FIRE);
            }
        }
        // Item 41 alone, with points far above 40, so key 1 can use it.
        game.selfItems = new int[]{41};
        game.selfHand.points = 200;
        canvas.keyPressed(Canvas.KEY_NUM1);
        while (game.actionResult == 2) {
            manager.update();
        }
        assertTrue(game.awaitingInput);
        canvas.keyPressed(FIRE);
        int rivalDiscards = game.rivalHand.discardCount;
        // Each waiting frame must keep phase 3 and leave the rival's discard row as it was; 100
        // frames bound the wait.
        for (int frame = 0; game.awaitingInput; ++frame) {
            assertTrue("the wait ends", frame < 100);
            manager.update();
            assertEquals(3, game.phase);
            assertEquals(rivalDiscards, game.rivalHand.discardCount);
        }
        // Once the wait ends, up to 100 frames are allowed for the rival to leave phase 3 or state
        // 0.
        for (int frame = 0; frame < 100 && game.phase == 3 && MahjongGame.gameState == 0; ++frame) {
            manager.update();
        }
        assertTrue("the rival plays once the wait is over", game.phase != 3 || MahjongGame.gameState != 0);
    }
}
