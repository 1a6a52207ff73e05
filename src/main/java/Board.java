/*
 * Runs one level of a vertical shooter on a 128 by 160 screen as a set of static routines over
 * shared static state. changeState drives loading and setup: loadPanels reads panels into sprites,
 * loadAll reads the level map and tiles, and startGame builds the object pool, HUD, player and
 * drop table, while releaseResources undoes all of it. Each tick runs tick, which refreshes the
 * HUD, moves the player from keys or touch, fires shots, steps enemies, shots and pickups,
 * resolves collisions and then runs the death or level-end sequence in updateLevelEnd. render
 * draws the background and effects, copies the dirty part of the back buffer, then paints sprites
 * and HUD over it. Every enemy, shot and pickup comes from one pool of 80 sprites and is released
 * back to it when removed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board
{
    public static int flags = 0;
    /**
     * Frame count of the last player shot; updateGame fires only when more than 4 frames have
     * passed since it.
     */
    public static long lastShotFrame = 0L;
    /**
     * Ticks of shield left; updateGame counts it down once per tick, a respawn sets it to 40 and
     * pickup kind 41 to 200, and any value above zero blocks energy loss.
     */
    private static int invincibleTimer = 0;

    public static boolean running = false;

    /**
     * The screen size the game lays out for.
     */
    public static int width = 128;
    public static int height = 160;

    /**
     * Off-screen image of the whole 128 by 160 screen, created by changeState(0) only while
     * running; render draws the scene into it and copies from it.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;

    /**
     * Dirty rectangle as left, top, right, bottom; setViewport grows it by union and resetViewport
     * resets it after each frame.
     */
    public static int[] viewport = { 0, 0, 0, 0 };
    /**
     * Ten reusable spawn records allocated by changeState(0) and filled by GameState.placeSpawns;
     * startStage sets it to null, so changeState(0) must run again before updateGame reaches state
     * 1, which reads its length.
     */
    private static TimedEvent[] spriteSlots;

    /**
     * When set, the next render copies the whole back buffer instead of just the dirty part, then
     * clears it.
     */
    public static boolean needRedraw = false;
    /**
     * Pool of 80 reusable sprites filled by buildLevel; when acquire returns null the spawn or
     * shot is skipped for that tick.
     */
    private static ObjectPool spritePool = null;

    /**
     * Set when the player is pushed against or near a side edge this tick; updateGame clears both
     * at its start and uses them to nudge the background and choose the lean animation.
     */
    private static boolean hitLeft;
    private static boolean hitRight;
    /**
     * Step counter for the multi-tick sequences in updateLevelEnd; it returns to 0 when play
     * resumes or the board is reset.
     */
    private static int phase;
    /**
     * Shared argument buffer for ActorSprite.load, allocated with 10 entries in buildLevel; each
     * spawn overwrites only the leading entries it needs, so later entries keep values from
     * earlier spawns.
     */
    private static short[] spawnArgs;

    public static int tileWidth = 0;
    public static int tileHeight = 0;

    /**
     * Size of playField, computed in buildLevel as right minus left and bottom minus top.
     */
    public static int playWidth;
    public static int playHeight;

    private static Scheduler dropTable;

    /**
     * Panels indexed by resource entry and filled lazily by loadSpriteSet; index 3 is the HUD banner
     * and index 5 is the sheet killSprite puts on dying enemies.
     */
    public static Panel[] sprites;
    public static ActorSprite[] backdrop = new ActorSprite[1];
    /**
     * Background effect sprites; initSprites fills only the first 20 slots and every loop over the
     * array skips null entries.
     */
    public static ActorSprite[] effects = new ActorSprite[200];

    public static byte[] mapData;
    public static byte[] mapAttr;
    public static byte[] mapTiles;

    public static int playerWidth = 0;
    public static int playerHeight = 0;

    /**
     * Play area as left, top, right, bottom: the full width and the screen height minus the HUD
     * banner, set in buildLevel.
     */
    public static int[] playField = { 0, 0, 0, 0 };
    /**
     * Alternates between 1 and 0 on each updateSprites pass; enemies only step while it is 0, so
     * they move on every other tick.
     */
    public static int enemyStepWait = 0;

    public static Panel tileset;
    /**
     * Map resource per level 0 to 14, read by loadMap; levels 10 to 14 reuse the paths of levels
     * 0 to 4.
     */
    public static String[] resourcePaths = {
        "/5",
        "/6",
        "/7",
        "/8",
        "/9",
        "/10",
        "/11",
        "/12",
        "/13",
        "/14",
        "/5",
        "/6",
        "/7",
        "/8",
        "/9"
    };
    public static int[] resourceIndex = new int[15];

    /**
     * Live sprite lists for enemies, enemy shots and pickups; the player's own shots live in
     * player.items instead.
     */
    public static Vector enemies;
    public static Vector enemyShots;
    public static Vector pickups;
    /**
     * Player shots that hit an enemy this tick; updateSprites takes them out of player.items only
     * after its enemy loop, so that loop's indexes stay valid.
     */
    public static Vector removedBullets = null;
    public static Vector removedShots = null;

    public static long startTime = 0L;

    /**
     * Play time in seconds of the last item drop; a killed enemy only drops a pickup once more
     * than 5 seconds have passed since then.
     */
    public static int lastDropTime = 0;
    public static short playerSkin = 0;

    public static ActorSprite[] hudSprites;
    private static int bannerWidth;
    private static int bannerHeight;

    public static ActorSprite player;
    /**
     * The enemy of kind 28, 38 or 39 spawned most recently; touching it does not kill it, unlike
     * other enemies.
     */
    public static ActorSprite bossSprite;

    /**
     * Kind of shot the player fires: 7 at the start, raised to 20, 21 and then 22 by pickup kind
     * 32; the higher kinds take more strength from an enemy per hit.
     */
    public static int weaponLevel = 7;

    private static int[] cachedBox = null;

    /**
     * Returns the board to idle before a new game: rendering off, no pending redraw, no flags, no
     * shield and updateLevelEnd back at its first step; GameState is reset as well.
     */
    public static final void reset()
    {
        running = false;
        Board.needRedraw = false;
        Board.flags = 0;

        Board.viewport = new int[] { 0, 0, 0, 0 };

        GameState.reset();

        Board.phase = 0;
        invincibleTimer = 0;
    }

    /**
     * Frees everything from the current level, then tells GameState which level comes next;
     * needRedraw is set so the first frame after reloading copies the whole screen.
     */
    public static final void startStage(int level)
    {
        releaseResources();
        GameState.startLevel(level);
        Board.running = false;

        Board.needRedraw = true;
        Board.spriteSlots = null;
        invincibleTimer = 0;
    }

    /**
     * Dispatches a lifecycle request by number. Loading must follow the order menu (1), level data
     * (3), game (7): startGame reads the HUD panel that loadPanels loads, and state 7 builds the
     * pool and lists that updateSprites walks. Any exception from a step is caught and dropped, so
     * a failed load leaves whatever had been set up before it.
     */
    public static final void changeState(int state)
    {
        try {
            switch (state) {
                case 1:
                    loadPanels();
                    break;
                case 7:
                    startGame();
                    // Fresh holding lists for hits found during a tick; updateSprites drains
                    // removedBullets at the end of every pass.
                    Board.removedBullets = new Vector();
                    Board.removedShots = new Vector();
                    ActorSprite.initPaths();
                    GameState.loadLevel();
                    break;
                case 2:
                    break;
                case 3:
                    loadAll();
                    break;
                case 5:
                    onPause();
                    break;
                case 4:
                    break;
                case 6:
                    onResume();
                    break;
                case 0:
                    // The back buffer is only created while running; without it render draws
                    // straight onto the screen.
                    if (Board.running && Board.backBuffer == null) {
                        Board.backBuffer = Image.createImage(Board.width, Board.height);
                    }
                    Board.spriteSlots = new TimedEvent[10];
                    for (int i = 0; i < Board.spriteSlots.length; i++) {
                        // Placeholder records that GameState.placeSpawns overwrites; updateGame
                        // only reads as many as it reports.
                        Board.spriteSlots[i] = new TimedEvent(0, 0, 0, 0, 0, -1L, -1);
                    }
                    break;
                case 8:
                    onExit();
                    break;
                case 9:
                    // Restart request: GameState goes back to state 1 and the updateLevelEnd
                    // sequence starts again from its first step.
                    GameState.reset();
                    GameState.setState(1);
                    Board.flags |= 1;
                    phase = 0;
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws one frame. With rendering on and both rectangles valid, the scene goes into the back
     * buffer and is copied out either whole or as the part of the dirty rectangle inside the play
     * field; otherwise the scene is drawn straight to the screen. Sprites and HUD are painted over
     * it every time, and the dirty rectangle is reset for the next frame.
     */
    public static void render(Graphics graphics)
    {
        if (Board.running && TextScreen.isValidRect(Board.playField) && TextScreen.isValidRect(Board.viewport)) {
            if (backBuffer != null) {
                backGraphics = backBuffer.getGraphics();
                drawScene(backGraphics);
                // Entry 0 of backdrop is cleared after the first buffered draw, so drawEntities
                // skips it from then on.
                backdrop[0] = null;
            }

            // drawScene has just added the whole screen to the viewport, so after a buffered draw
            // this is the whole play field; it is null only when the two do not overlap.
            int[] dirty = TextScreen.intersectRect(Board.playField, Board.viewport);

            if (Board.needRedraw) {
                TextScreen.setClip(graphics, 0, 0, Board.width, Board.height);
                graphics.drawRegion(Board.backBuffer, 0, 0, Board.width, Board.height, 0, 0, 0, 0);
                Board.needRedraw = false;
            } else if (dirty != null) {
                // The rectangle holds edges, so width and height are right minus left and bottom
                // minus top; for example {0, 0, 128, 140} copies a 128 by 140 block to the same
                // place.
                graphics.drawRegion(Board.backBuffer, dirty[0], dirty[1], dirty[2] - dirty[0], dirty[3] - dirty[1], 0, dirty[0], dirty[1], 0);
            }

        } else {
            drawScene(graphics);
        }

        // Sprites and HUD are painted after the background every frame so they stay on top, and
        // the viewport is then reset so the next frame tracks only its own changes.
        App.updateApp();
        drawFrame(graphics);
        resetViewport();
    }

    /**
     * One game step: HUD first, then movement, firing and collisions, then the death or level-end
     * sequence, which only runs in GameState states 3 and 2. The returned state is read after
     * updateGame, which may already have moved state 3 back to 1.
     */
    public static int tick()
    {
        GameState.tick();
        updateHud();

        updateGame();

        int state = GameState.getState();

        if (state == 3 || state == 2) {
            updateLevelEnd();
        }

        return state;
    }

    /**
     * Moves the player's target to a touch inside the play field, flagging a side when the target
     * comes near an edge and clamping it once it would cross. With a field 128 wide and a player
     * 16 wide, a target x of 100 sets hitRight but stays, while 120 is clamped to 112. A touch
     * outside the field clears the touch and stops the player where it is drawn.
     */
    public static void handleDrag()
    {
        if (App.touchInside(Board.playField[0], Board.playField[1], Board.playField[2], Board.playField[3])) {
            player.placeAt(App.touchX, App.touchY);
            player.speed = 6;
            
            // The right side uses a margin of two player widths and is checked first, while the
            // left uses one width, so a target near both edges only sets hitRight.
            if (player.posX + 2*Board.playerWidth >= Board.playField[2]) {
                Board.hitRight = true;
                
                if (player.posX + Board.playerWidth >= Board.playField[2]) {
                    player.posX = Board.playField[2] - Board.playerWidth;
                }
            }
            else if (player.posX - Board.playerWidth <= Board.playField[0]) {
                Board.hitLeft = true;
                
                if (player.posX <= Board.playField[0]) {
                    player.posX = Board.playField[0];
                }
            }
        }
        else if (App.touchOutside(Board.playField[0], Board.playField[1], Board.playField[2], Board.playField[3])) {
            App.clearTouch();
            // Retargets the player to where it is drawn, so a drag that leaves the field stops it
            // there.
            player.placeAt(player.shownX, player.shownY);
        }
    }

    /**
     * Per-tick player and board update. Only in state 1 does it place queued enemy spawns, read
     * touch and keys and fire; in every state it then updates the player animation or ends the
     * respawn, moves effects and background, runs updateSprites and counts down the shield.
     */
    public static void updateGame()
    {
        final long frame = GameState.getFrameCount();

        hitLeft = false;
        hitRight = false;

        if (GameState.getState() == 1) {

            // placeSpawns fills spriteSlots and returns how many to use; the loop also stops at
            // the array length in case the count is larger.
            final int count = GameState.placeSpawns(spriteSlots);

            for (int i = 0; i < spriteSlots.length && i < count; i++) {
                final TimedEvent slot = spriteSlots[i];
                spawnEdgeSprite(slot.kind, slot.offsetX, slot.offsetY, slot.side, slot.path);
            }

            handleDrag();
            
            // Keys move the target 6 pixels in one direction per tick, checked in the order up,
            // down, left, right and clamped to the play field; only the horizontal clamps set
            // hitLeft or hitRight.
            if (App.isUp()) {
                player.posY -= 6;
                if (player.posY <= Board.playField[1]) {
                    player.posY = Board.playField[1];
                }
            } else if (App.isDown()) {
                player.posY += 6;

                if (player.posY + Board.playerHeight >= Board.playField[3]) {
                    player.posY = Board.playField[3] - Board.playerHeight;
                }
            } else if (App.isLeft()) {
                player.posX -= 6;

                if (player.posX <= Board.playField[0]) {
                    player.posX = Board.playField[0];
                    hitLeft = true;
                }
            } else if (App.isRight()) {
                player.posX += 6;
                if (player.posX + playerWidth >= Board.playField[2]) {
                    player.posX = Board.playField[2] - playerWidth;
                    hitRight = true;
                }
            }

            // While the player is against a side edge, background layer 0 is shifted one pixel
            // sideways.
            if (hitLeft) {
                Actor.setPos(0, Actor.getX(0) - 1, Actor.getY(0));
            } else if (hitRight) {
                Actor.setPos(0, Actor.getX(0) + 1, Actor.getY(0));
            }

            // Fires at most once every 5 frames: with lastShotFrame at 100 the next shot comes at
            // frame 105. An empty pool skips the shot without resetting the timer, so it retries
            // on the next tick.
            if (frame - lastShotFrame > 4) {
                final ActorSprite shot = spritePool.acquire();

                if (shot != null) {
                    // Maps the weapon kind to the frame whose width is used to centre the shot; an
                    // unknown kind falls back to frame 0.
                    int shotFrame = 0;
                    switch (weaponLevel) {
                        case 7:
                            shotFrame = 27;
                            break;
                        case 20:
                            shotFrame = 29;
                            break;
                        case 21:
                            shotFrame = 31;
                            break;
                        case 22:
                            shotFrame = 33;
                            break;
                    }

                    // Centres the shot on the player: a player frame 16 wide and a shot frame 4
                    // wide give an offset of 6.
                    final int offsetX = (player.sprite.frameWidth(0) - player.sprite.frameWidth(shotFrame)) / 2;

                    spawnArgs[0] = (short) weaponLevel;
                    spawnArgs[1] = (short) (player.shownX + offsetX);
                    spawnArgs[2] = (short) player.shownY;

                    shot.load(spawnArgs);

                    player.items.addElement(shot);
                    lastShotFrame = frame;
                }
            }
        }
        
        // While the player is dying in state 3 its animation is left to updateLevelEnd; once the
        // respawned player has reached its start point, play resumes in state 1.
        if (GameState.getState() != 3) {
            updatePlayerAnim();
        }
        else if (phase > 2 && player.isAtTarget()) {
            GameState.setState(1);
            phase = 0;
        }

        updateEntities();
        Board.updateSprites();

        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
    }

    /**
     * Drops the back buffer, map data, level sprites, pool and panels, and has ActorSprite and
     * GameState free their level data; afterwards the level must be rebuilt through changeState
     * before updateGame or render touch the lists again.
     */
    public static void releaseResources()
    {
        Board.backBuffer = null;
        Board.backGraphics = null;

        clearAll();
        releaseLevel();

        Board.removedBullets = null;
        Board.removedShots = null;

        ActorSprite.releasePaths();
        GameState.unloadLevel();
    }

    // In state 3 the player loses a life, otherwise the player flies out of the finished level.
    public static void updateLevelEnd()
    {
        // Death sequence: phase 0 starts mode 8, phase 1 waits for it to finish, phase 2 takes a
        // life and either shows screen 15 when lives fall below zero or respawns, and phase 3 is
        // ended by updateGame once the player reaches its start point.
        if (GameState.getState() == 3) {
            if (phase == 0) {
                player.setMode(8, 1);
                phase++;
            } else if (phase == 1 && player.isFinished()) {
                phase++;
            } else if (phase == 2) {
                App.lives--;

                if (App.lives < 0) {
                    App.menuIndex = 0;
                    App.lastScreen = -1;
                    App.messageId = 41;
                    App.messageType = 1;
                    App.showScreen(15);
                } else {
                    player.startAnim(0);
                    // The respawn starts below the screen at y 160 and flies up to two player
                    // heights above the play field's bottom, with 40 ticks of shield and the basic
                    // weapon.
                    player.setPosition((Board.width - Board.playerWidth) / 2, Board.height);
                    player.placeAt(player.posX, Board.playField[3] - 2 * Board.playerHeight);

                    GameState.setEnergy(1000);
                    invincibleTimer = 40;
                    weaponLevel = 7;

                    removeEnemies();
                }

                phase++;
            }
        } else if (phase == 0) {
            player.posX = Board.playField[0] + (Board.playWidth - Board.playerWidth) / 2;
            player.posY = Board.playField[1] + Board.playHeight * 3 / 4;

            removeEnemies();
            phase++;
        } else if (phase == 1 && player.isAtTarget()) {
            player.posY = Board.playField[1] - 2 * Board.playerHeight;
            phase++;
        } else if (phase == 2 && player.isAtTarget()) {
            phase++;
        } else if (phase > 2) {
            // Clearing a level also grants an extra life; the level's points are added to the
            // total and then cleared.
            App.levelsCleared++;
            App.lives++;
            App.showScreen(16);

            App.totalScore += GameState.getPoints();
            App.levelScore = GameState.getPoints();
            App.levelTime = GameState.getPlayTimeSeconds();

            GameState.setPoints(0);
            App.endLevel(true);
        }
    }

    /**
     * Reads the current level's map arrays from its entry in resourcePaths, so the level must be 0
     * to 14; entries 0, 2 and 1 fill mapData, mapAttr and mapTiles.
     */
    public static void loadMap()
    {
        Device.open(resourcePaths[GameState.getLevel()]);

        mapData = Device.readBytes(0);
        mapAttr = Device.readBytes(2);
        mapTiles = Device.readBytes(1);

        Device.close();
    }

    /**
     * Loads the current level's tileset and sets up background layer 0 from the map arrays, so
     * loadMap must run first. The size of tile 0 sets the tile grid used for the 128 by 160
     * screen.
     */
    public static void loadTiles()
    {
        tileset = new Panel();

        Device.open("/15");
        tileset.load(Device.readBytes(resourceIndex[GameState.getLevel()]), 0);

        tileset.setRegion(0, 0, -1, 0);

        Device.close();

        Board.tileWidth = tileset.tileWidth(0);
        Board.tileHeight = tileset.tileHeight(0);

        Actor.init(Board.width, Board.height, Board.tileWidth, Board.tileHeight);

        Actor.setup(0, mapTiles, mapData, mapAttr, tileset, -1, 16, 1, 1);
        Actor.setPos(0, 30, 100);
    }

    /**
     * Level-data step of changeState(3): map arrays first, then the background layer that reads
     * them, then the backdrop and effects.
     */
    public static void loadAll()
    {
        loadMap();
        loadTiles();

        initSprites();
    }

    /**
     * Creates the backdrop sprite and the background effects, then marks the whole screen dirty.
     * The backdrop image follows the level band: 3 for levels 0 to 4, 4 for 5 to 9 and 5 from 10
     * on, so level 7 gets image 4.
     */
    public static void initSprites()
    {
        if (backdrop == null) {
            backdrop = new ActorSprite[1];
        }

        int type = 3;

        if (GameState.getLevel() >= 10) {
            type = 5;
        } else if (GameState.getLevel() >= 5) {
            type = 4;
        }

        short[] args = {
            9,
            0,
            0,
            (short) (type)
        };
        backdrop[0] = new ActorSprite(args);

        // Effect i is placed at y 8 times i, so the 20 effects cover y 0 to 152, each at a random
        // x and colour index.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 10; j++) {
                short[] params = {
                    16,
                    (short) (TextScreen.randomInt(Board.width)),
                    (short) (8 * i),
                    (short) (TextScreen.randomInt(ActorSprite.LINE_COLORS.length - 1))
                };
                effects[i] = new ActorSprite(params);
            }
        }

        setViewport(new int[] {
            0,
            0,
            Board.width,
            Board.height
        });
    }

    /**
     * Steps every effect, marks the backdrop with flag 256 and moves background layer 0 by -1 on
     * y each tick.
     */
    public static void updateEntities()
    {
        for (int i = 0; i < Board.effects.length; i++) {
            final ActorSprite effect = effects[i];

            if (effect != null) {
                effect.step();
            }
        }

        if (Board.backdrop[0] != null) {
            Board.backdrop[0].addFlag(256);
        }

        Actor.setPos(0, Actor.getX(0), Actor.getY(0) - 1);
    }

    /**
     * Draws back to front: the backdrop, background layer 0, then the effects on top.
     */
    public static void drawEntities(Graphics graphics)
    {
        if (Board.backdrop[0] != null) {
            Board.backdrop[0].paint(graphics, 0, 0);
        }

        Actor.draw(graphics, 0);

        for (int i = 0; i < effects.length; i++) {
            final ActorSprite effect = effects[i];

            if (effect != null) {
                effect.paint(graphics, 0, 0);
            }
        }
    }

    /**
     * Marks the whole screen dirty before drawing, so every scene draw makes render copy the full
     * play field.
     */
    private static void drawScene(Graphics graphics)
    {
        setViewport(new int[] {
            0,
            0,
            Board.width,
            Board.height
        });
        drawEntities(graphics);
    }

    /**
     * Frees the backdrop, background layer and map data; releaseResources calls it before
     * releaseLevel.
     */
    private static void clearAll()
    {
        clearBackdrop();

        Actor.clear(0);

        Board.mapData = null;
        Board.mapAttr = null;
        Board.mapTiles = null;
        Board.tileset = null;
    }

    private static void clearBackdrop()
    {
        Board.backdrop = null;
    }

    public static void startGame()
    {
        buildLevel();
    }

    /**
     * Builds the run-time state of a level: the pool of 80 blank sprites, the HUD, the play field
     * above the banner, the player at bottom centre, empty lists, the boss on level 14, the spawn
     * buffer and the drop table. initHud must run before the play field is set because
     * bannerHeight comes from it, and sprites[3] must already be loaded.
     */
    public static void buildLevel()
    {
        spritePool = new ObjectPool(80);

        // Pooled sprites start as kind -1; load gives each its real kind from entry 0 of the
        // arguments when it is acquired.
        final short[] args = { -1, 0, 0 };
        for (int i = 0; i < 80; i++) {
            final ActorSprite sprite = new ActorSprite(args);
            spritePool.release(sprite);
        }

        initHud();

        // With a banner 20 high the play field is {0, 0, 128, 140}.
        Board.playField = new int[] { 0, 0, Board.width, Board.height - bannerHeight };
        Board.playWidth = Board.playField[2] - Board.playField[0];
        Board.playHeight = Board.playField[3] - Board.playField[1];
        
        final short[] playerParams = {
            6,
            (short) (Board.playWidth / 2),
            0
        };

        player = new ActorSprite(playerParams);
        
        player.setMode(0, -1);
        
        Board.playerWidth = player.sprite.frameWidth(0);
        Board.playerHeight = player.sprite.frameHeight(0);

        // The player starts horizontally centred with its bottom on the play field's bottom edge.
        player.setPosition((Board.width - Board.playerWidth) / 2, Board.playField[3] - playerHeight);

        // Levels 5 to 9 use pose 0, all others pose -1.
        if (GameState.getLevel() >= 5 && GameState.getLevel() < 10) {
            player.sprite.setPose(0);
        } else {
            player.sprite.setPose(-1);
        }

        Board.enemies = new Vector(20);
        enemyShots = new Vector(20);
        pickups = new Vector(20);

        Board.startTime = GameState.getFrameCount();
        Board.lastShotFrame = 0;
        Board.weaponLevel = 7;
        Board.lastDropTime = 0;

        // Level 14 starts with a boss of kind 28 from the pool, centred across the play field;
        // kind 28 is never removed for being off screen, so it stays until killed.
        if (GameState.getLevel() == 14) {
            ActorSprite sprite = spritePool.acquire();

            if (sprite != null) {
                sprite.load(new short[]{28, 0, 0, Board.playerSkin, 0});

                final int[] box = sprite.getCurrentBox();
                sprite.setPosition((Board.playWidth - box[2] + box[0]) / 2, sprite.posY);

                enemies.addElement(sprite);
                bossSprite = sprite;
            }
        }

        // spawnArgs is created only here, after the boss load, so nothing above may use it.
        spawnArgs = new short[10];
        initDropTable();
    }

    /**
     * Builds the five HUD sprites over banner panel sprites[3]: the energy bar, a kind 15 sprite
     * near the right edge, the score text at top left, the lives text to the right of the kind 15
     * sprite and a panel frame at the left. Does nothing when the panel is not loaded, leaving
     * hudSprites null.
     */
    private static void initHud()
    {
        final Panel panel = sprites[3];

        if (panel != null) {
            Board.hudSprites = new ActorSprite[5];

            bannerWidth = panel.frameWidth(0);
            bannerHeight = panel.frameHeight(0);

            short[] params = {
                3,
                0,
                0
            };
            Board.hudSprites[0] = new ActorSprite(params);

            // Centres frame 2 of the panel in the banner: with banner height 20 and frame height
            // 8, y is 160 minus 14, or 146, so the bar spans 146 to 154 inside the banner's 140 to
            // 160.
            final int barX = (Board.width - panel.frameWidth(2)) / 2;
            final int barY = Board.height - (panel.frameHeight(0) + panel.frameHeight(2)) / 2;
            Board.hudSprites[0].posX = barX;
            Board.hudSprites[0].posY = barY;
            Board.hudSprites[0].shownX = barX;
            Board.hudSprites[0].shownY = barY;
            Board.hudSprites[0].setIndex(-1);

            params = new short[]{
                15,
                0,
                0
            };

            Board.hudSprites[1] = new ActorSprite(params);

            final int[] box = Board.hudSprites[1].getCurrentBox();
            final int width = box[2] - box[0];
            final int height = box[3] - box[1];

            // Placed three of its own widths from the right edge and centred vertically in the
            // banner.
            Board.hudSprites[1].setPosition(Board.width - 3 * width, Board.height - (bannerHeight + height) / 2);

            params = new short[]{
                14,
                2,
                2,
                -1,
                0
            };

            Board.hudSprites[2] = new ActorSprite(params);

            final int fontHeight = Font.getDefaultFont().getHeight();

            // The lives text sits one and a half widths right of the kind 15 sprite and is centred
            // vertically in the banner by the default font height.
            params = new short[]{
                14,
                (short) (Board.hudSprites[1].posX + 3 * width / 2),
                (short) (Board.height - (bannerHeight + fontHeight) / 2),
                -1,
                0
            };

            Board.hudSprites[3] = new ActorSprite(params);

            params = new short[]{
                18,
                6,
                (short) (Board.height - (bannerHeight + sprites[3].frameHeight(1)) / 2),
                -1,
                0
            };
            Board.hudSprites[4] = new ActorSprite(params);
            Board.hudSprites[4].setSprite(panel);
            Board.hudSprites[4].setIndex(1);
        }
    }

    /**
     * Fills the drop table with seven pickup kinds, each with a number and Integer.MAX_VALUE;
     * pickDropKind polls it to choose what a killed enemy drops, and the pickup loop in
     * updateSprites gives each kind its effect.
     */
    private static void initDropTable()
    {
        dropTable = new Scheduler(7);
        dropTable.setPeriod(0L);

        dropTable.addSlot(34, 5, Integer.MAX_VALUE);
        dropTable.addSlot(32, 5, Integer.MAX_VALUE);
        dropTable.addSlot(41, 3, Integer.MAX_VALUE);
        dropTable.addSlot(42, 1, Integer.MAX_VALUE);
        dropTable.addSlot(43, 7, Integer.MAX_VALUE);
        dropTable.addSlot(44, 9, Integer.MAX_VALUE);
        dropTable.addSlot(33, 3, Integer.MAX_VALUE);
    }

    /**
     * Main collision and lifetime pass, in order: enemies (removal, scoring, drops, firing, boss
     * behaviour, hits from player shots, contact with the player), then deferred removal of hit
     * shots, player shots, the player, the enemy step toggle, enemy shots and pickups. Each list is
     * walked by index with i-- after a removal, so the element that slides into place is not
     * skipped, and every removed sprite goes back to the pool.
     */
    private static final void updateSprites()
    {
        final long frame = GameState.getFrameCount();

        boolean dropItem = false;

        // Drops are allowed once more than 5 seconds have passed since the last one: with
        // lastDropTime 10, from second 16. The value is fixed for the whole pass, so several kills
        // in one tick can each drop.
        if (lastDropTime + 5L < GameState.getPlayTimeSeconds()) {
            dropItem = true;
        }

        final int[] playerBox = player.getCurrentBox();

        int i = 0;

        while (i < enemies.size()) {
            ActorSprite sprite = (ActorSprite) enemies.elementAt(i);

            if (sprite != null) {
                final int[] box = sprite.getCurrentBox();
                final int width = box[2] - box[0];
                final int height = box[3] - box[1];

                // An enemy leaves when its kill animation has finished or it has flown out of the
                // play field; the boss of kind 28 is never dropped for being off screen.
                if ((sprite.hasFlag(512) && sprite.isFinished())
                     || (isOffscreen(sprite) && sprite.kind != 28)) {
                    enemies.removeElement(sprite);
                    spritePool.release(sprite);
                    i--;

                    // Only kills score; enemies leaving off screen give nothing.
                    if (sprite.hasFlag(512)) {
                        int points;

                        switch (sprite.kind) {
                            case 11:
                                points = 50;
                                break;
                            case 23:
                                points = 80;
                                break;
                            case 24:
                                points = 100;
                                break;
                            case 28:
                                points = 2000;
                                break;
                            case 35:
                                points = 150;
                                break;
                            case 36:
                            case 37:
                                points = 200;
                                break;
                            case 38:
                                points = 1000;
                                break;
                            case 39:
                                points = 1500;
                                break;
                            default:
                                points = 30;
                                break;
                        }

                        GameState.addPoints(points);

                        if (dropItem) {
                            ActorSprite newSprite = spritePool.acquire();

                            if (newSprite != null) {
                                spawnArgs[0] = (short) pickDropKind();
                                // The pickup starts at the dead enemy's horizontal centre and top.
                                spawnArgs[1] = (short) (sprite.shownX + width / 2);
                                spawnArgs[2] = (short) sprite.shownY;

                                newSprite.load(spawnArgs);
                                pickups.addElement(newSprite);
                                lastDropTime = GameState.getPlayTimeSeconds();
                            }
                        }
                    }

                } else {

                    // With enemyStepWait alternating, enemies step on every other tick and only
                    // refresh their bounds in between.
                    if (enemyStepWait <= 0) {
                        sprite.step();
                    } else {
                        sprite.updateBounds();
                    }

                    // Only living enemies fire.
                    if (sprite.strength > 0) {

                        switch (sprite.kind) {

                            case 11:
                            case 23:
                            case 24:

                                // Basic enemies fire a kind 25 shot toward the player every 50
                                // frames, and only while their box overlaps the play field.
                                if ((frame % 50) == 0) {
                                    if (TextScreen.intersectRect(Board.playField, box) != null) {
                                        spawnTargetedSprite(25, sprite.shownX + width / 3, sprite.shownY);
                                    }
                                }
                                break;

                            case 28:

                                // Boss behaviour by mode: a finished mode 4 turns into mode 5;
                                // every 300 frames, unless its kill animation has finished, it
                                // enters mode 4; during mode 5 a beam drains energy; in mode 1 it
                                // fires every 50 frames; otherwise a finished animation restarts
                                // animation 1.
                                final boolean finished = sprite.isFinished();
                                final int mode = sprite.getMode();
                                final boolean shooting = mode == 1;
                                final boolean attacking = mode == 4;
                                final boolean hit = isSpriteFinished(sprite);

                                if (attacking && finished) {
                                    sprite.setMode(5, 1);
                                } else if (!hit && (frame % 300) == 0) {

                                    sprite.setMode(4, 1);

                                } else if (mode == 5 && !finished) {

                                    boolean inRange = true;

                                    if (isPlayerDown() || isShielded()) {
                                        inRange = false;
                                    }

                                    if (inRange) {
                                        // The beam is the middle quarter of the boss: with width
                                        // 64 it spans box left plus 24 to box left plus 40, and it
                                        // costs 333 energy on every tick the player's left or
                                        // right edge lies inside it.
                                        final int quarter = width / 4;
                                        final int left = box[0] + (width - quarter) / 2;
                                        final int right = left + quarter;

                                        final int playerLeft = playerBox[0];
                                        final int playerRight = playerBox[2];

                                        if ((playerLeft >= left && playerLeft <= right)
                                             || (playerRight >= left && playerRight <= right)) {
                                            GameState.addEnergy(-333);
                                        }
                                    }

                                } else if (shooting && (frame % 50) == 0) {
                                    // Two shots per volley, one from the left part and one from
                                    // the right part of the boss's bottom edge, each kind chosen
                                    // by TextScreen.randomInt(2) from 29, 30 and 31.
                                    int type = TextScreen.randomInt(2);
                                    ActorSprite shot = spritePool.acquire();

                                    // An empty pool ends the whole boss case for this tick, which
                                    // also skips the kind 33 drop below.
                                    if (shot == null) {
                                        break;
                                    }

                                    switch (type) {
                                        case 0:

                                            spawnArgs[0] = 29;
                                            spawnArgs[1] = (short) (sprite.shownX + width / 5);
                                            spawnArgs[2] = (short) (sprite.shownY + height);
                                            shot.load(spawnArgs);
                                            enemyShots.addElement(shot);

                                            break;

                                        case 1:
                                            spawnArgs[0] = 30;
                                            spawnArgs[1] = (short) (sprite.shownX + width / 3);
                                            spawnArgs[2] = (short) (sprite.shownY + height);
                                            shot.load(spawnArgs);
                                            enemyShots.addElement(shot);
                                            break;

                                        case 2:
                                            spawnArgs[0] = 31;
                                            spawnArgs[1] = (short) (sprite.shownX + width / 4);
                                            spawnArgs[2] = (short) (sprite.shownY + height);
                                            shot.load(spawnArgs);
                                            enemyShots.addElement(shot);
                                            break;
                                    }

                                    type = TextScreen.randomInt(2);

                                    shot = spritePool.acquire();

                                    if (shot == null) {
                                        break;
                                    }

                                    switch (type) {
                                        case 0:

                                            spawnArgs[0] = 29;
                                            spawnArgs[1] = (short) (sprite.shownX + 2 * width / 3);
                                            spawnArgs[2] = (short) (sprite.shownY + height);
                                            shot.load(spawnArgs);
                                            enemyShots.addElement(shot);

                                            break;

                                        case 1:
                                            spawnArgs[0] = 30;
                                            spawnArgs[1] = (short) (sprite.shownX + 4 * width / 5);
                                            spawnArgs[2] = (short) (sprite.shownY + height);
                                            shot.load(spawnArgs);
                                            enemyShots.addElement(shot);
                                            break;

                                        case 2:
                                            spawnArgs[0] = 31;
                                            spawnArgs[1] = (short) (sprite.shownX + 3 * width / 4);
                                            spawnArgs[2] = (short) (sprite.shownY + height);
                                            shot.load(spawnArgs);
                                            enemyShots.addElement(shot);
                                            break;
                                    }

                                } else if (!shooting && !attacking && finished && !hit) {
                                    sprite.startAnim(1);
                                }

                                // Every 80 frames the boss drops a kind 33 pickup below itself,
                                // which restores 166 energy when collected.
                                if ((frame % 80) == 0) {
                                    ActorSprite pickup = spritePool.acquire();

                                    if (pickup != null) {
                                        spawnArgs[0] = 33;
                                        spawnArgs[1] = (short) (sprite.shownX + width / 2);
                                        spawnArgs[2] = (short) (sprite.shownY + height);

                                        pickup.load(spawnArgs);

                                        pickups.addElement(pickup);
                                    }
                                }

                                break;

                            case 35:

                                if ((frame % 50) == 0) {
                                    if (TextScreen.intersectRect(Board.playField, box) != null) {
                                        spawnTargetedSprite(26, sprite.shownX + width / 4, sprite.shownY);
                                    }
                                }
                                break;

                            case 36:
                            case 37:
                            case 38:
                            case 39:

                                if ((frame % 40) == 0) {
                                    if (TextScreen.intersectRect(Board.playField, box) != null) {
                                        // These enemies fire two shots from their bottom edge, at
                                        // one quarter and three quarters of their width, every 40
                                        // frames.
                                        spawnTargetedSprite(26, sprite.shownX + width / 4, box[3]);
                                        spawnTargetedSprite(26, sprite.shownX + 3 * width / 4, box[3]);
                                    }
                                }
                                break;
                        }
                    }

                    int j = 0;

                    // Checks each player shot against this enemy; the loop stops as soon as the
                    // enemy is killed, so the remaining shots pass on to other enemies.
                    while (j < player.items.size() && !sprite.hasFlag(512)) {
                        ActorSprite shot = (ActorSprite) player.items.elementAt(j);

                        if (shot != null) {
                            if (TextScreen.intersects(shot.getCurrentBox(), box)) {
                                boolean hit = true;

                                // The boss only takes hits in the middle third of its width: with
                                // shownX 30 and width 60, shots at x 50 to 70 count. A hit during
                                // mode 1 switches it to mode 2.
                                if (sprite.kind == 28) {
                                    if (shot.shownX < (sprite.shownX + (width / 3))
                                         || shot.shownX > ((sprite.shownX + (2 * width / 3)))) {
                                        hit = false;
                                    } else if (sprite.getMode() == 1) {
                                        sprite.setMode(2, 1);
                                    }
                                }

                                if (hit) {
                                    // Kind 20 takes 2 strength, 21 takes 3, 22 takes 4, and the
                                    // basic kind 7 takes 1.
                                    switch (shot.kind) {
                                        case 20:
                                            sprite.strength -= 2;
                                            break;

                                        case 21:
                                            sprite.strength -= 3;
                                            break;

                                        case 22:
                                            sprite.strength -= 4;
                                            break;

                                        default:
                                            sprite.strength -= 1;
                                            break;
                                    }

                                    // Hit shots are queued and removed after the enemy loop so
                                    // player.items does not change while it is being walked.
                                    removedBullets.addElement(shot);

                                    if (sprite.strength <= 0) {
                                        killSprite(sprite);
                                    } else if (sprite.kind == 28) {
                                        // the boss changes its look once it is below half strength
                                        if (sprite.frame == -1 && sprite.strength < sprite.computeStrength() / 2) {
                                            // If computeStrength gives 60, the change happens once
                                            // strength drops below 30; frame -1 marks it as not
                                            // yet changed.
                                            sprite.frame = 0;
                                        }
                                    }
                                }
                            }
                        }

                        j++;
                    }

                    // Contact with a living enemy kills it unless it is the boss and, while
                    // playing and not already hit, costs 200 energy unless shielded; energy left
                    // under 200 drops to 0, so 350 becomes 150 and then 0.
                    if (TextScreen.intersects(box, playerBox) && sprite.strength > 0) {
                        if (sprite != bossSprite) {
                            killSprite(sprite);
                        }

                        if (!isPlayerDown() && GameState.getState() == 1) {
                            if (!isShielded()) {
                                GameState.addEnergy(-200);
                                if (GameState.getEnergy() < 200) {
                                    GameState.setEnergy(0);
                                }
                            }

                            // The player stops where it is drawn and plays its hit animation, 7
                            // when shielded and 3 otherwise, during which isPlayerDown blocks
                            // further hits.
                            player.addFlag(256);
                            player.posX = player.shownX;

                            player.setMode(playerAnimId(), 2);
                        }
                    }
                }
            }

            i++;
        }

        while (!removedBullets.isEmpty()) {
            final ActorSprite shot = (ActorSprite) removedBullets.elementAt(0);
            player.items.removeElement(shot);
            removedBullets.removeElement(shot);
            spritePool.release(shot);
        }

        i = 0;

        // Player shots step and are released once they reach their target.
        while (i < player.items.size()) {
            final ActorSprite shot = (ActorSprite) player.items.elementAt(i);

            if (shot != null) {
                shot.step();
            }

            if (shot.isAtTarget()) {
                player.items.removeElement(shot);
                spritePool.release(shot);
                i--;
            }

            i++;
        }

        if (player != null) {
            player.step();

            // The player gets flag 256 once it is at its target, unless a hit animation is still
            // playing.
            if (player.isAtTarget() && (!isPlayerDown() || player.isFinished())) {
                player.addFlag(256);
            }
        }

        // Toggles 0 to 1 and 1 to 0, so updateSprites alternates between stepping enemies and only
        // refreshing their bounds.
        if (enemyStepWait <= 0) {
            enemyStepWait = 1;
        } else {
            enemyStepWait--;
        }

        final int points = GameState.getPoints();
        // drawHud replaces this text with the labelled score before painting.
        hudSprites[2].text = String.valueOf(points);

        i = 0;

        while (i < enemyShots.size()) {
            final ActorSprite shot = (ActorSprite) enemyShots.elementAt(i);

            if (shot != null) {
                // The box is taken before the shot moves, so the player check below uses the
                // position from before the step.
                final int[] shotBox = shot.getCurrentBox();

                if ((shot.hasFlag(512) && shot.isFinished())
                     || shot.isAtTarget()) {
                    enemyShots.removeElement(shot);
                    spritePool.release(shot);
                    i--;
                } else {

                    shot.step();

                    if (isOffscreen(shot)) {
                        enemyShots.removeElementAt(i);
                        spritePool.release(shot);
                        i--;
                    } else if (TextScreen.intersects(shotBox, playerBox)
                         && !isPlayerDown()
                         && GameState.getState() == 1) {

                        // Damage by shot kind: 25 costs 50, 26 costs 83, 27 costs 125 and 29 to 31
                        // cost 200, other kinds cost nothing. Energy left under 166 drops to 0, so
                        // 200 hit by a kind 26 shot becomes 117 and then 0.
                        if (!isShielded()) {
                            switch (shot.kind) {
                                case 25:
                                    GameState.addEnergy(-50);
                                    break;

                                case 26:
                                    GameState.addEnergy(-83);
                                    break;

                                case 27:
                                    GameState.addEnergy(-125);
                                    break;

                                case 29:
                                case 30:
                                case 31:
                                    GameState.addEnergy(-200);
                                    break;
                            }

                            if (GameState.getEnergy() < 166) {
                                GameState.setEnergy(0);
                            }
                        }

                        // The shot is used up even when the shield blocks the damage, and the
                        // player still plays its hit animation.
                        enemyShots.removeElementAt(i);
                        spritePool.release(shot);
                        i--;

                        player.setMode(playerAnimId(), 2);
                        player.addFlag(256);

                        player.posX = player.shownX;
                    }
                }
            }

            i++;
        }

        i = 0;

        while (i < pickups.size()) {
            final ActorSprite pickup = (ActorSprite) pickups.elementAt(i);

            if (pickup != null) {
                final int[] pickupBox = pickup.getCurrentBox();

                if ((pickup.hasFlag(512) && pickup.isFinished())
                     || pickup.isAtTarget()) {
                    pickups.removeElement(pickup);
                    spritePool.release(pickup);
                    i--;
                } else {
                    pickup.step();

                    // Pickups take effect on touch, whatever the state and even while the player
                    // is hit.
                    if (TextScreen.intersects(pickupBox, playerBox)) {
                        switch (pickup.kind) {

                            case 32: {

                                // Each weapon pickup raises the shot kind one step; at 22 it stays
                                // there.
                                switch (weaponLevel) {
                                    case 7:
                                        weaponLevel = 20;
                                        break;
                                    case 20:
                                        weaponLevel = 21;
                                        break;
                                    case 21:
                                        weaponLevel = 22;
                                        break;
                                }

                                break;
                            }

                            case 33:
                                GameState.addEnergy(166);
                                break;

                            case 34:
                                // Kind 34 kills every enemy except the boss kinds.
                                removeEnemies();
                                break;

                            case 41:
                                // Kind 41 gives 200 ticks of shield.
                                invincibleTimer = 200;
                                break;

                            case 42:
                                GameState.addPoints(50);
                                break;

                            case 43:
                                GameState.addPoints(150);
                                break;

                            case 44:
                                GameState.addPoints(200);
                                break;
                        }

                        pickups.removeElementAt(i);
                        spritePool.release(pickup);
                        i--;
                    }
                }
            }

            i++;
        }
    }

    /**
     * Refreshes the energy bar frame, marks two HUD sprites with flag 256 and steps all of them;
     * hudSprites must exist, so buildLevel must have found the banner panel.
     */
    private static void updateHud()
    {
        updateBar();

        Board.hudSprites[1].addFlag(256);
        Board.hudSprites[4].addFlag(256);

        for (int i = 0; i < Board.hudSprites.length; i++) {
            if (hudSprites[i] != null) {
                hudSprites[i].step();
            }
        }
    }

    public static void drawFrame(Graphics graphics)
    {
        drawSprites(graphics);
    }

    /**
     * Paints back to front: enemy shots, enemies, player shots, the player and pickups, then
     * resets the clip to the full screen and paints the HUD on top.
     */
    public static void drawSprites(Graphics graphics)
    {
        graphics.setClip(0, 0, Board.width, Board.height);

        int i = 0;

        while (i < enemyShots.size()) {
            final ActorSprite shot = (ActorSprite) enemyShots.elementAt(i);

            if (shot != null) {
                shot.paint(graphics, 0, 0);
            }

            i++;
        }

        i = 0;

        while (i < enemies.size()) {
            final ActorSprite sprite = (ActorSprite) enemies.elementAt(i);

            if (sprite != null) {
                sprite.addFlag(256);
                sprite.paint(graphics, 0, 0);
            }

            i++;
        }

        if (player != null) {

            i = 0;

            while (i < player.items.size()) {
                final ActorSprite shot = (ActorSprite) player.items.elementAt(i);

                if (shot != null) {
                    shot.addFlag(256);
                    shot.paint(graphics, 0, 0);
                }

                i++;
            }

            player.addFlag(256);
            player.paint(graphics, 0, 0);
        }

        i = 0;

        while (i < pickups.size()) {
            final ActorSprite pickup = (ActorSprite) pickups.elementAt(i);

            if (pickup != null) {
                pickup.paint(graphics, 0, 0);
            }

            i++;
        }

        graphics.setClip(0, 0, Board.width, Board.height);
        drawHud(graphics);
    }

    /**
     * Sets the score and lives texts just before painting, then draws the banner panel across the
     * bottom of the screen and the HUD sprites over it.
     */
    private static void drawHud(Graphics graphics)
    {
        if (hudSprites[2] != null) {
            hudSprites[2].text = TextScreen.getText(47) + ": " + GameState.getPoints();
        }

        if (hudSprites[3] != null) {
            hudSprites[3].text = "" + App.lives;
        }

        Actor.drawPanel(graphics, Board.sprites[3], 0, Board.height - Board.bannerHeight, Board.width, 0, 0, 0, false);

        for (int i = 0; i < Board.hudSprites.length; i++) {
            if (Board.hudSprites[i] != null) {
                Board.hudSprites[i].paint(graphics, 0, 0);
            }
        }
    }

    private static void releaseLevel()
    {
        clearLevelData();
    }

    /**
     * Drops every level list, the pool and the spawn buffer and unloads the level's panels; the
     * menu must be loaded again through changeState(1) before another level is built.
     */
    private static void clearLevelData()
    {
        Board.hudSprites = null;
        player = null;
        Board.enemies = null;
        Board.enemyShots = null;
        Board.pickups = null;
        Board.bossSprite = null;
        spritePool = null;
        Board.spawnArgs = null;
        Board.dropTable = null;

        unloadSprite(3);
        unloadSprite(14);
        unloadSprite(4);
        unloadSprite(5);
        unloadSprite(6);
        unloadSprite(7);
        unloadSprite(8);
        unloadSprite(9);
        unloadSprite(10);
        unloadSprite(11);
        unloadSprite(12);
        unloadSprite(13);
        unloadSprite(16);
        unloadSprite(17);
    }

    public static void onPause()
    {
    }

    /**
     * Loads the panels the level needs, replaces part 0 of panel 4 with entry 18 of resource /1,
     * and adds one more panel on levels 4, 9 and 14, with panel 17 on level 14 also getting part 0
     * from entry 19. Panels already loaded are kept, and any failure is swallowed.
     */
    public static void loadPanels()
    {
        try {
            loadSpriteSet(3);
            loadSpriteSet(4);
            loadSpriteSet(16);
            loadSpriteSet(5);
            loadSpriteSet(6);
            loadSpriteSet(7);
            loadSpriteSet(8);
            loadSpriteSet(9);
            loadSpriteSet(10);
            loadSpriteSet(11);

            Device.open("/1");

            sprites[4].setPart(0, Device.readBytes(18));

            Device.close();

            final int level = GameState.getLevel();

            if (level == 4) {
                loadSpriteSet(12);
            } else if (level == 9) {
                loadSpriteSet(13);
            } else if (level == 14) {
                loadSpriteSet(17);

                Device.open("/1");

                sprites[17].setPart(0, Device.readBytes(19));

                Device.close();
            }

            Panel.flushAll();

        } catch (Exception e) {
        }
    }

    public static void onResume()
    {
    }

    /**
     * Creates the 20-entry table on first use and reads entry index of resource /1 into a new
     * Panel only when that slot is empty, so repeated calls read nothing; index must be below 20.
     */
    public static void loadSpriteSet(int index)
    {
        if (sprites == null) {
            sprites = new Panel[20];
        }

        if (sprites[index] == null) {
            Device.open("/1");

            sprites[index] = new Panel();
            sprites[index].load(Device.readBytes(index), 0);

            Device.close();
        }
    }

    /**
     * Releases and clears one panel; a missing table or empty slot is ignored.
     */
    public static void unloadSprite(int index)
    {
        if (sprites != null && sprites[index] != null) {
            sprites[index].release();
            sprites[index] = null;
        }
    }

    public static void onExit()
    {
    }

    /**
     * Grows the dirty rectangle in place by its union with the given left, top, right, bottom box.
     */
    public static void setViewport(int[] box)
    {
        TextScreen.unionRect(Board.viewport, box, Board.viewport);
    }

    /**
     * Sets the dirty rectangle inverted, with left 128 and top 160 beyond right 0 and bottom 0, at
     * the end of each frame and on a full redraw.
     */
    public static void resetViewport()
    {
        Board.viewport = new int[] { Board.width, Board.height, 0, 0 };
    }

    /**
     * Marks every HUD sprite, resets the dirty rectangle and sets whether the next render copies
     * the whole back buffer.
     */
    public static void setFullRedraw(boolean redraw)
    {
        for (int i = 0; i < hudSprites.length; i++) {
            if (hudSprites[i] != null) {
                hudSprites[i].addFlag(256);
            }
        }

        resetViewport();
        Board.needRedraw = redraw;
    }

    /**
     * Maps energy to a bar frame in steps of 1000/26 energy: 1000 gives frame 28, 500 gives 15 and
     * 0 gives 2.
     */
    protected static void updateBar()
    {
        final int index = GameState.getEnergy() * 26 / 1000 + 2;

        Board.hudSprites[0].setIndex(index);
        Board.hudSprites[0].addFlag(256);
    }

    /**
     * Takes a pooled sprite, loads it as the given kind with a random start animation, then places
     * it outside one edge of the play field chosen by side and sends it across: 0 and 1 enter from
     * the top and fall straight down, 2 enters from the right going left, 3 from the left going
     * right. offsetX and offsetY offset the start, other side values leave position and target at
     * 0, and kinds 28, 38 and 39 are remembered in bossSprite.
     */
    public static void spawnEdgeSprite(int kind, int offsetX, int offsetY, int side, int path)
    {
        int x = 0;
        int y = 0;
        int targetX = 0;
        int targetY = 0;

        final ActorSprite actor = spritePool.acquire();

        if (actor == null) {
            return;
        }

        // Position 0 is loaded first because the box size is needed to place the sprite; entries 4
        // and 5 are set here, while entry 3 keeps whatever an earlier spawn left.
        spawnArgs[0] = (short) kind;
        spawnArgs[1] = (short) x;
        spawnArgs[2] = (short) (y);
        spawnArgs[4] = playerSkin;
        spawnArgs[5] = 0;

        actor.load(spawnArgs);
        actor.startAnim(TextScreen.randomInt(actor.sprite.animCount() - 1));

        final int[] box = actor.getCurrentBox();
        final int boxWidth = box[2] - box[0];
        final int boxHeight = box[3] - box[1];
        
        switch (side) {
            case 0:
            case 1:
                x = offsetX;
                // Starts three quarters of its height above the top, pushed down by offsetY, and
                // is pulled in from the right edge if it would stick out: with width 24 and
                // offsetX 120 it starts at x 104. Its target is one height below the bottom.
                y = Board.playField[1] - 3 * boxHeight / 4 + offsetY;
                
                if (x + boxWidth > Board.playField[2]) {
                    x = Board.playField[2] - boxWidth;
                }
                
                targetX = x;
                targetY = (Board.playField[3] + boxHeight);
                break;

            case 2:
                // Starts with a quarter of its width inside the right edge plus offsetX and heads
                // to one width past the left edge.
                x = Board.playField[2] - boxWidth / 4 + offsetX;
                y = offsetY;
                targetX = (Board.playField[0] - boxWidth);
                targetY = y;
                break;

            case 3:
                x = Board.playField[0] - 3 * boxWidth / 4 + offsetX;
                y = offsetY;
                targetX = (Board.playField[2] + boxWidth);
                targetY = y;
                break;
        }

        actor.shownX = x;
        actor.shownY = y;
        actor.posX = targetX;
        actor.posY = targetY;
        actor.beginPath(path);

        enemies.addElement(actor);
        
        if (actor.kind == 38 
                 || actor.kind == 39 
                 || actor.kind == 28) {
            bossSprite = actor;
        }
    }

    /**
     * Fires an enemy shot of the given kind from the given point along the line through the
     * player's current position, extended far past it so the shot keeps going until it leaves the
     * field. The offset is scaled by 160 divided by the smaller of the two distances, plus one: dx
     * 30 and dy 60 give factor 6, a target 180 across and 360 down. If the player is exactly level
     * with or in line above or below the start, the smaller distance is 0 and the shot is released
     * instead of fired.
     */
    public static void spawnTargetedSprite(int kind, int initialX, int initialY)
    {

        final ActorSprite actor = spritePool.acquire();

        if (actor == null) {
            return;
        }

        spawnArgs[0] = (short) kind;
        spawnArgs[1] = (short) initialX;
        spawnArgs[2] = (short) initialY;

        actor.load(spawnArgs);

        final int distLimit = Math.max(Board.width, Board.height);

        final int dx = player.shownX - actor.shownX;
        final int dy = player.shownY - actor.shownY;
        final int minDist = Math.min(Math.abs(dx), Math.abs(dy));

        if (minDist != 0) {
            final int factor = (distLimit / minDist) + 1;
            actor.posX = actor.shownX + dx * factor;
            actor.posY = actor.shownY + dy * factor;

            enemyShots.addElement(actor);
        } else {
            spritePool.release(actor);
        }
    }

    /**
     * A sprite counts as gone only when its box no longer overlaps the play field and it is moving
     * away past that edge: one moving up is gone once its y is at or above the top. A sprite still
     * outside and heading in, such as a fresh spawn, is kept.
     */
    public static boolean isOffscreen(ActorSprite actor)
    {
        if (TextScreen.intersectRect(Board.playField, actor.getCurrentBox()) != null) {
            return false;
        }

        return (actor.shownY > actor.posY && actor.shownY <= Board.playField[1])
                || (actor.shownY < actor.posY && actor.shownY >= Board.playField[3])
                || (actor.shownX > actor.posX && actor.shownX <= Board.playField[0])
                || (actor.shownX < actor.posX && actor.shownX >= Board.playField[2]);
    }
    
    // player specifics
    private static boolean isShielded()
    {
        return invincibleTimer > 0;
    }

    /**
     * Chooses the player's animation from movement and shield: moving or pushed left gives 1 (5
     * shielded), right gives 2 (6 shielded), standing gives 0 (4 shielded). While a hit or mode 8
     * animation is still playing it changes nothing, and it only calls setMode on a change so the
     * animation is not restarted every tick.
     */
    private static void updatePlayerAnim() {
        final boolean shielded = isShielded();
        int animId = 0;
        
        if (isPlayerDown() || player.getMode() == 8) {
            if (!player.isFinished()) {
                return;
            }
        }
        
        if (player.shownX > player.posX || hitLeft) {
            if (shielded) {
                animId = 5;
            } else {
                animId = 1;
            }
        } else if (player.shownX < player.posX || hitRight) {
            if (shielded) {
                animId = 6;
            } else {
                animId = 2;
            }
        } else if (shielded) {
            animId = 4;
        } else {
            animId = 0;
        }

        if (player.getMode() != animId) {
            player.setMode(animId, -1);
        }
    }

    private static int pickDropKind() {
        return dropTable.poll();
    }

    /**
     * Kills every enemy except kinds 28, 38 and 39; the killed ones stay listed until
     * updateSprites sees their kill animation finish, and they still score then.
     */
    private static void removeEnemies() {
        int i = 0;

        while (i < enemies.size()) {
            final ActorSprite actor = (ActorSprite) enemies.elementAt(i);

            if (actor.kind != 28
                    && actor.kind != 38
                    && actor.kind != 39) {
                killSprite(actor);
            }

            i++;
        }
    }

    /**
     * Kill animation mode per kind: 3 for the boss of kind 28, 1 for kinds 35, 36, 38 and 39, and
     * 0 for all others, including 37.
     */
    private static int killAnimOf(final int kind) {
        int mode = 0;

        switch (kind) {
            case 28:
                mode = 3;
                break;

            case 35:
            case 36:
            case 38:
            case 39:
                mode = 1;
                break;
        }

        return mode;
    }

    /**
     * Starts the kill animation and marks the sprite with flag 512 and zero strength, so hit and
     * contact checks that need strength above 0 skip it; all but the boss switch to panel 5 first.
     */
    private static void killSprite(final ActorSprite actor) {
        if (actor.kind != 28) {
            actor.setSprite(Board.sprites[5]);
        }
        
        final int mode = killAnimOf(actor.kind);

        actor.setMode(mode, 1);
        actor.addFlag(512);
        actor.strength = 0;
    }

    /**
     * True when the sprite is in its kill animation and that animation has finished; the boss
     * logic uses it to stop starting new attacks.
     */
    public static boolean isSpriteFinished(final ActorSprite actor) {
        return actor.getMode() == killAnimOf(actor.kind) && actor.isFinished();
    }

    /**
     * The player counts as down while in hit mode 3 or 7.
     */
    private static boolean isPlayerDown() {
        final int mode = player.getMode();
        return mode == 3 || mode == 7;
    }

    private static int playerAnimId() {
        return isShielded() ? 7 : 3;
    }
}
