/*
 * Shows the full detail page for one contribution, passed in through the fragment arguments under
 * "data". The settings method, run from onCreateView, fills the header, text, photo or video
 * preview, counters and flags from that KontribusiItem. The item's status decides between the
 * comment WebView, loaded by showCommentWebView, and a rejection or moderation message that also
 * hides sharing, reporting and bookmarking. One shared click listener routes user, share, report,
 * bookmark, video, topic and location taps by view id, and most actions log the same label both to
 * a Google Analytics tracker and as a JGoogleAnalytics FocusPoint. Reports go out through Loader
 * after the user picks a category; the receiver registered for them shows the result and is
 * unregistered by didSend, which onDestroy also calls.
 */
package com.brinodor.pasangmata.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.brinodor.detikconnect.DetikID;
import com.brinodor.pasangmata.DetailTopik;
import com.brinodor.pasangmata.PasangMataActivity;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Relies on the activity and mPref fields inherited from PasangMataFragment, and the user-info
 * action casts the host activity to PasangMataActivity.
 */
public class DetailKontribusiFrg extends PasangMataFragment {

    private final static String TAG = "DetailKontribusiFrg";
    /**
     * Set once in settings from the "data" argument; onStart and every click handler read it, so
     * they depend on onCreateView having run first.
     */
    private KontribusiItem selectedItem;
    private ImageView ivUser, ivPhoto, ivPlay;
    private TextView tvUser, tvDate, kontribusiTitle, tvMessage;
    private WebView wvKomentar;
    private ProgressBar mBar;
    private ImageLoader imageLoader;
    private DetikID detikID;
    private TextView badge;
    private View topikLayout;
    private TextView topikTitle, bookmarkText, viewCount;
    private View icon_layout, share_layout, report_layout, redaksiLayout;
    private View detikcom_layout;
    private TextView deskripsi;
    private ScrollView scrollview;
    private TextView location;
    private View imageLayout;
    private View locationLayout, bookmark_layout;
    private View viewLayout;

    /**
     * Stays unset when the host activity does not implement AppIndexingListener, because onAttach
     * swallows the failed cast.
     */
    private AppIndexingListener mIndexingListiner;

    /**
     * Contract a host activity may implement to receive a contribution through indexingStart and
     * indexingStop; onAttach picks it up only by casting the activity.
     */
    public interface AppIndexingListener {
        void indexingStart(KontribusiItem aItem);
        void indexingStop(KontribusiItem aItem);
    }

    /**
     * Callers must pass a bundle holding a KontribusiItem parcelable under "data". With a null
     * bundle no arguments are set, and settings then fails on getArguments() before its guarded
     * block.
     */
    public static DetailKontribusiFrg newInstance(Bundle bundle) {
        DetailKontribusiFrg pageFragment = new DetailKontribusiFrg();
        if (bundle != null)
            pageFragment.setArguments(bundle);
        return pageFragment;
    }

