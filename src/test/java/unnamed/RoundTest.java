/*
 * Builds MahjongGame directly, with an identity index table and the emulator's images, and plays
 * rounds by calling its tick and action methods instead of going through the canvas. give lays
 * chosen tiles into a hand, and assertCounted checks after each step that every tile drawn from
 * the wall is in exactly one hand, meld or discard row. Other tests call PlayerHand and RivalHand
 * on fixed hands to check scoring, chows, kongs, ready waits, rival discards, claimed bonuses and
 * items. gameState, nextScene and wallDrawIndex are static, so tests set them themselves and each
 * new game shares them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A round as MahjongGame runs it, and the rules of the hands and the wall under it.
 */
public class RoundTest {

    static MahjongGame newGame(int strategy) throws Exception {
        // Tile codes run 0 to 33, and the index table maps each code to itself.
        int[] indices = new int[34];
        for (int i = 0; i < 34; ++i) {
            indices[i] = i;
        }
        return new MahjongGame(new int[]{0, 1}, true, strategy, new int[]{150, 100}, (byte) 0, 0, 0, new int[]{95, 120}, new int[]{40, 20}, 0, Emulator.images(), indices);
    }

    // Lays codes out as a hand: slots 0.. in order, the rest empty.
    static void give(PlayerHand hand, int... codes) {
        // reset comes first, then all 14 slots are written, with 999 marking an empty slot.
        // Example: give(hand, 3, 3) sets slots 0 and 1 to 3, handCounts[3] to 2, and slots 2 to 13
        // to 999.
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
            // Slots below meldCount * 3 hold melded tiles, which the meld loop counts. held counts
            // the loose tiles and then subtracts every handCounts entry, so any mismatch leaves it
            // non-zero.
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
                // meld[4] is the meld kind: 3 or more means four tiles, kind 1 keeps three
                // different codes, and any other kind repeats meld[0]. Example: {5, 5, 5, 5, 4}
                // adds four to seen[5].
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
            // Per code, the tiles seen must equal tileCounts, and their sum must equal
            // wallDrawIndex, the number of tiles drawn so far.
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
        // 150 rounds cycle the strategy through 0 to 3. Each deals, runs tickTimer until nextScene
        // leaves 1, then takes up to 20000 steps until state 4, 5 or 6 ends the round.
        for (int round = 0; round < 150; ++round) {
            MahjongGame game = newGame(round % 4);
            game.chooseBonusTile();
            // After the deal the player holds 14 tiles and the rival 13.
            assertEquals(14, 14 - count(game.selfHand.hand, 999));
            assertEquals(13, 14 - count(game.rivalHand.hand, 999));
            assertCounted(game);
            MahjongGame.nextScene = 1;
            while (MahjongGame.nextScene == 1) {
                game.tickTimer();
            }
            for (int frame = 0; frame < 20000 && MahjongGame.gameState != 4 && MahjongGame.gameState != 5 && MahjongGame.gameState != 6; ++frame) {
                // actionResult 2 is cleared at once instead of waiting for frames to end it.
                if (game.actionResult == 2) {
                    game.actionResult = 0;
                    game.pendingTurn = false;
                }
                if (MahjongGame.gameState == 2) {
                    // Actions are tried in order 4, 2, 1, 0, 3, and 3 is taken only on even
                    // rounds. If none is enabled, choice stays 5 and is still passed to
                    // setActionCursor.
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
                    game.takeAction();
                    settle(game);
                } else if (MahjongGame.gameState == 1) {
                    // State 1 picks a chow variant: the cursor moves one step and the chow is
                    // confirmed.
                    game.moveMeldCursor(1);
                    game.confirmChow();
                    settle(game);
                } else if (MahjongGame.gameState == 3) {
                    // State 3 is answered by setting the fields a confirmed ready would leave,
                    // closing the menu and discarding at once.
                    game.lastWasSelf = true;
                    game.menuOpen = false;
                    game.cursorIndex = game.menuIndex;
                    MahjongGame.gameState = 0;
                    game.phase = 1;
                    game.tickDiscard();
                } else if (game.phase == 1 && !game.lastWasSelf) {
                    // Discards a slot chosen by RandomUtil between meldCount * 3, the first loose
                    // slot, and 13.
                    game.setTileCursor(RandomUtil.random(game.selfHand.meldCount * 3, 13));
                    game.tickDiscard();
                } else if (game.phase == 0 || game.phase == 1) {
                    game.tickSetup();
                } else if (game.phase == -1) {
                    game.setPhase((byte) 0);
                } else {
                    // Other phases run the rival's turn; a rise in its meldCount records the kind
                    // of the new meld.
                    int melds = game.rivalHand.meldCount;
                    game.tickPhase();
                    if (game.rivalHand.meldCount > melds) {
                        rivalMelds[game.rivalHand.melds[melds][4]] = true;
                    }
                }
                assertCounted(game);
            }
            // State 5 counts as a drawn round. 4 is the player's win and 6 the rival's; each
            // result code must name a non-empty action text, and the winner's claimCost must be
            // positive.
            if (MahjongGame.gameState == 5) {
                ++drawn;
            } else {
                ++wins;
                assertTrue(MahjongGame.gameState == 4 || MahjongGame.gameState == 6);
                PlayerHand winner = MahjongGame.gameState == 4 ? game.selfHand : game.rivalHand;
                for (int i = 0; i < game.resultCodes.length; ++i) {
                    assertTrue(Texts.actions[game.resultCodes[i]].length() > 0);
                }
                assertTrue(winner.claimCost > 0);
            }
        }
        assertTrue("chow, pung, kong, ready and win were all offered and taken", taken[0] && taken[1] && taken[2] && taken[3] && taken[4]);
        assertTrue("the rival chowed, punged and konged", rivalMelds[1] && rivalMelds[2] && (rivalMelds[3] || rivalMelds[4]));
        assertTrue(wins > 0 && drawn > 0);
    }

