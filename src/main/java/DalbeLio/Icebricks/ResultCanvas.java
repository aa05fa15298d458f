/*
 * Shows either the score screen after a level or the start screen, chosen by the constructor flag.
 * For the score screen the constructor first runs updateScore, which computes the score and, on a
 * new best, advances the shared overall level, complexity and colour count before the image is
 * loaded. On the score screen any key releases the image and either offers the new best score or
 * starts the next game. On the start screen only the left or right softkey leaves, to the game or
 * to the menu.
 */
package DalbeLio.Icebricks;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------Score screens-----------------------------------------------------
public final class ResultCanvas extends Canvas 
{
    private Image backImage=null;
    private boolean presentScorescreen;
    /**
     * Indexed by level-1: the most bricks that may remain for a level to score, e.g. 20 on Hard.
     */
    private int[] maxBricksLeft = {5,10,20}; 
    private int score=0;
    private boolean newBest=false;
    
    public ResultCanvas(boolean presentScorescreen_)
    { 
        presentScorescreen=presentScorescreen_; 
        setFullScreenMode(true);
        
        if (presentScorescreen_) updateScore();
        
        try
        { 
            Runtime.getRuntime().gc();
            if (presentScorescreen_) backImage = Image.createImage("/screens.png");
            else                 backImage = Image.createImage("/start.png");
            
        }
        catch(IOException ioe){ System.out.println(this.getClass().getName() + ": "+ ioe.toString());}        
    }
    
    private final void updateScore() 
    {
        // Too many bricks left keeps score at 0 and newBest false.
        if(Icebricks.getInstance().bricksLeft >  maxBricksLeft[Icebricks.getInstance().level-1]) 
            {newBest=false;return;}
            
        // Score is (20 - bricksLeft) times 15 per step within the complexity (1..7) plus 5 per
        // complexity (1..3); e.g. overall 9 with 4 bricks left gives 16 * (15*2 + 5*2) = 640.
        score = (20-Icebricks.getInstance().bricksLeft)*(15*((Icebricks.getInstance().overallLevels[0]-1)%7+1) + 5*((Icebricks.getInstance().overallLevels[0]-1)/7+1));
        
        newBest=false;
        
        // Only a score strictly higher than the best for this complexity advances progress.
        if (score>Icebricks.getInstance().bestScores[Icebricks.getInstance().level])                    
        {
            // he gets better result
            Icebricks.getInstance().bestScores[Icebricks.getInstance().level]=score;
            newBest=true;
            if (Icebricks.getInstance().overallLevels[0]<21) Icebricks.getInstance().overallLevels[0]++;

            // Reaching overall 8 or 15 moves up to Medium or Hard, so level matches the new
            // overall number.
            if(Icebricks.getInstance().overallLevels[0]==8) Icebricks.getInstance().level=2;     // get the next level
            else if(Icebricks.getInstance().overallLevels[0]==15) Icebricks.getInstance().level=3;
            
            // This is done only when the game was started from the difficulty screen, which reads
            // overallLevels[level] back.
            if (!Icebricks.getInstance().levelSelected)      // remember the reached level for this complexity
                Icebricks.getInstance().overallLevels[Icebricks.getInstance().level]=Icebricks.getInstance().overallLevels[0];
                
            // Colours follow the new overall level, e.g. overall 8 on Medium gives 8 - 7 + 1 = 2.
            Icebricks.getInstance().colours = Icebricks.getInstance().overallLevels[0] - 7*(Icebricks.getInstance().level-1)+1;
        }
    }
    
    private final void releaseImage()
    {
        backImage = null;
        Runtime.getRuntime().gc();
    }
    
    public final void keyPressed(int keyCode)
    {
         System.out.println(getKeyName(keyCode));
        if(presentScorescreen)     //Get score screens
        {
            releaseImage();
            if (newBest)       // new best result
            {
                Icebricks.getInstance().offerScore(score);
                return;
            }
            else
                Icebricks.getInstance().startGame();   
            return;
        }
        else
        {
            if ( getKeyName(keyCode).equals(Icebricks.getInstance().getLeftSoftkey()) ) //SELECT key
            {
                releaseImage();

                Icebricks.getInstance().showGame(); 
                return;
            }
            if ( getKeyName(keyCode).equals(Icebricks.getInstance().getRightSoftkey()) ) //MENU key
            {
                releaseImage();
                Icebricks.getInstance().showMenu(false);
            }
        }
    }
    
    protected final void paint(final Graphics g)
    {
        if (null!=backImage)
        {
            if(presentScorescreen)
            {
                // A new best shifts the image left by one screen width, so its second screen-wide
                // part is shown.
                if (newBest) g.drawImage(backImage,(0-getWidth()),0,Graphics.LEFT|Graphics.TOP);
                else        g.drawImage(backImage,0,0,Graphics.LEFT|Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.setColor(0x885555); g.drawString((""+score), (getWidth()/2), 189, Graphics.HCENTER|Graphics.TOP);
                g.setColor(0xFFFF10); g.drawString((""+score), (getWidth()/2+1),188, Graphics.HCENTER|Graphics.TOP);
                return;
            }
            g.drawImage(backImage,0,0,Graphics.LEFT|Graphics.TOP);
        }
    }

}
