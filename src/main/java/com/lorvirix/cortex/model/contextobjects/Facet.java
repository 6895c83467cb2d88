/*
 * Holds one file's metadata parsed from a JSON object and links it to a local cache. The cache
 * file name is built once from the path and ETag and then reused by isCached, cacheData and
 * cacheImage, which look up AssetManager and CortexUtils through Koin at call time.
 * apiRepresentation turns the object back into a map with a Koin-provided Gson named "gson".
 */
package com.lorvirix.cortex.model.contextobjects;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.AssetManager;
import com.lorvirix.cortex.Constants;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

/** @noinspection WeakerAccess, unused*/
public class Facet implements Serializable {

    public String ETag;
    public String path;
    public String name;
    public String filename;
    public String url;
    public FacetState state;
    public Integer location;
    public String mime;
    public Long size;
    public ObjectId creator;
    public Boolean isPrivate;
    public String cacheFilename;

    public Facet(final JsonObject object, @NonNull final CortexParser parser) {

        this.ETag = parser.parse(object,"ETag", String.class);
        this.path = parser.parse(object,"path", String.class);
        this.name = parser.parse(object,"name", String.class);
        this.filename = parser.parse(object,"filename", String.class);
        this.url = parser.parse(object,"url", String.class);

        // An absent "state" key gives Unknown, while a present key that parses to null leaves
        // state null.
        if (object.get("state") != null) {
            Integer stateInt = parser.parse(object,"state", Integer.class);
            if (null != stateInt) {
                this.state = FacetState.getValue(stateInt);
            }
        } else {
            this.state = FacetState.Unknown;
        }

        this.location = parser.parse(object,"location", Integer.class);
        this.mime = parser.parse(object,"mime", String.class);
        this.size = parser.parse(object, "size", Long.class);
        this.creator = parser.parse(object,"creator", ObjectId.class);
        this.isPrivate = parser.parse(object,"private", Boolean.class);
    }


    public String getETag() {
        return this.ETag;
    }
    public String getPath() {
        return this.path;
    }
    public String getName() {
        return this.name;
    }
    public String getFilename() {
        return this.filename;
    }
    public FacetState getState() {
        return this.state;
    }
    public Integer getLocation() {
        return this.location;
    }
    public String getMime() {
        return this.mime;
    }
    /**
     * A missing size reads as 0.
     */
    public Long getSize() { return (null != this.size) ? this.size : 0L; }
    public ObjectId getCreator() {
        return this.creator;
    }
    @Nullable
    public String getUrl(){
        return url;
    }
    /**
     * A missing flag reads as false.
     */
    public Boolean isPrivate() {
        return (null == this.isPrivate) ? Boolean.FALSE : this.isPrivate;
    }

    /**
     * Memoized: the name is computed on the first call only, so later changes to path or ETag do
     * not change it. Example: a converted path P with ETag "e1" gives P_e1, while a null or empty
     * ETag appends Constants.kUnknownETag instead.
     */
    public String getCacheFilename() {

        if (null == this.cacheFilename) {

            String cacheResultName = KoinJavaComponent.<CortexUtils>get(CortexUtils.class).getPathAsFileName(this.path);
            if ((null == this.ETag) || (0 == this.ETag.length())) {
                cacheResultName = cacheResultName + Constants.kUnknownETag;
            } else {
                cacheResultName = cacheResultName + "_" + this.ETag;
            }
            this.cacheFilename = cacheResultName;
        }

        return this.cacheFilename;
    }

    /**
     * Checks for a file under getCacheFilename, which may compute and store the name as a side
     * effect.
     */
    public boolean isCached() {

        AssetManager assetManager = KoinJavaComponent.get(AssetManager.class);

        return assetManager.isFileCachedWithFileName(getCacheFilename());
    }

    /**
     * Serializes the data with CortexUtils and saves it under the cache file name; an IOException
     * is only printed, so the caller gets no signal of failure.
     */
    public void cacheData(final Object data) {

        try {

            AssetManager assetManager = KoinJavaComponent.get(AssetManager.class);
            CortexUtils cortexUtils = KoinJavaComponent.get(CortexUtils.class);
            String saveFileName = getCacheFilename();
            byte[] serializedData = cortexUtils.serializeObject(data);
            assetManager.saveData(serializedData, saveFileName);

        } catch (IOException e) {
            // there is not much that we can do at this point, just print it out for now.
            e.printStackTrace();
        }
    }

    /**
     * Saves the bitmap at quality 100 under the same cache file name that isCached checks.
     */
    public void cacheImage(final Bitmap bitmap, final Bitmap.CompressFormat format) {
        AssetManager assetManager = KoinJavaComponent.get(AssetManager.class);
        assetManager.saveImage(bitmap, format, 100, getCacheFilename());
    }

    /**
     * Serializes this object to a JSON tree with the Koin-provided Gson and reads that tree back
     * as a Map, so the keys follow that Gson's field naming.
     */
    public Map<String,Object> apiRepresentation() {

        Gson localGson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));

        final JsonElement elem = localGson.toJsonTree(this, this.getClass());
        final JsonObject obj = elem.getAsJsonObject();

        return localGson.fromJson(obj, Map.class);
    }

}
