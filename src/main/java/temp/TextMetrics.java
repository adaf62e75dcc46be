/*
 * Loads one language's texts from a UTF-8 resource, one text for each line, into the texts array.
 * It also measures, word-wraps and draws strings, all in one small bold proportional font.
 * lineCount and drawWrapped both call the same wrap, so the number of lines counted always matches
 * the lines drawn.
 */
package temp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts of one language, read from /lang/N.txt (one text a line, the line number is the text id),
 * measured, wrapped and drawn with the MIDP font.
 */
public final class TextMetrics {

    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Height of one wrapped line; drawWrapped moves down by this much for each line.
     */
    public static int lineHeight = font.getHeight();

    public static final int TEXT_GAP = 2;

    public String[] texts;

    public TextMetrics(int language) {
        loadLanguage(language);
    }

    public void loadLanguage(int language) {
        try {
            // The language number forms the path, so language 2 reads /lang/2.txt.
            InputStream in = getClass().getResourceAsStream("/lang/" + language + ".txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // The whole file is buffered before decoding, so multi-byte UTF-8 characters are never
            // cut in half.
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            // split always adds the remainder, so a file that ends in a newline gives a final
            // empty text.
            Vector lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    public static int lineCount(int width, String text) {
        return wrap(text, width).size();
    }

    public void drawText(Graphics g, int x, int y, String text) {
        // The clip is the text's own box, one line tall and as wide as the string, and it stays
        // set after drawing.
        g.setClip(x, y, textWidth(text), lineHeight);
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawCentered(Graphics g, int x, int y, String text) {
        // A text 40 pixels wide centred at x 100 is drawn from x 80.
        drawText(g, x - textWidth(text) / 2, y, text);
    }

    /**
     * Draws lines first to last (counted from 1) of the text wrapped to width, from y down; x is
     * the centre when centered is set, else the left edge.
     */
    public void drawWrapped(Graphics g, int x, int y, int width, int first, int last, String text, boolean centered) {
        Vector lines = wrap(text, width);
        for (int i = first; i <= last && i <= lines.size(); i++) {
            if (centered) {
                drawCentered(g, x, y + (i - first) * lineHeight, (String) lines.elementAt(i - 1));
            } else {
                drawText(g, x, y + (i - first) * lineHeight, (String) lines.elementAt(i - 1));
            }
        }
    }

    private static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        Vector words = split(text, ' ');
        String line = "";
        for (int i = 0; i < words.size(); i++) {
            String word = (String) words.elementAt(i);
            String longer = line.length() == 0 ? word : line + " " + word;
            // A word is never broken; a single word wider than width still gets a line of its own,
            // because the check is skipped while line is empty.
            if (line.length() > 0 && font.stringWidth(longer) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = longer;
            }
        }
        // The last line is always added, so empty text wraps to one empty line and lineCount is
        // never below 1.
        lines.addElement(line);
        return lines;
    }

    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Each separator ends a part, so "a  b" split on spaces gives "a", "" and "b".
        for (int i = text.indexOf(separator); i != -1; i = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, i));
            start = i + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }
}
