/*
 * Lays out and paints a scrolling grid of icon cells and text labels on a MIDP Graphics, with an
 * optional word-wrapped title above it. The constructor stores the labels, works out the page
 * count from item count and columns, wraps the title to the grid width, selects the first cell and
 * makes itself the static focused grid. draw only paints a selection frame while its grid is the
 * focused one. On each call draw advances an animation counter and paints the background for the
 * current game state, the title lines and then every visible row starting at scrollRow.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemGrid {
	public int top, left;
	int scrollRow;
	public int iconFrame;
	public int rows, columns, scale = 1;
	public String[] labels;
	public String[] tooltips;
	public Image[] icons;
	public byte layoutMode=0;
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	int selectedIndex = -1;
	int pageCount;
	public int cellWidth, cellHeight;
	public boolean enabled = true;
	int normalColor=0x00FFFFFF;
	public static int highlightLevel;
	public int itemCount;
	public boolean clipContent;
	int scrollOffset;// 滚动偏移
	int animTick;// 动画计时器步进
	public boolean drawBackground = true;
	boolean visible;
	int gap = 2;
	static ItemGrid focused;
	boolean blinking;
	boolean autoCenter=true;
	public ItemGrid(String title, String[] labels, int x, int y, int rows, int cols, int size) {
		this.labels = labels; int len = 0;
		if (this.labels != null) len = this.labels.length;
		setLayout(len, x, y, rows, cols);
		this.cellWidth = size;
		// Title wrapping uses gridWidth(), so columns and cellWidth must already be set; lines are
		// wrapped 16 pixels narrower than the grid.
		if (title != null)
			lines = GameMain.wrapText(title, gridWidth() - 16);

		try {
			reset();
		} catch (Exception e) {
		    GameMain.logException(e);}
		
		activate();
	}

	public void centerX(){
		left=(GameMain.screenWidth-gridWidth())>>1;
	}
	public void centerY(){
		top=(GameMain.gameAreaHeight-gridHeight())>>1;
	}
	public int gridWidth() {
		return cellWidth * columns;
	}

	/**
	 * Title lines count 14 pixels each, plus 16 of padding; two rows with a two-line title give
	 * 22*2+28+16 = 88.
	 */
	public int gridHeight() {
		int titleHeight = 0;
		if (lines != null)
			titleHeight = 14 * lines.length;
		return cellHeight * rows + titleHeight + 16;
	}
	int []cellX;
	int []cellY;
	int []cellW;
	int []cellH;
	public String[]lines=null;
	/** 设置位置、行列数，并计算页数 */
	private void setLayout(int count, int x, int y, int rows, int cols) {
		this.left = x;
		this.top = y;
		this.rows = rows;
		this.columns = cols;
		this.cellHeight = 22;
		this.itemCount = count;
		// Rounds up: 7 items in 3 columns give 2, and since 6 < 7 this becomes 3 pages. A columns
		// value of zero makes this division throw.
		pageCount = itemCount / columns;
		if (pageCount * columns < itemCount) {
			pageCount += 1;
		}
	}

	public void reset() {
		scrollRow = 0;
		selectedIndex = 0;
	}

	public void activate() {
		focused = this;
		setVisible(true);
	}

	public void setVisible(boolean b) {
		if(autoCenter)centerX();
		visible = b;
	}
	public void draw(Graphics g) {
		if (!visible)
			return;
		// The counter feeds animTick%255 as the red and green of a blinking focus frame, giving a
		// pulsing yellow.
		animTick += 70;
		if (animTick > 10000)
			animTick = 0;
		
		// Vertical space reserved for the title: 14 pixels per line plus 2, or none without a
		// title.
		int top_space = (lines == null) ? 0 : (lines.length * 14 + 2);
		if (drawBackground) {
			
			int padding = 8;
			if(rows==0||columns==0||labels==null)padding = 6;
			
			 
			if (GameMain.gameState==14){ 
				// Shifts the origin 30 pixels down for everything drawn after it in this call,
				// cells and labels included.
				g.translate(0, 30);
				if(GameMain.bigHeadImage!=null&&iconFrame>=0){ //小头像
					// Picks portrait number iconFrame from a strip at 29-pixel steps and draws it
					// near the left or right screen edge.
					GameMain.drawRegion(g, GameMain.bigHeadImage, iconFrame * 29, 
							0, 30, 30, 0, (GameMain.portraitLeft?0:GameMain.screenWidth - 40)+4, top-40,0);
					}	
			GameMain.drawFrame(g, left-10, top - 8, cellWidth * columns + 16, top_space + cellHeight * rows+4+padding);
	
				// 下一步箭头
				GameMain.drawRegion(g, GameMain.okImage, ((GameMain.frameTick&7) / 4)
						* 13, 0, 13, 13, 0, left + cellWidth * columns - 12,
						top - 15 + top_space + cellHeight * rows+4+padding-8, Graphics.TOP|Graphics.LEFT);
			} else {
				GameMain.drawFrame(g, 0, 0, 240, 208);
				GameMain.drawImageIfPresent(g, GameMain.touchImage, 0, 208);
			}
		}
		if (lines != null) {
			g.setColor(0x00FFFFFF);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], left + 8,  top + i * 13+5, Graphics.TOP|Graphics.LEFT);
			}
		}
		if (clipContent)
			g.setClip(left, top + 3, gridWidth(), gridHeight() - 6);
		int offset = 0;
		// 绘制格子文本
		int cellXX,cellYY;
		for (int y = scrollRow; y < scrollRow + rows; y += 1) {
			for (int x = 0; x < columns; x += 1) {
				cellXX=left + cellWidth * x+offset;
				cellYY=top+cellHeight*(y-scrollRow)+offset;
				// Uses the absolute row, so with scrollRow 1 and 3 columns, cell x=2 maps to index
				// 5.
				int index = y * columns + x;
		 
				if (icons != null) {
					if (index < icons.length) {
						// With no preset coordinates, cells follow the uniform grid; otherwise
						// cellX, cellY, cellW and cellH are looked up by row y, not by index.
						if(cellX==null){//网格模式
							g.setColor(0);//背影
							g.fillRect(cellXX+offset+5, cellYY+top_space - scrollOffset+5,
							cellWidth-gap, cellHeight-gap);
							if(icons[index]!=null)
							GameMain.drawImageIfPresent(
									g,icons[index], cellXX+offset+5+((cellWidth-icons[index].getWidth()-1) >> 1), 
									cellYY+top_space - scrollOffset+5+((cellHeight - icons[index].getHeight()-1) >> 1));
							if (selectedIndex == index && ItemGrid.focused == this) {
								if (blinking) {g.setColor( animTick%255,animTick%255, 0x00);} 
								else g.setColor(0x00FFFF00);
								g.drawRoundRect(cellXX+offset +4,cellYY+top_space - scrollOffset+4, 
									cellWidth, cellHeight, 3, 3);//焦点框，会闪烁
							}
						}
						else {//预设坐标模式
							if(icons[index]!=null)
							GameMain.drawImageIfPresent(g,icons[index],
									 cellX[y]+((cellW[y] -icons[index].getWidth()-1)>>1) +1,
									 cellY[y]+((cellH[y] -icons[index].getHeight())>>1) +1 );
							if (selectedIndex == index && ItemGrid.focused == this) {
								if (blinking) {
									g.setColor( animTick%255,animTick%255, 0x00);
									g.drawRoundRect(cellX[y]-1,cellY[y]-1, 
											cellW[y]+2, cellH[y]+2, 3, 3);
								}
								else g.setColor(0x00FFFF00); 
								g.drawRoundRect(cellX[y],cellY[y], 
									cellW[y], cellH[y], 3, 3);//焦点框，会闪烁
							}
						}
					}
				} 
				
				if (labels != null) {
					int labelOffsetX=0;
					if (clipContent)
						g.setColor(0xFF0000);
					else
						g.setColor(0x998000);// 格子文本
					
					if(layoutMode==1){
						labelOffsetX=(cellWidth*columns-GameMain.stringWidth(
						labels[index],GameMain.smallFont)-10)>>1;
					}
					// The colors chosen above are always replaced here; the label matching
					// GameMain.menuIndex turns red and raises highlightLevel, capped at 2.
					if (GameMain.menuIndex == index) {
						g.setColor(0xFF0000);
						if(highlightLevel<2)highlightLevel++;
					}
					else g.setColor(normalColor);
					// A disabled grid draws every label white, overriding the highlight.
					if (!enabled)
						g.setColor(0xFFFFFF);
					
					// Each label is drawn at the same screen-centered x, whatever its column.
					g.drawString(labels[index], (GameMain.screenWidth-cellWidth)>>1,
								cellYY + top_space - scrollOffset+2, Graphics.TOP|Graphics.LEFT); 
				}

				// 显示选中项的Tooltips
				if (selectedIndex == y * columns + x && tooltips != null) {
					// The tooltip sits 16 pixels above its cell's top edge, measured past the
					// title space.
					GameMain.drawOutlinedText(g,tooltips[y * columns + x], cellXX,
							cellYY + top_space - 16, 0,0xFFFFFF);
				}
			}
		}
		// Restores the full game-area clip that clipContent may have narrowed.
		g.setClip(0, 0, GameMain.screenWidth, GameMain.gameAreaHeight);
	}
}
