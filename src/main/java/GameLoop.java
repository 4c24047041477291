/*
 * Runs a three-seat card game one frame at a time. run() deals, drives bidding, lets pile.autoBid
 * and pile.autoPlay act for seats 1 and 2, and starts scoring, while player 0 acts through one
 * consumed key per frame and through taps that reach onPointerPressed. Everything hangs on
 * GameState.phase: its number picks the step run() takes and how keys and taps are read, and
 * handlers move on by assigning it or by calling table.setPhase. Round data lives in static
 * GameState fields (minBid, bidder, winner, current, cursor, shift) and in the model's players,
 * pile, deck and kitty. updateScores turns a finished round into score changes and writes player
 * 0's total to a record store, which loadRecord reads back on phase 85.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds no round data of its own beyond two tap trackers and two static flags. All other state is
 * read from and written to model and GameState, so every method here needs model set first.
 */
public final class GameLoop implements Runnable {
    /**
     * Every method dereferences this without a null check, so it must be assigned before run
     * starts or any tap is delivered.
     */
    public Game model;
    /**
     * Set true when a round's result is ready and on leaving the result screen. Phase 91 reads it
     * to play the result sound once, and the deal in phase 0 clears it.
     */
    public static boolean resultPending;
    /**
     * Shared frame counter. It paces automated turns in phase 3, where a seat acts when tick % 15
     * == 0, and gates leaving phase 91 until it reaches 40.
     */
    private static int tick;
    /**
     * Choice from the previous tap on the phase 84 screen, or -1 when there is none, so that a
     * repeat tap on the same item can be told apart from a first tap.
     */
    private int lastMenuIndex;
    /**
     * Bid value from the previous tap on the bid row, or -1. Like lastMenuIndex, it turns a second
     * tap on the same value into a confirm.
     */
    private int lastBid;
    
    static {
        GameLoop.resultPending = false;
        // Starting at 1, the first automated move in phase 3 comes when tick has counted up to 15,
        // about 1.5 s at the 100 ms frame target.
        GameLoop.tick = 1;
    }
    
    /**
     * Both trackers start at -1, a value no tap can produce, so the first tap on any item or bid
     * only selects it.
     */
    public GameLoop() {
        // bidChoice is at least 1 after any bid tap, so -1 never matches it.
        this.lastBid = -1;
        this.lastMenuIndex = -1;
    }
    
