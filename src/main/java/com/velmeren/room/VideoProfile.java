/*
 * Plain holder for a video width, height and maxfps, all ints.
 */
package com.velmeren.room;

public class VideoProfile {
    public int width;
    public int height;
    public int maxfps;
}
