/**
 * Runs a five-card draw poker game as a per-frame state machine over static fields of
 * AppController: updateGame switches on AppController.state, draws the frame, reads keys and sets
 * the next state. Cards are ints that pack a suit above the low byte and a rank in it, dealt by
 * drawCard from a 55-slot deck that shuffleDeck permutes. prepareHand copies the hand into
 * evalHand with wild cards turned into rank 16, and calculatePayout and holdBestHand run the same
 * chain of check methods in the same order, so the first check that passes gives the index into
 * payouts. loadRules decodes a level's digit code into rule bits in flags, and those bits add
 * special cards, wild ranks and extra paying hands. In mode 0 a win can be doubled in a
 * card-against-card game, while modes 1 and 2 add rival scores drawn by chance and end with result
 * screens; images loaded step by step in initScene are freed together by releaseSprites.
 */
public final class GameLogic {
    /**
     * Debug edit used in state 209 when debugMode is on: it steps the suit of the card under the
     * cursor through 0..3 and keeps its rank. A suit-4 special card also wraps to suit 0 and keeps
     * its rank 13..15, and an empty slot (-1) has suit -1 and becomes suit 0 with rank 255.
     */
    private static void cycleSuit(int idx) {
        int val = getSuit(AppController.hand[idx]);
        if (++val > 3) val = 0;
        AppController.hand[idx] = makeCard(val, getRank(AppController.hand[idx]));
    }

    /**
     * Second debug edit, on key 8 in state 209; it keeps the suit and rewrites the rank. Because
     * of the old-rank test, rank 12 becomes 13 and rank 13 becomes 0, so a card of suit 0..3 can
     * carry rank 13 for one step, the rank prepareHand turns wild under rule 0x10.
     */
    private static void cycleRank(int idx) {
        int val = getRank(AppController.hand[idx]);
        int old = val;
        val++;
        // the old rank is tested, so the rank steps once past 12 before wrapping
        if (old > 12) val = 0;
        AppController.hand[idx] = makeCard(getSuit(AppController.hand[idx]), val);
    }

    /**
     * Must run before revealCards. revealCount 0 points the animation at slot 0, and revealStarted
     * false makes revealCards pick the first animation from that card's suit. State 220 calls it
     * one frame before state 221 starts the reveal.
     */
    private static void resetReveal() {
        AppController.revealCount = 0;
        AppController.revealStarted = false;
        AppController.revealAnim.reset();
    }

    /**
     * Called in state 211 before the result phase. It rewinds the countdown and bonus animations,
     * zeroes countdownTicks so updateCountdown can advance again, and clears skipAnim, which the
     * confirm key sets in state 212 to cut the animations short.
     */
    private static void resetState() {
        AppController.countdownAnim.reset();
        AppController.bonusAnim.reset();
        AppController.countdownTicks = 0;
        AppController.skipAnim = false;
    }

    /**
     * Per-frame result banner for state 212. The argument picks animation 0 for a positive win and
     * 2 otherwise, and setAnim is called only when the current index differs. It returns true at
     * once when skipAnim is set and true on the frame the animation is found finished; otherwise
     * it draws the banner and returns false.
     */
    private static boolean updateCountdown(boolean playSound) {
        if (AppController.skipAnim) {
            return true;
        }

        if (playSound) {
            if (AppController.countdownAnim.animIndex != 0) {
                AppController.countdownAnim.setAnim(0);
            }
        } else if (AppController.countdownAnim.animIndex != 2) {
            AppController.countdownAnim.setAnim(2);
        }

        // countdownTicks is 0 after resetState, so the first finished check raises it to 1 and
        // returns true; every later call passes the same test again.
        if (AppController.countdownAnim.isAnimDone()) {
            AppController.countdownTicks++;
            if (AppController.countdownTicks > 0) {
                return true;
            }
        }

        // A white 128x22 band at y 40 with a black 128x20 band inside it leaves a one-pixel white
        // edge above and below the banner animation, which is centred at x 64, y 51.
        AppController.canvas.setColor(0xFFFFFF);
        AppController.canvas.fillRect(0, 40, 128, 22);
        AppController.canvas.setColor(0x000000);
        AppController.canvas.fillRect(0, 41, 128, 20);
        AppController.countdownAnim.x = 64;
        AppController.countdownAnim.y = 51;
        AppController.countdownAnim.draw(AppController.canvas);
        // The animation only advances while countdownTicks is 0, that is, until the first time it
        // is found done.
        if (AppController.countdownTicks == 0) {
            AppController.countdownAnim.tick();
        }
        return false;
    }

    /**
     * Tests rule bits decoded by loadRules. A mask with several bits is true when any one of them
     * is set: hasFlag(0x30) is true under 0x10, under 0x20 or under both.
     */
    private static boolean hasFlag(int mask) {
        return (AppController.flags & mask) != 0;
    }

    /**
     * Writes the unshuffled deck into deckOrder and copies it to deck, which shuffleDeck then
     * permutes. The 55 slots hold 52 normal cards, with suits in the order 3, 0, 2, 1 and ranks
     * 0..12 each, followed by three suit-4 special cards at indices 52, 53 and 54. A special slot
     * holds -1 when its rule bit is off, and drawCard skips -1 slots. loadRules must already have
     * set flags, as initScene does at step 11 before step 23.
     */
    private static void buildDeck() {
        int idx = 0;
        int rank;
        for (rank = 0; rank < 13; rank++) AppController.deckOrder[idx++] = makeCard(3, rank);
        for (rank = 0; rank < 13; rank++) AppController.deckOrder[idx++] = makeCard(0, rank);
        for (rank = 0; rank < 13; rank++) AppController.deckOrder[idx++] = makeCard(2, rank);
        for (rank = 0; rank < 13; rank++) AppController.deckOrder[idx++] = makeCard(1, rank);

        // Rule 0x10 adds rank 13, which prepareHand turns wild. Rule 0x01 adds rank 14, the card
        // hasBomb looks for. Rule 0x08 adds rank 15, which makes getMultiplier return 2.
        AppController.deckOrder[idx++] = hasFlag(0x10) ? makeCard(4, 13) : -1;
        AppController.deckOrder[idx++] = hasFlag(0x01) ? makeCard(4, 14) : -1;
        AppController.deckOrder[idx] = hasFlag(0x08) ? makeCard(4, 15) : -1;

        // deckOrder stays the fixed source. The deck copy is the one shuffleDeck reads and
        // overwrites each hand.
        for (int i = 0; i < 55; i++) AppController.deck[i] = AppController.deckOrder[i];
    }

    /**
     * Fills dealtCards for the double-up game in state 217 with five random cards that do not come
     * from the deck, so repeats are possible. The modulo gives 0..2 and 0..11 and the +1 shifts
     * them, so suits run 1..3, ranks run 1..12, and suit 0 and rank 0 are never produced. State
     * 219 compares only ranks, slot 0 against the slot the player picks.
     */
    private static void dealRandomCards() {
        for (int i = 0; i < 5; i++) {
            int suit = Math.abs(AppController.rng.nextInt()) % 3 + 1;
            int rank = Math.abs(AppController.rng.nextInt()) % 12 + 1;
            AppController.dealtCards[i] = makeCard(suit, rank);
        }
    }

    /**
     * Packs a card into one int, with the suit in the bits from 8 up and the rank in the low byte;
     * for example suit 2 and rank 5 give 2*256+5 = 517. Ranks stay below 256, so getSuit and
     * getRank can split the value back. The value -1 marks an empty slot throughout.
     */
    private static int makeCard(int suit, int rank) {
        return (suit << 8) + rank;
    }

    /**
     * The byte cast keeps the sign, so the empty marker -1 decodes as suit -1 rather than 255; 517
     * decodes as suit 2.
     */
    private static int getSuit(int card) {
        return (byte) (card >> 8);
    }

    /**
     * For -1 this gives 255, a rank that none of the checks (0..16) match, so an empty slot never
     * counts toward a hand; 517 gives 5.
     */
    private static int getRank(int card) {
        return card & 0xFF;
    }

    /**
     * Empties the visible hand, the copy the redraw animation reads and the evaluated copy.
     * drawCardSlot draws -1 as the empty frame 52, and its wild-overlay test on evalHand sees rank
     * 255 and stays off.
     */
    private static void clearHand() {
        for (int i = 0; i < 5; i++) {
            AppController.hand[i] = -1;
            AppController.prevHand[i] = -1;
            AppController.evalHand[i] = -1;
        }
    }

    /**
     * Handles the max-bet choice in state 203: it sets five bets and moves the cursor to button 2,
     * the button that deals on confirm.
     */
    private static void setBetMax() {
        AppController.betCount = 5;
        AppController.cursor = 2;
        // Only mode 0 limits the bet by balance. For example chips 7 and betUnit 2 cut the bet from 5
        // to 3.
        if (AppController.gameMode == 0 && AppController.betCount * AppController.betUnit > AppController.player.chips) {
            // The betUnit guard keeps the division below from dividing by zero.
            if (AppController.betUnit == 0) {
                AppController.betUnit = 1;
            }
            AppController.betCount = AppController.player.chips / AppController.betUnit;
        }
    }

    /**
     * Steps the bet count by one and wraps it back to 1 above 5 or above what chips allow at the
     * current betUnit. Example: betCount 4, chips 9 and betUnit 2 give 5, the cursor moves to
     * button 2, then 5 > 9/2 = 4 wraps the count to 1 while the cursor stays on 2. The wrap test
     * reads player.chips in every mode.
     */
    private static void incrementBet() {
        AppController.betCount++;
        if (AppController.betCount == 5) {
            AppController.cursor = 2;
        }
        if (AppController.betCount > 5 || AppController.betCount > AppController.player.chips / AppController.betUnit) {
            AppController.betCount = 1;
        }
        // Only in mode 0, the count is clipped to what the chips pay for; with chips 1 and betUnit
        // 2 it becomes 0, which state 203 treats as no bet.
        if (AppController.gameMode == 0 && AppController.betCount * AppController.betUnit > AppController.player.chips) {
            if (AppController.betUnit == 0) {
                AppController.betUnit = 1;
            }
            AppController.betCount = AppController.player.chips / AppController.betUnit;
        }
    }

    /**
     * Confirm on a card in state 209 flips its hold between 1 and 0; any value other than 1,
     * including 2, becomes 1. resetHoldAnims then restarts the per-slot animations that
     * drawCardStates paints for each hold value.
     */
    private static void toggleHold() {
        if (AppController.holdStates[AppController.cursor] == 1) {
            AppController.holdStates[AppController.cursor] = 0;
        } else {
            AppController.holdStates[AppController.cursor] = 1;
        }
        resetHoldAnims();
    }

    /**
     * Sets every slot to 0, not held. holdCard only ever sets 1, so holds must be cleared before
     * holdBestHand marks a hand, as states 202 and 211 do.
     */
    private static void clearHolds() {
        for (int i = 0; i < 5; i++) {
            AppController.holdStates[i] = 0;
        }
    }

    /**
     * Builds a random permutation of deck in shuffled, then copies it back, so the next call
     * shuffles the already mixed order. In used, true means the deck slot has not been taken yet.
     * deckPos is reset to 54 so drawCard starts from the top of the new order.
     */
    private static void shuffleDeck() {
        int i = 0;
        AppController.deckPos = 54;
        boolean[] used = new boolean[55];
        for (int k = 0; k < 55; k++) {
            used[k] = true;
        }
        // Each pass tries one random slot. i only advances when a free slot is found, so the loop
        // repeats until all 55 are placed.
        while (i < 55) {
            int idx = Math.abs(AppController.rng.nextInt()) % 55;
            int step = 6;
            // look for a free neighbour at shrinking distances when the slot is taken
            while (!used[idx] && step > 0) {
                // Wrap-around example: idx 2 with step 6 gives -4, then 55-4-1 = 50. Going right,
                // idx 52 with step 6 gives 58, then 58-55+1 = 4.
                int left = idx - step;
                if (left < 0) {
                    left = 55 + left - 1;
                }
                // The left neighbour is tried first and the right one only when the left is taken.
                // If every step from 6 down to 1 fails, idx stays on the taken slot and the outer
                // loop draws a new random slot.
                if (used[left]) {
                    idx = left;
                } else {
                    int right = idx + step;
                    if (right >= 55) {
                        right = right - 55 + 1;
                    }
                    if (used[right]) {
                        idx = right;
                    }
                }
                step--;
            }
            if (used[idx]) {
                AppController.shuffled[i++] = AppController.deck[idx];
                used[idx] = false;
            }
        }
        // shuffled keeps the same order as deck after this copy; drawCard reads from shuffled, not
        // from deck.
        for (int j = 0; j < 55; j++) {
            AppController.deck[j] = AppController.shuffled[j];
        }
    }

    /**
     * Deals from shuffled, walking deckPos down from 54. Special slots holding -1 are skipped by
     * recursing after one step down. On reaching 0 the position wraps to 54, so a long run of
     * draws deals from the top of the same order again instead of running out.
     */
    private static int drawCard() {
        if (AppController.deckPos == 0) {
            AppController.deckPos = 54;
            return drawCard();
        }
        if (AppController.shuffled[AppController.deckPos] == -1) {
            AppController.deckPos--;
            return drawCard();
        }
        return AppController.shuffled[AppController.deckPos--];
    }

