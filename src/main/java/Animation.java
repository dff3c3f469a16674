/**
 * Runs the card table screen of a blackjack-style game on a 128x160 canvas, one step per call,
 * with all shared state kept in static Game fields. The table is loaded over several calls indexed
 * by Game.step. Each round then moves through states held in Game.state, and most phases count
 * their progress in the shared Game.timer. In turn, the deck is shuffled, eight opening cards are
 * animated by deal order, drawn cards fly into hands, 21 and blackjack bubbles play, payouts slide
 * in, and the result, summary and character screens run. Drawing works by setting a clip around
 * the region that changed, repainting the board there, and restoring the full clip before sprites
 * are drawn on top.
 */
public final class Animation {
   /**
    * Used to leave or restart after a payout or a character screen. It never resets Game.timer, so
    * the character screen sets timer to 0 before its closing call.
    */
   static void nextRoundOrLeave() {
      // && binds tighter than ||. playMode 2 with chances left, or no possible bet, ends the run
      // (state 9 under autoPlay); otherwise a new round starts.
      if (Game.playMode == 2 && Game.chances != 0 || !Game.canBet()) {
         if (!Game.autoPlay) {
            Game.endGame();
            return;
         }

         Game.state = 9;
         return;
      }

      Game.startRound();
   }

   /**
    * Does one loading step per call, chosen by Game.step, after drawing progress out of 20. Steps
    * 18 and 19 match no case and only advance the counter. Every step that tests Game.frozen runs
    * before step 20 clears it, so a resumed game keeps its seats, chips and round.
    */
   static void loadTableStep() {
      GameRenderer.drawProgress(Game.step, 20);
      switch(Game.step) {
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
         // Steps 0 to 10 hand their own index to Game.runStep.
         Game.runStep(Game.step);
         break;
      case 11:
         // The balance is set from the player's chips before step 12 takes the table fee.
         Game.setBalance(Game.player.chips);
         break;
      case 12:
         // Chips come off only for play modes 1, 3 and 4, and only when the game is not frozen.
         // savedChips mirrors the new amount.
         if (!Game.frozen && Game.playMode != 0 && Game.playMode != 2) {
            Game.player.chips -= Game.tableFee;
            Game.savedChips = Game.player.chips;
         }

         // Both bubble sprites are built on every load; releaseSprites frees their frames.
         Game.twentyOneBubble = new AnimSprite();
         // The 21 bubble sprite id moves with the variant: variant 1 loads 122, variant 2 loads
         // 123.
         Game.twentyOneBubble.frames = Game.loadSprite(122 + Game.variant - 1);
         Game.blackjackBubble = new AnimSprite();
         Game.blackjackBubble.frames = Game.loadSprite(121);
         break;
      case 13:
         // The table sprite is loaded only while null, so it survives reloads until releaseSprites
         // clears it.
         if (Game.tableSprite == null) {
            Game.tableSprite = Game.loadSprite(115);
         }
         break;
      case 14:
         if (Game.cardSprite == null) {
            Game.cardSprite = new AnimSprite();
            Game.cardSprite.frames = Game.loadSprite(146);
         }
         break;
      case 15:
         if (Game.selectSprite == null) {
            Game.selectSprite = new AnimSprite();
            // selectSprite borrows hudSprite's frames instead of loading its own, and
            // releaseSprites leaves it alone.
            Game.selectSprite.frames = Game.hudSprite;
         }

         Game.redrawTable();
         break;
      case 16:
         // These arrays are allocated once and their sizes fix the index ranges used below: 11
         // icon slots, 7 hands (hand h belongs to seat h >> 1), one split flag per seat, 3
         // standings rows, and 19 ints per hand, with cards from slot 0, the card count in slot 16
         // and flag bits in slot 18.
         if (Game.iconFrames == null) {
            Game.iconFrames = new int[11];
         }

         if (Game.surrendered == null) {
            Game.surrendered = new boolean[7];
         }

         if (Game.stood == null) {
            Game.stood = new boolean[7];
         }

         if (Game.doubledDown == null) {
            Game.doubledDown = new boolean[7];
         }

         if (Game.hasSplit == null) {
            Game.hasSplit = new boolean[4];
         }

         if (Game.resultCodes == null) {
            Game.resultCodes = new int[3];
         }

         if (Game.resultAmounts == null) {
            Game.resultAmounts = new int[3];
         }

         if (Game.hands == null) {
            Game.hands = new int[7][19];
         }

         // Unless the game is being resumed, all four seats are emptied: code -1 marks an empty
         // seat and its chips are set to 0.
         if (!Game.frozen) {
            for(int seat = 0; seat < 4; ++seat) {
               Game.seatData[seat][0] = -1;
               Game.seatData[seat][1] = 0;
            }
         }
         break;
      case 17:
         // Play mode 1 seats codes 0 and 1 in side seats 0 and 2, each with startChips.
         if (Game.playMode == 1 && !Game.frozen) {
            Game.seatData[0][0] = 0;
            Game.seatData[2][0] = 1;
            Game.seatData[0][1] = Game.startChips;
            Game.seatData[2][1] = Game.startChips;
         }

         if (Game.playMode == 2 && !Game.frozen) {
            Game.seatData[0][0] = Game.charIndex;
            Game.seatData[0][1] = Game.startChips;
         }

         // Seat 1 (whose chips and bet the top bar shows) always gets code 4, and seat 3 (owner of
         // hand 6) code 5, even when frozen.
         Game.seatData[1][0] = 4;
         Game.seatData[3][0] = 5;
         switch(Game.playMode) {
         case 0:
            Game.statusText = Game.getText(3, 89);
            new StringBuffer().append(Game.getText(3, 93)).append("$").append(Game.lowBet).append(" - ").append("$").append(Game.highBet).toString();
            Game.seatData[1][1] = Game.player.chips;
            // The default bet is the mean of lowBet and highBet with bit 0 cleared; + binds before
            // >>, and >> before &. For example, lowBet 10 and highBet 100 give 110 >> 1 = 55,
            // masked to 54.
            Game.seatData[1][2] = Game.lowBet + Game.highBet >> 1 & 16777214;
            break;
         case 1:
            Game.statusText = new StringBuffer().append(Game.getText(4, 0 + Game.seatData[0][0])).append(Game.getText(3, 90)).append(Game.seatData[0][1]).toString();
            new StringBuffer().append(Game.getText(3, 93)).append("$").append(Game.lowBet).append(" - ").append("$").append(Game.highBet).toString();
            if (!Game.frozen) {
               // A frozen game keeps seat 1's restored chips.
               Game.seatData[1][1] = Game.startChips;
            }

            Game.seatData[1][2] = Game.lowBet + Game.highBet >> 1 & 16777214;
            break;
         case 2:
            Game.statusText = new StringBuffer().append(Game.getText(4, 0 + Game.seatData[0][0])).append(Game.getText(3, 90)).append(Game.seatData[0][1]).toString();
            new StringBuffer().append(Game.getText(3, 93)).append("$").append(Game.lowBet).append(" - ").append("$").append(Game.highBet).toString();
            if (!Game.frozen) {
               Game.seatData[1][1] = Game.startChips;
            }

            Game.seatData[1][2] = Game.lowBet + Game.highBet >> 1 & 16777214;
            break;
         case 3:
            Game.statusText = Game.getText(3, 80);
            new StringBuffer().append(Game.maxRounds).append(" ").append(Game.getText(4, 10)).append(":$").append(Game.tablePrize).toString();
            // Mode 3 always gives seat 1 chips 10 and bet 2, whatever startChips or frozen hold.
            Game.seatData[1][1] = 10;
            Game.seatData[1][2] = 2;
            break;
         case 4:
            Game.statusText = Game.getText(3, 81);
            new StringBuffer().append(Game.maxRounds).append(" ").append(Game.getText(4, 10)).append(":$").append(Game.tablePrize).toString();
            if (!Game.frozen) {
               Game.seatData[1][1] = Game.startChips;
            }

            // Mode 4 bets fallbackBet instead of the mean of the limits.
            Game.seatData[1][2] = Game.fallbackBet;
         }
         break;
      case 20:
         if (!Game.frozen) {
            Game.round = 0;
         }

         // Option bit 1 jumps to the last round even in a resumed game. With maxRounds 5, the
         // round becomes 4.
         if ((Game.options & 1) != 0) {
            Game.round = Game.maxRounds - 1;
         }

         Game.timer = 0;
         Game.step = 0;
         // State 100 takes over from loading. From here the game counts as live: frozen, paused
         // and interrupted are all cleared.
         Game.state = 100;
         Game.frozen = false;
         Game.paused = false;
         Game.interrupted = false;
         if (!Game.autoPlay) {
            Game.needsRedraw = false;
         }

         Game.refreshScreen();
      }

      // The step advances after every case, the empty steps 18 and 19 included. Case 20 first sets
      // step to 0, so it ends at 1.
      ++Game.step;
   }

   /**
    * Shuffles Game.deck in place from the last slot down with Game.rng, then resets cardCursor to
    * 0. Each byte holds a card with its rank in the low four bits and its suit above; the drawing
    * code turns it into frame suit * 13 + rank - 1.
    */
   public static void shuffleCards() {
      for(int card = Game.deck.length - 1; card > 0; --card) {
         // The swap index runs from 0 to card, so a card may stay in place. The unsigned shift
         // keeps the value non-negative before the remainder is taken.
         int swap = (Game.rng.nextInt() >>> 1) % (card + 1);
         // The three-step swap keeps every card in the deck exactly once.
         byte held = Game.deck[swap];
         Game.deck[swap] = Game.deck[card];
         Game.deck[card] = held;
      }

      // When bit 4 of options is set, fixed values overwrite two deck slots after the shuffle.
      // Which slots depend on playMode.
      if ((Game.options & 4) != 0) {
         if (Game.playMode == 2) {
            // Value 10 is rank 10 of suit 0, and value 1 is rank 1 of suit 0, which
            // computeHandTotal counts as an ace.
            Game.deck[4] = 10;
            Game.deck[1] = 1;
         } else if (Game.playMode == 1) {
            Game.deck[5] = 10;
            Game.deck[1] = 1;
         } else {
            Game.deck[2] = 10;
            Game.deck[0] = 1;
         }
      }

      Game.cardCursor = 0;
   }

   static void seatRandomRivals() {
      // Only playMode 0 fills the side seats at random. Each empty seat is tried on about half the
      // calls and gets a code from 0 to 3 with 100000 chips. A pick equal to the other side seat's
      // code is dropped, so seats 0 and 2 never share a code here.
      if (Game.playMode == 0 && !Game.frozen) {
         int pick;
         // rng.nextInt() > 0 fails for zero and every negative value.
         if (Game.seatData[0][0] == -1 && Game.rng.nextInt() > 0) {
            pick = (Game.rng.nextInt() >>> 1) % 4;
            // A rejected pick leaves the seat empty until a later call; there is no retry here.
            if (pick != Game.seatData[2][0]) {
               Game.seatData[0][0] = pick;
               Game.seatData[0][1] = 100000;
            }
         }

         if (Game.seatData[2][0] == -1 && Game.rng.nextInt() > 0) {
            pick = (Game.rng.nextInt() >>> 1) % 4;
            if (pick != Game.seatData[0][0]) {
               Game.seatData[2][0] = pick;
               Game.seatData[2][1] = 100000;
            }
         }
      }

   }

