/**
 * Keeps the game's progress in static fields shared by every caller (level, state, points, energy,
 * frame count and play time), plus the spawn table and edge occupancy flags of the loaded level.
 * startLevel resets progress and sets the level; loadLevel then builds that level's spawn table
 * and fresh occupancy flags, and unloadLevel drops them again. Each tick call counts a frame, adds
 * elapsed play time and decides whether the level is won, by points or by a finished boss sprite,
 * or lost when energy runs out. placeSpawns copies the spawns that are due into a caller's array,
 * picking a side for each and snapping its position to a free cell along that side through
 * placeSpawn.
 */
public class GameState {
    /* Game progress */
    private static long frameCount = 0;         // number of times tick() has run
    private static int level = 0;               // current level
    /**
     * Written by tick (2 and 3), startLevel (0) and reset (-1); setState can store any value.
     */
    private static int state = -1;              // state: -1 not started, 0 game running, 2 level won, 3 level lost
    private static int points = 0;              // number of points collected
    private static long playTime = 0;           // total time spent playing in ms
    private static long lastTickTime = -1;      // the time playTime was last updated, or -1 when not yet set
    private static boolean paused = false;      // paused state
    /**
     * Only reset sets it back to 0; tick never clears it.
     */
    private static int stateChanged = 0;        // set to 1 when the level has been won or lost
    private static int previousLevel = 0;       // previous level
    /**
     * setEnergy keeps it within 0 to 1000, and tick marks the level lost once it reaches 0.
     */
    private static int energy = 1000;			// energy level
    
    /**
     * Indexed by level, 15 entries for levels 0 to 14. The 0 entries sit at levels 4, 9 and 14,
     * which tick ends by the boss sprite rather than by points; getScoreThreshold still returns 0
     * for them.
     */
    private static final int[] scoreThresholds = {
        // points needed to advance to next level
        6000, 8000, 10000, 12000, 0, 8000, 10000, 12000, 14000, 0, 10000, 12000, 14000, 16000, 0
    };

    /**
     * Indexed by level like scoreThresholds and read here only through getDelay.
     */
    private static final int[] delays = {
        // delays for the various levels
        360, 360, 360, 360, 360, 360, 360, 400, 400, 400, 400, 450, 450, 450, 450
    };

    /* Level-specific data */
    private static TimedEvent[] spawns;
    /**
     * One row of three flags per side 0 to 3, marking which edge cells placeSpawn has handed out
     * since the last clear.
     */
    private static boolean[][] occupied;
    /**
     * Scratch box shared by every placeSpawns call, so its contents only mean something during
     * that call.
     */
    private static int[] spawnBox;
    /**
     * Cell step along the edge for sides 0 and 1, while spawnHeight is the step for every other
     * side; both are 0 until loadLevel first runs.
     */
    private static int spawnWidth;
    private static int spawnHeight;
    /**
     * Counts down on each placeSpawns call that places nothing; at 0 or below the next call clears
     * occupied.
     */
    private static long clearCountdown;
    
