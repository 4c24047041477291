/*
 * Draws a window of strings as outlined text, one per 22-pixel row, inside a fixed rectangle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 汎用のリストパネル。リストを画面に表示する
 */
public final class ListPanel {
	// リストを描画する矩形範囲
	private static int top, left, height = 360;

	private static final int lineHeight = 22;
	
	private ListPanel() {
	}

	// 引数は使用せず、固定の範囲を設定する
	public static void setBounds(final int l, final int w, final int t, final int h) {
	    top = 51;
	    left = 9;
	    height = 270;
	}
	
	public static void drawLines(final Graphics g, final String[] lines, int firstLine, int Unuse1, int Unuse2, final int color1, final int color2) {
	    // With height 270, up to 12 rows fit (16 before setBounds runs), counted from firstLine
	    // and capped at the end of the array.
	    final int n = Math.min(firstLine + height / lineHeight, lines.length);
	    int y = top;
	    // Centers the font in each row: a 14-pixel font gets 4 pixels above it.
	    final int half = (lineHeight - BaseCanvas.fontHeight(g.getFont())) >> 1;  // used for padding-top

	    for (; firstLine < n; firstLine++) {
	        if (firstLine < n) {
	            BaseCanvas.drawOutlinedText(g, lines[firstLine], left, y + half, Graphics.LEFT|Graphics.TOP, color1, color2);
	        }
	        y += lineHeight;
	    }
	}
}
