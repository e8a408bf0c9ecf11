/*
 * Lays out and paints paged text dialogs on a 176 by 208 pixel canvas. updateLayout derives the
 * text viewport height (contentHeight) from the titles, arrow sprite sizes and bottom panel
 * height, and swaps scroll state when the menu id changes. paintDialog and paintPage then switch
 * on the masked page kind to draw a background, centred titles, text, scroll arrows and the
 * soft-key bar. paintLines and drawTextLines draw the actual rows, using a line pitch of font
 * height plus one. contentHeight is the state these methods share, so updateLayout should run
 * before a page is painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class DialogPanel extends GameMenuScreen 
{

	public DialogPanel() 
	{

	}

	/**
	 * contentWidth is used by layoutLines and paintLines and stays zero until this runs, so it
	 * must be called before text is wrapped.
	 */
	public void initMetrics() 
	{
		hintWidth = getFont().getTextWidth(getHintText(), 0, getHintText().length);
		contentWidth = 176;
	}

	/**
	 * Recomputes the text area height for a new page and, when the menu id changes, swaps the
	 * scroll state: one pushed for the new page, one popped for the old.
	 */
	public final void updateLayout(PagedTextState state, PagedTextState prevState) 
	{
		int style = state.getKind();
		int titlesHeight = 0;
		char[][] titles = state.getTitles();
		if (titles != null) 
		{
			// Each title takes one line pitch; for example, two titles in a 10-pixel font take 22
			// pixels.
			titlesHeight = (getFont().getHeight() + 1) * titles.length;
		}

		// Only screen state 6 sets the panel position and paddings; in other states they stay
		// zero, which paintPage relies on.
		if (getScreenState() == 6) 
		{
			panelY = 208 - getPanelHeight();
			paddingTop = 15;
			paddingBottom = 15;
		}
		
		// Frame 0 is read before the null check below, so arrowSprites must already be loaded when
		// layout runs.
		int arrowH = ScreenBase.arrowSprites.getFrameBounds(0)[3];
		int arrowSize = 0;
		int panelNext = 208 - getPanelHeight();
		if (ScreenBase.arrowSprites != null) 
		{
			arrowSize = ScreenBase.arrowSprites.getFrameBounds(2)[3];
		}

		int panelH;
		if (!Flags.hasFlag(2, style) && !Flags.hasFlag(256, style)) 
		{
			if (getScreenState() == 6) 
			{
				panelH = panelY - paddingBottom - paddingTop - titlesHeight - (arrowH << 1) - 0;
			} 
			else 
			{
				// This reduces to 163 minus panel height, titles and two arrow heights; with a
				// 20-pixel panel, no titles and 6-pixel arrows it gives 131.
				panelH = 208 - arrowSize - 13 - (208 - arrowSize - panelNext + 32) - titlesHeight - (arrowH << 1) - 0 - 0;
			}
		} 
		else 
		{
			// Scrolling-list kinds (flags 2 or 256) ignore the panel height and leave 28 pixels
			// plus the bottom arrow frame and two arrow heights.
			panelH = 208 - arrowSize - 20 - (arrowH << 1) - 0 - 8 - titlesHeight;
		}

		// round down to whole text lines
		panelH = panelH / (getFont().getHeight() + 1) * (getFont().getHeight() + 1);
		// These menu ids get one extra line, so they show a row more than the rounded height
		// allows.
		if (state.getMenuId() == 10 
				|| state.getMenuId() == 11 
				|| state.getMenuId() == 12
				|| state.getMenuId() == 8)
		{
			// Inside this branch the id is never 42, so exactly one line pitch is added; 121
			// becomes 132 with an 11-pixel pitch.
			panelH += ((state.getMenuId() == 42) ? 0 : 1) * (getFont().getHeight() + 1);
		}
		
		setContentHeight(panelH);
		// Scroll state is only touched when the page's menu id changes; redrawing the same
		// page keeps the current scroll position.
		if (state.getMenuId() != prevState.getMenuId()) 
		{
			// Kinds 0, 1, 4 and 8 never push scroll state, so leaving any other kind pops what was
			// pushed for the old page.
			int prevKind = prevState.getKindMasked();
			if (prevKind != 0 
					&& prevKind != 1
					&& prevKind != 4
					&& prevKind != 8) 
			{
				popScroll();
			}
			
			int kind = state.getKindMasked();
			if (kind != 0 
					&& kind != 1
					&& kind != 4
					&& kind != 8) 
			{
				// pushScroll gets the viewport height plus one, the page's line count and the line
				// pitch; menu 18 also gets one extra line of viewport.
				if (state.getMenuId() == 18)
					pushScroll(
						getContentHeight() + 1 
								+  ((state.getMenuId() == 42) ? 0 : 1) * (getFont().getHeight() + 1), 
							state.getLineCount(),
						getFont().getHeight() + 1, 0, false);
				else 
					pushScroll(
						getContentHeight() + 1,
						state.getLineCount(),
						getFont().getHeight() + 1, 0, false);
			}
		}
	}

	public final void paintPage(Graphics g, PagedTextState state, int phase) {
		g.setClip(0, 0, 176, 208);
		int pageType = state.getKindMasked();
		int kindFull = state.getKind();
		
		int areaTop = getPanelHeight();
		int visibleLeft = 0;
		int visibleRight = 0;
		// This is half the space left between the bottom panel and panelY; case 64 centres its
		// text on it.
		int centerY = (208 - areaTop - panelY) >> 1;
		
		int arrowH = ScreenBase.arrowSprites.getFrameBounds(0)[3];

		switch (pageType) 
		{
			case 1:
			case 4:
			case 8:
			case 128: {
				int areaTopLocal = (208 - areaTop - panelY) >> 1;
				// fillBackdrop fills the whole area above the panel whatever value is passed.
				fillBackdrop(g, areaTopLocal);
				int block = areaTopLocal;
				int areaCenter = areaTopLocal + paddingTop;
				if (state.getTitles() != null) 
				{
					g.setColor(0);
					int flags = Flags.hasFlag(1024, kindFull) ? 0 : 128;
					
					g.setColor(4137734);
					for (int i = 0; i < state.getTitles().length; i++) 
					{
						getFont().drawString(g, state.getTitles()[i], 0, state.getTitles()[i].length, 88 + 3, areaCenter, 0x10 | 0x1 | flags);
						areaCenter += getFont().getHeight() + 1;
					}
				}
				
				// Shift binds looser than minus, so half of the space left after the titles,
				// bottom padding, content and two arrow heights is added, centring the block.
				int linesY = areaCenter + (block + panelY - areaCenter - paddingBottom - getContentHeight() - (arrowH << 1) - 0 >> 1);

				if (state.getPages() != null) 
				{
					// Text starts one arrow height lower to leave room for the upper arrow.
					paintLines(g, state, linesY + arrowH + 0, getContentHeight(), true);
				}
				
				int contentHeight = getContentHeight();
				int span = contentHeight - (state.getLineCount() * 1);
				int per = span / state.getLineCount();
				// The text overflows when the pitch per line falls below the font height: 121
				// pixels for 12 lines gives 109/12 = 9 < 10, so arrows show; 11 lines give 10 and
				// none. The line count must be non-zero here because it divides.
				boolean more = per < getFont().getHeight();
				if (more) 
				{
					int arrowX = 88 + 3;
					drawArrows(g, arrowX, linesY, arrowH, contentHeight, true, true);
				}

				drawSoftKeyBar(g, getLeftKeyLabel(), getRightKeyLabel());
				break;
			}
			case 2:
			case 256: 
			{
				int fill = 10;
				paintBackground(g);
				g.setColor(0);
				char[][] titles = state.getTitles();
				if (titles != null) 
				{
					// The OR binds tighter than the conditional, so flags are 0 or 384.
					int flags = Flags.hasFlag(1024, kindFull) ? 0 : 128 | 256;
					for (int i = 0; i < titles.length; i++) 
					{
						// With no side margins this centres on x 88.
						getFont().drawString(g, titles[i], 0, titles[i].length, visibleLeft + (176 - visibleLeft - visibleRight >> 1), fill, 0x10 | 0x1 | flags);
						fill += getFont().getHeight() + 1;
					}
				}

				boolean upFlag = !isScrolledToTop();
				boolean downFlag = !isScrolledToEnd();
				
				// Only the first page is drawn, capped at the number of visible lines.
				int count = Math.min(state.getPages()[0].length, getVisibleLines());
				
				int areaMask = visibleLeft;
				int width = contentWidth;
				if (upFlag || downFlag) 
				{
					int textRoom = width - (hintWidth + 3);
				}
				
				int area = getContentHeight();
				int panelPos;
				
				if (Flags.hasFlag(65536, kindFull))
					panelPos = fill + (panelY >> 1) + 15;
				else
				{
					panelPos = fill + area / 2 + arrowH + 0 + 4;
				}
				
				int value = getTopLine();
				// Anchor 3 splits into horizontal centre (1) and vertical centre (2) in
				// drawTextLines, so the block is centred on panelPos.
				drawTextLines(g, state.getPages()[0], value, value + count, getFont(), areaMask + (176 - visibleLeft - visibleRight >> 1), panelPos, 1, 3);
			
				// Arrows are drawn at fill+4+arrowH and fill+4+area+arrowH, bracketing the text
				// area.
				drawArrows(g, visibleLeft + (176 - visibleLeft - visibleRight >> 1), fill + 4, arrowH, area, upFlag, downFlag);
				
				drawSoftKeyBar(g, getLeftKeyLabel(), getRightKeyLabel());
				break;
			}
			case 64: 
			{
				if (isTextBlinkOn()) 
				{
					g.setColor(0);
					int areaMask = (208 + centerY) >> 1;

					int value = getTopLine();
					int end = value + getVisibleLines();
					drawTextLines(g, state.getPages()[0], value, end, getFont(), 88, areaMask, 1, 17);
				}
				break;
			}
			case 131072: 
			{
				// A duel hides the gauge; the full game view is redrawn under the dialog.
				setFullRepaint(true);
				drawBackground(g);
				paintMap(g, false);
				drawOverlay(g);
				g.setClip(0, 0, 176, 208);
				drawHud(g, isDuel());
				if (!isDuel()) 
				{
					drawGauge(g);
				}
				drawBorders(g);
				if (ScreenBase.menuGraphics != null) 
				{
					// Frame 15 is drawn on every second row above the panel, striping the view
					// behind the dialog.
					for (int i = 0; i < 208 - getPanelHeight(); i += 2) 
					{
						ScreenBase.menuGraphics.drawFrame(g, 15, -1, 0, i);
					}

				}
				drawSoftKeyBar(g, getLeftKeyLabel(), getRightKeyLabel());
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * h is the x position. Resetting the clip keeps the arrows from being cut by an earlier text
	 * clip; frame 0 goes arrowH below bottomY, frame 1 lineh further down.
	 */
	public final void drawArrows(Graphics g, int h, int bottomY, int arrowH, int lineh, boolean top, boolean bottom) 
	{
		g.setClip(0, 0, 176, 208);
		if (top) 
		{
			ScreenBase.arrowSprites.drawFrame(g, 0, -1, h, bottomY + arrowH);
		}

		if (bottom)
		{
			ScreenBase.arrowSprites.drawFrame(g, 1, -1, h, bottomY + lineh + arrowH + 0);
		}
	}

	public final void paintDialog(Graphics g, PagedTextState state, int phase)
	{
		g.setClip(0, 0, 176, 208);
		int pageType = state.getKindMasked();
		int kindFull = state.getKind();
		
		int areaTop = getPanelHeight();
		int visibleLeft = 0;
		int visibleRight = 0;

		// With arrow sprites loaded, areaTop becomes the height of arrow frame 2, and the side
		// margins take the widths of menu frames 3 and 1.
		if (ScreenBase.arrowSprites != null) 
		{
			areaTop = ScreenBase.arrowSprites.getFrameBounds(2)[3];
			if (ScreenBase.menuGraphics != null) 
			{
				visibleLeft = ScreenBase.menuGraphics.getFrameBounds(3)[2];
				visibleRight = ScreenBase.menuGraphics.getFrameBounds(1)[2];
			}
		}
		
		int y = 208 - getPanelHeight();
		int arrowH = ScreenBase.arrowSprites.getFrameBounds(0)[3];
		boolean upFlag = !isScrolledToTop();
		boolean downFlag = !isScrolledToEnd();

		switch (pageType) 
		{
			case 1:
			case 4:
			case 8:
			case 512: 
			{
				if (!Flags.hasFlag(32768, kindFull)) 
				{
					fillBackground(g, phase);
				}
				
				int textX = 91;
				// This simplifies to panel height minus areaTop plus 20, the y of the first title.
				int stateHeight = 208 - areaTop - (208 - getPanelHeight()) + 20;
				if (state.getTitles() != null) 
				{
					g.setColor(0);
					int flags = Flags.hasFlag(1024, kindFull) ? 0 : 128;
					// Phase 1 pushes titles 20 pixels lower and refits contentHeight to end 13
					// pixels above the bottom bar.
					if (phase == 1) 
					{
						stateHeight += 20;
						setContentHeight((208 - areaTop - 13) - stateHeight);
					}

					g.setColor(4137734);
					for (int i = 0; i < state.getTitles().length; i++) 
					{
						getFont().drawString(g, state.getTitles()[i], 0, state.getTitles()[i].length, textX, stateHeight, 0x10 | 0x1 | flags);
						stateHeight += getFont().getHeight() + 1;
					}
				}
				if (phase == 1) 
				{
					// Phase 1 sizes the viewport to fill the space under the titles and drops the
					// arrows by zeroing arrowH.
					setContentHeight((208 - areaTop - 13) - stateHeight);
					arrowH = 0;
				} 
				else if (phase != 6 && phase != 8 && phase != 13 && phase != 26) 
				{
					// This centres the content plus two arrow heights in the space below the
					// titles.
					stateHeight = stateHeight + 0 + (208 - areaTop - 13 - stateHeight - 0 - (getContentHeight() + 0 + (arrowH << 1)) >> 1);
				} 
				else 
				{
					stateHeight = stateHeight + 0 + (208 - areaTop - 13 - stateHeight - 0 - (getContentHeight() + 0 + (arrowH << 1)) >> 1);
				}
				
				if (state.getPages() != null) 
				{
					int step = ((arrowH == 0) ? 0 : 0);
					// This clip confines the rows to the viewport; paintLines narrows it further
					// with clipRect.
					g.setClip(0, stateHeight + arrowH + step, 176, getContentHeight());
					paintLines(g, state, stateHeight + arrowH + step, getContentHeight(), true);
				}
				
				int contentHeight = getContentHeight();
				int span = contentHeight - (state.getLineCount() * 1);
				int per = span / state.getLineCount();
				boolean more = per < getFont().getHeight();
				if (more) 
				{
					if (pageType == 128) 
					{
						drawArrows(g, 88 + 3, stateHeight, arrowH, contentHeight, upFlag, downFlag);
					} 
					else 
					{
						drawArrows(g, textX, stateHeight, arrowH, contentHeight, true, true);
					}
				}
				
				drawSoftKeyBar(g, getLeftKeyLabel(), getRightKeyLabel());
				break;
			}
			case 2:
			case 256: 
			{
				int fill = 10;
				if (Flags.hasFlag(65536, kindFull)) 
				{
					fillBackground(g, phase);
					visibleLeft = 14 + (contentWidth >> 1);
					visibleLeft -= 88;
					visibleRight = 8;
				} 
				else 
				{
					paintBackground(g);
				}
				g.setColor(0);
				char[][] titles = state.getTitles();
				if (titles != null) 
				{
					int flags = Flags.hasFlag(1024, kindFull) ? 0 : 128 | 256;
					for (int i = 0; i < titles.length; i++) 
					{
						getFont().drawString(g, titles[i], 0, titles[i].length, visibleLeft + (176 - visibleLeft - visibleRight >> 1), fill, 0x10 | 0x1 | flags);
						fill += getFont().getHeight() + 1;
					}

				}
				
				int count = Math.min(state.getPages()[0].length, getVisibleLines());
				
				int areaMask = visibleLeft;
				int area = getContentHeight();
				int panelPos;
				
				if (Flags.hasFlag(65536, kindFull))
					panelPos = 208 - areaTop - y + (y >> 1);
				else
				{
					panelPos = fill + (area >> 1) + arrowH + 0 + 4;
				}
				
				int value = getTopLine();
				int end = value + count;
				g.setClip(0, fill + arrowH + 0 + 4, 176, area);
				drawTextLines(g, state.getPages()[0], value, end, getFont(), areaMask + (176 - visibleLeft - visibleRight >> 1), panelPos, 1, 3);
				
				drawArrows(g, visibleLeft + (176 - visibleLeft - visibleRight >> 1), fill + 4, arrowH, area, upFlag, downFlag);
				
				drawSoftKeyBar(g, getLeftKeyLabel(), getRightKeyLabel());
				break;
			}
			case 16:
			case 32: 
			{
				// Kind 32 shows the licensor image and kind 16 the logo, both centred on a white
				// screen at (88, 104) with anchor 3.
				int color = 0;
				Image bg = null;
				if (pageType == 32) 
				{
					color = 16777215;
					bg = getLicensorImage();
				} 
				else 
				{
					color = 16777215;
					bg = getLogoImage();
				}

				g.setColor(color);
				g.fillRect(0, 0, 176, 208);
				if (bg != null) 
				{
					g.drawImage(bg, 88, 104, 3);
				}
				if (isTextBlinkOn()) 
				{
					g.setColor(0);
					// Lines are anchored 17 (top and horizontal centre) and start so the block
					// sits at the bottom, at one font height and drawTextLines's one-pixel spacing per
					// line, less the spacing below the last: four 11-pixel lines start at y 161.
					int areaMask = 208 - (getFont().getHeight() + 1) * state.getPages()[0].length + 1;
					int value = getTopLine();
					int end = value + getVisibleLines();
					drawTextLines(g, state.getPages()[0], value, end, getFont(), 88, areaMask, 1, 17);
				}
				break;
			}
			case 64: 
			{
				if (!Flags.hasFlag(32768, kindFull)) 
				{
					fillBackground(g, phase);
				}
				g.setColor(16777215);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(getSplashImage(), 88, 104, 3);
				if (isTextBlinkOn()) 
				{
					g.setColor(0);
					int areaMask = 208 - (getFont().getHeight() + 1) * state.getPages()[0].length + 1;
					int value = getTopLine();
					int end = value + getVisibleLines();
					// Each line gets a white box as wide as its own text, centred and spaced one
					// pitch apart, behind the text drawn next.
					for (int i = 0; i < state.getPages()[0].length; i++) 
					{
						int per = getFont().getTextWidth(state.getPages()[0][i], 0, state.getPages()[0][i].length);
						drawFilledBox(g, GameMenuScreen.menuSprites, per, (176 - per) / 2, areaMask + i * (1 + getFont().getHeight()), false, false, false);
					}
					drawTextLines(g, state.getPages()[0], value, end, getFont(), 88, areaMask, 1, 17);
				}
				break;
			}
			case 128: 
			{
				paintBackground(g);
				int height = getFont().getHeight() + 1;
				// The titles' length is read before the null check, so this kind needs titles.
				int cells = state.getTitles().length;
				int span = getContentHeight();
				int inside = height * cells + span + 0 + (arrowH << 1);
				// The leftover height is split in three, placing the block a third of the way
				// down.
				int textY = (208 - areaTop - inside) / (2 + 1);

				if (state.getTitles() != null) 
				{
					g.setColor(0);
					int flags = Flags.hasFlag(1024, kindFull) ? 0 : 128;
					if (phase == 1) 
					{
						textY += 20;
						setContentHeight((208 - areaTop - 13) - textY);
					}
					g.setColor(4137734);
					for (int i = 0; i < state.getTitles().length; i++) 
					{
						getFont().drawString(g, state.getTitles()[i], 0, state.getTitles()[i].length, 88 + 3, textY, 0x10 | 0x1 | flags);
						textY += getFont().getHeight() + 1;
					}
				}

				// Rows start half a font height below the last title.
				int areaMask2 = textY + getFont().getHeight() / 2;
				if (state.getPages() != null) 
				{
					int step = ((arrowH == 0) ? 0 : 0);
					// Unless phase is 42, the clip and viewport gain one line pitch, matching the
					// extra line updateLayout gives some menus.
					g.setClip(0, areaMask2 + arrowH + step, 176, getContentHeight() + ((phase == 42) ? 0 : 1) * (getFont().getHeight() + 1));
					
					boolean scrollText = true; 
					paintLines(g, state, areaMask2 + arrowH + step, getContentHeight() + ((phase == 42) ? 0 : 1) * (getFont().getHeight() + 1), scrollText);
				}
				
				int linesHeight = getContentHeight() + ((phase == 42) ? 0 : 1) * (getFont().getHeight() + 1);
				int span2 = linesHeight - (state.getLineCount() * 1);
				int per = span2 / state.getLineCount();
				boolean more = per < getFont().getHeight();
				if (more) 
				{
					int panelX = 88 + 3;
					if (pageType == 128) 
					{
						drawArrows(g, panelX, areaMask2, arrowH, linesHeight, upFlag, downFlag);
					} 
					else
					{
						drawArrows(g, panelX, areaMask2, arrowH, linesHeight, true, true);
					}
				}
				
				drawSoftKeyBar(g, getLeftKeyLabel(), getRightKeyLabel());
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Both fill helpers paint the area above the bottom panel with the same RGB colour and ignore
	 * phase.
	 */
	public final void fillBackground(final Graphics g, int phase) 
	{
		g.setColor(227, 202, 165);
		g.fillRect(0, 0, 176, 208 - getPanelHeight());
	}	
	
	public final void fillBackdrop(final Graphics g, int phase) 
	{
		g.setColor(227, 202, 165);
		g.fillRect(0, 0, 176, 208 - getPanelHeight());
	}

	public final void paintLines(Graphics g, PagedTextState state, int top, int height, boolean fullWidth) 
	{
		GraphicalFont font = getFont();
		int lineHeight = font.getHeight();
		// A viewport fits (height+1)/pitch lines because the last line needs no gap: 120 pixels
		// with an 11-pixel pitch fit 11 lines, and clipHeight is 120.
		int visibleLines = (height + 1) / (lineHeight + 1);
		int pageCount = state.getLineCount();
		int clipHeight = visibleLines * (lineHeight + 1) - 1;
		int y = top;
		boolean scrolled = false;
		boolean clipped = false;
		int kind = state.getKindMasked();
		char[][][] pages = state.getPages();
		// Kind 128 scrolls by the scroll state's offset; other kinds scroll only when the lines do
		// not all fit, following the cursor.
		if (kind != 128) 
		{
			if (pageCount > visibleLines) 
			{
				int cursor = state.getPos();
				int cursorY = (lineHeight + 1) * cursor;
				clipped = true;
				scrolled = true;
				// keep the cursor line near the middle once it passes half the area
				if (cursorY > height / 2) 
				{
					// Once the cursor passes half the height, the view shifts to put it near the
					// middle, capped at the last full screen. For pitch 11, 11 visible lines,
					// cursor 8 and a one-line item, the offset is 33; with 15 lines the cap is 44,
					// so y rises 33.
					int offset = (lineHeight + 1) * (cursor - visibleLines / 2) + ((pages[state.getCurrentIndex()].length - 1) * (lineHeight + 1) << 1);
					int maxOffset = (pageCount - visibleLines) * (lineHeight + 1);
					if (offset < maxOffset) 
					{
						y -= offset;
					} 
					else 
					{
						y -= maxOffset;
					}
				}
			}
		} 
		else 
		{
			clipped = true;
			scrolled = true;
			y -= getScrollOffset();
		}
		int left = 14;
		int width = contentWidth;
		if (fullWidth) 
		{
			width = 154;
			left = 14;
		}
		int offsetY;
		if (!scrolled && !clipped) 
		{
			// Unscrolled text is centred: 5 lines at pitch 11 need 54 pixels, so in 120 pixels it
			// starts 33 down.
			offsetY = height - (pageCount * (lineHeight + 1) - 1) >> 1;
		} 
		else 
		{
			offsetY = height - clipHeight >> 1;
		}
		int lineY = y + offsetY;
		// clipRect intersects the caller's clip, so a narrower clip set before the call still
		// applies.
		g.clipRect(left, top + offsetY, width, clipHeight);
		int centerX = left + (width >> 1);
		for (int page = 0; page < pages.length; page++) 
		{
			// Only kinds 1, 4 and 8 highlight the current item, with a box as wide as its widest
			// line.
			boolean selected = state.getCurrentIndex() == page && (kind == 1 || kind == 4 || kind == 8);
			int maxWidth = 0;
			for (int line = 0; line < pages[page].length; line++) 
			{
				maxWidth = Math.max(maxWidth, font.getTextWidth(pages[page][line], 0, pages[page][line].length));
			}
			g.setColor(0);
			int rowY = lineY;
			for (int line = 0; line < pages[page].length; line++) 
			{
				if (selected) 
				{
					int boxWidth = maxWidth;
					int boxY = rowY;
					if (getScreenState() == 6) 
					{
						drawFilledBox(g, ScreenBase.menuGraphics, boxWidth, centerX - (boxWidth >> 1), boxY, false, false, false);
					} 
					else 
					{
						int extra = 0;
						if (state.getMenuId() == 8) 
						{
							extra = 0;
						}
						drawMarker(g, boxWidth + extra, centerX - (boxWidth >> 1) - extra, boxY);
					}
				}
				if (state.getMenuId() == 8) 
				{
					// lines starting with ':' or ';' get a symbol glyph in front
					if (pages[page][line][0] == ':') 
					{
						font.drawString(g, pages[page][line], 1, pages[page][line].length - 1, centerX, rowY, 17);
						getDigitFont().drawString(g, "a".toCharArray(), 0, 1, centerX - (maxWidth >> 1), rowY, 17);
					} 
					else if (pages[page][line][0] == ';') 
					{
						font.drawString(g, pages[page][line], 1, pages[page][line].length - 1, centerX, rowY, 17);
						getDigitFont().drawString(g, "b".toCharArray(), 0, 1, centerX - (maxWidth >> 1), rowY, 17);
					} 
					else 
					{
						font.drawString(g, pages[page][line], 0, pages[page][line].length, centerX, rowY, 17);
					}
				} 
				else 
				{
					font.drawString(g, pages[page][line], 0, pages[page][line].length, centerX, rowY, 17);
				}
				// Rows within one item advance by font height alone, while the next item starts a
				// full pitch per line below.
				rowY += lineHeight;
			}
			lineY += pages[page].length * (lineHeight + 1);
		}
		// Restores the full-screen clip for later drawing.
		g.setClip(0, 0, 176, 208);
		if (Flags.hasFlag(16384, state.getKind())) 
		{
		}
		g.setColor(0);
	}
	
	/**
	 * Only charLayout and aText affect the result: arguments are substituted into the template,
	 * then wrapped to contentWidth.
	 */
	public char[][] layoutLines(char[] charLayout, char[][] aText, int nLayout, int bold, int nNewLineHeight) 
	{
		Flags.hasFlag(4096, nLayout);
		int fullwidth = contentWidth;
		charLayout = TextBank.formatArgs(charLayout, aText);
		return TextBank.wrapText(getFont(), charLayout, fullwidth);
	}
	
	public final int drawTextLines(Graphics g, char[][] aText, int start, int end, GraphicalFont font, int x, int y, int spacing, int anchor) 
	{
		// An end past the array is clamped, so callers may pass top line plus visible lines
		// without checking.
		if (end > aText.length) 
		{
			end = aText.length;
		}
		// The anchor splits into horizontal bits (left, centre, right) and vertical bits (centre,
		// top, bottom); each line is then drawn top-anchored.
		int hAnchor = anchor & 0xd;
		int vAnchor = anchor & 0x32;
		int lineStep = font.getHeight() + spacing;
		// For example, 4 lines of a 10-pixel font with spacing 1 span 43 pixels, which is also
		// returned.
		int totalHeight = (end - start) * lineStep - spacing;
		if (vAnchor == 32) 
		{
			y -= totalHeight;
		} 
		else if (vAnchor == 2) 
		{
			y -= totalHeight >> 1;
		}
		for (int i = start; i < end; i++) 
		{
			font.drawString(g, aText[i], 0, aText[i].length, x, y, hAnchor | 0x10);
			y += lineStep;
		}
		return totalHeight;
	}
	
	public void drawMarker(final Graphics g, int width, int x, int y) 
	{
		drawBox(g, width, x, y, true, false);
	}

	public void drawBox(final Graphics g, int width, int x, int y, boolean skipLeft, boolean skipRight) 
	{
		drawFilledBox(g, GameMenuScreen.menuSprites, width, x, y, skipLeft, skipRight, true);
	}

	/**
	 * The image bank and edge flags are ignored: a white rectangle one font height tall is filled
	 * at x.
	 */
	public void drawFilledBox(final Graphics g, ImageBank imageBank, int width, int x, int y, boolean skipLeft, boolean skipRight, boolean fill) 
	{
		g.setColor(16777215);
		g.fillRect(x - 0, y, width + 0, getFont().getHeight());
	}	
	
	public int getContentHeight() {
		return contentHeight;
	}

	private void setContentHeight(int contentH) {
		contentHeight = contentH;
	}

	/**
	 * Text viewport height in pixels, written by updateLayout and by phase 1 of paintDialog, read
	 * by painting and scroll sizing.
	 */
	private int contentHeight;
	private int hintWidth;
	private int panelY = 0;
	private int layoutMode = 0;
	private int contentWidth = 0;
	private int paddingTop = 0;
	private int paddingBottom = 0;

}
