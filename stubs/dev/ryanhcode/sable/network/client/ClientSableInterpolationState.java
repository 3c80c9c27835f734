// Stand-in for Sable's ClientSableInterpolationState (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.network.client;

/** The client clock that interpolates sub-level snapshots, in server ticks. */
public class ClientSableInterpolationState {
    /** Tick of the snapshot interpolated from. */
    public double lastInterpolationTick;
    /** Tick of the snapshot interpolated towards. */
    public double mostRecentInterpolationTick;
    private boolean stopped = true;

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /** Moves the clock on to a newly received snapshot tick. */
    public void advance(double tick) {
        lastInterpolationTick = mostRecentInterpolationTick;
        mostRecentInterpolationTick = tick;
        stopped = false;
    }
}
