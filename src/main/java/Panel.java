import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sprite sheet or tile set read from one package block: image parts, a
// frame table (rectangles on the parts) and animations (lists of frames).
public class Panel
{
	private Image [] parts;
	private int [] frames;		// 7 per frame: part, x, y, w, h, ox, oy
	private int [][] anims;
	private int look = -1;		// part drawn instead of each frame's own, -1 none
	private int colorIndex = -1;	// >=0: frames drawn as boxes of LINE_COLORS[colorIndex]
	private final int [] region = { 0, 0, -1, 0 };
	private byte [] data;		// block being parsed
	private int pos;

	public void load( byte[] bytes, int offset )
	{
		data = bytes;
		pos = offset;
		parts = new Image[u16()];
		for( int i=0; i<parts.length; ++i )
		{
			int len = u16() | u16()<<16;
			if( len>0 )
				parts[i] = Image.createImage( bytes, pos, len );
			pos += len;
		}
		frames = new int[u16()*7];
		for( int i=0; i<frames.length; ++i )
			frames[i] = i%7<5 ? u16() : (short) u16();
		anims = new int[u16()][];
		for( int i=0; i<anims.length; ++i )
		{
			anims[i] = new int[u16()];
			for( int j=0; j<anims[i].length; ++j )
				anims[i][j] = u16();
		}
		data = null;
	}

	// next little-endian u16 of the block being parsed
	private int u16()
	{
		pos += 2;
		return (data[pos-2] & 0xFF) | (data[pos-1] & 0xFF)<<8;
	}

	public void release()
	{
		parts = null;
		frames = null;
		anims = null;
	}

	// frees the garbage left by a batch of loads
	public static void flushAll()
	{
		TextScreen.collectGarbage();
	}

	public void setPart( int i, byte[] imageBytes )
	{
		parts[i] = Image.createImage( imageBytes, 0, imageBytes.length );
	}

	public int frameWidth( int i ) { return frames[i*7+3]; }
	public int frameHeight( int i ) { return frames[i*7+4]; }
	public int getFrameWidth( int anim ) { return frameWidth( anims[anim][0] ); }
	public int tileWidth( int i ) { return frameWidth( i ); }
	public int tileHeight( int i ) { return frameHeight( i ); }

	public int animCount() { return anims.length; }
	public int animLength( int anim ) { return anims[anim].length; }
	public int frameOf( int anim, int i ) { return anims[anim][i]; }

	public void fillBox( int[] box, int anim, int frameInAnim, int x, int y, int flags )
	{
		fillBoxFrame( box, frameOf( anim, frameInAnim ), x, y, flags );
	}

	// box = {left, top, right, bottom}; flag 1 mirrors x, 2 mirrors y about (x, y)
	public void fillBoxFrame( int[] box, int frame, int x, int y, int flags )
	{
		if( frame<0 || frame*7>=frames.length )
			return;
		int f = frame*7;
		box[0] = (flags & 1)!=0 ? x-frames[f+5]-frames[f+3] : x+frames[f+5];
		box[1] = (flags & 2)!=0 ? y-frames[f+6]-frames[f+4] : y+frames[f+6];
		box[2] = box[0]+frames[f+3];
		box[3] = box[1]+frames[f+4];
	}

	public void paintFrame( Graphics g, int frame, int x, int y, int flags, int dx, int dy, boolean noOffset )
	{
		if( frame<0 || frame*7>=frames.length )
			return;
		int f = frame*7;
		int w = frames[f+3], h = frames[f+4];
		x += dx;
		y += dy;
		if( !noOffset )
		{
			// same placement as fillBoxFrame
			x = (flags & 1)!=0 ? x-frames[f+5]-w : x+frames[f+5];
			y = (flags & 2)!=0 ? y-frames[f+6]-h : y+frames[f+6];
		}
		boolean clip = TextScreen.isValidRect( region );
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if( clip )
			g.clipRect( region[0], region[1], region[2]-region[0], region[3]-region[1] );
		if( colorIndex>=0 )
		{
			g.setColor( ActorSprite.LINE_COLORS[colorIndex] );
			g.fillRect( x, y, w, h );
		}
		else
		{
			Image img = look>=0 && look<parts.length && parts[look]!=null ? parts[look] : parts[frames[f]];
			int trans = Sprite.TRANS_NONE;
			if( (flags & 3)==3 )
				trans = Sprite.TRANS_ROT180;
			else if( (flags & 1)!=0 )
				trans = Sprite.TRANS_MIRROR;
			else if( (flags & 2)!=0 )
				trans = Sprite.TRANS_MIRROR_ROT180;
			g.drawRegion( img, frames[f+1], frames[f+2], w, h, trans, x, y, Graphics.TOP | Graphics.LEFT );
		}
		if( clip )
			g.setClip( cx, cy, cw, ch );
	}

	public void paint( Graphics g, int frame, int x, int y, int flags )
	{
		paintFrame( g, frame, x, y, flags, 0, 0, false );
	}

	// setFrame and setPose both pick the look: part i for every frame, -1 = own parts
	public void setFrame( int i ) { look = i; }
	public void setPose( int i ) { look = i; }
	public void setColorIndex( int i ) { colorIndex = i; }

	// a valid rectangle clips all painting, an invalid one clears the clip
	public void setRegion( int left, int top, int right, int bottom )
	{
		region[0] = left;
		region[1] = top;
		region[2] = right;
		region[3] = bottom;
	}
}
