/*
 * Shows the splash screen, gathers candidate hardware addresses for the device, and starts sign-in
 * once the storage-write permission is held. onCreate builds macList from several sources, each
 * normalised to lowercase without colons and added only if valid and not yet present. It then
 * calls requestServerDomain directly or asks for the permission, and the grant or settings-return
 * callbacks call it later. requestServerDomain fetches the server domain, stores it in
 * LiveApplication.serverDomain and posts macList to the sign-up endpoint. resolveMacAddress picks
 * the address to use from the server's reply, and navigationHandler moves on to LiveActivity.
 */
package com.mimenix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.welcome.MacResponseHandler;
import app.welcome.WelcomeImageListener;
import app.model.ChannelInfo;
import app.model.ServerInfo;
import app.net.CallbackResponseHandler;
import app.net.HttpHelper;
import app.net.MacUtils;
import app.net.ResultCallback;
import app.live.util.AppUtils;

import com.mimenix.live.LiveActivity;
import com.hailuolive.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import pub.devrel.easypermissions.PermissionResultListener;
import pub.devrel.easypermissions.helper.PermissionHelper;

public class WelcomeActivity extends Activity implements PermissionResultListener{

    public String baseUrl;
    public WelcomeActivity activity;
    public ImageView backgroundView;
    public Bitmap welcomeBitmap;
    public String welcomeImagePath;
    public TextView tipView;
    public ImageView qrView;
    public String newDomain;
    public String channelCode;

