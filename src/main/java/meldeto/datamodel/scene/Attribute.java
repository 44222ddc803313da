/*
 * Models one fixture control attribute identified by an integer key: its name, DMX offset, value
 * range, default and revert values, type, invert flag and an optional 16-bit pairing. It is built
 * directly or from a JSON object, and toJson writes back the same keys that the JSON constructor
 * reads. JSON stores only the key of the low-byte partner, so createLinkages must be run over the
 * whole attribute collection after loading to turn those keys into two-way high/low references.
 * Ordering, equality and hashing all use only the key. The static predicate factories let callers
 * search attribute collections by name, key or type.
 */
package meldeto.datamodel.scene;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import meldeto.util.EnumSets;
import meldeto.util.Iterables2;

import org.json.JSONException;
import org.json.JSONObject;

public class Attribute implements Comparable<Attribute>
{
	/**
	 * The key is the attribute's whole identity: compareTo, equals and hashCode use nothing else,
	 * so two attributes with the same key count as equal even if every other field differs.
	 */
	private final int _Key;	

	private String _Name;
	private Integer _DmxOffset;
	/**
	 * Range defaults of 0..255 stay in force when the JSON object has no "Max" or "Min".
	 */
	private int _MaxValue = 255;
	private int _MinValue = 0;
	private int _DefaultValue = 0;
	/**
	 * Null means there is no revert value, and toJson then leaves out the "Revert" key entirely.
	 */
	private Integer _revertValue = null;
	/**
	 * Key of the low-byte partner; createLinkages resolves it into childLowAttribute.
	 */
	private Integer _16BitLowKey;
	
	/**
	 * Only createLinkages sets these two links, and each private setter clears the other link when
	 * given a non-null value, so an attribute ends up as a high or a low but not both.
	 */
	private Attribute parentHighAttribute;
	private Attribute childLowAttribute;
	private boolean useVirtualIntensity;
	private AttributeType type;
	private boolean _invert;

	public Attribute(int Key, String Name, AttributeType type)
	{
		_Key = Key;
		_Name = Name;
		this.type = type;
	}

	/**
	 * "Key", "Name" and "Type" are read with getInt/getString and so must be present, while every
	 * other field falls back to its initializer or null; the type accepts either its JSON name or
	 * its enum name through valueOfJson.
	 */
	public Attribute(JSONObject Json) throws JSONException
	{
		this(Json.getInt("Key"), Json.getString("Name"), AttributeType.valueOfJson(Json.getString("Type")));

		_MaxValue = Json.optInt("Max", _MaxValue);
		_MinValue = Json.optInt("Min", _MinValue);
		_DefaultValue = Json.optInt("Default", _DefaultValue);		
		_revertValue = Json.optIntegerObject("Revert", null);
		_DmxOffset = Json.optIntegerObject("DmxOffset", null);
		_16BitLowKey = Json.optIntegerObject("_16BitLowKey", null);
		// optBoolean yields false when the key is absent.
		useVirtualIntensity = Json.optBoolean("UseVirtualIntensity");
        _invert = Json.optBoolean("Invert");
	}

	public int getKey()
	{
		return _Key;
	}

	public String getName()
	{
		return _Name;
	}

	public void setName(String Name)
	{
		_Name = Name;
	}

	public int getDefaultValue()
	{
		return _DefaultValue;
	}

	public void setDefaultValue(int DefaultValue)
	{
		_DefaultValue = DefaultValue;
	}
	
	public Integer getRevertValue(){
		return _revertValue;
	}
	
	public void setRevertValue(Integer value){
		_revertValue = value;
	}

	public int getMaxValue()
	{
		return _MaxValue;
	}

	public void setMaxValue(int MaxValue)
	{
		_MaxValue = MaxValue;
	}

	public int getMinValue()
	{
		return _MinValue;
	}

	public void setMinValue(int MinValue)
	{
		_MinValue = MinValue;
	}

	public Integer getDmxOffset()
	{
		return _DmxOffset;
	}

	public void setDmxOffset(Integer DmxOffset)
	{
		_DmxOffset = DmxOffset;
	}

	public Attribute getChildLowAttribute() {
		return childLowAttribute;
	}
	
	private void setChildLowAttribute(Attribute childLowAttribute) {
		this.childLowAttribute = childLowAttribute;
		if (childLowAttribute != null){
			this.parentHighAttribute = null;
		}
	}

	public Attribute getParentHighAttribute() {
		return parentHighAttribute;
	}

	private void setParentHighAttribute(Attribute parentHighAttribute) {
		this.parentHighAttribute = parentHighAttribute;
		if (parentHighAttribute != null){
			this.childLowAttribute = null;
		}
	}
	
