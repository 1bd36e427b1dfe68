package com.zalnotra.ui.live.model;

/** The teacher's sign-in ("InitSignIn" message): its id, the prompt shown and the time allowed in ms. */
public class TKSignInModel {
    private String signinid;
    private String prompt;
    /**
     * In ms; it stays 0 if the message carries no timer.
     */
    private long timer;

    public String getSigninid() {
        return signinid;
    }

    public String getPrompt() {
        return prompt;
    }

    public long getTimer() {
        return timer;
    }
}
