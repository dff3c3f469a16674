import javax.microedition.lcdui.Graphics;

final class AnimSprite {

    /**
     * Loads position and object values from level data.
     * @param data level data
     * @param offset start of this object in data
     */
    final void load(byte[] data, int offset) {

        // load x and y position for sprite
        x = Game.readShort( data, offset + 3 );
        y = Game.readShort( data, offset + 5 );

        values = new int[ 12 ];

        values[ 0 ] = Game.readShort( data, offset + 7 );

        // type
        values[ 1 ] = Game.readShort( data, offset + 9 );

        // type 4: two values and a single text line
        if( values[ 1 ] == 4 ) {
            values[ 2 ] = Game.readShort( data, offset + 11 );
            values[ 11 ] = Game.readShort( data, offset + 13 );

            // Type 4 stores its second value in slot 11 rather than slot 3, which leaves slots 3
            // to 10 at zero.
            lines = new String[] {
                Game.getString( 4, 29 ),
            };
        }

        // type 5: a single value
        else if( values[ 1 ] == 5 ) {
            values[ 11 ] = Game.readShort( data, offset + 11 );
        }

        else {
            // load all values
            for( int v = 2; v < 12; ++v ) {
                // Reads a value only when both of its bytes lie inside data, so a short record
                // leaves the trailing values at zero instead of reading past the end.
                if( data.length >= ( offset + 7 + ( v * 2 ) + 2 ) ) {
                    values[ v ] = Game.readShort( data, offset + 7 + ( v * 2 ) );
                }
            }

            // rival: duel title and stake
            if( values[ 1 ] == 3 ) {
                lines = new String[] {
                    Game.getString( 3, 79 ),
                    Game.getString( 4, 11 ) + ": $" + values[ 2 ],
                };
                // Returns before the group split at the end, so rival records keep values[10]
                // unchanged and groupID is not set.
                return;
            }

            // build info lines
            int index = 0;
            lines = new String[ 32 ];
            // values[3] selects a string offset from 77, so it must stay small enough for that
            // table.
            lines[ index++ ] = Game.getString( 3, 77 + values[ 3 ] );

            switch( values[ 1 ] ) {
            case 0:
                lines[ index++ ] = Game.getString( 4, 20 ) + ": $" + values[ 4 ];
                lines[ index++ ] = Game.getString( 3, 150 + values[ 2 ] );
                break;

            case 1:
                if( values[ 3 ] == 3 || values[ 3 ] == 4 ) {
                    lines[ index++ ] = Game.getString( 4, 11 ) + ": $" + values[ 4 ];
                } else {
                    lines[ index++ ] = Game.getString( 4, 18 ) + ": $" + values[ 4 ] + " - $" + values[ 5 ];
                }
                break;
            }

            if( values[ 3 ] > 0 ) {
                if( values[ 8 ] != 0 ) {
                    lines[ index++ ] = Game.getString( 4, 10 ) + ": " + values[ 8 ];
                }
                lines[ index++ ] = Game.getString( 4, 17 ) + ": $" + values[ 6 ];
                lines[ index++ ] = Game.getString( 4, 16 ) + ": $" + values[ 7 ];
            }

            // one line per decimal digit of values[9], lowest digit first
            if (values[1] == 2) {
                int value = values[ 9 ];
                // A zero or negative values[9] adds no lines.
                while( value > 0 ) {
                    final int current = value;

                    value /= 10;
                    // Takes the digit before the division above has lost it. For 305 this adds the
                    // strings for digits 5, 0 and 3, in that order.
                    lines[ index++ ] = Game.getString( 3, digitIndices[ current % 10 ] );
                }
            }

            // crop array
            String[] tmp = lines;
            // Shrinks the 32-slot buffer to the lines actually written, so index also sets how
            // many lines callers see.
            lines = new String[ index ];
            System.arraycopy( tmp, 0, lines, 0, lines.length );

        }

        // split group id from the low nibble
        groupID = ( values[ 10 ] & 0x00fffff0 ) >> 4;
        // Keeps only the low nibble in values[10]. For 0x123 the group id is 0x12 and values[10]
        // becomes 3.
        values[ 10 ] &= 0x0000000f;
    }
    int x;
    int y;
    int values[];
    String lines[];
    int groupID;
/********************************************************************************************************/
    /**
     * string indices for each decimal digit
     */
    static final int digitIndices[] = {114, 176, 177, 180, 183, 175, 182, 179, 178, 184};

