package unnamed;

/**
 * The tile a hand won on, kept so that the result view can show it after the hand.
 */
public final class Tile {
    public int code;
}
