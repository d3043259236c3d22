/*
 * Base for the app's fragments: it inflates its layout from a stored id and keeps its tag id and
 * name across state saves. When a FragmentStackControl is attached, navigation, visibility, title
 * and icon calls go to it; otherwise they go to the host MainActivity. A SafeHandler created in
 * onCreate and released in onDestroy runs posted work and the back-press exit timer. Without a
 * stack, back presses follow a press-twice-to-exit rule.
 */
package com.peldavo.nplayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.SafeHandler;

public abstract class BaseFragment extends Fragment
{
	//variable
	private FragmentActivity activity = null;
    private int layoutId;
    private int tagId;
    private String name;
	
	/**
	 * When non-null, navigation and visibility queries are delegated to it; null means the
	 * fragment stands alone.
	 */
	public FragmentStackControl stack;
	private Toast toast;
    /**
     * True during the 2000 ms after a first back press; a second press in that span finishes the
     * activity.
     */
    private boolean exitPending = false;
	
	public static boolean isSafe(Fragment f)
	{
		// Gives true only while the fragment is added, not removing or detached, and has both an
		// activity and a view; check it before touching UI from delayed work.
		return (!f.isRemoving() && f.getActivity() != null && !f.isDetached() && f.isAdded() && f.getView() != null);
	}
	
	/**
	 * Null until onCreate runs, so postMessage checks it before posting.
	 */
	protected SafeHandler handler;
	
	/**
	 * Fragment recreation uses this no-argument form; layoutId, tagId and name then come back from
	 * the saved bundle.
	 */
	public BaseFragment()
	{
		
	}
	
    public BaseFragment(int layoutId, int tagId)
    {
        this.layoutId = layoutId;
        this.tagId = tagId;
    }

    public BaseFragment(int layoutId, int tagId, String name)
    {
        this.layoutId = layoutId;
        this.tagId = tagId;
        this.name = name;
    }
    
    public FragmentActivity getFragmentActivity()
    {
        return this.activity;
    }

    protected int getLayoutId()
    {
        return layoutId;
    }

    public String getName()
    {
        return name;
    }

    public int getStackCount()
    {
        if (stack != null)
            return stack.getStackCount();
        // A fragment with no stack reports zero entries.
        return 0;
    }

    public int getTagId()
    {
        return tagId;
    }

    @Override
    public boolean getUserVisibleHint() {
        if (stack != null)
        {		
           return stack.getUserVisibleHint();
        }
        else 
        {
            return super.getUserVisibleHint();
        }        
    }

    public void hideSupportActionBar()
    {
        if (getFragmentActivity() != null)
            ((MainActivity)getFragmentActivity()).getSupportActionBar().hide();
    }

    public boolean isRoot(BaseFragment fragment)
    {
       if (stack != null)
           return stack.isRoot(fragment);
       // Without a stack, a fragment counts as both root and top, so these checks return true.
       return true;
    }

    protected boolean isSafe()
    {
        return (!isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null);
    }

    public boolean isStackFragment()
    {
        return stack != null;
    }

    public boolean isTopFragment(BaseFragment fragment)
    {
       if (stack != null)
        return stack.isTopFragment(fragment);
       return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();       
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // Only FragmentActivity contexts are kept; any other context leaves the field as it was.
        if (activity instanceof FragmentActivity)
            this.activity = (FragmentActivity)activity;
    }
    
    /**
     * Without a stack, the first press shows a toast and opens a 2000 ms window. A second press
     * inside that window finishes the activity. With a stack the press is not consumed here, so
     * the stack pops or runs its own exit.
     */
    public boolean onBackPressed()
    {
        if (stack == null)
        {
            // Example: a press at 0 ms shows the toast, a press at 1500 ms finishes the activity,
            // and a press at 2500 ms shows the toast again because the reset has already run.
            if (!exitPending)
            {
                toast =  Toast.makeText(getFragmentActivity(), getResources().getString(R.string.exit_comment) , Toast.LENGTH_SHORT);
                toast.show();
                exitPending = true;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
            else
            {
                // Cancels the toast from the first press so it does not linger after the activity
                // closes.
                toast.cancel();
                getFragmentActivity().finish();
            }
        }
    		
    	return stack == null;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	return super.onContextItemSelected(item);
    }

    public void onContextMenuClosed(Menu menu)
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);    	
        handler = new SafeHandler();
        // The instance survives configuration changes, so fields such as stack and handler carry
        // over to the recreated activity.
        setRetainInstance(true);

        if (savedInstanceState != null)
        {
        	tagId = savedInstanceState.getInt("TagId");
            layoutId = savedInstanceState.getInt("LayoutId");
            name = savedInstanceState.getString("Name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restored again so that layoutId is set before the inflate below; an unset id of 0 is not
        // a valid layout resource.
        if (savedInstanceState != null)
        {
        	tagId = savedInstanceState.getInt("TagId");
            layoutId = savedInstanceState.getInt("LayoutId");
            name = savedInstanceState.getString("Name");
        }

        // Not attached here, because the fragment manager adds the returned view to the container.
        View rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (handler != null)
        {
        	handler.release();
        }
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        // After this, getFragmentActivity returns null and the MainActivity helpers skip their
        // work.
        this.activity = null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
        	// These keys must match the ones read back in onCreate and onCreateView.
        	savedInstanceState.putInt("TagId", tagId);
            savedInstanceState.putInt("LayoutId", layoutId);
            savedInstanceState.putString("Name", name);
        }
    }
    
    public void pop()
    {
       if (stack != null)
           stack.pop();
    }

    public void postMessage(Runnable runnable)
    {
        // A runnable posted before onCreate, or while handler is null, is dropped without running.
        synchronized (this)
        {

        	if (handler != null)
            	handler.post(runnable);
        }
    }

    public void push(BaseFragment fragment)
    {
       if (stack != null)
           stack.push(fragment);
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void root()
    {

    }

    public void setActionBarIcon(int resId)
    {
        if (stack != null)
        {
            // Only the top fragment of a stack sets the icon, so fragments beneath it cannot
            // overwrite it.
            if (stack.isTopFragment(this))
                stack.setIcon(resId);
        }
        else
        {
            if (this.getFragmentActivity() != null)
            {
                ((MainActivity)this.getFragmentActivity()).setIcon(resId, tagId);
            }
        }
    }

    public void setActionBarTitle(CharSequence title)
    {
        if (stack != null)
        {
            // With a stack, title must be non-null; only the standalone branch checks for null.
            if (stack.isTopFragment(this))
                stack.setTitle(title.toString());
        }
        else
        {
            if (this.getFragmentActivity() != null && title != null)
            {
                ((MainActivity)this.getFragmentActivity()).setTitle(title.toString(), tagId);
            }
        }
    }

    public void setStackFragmentControl(FragmentStackControl stack) {
		this.stack = stack;
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) 
    {
    	super.setUserVisibleHint(isVisibleToUser);
    	// Each hint change calls either onResume or onPause. A fragment made visible before it is
    	// resumed gets onPause, and onResume comes only when it is both visible and resumed.
    	if (isVisibleToUser && isResumed())
    	{
    		onResume();
    	}
    	else 
    	{
			onPause();
		}
    }

    public void showSupportActionBar()
    {
        if (getFragmentActivity() != null)
            ((MainActivity)getFragmentActivity()).getSupportActionBar().show();
    }

}
