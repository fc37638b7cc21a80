package unnamed;

/**
 * The shared wall of 136 tiles, four of each code 0..33. MahjongGame.wallDrawIndex is the next
 * slot to draw. tileCounts[code] counts the copies that have left the wall.
 */
public final class TileWall {
    public int[] wallOrder;
    public int[] tileCounts;
    // The bonus code of the side that claimed the bonus, set before setup.
    public int bonusCode;
    // Tiles still to be drawn.
    public int drawPool;
    // Replacement draws left for kongs; four kongs at most in a round.
    public int claimPool;
    public int[] selfReveal;
    public int[] rivalReveal;
    public boolean exhausted;

    public TileWall() {
        this.wallOrder = new int[136];
        this.reset();
    }

    public final void reset() {
        for (int i = 0; i < this.wallOrder.length; ++i) {
            this.wallOrder[i] = i >> 2;
        }
        this.tileCounts = new int[34];
        this.drawPool = this.wallOrder.length;
        this.claimPool = 4;
        this.selfReveal = new int[0];
        this.rivalReveal = new int[0];
        this.exhausted = false;
    }

    /**
     * Shuffles the wall for a round. The hands are dealt from the front, the player's first, 14
     * tiles to the active side and 13 to the other. A side that claimed the bonus gets triplets
     * placed in its deal, one for code 0, two for other codes up to 40 and three above 40, and
     * those tiles are its revealed tiles.
     */
    public final void setup(boolean selfActive, boolean rivalActive, boolean selfClaimed, boolean rivalClaimed) {
        this.reset();
        MahjongGame.wallDrawIndex = 0;
        for (int i = this.wallOrder.length - 1; i > 0; --i) {
            int j = RandomUtil.random(0, i);
            int code = this.wallOrder[i];
            this.wallOrder[i] = this.wallOrder[j];
            this.wallOrder[j] = code;
        }
        if (!selfClaimed && !rivalClaimed) {
            return;
        }
        int start = selfClaimed ? 0 : (selfActive ? 14 : 13);
        int sets = this.bonusCode > 40 ? 3 : (this.bonusCode == 0 ? 1 : 2);
        int[] reveal = new int[sets * 3];
        for (int set = 0; set < sets; ++set) {
            int code;
            boolean used;
            do {
                code = RandomUtil.random(0, 33);
                used = false;
                for (int k = 0; k < set * 3; ++k) {
                    used |= reveal[k] == code;
                }
            } while (used);
            for (int k = 0; k < 3; ++k) {
                int slot = start + set * 3 + k;
                reveal[set * 3 + k] = code;
                // Swaps in a copy of code from any slot outside those already fixed.
                for (int from = 0; from < this.wallOrder.length; ++from) {
                    if (this.wallOrder[from] == code && (from < start || from >= slot)) {
                        this.wallOrder[from] = this.wallOrder[slot];
                        this.wallOrder[slot] = code;
                        break;
                    }
                }
            }
        }
        if (selfClaimed) {
            this.selfReveal = reveal;
        } else {
            this.rivalReveal = reveal;
        }
    }

    // Takes the next tile off the wall. The round is near its end once two slots are left.
    public final int draw() {
        int code = this.wallOrder[MahjongGame.wallDrawIndex++];
        this.tileCounts[code]++;
        this.drawPool = this.wallOrder.length - MahjongGame.wallDrawIndex;
        this.exhausted = MahjongGame.wallDrawIndex + 1 >= this.wallOrder.length - 2;
        return code;
    }

    // A kong's replacement tile.
    public final int replace() {
        this.claimPool--;
        return this.draw();
    }
}
