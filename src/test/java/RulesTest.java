/*
 * Unit tests on GameState's static level state and on the small classes the level logic uses, run
 * without a display. Each test starts from GameState.startLevel(0) and moves time only through
 * GameState.tick. TimedEvent.isDue measures its periods against that same frame count.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The rules the level jobs rest on: GameState, TimedEvent, Scheduler, FramePlayer, ObjectPool.
public class RulesTest
{
	@Before
	public void newLevel()
	{
		GameState.startLevel( 0 );
	}

	private static void tickTo( long frame )
	{
		// Each unpaused tick adds exactly one, so this stops on the frame without overshooting.
		while( GameState.getFrameCount()<frame )
			GameState.tick();
	}

	private static TimedEvent[] places( int n )
	{
		TimedEvent[] places = new TimedEvent[n];
		for( int i=0; i<n; ++i )
			places[i] = new TimedEvent( 0, 0, 0, 0, 0, -1L, -1 );
		return places;
	}

	@Test
	public void energyIsClampedAndALossInTheSameTickOverridesAWin()
	{
		// Energy is held within 0..1000: 1200 clamps to 1000, and 1000 - 2000 clamps to 0.
		GameState.setEnergy( 1200 );
		assertEquals( 1000, GameState.getEnergy() );
		GameState.addEnergy( -2000 );
		assertEquals( 0, GameState.getEnergy() );

		// Energy 0 and the threshold reached in the same tick give state 3, the loss.
		GameState.setPoints( GameState.getScoreThreshold( 0 ) );
		GameState.tick();
		assertEquals( 3, GameState.getState() );

		// Level 1's threshold is 8000: one point short leaves state 0, and the exact value gives
		// state 2.
		GameState.startLevel( 1 );
		GameState.setPoints( 7999 );
		GameState.tick();
		assertEquals( 0, GameState.getState() );
		GameState.setPoints( 8000 );
		GameState.tick();
		assertEquals( 2, GameState.getState() );
	}

	@Test
	public void bossLevelsAreNotWonOnTheirZeroThreshold()
	{
		GameState.startLevel( 4 );
		// Level 4's threshold is 0, yet with no boss sprite a tick still leaves state 0.
		Board.bossSprite = null;
		GameState.tick();
		assertEquals( 0, GameState.getState() );
	}

	@Test
	public void pausedTicksDoNotCount()
	{
		GameState.setPaused( true );
		GameState.tick();
		assertEquals( 0, GameState.getFrameCount() );
		GameState.setPaused( false );
		GameState.tick();
		assertEquals( 1, GameState.getFrameCount() );
	}

	@Test
	public void chainedSpawnsFollowThePreviousOneAndTakeFreeCells()
	{
		GameState.startLevel( 1 );
		GameState.loadLevel();
		tickTo( 150 );
		java.util.Hashtable tops = new java.util.Hashtable();
		for( int call=0; call<3; ++call )
		{
			TimedEvent[] p = places( 10 );
			// entry 2 goes down from the top edge; entries 3 and 4 chain on it
			assertEquals( 3, GameState.placeSpawns( p ) );
			assertEquals( 11, p[0].kind );
			assertEquals( 1, p[0].side );
			// The first spawn sits on a 42-pixel grid along the top edge, at y 0.
			assertEquals( 0, p[0].offsetX % 42 );
			assertEquals( 0, p[0].offsetY );
			assertEquals( 1, p[1].side );
			assertEquals( p[0].offsetX - 20, p[1].offsetX );
			assertEquals( p[0].offsetY - 20, p[1].offsetY );
			assertEquals( p[1].offsetX + 40, p[2].offsetX );
			assertEquals( p[1].offsetY, p[2].offsetY );
			tops.put( new Integer( p[0].offsetX ), "" );
		}
		// three cells along the top edge, each taken once before any is reused
		assertEquals( 3, tops.size() );
		// With no slots to fill, placeSpawns returns -1 rather than a count.
		assertEquals( -1, GameState.placeSpawns( new TimedEvent[0] ) );
	}

	@Test
	public void aSpawnWithRepeatsComesThatManyTimes()
	{
		GameState.startLevel( 4 );
		GameState.loadLevel();
		tickTo( 50 );
		TimedEvent[] p = places( 10 );
		// At frame 50, level 4's boss entry places one spawn of kind 38. By frame 100 nothing more
		// is due, so the count is 0.
		assertEquals( 1, GameState.placeSpawns( p ) );
		assertEquals( 38, p[0].kind );
		tickTo( 100 );
		assertEquals( 0, GameState.placeSpawns( places( 10 ) ) );
	}

	@Test
	public void timedEventsAreDueOnTheirPeriodWhileRepeatsRemain()
	{
		tickTo( 6 );
		// At frame 6, period 3 divides 6 and period 4 does not. Repeats of -1 or 2 allow the
		// event, and 0 does not.
		assertTrue( new TimedEvent( 0, 0, 0, 0, 0, 3, -1 ).isDue() );
		assertTrue( new TimedEvent( 0, 0, 0, 0, 0, 3, 2 ).isDue() );
		assertFalse( new TimedEvent( 0, 0, 0, 0, 0, 4, -1 ).isDue() );
		assertFalse( new TimedEvent( 0, 0, 0, 0, 0, 3, 0 ).isDue() );
		try
		{
			// isDue takes the frame count modulo the period, so period 0 throws.
			new TimedEvent( 0, 0, 0, 0, 0, 0, -1 ).isDue();
			fail( "a period of 0 divides by zero" );
		}
		catch( ArithmeticException expected )
		{
		}
	}

	@Test
	public void schedulerSpendsCreditsAndFallsBackOffPeriod() throws Exception
	{
		// Polls stop when either the slot's credits or the number given to the constructor runs
		// out. With 1, a slot holding 10 credits still gives one poll per period.
		Scheduler s = new Scheduler( 2 );
		// tick 1 is no multiple of 3, so the fallback takes the slot
		s.addSlot( 7, 3, 2 );
		assertEquals( 7, s.poll() );
		assertEquals( 7, s.poll() );
		assertEquals( -1, s.poll() );

		s = new Scheduler( 2 );
		s.addSlot( 5, 1, 1 );
		s.addSlot( 6, 1, 1 );
		int first = s.poll();
		int second = s.poll();
		// Slots that are due together may come in either order.
		assertTrue( first==5 && second==6 || first==6 && second==5 );
		assertEquals( -1, s.poll() );

		s = new Scheduler( 1 );
		s.setPeriod( 60000 );
		s.addSlot( 5, 1, 10 );
		assertEquals( 5, s.poll() );
		assertEquals( -1, s.poll() );

		// a period lasts its whole length however often it is polled
		s = new Scheduler( 1 );
		// After the single poll of a 1500 ms period, every poll over the next 500 ms finds
		// nothing.
		s.setPeriod( 1500 );
		s.addSlot( 5, 1, 10 );
		assertEquals( 5, s.poll() );
		for( int i=0; i<10; ++i )
		{
			Thread.sleep( 50 );
			assertEquals( -1, s.poll() );
		}
	}

	private static ActorSprite blank( int x, int y )
	{
		ActorSprite sprite = new ActorSprite( new short[]{ -1, (short)x, (short)y } );
		return sprite;
	}

	private static void step( FramePlayer player, ActorSprite sprite, int flags )
	{
		player.applyFrame( sprite, flags );
		sprite.setPosition( sprite.posX, sprite.posY );
	}

	@Test
	public void framePlayerMirrorsSwapsAndWaitsForTheSprite()
	{
		ActorSprite sprite = blank( 1, 1 );
		// Flags 1|2 mirror both axes. Frame (10, 40) in mode 0 lands on 128 - 10 = 118 and 160 -
		// 40 = 120.
		step( new FramePlayer( new Frame[]{ new Frame( 10, 40, 0 ) }, 1 ), sprite, 1|2 );
		assertEquals( 118, sprite.posX );
		assertEquals( 120, sprite.posY );

		// Mode 1 is relative and still mirrored: 118 - 10 = 108 and 120 - 40 = 80.
		step( new FramePlayer( new Frame[]{ new Frame( 10, 40, 1 ) }, 1 ), sprite, 1|2 );
		assertEquals( 108, sprite.posX );
		assertEquals( 80, sprite.posY );

		// the swap makes x absolute and y relative
		step( new FramePlayer( new Frame[]{ new Frame( 5, 30, 2 ) }, 1 ), sprite, 4 );
		assertEquals( 30, sprite.posX );
		assertEquals( 85, sprite.posY );

		FramePlayer player = new FramePlayer( new Frame[]{ new Frame( 1, 0, 1 ) }, 1 );
		sprite.posX = 0;
		// Here posX was changed with no setPosition after it. applyFrame then moves nothing and
		// does not finish.
		player.applyFrame( sprite, 0 );
		assertEquals( 0, sprite.posX );
		assertFalse( player.isFinished() );
	}

	@Test
	public void framePlayerLoops()
	{
		ActorSprite sprite = blank( 0, 0 );
		// Two frames played twice: four steps of +1 finish it, and a fifth step moves nothing, so
		// posX stays 4.
		FramePlayer twice = new FramePlayer( new Frame[]{ new Frame( 1, 0, 1 ), new Frame( 1, 0, 1 ) }, 2 );
		for( int i=0; i<3; ++i )
			step( twice, sprite, 0 );
		assertFalse( twice.isFinished() );
		step( twice, sprite, 0 );
		assertTrue( twice.isFinished() );
		step( twice, sprite, 0 );
		assertEquals( 4, sprite.posX );

		// A loop count of -1 never finishes; five more steps take posX from 4 to 9.
		FramePlayer forever = new FramePlayer( new Frame[]{ new Frame( 1, 0, 1 ) }, -1 );
		for( int i=0; i<5; ++i )
			step( forever, sprite, 0 );
		assertFalse( forever.isFinished() );
		assertEquals( 9, sprite.posX );
	}

	@Test
	public void objectPoolIsLastInFirstOutAndPoolsOnce()
	{
		ObjectPool pool = new ObjectPool( 2 );
		// A new pool of capacity 2 is empty, so acquire gives null.
		assertNull( pool.acquire() );
		ActorSprite a = blank( 0, 0 ), b = blank( 0, 0 );
		pool.release( a );
		pool.release( b );
		// b released twice is pooled once: b comes back first, then a, then null.
		pool.release( b );
		assertSame( b, pool.acquire() );
		assertSame( a, pool.acquire() );
		assertNull( pool.acquire() );
	}
}
