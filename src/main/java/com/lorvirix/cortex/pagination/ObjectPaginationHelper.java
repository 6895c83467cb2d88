package com.lorvirix.cortex.pagination;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIParameterFactory;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.callbacks.ObjectsListCallback;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.List;

/**
 * Abstract class for object pagination helpers.
 * Subclasses implement the actual query, this class only deals with pagination.
 */
public abstract class ObjectPaginationHelper {
	
	// is more data available
	public boolean morePagesToLoad;

	// true while a page request is in flight
	public boolean pageLoadInProgress;

	// how many pages have been loaded
	public int pageLoadCount;

	// how large the pages are in objects
	public int pageSize;

	// sub classes must provide a way to run queries.
	public abstract void getNextPage(@NonNull APIParameters withParameters, @NonNull ObjectsListCallback callback);

	public abstract void getObjectsNewerThan(@NonNull ObjectId objectId, @NonNull APIParameters withParameters, @NonNull ObjectsListCallback callback);

    // subclasses must provide a way to get the Id of the last object in the object list that they generate.
    public abstract ObjectId lastObjectIdFromResults ();

	/**
	 * Starts with pageLoadCount 0 and morePagesToLoad true.
	 */
	public ObjectPaginationHelper(int pageSize) {
		super();
		this.pageSize = pageSize;
		resetPagination();
	}

	@NonNull
	private APIParameters getPageInfoParameters() {
		// With pageSize 20 and pageLoadCount 2 this gives limit 20 and skip 40; the first page
		// sends no skip.
		APIParameters parameters = APIParameterFactory.parametersWithLimitResultsTo(this.pageSize);
		if(pageLoadCount > 0) {
			parameters.addParameters(APIParameterFactory.parametersWithSkip(pageSize*pageLoadCount));
		}
		return parameters;
	}

	@NonNull
	public APIParameters getApiParametersObjectsNewerThan(@NonNull ObjectId objectId) {
		APIParameters parameters = new APIParameters();
		if (objectId != null) {
			JsonObject greaterThan = new JsonObject();
			greaterThan.addProperty("$gt",objectId.stringRepresentation());
			JsonObject where = new JsonObject();
			where.add("_id", greaterThan);
			parameters.addParameters(APIParameterFactory.parametersWithWhere(where,null));
		}
		return parameters;
	}

	public boolean hasMorePagesToLoad() {
        return morePagesToLoad;
    }

    /**
     * pageLoadInProgress marks a request in flight; a call made then, or after the last page, is
     * dropped and its callback never runs.
     */
    public void loadNextPage(@NonNull final ObjectsListCallback callback) {
        if(!pageLoadInProgress && morePagesToLoad) {
            pageLoadInProgress = true;
            getNextPage(getPageInfoParameters(), new ObjectsListCallback() {
                @Override
                public void call(List records, boolean hasMore, Fault fault) {
                    // The server's hasMore decides whether later calls do anything.
                    morePagesToLoad = hasMore;

                    // A failed load with null records leaves the count unchanged, so the next call
                    // retries the same page.
                    if (records != null) {
                        pageLoadCount++;
                    }

                    pageLoadInProgress = false;
                    callback.call(records, hasMore, fault);
                }
            });
        }
    }

	/**
	 * Follows the same in-flight and morePagesToLoad rules as loadNextPage but never changes
	 * pageLoadCount or morePagesToLoad.
	 */
	public void loadObjectsNewerThan(@NonNull ObjectId objectId, @NonNull final ObjectsListCallback callback) {
		if(!pageLoadInProgress && morePagesToLoad) {
			pageLoadInProgress = true;
			getObjectsNewerThan(objectId, APIParameterFactory.parametersWithLimitResultsTo(this.pageSize), new ObjectsListCallback() {
				@Override
				public void call(List objectInstances, boolean hasMore, Fault fault) {
					pageLoadInProgress = false;
					callback.call(objectInstances,hasMore,fault);
				}
			});
		}
	}

	/**
	 * Does not clear pageLoadInProgress, so a request already in flight still blocks new loads until
	 * it returns.
	 */
	public void resetPagination() {
		pageLoadCount = 0;
		morePagesToLoad = true;
	}
}
