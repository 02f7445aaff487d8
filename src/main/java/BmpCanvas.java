/*
 * Shows a screen-sized window of a BMP image and scrolls it with the keypad. Each load runs on a
 * new thread: run asks the decoder for the region at the current offsets, the decoder reports
 * progress through setProgress, and paint shows a progress bar until the image is set. The loading
 * flag makes keyPressed ignore keys while a region decodes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BmpCanvas extends Canvas implements Runnable{
		/**
		 * Top-left of the visible window in image pixels, clamped in keyPressed.
		 */
		private int offsetX = 0;
		private int offsetY = 0;
		private BmpDecoder decoder;
		private FileBrowser browser;
		private Image image;
		private int progress=0;
		private boolean loading=true;
		
	    public BmpCanvas(Display display, FileBrowser parent, String imagePath) {
	    	browser=parent;
	    	setFullScreenMode(true);
	    	decoder=new BmpDecoder(this, imagePath);
	    	display.setCurrent(this);
			new Thread(this).start();
	    }
	 
	    public final void paint(Graphics g) {
	    	g.setColor(0xFFFFFF);
	    	g.fillRect(0, 0, getWidth(), getHeight());
	    	if (image!=null)
	    		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
	    	else
	    		drawProgress(g);
	    }
	    
	    private void drawProgress(Graphics g){
			if (progress>100)
				progress=100;
			else if (progress<0)
				progress=0;
			
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0xE0E0E0);
			int barY=getHeight()-32;
			int barWidth=getWidth()-16;
			g.fillRect(8, barY, barWidth, 24);
			g.setColor(0);
			g.drawRect(8, barY, barWidth, 24);
			// Filled width, e.g. barWidth=224 at 50% gives 112.
			int fillWidth=barWidth*progress/100;
			g.setColor(0x0000FF);
			g.setClip(8, barY, fillWidth , 24);
			g.fillRect(9, barY+1, barWidth-1, 23);
			// Centres the text on the bar's middle line, barY+12, which is 20 pixels above the
			// bottom (288+12=300 on a 320-pixel screen).
			int textY=getHeight()-20-(g.getFont().getHeight()/2);
			String label=""+progress+"%";
			// The label is drawn twice under two clips, light over the filled part and blue over
			// the rest, so it stays readable where the bar edge crosses it.
			g.setColor(0xE0E0E0);
			g.drawString(label, (getWidth()-g.getFont().stringWidth(label))/2, textY,  Graphics.TOP | Graphics.LEFT);
			g.setClip(8+fillWidth, barY, getWidth()-16, 24);
			g.setColor(0x0000FF);
			g.drawString(label, (getWidth()-g.getFont().stringWidth(label))/2, textY,  Graphics.TOP | Graphics.LEFT);
	    }

		public final void keyPressed(int keyCode) {
			if (loading)
				return;
			int gameAction = getGameAction(keyCode);
			
			// Each step is half a screen; the keypad's 1, 3, 7 and 9 keys
			// move diagonally.
			if (gameAction==Canvas.RIGHT)
				offsetX+=getWidth()/2;
			else if (gameAction==Canvas.LEFT)
				offsetX-=getWidth()/2;
			else if (gameAction==Canvas.DOWN)
				offsetY+=getHeight()/2;
			else if (gameAction==Canvas.UP)
				offsetY-=getHeight()/2;
			else if (keyCode==Canvas.KEY_NUM1)
				{offsetX-=getWidth()/2;offsetY-=getHeight()/2;}
			else if (keyCode==Canvas.KEY_NUM3)
				{offsetX+=getWidth()/2;offsetY-=getHeight()/2;}
			else if (keyCode==Canvas.KEY_NUM7)
				{offsetX-=getWidth()/2;offsetY+=getHeight()/2;}
			else if (keyCode==Canvas.KEY_NUM9)
				{offsetX+=getWidth()/2;offsetY+=getHeight()/2;}
			else{
				browser.showList();
				return;
			}

			offsetX=Math.max(0, offsetX);
			offsetY=Math.max(0, offsetY);
			// When the image is smaller than the screen this gives a negative offset, which
			// loadRegion raises back to 0.
			offsetX=Math.min(decoder.width-getWidth(), offsetX);
			offsetY=Math.min(decoder.height-getHeight(),offsetY);
			
			// Set before the thread starts so that keys pressed in the meantime are already
			// ignored.
			loading=true;
			new Thread(this).start();
			return;
		}
		
		public final void run(){
			loading=true;
			// Clearing the image makes paint show the progress bar again during the reload.
			image=null;
			image=decoder.loadRegion(offsetX, offsetY, getWidth(), getHeight());
			loading=false;
			// null when the file can't be read or decoded
			if (image==null)
				browser.showError("Rasmni ochib bo'lmadi");
			repaint();
		}
		
		public final void setProgress(int percent){
			progress=percent;
			repaint();
		}
}
