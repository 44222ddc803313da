package meldeto.datamodel.scene;

/**
 * Pairs a label name with attribute values. The values object is stored as given, not copied.
 */
public class LabelAndValues
{
   private final String labelName;
   private final AttributeValues values;
   
   public LabelAndValues(String labelName, AttributeValues values)
   {
      this.labelName = labelName;
      this.values = values;
   }
   
   public String getLabelName()
   {
      return labelName;
   }
   
   public AttributeValues getValues()
   {
      return values;
   }
}
