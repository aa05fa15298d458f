package DalbeLio.Icebricks;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game field screen. Each run() call draws one frame and queues the next one with
 * Display.callSerially. Key handlers change the grid, and settleField() settles it after each
 * explosion.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private final Icebricks icebricks;
    
    private final Random random=new Random();
    private int w,h;
    
    private int curx,cury;
    
    private Image brickImage = null;
    private Image burstImage= null;
    private int    burstFrame = 0;
    private Image cursor=null;
    private int cursorGlyph=0;
    private Image background=null;
    private Image frame=null;
    private Image digits=null;
    private Image backdrop=null;
    private int rows;
    private int startColumns;
    private int columns=startColumns;
    private int cellSize;
    private int cursorSize=26;
    private int cursorOffsetX;
    private int cursorOffsetY;
    /**
     * Indexed grid[column][row], with column below columns and row below rows. A value from 1 to
     * colours is a brick colour, 0 is a removed brick showing the explosion, and -1 is an empty
     * cell.
     */
    private int[][] grid;
    private boolean levelOver=false;
    private boolean fieldShown=true;
    private int backgroundIndex=0;
    private final String[] backgroundFiles={"/bg1.png","/bg2.png","/bg3.png"};
    private final String[] burstFiles={"/bursts1.png","/bursts2.png","/bursts3.png"};
    /**
     * The per-level tables are indexed by level 1..3, and entry 0 is unused. Level 1 gives 8
     * columns of 9 rows with 20 px cells (160x180 px). Level 3 gives 16x18 cells of 10 px, the
     * same area.
     */
    private final int[] rowCounts={0,9,12,18};   
    private final int[] columnCounts={0,8,11,16};   
    private final int[] cellSizes={0,20,15,10};             
    private final int[] cursorOffsetsX={0,8,6,4};                
    private final int[] cursorOffsetsY={0,-10,-14,-18};
    private final int[] fieldTops={0,20,20,20};
    private Vector finishKeys;
    private Vector creditsKeys;
    private int creditsColumn= 0, creditsRow= 0, creditsChar= 0, creditsFrame= 0;
    public boolean creditsShown=false;
    private boolean removed=false;
    
    public GameCanvas(final Icebricks icebricks)
    {
        this.icebricks = icebricks;
        setFullScreenMode(true);
        init();
    }
    
    private final void init()
    {
        w=getWidth();
        h=getHeight();

        finishKeys= new Vector();
        creditsKeys= new Vector();

        try{frame =   Image.createImage("/frame.png");
            cursor = Image.createImage("/cursors.png");
            digits = Image.createImage("/digits.png");
            // Off-screen 176x220 buffer holding the frame and the level background, so paint()
            // restores the whole backdrop with one drawImage.
            backdrop =Image.createImage(176,220);                    
            Graphics g;
            g=backdrop.getGraphics();
            g.drawImage(frame, 0,0,Graphics.LEFT|Graphics.TOP);
            // The frame now lives in backdrop, so the source image is dropped.
            frame=null;
        }
        catch(IOException ioe){ }
        return;
    }
    
    public final void startLevel()
    {
        creditsShown= false;
        levelOver = false;
        fieldShown = true;
        finishKeys.removeAllElements();
        creditsKeys.removeAllElements();
        // The background cycles 0, 1, 2, 0, ... on each new level.
        if(backgroundIndex==2)backgroundIndex=0; else backgroundIndex++;
        try{
            // The burst file table has no unused entry 0, hence level-1.
            burstImage = Image.createImage(burstFiles[(Icebricks.getInstance().level)-1]);      
            background = Image.createImage(backgroundFiles[backgroundIndex]);
            Graphics g;
            g=backdrop.getGraphics();
            g.drawImage(background, 8, 26, Graphics.LEFT|Graphics.TOP);
            background = null;
            brickImage = null;
            brickImage = Image.createImage("/brs.png");           
        }
        catch(IOException ioe){System.out.println(this.getClass().getName() + ": "+ ioe.toString());
        }
        rows = rowCounts[(Icebricks.getInstance().level)];
        // columns shrinks as empty columns close up; startColumns keeps the starting width.
        columns = startColumns = columnCounts[(Icebricks.getInstance().level)];
        cellSize = cellSizes[(Icebricks.getInstance().level)];    
        cursorOffsetX=cursorOffsetsX[(Icebricks.getInstance().level)];                   
        cursorOffsetY=cursorOffsetsY[(Icebricks.getInstance().level)];
        grid = new int[columns][rows]; 
        
        // The cursor starts mid-field, e.g. column 4, row 4 on level 1.
        curx=columns/2; cury=rows/2;
        for(int x=0;x<columns;x++)for(int y=0;y<rows;y++)
            grid[x][y]=(Math.abs( random.nextInt()) )% Icebricks.getInstance().colours+1;
        
        // avoid three equal bricks in a row at the start
		for (int x= 1; x < columns - 1; x++)
		{
			for (int y= 0; y < rows; y++)
			{
				int value= (Math.abs(random.nextInt())) % Icebricks.getInstance().colours + 1;
				if (grid[x][y] == grid[x - 1][y] && grid[x][y] == grid[x + 1][y])
				{
					// This ends only when colours is at least 2. LevelForm always sets at least
					// 2.
					while (value == grid[x][y])
						value= (Math.abs(random.nextInt())) % Icebricks.getInstance().colours + 1;
					grid[x][y]= value;
				}
			}
		}
		for (int x= 0; x < columns; x++)
		{
			for (int y= 1; y < rows - 1; y++)
			{
				int value= (Math.abs(random.nextInt())) % Icebricks.getInstance().colours + 1;
				if (grid[x][y] == grid[x][y - 1] && grid[x][y] == grid[x][y + 1])
				{
					while (value == grid[x][y])
						value=(Math.abs(random.nextInt())) % Icebricks.getInstance().colours + 1;
					grid[x][y]= value;
				}
			}
		}
        // The bricks left on the field; removeGroup() subtracts one per removed brick.
        Icebricks.getInstance().bricksLeft= rows*columns;
    }

    // key sequence that shows the credits
    private final boolean creditsEntered(int keyCode)
    {
        // creditsKeys is a sliding window of the last eight released key codes. It matches only
        // when full and equal to sequence in order, and it is cleared after a match, so the whole
        // sequence must be entered again.
        int[] sequence={KEY_NUM1,KEY_NUM9,KEY_NUM8,KEY_NUM1,KEY_NUM0,KEY_NUM1,KEY_NUM0,KEY_NUM9};
        creditsKeys.addElement(new Integer(keyCode));
        if (creditsKeys.size()>sequence.length) creditsKeys.removeElementAt(0);
        int matched;
        for (matched=0; matched< creditsKeys.size() && ((Integer)creditsKeys.elementAt(matched)).intValue()==sequence[matched]; matched++) {}
        if (matched==sequence.length)
        {
        	creditsKeys.removeAllElements();
        	return true;
        }
        return false;
    }
    
    // key sequence that finishes the level at once
    private final boolean finishEntered(int keyCode)
    {
        int[] sequence={KEY_NUM7,KEY_NUM1,KEY_NUM9,KEY_NUM3,KEY_NUM5,KEY_NUM5,KEY_NUM5};
        finishKeys.addElement(new Integer(keyCode));
        // Separate window from creditsKeys, so both sequences are tracked on the same keys.
        if (finishKeys.size()>sequence.length) finishKeys.removeElementAt(0);
        int matched;
        for (matched=0; matched< finishKeys.size() && ((Integer)finishKeys.elementAt(matched)).intValue()==sequence[matched]; matched++) {}
        if (matched==sequence.length)
        {
        	finishKeys.removeAllElements();
        	return true;
        }
        return false;
    }
    
    public final void run()
    {
    	try
        {
            // The first frame after the level ends keeps fieldShown true, so the field stays
            // visible for 1.5 s. The following frame finds fieldShown false, restores both flags
            // and switches to the result screen.
            if (levelOver) // level finished: keep the field for a moment, then show the result
            {
                if (!fieldShown)
                {
                    fieldShown=true;
                    levelOver=false;
                    Icebricks.getInstance().showResult();
                }
                repaint();
                Display.getDisplay(icebricks).callSerially(this);
                Thread.sleep(1500);
                fieldShown=false;
            }
            else
            {
                // burstFrame counts the burst frames 1..4. After the fourth, settleField() clears
                // the cells marked 0.
                if(burstFrame>0)
                {
                    if(burstFrame<4) burstFrame++;
                    else    
                    {
                        burstFrame=0;
                        settleField();
                    }
                }
                repaint();
                Display.getDisplay(icebricks).callSerially(this);
                Thread.sleep(5);
            }
        }
        catch(InterruptedException ie){System.out.println(ie.toString());}                
    }
    
    // draws a number of up to four digits from the digit strip
    private final void drawNumber(int x, int y, int value, Graphics g, int align)
    {
        // The digit strip has 12x11 glyphs, and digit d starts at x = 12*d, so each digit is
        // clipped to one glyph and the strip is shifted left by 12*d.
        int anchor=0;
        int dx=0;
        if(align==1) 
        {
            anchor=Graphics.LEFT|Graphics.TOP;
            dx=0;
        }
        else if(align==-1) 
        {
            anchor=Graphics.LEFT|Graphics.TOP;
            dx=-36;
        }
        
        int ones=value%10;
        if(ones<0)ones=0;
        int tens=(value-ones)/10%10;
        int hundreds=(value-ones-10*tens)/100%10;
        // Only four digits are kept and leading zeros are skipped: 12345 is drawn as 2345, 7 as a
        // single glyph.
        int thousands=(value-ones-10*tens-100*hundreds)/1000%10;
        
        if(thousands>0)
        {
            g.setClip(x+dx,y,12,11);
            g.drawImage(digits,(x+dx)-12*thousands,y, anchor);
            
            dx=dx+12;
        }
        if(align==-1) dx=-24;
        
        if((thousands>0)||(hundreds>0))
        {
            g.setClip(x+dx,y,12,11);
            g.drawImage(digits,(x+dx)-12*hundreds,y, anchor);
            
            dx=dx+12;
        }
        if(align==-1) dx=-12;
        
        if((thousands>0)||(hundreds>0)||(tens>0))
        {
            g.setClip(x+dx,y,12,11);
            g.drawImage(digits,(x+dx)-12*tens,y, anchor);
            
            dx=dx+12;
        }

        if(align==-1) dx=0;
        g.setClip(x+dx,y,12,11);
        g.drawImage(digits,(x+dx)-12*ones,y, anchor);
        
        // The clip is reset so later drawing is not cut to the last glyph.
        g.setClip(0,0,w,h);
    }
    
    // credits: the text is typed one character per frame
    private final void drawCredits(Graphics g)
    {
		// creditsFrame counts frames. The screen is split into cells one "M" wide and one line
		// high.
		// Frame 1 clears the screen, and each later frame moves a white block one cell on.
		creditsFrame++;
        String s="Project manager\nPAVEL SAMPLE\nGame idea by\nOLEG EXAMPLE\nCoding by\nPIXELBYTE (DEMO)\n" +
				 "Graphics by\nIVAN PLACEHOLDER\nMusic by\nSERGEY MOCKUP\n\n(c)Sample TEAM.\nDec 2003, SPb.";
        
        Font f=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f); 
		int cellWidth= f.stringWidth("M");
		int cellHeight= f.getHeight() + 1;
		int columnsPerRow= 1 + getWidth() / cellWidth;
        int step= creditsFrame- 1;
        if(step==0) { 
			creditsRow= 0;
			creditsColumn= 0;
			creditsChar= 0;
			g.setColor(0,0,0);
			g.fillRect(0,0,getWidth(),getHeight());
		} 
        if(creditsChar>=s.length()) {
			g.setColor(0,0,0);
			g.fillRect(creditsColumn*cellWidth,creditsRow*cellHeight,cellWidth,cellHeight);
			return;
		}
		int column = step%columnsPerRow;
		int row = step/columnsPerRow;
		if(s.charAt(creditsChar)=='\n') {
			// A line break jumps the counter to the last cell of the row, so the next frame starts
			// a new row.
			creditsFrame= creditsFrame + columnsPerRow - column- 1;
			creditsChar= creditsChar+1;
			return;
		} else {
			g.setColor(0,0,0);
			g.fillRect(creditsColumn*cellWidth,creditsRow*cellHeight,cellWidth,cellHeight);
			g.setColor(255,255,255);
			g.fillRect(column*cellWidth,row*cellHeight,cellWidth,cellHeight);
			step = 150+column*5+row*5;
			if (step> 255) { step= 255;}
			g.setColor(50,step,50);
			// Column 0 only shows the block. Each character is typed into the cell the block just
			// left, in a green that grows lighter toward the lower right, capped at 255.
			if(column>0) {
				g.drawString((""+s.charAt(creditsChar)), creditsColumn*cellWidth + (cellWidth -  f.stringWidth((""+s.charAt(creditsChar))))/2, creditsRow*cellHeight, Graphics.TOP|Graphics.LEFT);
				creditsChar++;
			}
		}
		creditsColumn= column;
		creditsRow= row;
		return;
    }
    
    protected final void paint(Graphics g)
    {
        if(creditsShown)
        {
            drawCredits(g);
            return;
        }
        // Redrawing the buffer covers the previous frame, including cleared cells.
        g.drawImage(backdrop,0,0,Graphics.LEFT|Graphics.TOP); 
        // Overall level at (61,9) and bricks left at (138,9).
        drawNumber(61,9,Icebricks.getInstance().overallLevels[0],g,1);
        drawNumber(138,9,Icebricks.getInstance().bricksLeft ,g,1);
        g.translate(8,fieldTops[Icebricks.getInstance().level]);
        if(fieldShown)
        {
            for(int x=0;x<columns;x++)for(int y=0;y<rows;y++)
            {
                if(grid[x][y]>=0)
                { 
                    g.setClip(x*cellSize, y*cellSize+6, cellSize, cellSize);
                        // Strips are read by offset: colour c shows glyph c-1, and burst frame
                        // burstFrame shows glyph burstFrame-1. Levels 2 and 3 shift up 20 and 35 px to
                        // reach their brick size in brs.png.
                        if (grid[x][y]==0)
                            g.drawImage(burstImage, (((x +1)-burstFrame)*cellSize), (y*cellSize)+6,Graphics.LEFT|Graphics.TOP); 
                        else
                        {
                            if (Icebricks.getInstance().level==1)
                                g.drawImage(brickImage, (((x +1)-grid[x][y])*cellSize), (y*cellSize)+6,Graphics.LEFT|Graphics.TOP);
                            else if (Icebricks.getInstance().level==2)
                                g.drawImage(brickImage, (((x +1)-grid[x][y])*cellSize), (-20+y*cellSize)+6,Graphics.LEFT|Graphics.TOP);
                            else if (Icebricks.getInstance().level==3)
                                g.drawImage(brickImage, (((x +1)-grid[x][y])*cellSize), (-35+y*cellSize)+6,Graphics.LEFT|Graphics.TOP);
                        }
                    
                }
            }
        
            // cursorGlyph picks the cursor glyph: 1 while FIRE is held, 0 after release.
            g.setClip(curx*cellSize+cursorOffsetX,cury*cellSize+cursorOffsetY+6, cursorSize, cursorSize+1);
            g.drawImage( cursor, curx*cellSize-(cursorGlyph*cursorSize)+cursorOffsetX, cury*cellSize+cursorOffsetY+6, Graphics.LEFT|Graphics.TOP);
        }
    }
    
    protected final void keyReleased(int keyCode)
    {
        // The credits stay only until the next key release, unless that release completes the
        // credits sequence again.
        creditsShown=false;
        if (creditsEntered(keyCode))
        {
            creditsShown=true;
            creditsFrame=0;
            return;
        }
        if (finishEntered(keyCode))
        {
            // With one brick counted as left, the level ends as if the field were nearly cleared.
            Icebricks.getInstance().bricksLeft= 1;
            levelOver=true;
        }
        
        switch (getGameAction(keyCode))
        {
        case FIRE:
            {
                cursorGlyph=0;
                break;
            }
        default:  {}
        }
        return;
    }
    
    protected final void keyPressed(int keyCode)
    {
        int gameAction= getGameAction(keyCode);
        if(getKeyName(keyCode).equals(Icebricks.getInstance().getRightSoftkey()))
        {
            Icebricks.getInstance().showMenu(true); 
            return;
        }
        switch (gameAction)
        {
        case UP:
            {
                moveCursor(0 ,-1);
                break;
            }
        case LEFT:
            {
                moveCursor(-1,0);
                break;
            }
        case RIGHT:
            {
                moveCursor(1,0);
                break;
            }
        case DOWN:
            {
                moveCursor(0,1);
                break;
            }
        case FIRE:
            {
                // Only a brick (value above 0) can be pressed. A lone brick stays, because the
                // pressed brick is cleared only when a neighbour of its colour reaches back to it.
                if (grid[curx][cury]>0)
                    {
                        removeGroup(curx,cury,grid[curx][cury],true);    
                        if (removed) removed=false;
                        // The burst starts even if nothing was removed; settleField() then only
                        // rechecks the field.
                        burstFrame=1;//start the explosion animation
                    }
                    cursorGlyph=1;
                    break;
            }
        default:
            {
                break;
            }
        }
        repaint();
    }
        
    // x, y - brick position, value - brick color, first - true for the pressed brick
    private final boolean removeGroup(int x, int y, int value, boolean first) {
    	// Cells of another colour, 0 or -1, stop the search. Clearing a cell to 0 keeps it from
    	// being visited twice. Recursion can go as deep as the number of cells, 288 on level 3.
    	if(value!=grid[x][y]) return false;
    	if(!first) {
    		grid[x][y]=0;
    		Icebricks.getInstance().bricksLeft -=1;
            removed=true;
    	}
    	if(x>0)                           removeGroup(x-1,y, value,false);
    	if(x<columns-1)                   removeGroup(x+1,y, value,false);
    	if(y>0)                           removeGroup(x,y-1, value,false);
    	if(y<rows-1)                      removeGroup(x,y+1, value,false);
    	return removed;
    }

    public final void settleField()
    {
        // let the bricks fall into the emptied cells
        for(int x=0; x<columns; x++)
        {
            // top is the next free cell from the bottom (highest row). Bricks keep their order,
            // and the cells above them become -1.
            int top=rows-1;
            for(int y=rows-1; y>=0; y--)
            {
                if(0!=grid[x][y])
                {
                    grid[x][top]=grid[x][y];
                    top--;
                }
            }
            for(; top>=0; top--)
            {
                grid[x][top]=-1;
            }
        }
        // close up the columns that have no bricks left
        for(int x=0; x<columns; x++)
        {
            boolean empty=true;
            for(int y=0; y<rows; y++)
            {
                if (grid[x][y]>0)
                {
                    empty=false;
                    break;
                }
            }
            if(empty)
            {
                // Columns to the right shift one place left. The last column is left as it was but
                // lies beyond the new columns.
                for(int x2=x; x2<columns-1; x2++)
                {
                    for(int y=0; y<rows; y++)
                    {
                        grid[x2][y]=grid[x2+1][y];
                    }
                }
                columns--;
                if(curx>=columns&&curx>0) curx--;
                // The column shifted into x must be checked too.
                x--;
            }
        } 
        // the level is over when no brick has an equal neighbour
        for(int x=0; x<columns; x++)
        {
        	for(int y=0; y<rows; y++)
            {
                // A neighbour equal to a brick is a brick of the same colour, so empty cells never
                // match.
                if (grid[x][y]>0)
                {
                    if (((x>0)&&(grid[x][y]==grid[x-1][y]))||((x<columns-1)&&(grid[x][y]==grid[x+1][y]))
                    ||((y>0)&&(grid[x][y]==grid[x][y-1]))||((y<rows-1)&&(grid[x][y]==grid[x][y+1])))
                    {
                    	return;
                    }
                }
            }
        }                
        levelOver=true;
    }

    private final void moveCursor(int dx,int dy)
    {
        // Moving past an edge wraps to the opposite side, using the current columns.
        curx=curx+dx; curx=(curx<0)?columns-1:curx; curx=(curx>=columns)?0:curx;

        cury=cury+dy; cury=(cury<0)?rows-1:cury; cury=(cury>=rows)?0:cury;
        
    }
}