   /**
    * Used only in play mode 0 when not frozen: each occupied side seat is emptied when nextInt() %
    * 4 is 0. Java's remainder keeps the dividend's sign, so negative draws give -3 to 0 and only
    * exact multiples of 4 empty a seat, about one call in four per seat.
    */
   static void unseatRandomRivals() {
      if (Game.playMode == 0 && !Game.frozen) {
         if (Game.seatData[0][0] != -1 && Game.rng.nextInt() % 4 == 0) {
            Game.seatData[0][0] = -1;
            Game.seatData[0][1] = 0;
         }

         if (Game.seatData[2][0] != -1 && Game.rng.nextInt() % 4 == 0) {
            Game.seatData[2][0] = -1;
            Game.seatData[2][1] = 0;
         }

      }
   }

   /**
    * Uses clipRect, which in the MIDP Graphics style this screen follows intersects with the
    * current clip. A region set by the caller therefore narrows further rather than being
    * replaced.
    */
   private static void clipLowerArea() {
      Game.screen.clipRect(0, 14, 128, 146);
   }

   /**
    * Restores the whole 128x160 screen as the clip. Callers use it after each partial repaint so
    * that later sprites are not cut off.
    */
   static void setFullClip() {
      Game.screen.setClip(0, 0, 128, 160);
   }

   /**
    * Paints the black 14-pixel top strip with a one-pixel line on its last row. Except in play
    * mode 3, it shows seat 1's chips at x 12 and the bet at x 116, between two bar frames.
    */
   static void drawTopBar() {
      Game.screen.setColor(0);
      Game.screen.fillRect(0, 0, 128, 14);
      Game.screen.setColor(10596833);
      Game.screen.fillRect(0, 13, 128, 1);
      if (Game.playMode != 3) {
         Game.bigFont.setPaletteIndex(0);
         Game.bigFont.drawText(Game.screen, new StringBuffer().append("$").append(Game.seatData[1][1]).toString(), 12, 3, 20);
         // The bet is shown scaled by extraBets + 1, so a bet of 50 with one extra bet shows $100.
         Game.bigFont.drawText(Game.screen, new StringBuffer().append("$").append((Game.extraBets + 1) * Game.seatData[1][2]).toString(), 116, 3, 24);
         // Bar frames come in blocks of 47 per variant, so variant 2 adds 47 to each frame id; the
         // icon panels use the same offset.
         Game.barSprite.drawFrameModules(Game.screen, 41 + (Game.variant - 1) * 47, 0, -1, 0, 0, 0);
         Game.barSprite.drawFrameModules(Game.screen, 42 + (Game.variant - 1) * 47, 128, 0, 0, 0, 0);
      }

   }

   static void drawStatusBar() {
      Game.screen.setColor(0);
      Game.screen.fillRect(0, 138, 128, 22);
      Game.screen.setColor(10596833);
      Game.screen.fillRect(0, 138, 128, 1);
      // Outside state 100, every playMode except 0 switches between the round counter and
      // statusText every 25 ticks. Rounds 0 and 1 use text group 3 entry 70; later rounds use
      // group 4 entry 10.
      if (Game.playMode != 0 && Game.state != 100 && Game.tickCount % 50 >= 25) {
         Game.smallFont.drawText(Game.screen, new StringBuffer().append("").append(Game.getText(Game.round <= 1 ? 3 : 4, Game.round <= 1 ? 70 : 10)).append(" : ").append(Game.round).append("/").append(Game.maxRounds).toString(), 78, 145, 17);
      } else {
         Game.smallFont.drawText(Game.screen, Game.statusText, 78, 145, 17);
      }

   }

   /**
    * Repaints the static table: the top bar, the table background, markers for occupied side seats
    * 0 and 2, and a fixed marker at (54, 24). A side seat's marker frame is code * 2 + 1 plus 22
    * per variant, so code 3 in variant 1 uses frame 7. Callers set a clip first, so only the
    * region they are refreshing is touched.
    */
   static void drawBoard() {
      // clipRect keeps any smaller clip the caller set instead of widening it to the full screen.
      Game.screen.clipRect(0, 0, 128, 160);
      drawTopBar();
      clipLowerArea();
      Game.tableSprite.drawFrameModules(Game.screen, 0, -4, -15, 0, 0, 0);
      if (Game.seatData[0][0] != -1) {
         Game.markerSprite.drawFrameModules(Game.screen, Game.seatData[0][0] * 2 + 1 + (Game.variant - 1) * 22, 105, 65, 0, 0, 0);
      }

      if (Game.seatData[2][0] != -1) {
         Game.markerSprite.drawFrameModules(Game.screen, Game.seatData[2][0] * 2 + 1 + (Game.variant - 1) * 22, 3, 65, 0, 0, 0);
      }

      Game.markerSprite.drawFrameModules(Game.screen, 13 + (Game.variant - 1) * 22, 54, 24, 0, 0, 0);
      setFullClip();
   }

   /**
    * Fills icon slots 0 to 6 for the betting panel, except in modes 3 and 4, where the slots keep
    * their last frames. drawBetPanel draws the slots in order, and -1 hides a slot. Slots 2, 3 and
    * 6 change when the bet sits at lowBet.
    */
   static void layoutBetIcons() {
      if (Game.playMode != 4 && Game.playMode != 3) {
         Game.iconFrames[0] = 28;
         if (Game.seatData[1][1] >= Game.highBet && Game.seatData[1][2] != Game.highBet) {
         }

         Game.iconFrames[1] = 12;
         Game.iconFrames[5] = 37;
         if (Game.seatData[1][2] != Game.lowBet) {
            Game.iconFrames[2] = 17;
            Game.iconFrames[6] = 38;
         } else {
            Game.iconFrames[2] = 18;
            Game.iconFrames[6] = -1;
         }

         if (Game.seatData[1][2] != Game.lowBet) {
            Game.iconFrames[3] = 26;
         } else {
            Game.iconFrames[3] = 25;
         }

         // Slot 4 is active only when one more lowBet fits beside the bet and the bet is below
         // highBet. With chips 100, bet 54 and lowBet 10, 46 is left, so frame 24 is used.
         if (Game.seatData[1][1] - Game.seatData[1][2] >= Game.lowBet && Game.seatData[1][2] != Game.highBet) {
            Game.iconFrames[4] = 24;
         } else {
            Game.iconFrames[4] = 22;
         }
      }

   }

   /**
    * Draws the status bar, blanks a 30x5 strip at (10, 155), draws each visible icon slot 0 to 6
    * at (28, 130), and then the bet amount.
    */
   static void drawBetPanel() {
      drawStatusBar();
      Game.screen.setColor(0);
      Game.screen.fillRect(10, 155, 30, 5);

      for(int slot = 0; slot < 7; ++slot) {
         if (Game.iconFrames[slot] != -1) {
            Game.barSprite.drawFrameModules(Game.screen, Game.iconFrames[slot] + (Game.variant - 1) * 47, 28, 130, 0, 0, 0);
         }
      }

      // A bet of 1000 or more drops the $ sign, and a bet above highBet shows highBet. For
      // example, bet 1200 with highBet 500 shows 500.
      Game.numFont.drawText(Game.screen, new StringBuffer().append("").append(Game.seatData[1][2] >= 1000 ? "" : "$").append(Game.seatData[1][2] > Game.highBet ? Game.highBet : Game.seatData[1][2]).toString(), 28, 130, 3);
   }

   /**
    * Picks a seat's bet-stack marker by thirds of highBet, using integer division. With highBet
    * 300, a bet up to 100 gives 8 + seat, up to 200 gives 16 + seat, and more gives 19 + seat.
    */
   private static int iconIndex(int seat) {
      if (Game.seatData[seat][2] <= Game.highBet / 3) {
         return 8 + seat;
      } else {
         return Game.seatData[seat][2] <= Game.highBet / 3 * 2 ? 16 + seat : 19 + seat;
      }
   }

   /**
    * Draws the bet markers of seats 0 to 2. Mode -1 shows every occupied seat with a boxed amount.
    * Mode -2 shows the marker for seat 1 and for the active seat (all seats when activeSeat is 3),
    * with boxes only for the side seats among them. Any other value is taken as a seat index and
    * draws only that seat's marker.
    */
   static void drawBetBubbles(int mode) {
      int boxLeft;
      int textLeft;
      int boxTop;
      int boxWidth;
      if (mode == -1) {
         for(int seat = 0; seat < 3; ++seat) {
            // The box follows the width of "$" + bet. With seatX 60 and a width of 20, textLeft is
            // 48, boxLeft is 53 and boxWidth is 23.
            textLeft = Game.seatX[seat] - Game.smallFont.getStringWidth(new StringBuffer().append("$").append(Game.seatData[seat][2]).toString()) / 2 - 2;
            boxLeft = textLeft + 5;
            boxTop = Game.seatY[seat] + 12;
            boxWidth = Game.smallFont.getStringWidth(new StringBuffer().append("$").append(Game.seatData[seat][2]).toString()) + 3;
            // Only seats whose code is 0 or more are drawn; an empty seat holds -1.
            if (Game.seatData[seat][0] >= 0) {
               Game.markerSprite.drawFrameModules(Game.screen, iconIndex(seat) + (Game.variant - 1) * 22, Game.seatX[seat], Game.seatY[seat], 0, 0, 0);
               Game.screen.setColor(0);
               Game.screen.fillRect(boxLeft + 1, boxTop + 1, boxWidth + 4, 11);
               Game.screen.setColor(16777215);
               Game.screen.drawRoundRect(boxLeft, boxTop, boxWidth - 1 + 4, 10, 2, 2);
               Game.smallFont.drawText(Game.screen, new StringBuffer().append("$").append(Game.seatData[seat][2]).toString(), Game.seatX[seat] + 6, boxTop + 2, 17);
            }
         }
      } else if (mode == -2) {
         for(int seat = 0; seat < 3; ++seat) {
            textLeft = Game.seatX[seat] - Game.smallFont.getStringWidth(new StringBuffer().append("$").append(Game.seatData[seat][2]).toString()) / 2 - 2;
            boxLeft = textLeft + 5;
            boxTop = Game.seatY[seat] + 12;
            boxWidth = Game.smallFont.getStringWidth(new StringBuffer().append("$").append(Game.seatData[seat][2]).toString()) + 3;
            if (Game.seatData[seat][0] >= 0) {
               if (Game.activeSeat == seat || Game.activeSeat == 3 || seat == 1) {
                  Game.markerSprite.drawFrameModules(Game.screen, iconIndex(seat) + (Game.variant - 1) * 22, Game.seatX[seat], Game.seatY[seat], 0, 0, 0);
               }

               if (seat != 1 && (Game.activeSeat == seat || Game.activeSeat == 3)) {
                  Game.screen.setColor(0);
                  // In mode -2 the box is 4 pixels narrower than in mode -1, and the text moves 2
                  // pixels left.
                  Game.screen.fillRect(boxLeft + 1, boxTop + 1, boxWidth, 11);
                  Game.screen.setColor(16777215);
                  Game.screen.drawRoundRect(boxLeft, boxTop, boxWidth - 1, 10, 2, 2);
                  Game.smallFont.drawText(Game.screen, new StringBuffer().append("$").append(Game.seatData[seat][2]).toString(), Game.seatX[seat] + 6 - 2, boxTop + 2, 17);
               }
            }
         }
      } else {
         // mode is used directly as the seat index into seatX, seatY and seatData.
         Game.markerSprite.drawFrameModules(Game.screen, iconIndex(mode) + (Game.variant - 1) * 22, Game.seatX[mode], Game.seatY[mode], 0, 0, 0);
      }
   }

