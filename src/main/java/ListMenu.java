/*
 * Lays out, paints and drives a scrollable menu of text, image and sprite items on a Graphics
 * canvas, in one of two modes: ALIGN_VERT, with equal-height rows, one selected item and cycling
 * option values, or ALIGN_HORIZ, with word-wrapped text that scrolls line by line. Item data lives
 * in parallel arrays indexed by item slot and sized by reset. The setItem methods fill those
 * arrays. layoutItems, reached through resize, setDrawPosition and the getPreferred methods, turns
 * them into the packed itemLayout table, the viewport and the scroll arrow positions that paint
 * and the input handlers read. handleKeyEvent and handlePointerEvent record a pending event in
 * eventResult. update is called every frame with the elapsed time; it advances scrolling, marquees
 * and sprites and hands that event back once. The static setFonts, setArrowSources and loadSprites
 * must run before reset and paint, and a layout must follow the setItem calls before the menu is
 * painted or receives input.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts, arrow sources and decorative sprites are static and shared by every instance; selection,
 * scrolling, layout and item data belong to each instance.
 */
public final class ListMenu {

	// initialisation/resource functions:

	/**
	 * Sets global fonts used by ListMenu instances to paint text. Every ListMenu will attempt to render text using these fonts unless they are overridden
	 * locally (see method setItemFonts())
	 * @param headerFont
	 *            the font used for headers
	 * @param bodyFont
	 *            the font used for the body of the ListMenu.
	 */
	public static void setFonts(MenuFont headerFont, MenuFont bodyFont) {
		// These are only read by reset, through setItemFonts, so a menu picks up a change here the
		// next time it is reset, not before.
		ListMenu.headerFont = headerFont;
		ListMenu.bodyFont = bodyFont;
	}

	/**
	 * Sets the sprites for the scroll arrows. Arrows are drawn at the top - bottom extremities of the ListMenu-s when the content exceeds the height of the
	 * menu viewable area
	 * @param upSource
	 *            sprite drawn for the top scroll arrow
	 * @param downSource
	 *            sprite drawn for the bottom scroll arrow
	 */
	public static void setArrowSources(Sprite upSource, Sprite downSource) {
		// reset copies these sources into each menu, so this must be called before the first
		// reset. Each reserved height is the tallest frame plus 2 pixels; for example, frames 8
		// and 10 pixels high give 12.
		upArrowSource = upSource;
		downArrowSource = downSource;
		upArrowHeight = 0;
		// Each frame is selected in turn so that getHeight reports that frame's height. The source
		// is left on its last frame, and resetScroll puts the copies back on frame 0.
		for (int i = 0; i < upSource.getFrameCount(); i++) {
			upSource.setAnimation(i, -1, true);
			upArrowHeight = Math.max(upArrowHeight, upSource.getHeight() + 2);
		}
		downArrowHeight = 0;
		for (int i = 0; i < downSource.getFrameCount(); i++) {
			downSource.setAnimation(i, -1, true);
			downArrowHeight = Math.max(downArrowHeight, downSource.getHeight() + 2);
		}
	}

	/**
	 * Resets the ListMenu to a state wherein it becomes ready to receive items to display. The default style is applied.
	 * @param align
	 *            how items should be laid out. Must be one of the constants ALIGN_VERT or ALIGN_HORIZ
	 * @param maxItems
	 *            maximum number of items that will be used
	 * @param alignFlags
	 *            alignment flags of the items and the title
	 */
	public final void reset(int align, int maxItems, int alignFlags) {
		this.align = align;
		selectedIndex = -1;
		scrollOffset = 0;
		scrollMode = SCROLL_NONE;
		this.alignFlags = alignFlags;
		scrollAccumulator = 0;
		titleAlign = alignFlags;

		// Marking every slot ITEM_UNUSED keeps setItem from clearing a slot that was never filled,
		// and it makes empty slots unselectable for the find methods.
		itemTypes = new int[maxItems];
		for (int i = 0; i < maxItems; i++) {
			itemTypes[i] = ITEM_UNUSED;
		}
		itemLabels = new String[maxItems];
		itemLines = new String[maxItems][];
		itemActions = new int[maxItems];
		itemFlags = new int[maxItems];
		itemImages = new Image[maxItems][];
		itemSprites = new Sprite[maxItems];
		// The option, font and blink-frame arrays are made again on first use, at this item count.
		itemValues = null;
		itemOptions = null;
		itemOptionImages = null;
		itemOptionSprites = null;
		itemFonts = null;
		itemFrames = null;

		// Each menu animates its own copy of the arrows, because update and the input handlers
		// change their frames. A null source here throws a NullPointerException.
		upArrow = upArrowSource.copy();
		downArrow = downArrowSource.copy();

		// itemCount is the capacity, not the number of filled slots. A slot left unset has no text
		// and no graphics, so layout gives it zero height and it can never be selected.
		itemCount = maxItems;
		titleScrollDirection = 1;
		hasTitle = false;
		// selectScrollY is the marquee direction for the selected item's text; 1 moves the offset
		// forward.
		selectScrollY = 1;
		// -1 means no select or cancel key is set; handleKeyEvent and resetSelection skip a slot
		// holding -1.
		keyCodes[0] = -1;
		keyCodes[1] = -1;
		// A fresh menu uses the global header font for its title and the global body font for its
		// items and values; setItemFonts can override them afterwards.
		setItemFonts(ListMenu.headerFont, ListMenu.bodyFont, ListMenu.bodyFont);
		setStyle(3);

		// Screen metrics are read once here, and layout uses them to limit the list to the area
		// above the soft-key bar.
		screenWidth = AppUtil.getScreenWidth();
		screenHeight = AppUtil.getScreenHeight();
		softKeyHeight = AppUtil.getSoftKeyHeight();
	}

	/**
	 * Sets the key codes that activate options in the ListMenu.
	 * @param key
	 *            the key code
	 * @param index
	 *            <code>0</code> to set the select key, <code>1</code> for the cancel key.
	 */
	public final void setKeyCode(int key, int index) {
		// Only index 0 (select) or 1 (cancel) is valid; any other index overflows the two-slot
		// keyCodes array.
		keyCodes[index] = key;
	}

	/**
	 * Applies one of the predefined styles (1 to 5) to the current ListMenu, setting background, header, divider, border and scrolling behaviour.
	 * @param style
	 *            the style number
	 */
	public final void setStyle(int style) {
		// A case sets only some fields, and the rest keep the values they had before. Style 2, for
		// example, leaves showDivider and every colour unchanged. An unknown number changes
		// nothing except the padding, which is recomputed from the current bordered flag.
		switch (style) {
		case 1:
			hasBackground = true;
			backgroundColor = 16777215;
			alternateBackgroundColor = 16777215;
			headerAtTop = false;
			showDivider = false;
			bordered = false;
			autoScroll = true;
			break;
		case 2:
			hasBackground = false;
			headerAtTop = true;
			bordered = false;
			autoScroll = true;
			break;
		case 3:
			hasBackground = true;
			backgroundColor = 624564;
			alternateBackgroundColor = 215907;
			headerAtTop = false;
			showDivider = true;
			titleBackgroundColor = 624564;
			alternateTitleBackgroundColor = 215907;
			bordered = false;
			autoScroll = true;
			break;
		case 4:
			hasBackground = true;
			backgroundColor = 624564;
			alternateBackgroundColor = 215907;
			headerAtTop = true;
			showDivider = true;
			titleBackgroundColor = 624564;
			alternateTitleBackgroundColor = 215907;
			bordered = true;
			autoScroll = false;
			break;
		case 5:
			hasBackground = false;
			headerAtTop = false;
			showDivider = true;
			bordered = false;
			autoScroll = false;
			break;
		default:
			break;
		}
		// Bordered menus get tight padding because layoutItems already takes 4 pixels from each
		// side for the frame.
		if (bordered) {
			padding = 1;
			verticalPadding = 1;
		} else {
			padding = 7;
			verticalPadding = 5;
		}
		this.style = style;
	}

	public final int getStyle() {
		return style;
	}

	/**
	 * Sets the title to be displayed at the top of the ListMenu and its alignment flags
	 * @param title
	 *            the string to display
	 * @param titleImage
	 *            the Image to display at the start of the title
	 * @param align
	 *            alignment flags of the title
	 */
	public final void setTitle(String title, Image titleImage, int align) {
		// A title counts as present if either its text or its image is given. The first real
		// layout moves the text into titleLines and sets title to null.
		hasTitle = title != null || titleImage != null;
		this.title = title;
		this.titleImage = titleImage;
		titleAlign = align;
	}

	/**
	 * Sets the title to be displayed at the top of the ListMenu and its alignment flags using a Sprite instead of normal Image
	 * @param title
	 *            the string to display
	 * @param titleSprite
	 *            the Sprite to display at the start of the title
	 * @param align
	 *            alignment flags of the title
	 */
	public final void setTitleSprite(String title, Sprite titleSprite, int align) {
		// Passing a null image clears any earlier titleImage, so the sprite is the only title
		// graphic; hasTitle stays true if only the sprite is given.
		setTitle(title, null, align);
		hasTitle = hasTitle || titleSprite != null;
		this.titleSprite = titleSprite;
	}

	/**
	 * Set the text and graphics that represent a specific item. If the item already existed, it is unloaded and overwritten with the new item.
	 * @param index
	 *            index of the item
	 * @param type
	 *            affects how item is painted and the types of events generated
	 * @param label
	 *            the string to display
	 * @param images
	 *            an array of images to use: images[0] for the normal state, images[1] when selected, images[2] when disabled.
	 * @param action
	 *            a generic state that may be queried according to the item type. This allows differentiating by means of equality checks (for example).
	 */
	public final void setItem(int index, int type, String label, Image images[], int action) {
		// Replacing a filled slot goes through clearItem. That releases the old sprites and can
		// move the selection away from this slot. itemFlags is not reset.
		if (itemTypes[index] != ITEM_UNUSED) {
			clearItem(index);
		}
		itemTypes[index] = type;
		itemActions[index] = action;
		itemImages[index] = images;
		itemLabels[index] = label;
	}

	/**
	 * Set the text and graphics that represent a specific item.
	 * @param index
	 *            index of item
	 * @param type
	 *            affects how item is painted and the types of events generated
	 * @param label
	 *            the string to display
	 * @param sprite
	 *            a sprite to use to draw the item.
	 * @param action
	 *            a generic state that may be queried according to the item type. This allows differentiating by means of equality checks (for example).
	 */
	public final void setItemSprite(int index, int type, String label, Sprite sprite, int action) {
		// With no images, the sprite supplies the item's graphics. The frame it shows is picked by
		// paintItemImage, as with the image index.
		setItem(index, type, label, (Image[]) null, action);
		itemSprites[index] = sprite;
	}

