/*
 * Represents a linkit registry entry that is stored through the inherited Model save and delete.
 * The public constructors build a new entry with its DoS relation list, and the JSON constructor
 * rebuilds one from stored data. toJSONObject writes the document body, including a nested tile
 * position. The tile position stays null in every constructor here and has no setter, so it is
 * written as JSON null.
 */
package de.jallator.plugin.core.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkitRegistryModel extends Model {

    private String linkitPrototype;
    private String name;
    private String roomId;
    private List<String> dosRelationList;
    private TilePosition tilePosition;

    /**
     * A non-static inner class, so each instance is tied to a LinkitRegistryModel. Each field maps
     * onto the key of the same name in toJSONObject.
     */
    private class TilePosition {
        public double height;
        public int heightUnits;
        public String iconName;
        public int positionColumn;
        public int positionRow;
        public double width;
        public int widthUnits;

        public JSONObject toJSONObject() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("height", height);
            obj.put("heightUnits", heightUnits);
            obj.put("iconName", iconName);
            obj.put("positionColumn", positionColumn);
            obj.put("positionRow", positionRow);
            obj.put("width", width);
            obj.put("widthUnits", widthUnits);
            return obj;
        }
    }

    /**
     * Shared by the public constructors. The id stays null, so the first save creates a new
     * document.
     */
    private LinkitRegistryModel(String linkitPrototype, String name, String roomId) {
        this.linkitPrototype = linkitPrototype;
        this.name = name;
        this.roomId = roomId;
        this.tilePosition = null;
    }

    public LinkitRegistryModel(String linkitPrototype, String name, String roomId, String dosRelationId) {
        this(linkitPrototype, name, roomId);
        this.dosRelationList = new ArrayList<>();
        this.dosRelationList.add(dosRelationId);
    }

    /**
     * The given list is stored as is, so later changes to it show in the model.
     */
    public LinkitRegistryModel(String linkitPrototype, String name, String roomId, List<String> dosRelationList) {
        this(linkitPrototype, name, roomId);
        this.dosRelationList = dosRelationList;
    }

    @Override
    protected String getDatabaseType() {
        return "LinkitRegistryModel";
    }

    public List<String> getDosRelationList() {
        return this.dosRelationList;
    }

    public String getLinkitPrototype() {
        return this.linkitPrototype;
    }

    public String getName() {
        return this.name;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public TilePosition getTilePosition() {
        return this.tilePosition;
    }

    /**
     * Only name is required. A missing id or roomId is ignored and leaves that field null. The
     * prototype and the DoS relation list are not read, so they stay null.
     */
    public LinkitRegistryModel(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("name");
        try {
            id = jsonObject.getString("id");
        } catch (JSONException e) {

        }

        try {
            roomId = jsonObject.getString("roomId");
        } catch (JSONException e) {

        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        // A list that was not read (null) is left out, so that an update keeps the stored one.
        obj.put("dosRelationList", this.dosRelationList == null ? null : new JSONArray(this.dosRelationList));
        obj.put("linkitPrototype", linkitPrototype);
        obj.put("name", this.name);
        obj.put("roomId", this.roomId);
        obj.put("tilePosition", this.tilePosition == null ? JSONObject.NULL : this.tilePosition.toJSONObject());
        obj.put("roomId", this.roomId);
        obj.put("userId", this.userId);

        return obj;
    }
}
