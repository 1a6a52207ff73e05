import javax.microedition.lcdui.Font;

// Look values UiConstants builds its themes from; only stored.
public class Theme
{
	public final int a, b, c, d, e, f, g, h, i, j, k, l;
	public final Font font;
	public final Style style;
	public final BaseItem item;
	public final Object m, n;

	public Theme( int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, Font font, Style style, BaseItem item, Object m, Object n )
	{
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
		this.g = g;
		this.h = h;
		this.i = i;
		this.j = j;
		this.k = k;
		this.l = l;
		this.font = font;
		this.style = style;
		this.item = item;
		this.m = m;
		this.n = n;
	}
}
