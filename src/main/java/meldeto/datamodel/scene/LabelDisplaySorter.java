/*
 * Labels that have a sort order come before those without, ordered by that number, with ties
 * broken by name ignoring case.
 */
package meldeto.datamodel.scene;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

/**
 * Sorter that first compares label sort indices, then compares names.
 */
public enum LabelDisplaySorter implements Comparator<Label>
{
   INSTANCE;
   
   /**
    * Guava Ordering over this comparator, which sort uses to build a new sorted list.
    */
   private Ordering<Label> ordering = Ordering.from(this);
   
   @Override
   public int compare(Label Left, Label Right)
   {
      Integer LSort = Left.getSortOrder();
      Integer RSort = Right.getSortOrder();
      
      int rv;
      if (LSort != null && RSort != null)
         rv = LSort - RSort;
      else if (LSort == null && RSort == null)
         rv = 0;
      else
         rv = LSort == null ? 1 : -1;

      if (rv == 0)
         rv = String.CASE_INSENSITIVE_ORDER.compare(Left.getName(), Right.getName());
      
      return rv;
   }

   public static List<Label> sort(Iterable<Label> input)
   {
      return INSTANCE.ordering.sortedCopy(input);
   }
}
