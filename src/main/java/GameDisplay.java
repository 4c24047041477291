/*
 * Draws a card-game user interface on a 640x360 canvas, using image frames that the BaseCanvas
 * helpers load into `frames` by index. render picks a screen from GameState.phase and reads its
 * data from the shared Game `model`. Some draw paths also change game state: the deal animation
 * moves the phase to 1, speech labels count down, the splash screen calls setPhase(85) after two
 * seconds, and the quit screen clears model.running. setPhase clears the static `active` flag and
 * swaps the images. It then sets the phase and raises `active` again, so render draws nothing
 * during the swap.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Draws each screen of a 640x360 layout chosen by GameState.phase. setPhase swaps the loaded image
 * set when the state changes.
 */
public final class GameDisplay extends BaseCanvas {
    /**
     * Counts the frames of the quit screen in phase 93. Only the constructor sets it back to 0, so
     * the ten-frame quit message runs once per instance.
     */
    private int frameCounter;
    /**
     * Static, so every instance shares it. setPhase lowers it before releasing images and raises
     * it only after GameState.phase is assigned. render checks it first, so it never draws with a
     * half-loaded image set.
     */
    private static boolean active;

    /**
     * The two colours passed, in this order, to every drawOutlinedText call: white 0xFFFFFF, then
     * orange 0xFF6600.
     */
    private final int[] colors = new int[]{0xFFFFFF, 0xFF6600};
    /**
     * nowMillis, timerStarted and startMillis are used only by the splash screen in phase 98.
     * timerStarted is never cleared, so the two-second timer starts only on the first splash frame
     * an instance draws.
     */
    private long nowMillis;
    private boolean timerStarted;
    private long startMillis;
    /**
     * Image list saved only when state 0 picks new opponents. State 7 preloads this same list
     * again.
     */
    private int[] lastLayout;

    /**
     * Read by setPhase and by every render path except phase 0, so it has to be assigned before
     * either of them runs.
     */
    public Game model;

    public GameDisplay() {
        this.nowMillis = 0L;
        this.startMillis = 0L;
        this.timerStarted = false;
        this.frameCounter = 0;
    }

    /**
     * Character-select screen for phase 84. panelX centres the frames[14] panel and then moves it
     * 60 px right: a panel 420 px wide gives (640-420)/2+60 = 170. panelY puts the panel above the
     * bottom button, raised by only two thirds of the button's height plus 20. A 220 px panel and
     * a 60 px button give 360-220-60+20+20 = 120.
     */
    private void drawMainMenu(Graphics g) {
        int panelX = frames[14].getWidth();
        panelX = (640 - panelX) / 2 + 60;
        int panelY = 360 - frames[14].getHeight() - frames[4].getHeight() + frames[4].getHeight() / 3 + 20;
        // Full-screen background first, so everything after it is drawn on top.
        drawImage(g, frames[15], 0, 0, 0);
        // choice indexes the frames 68+, 74+ and 53+ and characterSlots, so it must stay within
        // 0..5.
        drawImage(g, frames[68 + this.model.choice], this.model.characterSlots[this.model.choice][0][0],
                this.model.characterSlots[this.model.choice][0][1], 20);
        drawImage(g, frames[14], panelX, panelY, 0);
        drawImage(g, frames[74 + this.model.choice],
                50 + (frames[83].getWidth() - frames[74 + this.model.choice].getWidth()) / 2, 335 - 64, 0);
        drawImage(g, frames[53 + this.model.choice], 155, 65, 0);

        resetClip(g);

        // Six thumbnails use frames 6..11 at characterSlots[i][1], while the large figure above
        // uses characterSlots[choice][0]. The cursor drawn next picks a column with choice % 3
        // (136 px apart) and a row with choice / 3 (100 px apart). Choice 4 lands one column right
        // and 110 px below panelY.
        for (int i = 0; i < 6; ++i) {
            g.drawImage(frames[i + 6], this.model.characterSlots[i][1][0], this.model.characterSlots[i][1][1], 20);
        }

        // Selection cursor over the 3x2 grid of choices
        g.drawImage(frames[17],
                13 + panelX + this.model.choice % 3 * 136 + (frames[14].getWidth() / 4 - frames[17].getWidth()) / 2,
                100 * (this.model.choice / 3) + panelY + 10, 0);
        g.drawImage(frames[16], (640 - frames[16].getWidth()) / 2, 5, 0);
        // Button 4 goes bottom-right and button 5 bottom-left.
        drawSideButton(g, 4);
        drawSideButton(g, 5);
    }