   /**
    * Returns a hand's best total. Each ace first counts as cardValues[1], and while the sum is
    * over 21, one ace at a time drops by 10. As a side effect it refreshes flag 1024 in slot 18,
    * so every draw that shows a total also updates that flag. With an ace worth 11, the hand ace,
    * ace, 9 sums to 31, drops once to 21 and keeps one ace high.
    */
   public static int computeHandTotal(int handIndex) {
      int[] hand = Game.hands[handIndex];
      int total = 0;
      int aces = 0;
      int count = hand[16];

      for(int card = 0; card < count; ++card) {
         int rank;
         // The rank is the low four bits; the suit bits above are ignored.
         if ((rank = hand[card] & 15) == 1) {
            ++aces;
         }

         // cardValues is indexed by rank, so it needs entries for ranks 0 to 15 that can appear
         // here.
         total += Game.cardValues[rank];
      }

      // Aces count high until the hand would bust
      while(aces > 0 && total > 21) {
         --aces;
         total -= 10;
      }

      // bit 1024 of slot 18 marks a hand that still counts an ace high
      hand[18] = aces > 0 ? hand[18] | 1024 : hand[18] & -1025;
      return total;
   }

   /**
    * Moves handIndex forward past hands with no cards or with flag 256 in slot 18, and stops at 7
    * when none remain; it never moves backwards. The test handIndex < 7 comes first, so hands[7]
    * is never read. seatIndex becomes handIndex >> 1: hands 2 and 3 give seat 1, and hand 6 or 7
    * gives seat 3.
    */
   public static void updateActiveSeat() {
      while(Game.handIndex < 7 && (Game.hands[Game.handIndex][16] <= 0 || (Game.hands[Game.handIndex][18] & 256) != 0)) {
         ++Game.handIndex;
      }

      Game.seatIndex = Game.handIndex >> 1;
   }

   /**
    * Passes one argument to Game.formatText as a one-element array.
    */
   static String formatWithArg(String text, String arg) {
      return Game.formatText(text, new String[]{arg});
   }

   /**
    * Repaints the 59-pixel band starting 10 pixels below the bubble's y, then redraws seat 1's
    * hands 2 and 3. Without a split, hand 2 is drawn whole. With a split, the active hand is drawn
    * whole and the other hand as one card, either shifted by 35 or shown as its first card.
    */
   private static void redrawUnderBubble() {
      Game.screen.setClip(0, Game.bubbleSprite.y + 10, 128, 59);
      Game.tableSprite.drawFrameModules(Game.screen, 0, -4, -15, 0, 0, 0);
      if (!Game.hasSplit[1]) {
         drawHandSeat(Game.stood[Game.handIndex] || Game.doubledDown[Game.handIndex], 2, -1);
      } else if (Game.handIndex == 2) {
         drawHandSeat(true, 2, -1);
         drawHandSeat(true, 3, 35);
      } else {
         drawHandSeat(true, 2, -2);
         drawHandSeat(true, 3, -1);
      }

   }

   /**
    * Runs a bubble animation. The caller first sets bubbleSprite, bubbleAnim, bubblePending and
    * nextState, then switches to state 111, as dealStep and finishCardMove do. The first call
    * places the bubble and starts it; later calls draw frames until it finishes, then clear busted
    * and timer and go to nextState.
    */
   static void animateBubble() {
      if (Game.dirty) {
         drawAllHands();
      }

      if (Game.bubblePending) {
         // Clearing the flag makes the setup run once per bubble.
         Game.bubblePending = false;
         Game.bubbleSprite.x = 64;
         Game.bubbleSprite.y = 90;
         Game.bubbleSprite.setAnim(Game.bubbleAnim);
         Game.bubbleSprite.frameIndex = 0;
         setFullClip();
         if ((Game.hands[2][18] & 32) != 0) {
            // While hand 2 carries flag 32, the deal layout is redrawn up to the card before the
            // last deal (extra -1), instead of the per-hand layout.
            drawDealtCards(-1);
         } else {
            drawAllHands();
         }

         ++Game.timer;
         return;
      }

      if (!Game.bubbleSprite.isAnimDone()) {
         if ((Game.hands[2][18] & 16) != 0) {
            ++Game.timer;
         } else if ((Game.hands[2][18] & 32) != 0) {
            drawDealtCards(-1);
            drawMessageBox(Game.smallFont, Game.getText(3, 1), 3, 55, 34, 3, false);
         }

         // The band under the bubble is repainted before each frame so the previous frame is not
         // left behind.
         redrawUnderBubble();
         Game.bubbleSprite.draw(Game.screen);
         return;
      }

      if ((Game.hands[2][18] & 32) != 0) {
         drawDealtCards(-1);
      } else {
         drawAllHands();
      }

      Game.busted = false;
      Game.timer = 0;
      Game.state = Game.nextState;
   }

   /**
    * Repaints the board in a clip around the target of the card in flight. From the second pass on
    * (dealIndex above 3), it also redraws that seat's first card underneath. dealIndex * 2 % 8
    * gives the seat's first hand: deal 5 maps to hand 2, which is seat 1.
    */
   private static void drawDealingCard(int cardSlot) {
      if (Game.dealIndex % 4 == 0) {
         Game.screen.setClip(Game.cardX[Game.dealIndex * 2 % 8] - (-Game.cardSpread[Game.dealIndex * 2 % 8] + 10), Game.cardY[Game.dealIndex % 4] - 3 + Game.clipOffsetY[Game.dealIndex % 4], 12 - Game.cardSpread[Game.dealIndex * 2 % 8] + 45, 18 + Game.clipExtraHeight[Game.dealIndex % 4]);
      } else {
         Game.screen.setClip(Game.cardX[Game.dealIndex * 2 % 8] - 5, Game.cardY[Game.dealIndex % 4] - 3 + Game.clipOffsetY[Game.dealIndex % 4], 12 + Game.cardSpread[Game.dealIndex * 2 % 8] + 25, 18 + Game.clipExtraHeight[Game.dealIndex % 4]);
      }

      drawBoard();
      setFullClip();
      if (Game.dealIndex > 3) {
         int x;
         int y;
         if (Game.dealIndex % 4 == 0) {
            x = Game.cardX[(Game.dealIndex - 4) * 2 % 8] + Game.cardSpread[(Game.dealIndex - 4) * 2 % 8] / 2 - 1;
            y = Game.cardY[(Game.dealIndex - 4) % 4] + Game.cardStepY[Game.dealIndex % 4];
         } else {
            x = Game.cardX[(Game.dealIndex - 4) * 2 % 8] - 1;
            y = Game.cardY[(Game.dealIndex - 4) % 4];
         }

         // Deal 7 falls on seat 3. Its first card is drawn as frame 52 without a face, as in
         // drawDealtCards.
         if (Game.dealIndex == 7) {
            Game.cardSprite.frames.drawFrameModules(Game.screen, 52, x, y, 0, 0, 0);
         } else {
            Game.cardSprite.frames.drawFrameModules(Game.screen, 77, x, y, 0, 0, 0);
            // Subtracting 4 steps back one pass to the seat's first card, and each empty side seat
            // adds one back. With both side seats playing, deal 5 has slot 5 and reads deck[1],
            // which is deckIndex(1).
            int card = Game.deck[cardSlot - 4 + (Game.leftSeatPlaying ? 0 : 1) + (Game.rightSeatPlaying ? 0 : 1)];
            Game.cardSprite.frames.drawFrameModules(Game.screen, (card >> 4) * 13 + (card & 15) - 1, x, y, 0, 0, 0);
         }
      }
   }

   /**
    * Repaints the board and every card dealt so far, from deal 0 to dealIndex + extra, skipping
    * empty seats. Deal d goes to seat d % 4 and is that seat's first card for d from 0 to 3 and
    * its second for 4 to 7. Deal 3, seat 3's first card, is drawn as frame 52 with no face. Value
    * badges are added, and a marker finishes near hand 2.
    */
   private static void drawDealtCards(int extra) {
      drawBoard();

      for(int dealt = 0; dealt <= Game.dealIndex + extra; ++dealt) {
         if (Game.seatData[dealt % 4][0] >= 0) {
            int x;
            int y;
            if (dealt % 4 == 0) {
               // Seat 0's first card shifts by half the spread once second cards are on the table.
               if (Game.dealIndex > 3 && dealt < 3) {
                  x = Game.cardX[dealt * 2 % 8] + Game.cardSpread[dealt * 2 % 8] / 2 - 1;
                  y = Game.cardY[dealt % 4] + Game.cardStepY[dealt % 4];
               } else {
                  x = Game.cardX[dealt * 2 % 8] - 1;
                  y = Game.cardY[dealt % 4];
               }
            } else {
               // For other seats, dealt / 4 is 0 for a first card, which stays at the hand origin.
               // A second card sits half a spread to the right and one cardStepY up.
               x = Game.cardX[dealt * 2 % 8] + Game.cardSpread[dealt * 2 % 8] / (dealt > 3 ? 2 : 1) * (dealt / 4) - 1;
               y = Game.cardY[dealt % 4] - (dealt > 3 ? 1 : 0) * Game.cardStepY[dealt % 4];
            }

            if (dealt != 3) {
               Game.cardSprite.frames.drawFrameModules(Game.screen, 77, x, y, 0, 0, 0);
               Game.cardSprite.frames.drawFrameModules(Game.screen, (Game.deck[deckIndex(dealt)] >> 4) * 13 + (Game.deck[deckIndex(dealt)] & 15) - 1, x, y, 0, 0, 0);
            } else {
               Game.cardSprite.frames.drawFrameModules(Game.screen, 52, x, y, 0, 0, 0);
            }

            // First-card badges show only during early deals. At dealIndex 2, seats 0 to 2 all
            // show one; at 3, only seats 1 and 2; at 5, only seat 2; from 6 on, none.
            if (dealt < 3 && (Game.dealIndex <= 4 && dealt != 0 || Game.dealIndex < 3 && dealt == 0 || Game.dealIndex > 3 && dealt == Game.dealIndex - 3)) {
               drawTotalBadge(Game.cardX[dealt * 2 % 8], Game.cardY[dealt % 4], Game.cardValues[Game.deck[deckIndex(dealt)] & 15]);
            }

            if (dealt > 3) {
               int total;
               // A pair total over 21 is shown as 12. With aces worth 11, two aces give 22 and
               // show 12.
               if ((total = Game.cardValues[Game.deck[deckIndex(dealt)] & 15] + Game.cardValues[Game.deck[deckIndex(dealt) % (Game.splitSeat == 0 ? 2 : Game.splitSeat)] & 15]) > 21) {
                  total = 12;
               }

               // Seat 3's badge shows only its second card's value.
               drawTotalBadge(Game.cardX[dealt * 2 % 8] + Game.cardSpread[dealt * 2 % 8] / 4, Game.cardY[dealt % 4], dealt % 4 != 3 ? total : Game.cardValues[Game.deck[deckIndex(dealt)] & 15]);
            }
         }
      }

      // The marker moves out by the full spread once dealIndex passes 4.
      Game.markerSprite.drawFrameModules(Game.screen, 14 + (Game.variant - 1) * 22, Game.cardX[2] + Game.cardSpread[2] / (Game.dealIndex > 4 ? 1 : 2) - 2, Game.cardY[1] + 4, 0, 0, 0);
   }

