/*
 * Stores a decimal value per TimingType and fires a property change named after the type whenever
 * a stored value changes. Values can be seeded from another Timing as defaults, then overridden by
 * the keys present in JSON. ToJson writes back only the types that are set and supported for the
 * given area. createImmutable gives a read-only view whose getValue never writes and whose
 * listener methods throw.
 */
package meldeto.datamodel.scene;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import meldeto.datamodel.DataModelBase;
import meldeto.sysio.Area;
import meldeto.util.FixedDecimal;

import org.json.JSONObject;

public class Timing extends DataModelBase
{
   protected final Map<TimingType, FixedDecimal> values;

   protected Timing(Map<TimingType, FixedDecimal> values)
   {
      this.values = values;
   }

   public Timing()
   {
      this(new EnumMap<TimingType, FixedDecimal>(TimingType.class));
   }

   public Timing(Timing applyDefaults)
   {
      this();
      if (applyDefaults != null)
      {
         // The entries are copied into this Timing's own map, so later puts on either Timing do
         // not reach the other.
         values.putAll(applyDefaults.values);
      }
   }

   public Timing(JSONObject Source)
   {
      this(Source, null);
   }

   public Timing(JSONObject Source, Timing applyDefaults)
   {
      this(applyDefaults);
      // JSON keys override the copied defaults; types absent from the JSON keep their default.
      FromJson(Source);
   }

   private void firePropertyChange(TimingType Type, FixedDecimal Old, FixedDecimal New)
   {
      firePropertyChange(Type.name(), Old, New);
   }

   public FixedDecimal getValue(TimingType Type)
   {
      FixedDecimal rv = values.get(Type);
      if (rv == null)
      {
         rv = FixedDecimal.ZERO;
         // A missing type is stored as ZERO on first read, which fires a change from null and
         // makes ToJson write it later.
         setValue(Type, rv);
      }
      return rv;
   }

   public final void setValue(TimingType Type, FixedDecimal value)
   {
      FixedDecimal Old = values.get(Type);
      // An Old value of null counts as a change even when the new value is ZERO, so the first set
      // of a type always fires.
      if (Old == null || !Old.equals(value))
      {
         values.put(Type, value);
         firePropertyChange(Type, Old, value);
      }
   }

   public final void setValue(TimingType Type, float value)
   {
      setValue(Type, new FixedDecimal(value));
   }

   public final void setValue(TimingType Type, double value)
   {
      setValue(Type, new FixedDecimal(value));
   }

   public final void FromJson(JSONObject Source)
   {
      for (TimingType Type : TimingType.values())
      {
         if (Source.has(Type.getJsonName()))
            setValue(Type, Source.optDouble(Type.getJsonName()));
      }
   }

   public void ToJson(JSONObject output, Area area)
   {
      for (TimingType Type : TimingType.values())
      {
         // Only types set explicitly, or read once through getValue, are written.
         if (Type.isSupported(area) && values.containsKey(Type))
            output.put(Type.getJsonName(), getValue(Type).doubleValue());
      }
   }

   public static class Immutable extends Timing
   {
      private Immutable(Timing Source)
      {
         // Unmodifiable view over the source map, so later changes to the source show through,
         // while setValue here throws UnsupportedOperationException once it tries to store.
         super(Collections.unmodifiableMap(Source.values));
      }

      @Override
      public void addPropertyChangeListener(PropertyChangeListener listener)
      {
         throw new UnsupportedOperationException("Immutable");
      }

      @Override
      public FixedDecimal getValue(TimingType Type)
      {
         FixedDecimal rv = values.get(Type);
         // Returns ZERO without storing it, since the map rejects writes.
         if (rv == null)
            rv = FixedDecimal.ZERO;
         return rv;
      }

      @Override
      public void removePropertyChangeListener(PropertyChangeListener listener)
      {
         throw new UnsupportedOperationException("Immutable");
      }
   }

   public Immutable createImmutable()
   {
      return new Immutable(this);
   }
}
