/*
 * Plain data holder adding frame rate, frame size, googFirsCount, googPlisCount and
 * video_net_level to TKBaseStatsReport.
 */
package com.velmeren.room;

public class TkVideoStatsReport extends TKBaseStatsReport {
    public long frameRate;
    public long farmeWidth;
    public long farmeHeight;
    public long googFirsCount;
    public long googPlisCount;
    public int video_net_level;
}
