/*
 * Walks the screens around the battle with keys and taps on the shared emulated canvas, each test
 * starting at the main menu through BattleTest.atMenu. After each input the scene number is read
 * back: the menu is scene 1, records 6, the next menu entry 7 and then 8, and the ending 5. Tests
 * that toggle sound or the memory display set it back before they end, so later tests start as
 * before.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The screens around the battle, reached from the main menu with keys and taps.
 */
public class ScreensTest {
    private static final int FIRE = -5;
    private static final int DOWN = -2;

    static int scene() throws Exception {
        return BattleTest.scene();
    }

    @Test
    public void theMenuReachesRecordsMoreGamesAndSound() throws Exception {
        GameManager manager = BattleTest.atMenu();
        GameCanvas canvas = BattleTest.canvas();
        UiPage.Widget records = manager.uiPages[0].findWidget("records");
        // A tap inside the records widget's box opens scene 6; one frame later, a tap at (10, 10)
        // returns to the menu.
        canvas.pointerPressed(records.x + 5, records.y + 45);
        assertEquals(6, scene());
        manager.update();
        canvas.pointerPressed(10, 10);
        assertEquals(1, scene());
        // DOWN then FIRE opens scene 7. A tap at the bottom left opens 8, the star key goes back
        // to 7, and a tap at the bottom right returns to the menu.
        canvas.keyPressed(DOWN);
        canvas.keyPressed(FIRE);
        assertEquals(7, scene());
        canvas.pointerPressed(20, 350);
        assertEquals(8, scene());
        manager.update();
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(7, scene());
        canvas.pointerPressed(620, 350);
        assertEquals(1, scene());
        // The next entry toggles sound. After one frame its label shows the new state, and a
        // second FIRE restores it.
        boolean sound = canvas.isSoundEnabled();
        canvas.keyPressed(DOWN);
        canvas.keyPressed(FIRE);
        assertEquals(!sound, canvas.isSoundEnabled());
        manager.update();
        assertEquals(sound ? "音乐：关" : "音乐：开", manager.uiPages[0].findWidget("sound").text);
        canvas.keyPressed(FIRE);
        assertEquals(sound, canvas.isSoundEnabled());
    }

    @Test
    public void pauseHoldsTheGameUntilATapAndPoundTogglesMemory() throws Exception {
        GameManager manager = BattleTest.atMenu();
        GameCanvas canvas = BattleTest.canvas();
        // hideNotify shows the pause cover, and the first key only removes it. The pound key
        // toggles showMemory and is pressed twice to leave it as found.
        canvas.hideNotify();
        assertTrue(manager.popupVisible);
        canvas.keyPressed(FIRE);
        assertEquals("the first key only lifts the cover", 1, scene());
        assertFalse(manager.popupVisible);
        boolean memory = canvas.showMemory;
        canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(!memory, canvas.showMemory);
        canvas.keyPressed(Canvas.KEY_POUND);
    }

    @Test
    public void theEndingFollowsTheLastRivalAndShowsTheMessage() throws Exception {
        GameManager manager = BattleTest.atMenu();
        // With rival set to 3, the battle is forced into a finished round with funds at 0, so one
        // tap ends it in scene 5.
        Emulator.set(manager, "rival", 3);
        BattleTest.canvas().keyPressed(FIRE);
        for (int i = 0; i < 12; ++i) {
            manager.update();
        }
        BattleTest.canvas().keyPressed(FIRE);
        MahjongGame game = (MahjongGame) Emulator.get(manager, "game");
        game.funds = 0;
        MahjongGame.gameState = 4;
        MahjongGame.nextScene = 3;
        game.actionResult = 0;
        BattleTest.canvas().pointerPressed(320, 180);
        assertEquals(5, scene());
        assertEquals(2, manager.leftMarkers.length);
        // 100 frames must take the ending's step to 80; FIRE then returns to the menu and empties
        // leftMarkers.
        for (int i = 0; i < 100; ++i) {
            manager.update();
        }
        assertEquals(80, ((Integer) Emulator.get(manager, "step")).intValue());
        BattleTest.canvas().keyPressed(FIRE);
        assertEquals(1, scene());
        assertEquals(0, manager.leftMarkers.length);
    }
}