	public boolean getInvert() {
		return _invert;
	}
	public void setInvert(boolean invert) {
		_invert = invert;
	}
	
	/**
	 * Returns whichever partner is linked, or null for an unpaired attribute.
	 */
	public Attribute get16BitPairAttribute(){
		return childLowAttribute != null ? childLowAttribute : parentHighAttribute;
	}

	public AttributeType getType() {
		return type;
	}

	public void setType(AttributeType type) {
		this.type = type;
	}

	public boolean getUseVirtualIntensity() {
		return useVirtualIntensity;
	}

	public void setUseVirtualIntensity(boolean isVirtualDimmer) {
		this.useVirtualIntensity = isVirtualDimmer;
	}

	public Integer get16BitLowKey() {
		return _16BitLowKey;
	}

	public void set16BitLowKey(Integer _16BitLowKey) {
		this._16BitLowKey = _16BitLowKey;
	}
	
    @Override
    public int compareTo(Attribute o) {
        // Negative when this key is smaller, for example keys 3 and 5 give -2.
        return this._Key - o._Key;
    }	
    
    @Override
    public boolean equals(Object obj) {
        // For a non-Attribute argument this falls back to Object identity, which is false for any
        // other object.
        if (!(obj instanceof Attribute)){
            return super.equals(obj);
        }
        return compareTo((Attribute)obj) == 0;
    }
    
    @Override
    public int hashCode() {
        // Hashes only the key, keeping it consistent with equals.
        int hash = 7;
        hash = 37 * hash + this._Key;
        return hash;
    }
	
	/**
	 * Copying into a HashSet collapses attributes with duplicate keys. The first pass links each
	 * high to the attribute whose key equals its _16BitLowKey and sets the back-link, leaving the
	 * child null when no such key exists. The second pass drops any parent link whose high no
	 * longer names this attribute as its low. For example, if highs 1 and 2 both name low 5, the
	 * high processed last keeps 5's parent link.
	 */
	public static void createLinkages(Collection<Attribute> attributes){
		Set<Attribute> allAttributes = Sets.newHashSet(attributes);
		for (Attribute AT : allAttributes){
			if (AT._16BitLowKey != null) {
				Attribute Child = Iterables2.firstOrDefault(allAttributes, FindByKey(AT._16BitLowKey));
				AT.setChildLowAttribute(Child);
				if (Child != null){
					Child.setParentHighAttribute(AT);
				}
			} else {
				// Clears a stale low link left from an earlier run when the low key has since been
				// removed.
				AT.setChildLowAttribute(null);
			}
		}
		for (Attribute AT : allAttributes){
			if (AT.getParentHighAttribute() != null){
				if (AT.getParentHighAttribute().getChildLowAttribute() != AT){
					AT.setParentHighAttribute(null);
				}
			}
		}
	}
	
	/**
	 * Writes into the caller's object rather than creating a new one, using the key names the JSON
	 * constructor reads.
	 */
	public void toJson(JSONObject out)
	{
		JSONObject Attr = out;
		Attr.put("Key", _Key);
		Attr.put("Name", _Name);

		Attr.put("Max", _MaxValue);
		Attr.put("Min", _MinValue);
		Attr.put("Default", _DefaultValue);
		if (_revertValue != null)
		    Attr.put("Revert", _revertValue);
		Attr.put("DmxOffset", _DmxOffset);
		Attr.put("_16BitLowKey", _16BitLowKey);
		Attr.put("UseVirtualIntensity", useVirtualIntensity);
		Attr.put("Type", type.getJsonName());
		Attr.put("Invert", _invert);
	}

	public static boolean isParentAttributeType(AttributeType type) {
		return EnumSets.allExcept(new AttributeType[]{AttributeType.VIRTUAL_DIMMER, AttributeType._16BIT_LOW}).contains(type);
	}

	// ******************** Predicates ********************
	public static Predicate<Attribute> FindByName(final String Name){
		return new Predicate<Attribute>(){
			@Override
			public boolean apply(Attribute a) {
				// Case-insensitive match; the searched Name must not be null, because
				// equalsIgnoreCase is called on it.
				return Name.equalsIgnoreCase(a.getName());
			}
		};
	}
	
	public static Predicate<Attribute> FindByKey(final int Key){
		return new Predicate<Attribute>(){
			@Override
			public boolean apply(Attribute a) {
				return a._Key == Key;
			}
		};
	}

	public static Predicate<Attribute> IsDimmer() {
		return IsAttributeType(AttributeType.DIMMER);
	}
	
	public static Predicate<Attribute> IsAttributeType(final AttributeType Type) {
		return new Predicate<Attribute>() {
			@Override
			public boolean apply(Attribute a) {
				// Enum constants are singletons, so the identity comparison is enough.
				return a.type == Type;
			}
		};
	}
	
}
