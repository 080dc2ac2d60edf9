package com.mirovex.directlinkgenerator;

import static com.mirovex.directlinkgenerator.DirectLinkTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import linkserver.LinkServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback and the announcement, against the link server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest
{
	LinkServer server;

	@After
	public void stopServer()
	{
		if(server != null)
			server.stop();
	}

	@Test
	public void newerVersionIsAnnouncedAndItsButtonOpensTheUrl() throws Exception
	{
		server = new LinkServer(8787, 21);
		MainActivity main = StartTest.start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update available", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartTest.idle();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getDataString().contains("id=com.mirovex.directlinkgenerator"));
	}

	static FeedbackActivity feedback()
	{
		MainActivity main = StartTest.start();
		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.send_feedback, 0);
		return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void formIsCheckedInOrderThenSentAndThanked() throws Exception
	{
		server = new LinkServer(8787, 0);
		FeedbackActivity activity = feedback();
		activity.send.performClick();
		assertTrue(activity.name.hasFocus());
		activity.name.setText("Ann");
		activity.email.setText("not an email");
		activity.message.setText("Hello");
		activity.send.performClick();
		assertTrue(activity.email.hasFocus());
		assertFalse(activity.sending);
		assertTrue(server.feedback.isEmpty());

		activity.email.setText("ann@b.example");
		activity.send.performClick();
		waitFor(() -> activity.thank_you_lay.getVisibility() == View.VISIBLE);
		assertEquals("Ann <ann@b.example>: Hello", server.feedback.get(0));
		assertEquals(View.GONE, activity.input_lay.getVisibility());
	}

	@Test
	public void serverDownGivesToast() throws Exception
	{
		FeedbackActivity activity = feedback();
		activity.name.setText("Ann");
		activity.email.setText("ann@b.example");
		activity.message.setText("Hello");
		activity.send.performClick();
		waitFor(() -> !activity.sending);
		assertEquals("Cannot send feedback at this time, slow network!", ShadowToast.getTextOfLatestToast());
		assertEquals("Send", activity.send.getText().toString());
	}
}
