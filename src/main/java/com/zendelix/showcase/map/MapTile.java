/*
 * Represents a tile on the 256-pixel Web Mercator tile grid, identified by x, y and zoom. A tile
 * can be built directly, parsed from a URL path ending in zoom, x, y and t.png or t.pbf, or
 * computed from a coordinate. parent moves up one zoom level, and getBoundingBox turns the tile's
 * corner pixels into meters and then into degrees. equals and hashCode use all three fields.
 */
package com.zendelix.showcase.map;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.showcase.framework.util.LocationConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for converting coordinates into map tile coordinates and back.
 */
public class MapTile
{
    // Pattern matching /{zoom}/{x}/{y}/t.(png|pbf)
    private static final Pattern TILE_PATTERN = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)/t(?:@2x)?\\.(png|pbf)");

    public final int tileX;
    public final int tileY;
    public final int zoom;

    /**
     * Pixels along one tile edge, used to turn tile indices into pixel coordinates.
     */
    private static final double TILE_SIZE = 256;

    public MapTile(int tileX, int tileY, int zoom)
    {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
    }

    /**
     * Returns a new MapTile parsed from the given tile URL.
     *
     * @param url The tile URL.
     * @return A new MapTile object, or null if the URL does not match.
     */
    public static MapTile fromUrl(String url)
    {
        try {
            Matcher matcher = TILE_PATTERN.matcher(url);
            if (matcher.find() && matcher.groupCount() >= 4) {
                int mapX = Integer.parseInt(matcher.group(2));
                int mapY = Integer.parseInt(matcher.group(3));
                int zoomLevel = Integer.parseInt(matcher.group(1));
                return new MapTile(mapX, mapY, zoomLevel);
            }
        }
        catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return null;
    }

    public static MapTile fromLatLng(LatLng latLng, int zoom)
    {
        // The grid has 2 to the power zoom tiles per axis. At zoom 1, the point at latitude 0 and
        // longitude 0 maps to 0.5, 0.5 and so to tile 1, 1.
        double n = 1 << zoom;
        // toMercator returns normalised x in the longitude slot and y in the latitude slot, both
        // in 0 to 1.
        LatLng mercator = toMercator(latLng);
        // intValue truncates, so a position inside a tile maps to that tile's index.
        int mapX = Double.valueOf(n * mercator.getLongitude()).intValue();
        int mapY = Double.valueOf(n * mercator.getLatitude()).intValue();

        return new MapTile(mapX, mapY, zoom);
    }

    private static LatLng toMercator(LatLng latLng)
    {
        double latitude = latLng.getLatitude();
        double longitude = latLng.getLongitude();

        // Wraps longitudes above 180 into range; for example, 190 becomes -170.
        if (longitude > 180.0) {
            longitude -= 360.0;
        }

        double x = 0.5 + longitude / 360;
        // y is 0 at the north edge of the projection, 0.5 at the equator and grows southward,
        // matching tile rows.
        double y = 0.5 - Math.log(Math.tan((Math.PI / 4.0) + ((Math.PI / 2.0) * latitude / 180.0))) / Math.PI / 2.0;

        return new LatLng(y, x);
    }

    private static LatLng toLatLng(double x, double y)
    {
        // Half the width of the Web Mercator plane in meters.
        double originShift = 2.0037508342789244E07;

        double longitude = x / originShift * 180.0;
        // Inverse Mercator. Pixel y grows southward, so the negative factor flips the sign; pixel
        // row 0 gives about 85.05 degrees north.
        double latitude = (Math.atan(Math.exp(y / originShift * 180.0 * Math.PI / 180.0)) * 2.0 - Math.PI / 2.0) * (-180.0 / Math.PI);

        return new LatLng(latitude, longitude);
    }

    private static double[] toMeterCoords(double pixelX, double pixelY, int zoom, int tileSize)
    {
        double resolution = resolution(zoom, tileSize);
        double originShift = 2.0037508342789244E07;
        double mX = pixelX * resolution - originShift;
        double mY = pixelY * resolution - originShift;
        return new double[] { mX, mY };
    }

    private static double resolution(int zoom, int tileSize)
    {
        // The equator's circumference in meters. Dividing by the tile size and 2 to the power zoom
        // gives meters per pixel, about 156543 at zoom 0.
        double earthCircumference = 4.007501668557849E07;
        return earthCircumference / tileSize / Math.pow(2, zoom);
    }

    public MapTile parent()
    {
        // Halving both indices gives the covering tile one level up; for example, tile 5, 3 at
        // zoom 4 has parent 2, 1 at zoom 3.
        return new MapTile(tileX >> 1, tileY >> 1, zoom - 1);
    }

    public BoundingBox getBoundingBox()
    {
        int size = (int) TILE_SIZE;
        // The south-west corner is the tile's left edge and its lower pixel row, tileY plus 1,
        // because pixel y grows southward.
        double[] southWestMeters = toMeterCoords(tileX * TILE_SIZE, (tileY + 1) * TILE_SIZE, zoom, size);
        double[] northEastMeters = toMeterCoords((tileX + 1) * TILE_SIZE, tileY * TILE_SIZE, zoom, size);

        LatLng southWestDegrees = toLatLng(southWestMeters[0], southWestMeters[1]);
        LatLng northEastDegrees = toLatLng(northEastMeters[0], northEastMeters[1]);

        return BoundingBox.builder()
                .southWest(LocationConverter.toApiLocation(southWestDegrees))
                .northEast(LocationConverter.toApiLocation(northEastDegrees))
                .build();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MapTile mapTile = (MapTile) o;

        if (tileX != mapTile.tileX) {
            return false;
        }
        if (tileY != mapTile.tileY) {
            return false;
        }
        return Float.compare(mapTile.zoom, zoom) == 0;

    }

    @Override
    public int hashCode()
    {
        int result = tileX;
        result = 31 * result + tileY;
        result = 31 * result + (zoom != 0.0f ? Float.floatToIntBits(zoom) : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "MapTile{" +
                "mX=" + tileX +
                ", mY=" + tileY +
                ", mZoom=" + zoom +
                '}';
    }
}