    @Override
    public void onAttach(Activity aActivity) {
        super.onAttach(activity);
        // The cast is tried on the activity passed in; if that activity does not implement the
        // interface, the ClassCastException is dropped and the listener field is left as it was.
        try {
            mIndexingListiner = (AppIndexingListener) aActivity;
        } catch (ClassCastException e) {
            // Do Nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ImageLoader is a process-wide singleton, fetched here so settings can queue the photo
        // and avatar loads into their views.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root's layout parameters are not resolved against the
        // container; settings then binds every view from this root.
        View rootView = inflater.inflate(
                R.layout.kontribusi_detail_item, null);

        settings(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs a screen view named Views/Detail_Kontribusi/<id>/<title>, e.g.
        // Views/Detail_Kontribusi/42/Banjir for id 42 and title Banjir, each time the fragment
        // starts; the same name is then tracked through JGoogleAnalytics.
        Tracker t = ((PasangMataApp) getActivity().getApplication()).getTracker(
                PasangMataApp.TrackerName.APP_TRACKER);
        t.setScreenName("Views/Detail_Kontribusi/"+selectedItem.getContributionId()+"/"+selectedItem.getTitle());
        t.send(new HitBuilders.AppViewBuilder().build());

        FocusPoint focusPoint = new FocusPoint("Views/Detail_Kontribusi/"+selectedItem.getContributionId()+"/"+selectedItem.getTitle());
        ((PasangMataApp)getActivity().getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A report still waiting for its answer no longer keeps the receiver registered.
        didSend();
    }

    private void settings(View aRootView) {

        // A null argument bundle throws here, outside the try. A bundle without "data" leaves
        // selectedItem null, and its first use below ends setup through the caught
        // NullPointerException.
        selectedItem = (KontribusiItem) getArguments().getParcelable("data");
        ivPhoto = (ImageView) aRootView.findViewById(R.id.image);
        wvKomentar = (WebView) aRootView.findViewById(R.id.web_view);
        mBar = (ProgressBar) aRootView.findViewById(R.id.progressBar);
        ivUser = (ImageView) aRootView.findViewById(R.id.ivUser);
        ivPlay = (ImageView) aRootView.findViewById(R.id.ivPlay);
        tvUser = (TextView) aRootView.findViewById(R.id.tvUser);
        tvDate = (TextView) aRootView.findViewById(R.id.date);
        topikTitle = (TextView) aRootView.findViewById(R.id.topik_title);
        kontribusiTitle = (TextView) aRootView.findViewById(R.id.title);
        tvMessage = (TextView) aRootView.findViewById(R.id.tvMessage);

        icon_layout = aRootView.findViewById(R.id.icon_layout);
        share_layout = aRootView.findViewById(R.id.shareLayout);
        report_layout = aRootView.findViewById(R.id.reportLayout);
        bookmark_layout = aRootView.findViewById(R.id.bookmarkLayout);
        detikcom_layout = aRootView.findViewById(R.id.detikcom_layout);
        deskripsi = (TextView) aRootView.findViewById(R.id.description);
        scrollview = (ScrollView) aRootView.findViewById(R.id.scrollview);
        location = (TextView) aRootView.findViewById(R.id.location);
        locationLayout = aRootView.findViewById(R.id.location_layout);
        imageLayout = aRootView.findViewById(R.id.image_layout);
        redaksiLayout = aRootView.findViewById(R.id.redaksi_layout);
        badge = (TextView) aRootView.findViewById(R.id.badge);
        bookmarkText = (TextView) aRootView.findViewById(R.id.bookmark_text);
        topikLayout = aRootView.findViewById(R.id.topik_layout);
        viewCount = (TextView) aRootView.findViewById(R.id.views_count);
        viewLayout = aRootView.findViewById(R.id.views_layout);

        // Any NullPointerException from a missing item field ends the rest of this setup silently,
        // so the views after the failing step keep their layout defaults and may get no click
        // listener.
        try {
            String status = selectedItem.getStatus();
            // Only statuses "200" and "201" hide the message and load comments. Every other status
            // hides share, report, bookmark and the WebView. Then "300" or "301" shows the
            // rejection text, "100" shows the moderation text, any other non-null value hides the
            // message too, and a null status leaves the message view visible with its layout text.
            if (status != null && (status.equals("200") || status.equals("201"))) {
                tvMessage.setVisibility(View.GONE);
                showCommentWebView();
            } else {
                share_layout.setVisibility(View.GONE);
                report_layout.setVisibility(View.GONE);
                bookmark_layout.setVisibility(View.GONE);
                wvKomentar.setVisibility(View.GONE);
                tvMessage.setVisibility(View.VISIBLE);
                if (status != null) {
                    if (status.equals("300") || status.equals("301"))
                        tvMessage.setText(getString(R.string.reject_message));
                    else if (status.equals("100"))
                        tvMessage.setText(getString(R.string.moderasi_message));
                    else
                        tvMessage.setVisibility(View.GONE);
                }
            }

            // The topic title is uppercased and prefixed with '#', e.g. "banjir jakarta" becomes
            // "#BANJIR JAKARTA".
            topikTitle.setText("#" + (selectedItem.getTopic_title()).toUpperCase());
            // A title equal to "untitled" in any letter case counts as no title, and its view is
            // hidden.
            if (selectedItem.getTitle().equalsIgnoreCase("untitled")) {
                kontribusiTitle.setVisibility(View.GONE);
            } else {
                kontribusiTitle.setVisibility(View.VISIBLE);
                kontribusiTitle.setText(selectedItem.getTitle());
            }

            // A null or empty location hides the whole location row, which also removes its map
            // click target.
            if (selectedItem.getLocation() != null && ! selectedItem.getLocation().equals(""))
                location.setText(selectedItem.getLocation());
            else
                locationLayout.setVisibility(View.GONE);

            // The view count string is parsed, and anything unparseable counts as 0. Above 1 it is
            // grouped with German separators, e.g. "12345" gives "12.345 views". Zero, one,
            // negatives and unparseable text are shown raw with the singular, e.g. "1 view" or
            // "abc view". A null or empty count hides the row.
            if (selectedItem.getStats_view() != null && ! selectedItem.getStats_view().equals("")) {
                String countString = selectedItem.getStats_view();
                int count = 0;
                try {
                    count = Integer.parseInt(countString);
                } catch (NumberFormatException e) {
                }
                if (count > 1) {
                    String formattedString = NumberFormat.getNumberInstance(Locale.GERMANY).format(count);
                    viewCount.setText(formattedString + " views");
                } else {
                    viewCount.setText(selectedItem.getStats_view() + " view");
                }
            } else {
                viewLayout.setVisibility(View.GONE);
            }

            deskripsi.setText(selectedItem.getContent());

            // These five views share clickListener, which tells them apart by view id; the
            // bookmark, image and topic views get their listeners under conditions further down.
            icon_layout.setOnClickListener(clickListener);
            tvUser.setOnClickListener(clickListener);
            share_layout.setOnClickListener(clickListener);
            report_layout.setOnClickListener(clickListener);
            locationLayout.setOnClickListener(clickListener);

            // An already-bookmarked item gets the gray, labelled state and no listener, so it
            // cannot be bookmarked twice; the click handler applies the same state after a
            // successful bookmark.
            if (PasangMataActivity.checkBookmark(activity, selectedItem)) {
                bookmark_layout.setBackgroundResource(R.color.gray);
                bookmarkText.setText(R.string.bookmarked);
                bookmark_layout.setOnClickListener(null);
            } else {
                bookmark_layout.setBackgroundResource(R.drawable.button_selector_4);
                bookmarkText.setText(R.string.bookmark);
                bookmark_layout.setOnClickListener(clickListener);
            }

            tvDate.setText(selectedItem.getPublish_pd());
            String creator = selectedItem.getCreator_name();
            if (creator == null || creator.equals("")) {
                creator = getString(R.string.anonymous);
            }
            tvUser.setText(creator);

            // When preloader bytes are present, they are decoded and passed with ivPhoto to
            // Utils.setImageViewHeight before the full photo URL is queued into the same view
            // below.
            if (selectedItem.getImagePreloader() != null) {
                Bitmap bmp = Utils.getBitmapFromByteArray(selectedItem.getImagePreloader());
                Utils.setImageViewHeight(getActivity(), bmp, ivPhoto);
            }

            if (selectedItem.getFiles_photo() != null && !selectedItem.getFiles_photo().equalsIgnoreCase("")) {
                Utils.writeLog(TAG, "___Image Detail Kontribusi URL : " + selectedItem.getFiles_photo());
                imageLoader.displayImage(selectedItem.getFiles_photo(), ivPhoto);
            }

            // The default avatar is set first, so a missing or empty avatar URL keeps the
            // placeholder icon.
            ivUser.setImageResource(R.drawable.ic_user);
            if (selectedItem.getCreator_avatar() != null && !selectedItem.getCreator_avatar().equals("")) {
                imageLoader.displayImage(selectedItem.getCreator_avatar(), ivUser);
            }

            // Video items show the preview with a play icon and open the HLS stream on tap. Text
            // items hide the preview. Any other type shows the preview with no play icon and no
            // click handler.
            if (selectedItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
                imageLayout.setVisibility(View.VISIBLE);
                ivPlay.setVisibility(View.VISIBLE);
                imageLayout.setOnClickListener(clickListener);
            } else if (selectedItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)) {
                imageLayout.setVisibility(View.GONE);
                ivPlay.setVisibility(View.GONE);
            } else {
                imageLayout.setVisibility(View.VISIBLE);
                ivPlay.setVisibility(View.GONE);
            }

            // Tampilkan penanda pilihan redaksi jika kontribusi dipilih redaksi
            if (selectedItem.getChosen() == 1) {
                redaksiLayout.setVisibility(View.VISIBLE);
            } else {
                redaksiLayout.setVisibility(View.GONE);
            }

            if (selectedItem.getUsedByDetikcom() == 1) {
                detikcom_layout.setVisibility(View.VISIBLE);
            } else {
                detikcom_layout.setVisibility(View.GONE);
            }

            mBar.setMax(100);
            mBar.setVisibility(View.GONE);

            // Opens the topic page with the topic id under "data" and is_show_menu set to true;
            // the topik_title case in clickListener opens the same page without that flag.
            topikLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aV) {
                    Intent i = new Intent(getActivity(), DetailTopik.class);
                    i.putExtra("data", selectedItem.getTopicId());
                    // Tampilkan menu di halaman topik
                    i.putExtra("is_show_menu", true);
                    getActivity().startActivity(i);
                }
            });

        }catch (NullPointerException e){

        }
    }

    /**
     * Routes every click from this screen by view id; ids with no case reach default and do
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tvUser:
                case R.id.icon_layout:
                    ((PasangMataActivity)getActivity()).showUserInfo(selectedItem, "Views/Detail_Kontribusi/", getActivity());
                    break;

                case R.id.shareLayout:
                    // Share logs the event, then offers a plain-text chooser whose body is the
                    // title, the item URL and a via tag, with the title also set as subject and
                    // EXTRA_TITLE.
                    if(selectedItem != null) {
                        String eventName = String.format("Detail_Kontribusi/Share/%s/%s/", selectedItem.getContributionId(), selectedItem.getTitle());
                        Tracker t = ((PasangMataApp) getActivity().getApplication()).getTracker(
                                PasangMataApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Views/Detail_Kontribusi/")
                                .setAction("share")
                                .setLabel(eventName)
                                .build());

                        FocusPoint focusPoint = new FocusPoint(eventName);
                        ((PasangMataApp)getActivity().getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);

                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, selectedItem.getTitle());
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, selectedItem.getTitle() + " " + selectedItem.getUrl() + " via @eyewitness_app");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TITLE, selectedItem.getTitle());
                        startActivity(Intent.createChooser(emailIntent, "Share via"));
                    }
                    break;
                case R.id.reportLayout:
                    // The DetikID built here is kept in the detikID field because doSendReport
                    // reads that field later; the report dialog opens only when cekDetikID(false)
                    // passes.
                    detikID = new DetikID(mPref);
                    if (detikID.cekDetikID(false)) {

                        // Order matters here: the chosen index plus one becomes the report type,
                        // so Spam sends "1" and Privacy sends "4".
                        final String[] reports = new String[]{"Spam", "Pornografi", "SARA", "Privacy"};

                        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
                        d.setItems(reports, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int pos) {

                                // For example, tapping SARA (index 2) sends type "3"; the event
                                // label uses the same index to name the category.
                                final String type = String.valueOf(pos + 1);
                                doSendReport(type);

                                String eventName = String.format("Detail_Kontribusi/Laporkan/%s/%s/%s", reports[pos], selectedItem.getContributionId(), selectedItem.getTitle());
                                Tracker t = ((PasangMataApp) getActivity().getApplication()).getTracker(
                                        PasangMataApp.TrackerName.APP_TRACKER);
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Views/Detail_Kontribusi/")
                                        .setAction("laporkan")
                                        .setLabel(eventName)
                                        .build());

                                FocusPoint focusPoint = new FocusPoint(eventName);
                                ((PasangMataApp)getActivity().getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
                            }
                        });

                        d.show();

                    } else {
                        Toast.makeText(getActivity(), "Kamu belum login detikConnect", -1).show();
                    }
                    break;
                case R.id.bookmarkLayout:

                    // Only a true result from bookmarkContribution logs the event and switches the
                    // button to its bookmarked state; on false the button stays clickable.
                    if (PasangMataActivity.bookmarkContribution(activity, selectedItem)) {
                        String eventName = String.format("Bookmark/%s/%s", selectedItem.getContributionId(), selectedItem.getTitle());
                        Tracker t = ((PasangMataApp) getActivity().getApplication()).getTracker(
                                PasangMataApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Views/Detail_Kontribusi/")
                                .setAction("bookmark")
                                .setLabel(eventName)
                                .build());

                        FocusPoint focusPoint = new FocusPoint(eventName);
                        ((PasangMataApp)getActivity().getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
                        bookmark_layout.setBackgroundResource(R.color.gray);
                        bookmarkText.setText(R.string.bookmarked);
                        bookmark_layout.setOnClickListener(null);
                    }

                    break;
                case R.id.image_layout:
                    try {
                        // The HLS URL is handed to any installed viewer as video/mp4; only a
                        // missing handler is caught, and it shows a toast.
                        String videoURL = selectedItem.getVideo_hls();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(videoURL), "video/mp4");
                        startActivity(intent);
                    } catch (ActivityNotFoundException exa) {
                        Utils.showToast(getActivity(), getString(R.string.no_video_player));
                    }
                    break;
                case R.id.topik_title:
                    Intent i = new Intent(getActivity(), DetailTopik.class);
                    i.putExtra("data", selectedItem.getTopicId());
                    startActivity(i);
                    break;

                case R.id.location_layout:
                    // Both coordinates must be non-zero to open the map; if either is exactly 0, a
                    // toast reports that no map location is available. The location event is
                    // logged in both cases.
                    if (selectedItem.getLatitude() != 0 && selectedItem.getLongitude() != 0) {
                        String tag = MapFragment.class.getSimpleName();
                        Log.d(TAG, "onClick " + selectedItem.getLatitude());
                        Fragment fr = MapFragment.newInstance(selectedItem);
                        // The map fragment is added over the whole content area and pushed on the
                        // back stack under its class name, so Back removes it with the slide-out
                        // animation.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.abc_slide_in_top, 0, 0, R.anim.slide_out_to_top)
                                .add(android.R.id.content, fr, tag)
                                .addToBackStack(tag)
                                .commit();
                    } else {
                        Toast.makeText(getActivity(), "Lokasi peta tidak tersedia", Toast.LENGTH_LONG).show();
                    }
                    Tracker t = ((PasangMataApp) getActivity().getApplication()).getTracker(
                            PasangMataApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Views/Detail_Kontribusi/")
                            .setAction("location")
                            .setLabel(String.format("Detail_Kontribusi/ClickLocation/%s", selectedItem.getTitle()))
                            .build());

                    Log.i(DetailKontribusiFrg.class.getSimpleName(), String.format("Detail_Kontribusi/ClickLocation/%s", selectedItem.getTitle()));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Logs a comment event, then loads this contribution's comment page into wvKomentar with
     * JavaScript and cookies enabled. Settings calls it only for the "200" and "201" statuses, so
     * it runs once per view creation.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showCommentWebView() {
        String eventName = String.format("Detail_Kontribusi/Komentar/%s/%s", selectedItem.getContributionId(), selectedItem.getTitle());
        Tracker t = ((PasangMataApp) getActivity().getApplication()).getTracker(
                PasangMataApp.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Views/Detail_Kontribusi/")
                .setAction("komentar")
                .setLabel(eventName)
                .build());

        FocusPoint focusPoint = new FocusPoint(eventName);
        ((PasangMataApp)getActivity().getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);

        wvKomentar.setVisibility(View.VISIBLE);
        mBar.setVisibility(View.GONE);
        mBar.setProgress(0);

        // Loader builds the comment URL from the contribution id, the topic id and the act key
        // that DetikID reads from mPref.
        DetikID di = new DetikID(mPref);
        String url = Loader.getCommentURL(selectedItem.getContributionId(), selectedItem.getTopicId(), di.getActKey());

        // The CookieSyncManager instance is created before cookies are used, and cookies are
        // accepted so the comment page can store them.
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        wvKomentar.setBackgroundColor(Color.parseColor("#ffffff"));
        wvKomentar.getSettings().setJavaScriptEnabled(true);
        wvKomentar.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Any certificate error cancels the load, so a page with a bad certificate is
                // never shown.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After each load the WebView height is reset to wrap its content, so its height
                // follows the loaded page.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        wvKomentar.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100, matching setMax(100) in settings; at 100 the bar is
                // hidden.
                mBar.setProgress(progress);
                if (progress == 100) {
                    mBar.setVisibility(View.GONE);
                }
            }
        });
        wvKomentar.loadUrl(url);
        Utils.writeLog(DetailKontribusiFrg.class.getSimpleName(), " Load Url : " + url);
    }

    /**
     * Receives the answer to a posted report on the action "2", which doSendReport registers it
     * for.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing HTTP_ERROR_CODE extra defaults to false and is reported as success.
            boolean error = intent.getBooleanExtra(
                    "HTTP_ERROR_CODE", false);
            if (error)
                showDialog(getString(R.string.failed_send_report));
            else {
                showDialog(getString(R.string.success_send_report));
            }
            // Dropped on either answer, so the next report registers it once again.
            didSend();

        }

    };

    /**
     * Rechecks login with the detikID field set by the report click, then registers the receiver
     * before posting, so the answer is not missed. The same "2" string is both the receiver's
     * action filter and an argument to Loader.
     */
    private void doSendReport(String reportType) {
        if (this.detikID.cekDetikID(false)) {
            getActivity().registerReceiver(receiver, new IntentFilter("2"));
            Loader loader = new Loader(getActivity(), "2", 2);
            loader.postReport(selectedItem.getContributionId(), detikID.getID(), reportType);
        } else {
            showDialog("Kamu belum login detikconnect");
        }

    }

    /**
     * A plain message dialog; the OK button has no action of its own and only closes it.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Message");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Called after each report answer and from onDestroy, so a receiver left registered is dropped
     * along with the fragment.
     */
    private void didSend() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example on a
            // destroy with no report waiting; that is caught and ignored here.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ex) {
        }
    }

}
