package com.mirovex.directlinkgenerator;

/**
 * Receives the outcome of Helper.buy.
 */
public interface BuyAction
{
	void onSuccess();
	void isOwned();
	void onFail();
	void onCancel();
}
