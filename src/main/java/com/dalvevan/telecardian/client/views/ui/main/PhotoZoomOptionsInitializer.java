/*
 * Configures the image cropper for patient photos. invoke casts its argument to
 * CropImageContractOptions and changes the CropImageOptions it holds: guidelines on, JPEG output,
 * a fixed 1:1 aspect ratio and no flipping. It then returns Unit. One instance is created in the
 * static initializer and shared as INSTANCE. It has no fields, so that one instance serves every
 * call.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.graphics.Bitmap;

import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PhotoZoomOptionsInitializer extends Lambda implements Function1 {
    public static final PhotoZoomOptionsInitializer INSTANCE;

    @Override
    public Object invoke(Object options) {
        this.configure((CropImageContractOptions) options);
        return Unit.INSTANCE;
    }

    public final void configure(CropImageContractOptions options) {
        CropImageOptions cropOptions = options.getCropImageOptions();
        cropOptions.guidelines = CropImageView.Guidelines.ON;
        cropOptions.outputCompressFormat = Bitmap.CompressFormat.JPEG;
        // Together with fixAspectRatio this locks the crop frame to a square, which matches the
        // square crop later applied to the result.
        cropOptions.aspectRatioX = 1;
        cropOptions.aspectRatioY = 1;
        cropOptions.fixAspectRatio = true;
        cropOptions.allowFlipping = false;
    }

    PhotoZoomOptionsInitializer() {
        super(1);
    }

    static {
        PhotoZoomOptionsInitializer instance = new PhotoZoomOptionsInitializer();
        INSTANCE = instance;
    }
}
