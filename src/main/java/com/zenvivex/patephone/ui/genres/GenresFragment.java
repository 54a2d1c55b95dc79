package com.zenvivex.patephone.ui.genres;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.TextListAdapter;
import com.zenvivex.patephone.di.ComponentManager;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.model.Genre;
import com.zenvivex.patephone.shared.Titled;
import com.zenvivex.patephone.ui.SearchMenuFragment;

import java.util.List;

/**
 * The list of all genres, loaded by the injected GenresPresenter. Tapping a genre opens it.
 */
public class GenresFragment extends SearchMenuFragment implements SwipeRefreshLayout.OnRefreshListener, Titled {
    GenresPresenter presenter;

    private TextListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentManager.Companion.getInstance().getFragmentComponent(this).inject(this);
        presenter.attachView(this);
        adapter = new TextListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sub_genre_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            Genre genre = (Genre) parent.getItemAtPosition(position);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, GenreFragment.newInstance(genre));
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        });

        refreshLayout = view.findViewById(R.id.swipe_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.text_6);

        if (adapter.getCount() == 0) {
            refreshLayout.setRefreshing(true);
            presenter.loadGenres();
        }
    }

    @Override
    public void onRefresh() {
        presenter.loadGenres();
    }

    void showGenres(List<Genre> genres) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (genres != null) {
            adapter.setItems(genres);
        } else if (getContext() != null) {
            Toast.makeText(getContext(), R.string.stub_error_loading, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public SpannableString getTitle() {
        final Context context = getContext();

        SpannableString title = new SpannableString(getString(R.string.menu_genres));
        title.setSpan(new CustomTypefaceSpan(context, "OpenSans-Regular.ttf"), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    @Override
    public String getKind() {
        return "Genres";
    }
}
