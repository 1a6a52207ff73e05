/*
 * Keeps released sprites for reuse, handing the most recently released back first.
 */
import java.util.Vector;

// Simple recycling pool of sprites.
public class ObjectPool
{
	private Vector pool;

	public ObjectPool( int capacity )
	{
		pool = new Vector( capacity );
	}

	public ActorSprite acquire()
	{
		ActorSprite sprite = null;
		final int size = pool.size();
		// An empty pool returns null, leaving creation to the caller.
		if( size>0 )
		{
			sprite = (ActorSprite) pool.elementAt( size-1 );
			pool.removeElementAt( size-1 );
		}
		return sprite;
	}

	public void release( ActorSprite sprite )
	{
		if( !pool.contains( sprite ) )
			pool.addElement( sprite );
	}
}
