// A spawn entry that becomes due every `period` frames while repeats remain: the enemy kind, its
// x and y offsets, the side it enters from and the path it follows.
public class TimedEvent
{
	public int kind, offsetX;
	public int offsetY;
	public int side, path;
	/**
	 * Period is a long, so the modulo is done in long arithmetic against the frame count.
	 */
	private long period;	// due every `period` frames
	public int repeats;		// -1 = unlimited

	public TimedEvent( int kind, int offsetX, int offsetY, int side, int path, long period, int repeats )
	{
		this.kind = kind; this.offsetX = offsetX; this.offsetY = offsetY;
		this.side = side; this.path = path;
		this.period = period; this.repeats = repeats;
	}

	public boolean isDue()
	{
		// A period of 0 makes the % throw ArithmeticException. Repeats of 0 or any negative value
		// except -1 are never due.
		return (GameState.getFrameCount() % period==0) && (repeats>0 || repeats==-1);
	}

	public void copyFrom( TimedEvent other )
	{
		kind = other.kind; offsetX = other.offsetX; offsetY = other.offsetY;
		side = other.side; path = other.path;
		period = other.period; repeats = other.repeats;
	}
}