    /**
     * Builds the spawn table for the current value of level, so a new level must be set by
     * startLevel first. A level outside 0 to 14 matches no branch and leaves spawns as it was,
     * which is null after unloadLevel. maxSize scales the offset arguments: with a 640 by 480
     * board, maxSize / 8 is 80 and maxSize * 2 / 8 is 160.
     */
    public static void loadLevel() {
        int maxSize = Math.max(Board.width, Board.height);
        spawnWidth = 42;
        spawnHeight = 40;

        if (level == 0) {
            spawns = new TimedEvent[] {
                new TimedEvent(11, 0, 0, -99, -1, 100, -1),
                new TimedEvent(11, 0, 0, -99, -1, 125, -1),
                new TimedEvent(11, 0, 0, -99, -1, 150, -1),
                new TimedEvent(11, 0, 0, -99, -1, 175, -1),
            };
        } else if (level == 1) {
            spawns = new TimedEvent[] {
                new TimedEvent(11, 0, 0, -99, -1, 100, -1),
                new TimedEvent(11, 0, 0, -99, -1, 125, -1),
                new TimedEvent(11, 0, 0, 1, -1, 150, -1),
                new TimedEvent(11, -maxSize / 8, -maxSize / 8, -96, -1, 150, -1),
                new TimedEvent(11, maxSize * 2 / 8, 0, -96, -1, 150, -1),
            };
        } else if (level == 2) {
            spawns = new TimedEvent[] {
                new TimedEvent(11, 0, 0, 1, -1, 150, -1),
                new TimedEvent(11, -maxSize / 8, -maxSize / 8, -96, -1, 150, -1),
                new TimedEvent(11, maxSize * 2 / 8, 0, -96, -1, 150, -1),
                new TimedEvent(11, 0, 0, 1, -1, 160, -1),
                new TimedEvent(11, -maxSize / 8, -maxSize / 8, -96, -1, 170, -1),
                new TimedEvent(11, maxSize * 2 / 8, 0, -96, -1, 170, -1),
                new TimedEvent(11, 0, 0, -99, -1, 100, -1),
                new TimedEvent(11, 0, 0, -99, -1, 125, -1),
                new TimedEvent(11, 0, 0, -99, -1, 150, -1),
            };
        } else if (level == 3) {
            spawns = new TimedEvent[] {
                new TimedEvent(36, 0, 0, -99, -1, 200, -1),
                new TimedEvent(36, 0, 0, -99, -1, 250, -1),
                new TimedEvent(11, 0, 0, -99, -1, 100, -1),
                new TimedEvent(11, 0, 0, -99, -1, 125, -1),
                new TimedEvent(11, 0, 0, -99, -1, 150, -1),
            };
        } else if (level == 4) {
            spawns = new TimedEvent[] {
                new TimedEvent(24, 0, 0, -99, -1, 200, -1),
                new TimedEvent(36, 0, 0, -99, -1, 250, -1),
                new TimedEvent(11, 0, 0, 1, -1, 130, -1),
                new TimedEvent(11, -maxSize / 8, -maxSize / 8, -96, -1, 130, -1),
                new TimedEvent(11, maxSize * 2 / 8, 0, -96, -1, 130, -1),
                new TimedEvent(11, 0, 0, 1, -1, 140, -1),
                new TimedEvent(11, -maxSize / 8, -maxSize / 8, -96, -1, 150, -1),
                new TimedEvent(11, maxSize * 2 / 8, 0, -96, -1, 150, -1),
                new TimedEvent(38, 0, 0, 1, -1, 50, 1)
            };
        } else if (level == 5) {
            spawns = new TimedEvent[] {
                new TimedEvent(11, 0, 0, -99, -1, 100, -1),
                new TimedEvent(11, 0, 0, -99, -1, 125, -1),
                new TimedEvent(11, 0, 0, -99, -1, 150, -1),
                new TimedEvent(36, 0, 0, -99, -1, 200, -1),
                new TimedEvent(36, 0, 0, -99, -1, 250, -1),
                new TimedEvent(11, 0, 0, 1, -1, 120, -1),
                new TimedEvent(11, -maxSize / 8, -maxSize / 8, -96, -1, 120, -1),
                new TimedEvent(11, maxSize * 2 / 8, 0, -96, -1, 120, -1),
            };
        } else if (level == 6) {
            spawns = new TimedEvent[] {
                new TimedEvent(23, 0, 0, -99, 0, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 5, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 6, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 7, 150, -1),
                new TimedEvent(11, 0, 0, -99, -1, 100, -1),
                new TimedEvent(11, 0, 0, -99, -1, 125, -1),
                new TimedEvent(24, 0, 0, -99, -1, 200, -1),
                new TimedEvent(36, 0, 0, -99, -1, 250, -1),
            };
        } else if (level == 7) {
            spawns = new TimedEvent[] {
                new TimedEvent(35, 0, 0, -99, -1, 50, -1),
                new TimedEvent(35, 0, 0, -99, -1, 75, -1),
                new TimedEvent(35, 0, 0, -99, -1, 150, -1),
                new TimedEvent(35, 0, 0, -99, -1, 150, -1),
            };
        } else if (level == 8) {
            spawns = new TimedEvent[] {
               new TimedEvent(35, 0, 0, -99, -1, 50, -1),
               new TimedEvent(35, 0, 0, -99, -1, 50, -1),
               new TimedEvent(35, 0, 0, -99, -1, 100, -1),
               new TimedEvent(35, 0, 0, -99, -1, 110, -1),
               new TimedEvent(35, 0, 0, -99, -1, 180, -1),
               new TimedEvent(35, 0, 0, -99, -1, 185, -1),
            };
        } else if (level == 9) {
            spawns = new TimedEvent[] {
               new TimedEvent(35, 0, 0, -99, -1, 50, -1),
               new TimedEvent(35, 0, 0, -99, -1, 75, -1),
               new TimedEvent(35, 0, 0, -99, -1, 150, -1),
               new TimedEvent(35, 0, 0, -99, -1, 150, -1),
               new TimedEvent(39, 0, 0, 1, -1, 50, 1),
            };
        } else if (level == 10) {
            spawns = new TimedEvent[] {
                new TimedEvent(23, 0, 0, -99, 0, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 5, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 6, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 7, 150, -1),
                new TimedEvent(23, 0, 0, -99, 0, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 5, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 6, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 7, 150, -1),
                new TimedEvent(36, 0, 0, -99, -1, 200, -1),
                new TimedEvent(36, 0, 0, -99, -1, 250, -1),
            };
        } else if (level == 11) {
            spawns = new TimedEvent[] {
                new TimedEvent(36, 0, 0, -99, -1, 200, -1),
                new TimedEvent(36, 0, 0, -99, -1, 250, -1),
                new TimedEvent(11, 0, 0, 1, -1, 100, -1),
                new TimedEvent(11, -maxSize / 8, -maxSize / 8, -96, -1, 100, -1),
                new TimedEvent(11, maxSize * 2 / 8, 0, -96, -1, 100, -1),
                new TimedEvent(24, 0, 0, -99, -1, 150, -1),
                new TimedEvent(24, 0, 0, -99, -1, 155, -1),
            };
        } else if (level == 12) {
            spawns = new TimedEvent[] {
                new TimedEvent(23, 0, 0, -99, 0, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 5, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 6, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 7, 150, -1),
                new TimedEvent(23, 0, 0, -99, 0, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 5, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 6, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 7, 150, -1),
                new TimedEvent(36, 0, 0, -99, -1, 200, -1),
                new TimedEvent(36, 0, 0, -99, -1, 250, -1),
            };
        } else if (level == 13) {
            spawns = new TimedEvent[] {
                new TimedEvent(23, 0, 0, -99, 0, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 5, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 6, 150, -1),
                new TimedEvent(23, maxSize / 8, maxSize / 8, -95, 7, 150, -1),
                new TimedEvent(36, 0, 0, -99, -1, 200, -1),
                new TimedEvent(36, 0, 0, -99, -1, 250, -1),
                new TimedEvent(24, 0, 0, -99, -1, 150, -1),
                new TimedEvent(24, 0, 0, -99, -1, 175, -1),
                new TimedEvent(11, 0, 0, 1, -1, 180, -1),
                new TimedEvent(11, -maxSize / 8, -maxSize / 8, -96, -1, 180, -1),
                new TimedEvent(11, maxSize * 2 / 8, 0, -96, -1, 180, -1),
            };
        } else if (level == 14) {
            spawns = new TimedEvent[] {
                    new TimedEvent(37, 0, 0, -99, -1, 200, -1),
                    new TimedEvent(37, 0, 0, -99, -1, 300, -1),
            };
        }

		// Fresh arrays on every load, so edge cells taken in the previous level do not carry over.
		occupied = new boolean[4][];
		for (int i = 0; i < occupied.length; i++) {
			occupied[i] = new boolean[3];
		}
		spawnBox = new int[4];
        // Zero makes the first placeSpawns call clear the flags and start the countdown at 40.
        clearCountdown = 0;
    }
    
