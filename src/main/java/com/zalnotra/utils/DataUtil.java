/*
 * Static time helpers that return the current time in milliseconds or seconds and format either
 * the current time or a seconds-based timestamp string. Formatting uses SimpleDateFormat in the
 * device's default time zone. Two checks compare given times with the system clock.
 */
package com.zalnotra.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtil {

    public static final String MONTH_DAY_HOUR = "MM-dd HH:mm";

    /**
     * 获取当前毫秒
     *
     * @return milliTime 当前毫秒
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 获取系统当前时间
     */
    public static long getSecondTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 传入的时间与当前时间差
     */
    public static boolean moreThan2Hours(long previousMilliTime){
        long currentMilliTime=getCurrentTimeMillis();
        // 1000*60*60*2 is 7,200,000 ms, which fits in an int; the difference must be strictly
        // greater to count.
        return currentMilliTime-previousMilliTime>1000*60*60*2;
    }

    /**
     * 获取系统当前时间
     */
    public static String getSimpleDate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");//设置日期格式
        return df.format(new Date(System.currentTimeMillis()));// new Date()为获取当前系统时间
    }

    /**
     * 获取系统当前时间
     */
    public static String getSimpleDate(String simple) {
        SimpleDateFormat df = new SimpleDateFormat(simple);//设置日期格式
        return df.format(new Date(System.currentTimeMillis()));// new Date()为获取当前系统时间
    }

    /**
     * 时间戳转化为日期格式
     */
    public static String stampToDate(String s) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Appending "000" turns a seconds string into milliseconds as text, for example "1500"
        // becomes 1500000. Non-numeric input throws NumberFormatException.
        long lt = new Long(s + "000");
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;
    }

    /**
     * 时间戳格式化
     */
    public static String formatDate(String s) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Same seconds-to-milliseconds conversion as stampToDate, using a pattern without seconds.
        long lt = new Long(s + "000");
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;
    }

    /**
     * 时间戳格式化
     */
    public static String onFormatDate(String pattern,String s) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // Same conversion, using a caller-supplied pattern.
        long lt = new Long(s + "000");
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;
    }

    /**
     * 距离开始时间不超过 beforeStart 秒时可以点击上课
     */
    public static boolean canClickClassBegin(String beforeStart,long startTime){

        // An empty or "0" window places no limit, so the click is always allowed.
        if(TextUtils.isEmpty(beforeStart)) return true;

        if(beforeStart.equals("0")) return true;

       // The seconds value becomes milliseconds, for example "600" gives 600000.
       long lBeforeStart=Long.parseLong(beforeStart+"000");

        // startTime is in seconds. Starting in 500 s with a 600 s window gives 500000 <= 600000,
        // so this returns true; it also returns true once the start time has passed, because the
        // difference becomes negative.
        if(startTime*1000-getCurrentTimeMillis()<= lBeforeStart)return true;

        return false ;
    }
}
