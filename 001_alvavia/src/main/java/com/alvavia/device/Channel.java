package com.alvavia.device;

/**
 * A radio channel definition: its centre frequency and its bandwidth, both in Hz.
 */
public class Channel {
    private final long centerFrequencyHz;
    private final long bandwidthHz;

    public Channel(long centerFrequencyHz, long bandwidthHz) {
        this.centerFrequencyHz = centerFrequencyHz;
        this.bandwidthHz = bandwidthHz;
    }

    public long getCenterFrequencyHz() {
        return centerFrequencyHz;
    }

    public long getBandwidthHz() {
        return bandwidthHz;
    }
}