    /**
     * Only the per-level arrays are dropped; progress fields and the cell sizes keep their values.
     */
    public static void unloadLevel() {
        spawns = null;
        occupied = null;
        spawnBox = null;
    }
    
    /**
     * Resets progress for a fresh attempt but leaves level, previousLevel and the loaded spawn
     * data as they are.
     */
    public static final void reset() {
        frameCount = 0;
        state = -1;
        points = 0;
        stateChanged = 0;
        energy = 1000;
        playTime = 0;
        lastTickTime = -1;
        paused = false;
    }

    /**
     * reset runs first, so its state of -1 is replaced by 0 here. loadLevel reads level, so it has
     * to be called after this to get the spawns of newLevel.
     */
    public static final void startLevel(int newLevel) {
        reset();
        previousLevel = level;
        level = newLevel;
        state = 0;
    }

    public static int getLevel() {
        return level;
    }

    public static void setPoints(int v) {
        points = v;
    }
    
    public static int getPoints() {
        return points;
    }
    
    public static void addPoints(int v) {
        points += v;
    }
    
	/**
	 * Clamps to 0..1000: 1200 is stored as 1000 and -50 as 0.
	 */
	public static void setEnergy(int v) {
		energy = v;
		if (energy > 1000) {
			energy = 1000;
		} else if (energy < 0) {
			energy = 0;
		}
	}
	
