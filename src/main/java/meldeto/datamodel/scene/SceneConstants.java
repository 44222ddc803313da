package meldeto.datamodel.scene;

public class SceneConstants
{
   /**
    * True for the system label names "Defaults" and "No Change", in any case. These may not be
    * created, renamed to, re-saved or deleted.
    */
   public static boolean isReservedName(String labelName)
   {
      return "Defaults".equalsIgnoreCase(labelName) || "No Change".equalsIgnoreCase(labelName);
   }
}
