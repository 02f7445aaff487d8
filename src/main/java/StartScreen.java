import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * First screen of the MIDlet: the program's name and version; its command opens the file browser.
 */
public final class StartScreen extends Form implements CommandListener {
	private BMPViewer midlet;

	private Command startCommand = new Command("Boshlash", Command.OK, 0);

	public StartScreen(BMPViewer midlet) {
		super("BMPViewer");
		this.midlet = midlet;
		append(BMPViewer.appVersion);
		addCommand(startCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable screen) {
		// FileBrowser's constructor shows its list.
		new FileBrowser(midlet.display, midlet);
	}
}
