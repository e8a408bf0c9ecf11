/*
 * Draws and measures text with a bitmap font: register reads a metrics file and a glyph strip
 * image and appends them, with their font id mappings, to a shared static list. The constructor
 * stores the first matching entry in slot 0. drawText both measures (null Graphics) and draws,
 * cutting each glyph out of the strip by clipping. Glyphs that do not fit on a strip row continue
 * on the next row, and per-row split widths undo that shift when drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicalFont extends SlotArray implements TextMeasurer
{
    /**
     * Each element is the Object[6] described on loadFontData, with index 3 filled by register.
     */
    private static Vector fonts;
    
    public boolean ready = false;
    public static void registerLoader(Object loader)
    {
    }
    
    /**
     * Appends with no duplicate check, so an id present in two registrations resolves to the first
     * one.
     */
    public static void register(
            int[] mappings, String metrisFileName, String imageFileName)
    {
        if (fonts == null)
        {
            fonts = new Vector();
        }
        
        Object[] data = loadFontData(metrisFileName, imageFileName);
        // loadFontData leaves index 3 empty; the mappings are set here.
        data[3] = mappings;
        
        fonts.addElement(data);
    }

    
    /**
     * register must have been called first. The slot shares the registered array rather than a
     * copy.
     */
    public GraphicalFont(int font)
    {
        super(1);
        
        int number = fonts.size();
        Object[] data = null;
        
        for (int i = 0; i < number; i++)
        {
        	data = (Object[])fonts.elementAt(i);
            int[] mappings = (int[])data[3];
            for (int j = 0; j < mappings.length; j++)
            {
                if (mappings[j] == font)
                {
                	setSlot(0, data);
                    return;
                }
            }         
        }    
        throw new IllegalArgumentException(
                "No overloaded graphical font found with id = " + font);
    }

    
    /**
     * Result layout: 0 metrics {height, baseline, spacing, unknown width}, 1 char list, 2
     * cumulative x coords, 3 id mappings, 4 image, 5 per-row end widths. Throws
     * IllegalArgumentException on any read error.
     */
    private static final Object[] loadFontData(
    		 String metrisFileName, String imageFileName)
    {
    	

        Object[] result = null;
        int overriden = 0;
                       
        System.gc();
            
        Image font = ResourceLoader.loadImage(imageFileName);            
            
        try
        {
            DataInputStream stream =
            		ResourceLoader.openResource(metrisFileName);
            
            int numChars;
            int height;
            int baseline;
            int unknownW;
            
            int charW;              
            String chars;
            short[] coords;
            
            short[] splitWidths;
            
            try
            {
                // The first byte of the metrics file is read and ignored.
                stream.readUnsignedByte();              
                                      
                height = stream.readUnsignedByte(); 
                baseline = stream.readUnsignedByte();
                unknownW = stream.readUnsignedByte();
                // Read signed, so the spacing between glyphs may be negative.
                charW = stream.readByte();                     
                               
                chars = stream.readUTF();
                
                numChars = chars.length();
                // coords[k] and coords[k+1] bound glyph k; the extra entry holds the end of the
                // last glyph.
                coords = new short[numChars + 1];
                // One entry per glyph row of the image, counted as image height divided by glyph
                // height.
                splitWidths = new short[font.getHeight() / height];
                
                int fontWidth = font.getWidth();
                int w = 0;
                
                for (int i = 1; i < coords.length; i++)
                {
                    w = stream.readUnsignedByte();      
                    
                    coords[i] = (short)(coords[i - 1] + w);     
                    // A glyph crossing the image edge continues on the next row
                    if (coords[i] > fontWidth)
                    {
                        // The unused tail of the row is stored and both bounds are shifted past
                        // it. With row width 100, coords[i-1] = 95 and w = 10: overriden = 5,
                        // splitWidths[0] = 5, and the glyph moves to 100..110.
                        overriden = fontWidth - coords[i - 1];                      
                        splitWidths[((fontWidth - 1) / font.getWidth())] = (short)overriden;
                        fontWidth += font.getWidth();
                        
                        coords[i] += overriden;
                        coords[i - 1] += overriden;
                    }
                }
                    
            }
            finally
            {
                // Closed in finally, so a failed read also releases the stream.
                stream.close();
            }
                
            result = new Object[6];
            result[5] = splitWidths;
            result[0] = new int[]{height, baseline, charW, unknownW};
            
            result[1] =  chars;
            
            result[2] = coords;                         
            result[4] = font;                               
        }
        catch (Exception e)
        {    
            throw new IllegalArgumentException("Unable to load font " + metrisFileName + ", " + imageFileName + ": " + e);
        }            
            
        return result;
    }

    public final int getHeight()
    {
        // Glyph height, from the metrics array {height, baseline, spacing, unknown width}.
        return ((int[])((Object[])slots[0])[0])[0];
    }
    
    
    /**
     * A null Graphics makes drawText only measure; anchor 0 sets no style flags.
     */
    public final int getTextWidth(char[] chars, int start, int length)
    {
        return drawText(null, chars, start, length, 0, 0, 0);
    }
    
    
    public final int getBaseline()
    {
        return ((int[])((Object[])slots[0])[0])[1];
    }

    
    public final void drawString(Graphics g, char[] chars, int start, int length, int x, int y, int anchor)
	{
        drawText(g, chars, start, length, x, y, anchor);
	}
    
    
    /**
     * Returns the text width: glyph widths plus spacing between characters, with characters
     * missing from the font counted at the unknown width and not drawn.
     */
    private final int drawText(Graphics g, char[] chars, int start, int length, int x, int y, int anchor)
    {
        
    	
        int xi = 0;
        int yi = 0;
        int wi = 0;
        int hi = 0;
        
        int i, idx;
        
        int advance = 0;
        int wcs;
        int imageW;
        
        int boundsX = 0;
        int boundsY = 0;
        int boundsH = 0;
        
        // Extra style flags: underline, drop shadow, strike-through
        boolean underlined = (anchor & 0x80) != 0;
        boolean drop = (anchor & 0x100) != 0;
        boolean struck = (anchor & 0x200) != 0;
        
        // Style bits are removed so the anchor tests below see only alignment bits.
        anchor &= ~(0x80
                | 0x100 | 0x200);
        
        int charW, unknownW;                
        
        short[] splits;
        Image font;
        
        String chars2;
        short[] coords;
        
        Object[] data = (Object[])slots[0];
        charW = ((int[])data[0])[2];
        unknownW = ((int[])data[0])[3];
        chars2 = (String)data[1];    
        coords = (short[])data[2];
        splits = (short[])data[5];
        font = (Image)data[4];
        int fontW = font.getWidth();
        

        if (g != null)
        {
            // The caller's clip is saved because each glyph narrows it.
            xi = g.getClipX();
            yi = g.getClipY();
            wi = g.getClipWidth();
            hi = g.getClipHeight();

            boundsX = x;
            boundsY = y;               
            boundsH = hi;
            
            advance = 0;
            
            // BOTTOM lifts the top by the glyph height and BASELINE by the baseline; otherwise y
            // is the top.
            if ((anchor & Graphics.BOTTOM) != 0)
            {
            	boundsY -= (boundsH = getHeight());            
            }
            else if ((anchor & Graphics.BASELINE) != 0)
            {
            	boundsY -= getBaseline();
            }

            // Width is measured only when needed for centering, right alignment or the underline;
            // for LEFT without underline wcs stays -1 and is never used.
            switch (anchor & (Graphics.RIGHT | Graphics.LEFT | Graphics.HCENTER))
            {
            	case Graphics.LEFT:
                    if (!underlined)
                    {
                    	wcs = -1;
                    }
                    else
                    {
                    	wcs = drawText(null, chars, start, length, boundsX, boundsY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                
                default:
                	wcs = drawText(
                            null, chars, start, length, 
                            boundsX, boundsY, Graphics.TOP | Graphics.LEFT);
                break;            
            }
            switch (anchor & (Graphics.RIGHT | Graphics.LEFT | Graphics.HCENTER))
            {
                case Graphics.HCENTER:
                	// For example, width 40 centered at x 100 starts at 80.
                	boundsX -= (wcs / 2);
                    break;
                
                case Graphics.RIGHT:
                	boundsX -= wcs;
                    break;
            }     
            
            if (underlined)
            {
                int clr = g.getColor();
                // The underline is one pixel tall, one pixel below the baseline; the drop shadow
                // is drawn in the inverted RGB color, offset one pixel right and down.
                int ly = boundsY + getBaseline() + 1;       
                int flY1, flY2;
                
                flY1 = ly + 1;
                flY2 = 1;
                
                if (drop)
                {                                   
                    g.setColor((clr ^ 0xffffff));   
                    g.fillRect((boundsX + 1), flY1, wcs, flY2);
                }                               
                
                g.setColor(clr);                
                g.fillRect(boundsX, ly, wcs, flY2);
            }
                        
            // Every glyph is clipped to the font height, whatever the anchor set earlier.
            boundsH = getHeight();    
        }

        for (idx = start, i = idx + length; idx < i; idx++)
        {
            // The character set is searched linearly; the first occurrence wins.
            int cidx = chars2.indexOf(chars[idx], 0);               
            int x1;
            int dx;

            if (cidx >= 0)
            {
            	x1 = coords[cidx + 1];
            	
            	// An end exactly on a row boundary may be an end shifted by loading; subtracting
            	// that row's split width restores it. In the load example, the end 100 becomes 100
            	// - splits[0] = 95.
            	if (x1 % fontW == 0)
            	{
            		x1 -= splits[(x1 - 1) / fontW];
                }

            	imageW = x1 - coords[cidx];
            	imageW &= 0xFFFF;

                if (g != null)
                {                           
                    dx = boundsX + advance;

                    // clipRect only intersects, so the saved clip is restored first to keep one
                    // glyph's clip from limiting the next.
                    g.setClip(xi, yi, wi, hi);                     
                    g.clipRect(dx, boundsY, imageW, boundsH);
                    
                    // Shifts the strip so the glyph's row and column land at dx; a glyph starting
                    // at 110 with width 100 is row 1, column 10, so the image goes to dx - 10 and
                    // one glyph height up.
                    g.drawImage(font, 
                                dx - (coords[cidx] % fontW), 
                                (boundsY - (coords[cidx] / fontW) * boundsH), 
                                Graphics.TOP | Graphics.LEFT);
                }                    
            }
            else
            {                   
                imageW = unknownW;        
            }
            advance += imageW + charW;
        }
        
        if (length > 0)
        {
            // Removes the spacing added after the last character.
            advance -= charW;         
        }
        
        if (g != null)
        {
            // Restores the caller's clip after the last glyph.
            g.setClip(xi, yi, wi, hi);      

            if (struck)
            {
                // One-pixel strike line at half the baseline, as wide as the measured text.
                g.fillRect(boundsX, boundsY + getBaseline() / 2, advance, 1);
            }
        }
        
        return advance;
    }
}
