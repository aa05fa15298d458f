package DalbeLio.Icebricks;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

//------------- Form for selecting a level ---------------------------------------

public final class LevelForm extends Form implements CommandListener
{
    private final Icebricks icebricks;
    
    private String[] strings={"Easy", "Medium", "Hard"};
    private Image[] images={null, null, null};
    private Gauge coloursGauge=null;
    private ChoiceGroup levelGroup=null;
    private boolean[] flags={false,false,false};
    private final Command applyCommand; 
    public LevelForm(final Icebricks icebricks,final boolean continueShown)
    {
        super("");
        
        this.icebricks = icebricks;
        
        setTitle("Select level");
        
        applyCommand = new Command("Apply", Command.CANCEL, 0);
            
        // The gauge runs 0..6 and stands for 2..8 colours, hence colours-2 here and +2 on
        // apply.
        coloursGauge=new Gauge("Number of addition bricks", true, 6, icebricks.colours-2);
        append(coloursGauge);
        levelGroup = new ChoiceGroup("Game complexity", Choice.EXCLUSIVE, strings, images);
        // level is 1..3, while the flags are indexed 0..2.
        flags[icebricks.level-1]=true;
        levelGroup.setSelectedFlags(flags);

        append(levelGroup); addCommand(applyCommand); setCommandListener(this);
        Display.getDisplay(icebricks).setCurrent(this);
    }
    
    public final void commandAction(final Command c,final Displayable d)
    { 
        if( c == applyCommand) //apply settings and start game
        {
            icebricks.colours=coloursGauge.getValue()+2;
            icebricks.level=levelGroup.getSelectedIndex()+1;
            // Overall level = 7*(level-1) + colours-1, e.g. Medium with 3 colours gives 9.
            // ResultCanvas and DifficultyCanvas invert this as overall - 7*(level-1) + 1.
            icebricks.overallLevels[0] = (byte)((levelGroup.getSelectedIndex())*7+ icebricks.colours-1); //overall level number
            icebricks.levelSelected=true;
            icebricks.startGame();
        }
    }
    
}
