/*
 * MIDlet entry point that stores itself and its Display in static fields, builds the GameCanvas
 * once, and shows it on start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Royal extends MIDlet {
    static Royal instance;
	static Display display;
    GameCanvas mainScreen;
	
	public Royal()
	{
		instance=this;
		new HttpPoster();
		display= Display.getDisplay(this);
		mainScreen=new GameCanvas();
	}
    public final void destroyApp(boolean unconditional) {}    
    public final void pauseApp() {}
    
    public static final void exitApp() {
        // Relies on instance having been set by the constructor.
        instance.notifyDestroyed();
        instance = null;
    }
	
    public final void startApp() {       
        // Runs on every start, including a resume after pauseApp, so the same canvas is shown
        // again.
        Display.getDisplay(this).setCurrent(mainScreen);
    }
}
