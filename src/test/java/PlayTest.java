/*
 * Drives whole levels through Play's helpers. Each test starts a level, plants sprites straight
 * into Board's lists (enemies, enemyShots, pickups, the player's items) and runs frames until the
 * effect shows in Board, GameState or App. Frames run Game's own step and paint, so collisions,
 * scoring, spawning and state changes happen as in play. All this state is static and shared, so
 * each test begins with level(n), which sets lives to 3 before Game.startLevel.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

// A level as Game plays it: Board.tick and Board.render each frame, with keys and touch.
@RunWith(EmuRunner.class)
public class PlayTest extends Play
{
	/**
	 * Counts on GameState's frame counter, which paused ticks leave alone, so the game must be
	 * running or this never returns.
	 */
	private static void framesTo( long frame ) throws Exception
	{
		while( GameState.getFrameCount()<frame )
			frames( 1 );
	}

	/**
	 * The player panel's animations 3 and 7 are its hit flashes, plain and shielded. While either
	 * plays, a further shot costs nothing.
	 */
	private static boolean playerDown()
	{
		return Board.player.getMode()==3 || Board.player.getMode()==7;
	}

	/**
	 * Waits out a hit, for at most 40 frames, so that the next hit in a test is counted.
	 */
	private static void recover() throws Exception
	{
		for( int i=0; i<40 && playerDown(); ++i )
			frames( 1 );
	}

	// an enemy shot of the given kind that has reached the player
	private static void shotAtPlayer( int kind ) throws Exception
	{
		// Placed on the player's shown position, so the next frame's collision check finds it at
		// once.
		Board.enemyShots.addElement( sprite( kind, Board.player.shownX, Board.player.shownY ) );
		frames( 1 );
	}

	@Test
	public void thePlayerMovesByKeysAndTouchAndFiresEveryFifthFrame() throws Exception
	{
		level( 0 );
		assertNotNull( Board.backBuffer );
		ActorSprite player = Board.player;
		int x = player.posX;
		// Key 4 held over two frames moves the player left 6 pixels a frame, 12 in all. The
		// release comes after the frames so both see the key held.
		game().keyPressed( Canvas.KEY_NUM4 );
		frames( 2 );
		game().keyReleased( Canvas.KEY_NUM4 );
		assertEquals( x - 12, player.posX );
		// A touch moves the player straight to the touched point within one frame, not step by
		// step.
		game().pointerPressed( 30, 60 );
		frames( 1 );
		assertEquals( 30, player.posX );
		assertEquals( 60, player.posY );
		game().pointerReleased( 30, 60 );

		framesTo( 20 );
		// shots at frames 5, 10, 15 and 20, still on their way up
		assertEquals( 4, player.items.size() );
		assertEquals( 20, Board.lastShotFrame );
		// At a new level's weapon, the shots are of kind 7.
		assertEquals( 7, ((ActorSprite) player.items.elementAt( 0 )).kind );
	}

	@Test
	public void aWaveComesFromTheLevelTable() throws Exception
	{
		// Level 1's table has entries due at frame 150. Counting enemies at frame 149 keeps
		// earlier waves out of the count.
		level( 1 );
		framesTo( 149 );
		int before = Board.enemies.size();
		frames( 1 );
		Vector enemies = Board.enemies;
		assertEquals( before + 3, enemies.size() );
		// The new enemies are appended after whatever was already in the list, in the order of the
		// table's entries.
		ActorSprite first = (ActorSprite) enemies.elementAt( before );
		ActorSprite second = (ActorSprite) enemies.elementAt( before + 1 );
		ActorSprite third = (ActorSprite) enemies.elementAt( before + 2 );
		assertEquals( 11, first.kind );
		// the two chained spawns keep their offsets from the one before them
		assertEquals( first.shownX - 20, second.shownX );
		assertEquals( first.shownY - 20, second.shownY );
		assertEquals( second.shownX + 40, third.shownX );
		assertEquals( second.shownY, third.shownY );
	}

	@Test
	public void aKilledEnemyScoresWhenItsExplosionEndsAndDropsAPickup() throws Exception
	{
		level( 0 );
		// A drop time far enough back lets this kill drop a pickup; the drop then sets it, to 0 as
		// asserted below.
		Board.lastDropTime = -10;
		ActorSprite enemy = sprite( 11, 40, 40 );
		Board.enemies.addElement( enemy );
		// the strongest shot takes 4 of the enemy's 3 strength
		Board.player.items.addElement( sprite( 22, 44, 44 ) );
		frames( 1 );
		// Flag 512 marks a killed enemy. It stays in the list while its explosion plays and scores
		// nothing yet.
		assertTrue( enemy.hasFlag( 512 ) );
		assertEquals( 0, GameState.getPoints() );
		// Up to 30 frames for the explosion to end; then the enemy leaves the list and its 50
		// points are added.
		for( int i=0; i<30 && Board.enemies.contains( enemy ); ++i )
			frames( 1 );
		assertFalse( Board.enemies.contains( enemy ) );
		assertEquals( 50, GameState.getPoints() );
		assertEquals( 1, Board.pickups.size() );
		assertEquals( 0, Board.lastDropTime );
	}

	@Test
	public void pickupsTakeEffectOnTouch() throws Exception
	{
		level( 0 );
		int[][] points = { { 42, 50 }, { 43, 150 }, { 44, 200 } };
		for( int i=0; i<points.length; ++i )
		{
			int before = GameState.getPoints();
			// Each pickup is taken on the next frame and removed from the list, so the list ends
			// empty.
			Board.pickups.addElement( sprite( points[i][0], Board.player.shownX, Board.player.shownY ) );
			frames( 1 );
			assertEquals( before + points[i][1], GameState.getPoints() );
		}
		assertTrue( Board.pickups.isEmpty() );

		Board.pickups.addElement( sprite( 32, Board.player.shownX, Board.player.shownY ) );
		frames( 1 );
		assertEquals( 20, Board.weaponLevel );

		// Energy starts at 500 so that kind 33's gain shows: 500 + 166 = 666, under the 1000 cap.
		GameState.setEnergy( 500 );
		Board.pickups.addElement( sprite( 33, Board.player.shownX, Board.player.shownY ) );
		frames( 1 );
		assertEquals( 666, GameState.getEnergy() );

		// Kind 34 kills the plain enemy but not the boss of kind 38, which gets no kill flag.
		ActorSprite enemy = sprite( 11, 100, 20 );
		ActorSprite boss = sprite( 38, 0, 20 );
		Board.enemies.addElement( enemy );
		Board.enemies.addElement( boss );
		Board.pickups.addElement( sprite( 34, Board.player.shownX, Board.player.shownY ) );
		frames( 1 );
		assertTrue( enemy.hasFlag( 512 ) );
		assertFalse( boss.hasFlag( 512 ) );

		Board.pickups.addElement( sprite( 41, Board.player.shownX, Board.player.shownY ) );
		frames( 2 );
		// Kind 41 shields the player: mode 4 after the two frames.
		assertEquals( 4, Board.player.getMode() );
	}

	@Test
	public void enemyFireAndContactCostEnergyUnlessShielded() throws Exception
	{
		level( 0 );
		shotAtPlayer( 25 );
		// Kind 25 costs 50: from 1000 to 950.
		assertEquals( 950, GameState.getEnergy() );
		assertTrue( playerDown() );
		// a second shot while the hit plays costs nothing
		shotAtPlayer( 26 );
		assertEquals( 950, GameState.getEnergy() );
		recover();
		shotAtPlayer( 26 );
		// After recovering, kind 26 costs 83: from 950 to 867.
		assertEquals( 867, GameState.getEnergy() );
		recover();

		ActorSprite enemy = sprite( 11, Board.player.shownX, Board.player.shownY );
		Board.enemies.addElement( enemy );
		frames( 1 );
		// Contact with an enemy costs 200, from 867 to 667, and kills that enemy too.
		assertEquals( 667, GameState.getEnergy() );
		assertTrue( enemy.hasFlag( 512 ) );
		recover();

		// Under the shield from kind 41, the shot costs nothing and is removed from enemyShots.
		Board.pickups.addElement( sprite( 41, Board.player.shownX, Board.player.shownY ) );
		frames( 1 );
		shotAtPlayer( 27 );
		assertEquals( 667, GameState.getEnergy() );
		assertTrue( Board.enemyShots.isEmpty() );
	}

	@Test
	public void aLostLifeRespawnsAndLosingTheLastEndsTheGame() throws Exception
	{
		level( 0 );
		// With one life left, the first loss respawns the player with 0 lives and the second ends
		// the game.
		App.lives = 1;
		GameState.setEnergy( 200 );
		// energy left under 166 drops to 0
		shotAtPlayer( 26 );
		assertEquals( 0, GameState.getEnergy() );
		// The next frame sees energy 0: GameState goes to state 3 and the player to mode 8, its
		// death animation.
		frames( 1 );
		assertEquals( 3, GameState.getState() );
		assertEquals( 8, Board.player.getMode() );
		// Up to 100 frames for the death to play and the respawn to bring state 1 back, with full
		// energy and the player two heights above playField[3].
		for( int i=0; i<100 && GameState.getState()!=1; ++i )
			frames( 1 );
		assertEquals( 1, GameState.getState() );
		assertEquals( 0, App.lives );
		assertEquals( 1000, GameState.getEnergy() );
		assertEquals( Board.playField[3] - 2 * Board.playerHeight, Board.player.shownY );

		GameState.setEnergy( 0 );
		// Game state 15 shows message 41, the "Game over" text.
		tickUntil( 15, 100 );
		assertEquals( -1, App.lives );
		assertEquals( 41, App.messageId );
		frames( 1 );
		// One frame for the screen, then Fire goes back to the main menu, state 1, with the board
		// stopped.
		press( Canvas.KEY_NUM5 );
		assertEquals( 1, Game.state );
		assertFalse( Board.running );
	}

	@Test
	public void theScoreThresholdWinsTheLevelAndTheNextOneFollows() throws Exception
	{
		level( 0 );
		App.totalScore = 100;
		App.levelsCleared = 0;
		// 6000 reaches level 0's threshold. The win adds the level score to the total, 100 + 6000
		// = 6100, and one life, 3 to 4.
		GameState.setPoints( 6000 );
		tickUntil( 16, 200 );
		assertEquals( 16, Game.state );
		assertEquals( 6000, App.levelScore );
		assertEquals( 6100, App.totalScore );
		assertEquals( 1, App.levelsCleared );
		assertEquals( 4, App.lives );
		frames( 1 );
		// Fire on the win screen, state 16, starts the next level: Game state 7, level 1.
		press( Canvas.KEY_NUM5 );
		assertEquals( 7, Game.state );
		assertEquals( 1, GameState.getLevel() );
	}

	// the boss's strength taken to 1, then one shot in its middle third
	private static void killBoss() throws Exception
	{
		ActorSprite boss = Board.bossSprite;
		int[] box = boss.getCurrentBox();
		boss.strength = 1;
		// As in the kill test, an old drop time lets the boss kill drop a pickup.
		Board.lastDropTime = -10;
		// The boss box is {left, top, right, bottom}, so (box[0] + box[2]) / 2 is its centre x, on
		// the top edge.
		Board.player.items.addElement( sprite( 22, (box[0] + box[2]) / 2, box[1] ) );
		frames( 1 );
		assertTrue( boss.hasFlag( 512 ) );
		tickUntil( 16, 200 );
		assertEquals( 16, Game.state );
		frames( 1 );
	}

	// each boss starts on a random animation of its panel: many spawns, and none ends the level
	@Test
	public void theBossesOfLevels4And9StayUntilShotDownAndScoreTheirKill() throws Exception
	{
		// Pairs of a level and the kind of boss it spawns.
		int[][] bosses = { { 4, 38 }, { 9, 39 } };
		for( int b=0; b<bosses.length; ++b )
			for( int i=0; i<20; ++i )
			{
				level( bosses[b][0] );
				assertNull( Board.bossSprite );
				framesTo( 60 );
				assertEquals( bosses[b][1], Board.bossSprite.kind );
				assertTrue( Board.enemies.contains( Board.bossSprite ) );
				assertEquals( 1, GameState.getState() );
			}
		int points = GameState.getPoints();
		// killBoss works on the boss of the last level started, level 9.
		killBoss();
		// the kill points, plus whatever the waves gave meanwhile
		assertTrue( App.levelScore>=points + 1500 );
		press( Canvas.KEY_NUM5 );
		// Fire on level 9's win screen goes on to level 10.
		assertEquals( 10, GameState.getLevel() );
	}

	@Test
	public void afterTheLastLevelsBossTheGameIsComplete() throws Exception
	{
		// Level 14's boss, kind 28, is there from the start, not at frame 60 as on levels 4 and 9.
		level( 14 );
		assertEquals( 28, Board.bossSprite.kind );
		killBoss();
		press( Canvas.KEY_NUM5 );
		// After the last level, Fire leads to state 14, and a second Fire leads to the main menu,
		// state 1.
		assertEquals( 14, Game.state );
		frames( 1 );
		press( Canvas.KEY_NUM5 );
		assertEquals( 1, Game.state );
	}
}