    /**
     * Scoreboard drawn by drawGame in phases 3, 4 and 10. It shows the three kitty cards, two
     * right-aligned score lines, the cards each seat has on the table, and pass icons for seats
     * with nothing shown.
     */
    private void drawScoreBoard(Graphics g) {
        drawImage(g, frames[84], (640 - frames[84].getWidth()) / 2, 0, 0);

        for (int i = 0; i < 3; ++i) {
            // The three held-back cards are spaced 43 px apart inside the header image.
            drawCard(g, i * 43 + (640 - frames[84].getWidth()) / 2 + 25, 7, this.model.kitty[i]);
        }

        // leftShown and rightShown are 0/1 flags that say whether seat 1 or seat 2 has any card on
        // the table. leftCount and bottomCount count the cards in seats 1 and 0, which set the
        // grid offsets below.
        int leftShown = 0;
        int rightShown = 0;
        int leftCount = 0;
        int bottomCount = 0;
        g.setColor(16777215);
        // Each line is a text from model.texts followed by a number. Both lines are right-aligned
        // 5 px from the edge, stacked half a portrait height apart above the bottom portrait.
        String scoreLineA = new StringBuffer(String.valueOf(this.model.texts[6])).append(GameState.minBid).toString();
        String scoreLineB = new StringBuffer(String.valueOf(this.model.texts[7])).append(GameState.shift).toString();
        int scoreWidth = stringWidth(scoreLineA, this.model.font);
        int scoreWidthB = stringWidth(scoreLineB, this.model.font);
        drawOutlinedText(g, scoreLineA, 640 - scoreWidth - 5, 360 - frames[6].getHeight() - 30, 20, this.colors[0], this.colors[1]);
        drawOutlinedText(g, scoreLineB, 640 - scoreWidthB - 5, 360 - frames[6].getHeight() / 2 - 30, 20, this.colors[0], this.colors[1]);
        g.setColor(0);

        // A slot holds a card when its blank field is 0. Every seat has 20 slots.
        for (int i = 0; i < 20; ++i) {
            if (this.model.pile.slots[1][i].blank == 0) {
                leftShown = 1;
                ++leftCount;
            }

            if (this.model.pile.slots[0][i].blank == 0) {
                ++bottomCount;
            }
        }

        // Seat 1 lays out 5 cards per row, 22 px apart, in rows 45 px apart. Every row is lifted
        // by leftCount/5 rows. With 7 cards, leftCount/5 is 1, so slot 6 (column 1, row 1) is
        // drawn at areaX[1]+22, y areaY[1]+45-45 = areaY[1].
        for (int top = this.model.areaY[1], i = 0; i < 20; ++i) {
            if (this.model.pile.slots[1][i].blank == 0) {
                leftShown = 1;
                drawCard(g, this.model.areaX[1] + i % 5 * 22, top + i / 5 * 45 - leftCount / 5 * 45,
                        this.model.pile.slots[1][i]);
            }
        }

        // Seat 2 mirrors seat 1: the columns run leftwards from areaX[2], 22 px each.
        for (int top = this.model.areaY[2], i = 0; i < 20; ++i) {
            if (this.model.pile.slots[2][i].blank == 0) {
                rightShown = 1;
                drawCard(g, this.model.areaX[2] - i % 5 * 22, top + i / 5 * 45 - leftCount / 5 * 45,
                        this.model.pile.slots[2][i]);
            }
        }

        // Seat 0 is centred on the width its cards take up, with 10 per row and each next row 45
        // px higher. With 4 cards the row starts at (640-88)/2 = 276.
        for (int bottom = this.model.areaY[0], i = 0; i < 20; ++i) {
            if (this.model.pile.slots[0][i].blank == 0) {
                drawCard(g, (640 - bottomCount * 22) / 2 + i % 10 * 22, bottom - i / 10 * 45,
                        this.model.pile.slots[0][i]);
            }
        }

        // A seat gets the pass icon only when it has no card on the table and its player is not
        // marked visible.
        if (leftShown == 0 && !this.model.players[1].visible) {
            drawPassIcon(g, this.model.passX[1], this.model.passY[2]);
        }

        if (rightShown == 0 && !this.model.players[2].visible) {
            drawPassIcon(g, this.model.passX[2], this.model.passY[2]);
        }

        if (!this.model.players[0].visible) {
            drawPassIcon(g, this.model.passX[0], this.model.passY[0]);
        }

        if (GameState.phase == 0) {
            drawImage(g, frames[19], this.model.markerX[0], this.model.markerY[0], 0);
        } else if (GameState.phase == 1) {
            drawImage(g, frames[19], this.model.markerX[1], this.model.markerY[1], 0);
        } else if (GameState.phase == 2) {
            drawImage(g, frames[19], this.model.markerX[2], this.model.markerY[2], 0);
        }

    }

