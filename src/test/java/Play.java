import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// What a player does to the running game, one frame at a time (the tests hold the loop's lock).
public class Play
{
	private static Graphics screen = Image.createImage( 128, 160 ).getGraphics();

	static Game game()
	{
		return (Game) UiConstants.display.getCurrent();
	}

	// what Game's loop does for each frame: its step, then a paint
	static void frames( int n ) throws Exception
	{
		Method step = Game.class.getDeclaredMethod( "step", new Class[0] );
		step.setAccessible( true );
		for( int i=0; i<n; ++i )
		{
			step.invoke( null, new Object[0] );
			game().paint( screen );
		}
	}

	static void press( int key ) throws Exception
	{
		game().keyPressed( key );
		game().keyReleased( key );
		frames( 1 );
	}

	static void tap( int x, int y ) throws Exception
	{
		game().pointerPressed( x, y );
		game().pointerReleased( x, y );
		frames( 1 );
	}

	static void screen( int state ) throws Exception
	{
		App.showScreen( state );
		frames( 1 );
	}

	// a new game from the main menu: Play
	static void newGame() throws Exception
	{
		screen( 1 );
		press( Canvas.KEY_NUM5 );
		frames( 1 );
	}

	// level n as Game starts it, paused after its first frame
	static void level( int n ) throws Exception
	{
		App.lives = 3;
		Game.startLevel( n );
		frames( 1 );
	}

	// a sprite of the given kind shown at (x, y), as Board's pool hands them out
	static ActorSprite sprite( int kind, int x, int y )
	{
		return new ActorSprite( new short[]{ (short)kind, (short)x, (short)y, 0, 0, 0 } );
	}

	static void tickUntil( int state, int max ) throws Exception
	{
		for( int i=0; i<max && Game.state!=state; ++i )
			frames( 1 );
	}
}
