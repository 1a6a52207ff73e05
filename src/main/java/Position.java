// A position tied to the game instance.
public class Position
{
	/**
	 * Holds the owning game instance alongside the stored coordinates.
	 */
	private final Game game;
	int posX, posY;

	public Position( Game game, int x, int y )
	{
		this.game = game;
		posX = x;
		posY = y;
	}
}
