package com.zalnotra.tools;

/** App-wide feature switches. */
public class FunctionSetManage {
    private static FunctionSetManage instance;
    private boolean openUmengShare = false;
    private String carshEnterprise = "classroom";

    public static synchronized FunctionSetManage getInstance() {
        if (instance == null) {
            instance = new FunctionSetManage();
        }
        return instance;
    }

    public boolean isOpenUmengShare() {
        return openUmengShare;
    }

    public String getCarshEnterprise() {
        return carshEnterprise;
    }
}