   // maps the deal order to a deck position, skipping side seats that are empty
   private static int deckIndex(int dealt) {
      // With leftSeatPlaying false and rightSeatPlaying true, deals 1, 2, 3, 5, 6 and 7 map to
      // slots 0 to 5, so the skipped seat's deals use no deck slot.
      return dealt <= 1 ? dealt - (Game.leftSeatPlaying ? 0 : 1)
            : dealt <= 3 ? dealt - (Game.leftSeatPlaying ? 0 : 1) - (Game.rightSeatPlaying ? 0 : 1)
            : dealt <= 5 ? dealt - (Game.leftSeatPlaying ? 0 : 1) * 2 - (Game.rightSeatPlaying ? 0 : 1)
            : dealt - (Game.leftSeatPlaying ? 0 : 1) * 2 - (Game.rightSeatPlaying ? 0 : 1) * 2;
   }

   /**
    * Deals the opening eight cards, one animation at a time, across calls. When dealStarting is
    * set, it aims cardSprite at the target of deal dealIndex, or skips an empty seat. While the
    * animation runs, it ticks and redraws. When the animation ends, it advances dealIndex. After
    * deal 7 it sets dealerTotal and dealDone, draws hand 2 whole and moves to state 103.
    */
   public static void dealStep() {
      if (Game.dealStarting && Game.dealIndex <= 7) {
         if (Game.seatData[Game.dealIndex % 4][0] >= 0) {
            // Suits 0 and 1 use animation 0; suits 2 and 3 use animation 1.
            int animation = (Game.deck[deckIndex(Game.dealIndex)] >> 4) / 2 == 0 ? 0 : 1;
            if (Game.dealIndex % 4 == 0) {
               Game.cardSprite.x = Game.cardX[Game.dealIndex * 2 % 8];
               Game.cardSprite.y = Game.cardY[Game.dealIndex % 4];
            } else {
               // Deal 5 (hand 2, seat 1) lands at cardX[2] + cardSpread[2] / 2 and cardY[1] +
               // cardStepY[1].
               Game.cardSprite.x = Game.cardX[Game.dealIndex * 2 % 8] + Game.cardSpread[Game.dealIndex * 2 % 8] / (Game.dealIndex > 3 ? 2 : 1) * (Game.dealIndex / 4);
               Game.cardSprite.y = Game.cardY[Game.dealIndex % 4] + (Game.dealIndex > 3 ? 1 : 0) * Game.cardStepY[Game.dealIndex % 4];
            }

            Game.cardSprite.setAnim(animation);
            Game.cardSprite.frameIndex = 0;
            Game.dealStarting = false;
         } else {
            // An empty seat is redrawn and passed over, and dealStarting stays true, so the next
            // call tries the following deal.
            drawDealtCards(0);
            ++Game.dealIndex;
            Game.dealStarting = true;
         }
      } else if (!Game.cardSprite.isAnimDone()) {
         Game.cardSprite.tick();
         drawDealingCard(deckIndex(Game.dealIndex));
         Game.cardSprite.draw(Game.screen);
      } else {
         drawDealtCards(0);
         if (Game.dealIndex == 7) {
            // With dealIndex 7, 7 % 4 is 3, so dealerTotal takes the single card value from deck
            // slot deckIndex(7).
            Game.dealerTotal = Game.dealIndex % 4 != 3
                  ? Game.cardValues[Game.deck[deckIndex(Game.dealIndex)] & 15] + Game.cardValues[Game.deck[deckIndex(Game.dealIndex) % (Game.splitSeat == 0 ? 2 : Game.splitSeat)] & 15]
                  : Game.cardValues[Game.deck[deckIndex(Game.dealIndex)] & 15];
            Game.dealDone = true;
         } else {
            // A pending bubble after deal 5 (seat 1's second card) hands control to animateBubble
            // through state 111, returning to state 109. dealIndex still advances in this call.
            if (Game.bubblePending && Game.dealIndex == 5) {
               Game.bubbleSprite = Game.blackjackBubble;
               Game.bubbleAnim = 0;
               Game.playSound(10, 1);
               Game.nextState = 109;
               Game.state = 111;
            }

            ++Game.dealIndex;
            Game.dealStarting = true;
         }
      }

      if (Game.dealDone) {
         // Once dealing ends, seat 1's hand 2 is drawn whole, with its badge.
         drawHandSeat(false, 2, -1);
         Game.state = 103;
      }
   }

   /**
    * Draws a number in a 13x11 black box with a rounded frame placed 14 pixels below y, with the
    * number centred on x + 6. For y 40, the frame top is at 54 and the fill starts at 55.
    */
   private static void drawTotalBadge(int x, int y, int value) {
      int top = y + 6;
      Game.screen.setColor(0);
      Game.screen.fillRect(x + 1, top + 12 - 3, 13, 11);
      Game.screen.setColor(5930372);
      Game.screen.drawRoundRect(x, top + 12 - 4, 12, 10, 2, 2);
      Game.bigFont.setPaletteIndex(0);
      Game.bigFont.drawText(Game.screen, new StringBuffer().append(value).append("").toString(), x + 6, top + 12 + 1, 3);
   }

   /**
    * Sets icon slots 0 to 10 for the action panel. Slots 0, 1, 5, 6 and 10 are fixed. Slots 2, 3
    * and 4 switch between two frames, and their partner slots 9, 8 and 7 are hidden with -1 when
    * the main slot takes its inactive frame.
    */
   static void layoutActionIcons() {
      Game.iconFrames[0] = 44;
      Game.iconFrames[1] = 9;
      Game.iconFrames[6] = 33;
      // Slots 3 and 4 take their active frames only before any move and with chips of at least bet
      // times (2 + extraBets), e.g. 100 for a bet of 50 with no extra bet. Slot 3 also needs flag 2
      // in the current hand and splitCount other than 2.
      if ((Game.hands[Game.handIndex][18] & 2) != 0 && Game.splitCount != 2 && Game.seatData[1][1] >= Game.seatData[1][2] * (2 + Game.extraBets) && Game.moveCount == 0) {
         Game.iconFrames[3] = 6;
         Game.iconFrames[8] = 35;
      } else {
         Game.iconFrames[3] = 5;
         Game.iconFrames[8] = -1;
      }

      if (Game.moveCount == 0 && Game.seatData[1][1] >= Game.seatData[1][2] * (2 + Game.extraBets)) {
         Game.iconFrames[4] = 14;
         Game.iconFrames[7] = 32;
      } else {
         Game.iconFrames[4] = 15;
         Game.iconFrames[7] = -1;
      }

      // Slots 2 and 9 depend only on whether a move was made in this hand.
      if (Game.moveCount != 0) {
         Game.iconFrames[2] = 3;
         Game.iconFrames[9] = -1;
      } else {
         Game.iconFrames[2] = 2;
         Game.iconFrames[9] = 36;
      }

      Game.iconFrames[5] = 8;
      Game.iconFrames[10] = 34;
   }

   /**
    * Same layout as drawBetPanel, but for all 11 action slots and without a bet amount. It relies
    * on layoutActionIcons having filled the 11 slots.
    */
   static void drawActionPanel() {
      drawStatusBar();
      Game.screen.setColor(0);
      Game.screen.fillRect(10, 155, 30, 5);

      for(int slot = 0; slot < 11; ++slot) {
         if (Game.iconFrames[slot] != -1) {
            Game.barSprite.drawFrameModules(Game.screen, Game.iconFrames[slot] + (Game.variant - 1) * 47, 28, 130, 0, 0, 0);
         }
      }
   }

   /**
    * Repaints the board in the lower-left 68-pixel-wide area starting at y 104, then restores the
    * full clip.
    */
   private static void clipFooter() {
      Game.screen.setClip(0, 104, 68, 80);
      drawBoard();
      setFullClip();
   }

   /**
    * Repaints the bottom 22 rows with the board, which covers the status text there with table
    * background.
    */
   private static void redrawStatusArea() {
      Game.screen.setClip(0, 138, 128, 22);
      drawBoard();
      setFullClip();
   }

   /**
    * Shows text for 15 calls with layout 3. On the next call it repaints the top-left 64x63 corner
    * where the box stood and switches to nextState.
    */
   static void showMessage(String text, int nextState) {
      if (!showTimedMessage(text, 3)) {
         Game.screen.setClip(0, 0, 64, 63);
         drawBoard();
         setFullClip();
         Game.state = nextState;
      }
   }