	/**
	 * Goes through setEnergy so the sum is clamped the same way; with energy 950, addEnergy(100)
	 * leaves 1000.
	 */
	public static void addEnergy(int v) {
		setEnergy(getEnergy() + v);
	}
	
	public static int getEnergy() {
		return energy;
	}

    public static long getFrameCount() {
        return frameCount;
    }

    public static void setState(int v) {
        state = v;
    }

    public static int getState() {
        return state;
    }

    /**
     * Returns -1 for levels 15 and up; level must not be negative, since only the upper bound is
     * checked.
     */
    public static int getScoreThreshold(int level) {
        if (level < scoreThresholds.length) {
            return scoreThresholds[level];
        }
        return -1;
    }

    /**
     * Truncates, so 2999 ms reads as 2 seconds. Because tick adds time only in chunks of over a
     * second, the value can trail real play time by about a second.
     */
    public static int getPlayTimeSeconds() {
        return (int)(playTime / 1000);
    }

    /**
     * Same lookup rule as getScoreThreshold: -1 past the table, and level must not be negative.
     */
    public static int getDelay(int level) {
        if (level < delays.length) {
            return delays[level];
        }
        return -1;
    }

    /**
     * Pausing sets lastTickTime to -1, so the first tick after resuming restarts the clock at that
     * moment and the paused time is not counted; time gathered since the last playTime update is
     * not counted either. Unpausing leaves lastTickTime alone.
     */
    public static void setPaused(boolean p) {
        paused = p;
        if (paused) {
            lastTickTime = -1;
        }
    }

