import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator's headless device, as a player's phone runs the game:
 * the MIDlet App is started once, the test class is loaded by the emulator's MIDlet class loader
 * so it shares the game's classes, and each test holds the game loop's lock so that it drives the
 * frames itself.
 */
public class EmuRunner extends BlockJUnit4ClassRunner
{
	private static MIDletClassLoader loader;
	private static Object lock;

	public EmuRunner( Class test ) throws Exception
	{
		super( inEmulator( test ) );
	}

	private static synchronized Class inEmulator( Class test ) throws Exception
	{
		if( loader==null )
		{
			Headless.main( new String[]{ "--propertiesjad", "App.jad", "App" } );
			loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			String[] shared = { "org.junit.Test", "org.junit.Before", "org.junit.Assert", "org.junit.runner.RunWith", "EmuRunner" };
			for( int i=0; i<shared.length; ++i )
				loader.disableClassPreporcessing( shared[i] );
			Class game = loader.loadClass( "Game" );
			java.lang.reflect.Field field = game.getDeclaredField( "lock" );
			field.setAccessible( true );
			lock = field.get( null );
			// start-up ends on the main menu
			for( int i=0; i<200 && game.getField( "state" ).getInt( null )!=1; ++i )
				Thread.sleep( 50 );
		}
		return loader.loadClass( test.getName() );
	}

	protected Statement methodBlock( FrameworkMethod method )
	{
		final Statement test = super.methodBlock( method );
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				synchronized( lock )
				{
					test.evaluate();
				}
			}
		};
	}
}
