package de.syvorix.radio.stream;

/**
 * State and progress of the news player, sent by StreamManager in each message.
 */
public class StreamInfo {
    public enum PlayerState {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, END, ERROR
    }

    public PlayerState playerState = PlayerState.IDLE;
    public int positionSeconds;
    public int positionPercent;
    public int durationSeconds;
    public String stringPositionDuration;
    public int bufferPercent;
}
