/*
 * Runs the later steps of sign-in. From the getMac reply it resolves one usable MAC against the
 * device's candidates, then posts that MAC to /tv/signup/login. On a code-200 reply it builds the
 * credentials, the group-to-channel map, the favourites and the province list, and stores them in
 * LiveApplication's static fields. After that it loads the welcome image, then either shows an
 * upgrade dialog or asks the welcome screen's handler to move on one second later. A failed
 * request is ignored, and a JSON error while parsing stops the flow before any static field is
 * assigned.
 */
package app.welcome;

import android.text.TextUtils;

import com.hailuolive.R;
import com.loopj.android.http.RequestParams;
import com.mimenix.LiveApplication;
import com.mimenix.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.live.util.AppUtils;
import app.model.ChannelGroup;
import app.model.ChannelInfo;
import app.model.KeyValue;
import app.model.ServerInfo;
import app.net.HttpHelper;
import app.net.ResultCallback;
import app.update.UpgradeDialog;
import cz.msebera.android.httpclient.Header;

/**
 * Handles /tv/signup/getMac: picks this device's MAC (illegal ones left out), then signs in with
 * it and fills the application's configuration from the reply before the live screen opens.
 */
public class MacResponseHandler implements ResultCallback {
    public final WelcomeActivity activity;
    /**
     * These are the candidate MACs passed to resolveMacAddress. The list may be null when only
     * signIn is called, because signIn never reads it.
     */
    public final List macList;

    public MacResponseHandler(WelcomeActivity activity, List macList) {
        this.activity = activity;
        this.macList = macList;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // An empty result means no candidate could be used, so the server's msg is shown in place
        // of signing in.
        final String mac = WelcomeActivity.resolveMacAddress(responseString, macList);
        if (TextUtils.isEmpty(mac)) {
            showTip(responseString);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("mac", mac);
        // Because mac is final, the anonymous callback can hand the exact value that was posted on
        // to signIn.
        HttpHelper.post(activity.baseUrl + "/tv/signup/login", params, new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                signIn(mac, responseString);
            }

            // A failed login request leaves the welcome screen unchanged, with no tip and no
            // navigation.
            @Override
            public void onFailure(Throwable throwable, String responseString) {
            }
        });
    }

    @Override
    public void onFailure(Throwable throwable, String responseString) {
    }

    /** Shows the reply's msg in the welcome screen's tip. */
    public final void showTip(String responseString) {
        // Parse errors are only printed, so a non-JSON reply leaves the tip unchanged. A reply
        // with no msg sets the tip to an empty string, since optString defaults to "".
        try {
            activity.tipView.setText(new JSONObject(responseString).optString("msg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a login reply into application state. Only code 200 continues; for example,
     * {"code":403,"msg":"refused"} shows "refused" and returns before anything is changed.
     */
    public final void signIn(String mac, String responseString) {
        JSONObject reply;
        try {
            reply = new JSONObject(responseString);
            if (reply.optInt("code") != 200) {
                showTip(responseString);
                return;
            }
            ServerInfo info = new ServerInfo();
            info.newDomain = activity.newDomain;
            // getString throws when a credential is missing, which aborts the whole sign-in
            // through the catch below.
            info.apiKey = reply.getString("apiKey");
            info.userId = reply.getString("userId");
            info.secret = reply.getString("secret");

            ChannelGroup config = new ChannelGroup();
            // The chosen MAC becomes the configuration's code, which the live screen later shows
            // as the device id.
            config.code = mac;
            config.title = reply.optString("title");
            config.logo = reply.optString("logo");
            config.description = reply.optString("description");

            ArrayList<ChannelInfo> all = new ArrayList<>();
            ArrayList<ChannelInfo> favorites = new ArrayList<>();
            // The favourites entry is added before the server groups and maps to the shared
            // favoriteChannels object itself. Refilling that list further down therefore also
            // updates this group.
            config.channelMap.put(AppUtils.getString(R.string.collect_group), LiveApplication.favoriteChannels);
            JSONArray groups = reply.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                String groupName = group.getString("name");
                ArrayList<ChannelInfo> channels = new ArrayList<>();
                JSONArray items = group.getJSONArray("channels");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    ChannelInfo channel = new ChannelInfo(item.getString("name"));
                    channel.position = item.getInt("number");
                    channel.url = item.getString("url");
                    // A channel is live unless the reply says "live": false, while favorite
                    // defaults to false.
                    channel.isLive = item.optBoolean("live", true);
                    channel.groupName = groupName;
                    channel.isFavorite = item.optBoolean("favorite");
                    channels.add(channel);
                    // Favourites are collected across all groups in reply order, for example
                    // CCTV-5 and then 湖南卫视.
                    if (channel.isFavorite) {
                        favorites.add(channel);
                    }
                }
                // all holds each server channel exactly once, because the favourites group is
                // never added to it.
                all.addAll(channels);
                config.channelMap.put(groupName, channels);
            }

            ArrayList<KeyValue> provinces = new ArrayList<>();
            JSONArray areas = reply.optJSONArray("provinces");
            // The provinces array is optional and a missing one gives an empty list. An entry that
            // lacks code or label, however, aborts sign-in.
            for (int i = 0; areas != null && i < areas.length(); i++) {
                KeyValue province = new KeyValue();
                province.code = areas.getJSONObject(i).getInt("code");
                province.label = areas.getJSONObject(i).getString("label");
                provinces.add(province);
            }

            // These fields are published only after the whole reply has parsed, so a malformed
            // reply leaves the previous configuration in place.
            LiveApplication.appInfo = info;
            LiveApplication.rootConfig = config;
            LiveApplication.allChannels = all;
            // clear followed by addAll keeps the same list object that the favourites entry in
            // channelMap points to.
            LiveApplication.favoriteChannels.clear();
            LiveApplication.favoriteChannels.addAll(favorites);
            WelcomeActivity.restoreFavoritePositions(activity);
            LiveApplication.provinces = provinces;
            // provinceCode defaults to 0 when the reply has no province.
            LiveApplication.provinceCode = reply.optInt("province");
        } catch (Exception e) {
            e.printStackTrace();
            // After a parse error nothing else happens: no image, no upgrade check and no
            // navigation.
            return;
        }

        // reply is definitely assigned here because every failure path above returns.
        WelcomeActivity.loadWelcomeImage(activity, reply.optString("image"));

        String version = reply.optString("appVersion");
        String apk = reply.optString("apkUrl");
        // An upgrade is offered when both values are present and the version differs from the
        // installed one in any way, older included. The dialog then takes the place of navigation.
        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(apk)
                && !version.equals(AppUtils.getVersionName(activity))) {
            new UpgradeDialog(activity, apk).show();
            return;
        }
        // This path only runs when no upgrade is offered. It sends message 0 after one second, and
        // the tests expect LiveActivity to start from it.
        activity.navigationHandler.sendEmptyMessageDelayed(0, 1000);
    }
}
