package unnamed;

/**
 * Base of the battle screen. It holds the points each item costs.
 */
public class BaseScreen {
    // Index 0 is the cost of every bonus code from 1 to 40, and index code - 40 the cost of item
    // codes 41..52. Index 0 matches the 50 points a bonus claim costs in decideClaim.
    public static int[] itemCosts = new int[]{50, 20, 30, 60, 30, 90, 40, 20, 40, 30, 40, 50, 60};
}