	/**
	 * Set the text and option images that can be selected. The currently set option is shown along with its image (if any).
	 * @param index
	 *            index of item
	 * @param label
	 *            the text label for the item
	 * @param labelImages
	 *            the image(s) used to represent the label
	 * @param optionLabels
	 *            the options available for the item
	 * @param optionImages
	 *            the images used by the various options (if any)
	 * @param action
	 *            a generic state which may be queried by the caller when the item is activated
	 */
	public final void setItemOptions(int index, String label, Image[] labelImages, String[] optionLabels, Image[] optionImages, int action) {
		// The option arrays are allocated lazily at full capacity, on the first option item after
		// a reset. Each call starts the item at value 0.
		setItem(index, ITEM_OPTIONS, label, labelImages, action);
		if (itemValues == null) {
			itemValues = new int[itemCount];
			itemValueCounts = new int[itemCount];
		}
		itemValues[index] = 0;
		// The option count is the larger of the label count and the image count. With 3 labels and
		// 2 images the value cycles through 0 to 2, and paint then reads images[2], so both arrays
		// need an entry for every value they are used for.
		itemValueCounts[index] = optionLabels != null ? optionLabels.length : 0;
		if (itemOptions == null) {
			itemOptions = new String[itemCount][];
		}
		itemOptions[index] = optionLabels;
		itemValueCounts[index] = Math.max(itemValueCounts[index], optionImages != null ? optionImages.length : 0);
		if (itemOptionImages == null) {
			itemOptionImages = new Image[itemCount][];
		}
		itemOptionImages[index] = optionImages;
		// The sprite array is allocated even when only images are used, so that paint and update
		// can index it for every option item.
		if (itemOptionSprites == null) {
			itemOptionSprites = new Sprite[itemCount];
		}
	}

	/**
	 * Same as {@link #setItemOptions(int, String, Image[], String[], Image[], int)}, but using sprites instead of normal Images
	 * @param labelSprite
	 *            A sprite to represent the label
	 * @param optionSprite
	 *            a sprite with one frame per option
	 */
	public final void setItemOptionSprites(int index, String label, Sprite labelSprite, String[] optionLabels, Sprite optionSprite, int action) {
		setItemOptions(index, label, (Image[]) null, optionLabels, (Image[]) null, action);
		// The sprite's frame count can raise the option count. With 2 labels and a 4-frame sprite
		// the value cycles through 0 to 3, and itemOptions[index][value] is then read past its
		// last label.
		itemValueCounts[index] = Math.max(itemValueCounts[index], optionSprite != null ? optionSprite.getFrameCount() : 0);
		itemSprites[index] = labelSprite;
		itemOptionSprites[index] = optionSprite;
	}

	private void clearItem(int itemIndex) {
		// When the selected item is cleared, the selection first searches forward. If that search
		// wraps to a lower index or finds nothing, it searches backward instead. Example: selected
		// 2 of 5 with only 0 selectable elsewhere: the forward search wraps to 0, which is below
		// 2, so the backward search runs.
		if (itemTypes[itemIndex] != ITEM_UNUSED && selectedIndex == itemIndex) {
			selectedIndex = findNextSelectable(itemIndex);
			if (selectedIndex < itemIndex) {
				selectedIndex = findPreviousSelectable(itemIndex);
			}
		}
		if (itemImages != null) {
			itemImages[itemIndex] = null;
		}
		if (itemOptionImages != null) {
			itemOptionImages[itemIndex] = null;
		}
		// Sprites are released because each menu owns them; images are only dropped.
		if (itemSprites != null && itemSprites[itemIndex] != null) {
			itemSprites[itemIndex].release();
			itemSprites[itemIndex] = null;
		}
		if (itemOptionSprites != null && itemOptionSprites[itemIndex] != null) {
			itemOptionSprites[itemIndex].release();
			itemOptionSprites[itemIndex] = null;
		}
		itemLabels[itemIndex] = null;
		itemLines[itemIndex] = null;
		itemTypes[itemIndex] = ITEM_UNUSED;
		if (itemOptions != null) {
			itemOptions[itemIndex] = null;
		}
	}

	public final void setItemFonts(MenuFont titleFont, MenuFont itemFont, MenuFont valueFont) {
		// A null argument keeps the current font. Each height is cached because layout and
		// painting use it many times per item.
		if (titleFont != null) {
			this.titleFont = titleFont;
			titleFontHeight = titleFont.getHeight();
		}
		if (itemFont != null) {
			this.itemFont = itemFont;
			itemFontHeight = itemFont.getHeight();
		}
		if (valueFont != null) {
			this.defaultFont = valueFont;
			defaultFontHeight = valueFont.getHeight();
		}
	}

	// layout-oriented functions:

	/**
	 * Calculates the preferred width that ListMenu will need given a maximum width
	 * @param maxWidth
	 *            maximum width available for the ListMenu
	 * @return the preferred width required by this instance
	 */
	public final int getPreferredWidth(int maxWidth) {
		// The size-only pass runs with unbounded height and does not consume labels or the title,
		// so a real layout can still follow.
		layoutItems(maxWidth, Integer.MAX_VALUE, true);
		int titleWidth = 0;
		if (!headerAtTop) {
			// A title drawn across the top of the screen does not widen the menu; only one drawn
			// inside the menu counts.
			titleWidth = Math.max(0, this.titleWidth + this.titleImageWidth);
		}
		int maxItemWidth = 0;
		for (int i = 0; i < itemCount; i++) {
			maxItemWidth = Math.max(maxItemWidth, itemLayout[(i << 2) + 2]);
		}
		// width minus contentWidth is the two side paddings, so this is the padding plus the
		// widest item. Example: padding 7 and a widest item of 100 give 114.
		int preferredWidth = Math.max(titleWidth, width - (contentWidth - maxItemWidth));
		// Adds back the 8 pixels of border that layoutItems took off.
		if (bordered) {
			preferredWidth += 8;
		}
		return preferredWidth;
	}

	/**
	 * Calculates the preferred height that ListMenu will need given a fixed width and a maximum height
	 * @param maxWidth
	 *            width available for the ListMenu
	 * @param maxHeight
	 *            maximum height available for the ListMenu
	 * @return the preferred height required by this instance
	 */
	public final int getPreferredHeight(int maxWidth, int maxHeight) {
		layoutItems(maxWidth, maxHeight, true);
		// The visible list height is the content height, or the viewport height if the content is
		// taller.
		int newHeight = Math.min(viewportHeight, contentHeight);
		if (align == ALIGN_HORIZ) {
			boolean variableSize = false;
			// The loop has an empty body; its update clause sets variableSize if any item has text
			// lines.
			for (int i = itemCount; --i >= 0; variableSize = variableSize || (itemLines[i] != null)) {
			}
			if (variableSize) {
				int itemSize = itemFontHeight + 2;
				// Rounds up to a whole text line. Example: a 12-pixel item font gives 14-pixel
				// lines, so a height of 30 becomes 42.
				if ((newHeight / itemSize * itemSize) < newHeight) {
					newHeight = newHeight / itemSize * itemSize + itemSize;
				} else {
					newHeight = newHeight / itemSize * itemSize;
				}
			}
		} else if (align == ALIGN_VERT) {
			// Rounds down to whole rows. Example: 20-pixel rows turn 70 into 60. itemHeight is at
			// least the default font height plus 8, so it is never zero.
			newHeight = newHeight / itemHeight * itemHeight;
		}
		// Keeps the space outside the viewport (title, padding and arrows) and replaces only the
		// list part with the rounded height.
		int result = height - (viewportHeight - newHeight);
		if (bordered) {
			result += 8;
		}
		return result;
	}

	public final void resize(int width, int height) {
		// A full layout: labels and the title text are moved into their line arrays, the viewport
		// is fixed and the selection is scrolled into view.
		layoutItems(width, height, false);
	}

