/*
 * Empty marker placed in the root list between storage roots and apps.
 */
package com.ixlalor.filemanager.pick;

public class SectionInfo
{
}
