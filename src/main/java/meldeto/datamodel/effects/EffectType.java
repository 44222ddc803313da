/*
 * Enumerates the effect kinds, each with a display name, an optional shorter name, the effect
 * groups it may act on, and a list of Parameter definitions. Those definitions name the JSON keys
 * an effect's per-fixture object uses. Each constant fills its list in initializeParameters, which
 * getParameters calls lazily and caches in the constant. isFixtureTypeSupported lets a kind refuse
 * fixture types: WHEEL_ORDER needs a color wheel attribute, and IRIS_FLICK needs both hidden iris
 * labels. valueOfJson turns the Type string stored by Effect back into a constant.
 */
package meldeto.datamodel.effects;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.List;

import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.LabelCache;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.util.EnumSets;
import meldeto.util.FixedDecimal;
import meldeto.util.Iterables2;

public enum EffectType {
    BALLYHOO("Ballyhoo", null, EnumSet.of(EffectGroup.Position)) {
        @Override protected void initializeParameters(List<Parameter> params)
        {
            // The trailing 64 and 192 are defaults written to both pan and tilt of each point.
            params.add(new PanTiltParameter("Min", "PanMinimum", "TiltMinimum", 64));
            params.add(new PanTiltParameter("Max", "PanMaximum", "TiltMaximum", 192));
            params.add(new IntegerParameter("Speed", "EffectRate", 1, 100, 25));
            // Loops has a null default and allows null, so setDefaultValue writes null, which
            // org.json's put treats as removing the key.
            params.add(new IntegerParameter("Loops", "Loops", 1, 999, null, true));
            params.add(new TimingParameter("Wait Time", "WaitTime"));
        }
    },
    /**
     * Only ELLIPSE gives a separate short text; every other constant reuses its display text.
     */
    ELLIPSE("Circle / Ellipse", "Circle", EnumSet.of(EffectGroup.Position)) {
        @Override protected void initializeParameters(List<Parameter> params)
        {
            params.add(new PanTiltParameter("Center", "PanCenter", "TiltCenter"));
            params.add(new IntegerParameter("Pan Size", "PanSize", 1, 255, 75));
            params.add(new IntegerParameter("Tilt Size", "TiltSize", 1, 255, 75));
            params.add(new DirectionParameter());
            Parameter temp;
            temp = new IntegerParameter("Start Index", "StartOffset", 0, 360, 0, false, "The starting offset for the shape, in degrees.");
            // Overrides only the LCD title; parameters without one return their normal title from
            // getLcdTitle.
            temp.setLcdTitle("Strt Offset");
            params.add(temp);
            params.add(new IntegerParameter("Speed", "EffectRate", 1, 100, 25));
            params.add(new IntegerParameter("Loops", "Loops", 1, 999, null, true));
            params.add(new TimingParameter("Wait Time", "WaitTime"));
        }
    },
    LABEL_LIST("Label List", null, EnumSets.allExcept(EffectGroup.Intensity)) {
        @Override protected void initializeParameters(List<Parameter> params)
        {
            params.add(new LabelListParameter());
            params.add(new TimingParameter("Fade Time", "FadeTime"));
            // Rate has a minimum of 0.1 and a default of 2.0, unlike the two-argument
            // TimingParameter constructor, which sets both to zero.
            params.add(new TimingParameter("Rate", "FollowTime", new FixedDecimal(0.1), new FixedDecimal(2.0)));
            params.add(new IntegerParameter("Loops", "Loops", 1, 999, null, true));
            params.add(new TimingParameter("Wait Time", "WaitTime"));
        }
    },
    WHEEL_ORDER("Wheel Order", null, EnumSet.of(EffectGroup.Color)) {
        @Override protected void initializeParameters(List<Parameter> params)
        {
            params.add(new TimingParameter("Fade Time", "FadeTime"));
            params.add(new TimingParameter("Rate", "FollowTime", new FixedDecimal(0.1), new FixedDecimal(2.0)));
            params.add(new IntegerParameter("Loops", "Loops", 1, 999, null, true));
            params.add(new TimingParameter("Wait Time", "WaitTime"));
        }
        
        @Override
        public boolean isFixtureTypeSupported(FixtureTypeState type) {
            // Supported only when some Color attribute's name begins with "Color Wheel", compared
            // after lowercasing both sides; e.g. "color wheel 2" matches and "Wheel" does not.
            return Iterables2.containsIf(type.GetAttributesForGroup(PropertyGroup.Color), new Predicate<Attribute>() {
                @Override
                public boolean apply(Attribute test) {
                    return test.getName().toLowerCase().startsWith("Color Wheel".toLowerCase());
                }
            });
        }
    },
    POLYGON("Polygon", null, EnumSet.of(EffectGroup.Position)) {
        @Override protected void initializeParameters(List<Parameter> params)
        {
            params.add(new PanTiltParameter("Center", "PanCenter", "TiltCenter"));
            params.add(new IntegerParameter("Pan Size", "PanSize", 1, 255, 75));
            params.add(new IntegerParameter("Tilt Size", "TiltSize", 1, 255, 75));
            Parameter temp;
            // The title Shape Index maps to the JSON key Rotation, and Start Index below maps to
            // StartOffset.
            temp = new IntegerParameter("Shape Index", "Rotation", 0, 360, 0, false, "This is used to rotate the shape. Degrees.");
            temp.setLcdTitle("Rotate");
            params.add(temp);
            params.add(new DirectionParameter());
            params.add(new IntegerParameter("Sides", "NumberOfSides", 3, 100, 3));
            params.add(new IntegerParameter("Speed", "EffectRate", 1, 100, 25));
            temp = new IntegerParameter("Start Index", "StartOffset", 0, 360, 0, false, "The starting offset for the shape, in degrees.");
            temp.setLcdTitle("Strt Offset");
            params.add(temp);
            params.add(new IntegerParameter("Loops", "Loops", 1, 999, null, true));
            params.add(new TimingParameter("Wait Time", "WaitTime"));
        }
    },
    RECTANGLE("Rectangle", null, EnumSet.of(EffectGroup.Position)) {
        @Override protected void initializeParameters(List<Parameter> params)
        {
            // Builds fresh POLYGON parameters into this list, then drops the one titled Sides; the
            // lookup is by title, so renaming Sides in POLYGON would break this removal.
            POLYGON.initializeParameters(params);
            params.remove(Iterables2.findIndex(params, new Predicate<Parameter>() {
                @Override
                public boolean apply(Parameter p) {
                    return p.getTitle().equalsIgnoreCase("Sides");
                }
            }));
        }
    },
    TRIANGLE("Triangle", null, EnumSet.of(EffectGroup.Position)) {
        @Override protected void initializeParameters(List<Parameter> params)
        {
            // Derived from POLYGON exactly as RECTANGLE is, leaving ten parameters in POLYGON's
            // order.
            POLYGON.initializeParameters(params);
            params.remove(Iterables2.findIndex(params, new Predicate<Parameter>() {
                @Override
                public boolean apply(Parameter p) {
                    return p.getTitle().equalsIgnoreCase("Sides");
                }
            }));
        }
    },
    SWEEP("Sweep", null, EnumSet.of(EffectGroup.Position)) {
        @Override protected void initializeParameters(List<Parameter> params)
        {
            params.add(new PanTiltParameter("Start", "PanStart", "TiltStart"));
            // Finish defaults to 0 on both axes, while Start keeps the default of 128.
            params.add(new PanTiltParameter("Finish", "PanFinish", "TiltFinish", 0));
            params.add(new IntegerParameter("Speed", "EffectRate", 1, 100, 25));
            params.add(new IntegerParameter("Loops", "Loops", 1, 999, null, true, "One loop is considered a move from Start to Finish or from Finish back to Start.\nUse an odd number of loops to leave the fixture at Finish."));
            params.add(new TimingParameter("Wait Time", "WaitTime"));
        }
    },
    IRIS_FLICK("Iris Flick", null, EnumSet.of(EffectGroup.Beam)) {
        @Override protected void initializeParameters(List<Parameter> params)
        {
            // Both fades may be zero and default to 1.0; both follow times have a minimum of 0.1
            // and default to 1.0.
            params.add(new TimingParameter("Open Fade", "OpenFade", FixedDecimal.ZERO, new FixedDecimal(1.0)));
            params.add(new TimingParameter("Open Follow", "OpenFollow", new FixedDecimal(0.1), new FixedDecimal(1.0)));
            params.add(new TimingParameter("Close Fade", "CloseFade", FixedDecimal.ZERO, new FixedDecimal(1.0)));
            Parameter temp;
            temp = new TimingParameter("Close Follow", "CloseFollow", new FixedDecimal(0.1), new FixedDecimal(1.0));
            temp.setLcdTitle("Cls. Follow");
            params.add(temp);
            params.add(new IntegerParameter("Loops", "Loops", 1, 999, null, true, null)); 
            params.add(new TimingParameter("Wait Time", "WaitTime"));
        }
        
        @Override
        public boolean isFixtureTypeSupported(FixtureTypeState type) {
            // Asks the model's label cache whether the fixture type has both hidden labels named
            // in SystemLabelNames; a type missing either label is refused.
            LabelCache lc = TheModel.getInstance().getLabelCache();
            return lc.doesFixtureTypeHaveHiddenLabel(type.TypeName, SystemLabelNames.IRIS_OPEN) &&
                   lc.doesFixtureTypeHaveHiddenLabel(type.TypeName, SystemLabelNames.IRIS_CLOSED);
        }
    };
    
