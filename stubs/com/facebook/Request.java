package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK's Graph API request. The Graph API is not here: a request is
 * handed to the Server, whose body becomes the Response given to the callback on the main
 * thread. Without a Server no body comes back and the Response carries an error; a test may put
 * its own Server in place.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** The Graph API: the body it answers to a request, or null when it can't be reached. */
	public interface Server {
		String answer(Request request);
	}

	public static Server server = null;

	private Session _session;
	private final String _graphPath;
	private Bundle _parameters = new Bundle();
	private HttpMethod _httpMethod = HttpMethod.GET;
	private Callback _callback;

	private Request(Session session, String graphPath, Callback callback) {
		_session = session;
		_graphPath = graphPath;
		_callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject user = response.getGraphObject();
				callback.onCompleted(user == null ? null : user.cast(GraphUser.class), response);
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	public void setSession(Session session) {
		_session = session;
	}

	public void setParameters(Bundle parameters) {
		_parameters = parameters;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		_httpMethod = httpMethod;
	}

	public void setCallback(Callback callback) {
		_callback = callback;
	}

	public Session getSession() {
		return _session;
	}

	public String getGraphPath() {
		return _graphPath;
	}

	public Bundle getParameters() {
		return _parameters;
	}

	public HttpMethod getHttpMethod() {
		return _httpMethod;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = new Response(server == null ? null : server.answer(Request.this));
				if (_callback != null) {
					_callback.onCompleted(response);
				}
			}
		});
	}
}
