/*
 * Declares an empty public class whose instances carry no state or behavior.
 */
package com.ixlalor.filemanager.pick;

public class DividerInfo{
}
