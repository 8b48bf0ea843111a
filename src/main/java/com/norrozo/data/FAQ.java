/*
 * Holds one FAQ entry as a mutable bean. Its setters turn null strings into
 * AppConstant.NULL_STRING, so the non-null rule holds from construction on.
 */
package com.norrozo.data;

/**
 * A question and answer of the FAQ list, in one language. The string getters never return null.
 */
public class FAQ {
	private int id;
	private String question;
	private String answer;
	private String language;

	public FAQ() {
		// Unlike ContactAccount, whose id starts at -1, the id here starts at 0.
		id = 0;
		question = AppConstant.NULL_STRING;
		answer = AppConstant.NULL_STRING;
		language = AppConstant.NULL_STRING;
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(final String question) {
		this.question = question == null ? AppConstant.NULL_STRING : question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(final String answer) {
		this.answer = answer == null ? AppConstant.NULL_STRING : answer;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(final String language) {
		this.language = language == null ? AppConstant.NULL_STRING : language;
	}
}
