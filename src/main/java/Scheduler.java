import java.util.Vector;

public class Scheduler
{

	private final Vector /* Slot */ slots, ready;

	private int tick;

	private long period = 0, remaining = 0, lastTime = 0;

	public Scheduler(int capacity)
	{
		this.slots = new Vector(capacity);
		this.ready = new Vector(capacity);

		this.tick = 1;
	}

	public void setPeriod(long period)
	{
		this.period = period;
	}

	/**
	 * Credits count how many more times this slot may be returned by poll; at 0 it is never picked
	 * again.
	 */
	public void addSlot(int value, int period, int credits)
	{
		Slot slot = new Slot(this, null);
		Slot.setValue(slot, value);
		Slot.setPeriod(slot, period);
		Slot.setCredits(slot, credits);
		this.slots.addElement(slot);
	}

	public int poll()
	{
		// While a period is running each call only subtracts the time since the previous call and
		// returns -1, so the period ends once its full length has passed.
		if (remaining > 0)
		{
			final long now = System.currentTimeMillis();
			remaining -= now - lastTime;
			lastTime = now;
			return -1;
		}

		remaining = period;
		lastTime = System.currentTimeMillis();

		/* collect entries eligible for selection */
		Slot slot;

		// A slot is ready on ticks that are a multiple of its period; a period of 0 throws
		// ArithmeticException. The ready list is filled on each pass and cleared only after a
		// random pick.
		for (int i = 0, size = this.slots.size(); i < size; ++i)
		{
			slot = (Slot) this.slots.elementAt(i);
			if (tick % Slot.getPeriod(slot) == 0 && Slot.getCredits(slot) > 0)
				this.ready.addElement(slot);
		}

		++tick;

		/* if no eligible slot is found, pick any slot with available credits */
		if (this.ready.size() <= 0)
		{
			// Starts at tick modulo size, so each fallback begins one slot further on. With no
			// slots, size is 0 and the loop body never runs.
			for (int i = 0, size = this.slots.size(); i < size; ++i)
			{
				slot = (Slot) this.slots.elementAt((tick + i) % size);
				if (slot != null && Slot.getCredits(slot) > 0)
				{
					Slot.setCredits(slot, Slot.getCredits(slot) - 1);
					return Slot.getValue(slot);
				}
			}
		}
		else
		{
			/* select an eligible slot randomly and return its value */
			int index = Device.randomInRange(0, this.ready.size());
			slot = (Slot) this.ready.elementAt(index);
			this.ready.removeAllElements();

			if (slot != null)
			{
				Slot.setCredits(slot, Slot.getCredits(slot) - 1);
				return Slot.getValue(slot);
			}
		}

		/* no suitable slot found */
		return -1;
	}

}
