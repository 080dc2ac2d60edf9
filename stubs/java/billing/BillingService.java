/*
 * Stand-in for the app store's billing service. No store is reachable here, so every purchase is
 * answered unpaid (BuyAction.onFail). Only a test's own call to answerNext may make the next
 * purchase answer bought or owned.
 */
package billing;

import android.content.Intent;

import com.mirovex.directlinkgenerator.BuyAction;

public class BillingService
{
	public static final int UNPAID = 0, BOUGHT = 1, OWNED = 2, CANCELLED = 3;

	static int next = UNPAID;

	/** For tests: the answer of the next purchase only. */
	public static void answerNext(int answer)
	{
		next = answer;
	}

	public static void purchase(String product, BuyAction action)
	{
		int answer = next;
		next = UNPAID;
		if (answer == BOUGHT)
			action.onSuccess();
		else if (answer == OWNED)
			action.isOwned();
		else if (answer == CANCELLED)
			action.onCancel();
		else
			action.onFail();
	}

	/** The stand-in opens no purchase screen, so no activity result is its own. */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
