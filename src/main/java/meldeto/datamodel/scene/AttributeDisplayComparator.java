/*
 * Orders attributes for display, first by an integer sort key and then by name ignoring case.
 * There are two shared instances. The generic one sorts by DMX offset. The Position one gives Pan,
 * Edge, Focus and Tilt fixed negative keys, so they come before attributes with non-negative
 * offsets. forGroup chooses between them. An attribute whose sort key is null sorts before any
 * attribute that has one.
 */
package meldeto.datamodel.scene;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.HashMap;

public class AttributeDisplayComparator implements Comparator<Attribute>
{
	private final Function<Attribute, Integer> _getCompareValue;

	private AttributeDisplayComparator(Function<Attribute, Integer> getCompareValue)
	{
		_getCompareValue = getCompareValue;
	}

	private static final AttributeDisplayComparator s_genericCompare =
			new AttributeDisplayComparator(new Function<Attribute, Integer>()
			{
				@Override
				public Integer apply(Attribute attr)
				{
					return attr.getDmxOffset();
				}
			});

	private static final AttributeDisplayComparator s_positionSpecificCompare;

	static
	{
		final HashMap<String, Integer> positionOrderOverride = Maps.newHashMap();
		// Edge and Focus share -9, so the name tie-break puts Edge before Focus.
		positionOrderOverride.put("Pan", -10);
		positionOrderOverride.put("Edge", -9);
		positionOrderOverride.put("Focus", -9);
		positionOrderOverride.put("Tilt", -8);

		s_positionSpecificCompare = new AttributeDisplayComparator(new Function<Attribute, Integer>()
		{
			@Override
			public Integer apply(Attribute a)
			{
				// The lookup is an exact, case-sensitive match on the name; any other name falls
				// back to its DMX offset.
				Integer rv = positionOrderOverride.get(a.getName());
				if (rv == null)
					rv = a.getDmxOffset();

				return rv;
			}
		});
	}

	public static Comparator<Attribute> forGroup(PropertyGroup group)
	{
		if (group == PropertyGroup.Position)
			return s_positionSpecificCompare;
		else
			return s_genericCompare;
	}

	@Override
	public int compare(Attribute left, Attribute right)
	{
		Integer leftValue = _getCompareValue.apply(left);
		Integer rightValue = _getCompareValue.apply(right);
		int rv;

		// Offsets null and 4 give -1, so the null sorts first; offsets 7 and 2 give 5.
		if (leftValue != null && rightValue != null)
			rv = leftValue - rightValue;
		else if (leftValue == null && rightValue == null)
			rv = 0;
		else
			rv = leftValue == null ? -1 : 1;

		// Break ties by name, case-insensitively
		if (rv == 0)
			rv = String.CASE_INSENSITIVE_ORDER.compare(left.getName(), right.getName());

		return rv;
	}

}
