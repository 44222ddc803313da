/*
 * Single shared system label named No Change with an empty type-wide value set and a fixed sort
 * order of -1.
 */
package meldeto.datamodel.scene;

public class Label_NoChange extends Label
{
   private static Label_NoChange s_Instance = new Label_NoChange();

   private Label_NoChange()
   {
      super("No Change");
      // Calls the base setValues directly because the override below throws.
      super.setValues(null, new AttributeValues());
   }

   public static Label get()
   {
      return s_Instance;
   }

   @Override
   public Integer getSortOrder()
   {
      return -1;
   }

   @Override
   public void setValues(Integer FixtureID, AttributeValues Values)
   {
      throw new RuntimeException("Not Supported");
   }
}
