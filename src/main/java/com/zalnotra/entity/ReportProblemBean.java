/*
 * A selectable problem item carrying an id, a title and a checked flag, filled either through the
 * full constructor or through the empty one and its setters.
 */
package com.zalnotra.entity;

import com.google.gson.annotations.SerializedName;

public class ReportProblemBean {

	/**
	 * Gson maps the lowercase JSON key "questionid" onto this field; other fields use their own
	 * names.
	 */
	@SerializedName("questionid")
	private String questionId;
	private String title;
	/**
	 * Starts unchecked unless the constructor or setCheck says otherwise.
	 */
	private boolean isCheck = false;

	public ReportProblemBean(String questionId, String title, boolean isCheck) {
		this.questionId = questionId;
		this.title = title;
		this.isCheck = isCheck;
	}

	public ReportProblemBean() {
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public boolean isCheck() {
		return isCheck;
	}
}
