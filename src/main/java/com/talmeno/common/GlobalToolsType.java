/*
 * Process-wide tool defaults held as public static fields that any class may read or overwrite;
 * colours start red, sizes start at 10, and nothing synchronises access.
 */
package com.talmeno.common;

import android.graphics.Color;

/** The tool settings last chosen in the tool bar. */
public class GlobalToolsType {
    public static ToolsType global_type = ToolsType.defaule;
    public static int global_pencolor = Color.RED;
    public static ToolsPenType global_pentype = ToolsPenType.fountainPen;
    public static int global_pensize = 10;
    public static int global_fontcolor = Color.RED;
    public static int global_fontsize = 10;
    public static int global_formcolor = Color.RED;
    public static ToolsFormType global_formtype = ToolsFormType.hollow_rectangle;
    public static int global_formsize = 10;
    public static int global_erasersize = 10;
}
