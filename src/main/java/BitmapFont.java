import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements font rendering engine in java.
 * 
 * Each page of letters is loaded from an image "<name>_<n>.png" and a metrics file "<name>_<n>".
 */

public final class BitmapFont
{
	/** Use the device's default font instead of the bitmap font. */
	public static boolean useDefaultFont = false;

	/** Font used when rendering with the default font */
	private static Font font;
	
	/** Font letter sets used by "drawText" function */
	private String[] charSets;

	/** Font images used by "drawText" function */
	private Image[] pageImages;

	/** Amount of pixel increased between letters and words */
	private int letterSpacing, wordGap = 0;

	/** Each font image contains a page of letters. For each page, "charOffsets" stores how many pixels starting position of each char section relative to left of the image. */
	private int[][] charOffsets;

	/** Each font image contains a page of letters. For each page, "charWidths" stores width of each char section. */
	private byte[][] charWidths;
	
	/** Largest character's width of the font */
	private int maxCharWidth = 0;

	/** Marker for "wrapText" function. */
	private String breakMarker;

	/** Create a new empty bitmap font object. */
	private BitmapFont()
	{
		letterSpacing = 0;
		breakMarker = "$";
	}

	/** Draw text with bitmap fonts, support text alignments. */
	public final void drawText(Graphics g, String str, int x, int y, int anchor)
	{
		// The four black copies drawn one pixel off diagonally, with the coloured text drawn last
		// on top, give the text a dark outline.
		if (useDefaultFont)
		{
			try {
				g.setFont(font);
				
				g.setColor(0x0);
				g.drawString(str, x-1, y-1, anchor);
				g.drawString(str, x-1, y+1, anchor);
				g.drawString(str, x+1, y-1, anchor);
				g.drawString(str, x+1, y+1, anchor);
				
				g.setColor(0xFADC8A);
				g.drawString(str, x, y, anchor);
			} catch (Exception e) { };
		}
		else
		{
			// The clip is narrowed to each glyph below, so the caller's clip is saved here and put
			// back after every character.
			int orix = g.getClipX(), oriy = g.getClipY(), oriw = g.getClipWidth(), orih = g.getClipHeight();
			
			if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
				x -= getStringWidth(str) >> 1;
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
				x -= getStringWidth(str);
			// BASELINE is treated as the vertical middle of the glyph images, so the text moves up
			// by half the height.
			if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
				y -= getHeight() >> 1;
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
				y -= getHeight();
			
			int idx = -1;
			// Glyphs are matched after upper-casing, so only upper-case entries in the char sets
			// are ever found.
			for (int c=x, i=0, j; i<(str = str.toUpperCase()).length(); i++)
			{
				// A space is as wide as the first glyph of page 0 plus wordGap. getStringWidth
				// must use the same advances or alignment and wrapping drift.
				if (str.charAt(i) == 0x20)
					c += charWidths[0][0] + wordGap;
				else
				{
					for (j=0; j<charSets.length; j++)
					{
						if (charSets[j] == null)
							continue;
						
						if ((idx = charSets[j].indexOf(str.charAt(i))) != -1)
						{
							// The whole page image is drawn shifted left by the glyph's offset,
							// and the clip shows only that glyph. 20 is TOP|LEFT.
							g.setClip(c, y, charWidths[j][idx], pageImages[j].getHeight());
							g.drawImage(pageImages[j], c-charOffsets[j][idx], y, 20);
							c += charWidths[j][idx] + letterSpacing + wordGap;
							break;
						}
					}
					g.setClip(orix, oriy, oriw, orih);
					if (idx == -1)
						System.out.println("Not_found: " + str.charAt(i));
				}
			}
		}
	}

	/** Simple formatter function. */
	public static String format(String message, Object[] args)
	{
		// flag means the previous character was a '{' that opens a "{n}" placeholder. For example
		// "{0} of {1}" with ["3","5"] gives "3 of 5".
		boolean flag = false;
		StringBuffer ret = new StringBuffer();
		
		for (int i=0, length=message.length(); i<length; i++)
		{
			if (flag)
			{
				flag = false;
				int j = message.indexOf('}', i);
				if (j > -1)
					try
					{
						int n = Integer.parseInt(message.substring(i, j));
						// Indices past the end of args are skipped
						if (n < args.length)
							ret.append(args[n]);
						i = j;
					}
					catch (Exception ex) { ret.append('{').append(message.charAt(i)); }
				else
					ret.append('{').append(message.charAt(i));
			}
			else if (message.charAt(i) == '{')
			{
				int k = message.indexOf('{', i+1);
				// A '{' counts as an opening only when no other '{' comes before the next '}'.
				// Otherwise it is copied as it is.
				if (k <= -1 || k >= message.indexOf('}', i))
					flag = true;
				else
					ret.append(message.charAt(i));
			}
			else
				ret.append(message.charAt(i));
		}
		
		return ret.toString();
	}

