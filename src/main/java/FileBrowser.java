/*
 * Lets the user walk the device file system and pick BMP files. currentPath holds the folder
 * shown, ending in a slash, with "/" standing for the list of roots; populateList rebuilds the
 * List from it, and commandAction changes it before calling populateList again. Choosing a .bmp
 * entry hands its path to a new BmpCanvas, the info command shows header fields read by a
 * BmpDecoder, and the canvas returns through showList and showError.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser implements CommandListener {
	private Display display;
	private BMPViewer midlet;

	private List fileList;
	private Image folderIcon;
	private Image fileIcon;

	private String currentPath = "/";

	private Command exitCommand = new Command("Chiqish", Command.BACK, 0);
	private Command openCommand = new Command("Kirish", Command.OK, 0);
	private Command infoCommand = new Command("Ma'lumot", Command.ITEM, 0);
	private Command backCommand = new Command("Orqaga", Command.BACK, 0);

	public FileBrowser(Display display, BMPViewer midlet) {
		this.display = display;
		this.midlet = midlet;

        try {
	        folderIcon = Image.createImage("/folder.png");
    	    fileIcon = Image.createImage("/file.png");
        } catch(IOException e) {
        }
		populateList();
	}

	private void populateList() {
		fileList = null;

		String title;
		if(currentPath.equals("/")) {
			title = "Faqat .bmp formatdagi rasmni ochadi";
		} else {
			title = currentPath;
		}
		fileList = new List(title, List.IMPLICIT);
		fileList.addCommand(exitCommand);
		fileList.addCommand(infoCommand);
		fileList.setSelectCommand(openCommand);
		fileList.setCommandListener(this);

		Enumeration listing = null;
		// At "/" the entries are the file system roots; deeper folders list their children, hidden
		// ones included.
		if(currentPath.equals("/")) {
			try {
				listing = FileSystemRegistry.listRoots();
			} catch (Exception ex) {
			}
		} else {
			try {
				// add parent (if applicable) to list, so it stays even when the folder can't be read
				fileList.append("../", folderIcon);

				FileConnection dir = (FileConnection) Connector
						.open("file://" + currentPath, Connector.READ);

				try {
					listing = dir.list("*", true);
				} finally {
					dir.close();
				}
			} catch (Exception ex) {
				// fileList has already been replaced, so the alert returns to a list holding only
				// "../", from which the user can still go up.
				showError("Papkani ochib bo'lmadi");
				return;
			}
		}

		if (listing != null) {
			while (listing.hasMoreElements()) {
				String filename = "" + listing.nextElement();

				// The trailing slash is cut before taking the last path part and added back, so
				// "a/b/" is shown as "b/".
				if (filename.endsWith("/")) {
					filename = filename.substring(0, filename.length() - 1);
					filename = filename.substring(filename.lastIndexOf('/') + 1);
					fileList.append(filename + "/", folderIcon);
				} else {
					// Only files ending in .bmp, in any letter case, are listed.
					filename = filename.substring(filename.lastIndexOf('/') + 1);
					if(filename.toLowerCase().endsWith(".bmp"))
						fileList.append(filename, fileIcon);
				}
			}
		}

		display.setCurrent(fileList);
	}

	public final void commandAction(Command command, Displayable screen) {
		 if (command == exitCommand)
			  midlet.exit();
		 else if (command == openCommand) {
			 int i=fileList.getSelectedIndex();
			 if (i!=-1){
				 // Lowercased only for matching; paths are built from the listed string, so letter
				 // case is kept.
				 String entry=fileList.getString(i).toLowerCase();
				 if (entry.equals("../")){	// move to parent
					// Drops the last folder: "/a/b/" loses its slash, the cut after the last "/"
					// leaves "/a/", and from "/a/" it leaves "/", the roots view.
					String up=currentPath.substring(0,currentPath.length()-1);
					i=up.lastIndexOf('/')+1;
					up=up.substring(0,i);
					currentPath=up;
					populateList();
				 }else if(entry.endsWith("/")){	// change current folder
					currentPath=currentPath+fileList.getString(i);
					populateList();
				 }else if(entry.endsWith(".bmp")){	// load bmp file
					 new BmpCanvas(midlet.display, this, currentPath+fileList.getString(i));
				 }
			 }
		 }else if (command == infoCommand){
			 int i=fileList.getSelectedIndex();
			 if (i!=-1){
				 String name=fileList.getString(i);
				 // A null canvas is enough because only the header is read; an entry that fails
				 // the header checks shows zeros.
				 BmpDecoder bmp=new BmpDecoder(null, currentPath+fileList.getString(i));
				 List infoList=new List("Ma'lumot", List.IMPLICIT);
				 infoList.addCommand(backCommand);
				 infoList.setCommandListener(this);
				 infoList.append("Ism: "+name, null);
				 infoList.append("Hajm: "+bmp.fileSize, null);
				 infoList.append("Eni: "+bmp.width, null);
				 infoList.append("Bo'yi: "+bmp.height, null);
				 infoList.append("Peksel: "+bmp.bitsPerPixel, null);
				 infoList.append("Jamlangan: "+bmp.imageSize, null);
				 display.setCurrent(infoList);
			 }
		 }else if (command == backCommand){
			 display.setCurrent(fileList);
		 }
	}

	public final void showList() {
		midlet.display.setCurrent(fileList);
	}

	// Shows the error, then the file list; queued after the screen changes asked for before it.
	public final void showError(final String text) {
		// The change runs later on the display's event queue, so the canvas's loading thread can
		// call this.
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(new Alert("Xato", text, null, AlertType.ERROR), fileList);
			}
		});
	}
}
