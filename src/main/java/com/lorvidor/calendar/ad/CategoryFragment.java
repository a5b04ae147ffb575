/*
 * Loads one news category into a list and keeps the adapter and the load state across view
 * recreation. onCreateView builds the views and attaches the adapter, which is made and given
 * native ads only once per fragment instance. It then shows the kept state or starts load. load
 * fetches the feed on a worker thread and posts the result to the main-thread handler, where a
 * generation counter drops results that reload has made stale. showState maps the three view
 * states to visibilities and does nothing while there is no view.
 */
package com.lorvidor.calendar.ad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.lorvidor.calendar.util.CommonUtils;
import com.lorvidor.calendar.util.HttpClient;
import com.pomelo.weather.R;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One news category page: its feed's items through AdListAdapter (an ad slot before every sixth
 * item), a failure view with retry when the feed can't be had, and a tapped item opened in
 * WebViewActivity.
 */
public class CategoryFragment extends Fragment {
    private static final String TAG = "CategoryFragment";
    /**
     * How many native ads each SDK is asked for in one request.
     */
    private static final int NATIVE_AD_COUNT = 3;

    /** key, tab title and feed address, as CategoryProvider lists them. */
    private List<String> category;
    private AdListAdapter adapter;
    /**
     * Carries feed results back to the main thread, where the flags and the adapter are changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ListView listView;
    private View failedLayout;
    private TextView failedText;
    private ProgressBar progressBar;

    /**
     * True once a feed has arrived. A failed fetch leaves it false, so the next view creation
     * fetches again.
     */
    private boolean loaded;
    /**
     * True from the start of a fetch until its result is handled. A view recreated meanwhile shows
     * the progress bar instead of starting a second fetch.
     */
    private boolean loading;
    /** Bumped by reload, so a load still running for the old list is dropped when it ends. */
    private int generation;

    public void setCategory(List<String> category) {
        this.category = category;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        listView = view.findViewById(R.id.lv_news);
        failedLayout = view.findViewById(R.id.ll_load_failed);
        failedText = view.findViewById(R.id.tv_load_failed);
        progressBar = view.findViewById(R.id.pb_news_loading);
        view.findViewById(R.id.btn_news_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        // The fragment instance can outlive its view, so the adapter and its items are kept and
        // made only with the first view.
        boolean firstTime = adapter == null;
        if (firstTime) {
            adapter = new AdListAdapter(requireActivity(), requireContext());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Items without images are ad slots. Only feed items, which always hold at least
                // one image entry, open the web page.
                ContentItem item = (ContentItem) adapter.getItem(position);
                if (!item.getImageUrls().isEmpty()) {
                    WebViewActivity.start(requireContext(), item.getUrl(), item.getTitle());
                }
            }
        });
        if (firstTime) {
            // Ads are requested once per fragment, not once per view, so recreating the view sends
            // no new ad request.
            loadNativeAds();
        }
        // Restores the kept state: a loaded list, a running fetch shown as the progress bar, or
        // else a new fetch. The new fetch also covers an earlier failure and a reload made while
        // there was no view.
        if (loaded) {
            showState(null);
        } else if (loading) {
            showState("");
        } else {
            load();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // showState checks this field and ignores results that land after the view is gone.
        listView = null;
    }

    /**
     * Loads the feed again (the retry of this page and of the tabs). Without a view it is loaded
     * when the view is made.
     */
    public void reload() {
        // A fetch already running keeps its old generation and is dropped when it ends, even if it
        // succeeded.
        generation++;
        // Cleared so that onCreateView starts a fetch instead of restoring a state when there is
        // no view now.
        loading = false;
        loaded = false;
        if (listView != null) {
            load();
        }
    }