    public String defaultMac = "00904cc51238";
    public List<String> macList;
    /**
     * Any message opens LiveActivity and finishes this screen; onBackPressed removes pending
     * messages with what 0 so a delayed jump cannot fire after the user leaves.
     */
    public Handler navigationHandler = new Handler() {
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            intent.setClass(activity, LiveActivity.class);
            startActivity(intent);
            activity.finish();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // 16061 is the request code given to the settings dialog in onPermissionsDenied, so
            // this runs when the user comes back from app settings; the permission is checked
            // again because the result code does not say whether it was granted.
            if (requestCode == 16061) {
            if (AppUtils.hasPermissions(this, PERMISSIONS_WRITE)) {
                requestServerDomain();
            } else {
                Toast.makeText(
                        LiveApplication.instance,
                        R.string.deny_permission_result,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.welcome_layout);
        // Path of a saved welcome image in the app's private files directory; onCreate shows it if
        // it decodes, otherwise the bundled drawable.
        welcomeImagePath = new StringBuilder().append(getFilesDir()).append(File.separator).append("welcome.jpg").toString();

        activity = this;
        MacUtils macUtils = new MacUtils();
        Context context = activity;
        ArrayList<String> macs = new ArrayList<>();

        String wifiMac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
                .getMacAddress();
        // Wi-Fi off or not connected: some devices then report no address
        wifiMac = wifiMac == null ? "" : wifiMac.replace(":", "").toLowerCase();
        // Duplicates are checked against the list's string form, e.g. "[a1b2c3d4e5f6]", so any
        // candidate that appears as a substring of it is skipped.
        if (!macUtils.isInvalidMac(wifiMac) && macs.toString().indexOf(wifiMac) == -1) {
            macs.add(wifiMac);
        }

        // Before Android M the real address is still reported by WifiInfo
        String macAddress = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                try {
                    // Any failure leaves an empty string, which sends control to the sysfs
                    // fallback below.
                    macAddress = wifiManager.getConnectionInfo().getMacAddress();
                } catch (Exception e) {
                    macAddress = "";
                }
            }
        }
        // Fall back to the sysfs entries of the wlan0 and eth0 interfaces
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = "";
            try {
                // Only the first line of the command output is used, trimmed.
                Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
                LineNumberReader reader = new LineNumberReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();
                if (line != null) {
                    macAddress = line.trim();
                }
                reader.close();
                process.destroy();
            } catch (Exception e) {
            }
            if (macAddress == null || "".equals(macAddress)) {
                try {
                    FileReader reader = new FileReader("/sys/class/net/eth0/address");
                    StringBuilder builder = new StringBuilder();
                    char[] buffer = new char[4096];
                    int read;
                    while ((read = reader.read(buffer)) >= 0) {
                        builder.append(buffer, 0, read);
                    }
                    String content = builder.toString();
                    reader.close();
                    // Keeps the first 17 characters, the length of a colon-separated address such
                    // as AA:BB:CC:DD:EE:FF; shorter content throws and is caught, leaving
                    // macAddress as the empty string set above.
                    macAddress = content.toUpperCase().substring(0, 17);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Whichever source succeeded, the value is normalised the same way as wifiMac before the
        // validity and duplicate check.
        String hardwareMac = macAddress.replace(":", "").toLowerCase();
        if (!macUtils.isInvalidMac(hardwareMac) && macs.toString().indexOf(hardwareMac) == -1) {
            macs.add(hardwareMac);
        }

        // Address of the interface that holds the first non-loopback IPv4 address
        String ipMac = null;
        try {
            InetAddress address = null;
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        address = addresses.nextElement();
                        // An address without ':' is taken as IPv4; on a match, address stays set
                        // and both loops stop, otherwise it is reset to null before the next
                        // candidate.
                        if (!address.isLoopbackAddress() && address.getHostAddress().indexOf(":") == -1) {
                            break;
                        }
                        address = null;
                    }
                    if (address != null) {
                        break;
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
            // If no interface matched, address is null and this lookup or the use of a missing
            // hardware address throws; the outer catch then leaves ipMac null.
            byte[] hardwareAddress = NetworkInterface.getByInetAddress(address).getHardwareAddress();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < hardwareAddress.length; i++) {
                if (i != 0) {
                    buffer.append(':');
                }
                // Masking with 0xff turns the signed byte into 0 to 255, and single digits are
                // zero-padded, so byte 0x0A becomes "0a" and 0xFF becomes "ff".
                String hex = Integer.toHexString(hardwareAddress[i] & 0xff);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                buffer.append(hex);
            }
            ipMac = buffer.toString().toUpperCase();
        } catch (Exception e) {
            // no usable interface, ipMac stays null
        }
        if (ipMac != null) {
            String ipMacKey = ipMac.replace(":", "").toLowerCase();
            if (!macUtils.isInvalidMac(ipMacKey) && macs.toString().indexOf(ipMacKey) == -1) {
                macs.add(ipMacKey);
            }
        }

        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            networkInterfaces = null;
        }
        String interfaceMac = null;
        if (networkInterfaces != null) {
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                try {
                    // The first interface whose hardware address MacUtils.toMacString turns into a
                    // non-null string wins; interfaces that throw are skipped.
                    interfaceMac = MacUtils.toMacString(networkInterface.getHardwareAddress());
                    if (interfaceMac != null) {
                        break;
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }
        if (interfaceMac != null) {
            String interfaceMacKey = interfaceMac.replace(":", "").toLowerCase();
            if (!macUtils.isInvalidMac(interfaceMacKey) && macs.toString().indexOf(interfaceMacKey) == -1) {
                macs.add(interfaceMacKey);
            }
        }

        // Parse the HWaddr line printed by busybox
        String output = "";
        String line;
        try {
            // Reads until the first line containing HWaddr, which is left in line; if the command
            // fails, line is set to whatever text was read before the failure.
            Process process = Runtime.getRuntime().exec("busybox ifconfig");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            output = "";
            while (true) {
                line = reader.readLine();
                if (line == null || line.contains("HWaddr")) {
                    break;
                }
                output = output + line;
            }
            reader.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            line = output;
        }
        // Takes the text from six characters after "HWaddr" up to but not including the line's
        // last character, so "HWaddr 00:11:22:33:44:55 " yields " 00:11:22:33:44:55", which then
        // loses its colons and is lowercased. When no line contained HWaddr, line is null and a
        // fixed string takes its place before the same checks.
        String busyboxMac = (line == null ? "\u7f51\u7edc\u5f02\u5e38"
                : line.length() > 0 && line.contains("HWaddr") ? line.substring(line.indexOf("HWaddr") + 6, line.length() - 1)
                : line).replace(":", "").toLowerCase();
        if (!macUtils.isInvalidMac(busyboxMac) && macs.toString().indexOf(busyboxMac) == -1) {
            macs.add(busyboxMac);
        }
        // macList keeps the candidates in source order: Wi-Fi, hardware, IPv4 interface, first
        // interface, busybox; resolveMacAddress later prefers the earliest one the server does not
        // reject.
        macList = macs;

        channelCode = AppUtils.getVersionName(this);
        String[] perms = PERMISSIONS_WRITE;
        // With the permission already held, sign-in starts at once; otherwise the request below
        // ends in onPermissionsGranted or onPermissionsDenied with request code 0, reached through
        // onRequestPermissionsResult.
        if (AppUtils.hasPermissions(this, perms)) {
            requestServerDomain();
        } else {
            String rationale = getString(R.string.need_permission);
            PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
            String rationaleText = rationale == null ? helper.getContext().getString(pub.devrel.easypermissions.R.string.rationale_ask) : rationale;
            String okText = helper.getContext().getString(android.R.string.ok);
            String cancelText = helper.getContext().getString(android.R.string.cancel);
            String[] requested = perms.clone();
            if (!AppUtils.hasPermissions(helper.getContext(), requested.clone())) {
                String[] toRequest = requested.clone();
                boolean showRationale = false;
                for (String perm : toRequest) {
                    // A rationale dialog is shown before requesting only when the system says one
                    // is due for at least one permission; otherwise the system prompt appears
                    // directly.
                    if (helper.shouldShowRequestPermissionRationale(perm)) {
                        showRationale = true;
                        break;
                    }
                }
                if (showRationale) {
                    helper.showRequestPermissionRationale(rationaleText, okText, cancelText, -1, 0, toRequest);
                } else {
                    helper.directRequestPermissions(0, toRequest);
                }
            } else {
                // Already granted: report every permission as granted
                Object host = helper.host;
                String[] granted = requested.clone();
                int[] grantResults = new int[granted.length];
                for (int i = 0; i < granted.length; i++) {
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                }
                AppUtils.dispatchPermissionResult(0, granted, grantResults, host);
            }
        }

        qrView = findViewById(R.id.welcome_qr);
        backgroundView = findViewById(R.id.welcome_bg);

        // decodeFile returns null when no image has been saved at that path or it cannot be
        // decoded, so the bundled drawable is shown instead.
        welcomeBitmap = BitmapFactory.decodeFile(welcomeImagePath);
        if (welcomeBitmap != null) {
            backgroundView.setImageBitmap(welcomeBitmap);
        } else {
            backgroundView.setImageResource(R.drawable.welcome);
        }

        TextView versionTxt = findViewById(R.id.welcome_versionTxt);
        versionTxt.setText(getString(R.string.welcome_version) + AppUtils.getVersionName(this));

        tipView = findViewById(R.id.welcome_tip);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result on so that onPermissionsGranted or onPermissionsDenied is
        // called on this activity with the same request code.
        AppUtils.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private static final String[] PERMISSIONS_WRITE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Request code 0 is the storage request from onCreate; other codes skip the toast but
        // still reach the settings check below.
        if (requestCode == 0) {
            Toast.makeText(
                    LiveApplication.instance,
                    R.string.deny_permission_result,
                    Toast.LENGTH_SHORT).show();
        }

        boolean showRationale = false;
        PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
        // The settings dialog is offered when any denied permission no longer wants a rationale,
        // which the system reports after the user has chosen not to be asked again.
        for (String perm : perms) {
            boolean shouldShowRationale = helper.shouldShowRequestPermissionRationale(perm);
            if (!shouldShowRationale) {
                showRationale = true;

                break;
            }
        }

        if (showRationale) {
            String rationale = getString(R.string.need_permission_title);
            String text = getString(R.string.need_permission);
            String okbtn = getString(R.string.open_permission_ok);
            String cancelbtn = getString(R.string.open_permission_cancel);

            // Each empty string resource falls back to the library's or the platform's default
            // text.
            if (TextUtils.isEmpty(text)) {
                text = getString(pub.devrel.easypermissions.R.string.rationale_ask_again);
            }
            if (TextUtils.isEmpty(rationale)) {
                rationale = getString(pub.devrel.easypermissions.R.string.title_settings_dialog);
            }
            if (TextUtils.isEmpty(okbtn)) {
                okbtn = getString(android.R.string.ok);
            }
            if (TextUtils.isEmpty(cancelbtn)) {
                cancelbtn = getString(android.R.string.cancel);
            }

            // Request code 16061 routes the user's return from settings back to onActivityResult.
            AppSettingsDialog dialog = new AppSettingsDialog(this, -1, text, rationale, okbtn, cancelbtn,
                    16061, 0, null);
            // Open the settings dialog from whichever host created it
            Intent intent = AppSettingsDialogHolderActivity.createShowDialogIntent(dialog.context, dialog);
            Object host = dialog.host;
            if (host instanceof Activity) {
                ((Activity) host).startActivityForResult(intent, dialog.requestCode);
            } else if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, dialog.requestCode);
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only the storage request from onCreate continues to sign-in.
        if (requestCode == 0) {
            requestServerDomain();
        }
    }


    /**
     * Runs two requests in a chain: the domain lookup, then a post to newDomain +
     * "/tv/signup/getMac", whose reply MacResponseHandler handles with this activity and macList.
     */
    public final void requestServerDomain() {
        ResultCallback callback = new ResultCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ServerInfo serverInfo = null;

                try {
                    JSONObject json = new JSONObject(responseString);
                    // getString throws when newDomain is absent, and the empty catch leaves
                    // serverInfo null.
                    String newpath = json.getString("newDomain");
                    serverInfo = new ServerInfo();
                    serverInfo.newDomain = newpath;
                } catch (Exception e) {
                }
                // A reply that is not JSON or has no newDomain leaves nothing to sign in with
                if (serverInfo == null) {
                    return;
                }

                newDomain = serverInfo.newDomain;
                baseUrl = newDomain;
                // The global domain is updated only when non-null, while the post below uses
                // baseUrl either way.
                if (baseUrl != null) {
                    LiveApplication.serverDomain = baseUrl;
                }
                HttpHelper.post(baseUrl + "/tv/signup/getMac", null,
                        new MacResponseHandler(WelcomeActivity.this, macList));
            }

            @Override
            public void onFailure(Throwable error, String responseString) {

            }

        };

        // The reply reaches callback through CallbackResponseHandler; onFailure is empty, so a
        // failed lookup leaves this screen where it is.
        HttpHelper.client.get("https://link.tvlive.example", null, new CallbackResponseHandler(callback));
    }

