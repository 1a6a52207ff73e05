/*
 * Static helpers for a MIDP bitmap-font text renderer, plus scrolling text panels, text resource
 * loading, rectangle maths and small array and string utilities. loadFont reads a font image and a
 * per-glyph metric table; wrapText uses computeLineBreaks to turn glyph widths into line breaks,
 * and drawTextWrapped measures each line, then draws glyph regions with drawRegion. startScroll or
 * startScrollRegion set up a panel, updateScroll moves the text upward over time, and
 * drawScrollPanel or drawScrollPanelSingle paint it clipped to the panel. A font must be loaded
 * before text is measured or drawn. Much state is static and shared (parseIndex, scratch arrays,
 * the intersection result), so results held in shared arrays must be copied before the next call.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TextScreen
{

	/**
	 * Sets the requested clip, then intersects it with the board bounds, so the clip never reaches
	 * past Board.width by Board.height; passing the full board restores the whole-board clip.
	 */
	public static final void setClip(final Graphics g, final int x, final int y, final int w, final int h)
	{
		g.setClip(x, y, w, h);
		g.clipRect(0, 0, Board.width, Board.height);
	}

	/**
	 * A square canvas counts as portrait, since equal sides pass the <= test.
	 */
	public static final boolean isPortrait(final Canvas canvas)
	{
		return canvas.getWidth() <= canvas.getHeight();
	}

	/**
	 * Writes a framed report to standard output; the stack trace is printed only when a throwable
	 * is given.
	 */
	public static final void logError(final String function, final String message, final Throwable orig)
	{
		System.out.println("-------------------------------------------------");
		System.out.println("-> Function " + function);
		System.out.println("-> Message: " + message);
		if (orig != null)
		{
			System.out.println("--> Exception: ");
			orig.printStackTrace();
		}
		System.out.println("-------------------------------------------------");
	}

	public static final void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Replaces only the first occurrence of sfind, building the result in textBuffer; when sfind
	 * is absent the result equals sv, and an empty sfind matches at 0, so srep is prepended. For
	 * example ("Ver {0}", "{0}", "V1") gives "Ver V1".
	 */
	public static final String replaceFirst(final String sv, final String sfind, final String srep)
	{
		if (textBuffer.length() == 0)
		{
			textBuffer.append('a');
		}
		// Clears the whole buffer before appending. Shared static buffer: callers must copy the
		// result before the next call.
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(sv);
		final int pos = sv.indexOf(sfind);
		if (pos != -1)
		{
			textBuffer.delete(pos, pos + sfind.length());
			textBuffer.insert(pos, srep);
		}
		return textBuffer.toString();
	}

	/**
	 * Substitutes the first "{0}" with "V" followed by the MIDlet-Version application property,
	 * using a fixed placeholder when the property is missing or empty.
	 */
	public static final String formatWithVersion(final String s)
	{
		String version = App.midlet.getAppProperty("MIDlet-Version");
		if (version == null || version.equals(""))
			version = "Vx.x.x";
		return replaceFirst(s, "{0}", "V" + version);
	}

	/**
	 * Prefixing "/" resolves name from the root of the application resources;
	 * Class.getResourceAsStream returns null when nothing is found, and that null is handed
	 * straight back.
	 */
	public static final InputStream openResource(final String name)
	{
		return new String().getClass().getResourceAsStream("/" + name);
	}

	/**
	 * Opens name through Device, takes the bytes it returns for index, closes it and decodes them
	 * with Image.createImage, which throws if the bytes are not a supported image.
	 */
	public static final Image loadImage(final String name, final int index)
	{
		Device.open(name);
		final byte[] buffer = Device.readBytes(index);
		Device.close();
		return Image.createImage(buffer, 0, buffer.length);
	}

	public static int seed = Device.nextSeed();

	private static long frameStamp = 0;

	/**
	 * Backing buffer for replaceFirst; it is cleared and refilled on every call.
	 */
	public static StringBuffer textBuffer = new StringBuffer(200);

	/**
	 * Pixel width of each line from the last drawTextWrapped measurement; its 1000 entries match
	 * the line limit drawText passes.
	 */
	private static int[] widthScratch = new int[1000];
	/**
	 * Output of computeLineBreaks: entry 0 holds the pair count, then (break offset, line width)
	 * pairs follow.
	 */
	private static short[] offsetScratch = new short[1000];

	/**
	 * Height and widest line of the text last measured by drawTextWrapped, set even when drawing
	 * is suppressed.
	 */
	private static int contentHeight, maxLineWidth;
	/**
	 * One-shot switch: when true, the next drawTextWrapped call only measures, then resets it to
	 * false.
	 */
	private static boolean suppressDraw;

	/**
	 * Per font, 6 bytes per glyph indexed by character code: source x (2 bytes, little-endian),
	 * source y (2 bytes), then width and height in the font image.
	 */
	private static byte[][] fontGlyphData;
	/**
	 * Per-font line height and baseline, copied by loadFont from bytes 5 and 4 of the glyph record
	 * at offset 192.
	 */
	private static int[] glyphHeights;
	private static int[] glyphBaselines;
	private static Image[] fontImages;

	/**
	 * Read cursor shared by readShort, loadFont and loadTexts; each parse resets it to 0 before
	 * reading a new buffer.
	 */
	private static int parseIndex;

	/**
	 * Font used by every glyph lookup and draw; the scrolling methods force it to 0.
	 */
	private static int fontIndex = 0;

	/**
	 * Blink state for drawBlinkingText: scrollStep counts calls and scrollRepeats is the count at
	 * which visibility flips.
	 */
	public static int scrollStep = 0, blinkRepeat = 0, blinkDelay = 0, scrollRepeats = 0;

	public static boolean blinkVisible = true;

	/**
	 * Scroll panel size and top-left corner; the corner starts centred on the board.
	 */
	public static int panelW = 124, panelH = 128;

	public static int panelX = (Board.width - TextScreen.panelW) / 2, panelY = (Board.height - TextScreen.panelH) / 2;

	private static long lastScroll = 0;

	/**
	 * Scrolling values in pixels: textStart is the text's top relative to the panel, textEnd the
	 * measured text height, and textTravel the distance left before the scroll restarts.
	 */
	public static int textStart = 0, textEnd = 0, textTravel = 0;

	public static boolean scrollingEnabled = false;

	/**
	 * Strings filled by loadTexts; entries whose byte span is empty stay null.
	 */
	public static String[] cachedTexts;

	/**
	 * End offset of each string within the text bytes, stored in shorts and read back as unsigned
	 * 16-bit values.
	 */
	private static short[] textOffsets;

	public static boolean scrollingEnabled_final = true;

	private static long lastCheck, pauseTime, startCheck;

	private static boolean scrollPaused = false;

	private static StringBuffer buffer = new StringBuffer(5);

	private static Random random = new Random();

	private static long counter = 0;

	/**
	 * Snapshot of rectangle a taken by unionRect, allocated on first use.
	 */
	private static int[] unionScratch;

	/**
	 * Shared result of intersectRect; a returned reference is overwritten by the next call.
	 */
	private static final int[] intersectScratch = new int[4];

	/**
	 * Returns "" when nothing is loaded or index is negative; an index past the end throws, and an
	 * entry left null by loadTexts comes back as null.
	 */
	public static final String getText(final int index)
	{
		if (cachedTexts != null && index >= 0)
			return cachedTexts[index];
		return "";
	}

	/**
	 * No range check here; the index must name a font already loaded by loadFont before text is
	 * measured or drawn.
	 */
	public static final void setFontIndex(final int f)
	{
		fontIndex = f;
	}

	public static final int getFontHeight(final int index)
	{
		return glyphHeights[index];
	}

	public static final int getCurrentFontHeight()
	{
		return getFontHeight(fontIndex);
	}

	/**
	 * True only when the image array exists, is long enough and holds an image at index.
	 */
	public static final boolean hasFont(final int index)
	{
		return fontImages != null && fontImages.length > index && fontImages[index] != null;
	}

	/**
	 * Loads a font once: its image from entry index + 1 of "/3" and its metric table from entry
	 * index. The table starts with the highest glyph code, which sizes a 6-byte-per-glyph array,
	 * then holds 8-byte entries: a 2-byte glyph code followed by that glyph's 6 metric bytes,
	 * copied to offset code * 6.
	 */
	public static final void loadFont(final int index)
	{
		if (hasFont(index))
			return;

		// When created here, each of these arrays holds a single slot.
		if (fontImages == null)
			fontImages = new Image[1];
		fontImages[index] = loadImage("/3", index + 1);

		Device.open("/3");
		final byte[] buffer = Device.readBytes(index);
		Device.close();

		TextScreen.parseIndex = 0;
		final int highestGlyph = TextScreen.readShort(buffer);

		if (fontGlyphData == null)
			fontGlyphData = new byte[1][];
		fontGlyphData[index] = new byte[(highestGlyph + 1) * 6];
		// With 8 bytes per entry, the table length divided by 8 gives the entry count; an 802-byte
		// table gives 100 entries.
		final int fontMetricsLength = buffer.length / 8;

		if (glyphHeights == null)
			glyphHeights = new int[1];
		if (glyphBaselines == null)
			glyphBaselines = new int[1];

		for (int i = 0; i < fontMetricsLength; ++i)
		{
			// Turns the glyph code into the byte offset of its record; glyph 65 lands at 390.
			final int gi = TextScreen.readShort(buffer) * 6;
			System.arraycopy(buffer, TextScreen.parseIndex, fontGlyphData[index], gi, 6);
			TextScreen.parseIndex += 6;
		}

		// Height and baseline come from the record at byte 192, which is glyph 32 under the code *
		// 6 layout.
		glyphHeights[index] = fontGlyphData[index][192 + 5];
		glyphBaselines[index] = fontGlyphData[index][192 + 4];
	}

	/**
	 * Drops the image and metrics but keeps height and baseline; hasFont turns false, so a later
	 * loadFont reloads the font.
	 */
	public static final void unloadFont(final int index)
	{
		fontImages[index] = null;
		fontGlyphData[index] = null;
	}

	/**
	 * Draws with a 1000-line limit, the same size as the width scratch.
	 */
	public static final void drawText(final String text, final Graphics g, final int width, final int x, final int y, final int alignment)
	{
		drawTextWrapped(text, g, width, x, y, alignment, 1000);
	}

	/**
	 * Wraps the upper-cased text to width, then makes two passes: the first sums each line's width
	 * into widthScratch and stores contentHeight and maxLineWidth, the second places and draws
	 * each glyph, using the measured width for horizontal alignment. Lines are the font height
	 * plus 2 pixels apart.
	 */
	public static final void drawTextWrapped(final String text, final Graphics g, final int width, final int x, final int y, final int alignment, final int maxLines)
	{
		try
		{
			final String formattedText = TextScreen.wrapText(text.toUpperCase(), width, maxLines);

			widthScratch[0] = 0;
			maxLineWidth = 0;

			int lineIndex = 0;

			boolean lineStart = true;
			for (int i = 0, len = formattedText.length(); i < len; ++i)
			{
				char ch = formattedText.charAt(i);

				/* a backslash followed by 'N' also breaks the line */
				if ((ch == '\n' && lineIndex < 1000) || (ch == '\\' && formattedText.startsWith("N", i + 1)))
				{
					if (ch == '\\')
						++i;
					// One pixel is added back, compensating for the -1 per glyph overlap.
					widthScratch[lineIndex] += 1;
					if (widthScratch[lineIndex] > maxLineWidth)
						maxLineWidth = widthScratch[lineIndex];
					widthScratch[++lineIndex] = 0;
				}
				else
				{
					if (ch != 0 && ch != 1)
					{
						// Each glyph advances by its width minus 1, so neighbours overlap by a
						// pixel; characters 0 and 1 take no width.
						widthScratch[lineIndex] += TextScreen.getGlyphMetric(ch, 4) - 1;
					}
				}
			}

			// The last line gets the same +1 as lines closed by a break: glyphs 6 and 7 wide give
			// (6-1)+(7-1)+1 = 12.
			widthScratch[lineIndex] += 1;
			if (widthScratch[lineIndex] > maxLineWidth)
				maxLineWidth = widthScratch[lineIndex];

			// Line heights plus a 2-pixel gap between lines: 3 lines of a 10-pixel font give 3*10
			// + 2*2 = 34.
			contentHeight = (lineIndex + 1) * TextScreen.getFontHeight(TextScreen.fontIndex) + 2 * lineIndex;

			if (suppressDraw)
			{
				suppressDraw = false;
				return;
			}

			int lineY = y + lineIndex;
			int lineX = 0;

			// BOTTOM lifts the block by its full height and VCENTER by half; otherwise y is the
			// top.
			if ((alignment & Graphics.BOTTOM) != 0)
				lineY -= contentHeight;
			else if ((alignment & Graphics.VCENTER) != 0)
				lineY -= contentHeight >> 1;

			int currentX = x;
			lineStart = true;

			for (int i = 0, len = formattedText.length(); i < len; ++i)
			{
				final char ch = formattedText.charAt(i);

				// At each line start, x moves left by that line's measured width for RIGHT or by
				// half of it for HCENTER.
				if (lineStart)
				{
					currentX = x;
					if ((alignment & Graphics.RIGHT) != 0)
						currentX -= widthScratch[lineX];
					else if ((alignment & Graphics.HCENTER) != 0)
						currentX -= widthScratch[lineX] >> 1;
					lineStart = false;
				}

				// Once 1000 lines are reached, a '\n' no longer breaks and is drawn as a glyph.
				if (ch != '\n' || lineX >= 1000)
				{
					if (ch == '\\' && formattedText.startsWith("N", i + 1))
					{
						++i;
						lineY += TextScreen.getFontHeight(TextScreen.fontIndex) + 2;
						++lineX;
						lineStart = true;
					}
					else
					{
						// Source rectangle of the glyph in the font image: x, y, width and height
						// from its metric record.
						final int sx = TextScreen.getGlyphMetric(ch, 0);
						final int sy = TextScreen.getGlyphMetric(ch, 2);
						final int sw = TextScreen.getGlyphMetric(ch, 4);
						final int sh = TextScreen.getGlyphMetric(ch, 5);

						// A glyph whose region would run below the font image is not drawn but
						// still advances the pen.
						if (sy + sh <= fontImages[TextScreen.fontIndex].getHeight())
						{
							g.drawRegion(fontImages[TextScreen.fontIndex], sx, sy, sw, sh, Sprite.TRANS_NONE, currentX, lineY, Graphics.TOP | Graphics.LEFT);
						}

						currentX += TextScreen.getGlyphMetric(ch, 4) - 1;
					}
				}
				else
				{
					lineY += TextScreen.getFontHeight(TextScreen.fontIndex) + 2;
					++lineX;
					lineStart = true;
				}
			}
		}
		catch (final Exception orig)
		{
			// Any exception, such as a font that is not loaded, stops the rest of the text and is
			// only logged.
			logError("drawTextWrapped", "drawing: " + text, orig);
		}
	}

	/**
	 * Both counters are set to pauseFrames, so the first drawBlinkingText call flips visibility at
	 * once.
	 */
	public static final void setScroll(final int pauseFrames, final int delayDiv, final int repeatDiv)
	{
		scrollStep = pauseFrames;
		scrollRepeats = pauseFrames;
		blinkDelay = delayDiv;
		blinkRepeat = repeatDiv;
	}

	/**
	 * Flips blinkVisible whenever scrollStep reaches scrollRepeats, then counts the call; after
	 * setScroll(10, ..) the text is hidden for 10 calls, then shown for 10.
	 */
	public static final void drawBlinkingText(final Graphics g, final String text, final int width, final int x, final int y, final int alignment)
	{
		if (scrollRepeats <= scrollStep)
		{
			scrollStep = 0;
			blinkVisible = !blinkVisible;
		}
		if (blinkVisible)
			drawText(text, g, width, x, y, alignment);
		++scrollStep;
	}

	/**
	 * Centres a panel of the current width on the board; the text starts one font line above the
	 * panel bottom and travels its start offset plus its wrapped height before restarting. With
	 * panelH 128, a 10-pixel font and text 100 high, textStart is 118 and textTravel 218.
	 */
	public static final void startScroll(final String text, final int height)
	{
		scrollingEnabled = true;
		lastScroll = 0;

		final int fontHeight = getFontHeight(0);

		setFontIndex(0);
		panelH = height;
		panelX = (Board.width - panelW) / 2;
		panelY = (Board.height - panelH) / 2;
		textStart = panelH - fontHeight;
		textEnd = measureTextHeight(text, panelW, fontHeight);
		textTravel = textStart + textEnd;
	}

	/**
	 * Same as startScroll, but with an explicit panel position and size instead of centring.
	 */
	public static final void startScrollRegion(final String string, final int width, final int height, final int x, final int y)
	{
		scrollingEnabled = true;
		lastScroll = 0;

		final int fontHeight = getFontHeight(0);

		setFontIndex(0);
		panelH = height;
		panelX = x;
		panelY = y;
		panelW = width;
		textStart = panelH - fontHeight;
		textEnd = measureTextHeight(string, panelW, fontHeight);
		textTravel = textStart + textEnd;
	}

	/**
	 * Returns false when no scroll is active. Otherwise, once more than 180 ms have passed since
	 * the last step, it moves the text up 3 pixels and restarts from the bottom when the travel is
	 * used up. The 218-pixel example needs 73 steps, over 13 seconds; a fresh scroll steps on the
	 * first call because lastScroll is 0.
	 */
	public static final boolean updateScroll()
	{
		if (!scrollingEnabled)
			return false;

		final long now = System.currentTimeMillis();
		if (now > lastScroll + 180)
		{
			textStart -= 3;
			textTravel -= 3;
			if (textTravel <= 0)
			{
				textStart = panelH - TextScreen.getFontHeight(0);
				textTravel = textEnd + textStart;
			}
			lastScroll = now;
		}
		return true;
	}

	/**
	 * Paints boxSprite, then the text clipped to the panel and centred on it at textStart below
	 * its top, then restores the board clip before painting each non-null extra sprite, so the
	 * extras are not cut by the panel.
	 */
	public static final void drawScrollPanel(final String string, final Graphics g, final ActorSprite boxSprite, final ActorSprite[] extraSprites)
	{
		if (!scrollingEnabled)
			return;

		boxSprite.addFlag(256);
		boxSprite.paint(g, 0, 0);

		setClip(g, panelX, panelY, panelW, panelH);

		setFontIndex(0);
		drawText(string, g, panelW, panelW / 2 + panelX, panelY + textStart, Graphics.TOP | Graphics.HCENTER);

		setClip(g, 0, 0, Board.width, Board.height);

		if (extraSprites != null)
		{
			for (int i = 0; i != extraSprites.length; ++i)
			{
				if (extraSprites[i] != null)
				{
					extraSprites[i].addFlag(256);
					extraSprites[i].paint(g, 0, 0);
				}
			}
		}
	}

	/**
	 * The clip is set before panel paints, so both the panel frame and the text stay inside the
	 * panel area.
	 */
	public static final void drawScrollPanelSingle(final String string, final Graphics g, final Panel panel, final int frame)
	{
		if (!scrollingEnabled)
			return;

		setClip(g, panelX, panelY, panelW, panelH);
		if (panel != null)
			panel.paint(g, frame, 0, 0, 0);

		setFontIndex(0);
		drawText(string, g, panelW, panelW / 2 + panelX, panelY + textStart, Graphics.TOP | Graphics.HCENTER);

		setClip(g, 0, 0, Board.width, Board.height);
	}

	/**
	 * Counts '\n' characters plus one; an empty string is one line.
	 */
	private static final int countLines(final String string)
	{
		int startIndex = 0;
		int count = 1;
		while (startIndex < string.length())
		{
			final int index = string.indexOf('\n', startIndex);
			if (index != -1)
			{
				startIndex = index + 1;
				++count;
			}
			else
			{
				startIndex = string.length();
			}
		}
		return count;
	}

	/**
	 * Uses the wrapped line count plus one, with a 2-pixel gap between lines: 2 wrapped lines with
	 * a 10-pixel font give 3 lines, so 3*10 + 3*2 - 2 = 34.
	 */
	public static final int measureTextHeight(final String string, final int width, final int fontHeight)
	{
		final int lines = countLines(TextScreen.wrapText(string.toUpperCase(), width, 1000)) + 1;
		return lines * fontHeight + lines * 2 - 2;
	}

	/**
	 * Reads an unsigned little-endian 16-bit value at parseIndex and advances it by 2; bytes 0x34,
	 * 0x12 give 0x1234.
	 */
	private static int readShort(final byte[] buffer)
	{
		return (buffer[TextScreen.parseIndex++] & 0xFF) + ((buffer[TextScreen.parseIndex++] & 0xFF) << 8);
	}

	/**
	 * Writes '\n' at each break offset from computeLineBreaks into a copy of the string, skipping
	 * the final pair, which marks the end of the text. Once maxLines breaks are placed, the result
	 * is cut at the last one; any '|' left becomes '\b'.
	 */
	private static String wrapText(final String string, final int width, final int maxLines)
	{
		String result = "";

		short index = 0;
		int lineCount = 0;

		final short[] lineData = computeLineBreaks(string, width, 0);
		final char[] chars = string.toCharArray();

		for (int i = 0; i < lineData[0] - 1 && lineCount < maxLines; ++i)
		{
			final short offset = lineData[(i << 1) + 1];
			if (offset >= 0 && offset < chars.length)
			{
				chars[offset] = '\n';
				index = offset;
				++lineCount;
			}
		}

		if (lineCount >= maxLines)
			result = new String(chars, 0, index);
		else
			result = new String(chars);

		return result.replace('|', '\b');
	}

	/**
	 * Sums glyph advances and remembers the last space or '|' as the candidate break. When the
	 * running width passes maxLineWidth, the candidate becomes a break recording (offset, width up
	 * to it), and the width after it carries on; '\n' always breaks. With width 20, letters
	 * advancing 4 and a 5-pixel space, "AB CD EF" breaks at 2 and 5 and ends with the pair (8, 8).
	 */
	private static short[] computeLineBreaks(final String string, final int maxLineWidth, final int flags)
	{
		int stringLength = string.length();

		short advanceWidth = 0;
		short wordStartWidth = 0;
		short lineCount = 1;
		short wordStartPos = -1;

		for (int stringPos = 0; stringPos < stringLength; ++stringPos)
		{
			final char ch = string.charAt(stringPos);

			/* spaces and '|' mark possible break positions; '|' itself has no width */
			if (ch == ' ' || ch == '|')
			{
				if (ch != '|')
					advanceWidth += getGlyphMetric(ch, 4);

				wordStartPos = (short) stringPos;
				wordStartWidth = advanceWidth;
			}
			else
			{
				if (ch == '\n')
				{
					offsetScratch[lineCount++] = (short) stringPos;
					offsetScratch[lineCount++] = advanceWidth;
					advanceWidth = 0;
					wordStartPos = -1;
					wordStartWidth = 0;
				}
				else
				{
					advanceWidth += getGlyphMetric(ch, 4) - 1;
				}
			}

			// With no candidate since the last break, or one at offset 0, the line stays over-wide
			// rather than splitting mid-word.
			if (advanceWidth > maxLineWidth && wordStartPos > 0)
			{
				offsetScratch[lineCount++] = wordStartPos;
				offsetScratch[lineCount++] = wordStartWidth;
				advanceWidth -= wordStartWidth;
				wordStartPos = -1;
			}
		}

		// A trailing segment is recorded with the string length as its offset; text ending right
		// after a '\n' adds no pair.
		if (advanceWidth != 0)
		{
			offsetScratch[lineCount++] = (short) stringLength;
			offsetScratch[lineCount++] = advanceWidth;
		}

		// lineCount started at 1, so three pairs give (1 + 6) / 2 = 3.
		offsetScratch[0] = (short) (lineCount / 2);

		return offsetScratch;
	}

	/**
	 * Reads a metric from the current font's 6-byte record for chr. A code beyond the table
	 * throws; the error is logged and the same metric from the record at byte 144 is returned
	 * instead.
	 */
	private static final int getGlyphMetric(final int chr, final int metricIndex)
	{
		try
		{
			/* metrics 0 and 2 are stored as little-endian 16-bit values */
			if (metricIndex == 0 || metricIndex == 2)
				return (fontGlyphData[fontIndex][chr * 6 + metricIndex] & 0xFF) | (fontGlyphData[fontIndex][chr * 6 + metricIndex + 1] & 0xFF) << 8;

			return fontGlyphData[fontIndex][chr * 6 + metricIndex] & 0xFF;
		}
		catch (final Exception orig)
		{
			logError("getGlyphMetric", "missing character: " + chr + " = " + String.valueOf((char) chr), orig);
			return fontGlyphData[fontIndex][144 + metricIndex] & 0xFF;
		}
	}

	/**
	 * True once loadTexts has produced at least two strings.
	 */
	public static final boolean hasTexts()
	{
		return cachedTexts != null && textOffsets != null && cachedTexts.length > 1;
	}

	/**
	 * Skips captionsStart length-prefixed sections of Package_Text, then reads a skipped 2-byte
	 * field, the text block's length and bytes, another skipped field, the string count and count
	 * - 1 end offsets; the last end is the block length. String i is decoded as UTF-8 from the
	 * previous end to its own, so ends 5 and 12 with a 20-byte block give spans 0-5, 5-12 and
	 * 12-20.
	 */
	public static final void loadTexts(final int captionsStart)
	{
		TextScreen.parseIndex = 0;

		final InputStream is = openResource("Package_Text");
		byte[] data = null;
		try
		{
			data = new byte[is.available()];
			is.read(data);
			is.close();
		}
		catch (final Exception orig)
		{
			logError("loadTexts", "reading file", orig);
		}

		for (int i = 0; i < captionsStart; ++i)
		{
			final int l = TextScreen.readShort(data);
			TextScreen.parseIndex += l;
		}

		TextScreen.readShort(data);

		final int textBufferLength = TextScreen.readShort(data);
		final byte[] textBytes = new byte[textBufferLength];
		System.arraycopy(data, TextScreen.parseIndex, textBytes, 0, textBufferLength);
		TextScreen.parseIndex += textBufferLength;

		TextScreen.readShort(data);

		final int totalTexts = data[TextScreen.parseIndex++] & 0xFF | (data[TextScreen.parseIndex++] & 0xFF) << 8;

		TextScreen.cachedTexts = new String[totalTexts];
		TextScreen.textOffsets = new short[totalTexts];
		for (int i = 0; i < totalTexts - 1; ++i)
		{
			TextScreen.textOffsets[i] = (short) ((data[TextScreen.parseIndex++] & 0xFF) + ((data[TextScreen.parseIndex++] & 0xFF) << 8));
		}
		TextScreen.textOffsets[totalTexts - 1] = (short) textBufferLength;

		for (int i = 0; i < totalTexts; ++i)
		{
			// Masking with 0xFFFF reads the stored shorts as unsigned, so ends up to 65535 work.
			final int offset = i == 0 ? 0 : textOffsets[i - 1] & 0xFFFF;
			final int l = (textOffsets[i] & 0xFFFF) - offset;
			if (l != 0)
			{
				try
				{
					TextScreen.cachedTexts[i] = new String(textBytes, offset, l, "UTF-8");
				}
				catch (final Exception e)
				{
					logError("loadTexts", "parsing byte array", e);
				}
			}
		}
	}

	/**
	 * Returns 0 to max inclusive: the seed mixes a counter advanced by max with the hash of a
	 * fresh object's toString, and the remainder of nextInt modulo max + 1 is made non-negative. A
	 * max of -1 makes the divisor 0 and throws ArithmeticException.
	 */
	public static final int randomInt(final int max)
	{
		counter = (counter + max) % 999999999L;
		final Object seedSource = new Object();
		random.setSeed(seedSource.toString().hashCode() * counter);
		return Math.abs(random.nextInt() % (max + 1));
	}

	/**
	 * In-place O(n squared) sort: for each i, every earlier element larger than values[i] is
	 * swapped with it, leaving the prefix up to i sorted; [3,1,2] becomes [1,3,2], then [1,2,3].
	 */
	public static final void sortAscending(final int[] values)
	{
		for (int i = 0; i < values.length; ++i)
		{
			for (int j = 0; j < i; ++j)
			{
				if (values[i] < values[j])
				{
					final int tmp = values[j];
					values[j] = values[i];
					values[i] = tmp;
				}
			}
		}
	}

	/**
	 * Swaps from both ends inward; the middle element of an odd-length array stays put, and an
	 * empty array is untouched.
	 */
	public static final void reverse(final int[] values)
	{
		int last = values.length - 1;
		for (int first = 0; first < last; ++first, --last)
		{
			final int tmp = values[first];
			values[first] = values[last];
			values[last] = tmp;
		}
	}

	/* rectangles are stored as { left, top, right, bottom } */
	public static final void unionRect(final int[] a, final int[] b, final int[] out)
	{
		if (unionScratch == null)
			unionScratch = new int[4];
		unionScratch[0] = a[0];
		unionScratch[1] = a[1];
		unionScratch[2] = a[2];
		unionScratch[3] = a[3];

		final boolean validA = isValidRect(a);
		final boolean validB = isValidRect(b);
		// When only one rectangle is valid it is copied to out; when neither is, out is left unchanged.
		if (validA && validB)
		{
			// Result is the bounding box of both: {0,0,4,4} and {2,2,6,6} give {0,0,6,6}.
			out[0] = unionScratch[0] < b[0] ? unionScratch[0] : b[0];
			out[1] = unionScratch[1] < b[1] ? unionScratch[1] : b[1];
			out[2] = unionScratch[2] > b[2] ? unionScratch[2] : b[2];
			out[3] = unionScratch[3] > b[3] ? unionScratch[3] : b[3];
		}
		else if (validA && !validB)
		{
			System.arraycopy(a, 0, out, 0, 4);
		}
		else if (!validA && validB)
		{
			System.arraycopy(b, 0, out, 0, 4);
		}
	}

	/**
	 * Requires exactly four entries and strictly positive width and height, so zero-area or
	 * inverted rectangles are invalid.
	 */
	public static final boolean isValidRect(final int[] rect)
	{
		return rect != null && rect.length == 4 && rect[2] - rect[0] > 0 && rect[3] - rect[1] > 0;
	}

	/**
	 * Returns the shared intersectScratch when the overlap has positive area, otherwise null.
	 */
	public static final int[] intersectRect(final int[] a, final int[] b)
	{
		if (intersectRectInto(a, b, intersectScratch))
			return intersectScratch;
		return null;
	}

	/**
	 * Overlap is the larger left and top with the smaller right and bottom: {0,0,10,10} and
	 * {5,5,15,15} give {5,5,10,10}. out is written even when the overlap is empty, so edges that
	 * only touch give zero width and return false.
	 */
	public static final boolean intersectRectInto(final int[] a, final int[] b, final int[] out)
	{
		final boolean validA = isValidRect(a);
		final boolean validB = isValidRect(b);
		if (validA && validB)
		{
			out[0] = a[0] < b[0] ? b[0] : a[0];
			out[1] = a[1] < b[1] ? b[1] : a[1];
			out[2] = a[2] < b[2] ? a[2] : b[2];
			out[3] = a[3] < b[3] ? a[3] : b[3];
			return isValidRect(out);
		}
		return false;
	}

	/**
	 * Rectangles that only share an edge do not count as intersecting.
	 */
	public static boolean intersects(final int[] a, final int[] b)
	{
		return intersectRect(a, b) != null;
	}

	/**
	 * Replaces only the first occurrence, or returns sv itself when sfind is absent; an empty
	 * sfind matches at 0, so srep is prepended.
	 */
	public static final String replaceSubstring(final String sv, final String sfind, final String srep)
	{
		if (sv.indexOf(sfind) >= 0)
			return sv.substring(0, sv.indexOf(sfind)) + srep + sv.substring(sv.indexOf(sfind) + sfind.length());
		return sv;
	}

}
