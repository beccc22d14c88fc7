/*
 * Binds a list of FaceListItem entries to rows of a list view. Each row is inflated from the
 * layout resource given to the constructor. It shows the item's name and registration message in
 * two text views, and Glide loads the face image from the item's URL.
 */
package com.oblenix.terminal_base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.terminal_base.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 描述：人脸列表的适配器
 */
public class FaceAdapters extends BaseAdapter {
    /**
     * Row count and row data are read straight from this list on each call, so it must not be
     * null.
     */
    List<FaceListItem> list;
    int resourceId;
    Context context;

    public FaceAdapters(List<FaceListItem> list, int resourceId, Context context) {
        this.resourceId = resourceId;
        this.list = list;
        this.context = context;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FaceListItem item = list.get(position);
        // A new row view is inflated from resourceId on every call, so that layout must contain
        // face_name, face_register and face_img, or the setText calls below hit a null view.
        View view = LayoutInflater.from(context).inflate(resourceId, null);
        TextView msg = view.findViewById(R.id.face_name);
        TextView isRegige = view.findViewById(R.id.face_register);
        ImageView img = view.findViewById(R.id.face_img);
        msg.setText(item.getName());
        isRegige.setText(item.getRegisteMsg());
        // Glide fetches the image asynchronously and sets it on img when ready; the row is
        // returned without waiting for it.
        Glide.with(context).asBitmap().load(item.getFaceUrl()).into(img);
        return view;
    }
}
