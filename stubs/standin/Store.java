/*
 * Stands in for the app's REST server: the in-memory store behind every JSON call (StandInServer routes to it).
 * Keys are the app's apiobject field names; every answer carries Status (codes in the project's notes).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlefen.wesnap.apiobject.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.*;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {
	static final String DEF_GROUP = "https://photo-storage.example/defaults/f2161676-e5a4-44f9-84d7-ca5ff8001729.jpg";
	static final String DEF_PROFILE = "https://photo-storage.example/defaults/4596a415-cc7f-4007-b387-e4a26a458012.jpg";
	static final int PUB = 0, FRI = 1, INB = 2, ME = 3, GRP = 4;

	static class Acct {
		long id;
		String username, password, name, email, pic, bio, location, link, fbId, fbToken, twId, deviceId;
		boolean isPrivate;
		Map<String, Long> friends = new HashMap<String, Long>();
		LinkedList<Notification> notes = new LinkedList<Notification>();
	}

	static class Post {
		Snap s;
		String owner;
		int aud;
		Long group;
		List<String> shareTo = new ArrayList<String>();
		LinkedHashMap<String, Long> likes = new LinkedHashMap<String, Long>();
		List<Cm> comments = new ArrayList<Cm>();
	}

	static class Cm {
		long id, ts;
		String user, msg;
		Post p;
		Set<String> likes = new HashSet<String>();
	}

	static class Grp {
		long id, ts;
		String name, image, admin;
		LinkedHashMap<String, Long> members = new LinkedHashMap<String, Long>();
	}

	private final Gson gson = new Gson();
	private final Map<String, Acct> accts = new LinkedHashMap<String, Acct>();
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Map<String, Long> requests = new LinkedHashMap<String, Long>();
	private final Set<String> follows = new HashSet<String>();
	private final Map<String, Set<String>> invites = new HashMap<String, Set<String>>();
	private final TreeMap<Long, Post> posts = new TreeMap<Long, Post>();
	private final Map<Long, Cm> comments = new HashMap<Long, Cm>();
	private final Map<Long, Grp> groups = new LinkedHashMap<Long, Grp>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final List<Object> feedback = new ArrayList<Object>(), outbox = new ArrayList<Object>(), tweets = new ArrayList<Object>();
	private long seq, clock;

	private Acct me;
	private int denied;
	private Map<String, String> q;
	private String body;

	synchronized String upload(byte[] data) {
		String path = "/uploads/" + UUID.randomUUID() + ".jpg";
		files.put(path, data);
		return "https://photo-storage.example" + path;
	}

	synchronized byte[] file(String path) {
		return files.get(path);
	}

	synchronized long tweet(Map<String, byte[]> fields) {
		tweets.add(fields);
		return ++seq;
	}

	synchronized String deviceIdOf(String username) {
		Acct a = accts.get(username);
		return a == null ? null : a.deviceId;
	}

	synchronized long next() {
		return ++seq;
	}

	synchronized ApiResponse api(String path, Map<String, String> query, String json) {
		q = query;
		body = json;
		JsonObject jo = json.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(json).getAsJsonObject();
		String key = q.get("auth") != null ? q.get("auth") : q.get("fauth") != null ? q.get("fauth") : q.get("iauth") != null ? q.get("iauth") : str(jo, "auth");
		me = key == null ? null : accts.get(keys.get(key));
		denied = empty(key) ? 1 : 2;
		switch (path) {
		case "/api/login/ws": {
			WeSnapLogin l = in(WeSnapLogin.class);
			Acct a = byLogin(l.Username);
			return a == null ? st(9) : !String.valueOf(a.password).equals(l.Password) ? st(6) : login(a);
		}
		case "/api/login/fb": {
			String t = in(FacebookLogin.class).AccessToken, id = fbIdOf(t);
			for (Acct a : accts.values())
				if (t != null && (t.equals(a.fbToken) || id != null && id.equals(a.fbId))) return login(a);
			return st(9);
		}
		case "/api/login/tw": {
			String id = in(TwitterLogin.class).TwitterId;
			for (Acct a : accts.values()) if (id != null && id.equals(a.twId)) return login(a);
			return st(9);
		}
		case "/api/login/register": return register();
		case "/api/login/forgot": {
			Acct a = byLogin(in(WeSnapLogin.class).Username);
			if (a == null) return st(9);
			outbox.add("To: " + a.email + "\nReset the password of " + a.username);
			return st(0);
		}
		case "/api/login/password": {
			Acct a = byLogin(str(jo, "Username"));
			if (a == null) return st(9);
			if (!String.valueOf(a.password).equals(str(jo, "Password"))) return st(6);
			if (empty(str(jo, "NewPassword"))) return st(3);
			a.password = str(jo, "NewPassword");
			return st(0);
		}
		case "/api/user/email": return st(byEmail(q.get("email")) != null ? 4 : 0);
		case "/api/user/username": return st(empty(q.get("username")) ? 3 : accts.containsKey(q.get("username")) ? 5 : 0);
		case "/api/user/details": {
			Acct t = target();
			if (t == null) return st(me == null ? denied : 3);
			UserDetail d = new UserDetail();
			d.username = t.username;
			d.name = t.name;
			d.profilePictureURL = t.pic;
			d.bio = t.bio;
			d.location = t.location;
			d.link = t.link;
			for (Post p : posts.values()) if (p.owner.equals(t.username) && can(p)) d.snapCount++;
			d.friendCount = t.friends.size();
			for (String k : requests.keySet()) if (k.endsWith("\n" + t.username)) d.friendRequestCount++;
			d.notificationCount = t.notes.size();
			d.friendshipStatus = rel(t);
			d.isFriend = d.friendshipStatus == 1;
			ApiResponse r = st(0);
			r.UserDetail = d;
			return r;
		}
		case "/api/user/update": {
			if (me == null) return st(denied);
			UpdateUserProfile u = in(UpdateUserProfile.class);
			// isPrivate is a primitive, so only a profile edit (not the device-id update) carries it
			if (u.name != null || u.profilePictureURL != null) me.isPrivate = u.isPrivate;
			me.name = or(u.name, me.name);
			me.pic = or(u.profilePictureURL, me.pic);
			me.bio = or(u.bio, me.bio);
			me.location = or(u.location, me.location);
			me.link = or(u.link, me.link);
			me.deviceId = or(u.deviceId, me.deviceId);
			return st(0);
		}
		case "/api/user/lookup":
		case "/api/user/friendlistlookup": {
			boolean fr = path.endsWith("friendlistlookup");
			if (fr && me == null) return st(denied);
			String n = q.get("name"), e = q.get("email");
			ApiResponse r = st(0);
			r.users = new ArrayList<UserFriendModel>();
			for (Acct a : accts.values())
				if (a != me && (!fr || me.friends.containsKey(a.username))
						&& (e != null ? e.equalsIgnoreCase(a.email) : !empty(n) && (has(a.name, n) || has(a.username, n))))
					r.users.add(row(a, fr ? me.friends.get(a.username) : 0));
			return r;
		}
		case "/api/user/allfriends":
		case "/api/user/friends": {
			boolean all = path.endsWith("allfriends");
			Acct t = all ? me : target();
			if (t == null) return st(me == null ? denied : 3);
			List<Map.Entry<String, Long>> l = new ArrayList<Map.Entry<String, Long>>(t.friends.entrySet());
			Collections.sort(l, (x, y) -> Long.compare(y.getValue(), x.getValue()));
			ApiResponse r = st(0);
			r.users = new ArrayList<UserFriendModel>();
			for (Map.Entry<String, Long> f : all ? l : page(l, x -> x.getValue(), 20, r)) r.users.add(row(accts.get(f.getKey()), f.getValue()));
			return r;
		}
		case "/api/user/friendrequests": {
			if (me == null) return st(denied);
			ApiResponse r = st(0);
			r.users = new ArrayList<UserFriendModel>();
			for (Map.Entry<String, Long> e : requests.entrySet()) {
				String[] k = e.getKey().split("\n");
				if (k[1].equals(me.username)) r.users.add(0, row(accts.get(k[0]), e.getValue()));
			}
			return r;
		}
		case "/api/user/friend":
		case "/api/user/follow": {
			if (me == null) return st(denied);
			ContactsUpload c = in(ContactsUpload.class);
			boolean follow = path.endsWith("follow");
			List<String> names = new ArrayList<String>();
			if (c.username != null) names.add(c.username);
			if (c.usernames != null) names.addAll(c.usernames);
			if (follow && c.fb != null) for (Long id : c.fb) {
				Acct a = byFb("" + id);
				if (a != null) names.add(a.username);
				else invites.computeIfAbsent("" + id, k -> new HashSet<String>()).add(me.username);
			}
			int code = 0;
			for (String u : names) {
				Acct a = accts.get(u);
				if (a == null || a == me) code = 3;
				else if (follow) {
					if (follows.add(me.username + "\n" + u)) send(u, note(5, null, null));
				} else if (rel(a) == 0) {
					requests.put(me.username + "\n" + u, now());
					send(u, note(13, null, null));
				}
			}
			return st(code);
		}
		case "/api/user/friend/approve": {
			if (me == null) return st(denied);
			String u = in(ContactsUpload.class).username;
			Acct a = u == null ? null : accts.get(u);
			if (a == null || requests.remove(u + "\n" + me.username) == null) return st(3);
			long t = now();
			a.friends.put(me.username, t);
			me.friends.put(u, t);
			send(u, note(14, null, null));
			return st(0);
		}
		case "/api/user/friend/delete": {
			if (me == null) return st(denied);
			String u = in(ContactsUpload.class).username;
			boolean gone = requests.remove(u + "\n" + me.username) != null | requests.remove(me.username + "\n" + u) != null;
			return st(gone ? 0 : 3);
		}
		case "/api/user/unfriend": {
			if (me == null) return st(denied);
			String u = in(ContactsUpload.class).username;
			if (u == null || me.friends.remove(u) == null) return st(3);
			accts.get(u).friends.remove(me.username);
			return st(0);
		}
		case "/api/user/fbfriends": {
			if (me == null) return st(denied);
			Friends f = in(Friends.class);
			ApiResponse r = st(0);
			r.FriendList = new ArrayList<FacebookFriend>();
			if (f.ids != null) for (Long id : f.ids) {
				Acct a = byFb("" + id);
				if (a == null || a == me) continue;
				FacebookFriend x = new FacebookFriend();
				x.fbId = a.fbId;
				x.username = a.username;
				x.name = a.name;
				x.imageURL = a.pic;
				x.hasJoined = true;
				x.friendshipStatus = rel(a);
				x.isFriend = x.friendshipStatus == 1;
				r.FriendList.add(x);
			}
			return r;
		}
		case "/api/user/notification": {
			if (me == null) return st(denied);
			ApiResponse r = st(0);
			r.NotificationList = new ArrayList<Notification>(me.notes);
			return r;
		}
		case "/api/snap/older": return feed(p -> p.aud == PUB, false);
		case "/api/snap/friend": return me == null ? st(denied) : feed(p -> me.friends.containsKey(p.owner) && (p.aud == PUB || p.aud == FRI), true);
		case "/api/snap/inbox": return me == null ? st(denied) : feed(p -> p.aud == INB && p.shareTo.contains(me.username), true);
		case "/api/snap/group": {
			if (me == null) return st(denied);
			final Long g = num("groupId", 0);
			return member(groups.get(g)) ? feed(p -> g.equals(p.group), false) : refused(g);
		}
		case "/api/user/snaps": {
			final Acct t = target();
			return t == null ? st(me == null ? denied : 3) : feed(p -> p.owner.equals(t.username) && can(p), false);
		}
		case "/api/snap": {
			Post p = posts.get(num("id", 0));
			if (p == null) return st(3);
			if (!can(p)) return st(me == null ? denied : 3);
			p.s.Viewed++;
			ApiResponse r = st(0);
			r.snap = view(p);
			return r;
		}
		case "/api/snap/create": {
			if (me == null) return st(denied);
			SnapForm f = in(SnapForm.class);
			Grp g = f.groupId == null ? null : groups.get(f.groupId);
			if (f.groupId != null && !member(g)) return refused(f.groupId);
			Post p = new Post();
			Snap s = p.s = in(Snap.class);
			s.auth = null;
			s.groupId = null;
			s.ID = ++seq;
			s.Timestamp = now();
			p.owner = me.username;
			if (g != null) {
				p.aud = GRP;
				p.group = g.id;
				g.ts = s.Timestamp;
			} else if (Boolean.TRUE.equals(f.isInbox)) {
				p.aud = INB;
				if (f.shareTo != null) for (String u : f.shareTo) if (accts.containsKey(u) && !p.shareTo.contains(u)) p.shareTo.add(u);
			} else if (Boolean.TRUE.equals(f.isOnlyMe)) p.aud = ME;
			else if (Boolean.TRUE.equals(f.isPrivate)) p.aud = FRI;
			posts.put(s.ID, p);
			if (g != null) {
				Notification n = note(1, p, g);
				for (String u : g.members.keySet()) send(u, n);
			}
			Notification n = note(15, p, null);
			for (String u : p.shareTo) send(u, n);
			ApiResponse r = st(0);
			r.snap = view(p);
			return r;
		}
		case "/api/snap/update":
		case "/api/snap/delete": {
			if (me == null) return st(denied);
			UpdatePost u = in(UpdatePost.class);
			Post p = posts.get(u.SnapId);
			if (p == null || !p.owner.equals(me.username)) return st(3);
			if (path.endsWith("delete")) {
				posts.remove(u.SnapId);
				for (Cm c : p.comments) comments.remove(c.id);
				return st(0);
			}
			p.s.Title = or(u.Title, p.s.Title);
			p.s.MoodId = u.MoodId;
			p.s.FrameId = u.FrameId;
			p.s.LocationName = or(u.LocationName, p.s.LocationName);
			return st(0);
		}
		case "/api/snap/comment": {
			if (me == null) return st(denied);
			CommentForm f = in(CommentForm.class);
			Post p = posts.get(f.snapId);
			if (p == null || !can(p) || empty(f.msg)) return st(3);
			Cm c = new Cm();
			c.id = ++seq;
			c.ts = now();
			c.user = me.username;
			c.msg = f.msg;
			c.p = p;
			Notification n = note(3, p, null);
			n.Message = f.msg;
			n.CommentId = c.id;
			n.TargetUsername = p.owner;
			Set<String> to = new LinkedHashSet<String>();
			to.add(p.owner);
			for (Cm o : p.comments) to.add(o.user);
			for (String u : to) send(u, n);
			Matcher m = Pattern.compile("@(\\w+)").matcher(f.msg);
			while (m.find()) {
				Notification x = note(4, p, null);
				x.Message = f.msg;
				x.CommentId = c.id;
				send(m.group(1), x);
			}
			p.comments.add(c);
			comments.put(c.id, c);
			ApiResponse r = st(0);
			r.commentId = c.id;
			return r;
		}
		case "/api/comment":
		case "/api/comment/newer": {
			boolean newer = path.endsWith("newer");
			Post p = posts.get(num(newer ? "id2" : "id", 0));
			if (p == null || !can(p)) return st(3);
			ApiResponse r = st(0);
			int n = (int) num("limit", 10);
			List<Cm> l = new ArrayList<Cm>();
			if (newer) {
				long t = num("timestamp", 0);
				r.hasMore = false;
				for (Cm c : p.comments) if (c.ts > t) {
					if (l.size() == n) { r.hasMore = true; break; }
					l.add(c);
				}
			} else {
				List<Cm> rev = new ArrayList<Cm>(p.comments);
				Collections.reverse(rev);
				l = page(rev, c -> c.ts, n, r);
			}
			r.CommentList = new ArrayList<Comment>();
			for (Cm c : l) r.CommentList.add(comment(c));
			return r;
		}
		case "/api/comment/like":
		case "/api/comment/unlike":
		case "/api/comment/delete": {
			if (me == null) return st(denied);
			Cm c = comments.get(in(Comment.class).commentId);
			if (c == null || !can(c.p)) return st(3);
			if (path.endsWith("unlike")) c.likes.remove(me.username);
			else if (path.endsWith("like")) {
				if (c.likes.add(me.username)) {
					Notification x = note(10, c.p, null);
					x.Message = c.msg;
					x.CommentId = c.id;
					send(c.user, x);
				}
			} else {
				if (!c.user.equals(me.username)) return st(3);
				c.p.comments.remove(c);
				comments.remove(c.id);
			}
			return st(0);
		}
		case "/api/snap/support": {
			if (me == null) return st(denied);
			Opinion o = in(Opinion.class);
			Post p = posts.get(o.snapId);
			if (p == null || !can(p)) return st(3);
			if (o.respond != Opinion.SUPPORT) p.likes.remove(me.username);
			else if (!p.likes.containsKey(me.username)) {
				p.likes.put(me.username, now());
				send(p.owner, note(2, p, null));
			}
			return st(0);
		}
		case "/api/popularity": {
			Post p = posts.get(num("id", 0));
			if (p == null) return st(3);
			List<Map.Entry<String, Long>> l = new ArrayList<Map.Entry<String, Long>>(p.likes.entrySet());
			Collections.reverse(l);
			ApiResponse r = st(0);
			r.PopularityList = new ArrayList<Popularity>();
			for (Map.Entry<String, Long> e : page(l, x -> x.getValue(), 20, r)) {
				Popularity x = new Popularity();
				x.respond = Popularity.SUPPORT;
				x.User = user(accts.get(e.getKey()));
				x.Timestamp = e.getValue();
				r.PopularityList.add(x);
			}
			return r;
		}
		case "/api/group/create": {
			if (me == null) return st(denied);
			GroupForm f = in(GroupForm.class);
			if (empty(f.name)) return st(3);
			Grp g = new Grp();
			g.id = ++seq;
			g.ts = now();
			g.name = f.name;
			g.image = empty(f.imageURL) ? DEF_GROUP : f.imageURL;
			g.admin = me.username;
			g.members.put(me.username, g.ts);
			groups.put(g.id, g);
			addMembers(g, f.add);
			ApiResponse r = st(0);
			r.groupId = g.id;
			return r;
		}
		case "/api/group/add": {
			if (me == null) return st(denied);
			GroupMemberInvitationForm f = in(GroupMemberInvitationForm.class);
			Grp g = groups.get(f.groupId);
			if (!member(g)) return refused(f.groupId);
			addMembers(g, f.add);
			return st(0);
		}
		case "/api/group/retrieve":
		case "/api/group/getgroup": {
			if (me == null) return st(denied);
			long since = path.endsWith("retrieve") ? Long.MAX_VALUE : num("timestamp", 0);
			ApiResponse r = st(0);
			r.GroupList = new ArrayList<Group>();
			for (Grp g : groups.values()) if (member(g)) r.GroupList.add(group(g, since));
			Collections.sort(r.GroupList, (x, y) -> Long.compare(y.Timestamp, x.Timestamp));
			return r;
		}
		case "/api/group/details": {
			if (me == null) return st(denied);
			Grp g = groups.get(num("groupId", 0));
			if (!member(g)) return refused(num("groupId", 0));
			ApiResponse r = st(0);
			GroupDetail d = r.GroupDetails = new GroupDetail();
			d.Group = group(g, Long.MAX_VALUE);
			d.Members = new ArrayList<User>();
			for (String u : g.members.keySet()) d.Members.add(user(accts.get(u)));
			d.GroupAdmin = user(accts.get(g.admin));
			return r;
		}
		case "/api/group/update": {
			if (me == null) return st(denied);
			GroupUpdateForm f = in(GroupUpdateForm.class);
			Grp g = groups.get(f.groupId);
			if (!member(g)) return refused(f.groupId);
			if (!empty(f.name) && !f.name.equals(g.name)) {
				String prev = g.name;
				g.name = f.name;
				Notification n = note(9, null, g);
				n.GroupNamePrev = prev;
				for (String u : g.members.keySet()) send(u, n);
			}
			if (!empty(f.imageURL) && !f.imageURL.equals(g.image)) {
				g.image = f.imageURL;
				Notification n = note(11, null, g);
				for (String u : g.members.keySet()) send(u, n);
			}
			return st(0);
		}
		case "/api/group/remove": {
			if (me == null) return st(denied);
			RemoveUserForm f = in(RemoveUserForm.class);
			final Grp g = groups.get(f.groupId);
			if (!member(g)) return refused(f.groupId);
			String u = empty(f.username) ? me.username : f.username;
			if (!u.equals(me.username) && !me.username.equals(g.admin) || g.members.remove(u) == null) return st(3);
			Notification n = note(12, null, g);
			n.TargetUsername = u;
			send(u, n);
			for (String m : g.members.keySet()) send(m, n);
			if (g.members.isEmpty()) {
				groups.remove(g.id);
				posts.values().removeIf(p -> Long.valueOf(g.id).equals(p.group));
			} else if (u.equals(g.admin)) g.admin = g.members.keySet().iterator().next();
			return st(0);
		}
		case "/api/feedback":
			feedback.add(in(FeedbackMessage.class));
			return st(0);
		}
		return null;
	}

	private ApiResponse register() {
		Registration g = in(Registration.class);
		Registration.WeSnapCredential w = g.ws;
		if (w == null || empty(w.Username) || accts.containsKey(w.Username)) return st(5);
		if (!empty(w.Email) && byEmail(w.Email) != null) return st(4);
		Acct a = me = new Acct();
		a.id = ++seq;
		a.username = w.Username;
		a.password = w.Password;
		a.name = empty(w.Name) ? w.Username : w.Name;
		a.email = w.Email;
		a.pic = empty(w.ProfilePictureURL) ? DEF_PROFILE : w.ProfilePictureURL;
		a.deviceId = w.DeviceId;
		if (g.fb != null) {
			a.fbToken = g.fb.AccessToken;
			a.fbId = fbIdOf(a.fbToken);
		}
		if (g.tw != null) a.twId = g.tw.TwitterId;
		accts.put(a.username, a);
		Set<String> inv = a.fbId == null ? null : invites.remove(a.fbId);
		if (inv != null) for (String u : inv) send(u, note(6, null, null));
		return login(a);
	}

	private ApiResponse feed(Predicate<Post> f, boolean activities) {
		ApiResponse r = st(0);
		List<Post> l = new ArrayList<Post>();
		for (Post p : posts.descendingMap().values()) if (f.test(p)) l.add(p);
		List<Snap> out = new ArrayList<Snap>();
		for (Post p : page(l, p -> p.s.Timestamp, 10, r)) out.add(view(p));
		if (activities) r.activities = new ArrayList<Snap>(out);
		else r.snaps = new ArrayList<Snap>(out);
		return r;
	}

	/** Newest-first rows older than ?timestamp (absent, 0 or Long.MAX_VALUE: the newest), n of them, setting hasMore. */
	private <T> List<T> page(List<T> newestFirst, ToLongFunction<T> ts, int n, ApiResponse r) {
		long t = num("timestamp", 0);
		if (t <= 0) t = Long.MAX_VALUE;
		List<T> out = new ArrayList<T>();
		r.hasMore = false;
		for (T x : newestFirst) if (ts.applyAsLong(x) < t) {
			if (out.size() == n) { r.hasMore = true; break; }
			out.add(x);
		}
		return out;
	}

	private boolean can(Post p) {
		if (me != null && me.username.equals(p.owner)) return true;
		switch (p.aud) {
		case PUB: return true;
		case FRI: return me != null && me.friends.containsKey(p.owner);
		case INB: return me != null && p.shareTo.contains(me.username);
		case GRP: return member(groups.get(p.group));
		default: return false;
		}
	}

	private Snap view(Post p) {
		Snap s = gson.fromJson(gson.toJson(p.s), Snap.class);
		s.User = user(accts.get(p.owner));
		if (p.aud == INB) {
			s.ShareTo = new ArrayList<User>();
			for (String u : p.shareTo) s.ShareTo.add(user(accts.get(u)));
		}
		if (p.group != null) {
			s.groupId = p.group.intValue();
			s.groupName = groups.containsKey(p.group) ? groups.get(p.group).name : null;
		}
		s.CountSupport = p.likes.size();
		s.Supporting = me != null && p.likes.containsKey(me.username) ? 1 : 0;
		s.SupporterImageURL = new ArrayList<String>();
		for (String u : p.likes.keySet()) s.SupporterImageURL.add(0, accts.get(u).pic);
		s.CountComment = p.comments.size();
		s.Comments = new ArrayList<Comment>();
		for (Cm c : p.comments.subList(Math.max(0, p.comments.size() - 6), p.comments.size())) s.Comments.add(comment(c));
		for (Cm c : p.comments) s.CountLikeComments += c.likes.size();
		return s;
	}

	private Comment comment(Cm c) {
		Comment m = new Comment();
		m.ID = m.commentId = c.id;
		m.msg = c.msg;
		m.timestamp = c.ts;
		m.User = user(accts.get(c.user));
		m.isLiked = me != null && c.likes.contains(me.username);
		m.likeCount = c.likes.size();
		return m;
	}

	private Group group(Grp g, long since) {
		Group x = new Group();
		x.GroupId = g.id;
		x.Name = g.name;
		x.ImageURL = g.image;
		x.Timestamp = g.ts;
		List<HomeGridGroupComment> l = new ArrayList<HomeGridGroupComment>();
		for (Post p : posts.values()) if (Long.valueOf(g.id).equals(p.group)) {
			x.SnapCount++;
			if (p.s.Timestamp > since && !p.owner.equals(me.username)) x.unreadCount++;
			for (Cm c : p.comments) if (c.ts > since && !c.user.equals(me.username)) {
				HomeGridGroupComment h = new HomeGridGroupComment();
				h.ID = c.id;
				h.UID = accts.get(c.user).id;
				h.username = c.user;
				h.name = accts.get(c.user).name;
				h.msg = c.msg;
				h.timestamp = c.ts;
				h.groupID = g.id;
				l.add(h);
			}
		}
		Collections.sort(l, (a, b) -> Long.compare(a.timestamp, b.timestamp));
		if (!l.isEmpty()) x.GroupComment = new ArrayList<HomeGridGroupComment>(l.subList(Math.max(0, l.size() - 3), l.size()));
		return x;
	}

	private void addMembers(Grp g, GroupMember m) {
		if (m == null) return;
		List<Acct> l = new ArrayList<Acct>();
		if (m.ws != null) for (String u : m.ws) l.add(u == null ? null : accts.get(u));
		if (m.fb != null) for (Long id : m.fb) l.add(byFb("" + id));
		for (Acct a : l) if (a != null && !g.members.containsKey(a.username)) {
			g.members.put(a.username, now());
			Notification n = note(7, null, g);
			n.TargetUsername = a.username;
			n.ExtraMessage = a.pic;
			send(a.username, n);
		}
	}

	private boolean member(Grp g) {
		return g != null && me != null && g.members.containsKey(me.username);
	}

	private ApiResponse refused(long groupId) {
		ApiResponse r = st(36);
		r.groupId = groupId;
		return r;
	}

	private Notification note(int type, Post p, Grp g) {
		Notification n = new Notification();
		n.ID = ++seq;
		n.TypeId = type;
		n.Timestamp = now();
		n.ActionUsername = me.username;
		n.ActionName = me.name;
		n.ActionUserImageURL = me.pic;
		if (p != null) {
			n.SnapId = p.s.ID;
			n.SnapImageURL = p.s.ImageURL;
			n.Title = p.s.Title;
		}
		if (g != null) {
			n.GroupId = g.id;
			n.GroupName = g.name;
			n.GroupImageURL = g.image;
		}
		return n;
	}

	private void send(String to, Notification n) {
		Acct a = to == null ? null : accts.get(to);
		if (a != null && a != me) a.notes.addFirst(n);
	}

	private ApiResponse login(Acct a) {
		ApiResponse r = st(0);
		User u = r.user = user(a);
		u.Email = a.email;
		u.Bio = a.bio;
		u.Location = a.location;
		u.Link = a.link;
		u.isPrivate = a.isPrivate;
		u.AuthKey = UUID.randomUUID().toString().replace("-", "");
		keys.put(u.AuthKey, a.username);
		return r;
	}

	private User user(Acct a) {
		User u = new User();
		u.ID = "" + a.id;
		u.Username = a.username;
		u.Name = a.name;
		u.ProfilePictureURL = a.pic;
		u.FbId = a.fbId;
		return u;
	}

	private UserFriendModel row(Acct a, long ts) {
		UserFriendModel m = new UserFriendModel();
		m.Username = a.username;
		m.Name = a.name;
		m.ProfilePictureURL = a.pic;
		m.Timestamp = ts;
		m.fbId = a.fbId == null ? 0 : Long.parseLong(a.fbId);
		int rel = rel(a);
		m.isFriend = rel == 1;
		m.FriendStatus = rel == 2;
		m.isFollowing = me != null && follows.contains(me.username + "\n" + a.username);
		return m;
	}

	/** The caller's relation to a: 0 none, 1 friends, 2 caller's request pending, 3 a's request pending. */
	private int rel(Acct a) {
		if (me == null) return 0;
		return me.friends.containsKey(a.username) ? 1 : requests.containsKey(me.username + "\n" + a.username) ? 2
				: requests.containsKey(a.username + "\n" + me.username) ? 3 : 0;
	}

	private Acct target() {
		return empty(q.get("username")) ? me : accts.get(q.get("username"));
	}

	private Acct byEmail(String e) {
		for (Acct a : accts.values()) if (!empty(e) && e.equalsIgnoreCase(a.email)) return a;
		return null;
	}

	private Acct byLogin(String s) {
		return s == null ? null : accts.containsKey(s) ? accts.get(s) : byEmail(s);
	}

	private Acct byFb(String id) {
		for (Acct a : accts.values()) if (id.equals(a.fbId)) return a;
		return null;
	}

	/** The Facebook id whose user.<id>.token in the Facebook stand-in's settings is this token. */
	private static String fbIdOf(String token) {
		Properties p = new Properties();
		try (InputStream in = Store.class.getResourceAsStream("/com/facebook/facebook.properties")) {
			if (in != null) p.load(in);
		} catch (IOException e) {
			return null;
		}
		for (String k : p.stringPropertyNames())
			if (k.startsWith("user.") && k.endsWith(".token") && p.getProperty(k).equals(token)) return k.substring(5, k.length() - 6);
		return null;
	}

	private ApiResponse st(int code) {
		ApiResponse r = new ApiResponse();
		r.Status = new Status();
		r.Status.Code = code;
		r.Status.Message = code == 0 ? "OK" : "Failed (" + code + ")";
		return r;
	}

	private <T> T in(Class<T> c) {
		return gson.fromJson(body, c);
	}

	private long num(String k, long d) {
		try {
			return q.get(k) == null ? d : Long.parseLong(q.get(k).trim());
		} catch (NumberFormatException e) {
			return d;
		}
	}

	private long now() {
		return clock = Math.max(System.currentTimeMillis(), clock + 1);
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String or(String v, String old) {
		return v == null ? old : v;
	}

	private static boolean has(String s, String part) {
		return s != null && s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