    @Test
    public void winsScoreTheirPatterns() {
        PlayerHand hand = new PlayerHand();
        // Four pungs of 0 to 3 and the pair 4, 4; -1 offers no discard, so the hand is checked as
        // a self-draw.
        give(hand, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4);
        assertTrue(hand.canAct(-1, false) && hand.actionEnabled[4]);
        // Basic win, self-drawn, concealed, all pungs, one suit.
        assertArrayEquals(new int[]{53, 54, 55, 57, 59}, hand.scoringCodes(-1));
        // The expected claimCost is 33, and the last tile, 4, becomes drawnTile.
        assertEquals(33, hand.claimCost);
        assertEquals(4, hand.drawnTile.code);
        // Thirteen tiles of six pairs and a lone 30, so the discard 30 completes seven pairs.
        give(hand, 1, 1, 2, 2, 4, 4, 6, 6, 7, 7, 27, 27, 30);
        assertTrue(hand.canAct(30, false) && hand.actionEnabled[4]);
        // Seven pairs with honours, won on a discard: one suit and honours.
        assertArrayEquals(new int[]{53, 55, 58, 60}, hand.scoringCodes(30));
        assertEquals(30, hand.drawnTile.code);
        // Pairs and split tiles that form no complete hand, so no win is offered.
        give(hand, 0, 1, 3, 4, 9, 10, 12, 13, 18, 19, 21, 22, 27, 28);
        assertFalse(hand.canAct(-1, false) && hand.actionEnabled[4]);
    }

    @Test
    public void chowsTakeTheirVariantWithinOneSuit() {
        PlayerHand hand = new PlayerHand();
        // 1, 2 and 4, 5 around the offered 3 allow 1-2-3, 2-3-4 and 3-4-5, so claimOptions 0 to 2
        // are all set.
        give(hand, 1, 2, 4, 5, 8, 9, 27, 27, 27, 28, 28, 28, 29);
        assertTrue(hand.canAct(3, false) && hand.actionEnabled[0]);
        assertArrayEquals(new int[]{0, 1, 2, 3}, hand.claimTiles);
        assertTrue(hand.claimOptions[0] && hand.claimOptions[1] && hand.claimOptions[2]);
        // 8 and 9 are the ninth of one suit and the first of the next: no run across them.
        hand.canAct(7, false);
        assertFalse(hand.claimOptions[1] || hand.claimOptions[2]);
        // With true as the second argument, no chow is offered on the same 3.
        assertTrue(hand.canAct(3, true) == false || !hand.actionEnabled[0]);
        hand.canAct(3, false);
        // Option 1 takes 2-3-4 as kind 1 into slots 0 to 2. The remaining tiles follow from slot
        // 3, leaving no 999 in the hand.
        hand.claimTile(3, 1);
        assertEquals(1, hand.meldCount);
        assertArrayEquals(new int[]{2, 3, 4, 1}, new int[]{hand.melds[0][0], hand.melds[0][1], hand.melds[0][2], hand.melds[0][4]});
        assertEquals(0, count(hand.hand, 999));
        assertArrayEquals(new int[]{2, 3, 4, 1, 5, 8, 9}, new int[]{hand.hand[0], hand.hand[1], hand.hand[2], hand.hand[3], hand.hand[4], hand.hand[5], hand.hand[6]});
    }

