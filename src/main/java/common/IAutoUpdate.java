/*
 * Callbacks from AutoUpdate, run on the main thread.
 */
package common;

public interface IAutoUpdate {
	public void updateDialogOnClick(boolean isUpdate);

	public void noUpdate();
}
