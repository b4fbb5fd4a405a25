package com.mathworks.jmi.bean;

/**
 * A node of a tree: its parent, siblings and first and last children, and the ways to attach
 * another node next to it.
 */
public interface TreeObject
{
    TreeObject up();

    TreeObject left();

    TreeObject right();

    TreeObject firstDown();

    TreeObject lastDown();

    /**
     * The add methods link obj relative to this node; the navigation methods read those links.
     */
    void addBelow( TreeObject obj );

    void addFirstBelow( TreeObject obj );

    void addRight( TreeObject obj );

    void addLeft( TreeObject obj );
}