    @Test
    public void kongsDrawAReplacementAndFrozenHandsWait() throws Exception {
        MahjongGame game = newGame(2);
        game.chooseBonusTile();
        PlayerHand hand = game.selfHand;
        // Four concealed 5s. kong(-1, 0) melds them as kind 4, puts the next wall tile into slot
        // 13 and advances wallDrawIndex by one.
        give(hand, 5, 5, 5, 5, 10, 11, 12, 20, 21, 22, 30, 30, 31, 32);
        assertTrue(hand.canAct(-1, false) && hand.actionEnabled[2]);
        int index = MahjongGame.wallDrawIndex;
        int replacement = game.tileWall.wallOrder[index];
        assertEquals(1, hand.kong(-1, 0));
        assertArrayEquals(new int[]{5, 5, 5, 5, 4}, hand.melds[0]);
        assertEquals(3, game.tileWall.claimPool);
        assertEquals(index + 1, MahjongGame.wallDrawIndex);
        assertEquals(replacement, hand.hand[13]);
        assertEquals(0, hand.handCounts[5]);
        // After enter((byte) 2) the hand offers no action at all.
        hand.enter((byte) 2);
        assertFalse(hand.canAct(-1, false));
    }

    @Test
    public void readyOffersTheWaitsOfEachDiscard() {
        PlayerHand hand = new PlayerHand();
        // Runs 0 to 10, the pair 27 and a lone 33: discarding slot 13, the 33, waits on 11 alone,
        // while slot 12 has no wait.
        give(hand, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 27, 27, 33);
        assertTrue(hand.canAct(-1, false) && hand.actionEnabled[3]);
        assertEquals(1, hand.candidates[13].size());
        assertEquals(new Integer(11), hand.candidates[13].elementAt(0));
        assertEquals(0, hand.candidates[12].size());
        // With true as the second argument, ready is not offered.
        assertFalse(hand.canAct(-1, true) && hand.actionEnabled[3]);
    }

    @Test
    public void theRivalWinsOnADiscardAndWaitsOnceReady() throws Exception {
        MahjongGame game = newGame(2);
        game.chooseBonusTile();
        RivalHand rival = game.rivalHand;
        // In mode 1 the rival holds runs 0 to 10 and the pair 27. A third 27 is refused and
        // handCounts stays 2, while 11 completes the hand and wins: state 6, event 4 and result
        // code 53.
        give(rival, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 27, 27);
        rival.mode = 1;
        assertFalse(rival.tryClaim(27, 100, 4, 1, 0));
        assertEquals(2, rival.handCounts[27]);
        MahjongGame.gameState = 0;
        assertTrue(rival.tryClaim(11, 100, 4, 1, 0));
        assertEquals(6, MahjongGame.gameState);
        assertEquals(4, MahjongGame.lastEvent);
        assertEquals(53, rival.resultCodes[0]);
        assertEquals(11, rival.drawnTile.code);
    }

    @Test
    public void aCarefulRivalThrowsWhatThePlayerThrew() throws Exception {
        MahjongGame game = newGame(1);
        RivalHand rival = game.rivalHand;
        rival.opponent = game.selfHand;
        // The player's discard row holds 20; takeTile with true throws that 20, and with false
        // throws 27.
        game.selfHand.discards[game.selfHand.discardCount++] = 20;
        give(rival, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 27, 33);
        rival.takeTile(100, false, 0);
        assertEquals(27, rival.discards[0]);
        give(rival, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 27, 33);
        rival.takeTile(100, true, 0);
        assertEquals(20, rival.discards[0]);
        assertEquals(999, rival.hand[13]);
    }

