/*
 * Hosts one navigation stack of child fragments inside a single container view. push detaches the
 * current top and adds a new fragment, pop removes the top and re-attaches the one below, and root
 * unwinds to the bottom entry, so normally only the top is attached. Lifecycle, menu, permission
 * and back-press events are forwarded to the top child. The stack survives recreation by storing
 * each child in the saved state under its index and rebuilding it in onCreate, while onCreateView
 * builds the root by reflection only on a fresh start. Title and icon requests go to MainActivity
 * with this stack's tag.
 */
package com.peldavo.nplayer.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.pro.R;

import java.lang.reflect.InvocationTargetException;
import java.util.Stack;

public class StackFragment extends BaseFragment  implements FragmentStackControl {
    public static final String TAG = StackFragment.class.getName();
    /**
     * Comes from getFragmentManager and serves save, restore and root(), while push and pop use
     * the activity's support manager.
     */
    private FragmentManager fragmentManager;
    /**
     * Index 0 is the bottom and the root; the top is the visible child. Created in onCreate, so
     * stack queries rely on onCreate having run.
     */
    private Stack<BaseFragment> stack2;
    private int layoutId2;
    /**
     * Container view id that every stacked fragment is added to.
     */
    private int contentId;
    /**
     * Passed to MainActivity with title and icon changes and to the root fragment's constructor.
     */
    private int tag;
    private String name2;
    private String rootClassName;


    /**
     * Set to 1 between a first back press at the root and the 2000 ms reset, otherwise 0.
     */
    private int backPressedOnce = 0;
    private Toast toast2;

    /**
     * Used when the framework recreates the fragment; the fields then come from the saved state in
     * onCreate.
     */
    public StackFragment(){
    }

    @SuppressLint("ValidFragment")
    public StackFragment(String rootClassName, int layoutId, int contentId, int tag, String name){
        super(layoutId, tag, name);
        this.rootClassName = rootClassName;
        this.layoutId2 = layoutId;
        this.contentId = contentId;
        this.tag = tag;
        this.name2 = name;
    }

    /**
     * A null title is ignored, and the host activity must be a MainActivity for the cast to
     * succeed.
     */
    @Override
    public void setTitle(String title){
        if(getActivity() != null && title != null) {
            ((MainActivity) getActivity()).setTitle(title, tag);
        }
    }

    @Override
    public int getStackCount(){
        if(!stack2.isEmpty()){
            return stack2.size();
        }
        return 0;
    }
    /**
     * Compares by identity with the bottom entry; with an empty stack every fragment counts as
     * root, and isTopFragment likewise counts any fragment as top.
     */
    @Override
    public boolean isRoot(BaseFragment fragment){
        if(!stack2.isEmpty()) {
            return stack2.firstElement() == fragment;
        }
        return true;
    }
    @Override
    public boolean isTopFragment(BaseFragment fragment){
        if(!stack2.isEmpty()) {
            return stack2.peek() == fragment;
        }
        return true;
    }

