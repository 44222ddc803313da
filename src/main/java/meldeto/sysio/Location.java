package meldeto.sysio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores information about a unit LPC-Pro playback location.
 *
 */
public class Location
{

    /**
     * Constructs a new location.
     * @param page The page number
     * @param number The element number
     */
    public Location(Integer page, int number)
    {
        this.page = page;
        this.number = number;
    }

    /**
     * Constructs a new, pageless location.
     * @param number The element number
     */
    public Location(int number)
    {
        this(null, number);
    }

    /**
     * Constructs a location indicated by a JSON object.
     * @param Json A JSON object containing the location
     */
    public Location(JSONObject Json) throws JSONException
    {
        // A location without a Page is pageless.
        page = Json.optIntegerObject("Page", null);
        Integer num = Json.optIntegerObject("Number", null);
        // The fallback names are tried in array order, and the first present one supplies the
        // number.
        if(num == null) {
            for (String Name : s_NumberFallbackNames) {
                num = Json.optIntegerObject(Name, null);
                if (num != null)
                    break;
            }
            if (num == null)
                Json.getInt("Number");
        }
        // Unboxed, so num must be non-null here.
        number = num;
    }

    /**
     * Order matters: earlier names win when several are present.
     */
    static final String[] s_NumberFallbackNames = new String[]{"Playback", "Submaster", "Pattern", "Snapshot" };

    /**
     * Retrieves the location's element number.
     * @return The element number
     */
    public int getNumber()
    {
        return number;
    }

    /**
     * Retrieves the page number the location is on.
     * @return The page number, or null if the location is on a pageless area
     */
    public Integer getPage()
    {
        return page;
    }

    public int getPageOrDefault(int Default)
    {
        // E.g. a pageless location with Default 1 gives 1.
        return page == null ? Default : page;
    }

    public void toJson(JSONObject out)
    {
        if (page != null) {
            // Pageless locations write no Page key.
            out.put("Page", page.intValue());
        }
        out.put("Number", number);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Location other = (Location) obj;
        // Pages are compared by value. The reference test covers both pages being null.
        if (this.page != other.page && (this.page == null || !this.page.equals(other.page))) {
            return false;
        }
        if (this.number != other.number) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // A null page hashes as 0, consistent with equals treating two null pages as equal.
        hash = 59 * hash + (this.page != null ? this.page.hashCode() : 0);
        hash = 59 * hash + this.number;
        return hash;
    }


    private final Integer page;
    private final int number;

}
