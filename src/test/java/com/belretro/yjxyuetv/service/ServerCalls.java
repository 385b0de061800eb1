/*
 * Reads the call log of the test server through AppHost.server and filters it for the tests. of
 * picks the parameters of the calls that match a name. downloads builds on it to give the
 * downloaded paths.
 */
package com.belretro.yjxyuetv.service;

import com.belretro.yjxyuetv.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What the app told the replacement server (/admin/calls), for the service and push tests. */
public class ServerCalls {
    /** The parameters of the calls received, in order, whose path ends with name or whose PCS method is name. */
    public static List<JSONObject> of(String name) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // The whole log is fetched on each call, so the result shows every call up to now.
            JSONArray all = new JSONArray(AppHost.server("/admin/calls", ""));
            for (int i = 0; i < all.length(); i++) {
                JSONObject params = all.getJSONObject(i).getJSONObject("params");
                // The name must follow a slash, so "list" matches ".../list" but not
                // ".../elderlist"; a call also matches when its method parameter equals the name.
                if (all.getJSONObject(i).getString("path").endsWith("/" + name) || name.equals(params.optString("method"))) {
                    out.add(params);
                }
            }
        } catch (org.json.JSONException e) {
            // A log that is not the expected JSON fails the test at once instead of looking like
            // an empty list.
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The cloud-disk paths the app downloaded, in order. */
    public static List<String> downloads() {
        List<String> paths = new ArrayList<>();
        // Each download call's path parameter, empty when the call has none.
        for (JSONObject p : of("download")) {
            paths.add(p.optString("path"));
        }
        return paths;
    }
}