    /**
     * Main table renderer, used for every phase that render does not handle itself. Phase 5 draws
     * the result table. All other phases draw the play table: the opponents, the bid controls, the
     * scoreboard, the hand, the score digits and the speech labels.
     */
    private void drawGame(Graphics g) {
        if (GameState.phase == 5) {
            drawImage(g, frames[15], 0, 0, 0);

            // frames[65] is cut into three horizontal strips, each one third of its height. Strip
            // i is centred in a 213 px column starting at i*213, across the bottom edge. For i = 1
            // the source y is h/3 and the destination x is (213-w)/2+213.
            for (int i = 0; i < 3; ++i) {
                drawImageRegion(g, frames[65], (213 - frames[65].getWidth()) / 2 + i * 213,
                        360 - frames[65].getHeight() / 3, 0, i * (frames[65].getHeight() / 3),
                        frames[65].getWidth(), frames[65].getHeight() / 3);
            }

            resetClip(g);

            // Players fill a two-column grid: colX is 0 or 320 and the row is i/2. Rows are spaced
            // 1.5 portrait heights apart. With 80 px portraits, players 0 and 1 sit at y 63 and
            // player 2 at y 13+120+50 = 183. The name goes two portrait widths to the right and
            // the score four widths, both 21 px above the portrait's bottom.
            for (int i = 0; i < this.model.players.length; ++i) {
                int rowY = 13 + i / 2
                        * (frames[6 + this.model.players[i].imageIndex].getHeight() + frames[6 + this.model.players[0].imageIndex].getHeight() / 2)
                        + 50;
                int colX = i % 2 * 320;
                drawImage(g, frames[6 + this.model.players[i].imageIndex], colX, rowY, 0);
                drawOutlinedText(g, this.model.pages[this.model.players[i].imageIndex].title,
                        colX + (frames[6 + this.model.players[0].imageIndex].getWidth() << 1),
                        rowY + frames[6 + this.model.players[0].imageIndex].getHeight() - 21, 20, this.colors[0],
                        this.colors[1]);
                drawOutlinedText(g, (new StringBuffer()).append(this.model.players[i].score).toString(),
                        colX + (frames[6 + this.model.players[0].imageIndex].getWidth() << 2), rowY
                                + frames[6 + this.model.players[0].imageIndex].getHeight() - 21, 20, this.colors[0],
                        this.colors[1]);
            }
        } else {
            // Opponent figures use frame 28+3c for the left seat and 28+3c+1 for the right.
            // setPhase puts these same two frames into images[0] and images[1] when it loads state
            // 0.
            drawImage(g, frames[26], 0, 0, 20);
            if (GameState.phase != 5) {
                drawImage(g, frames[28 + this.model.leftCharacter * 3], this.model.opponentSpots[this.model.leftCharacter][0][0],
                        this.model.opponentSpots[this.model.leftCharacter][0][1], 0);
                drawImage(g, frames[28 + 3 * this.model.rightCharacter + 1], this.model.opponentSpots[this.model.rightCharacter][1][0],
                        this.model.opponentSpots[this.model.rightCharacter][1][1], 0);
            }

            // Bid strip for phase 2, with the selector frames[23] drawn over the cell for
            // bidChoice.
            if (GameState.phase == 2) {
                drawImage(g, frames[22], 160, 224, 20);
                // The marker moves 70 px per bid step, the width of a badge cell. A bid of 1 puts
                // it at x 158.
                drawImage(g, frames[23], 158 + 70 * (this.model.bidChoice - 1), 222, 20);
            }

            // Opponents' bids show as badges only when they are non-zero. drawBadge takes the bid
            // to choose its strip cell.
            if (GameState.phase == 1 || GameState.phase == 2 || GameState.phase == 11) {
                if (this.model.players[1].bid != 0) {
                    drawBadge(g, this.model.badgeX[0], this.model.badgeY[0], this.model.players[1].bid);
                }

                if (this.model.players[2].bid != 0) {
                    drawBadge(g, this.model.badgeX[1], this.model.badgeY[1], this.model.players[2].bid);
                }
            }

            if (GameState.phase == 3 || GameState.phase == 4 || GameState.phase == 10) {
                this.drawScoreBoard(g);
            }

            // Phase 4 sets player 0 visible on every frame and draws the selection cursor
            // frames[3] over the card at GameState.cursor. The hand starts at (640 - 22*count)/2
            // and steps 21 px. With 17 cards it starts at 133, so card 5 is at x 238.
            if (GameState.phase == 4) {
                this.model.players[0].visible = true;
                if (this.model.players[0].entries[GameState.cursor].raised == 0) {
                    // The cursor sits 40 px above the bottom, and 4 px higher for a raised
                    // card. This matches the card row drawn at 271 instead of 275.
                    drawImage(g, frames[3],
                            (640 - 22 * this.model.players[0].cardCount) / 2 + GameState.cursor * 21,
                            360 - frames[3].getHeight() - 40, 20);
                } else if (this.model.players[0].entries[GameState.cursor].raised == 1) {
                    drawImage(g, frames[3],
                            (640 - 22 * this.model.players[0].cardCount) / 2 + GameState.cursor * 21,
                            360 - frames[3].getHeight() - 40 - 4, 20);
                }
            }

            // Only the player's hand is shown during the deal.
            if (GameState.phase == 6) {
                // Deal animation: reveal one more card per frame
                ++this.model.dealt;
                // dealt is incremented before drawing, so the first frame shows one card. On the
                // frame where dealt reaches cardCount-1, the phase becomes 1 and the next frame
                // draws the full hand. With 17 cards the deal lasts 16 frames.
                if (this.model.dealt == this.model.players[0].cardCount - 1) {
                    GameState.phase = 1;
                }

                for (int i = 0; i < this.model.dealt; ++i) {
                    drawCard(g, (640 - 22 * this.model.players[0].cardCount) / 2 + i * 21, 275,
                            this.model.players[0].entries[i]);
                }
            } else if (GameState.phase != 6 && GameState.phase != 5) {
                // A raised card (raised == 1) is drawn 4 px higher, at y 271 instead of 275. An
                // entry with any other raised value is not drawn.
                for (int i = 0; i < this.model.players[0].cardCount; ++i) {
                    if (this.model.players[0].entries[i].raised == 0) {
                        drawCard(g, (640 - 22 * this.model.players[0].cardCount) / 2 + i * 21, 275,
                                this.model.players[0].entries[i]);
                    }

                    if (this.model.players[0].entries[i].raised == 1) {
                        drawCard(g, (640 - 22 * this.model.players[0].cardCount) / 2 + i * 21, 271,
                                this.model.players[0].entries[i]);
                    }
                }
            }

            // Each digit cell is 23 px wide, and the row starts 5 px right of the player's
            // portrait. A score of 1234 draws 0,0,0,0,1,2,3,4.
            if (GameState.phase != 5) {
                // Eight-digit score, most significant digit first
                drawDigit(g, frames[6 + this.model.choice].getWidth() + 5, 360 - frames[24].getHeight(),
                        (int) this.model.players[0].score / 10000000);
                drawDigit(g, frames[6 + this.model.choice].getWidth() + 5 + 23, 360 - frames[24].getHeight(),
                        (int) (this.model.players[0].score % 10000000L / 1000000L));
                drawDigit(g, frames[6 + this.model.choice].getWidth() + 5 + 23 * 2, 360 - frames[24].getHeight(),
                        (int) (this.model.players[0].score % 1000000L / 100000L));
                drawDigit(g, frames[6 + this.model.choice].getWidth() + 5 + 23 * 3, 360 - frames[24].getHeight(),
                        (int) (this.model.players[0].score % 100000L / 10000L));
                drawDigit(g, frames[6 + this.model.choice].getWidth() + 5 + 23 * 4, 360 - frames[24].getHeight(),
                        (int) (this.model.players[0].score % 10000L / 1000L));
                drawDigit(g, frames[6 + this.model.choice].getWidth() + 5 + 23 * 5, 360 - frames[24].getHeight(),
                        (int) (this.model.players[0].score % 1000L / 100L));
                drawDigit(g, frames[6 + this.model.choice].getWidth() + 5 + 23 * 6, 360 - frames[24].getHeight(),
                        (int) (this.model.players[0].score % 100L / 10L));
                drawDigit(g, frames[6 + this.model.choice].getWidth() + 5 + 23 * 7, 360 - frames[24].getHeight(),
                        (int) (this.model.players[0].score % 10L));
                // Opponents' card counts are two digits each, tens then units, placed 23 px apart
                // on the left and right sides.
                drawDigit(g, 77, this.model.countY[0], this.model.players[1].cardCount / 10);
                drawDigit(g, 100, this.model.countY[0], this.model.players[1].cardCount % 10);
                drawDigit(g, 494, this.model.countY[1], this.model.players[2].cardCount / 10);
                drawDigit(g, 517, this.model.countY[1], this.model.players[2].cardCount % 10);
            }

            // speechFrames counts down one per frame while a label shows. Even speechSide values draw
            // it on the left, odd values on the right.
            if (this.model.speechFrames > 0) {
                if (this.model.speechSide % 2 == 0) {
                    // The left label is anchored at x 100 with anchor 0, which MIDP treats as
                    // TOP|LEFT. The right label is anchored at x 540 with anchor 24 (TOP|RIGHT),
                    // so its text ends at x.
                    drawLabel(g, this.model.pages[this.model.speaker].actions[this.model.speechLine], 100, 50, 0, 0);
                } else {
                    drawLabel(g, this.model.pages[this.model.speaker].actions[this.model.speechLine], 540, 50, 1, 24);
                }

                // Counted down after drawing, so a value of n shows the label for n frames.
                // Negative values, such as the -20 set in state 0, show nothing.
                --this.model.speechFrames;
            }

            // Drawn last, so the player's portrait (bottom-left) and frames[67] (bottom-right) sit
            // on top of the table.
            g.drawImage(frames[6 + this.model.choice], 0,
                    360 - frames[6 + this.model.choice].getHeight(), 0);
            g.drawImage(frames[67], 640 - frames[67].getWidth(), 360 - frames[67].getHeight(), 0);
        }
    }

