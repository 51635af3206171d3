// Stand-in for com.selectphotos.util.PhotoSelection (a vendored photo-picker library, not on any
// registry): the images currently selected, shared with the gallery preview screen.
package com.selectphotos.util;

import com.selectphotos.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelection {
    public static List<ImageItem> selectedImages = new ArrayList<ImageItem>();
}
