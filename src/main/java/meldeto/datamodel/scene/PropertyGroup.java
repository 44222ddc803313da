/*
 * Three groups of fixture properties, each mapped to one of the three soft-menu hardware buttons,
 * in both directions.
 */
package meldeto.datamodel.scene;

import meldeto.application.UnexpectedEnumerationException;
import meldeto.realtime.HardwareButton;

public enum PropertyGroup
{
   Color,
   Beam,
   Position;

   public static PropertyGroup FromSoftMenuButton(HardwareButton hardwareButton)
   {
      PropertyGroup rv;
      switch (hardwareButton)
      {
      case SOFTMENU_BEAM:
         rv = Beam;
         break;

      case SOFTMENU_COLOR:
         rv = Color;
         break;

      case SOFTMENU_POSITION:
         rv = Position;
         break;

      default:
         // Any other button yields null rather than throwing, so callers can test whether a button
         // is a group button.
         rv = null;
         break;
      }
      return rv;
   }

   public HardwareButton toSoftMenuButton()
   {
      HardwareButton rv;
      switch (this)
      {
      case Beam:
         rv = HardwareButton.SOFTMENU_BEAM;
         break;
      case Color:
         rv = HardwareButton.SOFTMENU_COLOR;
         break;
      case Position:
         rv = HardwareButton.SOFTMENU_POSITION;
         break;
      default:
         // Unreachable for the three current constants.
         throw new UnexpectedEnumerationException(this);
      }

      return rv;
   }
}
