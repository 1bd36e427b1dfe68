/*
 * Tool bar modes; for defaule and finger the tool settings string is empty.
 */
package com.talmeno.common;

public enum ToolsType {
    defaule, finger, pen, font, form, eraser
}
