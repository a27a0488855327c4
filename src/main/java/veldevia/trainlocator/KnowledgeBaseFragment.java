/*
 * Shows knowledge-base articles held in the shared AppData.gKnowledgeBaseList and loads them from
 * the server when that list is empty. The host context must implement the listener interface:
 * onAttach stores it, and onCreateView hands it to the adapter. refreshKnowledgeBase either
 * reports completion at once or sends a Volley GET. A successful response replaces the shared
 * list, refreshes the adapter and reports completion, while a failure only reports completion, in
 * each case if a listener is still attached.
 */
package veldevia.trainlocator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.veldevia.vikslib.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.model.NewsArticle;

// List fragment which loads the App knowledgebase articles from server and displays them to the user
public class KnowledgeBaseFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the network callbacks check it for null because a
     * response can arrive after the fragment is detached.
     */
    private OnKnowledgeBaseListFragmentInteractionListener mListener;
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Used when no arguments bundle exists; a value of one or less gives a linear list, anything
     * larger a grid.
     */
    private int mColumnCount = 1;
    RecyclerView mRecyclerView;
    KnowledgeBaseFragmentAdapter mRecyclerViewAdapter;

    public KnowledgeBaseFragment() { }

    public static KnowledgeBaseFragment newInstance(int columnCount) {
        KnowledgeBaseFragment fragment = new KnowledgeBaseFragment();
        Bundle args = new Bundle();
        // Keeping the count in the arguments bundle lets it survive the framework re-creating the
        // fragment through the empty constructor.
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt yields 0 when the key is absent, and onCreateView treats 0 like 1, giving a
            // linear list.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        mRecyclerView = view.findViewById(R.id.train_news_list);
        // The layout manager and adapter are set only when the inflated root is itself a
        // RecyclerView; otherwise mRecyclerViewAdapter stays null and notifyDatasetChanged does
        // nothing.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // For example, a count of 0 or 1 gives a vertical linear list and a count of 3 gives a
            // three-column grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
            // onAttach runs before onCreateView, so the listener passed here is the attached host.
            mRecyclerViewAdapter = new KnowledgeBaseFragmentAdapter(mListener);
            recyclerView.setAdapter(mRecyclerViewAdapter);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host that lacks the interface fail as soon as it attaches rather
        // than on the first click.
        if (context instanceof OnKnowledgeBaseListFragmentInteractionListener) {
            mListener = (OnKnowledgeBaseListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnKnowledgeBaseListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // Callbacks for clicks on an article and for completion of the server request
    public interface OnKnowledgeBaseListFragmentInteractionListener {
        void onKnowledgeBaseListFragmentInteraction(View view, NewsArticle item);
        void onKnowledgeBaseServerRequestCompleted();
    }

    // Update the contents in the KnowledgeBase Fragment
    public void notifyDatasetChanged() {
        // Null until onCreateView has built the adapter, so calls made before that are ignored.
        if (mRecyclerViewAdapter != null)
            mRecyclerViewAdapter.refreshDataSource();
    }

    // App knowledgebase articles are taken from AppData.gKnowledgeBaseList
    // unless it is empty, then we update it from Server
    public void refreshKnowledgeBase() {
        // A non-empty list counts as already loaded, so the server is asked only while the shared
        // list is empty.
        if (AppData.gKnowledgeBaseList.isEmpty())
            updateKnowledgeBaseFromServer();
        else {
            if (mListener != null) {
                mListener.onKnowledgeBaseServerRequestCompleted();
            }
        }
    }

    // Server request to get knowledge base article
    void updateKnowledgeBaseFromServer() {
        String url = "https://api.example/api/v1/knowledgebase?lang=" + Constants.APP_LANGUAGE;
        // The request body is null because this is a plain GET.
        JsonArrayRequest knowledgeBaseRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Parse the server response and initialize the UI here
                        AppData.gKnowledgeBaseList = JsonContentParser.parseNewsArticles(response);
                        // The new list is assigned first so that the adapter's refreshDataSource
                        // reads it rather than the old one.
                        notifyDatasetChanged();
                        if (mListener != null) {
                            mListener.onKnowledgeBaseServerRequestCompleted();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the shared list is left unchanged, but completion is still reported
                // so the host can stop waiting.
                if (mListener != null) {
                    mListener.onKnowledgeBaseServerRequestCompleted();
                }
            }
        }) {

            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The returned map supplies the headers sent with this request.
                headers.put("User-Agent", "gzip");
                return headers;
            }

        };
        // Lets Volley store the response in its cache and reuse it as the response's cache headers
        // allow.
        knowledgeBaseRequest.setShouldCache(true);
        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(knowledgeBaseRequest);
    }
}
