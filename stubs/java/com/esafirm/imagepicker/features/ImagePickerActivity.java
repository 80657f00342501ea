// Stand-in for com.esafirm.imagepicker's picker screen (the image picker library is not served): lists the device's
// images from MediaStore, lets the user tick up to the limit (in single mode one tap returns) and returns the
// chosen ones as Images in the result Intent. Its layout is built in code.
package com.esafirm.imagepicker.features;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImagePickerActivity extends AppCompatActivity {
    private final List<Image> images = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean single = intent.getBooleanExtra(ImagePicker.EXTRA_SINGLE, false);
        int limit = intent.getIntExtra(ImagePicker.EXTRA_LIMIT, 99);
        String title = intent.getStringExtra(ImagePicker.EXTRA_TITLE);
        if (title != null) setTitle(title);
        loadImages();

        List<String> names = new ArrayList<>();
        // Rows show only each image's display name, or its path when the name is missing, whereas
        // the library's picker shows image thumbnails in a grid.
        for (Image image : images) names.add(image.getName() != null ? image.getName() : image.getPath());
        list = new ListView(this);
        list.setChoiceMode(single ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this,
                single ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice, names));
        if (!single) {
            List<Image> origin = intent.getParcelableArrayListExtra(ImagePicker.EXTRA_ORIGIN);
            if (origin != null) {
                for (Image picked : origin) {
                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i).getPath().equals(picked.getPath()) && list.getCheckedItemCount() < limit) {
                            list.setItemChecked(i, true);
                        }
                    }
                }
            }
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (single) {
                finishWith(Collections.singletonList(images.get(position)));
            } else if (list.getCheckedItemCount() > limit) {
                list.setItemChecked(position, false);
            }
        });

        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setVisibility(single ? View.GONE : View.VISIBLE);
        done.setOnClickListener(v -> {
            List<Image> picked = new ArrayList<>();
            for (int i = 0; i < images.size(); i++) {
                if (list.isItemChecked(i)) picked.add(images.get(i));
            }
            finishWith(picked);
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** The device's images, newest first; rows without a file path are left out. */
    private void loadImages() {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) return;
        try {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(pathColumn);
                if (path != null) images.add(new Image(cursor.getLong(idColumn), cursor.getString(nameColumn), path));
            }
        } finally {
            cursor.close();
        }
    }

    private void finishWith(List<Image> picked) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_SELECTED_IMAGES, new ArrayList<>(picked)));
        finish();
    }
}
