import javax.microedition.lcdui.Graphics;

// An animated sprite on a Panel, plus static tiled background layers.
public class Actor
{
	public int posX, posY;		// target position
	public static Graphics graphics;	// set by Game.paint, used by drawFrame

	private Panel sprite;
	private int anim = -1;		// animation, -1 none
	private int entry = 0;		// index within the animation
	private int loops = 0;		// -1 forever, 0 used up

	// background layers
	private static int viewW, viewH, tileW, tileH;
	private static byte [][] layerTiles = new byte[4][];
	private static byte [][] layerData = new byte[4][];
	private static byte [][] layerAttr = new byte[4][];
	private static Panel [] layerSet = new Panel[4];
	private static int [] layerEmpty = new int[4];
	private static int [] layerCols = new int[4];
	private static boolean [] layerWrapX = new boolean[4];
	private static boolean [] layerWrapY = new boolean[4];
	private static int [] layerX = new int[4];
	private static int [] layerY = new int[4];

	public void reset()
	{
		sprite = null;
		anim = -1;
		entry = 0;
		loops = 0;
	}

	public void setSprite( Panel panel ) { sprite = panel; }
	public Panel getSprite() { return sprite; }

	public void setMode( int anim, int loops )
	{
		this.anim = anim;
		entry = 0;
		this.loops = loops;
	}

	public int getMode() { return anim; }

	// loops forever; sets the fields directly since ActorSprite overrides setMode
	public void startAnim( int anim )
	{
		this.anim = anim;
		entry = 0;
		loops = -1;
	}

	public void setFrame( int anim )
	{
		this.anim = anim;
		entry = 0;
	}

	public int getFrameIndex()
	{
		return sprite!=null && anim>=0 && anim<sprite.animCount() ? anim : -1;
	}

	public int getSpriteIndex() { return entry; }

	// one entry per tick; at the end wrap while loops remain, else hold the last
	public void updateFrame()
	{
		if( ++entry>=sprite.animLength( anim ) )
		{
			if( loops>0 )
				--loops;
			entry = loops!=0 ? 0 : entry-1;
		}
	}

	public boolean isDone() { return loops==0; }

	public void drawFrame()
	{
		if( getFrameIndex()>=0 )
			sprite.paintFrame( graphics, sprite.frameOf( anim, entry ), posX, posY, 0, 0, 0, false );
	}

	public static void init( int viewW, int viewH, int tileW, int tileH )
	{
		Actor.viewW = viewW;
		Actor.viewH = viewH;
		Actor.tileW = tileW;
		Actor.tileH = tileH;
	}

	public static void setup( int layer, byte[] mapTiles, byte[] mapData, byte[] mapAttr, Panel tileset, int emptyValue, int columns, int wrapX, int wrapY )
	{
		layerTiles[layer] = mapTiles;
		layerData[layer] = mapData;
		layerAttr[layer] = mapAttr;
		layerSet[layer] = tileset;
		layerEmpty[layer] = emptyValue;
		layerCols[layer] = columns;
		layerWrapX[layer] = wrapX!=0;
		layerWrapY[layer] = wrapY!=0;
		layerX[layer] = 0;
		layerY[layer] = 0;
	}

	// scroll position: the map pixel at the view's top-left
	public static void setPos( int layer, int x, int y )
	{
		layerX[layer] = x;
		layerY[layer] = y;
	}

	public static int getX( int layer ) { return layerX[layer]; }
	public static int getY( int layer ) { return layerY[layer]; }

	// draws every visible cell; wrapping layers repeat in both directions
	public static void draw( Graphics g, int layer )
	{
		byte[] map = layerData[layer];
		if( map==null )
			return;
		int cols = layerCols[layer];
		int rows = map.length/cols;
		int x = layerX[layer], y = layerY[layer];
		for( int sy=-mod( y, tileH ); sy<viewH; sy+=tileH )
		{
			int row = (y+sy)/tileH;		// exact: y+sy is a multiple of tileH
			if( layerWrapY[layer] )
				row = mod( row, rows );
			else if( row<0 || row>=rows )
				continue;
			for( int sx=-mod( x, tileW ); sx<viewW; sx+=tileW )
			{
				int col = (x+sx)/tileW;
				if( layerWrapX[layer] )
					col = mod( col, cols );
				else if( col<0 || col>=cols )
					continue;
				int value = map[row*cols+col] & 0xFF;
				if( value!=layerEmpty[layer] )
					layerSet[layer].paintFrame( g, layerTiles[layer][value] & 0xFF, sx, sy, layerAttr[layer][value] & 0xFF, 0, 0, true );
			}
		}
	}

	// a mod m in 0..m-1, negative a too
	private static int mod( int a, int m )
	{
		return (a%m+m)%m;
	}

	public static void clear( int layer )
	{
		layerTiles[layer] = null;
		layerData[layer] = null;
		layerAttr[layer] = null;
		layerSet[layer] = null;
	}

	// repeats `frame` from x across width pixels, one frame width plus gap apart
	public static void drawPanel( Graphics g, Panel panel, int x, int y, int width, int frame, int flags, int gap, boolean noOffset )
	{
		if( panel==null )
			return;
		int step = panel.frameWidth( frame )+gap;
		for( int px=x; px<x+width; px+=step )
		{
			panel.paintFrame( g, frame, px, y, flags, 0, 0, noOffset );
			if( step<=0 )
				break;
		}
	}
}
