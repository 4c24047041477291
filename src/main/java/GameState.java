/**
 * The round's state and the rules of the three-handed Landlord game: recognising and comparing
 * card combinations, the user's plays and passes, and the computer players' bids and plays.
 * A combination is coded as (shape * 18 + main rank), where the shape holds the group size g
 * (1 to 4 cards of a rank), the run length k (consecutive ranks) and the attachments s (0 none,
 * 1 singles, 2 pairs).
 */
public final class GameState {
    /**
     * The screen or the step of the round that GameLoop and GameDisplay are in.
     */
    public static int phase;
    public static int cursor;
    public static int minBid;
    public static int shift = 1;
    public static int bidder;
    public static int winner;
    public static int current;
    public static int leader;
    public static boolean pending;
    public static boolean roundOver;

    private static final int INVALID = -1;
    private static final int ROCKET = 0;
    private static final int BOMB_SHAPE = shape(4, 1, 0);

    /**
     * Each seat's play on the table. A card shows where blank is 0.
     */
    public Card[][] slots = new Card[3][20];

    public GameState() {
    }

    private static int shape(final int g, final int k, final int s) {
        return (g * 21 + k) * 3 + s;
    }

    /**
     * Orders the first count cards by rank, then by suit.
     */
    public static void sortCards(final Card[] cards, final int count) {
        for (int i = 1; i < count; ++i) {
            final Card card = cards[i];
            int j = i - 1;
            while (j >= 0 && (cards[j].rank > card.rank || (cards[j].rank == card.rank && cards[j].suit > card.suit))) {
                cards[j + 1] = cards[j];
                --j;
            }
            cards[j + 1] = card;
        }
    }

    /**
     * Counts the cards of each rank (3 to 17) in the hand, or only the raised ones.
     */
    private static int[] count(final TextBlock player, final boolean raisedOnly) {
        final int[] counts = new int[18];
        for (int i = 0; i < player.cardCount; ++i) {
            if (!raisedOnly || player.entries[i].raised == 1) {
                ++counts[player.entries[i].rank];
            }
        }
        return counts;
    }

    /**
     * Returns the code of the combination that n cards with these rank counts form, or INVALID.
     */
    static int classify(final int[] counts, final int n) {
        if (n == 2 && counts[16] == 1 && counts[17] == 1) {
            return ROCKET;
        }
        for (int g = 4; g >= 1; --g) {
            for (int top = 17; top >= 3; --top) {
                int run = 0;
                while (top - run >= 3 && counts[top - run] >= g) {
                    ++run;
                }
                // Runs of more than one rank end at the ace at most; quads never run.
                if (top > 14 || g == 4) {
                    run = Math.min(run, 1);
                }
                for (int k = run; k >= 1; --k) {
                    final int rest = n - g * k;
                    final int attached = g == 3 ? k : (g == 4 ? 2 : 0);
                    int s = INVALID;
                    if (rest == 0 && (k == 1 || g == 3 || (g == 2 && k >= 3) || (g == 1 && k >= 5))) {
                        s = 0;
                    }
                    else if (attached > 0 && rest == attached) {
                        s = 1;
                    }
                    else if (attached > 0 && rest == 2 * attached) {
                        s = 2;
                        for (int r = 3; r <= 17; ++r) {
                            final int left = counts[r] - (r <= top && r > top - k ? g : 0);
                            if (left % 2 != 0) {
                                s = INVALID;
                            }
                        }
                    }
                    if (s != INVALID) {
                        return shape(g, k, s) * 18 + top;
                    }
                }
            }
        }
        return INVALID;
    }

    private static boolean isBomb(final int code) {
        return code == ROCKET || code / 18 == BOMB_SHAPE;
    }

    /**
     * Whether a play beats the leading one: the same kind with a higher main rank, a bomb over any
     * lower bomb or other play, the rocket over all.
     */
    static boolean beats(final int code, final int lead) {
        if (code == INVALID || lead == ROCKET) {
            return false;
        }
        if (code == ROCKET) {
            return true;
        }
        if (code / 18 == BOMB_SHAPE && lead / 18 != BOMB_SHAPE) {
            return true;
        }
        return code / 18 == lead / 18 && code % 18 > lead % 18;
    }

    /**
     * The code of the play that leads the trick, as it lies on the table.
     */
    private int leadCode() {
        final int[] counts = new int[18];
        int n = 0;
        for (int i = 0; i < 20; ++i) {
            if (this.slots[leader][i].blank == 0) {
                ++counts[this.slots[leader][i].rank];
                ++n;
            }
        }
        return classify(counts, n);
    }

