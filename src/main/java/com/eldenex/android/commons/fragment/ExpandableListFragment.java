/*
 * Hosts an ExpandableListView in a support fragment and lets code set its adapter and swap it with
 * a progress view at any point of the lifecycle. The adapter and the shown flag live in fields
 * that outlive the view. The list, its container and the progress view are looked up by ensureList
 * on first use after the view exists, and are cleared in onDestroyView. setListAdapter,
 * getExpandableListView and setListShown all go through ensureList, so calls made before the view
 * exists are stored or ignored rather than failing. The fragment registers itself as the list's
 * child-click listener.
 */
package com.eldenex.android.commons.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A support Fragment showing an ExpandableListView, in the manner of ListFragment.
 * <p>
 * The list is the view with id {@code android:id/list} in the fragment's view (or the view itself).
 * Subclasses may inflate their own layout without calling super.onCreateView; the list is looked
 * up lazily, so it can be used in onActivityCreated before super.onActivityCreated runs.
 * setListShown swaps the list container (the view set by setListContainerId, else the list) with
 * the progress view {@code android:id/progress}, if the layout has one.
 */
public class ExpandableListFragment extends Fragment
        implements ExpandableListView.OnChildClickListener {

    /**
     * Kept across view recreation; ensureList sets it on each newly found list.
     */
    private ExpandableListAdapter adapter;
    private ExpandableListView list;
    private View listContainer;
    private View progressContainer;
    private int listContainerId;
    /**
     * Starts true because the default layout shows the list and hides the progress bar;
     * setListShown compares against it to skip repeated calls.
     */
    private boolean listShown = true;

    /**
     * The default view: a progress bar and the list, stacked in a FrameLayout.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(getActivity());
        final ProgressBar progress = new ProgressBar(getActivity());
        progress.setId(android.R.id.progress);
        // Hidden at first to match listShown being true.
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        final ExpandableListView listView = new ExpandableListView(getActivity());
        listView.setId(android.R.id.list);
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Dropped so that the next ensureList finds the views of the new layout rather than those
        // of the destroyed one; listShown goes back to true to match a freshly built layout.
        list = null;
        listContainer = null;
        progressContainer = null;
        listShown = true;
        super.onDestroyView();
    }

    /**
     * Called when a child row is clicked. Returns whether the click was handled.
     */
    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v,
                                final int groupPosition, final int childPosition, final long id) {
        // Returning false lets the list apply its default handling; subclasses override this to
        // react to clicks.
        return false;
    }

    /**
     * The id of the view that is hidden and shown together with the list. Set it before the list
     * is first used.
     */
    public void setListContainerId(final int id) {
        this.listContainerId = id;
        // Clearing the list forces ensureList to look up the container again with the new id.
        this.list = null;
    }

    public void setListAdapter(final ExpandableListAdapter adapter) {
        this.adapter = adapter;
        // Before the view exists the adapter is only stored; ensureList attaches it once the list
        // is found.
        if (ensureList() != null) {
            list.setAdapter(adapter);
        }
    }

    public ExpandableListAdapter getExpandableListAdapter() {
        return adapter;
    }

    public ExpandableListView getExpandableListView() {
        return ensureList();
    }

    public void setListShown(final boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(final boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(final boolean shown, final boolean animate) {
        // Before the view exists, or when the state already matches, nothing changes, and the
        // requested state is not remembered for later.
        if (ensureList() == null || listShown == shown) {
            return;
        }
        listShown = shown;
        final View shownView = shown ? listContainer : progressContainer;
        final View hiddenView = shown ? progressContainer : listContainer;
        // Without an activity the fade animations can't be loaded, so the swap then happens
        // without them.
        if (animate && getActivity() != null) {
            if (shownView != null) {
                shownView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            }
            if (hiddenView != null) {
                hiddenView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            }
        } else {
            // Clearing stops any fade left over from an earlier animated call, so the new
            // visibility shows at once.
            if (shownView != null) {
                shownView.clearAnimation();
            }
            if (hiddenView != null) {
                hiddenView.clearAnimation();
            }
        }
        if (shownView != null) {
            shownView.setVisibility(View.VISIBLE);
        }
        if (hiddenView != null) {
            hiddenView.setVisibility(View.GONE);
        }
    }

    private ExpandableListView ensureList() {
        if (list != null) {
            return list;
        }
        final View root = getView();
        if (root == null) {
            return null;
        }
        // A view that is itself the list is taken as is; otherwise the list must carry
        // android.R.id.list, and the cast fails if that id belongs to another kind of view.
        list = root instanceof ExpandableListView ? (ExpandableListView) root
                : (ExpandableListView) root.findViewById(android.R.id.list);
        // Without a list the remaining lookups are skipped and the whole search is tried again on
        // the next call.
        if (list == null) {
            return null;
        }
        progressContainer = root.findViewById(android.R.id.progress);
        // With no container id, or none found under it, the list itself is what gets hidden and
        // shown.
        listContainer = listContainerId != 0 ? root.findViewById(listContainerId) : null;
        if (listContainer == null) {
            listContainer = list;
        }
        list.setOnChildClickListener(this);
        if (adapter != null) {
            list.setAdapter(adapter);
        }
        return list;
    }
}
