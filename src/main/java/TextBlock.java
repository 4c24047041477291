/*
 * Holds a seat number with counters, a score and card and rank arrays, and offers static text
 * helpers. split cuts a string at each occurrence of a delimiter, wrapText breaks text into lines
 * using the font's character widths, and decodeUtf8 turns UTF-8 bytes into a String, writing '?'
 * for malformed sequences. The four-argument constructor and reset give the arrays their fixed
 * sizes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextBlock
{
    public int seat;
    public int bid;
    public int gain;
    public long score;
    public boolean visible;
    public int plays;
    
    public int cardCount;
    
    /**
     * Starts with room for 20 references, all null, while cardCount starts at 0.
     */
    public Card[] entries;
    public int[] rankCounts;
    public int state, role;
    public int imageIndex;
    
    /**
     * This constructor leaves the arrays null and the score 0, unlike the four-argument one.
     */
    public TextBlock()
    {
    }
    
    /**
     * Keeps empty pieces: "a,,b" split on "," gives "a", "" and "b"; a trailing delimiter adds a
     * final empty string, and text without the delimiter comes back as a one-element array.
     */
    public static String[] split(String s, String delimiter)
    {
        int index = 0;
        Vector v = new Vector();
        
        while (index > -1) {
            final int n;
            // indexOf returns -1 when nothing is left, which fails this test and ends the loop.
            if ((n = s.indexOf(delimiter, index)) >= index) {
                v.addElement(s.substring(index, n));
                index = n + delimiter.length();
            }
            else {
                break;
            }
        }
        
        v.addElement(s.substring(index, s.length()));
        
        final String[] array = new String[v.size()];
        
        for (int i = 0; i < array.length; ++i) {
            array[i] = (String)v.elementAt(i);
        }
        
        return array;
    }
    
    // Splits text into lines no wider than 592 pixels, breaking at '\n' and at the literal sequence "\n"
    public static String[] wrapText(final Font font, String s, int lineWidth) {
        if (font == null || s == null || s.equals("")) {
            return new String[0];
        }
        try {
            int lines = 1;
            final Vector v = new Vector();
            // v holds, after a leading 0, the index of the last character of each earlier line;
            // line k starts one past entry k and ends at entry k+1, or at the end of the text for
            // the last line.
            v.addElement(new Integer(0));
            int width = 0;
            int breakWidth = 0;
            final char[] c = s.toCharArray();
            int breakIndex = 0;
            for (int j = 0; j < c.length; ++j) {
                final int charWidth = BaseCanvas.charWidth(c[j], font);
                if (c[j] == '\n') {
                    // The newline itself begins the next line and is skipped when that line is cut
                    // out.
                    v.addElement(new Integer(j - 1));
                    width = 0;
                    ++lines;
                    breakIndex = j + 1;
                }
                else if (c[j] == '\\' && j + 1 < c.length && c[j + 1] == 'n') {
                    v.addElement(new Integer(j - 1));
                    width = 0;
                    ++lines;
                    // j moves past the 'n', and the next line starts at the backslash and skips
                    // both characters.
                    breakIndex = ++j + 1;
                }
                else if (width + charWidth > 592) {
                    if (breakWidth > 0) {
                        v.addElement(new Integer(breakIndex));
                        // The new line keeps what followed the candidate: with breakWidth 300,
                        // width 590 and a 6-pixel character, the width becomes 296.
                        width = width + charWidth - breakWidth;
                        breakWidth = 0;
                    }
                    else {
                        // With no candidate, the break falls right after the current character and
                        // the next line starts empty.
                        v.addElement(new Integer(j));
                        breakWidth = 0;
                        width = 0;
                        breakIndex = j + 1;
                    }
                    ++lines;
                }
                else {
                    // Break candidates are characters with any of bits 8 to 15 set (code point
                    // 0x100 and up), space, hyphen and tab, never at index 0. The candidate stays
                    // on the earlier line, and breakWidth includes its width.
                    if (((c[j] & '\uff00') > 0 || c[j] == ' ' || c[j] == '-' || c[j] == '\t') && j != 0) {
                        breakIndex = j;
                        breakWidth = width + charWidth;
                    }
                    width += charWidth;
                }
            }
            v.addElement(new Integer(s.length() - 1));
            final String[] array = new String[lines];
            for (int k = 0; k < array.length; ++k) {
                // For "ab\ncd", v becomes 0, 1, 4, which yields "ab" and then "cd" after the
                // leading newline is skipped.
                final int lineEnd = (k < array.length - 1) ? ((Integer)v.elementAt(k + 1)).intValue() : s.length() - 1;
                int index;
                if (k > 0) {
                    index = ((Integer)v.elementAt(k)).intValue() + 1;
                }
                else {
                    index = 0;
                }
                if (c[index] == '\n') {
                    ++index;
                }
                else {
                    if (c[index] == '\\' && index + 1 < c.length && c[index + 1] == 'n') {
                        index += 2;
                    }
                }
                // A line holding only a break comes out as an empty string.
                if (index > lineEnd) {
                    array[k] = "";
                }
                else {
                    array[k] = s.substring(index, lineEnd + 1);
                }
            }
            return array;
        }
        catch (Exception ex) {
            // Any exception gives a one-element array holding its message.
            return new String[] { ex.getMessage() };
        }
    }
    
    /**
     * Null gives an empty string. Bytes are sign-extended ints, hence masks such as 0xFFFFFFC0;
     * the lead byte's pattern picks one to six bytes, and each continuation byte must match
     * 10xxxxxx.
     */
    public static String decodeUtf8(final byte[] array) {
        if (array == null) {
            return "";
        }
        final StringBuffer sb = new StringBuffer();
        char b = '\0';
        for (int i = 0; i < array.length; ++i) {
            if ((array[i] & 0xFFFFFF80) == 0x0) {
                b = (char)array[i];
                sb.append(new Character(b).toString());
            }
            else if ((array[i] & 0xFFFFFFE0) == 0xFFFFFFC0) {
                if (array.length > i + 1 && (array[i + 1] & 0xFFFFFFC0) == 0xFFFFFF80) {
                    // 0xC3 0xA9 gives (0x03 << 6) | 0x29, which is 0xE9.
                    b = (char)(((char)(array[i] & 0x1F) << 6) | (array[i + 1] & 0x3F));
                    sb.append(new Character(b).toString());
                    ++i;
                }
                else {
                    // Only the lead byte is used up, so the following bytes are examined again as
                    // new leads.
                    sb.append("?");
                }
            }
            else if ((array[i] & 0xFFFFFFF0) == 0xFFFFFFE0) {
                if (array.length > i + 2 && (array[i + 1] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 2] & 0xFFFFFFC0) == 0xFFFFFF80) {
                    // 0xE3 0x81 0x82 gives 0x3000 | 0x40 | 0x02, which is 0x3042.
                    b = (char)(((char)(array[i] & 0xF) << 12) | ((char)(array[i + 1] & 0x3F) << 6) | (array[i + 2] & 0x3F));
                    sb.append(new Character(b).toString());
                    i += 2;
                }
                else {
                    sb.append("?");
                }
            }
            else if ((array[i] & 0xFFFFFFF8) == 0xFFFFFFF0) {
                if (array.length > i + 3 && (array[i + 1] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 2] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 3] & 0xFFFFFFC0) == 0xFFFFFF80) {
                    b = (char)(((char)(array[i] & 0x7) << 18) | ((char)(array[i + 1] & 0x3F) << 12) | ((char)(array[i + 2] & 0x3F) << 6) | (array[i + 3] & 0x3F));
                    sb.append(new Character(b).toString());
                    i += 3;
                }
                else {
                    sb.append("?");
                }
            }
            else if ((array[i] & 0xFFFFFFFC) == 0xFFFFFFF8) {
                if (array.length > i + 4 && (array[i + 1] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 2] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 3] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 4] & 0xFFFFFFC0) == 0xFFFFFF80) {
                    b = (char)(((char)(array[i] & 0x3) << 24) | ((char)(array[i + 1] & 0x3F) << 18) | ((char)(array[i + 2] & 0x3F) << 12) | ((char)(array[i + 3] & 0x3F) << 6) | (array[i + 4] & 0x3F));
                    sb.append(new Character(b).toString());
                    i += 4;
                }
                else {
                    sb.append("?");
                }
            }
            else if ((array[i] & 0xFFFFFFFE) == 0xFFFFFFFC) {
                if (array.length > i + 5 && (array[i + 1] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 2] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 3] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 4] & 0xFFFFFFC0) == 0xFFFFFF80 && (array[i + 5] & 0xFFFFFFC0) == 0xFFFFFF80) {
                    b = (char)(((char)(array[i] & 0x3) << 30) | ((char)(array[i + 1] & 0x3F) << 24) | ((char)(array[i + 2] & 0x3F) << 18) | ((char)(array[i + 3] & 0x3F) << 12) | ((char)(array[i + 4] & 0x3F) << 6) | (array[i + 5] & 0x3F));
                    sb.append(new Character(b).toString());
                    i += 5;
                }
                else {
                    sb.append("?");
                }
            }
            else {
                // A stray continuation byte or an 0xFE or 0xFF byte lands here.
                sb.append("?");
            }
        }
        return sb.toString();
    }
    
    public TextBlock(final int seat, final String text, final int n, final boolean b) {
        this.bid = 0;
        this.gain = 0;
        this.score = 50L;
        this.visible = true;
        this.plays = 0;
        this.cardCount = 0;
        // Sets up 20 entry slots and 15 flags. The score starts at 50, and only seat is taken from
        // the arguments.
        this.entries = new Card[20];
        this.role = 0;
        this.rankCounts = new int[15];
        this.seat = seat;
    }
    
    /**
     * Replaces entries and rankCounts with fresh arrays of the constructor's sizes. The other fields
     * keep their values.
     */
    public void reset() {
        // Along with the arrays, bid and cardCount return to 0; score, gain, plays, visible,
        // state, role and seat are left as they were.
        this.bid = 0;
        this.cardCount = 0;
        this.entries = new Card[20];
        this.rankCounts = new int[15];
    }
}
