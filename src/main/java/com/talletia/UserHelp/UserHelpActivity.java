/*
 * Shows the help list fragment from the main layout and passes each change and submit of the
 * action-bar SearchView to its search method, so the list filters as the user types.
 */
package com.talletia.UserHelp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.widget.SearchView;

/**
 * The start: the list of help topics, searched from the SearchView in the action bar.
 */
public class UserHelpActivity extends Activity implements SearchView.OnQueryTextListener {
	private UserHelpShowListFragment mListFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The fragment is declared in R.layout.main, so it exists once setContentView returns.
		mListFragment = (UserHelpShowListFragment) getFragmentManager().findFragmentById(R.id.showListFrg);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.custom_action_bar);
		SearchView searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.search_view);
		searchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		mListFragment.search(newText);
		// Returning true tells the SearchView the query was handled.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mListFragment.search(query);
		return true;
	}
}
