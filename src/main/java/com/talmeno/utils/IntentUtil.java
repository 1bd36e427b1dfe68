/*
 * Starts activities from a given Activity, either an explicit target with extras copied from a map
 * or a view action for a URI string, and can finish the caller afterward.
 */
package com.talmeno.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;
import java.util.Map;

public class IntentUtil {

    public static volatile IntentUtil mInstance;
    /**
     * Lazy singleton with a double check; the volatile field makes the constructed instance
     * visible to other threads.
     */
    public static IntentUtil getInstance(){
        if(mInstance==null){
            synchronized(IntentUtil.class){
                if(mInstance==null){
                    mInstance=new IntentUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * Activity跳转，参数放入Intent，可选择是否关闭当前Activity
     */
    public void intentMainToMoudle(Activity mActivity, Class<?> cls, int intentFlag, Map<String, Object> maps, boolean isfinishActivity){

        Intent intent =new Intent(mActivity,cls);

        if(!isBlank(maps)){
            for(String key :maps.keySet()){
                Object param = maps.get(key);

                // Values that are not String, Integer or Boolean are cast to Serializable, so any
                // other value type throws ClassCastException.
                if(param instanceof String){
                    intent.putExtra(key,(String) maps.get(key));
                }else if(param instanceof Integer){
                    intent.putExtra(key,(Integer) maps.get(key));
                }else if(param instanceof Boolean){
                    intent.putExtra(key,((Boolean) maps.get(key)).booleanValue());
                }
                else{
                    intent.putExtra(key,(Serializable) maps.get(key));
                }
            }
        }
        // Zero keeps the default flags; setFlags replaces flags rather than adding them.
        if(intentFlag!=0)
            intent.setFlags(intentFlag);

        mActivity.startActivity(intent);
        if(isfinishActivity){
            mActivity.finish();
        }
    }
    /**跳转到系统界面
     */
    public void intentMoudleToMain(Activity mActivity, String uri, boolean isfinishActivity){
        // A blank URI starts nothing and leaves the caller open.
        if(!isBlank(uri)){
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse (uri)));
            if(isfinishActivity){
                mActivity.finish();
            }
        }
    }

    /**
     * True for null, whitespace-only text such as "  ", or the string "null".
     */
    public boolean isBlank(Object str) {
        if (str == null || str.toString().trim().length() == 0 || "null".equals(str))
            return true;
        return false;
    }
}
