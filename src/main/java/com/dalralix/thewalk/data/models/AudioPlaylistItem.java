/*
 * Describes one audio playlist entry by its content code, with the title and duration looked up
 * once through ContentDataHelper when the entry is built and only read back after that.
 */
package com.dalralix.thewalk.data.models;

import com.dalralix.thewalk.helpers.ContentDataHelper;

public class AudioPlaylistItem {

	private static final String TAG = "AudioPlaylistItem";

	private String mAudioContentCode;
	private String mAudioTitle;
	private String mAudioDuration;

	public AudioPlaylistItem(String contentCode) {
		mAudioContentCode = contentCode;

		// The lookups run only here, so a later change to the content details is not picked up by
		// an existing item.
		mAudioTitle = ContentDataHelper.getContentDetails(contentCode);

		mAudioDuration = ContentDataHelper.getSecondaryContentDetails(contentCode);
	}

	public String getAudioContentCode() {
		return this.mAudioContentCode;
	}

	public String getAudioTitle() {
		return this.mAudioTitle;
	}

	public String getAudioDuration() {
		return this.mAudioDuration;
	}

	@Override
	public String toString() {
		return mAudioContentCode + " { title= " + mAudioTitle + ", duration= " + mAudioDuration + " },";
	}

}
