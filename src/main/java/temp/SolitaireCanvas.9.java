package temp;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.Pile;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable {

    /** Root midlet instance: holds font and preferences. */
    protected SolitaireTHQ game;

    // =====================================================================
    // RECORD STORE
    // =====================================================================
    protected static String recordStoreName = "RS_SOL_8x1";
    RecordStore recordStore;
    ByteArrayOutputStream byteOut;
    ByteArrayInputStream byteIn;
    DataInputStream dataIn;
    DataOutputStream dataOut;

    // =====================================================================
    // GAME SCREEN / INPUT
    // =====================================================================
    /** Current screen id. */
    protected int screen = 0;

    /** Game variant (0-7); selects the high-score row and the stock sprite. */
    protected int stackCount = 8;

    /** 1 when the game is timed. */
    protected int scrollOffset = 0;
    private int cardOffsetX = 2;

    public int headerHeight = 0;
    protected int skipLabel;
    protected int textNextLabel;

    public int colorBack = 0;
    public int backColor = 0;

    /** Line gap for text boxes. */
    public int gap = TextMetrics.lineHeight + 3;

    public int itemSpacing = 15;

    /** Top corner Y offset for corner graphics. */
    public int cornerY = 24;

    private int markerInset = 3;
    private int sideMargin = 5;

    // =====================================================================
    // USER INTERACTION STATE
    // =====================================================================
    protected boolean paused = false;

    // =====================================================================
    // TEXT SCROLLING
    // =====================================================================
    protected int cardX = 0;
    protected int cardY = 0;
    protected int dragX = 0;
    protected int currentPage = 0;
    protected int dragStart = 0;

    // =====================================================================
    // IMAGES
    // =====================================================================
    public Image[] images;

    // =====================================================================
    // CARD LAYOUT
    // =====================================================================
    private int cardWidth;
    private int cardHeight;
    private int cardCellW;
    private int cardCellH;
    private int backWidth;
    private int backHeight;

    protected int cellWidth;
    protected int cellHeight;
    private int buttonH;

    private int faceCellW;
    public int borderInset;
    public int coverW;
    public int coverTopW;
    private int faceW;
    public int faceH;
    private int backCellW;
    private int backCellH;

    // =====================================================================
    // SPRITE SHEETS / ATLAS
    // =====================================================================
    public Image cardSheet;
    private Image faceImage;
    private Image backImage;

    public int[][] cardFrames;     // sprite rects [x,y,w,h]
    public int[][] layoutRectsAlt; // sprite rects [x,y,w,h]
    private int[] dragPileX;
    private int[] dragPileY;
    private int[] pileCounts;
    protected int[] pileHeights;

    // =====================================================================
    // TIMER
    // =====================================================================
    protected long startTime;
    protected long lastTick;
    protected long elapsedTime;
    protected long moveStart;
    protected String timeText;
    protected String scoreText;
    protected boolean moved;

    int areaWidth;
    int areaHeight;

    // =====================================================================
    // GAME STATE ARRAYS
    // =====================================================================
    protected Card[][] tableau;
    private Card[] allCards;
    private Card[] allCards2;
    protected Pile[] foundations;
    protected Pile[] tableau2;
    protected Pile[][] tableauPiles;
    protected Card[] cellCards;
    protected int[] pileOrder;

    // =====================================================================
    // TIMING / MISC
    // =====================================================================
    protected boolean animating;
    public int moveDistance;
    protected int canvasHeight;

    // =====================================================================
    // CURSOR ANIMATION
    // =====================================================================
    public Card[] movingCards;
    public Card[] animCards;
    public int movingCount;
    public int animCount;
    public boolean canRestart;
    public int maxDistance;
    public boolean animating2;
    public int cursorRow;
    public int cursorCol;

    private int snapX;       // target cursor row
    private int snapY;       // target cursor col
    private int snapCol;    // per-step dx * 256
    private int snapRow;    // per-step dy * 256
    private int posX8;      // cursor row, 8.8 fixed point
    private int posY8;      // cursor col, 8.8 fixed point
    private int snapFlags; // remaining steps

    protected boolean isThinking;

    // =====================================================================
    // MISC
    // =====================================================================
    public int movesMade;

    protected final void drawTextBox(Graphics g, Image textBox, int[] lines, int yOffset, int boxHeight) {
        // Compute box width from line widths
        int boxWidth = measureTextBox(lines);
        int canvasW = areaWidth;
        int canvasH = areaHeight;

        // Every draw helper resets the clip itself, because drawMessageBox may narrow it.
        g.setClip(0, 0, canvasW, canvasH);

        // Draw decorative corner tiles (skip for certain screens)
        if (screen != 18 && screen != 13 && screen != 14 && screen != 20 && screen != 21) {
            // Tiles are placed in pairs from the left and right edges, moving inward until they
            // would meet.
            for (int i = 0; coverW + i * 2 * coverTopW < canvasW; i++) {
                g.drawImage(images[12], 0 + i * coverTopW, cornerY, 0);
                g.drawImage(images[12], canvasW - (i + 1) * coverTopW, cornerY, 0);
            }
            g.drawImage(images[3], canvasW / 2, cornerY, 17); // TOP|HCENTER
        }

        int lineH = 0;
        if (screen != 13 && screen != 14) {
            // Vertically centres the box: the space left after the offset, header, line gaps and
            // the two border rows is split in half.
            lineH = yOffset + (canvasH - (yOffset + headerHeight + gap * lines.length + cardRects[4][3] + cardRects[5][3])) / 2;
            drawNinePatch(g, textBox, (canvasW - boxWidth) / 2, lineH, boxWidth, boxHeight, lines.length);
            for (int j = 0; j < lines.length; j++) {
                game.font.drawWrapped(g, canvasW / 2,
                        lineH + cardRects[2][3] + j * cardRects[14][3] + (cardRects[14][3] - TextMetrics.lineHeight) / 2,
                        boxWidth - cardRects[0][2] - cardRects[1][2], 1, lines.length, game.font.texts[lines[j]], true);
            }
        } else {
            // This box reserves one extra line for the blank separator row drawn below.
            lineH = yOffset + (canvasH - (yOffset + headerHeight + gap * (lines.length + 1) + cardRects[4][3] + cardRects[5][3])) / 2;
            drawNinePatch(g, textBox, (canvasW - boxWidth) / 2, lineH, boxWidth, boxHeight, lines.length + 1);
            // First line: label + points
            game.font.drawWrapped(g, canvasW / 2,
                    lineH + cardRects[2][3] + (cardRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - cardRects[0][2] - cardRects[1][2], 1, lines.length,
                    new StringBuffer().append(game.font.texts[lines[0]]).append(" : ").append(movesMade).toString(), true);
            // Second line: label + time
            game.font.drawWrapped(g, canvasW / 2,
                    lineH + cardRects[2][3] + cardRects[14][3] + (cardRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - cardRects[0][2] - cardRects[1][2], 1, lines.length,
                    new StringBuffer().append(game.font.texts[lines[1]]).append(" : ").append(scoreText).toString(), true);
            // Remaining lines
            game.font.drawWrapped(g, canvasW / 2,
                    lineH + cardRects[2][3] + 2 * cardRects[14][3] + (cardRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - cardRects[0][2] - cardRects[1][2], 1, lines.length, "", true);
            game.font.drawWrapped(g, canvasW / 2,
                    lineH + cardRects[2][3] + 3 * cardRects[14][3] + (cardRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - cardRects[0][2] - cardRects[1][2], 1, lines.length, game.font.texts[lines[2]], true);
            game.font.drawWrapped(g, canvasW / 2,
                    lineH + cardRects[2][3] + 4 * cardRects[14][3] + (cardRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - cardRects[0][2] - cardRects[1][2], 1, lines.length, game.font.texts[lines[3]], true);
        }
    }

    /**
     * Draws a labeled table with a header row and five data rows, centered on screen.
     * Column widths are calculated from the header texts.
     *
     * @param g the Graphics context
     * @param y top y coordinate of the table
     * @param cardRects sprite rects; cardRects[14] is the background tile
     * @param headerStr0 text indices of the column headers (one per column)
     * @param visibleItems unused
     * @param columnData column data arrays; columnData[col][row] = value
     */
    protected final void drawTable(Graphics g, int y,
            int[][] cardRects, int[] headerStr0,
            int visibleItems,
            Object[][] columnData) {

        // Step 1 — compute column widths from header strings
        int[] colWidths = new int[headerStr0.length];
        int[] colX = {0, 0, 0}; // X start position per column
        int totalWidth = 0;
        for (int i = 0; i < headerStr0.length; i++) {
            // 15 pixels of padding around each header; the column width comes only from the header
            // text, not from the data.
            colWidths[i] = TextMetrics.textWidth(game.font.texts[headerStr0[i]]) + 15;
            totalWidth += colWidths[i];
        }

        // Step 2 — derive tile grid size and center the table
        int tileCols;
        // Finds the smallest whole number of background tiles that covers the summed column
        // widths. Example: widths 60 + 45 + 50 = 155 with 40-wide tiles gives 4 tiles, 160 wide.
        for (tileCols = 0; tileCols * cardRects[14][2] < totalWidth; tileCols++) {
        }
        int rowCount = 5 + 1; // header row + 5 data rows
        int tableW = tileCols * cardRects[14][2];
        int tableH = rowCount * cardRects[14][3];
        int x = (areaWidth - tableW) / 2; // center on screen
        int rowIdx;

        // Step 3 — draw background tiles for the full table area
        for (rowIdx = 0; rowIdx < tableH / cardRects[14][3]; ++rowIdx) {
            for (int colIdx = 0; colIdx < tableW / cardRects[14][2]; ++colIdx) {
                drawMessageBox(g, images[2], cardRects[14], x + colIdx * cardRects[14][2], y + rowIdx * cardRects[14][3]);
            }
            // Horizontal grid lines above the first two rows
            if (rowIdx == 0 || rowIdx == 1) {
                g.setClip(0, 0, areaWidth, areaHeight);
                g.setColor(0);
                g.drawLine(x, y + rowIdx * cardRects[14][3], x + tableW, y + rowIdx * cardRects[14][3]);
            }
        }

        // Step 4 — draw outer + column borders
        g.setClip(0, 0, areaWidth, areaHeight);
        g.setColor(0);
        g.drawLine(x, y + tableH, x + tableW, y + tableH); // bottom border

        for (rowIdx = 0; rowIdx < colWidths.length; rowIdx++) {
            // Each column starts where the previous one ends, and the first starts at the table's
            // left edge. colX holds three entries, so at most three headers fit.
            colX[rowIdx] = rowIdx > 0 ? (colX[rowIdx - 1] + colWidths[rowIdx - 1]) : x;
            g.drawLine(colX[rowIdx], y, colX[rowIdx], y + tableH); // column divider
        }
        g.drawLine(x + tableW, y, x + tableW, y + tableH); // right border

        // Draw column header and data text
        drawTableText(g, y, cardRects, headerStr0, visibleItems, colX, colWidths, columnData);
    }

    private void drawTableText(Graphics g, int y,
            int[][] cardRects, int[] headerStr0,
            int visibleItems,
            int[] colX, int[] colWidths,
            Object[][] columnData) {

        int rowIdx;
        int colIdx;
        int lineH;
        // Row 0 is the header. Data row r reads columnData[col][r - 1], so every column needs at
        // least 5 entries.
        for (rowIdx = 0; rowIdx <= 5; rowIdx++) {
            lineH = y + rowIdx * cardRects[14][3] + (cardRects[14][3] - TextMetrics.lineHeight) / 2;
            if (rowIdx == 0) { // draw header
                for (colIdx = 0; colIdx < colWidths.length; colIdx++) {
                    game.font.drawCentered(g, colX[colIdx] + (colWidths[colIdx] / 2), y + (cardRects[14][3] - TextMetrics.lineHeight) / 2, game.font.texts[headerStr0[colIdx]]);
                }
            } else { // draw data
                for (colIdx = 0; colIdx < columnData.length; colIdx++) {
                    game.font.drawCentered(g, colX[colIdx] + (colWidths[colIdx] / 2), lineH, "" + columnData[colIdx][rowIdx - 1]);
                }
            }
        }
    }

    /**
     * Draws a filled rectangle frame with borders.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
        g.setClip(0, 0, areaWidth, areaHeight);
        // Three nested 1-pixel rings: border, fill, border, so the outline looks doubled.
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(fillColor);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(borderColor);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    public final void drawCard(Graphics g, Card card, boolean selected, boolean facedown) {
        g.setClip(0, 0, areaWidth, areaHeight);

        // Card background
        if (card.selected) {
            drawMessageBox(g, cardSheet, dragPileX, card.x, card.y);
        } else if (!facedown) {
            drawMessageBox(g, cardSheet, layoutRectsAlt[0], card.x, card.y);
        } else {
            drawBackSlot(g, card.x, card.y);
        }

        // Rank sprite from the face sheet; row by suit colour
        Image src = faceImage;
        // A fresh array is allocated here because getPileBounds and the other bounds helpers also
        // write to pileCounts. Reallocating keeps a rect already handed to drawMessageBox from
        // being changed under it.
        pileCounts = new int[4];
        // Rank 2 maps to column 0 and rank 13 to column 11. Java's % keeps the sign, so rank 1
        // gives -1; the fallback adds 13 to give column 12. Rank 2 gives 0 and takes the fallback,
        // still 0.
        pileCounts[0] = (card.rank - 2) % 13 * cardWidth > 0
                ? (card.rank - 2) % 13 * cardWidth
                : (card.rank - 2 + 13) % 13 * cardWidth;
        if (!facedown) {
            // Suits 0 and 3 use sprite row 0, the others row cardHeight. A face-down card always
            // uses the third row.
            pileCounts[1] = card.suit % 3 == 0 ? 0 : cardHeight;
        } else {
            pileCounts[1] = 2 * cardHeight;
        }
        pileCounts[2] = cardWidth;
        pileCounts[3] = cardHeight;
        drawMessageBox(g, src, pileCounts, card.x + 2, card.y + 2);

        if (selected) {
            // Selected layout: the suit icon sits top right and the second rank sprite below it.
            drawMessageBox(g, images[7], getPileBounds(card.suit, facedown), card.x + 10, card.y + 1);
            // Second rank sprite from the back sheet
            src = backImage;
            pileCounts = new int[4];
            // This sheet is indexed from rank 1, unlike the face sheet above, which starts at rank
            // 2.
            pileCounts[0] = (card.rank - 1) * backWidth;
            if (!facedown) {
                pileCounts[1] = card.suit % 3 == 0 ? 0 : backHeight;
            } else {
                pileCounts[1] = 2 * backHeight;
            }
            pileCounts[2] = backWidth;
            pileCounts[3] = backHeight;
            drawMessageBox(g, src, pileCounts, card.x + cardOffsetX, card.y + 10);
        } else {
            // Suit icon only
            drawMessageBox(g, images[7], getPileBounds(card.suit, facedown), card.x + 1, card.y + 12);
        }
    }

    private void drawCardAt(Graphics g, int card, int suit, int facedown, boolean selected) {
        if (!selected) {
            drawBackSlot(g, card, suit);
            // Centered suit icon
            drawMessageBox(g, images[7], getPileBounds(facedown, true),
                    card + (faceCellW - cardCellW) / 2,
                    suit + (borderInset - cardCellH) / 2);
        } else {
            // Create temp card to draw
            Card tmp = null;
            (tmp = new Card(facedown, 1)).x = card;
            tmp.y = suit;
            drawCard(g, tmp, true, true);
        }
    }

    private void drawFannedCards(Graphics g, int card, int suit) {
        drawBackSlot(g, card, suit);
        for (int i = 0; i < 4; i++) {
            // Places four suit icons in a 2×2 grid inside the slot; right-hand icons shift 1 pixel
            // left.
            int cx = card + (i % 2 * (faceCellW / 2)) + faceCellW / 4 - cardCellW / 2 + -(i % 2);
            int cy = suit + borderInset / 4 - cardCellH / 2;
            if (i > 1) {
                cy += borderInset / 2;
            }
            drawMessageBox(g, images[7], getPileBounds(i, true), cx, cy);
        }
    }

    private void drawDiscardMarker(Graphics g, int pool, int col, int suit) {
        if (suit == 1) {
            // suit 1 draws cardRects[11] above col. Any other value draws cardRects[10] below the
            // board, ignoring col.
            drawMessageBox(g, images[2], cardRects[11],
                    pool + (faceCellW - cardRects[11][2]) / 2,
                    col - 3 * cardRects[11][3] / 2);
        } else {
            drawMessageBox(g, images[2], cardRects[10],
                    pool + (faceCellW - cardRects[10][2]) / 2,
                    canvasHeight + borderInset + cardRects[10][3] / 3);
        }
    }

    private void drawBackSlot(Graphics g, int card, int suit) {
        drawMessageBox(g, cardSheet, dragPileY, card, suit);
    }

    /**
     * Draws the stock slot from the sprite sheet.
     */
    public final void drawStockSlot(Graphics g, int card, int suit) {
        drawMessageBox(g, cardSheet, cardFrames[0], card, suit);
    }

    protected final void setupScroll(int row, int textIdx) {
        // Wrapped line count of the text
        cardX = TextMetrics.lineCount(areaWidth - 2 * sideMargin - cardRects[10][2], game.font.texts[textIdx]);
        dragStart = row;
        // The first visible line index is derived from the pixel row; rows 1 to fontHeight map to
        // line 0.
        cardY = (dragStart - 1) / TextMetrics.lineHeight;
        dragX = 1;
        currentPage = cardY;
    }

    /**
     * Draws a scrollable text with a scroll position indicator bar.
     */
    protected final void drawScrollList(Graphics g, int baseY, int dataField, int customX, int width, int startY, int numVisible, boolean endFlag2) {
        int top = 2 * cornerY + images[3].getHeight() + 2 * cardRects[2][3]
                + cardRects[3][3] + cardRects[14][3];
        if (endFlag2) {
            top += cardRects[14][3];
        }
        // Draw visible text
        game.font.drawWrapped(g, sideMargin, top,
                areaWidth - 2 * sideMargin - cardRects[10][2],
                customX, width, game.font.texts[dataField], false);

        // Draw scrollbar if there's more text than fits
        if (numVisible > startY) {
            g.setClip(0, 0, areaWidth, areaHeight);
            g.setColor(0);
            // Scrollbar track
            g.drawLine(
                    areaWidth - cardRects[11][2] / 2 - 2, top + markerInset,
                    areaWidth - cardRects[11][2] / 2 - 2, top - markerInset + baseY + 2);
            // Scrollbar thumb
            g.fillRect(
                    areaWidth - cardRects[11][2] / 2 - 3,
                    top + markerInset + cardRects[11][3] + (customX - 1) * (baseY - (2 * cardRects[10][3]) / 2) / (numVisible - startY + 1),
                    3,
                    (baseY - (3 * cardRects[10][3])) / (numVisible - startY + 1));
            // Draw scroll handle images
            drawMessageBox(g, images[2], cardRects[11],
                    areaWidth - cardRects[11][2] - 1, top + markerInset);
            drawMessageBox(g, images[2], cardRects[10],
                    areaWidth - cardRects[10][2] - 1, top + baseY + 1);
        }

        g.setClip(0, 0, areaWidth, areaHeight);
    }

    /**
     * Returns a sprite region [x, y, w, h]; the second cell when facedown is set.
     */
    public final int[] getStockBounds(boolean facedown) {
        pileCounts = new int[4];
        if (facedown) {
            pileCounts[0] = backCellW;
        } else {
            pileCounts[0] = 0;
        }
        pileCounts[1] = 0;
        pileCounts[2] = backCellW;
        pileCounts[3] = backCellH;
        return pileCounts;
    }

    /**
     * Draws the bottom status bar: timer and points.
     */
    public final void drawStatusBar(Graphics g) {
        pileCounts = new int[4];
        pileCounts[0] = 0;      // left X = 0
        pileCounts[1] = 0;      // upper Y = 0
        pileCounts[2] = faceW;    // tile width
        pileCounts[3] = faceH;    // tile height
        // Bottom bar Y
        int startY = areaHeight - pileCounts[3] - buttonH;

        // Draw left and right corner tiles
        drawMessageBox(g, images[11], pileCounts, 0, startY);
        drawMessageBox(g, images[11], pileCounts, areaWidth - pileCounts[2], startY);
        // Timer text on the left tile
        if (scrollOffset == 1) {
            game.font.drawCentered(g, pileCounts[2] / 2, startY + (pileCounts[3] - TextMetrics.lineHeight) / 2, timeText);
        } else {
            game.font.drawCentered(g, pileCounts[2] / 2, startY + (pileCounts[3] - TextMetrics.lineHeight) / 2, "--:--");
        }
        // Points on the right tile
        game.font.drawCentered(g, areaWidth - pileCounts[2] / 2, startY + (pileCounts[3] - TextMetrics.lineHeight) / 2, "" + movesMade + " PTS");

        // The scratch rect is released because no caller keeps this one.
        pileCounts = null;
    }

    /**
     * Returns the sprite region [x, y, w, h] for cell pile: two columns, rows counted from the bottom.
     */
    public final int[] getFoundationBounds(int pile) {
        pileCounts = new int[4];
        // Even piles take the left column, odd piles the right. Rows count up from the bottom:
        // piles 0–1 use row 3, piles 6–7 row 0. Other values leave the y coordinate at 0.
        pileCounts[0] = pile % 2 == 0 ? 0 : cellWidth;
        if (pile <= 1) {
            pileCounts[1] = 3 * cellHeight;
        } else if (pile <= 3) {
            pileCounts[1] = 2 * cellHeight;
        } else if (pile <= 5) {
            pileCounts[1] = 1 * cellHeight;
        } else if (pile <= 7) {
            pileCounts[1] = 0;
        }
        pileCounts[2] = cellWidth;
        pileCounts[3] = cellHeight;
        return pileCounts;
    }

    /**
     * Returns the sprite region [x, y, w, h] of a suit icon.
     * Suits 2 and 3 sit in swapped columns of the sheet.
     */
    private int[] getPileBounds(int pile, boolean isRed) {
        pileCounts = new int[4];
        // The x coordinate stays 0 for any pile outside 0–3.
        if (pile == 0 || pile == 1) {
            pileCounts[0] = pile * cardCellW;
        } else if (pile == 2) {
            pileCounts[0] = 3 * cardCellW;
        } else if (pile == 3) {
            pileCounts[0] = 2 * cardCellW;
        }
        if (isRed) {
            pileCounts[1] = cardCellH;
        } else {
            pileCounts[1] = 0;
        }
        pileCounts[2] = cardCellW;
        pileCounts[3] = cardCellH;
        return pileCounts;
    }

    /**
     * Initializes the card sprite regions.
     */
    protected final void initLayout() {
        // Stock sprite column depends on the game variant
        cardFrames = new int[2][4];
        // Variants are paired: each pair shares one stock sprite column. Any other value keeps
        // column 0.
        switch (stackCount) {
            case 0:
                cardFrames[0][0] = cardFrames[1][0] = 2 * faceCellW;
                break;
            case 1:
                cardFrames[0][0] = cardFrames[1][0] = 2 * faceCellW;
                break;
            case 2:
                cardFrames[0][0] = cardFrames[1][0] = 3 * faceCellW;
                break;
            case 3:
                cardFrames[0][0] = cardFrames[1][0] = 3 * faceCellW;
                break;
            case 4:
                cardFrames[0][0] = cardFrames[1][0] = 4 * faceCellW;
                break;
            case 5:
                cardFrames[0][0] = cardFrames[1][0] = 4 * faceCellW;
                break;
            case 6:
                cardFrames[0][0] = cardFrames[1][0] = 5 * faceCellW;
                break;
            case 7:
                cardFrames[0][0] = cardFrames[1][0] = 5 * faceCellW;
                break;
            default:
                break;
        }
        // cardFrames[0] is the upper sprite row and cardFrames[1] the lower row, at the same
        // column.
        cardFrames[0][1] = 0;
        cardFrames[1][1] = borderInset;
        cardFrames[0][2] = cardFrames[1][2] = faceCellW;
        cardFrames[0][3] = cardFrames[1][3] = borderInset;

        layoutRectsAlt = new int[2][4];
        layoutRectsAlt[0][0] = cardFrames[1][0] = 0;
        layoutRectsAlt[0][1] = 0;
        layoutRectsAlt[1][1] = borderInset;
        layoutRectsAlt[0][2] = layoutRectsAlt[1][2] = faceCellW;
        layoutRectsAlt[0][3] = layoutRectsAlt[1][3] = borderInset;

        dragPileX = new int[4];
        dragPileX[0] = faceCellW;
        dragPileX[1] = 0;
        dragPileX[2] = faceCellW;
        dragPileX[3] = borderInset;
        dragPileY = new int[4];
        dragPileY[0] = dragPileY[2] = faceCellW;
        dragPileY[1] = dragPileY[3] = borderInset;
    }

    /**
     * Inserts the current points and time into the high-score table if they rank.
     */
    protected final void recordScore() {
        int pos = 0;
        // Find the insertion slot
        if (scrollOffset == 0) {
            // Untimed: fewer points ranks higher, and a 0 entry counts as an empty slot. If no
            // slot qualifies, pos ends at 5 and nothing is inserted.
            for (pos = 0; pos < 5; pos++) {
                if (movesMade < game.pref.scores[stackCount][pos]
                        || game.pref.scores[stackCount][pos] == 0) {
                    break;
                }
            }
        } else {
            for (pos = 0; pos < 5; pos++) {
                // Timed: on equal points the shorter time wins. This compares "mm:ss" strings,
                // which orders correctly only while both have the same fixed width. "00:00" marks
                // an empty slot.
                if (movesMade < game.pref.scores[stackCount][pos]
                        || (movesMade == game.pref.scores[stackCount][pos]
                        && (scoreText.compareTo(game.pref.times[stackCount][pos]) < 0
                        || game.pref.times[stackCount][pos].compareTo("00:00") == 0))) {
                    break;
                }
            }
        }

        // Insert at position if better
        if (pos < 5) {
            // Walking from the bottom shifts entries down without overwriting them, and drops the
            // old fifth entry.
            for (int i = 4; i > pos; i--) {
                game.pref.scores[stackCount][i] = game.pref.scores[stackCount][i - 1];
                game.pref.times[stackCount][i] = game.pref.times[stackCount][i - 1];
            }
            game.pref.scores[stackCount][pos] = movesMade;
            game.pref.times[stackCount][pos] = scoreText;
        }
    }

    /**
     * Resets all saved records to default.
     */
    protected final void resetRecords() {
        for (int type = 0; type < 8; type++) {
            for (int i = 0; i < 5; i++) {
                // 999 points and "00:00" are the empty-slot defaults that recordScore checks for.
                game.pref.scores[type][i] = 999;
                game.pref.times[type][i] = "00:00";
            }
        }
    }

    /**
     * Overwrites a record slot in RMS with a single false flag.
     */
    public final void saveRecord(int slot) {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeBoolean(false);
            // setRecord needs the record id to exist already; if it does not, the exception is
            // caught and only logged. Only the single false byte is written.
            recordStore.setRecord(slot, byteOut.toByteArray(), 0, 1);
            byteOut.close();
            dataOut.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("INIT RECORD => " + slot);
            e.printStackTrace();
        }
    }

    /**
     * Resets the game state for a new deal / restart.
     */
    protected final void resetGame() {
        isThinking = false;
        paused = false;
        movesMade = 0;
        movingCount = 0;
        animCount = 0;
        // The deal animation is marked pending so the next frames rebuild the layout.
        animating = true;
        canRestart = true;
        moved = false;
        elapsedTime = 0;
        // The timer fields are reset only for timed games; untimed games keep their old values.
        if (scrollOffset == 1) {
            startTime = System.currentTimeMillis();
            lastTick = startTime;
            moveStart = startTime;
            timeText = "00:00";
        }

        // Release references for GC
        cardFrames = null;
        layoutRectsAlt = null;
        dragPileX = null;
        dragPileY = null;
        pileCounts = null;
        pileHeights = null;
        tableau = null;
        allCards = null;
        allCards2 = null;
        foundations = null;
        tableau2 = null;
        tableauPiles = null;
        cellCards = null;
        pileOrder = null;
        movingCards = null;
        animCards = null;
        cardSheet = null;
        faceImage = null;
        backImage = null;
    }

    /**
     * Starts moving the cursor toward (row2, col2) in a fixed number of
     * linear steps, using fixed-point coordinates.
     */
    public final void startMove(int row2, int col2) {
        // Current cursor position in 8.8 fixed point
        posX8 = cursorRow << 8;
        posY8 = cursorCol << 8;

        // Set snap target
        snapX = row2;
        snapY = col2;

        // More steps for longer moves
        int dx = Math.abs(snapX - cursorRow) + Math.abs(snapY - cursorCol);
        moveDistance = dx;
        // Longer moves get more steps: 12, 10, 8 or 6 by quarter of maxDistance. If maxDistance is
        // 0, any nonzero move gets 12 and a zero move gets 6, so snapFlags is never 0 here.
        if (dx > 3 * maxDistance / 4) {
            snapFlags = 12;
        } else if (dx > maxDistance / 2) {
            snapFlags = 10;
        } else if (dx > maxDistance / 4) {
            snapFlags = 8;
        } else {
            snapFlags = 6;
        }

        // Compute per-step nudge: (deltas * 256) / steps
        snapCol = ((snapX - cursorRow) << 8) / snapFlags;
        snapRow = ((snapY - cursorCol) << 8) / snapFlags;

        animating2 = true;
    }

    /**
     * Advances one cursor animation step.
     *
     * @return true when the move reaches its target, false otherwise
     */
    protected final boolean stepMove() {
        // Advance the fixed-point position
        posX8 += snapCol;
        posY8 += snapRow;

        // Convert from fixed point to whole coordinates
        cursorRow = posX8 >> 8;
        cursorCol = posY8 >> 8;

        // One step done
        snapFlags--;

        // Check if we've reached the target
        if (snapFlags == 0) {
            // Snapping to the exact target absorbs any remainder lost to truncation in the
            // per-step delta, so the cursor always ends on (snapX, snapY).
            cursorRow = snapX;
            cursorCol = snapY;
            return true;
        }
        return false;
    }

    protected void paint(Graphics g) {
    }
}
