/*
 * Shows one news article in full. onCreate reads the selected article from the fragment arguments
 * and, when it has a positive id and stations are configured, fetches its detail for the first
 * station on a background thread. updateUI then fills the header, teaser, date and title views on
 * the UI thread and turns the story elements into one HTML page for a WebView. The fetched
 * NewsDetail sits in fullNews, which the fetch thread, updateUI and the share listener all use. An
 * audioplayer element also creates a StreamManager, whose state messages reach the play button
 * icon through mHandler.
 */
package de.syvorix.radio.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.squareup.picasso.Picasso;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.ad.AdConstants;
import de.syvorix.radio.api.NewSyvorixInterface;
import de.syvorix.radio.api.RetrofitInstance;
import de.syvorix.radio.api.model.NewsArticle;
import de.syvorix.radio.api.model.NewsDetail;
import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.api.model.StoryElement;
import de.syvorix.radio.stream.StreamInfo;
import de.syvorix.radio.stream.StreamManager;
import de.syvorix.radio.utils.DateUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class FragNewsDetail extends Fragment {

    private NewSyvorixInterface newApi;
    /**
     * Written by the fetch thread and read by updateUI and the share click listener on the UI
     * thread; it stays null if the request throws or returns no body.
     */
    private NewsDetail fullNews;
    private TextView tvTitle;
    private TextView tvDate;
    private TextView tvTeaser;
    private TextView tvCaption;
    private ImageView ivHeader;
    private WebView webContent;
    private ImageButton mBtnPlay;
    private ImageView ibShare;
    private View layoutStreamplayer;
    /**
     * Handed to StreamManager.getInstance, so stream state changes arrive here as messages whose
     * obj is a StreamInfo.
     */
    private Handler mHandler;
    /**
     * Null until updateUI finds an audioplayer element, and every control listener and onPause
     * check for null, so the controls do nothing for articles without audio.
     */
    private StreamManager mNewsStreamManager;
    private PublisherAdView mPublisherAdView;
    /**
     * Built once in onCreate and reused by loadAd in onCreateView.
     */
    private PublisherAdRequest publisherAdRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The targeting pairs tag the request with the app environment, the news-detail location,
        // the news article type and position pos2.
        publisherAdRequest = new PublisherAdRequest.Builder()
                .addCustomTargeting("environment", "app")
                .addCustomTargeting("loktitel", getString(R.string.admob_targeting_id))
                .addCustomTargeting("lokverz1", AdConstants.AD_LOK_NEWS_DETAIL)
                .addCustomTargeting("artikeltyp", AdConstants.AD_ARTICLE_TYPE_NEWS)
                .addCustomTargeting("pos", "pos2")
                .build();

        ActMain activity = (ActMain) getActivity();
        Bundle bundle = getArguments();

        // Both the hosting ActMain and the arguments bundle must exist; otherwise nothing is
        // fetched and the activity banner is not reloaded.
        if (activity != null && bundle != null) {
            // The article arrives as a Serializable under the key in R.string.intent_news, and
            // only its id is used.
            NewsArticle selected = (NewsArticle) getArguments().getSerializable(getString(R.string.intent_news));
            List<Station> stations = ((SyvorixApplication) getActivity().getApplication()).getConfig().getStations();
            newApi = RetrofitInstance.getRetrofitInstance().create(NewSyvorixInterface.class);

            // Details are requested for the first configured station only; an id of zero or less
            // skips the request and the views stay as inflated.
            if (stations != null && selected != null && selected.getId() > 0)
                fetchArticleDetails(stations.get(0), selected.getId());

            activity.reloadBannerAd(AdConstants.AD_LOK_NEWS_DETAIL, AdConstants.AD_ARTICLE_TYPE_NEWS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_news_detail_v3, container, false);
        ivHeader = v.findViewById(R.id.news_detail_iv_header);
        tvTitle = v.findViewById(R.id.news_detail_tv_title);
        tvTeaser = v.findViewById(R.id.tv_teaser);
        tvCaption = v.findViewById(R.id.news_detail_tv_caption);
        tvDate = v.findViewById(R.id.news_detail_tv_date);
        webContent = v.findViewById(R.id.news_detail_tv_content_webview);
        layoutStreamplayer = v.findViewById(R.id.news_detail_include_streamplay);
        ImageButton mBtnBackward = v.findViewById(R.id.news_iv_rewind);
        mBtnPlay = v.findViewById(R.id.news_iv_play);
        ImageButton mBtnForward = v.findViewById(R.id.news_iv_forward);
        ibShare = v.findViewById(R.id.imageButtonShare);


        // Maps StreamInfo.playerState to the button icon: PREPARING, PREPARED and STARTED show
        // pause, PAUSED and every other state show play. The no-argument Handler binds to the
        // looper of the thread that runs onCreateView.
        this.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                StreamInfo streamInfo = (StreamInfo) msg.obj;
                switch (streamInfo.playerState) {
                    case PREPARING:
                        mBtnPlay.setImageResource(R.drawable.ic_sharp_pause_24px);
                        break;
                    case PREPARED:
                    case STARTED:
                        mBtnPlay.setImageResource(R.drawable.ic_sharp_pause_24px);
                        break;
                    case PAUSED:
                        mBtnPlay.setImageResource(R.drawable.ic_play);
                        break;
                    default:
                        mBtnPlay.setImageResource(R.drawable.ic_play);
                        break;
                }
            }
        };

        // Each control forwards to the article's stream manager: uiPlayPause, backFifteenSecs or
        // forwardFifteenSecs.
        mBtnPlay.setOnClickListener(v1 -> {
            if (mNewsStreamManager != null) {
                mNewsStreamManager.uiPlayPause();
            }

        });
        mBtnBackward.setOnClickListener(v12 -> {
            if (mNewsStreamManager != null) {
                mNewsStreamManager.backFifteenSecs();
            }
        });

        mBtnForward.setOnClickListener(v13 -> {
            if (mNewsStreamManager != null) {
                mNewsStreamManager.forwardFifteenSecs();
            }
        });

        mPublisherAdView = (PublisherAdView) v.findViewById(R.id.fluid_view_small);
        mPublisherAdView.loadAd(publisherAdRequest);

        // A failed load hides the ad view with GONE so it takes no layout space; a successful load
        // makes it visible.
        mPublisherAdView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                mPublisherAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                mPublisherAdView.setVisibility(View.VISIBLE);
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the fragment calls uiStop on the article's stream, if one was created.
        if (mNewsStreamManager != null) {
            mNewsStreamManager.uiStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The event is logged on every resume, not once per article.
        FlurryAgent.logEvent(getString(R.string.flurry_news_details));
    }

    /**
     * The Retrofit call runs synchronously with execute() on a new plain thread, because network
     * I/O may not run on the main thread. Retrofit returns a null body for a non-2xx response, and
     * updateUI then does nothing. An IOException is only printed and updateUI is never posted. The
     * getActivity() check keeps a detached fragment from posting a UI update.
     */
    private void fetchArticleDetails(final Station station, final int articleId) {
        Thread threadAsync = new Thread(() -> {
            try {
                fullNews = newApi.getNewsDetails(station.getId(), articleId, getString(R.string.x_api_key)).execute().body();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(FragNewsDetail.this::updateUI);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        threadAsync.start();
    }

    /**
     * Does nothing while fullNews is null. The story list is walked twice: once to set up native
     * audio playback, then again to build the HTML body.
     */
    private void updateUI() {
        if (fullNews != null) {
            for (StoryElement story : fullNews.getStory()) {
                // Each audioplayer element shows the player bar and assigns mNewsStreamManager, so
                // with several such elements the one from the last element is kept. File URLs are
                // relative and get the API base URL prefixed.
                if (story.getType().equalsIgnoreCase("audioplayer")) {
                    layoutStreamplayer.setVisibility(View.VISIBLE);
                    mNewsStreamManager = StreamManager.getInstance(getString(R.string.api_base_url) + story.getData().getFile().getUrl(), mHandler);
                }
            }
            if (fullNews.getIntro().getImage() != null && fullNews.getIntro().getImage().getFormats() != null && fullNews.getIntro().getImage().getFormats().getOriginal() != null && !TextUtils.isEmpty(fullNews.getIntro().getImage().getFormats().getOriginal().getUrl())) {
                Picasso.get().load(getString(R.string.api_base_url) + fullNews.getIntro().getImage().getFormats().getOriginal().getUrl() + "&resize=600x400").into(ivHeader);
                if (!TextUtils.isEmpty(fullNews.getIntro().getImage().getCopyright())) {
                    tvCaption.setVisibility(View.VISIBLE);
                    tvCaption.setText("Foto: " + fullNews.getIntro().getImage().getCopyright());
                }
            }
            tvDate.setText(DateUtil.newsFormatToShort(fullNews.getDate()));
            tvTitle.setText(fullNews.getTitle());
            // The intro text is HTML, so Html.fromHtml renders its markup in the TextView.
            tvTeaser.setText(Html.fromHtml(fullNews.getIntro().getText()));

            // Elements are turned into HTML in story order. Headlines become h2 and second-level
            // headlines h3, both in colour #bb261a. Paragraph values are appended as given. Images
            // become full-width img tags, and attachments become a link around a 104-pixel file
            // image. Videos become a title, a text and the source markup, and audio players an
            // optional 120x120 image, a name and an audio tag. Any other type adds nothing.
            StringBuilder stringBuilder = new StringBuilder();
            for (StoryElement element : fullNews.getStory()) {
                if (element.getType().equalsIgnoreCase("headlines")) {
                    stringBuilder.append("<h2><font color=\"#bb261a\">" + element.getValue() + "</font></h2>");
                }
                if (element.getType().equalsIgnoreCase("paragraphs")) {
                    stringBuilder.append(element.getValue());
                }
                if (element.getType().equalsIgnoreCase("headlines_2nd_level")) {
                    stringBuilder.append("<h3><font color=\"#bb261a\">" + element.getValue() + "</font></h3>");
                }
                if (element.getType().equalsIgnoreCase("images")) {
                    String img = getString(R.string.api_base_url) + element.getImage().getFormats().getOriginal().getUrl();
                    stringBuilder.append("<img src=\"" + img + "\" alt=\"no-image\" width=\"100%\" ><br><br>");
                }

                if (element.getType().equalsIgnoreCase("attachment")) {
                    String aTag = getString(R.string.api_base_url) + element.getData().getFile().getUrl();
                    String download = getString(R.string.api_base_url) + element.getData().getFileimage().getUrl();
                    stringBuilder.append("<a href=\"" + aTag + "\" download><img src=\"" + download + "\" alt=\"download\" width=\"104\"></a>" + "<br><br>");
                }

                if (element.getType().equalsIgnoreCase("video")) {
                    stringBuilder.append("<p><font color=\"#bb261a\"><b>" + element.getData().getTitle() + "</b></font></p>");
                    stringBuilder.append("<p>" + element.getData().getText() + "</p>");
                    // Every occurrence of 560 in the source markup is replaced, so width="560"
                    // becomes width="100%" and the embed fills the WebView width.
                    stringBuilder.append(element.getData().getSource().replace("560", "100%") + "<br><br>");
                }

                if (element.getType().equalsIgnoreCase("audioplayer")) {
                    String aLink = getString(R.string.api_base_url) + element.getData().getFile().getUrl();

                    if (element.getImage() != null) {
                        String iLink = getString(R.string.api_base_url) + element.getImage().getUrl();
                        stringBuilder.append("<img src=\"" + iLink + "\" alt=\"no-image\" width=\"120\" height=\"120\"><br>");
                    }
                    stringBuilder.append("<p><font color=\"#bb261a\">" + element.getData().getName() + "</font></p>");
                    // The fallback text inside the audio tag is shown only by a WebView that
                    // cannot play the source.
                    stringBuilder.append("<audio id=\"audio_with_controls\" controls style=\"width: 100%;\">" +
                            "<source src=\"" + aLink + "\" type=\"audio/mp3\" />" +
                            "Ihr Browser kann dieses Tondokument nicht wiedergeben.<br>\n" +
                            "Sie können es unter <a href=\"#\">Link-Addresse</a> abrufen.</audio><br><br>");
                }
            }

            WebSettings webSettings = webContent.getSettings();
            // JavaScript is switched on before loading, so scripts in the generated markup can
            // run.
            webSettings.setJavaScriptEnabled(true);

            try {
                // Base64 encoding with the "base64" encoding argument keeps characters such as #
                // and % from being read as URL syntax, which can happen when plain loadData gets
                // raw HTML. Non-ASCII text such as the ü in the audio fallback also reaches the
                // WebView intact as UTF-8. The UnsupportedEncodingException cannot happen for
                // UTF-8, but Java requires it to be caught.
                String data = Base64.encodeToString(stringBuilder.toString().getBytes("UTF-8"), Base64.DEFAULT);
                webContent.loadData(data, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The article metadata decides sharing. If sharing is allowed, the button sends plain
            // text with the app name and the base-URL-prefixed article URL through a chooser.
            // Otherwise the button is removed with GONE.
            if (fullNews.getMetadata().isSharing()) {
                ibShare.setOnClickListener(v -> {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "Das hier habe ich bei " + getString(R.string.app_name) + " entdeckt:\n" + getString(R.string.api_base_url) + fullNews.getUrl());
                    startActivity(Intent.createChooser(sharingIntent, "Share Text"));
                });
            } else {
                ibShare.setVisibility(View.GONE);
            }
        }
    }
}
