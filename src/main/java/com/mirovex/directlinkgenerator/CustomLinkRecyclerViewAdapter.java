/*
 * Shows a list of links stored as JSON objects in a RecyclerView and lets the user manage each
 * one. In shimmer mode every row inflates a placeholder layout and nothing is bound. Otherwise,
 * binding reads "Id", "Name", "Link", "OTL" and "Time" from list.jsons at the row's position and
 * sets up a copy button plus a bottom sheet with copy-original, delete, share, rename and details
 * actions. Delete and rename send key/value parameters through the shared NetLoader to
 * helper.getLocation() plus a path. On the reply "okay" they hand a rebuilt JSONArray to
 * CustomLinkFragment.setList; any other reply offers to email a Base64-encoded error report.
 */
package com.mirovex.directlinkgenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

 class CustomLinkRecyclerViewAdapter extends RecyclerView.Adapter<CustomLinkRecyclerViewAdapter.ClubViewHolder> {

	/**
	 * Host activity, used for system services, dialogs, layout inflation and starting intents from
	 * every listener below.
	 */
	Activity activity;
	 ListOTL list;
	/**
	 * Fixed at construction; it picks the row layout and decides whether the view holder looks up
	 * its child views and whether onBindViewHolder binds anything.
	 */
	boolean shimmer;
	Helper helper;
	NetLoader loader;
	int length;
	/**
	 * One Helper and one NetLoader are created per adapter and shared by every row's listeners.
	 */
	CustomLinkRecyclerViewAdapter(Activity activity, ListOTL list, boolean shimmer) {
		super();
		this.activity = activity;
		this.list = list;
		this.shimmer = shimmer;
		helper = new Helper(activity);
		loader = new NetLoader();
	}

	/**
	 * The view type argument is ignored, so the layout depends only on the shimmer flag;
	 * attachToRoot is false because RecyclerView attaches the row itself.
	 */
	@Override
	public ClubViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView;
		if (shimmer) {
			itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_layout_otl_shimmer, viewGroup, false);
		}else{
			itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cuatom_layout_otl, viewGroup, false);

		}
		return new ClubViewHolder(itemView);

	}
   
	/**
	 * Each listener captures the values read here and the bind-time position, so later clicks act
	 * on the row as it was when bound. Any exception while binding, such as a missing JSON key, is
	 * shown as a toast with the exception text.
	 */
	@Override

	public void onBindViewHolder(final ClubViewHolder holder, final int position) {
		try {
			// Placeholder holders leave their view fields null (see ClubViewHolder), so binding
			// must be skipped for them.
			if (!shimmer) {
				final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final JSONObject o = list.jsons[position];
				final int id = o.getInt("Id");
				final String name = o.getString("Name");
				final String originalLink = o.getString("Link");
				final String otl = o.getString("OTL");
				// server time is in seconds
				final long time = o.getLong("Time") * 1000;
				holder.icon.setImageResource(R.drawable.ic_global);
				holder.name.setText(name);
				// Copies the OTL value captured at bind time, not the current contents of the
				// list.
				holder.copy.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View p1)
					{
						ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(otl);
						helper.customToast("Link Copied", 1);		
					}
				});
				holder.more.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View p1)
						{
							// A new bottom sheet is built on every tap, so its listeners always
							// refer to this row's captured values.
							final BottomSheetDialog dialog = new BottomSheetDialog(activity);
							// No parent is passed because the view becomes the content of the
							// bottom sheet through setContentView further down.
							View optionsView = inflater.inflate(R.layout.options_otl, null);
							LinearLayout original_link = (LinearLayout) optionsView.findViewById(R.id.original_link);
							original_link.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View p1)
									{
										dialog.cancel();
										ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
										clipboard.setText(originalLink);
										helper.customToast("Original Link Copied", 1);	
									}
								});
							LinearLayout delete = (LinearLayout) optionsView.findViewById(R.id.delete);
							delete.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View p1)
									{
										 // Closes the options sheet first so that only the
										 // confirmation dialog is left on screen.
										 dialog.cancel();
										 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
										 builder.setTitle(name);
										 builder.setMessage(activity.getResources().getString(R.string.delete_otl));
                                         builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
												try {
													final ProgressDialog progress = new ProgressDialog(activity);
													progress.setCancelable(false);
													progress.setMessage("Loading...");
													// Parameters are an array of key/value objects; for
													// an id of 42 this becomes
													// [{"key":"id","value":"42"}], with the id sent as a
													// string.
													final JSONArray params = new JSONArray();
													JSONObject j = new JSONObject();
													j.put("key", "id");
													j.put("value", String.valueOf(id));
													params.put(j);
													// The progress dialog cannot be cancelled, so it
													// stays up until onSuccess or onError dismisses it.
													progress.show();
													loader.load(new StringBuffer()
															.append(helper.getLocation())
															.append("/otl/delete.php")
															.toString(), 
														params, new NetLoader.OnResponseListener() {

															@Override
															public void onSuccess(final String response) {
																try {
																	progress.dismiss();
																	// Only the exact body "okay" counts as success; any
																	// other text, including extra whitespace, leads to
																	// the error-report dialog.
																	if (response.equals("okay")) {
																		helper.customToast("Link deleted!", 1);

																		// copy every item except the deleted one
																		int l = list.jsons.length;
																		// Example: with 4 items and position 1, the new
																		// array has 3 slots; item 0 stays at 0, and items 2
																		// and 3 move down to slots 1 and 2.
																		JSONObject[] jsons = new JSONObject[l - 1];
																		for (int i = 0; i < position; i++) {
																			jsons[i] = list.jsons[i]; 
																		}
																		for (int i = position + 1; i < l; i++) {
																			jsons[i - 1] = list.jsons[i];
																		}
																		
																		// The adapter's own list is left untouched; the
																		// shorter array goes to the fragment's static
																		// setList as a JSONArray.
																		CustomLinkFragment.setList(getJsonArray(jsons));																	
																	}else{
																		new AlertDialog.Builder(activity)
																			.setCancelable(false)
																			.setTitle("Error from server")
																			.setMessage("Your device getting errors from server, please send an error information to help us to solve it")
																			.setPositiveButton("Send", new DialogInterface.OnClickListener(){
																				@Override
																				public void onClick(DialogInterface p1, int p2)
																				{
																					// The nested buffers build four lines,
																					// "deleteCustomLink:invalidServerResponse",
																					// "response:" plus the reply, "params:" plus the
																					// JSON parameters, and "devInfo:" plus device info,
																					// then Base64-encode the bytes in the platform
																					// default charset.
																					byte[] info = Base64.encodeBase64(new StringBuffer()
																														.append(new StringBuffer()
																														.append(new StringBuffer()
																														.append(new StringBuffer()
																														.append(new StringBuffer()
																														.append("deleteCustomLink:invalidServerResponse\n")
																														.append("response:")
																														.append(response)
																														.toString())
																														.append("\n")
																														.append("params:")
																														.toString())
																														.append(params.toString())
																														.toString())
																														.append("\n")
																														.append("devInfo:")
																														.toString())
																														.append(helper.getDevInfo())
																														.toString()
																														.getBytes());
																					
																					
																					// The Base64 text becomes the mail body, followed by
																					// a note asking the user not to edit it.
																					String body = new StringBuffer()
																						.append(new String(info))
																						.append("\n\n*Please do not modify this message")
																						.toString();							
																						// Subject and body go through Uri.encode so spaces,
																						// newlines and other reserved characters survive
																						// inside the mailto query string.
																						Uri uri = Uri.parse(new StringBuffer()
																								.append(new StringBuffer()
																								.append(new StringBuffer()
																								.append("mailto:report@feedback.example?subject=")
																								.append(Uri.encode("Report : Direct Link Generator"))
																								.toString())
																								.append("&body=")
																								.toString())
																								.append(Uri.encode(body))
																								.toString());
																					// ACTION_SENDTO with a mailto URI limits the
																					// handlers to email apps.
																					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
																					activity.startActivity(intent);
																				}			
																			})
																			.setNegativeButton("Not now", new DialogInterface.OnClickListener(){
																				@Override
																				public void onClick(DialogInterface p1, int p2) {
																					p1.dismiss();
																				}
																			})
																		.create().show();
																	}
																
																} catch(Exception e) {
																	
																}
															}

															@Override
															public void onError(int code, String message) {
																progress.dismiss();
																// The error code and message are ignored; the user
																// sees only a generic toast.
																helper.toast("Faild to delete")	;

															}
														}
														);

												} catch (Exception e) {

                                                  }
                                            }
                                        });
                                         builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                        // The created dialog is not kept; builder.show() builds
                                        // and displays its own dialog.
                                        builder.create();
                                        builder.show();
									}	
								});
								LinearLayout share = (LinearLayout) optionsView.findViewById(R.id.share);
								share.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View p1)
										{
											dialog.cancel();
											// A plain-text send intent carrying only the OTL
											// value, wrapped in a chooser so the user picks the
											// target app each time.
											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND);
											sendIntent.setType("text/plain");
											sendIntent.putExtra(Intent.EXTRA_TEXT, otl);
											activity.startActivity(Intent.createChooser(sendIntent, "Share to"));
										}							
									});
									LinearLayout rename = (LinearLayout) optionsView.findViewById(R.id.rename);
									rename.setOnClickListener(new View.OnClickListener(){

											@Override
											public void onClick(View p1)
											{
												dialog.cancel();
												AlertDialog.Builder builder = new AlertDialog.Builder(activity);
												// Not cancelable, so the dialog closes only through
												// Ok or Cancel.
												builder.setCancelable(false);
												builder.setTitle("Rename to");
												final EditText text = new EditText(activity);
												text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
												text.setHint("New name");
												text.setText(name);
												// Selects the whole current name so that typing
												// replaces it at once.
												text.setSelection(0,text.getText().length());
												builder.setView(text);
												builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
												try {
													// The new name is sent as typed, including an empty
													// string.
													final String newName = text.getText().toString();
													final ProgressDialog progress = new ProgressDialog(activity);
													progress.setCancelable(false);
													progress.setMessage("Loading...");
													// Two parameters are sent, the id and the new name,
													// in the same key/value format as delete.
													final JSONArray params = new JSONArray();
													JSONObject j = new JSONObject();
													j.put("key", "id");
													j.put("value", String.valueOf(id));
													params.put(j);
													JSONObject o = new JSONObject();
													o.put("key", "name");
													o.put("value", newName);
													params.put(o);
													progress.show();
													loader.load(new StringBuffer()
															.append(helper.getLocation())
															.append("/otl/rename.php")
															.toString(), 
														params, new NetLoader.OnResponseListener() {

															@Override
															public void onSuccess(final String response) {
																try {
																	progress.dismiss();
																	if (response.equals("okay")) {
																		// The existing JSONObject in list.jsons is changed
																		// in place, then the whole array is passed to the
																		// fragment as a JSONArray.
																		JSONObject o = list.jsons[position];
																		o.put("Name", newName);
																		CustomLinkFragment.setList(getJsonArray(list.jsons));
																	}else{
																		new AlertDialog.Builder(activity)
																			.setCancelable(false)
																			.setTitle("Error from server")
																			.setMessage("Your device getting errors from server, please send an error information to help us to solve it")
																			.setPositiveButton("Send", new DialogInterface.OnClickListener(){
																				@Override
																				public void onClick(DialogInterface p1, int p2)
																				{
																					byte[] info = Base64.encodeBase64(new StringBuffer()
																														.append(new StringBuffer()
																														.append(new StringBuffer()
																														.append(new StringBuffer()
																														.append(new StringBuffer()
																														.append("renameCustomLink:invalidServerResponse\n")
																														.append("response:")
																														.append(response)
																														.toString())
																														.append("\n")
																														.append("params:")
																														.toString())
																														.append(params.toString())
																														.toString())
																														.append("\n")
																														.append("devInfo:")
																														.toString())
																														.append(helper.getDevInfo())
																														.toString()
																														.getBytes());
																					
																					
																					String body = new StringBuffer()
																						.append(new String(info))
																						.append("\n\n*Please do not modify this message")
																						.toString();							
																						Uri uri = Uri.parse(new StringBuffer()
																								.append(new StringBuffer()
																								.append(new StringBuffer()
																								.append("mailto:report@feedback.example?subject=")
																								.append(Uri.encode("Report : Direct Link Generator"))
																								.toString())
																								.append("&body=")
																								.toString())
																								.append(Uri.encode(body))
																								.toString());
																					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
																					activity.startActivity(intent);
																				}			
																			})
																			.setNegativeButton("Not now", new DialogInterface.OnClickListener(){
																				@Override
																				public void onClick(DialogInterface p1, int p2) {
																					p1.dismiss();
																				}
																			})
																		.create().show();
																	}																
																} catch (Exception e) {
																	
																}
															}

															@Override
															public void onError(int code, String message) {
																progress.dismiss();
																helper.customToast("Rename faild", 3);

															}
														}
														);

												} catch (Exception e) {
													// Reached only when building the request throws, for
													// example when a JSONObject put fails.
													helper.toast("Faild to rename")	;
												}
											}
									});
									builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                        builder.create();
                                        builder.show();
									}
								});
								LinearLayout details = (LinearLayout) optionsView.findViewById(R.id.details);
								details.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View p1)
										{
											// The details dialog has its own layout, filled from
											// the values captured at bind time; the time in
											// milliseconds is formatted by getDate.
											final View detailsView = LayoutInflater.from(activity).inflate(R.layout.details_otl, null);
											TextView title = (TextView) detailsView.findViewById(R.id.odt_title);
											TextView originalL = (TextView) detailsView.findViewById(R.id.odt_ol);
											TextView otlView = (TextView) detailsView.findViewById(R.id.odt_nl);
											TextView date = (TextView) detailsView.findViewById(R.id.odt_date);
											title.setText(name);
											originalL.setText(originalLink);
											otlView.setText(otl);
											date.setText(getDate(time));
											// "Total" and "Used" are read only when helper.pro()
											// returns true. If either key is missing, the
											// exception is caught and both text views keep their
											// layout defaults.
											if (helper.pro()) {
												JSONObject o = list.jsons[position];
												try {
													String total = o.getString("Total");
													String used = o.getString("Used");
													TextView tt = (TextView) detailsView.findViewById(R.id.odt_tt);
													TextView ud = (TextView) detailsView.findViewById(R.id.odt_ud);
													tt.setText(total);
													ud.setText(used);
												} catch (Exception e) {
												}

											}
											// Tapping either link text in the details dialog
											// copies it and reports through helper.message instead
											// of a toast.
											originalL.setOnClickListener(new View.OnClickListener(){
													@Override
													public void onClick(View p1){
														ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
														clipboard.setText(originalLink);		
														helper.message("Original link copied");

													}
												});
											otlView.setOnClickListener(new View.OnClickListener(){
													@Override
													public void onClick(View p1)
													{
														ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
														clipboard.setText(
																otl);		
														helper.message("One-Time link copied");

													}
												});
											// The options sheet is hidden rather than cancelled
											// before the details dialog is shown over it.
											dialog.hide();
											new AlertDialog.Builder(activity)
												.setTitle("Details")
												.setView(detailsView)
												.setPositiveButton("Close", new DialogInterface.OnClickListener(){
													@Override
													public void onClick(DialogInterface p1, int p2) {
														p1.dismiss();
													}
												})
												.create().show();
										}								
									});
									dialog.setContentView(optionsView);
									// This must follow setContentView, because optionsView has no
									// parent until the dialog wraps it in its bottom-sheet
									// container, whose behavior is read here.
									BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) optionsView.getParent());
									// The peek height is in pixels, so the visible part of the
									// sheet depends on screen density.
									bottomSheetBehavior.setPeekHeight(800);
									dialog.show();

								}			
						});			
			}

		} catch (final Exception e) {
			Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies references in order into a new JSONArray; an empty input gives an empty array. The
	 * parameter shadows the list field, so only the passed array is read.
	 */
	JSONArray getJsonArray(JSONObject[] list) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < list.length; i++) {
			array.put(list[i]);
		}
		return array;
	}


	@Override
	public int getItemCount() {	
		// The row count comes from list.getSize() rather than from the length of list.jsons, and
		// the same value is used in both modes.
		return list.getSize();
	}

	/**
	 * An inner class, so it reaches the enclosing adapter's shimmer flag through the adapter
	 * field.
	 */
	class ClubViewHolder extends RecyclerView.ViewHolder {	
		private final CustomLinkRecyclerViewAdapter adapter;
		CardView card_view;
		ImageView icon, copy, more;
		TextView name;

		ClubViewHolder(View v) {
			super(v);
			adapter = CustomLinkRecyclerViewAdapter.this;
			// Placeholder layouts are not searched, so card_view, icon, copy, more and name stay
			// null for shimmer rows.
			if (adapter.shimmer) {
				return;

			}	
			card_view = (CardView) v.findViewById(R.id.card_view_otl);
			icon = (ImageView) v.findViewById(R.id.icon_otl);
			copy = (ImageView) v.findViewById(R.id.copy_otl);
			more = (ImageView) v.findViewById(R.id.more_otl);
			name = (TextView) v.findViewById(R.id.name_otl);

		}
	}
	
	/**
	 * Formats epoch milliseconds as "day Mon year" in the device's default time zone, using the
	 * Date getters. getMonth is zero-based and indexes the table directly, so 2 gives "Mar".
	 * getYear counts years since 1900, so 100 becomes 2000. The day has no leading zero, giving
	 * for example "5 Mar 2000".
	 */
	String getDate(long date) {
		Date d = new Date(date);
		String[] months = new String[12];
		months[0] = "Jan";
		months[1] = "Feb";
		months[2] = "Mar";
		months[3] = "Apr";
		months[4] = "May";
		months[5] = "Jun";
		months[6] = "Jul";
		months[7] = "Aug";
		months[8] = "Sep";
		months[9] = "Oct";
		months[10] = "Nov";
		months[11] = "Dec";
		return new StringBuffer()
			.append(
			new StringBuffer()
			.append(
			new StringBuffer()
			.append(
			new StringBuffer()
			.append(d.getDate())
			.append(" ")
			.toString())
			.append(months[d.getMonth()])
			.toString())
			.append(" ")
			.toString())
			.append(d.getYear() + 1900)
			.toString();
	}

}
