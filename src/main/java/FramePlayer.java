import java.util.Vector;

// A recorded animation: an ordered list of frames plus a loop count.
// applyFrame stamps the current frame's offsets onto the sprite with
// optional flipping.
public class FramePlayer
{
	public Vector frames;
	public int frameIndex;
	public int loops;

	public FramePlayer()
	{
		frames = new Vector();
		frameIndex = 0;
	}

	public FramePlayer( Frame[] list, int loops )
	{
		frames = new Vector();
		for( int i=0; i<list.length; ++i )
			frames.addElement( list[i] );
		frameIndex = 0;
		this.loops = loops;
	}

	// shares the other animation's frame list
	public void copyFrom( FramePlayer other )
	{
		// The frame Vector is shared with the other animation, not copied, so adding frames to one
		// shows up in both.
		frames = other.frames;
		frameIndex = 0;
		loops = other.loops;
	}
	public FramePlayer( FramePlayer other ) { copyFrom( other ); }

	// Apply the current frame to `sprite`, then advance.
	// Flag bits: 1 mirrors x, 2 mirrors y, 4 swaps the axes.
	public void applyFrame( ActorSprite sprite, int flags )
	{
		// Frames only advance once the sprite reports that it has reached its target. Until then
		// the call does nothing.
		if( sprite!=null && sprite.isAtTargetStrict(false) )
		{
			if( frames.size()>0 && frameIndex<frames.size() )
			{
				Frame frame = (Frame) frames.elementAt( frameIndex );
				int nx = frame.x;
				int ny = frame.y;
				int type = frame.mode;
				if( (flags & 2)!=0 )
				{
					// Modes 1 and 3 treat y as relative, so mirroring negates it. Absolute y is
					// reflected across 160, e.g. 40 becomes 120.
					if( type==1 || type==3 )
						 ny = -ny;
					else ny = Board.height - ny;
				}
				if( (flags & 1)!=0 )
				{
					// Modes 1 and 2 treat x as relative. Absolute x is reflected across 128.
					if( type==1 || type==2 )
						 nx = -nx;
					else nx = Board.width - nx;
				}
				if( (flags & 4)!=0 )
				{
					// Swapping the axes also swaps which axis is relative, so modes 2 and 3 trade
					// places.
					int tmp = nx; nx = ny; ny = tmp;
					if( type==2 )      type = 3;
					else if( type==3 ) type = 2;
				}
				if( type==1 )
				{
					sprite.posX += nx;
					sprite.posY += ny;
				}
				else if( type==2 )
				{
					sprite.posX += nx;
					sprite.posY = ny;
				}
				else if( type==3 )
				{
					sprite.posX = nx;
					sprite.posY += ny;
				}
				else
				{
					sprite.posX = nx;
					sprite.posY = ny;
				}
				++frameIndex;
				if( frameIndex>=frames.size() )
				{
					// The loop count drops at each wrap. -1 repeats forever, and loops of 0 leaves
					// frameIndex at the end so that isFinished() returns true.
					if( loops>0 )
						--loops;
					if( loops>0 || loops==-1 )
						frameIndex = 0;
				}
			}
		}
	}

	public boolean isFinished()
	{
		return frameIndex>=frames.size();
	}
}
