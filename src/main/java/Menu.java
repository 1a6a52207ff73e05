/*
 * Shows one menu at a time through static state: show lays out centred sprite rows and activates
 * it, update animates rows, moves a wrapping cursor from keys or pointer and dispatches a
 * selection by Game.state, paint draws the overlay and clipped row labels, and hide resets every
 * field. update and paint do nothing until show has run, and update clears needsRedraw that paint
 * sets.
 */
import javax.microedition.lcdui.Graphics;

// Vertical list of sprite-backed menu rows, driven by keys and pointer.
public class Menu
{
	private static ActorSprite [] itemSprites = null;
	public static ActorSprite [] overlaySprites;	// drawn behind the rows
	private static int [] items = null;
	public static int cursor = 0;
	private static int itemCount = 0;
	private static boolean active = false;
	public static boolean needsRedraw = false;

	private static int itemWidth = 0;
	private static int itemHeight = 0;
	private static int rowHeight = 0;	// row pitch incl. gap
	private static int gap = 0;

	private static int originX = 0;		// panel area
	private static int originY = 0;
	private static int areaRight = 0;
	private static int areaBottom = 0;

	public static String suffix = null;
	public static boolean clicked = false;	// set when a row is tapped

	private static int listX = 0;
	private static int listY = 0;

	// Builds and shows a list of menu items given as text indices (into
	// TextScreen.cachedTexts).
	public static final void show( int x, int y, int x2, int y2, int [] itemsIn, boolean animate )
	{
		if (overlaySprites==null)
			overlaySprites = new ActorSprite[1];

		Board.loadSpriteSet(1);

		// Row size is measured from frame 3 of sprite set 1 only while itemWidth is 0; hide zeroes
		// it so the next show measures again. With itemHeight 40, gap is 5 and rowHeight 45.
		if( itemWidth==0 && Board.sprites[1]!=null )
		{
			itemWidth = Board.sprites[1].frameWidth( 3 );
			itemHeight = Board.sprites[1].frameHeight( 3 );
			gap = itemHeight / 8;
			rowHeight = itemHeight + gap;
		}

		originX = x;
		originY = y;
		areaRight = x2;
		areaBottom = y2;

		items = itemsIn;
		itemCount = itemsIn.length;
		itemSprites = new ActorSprite[itemCount];

		listX = (x + x2 - itemWidth) / 2;
		// Centres the block vertically: its height is itemCount rows minus the trailing gap, so 3
		// rows of 40 with gap 5 give 130, and an area from 0 to 320 puts listY at 160-65=95.
		listY = (y + y2) / 2 - (itemCount * (itemHeight + gap) - gap) / 2;

		cursor = 0;
		for( int i=0; i<itemCount; ++i )
		{
			itemSprites[i] = new ActorSprite( new short[]{ 1, (short)listX, (short)(listY + i*rowHeight) } );
			if( animate )
				itemSprites[i].startAnim( 3 );
			else
				itemSprites[i].setMode( 0, 1 );
			itemSprites[i].addFlag( 256 );
		}

		// overlay is shown for every list except the base menu
		overlaySprites[0] = null;
		// Compared by reference, so only the exact Game.baseMenuItems array skips the overlay.
		if( itemsIn!=Game.baseMenuItems )
		{
			overlaySprites[0] = new ActorSprite( new short[]{ 9, 0, 0, 2 } );
			overlaySprites[0].addFlag( 256 );
		}

		suffix = "";
		clicked = false;
		needsRedraw = true;
		active = true;
	}

	public static final void hide()
	{
		active = false;
		needsRedraw = false;
		if( itemSprites!=null )
		{
			for( int i=0; i<itemSprites.length; ++i )
				itemSprites[i] = null;
			itemSprites = null;
		}
		Board.unloadSprite( 1 );
		itemCount = 0;
		itemWidth = 0;
		itemHeight = 0;
		rowHeight = 0;
		gap = 0;
		originX = originY = areaRight = areaBottom = 0;
		overlaySprites = null;
		items = null;
		suffix = null;
	}

