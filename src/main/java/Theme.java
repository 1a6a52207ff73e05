import javax.microedition.lcdui.Font;

// The look UiConstants builds its themes from; nothing in the game reads one yet.
public class Theme
{
	public Theme( int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, Font font, Style style, BaseItem item, Object m, Object n )
	{
	}
}
