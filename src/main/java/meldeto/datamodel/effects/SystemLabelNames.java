package meldeto.datamodel.effects;

/**
 * Contains labels that are system-defined and require special support.
 * 
 */
public class SystemLabelNames
{
    /**
     * Looked up as hidden labels on a fixture type. IRIS_FLICK is offered only when both exist.
     */
    public static final String IRIS_OPEN = "~Iris Open";
    public static final String IRIS_CLOSED = "~Iris Closed";
}
