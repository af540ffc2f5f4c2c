package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageArchive
{

	static ImageArchive instance = null;

	private byte[][] entryNames; //entry keys
	private short[] entrySizes; //entry sizes
	public int[] entryOffsets; //entry offsets
	private byte[] data; //data
	
	private int directorySize; //size of directory
	private int entryCount; //number of entries
	private int totalSize; //size of the whole archive
	
	public static final byte[] HEADER_COMPRESSED =
	{
		'\n', '\u000B', '\f', '!'
	};
	
	public static final byte[] HEADER_UNCOMPRESSED =
	{
		'\n', '\u000B', '\f', '.'
	};
	
	byte pngHeader[] =
	{
		-119, 'P', 'N', 'G', '\r','\n',  26, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'
	};
	
	byte pngTrailer[] =
	{
		0, 0, 0, 0, 'I', 'E', 'N', 'D', -82, 'B', '`', -126
	};

	
	
	public ImageArchive(String filename, boolean loadData)
	{
	    try
	    {
	    	InputStream dis = "o".getClass().getResourceAsStream(filename);
    		byte buff[] = new byte[4];
    		
    		dis.read(buff, 0, buff.length);
    		totalSize = readInt(buff);
    		dis.read(buff, 0, buff.length);
    		directorySize = readInt(buff);
    		dis.read(buff, 0, buff.length);
    		entryCount = readInt(buff);
    		byte rawdirectory[] = new byte[directorySize];
    		for (int i = 0; i < directorySize; i++)
    			rawdirectory[i] = (byte)dis.read();

		    this.entryNames = new byte[entryCount][];
		    this.entryOffsets = new int[entryCount];
		   	this.entrySizes = new short[entryCount];
		    int offset = 0;
		    int prevOffset = 0;
		    int index = 0;
		    for (int rawCount = 0; rawCount < rawdirectory.length; rawCount++) {
		
		    	if ((rawdirectory[rawCount] == 13) || (rawCount == (rawdirectory.length - 1))) {
		    		if ((rawCount - prevOffset - 4) > 0) 
		    		{
		    			this.entrySizes[index] = (short)(
		    					rawdirectory[prevOffset] << 24 |
		    					rawdirectory[prevOffset+1] << 16 |
		    					rawdirectory[prevOffset+2] << 8 |
		    					rawdirectory[prevOffset+3] & 0xFF);
		    					
					this.entryOffsets[index] = offset;
					offset += this.entrySizes[index];
		    	    int sz = (rawCount - prevOffset - 4);
		    	    
					this.entryNames[index] = new byte[sz];
		    		for (int b = 0; b < sz ; b++) {
		    			this.entryNames[index][b] = rawdirectory[prevOffset+4+b];
		    		}
		    	    prevOffset = rawCount + 1;
		    		index++;
		    	}
		    }
		    }
		    
		    if (loadData) 
		    {
		       	this.data = new byte[totalSize - directorySize - 12];
		       	String platform = System.getProperty("microedition.platform");
		       	if(platform != null && platform.startsWith("Nokia6600")) {
		       		for (int b = 0; b < (totalSize - directorySize - 12); b++)
		       			this.data[b] = (byte)dis.read();
		       	} else {
		       		new DataInputStream(dis).readFully(this.data);
		       	}
		    }
	    
	       	dis.close();
	       	System.gc();
	    }
	    catch (IOException e)
	    {
	    	GameMain.logException(e);
	    }
	
	}

	private int readInt(byte[] val)
	{
		return (val[0]&0xFF) << 24
		| (val[1]&0xFF) << 16
		| (val[2]&0xFF) << 8
		| (val[3]&0xFF)&0xFF;
	}

	public Image createImage(String imgName)
	{
		Image image = null;
		int index = indexOf(imgName);
		
		if (index == -1) 
		{
		    return null;
		}
		
		byte dat[] = new byte[this.entrySizes[index] + 28];
		
		System.out.println(Runtime.getRuntime().freeMemory());
		System.arraycopy(data, this.entryOffsets[index], dat, 16, this.entrySizes[index]);
		System.arraycopy(pngHeader, 0, dat, 0, 16);
		System.arraycopy(pngTrailer, 0, dat, (this.entrySizes[index] + 16), 12);
		
		try
		{
			image = Image.createImage(dat,0,this.entrySizes[index] + 28);
		}
		catch (Exception e) {}
	
		dat = null;
		System.out.println(Runtime.getRuntime().freeMemory());
		return image;
		
	}
	
	public Image createImageWithPalette(String imgName, String paletteName)
	{
		Image image = null;
		int index = indexOf(imgName);
		int paletteIndex = indexOf(paletteName);
		if ((index == -1) || (paletteIndex == -1)) 
		{
		    return null;
		}
		
		int imageOffset = this.entryOffsets[index];
		int imageSize = this.entrySizes[index];
		int paletteOffset = this.entryOffsets[paletteIndex];
		int paletteSize = this.entrySizes[paletteIndex];
		int paletteStart = 0;
		byte dat[] = new byte[imageSize + 28];
		
		System.out.println(Runtime.getRuntime().freeMemory());
		System.arraycopy(data, imageOffset, dat, 16, imageSize);
		for(int i = 0; i < imageSize; i++){
			if( (dat[i] == 'P') && (dat[i+1] == 'L') && (dat[i+2] == 'T') && (dat[i+3] == 'E') ){
				paletteStart = i + 4;
				break;
			}
		}
		System.arraycopy(data, paletteOffset, dat, paletteStart, paletteSize);
		System.arraycopy(pngHeader, 0, dat, 0, 16);
		System.arraycopy(pngTrailer, 0, dat, (imageSize + 16), 12);
		
		try
		{
			image = Image.createImage(dat,0,imageSize + 28);
		}
		catch (Exception e) {}
	
		dat = null;
		System.out.println(Runtime.getRuntime().freeMemory());
		return image;
		
	}
	
	public String readString(String stringName){
		
		int index = indexOf(stringName);
		int offset = this.entryOffsets[index];
		int size = this.entrySizes[index];
		char str[] = new char[size * 2];
		int i = 0, j = 0;
		char out;
		
		while( i < size ){
	
	  		if( (this.data[i + offset] & 0x80) == 0x00 ){
	  			out = (char)this.data[i + offset];
	  			i++;
	  		} else if( (this.data[i + offset] & 0x20) != 0x00 ){
	  			out = (char)(((this.data[i + offset] & 0x0F) << 12)
	      			+ ((this.data[i + 1 + offset] & 0x3F) << 6)
	      			+ (this.data[i + 2 + offset] & 0x3F));
	  			i += 3;
	  		} else {
	  			out = (char)(((this.data[i + offset] & 0x1F) << 6)
	  			+ (this.data[i + 1 + offset] & 0x3F));
	  			i += 2;
	  		}
		
			str[j++] = out;
		              
		}
		
		return new String(str, 1, j - 1);
		
	}
	
	public static final int THRESHOLD = 2;
	public static final int MAGIC_LENGTH = 3;
	public static final int MAX_MATCH = 18;
	
	public byte[] readDecompressed(String imgName){
		
		int index = indexOf(imgName);
		if (index == -1)
			return null;
		byte dat[] = new byte[this.entrySizes[index]];
		System.arraycopy(data, this.entryOffsets[index], dat, 0, dat.length);
		
		boolean unknownHeader = false;
		boolean stored = false;
	  	ByteArrayInputStream bis = new ByteArrayInputStream( dat );
	  	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	  	byte[] buffer = new byte[ 4 ];
		
	  	try
		{
			bis.read( buffer, 0, buffer.length );
			
			for( int i = MAGIC_LENGTH - 1; i >= 0; i-- ) {
		      	if( buffer[ i ] != HEADER_COMPRESSED[ i ] ) {
		        	unknownHeader = true;
		      	}
		    }
		
		    if( unknownHeader == false ) {
			    if( buffer[ 3 ] != HEADER_COMPRESSED[ 3 ] )
			    {
			        if( buffer[ 3 ] == HEADER_UNCOMPRESSED[ 3 ] )
			        {
			          	stored = true;
			        }
			        else
			        {
			            unknownHeader = true;
			        }
			    }
		    }
		
		    if( stored ) {
		    	dat = new byte[ bis.available() ];
		    	bis.read( dat, 0, dat.length );
		    } else if( unknownHeader == false ) {
		    	decompress( bis, bos, 0, 1 );
		    	dat = bos.toByteArray();
		    }
		}
		catch (Exception e){}
	
		return dat;
	}
	
	
	public int indexOf(String s) {
		if (s == null) {
		    return -1;
		}
	    byte nam[] = s.getBytes();
	    for (int i = 0; i < this.entryOffsets.length; i++) {
	    	
	        if (matchesName(i, nam)) {
	            return i;
	        }
	        
	    }
	    
	    return -1;
	    
    }

	private boolean matchesName(int i, byte nam[]) {
		
		if (this.entryNames[i].length != (nam.length - 1)) {
		    return false;
		}
		int l = 1;
		while (l < nam.length) {
		    if (this.entryNames[i][l - 1] != nam[l]) {
		        return false;
		    }
		    l++;
		}
		
		return true;
		
    }

	
	public final int decompress(ByteArrayInputStream instr, ByteArrayOutputStream outstr, int bytesouted_, int omethod_)
	{
		
		int child = 0;
		int currentwindowsize = 0;
		int flags = 0;
		int lastnode = 0;
		int index = 0;
		int matchlength = 0;
		// 0 = not started, MAGIC_LENGTH = copying a match, other values = reading tokens
		int method = 0;
		int windowsize = 4096;
		int entrylength = 0;
		byte window[] = new byte[windowsize + MAX_MATCH - 1];
		
		do
		{

			if( method == 0 )
			{
				do
				{
					child = 0;
					currentwindowsize = windowsize - MAX_MATCH;
					flags = 0;
					method++;
				} while( false );
			}
			
			if( method != MAGIC_LENGTH )
			{
	      		flags >>>= 1;

				if( ( flags & 0x100 ) == 0 )
				{
	 				int t;
					if( ( t = instr.read() ) != -1 ) { 
					flags = t | 0xff00;
					}
					else break;
				}
			
		    	if( ( flags & 0x01 ) == 1 )
		    	{
					int t;
					if( ( t = instr.read() ) != -1 ) {
				    window[ currentwindowsize++ ] = ( byte ) t;
				    currentwindowsize &= ( windowsize - 1 );
				    outstr.write( ( byte ) t );
				    bytesouted_++;
				    entrylength++;
					method = THRESHOLD;
					}
					else break;
		     	}
		    	else
		    	{
					int t1, t2;
					if( ( t1 = instr.read() ) != -1 &&
						( t2 = instr.read() ) != -1 ) {
			    	child = t1 | ( ( t2 & 0xf0 ) << 4 );
			    	matchlength = ( t2 & 0x0f ) + THRESHOLD;
			    	index = 0;
			    	method = MAGIC_LENGTH;
		    		}
					else break;
	      		}
			}
			else
			{
		  		do
		  		{
			    	byte c = window[ ( child + index ) & ( windowsize - 1 ) ];

			    	window[ currentwindowsize++ ] = ( byte ) c;
			    	outstr.write( ( byte ) c );
			    
			    	currentwindowsize &= ( windowsize - 1 );
			    	bytesouted_++;
			    	index++;
			    	entrylength++;
		  		} while( index <= matchlength );
		  		method = MAX_MATCH;
			}
		} while( true );

		return entrylength == 0 ? -1 : entrylength;

    }


}
