/*
 * Holds one chat message (sender id, avatar index, handle and text) and turns it into, and back
 * out of, a JSONObject under the keys id, avatar, handle and text.
 */
package com.eldabex.therapycow;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private static final String KEY_ID = "id";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_HANDLE = "handle";
    private static final String KEY_TEXT = "text";

    private String userId;
    private int avatar;
    private String handle;
    private String text;
    /**
     * This flag is not part of the JSON form. fromJSON always sets it to false, so only a Message
     * built directly through the constructor can be local.
     */
    private boolean local;

    public Message(String userId, int avatar, String handle, String text, boolean local) {
        this.userId = userId;
        this.avatar = avatar;
        this.handle = handle;
        this.text = text;
        this.local = local;
    }

    /**
     * The local flag is left out, so a round trip through toJSON and fromJSON always comes back
     * non-local.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_ID, userId);
        json.put(KEY_AVATAR, avatar);
        json.put(KEY_HANDLE, handle);
        json.put(KEY_TEXT, text);
        return json;
    }

    /**
     * This throws JSONException if any of the four keys is absent, because it uses getString and
     * getInt rather than the opt variants.
     */
    public static Message fromJSON(JSONObject json) throws JSONException {
        return new Message(json.getString(KEY_ID), json.getInt(KEY_AVATAR),
                json.getString(KEY_HANDLE), json.getString(KEY_TEXT), false);
    }

    public String getText() {
        return text;
    }

    public int getAvatar() {
        return avatar;
    }

    public String getHandle() {
        return handle;
    }

    public boolean isLocal() {
        return local;
    }
}
