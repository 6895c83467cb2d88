/*
 * Pages through the objects of a named context by running ListObjectsCommand, which is fetched
 * from Koin on each request. The base class passes in limit and skip parameters; base and custom
 * parameters are merged onto them before the command runs. getObjectsNewerThan adds an "_id"
 * greater-than filter instead of relying on page position. Changing the search text resets the
 * page counters, while changing the custom parameters does not.
 */
package com.lorvirix.cortex.pagination;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand;
import com.lorvirix.cortex.callbacks.ObjectsListCallback;
import com.lorvirix.cortex.model.primitives.ObjectId;

import org.koin.java.KoinJavaComponent;

/**
 * Provides pagination for objects of type ObjectInstance
 */
public class ContextObjectPaginationHelper extends ObjectPaginationHelper {

	/**
	 * Passed unchanged as the first argument to ListObjectsCommand.execute.
	 */
	public String context;
	public String searchText;
	public APIParameters customParameters;
	public APIParameters baseParameters;

	public ContextObjectPaginationHelper(@NonNull String context, int pageSize, APIParameters baseParameters, APIParameters customParameters) {
		super(pageSize);
		this.context = context;
		this.baseParameters = baseParameters;
		this.customParameters = customParameters;
	}

	public APIParameters getCustomParameters() {
		return customParameters;
	}

	@Override
	public void getNextPage(@NonNull APIParameters withParameters, @NonNull ObjectsListCallback callback) {

		// A null argument is replaced by empty parameters, which then carry no limit or skip from
		// the base class.
		if (withParameters == null) {
			withParameters = new APIParameters();
		}

		// Base parameters are merged before custom parameters, in the same order in both request
		// methods.
		if (baseParameters != null) {
			withParameters.addParameters(baseParameters);
		}

		// add the preset custom parameters
		if (customParameters != null) {
			withParameters.addParameters(customParameters);
		}

		if (searchText != null && searchText.length() > 0) {
			// search text is not applied to the query
		}

		// execute the list objects call
		final ListObjectsCommand listObjectsCommand = KoinJavaComponent.get(ListObjectsCommand.class);
		// The callback goes to the command as is; when loadNextPage made the call, its wrapper
		// updates morePagesToLoad and pageLoadCount before the caller's callback runs.
		listObjectsCommand.execute(context, withParameters, callback);

	}

	@Override
	public void getObjectsNewerThan(@NonNull ObjectId objectId, @NonNull APIParameters withParameters, @NonNull ObjectsListCallback callback) {

		if (withParameters == null) {
			withParameters = new APIParameters();
		}

		if (baseParameters != null) {
			withParameters.addParameters(baseParameters);
		}

		// add the preset custom parameters
		if (customParameters != null) {
			withParameters.addParameters(customParameters);
		}

		// The id filter is merged last, after base and custom parameters.
		if (objectId != null) {
			withParameters.addParameters(getApiParametersObjectsNewerThan(objectId));
		}

		// execute the list objects call
		final ListObjectsCommand listObjectsCommand = KoinJavaComponent.get(ListObjectsCommand.class);
		listObjectsCommand.execute(context, withParameters, callback);
	}

	@Override
	public ObjectId lastObjectIdFromResults() {
        return null;
    }

	public String getSearchText() {
		return searchText;
	}

	/**
	 * Does not reset pagination, so later pages keep their skip offset under the new parameters.
	 */
	public void setCustomParameters(APIParameters customParameters) {
		this.customParameters = customParameters;
	}

	/**
	 * After the reset the page count is 0 and more pages are assumed, so the next loadNextPage
	 * sends no skip.
	 */
	public void setSearchText(String searchText) {
		this.searchText = searchText;
		resetPagination();
	}
}