    private final EnumSet<EffectGroup> allowedGroups;
    private final String displayText;
    private final String shortText;
    
    /**
     * Starts empty and is filled by the first getParameters call. Each constant is a single
     * instance, so every caller shares this list.
     */
    private final List<Parameter> parameters = Lists.newArrayList();
    
    private EffectType(String displayText, String shortText, EnumSet<EffectGroup> allowedGroups) {
        this.allowedGroups = allowedGroups;
        this.displayText = displayText;
        // A null short text falls back to the display text.
        this.shortText = (shortText != null) ? shortText : displayText;
    }
    
    public EnumSet<EffectGroup> getAllowedGroups() {
        return allowedGroups;
    }
    
    public String getShortText() {
        return this.shortText;
    }
    
    public String getJsonName() {
        // Serializes as the Java constant name, e.g. LABEL_LIST, so renaming a constant changes
        // the stored JSON.
        return name();
    }
    
    public Iterable<Parameter> getParameters() {
        // Every constant adds at least one parameter, so this check triggers initialization only
        // on the first call.
        if (parameters.isEmpty()) {
            initializeParameters(parameters);
        }
        return parameters;
    }
    
    @Override
    public String toString() {
        // String conversion shows the display text, e.g. "Circle / Ellipse" for ELLIPSE.
        return displayText;
    }
    
    protected abstract void initializeParameters(List<Parameter> parameters);
    /**
     * Accepts every fixture type unless overridden; only WHEEL_ORDER and IRIS_FLICK override it.
     */
    public boolean isFixtureTypeSupported(FixtureTypeState type) { return true; }
    
    /**
     * Interprets a JSON EffectType, taking into account the underlying serialization.
     */
    public static EffectType valueOfJson(String jsonValue) {
        EffectType rv = null;
        // Because getJsonName is name(), this loop only adds case-insensitivity: "sweep" finds
        // SWEEP, while an unknown name falls through and valueOf throws IllegalArgumentException.
        for (EffectType value : EffectType.values()) {
            if (value.getJsonName().equalsIgnoreCase(jsonValue)) {
                rv = value;
                break;
            }
        }
        if (rv == null)
            rv = EffectType.valueOf(jsonValue);
        return rv;
    }
}
