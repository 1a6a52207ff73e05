// One step of a FramePlayer path: a target offset and how it applies.
// Mode 0 sets x and y, 1 adds both, 2 adds x and sets y, 3 sets x and adds y.
public class Frame
{
	public int x, y;
	public int mode;

	public Frame( int x, int y, int mode )
	{
		this.x = x; this.y = y; this.mode = mode;
	}
}
