// Stand-in for com.selectphotos.model.ImageItem (a vendored photo-picker library, not on any
// registry): one image of a photo selection.
package com.selectphotos.model;

public class ImageItem {
    public String imagePath;
    public int type;
}
