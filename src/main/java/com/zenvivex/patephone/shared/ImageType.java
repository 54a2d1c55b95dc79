package com.zenvivex.patephone.shared;

/**
 * Size class of an image link, read by Gson from its "type" value.
 */
public enum ImageType {
    image_90,
    image_120,
    image_180,
    image_240,
    image_320,
    image_640,
    image_750,
    image_1242,
    card_1242
}
