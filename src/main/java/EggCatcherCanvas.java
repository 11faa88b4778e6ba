/*
 * Runs the whole game screen as a state machine keyed by the shared static screenState. paint
 * draws whatever the current state shows and sometimes moves it on, through the splash timers, the
 * loading bar or starting a HenGame. keyPressed sends keys to handleFire and handleBack, which
 * change the state and call repaint. Most state sits in public static fields that HenGame,
 * MessageDialog and the timer tasks read and set directly. Saved progress travels through
 * SaveManager as a "score,stage,lives" string.
 */
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas.
// Manages all game states (menus, gameplay, pause, etc.) and user input.

public class EggCatcherCanvas extends Canvas implements Runnable {
	// drawText kind that paints with the small bitmap font
	static final int FONT_SMALL = 4;

	/**
	 * Width of the offscreen buffer; it starts as the canvas width and every paint sets it again.
	 */
	public static int bufferWidth;

	/**
	 * The constructor makes this 208 - 22 = 186, but paint resets it to the full canvas height.
	 */
	public static int playHeight;
	private HenGame gameSession;
	public boolean skipRepaint;
	/**
	 * Movement code from mapKeyCode for the key held during gameplay; it goes back to 0 when the
	 * key is released.
	 */
	public static int lastKeyAction;
	public static int frameCounter;
	public GameMidlet midlet;
	private String dialogTitle;

	/**
	 * Current screen: 111 and 10 are the splashes and 0 to 5 are main menu rows, where the value
	 * also marks the cursor row. 8 is the start menu, 9 loading, 6 gameplay, 7 high scores, 85 a
	 * text dialog and 12 the quit prompt.
	 */
	public static int screenState;

	/**
	 * Row chosen on the start menu (state 8): 0 starts a new game and 1 loads the saved one.
	 */
	public static int menuSelection;

	/**
	 * State that BACK returns to when it leaves a text dialog, the high scores or the quit prompt.
	 */
	public static int previousState;
	/**
	 * Ends the run loop; every path that leaves gameplay for the menu sets it.
	 */
	public static boolean stopped;
	/**
	 * When true, loading starts a fresh game without reading SaveManager.
	 */
	private boolean skipLoad;
	/**
	 * Frames of the loading bar drawn so far, 0 to 10; at 11 loading finishes and it goes back to
	 * 0.
	 */
	public int loadProgress;
	public static int playCenter;
	public static int topMargin;

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * (208 - 14) / 5 = 38, using the fixed height the constructor sets.
	 */
	public static int rowSpacing;
	public static boolean inputEnabled;
	/**
	 * Gameplay mode read by handleFire and handleBack: 3 after loading starts a game, 4 after
	 * resuming or after fire during loading, 0 after leaving to the menu. handleBack also handles
	 * 7 by dropping the session.
	 */
	public static int pendingAction;
	public static Image eggImage;

	public static Image backgroundImage;

	public static Image pointerDownImage;
	public Image fontImage;

	/**
	 * Distance from the bottom edge to the soft-key labels: one small-font line.
	 */
	public int softKeyOffset;

	public static boolean exitRequested;
	/**
	 * Marks that the canvas was hidden during gameplay, so showNotify sends the player to the menu
	 * with continue offered.
	 */
	private boolean resumeFlag;
	public static EggCatcherCanvas instance;

	/**
	 * While true, the up and down keys neither move menus nor scroll dialogs; it is set while a
	 * game runs.
	 */
	public static boolean dialogOpen;

	public SmallFont textPainter;
	public Image offscreenImage;
	public Graphics currentGraphics;
	public boolean musicOn;

	public LargeFont labelRenderer;
	/**
	 * True when a paused game can be resumed. It switches menu rows 0, 2 and 4 to the pause labels
	 * and makes row 4 ask before quitting.
	 */
	public boolean continueAvailable;
	public int canvasHeight;
	public int canvasWidth;
	private int halfHeight;
	private int halfWidth;
	/**
	 * Last dialog built; state 85 paints it and the up and down keys scroll it.
	 */
	public MessageDialog dialog;

	static {
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// Starting at 111 makes the first paint show the logo splash.
		screenState = 111;
		menuSelection = 0;
		previousState = 0;
		stopped = false;
		inputEnabled = true;
		pendingAction = -1;
		exitRequested = false;
		dialogOpen = false;
	}