    /**
     * The checks run on every unpaused call and rewrite state each time a condition holds, so a
     * won or lost state keeps being set on later ticks.
     */
    public static void tick() {
        if (paused) {
            return;
        }

        frameCount++;
        long now = System.currentTimeMillis();
        // The first tick after reset or a pause only sets the clock, so it adds no time.
        if (lastTickTime < 0) {
            lastTickTime = now;
        }
        long timeDiff = now - lastTickTime;
        // Time is added only once more than 1000 ms have gathered: with ticks every 400 ms, the
        // third tick after the clock was set adds 1200 ms and restarts from there.
        if (timeDiff > 1000) {
            playTime += timeDiff;
            lastTickTime = now;
        }

        // Levels 4, 9 and 14 are won by the boss sprite finishing, the others by reaching their
        // score threshold; a level outside 0 to 14 matches no case and can only be lost here.
        switch(level) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
                // On level 0 the threshold is 6000, so 6000 points or more win.
                if (level < scoreThresholds.length && points >= scoreThresholds[level]) {
                    state = 2;
                    stateChanged = 1;
                }
                break;

            case 4:
            case 9:
            case 14:
                if (Board.bossSprite != null && Board.isSpriteFinished(Board.bossSprite)) {
                    state = 2;
                    stateChanged = 1;
                }
                break;
        }

