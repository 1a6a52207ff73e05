/**
 * Holds one scheduler entry: the int handed back when it is picked, a period the scheduler tick
 * must divide, and credits spent one per pick, plus its owning Scheduler.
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
	 * The second argument is ignored; construction delegates to the private constructor.
	 */
	Slot(Scheduler owner, Slot unused)
	{
		this(owner);
	}

	static void setValue(Slot slot, int value)
	{
		slot.value = value;
	}

	static void setPeriod(Slot slot, int period)
	{
		slot.period = period;
	}

	static void setCredits(Slot slot, int credits)
	{
		slot.credits = credits;
	}

	static int getValue(Slot slot)
	{
		return slot.value;
	}

	static int getPeriod(Slot slot)
	{
		return slot.period;
	}

	static int getCredits(Slot slot)
	{
		return slot.credits;
	}

}
