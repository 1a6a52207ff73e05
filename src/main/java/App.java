/*
 * Holds the session figures as static fields that screens read and write, and routes screen
 * changes through Game's state and flag. The event thread only marks a pause in pauseRequested,
 * and updateApp applies it on the game thread. The input queries read Game's held bits and touch
 * position.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: session figures, screen changes and the input queries Board makes.
public class App extends MIDlet
{
	public static App midlet;
	public static int lives, levelsCleared, totalScore, levelScore, levelTime, menuIndex, lastScreen, messageId, messageType;
	public static int touchX, touchY;

	static volatile boolean pauseRequested;	// raised by events during play, applied by updateApp
	private static Game game;

	/**
	 * Game.state changes at once, but the new screen's set-up waits for the next Game.step, which
	 * sees the flag.
	 */
	public static void showScreen( int n )
	{
		Game.state = n;
		Game.setStateFlag( true );
	}

	/**
	 * A won level leaves the screen change to the caller, and a lost one returns to screen 1, the
	 * main menu.
	 */
	public static void endLevel( boolean won )
	{
		Board.running = false;
		Board.releaseResources();
		if( !won )
			showScreen( 1 );
	}

	// Board.render calls this every frame
	public static void updateApp()
	{
		if( pauseRequested )
		{
			pauseRequested = false;
			// Only a running level pauses, and a request raised on any other screen is dropped.
			if( Game.state==7 )
			{
				GameState.setPaused( true );
				showScreen( 8 );
			}
		}
	}

	public static boolean isUp() { return (Game.held & 1)!=0; }
	public static boolean isDown() { return (Game.held & 2)!=0; }
	public static boolean isLeft() { return (Game.held & 4)!=0; }
	public static boolean isRight() { return (Game.held & 8)!=0; }

	// a touch is held inside [l,r) x [t,b)
	public static boolean touchInside( int l, int t, int r, int b )
	{
		return Game.touching && touchX>=l && touchX<r && touchY>=t && touchY<b;
	}

	public static boolean touchOutside( int l, int t, int r, int b )
	{
		return Game.touching && !touchInside( l, t, r, b );
	}

	public static void clearTouch()
	{
		Game.touching = false;
	}

	protected void startApp()
	{
		// startApp runs again after each resume, so the canvas and its loop are built only the
		// first time, and later calls just show the canvas again.
		if( midlet==null )
		{
			midlet = this;
			UiConstants.display = Display.getDisplay( this );
			game = new Game();
			game.setFullScreenMode( true );
			game.addCommand( UiConstants.okCommand );
			game.addCommand( UiConstants.cancelCommand );
			game.setCommandListener( game );
			showScreen( 0 );
			game.start();
		}
		UiConstants.display.setCurrent( game );
	}

	protected void pauseApp()
	{
		if( Game.state==7 )
			pauseRequested = true;
	}

	protected void destroyApp( boolean unconditional )
	{
		if( game!=null )
			game.stop();
	}
}