        // Runs after the win check, so if energy is 0 on the tick that a win is reached, the level
        // ends as lost.
        if (energy <= 0) {
            state = 3;
            stateChanged = 1;
        }
    }

    /**
     * Fills places from the front with the due spawns, positioned for their side, and returns how
     * many were filled, or -1 for a null or empty array. Entries of places must be non-null, as
     * they are written in place; entries past the returned count are left untouched.
     */
    public static int placeSpawns(TimedEvent[] places) {
        if (places == null || places.length == 0) {
            return -1;
        }

        int placed = 0;
        int lastSide = -99;
        int lastX = 0;
        int lastY = 0;

    	// clearCountdown counts calls without a spawn. The occupied cells are cleared only after
    	// about 40 calls in a row place nothing, because any placement sets it back to 40.
    	if (clearCountdown <= 0) {
    		// clear the occupied flags
            clearOccupied();
    		// A call that places something leaves 40, the next 40 empty calls count it down to 0,
    		// and the 41st empty call in a row is the one that clears, before it looks for spawns.
    		clearCountdown = 40;
    	} else {
    		clearCountdown--;
    	}
        // Stops when places is full, so due spawns later in the array wait for another call.
        // spawns must have been set by loadLevel. After unloadLevel it is null and this loop would
        // throw.
        for (int i = 0; i < spawns.length && placed < places.length; i++) {
            TimedEvent spawn = spawns[i];
            // Spawns that are not due are skipped and take no slot in places.
            if (spawn.isDue()) {
                TimedEvent place = places[placed];
                place.copyFrom(spawn);
                
                // pick a random direction, or reuse the previous one
                if (spawn.side == -99 || spawn.side == -98) {
                    switch (TextScreen.randomInt(3)) {
                        case 0: place.side = 1; break;
                        case 2: place.side = 2; break;
                        case 3: place.side = 3; break;
                        default: place.side = 1; break;
                    }
                } else if (spawn.side == -97 || spawn.side == -96 || spawn.side == -95) {
                    place.side = lastSide;
                }
                // align the offset to the chosen direction
                if (spawn.side == -98 || spawn.side == -95) {
                    switch (place.side) {
                        case 0:
                            place.offsetX = 0;
                            break;
                        case 1:
                            place.offsetX = 0; 
                            place.offsetY = -place.offsetY;
                            break;
                        case 2:
                            place.offsetY = 0;
                            break;
                        case 3:
                            place.offsetX = -place.offsetX;
                            place.offsetY = 0;
                            break;
                    }
                }
                // chained spawns follow the previous one, others take a free slot at the edge
                if (spawn.side == -96 || spawn.side == -95) {
                    place.offsetX += lastX;
                    place.offsetY += lastY;
                } else {
                    int x, y;
                    // Sides 0 and 1 start from x = spawnWidth plus a random value with y = 0;
                    // other sides from y = spawnHeight plus a random value with x = 0.
                    if (place.side == 1 || place.side == 0) {
                        x = TextScreen.randomInt(64) + spawnWidth;
                        y = 0;
                    } else {
                        x = 0;
                        y = TextScreen.randomInt(40) + spawnHeight;
                    }
                    // spawnBox holds the box x, y, x + 32, y + 40. placeSpawn only rewrites
                    // spawnBox[0] or spawnBox[1] to the free cell.
                    spawnBox[0] = x;
                    spawnBox[1] = y;
                    spawnBox[2] = x + 32;
                    spawnBox[3] = y + 40;
                    // placeSpawn indexes occupied by place.side, so the side here must be 0 to 3.
                    placeSpawn(place.side, spawnBox);
                    place.offsetX += spawnBox[0];
                    place.offsetY += spawnBox[1];
                }
                
                // Recorded for every entry, chained or not, so a chain follows whichever entry was
                // placed last.
                lastSide = place.side;
                lastX = place.offsetX;
                lastY = place.offsetY;
                placed++;

                // Only positive counts are decremented; -1 and 0 stay as they are.
                if (spawn.repeats > 0) {
                    spawn.repeats--;
                }
            }
        }
        if (placed > 0) {
        	clearCountdown = 40;
        }
        return placed;
    }

    /**
     * Snaps the box coordinate along the side to a cell start, moving on to the next free cell of
     * that side's row and marking it taken. Side 1 uses box[0], every other side box[1]; dir must
     * be 0 to 3 because it indexes occupied.
     */
    private static void placeSpawn(int dir, int[] box) {
		boolean horiz = dir == 1;
		boolean[] cells = occupied[dir];
		int n = cells.length;
		int cell;
		// Side 0 also snaps box[1], but with the spawnWidth step, since pixelsToCells and
		// cellsToPixels group it with side 1: a side-0 spawn at y = 0 starts at cell 0 and moves
		// to y = 42 or 84 when cells are taken.
		if (horiz) {
			cell = pixelsToCells(box[0], dir);
		} else {
			cell = pixelsToCells(box[1], dir);
		}
		// The modulo keeps any pixel offset inside the row, and cell is never negative as long as
		// the coordinate isn't.
		cell = cell % n;

		int probes = 0;
		// Linear probing with wrap-around. The probes limit stops the loop after n probes when
		// every cell is taken; cell is then back at its start cell and gets reused. Example: n = 3,
		// px = 100, spawnWidth 42 gives 100 / 42 = 2; if cell 2 is taken the probe wraps to 0.
		while (probes < n && cells[cell]) {
			cell++;
			cell = cell % n;
			probes++;
		}
		if (horiz) {
			// Example: side 1 with x = 60 gives cell 1, so box[0] becomes 42 if it is free, or 84
			// if cell 1 is taken and cell 2 is free.
			box[0] = cellsToPixels(cell, dir);
		} else {
			box[1] = cellsToPixels(cell, dir);
		}
		cells[cell] = true;
    }

    /**
     * Resets all twelve flags; occupied must be non-null, so this also depends on loadLevel having
     * run.
     */
    private static void clearOccupied() {
        for (int i = 0; i < occupied.length; i++) {
            boolean[] row = occupied[i];
            for (int j = 0, n = row.length; j < n; j++) {
                row[j] = false;
            }
        }
    }

    /**
     * Integer division maps every pixel inside a cell to that cell, so 83 / 42 is 1. Sides 0 and 1
     * divide by spawnWidth, any other value by spawnHeight.
     */
    private static int pixelsToCells(int px, int dir) {
        if (dir == 1 || dir == 0) {
            return px / spawnWidth;
        } else {
            return px / spawnHeight;
        }
    }

    /**
     * Gives the start of the cell: cell 2 is 84 for sides 0 and 1 and 80 for the others.
     */
    private static int cellsToPixels(int cells, int dir) {
        if (dir == 1 || dir == 0) {
            return cells * spawnWidth;
        } else {
            return cells * spawnHeight;
        }
    }
}
