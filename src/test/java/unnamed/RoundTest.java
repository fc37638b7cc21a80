package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A round as MahjongGame runs it, and the rules of the hands and the wall under it.
 */
public class RoundTest {

    static MahjongGame newGame(int strategy) throws Exception {
        int[] indices = new int[34];
        for (int i = 0; i < 34; ++i) {
            indices[i] = i;
        }
        return new MahjongGame(new int[]{0, 1}, true, strategy, new int[]{150, 100}, (byte) 0, 0, 0, new int[]{95, 120}, new int[]{40, 20}, 0, Emulator.images(), indices);
    }

    // Lays codes out as a hand: slots 0.. in order, the rest empty.
    static void give(PlayerHand hand, int... codes) {
        hand.reset();
        for (int i = 0; i < 14; ++i) {
            hand.hand[i] = i < codes.length ? codes[i] : 999;
            if (i < codes.length) {
                hand.handCounts[codes[i]]++;
            }
        }
    }

    // Every tile out of the wall is in one place: a hand, a meld or a discard row.
    static void assertCounted(MahjongGame game) {
        int[] seen = new int[34];
        PlayerHand[] hands = new PlayerHand[]{game.selfHand, game.rivalHand};
        for (int h = 0; h < 2; ++h) {
            PlayerHand hand = hands[h];
            int held = 0;
            for (int slot = hand.meldCount * 3; slot < 14; ++slot) {
                if (hand.hand[slot] != 999) {
                    seen[hand.hand[slot]]++;
                    ++held;
                }
            }
            for (int code = 0; code < 34; ++code) {
                held -= hand.handCounts[code];
            }
            assertEquals("handCounts match the hand", 0, held);
            for (int k = 0; k < hand.meldCount; ++k) {
                int[] meld = hand.melds[k];
                int size = meld[4] >= 3 ? 4 : 3;
                for (int i = 0; i < size; ++i) {
                    seen[meld[4] == 1 ? meld[i] : meld[0]]++;
                }
            }
            for (int i = 0; i < hand.discardCount; ++i) {
                seen[hand.discards[i]]++;
            }
        }
        int total = 0;
        for (int code = 0; code < 34; ++code) {
            assertEquals("code " + code, game.tileWall.tileCounts[code], seen[code]);
            total += seen[code];
        }
        assertEquals(MahjongGame.wallDrawIndex, total);
    }

    @Test
    public void roundsPlayThroughEveryActionToAWinOrTheWallsEnd() throws Exception {
        boolean[] taken = new boolean[5];
        boolean[] rivalMelds = new boolean[5];
        int wins = 0;
        int drawn = 0;
        for (int round = 0; round < 60; ++round) {
            MahjongGame game = newGame(round % 4);
            game.chooseBonusTile();
            assertEquals(14, 14 - count(game.selfHand.hand, 999));
            assertEquals(13, 14 - count(game.rivalHand.hand, 999));
            assertCounted(game);
            MahjongGame.nextScene = 1;
            while (MahjongGame.nextScene == 1) {
                game.tickTimer();
            }
            for (int frame = 0; frame < 20000 && MahjongGame.gameState != 4 && MahjongGame.gameState != 5 && MahjongGame.gameState != 6; ++frame) {
                if (game.actionResult == 2) {
                    game.actionResult = 0;
                    game.pendingTurn = false;
                }
                if (MahjongGame.gameState == 2) {
                    int[] preference = new int[]{4, 2, 1, 0, 3};
                    int choice = 5;
                    for (int i = 0; i < 5 && choice == 5; ++i) {
                        if (game.selfHand.actionEnabled[preference[i]] && (preference[i] != 3 || round % 2 == 0)) {
                            choice = preference[i];
                        }
                    }
                    game.setActionCursor(choice);
                    if (choice < 5) {
                        taken[choice] = true;
                    }
                    game.tickOpening();
                    settle(game);
                } else if (MahjongGame.gameState == 1) {
                    game.moveMeldCursor(1);
                    game.confirmDiscard();
                    settle(game);
                } else if (MahjongGame.gameState == 3) {
                    game.lastWasSelf = true;
                    game.menuOpen = false;
                    game.cursorIndex = game.menuIndex;
                    MahjongGame.gameState = 0;
                    game.phase = 1;
                    game.tickDiscard();
                } else if (game.phase == 1 && !game.lastWasSelf) {
                    game.setTileCursor(RandomUtil.random(game.selfHand.meldCount * 3, 13));
                    game.tickDiscard();
                } else if (game.phase == 0 || game.phase == 1) {
                    game.tickSetup();
                } else if (game.phase == -1) {
                    game.setPhase((byte) 0);
                } else {
                    int melds = game.rivalHand.meldCount;
                    game.tickPhase();
                    if (game.rivalHand.meldCount > melds) {
                        rivalMelds[game.rivalHand.melds[melds][4]] = true;
                    }
                }
                assertCounted(game);
            }
            if (MahjongGame.gameState == 5) {
                ++drawn;
            } else {
                ++wins;
                assertTrue(MahjongGame.gameState == 4 || MahjongGame.gameState == 6);
                PlayerHand winner = MahjongGame.gameState == 4 ? game.selfHand : game.rivalHand;
                for (int i = 0; i < game.pendingTiles.length; ++i) {
                    assertTrue(Texts.actions[game.pendingTiles[i]].length() > 0);
                }
                assertTrue(winner.claimCost > 0);
            }
        }
        assertTrue("chow, pung, kong, ready and win were all offered and taken", taken[0] && taken[1] && taken[2] && taken[3] && taken[4]);
        assertTrue("the rival chowed, punged and konged", rivalMelds[1] && rivalMelds[2] && (rivalMelds[3] || rivalMelds[4]));
        assertTrue(wins > 0 && drawn > 0);
    }

    // As GameManager does: a meld ends in phase 1, where the player discards.
    static void settle(MahjongGame game) {
        if ((MahjongGame.gameState == 1 || MahjongGame.gameState == 2) && game.phase == 1) {
            MahjongGame.gameState = 0;
        }
    }

    static int count(int[] values, int value) {
        int n = 0;
        for (int i = 0; i < values.length; ++i) {
            n += values[i] == value ? 1 : 0;
        }
        return n;
    }
}
