// Zone data that becomes due every `period` frames while repeats remain.
public class TimedEvent
{
	public int left, top;
	public int kind;
	public int width, height;
	/**
	 * Period is a long, so the modulo is done in long arithmetic against the frame count.
	 */
	private long period;	// due every `period` frames
	public int repeats;		// -1 = unlimited

	public TimedEvent( int left, int top, int kind, int width, int height, long period, int repeats )
	{
		this.left = left; this.top = top; this.kind = kind;
		this.width = width; this.height = height;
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
		left = other.left; top = other.top; kind = other.kind;
		width = other.width; height = other.height;
		period = other.period; repeats = other.repeats;
	}
}