    /**
     * Label box exactly as wide as the text and 21 px high, always at y 50; both callers pass 50
     * as y. With align 0 the box runs right from x. Otherwise it ends at x, matching the
     * right-anchored text. The text colour 251658240 comes out black, because setColor(int)
     * ignores the top byte.
     */
    private void drawLabel(Graphics g, String text, int x, int y, int align, int anchor) {
        int textWidth = this.model.font.stringWidth(text);
        g.setColor(255, 255, 255);
        if (align == 0) {
            g.fillRect(x, 50, textWidth, 21);
            g.setColor(2519445);
            g.drawRect(x, 50, textWidth, 21);
            g.setColor(251658240);
            g.drawString(text, x, 50, anchor);
        } else {
            g.fillRect(x - textWidth, 50, textWidth, 21);
            g.setColor(2519445);
            g.drawRect(x - textWidth, 50, textWidth, 21);
            g.setColor(251658240);
            g.drawString(text, x, 50, anchor);
        }

    }

    /**
     * Bottom-corner button: 4 goes to the right corner with frames[4], and 5 to the left corner
     * with frames[5]. Any other value draws nothing.
     */
    private static void drawSideButton(Graphics g, int button) {
        switch (button) {
            case 4:
                drawImage(g, frames[4], 640 - frames[4].getWidth(), 360 - frames[4].getHeight(), 0);
                break;
            case 5:
                drawImage(g, frames[5], 0, 360 - frames[5].getHeight(), 0);
        }

    }

