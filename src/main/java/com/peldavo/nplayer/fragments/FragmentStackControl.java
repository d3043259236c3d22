/*
 * Lets a stacked child fragment push or pop siblings, check its stack position, and set title and
 * icon.
 */
package com.peldavo.nplayer.fragments;

public interface FragmentStackControl {
    boolean getUserVisibleHint();
    void setTitle(String title);
    void push(BaseFragment newFragment);
    void pop();
    int getStackCount();

    boolean isRoot(BaseFragment fragment);
    boolean isTopFragment(BaseFragment fragment);

    void setIcon(int resid);
}
