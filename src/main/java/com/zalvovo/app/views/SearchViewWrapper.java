package com.zalvovo.app.views;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;

import com.zalvovo.app.App;
import com.zalvovo.app.zalvovo_app.R;

public class SearchViewWrapper {

    private SearchView searchView;

    protected SearchViewWrapper() {}

    /**
     * The holder class defers creating the instance until the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        static final SearchViewWrapper instance = new SearchViewWrapper();
    }

    public static SearchViewWrapper getInstance() {
        return InstanceHolder.instance;
    }

    public SearchView getSearchView(ActionBar actionBar){
        // Built with the action bar's themed context. Later calls return that same view while they
        // pass the same action bar's context; another activity's gets a view of its own.
        if(searchView == null || searchView.getContext() != actionBar.getThemedContext()) {
            searchView = new SearchView(actionBar.getThemedContext());
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(App.getStringResource(R.string.lbl_doctorsOfficesSearch));

            final AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        }

        return searchView;
    }
}
