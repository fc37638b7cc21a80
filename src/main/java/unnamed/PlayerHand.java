package unnamed;

import java.util.Vector;

/**
 * One side's tiles. Slots 0 .. meldCount*3-1 of hand hold melded tiles, the concealed tiles follow
 * in order, and slot 13 holds the drawn (fourteenth) tile; 999 marks an empty slot. handCounts
 * counts the concealed tiles by code.
 */
public class PlayerHand {
    // What scoring codes 53..61 are worth, in that order.
    private static final int[] SCORE_VALUES = new int[]{1, 1, 1, 2, 6, 6, 24, 24, 64};
    public int[] hand;
    public int[] handCounts;
    // Each meld holds its tiles at 0..3 (a kong uses all four) and its kind at [4]: 1 chow, 2 pung,
    // 3 exposed kong, 4 concealed kong.
    public int[][] melds;
    public int meldCount;
    public int[] discards;
    public int discardCount;
    public int points;
    public int pendingEvent;
    public boolean claimed;
    public boolean active;
    public TileWall wall;
    public boolean winReady;
    public boolean bonusReady;
    public int claimCost;
    public int countdown;
    public boolean frozen;
    public Tile drawnTile;
    public boolean[] actionEnabled;
    public boolean[] claimOptions;
    // Hand slots of the tiles two below, one below, one above and two above the offered tile.
    public int[] claimTiles;
    public Vector[] candidates;

    public PlayerHand() {
        this.hand = new int[14];
        this.handCounts = new int[34];
        this.melds = new int[4][5];
        this.discards = new int[70];
        this.drawnTile = new Tile();
        this.actionEnabled = new boolean[5];
        this.claimOptions = new boolean[3];
        this.claimTiles = new int[4];
        this.candidates = new Vector[14];
        for (int i = 0; i < this.candidates.length; ++i) {
            this.candidates[i] = new Vector();
        }
        this.reset();
    }

    // Deals 14 tiles to the active side and 13 to the other.
    public final void arrange() {
        int count = this.active ? 14 : 13;
        for (int i = 0; i < 14; ++i) {
            this.hand[i] = 999;
        }
        for (int i = 0; i < count; ++i) {
            this.hand[i] = this.wall.draw();
            this.handCounts[this.hand[i]]++;
        }
    }

    // Orders the concealed slots up to 12; slot 13 keeps the drawn tile apart.
    public final void sort() {
        for (int i = this.meldCount * 3 + 1; i < 13; ++i) {
            int code = this.hand[i];
            int j = i - 1;
            for (; j >= this.meldCount * 3 && this.hand[j] > code; --j) {
                this.hand[j + 1] = this.hand[j];
            }
            this.hand[j + 1] = code;
        }
    }

    // Draws from the wall into slot 13, then orders the rest.
    public final void sortHand() {
        this.hand[13] = this.wall.draw();
        this.handCounts[this.hand[13]]++;
        this.sort();
    }

    /**
     * Fills actionEnabled (chow, pung, kong, ready, win) for the rival's discard tile, or for the
     * hand's own fourteen tiles when tile is -1, and says whether any is enabled. A declared hand
     * can only win; a frozen hand can do nothing.
     */
    public final boolean canAct(int tile, boolean declared) {
        this.clearOffers();
        if (this.frozen) {
            return false;
        }
        int[] counts = this.countsWith(tile);
        if (tile != -1) {
            if (!declared) {
                this.meld(tile);
                this.actionEnabled[0] = this.claimOptions[0] || this.claimOptions[1] || this.claimOptions[2];
                this.actionEnabled[1] = this.handCounts[tile] >= 2;
                this.actionEnabled[2] = this.handCounts[tile] >= 3 && this.canReplace();
            }
        } else if (!declared && this.hand[13] != 999) {
            for (int code = 0; code < 34; ++code) {
                this.actionEnabled[2] |= this.canReplace() && (this.handCounts[code] == 4 || this.handCounts[code] > 0 && this.pungOf(code) != -1);
            }
            for (int slot = this.meldCount * 3; slot < 14; ++slot) {
                counts[this.hand[slot]]--;
                for (int code = 0; code < 34; ++code) {
                    counts[code]++;
                    if (isWin(counts, this.meldCount == 0)) {
                        this.candidates[slot].addElement(new Integer(code));
                    }
                    counts[code]--;
                }
                counts[this.hand[slot]]++;
                this.actionEnabled[3] |= this.candidates[slot].size() > 0;
            }
        }
        this.actionEnabled[4] = isWin(counts, this.meldCount == 0);
        for (int i = 0; i < this.actionEnabled.length; ++i) {
            if (this.actionEnabled[i]) {
                return true;
            }
        }
        return false;
    }

