/*
 * Stand-in for android-wheel's OnWheelChangedListener (the android-wheel library is not served by
 * any registry here). Told each time a wheel's current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	public void onChanged(WheelView wheel, int oldValue, int newValue);
}