	private void layoutItems(int width, int height, boolean determineSizeOnly) {
		// The border takes 4 pixels on each side, and paint adds them back as an offset.
		if (bordered) {
			width -= 8;
			height -= 8;
		}
		this.width = width;
		this.height = height;
		leftMargin = padding;
		contentWidth = width - (padding << 1);

		// setup title
		if (hasTitle) {
			int imageWidth = 0;
			int imageHeight = 0;
			if (titleImage != null) {
				// Title graphics get a 10-pixel gap after them. When both an image and a sprite
				// are set, the sprite's size wins.
				imageWidth = titleImage.getWidth() + 10;
				imageHeight = titleImage.getHeight();
			}
			if (titleSprite != null) {
				imageWidth = titleSprite.getWidth() + 10;
				imageHeight = titleSprite.getHeight();
			}
			titleImageWidth = imageWidth;
			// The title band is 8 pixels taller than its text or its graphic, whichever is taller.
			titleHeight = Math.max(titleFontHeight, imageHeight) + 8;
			int totalWidth = imageWidth;
			// A title at the top of the screen is aligned across the whole screen width, not the
			// menu width.
			int availableWidth = headerAtTop ? screenWidth : this.width;
			if (title != null) {
				// The title string becomes a one-line array. A real layout then clears title, so
				// later layouts reuse titleLines; size-only passes keep the string.
				titleLines = new String[]{title};
			}
			int textWidth = 0;
			boolean isLinesAllocated = false;
			if (titleLines != null) {
				for (int i = 0; i < titleLines.length; i++) {
					textWidth = Math.max(textWidth, titleFont.stringWidth(titleLines[i]));
				}
				isLinesAllocated = true;
				if (!determineSizeOnly) {
					title = null;
				}
			}
			if (isLinesAllocated) {
				// Text width is limited to the space left after the graphic and a 10-pixel margin,
				// plus that margin. Example: text 200 pixels wide, 176 available and no image
				// gives min(200, 166) + 10 = 176. The marquee in update scrolls the hidden part.
				titleWidth = Math.min(textWidth, availableWidth - totalWidth - 10) + 10;
				totalWidth += titleWidth;
			} else {
				titleWidth = 0;
			}
			titleX = 0;
			// titleX is the offset of the title within the header area: 0 for left, half the free
			// space for centred, all of it for right.
			if ((titleAlign & ALIGN_CENTER) != 0) {
				titleX = (availableWidth - totalWidth) >> 1;
			} else if ((titleAlign & ALIGN_RIGHT) != 0) {
				titleX = availableWidth - totalWidth;
			}
		} else {
			titleHeight = 0;
		}

		int top;
		if (hasTitle) {
			top = titleHeight;
			if (headerAtTop) {
				top += verticalPadding;
			}
		} else {
			top = verticalPadding;
		}
		// listTop is where the list starts, relative to the menu: below the title, or below the
		// padding if there is no title. A header drawn at the top of the screen also adds the
		// vertical padding.
		listTop = top;
		int availableHeight = screenHeight - softKeyHeight;
		// The list is limited both by the menu's own height and by the screen area above the
		// soft-key bar.
		int listHeight = Math.min(this.height - listTop - verticalPadding, availableHeight - listTop);
		// height left for the list when both scroll arrows are shown
		int arrowListHeight = Math.min(this.height - verticalPadding - downArrowHeight, availableHeight) - listTop - upArrowHeight;

		// In vertical mode every row shares one image column and one height: the widest item image
		// plus 10, and the tallest item or option graphic plus 8. Every frame of every sprite is
		// measured.
		int maxImageWidth = 0;
		int maxRowHeight = 0;
		boolean hasValues = false;
		if (align == ALIGN_VERT) {
			for (int i = 0; i < itemCount; i++) {
				Image[] images = itemImages[i];
				if (images != null) {
					for (int a = 0; a < images.length; a++) {
						if (images[a] != null) {
							maxImageWidth = Math.max(maxImageWidth, images[a].getWidth() + 10);
							maxRowHeight = Math.max(maxRowHeight, images[a].getHeight() + 8);
						}
					}
				}
				Sprite sp = itemSprites[i];
				if (sp != null) {
					for (int a = 0; a < sp.getFrameCount(); a++) {
						// Selecting each frame lets getWidth and getHeight report that frame.
						// paintItemImage and paintItem set the right frame again before drawing.
						sp.setAnimation(a, -2, true);
						maxImageWidth = Math.max(maxImageWidth, sp.getWidth() + 10);
						maxRowHeight = Math.max(maxRowHeight, sp.getHeight() + 8);
					}
				}
				hasValues = hasValues || itemTypes[i] == ITEM_OPTIONS;
				if (itemTypes[i] == ITEM_OPTIONS) {
					images = itemOptionImages[i];
					if (images != null) {
						for (int a = 0; a < images.length; a++) {
							if (images[a] != null) {
								maxRowHeight = Math.max(maxRowHeight, images[a].getHeight() + 8);
							}
						}
					}
					sp = itemOptionSprites[i];
					if (sp != null) {
						for (int a = 0; a < sp.getFrameCount(); a++) {
							sp.setAnimation(a, -2, true);
							maxRowHeight = Math.max(maxRowHeight, sp.getHeight() + 8);
						}
					}
				}
			}
		}
		// itemLayout packs four ints per item at index i << 2: x offset, y offset, width and
		// height. Item 3, for example, uses entries 12 to 15. The array is new on every layout, so
		// x starts at 0, which is left alignment.
		itemLayout = new int[itemCount << 2];
		itemLabelWidths = new int[itemCount];
		itemWidths = new int[itemCount];
		if (align == ALIGN_HORIZ) {
			// Line counts exist only in horizontal mode, where an item's graphic can indent its
			// first lines of text.
			itemLineCounts = new int[itemCount];
		}
		if (hasValues) {
			valueWidths = new int[itemCount];
			rightWidths = new int[itemCount];
		}
		if (align == ALIGN_VERT) {
			// A vertical row is tall enough for the row graphics and for the default font plus 8.
			// Per-item fonts set with setItemFont can make it taller.
			itemHeight = Math.max(maxRowHeight, defaultFontHeight + 8);
			if (itemFonts != null) {
				for (int a = 0; a < itemCount; a++) {
					if (itemFonts[a] != null) {
						itemHeight = Math.max(itemHeight, itemFonts[a].getHeight() + 8);
					}
				}
			}
		}

		for (int i = 0; i < itemCount; i++) {
			MenuFont font = getItemFont(i);
			int fontHeight = font.getHeight();
			int labelWidth = 0;
			int labelHeight = 0;
			// Vertical rows use the shared image column. Horizontal items measure their own first
			// image, or their sprite if there are no images.
			if (align == ALIGN_VERT) {
				labelWidth = maxImageWidth;
				labelHeight = maxRowHeight;
			} else if (itemImages[i] != null) {
				labelWidth = itemImages[i][0].getWidth() + 10;
				labelHeight = itemImages[i][0].getHeight();
			} else if (itemSprites[i] != null) {
				labelWidth = itemSprites[i].getWidth() + 10;
				labelHeight = itemSprites[i].getHeight();
			}
			itemLabelWidths[i] = labelWidth;
			int valuesWidth = 0;
			if (itemTypes[i] == ITEM_OPTIONS) {
				// The value area is the widest option graphic plus 10, followed by the widest
				// option label in the item's font plus 10.
				int optionImageWidth = 0;
				Image[] images = itemOptionImages[i];
				if (images != null) {
					for (int a = 0; a < images.length; a++) {
						if (images[a] != null) {
							optionImageWidth = Math.max(optionImageWidth, images[a].getWidth() + 10);
						}
					}
				}
				Sprite sp = itemOptionSprites[i];
				if (sp != null) {
					for (int a = 0; a < sp.getFrameCount(); a++) {
						sp.setAnimation(a, -2, true);
						optionImageWidth = Math.max(optionImageWidth, sp.getWidth() + 10);
					}
				}
				valueWidths[i] = optionImageWidth;
				int optionTextWidth = 0;
				if (itemOptions[i] != null) {
					for (int a = 0; a < itemOptions[i].length; a++) {
						String name = itemOptions[i][a];
						if (name != null) {
							optionTextWidth = Math.max(optionTextWidth, font.stringWidth(name));
						}
					}
					optionTextWidth += 10;
				}
				rightWidths[i] = optionTextWidth;
				valuesWidth = optionImageWidth + optionTextWidth;
			}
			// width and number of the first text lines that are indented by the item image
			int indentWidth = 0;
			int indentLines = 0;
			if (align == ALIGN_HORIZ) {
				if (itemImages[i] != null) {
					indentWidth = itemImages[i][0].getWidth() + 10;
					// The number of text lines the graphic spans, rounded up. Example: a 30-pixel
					// image with 14-pixel lines gives (29 / 14) + 1 = 3 indented lines.
					indentLines = (itemImages[i][0].getHeight() - 1) / (itemFontHeight + 2) + 1;
				} else if (itemSprites[i] != null) {
					indentWidth = itemSprites[i].getWidth() + 10;
					indentLines = (itemSprites[i].getHeight() - 1) / (itemFontHeight + 2) + 1;
				}
				itemLineCounts[i] = indentLines;
			} else if (align == ALIGN_VERT) {
				// In vertical mode the image column is part of the row width used for the text
				// limit below.
				valuesWidth += labelWidth;
			}
			String lines[] = itemLines[i];
			String label = itemLabels[i];
			if (label != null) {
				if (align == ALIGN_VERT) {
					// Vertical labels are always a single line and are never wrapped. Horizontal
					// labels are wrapped with the shared item font.
					lines = new String[]{label};
				} else {
					wrapFont = align == ALIGN_VERT ? font : itemFont;
					// Wrapping leaves room for the value area and a 10-pixel margin.
					int wrapWidth = contentWidth - 10 - valuesWidth;
					// In GameState2.stateId 43, paintItem draws checkSprite at the right of each
					// row, so the text is narrowed by its width.
					if (GameState2.stateId == 43) {
						wrapWidth -= checkSprite.getWidth();
					}
					lines = wrapTextToWidth(label, wrapWidth, indentWidth, indentLines);
				}
			}
			if (lines != null) {
				MenuFont lineFont = itemFont;
				if (align == ALIGN_VERT) {
					lineFont = font;
				}
				int maxLineWidth = 0;
				for (int a = 0; a < lines.length; a++) {
					int stringWidth = lineFont.stringWidth(lines[a]);
					if (a < indentLines) {
						stringWidth += indentWidth;
					}
					maxLineWidth = Math.max(maxLineWidth, stringWidth);
				}
				// Text width is limited to what is left beside the value area; itemWidths adds a
				// 10-pixel margin.
				int textWidth = Math.min(maxLineWidth, contentWidth - valuesWidth - 10);
				itemWidths[i] = textWidth + 10;
				if (GameState2.stateId == 43 && itemWidths[i] > contentWidth - checkSprite.getWidth() - 10 - labelWidth) {
					itemWidths[i] -= checkSprite.getWidth();
				}
				valuesWidth += itemWidths[i];
				int textHeight;
				if (align == ALIGN_VERT) {
					textHeight = fontHeight + 8;
				} else {
					// Horizontal text height is one font height plus 2 pixels of spacing per line.
					textHeight = itemFontHeight * lines.length + 2 * lines.length;
				}
				labelHeight = Math.max(labelHeight, textHeight);
				// A real layout consumes the label. Later layouts reuse itemLines as they are, so
				// horizontal text stays wrapped at the width of the first real layout until
				// setItem is called again.
				if (!determineSizeOnly) {
					itemLabels[i] = null;
				}
				itemLines[i] = lines;
			} else if (itemImages[i] == null && itemSprites[i] == null) {
				labelHeight = 0;
			}
			if (align == ALIGN_HORIZ && lines == null) {
				valuesWidth += labelWidth;
			}
			// On a real layout an option row spans the full content width, so paintItem can put
			// the value at the right edge.
			if (!determineSizeOnly && itemTypes[i] == ITEM_OPTIONS) {
				valuesWidth = contentWidth;
			}
			// Every vertical row with content is exactly itemHeight tall, so rows line up with the
			// division by itemHeight in scrolling and hit tests.
			if (align == ALIGN_VERT && labelHeight > 0) {
				labelHeight = itemHeight;
			}

			itemLayout[(i << 2) + 2] = valuesWidth;
			itemLayout[(i << 2) + 3] = labelHeight;
		}
		// Centre and right alignment offset each item within contentWidth. Example: content 160
		// and an item 100 wide give x = 30 when centred and 60 when right-aligned.
		for (int i = 0; i < itemCount; i++) {
			if ((alignFlags & ALIGN_CENTER) != 0) {
				itemLayout[i << 2] = (contentWidth - itemLayout[(i << 2) + 2]) >> 1;
			} else if ((alignFlags & ALIGN_RIGHT) != 0) {
				itemLayout[i << 2] = contentWidth - itemLayout[(i << 2) + 2];
			}
		}
		// a second pass is made with room reserved for the scroll arrows
		boolean hasHeightAdjustedOnce = false;
		// The first pass uses the full list height. A second pass reserves room for both arrows
		// when the content overflows, or, with autoScroll, when at least three lines would still
		// fit. The second pass clears the flag, so the loop runs at most twice.
		do {
			if (hasHeightAdjustedOnce) {
				listTop = top + upArrowHeight;
				viewportHeight = arrowListHeight;
				arrowCenterX = this.width >> 1;
				arrowCenterY = listTop - upArrowHeight + (upArrowHeight >> 1);
				downArrowCenterY = listTop + viewportHeight + (downArrowHeight >> 1);
			} else {
				viewportHeight = listHeight;
			}
			if (align == ALIGN_HORIZ) {
				// Horizontal lists are inset 4 pixels at the top and at the bottom.
				listTop += 4;
				viewportHeight -= 8;
				if (!determineSizeOnly) {
					boolean adjustHeights = false;
					for (int i = itemCount; --i >= 0;) {
						adjustHeights = adjustHeights || itemLines[i] != null;
					}
					if (adjustHeights) {
						int lineHeight = itemFontHeight + 2;
						// The viewport is cut to whole text lines, and half of the leftover is
						// added to the top. Example: 100 pixels with 14-pixel lines leaves 2, so
						// listTop moves down 1 and the viewport becomes 98.
						listTop += (viewportHeight % lineHeight) >> 1;
						viewportHeight = viewportHeight / lineHeight * lineHeight;
					}
				}
			}
			// Items are stacked top to bottom. In horizontal mode each item starts on a line
			// boundary; with 14-pixel lines, an item ending at 30 pushes the next one to 42.
			int itemY = 0;
			for (int i = 0; i < itemCount; i++) {
				itemLayout[(i << 2) + 1] = itemY;
				itemY += itemLayout[(i << 2) + 3];
				if (align == ALIGN_HORIZ && itemY != 0) {
					itemY = ((itemY - 1) / (itemFontHeight + 2) + 1) * (itemFontHeight + 2);
				}
			}
			if (itemCount > 0) {
				// Content height runs to the bottom of the last slot. With no items the previous
				// value is kept.
				contentHeight = itemLayout[((itemCount - 1) << 2) + 1] + itemLayout[((itemCount - 1) << 2) + 3];
			}
			if (hasHeightAdjustedOnce) {
				hasHeightAdjustedOnce = false;
			} else if (contentHeight > viewportHeight) {
				hasHeightAdjustedOnce = true;
			} else if (autoScroll) {
				if (align == ALIGN_VERT && arrowListHeight / itemHeight >= 3) {
					hasHeightAdjustedOnce = true;
				} else if (align == ALIGN_HORIZ && arrowListHeight / (itemFontHeight + 2) >= 3) {
					hasHeightAdjustedOnce = true;
				}
			}
		} while (hasHeightAdjustedOnce);
		if (determineSizeOnly) {
			return;
		}
		if (align == ALIGN_VERT) {
			// visibleCount is the number of whole rows that fit. When the list scrolls, the
			// leftover pixels are split above and below the rows.
			visibleCount = viewportHeight / itemHeight;
			if (viewportHeight < contentHeight) {
				listTop += (viewportHeight - visibleCount * itemHeight) >> 1;
			}
		}
		// Selection is moved to the nearest selectable item at or after the current one.
		if (selectedIndex == -1) {
			// Starting from one before the current index makes findNextSelectable return the
			// current item when it is selectable, or the next selectable one after it. -1 first
			// becomes 0, so the search starts at item 0.
			selectedIndex = 0;
		}
		selectedIndex = findNextSelectable(selectedIndex - 1);
		scrollOffset = 0;
		if (selectedIndex != -1) {
			scrollToItem(selectedIndex);
		}
		// The draw origin is invalidated until paint or setDrawPosition stores a new one, and
		// pointer events are measured from it.
		lastDrawX = Integer.MAX_VALUE;
		lastDrawY = Integer.MAX_VALUE;
	}