    // Finds the chow variants for tile: tile as the top, middle or bottom of a run.
    public final void meld(int tile) {
        for (int i = 0; i < 4; ++i) {
            int code = tile + (i < 2 ? i - 2 : i - 1);
            this.claimTiles[i] = tile < 27 && code >= tile / 9 * 9 && code < tile / 9 * 9 + 9 ? this.slotOf(code) : -1;
        }
        for (int k = 0; k < 3; ++k) {
            this.claimOptions[k] = this.claimTiles[k] != -1 && this.claimTiles[k + 1] != -1;
        }
    }

    // Chows the tile with the two hand tiles of variant choice.
    public final void claimTile(int tile, int choice) {
        int low = this.hand[this.claimTiles[choice]];
        int high = this.hand[this.claimTiles[choice + 1]];
        this.handCounts[low]--;
        this.handCounts[high]--;
        int first = Math.min(tile, low);
        this.addMeld(1, new int[]{first, first + 1, first + 2, first + 2});
    }

    public final void pong(int tile) {
        this.handCounts[tile] -= 2;
        this.addMeld(2, new int[]{tile, tile, tile, tile});
    }

    /**
     * Kongs the offered tile with three from the hand, or with tile -1 four of a kind in the hand,
     * or a pung with its fourth tile from the hand; then draws the replacement into slot 13.
     * Returns the number of kongs made so far, the new mode.
     */
    public final int kong(int tile, int mode) {
        if (tile != -1) {
            this.handCounts[tile] -= 3;
            this.addMeld(3, new int[]{tile, tile, tile, tile});
        } else {
            for (int code = 0; code < 34; ++code) {
                if (this.handCounts[code] == 4) {
                    this.handCounts[code] -= 4;
                    this.addMeld(4, new int[]{code, code, code, code});
                    break;
                }
                if (this.handCounts[code] > 0 && this.pungOf(code) != -1) {
                    this.handCounts[code]--;
                    this.melds[this.pungOf(code)][4] = 3;
                    this.addMeld(0, null);
                    break;
                }
            }
        }
        this.hand[13] = this.wall.replace();
        this.handCounts[this.hand[13]]++;
        return mode + 1;
    }

    // Discards the tile in slot; the drawn tile takes its place and the hand is put in order.
    public final void commit(int slot) {
        this.discards[this.discardCount++] = this.hand[slot];
        this.handCounts[this.hand[slot]]--;
        this.hand[slot] = this.hand[13];
        this.hand[13] = 999;
        this.sort();
    }

    /**
     * The scoring codes of the winning hand made with tile (-1: the hand's own fourteen), with
     * claimCost set to their total. The winning tile goes to drawnTile.
     */
    public final int[] scoringCodes(int tile) {
        int[] counts = this.countsWith(tile);
        this.drawnTile.code = tile == -1 ? this.hand[13] : tile;
        int[] all = (int[]) counts.clone();
        boolean open = false;
        boolean runs = false;
        for (int k = 0; k < this.meldCount; ++k) {
            all[this.melds[k][0]] += 3;
            open |= this.melds[k][4] != 4;
            runs |= this.melds[k][4] == 1;
            if (this.melds[k][4] == 1) {
                all[this.melds[k][1]]++;
                all[this.melds[k][2]]++;
                all[this.melds[k][0]] -= 2;
            }
        }
        boolean simples = true;
        int suits = 0;
        int honours = 0;
        for (int code = 0; code < 34; ++code) {
            if (all[code] > 0) {
                simples &= code < 27 && code % 9 != 0 && code % 9 != 8;
                if (code < 27) {
                    suits |= 1 << code / 9;
                } else {
                    ++honours;
                }
            }
        }
        boolean pairs = this.meldCount == 0;
        for (int code = 0; code < 34; ++code) {
            pairs &= counts[code] == 0 || counts[code] == 2;
        }
        Vector codes = new Vector();
        codes.addElement(new Integer(53));
        if (tile == -1) {
            codes.addElement(new Integer(54));
        }
        if (!open) {
            codes.addElement(new Integer(55));
        }
        if (simples) {
            codes.addElement(new Integer(56));
        }
        if (!runs && isWin(counts, false) && allTriplets(counts)) {
            codes.addElement(new Integer(57));
        }
        if (honours > 0 && (suits == 1 || suits == 2 || suits == 4)) {
            codes.addElement(new Integer(58));
        } else if (honours == 0 && (suits == 1 || suits == 2 || suits == 4)) {
            codes.addElement(new Integer(59));
        }
        if (pairs) {
            codes.addElement(new Integer(60));
        }
        if (suits == 0) {
            codes.addElement(new Integer(61));
        }
        int[] result = new int[codes.size()];
        this.claimCost = 0;
        for (int i = 0; i < result.length; ++i) {
            result[i] = ((Integer) codes.elementAt(i)).intValue();
            this.claimCost += SCORE_VALUES[result[i] - 53];
        }
        return result;
    }