	/** Get font height. */
	public final int getHeight()
	{
		if (useDefaultFont)
			return font.getHeight();
		else
			return pageImages[0].getHeight(); 
	}

	/**
	 * Create a bitmap font object.
	 * 
	 * @param midlet Reference to the application
	 * @param filename Path of the filename
	 * @param metrics Unused.
	 * @param isBigFont Unused.
	 */
	public static BitmapFont load(MIDlet midlet, String filename, int metrics, int isBigFont)
	{
		BitmapFont ret = new BitmapFont();
		ret.letterSpacing = 0;
		
		if (useDefaultFont)
		{
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		else
		{
			try
			{
				ret.charSets = new String[2];
				ret.pageImages = new Image[2];
				ret.charOffsets = new int[2][];
				ret.charWidths = new byte[2][];
				
				for (int n=0, i; n<2; n++)
				{
					ret.pageImages[n] =	Image.createImage(filename + "_" + n + ".png");
					
					String sets = null;
					StringBuffer buffer = new StringBuffer();
					// The metrics file holds a count byte, a word gap byte (used from page 0
					// only), then per glyph a UTF string and a width byte.
					DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(filename + "_" + n));
				
					try
					{
						byte c = dis.readByte();
						if (n == 0)
							ret.wordGap = dis.readByte();
						else // NOTE: there's word gap in only 1st page
							dis.readByte();
						ret.charOffsets[n] = new int[c+1];
						ret.charWidths[n] = new byte[c+1];
						
						for (i=0; i<c; i++)
						{
							buffer.append(dis.readUTF());
							ret.charWidths[n][i] = dis.readByte();
							if (ret.maxCharWidth < ret.charWidths[n][i])
								ret.maxCharWidth = ret.charWidths[n][i];
							// Offsets are running sums of widths, so widths 5 and 7 give offsets
							// 0, 5 and 12. That is why the arrays hold c+1 entries.
							ret.charOffsets[n][i+1] = ret.charOffsets[n][i] + ret.charWidths[n][i];
						}
					
						dis.close();
					
						sets = buffer.toString();
						ret.charSets[n] = sets;
					}
					catch (Exception ee) { };
				}
			} catch (Exception e) { if (ret.pageImages == null || ret.pageImages[0] == null) ret = null; }
		}
		
		return ret;
	}

	/** Wrap a long string to multiple smaller ones. */
	public final Vector wrapText(String text, int maxWidth)
	{
		int p, q = -1, r, s, l, end;
		Vector ret = new Vector();
		do
		{
			p = q+1;
			do
			{
				end = (r=text.indexOf(" ", q+1)) != -1? r: text.length();
				s = (l=text.indexOf(breakMarker, q+1)) != -1? l: text.length();
				if (end > s) end = s;
				// A word wider than maxWidth on its own still gets a line. With the default font,
				// the chunk is shortened one character at a time.
				if ((r = getStringWidth(text.substring(p, end))) > maxWidth)
				{
					if (q < p)
						q = end;
					else if (useDefaultFont)
					{
						while (r > maxWidth)
							r = getStringWidth(text.substring(p, --end));
						q = end;
					}
					break;
				}
				q = end;
			}
			while (end != s && q != text.length());
			
			ret.addElement(text.substring(p, q));
		} while (!(q >= text.length()));
		
		return ret;
	}

	/** Calculate total width of an input string. */
	public final int getStringWidth(String s)
	{
		if (useDefaultFont)
			return font.stringWidth(s);
		else
		{
			int w = 0; // Width of the string
			int idx = -1; // Index in the character set
			for (int i=0, j; i<(s = s.toUpperCase()).length(); i++)
			{
				if (s.charAt(i) == 0x20)
					w += charWidths[0][0] + wordGap;
				else
				{
					for (j=0; j<charSets.length; j++)
					{
						if (charSets[j] == null)
							continue;
						if ((idx = charSets[j].indexOf(s.charAt(i))) != -1)
						{
							w += charWidths[j][idx] + letterSpacing + wordGap;
							break;
						}
					}
				}
			}
			return w;
		}
	}
}
