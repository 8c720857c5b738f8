// Stand-in for the content API's sync of the user's own content (`sync/ooi/content?type=`, one
// collection per repository; "buddyBeacon": the buddies the user follows) and the user profile
// (`community/profile`, its timestamp and its changes): kept per logged-in user, with ids and
// timestamps the server gives; the content also appears among the contents (contents/{id}, share
// links, GPX) while it exists.
package com.zendelix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

final class SyncServices {

  /** The collections of content objects and the type their objects have. */
  static final Map<String, String> CONTENT_TYPES = Map.of("tours", "tour", "tracks", "track", "pois", "poi",
      "gastronomies", "gastro", "baskets", "basket", "comments", "comment", "conditions", "condition",
      "facilities", "facility", "tasks", "task", "images", "image");

  private final StandInServer server;

  private SyncServices(StandInServer server) {
    this.server = server;
  }

  static void install(StandInServer server) {
    SyncServices s = new SyncServices(server);
    for (String p : new String[] {"/api/v2/project/{project}/", "/api/v2/cms/{project}/"}) {
      server.route("GET", p + "sync/ooi/content", s::ids);
      server.route("GET", p + "sync/ooi/content/{ids}", s::objects);
      server.route("POST", p + "sync/ooi/content", s::create);
      server.route("PUT", p + "sync/ooi/content/{id}", s::update);
      server.route("DELETE", p + "sync/ooi/content/{id}", s::delete);
    }
    String p = "/api/v2/project/{project}/community/profile";
    server.route("GET", p + "/timestamp", s::profileTimestamp);
    server.route("GET", p, ex -> ex.json(200, StandInServer.answer(s.profile(s.user(ex)))));
    server.route("POST", p, s::updateProfile);
  }

  // State ----------------------------------------------------------------------------------------

  /** The objects by id of the contents API (shared with its endpoints). */
  Map<String, ObjectNode> contents() {
    return new ContentServices(server).contents();
  }

  /** A user's collection (by id, in the order made). */
  Map<String, ObjectNode> collection(ObjectNode user, String type) {
    Map<String, Map<String, ObjectNode>> collections = server.state("sync.collections." + user.get("userId").asText(), LinkedHashMap::new);
    return collections.computeIfAbsent(type, t -> new LinkedHashMap<>());
  }

  private String newId() {
    return String.valueOf(server.state("sync.nextId", () -> new AtomicLong(900000)).incrementAndGet());
  }

  static String now() {
    return iso(System.currentTimeMillis());
  }

