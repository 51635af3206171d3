// Stand-in for com.selectphotos.util.PhotoSelectHelper (a vendored photo-picker library, not on
// any registry): release drops the selection kept in PhotoSelection once a screen is done with it.
package com.selectphotos.util;

public class PhotoSelectHelper {

    public static void release() {
        PhotoSelection.selectedImages.clear();
    }
}
