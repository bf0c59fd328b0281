/*
 * Shows download tasks in a list filtered by a category and lets the user act on them. The host
 * activity, as OnHandleTask, streams per-task progress into onDownloadProcess. That method finds
 * or creates the matching Torrent in the adapter, drops tasks that don't fit the current category,
 * and re-sorts when the list is sorted by status. One onUpdateDownloadProcessFinished call then
 * redraws the list. User actions from the long-press context menu, the per-row quick action bar
 * and the multi-select action mode all funnel into handleContextMenuClick, which forwards them to
 * the host. onAttach must run before onCreateView builds the adapter, and onActivityCreated then
 * wires the list and requests the task history.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;
import com.TorvoVio.QuickActionsLib.ActionItem;
import com.TorvoVio.QuickActionsLib.ToolActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TasksFragment extends Fragment {
    String TAG = "TasksFragment";

    /**
     * Category ids 1 to 6 drive the status filter in onDownloadProcess and the tip text.
     * onCreateContextMenu also uses the current category as the menu group id when mInstanceNumber
     * is still 0.
     */
    public static final int CATEGORY_ALL = 1;
    public static final int CATEGORY_DOWNLOADING = 2;
    public static final int CATEGORY_SEEDING = 3;
    public static final int CATEGORY_PAUSED = 4;
    public static final int CATEGORY_DOWNLOADED = 5;
    public static final int CATEGORY_DOWNLOADED_SEEDING = 6;

    /**
     * Task action ids form the contiguous range 10 to 19. onContextItemSelected and
     * onActionItemClicked only accept ids between MENU_PAUSE_ID and MENU_SHARE_MAGNET_LINK_ID, so
     * a new action must stay inside it. The options menu reuses the numbers 10 to 13, but that
     * menu is handled separately in onOptionsItemSelected.
     */
    private static final int MENU_PAUSE_ID = 10;
    private static final int MENU_RESUME_ID = 11;
    private static final int MENU_STOP_ID = 12;
    private static final int MENU_REDOWNLOAD_ID = 13;
    private static final int MENU_REMOVE_ALL_ID = 14;
    private static final int MENU_REMOVE_ID = 15;
    private static final int MENU_REMOVE_DATA_ID = 16;
    private static final int MENU_FROCE_RECHECK_ID = 17;
    private static final int MENU_REANOUNCE_ID = 18;
    private static final int MENU_SHARE_MAGNET_LINK_ID = 19;
    /**
     * Context menu group id for this fragment, taken from the "instanceNumber" argument.
     * onContextItemSelected ignores items from any other group, so another fragment's long-press
     * menu is not handled here.
     */
    private int mInstanceNumber = 0;
    private View mMainView = null;
    private AppCompatActivity mParentActivity = null;
    private TasksFragment mThis = null;

    /**
     * While true, the next multi-select option press always shows the checkboxes and selects
     * everything, even if the adapter already shows checkboxes because of the shared static
     * preference.
     */
    private boolean mFirstMultiSelect = true;

    //----------------------- List View -------------------------------------------//
    private TorrentListAdapter mTorrentListAdpater = null;
    // ListView 控件
    private ListView mTaskListView = null;

    // 提示文字
    private RelativeLayout mTipLayout = null;
    private TextView mTaskTip = null;

    /**
     * Host activity when it implements OnHandleTask, otherwise null. Every forwarding call checks
     * it, so actions silently do nothing without a host.
     */
    private OnHandleTask mOnHanldeTask = null;

    /**
     * Saved to and restored from the instance state bundle under "mCurrentCategory".
     */
    private int mCurrentCategory = CATEGORY_ALL;

    // Torrent currently shown in details.
    private Torrent mCurrentViewTorrent = null;
    // 在屏幕旋转，处于详细界面的时候，保存的torrent id
    private String mSavedDetailsTorrentId = null;

    private boolean mPrefPhoneDetailsView = true;

    /**
     * Updated through setMenuVisibility. When false, onUpdateDownloadProcessFinished skips
     * redrawing the list.
     */
    private boolean mIsThisFragmentVisible = true;

    // Selection changes are ignored while this is set.
    private boolean mIsListViewUpdating = false;

    /**
     * Non-null while the contextual action mode is open. It is started on the first selection and
     * finished when the selection becomes empty; onDestroyActionMode resets it.
     */
    private android.support.v7.view.ActionMode mTaskActionMode = null;

    /**
     * Adapter selection callback that opens the action mode when a row becomes selected and closes
     * it once nothing is selected.
     */
    SelectableArrayAdapter.OnSelectedChangedListenerEx mSelectChangedlistener =
            new SelectableArrayAdapter.OnSelectedChangedListenerEx() {
        @Override
        public void onSelectedResultsChangedEx(int select, boolean value) {

            if (mIsListViewUpdating) {
                return;
            }
            Torrent t = null;
            if (mTorrentListAdpater != null) {
                if (select >= 0 && select < mTorrentListAdpater.getCount()) {
                    t = mTorrentListAdpater.getItem(select);
                }
            }

            // On a deselect, the mode closes only when the selection is empty. For example, with
            // three rows selected, unchecking one leaves two and the mode stays open.
            if (value == false) {
                if (mTorrentListAdpater != null && mTorrentListAdpater.getSelected().size() == 0) {
                    if (mTaskActionMode != null) {
                        mTaskActionMode.finish();
                    }
                    mTaskActionMode = null;
                }
            } else {
                // Repeated selections reuse the open mode instead of starting another.
                if (mTaskActionMode == null) {
                    mTaskActionMode = mParentActivity.startSupportActionMode(new AnActionModeOfTasks());
                }
            }
        }
    };

    /**
     * Torrent item quick actions.
     */
    private ToolActionBar mQuickActionBar = null;
    /**
     * Torrent whose row button opened the quick action bar. The bar's item click handler reads it
     * at click time.
     */
    private Torrent mClickingTorrent = null;
    /**
     * Quick action items are created lazily once and reused; only the bar that holds them is
     * rebuilt on each click.
     */
    ActionItem puaseItem = null;
    ActionItem resumeItem = null;
    ActionItem stopItem = null;
    ActionItem reDownloadItem = null;
    ActionItem removeItem = null;
    ActionItem removeAllItem = null;
    ActionItem forceRecheck = null;
    ActionItem shareMagnetLink = null;

    /**
     * Given to the adapter for the per-row action button. Clicks on a torrent the adapter no
     * longer holds (getPosition below 0) are ignored.
     */
    TorrentListView.OnTorrentItemClickedListener mTorrentMoreActionlistener =
        new TorrentListView.OnTorrentItemClickedListener() {
        @Override
        public void onTorrentItemClickedListener(Torrent t, View v) {

            if (t == null) {
                return;
            }
            if (mTorrentListAdpater == null) {
                return;
            }

            int ret = mTorrentListAdpater.getPosition(t);
            if (ret < 0) {
                return;
            }
            mClickingTorrent = t;
            // The bar is rebuilt on every click so its items match the torrent's state at that
            // moment.
            initQuickActionsBar();

            if (mQuickActionBar != null) {
                mQuickActionBar.show(v);
            }
        }
    };
    //----------------------------------------------------------------------------//

    private TorrentsSortBy mPrefSortSetting = TorrentsSortBy.Status;
    /**
     * The list starts sorted by status with the reversed flag set. Both values feed the comparator
     * in sortTorrents and change only through the sort options.
     */
    private boolean mPrefSortReversed = true;

    public TasksFragment() {

    }

    /**
     * Stores num + 1, so num 0 gives group id 1. Any num of 0 or more therefore yields a non-zero
     * id, distinct from the unset default 0.
     */
    static TasksFragment newInstance(int num) {
        Bundle args = new Bundle();
        args.putInt("instanceNumber", num + 1);
        TasksFragment f = new TasksFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * The context is cast to AppCompatActivity without a check. A failed OnHandleTask cast is only
     * logged and leaves the listener null. setRetainInstance keeps this instance, including its
     * adapter and fields, across configuration changes.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mParentActivity = (AppCompatActivity) activity;

        OnHandleTask listener = null;
        try {
            listener = (OnHandleTask) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            mOnHanldeTask = listener;
        }
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mInstanceNumber = getArguments().getInt("instanceNumber");
        }
        // Makes the host call onCreateOptionsMenu and onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so mTaskListView already exists for the context menu
        // registration and the click handler.
        registerForContextMenu(mTaskListView);
        initListViewClickHandler();

        // After recreation the saved category replaces the default before showCategory runs.
        if (savedInstanceState != null) {
            mCurrentCategory =
                    savedInstanceState.getInt("mCurrentCategory");
            mSavedDetailsTorrentId =
                    savedInstanceState.getString("mSavedDetailsTorrentId");
        }

        /*Show the same category if restore from saved instance*/
        showCategory(mCurrentCategory, false);
        // Called unconditionally so the list is filled even when showCategory skipped reloading
        // because the category was unchanged.
        if (mOnHanldeTask != null) {
            mOnHanldeTask.onLoadTaskHistory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mCurrentCategory", mCurrentCategory);
        // Only the unique id of the torrent shown in details is saved, and only when one is shown.
        if (mCurrentViewTorrent != null) {
            outState.putString("mSavedDetailsTorrentId",
                    mCurrentViewTorrent.getUniqueID());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // With a retained instance this runs again after rotation, so the views are re-found while
        // the existing adapter and its torrents are reused.
        mMainView = inflater.inflate(R.layout.tasks_fragment, container, false);
        mMainView.setDrawingCacheEnabled(true);

        // Enable hardware drawing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from API 11, hence the version guard.
            mMainView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }


        mTaskListView = (ListView) mMainView.findViewById(R.id.task_list_id);
        mTipLayout = (RelativeLayout) mMainView.findViewById(R.id.task_tip_layout);
        mTaskTip = (TextView) mMainView.findViewById(R.id.task_tip);
        int ver = Build.VERSION.SDK_INT;

        // The adapter is built once, empty, with its checkbox mode taken from the static
        // mPrefShowMultiSelect; later views reattach the same adapter.
        if (mTorrentListAdpater == null) {
            ArrayList<Torrent> torrents = new ArrayList<Torrent>();
            mTorrentListAdpater = new TorrentListAdapter(mParentActivity, torrents,
                    mTorrentMoreActionlistener, mSelectChangedlistener);
            mTorrentListAdpater.setShowMultiSelect(mPrefShowMultiSelect);
        }

        mTaskListView.setAdapter(mTorrentListAdpater);

        return mMainView;
    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        // Records visibility so the frequent progress redraws are skipped while this fragment's
        // menu is hidden.
        mIsThisFragmentVisible = isVisible;
    }

    /**
     * Switch file filter to current select category.
     */
    public void updateTaskTip() {
        // Returns before the view exists. Both downloaded categories share one text, and an
        // unknown category leaves the text unchanged.
        if (mTaskTip == null) {
            return;
        }

        switch (mCurrentCategory) {
        case CATEGORY_ALL:
            mTaskTip.setText(R.string.all_tasks);
            break;
        case CATEGORY_DOWNLOADING:
            mTaskTip.setText(R.string.downloading_tasks);
            break;
        case CATEGORY_SEEDING:
            mTaskTip.setText(R.string.seeding_tasks);
            break;
        case CATEGORY_PAUSED:
            mTaskTip.setText(R.string.paused_tasks);
            break;
        case CATEGORY_DOWNLOADED:
        case CATEGORY_DOWNLOADED_SEEDING:
            mTaskTip.setText(R.string.downloaded_tasks);
            break;
        default:
            break;
        }
    }

    /**
     * Initialize quick actions bar.
     */
    private void initQuickActionsBar() {
        // Does nothing without a clicked torrent, so callers must set mClickingTorrent first.
        if (mClickingTorrent == null) {
            return;
        }
        if (puaseItem == null) {
            String puseStr = getResources().getString(R.string.pause_torrent);
            Drawable puseDr = getResources().getDrawable(R.drawable.icn_pause_normal_holo_dark);
            puaseItem = new ActionItem(MENU_PAUSE_ID, puseStr, puseDr);
        }

        if (resumeItem == null) {
            String resumeStr = getResources().getString(R.string.resume_torrent);
            Drawable resumeDr = getResources().getDrawable(R.drawable.icn_resume_normal_holo_dark);
            resumeItem = new ActionItem(MENU_RESUME_ID, resumeStr, resumeDr);
        }

        if (stopItem == null) {
            String stopStr = getResources().getString(R.string.stop_task);
            Drawable stopDr = getResources().getDrawable(R.drawable.ic_action_stop_task_holo_dark);
            stopItem = new ActionItem(MENU_STOP_ID, stopStr, stopDr);
        }

        if (reDownloadItem == null) {
            String reDownloadStr = getResources().getString(R.string.redownload);
            Drawable reDownlaodDr = getResources().getDrawable(R.drawable.icn_resume_normal_holo_dark);
            reDownloadItem = new ActionItem(MENU_REDOWNLOAD_ID, reDownloadStr, reDownlaodDr);
        }

        if (removeItem == null) {
            String removeStr = getResources().getString(R.string.remove_task);
            Drawable removeDr = getResources().getDrawable(R.drawable.ic_menu_cancel_holo_dark);
            removeItem = new ActionItem(MENU_REMOVE_ID, removeStr, removeDr);
        }

        if (removeAllItem == null) {
            String removeAllStr = getResources().getString(R.string.remove_task_files);
            Drawable removeAllDr = getResources().getDrawable(R.drawable.ic_menu_trash_holo_dark);
            removeAllItem = new ActionItem(MENU_REMOVE_DATA_ID, removeAllStr, removeAllDr);
        }

        if (forceRecheck == null) {
            String fecurechecStr = getResources().getString(R.string.force_torrecnt_recheck);
            Drawable fecurechecDr = getResources().getDrawable(R.drawable.ic_refresh_holo_dark);
            forceRecheck = new ActionItem(MENU_FROCE_RECHECK_ID, fecurechecStr, fecurechecDr);
        }

        if (shareMagnetLink == null) {
            String shareStr = getResources().getString(R.string.share_magnet_link);
            Drawable shareDr = getResources().getDrawable(R.drawable.ic_share_holo_dark);
            shareMagnetLink = new ActionItem(MENU_SHARE_MAGNET_LINK_ID, shareStr, shareDr);
        }

        // Bar theme follows the app theme.
        mQuickActionBar = new ToolActionBar(mParentActivity, 1,
                DroiDownloader.mPrefTheme == 1 ? 0 : 1);

        // Add items depend on torrent status.

        if (mClickingTorrent.canPause()) {
            // Pause and resume are exclusive; when a torrent can do both, only pause is offered.
            mQuickActionBar.addActionItem(puaseItem);
        } else if (mClickingTorrent.canResume()) {
            mQuickActionBar.addActionItem(resumeItem);
        }

        if (mClickingTorrent.canStop()) {
            mQuickActionBar.addActionItem(stopItem);
        }
        if (mClickingTorrent.canRedownload()) {
            mQuickActionBar.addActionItem(reDownloadItem);
        }
        // Both remove actions are offered for every task state.
        mQuickActionBar.addActionItem(removeItem);
        mQuickActionBar.addActionItem(removeAllItem);

        // Recheck and share appear only for non-HTTP tasks that are active. Unlike the context
        // menu, the bar has no reannounce item.
        if (!mClickingTorrent.isHttp()) {
            if (mClickingTorrent.isActive()) {
                mQuickActionBar.addActionItem(forceRecheck);
                mQuickActionBar.addActionItem(shareMagnetLink);
            }
        }

        // The single torrent is wrapped in a list so bar clicks reuse the same dispatcher as the
        // context menu and action mode.
        mQuickActionBar.setOnActionItemClickListener(new ToolActionBar.OnActionItemClickListener() {
            @Override
            public void onItemClick(ToolActionBar source, int pos, int actionId) {
                if (mClickingTorrent != null) {
                    List<Torrent> ts = new ArrayList<Torrent>();
                    ts.add(mClickingTorrent);
                    handleContextMenuClick(actionId, ts);
                }
            }
        });

        mQuickActionBar.setOnDismissListener(new ToolActionBar.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Remove a torrent from this category view.
     * @param t
     */
    public void removeTorrentfromView(Torrent t) {
        // Null input is ignored. If the removed torrent is the one shown in details, that
        // reference is dropped too.
        if (t == null) {
            return;
        }
        if (mCurrentViewTorrent != null) {
            if (mCurrentViewTorrent.equals(t)) {
                mCurrentViewTorrent = null;
            }
        }
        if (mTorrentListAdpater != null) {
            mTorrentListAdpater.remove(t);
        }
    }

    /**
     * Applies one progress report to the list. It looks the task up by unique id, then filters on
     * the raw status code before mapping it. Downloading drops 4, 5 and 8; seeding keeps only 5;
     * paused keeps only 8; downloaded keeps only 4; downloaded-seeding keeps 4 or 5; all keeps
     * everything. A filtered task is removed if present, never added if new, and null is returned.
     * For example, in the seeding view a report with status 8 removes the row and returns null.
     */
    public Torrent onDownloadProcess(String taskId, String Hash, String name, String savePath, int status,
                            long size, long downloaded, float percent, int seeds,
                            int peers, int downloadSpeed, int ETA, float ratio, int stLeft,
                            int errorRetry, int queueNumber) {
        Torrent ti = null;
        // An empty or null id cannot match any task, so nothing changes and null is returned.
        if (taskId == null || taskId.length() == 0) {
            return ti;
        }
        if (mTorrentListAdpater == null) {
            return ti;
        }

        /*Find existing torrent.*/
        for (int i = 0; i < mTorrentListAdpater.getCount(); i++) {
            Torrent t = mTorrentListAdpater.getItem(i);
            if (!t.getUniqueID().equals(taskId)) {
                continue;
            }
            ti = t;
            break;
        }


        if (mCurrentCategory == CATEGORY_DOWNLOADING &&
                (status == 4
                || status == 5
                || status == 8)) {
            removeTorrentfromView(ti);
            return null;
        } else if (mCurrentCategory == CATEGORY_SEEDING &&
                status != 5) {
            removeTorrentfromView(ti);
            return null;
        } else if (mCurrentCategory == CATEGORY_PAUSED &&
                status != 8) {
            removeTorrentfromView(ti);
            return null;
        } else if (mCurrentCategory == CATEGORY_DOWNLOADED &&
                status != 4) {
            removeTorrentfromView(ti);
            return null;
        } else if (mCurrentCategory == CATEGORY_DOWNLOADED_SEEDING &&
                status != 4 &&
                status != 5) {
            removeTorrentfromView(ti);
            return null;
        }

        // Creation time, used only when a new Torrent is built below.
        Date d = new Date();
        if (ti != null) {

            //Update torrent status.
            ti.updateTitle(name);
            TorrentStatus oldStatus = ti.getStatusCode();
            // The done amount is size times percent, with percent as a fraction
            // (onDownloadFinished passes 1.0f). For example, size 1000 and percent 0.25 give 250.
            // ETA fills two slots.
            ti.updateValues(TorrentStatus.mapLibTorrentCode(status),
                    seeds, peers, 0,
                    ETA,
                    ETA,
                    downloadSpeed,
                    (long) (size * percent),
                    downloaded,
                    size,
                    percent,
                    ratio,
                    stLeft,
                    errorRetry,
                    queueNumber);

            // Check sort status, if sort by status then sort again.
            if (mPrefSortSetting == TorrentsSortBy.Status &&
                    oldStatus != TorrentStatus.mapLibTorrentCode(status)) {
                // Re-sorts only when the mapped status changed under status sorting. Other sort
                // keys are re-applied only when chosen from the menu.
                sortTorrents(mTorrentListAdpater);
            }

        } else {
            ti = new Torrent(0,
                    taskId,
                    Hash,
                    name,
                    TorrentStatus.mapLibTorrentCode(status),
                    savePath,
                    seeds,
                    peers,
                    0,
                    ETA,
                    ETA,
                    downloadSpeed,
                    -1,
                    (long) (size * percent),
                    downloaded,
                    size,
                    percent,
                    0.0f,
                    name,
                    d,
                    ratio,
                    stLeft,
                    errorRetry);

            // New tasks are appended and then re-sorted only under status sorting, so other orders
            // leave them at the end until the user sorts again.
            mTorrentListAdpater.add(ti);
            if (mPrefSortSetting == TorrentsSortBy.Status) {
                sortTorrents(mTorrentListAdpater);
            }
        }
        return ti;
    }

    public void onDownloadFinished(String taskId, String Hash, String title,
            long size, String saveDir, String errorMessage, boolean endReason) {

        // endReason true is passed on as an error retry count of -1, and false as 0.
        int errorRetry = 0;
        if (endReason == true) {
            errorRetry = -1;
        }

        // Reuses the progress path with raw status 4, percent 1.0 and downloaded -1. The current
        // category's filter therefore still applies, so in the seeding view a finished task is
        // removed rather than updated.
        Torrent t = onDownloadProcess(taskId,
                Hash, title, saveDir,
                4,
                size, /*size*/
                (long)-1,
                1.0f,/*percent*/
                0,/*seeds*/
                0,/*peers*/
                0,/*downloadSpeed*/
                0,/*ETA*/
                0.0F,
                0,
                errorRetry,
                0);

        // The finish details are applied only when the task stayed in this view.
        if (t != null) {
            /*Update torrent status.*/
            t.updateValuesOnFinished(saveDir, errorMessage);
        }
    }

    /**
     * Only increments the matching task's retry counter. An unknown id finds nothing and changes
     * nothing.
     */
    public void onDownloadError(String taskId, String msg, boolean showFailedDialog) {
        //Increase error retry.
        if (mTorrentListAdpater == null) {
            return;
        }
        Torrent ti = null;
        for (int i = 0; i < mTorrentListAdpater.getCount(); i++) {
            Torrent t = mTorrentListAdpater.getItem(i);
            if (!t.getUniqueID().equals(taskId)) {
                continue;
            }
            ti = t;
            break;
        }
        if (ti != null) {
            ti.incErrorRetry();
        }
    }

    /**
     * Intended as the single redraw after a batch of onDownloadProcess calls, so per-task updates
     * don't each repaint the list.
     */
    public void onUpdateDownloadProcessFinished() {
        if (mTorrentListAdpater == null) {
            return;
        }
        if (!mIsThisFragmentVisible) {
            return;
        }
        mTorrentListAdpater.notifyDataSetChanged();
    }

    /**
     * Sort torrents according sort actions.
     * @param arrayAdapter
     */
    private void sortTorrents(TorrentListAdapter arrayAdapter) {
        // Sorts the adapter's items and hands the sorted list back through replace.
        // Collections.sort throws IllegalArgumentException when the comparator breaks its
        // contract; the error is then only logged and replace is skipped.
        if (arrayAdapter == null) {
            return;
        }
        List<Torrent> list = arrayAdapter.getAllItems();
        try {
            Collections.sort(list, new TorrentsComparator(mPrefSortSetting, mPrefSortReversed));
            arrayAdapter.replace(list);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void showSearchActivity() {
        Intent intent = new Intent();
        intent.setClass(mParentActivity, SearchActivity.class);
        this.startActivity(intent);
    }
    private void showFilesActivity() {
        Intent intent = new Intent();
        intent.setClass(mParentActivity, FilesActivity.class);
        this.startActivity(intent);
    }

    private void showRssActivity() {
        Intent intent = new Intent();
        intent.setClass(mParentActivity, RssActivity.class);
        this.startActivity(intent);
    }

    private void showDetailsActivity(Torrent torrent) {
        Intent intent = new Intent();
        // Passing the torrent as an extra requires Torrent to be Parcelable or Serializable. The
        // activity, not this fragment, starts it with request code 201, so the result reaches the
        // activity's onActivityResult.
        intent.putExtra("DETAILS_TORRENT", torrent);
        intent.setClass(mParentActivity, TaskDetailsActivity.class);
        mParentActivity.startActivityForResult(intent, 201);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (mTorrentListAdpater == null) {
            return;
        }

        // Falls back to the category number as the group id when no instance argument was
        // supplied, and keeps it from then on.
        if (mInstanceNumber == 0) {
            mInstanceNumber = mCurrentCategory;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row id is used as the adapter position.
        int click_pos = (int)info.id;
        Torrent t = mTorrentListAdpater.getItem(click_pos);
        if (t == null) {
            return;
        }

        // Add items depend on torrent status.
        if (t.canPause()) {
            // Offers the same choices as the quick action bar, plus reannounce for active non-HTTP
            // tasks. The group id lets onContextItemSelected recognise them.
            menu.add(mInstanceNumber, MENU_PAUSE_ID, 0 /*order*/, R.string.pause_torrent);
        } else if (t.canResume()) {
            menu.add(mInstanceNumber, MENU_RESUME_ID, 0 /*order*/, R.string.resume_torrent);
        }
        if (t.canStop()) {
            menu.add(mInstanceNumber, MENU_STOP_ID, 0 /*order*/, R.string.stop_task);
        }
        if (t.canRedownload()) {
            menu.add(mInstanceNumber, MENU_REDOWNLOAD_ID, 0 /*order*/, R.string.redownload);
        }
        menu.add(mInstanceNumber, MENU_REMOVE_ID, 0 /*order*/, R.string.remove_task);
        menu.add(mInstanceNumber, MENU_REMOVE_DATA_ID, 0 /*order*/, R.string.remove_task_files);

        if (!t.isHttp()) {
            if (t.isActive()) {
                menu.add(mInstanceNumber, MENU_FROCE_RECHECK_ID, 0, R.string.force_torrecnt_recheck);
                menu.add(mInstanceNumber, MENU_REANOUNCE_ID, 0, R.string.reanounce);
                menu.add(mInstanceNumber, MENU_SHARE_MAGNET_LINK_ID, 0, R.string.share_magnet_link);
            }
        }
    }

    /**
     * Shared dispatcher for the context menu, quick bar and action mode. It returns true for every
     * known id even when no host is set or nothing was done. Redownload and share act only on a
     * single-item list, so with three rows selected a share request does nothing.
     */
    private boolean handleContextMenuClick(int id, List<Torrent> ts) {
        switch (id) {
        case MENU_PAUSE_ID:
            if (mOnHanldeTask != null) {
                mOnHanldeTask.onPauseResumeTask(ts, true);
            }
            return true;
        case MENU_RESUME_ID:
            if (mOnHanldeTask != null) {
                mOnHanldeTask.onPauseResumeTask(ts, false);
            }
            return true;
        case MENU_STOP_ID:
            if (mOnHanldeTask != null) {
                mOnHanldeTask.onStopTask(ts);
            }
            return true;
        case MENU_REDOWNLOAD_ID:
            if (ts.size() == 1) {
                Torrent tt = ts.get(0);
                if (mOnHanldeTask != null) {
                    mOnHanldeTask.onReDownloadTask(tt);
                }
            }
            return true;
        case MENU_REMOVE_ID:
            if (mOnHanldeTask != null) {
                mOnHanldeTask.onDeleteTask(ts);
            }
            return true;
        case MENU_REMOVE_DATA_ID:
            if (mOnHanldeTask != null) {
                mOnHanldeTask.onRemoveTaskAndFile(ts);
            }
            return true;
        case MENU_FROCE_RECHECK_ID:
            if (mOnHanldeTask != null) {
                mOnHanldeTask.onForceRecheck(ts);
            }
            return true;
        case MENU_REANOUNCE_ID:
            if (mOnHanldeTask != null) {
                mOnHanldeTask.onReannounce(ts);
            }
            return true;
        case MENU_SHARE_MAGNET_LINK_ID:
            if (mOnHanldeTask != null && ts.size() == 1) {
                Torrent tt = ts.get(0);
                mOnHanldeTask.onShareMagnetLink(tt);
            }
            return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Each fragment receives every context item click, so items from another group are left
        // for the other fragment.
        if (item.getGroupId() != mInstanceNumber) {
            return false;
        }

        final int minItem = MENU_PAUSE_ID;
        final int maxItem = MENU_SHARE_MAGNET_LINK_ID;
        int id = item.getItemId();

        if (id >= minItem && id <= maxItem) {
            if (mTorrentListAdpater != null) {
                Torrent t = null;
                try {
                    // A stale row id after the list shrank is caught here and treated as no
                    // torrent.
                    t = mTorrentListAdpater.getItem((int)info.id);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                if (t != null) {
                    List<Torrent> ts = new ArrayList<Torrent>();
                    ts.add(t);
                    if (handleContextMenuClick(item.getItemId(), ts)) {
                        return true;
                    }
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each item's id doubles as its order: add task 10, search 11, files 12 and RSS 13.
        MenuItem item = menu.add(11, 11,
                11, R.string.search);
        item.setIcon(R.drawable.ic_search_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(0, 10,
                10,
                    R.string.add_task);
        item.setIcon(R.drawable.ic_menu_add_task_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(12, 12,
                12, R.string.files_label);
        item.setIcon(R.drawable.ic_folder_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(13, 13,
                13, R.string.pref_rss_settings);
        item.setIcon(R.drawable.ic_rss_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //Add sort submenu.
        SubMenu sub = menu.addSubMenu(0, 30, 30,
                R.string.sort_torrents);
        sub.add(0 /*setGroupId*/, 31,
                0, getString(R.string.normal_sort) + getString(R.string.sort_by_alpha));
        sub.add(0 /*setGroupId*/, 33,
                0, getString(R.string.normal_sort) + getString(R.string.sort_by_progress));
        sub.add(0 /*setGroupId*/, 39,
                0, getString(R.string.normal_sort) + getString(R.string.sort_by_size));
        sub.add(0 /*setGroupId*/, 38,
                0, getString(R.string.normal_sort) + getString(R.string.sort_by_speed));
        sub.add(0 /*setGroupId*/, 32,
                0, getString(R.string.normal_sort) + getString(R.string.sort_by_status));
        sub.add(0 /*setGroupId*/, 40,
                0, getString(R.string.reverse_sort) + getString(R.string.sort_by_alpha));
        sub.add(0 /*setGroupId*/, 42,
                0, getString(R.string.reverse_sort) + getString(R.string.sort_by_progress));
        sub.add(0 /*setGroupId*/, 48,
                0, getString(R.string.reverse_sort) + getString(R.string.sort_by_size));
        sub.add(0 /*setGroupId*/, 47,
                0, getString(R.string.reverse_sort) + getString(R.string.sort_by_speed));
        sub.add(0 /*setGroupId*/, 41,
                0, getString(R.string.reverse_sort) + getString(R.string.sort_by_status));

        MenuItem sub_item = sub.getItem();
        sub_item.setIcon(R.drawable.ic_sort_holo_dark);
        sub_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Multi-select toggle, id 50, handled in onOptionsItemSelected.
        item = menu.add(0, 50,
                50,
                R.string.multi_select);
        item.setIcon(R.drawable.ic_select_all_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only ids 10 to 52 are handled. Sort choices only set the two preference fields here; the
        // re-sort happens after the switch.
        final int minMenuItem = 10;
        final int maxMenuItem = 52;
        int id = item.getItemId();
        if (id >= minMenuItem && id <= maxMenuItem) {
            switch (id) {
            case 6:
                showCategory(CATEGORY_DOWNLOADED_SEEDING, true);
                break;
            case 10:
                showAddTaskFragment(null, null);
                break;
            case 11:
                showSearchActivity();
                break;
            case 12:
                showFilesActivity();
                break;
            case 13:
                showRssActivity();
                break;
            case 21:
                showCategory(CATEGORY_ALL, true);
                break;
            case 22:
                showCategory(CATEGORY_DOWNLOADING, true);
                break;
            case 23:
                showCategory(CATEGORY_SEEDING, true);
                break;
            case 24:
                showCategory(CATEGORY_PAUSED, true);
                break;
            case 25:
                showCategory(CATEGORY_DOWNLOADED, true);
                break;
            case 31:
                mPrefSortSetting = TorrentsSortBy.Alphanumeric;
                mPrefSortReversed = false;
                break;
            case 32:
                mPrefSortSetting = TorrentsSortBy.Status;
                mPrefSortReversed = false;
                break;
            case 33:
                mPrefSortSetting = TorrentsSortBy.PartDone;
                mPrefSortReversed = false;
                break;
            case 38:
                mPrefSortSetting = TorrentsSortBy.DownloadSpeed;
                mPrefSortReversed = false;
                break;
            case 39:
                mPrefSortSetting = TorrentsSortBy.TotalSize;
                mPrefSortReversed = false;
                break;
            case 40:
                mPrefSortSetting = TorrentsSortBy.Alphanumeric;
                mPrefSortReversed = true;
                break;
            case 41:
                mPrefSortSetting = TorrentsSortBy.Status;
                mPrefSortReversed = true;
                break;
            case 42:
                mPrefSortSetting = TorrentsSortBy.PartDone;
                mPrefSortReversed = true;
                break;
            case 47:
                mPrefSortSetting = TorrentsSortBy.DownloadSpeed;
                mPrefSortReversed = true;
                break;
            case 48:
                mPrefSortSetting = TorrentsSortBy.TotalSize;
                mPrefSortReversed = true;
                break;
            case 50:
                if (mTorrentListAdpater != null) {

                    // Later presses with checkboxes showing either clear a non-empty selection or,
                    // if nothing is selected, hide the checkboxes. Hiding also updates the static
                    // preference and tells the host.
                    if (mTorrentListAdpater.getShowMultiSelect() == true
                            && mFirstMultiSelect == false) {
                        List<Torrent> ts = mTorrentListAdpater.getSelected();
                        if (ts != null && ts.size() > 0) {
                            mTorrentListAdpater.clearSelection();
                        } else {
                            mTorrentListAdpater.setShowMultiSelect(false);
                            mPrefShowMultiSelect = false;
                            if (mOnHanldeTask != null) {
                                mOnHanldeTask.onMultiSelectStateChanged(this, mPrefShowMultiSelect);
                            }
                        }
                    } else {
                        // Shows checkboxes, records the preference, tells the host and selects
                        // every row. Only the final checkItem call passes true as its third
                        // argument.
                        mTorrentListAdpater.setShowMultiSelect(true);
                        mPrefShowMultiSelect = true;
                        if (mOnHanldeTask != null) {
                            mOnHanldeTask.onMultiSelectStateChanged(this, mPrefShowMultiSelect);
                        }

                        mFirstMultiSelect = false;
                        //select all items.
                        for (int i = 0; i < mTorrentListAdpater.getCount(); i++) {
                            if (i == mTorrentListAdpater.getCount() - 1) {
                                mTorrentListAdpater.checkItem(mTorrentListAdpater.getItem(i), true, true);
                            } else {
                                mTorrentListAdpater.checkItem(mTorrentListAdpater.getItem(i), true, false);
                            }
                        }
                    }
                    onUpdateDownloadProcessFinished();
                }
                break;
                default:
                    break;
            }

            // The tip is refreshed here only for ids 20 and 21 on non-tablet layouts.
            if (id >= 20 &&
                    id <= 21 && !DroiDownloader.mIsTablet) {
                updateTaskTip();
            }
            // Covers the sort submenu id 30 and all sort choices up to 48, re-sorting with the new
            // settings and redrawing.
            if (id >= 30 &&
                    id <= 48) {
                sortTorrents(mTorrentListAdpater);
                onUpdateDownloadProcessFinished();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Show or refresh AddTaskDialogFragment().
     */
    public boolean showAddTaskFragment(String link, String name) {

        // Remove the previous dialog with this tag, if any.
        FragmentTransaction ft =
                mParentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev =
                mParentActivity.getSupportFragmentManager()
                .findFragmentByTag("TasksFragment_AddTaskFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AddTaskFragment taskFragment = AddTaskFragment.newInstance();
        taskFragment.initLinkAndName(link, name);
        try {
            // show throws IllegalStateException if the transaction is committed after the activity
            // saved its state; that case is logged and the dialog is not shown. The method returns
            // true either way.
            taskFragment.show(ft, "TasksFragment_AddTaskFragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Callback to handle tasks option menu clicks.
     */
    public interface OnHandleTask {

        /**
         * Load task history.
         */
        void onLoadTaskHistory();
        boolean shouldShowTasksOptionMenus();
        void onSwitchToTaskCategory(int id);

        void onMultiSelectStateChanged(TasksFragment mThis, boolean state);

        /*Torrent operations.*/
        void onPauseResumeTask(List<Torrent> torrents, boolean pause);
        void onStopTask(List<Torrent> torrents);
        void onReDownloadTask(Torrent torrent);
        void onDeleteTask(List<Torrent> torrents);
        void onRemoveTaskAndFile(List<Torrent> torrents);
        void onForceRecheck(List<Torrent> torrents);
        void onReannounce(List<Torrent> torrents);
        void onShareMagnetLink(Torrent torrent);
        // Task details
        void onViewTaskDetails(Torrent t);
        int getDefaultTaskCategory();
    }

    /**
     * Remove torrent selections.
     */
    public void clearSelection() {
        // Clears the details torrent, tells the host to show no details, removes the highlight and
        // redraws if visible.
        mCurrentViewTorrent = null;
        if (mOnHanldeTask != null) {
            mOnHanldeTask.onViewTaskDetails(null);
        }
        if (mTorrentListAdpater != null) {
            mTorrentListAdpater.setHighLightTorrent(null);
        }
        onUpdateDownloadProcessFinished();
    }

    public Torrent getCurrentViewTorrent() {
        return mCurrentViewTorrent;
    }

    private void handleViewTaskDetails(int position) {
        // Records the clicked torrent as the one in details, so onSaveInstanceState saves its id,
        // before opening the details activity.
        if (position >= 0) {
            Torrent t = mTorrentListAdpater.getItem(position);
            mCurrentViewTorrent = t;

            if (t != null) {
                showDetailsActivity(t);
            }
        }
    }

    private void initListViewClickHandler() {
        if (mTaskListView == null) {
            return;
        }
        mTaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int id,
                    long arg3) {
                handleViewTaskDetails(id);
            }
        });
    }

    public void refreshViewTorrent() {
        if (mOnHanldeTask != null) {
            if (mCurrentViewTorrent != null) {
                // Re-sends the current details torrent to the host; with none shown, nothing is
                // sent.
                mOnHanldeTask.onViewTaskDetails(mCurrentViewTorrent);
            }
        }
    }

    public void clearView() {
        if (mTorrentListAdpater != null) {
            mTorrentListAdpater.clear();
        }
    }

    public void showCategory(int id, boolean fromUser) {
        switch (id) {
        case CATEGORY_ALL:
        case CATEGORY_DOWNLOADING:
        case CATEGORY_SEEDING:
        case CATEGORY_PAUSED:
        case CATEGORY_DOWNLOADED:
        case CATEGORY_DOWNLOADED_SEEDING:

            // A programmatic switch to the current category only refreshes the tip, while a user
            // choice always reloads, even for the same category.
            if (fromUser != true) {
                if (mCurrentCategory == id) {
                    break;
                }
            }
            mCurrentCategory = id;

            // The list is cleared and history reloaded only when both host and adapter exist, but
            // the category field changes regardless. An unknown id only refreshes the tip.
            mCurrentViewTorrent = null;
            if (mOnHanldeTask != null) {
                if (mTorrentListAdpater != null) {
                    mTorrentListAdpater.clear();
                    mOnHanldeTask.onViewTaskDetails(null);
                    mOnHanldeTask.onLoadTaskHistory();
                }
            }
            break;
        default:
            break;
        }
        updateTaskTip();
    }

    public int getCurrentCategory() {
        return mCurrentCategory;
    }

    /**
     * Static, so the checkbox preference is shared by every instance and set by the host or the
     * multi-select option.
     */
    private static boolean mPrefShowMultiSelect;
    public static void setPrefShowMultiSelect(boolean value) {
        mPrefShowMultiSelect = value;
    }
    public static boolean getPrefShowMultiSelect() {
        return mPrefShowMultiSelect;
    }

    public void setMultiSelectState(boolean value) {
        if (mTorrentListAdpater != null) {
            // Returns early when the mode already matches, avoiding a needless redraw.
            if (value == mTorrentListAdpater.getShowMultiSelect()) {
                return;
            }
            mTorrentListAdpater.setShowMultiSelect(value);
            mTorrentListAdpater.notifyDataSetChanged();
        }
    }

    /**
     * Left empty so the options menu is not changed before it is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    /**
     * Callback for the multi-select action mode. Its items act on every selected torrent at once;
     * share is not offered here.
     */
    private final class AnActionModeOfTasks implements android.support.v7.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // The menu is cleared before rebuilding so repeated prepare calls don't duplicate
            // items.
            menu.clear();

            menu.add(0 /*group*/, MENU_PAUSE_ID, 0 /*order*/, R.string.pause_torrent)
                .setIcon(R.drawable.ic_media_pause)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(0 /*group*/, MENU_RESUME_ID, 0 /*order*/, R.string.resume_torrent)
                .setIcon(R.drawable.ic_media_play)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(0 /*group*/, MENU_REMOVE_ID, 0 /*order*/, R.string.remove_task)
                .setIcon(R.drawable.ic_menu_close_clear_cancel)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0 /*group*/, MENU_REMOVE_DATA_ID, 0 /*order*/, R.string.remove_task_files)
                .setIcon(R.drawable.ic_menu_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, MENU_FROCE_RECHECK_ID, 0, R.string.force_torrecnt_recheck)
                .setIcon(R.drawable.ic_menu_rotate)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, MENU_REANOUNCE_ID, 0, R.string.reanounce).setIcon(R.drawable.ic_fmt_bt_holo_light)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            // Any click, even outside the task id range, still clears the selection, redraws and
            // closes the mode.
            if (item.getItemId() >= MENU_PAUSE_ID && item.getItemId() <= MENU_SHARE_MAGNET_LINK_ID) {
                if (mTorrentListAdpater != null) {
                    List<Torrent> ts = mTorrentListAdpater.getSelected();
                    handleContextMenuClick(item.getItemId(), ts);
                }
            }
            if (mTorrentListAdpater != null) {
                mTorrentListAdpater.clearSelection();
                onUpdateDownloadProcessFinished();
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Resetting the field lets the next selection start a fresh action mode.
            if (mTaskActionMode != null) {
                mTaskActionMode = null;
            }
        }
    }
}
