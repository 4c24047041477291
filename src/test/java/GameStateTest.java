/*
 * Exercises GameState's rules and turns directly, without the emulator. GameState keeps phase,
 * leader, shift and the rest in static fields, so each test depends on table() resetting them and
 * on the order of its own calls. hand() builds a seat's hand in the order given, raise() marks
 * cards as a user would, and row() reads back what a seat has on the table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The Landlord rules and the computer players of GameState, on hands made here.
 */
public class GameStateTest {
    private GameState pile;
    private TextBlock[] players;

    @Before
    public void table() {
        pile = new GameState();
        players = new TextBlock[3];
        // Every slot needs a Card object, because play and pass write the blank flag of each of a
        // row's 20 slots.
        for (int seat = 0; seat < 3; ++seat) {
            players[seat] = new TextBlock(seat, "", 0, seat > 0);
            // Seat 0 gets role 0; autoPlay beats a lead only when it or the leading seat has role
            // 0, so seats 1 and 2 never beat each other.
            players[seat].role = seat;
            for (int i = 0; i < 20; ++i) {
                pile.slots[seat][i] = new Card(1);
            }
        }
        // Each test starts at the user's turn (phase 4) with seat 0 leading and shift at 1.
        GameState.phase = 4;
        GameState.current = 0;
        GameState.leader = 0;
        GameState.shift = 1;
        GameState.minBid = 0;
        GameState.roundOver = false;
        GameState.cursor = 0;
    }

    private TextBlock hand(int seat, int... ranks) {
        final TextBlock player = players[seat];
        player.reset();
        for (int i = 0; i < ranks.length; ++i) {
            // Jokers (16 and 17) get suit 4. The hand keeps the given order, which the tests rely
            // on for entries[0] and for the order of played cards.
            player.entries[i] = new Card(ranks[i] > 15 ? 4 : i % 4, ranks[i]);
            ++player.rankCounts[ranks[i] - 3];
        }
        player.cardCount = ranks.length;
        return player;
    }

    private static void raise(TextBlock player, int... ranks) {
        // Each listed rank raises one more unraised card of that rank, so a rank given twice
        // raises two copies; a rank that is not held is skipped.
        for (int rank : ranks) {
            for (int i = 0; i < player.cardCount; ++i) {
                if (player.entries[i].rank == rank && player.entries[i].raised == 0) {
                    player.entries[i].raised = 1;
                    break;
                }
            }
        }
    }

    private static int code(int... ranks) {
        final int[] counts = new int[18];
        for (int rank : ranks) {
            ++counts[rank];
        }
        return GameState.classify(counts, ranks.length);
    }

    private int[] row(int seat) {
        int n = 0;
        final int[] ranks = new int[20];
        for (int i = 0; i < 20; ++i) {
            if (pile.slots[seat][i].blank == 0) {
                ranks[n++] = pile.slots[seat][i].rank;
            }
        }
        final int[] shown = new int[n];
        System.arraycopy(ranks, 0, shown, 0, n);
        return shown;
    }

    /** Seat plays these cards from its hand, as the leading play, and keeps a big joker. */
    private void lead(int seat, int... ranks) {
        // The extra 17 stays in the hand, so the play never empties it or ends the round. With
        // leader set to this seat, tryPlay takes any legal combination.
        final int[] held = java.util.Arrays.copyOf(ranks, ranks.length + 1);
        held[ranks.length] = 17;
        final TextBlock player = hand(seat, held);
        raise(player, ranks);
        GameState.leader = seat;
        assertTrue(pile.tryPlay(player));
    }

    @Test
    public void recognisesEachKindOfCombination() {
        final int[][] legal = {
            {3}, {5, 5}, {7, 7, 7}, {7, 7, 7, 3}, {7, 7, 7, 3, 3}, {3, 4, 5, 6, 7}, {10, 11, 12, 13, 14},
            {3, 3, 4, 4, 5, 5}, {3, 3, 3, 4, 4, 4}, {3, 3, 3, 4, 4, 4, 5, 9}, {3, 3, 3, 4, 4, 4, 5, 5, 9, 9},
            {6, 6, 6, 6, 3, 9}, {6, 6, 6, 6, 3, 3, 9, 9}, {8, 8, 8, 8}, {16, 17}, {17},
        };
        for (int[] play : legal) {
            // For example, in {7,7,7,3,3} the three sevens leave 2 cards for 1 attachment, so the
            // attachment is a pair and the two 3s pass the even-leftover check.
            assertTrue(java.util.Arrays.toString(play), code(play) >= 0);
        }
        final int[][] illegal = {
            {3, 5}, {3, 3, 5}, {3, 4, 5, 6}, {11, 12, 13, 14, 15}, {3, 3, 4, 4}, {13, 13, 14, 14, 15, 15},
            {15, 16}, {3, 3, 3, 4, 4, 4, 5}, {6, 6, 6, 6, 3}, {3, 3, 3, 5, 5, 5}, {7, 7, 7, 3, 3, 4},
            {3, 3, 3, 4, 4, 4, 5, 5, 9, 10},
        };
        for (int[] play : illegal) {
            // In {13,13,14,14,15,15} the run stops at the ace, leaving only two pairs in a row; in
            // {3,3,3,4,4,4,5,5,9,10} the single 9 and 10 are odd leftovers where pairs are needed.
            assertEquals(java.util.Arrays.toString(play), -1, code(play));
        }
    }

