/*
 * Runs a basket-catching game one frame at a time. Each call to paint moves the basket from key
 * bits, advances and draws two independent drop lanes, draws the score and lives, then draws the
 * basket on top. The table-driven lane follows prebuilt per-stage tables that say what each
 * numbered hen step drops. The random lane now and then starts an extra drop from a different
 * perch. Each item kind keeps its own landed, missed, caught and tick state, and a lane is freed
 * for a new drop only when its item's catch or miss animation ends. Score, stage, lives and the
 * end flags are static and shared with the canvas and dialogs, and run drives paint about every 30
 * ms on its own thread.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HenGame implements Runnable {

	/**
	 * Target frame time in milliseconds; run waits out whatever part of it the repaint did not
	 * use.
	 */
	private int frameDelay;
	/**
	 * Rebuilt by drawHud on every frame drawn while the game is over.
	 */
	public static ScoreSubmitList scoreScreen = null;
	/**
	 * The thread that run keeps looping for. run exits once this no longer refers to it, so start
	 * and stopThread end a loop just by replacing or clearing it. Volatile so the looping thread
	 * sees the change.
	 */
	public volatile Thread gameThread = null;
	public EggCatcherCanvas canvas;
	public Random random;
	/**
	 * Count of hen drops started in the current stage. It is the key lookupKind searches for and
	 * the value advanceLevel compares against the stage length, and it goes back to 0 at each
	 * stage change.
	 */
	public int stepCounter;
	/**
	 * Static, so it is shared by every instance and outlives one game; the constructor zeroes it.
	 * It can go negative, since misses and waste catches subtract from it.
	 */
	public static int score;
	public int wasteCatches = 0;
	/**
	 * Consecutive egg catches. The third one resets it to 0 and swaps the cracked basket back to
	 * the plain one, and any egg miss also sets it to 0.
	 */
	public int streak = 0;
	/**
	 * Set by a waste catch so that the next egg catch restarts the streak at 1 instead of
	 * continuing it.
	 */
	private boolean streakBroken = false;
	/**
	 * Static end and pause flags, set by updateGame and advanceLevel and read by drawHud and
	 * paint. While levelUp is set, updates stop until tick clears it.
	 */
	public static boolean gameOver;
	public static boolean lostGame;
	public static boolean wonGame;
	public static boolean levelUp;
	/**
	 * Parallel to the Kinds arrays below: entry i says that hen step Keys[i] drops item Kinds[i].
	 * The sizes 41, 51 and 61 match stages 1 to 3.
	 */
	public int[] levelOneKeys;
	public int[] levelTwoKeys;
	public int[] levelThreeKeys;
	public int[] levelOneKinds;
	public int[] levelTwoKinds;
	public int[] levelThreeKinds;
	/**
	 * One sprite sheet serves every perch. It is cut into eight equal columns, and each perch look
	 * uses column 2*slot while rising and column 2*slot+1 otherwise.
	 */
	private static Image henImage;
	/**
	 * The egg, golden egg and chick sheets are cut into five columns. Column 0 is the falling
	 * frame, and the higher columns are picked by the miss animation's frame index.
	 */
	private static Image eggImage;
	private static Image lifeImage;
	private static Image lifeIconImage;
	/**
	 * The basket currently drawn, pointing at either the plain or the cracked image. Its width
	 * sets the catch span and its height sets the landing line.
	 */
	private static Image basketImage;
	private static Image basketCrackedImage;
	private static Image basketPlainImage;
	private static Image hillImage;
	private static Image goldenEggImage;
	private static Image wasteImage;
	private static Image chickImage;
	/**
	 * One object per perch, rebuilt by layoutSlots whenever slotCount changes.
	 */
	public GameState[] hens;
	/**
	 * Per perch, [0] is the x of the perch sprite's left edge and [1] the y of its bottom edge.
	 * Falling items start from these points.
	 */
	private int[][] slotPositions;
	/**
	 * Per-kind item state. The ...HenLane objects, wasteLane and henLifeLane belong to the
	 * table-driven lane, and the ...ChickLane objects and chickLifeLane belong to the random lane.
	 */
	public PlayerOptions eggHenLane;
	public PlayerOptions eggChickLane;
	/**
	 * Phase flags of the table-driven drop: active from step start until the item's animation
	 * resets it, rising and sinking during the perch bob, finished while the item falls and
	 * animates, and kind for what was dropped.
	 */
	public OptionFlags henState;
	/**
	 * The same phase flags for the random lane.
	 */
	public OptionFlags chickState;
	public PreferenceFlags goldenHenLane;
	public PreferenceFlags goldenChickLane;
	public GameOptions chickHenLane;
	public GameOptions chickChickLane;
	public SessionFlags wasteLane;
	public StateFlags henLifeLane;
	public StateFlags chickLifeLane;
	/**
	 * True from the moment a random drop is chosen until its perch bob ends. Together with
	 * chickState.active, it keeps a second random drop from starting.
	 */
	private boolean chickActive;
	/**
	 * Perch of the random drop. When chosen, it is moved off the table-driven perch.
	 */
	private int chickSlot;
	/**
	 * Bob step counters. They climb while the perch rises and count back to 0 while it sinks, and
	 * reaching 0 releases the item.
	 */
	private int chickDropFrames;
	private int henDropFrames;
	/**
	 * Reset to 1 every frame, so the frameCounter % dropTicks tests always pass and the bob moves
	 * every frame.
	 */
	private int dropTicks;
	private int animPeriod;
	/**
	 * henDropX is the x of the perch the current table-driven item fell from. henDropY is how far
	 * below that perch's bottom the item has fallen.
	 */
	private int henDropX;
	private int henDropY;
	private int chickDropX;
	private int chickDropY;
	/**
	 * Vertical shift of the bobbing perch sprites, in pixels; negative is up.
	 */
	private int chickOffsetY;
	private int henOffsetY;
	/**
	 * Miss-animation frame index for table-driven items.
	 */
	private int pileHeight;
	/**
	 * Miss-animation frame index for the random lane's eggs and golden eggs.
	 */
	private int splashFrame;
	/**
	 * Number of perches: 3, 4 and 5 in stages 1 to 3. It is also the range of every random perch
	 * choice.
	 */
	public int slotCount;
	public MessageDialog popup;
	private boolean scoreUnsaved;
	/**
	 * Left edge of the basket. It moves 5 px per frame and starts the catch span.
	 */
	public int basketX;
	/**
	 * Set by paint before updateGame runs, because updateGame draws through it.
	 */
	private Graphics graphics;

	/**
	 * Resets the static flags and score, since they outlive any one game, then loads images,
	 * builds the lanes and perch layout, and fills the drop tables. loadImages must come first
	 * because layoutSlots reads the hill image height. random must exist before initSlots draws
	 * from it. slotCount must already be 3, since the layout writes as many perches as the current
	 * stage needs.
	 */
	public HenGame(EggCatcherCanvas gamecanvas) {
		frameDelay = 30;
		chickActive = false;
		chickSlot = 0;
		chickDropFrames = 0;
		henDropFrames = 0;
		dropTicks = 0;
		animPeriod = 0;
		henDropX = 0;
		henDropY = 0;
		chickDropX = 0;
		chickDropY = 0;
		chickOffsetY = 0;
		henOffsetY = 0;
		pileHeight = 0;
		splashFrame = 0;
		slotCount = 3;
		popup = null;
		// drawHud saves the score once and then clears this, so a game that stays over for many
		// frames saves only one score.
		scoreUnsaved = true;
		basketX = 40;
		gameOver = false;
		lostGame = false;
		wonGame = false;
		levelUp = false;
		score = 0;
		canvas = gamecanvas;
		random = new Random();
		henState = new OptionFlags();
		chickState = new OptionFlags();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		loadImages();
		initLanes();
		initSlots();
		// The shared frame count decides which frames give falling items their extra pixel.
		EggCatcherCanvas.frameCounter = 0;
		System.gc();
		slotCount = 3;
	}

	/**
	 * Loads every sprite into the static fields inside one try block. A failed load stops the
	 * remaining loads and is only printed, so the fields after it keep their previous value, which
	 * is null on the first game. basketImage and basketPlainImage come from the same file as two
	 * separate images, so the basket can be switched back to plain by a plain assignment.
	 */
	private static void loadImages() {
		try {
			henImage = Image.createImage("/hen.png");
			eggImage = Image.createImage("/egg.png");
			basketImage = Image.createImage("/box2.png");
			basketPlainImage = Image.createImage("/box2.png");
			basketCrackedImage = Image.createImage("/box2_1.png");
			hillImage = Image.createImage("/hill.png");
			goldenEggImage = Image.createImage("/goldenegg.png");
			Image.createImage("/sand.png");
			wasteImage = Image.createImage("/waste1.png");
			chickImage = Image.createImage("/chick.png");
			Image.createImage("/boil2.png");
			lifeImage = Image.createImage("/life.png");
			lifeIconImage = Image.createImage("/life1.png");
		} catch (Exception e) {
			System.out.println(e + "image");
		}
	}

	/**
	 * Runs after updateGame and drawHud inside paint, so every frameCounter test in a frame sees
	 * the value before this increment. Setting henState.visible lets updateGame do its work from
	 * the next frame on. A pending exitRequested from the canvas is consumed here and clears
	 * levelUp, which resumes updates and basket drawing after the level-up dialog.
	 */
	private void tick() {
		EggCatcherCanvas.frameCounter++;
		henState.visible = true;
		if (EggCatcherCanvas.exitRequested) {
			EggCatcherCanvas.exitRequested = false;
			levelUp = false;
		}
	}

	/**
	 * Creates a fresh state object for each lane and item kind, then lays out the perches for the
	 * current slotCount.
	 */
	private void initLanes() {
		eggHenLane = new PlayerOptions();
		eggChickLane = new PlayerOptions();
		new GameConfig();
		goldenHenLane = new PreferenceFlags();
		goldenChickLane = new PreferenceFlags();
		chickHenLane = new GameOptions();
		chickChickLane = new GameOptions();
		wasteLane = new SessionFlags();
		henLifeLane = new StateFlags();
		chickLifeLane = new StateFlags();
		layoutSlots();
	}

	/**
	 * Sizes the per-perch arrays from slotCount and fills positions for GameConfig.currentStage.
	 * Stage 2 writes index 3 and stage 3 writes index 4, so slotCount must already be 4 or 5,
	 * which is why advanceLevel sets it first. For any other stage the positions stay 0. Example:
	 * a 220 px tall hill in stage 1 puts perch 0 at (58, 96).
	 */
	public final void layoutSlots() {
		hens = new GameState[slotCount];
		slotPositions = new int[slotCount][2];
		for (int i = 0; i < slotCount; i++)
			hens[i] = new GameState();

		// perch positions per stage, shifted to match the hill image size
		int heightOffset = 0;
		// Any other hill height keeps the base positions unchanged.
		if (hillImage.getHeight() == 204)
			heightOffset = -2;
		if (hillImage.getHeight() == 220)
			heightOffset = 4;
		if (GameConfig.currentStage == 1) {
			slotPositions[0][0] = 58;
			slotPositions[0][1] = 92 + heightOffset;
			slotPositions[1][0] = 102;
			slotPositions[1][1] = 82 + heightOffset;
			slotPositions[2][0] = 145;
			slotPositions[2][1] = 76 + heightOffset;
			return;
		}
		if (GameConfig.currentStage == 2) {
			slotPositions[0][0] = 43;
			slotPositions[0][1] = 93 + heightOffset;
			slotPositions[1][0] = 78;
			slotPositions[1][1] = 87 + heightOffset;
			slotPositions[2][0] = 110;
			slotPositions[2][1] = 81 + heightOffset;
			slotPositions[3][0] = 144;
			slotPositions[3][1] = 76 + heightOffset;
			return;
		}
		if (GameConfig.currentStage == 3) {
			slotPositions[0][0] = 36;
			slotPositions[0][1] = 94 + heightOffset;
			slotPositions[1][0] = 64;
			slotPositions[1][1] = 90 + heightOffset;
			slotPositions[2][0] = 92;
			slotPositions[2][1] = 84 + heightOffset;
			slotPositions[3][0] = 121;
			slotPositions[3][1] = 79 + heightOffset;
			slotPositions[4][0] = 149;
			slotPositions[4][1] = 74 + heightOffset;
		}
	}

	// builds per-stage tables mapping a step number to the kind of item the
	// hen drops (-1 life, 0 egg, 1 waste, 2 golden egg, 3 chick)
	private void initSlots() {
		// Each table is filled with distinct keys by rejection: a candidate already in the table
		// is dropped, and the loop draws again without advancing. A table has exactly as many
		// entries as possible keys, so the finished keys are every number from 1 to its size, once
		// each. Every step therefore gets exactly one kind, and the last few entries may take many
		// draws.
		boolean fillLevelTwo = true;
		boolean fillLevelOne = true;
		boolean fillLevelThree = true;
		levelOneKeys = new int[41];
		levelTwoKeys = new int[51];
		levelThreeKeys = new int[61];
		levelOneKinds = new int[41];
		levelTwoKinds = new int[51];
		levelThreeKinds = new int[61];
		// Stage 1: entry 0 fixes step 31 as a life, entries 1 to 20 are waste and entries 21 to 40
		// are eggs. Math.abs(random.nextInt() % 41) is 0 to 40, so candidates run from 1 to 41.
		for (int filled = 0; fillLevelOne;) {
			boolean added = false;
			if (filled == 0) {
				levelOneKeys[0] = 31;
				added = true;
				levelOneKinds[0] = -1;
			}
			if (filled > 0 && filled < 21) {
				boolean duplicate = false;
				int candidate = Math.abs(random.nextInt() % 41) + 1;
				for (int j = 0; j < filled; j++)
					if (levelOneKeys[j] == candidate)
						duplicate = true;

				if (!duplicate) {
					added = true;
					levelOneKinds[filled] = 1;
					levelOneKeys[filled] = candidate;
				}
			}
			if (filled > 20) {
				boolean duplicate = false;
				int candidate = Math.abs(random.nextInt() % 41) + 1;
				for (int j = 0; j < filled; j++)
					if (levelOneKeys[j] == candidate)
						duplicate = true;

				if (!duplicate) {
					added = true;
					levelOneKinds[filled] = 0;
					levelOneKeys[filled] = candidate;
				}
			}
			// filled advances only on an accepted key, so a duplicate just costs another draw.
			if (added)
				filled++;
			if (filled == 41)
				fillLevelOne = false;
		}

		// Stage 2: step 36 is a life, followed by 10 golden eggs, 20 waste and 20 eggs, with keys
		// 1 to 51.
		for (int filled = 0; fillLevelTwo;) {
			boolean added = false;
			if (filled == 0) {
				levelTwoKeys[0] = 36;
				added = true;
				levelTwoKinds[0] = -1;
			}
			if (filled > 0 && filled < 11) {
				boolean duplicate = false;
				int candidate = Math.abs(random.nextInt() % 51) + 1;
				for (int j = 0; j < filled; j++)
					if (levelTwoKeys[j] == candidate)
						duplicate = true;

				if (!duplicate) {
					added = true;
					levelTwoKinds[filled] = 2;
					levelTwoKeys[filled] = candidate;
				}
			}
			if (filled > 10 && filled < 31) {
				boolean duplicate = false;
				int candidate = Math.abs(random.nextInt() % 51) + 1;
				for (int j = 0; j < filled; j++)
					if (levelTwoKeys[j] == candidate)
						duplicate = true;

				if (!duplicate) {
					added = true;
					levelTwoKinds[filled] = 1;
					levelTwoKeys[filled] = candidate;
				}
			}
			if (filled > 30) {
				boolean duplicate = false;
				int candidate = Math.abs(random.nextInt() % 51) + 1;
				for (int j = 0; j < filled; j++)
					if (levelTwoKeys[j] == candidate)
						duplicate = true;

				if (!duplicate) {
					added = true;
					levelTwoKinds[filled] = 0;
					levelTwoKeys[filled] = candidate;
				}
			}
			if (added)
				filled++;
			if (filled == 51)
				fillLevelTwo = false;
		}

		// Stage 3: step 41 is a life, followed by 10 golden eggs, 20 waste, 10 chicks and 20 eggs,
		// with keys 1 to 61.
		for (int filled = 0; fillLevelThree;) {
			boolean added = false;
			if (filled == 0) {
				levelThreeKeys[0] = 41;
				added = true;
				levelThreeKinds[0] = -1;
			}
			if (filled > 0 && filled < 11) {
				boolean duplicate = false;
				int candidate = Math.abs(random.nextInt() % 61) + 1;
				for (int j = 0; j < filled; j++)
					if (levelThreeKeys[j] == candidate)
						duplicate = true;

				if (!duplicate) {
					added = true;
					levelThreeKinds[filled] = 2;
					levelThreeKeys[filled] = candidate;
				}
			}
			if (filled > 10 && filled < 31) {
				boolean duplicate = false;
				int candidate = Math.abs(random.nextInt() % 61) + 1;
				for (int j = 0; j < filled; j++)
					if (levelThreeKeys[j] == candidate)
						duplicate = true;

				if (!duplicate) {
					added = true;
					levelThreeKinds[filled] = 1;
					levelThreeKeys[filled] = candidate;
				}
			}
			if (filled > 30 && filled < 41) {
				boolean duplicate = false;
				int candidate = Math.abs(random.nextInt() % 61) + 1;
				for (int j = 0; j < filled; j++)
					if (levelThreeKeys[j] == candidate)
						duplicate = true;

				if (!duplicate) {
					added = true;
					levelThreeKinds[filled] = 3;
					levelThreeKeys[filled] = candidate;
				}
			}
			if (filled > 40) {
				boolean duplicate = false;
				int candidate = Math.abs(random.nextInt() % 61) + 1;
				for (int j = 0; j < filled; j++)
					if (levelThreeKeys[j] == candidate)
						duplicate = true;

				if (!duplicate) {
					added = true;
					levelThreeKinds[filled] = 0;
					levelThreeKeys[filled] = candidate;
				}
			}
			if (added)
				filled++;
			if (filled == 61)
				fillLevelThree = false;
		}
	}

	/**
	 * Scans the current stage's table for stepCounter and returns its kind, or 0 (an egg) when no
	 * key matches. advanceLevel ends a stage after steps 1 to 40, 50 or 60, so the entry holding
	 * the top key (41, 51 or 61) is never reached. Example: in stage 1, step 31 returns -1, a
	 * life.
	 */
	private int lookupKind() {
		int kind = 0;

		if (GameConfig.currentStage == 1) {
			for (int i = 0; i < 41; i++)
				if (levelOneKeys[i] == stepCounter)
					kind = levelOneKinds[i];

		}
		if (GameConfig.currentStage == 2) {
			for (int i = 0; i < 51; i++)
				if (levelTwoKeys[i] == stepCounter)
					kind = levelTwoKinds[i];

		}
		if (GameConfig.currentStage == 3) {
			for (int i = 0; i < 61; i++)
				if (levelThreeKeys[i] == stepCounter)
					kind = levelThreeKinds[i];

		}

		return kind;
	}

	/**
	 * Ends a stage once its step count is reached. updateGame calls it only while henState is
	 * inactive, so the last drop has already finished. Moving up zeroes stepCounter, bumps the
	 * stage, sets the perch count before rebuilding the layout, and raises levelUp. Because
	 * stepCounter is then 0, the next stage's test cannot also fire in the same call. Stage 3 ends
	 * the game as a win after 60 steps.
	 */
	private void advanceLevel() {
		if (GameConfig.currentStage == 1 && stepCounter == 40) {
			stepCounter = 0;
			GameConfig.currentStage++;
			slotCount = 4;
			layoutSlots();
			levelUp = true;
		}
		if (GameConfig.currentStage == 2 && stepCounter == 50) {
			stepCounter = 0;
			GameConfig.currentStage++;
			slotCount = 5;
			layoutSlots();
			levelUp = true;
		}
		if (GameConfig.currentStage == 3 && stepCounter == 60) {
			gameOver = true;
			wonGame = true;
		}
	}

	/**
	 * Advances and draws one frame of both lanes. It does nothing while the game is over, while
	 * the level-up dialog is up, or before tick has first set henState.visible. The order is: lose
	 * check, start a table step, maybe start a random drop, bob both perches, draw every perch,
	 * then move, score and animate the random lane's item and then the table lane's item.
	 */
	private void updateGame() {
		if (!gameOver && !levelUp) {
			if (henState.visible) {
				// No lives left, or fewer than none after two misses in one frame, is the lose
				// condition. It is checked once per frame, before anything else is updated.
				if (GameConfig.lives <= 0) {
					gameOver = true;
					lostGame = true;
				}
				// A new hen step starts only when the previous drop has fully finished.
				// stepCounter is the index looked up in the drop table, and GameState.layingSlot is
				// the perch that drops.
				if (!henState.active) {
					advanceLevel();
					if (!gameOver && !levelUp) {
						stepCounter++;
						henState.active = true;
						henState.rising = true;
						// Picks a perch from 0 to slotCount-1; Math.abs keeps the negative
						// remainders of nextInt in range.
						GameState.layingSlot = Math.abs(random.nextInt()
								% slotCount);
					} else {
						// Clearing finished stops the random lane's item from being updated or
						// drawn past the stage change.
						chickState.finished = false;
					}
				}
				if (!chickState.active && !chickActive) {
					// The stage ends only once the hen's last drop is over.
					if (!henState.active)
						advanceLevel();
					if (!gameOver && !levelUp
							&& Math.abs(random.nextInt() % slotCount) == 0) {
						chickActive = true;
						chickSlot = Math.abs(random.nextInt() % slotCount);
						// Moves the random perch off the table perch: the last perch steps down
						// and any other steps up, so the result stays in range. Example: with 3
						// perches and layingSlot 2, a draw of 2 becomes 1; with layingSlot 0, a
						// draw of 0 becomes 1.
						if (chickSlot == GameState.layingSlot) {
							if (chickSlot == slotCount - 1)
								chickSlot--;
							else if (chickSlot == 0)
								chickSlot++;
							else
								chickSlot++;
						}
						chickState.active = true;
						chickState.rising = true;
					}
				}
				dropTicks = 1;
				// animPeriod is slotCount minus stage, which stays 2 in every stage since
				// slotCount is stage+2. Falling items gain an extra pixel on frames where
				// frameCounter is divisible by 2.
				animPeriod = slotCount - GameConfig.currentStage;
				// The random perch rises 2 px per frame for six frames and then sinks back. The
				// frame that reaches six also runs the sinking step below, so the drawn sprite
				// peaks at -10 and is back at 0 five frames later, when the item is released.
				if (EggCatcherCanvas.frameCounter % dropTicks == 0
						&& chickActive && chickState.rising) {
					chickOffsetY -= 2;
					chickDropFrames++;
					if (chickDropFrames == 6) {
						chickState.sinking = true;
						chickState.rising = false;
					}
				}
				if (chickActive && chickState.sinking) {
					chickOffsetY += 2;
					chickDropFrames--;
					if (chickDropFrames == 0) {
						chickState.sinking = false;
						chickState.finished = true;
						// The random lane numbers its kinds egg 1, golden egg 2 and chick 3,
						// unlike the table, where 1 is waste. In stage 2 the kind is chickSlot % 3
						// with 0 mapped to 1, so only perch 2 gives a golden egg. In stage 3 it is
						// chickSlot % 4, so perch 2 gives a golden egg and perch 3 a chick.
						if (GameConfig.currentStage == 1)
							chickState.kind = 1;
						else if (GameConfig.currentStage == 2) {
							if (chickSlot % (GameConfig.currentStage + 1) == 0)
								chickState.kind = 1;
							else
								chickState.kind = chickSlot
										% (GameConfig.currentStage + 1);
						} else if (GameConfig.currentStage == 3) {
							if (chickSlot % (GameConfig.currentStage + 1) == 0)
								chickState.kind = 1;
							else
								chickState.kind = chickSlot
										% (GameConfig.currentStage + 1);
						}
						// About a 1 in 47 chance turns the chick drop into a life instead.
						int lifeRoll = Math.abs(random.nextInt() % 47);
						if (lifeRoll == 0)
							chickState.kind = -1;
						chickActive = false;
					}
				}
				// The table perch bobs the same way but for four rising frames, so it peaks at -6
				// and returns three frames later. Its kind is looked up only when the bob ends,
				// using the stepCounter set when the step began.
				if (EggCatcherCanvas.frameCounter % dropTicks == 0
						&& henState.rising) {
					henOffsetY -= 2;
					henDropFrames++;
					if (henDropFrames == 4) {
						henState.sinking = true;
						henState.rising = false;
					}
				}
				if (henState.sinking) {
					henOffsetY += 2;
					henDropFrames--;
					if (henDropFrames == 0) {
						henState.sinking = false;
						henState.finished = true;
						henState.kind = lookupKind();
					}
				}
				// Every perch is drawn from henImage at its bottom position, minus the sprite
				// height, plus the bob offset. The eight columns give slots 0 to 3 their own pair,
				// so the fifth perch in stage 3 reuses slot 0's pair.
				for (int i = 0; i < slotCount; i++) {
					int slot;
					if (i == 4)
						slot = 0;
					else
						slot = i;
					// The table perch is tested first, so if chickSlot later equals a new
					// layingSlot, that perch shows the table bob.
					if (i == GameState.layingSlot) {
						if (henState.rising)
							RenderUtil.drawImageClippedTop(graphics, henImage, slotPositions[i][0],
									slotPositions[i][1] - henImage.getHeight()
											+ henOffsetY,
									henImage.getWidth() / 8,
									henImage.getHeight(), 2 * slot
											* henImage.getWidth() / 8, 0);
						else if (henState.sinking)
							RenderUtil.drawImageClippedTop(graphics, henImage, slotPositions[i][0],
									slotPositions[i][1] - henImage.getHeight()
											+ henOffsetY,
									henImage.getWidth() / 8,
									henImage.getHeight(), (2 * slot + 1)
											* henImage.getWidth() / 8, 0);
						else
							RenderUtil.drawImageClippedTop(graphics, henImage, slotPositions[i][0],
									slotPositions[i][1] - henImage.getHeight(),
									henImage.getWidth() / 8,
									henImage.getHeight(), (2 * slot + 1)
											* henImage.getWidth() / 8, 0);
					} else if (i == chickSlot) {
						if (chickState.rising)
							RenderUtil.drawImageClippedTop(graphics, henImage, slotPositions[i][0],
									slotPositions[i][1] - henImage.getHeight()
											+ chickOffsetY,
									henImage.getWidth() / 8,
									henImage.getHeight(), 2 * slot
											* henImage.getWidth() / 8, 0);
						else if (chickState.sinking)
							RenderUtil.drawImageClippedTop(graphics, henImage, slotPositions[i][0],
									slotPositions[i][1] - henImage.getHeight()
											+ chickOffsetY,
									henImage.getWidth() / 8,
									henImage.getHeight(), (2 * slot + 1)
											* henImage.getWidth() / 8, 0);
						else
							RenderUtil.drawImageClippedTop(graphics, henImage, slotPositions[i][0],
									slotPositions[i][1] - henImage.getHeight(),
									henImage.getWidth() / 8,
									henImage.getHeight(), (2 * slot + 1)
											* henImage.getWidth() / 8, 0);
					} else {
						RenderUtil.drawImageClippedTop(graphics, henImage, slotPositions[i][0],
								slotPositions[i][1] - henImage.getHeight(),
								henImage.getWidth() / 8, henImage.getHeight(),
								(2 * slot + 1) * henImage.getWidth() / 8, 0);
					}
				}

				// The chick-lane drop. Its offset resets as soon as the drop is live, so the perch
				// redraws at rest.
				if (chickState.finished) {
					chickOffsetY = 0;
					// Random-lane egg. Until it lands it falls 4 px per frame, plus 1 px on frames
					// where frameCounter is even, which averages 4.5 px.
					if (chickState.kind == 1) {
						if (!eggChickLane.landed) {
							chickDropX = slotPositions[chickSlot][0];
							RenderUtil.drawImageClipped(graphics, eggImage, chickDropX
									+ (henImage.getWidth() / 16 - eggImage
											.getWidth() / 10), slotPositions[chickSlot][1]
									+ chickDropY, eggImage.getWidth() / 5,
									eggImage.getHeight(), 0, 0);
						}
						if (!eggChickLane.missed && !eggChickLane.caught) {
							chickDropY += 4;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								chickDropY++;
						}
						boolean landed = false;
						boolean caught = false;
						// The item lands when its top is no lower than the basket line (playHeight
						// minus basket height minus 10, where the basket is drawn) and no more
						// than a third of the image height above it. Example: with the line at 200
						// and a 30 px image, tops from 190 to 200 land. The catch test reduces to
						// whether the perch column's centre, chickDropX plus henImage width/16,
						// lies within basketX and basketX plus the basket width.
						if (chickDropY + slotPositions[chickSlot][1]
								+ eggImage.getHeight() / 3 >= EggCatcherCanvas.playHeight
								- basketImage.getHeight() - 10
								&& chickDropY + slotPositions[chickSlot][1] <= EggCatcherCanvas.playHeight
										- basketImage.getHeight() - 10) {
							eggChickLane.landed = true;
							landed = true;
							if (chickDropX
									+ (henImage.getWidth() / 16 - eggImage
											.getWidth() / 10)
									+ eggImage.getWidth() / 10 >= basketX
									&& chickDropX
											+ (henImage.getWidth() / 16 - eggImage
													.getWidth() / 10)
											+ eggImage.getWidth() / 10 <= basketX
											+ basketImage.getWidth()
									&& !eggChickLane.missed)
								caught = true;
						}
						// A miss is charged once, because the missed and caught guards block
						// repeats on later frames. It zeroes the streak and costs a life plus 3, 5
						// or 10 points depending on the stage.
						if (landed && !caught && !eggChickLane.missed
								&& !eggChickLane.caught) {
							eggChickLane.missed = true;
							streak = 0;
							if (GameConfig.currentStage == 1) {
								score -= 3;
								GameConfig.lives--;
							}
							if (GameConfig.currentStage == 2) {
								score -= 5;
								GameConfig.lives--;
							}
							if (GameConfig.currentStage == 3) {
								score -= 10;
								GameConfig.lives--;
							}
						}
						// The miss animation runs 23 ticks, one per frame. Every third tick before
						// 23 moves to the next splash frame, and tick 23 resets the lane so that a
						// new random drop can start.
						if (eggChickLane.missed) {
							eggChickLane.ticks++;
							if (eggChickLane.ticks % 3 == 0) {
								if (eggChickLane.ticks < 23) {
									if (splashFrame <= 4)
										splashFrame++;
									RenderUtil.drawImageClipped(graphics, eggImage,
											chickDropX
													+ (henImage.getWidth() / 16 - eggImage
															.getWidth() / 10),
											EggCatcherCanvas.playHeight
													- basketImage.getHeight()
													/ 2 - 10, eggImage
													.getWidth() / 5, eggImage
													.getHeight(), splashFrame
													* eggImage.getWidth() / 5,
											0);
								}
							} else {
								RenderUtil.drawImageClipped(graphics, eggImage,
										chickDropX
												+ (henImage.getWidth() / 16 - eggImage
														.getWidth() / 10),
										EggCatcherCanvas.playHeight
												- basketImage.getHeight() / 2
												- 10,
										eggImage.getWidth() / 5, eggImage
												.getHeight(), splashFrame
												* eggImage.getWidth() / 5, 0);
							}
							if (eggChickLane.ticks == 23) {
								eggChickLane.ticks = 0;
								eggChickLane.missed = false;
								chickState.finished = false;
								chickState.active = false;
								eggChickLane.landed = false;
								chickDropY = 0;
								splashFrame = 0;
							}
						}
						// After a waste catch the streak restarts, so three egg catches in a row
						// swap the cracked basket back to plain. The egg earns 5, 10 or 15 points
						// depending on the stage.
						if (caught && !eggChickLane.caught) {
							if (streakBroken) {
								streak = 0;
								streakBroken = false;
							}
							streak++;
							if (streak == 3) {
								streak = 0;
								basketImage = basketPlainImage;
							}
							eggChickLane.caught = true;
							if (GameConfig.currentStage == 1)
								score += 5;
							if (GameConfig.currentStage == 2)
								score += 10;
							if (GameConfig.currentStage == 3)
								score += 15;
						}
						// The caught item is held at the basket's centre at its landing height.
						// ticks grows by 1 per frame plus 1 on even frames, and the lane resets at
						// half the image height. Example: a 30 px image needs 15 ticks, about 10
						// frames.
						if (eggChickLane.caught) {
							eggChickLane.ticks++;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								eggChickLane.ticks++;
							RenderUtil.drawImageClipped(graphics, eggImage,
									basketX
											+ (basketImage.getWidth() / 2 - eggImage
													.getWidth() / 10),
									slotPositions[chickSlot][1] + chickDropY,
									eggImage.getWidth() / 5,
									eggImage.getHeight(), 0, 0);
							if (eggChickLane.ticks >= eggImage.getHeight() / 2) {
								eggChickLane.ticks = 0;
								eggChickLane.caught = false;
								eggChickLane.missed = false;
								chickState.finished = false;
								chickState.active = false;
								eggChickLane.landed = false;
								chickDropY = 0;
							}
						}
					}
					// Random-lane golden egg, which only perch 2 can produce, in stages 2 and 3.
					if (chickState.kind == 2) {
						if (!goldenChickLane.landed) {
							chickDropX = slotPositions[chickSlot][0];
							RenderUtil.drawImageClipped(graphics, goldenEggImage, chickDropX
									+ (henImage.getWidth() / 16 - goldenEggImage
											.getWidth() / 10), slotPositions[chickSlot][1]
									+ chickDropY, goldenEggImage.getWidth() / 5,
									goldenEggImage.getHeight(), 0, 0);
						}
						if (!goldenChickLane.missed
								&& !goldenChickLane.caught) {
							chickDropY += 4;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								chickDropY++;
						}
						boolean landed = false;
						boolean caught = false;
						if (chickDropY + slotPositions[chickSlot][1]
								+ goldenEggImage.getHeight() / 3 >= EggCatcherCanvas.playHeight
								- basketImage.getHeight() - 10
								&& chickDropY + slotPositions[chickSlot][1] <= EggCatcherCanvas.playHeight
										- basketImage.getHeight() - 10) {
							goldenChickLane.landed = true;
							landed = true;
							if (chickDropX
									+ (henImage.getWidth() / 16 - goldenEggImage
											.getWidth() / 10)
									+ goldenEggImage.getWidth() / 10 >= basketX
									&& chickDropX
											+ (henImage.getWidth() / 16 - goldenEggImage
													.getWidth() / 10)
											+ goldenEggImage.getWidth() / 10 <= basketX
											+ basketImage.getWidth()
									&& !goldenChickLane.missed)
								caught = true;
						}
						if (landed && !caught && !goldenChickLane.missed
								&& !goldenChickLane.caught) {
							// A miss takes two lives, except that a single remaining life goes to
							// 0 rather than -1. No points are lost, and the miss animation runs 15
							// ticks.
							if (GameConfig.lives == 1)
								GameConfig.lives = 0;
							else
								GameConfig.lives -= 2;
							goldenChickLane.missed = true;
						}
						if (goldenChickLane.missed) {
							goldenChickLane.ticks++;
							if (goldenChickLane.ticks % 3 == 0) {
								if (goldenChickLane.ticks < 14) {
									if (splashFrame <= 4)
										splashFrame++;
									RenderUtil.drawImageClipped(graphics,
											goldenEggImage,
											chickDropX
													+ (henImage.getWidth() / 16 - goldenEggImage
															.getWidth() / 10),
											EggCatcherCanvas.playHeight
													- basketImage.getHeight()
													/ 2 - 10, goldenEggImage
													.getWidth() / 5,
											goldenEggImage.getHeight(),
											splashFrame
													* goldenEggImage.getWidth()
													/ 5, 0);
								}
							} else {
								RenderUtil.drawImageClipped(graphics,
										goldenEggImage,
										chickDropX
												+ (henImage.getWidth() / 16 - goldenEggImage
														.getWidth() / 10),
										EggCatcherCanvas.playHeight
												- basketImage.getHeight() / 2
												- 10, goldenEggImage.getWidth() / 5,
										goldenEggImage.getHeight(), splashFrame
												* goldenEggImage.getWidth() / 5,
										0);
							}
							if (goldenChickLane.ticks == 15) {
								goldenChickLane.ticks = 0;
								goldenChickLane.missed = false;
								chickState.finished = false;
								chickState.active = false;
								goldenChickLane.landed = false;
								chickDropY = 0;
								splashFrame = 0;
							}
						}
						if (caught && !goldenChickLane.caught) {
							goldenChickLane.caught = true;
							// No stage 1 branch is needed: in stage 1 the random lane yields only
							// eggs or lives, and the stage 1 table holds no golden eggs.
							if (GameConfig.currentStage == 2)
								score += 15;
							if (GameConfig.currentStage == 3)
								score += 25;
						}
						if (goldenChickLane.caught) {
							goldenChickLane.ticks++;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								goldenChickLane.ticks++;
							RenderUtil.drawImageClipped(graphics, goldenEggImage, basketX
									+ (basketImage.getWidth() / 2 - goldenEggImage
											.getWidth() / 10),
									slotPositions[chickSlot][1] + chickDropY,
									goldenEggImage.getWidth() / 5,
									goldenEggImage.getHeight(), 0, 0);
							if (goldenChickLane.ticks >= goldenEggImage
									.getHeight() / 2) {
								goldenChickLane.ticks = 0;
								goldenChickLane.caught = false;
								goldenChickLane.missed = false;
								chickState.finished = false;
								chickState.active = false;
								goldenChickLane.landed = false;
								chickDropY = 0;
							}
						}
					}
					// Random-lane chick, which only perch 3 produces, in stage 3. A miss costs
					// lives like a golden egg, and a catch adds a flat 10 points.
					if (chickState.kind == 3) {
						if (!chickChickLane.landed) {
							chickDropX = slotPositions[chickSlot][0];
							RenderUtil.drawImageClipped(graphics, chickImage, chickDropX
									+ (henImage.getWidth() / 16 - chickImage
											.getWidth() / 10), slotPositions[chickSlot][1]
									+ chickDropY, chickImage.getWidth() / 5,
									chickImage.getHeight(), 0, 0);
						}
						if (!chickChickLane.missed && !chickChickLane.caught) {
							chickDropY += 4;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								chickDropY++;
						}
						boolean landed = false;
						boolean caught = false;
						if (chickDropY + slotPositions[chickSlot][1]
								+ chickImage.getHeight() / 3 >= EggCatcherCanvas.playHeight
								- basketImage.getHeight() - 10
								&& chickDropY + slotPositions[chickSlot][1] <= EggCatcherCanvas.playHeight
										- basketImage.getHeight() - 10) {
							chickChickLane.landed = true;
							landed = true;
							if (chickDropX
									+ (henImage.getWidth() / 16 - chickImage
											.getWidth() / 10)
									+ chickImage.getWidth() / 10 >= basketX
									&& chickDropX
											+ (henImage.getWidth() / 16 - chickImage
													.getWidth() / 10)
											+ chickImage.getWidth() / 10 <= basketX
											+ basketImage.getWidth()
									&& !chickChickLane.missed)
								caught = true;
						}
						if (landed && !caught && !chickChickLane.missed
								&& !chickChickLane.caught) {
							if (GameConfig.lives == 1)
								GameConfig.lives = 0;
							else
								GameConfig.lives -= 2;
							chickChickLane.missed = true;
						}
						if (chickChickLane.missed) {
							chickChickLane.ticks++;
							if (chickChickLane.ticks % 3 == 0) {
								if (chickChickLane.ticks < 14) {
									if (splashFrame <= 4)
										splashFrame++;
									RenderUtil.drawImageClipped(graphics,
											chickImage,
											chickDropX
													+ (henImage.getWidth() / 16 - chickImage
															.getWidth() / 10),
											EggCatcherCanvas.playHeight
													- basketImage.getHeight()
													/ 2 - 10, chickImage
													.getWidth() / 5,
											chickImage.getHeight(), splashFrame
													* chickImage.getWidth() / 5,
											0);
								}
							} else {
								RenderUtil.drawImageClipped(graphics,
										chickImage,
										chickDropX
												+ (henImage.getWidth() / 16 - chickImage
														.getWidth() / 10),
										EggCatcherCanvas.playHeight
												- basketImage.getHeight() / 2
												- 10, chickImage.getWidth() / 5,
										chickImage.getHeight(), splashFrame
												* chickImage.getWidth() / 5, 0);
							}
							if (chickChickLane.ticks == 15) {
								chickChickLane.ticks = 0;
								chickChickLane.missed = false;
								chickState.finished = false;
								chickState.active = false;
								chickChickLane.landed = false;
								chickDropY = 0;
								splashFrame = 0;
							}
						}
						if (caught && !chickChickLane.caught) {
							chickChickLane.caught = true;
							score += 10;
						}
						if (chickChickLane.caught) {
							chickChickLane.ticks++;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								chickChickLane.ticks++;
							RenderUtil.drawImageClipped(graphics, chickImage, basketX
									+ (basketImage.getWidth() / 2 - chickImage
											.getWidth() / 10),
									slotPositions[chickSlot][1] + chickDropY,
									chickImage.getWidth() / 5,
									chickImage.getHeight(), 0, 0);
							if (chickChickLane.ticks >= chickImage.getHeight() / 2) {
								chickChickLane.ticks = 0;
								chickChickLane.caught = false;
								chickChickLane.missed = false;
								chickState.finished = false;
								chickState.active = false;
								chickChickLane.landed = false;
								chickDropY = 0;
							}
						}
					}
					// Random-lane life. A miss costs nothing, and the landing window uses a third
					// of the basket height instead of the item's own height.
					if (chickState.kind == -1) {
						if (!chickLifeLane.landed) {
							chickDropX = slotPositions[chickSlot][0];
							RenderUtil.drawImageClipped(graphics, lifeImage, chickDropX
									+ (henImage.getWidth() / 16 - lifeImage
											.getWidth() / 2), slotPositions[chickSlot][1]
									+ chickDropY, lifeImage.getWidth() / 1,
									lifeImage.getHeight(), 0, 0);
						}
						if (!chickLifeLane.missed && !chickLifeLane.caught) {
							chickDropY += 4;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								chickDropY++;
						}
						boolean landed = false;
						boolean caught = false;
						if (chickDropY + slotPositions[chickSlot][1]
								+ basketImage.getHeight() / 3 >= EggCatcherCanvas.playHeight
								- basketImage.getHeight() - 10
								&& chickDropY + slotPositions[chickSlot][1] <= EggCatcherCanvas.playHeight
										- basketImage.getHeight() - 10) {
							chickLifeLane.landed = true;
							landed = true;
							if (chickDropX
									+ (henImage.getWidth() / 16 - lifeImage
											.getWidth() / 2)
									+ lifeImage.getWidth() / 10 >= basketX
									&& chickDropX
											+ (henImage.getWidth() / 16 - lifeImage
													.getWidth() / 2)
											+ lifeImage.getWidth() / 2 <= basketX
											+ basketImage.getWidth()
									&& !chickLifeLane.missed)
								caught = true;
						}
						if (landed && !caught && !chickLifeLane.missed
								&& !chickLifeLane.caught)
							chickLifeLane.missed = true;
						if (chickLifeLane.missed) {
							chickLifeLane.ticks++;
							if (chickLifeLane.ticks % 3 == 0) {
								if (chickLifeLane.ticks < 14) {
									RenderUtil.drawImageClipped(graphics,
											lifeImage,
											chickDropX
													+ (henImage.getWidth() / 16 - lifeImage
															.getWidth() / 2),
											EggCatcherCanvas.playHeight
													- basketImage.getHeight()
													/ 2 - 10,
											lifeImage.getWidth() / 1,
											lifeImage.getHeight(), 0, 0);
								}
							} else {
								RenderUtil.drawImageClipped(graphics, lifeImage, chickDropX
										+ (henImage.getWidth() / 16 - lifeImage
												.getWidth() / 2),
										EggCatcherCanvas.playHeight
												- basketImage.getHeight() / 2
												- 10, lifeImage.getWidth() / 1,
										lifeImage.getHeight(), 0, 0);
							}
							if (chickLifeLane.ticks == 15) {
								chickLifeLane.ticks = 0;
								chickLifeLane.missed = false;
								chickState.finished = false;
								chickState.active = false;
								chickLifeLane.landed = false;
								chickDropY = 0;
								pileHeight = 0;
							}
						}
						if (caught && !chickLifeLane.caught) {
							chickLifeLane.caught = true;
							// A caught life adds a life and repairs the basket.
							GameConfig.lives++;
							basketImage = basketPlainImage;
						}
						if (chickLifeLane.caught) {
							chickLifeLane.ticks++;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								chickLifeLane.ticks++;
							RenderUtil.drawImageClipped(graphics, lifeImage, basketX
									+ (basketImage.getWidth() / 2 - lifeImage
											.getWidth() / 2),
									slotPositions[chickSlot][1]
											+ chickDropY, lifeImage.getWidth() / 1,
									lifeImage.getHeight(), 0, 0);
							if (chickLifeLane.ticks >= lifeImage.getHeight() / 2) {
								chickLifeLane.ticks = 0;
								chickLifeLane.caught = false;
								chickLifeLane.missed = false;
								chickState.finished = false;
								chickState.active = false;
								chickLifeLane.landed = false;
								chickDropY = 0;
							}
						}
					}
				}
				// The table lane mirrors the random lane but uses the table's numbering: 0 egg, 1
				// waste, 2 golden egg, 3 chick, -1 life. Its item falls from the perch at
				// GameState.layingSlot. Each reset clears henState.active, which lets the next
				// step start on the following frame.
				if (henState.finished) {
					henOffsetY = 0;
					if (henState.kind == 0) {
						if (!eggHenLane.landed) {
							henDropX = slotPositions[GameState.layingSlot][0];
							RenderUtil.drawImageClipped(graphics, eggImage, henDropX
									+ (henImage.getWidth() / 16 - eggImage
											.getWidth() / 10), slotPositions[GameState.layingSlot][1]
									+ henDropY, eggImage.getWidth() / 5,
									eggImage.getHeight(), 0, 0);
						}
						if (!eggHenLane.missed && !eggHenLane.caught) {
							henDropY += 4;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								henDropY++;
						}
						boolean landed = false;
						boolean caught = false;
						// Uses the same landing window and perch-centre catch test as the random
						// lane's egg.
						if (henDropY + slotPositions[GameState.layingSlot][1]
								+ eggImage.getHeight() / 3 >= EggCatcherCanvas.playHeight
								- basketImage.getHeight() - 10
								&& henDropY + slotPositions[GameState.layingSlot][1] <= EggCatcherCanvas.playHeight
										- basketImage.getHeight() - 10) {
							eggHenLane.landed = true;
							landed = true;
							if (henDropX
									+ (henImage.getWidth() / 16 - eggImage
											.getWidth() / 10)
									+ eggImage.getWidth() / 10 >= basketX
									&& henDropX
											+ (henImage.getWidth() / 16 - eggImage
													.getWidth() / 10)
											+ eggImage.getWidth() / 10 <= basketX
											+ basketImage.getWidth()
									&& !eggHenLane.missed)
								caught = true;
						}
						// Uses the same miss penalty as the random lane: streak to 0, one life,
						// and 3, 5 or 10 points.
						if (landed && !caught && !eggHenLane.missed
								&& !eggHenLane.caught) {
							eggHenLane.missed = true;
							streak = 0;
							if (GameConfig.currentStage == 1) {
								score -= 3;
								GameConfig.lives--;
							}
							if (GameConfig.currentStage == 2) {
								score -= 5;
								GameConfig.lives--;
							}
							if (GameConfig.currentStage == 3) {
								score -= 10;
								GameConfig.lives--;
							}
						}
						// Here the miss frames come from pileHeight rather than splashFrame.
						if (eggHenLane.missed) {
							eggHenLane.ticks++;
							if (eggHenLane.ticks % 3 == 0) {
								if (eggHenLane.ticks < 23) {
									if (pileHeight <= 4)
										pileHeight++;
									RenderUtil.drawImageClipped(graphics, eggImage,
											henDropX
													+ (henImage.getWidth() / 16 - eggImage
															.getWidth() / 10),
											EggCatcherCanvas.playHeight
													- basketImage.getHeight()
													/ 2 - 10, eggImage
													.getWidth() / 5, eggImage
													.getHeight(), pileHeight
													* eggImage.getWidth() / 5,
											0);
								}
							} else {
								RenderUtil.drawImageClipped(graphics, eggImage,
										henDropX
												+ (henImage.getWidth() / 16 - eggImage
														.getWidth() / 10),
										EggCatcherCanvas.playHeight
												- basketImage.getHeight() / 2
												- 10, eggImage.getWidth() / 5,
										eggImage.getHeight(), pileHeight
												* eggImage.getWidth() / 5, 0);
							}
							if (eggHenLane.ticks == 23) {
								eggHenLane.ticks = 0;
								eggHenLane.missed = false;
								henState.finished = false;
								henState.active = false;
								eggHenLane.landed = false;
								henDropY = 0;
								pileHeight = 0;
							}
						}
						// Uses the same streak and stage-scaled scoring as a random-lane egg
						// catch.
						if (caught && !eggHenLane.caught) {
							if (streakBroken) {
								streak = 0;
								streakBroken = false;
							}
							streak++;
							if (streak == 3) {
								streak = 0;
								basketImage = basketPlainImage;
							}
							eggHenLane.caught = true;
							if (GameConfig.currentStage == 1)
								score += 5;
							if (GameConfig.currentStage == 2)
								score += 10;
							if (GameConfig.currentStage == 3)
								score += 15;
						}
						if (eggHenLane.caught) {
							eggHenLane.ticks++;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								eggHenLane.ticks++;
							RenderUtil.drawImageClipped(graphics, eggImage,
									basketX
											+ (basketImage.getWidth() / 2 - eggImage
													.getWidth() / 10),
									slotPositions[GameState.layingSlot][1] + henDropY,
									eggImage.getWidth() / 5,
									eggImage.getHeight(), 0, 0);
							if (eggHenLane.ticks >= eggImage.getHeight() / 2) {
								eggHenLane.ticks = 0;
								eggHenLane.caught = false;
								eggHenLane.missed = false;
								henState.finished = false;
								henState.active = false;
								eggHenLane.landed = false;
								henDropY = 0;
							}
						}
					}
					// Waste is drawn as a whole image rather than from a five-column sheet, and
					// missing it costs nothing.
					if (henState.kind == 1) {
						if (!wasteLane.landed) {
							henDropX = slotPositions[GameState.layingSlot][0];
							RenderUtil.drawImageClipped(graphics, wasteImage, henDropX
									+ (henImage.getWidth() / 16 - wasteImage
											.getWidth() / 2), slotPositions[GameState.layingSlot][1]
									+ henDropY, wasteImage.getWidth() / 1,
									wasteImage.getHeight(), 0, 0);
						}
						if (!wasteLane.missed && !wasteLane.caught) {
							henDropY += 4;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								henDropY++;
						}
						boolean landed = false;
						boolean caught = false;
						// The landing window for waste is half its image height, not a third.
						if (henDropY + slotPositions[GameState.layingSlot][1]
								+ wasteImage.getHeight() / 2 >= EggCatcherCanvas.playHeight
								- basketImage.getHeight() - 10
								&& henDropY + slotPositions[GameState.layingSlot][1] <= EggCatcherCanvas.playHeight
										- basketImage.getHeight() - 10) {
							wasteLane.landed = true;
							landed = true;
							if (henDropX
									+ (henImage.getWidth() / 16 - wasteImage
											.getWidth() / 2)
									+ wasteImage.getWidth() / 2 >= basketX
									&& henDropX
											+ (henImage.getWidth() / 16 - wasteImage
													.getWidth() / 2)
											+ wasteImage.getWidth() / 2 <= basketX
											+ basketImage.getWidth()
									&& !wasteLane.missed)
								caught = true;
						}
						if (landed && !caught && !wasteLane.missed
								&& !wasteLane.caught)
							wasteLane.missed = true;
						if (wasteLane.missed) {
							wasteLane.ticks++;
							if (wasteLane.ticks % 3 == 0) {
								if (wasteLane.ticks < 14) {
									if (pileHeight <= 4)
										pileHeight++;
									// On every third tick the missed waste is drawn pileHeight
									// minus 2 px below its resting spot, so it moves down a pixel
									// each step. Other ticks draw it at the resting spot.
									RenderUtil.drawImageClipped(graphics, wasteImage, henDropX
											+ (henImage.getWidth() / 16 - wasteImage
													.getWidth() / 2),
											EggCatcherCanvas.playHeight
													- basketImage.getHeight()
													/ 2 - 10 - 2 + pileHeight,
											wasteImage.getWidth() / 1,
											wasteImage.getHeight(), 0, 0);
								}
							} else {
								RenderUtil.drawImageClipped(graphics, wasteImage, henDropX
										+ (henImage.getWidth() / 16 - wasteImage
												.getWidth() / 2),
										EggCatcherCanvas.playHeight
												- basketImage.getHeight() / 2
												- 10,
										wasteImage.getWidth() / 1,
										wasteImage.getHeight(), 0, 0);
							}
							if (wasteLane.ticks == 15) {
								wasteLane.ticks = 0;
								wasteLane.missed = false;
								henState.finished = false;
								henState.active = false;
								wasteLane.landed = false;
								henDropY = 0;
								pileHeight = 0;
							}
						}
						if (caught && !wasteLane.caught) {
							wasteLane.caught = true;
							// Waste costs a life only on every fourth catch: wasteCatches counts 0
							// to 3, and the catch that finds it at 3 resets it and takes a life.
							// Every waste catch cracks the basket, breaks the streak and costs 3,
							// 6 or 9 points.
							if (wasteCatches == 3) {
								wasteCatches = 0;
								GameConfig.lives--;
							} else {
								wasteCatches++;
							}
							streakBroken = true;
							basketImage = basketCrackedImage;
							if (GameConfig.currentStage == 1)
								score -= 3;
							if (GameConfig.currentStage == 2)
								score -= 6;
							if (GameConfig.currentStage == 3)
								score -= 9;
						}
						if (wasteLane.caught) {
							wasteLane.ticks++;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								wasteLane.ticks++;
							RenderUtil.drawImageClipped(graphics, wasteImage,
									basketX
											+ (basketImage.getWidth() / 2 - wasteImage
													.getWidth() / 2),
									slotPositions[GameState.layingSlot][1] + henDropY,
									wasteImage.getWidth() / 1,
									wasteImage.getHeight(), 0, 0);
							if (wasteLane.ticks >= wasteImage.getHeight() / 2) {
								wasteLane.ticks = 0;
								wasteLane.caught = false;
								wasteLane.missed = false;
								henState.finished = false;
								henState.active = false;
								wasteLane.landed = false;
								henDropY = 0;
							}
						}
					}
					// Golden eggs appear only in the stage 2 and 3 tables.
					if (henState.kind == 2) {
						if (!goldenHenLane.landed) {
							henDropX = slotPositions[GameState.layingSlot][0];
							RenderUtil.drawImageClipped(graphics, goldenEggImage, henDropX
									+ (henImage.getWidth() / 16 - goldenEggImage
											.getWidth() / 10), slotPositions[GameState.layingSlot][1]
									+ henDropY, goldenEggImage.getWidth() / 5,
									goldenEggImage.getHeight(), 0, 0);
						}
						if (!goldenHenLane.missed && !goldenHenLane.caught) {
							henDropY += 4;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								henDropY++;
						}
						boolean landed = false;
						boolean caught = false;
						if (henDropY + slotPositions[GameState.layingSlot][1]
								+ goldenEggImage.getHeight() / 3 >= EggCatcherCanvas.playHeight
								- basketImage.getHeight() - 10
								&& henDropY + slotPositions[GameState.layingSlot][1] <= EggCatcherCanvas.playHeight
										- basketImage.getHeight() - 10) {
							goldenHenLane.landed = true;
							landed = true;
							if (henDropX
									+ (henImage.getWidth() / 16 - goldenEggImage
											.getWidth() / 10)
									+ goldenEggImage.getWidth() / 10 >= basketX
									&& henDropX
											+ (henImage.getWidth() / 16 - goldenEggImage
													.getWidth() / 10)
											+ goldenEggImage.getWidth() / 10 <= basketX
											+ basketImage.getWidth()
									&& !goldenHenLane.missed)
								caught = true;
						}
						// Uses the same two-life penalty as the random lane, never taking a single
						// remaining life below 0.
						if (landed && !caught && !goldenHenLane.missed
								&& !goldenHenLane.caught) {
							if (GameConfig.lives == 1)
								GameConfig.lives = 0;
							else
								GameConfig.lives -= 2;
							goldenHenLane.missed = true;
						}
						if (goldenHenLane.missed) {
							goldenHenLane.ticks++;
							if (goldenHenLane.ticks % 3 == 0) {
								if (goldenHenLane.ticks < 14) {
									if (pileHeight <= 4)
										pileHeight++;
									RenderUtil.drawImageClipped(graphics,
											goldenEggImage,
											henDropX
													+ (henImage.getWidth() / 16 - goldenEggImage
															.getWidth() / 10),
											EggCatcherCanvas.playHeight
													- basketImage.getHeight()
													/ 2 - 10, goldenEggImage
													.getWidth() / 5,
											goldenEggImage.getHeight(), pileHeight
													* goldenEggImage.getWidth() / 5,
											0);
								}
							} else {
								RenderUtil.drawImageClipped(graphics,
										goldenEggImage,
										henDropX
												+ (henImage.getWidth() / 16 - goldenEggImage
														.getWidth() / 10),
										EggCatcherCanvas.playHeight
												- basketImage.getHeight() / 2
												- 10, goldenEggImage.getWidth() / 5,
										goldenEggImage.getHeight(), pileHeight
												* goldenEggImage.getWidth() / 5, 0);
							}
							if (goldenHenLane.ticks == 15) {
								goldenHenLane.ticks = 0;
								goldenHenLane.missed = false;
								henState.finished = false;
								henState.active = false;
								goldenHenLane.landed = false;
								henDropY = 0;
								pileHeight = 0;
							}
						}
						if (caught && !goldenHenLane.caught) {
							goldenHenLane.caught = true;
							if (GameConfig.currentStage == 2)
								score += 15;
							if (GameConfig.currentStage == 3)
								score += 25;
						}
						if (goldenHenLane.caught) {
							goldenHenLane.ticks++;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								goldenHenLane.ticks++;
							RenderUtil.drawImageClipped(graphics, goldenEggImage, basketX
									+ (basketImage.getWidth() / 2 - goldenEggImage
											.getWidth() / 10),
									slotPositions[GameState.layingSlot][1] + henDropY,
									goldenEggImage.getWidth() / 5,
									goldenEggImage.getHeight(), 0, 0);
							if (goldenHenLane.ticks >= goldenEggImage.getHeight() / 2) {
								goldenHenLane.ticks = 0;
								goldenHenLane.caught = false;
								goldenHenLane.missed = false;
								henState.finished = false;
								henState.active = false;
								goldenHenLane.landed = false;
								henDropY = 0;
							}
						}
					}
					// Chicks appear only in the stage 3 table.
					if (henState.kind == 3) {
						if (!chickHenLane.landed) {
							henDropX = slotPositions[GameState.layingSlot][0];
							RenderUtil.drawImageClipped(graphics, chickImage, henDropX
									+ (henImage.getWidth() / 16 - chickImage
											.getWidth() / 10), slotPositions[GameState.layingSlot][1]
									+ henDropY, chickImage.getWidth() / 5,
									chickImage.getHeight(), 0, 0);
						}
						if (!chickHenLane.missed && !chickHenLane.caught) {
							henDropY += 4;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								henDropY++;
						}
						boolean landed = false;
						boolean caught = false;
						if (henDropY + slotPositions[GameState.layingSlot][1]
								+ chickImage.getHeight() / 3 >= EggCatcherCanvas.playHeight
								- basketImage.getHeight() - 10
								&& henDropY + slotPositions[GameState.layingSlot][1] <= EggCatcherCanvas.playHeight
										- basketImage.getHeight() - 10) {
							chickHenLane.landed = true;
							landed = true;
							if (henDropX
									+ (henImage.getWidth() / 16 - chickImage
											.getWidth() / 10)
									+ chickImage.getWidth() / 10 >= basketX
									&& henDropX
											+ (henImage.getWidth() / 16 - chickImage
													.getWidth() / 10)
											+ chickImage.getWidth() / 10 <= basketX
											+ basketImage.getWidth()
									&& !chickHenLane.missed)
								caught = true;
						}
						if (landed && !caught && !chickHenLane.missed
								&& !chickHenLane.caught) {
							if (GameConfig.lives == 1)
								GameConfig.lives = 0;
							else
								GameConfig.lives -= 2;
							chickHenLane.missed = true;
						}
						if (chickHenLane.missed) {
							chickHenLane.ticks++;
							if (chickHenLane.ticks % 3 == 0) {
								if (chickHenLane.ticks < 14) {
									if (pileHeight <= 4)
										pileHeight++;
									RenderUtil.drawImageClipped(graphics,
											chickImage,
											henDropX
													+ (henImage.getWidth() / 16 - chickImage
															.getWidth() / 10),
											EggCatcherCanvas.playHeight
													- basketImage.getHeight()
													/ 2 - 10, chickImage
													.getWidth() / 5,
											chickImage.getHeight(), pileHeight
													* chickImage.getWidth() / 5,
											0);
								}
							} else {
								RenderUtil.drawImageClipped(graphics, chickImage, henDropX
										+ (henImage.getWidth() / 16 - chickImage
												.getWidth() / 10),
										EggCatcherCanvas.playHeight
												- basketImage.getHeight() / 2
												- 10, chickImage.getWidth() / 5,
										chickImage.getHeight(), pileHeight
												* chickImage.getWidth() / 5, 0);
							}
							if (chickHenLane.ticks == 15) {
								chickHenLane.ticks = 0;
								chickHenLane.missed = false;
								henState.finished = false;
								henState.active = false;
								chickHenLane.landed = false;
								henDropY = 0;
								pileHeight = 0;
							}
						}
						if (caught && !chickHenLane.caught) {
							chickHenLane.caught = true;
							score += 10;
						}
						if (chickHenLane.caught) {
							chickHenLane.ticks++;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								chickHenLane.ticks++;
							RenderUtil.drawImageClipped(graphics, chickImage,
									basketX
											+ (basketImage.getWidth() / 2 - chickImage
													.getWidth() / 10),
									slotPositions[GameState.layingSlot][1] + henDropY,
									chickImage.getWidth() / 5,
									chickImage.getHeight(), 0, 0);
							if (chickHenLane.ticks >= chickImage.getHeight() / 2) {
								chickHenLane.ticks = 0;
								chickHenLane.caught = false;
								chickHenLane.missed = false;
								henState.finished = false;
								henState.active = false;
								chickHenLane.landed = false;
								henDropY = 0;
							}
						}
					}
					// The life sits at step 31, 36 or 41 of the stage; catching it adds a life and
					// restores the plain basket.
					if (henState.kind == -1) {
						if (!henLifeLane.landed) {
							henDropX = slotPositions[GameState.layingSlot][0];
							RenderUtil.drawImageClipped(graphics, lifeImage, henDropX
									+ (henImage.getWidth() / 16 - lifeImage
											.getWidth() / 2), slotPositions[GameState.layingSlot][1]
									+ henDropY, lifeImage.getWidth() / 1,
									lifeImage.getHeight(), 0, 0);
						}
						if (!henLifeLane.missed && !henLifeLane.caught) {
							henDropY += 4;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								henDropY++;
						}
						boolean landed = false;
						boolean caught = false;
						if (henDropY + slotPositions[GameState.layingSlot][1]
								+ basketImage.getHeight() / 3 >= EggCatcherCanvas.playHeight
								- basketImage.getHeight() - 10
								&& henDropY + slotPositions[GameState.layingSlot][1] <= EggCatcherCanvas.playHeight
										- basketImage.getHeight() - 10) {
							henLifeLane.landed = true;
							landed = true;
							if (henDropX
									+ (henImage.getWidth() / 16 - lifeImage
											.getWidth() / 2)
									+ lifeImage.getWidth() / 10 >= basketX
									&& henDropX
											+ (henImage.getWidth() / 16 - lifeImage
													.getWidth() / 2)
											+ lifeImage.getWidth() / 2 <= basketX
											+ basketImage.getWidth()
									&& !henLifeLane.missed)
								caught = true;
						}
						if (landed && !caught && !henLifeLane.missed
								&& !henLifeLane.caught)
							henLifeLane.missed = true;
						if (henLifeLane.missed) {
							henLifeLane.ticks++;
							if (henLifeLane.ticks % 3 == 0) {
								if (henLifeLane.ticks < 14) {
									RenderUtil.drawImageClipped(graphics,
											lifeImage,
											henDropX
													+ (henImage.getWidth() / 16 - lifeImage
															.getWidth() / 2),
											EggCatcherCanvas.playHeight
													- basketImage.getHeight()
													/ 2 - 10,
											lifeImage.getWidth() / 1,
											lifeImage.getHeight(), 0, 0);
								}
							} else {
								RenderUtil.drawImageClipped(graphics, lifeImage, henDropX
										+ (henImage.getWidth() / 16 - lifeImage
												.getWidth() / 2),
										EggCatcherCanvas.playHeight
												- basketImage.getHeight() / 2
												- 10, lifeImage.getWidth() / 1,
										lifeImage.getHeight(), 0, 0);
							}
							if (henLifeLane.ticks == 15) {
								henLifeLane.ticks = 0;
								henLifeLane.missed = false;
								henState.finished = false;
								henState.active = false;
								henLifeLane.landed = false;
								henDropY = 0;
								pileHeight = 0;
							}
						}
						if (caught && !henLifeLane.caught) {
							henLifeLane.caught = true;
							GameConfig.lives++;
							basketImage = basketPlainImage;
						}
						if (henLifeLane.caught) {
							henLifeLane.ticks++;
							if (EggCatcherCanvas.frameCounter % animPeriod == 0)
								henLifeLane.ticks++;
							RenderUtil.drawImageClipped(graphics, lifeImage, basketX
									+ (basketImage.getWidth() / 2 - lifeImage
											.getWidth() / 2),
									slotPositions[GameState.layingSlot][1] + henDropY,
									lifeImage.getWidth() / 1,
									lifeImage.getHeight(), 0, 0);
							if (henLifeLane.ticks >= lifeImage.getHeight() / 2) {
								henLifeLane.ticks = 0;
								henLifeLane.caught = false;
								henLifeLane.missed = false;
								henState.finished = false;
								henState.active = false;
								henLifeLane.landed = false;
								henDropY = 0;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the score at the top left and the lives right-aligned with their icon just to the
	 * left, then any level-up or end dialog. Example: 3 lives is one character, so the digit
	 * starts one SmallFont.defaultWidth plus 2 px from the right edge.
	 */
	private void drawHud(Graphics g) {
		String scoreText = "SCORE:" + score;
		String lifeText = "" + GameConfig.lives;
		canvas.drawText(EggCatcherCanvas.FONT_SMALL, g, scoreText, 2, 4);
		canvas.drawText(EggCatcherCanvas.FONT_SMALL, g, lifeText, canvas.canvasWidth
				- lifeText.length() * SmallFont.defaultWidth - 2, 4);
		g.drawImage(lifeIconImage, canvas.canvasWidth - lifeText.length()
				* SmallFont.defaultWidth - lifeIconImage.getWidth() - 2, 4, Graphics.TOP | Graphics.LEFT);
		if (levelUp) {
			String message;
			// The stage has already been bumped, so currentStage-1 is the level just finished.
			// Reaching stage 2 leaves two levels to play.
			if (GameConfig.currentStage == 2)
				message = "\n\n YOU CROSSED LEVEL " + (GameConfig.currentStage - 1)
						+ "\n TWO MORE LEVEL TO GO.";
			else
				message = "\n\n YOU CROSSED LEVEL " + (GameConfig.currentStage - 1)
						+ "\n ONE MORE LEVEL TO GO.";

			// A new dialog is built and painted on every frame while levelUp holds.
			popup = new MessageDialog(canvas, GameMidlet.instance, message);
			popup.paintDialog(g, "LEVEL UP");
		}
		if (gameOver) {
			// musicOn ensures the music is stopped only once across the many game-over frames.
			if (canvas.musicOn) {
				canvas.musicOn = false;
				GameMidlet.stopBackgroundMusic();
			}
			if (scoreUnsaved) {
				new SaveManager().saveScore("" + score);
				scoreUnsaved = false;
			}
			if (lostGame) {
				popup = new MessageDialog(canvas, GameMidlet.instance,
						"\n GAME OVER \n YOUR SCORE " + score);
				popup.paintDialog(g, "GAME OVER");
			}
			if (wonGame) {
				popup = new MessageDialog(
						canvas,
						GameMidlet.instance,
						"CONGRATULATIONS! \n\n\n YOU WIN ALL THE LEVEL.\n YOUR SCORE " + score);
				popup.paintDialog(g, "FINISH");
			}
			// Runs on every paint while gameOver holds, making a new score screen current each
			// time.
			scoreScreen = new ScoreSubmitList("UploadScore Your Score",
					GameMidlet.instance, score, canvas);
			Display.getDisplay(GameMidlet.instance).setCurrent(scoreScreen);
		}
	}

	/**
	 * Reads the canvas's last key-action bits: 4 moves the basket 5 px left, and 0x20 moves it 5
	 * px right. Bounds are tested before moving. The basket can therefore reach -3 on the left and
	 * up to 4 px past bufferWidth - 2 - basket width on the right.
	 */
	private void moveBasket() {
		int action;
		if (((action = EggCatcherCanvas.lastKeyAction) & 4) != 0 && basketX > 1)
			basketX -= 5;
		if ((action & 0x20) != 0
				&& basketX < EggCatcherCanvas.bufferWidth - 2
						- basketImage.getWidth())
			basketX += 5;
	}

	/**
	 * Draws one whole frame, and the order matters. updateGame draws through the graphics stored
	 * here, the HUD goes over the items, tick must follow the frame's frameCounter tests, and the
	 * basket is drawn last so it covers items at its line. The basket is hidden while a dialog is
	 * up.
	 */
	public final void paint(Graphics g) {
		graphics = g;
		RenderUtil.clearScreen(g);
		g.drawImage(hillImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		moveBasket();
		updateGame();
		drawHud(g);
		tick();
		if (!levelUp && !gameOver)
			g.drawImage(basketImage, basketX, EggCatcherCanvas.playHeight
					- basketImage.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Game loop. Each pass repaints, uses serviceRepaints to wait until the paint has finished,
	 * then waits out the rest of frameDelay on this object's monitor. Example: a 12 ms frame waits
	 * 18 ms, and a frame over 30 ms just yields. The loop ends when gameThread no longer names
	 * this thread, when the canvas sets stopped, or on interruption.
	 */
	public final void run() {
		Thread thread = null;
		try {
			thread = Thread.currentThread();
		} catch (Exception e) {
			System.out.println("----------ex--" + e);
		}
		try {
			do {
				if (thread != gameThread)
					break;
				if (EggCatcherCanvas.stopped) {
					shutdown();
					return;
				}
				long startTime = System.currentTimeMillis();
				canvas.repaint();
				canvas.serviceRepaints();
				long elapsed;
				if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay)
					synchronized (this) {
						// wait must hold this object's monitor, hence the synchronized block.
						wait(frameDelay - elapsed);
					}
				else
					Thread.yield();
			} while (true);
		} catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * Replaces any running loop: the old thread sees gameThread changed on its next pass and
	 * returns, which can take up to one frame's wait. A failure to create or start the thread is
	 * only printed.
	 */
	public final void start() {
		if (gameThread != null)
			gameThread = null;
		try {
			gameThread = new Thread(this);
			gameThread.start();
		} catch (Exception e) {
			System.out.println("Exception in start..." + e);
		}
	}

	/**
	 * Clearing the reference is all it takes to end run's loop on its next pass.
	 */
	private synchronized void stopThread() {
		gameThread = null;
	}

	/**
	 * Called from the loop itself when the canvas sets stopped. Clearing the flag lets a later
	 * start run instead of stopping at once.
	 */
	private void shutdown() {
		stopThread();
		EggCatcherCanvas.stopped = false;
	}
}
