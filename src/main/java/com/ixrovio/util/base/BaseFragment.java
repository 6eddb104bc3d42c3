/*
 * Base class for screens that inflate their view once and keep it for later returns, calling
 * subclass hooks in a fixed order. onFirstTime builds the view, findViews and loadData run once on
 * the first onViewCreated, and onOtherTime runs on each later inflation. A non-drawer screen
 * hosted by the main or date-check activity installs its own toolbar as the action bar, with a
 * burger or back icon chosen by main. Navigation and closing go to whichever of the three host
 * activities holds the fragment.
 */
package com.ixrovio.util.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.login.LoginActivity;
import com.ixrovio.main.date_check.DateCheckActivity;
import com.ixrovio.main.drawer.fragments.DrawerFragment;
import com.ixrovio.util.GlobalMethods;

public abstract class BaseFragment extends Fragment {

	protected View view;

	protected Context context;

	/**
	 * Null until the first attach, then true while attached and false after detach.
	 */
	protected Boolean attachedToContext;

	/**
	 * firstTime limits the findViews and loadData pass to one run. main picks the burger icon and,
	 * in onResume, keeps MainActivity's drawer unlocked.
	 */
	private boolean firstTime = true, main;

	private String title;

	public BaseFragment() {}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The first inflation builds the view; later calls, such as returning from the back
		// stack, reuse the cached view. Either way this screen's toolbar becomes the action bar.
		boolean firstInflation = view == null;
		if (firstInflation)
			view = onFirstTime(inflater, container, savedInstanceState);
		else onOtherTime();

		// The layout must contain a view with id toolbar, since its title and icon are set here.
		// Drawer fragments and other hosts skip this step.
		if (!(this instanceof DrawerFragment) && ((context instanceof MainActivity) || (context instanceof DateCheckActivity))) {
			Toolbar toolbar = view.findViewById(R.id.toolbar);
			toolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
			((BaseActivity) context).setSupportActionBar(toolbar);
			ActionBar actionBar = ((BaseActivity) context).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Set main and title before the first inflation; a returning screen keeps the title
			// its toolbar shows.
			actionBar.setHomeAsUpIndicator(main ? R.drawable.ic_burger_blue : R.drawable.ic_back_blue);
			actionBar.setTitle(firstInflation ? title : toolbar.getTitle());
		}

		return view;
	}

	//	In case you need to return to this fragment more than once
	//	(Replace)
	public void onOtherTime() {}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		Log.d("TAG", "onViewCreated()");
		// Because the view is cached, the references findViews stored stay valid on later
		// inflations, so it is not run again.
		if (firstTime) {
			findViews(view);
			loadData();
			firstTime = false;
		}
	}

	/**
	 * Both overloads store the host and mark the fragment attached, so either path leaves context
	 * set.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.attachedToContext = true;
		this.context = context;
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		this.attachedToContext = true;
		this.context = context;
	}

	public abstract void findViews(View view);

	public abstract void loadData();

	public abstract View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

	/**
	 * Hides the keyboard, then hands the swap to the host activity. Only MainActivity takes a
	 * third argument, passed as null, and hosts other than the three known ones ignore the
	 * request.
	 */
	public void changeFragment(BaseFragment fragment, boolean addToBackStack) {
		GlobalMethods.hideKeyboard(context, view);
		if (context instanceof MainActivity)
			((MainActivity) context).changeFragment(fragment, addToBackStack, null);
		else if (context instanceof LoginActivity)
			((LoginActivity) context).changeFragment(fragment, addToBackStack);
		else if (context instanceof DateCheckActivity)
			((DateCheckActivity) context).changeFragment(fragment, addToBackStack);
	}

	/**
	 * Closing is a back press on the host, so it pops whatever the host's back stack holds. Any
	 * host that is not the main or login activity is treated as the date-check activity.
	 */
	public void closeFragment() {
		GlobalMethods.hideKeyboard(context, view);
		if (context instanceof MainActivity)
			((MainActivity) context).onBackPressed();
		else if (context instanceof LoginActivity)
			((LoginActivity) context)
					.onBackPressed();
		else
			((DateCheckActivity) context).onBackPressed();
	}

	/**
	 * Reads the title currently shown by the host's support action bar, which onCreateView sets
	 * for screens that own a toolbar.
	 */
	public String getToolbarTitle() {
		return ((BaseActivity) context).getSupportActionBar().getTitle().toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		//lock drawer if needed
		if (context instanceof MainActivity)
			((MainActivity) context).lockDrawer(!isMain());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main){
		this.main = main;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.attachedToContext = false;
	}

	public Boolean getAttachedToContext() {
		return attachedToContext;
	}
}