    // Starts play with the offers cleared and the freeze countdown set to countdown.
    public final void enter(byte countdown) {
        this.countdown = countdown;
        this.frozen = countdown > 0;
        this.clearOffers();
    }

    private void clearOffers() {
        for (int i = 0; i < 5; ++i) {
            this.actionEnabled[i] = false;
        }
        for (int i = 0; i < 3; ++i) {
            this.claimOptions[i] = false;
        }
        for (int i = 0; i < 4; ++i) {
            this.claimTiles[i] = -1;
        }
        for (int i = 0; i < 14; ++i) {
            this.candidates[i].removeAllElements();
        }
    }

    // Empties the hand for a new round. points and pendingEvent carry over.
    public void reset() {
        for (int i = 0; i < 14; ++i) {
            this.hand[i] = 999;
        }
        this.handCounts = new int[34];
        this.melds = new int[4][5];
        this.meldCount = 0;
        this.discardCount = 0;
        this.claimed = false;
        this.active = false;
        this.winReady = false;
        this.bonusReady = false;
        this.claimCost = 0;
        this.drawnTile.code = 0;
        this.enter((byte) 0);
    }

    public final void release() {
        this.hand = null;
        this.handCounts = null;
        this.melds = null;
        this.discards = null;
        this.candidates = null;
        this.wall = null;
    }

    /**
     * Whether the concealed counts make a winning hand: sets and one pair, or seven pairs when
     * sevenPairs allows it.
     */
    static boolean isWin(int[] counts, boolean sevenPairs) {
        int total = 0;
        int pairs = 0;
        for (int code = 0; code < 34; ++code) {
            total += counts[code];
            pairs += counts[code] == 2 ? 1 : 0;
        }
        if (total % 3 != 2) {
            return false;
        }
        if (sevenPairs && total == 14 && pairs == 7) {
            return true;
        }
        for (int code = 0; code < 34; ++code) {
            if (counts[code] >= 2) {
                counts[code] -= 2;
                boolean sets = allSets(counts, 0);
                counts[code] += 2;
                if (sets) {
                    return true;
                }
            }
        }
        return false;
    }

    // Whether the counts split wholly into triplets and runs.
    private static boolean allSets(int[] counts, int from) {
        int code = from;
        while (code < 34 && counts[code] == 0) {
            ++code;
        }
        if (code == 34) {
            return true;
        }
        boolean sets = false;
        if (counts[code] >= 3) {
            counts[code] -= 3;
            sets = allSets(counts, code);
            counts[code] += 3;
        }
        if (!sets && code < 27 && code % 9 < 7 && counts[code + 1] > 0 && counts[code + 2] > 0) {
            counts[code]--;
            counts[code + 1]--;
            counts[code + 2]--;
            sets = allSets(counts, code);
            counts[code]++;
            counts[code + 1]++;
            counts[code + 2]++;
        }
        return sets;
    }

    // One pair and the rest triplets.
    private static boolean allTriplets(int[] counts) {
        int pairs = 0;
        for (int code = 0; code < 34; ++code) {
            if (counts[code] == 1 || counts[code] == 4) {
                return false;
            }
            pairs += counts[code] == 2 ? 1 : 0;
        }
        return pairs == 1;
    }

    final int[] countsWith(int tile) {
        int[] counts = (int[]) this.handCounts.clone();
        if (tile != -1) {
            counts[tile]++;
        }
        return counts;
    }

    final int slotOf(int code) {
        for (int slot = this.meldCount * 3; slot < 14; ++slot) {
            if (this.hand[slot] == code) {
                return slot;
            }
        }
        return -1;
    }

    private int pungOf(int code) {
        for (int k = 0; k < this.meldCount; ++k) {
            if (this.melds[k][4] == 2 && this.melds[k][0] == code) {
                return k;
            }
        }
        return -1;
    }

    private boolean canReplace() {
        return this.wall != null && this.wall.claimPool > 0 && !this.wall.exhausted;
    }

    // Adds a meld of kind (none for kind 0) whose tiles have left handCounts, then lays the hand
    // out again: meld tiles first, the concealed tiles in order after them.
    private void addMeld(int kind, int[] tiles) {
        if (kind != 0) {
            for (int i = 0; i < 4; ++i) {
                this.melds[this.meldCount][i] = tiles[i];
            }
            this.melds[this.meldCount++][4] = kind;
        }
        int slot = 0;
        for (int k = 0; k < this.meldCount; ++k) {
            for (int i = 0; i < 3; ++i) {
                this.hand[slot++] = this.melds[k][i];
            }
        }
        for (int code = 0; code < 34; ++code) {
            for (int n = 0; n < this.handCounts[code]; ++n) {
                this.hand[slot++] = code;
            }
        }
        while (slot < 14) {
            this.hand[slot++] = 999;
        }
    }
}
