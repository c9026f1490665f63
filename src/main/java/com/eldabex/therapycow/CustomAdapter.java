/*
 * Backs the chat list with an in-memory list of messages, turning each one into a row that shows
 * its trimmed text, an avatar image picked from Home.AVATAR_IMAGES, and its trimmed handle.
 * Messages are only ever appended through addMessage, which tells the list to redraw, so a
 * message's position never changes once added.
 */
package com.eldabex.therapycow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {
    private Context parentContext;
    /**
     * Static, so it is shared by every adapter and replaced by each constructor call.
     */
    private static LayoutInflater inflater=null;
    private ArrayList<Message> messages = new ArrayList<Message>();

    public CustomAdapter(Context mainActivity) {
        parentContext = mainActivity;
        inflater = (LayoutInflater)parentContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions are stable because messages are only appended, so the position works as an id.
        return position;
    }

    /**
     * Holds the three child views of one row; a fresh one is built per getView call and not kept.
     */
    public class Entry {
        TextView text;
        ImageView avatar;
        TextView handle;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Entry entry;

        final View rowView;

        entry = new Entry();
        rowView = inflater.inflate(R.layout.message, null);
        entry.text = rowView.findViewById(R.id.message);
        entry.avatar = rowView.findViewById(R.id.avatar);
        entry.handle = rowView.findViewById(R.id.handle);

        entry.text.setText(messages.get(position).getText().trim());
        int avatarIndex = messages.get(position).getAvatar();
        // An index outside the table, such as -1 or 12 with twelve images, falls back to image 0,
        // so a bad avatar value in a received message cannot throw here.
        if (avatarIndex < 0 || avatarIndex >= Home.AVATAR_IMAGES.length) {
            avatarIndex = 0;
        }
        entry.avatar.setImageResource(Home.AVATAR_IMAGES[avatarIndex]);
        entry.handle.setText(messages.get(position).getHandle().trim());
        // Only messages marked local get the lblue background; others keep the layout's default.
        if(messages.get(position).isLocal()) {
            rowView.setBackgroundColor(parentContext.getResources().getColor(R.color.lblue));
        }
        return rowView;
    }

    /**
     * Home calls this on the UI thread; notifyDataSetChanged makes the list ask again for getCount
     * and getView.
     */
    public void addMessage(Message message) {
        messages.add(message);
        notifyDataSetChanged();
    }
}