    // Applies the stake of the finished round to each player's total.
    private void updateScores() {
        // This lowers shift on every call, and the totals below are added to. Callers run this
        // once per round and move on with setPhase(91) right after.
        --GameState.shift;
        // The amount is the stake per share. Phase 0 and the game-over reset set shift to 1, so
        // the decrement makes it 0 and amount equals minBid: minBid 2 gives amount 2. If minBid is
        // still 0, every gain below is 0.
        final int amount = GameState.minBid << GameState.shift;
        // winner and bidder pick the branch. When they match, the bidder gains twice the stake and
        // the other two each lose one stake. Otherwise the bidder loses twice the stake and each
        // other player gains one. Each row sums to zero: stake 3 gives +6, -3, -3.
        if (GameState.winner == 0) {
            if (GameState.bidder == 0) {
                // A check of plays doubles every share again. Here it checks for both other players
                // at 0; in the branches where the bidder loses, it checks for the bidder at 1.
                // With stake 3 this row gives +12, -6, -6.
                if (this.model.players[1].plays == 0 && this.model.players[2].plays == 0) {
                    // amount << 1 << 1 is four shares. The bidder takes what the two doubled
                    // opponents lose.
                    this.model.players[0].gain = (amount << 1 << 1);
                    this.model.players[1].gain = -(amount << 1);
                    this.model.players[2].gain = -(amount << 1);
                }
                else {
                    this.model.players[0].gain = (amount << 1);
                    this.model.players[1].gain = -amount;
                    this.model.players[2].gain = -amount;
                }
            }
            else if (GameState.bidder == 1) {
                // The bidder is seat 1 and the winner is seat 0, so this is a losing row for the
                // bidder, and the doubling looks at the bidder's own plays.
                if (this.model.players[1].plays == 1) {
                    this.model.players[0].gain = (amount << 1);
                    // (-amount) << 2 equals -(amount << 2) in two's complement, so this is the
                    // same four-share loss as the other rows.
                    this.model.players[1].gain = (-amount << 1 << 1);
                    this.model.players[2].gain = (amount << 1);
                }
                else {
                    this.model.players[0].gain = amount;
                    this.model.players[1].gain = -(amount << 1);
                    this.model.players[2].gain = amount;
                }
            }
            else if (GameState.bidder == 2) {
                if (this.model.players[2].plays == 1) {
                    this.model.players[0].gain = (amount << 1);
                    this.model.players[1].gain = (amount << 1);
                    this.model.players[2].gain = (-amount << 1 << 1);
                }
                else {
                    this.model.players[0].gain = amount;
                    this.model.players[1].gain = amount;
                    this.model.players[2].gain = -(amount << 1);
                }
            }
        }
        else if (GameState.winner == 1) {
            if (GameState.bidder == 0) {
                if (this.model.players[0].plays == 1) {
                    this.model.players[0].gain = (-amount << 1 << 1);
                    this.model.players[1].gain = (amount << 1);
                    this.model.players[2].gain = (amount << 1);
                }
                else {
                    this.model.players[0].gain = -(amount << 1);
                    this.model.players[1].gain = amount;
                    this.model.players[2].gain = amount;
                }
            }
            else if (GameState.bidder == 1) {
                // Bidder 1 won, so the doubling asks whether both other seats, 0 and 2, still have
                // plays at 0.
                if (this.model.players[0].plays == 0 && this.model.players[2].plays == 0) {
                    this.model.players[0].gain = -(amount << 1);
                    this.model.players[1].gain = (amount << 1 << 1);
                    this.model.players[2].gain = -(amount << 1);
                }
                else {
                    this.model.players[0].gain = -amount;
                    this.model.players[1].gain = (amount << 1);
                    this.model.players[2].gain = -amount;
                }
            }
            else if (GameState.bidder == 2) {
                if (this.model.players[2].plays == 1) {
                    this.model.players[0].gain = (amount << 1);
                    this.model.players[1].gain = (amount << 1);
                    this.model.players[2].gain = (-amount << 1 << 1);
                }
                else {
                    this.model.players[0].gain = amount;
                    this.model.players[1].gain = amount;
                    this.model.players[2].gain = -(amount << 1);
                }
            }
        }
        else if (GameState.winner == 2) {
            if (GameState.bidder == 0) {
                if (this.model.players[0].plays == 1) {
                    this.model.players[0].gain = (-amount << 1 << 1);
                    this.model.players[1].gain = (amount << 1);
                    this.model.players[2].gain = (amount << 1);
                }
                else {
                    this.model.players[0].gain = -(amount << 1);
                    this.model.players[1].gain = amount;
                    this.model.players[2].gain = amount;
                }
            }
            else if (GameState.bidder == 1) {
                if (this.model.players[1].plays == 1) {
                    this.model.players[0].gain = (amount << 1);
                    this.model.players[1].gain = (-amount << 1 << 1);
                    this.model.players[2].gain = (amount << 1);
                }
                else {
                    this.model.players[0].gain = amount;
                    this.model.players[1].gain = -(amount << 1);
                    this.model.players[2].gain = amount;
                }
            }
            else if (GameState.bidder == 2) {
                // Bidder 2 won. Seats 0 and 1 are checked for plays at 0 to decide between the
                // four-share and two-share rows.
                if (this.model.players[0].plays == 0 && this.model.players[1].plays == 0) {
                    this.model.players[0].gain = -(amount << 1);
                    this.model.players[1].gain = -(amount << 1);
                    this.model.players[2].gain = (amount << 1 << 1);
                }
                else {
                    this.model.players[0].gain = -amount;
                    this.model.players[1].gain = -amount;
                    this.model.players[2].gain = (amount << 1);
                }
            }
        }
        // gain holds this round's change, and score is the running total it is added to.
        this.model.players[0].score += this.model.players[0].gain;
        this.model.players[1].score += this.model.players[1].gain;
        this.model.players[2].score += this.model.players[2].gain;
        // Clamping can break the zero sum. A player at 5 who loses 12 ends at 0, not -7.
        for (int i = 0; i < 3; ++i) {
            if (this.model.players[i].score < 0L) {
                this.model.players[i].score = 0L;
            }
            else if (this.model.players[i].score > 99999999L) {
                this.model.players[i].score = 99999999L;
            }
        }
        // Only player 0's total is written to storage. Seats 1 and 2 are reset to 50 on game over
        // instead.
        this.saveRecord(this.model.players[0]);
        // Sets blank to 1 on all 60 pile slots, the same step the game-over reset takes.
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 20; ++j) {
                this.model.pile.slots[i][j].blank = 1;
            }
        }
        // Phase 3 reads this to make seats 1 and 2 visible again and then clears it.
        GameState.pending = true;
        // Only seat 1 or 2 reaching 0 ends the game. Player 0 at 0 plays on. run() sees gameOver
        // on its next frame and resets to phase 97.
        if (this.model.players[1].score == 0L || this.model.players[2].score == 0L) {
            this.model.gameOver = true;
        }
    }
    
    /**
     * Reads the saved total from the first record of the "Landlord_Save" store into
     * textBlock.score. The store is opened without being created. A missing store, an empty store
     * or a record that does not parse as a long leaves score unchanged, and any opened store is
     * closed in every case.
     */
    private void loadRecord(final TextBlock textBlock) {
        RecordStore open = null;
        try {
            // Passing false means a missing store raises an exception, which the catches below
            // absorb, instead of creating an empty store.
            open = RecordStore.openRecordStore("Landlord_Save", false);
            if (open != null && open.getNumRecords() > 0) {
                // Record id 1 is the first record added, and saveRecord keeps the score in that
                // single record.
                final byte[] record = open.getRecord(1);
                // The default charset is used here as in saveRecord's getBytes, so the two sides
                // agree on how digits are encoded.
                textBlock.score = Long.parseLong(new String(record));
            }
        }
        catch (RecordStoreException ex) {}
        catch (Exception ex2) {}
        finally {
            // open stays null when openRecordStore threw, so only a store that actually opened
            // gets closed.
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (RecordStoreException ex3) {}
            }
        }
    }
    
    /**
     * Writes textBlock.score as text to the first record of the "Landlord_Save" store, where
     * loadRecord reads it. The store is created when missing, and closed in every case.
     */
    private void saveRecord(final TextBlock textBlock) {
        RecordStore open = null;
        try {
            // true creates the store on first save, so loadRecord finds a record after any save
            // has run.
            open = RecordStore.openRecordStore("Landlord_Save", true);
            final byte[] record = Long.toString(textBlock.score).getBytes();
            // Overwriting record 1 when it exists keeps the store at one record, instead of adding
            // a new one per round.
            if (open.getNumRecords() > 0) {
                open.setRecord(1, record, 0, record.length);
            }
            else {
                open.addRecord(record, 0, record.length);
            }
        }
        catch (RecordStoreException ex) {}
        finally {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (RecordStoreException ex3) {}
            }
        }
    }
    
    /**
     * Acts on the fire key for the current phase. It is also reached from the bottom-right tap on
     * the phase 86, 95 and 96 screens. Phases with no case here ignore fire.
     */
    private void dispatchState() {
        switch (GameState.phase) {
            case 10: {
                // Moving straight to 91 keeps a second fire press in phase 10 from scoring the
                // same round twice.
                this.updateScores();
                this.model.table.setPhase(91);
                break;
            }
            case 84: {
                // Leaving the phase 84 screen for phase 0 makes the next run() frame deal a new
                // round.
                this.model.table.setPhase(0);
                break;
            }
            // Confirms bidChoice for player 0 and records it as its bid. A value of 4 leaves minBid
            // and bidder as they were.
            case 2: {
                // Setting phase 1 hands control back to run(), which gives the next turn to seat
                // bidTurn % 3. These steps must stay in line with the double-tap confirm in
                // onPointerPressed.
                GameState.phase = 1;
                this.model.bidTurn++;
                this.model.bidCount++;
                this.model.players[0].bid = this.model.bidChoice;
                // 4 is only reachable once minBid is above 0, because both the right key and the
                // tap handler cap the choice at 3 while minBid is 0. It is stored in bid without
                // changing minBid or bidder.
                if (this.model.bidChoice != 4) {
                    GameState.minBid = this.model.bidChoice;
                    GameState.bidder = 0;
                    break;
                }
                break;
            }
            case 4: {
                // Fire plays the cards whose raised flag is set. The sound is only requested when
                // tryPlay accepts the play.
                if (this.model.pile.tryPlay(this.model.players[0])) {
                    this.model.playSound(0, 1);
                    break;
                }
                break;
            }
            case 11: {
                // Phase 11 is entered when bidding ends. Phase 3 lets run() start taking turns
                // from the bidder.
                GameState.phase = 3;
                break;
            }
            case 95:
            case 96: {
                // Leaving a scrolled screen rewinds it, so it opens at the top next time.
                this.model.scrollLine = 0;
                this.model.table.setPhase(97);
                break;
            }
            case 5: {
                // Fire runs the action of the highlighted button: 0 goes to phase 7, 1 to 97 and 2
                // to 93. This table is repeated in the tap handler for phase 5.
                switch (this.model.menuButton) {
                    case 0: {
                        this.model.table.setPhase(7);
                        break;
                    }
                    case 1: {
                        this.model.table.setPhase(97);
                        break;
                    }
                    case 2: {
                        this.model.table.setPhase(93);
                        break;
                    }
                }
                break;
            }
            case 91: {
                this.model.players[0].visible = true;
                // tick counts frames in phase 91, so fire is ignored until tick reaches 40.
                if (GameLoop.tick >= 40) {
                    GameLoop.resultPending = true;
                    // The starting seat rotates 0, 1, 2, 0, so the next deal and bid start one
                    // seat later.
                    this.model.startPlayer = (this.model.startPlayer + 1) % 3;
                    this.model.table.setPhase(0);
                    // tick -1 is where the next round's automated turns count up from, so the
                    // first one comes after 16 frames.
                    GameLoop.tick = -1;
                    break;
                }
                break;
            }
            case 87: {
                // Fire on phase 87 keeps sound on. The soft-middle key and the bottom-right tap
                // choose the muted path.
                this.model.soundOn = true;
                this.model.table.setPhase(97);
                break;
            }
            case 93: {
                // quitting is set and phase 93 re-entered through setPhase.
                this.model.quitting = true;
                this.model.table.setPhase(93);
                break;
            }
            case 97: {
                // Clearing showHints before opening a menu entry matches the soft-left and tap
                // paths into handleMenuKey.
                this.model.showHints = false;
                this.handleMenuKey();
                break;
            }
            case 94:
            case 86: {
                // Same exit as phases 95 and 96, with the scroll position reset before returning
                // to the menu.
                this.model.scrollLine = 0;
                this.model.table.setPhase(97);
                break;
            }
        }
    }
    
    /**
     * Opens the screen that Game.menuActions gives for the current choice. choice must be a
     * valid index into that table, and table values outside 0..5 do nothing.
     */
    private void handleMenuKey() {
        // Only the phase 97 paths call this, and there choice wraps within 0..4, so only
        // menuActions[0] to menuActions[4] are ever read. Table value 0 leads to phase 84, 1 to
        // 96, 2 to 95, 3 to 86, 4 to 94 and 5 to 93.
        switch (Game.menuActions[this.model.choice]) {
            case 0: {
                this.model.table.setPhase(84);
                break;
            }
            case 1: {
                this.model.table.setPhase(96);
                break;
            }
            case 2: {
                this.model.table.setPhase(95);
                break;
            }
            case 3: {
                this.model.table.setPhase(86);
                break;
            }
            case 4: {
                this.model.table.setPhase(94);
                break;
            }
            case 5: {
                this.model.table.setPhase(93);
                break;
            }
        }
    }
    
    /**
     * Tap coordinates are tested against fixed rectangles on a 640 by 360 layout. All bounds are
     * strict, so a tap exactly on an edge misses.
     */
    public final void onPointerPressed(final int x, final int y) {
        // The phase 85 check sits outside the switch, so any tap inside the screen loads the saved
        // score before the switch below runs.
        if (GameState.phase == 85 && x < 640 && x > 0 && y > 0 && y < 360) {
            this.loadRecord(this.model.players[0]);
            this.model.table.setPhase(87);
        }
        switch (GameState.phase) {
            case 84: {
                // Six buttons in two rows of three set choice 0..5, row by row.
                if (x > 203 && x < 277 && y > 140 && y < 232) {
                    this.model.choice = 0;
                }
                else if (x > 340 && x < 414 && y > 140 && y < 232) {
                    this.model.choice = 1;
                }
                else if (x > 477 && x < 551 && y > 140 && y < 232) {
                    this.model.choice = 2;
                }
                else if (x > 203 && x < 277 && y > 243 && y < 333) {
                    this.model.choice = 3;
                }
                else if (x > 340 && x < 414 && y > 243 && y < 333) {
                    this.model.choice = 4;
                }
                else if (x > 477 && x < 551 && y > 243 && y < 333) {
                    this.model.choice = 5;
                }
                else if (x > 0 && x < 60 && y > 300 && y < 360) {
                    this.model.table.setPhase(0);
                }
                else {
                    // The bottom-right corner returns to the menu. Any other miss clears
                    // lastMenuIndex, so a later tap must select and confirm again.
                    if (x > 580 && x < 640 && y > 300 && y < 360) {
                        this.model.table.setPhase(97);
                        return;
                    }
                    this.lastMenuIndex = -1;
                    return;
                }
                // a second tap on the same item confirms it
                if (this.lastMenuIndex == this.model.choice) {
                    this.model.table.setPhase(0);
                    this.lastMenuIndex = -1;
                    return;
                }
                this.lastMenuIndex = this.model.choice;
                return;
            }
            case 87: {
                // The two bottom corners mirror the soft-left and soft-middle keys: the left keeps
                // sound on, and the right mutes and sets volume to 0.
                if (x > 0 && x < 60 && y > 300 && y < 360) {
                    this.model.soundOn = true;
                    this.model.table.setPhase(97);
                    return;
                }
                if (x > 580 && x < 640 && y > 300 && y < 360) {
                    this.model.soundOn = false;
                    this.model.table.setPhase(97);
                    this.model.volume = 0;
                }
                return;
            }
            // Three screens share this case. Each keeps its own extra controls, and the
            // bottom-right corner calls dispatchState, which returns to phase 97 for all three.
            case 86:
            case 95:
            case 96: {
                if (GameState.phase == 95) {
                    // Five bars 15 px wide at a 17 px pitch, each 4 px taller than the last, set
                    // volume 1..5 and turn soundOn on.
                    if (x > 320 && x < 335 && y > 160 && y < 160 + 15) {
                        this.model.volume = 1;
                        this.model.soundOn = true;
                    }
                    else if (x > 337 && x < 352 && y > 160 - 4 && y < 160 + 15) {
                        this.model.volume = 2;
                        this.model.soundOn = true;
                    }
                    else if (x > 354 && x < 369 && y > 160 - 8 && y < 160 + 15) {
                        this.model.volume = 3;
                        this.model.soundOn = true;
                    }
                    else if (x > 371 && x < 386 && y > 160 - 12 && y < 160 + 15) {
                        this.model.volume = 4;
                        this.model.soundOn = true;
                    }
                    else if (x > 388 && x < 403 && y > 160 - 16 && y < 160 + 15) {
                        this.model.volume = 5;
                        this.model.soundOn = true;
                    }
                    else if (x <= 580 || x >= 640 || y <= 300 || y >= 360) {
                        this.model.volume = 0;
                        this.model.soundOn = false;
                    }
                }
                if (GameState.phase == 96) {
                    // Two tap areas in the rightmost 40 px scroll the info text, the one at y
                    // 100..125 up a line and the one at y 250..275 down a line.
                    if (x > 640 - 40 && x < 640 && y > 100 && y < 125) {
                        this.scrollStep(this.model.infoText.length, false);
                    }
                    else if (x > 640 - 40 && x < 640 && y > 250 && y < 275) {
                        this.scrollStep(this.model.infoText.length, true);
                    }
                }
                if (x > 580 && x < 640 && y > 300 && y < 360) {
                    this.dispatchState();
                }
                return;
            }
            case 5: {
                // Three buttons along the bottom pick menuButton 0..2, and the matching action runs
                // right away. A tap that misses them does nothing.
                if (x > 27 && x < 186 && y > 312 && y < 360) {
                    this.model.menuButton = 0;
                }
                else if (x > 240 && x < 400 && y > 312 && y < 360) {
                    this.model.menuButton = 1;
                }
                else if (x > 453 && x < 612 && y > 312 && y < 360) {
                    this.model.menuButton = 2;
                }
                else {
                    // A miss leaves without the bid row check below.
                    break;
                }
                // Same button table as dispatchState case 5, run on the tap that selected the
                // button.
                switch (this.model.menuButton) {
                    case 0: {
                        this.model.table.setPhase(7);
                        break;
                    }
                    case 1: {
                        this.model.table.setPhase(97);
                        break;
                    }
                    case 2: {
                        this.model.table.setPhase(93);
                        break;
                    }
                }
                // falls through to the bid row check
            }
            // A button tap in phase 5 also reaches this bid row test. The two areas do not overlap
            // in y, so one tap cannot hit both.
            case 2: {
                // The bid row spans x 160..440 and y 224..259. Each value is 69 px wide: x 300
                // gives (300 - 160) / 69 + 1 = 3. The caps then limit this to 3 with no bid yet,
                // or to 4 after one, and it is raised to at least minBid + 1.
                if (x > 640 * 2 / 8 && x < 440 && y > 192 + 32 && y < 192 + 32 + 35) {
                    this.model.bidChoice = (x - 640 * 2 / 8) / 69 + 1;
                    if (GameState.minBid == 0 && this.model.bidChoice > 3) {
                        this.model.bidChoice = 3;
                    }
                    else if (GameState.minBid > 0 && this.model.bidChoice > 4) {
                        this.model.bidChoice = 4;
                    }
                    else if (this.model.bidChoice < GameState.minBid + 1) {
                        this.model.bidChoice = GameState.minBid + 1;
                    }
                    // A second tap on the same value confirms it with the same steps as the fire
                    // key. The tracker is then cleared so the next bid needs two taps again.
                    if (this.lastBid == this.model.bidChoice) {
                        GameState.phase = 1;
                        ++this.model.bidTurn;
                        ++this.model.bidCount;
                        this.model.players[0].bid = this.model.bidChoice;
                        if (this.model.bidChoice != 4) {
                            GameState.minBid = this.model.bidChoice;
                            GameState.bidder = 0;
                        }
                        this.lastBid = -1;
                        break;
                    }
                    this.lastBid = this.model.bidChoice;
                    break;
                }
                break;
            }
            // Phase 6, right after the deal, shares the card tap handling of the player's turn, so
            // cards can be raised before play begins.
            case 4:
            case 6: {
                // The hand starts where GameDisplay draws it, and cards step 21 px. The card index
                // comes from the offset: 42 px in gives card 2.
                final int handLeft = 640 / 2 - 11 * this.model.players[0].cardCount;
                if (x > handLeft && x < handLeft + 21 * this.model.players[0].cardCount && y > 275 && y < 320) {
                    GameState.cursor = (x - handLeft) / 21;
                    // Tapping a card flips its raised flag between 0 and 1.
                    if (this.model.players[0].entries[GameState.cursor].raised == 0) {
                        this.model.players[0].entries[GameState.cursor].raised = 1;
                    }
                    else {
                        this.model.players[0].entries[GameState.cursor].raised = 0;
                    }
                }
                else if (x > 0 && x < 640 && y > 0 && y < 275) {
                    // A tap above the hand tries to play the cards whose raised flag is set.
                    if (this.model.pile.tryPlay(this.model.players[0])) {
                        this.model.playSound(0, 1);
                    }
                }
                else if (x > 570 && x < 640 && y > 324 && y < 360) {
                    this.model.table.setPhase(5);
                }
                break;
            }
            case 93: {
                // Bottom-left confirms quitting. Bottom-right returns to the menu and, as on phase
                // 87, mutes and sets volume 0.
                if (x > 0 && x < 60 && y > 300 && y < 360) {
                    this.model.quitting = true;
                    this.model.table.setPhase(93);
                    break;
                }
                if (x > 580 && x < 640 && y > 300 && y < 360) {
                    this.model.soundOn = false;
                    this.model.table.setPhase(97);
                    this.model.volume = 0;
                    break;
                }
                break;
            }
            case 91: {
                // The same 40-frame gate as the fire key applies, but any tap on the screen
                // counts.
                if (x > 0 && x < 640 && y > 0 && y < 360 && GameLoop.tick >= 40) {
                    GameLoop.resultPending = true;
                    this.model.startPlayer = (this.model.startPlayer + 1) % 3;
                    this.model.table.setPhase(0);
                    GameLoop.tick = -1;
                    break;
                }
                break;
            }
            case 10: {
                // Any tap scores the round. The move to 91 keeps a later tap from scoring it
                // again.
                if (x > 0 && x < 640 && y > 0 && y < 360) {
                    this.updateScores();
                    this.model.table.setPhase(91);
                    break;
                }
                break;
            }
            case 7:
            case 8:
            case 11: {
                // Phases 7, 8 and 11 all resume play in phase 3 on any tap.
                if (x > 0 && x < 640 && y > 0 && y < 360) {
                    GameState.phase = 3;
                    break;
                }
                break;
            }
            case 0:
            case 1:
            case 3: {
                // Dealing, bidding by seats 1 and 2, and automated turns run from run() without
                // player input, so taps are dropped.
                return;
            }
            case 97: {
                // The left and right arrows step choice through 0..4 with wrap, and the centre
                // button opens the chosen entry.
                if (x > 225 && x < 260 && y > 242 && y < 346) {
                    --this.model.choice;
                    if (this.model.choice < 0) {
                        this.model.choice = 4;
                    }
                }
                else if (x > 375 && x < 405 && y > 310 && y < 346) {
                    ++this.model.choice;
                    if (this.model.choice > 4) {
                        this.model.choice = 0;
                    }
                }
                else if (x > 260 && x < 370 && y > 310 && y < 342) {
                    this.model.showHints = false;
                    this.handleMenuKey();
                }
                return;
            }
        }
    }
    
    /**
     * Runs until model.running is false. Each frame runs the step for the current phase, the
     * game-over reset, at most one key, the speech timer and the frame counter, then refreshes the
     * table and sleeps.
     */
    @Override
    public final void run() {
        // One pass per frame, aiming at 100 ms, until model.running goes false. The loop then
        // clears model.thread and quits.
        while (this.model.running) {
            // Measured before any work so the sleep below can subtract this frame's cost.
            final long frameStart = System.currentTimeMillis();
            final Deck deck = this.model.deck;
            if (GameState.phase == 0) {
                // shift 1 is what updateScores expects, so the round's stake equals minBid.
                GameState.shift = 1;
                // bidTurn starts at startPlayer, so bidTurn % 3 gives the seat whose turn it
                // is during bidding.
                this.model.bidTurn = this.model.startPlayer;
                this.model.bidCount = 0;
                GameState.minBid = 0;
                this.model.bidCount = 0;
                // roundOver is cleared before play. Phase 3 checks it after each automated move to
                // end the round.
                GameState.roundOver = false;
                GameState.cursor = 0;
                this.model.dealt = 0;
                // Shuffling before the deal gives each round a new order for deck.cards, from
                // which the three hands and the kitty are taken.
                deck.shuffle();
                this.model.players[0].reset();
                this.model.players[1].reset();
                this.model.players[2].reset();
                // Each round gets 60 fresh Card(1) objects, so no slot keeps a card object from
                // the previous round.
                for (int i = 0; i < 3; ++i) {
                    for (int j = 0; j < 20; ++j) {
                        this.model.pile.slots[i][j] = new Card(1);
                    }
                }
                // deal 17 cards each, starting with the current start player
                switch (this.model.startPlayer) {
                    case 0: {
                        // With startPlayer 1, card 0 goes to player 1, card 1 to player 2 and card
                        // 2 to player 0, covering deck indices 0..50. rankCounts counts cards per rank
                        // at rank - 3, so every rank must be at least 3.
                        for (int k = 0; k < 17; ++k) {
                            this.model.players[0].entries[k] = deck.cards[k * 3].copy();
                            this.model.players[1].entries[k] = deck.cards[k * 3 + 1].copy();
                            this.model.players[2].entries[k] = deck.cards[k * 3 + 2].copy();
                            this.model.players[0].rankCounts[deck.cards[k * 3].rank - 3]++;
                            this.model.players[1].rankCounts[deck.cards[k * 3 + 1].rank - 3]++;
                            this.model.players[2].rankCounts[deck.cards[k * 3 + 2].rank - 3]++;
                        }
                        break;
                    }
                    // The seat order rotates with startPlayer: here deck index 15 (k = 5) goes to
                    // seat 1, 16 to seat 2 and 17 to seat 0.
                    case 1: {
                        for (int k = 0; k < 17; ++k) {
                            this.model.players[1].entries[k] = deck.cards[k * 3].copy();
                            this.model.players[2].entries[k] = deck.cards[k * 3 + 1].copy();
                            this.model.players[0].entries[k] = deck.cards[k * 3 + 2].copy();
                            this.model.players[1].rankCounts[deck.cards[k * 3].rank - 3]++;
                            this.model.players[2].rankCounts[deck.cards[k * 3 + 1].rank - 3]++;
                            this.model.players[0].rankCounts[deck.cards[k * 3 + 2].rank - 3]++;
                        }
                        break;
                    }
                    case 2: {
                        for (int k = 0; k < 17; ++k) {
                            // For startPlayer 2, seat 2 takes indices 0, 3, 6 and so on, seat 0
                            // takes 1, 4, 7, and seat 1 takes 2, 5, 8.
                            this.model.players[2].entries[k] = deck.cards[k * 3].copy();
                            this.model.players[0].entries[k] = deck.cards[k * 3 + 1].copy();
                            this.model.players[1].entries[k] = deck.cards[k * 3 + 2].copy();
                            this.model.players[2].rankCounts[deck.cards[k * 3].rank - 3]++;
                            this.model.players[0].rankCounts[deck.cards[k * 3 + 1].rank - 3]++;
                            this.model.players[1].rankCounts[deck.cards[k * 3 + 2].rank - 3]++;
                        }
                        break;
                    }
                }
                // The last three cards, 51..53, are held back in kitty, so the deck must hold at
                // least 54.
                this.model.kitty[0] = deck.cards[51].copy();
                this.model.kitty[1] = deck.cards[52].copy();
                this.model.kitty[2] = deck.cards[53].copy();
                for (int i = 0; i < 3; ++i) {
                    // Each hand is 17 cards until bidding ends. plays starts at 0 and is read by
                    // updateScores to decide the doubled rows.
                    this.model.players[i].cardCount = 17;
                    this.model.players[i].plays = 0;
                }
                // run() has no branch for phase 6, so while it holds, the loop only reads input
                // and redraws.
                GameState.phase = 6;
                this.model.players[1].visible = true;
                this.model.players[2].visible = true;
                // Both flags are cleared so the new round does not replay the last round's
                // visibility reset or result sound.
                GameState.pending = false;
                GameLoop.resultPending = false;
            }
            else if (GameState.phase == 1) {
                for (int i = 0; i < 3; ++i) {
                    // Hands are sorted on every phase 1 frame, which also covers the bidder's hand
                    // after the kitty is added.
                    GameState.sortCards(this.model.players[i].entries, this.model.players[i].cardCount);
                }
                // Bidding ends when minBid reaches 3 or after three turns counted in bidCount. On
                // player 0's turn (bidTurn % 3 == 0) it waits in phase 2 with the lowest
                // allowed value preselected. Other seats act through pile.autoBid.
                if (GameState.minBid != 3 && this.model.bidCount != 3) {
                    if (this.model.bidTurn % 3 == 0) {
                        GameState.phase = 2;
                        // The lowest legal bid is preselected: with minBid 2 the choice starts at
                        // 3.
                        this.model.bidChoice = GameState.minBid + 1;
                    }
                    else {
                        // Seat bidTurn % 3 bids automatically. With startPlayer 2, seat 2 bids
                        // first and bidTurn becomes 3, so the next frame hands the turn to player
                        // 0 in phase 2.
                        this.model.pile.autoBid(this.model.players[this.model.bidTurn % 3]);
                        ++this.model.bidTurn;
                        ++this.model.bidCount;
                    }
                }
                else {
                    GameState.phase = 11;
                    // the bid winner takes the three remaining cards
                    final TextBlock landlord = this.model.players[GameState.bidder];
                    // entries must have room for 20 cards. rankCounts is updated for the three extra
                    // cards the same way as in the deal.
                    landlord.entries[17] = this.model.kitty[0];
                    landlord.entries[18] = this.model.kitty[1];
                    landlord.entries[19] = this.model.kitty[2];
                    landlord.rankCounts[landlord.entries[17].rank - 3]++;
                    landlord.rankCounts[landlord.entries[18].rank - 3]++;
                    landlord.rankCounts[landlord.entries[19].rank - 3]++;
                    landlord.cardCount = 20;
                    // The landlord's hand is sorted again with the three extra cards in place.
                    GameState.sortCards(landlord.entries, landlord.cardCount);
                    // Play starts with the bidder. role numbers the seats 0, 1, 2 counting from
                    // the bidder.
                    GameState.current = GameState.bidder;
                    GameState.leader = GameState.bidder;
                    this.model.players[GameState.bidder].role = 0;
                    this.model.players[(GameState.bidder + 1) % 3].role = 1;
                    this.model.players[(GameState.bidder + 2) % 3].role = 2;
                }
            }
            else if (GameState.phase == 3) {
                // Set by updateScores. Seats 1 and 2 are shown again at the start of play.
                if (GameState.pending) {
                    this.model.players[1].visible = true;
                    this.model.players[2].visible = true;
                    GameState.pending = false;
                }
                // Seat 0 is player 0. When its turn comes, play waits in phase 4 for keys or taps,
                // and speechTimer is reset.
                if (GameState.current != 0) {
                    // A seat acts once every 15 ticks at most. Between moves, tick just counts up
                    // each frame.
                    if (GameLoop.tick % 15 == 0) {
                        this.model.pile.autoPlay(this.model.players[GameState.current], this.model.players);
                        // Once roundOver is set, the round goes to phase 10, which waits for a tap
                        // or fire to score it.
                        if (GameState.roundOver) {
                            GameLoop.resultPending = true;
                            GameState.phase = 10;
                        }
                        // A move by a visible seat makes a sound only when soundOn is set.
                        if (this.model.players[GameState.current].visible && this.model.soundOn) {
                            this.model.playSound(0, 1);
                        }
                        // Turns pass 0, 1, 2 in order. After a move by seat 2, current becomes 0,
                        // and the next phase 3 frame hands over to player 0.
                        GameState.current = (GameState.current + 1) % 3;
                        // tick 1 here, then the increment below, makes the next move come 13
                        // frames later, when tick reaches 15.
                        GameLoop.tick = 1;
                    }
                    ++GameLoop.tick;
                }
                else {
                    GameState.phase = 4;
                    this.model.speechTimer = 0;
                }
            }
            else if (GameState.phase == 91) {
                // tick counts frames on the result screen toward the 40 that fire and taps wait
                // for.
                ++GameLoop.tick;
                // The result sound plays once, chosen by the sign of player 0's gain.
                if (GameLoop.resultPending) {
                    if (this.model.soundOn) {
                        if (this.model.players[0].gain > 0) {
                            this.model.playSound(3, 1);
                        }
                        else {
                            this.model.playSound(2, 1);
                        }
                    }
                    GameLoop.resultPending = false;
                }
            }
            // Game over starts a fresh match: the bidding and menu state are cleared, seats 1 and
            // 2 go back to 50 points, player 0 keeps the saved total, and the menu opens.
            if (this.model.gameOver) {
                GameState.minBid = 0;
                GameState.shift = 1;
                this.model.bidTurn = 0;
                this.model.bidCount = 0;
                this.model.bidChoice = 0;
                this.model.dealt = 0;
                GameState.cursor = 0;
                this.model.menuButton = 0;
                this.model.gameOver = false;
                this.model.showHints = false;
                for (int i = 0; i < 3; ++i) {
                    for (int j = 0; j < 20; ++j) {
                        // The same 60 blank flags as in updateScores are set, so the table shows
                        // an empty pile on return.
                        this.model.pile.slots[i][j].blank = 1;
                    }
                }
                for (int i = 0; i < 3; ++i) {
                    this.model.players[i].bid = 0;
                    this.model.players[i].gain = 0;
                    if (i != 0) {
                        this.model.players[i].score = 50L;
                    }
                    this.model.players[i].visible = true;
                    this.model.players[i].plays = 0;
                    this.model.players[i].cardCount = 0;
                }
                this.model.table.setPhase(97);
            }
            // Only one key acts per frame, tested in the order up, down, left, right, soft-left,
            // fire, soft-middle. The first flag found set wins.
            if (this.model.table.consumeKey()) {
                if (this.model.table.up) {
                    final int phase = GameState.phase;
                    final TextBlock player = this.model.players[0];
                    // Up raises the card under the cursor. Up on a card already raised raises the
                    // whole hand. Down mirrors this, lowering.
                    if (phase == 4) {
                        if (player.entries[GameState.cursor].raised == 0) {
                            player.entries[GameState.cursor].raised = 1;
                        }
                        else if (player.entries[GameState.cursor].raised == 1) {
                            for (int i = 0; i < player.cardCount; ++i) {
                                player.entries[i].raised = 1;
                            }
                        }
                    }
                    else if (phase == 84) {
                        // On the phase 84 grid, up moves from the second row (choice 3..5) to the
                        // same column in the first row.
                        if (this.model.choice > 2) {
                            this.model.choice -= 3;
                        }
                    }
                    else if (phase == 94 || phase == 86 || phase == 96) {
                        // scrollWithKeys reads the up and down flags itself, so both key branches
                        // can call it the same way.
                        this.scrollWithKeys(this.model.infoText.length);
                    }
                    else if (phase == 97) {
                        // On phase 97 choice wraps within 0..4.
                        --this.model.choice;
                        if (this.model.choice < 0) {
                            this.model.choice = 4;
                        }
                    }
                }
                else if (this.model.table.down) {
                    final int phase = GameState.phase;
                    final TextBlock player = this.model.players[0];
                    if (phase == 4) {
                        if (player.entries[GameState.cursor].raised == 1) {
                            player.entries[GameState.cursor].raised = 0;
                        }
                        else if (player.entries[GameState.cursor].raised == 0) {
                            for (int i = 0; i < player.cardCount; ++i) {
                                player.entries[i].raised = 0;
                            }
                        }
                    }
                    else if (phase == 84) {
                        // Down moves from the first row of the grid to the same column in the
                        // second.
                        if (this.model.choice < 3) {
                            this.model.choice += 3;
                        }
                    }
                    else if (phase == 94 || phase == 86 || phase == 96) {
                        this.scrollWithKeys(this.model.infoText.length);
                    }
                    else if (phase == 97) {
                        ++this.model.choice;
                        if (this.model.choice > 4) {
                            this.model.choice = 0;
                        }
                    }
                }
                else if (this.model.table.left) {
                    final int phase = GameState.phase;
                    final TextBlock player = this.model.players[0];
                    if (phase == 2) {
                        // The bid never drops below minBid + 1. With minBid 1, it stops at 2.
                        --this.model.bidChoice;
                        if (this.model.bidChoice < GameState.minBid + 1) {
                            this.model.bidChoice = GameState.minBid + 1;
                        }
                    }
                    else if (phase == 4) {
                        --GameState.cursor;
                        if (GameState.cursor < 0) {
                            // The card cursor wraps within the player.cardCount cards of the hand.
                            GameState.cursor = player.cardCount - 1;
                        }
                    }
                    else if (phase == 5) {
                        --this.model.menuButton;
                        // The three bottom buttons wrap: left from 0 goes to 2.
                        if (this.model.menuButton < 0) {
                            this.model.menuButton = 2;
                        }
                    }
                    else if (phase == 84) {
                        // On the 84 grid, left does not wrap. It stops at 0, and from 3 it steps
                        // back to 2 at the end of the first row.
                        if (this.model.choice > 0) {
                            --this.model.choice;
                        }
                    }
                    else if (phase == 97) {
                        --this.model.choice;
                        if (this.model.choice < 0) {
                            this.model.choice = 4;
                        }
                    }
                    else if (phase == 95 && this.model.volume > 0) {
                        --this.model.volume;
                        if (this.model.volume == 0) {
                            this.model.soundOn = false;
                        }
                    }
                }
                else if (this.model.table.right) {
                    final int phase = GameState.phase;
                    final TextBlock player = this.model.players[0];
                    if (phase == 2) {
                        ++this.model.bidChoice;
                        // The same caps as the tap handler: 3 before any bid, 4 after one.
                        if (GameState.minBid == 0 && this.model.bidChoice > 3) {
                            this.model.bidChoice = 3;
                        }
                        else if (GameState.minBid > 0 && this.model.bidChoice > 4) {
                            this.model.bidChoice = 4;
                        }
                    }
                    else if (phase == 4) {
                        ++GameState.cursor;
                        // Right wraps from the last card back to the first.
                        if (GameState.cursor > player.cardCount - 1) {
                            GameState.cursor = 0;
                        }
                    }
                    else if (phase == 5) {
                        ++this.model.menuButton;
                        if (this.model.menuButton > 2) {
                            this.model.menuButton = 0;
                        }
                    }
                    else if (phase == 84) {
                        // Right steps through all six grid items up to 5, crossing from 2 to 3
                        // between rows.
                        if (this.model.choice < 5) {
                            ++this.model.choice;
                        }
                    }
                    else if (phase == 97) {
                        ++this.model.choice;
                        if (this.model.choice > 4) {
                            this.model.choice = 0;
                        }
                    }
                    else if (phase == 95 && this.model.volume < 5) {
                        // Volume stops at 5, and any step up turns sound on.
                        ++this.model.volume;
                        this.model.soundOn = true;
                    }
                }
                else if (this.model.table.softLeft) {
                    // Soft-left confirms on each screen: sound on for 87, open the menu entry for
                    // 97, deal for 84, and quit for 93.
                    if (GameState.phase == 87) {
                        this.model.soundOn = true;
                        this.model.table.setPhase(97);
                    }
                    else if (GameState.phase == 97) {
                        this.model.showHints = false;
                        this.handleMenuKey();
                    }
                    else if (GameState.phase == 84) {
                        this.model.table.setPhase(0);
                    }
                    else if (GameState.phase == 93) {
                        this.model.quitting = true;
                        this.model.table.setPhase(93);
                    }
                    else if (GameState.phase == 84) {
                        this.model.table.setPhase(97);
                    }
                }
                else if (this.model.table.fire) {
                    // Fire runs the same per-phase actions as the bottom-right tap on the info
                    // screens.
                    this.dispatchState();
                }
                else if (this.model.table.softMiddle) {
                    // Soft-middle backs out per phase: from the hand to the menu buttons, from
                    // there to phase 7, and from screens to the menu.
                    final int phase = GameState.phase;
                    if (phase == 4) {
                        this.model.table.setPhase(5);
                    }
                    else if (phase == 5) {
                        this.model.table.setPhase(7);
                    }
                    else if (phase == 11) {
                        GameState.phase = 3;
                    }
                    else if (phase == 84) {
                        this.model.table.setPhase(97);
                    }
                    else if (phase == 94 || phase == 86 || phase == 96 || phase == 95) {
                        this.model.scrollLine = 0;
                        this.model.table.setPhase(97);
                    }
                    else if (phase == 87) {
                        this.model.soundOn = false;
                        this.model.table.setPhase(97);
                        this.model.volume = 0;
                    }
                    else if (phase == 91) {
                        // Unlike fire and taps on phase 91, this key leaves the result screen at
                        // once, without waiting for tick to reach 40 and without setting tick to
                        // -1.
                        this.model.players[0].visible = true;
                        GameLoop.resultPending = true;
                        this.model.startPlayer = (this.model.startPlayer + 1) % 3;
                        this.model.table.setPhase(0);
                    }
                    else if (phase == 93) {
                        this.model.table.setPhase(97);
                    }
                }
                // Any consumed key on phase 85 loads the saved score and moves on, like a tap
                // does.
                if (GameState.phase == 85) {
                    this.loadRecord(this.model.players[0]);
                    this.model.table.setPhase(87);
                }
            }
            // Every 71 frames, speaker, speechLine and speechFrames are picked again. speechTimer is
            // also reset on entering phase 4.
            ++this.model.speechTimer;
            if (this.model.speechTimer > 70) {
                // An even speechSide gives the left character's line and an odd one the right's.
                this.model.speechSide = Game.randomBit(1, 10);
                if (this.model.speechSide % 2 == 0) {
                    this.model.speaker = this.model.leftCharacter;
                }
                else {
                    this.model.speaker = this.model.rightCharacter;
                }
                this.model.speechLine = Game.randomBit(1, 2);
                this.model.speechFrames = 30;
                this.model.speechTimer = 0;
            }
            this.model.frameCount++;
            // frameCount wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative value.
            if (this.model.frameCount == Integer.MAX_VALUE) {
                this.model.frameCount = 0;
            }
            // Each frame ends with a refresh of the table after all state changes above.
            this.model.table.refresh();
            // keep each frame at about 100 ms
            final long sleep = 100L - (System.currentTimeMillis() - frameStart);
            if (sleep > 0L) {
                try {
                    Thread.sleep(sleep);
                }
                catch (InterruptedException ex) {}
            }
            else {
                // A frame that ran 100 ms or longer skips the sleep but still yields, so other
                // threads can run.
                Thread.yield();
            }
        }
        // thread is cleared before quitting, so it reads null once the loop has ended.
        this.model.thread = null;
        GameMidlet.quit();
    }
    
    /**
     * Moves scrollLine by one line within 0..lineCount - 11, with down true moving down. Lists of
     * 12 lines or fewer never scroll. 20 lines give a limit of 9.
     */
    private void scrollStep(final int lineCount, final boolean down) {
        final int limit = lineCount - 12 + 1;
        // limit must be above 1, so a list of 12 lines, which gives limit 1, also stays still.
        if (limit > 1) {
            if (down) {
                if (this.model.scrollLine < limit) {
                    ++this.model.scrollLine;
                }
            }
            else if (this.model.scrollLine > 0) {
                --this.model.scrollLine;
            }
        }
    }
    
    /**
     * Same limits as scrollStep, driven by the up and down key flags instead of a parameter.
     */
    private void scrollWithKeys(final int lineCount) {
        final int limit = lineCount - 12 + 1;
        if (limit > 1) {
            // When both flags are set, down is tested first and wins.
            if (this.model.table.down) {
                if (this.model.scrollLine < limit) {
                    ++this.model.scrollLine;
                }
            }
            else if (this.model.table.up && this.model.scrollLine > 0) {
                --this.model.scrollLine;
            }
        }
    }
}