	public final void setDrawPosition(int x, int y, int width, int height) {
		// The position fields are cleared before the layout and set after it, because layoutItems
		// overwrites lastDrawX and lastDrawY.
		lastX = 0;
		lastY = 0;
		lastDrawX = 0;
		lastDrawY = 0;
		layoutItems(width, height, false);
		lastX = x;
		lastY = y;
		lastDrawX = x;
		lastDrawY = y;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void resetScroll() {
		// Besides moving the selection, this makes the title wait 2000 units of update's delta
		// before its marquee moves.
		resetSelection();
		scrollMode = SCROLL_NONE;
		titleScrollTimer = 2000;
		titleScrollOffset = 0;
		frameCounter = 0;
		upArrow.setAnimation(0, -1, true);
		downArrow.setAnimation(0, -1, true);
	}

	// painting/behavioural functions:

	/** Advances animations and scrolling by the elapsed time and returns the pending event, if any. */
	public final int[] update(int delta) {
		Rng.updateArrows(delta);
		if (this.style != 5) {
			Rng.tickSecondary(delta);
		}
		frameCounter += delta;
		// Masking to 28 bits keeps the counter non-negative, so the blink position taken with % in
		// paintItem is never negative.
		frameCounter &= 0xFFFFFFF;
		if (scrollMode != SCROLL_NONE && contentHeight > viewportHeight) {
			scrollAccumulator += delta;
			// Scrolling moves one text line per 300 units of delta, and the remainder is carried
			// over. Example: 14-pixel lines and delta 50 give 50 * 14 / 300 = 2 pixels; 2 * 300 /
			// 14 = 42 units are used up and 8 carry over.
			int itemsize = (scrollAccumulator * (itemFontHeight + 2)) / 300;
			scrollAccumulator -= ((itemsize * 300) / (itemFontHeight + 2));
			if (scrollMode == SCROLL_UP) {
				scrollOffset -= itemsize;
			} else if (scrollMode == SCROLL_DOWN) {
				scrollOffset += itemsize;
			}
			// Phase 2 means the key was released before any scroll step, so this one step is taken
			// and scrolling stops. Otherwise phase 1 records that scrolling has moved, so a
			// release stops it at once.
			if (scrollPhase == 2) {
				scrollMode = SCROLL_NONE;
			} else {
				scrollPhase = 1;
			}
			// The offset is clamped between the top and the last full viewport.
			scrollOffset = Math.max(scrollOffset, 0);
			scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
		}
		if (this.hasTitle) {
			if (titleSprite != null) {
				this.titleSprite.update(delta);
			}
			String[] titletext = null;
			if (titleLines != null) {
				titletext = titleLines;
			}
			// The title and the selected item share the anim fields as scratch space for
			// advanceAnimation, so each one's state is loaded before the call and saved after it.
			if (titletext != null) {
				animTimer = titleScrollTimer;
				animOffset = titleScrollOffset;
				animDirection = titleScrollDirection;
				advanceAnimation(delta, titleFont.stringWidth(titletext[0]), titleWidth - 10);
				titleScrollOffset = animOffset;
				titleScrollDirection = animDirection;
				titleScrollTimer = animTimer;
			}
		}
		for (int i = 0; i < itemCount; i++) {
			if (itemSprites[i] != null && itemSprites[i] != null) {
				itemSprites[i].update(delta);
			}
			if (itemOptionSprites != null && itemOptionSprites[i] != null) {
				itemOptionSprites[i].update(delta);
			}
			// Only the selected item's first line scrolls as a marquee, measured against its width
			// minus the 10-pixel margin.
			if (i == selectedIndex && itemLines[i] != null) {
				animTimer = selectScrollTemp;
				String[] text = itemLines[i];
				if (text != null) {
					animOffset = selectScrollX;
					animDirection = selectScrollY;
					advanceAnimation(delta, getItemFont(i).stringWidth(text[0]), itemWidths[i] - 10);
					selectScrollX = animOffset;
					selectScrollY = animDirection;
				}
				selectScrollTemp = animTimer;
			}
		}
		// Arrow animations advance by at most 90 units per call.
		delta = Math.min(delta, 90);
		upArrow.update(delta);
		downArrow.update(delta);
		// Horizontal arrows show frame 2 while scrolling in their direction and frame 0 otherwise.
		// Vertical arrows play frame 1 when pressed and go back to 0 once it finishes.
		if (align == ALIGN_HORIZ) {
			int frame = scrollMode == SCROLL_UP ? 2 : 0;
			if (frame != upArrow.getAnimation()) {
				upArrow.setAnimation(frame, -1, true);
			}
			frame = scrollMode == SCROLL_DOWN ? 2 : 0;
			if (frame != downArrow.getAnimation()) {
				downArrow.setAnimation(frame, -1, true);
			}
		} else {
			if (upArrow.isFinished()) {
				upArrow.setAnimation(0, -1, true);
			}
			if (downArrow.isFinished()) {
				downArrow.setAnimation(0, -1, true);
			}
		}
		// A pending event is returned by exactly one call. The returned array is the shared
		// eventResult, which the next event overwrites.
		if (eventPending) {
			eventPending = false;
			return eventResult;
		}
		return null;
	}

	private boolean hasUpArrow() {
		// The up arrow shows when the content overflows and the list is not at the top, or while
		// its press animation (frame 1) is still playing.
		return (contentHeight > viewportHeight && ((scrollOffset > 0) || upArrow.getAnimation() == 1));
	}

	private boolean hasDownArrow() {
		// The down arrow shows when the content overflows and the viewport does not reach the
		// bottom, or while its press animation is still playing.
		return (contentHeight > viewportHeight && ((scrollOffset + viewportHeight < contentHeight) || downArrow.getAnimation() == 1));
	}

	public final void paint(Graphics g, int x, int y) {
		// Content is drawn 4 pixels inside the border, matching the 8 pixels layoutItems took off
		// the size.
		if (bordered) {
			x += 4;
			y += 4;
		}
		// The caller's clip is saved here and restored before returning; every section below sets
		// its own clip.
		int origclipX = g.getClipX();
		int origclipY = g.getClipY();
		int origclipW = g.getClipWidth();
		int origclipH = g.getClipHeight();
		int headerX = 0;
		int headerY = 0;
		int headerW = 0;
		int h = 0;
		int bodyX = x;
		int bodyY = y;
		int bodyW = width;
		int bodyH = height;
		// The header spans the screen at the top when headerAtTop is set, and otherwise sits at
		// the menu's own position and width.
		if (this.hasTitle) {
			if (headerAtTop) {
				headerX = 0;
				headerY = 0;
				headerW = screenWidth;
			} else {
				headerX = x;
				headerY = y;
				headerW = width;
			}
			h = titleHeight;
		}
		// With backgroundSprite loaded, GameState2.stateId decides whether the full-screen sprite,
		// the gradient or no background is drawn. Without it the body always gets the gradient.
		if (hasBackground) {
			if (backgroundSprite != null) {
				if (GameState2.stateId != 27 && GameState2.stateId != 7 && GameState2.stateId != 6 && GameState2.stateId != 28) {
					if (GameState2.stateId != 65536) {
						g.setColor(5947);
						g.fillRect(0, 0, Display2.width, Display2.height);
						backgroundSprite.draw(g, 0, 0);
						if (GameState2.stateId == 24) {
							int title_height = defaultFont.getHeight();
							Rng.fillBand(g, -20, AppUtil.getScreenHeight() - AppUtil.getScreenHeight() / 3, Display2.width + 40, title_height);
							fillGradient(g, 0, AppUtil.getScreenHeight() - AppUtil.getScreenHeight() / 3, Display2.width, title_height, 624564, 215907, 1);
							Rng.drawLabel(g, AppUtil.getString(65595), defaultFont, Display2.width / 9,
									AppUtil.getScreenHeight() - AppUtil.getScreenHeight() / 3, Display2.width - Display2.width / 4, title_height);
						}
					} else {
						fillGradient(g, bodyX, bodyY, bodyW, bodyH, backgroundColor, alternateBackgroundColor, 1);
					}
					if (GameState2.stateId == 41) {
					}
				}
			} else {
				fillGradient(g, bodyX, bodyY, bodyW, bodyH, backgroundColor, alternateBackgroundColor, 1);
				if (GameState2.stateId == 24) {
					int w = Display2.height / 2;
					int title_height = defaultFont.getHeight();
					Rng.fillBand(g, -20, w, Display2.width + 40, title_height);
					fillGradient(g, 0, w, Display2.width, title_height, 624564, 215907, 1);
					Rng.drawLabel(g, AppUtil.getString(65595), defaultFont,
								  Display2.width / 9, w, Display2.width - Display2.width / 4, title_height);
				}
			}
		}
		// The header band is drawn only for a title without a sprite and with the divider on; the
		// body then starts below it.
		if (hasTitle && titleSprite == null && showDivider) {
			g.setClip(headerX, headerY, headerW, h);
			if (GameState2.stateId != 659854) {
				if (headerSprite != null) {
					g.setClip(0, 0, Display2.width, Display2.height);
					headerSprite.draw(g, Display2.width / 2, (h - headerSprite.getHeight()) / 2);
				} else {
					fillGradient(g, headerX, headerY, headerW, h, titleBackgroundColor, alternateTitleBackgroundColor, 2);
				}
			}
			bodyY += h;
			bodyH -= h;
		}
		// The frame surrounds the whole body, the title band included, when the header is inside
		// the menu. Four nested rectangles are drawn, and the second from the inside uses the
		// background colour.
		if (this.bordered) {
			if (!headerAtTop && showDivider) {
				bodyY -= h;
				bodyH += h;
			}
			bodyX -= 4;
			bodyY -= 4;
			bodyW += 8;
			bodyH += 8;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			g.setClip(bodyX, bodyY, bodyW, bodyH);
			g.setColor(255);
			g.drawRect(bodyX, bodyY, bodyW - 1, bodyH - 1);
			g.drawRect(bodyX + 1, bodyY + 1, bodyW - 3, bodyH - 3);
			g.drawRect(bodyX + 3, bodyY + 3, bodyW - 7, bodyH - 7);
			g.setColor(backgroundColor);
			g.drawRect(bodyX + 2, bodyY + 2, bodyW - 5, bodyH - 5);
			g.setClip(clipX, clipY, clipW, clipH);
		}
		int contentTop = y;
		if (this.hasTitle) {
			int textX = headerX + titleX;
			g.setClip(textX, headerY, headerW, titleHeight);
			if (GameState2.stateId == 18 || GameState2.stateId == 24) {
				g.setClip(0, 0, Display2.width, Display2.height);
				titleBarSprite.draw(g, Display2.width / 2, headerY + titleBarSprite.getHeight() / 4);
			}
			int textWidth = titleWidth;
			int imageWidth = titleImageWidth;
			// Index -2 tells paintItemImage and paintItemText to draw the title instead of an
			// item.
			paintItemImage(g, -2, textX, headerY, imageWidth, h);
			paintItemText(g, -2, textX + imageWidth, headerY - 2, textWidth, h);
			contentTop += titleHeight;
		}
		g.setClip(x, contentTop, width, height - titleHeight);
		// A list shorter than its viewport is centred when alignFlags has bit 2 set and pushed to
		// the bottom when it has bit 8 set.
		if (contentHeight < this.viewportHeight) {
			if ((this.alignFlags & 2) != 0) {
				y += (viewportHeight - contentHeight) >> 1;
			} else if ((this.alignFlags & 8) != 0) {
				y += viewportHeight - contentHeight;
			}
		}

		if (align == ALIGN_VERT) {
			for (int i = 0; i < itemCount; i++) {
				int itemX = x + this.leftMargin + itemLayout[i << 2];
				int itemY = this.itemLayout[(i << 2) + 1] - this.scrollOffset;
				int w = this.itemLayout[(i << 2) + 2];
				int height2 = this.itemLayout[(i << 2) + 3];
				// only fully visible items are drawn
				if (itemY >= 0 && itemY + height2 <= this.viewportHeight) {
					// Vertical rows are positioned from the list top minus the scroll offset and
					// clipped to the list area; partly visible rows are skipped by the test above.
					int drawY = itemY + (y + this.listTop);
					g.setClip(x + this.leftMargin, y + this.listTop, this.contentWidth, this.viewportHeight);
					this.paintItem(g, i, itemX, drawY, w, height2, x);
				}
			}
		} else if (align == ALIGN_HORIZ) {
			// Horizontal items are drawn whenever they overlap the viewport at all, and the clip
			// cuts off the part outside it.
			for (int i = 0; i < itemCount; i++) {
				int itemX = this.leftMargin + this.itemLayout[i << 2];
				int itemY = this.listTop + this.itemLayout[(i << 2) + 1] - this.scrollOffset;
				int w = this.itemLayout[(i << 2) + 2];
				int height2 = this.itemLayout[(i << 2) + 3];
				if (itemY + height2 >= this.listTop && itemY < this.listTop + this.viewportHeight) {
					g.setClip(x + this.leftMargin, y + this.listTop, this.contentWidth, this.viewportHeight);
					this.paintItem(g, i, x + itemX, y + itemY, w, height2, x);
				}
			}
		}
		// Arrows are drawn with the caller's clip, because they sit outside the list area.
		if (hasUpArrow()) {
			int arrowX = x + arrowCenterX - (upArrow.getWidth() >> 1);
			int arrowY = y + arrowCenterY - (upArrow.getHeight() >> 1);
			g.setClip(origclipX, origclipY, origclipW, origclipH);
			upArrow.draw(g, arrowX + upArrow.getOffsetX(), arrowY + upArrow.getOffsetY());
		}
		if (hasDownArrow()) {
			int arrowX = x + arrowCenterX - (downArrow.getWidth() >> 1);
			int arrowY = y + downArrowCenterY - (downArrow.getHeight() >> 1);
			g.setClip(origclipX, origclipY, origclipW, origclipH);
			downArrow.draw(g, arrowX + downArrow.getOffsetX(), arrowY + downArrow.getOffsetY());
		}
		g.setClip(origclipX, origclipY, origclipW, origclipH);
		this.lastDrawX = x;
		this.lastDrawY = y;
	}

	/**
	 * Draws the ListMenu at the position set by {@link #setDrawPosition(int, int, int, int)}.
	 * @param g
	 *            the device graphics context
	 */
	public final void paint(Graphics g) {
		paint(g, this.lastX, this.lastY);
	}

	public final void handleKeyEvent(int key, int action) {
		// -1 means no event. Nothing is recorded while an earlier event has not yet been returned
		// by update.
		int event = -1;
		if (!eventPending) {
			switch (action) {
			case 0: {
				// In vertical mode, game keys 52 and 54 step an enabled option item's value down
				// and up, 53 activates, and 50 and 56 move the selection up and down.
				int gameKey = AppUtil.mapKey(key);
				if (align == ALIGN_VERT && selectedIndex != -1 && itemTypes[selectedIndex] == ITEM_OPTIONS
					 && itemFlags[selectedIndex] != ITEM_FLAG_DISABLED) {
					int prevValue = itemValues[selectedIndex];
					if (gameKey == 52) {
						itemValues[selectedIndex]--;
					} else if (gameKey == 54) {
						itemValues[selectedIndex]++;
					}
					// The value wraps within the option count. Example: 3 options with value 0
					// stepped down gives (-1 + 3) % 3 = 2.
					itemValues[selectedIndex] = (itemValues[selectedIndex] + itemValueCounts[selectedIndex])
							 % itemValueCounts[selectedIndex];
					// An event is reported only if the value actually changed.
					if (itemValues[selectedIndex] != prevValue) {
						event = 1;
					}
				}
				if (gameKey == 53 || gameKey == 53 || gameKey == 53) {
					if (align == ALIGN_VERT) {
						if (selectedIndex != -1 && itemFlags[selectedIndex] != ITEM_FLAG_DISABLED) {
							if (itemTypes[selectedIndex] == ITEM_SELECTABLE) {
								event = 1;
							} else if (itemTypes[selectedIndex] == ITEM_OPTIONS) {
								itemValues[selectedIndex] = (itemValues[selectedIndex] + 1)
									 % itemValueCounts[selectedIndex];
								event = 1;
							}
						}
					} else if (keyCodes[0] != -1) {
						// Outside vertical mode, the activate key is reported as a cancel-style
						// event 0 carrying the configured select key code.
						event = 0;
						key = keyCodes[0];
					}
				} else if (gameKey == 50 && align != ALIGN_NONE) {
					// In GameState2.stateId 41, movement keys are ignored while
					// Display2.inputLocked is set.
					if (GameState2.stateId == 41 && Display2.inputLocked) {
						return;
					}
					if (align == ALIGN_VERT) {
						int prevIndex = findPreviousSelectable(selectedIndex);
						if (prevIndex != -1) {
							scrollToItem(prevIndex);
							if (hasUpArrow()) {
								upArrow.setAnimation(1, 1, true);
							}
							resetSelection();
						}
					} else if (align == ALIGN_HORIZ) {
						// A horizontal press starts continuous scrolling. Phase 0 means no step
						// has been taken yet.
						this.scrollMode = SCROLL_UP;
						scrollPhase = 0;
					}
				} else if (gameKey == 56 && align != ALIGN_NONE) {
					if (GameState2.stateId == 41 && Display2.inputLocked) {
						return;
					}
					if (align == ALIGN_VERT) {
						int nextIndex = findNextSelectable(selectedIndex);
						if (nextIndex != -1) {
							scrollToItem(nextIndex);
							if (hasDownArrow()) {
								this.downArrow.setAnimation(1, 1, true);
							}
							resetSelection();
						}
					} else if (align == ALIGN_HORIZ) {
						this.scrollMode = SCROLL_DOWN;
						scrollPhase = 0;
					}
				}
				break;
			}
			case 1:
				// Action 1 stops scrolling at once if a step was taken; otherwise phase 2 lets
				// update take one step first.
				if (this.scrollPhase == 1) {
					this.scrollMode = SCROLL_NONE;
				} else {
					scrollPhase = 2;
				}
				break;
			case 3:
				// Action 3 maps the cancel key code to event 0 and the select key code to event 1
				// on an enabled item, and a select overrides a cancel. Outside vertical mode any
				// key gives event 0.
				if (this.align == ALIGN_VERT) {
					if (key == keyCodes[1]) {
						event = 0;
					}
					if (selectedIndex != -1 && itemFlags[selectedIndex] != ITEM_FLAG_DISABLED && key == keyCodes[0]) {
						if (itemTypes[selectedIndex] == ITEM_OPTIONS) {
							itemValues[selectedIndex] = (itemValues[selectedIndex] + 1)
									 % itemValueCounts[selectedIndex];
						}
						event = 1;
					}
				} else {
					event = 0;
				}
				break;
			default:
				break;
			}
		}
		// eventResult[0] is the event kind. eventResult[1] is the selected item's action for event
		// 1, and the key code otherwise.
		if (event != -1) {
			eventPending = true;
			eventResult[0] = event;
			if (event == 1) {
				eventResult[1] = itemActions[selectedIndex];
			} else {
				eventResult[1] = key;
			}
		}
	}

	public final void handlePointerEvent(int x, int y, int action) {
		// Pointer coordinates are made relative to the origin of the last paint.
		int x2 = x - this.lastDrawX;
		int y2 = y - this.lastDrawY;
		int itemIndex;
		int rowTop;
		int rowHeight;
		if (action == 0) {
			if (contentHeight > viewportHeight) {
				// Each arrow's hit box is twice its size, centred on the arrow. In vertical mode a
				// tap moves the selection as the keys do; in horizontal mode it scrolls until a
				// release, and phase 1 makes the release stop scrolling at once.
				if (hasUpArrow() && x2 >= arrowCenterX - upArrow.getWidth()
						 && x2 < arrowCenterX + upArrow.getWidth() && y2 >= arrowCenterY - upArrow.getHeight()
						&& y2 < arrowCenterY + upArrow.getHeight()) {
					if (align == ALIGN_VERT) {
						itemIndex = findPreviousSelectable(selectedIndex);
						if (itemIndex != -1) {
							scrollToItem(itemIndex);
							if (hasUpArrow()) {
								upArrow.setAnimation(1, 1, true);
							}
							resetSelection();
							return;
						}
					} else {
						this.scrollMode = SCROLL_UP;
						scrollPhase = 1;
					}
					return;
				} else if (hasDownArrow() && x2 >= arrowCenterX - this.downArrow.getWidth()
						 && x2 < arrowCenterX + this.downArrow.getWidth() && y2 >= this.downArrowCenterY
						- this.downArrow.getHeight() && y2 < this.downArrowCenterY + this.downArrow.getHeight()) {
					if (align == ALIGN_VERT) {
						itemIndex = findNextSelectable(selectedIndex);
						if (itemIndex != -1) {
							scrollToItem(itemIndex);
							if (hasDownArrow()) {
								this.downArrow.setAnimation(1, 1, true);
							}
							resetSelection();
							return;
						}
					} else {
						this.scrollMode = SCROLL_DOWN;
						scrollPhase = 1;
					}
					return;
				}
			}
			if (align == ALIGN_VERT) {
				// Only the rows counted in visibleCount can be hit in vertical mode.
				int listHeight = visibleCount * itemHeight;
				if (x2 >= leftMargin && x2 < leftMargin + contentWidth && y2 >= listTop
						 && y2 < listTop + listHeight) {
					for (int i = 0; i < itemCount; i++) {
						rowTop = listTop + itemLayout[(i << 2) + 1] - scrollOffset;
						rowHeight = itemLayout[(i << 2) + 3];
						// Tapping the selected enabled row activates it (an option item also
						// advances its value); tapping any other row only selects it.
						if (y2 >= rowTop && y2 < rowTop + rowHeight) {
							if (selectedIndex == i) {
								if (itemFlags[selectedIndex] != ITEM_FLAG_DISABLED) {
									boolean action2 = false;
									if (itemTypes[i] == ITEM_SELECTABLE) {
										action2 = true;
										if (GameState2.stateId == 41) {
										}
									} else if (itemTypes[i] == ITEM_OPTIONS) {
										itemValues[i] = (itemValues[i] + 1) % itemValueCounts[i];
										action2 = true;
									}
									if (action2) {
										eventPending = true;
										eventResult[0] = 1;
										eventResult[1] = itemActions[i];
										return;
									}
								}
							} else {
								scrollToItem(i);
								resetSelection();
							}
							return;
						}
					}
				}
			}
		} else if (action == 1) {
			scrollMode = SCROLL_NONE;
		}
	}

	public final void scrollToItem(int itemIndex) {
		int maxScroll;
		int centerPosition;
		// The selection becomes the first selectable item at or after itemIndex, wrapping around;
		// if none exists, nothing changes.
		selectedIndex = findNextSelectable(itemIndex - 1);
		if (selectedIndex == -1) {
			return;
		}
		selectScrollTemp = 0;
		selectScrollX = 0;
		selectScrollY = 0;
		if (align == ALIGN_VERT && contentHeight > viewportHeight) {
			// Scroll positions are counted in whole rows. currentpos is clamped so that the
			// selected row lands in the middle of the visible rows, then kept within the content.
			int currentpos = scrollOffset / itemHeight;
			maxScroll = contentHeight / itemHeight;
			// The target row is the selected item's, which may differ from the requested index.
			centerPosition = itemLayout[(selectedIndex << 2) + 1] / itemHeight;
			// Example: 5 visible rows, the selection on row 7 and 10 rows in all. From position 0,
			// max(0, 5) = 5, min(5, 5) = 5, and min(5, 10 - 5) = 5, so rows 5 to 9 show with row 7
			// in the middle.
			currentpos = Math.max(currentpos, centerPosition - (visibleCount >> 1));
			currentpos = Math.min(currentpos, centerPosition - ((visibleCount - 1) >> 1));
			currentpos = Math.max(currentpos, 0);
			currentpos = Math.min(currentpos, maxScroll - visibleCount);
			maxScroll = currentpos;
			maxScroll = maxScroll * itemHeight;
		} else {
			// Non-vertical lists, and lists that fit, scroll back to the top.
			maxScroll = 0;
		}
		scrollOffset = maxScroll;
		selectScrollY = 0;
		selectScrollX = 0;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void setItemValue(int itemIndex, int value) {
		// itemValues exists only after a setItemOptions call since the last reset, and the value
		// is stored without a range check.
		itemValues[itemIndex] = value;
	}

	public final int getItemValue(int itemIndex) {
		return itemValues[itemIndex];
	}

	public static void fillGradient(Graphics g, int x, int y, int width, int height, int colour1,
			int colour2, int scale) {
		// Each band of scale rows takes the colour interpolated for its top row, from colour1 on
		// the first row to colour2 on the last. The last band is cut short to fit the height.
		if (colour1 != colour2) {
			int red = (colour1 >> 16) & 0xff;
			int green = (colour1 >> 8) & 0xff;
			int blue = colour1 & 0xff;
			int redRange = ((colour2 >> 16) & 0xff) - red;
			int greenRange = ((colour2 >> 8) & 0xff) - green;
			int blueRange = (colour2 & 0xff) - blue;
			for (int offset = 0; offset < height; offset += scale) {
				if (offset + scale > height) {
					scale = height - offset;
				}
				// Example: red going from 0 to 255 over 5 rows gives 0, 63, 127, 191 and 255.
				g.setColor(red + offset * redRange / (height - 1), green + offset * greenRange / (height - 1), blue
						+ offset * blueRange / (height - 1));
				g.fillRect(x, y + offset, width, scale);
			}
		} else {
			g.setColor(colour1);
			g.fillRect(x, y, width, height);
		}
	}

	public static String[] wrapTextToFont(String text, MenuFont font, int width) {
		// wrapTextToWidth reads the font from the static wrapFont and clears it when done, so the
		// font must be set right before every call.
		wrapFont = font;
		return wrapTextToWidth(text, width, 0, 0);
	}

	private MenuFont getItemFont(int itemIndex) {
		// A per-item font overrides the menu's default value font.
		return (itemFonts != null && itemFonts[itemIndex] != null) ? itemFonts[itemIndex] : defaultFont;
	}

	public final void setItemFont(int itemIndex, MenuFont font) {
		// The array is allocated lazily at full capacity and stays until the next reset.
		if (itemFonts == null) {
			itemFonts = new MenuFont[itemCount];
		}
		itemFonts[itemIndex] = font;
	}

	/** Moves the marquee offset of a text that is wider than the space it is shown in, back and forth. */
	private void advanceAnimation(int elapsedTime, int textWidth, int visibleWidth) {
		// Only text wider than its space moves. The offset runs from -25 to the overflow plus 25,
		// one pixel every 40 units, and turns around at each end. paintItemText shifts the text
		// only for offsets from 0 up to the overflow, so each end is a pause of 25 steps.
		int endPosition = textWidth - visibleWidth;
		if (endPosition <= 0) {
			animOffset = 0;
			return;
		}
		// Example: text 150 pixels wide in 100 gives an end of 75. The text stops shifted by 50
		// for offsets 50 to 75, a 1000-unit pause.
		endPosition += 25;
		animTimer -= elapsedTime;
		while (animTimer < 0) {
			if (animDirection == 1) {
				animOffset++;
			} else {
				animOffset--;
			}
			if (animOffset > endPosition) {
				animOffset = endPosition;
				animDirection = 0;
			} else if (animOffset < -25) {
				animOffset = -25;
				animDirection = 1;
			}
			animTimer += 40;
		}
	}

	private void paintItem(Graphics g, int itemIndex, int offsetLeft, int offsetTop,
			int maxWidth, int maxHeight, int menuX) {
		boolean skip = false;
		int labelwidth = this.itemWidths[itemIndex];
		int imageWidth = this.itemLabelWidths[itemIndex];
		// Horizontal items with text let paintItemText indent their first lines, so the text is
		// not moved by the image width. A selected vertical row gets the cursor sprite, drawn with
		// a full-screen clip.
		if (align == ALIGN_HORIZ && labelwidth > 0) {
			imageWidth = 0;
		} else if (align == ALIGN_VERT && itemIndex == selectedIndex) {
			g.setClip(0, 0, Display2.width, Display2.height);
			cursorSprite.draw(g, menuX + leftMargin, offsetTop);
		}
		// items with frame durations blink: odd entries are the hidden phases
		int[] frames;
		// Example: durations {300, 100} repeat every 400 units. A counter position of 350 falls in
		// entry 1, so the item is hidden.
		if (itemFrames != null && (frames = itemFrames[itemIndex]) != null) {
			int totalLength = 0;
			for (int i = 0; i < frames.length; i++) {
				totalLength += frames[i];
			}
			int position = frameCounter % totalLength;
			int currentEnd = 0;
			for (int i = 0; i < frames.length; i++) {
				currentEnd += frames[i];
				if (position < currentEnd) {
					skip = (i & 1) == 1;
					break;
				}
			}
		}
		if (skip) {
			return;
		}
		int imageX = offsetLeft;
		int originX = offsetLeft + imageWidth;
		// Right alignment swaps the sides: in vertical mode the image goes to the right of the
		// text; in horizontal mode the text starts at the left edge.
		if ((alignFlags & ALIGN_RIGHT) != 0) {
			if (align == ALIGN_VERT) {
				originX = offsetLeft + maxWidth - labelwidth - imageWidth;
				imageX = originX + labelwidth;
			} else {
				originX = offsetLeft;
				imageX = offsetLeft + maxWidth - this.itemLabelWidths[itemIndex];
			}
		}
		paintItemImage(g, itemIndex, imageX, offsetTop, this.itemLabelWidths[itemIndex], maxHeight);
		paintItemText(g, itemIndex, originX, offsetTop, labelwidth, maxHeight);
		// In GameState2.stateId 43, the check sprite's frame is chosen from the cleared-levels
		// array of the current Display2 mode and selected slot, if that slot's entry is at least
		// this index. It is not drawn while input is locked.
		if (GameState2.stateId == 43) {
			if (Display2.getMode() == 0) {
				if (GameState2.slotsOne[GameState2.selectedSlot] >= itemIndex) {
					checkSprite.setAnimation(((GameState2.clearedLevelsA[10 * GameState2.selectedSlot + itemIndex]) ? 1 : 0), 0, false);
					g.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
					if (!Display2.inputLocked) {
						checkSprite.draw(g, menuX + leftMargin + contentWidth - 8,
										 offsetTop + checkSprite.getOffsetY() + maxHeight / 2 - checkSprite.getHeight() / 2);
					}
				}
			} else if (Display2.getMode() == 1) {
				if (GameState2.slotsTwo[GameState2.selectedSlot] >= itemIndex) {
					checkSprite.setAnimation(((GameState2.clearedLevelsB[10 * GameState2.selectedSlot + itemIndex]) ? 1 : 0), 0, false);
					g.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
					if (!Display2.inputLocked) {
						checkSprite.draw(g, menuX + leftMargin + contentWidth - 8,
										 offsetTop + checkSprite.getOffsetY() + maxHeight / 2 - checkSprite.getHeight() / 2);
					}
				}
			} else if (Display2.getMode() == 2 && GameState2.slotsThree[GameState2.selectedSlot] >= itemIndex) {
				checkSprite.setAnimation(((GameState2.clearedLevelsC[10 * GameState2.selectedSlot + itemIndex]) ? 1 : 0), 0, false);
				g.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
				if (!Display2.inputLocked) {
					checkSprite.draw(g, menuX + leftMargin + contentWidth - 8,
									 offsetTop + checkSprite.getOffsetY() + maxHeight / 2 - checkSprite.getHeight() / 2);
				}
			}
		}
		// The current value selects the option image, the sprite frame and the label. The value
		// area sits at the row's right, or at its left when right-aligned.
		if (this.itemTypes[itemIndex] == ITEM_OPTIONS) {
			int valuesWidth = rightWidths[itemIndex];
			int optionWidth = valueWidths[itemIndex];
			int valueXPos = offsetLeft + maxWidth - valuesWidth - optionWidth;
			if ((alignFlags & ALIGN_RIGHT) != 0) {
				valueXPos = offsetLeft;
			}
			int value = itemValues[itemIndex];

			if (itemOptionImages[itemIndex] != null) {
				Image img = itemOptionImages[itemIndex][value];
				if (img != null) {
					g.drawImage(img, valueXPos + (optionWidth >> 1), offsetTop
							 + (maxHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
				}
			} else if (itemOptionSprites[itemIndex] != null) {
				Sprite sp = itemOptionSprites[itemIndex];
				if (value != sp.getAnimation()) {
					sp.setAnimation(value, -2, true);
				}
				sp.draw(g, valueXPos + sp.getOffsetX() + ((optionWidth - sp.getWidth()) >> 1),
						offsetTop + sp.getOffsetY() + ((maxHeight - sp.getHeight()) >> 1));
			}

			if (itemOptions[itemIndex] != null) {
				MenuFont valueFont = getItemFont(itemIndex);
				int valueFontHeight = valueFont.getHeight();
				String option = itemOptions[itemIndex][value];
				if (option != null) {
					valueFont.drawString(g, option, valueXPos + optionWidth + 5,
							offsetTop + ((maxHeight - valueFontHeight) >> 1), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void paintItemImage(Graphics g, int itemIndex, int offsetLeft, int offsetTop,
			int width, int height) {
		// -2 selects the title's image and sprite instead of an item's.
		boolean imageOffset = itemIndex == -2;
		int imageLine;
		// Frame 0 is normal, 1 selected and 2 for any non-zero flag. An option item whose value is
		// 0 uses frame 3 instead, so its image array needs four entries. Horizontal items and the
		// title always use frame 0.
		if (!imageOffset && align != ALIGN_HORIZ) {
			if (itemFlags[itemIndex] == 0) {
				imageLine = (selectedIndex == itemIndex) ? 1 : 0;
			} else {
				imageLine = 2;
			}
			if (itemTypes[itemIndex] == ITEM_OPTIONS && itemValues[itemIndex] == 0) {
				imageLine = 3;
			}
		} else {
			imageLine = 0;
		}
		Image img = null;
		if (imageOffset) {
			img = titleImage;
		} else if (itemImages[itemIndex] != null) {
			img = itemImages[itemIndex][imageLine];
		}
		if (img != null) {
			int imagex = offsetLeft + ((width - img.getWidth()) >> 1);
			int imagey = offsetTop;
			// A horizontal image is centred over the lines it indents when the text continues
			// below them; otherwise it stays at the top. Example: 3 lines of 14 give 40 pixels, so
			// a 30-pixel image moves down 5.
			if (!imageOffset && align != ALIGN_VERT) {
				if (itemLines[itemIndex] != null
						&& itemLines[itemIndex].length > itemLineCounts[itemIndex]) {
					int size = itemLineCounts[itemIndex] * (itemFontHeight + 2) - 2;
					if (img.getHeight() > size) {
						size += 2;
					}
					imagey += ((size - img.getHeight()) >> 1);
				}
			} else {
				imagey += ((height - img.getHeight()) >> 1);
			}
			g.drawImage(img, imagex, imagey, Graphics.TOP | Graphics.LEFT);
		}
		Sprite sp;
		if (imageOffset) {
			sp = titleSprite;
		} else {
			sp = itemSprites[itemIndex];
		}
		if (sp != null) {
			// Changing the animation only when it differs keeps a sprite's frame timing from
			// restarting every paint.
			if (imageLine != sp.getAnimation()) {
				sp.setAnimation(imageLine, -2, true);
			}
			int spx = offsetLeft + ((width - sp.getWidth()) >> 1);
			int spy = offsetTop;
			if (!imageOffset && align != ALIGN_VERT) {
				if (itemLines[itemIndex] != null && itemLines[itemIndex].length > itemLineCounts[itemIndex]) {
					int size = itemLineCounts[itemIndex] * (itemFontHeight + 2) - 2;
					if (sp.getHeight() > size) {
						size += 2;
					}
					spy += ((size - sp.getHeight()) >> 1);
				}
			} else {
				spy += ((height - sp.getHeight()) >> 1);
			}
			sp.draw(g, spx + sp.getOffsetX(), spy + sp.getOffsetY());
		}
	}

	private void paintItemText(Graphics g, int itemIndex, int offsetLeft, int offsetTop, int maxWidth, int maxHeight) {
		String[] lines;
		if (itemIndex == -2) {
			lines = titleLines;
		} else {
			lines = itemLines[itemIndex];
		}
		if (lines == null) {
			return;
		}
		// Text starts 5 pixels inside its box, half of the 10-pixel margin added in layout.
		offsetLeft += 5;
		int fontHeight = this.itemFontHeight;
		MenuFont font = this.itemFont;
		if (itemIndex == -2) {
			fontHeight = titleFontHeight;
			font = titleFont;
		} else if (align == ALIGN_VERT) {
			font = getItemFont(itemIndex);
			fontHeight = font.getHeight();
		}
		if (itemIndex != -2 && align == ALIGN_HORIZ) {
			int lineHeight = fontHeight + 2;
			int startY = offsetTop;
			int clipY = g.getClipY();
			int clipHeight = g.getClipHeight();
			// only the lines inside the clip are drawn
			int firstLine = 0;
			if (startY < clipY) {
				firstLine = (clipY - startY) / lineHeight;
			}
			int remaining = clipY + clipHeight - (startY + firstLine * lineHeight);
			int lastLine = Math.min(firstLine + (remaining == 0 ? 0 : (remaining - 1) / lineHeight + 1),
					itemLines[itemIndex].length);

			int imageWidth = 0;
			int imagelines = 0;
			if (align == ALIGN_HORIZ) {
				imageWidth = itemLabelWidths[itemIndex];
				imagelines = itemLineCounts[itemIndex];
			}
			int flags = this.alignFlags;
			for (int lineIndex = firstLine; lineIndex < lastLine; lineIndex++) {
				String line = this.itemLines[itemIndex][lineIndex];
				int x = offsetLeft;
				int y = startY + lineHeight * lineIndex;
				// Lines beside the image are pushed past the image column, or placed left of it
				// when right-aligned.
				if (lineIndex < imagelines) {
					if ((flags & ALIGN_RIGHT) != 0) {
						x += maxWidth - font.stringWidth(line) - 5 - imageWidth;
					} else {
						x += imageWidth;
					}
				} else if ((flags & ALIGN_CENTER) != 0) {
					x += ((maxWidth - font.stringWidth(line)) >> 1) - 5;
				} else if ((flags & ALIGN_RIGHT) != 0) {
					x += maxWidth - font.stringWidth(line) - 5;
				}
				font.drawString(g, line, x, y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			int startY = offsetTop + ((maxHeight - fontHeight) >> 1);
			int stringWidth = font.stringWidth(lines[0]);
			// A single line that fits within its width minus the margin is drawn as is; a longer
			// one is clipped and shifted by its marquee offset.
			boolean printOnce = stringWidth <= maxWidth - 10;
			int originalclipX = g.getClipX();
			int originalclipY = g.getClipY();
			int originalclipW = g.getClipWidth();
			int originalclipH = g.getClipHeight();
			if (!printOnce) {
				int clipRight = originalclipX + originalclipW;
				int clipBottom = originalclipY + originalclipH;
				// The clip is the intersection of the caller's clip and the text box; the max
				// calls keep width and height from going negative.
				int left = Math.max(originalclipX, offsetLeft);
				int top = Math.max(originalclipY, offsetTop);
				g.setClip(left, top, Math.max(left, Math.min(clipRight, offsetLeft + (maxWidth - 10))) - left,
						Math.max(top, Math.min(clipBottom, offsetTop + maxHeight)) - top);
				if (itemIndex == -2) {
					if (titleScrollOffset >= 0) {
						offsetLeft -= Math.min(stringWidth - (titleWidth - 10), titleScrollOffset);
					}
				} else if (itemIndex == selectedIndex && selectScrollX >= 0) {
					offsetLeft -= Math.min(stringWidth - (itemWidths[itemIndex] - 10), selectScrollX);
				}
			}
			font.drawString(g, lines[0], offsetLeft, startY, Graphics.TOP | Graphics.LEFT);
			g.setClip(originalclipX, originalclipY, originalclipW, originalclipH);
		}
	}

	private void resetSelection() {
		// The select key is queued again unless the selected item's flag is ITEM_FLAG_DISABLED;
		// the cancel key is always queued if set.
		AppUtil.clearInput();
		int selectableFlags = 0;
		if (itemFlags != null && selectedIndex < itemFlags.length && selectedIndex != -1) {
			selectableFlags = itemFlags[selectedIndex];
		}
		if (keyCodes[0] != -1 && selectableFlags != ITEM_FLAG_DISABLED) {
			AppUtil.queueCommand(keyCodes[0], 0);
		}
		if (keyCodes[1] != -1) {
			AppUtil.queueCommand(keyCodes[1], 0);
		}
		// Horizontal lists return to the top, and the selected item's marquee timer restarts.
		if (align == ALIGN_HORIZ) {
			scrollOffset = 0;
		}
		selectScrollTemp = 0;
	}

	private int findNextSelectable(int itemIndex) {
		if (itemCount == 0) {
			return -1;
		}
		// Each slot is checked once, starting after itemIndex and wrapping, so itemIndex itself is
		// checked last. Example: 4 items starting from 2 check 3, 0, 1 and 2; -1 starts at 0.
		for (int i = itemCount; i > 0; i--) {
			itemIndex = (itemIndex + 1) % itemCount;
			if (isSelectable(itemIndex)) {
				return itemIndex;
			}
		}
		return -1;
	}

	private int findPreviousSelectable(int itemIndex) {
		if (itemCount == 0) {
			return -1;
		}
		// -1 is treated as 0, so the first candidate is the last item. Example: 4 items starting
		// from 1 check 0, 3, 2 and 1.
		if (itemIndex == -1) {
			itemIndex = 0;
		}
		for (int i = itemCount; i > 0; i--) {
			itemIndex = (itemIndex + itemCount - 1) % itemCount;
			if (isSelectable(itemIndex)) {
				return itemIndex;
			}
		}
		return -1;
	}

	private boolean isSelectable(int itemIndex) {
		// Only selectable and option items can hold the selection; unused slots and other types
		// are passed over.
		return itemTypes[itemIndex] == ITEM_SELECTABLE || itemTypes[itemIndex] == ITEM_OPTIONS;
	}

	private static String[] wrapTextToWidth(String string, int maxWidth, int imageWidth, int imageLines) {
		// A word longer than the line breaks after its last '.' or '/' that fits.
		char[] splitSymbols = new char[]{'.', '/'};
		// Fonts without glyph tables that need padding get 2 pixels less per line.
		maxWidth -= (wrapFont.glyphs == null && wrapFont.needsPadding) ? 2 : 0;
		int lineStart = 0;
		int paraEnd = 0;
		int length = string.length();
		Vector wrappedLines = new Vector();
		int lineCount = 0;
		// An empty string gives one empty line.
		if (string.length() == 0) {
			wrappedLines.addElement(string);
		}
		while (paraEnd < length) {
			// Paragraphs end at the two-character sequence of a backslash and 'n', not at a
			// newline character.
			paraEnd = string.indexOf("\\n", lineStart);
			if (paraEnd == -1) {
				paraEnd = length;
			}
			for (boolean endOfPara = false; !endOfPara;) {
				int lineEnd = lineStart;
				int currentWidth = 0;
				int splitPoint = -1;
				int maxWidth2 = maxWidth;
				// The first imageLines lines are narrowed by the image indent.
				if (lineCount < imageLines) {
					maxWidth2 -= imageWidth;
				}
				// The loop stops one character past the limit, so currentWidth may exceed
				// maxWidth2 here and the overflowing character is stepped back below. It always
				// takes at least one character, even when none fits.
				while ((currentWidth <= maxWidth2 || lineEnd == lineStart) && lineEnd < paraEnd) {
					// The width is taken from the glyph table plus letter spacing, or from the
					// system font if there is no table. splitPoint records the position just after
					// the last space.
					char ch = string.charAt(lineEnd);
					currentWidth += (wrapFont.glyphs != null)
							 ? (wrapFont.glyphWidths[wrapFont.glyphIndex(ch)] + wrapFont.letterSpacing)
							 : wrapFont.font.charWidth(ch);
					lineEnd++;
					if (ch == ' ') {
						splitPoint = lineEnd;
					}
				}
				// The whole remaining paragraph fits, or is at most one character, so this is its
				// last line.
				if (lineEnd == paraEnd && (currentWidth <= maxWidth2 || lineEnd <= lineStart + 1)) {
					endOfPara = true;
				} else if (splitPoint != -1) {
					// The line ends before the last space, and the step below moves the next
					// line's start past that space.
					lineEnd = splitPoint - 1;
				} else if (lineEnd > lineStart + 1) {
					// No space was seen: drop the character that overflowed and look back for a
					// '.' or '/' to break after, keeping that symbol on this line. A lone
					// character that overflows stays, so every line makes progress.
					lineEnd--;
					boolean found = false;
					for (int i = lineEnd; i > lineStart && !found; i--) {
						char ch = string.charAt(i);
						int j = splitSymbols.length;
						while (--j >= 0 && !found) {
							if (ch == splitSymbols[j]) {
								lineEnd = i + 1;
								found = true;
							}
						}
					}
				}
				// Each line is a substring, so it shares nothing with the layout arrays except the
				// string itself.
				wrappedLines.addElement(string.substring(lineStart, lineEnd));
				lineCount++;
				// skip the two characters of the line break marker
				if (endOfPara && lineEnd < length) {
					// Ending a paragraph skips its two-character marker; ending at a space skips
					// the space.
					lineEnd += 2;
				} else if (splitPoint != -1) {
					lineEnd++;
				}
				lineStart = lineEnd;
			}
		}
		String[] wrappedStrings = new String[wrappedLines.size()];
		for (int i = 0; i < wrappedStrings.length; i++) {
			wrappedStrings[i] = (String) wrappedLines.elementAt(i);
		}
		// wrapFont is cleared after every call, so a caller that forgets to set it fails on its
		// next wrap.
		wrapFont = null;
		return wrappedStrings;
	}

	public final void releaseResources() {
		// Clearing each slot releases its sprites. The title sprite is released too, but its
		// reference stays in place.
		if (itemTypes != null) {
			for (int i = 0; i < itemCount; i++) {
				clearItem(i);
			}
		}
		if (titleSprite != null) {
			titleSprite.release();
		}
	}

	public final void setItemFrames(int index, int[] frames) {
		// Even entries are visible durations and odd entries hidden ones, measured in update's
		// delta units and cycled by frameCounter.
		if (itemFrames == null) {
			itemFrames = new int[itemCount][];
		}
		itemFrames[index] = frames;
	}

	public final int getAlignment() {
		return align;
	}

	public final void clearScrollMode() {
		scrollMode = SCROLL_NONE;
	}

	public static void loadSprites() {
		// The shared sprites are created once and reused by every menu. paint draws cursorSprite
		// without a null check, so this must run before a vertical menu is painted.
		if (backgroundSprite == null) {
			backgroundSprite = new Sprite(SpriteCache.createSprite(1900555, true), false);
		}
		if (selectionSprite == null) {
			selectionSprite = new Sprite(SpriteCache.createSprite(-1, true), false);
		}
		// The dot sprites are created anew on every call.
		int[] dotIds = {-1, -1, -1, -1};
		dotSprites = new Sprite[4];
		for (int i = 0; i < 4; i++) {
			dotSprites[i] = new Sprite(SpriteCache.createSprite(dotIds[i]), true);
		}
		if (arrowSprite == null) {
			arrowSprite = new Sprite(SpriteCache.createSprites(new int[]{1441829, 1441823}, true), false);
		}
		if (headerSprite == null) {
			headerSprite = new Sprite(SpriteCache.createSprite(1441836, true), false);
		}
		if (titleBarSprite == null) {
			titleBarSprite = new Sprite(SpriteCache.createSprite(-1, true), false);
		}
		if (shadowSprite == null) {
			shadowSprite = new Sprite(SpriteCache.createSprite(-1, true), false);
		}
		if (cursorSprite == null) {
			cursorSprite = new Sprite(SpriteCache.createSprite(1900557, true), false);
		}
		if (checkSprite == null) {
			checkSprite = new Sprite(SpriteCache.createSprites(new int[]{1441812, 1441813}, true), false);
		}
	}

	public final int getTitleHeight() {
		return this.titleHeight;
	}

	private static final int ALIGN_VERT = 0;
	private static final int ALIGN_HORIZ = 1;
	private static final int ALIGN_NONE = 101;
	/**
	 * These are flags for alignFlags and titleAlign, tested with &. ALIGN_CENTER shares its value
	 * with ALIGN_HORIZ, but that one is only compared with align.
	 */
	private static final int ALIGN_CENTER = 1;
	private static final int ALIGN_RIGHT = 4;
	private static final int ITEM_UNUSED = -1;
	private static final int ITEM_SELECTABLE = 0;
	private static final int ITEM_OPTIONS = 5;
	private static final int ITEM_FLAG_DISABLED = 1;
	private static final int SCROLL_NONE = 0;
	private static final int SCROLL_DOWN = 1;
	private static final int SCROLL_UP = 2;

	/**
	 * Shared templates that reset copies into upArrow and downArrow.
	 */
	public static Sprite upArrowSource;
	private static Sprite downArrowSource;
	private Sprite upArrow;
	private Sprite downArrow;
	/**
	 * Pixels reserved above and below the list for the arrows, set by setArrowSources.
	 */
	private static int upArrowHeight;
	private static int downArrowHeight;

	/**
	 * SCROLL_NONE, SCROLL_UP or SCROLL_DOWN. update scrolls a horizontal list only while this is
	 * not SCROLL_NONE.
	 */
	private int scrollMode;
	private int scrollOffset;
	private int scrollAccumulator;
	private int contentHeight;
	private int arrowCenterX;
	private int arrowCenterY;
	private int downArrowCenterY;
	/**
	 * 0 means pressed but not yet scrolled, 1 means scrolled at least once, and 2 means released
	 * before the first step.
	 */
	private int scrollPhase;
	/** Current marquee offset of the text being scrolled. */
	private int animOffset;
	/**
	 * 1 moves the marquee offset forward and 0 moves it back.
	 */
	private int animDirection;
	/**
	 * Time left before the next one-pixel marquee step; it may start high to delay the first step.
	 */
	private int animTimer;

	private static MenuFont headerFont;
	private static MenuFont bodyFont;
	private MenuFont titleFont;
	private int titleFontHeight;
	private MenuFont itemFont;
	private int itemFontHeight;
	private MenuFont defaultFont;
	private int defaultFontHeight;
	/**
	 * Static font used by wrapTextToWidth; the callers set it and the wrap clears it.
	 */
	private static MenuFont wrapFont;
	private MenuFont[] itemFonts;
	private int style;
	private boolean hasBackground;
	private boolean bordered;
	private boolean headerAtTop;
	private boolean showDivider;
	private int backgroundColor;
	private int alternateBackgroundColor;
	private int titleBackgroundColor;
	private int alternateTitleBackgroundColor;

	private boolean autoScroll;
	private int padding;
	private int verticalPadding;
	private int screenWidth;
	private int screenHeight;
	private int softKeyHeight;

	/** Layout. */
	private int align;
	/**
	 * Position used by paint(Graphics), set by setDrawPosition.
	 */
	private int lastX;
	private int lastY;
	private int width;
	private int height;

	private int itemCount;
	/**
	 * Set by the input handlers and cleared when update returns the event.
	 */
	private boolean eventPending;
	/**
	 * [0] is the event kind (0 or 1); [1] is an item action or a key code.
	 */
	private final int[] eventResult = new int[2];
	/**
	 * Screen origin of the last paint, used to turn pointer coordinates into menu coordinates.
	 */
	private int lastDrawX;
	private int lastDrawY;

	/** Key codes used for select and cancel. */
	private final int[] keyCodes = new int[2];

	/** Items. */
	private boolean hasTitle;
	private int titleAlign;
	private int titleScrollOffset;
	private int titleScrollDirection;
	private int titleScrollTimer;
	private String title;
	private String[] titleLines;
	private Image titleImage;
	private Sprite titleSprite;
	private int titleX;
	private int titleHeight;
	private int titleWidth;
	private int titleImageWidth;
	private int leftMargin;
	private int listTop;
	private int contentWidth;
	private int viewportHeight;
	private int alignFlags;
	private int[] itemTypes;
	/**
	 * Four ints per item at i << 2: x offset in the content, y offset in the list, width and
	 * height.
	 */
	private int[] itemLayout;
	/**
	 * The number of leading text lines that each horizontal item's graphic indents.
	 */
	private int[] itemLineCounts;
	/**
	 * Text width of each item including its 10-pixel margin; this is also the width used by the
	 * marquee.
	 */
	private int[] itemWidths;
	/**
	 * Width of each item's image column, including its 10-pixel gap.
	 */
	private int[] itemLabelWidths;
	private Image[][] itemImages;
	private Sprite[] itemSprites;
	private String[] itemLabels;
	/**
	 * Wrapped or single-line text for each item, filled from itemLabels by the first real layout.
	 */
	private String[][] itemLines;
	private int selectedIndex;
	private int[] itemFlags;
	private int[] itemActions;
	private int visibleCount;
	private int itemHeight;
	/**
	 * Marquee offset, direction and timer of the selected item's text; scrollToItem resets them.
	 */
	private int selectScrollX;
	private int selectScrollY;
	private int selectScrollTemp;
	/**
	 * Width of each option item's widest label plus 10.
	 */
	private int[] rightWidths;
	/**
	 * Width of each option item's widest graphic plus 10.
	 */
	private int[] valueWidths;
	private int[] itemValues;
	/**
	 * The number of values each option item cycles through, the divisor for every wrap.
	 */
	private int[] itemValueCounts;
	private String[][] itemOptions;
	private Image[][] itemOptionImages;
	private Sprite[] itemOptionSprites;

	/** Index = itemIndex. Value = array of animation frame durations. */
	private int[][] itemFrames;
	/** Simple counter incrementing based on update(). */
	private int frameCounter;

	/**
	 * Decorative sprites shared by all menus, created by loadSprites.
	 */
	private static Sprite backgroundSprite;
	private static Sprite[] dotSprites;
	private static Sprite selectionSprite;
	private static Sprite arrowSprite;
	private static Sprite headerSprite;
	private static Sprite titleBarSprite;
	private static Sprite shadowSprite;
	private static Sprite cursorSprite;
	private static Sprite checkSprite;
}
