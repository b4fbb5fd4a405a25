// Stand-in for the host application's com.mathworks.services package: a listener on a Browseable
// node; no member is called here.
package com.mathworks.services;

public interface BrowseableListener {
}