    /**
     * Advances the animation before drawing, so every paint call moves time on by one tick.
     */
    final void paint( final Graphics g ) {
        tick();
        draw( g );
    }
    /**
     * draw flags passed to BSprite (1 mirrors horizontally, 2 vertically)
     */
    int drawFlags;
    /**
     * frames sprite data
     */
    BSprite frames;
    /**
     * animation index
     */
    int animIndex;
    /**
     * frame index
     */
    int frameIndex;
    /**
     * frame timer
     */
    int frameTime;
    /**
     * sprite bounds
     */
    int bounds[];
    /**
     * parent sprite (optional)
     */
    AnimSprite parent;

    /**
     * Constructor
     */
    AnimSprite() {
    }

    final void setAnim( final int anim ) {
        // An index out of range only prints a message; the current animation and timing stay as
        // they were.
        if( anim >= 0 && anim < frames.animFrameCount.length ) {
            // Setting the animation that is already playing does not restart it.
            if( anim != animIndex ) {
                animIndex = anim;
                frameIndex = 0;
                frameTime = 0;
            }
        } else {
            System.out.println("ERROR: Anim out of range !");
        }
    }

    final void reset() {
        frameIndex = 0;
        frameTime = 0;
    }

    /**
     * @param sprite sprite data
     * @param posX x position
     * @param posY y position
     * @param par parent sprite, may be null
     */
    AnimSprite( BSprite sprite, int posX, int posY, AnimSprite par ) {
        x = posX;
        y = posY;
        frames = sprite;
        bounds = new int[ 4 ];
        parent = par;
    }

    final boolean isAnimDone() {
        // check frame !
        if( frameIndex != ( frames.getAnimFrameCount( animIndex ) - 1 ) ) {
            return false;
        } else {
            final int time = frames.getFrameTime( animIndex, frameIndex );
            if( ( time != 0 ) && frameTime != time ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called by painter
     * @param out
     */
    public final void draw( final Graphics out ) {
        if( frames == null ) {
            return;
        }

        int drawX = x;
        int drawY = y;

        AnimSprite current = this;
        // Adds the offsets of every ancestor to get the screen position. A parent chain that loops
        // would never end.
        while( ( current = current.parent ) != null ) {
            drawX += current.x;
            drawY += current.y;
        }

        if( Game.cameraActive ) {
            drawX -= Game.cameraX;
            drawY -= Game.cameraY;
        }

        // A negative frameTime switches to static drawing: animIndex picks a module image, or else
        // frameIndex picks frame modules.
        if( frameTime >= 0 ) {
            frames.drawFrame( out, animIndex, frameIndex, drawX, drawY, drawFlags, 0, 0 );
        }
        // static module image
        else if( animIndex >= 0 ) {
            frames.drawModuleImage( out, animIndex, drawX, drawY, drawFlags );
        }
        // static frame modules data
        else if( frameIndex >= 0 ) {
            frames.drawFrameModules( out, frameIndex, drawX, drawY, drawFlags, 0, 0 );
        }
    }

    /**
     * Updates anim sprite
     */
    final void tick() {
        if( frames == null ) {
            return;
        }

        // negative frame time means not animated
        if( frameTime < 0 ) {
            return;
        }
        final int time = frames.getFrameTime( animIndex, frameIndex );
        // A frame time of 0 holds the current frame forever.
        if( ( time == 0 ) ) {
            return;
        }
        // Compares first and then increments, so a frame with time t stays for t+1 ticks before
        // the next frame.
        if( time > frameTime++ ) {
            return;
        }

        frameTime = 0;
        frameIndex++;
        // Wraps back to the first frame, so animations loop.
        if( frameIndex >= frames.getAnimFrameCount( animIndex ) ) {
            frameIndex = 0;
        }
    }

    final int[] getBounds() {
        if( bounds == null ) {
            bounds = new int[ 4 ];
        }

        if( frames != null ) {
            if( frameTime >= 0 ) {
                // Chooses a bounds source in the same order draw uses, based on the same fields.
                // The position here leaves out parent and camera offsets.
                frames.computeAnimFrameBounds( bounds, animIndex, frameIndex, x, y, drawFlags, 0, 0 );
            } else if( animIndex >= 0 ) {
                frames.setBounds(bounds, animIndex, x, y);
            } else if( frameIndex >= 0 ) {
                frames.computeBounds( bounds, frameIndex, x, y, drawFlags, 0, 0 );
            }
        }

        return bounds;
    }

    final boolean isInView() {
        if( bounds == null ) {
            getBounds();
        }
        if( Game.cameraActive ) {
            // visible
            if( bounds[ 2 ] >= Game.cameraX && bounds[ 0 ] <= ( Game.cameraX + 128 ) ) {
                return true;
            }
            // not visible
            else {
                return false;
            }
        } else {
            // visible
            if( bounds[ 2 ] >= 0 && bounds[ 0 ] <= 128 ) {
                return true;
            }
            // not visible
            else {
                return false;
            }
        }
    }
}