    @Test
    public void comparesSameKindByMainRankAndBombsAboveAll() {
        assertTrue(GameState.beats(code(9, 9), code(5, 5)));
        assertFalse(GameState.beats(code(5, 5), code(9, 9)));
        assertFalse(GameState.beats(code(9), code(5, 5)));
        assertTrue(GameState.beats(code(4, 4, 4, 3), code(3, 3, 3, 14)));
        assertFalse(GameState.beats(code(4, 5, 6, 7, 8, 9), code(3, 4, 5, 6, 7)));
        assertTrue(GameState.beats(code(4, 4, 4, 5, 5, 5, 3, 9), code(3, 3, 3, 4, 4, 4, 13, 14)));
        assertTrue(GameState.beats(code(3, 3, 3, 3), code(10, 11, 12, 13, 14)));
        assertTrue(GameState.beats(code(9, 9, 9, 9), code(3, 3, 3, 3)));
        assertFalse(GameState.beats(code(3, 3, 3, 3), code(9, 9, 9, 9)));
        // Four nines with two singles are not the bomb shape, so they cannot beat a bomb.
        assertFalse(GameState.beats(code(9, 9, 9, 9, 3, 4), code(3, 3, 3, 3)));
        assertTrue(GameState.beats(code(16, 17), code(15, 15, 15, 15)));
        assertFalse(GameState.beats(code(15, 15, 15, 15), code(16, 17)));
    }

    @Test
    public void userPlayIsRefusedWhenIllegalOrTooLowAndTakenWhenItBeats() {
        lead(1, 9, 9);
        final TextBlock user = hand(0, 3, 5, 5, 13, 13);
        GameState.current = 0;
        GameState.phase = 4;
        raise(user, 3, 5);
        assertFalse(pile.tryPlay(user));
        assertEquals(4, GameState.phase);
        // entries[0] is the 3; raise then takes the second 5, giving a legal pair that is still
        // below the nines.
        user.entries[0].raised = 0;
        raise(user, 5);
        assertFalse(pile.tryPlay(user));
        assertEquals(5, user.cardCount);
        assertEquals(4, GameState.phase);

        for (int i = 0; i < user.cardCount; ++i) {
            user.entries[i].raised = 0;
        }
        GameState.cursor = 4;
        raise(user, 13, 13);
        assertTrue(pile.tryPlay(user));
        assertArrayEquals(new int[] {13, 13}, row(0));
        assertEquals(3, user.cardCount);
        assertEquals(0, user.rankCounts[13 - 3]);
        assertEquals(0, GameState.leader);
        assertEquals(1, GameState.current);
        assertEquals(3, GameState.phase);
        // The cursor was 4 and the hand fell to 3 cards, so it is clamped to the last index, 2.
        assertEquals(2, GameState.cursor);
        assertEquals(1, user.plays);
        assertTrue(user.visible);
    }

    @Test
    public void userPassesWithNothingRaisedUnlessHoldingTheLead() {
        final TextBlock user = hand(0, 3, 4);
        // Seat 0 leads, so nothing raised is no pass: classify of zero cards gives -1 and the play
        // is refused.
        assertFalse(pile.tryPlay(user));
        assertEquals(4, GameState.phase);
        assertEquals(2, user.cardCount);

        lead(2, 8);
        hand(0, 3, 4);
        GameState.phase = 4;
        // A card placed in the user's row shows that the pass blanks the row, since row(0) comes
        // back empty.
        pile.slots[0][0] = new Card(0, 6);
        assertFalse(pile.tryPlay(user));
        assertEquals(3, GameState.phase);
        assertEquals(1, GameState.current);
        assertEquals(0, row(0).length);
        assertFalse(user.visible);
        assertEquals(2, GameState.leader);
    }

