import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

// Resource packages and random numbers. A package is a classpath resource ("/1", "/2", ...)
// holding numbered byte blocks, each stored as a 4-byte little-endian length and its bytes.
public class Device
{
	private static byte[] data;
	private static Random random = new Random();

	/**
	 * Reads the whole package into memory until close() drops it.
	 */
	public static void open( String name )
	{
		data = null;
		try
		{
			InputStream in = TextScreen.openResource( name.substring( 1 ) );
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while( (n = in.read( buffer ))>0 )
				all.write( buffer, 0, n );
			in.close();
			data = all.toByteArray();
		}
		catch( Exception e )
		{
			TextScreen.logError( "Device.open", "reading package " + name, e );
		}
	}

	/**
	 * Returns a copy of block `index` of the open package, or null when it has fewer blocks.
	 */
	public static byte[] readBytes( int index )
	{
		int pos = 0;
		for( int i=0; pos+4<=data.length; ++i )
		{
			int length = (data[pos] & 0xFF) | (data[pos+1] & 0xFF)<<8 | (data[pos+2] & 0xFF)<<16 | (data[pos+3] & 0xFF)<<24;
			pos += 4;
			if( i==index )
			{
				byte[] block = new byte[length];
				System.arraycopy( data, pos, block, 0, length );
				return block;
			}
			pos += length;
		}
		return null;
	}

	public static void close()
	{
		data = null;
	}

	public static int nextSeed()
	{
		return random.nextInt();
	}

	/**
	 * A random value from min up to, but not including, max.
	 */
	public static int randomInRange( int min, int max )
	{
		return min + random.nextInt( max - min );
	}
}
