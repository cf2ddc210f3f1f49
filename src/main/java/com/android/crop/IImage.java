package com.android.crop;

/**
 * One image of an IImageList; no member of it is used.
 */
public interface IImage {
}
