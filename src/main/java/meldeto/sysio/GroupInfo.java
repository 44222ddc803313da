package meldeto.sysio;

/**
 * A saved selection group as listed by the system. The number may be null.
 */
public class GroupInfo
{
    private final Integer number;
    private final String name;

    public GroupInfo(Integer number, String name)
    {
        this.number = number;
        this.name = name;
    }

    public Integer getNumber()
    {
        return number;
    }

    public String getName()
    {
        return name;
    }
}