    private void load() {
        // When offline it shows the offline text and leaves loading false, so a retry or the next
        // view tries again.
        if (!CommonUtils.isNetworkConnected(requireContext())) {
            showState(getString(R.string.news_offline));
            return;
        }
        loading = true;
        showState("");
        // Captured before the thread starts and compared on the main thread. For example, a reload
        // between start and end raises generation from 3 to 4, and this result is then thrown
        // away.
        final int gen = generation;
        // Index 2 of the category list is the feed address. Index 0, the key, is used only to name
        // the thread.
        final String url = category.get(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ContentItem> items = fetchFeed(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen == generation) {
                            onLoaded(items);
                        }
                    }
                });
            }
        }, "news-" + category.get(0)).start();
    }

    /**
     * Reads a category feed: {"items": [..]}. Null when it can't be had: no server, an error status
     * (a category the feed doesn't know answers 404), a bad body.
     */
    private static List<ContentItem> fetchFeed(String address) {
        String body = HttpClient.get(address, 10000);
        // A null body stands for any failed request; it is logged and returned as null.
        if (body == null) {
            Log.w(TAG, "feed " + address + ": no answer");
            return null;
        }
        try {
            // A missing "items" array or an entry that isn't an object throws, and that drops the
            // whole feed, not just the entry. Missing fields inside an entry don't throw, because
            // fromJson reads them as optional.
            JSONArray array = new JSONObject(body).getJSONArray("items");
            List<ContentItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add(ContentItem.fromJson(array.getJSONObject(i)));
            }
            return items;
        } catch (JSONException e) {
            Log.w(TAG, "feed " + address + ": " + e);
            return null;
        }
    }

    private void onLoaded(List<ContentItem> items) {
        loading = false;
        // Null means failure. An empty list still counts as a successful load and shows an empty
        // list.
        loaded = items != null;
        // On failure the adapter is emptied rather than left showing older items.
        adapter.setItems(items != null ? items : new ArrayList<ContentItem>());
        adapter.notifyDataSetChanged();
        // getString needs an attached fragment, and this runs from a posted message that can
        // arrive after detach.
        if (getContext() != null) {
            showState(loaded ? null : getString(R.string.news_load_failed));
        }
    }

    /** null shows the list, "" the progress bar, any other text the failure view with that text. */
    private void showState(String failure) {
        if (listView == null) {
            return;
        }
        // With null only the list shows, with "" only the progress bar, and with the offline text
        // both are hidden and the failure view shows that text.
        boolean failed = failure != null && !failure.isEmpty();
        listView.setVisibility(failure == null ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(failure != null && failure.isEmpty() ? View.VISIBLE : View.GONE);
        failedLayout.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (failed) {
            failedText.setText(failure);
        }
    }

    /** Asks the ad SDK that AdConfig names for native ads to fill the adapter's slots. */
    private void loadNativeAds() {
        // With ads off the adapter's slots get no ads.
        if (!AdConfig.isHasAd()) {
            return;
        }
        if (AdConfig.isUseTtAd()) {
            // Asks for NATIVE_AD_COUNT express ads with an accepted size of 350 by 0.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(AdConfig.getTtNativeExpressId())
                    .setSupportDeepLink(true)
                    .setAdCount(NATIVE_AD_COUNT)
                    .setExpressViewAcceptedSize(350, 0)
                    .build();
            TTAdSdk.getAdManager().createAdNative(requireActivity()).loadNativeExpressAd(adSlot,
                    new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            // Errors are only logged, and the slots stay without ads.
                            Log.d(TAG, "TT native ad: " + code + " " + message);
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                            adapter.setTtAds(ads);
                        }
                    });
        } else {
            // The other SDK gives full-width, auto-height ad views, NATIVE_AD_COUNT of them, which
            // reach the adapter through setNativeAds.
            new NativeExpressAD(requireActivity(), new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    AdConfig.getNativeExpressPosId(), new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onNoAD(AdError error) {
                    Log.d(TAG, "native ad: " + error.getErrorCode() + " " + error.getErrorMsg());
                }

                @Override
                public void onADLoaded(List<NativeExpressADView> ads) {
                    adapter.setNativeAds(ads);
                }
            }).loadAD(NATIVE_AD_COUNT);
        }
    }
}
