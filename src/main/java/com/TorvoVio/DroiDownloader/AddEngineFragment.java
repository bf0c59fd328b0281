/*
 * Shows a dialog for adding, editing or deleting one stored search engine through MyDbAdapter. The
 * caller may pass the engine to edit through initArguments before the view is built.
 * initCtrlHandlers then fills the fields from that engine, or starts a blank SearchEngine if none
 * was passed. Save checks the name and link, copies the fields into the engine, and then creates
 * or updates a row depending on whether the engine has a key. Delete asks for confirmation first
 * and then removes the row. After a save or a delete, a host activity that implements
 * GetEngineParameters is told through editEngineDone, and the dialog is dismissed.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.mydb.EngineDbItem;
import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.search.SearchEngine;

import java.util.ArrayList;

public class AddEngineFragment extends DialogFragment
{
    private static String TAG = "AddEngineFragment";
    private View mMainView = null;
    /**
     * Host activity captured in onAttach; it serves as the Context for the database adapter, the
     * toasts and the delete confirmation dialog.
     */
    Activity mParentActivity = null;

    /**
     * Engine whose values the form shows and writes back on save; the delete and cancel handlers
     * set it to null.
     */
    private SearchEngine mEditingEngine = null;

    private EditText mEngineNameView = null;
    private EditText mEngineLinkView = null;
    private CheckBox mIsRssCheckbox = null;
    private EditText mElementTitletView = null;
    private EditText mElementTorrentLinkView = null;
    private EditText mElementSizeLinkView = null;
    private EditText mElementPeersLinkView = null;
    private EditText mElementSeedersView = null;
    private EditText mElementMagnetlinkView = null;

    /**
     * Stays null when the host activity does not implement GetEngineParameters, in which case save
     * and delete skip the editEngineDone notification.
     */
    private GetEngineParameters mGetEngineParameters = null;

    /**
     * Contract a host activity may implement; within this class only editEngineDone is ever
     * called.
     */
    public interface GetEngineParameters {
        String getDefaultEngineName();
        String getDefaultEngineLink();
        void   editEngineDone();
    }

    /**
     * Engines loaded from the database on the first call to getLinkFromEngine; once loaded, the
     * list is reused and not refreshed.
     */
    ArrayList<EngineDbItem> mEngineList = null;

    /**
     * Creates a fragment with no engine set; initArguments supplies one when an existing engine is
     * to be edited.
     */
    static AddEngineFragment newInstance() {
        AddEngineFragment f = new AddEngineFragment();
        return f;
    }

    /**
     * Must be called before onCreateView, because initCtrlHandlers reads mEditingEngine to fill
     * the form; passing null, or never calling this, makes the dialog add a new engine.
     */
    public void initArguments(SearchEngine searchEngine) {
        mEditingEngine = searchEngine;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mParentActivity = activity;
        GetEngineParameters getEngineParam = null;

        // The cast throws ClassCastException when the activity does not implement the interface;
        // the trace is printed and the callback field is left unset.
        try
        {
          getEngineParam = (GetEngineParameters)activity;
        }
        catch (ClassCastException e)
        {
          e.printStackTrace();
        }

        if (getEngineParam != null)
        {
          mGetEngineParameters = getEngineParam;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        getDialog().setTitle(R.string.edit_engine);

        mMainView = inflater.inflate(R.layout.add_engine, container, false);
        // Must run after inflation, since every control is looked up inside mMainView.
        initCtrlHandlers();

        return mMainView;
    }

    /**
     * The element-name fields only apply to RSS engines, so they are editable only while the
     * checkbox is checked; the save handler likewise reads them only in that case.
     */
    private void updateControlStatus() {
        if (mIsRssCheckbox.isChecked())
        {
            mElementTitletView.setEnabled(true);
            mElementTorrentLinkView.setEnabled(true);
            mElementSizeLinkView.setEnabled(true);
            mElementPeersLinkView.setEnabled(true);
            mElementSeedersView.setEnabled(true);
            mElementMagnetlinkView.setEnabled(true);            
        }
        else
        {
            mElementTitletView.setEnabled(false);
            mElementTorrentLinkView.setEnabled(false);
            mElementSizeLinkView.setEnabled(false);
            mElementPeersLinkView.setEnabled(false);
            mElementSeedersView.setEnabled(false);
            mElementMagnetlinkView.setEnabled(false);
        }
    }

    /**
     * Returns the stored search link at index with defaultSearch substituted for %s by
     * String.format, e.g. "find?q=%s" with "ubuntu" gives "find?q=ubuntu"; returns null when the
     * list could not be loaded or index is not below its size.
     */
    private String getLinkFromEngine(int index, String defaultSearch)
    {
        // The database is queried only while the list is null; if open fails, the list stays null
        // and the next call tries again.
        if (mEngineList == null) {

        MyDbAdapter adapter = new MyDbAdapter(mParentActivity);

        if (adapter.open()) {
            mEngineList = adapter.fetchEngines();
            adapter.close();
        }
        }
        
        if (mEngineList != null && index < mEngineList.size())
        {
            return String.format(mEngineList.get(index)._searchLink, defaultSearch);
        }

        return null;
    }

    private void initCtrlHandlers() {
        if (mMainView == null) {
            return;
        }

        mEngineNameView = (EditText)mMainView.findViewById(R.id.engine_name_id);

        mEngineLinkView = (EditText)mMainView.findViewById(R.id.engine_link_id);
        mIsRssCheckbox = (CheckBox)mMainView.findViewById(R.id.is_rss_engine_id);
        mElementTitletView = (EditText)mMainView.findViewById(R.id.element_title_name_id);
        mElementTorrentLinkView = (EditText)mMainView.findViewById(R.id.element_link_name_id);
        mElementSizeLinkView = (EditText)mMainView.findViewById(R.id.element_size_name_id);

        mElementPeersLinkView = (EditText)mMainView.findViewById(R.id.element_peers_name_id);
        mElementSeedersView = (EditText)mMainView.findViewById(R.id.element_seeders_name_id);
        mElementMagnetlinkView = (EditText)mMainView.findViewById(R.id.element_magnetlink_name_id);

        // Without an engine to edit, a blank SearchEngine with no key is used, so saving creates a
        // new row and the delete button is disabled further down.
        if (mEditingEngine == null)
        {
            mEditingEngine = new SearchEngine();
        }
        else
        {
            mEngineNameView.setText(mEditingEngine._name);
            mEngineLinkView.setText(mEditingEngine._searchLink);
            // _isRss is stored as an int, and only the value 1 counts as RSS.
            mIsRssCheckbox.setChecked(mEditingEngine._isRss == 1? true: false);

            mElementTitletView.setText(mEditingEngine._titleElement);
            mElementTorrentLinkView.setText(mEditingEngine._torrentElement);
            mElementSizeLinkView.setText(mEditingEngine._sizeElement);
            mElementPeersLinkView.setText(mEditingEngine._leechersElement);
            mElementSeedersView.setText(mEditingEngine._seedersElement);
            mElementMagnetlinkView.setText(mEditingEngine._magnetElement);
        }

        // Brings the enabled state in line with the checkbox value just loaded; the click listener
        // below repeats this on every toggle.
        updateControlStatus();

        mIsRssCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateControlStatus();
            }
        });

        Button onlineHelpButton = (Button) mMainView.findViewById(R.id.online_help_id);
        onlineHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              Intent browserIntent =
                  new Intent(Intent.ACTION_VIEW,
                             Uri.parse("http://engine-help.example/torrent_engine.html"));
              // startActivity throws when no app can handle the VIEW intent; the exception is
              // ignored, so the dialog simply stays open.
              try {
                startActivity(browserIntent);
              } catch (Exception e) {
              }
            }
        });

        Button okButton = (Button) mMainView.findViewById(R.id.save_id);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mEditingEngine == null)
                {
                    Toast.makeText(mParentActivity, getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                    .show();
                    return;
                }

                //get new name and link
                String engineName = mEngineNameView.getText().toString();
                // An empty name is rejected with a toast and the dialog stays open, so nothing is
                // written.
                if (engineName == null || engineName.length() == 0) {
                    Toast.makeText(mParentActivity, getString(R.string.name_cannot_empty), Toast.LENGTH_SHORT)
                    .show();
                    return;
                }

                String engineLinkValue = mEngineLinkView.getText().toString();
                if (engineLinkValue == null || engineLinkValue.length() == 0) {
                    Toast.makeText(mParentActivity, getString(R.string.search_link_error), Toast.LENGTH_SHORT)
                    .show();
                    return;
                }

                // The link must contain %s, because the search text is later substituted into it
                // with String.format, as in getLinkFromEngine.
                if (!engineLinkValue.contains("%s"))
                {
                    Toast.makeText(mParentActivity, getString(R.string.search_link_error), Toast.LENGTH_SHORT)
                    .show();
                    return;
                }

                // For a non-RSS engine, every element name is saved as an empty string, whatever
                // text remains in the disabled fields.
                int isRss = mIsRssCheckbox.isChecked()? 1: 0;
                String titleElement = "";
                String torrentElement = "";
                String sizeElement = "";
                String leechersElement = "";
                String seedersElement = "";
                String magnetElementId = "";
                if (isRss == 1)
                {
                    titleElement = mElementTitletView.getText().toString();
                    torrentElement = mElementTorrentLinkView.getText().toString();
                    sizeElement = mElementSizeLinkView.getText().toString();

                    leechersElement = mElementPeersLinkView.getText().toString();
                    seedersElement = mElementSeedersView.getText().toString();
                    magnetElementId = mElementMagnetlinkView.getText().toString();
                }

                MyDbAdapter adapter = new MyDbAdapter(mParentActivity);

                // If the database cannot be opened, nothing is stored, yet the host is still
                // notified and the dialog is dismissed below.
                if (adapter.open()) {
                    mEditingEngine._name = engineName;
                    mEditingEngine._searchLink = engineLinkValue;

                    mEditingEngine._isRss = isRss;

                    mEditingEngine._torrentElement = torrentElement;
                    mEditingEngine._titleElement = titleElement;
                    mEditingEngine._sizeElement = sizeElement;

                    mEditingEngine._magnetElement = magnetElementId;
                    mEditingEngine._leechersElement = leechersElement;
                    mEditingEngine._seedersElement = seedersElement;

                    // A null or empty key means the engine has never been stored, so a row is
                    // created; otherwise the row with that key is updated. _webLinkElement has no
                    // field on this form and is passed on as the engine already holds it.
                    if (mEditingEngine._key == null || mEditingEngine._key.length() == 0) {
                        adapter.createEngineItem(mEditingEngine._name, mEditingEngine._searchLink, mEditingEngine._isRss,
                            mEditingEngine._torrentElement, mEditingEngine._titleElement, mEditingEngine._webLinkElement,
                                mEditingEngine._sizeElement,
                                mEditingEngine._magnetElement, mEditingEngine._seedersElement, mEditingEngine._leechersElement);
                    }
                    else
                    {
                        adapter.updateEngineItem(mEditingEngine._key, mEditingEngine._name, mEditingEngine._searchLink,
                        mEditingEngine._isRss, mEditingEngine._torrentElement, mEditingEngine._titleElement, mEditingEngine._webLinkElement,
                        mEditingEngine._sizeElement,
                        mEditingEngine._magnetElement, mEditingEngine._seedersElement, mEditingEngine._leechersElement);
                    }

                    adapter.close();
                }

                if (mGetEngineParameters != null) {
                    mGetEngineParameters.editEngineDone();
                }

                try
                {
                  // getDialog() returns null when the fragment is not being shown as a dialog; the
                  // resulting NullPointerException is caught so the handler ends quietly.
                  getDialog().dismiss();
                }
                catch (NullPointerException e) {
                }
            }
        });

        Button deleteButton = (Button) mMainView.findViewById(R.id.delete_id);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                builder.setTitle(getString(R.string.search_engine));
                builder.setMessage(R.string.confirm_delete_search_engine);

                // Runs only after the user confirms: it deletes the row by key, notifies the host
                // and then closes the edit dialog.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MyDbAdapter adapter = new MyDbAdapter(mParentActivity);

                        if (adapter.open()) {
                            adapter.deleteEngine(mEditingEngine._key);
                            adapter.close();
                        }

                        mEditingEngine = null;

                        if (mGetEngineParameters != null) {
                            mGetEngineParameters.editEngineDone();
                        }

                        try {
                            getDialog().dismiss();
                        }
                        catch (NullPointerException e) {
                        }
                      }
                    });

                // Closes only the confirmation prompt; the edit dialog stays open with its values
                // unchanged.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        // An engine without a stored key has nothing to delete yet.
        if (mEditingEngine._key == null || mEditingEngine._key.length() == 0)
        {
            deleteButton.setEnabled(false);
        }

        // Watch for button clicks.
        Button cancelButton = (Button) mMainView.findViewById(R.id.cancel_id);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves without writing anything to the database and without notifying the host.
                mEditingEngine = null;

                try {
                  getDialog().dismiss();
                }
                catch (NullPointerException e) {
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