    @Override
    public void onDestroy() {
        if (welcomeBitmap != null) {
            welcomeBitmap.recycle();
            welcomeBitmap = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Drops any pending navigation message so leaving with back does not open LiveActivity
        // afterwards.
        navigationHandler.removeMessages(0);

        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Copies each favourite's position from the matching entry in allChannels, found by indexOf
     * and so by ChannelInfo.equals; favourites without a match keep their position, and nothing
     * happens if either list is empty.
     */
    public static void restoreFavoritePositions(WelcomeActivity activity) {
        if (AppUtils.isListEmpty(LiveApplication.favoriteChannels)
                || AppUtils.isListEmpty(LiveApplication.allChannels)) {
            return;
        }

        for (int i = 0; i < LiveApplication.favoriteChannels.size(); i++) {
            ChannelInfo favorite = LiveApplication.favoriteChannels.get(i);
            int idx = LiveApplication.allChannels.indexOf(favorite);
            if (idx < 0) {
                continue;
            }
            ChannelInfo channel = LiveApplication.allChannels.get(idx);
            if (channel != null) {
                favorite.position = channel.position;
            }
        }
    }

    /**
     * Returns the address to sign in with: a stored address whose checksum matches and which the
     * server does not list; else the first collected address the server does not list, which is
     * then stored; otherwise an empty string.
     */
    public static String resolveMacAddress(String resultJsonStr,List macList) {
        String result = "";
        String mac;
        String localMac = "";

        try {
            // A file in external storage holds "address,checksum" from an earlier run; any read
            // failure leaves localMac empty.
            File sdCardDir = Environment.getExternalStorageDirectory();//获取SDCard目录
            BufferedReader localBufferedReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(new File(
                            sdCardDir.getPath(), "beike-mac"))));
            StringBuilder localStringBuilder = new StringBuilder();
            String localStr = null;
            while ((localStr = localBufferedReader.readLine()) != null) {
                localStringBuilder = localStringBuilder.append(localStr);
            }
            localBufferedReader.close();

            localMac = localStringBuilder.toString();

            localMac = localMac.trim();
        } catch (Exception e) {
            e.printStackTrace();

            localMac = "";
        }
        String[] macArray = localMac.split(",");
        final ArrayList<String> localArrayList = new ArrayList<String>();

        // The stored entry is "mac,checksum"
        if (!TextUtils.isEmpty(localMac) && macArray.length == 2
                && AppUtils.md5Hex(macArray[0] + "tvlive").equals(macArray[1])) {
            // The checksum is md5Hex of the address plus a fixed suffix, the same form
            // saveStorageFile writes below; a wrong field count or a mismatch discards the stored
            // value.
            mac = macArray[0];
        } else {
            mac = "";
        }

        try {
            JSONObject localJSONObject = new JSONObject(resultJsonStr);
            // getJSONArray throws when illegalMac is missing or not an array, and the catch below
            // then returns the empty result.
            JSONArray macs = localJSONObject.getJSONArray("illegalMac");

            // Matching uses substrings of the array's JSON text, e.g. ["aabbccddeeff"], so a
            // candidate found anywhere in it counts as rejected.
            String errorMac = macs.toString();

            for (int i = 0; i < macList.size(); i++) {
                int j = errorMac.indexOf((String) macList.get(i));
                if (j != -1)
                    continue;
                localArrayList.add((String) macList.get(i));
            }

            // indexOf of an empty string returns 0, not -1, so an empty stored value never passes
            // this test.
            int q = errorMac.indexOf(mac);
            if (q == -1 && !TextUtils.isEmpty(mac)) {
                result = mac;
            } else if (localArrayList.size() > 0) {
                // Only a newly chosen address is saved; a reused stored address is not rewritten.
                result = localArrayList.get(0);

                AppUtils.saveStorageFile(result + "," + AppUtils.md5Hex(result + "tvlive"));
            }

        } catch (Exception e1) {
        }

        return result;
    }

    /**
     * Loads the image through the shared loader with memory and disk caching, and
     * WelcomeImageListener receives the result; a null or empty url does nothing.
     */
    public static void loadWelcomeImage(WelcomeActivity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        WelcomeImageListener imageListener = new WelcomeImageListener(activity);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().loadImage(url, options, imageListener);
    }

}
