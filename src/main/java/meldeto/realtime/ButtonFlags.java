package meldeto.realtime;

enum ButtonFlags
{
	/** Button acts as a shift modifier while held */
	ShiftState,
	/**
	 * Sends one HOLD event after being held for a set period.
	 */
	HeldDown,
	/** Button will repeat if held down */
	Repeats,
	/**
	 * Events carry an InstanceID telling identical controls apart.
	 */
	MultipleInstance
}
