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
 * Display.callSerially. Key handlers change the grid, and removepartical() settles it after each
 * explosion.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private final Icebricks icebricks;
    
    private final Random random=new Random();
    private int w,h;
    
    private int curx,cury;
    
    private Image brs = null;
    private Image expl= null;
    private int    expln = 0;
    private Image cursor=null;
    private int cursorstep=0;
    private Image back=null;
    private Image frm=null;
    private Image digits=null;
    private Image brbr=null;
    private int nnn;
    private int rmaxk;
    private int rmaxi=rmaxk;
    private int kkk;
    private int cursorSize=26;
    private int cursorOffsetX;
    private int cursorOffsetY;
    /**
     * Indexed r[column][row], with column below rmaxi and row below nnn. A value from 1 to
     * complexity is a brick colour, 0 is a removed brick showing the explosion, and -1 is an empty
     * cell.
     */
    private int[][] r;
    private boolean waga=false;
    private boolean mousecap=true;
    private int brnum=0;
    private final String[] bran_fn={"/bg1.png","/bg2.png","/bg3.png"};
    private final String[] brsn_fn={"/bursts1.png","/bursts2.png","/bursts3.png"};
    /**
     * The per-level tables are indexed by level 1..3, and entry 0 is unused. Level 1 gives 8
     * columns of 9 rows with 20 px cells (160x180 px). Level 3 gives 16x18 cells of 10 px, the
     * same area.
     */
    private final int[] brs_x={0,9,12,18};   
    private final int[] brs_y={0,8,11,16};   
    private final int[] bsz={0,20,15,10};             
    private final int[] xxx={0,8,6,4};                
    private final int[] yyy={0,-10,-14,-18};
    private final int[] perekladka={0,20,20,20};
    private Vector vect1;
    private Vector vect2;
    private int ktemp3= 0, itemp= 0, bb1= 0, ktemp1= 0;
    public boolean ptk=false;
    private boolean remboolean=false;
    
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

        vect1= new Vector();
        vect2= new Vector();

        try{frm =   Image.createImage("/frame.png");
            cursor = Image.createImage("/cursors.png");
            digits = Image.createImage("/digits.png");
            // Off-screen 176x220 buffer holding the frame and the level background, so paint()
            // restores the whole backdrop with one drawImage.
            brbr =Image.createImage(176,220);                    
            Graphics g;
            g=brbr.getGraphics();
            g.drawImage(frm, 0,0,Graphics.LEFT|Graphics.TOP);
            // The frame now lives in brbr, so the source image is dropped.
            frm=null;
        }
        catch(IOException ioe){ }
        return;
    }
    
    public final void startLevel()
    {
        ptk= false;
        waga = false;
        mousecap = true;
        vect1.removeAllElements();
        vect2.removeAllElements();
        // The background cycles 0, 1, 2, 0, ... on each new level.
        if(brnum==2)brnum=0; else brnum++;
        try{
            // The burst file table has no unused entry 0, hence level-1.
            expl = Image.createImage(brsn_fn[(Icebricks.getInstance().level)-1]);      
            back = Image.createImage(bran_fn[brnum]);
            Graphics g;
            g=brbr.getGraphics();
            g.drawImage(back, 8, 26, Graphics.LEFT|Graphics.TOP);
            back = null;
            brs = null;
            brs = Image.createImage("/brs.png");           
        }
        catch(IOException ioe){System.out.println(this.getClass().getName() + ": "+ ioe.toString());
        }
        nnn = brs_x[(Icebricks.getInstance().level)];
        // rmaxi shrinks as empty columns close up; rmaxk keeps the starting width.
        rmaxi = rmaxk = brs_y[(Icebricks.getInstance().level)];
        kkk = bsz[(Icebricks.getInstance().level)];    
        cursorOffsetX=xxx[(Icebricks.getInstance().level)];                   
        cursorOffsetY=yyy[(Icebricks.getInstance().level)];
        r = new int[rmaxi][nnn]; 
        
        // The cursor starts mid-field, e.g. column 4, row 4 on level 1.
        curx=rmaxi/2; cury=nnn/2;
        for(int x=0;x<rmaxi;x++)for(int y=0;y<nnn;y++)
            r[x][y]=(Math.abs( random.nextInt()) )% Icebricks.getInstance().complexity+1;
        
        // avoid three equal bricks in a row at the start
		for (int x= 1; x < rmaxi - 1; x++)
		{
			for (int y= 0; y < nnn; y++)
			{
				int value= (Math.abs(random.nextInt())) % Icebricks.getInstance().complexity + 1;
				if (r[x][y] == r[x - 1][y] && r[x][y] == r[x + 1][y])
				{
					// This ends only when complexity is at least 2. LevelForm always sets at least
					// 2.
					while (value == r[x][y])
						value= (Math.abs(random.nextInt())) % Icebricks.getInstance().complexity + 1;
					r[x][y]= value;
				}
			}
		}
		for (int x= 0; x < rmaxi; x++)
		{
			for (int y= 1; y < nnn - 1; y++)
			{
				int value= (Math.abs(random.nextInt())) % Icebricks.getInstance().complexity + 1;
				if (r[x][y] == r[x][y - 1] && r[x][y] == r[x][y + 1])
				{
					while (value == r[x][y])
						value=(Math.abs(random.nextInt())) % Icebricks.getInstance().complexity + 1;
					r[x][y]= value;
				}
			}
		}
        // The bricks left on the field; deletenn() subtracts one per removed brick.
        Icebricks.getInstance().pendingCount= nnn*rmaxi;
    }

    // key sequence that shows the credits
    private final boolean changedgl(int kC)
    {
        // vect2 is a sliding window of the last eight released key codes. It matches only when
        // full and equal to ch1 in order, and it is cleared after a match, so the whole sequence
        // must be entered again.
        int[] ch1={49,57,56,49,48,49,48,57};
        Integer b=new Integer(kC);
        vect2.addElement(b);
        if (vect2.size()>ch1.length) vect2.removeElementAt(0);
        int matched;
        for (matched=0; matched< vect2.size() && ((Integer)vect2.elementAt(matched)).intValue()==ch1[matched]; matched++) {}
        if (matched==ch1.length)
        {
        	vect2.removeAllElements();
        	return true;
        }
        return false;
    }
    
    // key sequence that finishes the level at once
    private final boolean changedgr(int kC)
    {
        int[] ch2={55,49,57,51,53,53,53};
        Integer b=new Integer(kC);
        vect1.addElement(b);
        // Separate window from vect2, so both sequences are tracked on the same keys.
        if (vect1.size()>ch2.length) vect1.removeElementAt(0);
        int matched;
        for (matched=0; matched< vect1.size() && ((Integer)vect1.elementAt(matched)).intValue()==ch2[matched]; matched++) {}
        if (matched==ch2.length)
        {
        	vect1.removeAllElements();
        	return true;
        }
        return false;
    }
    
    public final void run()
    {
    	try
        {
            // The first frame after the level ends keeps mousecap true, so the field stays visible
            // for 1.5 s. The following frame finds mousecap false, restores both flags and
            // switches to the splash.
            if (waga) // level finished: keep the field for a moment, then show the result
            {
                if (!mousecap)
                {
                    mousecap=true;
                    waga=false;
                    Icebricks.getInstance().showSplash();
                }
                repaint();
                Display.getDisplay(icebricks).callSerially(this);
                Thread.sleep(1500);
                mousecap=false;
            }
            else
            {
                // expln counts the burst frames 1..4. After the fourth, removepartical() clears
                // the cells marked 0.
                if(expln>0)
                {
                    if(expln<4) expln++;
                    else    
                    {
                        expln=0;
                        removepartical();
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
    private final void gotofont(int XO, int YO, int XE, Graphics g, int align)
    {
        // 20 is TOP|LEFT. The digit strip has 12x11 glyphs, and digit d starts at x = 12*d, so
        // each digit is clipped to one glyph and the strip is shifted left by 12*d.
        int anchor=0;
        int dx=0;
        if(align==1) 
        {
            anchor=20;
            dx=0;
        }
        else if(align==-1) 
        {
            anchor=20;
            dx=-36;
        }
        
        int ones=XE%10;
        if(ones<0)ones=0;
        int tens=(XE-ones)/10%10;
        int hundreds=(XE-ones-10*tens)/100%10;
        // Only four digits are kept and leading zeros are skipped: 12345 is drawn as 2345, 7 as a
        // single glyph.
        int thousands=(XE-ones-10*tens-100*hundreds)/1000%10;
        
        if(thousands>0)
        {
            g.setClip(XO+dx,YO,12,11);
            g.drawImage(digits,(XO+dx)-12*thousands,YO, anchor);
            
            dx=dx+12;
        }
        if(align==-1) dx=-24;
        
        if((thousands>0)||(hundreds>0))
        {
            g.setClip(XO+dx,YO,12,11);
            g.drawImage(digits,(XO+dx)-12*hundreds,YO, anchor);
            
            dx=dx+12;
        }
        if(align==-1) dx=-12;
        
        if((thousands>0)||(hundreds>0)||(tens>0))
        {
            g.setClip(XO+dx,YO,12,11);
            g.drawImage(digits,(XO+dx)-12*tens,YO, anchor);
            
            dx=dx+12;
        }

        if(align==-1) dx=0;
        g.setClip(XO+dx,YO,12,11);
        g.drawImage(digits,(XO+dx)-12*ones,YO, anchor);
        
        // The clip is reset so later drawing is not cut to the last glyph.
        g.setClip(0,0,w,h);
    }
    
    // credits: the text is typed one character per frame
    private final void rot_cr(Graphics graphics_)
    {
		// ktemp1 counts frames. The screen is split into cells one "M" wide and one line high.
		// Frame 1 clears the screen, and each later frame moves a white block one cell on.
		ktemp1++;
        String s="Project manager\nPAVEL SAMPLE\nGame idea by\nOLEG EXAMPLE\nCoding by\nPIXELBYTE (DEMO)\n" +
				 "Graphics by\nIVAN PLACEHOLDER\nMusic by\nSERGEY MOCKUP\n\n(c)Sample TEAM.\nDec 2003, SPb.";
        
        Font f=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics_.setFont(f); 
		int ktemp4= f.stringWidth("M");
		int ktemp5= f.getHeight() + 1;
		int ktemp8= 1 + getWidth() / ktemp4;
        int ktemp2= ktemp1- 1;
        if(ktemp2==0) { 
			itemp= 0;
			ktemp3= 0;
			bb1= 0;
			graphics_.setColor(0,0,0);
			graphics_.fillRect(0,0,getWidth(),getHeight());
		} 
        if(bb1>=s.length()) {
			graphics_.setColor(0,0,0);
			graphics_.fillRect(ktemp3*ktemp4,itemp*ktemp5,ktemp4,ktemp5);
			return;
		}
		int ktemp7 = ktemp2%ktemp8;
		int ktemp6 = ktemp2/ktemp8;
		if(s.charAt(bb1)=='\n') {
			// A line break jumps the counter to the last cell of the row, so the next frame starts
			// a new row.
			ktemp1= ktemp1 + ktemp8 - ktemp7- 1;
			bb1= bb1+1;
			return;
		} else {
			graphics_.setColor(0,0,0);
			graphics_.fillRect(ktemp3*ktemp4,itemp*ktemp5,ktemp4,ktemp5);
			graphics_.setColor(255,255,255);
			graphics_.fillRect(ktemp7*ktemp4,ktemp6*ktemp5,ktemp4,ktemp5);
			ktemp2 = 150+ktemp7*5+ktemp6*5;
			if (ktemp2> 255) { ktemp2= 255;}
			graphics_.setColor(50,ktemp2,50);
			// Column 0 only shows the block. Each character is typed into the cell the block just
			// left, in a green that grows lighter toward the lower right, capped at 255.
			if(ktemp7>0) {
				graphics_.drawString((""+s.charAt(bb1)), ktemp3*ktemp4 + (ktemp4 -  f.stringWidth((""+s.charAt(bb1))))/2, itemp*ktemp5, Graphics.TOP|Graphics.LEFT);
				bb1++;
			}
		}
		ktemp3= ktemp7;
		itemp= ktemp6;
		return;
    }
    
    protected final void paint(Graphics g)
    {
        int i=0;
        if(ptk)
        {
            rot_cr(g);
            return;
        }
        // Redrawing the buffer covers the previous frame, including cleared cells.
        g.drawImage(brbr,0,0,Graphics.LEFT|Graphics.TOP); 
        // Overall level at (61,9) and bricks left at (138,9).
        gotofont(61,9,Icebricks.getInstance().brickSizes[0],g,1);
        gotofont(138,9,Icebricks.getInstance().pendingCount ,g,1);
        g.translate(8,0+perekladka[Icebricks.getInstance().level]);
        if(mousecap)
        {
            for(int x=0;x<rmaxi;x++)for(int y=0;y<nnn;y++)
            {
                if(r[x][y]>=0)
                { 
                    g.setClip(x*kkk, y*kkk+6, kkk, kkk);
                        // Strips are read by offset: colour c shows glyph c-1, and burst frame
                        // expln shows glyph expln-1. Levels 2 and 3 shift up 20 and 35 px to reach
                        // their brick size in brs.png.
                        if (r[x][y]==0)
                            g.drawImage(expl, (((x +1)-expln)*kkk), (y*kkk)+6,20); 
                        else
                        {
                            if (Icebricks.getInstance().level==1)
                                g.drawImage(brs, (((x +1)-r[x][y])*kkk), (y*kkk)+6,20);
                            else if (Icebricks.getInstance().level==2)
                                g.drawImage(brs, (((x +1)-r[x][y])*kkk), (-20+y*kkk)+6,20);
                            else if (Icebricks.getInstance().level==3)
                                g.drawImage(brs, (((x +1)-r[x][y])*kkk), (-35+y*kkk)+6,20);
                        }
                    
                }
            }
        
            // cursorstep picks the cursor glyph: 1 while FIRE is held, 0 after release.
            g.setClip(curx*kkk+cursorOffsetX,cury*kkk+cursorOffsetY+6, cursorSize, cursorSize+1);
            g.drawImage( cursor, curx*kkk-(cursorstep*cursorSize)+cursorOffsetX, cury*kkk+cursorOffsetY+6, Graphics.LEFT|Graphics.TOP);
        }
    }
    
    protected final void keyReleased(int kC)
    {
        // The credits stay only until the next key release, unless that release completes the
        // credits sequence again.
        ptk=false;
        if (changedgl(kC))
        {
            ptk=true;
            ktemp1=0;
            return;
        }
        if (changedgr(kC))
        {
            // With one brick counted as left, the level ends as if the field were nearly cleared.
            Icebricks.getInstance().pendingCount= 1;
            waga=true;
        }
        
        switch (getGameAction(kC))
        {
        case FIRE:
            {
                cursorstep=0;
                break;
            }
        default:  {}
        }
        return;
    }
    
    protected final void keyPressed(int kC)
    {
        int gameAction= getGameAction(kC);
        if(getKeyName(kC).equals(Icebricks.getInstance().getRightSoftkey()))
        {
            Icebricks.getInstance().showMenu(true); 
            return;
        }
        switch (gameAction)
        {
        case UP:
            {
                mc(0 ,-1);
                break;
            }
        case LEFT:
            {
                mc(-1,0);
                break;
            }
        case RIGHT:
            {
                mc(1,0);
                break;
            }
        case DOWN:
            {
                mc(0,1);
                break;
            }
        case FIRE:
            {
                // Only a brick (value above 0) can be pressed. A lone brick stays, because the
                // pressed brick is cleared only when a neighbour of its colour reaches back to it.
                if (r[curx][cury]>0)
                    {
                        deletenn(curx,cury,r[curx][cury],true);    
                        if (remboolean) remboolean=false;
                        // The burst starts even if nothing was removed; removepartical() then only
                        // rechecks the field.
                        expln=1;//start the explosion animation
                    }
                    cursorstep=1;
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
    private final boolean deletenn(int x, int y, int value, boolean first) {
    	// Cells of another colour, 0 or -1, stop the search. Clearing a cell to 0 keeps it from
    	// being visited twice. Recursion can go as deep as the number of cells, 288 on level 3.
    	if(value!=r[x][y]) return false;
    	if(!first) {
    		r[x][y]=0;
    		Icebricks.getInstance().pendingCount -=1;
            remboolean=true;
    	}
    	if(x>0)                           deletenn(x-1,y, value,false);
    	if(x<rmaxi-1)                     deletenn(x+1,y, value,false);
    	if(y>0)                           deletenn(x,y-1, value,false);
    	if(y<nnn-1)                       deletenn(x,y+1, value,false);
    	return remboolean;
    }

    public final void removepartical()
    {
        // let the bricks fall into the emptied cells
        for(int x=0; x<rmaxi; x++)
        {
            // top is the next free cell from the bottom (highest row). Bricks keep their order,
            // and the cells above them become -1.
            int top=nnn-1;
            for(int y=nnn-1; y>=0; y--)
            {
                if(0!=r[x][y])
                {
                    r[x][top]=r[x][y];
                    top--;
                }
            }
            for(; top>=0; top--)
            {
                r[x][top]=-1;
            }
        }
        // close up the columns that have no bricks left
        for(int x=0; x<rmaxi; x++)
        {
            boolean empty=true;
            for(int y=0; y<nnn; y++)
            {
                if (r[x][y]>0)
                {
                    empty=false;
                    break;
                }
            }
            if(empty)
            {
                // Columns to the right shift one place left. The last column is left as it was but
                // lies beyond the new rmaxi.
                for(int x2=x; x2<rmaxi-1; x2++)
                {
                    for(int y=0; y<nnn; y++)
                    {
                        r[x2][y]=r[x2+1][y];
                    }
                }
                rmaxi--;
                if(curx>=rmaxi&&curx>0) curx--;
                // The column shifted into x must be checked too.
                x--;
            }
        } 
        // the level is over when no brick has an equal neighbour
        for(int x=0; x<rmaxi; x++)
        {
        	for(int y=0; y<nnn; y++)
            {
                // A neighbour equal to a brick is a brick of the same colour, so empty cells never
                // match.
                if (r[x][y]>0)
                {
                    if (((x>0)&&(r[x][y]==r[x-1][y]))||((x<rmaxi-1)&&(r[x][y]==r[x+1][y]))
                    ||((y>0)&&(r[x][y]==r[x][y-1]))||((y<nnn-1)&&(r[x][y]==r[x][y+1])))
                    {
                    	return;
                    }
                }
            }
        }                
        waga=true;
    }

    private final void mc(int dx,int dy)
    {
        // Moving past an edge wraps to the opposite side, using the current rmaxi.
        curx=curx+dx; curx=(curx<0)?rmaxi-1:curx; curx=(curx>=rmaxi)?0:curx;

        cury=cury+dy; cury=(cury<0)?nnn-1:cury; cury=(cury>=nnn)?0:cury;
        
    }
}
