/*
 * Tints an ImageView from either a colour string that Color.parseColor understands or an
 * rgb(r,g,b) string, which is first converted to #RRGGBB.
 */
package com.zalnotra.viewutils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

public class CommonUtil {

    public static void changeBtimapColor(ImageView imageView, String mColor) {
        if (mColor.contains("rgb")) {
            int[] color = getRgb(mColor);
            mColor = rgb2Hex(color);
        }
      // mutate gives this view its own drawable state, so the tint does not spread to other users
      // of the same resource.
      Drawable drawable = DrawableCompat.wrap(imageView.getDrawable().mutate());
      DrawableCompat.setTint(drawable, Color.parseColor(mColor));
      imageView.setImageDrawable(drawable);
    }

    /**
     * Expects exactly rgb(r,g,b) with no spaces: substring(4) drops the prefix and the last
     * character drops the bracket, so "rgb(255,0,16)" gives 255, 0 and 16.
     */
    public static int[] getRgb(String rgb_color) {
      String[] rgb = rgb_color.split(",");
      return new int[]{Integer.parseInt(rgb[0].substring(4)),
          Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2].substring(0, rgb[2].length() - 1))};
    }

    /**
     * Clamps each part to 0–255 and writes two hex digits, so 16 becomes "10" and 300 becomes
     * "FF"; {255,0,16} gives "#FF0010".
     */
    public static String rgb2Hex(int[] rgb) {
      String hex = "#";
      for (int i = 0; i < rgb.length; i++) {
        int a = rgb[i];
        if (a < 0) {
          a = 0;
        } else if (a > 255) {
          a = 255;
        }
        String[] value = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D",
            "E", "F"};
        hex = hex + value[a / 16] + value[a % 16];
      }
      return hex;
    }
}