  static String iso(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  /** The time of a change of o: now, but at least a second after its last one. */
  static String after(JsonNode o) throws Exception {
    String last = lastModifiedAt(o);
    if (last.isEmpty()) return now();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return iso(Math.max(System.currentTimeMillis(), format.parse(last).getTime() + 1000));
  }

  static String lastModifiedAt(JsonNode o) {
    return o.path("meta").path("timestamp").path("lastModifiedAt").asText("");
  }

  /** The users.json entry of the request's log-in token; 401 without one. */
  ObjectNode user(StandInServer.Exchange ex) {
    if (ex.path().startsWith("/api/v2/cms/")) StandInServer.requireKey(ex, ex.param("project"));
    String name = CommunityServices.user(server, ex);
    if (name == null) throw new StandInServer.HttpError(401, "not logged in");
    return CommunityServices.users(server).get(name);
  }

  private String type(StandInServer.Exchange ex) {
    String type = ex.query("type");
    if (type == null || type.isEmpty()) throw new StandInServer.HttpError(400, "no type");
    return type;
  }

  private static ObjectNode single(JsonNode answer) {
    ObjectNode o = StandInServer.JSON.createObjectNode();
    o.set("answer", answer);
    return o;
  }

  private static ObjectNode object(JsonNode object) {
    ObjectNode answer = StandInServer.JSON.createObjectNode();
    answer.putObject("answer").set("object", object);
    return answer;
  }

  private static ObjectNode errors(String code, String message) {
    return StandInServer.JSON.valueToTree(StandInServer.error(Integer.parseInt(code), message));
  }

  // Content --------------------------------------------------------------------------------------

  private void ids(StandInServer.Exchange ex) throws Exception {
    ObjectNode user = user(ex);
    ObjectNode answer = StandInServer.JSON.createObjectNode();
    synchronized (server) {
      Map<String, ObjectNode> objects = entries(user, type(ex));
      for (ObjectNode o : objects.values()) {
        answer.withArray("contents").addObject().put("id", o.get("id").asText())
            .putObject("meta").putObject("timestamp").put("lastModifiedAt", lastModifiedAt(o));
      }
      answer.withArray("contents");
      answer.put("totalCount", objects.size());
    }
    ex.json(200, single(answer));
  }

  private void objects(StandInServer.Exchange ex) throws Exception {
    ObjectNode user = user(ex);
    synchronized (server) {
      Map<String, ObjectNode> objects = entries(user, type(ex));
      ex.json(200, StandInServer.answer(Arrays.stream(ex.param("ids").split(","))
          .map(objects::get).filter(Objects::nonNull).toArray(JsonNode[]::new)));
    }
  }

  private void create(StandInServer.Exchange ex) throws Exception {
    ObjectNode user = user(ex);
    String type = type(ex);
    ObjectNode body = (ObjectNode) ex.bodyJson();
    if (type.equals("buddyBeacon")) {
      follow(ex, user, body.path("shareLink").asText(""));
      return;
    }
    synchronized (server) {
      Map<String, ObjectNode> objects = collection(user, type);
      String kind = CONTENT_TYPES.get(type);
      ObjectNode o = body.deepCopy();
      if (kind != null) {
        if (!kind.equals(o.path("type").asText())) {
          ex.json(200, errors("400", "a " + type + " object must have the type " + kind));
          return;
        }
        o.put("id", newId());
        o.with("meta").putObject("author").put("id", user.get("userId").asText()).put("name", user.get("username").asText());
        o.with("meta").with("timestamp").put("createdAt", now());
      } else if (!o.hasNonNull("id")) {
        ex.json(200, errors("400", "an entry of " + type + " needs an id"));
        return;
      } else if (type.equals("contentReach") && objects.containsKey(o.get("id").asText())) {
        ObjectNode views = objects.get(o.get("id").asText()).with("views");
        o.path("views").fields().forEachRemaining(e -> views.put(e.getKey(), views.path(e.getKey()).asInt() + e.getValue().asInt()));
        o.set("views", views);
      }
      ObjectNode existing = objects.get(o.get("id").asText());
      o.with("meta").with("timestamp").put("lastModifiedAt", existing != null ? after(existing) : now());
      objects.put(o.get("id").asText(), o);
      if (kind != null) contents().put(o.get("id").asText(), o);
      ex.json(200, object(o));
    }
  }

  /**
   * Replaces the object (the server keeps its id, type, author and creation time). An object
   * changed here after the time the sent one was changed is kept: the answer is a 409 error.
   * Objects of others ("foreign..." collections) may be changed by users of their organisation.
   */
  private void update(StandInServer.Exchange ex) throws Exception {
    ObjectNode user = user(ex);
    String type = type(ex);
    String id = ex.param("id");
    ObjectNode body = (ObjectNode) ex.bodyJson();
    synchronized (server) {
      boolean foreign = type.startsWith("foreign");
      ObjectNode old = foreign ? contents().get(id) : collection(user, type).get(id);
      if (old == null) {
        ex.json(200, errors("404", "no " + type + " object " + id));
      } else if (foreign && !old.path("meta").path("source").path("id").asText().equals(user.path("logonOrgId").asText())) {
        ex.json(200, errors("403", "object " + id + " belongs to another organisation"));
      } else if (lastModifiedAt(body).compareTo(lastModifiedAt(old)) < 0) {
        ex.json(200, errors("409", "object " + id + " changed on the server at " + lastModifiedAt(old)));
      } else {
        ObjectNode o = body.deepCopy();
        o.put("id", id);
        if (old.has("type")) o.set("type", old.get("type"));
        ObjectNode meta = old.path("meta").deepCopy();
        meta.with("timestamp").put("lastModifiedAt", after(old));
        o.set("meta", meta);
        if (!foreign) collection(user, type).put(id, o);
        if (foreign || CONTENT_TYPES.containsKey(type)) contents().put(id, o);
        ex.json(200, object(o));
      }
    }
  }

  private void delete(StandInServer.Exchange ex) throws Exception {
    ObjectNode user = user(ex);
    String type = type(ex);
    String id = ex.param("id");
    synchronized (server) {
      ObjectNode removed = type.equals("buddyBeacon") ? unfollow(user, id) : collection(user, type).remove(id);
      if (removed == null) {
        ex.json(200, errors("404", "no " + type + " object " + id));
        return;
      }
      if (CONTENT_TYPES.containsKey(type)) contents().remove(id);
      ex.json(200, object(StandInServer.JSON.createObjectNode().put("id", id)));
    }
  }

  // Buddy beacon: the buddies who let the user follow them (see BuddyBeaconServices) ---------------

  private Map<String, BuddyBeaconServices.Beacon> beacons() {
    return BuddyBeaconServices.beacons(server);
  }

  /** A collection, or for "buddyBeacon" each followed buddy with its latest position. */
  private Map<String, ObjectNode> entries(ObjectNode user, String type) {
    if (!type.equals("buddyBeacon")) return collection(user, type);
    Map<String, ObjectNode> buddies = new LinkedHashMap<>();
    beacons().forEach((buddyId, beacon) -> {
      synchronized (beacon) {
        if (!beacon.followers.contains(user.get("userId").asText())) return;
        ObjectNode buddy = StandInServer.JSON.createObjectNode().put("id", buddyId);
        String time = "1970-01-01T00:00:00Z";
        if (!beacon.messages.isEmpty()) {
          ObjectNode last = beacon.messages.get(beacon.messages.size() - 1).deepCopy();
          long at = Instant.parse(last.path("messageDateTime").asText()).toEpochMilli();
          buddy.set("message", last.put("secondsAgo", (System.currentTimeMillis() - at) / 1000));
          time = iso(at);
        }
        buddy.putObject("meta").putObject("timestamp").put("lastModifiedAt", time);
        buddies.put(buddyId, buddy);
      }
    });
    return buddies;
  }

  private void follow(StandInServer.Exchange ex, ObjectNode user, String shareLink) throws Exception {
    synchronized (server) {
      for (Map.Entry<String, BuddyBeaconServices.Beacon> e : beacons().entrySet()) {
        if (shareLink.equals(e.getValue().shareLink) && !e.getKey().equals(user.get("userId").asText())) {
          e.getValue().followers.add(user.get("userId").asText());
          ex.json(200, object(entries(user, "buddyBeacon").get(e.getKey())));
          return;
        }
      }
      ex.json(200, errors("404", "no such share link"));
    }
  }

  private ObjectNode unfollow(ObjectNode user, String buddyId) {
    ObjectNode buddy = entries(user, "buddyBeacon").get(buddyId);
    if (buddy != null) beacons().get(buddyId).followers.remove(user.get("userId").asText());
    return buddy;
  }

  // Profile --------------------------------------------------------------------------------------

  /** The user's profile: its object among the contents (made on first use), with its e-mail. */
  ObjectNode profile(ObjectNode user) {
    synchronized (server) {
      String id = user.get("userId").asText();
      ObjectNode profile = contents().computeIfAbsent(id, k -> {
        ObjectNode o = StandInServer.JSON.createObjectNode().put("type", "user").put("id", id).put("title", user.get("username").asText());
        o.putObject("meta").putObject("timestamp").put("createdAt", now()).put("lastModifiedAt", now());
        return o;
      });
      profile.with("contact").put("email", user.path("email").asText(null));
      return profile;
    }
  }

  private void profileTimestamp(StandInServer.Exchange ex) throws Exception {
    ObjectNode profile = profile(user(ex));
    ObjectNode answer = StandInServer.JSON.createObjectNode();
    answer.withArray("contents").addObject().put("id", profile.get("id").asText())
        .putObject("meta").putObject("timestamp").put("lastModifiedAt", lastModifiedAt(profile));
    ex.json(200, single(answer));
  }

  /** A validated subscription makes its user a member: level 2 for Pro+, 1 for Pro. */
  static void grantMembership(StandInServer server, String username, String subscription) throws Exception {
    SyncServices s = new SyncServices(server);
    synchronized (server) {
      ObjectNode profile = s.profile(CommunityServices.users(server).get(username));
      profile.putObject("membership").put("isProUser", true).put("level", "proplus".equals(subscription) ? 2 : 1);
      profile.with("meta").with("timestamp").put("lastModifiedAt", after(profile));
    }
  }

  /** Takes the sent fields but the id, type, meta, e-mail, permissions and organisations. */
  private void updateProfile(StandInServer.Exchange ex) throws Exception {
    ObjectNode user = user(ex);
    ObjectNode body = (ObjectNode) ex.bodyJson();
    synchronized (server) {
      ObjectNode profile = profile(user);
      if (body.hasNonNull("id") && !body.get("id").asText().equals(profile.get("id").asText())) {
        ex.json(200, errors("403", "not the profile of " + user.get("username").asText()));
        return;
      }
      body.fields().forEachRemaining(e -> {
        if (!Set.of("id", "type", "meta", "contact", "permissions", "logonOrgs", "membership").contains(e.getKey())) {
          profile.set(e.getKey(), e.getValue());
        }
      });
      body.path("contact").fields().forEachRemaining(e -> {
        if (!e.getKey().equals("email")) profile.with("contact").set(e.getKey(), e.getValue());
      });
      profile.with("meta").with("timestamp").put("lastModifiedAt", after(profile));
      ex.json(200, object(profile));
    }
  }
}