	public static final void paint( Graphics g )
	{
		// Set before the active check, so the flag is raised even when nothing is drawn.
		needsRedraw = true;
		if( !active )
			return;

		if( overlaySprites!=null )
		{
			for( int i=0; i<overlaySprites.length; ++i )
				if( overlaySprites[i]!=null )
					overlaySprites[i].paint( g, originX, originY );
		}

		TextScreen.setFontIndex( 0 );
		// Clip height drops the final gap, matching the block height computed in show.
		TextScreen.setClip( g, listX, listY, itemWidth, rowHeight*itemCount-gap );
		for( int i=0; i<itemCount; ++i )
		{
			if( needsRedraw )
			{
				itemSprites[i].addFlag( 256 );
				itemSprites[i].paint( g, 0, 0 );
			}
			// item 11 of the options list shows the current setting
			suffix = "";
			if( items==Game.optionsMenuItems && items[i]==11 )
				suffix = ": " + TextScreen.cachedTexts[ Game.toggleTextIds[Settings.isEnabled()?0:1] ];
			TextScreen.drawText( TextScreen.cachedTexts[items[i]]+suffix, g, itemWidth, listX+itemWidth/2, listY+i*rowHeight + itemHeight/2, 3 );
		}
	}

	public static final void update()
	{
		needsRedraw = false;
		if( !active )
			return;

		for( int i=0; i<itemCount; ++i )
		{
			// A row still animating or not in mode 0 is switched to mode 1 if under the cursor and
			// otherwise restarted on animation 3; only settled rows mark the overlay and request a
			// redraw.
			if( !itemSprites[i].isFinished() || itemSprites[i].getMode()!=0 )
			{
				if( i==cursor )
					itemSprites[i].setMode( 1, -1 );
				else
					itemSprites[i].startAnim( 3 );
			}
			else
			{
				if( overlaySprites!=null )
					for( int j=0; j<overlaySprites.length; ++j )
						if( overlaySprites[j]!=null )
							overlaySprites[j].addFlag( 256 );
				needsRedraw = true;
			}
			itemSprites[i].step();
		}

		updateCursor();

		for( int i=0; i<itemCount; ++i )
		{
			// The key checks run once per row, and each handled key is followed by Game.clearKeys.
			// Up from row 0 wraps to the last row, and down from the last row wraps to 0.
			if( Game.isUpPressed() )
			{
				cursor = cursor==0 ? itemCount-1 : cursor-1;
				Game.clearKeys();
			}
			else if( Game.isDownPressed() )
			{
				cursor = cursor==itemCount-1 ? 0 : cursor+1;
				Game.clearKeys();
			}
			else if( Game.isFirePressed() || clicked )
			{
				clicked = false;
				// States not listed select nothing, yet keys are still cleared.
				switch( Game.state )
				{
					case 1: Game.selectInState1();  break;
					case 2: Game.selectInState2();  break;
					case 4: Game.selectInState4();  break;
					case 6: Game.selectInState6();  break;
					case 8: Game.selectInState8(); break;
					case 13: Game.selectInState13(); break;
					case 14: Game.selectInState14(); break;
					case 15: Game.selectInState15(); break;
					case 12:
						Game.setStateFlag( false );
						Game.selectInState12();
						break;
				}
				Game.clearKeys();
			}
		}

		if( overlaySprites!=null && overlaySprites[0]!=null && overlaySprites[0].hasFlag( 256 ) )
			Game.onOverlayTapped();
	}

	public static final void updateCursor()
	{
		for( int i=0; i<itemCount; ++i )
		{
			if( Game.isPointerIn( listX, listY+i*rowHeight, itemWidth, itemHeight ) )
				cursor = i;
			// A tap on any row sets clicked, which the selection branch in update acts on during
			// this same call.
			if( Game.isTappedIn( listX, listY+i*rowHeight, itemWidth, itemHeight ) )
			{
				clicked = true;
				Game.consumeTap();
			}
		}
	}

	public static final int [] getItems() { return items; }
}