    /**
     * Copies hand into evalHand and rewrites wild cards as makeCard(4, 16). Every check method
     * treats that marker as any rank, and the suit tests skip it. calculatePayout and holdBestHand
     * both call this first, and drawCardSlot reads evalHand to draw the wild overlay. The three
     * rules below can stack, for example 0x20 together with 0x100.
     */
    private static void prepareHand() {
        int i;
        for (i = 0; i < 5; i++) {
            AppController.evalHand[i] = AppController.hand[i];
        }
        // Rule 0x100 makes the lowest rank in the hand wild, every card of that rank. Example:
        // ranks 3, 3, 7, 9, 12 turn both 3s into wild markers. The scan includes suit-4 special
        // cards, whose ranks 13..15 are above every normal rank.
        if (hasFlag(0x100)) {
            int lowest = 100;
            for (i = 0; i < 5; i++) {
                int rank = getRank(AppController.evalHand[i]);
                if (rank < lowest) lowest = rank;
            }
            for (i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == lowest) {
                    AppController.evalHand[i] = makeCard(4, 16);
                }
            }
        }
        // Rule 0x10 makes rank-13 cards wild. In the deck, only the suit-4 card that buildDeck
        // adds under the same rule has rank 13.
        if (hasFlag(0x10)) {
            for (i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == 13) {
                    AppController.evalHand[i] = makeCard(4, 16);
                }
            }
        }
        // Rule 0x20 makes every rank-0 card wild, one in each of the four suits.
        if (hasFlag(0x20)) {
            for (i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == 0) {
                    AppController.evalHand[i] = makeCard(4, 16);
                }
            }
        }
    }

    /**
     * Only ever sets a hold and never clears one; the check methods call it for each card they
     * want kept.
     */
    private static void holdCard(int idx) {
        AppController.holdStates[idx] = 1;
    }

    /**
     * Like every check method, it returns false when its payout entry is 0, reads only evalHand,
     * and when hold is true and the hand qualifies marks the cards to keep through holdCard. This
     * one also needs rule 0x80, the same gate loadRules applies before listing index 0 in the
     * paytable. Every card must be rank 12 or wild: 12, 12, W, 12, W qualifies and any other rank
     * fails, and on success all five are held.
     */
    private static boolean checkFiveAces(boolean hold) {
        if (AppController.payouts[0] == 0 || !hasFlag(0x80)) {
            return false;
        }
        boolean ok = true;
        for (int i = 0; i < 5; i++) {
            if (getRank(AppController.evalHand[i]) != 12 && getRank(AppController.evalHand[i]) != 16) {
                ok = false;
            }
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                holdCard(i);
            }
        }
        return ok;
    }

    /**
     * In cursorMode 1 the cursor moves among buttons 0..2 and wraps from 0 to 2, except in state
     * 209, where the button cursor does not move. In cursorMode 0 it moves among cards 0..4 and
     * wraps from 0 to 4.
     */
    private static void moveCursorUp() {
        if (AppController.cursorMode == 1) {
            if (AppController.state == 209) {
                return;
            }
            AppController.cursor--;
            if (AppController.cursor < 0) {
                AppController.cursor = 2;
            }
        } else {
            AppController.cursor--;
            if (AppController.cursor < 0) {
                AppController.cursor = 4;
            }
        }
    }

    /**
     * Mirror of moveCursorUp: buttons wrap from 2 to 0, cards from 4 to 0, and state 209 freezes
     * the button cursor.
     */
    private static void moveCursorDown() {
        if (AppController.cursorMode == 1) {
            if (AppController.state == 209) {
                return;
            }
            AppController.cursor++;
            if (AppController.cursor > 2) {
                AppController.cursor = 0;
            }
        } else {
            AppController.cursor++;
            if (AppController.cursor > 4) {
                AppController.cursor = 0;
            }
        }
    }

    /**
     * Draws one card in slot 0..4 of the card row at screenY(258), at x = 37 + xOffset + 21*slot;
     * for example x is 100 for slot 3 with xOffset 0. The local named y is used as that x. -1
     * draws only the empty frame 52. Other cards get base frame 77 and then their face, and suit-4
     * special cards get frame 62, 63 or 79 for ranks 13, 14 and 15 and nothing more.
     */
    private static void drawCardSlot(int card, int slot) {
        int rank = getRank(card);
        int suit = getSuit(card);
        int y = 25 + AppController.xOffset + 12;
        // Face frames run 13 per suit: rank r uses suit*13 + r + 1, while rank 12 uses suit*13
        // itself. Example: suit 1 rank 5 gives 19, and suit 1 rank 12 gives 13.
        int frame = suit * 13 + rank + 1;
        if (rank == 12) {
            frame = suit * 13;
        }
        if (card == -1) {
            AppController.cardSheet.drawFrameModules(AppController.canvas, 52, y + slot * 21, screenY(258), 0, 0, 0);
            return;
        }
        AppController.cardSheet.drawFrameModules(AppController.canvas, 77, y + slot * 21, screenY(258), 0, 0, 0);
        if (suit == 4) {
            if (rank == 13) {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 62, y + slot * 21, screenY(258), 0, 0, 0);
            }
            if (rank == 14) {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 63, y + slot * 21, screenY(258), 0, 0, 0);
            }
            if (rank == 15) {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 79, y + slot * 21, screenY(258), 0, 0, 0);
            }
            return;
        }
        AppController.cardSheet.drawFrameModules(AppController.canvas, frame, y + slot * 21, screenY(258), 0, 0, 0);
        // The wild overlay is drawn only under rule 0x100 or 0x20 and outside states 0xd9..0xdb
        // (217..219, the double-up states, where dealtCards are shown). A slot whose evalHand
        // entry is wild, or whose card has rank 0, gets frame 74 for suits 2 and 3 and frame 73
        // otherwise.
        if ((hasFlag(0x100) || hasFlag(0x20))
                && AppController.state != 0xd9
                && AppController.state != 0xda
                && AppController.state != 0xdb
                && (getRank(AppController.evalHand[slot]) == 16 || getRank(card) == 0)) {
            if (suit == 2 || suit == 3) {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 74, y + slot * 21, screenY(258), 0, 0, 0);
            } else {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 73, y + slot * 21, screenY(258), 0, 0, 0);
            }
        }
    }

    /**
     * Variant that animateDrawPhase uses for unheld cards. It draws base frame 78 instead of 77,
     * takes the wild overlay only from evalHand and not from rank 0, and draws frame 61 on top of
     * every slot, empty ones included.
     */
    private static void drawCardSlotHighlight(int card, int slot) {
        int rank = getRank(card);
        int suit = getSuit(card);
        int y = 25 + AppController.xOffset + 12;
        int frame = suit * 13 + rank + 1;
        if (rank == 12) {
            frame = suit * 13;
        }
        if (card == -1) {
            AppController.cardSheet.drawFrameModules(AppController.canvas, 52, y + slot * 21, screenY(258), 0, 0, 0);
        } else {
            AppController.cardSheet.drawFrameModules(AppController.canvas, 78, y + slot * 21, screenY(258), 0, 0, 0);
            if (suit == 4) {
                if (rank == 13) {
                    AppController.cardSheet.drawFrameModules(AppController.canvas, 62, y + slot * 21, screenY(258), 0, 0, 0);
                }
                if (rank == 14) {
                    AppController.cardSheet.drawFrameModules(AppController.canvas, 63, y + slot * 21, screenY(258), 0, 0, 0);
                }
                if (rank == 15) {
                    AppController.cardSheet.drawFrameModules(AppController.canvas, 79, y + slot * 21, screenY(258), 0, 0, 0);
                }
            } else {
                AppController.cardSheet.drawFrameModules(AppController.canvas, frame, y + slot * 21, screenY(258), 0, 0, 0);
                if ((hasFlag(0x100) || hasFlag(0x20))
                        && AppController.state != 0xd9
                        && AppController.state != 0xda
                        && AppController.state != 0xdb
                        && getRank(AppController.evalHand[slot]) == 16) {
                    if (suit == 2 || suit == 3) {
                        AppController.cardSheet.drawFrameModules(AppController.canvas, 74, y + slot * 21, screenY(258), 0, 0, 0);
                    } else {
                        AppController.cardSheet.drawFrameModules(AppController.canvas, 73, y + slot * 21, screenY(258), 0, 0, 0);
                    }
                }
            }
        }
        AppController.cardSheet.drawFrameModules(AppController.canvas, 61, y + slot * 21, screenY(258), 0, 0, 0);
    }

    /**
     * Shows nine paytable rows starting at paytableStart and wrapping to the start of paytableMap,
     * in two alternating row colours. Each row has the hand name and payouts times betIndex, so a
     * payout of 4 at betIndex 3 shows 12. betIndex itself is drawn large near the top, then the
     * rule ticker.
     */
    private static void drawPaytable() {
        drawBackground();
        AppController.imgPaytable.drawFrameModules(AppController.canvas, 0, 85 + AppController.xOffset, screenY(32), 0, 0, 0);
        boolean alt = false;
        for (int i = 0; i < 9; i++) {
            int idx = AppController.paytableStart + i;
            // One subtraction handles the wrap: with 10 entries and paytableStart 7, row 3 reads
            // entry 0, row 4 entry 1, and so on.
            if (idx >= AppController.paytableCount) {
                idx -= AppController.paytableCount;
            }
            if (alt) {
                AppController.canvas.setColor(0x31c6);
            } else {
                AppController.canvas.setColor(0x3173);
            }
            alt = !alt;
            AppController.canvas.fillRect(8, screenY(62 + i * 10), 114, 10);
            AppController.smallFont.drawText(AppController.canvas,
                    AppController.getString(3, AppController.handNameIds[AppController.paytableMap[idx]]),
                    34 + AppController.xOffset, screenY(62 + i * 10) + 2, 16);
            AppController.smallFont.drawText(AppController.canvas,
                    AppController.payouts[AppController.paytableMap[idx]] * AppController.betIndex + "",
                    140 + AppController.xOffset, screenY(62 + i * 10) + 2, 24);
        }
        AppController.bigFont.drawText(AppController.canvas, "" + AppController.betIndex, 122 + AppController.xOffset, screenY(44), 20);
        drawTicker();
    }

    /**
     * Maps a layout y to the screen by subtracting scrollY. During play scrollY is 154, so the
     * card row at 258 lands at 104. With the paytable open at 12, 258 maps to 246, below the
     * 160-pixel screen, while the paytable rows from 62 come into view from 50.
     */
    private static int screenY(int y) {
        return y - AppController.scrollY;
    }

    /**
     * Draws the five cards from hand and, for each held slot, the holdSprite marker at
     * screenY(250), 6 pixels right of the card's x. Markers are hidden while inAnim is set. The
     * sprite ticks once per call, not once per marker.
     */
    private static void drawHand() {
        int y = 25 + AppController.xOffset + 12;

        AppController.holdSprite.tick();
        for (int i = 0; i < 5; i++) {
            if (AppController.holdStates[i] == 1 && !AppController.inAnim) {
                AppController.holdSprite.x = y + i * 21 + 8 - 2;
                AppController.holdSprite.y = screenY(250);
                AppController.holdSprite.draw(AppController.canvas);
            }
            drawCardSlot(AppController.hand[i], i);
        }
    }

    /**
     * Double-up view: slot 0, the dealer's card, is always shown, while slots 1..4 are shown only
     * once picked (hold 1) and otherwise get the empty frame.
     */
    private static void drawDealtCards() {
        for (int i = 0; i < 5; i++) {
            int card = (i == 0 || AppController.holdStates[i] == 1) ? AppController.dealtCards[i] : -1;
            drawCardSlot(card, i);
        }
    }

    /**
     * Prepares playResultAnimation by rewinding countdownAnim and zeroing doubleResultTicks. State
     * 218 calls it when the pick is made.
     */
    private static void resetAnimation() {
        AppController.countdownAnim.reset();
        AppController.doubleResultTicks = 0;
    }

    /**
     * Double-up result banner, with animation 0 for a doubling win and 2 otherwise. While
     * animIndex equals 1000 and the animation runs, it draws the banner and returns false. Once
     * that animation is done it shows still frame 4 or 10 and returns true when doubleResultTicks
     * exceeds 10, on the 11th finished frame. For any other animIndex it only counts and returns
     * true on the 6th call.
     */
    private static boolean playResultAnimation(boolean playSound) {
        AppController.countdownAnim.setAnim(playSound ? 0 : 2);
        if (!AppController.countdownAnim.isAnimDone() && AppController.countdownAnim.animIndex == 1000) {
            AppController.canvas.setColor(0xFFFFFF);
            AppController.canvas.fillRect(0, 40, 128, 22);
            AppController.canvas.setColor(0x000000);
            AppController.canvas.fillRect(0, 41, 128, 20);
            AppController.countdownAnim.x = 64;
            AppController.countdownAnim.y = 50;
            AppController.countdownAnim.paint(AppController.canvas);
        } else if (AppController.countdownAnim.animIndex == 1000) {
            AppController.doubleResultTicks++;
            AppController.countdownAnim.frames.drawFrameModules(AppController.canvas, playSound ? 4 : 10, 64, 50, 0, 0, 0);
            if (AppController.doubleResultTicks > 10) {
                return true;
            }
        } else {
            AppController.doubleResultTicks++;
            if (AppController.doubleResultTicks > 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Layout of the double-up offer. Slots 1 and 3 show base frame 77 with frames 75 and 76, the
     * two choices the cursor picks between in state 215, and slots 0, 2 and 4 show the empty
     * frame.
     */
    private static void drawDoubleChoice() {
        int y = 25 + AppController.xOffset + 12;
        for (int i = 0; i < 5; i++) {
            if (i == 1) {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 77, y + i * 21, screenY(258), 0, 0, 0);
                AppController.cardSheet.drawFrameModules(AppController.canvas, 75, y + i * 21, screenY(258), 0, 0, 0);
            } else if (i == 3) {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 77, y + i * 21, screenY(258), 0, 0, 0);
                AppController.cardSheet.drawFrameModules(AppController.canvas, 76, y + i * 21, screenY(258), 0, 0, 0);
            } else {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 52, y + i * 21, screenY(258), 0, 0, 0);
            }
        }
    }

    private static boolean checkRoyalFlush(boolean hold) {
        // Needs at least five cards with ranks 8..12 and one suit, with no wild card. Any wild
        // card rejects the hand at once, so the wild version in checkWildRoyal can pay instead.
        if (AppController.payouts[1] == 0) {
            return false;
        }
        boolean ok = false;
        int match = 0;
        int suit = -1;
        boolean sameSuit = true;
        // match counts every card whose rank lies in 8..12, so with five cards it reaches 5 only
        // when all five are in that range; for example 8, 9, 10, 11, 12 of one suit gives 5.
        for (int rank = 8; rank <= 12; rank++) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == rank) {
                    match++;
                }
            }
        }
        // The first card's suit is the reference, and any other suit clears sameSuit. A rank-15
        // special card has suit 4, so it fails this test.
        for (int i = 0; i < 5; i++) {
            if (getRank(AppController.evalHand[i]) == 16) {
                return false;
            }
            if (suit == -1) {
                suit = getSuit(AppController.evalHand[i]);
            } else if (suit != getSuit(AppController.evalHand[i])) {
                sameSuit = false;
            }
        }
        if (match >= 5 && sameSuit) {
            ok = true;
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                holdCard(i);
            }
        }
        return ok;
    }

    /**
     * Same count as checkRoyalFlush, except that each wild adds to match and is left out of the
     * suit test. Example: 9, 10, 11 of one suit plus two wilds gives 3 + 2 = 5 with sameSuit true.
     * A natural royal flush also passes here, but calculatePayout tests checkRoyalFlush first.
     */
    private static boolean checkWildRoyal(boolean hold) {
        if (AppController.payouts[3] == 0) {
            return false;
        }
        boolean ok = false;
        int match = 0;
        int suit = -1;
        boolean sameSuit = true;
        for (int rank = 8; rank <= 12; rank++) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == rank) {
                    match++;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            if (getRank(AppController.evalHand[i]) == 16) {
                match++;
            } else if (suit == -1) {
                suit = getSuit(AppController.evalHand[i]);
            } else if (suit != getSuit(AppController.evalHand[i])) {
                sameSuit = false;
            }
        }
        if (match >= 5 && sameSuit) {
            ok = true;
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                holdCard(i);
            }
        }
        return ok;
    }

    /**
     * Every non-wild card must share the rank of the first non-wild card, and wilds are skipped.
     * Example: 7, 7, W, 7, W passes, and five wilds pass with first still -1. Once ok turns false
     * the && stops further comparisons, so a later match cannot set it back to true.
     */
    private static boolean checkFiveOfKind(boolean hold) {
        if (AppController.payouts[4] == 0) {
            return false;
        }
        boolean ok = true;
        int first = -1;
        for (int i = 0; i < 5; i++) {
            if (ok && getRank(AppController.evalHand[i]) != 16) {
                if (first == -1) {
                    first = getRank(AppController.evalHand[i]);
                } else {
                    ok = first == getRank(AppController.evalHand[i]);
                }
            }
        }
        if (ok && hold) {
            for (int i = 0; i < 5; i++) {
                holdCard(i);
            }
        }
        return ok;
    }

    /**
     * Returns false whenever rule 0x100 is on, so under that rule four of a kind can pay only
     * through checkLowFourOfKind, checkMidFourOfKind or checkFourAces.
     */
    private static boolean checkFourOfKind(boolean hold) {
        if (AppController.payouts[8] == 0) {
            return false;
        }
        if (hasFlag(0x100)) {
            return false;
        }
        boolean ok = false;
        int match = 0;
        int rank = 0;
        // For each rank 0..12 it counts that rank plus all wilds, and rank keeps the highest rank
        // that reaches 4. Example: 5, 5, W, W, 9 gives 4 for rank 5 and 3 for rank 9, so the two
        // 5s and both wilds are held. With three wilds, as in W, W, W, 2, 9, ranks 2 and 9 both
        // reach 4 and rank 9 wins.
        for (int idx = 0; idx <= 12; idx++) {
            int cnt = 0;
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == idx || getRank(AppController.evalHand[i]) == 16) {
                    cnt++;
                }
            }
            if (cnt >= 4) {
                ok = true;
                rank = idx;
            }
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == rank || getRank(AppController.evalHand[i]) == 16) {
                    holdCard(i);
                }
            }
        }
        return ok;
    }

    /**
     * Uses two tests. First, every pair of non-wild cards must differ in rank and share a suit.
     * Second, the rank span must be fillable. Only rank 16 is skipped in the pair test, so an
     * unconverted suit-4 special card fails the suit comparison.
     */
    private static boolean checkStraightFlush(boolean hold) {
        if (AppController.payouts[6] == 0) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                int r1 = getRank(AppController.evalHand[i]);
                int s1 = getSuit(AppController.evalHand[i]);
                int r2 = getRank(AppController.evalHand[j]);
                int s2 = getSuit(AppController.evalHand[j]);
                if (r1 != 16 && r2 != 16) {
                    if (r1 == r2 || s1 != s2) {
                        return false;
                    }
                }
            }
        }
        // min and max cover the cards whose suit is not 4, cards counts those cards, and wilds
        // counts the rank-16 markers.
        int min = 0xffff;
        int max = -1;
        int wilds = 0;
        int cards = 0;
        for (int i = 0; i < 5; i++) {
            int rank = getRank(AppController.evalHand[i]);
            int suit = getSuit(AppController.evalHand[i]);
            if (rank == 16) {
                wilds++;
            }
            if (suit != 4) {
                cards++;
                if (rank < min) min = rank;
                if (rank > max) max = rank;
            }
        }
        boolean ok = false;
        if (min == max) {
            if (wilds != 4) {
                ok = false;
            }
        } else {
            // gapNeeded is how many ranks lie strictly between the lowest and highest card, and
            // the cards between those two ends plus the wilds must cover them. Example: 4, 5, 7 of
            // one suit with two wilds gives gap 7-4-1 = 2 and available 3-2+2 = 3, so it passes. 2
            // and 9 with three wilds gives gap 6 and available 3, so it fails. Five natural cards
            // 3, 4, 5, 6, 8 give gap 4 against 3.
            int gapNeeded = max - min - 1;
            int available = cards - 2 + wilds;
            ok = available >= gapNeeded;
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                holdCard(i);
            }
        }
        return ok;
    }

    /**
     * Counts cards of rank 12 or wild; four or more pass, and only those cards are held. Example:
     * 12, 12, W, 12, 5 gives 4 and leaves the 5 unheld. Five such cards reach checkFiveAces first
     * when rule 0x80 and payouts[0] allow it.
     */
    private static boolean checkFourAces(boolean hold) {
        if (AppController.payouts[7] == 0) {
            return false;
        }
        boolean ok = false;
        int match = 0;
        for (int i = 0; i < 5; i++) {
            if (getRank(AppController.evalHand[i]) == 12 || getRank(AppController.evalHand[i]) == 16) {
                match++;
            }
        }
        if (match >= 4) {
            ok = true;
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == 12 || getRank(AppController.evalHand[i]) == 16) {
                    holdCard(i);
                }
            }
        }
        return ok;
    }

    /**
     * The same counting as checkFourOfKind, limited to ranks 0..2 and without the rule 0x100 exit.
     * It runs earlier in calculatePayout's order, so four of a kind in rank 0, 1 or 2 pays index 5
     * before index 8 is tried. Example: 1, 1, 1, W, 9 gives 4 for rank 1.
     */
    private static boolean checkLowFourOfKind(boolean hold) {
        if (AppController.payouts[5] == 0) {
            return false;
        }
        boolean ok = false;
        int match = 0;
        int rank = 0;
        for (int idx = 0; idx <= 2; idx++) {
            int cnt = 0;
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == idx || getRank(AppController.evalHand[i]) == 16) {
                    cnt++;
                }
            }
            if (cnt >= 4) {
                ok = true;
                rank = idx;
            }
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == rank || getRank(AppController.evalHand[i]) == 16) {
                    holdCard(i);
                }
            }
        }
        return ok;
    }

    /**
     * Covers ranks 3..11 as index 11, placed after checkFlush in the order. Under rule 0x100,
     * checkFourOfKind always fails, so four of a kind in these ranks reaches this check. Otherwise
     * checkFourOfKind catches it first when payouts[8] is nonzero.
     */
    private static boolean checkMidFourOfKind(boolean hold) {
        if (AppController.payouts[11] == 0) {
            return false;
        }
        boolean ok = false;
        int match = 0;
        int rank = 0;
        for (int idx = 3; idx <= 11; idx++) {
            int cnt = 0;
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == idx || getRank(AppController.evalHand[i]) == 16) {
                    cnt++;
                }
            }
            if (cnt >= 4) {
                ok = true;
                rank = idx;
            }
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == rank || getRank(AppController.evalHand[i]) == 16) {
                    holdCard(i);
                }
            }
        }
        return ok;
    }

    /**
     * Four or more rank-16 markers pass, and only the wilds are held, leaving the fifth card to be
     * redrawn. It runs third in the order, ahead of checkWildRoyal and checkFiveOfKind, so four
     * wilds with any fifth card pay index 2.
     */
    private static boolean checkFourWilds(boolean hold) {
        if (AppController.payouts[2] == 0) {
            return false;
        }
        boolean ok = false;
        int match = 0;
        for (int i = 0; i < 5; i++) {
            if (getRank(AppController.evalHand[i]) == 16) {
                match++;
            }
        }
        if (match >= 4) {
            ok = true;
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == 16) {
                    holdCard(i);
                }
            }
        }
        return ok;
    }

    /**
     * No two non-wild cards may share a rank, and the highest non-wild rank minus the lowest must
     * be at most 4. With five distinct ranks that means consecutive ranks, and wilds fill gaps, as
     * in 3, 4, W, 6, 7, where 7-3 = 4. low starts at 12 and high at 0, so if every card is wild
     * the difference is -12 and the test passes.
     */
    private static boolean checkStraight(boolean hold) {
        if (AppController.payouts[12] == 0) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                int r1 = getRank(AppController.evalHand[i]);
                int r2 = getRank(AppController.evalHand[j]);
                if (r1 != 16 && r2 != 16 && r1 == r2) {
                    return false;
                }
            }
        }
        int high = 0;
        int low = 12;
        for (int i = 0; i < 5; i++) {
            int rank = getRank(AppController.evalHand[i]);
            if (rank != 16) {
                if (rank < low) low = rank;
                if (rank > high) high = rank;
            }
        }
        boolean ok = high - low <= 4;
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                holdCard(i);
            }
        }
        return ok;
    }

    /**
     * Passes when every non-wild card shares one suit, whatever the ranks, and holds all five
     * cards. Stronger hands that are also flushes, such as straight flushes, are tested earlier in
     * the order.
     */
    private static boolean checkFlush(boolean hold) {
        if (AppController.payouts[10] == 0) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                int r1 = getRank(AppController.evalHand[i]);
                int s1 = getSuit(AppController.evalHand[i]);
                int r2 = getRank(AppController.evalHand[j]);
                int s2 = getSuit(AppController.evalHand[j]);
                if (r1 != 16 && r2 != 16 && s1 != s2) {
                    return false;
                }
            }
        }
        if (hold) {
            for (int i = 0; i < 5; i++) {
                holdCard(i);
            }
        }
        return true;
    }

    /**
     * cnt counts the first two distinct non-wild ranks plus every card whose rank is neither of
     * them, so cnt <= 2 means the non-wild cards use at most two ranks. Example: 7, 7, 9, 9, W
     * gives 2 and passes; 7, 7, 9, 4, W gives 3 and fails. Four of a kind with a kicker also has
     * two ranks, and calculatePayout tests checkLowFourOfKind and, outside rule 0x100,
     * checkFourOfKind before this one.
     */
    private static boolean checkFullHouse(boolean hold) {
        if (AppController.payouts[9] == 0) {
            return false;
        }
        boolean ok = false;
        int first = -1;
        int second = -1;
        int cnt = 0;
        for (int i = 0; i < 5; i++) {
            int rank = getRank(AppController.evalHand[i]);
            if (rank != 16 && rank != first && rank != second) {
                if (first == -1) {
                    first = rank;
                } else if (second == -1) {
                    second = rank;
                }
                cnt++;
            }
        }
        if (cnt <= 2) {
            ok = true;
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                holdCard(i);
            }
        }
        return ok;
    }

    /**
     * Same counting as checkFourOfKind with a threshold of 3 and no rule exit. rank ends as the
     * highest rank that reaches 3, and that rank plus the wilds are held. Example: 6, 6, W, 10, 11
     * gives 3 for rank 6 only, since ranks 10 and 11 reach just 2.
     */
    private static boolean checkThreeOfKind(boolean hold) {
        if (AppController.payouts[13] == 0) {
            return false;
        }
        boolean ok = false;
        int match = 0;
        int rank = 0;
        for (int idx = 0; idx <= 12; idx++) {
            int cnt = 0;
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == idx || getRank(AppController.evalHand[i]) == 16) {
                    cnt++;
                }
            }
            if (cnt >= 3) {
                ok = true;
                rank = idx;
            }
        }
        if (hold && ok) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == rank || getRank(AppController.evalHand[i]) == 16) {
                    holdCard(i);
                }
            }
        }
        return ok;
    }

    /**
     * Pairs are counted on natural cards only, and a rank with two or more cards counts once, so
     * three of a kind is one pair. Two such ranks pass and those cards are held; for example 4, 4,
     * 8, 8, 11 holds the 4s and 8s. Failing that, one natural pair with two or more wilds passes,
     * and the pair plus the wilds are held.
     */
    private static boolean checkTwoPair(boolean hold) {
        if (AppController.payouts[14] == 0) {
            return false;
        }
        int rank1 = -1;
        int rank2 = -1;
        int numPairs = 0;
        int numWild = 0;
        boolean ok = false;
        if (AppController.payouts[14] == 0) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if (getRank(AppController.evalHand[i]) == 16) {
                numWild++;
            }
        }
        for (int idx = 0; idx <= 12; idx++) {
            int cnt = 0;
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == idx) {
                    cnt++;
                }
            }
            if (cnt >= 2) {
                numPairs++;
                if (rank1 == -1) {
                    rank1 = idx;
                } else {
                    rank2 = idx;
                }
            }
        }
        if (numPairs >= 2) {
            ok = true;
            if (hold) {
                for (int i = 0; i < 5; i++) {
                    if (getRank(AppController.evalHand[i]) == rank1 || getRank(AppController.evalHand[i]) == rank2) {
                        holdCard(i);
                    }
                }
            }
            return ok;
        }
        if (numPairs >= 1 && numWild > 1) {
            ok = true;
            if (hold) {
                for (int i = 0; i < 5; i++) {
                    if (getRank(AppController.evalHand[i]) == rank1 || getRank(AppController.evalHand[i]) == 16) {
                        holdCard(i);
                    }
                }
            }
            return ok;
        }
        return ok;
    }

    /**
     * Active only under rule 0x02; otherwise it returns false. A rank from 9 to 12 qualifies when
     * its cards plus all wilds number two or more, so one rank-10 card with one wild passes, as
     * does a natural pair of 12s. lastRank keeps the highest qualifying rank, and that rank plus
     * the wilds are held.
     */
    private static boolean checkJacksOrBetter(boolean hold) {
        if (AppController.payouts[15] == 0) {
            return false;
        }
        boolean ok = false;
        int numRoyal = 0;
        int numWild = 0;
        int lastRank = 0;
        if (hasFlag(0x02)) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == 16) {
                    numWild++;
                }
            }
            for (int idx = 9; idx <= 12; idx++) {
                int cnt = 0;
                for (int i = 0; i < 5; i++) {
                    if (getRank(AppController.evalHand[i]) == idx) {
                        cnt++;
                    }
                }
                if (cnt + numWild >= 2) {
                    ok = true;
                    lastRank = idx;
                }
            }
            if (hold && ok) {
                for (int i = 0; i < 5; i++) {
                    if (getRank(AppController.evalHand[i]) == lastRank || getRank(AppController.evalHand[i]) == 16) {
                        holdCard(i);
                    }
                }
            }
            return ok;
        }
        return false;
    }

    private static boolean checkTensOrBetter(boolean hold) {
        if (AppController.payouts[16] == 0) {
            return false;
        }
        boolean ok = false;
        int numStraight = 0;
        int numWild = 0;
        int lastRank = 0;
        // Same as checkJacksOrBetter but uses rule 0x04 and ranks 8..12.
        if (hasFlag(0x04)) {
            for (int i = 0; i < 5; i++) {
                if (getRank(AppController.evalHand[i]) == 16) {
                    numWild++;
                }
            }
            // Example: ranks 8, 11, W, 3, 5 give 2 for ranks 8 and 11, so lastRank is 11 and the
            // 11 and the wild are held.
            for (int idx = 8; idx <= 12; idx++) {
                int cnt = 0;
                for (int i = 0; i < 5; i++) {
                    if (getRank(AppController.evalHand[i]) == idx) {
                        cnt++;
                    }
                }
                if (cnt + numWild >= 2) {
                    ok = true;
                    lastRank = idx;
                }
            }
            if (hold && ok) {
                for (int i = 0; i < 5; i++) {
                    if (getRank(AppController.evalHand[i]) == lastRank || getRank(AppController.evalHand[i]) == 16) {
                        holdCard(i);
                    }
                }
            }
            return ok;
        }
        return false;
    }

    /**
     * Returns 2 when evalHand holds the rank-15 special card added under rule 0x08, else 1. It
     * reads evalHand, so its answer is current only after prepareHand; calculatePayout calls
     * prepareHand first, and states 211 to 213 reuse the evalHand it left.
     */
    private static int getMultiplier() {
        for (int i = 0; i < 5; i++) {
            if (getRank(AppController.evalHand[i]) == 15) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Runs the checks without holding, in the fixed order from index 0 to 16, and stops at the
     * first one that passes. That index picks both the payout entry and the name in winMsg. The
     * result is per bet: payouts[winIndex] times the multiplier times betUnit on a win, or minus
     * that stake on a loss, and state 211 multiplies it by betCount. Example with a payout entry
     * of 9, betUnit 2, no rank-15 card and betCount 3: 9*2*3 = 54, while a loss gives -2*3 = -6.
     */
    private static int calculatePayout() {
        prepareHand();
        AppController.winIndex = -1;
        // mult is computed before any check, so the multiplier and betUnit scale wins and losses
        // alike.
        int mult = getMultiplier() * AppController.betUnit;
        if (checkFiveAces(false)) {
            AppController.winIndex = 0;
        } else if (checkRoyalFlush(false)) {
            AppController.winIndex = 1;
        } else if (checkFourWilds(false)) {
            AppController.winIndex = 2;
        } else if (checkWildRoyal(false)) {
            AppController.winIndex = 3;
        } else if (checkFiveOfKind(false)) {
            AppController.winIndex = 4;
        } else if (checkLowFourOfKind(false)) {
            AppController.winIndex = 5;
        } else if (checkStraightFlush(false)) {
            AppController.winIndex = 6;
        } else if (checkFourAces(false)) {
            AppController.winIndex = 7;
        } else if (checkFourOfKind(false)) {
            AppController.winIndex = 8;
        } else if (checkFullHouse(false)) {
            AppController.winIndex = 9;
        } else if (checkFlush(false)) {
            AppController.winIndex = 10;
        } else if (checkMidFourOfKind(false)) {
            AppController.winIndex = 11;
        } else if (checkStraight(false)) {
            AppController.winIndex = 12;
        } else if (checkThreeOfKind(false)) {
            AppController.winIndex = 13;
        } else if (checkTwoPair(false)) {
            AppController.winIndex = 14;
            // In mode 2 with winType 1 two pair counts as a loss. The -1 is returned before winMsg
            // is set, so the previous message stays.
            if (AppController.gameMode == 2 && AppController.winType == 1) {
                return -1;
            }
        } else if (checkJacksOrBetter(false)) {
            AppController.winIndex = 15;
        } else if (checkTensOrBetter(false)) {
            AppController.winIndex = 16;
        }
        if (AppController.winIndex >= 0) {
            AppController.winMsg = AppController.getString(3, AppController.handNameIds[AppController.winIndex]);
            return AppController.payouts[AppController.winIndex] * mult;
        }
        // On a loss winMsg is cleared, so the loss message built in state 211 starts with an empty
        // first line.
        AppController.winMsg = "";
        return -1 * mult;
    }

    /**
     * Marks the cards to keep for the best hand found, using the same checks and order as
     * calculatePayout but with hold true, so the first passing check both holds and ends the
     * search. Holds are only added, so the caller clears them first. State 208 enables all holds
     * at 0 just before calling it, and resetDrawState runs it after state 211 cleared them so
     * animateDrawPhase can highlight the paying cards. With no passing check nothing is held.
     */
    private static void holdBestHand() {
        prepareHand();
        if (checkFiveAces(true)) return;
        if (checkRoyalFlush(true)) return;
        if (checkFourWilds(true)) return;
        if (checkWildRoyal(true)) return;
        if (checkFiveOfKind(true)) return;
        if (checkLowFourOfKind(true)) return;
        if (checkStraightFlush(true)) return;
        if (checkFourAces(true)) return;
        if (checkFourOfKind(true)) return;
        if (checkFullHouse(true)) return;
        if (checkFlush(true)) return;
        if (checkMidFourOfKind(true)) return;
        if (checkStraight(true)) return;
        if (checkThreeOfKind(true)) return;
        // The two pair hold is off in the same mode where calculatePayout does not pay two pair, but
        // the check still stops the search.
        if (checkTwoPair(AppController.gameMode != 2 || AppController.winType != 1)) return;
        if (checkJacksOrBetter(true)) return;
        checkTensOrBetter(true);
    }

    /**
     * Takes five cards from drawCard into hand. State 205 shuffles just before, which resets
     * deckPos to 54.
     */
    private static void dealNewHand() {
        for (int i = 0; i < 5; i++) {
            AppController.hand[i] = drawCard();
        }
    }

    /**
     * Does one loading step per frame of state 200, chosen by sceneStep 0..23; each call runs one
     * step and returns. Later steps use what earlier ones set: step 18 wraps the images from steps
     * 12 and 13, steps 21 and 22 share the card sheet from step 15 and the image from step 14, and
     * step 23 needs the rule flags from step 11.
     */
    private static void initScene() {
        switch (AppController.sceneStep) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                AppController.runSceneStep(AppController.sceneStep);
                return;
            case 11:
                // keepBet keeps the round count across a restart, and startRound clears keepBet
                // again.
                if (!AppController.keepBet) {
                    AppController.roundNum = 1;
                }
                AppController.initMenu();
                AppController.menuTarget = 2;
                if (!AppController.freePlay) {
                    AppController.resetFlag = false;
                }
                for (int i = 0; i < AppController.messageLines.length; i++) {
                    AppController.messageLines[i] = "";
                }
                clearHolds();
                AppController.betCount = 0;
                // Mode 2 takes its bet unit from level value 3, and other modes take it from value
                // 4, the same value state 202 checks as the minimum chips.
                AppController.betUnit = AppController.gameMode == 2
                        ? AppController.levels[AppController.levelIndex].values[3]
                        : AppController.levels[AppController.levelIndex].values[4];
                // loadRules sets flags and payouts here, before step 23 builds the deck from those
                // flags.
                loadRules();
                AppController.pictureType = AppController.levels[AppController.levelIndex].values[10];
                AppController.textFont.setPaletteIndex(0);
                AppController.titleImg = AppController.loadSprite(143);
                return;
            case 12:
                AppController.imgWin = AppController.loadSprite(144);
                return;
            case 13:
                AppController.imgLose = AppController.loadSprite(152);
                return;
            case 14:
                AppController.imgBack = AppController.loadSprite(145);
                return;
            case 15:
                AppController.cardSheet = AppController.loadSprite(146);
                return;
            case 16:
                AppController.imgFrame = AppController.loadSprite(148);
                return;
            case 17:
                AppController.imgPaytable = AppController.loadSprite(149);
                AppController.imgFooter = AppController.loadSprite(105);
                return;
            case 18:
                // dealerAnimA and dealerAnimB reuse the images loaded in steps 12 and 13, so
                // releaseSprites frees those images once and only nulls these two sprites.
                AppController.dealerAnimA = new AnimSprite();
                AppController.dealerAnimA.frames = AppController.imgWin;
                AppController.dealerAnimB = new AnimSprite();
                AppController.dealerAnimB.frames = AppController.imgLose;
                AppController.dealerAnim = new AnimSprite();
                AppController.dealerAnim.frames = AppController.loadSprite(142);
                AppController.dealerAnim.setAnim(0);
                return;
            case 19:
                AppController.betAnim = new AnimSprite();
                AppController.betAnim.frames = AppController.loadSprite(150);
                return;
            case 20:
                AppController.bonusAnim = new AnimSprite();
                AppController.bonusAnim.frames = AppController.loadSprite(151);
                return;
            case 21:
                // These share the card sheet from step 15 instead of loading their own images, so
                // releaseSprites only drops the references.
                AppController.revealAnim = new AnimSprite();
                AppController.revealAnim.frames = AppController.cardSheet;
                return;
            case 22:
                int i;
                for (i = 0; i < 5; i++) {
                    AppController.cardAnims[i] = new AnimSprite();
                    AppController.cardAnims[i].frames = AppController.cardSheet;
                }
                AppController.holdSprite = new AnimSprite();
                AppController.holdSprite.frames = AppController.cardSheet;
                AppController.holdSprite.setAnim(16);

                for (i = 0; i < 5; i++) {
                    AppController.dealerAnims[i] = new AnimSprite();
                    AppController.dealerAnims[i].frames = AppController.imgBack;
                }

                // coinAnim, flashAnim and jokerAnim share the image from step 14.
                AppController.coinAnim = new AnimSprite();
                AppController.coinAnim.frames = AppController.imgBack;
                AppController.flashAnim = new AnimSprite();
                AppController.flashAnim.frames = AppController.imgBack;

                AppController.jokerAnim = new AnimSprite();
                AppController.jokerAnim.frames = AppController.imgBack;

                // cursorAnim uses decorFrames, which this method does not load and releaseSprites
                // does not free.
                AppController.cursorAnim = new AnimSprite();
                AppController.cursorAnim.frames = AppController.decorFrames;
                AppController.cursorAnim.setAnim(2);
                AppController.scrollTick = 0;
                return;
            case 23:
                // Final step: a fresh hand, deck and shuffle, then the mode choice, a first draw
                // of the screen at scrollY 154 (the play position; the paytable slides it to 12),
                // startRound and state 201.
                clearHand();
                buildDeck();
                shuffleDeck();
                // A positive bonusLevel forces mode 2. A level whose value 3 is 1 then forces mode
                // 1, and because that test comes second it overrides the first.
                if (AppController.bonusLevel > 0) {
                    AppController.gameMode = 2;
                }
                AppController.scrollY = 154;
                drawScreen(false, true);
                if (AppController.levels[AppController.levelIndex].values[3] == 1) {
                    AppController.gameMode = 1;
                }
                AppController.showHelp = false;
                AppController.helpShown = false;
                startRound();
                AppController.state = 201;
                AppController.beginPlay();
                return;
            default:
                return;
        }
    }

    /**
     * Fills the canvas with 22 horizontal bands of 10 pixels, each brighter than the one above.
     * Band i has red 5i, green 4i and blue 3i, from black at the top to (105, 84, 63) in band 21.
     * The bands reach y 220, past the bottom of the 160-pixel screen.
     */
    private static void drawBackground() {
        for (int i = 0; i < 22; i++) {
            AppController.canvas.setColor(0 + i * 5, 0 + i * 4, 0 + i * 3);
            AppController.canvas.fillRect(0, i * 10, 128, 10);
        }
    }

    /**
     * Draws the header line. Mode 0 shows a fixed centred title. Modes 1 and 2 build a scrolling
     * line with the round as roundNum out of maxRoundsB or maxRoundsA, and mode 2 adds the text
     * for winType 0, 1 or 2. String 70 is used in round 1 and string 10 of table 4 in later
     * rounds.
     */
    private static void drawHeader() {
        String msg = "* " + AppController.getString(3, 77) + " *";
        String info;
        if (AppController.gameMode == 2) {
            info = " " + (AppController.roundNum == 1 ? AppController.getString(3, 70) : AppController.getString(4, 10))
                    + " : " + AppController.roundNum + "/" + AppController.maxRoundsA;
            if (AppController.winType == 0) {
                msg = "* " + AppController.getString(3, 79) + " *      " + AppController.getString(3, 172) + info;
            } else if (AppController.winType == 2) {
                msg = "* " + AppController.getString(3, 79) + " *      " + AppController.getString(3, 173) + info;
            } else if (AppController.winType == 1) {
                msg = "* " + AppController.getString(3, 79) + " *      " + AppController.getString(3, 174) + info;
            }
        } else if (AppController.gameMode == 1) {
            info = "" + (AppController.roundNum == 1 ? AppController.getString(3, 70) : AppController.getString(4, 10))
                    + " : " + AppController.roundNum + "/" + AppController.maxRoundsB;
            msg = "* " + AppController.getString(3, 78) + " *      " + info;
        }

        // The clip limits the text to a window between the side panels: with xOffset 0 it starts
        // at x 32 and is 128-46-18 = 64 pixels wide. The clip is set back to the full screen
        // afterwards.
        AppController.setClip(32 + AppController.xOffset, 0, 128 - 2 * (23 + AppController.xOffset) - 18, 160);
        if (AppController.gameMode == 0) {
            AppController.smallFont.drawText(AppController.canvas, msg, 64, screenY(198), 17);
        } else {
            // % binds before -, so x is 105 - xOffset minus (scrollTick*2 mod 192). Example:
            // scrollTick 100 with xOffset 0 gives 200 mod 192 = 8 and x = 97, and the text
            // restarts every 96 ticks.
            AppController.smallFont.drawText(AppController.canvas, msg,
                    128 - (23 + AppController.xOffset) - AppController.scrollTick * 2 % 192, screenY(198), 20);
        }
        AppController.setClip(0, 0, 128, 160);
    }

    /**
     * Scrolls the names of the active rules from getFlagNames through a 70-pixel clip at
     * screenY(46). tickerX grows by 3 per frame and the text is drawn at 120 - tickerX + xOffset;
     * once tickerX passes twice the text width plus 20 it restarts at 0. Example: a 60-pixel
     * string restarts when tickerX reaches 141, after 47 frames.
     */
    private static void drawTicker() {
        String s = "* " + getFlagNames();
        s = s + "*";
        int width = AppController.smallFont.getStringWidth(s);

        AppController.setClip(31 + AppController.xOffset, 0, 70, 160);
        AppController.smallFont.drawText(AppController.canvas, s, 120 - AppController.tickerX + AppController.xOffset, screenY(46), 16);
        AppController.setClip(0, 0, 128, 160);

        AppController.tickerX += 3;
        if (AppController.tickerX > width * 2 + 20) {
            AppController.tickerX = 0;
        }
    }

    /**
     * Concatenates one name per active rule, in bit order from 0x01 up to 0x100, each followed by
     * a space. With no rule set it returns an empty string, and the ticker shows only "* *".
     */
    static String getFlagNames() {
        String s = "";
        if (hasFlag(0x01)) s += AppController.getString(3, 175) + " ";
        if (hasFlag(0x02)) s += AppController.getString(3, 176) + " ";
        if (hasFlag(0x04)) s += AppController.getString(3, 177) + " ";
        if (hasFlag(0x08)) s += AppController.getString(3, 178) + " ";
        if (hasFlag(0x10)) s += AppController.getString(3, 179) + " ";
        if (hasFlag(0x20)) s += AppController.getString(3, 180) + " ";
        if (hasFlag(0x40)) s += AppController.getString(3, 181) + " ";
        if (hasFlag(0x80)) s += AppController.getString(3, 182) + " ";
        if (hasFlag(0x100)) s += AppController.getString(3, 183) + " ";
        return s;
    }

    private static void drawMessage() {
        if (AppController.messageType == 1) {
            if (AppController.messageCount < 3) {
                for (int i = 0; i < AppController.messageCount; i++) {
                    AppController.textFont.drawText(AppController.canvas, AppController.messageLines[i], 64, screenY(220 + i * 12), 17);
                }
            } else {
                if (AppController.messageTicks < 5) {
                    AppController.textFont.drawText(AppController.canvas, AppController.messageLines[2], 64, screenY(232), 17);
                }
                if (AppController.messageTicks2 < 10) {
                    AppController.textFont.drawText(AppController.canvas, AppController.messageLines[0], 64, screenY(220), 17);
                } else {
                    AppController.textFont.drawText(AppController.canvas, AppController.messageLines[1], 64, screenY(220), 17);
                }
                AppController.messageTicks2++;
                if (AppController.messageTicks2 > 20) {
                    AppController.messageTicks2 = 0;
                }
                AppController.messageTicks++;
                if (AppController.messageTicks > 6) {
                    AppController.messageTicks = 0;
                }
            }
        } else {
            for (int i = 0; i < AppController.messageCount; i++) {
                AppController.textFont.drawText(AppController.canvas, AppController.messageLines[i], 64, screenY(220 + i * 12), 17);
            }
        }
    }

    /**
     * Hides the message without erasing it: drawMessage loops only up to messageCount, and
     * setMessage overwrites the lines next time.
     */
    private static void clearMessage() {
        AppController.messageCount = 0;
    }

    /**
     * The usual full-frame redraw, background included. includeHand draws the selection cursor,
     * and drawCards draws the five slots from hand; states that animate cards pass false and draw
     * the slots themselves.
     */
    private static void drawScreen(boolean includeHand, boolean drawCards) {
        drawScreenWithBackground(includeHand, drawCards, true);
    }

    /**
     * Draws the table back to front, so later parts cover earlier ones: pictures and frames, slot
     * indicators, header, button, cards, message, bet figure, cursor, and last the top status bar.
     * The paytable states pass drawBackground false so the paytable they drew first stays visible
     * behind the table.
     */
    private static void drawScreenWithBackground(boolean includeHand, boolean drawCards, boolean drawBackground) {
        if (drawBackground) {
            drawBackground();
        }

        AppController.dealerAnim.x = 85 + AppController.xOffset;
        AppController.dealerAnim.y = screenY(212);
        AppController.dealerAnim.paint(AppController.canvas);

        AppController.titleImg.drawFrameModules(AppController.canvas, 0, 85 + AppController.xOffset, screenY(171), 0, 0, 0);

        // Outside states 212 and 213, or without a positive win, a still picture is drawn: the
        // imgWin frame when pictureType is 2 and the imgLose frame otherwise. After a win in those
        // two states the matching animated sprite plays instead.
        if ((AppController.state != 212 && AppController.state != 213) || AppController.winAmount <= 0) {
            (AppController.pictureType == 2 ? AppController.imgWin : AppController.imgLose)
                    .drawFrameModules(AppController.canvas, 0, 85 + AppController.xOffset, screenY(172), 0, 0, 0);
        } else if (AppController.pictureType == 2) {
            AppController.dealerAnimA.x = 85 + AppController.xOffset;
            AppController.dealerAnimA.y = screenY(172);
            AppController.dealerAnimA.paint(AppController.canvas);
        } else {
            AppController.dealerAnimB.x = 85 + AppController.xOffset;
            AppController.dealerAnimB.y = screenY(172);
            AppController.dealerAnimB.paint(AppController.canvas);
        }

        AppController.imgBack.drawFrameModules(AppController.canvas, 0, 85 + AppController.xOffset + 1, screenY(281), 0, 0, 0);
        AppController.imgFrame.drawFrameModules(AppController.canvas, 0, 85 + AppController.xOffset, screenY(194), 0, 0, 0);

        // In states 212 and 213, a win above 5000 with pictureType 1 adds the bonus animation at y
        // 70.
        if ((AppController.state == 212 || AppController.state == 213) && AppController.pictureType == 1 && AppController.winAmount > 5000) {
            AppController.bonusAnim.setAnim(1);
            AppController.bonusAnim.x = 64 + AppController.xOffset - 3 + 25;
            AppController.bonusAnim.y = 70;
            AppController.bonusAnim.paint(AppController.canvas);
        }

        drawCardStates();
        drawHeader();
        animateButton(2);

        if (drawCards) {
            drawHand();
        }

        drawMessage();

        // In the double-up states 217 to 219 the bet figure is replaced by frame 188 of the card
        // sheet.
        if (AppController.state != 219 && AppController.state != 218 && AppController.state != 217) {
            AppController.bigFont.drawText(AppController.canvas, "" + AppController.betCount, 115 + AppController.xOffset - 5, screenY(299), 20);
        } else {
            AppController.cardSheet.drawFrameModules(AppController.canvas, 188, 105 + AppController.xOffset, screenY(300), 0, 0, 0);
        }

        if (includeHand) {
            drawCursor();
        }

        // The status bar is drawn last, as a black strip 14 pixels high with a line under it, so
        // nothing placed through screenY covers it.
        AppController.canvas.setColor(0x000000);
        AppController.canvas.fillRect(0, 0, 128, 14);
        AppController.canvas.setColor(0xa1b1e1);
        AppController.canvas.drawLine(0, 14, 128, 14);
        AppController.textFont.setPaletteIndex(0);

        // Mode 0 shows chips and the stake betCount*betUnit, for example $6 for 3 bets of 2; modes
        // 1 and 2 always show $0.
        if (AppController.gameMode == 0) {
            AppController.textFont.drawText(AppController.canvas, "$" + AppController.player.chips, 13, 4, 20);
            AppController.textFont.drawText(AppController.canvas, "$" + AppController.betCount * AppController.betUnit, 114, 4, 24);
        } else {
            AppController.textFont.drawText(AppController.canvas, "$0", 13, 4, 20);
            AppController.textFont.drawText(AppController.canvas, "$0", 114, 4, 24);
        }

        // Each level uses frames 47 apart; levelNum 2 draws frames 88 and 59.
        AppController.levelButtons.drawFrameModules(AppController.canvas, 41 + (AppController.levelNum - 1) * 47, 0, 0, 0, 0, 0);
        AppController.levelButtons.drawFrameModules(AppController.canvas, 12 + (AppController.levelNum - 1) * 47, 121, 23, 0, 0, 0);
    }

    /**
     * Restarts the five per-slot sprites in dealerAnims that drawCardStates paints. It is called
     * after hold values change.
     */
    private static void resetHoldAnims() {
        for (int i = 0; i < 5; i++) {
            AppController.dealerAnims[i].reset();
        }
    }

    /**
     * Draws the per-slot indicators from holdStates, skipped while inAnim is set by the bomb
     * states. Value 0 plays animation 8+i of that slot's sprite, and value 1 draws still frame
     * 11+5i except in states 210, 218, 219 and 232. Value 2 draws nothing here. In state 210,
     * every slot not at 2 also gets frame 10+5i.
     */
    private static void drawCardStates() {
        if (!AppController.inAnim) {
            for (int i = 0; i < 5; i++) {
                if (AppController.holdStates[i] == 0) {
                    AppController.dealerAnims[i].setAnim(8 + i);
                    AppController.dealerAnims[i].x = 85 + AppController.xOffset;
                    AppController.dealerAnims[i].y = screenY(281);
                    AppController.dealerAnims[i].paint(AppController.canvas);
                } else if (AppController.holdStates[i] == 1) {
                    if (AppController.state != 219 && AppController.state != 218 && AppController.state != 232 && AppController.state != 210) {
                        AppController.dealerAnims[i].frames.drawFrameModules(AppController.canvas, 11 + i * 5, 85 + AppController.xOffset, screenY(281), 0, 0, 0);
                    }
                }
                if (AppController.state == 210 && AppController.holdStates[i] != 2) {
                    AppController.dealerAnims[i].frames.drawFrameModules(AppController.canvas, 10 + i * 5, 85 + AppController.xOffset, screenY(281), 0, 0, 0);
                }
            }
        }

        // specialStates drive the other indicators: entry 0 or 1 at value 0 draws frame 2, entry 2
        // at 0 draws frame 4, and entry 2 at 3 plays animation 3. Value 2, set by
        // setBetFlags(false) or setSpecialFlag(false), draws nothing.
        if (AppController.specialStates[0] == 0 || AppController.specialStates[1] == 0) {
            AppController.jokerAnim.frames.drawFrameModules(AppController.canvas, 2, 85 + AppController.xOffset, screenY(281), 0, 0, 0);
        }

        if (AppController.specialStates[2] == 0) {
            AppController.jokerAnim.frames.drawFrameModules(AppController.canvas, 4, 85 + AppController.xOffset, screenY(281), 0, 0, 0);
        } else if (AppController.specialStates[2] == 3) {
            AppController.jokerAnim.setAnim(3);
            AppController.jokerAnim.x = 85 + AppController.xOffset;
            AppController.jokerAnim.y = screenY(281);
            AppController.jokerAnim.paint(AppController.canvas);
        }
    }

    /**
     * true makes all five slots unheld and selectable at 0. false sets them all to 2, which
     * drawCardStates leaves blank and which toggleHold would turn into 1.
     */
    private static void setHoldsEnabled(boolean toggle) {
        for (int i = 0; i < 5; i++) {
            if (toggle) {
                AppController.holdStates[i] = 0;
            } else {
                AppController.holdStates[i] = 2;
            }
        }
    }

    /**
     * Used for the double-up offer: only slots 1 and 3, where drawDoubleChoice puts the two
     * choices, get 0, and the rest get 2.
     */
    private static void setHoldStates() {
        for (int i = 0; i < 5; i++) {
            if (i == 1 || i == 3) {
                AppController.holdStates[i] = 0;
            } else {
                AppController.holdStates[i] = 2;
            }
        }
    }

    /**
     * Sets every slot to 2 before the double-up deal. State 218 then sets 1 on the picked slot,
     * which animateDeal and drawDealtCards use to reveal it.
     */
    private static void setAllHoldsDisabled() {
        for (int i = 0; i < 5; i++) {
            AppController.holdStates[i] = 2;
        }
    }

    private static void setBetFlags(boolean enable) {
        for (int i = 0; i < 2; i++) {
            if (enable) {
                AppController.specialStates[i] = 0;
            } else {
                AppController.specialStates[i] = 2;
            }
        }
    }

    private static void setSpecialFlag(boolean enable) {
        if (enable) {
            AppController.specialStates[2] = 0;
        } else {
            AppController.specialStates[2] = 2;
        }
    }

    /**
     * Value 3 makes drawCardStates play animation 3 for entry 2.
     */
    private static void setSpecialFlagDone() {
        AppController.specialStates[2] = 3;
    }

    /**
     * Splits text at each newline (character 10) into messageLines and sets messageCount. A
     * trailing newline yields a final empty line, so two lines followed by a newline give a count
     * of 3, the last line empty. type is stored for drawMessage, which treats only 1 specially.
     */
    private static void setMessage(String text, int type) {
        int idx = 0;
        AppController.messageCount = 0;
        AppController.messageType = type;
        // The loop ends after the segment that has no newline after it, so an empty text still
        // gives one empty line.
        while (idx >= 0) {
            int start = idx;
            idx = text.indexOf(10, idx);
            String line;
            if (idx >= 0) {
                line = text.substring(start, idx);
                idx++;
            } else {
                line = text.substring(start, text.length());
            }
            AppController.messageLines[AppController.messageCount] = line;
            AppController.messageCount++;
        }
    }

    /**
     * cursorMode 1 places animation 8 on the button positions, indexed 0..2 as moveCursorUp and
     * moveCursorDown keep it; otherwise animation 2 goes on the card positions 0..4.
     */
    private static void drawCursor() {
        if (AppController.cursorMode == 1) {
            AppController.cursorAnim.setAnim(8);
            AppController.cursorAnim.x = AppController.buttonCursorX[AppController.cursor];
            AppController.cursorAnim.y = AppController.buttonCursorY[AppController.cursor];
        } else {
            AppController.cursorAnim.setAnim(2);
            AppController.cursorAnim.x = AppController.cardCursorX[AppController.cursor];
            AppController.cursorAnim.y = AppController.cardCursorY[AppController.cursor];
        }
        AppController.cursorAnim.paint(AppController.canvas);
    }

    /**
     * Runs once per frame of state 221. Slots before revealCount show their cards, slots after it
     * show the empty frame, and revealAnim plays over slot revealCount, with animation 0 for suits
     * 2 and 3 and 1 otherwise. Each time the animation finishes, revealCount moves on and the
     * animation restarts for the next slot, and the method returns true in the frame the fifth one
     * finishes. resetReveal must have run first.
     */
    private static boolean revealCards() {
        int y = 25 + AppController.xOffset + 12;
        for (int i = 0; i < 5; i++) {
            if (i < AppController.revealCount) {
                drawCardSlot(AppController.hand[i], i);
            } else if (i > AppController.revealCount) {
                drawCardSlot(-1, i);
            }
        }
        if (!AppController.revealStarted) {
            int suit = getSuit(AppController.hand[0]);
            AppController.revealStarted = true;
            if (suit == 3 || suit == 2) {
                AppController.revealAnim.setAnim(0);
            } else {
                AppController.revealAnim.setAnim(1);
            }
        }
        // x for slot n is 37 + xOffset + 21n, the same column rule as drawCardSlot.
        AppController.revealAnim.x = y + AppController.revealCount * 21;
        AppController.revealAnim.y = screenY(258);
        AppController.revealAnim.paint(AppController.canvas);
        if (AppController.revealAnim.isAnimDone()) {
            AppController.revealCount++;
            if (AppController.revealCount < 5) {
                int suit = getSuit(AppController.hand[AppController.revealCount]);
                AppController.revealAnim.reset();
                if (suit == 3 || suit == 2) {
                    AppController.revealAnim.setAnim(0);
                } else {
                    AppController.revealAnim.setAnim(1);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the normal cards next to a rank-14 card. animateBomb replaces those neighbours
     * together with the rank-14 card. A rank-14 slot itself is not marked.
     */
    private static void startBomb() {
        AppController.revealCount = 0;
        AppController.revealAnim.reset();
        AppController.revealAnim.setAnim(7);
        for (int i = 0; i < 5; i++) {
            AppController.cardAnims[i].reset();
            boolean bonus = false;
            if (getRank(AppController.hand[i]) != 14) {
                if (i > 0 && getRank(AppController.hand[i - 1]) == 14) {
                    bonus = true;
                }
                if (i < 4 && getRank(AppController.hand[i + 1]) == 14) {
                    bonus = true;
                }
            }
            AppController.nextToBomb[i] = bonus;
        }
        // pendingSound holds sound 15 until animateBomb plays it, and bombTicks counts
        // animateBomb's frames up to that point.
        AppController.pendingSound = 15;
        AppController.bombTicks = 0;
    }

    /**
     * Works in two phases keyed on revealCount. In phase 0 the explosion animation plays on every
     * rank-14 slot while other slots show their cards; when it ends, each rank-14 card is replaced
     * from drawCard with no animation, each marked neighbour is replaced with a flip animation,
     * and revealCount becomes 1. In phase 1 the neighbours' animations play, and the method
     * returns true as soon as one is found finished. inAnim stays set so hold markers and slot
     * indicators are hidden until state 225 clears it.
     */
    private static boolean animateBomb() {
        AppController.inAnim = true;
        int y = 25 + AppController.xOffset + 12;
        if (AppController.revealCount == 0) {
            // bombTicks is tested before it is incremented, so the sound plays on the fifth call,
            // when the count is 4; setting pendingSound to -1 stops it from repeating.
            if (AppController.bombTicks == 4 && AppController.pendingSound != -1) {
                AppController.playSound(AppController.pendingSound, 1);
                AppController.pendingSound = -1;
            }
            AppController.bombTicks++;
            int i;
            for (i = 0; i < 5; i++) {
                if (getRank(AppController.hand[i]) == 14) {
                    AppController.revealAnim.x = y + i * 21;
                    AppController.revealAnim.y = screenY(258);
                    AppController.revealAnim.paint(AppController.canvas);
                }
            }
            if (AppController.revealAnim.isAnimDone()) {
                for (i = 0; i < 5; i++) {
                    if (getRank(AppController.hand[i]) == 14) {
                        AppController.hand[i] = drawCard();
                    } else if (AppController.nextToBomb[i]) {
                        int newCard = drawCard();
                        // The flip animation depends on whether the old and new cards are in suits
                        // 2 or 3: both gives animation 5, old only 4, new only 3, and neither 2.
                        // animateRedraw uses the same mapping.
                        boolean oldTwo = getSuit(AppController.hand[i]) == 3 || getSuit(AppController.hand[i]) == 2;
                        boolean newTwo = getSuit(newCard) == 3 || getSuit(newCard) == 2;
                        AppController.hand[i] = newCard;
                        if (oldTwo && newTwo) {
                            AppController.cardAnims[i].setAnim(5);
                        } else if (oldTwo && !newTwo) {
                            AppController.cardAnims[i].setAnim(4);
                        } else if (!oldTwo && newTwo) {
                            AppController.cardAnims[i].setAnim(3);
                        } else {
                            AppController.cardAnims[i].setAnim(2);
                        }
                        drawCardSlot(AppController.hand[i], i);
                    }
                }
                AppController.revealCount++;
            }
            for (i = 0; i < 5; i++) {
                if (getRank(AppController.hand[i]) != 14) {
                    drawCardSlot(AppController.hand[i], i);
                }
            }
        }
        if (AppController.revealCount == 1) {
            for (int i = 0; i < 5; i++) {
                if (AppController.nextToBomb[i]) {
                    if (AppController.cardAnims[i].isAnimDone()) {
                        return true;
                    }
                    AppController.cardAnims[i].x = y + i * 21;
                    AppController.cardAnims[i].y = screenY(258);
                    AppController.cardAnims[i].paint(AppController.canvas);
                } else {
                    drawCardSlot(AppController.hand[i], i);
                }
            }
        }
        return false;
    }

    /**
     * Starts the mode 1 scoreboard with four rows at zero counts: the player (type 4) in row 0 and
     * the given types in rows 1..3. resultTicks 0 restarts animateResultScreen. cheatFlags bit 1
     * sets roundNum to maxRoundsA.
     */
    private static void setupOpponents(int first, int second, int third) {
        for (int i = 0; i < 4; i++) {
            AppController.resultCounts[i] = 0;
        }
        if ((AppController.cheatFlags & 1) != 0) {
            AppController.roundNum = AppController.maxRoundsA;
        }
        AppController.resultTypes[0] = 4;
        AppController.resultTypes[1] = first;
        AppController.resultTypes[2] = second;
        AppController.resultTypes[3] = third;
        AppController.resultTicks = 0;
    }

    // type 4 is the player: its row is looked up, any other value is a row index
    private static void addResultCount(int slot, int amount) {
        int index = slot;
        if (slot == 4) {
            index = -1;
            for (int i = 0; i < 4; i++) {
                if (AppController.resultTypes[i] == 4) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return;
            }
        }
        AppController.resultCounts[index] += amount;
    }

    /**
     * Orders the rows by count, highest first, moving each type with its count. Three passes of
     * adjacent swaps are enough for four rows, because each pass settles at least one more row.
     * The strict < leaves equal counts in their order. Example: counts 0, 40, 10, 40 become 40,
     * 40, 10, 0, with the row that was at index 1 first.
     */
    private static void sortResults() {
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < 3; i++) {
                if (AppController.resultCounts[i] < AppController.resultCounts[i + 1]) {
                    int type = AppController.resultTypes[i];
                    int count = AppController.resultCounts[i];
                    AppController.resultTypes[i] = AppController.resultTypes[i + 1];
                    AppController.resultCounts[i] = AppController.resultCounts[i + 1];
                    AppController.resultTypes[i + 1] = type;
                    AppController.resultCounts[i + 1] = count;
                }
            }
        }
    }

    /**
     * Each non-player row rolls a hand with pickRivalHand and, on a hit, gains that hand's payout
     * scaled by the player's own betCount and betUnit; a miss adds nothing. Rows are matched by
     * position, and state 212 calls this before adding the player's win and sorting.
     */
    private static void playTournamentRivals() {
        for (int i = 0; i < 4; i++) {
            if (AppController.resultTypes[i] != 4) {
                int idx = pickRivalHand();
                if (idx >= 0) {
                    addResultCount(i, AppController.payouts[idx] * AppController.betCount * AppController.betUnit);
                }
            }
        }
    }

    /**
     * Rolls one rival hand for mode 2. A lower index is a better hand, matching calculatePayout's
     * order, so rightIdx and rightLabel keep the best hand seen across rounds, starting from the
     * 17 set by setupSelection. dealerTotal adds that hand's payout at the player's stake.
     * Example: index 12 replaces a best of 14, while index 15 does not.
     */
    private static void playDuelRival() {
        int idx = pickRivalHand();
        if (idx == -1) {
            return;
        }
        if (AppController.rightIdx > idx) {
            AppController.rightLabel = AppController.getString(3, AppController.handNameIds[idx]);
            AppController.rightIdx = idx;
        }
        AppController.dealerTotal += AppController.payouts[idx] * AppController.betCount * AppController.betUnit;
    }

    /**
     * Mode 1 panel shown between rounds: four rows in sorted order, each with its count, the
     * player's row in palette 1. Rows sit 12 pixels apart from y 63.
     */
    private static void drawResultPanel() {
        AppController.canvas.setColor(0x1313);
        AppController.canvas.fillRoundRect(20, 35, 88, 90, 3, 3);
        AppController.canvas.setColor(0x637d84);
        AppController.canvas.drawRoundRect(20, 35, 88, 90, 3, 3);

        AppController.textFont.setPaletteIndex(1);
        AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 78), 64, screenY(186), 17);
        AppController.textFont.setPaletteIndex(0);
        AppController.textFont.drawText(AppController.canvas,
                "" + (AppController.roundNum == 1 ? AppController.getString(3, 70) : AppController.getString(4, 10))
                        + " " + AppController.roundNum + "/" + AppController.maxRoundsB, 64, screenY(195), 17);

        int row = 0;
        for (int i = 0; i < 4; i++) {
            AppController.textFont.setPaletteIndex(AppController.resultTypes[i] == 4 ? 1 : 0);
            AppController.textFont.drawText(AppController.canvas, AppController.getString(4, AppController.resultTypes[i]) + ":", 25, 58 + 12 * row + 5, 6);
            AppController.bigFont.drawText(AppController.canvas, "$" + AppController.resultCounts[i], 104, 58 + 12 * row + 5, 10);
            row++;
        }
        AppController.textFont.setPaletteIndex(0);
        AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 63), 64, screenY(261), 17);
        AppController.cursorAnim.setAnim(14);
        AppController.cursorAnim.x = 34;
        AppController.cursorAnim.y = screenY(264);
        AppController.cursorAnim.paint(AppController.canvas);
        AppController.decorFrames.drawFrameModules(AppController.canvas, 23, 0, 159, 0, 0, 0);
    }

    /**
     * When isLocked(1) is true, it shows popup 2 and switches to state 226, saving the current
     * state so state 228 can return to it after the paytable slides away.
     */
    private static void maybeShowHelp() {
        if (AppController.isLocked(1)) {
            AppController.showPopup(2);
            AppController.savedState = AppController.state;
            AppController.state = 226;
        }
    }

    /**
     * Starts mode 2 with the given rival and winType. Unless keepBet is set, it resets the round,
     * the labels, both best-hand indices to 17 (above every hand index 0..16, so any hand improves
     * on it) and both totals. With keepBet it only rebuilds the labels from the kept indices,
     * using string 185 for index 17.
     */
    private static void setupSelection(int handIndex, int winTypeIndex) {
        AppController.rivalIndex = handIndex;
        AppController.gameMode = 2;
        AppController.winType = winTypeIndex;
        if (!AppController.keepBet) {
            AppController.roundNum = 1;
            if ((AppController.cheatFlags & 0x01) != 0) {
                AppController.roundNum = AppController.maxRoundsA;
            }
            AppController.leftLabel = AppController.getString(3, 185);
            AppController.leftIdx = 17;
            AppController.rightLabel = AppController.getString(3, 185);
            AppController.rightIdx = 17;
            AppController.animTick = 0;
            AppController.playerTotal = 0;
            AppController.dealerTotal = 0;
            return;
        }
        AppController.leftLabel = AppController.getString(3, AppController.leftIdx != 17 ? AppController.handNameIds[AppController.leftIdx] : 185);
        AppController.rightLabel = AppController.getString(3, AppController.rightIdx != 17 ? AppController.handNameIds[AppController.rightIdx] : 185);
    }

    /**
     * Mode 2 panel shown between rounds. For winType 0 and 1 the higher total is listed first, and
     * the player's row goes to y 84 only when playerTotal is at least dealerTotal. For winType 2
     * it shows each side's best hand, and the leader's pair of lines takes the upper positions.
     */
    private static void drawFinalPanel() {
        AppController.canvas.setColor(0x1313);
        AppController.canvas.fillRoundRect(20, 35, 88, 100, 3, 3);
        AppController.canvas.setColor(0x637d84);
        AppController.canvas.drawRoundRect(20, 35, 88, 100, 3, 3);

        String result = "";
        if (AppController.winType == 0) {
            result = AppController.getString(3, 172);
        } else if (AppController.winType == 2) {
            result = AppController.getString(3, 173);
        } else if (AppController.winType == 1) {
            result = AppController.getString(3, 174);
        }
        AppController.textFont.setPaletteIndex(1);
        AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 79), 64, screenY(187), 17);
        AppController.textFont.setPaletteIndex(0);
        AppController.textFont.drawText(AppController.canvas, result, 64, screenY(199), 17);
        AppController.textFont.drawText(AppController.canvas,
                "" + (AppController.roundNum == 1 ? AppController.getString(3, 70) : AppController.getString(4, 10))
                        + " " + AppController.roundNum + "/" + AppController.maxRoundsA, 64, screenY(209), 17);

        if (AppController.winType == 0 || AppController.winType == 1) {
            if (AppController.playerTotal < AppController.dealerTotal) {
                drawPanelRow(0 + AppController.rivalIndex, 84);
                drawPanelRow(4, 96);
            } else {
                drawPanelRow(4, 84);
                drawPanelRow(0 + AppController.rivalIndex, 96);
            }
        } else if (AppController.winType == 2) {
            AppController.textFont.setPaletteIndex(1);
            AppController.textFont.drawText(AppController.canvas, AppController.getString(4, 4), 64, screenY(isPlayerWinning() ? 220 : 248), 17);
            AppController.textFont.drawText(AppController.canvas, AppController.leftLabel, 64, screenY(isPlayerWinning() ? 230 : 258), 17);
            AppController.textFont.setPaletteIndex(0);
            AppController.textFont.drawText(AppController.canvas, AppController.getString(4, 0 + AppController.rivalIndex), 64, screenY(isPlayerWinning() ? 248 : 220), 17);
            AppController.textFont.drawText(AppController.canvas, AppController.rightLabel, 64, screenY(isPlayerWinning() ? 258 : 230), 17);
        }

        AppController.textFont.setPaletteIndex(0);
        AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 63), 64, screenY(272), 17);
        AppController.cursorAnim.setAnim(14);
        AppController.cursorAnim.x = 34;
        AppController.cursorAnim.y = screenY(272);
        AppController.cursorAnim.paint(AppController.canvas);
        AppController.decorFrames.drawFrameModules(AppController.canvas, 23, 0, 159, 0, 0, 0);
    }

    /**
     * Draws one total row: idx 4 is the player, with playerTotal in palette 1, and any other idx
     * is the rival, with dealerTotal. idx also picks the name string from table 4.
     */
    private static void drawPanelRow(int idx, int y) {
        int total = 0;
        if (AppController.winType == 0 || AppController.winType == 1) {
            if (idx == 4) {
                AppController.textFont.setPaletteIndex(1);
                total = AppController.playerTotal;
            } else {
                AppController.textFont.setPaletteIndex(0);
                total = AppController.dealerTotal;
            }
            AppController.textFont.drawText(AppController.canvas, AppController.getString(4, idx) + " ", 24, y, 6);
            AppController.bigFont.drawText(AppController.canvas, "$" + total, 104, y, 10);
        } else if (AppController.winType == 2) {
            AppController.textFont.drawText(AppController.canvas, AppController.getString(4, 4), 64, screenY(240), 17);
            AppController.textFont.setPaletteIndex(1);
            AppController.textFont.drawText(AppController.canvas, AppController.leftLabel, 64, screenY(250), 17);
            AppController.textFont.setPaletteIndex(0);
            AppController.textFont.drawText(AppController.canvas, AppController.getString(4, 0 + AppController.rivalIndex), 64, screenY(268), 17);
            AppController.textFont.drawText(AppController.canvas, AppController.rightLabel, 64, screenY(278), 17);
        }
    }

    /**
     * For winType 2 it compares best hands by index, lower being better, so leftIdx 9 beats
     * rightIdx 12; otherwise it compares totals. Ties go to the player in both cases.
     */
    public static boolean isPlayerWinning() {
        if (AppController.winType == 2) {
            return AppController.leftIdx <= AppController.rightIdx;
        }
        return AppController.playerTotal >= AppController.dealerTotal;
    }

    /**
     * Final mode 2 screen, called once per frame; it returns true on the call that raises animTick
     * to 35. Ticks 1..9 and 10..19 show two text screens, tick 20 sets up the win or lose
     * animation, and from tick 21 on it plays that animation and shows the result rows.
     * setupSelection resets animTick.
     */
    private static boolean animateWinScreen() {
        AppController.playerWon = isPlayerWinning();
        // The test runs before the increment, so the sound plays on the frame that moves animTick
        // from 20 to 21, the first frame of the animation.
        if (AppController.animTick == 20) {
            AppController.playSound(AppController.playerWon ? 7 : 8, 1);
        }
        AppController.canvas.setColor(0x000000);
        AppController.canvas.fillRect(0, 0, 128, 160);
        AppController.animTick++;
        if (AppController.animTick < 10) {
            AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 83), 64, 64, 3);
        } else if (AppController.animTick < 20) {
            AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 84), 64, 64, 3);
        } else if (AppController.animTick < 21) {
            AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 71), 64, screenY(207), 17);
            AppController.textFont.setPaletteIndex(1);
            AppController.countdownAnim.setAnim(AppController.playerWon ? 0 : 2);
            AppController.countdownAnim.y = 20;
            AppController.countdownAnim.x = 64;
            AppController.countdownAnim.frameIndex = 0;
        } else {
            if (!AppController.countdownAnim.isAnimDone()) {
                AppController.countdownAnim.paint(AppController.canvas);
            } else {
                AppController.countdownAnim.frames.drawFrameModules(AppController.canvas, AppController.playerWon ? 4 : 10, 64, 20, 0, 0, 0);
            }
            AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 71), 64, screenY(207), 17);
            AppController.textFont.setPaletteIndex(1);
            if (AppController.winType == 2) {
                AppController.textFont.drawText(AppController.canvas, AppController.getString(4, 4), 64, screenY(227), 17);
                AppController.textFont.setPaletteIndex(1);
                AppController.textFont.drawText(AppController.canvas, AppController.leftLabel, 64, screenY(237), 17);
                AppController.textFont.setPaletteIndex(0);
                AppController.textFont.drawText(AppController.canvas, AppController.getString(4, 0 + AppController.rivalIndex), 64, screenY(255), 17);
                AppController.textFont.drawText(AppController.canvas, AppController.rightLabel, 64, screenY(265), 17);
            } else if (AppController.playerTotal < AppController.dealerTotal) {
                drawPanelRow(0 + AppController.rivalIndex, 80);
                drawPanelRow(4, 92);
            } else {
                drawPanelRow(4, 80);
                drawPanelRow(0 + AppController.rivalIndex, 92);
            }
        }
        if (AppController.animTick == 35) {
            return true;
        }
        return false;
    }

    /**
     * Finds the first row with the highest count; later rows with an equal count do not replace
     * it. It returns whether that row is the player, so counts 50 for a rival followed by 50 for
     * the player give false, and the order sortResults left decides ties.
     */
    public static boolean isPlayerLeading() {
        int bestType = 0;
        int highest = -65535;
        for (int i = 0; i < 4; i++) {
            if (AppController.resultCounts[i] > highest) {
                bestType = AppController.resultTypes[i];
                highest = AppController.resultCounts[i];
            }
        }
        return bestType == 4;
    }

    /**
     * Mode 1 counterpart of animateWinScreen: text at ticks 1..19, the scoreboard with the
     * animation setup at ticks 20..29, then the animation and scoreboard from tick 30, returning
     * true when resultTicks reaches 45. The tick is raised before the sound test here, so the
     * sound plays on tick 20.
     */
    private static boolean animateResultScreen() {
        int row = 0;
        AppController.canvas.setColor(0x000000);
        AppController.canvas.fillRect(0, 0, 128, 160);
        AppController.resultTicks++;
        AppController.playerLeads = isPlayerLeading();
        if (AppController.resultTicks == 20) {
            AppController.playSound(AppController.playerLeads ? 7 : 8, 1);
        }
        if (AppController.resultTicks < 10) {
            AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 82), 64, 80, 3);
        } else if (AppController.resultTicks < 20) {
            AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 84), 64, 80, 3);
        } else if (AppController.resultTicks < 30) {
            AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 71), 64, screenY(200), 17);
            AppController.textFont.setPaletteIndex(1);
            for (int i = 0; i < 4; i++) {
                AppController.textFont.setPaletteIndex(AppController.resultTypes[i] == 4 ? 1 : 0);
                AppController.textFont.drawText(AppController.canvas, AppController.getString(4, AppController.resultTypes[i]) + ":", 24, 70 + 12 * row, 6);
                AppController.bigFont.drawText(AppController.canvas, "$" + AppController.resultCounts[i], 104, 70 + 12 * row, 10);
                row++;
            }
            AppController.countdownAnim.setAnim(AppController.playerLeads ? 0 : 2);
            AppController.countdownAnim.y = 30;
            AppController.countdownAnim.x = 64;
            AppController.countdownAnim.frameIndex = 0;
        } else {
            if (!AppController.countdownAnim.isAnimDone()) {
                AppController.countdownAnim.paint(AppController.canvas);
            } else {
                AppController.countdownAnim.frames.drawFrameModules(AppController.canvas, AppController.playerLeads ? 4 : 10, 64, 30, 0, 0, 0);
            }
            AppController.textFont.drawText(AppController.canvas, AppController.getString(3, 71), 64, screenY(200), 17);
            AppController.textFont.setPaletteIndex(1);
            for (int i = 0; i < 4; i++) {
                AppController.textFont.setPaletteIndex(AppController.resultTypes[i] == 4 ? 1 : 0);
                AppController.textFont.drawText(AppController.canvas, AppController.getString(4, AppController.resultTypes[i]) + ":", 24, 70 + 12 * row, 6);
                AppController.bigFont.drawText(AppController.canvas, "$" + AppController.resultCounts[i], 104, 70 + 12 * row, 10);
                row++;
            }
        }
        if (AppController.resultTicks == 45) {
            return true;
        }
        return false;
    }

    /**
     * Starts the draw. It saves the hand in prevHand and at once replaces every slot not held at 1
     * from drawCard. animateRedraw then shows prevHand turning into hand slot by slot, starting
     * from drawIndex 0.
     */
    private static void backupHand() {
        AppController.drawIndex = 0;
        for (int i = 0; i < 5; i++) {
            AppController.prevHand[i] = AppController.hand[i];
            if (AppController.holdStates[i] != 1) {
                AppController.hand[i] = drawCard();
            }
        }
    }

    /**
     * Turns the level's rule code into flags, then picks the payout table and builds paytableMap.
     * A level whose value 1 is 3 takes its code from a four-entry table by variant instead.
     */
    public static void loadRules() {
        int code = AppController.levels[AppController.levelIndex].values[9];
        if (AppController.levels[AppController.levelIndex].values[1] == 3) {
            int[] pattern = new int[]{1, 56, 16, 58};
            code = pattern[AppController.variant];
        }

        AppController.flags = 0;
        // each decimal digit of the code switches on one rule
        int div = 100000000;
        // Digits are read from the 10^8 place down, nine in all, and a 0 digit sets nothing.
        // Example: code 56 has digits 5 and 6 in the last two places, giving 0x01 | 0x80, and code
        // 58 gives 0x01 | 0x08.
        for (int i = 0; i < 9; i++) {
            int digit = code / div;
            code %= div;
            div /= 10;
            switch (digit) {
                case 1:
                    AppController.flags |= 0x02;
                    break;
                case 2:
                    AppController.flags |= 0x04;
                    break;
                case 3:
                    AppController.flags |= 0x20;
                    break;
                case 4:
                    AppController.flags |= 0x100;
                    break;
                case 5:
                    AppController.flags |= 0x01;
                    break;
                case 6:
                    AppController.flags |= 0x80;
                    break;
                case 7:
                    AppController.flags |= 0x10;
                    break;
                case 8:
                    AppController.flags |= 0x08;
                    break;
                case 9:
                    AppController.flags |= 0x40;
                    break;
            }
        }

        // Rules 0x10 or 0x20 pick wildPayouts. Otherwise 0x100 picks lowWildPayouts, and anything else
        // picks plainPayouts.
        AppController.payouts = hasFlag(0x30) ? AppController.wildPayouts : (hasFlag(0x100) ? AppController.lowWildPayouts : AppController.plainPayouts);

        // paytableMap lists, in index order, each hand with a nonzero payout. It leaves out index
        // 0 without rule 0x80, index 15 without 0x02 and index 16 without 0x04, the same gates
        // checkFiveAces, checkJacksOrBetter and checkTensOrBetter apply, so the paytable lists
        // only hands that can pay.
        AppController.paytableCount = 0;
        for (int i = 0; i < AppController.payouts.length; i++) {
            if (AppController.payouts[i] != 0 && ((0 != i) || hasFlag(0x80)) && ((15 != i) || hasFlag(0x02)) && ((16 != i) || hasFlag(0x04))) {
                AppController.paytableMap[AppController.paytableCount++] = i;
            }
        }
    }

    private static void resetCardAnims() {
        for (int i = 0; i < 5; i++) {
            AppController.cardAnims[i].reset();
        }
    }

    /**
     * Plays the double-up card animations by mode, each returning true in the frame the watched
     * animation is found finished. Mode 1 deals the dealer card into slot 0 with the other slots
     * empty. Mode 2 reveals the picked slot, the one held at 1, next to the face-up dealer card.
     * Any other mode turns slot 0 and the picked slot back with animation 9 or 8 by suit and
     * returns at the first one done.
     */
    private static boolean animateDeal(int mode) {
        int y = 25 + AppController.xOffset + 12;
        if (mode == 1) {
            if (AppController.cardAnims[0].isAnimDone()) {
                drawCardSlot(AppController.dealtCards[0], 0);
                return true;
            }
            AppController.cardAnims[0].setAnim(0);
            AppController.cardAnims[0].x = y + 0;
            AppController.cardAnims[0].y = screenY(258);
            AppController.cardAnims[0].paint(AppController.canvas);
            for (int i = 1; i < 5; i++) {
                drawCardSlot(-1, i);
            }
        } else if (mode == 2) {
            drawCardSlot(AppController.dealtCards[0], 0);
            for (int i = 1; i < 5; i++) {
                if (AppController.holdStates[i] == 1) {
                    if (AppController.cardAnims[i].isAnimDone()) {
                        drawCardSlot(AppController.dealtCards[i], i);
                        return true;
                    }
                    AppController.cardAnims[i].setAnim(0);
                    AppController.cardAnims[i].x = y + i * 21;
                    AppController.cardAnims[i].y = screenY(258);
                    AppController.cardAnims[i].paint(AppController.canvas);
                } else {
                    drawCardSlot(-1, i);
                }
            }
        } else {
            for (int i = 0; i < 5; i++) {
                if (i == 0 || AppController.holdStates[i] == 1) {
                    if (AppController.cardAnims[i].isAnimDone()) {
                        drawCardSlot(-1, i);
                        return true;
                    }
                    if (getSuit(AppController.dealtCards[i]) == 3 || getSuit(AppController.dealtCards[i]) == 2) {
                        AppController.cardAnims[i].setAnim(9);
                    } else {
                        AppController.cardAnims[i].setAnim(8);
                    }
                    AppController.cardAnims[i].x = y + i * 21;
                    AppController.cardAnims[i].y = screenY(258);
                    AppController.cardAnims[i].paint(AppController.canvas);
                } else {
                    drawCardSlot(-1, i);
                }
            }
        }
        return false;
    }

    private static void resetDoubleAnims() {
        for (int i = 0; i < 5; i++) {
            AppController.cardAnims[i].reset();
        }
        AppController.doubleStep = 0;
    }

    /**
     * Plays the two choice cards of the double-up offer: slot 1 first, and once its animation is
     * done doubleStep becomes 1 and slot 3 follows. It returns true when slot 3 is done. forward
     * uses animation 0, otherwise animation 8. resetDoubleAnims must run before each use so that
     * doubleStep and both animations restart.
     */
    private static boolean animateDouble(boolean forward) {
        int y = 25 + AppController.xOffset + 12;
        if (AppController.cardAnims[1].isAnimDone()) {
            AppController.doubleStep = 1;
        }
        if (AppController.cardAnims[3].isAnimDone()) {
            return true;
        }
        if (forward) {
            if (AppController.doubleStep != 0) {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 77, y + 21, screenY(258), 0, 0, 0);
                AppController.cardSheet.drawFrameModules(AppController.canvas, 75, y + 21, screenY(258), 0, 0, 0);
                AppController.cardAnims[3].setAnim(0);
                AppController.cardAnims[3].x = y + 63;
                AppController.cardAnims[3].y = screenY(258);
                AppController.cardAnims[3].paint(AppController.canvas);
            } else {
                AppController.cardAnims[1].setAnim(0);
                AppController.cardAnims[1].x = y + 21;
                AppController.cardAnims[1].y = screenY(258);
                AppController.cardAnims[1].paint(AppController.canvas);
                drawCardSlot(-1, 3);
            }
        } else if (AppController.doubleStep == 0) {
            AppController.cardAnims[1].setAnim(8);
            AppController.cardAnims[1].x = y + 21;
            AppController.cardAnims[1].y = screenY(258);
            AppController.cardAnims[1].paint(AppController.canvas);
            AppController.cardSheet.drawFrameModules(AppController.canvas, 77, y + 63, screenY(258), 0, 0, 0);
            AppController.cardSheet.drawFrameModules(AppController.canvas, 76, y + 63, screenY(258), 0, 0, 0);
        } else {
            AppController.cardAnims[3].setAnim(8);
            AppController.cardAnims[3].x = y + 63;
            AppController.cardAnims[3].y = screenY(258);
            AppController.cardAnims[3].paint(AppController.canvas);
            drawCardSlot(-1, 1);
        }
        // Slots below drawIndex other than 1 and 3 are drawn empty. drawIndex is 5 after
        // animateFinalHold, so slots 0, 2 and 4 are all covered.
        for (int i = 0; i < AppController.drawIndex; i++) {
            if (i != 1 && i != 3) {
                drawCardSlot(-1, i);
            }
        }
        return false;
    }

    /**
     * Shows the draw one slot at a time, at drawIndex. A held slot advances at once. A redrawn
     * slot plays a flip chosen from the old and new suits, as in animateBomb, and drawIndex
     * advances in the frame that flip finishes. Slots before drawIndex show the new hand and slots
     * after it still show prevHand, and the method returns true once all five are done.
     */
    private static boolean animateRedraw() {
        int y = 25 + AppController.xOffset + 12;
        int slot = AppController.drawIndex;
        if (AppController.holdStates[slot] != 1) {
            int card = AppController.hand[slot];
            int newSuit = getSuit(card);
            int oldSuit = getSuit(AppController.prevHand[slot]);
            boolean oldTwo = oldSuit == 3 || oldSuit == 2;
            boolean newTwo = newSuit == 3 || newSuit == 2;
            AppController.hand[slot] = card;
            if (oldTwo && newTwo) {
                AppController.cardAnims[slot].setAnim(5);
            } else if (oldTwo && !newTwo) {
                AppController.cardAnims[slot].setAnim(4);
            } else if (!oldTwo && newTwo) {
                AppController.cardAnims[slot].setAnim(3);
            } else {
                AppController.cardAnims[slot].setAnim(2);
            }
            AppController.cardAnims[slot].x = y + slot * 21;
            AppController.cardAnims[slot].y = screenY(258);
            AppController.cardAnims[slot].paint(AppController.canvas);
            for (int i = 0; i < slot; i++) {
                drawCardSlot(AppController.hand[i], i);
            }
            for (int i = slot + 1; i < 5; i++) {
                drawCardSlot(AppController.prevHand[i], i);
            }
            if (AppController.cardAnims[slot].isAnimDone()) {
                drawCardSlot(AppController.hand[slot], slot);
                AppController.drawIndex++;
            }
        } else {
            for (int i = 0; i <= slot; i++) {
                drawCardSlot(AppController.hand[i], i);
            }
            for (int i = slot + 1; i < 5; i++) {
                drawCardSlot(AppController.prevHand[i], i);
            }
            AppController.drawIndex++;
        }
        return AppController.drawIndex >= 5;
    }

    /**
     * Prepares the result phase: drawTicks 0 restarts animateDrawPhase, holdBestHand marks the
     * paying cards as held, and dealerAnims[0] restarts for the win animation.
     */
    private static void resetDrawState() {
        AppController.drawTicks = 0;
        holdBestHand();
        AppController.dealerAnims[0].reset();
    }

    /**
     * Result highlight for state 212, lasting 21 frames. Held cards, the ones holdBestHand marked
     * as paying, get frame 61 behind them and animation 27 over them, and the others use
     * drawCardSlotHighlight. A win also plays animation 4 of dealerAnims[0]. skipAnim ends it at
     * once.
     */
    private static boolean animateDrawPhase() {
        int y = 25 + AppController.xOffset + 12;
        if (AppController.skipAnim) {
            return true;
        }
        // drawTicks passes 20 on the 21st call, which redraws the plain screen and returns true.
        if (AppController.drawTicks > 20) {
            drawScreen(false, true);
            return true;
        }
        AppController.drawTicks++;
        for (int i = 0; i < 5; i++) {
            if (AppController.holdStates[i] == 1) {
                AppController.cardSheet.drawFrameModules(AppController.canvas, 61, y + i * 21, screenY(258), 0, 0, 0);
                drawCardSlot(AppController.hand[i], i);
                AppController.cardAnims[i].setAnim(27);
                AppController.cardAnims[i].x = y + i * 21 + 7;
                AppController.cardAnims[i].y = screenY(258) + 29 - 16;
                AppController.cardAnims[i].paint(AppController.canvas);
            } else {
                drawCardSlotHighlight(AppController.hand[i], i);
            }
        }
        AppController.dealerAnims[1].frames.drawFrameModules(AppController.canvas, 34, 85 + AppController.xOffset, screenY(284), 0, 0, 0);
        if (AppController.winAmount > 0) {
            AppController.dealerAnims[0].setAnim(4);
            AppController.dealerAnims[0].x = 85 + AppController.xOffset;
            AppController.dealerAnims[0].y = screenY(284);
            AppController.dealerAnims[0].paint(AppController.canvas);
        }
        return false;
    }

    private static void drawDealerPicture() {
        AppController.dealerAnims[1].frames.drawFrameModules(AppController.canvas, 34, 85 + AppController.xOffset, screenY(284), 0, 0, 0);
    }

    /**
     * Prepares animateFinalHold: drawIndex 0 means not finished, skipFlip false waits for the key,
     * and the card animations restart.
     */
    private static void resetDrawStateFlags() {
        AppController.drawIndex = 0;
        AppController.skipFlip = false;
        for (int i = 0; i < 5; i++) {
            AppController.cardAnims[i].reset();
        }
    }

    /**
     * Turns all five cards over, with animation 9 for suits 2 and 3 and 8 otherwise, drawing the
     * empty frame over each one that has finished. When every animation is done it sets drawIndex
     * to 5 and still returns false, so the next call returns true. skipFlip, set by the confirm
     * key in state 213, ends it at once.
     */
    private static boolean animateFinalHold() {
        int y = 25 + AppController.xOffset + 12;
        if (AppController.drawIndex >= 5) {
            return true;
        }
        if (AppController.skipFlip) {
            return true;
        }
        boolean done = true;
        for (int i = 0; i < AppController.cardAnims.length; i++) {
            int card = AppController.hand[i];
            boolean flip = getSuit(card) == 3 || getSuit(card) == 2;
            if (flip) {
                AppController.cardAnims[i].setAnim(9);
            } else {
                AppController.cardAnims[i].setAnim(8);
            }
            AppController.cardAnims[i].x = y + i * 21;
            AppController.cardAnims[i].y = screenY(258);
            AppController.cardAnims[i].paint(AppController.canvas);
            if (AppController.cardAnims[i].isAnimDone()) {
                drawCardSlot(-1, i);
            } else {
                done = false;
            }
        }
        if (done) {
            AppController.drawIndex = 5;
        }
        return false;
    }

    /**
     * True when any card has rank 14, the special card added under rule 0x01. States 207, 211 and
     * 225 use it to enter or repeat the bomb states.
     */
    private static boolean hasBomb() {
        for (int i = 0; i < 5; i++) {
            if (getRank(AppController.hand[i]) == 14) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays betAnim at the button position. Mode 1 plays animation 0 and switches to 1 when done,
     * and any mode other than 1 or 2 plays animation 2; both set buttonActive while playing and
     * clear it when done. Mode 2, called by every drawScreen, draws the idle animation 1 only
     * while buttonActive is false, so it does not paint over a running animation.
     */
    private static boolean animateButton(int mode) {
        if (mode == 1) {
            AppController.betAnim.setAnim(0);
            AppController.betAnim.x = AppController.xOffset + 85 + 1;
            AppController.betAnim.y = screenY(284);
            if (AppController.betAnim.isAnimDone()) {
                AppController.buttonActive = false;
                AppController.betAnim.setAnim(1);
                AppController.betAnim.paint(AppController.canvas);
                return true;
            }
            AppController.betAnim.paint(AppController.canvas);
            AppController.buttonActive = true;
            return false;
        }
        if (mode == 2) {
            if (!AppController.buttonActive) {
                AppController.betAnim.setAnim(1);
                AppController.betAnim.x = AppController.xOffset + 85 + 1;
                AppController.betAnim.y = screenY(284);
                AppController.betAnim.paint(AppController.canvas);
            }
            return false;
        }
        AppController.betAnim.setAnim(2);
        AppController.betAnim.x = AppController.xOffset + 85 + 1;
        AppController.betAnim.y = screenY(284);
        if (AppController.betAnim.isAnimDone()) {
            AppController.buttonActive = false;
            return true;
        }
        AppController.betAnim.paint(AppController.canvas);
        AppController.buttonActive = true;
        return false;
    }

    /**
     * Sets up the round type before state 201. Mode 2 takes winType from level value 7: 1 gives
     * winType 2, 2 gives 0, and anything else gives 1. Mode 1 without keepBet starts fresh: round
     * 1, the level's value 6 taken from chips, chips stored in savedMoney, and three rivals of
     * types 0, 1 and 2. keepBet is cleared afterwards, so it affects only one start.
     */
    private static void startRound() {
        if (AppController.gameMode == 2) {
            if (AppController.levels[AppController.levelIndex].values[7] == 1) {
                setupSelection(AppController.variant, 2);
            } else if (AppController.levels[AppController.levelIndex].values[7] == 2) {
                setupSelection(AppController.variant, 0);
            } else {
                setupSelection(AppController.variant, 1);
            }
        } else if (AppController.gameMode == 1 && !AppController.keepBet) {
            AppController.roundNum = 1;
            if ((AppController.cheatFlags & 0x01) != 0) {
                AppController.roundNum = AppController.maxRoundsA;
            }
            AppController.player.chips -= AppController.levels[AppController.levelIndex].values[6];
            AppController.savedMoney = AppController.player.chips;
            setupOpponents(0, 1, 2);
        }
        AppController.keepBet = false;
        AppController.resetTicker();
        AppController.setGameState(1);
    }

    /**
     * Per-frame state machine. States 200..201 load and start, 202..204 set up the hand and the
     * bet, 205..206 and 220..222 shuffle, deal and reveal, and 207..209 handle bombs and holds.
     * States 210..213 draw, score and settle, 214..219 and 232 run the double-up game, 223..225
     * the bomb, 226..228 slide the paytable in and out, and 229..230 restart mode 2. Most cases
     * set the next state and break, so that state's work runs on the next frame.
     */
    public static void updateGame() {
        switch (AppController.state) {
            // Each frame draws the progress bar and runs one initScene step. Step 23 itself moves
            // state to 201, so the reset to 0 here happens only if state 200 is entered again with
            // sceneStep at 24.
            case 200:
                GameRenderer.drawProgress(AppController.sceneStep, 24);
                if (AppController.sceneStep < 24) {
                    initScene();
                }
                if (AppController.sceneStep >= 24) {
                    AppController.sceneStep = 0;
                    break;
                }
                AppController.sceneStep++;
                break;
            case 201:
                maybeShowHelp();
                drawScreen(false, true);
                if (!animateButton(1)) {
                    break;
                }
                AppController.state = 202;
                break;
            case 202:
                // This branch runs only when no dialog or menu holds input; otherwise the lower
                // branch just redraws with holds disabled and waits.
                if (!AppController.inputLocked && !AppController.menuOpen) {
                    if (AppController.gameMode == 0) {
                        // Money checks for mode 0, in order: game over ends the scene, an empty
                        // purse in freePlay opens a dialog, and chips below the level's minimum
                        // (value 4) either save and set state flag 0x08 in freePlay or call
                        // returnToFloor.
                        if (AppController.isGameOver()) {
                            releaseSprites();
                            AppController.endGame();
                            return;
                        }
                        if (AppController.player.chips <= 0 && AppController.freePlay) {
                            AppController.pendingScene = 1;
                            AppController.setView(14);
                            AppController.resetGame();
                            AppController.clearPending();
                            AppController.showDialog(new String[]{AppController.getString(3, 56), AppController.getString(3, 58)},
                                    36, 32, 80, 84, new int[]{100, 0, 5}, 13);
                            return;
                        }
                        if (AppController.player.chips < AppController.levels[AppController.levelIndex].values[4]) {
                            if (AppController.freePlay) {
                                AppController.saveProgress();
                                AppController.resetStats();
                                AppController.stateFlags |= 0x08;
                                return;
                            }
                            AppController.returnToFloor();
                            return;
                        }
                        // Integer division rounds the stake down. For example chips 9 and betUnit 2
                        // allow 4 bets.
                        if (AppController.betCount > AppController.player.chips / AppController.betUnit) {
                            clearHolds();
                            AppController.betCount = AppController.player.chips / AppController.betUnit;
                        }
                    }
                    // Fresh hand: holds are cleared and disabled and the cards emptied. The cursor
                    // goes to button 1 when there is no bet and to button 2, the deal button, when
                    // the previous bet is kept.
                    clearHolds();
                    clearHand();
                    drawScreen(false, true);
                    setHoldsEnabled(false);
                    setBetFlags(true);
                    if (AppController.betCount != 0) {
                        setSpecialFlagDone();
                    } else {
                        setSpecialFlag(false);
                    }
                    AppController.cursor = AppController.betCount == 0 ? 1 : 2;
                    AppController.cursorMode = 1;
                    if (AppController.betCount != 0) {
                        setSpecialFlagDone();
                        setMessage(AppController.getString(3, 186), 300);
                    } else {
                        setSpecialFlag(false);
                        setMessage(AppController.getString(3, 187), 300);
                    }
                    // A one-time tutorial in mode 2, recorded in shownHints bit 0x4000. It returns
                    // early, so this state runs again next frame and then finds the bit set.
                    if (AppController.needTutorial && (AppController.shownHints & 0x4000) == 0 && AppController.gameMode == 2) {
                        AppController.clearDialog();
                        AppController.showDialog(new String[]{AppController.getString(2, 39)}, 16, 50, 96, 90, new int[]{0, 0, 5}, 3);
                        AppController.shownHints |= 0x4000;
                        return;
                    }
                    // handsPlayed counts only outside freePlay, and state 203 shows hint 0x8000
                    // from the second hand on.
                    if (!AppController.freePlay) {
                        AppController.handsPlayed++;
                    }
                    AppController.state = 203;
                    break;
                }
                maybeShowHelp();
                setHoldsEnabled(false);
                drawScreen(false, true);
                return;
            case 203:
                maybeShowHelp();
                drawScreen(true, true);
                if (!AppController.inputLocked && !AppController.menuOpen) {
                    // Each hint is shown once and marked in shownHints, and the early return keeps
                    // state 203 until the dialog clears.
                    if (!AppController.freePlay && (AppController.shownHints & 0x2000) == 0) {
                        AppController.clearDialog();
                        AppController.showDialog(new String[]{AppController.getString(3, 65)}, 24, 45, 80, 70, new int[]{1}, 1);
                        AppController.shownHints |= 0x2000;
                        return;
                    }
                    if (AppController.handsPlayed >= 2 && !AppController.freePlay && (AppController.shownHints & 0x8000) == 0) {
                        AppController.clearDialog();
                        AppController.showDialog(new String[]{AppController.getString(3, 198)}, 14, 40, 100, 80, new int[]{1}, 1);
                        AppController.shownHints |= 0x8000;
                        return;
                    }
                    if (AppController.betCount != 0) {
                        setSpecialFlagDone();
                    } else {
                        setSpecialFlag(false);
                    }
                    // Key 64 moves down and key 16 moves up among buttons 0..2, since cursorMode
                    // is 1 here.
                    if (AppController.isPressed(64)) {
                        moveCursorDown();
                    }
                    if (AppController.isPressed(16)) {
                        moveCursorUp();
                    }
                    // Key 2 adds one bet and key 8 sets the maximum bet, and both go straight to
                    // state 204.
                    if (AppController.isPressed(2)) {
                        incrementBet();
                        if (AppController.betCount == 0) {
                            setMessage(AppController.getString(3, 187), 30);
                        } else {
                            setMessage(AppController.getString(3, 186), 300);
                        }
                        AppController.state = 204;
                    }
                    if (AppController.isPressed(8)) {
                        setBetMax();
                        AppController.cursor = 2;
                        setMessage(AppController.getString(3, 186), 300);
                        AppController.state = 204;
                    }
                    // Confirm acts on the button under the cursor: 0 adds a bet, 1 sets the
                    // maximum, and 2 deals when a bet is set or otherwise shows message 187 again.
                    if (AppController.isPressed(32)) {
                        if (AppController.cursor == 0) {
                            incrementBet();
                            if (AppController.betCount == 0) {
                                setMessage(AppController.getString(3, 187), 30);
                            } else {
                                setMessage(AppController.getString(3, 186), 300);
                            }
                        } else if (AppController.cursor == 1) {
                            setBetMax();
                            AppController.cursor = 2;
                            setMessage(AppController.getString(3, 186), 300);
                        } else if (AppController.betCount == 0) {
                            setMessage(AppController.getString(3, 187), 30);
                        } else {
                            AppController.state = 204;
                            setMessage(AppController.getString(3, 188), 30);
                        }
                    }
                    break;
                }
                return;
            case 204:
                // In mode 0 the stake is taken from chips here, before dealing; winnings are added
                // back later, in states 216, 219 and 232.
                if (AppController.gameMode == 0) {
                    AppController.player.chips -= AppController.betCount * AppController.betUnit;
                }
                AppController.state = 205;
                break;
            case 205:
                // A new shuffle every hand, which also resets deckPos, followed by five cards.
                shuffleDeck();
                dealNewHand();
                AppController.state = 206;
                break;
            case 206:
                AppController.state = 220;
                break;
            case 207:
                drawScreen(false, true);
                // A dealt bomb card detours through states 223..225 and comes back to 208.
                if (hasBomb()) {
                    AppController.state = 223;
                    AppController.returnState = 208;
                } else {
                    AppController.state = 208;
                }
                // cheatFlags bit 0x08 replaces the hand with debugHand, read as suit and rank
                // pairs. This comes after the bomb test, so that test used the dealt hand.
                if ((AppController.cheatFlags & 0x08) != 0) {
                    for (int i = 0; i < 5; i++) {
                        AppController.hand[i] = makeCard(AppController.debugHand[i * 2], AppController.debugHand[i * 2 + 1]);
                    }
                }
                break;
            case 208:
                // Hold phase setup: holds are enabled at 0 and then filled by holdBestHand with a
                // suggested keep, and the cursor starts on card 0.
                resetHoldAnims();
                setHoldsEnabled(true);
                setBetFlags(false);
                setSpecialFlag(true);
                setMessage(AppController.getString(3, 189), 300);
                maybeShowHelp();
                holdBestHand();
                // Rule 0x40 adds a five-second limit, timed from startTime.
                if (hasFlag(0x40)) {
                    AppController.startTime = System.currentTimeMillis();
                    setMessage("5 " + AppController.getString(3, 190), 300);
                }
                AppController.cursor = 0;
                AppController.cursorMode = 0;
                AppController.state = 209;
                break;
            case 209:
                maybeShowHelp();
                drawScreen(true, true);
                if (hasFlag(0x40)) {
                    // Whole seconds left: with 2300 ms elapsed, 2300/1000 = 2, so 5-2 = 3 is
                    // shown. At 0 or less the draw starts with the current holds.
                    int second = (int) (5L - (System.currentTimeMillis() - AppController.startTime) / 1000L);
                    if (second > 0) {
                        setMessage(second + " " + AppController.getString(3, 190), 300);
                    } else {
                        backupHand();
                        AppController.state = 210;
                    }
                }
                // Debug keys, active only with debugMode: key 2 changes the suit and key 8 the
                // rank of the card under the cursor.
                if (AppController.isPressed(2) && AppController.debugMode) {
                    cycleSuit(AppController.cursor);
                }
                if (AppController.isPressed(8) && AppController.debugMode) {
                    cycleRank(AppController.cursor);
                }
                if (AppController.isPressed(64)) {
                    moveCursorDown();
                }
                if (AppController.isPressed(16)) {
                    moveCursorUp();
                }
                // Key 4 jumps to the cards and key 256 to button 2. In this state moveCursorUp and
                // moveCursorDown leave the button cursor alone, so it stays on 2.
                if (AppController.isPressed(4)) {
                    AppController.cursor = 0;
                    AppController.cursorMode = 0;
                }
                if (AppController.isPressed(256)) {
                    AppController.cursor = 2;
                    AppController.cursorMode = 1;
                }
                if (AppController.isPressed(32)) {
                    if (AppController.cursorMode != 0) {
                        if (AppController.cursor == 2) {
                            backupHand();
                        }
                        // evalHand is cleared so drawCardSlot stops drawing the evalHand-based
                        // wild overlays from the old hand while new cards appear; state 211
                        // rebuilds it.
                        for (int i = 0; i < 5; i++) {
                            AppController.evalHand[i] = -1;
                        }
                        AppController.state = 210;
                        break;
                    }
                    toggleHold();
                }
                break;
            case 210:
                // Redraw phase: the frame is drawn without cards, the picture at screenY(284) is
                // added, and animateRedraw draws all five slots.
                resetHoldAnims();
                clearMessage();
                drawScreen(false, false);
                AppController.dealerAnims[1].frames.drawFrameModules(AppController.canvas, 34, 85 + AppController.xOffset, screenY(284), 0, 0, 0);
                if (animateRedraw()) {
                    AppController.state = 211;
                }
                break;
            case 211:
                // The draw can bring the bomb card, so the bomb states run first and then return
                // here.
                if (hasBomb()) {
                    AppController.state = 223;
                    AppController.returnState = 211;
                    break;
                }
                clearHolds();
                AppController.winAmount = 0;
                // winAmount is the per-bet result times betCount, negative on a loss.
                AppController.winAmount = calculatePayout() * AppController.betCount;
                if (AppController.gameMode == 0) {
                    // Loss message example: betCount 3, betUnit 2 and a rank-15 card give $12.
                    if (AppController.winAmount < 0) {
                        setMessage(AppController.winMsg + "\n" + AppController.getString(3, 191) + " $"
                                + AppController.betCount * AppController.betUnit * getMultiplier(), 300);
                    } else {
                        setMessage(AppController.winMsg + "\n" + AppController.getString(3, 192) + " $ "
                                + AppController.winAmount + "\n", 300);
                        AppController.savedWin = AppController.winAmount;
                    }
                }
                // Result phase resets: the countdown and skip state, the paying cards marked as
                // held by resetDrawState, and the slot animations restarted.
                resetState();
                resetDrawState();
                resetHoldAnims();
                AppController.state = 212;
                if (AppController.winAmount > 0) {
                    AppController.playSound(5, 1);
                    break;
                }
                AppController.playSound(6, 1);
                break;
            case 212:
                maybeShowHelp();
                drawScreen(false, false);
                // A false return means the banner is still running, so countUp is held at 0 and
                // the settle step below waits for the banner as well as the highlight.
                if (!updateCountdown(AppController.winAmount > 0)) {
                    AppController.countUp = 0;
                }
                if (AppController.isPressed(32)) {
                    AppController.skipAnim = true;
                }
                if (!animateDrawPhase()) {
                    if (AppController.gameMode == 0) {
                        setMessage(AppController.winAmount < 0
                                ? AppController.winMsg + "\n" + AppController.getString(3, 191) + " $"
                                        + AppController.betCount * AppController.betUnit * getMultiplier()
                                : AppController.winMsg + "\n" + AppController.getString(3, 192) + " $ "
                                        + AppController.winAmount + "\n", 300);
                    }
                    AppController.countUp = 0;
                } else if (AppController.countUp++ <= 0 && !AppController.skipAnim) {
                    clearHolds();
                    drawScreen(false, true);
                } else {
                    AppController.state = 213;
                    resetDrawStateFlags();
                    // Rivals are scored once, on the move to 213. Mode 2 adds a duel roll and adds
                    // a positive win to playerTotal. Mode 1 rolls the three rivals, adds the
                    // player's positive win to the player's row, then sorts.
                    if (AppController.gameMode == 2) {
                        playDuelRival();
                        if (AppController.winAmount > 0) {
                            AppController.playerTotal += AppController.winAmount;
                        }
                    } else if (AppController.gameMode == 1) {
                        playTournamentRivals();
                        if (AppController.winAmount > 0) {
                            addResultCount(4, AppController.winAmount);
                        }
                        sortResults();
                    }
                }
                if (AppController.skipAnim) {
                    AppController.countUp++;
                }
                break;
            case 213:
                // Settling: holds are disabled and animateFinalHold turns the cards over, and
                // confirm sets skipFlip to cut it short.
                setHoldsEnabled(false);
                drawScreen(false, false);
                clearMessage();
                if (!animateFinalHold()) {
                    if (AppController.isPressed(32)) {
                        AppController.skipFlip = true;
                    }
                } else {
                    AppController.bonusWin = AppController.winAmount;
                    // In mode 0 a loss returns to state 202 and changes scene, and any other
                    // result goes to the double-up offer in 214. The stake was already taken in
                    // 204, and a rank-15 card takes the same stake again here, doubling the loss.
                    if (AppController.gameMode == 0) {
                        drawCardSlot(-1, 0);
                        drawCardSlot(-1, 2);
                        drawCardSlot(-1, 4);
                        drawCardSlot(-1, 1);
                        drawCardSlot(-1, 3);
                        if (AppController.winAmount < 0) {
                            if (getMultiplier() == 2) {
                                AppController.player.chips -= AppController.betCount * AppController.betUnit;
                            }
                            AppController.state = 202;
                            AppController.recordHandStats(AppController.bonusWin);
                            if (AppController.freePlay) {
                                AppController.changeScene(-1);
                            } else if (AppController.reachedNewRank()) {
                                AppController.state = 124;
                            } else {
                                AppController.changeScene(AppController.menuTarget);
                            }
                        } else {
                            AppController.state = 214;
                        }
                    } else if (AppController.gameMode == 2) {
                        // Mode 2 keeps the player's best hand: a valid winIndex lower than leftIdx
                        // replaces it.
                        if (AppController.winIndex < AppController.leftIdx && AppController.winIndex >= 0) {
                            AppController.leftIdx = AppController.winIndex;
                            AppController.leftLabel = AppController.getString(3, AppController.handNameIds[AppController.winIndex]);
                        }
                        // Between rounds the panel stays up until the key is pressed; then
                        // roundNum rises, and if it is still within maxRoundsA play returns to
                        // 202. Otherwise the state stays 213 and the next frame takes the
                        // final-screen branch.
                        if (AppController.roundNum <= AppController.maxRoundsA) {
                            drawFinalPanel();
                            if (AppController.isPressed(65568)) {
                                AppController.showPopup(0);
                                if (AppController.roundNum == AppController.maxRoundsA) {
                                    AppController.playerWon = isPlayerWinning();
                                }
                                AppController.recordHandStats(AppController.bonusWin);
                                AppController.roundNum++;
                                if (AppController.roundNum <= AppController.maxRoundsA) {
                                    AppController.state = 202;
                                }
                            }
                        } else {
                            AppController.playerWon = isPlayerWinning();
                            // With more than one bonus level left and a win, play moves to the
                            // next rival; otherwise the end dialog opens, with the prize or the
                            // entry fee among its values.
                            if (AppController.bonusLevel > 1 && AppController.playerWon) {
                                if (animateWinScreen()) {
                                    AppController.bonusLevel--;
                                    AppController.nextRival();
                                    return;
                                }
                            } else if (animateWinScreen()) {
                                releaseSprites();
                                AppController.loadMenu();
                                AppController.clearDialog();
                                AppController.showDialog(new String[]{AppController.continueOption, AppController.saveOption, AppController.exitOption},
                                        41, 54, 100, 72,
                                        new int[]{100, 20, 30, 0, AppController.playerWon ? AppController.prizeAmount : AppController.entryFee}, 15);
                            }
                        }
                    } else if (AppController.gameMode == 1) {
                        // Mode 1 follows the same pattern with maxRoundsB, drawResultPanel and
                        // animateResultScreen; in freePlay it ends in state 9 without the dialog.
                        if (AppController.roundNum <= AppController.maxRoundsB) {
                            drawResultPanel();
                            if (AppController.isPressed(65568)) {
                                AppController.showPopup(0);
                                if (AppController.roundNum == AppController.maxRoundsB) {
                                    AppController.playerWon = isPlayerLeading();
                                }
                                AppController.recordHandStats(AppController.bonusWin);
                                AppController.roundNum++;
                                if (AppController.roundNum <= AppController.maxRoundsB) {
                                    AppController.state = 202;
                                }
                            }
                        } else if (animateResultScreen()) {
                            releaseSprites();
                            if (AppController.freePlay) {
                                AppController.state = 9;
                            } else {
                                AppController.playerWon = isPlayerLeading();
                                AppController.loadMenu();
                                AppController.clearDialog();
                                AppController.showDialog(new String[]{AppController.continueOption, AppController.saveOption, AppController.exitOption},
                                        40, 50, 98, 56,
                                        new int[]{100, 20, 30, 0, AppController.playerWon ? AppController.prizeAmount : AppController.entryFee}, 15);
                            }
                        }
                    }
                }
                // doubleCount restarts in every frame of settling, so the limit in state 232
                // counts the doubles taken after this hand.
                AppController.doubleCount = 0;
                break;
            case 214:
                // Double-up offer: doubleCount counts the offers shown in this hand, only slots 1
                // and 3 are selectable, and the cursor starts on 1.
                setSpecialFlag(false);
                AppController.doubleCount++;
                drawCardSlot(-1, 0);
                drawCardSlot(-1, 2);
                drawCardSlot(-1, 4);
                setHoldStates();
                resetHoldAnims();
                AppController.state = 215;
                AppController.cursor = 1;
                AppController.cursorMode = 0;
                resetDoubleAnims();
                break;
            case 215:
                drawScreen(true, false);
                drawCardSlot(-1, 0);
                drawCardSlot(-1, 2);
                drawCardSlot(-1, 4);
                // A three-line type 1 message, so drawMessage blinks the third line and alternates
                // the first two. savedWin*2 is the amount on offer, for example 40 for a saved win
                // of 20.
                setMessage(AppController.getString(3, 193) + " $ " + AppController.savedWin + "\n"
                        + (AppController.doubleLost
                                ? AppController.getString(3, 195)
                                : AppController.getString(3, 195) + " " + AppController.getString(3, 196))
                        + "!\n " + AppController.getString(3, 197) + " $ " + AppController.savedWin * 2 + "?", 1);
                // The choice cards animate in first, and keys are read only after animateDouble
                // returns true.
                if (!animateDouble(true)) {
                    break;
                }
                maybeShowHelp();
                drawDoubleChoice();
                if (AppController.isPressed(64)) {
                    AppController.cursor = 3;
                }
                if (AppController.isPressed(16)) {
                    AppController.cursor = 1;
                }
                // Confirm on slot 1 takes the double; any other slot, slot 3 here, collects and
                // sets doubleLost.
                if (AppController.isPressed(32)) {
                    if (AppController.cursor == 1) {
                        AppController.doubleOk = true;
                    } else {
                        AppController.doubleOk = false;
                        AppController.doubleLost = true;
                    }
                    AppController.state = 216;
                    resetDoubleAnims();
                    resetHoldAnims();
                }
                break;
            case 216:
                drawScreen(true, false);
                drawCardSlot(-1, 0);
                drawCardSlot(-1, 2);
                drawCardSlot(-1, 4);
                // The choice cards animate away before the outcome is applied.
                if (!animateDouble(false)) {
                    break;
                }
                for (int i = 0; i < 5; i++) {
                    drawCardSlot(-1, i);
                }
                if (AppController.doubleOk) {
                    AppController.state = 217;
                    break;
                }
                // Collecting adds savedWin to chips, and the stats record the win minus the stake.
                AppController.recordHandStats(AppController.bonusWin - AppController.betCount * AppController.betUnit);
                AppController.player.chips += AppController.savedWin;
                AppController.state = 202;
                if (AppController.freePlay) {
                    AppController.changeScene(-1);
                    break;
                }
                if (AppController.reachedNewRank()) {
                    AppController.state = 124;
                    break;
                }
                AppController.changeScene(AppController.menuTarget);
                break;
            case 217:
                // Double-up round: five fresh random cards, all slots disabled, and the cursor on
                // slot 1.
                dealRandomCards();
                AppController.cursor = 1;
                resetHoldAnims();
                setAllHoldsDisabled();
                AppController.cursorMode = 0;
                resetCardAnims();
                AppController.state = 218;
                setMessage(AppController.getString(3, 199), 300);
                break;
            case 218:
                maybeShowHelp();
                drawScreen(true, false);
                if (!animateDeal(1)) {
                    break;
                }
                drawDealtCards();
                // Keys 64 and 16 move among slots 1..4 with wrap-around; slot 0 is the dealer's
                // card.
                if (AppController.isPressed(64)) {
                    AppController.cursor++;
                    if (AppController.cursor > 4) {
                        AppController.cursor = 1;
                    }
                }
                if (AppController.isPressed(16)) {
                    AppController.cursor--;
                    if (AppController.cursor < 1) {
                        AppController.cursor = 4;
                    }
                }
                // Confirm marks the picked slot as held, which animateDeal(2) and drawDealtCards
                // use to show it.
                if (AppController.isPressed(32)) {
                    AppController.holdStates[AppController.cursor] = 1;
                    resetCardAnims();
                    resetAnimation();
                    AppController.state = 219;
                }
                break;
            case 219:
                drawScreen(false, false);
                if (animateDeal(2)) {
                    drawDealtCards();
                    // Ranks decide the result: dealer higher gives 1, equal gives 2, and picked
                    // higher gives 0, the doubling case. Example: dealer rank 7 against picked
                    // rank 9 gives 0.
                    int dealerRank = getRank(AppController.dealtCards[0]);
                    int pickedRank = getRank(AppController.dealtCards[AppController.cursor]);
                    int result;
                    if (dealerRank > pickedRank) {
                        setMessage(AppController.getString(3, 194) + " $ " + AppController.savedWin, 300);
                        result = 1;
                    } else if (dealerRank == pickedRank) {
                        setMessage(AppController.getString(3, 200), 300);
                        result = 2;
                    } else {
                        setMessage((AppController.doubleLost
                                ? AppController.getString(3, 195)
                                : AppController.getString(3, 195) + " " + AppController.getString(3, 196))
                                + "\n" + AppController.getString(3, 193) + " $ " + AppController.savedWin * 2, 300);
                        result = 0;
                    }
                    AppController.doubleResult = result;
                    // Result 2 skips playResultAnimation and instead waits 10 extra frames through
                    // pushTicks; the early return also skips the picture and the refresh below for
                    // those frames.
                    if (AppController.doubleResult == 2 || playResultAnimation(AppController.doubleResult == 0)) {
                        if (AppController.doubleResult == 2 && AppController.pushTicks < 10) {
                            AppController.pushTicks++;
                            return;
                        }
                        AppController.pushTicks = 0;
                        // Result 0 doubles savedWin, result 2 pays savedWin into chips now, and
                        // result 1 pays nothing.
                        if (AppController.doubleResult == 0) {
                            AppController.savedWin *= 2;
                        }
                        AppController.state = 232;
                        if (AppController.doubleResult == 2) {
                            AppController.player.chips += AppController.savedWin;
                        }
                        resetHoldAnims();
                        resetCardAnims();
                    }
                }
                drawDealerPicture();
                AppController.imgBack.drawFrameModules(AppController.canvas, 0, 85 + AppController.xOffset + 1, screenY(281), 0, 0, 0);
                break;
            case 220:
                AppController.state = 221;
                resetReveal();
                break;
            case 221:
                drawScreen(false, false);
                if (revealCards()) {
                    drawScreen(false, true);
                    AppController.state = 222;
                }
                break;
            case 222:
                drawScreen(false, true);
                AppController.state = 207;
                break;
            case 223:
                AppController.inAnim = true;
                AppController.state = 224;
                startBomb();
                break;
            case 224:
                drawScreen(false, false);
                if (animateBomb()) {
                    AppController.state = 225;
                }
                break;
            case 225:
                drawScreen(false, true);
                if (hasBomb()) {
                    AppController.state = 223;
                    break;
                }
                AppController.state = AppController.returnState;
                AppController.inAnim = false;
                break;
            // State 226 only passes to 227 one frame later.
            case 226:
                AppController.state = 227;
                break;
            case 227:
                // scrollY slides by 30 per frame and stops at 12: 154, 124, 94, 64, 34, 12, five
                // frames. Everything placed through screenY moves with it.
                AppController.scrollY -= 30;
                if (AppController.scrollY < 12) {
                    AppController.scrollY = 12;
                }
                drawPaytable();
                if (AppController.scrollY == 12) {
                    AppController.decorFrames.drawFrameModules(AppController.canvas, 24, 64, 44, 0, 0, 0);
                    AppController.decorFrames.drawFrameModules(AppController.canvas, 25, 64, 142, 0, 0, 0);
                }
                // States 218 and 215 draw extra cards on top of drawScreen, so the table behind
                // the paytable is redrawn with those same extras.
                if (AppController.savedState == 218) {
                    drawScreenWithBackground(false, false, false);
                    drawDealtCards();
                } else if (AppController.savedState == 215) {
                    drawScreenWithBackground(false, false, false);
                    drawDoubleChoice();
                } else {
                    drawScreenWithBackground(false, true, false);
                }
                // Keys 16 and 64 step betIndex through 1..5 with wrap-around, scaling the payouts
                // drawPaytable shows. Keys 256 and 4 rotate which hand starts the list, and key 1
                // closes the paytable.
                if (AppController.isPressed(16)) {
                    AppController.betIndex--;
                    if (AppController.betIndex <= 0) {
                        AppController.betIndex = 5;
                    }
                }
                if (AppController.isPressed(64)) {
                    AppController.betIndex++;
                    if (AppController.betIndex >= 6) {
                        AppController.betIndex = 1;
                    }
                }
                if (AppController.isPressed(256)) {
                    AppController.paytableStart++;
                    if (AppController.paytableStart >= AppController.paytableCount) {
                        AppController.paytableStart = 0;
                    }
                }
                if (AppController.isPressed(4)) {
                    AppController.paytableStart--;
                    if (AppController.paytableStart < 0) {
                        AppController.paytableStart = AppController.paytableCount - 1;
                    }
                }
                if (AppController.isPressed(1)) {
                    AppController.state = 228;
                }
                break;
            case 228:
                drawPaytable();
                if (AppController.savedState == 218) {
                    drawScreenWithBackground(false, false, false);
                    drawDealtCards();
                } else if (AppController.savedState == 215) {
                    drawScreenWithBackground(false, false, false);
                    drawDoubleChoice();
                } else {
                    drawScreenWithBackground(false, true, false);
                }
                // Slides back by 30 per frame; at 154, the play position, it restores savedState.
                AppController.scrollY += 30;
                if (AppController.scrollY > 154) {
                    AppController.scrollY = 154;
                    AppController.state = AppController.savedState;
                    AppController.scrollY = 154;
                }
                break;
            case 229:
                // Restarts mode 2 with winType 0, and state 230 then goes to 202 on the next
                // frame.
                setupSelection(AppController.variant, 0);
                AppController.state = 230;
                break;
            case 230:
                AppController.state = 202;
                break;
            // Turns the cards back, then settles. After a doubled win, the fifth double
            // (doubleCount 5) pays out and ends the hand; otherwise state 214 offers another.
            // Example: a saved win of 10 doubled five times in a row pays 10*2^5 = 320.
            case 232:
                drawScreen(false, false);
                if (animateDeal(3)) {
                    for (int i = 1; i < 5; i++) {
                        drawCardSlot(-1, i);
                    }
                    if (AppController.doubleResult == 0) {
                        if (AppController.doubleCount >= 5) {
                            AppController.recordHandStats(AppController.savedWin - AppController.betCount * AppController.betUnit);
                            AppController.state = 202;
                            AppController.player.chips += AppController.savedWin;
                            AppController.doubleCount = 0;
                        } else {
                            AppController.state = 214;
                        }
                        AppController.doubleLost = false;
                    } else {
                        // A loss records minus the stake and a push records savedWin minus the
                        // stake, and both end the hand.
                        AppController.recordHandStats(AppController.doubleResult == 2
                                ? AppController.savedWin - AppController.betCount * AppController.betUnit
                                : -AppController.betCount * AppController.betUnit);
                        AppController.state = 202;
                        AppController.doubleLost = true;
                        if (AppController.freePlay) {
                            AppController.changeScene(-1);
                        } else if (AppController.reachedNewRank()) {
                            AppController.state = 124;
                        } else {
                            AppController.changeScene(AppController.menuTarget);
                        }
                    }
                }
                drawDealerPicture();
                AppController.imgBack.drawFrameModules(AppController.canvas, 0, 85 + AppController.xOffset + 1, screenY(281), 0, 0, 0);
                break;
            default:
                break;
        }
        // After any case that breaks out of the switch, a finished transition triggers a refresh;
        // cases that return skip it.
        if (AppController.isTransitionDone()) {
            AppController.refresh(true, true);
        }
    }

    /**
     * For states 203, 208, 209, 215, 218 and 227 it returns the opposite of noInput; every other
     * state gives false.
     */
    static boolean isBusy() {
        int state = AppController.state;
        if (state == 227 || state == 203 || state == 208 || state == 209 || state == 215 || state == 218) {
            return !AppController.noInput;
        }
        return false;
    }

    /**
     * Frees the images loaded by initScene and drops every sprite that uses them. Sprites that
     * share an image, such as dealerAnimA with imgWin or the card sprites with cardSheet, are only
     * nulled, so each image is released once. After this call these fields are null until
     * initScene runs again.
     */
    public static void releaseSprites() {
        AppController.releaseResource(AppController.titleImg);
        AppController.titleImg = null;
        AppController.releaseResource(AppController.imgWin);
        AppController.imgWin = null;
        AppController.releaseResource(AppController.imgLose);
        AppController.imgLose = null;
        AppController.releaseResource(AppController.imgBack);
        AppController.imgBack = null;
        AppController.releaseResource(AppController.cardSheet);
        AppController.cardSheet = null;
        AppController.releaseResource(AppController.imgFrame);
        AppController.imgFrame = null;
        AppController.releaseResource(AppController.imgPaytable);
        AppController.imgPaytable = null;
        AppController.dealerAnimA = null;
        AppController.dealerAnimB = null;
        if (AppController.dealerAnim != null) {
            AppController.releaseResource(AppController.dealerAnim.frames);
            AppController.dealerAnim.frames = null;
            AppController.dealerAnim = null;
        }
        if (AppController.betAnim != null) {
            AppController.releaseResource(AppController.betAnim.frames);
            AppController.betAnim.frames = null;
            AppController.betAnim = null;
        }
        if (AppController.bonusAnim != null) {
            AppController.releaseResource(AppController.bonusAnim.frames);
            AppController.bonusAnim.frames = null;
            AppController.bonusAnim = null;
        }
        AppController.revealAnim = null;
        for (int i = 0; i < 5; i++) {
            AppController.cardAnims[i] = null;
        }
        AppController.holdSprite = null;
        for (int i = 0; i < 5; i++) {
            AppController.dealerAnims[i] = null;
        }
        AppController.coinAnim = null;
        AppController.flashAnim = null;
        AppController.jokerAnim = null;
        AppController.cursorAnim = null;
    }

    /**
     * The result compares a fresh random value reduced to 0..99 with percent, so percent 30 passes
     * for values 0..29.
     */
    private static boolean rollChance(int percent) {
        int total = Math.abs(AppController.rng.nextInt());
        while (total < 100) {
            total += Math.abs(AppController.rng.nextInt());
        }
        return (Math.abs(AppController.rng.nextInt()) % 100) < percent;
    }

    /**
     * Tries hand indices 0..16 in payout order, best first, each with its own chance from
     * oddsTable, and returns the first index that passes its roll and has a positive payout, or
     * -1. Because better hands are tried first, a later hand comes up less often than its own
     * percent. With 10 for index 0, 50 for index 1 and both payouts positive, index 1 comes up
     * about 0.9*0.5 = 45 percent of the time.
     */
    private static int pickRivalHand() {
        for (int i = 0; i < 17; i++) {
            if (rollChance(AppController.oddsTable[i]) && AppController.payouts[i] > 0) {
                return i;
            }
        }
        return -1;
    }
}
