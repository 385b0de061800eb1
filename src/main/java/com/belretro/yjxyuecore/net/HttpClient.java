/*
 * Subclass of BaseHttpClient that declares no members, so all its behavior comes from
 * BaseHttpClient.
 */
package com.belretro.yjxyuecore.net;

import com.belretro.androidcore.net.BaseHttpClient;

public class HttpClient extends BaseHttpClient{
	
}
