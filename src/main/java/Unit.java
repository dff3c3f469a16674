/**
 * A seat at the roulette table: the player or a rival
 */
final class Unit {

    /**
     * seat kind: 0 to 3 a rival, 4 the player
     */
    byte kind;
    /**
     * seat name (player is "You")
     */
    String name;
    /**
     * chips
     */
    int chips;
    /**
     * chips bet this round
     */
    int roundBet;
    /**
     * what each pocket pays back this round
     */
    int pending[] = new int[ 38 ];
    /**
     * change of chips in the last round
     */
    int delta;
    int[][][] spotBets;
    /**
     * total chips bet
     */
    int totalBet;
    /**
     * is player flag
     */
    boolean isPlayer;

    private void removeMarkers() {
        for( int i = 0; i < Game.markerKind.size(); ++i ) {
            // Walks the three queue vectors together by index; they must stay the same length.
            if( ( ( Byte ) Game.markerKind.elementAt( i ) ).byteValue() == this.kind ) {
                // remove
                Game.markerX.removeElementAt( i );
                Game.markerY.removeElementAt( i );
                Game.markerKind.removeElementAt( i );
                // Steps back after removing so the element that moved into slot i is still
                // checked.
                --i;
            }
        }
    }

    final void reset() {
        roundBet = 0;
        totalBet = 0;
        delta = 0;
        pending = new int[ 38 ];
        removeMarkers();
        spotBets = null;
    }

    /**
     * @param newType seat kind
     */
    Unit( final int newType ) {
        kind = ( byte ) newType;
        chips = Game.rivalChips[ newType ];
        name = Game.kindNames[ newType ];
    }

    final void endRound() {
        int i;

        // catch current target
        for( i = 0; i < pending.length; ++i ) {
            // Only the pending entry of the winning pocket counts. Otherwise delta is just minus the
            // chips bet.
            if( i == Game.pocket && pending[ i ] != 0 ) {
                // set delta
                delta = pending[ i ];

                // add pending amount
                chips += delta;

                // compute delta
                delta -= roundBet;
                break;
            }
            // else delta is only the chips bet
            else {
                delta = -roundBet;
            }
        }

        // clear pending amounts
        for( i = 0; i < pending.length; ++i ) {
            pending[ i ] = 0;
        }

        // check chips
        if( chips < 0 ) {
            chips = 0;
        }

        roundBet = 0;
    }

    final void placeRandomBet() {
        int type = 2;

        // Gives a value from 0 to 199. Only the lowest 50 choose types 1 to 5; everything else
        // stays on type 2.
        int index = Math.abs(Game.rng.nextInt() % 200);

        if( index < 10 ) {
            type = 2;
        } else if( index < 20 ) {
            type = 1;
        } else if( index < 30 ) {
            type = 3;
        } else if( index < 40 ) {
            type = 4;
        } else if( index < 50 ) {
            type = 5;
        }

        int col = 0;
        if( !Game.fixedCol ) {
            // Adds 1 so the last col can be chosen. A negative maxCol would make this an
            // invalid modulo.
            col = Math.abs( Game.rng.nextInt() % ( Game.maxCol[ type ] + 1 ) );
        }

        int depth = Math.abs( Game.rng.nextInt() % ( Game.maxDepth[ type ] + 1 ) );

        queueMarker( type, col, depth );

        // resolve this seat's spot
        int oldCategory = Game.betCategory;
        Game.resolveSpot( type, col, depth );

        Game.calledNumber = Game.betCategory == 0 ? Game.coveredPockets[ 0 ] : -1;
        if( Game.calledNumber != -1 ) {
            Game.callerKind = this.kind;
        }
        // Puts back the bet category that resolveSpot may have changed, after calledNumber
        // has used it.
        Game.betCategory = oldCategory;

        // compute the seat's chip
        int chip = computeChip();

        // cap the chip at the remaining chips
        if( chip > chips ) {
            chip = chips;
        }

        if( spotBets == null ) {
            initSpotBets();
        }
        // place the bet
        placeBet( chip );
        // col and depth must fit the shapes set up in initSpotBets for this type, or the array
        // index will fail.
        spotBets[ type ][ col ][ depth ] += chip;
    }

    /**
     * @param amount
     */
    final void placeBet( int amount ) {
        totalBet += amount;
        chips -= amount;
        roundBet += amount;

        if( isPlayer ) {
            // Player seats need spotBets set up before this runs, because spotBets is used here
            // without a null check.
            spotBets[ Game.spotType ][ Game.spotCol ][ Game.spotDepth ] += amount;
        }
    }

    /**
     * @param type
     * @param col
     * @param depth
     */
    final void queueMarker( int type, int col, int depth ) {
        int x = Game.spotX( type, col );
        int y = Game.spotY( type, depth );

        // column offset applies only to kind 4
        --x;
        y -= 2;
        // The -2 only stays for kind 4; every other kind adds it back.
        if( this.kind != 4 ) {
            y += 2;
        }

        // abort if already queued
        for( int i = 0; i < Game.markerX.size(); ++i ) {
            int queuedX = ( ( Integer ) Game.markerX.elementAt( i ) ).intValue();
            int queuedY = ( ( Integer ) Game.markerY.elementAt( i ) ).intValue();

            // already queued
            if( x == queuedX && y == queuedY ) {
                // Duplicate positions are not added, whatever kind queued them first.
                return;
            }
        }

        // queue
        Game.markerX.addElement( new Integer( x ) );
        Game.markerY.addElement( new Integer( y ) );
        Game.markerKind.addElement( new Byte( this.kind ) );
    }

    /**
     * Constructor for player
     * @param chips
     */
    Unit( final int chips, boolean player ) {
        this.chips = chips;
        isPlayer = player;
        kind = 4;
        if( player ) {
            name = "You";
        }
    }

    /**
     * @return chip amount
     */
    static int computeChip() {
        int chip = Game.baseChip[ 4 ];

        // apply multiplier
        chip *= Game.multipliers[ Game.multiplierIndex[ Game.betCategory ] ];

        return chip;
    }

    final void initSpotBets() {
        spotBets = new int[ 6 ][][];
        spotBets[ 0 ] = new int[ 3 ][ 1 ];
        spotBets[ 1 ] = new int[ 6 ][ 1 ];
        spotBets[ 2 ] = new int[ 8 ][ 26 ];
        spotBets[ 3 ] = new int[ 1 ][ 3 ];
        spotBets[ 4 ] = new int[ 3 ][ 1 ];
        spotBets[ 5 ] = new int[ 1 ][ 6 ];
    }
}