   /**
    * Repaints the board and every occupied seat's hands; hand h belongs to seat h >> 1. An unsplit
    * seat shows its even hand whole. On a split seat holding handIndex, the active hand is drawn
    * whole and the other hand as one card. Other split seats show both hands as first cards only.
    */
   static void drawAllHands() {
      drawBoard();

      for(int hand = 0; hand < 7; ++hand) {
         if (Game.seatData[hand >> 1][0] >= 0) {
            if (hand % 2 == 0) {
               if (Game.hasSplit[hand / 2] && hand != Game.handIndex) {
                  drawHandSeat(true, hand / 2 * 2, -2);
               } else {
                  drawHandSeat(Game.stood[hand] || Game.doubledDown[hand], hand / 2 * 2, -1);
               }

               if (Game.hasSplit[hand / 2] && hand == Game.handIndex) {
                  drawHandSeat(true, hand + 1, 35);
               }

               if (!Game.hasSplit[hand / 2] || hand / 2 == Game.handIndex / 2) {
                  // An unsplit seat, or the seat being played, is finished here; only inactive
                  // split seats go on to draw both first cards.
                  continue;
               }

               drawHandSeat(Game.stood[hand] || Game.doubledDown[hand], hand, -2);
               drawHandSeat(Game.stood[hand] || Game.doubledDown[hand], hand + 1, -2);
            } else {
               // Odd hands are drawn only when split and active; otherwise the even hand's pass
               // already covered the seat.
               if (!Game.hasSplit[hand / 2] || hand != Game.handIndex) {
                  continue;
               }

               drawHandSeat(Game.stood[hand] || Game.doubledDown[hand], hand, -1);
            }
         }
      }
   }

   // offset -1 draws the whole hand, -2 only its first card, -3 all but the last card; other values shift the first card
   static void drawHandSeat(boolean selected, int hand, int offset) {
      // The clip is set around the hand first, so drawBoard repaints only that area. Hand 0 has
      // its own formula, and hand 2's clip is 6 pixels wider.
      if (hand == 0) {
         Game.screen.setClip(Game.cardX[hand] + (offset == -1 ? 0 : offset) - (-Game.cardSpread[hand] + 8 + 10), Game.cardY[hand / 2] - 3 + Game.clipOffsetY[hand / 2], 12 - Game.cardSpread[hand] + 8 + 25, 18 + Game.clipExtraHeight[hand / 2]);
      } else {
         Game.screen.setClip(Game.cardX[hand] + (offset == -1 ? 0 : offset) - 5, Game.cardY[hand / 2] - 3 + Game.clipOffsetY[hand / 2], 12 + Game.cardSpread[hand] + 8 + (hand == 2 ? 6 : 0), 18 + Game.clipExtraHeight[hand / 2]);
      }

      drawBoard();
      setFullClip();
      int badgeX;
      int badgeY;
      int total;
      if (offset == -2) {
         // selected picks base frame 78 over 77 under the face. Callers pass true for stood,
         // doubled or split hands.
         Game.cardSprite.frames.drawFrameModules(Game.screen, selected ? 78 : 77, Game.cardX[hand] - 1, Game.cardY[hand / 2], 0, 0, 0);
         Game.cardSprite.frames.drawFrameModules(Game.screen, (Game.hands[hand][0] >> 4) * 13 + (Game.hands[hand][0] & 15) - 1, Game.cardX[hand] - 1, Game.cardY[hand / 2], 0, 0, 0);
         badgeX = Game.cardX[hand];
         badgeY = Game.cardY[hand / 2];
         // Besides the badge value, computeHandTotal refreshes the hand's flag 1024.
         total = computeHandTotal(hand);
      } else if (offset == -1) {
         // blinkTimer cycles from 0 to 10 over whole-hand draws. Values 6 to 10 show frame 183
         // behind seat 1's active, unselected cards when highlightActive is set.
         ++Game.blinkTimer;
         if (Game.blinkTimer > 10) {
            Game.blinkTimer = 0;
         }

         // Nothing in this class sets arrowHand back after it becomes 3.
         if (Game.handIndex == 3) {
            Game.arrowHand = 3;
         }

         // Before the first move on an unsplit hand 2, marker 14 sits past arrowHand's last card
         // at cardX + spread + 4 * (count - 2) - 2. With two cards, that is cardX + spread - 2.
         if (Game.moveCount == 0 && Game.handIndex == 2 && !Game.hasSplit[1]) {
            Game.markerSprite.drawFrameModules(Game.screen, 14 + (Game.variant - 1) * 22, Game.cardX[Game.arrowHand] + Game.cardSpread[Game.arrowHand] + 4 * (Game.hands[Game.arrowHand][16] - 2) - 2, Game.cardY[Game.arrowHand / 2] + 4, 0, 0, 0);
         }

         for(int card = 0; card < Game.hands[hand][16]; ++card) {
            if (hand == Game.handIndex && !selected && hand >> 1 == 1 && Game.highlightActive && Game.blinkTimer > 5) {
               Game.cardSprite.frames.drawFrameModules(Game.screen, 183, Game.cardX[hand] + Game.cardSpread[hand] / Game.hands[hand][16] * card - 1, Game.cardY[hand / 2] - Game.cardStepY[hand / 2] * card, 0, 0, 0);
            }
         }

         for(int card = 0; card < Game.hands[hand][16]; ++card) {
            int x;
            int y;
            // Hand 0 fans in reverse, with card 0 at the far end. With spread 30 and 3 cards the
            // step is 10, so cards 0, 1 and 2 sit at offsets 20, 10 and 0; other hands use 0, 10
            // and 20 and rise by cardStepY per card.
            if (hand == 0) {
               x = Game.cardX[hand] + Game.cardSpread[hand] / Game.hands[hand][16] * (Game.hands[hand][16] - card - 1) - 1;
               y = Game.cardY[hand / 2] + Game.cardStepY[hand / 2] * (Game.hands[hand][16] - card - 1);
            } else {
               x = Game.cardX[hand] + Game.cardSpread[hand] / Game.hands[hand][16] * card - 1;
               y = Game.cardY[hand / 2] - Game.cardStepY[hand / 2] * card;
            }

            // Hand 6's first card stays as frame 52, without a face, until handIndex reaches 6.
            if (hand == 6 && Game.handIndex < 6 && card == 0) {
               Game.cardSprite.frames.drawFrameModules(Game.screen, 52, x, y, 0, 0, 0);
            } else {
               Game.cardSprite.frames.drawFrameModules(Game.screen, selected ? 78 : 77, x, y, 0, 0, 0);
               Game.cardSprite.frames.drawFrameModules(Game.screen, (Game.hands[hand][card] >> 4) * 13 + (Game.hands[hand][card] & 15) - 1, x, y, 0, 0, 0);
            }
         }

         // While that card is hidden, the badge shows dealerTotal instead of a total that would
         // include it. The badge sits mid-fan: spread 30 with 3 cards gives cardX + 10.
         if (hand == 6 && Game.handIndex < 6) {
            badgeX = Game.cardX[hand] + Game.cardSpread[hand] / Game.hands[hand][16] * (Game.hands[hand][16] - 1) / 2;
            badgeY = Game.cardY[hand / 2];
            total = Game.dealerTotal;
         } else {
            badgeX = Game.cardX[hand] + Game.cardSpread[hand] / Game.hands[hand][16] * (Game.hands[hand][16] - 1) / 2;
            badgeY = Game.cardY[hand / 2];
            total = computeHandTotal(hand);
         }
      } else {
         // Draws all but the last card and returns without a badge. finishCardMove uses this while
         // the new card is still in flight.
         if (offset == -3) {
            for(int card = 0; card < Game.hands[hand][16] - 1; ++card) {
               int x;
               int y;
               if (hand == 0) {
                  x = Game.cardX[hand] + Game.cardSpread[hand] / Game.hands[hand][16] * (Game.hands[hand][16] - card - 1) - 1;
                  y = Game.cardY[hand / 2] + Game.cardStepY[hand / 2] * (Game.hands[hand][16] - card - 1);
               } else {
                  x = Game.cardX[hand] + Game.cardSpread[hand] / Game.hands[hand][16] * card - 1;
                  y = Game.cardY[hand / 2] - Game.cardStepY[hand / 2] * card;
               }

               if (hand == 6 && Game.handIndex < 6 && card == 0) {
                  Game.cardSprite.frames.drawFrameModules(Game.screen, 52, x, y, 0, 0, 0);
               } else {
                  Game.cardSprite.frames.drawFrameModules(Game.screen, selected ? 78 : 77, x, y, 0, 0, 0);
                  Game.cardSprite.frames.drawFrameModules(Game.screen, (Game.hands[hand][card] >> 4) * 13 + (Game.hands[hand][card] & 15) - 1, x, y, 0, 0, 0);
               }
            }

            return;
         }

         // Any other offset shifts the first card, and its badge, by that many pixels.
         Game.cardSprite.frames.drawFrameModules(Game.screen, selected ? 78 : 77, Game.cardX[hand] - 1 + offset, Game.cardY[hand / 2], 0, 0, 0);
         Game.cardSprite.frames.drawFrameModules(Game.screen, (Game.hands[hand][0] >> 4) * 13 + (Game.hands[hand][0] & 15) - 1, Game.cardX[hand] - 1 + offset, Game.cardY[hand / 2], 0, 0, 0);
         badgeX = Game.cardX[hand] + offset;
         badgeY = Game.cardY[hand / 2];
         total = computeHandTotal(hand);
      }

      drawTotalBadge(badgeX, badgeY, total);
   }

