package com.bralefen.utils;

/**
 * The common values sent with every request (see NetworkUtils.createExtraInfo).
 */
public class ExtraInfo {
    public String userid;
    public String deviceId;
    public String network;
    public String version;
    public String rand;
    public String time;
}
