package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The start: creates the one GameCanvas, shows it and runs its frame loop. It keeps the sound
 * setting that the canvas asks for through set_Sound().
 */
public final class GameMidlet extends MIDlet {
    public GameCanvas canvas;
    public boolean soundOn = true;

    // startApp also runs on resume, so the canvas and its loop are made only once.
    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startGameLoop();
        }
    }

    // The host pauses the MIDlet where a phone would hide the canvas: the game pauses as when hidden.
    protected final void pauseApp() {
        if (this.canvas != null) {
            this.canvas.hideNotify();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stopped = true;
        }
    }

    public final boolean set_Sound() {
        return this.soundOn;
    }

    // Called by the game when the player leaves: the loop stops, then the MIDlet ends.
    public final void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
