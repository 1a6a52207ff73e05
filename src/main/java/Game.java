/*
 * Runs the game on its own thread: run calls step about every 50 ms under a shared lock, then
 * repaints, and paint, commands, keys and pointer events take the same lock so none of them sees a
 * half-done frame. state picks the screen, and a change only raises stateFlag, so the next step
 * runs setUp for the new screen before that screen's own work. Input arrives as held bits for
 * steady movement, one-shot pressed flags for menus and a pending tap, and setUp, clearKeys and
 * consumeTap clear them. Level play goes through Board while state is 7.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The canvas the game runs on: the frame loop, the screens (state) and the input state.
public class Game extends Canvas implements Runnable, CommandListener
{
	public static int state;
	public static int[] baseMenuItems = { 0, 1, 2, 3, 4 };		// Play, Options, Help, About, Exit
	public static int[] optionsMenuItems = { 11, 5 };			// Sound, Back
	public static int[] toggleTextIds = { 12, 13 };				// On, Off
	private static final int[] backItems = { 5 };
	private static final int[] pauseItems = { 6, 1, 7 };		// Resume, Options, Quit
	private static final int[] confirmItems = { 8, 9 };			// Yes, No
	private static final int[] okItems = { 10 };

	private static final Object lock = new Object();	// loop step, paint and input take turns
	/**
	 * Read by the loop thread and written by stop from the MIDlet's thread, so volatile lets the
	 * loop see the change.
	 */
	private static volatile boolean running;
	/**
	 * stateFlag makes the next step run setUp, and quit ends the loop after the current step.
	 */
	private static boolean stateFlag, quit;
	private static String scrollText;		// help / about text, null on other screens

	// input, written by the event thread
	static int held;						// keys held: 1 up, 2 down, 4 left, 8 right, 16 fire
	static boolean touching;				// a touch is held
	private static boolean upPressed, downPressed, firePressed, backRequest;
	private static boolean tapped;			// a tap waits at (tapX, tapY) until consumeTap()
	private static int pointX, pointY, tapX, tapY;

	void start()
	{
		running = true;
		new Thread( this ).start();
	}

	void stop()
	{
		running = false;
	}

	public void run()
	{
		while( running )
		{
			long begin = System.currentTimeMillis();
			synchronized( lock )
			{
				try
				{
					step();
				}
				catch( Exception e )
				{
					TextScreen.logError( "Game.run", "state " + state, e );
				}
			}
			// quit is tested after the lock is released, and destroyApp stops the loop so the
			// thread returns without another frame.
			if( quit )
			{
				App.midlet.destroyApp( true );
				App.midlet.notifyDestroyed();
				return;
			}
			// serviceRepaints waits until paint has run, so each frame is drawn before the sleep
			// and the next step.
			repaint();
			serviceRepaints();
			// The frame aims at 50 ms: a step and repaint taking 30 ms sleep 20, and one taking 45
			// ms or more still sleeps 5 so the event thread gets time.
			long wait = 50 - (System.currentTimeMillis() - begin);
			try
			{
				Thread.sleep( wait>5 ? wait : 5 );
			}
			catch( InterruptedException e )
			{
			}
		}
	}

	// one frame of the current screen
	private static void step()
	{
		// Back is handled before the set-up, so a screen it switches to is set up in this same
		// step.
		if( backRequest )
		{
			backRequest = false;
			back();
		}
		if( stateFlag )
		{
			stateFlag = false;
			setUp();
		}
		switch( state )
		{
			// Start-up loads text and font set 0, then moves to the main menu.
			case 0:
				TextScreen.loadTexts( 0 );
				TextScreen.loadFont( 0 );
				App.showScreen( 1 );
				break;
			case 7:
				App.updateApp();	// a pause raised while hidden (no paint) stops the play too
				if( state==7 )
					Board.tick();
				break;
			case 16:
				// The level-cleared screen waits for fire or a tap, and after level 14 the next
				// number is 15, which shows screen 14 instead of a new level.
				if( firePressed || tapped )
				{
					clearKeys();
					consumeTap();
					int next = GameState.getLevel() + 1;
					if( next>14 )
						App.showScreen( 14 );
					else
						startLevel( next );
				}
				break;
			default:
				markOverlay();
				Menu.update();
				break;
		}
	}

	// set-up of a screen just entered
	private static void setUp()
	{
		// Keys and taps left from the old screen are dropped so one press cannot also act on the
		// new screen's menu.
		clearKeys();
		consumeTap();
		Menu.hide();
		scrollText = null;
		switch( state )
		{
			case 1: showMenu( 40, baseMenuItems ); break;
			case 2: showMenu( 50, optionsMenuItems ); break;
			case 4:
			case 6:
				scrollText = state==4 ? TextScreen.getText( 14 ) : TextScreen.formatWithVersion( TextScreen.getText( 15 ) );
				TextScreen.startScrollRegion( scrollText, 116, 110, 6, 8 );
				showMenu( 120, backItems );
				break;
			case 8: showMenu( 50, pauseItems ); break;
			case 12:
			case 13: showMenu( 50, confirmItems ); break;
			case 14:
			case 15: showMenu( 90, okItems ); break;
		}
	}

	// rows centred in the area from y top to the bottom of the screen
	private static void showMenu( int top, int[] items )
	{
		Menu.show( 0, top, Board.width, Board.height, items, false );
		// App.menuIndex preselects a row once and is reset to 0 after use, and an index past the
		// end of this menu falls back to the first row.
		Menu.cursor = App.menuIndex<items.length ? App.menuIndex : 0;
		App.menuIndex = 0;
	}

	// keeps the overlay drawn every frame, and so Menu.update calls onOverlayTapped
	private static void markOverlay()
	{
		if( Menu.overlaySprites!=null && Menu.overlaySprites[0]!=null )
			Menu.overlaySprites[0].addFlag( 256 );
	}

	static void startLevel( int level )
	{
		Board.startStage( level );
		Board.changeState( 1 );
		Board.changeState( 3 );
		Board.changeState( 7 );
		Board.running = true;
		Board.changeState( 0 );
		Board.changeState( 9 );
		App.showScreen( 7 );
	}

	private static void resume()
	{
		// The pause screens painted over the whole canvas, so Board must redraw everything on
		// return.
		GameState.setPaused( false );
		Board.setFullRedraw( true );
		App.showScreen( 7 );
	}

	// the Back / No / Resume choice of the screen shown
	private static void back()
	{
		// Case 2 returns to the screen that opened Options, which selectInState1 and
		// selectInState8 store in App.lastScreen.
		switch( state )
		{
			case 1: App.showScreen( 12 ); break;
			case 2: App.showScreen( App.lastScreen ); break;
			case 4: selectInState4(); break;
			case 6: selectInState6(); break;
			case 8: resume(); break;
			case 12: App.showScreen( 1 ); break;
			case 13: App.showScreen( 8 ); break;
			case 14: selectInState14(); break;
			case 15: selectInState15(); break;
		}
	}

	public static void selectInState1()
	{
		switch( Menu.cursor )
		{
			case 0:
				// Play starts a fresh game with three lives and no cleared levels or score, then
				// runs level 0.
				Board.reset();
				App.lives = 3;
				App.levelsCleared = 0;
				App.totalScore = 0;
				startLevel( 0 );
				break;
			case 1:
				App.lastScreen = 1;
				App.showScreen( 2 );
				break;
			case 2: App.showScreen( 4 ); break;
			case 3: App.showScreen( 6 ); break;
			case 4: App.showScreen( 12 ); break;
		}
	}

	public static void selectInState2()
	{
		// Row 0 toggles the stored Sound option and the menu stays on this screen.
		if( Menu.cursor==0 )
			Settings.setEnabled( !Settings.isEnabled() );
		else
			back();
	}

	public static void selectInState4()
	{
		App.showScreen( 1 );
	}

	public static void selectInState6()
	{
		App.showScreen( 1 );
	}

	public static void selectInState8()
	{
		switch( Menu.cursor )
		{
			case 0: resume(); break;
			case 1:
				App.lastScreen = 8;
				App.showScreen( 2 );
				break;
			case 2: App.showScreen( 13 ); break;
		}
	}

	public static void selectInState12()
	{
		// Leaving is deferred to run, which destroys the MIDlet after the current step.
		if( Menu.cursor==0 )
			quit = true;
		else
			back();
	}

	public static void selectInState13()
	{
		// Quitting a level counts as not won, so endLevel returns to the main menu.
		if( Menu.cursor==0 )
			App.endLevel( false );
		else
			back();
	}

	public static void selectInState14()
	{
		App.showScreen( 1 );
	}

	public static void selectInState15()
	{
		App.endLevel( false );
	}

	public static void setStateFlag( boolean b )
	{
		stateFlag = b;
	}

	// Menu calls this while the overlay is marked: a tap no row took means Back
	public static void onOverlayTapped()
	{
		if( tapped )
		{
			consumeTap();
			back();
		}
	}

	public static boolean isUpPressed() { return upPressed; }
	public static boolean isDownPressed() { return downPressed; }
	public static boolean isFirePressed() { return firePressed; }

	public static void clearKeys()
	{
		upPressed = downPressed = firePressed = false;
	}

	// the pointer is held, or a tap waits, inside the box
	public static boolean isPointerIn( int x, int y, int w, int h )
	{
		return (touching || tapped) && pointX>=x && pointX<x+w && pointY>=y && pointY<y+h;
	}

	public static boolean isTappedIn( int x, int y, int w, int h )
	{
		return tapped && tapX>=x && tapX<x+w && tapY>=y && tapY<y+h;
	}

	public static void consumeTap()
	{
		tapped = false;
	}

	protected void paint( Graphics g )
	{
		synchronized( lock )
		{
			Actor.graphics = g;
			// During play Board.render draws the whole frame and the rest of paint is skipped.
			if( state==7 )
			{
				Board.render( g );
				return;
			}
			g.setClip( 0, 0, getWidth(), getHeight() );
			g.setColor( 0 );
			g.fillRect( 0, 0, getWidth(), getHeight() );
			// Menus and titles need font 0, which step loads in state 0, so a paint before that
			// shows only black.
			if( !TextScreen.hasFont( 0 ) )
				return;
			if( state==16 )
			{
				// The level-cleared summary shows the level score, the time in seconds and the
				// total score.
				title( g, TextScreen.getText( 19 ), 30 );
				title( g, TextScreen.getText( 47 ) + ": " + App.levelScore, 60 );
				title( g, TextScreen.getText( 20 ) + ": " + App.levelTime + "s", 76 );
				title( g, TextScreen.getText( 21 ) + ": " + App.totalScore, 92 );
				return;
			}
			markOverlay();
			Menu.paint( g );
			TextScreen.setClip( g, 0, 0, Board.width, Board.height );
			if( scrollText!=null )
			{
				TextScreen.updateScroll();
				TextScreen.drawScrollPanelSingle( scrollText, g, null, 0 );
			}
			switch( state )
			{
				case 1: title( g, App.midlet.getAppProperty( "MIDlet-Name" ), 20 ); break;
				case 2: title( g, TextScreen.getText( 1 ), 20 ); break;
				case 8: title( g, TextScreen.getText( 22 ), 20 ); break;
				case 12: title( g, TextScreen.getText( 16 ), 20 ); break;
				case 13: title( g, TextScreen.getText( 17 ), 20 ); break;
				case 14: title( g, TextScreen.getText( 18 ), 16 ); break;
				case 15: title( g, TextScreen.getText( App.messageId ), 30 ); break;
			}
		}
	}

	// centred text, wrapped to the overlay's width
	private static void title( Graphics g, String text, int y )
	{
		if( text==null )
			return;
		TextScreen.setFontIndex( 0 );
		TextScreen.drawText( text, g, 112, 64, y, Graphics.HCENTER | Graphics.TOP );
	}

	public void commandAction( Command c, Displayable d )
	{
		synchronized( lock )
		{
			// OK acts as fire, and any other command pauses during play or means Back elsewhere;
			// each only sets a flag that the game thread reads later.
			if( c==UiConstants.okCommand )
				firePressed = true;
			else if( state==7 )
				App.pauseRequested = true;
			else
				backRequest = true;
		}
	}

	// 1 up, 2 down, 4 left, 8 right, 16 fire, 0 other
	private int keyBit( int key )
	{
		int action = 0;
		try
		{
			// getGameAction throws for a code that is not a valid key, and then action stays 0 so
			// only the digit tests apply.
			action = getGameAction( key );
		}
		catch( Exception e )
		{
		}
		if( key==KEY_NUM2 || action==UP )
			return 1;
		if( key==KEY_NUM8 || action==DOWN )
			return 2;
		if( key==KEY_NUM4 || action==LEFT )
			return 4;
		if( key==KEY_NUM6 || action==RIGHT )
			return 8;
		if( key==KEY_NUM5 || action==FIRE )
			return 16;
		return 0;
	}

	protected void keyPressed( int key )
	{
		synchronized( lock )
		{
			// in full screen the soft keys come as raw key codes
			if( key==-6 || key==-7 )
				commandAction( key==-6 ? UiConstants.okCommand : UiConstants.cancelCommand, this );
			int bit = keyBit( key );
			// held keeps each key down for movement, while the pressed flags mark a single press
			// until clearKeys.
			held |= bit;
			if( bit==1 )
				upPressed = true;
			else if( bit==2 )
				downPressed = true;
			else if( bit==16 )
				firePressed = true;
		}
	}

	protected void keyReleased( int key )
	{
		synchronized( lock )
		{
			// A release clears only its own bit, so other keys still held stay set.
			held &= ~keyBit( key );
		}
	}

	protected void pointerPressed( int x, int y )
	{
		// A press is recorded like a drag, holding the pointer at (x, y).
		pointerDragged( x, y );
	}

	protected void pointerDragged( int x, int y )
	{
		synchronized( lock )
		{
			App.touchX = pointX = x;
			App.touchY = pointY = y;
			touching = true;
		}
	}

	protected void pointerReleased( int x, int y )
	{
		synchronized( lock )
		{
			// A release ends the hold and leaves a tap at that point until consumeTap, and a later
			// release overwrites a tap not yet taken.
			touching = false;
			pointX = tapX = x;
			pointY = tapY = y;
			tapped = true;
		}
	}

	protected void hideNotify()
	{
		// Hiding during play raises a pause, which step applies through App.updateApp even if
		// paint does not run.
		if( state==7 )
			App.pauseRequested = true;
	}
}
