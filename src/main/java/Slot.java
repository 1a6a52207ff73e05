/**
 * Every accessor is static and takes the slot as its first argument; passing null throws
 * NullPointerException.
 */
class Slot
{

	private int value, period, credits;
	
	final Scheduler owner;
	
	private Slot(Scheduler owner)
	{
		this.owner = owner;
	}

	/**
	 * The second argument is ignored; it only selects this constructor.
	 */
	Slot(Scheduler owner, Slot unused)
	{
		this(owner);
	}

	static void setValue(Slot _this, int value)
	{
		_this.value = value;
	}

	static void setPeriod(Slot _this, int period)
	{
		_this.period = period;
	}

	static void setCredits(Slot _this, int credits)
	{
		_this.credits = credits;
	}

	static int getValue(Slot _this)
	{
		return _this.value;
	}

	static int getPeriod(Slot _this)
	{
		return _this.period;
	}

	static int getCredits(Slot _this)
	{
		return _this.credits;
	}

}
