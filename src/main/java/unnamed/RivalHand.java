package unnamed;

/**
 * The computer player. strategy 0 plays at random, 1 claims pungs and kongs, 2 claims chows too,
 * and 3 is like 2 but plays safe once the wall runs low.
 */
public final class RivalHand extends PlayerHand {
    public int strategy;
    // Set for the round when the rival claimed the bonus, so its bonus is announced.
    public boolean ready;
    // Its item is on screen.
    public boolean declared;
    public PlayerHand opponent;
    // Items it may still use this round.
    public int drawsLeft;
    public boolean drewBonus;
    public boolean wantsClaim;
    // Its first turn as dealer: a win now is a win on the deal.
    public boolean canDraw;
    // 1 once it has declared ready; then it only waits for its win.
    public int mode;
    public int[] resultCodes;

    // Readies the flags for a dealt round.
    public final void prepare() {
        this.ready = this.claimed;
        this.canDraw = this.active;
        this.drawsLeft = 2;
        this.mode = 0;
        this.declared = false;
        this.drewBonus = false;
    }

    public final void clearFlags() {
        this.ready = false;
        this.declared = false;
        this.drewBonus = false;
        this.wantsClaim = false;
        this.canDraw = false;
        this.mode = 0;
        this.resultCodes = null;
    }

    // Draws into slot 13 unless a tile is already there, as after a kong's replacement.
    public final void drawTile() {
        if (this.hand[13] == 999) {
            this.sortHand();
        }
    }

    /**
     * Acts on the player's discard tile, or with -1 on its own fourteen tiles: wins when it can
     * (lastEvent 4, gameState 6, resultCodes and claimCost), else melds or declares ready as its
     * strategy says. Kongs need a replacement left (claimPool) and tiles to draw (drawPool).
     * Returns whether it did anything.
     */
    public final boolean tryClaim(int tile, int drawPool, int claimPool, int passCount, int mode) {
        if (this.frozen || tile != -1 && this.hand[13] != 999) {
            return false;
        }
        if (isWin(this.countsWith(tile), this.meldCount == 0)) {
            this.resultCodes = this.scoringCodes(tile);
            MahjongGame.lastEvent = 4;
            MahjongGame.gameState = 6;
            return true;
        }
        if (this.mode == 1) {
            return false;
        }
        boolean kongs = claimPool > 0 && drawPool > 2;
        if (tile != -1) {
            if (this.handCounts[tile] >= 3 && kongs && this.strategy != 0) {
                this.kong(tile, 0);
                return true;
            }
            if (this.handCounts[tile] >= 2 && (this.strategy != 0 || RandomUtil.random(0, 1) == 1)) {
                this.pong(tile);
                return true;
            }
            this.meld(tile);
            for (int k = 0; k < 3; ++k) {
                if (this.strategy >= 2 && this.claimOptions[k]) {
                    this.claimTile(tile, k);
                    return true;
                }
            }
            return false;
        }
        boolean acts = this.canAct(-1, false);
        if (kongs && acts && this.actionEnabled[2]) {
            this.kong(-1, 0);
            return true;
        }
        if (acts && this.actionEnabled[3] && (this.strategy != 0 || RandomUtil.random(0, 1) == 1)) {
            this.mode = 1;
            return true;
        }
        return false;
    }

    /**
     * Discards one tile. A ready hand keeps its wait; otherwise the least useful tile goes, and a
     * careful rival (the player has declared ready, or the wall runs low for strategy 3, or late
     * turns for strategy 2) first throws tiles the player has already discarded.
     */
    public final void takeTile(int drawPool, boolean declared, int turnCount) {
        int first = this.meldCount * 3;
        int slot = 13;
        if (this.mode == 1) {
            for (slot = 13; slot > first; --slot) {
                int[] counts = this.countsWith(-1);
                counts[this.hand[slot]]--;
                if (this.waits(counts)) {
                    break;
                }
            }
        } else if (this.strategy == 0) {
            slot = RandomUtil.random(first, 13);
        } else {
            boolean careful = declared || this.strategy == 3 && drawPool < 30 || this.strategy == 2 && turnCount > 12;
            int best = Integer.MAX_VALUE;
            for (int i = first; i < 14; ++i) {
                int score = this.usefulness(this.hand[i]);
                for (int d = 0; careful && d < this.opponent.discardCount; ++d) {
                    if (this.opponent.discards[d] == this.hand[i]) {
                        score -= 20;
                        break;
                    }
                }
                if (score < best) {
                    best = score;
                    slot = i;
                }
            }
        }
        this.commit(slot);
        this.canDraw = false;
    }

    // How much a tile helps the hand: copies held, and neighbours in its suit.
    private int usefulness(int code) {
        int score = this.handCounts[code] * 4;
        if (code < 27) {
            int rank = code % 9;
            score += (rank > 0 ? this.handCounts[code - 1] * 2 : 0) + (rank < 8 ? this.handCounts[code + 1] * 2 : 0);
            score += (rank > 1 ? this.handCounts[code - 2] : 0) + (rank < 7 ? this.handCounts[code + 2] : 0);
        }
        return code >= 27 || code % 9 == 0 || code % 9 == 8 ? score - 1 : score;
    }

    private boolean waits(int[] counts) {
        for (int code = 0; code < 34; ++code) {
            counts[code]++;
            boolean win = isWin(counts, this.meldCount == 0);
            counts[code]--;
            if (win) {
                return true;
            }
        }
        return false;
    }
}
