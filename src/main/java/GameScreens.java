/*
 * Draws the game's menu screens, confirmation dialogs, loading screen and in-game HUD on a MIDP
 * Graphics, and also handles the key press for whichever menu screen it paints. paintMenu
 * dispatches on GameCanvas.targetScreen to one painter per screen. Each painter draws, then reads
 * GameCanvas.pendingKey and either moves its own selection or sets targetScreen or
 * GameCanvas.screen, so the next paint shows the new screen. All state is static and shared:
 * scrollOffset is a selection index on some screens and a pixel scroll on others, and wrapped text
 * lives in lineBuffer and lineCount, built by wrapText while needsLayout is true. loadImages must
 * have run first, since every painter draws regions of the images it loads.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreens {
	/**
	 * Sheet for HUD pieces and item-help icons, read through itemRects or through literal x, y,
	 * width, height rectangles.
	 */
	static Image stateImage;
	/**
	 * Fixed HUD x positions used by paintHud and drawPlayerIcon; pieces on the bottom row get
	 * their y as the canvas height minus the region's height, so they sit flush with the bottom
	 * edge.
	 */
	static int badgeX = 2;
	static int dialX = 0;
	static int healthX = 30;
	static int alertX = 5;
	static int alertY = 0;
	static int rowX = 86;
	/**
	 * Top of the HUD timer and page digits; the coin digits are drawn at digitY - 2.
	 */
	static int digitY = 190;
	/**
	 * Left edges of the four timer digits, in order minute tens, minute ones, second tens, second
	 * ones.
	 */
	static int digitX1 = 95;
	static int digitX2 = 103;
	static int digitX3 = 117;
	static int digitX4 = 125;
	/**
	 * Digit strip drawn by drawDigit; it holds two sets of 13-pixel-wide glyphs, the second
	 * starting at x 130.
	 */
	static Image numbersImage;
	static int iconX = 135;
	static int coinX = 158;
	static int coinX2 = 166;
	static int rowX2 = 41;
	static int pageX = 63;
	static int pageTotalX = 78;
	/**
	 * Shared by several screens with different meanings: a choice index on the sound prompt
	 * (0..1), stage select (0..4) and pause menu (0..3), and a pixel scroll in multiples of 16 on
	 * the scrolling text screens. The painters that use it put it back to 0 on their ways out,
	 * since the next screen reads whatever value is left.
	 */
	static int scrollOffset;
	/**
	 * When false, paintMainMenu and paintGameOver start no sound; set by the sound prompt and
	 * flipped in settings.
	 */
	static boolean soundOn;
	static boolean hintsOn = true;
	/**
	 * True while menus are reached from the main menu, false once paintLoading starts a stage;
	 * back keys and the exit dialogs use it to return either to the main menu or to screen 35, the
	 * screen the pause menu resumes.
	 */
	static boolean canGoBack = true;
	/**
	 * Pixel offset of the main menu's two arrows, 0..4, with slideState giving the direction: 0
	 * while the offset grows, 1 while it shrinks.
	 */
	static byte slideOffset;
	static byte slideState = 0;
	static boolean musicStarted = false;
	/**
	 * System face, plain style, small size in MIDP Font constants; wrapText measures with this
	 * same font, so wrapped widths match what is drawn.
	 */
	static final Font font = Font.getFont(0, 0, 8);
	/**
	 * Lines produced by wrapText, valid from index 0 to lineCount - 1; painters null them and zero
	 * lineCount when they leave, because wrapText appends after lineCount rather than starting
	 * over.
	 */
	static String[] lineBuffer = new String[200];
	static int lineCount;
	/**
	 * While true, the next text screen rewraps its text into lineBuffer and then clears the flag;
	 * painters set it back to true on exit so the following screen lays out its own text.
	 */
	static boolean needsLayout = true;
	/**
	 * Y offset of the scroll thumb inside the track, recomputed from scrollOffset at the end of
	 * each scrolling paint and drawn on the next one.
	 */
	static int scrollBarY;
	static Image uiImage;
	static Image homeImage;
	/**
	 * Cleared by any main menu selection, after which paintMainMenu no longer starts the intro
	 * sound.
	 */
	static boolean introSoundPending = true;
	/**
	 * Copy of GameCanvas.saveVersion taken just before a restart from stage one sets it to 0, so
	 * paintRecords can keep showing records of stages reached before.
	 */
	static int savedVersion = 0;
	/**
	 * Each row is x, y, width, height of a region in stateImage, addressed by index from paintHud
	 * and paintItemHelp.
	 */
	static int[][] itemRects = {
			{ 0, 0, 25, 28 }, { 125, 0, 9, 25 }, { 134, 0, 9, 25 }, { 143, 0, 9, 25 }, { 154, 0, 32, 22 },
			{ 187, 0, 51, 22 }, { 238, 0, 31, 34 }, { 269, 0, 21, 25 }, { 291, 0, 21, 23 }, { 313, 0, 11, 21 },
			{ 322, 23, 3, 4 } };
	/**
	 * Each row is x, y, width, height of a region in uiImage; for example row 13 is the 76 by 16
	 * bar drawn behind titles and the main menu label, row 12 the 40 by 16 soft-key button, and
	 * row 8 the 69 by 80 panel used by records and the pause menu.
	 */
	static int[][] uiRects = { { 0, 74, 69, 74 }, { 0, 0, 69, 74 }, { 69, 74, 69, 74 }, { 69, 0, 69, 74 },
			{ 138, 74, 69, 74 }, { 138, 0, 69, 74 }, { 69, 148, 69, 74 }, { 0, 148, 69, 74 }, { 138, 148, 69, 80 },
			{ 209, 0, 5, 145 }, { 207, 145, 2, 21 }, { 0, 223, 68, 33 }, { 73, 228, 40, 16 }, { 113, 228, 76, 16 },
			{ 189, 228, 12, 12 }, { 73, 245, 13, 12 }, { 86, 245, 12, 13 }, { 98, 245, 12, 13 }, { 110, 245, 12, 13 },
			{ 122, 245, 12, 13 }, { 134, 245, 12, 13 }, { 146, 245, 12, 13 }, { 158, 245, 6, 12 }, { 165, 245, 13, 10 },
			{ 73, 251, 103, 5 }, { 0, 263, 132, 1 }, { 207, 0, 1, 144 }, { 73, 258, 103, 5 } };
	static boolean gameOverSoundPending = true;
	/**
	 * Coins needed to continue from the game-over screen; paintGameOver adds it to
	 * GameCanvas.coinsOwed each time a continue is taken.
	 */
	static int continueCost = 5;
	/**
	 * Main menu choice, 0..5, wrapping at both ends; selects texts[1] to texts[6] as the shown
	 * label.
	 */
	static int menuIndex;
	/**
	 * Help menu choice, 0..3, clamped without wrapping.
	 */
	static int listIndex;
	/**
	 * Info menu choice, 0 or 1.
	 */
	static int subIndex;
	/**
	 * Settings row: 0 for the sound row, 1 for the hints row.
	 */
	static int toggleIndex;
	/**
	 * Cleared once paintMainMenu has started the intro sound, so the intro is started at most once
	 * while it stays false.
	 */
	static boolean soundStarted = true;
	/**
	 * Best times formatted by paintRecords on each paint, one per stage.
	 */
	static String timeText1 = "";
	static String timeText2 = "";
	static String timeText3 = "";
	static String timeText4 = "";
	static boolean canQuit = true;

	/**
	 * Loads the four sheets in order; if one fails the exception is printed and the sheets after
	 * it stay unloaded, since the try block ends at the first failure.
	 */
	public static void loadImages() {
		try {
			stateImage = Image.createImage("/UI/stateItem.png");
			numbersImage = Image.createImage("/UI/numbers.png");
			uiImage = Image.createImage("/UI/ui.png");
			homeImage = Image.createImage("/UI/shouye.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the painter for GameCanvas.targetScreen; targets with no case draw nothing. Because
	 * each painter acts on pendingKey during the paint, a change of targetScreen shows on the next
	 * paint, not this one.
	 */
	public static void paintMenu(Graphics graphics) {
		graphics.setFont(font);
		switch (GameCanvas.targetScreen) {
		case 40:
			paintMainMenu(graphics);
			break;
		case 41:
			paintSettings(graphics);
			break;
		case 42:
			paintHelpMenu(graphics);
			break;
		case 43:
			paintRecords(graphics);
			break;
		case 44:
			paintInfoMenu(graphics);
			break;
		case 45:
			paintStageSelect(graphics);
			break;
		case 46:
			paintScrollText(graphics, GameCanvas.texts[39], GameCanvas.texts[18], 35, true);
			break;
		case 47:
			paintItemHelp(graphics, GameCanvas.texts[40], GameCanvas.texts[19], 19, true);
			break;
		case 48:
			paintItemHelp(graphics, GameCanvas.texts[41], GameCanvas.texts[20], 4, true);
			break;
		case 49:
			paintScrollText(graphics, GameCanvas.texts[42], GameCanvas.texts[24], 8, false);
			break;
		case 50:
			paintScrollText(graphics, GameCanvas.texts[43], GameCanvas.texts[25], 35, false);
			break;
		case 52:
			paintExitConfirm(graphics);
			break;
		case 53:
			paintGameOver(graphics);
			break;
		case 54:
			paintInfoPage(graphics);
			break;
		case 55:
			paintRestartConfirm(graphics);
			break;
		case 56:
			paintScrollText(graphics, GameCanvas.texts[38], GameCanvas.texts[17], 6, true);
			break;
		case 62:
			paintSoundPrompt(graphics);
			break;
		case 70:
			paintResetRecords(graphics);
			break;
		case 71:
			paintQuitStageConfirm(graphics);
			break;
		default:
			break;
		}

		// 99 matches no case in any key switch here, so overwriting the key after painting makes a
		// press act only in the frame it arrives instead of repeating on every repaint.
		GameCanvas.pendingKey = 99;
	}

	/**
	 * Asks about sound before the main menu; scrollOffset 0 highlights texts[15] and confirming it
	 * sets soundOn true, while 1 highlights texts[16] and sets it false.
	 */
	private static void paintSoundPrompt(Graphics graphics) {
		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		graphics.setColor(255, 239, 69);
		Stage.drawRegion(graphics, uiImage, 42, 106, uiRects[12][0], uiRects[12][1], uiRects[12][2], uiRects[12][3]);
		Stage.drawRegion(graphics, uiImage, 90, 106, uiRects[12][0], uiRects[12][1], uiRects[12][2], uiRects[12][3]);
		// The prompt is wrapped once at 120 pixels and reused on later paints until needsLayout is
		// set again.
		if (needsLayout) {
			wrapText(GameCanvas.texts[0], 120);
			needsLayout = false;
		}

		for (int i = 0; i < lineCount; i++) {
			graphics.drawString(lineBuffer[i], 42, 77 + i * 20, 0);
		}

		// Both choices are drawn grey, then the selected one is drawn again in yellow over it,
		// which is how the highlight is made.
		graphics.setColor(10263196);
		graphics.drawString(GameCanvas.texts[15], 48, 108, 0);
		graphics.drawString(GameCanvas.texts[16], 96, 108, 0);
		graphics.setColor(255, 239, 69);
		if (scrollOffset == 0) {
			graphics.drawString(GameCanvas.texts[15], 48, 108, 0);
		} else {
			graphics.drawString(GameCanvas.texts[16], 96, 108, 0);
		}

		drawConfirmKey(graphics);
		// Confirm keys (-6, -5 and 53, the MIDP code of the 5 key) commit the choice; the 6 and 4
		// keys, with their negative aliases, move between the two choices.
		switch (GameCanvas.pendingKey) {
		case -6:
		case -5:
		case 53:
			if (scrollOffset == 0) {
				soundOn = true;
			} else {
				soundOn = false;
			}

			// Leaving for the main menu clears scrollOffset and the wrapped lines so the next
			// screen starts from an empty lineBuffer.
			scrollOffset = 0;
			needsLayout = true;
			for (int i = 0; i < lineCount; i++) {
				lineBuffer[i] = null;
			}

			lineCount = 0;
			GameCanvas.targetScreen = 40;
			break;
		case -4:
		case 54:
			if (scrollOffset < 1) {
				++scrollOffset;
			}
			break;
		case -3:
		case 52:
			if (scrollOffset > 0) {
				--scrollOffset;
			}
			break;
		}
	}

	/**
	 * Main menu: draws the home image and the current choice between two moving arrows, and steps
	 * menuIndex with the direction keys.
	 */
	private static void paintMainMenu(Graphics graphics) {
		canGoBack = true;
		// The intro sound starts only while sound is on, no item has been chosen yet and it has
		// not started before; failures to play are ignored.
		if (soundOn && introSoundPending && soundStarted) {
			try {
				Sound2.players[0].setLoopCount(1);
				Sound2.players[0].start();
				soundStarted = false;
			} catch (Exception e) {
			}
		}

		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		graphics.setColor(16777215);
		graphics.drawImage(homeImage, 0, 0, 0);
		Stage.drawRegion(graphics, uiImage, 51, 189, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 131 + slideOffset, 191, uiRects[22][0], uiRects[22][1], uiRects[22][2], uiRects[22][3]);
		Stage.drawRegionMirrored(graphics, uiImage, 41 - slideOffset, 191, uiRects[22][0], uiRects[22][1], uiRects[22][2], uiRects[22][3]);
		graphics.setColor(255, 239, 69);
		graphics.drawString(GameCanvas.texts[menuIndex + 1], 65, 191, 0);
		// Arrows swing back and forth by up to 4 pixels
		if (slideState == 0) {
			// One pixel per paint: the offset climbs to 4, slideState flips to 1, it falls back to
			// 0 and flips to 0 again, so a full swing takes eight paints.
			if (slideOffset < 4) {
				++slideOffset;
			}

			if (slideOffset == 4) {
				slideState = 1;
			}
		} else {
			if (slideOffset > 0) {
				--slideOffset;
			}

			if (slideOffset == 0) {
				slideState = 0;
			}
		}

		// Up and left (the 2 and 4 keys and their aliases) step back, down and right (8 and 6)
		// step forward, wrapping between 0 and 5: from 0, a step back gives 5.
		switch (GameCanvas.pendingKey) {
		case -1:
		case -3:
		case 50:
		case 52:
			if (menuIndex > 0) {
				--menuIndex;
			} else {
				menuIndex = 5;
			}
			break;
		case -2:
		case -4:
		case 56:
		case 54:
			if (menuIndex < 5) {
				++menuIndex;
			} else {
				menuIndex = 0;
			}
			break;
		case -6:
		case -5:
		case 53:
			// Choices 0 to 5 open stage select (45), settings (41), help (42), records (43), info
			// (44) and the exit dialog (52).
			switch (menuIndex) {
			case 0:
				GameCanvas.targetScreen = 45;
				break;
			case 1:
				GameCanvas.targetScreen = 41;
				break;
			case 2:
				GameCanvas.targetScreen = 42;
				break;
			case 3:
				GameCanvas.targetScreen = 43;
				break;
			case 4:
				GameCanvas.targetScreen = 44;
				break;
			case 5:
				GameCanvas.targetScreen = 52;
				break;
			default:
				break;
			}

			// Any confirmed choice ends the intro: introSoundPending blocks a restart and the
			// player is stopped, with a failure only printed.
			introSoundPending = false;

			try {
				Sound2.players[0].stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Stage select: four stage tiles in a 2 by 2 grid and a button below them; scrollOffset 0 to 3
	 * is the tile (0 top left, 1 top right, 2 bottom left, 3 bottom right) and 4 the button.
	 */
	private static void paintStageSelect(Graphics graphics) {
		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		Stage.drawRegion(graphics, uiImage, 51, 7, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		// The selected tile uses the other region of its pair (1, 3, 5 or 7 instead of 0, 2, 4 or
		// 6).
		if (scrollOffset == 0) {
			Stage.drawRegion(graphics, uiImage, 17, 24, uiRects[1][0], uiRects[1][1], uiRects[1][2], uiRects[1][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 17, 24, uiRects[0][0], uiRects[0][1], uiRects[0][2], uiRects[0][3]);
			// An unselected tile whose index is above GameCanvas.saveVersion also gets the
			// uiRects[15] overlay in its corner.
			if (GameCanvas.saveVersion < 0) {
				Stage.drawRegion(graphics, uiImage, 69, 84, uiRects[15][0], uiRects[15][1], uiRects[15][2], uiRects[15][3]);
			}
		}

		if (scrollOffset == 1) {
			Stage.drawRegion(graphics, uiImage, 89, 24, uiRects[3][0], uiRects[3][1], uiRects[3][2], uiRects[3][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 89, 24, uiRects[2][0], uiRects[2][1], uiRects[2][2], uiRects[2][3]);
			if (GameCanvas.saveVersion < 1) {
				Stage.drawRegion(graphics, uiImage, 142, 84, uiRects[15][0], uiRects[15][1], uiRects[15][2], uiRects[15][3]);
			}
		}

		if (scrollOffset == 2) {
			Stage.drawRegion(graphics, uiImage, 17, 101, uiRects[5][0], uiRects[5][1], uiRects[5][2], uiRects[5][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 17, 101, uiRects[4][0], uiRects[4][1], uiRects[4][2], uiRects[4][3]);
			if (GameCanvas.saveVersion < 2) {
				Stage.drawRegion(graphics, uiImage, 69, 160, uiRects[15][0], uiRects[15][1], uiRects[15][2], uiRects[15][3]);
			}
		}

		if (scrollOffset == 3) {
			Stage.drawRegion(graphics, uiImage, 89, 101, uiRects[7][0], uiRects[7][1], uiRects[7][2], uiRects[7][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 89, 101, uiRects[6][0], uiRects[6][1], uiRects[6][2], uiRects[6][3]);
			if (GameCanvas.saveVersion < 3) {
				Stage.drawRegion(graphics, uiImage, 142, 160, uiRects[15][0], uiRects[15][1], uiRects[15][2], uiRects[15][3]);
			}
		}

		Stage.drawRegion(graphics, uiImage, 51, 176, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		graphics.setColor(255, 239, 69);
		graphics.drawString(GameCanvas.texts[11], 65, 9, 0);
		graphics.drawString(GameCanvas.texts[12], 65, 178, 0);
		// The button label is drawn yellow, then over-drawn grey unless the button is selected.
		if (scrollOffset != 4) {
			graphics.setColor(10263196);
			graphics.drawString(GameCanvas.texts[12], 65, 178, 0);
		}

		drawConfirmKey(graphics);
		drawBackKey(graphics);
		// Up: from the button it jumps to the highest reachable tile (saveVersion, with 4 capped
		// to 3, or 0); otherwise 3 goes to 1, 2 to 0 and 1 to 0.
		switch (GameCanvas.pendingKey) {
		case -1:
		case 50:
			if (scrollOffset == 4) {
				if (GameCanvas.saveVersion == 0) {
					scrollOffset = 0;
				} else {
					scrollOffset = GameCanvas.saveVersion == 4 ? 3 : GameCanvas.saveVersion;
				}
			} else if (scrollOffset > 0) {
				if (scrollOffset != 1) {
					scrollOffset -= 2;
				} else {
					--scrollOffset;
				}
			}
			break;
		case -2:
		case 56:
			// Down, traced with saveVersion 1: from 0, tile 2 is beyond 1, so it steps to 1; from
			// 1, tile 3 is beyond 1, so it steps to 2, which equals 1 + 1 and becomes the button,
			// 4. With saveVersion 4 the cap is 3, and 0 goes to 2, 2 to 3, 3 to the button.
			if (scrollOffset <= (GameCanvas.saveVersion == 4 ? 3 : GameCanvas.saveVersion)) {
				if (scrollOffset != 3 && scrollOffset + 2 <= (GameCanvas.saveVersion == 4 ? 3 : GameCanvas.saveVersion)) {
					scrollOffset += 2;
				} else {
					++scrollOffset;
				}
			}

			if (scrollOffset == (GameCanvas.saveVersion == 4 ? 3 : GameCanvas.saveVersion) + 1) {
				scrollOffset = 4;
			}
			break;
		case -3:
		case 52:
			if (scrollOffset == 4) {
				if (GameCanvas.saveVersion == 0) {
					scrollOffset = 0;
				} else {
					scrollOffset = GameCanvas.saveVersion == 4 ? 3 : GameCanvas.saveVersion;
				}
			} else if (scrollOffset > 0) {
				--scrollOffset;
			}
			break;
		// Right steps one index and turns into the button once it passes the highest reachable
		// tile.
		case -4:
		case 54:
			if (scrollOffset <= (GameCanvas.saveVersion == 4 ? 3 : GameCanvas.saveVersion)) {
				++scrollOffset;
			}

			if (scrollOffset == (GameCanvas.saveVersion == 4 ? 3 : GameCanvas.saveVersion) + 1) {
				scrollOffset = 4;
			}
			break;
		case -6:
		case -5:
		case 53:
			// Stage 1 also enters the story with story.enter(0) and sets screen 61; stages 2 to 4
			// go straight to screen 60; the button opens the restart dialog (55).
			switch (scrollOffset) {
			case 0:
				GameCanvas.screen = 61;
				GameCanvas.story.enter(0);
				StageLoader.stageTarget = 1;
				break;
			case 1:
				GameCanvas.screen = 60;
				StageLoader.stageTarget = 2;
				break;
			case 2:
				GameCanvas.screen = 60;
				StageLoader.stageTarget = 3;
				break;
			case 3:
				GameCanvas.screen = 60;
				StageLoader.stageTarget = 4;
				break;
			case 4:
				GameCanvas.targetScreen = 55;
				break;
			default:
				break;
			}

			// Runs after every confirm using stageTarget as it stands, so each stage case sets
			// stageTarget first; scrollOffset is cleared for the next screen.
			StageLoader.loadStage(StageLoader.stageTarget);
			scrollOffset = 0;
			break;
		case -7:
			GameCanvas.targetScreen = 40;
			scrollOffset = 0;
			break;
		}
	}

	/**
	 * Settings: two rows, sound and hints, each showing texts[46] or texts[47] for on or off, with
	 * arrows drawn either side of the values.
	 */
	private static void paintSettings(Graphics graphics) {
		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		Stage.drawRegion(graphics, uiImage, 51, 7, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 155, 85, uiRects[22][0], uiRects[22][1], uiRects[22][2], uiRects[22][3]);
		Stage.drawRegionMirrored(graphics, uiImage, 121, 85, uiRects[22][0], uiRects[22][1], uiRects[22][2], uiRects[22][3]);
		Stage.drawRegion(graphics, uiImage, 155, 117, uiRects[22][0], uiRects[22][1], uiRects[22][2], uiRects[22][3]);
		Stage.drawRegionMirrored(graphics, uiImage, 121, 117, uiRects[22][0], uiRects[22][1], uiRects[22][2], uiRects[22][3]);
		graphics.setColor(255, 239, 69);
		graphics.drawString(GameCanvas.texts[2], 65, 9, 0);
		graphics.drawString(GameCanvas.texts[14], 15, 83, 0);
		graphics.drawString(GameCanvas.texts[45], 15, 116, 0);
		// The value of the unselected row is grey; the color goes back to yellow between rows so
		// only one row is greyed.
		if (toggleIndex == 1) {
			graphics.setColor(10263196);
		}

		if (soundOn) {
			graphics.drawString(GameCanvas.texts[46], 136, 84, 0);
		} else {
			graphics.drawString(GameCanvas.texts[47], 136, 84, 0);
		}

		graphics.setColor(255, 239, 69);
		if (toggleIndex == 0) {
			graphics.setColor(10263196);
		}

		if (hintsOn) {
			graphics.drawString(GameCanvas.texts[46], 136, 117, 0);
		} else {
			graphics.drawString(GameCanvas.texts[47], 136, 117, 0);
		}

		drawBackKey(graphics);
		// Left and right both flip the selected setting, and scrollOffset records the new value as
		// 0 for on and 1 for off.
		switch (GameCanvas.pendingKey) {
		case -3:
		case 52:
			if (toggleIndex == 0) {
				if (!soundOn) {
					scrollOffset = 0;
					soundOn = true;
				} else {
					scrollOffset = 1;
					soundOn = false;
				}
			} else if (!hintsOn) {
				scrollOffset = 0;
				hintsOn = true;
			} else {
				scrollOffset = 1;
				hintsOn = false;
			}
			break;
		case -4:
		case 54:
			System.out.println("=" + scrollOffset);
			if (toggleIndex == 0) {
				if (soundOn) {
					scrollOffset = 1;
					soundOn = false;
				} else {
					scrollOffset = 0;
					soundOn = true;
				}
			} else if (hintsOn) {
				scrollOffset = 1;
				hintsOn = false;
			} else {
				scrollOffset = 0;
				hintsOn = true;
			}
			break;
		case -1:
		case 50:
			// Up and down wrap between the two rows.
			if (toggleIndex > 0) {
				--toggleIndex;
			} else {
				toggleIndex = 1;
			}
			break;
		case -2:
		case 56:
			if (toggleIndex < 1) {
				++toggleIndex;
			} else {
				toggleIndex = 0;
			}
			break;
		// Reached from the main menu, back returns there; during a stage (canGoBack false) it
		// returns to screen 35.
		case -7:
			if (canGoBack) {
				GameCanvas.targetScreen = 40;
			} else {
				GameCanvas.screen = 35;
			}

			scrollOffset = 0;
			break;
		}
	}

	/**
	 * Help menu: four entries texts[17] to texts[20] on bars 18 pixels apart; all are drawn grey,
	 * then the selected one again in yellow.
	 */
	private static void paintHelpMenu(Graphics graphics) {
		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		Stage.drawRegion(graphics, uiImage, 51, 7, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 51, 69, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 51, 87, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 51, 105, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 51, 123, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		drawConfirmKey(graphics);
		drawBackKey(graphics);
		graphics.setColor(10263196);

		for (int i = 0; i < 4; ++i) {
			graphics.drawString(GameCanvas.texts[17 + i], 65, 71 + i * 18, 0);
		}

		graphics.setColor(255, 239, 69);
		graphics.drawString(GameCanvas.texts[3], 64, 9, 0);
		graphics.drawString(GameCanvas.texts[17 + listIndex], 65, 71 + listIndex * 18, 0);
		switch (GameCanvas.pendingKey) {
		case -7:
			if (canGoBack) {
				GameCanvas.targetScreen = 40;
			} else {
				GameCanvas.screen = 35;
			}
			break;
		case -6:
		case -5:
		case 53:
			// Entries 0 to 3 open screens 56, 46, 47 and 48, which paintMenu hands to
			// paintScrollText or paintItemHelp with fromHelp true, so their back key returns here.
			if (listIndex == 0) {
				GameCanvas.targetScreen = 56;
			} else if (listIndex == 1) {
				GameCanvas.targetScreen = 46;
			} else if (listIndex == 2) {
				GameCanvas.targetScreen = 47;
			} else if (listIndex == 3) {
				GameCanvas.targetScreen = 48;
			}
			break;
		case -2:
		case 56:
			// Up and down clamp at 0 and 3 instead of wrapping.
			if (listIndex < 3) {
				++listIndex;
			}
			break;
		case -1:
		case 50:
			if (listIndex > 0) {
				--listIndex;
			}
			break;
		}
	}

	/**
	 * Records: four panels in a 2 by 2 layout, each with three label rows, the best time, best
	 * score and three flag icons of one stage.
	 */
	private static void paintRecords(Graphics graphics) {
		// The larger of current and pre-restart progress decides how many stages show records; for
		// example after a restart with savedVersion 3 and saveVersion 0, stages 1 to 3 still show.
		int clearedCount = GameCanvas.saveVersion > savedVersion ? GameCanvas.saveVersion : savedVersion;

		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		Stage.drawRegion(graphics, uiImage, 51, 7, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 17, 28, uiRects[8][0], uiRects[8][1], uiRects[8][2], uiRects[8][3]);
		Stage.drawRegion(graphics, uiImage, 89, 28, uiRects[8][0], uiRects[8][1], uiRects[8][2], uiRects[8][3]);
		Stage.drawRegion(graphics, uiImage, 17, 110, uiRects[8][0], uiRects[8][1], uiRects[8][2], uiRects[8][3]);
		Stage.drawRegion(graphics, uiImage, 89, 110, uiRects[8][0], uiRects[8][1], uiRects[8][2], uiRects[8][3]);
		drawBackKey(graphics);
		drawResetKey(graphics);
		graphics.setColor(255, 239, 69);
		graphics.drawString(GameCanvas.texts[4], 65, 9, 0);

		for (byte row = 0; row < 3; ++row) {
			graphics.drawString(GameCanvas.texts[21 + row], 28, 30 + 25 * row, 0);
		}

		for (byte row = 0; row < 3; ++row) {
			graphics.drawString(GameCanvas.texts[21 + row], 100, 30 + 25 * row, 0);
		}

		for (byte row = 0; row < 3; ++row) {
			graphics.drawString(GameCanvas.texts[21 + row], 28, 30 + 25 * row + 82, 0);
		}

		for (byte row = 0; row < 3; ++row) {
			graphics.drawString(GameCanvas.texts[21 + row], 100, 30 + 25 * row + 82, 0);
		}

		// A stage's record shows when the stage has been reached and its minutes are not 99, the
		// value paintResetRecords writes; seconds under 10 get a leading zero, so 3 minutes 7
		// seconds becomes 3:07. Otherwise dashes fill the time and score slots.
		if (clearedCount >= 1 && GameCanvas.bestMinutes[0] != 99) {
			if (GameCanvas.bestSeconds[0] < 10) {
				timeText1 = "" + GameCanvas.bestMinutes[0] + ":0" + GameCanvas.bestSeconds[0];
			} else {
				timeText1 = "" + GameCanvas.bestMinutes[0] + ":" + GameCanvas.bestSeconds[0];
			}

			// Anchor 16|1 is TOP|HCENTER; left panels are centred at 17 + 69 / 2 = 51, right
			// panels one panel width plus 3 further on, at 123.
			graphics.drawString("" + timeText1, 17 + uiRects[8][2] / 2, 44, 16 | 1);
			graphics.drawString("" + GameCanvas.bestScore[0], 17 + uiRects[8][2] / 2, 68, 16 | 1);
		} else {
			graphics.drawString("_ _:_ _", 19 + uiRects[8][2] / 2, 42, 16 | 1);
			graphics.drawString("_ _ _ _", 18 + uiRects[8][2] / 2, 67, 16 | 1);
		}

		if (clearedCount >= 2 && GameCanvas.bestMinutes[1] != 99) {
			if (GameCanvas.bestSeconds[1] < 10) {
				timeText2 = "" + GameCanvas.bestMinutes[1] + ":0" + GameCanvas.bestSeconds[1];
			} else {
				timeText2 = "" + GameCanvas.bestMinutes[1] + ":" + GameCanvas.bestSeconds[1];
			}

			graphics.drawString("" + timeText2, 17 + (uiRects[8][2] + 3) + uiRects[8][2] / 2, 44, 16 | 1);
			graphics.drawString("" + GameCanvas.bestScore[1], 17 + (uiRects[8][2] + 3) + uiRects[8][2] / 2, 68,
					16 | 1);
		} else {
			graphics.drawString("_ _:_ _", 19 + (uiRects[8][2] + 3) + uiRects[8][2] / 2, 42, 16 | 1);
			graphics.drawString("_ _ _ _", 18 + (uiRects[8][2] + 3) + uiRects[8][2] / 2, 67, 16 | 1);
		}

		if (clearedCount >= 3 && GameCanvas.bestMinutes[2] != 99) {
			if (GameCanvas.bestSeconds[2] < 10) {
				timeText3 = "" + GameCanvas.bestMinutes[2] + ":0" + GameCanvas.bestSeconds[2];
			} else {
				timeText3 = "" + GameCanvas.bestMinutes[2] + ":" + GameCanvas.bestSeconds[2];
			}

			graphics.drawString("" + timeText3, 17 + uiRects[8][2] / 2, 126, 16 | 1);
			graphics.drawString("" + GameCanvas.bestScore[2], 17 + uiRects[8][2] / 2, 150, 16 | 1);
		} else {
			graphics.drawString("_ _:_ _", 19 + uiRects[8][2] / 2, 124, 16 | 1);
			graphics.drawString("_ _ _ _", 18 + uiRects[8][2] / 2, 149, 16 | 1);
		}

		if (clearedCount >= 4 && GameCanvas.bestMinutes[3] != 99) {
			if (GameCanvas.bestSeconds[3] < 10) {
				timeText4 = "" + GameCanvas.bestMinutes[3] + ":0" + GameCanvas.bestSeconds[3];
			} else {
				timeText4 = "" + GameCanvas.bestMinutes[3] + ":" + GameCanvas.bestSeconds[3];
			}

			graphics.drawString("" + timeText4, 17 + (uiRects[8][2] + 3) + uiRects[8][2] / 2, 126, 16 | 1);
			graphics.drawString("" + GameCanvas.bestScore[3], 17 + (uiRects[8][2] + 3) + uiRects[8][2] / 2, 150,
					16 | 1);
		} else {
			graphics.drawString("_ _:_ _", 19 + (uiRects[8][2] + 3) + uiRects[8][2] / 2, 124, 16 | 1);
			graphics.drawString("_ _ _ _", 18 + (uiRects[8][2] + 3) + uiRects[8][2] / 2, 149, 16 | 1);
		}

		// Bits 1, 2 and 4 of bestFlags[i] each choose uiRects 16, 17 or 18 when set and 19, 20 or
		// 21 when clear, for icons 20 pixels apart under stage i's panel.
		if ((GameCanvas.bestFlags[0] & 1) != 0) {
			Stage.drawRegion(graphics, uiImage, 26, 93, uiRects[16][0], uiRects[16][1], uiRects[16][2], uiRects[16][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 26, 93, uiRects[19][0], uiRects[19][1], uiRects[19][2], uiRects[19][3]);
		}

		if ((GameCanvas.bestFlags[0] & 2) != 0) {
			Stage.drawRegion(graphics, uiImage, 46, 93, uiRects[17][0], uiRects[17][1], uiRects[17][2], uiRects[17][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 46, 93, uiRects[20][0], uiRects[20][1], uiRects[20][2], uiRects[20][3]);
		}

		if ((GameCanvas.bestFlags[0] & 4) != 0) {
			Stage.drawRegion(graphics, uiImage, 66, 93, uiRects[18][0], uiRects[18][1], uiRects[18][2], uiRects[18][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 66, 93, uiRects[21][0], uiRects[21][1], uiRects[21][2], uiRects[21][3]);
		}

		if ((GameCanvas.bestFlags[1] & 1) != 0) {
			Stage.drawRegion(graphics, uiImage, 98, 93, uiRects[16][0], uiRects[16][1], uiRects[16][2], uiRects[16][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 98, 93, uiRects[19][0], uiRects[19][1], uiRects[19][2], uiRects[19][3]);
		}

		if ((GameCanvas.bestFlags[1] & 2) != 0) {
			Stage.drawRegion(graphics, uiImage, 118, 93, uiRects[17][0], uiRects[17][1], uiRects[17][2], uiRects[17][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 118, 93, uiRects[20][0], uiRects[20][1], uiRects[20][2], uiRects[20][3]);
		}

		if ((GameCanvas.bestFlags[1] & 4) != 0) {
			Stage.drawRegion(graphics, uiImage, 138, 93, uiRects[18][0], uiRects[18][1], uiRects[18][2], uiRects[18][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 138, 93, uiRects[21][0], uiRects[21][1], uiRects[21][2], uiRects[21][3]);
		}

		if ((GameCanvas.bestFlags[2] & 1) != 0) {
			Stage.drawRegion(graphics, uiImage, 26, 175, uiRects[16][0], uiRects[16][1], uiRects[16][2], uiRects[16][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 26, 175, uiRects[19][0], uiRects[19][1], uiRects[19][2], uiRects[19][3]);
		}

		if ((GameCanvas.bestFlags[2] & 2) != 0) {
			Stage.drawRegion(graphics, uiImage, 46, 175, uiRects[17][0], uiRects[17][1], uiRects[17][2], uiRects[17][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 46, 175, uiRects[20][0], uiRects[20][1], uiRects[20][2], uiRects[20][3]);
		}

		if ((GameCanvas.bestFlags[2] & 4) != 0) {
			Stage.drawRegion(graphics, uiImage, 66, 175, uiRects[18][0], uiRects[18][1], uiRects[18][2], uiRects[18][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 66, 175, uiRects[21][0], uiRects[21][1], uiRects[21][2], uiRects[21][3]);
		}

		if ((GameCanvas.bestFlags[3] & 1) != 0) {
			Stage.drawRegion(graphics, uiImage, 98, 175, uiRects[16][0], uiRects[16][1], uiRects[16][2], uiRects[16][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 98, 175, uiRects[19][0], uiRects[19][1], uiRects[19][2], uiRects[19][3]);
		}

		if ((GameCanvas.bestFlags[3] & 2) != 0) {
			Stage.drawRegion(graphics, uiImage, 118, 175, uiRects[17][0], uiRects[17][1], uiRects[17][2], uiRects[17][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 118, 175, uiRects[20][0], uiRects[20][1], uiRects[20][2], uiRects[20][3]);
		}

		if ((GameCanvas.bestFlags[3] & 4) != 0) {
			Stage.drawRegion(graphics, uiImage, 138, 175, uiRects[18][0], uiRects[18][1], uiRects[18][2], uiRects[18][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 138, 175, uiRects[21][0], uiRects[21][1], uiRects[21][2], uiRects[21][3]);
		}

		// Back returns to the main menu; -6 or the 5 key opens the reset prompt (70), whose label
		// drawResetKey puts in the left slot.
		switch (GameCanvas.pendingKey) {
		case -7:
			GameCanvas.targetScreen = 40;
			scrollOffset = 0;
			break;
		case -6:
		case 53:
			GameCanvas.targetScreen = 70;
			break;
		}
	}

	/**
	 * Info menu: two entries, texts[24] and texts[25], opening screens 49 and 50, which
	 * paintScrollText shows with fromHelp false so their back key returns here.
	 */
	private static void paintInfoMenu(Graphics graphics) {
		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		Stage.drawRegion(graphics, uiImage, 51, 7, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 51, 88, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 51, 106, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		drawConfirmKey(graphics);
		drawBackKey(graphics);
		graphics.setColor(10263196);
		graphics.drawString(GameCanvas.texts[24], 65, 90, 0);
		graphics.drawString(GameCanvas.texts[25], 71, 108, 0);
		graphics.setColor(255, 239, 69);
		graphics.drawString(GameCanvas.texts[5], 66, 9, 0);
		if (subIndex == 0) {
			graphics.drawString(GameCanvas.texts[24], 65, 90, 0);
		} else {
			graphics.drawString(GameCanvas.texts[25], 71, 108, 0);
		}

		switch (GameCanvas.pendingKey) {
		case -6:
		case -5:
		case 53:
			if (subIndex == 0) {
				GameCanvas.targetScreen = 49;
			} else {
				GameCanvas.targetScreen = 50;
			}
			break;
		case -7:
			GameCanvas.targetScreen = 40;
			break;
		case -2:
		case 56:
			if (subIndex < 1) {
				++subIndex;
			}
			break;
		case -1:
		case 50:
			if (subIndex > 0) {
				--subIndex;
			}
			break;
		}
	}

	/**
	 * Keys are handled before drawing. Confirm clears GameCanvas.running when reached from the
	 * main menu; during a stage it returns to the main menu through StageLoader.enterStage
	 * instead.
	 */
	private static void paintExitConfirm(Graphics graphics) {
		switch (GameCanvas.pendingKey) {
		case -6:
		case -5:
		case 53:
			if (canGoBack) {
				GameCanvas.running = false;
			} else {
				GameCanvas.screen = 40;
				GameCanvas.targetScreen = 40;
				StageLoader.enterStage();
			}
			break;
		case -7:
			if (canGoBack) {
				GameCanvas.targetScreen = 40;
			} else {
				GameCanvas.screen = 35;
			}
			break;
		}

		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		graphics.setColor(255, 239, 69);
		graphics.drawString(GameCanvas.texts[34], 32, 84, 0);
		drawConfirmKey(graphics);
		drawBackKey(graphics);
	}

	/**
	 * Same keys and outcomes as paintExitConfirm with a different message; the pause menu's fourth
	 * entry opens it.
	 */
	private static void paintQuitStageConfirm(Graphics graphics) {
		switch (GameCanvas.pendingKey) {
		case -6:
		case -5:
		case 53:
			if (canGoBack) {
				GameCanvas.running = false;
			} else {
				GameCanvas.screen = 40;
				GameCanvas.targetScreen = 40;
				StageLoader.enterStage();
			}
			break;
		case -7:
			if (canGoBack) {
				GameCanvas.targetScreen = 40;
			} else {
				GameCanvas.screen = 35;
			}
			break;
		}

		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		graphics.setColor(255, 239, 69);
		graphics.drawString("您确定要退出本关吗?", 32, 84, 0);
		drawConfirmKey(graphics);
		drawBackKey(graphics);
	}

	/**
	 * Static page of five lines, texts[27] to texts[31], in a framed box; confirm and back both go
	 * to the main menu.
	 */
	private static void paintInfoPage(Graphics graphics) {
		switch (GameCanvas.pendingKey) {
		case -6:
		case -5:
		case 53:
			GameCanvas.targetScreen = 40;
			break;
		case -7:
			GameCanvas.targetScreen = 40;
			break;
		}

		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		graphics.setColor(1580139);
		graphics.fillRect(22, 32, 132, 142);
		Stage.drawRegion(graphics, uiImage, 51, 7, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 21, 32, uiRects[26][0], uiRects[26][1], uiRects[26][2], uiRects[26][3]);
		Stage.drawRegion(graphics, uiImage, 153, 32, uiRects[26][0], uiRects[26][1], uiRects[26][2], uiRects[26][3]);
		Stage.drawRegion(graphics, uiImage, 22, 32, uiRects[25][0], uiRects[25][1], uiRects[25][2], uiRects[25][3]);
		Stage.drawRegion(graphics, uiImage, 22, 174, uiRects[25][0], uiRects[25][1], uiRects[25][2], uiRects[25][3]);
		drawConfirmKey(graphics);
		drawBackKey(graphics);
		graphics.drawString(GameCanvas.texts[26], 64, 8, 0);

		for (byte row = 0; row < 5; ++row) {
			graphics.drawString(GameCanvas.texts[row + 27], 24, 44 + 25 * row, 0);
		}
	}

	/**
	 * Game over: shows the wrapped continue text when GameCanvas.coinCount reaches continueCost
	 * and texts[33] otherwise; confirm continues or restarts the stage, back leaves for the main
	 * menu.
	 */
	private static void paintGameOver(Graphics graphics) {
		// The game-over sound plays once per game-over screen and is rearmed by every way out below.
		if (soundOn && gameOverSoundPending) {
			try {
				Sound2.players[2].setLoopCount(1);
				Sound2.players[2].start();
				gameOverSoundPending = false;
			} catch (Exception e) {
			}
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		drawConfirmKey(graphics);
		drawBackKey(graphics);
		// The continue text is wrapped at 88 pixels and drawn 16 pixels per line.
		if (needsLayout) {
			wrapText(GameCanvas.texts[131], 88);
			needsLayout = false;
		}

		graphics.drawString(GameCanvas.texts[32], 62, 68, 0);
		// Below the continue cost, the fixed message is shown instead of the wrapped text.
		if (GameCanvas.coinCount < continueCost) {
			graphics.drawString(GameCanvas.texts[33], 45, 88, 0);
			Stage.drawRegion(graphics, uiImage, 54, 129, uiRects[11][0], uiRects[11][1], uiRects[11][2], uiRects[11][3]);
		} else {
			Stage.drawRegion(graphics, uiImage, 54, 129, uiRects[11][0], uiRects[11][1], uiRects[11][2], uiRects[11][3]);

			for (int i = 0; i < lineCount; ++i) {
				graphics.drawString(lineBuffer[i], 45, 88 + i * 16, 0);
			}
		}

		// Back clears the wrapped lines, rearms the sound and leaves the stage through
		// StageLoader.enterStage.
		switch (GameCanvas.pendingKey) {
		case -7:
			needsLayout = true;
			for (int i = 0; i < lineCount; i++) {
				lineBuffer[i] = null;
			}

			lineCount = 0;
			gameOverSoundPending = true;
			GameCanvas.targetScreen = 40;
			StageLoader.enterStage();
			break;
		case -6:
		case -5:
		case 53:
			needsLayout = true;
			for (int i = 0; i < lineCount; i++) {
				lineBuffer[i] = null;
			}

			lineCount = 0;
			// coinsOwed holds the coins a continue has spent that drawGame has not yet taken off
			// coinCount, so they do not count here.
			if (GameCanvas.coinCount < continueCost + GameCanvas.coinsOwed) {
				StageLoader.enterStage();
				StageLoader.loadStage(StageLoader.stageTarget);
				GameCanvas.screen = 60;
				gameOverSoundPending = true;
			} else {
				// Enough coins: continue the level from the restart point
				gameOverSoundPending = true;
				GameCanvas.screen = 35;
				Stage.restartLevel();
				// The player takes the code, position and facing Stage stored for the restart
				// point, with step 0 and speed 100, the value paintHud shows with itemRects[1].
				GameCanvas.player.code = Stage.restartCode;
				GameCanvas.player.x = Stage.restartX;
				GameCanvas.player.y = Stage.restartY;
				GameCanvas.player.forward = Stage.restartForward;
				GameCanvas.player.step = 0;
				GameCanvas.player.speed = 100;
				GameCanvas.coinsOwed += continueCost;
			}
			break;
		}
	}

	/**
	 * Reset prompt for records: only -6 clears them, writing 99 minutes and seconds, score 0 and
	 * no flags for all four stages, then returns to records; -7 returns unchanged, and other keys,
	 * 53 included, do nothing here.
	 */
	private static void paintResetRecords(Graphics graphics) {
		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		graphics.setColor(255, 239, 69);
		graphics.drawString(GameCanvas.texts[84], 34, 84, 0);
		drawConfirmKey(graphics);
		drawBackKey(graphics);
		if (GameCanvas.pendingKey == -6) {
			for (int i = 0; i < 4; ++i) {
				GameCanvas.bestMinutes[i] = 99;
				GameCanvas.bestSeconds[i] = 99;
				GameCanvas.bestScore[i] = 0;
				GameCanvas.bestFlags[i] = 0;
				GameCanvas.targetScreen = 43;
			}
		} else if (GameCanvas.pendingKey == -7) {
			GameCanvas.targetScreen = 43;
		}
	}

	/**
	 * Restart prompt from stage select: wraps texts[13] at 120 pixels and centres each line on the
	 * canvas width.
	 */
	private static void paintRestartConfirm(Graphics graphics) {
		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		if (needsLayout) {
			wrapText(GameCanvas.texts[13], 120);
			needsLayout = false;
		}

		graphics.setColor(255, 239, 69);

		for (int i = 0; i < lineCount; ++i) {
			graphics.drawString(lineBuffer[i], GameCanvas.canvasWidth / 2, 100 + i * 20 - scrollOffset,
					16 | 1);
		}

		drawConfirmKey(graphics);
		drawBackKey(graphics);
		switch (GameCanvas.pendingKey) {
		// Back returns to stage select and clears the wrapped lines.
		case -7:
			GameCanvas.targetScreen = 45;
			needsLayout = true;
			for (int i = 0; i < lineCount; i++) {
				lineBuffer[i] = null;
			}

			lineCount = 0;
			break;
		case -6:
		case -5:
		case 53:
			// Confirm keeps the progress in savedVersion, sets saveVersion to 0 and starts stage 1
			// with its story, the same path as choosing tile 0 on stage select.
			savedVersion = GameCanvas.saveVersion;
			GameCanvas.saveVersion = 0;
			GameCanvas.screen = 61;
			GameCanvas.story.enter(0);
			StageLoader.stageTarget = 1;
			StageLoader.loadStage(StageLoader.stageTarget);
			needsLayout = true;
			for (int i = 0; i < lineCount; i++) {
				lineBuffer[i] = null;
			}

			lineCount = 0;
			break;
		}
	}

	/**
	 * Scrolling help page with pictures beside the text; pageCount limits scrollOffset to 16 *
	 * pageCount pixels, so 19 pages allow up to 304.
	 */
	public static void paintItemHelp(Graphics graphics, String text, String title, int pageCount, boolean fromHelp) {
		int step = 16;
		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		graphics.setColor(1580139);
		graphics.fillRect(22, 32, 132, 142);
		// Screen 48 shows the three uiRects icons used by the records screen; other screens show
		// sprites from stateImage. The pictures move up with scrollOffset and are not clipped.
		if (GameCanvas.targetScreen == 48) {
			Stage.drawRegion(graphics, uiImage, 28, 37 - scrollOffset, uiRects[16][0], uiRects[16][1], uiRects[16][2],
					uiRects[16][3]);
			Stage.drawRegion(graphics, uiImage, 28, 99 - scrollOffset, uiRects[17][0], uiRects[17][1], uiRects[17][2],
					uiRects[17][3]);
			Stage.drawRegion(graphics, uiImage, 28, 165 - scrollOffset, uiRects[18][0], uiRects[18][1], uiRects[18][2],
					uiRects[18][3]);
		} else {
			Stage.drawRegion(graphics, stateImage, 32, 36 - scrollOffset, itemRects[9][0], itemRects[9][1], itemRects[9][2],
					itemRects[9][3]);
			Stage.drawRegion(graphics, stateImage, 34, 39 - scrollOffset, 324, 0, 7, 7);
			Stage.drawRegion(graphics, stateImage, 34, 48 - scrollOffset, 324, 14, 7, 7);
			Stage.drawRegion(graphics, stateImage, 32, 68 - scrollOffset, itemRects[9][0], itemRects[9][1], itemRects[9][2],
					itemRects[9][3]);
			Stage.drawRegion(graphics, stateImage, 34, 70 - scrollOffset, 324, 7, 7, 7);
			Stage.drawRegion(graphics, stateImage, 34, 79 - scrollOffset, 324, 0, 7, 7);
			Stage.drawRegion(graphics, stateImage, 27, 99 - scrollOffset, 0, 0, 25, 28);
			Stage.drawRegion(graphics, stateImage, 25, 130 - scrollOffset, 50, 0, 25, 28);
			Stage.drawRegion(graphics, stateImage, 25, 163 - scrollOffset, 75, 0, 25, 28);
			Stage.drawRegion(graphics, stateImage, 25, 195 - scrollOffset, 25, 0, 25, 28);
			Stage.drawRegion(graphics, stateImage, 25, 227 - scrollOffset, 100, 0, 25, 28);
			Stage.drawRegion(graphics, stateImage, 34, 259 - scrollOffset, 135, 0, 10, 25);
			Stage.drawRegion(graphics, stateImage, 26, 308 - scrollOffset, 291, 0, 22, 23);
			Stage.drawRegion(graphics, stateImage, 26, 359 - scrollOffset, 187, 0, 52, 23);
			Stage.drawRegion(graphics, numbersImage, 34, 363 - scrollOffset, 0, 0, 8, 15);
			Stage.drawRegion(graphics, numbersImage, 42, 363 - scrollOffset, 12, 0, 8, 15);
			Stage.drawRegion(graphics, numbersImage, 57, 363 - scrollOffset, 26, 0, 8, 15);
			Stage.drawRegion(graphics, numbersImage, 65, 363 - scrollOffset, 38, 0, 8, 15);
			Stage.drawRegion(graphics, stateImage, 26, 404 - scrollOffset, 269, 0, 22, 23);
		}

		// Strips above and below the text box are repainted in the background color to hide
		// pictures scrolled outside the box, then the frame, title bar and scroll track go on top.
		graphics.setColor(539738);
		graphics.fillRect(1, 0, Stage.screenWidth, 33);
		graphics.fillRect(1, 175, Stage.screenWidth, 34);
		Stage.drawRegion(graphics, uiImage, 51, 7, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 21, 32, uiRects[26][0], uiRects[26][1], uiRects[26][2], uiRects[26][3]);
		Stage.drawRegion(graphics, uiImage, 153, 32, uiRects[26][0], uiRects[26][1], uiRects[26][2], uiRects[26][3]);
		Stage.drawRegion(graphics, uiImage, 22, 32, uiRects[25][0], uiRects[25][1], uiRects[25][2], uiRects[25][3]);
		Stage.drawRegion(graphics, uiImage, 22, 175, uiRects[25][0], uiRects[25][1], uiRects[25][2], uiRects[25][3]);
		Stage.drawRegion(graphics, uiImage, 157, 32, uiRects[9][0], uiRects[9][1], uiRects[9][2], uiRects[9][3]);
		Stage.drawRegion(graphics, uiImage, 158, 33 + scrollBarY, uiRects[10][0], uiRects[10][1], uiRects[10][2],
				uiRects[10][3]);
		// Wrapped at 120 pixels, once per visit.
		if (needsLayout) {
			wrapText(text, 120);
			needsLayout = false;
		}

		graphics.setColor(255, 239, 69);
		graphics.drawString(title, 63, 8, 0);
		// Text lines are clipped to the box interior, so lines scrolled above or below it are
		// hidden.
		graphics.setClip(22, 33, 133, 141);

		for (int i = 0; i < lineCount; ++i) {
			graphics.drawString(lineBuffer[i], 30, 34 + i * 16 - scrollOffset, 0);
		}

		drawBackKey(graphics);
		// Only -1 and -2 scroll here, 16 pixels per press, between 0 and 16 * pageCount.
		switch (GameCanvas.pendingKey) {
		case -1:
			if (scrollOffset > 0) {
				scrollOffset -= step;
			}
			break;
		case -2:
			if (scrollOffset < step * pageCount) {
				scrollOffset += step;
			}
			break;
		case -7:
			// Back clears the lines and the scroll and returns to help or info according to
			// fromHelp.
			for (int i = 0; i < lineCount; i++) {
				lineBuffer[i] = null;
			}

			lineCount = 0;
			GameCanvas.targetScreen = fromHelp ? 42 : 44;
			needsLayout = true;
			scrollOffset = 0;
			break;
		}

		// At the last step the thumb sits at 122; otherwise it moves 121 / pageCount (integer) per
		// step. With pageCount 4 that is 30: offsets 0, 16, 32, 48 give 0, 30, 60, 90, and 64
		// gives 122.
		if (scrollOffset == step * pageCount) {
			scrollBarY = 122;
		} else {
			scrollBarY = 121 / pageCount * (scrollOffset / step);
		}
	}

	/**
	 * Plain scrolling text page with the same box, track and scroll limits as paintItemHelp, but
	 * wrapped at 123 pixels and also scrolled by the 2 and 8 keys.
	 */
	public static void paintScrollText(Graphics graphics, String text, String title, int pageCount, boolean fromHelp) {
		int step = 16;
		graphics.setColor(539738);
		graphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
		graphics.setColor(1580139);
		graphics.fillRect(22, 32, 132, 142);
		Stage.drawRegion(graphics, uiImage, 51, 7, uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3]);
		Stage.drawRegion(graphics, uiImage, 21, 32, uiRects[26][0], uiRects[26][1], uiRects[26][2], uiRects[26][3]);
		Stage.drawRegion(graphics, uiImage, 153, 32, uiRects[26][0], uiRects[26][1], uiRects[26][2], uiRects[26][3]);
		Stage.drawRegion(graphics, uiImage, 22, 32, uiRects[25][0], uiRects[25][1], uiRects[25][2], uiRects[25][3]);
		Stage.drawRegion(graphics, uiImage, 22, 175, uiRects[25][0], uiRects[25][1], uiRects[25][2], uiRects[25][3]);
		Stage.drawRegion(graphics, uiImage, 157, 32, uiRects[9][0], uiRects[9][1], uiRects[9][2], uiRects[9][3]);
		Stage.drawRegion(graphics, uiImage, 158, 33 + scrollBarY, uiRects[10][0], uiRects[10][1], uiRects[10][2],
				uiRects[10][3]);
		if (needsLayout) {
			wrapText(text, 123);
			needsLayout = false;
		}

		graphics.setColor(255, 239, 69);
		if (GameCanvas.targetScreen == 50) {
			graphics.drawString(title, 71, 9, 0);
		} else {
			graphics.drawString(title, 66, 9, 0);
		}

		graphics.setClip(22, 33, 133, 141);

		for (int i = 0; i < lineCount; ++i) {
			// Screens 49 and 50 centre each line on x 88 through drawCentered; other screens start
			// lines at x 30.
			if (GameCanvas.targetScreen == 49 || GameCanvas.targetScreen == 50) {
				drawCentered(graphics, lineBuffer[i], 30, 34 + i * 16 - scrollOffset, 58);
			} else {
				graphics.drawString(lineBuffer[i], 30, 34 + i * 16 - scrollOffset, 0);
			}
		}

		drawBackKey(graphics);
		switch (GameCanvas.pendingKey) {
		case -7:
			for (int i = 0; i < lineCount; i++) {
				lineBuffer[i] = null;
			}

			lineCount = 0;
			// Besides clearing the lines and scroll, back sets canQuit before returning to help or
			// info.
			GameCanvas.targetScreen = fromHelp ? 42 : 44;
			needsLayout = true;
			canQuit = true;
			scrollOffset = 0;
			break;
		case -1:
		case 50:
			if (scrollOffset > 0) {
				scrollOffset -= step;
			}
			break;
		case -2:
		case 56:
			if (scrollOffset < step * pageCount) {
				scrollOffset += step;
			}
			break;
		}

		// Same thumb rule as paintItemHelp: with pageCount 35, 121 / 35 is 3, so offset 160 (10
		// steps) puts the thumb at 30.
		if (scrollOffset == step * pageCount) {
			scrollBarY = 122;
		} else {
			scrollBarY = 121 / pageCount * (scrollOffset / step);
		}
	}

	/**
	 * Pause overlay: draws no background, only a record panel with four entries texts[7] to
	 * texts[10] and scrollOffset as the choice. paintMenu does not dispatch to it, so it sets the
	 * font and clears pendingKey itself.
	 */
	public static void paintPauseMenu(Graphics graphics) {
		graphics.setFont(font);
		Stage.drawRegion(graphics, uiImage, 51, 57, uiRects[8][0], uiRects[8][1], uiRects[8][2], uiRects[8][3]);
		graphics.setColor(10263196);

		for (byte i = 0; i < 4; ++i) {
			graphics.drawString(GameCanvas.texts[7 + i], 61, 66 + 16 * i, 0);
		}

		graphics.setColor(255, 239, 69);
		graphics.drawString(GameCanvas.texts[7 + scrollOffset], 61, 66 + 16 * scrollOffset, 0);
		switch (GameCanvas.pendingKey) {
		case -7:
			GameCanvas.screen = 35;
			break;
		case -6:
		case -5:
		case 53:
			// 0 resumes play on screen 35; 1 and 2 open settings and help on screen 40, whose back
			// keys return to screen 35 because canGoBack is false during a stage; 3 opens the
			// quit-stage dialog (71).
			switch (scrollOffset) {
			case 0:
				GameCanvas.screen = 35;
				break;
			case 1:
				GameCanvas.targetScreen = 41;
				GameCanvas.screen = 40;
				break;
			case 2:
				GameCanvas.targetScreen = 42;
				GameCanvas.screen = 40;
				break;
			case 3:
				GameCanvas.screen = 40;
				GameCanvas.targetScreen = 71;
				break;
			default:
				break;
			}

			scrollOffset = 0;
			break;
		case -2:
		case 56:
			// Clamped between 0 and 3.
			if (scrollOffset < 3) {
				++scrollOffset;
			}
			break;
		case -1:
		case 50:
			if (scrollOffset > 0) {
				--scrollOffset;
			}
			break;
		}

		GameCanvas.pendingKey = 99;
	}

	// Splits text into lineBuffer lines no wider than maxWidth; '^' forces a line break
	static void wrapText(String text, int maxWidth) {
		// lineCount is not reset here: lines are appended after any already stored, so the caller
		// must clear it first.
		int start = 0;
		int length = 0;
		StringBuffer buffer = new StringBuffer();

		// Traced for "AB^CD^" with room for both pairs: A and B are appended, the '^' stores "AB"
		// and skips past itself, then C and D are appended and the second '^' stores "CD", leaving
		// lineCount 2. Characters still in buffer when the text ends are not stored, so a last
		// line is kept only when a '^' or the width limit ends it.
		while (start + length < text.length()) {
			// Width is measured from the line start through the next character, so a character is
			// taken only if the whole line still fits.
			if (font.substringWidth(text, start, length + 1) <= maxWidth && text.charAt(start + length) != '^') {
				buffer.append(text.charAt(start + length));
				length++;
				continue;
			}
			// A '^' ends the line and is consumed, so it never appears in the output.
			if (text.charAt(start + length) == '^') {
				lineBuffer[lineCount++] = buffer.toString();
				buffer.delete(0, buffer.length());
				length++;
				start += length;
				length = 0;
				continue;
			}
			// Width exceeded: the line is stored and the character that did not fit starts the
			// next line, since start moves only past the characters taken.
			lineBuffer[lineCount++] = buffer.toString();
			buffer.delete(0, buffer.length());
			start += length;
			length = 0;
		}
	}

	/**
	 * Anchor 16|1 centres the text horizontally on x + halfWidth with its top at y.
	 */
	static void drawCentered(Graphics graphics, String text, int x, int y, int halfWidth) {
		graphics.drawString(text, x + halfWidth, y, 16 | 1);
	}

	/**
	 * Loading screen for StageLoader.stageTarget: a stage title over a tiled background and a
	 * progress bar filled from StageLoader.state.
	 */
	static void paintLoading(Graphics graphics) {
		String title = "";
		// Stages 1 to 4 have a title; any other value leaves it empty.
		switch (StageLoader.stageTarget) {
		case 1:
			title = "第 一 关";
			break;
		case 2:
			title = "第 二 关";
			break;
		case 3:
			title = "第 三 关";
			break;
		case 4:
			title = "第 四 关";
			break;
		default:
			break;
		}

		// Nine copies of a 65 by 75 region laid 63 and 73 pixels apart, so neighbours overlap by 2
		// pixels and cover 0 to 191 across and 0 to 221 down.
		for (int col = 0; col < 3; ++col) {
			for (int row = 0; row < 3; ++row) {
				Stage.drawRegion(graphics, uiImage, col * 63, row * 73, 140, 150, 65, 75);
			}
		}

		graphics.setFont(font);
		graphics.setColor(255, 255, 255);
		// Anchor 33 is BOTTOM|HCENTER, so the title's bottom edge sits at y 104, centred on x 88.
		graphics.drawString(title, 88, 104, 33);
		Stage.drawRegion(graphics, uiImage, 40, 156, uiRects[27][0], uiRects[27][1], uiRects[27][2], uiRects[27][3]);
		graphics.setColor(16711680);
		// The bar grows 1 pixel per unit of state inside the 103 by 5 frame, so a full bar of 100
		// fits with a margin.
		graphics.fillRect(41, 157, StageLoader.state, 2);
		// At 100 the stage starts: screen 35, StageLoader.beginStage, and canGoBack false so menus
		// opened from pause return to the game.
		if (StageLoader.state == 100) {
			GameCanvas.screen = 35;
			StageLoader.beginStage();
			canGoBack = false;
		}
	}

	/**
	 * Left soft-key slot: the button background at x 2 with the texts[35] label.
	 */
	static void drawConfirmKey(Graphics graphics) {
		graphics.setColor(255, 239, 69);
		Stage.drawRegion(graphics, uiImage, 2, 192, uiRects[12][0], uiRects[12][1], uiRects[12][2], uiRects[12][3]);
		graphics.drawString(GameCanvas.texts[35], 8, 194, 0);
	}

	/**
	 * Same left slot as drawConfirmKey, labelled texts[44] instead.
	 */
	static void drawResetKey(Graphics graphics) {
		graphics.setColor(255, 239, 69);
		Stage.drawRegion(graphics, uiImage, 2, 192, uiRects[12][0], uiRects[12][1], uiRects[12][2], uiRects[12][3]);
		graphics.drawString(GameCanvas.texts[44], 8, 194, 0);
	}

	/**
	 * Right slot at x 136, labelled texts[36], matching the -7 back handling of the screens.
	 */
	static void drawBackKey(Graphics graphics) {
		graphics.setColor(255, 239, 69);
		Stage.drawRegion(graphics, uiImage, 136, 192, uiRects[12][0], uiRects[12][1], uiRects[12][2], uiRects[12][3]);
		graphics.drawString(GameCanvas.texts[36], 143, 194, 0);
	}

	/**
	 * In-game HUD: a bottom strip with the player icon, a speed-dependent icon, the mm:ss timer,
	 * coin count and page counter, plus a status box at the top left.
	 */
	public static void paintHud(Graphics graphics) {
		int bottom = GameCanvas.canvasHeight;

		// Six 32-pixel tiles span 0 to 191 across the bottom.
		for (int i = 0; i < 6; ++i) {
			Stage.drawRegion(graphics, stateImage, i * 32, bottom - itemRects[4][3], itemRects[4][0], itemRects[4][1],
					itemRects[4][2], itemRects[4][3]);
		}

		drawPlayerIcon(graphics, GameCanvas.player.code);
		Stage.drawRegion(graphics, stateImage, dialX, bottom - itemRects[6][3], itemRects[6][0], itemRects[6][1],
				itemRects[6][2], itemRects[6][3]);
		// speed 100 selects itemRects[1], 50 selects itemRects[2], and any other value
		// itemRects[3].
		if (GameCanvas.player.speed == 100) {
			Stage.drawRegion(graphics, stateImage, healthX, bottom - itemRects[1][3], itemRects[1][0], itemRects[1][1],
					itemRects[1][2], itemRects[1][3]);
		} else if (GameCanvas.player.speed == 50) {
			Stage.drawRegion(graphics, stateImage, healthX, bottom - itemRects[2][3], itemRects[2][0], itemRects[2][1],
					itemRects[2][2], itemRects[2][3]);
		} else {
			Stage.drawRegion(graphics, stateImage, healthX, bottom - itemRects[3][3], itemRects[3][0], itemRects[3][1],
					itemRects[3][2], itemRects[3][3]);
		}

		Stage.drawRegion(graphics, stateImage, alertX, alertY, itemRects[9][0], itemRects[9][1], itemRects[9][2],
				itemRects[9][3]);
		// GameCanvas.stunned chooses the glyph pair in the box: stunned puts the glyph at 324,7 on
		// top and 324,0 below; otherwise 324,0 is on top and 324,14 below.
		if (GameCanvas.stunned) {
			Stage.drawRegion(graphics, stateImage, alertX + 3, alertY + 3, 324, 7, 7, 7);
			Stage.drawRegion(graphics, stateImage, alertX + 3, alertY + 11, 324, 0, 7, 7);
		} else {
			Stage.drawRegion(graphics, stateImage, alertX + 3, alertY + 11, 324, 14, 7, 7);
			Stage.drawRegion(graphics, stateImage, alertX + 3, alertY + 3, 324, 0, 7, 7);
		}

		Stage.drawRegion(graphics, stateImage, rowX, bottom - itemRects[5][3], itemRects[5][0], itemRects[5][1],
				itemRects[5][2], itemRects[5][3]);
		Stage.drawRegion(graphics, stateImage, iconX, bottom - itemRects[7][3], itemRects[7][0], itemRects[7][1],
				itemRects[7][2], itemRects[7][3]);
		Stage.drawRegion(graphics, stateImage, rowX2, bottom - itemRects[8][3], itemRects[8][0], itemRects[8][1],
				itemRects[8][2], itemRects[8][3]);
		Stage.drawRegion(graphics, numbersImage, 71, digitY, 259, 0, 8, 15);
		Stage.drawRegion(graphics, stateImage, Stage.screenWidth - 5, Stage.screenHeight - 6,
				itemRects[10][0], itemRects[10][1], itemRects[10][2], itemRects[10][3]);
		// Each digit argument must be 0 to 9 for drawDigit to show a single glyph; 7 minutes 42
		// seconds draws 0, 7, 4 and 2, and 37 coins draws 3 and 7.
		drawDigit(graphics, GameCanvas.minutes / 10, digitX1, digitY, true);
		drawDigit(graphics, GameCanvas.minutes % 10, digitX2, digitY, true);
		drawDigit(graphics, GameCanvas.seconds / 10, digitX3, digitY, true);
		drawDigit(graphics, GameCanvas.seconds % 10, digitX4, digitY, true);
		// The coin count uses the second digit set, placed 2 pixels higher.
		drawDigit(graphics, GameCanvas.coinCount / 10, coinX, digitY - 2, false);
		drawDigit(graphics, GameCanvas.coinCount % 10, coinX2, digitY - 2, false);
		// The current page count as one digit, followed by the fixed total 4.
		drawDigit(graphics, GameCanvas.pageCount, pageX, digitY, false);
		drawDigit(graphics, 4, pageTotalX, digitY, false);
	}

	// Digits are 13 pixels wide; the second set starts at x 130 in the numbers image
	private static void drawDigit(Graphics graphics, int digit, int x, int y, boolean firstSet) {
		int base = 0;
		if (!firstSet) {
			base = 130;
		}

		// Example: digit 7 of the second set gives offset 130 + 91 = 221, so the whole strip is
		// drawn 221 pixels left of x and only that glyph falls inside the clip.
		int offset = base + digit * 13;
		// The clip stays set on return; each drawDigit call sets its own, but later drawing on
		// this Graphics is limited to the last digit's cell until something sets a new clip.
		graphics.setClip(x, y, 13, 15);
		graphics.clipRect(x, y, 13, 15);
		graphics.drawImage(numbersImage, x - offset, y, 20);
	}

	/**
	 * Picks a 25 by 28 frame from the top row of stateImage by player code and draws it at badgeX.
	 */
	private static void drawPlayerIcon(Graphics graphics, int code) {
		// 3 pixels above the bottom edge for a 28-pixel icon.
		int y = GameCanvas.canvasHeight - 3 - 28;
		int frameX;
		// Codes 10 and 32 share frame x 50, 21 and 22 share 25, 25 uses 75, 26 uses 100, and every
		// other code uses 0.
		switch (code) {
		case 10:
		case 32:
			frameX = 50;
			break;
		case 21:
		case 22:
			frameX = 25;
			break;
		case 25:
			frameX = 75;
			break;
		case 26:
			frameX = 100;
			break;
		default:
			frameX = 0;
			break;
		}

		Stage.drawRegion(graphics, stateImage, badgeX, y, frameX, 0, 25, 28);
	}
}