    @Test
    public void aClaimedBonusPlacesTripletsInTheClaimersDeal() throws Exception {
        MahjongGame game = newGame(2);
        // pendingEvent 41 makes decideClaim return true. The next deal reveals two triplets, and
        // the rival must hold at least three of each and start ready.
        game.rivalHand.pendingEvent = 41;
        assertTrue(game.decideClaim());
        game.chooseBonusTile();
        int[] reveal = game.tileWall.rivalReveal;
        assertEquals(6, reveal.length);
        for (int i = 0; i < reveal.length; i += 3) {
            assertTrue(game.rivalHand.handCounts[reveal[i]] >= 3);
        }
        assertTrue(game.rivalHand.ready);
        assertCounted(game);
    }

    @Test
    public void theRivalsItemsWishForATileItHoldsAndChargeOnce() throws Exception {
        MahjongGame game = newGame(2);
        game.chooseBonusTile();
        // All four copies of code 0 leave the wall for the player's hand, so no wall slot holds
        // code 0 for the rival's wish.
        PlayerHand self = game.selfHand;
        for (int slot = MahjongGame.wallDrawIndex, held = self.handCounts[0]; slot < 136 && held < 4; ++slot) {
            if (game.tileWall.wallOrder[slot] == 0) {
                // Hand slots are swapped from 13 downward, and each wall 0 takes the hand tile's
                // place, with handCounts and tileCounts adjusted so that assertCounted still
                // holds.
                int out = 13 - held;
                game.tileWall.wallOrder[slot] = self.hand[out];
                self.handCounts[self.hand[out]]--;
                game.tileWall.tileCounts[self.hand[out]]--;
                self.hand[out] = 0;
                self.handCounts[0]++;
                game.tileWall.tileCounts[0]++;
                ++held;
            }
        }
        game.rivalHand.drawTile();
        assertCounted(game);
        Method item = MahjongGame.class.getDeclaredMethod("applyRivalItem", int.class);
        item.setAccessible(true);
        // applyRivalItem is private, so item 48 is applied by reflection.
        item.invoke(game, 48);
        assertCounted(game);
        // The tile that comes in is a code the rival held, and it stays in the hand.
        for (int round = 0; round < 300; ++round) {
            game = newGame(2);
            game.chooseBonusTile();
            game.rivalHand.drawTile();
            int[] before = game.rivalHand.handCounts.clone();
            item.invoke(game, 48);
            assertCounted(game);
            for (int code = 0; code < 34; ++code) {
                // After item 48, a code's count may rise only if the rival already held it.
                assertTrue("code " + code, game.rivalHand.handCounts[code] <= before[code] || before[code] > 0);
            }
        }
        // Item 45 on the rival's turn takes its cost from the stake once.
        game.rivalItems = new int[]{45};
        game.rivalHand.points = 1000;
        game.reserveFunds = 100;
        // Repeats rival turns from phase 4 with stepDelay already reached, drawing when slot 13 is
        // empty, until the rival wins in state 6. reserveFunds must drop from 100 to 92 once over
        // all those turns.
        while (MahjongGame.gameState != 6) {
            MahjongGame.gameState = 0;
            game.actionResult = 0;
            game.setPhase((byte) 4);
            game.frameCount = game.stepDelay;
            if (game.rivalHand.hand[13] == 999) {
                game.rivalHand.drawTile();
            }
            game.tickPhase();
        }
        assertEquals(92, game.reserveFunds);
    }

    // As GameManager does: a meld ends in phase 1, where the player discards.
    static void settle(MahjongGame game) {
        // States 1 and 2 are cleared only when the meld has left the game in phase 1.
        if ((MahjongGame.gameState == 1 || MahjongGame.gameState == 2) && game.phase == 1) {
            MahjongGame.gameState = 0;
        }
    }

    static int count(int[] values, int value) {
        int n = 0;
        for (int i = 0; i < values.length; ++i) {
            // Counts the entries equal to value, such as the empty 999 slots of a hand.
            n += values[i] == value ? 1 : 0;
        }
        return n;
    }
}
