package com.talmeno;

public class Config {
    /** Scheme put in front of every server address; the classroom server here speaks plain HTTP. */
    public static String REQUEST_HEADERS = "http://";
    /** Where crash logs are put; a setting, loopback unless changed. */
    public static String CRASH_URL = REQUEST_HEADERS + "127.0.0.1/carsh/";
}
