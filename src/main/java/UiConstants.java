/*
 * Holds shared UI defaults: a medium plain system font, a default Theme built around that font
 * with null styles, a Hashtable with initial capacity 1, the current Display, and OK and Cancel
 * commands with priorities 2 and 3.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public final class UiConstants
{

	/**
	 * The system face, plain style, medium size.
	 */
	public final static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public final static Style fallbackStyle = null;
	public final static BaseItem defaultStyle = null;

	public final static Theme defaultTheme = new Theme(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, defaultFont, fallbackStyle, defaultStyle, null, null);
	/**
	 * activeTheme and secondaryTheme both refer to the same defaultTheme instance.
	 */
	public final static Theme activeTheme = defaultTheme;

	static final Hashtable cache = new Hashtable(1);

	public static final Theme secondaryTheme = defaultTheme;

	public static Display display;

	public static final Command okCommand = new Command("OK", Command.OK, 2);
	public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 3);

}
