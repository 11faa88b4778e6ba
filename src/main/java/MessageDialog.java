/*
 * Splits a message into lines that fit the background image's width in small-font characters, then
 * draws a window of those lines. scrollUp and scrollDown move the window one line at a time. The
 * constructor wraps the text once, and paintDialog picks the window's starting height from
 * EggCatcherCanvas.screenState. The line count, window height and scroll offset are static, so
 * building any new dialog resets the scroll shared by all of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrollable text dialog: wraps a message into lines and draws them over
// the background image, with an optional heading, scroll arrows and a BACK label.
public final class MessageDialog {
	private EggCatcherCanvas owner;
	private Image pointerDownImage;
	private Image pointerUpImage;
	private static int lineCount;
	private static int visibleLines;
	/**
	 * Exclusive end of the visible window; it moves together with scrollOffset.
	 */
	private int visibleEnd;
	private static int scrollOffset;
	private int textLength;
	private int lineIndex;
	/**
	 * Start of the segment not yet placed on a line; charIndex always equals the loop index.
	 */
	private int wordStart;
	private int charIndex;
	private String message;
	private String lineBuffer;
	public String[] lines;
	private int textMargin;

	public MessageDialog(EggCatcherCanvas gameInstance, GameMidlet gameMIDlet,
			String text) {
		lineIndex = -1;
		owner = gameInstance;
		message = text;
		try {
			pointerDownImage = Image.createImage("/pointerDown.png");
			pointerUpImage = Image.createImage("/pointerUp.png");
		} catch (Exception e) {
		}
		scrollOffset = 0;
		visibleLines = 0;
		visibleEnd = 0;
		lineCount = 0;
		int lineHeight = SmallFont.lineHeight;
		textMargin = 14;
		// Number of lines that fit once a 55-pixel band is taken from the background; for example,
		// a 200-pixel background with 10-pixel lines gives 14.
		visibleLines = ((EggCatcherCanvas.backgroundImage.getHeight() - 55) / lineHeight);
		wrapText();
	}

	private void wrapText() {
		int maxWidth = EggCatcherCanvas.backgroundImage.getWidth();
		// Room for 200 lines.
		lines = new String[200];
		// The trailing space makes the last word end in a delimiter, so it is not dropped.
		message = message + " ";
		textLength = message.length();
		wordStart = 0;
		charIndex = -1;
		lineIndex = -1;
		lineBuffer = "";
		lineIndex++;
		lines[lineIndex] = "";
		for (int i = 0; i < textLength; i++) {
			charIndex++;
			// Text is split after each space, comma, full stop, newline, question mark or @, and
			// the delimiter stays with the segment before it.
			if (message.charAt(i) == ' ' || message.charAt(i) == ','
					|| message.charAt(i) == '.' || message.charAt(i) == '\n'
					|| message.charAt(i) == '?' || message.charAt(i) == '@') {
				String segment = message.substring(wordStart, charIndex + 1);
				String candidate = lineBuffer + segment;
				int candidateLength = candidate.length();

				// Width is counted as characters times SmallFont.defaultWidth against the
				// background width minus 14. For example, a 176-pixel background with 6-pixel
				// characters allows 27 characters (162 pixels) but not 28 (168).
				if (candidateLength * SmallFont.defaultWidth > maxWidth
						- textMargin) {
					// The segment that overflows starts the next line, so a segment wider than the
					// limit still gets a line of its own.
					lines[lineIndex] = lineBuffer;
					lineBuffer = message.substring(wordStart, charIndex + 1);
					lineIndex++;
				} else if (message.charAt(i) == '\n') {
					lines[lineIndex] = lineBuffer
							+ message.substring(wordStart, charIndex + 1);
					lineBuffer = "";
					lineIndex++;
				} else {
					lineBuffer = lineBuffer
							+ message.substring(wordStart, charIndex + 1);
				}
				wordStart = charIndex + 1;
			}
		}
		lines[lineIndex] = lineBuffer;
		lineCount = lineIndex + 1;
		// visibleEnd is the exclusive end of the visible window: all lines when they fit,
		// otherwise the first visibleLines lines.
		if (lineCount <= visibleLines) {
			visibleEnd = lineCount;
		} else {
			visibleEnd = visibleLines;
		}
	}

	/**
	 * Centres the line inside the background, then shifts it by the background's left edge. For
	 * example, a 240-pixel canvas, a 176-pixel background and 10 characters of 6 pixels give 58 +
	 * 32 = 90.
	 */
	private int textX(String line) {
		int charWidth = SmallFont.defaultWidth;
		int textWidth = line.length() * charWidth;
		int textLeft = (EggCatcherCanvas.backgroundImage.getWidth() - textWidth) / 2;

		int backgroundLeft = (owner.canvasWidth - EggCatcherCanvas.backgroundImage
				.getWidth()) / 2;
		return backgroundLeft + textLeft;
	}

	public final void paintDialog(Graphics g, String heading) {
		int top = 0;
		RenderUtil.clearScreen(g);
		g.drawImage(EggCatcherCanvas.backgroundImage, owner.canvasWidth / 2,
				owner.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		if (heading != null) {
			owner.labelRenderer.drawString(
					owner.fontImage,
					g,
					heading,
					(owner.canvasWidth - owner.labelRenderer
							.measureWidth(heading)) / 2,
							owner.canvasWidth / 2
							- EggCatcherCanvas.backgroundImage.getHeight()
							/ 2 + LargeFont.lineHeight / 2, Graphics.LEFT
							| Graphics.TOP);
		}
		// The quit prompt starts its text at half the canvas width, gameplay one line higher, and
		// other dialogs 58 pixels below the background's top, also measured from half the width.
		if (EggCatcherCanvas.screenState == 12) {
			top = owner.canvasWidth / 2;
		} else if (EggCatcherCanvas.screenState == 6) {
			top = owner.canvasWidth / 2 - SmallFont.lineHeight;
		} else {
			top = owner.canvasWidth / 2
					- EggCatcherCanvas.backgroundImage.getHeight() / 2 + 58;
		}
		// Draws only the window from scrollOffset up to, but not including, visibleEnd.
		for (int lineIndex = scrollOffset; lineIndex < visibleEnd; lineIndex++) {
			int textX = textX(lines[lineIndex]) + 2;
			owner.textPainter.drawString(g, lines[lineIndex], textX, top);
			top += SmallFont.lineHeight;
		}
		// Arrows appear only when the text overflows: down at the top, up at the bottom, and both
		// in between.
		if (lineCount > visibleLines) {
			if (visibleEnd == visibleLines) {
				g.drawImage(pointerDownImage,
						EggCatcherCanvas.backgroundImage.getWidth() / 2 - 5,
						EggCatcherCanvas.backgroundImage.getHeight() - 11,
						Graphics.LEFT | Graphics.TOP);
			} else if (visibleEnd == lineCount) {
				g.drawImage(pointerUpImage,
						EggCatcherCanvas.backgroundImage.getWidth() / 2 + 5,
						EggCatcherCanvas.backgroundImage.getHeight() - 11,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(pointerUpImage,
						EggCatcherCanvas.backgroundImage.getWidth() / 2 + 5,
						EggCatcherCanvas.backgroundImage.getHeight() - 11,
						Graphics.LEFT | Graphics.TOP);
				g.drawImage(pointerDownImage,
						EggCatcherCanvas.backgroundImage.getWidth() / 2 - 5,
						EggCatcherCanvas.backgroundImage.getHeight() - 11,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		// The quit prompt and gameplay draw their own soft-key labels, so BACK is drawn
		// right-aligned only for the other dialogs.
		if (EggCatcherCanvas.screenState != 12
				&& EggCatcherCanvas.screenState != 6) {
			String backLabel = "BACK";
			int backLabelWidth = backLabel.length()
					* SmallFont.defaultWidth;
			int backX = owner.canvasWidth - backLabelWidth;
			owner.textPainter.drawString(g, backLabel, backX,
					owner.canvasHeight - SmallFont.lineHeight);
		}
	}

	/**
	 * Moves the window down one line until its end reaches the last line; does nothing when all
	 * lines fit.
	 */
	public final void scrollDown() {
		if (lineCount > visibleLines && visibleEnd != lineCount) {
			scrollOffset++;
			visibleEnd++;
			owner.repaint();
		}
	}

	/**
	 * Stops at offset 0 but still repaints whenever the text overflows.
	 */
	public final void scrollUp() {
		if (lineCount > visibleLines) {
			if (scrollOffset > 0) {
				scrollOffset--;
				visibleEnd--;
			}
			owner.repaint();
		}
	}
}
