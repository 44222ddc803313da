/*
 * An AWT Color that org.json writes as a quoted #RRGGBB hex string and that can be rebuilt from
 * that same string.
 */
package meldeto.datamodel.scene;

import java.awt.Color;

import org.json.JSONString;

class JsonColor extends java.awt.Color implements JSONString
{
   public JsonColor(Color Copy)
   {
      super(Copy.getRGB());
   }

   public JsonColor(int r, int g, int b)
   {
      super(r, g, b);
   }

   public JsonColor(String JSON)
   {
      this(decodeColor(JSON));
   }

   @Override
   public String toJSONString()
   {
      // E.g. red 255, green 128, blue 0 gives #FF8000; the surrounding quotes make org.json emit
      // it as a JSON string.
      return "\"" + encodeColor(this) + "\"";
   }

   private static String encodeColor(Color Value)
   {
      String rv = null;
      if (Value != null)
         rv = String.format("#%02X%02X%02X", Value.getRed(), Value.getGreen(), Value.getBlue());

      return rv;
   }

   private static Color decodeColor(String Value)
   {
      Color rv = null;
      // Anything not exactly seven characters starting with # yields null, which makes the String
      // constructor throw when it calls getRGB; non-hex digits throw NumberFormatException.
      if (Value != null && Value.length() == 7 && Value.startsWith("#"))
      {
         int Red = Integer.parseInt(Value.substring(1, 3), 16);
         int Green = Integer.parseInt(Value.substring(3, 5), 16);
         int Blue = Integer.parseInt(Value.substring(5, 7), 16);
         rv = new Color(Red, Green, Blue);
      }
      return rv;
   }
}
