/*
 * Manages the user's tours and derives new ones from tracks. importTrack and importGPXTrack both
 * turn a track's JSON into a tour through createTour, which strips its ids, meta and labels and
 * creates it with a fresh local id. exportGPXTrack resolves a local or backend id to a backend id
 * and copies the server's GPX stream into a file. Every operation runs inside block, and the two
 * GPX methods return small result objects holding either data or an error enum.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The user's tours; also makes planned tours of tracks and GPX files, and writes GPX files.
 */
public class ToursRepository extends Repository<Tour> {

    /** The result of {@link #importGPXTrack}: the new tour, or why there is none. */
    public static class GPXImport {
        public enum Error { NOT_LOGGED_IN, INVALID_FILE, NETWORK_ERROR, UNKNOWN }

        private final Tour mData;
        private final Error mError;

        GPXImport(Tour data, Error error) {
            mData = data;
            mError = error;
        }

        public Tour getData() {
            return mData;
        }

        public Error getError() {
            return mError;
        }
    }

    /** The result of {@link #exportGPXTrack}: the written file, or why there is none. */
    public static class GPXExport {
        /**
         * UNSYNCED_CONTENT is returned when the object still has only a local id as backend id.
         */
        public enum Error { NOT_LOGGED_IN, INVALID_FILE, UNSYNCED_CONTENT, NETWORK_ERROR, UNKNOWN }

        private final File mFile;
        private final Error mError;

        GPXExport(File file, Error error) {
            mFile = file;
            mError = error;
        }

        public File getFile() {
            return mFile;
        }

        public Error getError() {
            return mError;
        }
    }

    public ToursRepository(OAX oa) {
        super(oa, Type.TOURS);
    }

    /** A new route along the track with this id (the user's own, or loaded). */
    public BaseRequest<Tour> importTrack(String trackId) {
        return block(() -> {
            // A track found in the user's own tracks store is used as stored; otherwise it is
            // loaded from contents with the UPDATE caching policy.
            SyncObject own = RepositoryManager.instance(getOA().getContext()).getTracks().getStore().getObject(trackId);
            ObjectNode track = own != null ? own.json : getDbJson().asJson(getOA().contents()
                    .loadOoi(trackId, OoiType.TRACK, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()).sync());
            return track != null ? createTour(track, false) : null;
        });
    }

    /** Reads the GPX file at uri into a new planned tour. */
    public BaseRequest<GPXImport> importGPXTrack(Uri uri) {
        return block(() -> {
            // Login is checked before the file is read, so a logged-out user gets NOT_LOGGED_IN
            // even for an unreadable uri.
            if (!Boolean.TRUE.equals(getOA().communityX().user().canAutoLogin().sync())) {
                return new GPXImport(null, GPXImport.Error.NOT_LOGGED_IN);
            }
            byte[] gpx;
            try (InputStream in = getOA().getContext().getContentResolver().openInputStream(uri)) {
                gpx = readAll(in);
            } catch (IOException | RuntimeException e) {
                return new GPXImport(null, GPXImport.Error.INVALID_FILE);
            }
            Track track = getOA().communityX().gpx().importGPX(gpx).sync();
            // A null track from the GPX import call is reported as NETWORK_ERROR.
            if (track == null) return new GPXImport(null, GPXImport.Error.NETWORK_ERROR);
            Tour tour = createTour(getDbJson().asJson(track), true);
            return new GPXImport(tour, tour != null ? null : GPXImport.Error.UNKNOWN);
        });
    }

    /** Writes the route of the tour or track with this id to file as GPX; it must be synced. */
    public BaseRequest<GPXExport> exportGPXTrack(String id, File file, OoiType type) {
        return block(() -> {
            RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
            // TRACK ids are looked up in the tracks repository's store, all others in this
            // repository's; the id may be local or backend.
            SyncObject own = (type == OoiType.TRACK ? manager.getTracks() : this).getStore().getObject(id);
            // An id found in neither store is taken as a backend id, so only objects known locally
            // can be refused as unsynced.
            String backendId = own != null ? own.backendId : id;
            if (SyncUtils.isLocalId(backendId)) return new GPXExport(null, GPXExport.Error.UNSYNCED_CONTENT);
            // The login check applies only to objects found in a local store.
            if (own != null && !Boolean.TRUE.equals(getOA().communityX().user().canAutoLogin().sync())) {
                return new GPXExport(null, GPXExport.Error.NOT_LOGGED_IN);
            }
            InputStream in = getOA().communityX().gpx().exportGPX(backendId).sync();
            if (in == null) return new GPXExport(null, GPXExport.Error.NETWORK_ERROR);
            // Both streams close on leaving the try; a read or write failure returns INVALID_FILE.
            try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
                out.write(readAll(source));
            } catch (IOException e) {
                return new GPXExport(null, GPXExport.Error.INVALID_FILE);
            }
            return new GPXExport(file, null);
        });
    }

    /** A new tour of the track's line, planned or a route. */
    private Tour createTour(ObjectNode track, boolean plan) {
        // Dropping id, localId and meta keeps none of the track's identity or timestamps; labels
        // are cleared and only plan is added for GPX imports.
        ObjectNode json = track.deepCopy();
        json.remove("id");
        json.remove("localId");
        json.remove("meta");
        json.put("type", OoiType.TOUR.mRawValue);
        json.withArray("labels").removeAll();
        if (plan) json.withArray("labels").add("plan");
        String localId = SyncEngine.generateId(getType());
        // The same new local id serves as backend id, marking the tour as not yet on the server.
        return create(fromJson(SyncUtils.withIds(json, localId, localId))).sync();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // A null stream becomes an IOException so callers handle it like a read failure.
        if (in == null) throw new IOException("no stream");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reading stops at the first read returning 0 or -1, appending up to 8192 bytes per pass.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