	public final void hideNotify() {
		// Only a hide during gameplay is remembered; hiding any other screen changes nothing.
		if (screenState == 6) {
			resumeFlag = true;
		}
	}

	public final void showNotify() {
		if (musicOn) {
			GameMidlet.playBackgroundMusic();
		}
		// A game cut off by hiding is not resumed directly. The player lands on the main menu with
		// continue offered, and dialogOpen is cleared so the menu keys work again.
		if (resumeFlag) {
			continueAvailable = true;
			resumeFlag = false;
			dialogOpen = false;
			screenState = 0;
		}
		repaint();
	}

	public EggCatcherCanvas(GameMidlet gameMIDlet) {
		resumeFlag = false;
		musicOn = false;
		skipLoad = false;
		loadProgress = 0;
		continueAvailable = false;
		labelRenderer = new LargeFont();
		skipRepaint = false;
		setFullScreenMode(true);
		textPainter = new SmallFont();
		instance = this;
		midlet = gameMIDlet;
		screenWidth = getWidth();
		// Fixed height used only to derive the layout values below; paint replaces it with the
		// real canvas height.
		screenHeight = 208;
		topMargin = 22;
		bufferWidth = screenWidth;
		playHeight = screenHeight - topMargin;
		playCenter = playHeight / 2;
		rowSpacing = (screenHeight - 14) / 5;
		offscreenImage = Image.createImage(bufferWidth, screenHeight);

		offscreenImage.getGraphics();
		// If an image fails to load, the exception is only printed, and the images after it and
		// softKeyOffset stay unset.
		try {
			fontImage = Image.createImage("/font_18.png");
			eggImage = Image.createImage("/egg0.png");
			pointerDownImage = Image.createImage("/pointerDown.png");
			backgroundImage = Image.createImage("/bg.png");

			softKeyOffset = SmallFont.lineHeight;

			Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} catch (Exception e) {
			System.out.println("Exception----------------------" + e);

		}
	}

