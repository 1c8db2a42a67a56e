package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph response: the body read as a Graph object, or the error
 * it carries ({"error":{"code":..,"message":..}}). With no body the Graph API was not reached.
 */
public class Response {
	private final String _rawResponse;
	private GraphObject _graphObject;
	private FacebookRequestError _error;

	Response(String body) {
		_rawResponse = body;
		if (body == null) {
			_error = new FacebookRequestError(-1, "the Graph API can't be reached");
			return;
		}
		try {
			JSONObject json = new JSONObject(body);
			JSONObject error = json.optJSONObject("error");
			if (error != null) {
				_error = new FacebookRequestError(error.optInt("code", -1), error.optString("message"));
			} else {
				_graphObject = GraphObject.Factory.create(json);
			}
		} catch (JSONException e) {
			_error = new FacebookRequestError(-1, "invalid Graph response: " + e.getMessage());
		}
	}

	public FacebookRequestError getError() {
		return _error;
	}

	public GraphObject getGraphObject() {
		return _graphObject;
	}

	public String getRawResponse() {
		return _rawResponse;
	}
}
