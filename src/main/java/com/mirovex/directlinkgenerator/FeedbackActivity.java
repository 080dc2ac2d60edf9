/*
 * Collects a name, email address and message, checks them, and posts them through NetLoader as a
 * JSON array of key/value pairs to "feedback.php" under the helper's location. The shared sending
 * flag blocks a second submission while a request is pending, and either response callback clears
 * it. On an "okay" reply, a chain of slide animations runs field by field, each listener starting
 * the next, and it ends with the form hidden and a thank-you panel zoomed in. Any other reply
 * offers to email a Base64-encoded diagnostic report, and network errors show a toast.
 */
package com.mirovex.directlinkgenerator;

import adrt.ADRTLogCatReader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity
{
	Helper helper;
	
	TextInputLayout name_lay, email_lay, message_lay;
	TextInputEditText name, email, message;
	Button send;
	LinearLayout input_lay, thank_you_lay;
	
	/**
	 * True from the moment a valid submission starts until onSuccess or onError resets it; while
	 * true, taps on the send button do nothing.
	 */
	boolean sending;
	
	/**
	 * The first five are chained by the listeners set in onCreate (name, email, message, send,
	 * thank-you); anim_sending only blinks the button while a request waits.
	 */
	Animation anim_name, anim_email, anim_msg, anim_send, anim_tq, anim_sending;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_feedback);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		helper = new Helper(this);
		
		name_lay = (TextInputLayout) findViewById(R.id.feedback_name_lay);
		email_lay = (TextInputLayout) findViewById(R.id.feedback_email_lay);
		message_lay = (TextInputLayout) findViewById(R.id.feedback_message_lay);
		
		name = (TextInputEditText) findViewById(R.id.feedback_name);
		email = (TextInputEditText) findViewById(R.id.feedback_email);
		message = (TextInputEditText) findViewById(R.id.feedback_message);
		
		send = (Button) findViewById(R.id.feedback_send);
		
		input_lay = (LinearLayout) findViewById(R.id.feedback_input_lay);
		thank_you_lay = (LinearLayout) findViewById(R.id.feedback_thank_you_lay);
		
		anim_name = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		anim_email = AnimationUtils.loadAnimation(this, R.anim.slide_left);
		anim_msg = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		anim_send = AnimationUtils.loadAnimation(this, R.anim.slide_left);
		anim_tq = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
		anim_sending = AnimationUtils.loadAnimation(this, R.anim.blink);
		
		// One loader instance serves every send attempt made from this screen.
		NetLoader loader = new NetLoader();
		
		send.setOnClickListener(new SendClickListener(loader));
		
		thank_you_lay.setOnClickListener(new ThankYouClickListener());
		
		// Each listener starts the next view's animation when the previous one ends, so starting
		// anim_name on name_lay plays the whole sequence; only a successful reply starts it.
		anim_name.setAnimationListener(new ShowEmailListener());
		anim_email.setAnimationListener(new ShowMessageListener());
		anim_msg.setAnimationListener(new ShowSendListener());
		anim_send.setAnimationListener(new ShowThankYouListener());
	}
	
	/**
	 * Returns SDK level, release, brand, model and display size as "width,height" (for example
	 * "1080,1920") in one JSON string, or null if a put throws, which the report then appends as
	 * the text "null".
	 */
	String getDevInfo()
	{
		String result = null;
		try
		{
			JSONObject json = new JSONObject();
			json.put("sdk", Build.VERSION.SDK_INT);
			json.put("android", Build.VERSION.RELEASE);
			json.put("brand", Build.BRAND);
			json.put("model", Build.MODEL);
			json.put("display", new StringBuffer().append(new StringBuffer().append(getWindowManager().getDefaultDisplay().getWidth()).append(",").toString()).append(getWindowManager().getDefaultDisplay().getHeight()).toString());
			result = json.toString();
		}
		catch(JSONException e)
		{}
		return result;
	}
	
	/**
	 * Checks the fields in a fixed order (name present, email present, email well-formed, message
	 * present) and stops at the first failure by focusing that field and opening the keyboard;
	 * only when all pass does it build the payload and call the loader.
	 */
	class SendClickListener implements View.OnClickListener
	{
		private final FeedbackActivity activity = FeedbackActivity.this;
		
		private final NetLoader loader;
		
		SendClickListener(NetLoader loader)
		{
			this.loader = loader;
		}
		
		@Override
		public void onClick(View v)
		{
			// Taps that arrive while a request is pending are ignored.
			if(!activity.sending)
			{
				if(TextUtils.isEmpty(activity.name.getText()))
				{
					activity.name.requestFocus();
					activity.helper.showKeyboard(activity.name);
				}
				else if(TextUtils.isEmpty(activity.email.getText()))
				{
					activity.email.requestFocus();
					activity.helper.showKeyboard(activity.email);
				}
				else if(!Patterns.EMAIL_ADDRESS.matcher(activity.email.getText()).matches())
				{
					activity.email.requestFocus();
					// A malformed address is selected whole, so typing replaces it instead of
					// appending.
					activity.email.selectAll();
					activity.helper.showKeyboard(activity.email);
				}
				else if(TextUtils.isEmpty(activity.message.getText()))
				{
					activity.message.requestFocus();
					activity.helper.showKeyboard(activity.message);
				}
				else
				{
					// Set before the request starts, so the guard above rejects repeat taps at
					// once.
					activity.sending = true;
					activity.send.setText("Sending...");
					// Payload shape:
					// [{"key":"name","value":...},{"key":"email",...},{"key":"message",...}]; the
					// same array is handed to the response listener for any error report.
					JSONArray params = new JSONArray();
					try
					{
						JSONObject json = new JSONObject();
						json.put("key", "name");
						json.put("value", activity.name.getText().toString());
						params.put(json);
						json = new JSONObject();
						json.put("key", "email");
						json.put("value", activity.email.getText().toString());
						params.put(json);
						json = new JSONObject();
						json.put("key", "message");
						json.put("value", activity.message.getText().toString());
						params.put(json);
					}
					catch(Exception e)
					{}
					activity.send.startAnimation(activity.anim_sending);
					// The ResponseListener keeps params so that a bad reply can be reported
					// together with what was sent.
					loader.load(new StringBuffer().append(activity.helper.getLocation()).append("/feedback.php").toString(), params, new ResponseListener(params));
				}
			}
		}
		
		/**
		 * Both callbacks first restore the button (flag cleared, label "Send", blink stopped) so
		 * the user can try again.
		 */
		class ResponseListener implements NetLoader.OnResponseListener
		{
			private final SendClickListener sendListener = SendClickListener.this;
			
			private final JSONArray params;
			
			ResponseListener(JSONArray params)
			{
				this.params = params;
			}
			
			@Override
			public void onSuccess(String response)
			{
				sendListener.activity.sending = false;
				sendListener.activity.send.setText("Send");
				sendListener.activity.send.clearAnimation();
				// Only the exact body "okay" counts as success; anything else, even "okay" with
				// surrounding whitespace, opens the report dialog.
				if(response.equals("okay"))
				{
					sendListener.activity.name_lay.startAnimation(sendListener.activity.anim_name);
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(sendListener.activity);
					// Not cancelable, so the user must choose one of the two buttons.
					builder.setCancelable(false);
					builder.setTitle("Error from server");
					builder.setMessage("Your device getting errors from server, please send an error information to help us to solve it");
					builder.setPositiveButton("Send", new SendReportListener(response, params));
					builder.setNegativeButton("Not now", new DismissListener());
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			
			/**
			 * Joins the reason, raw server response, sent params and device info into
			 * newline-separated text, Base64-encodes it, adds a do-not-modify note, and opens a
			 * mail composer through a mailto URI with encoded subject and body.
			 */
			class SendReportListener implements DialogInterface.OnClickListener
			{
				private final ResponseListener responseListener = ResponseListener.this;
				
				private final String result;
				private final JSONArray params;
				
				SendReportListener(String result, JSONArray params)
				{
					this.result = result;
					this.params = params;
				}
				
				@Override
				public void onClick(DialogInterface di, int id)
				{
					StringBuffer build = new StringBuffer();
					byte[] encodedBytes = Base64.encodeBase64(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("sendFeedback:invalidServerResponse\nresponse:").append(result).toString()).append("\nparams:").toString()).append(params.toString()).toString()).append("\ndevInfo:").toString()).append(responseListener.sendListener.activity.getDevInfo()).toString().getBytes());
					String feedback = build.append(new String(encodedBytes)).append("\n\n*Please do not modify this message").toString();
					Uri uri = Uri.parse(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("mailto:report@reports.example?subject=").append(Uri.encode("Report : Direct Link Generator")).toString()).append("&body=").toString()).append(Uri.encode(feedback)).toString());
					// ACTION_SENDTO with a mailto URI is answered by mail apps, which fill in the
					// recipient, subject and body from the URI.
					Intent email = new Intent(Intent.ACTION_SENDTO, uri);
					responseListener.sendListener.activity.startActivity(email);
				}
			}
			
			/**
			 * Declining closes the dialog and also finishes the activity, discarding the form
			 * contents.
			 */
			class DismissListener implements DialogInterface.OnClickListener
			{
				private final ResponseListener responseListener = ResponseListener.this;
				@Override
				public void onClick(DialogInterface di, int id)
				{
					di.dismiss();
					responseListener.sendListener.activity.finish();
				}
			}
			
			@Override
			public void onError(int code, String message)
			{
				// The typed fields are left untouched, so the user can resend after a network
				// failure.
				sendListener.activity.sending = false;
				sendListener.activity.send.setText("Send");
				sendListener.activity.send.clearAnimation();
				String msg = "Cannot send feedback";
				// An unknown host and a refused connection each get their own message. Every other
				// code gets the generic text.
				if(code == NetLoader.Errors.UNKNOWN_HOST)
					msg = "Cannot send feedback, please check your internet connection";
				else if(code == NetLoader.Errors.CONNECTION_REFUSED)
					msg = "Cannot send feedback at this time, slow network!";
				
				sendListener.activity.helper.customToast(msg, 3);
			}
		}
	}
	
	/**
	 * Tapping the thank-you panel acts like pressing back.
	 */
	class ThankYouClickListener implements View.OnClickListener
	{
		private final FeedbackActivity activity = FeedbackActivity.this;
		
		@Override
		public void onClick(View v)
		{
			activity.onBackPressed();
		}
	}
	
	class ShowEmailListener implements Animation.AnimationListener
	{
		private final FeedbackActivity activity = FeedbackActivity.this;
		
		@Override
		public void onAnimationStart(Animation anim)
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation anim)
		{
			activity.email_lay.startAnimation(activity.anim_email);
		}
		
		@Override
		public void onAnimationRepeat(Animation anim)
		{
			
		}
	}
	
	class ShowMessageListener implements Animation.AnimationListener
	{
		private final FeedbackActivity activity = FeedbackActivity.this;
		
		@Override
		public void onAnimationStart(Animation anim)
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation anim)
		{
			activity.message_lay.startAnimation(activity.anim_msg);
		}
		
		@Override
		public void onAnimationRepeat(Animation anim)
		{
			
		}
	}
	
	class ShowSendListener implements Animation.AnimationListener
	{
		private final FeedbackActivity activity = FeedbackActivity.this;
		
		@Override
		public void onAnimationStart(Animation anim)
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation anim)
		{
			activity.send.startAnimation(activity.anim_send);
		}
		
		@Override
		public void onAnimationRepeat(Animation anim)
		{
			
		}
	}
	
	class ShowThankYouListener implements Animation.AnimationListener
	{
		private final FeedbackActivity activity = FeedbackActivity.this;
		
		@Override
		public void onAnimationStart(Animation anim)
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation anim)
		{
			// The form is removed only after the send button's slide ends, so all four slides are
			// seen before the panel appears.
			activity.input_lay.setVisibility(View.GONE);
			activity.thank_you_lay.setVisibility(View.VISIBLE);
			activity.thank_you_lay.startAnimation(activity.anim_tq);
		}
		
		@Override
		public void onAnimationRepeat(Animation anim)
		{
			
		}
	}
	
	/**
	 * Same test as the two email branches in onClick combined: null or empty is rejected,
	 * otherwise the platform email pattern must match the whole text.
	 */
	public static boolean isValidEmail(CharSequence target)
	{
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
		{
            // The toolbar's up arrow is handled as back, and the item is still passed on to super
            // afterwards.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
