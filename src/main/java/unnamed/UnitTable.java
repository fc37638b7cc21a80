package unnamed;

/**
 * Finds a general's row in the generals table by its id.
 */
public final class UnitTable {
    private int[][] rows;

    // rows[id][0] is the generals table row of general id.
    public UnitTable(int[][] rows) {
        this.rows = rows;
    }

    public final int[] rowFor(int id) {
        return this.rows[id];
    }
}