    /**
     * Returns true on every path, so the back press is never passed on. The top child may consume
     * it first; otherwise a deeper stack pops, and at the root the first press shows a toast and a
     * second within 2000 ms finishes the activity.
     */
    @Override
    public boolean onBackPressed(){

        if(stack2 != null && !stack2.empty()) {
            if(stack2.peek().onBackPressed()){
                return true;
            }
            if(stack2.size() > 1) {
                pop();
                return true;
            } else {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    if (backPressedOnce == 0) {
                        toast2 = Toast.makeText(getActivity(), getResources().getString(R.string.exit_comment), Toast.LENGTH_SHORT);
                        toast2.show();
                        backPressedOnce = 1;
                        // Closes the double-press window, so a press 2.5 s after the first shows
                        // the toast again instead of exiting.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backPressedOnce = 0;
                            }
                        }, 2000);
                    } else {
                        toast2.cancel();
                        getActivity().finish();
                    }
                }
            }
            return true;
        }

        return true;
    }
    /**
     * Reports the item as handled whatever the top child returns.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        super.onContextItemSelected(item);
        if(stack2 != null && !stack2.empty()) {
            stack2.peek().onContextItemSelected(item);
        }

        return true;
    }
    @Override
    public void onContextMenuClosed(Menu menu) {
        if(stack2 != null && !stack2.empty()) {
            stack2.peek().onContextMenuClosed(menu);
        }
    }
    /**
     * Rebuilds children from keys "0" to StackCount-1 in bottom-to-top order, matching
     * onSaveInstanceState. If the stack was empty when saved, only RootClassName was written, so
     * the ints read as 0, Name as null, and nothing is pushed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        stack2 = new Stack<>();

        fragmentManager = getFragmentManager();


        if(savedInstanceState != null) {
            //restore the fragment stack from the saved state
            layoutId2 = savedInstanceState.getInt("LayoutID");
            contentId = savedInstanceState.getInt("ContentID");
            rootClassName = savedInstanceState.getString("RootClassName");
            tag = savedInstanceState.getInt("Tag");
            name2 = savedInstanceState.getString("Name");
            int count = savedInstanceState.getInt("StackCount");
            for (int i = 0; i < count; i++) {
                BaseFragment f = (BaseFragment) fragmentManager.getFragment(savedInstanceState, Integer.toString(i));
                // Restored instances get this control here because onCreateView does not build a
                // root when restoring.
                f.setStackFragmentControl(this);
                stack2.push(f);
            }
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(stack2 != null && !stack2.empty()) {
            stack2.peek().onCreateOptionsMenu(menu, inflater);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The root is created only on a fresh start, because onCreate has already rebuilt the
        // stack on restore. getConstructor looks for boxed Integer parameter types, so a
        // constructor taking int does not match. Any reflection failure is only printed, which
        // leaves the stack empty. With no rootClassName the host pushes the root itself.
        if(savedInstanceState == null && rootClassName != null){
            try {
                Class c = Class.forName(rootClassName);
                BaseFragment fragment;
                if(name2 != null && name2.length() > 0){
                    fragment = (BaseFragment) c.getConstructor(Integer.class, String.class).newInstance(tag, name2);
                } else {
                    fragment = (BaseFragment) c.getConstructor(Integer.class).newInstance(tag);
                }

                fragment.setStackFragmentControl(this);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(contentId, fragment);
                transaction.commitAllowingStateLoss();
                stack2.push(fragment);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    /**
     * Returns the top child's result; an empty stack reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        super.onOptionsItemSelected(item);
        if(stack2 != null && !stack2.empty()) {
            return stack2.peek().onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Only the top child gets onPause; the children below were paused by push when it detached
     * them.
     */
    @Override
    public void onPause(){
        super.onPause();

        if(stack2 != null && !stack2.empty()) {
            stack2.peek().onPause();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(!stack2.empty()){
            stack2.peek().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Posted through handler so the top child's onResume runs later, and only if it is still added
     * and this fragment has an activity; with no handler nothing is forwarded.
     */
    @Override
    public void onResume(){
        super.onResume();

        if(stack2 != null && !stack2.empty()) {
            final BaseFragment fragment = stack2.peek();
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.isAdded() && getActivity() != null) {
                            fragment.onResume();
                        }
                    }
                });
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // RootClassName is written even for an empty stack; the other keys only when at least one
        // child exists.
        outState.putString("RootClassName" , rootClassName);

        if(!stack2.empty()) {
            int stackSize = stack2.size();

            for(int i = 0 ; i < stackSize ; i++){
                // The key is the stack index, e.g. a stack of root, list and detail stores them
                // under "0", "1" and "2".
                fragmentManager.putFragment(outState, Integer.toString(i), stack2.get(i));
            }
            outState.putInt("StackCount", stack2.size());
            outState.putInt("LayoutID", layoutId2);
            outState.putInt("ContentID", contentId);
            outState.putInt("Tag", tag);
            outState.putString("Name", name2);
        }
    }

    /**
     * Mirrors push: removes the top and, when something remains, re-attaches and shows the new
     * top, calls its onResume and refreshes the options menu before the commit. Popping the only
     * entry leaves the stack empty with nothing shown.
     */
    @Override
    public void pop(){
        if(!stack2.empty()) {
            BaseFragment removeFragment = stack2.pop();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(removeFragment);


            if (!stack2.empty()) {
                BaseFragment lastFragment = stack2.peek();
                transaction.attach(lastFragment).show(lastFragment);

                if (lastFragment != null) {
                    lastFragment.onResume();
                    getActivity().invalidateOptionsMenu();
                }
            }
            transaction.commitAllowingStateLoss();
        }
    }
    /**
     * Pauses and detaches the current top so only the new fragment stays attached, then adds it
     * under the tag "contentId : index", e.g. container 7 holding two entries gives "7 : 2". The
     * control is set and the fragment pushed after the commit call.
     */
    @Override
    public void push(BaseFragment newFragment){
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        if(!stack2.empty()) {
            BaseFragment fragment = stack2.peek();
            if(fragment != null){
                fragment.onPause();
                transaction.detach(fragment);
            }
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        transaction.add(contentId, newFragment, contentId + " : " + stack2.size());
        transaction.commitAllowingStateLoss();

        newFragment.setStackFragmentControl(this);
        stack2.push(newFragment);
    }

    /**
     * Pops and removes every entry above the bottom, one transaction each, then tells the root
     * through its own root() and re-attaches it; onResume is forwarded only when the root is user
     * visible. Expects at least one entry, since peek on an empty stack throws.
     */
    @Override
    public void root(){
        if(stack2 != null) {
            while (stack2.size() > 1) {
                BaseFragment fragment = stack2.pop();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            BaseFragment rootFragment = stack2.peek();
            rootFragment.root();
            transaction.attach(rootFragment).show(rootFragment);
            transaction.commitAllowingStateLoss();

            if(rootFragment.getUserVisibleHint()){
                rootFragment.onResume();
            }
        }
    }
    /**
     * Skipped when detached from an activity; tag tells MainActivity which stack's icon to change.
     */
    @Override
    public void setIcon(int resId){
        if(getActivity() != null) {
            ((MainActivity) getActivity()).setIcon(resId, tag);
        }
    }

}
