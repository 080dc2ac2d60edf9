/*
 * Runs the custom-link tab of MainActivity. When tab 1 is selected, onActive decides whether to
 * open an account dialog or go straight to the list. The dialog has login, new-account and
 * password-request panels, and the field screen records which one is showing. Its one continue
 * button sends the matching key/value JSON request through loader. A successful login or signup
 * stores email and password with helper and calls continueWork, which wires the RecyclerView and
 * calls getLinks. getLinks shows shimmering placeholder rows until the server's JSON array
 * replaces them through the static setList.
 */
package com.mirovex.directlinkgenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views, helper and activity live in static fields, so a later onCreateView or continueWork on any
 * instance replaces what setList works on.
 */
public class CustomLinkFragment extends Fragment {
	
	/**
	 * Fragment for displays saved/added custom links.
	 */
	
	final NetLoader loader = new NetLoader();
	/**
	 * Static so that the static setList can reach them; they stay null until continueWork first
	 * runs, and setList checks recycler_view for that.
	 */
	static LinearLayout label;
	static Helper helper;
	static Activity activity;
	static View view;
	static ShimmerLayout shimmer_layout;
	static RecyclerView recycler_view;
	RelativeLayout main_lay;
	/**
	 * Only created when a link fetch fails; selecting tab 0 dismisses it.
	 */
	Snackbar no_network_sb;
	/**
	 * The account dialog built by registerUser; each success path in the response listeners
	 * dismisses it before continueWork.
	 */
	AlertDialog main_dialog;
	/**
	 * 0 is the login panel, 1 new account, 2 password request; SetupClickListener picks its
	 * request by this value.
	 */
	int screen;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle){
		view = inflater.inflate(R.layout.custom_link,group,false);
		activity = getActivity();
		helper = new Helper(activity);
		// This wiring is all that happens at creation; the list is only loaded once tab 1 is
		// selected.
		MainActivity.tab_layout.setOnTabSelectedListener(new TabSelectedListener());
		return view;
	}
	static void setTabChangeListener(){
		
	}
	/**
	 * Reacts only to positions 0 and 1; reselecting a tab or leaving it does nothing.
	 */
	class TabSelectedListener implements TabLayout.OnTabSelectedListener{
		final CustomLinkFragment fragment = CustomLinkFragment.this;
		public void onTabSelected(TabLayout.Tab tab){
			switch(tab.getPosition()){
				case 0:
					if(fragment.no_network_sb!=null)
						fragment.no_network_sb.dismiss();
				break;
				case 1:
					// Each new selection of tab 1 reruns the full check, so a logged-in user gets
					// a fresh fetch every time.
					onActive();
				break;
			}
		}
		public void onTabReselected(TabLayout.Tab tab){
			
		}
		public void onTabUnselected(TabLayout.Tab tab){
			
		}
	}
	/**
	 * An old data file takes precedence over a stored email, so an old user is sent to signup even
	 * if an email is already saved.
	 */
	void onActive(){
		//Up on tab change listener
		int user = -1;
		// Built from the external storage root directly, not through helper.getFolder as the later
		// paths are.
		File local_data = new File(new StringBuffer().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/Direct Link Generator/OTL/data.txt").toString());
		if(local_data.exists()){
			//From old version
			try{
				FileReader reader = new FileReader(local_data);
				int all; 
				String content = ""; 
				while((all=reader.read())!=-1){
					content = new StringBuffer().append(content).append((char)all).toString();
				}
				reader.close();
				// The file holds Base64 text of a JSON object whose "user" field is a number
				// stored as a string; a decoded {"user":"42"} gives user 42 and the signup panel.
				byte[] array = Base64.decode(content.getBytes(),Base64.DEFAULT);
				String string = new String(array);
				user = Integer.parseInt(new JSONObject(string).getString("user"));
			}catch(Exception e){}
			registerUser(user);
		}else{
			//Login with email and password
			if(helper.getPref("email",(String)null)==null){
				//If user not logged yet
				String location = new StringBuffer().append(helper.getFolder()).append("/OTL/Links").toString();
				File file = new File(location);
				// Creates the Links folder and its parents before the dialog opens; the return
				// value is ignored, so an existing folder is not an error.
				file.mkdirs();
				registerUser(user);
			}else{
				// Only the presence of a stored email is checked here; the stored password is
				// first used by getLinks.
				continueWork();
			
			}
			
		}
	}
	/**
	 * Builds and shows the account dialog. With user above -1 it is locked to the signup panel
	 * with all three navigation links hidden; otherwise it opens on login.
	 */
	void registerUser(int user){
		final View register_view = activity.getLayoutInflater().inflate(R.layout.setup_user,null);
		Button register_cont = (Button)register_view.findViewById(R.id.setup_user_cont);
		// The listener keeps user so that a signup can attach the old id and the local links.
		register_cont.setOnClickListener(new SetupClickListener(register_view,user));
		
		TextView title = (TextView)register_view.findViewById(R.id.setup_user_title);
		final LinearLayout login = (LinearLayout)register_view.findViewById(R.id.setup_user_login);
		final LinearLayout signup = (LinearLayout)register_view.findViewById(R.id.setup_user_signup);
		final LinearLayout pass = (LinearLayout)register_view.findViewById(R.id.setup_user_pass);
		//Dialog builder
		AlertDialog.Builder main_dialog_b = new AlertDialog.Builder(activity);
		main_dialog_b.setOnCancelListener(new DialogCancelListener());
		main_dialog_b.setView(register_view);
		// Reset for every new dialog so a panel left over from an earlier dialog does not steer
		// the button.
		screen = 0;
		//Nav buttons
		final TextView go_to_signup = (TextView)register_view.findViewById(R.id.setup_user_new_account);
		final TextView go_to_login = (TextView)register_view.findViewById(R.id.setup_user_login_nav);
		final TextView pass_request = (TextView)register_view.findViewById(R.id.setup_user_pass_request);
		if(user>-1){
			//If this type user, will show signup screen
			title.setText("Set Your Details");
			login.setVisibility(View.GONE);
			signup.setVisibility(View.VISIBLE);
			pass.setVisibility(View.GONE);
			go_to_login.setVisibility(View.GONE);
			go_to_signup.setVisibility(View.GONE);
			pass_request.setVisibility(View.GONE);
			screen = 1;
		}
		// All three navigation listeners share the same views; each shows its own panel, hides the
		// others, and sets screen.
		go_to_login.setOnClickListener(new ShowLoginListener(title,login,signup,pass,go_to_login,go_to_signup,pass_request));
		go_to_signup.setOnClickListener(new ShowNewAccountListener(title,login,signup,pass,go_to_login,go_to_signup,pass_request));
		pass_request.setOnClickListener(new ShowPasswordRequestListener(title,login,signup,pass,go_to_login,go_to_signup,pass_request));
		main_dialog = main_dialog_b.create();
		main_dialog.show();
	}
	/**
	 * Cancelling leaves the link tab by selecting tab 0, which also dismisses any no-network
	 * snackbar through TabSelectedListener.
	 */
	class DialogCancelListener implements DialogInterface.OnCancelListener{
		final CustomLinkFragment fragment = CustomLinkFragment.this;
		public void onCancel(DialogInterface dialog){
			MainActivity.tab_layout.getTabAt(0).select();
			dialog.dismiss();
		}
	}
	class ShowLoginListener implements View.OnClickListener{
		final CustomLinkFragment fragment = CustomLinkFragment.this;
		final TextView title;
		final LinearLayout login;
		final LinearLayout signup;
		final LinearLayout pass;
		final TextView go_to_login;
		final TextView go_to_signup;
		final TextView pass_request;
		ShowLoginListener(TextView title,LinearLayout login,LinearLayout signup,LinearLayout pass,TextView go_to_login,TextView go_to_signup,TextView pass_request){
			this.title = title;
			this.login = login;
			this.signup = signup;
			this.pass = pass;
			this.go_to_login = go_to_login;
			this.go_to_signup = go_to_signup;
			this.pass_request = pass_request;
		}
		public void onClick(View view){
			title.setText("Login");
			login.setVisibility(View.VISIBLE);
			signup.setVisibility(View.GONE);
			pass.setVisibility(View.GONE);
			go_to_login.setVisibility(View.GONE);
			go_to_signup.setVisibility(View.VISIBLE);
			pass_request.setVisibility(View.VISIBLE);
			fragment.screen = 0;
		}
	}
	/**
	 * Unlike the old-user mode set in registerUser, this keeps the login and password-request
	 * links visible, so the user can switch back.
	 */
	class ShowNewAccountListener implements View.OnClickListener{
		final CustomLinkFragment fragment = CustomLinkFragment.this;
		final TextView title;
		final LinearLayout login;
		final LinearLayout signup;
		final LinearLayout pass;
		final TextView go_to_login;
		final TextView go_to_signup;
		final TextView pass_request;
		ShowNewAccountListener(TextView title,LinearLayout login,LinearLayout signup,LinearLayout pass,TextView go_to_login,TextView go_to_signup,TextView pass_request){
			this.title = title;
			this.login = login;
			this.signup = signup;
			this.pass = pass;
			this.go_to_login = go_to_login;
			this.go_to_signup = go_to_signup;
			this.pass_request = pass_request;
		}
		public void onClick(View view){
			title.setText("New Account");
			
			login.setVisibility(View.GONE);
			signup.setVisibility(View.VISIBLE);
			pass.setVisibility(View.GONE);
			go_to_login.setVisibility(View.VISIBLE);
			go_to_signup.setVisibility(View.GONE);
			pass_request.setVisibility(View.VISIBLE);
			fragment.screen = 1;
		}
	}
	class ShowPasswordRequestListener implements View.OnClickListener{
		final CustomLinkFragment fragment = CustomLinkFragment.this;
		final TextView title;
		final LinearLayout login;
		final LinearLayout signup;
		final LinearLayout pass;
		final TextView go_to_login;
		final TextView go_to_signup;
		final TextView pass_request;
		ShowPasswordRequestListener(TextView title,LinearLayout login,LinearLayout signup,LinearLayout pass,TextView go_to_login,TextView go_to_signup,TextView pass_request){
			this.title = title;
			this.login = login;
			this.signup = signup;
			this.pass = pass;
			this.go_to_login = go_to_login;
			this.go_to_signup = go_to_signup;
			this.pass_request = pass_request;
		}
		public void onClick(View view){
			title.setText("Password Request");
			login.setVisibility(View.GONE);
			signup.setVisibility(View.GONE);
			pass.setVisibility(View.VISIBLE);
			go_to_login.setVisibility(View.VISIBLE);
			go_to_signup.setVisibility(View.VISIBLE);
			pass_request.setVisibility(View.GONE);
			fragment.screen = 2;
		}
	}
	/**
	 * Handles the dialog's continue button: reads the fields of the panel that screen names and
	 * posts them to the matching endpoint. Any exception while building the request, including
	 * reading link files, is shown as a toast with its text.
	 */
	class SetupClickListener implements View.OnClickListener{
		final CustomLinkFragment fragment = CustomLinkFragment.this;
		final View view;
		final int user;
		SetupClickListener(View view,int user){
			this.view = view;
			this.user = user;
		}
		public void onClick(View v){
			try{
				switch(fragment.screen){
					case 0:
						final String user_input = ((TextInputEditText)view.findViewById(R.id.login_email)).getText().toString();
						final String pass_input = ((TextInputEditText)view.findViewById(R.id.login_pass)).getText().toString();
						// Both fields must be non-empty; their format is not checked.
						if(!user_input.equals("")&&!pass_input.equals("")){
							final ProgressDialog prog = new ProgressDialog(activity);
							// Not cancelable, so it stays until the response listener dismisses
							// it.
							prog.setCancelable(false);
							prog.setMessage("Checking details...");
							prog.show();
							// Arguments are a list of key/value objects, e.g.
							// [{"key":"email","value":"a"},{"key":"password","value":"b"}].
							JSONArray args = new JSONArray();
							JSONObject email = new JSONObject();
							email.put("key","email");
							email.put("value",user_input);
							args.put(email);
							JSONObject password = new JSONObject();
							password.put("key","password");
							password.put("value",pass_input);
							args.put(password);
							fragment.loader.load(new StringBuffer().append(helper.getLocation()).append("/otl/login.php").toString(),args,new LoginResponseListener(prog,user_input,pass_input));
						}else{
							helper.customToast("Please check your details!",2);
						}
						
					break;
					case 1:
						final String user_input2 = ((TextInputEditText)view.findViewById(R.id.signup_email)).getText().toString();
						final String pass1_input = ((TextInputEditText)view.findViewById(R.id.signup_pass1)).getText().toString();
						final String pass2_input = ((TextInputEditText)view.findViewById(R.id.signup_pass2)).getText().toString();
						if(!user_input2.equals("")&&!pass1_input.equals("")){
							// Since pass1 is already non-empty, this also rejects an empty
							// confirmation field.
							if(pass1_input.equals(pass2_input)){
								final ProgressDialog prog2 = new ProgressDialog(activity);
								prog2.setCancelable(false);
								prog2.setMessage("Checking details...");
								
								JSONArray args2 = new JSONArray();
								JSONObject email2 = new JSONObject();
								email2.put("key","email");
								email2.put("value",user_input2);
								args2.put(email2);
								JSONObject password2 = new JSONObject();
								password2.put("key","password");
								password2.put("value",pass1_input);
								args2.put(password2);
								// Old user: also send the old id and every local link, so that the
								// server can take them over.
								if(user>-1){
									JSONObject is_old = new JSONObject();
									is_old.put("key","user");
									is_old.put("value",String.valueOf(user));
									args2.put(is_old);
									File local_otl = new File(new StringBuffer().append(helper.getFolder()).append("/OTL/Links").toString());
									File[] local_otls = local_otl.listFiles();
									JSONArray otls = new JSONArray();
									//No old links folder: no old links to send
									for(int i= 0; local_otls != null && i < local_otls.length; i++){
										// Each link file holds Base64 of a JSON object; only its
										// "id" and "link2" values are sent, the latter under the
										// key "otl".
										FileReader reader = new FileReader(local_otls[i]);
										int item; 
										String content = ""; 
										while((item=reader.read())!=-1){
											content = new StringBuffer().append(content).append((char)item).toString();
										}
										reader.close();
										String real = new String(Base64.decode(content,Base64.DEFAULT));
										// A file that is not valid JSON, or lacks either key,
										// throws and ends the whole signup in the outer catch;
										// prog2 is not shown yet at that point.
										JSONObject real_obj = new JSONObject(real);
										JSONObject main_obj = new JSONObject();
										main_obj.put("id",real_obj.getString("id"));
										main_obj.put("otl",real_obj.getString("link2"));
										otls.put(main_obj);
									}
									JSONObject real_otls = new JSONObject();
									real_otls.put("key","otls");
									// The collected array is sent as a JSON string inside the
									// value field, not as a nested array.
									real_otls.put("value",otls.toString());
									args2.put(real_otls);
								}
								// Shown only after all files are read, so a read failure leaves no
								// progress dialog on screen.
								prog2.show();
								fragment.loader.load(new StringBuffer().append(helper.getLocation()).append("/otl/signup.php").toString(),args2,new SignupResponseListener(prog2,user_input2,pass1_input));	
							}else{
								helper.customToast("Your entered different passwords!",3);
							}
						}else{
							helper.customToast("Please check your details",2);
						}
					break;
					//Password request
					case 2:
						final String email_input = ((TextInputEditText)view.findViewById(R.id.pass_email)).getText().toString();
						if(!email_input.equals("")){
							final ProgressDialog dialog = new ProgressDialog(activity);
							dialog.setCancelable(false);
							dialog.setMessage("Checking details...");
							dialog.show();
							JSONArray args3 = new JSONArray();
							JSONObject main_email = new JSONObject();
							main_email.put("key","email");
							main_email.put("value",email_input);
							args3.put(main_email);
							// This endpoint sits directly under helper.getLocation(), without the
							// /otl segment used by the others.
							fragment.loader.load(new StringBuffer().append(helper.getLocation()).append("/reset_pass.php").toString(),args3,new ResetPasswordResponseListener(dialog));
						}else{
							helper.customToast("Please check your details!",2);
						}
					break;
				}
				
			}catch(Exception e){
				helper.customToast(e.toString(),3);
			}
		}
		/**
		 * Only the exact reply "okay" counts as success; any other text is reported as a missing
		 * account.
		 */
		class LoginResponseListener implements NetLoader.OnResponseListener{
			final SetupClickListener setupClick = SetupClickListener.this;
			final ProgressDialog dialog;
			final String email;
			final String password;
			LoginResponseListener(ProgressDialog dialog,String email,String password){
				this.dialog = dialog;
				this.email = email;
				this.password = password;
			}
			public void onSuccess(String result){
				dialog.dismiss();
				if(result.equals("okay")){
					setupClick.fragment.main_dialog.dismiss();
					helper.customToast("Login success!",1);
					// These stored values are what onActive checks and what getLinks sends.
					helper.setPref("email",email);
					helper.setPref("password",password);
					setupClick.fragment.continueWork();
				}else{
					helper.alert("No account found with these details, if you dont have an account, click to 'New user' and signup.");
				}
			}
			public void onError(int rc,String error){
				dialog.dismiss();
				// The account dialog stays open, so the user can press continue again.
				helper.customToast("Faild to login, please check your network connection.",3);
			}
		}
		class SignupResponseListener implements NetLoader.OnResponseListener{
			final SetupClickListener setupClick = SetupClickListener.this;
			final ProgressDialog dialog; 
			final String email;
			final String pass1;
			SignupResponseListener(ProgressDialog dialog,String email,String pass1){
				this.dialog = dialog;
				this.email = email;
				this.pass1 = pass1;
			}
			/**
			 * Handles three replies: "updated" for an accepted old user, "already" and "okay". Any
			 * other reply only closes the progress dialog, leaving the account dialog open without
			 * a message.
			 */
			public void onSuccess(String value){
				dialog.dismiss();
				if(value.equals("updated")){
					//For old user
					String loc = new StringBuffer().append(helper.getFolder()).append("/OTL/data.txt").toString();
					// Deletion order matters, because a folder is only removed once it is empty:
					// data.txt, then each link file, then Links, then its parent OTL folder.
					new File(loc).delete();
					String loc2 = new StringBuffer().append(helper.getFolder()).append("/OTL/Links").toString();
					File file = new File(loc2);
					File[] files = file.listFiles();
					for(int i=0;files != null && i<files.length;i++){
						files[i].delete();
					}
					File old_lib = file.getParentFile();
					file.delete();
					old_lib.delete();
					setupClick.fragment.main_dialog.dismiss();
					helper.customToast("Your details added to server",1);
					helper.setPref("email",email);
					helper.setPref("password",pass1);
					setupClick.fragment.continueWork();
					
					
				}
				// Also checked after the "updated" branch, but "updated" matches neither value, so
				// nothing more happens then.
				if(value.equals("already")){
					helper.alert("You already have an account, please choose login");
				}else if(value.equals("okay")){
					setupClick.fragment.main_dialog.dismiss();
					helper.customToast("Account created!",1);
					helper.setPref("email",email);
					helper.setPref("password",pass1);
					setupClick.fragment.continueWork();
				}
			}
			public void onError(int rc,String error){
				dialog.dismiss();
				helper.customToast("Faild to signup",3);
			}
		}
		class ResetPasswordResponseListener implements NetLoader.OnResponseListener{
			final SetupClickListener setupClick = SetupClickListener.this;
			final ProgressDialog dialog;
			ResetPasswordResponseListener(ProgressDialog dialog){
				this.dialog = dialog;
			}
			public void onSuccess(String value){
				dialog.dismiss();
				// Unknown replies keep this text; each known code maps to its own message.
				String msg = "Faild";
				if(value.equals("okay")){
					msg = "Password reset link has been sent to your email.";
				}else if(value.equals("noac")){
					msg = "There is no account available with this email, plese create new account.";
				}else if(value.equals("faild")){
					msg = "Cannot send email at this time, please try later or contact to support@mail.example";
				}
				// The reply is passed along so that closing this alert can act on it.
				new AlertDialog.Builder(activity).setCancelable(false).setTitle("Message").setMessage(msg).setPositiveButton("Ok",new ResetResultClickListener(value)).create().show();
				
			}
			public void onError(int rc,String error){
				dialog.dismiss();
				helper.customToast("Faild",3);
			}
			class ResetResultClickListener implements DialogInterface.OnClickListener{
				final ResetPasswordResponseListener response = ResetPasswordResponseListener.this;
				final String result;
				ResetResultClickListener(String result){
					this.result = result;
				}
				public void onClick(DialogInterface dialog,int which){
					dialog.dismiss();
					if(result.equals("okay")){
						// Only on "okay" does the account dialog close and tab 0 come back; other
						// replies leave the dialog open for another try.
						response.setupClick.fragment.main_dialog.dismiss();
						MainActivity.tab_layout.getTabAt(0).select();
					}
				}
				
			}
		}
	}
	/**
	 * Looks the views up from the static view each time and stores them in the shared fields that
	 * setList uses.
	 */
	void continueWork(){
		//For already logged in users; others go through the login dialog first.
		recycler_view = (RecyclerView)view.findViewById(R.id.recycler_view_otl);
		label = (LinearLayout)view.findViewById(R.id.no_custom_links);
		shimmer_layout = (ShimmerLayout)view.findViewById(R.id.shimmer_layout);
		main_lay = (RelativeLayout)view.findViewById(R.id.custom_link_main_lay);
		recycler_view.setHasFixedSize(true);
		LinearLayoutManager manager = new LinearLayoutManager(activity);
		recycler_view.setLayoutManager(manager);
		getLinks();
		FloatingActionButton add = (FloatingActionButton)view.findViewById(R.id.add_otl);
		// The added link is not passed back; the list only refreshes when getLinks runs again, as
		// on the next selection of tab 1.
		add.setOnClickListener(new AddLinkClickListener());
		
	}
	
	class AddLinkClickListener implements View.OnClickListener{
		final CustomLinkFragment fragment = CustomLinkFragment.this;
		public void onClick(View view){
			Intent go_add = new Intent(activity,NewCustomLinkActivity.class);
			fragment.startActivity(go_add);
		}
	}
	void getLinks(){
		
		// Sends the values stored after login or signup; if none are stored, the null values go
		// into the request unchanged.
		String email_user = helper.getPref("email",(String)null);
		String password_user = helper.getPref("password",(String)null);
		// otl_n is the size of the last list that setList received, with 100 as the first-run
		// default; after a list of 7 links, 7 placeholder rows are shown.
		int last_number = helper.getPref("otl_n",100);
		try{
			//Placeholder items while the shimmer runs
			JSONArray olist = new JSONArray();
			for(int i =0;i<last_number;i++){
				// org.json accepts single quotes, so each placeholder is an object with Time 0;
				// the adapter is built here with true, and with false in setList.
				olist.put(new JSONObject("{'Time':0}"));
			}
			ListOTL olist2 = new ListOTL(olist);
			CustomLinkRecyclerViewAdapter adapter = new CustomLinkRecyclerViewAdapter(activity,olist2,true);
			recycler_view.setAdapter(adapter);
			shimmer_layout.startShimmer();
			JSONArray arg = new JSONArray();
			JSONObject email = new JSONObject();
			email.put("key","email");
			email.put("value",email_user);
			arg.put(email);

			JSONObject pass = new JSONObject();
			pass.put("key","password");
			pass.put("value",password_user);
			arg.put(pass);
			loader.load (new StringBuffer().append(helper.getLocation()).append("/otl/get_links.php").toString(),arg,new LinksResponseListener());
		}catch(JSONException jsone){
			
		}
		
	
	}
	/**
	 * Replaces the placeholders with the real list and stores its size in otl_n for the next
	 * placeholder count.
	 */
	static void setList(JSONArray array){
		// Does nothing before continueWork has set the shared views.
		if(recycler_view == null){
			return;
		}
		ListOTL olist2 = new ListOTL(array);
		helper.setPref("otl_n",olist2.getSize());
		// An empty list hides the RecyclerView and shows the no-links label; otherwise the label
		// is hidden again.
		if(olist2.isEmpty()){
			recycler_view.setVisibility(View.GONE);
			label.setVisibility(View.VISIBLE);
		}else{
			recycler_view.setVisibility(View.VISIBLE);
			label.setVisibility(View.GONE);
			CustomLinkRecyclerViewAdapter adapter = new CustomLinkRecyclerViewAdapter(activity,olist2,false);
			recycler_view.setAdapter(adapter);
		}
	}
	/**
	 * Stops the shimmer on either outcome; a reply that is not a JSON array gives a toast and
	 * leaves the placeholder rows in place.
	 */
	class LinksResponseListener implements NetLoader.OnResponseListener{
		final CustomLinkFragment fragment = CustomLinkFragment.this;
		public void onSuccess(String json){
			try{
				shimmer_layout.stopShimmer();
				JSONArray array = new JSONArray(json);
				setList(array);
			
			
			}catch(Exception e){
				helper.customToast("Error from server",3);
			}
		}
		public void onError(int rc,String err){
			shimmer_layout.stopShimmer();
			// Indefinite, so it stays until Retry, tab 0 or another snackbar; it is anchored to
			// main_lay.
			fragment.no_network_sb = Snackbar.make(main_lay,"No internet connection",Snackbar.LENGTH_INDEFINITE);
			fragment.no_network_sb.setActionTextColor(Color.GREEN);
			fragment.no_network_sb.setAction("Retry",new RetryClickListener());
			fragment.no_network_sb.show();
		}
		class RetryClickListener implements View.OnClickListener{
			final LinksResponseListener response = LinksResponseListener.this;
			public void onClick(View view){
				// Reruns the whole fetch, which brings back the placeholders and the shimmer
				// before the new request.
				response.fragment.getLinks();
			}
		}
	}
}
