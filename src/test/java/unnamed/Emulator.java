/*
 * Starts the game once through MicroEmulator's headless entry point with the system class loader,
 * and gives tests the midlet, the canvas's manager and reflective reads and writes of private
 * fields. The midlet is cached in a static field, so every test in the run shares one game and its
 * state.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import game.GameMidlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless host, as the program is started, and stops its
 * frame loop so that a test drives the frames itself.
 */
final class Emulator {
    private static GameMidlet midlet;

    static synchronized GameMidlet midlet() throws Exception {
        if (midlet == null) {
            Headless.main(new String[]{"--appclassloader", "system", "game.GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            // stopped is set before the 300 ms sleep so the canvas's own loop halts and only test
            // calls advance frames.
            midlet.canvas.stopped = true;
            Thread.sleep(300);
        }
        return midlet;
    }

    static GameManager manager() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("gameManager");
        field.setAccessible(true);
        return (GameManager) field.get(midlet().canvas);
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, int value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(owner, value);
    }

    static Image[] images() throws Exception {
        return (Image[]) get(manager(), "images");
    }
}
