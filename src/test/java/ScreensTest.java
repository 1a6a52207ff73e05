import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

// The screens a player goes through, driven by keys, taps and soft keys.
@RunWith(EmuRunner.class)
public class ScreensTest extends Play
{
	@Test
	public void startUpLoadsTextsAndFontAndShowsTheMainMenu() throws Exception
	{
		screen( 0 );
		frames( 1 );
		assertEquals( 1, Game.state );
		assertEquals( "Play", TextScreen.getText( 0 ) );
		assertTrue( TextScreen.hasFont( 0 ) );
		assertSame( Game.baseMenuItems, Menu.getItems() );
		assertNull( Menu.overlaySprites[0] );
	}

	@Test
	public void menuCursorWrapsAndSelectsByKeyAndTap() throws Exception
	{
		screen( 1 );
		press( Canvas.KEY_NUM2 );
		assertEquals( 4, Menu.cursor );
		press( Canvas.KEY_NUM8 );
		press( Canvas.KEY_NUM8 );
		assertEquals( 1, Menu.cursor );
		press( Canvas.KEY_NUM5 );
		assertEquals( 2, Game.state );
		frames( 1 );
		assertSame( Game.optionsMenuItems, Menu.getItems() );

		// a tap on no row is Back, to the screen that opened the options
		tap( 2, 2 );
		assertEquals( 1, Game.state );
		frames( 1 );
		// rows are 16 high with a gap of 2, centred below the title: the fourth is About
		tap( 64, 40 + (160 - 40) / 2 - (5 * 18 - 2) / 2 + 3 * 18 + 8 );
		assertEquals( 6, Game.state );
	}

	@Test
	public void soundOptionFlipsAndIsKeptInTheRecordStore() throws Exception
	{
		App.lastScreen = 1;
		screen( 2 );
		boolean before = Settings.isEnabled();
		press( Canvas.KEY_NUM5 );
		assertEquals( !before, Settings.isEnabled() );
		RecordStore store = RecordStore.openRecordStore( "settings", false );
		assertEquals( before ? 0 : 1, store.getRecord( 1 )[0] );
		store.closeRecordStore();
		press( Canvas.KEY_NUM5 );
		assertEquals( before, Settings.isEnabled() );
		press( Canvas.KEY_NUM8 );
		press( Canvas.KEY_NUM5 );
		assertEquals( 1, Game.state );
	}

	@Test
	public void helpAndAboutScrollTheirTexts() throws Exception
	{
		screen( 1 );
		press( Canvas.KEY_NUM8 );
		press( Canvas.KEY_NUM8 );
		press( Canvas.KEY_NUM5 );
		assertEquals( 4, Game.state );
		frames( 1 );
		int start = TextScreen.textStart;
		Thread.sleep( 200 );
		frames( 1 );
		assertTrue( TextScreen.scrollingEnabled );
		assertEquals( start - 3, TextScreen.textStart );
		press( Canvas.KEY_NUM5 );
		assertEquals( 1, Game.state );

		screen( 6 );
		java.util.Properties jad = new java.util.Properties();
		jad.load( new java.io.FileInputStream( "App.jad" ) );
		java.lang.reflect.Field shown = Game.class.getDeclaredField( "scrollText" );
		shown.setAccessible( true );
		assertTrue( ((String) shown.get( null )).indexOf( jad.getProperty( "MIDlet-Version" ) )>=0 );
		game().commandAction( UiConstants.cancelCommand, game() );
		frames( 1 );
		assertEquals( 1, Game.state );
	}

	// the menu's last row (up wraps to it) asks the confirmation: No goes back to the menu, then Yes
	private static void lastRowConfirmed( int confirm, int menu ) throws Exception
	{
		press( Canvas.KEY_NUM2 );
		press( Canvas.KEY_NUM5 );
		assertEquals( confirm, Game.state );
		frames( 1 );
		press( Canvas.KEY_NUM8 );
		press( Canvas.KEY_NUM5 );
		assertEquals( menu, Game.state );
		frames( 1 );
		press( Canvas.KEY_NUM2 );
		press( Canvas.KEY_NUM5 );
		frames( 1 );
		press( Canvas.KEY_NUM5 );
	}

	@Test
	public void playPausesOnCancelAndResumes() throws Exception
	{
		newGame();
		assertEquals( 7, Game.state );
		assertEquals( 0, GameState.getLevel() );
		long frame = GameState.getFrameCount();
		// the right soft key, which a full-screen canvas gets as a raw key code
		game().keyPressed( -7 );
		frames( 3 );
		assertEquals( 8, Game.state );
		assertEquals( frame, GameState.getFrameCount() );
		press( Canvas.KEY_NUM5 );
		frames( 2 );
		assertEquals( 7, Game.state );
		assertTrue( GameState.getFrameCount()>frame );

		// losing focus pauses too; Quit asks first, then ends the game
		game().hideNotify();
		frames( 1 );
		assertEquals( 8, Game.state );
		frames( 1 );
		lastRowConfirmed( 13, 8 );
		assertEquals( 1, Game.state );
		assertFalse( Board.running );
		assertNull( Board.player );
	}

	@Test
	public void exitAsksFirst() throws Exception
	{
		screen( 1 );
		lastRowConfirmed( 12, 1 );
		java.lang.reflect.Field quit = Game.class.getDeclaredField( "quit" );
		quit.setAccessible( true );
		// the loop ends the MIDlet once the frame is over
		assertTrue( quit.getBoolean( null ) );
		quit.setBoolean( null, false );
	}
}
