/*
 * Dialog that takes an engine URL or a local file path and hands it to the host activity. The text
 * field is filled from a link given to initLink or from saved state. The browse button opens a
 * FilePickerFragment whose path-changed listener writes the chosen path into that field. Import
 * rejects empty text with a toast; otherwise it calls OnImportEngines on the host, if the host
 * implements ImportEngines, and dismisses. Cancel only dismisses. After recreation, an existing
 * picker is found by tag and given this instance's listener again.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class InputImportUrlFragment extends DialogFragment 
{
	private static String TAG = "AddRssFragment";
	
    private View mMainView = null;
    AppCompatActivity mParentActivity = null;
    
    /**
     * Initial text for the field. It is saved under "mHttpLink" and read back in onCreateView;
     * null becomes an empty string before use.
     */
    private String mHttpLink = null;
    private EditText	mHttpLinkView = null;	// to handle the input of the link
    /**
     * Stays null when the host does not implement ImportEngines, and the import button then only
     * dismisses.
     */
    ImportEngines mImportEnginesHandler = null;
    
    // The handler to the File Picker Select path
    FilePickerFragment.OnSelectPathChanged mPathChangedListener = 
    		new FilePickerFragment.OnSelectPathChanged() {
			@Override
			public void onSelectPathChanged(String newPath)
			{
				// Set the new path in the edit control
				mHttpLinkView.setText(newPath);
			}
	};
	
	private FilePickerFragment mLocalFilePicker = null;
	
	static InputImportUrlFragment newInstance()
	{
		InputImportUrlFragment f = new InputImportUrlFragment();
        return f;
	}
	
	/**
	 * Only takes effect if called before onCreateView, because the link is copied into the text
	 * field there.
	 */
	public void initLink(String szLink)
	{
		mHttpLink = szLink;
	}
	
	@Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mParentActivity = (AppCompatActivity) activity;
		
        ImportEngines attachedEngine = null;
		// The cast is wrapped so a host without the interface leaves the handler null instead of
		// failing attach.
		try {
			attachedEngine = (ImportEngines) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		if(attachedEngine != null) {
			mImportEnginesHandler = attachedEngine;
		}
    }

    /**
     * Implemented by the host to receive the link the user confirms.
     */
    public interface ImportEngines {
        public void OnImportEngines(String szUrl);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle b)
    {
    	super.onSaveInstanceState(b);
    	b.putString("mHttpLink", mHttpLink);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	if(savedInstanceState != null)
    	{
    		mHttpLink = savedInstanceState.getString("mHttpLink");
    		
    		// The picker is its own fragment and survives recreation. Its listener belonged to the
    		// old dialog instance, so it is pointed at this instance's listener.
    		Fragment oFragment = mParentActivity.getSupportFragmentManager().findFragmentByTag("ImportEngine_FilePickerFragment");
    		if(oFragment != null)
    		{
    			mLocalFilePicker = (FilePickerFragment) oFragment;
    			// Set the select file changed listener
    			mLocalFilePicker.setSelectChangedListener(mPathChangedListener);
    		}
    	}
    	
    	getDialog().setTitle(R.string.import_engines);
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.input_import_url_dlg, container, false);
        
        initCtrlHandlers();
        
        return mMainView;
    }

	private boolean showBrowseLocalDialogFragment()
    {
        // Any earlier picker with the same tag is removed in the same transaction. The back stack
        // entry lets Back close the picker and return to this dialog.
        FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("ImportEngine_FilePickerFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        mLocalFilePicker = FilePickerFragment.newInstance();
        mLocalFilePicker.setSelectChangedListener(mPathChangedListener);
        
        try {
			// show commits the transaction. If that throws IllegalStateException no picker
			// appears, and the method returns true either way.
			mLocalFilePicker.show(ft, "ImportEngine_FilePickerFragment");
		} catch (IllegalStateException e) {
		}
        return true;
    }

    private void initCtrlHandlers() 
    {
        // Nothing can be wired before the layout has been inflated.
        if(mMainView == null)
            return;
        
        if(mHttpLink == null)
            mHttpLink = "";

     // The edit text ctrl
		mHttpLinkView = (EditText)mMainView.findViewById(R.id.engine_url_link_id);
		mHttpLinkView.setText(mHttpLink);
			
		// The browse local engine url
        Button btnBrowseEngineUrl = (Button) mMainView.findViewById(R.id.browse_local_engine_url);
        btnBrowseEngineUrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				showBrowseLocalDialogFragment();
			}
		});
        
        Button btnOnlineHelp = (Button) mMainView.findViewById(R.id.engine_online_help_id);
        btnOnlineHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the help page in a browser. If starting the activity throws, nothing
				// happens.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloader-help.example/torrent_engine.html"));
        		try {
					startActivity(browserIntent);
				} catch (Exception e) {

				}
			}
		});
        
        // The import link button
        Button importDlgButton = (Button) mMainView.findViewById(R.id.import_id);
        importDlgButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the current text, so both typed edits and a path set by the picker are
				// used.
				String szNewHttpLink = mHttpLinkView.getText().toString();
				// Empty input shows a toast and returns early, leaving the dialog open.
				if(szNewHttpLink == null || szNewHttpLink.length() == 0)
				{
					Toast.makeText(mParentActivity, getString(R.string.url_not_valid), Toast.LENGTH_SHORT).show();
	                return;
				}
				
				if(mImportEnginesHandler != null) {
					mImportEnginesHandler.OnImportEngines(szNewHttpLink);
				}
				
				try {
					// getDialog can return null when the fragment is not shown as a dialog; the
					// catch covers that.
					getDialog().dismiss();
				} catch (NullPointerException e) {
				}
			}
		});
        
        // The Cancel button
        Button cancelDlgButton = (Button) mMainView.findViewById(R.id.cancel_id);
        cancelDlgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getDialog().dismiss();
				} catch (NullPointerException e) {
					
				}
			}
		});

    }
}
