// Stand-in for the content API's buddy beacon: each logged-in user's sent positions, followers and
// share link, and the positions of the buddies who let the user follow them.
package com.zendelix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BuddyBeaconServices {

  /** At most this many positions are kept per user. */
  static final int KEPT = 100;

  /** One user's beacon. */
  static final class Beacon {
    final List<ObjectNode> messages = new ArrayList<>();
    final Set<String> followers = new LinkedHashSet<>();
    String shareLink;
  }

  private final StandInServer server;
  private final ContentServices contents;

  private BuddyBeaconServices(StandInServer server, ContentServices contents) {
    this.server = server;
    this.contents = contents;
  }

  static void install(StandInServer server, ContentServices contents) {
    BuddyBeaconServices b = new BuddyBeaconServices(server, contents);
    String p = "/api/v2/project/{project}/buddybeacon/";
    server.route("POST", p + "messages", b::send);
    server.route("GET", p + "messages", b::history);
    server.route("GET", p + "followers", ex -> ex.json(200, b.followers(b.beacon(ex))));
    server.route("POST", p + "followers", b::addFollowers);
    server.route("POST", p + "followers/remove", b::removeFollowers);
    server.route("GET", p + "sharelink", ex -> b.link(ex, b.beacon(ex).shareLink));
    server.route("POST", p + "sharelink", ex -> {
      Beacon beacon = b.beacon(ex);
      if (beacon.shareLink == null) beacon.shareLink = server.url("/buddybeacon/" + UUID.randomUUID());
      b.link(ex, beacon.shareLink);
    });
    server.route("DELETE", p + "sharelink", ex -> {
      b.beacon(ex).shareLink = null;
      b.link(ex, null);
    });
    server.route("GET", p + "users", b::suggestUsers);
  }

  /** The positions a user sent, oldest first. */
  public static List<ObjectNode> sent(StandInServer server, String userId) {
    Beacon beacon = beacons(server).get(userId);
    if (beacon == null) return List.of();
    synchronized (beacon) {
      return new ArrayList<>(beacon.messages);
    }
  }

  private Map<String, Beacon> beacons() {
    return beacons(server);
  }

  /**
   * The users' beacons; after a reset those of the seed users with a "buddyBeacon" (its share link
   * and positions, each sent the given minutes before now).
   */
  static Map<String, Beacon> beacons(StandInServer server) {
    return server.state("buddybeacon", () -> {
      Map<String, Beacon> beacons = new ConcurrentHashMap<>();
      BuddyBeaconServices b = new BuddyBeaconServices(server, new ContentServices(server));
      Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
      for (JsonNode user : server.data("users.json").get("users")) {
        JsonNode seed = user.path("buddyBeacon");
        if (seed.isMissingNode()) continue;
        Beacon beacon = new Beacon();
        beacon.shareLink = seed.path("shareLink").asText(null);
        for (JsonNode position : seed.path("positions")) {
          ObjectNode message = position.deepCopy();
          message.put("messageDateTime", now.minus(message.remove("minutesAgo").asLong(), ChronoUnit.MINUTES).toString());
          message.set("buddy", b.buddy(user.get("userId").asText()));
          beacon.messages.add(message);
        }
        beacons.put(user.get("userId").asText(), beacon);
      }
      return beacons;
    });
  }

  private Beacon beacon(String userId) {
    return beacons().computeIfAbsent(userId, id -> new Beacon());
  }

  private Beacon beacon(StandInServer.Exchange ex) {
    return beacon(contents.userId(ex));
  }

  private ObjectNode buddy(String userId) {
    ObjectNode user = contents.contents().get(userId);
    ObjectNode buddy = StandInServer.JSON.createObjectNode().put("id", userId);
    if (user != null) buddy.put("firstName", user.path("firstName").asText()).put("lastName", user.path("lastName").asText());
    return buddy.put("canUnfollowBuddyUser", true);
  }

  private void send(StandInServer.Exchange ex) throws Exception {
    String userId = contents.userId(ex);
    JsonNode messages = ex.bodyJson();
    if (!messages.isArray() || messages.isEmpty()) throw new StandInServer.HttpError(400, "no messages");
    Beacon beacon = beacon(userId);
    synchronized (beacon) {
      for (JsonNode m : messages) {
        ObjectNode message = (ObjectNode) m.deepCopy();
        message.set("buddy", buddy(userId));
        beacon.messages.add(message);
      }
      beacon.messages.sort((a, b) -> a.path("messageDateTime").asText().compareTo(b.path("messageDateTime").asText()));
      while (beacon.messages.size() > KEPT) beacon.messages.remove(0);
    }
    ex.json(200, ContentServices.single(StandInServer.JSON.createObjectNode().put("accepted", true).put("count", messages.size())));
  }

  /** Newest first, with their age; only of buddies who have the user among their followers. */
  private void history(StandInServer.Exchange ex) throws Exception {
    String userId = contents.userId(ex);
    List<JsonNode> found = new ArrayList<>();
    long now = Instant.now().getEpochSecond();
    for (String buddyId : ContentServices.values(ex.query("buddies"))) {
      Beacon beacon = beacons().get(buddyId);
      if (beacon == null || !beacon.followers.contains(userId)) continue;
      synchronized (beacon) {
        for (int i = beacon.messages.size() - 1; i >= 0; i--) {
          ObjectNode m = beacon.messages.get(i).deepCopy();
          String at = m.path("messageDateTime").asText(null);
          if (at != null) m.put("secondsAgo", now - Instant.parse(at).getEpochSecond());
          found.add(m);
        }
      }
    }
    ex.json(200, StandInServer.answer(found.toArray(new JsonNode[0])));
  }

  private ObjectNode followers(Beacon beacon) {
    return StandInServer.answer(beacon.followers.stream().map(this::buddy).toArray(JsonNode[]::new));
  }

  /** Known users only; 400 when none of the ids is one. */
  private void addFollowers(StandInServer.Exchange ex) throws Exception {
    Beacon beacon = beacon(ex);
    List<String> ids = new ArrayList<>();
    ex.bodyJson().path("ids").forEach(id -> {
      ObjectNode user = contents.contents().get(id.asText());
      if (user != null && ContentServices.type(user).equals("user")) ids.add(id.asText());
    });
    if (ids.isEmpty()) throw new StandInServer.HttpError(400, "no known user");
    beacon.followers.addAll(ids);
    ex.json(200, followers(beacon));
  }

  private void removeFollowers(StandInServer.Exchange ex) throws Exception {
    Beacon beacon = beacon(ex);
    boolean removed = false;
    for (JsonNode id : ex.bodyJson().path("ids")) removed |= beacon.followers.remove(id.asText());
    ex.json(200, ContentServices.single(StandInServer.JSON.createObjectNode().put("removed", removed)));
  }

  private void link(StandInServer.Exchange ex, String url) throws Exception {
    ex.json(200, ContentServices.single(StandInServer.JSON.createObjectNode().put("url", url)));
  }

  /** Users whose first name, last name or user name starts with the text. */
  private void suggestUsers(StandInServer.Exchange ex) throws Exception {
    String text = ex.query("q");
    if (text == null || text.isBlank()) throw new StandInServer.HttpError(400, "no text");
    String prefix = text.trim().toLowerCase(Locale.ROOT);
    int count = ex.query("count") == null ? 10 : Integer.parseInt(ex.query("count"));
    Map<String, ObjectNode> accounts = CommunityServices.users(server);
    List<JsonNode> found = new ArrayList<>();
    for (ObjectNode user : contents.objects(o -> ContentServices.type(o).equals("user"))) {
      String userName = accounts.values().stream().filter(a -> a.path("userId").asText().equals(user.get("id").asText()))
          .map(a -> a.path("username").asText()).findFirst().orElse("");
      boolean match = ContentServices.startsWord(user.path("title").asText(), prefix) || userName.startsWith(prefix);
      if (match && found.size() < count) {
        found.add(StandInServer.JSON.createObjectNode().put("id", user.get("id").asText()).put("title", user.path("title").asText()));
      }
    }
    ex.json(200, StandInServer.answer(found.toArray(new JsonNode[0])));
  }
}
