// Stand-in for the Android image cropper library: com.theartofdev.edmodo.cropper.CropImageView,
// here only its CropShape (the shape of the crop window).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }
}
