/*
 * Tests TextScreen's helpers on int[4] rectangles {x1, y1, x2, y2}, where x2 <= x1 or y2 <= y1
 * makes a rectangle empty, and its first-match string replace.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// TextScreen's rectangle and string helpers that Board's dirty-rectangle drawing and the texts rest on.
public class RectsTest
{
	@Test
	public void unionTakesTheOneValidRectangle()
	{
		// Board.resetViewport leaves an inverted rectangle; the next setViewport must make it valid
		int[] viewport = { 128, 160, 0, 0 };
		TextScreen.unionRect( viewport, new int[]{ 0, 0, 128, 160 }, viewport );
		assertArrayEquals( new int[]{ 0, 0, 128, 160 }, viewport );

		int[] out = { 9, 9, 9, 9 };
		// An empty second rectangle makes the first the result, whatever out held before.
		TextScreen.unionRect( new int[]{ 2, 3, 4, 5 }, new int[]{ 0, 0, 0, 0 }, out );
		assertArrayEquals( new int[]{ 2, 3, 4, 5 }, out );

		// {5,5,1,1} is inverted too, so neither input is valid and out keeps its earlier value.
		TextScreen.unionRect( new int[]{ 0, 0, 0, 0 }, new int[]{ 5, 5, 1, 1 }, out );
		assertArrayEquals( new int[]{ 2, 3, 4, 5 }, out );

		int[] a = { 10, 20, 30, 40 };
		TextScreen.unionRect( a, new int[]{ 0, 25, 15, 50 }, a );
		assertArrayEquals( new int[]{ 0, 20, 30, 50 }, a );
	}

	@Test
	public void intersectionNeedsAnOverlap()
	{
		assertArrayEquals( new int[]{ 5, 5, 10, 10 }, TextScreen.intersectRect( new int[]{ 0, 0, 10, 10 }, new int[]{ 5, 5, 20, 20 } ) );
		// Edges that only touch do not overlap, so the far ends are exclusive.
		assertNull( TextScreen.intersectRect( new int[]{ 0, 0, 10, 10 }, new int[]{ 10, 0, 20, 10 } ) );
		assertNull( TextScreen.intersectRect( new int[]{ 0, 0, 10, 10 }, new int[]{ 128, 160, 0, 0 } ) );
		// A single shared pixel at (9, 9) is enough to intersect.
		assertTrue( TextScreen.intersects( new int[]{ 0, 0, 10, 10 }, new int[]{ 9, 9, 11, 11 } ) );
		assertFalse( TextScreen.intersects( new int[]{ 0, 0, 10, 10 }, new int[]{ 0, 10, 10, 20 } ) );
	}

	@Test
	public void replaceFirstReplacesOnlyTheFirstMatch()
	{
		assertEquals( "VERSION V1.0 {0}", TextScreen.replaceFirst( "VERSION {0} {0}", "{0}", "V1.0" ) );
		assertEquals( "NO MARK", TextScreen.replaceFirst( "NO MARK", "{0}", "V1.0" ) );
	}
}
