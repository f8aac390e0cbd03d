package com.elverio.asobo.push;

import com.elverio.util.LogWrapper;

import java.io.Serializable;

/**
 * GCMで受信したデータを示すクラス
 */
public class PushData implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String title;
	private String message;
	private String que_id;
	private String sound;
	private String post_id;
	private String url_iconimg;
	private String url_backimg;

	/**
	 * Every field starts as null and stays so until its setter is called.
	 */
	public PushData() {
	}

	/**
	 * Logs every field through its getter; a field never set prints as the text "null" because of
	 * string concatenation.
	 */
	public void dump() {
		LogWrapper.logDebug("----- PushData -----");
		LogWrapper.logDebug("TITLE   : " + getTitle());
		LogWrapper.logDebug("BODY    : " + getMessage());
		LogWrapper.logDebug("QUE_KEY : " + getQueId());
		LogWrapper.logDebug("SOUND   : " + getSound());
		LogWrapper.logDebug("POST_ID : " + getPostId());
		LogWrapper.logDebug("URL_ICON: " + getUrlIconImg());
		LogWrapper.logDebug("URL_BACK: " + getUrlBackImg());
		LogWrapper.logDebug("--------------------");
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the post_id
	 */
	public String getPostId() {
		return post_id;
	}

	/**
	 * @return the que_id
	 */
	public String getQueId() {
		return que_id;
	}

	/**
	 * @return the sound
	 */
	public String getSound() {
		return sound;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the url_backimg
	 */
	public String getUrlBackImg() {
		return url_backimg;
	}

	/**
	 * @return the url_iconimg
	 */
	public String getUrlIconImg() {
		return url_iconimg;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param post_id
	 *            the post_id to set
	 */
	public void setPostId(String post_id) {
		this.post_id = post_id;
	}

	/**
	 * @param que_id
	 *            the que_id to set
	 */
	public void setQueId(String que_id) {
		this.que_id = que_id;
	}

	/**
	 * @param sound
	 *            the sound to set
	 */
	public void setSound(String sound) {
		this.sound = sound;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param url_backimg
	 *            the url_backimg to set
	 */
	public void setUrlBackImg(String url_backimg) {
		this.url_backimg = url_backimg;
	}

	/**
	 * @param url_iconimg
	 *            the url_iconimg to set
	 */
	public void setUrlIconImg(String url_iconimg) {
		this.url_iconimg = url_iconimg;
	}

}
