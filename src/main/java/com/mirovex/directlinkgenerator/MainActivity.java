/*
 * Builds the main screen and starts a one-off server check. onCreate sets up a toolbar and
 * navigation drawer, then a two-tab pager, and then calls contactServer. The drawer header shows
 * the installed version name, with a " Premium" suffix and a different background when
 * helper.pro() returns true. contactServer sends the version name and code through NetLoader. A
 * JSON reply may open a dialog, shown with the probability given in the reply. Nested listeners
 * reach this activity through static fields and the outer instance: they switch tabs, open other
 * activities, or start a purchase through helper.buy with PurchaseAction as the callback.
 */
package com.mirovex.directlinkgenerator;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    /**
     * One Helper bound to this activity; every nested listener below uses it through the outer
     * reference.
     */
    final Helper helper = new Helper(this);
    
    /**
     * Stays null if the package lookup in onCreate throws.
     */
    String version_name;
    
    /**
     * Static, so it holds the most recently created instance; the server dialog and the purchase
     * dialogs are built on it.
     */
    static Activity activity;
    /**
     * Assigned in setupViewPager; NavigationListener reads it to jump to the second tab.
     */
    static TabLayout tab_layout;
    static RecyclerView recycler_view;
    static TextView label;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must be set before contactServer runs, because contactServer and its response listener
        // read activity.
        activity=this;
        
        //Nav drawer
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        DrawerLayout layout =(DrawerLayout)findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle=new ActionBarDrawerToggle(this,layout,toolbar,R.string.drawer_open,R.string.drawer_close);
        // Aligns the toolbar's drawer indicator with the drawer's current open or closed state.
        toggle.syncState();
        layout.setDrawerListener(toggle);
        NavigationView view=(NavigationView)findViewById(R.id.navigation_view);
        LinearLayout header=(LinearLayout)view.getHeaderView(0).findViewById(R.id.drawer_header);
        TextView v=(TextView)header.findViewById(R.id.version);
        // Premium users don't see the purchase item in the drawer.
        if(helper.pro())
        {
            view.getMenu().findItem(R.id.pro).setVisible(false);
        }
        try
        {
            version_name=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        }catch(PackageManager.NameNotFoundException e){}
        if(helper.pro())
        {
            header.setBackgroundResource(R.drawable.drawer_bg_pro);
            v.setText(version_name+" Premium");
        }
        else
        {
            v.setText(version_name);
        }
        view.setNavigationItemSelectedListener(new NavigationListener(layout));
        
        setupViewPager();
        contactServer();
    }
    
    void setupViewPager()
    {
        //View pager
        tab_layout=(TabLayout)findViewById(R.id.view_pager_tabs);
        tab_layout.setBackgroundColor(getResources().getColor(R.color.primary));
        tab_layout.setTabTextColors(Color.WHITE,Color.WHITE);
        tab_layout.setSelectedTabIndicatorColor(Color.WHITE);
        
        // Tab order follows addFragment order, so index 0 is DirectLinkFragment and index 1 is
        // CustomLinkFragment. The tab texts below and the otl drawer item depend on that order.
        ViewPagerAdapter adapter=new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new DirectLinkFragment());
        adapter.addFragment(new CustomLinkFragment());
        
        ViewPager pager=(ViewPager)findViewById(R.id.view_pager);
        pager.setAdapter(adapter);
        // Creates one tab per adapter page, so getTabAt(0) and getTabAt(1) are non-null only after
        // this call.
        tab_layout.setupWithViewPager(pager);
        
        tab_layout.getTabAt(0).setText("Direct Links");
        tab_layout.getTabAt(1).setText("Custom Links");
    }
    
    void contactServer()
    {
        // Nothing is sent unless helper.online() returns true.
        if(helper.online())
        {
            NetLoader loader=new NetLoader();
            try
            {
                PackageInfo pi=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
                // Each parameter is a {key, value} object, the shape NetLoader reads. For example,
                // versionName "1.2" and versionCode 5 become the query "?name=1.2&code=5".
                JSONArray array=new JSONArray();
                JSONObject o=new JSONObject();
                o.put("key","name");
                o.put("value",pi.versionName);
                array.put(o);
                
                JSONObject o_=new JSONObject();
                o_.put("key","code");
                o_.put("value",String.valueOf(pi.versionCode));
                array.put(o_);
                
                // LoadingTask appends the query string to helper.getLocation() + "/admin/main.php"
                // and sends a plain GET.
                loader.load(helper.getLocation()+"/admin/main.php",array,new ServerResponseListener());
            }
            catch(Exception e){}
        }
    }
    
    class ServerResponseListener implements NetLoader.OnResponseListener
    {
        @Override
        public void onSuccess(String responce)
        {
            // Replies that helper.isJSONObject rejects are ignored.
            if(helper.isJSONObject(responce))
            {
                try
                {
                    JSONObject o=new JSONObject(responce);
                    String title=o.getString("title");
                    String msg=o.getString("message");
                    String btn=o.getString("button");
                    String url=o.getString("url");
                    // A missing key or a wrong type throws JSONException, which the empty catch
                    // absorbs, so no dialog appears.
                    int percent=o.getInt("percent");
                    // Math.random()*100 cast to int gives 0..99. With percent 30 the dialog shows
                    // for 0..29, about 30% of launches; percent 0 never shows it, and 100 or more
                    // always does.
                    if((int)(Math.random()*100)<percent)
                    {
                        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                            .setPositiveButton(btn,new OpenUrlListener(url))
                            .setNegativeButton("Cancel",new DismissListener()).create().show();
                    }
                }
                catch(Exception e){}
            }
        }
        
        /**
         * Network failures are ignored, so the app runs on without the server message.
         */
        @Override
        public void onError(int error_type, String error_msg)
        {
            
        }
        
        class OpenUrlListener implements DialogInterface.OnClickListener
        {
            private final String url;
            
            OpenUrlListener(String url)
            {
                this.url=url;
            }
            
            @Override
            public void onClick(DialogInterface p1,int p2)
            {
                // Opens the server-supplied url with whatever app handles ACTION_VIEW for it.
                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
            
            
        }
        
        class DismissListener implements DialogInterface.OnClickListener
        {

            @Override
            public void onClick(DialogInterface p1,int p2)
            {
                p1.dismiss();
            }
        
        
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // Every activity result is forwarded to helper.handleResult.
        helper.handleResult(requestCode,resultCode,data);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.options_main,menu);
        // Returning true makes the inflated options menu appear.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();

        // Only help_main is handled. BrowserActivity gets type 0 here, while the drawer's about
        // item passes 2.
        switch(id)
        {
            case R.id.help_main:
                Intent it_help = new Intent(this,BrowserActivity.class);
                it_help.putExtra("type", 0);
                startActivity(it_help);
        }

        // Returns true for every item, handled or not.
        return true;
    }
    
    class NavigationListener implements NavigationView.OnNavigationItemSelectedListener
    {
        /**
         * Callbacks handed to helper.buy for the premium purchase.
         */
        class PurchaseAction implements BuyAction
        {

            @Override
            public void onSuccess()
            {
                // Not cancelable, so the dialog closes only through Relaunch, whose listener calls
                // helper.setPro().
                new AlertDialog.Builder(activity).setCancelable(false).setTitle("Success").setMessage("Now you are a premium user, relaunch app to apply fetures")
                    .setPositiveButton("Relaunch",new RelaunchListener()).create().show();
            }

            @Override
            public void isOwned()
            {
                // An item already owned is marked premium at once, with no relaunch dialog.
                helper.customToast("You have already purchased this item",1);
                helper.setPro();
            }

            @Override
            public void onFail()
            {
                helper.toast("Purchase transaction faild, please try later");
            }

            @Override
            public void onCancel()
            {
                
            }
            
            class RelaunchListener implements DialogInterface.OnClickListener
            {

                @Override
                public void onClick(DialogInterface p1,int p2)
                {
                    helper.setPro();
                }
            
            
            }
        
        }
        
        /**
         * Explicit outer instance, used as the Context for the feedback intent.
         */
        private final MainActivity mainActivity=MainActivity.this;
        private final DrawerLayout drawerLayout;
        
        NavigationListener(DrawerLayout layout)
        {
            this.drawerLayout=layout;
        }

        @Override
        public boolean onNavigationItemSelected(MenuItem p1)
        {
            // The drawer closes first, for every item, including ones the switch doesn't handle.
            drawerLayout.closeDrawer(GravityCompat.START);
            
            switch(p1.getItemId())
            {
                case R.id.otl:
                    // Index 1 is the CustomLinkFragment tab, per the order in setupViewPager.
                    tab_layout.getTabAt(1).select();
                break;
                case R.id.settings:
                    startActivity(new Intent(getApplicationContext(),SettingsActivity.class));
                break;
                case R.id.pro:
                    helper.buy(new PurchaseAction());
                break;
                case R.id.send_feedback:
                    // If FeedbackActivity can't be started, a toast is shown and a store page
                    // opens instead.
                    try
                    {
                        startActivity(new Intent(mainActivity,FeedbackActivity.class));
                    }catch(ActivityNotFoundException e)
                    {
                        Uri uri=Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gm");
                        Intent intent=new Intent(Intent.ACTION_VIEW,uri);
                        Toast.makeText(getApplicationContext(), "Email app not found", Toast.LENGTH_SHORT).show();
                        startActivity(intent);
                    }
                break;
                case R.id.about_app:
                    Intent it_about=new Intent(getApplicationContext(),BrowserActivity.class);
                    it_about.putExtra("type",2);
                    startActivity(it_about);
            }
            
            // Returning false means the tapped item is not shown as selected in the drawer.
            return false;
        }

        
    }
    
    /**
     * Serves fragments by position from a list filled through addFragment before the adapter is
     * attached.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter
    {
        @Override
        public Fragment getItem(int position)
        {
            return fragment_list.get(position);
        }

        @Override
        public int getCount()
        {
            return fragment_list.size();
        }
        
        public void addFragment(Fragment f)
        {
            fragment_list.add(f);
        }

        /**
         * Initialised before the constructor body runs, so addFragment works right after
         * construction.
         */
        ArrayList<Fragment> fragment_list=new ArrayList<>();
        ViewPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }
        
    }
    
}