   /**
    * Moves one card into hand handIndex, or into the dealer's hand when dealerMove is set, then
    * chooses the next state. The first call places cardSprite at the hand's last card slot and
    * starts the animation. Later calls redraw under the sprite. When the animation ends, the hand
    * is drawn whole and the outcome is handled.
    */
   static void finishCardMove() {
      if (Game.moveStarting) {
         // For seat 1, the status bar and footer area are repainted first, covering what was drawn
         // there.
         if (Game.handIndex >> 1 == 1) {
            redrawStatusArea();
            clipFooter();
         }

         if (Game.dealerMove) {
            Game.cardSprite.x = Game.cardX[Game.handIndex] - 1;
            Game.cardSprite.y = Game.cardY[Game.handIndex / 2];
         } else if (Game.handIndex == 0) {
            Game.cardSprite.x = Game.cardX[Game.handIndex] - 1;
            Game.cardSprite.y = Game.cardY[Game.handIndex / 2];
         } else {
            // Slot 16 already counts the new card, so it lands in the last position. With spread
            // 30 and 3 cards, that is cardX + 20.
            Game.cardSprite.x = Game.cardX[Game.handIndex] + Game.cardSpread[Game.handIndex] / Game.hands[Game.handIndex][16] * (Game.hands[Game.handIndex][16] - 1);
            Game.cardSprite.y = Game.cardY[Game.handIndex / 2] - Game.cardStepY[Game.handIndex / 2] * (Game.hands[Game.handIndex][16] - 1);
         }

         if (!Game.dealerMove) {
            // The animation is chosen by suit, as in dealStep.
            Game.cardSprite.setAnim((Game.movingCard >> 4) / 2 == 0 ? 0 : 1);
         } else {
            Game.cardSprite.setAnim((Game.hands[6][0] >> 4) / 2 == 0 ? 0 : 1);
            // For a dealer move, the table background is repainted under the sprite's start, half
            // a spread wide and 30 pixels tall.
            Game.screen.setClip(Game.cardSprite.x, Game.cardSprite.y, Game.cardSpread[Game.handIndex] / 2, 30);
            Game.tableSprite.drawFrameModules(Game.screen, 0, -4, -15, 0, 0, 0);
            setFullClip();
         }

         Game.cardSprite.frameIndex = 0;
         Game.moveStarting = false;
         return;
      }

      if (!Game.cardSprite.isAnimDone()) {
         Game.cardSprite.tick();
         if (!Game.dealerMove) {
            // Dealer moves skip this redraw.
            drawHandSeat(false, Game.handIndex, -3);
         }

         Game.cardSprite.draw(Game.screen);
         return;
      }

      drawHandSeat(Game.stood[Game.handIndex] || Game.doubledDown[Game.handIndex], Game.handIndex, -1);
      // Seat 3 with flag 256 on hand 6 ends the dealer's turn. The message is chosen once, while
      // timer is 0, and kept in messageText for the 15 calls of showTimedMessage.
      if (Game.seatIndex == 3 && (Game.hands[6][18] & 256) != 0) {
         if (Game.timer == 0) {
            if ((Game.hands[6][18] & 32) != 0) {
               Game.messageText = Game.getText(2, 2);
            } else if (Game.busted) {
               Game.messageText = Game.getText(3, 96);
               drawHandSeat(true, Game.handIndex, -1);
               Game.busted = false;
            } else {
               Game.messageText = new StringBuffer().append(Game.getText(3, 97)).append(computeHandTotal(Game.handIndex)).toString();
               drawHandSeat(false, Game.handIndex, -1);
            }
         }

         if (showTimedMessage(Game.messageText, 3)) {
            return;
         }

         // These pairs of slot-17 codes between hand 2 and hand 6 take the result path through
         // state 122 with text 104, and then go on to state 114.
         if (Game.hands[2][17] == 19 && (Game.hands[6][17] == 20 || Game.hands[6][17] == 21) || Game.hands[2][17] == 20 && Game.hands[6][17] == 21) {
            Game.advanceTurn();
            Game.state = 122;
            Game.resultNextState = 114;
            Game.resultText = Game.getText(3, 104);
            drawAllHands();
            return;
         }

         drawAllHands();
         Game.advanceTurn();
         Game.state = 114;
      } else if (!Game.bubblePending) {
         // A busted hand shows the seat's name text plus text 213 in state 107.
         if (Game.busted) {
            Game.messageText = new StringBuffer().append(Game.getText(4, 0 + Game.seatData[Game.handIndex >> 1][0])).append(" ").append(Game.getText(3, 213)).toString();
            Game.messageIcon = 3;
            Game.state = 107;
            Game.busted = false;
            return;
         }

         // Only this branch uses the return value of advanceTurn as the next state.
         Game.state = Game.advanceTurn();
      } else {
         // A pending 21 bubble plays through animateBubble in state 111, then goes to state 105.
         Game.bubbleSprite = Game.twentyOneBubble;
         Game.bubbleAnim = 0;
         Game.advanceTurn();
         Game.playSound(11, 1);
         Game.nextState = 105;
         Game.state = 111;
      }
   }

   /**
    * Returns true while the box should stay up. It draws for the first 15 calls (timer 0 to 14,
    * post-incremented). On the 16th call it returns false, with timer back at 0 and messageVisible
    * cleared. It shares Game.timer with its caller. Layouts other than 0, 2 and 3 draw at (0, 0)
    * with icon 0.
    */
   static boolean showTimedMessage(String text, int layout) {
      Game.messageVisible = true;
      int icon = 0;
      int x = 0;
      int y = 0;
      switch(layout) {
      case 0:
         icon = 3;
         x = 104;
         y = 68;
         break;
      case 2:
         icon = 2;
         x = 40;
         y = 68;
         break;
      case 3:
         icon = 3;
         x = 55;
         y = 34;
         break;
      default:
         break;
      }

      if (Game.timer++ < 15) {
         drawMessageBox(Game.smallFont, text, icon, x, y, 3, false);
         return true;
      }

      Game.messageVisible = false;
      Game.timer = 0;
      return false;
   }

   /**
    * Slides seat 1's round result through a 30-pixel band at y 65, with the text at y 60 +
    * payoutOffset. The offset rises by 2 per call up to 44. It pauses at 16 for 15 calls, and key
    * mask 16416 jumps it to 44. Play mode 3 skips the display and decides the game here.
    */
   static void animatePayout() {
      if (Game.playMode == 3) {
         // In play mode 3, a negative result loses the game at state 113.
         if (Game.seatData[1][3] < 0) {
            Game.gameLost = true;
            Game.won = false;
            Game.state = 113;
         } else if (Game.round == Game.maxRounds) {
            Game.won = true;
            Game.state = 113;
         } else {
            Game.state = 115;
         }

         Game.onStateChanged();
         return;
      }

      // A zero result without halfPayout skips the display, and finishPayout goes on at once.
      if (Game.seatData[1][3] == 0 && !Game.halfPayout) {
         Game.payoutOffset = 44;
         finishPayout();
         return;
      }

      Game.screen.setColor(0);
      Game.screen.fillRect(0, 65, 128, 30);
      Game.screen.setColor(10596833);
      Game.screen.fillRect(0, 65, 128, 1);
      Game.screen.fillRect(0, 94, 128, 1);
      Game.screen.setClip(0, 65, 128, 30);
      if (!Game.halfPayout) {
         // The sign and magnitude come from the result: -30 shows "-$30".
         Game.numFont.drawText(Game.screen, new StringBuffer().append(Game.seatData[1][3] > 0 ? "+" : "-").append("$").append(Math.abs(Game.seatData[1][3])).toString(), 64, 60 + Game.payoutOffset, 3);
      } else {
         // halfPayout shows half of seat 1's bet; a bet of 55 shows "+$27".
         Game.numFont.drawText(Game.screen, new StringBuffer().append("+$").append(Game.seatData[1][2] / 2).toString(), 64, 60 + Game.payoutOffset, 3);
      }

      setFullClip();
      if (Game.payoutOffset < 44) {
         if (Game.isKeyPressed(16416)) {
            Game.payoutOffset = 44;
         }

         // At offset 16, timer counts to 15 before the offset moves to 18. At 18, timer ticks once
         // more and frameDelay is set to 1000.
         if (Game.payoutOffset == 16 && Game.timer < 15) {
            ++Game.timer;
         } else {
            Game.timer = 0;
            Game.payoutOffset += 2;
         }
      } else {
         // Once the offset reaches 44, halfPayout is cleared here as well as in finishPayout.
         Game.halfPayout = false;
      }

      if (Game.payoutOffset == 18) {
         ++Game.timer;
         Game.frameDelay = 1000L;
      }

      finishPayout();
   }

