/*
 * Converts between java.awt.Color and a fixture's color attributes. determineColorMappingType
 * picks RGB or CMY from which attribute names exist. getColorFromAttributes reads the three
 * channels from any AttributeValueProvider and returns null when a channel is missing or mixed, or
 * when all three sit at their defaults. getAttributeValuesFromColor starts from the color group's
 * defaults and overwrites the three channels. Attributes are found by case-insensitive name, and a
 * missing channel attribute throws IllegalArgumentException.
 */
package meldeto.datamodel.scene;

import java.awt.Color;
import java.util.Set;

import meldeto.application.UnexpectedEnumerationException;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.MergedAttributeValues;
import meldeto.util.Iterables2;

public class ColorMapping
{
	public static enum MappingType
	{
		/**
		 * No complete Red/Green/Blue or Cyan/Magenta/Yellow set was found.
		 */
		UNKNOWN,

		RGB,
		CMY,
		CMY_INVERTED,
	}

	public static Color getColorFromAttributes(AttributeValueProvider Values, FixtureTypeState Type)
	{
		Color rv = null;

		Set<Attribute> Attributes = Type.GetAttributesForGroup(PropertyGroup.Color);

		switch (Type.getColorMappingType())
		{
			case UNKNOWN:
				break;

			case CMY_INVERTED:
			case CMY:
			{
				WrappedValue Cyan = getAttributeValueByName("Cyan", Attributes, Values);
				WrappedValue Magenta = getAttributeValueByName("Magenta", Attributes, Values);
				WrappedValue Yellow = getAttributeValueByName("Yellow", Attributes, Values);

				// A color is produced only when all three channels hold real values and at least
				// one differs from its default.
				if (AllHaveValues(Cyan, Magenta, Yellow) && (AllAreDefaults(Cyan, Magenta, Yellow) == false))
				{
					int Red, Green, Blue;
					
					if (Type.getColorMappingType() == MappingType.CMY){
						// Subtractive mapping: cyan 255, magenta 0 and yellow 0 give red 0, green
						// 255 and blue 255.
						Red = 255 - Cyan.getValue();
						Green = 255 - Magenta.getValue();
						Blue = 255 - Yellow.getValue();
					} else {
						// The inverted type uses the channel values directly as RGB.
						Red = Cyan.getValue();
						Green = Magenta.getValue();
						Blue = Yellow.getValue();
					}
					
					// The Color constructor throws IllegalArgumentException for any component
					// outside 0..255.
					rv = new Color(Red, Green, Blue);
				}

				break;
			}

			case RGB:
			{
				WrappedValue Red = getAttributeValueByName("Red", Attributes, Values);
				WrappedValue Green = getAttributeValueByName("Green", Attributes, Values);
				WrappedValue Blue = getAttributeValueByName("Blue", Attributes, Values);

				if (AllHaveValues(Red, Green, Blue) && (AllAreDefaults(Red, Green, Blue) == false))
					rv = new Color(Red.getValue(), Green.getValue(), Blue.getValue());

				break;
			}
			default:
				throw new UnexpectedEnumerationException(Type.getColorMappingType());
		}

		return rv;
	}

	public static AttributeValues getAttributeValuesFromColor(Color color, FixtureTypeState Type)
	{
		MappingType mappingType = Type.getColorMappingType();

		if (mappingType == MappingType.UNKNOWN)
			throw new UnsupportedOperationException("Can't convert colors for Unknown MappingType");

		// Starting from the group defaults means the result also covers color attributes other
		// than the three channels.
		AttributeValues rv = new AttributeValues(Type.GetDefaults(PropertyGroup.Color).getValues(null));

		Set<Attribute> Attributes = Type.GetAttributesForGroup(PropertyGroup.Color);
		switch (mappingType)
		{
			case RGB:
				setAttributeValueByName("Red", color.getRed(), Attributes, rv);
				setAttributeValueByName("Green", color.getGreen(), Attributes, rv);
				setAttributeValueByName("Blue", color.getBlue(), Attributes, rv);
				break;

			case CMY_INVERTED:
			case CMY:
				int C, M, Y;

				if (mappingType == MappingType.CMY)
				{
					// For example, color (255, 128, 0) gives C 0, M 127 and Y 255.
					C = 255 - color.getRed();
					M = 255 - color.getGreen();
					Y = 255 - color.getBlue();
				}
				else
				{
					C = color.getRed();
					M = color.getGreen();
					Y = color.getBlue();
				}

				setAttributeValueByName("Cyan", C, Attributes, rv);
				setAttributeValueByName("Magenta", M, Attributes, rv);
				setAttributeValueByName("Yellow", Y, Attributes, rv);
				break;

			default:
				throw new UnexpectedEnumerationException(Type.getColorMappingType());
		}

		return rv;
	}

