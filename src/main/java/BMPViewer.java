/*
 * Drives the MIDlet lifecycle: startApp shows a StartScreen on first start, pauseApp saves the
 * current screen so it can be restored on resume, and exit runs destroyApp before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class BMPViewer extends MIDlet {
	public static String appVersion="";
    public Display display;
    /**
     * Null means there is no screen to resume, so startApp builds a fresh StartScreen; destroyApp
     * resets it to null.
     */
    private Displayable lastScreen;

    public BMPViewer() {
    	appVersion = "v " + getAppProperty("MIDlet-Version");	//Display from MIDlet-Version in JAD file
        display = Display.getDisplay(this);		
    }

	//Display first screen of MIDlet
    public final void startApp() {
        if (lastScreen == null) {
        	display.setCurrent(new StartScreen(this));
        } else {
            display.setCurrent(lastScreen);
        }
    }

    public final void pauseApp() {
        lastScreen = display.getCurrent();
    }

    public final void destroyApp(boolean unconditional) {
        lastScreen = null;
        display.setCurrent(null);
    }

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
