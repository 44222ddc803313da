package meldeto.realtime;

/** The sources an intensity value can come from. */
public enum IntensityDataSource
{
	/** Value is from the manual scene. */
	MANUAL_SCENE,
	/** Value is from a recorded, but masked scene. */
	MASKED_RECORD
}
