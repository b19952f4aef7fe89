/*
 * Registers the map functions of the database's secondary indexes, one Couchbase Lite view per
 * lookup the app needs. Each mapper filters documents by their "type" field and emits the indexed
 * property as key with a null value, so queries yield keys and document IDs only. setupDatabase
 * must run on a database before those views are queried. The version string passed with each map
 * tells Couchbase Lite when a map changed, so it can drop the old index and rebuild it.
 */
package de.jallator.plugin.couchbase;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.View;

import java.util.ArrayList;
import java.util.List;

public class Installer {

	/**
	 * getView creates each view if it is absent, then the mapper is attached; running this again
	 * re-registers the same maps, and the indexes are kept while the version strings stay the
	 * same.
	 */
	public void setupDatabase(Database database) {
	    		    
				// Indexes every typed document by its type value, so a key query for "ADevice"
				// returns all device documents; documents without a type are skipped.
				View ModelByType = database.getView("ModelByType");
				ModelByType.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null) {
							emitter.emit(doc.get("type"), null);
						}
					};
				}, "1");
			 
				View ADevice_isAvailable = database.getView("ADevice_isAvailable");
				ADevice_isAvailable.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						// equals on the stored value means only a type exactly equal to the string
						// "ADevice" matches; documents of other types never reach the property
						// check.
						if(doc.get("type") != null && doc.get("type").equals("ADevice")) {
							if(doc.get("isAvailable") != null) {
								// Documents without isAvailable emit nothing, so they are absent
								// from this index rather than stored under a null key.
								emitter.emit(doc.get("isAvailable"), null);
							}
						}
					};
				}, "1");
			 
				View ADevice_isAvailable_operationMode = database.getView("ADevice_isAvailable_operationMode");
				ADevice_isAvailable_operationMode.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("ADevice")) {
							if(doc.get("isAvailable") != null && doc.get("operationMode") != null) {
								// Composite key in the order [isAvailable, operationMode]: a
								// document with true and "auto" emits [true, "auto"], so range
								// queries can match on isAvailable alone but not on operationMode
								// alone.
								List<Object> key = new ArrayList<Object>();
								key.add(doc.get("isAvailable"));
								key.add(doc.get("operationMode"));
								emitter.emit(key, null);
							}
						}
					};
				}, "1");
			 
				View DoSRegistryModel_connector = database.getView("DoSRegistryModel_connector");
				DoSRegistryModel_connector.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("DoSRegistryModel")) {
							if(doc.get("connector") != null) {
								emitter.emit(doc.get("connector"), null);
							}
						}
					};
				}, "1");
			 
				View DoSRegistryModel_dosId = database.getView("DoSRegistryModel_dosId");
				DoSRegistryModel_dosId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("DoSRegistryModel")) {
							if(doc.get("dosId") != null) {
								emitter.emit(doc.get("dosId"), null);
							}
						}
					};
				}, "1");
			 
				View DoSRegistryModel_serviceType = database.getView("DoSRegistryModel_serviceType");
				DoSRegistryModel_serviceType.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("DoSRegistryModel")) {
							if(doc.get("serviceType") != null) {
								emitter.emit(doc.get("serviceType"), null);
							}
						}
					};
				}, "1");
			 
				View DoSRegistryModel_connector_serviceType = database.getView("DoSRegistryModel_connector_serviceType");
				DoSRegistryModel_connector_serviceType.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("DoSRegistryModel")) {
							// Both fields are required, yet the key puts connector first, e.g.
							// ["c1", "s1"], so queries must supply connector before serviceType.
							if(doc.get("serviceType") != null && doc.get("connector") != null) {
								List<Object> key = new ArrayList<Object>();
								key.add(doc.get("connector"));
								key.add(doc.get("serviceType"));
								emitter.emit(key, null);
							}
						}
					};
				}, "1");
			 
				View LinkitRegistryModel_linkitId = database.getView("LinkitRegistryModel_linkitId");
				LinkitRegistryModel_linkitId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("LinkitRegistryModel")) {
							// Unlike most views here, linkitId is passed to emit without a null
							// check, so documents missing it reach emit with a null key.
							emitter.emit(doc.get("linkitId"), null);
						}
					};
				}, "1");
			 
				View LinkitRegistryModel_roomId = database.getView("LinkitRegistryModel_roomId");
				LinkitRegistryModel_roomId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("LinkitRegistryModel")) {
							// As in the linkitId view, roomId goes to emit even when the document
							// lacks it.
							emitter.emit(doc.get("roomId"), null);
						}
					};
				}, "1");
			 
				// This view's map is registered at version "2" while the rest use "1"; any change
				// to a mapper needs a new version string, or the stored index keeps the old
				// output.
				View RoomRegistryModel_profileId = database.getView("RoomRegistryModel_profileId");
				RoomRegistryModel_profileId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("RoomRegistryModel")) {
							if(doc.get("profileId") != null) {
								emitter.emit(doc.get("profileId"), null);
							}
						}
					};
				}, "2");
			 
				View RoomRegistryModel_roomId = database.getView("RoomRegistryModel_roomId");
				RoomRegistryModel_roomId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("RoomRegistryModel")) {
							if(doc.get("roomId") != null) {
								emitter.emit(doc.get("roomId"), null);
							}
						}
					};
				}, "1");
			 
				View PreferencesModel_key = database.getView("PreferencesModel_key");
				PreferencesModel_key.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("PreferencesModel")) {
							if(doc.get("key") != null) {
								emitter.emit(doc.get("key"), null);
							}
						}
					};
				}, "1");
			 
				View ProfileModel_profileId = database.getView("ProfileModel_profileId");
				ProfileModel_profileId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("ProfileModel")) {
							if(doc.get("profileId") != null) {
								emitter.emit(doc.get("profileId"), null);
							}
						}
					};
				}, "1");
			 
				View SumitRegistryModel_roomId = database.getView("SumitRegistryModel_roomId");
				SumitRegistryModel_roomId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("SumitRegistryModel")) {
							if(doc.get("roomId") != null) {
								emitter.emit(doc.get("roomId"), null);
							}
						}
					};
				}, "1");
			 
				View SumitRegistryModel_sumitId = database.getView("SumitRegistryModel_sumitId");
				SumitRegistryModel_sumitId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("SumitRegistryModel")) {
							if(doc.get("sumitId") != null) {
								emitter.emit(doc.get("sumitId"), null);
							}
						}
					};
				}, "1");
			 
				// Rooms and triggers both have a profileId view, but each filters on its own type,
				// so the same profileId returns different documents depending on the view queried.
				View TriggerRegistryModel_profileId = database.getView("TriggerRegistryModel_profileId");
				TriggerRegistryModel_profileId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("TriggerRegistryModel")) {
							if(doc.get("profileId") != null) {
								emitter.emit(doc.get("profileId"), null);
							}
						}
					};
				}, "1");
			 
				View TriggerRegistryModel_triggerId = database.getView("TriggerRegistryModel_triggerId");
				TriggerRegistryModel_triggerId.setMap(new Mapper() {
					public void map(java.util.Map<String, Object> doc, Emitter emitter) {
						if(doc.get("type") != null && doc.get("type").equals("TriggerRegistryModel")) {
							if(doc.get("triggerId") != null) {
								emitter.emit(doc.get("triggerId"), null);
							}
						}
					};
				}, "1");
			 
    }
}
