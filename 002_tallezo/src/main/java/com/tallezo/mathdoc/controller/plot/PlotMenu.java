/*
 * Builds the plot menu, using a named menu builder when one exists and otherwise initializing from
 * the plot resource bundle. Commands are registered once per flag. The static flag is shared by
 * all PlotMenu instances, and subclasses can override the name, resource and flag accessors to use
 * their own.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiMenu;
import com.tallezo.mathdoc.controller.WmiMenuBuilder;

public class PlotMenu extends WmiMenu
{

    private static boolean commandsInitialized = false;


    public PlotMenu()
    {
    	WmiMenuBuilder menuBuilder = getMenuBuilder(getMenuBuilderName());
		if (menuBuilder == null)
    	{
    		initialize("Plot", getResourceLocation());
    	}
		
		// Builder or bundle commands are loaded only on the first construction, and later menus
		// reuse that registration.
		if (!getCommandInitializationComplete())
    	{
    		if (menuBuilder != null)
    		{
    			menuBuilder.loadCommands();
    		}
    		else
    		{
    		    WmiCommand.registerCommands(this.getMenuResourceBundle());
    		}
    		
    		setCommandInitializationComplete(true); 
    	}
    	
    	buildMenu(menuBuilder);
    }
    
    protected String getMenuBuilderName()
    {
    	return "JackalopePlot"; 
    }
    
    protected String getResourceLocation()
    {
    	return "com.tallezo.mathdoc.controller.plot.resources.Plot";
    }
    
    protected boolean getCommandInitializationComplete()
    {
    	return commandsInitialized;
    }
    
    protected void setCommandInitializationComplete(boolean complete)
    {
    	commandsInitialized = complete;
    }
}
