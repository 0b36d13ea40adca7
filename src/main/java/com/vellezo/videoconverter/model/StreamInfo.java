/*
 * Describes one media stream parsed from a Properties set keyed i, idx, type, codec, channel,
 * sample_rate and bitrate.
 */
package com.vellezo.videoconverter.model;

import java.util.Properties;

public class StreamInfo {
    public static int TYPE_AUDIO = 0;
    public static int TYPE_VIDEO = 1;
    public int streamId;
    public int index;
    public int type;
    public String codec;
    public String channel;
    public int sampleRate;
    public int bitrate;

    /**
     * i, idx and sample_rate must hold integers or Integer.parseInt throws NumberFormatException.
     * Any type other than 'video' counts as audio, and a missing bitrate becomes 100.
     */
    public StreamInfo(Properties p) {
        streamId = Integer.parseInt(p.getProperty("i"));
        index = Integer.parseInt(p.getProperty("idx"));
        type = "video".equals(p.getProperty("type")) ? TYPE_VIDEO : TYPE_AUDIO;
        codec = p.getProperty("codec");
        channel = p.getProperty("channel");
        sampleRate = Integer.parseInt(p.getProperty("sample_rate"));
        String bitrateStr = p.getProperty("bitrate");
        if (bitrateStr == null)
            bitrateStr = "100";
        bitrate = Integer.parseInt(bitrateStr);
    }
        
}
