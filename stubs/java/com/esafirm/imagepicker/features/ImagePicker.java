// Stand-in for com.esafirm.imagepicker's ImagePicker builder (the image picker library is not served). start()
// opens the stand-in ImagePickerActivity for a result; shouldHandle/getImages read that result back.
// toolbarArrowColor and showCamera are accepted but have no effect here: the stand-in screen has no camera tile.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * A fluent builder in which each setter records its choice and returns the same picker. start()
 * packs the title, the single flag, the limit (99 unless set) and the ticked images into one
 * intent and starts ImagePickerActivity for request code 2000 through whichever activity or
 * fragment was given. shouldHandle and getImages then read back the list stored under
 * "imagepicker.selectedImages".
 */
public class ImagePicker {
    /** Apart from the app's own request codes (Constants, 1000 and up). */
    static final int RC_IMAGE_PICKER = 2000;
    static final String EXTRA_TITLE = "imagepicker.title";
    static final String EXTRA_SINGLE = "imagepicker.single";
    static final String EXTRA_LIMIT = "imagepicker.limit";
    static final String EXTRA_ORIGIN = "imagepicker.origin";
    static final String EXTRA_SELECTED_IMAGES = "imagepicker.selectedImages";

    private final Activity activity;
    private final Fragment fragment;
    private String title;
    private boolean single;
    private int limit = 99;
    private ArrayList<Image> origin = new ArrayList<>();

    private ImagePicker(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity, null);
    }

    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(null, fragment);
    }

    public ImagePicker toolbarImageTitle(String title) {
        this.title = title;
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        return this;
    }

    public ImagePicker single() {
        single = true;
        return this;
    }

    public ImagePicker multi() {
        single = false;
        return this;
    }

    public ImagePicker limit(int count) {
        limit = count;
        return this;
    }

    public ImagePicker showCamera(boolean show) {
        return this;
    }

    /** Images picked before, shown ticked. */
    public ImagePicker origin(List<Image> images) {
        origin = images != null ? new ArrayList<>(images) : new ArrayList<>();
        return this;
    }

    public void start() {
        Context context = activity != null ? activity : fragment.requireContext();
        Intent intent = new Intent(context, ImagePickerActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SINGLE, single)
                .putExtra(EXTRA_LIMIT, limit)
                .putParcelableArrayListExtra(EXTRA_ORIGIN, origin);
        if (activity != null) {
            activity.startActivityForResult(intent, RC_IMAGE_PICKER);
        } else {
            fragment.startActivityForResult(intent, RC_IMAGE_PICKER);
        }
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    public static List<Image> getImages(Intent data) {
        if (data == null) return null;
        return data.getParcelableArrayListExtra(EXTRA_SELECTED_IMAGES);
    }
}
