/*
 * Holds a student's nickname, time and answer as plain strings, each with a getter and setter;
 * nothing here checks, parses or formats them.
 */
package com.talmeno.bean;

/** One student's row in the answer card's details list. */
public class AnswerDetailsBean {
    private String nickname;
    private String time;
    private String answer;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
