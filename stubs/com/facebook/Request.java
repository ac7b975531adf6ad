package com.facebook;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;

import android.os.Bundle;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK 3.x Request, with no network: "me" and the friends come from
 * facebook.properties, any other Graph path answers an empty "data" array, and a photo upload
 * just succeeds. Callbacks come on the main thread; without an open session the answer is an
 * error, as from the Graph API.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final Graph answer;
	private final Callback callback;
	private final Bundle parameters = new Bundle();

	/**
	 * graphPath, parameters and httpMethod are ignored, so the answer never depends on them; the
	 * SDK sends them to the Graph API.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this(session, new Graph(), callback);
		answer.put("data", new JSONArray());
	}

	private Request(Session session, Graph answer, Callback callback) {
		this.session = session;
		this.answer = answer;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		final Graph me = user(setting("me"));
		return new Request(session, me, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getError() == null ? me : null, response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		final List<GraphUser> friends = new ArrayList<GraphUser>();
		for (String id : setting("friends").split(",")) {
			friends.add(user(id));
		}
		return new Request(session, new Graph(), new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getError() == null ? friends : null, response);
			}
		});
	}

	public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new Request(session, new Graph(), callback);
	}

	/**
	 * Each request is sent on its own through executeAsync rather than as one batch, as the SDK
	 * does it, and the returned task stands for none of them.
	 */
	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		for (Request request : requests) {
			request.executeAsync();
		}
		return new RequestAsyncTask();
	}

	public Bundle getParameters() {
		return parameters;
	}

	public RequestAsyncTask executeAsync() {
		final Response response = session != null && session.isOpened() ? new Response(answer, null)
				: new Response(null, new FacebookRequestError("An active access token must be used"));
		Session.post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(response);
			}
		});
		return new RequestAsyncTask();
	}

	static String setting(String key) {
		return ResourceBundle.getBundle("com.facebook.facebook").getString(key);
	}

	private static Graph user(String id) {
		Graph user = new Graph();
		user.put("id", id);
		for (String key : new String[] { "name", "first_name", "username", "email" }) {
			user.put(key, setting("user." + id + "." + key));
		}
		return user;
	}

	/** A Graph object (or user) held as its properties. */
	private static class Graph extends HashMap<String, Object> implements GraphUser {
		@Override
		public Object getProperty(String propertyName) {
			return get(propertyName);
		}

		@Override
		public String getId() {
			return (String) get("id");
		}

		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public String getFirstName() {
			return (String) get("first_name");
		}

		@Override
		public String getUsername() {
			return (String) get("username");
		}
	}
}