    @Test
    public void leadReturnsAfterTwoPasses() {
        players[1].role = 0;
        players[2].role = 1;
        players[0].role = 2;
        hand(1, 5, 9, 9, 9, 12);
        GameState.leader = 1;
        // The whole hand forms no combination and 5 starts no run, so seat 1 leads its lowest
        // single.
        pile.autoPlay(players[1], players);
        assertArrayEquals(new int[] {5}, row(1));
        hand(2, 3, 4);
        pile.autoPlay(players[2], players);
        assertFalse(players[2].visible);
        hand(0, 3, 4);
        assertFalse(pile.tryPlay(players[0]));
        // Passes leave leader unchanged, so seat 1 leads again; 9,9,9,12 is now a whole-hand trio
        // with a single, so it plays out and wins.
        pile.autoPlay(players[1], players);
        assertArrayEquals(new int[] {9, 9, 9, 12}, row(1));
        assertEquals(1, GameState.winner);
        assertTrue(GameState.roundOver);
    }

    @Test
    public void computerBeatsWithTheLowestOfTheKindThenABombAndSparesItsPartner() {
        lead(0, 7, 7);
        final TextBlock computer = hand(1, 5, 5, 9, 9, 12, 12, 3, 3, 3, 3);
        // The lowest pair above 7 is 9,9, so the quad 3s stay in the hand and shift stays 1.
        pile.autoPlay(computer, players);
        assertArrayEquals(new int[] {9, 9}, row(1));
        assertEquals(8, computer.cardCount);
        assertEquals(1, GameState.shift);

        lead(0, 14, 14);
        // No pair is above the aces, so the bomb of 3s goes before the rocket and shift rises to
        // 2.
        pile.autoPlay(hand(1, 5, 5, 3, 3, 3, 3, 16, 17), players);
        assertArrayEquals(new int[] {3, 3, 3, 3}, row(1));
        assertEquals(2, GameState.shift);

        // Seat 1 now leads and neither it nor seat 2 has role 0, so seat 2 passes despite holding
        // a bomb and the rocket.
        pile.autoPlay(hand(2, 8, 8, 8, 8, 16, 17), players);
        assertEquals(0, row(2).length);
        assertFalse(players[2].visible);

        players[2].role = 0;
        players[0].role = 1;
        // No quad above 3 is held, so the rocket goes; after a rocket lead, seat 1 passes even
        // with four 15s.
        pile.autoPlay(hand(2, 5, 16, 17), players);
        assertArrayEquals(new int[] {16, 17}, row(2));
        assertEquals(3, GameState.shift);
        pile.autoPlay(hand(1, 15, 15, 15, 15), players);
        assertFalse(players[1].visible);
    }

    @Test
    public void computerLeadsAStraightOrTheLowestGroup() {
        GameState.leader = 1;
        // 3 to 8 is a run of 6, so find looks for a six-card straight topped by 8.
        pile.autoPlay(hand(1, 3, 4, 5, 6, 7, 8, 10, 10), players);
        assertArrayEquals(new int[] {3, 4, 5, 6, 7, 8}, row(1));
        // Three 4s lead with one single attachment, taken from the lowest other rank, 9.
        pile.autoPlay(hand(1, 4, 4, 4, 9, 11, 11), players);
        assertArrayEquals(new int[] {4, 4, 4, 9}, row(1));
    }

    @Test
    public void computerBidsAboveTheHighestBidOrPasses() {
        final TextBlock strong = hand(1, 16, 17, 15, 15, 14, 3);
        // By rankCounts index: one 17 (4) + one 16 (3) + two 15s (2 each) + one 14 (1) = 12
        // points, a bid of 3.
        pile.autoBid(strong);
        assertEquals(3, strong.bid);
        assertEquals(3, GameState.minBid);
        assertEquals(1, GameState.bidder);

        final TextBlock fair = hand(2, 17, 15, 15, 3);
        // One 17 and two 15s make 8 points, a bid of 2, which is not above minBid 3, so the seat
        // passes with 4.
        pile.autoBid(fair);
        assertEquals(4, fair.bid);
        GameState.minBid = 0;
        pile.autoBid(fair);
        assertEquals(2, fair.bid);
        assertEquals(2, GameState.bidder);
    }

    @Test
    public void sortsByRankThenSuit() {
        final Card[] cards = {new Card(2, 9), new Card(4, 17), new Card(0, 9), new Card(3, 3), new Card(1, 15)};
        // Only the first four cards are sorted, so the 15 in fifth place stays there.
        GameState.sortCards(cards, 4);
        assertEquals(3, cards[0].rank);
        assertEquals(0, cards[1].suit);
        assertEquals(2, cards[2].suit);
        assertEquals(17, cards[3].rank);
        assertEquals(15, cards[4].rank);
    }

    @Test(timeout = 2000)
    public void splitReturnsEveryPiece() {
        // A trailing separator gives a final empty piece; a separator that is not found gives the
        // whole string.
        assertArrayEquals(new String[] {"a", "b", ""}, TextBlock.split("a|b|", "|"));
        assertArrayEquals(new String[] {"one"}, TextBlock.split("one", "<br>\n"));
    }
}
