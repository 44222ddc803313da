/*
 * Lists the callbacks a record panel uses on its host window: timing controller, scene data for an
 * area, save notification and default button.
 */
package meldeto.windows.record;

import javax.swing.AbstractButton;

import meldeto.datacontroller.DataController;
import meldeto.sysio.Area;

import org.json.JSONException;
import org.json.JSONObject;

interface RecordControlHost
{
    public DataController getController();

    public void onSceneSaved();

    public JSONObject getSceneData(Area area) throws JSONException;

    public void setDefaultButton(AbstractButton button);
}