    /**
     * Scrolling text page: background, the title image centred at y 5, then the lines clipped to
     * the box at (9, 51, 597x270) starting from model.scrollLine. frames[5] is drawn bottom-right.
     */
    private void drawTextPage(Graphics g, String[] lines, int titleImage) {
        drawImage(g, frames[15], 0, 0, 0);
        g.setColor(16777215);
        drawImage(g, frames[titleImage], (640 - frames[titleImage].getWidth()) / 2, 5, 0);
        ListPanel.setBounds(9, 51, 597, 270);
        ListPanel.drawLines(g, lines, this.model.scrollLine, 22, 20, this.colors[0], this.colors[1]);
        resetClip(g);
        drawImage(g, frames[5], 640 - frames[5].getWidth(), 360 - frames[5].getHeight(), 20);
    }

    /**
     * frames[2] is a sheet of 22x45 cells, with the column chosen by rank and the row by suit.
     * Ranks 1..13 use column rank-1, so rank 10 of suit 2 reads (198, 90). Ranks 14 and 15 reuse
     * columns 0 and 1. Ranks 16 and 17 use column 13 (x 286), rows 1 and 0, whatever the suit. Any
     * other rank draws nothing.
     */
    private static void drawCard(Graphics g, int x, int y, Card card) {
        if (card.rank < 14) {
            drawImageRegion(g, frames[2], x, y, (card.rank - 1) * 22, card.suit * 45, 22, 45);
        } else if (card.rank == 14) {
            drawImageRegion(g, frames[2], x, y, 0, card.suit * 45, 22, 45);
        } else if (card.rank == 15) {
            drawImageRegion(g, frames[2], x, y, 22, card.suit * 45, 22, 45);
        } else if (card.rank == 16) {
            drawImageRegion(g, frames[2], x, y, 286, 45, 22, 45);
        } else if (card.rank == 17) {
            drawImageRegion(g, frames[2], x, y, 286, 0, 22, 45);
        }

        resetClip(g);
    }

    /**
     * digit should be 0..9 and picks a 23x23 cell of frames[24]: digit 7 reads x 161.
     */
    private static void drawDigit(Graphics g, int x, int y, int digit) {
        drawImageRegion(g, frames[24], x, y, digit * 23, 0, 23, 23);
        resetClip(g);
    }

    private static void drawPassIcon(Graphics g, int x, int y) {
        drawImage(g, frames[27], x, y, 0);
        resetClip(g);
    }

