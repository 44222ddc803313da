/*
 * Caches the stack's step numbers as a sorted set of FixedDecimal. The set is loaded from SystemIO
 * on the first getStepList call after creation or after clearCache. setStepList replaces its
 * contents. getPrevious and getNext use the set's lower and higher, so they return null past
 * either end.
 */
package meldeto.subscreens.stack;

import java.util.TreeSet;

import meldeto.application.ExceptionHandling;
import meldeto.sysio.SystemIO;
import meldeto.util.FixedDecimal;

public class StepListManager
{
	private TreeSet<FixedDecimal> _cachedStepList;

	public void clearCache()
	{
		_cachedStepList = null;
	}

	public void setStepList(Iterable<Double> steps)
	{
		if (_cachedStepList == null)
		{
			_cachedStepList = new TreeSet<FixedDecimal>();
		}
		else
		{
			_cachedStepList.clear();
		}

		for (double Step : steps)
		{
			_cachedStepList.add(new FixedDecimal(Step));
		}
	}

	public TreeSet<FixedDecimal> getStepList()
	{
		if (_cachedStepList == null)
		{
			try
			{
				setStepList(SystemIO.Current.Stack_GetStepList());
			}
			catch (Exception ex)
			{
				ExceptionHandling.ProcessSysIo(ex, false);
				// After a failed load an empty set is cached, so no reload is tried until
				// clearCache is called.
				_cachedStepList = new TreeSet<FixedDecimal>();
			}
		}

		return _cachedStepList;
	}

	public FixedDecimal firstOrDefault()
	{
		// An empty stack gives step 1.
		return getStepList().isEmpty() ? new FixedDecimal(1.0) : getStepList().first();
	}

	public FixedDecimal getEmptyStepAtEnd()
	{
		TreeSet<FixedDecimal> fullStepList = getStepList();

		try
		{
			// With no steps, the next available step after 0 is requested.
			double lastStep = 0;

			if (!fullStepList.isEmpty())
			{
				lastStep = fullStepList.last().doubleValue();
			}

			return new FixedDecimal(SystemIO.Current.Stack_GetNextAvailableStep(lastStep));
		}
		catch (Exception ex)
		{
			ExceptionHandling.ProcessSysIo(ex, true);
			// Falls back to step 1 after reporting the error.
			return new FixedDecimal(1.0);
		}
	}

	public FixedDecimal getPrevious(FixedDecimal fromStep)
	{
		return getStepList().lower(fromStep);
	}

	public FixedDecimal getNext(FixedDecimal fromStep)
	{
		return getStepList().higher(fromStep);
	}
}
