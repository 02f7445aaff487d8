/*
 * Reads a BMP file in two passes. The constructor opens the file once, checks the header, keeps
 * the size, dimensions, bit depth and pixel-data offset, and loads the palette; on any failed
 * check the decoder stays invalid. loadRegion reopens the file per call, clamps the requested
 * rectangle and hands it to the decoder for the bit depth, which converts the wanted pixels to RGB
 * and reports progress to the canvas.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BmpDecoder {
	public int fileSize;
	private int dataOffset;		// where the pixel rows start, skipped from the start of the file
	public int width;
	public int height;
	public int bitsPerPixel;
	public int imageSize;
	/**
	 * Colours as 0xRRGGBB indexed by pixel value; empty for depths without a palette.
	 */
	private int[] palette;
	private String path;
	private boolean invalid;
	/**
	 * May be null when the decoder is used only for its header fields; only the decode methods
	 * call it.
	 */
	private BmpCanvas canvas;

    public BmpDecoder(BmpCanvas canvas, String path) {
    	InputStream stream;
    	invalid=true;
    	this.canvas=canvas;
    	this.path=path;
    	FileConnection fc=null;
    	try {
    		fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
    		fileSize=(int) fc.fileSize();
    		stream=fc.openInputStream();
			try{
				//Read Header:
				int t=stream.read();
	            // The first two bytes must match the fixed BMP signature, otherwise the file is
	            // rejected.
	            if (t != 0x42 || stream.read() != 0x4D) {throw new Exception();}
	            
				//Read file size:
	            t=0;
	            // Little-endian: byte i lands at bit 8*i, so bytes 0x36 0x00 0x00 0x00 give 54.
	            for (int i = 0; i < 4; i++) {
	                t |= (stream.read() << (8 * i));
	            }
	            if (t!=fileSize) {throw new Exception();}
	            
	            stream.read(new byte[4]);	// skip 4 reserved byte

	            dataOffset=0;
	            for (int i = 0; i < 4; i++) {
	            	dataOffset |= (stream.read() << (8 * i));
	            }
	            stream.read();stream.read();stream.read();stream.read(); //bitmapInfo_Size in bytes

	            width=0;
	            for (int i = 0; i < 4; i++) {
	            	width |= (stream.read() << (8 * i));
	            }
	            height=0;
	            for (int i = 0; i < 4; i++) {
	            	height |= (stream.read() << (8 * i));
	            }
	            //planes
				stream.read(new byte[2]);
	            bitsPerPixel=0;
	            for (int i = 0; i < 2; i++) {
	            	bitsPerPixel |= (stream.read() << (8 * i));
	            }
	            // Sanity limits before anything is allocated: one row cannot need more bits than
	            // the whole file holds, and there cannot be more rows than file bytes.
	            if (width <= 0 || height <= 0
	            		|| (long) width * bitsPerPixel > 8L * fileSize
	            		|| height > fileSize) {
	            	throw new Exception();
	            }
	            stream.read(new byte[4]);	// skip 4 compression bytes
	            imageSize=0;
	            for (int i = 0; i < 4; i++) {
	            	imageSize |= (stream.read() << (8 * i));
	            }

				// skip the remaining 16 header bytes
				stream.read(new byte[4]);stream.read(new byte[4]);stream.read(new byte[4]);stream.read(new byte[4]);

					// The bytes read so far add up to 54, so the palette starts here; 1, 4 and
					// 8-bit images have 2, 16 and 256 entries, and any other depth reads none.
					palette=null;
					switch (bitsPerPixel) {
						case 1:
							palette=new int[2];
							break;
	            		case 4:
	            			palette=new int[16];
	                	    break;
	            		case 8:
	            			palette=new int[256];
	                	    break;
	            		default:
	                	    palette=new int[0];
	    	                break;
					}

					for (int i = 0; i < palette.length; i++) {
	            		palette[i]=0;
	            		// Entries are stored blue, green, red, so shifting byte j by 8*j yields
	            		// 0xRRGGBB; bytes 0x10, 0x20, 0x30 give 0x302010.
	            		for (int j = 0; j < 3; j++) {
	                		palette[i] |= (stream.read() << (8 * j));
	            		}
	            		stream.read();	// alpha channel which supposed to be reserved (= 0)
	            	}

				invalid=false;
            }catch(Exception e){
            	// These zeroed fields are what the info screen shows for a file that fails the
            	// checks.
            	fileSize=0;
        		width=0;
        		height=0;
        		bitsPerPixel=0;
        		imageSize=0;
            }

            stream.close();
    	}catch(Exception e){
    	}finally{
    		// also when the stream fails to open
    		if (fc!=null) try{fc.close();}catch(IOException e){}
    	}
    }// end constructor

    /**
     * Returns the w by h region whose top-left is (x, y), or null when the header was invalid, the
     * bit depth has no decoder, or reading fails. Each decoder skips from the start of the file,
     * hence the fresh connection.
     */
    public final Image loadRegion(int x, int y, int w, int h){
    	Image ret=null;
    	InputStream stream;
    	FileConnection fc = null;
    	if (!invalid){
    		x=Math.max(0, x);
    		y=Math.max(0, y);
    		x=Math.min(width, x);
    		y=Math.min(height, y);
    		w=Math.min(width, w);
    		h=Math.min(height, h);
    		// Shrinks the region to fit: width 300, x 200 and w 240 give w 100.
    		if (x+w>width)
    			w=width-x;
    		if (y+h>height)
    			h=height-y;
    		try {
    			fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
    			stream=fc.openInputStream();
    			switch (bitsPerPixel){
    				case 1:
		    			ret=decode1Bit(stream, x, y, w, h);
    					break;
    				case 4:
		    			ret=decode4Bit(stream, x, y, w, h);
    					break;
    				case 8:
		    			ret=decode8Bit(stream, x, y, w, h);
    					break;
    				case 24:
		    			ret=decode24Bit(stream, x, y, w, h);
    					break;
    			}
    			
    			stream.close();
    		} catch (IOException ex) {
    		} finally {
    			if (fc!=null) try{fc.close();}catch(IOException e){}
    		}
    	}

		return ret;
	}
    
    private static int toUnsigned(int i){
    	return i<0?256+i:i;
    }
    /**
     * Even positions take the high nibble: for byte 0xAB, position 4 gives 0xA and position 5
     * gives 0xB.
     */
    private static int nibbleAt(int i, int pos){
    	if (pos%2==0)
    		return (i>>4)&15;
    	else
    		return i&15;
    }
	/**
	 * Position 0 of each byte is its most significant bit, so byte 0x80 yields 1 at position 0 and
	 * 0 at positions 1 to 7.
	 */
	private static int bitAt(int i, int pos){
		int j=i<0?256+i:i;
		return (j>>(7-(pos%8)))&1; // 1 -> 128
	}
    
	/**
	 * BMP rows are stored bottom-up, so the rows below the region are skipped, and filling rgb
	 * from its last slot backwards puts the first row read at the bottom of the result.
	 */
	private Image decode24Bit(InputStream stream, int startX, int startY, int sizeX, int sizeY) {
		Image ret=null;
		try {
			stream.skip(dataOffset);
			int[]rgb=new int[sizeX*sizeY];
			int bytesPerRow=3*width+width%4;
			// Rows below the region come first in the file: height 100, startY 10 and sizeY 20
			// skip 70 rows.
			int rowOffset=bytesPerRow*(height-sizeY-startY);
			int index=rgb.length;

			stream.skip(rowOffset);
			byte[] row = new byte[bytesPerRow];
			for (int y = 0; y < sizeY; y++) {
				stream.read(row);
				for (int x = 0; x < sizeX; x++) {
					index--;
					int i = (startX + x) * 3;
					rgb[index]=	(toUnsigned(row[i + 0]) << 0) |
			    		(toUnsigned(row[i + 1]) << 8) |
			    		(toUnsigned(row[i + 2]) << 16);
				}
				canvas.setProgress(y*100/sizeY);
			}
			// pixels were filled in reverse order, mirror to restore left-to-right
			ret=Image.createRGBImage(rgb,sizeX, sizeY, false);
			Sprite sprite=new Sprite(ret);
			sprite.setTransform(Sprite.TRANS_MIRROR);
			// Under the mirror, source pixel (0,0) becomes the frame's right edge, so placing it
			// at column sizeX-1 puts the flipped frame on columns 0 to sizeX-1.
			sprite.defineReferencePixel(0, 0);
			sprite.setRefPixelPosition(sizeX-1,0);
			// createRGBImage returns an immutable image, so a mutable one is made for the sprite
			// to paint into.
			ret=Image.createImage(sizeX, sizeY);
			sprite.paint(ret.getGraphics());
	    	canvas.setProgress(100);
		} catch (Exception ex) {
		}
		return ret;
	}
	
	private Image decode8Bit(InputStream stream, int startX, int startY, int sizeX, int sizeY) {
		Image ret=null;
		try {
			stream.skip(dataOffset);
			int[]rgb=new int[sizeX*sizeY];
			// One byte per pixel, rounded up to a multiple of 4: width 5 gives 8.
			int bytesPerRow=(width + 3) / 4 * 4;
			int rowOffset=bytesPerRow*(height-sizeY-startY);
			int index=rgb.length;

			stream.skip(rowOffset);
			byte[] row = new byte[bytesPerRow];
			for (int y = 0; y < sizeY; y++) {
				stream.read(row);
				for (int x = 0; x < sizeX; x++) {
					index--;
					rgb[index]=palette[toUnsigned(row[startX + x])];
				}
				canvas.setProgress(y*100/sizeY);
			}
			ret=Image.createRGBImage(rgb,sizeX, sizeY, false);
			Sprite sprite=new Sprite(ret);
			sprite.setTransform(Sprite.TRANS_MIRROR);
			sprite.defineReferencePixel(0, 0);
			sprite.setRefPixelPosition(sizeX-1,0);
			ret=Image.createImage(sizeX, sizeY);
			sprite.paint(ret.getGraphics());
	    	canvas.setProgress(100);
		} catch (Exception ex) {
		}
		return ret;
	}
	
	private Image decode4Bit(InputStream stream, int startX, int startY, int sizeX, int sizeY) {
		Image ret=null;
		try {
			stream.skip(dataOffset);
			int[]rgb=new int[sizeX*sizeY];
			
			// Two pixels per byte, then padding to 4: width 5 needs 3 bytes, padded to 4.
			int bytesPerRow=(width+1)/2;
			bytesPerRow=(bytesPerRow + 3) / 4 * 4;
			
			int rowOffset=bytesPerRow*(height-sizeY-startY);
			int index=rgb.length;
			stream.skip(rowOffset);
			byte[] row = new byte[bytesPerRow];
			for (int y = 0; y < sizeY; y++) {
				stream.read(row);
				for (int x = 0; x < sizeX; x++) {
					index--;
					int nibble=nibbleAt(row[ (x + startX)/2],startX + x);
					rgb[index]=palette[nibble];
				}
				canvas.setProgress(y*100/sizeY);
			}
			ret=Image.createRGBImage(rgb,sizeX, sizeY, false);
			Sprite sprite=new Sprite(ret);
			sprite.setTransform(Sprite.TRANS_MIRROR);
			sprite.defineReferencePixel(0, 0);
			sprite.setRefPixelPosition(sizeX-1,0);
			ret=Image.createImage(sizeX, sizeY);
			sprite.paint(ret.getGraphics());
	    	canvas.setProgress(100);
		} catch (Exception ex) {
		}
		return ret;
	}
	
	private Image decode1Bit(InputStream stream, int startX, int startY, int sizeX, int sizeY) {
		Image ret=null;
		try {
			stream.skip(dataOffset);
			int[]rgb=new int[sizeX*sizeY];
			
			// Eight pixels per byte, then padding to 4: width 20 needs 3 bytes, padded to 4.
			int bytesPerRow=(width+7)/8;
			bytesPerRow=(bytesPerRow + 3) / 4 * 4;
			
			int rowOffset=bytesPerRow*(height-sizeY-startY);
			int index=rgb.length;
			stream.skip(rowOffset);
			byte[] row = new byte[bytesPerRow];
			for (int y = 0; y < sizeY; y++) {
				stream.read(row);
				for (int x = 0; x < sizeX; x++) {
					index--;
					int bit=bitAt(row[ (x + startX)/8],startX + x);	//bit should be 1 or 0
					rgb[index]=palette[bit];
				}
				canvas.setProgress(y*100/sizeY);
			}
			ret=Image.createRGBImage(rgb,sizeX, sizeY, false);
			Sprite sprite=new Sprite(ret);
			sprite.setTransform(Sprite.TRANS_MIRROR);
			sprite.defineReferencePixel(0, 0);
			sprite.setRefPixelPosition(sizeX-1,0);
			ret=Image.createImage(sizeX, sizeY);
			sprite.paint(ret.getGraphics());
	    	canvas.setProgress(100);
		} catch (Exception ex) {
		}
		return ret;
	}
}
