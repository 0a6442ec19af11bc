/*
 * Hosts a toolbar and a navigation drawer. onCreate inflates the layout, installs the toolbar as
 * the action bar and links the drawer to the toolbar's home button through an
 * ActionBarDrawerToggle. After that, picking a navigation item marks it checked and closes the
 * drawer, and Back closes an open drawer before it leaves the screen. drawerLayout is assigned
 * only in onCreate, and the other callbacks depend on it being set.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.jalvivex.vera.calendarplus.library.R;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Read by onBackPressed and onNavigationItemSelected, so it must be assigned before either
     * callback fires.
     */
    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Checking the item lets the drawer highlight the current entry, and returning true tells
        // NavigationView to keep that selection.
        menuItem.setChecked(true);
        drawerLayout.closeDrawers();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back only closes the start-edge drawer while it is open. The activity's default back
        // handling runs only when the drawer is already closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The two string resources are the toggle's accessibility descriptions for the open and
        // closed drawer states.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.closed) {
            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };
        // Registering the toggle as the drawer listener keeps the toolbar indicator in step while
        // the drawer slides.
        drawerLayout.setDrawerListener(drawerToggle);
        // Aligns the indicator icon with the drawer's current state once the views exist.
        drawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}
