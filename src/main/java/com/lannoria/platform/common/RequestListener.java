/*
 * Receives a request's reply body, or its failure as a ZenException.
 */
package com.lannoria.platform.common;

import com.lannoria.platform.common.exception.ZenException;

public interface RequestListener {
	void onComplete(String result);

	void onError(ZenException e);
}