	/**
	 * Drops the reference to the current HenGame so the next load builds a new one.
	 */
	private void clearSession() {
		try {
			gameSession = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the canvas size into the size fields on every call, so layout follows the actual
	 * canvas, then draws the current state. Some states also change state or start work while
	 * painting.
	 */
	public final void paint(Graphics g) {
		screenHeight = instance.getHeight();
		screenWidth = instance.getWidth();

		playHeight = instance.getHeight();
		bufferWidth = instance.getWidth();
		canvasHeight = instance.getHeight();
		canvasWidth = instance.getWidth();
		halfHeight = canvasHeight >> 1;
		halfWidth = canvasWidth >> 1;
		currentGraphics = g;
		RenderUtil.clearScreen(g);
		// Top of the menu rows: half the canvas width minus half the background height; the
		// main menu adds 60 more.
		int menuY = halfWidth - backgroundImage.getHeight() / 2;
		switch (screenState) {
		// Loads the logo on every paint and schedules a timer each time; only the first timer to
		// fire while the state is still 111 moves on.
		case 111:
			Image splash = null;
			try {
				splash = Image.createImage("/logo.png");
				g.drawImage(splash, halfWidth, halfHeight, Graphics.HCENTER
						| Graphics.VCENTER);
			} catch (Exception e) {
			}
			scheduleStateChange(1, 1);
			break;
		case 10:
			Image section = null;
			try {
				section = Image.createImage("/a.png");
				g.drawImage(section, halfWidth, halfHeight, Graphics.HCENTER
						| Graphics.VCENTER);
			} catch (Exception e) {
			}
			scheduleStateChange(1, 2);
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: {

			// A score screen that reports submitted ends the old game's continue option once, and
			// is then discarded.
			if (HenGame.scoreScreen != null && HenGame.scoreScreen.submitted) {
				HenGame.scoreScreen.submitted = false;
				continueAvailable = false;
				resumeFlag = false;
				HenGame.scoreScreen = null;
			}
			g.drawImage(backgroundImage, halfWidth, halfHeight, Graphics.HCENTER
					| Graphics.VCENTER);
			menuY += 60;
			for (int i = 0; i < MenuLabels.mainMenuItems.length; i++) {

				// Row i sits (LargeFont.lineHeight + 4) * i + 4 below menuY, and the egg cursor
				// uses screenState as its row, 2 pixels higher. For example, with lineHeight 16,
				// row 2 is at menuY + 44 and the cursor on row 2 at menuY + 42.
				int itemY = ((LargeFont.lineHeight + 4) * i) + 4;
				int cursorY = ((LargeFont.lineHeight + 4) * screenState) + 2;
				g.drawImage(eggImage, 20, menuY + cursorY, Graphics.LEFT
						| Graphics.TOP);
				// Rows 0, 2 and 4 show the pause label while a game can be continued; row 1 shows
				// the pause label when music is off, so its text follows the music toggle.
				switch (i) {
				case 0:
					if (continueAvailable) {
						labelRenderer.drawString(fontImage, currentGraphics,
								MenuLabels.pauseMenuItems[i], (canvasWidth - labelRenderer
										.measureWidth(MenuLabels.pauseMenuItems[i])) / 2,
										menuY + itemY, Graphics.LEFT | Graphics.TOP);
					} else {
						labelRenderer.drawString(fontImage, currentGraphics,
								MenuLabels.mainMenuItems[i], (canvasWidth - labelRenderer
										.measureWidth(MenuLabels.mainMenuItems[i])) / 2,
										menuY + itemY, Graphics.LEFT | Graphics.TOP);
					}
					break;
				case 1:
					if (!musicOn) {
						labelRenderer.drawString(fontImage, currentGraphics,
								MenuLabels.pauseMenuItems[i], (canvasWidth - labelRenderer
										.measureWidth(MenuLabels.pauseMenuItems[i])) / 2,
										menuY + itemY, Graphics.LEFT | Graphics.TOP);
					} else {
						labelRenderer.drawString(fontImage, currentGraphics,
								MenuLabels.mainMenuItems[i], (canvasWidth - labelRenderer
										.measureWidth(MenuLabels.mainMenuItems[i])) / 2,
										menuY + itemY, Graphics.LEFT | Graphics.TOP);
					}
					break;
				case 2:
					if (continueAvailable) {
						labelRenderer.drawString(fontImage, currentGraphics,
								MenuLabels.pauseMenuItems[i], (canvasWidth - labelRenderer
										.measureWidth(MenuLabels.pauseMenuItems[i])) / 2,
										menuY + itemY, Graphics.LEFT | Graphics.TOP);
					} else {
						labelRenderer.drawString(fontImage, currentGraphics,
								MenuLabels.mainMenuItems[i], (canvasWidth - labelRenderer
										.measureWidth(MenuLabels.mainMenuItems[i])) / 2,
										menuY + itemY, Graphics.LEFT | Graphics.TOP);
					}
					break;
				case 3:
					labelRenderer.drawString(fontImage, currentGraphics,
							MenuLabels.mainMenuItems[i], (canvasWidth - labelRenderer
									.measureWidth(MenuLabels.mainMenuItems[i])) / 2,
									menuY + itemY, Graphics.LEFT | Graphics.TOP);
					break;
				case 4:
					if (continueAvailable) {
						labelRenderer.drawString(fontImage, currentGraphics,
								MenuLabels.pauseMenuItems[i], (canvasWidth - labelRenderer
										.measureWidth(MenuLabels.pauseMenuItems[i])) / 2,
										menuY + itemY, Graphics.LEFT | Graphics.TOP);
					} else {
						labelRenderer.drawString(fontImage, currentGraphics,
								MenuLabels.mainMenuItems[i], (canvasWidth - labelRenderer
										.measureWidth(MenuLabels.mainMenuItems[i])) / 2,
										menuY + itemY, Graphics.LEFT | Graphics.TOP);
					}
					break;
				case 5:
					labelRenderer.drawString(fontImage, currentGraphics,
							MenuLabels.mainMenuItems[i], (canvasWidth - labelRenderer
									.measureWidth(MenuLabels.mainMenuItems[i])) / 2,
									menuY + itemY, Graphics.LEFT | Graphics.TOP);
					break;
				}
			}
			// Only the left soft key is labelled here; back does nothing on menu rows 0 to 5.
			drawText(FONT_SMALL, g, "SELECT", 2, canvasHeight - softKeyOffset);
			break;
		}
		// Builds a new HighScoreScreen and hands the display to it, so this canvas is not shown
		// again until something makes it current.
		case 7: {
			RenderUtil.clearScreen(g);
			HighScoreScreen highScoreScreen = new HighScoreScreen(midlet, this);
			highScoreScreen.startLoading();
			Display.getDisplay(midlet).setCurrent(highScoreScreen);
			break;
		}
		case 85: {
			dialog.paintDialog(currentGraphics, dialogTitle);
			break;
		}
		case 8: {
			RenderUtil.clearScreen(g);
			g.drawImage(backgroundImage, halfWidth, halfHeight, Graphics.HCENTER
					| Graphics.VCENTER);
			// Start menu rows begin one LargeFont line less than half the background height below
			// menuY, and are spaced by LargeFont.lineHeight with no extra gap.
			int startMenuY = menuY + ((backgroundImage.getHeight() / 2) - LargeFont.lineHeight);
			for (int i = 0; i < MenuLabels.startMenuItems.length; i++) {

				int y1 = (LargeFont.lineHeight) * i + 4;
				int y2 = (LargeFont.lineHeight) * menuSelection + 4;
				g.drawImage(eggImage, 20, startMenuY + y2, Graphics.LEFT
						| Graphics.TOP);
				switch (i) {
				case 0:
					labelRenderer.drawString(fontImage, currentGraphics,
							MenuLabels.startMenuItems[i], (canvasWidth - labelRenderer
									.measureWidth(MenuLabels.startMenuItems[i])) / 2,
									startMenuY + y1, Graphics.LEFT | Graphics.TOP);
					break;
				case 1:
					labelRenderer.drawString(fontImage, currentGraphics,
							MenuLabels.startMenuItems[i], (canvasWidth - labelRenderer
									.measureWidth(MenuLabels.startMenuItems[i])) / 2,
									startMenuY + y1, Graphics.LEFT | Graphics.TOP);
					break;
				}
			}
			drawText(FONT_SMALL, g, "SELECT", 2, canvasHeight - softKeyOffset);
			drawText(FONT_SMALL, g, "BACK", canvasWidth - ("BACK".length() * SmallFont.defaultWidth) - 2,
					canvasHeight - softKeyOffset);
			break;
		}
		case 9: {
			// Each paint draws one more step of the bar and asks for another paint, so 11 frames
			// pass before the else branch runs.
			if (loadProgress < 11) {
				RenderUtil.clearScreen(g);
				g.drawImage(backgroundImage, halfWidth, halfHeight, Graphics.HCENTER
						| Graphics.VCENTER);
				drawText(FONT_SMALL, g, "LOADING...", (canvasWidth - 84) / 2, canvasWidth / 2);
				g.setColor(0, 255, 255);
				g.drawRect((canvasWidth - 84) / 2, (canvasWidth / 2) + 20, 84, 12);
				g.setColor(255, 102, 0);
				// The fill grows 8 pixels per step inside the 84 by 12 outline, up to 80; for
				// example, progress 5 fills 40 pixels.
				g.fillRect((canvasWidth - 80) / 2, (canvasWidth - 2) / 2
						+ (20 + 2), 8 * loadProgress, 10);
				g.setColor(116, 102, 111);
				loadProgress++;
				repaint();
			} else {
				// After a level-up the running session carries on and nothing is loaded.
				if (HenGame.levelUp) {
					screenState = 6;
					exitRequested = true;
				} else {

					screenState = 6;
					// The game starts with the menu keys blocked (dialogOpen) and pendingAction 3,
					// which back from gameplay treats as a pause.
					dialogOpen = true;
					pendingAction = 3;
					clearSession();
					gameSession = new HenGame(this);
					// GameMidlet.runTask is given the new HenGame; this canvas keeps the reference
					// only to paint it and to drop it later.
					GameMidlet.runTask(gameSession);
					if (!skipLoad) {
						String savedGame = SaveManager.loadGame();
						// The save is deleted right after it is read, so a saved game can be
						// loaded only once.
						SaveManager.deleteGame();
						// saved game is "score,stage,lives"
						reloadState: {
							String saveData = null;
							boolean error = false;
							int score = 0;
							int stage = 0;
							int lives = 0;
							int delimiter;
							// Expected form "score,stage,lives", for example "120,2,3" gives score
							// 120, stage 2, lives 3. A missing comma, a comma at index 0 or a
							// non-number sets error and leaves the fresh game as it is.
							if ((delimiter = savedGame.indexOf(',')) > 0) {
								saveData = savedGame.substring(0, delimiter);
								try {
									score = Integer.parseInt(saveData);
									saveData = savedGame.substring(delimiter + 1,
											savedGame.length());
									if (saveData.indexOf(',') > 0) {
										stage = Integer
												.parseInt(saveData
														.substring(0,
																saveData.indexOf(',')));
										lives = Integer.parseInt(saveData.substring(
												saveData.indexOf(',') + 1,
												saveData.length()));
									} else {
										error = true;
									}
								} catch (Exception e) {
									error = true;
								}
							} else {
								error = true;
							}
							if (error) {
								break reloadState;
							}

							HenGame.score = score;
							GameConfig.currentStage = stage;
							GameConfig.lives = lives;
							// Adds one slot for each stage past the first before the slots are
							// laid out again; for example, stage 3 adds 2.
							gameSession.slotCount += (stage - 1);
							gameSession.layoutSlots();
						}
					}
				}
				// Resetting the counter makes the next load start the bar empty.
				loadProgress = 0;
				repaint();
			}
			break;
		}
		// A new dialog is built on every paint and another repaint is asked for, so this state
		// keeps repainting until a key leaves it. YES sits over the left soft key, handled by
		// handleFire, which returns to the menu. NO sits over the right soft key, handled by
		// handleBack, which returns to previousState.
		case 12: {
			dialog = new MessageDialog(this, midlet,
					"DO YOU WANT TO QUIT THE GAME?");
			dialog.paintDialog(currentGraphics, null);
			drawText(FONT_SMALL, g, "NO", canvasWidth
					- ("NO".length() * SmallFont.defaultWidth) - 2,
					canvasHeight - softKeyOffset);
			drawText(FONT_SMALL, g, "YES", 2, canvasHeight - softKeyOffset);
			repaint();
			break;
		}
		case 6: {
			if (gameSession != null) {
				g.setClip(0, 0, canvasWidth, canvasHeight);
				gameSession.paint(g);
			}
			// After a loss or win, only MENU is offered. After a level-up, CONTINUE reloads
			// through state 9 and MENU saves. Otherwise only the down-arrow image is drawn in the
			// corner.
			if (HenGame.lostGame || HenGame.wonGame) {
				drawText(FONT_SMALL, g, "MENU", canvasWidth
						- ("MENU".length() * SmallFont.defaultWidth) - 2,
						canvasHeight - softKeyOffset);
			} else if (HenGame.levelUp) {
				drawText(FONT_SMALL, g, "CONTINUE", 2, canvasHeight
						- softKeyOffset);
				drawText(FONT_SMALL, g, "MENU", canvasWidth
						- ("MENU".length() * SmallFont.defaultWidth) - 2,
						canvasHeight - softKeyOffset);
			} else {
				g.drawImage(pointerDownImage, canvasWidth
						- pointerDownImage.getWidth(), canvasHeight
						- pointerDownImage.getHeight(), Graphics.LEFT
						| Graphics.TOP);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Ignored entirely while inputEnabled is false. During gameplay the key also becomes a
	 * movement code in lastKeyAction before the shared switch below runs.
	 */
	public final void keyPressed(int keyCode) {
		if (!inputEnabled) {
			return;
		}
		if (screenState == 6) {
			lastKeyAction = mapKeyCode(keyCode);

			String keyName = getKeyName(keyCode);
			String keyLabel = "" + keyName;
			if (!(keyLabel.equals("0") || keyLabel.equals("1")
					|| keyLabel.equals("2") || keyLabel.equals("3")
					|| keyLabel.equals("4") || keyLabel.equals("5")
					|| keyLabel.equals("6") || keyLabel.equals("7")
					|| keyLabel.equals("8") || keyLabel.equals("9")
					|| keyLabel.equals("*") || keyLabel.equals("#")))
				;
		}
		switch (keyCode) {
		// Moves up: it scrolls an open text dialog, or moves the main menu cursor up with
		// wrap-around, for example from row 0 to -1 and then to 5.
		case -1:
		case KEY_NUM2:
			if (!dialogOpen) {
				if (screenState == 85) {
					dialog.scrollUp();
					screenState = 85;
				} else if (screenState >= 0 && screenState < 6) {
					if (screenState != -1) {
						screenState--;
					}
					if (screenState == -1) {
						screenState = 5;
					}
				} else if (screenState == 8) {
					if (menuSelection == 0) {
						menuSelection = 1;
					}
					if (menuSelection == 1) {
						menuSelection = 0;
					}
				}
			}
			repaint();
			break;
		// Moves down: it scrolls an open text dialog, or moves the cursor down with wrap-around,
		// for example from row 5 to 6 and then to 0.
		case -2:
		case KEY_NUM8:
			if (!dialogOpen) {
				if (screenState == 85) {
					dialog.scrollDown();
					screenState = 85;
				} else if (screenState >= 0 && screenState < 6) {
					if (screenState != 6) {
						screenState++;
					}
					if (screenState == 6) {
						screenState = 0;
					}
				} else if (screenState == 8) {
					if (menuSelection == 1) {
						menuSelection = 0;
					}
					if (menuSelection == 0) {
						menuSelection = 1;
					}
				}
			}
			repaint();
			break;
		// These cases do nothing; horizontal movement reaches the game only through lastKeyAction,
		// whose mapping also covers -3, -4, KEY_NUM4 and KEY_NUM6.
		case 3:
		case KEY_NUM4:
			break;
		case 4:
		case KEY_NUM6:
			break;
		// -5 and KEY_NUM5 select everywhere except gameplay; -6 selects in every state, including
		// gameplay, where it confirms a level-up, and -7 goes back.
		case -5:
		case KEY_NUM5:
			if (screenState != 6) {
				handleFire();
			}
			break;
		case -6:
			handleFire();
			break;
		case -7:
			handleBack();
			break;
		}
	}

	/**
	 * Releasing any key during gameplay stops movement.
	 */
	public final void keyReleased(int keyCode) {
		if (screenState == 6) {
			lastKeyAction = 0;
		}
	}

	/**
	 * Carries out the choice on the current screen. Menu rows start or resume a game, toggle
	 * music, open the high scores, help, about or quit prompt, or exit; other states confirm their
	 * own choice. Most branches record previousState first so handleBack can return to it.
	 */
	private void handleFire() {
		if (screenState == 0) {
			previousState = screenState;
			// Resuming a paused game goes straight to gameplay with pendingAction 4. Otherwise a
			// stored save sends the player through the start menu, and with no save the game loads
			// fresh.
			if (continueAvailable) {
				continueAvailable = false;
				pendingAction = 4;
				dialogOpen = true;
				screenState = 6;
			} else {

				if (SaveManager.loadGame() != null)
					screenState = 8;
				else {
					skipLoad = true;
					screenState = 9;
				}
			}
			repaint();
		} else if (screenState == 1) {
			previousState = screenState;
			if (musicOn) {
				musicOn = false;
				GameMidlet.stopBackgroundMusic();
				repaint();
			} else {

				musicOn = true;
				GameMidlet.playBackgroundMusic();
				repaint();
			}
			screenState = 1;
			repaint();
		} else if (screenState == 2) {
			previousState = screenState;

			screenState = 7;
			repaint();
		} else if (screenState == 3) {
			previousState = screenState;
			dialogTitle = "HELP";
			dialog = new MessageDialog(
					this,
					midlet,
					"Left soft key will be used to move the Egg-catcher pot to "
							+ "entreat eggs at the left side.Right soft key will be used to move the Egg-catcher pot to entreat eggs at the right side."
							+ "Three levels are there. At first level all eggs are white, once you miss to grab one egg you will lose one life. If you garb that you will be gained by 5, 10, 15 points each for 1st, 2nd, 3rd level respectively. "
							+ "Hens' stools will be there, you shouldn't take that. If you grab that you will lose 3, 6, 9 points for 1st level, 2nd level, 3rd level respectively & Egg-Catcher pot will be decreased by volume as well."
							+ " After catching 3 eggs consecutively or getting one life, The Egg-Catcher pot will get its own state.From 2nd level onwards, you will get golden eggs; "
							+ "you will be gained by 15 & 25 points respectively for 2nd & 3rd level. Chick will come at third level if u catch this you will get 10 points.");

			// State 85 shows the dialog; back returns to previousState, here row 3.
			screenState = 85;
			repaint();
		} else if (screenState == 4) {
			previousState = screenState;
			// With a game paused, row 4 asks before quitting (state 12) instead of showing the
			// about text.
			if (continueAvailable) {
				screenState = 12;
			} else {

				dialogTitle = "ABOUT";
				dialog = new MessageDialog(
						this,
						midlet,
						"This is a fun Game. Basically this game will test your" +
								" concentration and eye-flexibility. So sharp your concentration" +
								" & Eye-flexibility with this fun game. As long as you entreat the eggs you will be" +
								" able to move next level's and get scores. So start your run. Best of luck." +
								"Developed © Sample Games.\n" +
								"Published By:\n" +
								"Sample Games\n" +
								"Producer:\n" +
								"Jordan Ellis\n" +
								"Design:\n" +
								"Casey Reed\n" +
								"Programming:\n" +
								"Casey Reed\n" +
								"Morgan Hale\n" +
								"Graphics:\n" +
								"Riley Quinn\n" +
								"Porting Manager:\n" +
								"Casey Reed\n" +
								"QA Manager:\n" +
								"Jordan Ellis\n" +
								"For technical support,visit www.samplegames.example\n" +
								"copyright © Sample Games,\n" +
								"All rights reserved." +
								"For technical support,contact:support@samplegames.example");

				screenState = 85;
			}
			repaint();
		} else if (screenState == 5) {
			if (musicOn)
				GameMidlet.stopBackgroundMusic();
			WRAPPER.NOTIFY_DESTROYED_REPLACEMENT(midlet);
		} else if (screenState == 66) {
			return;
		} else if (screenState == 8) {
			previousState = screenState;

			// Row 0 starts fresh and row 1 loads the save; both then pass through the loading
			// screen.
			if (menuSelection == 0)
				skipLoad = true;
			else if (menuSelection == 1)
				skipLoad = false;
			screenState = 9;
			repaint();
		} else if (screenState == 9) {
			previousState = screenState;
			// Fire during loading only changes pendingAction from 3 to 4, and back from gameplay
			// treats both values as a pause.
			if (pendingAction == 3) {

				pendingAction = 4;
				return;
			}
		} else if (screenState == 6) {
			// In gameplay, fire matters only after a level-up: it runs the loading screen again,
			// and that keeps the current session.
			if (HenGame.levelUp) {
				screenState = 9;
				repaint();
			}
		} else if (screenState == 12) {
			// Confirming the quit ends the run loop and the session and removes the continue
			// option.
			previousState = screenState;
			screenState = 0;
			stopped = true;
			clearSession();
			pendingAction = 0;
			continueAvailable = false;
			dialogOpen = false;
			repaint();
		}
	}

	private void handleBack() {
		if (screenState == 28 || screenState == 86 || screenState == 25
				|| screenState == 15) {
			if (continueAvailable) {
				screenState = 0;
			} else {

				screenState = 0;
			}
			repaint();
		} else if (screenState == 85) {
			screenState = previousState;
			repaint();
		} else if (screenState == 6) {
			// After a loss or win, the session is dropped and the menu opens without continue.
			if (HenGame.lostGame || HenGame.wonGame) {
				HenGame.lostGame = false;
				HenGame.wonGame = false;
				stopped = true;
				screenState = 0;
				clearSession();
				pendingAction = 0;
				continueAvailable = false;
				dialogOpen = false;
				repaint();
			} else if (HenGame.levelUp) {
				// Written in the same "score,stage,lives" form that the loading step parses.
				String saveData = "" + HenGame.score + ","
						+ GameConfig.currentStage + "," + GameConfig.lives;
				new SaveManager().saveGame(saveData);
				// After saving, the session is dropped; row 0 of the menu then finds the save and
				// opens the start menu.
				stopped = true;
				screenState = 0;
				exitRequested = false;
				HenGame.levelUp = false;
				clearSession();
				pendingAction = 0;
				continueAvailable = false;
				dialogOpen = false;
				repaint();
			} else if (pendingAction == 3) {

				screenState = 0;
				continueAvailable = true;
				pendingAction = 0;
				dialogOpen = false;
				repaint();
			} else if (pendingAction == 4) {

				screenState = 0;
				pendingAction = 0;
				dialogOpen = false;
				continueAvailable = true;
				repaint();
			} else if (pendingAction == 7) {

				screenState = 0;
				clearSession();
				pendingAction = 0;
				continueAvailable = false;
				dialogOpen = false;
				repaint();
			}
		} else if (screenState == 7) {
			// Back from high scores or the quit prompt returns to the state recorded when it was
			// opened.
			screenState = previousState;
			repaint();
		} else if (screenState == 8) {
			screenState = 0;
			repaint();
		} else if (screenState == 12) {
			screenState = previousState;
			repaint();
		}
	}

	// Fires once 2.5 seconds from now; mode 1 moves on to the second splash,
	// mode 2 opens the main menu.
	private void scheduleStateChange(int ticks, int mode) {
		long target = System.currentTimeMillis() + 2500L;
		scheduleStateChangeAt(target, ticks, mode);
	}

	/**
	 * Creates a new Timer for each call and one TimerTask that fires once at epochMillis. The task
	 * cancels its own timer when count reaches zero, so with ticks 1 the first run both acts and
	 * stops the timer.
	 */
	private void scheduleStateChangeAt(long epochMillis, final int ticks, final int taskMode) {
		Date date = new Date(epochMillis);
		final Timer scheduler = new Timer();
		TimerTask task = new TimerTask() {

			private Timer timer;
			private int mode;
			public int count;
			private final EggCatcherCanvas owner;

			public final void run() {

				// Every paint of a splash sets a timer; only the first to fire while its splash is
				// still shown changes the state, so the later ones leave the player's menu alone.
				if (mode == 1) {
					count--;
					if (count == 0) {
						timer.cancel();
						if (EggCatcherCanvas.screenState == 111) {
							EggCatcherCanvas.screenState = 10;
							owner.repaint();
						}

					}

				} else if (mode == 2) {
					count--;
					if (count == 0) {
						timer.cancel();
						if (EggCatcherCanvas.screenState == 10) {
							EggCatcherCanvas.screenState = 0;
							EggCatcherCanvas.inputEnabled = true;
							owner.repaint();
						}

					}

				} else if (mode == 2) {
					count--;
					if (count == 0) {
						owner.repaint();
						timer.cancel();
					}
				}
			}

			{
				// The instance initializer copies the final parameters into the task's own fields
				// before schedule runs it.
				owner = EggCatcherCanvas.this;
				timer = scheduler;
				mode = taskMode;
				count = ticks;
			}
		};
		scheduler.schedule(task, date);
	}

	/**
	 * Only FONT_SMALL draws anything; the other kinds draw nothing.
	 */
	public final void drawText(int kind, Graphics g, String text, int x, int y) {
		// Kinds 0 to 3 are accepted and ignored, and any other value also draws nothing.
		switch (kind) {
		case FONT_SMALL:
			textPainter.drawString(g, text, x, y);
			break;
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		}
	}

	/**
	 * Repaints and waits for the paint to finish about once a millisecond until stopped is set.
	 * While skipRepaint is true the loop keeps spinning without sleeping or painting.
	 */
	public final void run() {
		while (!stopped) {
			if (!skipRepaint) {
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
				}
				repaint();
				serviceRepaints();
			}
		}
	}

	/**
	 * -1 gives 1, -2 gives 2, -3 or KEY_NUM4 gives 4, -4 or KEY_NUM6 gives 32, and anything else
	 * gives 0.
	 */
	private static int mapKeyCode(int keyCode) {
		if (keyCode == -1) {
			return 1;
		}
		if (keyCode == -2) {
			return 2;
		}
		if (keyCode == -3 || keyCode == KEY_NUM4) {
			return 4;
		}
		if (keyCode == -4 || keyCode == KEY_NUM6) {
			return 32;
		}
		return 0;
	}

	/**
	 * Acts only after a loss or win: it resets to the menu as back does, then makes this canvas
	 * current again in full-screen mode.
	 */
	public final void resumeGame() {
		if (HenGame.lostGame || HenGame.wonGame) {
			HenGame.lostGame = false;
			HenGame.wonGame = false;
			stopped = true;
			screenState = 0;
			clearSession();
			pendingAction = 0;
			continueAvailable = false;
			dialogOpen = false;

			setFullScreenMode(true);
			midlet.display.setCurrent(this);
			repaint();
		}
	}
}
