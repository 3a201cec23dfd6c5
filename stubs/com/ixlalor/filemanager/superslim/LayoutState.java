package com.ixlalor.filemanager.superslim;

/**
 * Stands in for the layout state of the SuperSLiM sectioned grid library, which can't be had: the
 * state of one layout pass, handed through the layout helpers.
 */
public class LayoutState {
}
