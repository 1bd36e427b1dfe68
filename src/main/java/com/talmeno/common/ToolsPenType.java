/*
 * Pen kinds; getToolSettings prints their names as they stand.
 */
package com.talmeno.common;

public enum ToolsPenType {
    fountainPen, nitePen, line, arrows
}