    /**
     * The bid picks a 70x35 cell of frames[22]. Bid 1 reads x 0 and bid 3 reads x 140.
     */
    private static void drawBadge(Graphics g, int x, int y, int bid) {
        drawImageRegion(g, frames[22], x, y, (bid - 1) * 70, 0, 70, 35);
        resetClip(g);
    }

    /**
     * Image set for the result screen (state 91). Entries 2..4 are replaced with the three
     * players' portrait frames (6 + imageIndex). GameLoop.resultPending is set before the images
     * load.
     */
    private void preloadGameImages() {
        int[] images = new int[]{63, 15, 65, 6, 7, 8, 19, 2, 24, 27, 5, 4};

        for (int player = 0; player < 3; player++) {
            images[2 + player] = model.players[player].imageIndex + 6;
        }

        GameLoop.resultPending = true;
        this.preloadImages(images);
    }

    /**
     * Image set for the phase-5 result table. Entries 2..4 (frames 6, 7, 8) are replaced with the
     * three players' portraits.
     */
    private void preloadPlayImages() {
        int[] images = new int[]{15, 65, 6, 7, 8, 19, 2, 24, 27, 5, 4};

        for (int player = 0; player < 3; player++) {
            images[2 + player] = model.players[player].imageIndex + 6;
        }

        this.preloadImages(images);
    }

