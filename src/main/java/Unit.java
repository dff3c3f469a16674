/**
 * This class represents unit
 */
final class Unit {

    /**
     * type byte
     */
    byte kind;
    /**
     * unit name (player is "You")
     */
    String name;
    /**
     * life points
     */
    int hp;
    /**
     * damage taken this round
     */
    int damageDealt;
    /**
     * pending amounts per unit index
     */
    int pending[] = new int[ 38 ];
    /**
     * change of life points in the last round
     */
    int delta;
    int[][][] stats;
    /**
     * total damage taken
     */
    int totalHealed;
    /**
     * is player flag
     */
    boolean isPlayer;

    private void removeQueued() {
        byte type;
        for( int i = 0; i < Game.queuedKinds.size(); ++i ) {
            // Walks the three queue vectors together by index; they must stay the same length.
            if( ( type = ( ( Byte ) Game.queuedKinds.elementAt( i ) ).byteValue() ) == this.kind ) {
                // remove
                Game.queuedRows.removeElementAt( i );
                Game.queuedCols.removeElementAt( i );
                Game.queuedKinds.removeElementAt( i );
                // Steps back after removing so the element that moved into slot i is still
                // checked.
                --i;
            }
        }
    }

    final void reset() {
        damageDealt = 0;
        totalHealed = 0;
        delta = 0;
        pending = new int[ 38 ];
        removeQueued();
        stats = null;
    }

    /**
     * @param newType unit type
     */
    Unit( final int newType ) {
        kind = ( byte ) newType;
        hp = Game.hpTable[ newType ];
        name = Game.nameTable[ newType ];
    }

    final void endRound() {
        int i;

        // catch current target
        for( i = 0; i < pending.length; ++i ) {
            // Only the pending entry of the active unit counts. Otherwise delta is just minus the
            // damage taken.
            if( i == Game.activeUnit && pending[ i ] != 0 ) {
                // set delta
                delta = pending[ i ];

                // add pending amount
                hp += delta;

                // compute delta
                delta -= damageDealt;
                break;
            }
            // else delta is only the damage taken
            else {
                delta = -damageDealt;
            }
        }

        // clear pending amounts
        for( i = 0; i < pending.length; ++i ) {
            pending[ i ] = 0;
        }

        // check life points
        if( hp < 0 ) {
            hp = 0;
        }

        damageDealt = 0;
    }

    final void attack() {
        int row = 2;

        // Gives a value from 0 to 199. Only the lowest 50 choose rows 1 to 5; everything else
        // stays on row 2.
        int index = Math.abs(Game.random.nextInt() % 200);

        if( index < 10 ) {
            row = 2;
        } else if( index < 20 ) {
            row = 1;
        } else if( index < 30 ) {
            row = 3;
        } else if( index < 40 ) {
            row = 4;
        } else if( index < 50 ) {
            row = 5;
        }

        int col = 0;
        if( !Game.fixedSpread ) {
            // Adds 1 so the maximum spread can be chosen. A negative maxSpread would make this an
            // invalid modulo.
            col = Math.abs( Game.random.nextInt() % ( Game.maxSpread[ row ] + 1 ) );
        }

        int depth = Math.abs( Game.random.nextInt() % ( Game.maxDamage[ row ] + 1 ) );

        queueAction( row, col, depth );

        // resolve this unit attack
        int oldAttacker = Game.attackerIndex;
        Game.resolveAttack( row, col, depth );

        Game.pendingTarget = Game.attackerIndex == 0 ? ( int ) Game.targets[ 0 ] : -1;
        if( Game.pendingTarget != -1 ) {
            Game.pendingOwner = this.kind;
        }
        // Puts back the attacker index that resolveAttack may have changed, after pendingTarget
        // has used it.
        Game.attackerIndex = oldAttacker;

        // compute units damage
        int damage = computeDamage();

        // cap damage at remaining life points
        if( damage > hp ) {
            damage = hp;
        }

        if( stats == null ) {
            initStats();
        }
        // apply damage
        applyDamage( damage );
        // col and depth must fit the shapes set up in initStats for this row, or the array index
        // will fail.
        stats[ row ][ col ][ depth ] += damage;
    }

    /**
     * @param damage
     */
    final void applyDamage( int damage ) {
        totalHealed += damage;
        hp -= damage;
        damageDealt += damage;

        if( isPlayer ) {
            // Player units need stats set up before this runs, because stats is used here without
            // a null check.
            stats[ Game.statRow ][ Game.statCol ][ Game.statDepth ] += damage;
        }
    }

    /**
     * @param row
     * @param col
     * @param depth
     */
    final void queueAction( int row, int col, int depth ) {
        int queuedRow = Game.rowFor( row, col );
        int queuedCol = Game.colFor( row, depth );

        // column offset applies only to kind 4
        --queuedRow;
        queuedCol -= 2;
        // The -2 only stays for kind 4; every other kind adds it back.
        if( this.kind != 4 ) {
            queuedCol += 2;
        }

        // abort if already queued
        for( int i = 0; i < Game.queuedRows.size(); ++i ) {
            int rowValue = ( ( Integer ) Game.queuedRows.elementAt( i ) ).intValue();
            int colValue = ( ( Integer ) Game.queuedCols.elementAt( i ) ).intValue();

            // already queued
            if( queuedRow == rowValue && queuedCol == colValue ) {
                // Duplicate positions are not added, whatever kind queued them first.
                return;
            }
        }

        // queue
        Game.queuedRows.addElement( new Integer( queuedRow ) );
        Game.queuedCols.addElement( new Integer( queuedCol ) );
        Game.queuedKinds.addElement( new Byte( this.kind ) );
    }

    /**
     * Constructor for player
     * @param hp
     */
    Unit( final int hp, boolean player ) {
        this.hp = hp;
        isPlayer = player;
        kind = 4;
        if( player ) {
            name = "You";
        }
    }

    /**
     * @return damage amount
     */
    static int computeDamage() {
        int attack = Game.baseDamage[ 4 ];

        // apply multiplier
        attack *= Game.multipliers[ Game.multiplierIndex[ Game.attackerIndex ] ];

        return attack;
    }

    final void initStats() {
        stats = new int[ 6 ][][];
        stats[ 0 ] = new int[ 3 ][ 1 ];
        stats[ 1 ] = new int[ 6 ][ 1 ];
        stats[ 2 ] = new int[ 8 ][ 26 ];
        stats[ 3 ] = new int[ 1 ][ 3 ];
        stats[ 4 ] = new int[ 3 ][ 1 ];
        stats[ 5 ] = new int[ 1 ][ 6 ];
    }
}
