package de.jallator.plugin.core.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * A room of a profile, saved as a "RoomRegistryModel" document; rooms are listed in the order of
 * their index.
 */
public class RoomRegistryModel extends Model {

    /**
     * roomId is the room's own id; id and userId belong to Model and come from the saved document.
     */
    private String roomId;
    private String roomName;
    private int roomIndex;
    private String profileId;

    /** A new room of the profile, with an id of its own that linkits refer to. */
    public RoomRegistryModel(String roomName, String profileId) {
        // roomIndex stays 0 until setRoomIndex is called.
        this.roomId = UUID.randomUUID().toString();
        this.roomName = roomName;
        this.profileId = profileId;
    }

    public RoomRegistryModel(JSONObject jsonObject) throws JSONException {
        id = jsonObject.optString("id", null);
        userId = jsonObject.optString("userId", null);
        roomId = jsonObject.optString("roomId", null);
        // roomName is the only required key; without it this throws JSONException. The others fall
        // back to null, the index to 0.
        roomName = jsonObject.getString("roomName");
        roomIndex = jsonObject.optInt("roomIndex", 0);
        profileId = jsonObject.optString("profileId", null);
    }

    @Override
    protected String getDatabaseType() {
        // Saved documents carry this type name.
        return "RoomRegistryModel";
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setRoomIndex(int roomIndex) {
        this.roomIndex = roomIndex;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // The same keys the JSON constructor reads. put with a null value leaves the key out, and
        // reading it back gives null again.
        obj.put("id", id);
        obj.put("roomId", roomId);
        obj.put("roomName", roomName);
        obj.put("roomIndex", roomIndex);
        obj.put("profileId", profileId);
        obj.put("userId", userId);
        return obj;
    }

    /** The room's name, as lists show it. */
    @Override
    public String toString() {
        return roomName;
    }
}
