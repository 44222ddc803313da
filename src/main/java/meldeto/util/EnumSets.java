package meldeto.util;

import java.util.EnumSet;

public class EnumSets {

    /**
     * Convenience method (similar to many others in Collections classes,
     * like "of()") to get a set containing all Enum values except those
     * passed in by the caller.
     */
    public static <E extends Enum<E>> EnumSet<E> allExcept(E... exclude) {
        // At least one value must be passed, because the enum type is taken from the first one.
        // Duplicates are harmless.
        EnumSet<E> rv = EnumSet.allOf(exclude[0].getDeclaringClass());
        for (E remove : exclude) {
            rv.remove(remove);
        }
        return rv;
    }

}
