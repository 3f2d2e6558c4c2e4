/*
 * Installs a toolbar as the action bar with a navigation-drawer toggle, and keeps the toggle in
 * step with drawer and configuration changes. Subclasses must call initDrawer during onCreate,
 * because onPostCreate and onConfigurationChanged use the toggle it creates.
 */
package app.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerActivity extends DialogActivity
{
	private ActionBarDrawerToggle drawerToggle;
	private ActionBar actionBar;
	private DrawerLayout drawerLayout;
	private View drawerView;

	/**
	 * drawerLayout is null until initDrawer runs, and drawerView is unset until setDrawerView is
	 * called.
	 */
	protected void closeDrawer()
	{
		drawerLayout.closeDrawer(drawerView);
	}

	protected ActionBarDrawerToggle getDrawerToggle()
	{
		return this.drawerToggle;
	}

	protected void setDrawerView(View view)
	{
		this.drawerView = view;
	}

	protected void initDrawer(int toolbarId, int homeAsUpIndicatorRes, int drawerLayoutId, int openDrawerRes, int closeDrawerRes)
	{
		Toolbar toolbar = findViewById(toolbarId);
		setSupportActionBar(toolbar);

		// ツールバーのナビゲーションにアイコンを設定
		actionBar = getSupportActionBar();
		// Fails fast when no action bar resulted from the toolbar lookup.
		if (actionBar == null)
			throw new IllegalStateException("ToolBar not found in Layout.");

		actionBar.setHomeAsUpIndicator(homeAsUpIndicatorRes);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Drawer本体の作成と、DrawerListenerの設定
		drawerLayout = findViewById(drawerLayoutId);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, openDrawerRes, closeDrawerRes) {
			@Override
			public void onDrawerOpened(View view)
			{
				// Rebuilds the options menu so that its items can follow the new drawer state.
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View view)
			{
				invalidateOptionsMenu();
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Aligns the toggle indicator with the drawer's restored open or closed state once view
		// state has been restored.
		drawerToggle.syncState();
	}
}
