// Stand-in for the Facebook Android SDK 3 class com.facebook.Request, written for this app's calls;
// no Facebook library is served here. Requests are answered on this machine from system properties:
// "me" answers facebook.user ({id, name}), "me/friends" answers facebook.friends and
// "me/invitable_friends" answers facebook.invitable ({data: [{id, name, picture: {data:
// {is_silhouette: false, url}}}]}), each a comma-separated list of "id:name". A session that is not
// open, or any other graph path, answers an error. Callbacks are posted on the main thread in the
// order the requests were given.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static final String PICTURE_URL = "https://graph.facebook.com/v2.0/%s/picture?type=normal";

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
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private Request(Session session, String graphPath, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        return new Request(session, graphPath, callback);
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject object = response.getGraphObject();
                if (callback != null) {
                    callback.onCompleted(object == null ? null
                            : GraphObject.Factory.create(object.getInnerJSONObject(), GraphUser.class), response);
                }
            }
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", new Callback() {
            @Override
            public void onCompleted(Response response) {
                List<GraphUser> users = null;
                GraphObject object = response.getGraphObject();
                if (object != null) {
                    users = new ArrayList<GraphUser>();
                    JSONArray data = (JSONArray) object.getProperty("data");
                    for (int i = 0; i < data.length(); i++) {
                        users.add(GraphObject.Factory.create(data.optJSONObject(i), GraphUser.class));
                    }
                }
                if (callback != null) {
                    callback.onCompleted(users, response);
                }
            }
        });
    }

    /** Kept for the caller's sake; the answers always carry id, name (and picture where listed). */
    public final void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * The SDK's version returns a RequestAsyncTask and sends the batch over the network; this one
     * returns nothing and posts one runnable per request.
     */
    public static void executeBatchAsync(Request... requests) {
        for (final Request request : requests) {
            Session.onMainThread(new Runnable() {
                @Override
                public void run() {
                    Response response = request.answer();
                    if (request.callback != null) {
                        request.callback.onCompleted(response);
                    }
                }
            });
        }
    }

    private Response answer() {
        if (session == null || !session.isOpened() || session.getUserId() == null) {
            return new Response(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
        }
        String path = graphPath == null ? "" : graphPath.replaceFirst("^/+", "");
        try {
            JSONObject json;
            if (path.equals("me")) {
                String[] user = Session.configuredUser();
                if (user == null || !user[0].equals(session.getUserId())) {
                    return new Response(null, new FacebookRequestError("The user of this session is no longer configured."));
                }
                json = person(user, false);
            } else if (path.equals("me/friends")) {
                json = list("facebook.friends", false);
            } else if (path.equals("me/invitable_friends")) {
                json = list("facebook.invitable", true);
            } else {
                return new Response(null, new FacebookRequestError("Unknown path components: /" + path));
            }
            return new Response(GraphObject.Factory.create(json, GraphObject.class), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
    }

    private static JSONObject list(String property, boolean withPicture) throws JSONException {
        JSONArray data = new JSONArray();
        for (String[] person : Session.people(property)) {
            data.put(person(person, withPicture));
        }
        return new JSONObject().put("data", data);
    }

    private static JSONObject person(String[] person, boolean withPicture) throws JSONException {
        JSONObject json = new JSONObject().put("id", person[0]).put("name", person[1]);
        if (withPicture) {
            JSONObject picture = new JSONObject().put("is_silhouette", false)
                    .put("url", String.format(PICTURE_URL, person[0]));
            json.put("picture", new JSONObject().put("data", picture));
        }
        return json;
    }

    @Override
    public String toString() {
        return "{Request graphPath: " + graphPath + ", parameters: " + parameters + "}";
    }
}
