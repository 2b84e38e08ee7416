/*
 * Lays out a string into rows of coloured segments and draws them with the lcdui Graphics, either
 * whole, centred, limited to a vertical window, or one row at a time. layout() turns text,
 * maxWidth and startOffset into two segment lists plus per-row bounds and pixel widths, and every
 * draw method reads only those results. Text must therefore be given through the long constructor
 * or setText before any drawing. Primary segments are drawn in textColor or dimColor, secondary
 * ones in secondaryColor, and currentRow and xOffset are scratch fields reused by all draw
 * methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText {
	int lineHeight;
	public String text;
	Font font;
	int maxWidth;
	int startOffset;
	/**
	 * Each segment is an int[4] {start index, length, pixel x within its row, row index}, and both
	 * lists are appended in non-decreasing row order.
	 */
	Vector primaryRows;
	Vector secondaryRows;
	/**
	 * rowBounds[0][r] is the lowest text index of row r, and rowBounds[1][r] is the count of
	 * indices from there to the farthest segment end; both are index counts, not pixels.
	 */
	int[][] rowBounds;
	/**
	 * Pixel width of each row's drawn segments, used for centring.
	 */
	int[] lineWidths;
	int primaryCount = 0;
	int secondaryCount = 0;
	public int rowCount;
	int textColor = 0xffffff;
	/**
	 * The clipped draws use this instead of textColor for rows near the window edges; both start
	 * as white, so they only differ once dimColor is changed.
	 */
	int dimColor = 0xffffff;
	public int secondaryColor = 0xff0000;
	public int outlineColor = 0xFF0000;
	int[] currentRow;
	public int outlineEnabled;
	int xOffset;

	/**
	 * Leaves text null and both lists empty, so setText must run before any drawing. lineHeight is
	 * the pixel width of one wide character.
	 */
	public WrappedText(Font font) {
		primaryRows = new Vector();
		secondaryRows = new Vector();
		this.font = font;
		this.lineHeight = this.font.stringWidth("啊");
	}

	public WrappedText(String text, Font font, int wrapWidth, int firstLineIndent) {
		this.text = text;
		this.font = font;
		this.maxWidth = wrapWidth;
		this.startOffset = firstLineIndent;
		this.primaryRows = new Vector();
		this.secondaryRows = new Vector();
		layout();
		this.font = font;
		this.lineHeight = this.font.stringWidth("啊");
	}

	public void setText(String text, int wrapWidth, int firstLineIndent) {
		this.text = text;
		this.maxWidth = wrapWidth;
		this.startOffset = firstLineIndent;
		layout();
	}

	// alignment 1 centres each row on x
	public void drawAligned(Graphics g, int x, int y, int rowHeight, int alignment) {
		// Each segment is placed at x plus its own row offset, shifted left by half its row's
		// pixel width when centring; a row 80 pixels wide drawn at x = 120 starts at 80.
		g.setColor(textColor);
		for (int i = 0; i < primaryCount; i++) {
			currentRow = (int[])primaryRows.elementAt(i);
			xOffset = 0;
			if (alignment == 1) {
				xOffset = -lineWidths[currentRow[3]] / 2;
			}
			g.drawSubstring(text, currentRow[0], currentRow[1],
					x + xOffset + currentRow[2], y + currentRow[3] * rowHeight, 0);
		}

		g.setColor(secondaryColor);
		for (int i = 0; i < secondaryCount; i++) {
			currentRow = (int[])secondaryRows.elementAt(i);
			xOffset = 0;
			if (alignment == 1)
				xOffset = -lineWidths[currentRow[3]] / 2;
			g.drawSubstring(text, currentRow[0], currentRow[1],
					x + xOffset + currentRow[2], y + currentRow[3] * rowHeight, 0);
		}
	}

	public void drawClipped(Graphics g, int x, int y, int rowHeight, int clipY, int clipHeight) {
		for (int i = 0; i < primaryCount; i++) {
			currentRow = (int[])primaryRows.elementAt(i);
			// A row is drawn if its top lies strictly between clipY - rowHeight and clipY +
			// clipHeight, which keeps rows that are only partly visible at either edge.
			if ((y + currentRow[3] * rowHeight > clipY - rowHeight) && (y + currentRow[3] * rowHeight < clipY + clipHeight)) {
				// Full textColor applies only when top + 10 reaches clipY and top + 7 stays within
				// the window. With clipY 100 and height 50, top 95 is bright, top 88 (98) is dim,
				// and top 145 (152) is dim.
				if ((y + currentRow[3] * rowHeight + 10 >= clipY)
						&& (y + currentRow[3] * rowHeight + 7 <= clipY + clipHeight))
					g.setColor(textColor);
				else {
					g.setColor(dimColor);
				}
				g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y + currentRow[3] * rowHeight, 0);
			}
		}

		for (int i = 0; i < secondaryCount; i++) {
			currentRow = (int[])secondaryRows.elementAt(i);
			if ((y + currentRow[3] * rowHeight > clipY - rowHeight) && (y + currentRow[3] * rowHeight < clipY + clipHeight)) {
				g.setColor(secondaryColor);
				g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y + currentRow[3] * rowHeight, 0);
				if (outlineEnabled == 1) {
					g.setColor(outlineColor);
					g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2] + 1, y + currentRow[3] * rowHeight, 0);
				}
			}
		}
		// Resets the clip to the full screen, discarding any clip the caller had set.
		g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	/**
	 * Uses the same visibility and dimming tests as drawClipped plus the centring of drawAligned,
	 * but secondary segments get no outline here.
	 */
	public void drawAlignedClipped(Graphics g, int x, int y, int rowHeight, int clipY, int clipHeight, int alignment) {
		for (int i = 0; i < primaryCount; i++) {
			currentRow = (int[])primaryRows.elementAt(i);
			if ((y + currentRow[3] * rowHeight > clipY - rowHeight) && (y + currentRow[3] * rowHeight < clipY + clipHeight)) {
				if ((y + currentRow[3] * rowHeight + 10 >= clipY)
						&& (y + currentRow[3] * rowHeight + 7 <= clipY + clipHeight))
					g.setColor(textColor);
				else {
					g.setColor(dimColor);
				}
				xOffset = 0;
				if (alignment == 1)
					xOffset = -lineWidths[currentRow[3]] / 2;
				g.drawSubstring(text, currentRow[0], currentRow[1],
						x + xOffset + currentRow[2], y + currentRow[3] * rowHeight, 0);
			}
		}

		g.setColor(secondaryColor);
		for (int i = 0; i < secondaryCount; i++) {
			currentRow = (int[])secondaryRows.elementAt(i);
			if ((y + currentRow[3] * rowHeight > clipY - rowHeight) && (y + currentRow[3] * rowHeight < clipY + clipHeight)) {
				xOffset = 0;
				if (alignment == 1) {
					xOffset = -lineWidths[currentRow[3]] / 2;
				}
				g.drawSubstring(text, currentRow[0], currentRow[1],
						x + xOffset + currentRow[2], y + currentRow[3] * rowHeight, 0);
			}
		}
		g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	/**
	 * Draws every segment of one row at y; the break at the first higher row index relies on each
	 * list being in row order.
	 */
	void drawRow(Graphics g, int x, int y, int row) {
		if (row >= rowCount) {
			System.out.println("超过字符串的行数");
			return;
		}

		g.setColor(textColor);
		for (int i = 0; i < primaryCount; i++) {
			currentRow = (int[]) primaryRows.elementAt(i);
			if (currentRow[3] == row)
				g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y, 0);
			else if (currentRow[3] > row) {
				break;
			}
		}
		g.setColor(secondaryColor);
		for (int i = 0; i < secondaryCount; i++) {
			currentRow = (int[]) secondaryRows.elementAt(i);
			if (currentRow[3] == row)
				g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y, 0);
			else if (currentRow[3] > row)
				break;
		}
	}

	// draws only the first `width` characters of the given row
	void drawRowClipped(Graphics g, int x, int y, int row, int width) {
		if (row >= rowCount) {
			System.out.println("超过字符串的行数");
			return;
		}

		g.setColor(textColor);
		for (int i = 0; i < primaryCount; i++) {
			currentRow = (int[])primaryRows.elementAt(i);
			if (currentRow[3] > row)
				break;
			// width counts string indices from rowBounds[0][row], so a '#' marker inside the row
			// counts too. If the row starts at index 10, width is 5 and the segment is {12, 6},
			// then 12 + 6 - 10 = 8 exceeds 5, so only 15 - 12 = 3 characters are drawn.
			if (currentRow[3] == row)
				if (currentRow[0] > rowBounds[0][row] + width)
					break;
				else if (currentRow[0] + currentRow[1] - rowBounds[0][row] > width)
					g.drawSubstring(text, currentRow[0], rowBounds[0][row] + width - currentRow[0], x + currentRow[2], y, 0);
				else {
					g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y, 0);
				}
		}
		g.setColor(secondaryColor);
		for (int i = 0; i < secondaryCount; i++) {
			currentRow = (int[])secondaryRows.elementAt(i);
			if (currentRow[3] > row) {
				break;
			}
			if (currentRow[3] == row)
				if (currentRow[0] > rowBounds[0][row] + width)
					break;
				else if (currentRow[0] + currentRow[1] - rowBounds[0][row] > width)
					g.drawSubstring(text, currentRow[0], rowBounds[0][row] + width - currentRow[0], x + currentRow[2], y, 0);
				else
					g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y, 0);
		}
	}

	// Splits text into segments {start, length, x, row}: '/' breaks the line,
	// '#' switches between primary and secondary colour, long lines wrap at maxWidth.
	void layout() {
		// Clears both lists and counters so a repeated setText starts fresh; start and stop begin
		// at startOffset, so characters before it are never laid out.
		primaryRows.removeAllElements();
		secondaryRows.removeAllElements();
		int textLength = text.length();
		int start, stop;
		start = stop = startOffset;
		int rowWidth = 0;
		rowCount = 0;
		int rowStartX = 0;
		primaryCount = 0;
		boolean isRed = false;
		secondaryCount = 0;

		// For "ab#cd#/ef" with a wide maxWidth and startOffset 0, this loop yields primary
		// {0,2,0,0}, secondary {3,2,w(ab),0}, primary {6,0,w(abcd),0} and primary {7,2,0,1}, with
		// rowCount 2.
		while (true) {
			if (!isRed) {
				if (stop < textLength) {
					if (text.charAt(stop) == '/') {
						int[] row = new int[4];
						row[0] = start;
						row[1] = stop - start;
						row[2] = rowStartX;
						row[3] = rowCount;
						primaryRows.addElement(row);
						rowCount++;
						primaryCount++;
						// start moves past the marker, and the shared stop++ below moves stop
						// there as well, so the marker belongs to neither segment.
						stop++; 
						start = stop;
						stop--;
						rowWidth = 0;
						rowStartX = 0;
					} else if (text.charAt(stop) == '#') {
						int[] row = new int[4];
						row[0] = start;
						row[1] = stop - start;
						row[2] = rowStartX;
						row[3] = rowCount;
						primaryRows.addElement(row);
						primaryCount++;
						stop++;
						start = stop;
						stop--;
						isRed = true;
						// rowWidth is kept at a colour switch, so the next segment begins at the
						// pixel width already laid out on this row.
						rowStartX = rowWidth;
					} else {
						int charWidth = font.charWidth(text.charAt(stop));
						// On overflow the row ends before this character, and stop-- makes the
						// loop re-read it as the first character of the new row, with rowWidth at
						// 0.
						if (rowWidth + charWidth > maxWidth) {
							int[] row = new int[4];
							row[0] = start;
							row[1] = stop - start;
							row[2] = rowStartX;
							row[3] = rowCount;
							primaryRows.addElement(row);
							rowCount++;
							primaryCount++;
							start = stop;
							stop--;
							rowWidth = 0;
							rowStartX = 0;
						} else {
							rowWidth += charWidth;
						}
					}
					stop++;
				} else {
					// End of text always closes a final segment, even an empty one, so rowCount is
					// at least 1.
					int[] row = new int[4];
					row[0] = start;
					row[1] = textLength - start;
					row[2] = rowStartX;
					row[3] = rowCount;
					primaryRows.addElement(row);
					rowCount++;
					primaryCount++;
					break;
				}
			} else if (stop < textLength) {
				if (text.charAt(stop) == '/') {
					int[] row = new int[4];
					row[0] = start;
					row[1] = stop - start;
					row[2] = rowStartX;
					row[3] = rowCount;
					secondaryRows.addElement(row);
					rowCount++;
					secondaryCount++;
					stop++;
					start = stop;
					stop--;
					rowWidth = 0;
					rowStartX = 0;
				} else if (text.charAt(stop) == '#') {
					int[] row = new int[4];
					row[0] = start;
					row[1] = stop - start;
					row[2] = rowStartX;
					row[3] = rowCount;
					secondaryRows.addElement(row);
					secondaryCount++;
					stop++;
					start = stop;
					stop--;
					isRed = false;
					rowStartX = rowWidth;
				} else {
					int charWidth = font.charWidth(text.charAt(stop));
					if (rowWidth + charWidth > maxWidth) {
						int[] row = new int[4];
						row[0] = start;
						row[1] = stop - start;
						row[2] = rowStartX;
						row[3] = rowCount;
						secondaryRows.addElement(row);
						rowCount++;
						secondaryCount++;
						start = stop;
						stop--;
						rowWidth = 0;
						rowStartX = 0;
					} else {
						rowWidth += charWidth;
					}
				}
				stop++;
			} else {
				int[] row = new int[4];
				row[0] = start;
				row[1] = textLength - start;
				row[2] = rowStartX;
				row[3] = rowCount;
				secondaryRows.addElement(row);
				rowCount++;
				secondaryCount++;
				break;
			}
		}
		// A row start of 0 counts as unset, so the smallest non-zero start found per row is kept;
		// row 0 is then forced to startOffset.
		rowBounds = new int[2][rowCount];
		for (int i = 1; i < primaryCount; i++) {
			if ((rowBounds[0][((int[])primaryRows.elementAt(i))[3]] > ((int[])primaryRows.elementAt(i))[0]) || (rowBounds[0][((int[])primaryRows.elementAt(i))[3]] == 0)) {
				rowBounds[0][((int[])primaryRows.elementAt(i))[3]] = ((int[])primaryRows.elementAt(i))[0];
			}
		}
		for (int i = 1; i < secondaryCount; i++) {
			if ((rowBounds[0][((int[])secondaryRows.elementAt(i))[3]] > ((int[])secondaryRows.elementAt(i))[0]) || (rowBounds[0][((int[])secondaryRows.elementAt(i))[3]] == 0)) {
				rowBounds[0][((int[])secondaryRows.elementAt(i))[3]] = ((int[])secondaryRows.elementAt(i))[0];
			}
		}
		rowBounds[0][0] = startOffset;

		// This runs after rowBounds[0] is final, because each span is measured from its row's
		// start index.
		lineWidths = new int[rowCount];
		for (int i = 0; i < primaryCount; i++) {
			if (rowBounds[1][((int[])primaryRows.elementAt(i))[3]] < ((int[])primaryRows.elementAt(i))[0] + ((int[])primaryRows.elementAt(i))[1] - rowBounds[0][((int[])primaryRows.elementAt(i))[3]]) {
				rowBounds[1][((int[])primaryRows.elementAt(i))[3]] = (((int[])primaryRows.elementAt(i))[0] + ((int[])primaryRows.elementAt(i))[1] - rowBounds[0][((int[])primaryRows.elementAt(i))[3]]);
			}
			// Widths are summed from each segment's own substring, so the '/' and '#' markers
			// never add width.
			lineWidths[((int[])primaryRows.elementAt(i))[3]] += font.substringWidth(text, ((int[])primaryRows.elementAt(i))[0], ((int[])primaryRows.elementAt(i))[1]);
		}
		for (int i = 0; i < secondaryCount; i++) {
			if (rowBounds[1][((int[])secondaryRows.elementAt(i))[3]] < ((int[])secondaryRows.elementAt(i))[0] + ((int[])secondaryRows.elementAt(i))[1] - rowBounds[0][((int[])secondaryRows.elementAt(i))[3]]) {
				rowBounds[1][((int[])secondaryRows.elementAt(i))[3]] = (((int[])secondaryRows.elementAt(i))[0] + ((int[])secondaryRows.elementAt(i))[1] - rowBounds[0][((int[])secondaryRows.elementAt(i))[3]]);
			}

			lineWidths[((int[])secondaryRows.elementAt(i))[3]] += font.substringWidth(text, ((int[])secondaryRows.elementAt(i))[0], ((int[])secondaryRows.elementAt(i))[1]);
		}
	}
}
