/*
 * Adapts a list of RadioDialogItem entries into core_radiodialog_item rows, each with an image and
 * a text. A row's image comes from the item's file path when that path names an existing file, and
 * otherwise from a fallback resource chosen in getView.
 */
package com.belretro.androidcore.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretro.androidcore.R;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.view.entity.RadioDialogItem;

import java.io.File;
import java.util.List;

public class RadioDialogAdapter extends BaseAdapter {
    private Context mContext;
    private List<RadioDialogItem> mRadioDialogItems;
    private LayoutInflater mInflater = null;
    /**
     * -1 means there is no shared fallback, so each item's own default image resource is used
     * instead.
     */
    private int noImageDefaultResource = -1;

    public RadioDialogAdapter(Context context,
                              List<RadioDialogItem> radioDialogItems, int noImageDefaultResource) {
        mContext = context;
        mRadioDialogItems = radioDialogItems;
        this.noImageDefaultResource = noImageDefaultResource;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mRadioDialogItems.size();
    }

    @Override
    public RadioDialogItem getItem(int position) {
        return mRadioDialogItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are plain positions, so they change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioDialogItem radioDialogItem = getItem(position);
        // A new row is inflated on each call instead of reusing convertView; the ViewHolder is
        // only stored as the view's tag.
        View view = mInflater.inflate(R.layout.core_radiodialog_item, null);
        if (view != null) {
            ViewHolder holder = new ViewHolder();

            holder.imageView = (ImageView) view
                    .findViewById(R.id.core_radiodialog_item_imageview);
            // Example: an existing path "/sdcard/a.png" is decoded at full size on every call; a
            // blank or missing path shows resource 5 when noImageDefaultResource is 5, and
            // getDefaultImageResId when it is -1.
            if (!StringUtils.isTrimedEmpty(radioDialogItem.getImagePath()) && new File(radioDialogItem.getImagePath()).exists()) {
                holder.imageView.setImageBitmap(BitmapFactory
                        .decodeFile(radioDialogItem.getImagePath()));
            } else {
                if (noImageDefaultResource != -1) {
                    holder.imageView.setImageResource(noImageDefaultResource);
                } else {
                    holder.imageView.setImageResource(radioDialogItem
                            .getDefaultImageResId());
                }
            }

            holder.textView = (TextView) view
                    .findViewById(R.id.core_radiodialog_item_textview);
            holder.textView.setText(radioDialogItem.getText());
            view.setTag(holder);
        }
        return view;
    }

    private class ViewHolder {
        public ImageView imageView;
        public TextView textView;
    }
}
