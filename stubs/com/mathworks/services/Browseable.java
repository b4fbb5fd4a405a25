// Stand-in for the host application's com.mathworks.services package: a node that a tree browser
// can walk.
package com.mathworks.services;

public interface Browseable {
    Object browseableDisplayObject();

    Object browseableDataObject();

    Browseable browseableParent();

    boolean browseableHasChildren();

    boolean browseableCanHaveChildren();

    int browseableChildCount();

    Browseable browseableChild(int at);

    Browseable[] browseableChildren();

    Browseable[] browseableNChildren(int start, int length);

    Browseable browseableNextSibling();

    Browseable[] browseableNextNSiblings(int howMany);

    Browseable browseablePrevSibling();

    Browseable[] browseablePrevNSiblings(int howMany);

    int browseableChildFetchCount();

    void addBrowseableListener(BrowseableListener l);

    void removeBrowseableListener(BrowseableListener l);
}
