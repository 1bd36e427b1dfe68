package com.zalnotra.utils;

public class TeacherRaseHandUtil {
    /** Width of the teacher's raise-hand list popup, in px. */
    public static int width1;
}
