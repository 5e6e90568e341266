/*
 * Defines the contract for external devices and turns changes of the protected state into listener
 * calls. Reaching 3 reports a connection, leaving 3 reports a lost link, and every real change
 * then reports the new state.
 */
package btdevice;

/**
 * Common connection-state and listener plumbing for external vario/GPS devices.
 */
public abstract class BaseDevice {
	
	public abstract void connect(String deviceAddress);
	public abstract java.lang.String getAddress();
	public abstract int getType();
	public abstract java.lang.String getName();
	public abstract boolean isConnected();
	public abstract boolean isBusy();
	public abstract void disconnect();

	protected DeviceListener listener;

	/** Current connection state; 3 means connected. */
    protected int state = 0;
    /** Updates {@link #state} and fires connection/disconnection callbacks. */
    protected void setState(int newState)
    {
        // Repeating the current state fires nothing, so devices may call setState on every packet.
        if (state == newState) return;

        if (newState == 3)
        {
            listener.onConnectionResult( getType(), getAddress());
        }
        else if (state == 3)
        {
            listener.onLinkLost(getType());
        }
        DeviceListener localListener = listener;

        // The connection and link-loss callbacks above still see the old state; only
        // onStateChanged runs after the new one is stored.
        state = newState;
        localListener.onStateChanged(newState);
    }

}
