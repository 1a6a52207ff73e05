/**
 * Abstract base whose subclasses inherit a protected scale field that starts at 1.
 */
public abstract class BaseItem
{

	protected int scale = 1;

	public BaseItem()
	{
	}

}