	private static void setAttributeValueByName(String Name, int Value, Iterable<Attribute> Attributes, AttributeValues Values)
	{
		// Throws instead of skipping when the fixture lacks the named attribute.
		Attribute found = Iterables2.firstOrDefault(Attributes, Attribute.FindByName(Name));
		if (found == null)
			throw new IllegalArgumentException("Missing Attribute: " + Name);
		Values.setValue(found.getKey(), Value);
	}

	private static class WrappedValue
	{
		private final Integer value;
		private final boolean isDefault;

		public WrappedValue(Integer value, int DefaultValue)
		{
			this.value = value;
			// Unboxing makes this a numeric comparison; a null value is never a default.
			this.isDefault = value != null && value == DefaultValue;
		}

		public boolean isDefault()
		{
			return isDefault;
		}

		public Integer getValue()
		{
			return value;
		}

		public boolean hasValue()
		{
			// Excludes the MergedAttributeValues.MIXED marker, so a selection of fixtures with
			// differing values yields no color.
			return value != null && value != MergedAttributeValues.MIXED;
		}
	}

	private static WrappedValue getAttributeValueByName(String Name, Iterable<Attribute> Attributes, AttributeValueProvider Values)
	{
		Attribute found = Iterables2.firstOrDefault(Attributes, Attribute.FindByName(Name));
		if (found == null)
			throw new IllegalArgumentException("Missing Attribute: " + Name);
		// The provider may return null, which WrappedValue reports as having no value.
		return new WrappedValue(Values.getValue(found.getKey()), found.getDefaultValue());
	}

	private static boolean AllHaveValues(WrappedValue... Values)
	{
		boolean rv = true;
		for (WrappedValue One : Values)
		{
			if (One.hasValue() == false)
			{
				rv = false;
				break;
			}
		}

		return rv;
	}
	private static boolean AllAreDefaults(WrappedValue... Values)
	{
		boolean rv = true;
		for (WrappedValue One : Values)
		{
			if (One.isDefault() == false)
			{
				rv = false;
				break;
			}
		}

		return rv;
	}
	
	public static MappingType determineColorMappingType(Iterable<Attribute> Attributes)
	{
		MappingType rv = MappingType.UNKNOWN;

		// RGB wins when a fixture has both channel sets.
		if (Iterables2.containsIf(Attributes, Attribute.FindByName("Red")) &&
				Iterables2.containsIf(Attributes, Attribute.FindByName("Green")) &&
				Iterables2.containsIf(Attributes, Attribute.FindByName("Blue")))
		{
			rv = MappingType.RGB;
		}
		else if (Iterables2.containsIf(Attributes, Attribute.FindByName("Cyan")) &&
				Iterables2.containsIf(Attributes, Attribute.FindByName("Magenta")) &&
				Iterables2.containsIf(Attributes, Attribute.FindByName("Yellow")))
		{
			Attribute cyan = Iterables2.firstOrDefault(Attributes, Attribute.FindByName("Cyan"));
			// A cyan default above zero means inverted: a default of 255 gives CMY_INVERTED and 0
			// gives CMY.
			rv = cyan.getDefaultValue() > 0 ? MappingType.CMY_INVERTED : MappingType.CMY;  
		}

		return rv;
	}
}
