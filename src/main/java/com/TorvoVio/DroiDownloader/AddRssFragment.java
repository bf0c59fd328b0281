/*
 * A dialog that collects an RSS feed's name, its URL (typed, or built from a stored search
 * engine's template and a keyword), an auto-download flag and an optional text or regex filter. It
 * validates these inputs, writes them into one RssFeedSettings object and passes that object to
 * the host's save callback. onAttach picks up the host's optional callbacks. onCreateView inflates
 * the layout, and initCtrlHandlers binds the views, loads the engines and fills the controls from
 * the feed being edited or from a new one. initArguments must run before the view is built for
 * editing to take effect.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.mydb.EngineDbItem;
import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;

import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

public class AddRssFragment extends DialogFragment {
    private static String TAG = "AddRssFragment";

    private View mMainView = null;
    Activity mParentActivity = null;

    /**
     * Default name and link for a new feed; each is filled only while null, so a rebuilt view
     * reuses the first values it got.
     */
    private String mRssFeedName = null;
    private String mRssFeedLink = null;
    private boolean mAutoDownload = false;

    private EditText mRssFeedNameView = null;
    private EditText mRssFeedLinkView = null;
    private CheckBox mAutoDownloadCheckbox = null;

    /**
     * The feed shown in the dialog. Save writes straight into this object, so an object passed to
     * initArguments is changed in place. It is null until initArguments is called or
     * initCtrlHandlers creates a new feed.
     */
    private RssFeedSettings  mEditingRssFeed = null;

    private CheckBox mLinkFromEngineCheckbox = null;
    private Spinner  mLinkEngines = null;
    private EditText mLinkEngineSearchKeyword = null;
    private CheckBox mAdditionFilter = null;
    private EditText mFilterKeyword = null;
    private CheckBox mFilterAsRegex = null;

    private GetRssFeedParameters mGetRssFeedParameters = null;
    private RssIndexFragment.OnHandleRssFeedSettings mOnHandleRssFeed = null;

    /**
     * Loaded lazily from the database; its order matches the spinner entries, so a spinner
     * position is also an index into this list.
     */
    ArrayList<EngineDbItem> mEngineList = null;

    /**
     * Optionally implemented by the host activity to give defaults for a new feed; without it,
     * name and link start empty.
     */
    public interface GetRssFeedParameters {
        String getDefaultRssFeedLink();
        String getDefaultRssFeedName();
    }

    static AddRssFragment newInstance() {
        AddRssFragment f = new AddRssFragment();

        return f;
    }

    /**
     * Call before the dialog's view is created; a null argument, or no call at all, makes
     * initCtrlHandlers create a new feed instead.
     */
    public void initArguments(RssFeedSettings editingRssFeed)
    {
        mEditingRssFeed = editingRssFeed;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept as the activity used for toasts, the spinner adapter and the
        // database adapter.
        mParentActivity = (Activity)context;

        GetRssFeedParameters getRssFeedParameters = null;

        // Both callbacks are optional: a failed cast is only printed and leaves the field null.
        // Without the save callback, Save just dismisses the dialog.
        try {
            getRssFeedParameters = (GetRssFeedParameters) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        if (getRssFeedParameters != null) {
            mGetRssFeedParameters = getRssFeedParameters;
        }

        RssIndexFragment.OnHandleRssFeedSettings onHandleRssFeedSettings = null;
        try {
            onHandleRssFeedSettings = (RssIndexFragment.OnHandleRssFeedSettings) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        if (onHandleRssFeedSettings != null) {
            mOnHandleRssFeed = onHandleRssFeedSettings;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is used here, so the fragment has to be shown as a dialog, not embedded as a
        // plain fragment.
        getDialog().setTitle(R.string.add_rss_feed);

        mMainView = inflater.inflate(R.layout.add_rss_dlg, container, false);

        // Must follow the inflate, since every view lookup goes through mMainView.
        initCtrlHandlers();

        return mMainView;
    }

    /**
     * The engine checkbox picks exactly one link source: either the manual URL field, or the
     * engine spinner plus keyword field, is enabled. The filter checkbox enables both filter
     * inputs together.
     */
    private void updateControlStatus()
    {
        if (mLinkFromEngineCheckbox.isChecked())
        {
            mRssFeedLinkView.setEnabled(false);
            mLinkEngines.setEnabled(true);
            mLinkEngineSearchKeyword.setEnabled(true);
        }
        else
        {
            mRssFeedLinkView.setEnabled(true);
            mLinkEngines.setEnabled(false);
            mLinkEngineSearchKeyword.setEnabled(false);
        }

        if (mAdditionFilter.isChecked())
        {
            mFilterKeyword.setEnabled(true);
            mFilterAsRegex.setEnabled(true);
        }
        else
        {

            mFilterKeyword.setEnabled(false);
            mFilterAsRegex.setEnabled(false);
        }
    }

    /**
     * Returns null when no engines are loaded or the index is past the end. Otherwise the engine's
     * _searchLink is used as a String.format template with the URL-encoded keyword. For example, a
     * template ending in q=%s with keyword "a b" gives one ending in q=a%20b. Any failure inside
     * the try, including index -1 when nothing is selected, leaves the empty string.
     */
    private String getRssLinkFromEngine(int selectedEngine, String keyword)
    {
        if (mEngineList == null || selectedEngine >= mEngineList.size())
        {
            return null;
        }

        String result = "";

        try {
            result = String.format(mEngineList.get(selectedEngine)._searchLink, Uri.encode(keyword));
        }catch (Exception e){

        }

        return result;
    }

    private void initCtrlHandlers() {
        // Does nothing if called before the layout is inflated.
        if (mMainView == null)
        {
            return;
        }

        mRssFeedNameView = (EditText)mMainView.findViewById(R.id.rss_name_id);
        mRssFeedLinkView = (EditText)mMainView.findViewById(R.id.rss_link_id);
        mAutoDownloadCheckbox = (CheckBox)mMainView.findViewById(R.id.rss_auto_download_id);
        mLinkFromEngineCheckbox = (CheckBox)mMainView.findViewById(R.id.link_from_search_engines_id);
        mLinkEngines = (Spinner)mMainView.findViewById(R.id.spinner_search_engines_id);
        mLinkEngineSearchKeyword = (EditText)mMainView.findViewById(R.id.rss_search_keyword_id);
        mAdditionFilter = (CheckBox)mMainView.findViewById(R.id.rss_additional_filter_id);
        mFilterKeyword = (EditText)mMainView.findViewById(R.id.rss_additional_filter_keyword_id);
        mFilterAsRegex = (CheckBox)mMainView.findViewById(R.id.filter_as_regular_expression_id);

        mLinkFromEngineCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateControlStatus();
            }
        });

        mAdditionFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateControlStatus();
            }
        });

        // Queried only once per fragment instance; if the database fails to open, the list stays
        // null and the spinner stays empty.
        if (mEngineList == null)
        {
            MyDbAdapter db = new MyDbAdapter(mParentActivity);
            if (db.open()) {
                mEngineList = db.fetchEngines();
                db.close();
            }
        }

        // The spinner shows only engine names, in list order, so it stays index-aligned with
        // mEngineList.
        if (mEngineList != null && mEngineList.size() > 0)
        {
            String engineSpinnerList[] = new String[mEngineList.size()];

            for (int i = 0; i < mEngineList.size(); i++)
            {
                engineSpinnerList[i] = mEngineList.get(i)._name;
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    mParentActivity, R.layout.support_simple_spinner_dropdown_item, engineSpinnerList);

            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mLinkEngines.setAdapter(spinnerArrayAdapter);
        }

        // Create new feed settings when no existing feed is being edited.
        if (mEditingRssFeed == null)
        {
            // Host defaults are asked for only while no feed is being edited and the cached value
            // is still null.
            if (mRssFeedName == null)
            {
                if (mGetRssFeedParameters != null) {
                    mRssFeedName = mGetRssFeedParameters.getDefaultRssFeedName();
                } else {
                    mRssFeedName = "";
                }
            }

            if (mRssFeedLink == null)
            {
                if (mGetRssFeedParameters != null) {
                    mRssFeedLink = mGetRssFeedParameters.getDefaultRssFeedLink();
                } else {
                    mRssFeedLink = "";
                }
            }

            // A new feed starts with an empty key and the default name and link.
            mEditingRssFeed = new RssFeedSettings("",
                    mRssFeedName,
                    mRssFeedLink,
                    0,
                    0,
                    "",
                    "NA",
                    0,
                    0,
                    0,
                    "",
                    null,
                    0);
        }

        // Update controls from the feed settings.
        mRssFeedNameView.setText(mEditingRssFeed.getName());
        mRssFeedLinkView.setText(mEditingRssFeed.getUrl());
        mAutoDownloadCheckbox.setChecked(mEditingRssFeed.autoDownload() > 0);
        // A non-empty stored filter pre-checks the filter option and restores the regex flag; an
        // empty or null filter leaves the option unchecked.
        String filterKeyword = mEditingRssFeed.getFilter();
        if (filterKeyword != null && filterKeyword.length() > 0)
        {
            mAdditionFilter.setChecked(true);
            mFilterKeyword.setEnabled(true);
            mFilterAsRegex.setEnabled(true);
            mFilterKeyword.setText(filterKeyword);
            mFilterAsRegex.setChecked(mEditingRssFeed.isFilterRegex() == 1);
        }
        else {
            mAdditionFilter.setChecked(false);
        }

        // Runs after the checkboxes are set from the feed, so the enabled states match the loaded
        // values.
        updateControlStatus();

        Button btn = (Button)mMainView.findViewById(R.id.add_rss_id);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against the feed having been cleared by Cancel.
                if (mEditingRssFeed == null) {
                    Toast.makeText(mParentActivity, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                String rssFeedName = mRssFeedNameView.getText().toString();

                if (rssFeedName == null || rssFeedName.length() == 0) {
                    Toast.makeText(mParentActivity, getString(R.string.name_cannot_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                String rssFeedLink = "";

                // When the engine option is checked, the typed URL is ignored and the link comes
                // from the selected engine and keyword.
                if (mLinkFromEngineCheckbox.isChecked())
                {
                    mRssFeedLinkView.setEnabled(false);
                    mLinkEngines.setEnabled(true);
                    mLinkEngineSearchKeyword.setEnabled(true);

                    int selectedEngineIndex = mLinkEngines.getSelectedItemPosition();

                    String searchKeyword = mLinkEngineSearchKeyword.getText().toString();

                    // An empty keyword is rejected before any template is formatted.
                    if (searchKeyword == null || searchKeyword.length() == 0)
                    {
                        Toast.makeText(mParentActivity, getString(R.string.keyword_cannot_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    rssFeedLink = getRssLinkFromEngine(selectedEngineIndex, searchKeyword);

                    // A null result (no engines, bad index) and an empty one (formatting failed)
                    // both report that the engine does not support RSS.
                    if (rssFeedLink == null || rssFeedLink.length() == 0)
                    {
                        Toast.makeText(mParentActivity, getString(R.string.rss_not_supported_by_engine), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                    rssFeedLink = mRssFeedLinkView.getText().toString();

                    if (rssFeedLink == null || rssFeedLink.length() == 0) {
                        Toast.makeText(mParentActivity, getString(R.string.url_not_valid), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // With the filter option unchecked, the filter is saved as empty with regex flag
                // 0, which clears any filter the edited feed had.
                int isFilterRegex = 0;
                String filter = "";

                if (mAdditionFilter.isChecked())
                {
                    filter = mFilterKeyword.getText().toString();

                    if (filter == null || filter.length() == 0)
                    {
                        Toast.makeText(mParentActivity, getString(R.string.keyword_cannot_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Regex mode is saved only if the pattern compiles. A plain keyword is saved
                    // as typed, with flag 0.
                    if (mFilterAsRegex.isChecked())
                    {
                        boolean isValidRegex = false;

                        // Matching against a sample string throws if the pattern is invalid.
                        try {
                            "test".matches(filter);
                            // Reached only when matching raised no PatternSyntaxException.
                            isValidRegex = true;
                        }catch(PatternSyntaxException e)
                        {
                            e.printStackTrace();
                        }

                        if (isValidRegex)
                        {
                            isFilterRegex = 1;
                        }
                        else
                        {
                            Toast.makeText(mParentActivity, getString(R.string.regex_not_valid), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Stored as 1 or 0, the same form the load step checks with autoDownload() > 0.
                int autoDownload = (mAutoDownloadCheckbox.isChecked() ? 1 : 0);

                String key = mEditingRssFeed.getKey();

                // All checks passed, so the feed is changed only now; any earlier return leaves it
                // untouched.
                mEditingRssFeed.setName(rssFeedName);
                mEditingRssFeed.setUrl(rssFeedLink);
                mEditingRssFeed.setAutoDownload(autoDownload);
                mEditingRssFeed.setFilter(filter);
                mEditingRssFeed.setIsFilterRegex(isFilterRegex);

                // The host decides how the feed is stored; this fragment does no database write
                // for feeds.
                if (mOnHandleRssFeed != null) {
                    mOnHandleRssFeed.saveRssFeedSetting(mEditingRssFeed);
                }

                // A null dialog makes this throw NullPointerException, which is swallowed so the
                // save still counts.
                try {
                    getDialog().dismiss();
                } catch (NullPointerException e) {

                }
            }
        });

        btn = (Button)mMainView.findViewById(R.id.cancel_id);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the feed reference so that no changes are handed back; any later Save
                // press shows the unknown-error toast.
                mEditingRssFeed = null;
                try {
                    getDialog().dismiss();
                } catch (NullPointerException e) {

                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the base state is saved; none of this fragment's fields, including mEditingRssFeed,
        // are written to the bundle.
        super.onSaveInstanceState(outState);
    }
}