    /**
     * Fills need with the lowest combination of the shape (g, k, s) in the hand counts whose main
     * rank is at least from. Attachments come from the lowest other ranks.
     */
    private static boolean find(final int[] counts, final int[] need, final int g, final int k, final int s, final int from) {
        for (int top = Math.max(from, k + 2); top <= (k > 1 ? 14 : 17); ++top) {
            for (int r = 3; r <= 17; ++r) {
                need[r] = 0;
            }
            boolean found = true;
            for (int r = top - k + 1; r <= top; ++r) {
                need[r] = g;
                found &= counts[r] >= g;
            }
            int attached = s == 0 ? 0 : (g == 3 ? k : 2);
            for (int r = 3; r <= 17 && attached > 0; ++r) {
                if (need[r] == 0 && counts[r] >= s) {
                    need[r] = s;
                    --attached;
                }
            }
            if (found && attached == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A computer's bid in its turn, judged by its high cards and bombs: bid is set to a value above
     * minBid, or to 4 for a pass.
     */
    public final void autoBid(final TextBlock player) {
        final int[] flags = player.rankCounts;
        int points = flags[14] * 4 + flags[13] * 3 + flags[12] * 2 + flags[11];
        for (int i = 0; i < 13; ++i) {
            if (flags[i] == 4) {
                points += 4;
            }
        }
        final int bid = points >= 12 ? 3 : (points >= 8 ? 2 : (points >= 5 ? 1 : 0));
        if (bid > minBid) {
            player.bid = bid;
            minBid = bid;
            bidder = player.seat;
        }
        else {
            player.bid = 4;
        }
    }

    /**
     * The user's turn: plays the raised cards when they form a legal combination that beats the
     * leading play (any legal one when the user leads), or passes when none are raised and another
     * seat leads. Returns true for a play.
     */
    public final boolean tryPlay(final TextBlock player) {
        final int[] counts = count(player, true);
        int n = 0;
        for (int r = 3; r <= 17; ++r) {
            n += counts[r];
        }
        final boolean leads = leader == player.seat;
        final int code = classify(counts, n);
        if (n == 0 && !leads) {
            this.pass(player);
        }
        else if (code == INVALID || (!leads && !beats(code, this.leadCode()))) {
            return false;
        }
        else {
            this.play(player);
        }
        current = 1;
        phase = roundOver ? 10 : 3;
        if (cursor > player.cardCount - 1) {
            cursor = Math.max(player.cardCount - 1, 0);
        }
        return n > 0;
    }

    /**
     * A computer's turn: leads when it holds the lead, otherwise beats the leading play with the
     * lowest combination of its kind, a bomb or the rocket only when nothing else does, and
     * passes when it cannot or when its partner leads.
     */
    public final void autoPlay(final TextBlock player, final TextBlock[] players) {
        final int[] counts = count(player, false);
        final int[] need = new int[18];
        boolean found = false;
        if (leader == player.seat) {
            int low = 3;
            while (counts[low] == 0) {
                ++low;
            }
            int run = 0;
            while (low + run <= 14 && counts[low + run] > 0) {
                ++run;
            }
            if (classify(counts, player.cardCount) != INVALID) {
                System.arraycopy(counts, 0, need, 0, 18);
                found = true;
            }
            else if (run >= 5) {
                found = find(counts, need, 1, run, 0, low + run - 1);
            }
            else {
                final int g = counts[low];
                found = (g == 3 && (find(counts, need, 3, 1, 1, low) || find(counts, need, 3, 1, 2, low)))
                        || find(counts, need, g, 1, 0, low);
            }
        }
        else if (player.role == 0 || players[leader].role == 0) {
            final int lead = this.leadCode();
            if (lead != ROCKET) {
                final int shape = lead / 18;
                found = find(counts, need, shape / 3 / 21, shape / 3 % 21, shape % 3, lead % 18 + 1);
                if (!found && shape != BOMB_SHAPE) {
                    found = find(counts, need, 4, 1, 0, 3);
                }
                if (!found && counts[16] == 1 && counts[17] == 1) {
                    for (int r = 3; r <= 17; ++r) {
                        need[r] = r >= 16 ? 1 : 0;
                    }
                    found = true;
                }
            }
        }
        if (found) {
            for (int i = 0; i < player.cardCount; ++i) {
                final Card card = player.entries[i];
                card.raised = need[card.rank] > 0 ? 1 : 0;
                if (card.raised == 1) {
                    --need[card.rank];
                }
            }
            this.play(player);
        }
        else {
            this.pass(player);
        }
    }

    /**
     * Moves the raised cards from the hand to the seat's row on the table.
     */
    private void play(final TextBlock player) {
        final int seat = player.seat;
        final int[] counts = count(player, true);
        int played = 0;
        int kept = 0;
        for (int i = 0; i < player.cardCount; ++i) {
            final Card card = player.entries[i];
            if (card.raised == 1) {
                this.slots[seat][played++] = card.copy();
                --player.rankCounts[card.rank - 3];
            }
            else {
                player.entries[kept++] = card;
            }
        }
        for (int i = played; i < 20; ++i) {
            this.slots[seat][i].blank = 1;
        }
        player.cardCount = kept;
        player.visible = true;
        ++player.plays;
        leader = seat;
        if (isBomb(classify(counts, played))) {
            ++shift;
        }
        if (kept == 0) {
            winner = seat;
            roundOver = true;
        }
    }

    private void pass(final TextBlock player) {
        for (int i = 0; i < 20; ++i) {
            this.slots[player.seat][i].blank = 1;
        }
        player.visible = false;
    }
}
