/*
 * Read-only system label named Defaults that holds the given values under the type-wide null key,
 * with a fixed sort order of -2.
 */
package meldeto.datamodel.scene;

public class Label_Defaults extends Label
{
   public Label_Defaults(AttributeValues Values)
   {
      super("Defaults");
      // Calls the base setValues directly because the override below throws.
      super.setValues(null, Values);
   }

   @Override
   public Integer getSortOrder()
   {
      return -2;
   }
   
   @Override
   public void setValues(Integer FixtureID, AttributeValues Values)
   {
      throw new RuntimeException("Not Supported");
   }
}
