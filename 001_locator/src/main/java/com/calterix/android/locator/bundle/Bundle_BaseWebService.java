package com.calterix.android.locator.bundle;

import com.calterix.android.locator.base.GOinError;
import com.calterix.android.locator.webservices.LocatorBaseWebService;

/**
 * A blocking SOAP call that reports failure through a GOinError.
 */
class Bundle_BaseWebService extends LocatorBaseWebService {

	public Bundle_BaseWebService(String serviceURL, String serviceNamespace) {
		super(serviceURL, serviceNamespace);
	}

	/**
	 * The raw response text; on failure "" and, where error is given, error's cause NoConnection.
	 */
	protected String call(String methodName, String params, GOinError error) {
		try {
			return callOrThrow(methodName, params);
		} catch (Exception e) {
			if (error != null) {
				error.setCause(GOinError.genNoConnection().getCause());
				error.setException(e);
			}
			return "";
		}
	}
}
