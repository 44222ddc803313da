/*
 * Replaces or edits the model's current scene and then asks the parent controller to process the
 * changes. clearAll and captureStage swap in a whole scene, either an empty one or a composite of
 * the active scenes carrying the system's intensity output, keeping the current edit mode and
 * flagging a download. The per-fixture methods remove or reset scene data for the active
 * selection, mark each fixture's dirty state and flag the scene for download.
 * getCurrentSceneAndOutputIntensity returns a separate SceneData that merges the scene with the
 * live display levels.
 */
package meldeto.datacontroller;

import meldeto.application.ExceptionHandling;
import meldeto.datamodel.ChannelData;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.FixtureData;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneData;
import meldeto.sysio.SystemIO;
import meldeto.util.Level;

public class SceneManager extends Base
{
	SceneManager(DataController parent)
	{
		super(parent);
	}

	void clearAll()
	{
		// An empty scene keeps the current edit mode and is always flagged for download.
		setCurrentScene(new SceneData(), getModel().isEditMode(), true);
	}

	public void captureStage()
	{
		try
		{
			// If either system call throws, ProcessSysIo handles it and the current scene is left
			// as it was, because setCurrentScene runs only after both calls succeed.
			SceneData scene = SystemIO.Current.Scenes_GetActiveScenesAsComposite();
			scene.setIntensity(SystemIO.Current.System_GetIntensityOutput(false));
			setCurrentScene(scene, getModel().isEditMode(), true);
		}
		catch (Exception ex)
		{
			ExceptionHandling.ProcessSysIo(ex, true);
		}
	}

	public void clearSelectedFixtures()
	{
		// processChanges runs only if a fixture's data was removed or setLevel reported true; a
		// selected fixture with no scene data whose channel level changes nothing triggers no
		// processing.
		boolean hasChanges = false;
		SceneData Scene = getModel().getCurrentScene();
		ChannelData channelData = getModel().getChannelData();
		for (FixtureState FS : getModel().getActiveSelectedFixtures())
		{
			if (Scene.getFixtureData().remove(FS.FixtureID) != null)
			{
				hasChanges = true;
				FS.appendDirtyState((byte) 6);
				getModel().getDirtyTracking().SetSceneDownloadNeeded();
			}
			if (FS.Channel != null)
			{
				// Fixtures that have a channel also have that channel's level set to zero.
				if (channelData.setLevel(FS.Channel, Level.ZERO, true))
				{
					hasChanges = true;
				}
			}
		}
		if (hasChanges)
			_Parent.processChanges();
	}

	/**
	 * Creates data where a fixture has none, labels every property group "Defaults" and clears its
	 * overrides; the download flag and processChanges run even when nothing is selected.
	 */
	public void defaultSelectedFixtures()
	{
		SceneData Scene = getModel().getCurrentScene();
		for (FixtureState FS : getModel().getActiveSelectedFixtures())
		{
			FixtureData data = RequireFixtureData(FS);
			for (PropertyGroup Group : PropertyGroup.values())
			{
				data.setLabel(Group, "Defaults");
				data.getAttributeOverrides(Group).clear();
			}
			FS.appendDirtyState((byte) 6);
		}
		getModel().getDirtyTracking().SetSceneDownloadNeeded();
		_Parent.processChanges();
	}

	public void setCurrentScene(SceneData Data, boolean isEdit, boolean NeedsDownload)
	{
		getModel().Controller_setCurrentScene(Data, isEdit, NeedsDownload);
		_Parent.processChanges();
	}

	public SceneData getCurrentSceneAndOutputIntensity()
	{
		// Works on a new SceneData built from the current scene, and it is this new object that is
		// adjusted and returned.
		SceneData rv = new SceneData(getModel().getCurrentScene());
		TheModel Model = getModel();
		byte[] ChannelLevels = rv.getChannelLevels();
		byte[] DisplayLevels = Model.getChannelData().getDisplayLevels();
		for (int Index = 0; Index < ChannelLevels.length; Index++)
			ChannelLevels[Index] = Level.Max(ChannelLevels[Index], DisplayLevels[Index]);
		for (FixtureData Fixture : rv.getFixtureData().values())
		{
			// Every fixture in the scene must have a FixtureState in getAllFixtures, or State is
			// null here.
			FixtureState State = Model.getAllFixtures().get(Fixture.fixtureID);
			Fixture.setIntensity(Level.Htp(Fixture.getIntensity(), State.getDisplayIntensity()));
		}
		return rv;
	}

	/**
	 * Returns null when the scene holds no data for the fixture; RequireFixtureData creates it
	 * instead.
	 */
	public FixtureData GetFixtureData(FixtureState Fixture)
	{
		SceneData Scene = getModel().getCurrentScene();
		return Scene.getLtpFixture(Fixture.FixtureID);
	}

	public FixtureData RequireFixtureData(FixtureState Fixture)
	{
		SceneData Scene = getModel().getCurrentScene();
		FixtureData rv = Scene.getLtpFixture(Fixture.FixtureID);
		// Only a newly created entry gets defaults, dirty marking and a download flag; data that
		// already exists is returned with no side effects.
		if (rv == null)
		{
			rv = new FixtureData(Fixture.FixtureID);
			if (_Parent.assignDefaultsToNewFixtures())
				for (PropertyGroup Group : PropertyGroup.values())
					rv.setLabel(Group, "Defaults");
			Scene.setLtpFixture(Fixture.FixtureID, rv);
			Fixture.appendDirtyState((byte) 6);
			getModel().getDirtyTracking().SetSceneDownloadNeeded();
		}
		return rv;
	}
}
