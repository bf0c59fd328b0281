/*
 * Shows a fixed list of six shortcut folders and, on a tap, sends the matching path to the
 * FileBrowserFragment found under the tag "FileBrowserFragment" in the parent activity, which
 * lists it on its own background thread. The entries are built in onActivityCreated as action
 * items whose ids are the INDEX_FOLDER_ constants, and onListItemClick maps each id back to a
 * path. The tapped row is marked checked and its position is saved with the instance state.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.TorvoVio.QuickActionsLib.ActionItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileIndexFragment extends ListFragment {
    private static String TAG = "FileIndexFragment";
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private FragmentActivity mParentActivity = null;
    private OnSwitchFolder mOnSwitchFolder = null;
    private IndexListAdapter mIndexListAdapter = null;    
    private int mCurCheckPosition = 0;
    private List<File> mDownloadFolders = null;    
    
    
    /**
     * Action ids of the shortcut entries; onListItemClick compares against these, not against list
     * positions, though the entries are added in the same order.
     */
    private static final int INDEX_FOLDER_ROOT = 0;                  
    private static final int INDEX_FOLDER_MNT = 1;
    private static final int INDEX_FOLDER_SDCARD = 2;    
    private static final int INDEX_FOLDER_DOWNLOAD = 3;
    private static final int INDEX_FOLDER_MUSIC = 4;
    private static final int INDEX_FOLDER_MOVIES = 5;    
    
    static FileIndexFragment newInstance(Activity activity) {
        FileIndexFragment f = new FileIndexFragment();
        return f;
    }
    
    public interface OnSwitchFolder {
        void onSwitchFolder(String path);
    }
    
    /**
     * The context must be a FragmentActivity, since SwitchToFolder uses its support fragment
     * manager to find the browser.
     */
    @Override 
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mParentActivity = (FragmentActivity)activity;
    }
    
    /**
     * Builds the six entries (root, /mnt, external storage, downloads, music and movies), all with
     * the same folder icon; labels other than the root come from string resources.
     */
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {        
        super.onActivityCreated(savedInstanceState);
        List<ActionItem> indexActionList = new ArrayList<ActionItem>();
        ActionItem action_root = new ActionItem(INDEX_FOLDER_ROOT, "/", getResources().getDrawable(R.drawable.ic_folder_holo_light));
        ActionItem action_mnt = new ActionItem(INDEX_FOLDER_MNT, getString(R.string.mnt_folder), getResources().getDrawable(R.drawable.ic_folder_holo_light));
        ActionItem action_sdcard = new ActionItem(INDEX_FOLDER_SDCARD, getString(R.string.sdcard_folder), getResources().getDrawable(R.drawable.ic_folder_holo_light));
        ActionItem action_Download = new ActionItem(INDEX_FOLDER_DOWNLOAD, getString(R.string.download_folder), getResources().getDrawable(R.drawable.ic_folder_holo_light));
        ActionItem action_Music = new ActionItem(INDEX_FOLDER_MUSIC, getString(R.string.music_folder), getResources().getDrawable(R.drawable.ic_folder_holo_light));
        ActionItem action_Movies = new ActionItem(INDEX_FOLDER_MOVIES, getString(R.string.movies_folder), getResources().getDrawable(R.drawable.ic_folder_holo_light));
        indexActionList.add(action_root);
        indexActionList.add(action_mnt);
        indexActionList.add(action_sdcard);
        indexActionList.add(action_Download);
        indexActionList.add(action_Music);
        indexActionList.add(action_Movies);
        mIndexListAdapter = new IndexListAdapter(getActivity(), indexActionList);
        setListAdapter(mIndexListAdapter);
    }

    @Override 
    public void onSaveInstanceState(Bundle outState) { 
        super.onSaveInstanceState(outState);
        outState.putInt("mCurCheckPosition", mCurCheckPosition);               
    }
    @Override 
    public void onListItemClick(ListView l, View v, int position, long id) {
        getListView().setItemChecked(position, true);
        mCurCheckPosition = position;
        ActionItem actionItem = null;
        if(mIndexListAdapter != null) {
            actionItem = mIndexListAdapter.getItem(position);
            if(actionItem == null) {
                return;
            }
            if(actionItem.getActionId() == INDEX_FOLDER_ROOT) {
                SwitchToFolder("/");
            } else if(actionItem.getActionId() == INDEX_FOLDER_MNT) {
                SwitchToFolder("/mnt");
            } else if(actionItem.getActionId() == INDEX_FOLDER_SDCARD) {
                SwitchToFolder(MyUtils.getExternalDir(false));
            } else if(actionItem.getActionId() == INDEX_FOLDER_DOWNLOAD) {
                // This path and the two below are the string from MyUtils.getExternalDir(true)
                // followed directly by the standard directory name, with no separator added here,
                // so that string has to end with one.
                SwitchToFolder(MyUtils.getExternalDir(true) + Environment.DIRECTORY_DOWNLOADS);
            } else if(actionItem.getActionId() == INDEX_FOLDER_MUSIC) {
                SwitchToFolder(MyUtils.getExternalDir(true) + Environment.DIRECTORY_MUSIC);
            } else if(actionItem.getActionId() == INDEX_FOLDER_MOVIES) {
                SwitchToFolder(MyUtils.getExternalDir(true) + Environment.DIRECTORY_MOVIES);
            }
        }        
    }    
    
    /**
     * Does nothing when no fragment carries the browser tag. The browser refuses the request with
     * a busy toast while a listing runs, and keeps its folder when the path is not an existing
     * directory.
     */
    private void SwitchToFolder(String path) {
        Fragment fileBrowserFragment = mParentActivity.getSupportFragmentManager().findFragmentByTag("FileBrowserFragment");
        if(fileBrowserFragment != null) {    
            ((FileBrowserFragment)fileBrowserFragment).refreshFilesViewInThread(path);
        }
    }
    
}
