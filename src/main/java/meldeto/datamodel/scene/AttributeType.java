package meldeto.datamodel.scene;

public enum AttributeType {
	
	DIMMER("Dimmer"),
	VIRTUAL_DIMMER("Virtual Dimmer"),
	COLOR("Color"),
	BEAM("Beam"),
	POSITION("Position"),
	EDGE("Edge"),
	/**
	 * Only this type has a JSON name that differs from its enum name.
	 */
	_16BIT_LOW("16bit low", "16BIT_LOW");

	private final String displayText;
	private final String jsonName;

	private AttributeType(String DisplayText) {
		this(DisplayText, null);
	}

	private AttributeType(String DisplayText, String jsonName) {
		this.displayText = DisplayText;
		this.jsonName = jsonName;
	}

	public String getJsonName(){
		// Falls back to the enum name, e.g. DIMMER is written as "DIMMER".
		return jsonName != null ? jsonName : name();
	}

	public String getDisplayText(){
		return displayText;		
	}
	
	/**
	 * Recognizes either the json name (case-insensitive) or the enum name.
	 * 
	 * @param jsonValue json value to unserialize into an AttributeType enum
	 * @return AttributeType enumeration
	 */
	public static AttributeType valueOfJson(String jsonValue){
		AttributeType rv = null;
		for (AttributeType value : AttributeType.values()) {
			if (value.getJsonName().equalsIgnoreCase(jsonValue)) {
				rv = value;
				break;
			}
		}
		// No JSON name matched, so valueOf needs the exact enum name, e.g. "_16BIT_LOW". It throws
		// for anything else, including null.
		if (rv == null){
			rv = AttributeType.valueOf(jsonValue);
		}
		return rv;
	}

}
