/*
 * The four shape kinds: hollow or solid rectangles and circles.
 */
package com.talmeno.common;

public enum ToolsFormType {
    hollow_rectangle, solid_rectangle, hollow_circle, solid_circle
}
