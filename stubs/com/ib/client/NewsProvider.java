// Stand-in for the trading API library: only named in EWrapper's signatures; no member is used here.
package com.ib.client;

public class NewsProvider {
}
