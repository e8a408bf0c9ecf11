/*
 * Holds one Image and draws a rectangle of it by passing the arguments straight to
 * Graphics.drawRegion with a top-left anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionImage 
{
	private Image image;
	
	public RegionImage(String imageUri) throws Exception
	{
		this (Image.createImage(imageUri));
	}

	private RegionImage(Image image)
	{
		this.image =image;		
	}
	
	public final void drawRegion(Graphics g, int frame, int row, int column, int width, int height, int x, int y)
	{
		g.drawRegion(image, frame, row, column, width, height, x, y, Graphics.TOP | Graphics.LEFT);		
	}
}
