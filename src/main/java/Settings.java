import javax.microedition.rms.RecordStore;

// The on/off option of the options screen (Sound), kept in RecordStore "settings" as one
// record of one byte so it lasts across runs.
public class Settings
{
	private static boolean loaded = false;
	private static boolean enabled = true;

	public static boolean isEnabled()
	{
		if( !loaded )
		{
			loaded = true;
			RecordStore rs = null;
			try
			{
				rs = RecordStore.openRecordStore( "settings", false );
				enabled = rs.getRecord( 1 )[0]!=0;
			}
			catch( Exception e )
			{
			}
			close( rs );
		}
		return enabled;
	}

	public static void setEnabled( boolean on )
	{
		loaded = true;
		enabled = on;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore( "settings", true );
			byte[] data = { (byte)(on ? 1 : 0) };
			if( rs.getNumRecords()==0 )
				rs.addRecord( data, 0, 1 );
			else
				rs.setRecord( 1, data, 0, 1 );
		}
		catch( Exception e )
		{
			TextScreen.logError( "Settings.setEnabled", "writing settings", e );
		}
		close( rs );
	}

	private static void close( RecordStore rs )
	{
		try
		{
			if( rs!=null )
				rs.closeRecordStore();
		}
		catch( Exception e )
		{
		}
	}
}
