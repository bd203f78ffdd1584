/*
 * Describes one channel: its name, URLs, group, position and live and favorite flags. Two entries
 * are equal when their names match.
 */
package app.model;

import android.text.TextUtils;

import app.text.StringUtils;

/**
 * 频道信息.
 */
public class ChannelInfo {

    public ChannelInfo() {

    }

    public ChannelInfo(String channelName) {
        this.channelName = channelName;
    }

    public String channelName;
    public String realUrl;
    public String groupName;

    public int position;
    /**
     * New entries count as live until this is cleared.
     */
    public boolean isLive = true;

    public String url;

    public boolean isFavorite = false;

    public String getChannelName() {
        // Null or empty gives "", so callers always get a non-null string.
        if (!TextUtils.isEmpty(channelName))
            return channelName;

        return "";
    }

    public String getUrl() {
        // Only a non-empty url is trimmed; null or "" is returned unchanged.
        if (!TextUtils.isEmpty(url))
            return url.trim();

        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o || !(o instanceof ChannelInfo)) {
            return false;
        }

        ChannelInfo other = (ChannelInfo) o;

        // Compares names only, so entries with different URLs are equal. A null name on this side
        // throws NullPointerException, while a null name on the other side reads as "".
        return this.channelName.equals(other.getChannelName());
    }

    @Override
    public String toString() {
        return StringUtils.newBuilder("channelName: ").append(channelName)
                .append(" isLive: ").append(isLive)
                .append(" no: ").append(position)
                .toString();
    }
}
