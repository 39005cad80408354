/*
 * Reads the cropped photo that MainApp holds for the contact screens.
 */
package com.fennolix.nitroid;

import android.graphics.Bitmap;

/**
 * Hands the photo cropped by CropPhoto to the contact screens.
 */
public class ImageCropView
{
	public static Bitmap getCroppedPhoto()
	{
		return MainApp.getCroppedImage();
	}
}
