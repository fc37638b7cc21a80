package unnamed;

import java.util.Random;

/**
 * Random numbers, digit picking for the score bars, and the drawRegion transform tables.
 */
public final class RandomUtil {
    private static final Random RANDOM = new Random();

    // The eight drawRegion transforms (Sprite.TRANS_*): none, mirror, mirror with 180, 180, then
    // the 90 and 270 turns and their mirrors. Entry 0 is no transform.
    public static int[] weights = new int[]{0, 2, 1, 3, 5, 6, 7, 4};
    // Map tile records pick from the same eight transforms.
    public static int[] offsets = weights;

    // Inclusive at both ends, so random(0, 1) is a coin flip.
    public static int random(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    // Turns the countdown offset from pickAnimationFrame (1 - total up to 0) into the ticks already
    // played, 0 up to total - 1.
    public static int pick(int n) {
        return n < 0 ? -n : n;
    }

    // The digit of value at place (100, 10 or 1), or -1 for a leading blank. The ones place always
    // shows, so 0 points reads as 0.
    public static int digit(int value, int place) {
        if (place > 1 && value < place) {
            return -1;
        }
        return value / place % 10;
    }
}
