/*
 * Syncs the logged-in user's profile and own content with the server, without caching by default.
 * Every method goes through createCommunityRequest, which supplies the session whose token goes in
 * the headers and wraps the answer in a CommunityResult. Profile calls address community/profile;
 * content calls address sync/ooi/content with the collection in the type query parameter. Reads
 * return an id list, a User or raw JSON objects, while create, update and delete share change,
 * which reads a SyncAnswer of ObjectNode.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunitySynchronizationModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;
import java.util.function.Function;

import okhttp3.Request;

/**
 * The logged-in user's profile at `community/profile` (its `timestamp` and its changes) and own
 * content at `sync/ooi/content` (?type= the repository's collection).
 */
public class CommunitySynchronizationApi extends BaseApiX implements CommunitySynchronizationModule {

  public CommunitySynchronizationApi(OAX oa, Configuration configuration) {
    super(oa, configuration);
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    // Every request here passes null options, leaving this policy in charge.
    return CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build();
  }

  /**
   * Shared base: loadProfile reads it as is, loadProfileTimestamp appends timestamp, and
   * updateProfile posts to it.
   */
  private UriBuilder profile() {
    return getBaseUriBuilder().appendPath("community").appendPath("profile");
  }

  @Override
  public BaseRequest<CommunityResult<IdListAnswer>> loadProfileTimestamp() {
    // The timestamp answer is read as an IdListAnswer and narrowed to one result.
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(profile().appendPath("timestamp"), RequestFactoryX.createHeaders(session.getToken())),
        new TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, null)));
  }

  @Override
  public BaseRequest<CommunityResult<User>> loadProfile() {
    // The profile comes as a contents answer, and createSingleResultRequest keeps its single User.
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(profile(), RequestFactoryX.createHeaders(session.getToken())),
        new TypeReference<Response<ContentsAnswer<User>, User>>() {}, null)));
  }

  @Override
  public BaseRequest<CommunityResult<SyncAnswer<User>>> updateProfile(ObjectNode profileJson) {
    // Posts the edited profile JSON as given; the answer is a SyncAnswer holding the User
    // returned.
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpPost(profile(), RequestFactoryX.createHeaders(session.getToken()), profileJson),
        new TypeReference<Response<SyncAnswer<User>, SyncAnswer<User>>>() {}, null)));
  }

  /**
   * Used by every content call; type picks the collection, e.g. tour, and is set before any id
   * segment is appended.
   */
  private UriBuilder content(String type) {
    return getBaseUriBuilder().appendPath("sync").appendPath("ooi").appendPath("content").appendQueryParameter("type", type);
  }

  /**
   * Shared by create, update and delete: the caller only builds the HTTP request from the session,
   * and the answer is read as a SyncAnswer of raw ObjectNode narrowed to one result.
   */
  private BaseRequest<CommunityResult<SyncAnswer<ObjectNode>>> change(Function<Session, Request> request) {
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> RequestFactory.createSingleResultRequest(createBaseRequest(
        request.apply(session), new TypeReference<Response<SyncAnswer<ObjectNode>, SyncAnswer<ObjectNode>>>() {}, null)));
  }

  @Override
  public BaseRequest<CommunityResult<IdListAnswer>> loadContentIds(String type) {
    // Returns only the ids in the collection; loadContents then fetches the objects for chosen
    // ids.
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(content(type), RequestFactoryX.createHeaders(session.getToken())),
        new TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, null)));
  }

  @Override
  public BaseRequest<CommunityResult<List<ObjectNode>>> loadContents(String type, List<String> ids) {
    // Ids are joined by commas into one path segment, e.g. ids a and b become a,b; without
    // createSingleResultRequest every returned object is kept in the list.
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> createBaseRequest(
        createHttpGet(content(type).appendPath(String.join(",", ids)), RequestFactoryX.createHeaders(session.getToken())),
        new TypeReference<Response<ContentsAnswer<ObjectNode>, ObjectNode>>() {}, null));
  }

  @Override
  public BaseRequest<CommunityResult<SyncAnswer<ObjectNode>>> createContent(String type, ObjectNode json) {
    // Creation posts to the collection itself, without an id segment.
    return change(session -> createHttpPost(content(type), RequestFactoryX.createHeaders(session.getToken()), json));
  }

  @Override
  public BaseRequest<CommunityResult<SyncAnswer<ObjectNode>>> updateContent(String type, String id, ObjectNode json) {
    // Update sends PUT to the object's id under the collection.
    return change(session -> createHttpPut(content(type).appendPath(id), RequestFactoryX.createHeaders(session.getToken()), json));
  }

  @Override
  public BaseRequest<CommunityResult<SyncAnswer<ObjectNode>>> deleteContent(String type, String id) {
    // Delete sends no body; its SyncAnswer is read like the other changes.
    return change(session -> createHttpDelete(content(type).appendPath(id), RequestFactoryX.createHeaders(session.getToken())));
  }
}
