package com.facebook.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph object: a view of a Graph API JSON object.
 */
public interface GraphObject {
	Object getProperty(String propertyName);

	/** null when the property is missing or is not an object. */
	<T extends GraphObject> T getPropertyAs(String propertyName, Class<T> graphObjectClass);

	/** null when the property is missing or is not an array. */
	<T extends GraphObject> List<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass);

	<T extends GraphObject> T cast(Class<T> graphObjectClass);

	final class Factory {
		public static GraphObject create(JSONObject json) {
			return new JsonGraphObject(json);
		}

		/** One class serves each Graph type, so any type is a cast away. */
		private static final class JsonGraphObject implements GraphUser {
			private final JSONObject _json;

			JsonGraphObject(JSONObject json) {
				_json = json;
			}

			public Object getProperty(String propertyName) {
				Object value = _json.opt(propertyName);
				return value == JSONObject.NULL ? null : value;
			}

			public <T extends GraphObject> T getPropertyAs(String propertyName, Class<T> graphObjectClass) {
				JSONObject value = _json.optJSONObject(propertyName);
				return value == null ? null : create(value).cast(graphObjectClass);
			}

			public <T extends GraphObject> List<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass) {
				JSONArray array = _json.optJSONArray(propertyName);
				if (array == null) return null;
				List<T> list = new ArrayList<T>();
				for (int i = 0; i < array.length(); i++) {
					list.add(create(array.optJSONObject(i)).cast(graphObjectClass));
				}
				return list;
			}

			public <T extends GraphObject> T cast(Class<T> graphObjectClass) {
				return graphObjectClass.cast(this);
			}

			public String getId() {
				return _json.optString("id", null);
			}

			public String getName() {
				return _json.optString("name", null);
			}
		}
	}
}
