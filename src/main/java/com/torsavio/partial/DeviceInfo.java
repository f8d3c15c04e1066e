package com.torsavio.partial;

import android.graphics.Bitmap;

import com.torsavio.cloud.P2PTunnel;

/**
 * One stored device: its UID, name, account and security code, the push interval position and
 * the last snapshot of each of its four channel slots.
 */
public class DeviceInfo {
    public String UID = "";
    public String NickName = "";
    public String View_Account = "";
    public String View_Password = "";
    /** Connection status text, recomputed by the screens and never saved. */
    public String Status = "";
    public int ChannelIndex = 0;
    /** Row position in the push interval list (not seconds). */
    public int TpnsInterval = 0;
    /** The last snapshot of each channel slot (one per tunnel channel). */
    public Bitmap[] Snapshots = new Bitmap[P2PTunnel.CHANNEL_COUNT];

    /**
     * The record id, the second copy of the UID and the number passed before the push interval
     * (180 from Add device) are read by no screen, so they are not kept. A null snapshot array
     * gives empty slots.
     */
    public DeviceInfo(long dbId, String uid, String nickName, String devId, String account, String password,
                      String status, int reserved, int tpnsInterval, int channelIndex, Bitmap[] snapshots) {
        UID = uid;
        NickName = nickName;
        View_Account = account;
        View_Password = password;
        Status = status;
        TpnsInterval = tpnsInterval;
        ChannelIndex = channelIndex;
        if (snapshots != null)
            System.arraycopy(snapshots, 0, Snapshots, 0, Math.min(snapshots.length, P2PTunnel.CHANNEL_COUNT));
    }
}
