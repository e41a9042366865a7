package com.library.pickphoto;

/**
 * The listener that ActivityAction.PickPhotoFromGallery hands to PickPhotoActivity. Unity
 * implements it.
 */
public interface IPickPhotoResult {
	void onPickPhotoSuccess(String path);

	void onPickPhotoFail(String reason);
}
