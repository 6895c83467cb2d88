/*
 * Pagination helper for the feed of one context object, holding that object and optional custom
 * parameters. Both request methods merge the custom parameters into the parameters the base class
 * supplies. getObjectsNewerThan first adds an "_id" greater-than filter built from the given id.
 */
package com.lorvirix.cortex.pagination;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.callbacks.ObjectsListCallback;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;

/**
 * Provides pagination for feed objects of a context object
 */
public class FeedPaginationHelper extends ObjectPaginationHelper {

	/**
	 * Set only from the constructor argument.
	 */
	public ObjectInstance contextObject;
	public APIParameters customParameters;

	public FeedPaginationHelper(ObjectInstance atObject, int pageSize) {
		super(pageSize);
		contextObject = atObject;
	}

	public APIParameters getCustomParameters() {
		return customParameters;
	}

	@Override
	public void getNextPage(@NonNull APIParameters withParameters, @NonNull ObjectsListCallback callback) {

		// A null argument is replaced by empty parameters, so the page limit and skip from the
		// base class are absent.
		if (withParameters == null) {
			withParameters = new APIParameters();
		}

		// add the preset custom parameters
		if (customParameters != null) {
			withParameters.addParameters(customParameters);
		}

	}

	@Override
	public void getObjectsNewerThan(@NonNull ObjectId objectId, @NonNull APIParameters withParameters, @NonNull ObjectsListCallback callback) {
		if (withParameters == null) {
			withParameters = new APIParameters();
		}
		// The id filter is merged before the custom parameters, which is the reverse of the order
		// in ContextObjectPaginationHelper.
		if (objectId != null) {
			withParameters.addParameters(getApiParametersObjectsNewerThan(objectId));
		}
		// add the preset custom parameters
		if (customParameters != null) {
			withParameters.addParameters(customParameters);
		}
	}

	@Override
	public ObjectId lastObjectIdFromResults() {
        return null;
    }

	/**
	 * Does not reset pagination.
	 */
	public void setCustomParameters(APIParameters customParameters) {
		this.customParameters = customParameters;
	}
}
