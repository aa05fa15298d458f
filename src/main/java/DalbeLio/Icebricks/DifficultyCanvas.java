/*
 * Lets the player pick game complexity 1 to 3 and starts the game from the progress saved for it.
 * UP and DOWN change the shared level field with wrap-around and repaint. FIRE copies
 * overallLevels[level] into overallLevels[0], derives colours from it and calls startGame with
 * levelSelected false. paint reads the same level to place a red bar behind the chosen row, and
 * draws every label twice, one pixel apart, for a shadow.
 */
package DalbeLio.Icebricks;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//-----------Difficulty screen--------------------------------------------

public final class DifficultyCanvas extends Canvas 
{
    public DifficultyCanvas()
    { 
        setFullScreenMode(true);
        if (Icebricks.getInstance().getFontParam().equals("MEDIUM")) return;
        
        if (Icebricks.getInstance().getFontParam().equals("LARGE")) return;
    }

    protected final void keyPressed(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
            case UP:
                // UP from Easy (1) wraps to Hard (3); otherwise the level goes down by one.
                if(Icebricks.getInstance().level==1) Icebricks.getInstance().level=3;
                else Icebricks.getInstance().level--;
                break;
            case DOWN:
                // DOWN from Hard wraps back to Easy.
                if(Icebricks.getInstance().level==3) Icebricks.getInstance().level=1;
                else Icebricks.getInstance().level++;
                break;
            case FIRE:
                // Resumes from the overall level saved for this complexity. levelSelected false lets
                // ResultCanvas store new progress back into overallLevels[level].
                Icebricks.getInstance().overallLevels[0] = Icebricks.getInstance().overallLevels[Icebricks.getInstance().level]; 
                // Inverts the overall level formula: a saved overall 9 on Medium gives 9 - 7 + 1 =
                // 3 colours.
                Icebricks.getInstance().colours = Icebricks.getInstance().overallLevels[0] - 
                                       7*(Icebricks.getInstance().level-1)  +1; 
                Icebricks.getInstance().levelSelected=false;
                Icebricks.getInstance().startGame(); 
                // Returns so the repaint below is skipped once the game has been started.
                return;
        }
               
        repaint();
    }
    
    protected final void paint(final Graphics g)
    {   
        int w=getWidth();
        int h=getHeight();
               
        g.setColor(0x000000);
        g.fillRect(0,0,w,h);
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD, Font.SIZE_SMALL));
    

        g.setColor(0x885555); g.drawString("Select game", (w/2),2, Graphics.HCENTER|Graphics.TOP);
        g.setColor(0xFFFF10); g.drawString("Select game", (w/2),1, Graphics.HCENTER|Graphics.TOP);
        
        g.setColor(0x885555); g.drawString("complexity", (w/2),16, Graphics.HCENTER|Graphics.TOP);
        g.setColor(0xFFFF10); g.drawString("complexity", (w/2),17, Graphics.HCENTER|Graphics.TOP);

        // The bar top is 64 + 30*(level-1), so 64, 94 or 124, one pixel above the row text at 65,
        // 95 or 125; its height is the bold font height plus 3.
        g.setColor(0xFF1111); g.fillRect(0,64+(30*(Icebricks.getInstance().level-1)),w, g.getFont().getHeight()+3);

        g.setColor(0x885555); g.drawString("Easy (1-7 ) level", 30, 65, Graphics.LEFT|Graphics.TOP);
        g.setColor(0xFFFF10); g.drawString("Easy (1-7 ) level", 30, 66, Graphics.LEFT|Graphics.TOP);

        g.setColor(0x885555); g.drawString("Medium (8-14) level", 30, 95, Graphics.LEFT|Graphics.TOP);
        g.setColor(0xFFFF10); g.drawString("Medium (8-14) level", 30, 96, Graphics.LEFT|Graphics.TOP);

        g.setColor(0x885555); g.drawString("Hard (15-21) level", 30, 125, Graphics.LEFT|Graphics.TOP);
        g.setColor(0xFFFF10); g.drawString("Hard (15-21) level", 30, 126, Graphics.LEFT|Graphics.TOP);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x885555); g.drawString("Press '5' to continue", (w/2), h-1, Graphics.HCENTER|Graphics.BOTTOM);
        g.setColor(0xFFFF10); g.drawString("Press '5' to continue", (w/2), h-2, Graphics.HCENTER|Graphics.BOTTOM);

    }
}
