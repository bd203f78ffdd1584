/*
 * Holds one group's code, logo, title and description, with its channels bucketed under string
 * keys.
 */
package app.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ChannelGroup {
    public String code;
    public String logo;
    public String title;
    public String description;

    /**
     * Starts empty, never null; iteration follows the order in which keys were first put.
     */
    public LinkedHashMap<String, ArrayList<ChannelInfo>> channelMap = new LinkedHashMap<>();
}
