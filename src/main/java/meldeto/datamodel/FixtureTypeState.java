/*
 * Holds one fixture type's display state, its member fixtures and its attributes grouped by
 * property group, fetching the attributes from SystemIO on first need. GetDefaults and
 * getColorMappingType reach the attributes through GetAttributesForGroup, which triggers the
 * one-time load, and both cache what they build. The expanded and displaying setters raise
 * LtpSelectionOrVisibility on the singleton model's dirty tracking. Types sort by display name,
 * ignoring case.
 */
package meldeto.datamodel;

import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import meldeto.application.ExceptionHandling;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.AttributeValues;
import meldeto.datamodel.scene.ColorMapping;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.Label_Defaults;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.sysio.SystemIO;
import meldeto.util.Iterables2;

/**
 * Contains information for a Fixture Type, including defaults and a grouped list of attributes.
 */
public class FixtureTypeState implements Comparable<FixtureTypeState> {

	public final String TypeName; // the fixture type name
	public final String DisplayName; // user visible name of the type
	private boolean _IsDisplaying = true;
	private boolean _IsExpanded = true;
	private int _DisplayPriority = 0;

	// Used to determine which type of color mapping algorithm should be used.
	private ColorMapping.MappingType colorMappingType;

	private TreeMultimap<PropertyGroup, Attribute> _GroupedAttributes;
	private final Map<PropertyGroup, Label> _Defaults = new EnumMap<>(PropertyGroup.class);
	/**
	 * Kept in FixtureState order: channel with null channels last, then fixture ID.
	 */
	public TreeSet<FixtureState> Fixtures = new TreeSet<>();

	private Attribute panAttribute;
	private Attribute tiltAttribute;

	public FixtureTypeState(String TypeName, String DisplayName) {
		this.TypeName = TypeName;
		this.DisplayName = DisplayName;
	}

	@Override
	public int compareTo(FixtureTypeState o) {
		return DisplayName.compareToIgnoreCase(o.DisplayName);
	}

	/**
	 * Convert all of the attributes' default values into a Label for the provided group
	 * 
	 * @param Group
	 *            which group to return values for
	 * @return Label for group
	 */
	public Label GetDefaults(PropertyGroup Group) {
		Label rv;
		// Each group's Label is built once from its attributes' default values and then reused.
		if (_Defaults.containsKey(Group)) {
			rv = _Defaults.get(Group);
		} else {
			AttributeValues Values = new AttributeValues();
			for (Attribute Attr : GetAttributesForGroup(Group)) {
				Values.setValue(Attr.getKey(), Attr.getDefaultValue());
			}
			rv = new Label_Defaults(Values);
			_Defaults.put(Group, rv);
		}
		return rv;
	}

	public Set<Attribute> GetAttributesForGroup(PropertyGroup Group) {
		EnsureAttributesLoaded();
		return _GroupedAttributes.get(Group);
	}

	/**
	 * Null until some call has loaded the attributes, since only EnsureAttributesLoaded sets it.
	 */
	public Attribute getPanAttribute() {
		return panAttribute;
	}

	public Attribute getTiltAttribute() {
		return tiltAttribute;
	}

	private void EnsureAttributesLoaded() {
		// The map is created before the fetch, so if SystemIO throws, the type keeps an empty map,
		// the pan and tilt lookups below still run, and later calls do not retry.
		if (_GroupedAttributes == null) {
			try {
				_GroupedAttributes = TreeMultimap.create(Ordering.<PropertyGroup> natural(),
						Ordering.<Attribute> natural());
				Multimap<PropertyGroup, Attribute> Map = SystemIO.Current.FixtureType_GetAttributesByGroup(TypeName);
				// Linkages are made on the fetched attributes before they are stored in the sorted
				// map.
				Attribute.createLinkages(Map.values());
				_GroupedAttributes.putAll(Map);
			} catch (Exception ex) {
				ExceptionHandling.ProcessSysIo(ex, false);
			}

			// Pan and tilt are searched for by name only within the Position group.
			panAttribute = Iterables2.firstOrDefault(_GroupedAttributes.get(PropertyGroup.Position),
					Attribute.FindByName("Pan"));
			tiltAttribute = Iterables2.firstOrDefault(_GroupedAttributes.get(PropertyGroup.Position),
					Attribute.FindByName("Tilt"));
		}
	}

	public ColorMapping.MappingType getColorMappingType() {
		// Derived once from the Color group's attributes and reused after that.
		if (colorMappingType == null) {
			colorMappingType = ColorMapping.determineColorMappingType(GetAttributesForGroup(PropertyGroup.Color));
		}
		return colorMappingType;
	}

	public boolean isExpanded() {
		return _IsExpanded;
	}

	public void setExpanded(boolean Expanded) {
		// The second clause makes collapsing also hide the type: with expanded false and
		// displaying true, setExpanded(false) still runs, sets displaying to false and raises the
		// flag.
		if ((_IsExpanded != Expanded) || (!Expanded && _IsDisplaying)) {
			_IsExpanded = Expanded;
			if (!Expanded) {
				setDisplaying(false);
			}
			TheModel.getInstance().getDirtyTracking().SetChangeFlag(ChangeAreas.LtpSelectionOrVisibility);
		}
	}

	public boolean isDisplaying() {
		return _IsDisplaying;
	}

	public void setDisplaying(boolean Displaying) {
		if (_IsDisplaying != Displaying) {
			_IsDisplaying = Displaying;
			TheModel.getInstance().getDirtyTracking().SetChangeFlag(ChangeAreas.LtpSelectionOrVisibility);
		}
	}

	public int getDisplayPriority() {
		return _DisplayPriority;
	}

	/**
	 * Unlike the other setters, this raises no change flag.
	 */
	public void setDisplayPriority(int DisplayPriority) {
		this._DisplayPriority = DisplayPriority;
	}
}
