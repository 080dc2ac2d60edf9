/*
 * Builds the screen where a user creates a custom link and sends it to the server. The user sets a
 * name, a target URL, a count N, and options for opening in the browser, a preview text and a
 * country restriction; the paid options go through helper.pro() and call buy() when it is false.
 * save() checks the link, packs every setting into a JSONArray of key/value objects and posts it
 * with NetLoader. A parsed reply goes to CustomLinkFragment.setList before the activity finishes.
 * One handler and one runnable field are shared by the long-press repeat and the step-by-step
 * country list, and onBackPressed relies on setupCountryLimit having run in onCreate.
 */
package com.mirovex.directlinkgenerator;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCustomLinkActivity extends AppCompatActivity
{
    EditText name, link, preview_t;
    CheckBox browser_o, preview;
	LinearLayout preview_text_lay, country_limit;
    /**
     * The N value shown in n_time_view and sent as "n"; the buttons and the dialog keep it between
     * 1 and 1000, and for users without pro the plus button stops at 5.
     */
    int n_time;
    TextView n_time_view;
    final Helper helper = new Helper(this);
    final Activity activity = this;
    Button n_time_minus, n_time_plus;
    /**
     * One handler and one runnable slot serve both the long-press repeat and the country-list
     * loops, so starting one replaces whatever runnable the field held before.
     */
    Handler handler;
    Runnable runnable;
    /**
     * JSON text with the app's versionCode and the SDK level, or the literal "error" if building
     * it failed; it is sent unchanged as the "extra" parameter.
     */
    String extra_data;
    /**
     * n_time_pressed keeps the long-press loop going until the finger lifts, and do_n_time_plus
     * picks its direction.
     */
    boolean n_time_pressed, do_n_time_plus, no_dialog;
    BottomSheetBehavior country_limit_sheet;
    /**
     * Filled by setupCountryLimit in the same order as R.array.countries, so an index here is also
     * an index into that array and into the lists built by getSelectedCountries.
     */
    CheckBox[] country_checkbox;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_custom_link);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_new_otl));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // When the screen is opened from a share action with a text type, the shared text becomes
        // the initial link.
        if (action != null && action.equals(Intent.ACTION_SEND))
        {
            if (type.startsWith("text/")) 
            {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                
                EditText link_otl_Et = (EditText) findViewById(R.id.link_otl);
                link_otl_Et.setText(sharedText);
            }
        }
        
        name = (EditText) findViewById(R.id.name_otl);
        link = (EditText) findViewById(R.id.link_otl);
        n_time_view = (TextView) findViewById(R.id.n_time);
        browser_o = (CheckBox) findViewById(R.id.browser_o);
        preview = (CheckBox) findViewById(R.id.preview);
        preview_text_lay = (LinearLayout) findViewById(R.id.preview_layout);
        preview_t = (EditText) findViewById(R.id.preview_text);
        n_time_plus = (Button) findViewById(R.id.n_time_plus);
        n_time_minus = (Button) findViewById(R.id.n_time_minus);
		country_limit = (LinearLayout) findViewById(R.id.country_limit);

        handler = new Handler();
        // N starts at 1, the lowest value every control allows.
        n_time = 1;
        n_time_view.setText(n_time+"");
		
        // The name field is filled after the shared-text handling, so shared text only ever
        // reaches the link field.
        name.setText(getSuggestName());
		
        try
        {
            JSONObject json_extra_data = new JSONObject();
            int app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int sdk_version = Build.VERSION.SDK_INT;
            json_extra_data.put("AppVersion", app_version);
            json_extra_data.put("AndroidVersion", sdk_version);
            extra_data = json_extra_data.toString();
        }
        catch (Exception e)
        {
            extra_data = "error";
        }
        
        n_time_minus.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view)
                {
                    // At 1 the tap is ignored, so tapping minus never takes N below 1.
                    if (n_time == 1)
                    {

                    }
                    else
                    {
                        n_time-=1;
                        n_time_view.setText(String.valueOf(n_time));
                    }
                }
            });

        n_time_plus.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view)
                {
                    // Pro users can step up to 1000; others reach 5 and the next tap opens the
                    // purchase flow instead of raising N.
                    if (helper.pro())
                    {
                        if (n_time == 1000)
                        {

                        }
                        else
                        {
                            n_time+=1;
                            n_time_view.setText(n_time+"");
                        }
                    }
                    else
                    {
                        if (n_time == 5)
                        {
                            buy();
                        }
                        else
                        {
                            n_time+=1;
                            n_time_view.setText(n_time+"");
                        }
                    }
                }
            });
        n_time_plus.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    // On press, any earlier pending runnable is removed and a new repeating one is
                    // built; the first step comes after 800 ms and later steps every 80 ms until
                    // the finger is lifted. Holding for 2 seconds gives a step at 800 ms and then
                    // 15 more, 16 steps in all.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        handler.removeCallbacks(runnable);
                        runnable = new Runnable(){

                            @Override
                            public void run()
                            {
                                // The runnable stops rescheduling itself only when n_time_pressed
                                // has been cleared, so lifting the finger ends the loop at its
                                // next run.
                                if (n_time_pressed)
                                {
                                    if (do_n_time_plus)
                                    {
                                        // Repeated steps change N only for pro users; for others
                                        // the loop keeps running until release without touching N.
                                        if (helper.pro())
                                        {
                                            if (n_time == 1000)
                                            {

                                            }
                                            else
                                            {
                                                n_time+=1;
                                                n_time_view.setText(n_time+"");
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (helper.pro())
                                        {
                                            if (n_time == 1)
                                            {
                                                
                                            }
                                            else
                                            {
                                                n_time-=1;
                                                n_time_view.setText(n_time+"");
                                            }
                                        }
                                    }
                                    // Rescheduling from inside run() is what makes the 80 ms
                                    // repeat.
                                    handler.postDelayed(runnable, 80);
                                }
                            }
                        };
                        n_time_pressed = true;
                        // The direction is set after the runnable is built; run() reads it each
                        // time, and the minus listener builds the same body with false.
                        do_n_time_plus = true;
                        handler.postDelayed(runnable, 800);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        n_time_pressed = false;
                    }
                    // Returning false leaves the event to the button's own handling, so the press
                    // still reaches its click listener as well.
                    return false;
                }
            });
        n_time_minus.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        handler.removeCallbacks(runnable);
                        // Same loop as the plus button's; only the do_n_time_plus value set below
                        // differs.
                        runnable = new Runnable(){

                            @Override
                            public void run()
                            {
                                if (n_time_pressed)
                                {
                                    if (do_n_time_plus)
                                    {
                                        if (helper.pro())
                                        {
                                            if (n_time == 1000)
                                            {

                                            }
                                            else
                                            {
                                                n_time+=1;
                                                n_time_view.setText(n_time+"");
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (helper.pro())
                                        {
                                            if (n_time == 1)
                                            {

                                            }
                                            else
                                            {
                                                n_time-=1;
                                                n_time_view.setText(n_time+"");
                                            }
                                        }
                                    }
                                    handler.postDelayed(runnable, 80);
                                }
                            }
                        };
                        n_time_pressed = true;
                        // false makes every repeated step a decrement.
                        do_n_time_plus = false;
                        handler.postDelayed(runnable, 800);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        n_time_pressed = false;
                    }
                    return false;
                }
            });

        n_time_view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    // A tap on the number opens a dialog for typing N directly; its input type
                    // allows only digits.
                    final EditText text = new EditText(NewCustomLinkActivity.this);
                    
                    text.setHint("value");
                    text.setInputType(InputType.TYPE_CLASS_NUMBER);
                    text.setText(String.valueOf(n_time));

                    AlertDialog.Builder b = new AlertDialog.Builder(NewCustomLinkActivity.this);

                    b.setTitle("Set N");
                    b.setView(text).setPositiveButton("Set", new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String editText = text.getText().toString();
                                // An empty entry keeps the current N, which then still passes
                                // through the clamp below.
                                if (!editText.equals(""))
                                {
                                    try
                                    {
                                        n_time = Integer.valueOf(editText);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        // Only digits can be typed, so the number is too big for an int.
                                        n_time = 1000;
                                    }
                                }

                                // Any typed value is clamped to 1..1000, so 0 becomes 1 and 5000
                                // becomes 1000; this limit does not depend on pro.
                                if (n_time > 1000)
                                {
                                    n_time = 1000;
                                }
                                if (n_time < 1)
                                {
                                    n_time = 1;
                                }
                                n_time_view.setText(n_time+"");
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                    // Selecting all text after the dialog is shown means the first digit typed
                    // replaces the old value.
                    text.selectAll();
                }
            });
        // Tapping the surrounding row toggles the checkbox, which runs the same pro check as
        // tapping the box itself.
        findViewById(R.id.new_cuatom_link_device_otp_lay).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view)
                {
                    browser_o.setChecked(!browser_o.isChecked());
                }
            });
        findViewById(R.id.new_custom_link_preview_lay).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view)
                {
                    preview.setChecked(!preview.isChecked());
                }
            });
            
        browser_o.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked)
                {
                    // Without pro the box is set back to unchecked and the purchase flow opens, so
                    // the option cannot stay on for a free user.
                    if (helper.pro())
                    {
                        
                    }
                    else
                    {
                        button.setChecked(false);
                        buy();
                    }
                }
            });
        preview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked)
                {
                    // For pro users the preview text field is shown only while the box is checked;
                    // otherwise the box is unchecked again and the purchase flow opens.
                    if (helper.pro())
                    {
                        if (isChecked)
                        {
                            preview_text_lay.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            preview_text_lay.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        button.setChecked(false);
                        buy();
                    }
                }
            });
			
		// Runs last in onCreate; onBackPressed reads country_limit_sheet, which is only set here.
		setupCountryLimit();
    }
	
	/**
	 * Shared loop cursor for adding the checkboxes and for the check-all pass; each loop resets it
	 * to 0 before it starts.
	 */
	int country_index;
	/**
	 * Sets up the country bottom sheet: hidden at start, it gets one checked box per entry of
	 * R.array.countries, a check-all box and a prefix search. It opens only for pro users through
	 * the country_limit row.
	 */
	void setupCountryLimit()
	{
		final View root = findViewById(R.id.country_limit_sheet);
		final LinearLayout cl = (LinearLayout) root.findViewById(R.id.country_list);
		final String[] countries = getResources().getStringArray(R.array.countries);
		country_checkbox = new CheckBox[countries.length];
		country_limit_sheet = BottomSheetBehavior.from(root);
		// With collapsing skipped, the sheet moves between hidden and expanded.
		country_limit_sheet.setSkipCollapsed(true);
		country_limit_sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
		
		// add a checkbox for every country
		country_index = 0;
		// The dialog cannot be cancelled, so the list stays blocked until the last box is added
		// and the loop dismisses it.
		final ProgressDialog listLoadingDialog = new ProgressDialog(activity);
		listLoadingDialog.setCancelable(false);
		listLoadingDialog.setMessage("Preparing...");
		listLoadingDialog.show();
		
		// Each run adds one checkbox and posts itself again with zero delay, so the main thread
		// returns to the event queue between boxes and the dialog can draw; with an empty array,
		// the first run dismisses it at once.
		runnable = new Runnable(){
			@Override
			public void run()
			{
				if(country_index < countries.length)
				{
					CheckBox cb = new CheckBox(NewCustomLinkActivity.this);
					cb.setText(countries[country_index]);
					cb.setTextSize(17);
					cb.setPadding(8, 20, 8, 20);
					// Every country starts checked, which getSelectedCountries reports as t=1 with
					// an empty d, meaning no country is excluded.
					cb.setChecked(true);
					country_checkbox[country_index] = cb;
					cl.addView(cb);
					country_index++;
					handler.postDelayed(runnable, 0);
				}
				else
				{
					listLoadingDialog.dismiss();
				}
			}
		};
		runnable.run();
		
		
		
		// check/uncheck all
		CheckBox checkall = (CheckBox) root.findViewById(R.id.country_check_all);
		checkall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				country_index = 0;
				// Stored in a field so the posted runnable, which runs after this callback
				// returns, reads the state of this toggle.
				all_checked = isChecked;
				
				final ProgressDialog pd = new ProgressDialog(activity);
				pd.setCancelable(false);
				pd.setMessage("Loading...");
				pd.show();
				
				// Walks every checkbox one per posted message, behind a dialog that cannot be
				// cancelled, in the same way as the list was built.
				runnable = new Runnable(){
					@Override
					public void run()
					{
						if(country_index < country_checkbox.length)
						{
							country_checkbox[country_index].setChecked(all_checked);
							country_index++;
							handler.postDelayed(runnable, 0);
						}
						else {
							pd.dismiss();
						}
					}
				};
				runnable.run();
			}
		});
		
		
		
		// search country
		SearchView searchView = (SearchView) root.findViewById(R.id.country_search);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Returning false leaves submit handling to the SearchView; filtering happens as
				// the text changes.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String query)
			{
				// Case-insensitive prefix match on each name; an empty query matches every name,
				// so clearing the search shows the whole list again. Hidden boxes keep their
				// checked state.
				for(int i=0; i<country_checkbox.length; i++)
				{
					if(countries[i].toLowerCase().startsWith(query.toLowerCase()))
					{
						country_checkbox[i].setVisibility(View.VISIBLE);
					}
					else {
						country_checkbox[i].setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		
		
		
		// country_limit on click
		country_limit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				// The sheet opens only for pro users; others get the purchase flow.
				if(helper.pro())
				{
					country_limit_sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				} else {
					buy();
				}
			}
		});
	}
	/**
	 * Target state of the check-all pass, read by its runnable.
	 */
	boolean all_checked;

    String getSuggestName()
    {
        return "My Link";
    }

    /**
     * Takes a View so it can be a click handler named in the layout; it empties the link field.
     */
    public void clear(View v)
    {
        EditText link = (EditText) findViewById(R.id.link_otl);
        link.setText("");
    }

    /**
     * Clipboard text replaces the link field; when the clipboard holds no text, the field is set
     * to empty.
     */
    public void paste(View v)
    {
        ClipboardManager clip_m = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        CharSequence text_clip = clip_m.getText();
        text_clip = text_clip == null ? "" : text_clip.toString();
        EditText link = (EditText) findViewById(R.id.link_otl);
        link.setText(text_clip.toString());
    }

    /**
     * Checks the connection and the link, builds the request parameters and posts them. Errors
     * thrown while building them, such as JSONException, are caught below and only logged, so no
     * request is sent in that case.
     */
    public void save(View v)
    {
        try
        {
            if (helper.online())
            {
                String link_t = link.getText().toString();
                // An empty link stops the send, with focus and keyboard moved to the field.
                if (link_t.equals(""))
                {
                    helper.customToast("Please enter the link", 2);
                    link.requestFocus();
                    helper.showKeyboard(link);
                    return;
                }
                else if (!android.net.Uri.parse(link_t).isAbsolute())
                {
                    helper.customToast("Please check your link\n*must include scheme like http://", 3);
                    link.requestFocus();
                    link.selectAll();
                    helper.showKeyboard(link);
                    return;
                }
                final JSONArray params = new JSONArray();
                // The stored email and password go first; the error report drops params by
                // position, skipping index 0 and 1, so these two must stay first in the array.
                JSONObject email = new JSONObject().put("key", "email").put("value", helper.getPref("email", (String) null));
                JSONObject password = new JSONObject().put("key", "password").put("value", helper.getPref("password", (String) null));
                JSONObject name_of_obj = new JSONObject().put("key", "name").put("value", name.getText().toString());
                // Every value is sent as a string, so N = 7 goes out as "7".
                JSONObject n_time_obj = new JSONObject().put("key", "n").put("value", n_time+"");
                JSONObject url_obj = new JSONObject().put("key", "link").put("value", link_t);
                // Switches are sent as "1" or "0".
                JSONObject browser_obj = new JSONObject().put("key", "bo");
                if (browser_o.isChecked())
                {
                    browser_obj.put("value", "1");
                }
                else
                {
                    browser_obj.put("value", "0");
                }
                JSONObject pv_obj = new JSONObject().put("key", "pv");
                JSONObject pvt_obj = new JSONObject().put("key", "pvt");
                // The preview text is sent only when preview is on; otherwise "pvt" carries an
                // empty string.
                if (preview.isChecked())
                {
                    pv_obj.put("value", "1");
                    pvt_obj.put("value", preview_t.getText().toString());
                }
                else
                {
                    pv_obj.put("value", "0");
                    pvt_obj.put("value", "");
                }
				
				// The country choice is sent as the JSON text built by getSelectedCountries,
				// nested as a string value.
				JSONObject country = new JSONObject().put("key", "country").put("value", getSelectedCountries());
				
                JSONObject extra = new JSONObject().put("key", "extra").put("value", extra_data);

                params.put(email);
                params.put(password);
                params.put(name_of_obj);
                params.put(n_time_obj);
                params.put(url_obj);
                params.put(browser_obj);
                params.put(pv_obj);
                params.put(pvt_obj);
				params.put(country);
                params.put(extra);

                final ProgressDialog progress_dialog = new ProgressDialog(activity);
                progress_dialog.setMessage("Generating...");
                progress_dialog.setCancelable(false);
                // The progress dialog cannot be cancelled; both NetLoader callbacks below dismiss
                // it first.
                progress_dialog.show();

                new NetLoader().load(helper.getLocation() + "/clink/v3/create.php", params, new NetLoader.OnResponseListener(){
                        @Override
                        public void onSuccess(final String response)
                        {
                            progress_dialog.dismiss();
                            try
                            {
                                // The reply must be a JSON array; it is handed to
                                // CustomLinkFragment.setList before the screen closes.
                                JSONArray new_data = new JSONArray(response);

                                CustomLinkFragment.setList(new_data);

                                finish();
                            }
                            catch (final JSONException json_exception)
                            {
                                // If the reply does not parse, the user can send a report or close
                                // the screen with Not now.
                                new AlertDialog.Builder(activity)
                                    .setCancelable(false)
                                    .setTitle("Error from server")
                                    .setMessage("Your device getting errors from server, please send an error information to help us to solve it")
                                    .setPositiveButton("Send", new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The report leaves out the first two params, the stored email and password.
                                            JSONArray report_params = new JSONArray();
                                            for (int i = 2; i < params.length(); i++)
                                            {
                                                report_params.put(params.opt(i));
                                            }
                                            // The report joins the raw reply, the exception, the
                                            // filtered params and the device info, one per line;
                                            // getDevInfo returning null shows up as the text
                                            // "null".
                                            String to_encode = "createNewLink:invalidServerResponse" + "\n" + "response:" + response + "\n" + "JsonException:" + json_exception.toString() + "\n" + "params:" + report_params.toString() + "\n" + "devInfo:" + getDevInfo();
                                            // The report is Base64-encoded before it goes into the
                                            // mail body, and the note after it asks the user to
                                            // leave it unchanged.
                                            byte[] encoded_error = Base64.encodeBase64(to_encode.getBytes());
                                            String error_message = "\n\n*Please do not modify this message";
                                            // Subject and body are URI-encoded so the newlines and
                                            // symbols survive inside the mailto URI that
                                            // ACTION_SENDTO opens.
                                            Uri message_uri = Uri.parse("mailto:" + "reports@devmail.example" + "?subject=" + Uri.encode("Report : Direct Link Generator") + "&body=" + Uri.encode(new String(encoded_error) + error_message));
                                            Intent message_intent = new Intent(Intent.ACTION_SENDTO, message_uri);
                                            startActivity(message_intent);
                                        }
                                    })
                                    .setNegativeButton("Not now", new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .create().show();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String error)
                        {
                            progress_dialog.dismiss();
                            String error_msg = "Cannot create link";
                            // Unknown host and refused connection get their own messages; any
                            // other code gets the plain "Cannot create link".
                            if (errorCode == NetLoader.Errors.UNKNOWN_HOST)
                            {
                                error_msg = "Cannot create link, please check your internet connection";
                            }
                            else if (errorCode == NetLoader.Errors.CONNECTION_REFUSED)
                            {
                                error_msg = "Cannot create link at this time, slow network!";
                            }
                            helper.customToast(error_msg, 3);
                        }
                    });

            }
            else
            {
                helper.customToast("No internet connection, connect to wifi or mobile internet", 3);
            }
        }
        catch (Exception e)
        {
            Log.e("LinkGenerator", e.toString());
        }

    }
	
	/**
	 * Sends whichever list of indices into R.array.countries is shorter: t=0 with the checked
	 * ones, or t=1 with the unchecked ones. With 200 countries and 3 checked, d holds those 3
	 * indices and t is 0. A tie, all checked, or an empty list gives t=1.
	 */
	String getSelectedCountries()
	{
		JSONObject ret = null;
		try
		{
			ret = new JSONObject();
			JSONArray checked = new JSONArray();
			JSONArray uncheck = new JSONArray();
			for(int i=0; i<country_checkbox.length; i++)
			{
				if(country_checkbox[i].isChecked()) {
					checked.put(i);
				} else {
					uncheck.put(i);
				}
			}
			// Only more unchecked than checked picks the checked list, so a 100/100 split sends
			// t=1 with the 100 unchecked indices.
			if(uncheck.length() > checked.length())
			{
				ret.put("t", 0);
				ret.put("d", checked);
			}
			else
			{
				ret.put("t", 1);
				ret.put("d", uncheck);
			}
		}
		catch (Exception e) {}
		return ret.toString();
	}

    /**
     * Returns SDK level, Android release, brand, model and display size as "width,height" in one
     * JSON string, or null if a put fails.
     */
    String getDevInfo()
    {
        String dev_info = null;
        try
        {
            JSONObject jobj = new JSONObject();
            jobj.put("sdk", Build.VERSION.SDK_INT);
            jobj.put("android", Build.VERSION.RELEASE);
            jobj.put("brand", Build.BRAND);
            jobj.put("model", Build.MODEL);
            jobj.put("display", getWindowManager().getDefaultDisplay().getWidth() + "," + getWindowManager().getDefaultDisplay().getHeight());
            dev_info = jobj.toString();
        }
        catch (JSONException e)
        {
            dev_info = null;
        }
        return dev_info;
    }



    /**
     * Starts the purchase flow through helper; on success or when already owned, helper.setPro()
     * is what enables the pro options.
     */
    void buy()
    {
        helper.buy(new BuyAction(){

                @Override
                public void isOwned()
                {
                    // Already owned: the user is told so and pro is enabled at once.
                    helper.customToast("You have already purchased this item", 1);
                    helper.setPro();
                }

                @Override
                public void onSuccess()
                {
                    // The dialog cannot be cancelled; pro is set only when Relaunch is pressed.
                    new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle("Success")
                        .setMessage("Now you are a premium user, relaunch app to apply fetures")
                        .setPositiveButton("Relaunch", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                helper.setPro();
                            }
                        })
                        .create().show();
                }

                @Override
                public void onCancel()
                {
                }

                @Override
                public void onFail()
                {
                    helper.customToast("Purchase transaction faild, please try later", 2);
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // Every activity result goes to helper.handleResult, and the superclass method is not
        // called.
        helper.handleResult(requestCode, responseCode, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The toolbar's up arrow takes the same path as the back key, so it closes an
                // expanded country sheet before leaving.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
		// An expanded country sheet takes the first back press, so the user leaves the screen only
		// when the sheet is not expanded.
		if(country_limit_sheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
		{
			country_limit_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else {
			super.onBackPressed();
		}
    }
	

}
