/*
 * Draws a fixed 640x360 logical scene centered on the device screen with black bars around it. In
 * portrait it draws into a landscape-sized off-screen image and then draws that image rotated 90
 * degrees. mapKey turns key codes into internal numbers, which set direction, fire and soft-key
 * flags, and each press raises keyPending until consumeKey reads it once. Images come from one
 * packed resource: loadImageList must run first to fill the offset table and byte block, and
 * preloadImages then decodes the chosen indices into frames and drops the rest. Static helpers
 * draw text, image regions and backgrounds in logical coordinates, and hide and show events reach
 * subclasses as single onPause and onResume calls.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class BaseCanvas extends FullCanvas implements Runnable
{
	public static Font font;
	private boolean busy = false;
	/**
	 * These start at 640x360; the constructor sets them to the real size, and every paint sets
	 * them to the longer and shorter side, which the pointer handlers then use for their centering
	 * offsets.
	 */
	private static int screenWidth = 640, screenHeight = 360;
	/**
	 * Decoded images by index; an entry stays null until preloadImages decodes it.
	 */
	public static Image[] frames = null;
	private static boolean ready = false;
    public boolean up,down,left,right,fire,softLeft,softMiddle;
    /**
     * Set by every press and cleared only by consumeKey.
     */
    private boolean keyPending = false;
    private int lastAction;
    /**
     * One row per image; column 1 holds the running end offset of that image's bytes in chunkData,
     * so image i runs from row i-1's offset (0 for the first image) to its own.
     */
    private static int[][] chunkTable = null;
    private static byte[] chunkData = null;
    /**
     * Set at the very start of loadImageList, so it is true even if the reading that follows
     * fails.
     */
    private static boolean listLoaded = false;
    /**
     * Reused by every readResource call, which resets it first.
     */
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Pixels added to y for text that is not anchored to its bottom.
     */
    private static int textOffset = 2;
    
	public static boolean usesScaling()
	{
		return false;
	}
	
	/**
	 * Stores the small monospace font as the shared font that paint sets before each render.
	 */
	static
	{
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	
	public BaseCanvas()
	{
		// Full-screen mode is set before the size is read, so the stored size covers the whole
		// display.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}
	
	// キーコードを内部のキー番号に変換する（-1 は未対応のキー）
	private int mapKey(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 0;

		case Canvas.KEY_NUM1:
			return 1;

		case Canvas.KEY_NUM2:
			return 2;

		case Canvas.KEY_NUM3:
			return 3;

		case Canvas.KEY_NUM4:
			return 4;

		case Canvas.KEY_NUM5:
			return 6;

		case Canvas.KEY_NUM6:
			return 5;

		case Canvas.KEY_NUM7:
			return 7;

		case Canvas.KEY_NUM8:
			return 8;

		case Canvas.KEY_NUM9:
			return 9;

		case Canvas.KEY_STAR:
			return 19;

		case Canvas.KEY_POUND:
			return 20;

		case -5: // middle soft key
			return 23;

		case -6: // left soft key
			return 21;

		case -7: // right soft key
			return 22;

		default:
			// getGameAction can throw for a code it does not know; that case, and any action not
			// listed, gives -1.
			try {
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					return 14;

				case Canvas.DOWN:
					return 15;

				case Canvas.LEFT:
					return 16;

				case Canvas.RIGHT:
					return 17;

				case Canvas.FIRE:
					return 18;

				case Canvas.GAME_A:
					return 10;

				case Canvas.GAME_B:
					return 11;

				case Canvas.GAME_C:
					return 12;

				case Canvas.GAME_D:
					return 13;
				}

			} catch (Exception e) {
			}

			return -1;

		}
	}
	
	/**
	 * Each press rewrites all seven flags, so only the last pressed key counts: pressing 2 and
	 * then 4 leaves up false and left true. Fire comes from key 5, the FIRE action or code -5, and
	 * softMiddle follows number 22, which mapKey gives to code -7.
	 */
	public final void keyPressed(int aKey)
	{
        lastAction = mapKey(aKey);
        
	    up = (lastAction == 2 || lastAction == 14);
	    down = (lastAction == 8 || lastAction == 15);
	    left = (lastAction == 4 || lastAction == 16);
	    right = (lastAction == 5 || lastAction == 17);
	    fire = (lastAction == 6 || lastAction == 18 || lastAction == 23);
	    softLeft = (lastAction == 21);
	    softMiddle = (lastAction == 22);
	    
	    keyPending = true;
	}
	
	public final void keyReleased(int aKey)
	{
	    // A release does not set keyPending. It clears the released key's flag, unless a press
	    // is still pending, so a key tapped within one frame is still handled.
	    if (keyPending) {
	        return;
	    }
	    // Flags for other keys keep their values because each line only clears with &=.
	    lastAction = mapKey(aKey);
	    
	    up &= !(lastAction == 2 || lastAction == 14);
	    down &= !(lastAction == 8 || lastAction == 15);
	    left &= !(lastAction == 4 || lastAction == 16);
	    right &= !(lastAction == 5 || lastAction == 17);
	    fire &= !(lastAction == 6 || lastAction == 18 || lastAction == 23);
	    softLeft &= !(lastAction == 21);
	    softMiddle &= !(lastAction == 22);
	}

	/**
	 * Repeats change nothing, so the flags keep the state the press set.
	 */
	public final void keyRepeated(int aKey)
	{
	}
	
	public void run()
	{
		busy = false;
	}
	
	public abstract void render(Graphics g);
	
	public final void refresh()
	{
		// repaint only queues a paint; render runs later inside paint.
		repaint();
	}
	
	public void paint(Graphics g)
	{
		Graphics g0 = g;
		Image backBuffer = null;
		// The stored size always describes the landscape frame, whatever the device orientation.
		screenWidth = longerSide();
		screenHeight = shorterSide();
        if (!isLandscape()) {
			backBuffer = Image.createImage(longerSide(), shorterSide());
			g = backBuffer.getGraphics();
		}
        // Subtraction binds tighter than >>, so this halves the spare space: at 854x480, left is
        // 107 and top is 60. A screen smaller than 640x360 gives negative offsets and crops the
        // scene equally on both sides.
        int left = screenWidth-640 >> 1, top = screenHeight-360 >> 1;
		
        g.setFont(font);
        
	    // The translation lets render draw in 0..640 by 0..360 coordinates; it is undone before
	    // the bars are drawn in screen coordinates.
	    g.translate(left, top);
        render(g);
        g.translate(-left, -top);
	    
	    // フレームの描画
	    g.setColor(0x000000);
	    // Resets any clip that render left behind, so the bars are not cut off.
	    g.setClip(0, 0, screenWidth, screenHeight);
        if (top > 0) {
        	fillRect(g, 0, 0, screenWidth, top);
        	// With top 60 on a 480-high frame, the bars cover rows 0 to 59 and 420 to 479; the
        	// side bars below only span the middle 360 rows, because the corners are already
        	// filled.
        	fillRect(g, 0, top+360, screenWidth, top);
        }
        if (left > 0) {
        	fillRect(g, 0, top, left, 360);
        	fillRect(g, left+640, top, left, 360);
        }
        
		if (!isLandscape()) {
		    // Rotating the landscape buffer by 90 degrees yields an image as wide as the shorter
		    // side and as tall as the longer one, which fits the portrait screen.
		    g0.drawRegion(backBuffer,
		                  0, 0, longerSide(), shorterSide(),
		                  Sprite.TRANS_ROT90,
		                  0, 0,
		                  Graphics.LEFT|Graphics.TOP);
		}
	}

	/**
	 * Drops the first six characters of res. The stream holds a 24-bit image count and two 24-bit
	 * values per image, the second being a byte length that is added to a running total, followed
	 * by all image bytes. For lengths 100 and 50, the offsets are 100 and 150 and chunkData holds
	 * 150 bytes. Errors are printed, not thrown.
	 */
	public static void loadImageList(String res) {
        listLoaded = true;
        res = res.substring(6);
        try {
            InputStream is = new Object().getClass().getResourceAsStream(res);
            int imageNum = read24(is);
            frames = new Image[imageNum];
            chunkTable = new int[imageNum][2];
            int alldataoffset = 0;
            for (int i=0; i<imageNum; i++) {
                chunkTable[i][0] = read24(is);
                alldataoffset += read24(is);
                chunkTable[i][1] = alldataoffset;
            }
            chunkData = new byte[alldataoffset];
            int read_len;
            int pos=0;
            // InputStream の仕様でread()の戻り値は、要求サイズに到達する前にEOFが見つかった
            // とき 1 ～ (n-1) になります。そこで残りのバイト数を再度読み込みます。
            while (pos<alldataoffset && (read_len=is.read(chunkData, pos, alldataoffset-pos)) > 0) {
                // If the stream ends early, the loop stops and the rest of chunkData stays zero.
                pos += read_len;
            }
            is.close();
            for (int i=0; i<imageNum; i++) {
                frames[i] = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The first pass drops decoded images whose index is not in images; the second decodes the
     * missing ones from their slice of chunkData. With end offsets 100 and 150, image 1 is read
     * from offset 100 with length 50. A duplicate index is decoded once, because its frame is no
     * longer null on the second visit. Any failure is rethrown unchecked.
     */
    public static void preloadImages(int[] images) {
    	try {
	    	int i, j;
	    	// 論理画像（描画する画像）の解放
	    	for (i=0; i<frames.length; i++) {
	    		if (frames[i] != null) {
	    			boolean delflag = true;
	    			// 読み込み対象に含まれていない画像は解放
	    			for (j=0; j<images.length; j++) {
	    				if (i == images[j]) {
	    					delflag = false;
	    					break;
	    				}
	    			}
	    			if (delflag) {
	    				frames[i] = null;
	    			}
	    		}
	    	}
	        for (i=0; i<images.length; i++) {
	            if (frames[images[i]] == null) {
	                int id = images[i];
	                if (listLoaded == false) {
	                    throw new Exception("Please set Image file list first.");
	                }
	                // 実画像（バッファになる画像）の読み込み
	                if (frames[id] == null) {
	                	// not buffered.
	                    frames[id] = Image.createImage(chunkData, (id>0) ? chunkTable[id-1][1] : 0, (id>0) ? (chunkTable[id][1]-chunkTable[id-1][1]) : chunkTable[id][1]);
	                }
	            }
	        }
    	} catch (Exception ex) {
    		throw rethrow(ex);
    	}
    }
    
    public static void releaseImages() {
    	// Needs frames to exist, which only loadImageList provides.
    	for(int i=0; i<frames.length; i++) {
    		frames[i] = null;
    	}
    }

    /**
     * Reads three bytes, least significant first: 0x10, 0x02, 0x00 give 0x0210, which is 528. Java
     * evaluates the reads left to right. A -1 from a read at the end of the stream makes the
     * result negative, and an IOException leaves 0.
     */
    public static int read24(InputStream is) {
        int v=0;
        try {
           v = is.read()
           | is.read()<<8
           | is.read()<<16;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }
    
    /**
     * A missing resource gives a null stream and so an empty array; otherwise the bytes are copied
     * one at a time into the shared buffer and returned as a new array.
     */
    public static byte[] readResource(String filename) throws IOException {
        try {
            InputStream is = new Object().getClass().getResourceAsStream(filename);
            buffer.reset();
            if(is != null){
                int b;
                while ((b = is.read()) != -1) {
                    buffer.write(b);
                }
                is.close();
            }
            return buffer.toByteArray();
        } catch (IOException ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Fills the whole 640x360 logical area with color.
     */
    public static void fillBackground(Graphics g, int x, int y, int width, int height, int color) {
    	g.setColor(color);
    	g.fillRect(0, 0, 640, 360);
    }
	
	private static void fillRect(Graphics g, int x1, int y1, int x2, int y2) {
		g.fillRect(x1, y1, x2, y2);
	}

	private static void drawText(Graphics g, String text, int x, int y, int anchor) {
		// Bottom-anchored text is drawn at y; any other anchor moves it down by textOffset.
		if((anchor & Graphics.BOTTOM) != 0) {
			g.drawString(text, x, y, anchor);
		} else {
			g.drawString(text, x, y+textOffset, anchor);
		}
	}
	
    /**
     * Draws the text eight times in color1, offset by one pixel in each direction around (x, y),
     * then once in color2 on top, which gives a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int color1, int color2) {
        g.setColor(color1);
        drawText(g, str, x-1, y, anchor);
        drawText(g, str, x-1, y-1, anchor);
        drawText(g, str, x-1, y+1, anchor);
        drawText(g, str, x+1, y, anchor);
        drawText(g, str, x+1, y+1, anchor);
        drawText(g, str, x+1, y-1, anchor);
        drawText(g, str, x, y-1, anchor);
        drawText(g, str, x, y+1, anchor);
        g.setColor(color2);
        drawText(g, str, x, y, anchor);
    }

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
	    g.drawImage(img, x, y, anchor);
	}
	
    /**
     * Clips to the destination rectangle and shifts the image so that (srcleft, srctop) lands on
     * (dest_x, dest_y): with source 32,16 at destination 100,50, the image is drawn at 68,34. The
     * clip stays set until resetClip.
     */
    public static void drawImageRegion(Graphics g, Image img, int dest_x, int dest_y, int srcleft, int srctop, int width, int height) {
		g.setClip(dest_x, dest_y, width, height);
        g.drawImage(img, dest_x-srcleft, dest_y-srctop, Graphics.TOP|Graphics.LEFT);
	}

    public static void resetClip(Graphics g) {
    	g.setClip(0, 0, 640, 360);
    }

    /**
     * Returns true once per press, then false until the next keyPressed.
     */
    public final boolean consumeKey()
    {
        if (keyPending) {
            keyPending = false;
            return true;
        }
        else {
            return false;
        }
    }

    public static int stringWidth(String str, Font fnt) {
        return fnt.stringWidth(str);
    }
    
    public static int charWidth(char c, Font f) {
        return f.charWidth(c);
    }
    
    public static int fontHeight(Font f) {
        return f.getHeight();
    }
    
    // Whether the canvas is currently hidden
    private boolean paused = false;
    
    public final void hideNotify() {
        super.hideNotify();
        if (!paused) {
            paused = true;
            onPause();
        }
    }
    
    public final void showNotify() {
        super.showNotify();
        if (paused) {
            paused = false;
            onResume();
        }
    }
    
    public abstract void onPause();
    public abstract void onResume();
    
    /**
     * Passes the raw point to GameMidlet.input first, then subtracts the centering offsets from
     * the last paint. In portrait the point is moved into the landscape frame as (y, shorterSide -
     * x): on a 360x640 screen, a touch at 100,50 becomes 50,260.
     */
    public void pointerPressed(int x, int y) {
    	GameMidlet.input.onPointerPressed(x, y);
    	int left = screenWidth-640 >> 1,
    		top = screenHeight-360 >> 1,
    		tempx = x - left,
    		tempy = y - top;
    	if(!isLandscape()) {
    		int tempx2 = tempx;
    		tempx = tempy;
    		tempy = shorterSide() - tempx2;
    	}
    	new Size(tempx, tempy);
    }
    
    public final void pointerReleased(int x, int y) {
    	int left = screenWidth-640 >> 1,
    		top = screenHeight-360 >> 1,
    		tempx = x - left,
    		tempy = y - top;
    	if(!isLandscape()) {
    		int tempx2 = tempx;
    		tempx = tempy;
    		tempy = shorterSide() - tempx2;
    	}
    	new Size(tempx, tempy);
    }

    public final void pointerDragged(int x, int y) {
    	int left = screenWidth-640 >> 1,
    		top = screenHeight-360 >> 1,
			tempx = x - left,
			tempy = y - top;
		if(!isLandscape()) {
			int tempx2 = tempx;
			tempx = tempy;
			tempy = shorterSide() - tempx2;
		}
		new Size(tempx, tempy);
    }
    
    /**
     * A square screen counts as portrait.
     */
    private boolean isLandscape() {
    	return (this.getWidth() > this.getHeight());
    }

    private int longerSide() {
        int w = this.getWidth();
        int h = this.getHeight();
        return (w > h) ? w : h;
    }
    private int shorterSide() {
        int w = this.getWidth();
        int h = this.getHeight();
        return (w > h) ? h : w;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception pass through unchanged, and the declared
        // return type lets callers write throw rethrow(ex).
        throw (T) thrown;
    }
}