    /**
     * Runs these steps in order: stop the sound (except for state 97, which plays its own), drop
     * the info text and scroll position, release the images, then load the set this state needs.
     * Any exception during loading is caught, and the phase is still assigned, so render can then
     * run with a partial set. State 7 turns into phase 4.
     */
    public final void setPhase(int state) {
        try {
            if (state != 97) {
                this.model.stopSound();
            }

            active = false;
            this.model.infoText = null;
            this.model.scrollLine = 0;
            releaseImages();
            int[] images;
            switch (state) {
                case 0:
                    // The first two entries are only slots. Both branches below overwrite them
                    // with the left and right opponent figure frames.
                    images = new int[]{28, 29, 7, 26, 31, 28, 22, 23, 3, 84, 19, 2, 24, 27, 5, 4, 66, 67, 80, 81, 82, 6, 7, 8, 9, 10, 11, 74, 75, 76, 77, 78, 79};
                    if (this.model.pickOpponents) {
                        // Pick two distinct opponent portraits that differ from the player's
                        Random random = new Random();
                        int[] picks = new int[3];
                        int pickCount = 1;
                        picks[0] = this.model.choice;

                        for (int slot = 1; slot < picks.length; ++slot) {
                            // The unsigned shift makes the value non-negative before % 6, so
                            // candidate is always 0..5.
                            int candidate = (random.nextInt() >>> 1) % 6;
                            boolean unique = true;

                            for (int k = 0; k < pickCount; ++k) {
                                if (picks[k] == candidate) {
                                    unique = false;
                                    break;
                                }
                            }

                            if (unique) {
                                picks[slot] = candidate;
                                ++pickCount;
                            } else {
                                // A duplicate makes the loop retry the same slot, so the three
                                // picks are always distinct, with the first fixed to choice.
                                --slot;
                            }
                        }

                        for (int player = 0; player < picks.length; ++player) {
                            this.model.players[player].imageIndex = picks[player];
                        }

                        // Same frame formula that drawGame uses for the left and right opponents.
                        images[0] = 28 + 3 * picks[1];
                        images[1] = 28 + 3 * picks[2] + 1;
                        this.preloadImages(images);
                        this.model.leftCharacter = picks[1];
                        this.model.rightCharacter = picks[2];
                        this.model.pickOpponents = false;
                        // Keeps this list, opponent frames included, for state 7 to load again.
                        this.lastLayout = images;
                    } else {
                        images[0] = 28 + 3 * this.model.leftCharacter;
                        images[1] = 28 + 3 * this.model.rightCharacter + 1;
                    }

                    this.preloadImages(images);
                    if (this.model.soundOn) {
                        this.model.playSound(4, 1);
                    }

                    // Negative counters keep the speech label hidden, because drawGame only draws
                    // it while speechFrames > 0.
                    this.model.speechTimer = -20;
                    this.model.speechFrames = -20;
                    break;
                case 5:
                    this.preloadPlayImages();
                    break;
                case 7:
                    // Loads the layout state 0 saved and goes straight into phase 4.
                    this.preloadImages(this.lastLayout);
                    state = 4;
                    break;
                case 84:
                    // Setting pickOpponents makes the next state 0 choose new opponents. choice
                    // restarts at 0 so the menu opens on the first character.
                    images = new int[]{7, 6, 8, 9, 10, 11, 12, 13, 18, 4, 5, 0, 14, 25, 15, 17, 16, 30, 33, 36, 39, 42, 45, 48, 51, 83, 52, 53, 54, 55, 56, 57, 58, 59, 60, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79};
                    this.preloadImages(images);
                    this.model.pickOpponents = true;
                    this.model.choice = 0;
                    break;
                case 85:
                    images = new int[]{18, 5, 4};
                    this.preloadImages(images);
                    break;
                case 86:
                    // 640-32-16 leaves a 592 px wrap width. States 94 and 96 use the same width.
                    this.model.infoText = TextBlock.wrapText(this.model.font, this.model.texts[14], 640 - 32 - 16);
                    images = new int[]{15, 61, 5};
                    this.preloadImages(images);
                    break;
                case 87:
                    images = new int[]{18, 5, 4};
                    this.preloadImages(images);
                    break;
                case 91:
                    this.preloadGameImages();
                    break;
                case 93:
                    images = new int[]{18, 15, 4, 5};
                    this.preloadImages(images);
                    break;
                case 94:
                    this.model.infoText = TextBlock.wrapText(this.model.font, this.model.texts[16], 640 - 32 - 16);
                    images = new int[]{15, 62, 5};
                    this.preloadImages(images);
                    break;
                case 95:
                    images = new int[]{15, 64, 5};
                    this.preloadImages(images);
                    break;
                case 96:
                    this.model.infoText = TextBlock.wrapText(this.model.font, this.model.texts[17], 640 - 32 - 16);
                    images = new int[]{15, 62, 5, 82, 81};
                    this.preloadImages(images);
                    break;
                case 97:
                    images = new int[]{18, 4, 5, 0, 30, 33, 36, 39, 42, 20};
                    this.model.choice = 0;
                    this.preloadImages(images);
                    if (this.model.soundOn) {
                        this.model.playSound(1, -1);
                    }
                    break;
                case 98:
                    images = new int[]{21};
                    this.preloadImages(images);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        // Assigned after the try block, so the phase changes even when loading failed.
        GameState.phase = state;
        active = true;

    }

    public final void onPause() {
        GameMidlet.paused = true;
    }

    public final void onResume() {
        GameMidlet.paused = false;
    }


    /**
     * Draws nothing until setPhase has finished. Phase 0 draws nothing here either.
     */
    public final void render(Graphics g) {
        if (active) {
            switch (GameState.phase) {
                case 0:
                    return;
                case 84:
                    drawMainMenu(g);
                    return;
                case 85:
                    drawImage(g, frames[18], 0, 0, 20);
                    // The prompt blinks: drawn while frameCount % 10 is 0..4, hidden for 5..9.
                    if (this.model.frameCount % 10 < 5) {
                        drawOutlinedText(g, this.model.texts[18], 320, 324, 17, this.colors[0], this.colors[1]);
                    }

                    return;
                case 86:
                    this.drawTextPage(g, this.model.infoText, 61);
                    return;
                case 87:
                    drawImage(g, frames[18], 0, 0, 20);
                    g.setColor(16776960);
                    drawOutlinedText(g, this.model.texts[19], 320, 324, 17, this.colors[0], this.colors[1]);
                    drawImage(g, frames[5], 0, 360 - frames[5].getHeight(), 0);
                    drawImage(g, frames[4], 640 - frames[4].getWidth(), 360 - frames[4].getHeight(), 0);
                    return;
                case 88:
                case 89:
                case 90:
                case 92:
                default:
                    this.drawGame(g);
                    return;
                case 91:
                    drawImage(g, frames[15], 0, 0, 20);
                    drawImage(g, frames[63], (640 - frames[63].getWidth()) / 2, 5, 20);

                    // Result rows use the same grid as the phase-5 table. The name goes 30 px
                    // right of the portrait, centred on it vertically with (height-21)/2. The
                    // score is written as score(gain), for example 120(-30).
                    for (int i = 0; i < this.model.players.length; ++i) {
                        int rowY = 13 + i / 2
                                * (frames[6 + this.model.players[i].imageIndex].getHeight() + frames[6 + this.model.players[0].imageIndex].getHeight() / 2)
                                + 50;
                        int colX = i % 2 * 320;
                        drawImage(g, frames[6 + this.model.players[i].imageIndex], colX, rowY, 0);
                        drawOutlinedText(g, this.model.pages[this.model.players[i].imageIndex].title,
                                colX + frames[6 + this.model.players[0].imageIndex].getWidth() + 30, rowY + (frames[6 + this.model.players[i].imageIndex].getHeight() - 21) / 2, 0, this.colors[0], this.colors[1]);
                        drawOutlinedText(g,
                                (new StringBuffer(String.valueOf(this.model.players[i].score))).append("(").append(this.model.players[i].gain).append(")").toString(),
                                colX + (frames[6 + this.model.players[0].imageIndex].getWidth() << 1)
                                        + this.model.font.stringWidth((new StringBuffer("()")).append(this.model.players[i].score).toString()) + 30,
                                rowY + (frames[6 + this.model.players[i].imageIndex].getHeight() - 21) / 2, 20, this.colors[0], this.colors[1]);
                    }

                    System.out.println("GameDisplay.drawCanvas(3)");
                    return;
                case 93:
                    System.out.println("GameDisplay.drawCanvas(9)");
                    // When quitting, the farewell texts show for 10 frames. On the 11th frame the
                    // game stops running and the sound stops.
                    if (this.model.quitting) {
                        if (this.frameCounter < 10) {
                            ++this.frameCounter;
                            drawImage(g, frames[15], 0, 0, 20);
                            g.setColor(0);
                            drawOutlinedText(g, this.model.texts[21], 320, 120, 17, this.colors[0], this.colors[1]);
                            drawOutlinedText(g, this.model.texts[22], 320, 141, 17, this.colors[0], this.colors[1]);
                            drawOutlinedText(g, this.model.texts[25], 320, 162, 17, this.colors[0], this.colors[1]);
                        } else {
                            this.model.running = false;
                            this.model.stopSound();
                        }
                    } else {
                        drawImage(g, frames[18], 0, 0, 20);
                        drawOutlinedText(g, this.model.texts[20], 320, 324, 17, this.colors[0], this.colors[1]);
                        drawSideButton(g, 5);
                        drawSideButton(g, 4);
                    }

                    return;
                case 94:
                    this.drawTextPage(g, this.model.infoText, 62);
                    System.out.println("GameDisplay.drawCanvas(2)");
                    return;
                case 95:
                    drawImage(g, frames[15], 0, 0, 0);
                    drawImage(g, frames[64], (640 - frames[64].getWidth()) / 2, 5, 0);
                    drawImage(g, frames[5], 640 - frames[5].getWidth(), 360 - frames[5].getHeight(), 0);
                    g.setColor(16777215);
                    // Label placed left of x 160 by the width of a two-character string.
                    drawOutlinedText(g, this.model.texts[27], 160 - this.model.font.stringWidth("一一"), 95 + 45 + 10 + 10, 20, this.colors[0], this.colors[1]);
                    int[] barColors = new int[]{3394815, 3381759, 3368703, 3355647, 3342591};

                    // Filled bars up to the current volume, outlines for all five
                    for (int i = 0; i < this.model.volume; ++i) {
                        g.setColor(barColors[i]);
                        g.fillRect(320 + i * 17, 160 - i * 5, 13, 15 + i * 5);
                    }

                    for (int i = 0; i < 5; ++i) {
                        g.setColor(16777215);
                        g.drawRect(320 + i * 17, 160 - i * 5, 13, 15 + i * 5);
                    }

                    return;
                case 96:
                    this.drawTextPage(g, this.model.infoText, 62);
                    return;
                case 97:
                    drawImage(g, frames[18], 0, 0, 0);
                    // Menu cursor frames[20] sits 36 px left of the menu strip, centred on a fifth
                    // of the strip's height.
                    drawImage(g, frames[20], (640 - frames[0].getWidth()) / 2 - 36, this.model.menuY + (frames[0].getHeight() / 5 - frames[20].getHeight()) / 2, 0);
                    int rowOffset = 0;
                    // From choice 1 upward the source row moves down one extra sixth, so row 1
                    // of the strip is never shown. With a strip 600 high, choice 0 reads y 0 and
                    // choice 2 reads y 300.
                    if (this.model.choice >= 1) rowOffset = frames[0].getHeight() / 6;
                    drawImageRegion(g, frames[0], (640 - frames[0].getWidth()) / 2, this.model.menuY, 0, this.model.choice * frames[0].getHeight() / 6 + rowOffset, frames[0].getWidth(), frames[0].getHeight() / 6);
                    return;
                case 98:
                    // Splash screen: white fill, then the logo for 2000 ms from the first frame.
                    // After that it switches to the title screen 85.
                    fillBackground(g, 0, 0, 640, 360, 16777215);
                    if (!this.timerStarted) {
                        this.timerStarted = true;
                        this.startMillis = System.currentTimeMillis();
                    }

                    this.nowMillis = System.currentTimeMillis();
                    if (this.nowMillis - this.startMillis < 2000L) {
                        drawImage(g, frames[21], (640 - frames[21].getWidth()) / 2, (360 - frames[21].getHeight()) / 2, 0);
                    } else {
                        this.setPhase(85);
                    }

                    return;
            }
        }

    }
}
