/*
 * Reads the packaged resources through Device and checks what Panel, Actor and TextScreen make of
 * them. Drawing goes into one shared 128x160 image, and pixels are read back. Each package is
 * opened by path, read by block index and closed again after use.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

// The packages as Device, Panel, Actor and TextScreen read and draw them.
@RunWith(EmuRunner.class)
public class ResourcesTest
{
	private static Image image = Image.createImage( 128, 160 );

	/**
	 * Blacks out the whole image so that earlier drawing cannot show in a pixel check.
	 */
	private static Graphics clean()
	{
		Graphics g = image.getGraphics();
		g.setColor( 0 );
		g.fillRect( 0, 0, 128, 160 );
		return g;
	}

	private static int pixel( int x, int y )
	{
		int[] rgb = new int[1];
		image.getRGB( rgb, 0, 1, x, y, 1, 1 );
		// The alpha byte is masked off, so only the colour is compared.
		return rgb[0] & 0xFFFFFF;
	}

	private static Panel panel( int block )
	{
		// Block 0 asks for the tile set, the one block of package /15. Other blocks come from /1.
		Device.open( block==0 ? "/15" : "/1" );
		Panel panel = new Panel();
		panel.load( Device.readBytes( block ), 0 );
		Device.close();
		return panel;
	}

	@Test
	public void packagesHoldNumberedBlocks()
	{
		Device.open( "/1" );
		byte[] png = Device.readBytes( 19 );
		// Block 19 starts with the PNG signature bytes 0x89 'P'. Index 20 lies past the last
		// block, so it reads as null.
		assertEquals( (byte)0x89, png[0] );
		assertEquals( 'P', png[1] );
		assertNull( Device.readBytes( 20 ) );
		Device.close();
	}

	@Test
	public void panelsMeasureBoxAndPaintTheirFrames()
	{
		Panel player = panel( 4 );
		int[] box = new int[4];
		// the shielded frame sits 2 pixels out of the ship's box; mirrored about x
		player.fillBox( box, 4, 0, 10, 10, 0 );
		assertArrayEquals( new int[]{ 8, 8, 28, 28 }, box );
		player.fillBoxFrame( box, 4, 10, 10, 1 );
		assertArrayEquals( new int[]{ -8, 8, 12, 28 }, box );

		Graphics g = clean();
		player.paint( g, 0, 10, 10, 0 );
		int own = pixel( 12, 12 );
		// Pixel (9, 12) lies left of the idle frame drawn at (10, 10), so it stays black.
		assertEquals( 0, pixel( 9, 12 ) );
		Device.open( "/1" );
		// setPart replaces part 0 with another image, and the pixel at (12, 12) changes colour.
		player.setPart( 0, Device.readBytes( 18 ) );
		Device.close();
		player.setPose( 0 );
		player.paint( g, 0, 10, 10, 0 );
		assertTrue( pixel( 12, 12 )!=own );
	}

	@Test
	public void actorsPlayTheirAnimationsTheGivenTimes()
	{
		Actor actor = new Actor();
		actor.setSprite( panel( 4 ) );
		// animation 3, the hit, has 6 entries
		actor.setMode( 3, 2 );
		for( int i=0; i<6; ++i )
			actor.updateFrame();
		// Twelve updates play the 6 entries twice. After 6 the actor is back on entry 0 and not
		// done; after 12 it stops on the last entry, 5.
		assertFalse( actor.isDone() );
		assertEquals( 0, actor.getSpriteIndex() );
		for( int i=0; i<6; ++i )
			actor.updateFrame();
		assertTrue( actor.isDone() );
		assertEquals( 5, actor.getSpriteIndex() );
		actor.startAnim( 0 );
		for( int i=0; i<10; ++i )
			actor.updateFrame();
		assertFalse( actor.isDone() );
		actor.setFrame( 13 );
		assertEquals( -1, actor.getFrameIndex() );
	}

	@Test
	public void backgroundLayersWrapAndSkipTheEmptyValue()
	{
		Panel tiles = panel( 0 );
		int[] colour = new int[4];
		for( int v=0; v<4; ++v )
		{
			// Each tile value drawn alone gives its reference colour.
			tiles.paintFrame( clean(), v, 0, 0, 0, 0, 0, true );
			colour[v] = pixel( 0, 0 );
		}
		byte[] ids = { 0, 1, 2, 3 };
		Actor.init( 128, 160, 8, 8 );
		Actor.setup( 1, ids, ids, new byte[4], tiles, 2, 2, 1, 1 );
		// the view starts one tile left of and one row above the map's corner
		Actor.setPos( 1, -8, -8 );
		Actor.draw( clean(), 1 );
		// With 8-pixel tiles, (0,0) is cell (-1,-1), wrapping to (1,1), value 3. (0,8) wraps to
		// (1,0), value 1. (8,8) is cell (0,0). (8,0) wraps to (0,1), value 2, which is left
		// undrawn.
		assertEquals( colour[3], pixel( 0, 0 ) );
		assertEquals( 0, pixel( 8, 0 ) );
		assertEquals( colour[1], pixel( 0, 8 ) );
		assertEquals( colour[0], pixel( 8, 8 ) );
		// (120, 152) is cell (14, 18), which wraps to (0, 0).
		assertEquals( colour[0], pixel( 120, 152 ) );
		Actor.clear( 1 );
	}

	@Test
	public void textsLoadAndWrapToTheirWidth()
	{
		TextScreen.loadTexts( 0 );
		assertEquals( "Game over", TextScreen.getText( 41 ) );
		// Id 30 has no text, so getText gives null.
		assertNull( TextScreen.getText( 30 ) );
		TextScreen.loadFont( 0 );
		int line = TextScreen.getFontHeight( 0 );
		// the measure adds one line of margin and 2 pixels between lines
		assertEquals( 2 * line + 2, TextScreen.measureTextHeight( "AAAA BBBB", 1000, line ) );
		// At width 30 the two words no longer share a line. An explicit newline gives the same
		// height.
		assertEquals( 3 * line + 4, TextScreen.measureTextHeight( "AAAA BBBB", 30, line ) );
		assertEquals( 3 * line + 4, TextScreen.measureTextHeight( "A\nB", 1000, line ) );
	}
}
