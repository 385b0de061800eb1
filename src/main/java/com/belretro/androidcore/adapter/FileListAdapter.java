/*
 * Adapts a list of MediaFile objects for a list view, with one file_list_item row per file showing
 * its icon, display name, modified date and size text. The list is kept by reference, so the
 * caller's later changes show after notifyDataSetChanged.
 */
package com.belretro.androidcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretro.androidcore.R;
import com.belretro.androidcore.media.MediaFile;

import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<MediaFile> mediaFiles;

    public FileListAdapter(Context context, List<MediaFile> mediaFiles) {
        mInflater = LayoutInflater.from(context);
        this.mediaFiles = mediaFiles;
    }

    @Override
    public int getCount() {
        // The size is read from the list on each call, so it always matches the list's current
        // contents.
        return mediaFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs come from MediaFile.getId rather than from the position.
        return mediaFiles.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaFile mediaFile = mediaFiles.get(position);
        // A fresh row is inflated on every call, with convertView unused and no parent, so the
        // layout root's parameters from the XML are not applied.
        View view = mInflater.inflate(R.layout.file_list_item, null);
        ImageView iconImageView = (ImageView) view
                .findViewById(R.id.file_list_item_image);
        iconImageView.setImageResource(mediaFile.getIconId());

        TextView displayNameTextView = (TextView) view
                .findViewById(R.id.file_list_item_display_name);
        displayNameTextView.setText(mediaFile.getDisplayName());

        TextView datetimeTextView = (TextView) view
                .findViewById(R.id.file_list_item_motified_date);
        datetimeTextView.setText(mediaFile.getDateTime());

        TextView fileSizeTextView = (TextView) view
                .findViewById(R.id.file_list_item_size);
        fileSizeTextView.setText(mediaFile.getSizeText());
        return view;
    }

}