   /**
    * Does nothing until payoutOffset reaches 44, then branches on playMode. Modes 1 and 2 show the
    * round summary, and mode 4 decides loss, win or another round. Mode 3 is settled in
    * animatePayout and does nothing here.
    */
   private static void finishPayout() {
      if (Game.payoutOffset >= 44) {
         if (Game.autoPlay) {
            Game.autoPlayStep();
         }

         Game.halfPayout = false;
         switch(Game.playMode) {
         case 0:
            // playMode 0 checks in this order: no chips under autoPlay opens the game-over menu;
            // below lowBet starts another round or ends through nextRoundOrLeave; otherwise state 115,
            // or the unlock screen 124 first.
            if (Game.seatData[1][1] <= 0 && Game.autoPlay) {
               Game.menuMode = 1;
               Game.loadResources(14);
               Game.resetMenu();
               Game.prepareGameOverMenu();
               Game.openMenu(new String[]{Game.getText(3, 56), Game.getText(3, 58)}, 36, 32, 80, 84, new int[]{100, 0, 5}, 13);
            } else if (Game.seatData[1][1] < Game.lowBet) {
               if (Game.autoPlay) {
                  Game.autoNextRound();
               } else {
                  if (Game.canBet()) {
                     Game.startRound();
                     return;
                  }

                  nextRoundOrLeave();
               }
            } else {
               Game.state = 115;
               if (!Game.autoPlay && Game.hasUnlock()) {
                  Game.returnState = 115;
                  Game.state = 124;
               } else {
                  Game.saveResult(Game.autoPlay ? -1 : Game.gameMode);
               }
            }

            Game.onStateChanged();
            return;
         case 1:
            showRoundSummary();
            return;
         case 2:
            showRoundSummary();
            return;
         case 4:
            // In mode 4 the game is lost when chips are below the bet with rounds left, or at zero
            // on the last round. For example, chips 30 with bet 50 in round 3 of 5 lose.
            if (Game.seatData[1][1] < Game.seatData[1][2] && Game.round < Game.maxRounds || Game.seatData[1][1] <= 0 && Game.round == Game.maxRounds) {
               Game.won = false;
               Game.state = 113;
               Game.gameLost = true;
            } else if (Game.round == Game.maxRounds) {
               Game.won = true;
               Game.state = 113;
            } else {
               Game.state = 115;
            }

            Game.onStateChanged();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Plays tune 8 on each call. All progress lives in Game.timer, so the screen starts from timer
    * 0.
    */
   static void animateResult() {
      Game.playTune(8);
      // timer 0 jumps to 60 for play modes other than 1 and 2, skipping the text. Timers 1-14 show
      // text 81 + playMode, 15-29 show text 84, 30 starts the character sprite, 31-59 show the
      // standings, 60 applies winnings once, and the next call opens the menu.
      if (Game.timer == 0) {
         if (Game.playMode != 1 && Game.playMode != 2) {
            Game.timer = 60;
            return;
         }

         ++Game.timer;
         return;
      }

      if (Game.timer < 15) {
         Game.screen.setColor(0);
         Game.screen.fillRect(0, 0, 128, 160);
         Game.bigFont.setPaletteIndex(0);
         Game.bigFont.drawText(Game.screen, Game.getText(3, 81 + Game.playMode), 64, 80, 3);
         ++Game.timer;
         return;
      }

      if (Game.timer < 30) {
         Game.screen.setColor(0);
         Game.screen.fillRect(0, 0, 128, 160);
         Game.bigFont.setPaletteIndex(0);
         Game.bigFont.drawText(Game.screen, Game.getText(3, 84), 64, 80, 3);
         ++Game.timer;
         return;
      }

      if (Game.timer == 30) {
         // characterSprite is reused as the result sprite: animation 0 and sound 7 on a win,
         // animation 2 and sound 8 on a loss.
         Game.resultSprite = Game.characterSprite;
         Game.resultSprite.setAnim(Game.won ? 0 : 2);
         Game.playSound(Game.won ? 7 : 8, 1);
         Game.resultSprite.y = 50;
         Game.resultSprite.x = 64;
         Game.resultSprite.frameIndex = 0;
         ++Game.timer;
         return;
      }

      if (Game.timer < 60) {
         Game.screen.setColor(0);
         Game.screen.fillRect(0, 0, 128, 160);
         Game.bigFont.setPaletteIndex(0);
         Game.bigFont.drawText(Game.screen, Game.getText(3, 71), 64, 80, 3);
         // gameMode 1 lists the ranked table seats; gameMode 0 lists the tournament standings.
         if (Game.gameMode == 1) {
            drawStandings(Game.resultCodes, Game.resultAmounts, 100);
         } else if (Game.gameMode == 0) {
            drawStandings(Game.tourCodes, Game.tourAmounts, 100);
         }

         if (!Game.resultSprite.isAnimDone()) {
            Game.resultSprite.draw(Game.screen);
         } else {
            // Once the animation ends, a still frame is held: frame 4 for a win, frame 10 for a
            // loss.
            Game.resultSprite.frames.drawFrameModules(Game.screen, Game.won ? 4 : 10, 64, 50, 0, 0, 0);
         }

         ++Game.timer;
         return;
      }

      if (Game.timer == 60) {
         // applyWinnings runs on the single call where timer equals 60.
         Game.applyWinnings();
         ++Game.timer;
         return;
      }

      Game.timer = 0;
      // In playMode 2, a win with more than one chance left moves to the next opponent without
      // opening the menu.
      if (Game.playMode == 2 && Game.chances > 1 && Game.won) {
         --Game.chances;
         Game.nextOpponent();
         return;
      }

      Game.resetMenu();
      Game.prepareResultMenu();
      // The last number passed to the menu is tablePrize on a win and tableFee otherwise.
      Game.openMenu(new String[]{Game.continueLabel, Game.saveLabel, Game.exitLabel}, 40, 44, 98, 56, new int[]{100, 20, 30, 0, Game.won ? Game.tablePrize : Game.tableFee}, 15);
   }

   /**
    * Orders seats 0 to 2 by chips into three standings rows: most chips first, fewest last. Rows
    * are seeded, the maximum goes into row 0 and the minimum into row 2, and row 1 takes the seat
    * whose code matches neither, so the seats must hold different codes. With chips 300, 500 and
    * 100 for seats 0, 1 and 2, the rows are seat 1, seat 0 and seat 2.
    */
   private static void rankSeats() {
      for(int seat = 1; seat < 3; ++seat) {
         Game.resultAmounts[seat - 1] = Game.seatData[seat][1];
         Game.resultCodes[seat - 1] = Game.seatData[seat][0];
      }

      Game.resultAmounts[2] = Game.seatData[0][1];
      Game.resultCodes[2] = Game.seatData[0][0];

      for(int seat = 0; seat < 3; ++seat) {
         if (Game.resultAmounts[0] < Game.seatData[seat][1]) {
            Game.resultAmounts[0] = Game.seatData[seat][1];
            Game.resultCodes[0] = Game.seatData[seat][0];
         }
      }

      for(int seat = 0; seat < 3; ++seat) {
         if (Game.resultAmounts[2] > Game.seatData[seat][1]) {
            Game.resultAmounts[2] = Game.seatData[seat][1];
            Game.resultCodes[2] = Game.seatData[seat][0];
         }
      }

      for(int seat = 0; seat < 3; ++seat) {
         if (Game.seatData[seat][0] != Game.resultCodes[0] && Game.seatData[seat][0] != Game.resultCodes[2]) {
            Game.resultAmounts[1] = Game.seatData[seat][1];
            Game.resultCodes[1] = Game.seatData[seat][0];
         }
      }

      // statusText names the leader; text 91 is used when the leader has code 4, text 90
      // otherwise.
      Game.statusText = new StringBuffer().append(Game.getText(4, 0 + Game.resultCodes[0])).append(Game.getText(3, Game.resultCodes[0] == 4 ? 91 : 90)).append(Game.resultAmounts[0]).toString();
   }

   /**
    * Rows are 12 pixels apart from top, with the name at x 25 and the amount at x 104.
    */
   private static void drawStandings(int[] codes, int[] amounts, int top) {
      int row = 0;

      for(int entry = 0; entry < codes.length; ++entry) {
         // Negative codes are skipped and rows are packed, so no gaps appear. Code 4 is drawn with
         // font palette 1.
         if (codes[entry] >= 0) {
            Game.bigFont.setPaletteIndex(codes[entry] != 4 ? 0 : 1);
            Game.bigFont.drawText(Game.screen, new StringBuffer().append(Game.getText(4, 0 + codes[entry])).append(" ").toString(), 25, top + 12 * row, 6);
            Game.numFont.drawText(Game.screen, new StringBuffer().append("$").append(amounts[entry]).toString(), 104, top + 12 * row, 10);
            ++row;
         }
      }
   }

   /**
    * Shows the round summary panel. Timer 0 sets it up: it ranks the seats in gameMode 1 and
    * places selectSprite. Later calls redraw the panel and wait for key mask 81952, which resets
    * timer and then resolves the match (gameMode 1) or starts the next tournament round (gameMode
    * 0). While summaryAnimating in gameMode 0, it instead plays resultSprite over a banner and
    * then moves to state 312.
    */
   static void showRoundSummary() {
      if (Game.summaryAnimating && Game.gameMode == 0) {
         Game.screen.setClip(0, 0, 128, 160);
         GameRenderer.drawBanner(Game.screen, false, 30);
         if (!Game.resultSprite.isAnimDone()) {
            Game.resultSprite.draw(Game.screen);
            return;
         }

         Game.summaryAnimating = false;
         Game.state = 312;
         return;
      }

      if (Game.timer == 0) {
         setFullClip();
         if (Game.gameMode == 1) {
            rankSeats();
         }

         Game.selectSprite.setAnim(14);
         Game.selectSprite.x = 28;
         Game.selectSprite.y = 108;
         ++Game.timer;
         return;
      }

      if (Game.gameMode == 1) {
         drawAllHands();
      }

      Game.backdrop.draw(Game.screen);
      setFullClip();
      Game.screen.setColor(4883);
      Game.screen.fillRect(21, 36, 87, 89);
      Game.screen.setColor(6520196);
      Game.screen.drawRect(20, 35, 88, 90);
      Game.bigFont.setPaletteIndex(1);
      Game.bigFont.drawText(Game.screen, Game.getText(3, 77 + Game.playMode), 64, 35, 3);
      Game.bigFont.setPaletteIndex(0);
      // Unlike drawStatusBar, only round 1 uses group 3 entry 70 here; round 0 uses group 4 entry
      // 10.
      Game.bigFont.drawText(Game.screen, new StringBuffer().append("").append(Game.getText(Game.round == 1 ? 3 : 4, Game.round == 1 ? 70 : 10)).append(":").toString(), 25, 48, 6);
      Game.bigFont.setPaletteIndex(0);
      Game.bigFont.drawText(Game.screen, new StringBuffer().append(Game.round).append("/").append(Game.maxRounds).toString(), 104, 48, 10);
      if (Game.gameMode == 1) {
         drawStandings(Game.resultCodes, Game.resultAmounts, 65);
      } else if (Game.gameMode == 0) {
         drawStandings(Game.tourCodes, Game.tourAmounts, 65);
      }

      Game.bigFont.setPaletteIndex(0);
      Game.bigFont.drawText(Game.screen, Game.getText(3, 63), 64, Game.selectSprite.y + 3, 3);
      Game.selectSprite.draw(Game.screen);
      Game.hudSprite.drawFrameModules(Game.screen, 23, 0, 159, 0, 0, 0);
      if (Game.isKeyPressed(81952)) {
         Game.playTune(0);
         Game.timer = 0;
         if (Game.gameMode == 1) {
            resolveMatch();
            return;
         }

         if (Game.gameMode == 0) {
            Game.nextTournamentRound();
         }
      }
   }

   /**
    * Checks in order. Seat 1 below lowBet loses. Both rivals below lowBet wins. On the last round,
    * seat 1 wins with at least each rival's chips, ties included: chips 200 against 200 and 150
    * win. The round before the last starts the final-round animation. Any other round goes to
    * state 115.
    */
   private static void resolveMatch() {
      if (Game.seatData[1][1] < Game.lowBet) {
         Game.won = false;
         Game.state = 113;
      } else if (Game.seatData[0][1] < Game.lowBet && Game.seatData[2][1] < Game.lowBet) {
         Game.won = true;
         Game.state = 113;
      } else if (Game.round == Game.maxRounds) {
         if (Game.seatData[1][1] >= Game.seatData[0][1] && Game.seatData[1][1] >= Game.seatData[2][1]) {
            Game.won = true;
         } else {
            Game.won = false;
         }

         Game.state = 113;
      } else if (Game.round == Game.maxRounds - 1) {
         // This branch leaves Game.state unchanged and only starts animation 4 before
         // onStateChanged runs.
         Game.finalRound = true;
         Game.resultSprite = Game.characterSprite;
         Game.resultSprite.setAnim(4);
         Game.resultSprite.y = 80;
         Game.resultSprite.x = 64;
         Game.resultSprite.frameIndex = 0;
      } else {
         Game.state = 115;
      }

      Game.onStateChanged();
   }

   /**
    * Frees the sprites loaded by loadTableStep; steps 13 and 14 test for null, so the next load
    * builds them again.
    */
   static void releaseSprites() {
      Game.bubbleSprite = null;
      // Each sprite's frames are freed before its reference is dropped. bubbleSprite is set from
      // twentyOneBubble or blackjackBubble in this class, so it is only cleared.
      if (Game.cardSprite != null) {
         Game.freeSprite(Game.cardSprite.frames);
         Game.cardSprite = null;
      }

      if (Game.tableSprite != null) {
         Game.freeSprite(Game.tableSprite);
         Game.tableSprite = null;
      }

      if (Game.twentyOneBubble != null) {
         Game.freeSprite(Game.twentyOneBubble.frames);
         Game.twentyOneBubble = null;
      }

      if (Game.blackjackBubble != null) {
         Game.freeSprite(Game.blackjackBubble.frames);
         Game.blackjackBubble = null;
      }

      // Asks the runtime to collect the freed sprites now that no references remain.
      System.gc();
   }

   /**
    * Draws the page arrows of the strategy help around its page counter at (108, 3): LEFT and
    * RIGHT turn the pages.
    */
   static void drawPageArrows() {
      Game.arrowSprite.drawFrameModules(Game.screen, 2, 102, 3, 0, 0, 0);
      Game.arrowSprite.drawFrameModules(Game.screen, 3, 121, 3, 0, 0, 0);
   }

   /**
    * Splits text at newlines into Game.messageLines, each line keeping its '\n', then measures the
    * widest line. The box size is cached in boxWidth and boxHeight, keyed by the String reference
    * in lastMessage, so equal text in a new String object is measured again. Width is the widest
    * line plus 8, and height is 10 per line plus 2, so two lines give 22. The style parameter
    * plays no part here.
    */
   static void drawMessageBox(BSprite font, String text, int icon, int x, int y, int style, boolean inverted) {
      // Null text draws nothing and leaves the cached size as it was.
      if (text == null) {
         return;
      }

      // the box is measured again only when a different string object is shown
      if (Game.lastMessage != text) {
         int line = 0;
         int length = text.length();

         for(int slot = 0; slot < Game.messageLines.length; ++slot) {
            Game.messageLines[slot] = "";
         }

         // The text must have fewer newlines than messageLines has entries, since each newline
         // moves to the next entry.
         for(int pos = 0; pos < length; ++pos) {
            Game.messageLines[line] = new StringBuffer().append(Game.messageLines[line]).append(text.charAt(pos)).toString();
            if (text.charAt(pos) == '\n') {
               ++line;
            }
         }

         Game.longestLine = "";

         for(int slot = 0; slot < Game.messageLines.length; ++slot) {
            if (font.getStringWidth(Game.messageLines[slot]) > font.getStringWidth(Game.longestLine)) {
               Game.longestLine = Game.messageLines[slot];
            }
         }

         Game.boxWidth = font.getStringWidth(Game.longestLine) + 8;
         Game.boxHeight = (line + 1) * 10 + 2;
         Game.lastMessage = text;
      }

      drawMessageFrame(font, text, icon, x, y, inverted);
   }

   /**
    * Even icon numbers put the box to the right of x with the arrow on its left edge; odd ones put
    * it to the left of x with the arrow on its right edge. With icon 3, x 55 and boxWidth 40, left
    * is 15 and the arrow sits at x 54. The arrow is centred vertically, and inverted swaps the
    * fill and frame colours.
    */
   private static void drawMessageFrame(BSprite font, String text, int icon, int x, int y, boolean inverted) {
      int left = icon % 2 == 0 ? x : x - Game.boxWidth;
      Game.screen.setColor(inverted ? 16777215 : 0);
      Game.screen.fillRect(left + 1, y + 1, Game.boxWidth, Game.boxHeight);
      Game.screen.setColor(inverted ? 0 : 16777215);
      Game.screen.drawRoundRect(left, y, Game.boxWidth - 1, Game.boxHeight - 1, 2, 2);
      if (icon != -1) {
         Game.arrowSprite.drawFrameModules(Game.screen, icon, icon % 2 == 0 ? left - 6 : left + Game.boxWidth - 1, y + (Game.boxHeight - 7) / 2, 0, 0, 0);
      }

      if (font == Game.smallFont) {
         font.setPaletteIndex(0);
      }

      font.drawText(Game.screen, text, left + Game.boxWidth / 2 + 1, y + Game.boxHeight / 2 - 1, 3);
   }

   /**
    * Runs one phase per call, with the phase held in Game.timer. The portrait sprite loaded here
    * is freed on each path that leaves, or when the closing screens start.
    */
   static void showCharacterScreen() {
      // timer selects the phase: 0 is setup, 1 is the unlock screen, 2 the rank screen with
      // sparkles, and 3 to 61 the closing screens. Step 0 picks the first phase from playMode and
      // charIndex.
      if (Game.timer == 0) {
         Game.playTune(5);
         // slideX starts at 192 and moves in by 80 per call, stopping at 64: 192, 112, then 64.
         Game.slideX = 192;
         if (Game.playMode == 2) {
            if (Game.charIndex == 3) {
               if (!Game.hasUnlock()) {
                  Game.timer = 3;
               } else {
                  Game.timer = 2;
               }
            } else if (Game.unlockedLevel <= Game.charIndex) {
               if (Game.unlockedLevel < Game.charIndex + 1) {
                  Game.unlockedLevel = Game.charIndex + 1;
                  Game.timer = 1;
               }
            } else if (!Game.hasUnlock()) {
               // This path leaves with timer still at 0, so nothing is loaded below.
               nextRoundOrLeave();
            } else {
               Game.timer = 2;
            }
         } else {
            Game.timer = 2;
         }

         // When the nextRoundOrLeave path left timer at 0, nothing is loaded.
         if (Game.timer != 0 && Game.portraitSprite == null) {
            // The portrait is loaded only once, with its palette chosen by charIndex. The call
            // returns here, so the first screen draws on the next call.
            Game.portraitSprite = new AnimSprite(Game.loadSprite(104), 64, 40, null);
            Game.portraitSprite.frames.setPaletteIndex(Game.charIndex);
            Game.redrawTable();
            Game.characterSprite.setAnim(5);
            Game.characterSprite.y = 20;
            return;
         }
      } else if (Game.timer == 1) {
         Game.screen.setColor(0);
         Game.screen.fillRect(0, 0, 128, 160);
         Game.slideX -= 80;
         if (Game.slideX <= 64) {
            Game.slideX = 64;
         }

         Game.characterSprite.frames.drawFrameModules(Game.screen, 23, Game.slideX, 20, 0, 0, 0);
         Game.bigFont.setPaletteIndex(0);
         Game.bigFont.drawText(Game.screen, Game.getText(3, 35 + Game.charIndex), 64, 72, 17);
         Game.portraitSprite.y = 50;
         Game.portraitSprite.draw(Game.screen);
         Game.smallFont.drawWrappedText(Game.screen, new StringBuffer().append(Game.getText(3, 51)).append(Game.getText(4, 0 + Game.charIndex)).toString(), 64, 88, 128, 17);
         if (Game.charIndex < 3) {
            // The next character's name is text group 4 entry 48 + charIndex; for charIndex 0,
            // that is entry 48.
            Game.smallFont.drawWrappedText(Game.screen, formatWithArg(Game.getText(3, 95), Game.getText(4, 47 + Game.charIndex + 1)), 64, 120, 128, 17);
         }

         Game.smallFont.drawText(Game.screen, Game.getText(3, 53), 64, 150, 33);
         // Key mask 16416 moves on to the rank screen when hasUnlock holds, and to the closing
         // phases otherwise.
         if (Game.isKeyPressed(16416)) {
            Game.refreshScreen();
            Game.slideX = 192;
            Game.playTune(5);
            if (Game.hasUnlock()) {
               Game.timer = 2;
               return;
            }

            Game.timer = 3;
            return;
         }
      } else if (Game.timer == 2) {
         Game.screen.setColor(0);
         Game.screen.fillRect(0, 0, 128, 160);
         Game.slideX -= 80;
         if (Game.slideX <= 64) {
            Game.slideX = 64;
         }

         Game.characterSprite.frames.drawFrameModules(Game.screen, 23, Game.slideX, 20, 0, 0, 0);
         // The rank name is text group 4 entry 3 - rankIndex.
         Game.smallFont.drawWrappedText(Game.screen, formatWithArg(Game.getText(3, 52), Game.getText(4, 3 - Game.rankIndex)), 64, 40, 128, 17);
         Game.screen.setClip(0, 60, 128, 70);
         GameRenderer.drawStandingsTable(40);
         setFullClip();
         Game.smallFont.drawText(Game.screen, Game.getText(3, 53), 64, 150, 33);
         if (Game.isKeyPressed(16416)) {
            Game.slideX = 192;
            if (Game.playMode == 2) {
               Game.timer = 3;
            } else if (Game.returnState == 11) {
               nextRoundOrLeave();
            } else {
               // Outside play mode 2, and when returnState is not 11, the screen returns to
               // returnState with timer 0; finishPayout sends state 124 here with returnState 115.
               Game.timer = 0;
               Game.state = Game.returnState;
            }

            if (Game.portraitSprite != null) {
               Game.freeSprite(Game.portraitSprite.frames);
               Game.portraitSprite = null;
               return;
            }
         }
      } else {
         // From timer 3 on, charIndex 3 counts up to 60 on a text screen. Any other index frees
         // the portrait and leaves through nextRoundOrLeave.
         if (Game.timer < 60) {
            if (Game.charIndex == 3) {
               if (Game.portraitSprite != null) {
                  Game.freeSprite(Game.portraitSprite.frames);
                  Game.portraitSprite = null;
               }

               Game.clearArea(Game.screen, 0, 0, 128, 160);
               Game.bigFont.drawWrappedText(Game.screen, Game.getText(3, 54), 64, 80, 128, 3);
               ++Game.timer;
               return;
            }

            if (Game.portraitSprite != null) {
               Game.freeSprite(Game.portraitSprite.frames);
               Game.portraitSprite = null;
            }

            Game.timer = 0;
            nextRoundOrLeave();
            return;
         }

         // The sound plays once, on the call where timer is 60.
         if (Game.timer == 60) {
            Game.playSound(7, 1);
            ++Game.timer;
            return;
         }

         if (Game.timer == 61) {
            Game.clearArea(Game.screen, 0, 0, 128, 160);
            if (Game.portraitSprite == null) {
               Game.portraitSprite = new AnimSprite(Game.loadSprite(106), 64, 80, null);
               Game.redrawTable();
            }

            Game.portraitSprite.frames.drawFrameModules(Game.screen, 0, 64, 50, 0, 0, 0);
            Game.smallFont.drawWrappedText(Game.screen, Game.getText(3, 55), 64, 100, 128, 3);
            // On ticks where tickCount % 6 is 0 to 2, the prompt is drawn and the story reset
            // (charIndex 0, storyStage 18, setStage(0)) runs again each time.
            if (Game.tickCount % 6 < 3) {
               Game.smallFont.drawText(Game.screen, Game.getText(3, 53), 64, 150, 33);
               Game.needsRedraw = true;
               Game.charIndex = 0;
               Game.storyStage = 18;
               Game.refreshScreen();
               Game.setStage(0);
            }

            if (Game.isKeyPressed(16416)) {
               if (Game.portraitSprite != null) {
                  Game.freeSprite(Game.portraitSprite.frames);
                  Game.portraitSprite = null;
               }

               Game.timer = 0;
               Game.resetMenu();
               // The portrait is freed before the menu resets and mode 1 starts.
               Game.startMode(1);
            }
         }
      }
   }

   /**
    * Calls 1 to 14 redraw the band and show half of seat 1's bet, only on even timer values, so
    * the amount blinks. A bet of 55 shows "-$27". The call that reaches 15 switches to state 105
    * and leaves timer at 15.
    */
   static void flashPenalty() {
      ++Game.timer;
      if (Game.timer < 15) {
         Game.screen.setColor(0);
         Game.screen.fillRect(0, 65, 128, 30);
         Game.screen.setColor(10596833);
         Game.screen.fillRect(0, 65, 128, 1);
         Game.screen.fillRect(0, 94, 128, 1);
         Game.screen.setClip(0, 65, 128, 30);
         if (Game.timer % 2 == 0) {
            Game.numFont.drawText(Game.screen, new StringBuffer().append("-$").append(Game.seatData[1][2] / 2).toString(), 64, 75, 3);
         }
      } else {
         Game.state = 105;
      }
   }

   /**
    * Returns true only in states 102, 104 or 105, and only while neither of seat 1's hands (2 and
    * 3) has stood.
    */
   static boolean canSurrender() {
      if (Game.state != 105 && Game.state != 102 && Game.state != 104 || Game.stood[2] || Game.stood[3]) {
         return false;
      }

      return true;
   }
}
